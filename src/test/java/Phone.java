import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the phone. Starts WorldClock in MicroEmulator's Headless host, with an empty record
 * store, and works its keys and menus the way the host hands them to the MIDlet.
 */
class Phone {

  final WorldClock midlet;
  private Displayable left; // the screen the last action was taken on

  Phone() {
    Headless.main(new String[] {"--appclassloader", "system", "WorldClock"});
    midlet = (WorldClock) MIDletBridge.getCurrentMIDlet();
  }

  Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  /** Waits for a screen of this type other than the one the last action was taken on. */
  <T extends Displayable> T await(Class<T> type) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      Displayable d = current();
      if (type.isInstance(d) && d != left)
        return type.cast(d);
      Thread.sleep(50);
    }
    throw new AssertionError("no new " + type.getSimpleName() + " shown; the screen is " + current());
  }

  /** Releases a key on the logo until the canvas has its menu. */
  WorldMapCanvas skipLogo() throws Exception {
    WorldMapCanvas canvas = await(WorldMapCanvas.class);
    for (int i = 0; i < 100 && commands(canvas).isEmpty(); i++) {
      canvas.keyReleased(0);
      Thread.sleep(50);
    }
    return canvas;
  }

  /** The next start on the same MIDlet: a new canvas that reads the saved settings, shown. */
  WorldMapCanvas restart() throws Exception {
    WorldMapCanvas canvas = new WorldMapCanvas(midlet);
    Display.getDisplay(midlet).setCurrent(canvas);
    for (int i = 0; i < 100 && current() != canvas; i++)
      Thread.sleep(50);
    return canvas;
  }

  /** Picks entry i in the list shown next. */
  void pick(int i) throws Exception {
    List list = await(List.class);
    list.setSelectedIndex(i, true);
    fire(list, List.SELECT_COMMAND);
  }

  /** Picks the entry with this text in the list shown next. */
  void pick(String entry) throws Exception {
    List list = await(List.class);
    int i = 0;
    while (!list.getString(i).equals(entry))
      i++;
    pick(i);
  }

  /** Chooses the command with this label from the menu of the screen shown, once it is shown. */
  void choose(String label) throws Exception {
    for (int i = 0; i < 100; i++, Thread.sleep(50)) {
      Displayable d = current();
      for (Object c : commands(d))
        if (((Command) c).getLabel().equals(label)) {
          fire(d, (Command) c);
          return;
        }
    }
    throw new AssertionError("no command " + label + " on " + current());
  }

  /** Presses and releases a key on the canvas shown. */
  void press(int key) throws Exception {
    WorldMapCanvas canvas = (WorldMapCanvas) current();
    canvas.keyPressed(key);
    Thread.sleep(200);
    canvas.keyReleased(key);
    Thread.sleep(200);
  }

  /** The city the map is on, as the Cities list marks it; Back returns to the map. */
  String city() throws Exception {
    choose("Cities");
    List cities = await(List.class);
    String name = cities.getString(cities.getSelectedIndex());
    choose("Back");
    await(WorldMapCanvas.class);
    return name;
  }

  void fire(Displayable d, Command c) throws Exception {
    left = d;
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    listener.setAccessible(true);
    ((CommandListener) listener.invoke(d)).commandAction(c, d);
  }

  static Vector<?> commands(Displayable d) throws Exception {
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    return (Vector<?>) commands.invoke(d);
  }

  /** The image that the canvas paints onto the screen. */
  static Image painted(WorldMapCanvas canvas) {
    final Image[] drawn = new Image[1];
    canvas.paint(new Graphics() {
      public void drawImage(Image img, int x, int y, int anchor) {
        drawn[0] = img;
      }
    });
    return drawn[0];
  }

  /** Whether the canvas paints something red, as the time difference in the details view. */
  static boolean paintsRed(WorldMapCanvas canvas) {
    Image image = painted(canvas);
    int[] rgb = new int[image.getWidth() * image.getHeight()];
    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    for (int pixel : rgb)
      if ((pixel & 0xFF0000) > 0xC00000 && (pixel & 0xFF00) < 0x4000 && (pixel & 0xFF) < 0x40)
        return true;
    return false;
  }

  /** The settings record as WorldMapCanvas saved it. */
  static DataInputStream record() throws Exception {
    RecordStore rs = RecordStore.openRecordStore("WorldClock", false);
    byte[] data = rs.getRecord(1);
    rs.closeRecordStore();
    return new DataInputStream(new ByteArrayInputStream(data));
  }

  interface Action {
    void run() throws Exception;
  }

  /** What the action prints, such as the backlight's state. */
  static String printed(Action action) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      action.run();
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }
}
