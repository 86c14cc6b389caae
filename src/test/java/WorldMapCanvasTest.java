import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class WorldMapCanvasTest {

  private static final int LONDON = 19, PARIS = 21, TOKYO = 46;

  /** Starts the MIDlet and picks the reference zone in the first-run list. */
  private static Phone startIn(int zone) throws Exception {
    Phone phone = new Phone();
    phone.skipLogo();
    phone.pick(zone);
    phone.await(WorldMapCanvas.class);
    return phone;
  }

  @Test
  public void settingsBackSavesTheFlagAndSwitchesTheLight() throws Exception {
    final Phone phone = startIn(LONDON);
    phone.choose("Settings");
    final List settings = phone.await(List.class);
    assertEquals("Flash light", settings.getString(0));
    assertTrue(settings.isSelected(0));

    settings.setSelectedIndex(0, false);
    String printed = Phone.printed(new Phone.Action() {
      public void run() throws Exception {
        phone.choose("Back");
      }
    });
    assertTrue(printed, printed.contains("Light: off"));
    assertFalse(Phone.record().readBoolean());
    phone.await(WorldMapCanvas.class);
  }

  @Test
  public void exitSavesFlagsThenReferenceZoneAndEnds() throws Exception {
    Phone phone = startIn(TOKYO);
    phone.choose("Exit");
    DataInputStream record = Phone.record();
    assertTrue(record.readBoolean());
    assertEquals(TOKYO, record.readInt());
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof WorldClock);
  }

  @Test
  public void nextStartRestoresReferenceZoneAndFlag() throws Exception {
    final Phone phone = startIn(TOKYO);
    phone.choose("Cities");
    List cities = phone.await(List.class);
    for (int i = 0; !cities.getString(i).equals("Paris"); i++)
      cities.setSelectedIndex(i + 1, true);
    phone.fire(cities, List.SELECT_COMMAND);
    phone.await(WorldMapCanvas.class);
    phone.choose("Settings");
    phone.await(List.class).setSelectedIndex(0, false);
    phone.choose("Back");
    phone.await(WorldMapCanvas.class);

    String printed = Phone.printed(new Phone.Action() {
      public void run() throws Exception {
        phone.restart();
      }
    });
    assertTrue(printed, printed.contains("Light: off"));
    phone.skipLogo();
    phone.choose("Home zone");
    assertEquals(TOKYO, phone.await(List.class).getSelectedIndex());
    phone.choose("Back");
    phone.choose("Cities");
    List marked = phone.await(List.class);
    assertEquals("the map restarts on the reference zone", "Tokyo", marked.getString(marked.getSelectedIndex()));
    phone.choose("Back");
    phone.choose("Settings");
    assertFalse(phone.await(List.class).isSelected(0));
  }

  @Test
  public void unreadableRecordGivesFirstRunDefaults() throws Exception {
    final Phone phone = startIn(TOKYO);
    phone.choose("Settings");
    phone.await(List.class).setSelectedIndex(0, false);
    phone.choose("Back");
    RecordStore rs = RecordStore.openRecordStore("WorldClock", false);
    rs.setRecord(1, new byte[] {0}, 0, 1);
    rs.closeRecordStore();

    String printed = Phone.printed(new Phone.Action() {
      public void run() throws Exception {
        phone.restart();
      }
    });
    assertTrue(printed, printed.contains("Light: on"));
    phone.skipLogo();
    List zones = phone.await(List.class);
    assertEquals(48, zones.size());
    assertEquals(LONDON, zones.getSelectedIndex());
  }
}
