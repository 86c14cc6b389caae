import com.siemens.mp.game.Light;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Canvas to show  the timeZoneMap and all the options.
 */

public class WorldMapCanvas extends Canvas implements Runnable, CommandListener {

  // Command priorities; the list commands also serve as screen keys
  private final static int PICKCITY = 0;
  private final static int CITYLIST = 1;
  private final static int SETTIME = 2;
  private final static int SETTINGS = 3;
  private final static int HELP = 4;
  private final static int CREDITS = 5;
  private final static int EXIT = 6;
  private final static int BACK_CITYLIST = 11;
  private final static int BACK_SETTINGS = 12;

  // Screen keys
  private final static int WORLDMAP = 0;
  /**
   * Screens below 30 take map keys. LOGO lies above that, so a key release there wakes the splash
   * wait instead.
   */
  private final static int LOGO = 32;

  // Entry numbers in the language file
  private final static int LABEL_CREDITS = 0;
  private final static int LABEL_CREDITSTEXT = 1;
  private final static int LABEL_BACK = 2;
  private final static int LABEL_TIMEUNIT = 51;
  private final static int LABEL_HELP = 52;
  private final static int LABEL_HELPTEXT = 53;
  private final static int LABEL_FLASH_LIGHT = 54;
  private final static int LABEL_LIST_WHERE = 55;
  private final static int LABEL_LIST_TIME = 56;
  private final static int LABEL_TIMESUBUNIT = 57;
  private final static int LABEL_LIST_SETTINGS = 59;
  private final static int LABEL_EXIT = 60;
  private final static int LABEL_REF = 61;

  private final static String creditsText="1.3 SLG 91";

  private Calendar calendar;
  private int zoneOffset;  // Offset between the reference time zone and UTC in 1/100 hours

  private int savedIndex; // index of the reference time zone in the time list, -1 if nothing was saved

  private int cityIndex; // selected city from menue
  private int viewX,viewY; // displayed center of map
  private int targetX,targetY; // ideal center of map
  private int pressedKey=-1;
  private boolean keyReady=true;
  private boolean showDetails;
  private int screen;     // Key for the notation of screens; the same as for the menu

  private List cityList;       // Menu list of cities
  private Image mapImage;      // Offscreen buffer that is drawn onto the canvas
  private Image[] mapTiles;  // Tiles of the world map

  private WorldClock clock; // Main Klasse

  private boolean lightFlags[];   // Save flags for flashlight etc.

  private int state;

  /**
   * The list of cities. These are the local data.
   * Format: entry number in the language file. The list is sorted by time zone.
   * After that, the deviation from the UTC time in 1/100 hours. And then the X position on the map.
   * and then its Y position.
   */

  private int [] cityData = {
     19,-1000,    0, 51,
     28,-800,    18, 42,
     41,-800,    22, 31,
     18,-700,    24, 40,
     31,-600,    25, 53,
     17,-600,    28, 43,
     49,-600,    36, 30,
     15,-600,    39, 36,
     25,-500,    41, 80,
     32,-500,    49, 31,
     34,-500,    49, 37,
     30,-400,    52, 75,
     40,-400,    48,100,
     14,-400,    46, 63,
     38,-300,    61, 91,
     12,-300,    56,100,
     11,-300,    60, 82,
     16,   0,    82, 57,
     26,   0,    89, 39,
     27,   0,    94, 30,
     29, 100,    91, 38,
     37, 100,    96, 32,
     10, 100,   102, 31,
     36, 100,   100, 23,
     46, 100,   100, 43,
     43, 100,   103, 24,
     48, 100,   104, 29,
     39, 100,   101, 38,
     22, 200,   112, 93,
      6, 200,   108, 39,
     21, 200,   112, 38,
     23, 200,   111, 31,
     13, 200,   114, 47,
      4, 300,   118, 64,
     33, 300,   114, 28,
      7, 300,   122, 44,
     24, 300,   124, 47,
      3, 400,   128, 52,
     50, 500,   127, 27,
     35, 550,   145, 48,
      5, 600,   137, 31,
      8, 700,   162, 60,
     47, 800,   162, 33,
     42, 800,   165, 69,
     20, 800,   169, 51,
      9, 800,   165, 37,
     45, 900,   181, 40,
     44,1000,   190, 100
  };



