/*
 * Drives the tracker program through its screens as a user would, via the harness helpers (keys,
 * press, action, sms, sent, shown), and checks the tracker list's parallel arrays, the stored
 * history and the map state. Incoming SMS arrive on a background thread, so each test waits with
 * waitFor before asserting on their effects. Outgoing SMS are read back from sent() as "+NUMBER:
 * text". The map and its tracker list are shared between tests, so every test starts from an
 * emptied list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The objects, their actions, incoming SMS, history and switching. */
public class TrackerTest extends Harness {
    /**
     * A well-formed position report used as the tracker's answer throughout; tests derive variants
     * from it by replacing single fields.
     */
    static final String REPORT = "GPSreport:1,123456.00,161226,5957.0000,3019.0000,7,1.5,12,90.00,20";

    TrackerList book;

    @Before
    public void emptyList() {
        // The list belongs to the shared map, so objects left by an earlier test would shift
        // indexes and counts here unless removed.
        book = map.trackerList;
        while (book.count > 0) {
            book.deleteItem(0);
        }
    }

    @Test
    public void objectsAreAddedEditedDeletedAndKept() throws Exception {
        keys(Canvas.KEY_STAR, 1);
        assertSame(book.itemList, shown());
        assertFalse(offers("Меню"));
        press("Добавить");
        CredentialsForm form = map.credentialsForm;
        form.nameField.setString("Car");
        form.itemStateChanged(form.nameField);
        // With a name but no phone the form withholds its next command.
        assertFalse(offers("Далее"));
        form.phoneField.setString("-");
        form.itemStateChanged(form.phoneField);
        press("Далее");
        assertSame(form, shown());
        // "-" is not accepted as a phone number, so pressing next leaves the form on screen and
        // adds nothing.
        assertEquals(0, book.count);
        form.phoneField.setString("1234567");
        press("Далее");
        assertEquals(1, book.itemList.size());
        assertEquals("Car", book.itemList.getString(0));

        // Action 7 reopens the form filled with the object's fields, and saving it renames the
        // entry in place.
        action(0, 7);
        assertEquals("Car", form.nameField.getString());
        assertEquals("1234567", form.phoneField.getString());
        form.nameField.setString("Van");
        press("Далее");
        assertEquals("Van", book.itemList.getString(0));

        // A fresh list that loads on its own proves the edit reached persistent storage and not
        // only the on-screen list.
        TrackerList restarted = new TrackerList(app, map, form);
        restarted.tryLoad();
        assertEquals(1, restarted.count);
        assertEquals("Van", restarted.names[0]);
        assertEquals(1234567L, restarted.numbers[0]);

        // Action 8 asks for confirmation by name; "Нет" must keep the object and only "Да" removes
        // it.
        action(0, 8);
        assertEquals("Вы действительно хотите удалить объект Van", ((StringItem) map.alertBox.get(0)).getText());
        press("Нет");
        assertEquals(1, book.count);
        action(0, 8);
        press("Да");
        assertSame(book.itemList, shown());
        assertEquals(0, book.itemList.size());
    }

