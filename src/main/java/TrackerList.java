/*
 * Holds up to limit objects in parallel per-object arrays, using slots 0 to count - 1, and drives
 * the objects list, its action menu and the CredentialsForm used to add or edit an entry. The
 * MapCanvas passed as state listens to both lists and owns the alert box used for warnings and the
 * delete confirmation. Methods that change an object end in saveRecords, directly or through send,
 * and saveRecords rewrites the whole list as one record; tryLoad reads that record back in the
 * same field order. current is the object the map follows, and selected is the one the lists and
 * form work on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * The objects (trackers) the program follows, one slot per object in each per-object array, and
 * the screens that list and edit them. The arrays hold limit + 2 slots: slot limit keeps the
 * object that History's "На карте" shows, and slot limit + 1 always stays empty.
 */
public class TrackerList {
    /**
     * onAddRequest refuses to add past this many objects, and every array has two more slots than
     * this.
     */
    public final int limit = 10;
    public String recordName = "objects";

    public JMNApp app;
    public MapCanvas state;
    public CredentialsForm form;
    public List itemList;
    public List actionMenu;

    /**
     * Live entries are 0 to count - 1, and deleteItem keeps them packed with no gaps.
     */
    public int count = 0;
    /**
     * -1 means no object is followed. step moves it, and applyStatus counts no unread messages for
     * it.
     */
    public int current = -1;
    public int selected = 0;
    /**
     * Slot whose state backupItem copied into slot limit; -1 until backupItem is first called, in
     * which case restoreItem(-1) does nothing.
     */
    public int backupIndex = -1;

    public String[] names = new String[limit + 2];
    public long[] numbers = new long[limit + 2];
    /**
     * Bit 1 is time tracking, 2 distance tracking, 8 a position request and 16 the output;
     * countActive and step treat any nonzero value as active.
     */
    public byte[] flags = new byte[limit + 2];
    public byte[] located = new byte[limit + 2];
    /**
     * mapX and mapY are held only in memory, since saveRecords and tryLoad skip them.
     */
    public short[] mapX = new short[limit + 2];
    public short[] mapY = new short[limit + 2];
    public long[] latitudes = new long[limit + 2];
    public long[] longitudes = new long[limit + 2];
    public int[] dates = new int[limit + 2];
    public int[] times = new int[limit + 2];
    public int[] altitudes = new int[limit + 2];
    public byte[] headings = new byte[limit + 2];
    public byte[] clocks = new byte[limit + 2];
    public byte[] messageTypes = new byte[limit + 2];
    /**
     * Incremented by applyStatus for any object other than current.
     */
    public int[] unreadCounts = new int[limit + 2];
    public int[] gpsThresholds = new int[limit + 2];
    public int[] gsmThresholds = new int[limit + 2];

    public TrackerList(JMNApp app, MapCanvas state, CredentialsForm form) {
        this.app = app;
        this.state = state;
        this.form = form;
        itemList = new List(app.strings.entries[20], List.IMPLICIT);
        itemList.addCommand(state.addObjectCommand);
        itemList.addCommand(state.cancelCommand);
        itemList.setCommandListener(state);
        actionMenu = new List("", List.IMPLICIT);
        // The order of these rows fixes the index that a selection on actionMenu reports to the
        // listener.
        actionMenu.append(app.strings.entries[82], null);
        actionMenu.append(app.strings.entries[28] + app.strings.entries[83], null);
        actionMenu.append(app.strings.entries[28] + app.strings.entries[84], null);
        actionMenu.append(app.strings.entries[50] + app.strings.entries[81], null);
        actionMenu.append(app.strings.entries[51] + app.strings.entries[81], null);
        actionMenu.append(app.strings.entries[55], null);
        actionMenu.append(app.strings.entries[21], null);
        actionMenu.append(app.strings.entries[22], null);
        actionMenu.append(app.strings.entries[23], null);
        actionMenu.append(app.strings.entries[6], null);
        actionMenu.addCommand(state.selectCommand);
        actionMenu.addCommand(state.cancelCommand);
        actionMenu.setCommandListener(state);
    }

    public void refreshList() {
        itemList.deleteAll();
        for (int i = 0; i < count; i++) {
            itemList.append(names[i], null);
        }
        // The Menu command is only offered when there is a row to act on. A selected index past
        // the end falls back to row 0: for example, count 3 with selected 5 selects row 0.
        if (count > 0) {
            itemList.addCommand(state.menuCommand);
            itemList.setSelectedIndex(selected < count ? selected : 0, true);
        } else {
            itemList.removeCommand(state.menuCommand);
        }
        Display.getDisplay(app).setCurrent(itemList);
    }

    public void showActions(int i) {
        selected = i;
        actionMenu.setTitle(names[i]);
        Display.getDisplay(app).setCurrent(actionMenu);
    }

