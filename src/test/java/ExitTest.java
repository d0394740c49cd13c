/*
 * Starts time tracking on a new object so that exit asks first, answers No, then drops the
 * registration and exits for real. The program counts as ended once UDP port 16110, the SMS port
 * the harness sets, can be bound again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

/** The exit; it ends the program, so it runs last. */
public class ExitTest extends Harness {
    @Test
    public void exitAsksWhileTrackingAndEndsAfterTheAlarmWarning() throws Exception {
        int car = addObject("Car", "1234567");
        map.trackingTime = 5;
        action(car, 1);
        press("Да");
        sent();
        press("Выход");
        assertSame(map.alertBox, shown());
        assertEquals(app.strings.entries[89], DialogTest.text());
        press("Нет");
        assertSame(map, shown());

        // Drops the SMS registration, so the exit below takes the unregister branch in DialogForm.
        press("Разрег.");
        assertFalse(map.keepRegistration);
        assertEquals(app.strings.entries[94], DialogTest.text());
        press("Назад");
        press("Выход");
        // Invokes the yes command on the dialog's listener directly, without press's wait and
        // settle steps.
        map.alertBox.commandAction(find(shown(), "Да"), map.alertBox);
        waitFor(() -> {
            try {
                new DatagramSocket(16110, InetAddress.getLoopbackAddress()).close();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
