/*
 * Drives the map through the harness's keys and commands, then reads the view fields, mode and
 * painted labels. The later tests call MapData and MapCanvas directly on the loaded first map: its
 * letter index, shape-point seek, cell index and coordinate conversion. Each test relies on the
 * harness resetting the map to index 0, mode 0, zoom 0 and view origin 0,0 before it runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Panning, zooming, the map menu, pointer, search and next map, and the letter index, cell index
 * and coordinate rules they rest on.
 */
public class MapTest extends Harness {
    @Test
    public void keysPanOneStepPerRedrawAndZoomInAndOut() throws Exception {
        // One pan key moves the view by 256 units, the width of one cell, and 4 moves it back.
        keys(Canvas.KEY_NUM6, 1);
        assertEquals(256, map.viewX);
        labels();
        keys(Canvas.KEY_NUM8, 1);
        assertEquals(256, map.viewY);
        labels();
        keys(Canvas.KEY_NUM4, 1);
        assertEquals(0, map.viewX);
        keys(Canvas.KEY_NUM1, 1);
        assertEquals(1, map.mode);
        keys(Canvas.KEY_NUM6, 1);
        // In mode 1 a single 6 press leaves cursorX at a quarter of the canvas width plus 8.
        assertEquals(map.canvasWidth / 4 + 8, map.cursorX);
        keys(Canvas.KEY_NUM5, 1);
        assertEquals(1, map.zoom);
        assertEquals(0, map.mode);
        // Zooming in multiplies the cursor position by 8. For example, a canvas 240 wide gives
        // cursorX 68 and viewX 544.
        assertEquals((map.canvasWidth / 4 + 8) * 8, map.viewX);
        keys(Canvas.KEY_NUM3, 1);
        assertEquals(0, map.zoom);
    }

    @Test
    public void mapMenuZoomsAndTogglesMinimapAndScaleBar() throws Exception {
        press("Карта");
        // The map menu has four rows: 0 enters mode 1, 1 zooms out, 2 toggles the minimap and 3
        // the scale bar.
        assertEquals(4, ((List) shown()).size());
        select(2);
        assertFalse(map.showMiniMap);
        assertSame(map, shown());
        press("Карта");
        // Row 2's label follows the minimap state, so after turning it off the row offers to turn
        // it back on.
        assertEquals("Вкл. миникарту", ((List) shown()).getString(2));
        select(2);
        press("Карта");
        select(3);
        assertTrue(map.showScaleBar);
        press("Карта");
        select(3);
        assertFalse(map.showScaleBar);
        press("Карта");
        select(0);
        assertEquals(1, map.mode);
        keys(Canvas.KEY_NUM5, 1);
        assertEquals(1, map.zoom);
        press("Карта");
        select(1);
        assertEquals(0, map.zoom);
        assertTrue(map.showMiniMap);
    }

    /** Moves the pointer's crosshair by dx and dy key presses of 4 pixels each. */
    static void move(int dx, int dy) throws Exception {
        keys(dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, Math.abs(dx));
        keys(dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2, Math.abs(dy));
    }

    @Test
    public void pointerNamesStreetsInTurnThenTheBridgeAndTheStation() throws Exception {
        press("Указатель");
        assertEquals(2, map.mode);
        move(8, 8);
        String first = labels();
        keys(Canvas.KEY_NUM5, 1);
        String second = labels();
        assertNotEquals(first, second);
        assertTrue((first + second).contains("Большая Морская ул."));
        assertTrue((first + second).contains("Гороховая ул."));
        move(1, -14);
        String bridge = labels();
        // The bridge appears in the bottom label, with the top label empty.
        assertEquals(bridge, "|Дворцовый мост", bridge);
        move(0, 18);
        assertEquals("м. Невский проспект|", labels());
        press("Просмотр");
        assertEquals(0, map.mode);
    }

