/*
 * Keeps, for each tracker index, a fixed circular log of received position messages in the record
 * store and shows it as a newest-first list and a detail alert. insertEntry reads the whole record
 * into the stored arrays, writes one slot at writePos, advances writePos and rewrites the record.
 * loadRecords reads the record and copies every slot into the display arrays, which are what
 * showList and showRecord read. The stored arrays, writePos and recordStore are shared by the
 * reading and writing methods, so those methods are synchronized on the instance. showRecord takes
 * a slot index into the display arrays and shows whatever the last loadRecords copied.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Per-tracker ring buffer of the last messages, stored as a single record in a record store named
 * "sms" plus the tracker index. The arrays from storedX to longitudes mirror the stored layout. The
 * arrays from mapX to longitudeMicro are the copy the list and detail views read.
 */
public class SmsStore {
    /**
     * Supplies the string table through strings.entries and the Display; state supplies the icons,
     * the commands, the alert box and time formatting.
     */
    public JMNApp app;
    public MapCanvas state;
    public TrackerList trackerList;
    public RecordStore recordStore;
    /**
     * Ends false after showList lists at least one slot with a non-zero type, and true when it
     * shows only the placeholder row.
     */
    public boolean empty = true;
    public List smsList;
    public Image[] icons;
    /**
     * Entry i holds the ring slot that showList visited at step i of its newest-first walk. All
     * capacity steps are filled, including slots whose type is 0.
     */
    public int[] slotOrder;
    public short[] storedX;
    public short[] storedY;
    public int[] storedAngles;
    public short[] mapX;
    public short[] mapY;
    public int[] angles;
    public byte[] clocks;
    public byte[] storedClocks;
    public byte[] storedTypes;
    public byte[] msgTypes;
    public int[] storedDates;
    public int[] storedSatellites;
    public int[] storedAccuracies;
    public byte[] storedSignals;
    public int[] storedTimes;
    public int[] storedAltitudes;
    public long[] latitudes;
    public long[] longitudes;
    public int[] dates;
    public int[] satellites;
    public int[] accuracies;
    public byte[] signals;
    public int[] times;
    public int[] altitudes;
    public long[] latitudeMicro;
    public long[] longitudeMicro;
    /**
     * Set before the constructor sizes the arrays, and used by readStore and writeStore as the
     * entry count. The record has no count field, so a record written with another capacity no
     * longer matches what readStore expects.
     */
    public int capacity = 50;
    /**
     * The slot after the newest entry, copied from writePos by loadRecords. showList starts its
     * backwards walk here.
     */
    public int head = 0;
    /**
     * The next slot insertEntry writes, kept in 0..capacity-1 by wrapping, and saved as the
     * record's leading int.
     */
    public int writePos = 0;
    public long currentPhone = 0L;
    /**
     * The list row showList preselects. -1 leaves the list's default selection.
     */
    public int selectedIndex = -1;

    public SmsStore(JMNApp midlet, MapCanvas canvas, TrackerList trackers) {
        app = midlet;
        state = canvas;
        trackerList = trackers;
        icons = state.iconFrames;
        slotOrder = new int[capacity];
        storedX = new short[capacity];
        storedY = new short[capacity];
        storedAngles = new int[capacity];
        storedClocks = new byte[capacity];
        storedTypes = new byte[capacity];
        storedTimes = new int[capacity];
        storedAltitudes = new int[capacity];
        storedDates = new int[capacity];
        storedSatellites = new int[capacity];
        storedAccuracies = new int[capacity];
        storedSignals = new byte[capacity];
        latitudes = new long[capacity];
        longitudes = new long[capacity];
        mapX = new short[capacity];
        mapY = new short[capacity];
        angles = new int[capacity];
        clocks = new byte[capacity];
        msgTypes = new byte[capacity];
        times = new int[capacity];
        altitudes = new int[capacity];
        dates = new int[capacity];
        satellites = new int[capacity];
        accuracies = new int[capacity];
        signals = new byte[capacity];
        latitudeMicro = new long[capacity];
        longitudeMicro = new long[capacity];
        // Commands from this list go to the canvas, which receives the view, map and cancel
        // commands that showList adds.
        smsList = new List(app.strings.entries[55], List.IMPLICIT);
        smsList.setCommandListener(state);
    }

