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
 * "sms" plus the tracker index. The arrays from codes to longitudes mirror the stored layout. The
 * arrays from savedCodes to longitudeMicro are the copy the list and detail views read.
 */
public class SmsStore {
    public JMNApp app;
    public MapCanvas state;
    public TrackerList trackerList;
    public RecordStore recordStore;
    public boolean empty = true;
    public List smsList;
    public Image[] icons;
    public int[] slotOrder;
    public short[] codes;
    public short[] flags;
    public int[] stamps;
    public short[] savedCodes;
    public short[] savedFlags;
    public int[] savedStamps;
    public byte[] satellites;
    public byte[] modes;
    public byte[] storedTypes;
    public byte[] msgTypes;
    public int[] speeds;
    public int[] altitudes;
    public int[] altitudeRaw;
    public byte[] fixQualities;
    public int[] latitudeDeg;
    public int[] counts;
    public long[] latitudes;
    public long[] longitudes;
    public int[] hdops;
    public int[] courses;
    public int[] headings;
    public byte[] checksums;
    public int[] gsmLevels;
    public int[] satCounts;
    public long[] latitudeMicro;
    public long[] longitudeMicro;
    /**
     * Each slot takes 47 bytes after a 4-byte writePos, so 50 slots make 2354 bytes. Stores
     * written with another capacity fail to parse and are treated as empty.
     */
    public int capacity = 50;
    public int head = 0;
    /**
     * Next slot insertEntry writes. It wraps to 0 at capacity, so once the buffer is full it also
     * marks the oldest entry.
     */
    public int writePos = 0;
    public long currentStamp = 0L;
    public int selectedIndex = -1;

    public SmsStore(JMNApp midlet, MapCanvas canvas, TrackerList trackers) {
        app = midlet;
        state = canvas;
        trackerList = trackers;
        icons = state.iconFrames;
        slotOrder = new int[capacity];
        codes = new short[capacity];
        flags = new short[capacity];
        stamps = new int[capacity];
        modes = new byte[capacity];
        storedTypes = new byte[capacity];
        latitudeDeg = new int[capacity];
        counts = new int[capacity];
        speeds = new int[capacity];
        altitudes = new int[capacity];
        altitudeRaw = new int[capacity];
        fixQualities = new byte[capacity];
        latitudes = new long[capacity];
        longitudes = new long[capacity];
        savedCodes = new short[capacity];
        savedFlags = new short[capacity];
        savedStamps = new int[capacity];
        satellites = new byte[capacity];
        msgTypes = new byte[capacity];
        gsmLevels = new int[capacity];
        satCounts = new int[capacity];
        hdops = new int[capacity];
        courses = new int[capacity];
        headings = new int[capacity];
        checksums = new byte[capacity];
        latitudeMicro = new long[capacity];
        longitudeMicro = new long[capacity];
        smsList = new List(app.strings.entries[55], List.IMPLICIT);
        smsList.setCommandListener(state);
    }

