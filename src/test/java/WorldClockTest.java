/*
 * Starts WorldClock through Phone in the headless emulator and checks its start-up and its
 * language strings. The first test follows the logo, then the menu and then the first-run
 * home-zone list. The second loads test language files in several encodings and also loads one
 * through a stream that gives a byte per read. It then starts a fresh phone whose locale has no
 * file. That test changes static state shared by every Phone: the loaded language bytes, the
 * resource class loader and the locale property, so its finally block puts all three back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.app.util.MIDletResourceLoader;

public class WorldClockTest {

  @Test
  public void startShowsLogoThenFirstRunHomeZoneList() throws Exception {
    Phone phone = new Phone();
    WorldMapCanvas canvas = phone.await(WorldMapCanvas.class);
    int width = 0;
    // Painting may not have started when the canvas first shows, so the width is polled up to 50
    // times, 20 ms apart, until the 101-pixel-wide logo appears.
    for (int i = 0; i < 50 && width != 101; i++, Thread.sleep(20))
      width = Phone.painted(canvas).getWidth();
    assertEquals("the 101 x 80 logo is painted first", 101, width);
    // The logo screen carries no commands; skipLogo relies on that to know when the logo is gone.
    assertEquals(0, Phone.commands(canvas).size());

    phone.skipLogo();
    ArrayList<String> labels = new ArrayList<String>();
    for (Object c : Phone.commands(canvas))
      labels.add(((Command) c).getLabel());
    assertEquals("[Cities, Home zone, Settings, Help, Credits, Exit]", labels.toString());

    List zones = phone.await(List.class);
    assertEquals("Home zone", zones.getTitle());
    assertEquals(48, zones.size());
    assertEquals("-10h Honolulu", zones.getString(0));
    assertEquals("+05h30min New Delhi", zones.getString(39));
    // With an empty record store the list opens with London marked as the default zone.
    assertEquals("+00h London", zones.getString(zones.getSelectedIndex()));
  }

  @Test
  public void getStringReadsEachEncodingAndFallsBackToEnglish() throws Exception {
    Phone phone = new Phone();
    phone.skipLogo();
    try {
      phone.midlet.loadLanguage("t1"); // 16-bit little-endian pairs
      assertEquals("Z\u00fcrich", WorldClock.getString(0));
      phone.midlet.loadLanguage("t2"); // readUTF
      assertEquals("Z\u00fcrich", WorldClock.getString(0));
      phone.midlet.loadLanguage("t3"); // no such encoding
      assertNull(WorldClock.getString(0));

      // A resource stream may hand out a file a few bytes per read, as a packed JAR does.
      MIDletResourceLoader.classLoader = new ClassLoader(WorldClockTest.class.getClassLoader()) {
        public InputStream getResourceAsStream(String name) {
          return new FilterInputStream(super.getResourceAsStream(name)) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
              // Ignores len and reads one byte per call, so the later assertion holds only if
              // loadLanguage keeps reading until it has the whole file.
              return super.read(b, off, 1);
            }
          };
        }
      };
      phone.midlet.loadLanguage("t1");
      MIDletResourceLoader.classLoader = null;
      assertEquals("Z\u00fcrich", WorldClock.getString(0));

      // A phone starts with nothing loaded; its locale has no file here.
      Field loaded = WorldClock.class.getDeclaredField("languageBytes");
      loaded.setAccessible(true);
      // Clearing the static bytes makes the next start load a language as a fresh phone would,
      // using the locale set below.
      loaded.set(null, null);
      System.setProperty("microedition.locale", "xx");
      new Phone().skipLogo();
      assertEquals("London", WorldClock.getString(27));
    } finally {
      // Restores the shared state even when an assertion fails, so later tests start in English
      // with the default loader.
      MIDletResourceLoader.classLoader = null;
      System.clearProperty("microedition.locale");
      phone.midlet.loadLanguage("en");
    }
  }
}
