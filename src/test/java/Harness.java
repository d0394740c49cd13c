import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.UserAccess;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts JMNApp once in MicroEmulator's headless host and drives it as a user does: keys, the
 * commands the shown screen offers, and SMS through the tracker stand-in.
 */
public abstract class Harness {
    static JMNApp app;
    static MapCanvas map;
    static Displayable startScreen;
    static DatagramSocket tracker;

    @Before
    public void start() throws Exception {
        if (app == null) {
            System.setProperty("sms.port", "16110");
            System.setProperty("sms.tracker.port", "16210");
            tracker = new DatagramSocket(16210, InetAddress.getLoopbackAddress());
            tracker.setSoTimeout(5000);
            Headless.main(new String[] {"--appclassloader", "system", "JMNApp"});
            app = (JMNApp) MIDletBridge.getCurrentMIDlet();
            waitFor(() -> app.mapCanvas != null && shown() == app.mapCanvas);
            map = app.mapCanvas;
            startScreen = shown();
        }
        Display.getDisplay(app).setCurrent(map);
        settle();
        while (map.mapIndex != 0) {
            press("След. карта");
        }
        while (map.mode != 0) {
            press(map.backCommand.getLabel());
        }
        while (map.zoom > 0 || map.viewX > 0 || map.viewY > 0) {
            keys(Canvas.KEY_NUM3, 1);
            keys(Canvas.KEY_NUM4, 1);
            labels();
            keys(Canvas.KEY_NUM2, 1);
            labels();
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    static Displayable shown() {
        return Display.getDisplay(app).getCurrent();
    }

    static boolean offers(String label) {
        return find(shown(), label) != null;
    }

    static Command find(Displayable screen, String label) {
        for (Object c : UserAccess.commands(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        return null;
    }

    /** Chooses the command labelled label on the shown screen and waits for its work to end. */
    static void press(String label) throws Exception {
        Displayable screen = shown();
        Command command = find(screen, label);
        assertTrue(label + " is offered", command != null);
        act(screen, command);
    }

    /** Picks row index of the shown list. */
    static void select(int index) throws Exception {
        List list = (List) shown();
        list.setSelectedIndex(index, true);
        act(list, List.SELECT_COMMAND);
    }

    static void act(Displayable screen, Command command) throws Exception {
        UserAccess.listener(screen).commandAction(command, screen);
        Field mapWorker = MapCanvas.class.getDeclaredField("worker");
        Field searchWorker = WordInputCanvas.class.getDeclaredField("worker");
        mapWorker.setAccessible(true);
        searchWorker.setAccessible(true);
        waitFor(() -> mapWorker.get(map) == null && searchWorker.get(map.searchScreen) == null);
        settle();
    }

    /** Waits until the emulator has handled every screen change asked for so far. */
    static void settle() throws Exception {
        final boolean[] done = new boolean[1];
        Display.getDisplay(app).callSerially(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Presses key times on the map, through the emulator's event queue as a phone's keypad does. */
    static void keys(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Display.getDisplay(app).callSerially(() -> map.keyPressed(key));
            settle();
            map.serviceRepaints();
        }
    }

    /** Has the map painted and returns its top and bottom labels. */
    static String labels() {
        map.serviceRepaints();
        map.topText = "";
        map.bottomText = "";
        map.repaint();
        map.serviceRepaints();
        return map.topText + "|" + map.bottomText;
    }

    /** The next SMS the program sends, as the listening tracker stand-in prints it. */
    static String sent() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        tracker.receive(packet);
        String data = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
        return "+" + data.replace("\n", ": ");
    }

    /** Adds an object through the objects list, as a user does, and returns its index. */
    static int addObject(String name, String phone) throws Exception {
        keys(Canvas.KEY_STAR, 1);
        press("Добавить");
        CredentialsForm form = map.credentialsForm;
        form.nameField.setString(name);
        form.phoneField.setString(phone);
        form.itemStateChanged(form.phoneField);
        press("Далее");
        return map.trackerList.count - 1;
    }

    /** Runs row action of the action menu of object i. */
    static void action(int i, int action) throws Exception {
        keys(Canvas.KEY_STAR, 1);
        map.trackerList.itemList.setSelectedIndex(i, true);
        press("Меню");
        select(action);
    }

    static void sms(String number, String text) throws Exception {
        TrackerDevice.main(new String[] {number, text});
    }
}