    /**
     * The header is picked from the string table by message type. Type 8 adds " 0" to the type-1
     * text, and any type not listed gets entries[57] alone.
     */
    public void showRecord(int idx) {
        StringBuffer buffer = new StringBuffer();
        switch (msgTypes[idx]) {
            case 1:
                buffer.append(new StringBuffer().append(app.strings.entries[58]).append(app.strings.entries[60]).toString());
                break;
            case 7:
                buffer.append(new StringBuffer().append(app.strings.entries[58]).append(app.strings.entries[61]).toString());
                break;
            case 8:
                buffer.append(new StringBuffer().append(app.strings.entries[58]).append(app.strings.entries[60]).append(" 0").toString());
                break;
            case 9:
                buffer.append(new StringBuffer().append(app.strings.entries[62]).append(app.strings.entries[63]).toString());
                break;
            case 10:
                buffer.append(new StringBuffer().append(app.strings.entries[62]).append(app.strings.entries[64]).toString());
                break;
            case 12:
                buffer.append(new StringBuffer().append(app.strings.entries[59]).append(app.strings.entries[60]).toString());
                break;
            default:
                buffer.append(app.strings.entries[57]);
        }
        // only these types carry a full position payload
        switch (msgTypes[idx]) {
            case 1:
            case 7:
            case 12:
                String st;
                buffer.append(clocks[idx]).append(',');
                // Two-decimal fixed point: times 1205 gives "0005", whose last two characters are
                // "05", printed as 12.05. Satellites, accuracies and angles use the same scheme.
                st = "000" + (times[idx] % 100);
                st = st.substring(st.length() - 2, st.length());
                buffer.append(times[idx] / 100).append('.').append(st).append(',');
                buffer.append(dates[idx]).append(',');
                // Micro-degree values print with six decimals, so 55123456 becomes 55.123456. The
                // hemisphere letters are always N and E.
                st = "000000000" + (latitudeMicro[idx] % 1000000L);
                st = st.substring(st.length() - 6, st.length());
                buffer.append(latitudeMicro[idx] / 1000000L).append('.').append(st).append("N,");
                st = "000000000" + (longitudeMicro[idx] % 1000000L);
                st = st.substring(st.length() - 6, st.length());
                buffer.append(longitudeMicro[idx] / 1000000L).append('.').append(st).append("E,");
                st = "000" + (satellites[idx] % 100);
                st = st.substring(st.length() - 2, st.length());
                buffer.append(satellites[idx] / 100).append('.').append(st).append(',');
                st = "000" + (accuracies[idx] % 100);
                st = st.substring(st.length() - 2, st.length());
                buffer.append(accuracies[idx] / 100).append('.').append(st).append(',');
                buffer.append(altitudes[idx]).append(',');
                st = "000" + (angles[idx] % 100);
                st = st.substring(st.length() - 2, st.length());
                buffer.append(angles[idx] / 100).append('.').append(st).append(',');
                buffer.append(signals[idx]);
                break;
        }
        state.alertBox.configure(smsList, "SMS", buffer.toString(), 2);
        state.alertBox.show();
        buffer = null;
        System.gc();
    }

