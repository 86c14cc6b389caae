/*
 * Loads a language resource into a static byte array and returns its strings by entry number. The
 * constructor tries the device locale and falls back to "en"; startApp then shows the map canvas.
 * getString works only after a load has succeeded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WorldClock extends MIDlet {

  private static byte[] languageBytes;

  public WorldClock() {
    loadLanguage( System.getProperty("microedition.locale") );
    if( languageBytes == null ) {
      loadLanguage( "en" );
      if (languageBytes == null)
        destroyApp(true);
    }
  }

  protected void startApp() {
    Display.getDisplay(this).setCurrent(new WorldMapCanvas(this));
  }

  protected void pauseApp() {
  }

  protected void destroyApp( boolean unconditional ) {
    notifyDestroyed();
  }

  public void loadLanguage( String loc ) {
    DataInputStream in = null;
    try {
      in = Connector.openDataInputStream( "resource:"+loc+".lng" );
      byte[] sizeBuffer = new byte[2];
      in.readFully( sizeBuffer, 0, 2 );
      // The size is little-endian and counts its own 2 bytes, so bytes 0x10,0x01 give 272-2 = 270
      // body bytes; (b+256)%256 makes each signed byte 0..255.
      int langSize = ((((sizeBuffer[1]+256)%256)<<8) | ((sizeBuffer[0]+256)%256)) -2;
      byte[] languageBuffer = new byte[langSize];

      // readFully reads until the whole body is in, or throws at the end of a short file; then
      // languageBytes stays as it was and the constructor tries "en".
      in.readFully( languageBuffer );
      languageBytes = languageBuffer; //read success
    } catch (Exception e) {
    } finally {
      try { if( in != null ) in.close(); } catch (Exception e) {}
    }
  }

  public static String getString( int entry ) 
  {
    // The body starts with a format byte, then little-endian offset pairs; entry 0 reads its start
    // from bytes 3–4 and its end from 5–6. The next entry's start doubles as this one's end.
    entry++;
    int endIdx = ((languageBytes[2*entry +4]+256)%256)<<8 | ((languageBytes[2*entry +3]+256)%256);
    int begIdx = ((languageBytes[2*entry +2]+256)%256)<<8 | ((languageBytes[2*entry +1]+256)%256);
    byte[] retBuf = new byte[endIdx-begIdx];
    System.arraycopy( languageBytes, begIdx, retBuf, 0, retBuf.length );

    // Format 0 decodes with the default charset and 1 as little-endian 16-bit chars. Format 2
    // prepends a big-endian length so readUTF can decode it. Any other format returns null.
    switch( languageBytes[0] ) {
      case 0:
        return new String( retBuf, 0, retBuf.length );

      case 1:
        StringBuffer retStr = new StringBuffer( retBuf.length/2 );
        for( int i=0; i < retBuf.length-1; i += 2 )
          retStr.append( (char)((((retBuf[1+i]+256)%256)<<8)| ((retBuf[i]+256)%256)) );
        return retStr.toString();

      case 2:
        byte[] textBytes = new byte[2+retBuf.length];
        textBytes[0] = (byte)(retBuf.length >>> 8);
        textBytes[1] = (byte)retBuf.length;
        System.arraycopy( retBuf, 0, textBytes, 2, retBuf.length );

        DataInputStream textInputStream = new DataInputStream( new ByteArrayInputStream(textBytes) );

        try {
          return textInputStream.readUTF();
        } catch (Exception e) {}
    }
    return null;
  }

} // end - WorldClock