  /**
   * state gates the loop in run, which only moves and repaints the map while state is at least 0.
   * showNotify sets it to 0 whenever the canvas is shown, and hideNotify lowers it. Commands set a
   * fixed negative value before switching screens, which pauses the map until it is shown again.
   */
  protected void showNotify() {
    state = 0;
  }
  protected void hideNotify() {
    state -=2;
  }

  public void commandAction(Command cmd, Displayable disp) {

    Displayable nextScreen = null;

    // Commands are told apart by priority alone, so every priority in use must be distinct.
    // Priority 0 is that of the implicit List.SELECT_COMMAND, so picking an entry in a list
    // arrives here as PICKCITY.
    switch (cmd.getPriority()) {
      case CITYLIST:
        screen = CITYLIST;
        cityList = new List( WorldClock.getString(LABEL_LIST_WHERE), Choice.IMPLICIT );
        // Start with first entry
        cityList.append( WorldClock.getString(cityData[0]), null );
        boolean added;
        String insertString;
        // Sort remaining cities one after another
        for( int i = 4; i < cityData.length; i+=4 ) {
          insertString = WorldClock.getString( cityData[i] );
          added = false;
          for( int j = 0; j < cityList.size(); j++ )
            if( cityList.getString(j).compareTo(insertString) > 0 ) {
              cityList.insert( j, insertString, null );
              added = true;
              break;
            }

          if( ! added )
            cityList.append( insertString, null );
        }  // for (i )

        // Mark currently displayed city on the list
        for( int i = 0; i < cityList.size(); i++ )
          if( cityList.getString(i).compareTo( WorldClock.getString(cityData[ cityIndex*4 ]) ) == 0 ) {
            cityList.setSelectedIndex(i, true);
            break;
          } // end if

        cityList.addCommand( new Command( WorldClock.getString(LABEL_BACK),  Command.BACK, BACK_CITYLIST ) );
        cityList.setCommandListener( this );
        nextScreen = cityList;
      break; // case CITYLIST

      case SETTIME:
        screen = SETTIME;
        cityList = new List( WorldClock.getString(LABEL_LIST_TIME), Choice.IMPLICIT );
        for( int i = 0; i < cityData.length; i += 4 )
          cityList.append( formatOffset(cityData[i+1])+" "+WorldClock.getString( cityData[i] ), null );

        // Without a saved choice, the first city whose offset equals zoneOffset is selected, or
        // city 0 if none does.
        if(savedIndex<0) {
          savedIndex=0;
          for( int i = 0; i < cityData.length; i += 4 )
            if( zoneOffset==cityData[i+1] ) {
              savedIndex=i/4;
              break;
            }
          cityList.setSelectedIndex(savedIndex, true);
        }
        else cityList.setSelectedIndex(savedIndex, true);

        cityList.addCommand( new Command( WorldClock.getString(LABEL_BACK),  Command.BACK, BACK_CITYLIST ) );
        cityList.setCommandListener( this );
        nextScreen = cityList;
      break; // case SETTIME

      case SETTINGS:
        cityList = new List( WorldClock.getString(LABEL_LIST_SETTINGS), Choice.MULTIPLE );
        cityList.append( WorldClock.getString(LABEL_FLASH_LIGHT), null );

        cityList.addCommand( new Command( WorldClock.getString(LABEL_BACK),  Command.BACK, BACK_SETTINGS ) );
        cityList.setCommandListener( this );
        cityList.setSelectedFlags( lightFlags );
        nextScreen = cityList;
      break; // case SETTINGS

      case HELP:
        state = -3;
        Alert alert = new Alert( WorldClock.getString( LABEL_HELP ) );
        alert.setTimeout(Alert.FOREVER);
        alert.setString( WorldClock.getString(LABEL_HELPTEXT) );

        nextScreen = alert;
      break;

      case CREDITS:
        state = -3;
        alert = new Alert( WorldClock.getString( LABEL_CREDITS ) );
        alert.setTimeout(Alert.FOREVER);
        alert.setString( WorldClock.getString(LABEL_CREDITSTEXT)+"\n"+ creditsText );

        nextScreen = alert;
      break;  // case CREDITS

      case EXIT:
        saveSettings();
        clock.destroyApp(true);
      break; // case EXIT

      case BACK_CITYLIST:
        state = -2;
        nextScreen = this;
        cityList=null;
      break; // case BACK_CITYLIST

      case BACK_SETTINGS:
        state = -2;
        nextScreen = this;
        // Flags are read back before they are saved and applied.
        cityList.getSelectedFlags( lightFlags );
        saveSettings();

        if( lightFlags[0] )
          Light.setLightOn();
        else
          Light.setLightOff();

        cityList = null;
      break; // case BACK_SETTINGS

      case PICKCITY:
        switch( screen ) {
          case CITYLIST: // for city map
            // The list is sorted by name, so its position is mapped back to a cityData entry by
            // matching names. If no name matches, the list position is kept as the index. With
            // duplicate names the first in cityData wins.
            cityIndex = cityList.getSelectedIndex() ;
            for( int i = 0; i < cityData.length; i+=4 )
              if( cityList.getString(cityIndex).compareTo(WorldClock.getString(cityData[i])) == 0 ) {
                cityIndex = i/4;
                break;
              }

            moveCity(0);

            state = -2;
            nextScreen = this;
            cityList = null;
          break;  //case CITYLIST

          case SETTIME:
            // This list is in cityData order, so its position is the city number. The chosen city
            // also becomes the reference zone.
            cityIndex = cityList.getSelectedIndex();
            viewX = cityData[ cityIndex*4 +2 ]*1000;
            viewY = cityData[ cityIndex*4 +3 ]*1000;
            targetX = cityData[ cityIndex*4 +2 ];
            targetY = cityData[ cityIndex*4 +3 ];
            savedIndex = cityList.getSelectedIndex();
            zoneOffset = cityData[savedIndex*4 +1];
            state = -2;
            nextScreen = this;
            cityList = null;
          break; // case SETTIME
        } // switch screen
    } // switch cmd.getPriority

    if( nextScreen != null )
      Display.getDisplay(clock).setCurrent( nextScreen );
  } // commandAction