    public void showList(int idx) {
        int i;
        int n = 0;
        // Set before loading, so it names the tracker being shown even when the load fails.
        currentPhone = trackerList.numbers[idx];
        // Deleting row 0 until none remain clears the rows of the previously shown tracker.
        while (smsList.size() > 0) {
            smsList.delete(0);
        }
        // When there is no record, the store fails to open, or the data is short, the method skips
        // the walk and shows the placeholder row.
        if(!loadRecords(idx)) {
            idx = -1;
        }
        if(idx >= 0) {
            // walk the ring buffer backwards so the newest entry comes first
            int ptr = head;
            for(i = 0; i < capacity; ++i) {
                ptr--;
                if(ptr < 0) {
                    ptr = capacity - 1;
                }
                int value = msgTypes[ptr];
                slotOrder[i] = ptr;
                // Type 0 marks a slot never written, because insertEntry zeroes every slot when it
                // starts a fresh record. Rows use icons[type], so icons needs an image at every
                // type that occurs.
                if(value != 0) {
                    n++;
                    switch(value) {
                        // Rows for types 1 and 7 also show the altitude after the time.
                        case 1:
                        case 7:
                            smsList.append(new StringBuffer().append(" ").append(state.formatTimeFull(times[ptr])).append(" ").append(altitudes[ptr]).toString(), icons[value]);
                            break;
                        default:
                            smsList.append(new StringBuffer().append(" ").append(state.formatTimeFull(times[ptr])).toString(), icons[value]);
                    }
                }
            }
            empty = false;
        }
        // The placeholder row entries[56] has no icon.
        if((idx < 0) || (n == 0)) {
            smsList.append(app.strings.entries[56], null);
            empty = true;
        }
        smsList.addCommand(state.viewCommand);
        smsList.addCommand(state.showOnMapCommand);
        smsList.addCommand(state.cancelCommand);
        if((selectedIndex >= 0) && (selectedIndex < capacity)) smsList.setSelectedIndex(selectedIndex, true);
        Display.getDisplay(app).setCurrent(smsList);
    }

    public synchronized boolean loadRecords(int idx) {
        currentPhone = trackerList.numbers[idx];
        // On failure the display arrays keep their previous contents, and showList does not read
        // them in that case.
        if(!readStore(idx)) {
            head = 0;
            return false;
        }
        // Every slot is copied, empty ones included, so the display arrays stay a full snapshot
        // until the next load, even if insertEntry runs in between.
        for(int i = 0; i < capacity; ++i) {
            // Takes the writePos that readStore just read. The value is the same on every pass.
            head = writePos;
            mapX[i] = storedX[i];
            mapY[i] = storedY[i];
            angles[i] = storedAngles[i];
            // The mapping goes by position: each insertEntry argument ends up in the display array
            // that showRecord reads, for example clock into clocks and type into msgTypes.
            clocks[i] = storedClocks[i];
            msgTypes[i] = storedTypes[i];
            times[i] = storedTimes[i];
            altitudes[i] = storedAltitudes[i];
            dates[i] = storedDates[i];
            satellites[i] = storedSatellites[i];
            accuracies[i] = storedAccuracies[i];
            signals[i] = storedSignals[i];
            latitudeMicro[i] = latitudes[i];
            longitudeMicro[i] = longitudes[i];
        }
        return true;
    }

    public synchronized boolean readStore(int idx) {
        byte[] bytes;
        System.gc();
        try {
            String storeName = new StringBuffer().append("sms").append(idx).toString();
            try {
                // Opening with create set to true means a tracker that was never written gets an
                // empty store, and the method returns false.
                recordStore = RecordStore.openRecordStore(storeName, true);
                if(recordStore.getNumRecords() == 0) {
                    recordStore.closeRecordStore();
                    return false;
                }
                // writeStore deletes and recreates the store before each addRecord, so the single
                // record is the first in a fresh store and has ID 1.
                bytes = recordStore.getRecord(1);
            } catch (RecordStoreException e) {
                // A store left open could not be deleted by writeStore.
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
                return false;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dataInputStream = new DataInputStream(bais);
            // Layout: the writePos int, then capacity entries in this field order, each 47 bytes
            // (two shorts 4, angle 4, two bytes 2, five ints 20, one byte 1, two longs 16). At 50
            // entries the record is 4 + 2350 = 2354 bytes. writeStore writes the same order.
            writePos = dataInputStream.readInt();
            for(int i = 0; i < capacity; ++i) {
                storedX[i] = dataInputStream.readShort();
                storedY[i] = dataInputStream.readShort();
                storedAngles[i] = dataInputStream.readInt();
                storedClocks[i] = dataInputStream.readByte();
                storedTypes[i] = dataInputStream.readByte();
                storedTimes[i] = dataInputStream.readInt();
                storedAltitudes[i] = dataInputStream.readInt();
                storedDates[i] = dataInputStream.readInt();
                storedSatellites[i] = dataInputStream.readInt();
                storedAccuracies[i] = dataInputStream.readInt();
                storedSignals[i] = dataInputStream.readByte();
                latitudes[i] = dataInputStream.readLong();
                longitudes[i] = dataInputStream.readLong();
            }
            // A failing close returns false even though the stored arrays were already filled.
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
                return false;
            }
            bytes = null;
            bais.close();
            bais = null;
        } catch (IOException e) {
            // Data shorter than the layout; the store is still open.
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
            return false;
        }
        System.gc();
        return true;
    }