    /**
     * Shows the detail alert for one buffer slot. A heading is chosen by message type, and types
     * 1, 7 and 12 then add the comma-separated position fields.
     */
    public void sendRecord(int idx) {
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
                buffer.append(satellites[idx]).append(',');
                // Values kept in hundredths print as whole.fraction with two digits: 1234 gives
                // "12.34", and 5 gives "0.05" by way of the padded "0005".
                st = "000" + (gsmLevels[idx] % 100);
                st = st.substring(st.length() - 2, st.length());
                buffer.append(gsmLevels[idx] / 100).append('.').append(st).append(',');
                buffer.append(hdops[idx]).append(',');
                // Values in millionths print with six fraction digits: 55123456 gives "55.123456".
                st = "000000000" + (latitudeMicro[idx] % 1000000L);
                st = st.substring(st.length() - 6, st.length());
                buffer.append(latitudeMicro[idx] / 1000000L).append('.').append(st).append("N,");
                st = "000000000" + (longitudeMicro[idx] % 1000000L);
                st = st.substring(st.length() - 6, st.length());
                buffer.append(longitudeMicro[idx] / 1000000L).append('.').append(st).append("E,");
                st = "000" + (courses[idx] % 100);
                st = st.substring(st.length() - 2, st.length());
                buffer.append(courses[idx] / 100).append('.').append(st).append(',');
                st = "000" + (headings[idx] % 100);
                st = st.substring(st.length() - 2, st.length());
                buffer.append(headings[idx] / 100).append('.').append(st).append(',');
                buffer.append(satCounts[idx]).append(',');
                st = "000" + (savedStamps[idx] % 100);
                st = st.substring(st.length() - 2, st.length());
                buffer.append(savedStamps[idx] / 100).append('.').append(st).append(',');
                buffer.append(checksums[idx]);
                break;
        }
        state.alertBox.configure(smsList, "SMS", buffer.toString(), 2);
        state.alertBox.show();
        buffer = null;
        System.gc();
    }

    /**
     * Rebuilds smsList for tracker idx with the newest entry first, and shows a placeholder row
     * when nothing loads.
     */
    public void showList(int idx) {
        int i;
        int n = 0;
        currentStamp = trackerList.numbers[idx];
        while (smsList.size() > 0) {
            smsList.delete(0);
        }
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
                if(value != 0) {
                    n++;
                    switch(value) {
                        case 1:
                        case 7:
                            // The message type doubles as the index into icons.
                            smsList.append(new StringBuffer().append(" ").append(state.formatTimeFull(gsmLevels[ptr])).append(" ").append(satCounts[ptr]).toString(), icons[value]);
                            break;
                        default:
                            smsList.append(new StringBuffer().append(" ").append(state.formatTimeFull(gsmLevels[ptr])).toString(), icons[value]);
                    }
                }
            }
            empty = false;
        }
        // empty tells callers that the only row is the placeholder, not a buffer slot.
        if((idx < 0) || (n == 0)) {
            smsList.append(app.strings.entries[56], null);
            empty = true;
        }
        smsList.addCommand(state.viewCommand);
        smsList.addCommand(state.showOnMapCommand);
        smsList.addCommand(state.cancelCommand);
        // Restores the previous selection only when it is within the slot range.
        if((selectedIndex >= 0) && (selectedIndex < capacity)) smsList.setSelectedIndex(selectedIndex, true);
        Display.getDisplay(app).setCurrent(smsList);
    }

    /**
     * Reads the store and copies it slot for slot into the display arrays. On failure head becomes
     * 0 and the display arrays keep their previous contents.
     */
    public synchronized boolean loadRecords(int idx) {
        currentStamp = trackerList.numbers[idx];
        if(!readStore(idx)) {
            head = 0;
            return false;
        }
        for(int i = 0; i < capacity; ++i) {
            // head is the slot after the newest entry, where the backwards walk in showList
            // starts.
            head = writePos;
            savedCodes[i] = codes[i];
            savedFlags[i] = flags[i];
            savedStamps[i] = stamps[i];
            // The mapping goes by position: each insertEntry argument ends up in the display array
            // that sendRecord reads, for example mode into satellites and type into msgTypes.
            satellites[i] = modes[i];
            msgTypes[i] = storedTypes[i];
            gsmLevels[i] = latitudeDeg[i];
            satCounts[i] = counts[i];
            hdops[i] = speeds[i];
            courses[i] = altitudes[i];
            headings[i] = altitudeRaw[i];
            checksums[i] = fixQualities[i];
            latitudeMicro[i] = latitudes[i];
            longitudeMicro[i] = longitudes[i];
        }
        return true;
    }

    /**
     * Loads the single record into the raw arrays. It returns false for a new or empty store
     * (openRecordStore with true creates it), for a record store error, or for data shorter than
     * the layout.
     */
    public synchronized boolean readStore(int idx) {
        byte[] bytes;
        System.gc();
        try {
            String storeName = new StringBuffer().append("sms").append(idx).toString();
            try {
                recordStore = RecordStore.openRecordStore(storeName, true);
                if(recordStore.getNumRecords() == 0) {
                    recordStore.closeRecordStore();
                    return false;
                }
                // Record id 1 exists because writeStore always adds to a freshly created store.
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
            // The read order must match writeStore field for field.
            writePos = dataInputStream.readInt();
            for(int i = 0; i < capacity; ++i) {
                codes[i] = dataInputStream.readShort();
                flags[i] = dataInputStream.readShort();
                stamps[i] = dataInputStream.readInt();
                modes[i] = dataInputStream.readByte();
                storedTypes[i] = dataInputStream.readByte();
                latitudeDeg[i] = dataInputStream.readInt();
                counts[i] = dataInputStream.readInt();
                speeds[i] = dataInputStream.readInt();
                altitudes[i] = dataInputStream.readInt();
                altitudeRaw[i] = dataInputStream.readInt();
                fixQualities[i] = dataInputStream.readByte();
                latitudes[i] = dataInputStream.readLong();
                longitudes[i] = dataInputStream.readLong();
            }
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
     * Writes one message for tracker idx at writePos, overwriting the oldest slot once the buffer
     * is full, then persists the whole buffer.
     */
    public synchronized void insertEntry(int idx, short code, short flag, byte mode, int speed, int latitudeDegree, long latitude, long longitude, int altitude, int altitudeRawValue, int count, int stamp, byte fixQuality, byte type) {
        currentStamp = trackerList.numbers[idx];
        // Any read failure starts a fresh, all-zero buffer, so the next write replaces whatever
        // unreadable data was stored.
        if(!readStore(idx)) {
            writePos = 0;
            for(int i = 0; i < capacity; ++i) {
                codes[i] = 0;
                flags[i] = 0;
                stamps[i] = 0;
                modes[i] = 0;
                storedTypes[i] = 0;
                latitudeDeg[i] = 0;
                counts[i] = 0;
                speeds[i] = 0;
                altitudes[i] = 0;
                altitudeRaw[i] = 0;
                fixQualities[i] = 0;
                latitudes[i] = 0L;
                longitudes[i] = 0L;
            }
        }
        codes[writePos] = code;
        flags[writePos] = flag;
        stamps[writePos] = stamp;
        modes[writePos] = mode;
        storedTypes[writePos] = type;
        latitudeDeg[writePos] = latitudeDegree;
        counts[writePos] = count;
        speeds[writePos] = speed;
        altitudes[writePos] = altitude;
        altitudeRaw[writePos] = altitudeRawValue;
        fixQualities[writePos] = fixQuality;
        latitudes[writePos] = latitude;
        longitudes[writePos] = longitude;
        writePos++;
        if(writePos >= capacity) {
            writePos = 0;
        }
        writeStore(idx);
    }

    /**
     * Serialises writePos and all slots into one record. Errors are swallowed, and the store may
     * then be left empty, which readStore reports as false.
     */
    public synchronized void writeStore(int idx) {
        try {
            String storeName = new StringBuffer().append("sms").append(idx).toString();
            try {
                recordStore = RecordStore.openRecordStore(storeName, true);
                int numRecords = recordStore.getNumRecords();
                recordStore.closeRecordStore();
                // Deleting and recreating the store, rather than adding to it, keeps exactly one
                // record. Its id is 1 because ids in a new store start at 1.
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
            dataOutputStream.writeInt(writePos);
            for(int i = 0; i < capacity; ++i) {
                dataOutputStream.writeShort(codes[i]);
                dataOutputStream.writeShort(flags[i]);
                dataOutputStream.writeInt(stamps[i]);
                dataOutputStream.writeByte(modes[i]);
                dataOutputStream.writeByte(storedTypes[i]);
                dataOutputStream.writeInt(latitudeDeg[i]);
                dataOutputStream.writeInt(counts[i]);
                dataOutputStream.writeInt(speeds[i]);
                dataOutputStream.writeInt(altitudes[i]);
                dataOutputStream.writeInt(altitudeRaw[i]);
                dataOutputStream.writeByte(fixQualities[i]);
                dataOutputStream.writeLong(latitudes[i]);
                dataOutputStream.writeLong(longitudes[i]);
            }
            dataOutputStream.flush();
            byte bytes[] = bais.toByteArray();
            try {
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