  public WorldMapCanvas( WorldClock clock ) {
    this.clock = clock;
    lightFlags = new boolean[1];
    // loadSettings sets cityIndex and fills lightFlags, so it runs after the array is made and
    // before the view is placed on cityIndex.
    loadSettings();
    if( lightFlags[0] )
      Light.setLightOn();
    else
      Light.setLightOff();

    calendar = Calendar.getInstance();
    mapImage = Image.createImage( 104, 80 );

    mapTiles = new Image[4];
    try {
      mapTiles[0] = Image.createImage( "1.png" );
      mapTiles[1] = Image.createImage( "2.png" );
      mapTiles[2] = Image.createImage( "3.png" );
      mapTiles[3] = Image.createImage( "4.png" );
    } catch (Exception e) {
      // If any tile fails to load, the application ends.
      clock.destroyApp(true);
    }

    viewX = cityData[ cityIndex*4 +2 ]*1000;
    viewY = cityData[ cityIndex*4 +3 ]*1000;
    targetX = cityData[ cityIndex*4 +2 ];
    targetY = cityData[ cityIndex*4 +3 ];

    // -1 here means the first showNotify brings state to 0 and starts the animation.
    state = -1;
    new Thread(this).start();
  }



  /**
   * Subroutine to move the picture tiles to the correct position
   */
  private void drawTile( Graphics g, int tilenr, int posx, int posy ) {
    // leave room for the title bar at the top
    posy +=13;
    // skip tiles that lie completely outside the visible area
    if( posx > 101 || posy > 80 || posx+104 < 0 || posy+60 < 0 ) return;

    // Tiles are 104 by 60 pixels, matching the bounds test above.
    g.drawImage(mapTiles[tilenr], posx, posy, 0);

  } // Ende drawTile