    public void onAddRequest() {
        // With count 10 a mode 0 message is shown that returns to itemList, and the form is not
        // opened.
        if (count >= limit) {
            state.alertBox.configure(itemList, app.strings.entries[35], app.strings.entries[36], 0);
            state.alertBox.show();
        } else {
            form.setMode((byte) 0);
            form.show();
        }
    }

    public void editItem(int i) {
        selected = i;
        form.setMode((byte) 1);
        form.nameField.setString(names[i]);
        // The phone is held as a long, so the field gets its decimal digits without a leading "+"
        // or zeros; send adds the "+" back.
        form.phoneField.setString("" + numbers[i]);
        form.show();
    }

    public void submitCredentials() {
        // Takes the next free slot and increments count, then shares the edit path to fill it. The
        // phone field must hold a decimal number that fits a long, or Long.parseLong throws.
        selected = count++;
        resubmitCredentials();
    }

    public void resubmitCredentials() {
        names[selected] = form.nameField.getString();
        numbers[selected] = Long.parseLong(form.phoneField.getString());
        saveRecords();
        refreshList();
    }

    public void cancelCredentials() {
        refreshList();
    }

    public void confirmDelete(int i) {
        state.alertBox.itemIndex = i;
        // itemIndex is set before configure so that DialogForm's yes in mode 8 calls deleteItem on
        // this object.
        state.alertBox.configure(itemList, app.strings.entries[26], app.strings.entries[42] + names[i], 8);
        state.alertBox.show();
    }

    /**
     * Moves every later object, with its SMS history store, down one slot.
     */
    public void deleteItem(int i) {
        // Example with count 4 and i 1: slot 2 moves to 1 and slot 3 to 2, and store sms2 is
        // written as sms1, or sms1 is deleted if sms2 cannot be read. Then count becomes 3, slot 3
        // is cleared and sms3 is deleted.
        for (int j = i; j < count - 1; j++) {
            copyItem(j + 1, j);
            if (state.smsStore.readStore(j + 1)) {
                state.smsStore.writeStore(j);
            } else {
                deleteStore(j);
            }
        }
        count--;
        // Copies the empty slot limit + 1 over the vacated last slot, which resets it to null and
        // zeros.
        copyItem(limit + 1, count);
        deleteStore(count);
        // Keeps current on the same object: a current of 3 becomes 2 after deleting 1, and
        // deleting the current object itself leaves none followed.
        if (current == i) {
            current = -1;
        } else if (current > i) {
            current--;
        }
        selected = 0;
        saveRecords();
    }

    /**
     * Each object's history lives in a store named "sms" plus its slot index. Any exception, such
     * as the store not existing, is ignored.
     */
    public void deleteStore(int i) {
        try {
            RecordStore.deleteRecordStore("sms" + i);
        } catch (Exception e) {
        }
    }

    /**
     * Every per-object array must be copied here; one left out would not move in deleteItem or
     * survive backupItem and restoreItem.
     */
    public void copyItem(int from, int to) {
        names[to] = names[from];
        numbers[to] = numbers[from];
        flags[to] = flags[from];
        located[to] = located[from];
        mapX[to] = mapX[from];
        mapY[to] = mapY[from];
        latitudes[to] = latitudes[from];
        longitudes[to] = longitudes[from];
        dates[to] = dates[from];
        times[to] = times[from];
        altitudes[to] = altitudes[from];
        headings[to] = headings[from];
        clocks[to] = clocks[from];
        messageTypes[to] = messageTypes[from];
        unreadCounts[to] = unreadCounts[from];
        gpsThresholds[to] = gpsThresholds[from];
        gsmThresholds[to] = gsmThresholds[from];
    }

    /**
     * Slot limit is outside 0 to count - 1, so saveRecords never writes it and refreshList never
     * lists it.
     */
    public void backupItem(int i) {
        backupIndex = i;
        copyItem(i, limit);
    }

    /**
     * -1 gives the object kept by backupItem its own state back.
     */
    public void restoreItem(int i) {
        // A negative i means the object that backupItem saved. If there has been no backup,
        // nothing is copied or saved.
        if (i < 0) {
            i = backupIndex;
        }
        if (i >= 0) {
            copyItem(limit, i);
            saveRecords();
        }
    }

    public void requestPosition(int i) {
        // Bit 8 records that a position was asked for. It is only ever set here, not cleared.
        flags[i] |= 8;
        send(i, "GPS report");
    }

    public void toggleTrack(int i) {
        // Example: with trackingTime 5, flags 0 becomes 1 and "Tracking time 5" is sent. A second
        // toggle clears the bit and sends "Tracking time 0".
        flags[i] ^= 1;
        send(i, "Tracking time " + ((flags[i] & 1) != 0 ? state.trackingTime : 0));
    }

    public void toggleWatch(int i) {
        // Bit 2 works like bit 1 in toggleTrack, with trackingDistance as the value and 0 to stop.
        flags[i] ^= 2;
        send(i, "Tracking distance " + ((flags[i] & 2) != 0 ? state.trackingDistance : 0));
    }

