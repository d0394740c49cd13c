/*
 * Loads one map's binary resources from the classpath under state.mapPath() and unpacks them on
 * demand. loadHeader reads map.dat, passes scale, size, corner and calibration values to the
 * MapCanvas, and allocates arrays sized from the header. loadData then fills those arrays, so it
 * must run after loadHeader. Variable-length records (extra nodes, extra names, places, rivers)
 * are walked through cursor fields that are shared by all callers: reset moves to the first
 * record, next advances, seek scans, and the get methods read relative to the current record.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class MapData {

    public JMNApp app;
    /**
     * Supplies mapPath and decodeText, and receives the header values parsed in loadHeader.
     */
    public MapCanvas state;

    // Map data storage
    public int segmentBytes;
    /**
     * Five bytes per segment: a 12-bit start node, a shape-point bit, a standalone bit, a 13-bit
     * end node and a 13-bit street index, unpacked by the accessors below.
     */
    public byte[] segmentData;
    public int segmentCount = 0;

    public int nodeBytes;
    /**
     * Three bytes per node, holding a 12-bit X followed by a 12-bit Y.
     */
    public byte[] nodeData;
    public int nodeCount = 0;

    public short addNodeBytes;
    /**
     * Records of a 2-byte header (11-bit id, 5-bit point count) followed by three bytes per point.
     */
    public byte[] addNodeData;

    public short addNameBytes;
    /**
     * Records of a 2-byte big-endian id, a length byte, and then that many name bytes.
     */
    public byte[] addNameData;

    // Flags and parsing state
    public byte flags = 0;
    public int nodeCursor = 0;
    public int pendingCount = 0;
    public int cursorJ = 0;

    // Additional node records (add_nodes.dat) and names (add_names.dat)
    public int currentIndex = 0;
    /**
     * Offset of the current add-node record's header; recordLength counts only its point bytes.
     */
    public int streamOffset = 0;
    public int recordLength = 0;
    public int currentId = 0;
    public int nameOffset = 0;
    public int nameLength = 0;
    /**
     * Last target passed to seekAddNode; resetAddNode sets it to 0.
     */
    public short lastIndex = 0;

    // Street names (streets.dat) and their first-letter index
    public int placeBytes;
    public byte[] placeData;
    /**
     * Indexed by the top 3 bits of a place header byte.
     */
    public String[] nameSuffixes = {"", "", "", "", "", "", "", ""};
    /**
     * Slots 0..9 are for names starting with bytes 48..57 and slots 10..41 for bytes 192..223.
     * Each slot holds the ordinal of the first such place, or -1.
     */
    public short[] letterIndex;
    public int letterLoopIndex = 0;

    // Place listing/search state
    public int placeIndex = 0;
    public int placeOffset = 0;
    public int placeNameLength = 0;
    /**
     * Set by buildLetterIndex to the total number of place records.
     */
    public int placeCount = 0;

    // River polylines (rivers.dat)
    public short riverBytes;
    /**
     * Records of a 2-byte header (15-bit point count) followed by three bytes per point.
     */
    public byte[] riverData;
    public short riverCount = 0;
    public short riverIndex = 0;
    public short riverOffset = 0;
    public short riverRecordLength = 0;

    public int roadClassBytes;
    /**
     * Four 2-bit road classes per byte, with segment 0 in the top two bits.
     */
    public byte[] roadClassBits;

    /**
     * loadHeader allocates the arrays that loadData fills, so the two calls cannot be swapped.
     */
    public MapData(JMNApp app, MapCanvas state) {
        this.app = app;
        this.state = state;
        loadHeader();
        loadData();
        System.gc();
    }

    /**
     * After this call, every accessor fails until load() allocates and fills the arrays again.
     */
    public void release() {
        segmentData = null;
        nodeData = null;
        addNodeData = null;
        addNameData = null;
        placeData = null;
        riverData = null;
        roadClassBits = null;
        System.gc();
    }

    public void load() {
        // Cleared because loadData counts rivers upward from the current value.
        riverCount = 0;
        loadHeader();
        loadData();
    }

    // Map header: parses map.dat into in-memory structures
    public void loadHeader() {
        try {
            // If the resource is missing, the first read throws and the catch blocks swallow the
            // exception, so header fields read after that point keep their old values.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(state.mapPath()).append("map.dat").toString()));
            if (stream != null) {
                try {
                    // The scale is twice the raw value, rounded to tens. Raw 38 gives 76; the
                    // remainder 6 is above 5, so 81 becomes 80. Raw 37 gives 74, which becomes 70.
                    // The remainder can never be exactly 5 because twice the raw value is even.
                    state.scaleMeters = stream.readUnsignedShort() * 2;
                    if (state.scaleMeters % 10 > 5) {
                        state.scaleMeters = state.scaleMeters + 5;
                    }
                    state.scaleMeters = (state.scaleMeters / 10) * 10;
                    state.mapWidth = stream.readUnsignedShort();
                    state.mapHeight = stream.readUnsignedShort();
                    state.cornerX = stream.readInt();
                    state.cornerY = stream.readInt();
                    state.anchorX = stream.readInt();
                    state.anchorY = stream.readInt();
                    placeBytes = stream.readUnsignedShort();
                    placeData = new byte[placeBytes];
                    segmentBytes = stream.readUnsignedShort();
                    // The header counts 4 file bytes per segment, and memory uses 5. For example,
                    // 400 bytes become 500, which is 100 segments.
                    segmentBytes = (segmentBytes / 4) * 5;
                    segmentData = new byte[segmentBytes];
                    nodeBytes = stream.readUnsignedShort();
                    nodeData = new byte[nodeBytes];
                    state.hasMetro = stream.readUnsignedShort();
                    addNameBytes = stream.readShort();
                    addNameData = new byte[addNameBytes];
                    addNodeBytes = stream.readShort();
                    addNodeData = new byte[addNodeBytes];
                    // These two bytes are read and discarded.
                    stream.readShort();
                    riverBytes = stream.readShort();
                    riverData = new byte[riverBytes + 2];
                    // 42 slots: 10 digits plus 32 letter codes.
                    letterIndex = new short[42];
                    byte[] nameBytes = new byte[30];
                    // Slot 0 stays empty for places with suffix index 0. Slots 1..7 get a leading
                    // space so getPlaceName can append them as they are. Each length must be at
                    // most 30, the size of nameBytes; otherwise the read throws and the rest of
                    // the header is skipped.
                    nameSuffixes[0] = "";
                    for (int i = 1; i < 8; i++) {
                        int len = stream.read();
                        stream.readFully(nameBytes, 0, len);
                        nameSuffixes[i] = new StringBuffer().append(" ").append(state.decodeText(new String(nameBytes, 0, len))).toString();
                    }
                    state.calibrationCount = stream.readByte() & 0xFF;
                    // With no calibration points, gridOffsets and gridSize keep their previous
                    // values.
                    if (state.calibrationCount == 0) {
                        stream.close();
                        return;
                    }
                    state.gridOffsets = new byte[state.calibrationCount * 2];
                    state.gridSize = 0;
                    // Finds the smallest side whose square covers the count. Count 10 gives side
                    // 4.
                    while (state.gridSize * state.gridSize < state.calibrationCount) {
                        state.gridSize++;
                    }
                    stream.readFully(state.gridOffsets, 0, state.calibrationCount * 2);
                    for (int idx = 0; idx < state.gridOffsets.length; idx++) {
                        // Converts sign-and-magnitude bytes to ordinary signed values. 0x85 has
                        // magnitude 5 and its sign bit set, so it becomes -5; 0x05 stays 5.
                        state.gridOffsets[idx] = (byte)((state.gridOffsets[idx] & 0x7F) * ((state.gridOffsets[idx] >= 0 ? 1 : -1)));
                    }
                } catch (Exception e) {
                    /* ignore */
                }
            }
            stream.close();
        } catch (Exception e) {
            /* ignore */
        }
    }

    public void loadData() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(state.mapPath()).append("segments.dat").toString()));
            DataInputStream nodeIn = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(state.mapPath()).append("nodes.dat").toString()));
            DataInputStream addNodeIn = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(state.mapPath()).append("add_nodes.dat").toString()));
            DataInputStream addNameIn = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(state.mapPath()).append("add_names.dat").toString()));
            DataInputStream streetIn = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(state.mapPath()).append("streets.dat").toString()));
            DataInputStream riverIn = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(state.mapPath()).append("rivers.dat").toString()));
            if (stream != null) {
                try {
                    // One byte holds four 2-bit road classes, one per segment: segmentBytes / 5
                    // segments / 4 = segmentBytes / 20, plus one byte for a partial group.
                    roadClassBytes = segmentBytes / 20 + 1;
                    roadClassBits = new byte[roadClassBytes];
                    // This equals the segment's file byte count divided by 4, because segmentBytes
                    // was already scaled up.
                    segmentCount = (short)(segmentBytes / 5);
                    int segmentOffset = 0;
                    int nodeNumber = -1;
                    int bitIndex = 0;
                    for (int i = 0; i < segmentCount; i++) {
                        segmentOffset = i * 5;
                        // File bytes land at offsets 1..4, leaving offset 0 free for the packed
                        // node number.
                        stream.readFully(segmentData, segmentOffset + 1, 4);
                        // Copies bits 5..6 of the file's first record byte into roadClassBits
                        // before the lines below overwrite them. The shift binds tighter than ^, so
                        // segment i fills the 2-bit slot i % 4 counted from the high end. File
                        // byte 0x40 at i = 0 gives 0x80, which getRoadClass reads back as 2.
                        roadClassBits[i / 4] = (byte)(roadClassBits[i / 4] ^ ((segmentData[segmentOffset + 1] & 0x60) << 1) >> (i % 4) * 2);
                        // A set top bit starts a new start-node group. Flags 1, 0, 1 give start
                        // nodes 0, 0, 1, because nodeNumber begins at -1.
                        if ((segmentData[segmentOffset + 1] & 0x80) != 0) {
                            nodeNumber++;
                        }
                        // In memory each segment is 5 bytes: the 4 file bytes at offsets 1..4 plus
                        // a 12-bit running node number. The number's high 8 bits go in byte 0 and
                        // its low 4 bits in the high nibble of byte 1. The low nibble of byte 1
                        // (shape-point, standalone and two end-node bits) is kept, and bits 4..7 are replaced.
                        segmentData[segmentOffset] = (byte)((nodeNumber >> 4) & 0xFF);
                        segmentData[segmentOffset + 1] = (byte)(((nodeNumber & 15) << 4) ^ (segmentData[segmentOffset + 1] & 15));
                    }
                    app.splashCanvas.advanceProgress(3);
                    nodeIn.readFully(nodeData, 0, nodeBytes);
                    app.splashCanvas.advanceProgress(1);
                    // Three bytes per node.
                    this.nodeCount = (short)(nodeBytes / 3);
                    app.splashCanvas.advanceProgress(1);
                    addNodeIn.readFully(addNodeData, 0, addNodeBytes);
                    app.splashCanvas.advanceProgress(1);
                    addNameIn.readFully(addNameData, 0, addNameBytes);
                    app.splashCanvas.advanceProgress(1);
                    streetIn.readFully(placeData, 0, placeBytes);
                    app.splashCanvas.advanceProgress(1);
                    // This needs placeData to be filled already, because it walks every place
                    // record.
                    buildLetterIndex();
                    app.splashCanvas.advanceProgress(1);
                    // Both branches advance progress by 3, so the splash total is 14 steps either
                    // way. riverCount ends as the number of river records walked, counting the
                    // first.
                    if (riverBytes > 0) {
                        riverIn.readFully(riverData, 0, riverBytes);
                        app.splashCanvas.advanceProgress(1);
                        // After the count, the river cursor rests on the last record, so callers
                        // must call resetRiver before walking the rivers.
                        resetRiver();
                        app.splashCanvas.advanceProgress(1);
                        riverCount++;
                        while (nextRiver()) {
                            riverCount++;
                        }
                        app.splashCanvas.advanceProgress(1);
                    } else {
                        app.splashCanvas.advanceProgress(3);
                    }
                    // resetAddNode reads the first two bytes, so it runs only when the data is
                    // non-empty; the same guard applies to resetName below.
                    if (addNodeBytes > 0) {
                        resetAddNode();
                    }
                    app.splashCanvas.advanceProgress(1);
                    if (addNameBytes > 0) {
                        resetName();
                    }
                    app.splashCanvas.advanceProgress(1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            stream.close();
            nodeIn.close();
            addNodeIn.close();
            addNameIn.close();
            streetIn.close();
            riverIn.close();
        } catch (IOException e) {
            /* ignore */
        }
    }

    /**
     * Reverses the packing done in loadData. For index 0 and byte 0x80, shifting right by 6 and
     * masking with 3 gives 2.
     */
    public int getRoadClass(int index) {
        return ((roadClassBits[index / 4] & 0xFF) >> (3 - index % 4) * 2) & 3;
    }

    public short startNode(int segment) {
        // Byte 0 supplies the high 8 bits and the high nibble of byte 1 the low 4 bits. Bytes
        // 0x01, 0x2C give 16 ^ 2 = 18.
        return (short)(((segmentData[segment * 5] & 0xFF) << 4) ^ ((segmentData[segment * 5 + 1] & 0xF0) >> 4));
    }

    public int endNode(int segment) {
        // 13 bits, from the low 2 bits of byte 1, all of byte 2 and the top 3 bits of byte 3.
        // Bytes 0x01, 0x02, 0x60 give 2048 + 16 + 3 = 2067.
        return ((segmentData[segment * 5 + 1] & 3) << 11) ^ ((segmentData[segment * 5 + 2] & 0xFF) << 3) ^ ((segmentData[segment * 5 + 3] & 0xE0) >> 5);
    }

    public short streetOf(int segment) {
        // 13 bits: the low 5 bits of byte 3, followed by byte 4.
        return (short) (((segmentData[segment * 5 + 3] & 31) << 8) ^ (segmentData[segment * 5 + 4] & 0xFF));
    }

    public boolean hasShapePoints(int segment) {
        return (segmentData[segment * 5 + 1] & 8) != 0;
    }

    public boolean isStandaloneSegment(int segment) {
        return (segmentData[segment * 5 + 1] & 4) != 0;
    }

    public int nodeX(int node) {
        // Bytes 0x12, 0x34, 0x56 give X 0x123 = 291 here and Y 0x456 = 1110 in nodeY.
        return ((nodeData[node * 3] & 0xFF) << 4) ^ ((nodeData[node * 3 + 1] & 0xF0) >> 4);
    }

    public int nodeY(int node) {
        return ((nodeData[node * 3 + 1] & 15) << 8) ^ (nodeData[node * 3 + 2] & 0xFF);
    }

    public boolean nextAddNode() {
        // Advances only when the next record's header starts inside the array; otherwise it
        // returns false and leaves the cursor unchanged. Ids 5, +3 and +2 make currentIndex 5, 8
        // and then 10.
        if (streamOffset + recordLength + 2 < addNodeData.length) {
            streamOffset += recordLength + 2;
            currentIndex += (short) getAddNodeId();
            // The low 5 bits give at most 31 points, with 3 bytes each.
            recordLength = (short)(((0 + (addNodeData[streamOffset + 1] & 31)) * 3));
            return true;
        }
        return false;
    }

    /**
     * The scan only moves forward, so a target below the cursor's record rewinds first. A target
     * the deltas jump over runs to the end and returns false with the cursor on the last record,
     * and lastIndex is updated anyway.
     */
    public boolean seekAddNode(int target) {
        if (currentIndex > target) {
            resetAddNode();
        }
        // Ids are matched exactly, so a target between two accumulated ids is never found.
        lastIndex = (short) target;
        while (currentIndex != target) {
            if (!nextAddNode()) {
                return false;
            }
        }
        return true;
    }

    public void resetAddNode() {
        lastIndex = 0;
        streamOffset = 0;
        currentIndex = getAddNodeId();
        // Requires at least two bytes of data.
        recordLength = ((0 + (addNodeData[streamOffset + 1] & 31)) * 3);
    }

    public int getAddNodeId() {
        return ((addNodeData[streamOffset] & 0xFF) << 3) ^ ((addNodeData[streamOffset + 1] & 0xE0) >> 5);
    }

    public int getAddNodeX(int index) {
        // index is the point number within the current record; points start after the record's
        // 2-byte header.
        return ((addNodeData[streamOffset + 2 + index * 3] & 0xFF) << 4) ^ ((addNodeData[streamOffset + 3 + index * 3] & 0xF0) >> 4);
    }

    public int getAddNodeY(int index) {
        return ((addNodeData[streamOffset + 3 + index * 3] & 15) << 8) ^ (addNodeData[streamOffset + 4 + index * 3] & 0xFF);
    }

    public void resetName() {
        // Requires addNameData to hold at least three bytes.
        nameOffset = 0;
        currentId = readNameId();
        nameLength = addNameData[nameOffset + 2] & 0xFF;
    }

    public int readNameId() {
        return (((addNameData[nameOffset] & 0xFF) << 8) + (addNameData[nameOffset + 1] & 0xFF));
    }

    public boolean nextName() {
        // A record takes nameLength plus 3 bytes. On false, the cursor stays on the last record.
        if (nameOffset + nameLength + 3 < addNameData.length) {
            nameOffset += nameLength + 3;
            currentId = readNameId();
            nameLength = addNameData[nameOffset + 2] & 0xFF;
            return true;
        }
        return false;
    }

    public boolean seekName(int target) {
        // Always rescans from the first record, so the cost grows with the target's position.
        resetName();
        while (currentId != target) {
            if (!nextName()) {
                return false;
            }
        }
        return true;
    }

    public String getName() {
        String name = new String(addNameData, nameOffset + 3, nameLength);
        // The decoded name is followed by entry 10 of app.strings.
        return new StringBuffer().append(state.decodeText(name)).append(app.strings.entries[10]).toString();
    }

    /**
     * Place records are one header byte (low 5 bits the name length, at most 31; top 3 bits the
     * nameSuffixes slot) followed by the name. placeIndex is the current record's ordinal.
     */
    public void resetPlace() {
        placeIndex = 0;
        placeOffset = 0;
        placeNameLength = (short)(placeData[placeOffset] & 31);
    }

    public boolean nextPlace() {
        // On false, placeIndex and the cursor stay on the last record.
        if (placeOffset + placeNameLength + 1 < placeBytes) {
            placeOffset += placeNameLength + 1;
            placeIndex++;
            placeNameLength = (short)(placeData[placeOffset] & 31);
            return true;
        }
        return false;
    }

    public boolean seekPlace(int target) {
        // A target of 0 or less returns true at the first record. A target past the end returns
        // false, with the cursor on the last record.
        resetPlace();
        while (placeIndex < target) {
            if (!nextPlace()) {
                return false;
            }
        }
        return true;
    }

    public String getPlaceName() {
        String name = new String(placeData, placeOffset + 1, placeNameLength);
        // The shift and mask pick the top 3 header bits. Header 0x43 means a name length of 3 and
        // suffix slot 2.
        return new StringBuffer().append(state.decodeText(name)).append(nameSuffixes[(placeData[placeOffset] >> 5) & 7]).toString();
    }

    public void buildLetterIndex() {
        resetPlace();
        letterLoopIndex = 0;
        while (letterLoopIndex < 42) {
            letterIndex[letterLoopIndex] = -1;
            letterLoopIndex++;
        }
        placeCount = 0;
        letterLoopIndex = 0;
        do {
            // Only the first place with a given starting byte is recorded, so later places with
            // the same byte leave the slot unchanged.
            if ((placeData[placeOffset + 1] & 0xFF) >= 48 && (placeData[placeOffset + 1] & 0xFF) < 58 && letterIndex[(placeData[placeOffset + 1] & 0xFF) - 48] == -1) {
                letterIndex[(placeData[placeOffset + 1] & 0xFF) - 48] = (short) letterLoopIndex;
            }
            if ((placeData[placeOffset + 1] & 0xFF) >= 192 && (placeData[placeOffset + 1] & 0xFF) < 224 && letterIndex[(placeData[placeOffset + 1] & 0xFF) - 182] == -1) {
                letterIndex[(placeData[placeOffset + 1] & 0xFF) - 182] = (short) letterLoopIndex;
            }
            letterLoopIndex++;
            placeCount++;
        } while (nextPlace());
        // Fills downward: an empty slot takes the value of the slot above it. If slots 12 and 13
        // are empty and slot 14 holds 50, both get 50. Slot 41 stays -1 when it has no place.
        for (int slot = 41; slot > 0; slot--) {
            if (letterIndex[slot - 1] == -1) {
                letterIndex[slot - 1] = letterIndex[slot];
            }
        }
    }

    public int getLetterIndex(char c) {
        // Digits map to slots 0..9. Both letter ranges map to slots 10..41, so upper and lower
        // case share a slot. Other characters return 0, which is the first place. An empty slot
        // with nothing filled from above returns -1.
        if (c >= 48 && c < 58) {
            return letterIndex[c - 48];
        }
        if (c >= 1040 && c < 1072) {
            return letterIndex[c - 1030];
        }
        if (c >= 1072 && c < 1104) {
            return letterIndex[c - 1062];
        }
        return 0;
    }

    public void resetRiver() {
        riverIndex = 0;
        riverOffset = 0;
        // The point count has 15 bits; the whole record takes count times 3 plus 2 bytes.
        riverRecordLength = (short)(((((riverData[riverOffset] & 127) << 8) ^ (riverData[riverOffset + 1] & 0xFF)) * 3));
    }

    public boolean nextRiver() {
        // On false, the cursor and riverIndex stay on the last record.
        if (riverOffset + riverRecordLength + 2 < riverBytes) {
            riverOffset += riverRecordLength + 2;
            riverIndex++;
            riverRecordLength = (short)(((((riverData[riverOffset] & 127) << 8) ^ (riverData[riverOffset + 1] & 0xFF)) * 3));
            return true;
        }
        return false;
    }

    public int getRiverX(int index) {
        // Uses the same 12-bit X/Y packing as nodes, with points starting after the 2-byte record
        // header.
        return ((riverData[riverOffset + 2 + index * 3] & 0xFF) << 4) ^ ((riverData[riverOffset + 3 + index * 3] & 0xF0) >> 4);
    }

    public int getRiverY(int index) {
        return ((riverData[riverOffset + 3 + index * 3] & 15) << 8) ^ (riverData[riverOffset + 4 + index * 3] & 0xFF);
    }

}