  /**
   * Subroutine to assemble display window
   */
  private void drawMap() {
    Graphics g = mapImage.getGraphics();

    int posX = -viewX/1000+50; // where to draw the tiles
    int posY = -viewY/1000+33;
    // Two 60-pixel tile rows make the map 120 tall. Below the 13-pixel title bar the 80-pixel
    // buffer shows 67 rows, so posY stays between -53 and 0 and the tiles always reach the bottom
    // edge: -53+120+13 = 80.
    if( posY < -53 ) posY = -53;
    if( posY > 0 )  posY = 0;

    // first two columns
    drawTile(g,2,posX-104,posY);
    drawTile(g,3,posX-104,posY+60);
    drawTile(g,0,posX,posY);
    drawTile(g,1,posX,posY+60);

    // next two columns
    drawTile(g,2,posX+104,posY);
    drawTile(g,3,posX+104,posY+60);
    drawTile(g,0,posX+208,posY);
    drawTile(g,1,posX+208,posY+60);

    // crosshair in the space
    int cross_posx = viewX /1000 + posX;
    // This uses the clamped posY, so near the top or bottom the crosshair leaves the centre and
    // stays over the spot.
    int cross_posy = viewY/1000 +posY+13;
    g.setColor(0xFFFFFF);
    g.fillRect(cross_posx-6, cross_posy-1, 13, 3);
    g.fillRect(cross_posx-1, cross_posy-6, 3, 13);
    g.setColor(0);
    g.drawLine(cross_posx-5, cross_posy, cross_posx+5, cross_posy);
    g.drawLine(cross_posx ,cross_posy-5, cross_posx, cross_posy+5);

    g.setColor(0xFFFFFF);
    g.fillRect(0,0,101,13);
    g.setColor(0);
    g.drawRect(0,0,101,13);

    // once the target is reached, show the city under the crosshair;
    // while moving, show the selected city
    g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL) );
    if( viewX/1000 == targetX  &&  viewY/1000 == targetY ) {
      // A city within one pixel on both axes counts as under the crosshair. The first match in
      // cityData order wins, and with no match the title stays blank.
      for( int i= 0; i<cityData.length; i+=4 )
        if( cityData[i+2] >= (viewX/1000-1)   &&  cityData[i+3] >= (viewY/1000-1)  &&
            cityData[i+2] <= (viewX/1000+1)   &&  cityData[i+3] <= (viewY/1000+1)  ) {

          g.setColor(0);
          g.drawString(WorldClock.getString(cityData[i])+" "+formatOffset(cityData[i+1]), 50 ,2, g.TOP|g.HCENTER);
          return;
        }
      return;
    }
    g.setColor(0);
    g.drawString(WorldClock.getString(cityData[cityIndex*4])+" "+formatOffset(cityData[cityIndex*4 +1]), 50 ,2, g.TOP|g.HCENTER);

  } // drawMap



  /**
   * function to get the offset from UTC as a string
   */
  private String formatOffset( int offset) {
    String plusMinus;
    if( offset < 0 ) {
      offset = -offset;
      plusMinus = "-";
    }
    else
      plusMinus = "+";

    // A non-whole hour always appends a literal 30, so only half hours can be shown. For example,
    // 550 gives "+05", the unit, "30", then the sub-unit.
    if( offset%100 == 0 )
      return( plusMinus+padNumber(offset/100, 100)+ WorldClock.getString(LABEL_TIMEUNIT) );
    else
      return( plusMinus+padNumber(offset/100, 100)+ WorldClock.getString(LABEL_TIMEUNIT)+30+ WorldClock.getString(LABEL_TIMESUBUNIT) );

  } // formatOffset



  /**
   * help function to extract number+padding
   */
  private String padNumber( int number, int modulo ) {
    // Adding modulo forces a leading digit that substring then drops. (5,100) gives "105" and then
    // "05"; (2024,10000) gives "12024" and then "2024". Only numbers from 0 to modulo-1 come out
    // exact at that width.
    String buffer = Integer.toString( (number+modulo)%(modulo*10) );
    return buffer.substring(1, buffer.length());
  } // padNumber



  /**
   * Function to get the time difference between the current city to the primary city as a string
   */
  private String formatOffsetDiff( int from, int to ) {
    int offset = to-from;
    String plusMinus;
    if( offset < 0 ) {
      offset = -offset;
      plusMinus = "-";
    }
    else plusMinus = "+";
    if( offset%100 == 0 )
      return( plusMinus+padNumber(offset/100, 100)+ WorldClock.getString(LABEL_TIMEUNIT) );
    else
      return( plusMinus+padNumber(offset/100, 100)+ WorldClock.getString(LABEL_TIMEUNIT)+30+ WorldClock.getString(LABEL_TIMESUBUNIT) );
  } // formatOffsetDiff


  /**
   * Function to extract the time of the defined TZ
   */
  private String formatTime( Calendar calendar, int offset ) {
    Date date = new Date();
    // One 1/100 hour is 36 s, so the factor 60*60*10 turns it into milliseconds. The device clock
    // is taken as reference-zone time. For example, city 550 against reference 100 adds 450*36000
    // = 16,200,000 ms, which is 4.5 h.
    date.setTime( date.getTime() +(offset-zoneOffset) *60*60*10 );
    calendar.setTime( date );
    return( padNumber( calendar.get(Calendar.DATE ), 100 )+"."+
        padNumber( calendar.get(Calendar.MONTH)+1, 100 )+"."+
        padNumber( calendar.get(Calendar.YEAR ), 10000 )+" "+
        padNumber( calendar.get(Calendar.HOUR_OF_DAY), 100 )+":"+
        padNumber( calendar.get(Calendar.MINUTE), 100 )    );
  } // formatTime


  /**
   * Draws the time of the selected city and of the reference time zone
   */
  public void drawDetails() {
    Graphics g = mapImage.getGraphics();
    int cityOffset = cityData[ cityIndex*4 +1 ];
    String cityTime = formatTime(calendar,cityOffset);
    String defaultTime = formatTime(calendar,zoneOffset);
    int y = 11;
    g.setColor(0xFFFFFF);
    g.fillRect(0,0,101,80);
    g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL) );
    g.setColor(0);
    g.drawString(WorldClock.getString(cityData[cityIndex*4])+" "+formatOffset(cityOffset), 50, y, g.TOP|g.HCENTER );
    y=y+12;
    g.drawString(cityTime, 50, y, g.TOP|g.HCENTER );
    y=y+12;
    g.setColor(0xFF0000);
    y++;
    g.drawString(formatOffsetDiff(zoneOffset, cityOffset), 50, y, g.TOP|g.HCENTER );
    y=y+12;
    y++;
    g.setColor(0);
    g.drawString(WorldClock.getString(LABEL_REF)+" "+formatOffset(zoneOffset), 50, y, g.TOP|g.HCENTER );
    y=y+12;
    g.drawString(defaultTime, 50, y, g.TOP|g.HCENTER );
  }




  /**
   * Canvas output
   */
  protected void paint( Graphics g ) {
    switch( screen ) {
      case LOGO:
        try {
          g.drawImage( Image.createImage( "7.png" ), 0, 0, 0 );
        }
        catch(Exception e) {}
      break;
      default:
        if( showDetails )
          drawDetails();
        else
          drawMap();

        g.drawImage( mapImage, 0, 0, 0 );
    } // switch screen
  } // paint



  /**
   * Key pressed function saves the last key pressed. Only really used for the map screen.
   */
  protected void keyPressed( int keyCode ) {
    if( screen < 30 )
      pressedKey = keyCode;
  } // keyPressed



  /**
   * If on logo screen, keyReleased ends the wait.
   * Otherwise the key release clears the pressed key.
   */
  protected void keyReleased( int keyCode ) {
    // This wakes the wait on the logo screen in run.
    if( screen < 30 )
      pressedKey = -1;
    else
      synchronized(this) { notifyAll(); }
  } // keyReleased



  /**
   * Select the next or previous city of the list and make it the target of the map.
   */
  private void moveCity( int delta ) {
    // Wraps around at both ends; delta 0 only re-targets the current city.
    cityIndex += delta;
    if( cityIndex < 0 )
      cityIndex = (cityData.length/4) -1;
    if( cityIndex >= (cityData.length/4) )
      cityIndex = 0;

    targetX = cityData[ cityIndex*4 +2 ];
    targetY = cityData[ cityIndex*4 +3 ];
  } // moveCity



  /**
   * Main-thread for picture motion. Also accept input from map.
   */
  public void run() {

    screen = LOGO;
    this.repaint();
    // Wakes after 5 s or earlier, when keyReleased notifies.
    synchronized (this) { //wait 5 sec or until key pressed
      try {
        this.wait(5000);
      } catch (Exception e) {
      }
    }

    this.addCommand( new Command( WorldClock.getString(LABEL_LIST_WHERE),    Command.SCREEN, CITYLIST ) );
    this.addCommand( new Command( WorldClock.getString(LABEL_LIST_TIME),     Command.SCREEN, SETTIME ) );
    this.addCommand( new Command( WorldClock.getString(LABEL_LIST_SETTINGS), Command.SCREEN, SETTINGS ) );
    this.addCommand( new Command( WorldClock.getString(LABEL_HELP),          Command.SCREEN, HELP ) );
    this.addCommand( new Command( WorldClock.getString(LABEL_CREDITS),       Command.SCREEN, CREDITS ) );
    this.addCommand( new Command( WorldClock.getString(LABEL_EXIT),          Command.SCREEN, EXIT ) );

    this.setCommandListener(this);

    // With no saved settings the reference zone is asked for first.
    if(savedIndex==-1) {
      screen = SETTIME;
      cityList = new List( WorldClock.getString(LABEL_LIST_TIME), Choice.IMPLICIT );
      for(int i = 0; i < cityData.length; i += 4 )
        cityList.append( formatOffset(cityData[i+1])+" "+WorldClock.getString( cityData[i] ), null );
      cityList.setSelectedIndex( 19, true ); // a UTC+0 entry
      cityList.setCommandListener(this);
      Display.getDisplay(clock).setCurrent(cityList);
    }

    else
      screen = WORLDMAP;

    this.repaint();

    while(true) {
      if( state >= 0 ) {
        switch( pressedKey ) {
          // right
          case -62:
          case KEY_NUM2:
          case KEY_NUM3:
          case KEY_NUM5:
          case KEY_NUM6:
          case KEY_NUM9:
            // keyReady allows one city step per press. It is re-armed only when the loop sees
            // pressedKey back at -1, the value keyReleased stores.
            if( keyReady ) {
              moveCity(1);
              keyReady=false;
            }
          break;

          // left
          case -61:
          case KEY_NUM1:
          case KEY_NUM4:
          case KEY_NUM7:
            if( keyReady ) {
              moveCity(-1);
              keyReady=false;
            }
          break;

          case -1: keyReady=true; break; // case -1

          // These two codes switch between the detail view and the map instead of stepping.
          case -59:
            showDetails=true;
          break;

          case -60:
            showDetails=false;
          break;

        } // switch pressedKey

        // move towards the target, if not there yet
        if( viewX/1000 != targetX  ||  viewY/1000 != targetY ) {
          int dx = targetX - viewX/1000;
          int dy = targetY - viewY/1000;
          int dist = sqrt(dx*dx+dy*dy);
          if( dist!=0 ) {
            // viewX and viewY are in thousandths of a map pixel. Each 50 ms frame covers 1/15 of
            // the remaining distance plus half a pixel, so dist 30 gives speed 2500, a step of 2.5
            // pixels.
            int speed = dist*1000/15 + 500;
            dx = dx*speed/dist;
            dy = dy*speed/dist;
            // This caps a rightward or downward step at the remaining distance.
            if( dx > 1000*dist ) dx = 1000*dist;
            if( dy > 1000*dist ) dy = 1000*dist;

            viewX += dx;
            viewY += dy;
          } // end if( dist!=0 )
        } // end if( viewX ...

       // Vertically the view stops at 0 and 120 pixels; horizontally it wraps around.
       if( viewY<0 )
        viewY=0;
       if( viewY/1000>120 )
        viewY=120000;

       if( viewX<0 )
        viewX=206000;
       if( viewX/1000>208 )
        viewX=2000;


       this.repaint();
      } // end if( state )
      try {
        Thread.sleep(50);
      } catch (Exception e) {
      }
    } // Loop
  } // run



  /**
   * Subroutine to get approximate root of the number
   */
  static int sqrt(int n) {
    // Binary search that can stop one low: sqrt(9) is 3, sqrt(8) is 2, sqrt(0) is 0. ans*ans is
    // int arithmetic, so inputs must stay small, as the squared map distances here do.
    int l=1, r=n, ans=-1;
    for( int i=0, last=0; i<100; i++ ) {
      ans = (l+r)/2;

      if(ans==last) break; last = ans;
      if(ans*ans>n) r = ans;
      if(ans*ans<n) l = ans;
      if(ans*ans==n) break;
    }
    return ans;
  } // sqrt

  private void loadSettings() {
    byte [] data = readRecord(1,0);
    try {
      DataInputStream dIn = new DataInputStream( new ByteArrayInputStream(data) );
      for( int i=0; i<lightFlags.length; i++ )
        lightFlags[i] = dIn.readBoolean();
      savedIndex = dIn.readInt();
      // Only the first int of the record is read back, so the selected city restarts at the
      // reference zone. A stored -1 makes the cityData lookup throw and lands in the defaults
      // below.
      cityIndex=savedIndex;
      zoneOffset=cityData[ savedIndex*4 +1 ];

    } catch (Exception e) {
      // Any failure here, including a missing store where readRecord gives null, falls back to no
      // saved zone and all flags on.
      savedIndex = -1;
      for( int i=0; i<lightFlags.length; i++ )
        lightFlags[i] = true;
    }
  } // end - loadSettings


  private void saveSettings() {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    try {
      DataOutputStream dOut = new DataOutputStream( bOut );
      for( int i=0; i < lightFlags.length; i++ )
        dOut.writeBoolean( lightFlags[i] );

      // Record layout: one boolean per flag, then savedIndex, then cityIndex.
      dOut.writeInt( savedIndex );
      dOut.writeInt( cityIndex );
    } catch (Exception e) {}
    writeRecord( bOut.toByteArray(), 1 );
  } // end - saveSettings

  private byte [] readRecord( int recID, int p )
  {
    byte [] data = null;

    try {
      // The store is not created here, so a first run returns null.
      RecordStore rs = RecordStore.openRecordStore( "WorldClock", false );
      data = rs.getRecord(recID);
      rs.closeRecordStore();
    } catch (Exception e) {}

    return data;
  }


  private void writeRecord( byte [] data, int recID )
  {
    try {
      RecordStore rs = RecordStore.openRecordStore( "WorldClock", true );
      // RecordStore IDs start at 1. One-byte placeholder records are added until recID exists,
      // then it is overwritten.
      while( rs.getNumRecords() < recID )
        rs.addRecord(data,0,1);
      rs.setRecord(recID, data,0,data.length);
      rs.closeRecordStore();
    } catch (Exception e) {}
  }

}