    public void turnOutOn(int i) {
        // Bit 16 holds the output state; turnOutOff clears it with a mask of ~16.
        flags[i] |= 16;
        send(i, "Output on");
    }

    public void turnOutOff(int i) {
        flags[i] &= ~16;
        send(i, "Output off");
    }

    public void send(int i, String text) {
        // Flags are saved before the SMS goes out, so a failing send still leaves the new state
        // stored. The number is sent in the form "+1234567".
        saveRecords();
        state.smsMessenger.sendSms("+" + numbers[i], text);
    }

    /**
     * Returns the object whose phone is phone, or -1. Types 1, 7 and 12 carry a position.
     */
    public int applyStatus(long phone, short x, short y, long north, long east, int angle, byte clock, int date, int time, int altitude, byte type) {
        // Searches from the last slot down, so if two objects share a phone number the higher
        // index wins.
        int i = count - 1;
        while (i >= 0 && numbers[i] != phone) {
            i--;
        }
        if (i < 0) {
            return -1;
        }
        // Only these types move the object and set located; other types just update the fields
        // below. Heading example: an angle of 35000 gives (35000 + 1125) / 2250 = 16, and 16 % 16
        // wraps to frame 0.
        if (type == 1 || type == 7 || type == 12) {
            mapX[i] = x;
            mapY[i] = y;
            latitudes[i] = north;
            longitudes[i] = east;
            // 16 arrow frames of 22.5 degrees each; the angle is in hundredths of a degree.
            headings[i] = (byte) (((angle + 1125) / 2250) % 16);
            clocks[i] = clock;
            located[i] = 1;
        }
        messageTypes[i] = type;
        dates[i] = date;
        times[i] = time;
        altitudes[i] = altitude;
        // The object the map is following counts as read.
        if (i != current) {
            unreadCounts[i]++;
        }
        saveRecords();
        return i;
    }

    public int countActive() {
        int n = 0;
        for (int i = 0; i < count; i++) {
            // flags holds at most bits 1 to 16, so it stays positive as a signed byte. An object
            // with only the output on (16) still counts.
            if (flags[i] > 0) {
                n++;
            }
        }
        return n;
    }

    public void selectNext() {
        step(1);
    }

    public void selectPrevious() {
        step(count - 1);
    }

    /**
     * Moves current by delta (mod count) to the next object with flags set, if there is one.
     */
    public void step(int delta) {
        // With no current object the walk starts from 0, so slot 0 is checked last. With count 0
        // the loop does not run, which avoids % 0. selectPrevious passes count - 1, which is -1
        // mod count. Example with count 4, current 1 and delta 3: slots 0, 3, 2, 1 are tried. If
        // none is flagged, current stays as it was.
        int i = current < 0 ? 0 : current;
        for (int n = 0; n < count; n++) {
            i = (i + delta) % count;
            if (flags[i] > 0) {
                current = i;
                return;
            }
        }
    }

    public void saveRecords() {
        try {
            // The store is deleted and made again, so it only ever holds the one record written
            // below; failures at either step are ignored.
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception ex) {
        }
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);
            // Record layout: count, then per object the fields in this order. tryLoad must read
            // them in exactly the same order and types.
            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                dos.writeUTF(names[i]);
                dos.writeLong(numbers[i]);
                dos.writeByte(flags[i]);
                dos.writeByte(located[i]);
                dos.writeLong(latitudes[i]);
                dos.writeLong(longitudes[i]);
                dos.writeInt(dates[i]);
                dos.writeInt(times[i]);
                dos.writeInt(altitudes[i]);
                dos.writeByte(headings[i]);
                dos.writeByte(clocks[i]);
                dos.writeByte(messageTypes[i]);
                dos.writeInt(unreadCounts[i]);
                dos.writeInt(gpsThresholds[i]);
                dos.writeInt(gsmThresholds[i]);
            }
            byte[] b = bas.toByteArray();
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            store.addRecord(b, 0, b.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public void tryLoad() {
        try {
            // Opening with true creates an empty store on first run, which leaves count at 0.
            // saveRecords always writes into a new store, so the only record has ID 1.
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    names[i] = dis.readUTF();
                    numbers[i] = dis.readLong();
                    flags[i] = dis.readByte();
                    located[i] = dis.readByte();
                    latitudes[i] = dis.readLong();
                    longitudes[i] = dis.readLong();
                    dates[i] = dis.readInt();
                    times[i] = dis.readInt();
                    altitudes[i] = dis.readInt();
                    headings[i] = dis.readByte();
                    clocks[i] = dis.readByte();
                    messageTypes[i] = dis.readByte();
                    unreadCounts[i] = dis.readInt();
                    gpsThresholds[i] = dis.readInt();
                    gsmThresholds[i] = dis.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
