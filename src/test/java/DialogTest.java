/*
 * Checks DialogForm as the map's alertBox. Help and About show their text, and Back returns to the
 * map. A second run of AppStartTask, whose SMS connection fails, shows the error dialog with the
 * port message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Help, About, and the error dialog at the start. */
public class DialogTest extends Harness {
    /**
     * Form.append(String) adds a StringItem, so the first item holds the dialog's text.
     */
    static String text() {
        return ((StringItem) map.alertBox.get(0)).getText();
    }

    @Test
    public void helpAndAboutShowTheirTextsAndReturnToTheMap() throws Exception {
        press("Помощь");
        assertSame(map.alertBox, shown());
        assertEquals(app.strings.entries[39], text());
        press("Назад");
        assertSame(map, shown());
        press("О программе");
        assertEquals("О программе", map.alertBox.getTitle());
        assertTrue(text().startsWith(app.strings.entries[52]));
        press("Назад");
        assertSame(map, shown());
    }

    @Test
    public void startWarnsWhenTheSmsPortIsTaken() throws Exception {
        // The run replaces app.mapCanvas with a new canvas, which is read into second.
        new AppStartTask(app).run();
        MapCanvas second = app.mapCanvas;
        // The first canvas is put back so that later tests and the harness keep driving the
        // original map.
        app.mapCanvas = map;
        settle();
        assertTrue(second.smsMessenger.connectFailed);
        assertSame(second.alertBox, shown());
        assertEquals("Ошибка", second.alertBox.getTitle());
        assertEquals("Невозможно открыть соединение. Порт :16100 занят или не поддерживается.", ((StringItem) second.alertBox.get(0)).getText());
    }
}