    /**
     * Two presses of 5 cycle the letter from М to Н. The hint shows the first matching street, and
     * choosing the one result highlights place 5 and pans the view.
     */
    @Test
    public void searchHintsListsAndHighlightsAStreet() throws Exception {
        press("Поиск");
        WordInputCanvas search = map.searchScreen;
        assertSame(search, shown());
        search.keyPressed(Canvas.KEY_NUM5);
        assertEquals("М", search.inputBuffer.toString());
        search.keyPressed(Canvas.KEY_NUM5);
        assertEquals("Н", search.inputBuffer.toString());
        assertEquals("Невский пр-т", search.hint);
        press("Далее");
        List results = (List) shown();
        assertEquals(1, results.size());
        assertEquals("Невский пр-т", results.getString(0));
        select(0);
        assertSame(map, shown());
        assertTrue(map.hasHighlight);
        assertEquals(5, map.highlightedIndex);
        assertTrue(map.viewX > 0);
    }

    @Test
    public void nextMapLoadsTheSecondMapAndThenTheFirst() throws Exception {
        press("След. карта");
        assertEquals(1, map.mapIndex);
        assertEquals(262, map.mapData.segmentCount);
        assertEquals("Вокзальная ул.", name(0));
        assertEquals(0, map.metroCount);
        assertEquals(0, map.mapData.riverCount);
        assertFalse(map.loading);
        labels();
        press("След. карта");
        assertEquals(0, map.mapIndex);
        assertEquals(230, map.mapData.segmentCount);
        assertEquals("Адмиралтейский пр-т", name(0));
        assertEquals(2, map.mapData.riverCount);
    }

    static String name(int place) {
        map.mapData.seekPlace(place);
        return map.mapData.getPlaceName();
    }

    @Test
    public void letterIndexPointsEachLetterAtItsFirstStreetOrTheNextLetters() {
        MapData data = map.mapData;
        assertEquals(0, data.getLetterIndex('а'));
        assertEquals(1, data.getLetterIndex('Б'));
        assertEquals(2, data.getLetterIndex('В'));
        assertEquals(4, data.getLetterIndex('Е'));
        assertEquals(6, data.getLetterIndex('С'));
        assertEquals(-1, data.getLetterIndex('Т'));
        assertEquals(7, data.placeCount);
    }

    @Test
    public void shapePointsAreFoundAfterASeekThatMissed() {
        MapData data = map.mapData;
        byte[] shipped = data.addNodeData;
        // Two records of one point each, ids 100 and 200 (the second id is a delta of 100).
        data.addNodeData = new byte[] {12, (byte) 0x81, 0, 0, 0, 12, (byte) 0x81, 0, 0, 0};
        try {
            data.resetAddNode();
            assertFalse(data.seekAddNode(50));
            assertTrue(data.seekAddNode(100));
        } finally {
            data.addNodeData = shipped;
            data.resetAddNode();
        }
    }

    @Test
    public void cellIndexHoldsEachSegmentInTheCellsItCrosses() {
        MapData data = map.mapData;
        for (int s = 0; s < data.segmentCount; s++) {
            int x1 = data.nodeX(data.startNode(s)), y1 = data.nodeY(data.startNode(s));
            int x2 = data.nodeX(data.endNode(s)), y2 = data.nodeY(data.endNode(s));
            assertTrue(inCell(s, x1 / 256, y1 / 256));
            assertTrue(inCell(s, x2 / 256, y2 / 256));
        }
    }

    static boolean inCell(int segment, int x, int y) {
        for (int i = 0; i < map.cellCounts[x][y]; i++) {
            if (map.cellItems[x][y][i] == segment) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void coordinatesConvertToMapUnitsWithTheCalibrationCell() {
        map.convertCoords(30190000L, 59570000L);
        assertEquals(934, map.pointX);
        assertEquals(1029, map.pointY);
        map.convertCoords(30168000L, 59582000L);
        assertEquals(3, map.pointX);
        assertEquals(-2, map.pointY);
        map.convertCoords(30100000L, 59570000L);
        assertEquals(-2901, map.pointX);
        assertEquals(1024, map.pointY);
    }
}
