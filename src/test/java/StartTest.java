/*
 * Checks the state right after start, and that settings survive a save and reload. It also checks
 * that Back on the settings form restores the saved values rather than the edited ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start and the settings. */
public class StartTest extends Harness {
    @Test
    public void startShowsTheFirstMapWithItsMenu() {
        // startScreen was captured by the harness once the map first became the shown screen.
        assertSame(map, startScreen);
        assertEquals(0, map.mapIndex);
        assertEquals("spb", map.mapCodes[0]);
        assertEquals(230, map.mapData.segmentCount);
        assertEquals(6, map.metroCount);
        assertFalse(map.smsMessenger.connectFailed);
        // Each of these commands must be on the map, and the label is used as the assertion
        // message.
        for (String label : new String[] {"Выход", "Помощь", "Указатель", "Настройки", "Объекты", "Поиск", "О программе", "Карта", "Разрег.", "След. карта"}) {
            assertTrue(label, offers(label));
        }
    }

    @Test
    public void settingsSavedWithNextAreReadBackAndBackRestoresTheForm() throws Exception {
        press("Настройки");
        SettingsForm form = map.settingsForm;
        assertSame(form, shown());
        form.autoPlayField.setString("7");
        form.trackingTimeField.setString("4");
        form.colorGroup.setSelectedIndex(2, true);
        form.layoutGroup.setSelectedIndex(1, true);
        press("Далее");
        assertSame(map, shown());
        // The fields are zeroed so that only loadSettings on a new SettingsForm can bring the
        // saved values back.
        map.autoPlayPeriod = 0;
        map.trackingTime = 0;
        map.colorScheme = 0;
        map.searchScreen.keyLayout = 0;
        SettingsForm reread = new SettingsForm(app, map);
        assertTrue(reread.loadSettings());
        assertEquals(7, map.autoPlayPeriod);
        assertEquals(4, map.trackingTime);
        assertEquals(2, map.colorScheme);
        assertEquals(1, map.searchScreen.keyLayout);
        assertEquals("7", reread.autoPlayField.getString());

        press("Настройки");
        form.autoPlayField.setString("99");
        form.colorGroup.setSelectedIndex(3, true);
        // Back throws away the unsaved 99 and colour 3, and the form shows the values saved by
        // Next again.
        press("Назад");
        assertEquals("7", form.autoPlayField.getString());
        assertEquals(2, form.colorGroup.getSelectedIndex());
        assertEquals(7, map.autoPlayPeriod);

        press("Настройки");
        form.layoutGroup.setSelectedIndex(0, true);
        form.colorGroup.setSelectedIndex(0, true);
        // An empty auto-play field is saved as 0, and the later tests start with layout 0 and
        // colour scheme 0.
        form.autoPlayField.setString("");
        press("Далее");
        assertSame(map, shown());
        assertEquals(0, map.autoPlayPeriod);
    }
}
