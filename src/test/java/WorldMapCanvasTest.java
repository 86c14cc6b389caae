/*
 * Tests the map canvas by driving WorldClock the way a user would, each test starting from a
 * first-run pick. It covers stepping through cities with keys, the details view, the Cities and
 * Home zone lists, the Help and Credits alerts, and the Settings list. It also checks the saved
 * record, which Phone.record reads as a boolean flag followed by an int reference zone. The last
 * tests restart on the same MIDlet to check what that record restores, including a record too
 * short to hold both fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class WorldMapCanvasTest {

  /**
   * Indices in the 48-entry home-zone list; SYDNEY, at 47, is the last entry.
   */
  private static final int LONDON = 19, TOKYO = 46, SYDNEY = 47;

  /** Starts the MIDlet and picks the reference zone in the first-run list. */
  private static Phone startIn(int zone) throws Exception {
    Phone phone = new Phone();
    // The first-run list appears only after the logo, so the key release must come before the
    // pick.
    phone.skipLogo();
    phone.pick(zone);
    phone.await(WorldMapCanvas.class);
    return phone;
  }

  @Test
  public void firstRunPickMakesTheReferenceZoneAndCentresTheMap() throws Exception {
    Phone phone = startIn(TOKYO);
    phone.choose("Home zone");
    assertEquals(TOKYO, phone.await(List.class).getSelectedIndex());
    phone.choose("Back");
    assertEquals("Tokyo", phone.city());
  }

  @Test
  public void mapKeysStepOneCityPerPressAndWrapAtBothEnds() throws Exception {
    Phone phone = startIn(SYDNEY); // the last city
    // Key 6 steps forward and wraps from the last city to the first. As the asserts show, -61
    // steps back like 4 and -62 forward like 6.
    phone.press(Canvas.KEY_NUM6);
    assertEquals("Honolulu", phone.city());
    phone.press(Canvas.KEY_NUM4);
    assertEquals("Sydney", phone.city());
    phone.press(-61);
    assertEquals("Tokyo", phone.city());
    phone.press(-62);
    assertEquals("Sydney", phone.city());
  }

  @Test
  public void upPaintsTheDetailsAndDownTheMap() throws Exception {
    Phone phone = startIn(LONDON);
    WorldMapCanvas canvas = (WorldMapCanvas) phone.current();
    // Only the details view paints the red time difference, so red pixels tell the two views
    // apart.
    assertFalse(Phone.paintsRed(canvas));
    phone.press(-59);
    assertTrue("the red time difference", Phone.paintsRed(canvas));
    phone.press(-60);
    assertFalse(Phone.paintsRed(canvas));
  }

  @Test
  public void citiesListIsSortedMarksTheCityAndMovesTheMap() throws Exception {
    Phone phone = startIn(LONDON);
    phone.choose("Cities");
    List cities = phone.await(List.class);
    assertEquals(48, cities.size());
    for (int i = 1; i < cities.size(); i++)
      assertTrue(cities.getString(i), cities.getString(i - 1).compareTo(cities.getString(i)) < 0);
    assertEquals("London", cities.getString(cities.getSelectedIndex()));
    phone.pick("Paris");
    phone.await(WorldMapCanvas.class);
    assertEquals("Paris", phone.city());
  }

  @Test
  public void homeZoneListMarksTheZoneAndPickingSetsAnother() throws Exception {
    Phone phone = startIn(LONDON);
    phone.choose("Home zone");
    assertEquals(LONDON, phone.await(List.class).getSelectedIndex());
    phone.pick(TOKYO);
    phone.await(WorldMapCanvas.class);
    assertEquals("Tokyo", phone.city());
    phone.choose("Home zone");
    List zones = phone.await(List.class);
    assertEquals(TOKYO, zones.getSelectedIndex());
    // This selects a zone without firing the select command, so leaving with Back must keep Tokyo.
    zones.setSelectedIndex(0, true);
    phone.choose("Back");
    phone.choose("Home zone");
    assertEquals("Back leaves the zone", TOKYO, phone.await(List.class).getSelectedIndex());
  }

  /** Chooses the command, dismisses its alert, steps the map once and gives the alert's text. */
  private static String alertThenStep(Phone phone, String command) throws Exception {
    phone.choose(command);
    Alert alert = phone.await(Alert.class);
    assertEquals(command, alert.getTitle());
    // Dismisses at once instead of waiting for any alert timeout.
    phone.fire(alert, Alert.DISMISS_COMMAND);
    phone.await(WorldMapCanvas.class);
    // The step shows the map still answers keys after the alert. From London one press gives
    // Madrid, and a second gives Paris.
    phone.press(Canvas.KEY_NUM6);
    return alert.getString();
  }

  @Test
  public void helpAndCreditsReturnToAMovingMap() throws Exception {
    Phone phone = startIn(LONDON);
    assertTrue(alertThenStep(phone, "Help").contains("next city"));
    assertEquals("Madrid", phone.city());
    assertTrue(alertThenStep(phone, "Credits").endsWith("\n1.3 SLG 91"));
    assertEquals("Paris", phone.city());
  }

  @Test
  public void settingsBackSavesTheFlagAndSwitchesTheLight() throws Exception {
    Phone phone = startIn(LONDON);
    phone.choose("Settings");
    List settings = phone.await(List.class);
    assertEquals("Flash light", settings.getString(0));
    assertTrue(settings.isSelected(0));

    settings.setSelectedIndex(0, false);
    // The Light stub prints its state, so capturing stdout shows which light call Back made.
    String printed = Phone.printed(() -> phone.choose("Back"));
    assertTrue(printed, printed.contains("Light: off"));
    assertFalse(Phone.record().readBoolean());
    phone.await(WorldMapCanvas.class);
    phone.press(Canvas.KEY_NUM6);
    assertEquals("the map runs again", "Madrid", phone.city());
  }

  @Test
  public void exitSavesFlagsThenReferenceZoneAndEnds() throws Exception {
    Phone phone = startIn(TOKYO);
    phone.choose("Exit");
    DataInputStream record = Phone.record();
    assertTrue(record.readBoolean());
    // The zone index follows the flag in the record.
    assertEquals(TOKYO, record.readInt());
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof WorldClock);
  }

  @Test
  public void nextStartRestoresReferenceZoneAndFlag() throws Exception {
    Phone phone = startIn(TOKYO);
    phone.choose("Cities");
    phone.pick("Paris");
    phone.await(WorldMapCanvas.class);
    phone.choose("Settings");
    phone.await(List.class).setSelectedIndex(0, false);
    phone.choose("Back");
    phone.await(WorldMapCanvas.class);

    // restart builds a new canvas on the same MIDlet, and the light line it prints shows the saved
    // flag was applied.
    String printed = Phone.printed(phone::restart);
    assertTrue(printed, printed.contains("Light: off"));
    phone.skipLogo();
    phone.choose("Home zone");
    assertEquals(TOKYO, phone.await(List.class).getSelectedIndex());
    phone.choose("Back");
    // The map returns to the reference zone Tokyo, not to Paris, the city shown before the
    // restart.
    assertEquals("the map restarts on the reference zone", "Tokyo", phone.city());
    phone.choose("Settings");
    assertFalse(phone.await(List.class).isSelected(0));
  }

  @Test
  public void unreadableRecordGivesFirstRunDefaults() throws Exception {
    Phone phone = startIn(TOKYO);
    phone.choose("Settings");
    phone.await(List.class).setSelectedIndex(0, false);
    phone.choose("Back");
    RecordStore rs = RecordStore.openRecordStore("WorldClock", false);
    // A single byte cannot hold both the flag and the zone. The asserts expect first-run defaults:
    // light on, and a zone list with London marked.
    rs.setRecord(1, new byte[] {0}, 0, 1);
    rs.closeRecordStore();

    String printed = Phone.printed(phone::restart);
    assertTrue(printed, printed.contains("Light: on"));
    phone.skipLogo();
    List zones = phone.await(List.class);
    assertEquals(48, zones.size());
    assertEquals(LONDON, zones.getSelectedIndex());
  }
}