    /**
     * idx is the tracker index. The existing record is read first so the other slots survive the
     * rewrite.
     */
    public synchronized void insertEntry(int idx, short x, short y, byte clock, int date, int time, long latitude, long longitude, int satelliteCount, int accuracy, int altitude, int angle, byte signal, byte type) {
        currentPhone = trackerList.numbers[idx];
        if(!readStore(idx)) {
            // Without a readable record the log starts fresh: every slot is zeroed, which also
            // sets every type to 0 (empty).
            writePos = 0;
            for(int i = 0; i < capacity; ++i) {
                storedX[i] = 0;
                storedY[i] = 0;
                storedAngles[i] = 0;
                storedClocks[i] = 0;
                storedTypes[i] = 0;
                storedTimes[i] = 0;
                storedAltitudes[i] = 0;
                storedDates[i] = 0;
                storedSatellites[i] = 0;
                storedAccuracies[i] = 0;
                storedSignals[i] = 0;
                latitudes[i] = 0L;
                longitudes[i] = 0L;
            }
        }
        // Once all slots are used, this overwrites the oldest entry.
        storedX[writePos] = x;
        storedY[writePos] = y;
        storedAngles[writePos] = angle;
        storedClocks[writePos] = clock;
        storedTypes[writePos] = type;
        storedTimes[writePos] = time;
        storedAltitudes[writePos] = altitude;
        storedDates[writePos] = date;
        storedSatellites[writePos] = satelliteCount;
        storedAccuracies[writePos] = accuracy;
        storedSignals[writePos] = signal;
        latitudes[writePos] = latitude;
        longitudes[writePos] = longitude;
        // Wrap example: writePos 49 becomes 50, which is reset to 0, so the next insert overwrites
        // slot 0.
        writePos++;
        if(writePos >= capacity) {
            writePos = 0;
        }
        // Only the stored arrays change here. The display arrays show the new entry after the next
        // loadRecords.
        writeStore(idx);
    }

    public synchronized void writeStore(int idx) {
        try {
            String storeName = new StringBuffer().append("sms").append(idx).toString();
            try {
                // The store is opened only to count its records and then closed. A non-empty store
                // is deleted and reopened empty, so the single record added below gets ID 1, which
                // readStore reads.
                recordStore = RecordStore.openRecordStore(storeName, true);
                int numRecords = recordStore.getNumRecords();
                recordStore.closeRecordStore();
                if(numRecords != 0) {
                    RecordStore.deleteRecordStore(storeName);
                }
                recordStore = RecordStore.openRecordStore(storeName, true);
                recordStore.getNumRecords();
            } catch (Exception e) {
                return;
            }
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(bais);
            // This must mirror readStore's read order field for field, or reads will misalign.
            dataOutputStream.writeInt(writePos);
            for(int i = 0; i < capacity; ++i) {
                dataOutputStream.writeShort(storedX[i]);
                dataOutputStream.writeShort(storedY[i]);
                dataOutputStream.writeInt(storedAngles[i]);
                dataOutputStream.writeByte(storedClocks[i]);
                dataOutputStream.writeByte(storedTypes[i]);
                dataOutputStream.writeInt(storedTimes[i]);
                dataOutputStream.writeInt(storedAltitudes[i]);
                dataOutputStream.writeInt(storedDates[i]);
                dataOutputStream.writeInt(storedSatellites[i]);
                dataOutputStream.writeInt(storedAccuracies[i]);
                dataOutputStream.writeByte(storedSignals[i]);
                dataOutputStream.writeLong(latitudes[i]);
                dataOutputStream.writeLong(longitudes[i]);
            }
            dataOutputStream.flush();
            byte bytes[] = bais.toByteArray();
            try {
                // If addRecord throws, the method returns before the close call that follows.
                recordStore.addRecord(bytes, 0, bytes.length);
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
                return;
            }
            bytes = null;
            bais.close();
            bais = null;
        } catch (IOException e) {
            return;
        }
        System.gc();
    }
};