    @Test
    public void aFullListWarnsInsteadOfAdding() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten objects fill the list, so the next add shows a warning instead of the form.
            addObject("N" + i, "200000" + i);
        }
        press("Добавить");
        assertSame(map.alertBox, shown());
        assertEquals(app.strings.entries[36], ((StringItem) map.alertBox.get(0)).getText());
        assertEquals(10, book.count);
    }

    @Test
    public void actionsSendTheirSmsAndAskBeforeTracking() throws Exception {
        int car = addObject("Car", "1234567");
        action(car, 0);
        assertEquals("+1234567: GPS report", sent());
        assertEquals(car, book.current);

        // A tracking time of zero makes action 1 show a warning rather than the confirmation.
        map.trackingTime = 0;
        action(car, 1);
        assertEquals(app.strings.entries[92], ((StringItem) map.alertBox.get(0)).getText());
        press("Назад");
        map.trackingTime = 5;
        action(car, 1);
        press("Нет");
        // Declining must leave bit 0 of the object's flags clear, so no tracking was switched on.
        assertEquals(0, book.flags[car] & 1);
        action(car, 1);
        press("Да");
        assertEquals("+1234567: Tracking time 5", sent());
        assertSame(map, shown());
        // With tracking on, the same action turns it off at once, sending time 0 without asking.
        action(car, 1);
        assertEquals("+1234567: Tracking time 0", sent());

        map.trackingDistance = 300;
        action(car, 2);
        press("Да");
        assertEquals("+1234567: Tracking distance 300", sent());
        action(car, 2);
        assertEquals("+1234567: Tracking distance 0", sent());
        action(car, 3);
        assertEquals("+1234567: Output on", sent());
        action(car, 4);
        assertEquals("+1234567: Output off", sent());

        // Action 9 opens the thresholds form; the SMS names GSM before GPS, and the GPS value is
        // kept per object.
        action(car, 9);
        ThresholdForm thresholds = map.thresholdForm;
        thresholds.gpsField.setString("100");
        thresholds.gsmField.setString("30");
        thresholds.itemStateChanged(thresholds.gsmField);
        press("Далее");
        assertEquals("+1234567: Warning GSM 30 Warning GPS 100", sent());
        assertEquals(100, book.gpsThresholds[car]);
        assertSame(book.itemList, shown());
    }

    /** Adds Car, asks for its position and lets the tracker stand-in answer with REPORT. */
    int trackedCar() throws Exception {
        int car = addObject("Car", "1234567");
        action(car, 0);
        sent();
        sms("1234567", REPORT);
        // The SMS is handled on another thread, so the report counts as applied only once the
        // object has a date.
        waitFor(() -> book.dates[car] > 0);
        return car;
    }

    @Test
    public void aReportMovesTheArrowAndNamesTheNearestStreets() throws Exception {
        int car = trackedCar();
        // Expected map coordinates and heading for REPORT's position and course; the second report
        // below must move the arrow to 1154,1451.
        assertEquals(934, book.mapX[car]);
        assertEquals(1029, book.mapY[car]);
        assertEquals(4, book.headings[car]);
        assertEquals(1, book.messageTypes[car]);
        // The label joins name, date, time and the report's speed field, then the nearest streets
        // after "|".
        assertEquals("Car 16.12 15:34 12|Гороховая ул.,Невский пр-т", labels());
        sms("1234567", "GPSreport:1,130000.00,161226,5956.5000,3019.5000,6,1.2,15,180.00,18");
        waitFor(() -> book.mapX[car] == 1154);
        assertEquals(1451, book.mapY[car]);
        assertEquals("Садовая ул.,Гороховая ул.", labels().split("\\|")[1]);

        // A warning message sets type 9 without moving the arrow, and unparseable text raises the
        // error flag.
        sms("1234567", "Warning:Main power on");
        waitFor(() -> book.messageTypes[car] == 9);
        sms("1234567", "hello");
        waitFor(() -> map.errorShown);
    }

    @Test
    public void messagesForOtherObjectsAreListedAndPoundJumpsToTheNewest() throws Exception {
        int car = trackedCar();
        int bus = addObject("Bus", "7654321");
        keys(Canvas.KEY_STAR, 1);
        // Leaves the list so that the bus report arrives while the map is shown.
        press("Назад");
        sms("7654321", REPORT);
        waitFor(() -> book.unreadCounts[bus] == 1);
        labels();
        assertEquals(bus, map.newestUnreadIndex);
        // Pound jumps to the newest object with unread messages and clears the unread counts.
        keys(Canvas.KEY_POUND, 1);
        assertEquals(bus, book.current);
        assertEquals(0, book.unreadCounts[bus]);
        assertEquals(0, book.unreadCounts[car]);
        sms("1234567", REPORT);
        waitFor(() -> book.unreadCounts[car] == 1);
        // After 9 steps to the car and the map is drawn, no unread object is left, so the index is
        // -1.
        keys(Canvas.KEY_NUM9, 1);
        assertEquals(car, book.current);
        labels();
        assertEquals(0, book.unreadCounts[car]);
        assertEquals(-1, map.newestUnreadIndex);
    }

    @Test
    public void historyListsShowsAndStepsThroughMessagesThenRestores() throws Exception {
        int car = trackedCar();
        // A second report with a different latitude gives the history two entries and a new latest
        // position.
        sms("1234567", REPORT.replace("5957.0000", "5956.0000"));
        waitFor(() -> book.mapY[car] != 1029);
        short latest = book.mapY[car];
        action(car, 5);
        List history = map.smsStore.smsList;
        assertSame(history, shown());
        assertEquals(2, history.size());
        // Entry 1 holds the first report; its latitude field 5957.0000 is shown as 59.570000N.
        history.setSelectedIndex(1, true);
        press("Просмотр");
        assertTrue(((StringItem) map.alertBox.get(0)).getText().contains("59.570000N,30.190000E"));
        press("Назад");
        // Viewing on the map enters mode 4 and puts the car at that stored position; 9 and 7 step
        // to the newer and back to the older message.
        press("На карте");
        assertSame(map, shown());
        assertEquals(4, map.mode);
        assertEquals(1029, book.mapY[car]);
        keys(Canvas.KEY_NUM9, 1);
        assertEquals(latest, book.mapY[car]);
        keys(Canvas.KEY_NUM7, 1);
        assertEquals(1029, book.mapY[car]);
        // Cancel leaves history mode and puts back the latest position.
        press("Отмена");
        assertEquals(0, map.mode);
        assertEquals(latest, book.mapY[car]);
    }

    @Test
    public void sevenAndNineStepThroughActiveObjectsAndPoundPlays() throws Exception {
        int car = addObject("Car", "1234567");
        addObject("Idle", "1000000");
        int bus = addObject("Bus", "7654321");
        // Only Car and Bus have been sent a request, so stepping skips Idle: 9 from Bus wraps to
        // Car and 7 from Car wraps back to Bus.
        action(car, 0);
        action(bus, 0);
        sent();
        sent();
        keys(Canvas.KEY_NUM9, 1);
        assertEquals(car, book.current);
        keys(Canvas.KEY_NUM7, 1);
        assertEquals(bus, book.current);
        // With nothing unread, pound toggles automatic play instead of jumping.
        keys(Canvas.KEY_POUND, 1);
        assertTrue(map.autoPlay);
        keys(Canvas.KEY_POUND, 1);
        assertFalse(map.autoPlay);
    }

    @Test
    public void anUnknownNumberMatchesNoObject() throws Exception {
        addObject("Car", "1234567");
        // No stored number matches, so no object is updated and the result is -1.
        assertEquals(-1, book.applyStatus(5550000L, (short) 1, (short) 1, 1, 1, 0, (byte) 0, 1, 1, 1, (byte) 1));
    }

    @Test
    public void deletingAnObjectMovesTheLaterHistoryDown() throws Exception {
        addObject("A", "1000001");
        addObject("B", "1000002");
        int c = addObject("C", "1000003");
        sms("1000003", REPORT);
        waitFor(() -> book.dates[c] > 0);
        // Deleting B shifts C to index 1, and C's history must move with it, leaving store 2
        // unreadable.
        book.deleteItem(1);
        assertEquals("C", book.names[1]);
        assertTrue(map.smsStore.loadRecords(1));
        assertEquals(1, map.smsStore.msgTypes[0]);
        assertFalse(map.smsStore.readStore(2));
    }

    @Test
    public void aHistoryTooShortToReadIsClosedSoDeletingItsObjectRemovesIt() throws Exception {
        int car = addObject("Car", "1234567");
        // A four-byte record is too short to be read as a message, yet opening the history must
        // still close the store so the delete can remove it.
        RecordStore store = RecordStore.openRecordStore("sms" + car, true);
        store.addRecord(new byte[4], 0, 4);
        store.closeRecordStore();
        action(car, 5);
        action(car, 8);
        press("Да");
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("sms" + car));
    }
}
