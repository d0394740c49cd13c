/*
 * Shows a street map with trackers on a MIDP canvas and turns incoming SMS position reports into
 * tracker and message-store updates. The constructor loads the list of maps, the current map's
 * grid and metro data, files every street segment into grid cells, and builds the forms and lists
 * the app uses; reloadMap and buildCellIndex repeat the map part when the next map is chosen.
 * paint draws streets into an offscreen buffer that is scrolled and patched as the view moves,
 * then draws metro stations, highlights, tracker arrows, labels and legend icons straight onto the
 * screen. Keys change viewX, viewY, zoom and mode on the event thread, while menu commands run one
 * at a time on a worker thread, and paint and the map swap share the object lock. handleSms parses
 * a report, turns its coordinates into map pixels with convertCoords and passes the result to the
 * tracker list and message store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Positions come in three units. Map units are used for the view, street nodes and trackers.
 * Screen pixels are used for the cursor, the crosshair and drawing. Coordinate codes are kept in
 * the tracker and message arrays, and convertCoords turns them into map units. scaleDown and
 * scaleUp convert between map units and pixels using zoomScales[zoom].
 */
public class MapCanvas extends Canvas implements CommandListener, Runnable {
    public final boolean offline = false;
    /**
     * Index into mapCodes and mapNames. mapPath builds the resource folder from it, and the
     * next-map command advances it, wrapping to 0 at mapCount.
     */
    public int mapIndex = 0;

    /**
     * Replaced by the first byte of map_names.dat in loadMapNames. setMenuMode offers the next-map
     * command only when this is above 1.
     */
    public int mapCount = 2;
    public String[] mapCodes;
    public String[] mapNames;
    
    /**
     * These are signed byte pairs (dx, dy), one per calibration cell, laid out row by row.
     * convertCoords applies them when calibrationCount is non-zero.
     */
    public byte[] gridOffsets = new byte[2];

    /**
     * Number of calibration entries. Any value above zero turns on the gridOffsets step in
     * convertCoords.
     */
    public int calibrationCount = 0;            
    
    /**
     * Calibration cells per side of the map. convertCoords divides mapWidth and mapHeight by it,
     * and gridOffsets must hold 2 * gridSize * gridSize bytes, so it has to be set whenever
     * calibrationCount is non-zero.
     */
    public int gridSize = 0;            
    
    /**
     * Reference corner, in the same decimal-degree millionths that convertCoords produces. Map x
     * grows from cornerX, and map y grows downward as the north value falls below cornerY.
     */
    public long cornerX = 0, cornerY = 0;     
        
    /**
     * Opposite reference corner. The gap between it and cornerX/cornerY, divided by the map size,
     * gives the per-pixel scale used in convertCoords.
     */
    public long anchorX = 0, anchorY = 0;
    
    public final int maxZoom = 4;
    public JMNApp app;
    /**
     * Created by the # key each time autoplay is turned on, and cancelled by stopAutoPlay. It
     * stays null until autoplay first starts.
     */
    public Timer autoTimer;
    /**
     * Order matters here. Map names must load before mapPath can work, and mapData must exist
     * before reloadMap. reloadMap must allocate the cell arrays before buildCellIndex fills them.
     * The real canvas size is read before the starting view and the two screen buffers are sized.
     * Splash progress advances between the slow steps.
     */
    public MapCanvas(JMNApp app) {
        this.app = app;
        display = Display.getDisplay(this.app);
        loadMapNames();
        // Labels come from app.strings.entries by fixed index, except two literal ones. The third
        // Command argument is the priority that orders them in the phone menu.
        nextMapCommand = new Command("След. карта", Command.SCREEN, 7);
        pointerCommand = new Command(this.app.strings.entries[1], Command.SCREEN, 2);
        objectsCommand = new Command(this.app.strings.entries[20], Command.SCREEN, 3);
        toObjectCommand = new Command(this.app.strings.entries[19], Command.SCREEN, 4);
        searchCommand = new Command(this.app.strings.entries[49], Command.SCREEN, 5);
        mapMenuCommand = new Command(this.app.strings.entries[47], Command.SCREEN, 6);
        settingsCommand = new Command(this.app.strings.entries[6], Command.SCREEN, 8);
        unregisterCommand = new Command("Разрег.", Command.SCREEN, 9);
        helpCommand = new Command(this.app.strings.entries[2], Command.SCREEN, 10);
        aboutCommand = new Command(this.app.strings.entries[46], Command.SCREEN, 11);
        exitCommand = new Command(this.app.strings.entries[3], Command.EXIT, 15);
        selectCommand = new Command(this.app.strings.entries[4], Command.OK, 0);
        backCommand = new Command(this.app.strings.entries[5], Command.CANCEL, 14);
        miniMapOnCommand = new Command(this.app.strings.entries[50]+this.app.strings.entries[44], Command.SCREEN, 5);
        miniMapOffCommand = new Command(this.app.strings.entries[51]+this.app.strings.entries[44], Command.SCREEN, 5);
        scaleBarOnCommand = new Command(this.app.strings.entries[50]+this.app.strings.entries[45], Command.SCREEN, 6);
        scaleBarOffCommand = new Command(this.app.strings.entries[51]+this.app.strings.entries[45], Command.SCREEN, 6);
        menuCommand = new Command(this.app.strings.entries[86], Command.SCREEN, 1);
        locateCommand = new Command(this.app.strings.entries[82], Command.SCREEN, 1);
        trackTimeCommand = new Command(this.app.strings.entries[28]+this.app.strings.entries[83], Command.SCREEN, 2);
        trackDistanceCommand = new Command(this.app.strings.entries[28]+this.app.strings.entries[84], Command.SCREEN, 3);
        historyCommand = new Command(this.app.strings.entries[55], Command.SCREEN, 4);
        addObjectCommand = new Command(this.app.strings.entries[21], Command.SCREEN, 5);
        editCommand = new Command(this.app.strings.entries[22], Command.SCREEN, 6);
        deleteCommand = new Command(this.app.strings.entries[23], Command.SCREEN, 7);
        activateCommand = new Command(this.app.strings.entries[80], Command.SCREEN, 8);
        cancelCommand = new Command(this.app.strings.entries[43], Command.CANCEL, 13);
        viewCommand = new Command(this.app.strings.entries[87], Command.SCREEN, 1);
        showOnMapCommand = new Command(this.app.strings.entries[88], Command.SCREEN, 3);
        setCommandListener(this);
        // Thirteen 12x12 icons are cut from ico.png below. Index 0 is a blank white cell, 1 comes
        // from the sheet's top row, and 2 to 12 come from its second row, the same layout
        // drawIconAt uses.
        iconFrames = new Image[13];

        System.gc();
        this.app.splashCanvas.advanceProgress(10);
        mapData = new MapData(this.app, this);
        reloadMap();
        searchScreen = new WordInputCanvas(this.app, this);
        this.app.splashCanvas.advanceProgress(7);
        buildCellIndex();
        System.gc();
        this.app.splashCanvas.advanceProgress(5);
        alertBox = new DialogForm(this.app, this, "", "", 3);
        this.app.splashCanvas.advanceProgress(5);
        try {
            iconSheet = Image.createImage("/ico.png");
            arrowIcon = Image.createImage("/arrow.png");
            // One mutable cell is redrawn for each frame. Image.createImage(Image) takes an
            // immutable snapshot, so every iconFrames entry keeps its own picture even though
            // cellImage is reused.
            Image cellImage = Image.createImage(12 , 12);
            Graphics g = cellImage.getGraphics();
            g.setColor(0xFFFFFF);
            for (int i = 0; i <= 12; i++) {
                g.fillRect(0, 0, 12, 12);
                if (i == 1) {
                    // Icon 1 is the fourth cell of the sheet's first row, at x offset -36.
                    g.drawImage(iconSheet, -36, 0, 0);
                } else if (i > 1) {
                    // Icons 2 to 12 are consecutive cells of the second row; for example, i = 5
                    // draws the sheet at (-36, -12).
                    g.drawImage(iconSheet, -((i - 2) * 12), -12, 0);
                }
                iconFrames[i] = Image.createImage(cellImage);
            }
        } catch (IOException ex) {
        }
        this.app.splashCanvas.advanceProgress(5);
        settingsForm = new SettingsForm(this.app, this);
        settingsForm.loadSettings();
        credentialsForm = new CredentialsForm(this.app, this);
        trackerList = new TrackerList(this.app, this, credentialsForm);
        trackerList.tryLoad();
        smsStore = new SmsStore(this.app, this, trackerList);
        System.gc();
        this.app.splashCanvas.advanceProgress(5);
        thresholdForm = new ThresholdForm(this.app, this);
        // From here the real canvas size replaces the 128x128 defaults. centerX and centerY were
        // set from those defaults when the fields were initialised, so they are reset now.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        centerX = canvasWidth / 2;
        centerY = canvasHeight / 2;
        // The view starts centred on the map. Example at zoom 0 with zoomScales[0] = 8, a
        // 128-pixel-wide canvas and mapWidth 4000: the screen covers 1024 map units, so viewX =
        // 2000 - 512 = 1488.
        viewX = mapWidth / 2 - scaleUp(canvasWidth, zoom) / 2;
        viewY = mapHeight / 2 - scaleUp(canvasHeight, zoom) / 2;
        // The mode 1 zoom rectangle is canvasWidth / zoomFactors[zoom] pixels wide and starts
        // centred. With a factor of 2 and a width of 128 it is 64 wide, and cursorX = 64 - 32 =
        // 32.
        cursorX = canvasWidth / 2 - (canvasWidth / zoomFactors[zoom]) / 2;
        cursorY = canvasHeight / 2 - (canvasHeight / zoomFactors[zoom]) / 2;
        // Room for 20 crosshair candidates, the same limit addNearbyPoint checks.
        nearbyPoints = new short[20];
        nearbyIsRecord = new boolean[20];
        System.gc();
        // When the view scrolls, paint copies mapBuffer into prevBuffer and back at an offset, so
        // both must match the screen size.
        mapBuffer = Image.createImage(canvasWidth, canvasHeight);
        mapBufferGraphics = mapBuffer.getGraphics();
        prevBuffer = Image.createImage(canvasWidth, canvasHeight);
        prevBufferGraphics = prevBuffer.getGraphics();
        // Starts in mode 0 with the full set of map commands.
        setMenuMode((byte) 0);
        menuList = new List(this.app.strings.entries[47], List.IMPLICIT);
        menuList.setCommandListener(this);
        menuList.addCommand(selectCommand);
        menuList.addCommand(cancelCommand);
        this.app.splashCanvas.advanceProgress(5);
        System.gc();
        display.setCurrent(this);
        // The SMS connection is opened after the canvas is shown. refreshRecords then converts
        // every stored tracker position against the loaded map.
        smsMessenger = new SmsMessenger(this.app);
        smsMessenger.openConnection();
        refreshRecords();
        repaint();
        System.gc();
    }

    /**
     * Reads mapWidth and mapHeight, so they must already hold the current map's size. It allocates
     * empty cell arrays without filling them, so buildCellIndex must run afterwards, as both the
     * constructor and the next-map command do.
     */
    public void reloadMap() {
        loadHashGrid();
        cellItems = new short[gridCols][gridRows][];
        cellCounts = new short[gridCols][gridRows];
        
        // Large maps get a coarser zoom 0: zoomFactors[0] becomes 4 and zoomScales[0] becomes 16,
        // so one screen pixel covers 16 map units; otherwise the values are 2 and 8. Either way
        // zoomScales[0] stays equal to zoomScales[1] * zoomFactors[0].
        int zf = 2;
        if ((mapWidth > 3000) || (mapHeight > 3000)) {
            zf = 4;
        }

        this.zoomFactors[0] = (byte)zf;
        this.zoomScales[0] = (byte)(4 * zf);

        // The minimap divisor is the longer side divided by 32, which keeps the minimap outline
        // about 32 pixels along that side. mapWidth 4000 gives a divisor of 125 and a
        // 32-pixel-wide outline.
        if (mapWidth > mapHeight) {
            scaleDivisor = mapWidth >>> 5;
        } else {
            scaleDivisor = mapHeight >>> 5;
        }

        // The metro icons are loaded from the map's folder only when loadMetroData found stations.
        loadMetroData();
        try {
            if (metroCount != 0) {
                metroIcon = Image.createImage(mapPath()+"metro.png");
                mibIcon = Image.createImage(mapPath()+"mib.png");
            }
        } catch (IOException ex) {
        }
    }
    public int square(int x) {
        return x*x;
    }

    // Integer square root by Newton iteration; values up to 1 give 0.
    public int isqrt(int x) {
        int a = Math.abs(x);
        if (a  <= 1) return 0;
        int guess = a;
        int best = a;
        while (true) {
            int sum = a / guess + guess;
            // The Newton average is rounded up, and the loop ends once a step stops shrinking the
            // guess. Example with x = 10: the guesses run 10, 6, 4, 3, 3, and the result is 3.
            guess = (sum >> 1) + (sum & 1);
            if (best <= guess) {
                return best;
            }
            best = Math.abs(guess);
        }
    }

    /**
     * Runs each command on a new thread so slow work such as a map reload does not block the event
     * thread. Only one worker exists at a time; a command that arrives while one is running is
     * dropped. run clears worker under the same lock when it ends.
     */
    public void commandAction(Command command, Displayable screen) {
        synchronized (this) {
            if (worker != null) {
                return;
            }
            // Both are read by run. They are written before start, so the new thread sees this
            // command's values.
            lastCommand = command;
            pendingScreen = screen;
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Always returns true. If any tracker still has one of the flag bits 0x13 (bits 0, 1 and 4)
     * set, it shows a dialog of kind 5 instead of exiting.
     */
    public boolean confirmExit() {
        boolean hasActive = false;
        for (int a = 0; a < trackerList.count; a++) {
            if ((trackerList.flags[a] & 0x13) > 0) {
                hasActive = true;
            }
        }
        if (hasActive) {
            alertBox.configure(this, app.strings.entries[3], app.strings.entries[89], 5);
            alertBox.show();
        } else {
            // unregister is called only once the unregister command has cleared keepRegistration.
            if (!keepRegistration) {
                smsMessenger.unregister();
            }
            app.destroyApp(false);
            app.notifyDestroyed();
        }
        return true;
    }

    /**
     * Rebuilt from scratch on each call so the on/off wording follows the current flags. The four
     * entries must stay in this order, because run's menuList branch maps index 0 to zoom in, 1 to
     * zoom out, 2 to the minimap and 3 to the scale bar.
     */
    public void showMenu() {
        while (menuList.size() > 0) {
            menuList.delete(0);
        }
        menuList.append(app.strings.entries[90] + '+', null);
        menuList.append(app.strings.entries[90] + '-', null);
        if (showMiniMap) {
            menuList.append(app.strings.entries[51] + app.strings.entries[44], null);
        } else {
            menuList.append(app.strings.entries[50] + app.strings.entries[44], null);
        }
        if (showScaleBar) {
            menuList.append(app.strings.entries[51] + app.strings.entries[45], null);
        } else {
            menuList.append(app.strings.entries[50] + app.strings.entries[45], null);
        }
        Display.getDisplay(app).setCurrent(menuList);
    }

    /**
     * Worker body started by commandAction. It dispatches first on the screen that raised the
     * command and then on the command itself; combinations not listed do nothing.
     */
    public void run() {
        errorShown = false;
        int selectedIndex;
        if (pendingScreen == this) {
            if (lastCommand == this.exitCommand) {
                confirmExit();
            } else if (lastCommand == this.helpCommand) {
                alertBox.configure(this, app.strings.entries[2], app.strings.entries[39], 0);
                alertBox.show();
            } else if (lastCommand == this.objectsCommand) {
                this.trackerList.refreshList();
            } else if (lastCommand == this.nextMapCommand) {
                // The loading label is painted and flushed before the blocking reload. Old data is
                // released before the new load. Cell arrays, cell index and tracker positions are
                // rebuilt in that order, and needsRebuild forces a full redraw. paint holds the
                // same lock, so it never sees the map half replaced.
                loading = true;
                mapIndex++;
                if (mapIndex >= mapCount) {
                    mapIndex = 0;
                }
                this.repaint();

                // serviceRepaints blocks until the loading label has been painted, so the label is
                // on screen before the lock below is taken.
                this.serviceRepaints();
                synchronized (this) {
                    mapData.release();
                    mapData.load();
                    reloadMap();
                    buildCellIndex();
                    refreshRecords();
                    System.gc();
                    loading = false;
                    needsRebuild = true;
                }
                this.repaint();
            } else if (lastCommand == this.searchCommand) {
                searchScreen.setMode((byte)0);
                display.setCurrent(searchScreen);
            } else if (lastCommand == this.pointerCommand) {
                // setMode(2) toggles: from another mode it enters crosshair mode, and from mode 2
                // it returns to the saved mode. Either way the crosshair is put back at the screen
                // centre.
                setMode(2);
                centerX = canvasWidth / 2;
                centerY = canvasHeight / 2;
                repaint();
                System.gc();
            } else if (lastCommand == this.viewCommand) {
                setMode(0);
                repaint();
                System.gc();
            } else if (lastCommand == this.settingsCommand) {
                display.setCurrent(this.settingsForm);
            } else if (lastCommand == this.selectCommand) {
                // Select acts only in zoom-rectangle mode, where stepSelection zooms in on the
                // rectangle.
                if (mode == 1) {
                    stepSelection();
                    repaint();
                }
            } else if (lastCommand == this.mapMenuCommand) {
                showMenu();
            } else if (lastCommand == this.aboutCommand) {
                alertBox.configure(this, app.strings.entries[46],
                            app.strings.entries[52]+this.app.version+app.strings.entries[54], 2);
                alertBox.show();
            } else if (lastCommand == this.unregisterCommand) {
                // Clearing keepRegistration makes the next confirmExit that actually exits call
                // smsMessenger.unregister.
                keepRegistration = false;
                alertBox.configure(this, app.strings.entries[35], app.strings.entries[94], 0);
                alertBox.show();
            } else if (lastCommand == this.backCommand) {
                // Back leaves the overlay modes. Calling setMode with the current mode 1 or 2
                // toggles back to the mode saved on entry. Leaving mode 4 first restores the
                // tracker entry that backupItem saved.
                if (mode == 1) {
                    setMode(1);
                } else if (mode == 2) {
                    setMode(2);
                } else if (mode == 4) {
                    trackerList.restoreItem(-1);
                    setMode(0);
                }
                repaint();
                System.gc();
            } else if (lastCommand == this.historyCommand) {
                if (mode == 4) {
                    selectedIndex = trackerList.itemList.getSelectedIndex();
                    smsStore.showList(selectedIndex);
                }
            }
        } else if (pendingScreen == this.menuList) {
            // Every command from the view menu ends by showing the map canvas again. Index 0 does
            // not zoom at once; it enters mode 1 so the user places the zoom rectangle first.
            selectedIndex = menuList.getSelectedIndex();
            if (lastCommand == cancelCommand) {
                Display.getDisplay(app).setCurrent(this);
            } else if ((lastCommand == this.selectCommand) || (lastCommand == List.SELECT_COMMAND)) {
                if (selectedIndex == 0) {
                    if (canZoomIn()) {
                        setMode(1);
                    }
                } else if (selectedIndex == 1) {
                    zoomOut();
                } else if (selectedIndex == 2) {
                    showMiniMap = !showMiniMap;
                } else if (selectedIndex == 3) {
                    showScaleBar = !showScaleBar;
                }
            }
            Display display = Display.getDisplay(app);
            display.setCurrent(this);
            repaint();
        } else if (pendingScreen == this.trackerList.itemList) {
            // In the tracker list, the menu command opens the action menu for the highlighted row,
            // selecting a row opens its stored messages, and cancel returns to the map.
            selectedIndex = trackerList.itemList.getSelectedIndex();
            if (lastCommand == this.menuCommand) {
                trackerList.showActions(selectedIndex);
            } else if (lastCommand == this.cancelCommand) {
                Display.getDisplay(app).setCurrent(this);
            } else if (lastCommand == List.SELECT_COMMAND) {
                smsStore.showList(selectedIndex);
            } else if (lastCommand == this.addObjectCommand) {
                trackerList.onAddRequest();
            }
        } else if (pendingScreen == this.trackerList.actionMenu) {
            // Action menu for the tracker selected in itemList. Indexes 0 to 4 are ignored while
            // smsMessenger.connectFailed is set; indexes 5 to 9 are not.
            selectedIndex = trackerList.actionMenu.getSelectedIndex();
            int itemIndex = trackerList.itemList.getSelectedIndex();
            if ((lastCommand == this.selectCommand) || (lastCommand == List.SELECT_COMMAND)) {
                if (selectedIndex == 0 && !smsMessenger.connectFailed) {
                    this.trackerList.requestPosition(itemIndex);
                    this.trackerList.current = itemIndex;
                    Display.getDisplay(app).setCurrent(this);
                } else if (selectedIndex == 1 && !smsMessenger.connectFailed) {
                    // When flag bit 0 is set, toggleTrack runs at once. Otherwise a zero
                    // trackingTime shows message 92, and a non-zero one opens a dialog of kind 6
                    // with itemIndex stored on alertBox for it.
                    if ((trackerList.flags[itemIndex] & 1) != 0) {
                        this.trackerList.toggleTrack(itemIndex);
                        this.trackerList.current = itemIndex;
                        Display.getDisplay(app).setCurrent(this);
                    } else {
                        if (trackingTime == 0) {
                            alertBox.configure(this, app.strings.entries[35], app.strings.entries[92], 0);
                            alertBox.show();
                        } else {
                            alertBox.itemIndex = itemIndex;
                            alertBox.configure(this, app.strings.entries[35], app.strings.entries[93], 6);
                            alertBox.show();
                        }
                    }
                } else if (selectedIndex == 2 && !smsMessenger.connectFailed) {
                    // Same pattern as index 1, using flag bit 1, trackingDistance, toggleWatch and
                    // dialog kind 7.
                    if ((trackerList.flags[itemIndex] & 2) != 0) {
                        trackerList.toggleWatch(itemIndex);
                        trackerList.current = itemIndex;
                        Display.getDisplay(app).setCurrent(this);
                    } else {
                        if (trackingDistance == 0) {
                            alertBox.configure(this, app.strings.entries[35], app.strings.entries[92], 0);
                            alertBox.show();
                        } else {
                            alertBox.itemIndex = itemIndex;
                            alertBox.configure(this, app.strings.entries[35], app.strings.entries[93], 7);
                            alertBox.show();
                        }
                    }
                } else if (selectedIndex == 3 && !smsMessenger.connectFailed) {
                    trackerList.turnOutOn(itemIndex);
                } else if (selectedIndex == 4 && !smsMessenger.connectFailed) {
                    trackerList.turnOutOff(itemIndex);
                } else if (selectedIndex == 5) {
                    smsStore.showList(itemIndex);
                } else if (selectedIndex == 6) {
                    trackerList.onAddRequest();
                } else if (selectedIndex == 7) {
                    trackerList.editItem(itemIndex);
                } else if (selectedIndex == 8) {
                    trackerList.confirmDelete(itemIndex);
                } else if (selectedIndex == 9) {
                    thresholdForm.showEntry(itemIndex);
                }
            } else if (lastCommand == this.cancelCommand) {
                Display.getDisplay(app).setCurrent(this.trackerList.itemList);
            }
        } else if (pendingScreen == this.smsStore.smsList) {
            // slotOrder maps the visible row to the message-store slot, so itemIndex indexes the
            // smsStore arrays directly.
            int itemIndex = this.smsStore.slotOrder[this.smsStore.smsList.getSelectedIndex()];
            if (lastCommand == viewCommand) {
                if (!smsStore.empty) {
                    this.smsStore.showRecord(itemIndex);
                } else {
                    this.trackerList.refreshList();
                }
            } else if ((lastCommand == showOnMapCommand) || (lastCommand == List.SELECT_COMMAND)) {
                if (!smsStore.empty) {
                    smsStore.selectedIndex = itemIndex;
                    // Only types 1, 7 and 12 carry a position; handleSms sets them for GPSreport,
                    // GPSrestore and GSMrestore. Other stored types are not shown on the map.
                    if ((smsStore.msgTypes[itemIndex] == 1) || (smsStore.msgTypes[itemIndex] == 7) || (smsStore.msgTypes[itemIndex] == 12)) {
                        int trackIndex;

                        // Autoplay is stopped so its timer cannot move the selection away. On
                        // first entry to mode 4, backupItem saves the selected tracker entry,
                        // which Back later restores with restoreItem.
                        stopAutoPlay();
                        if (mode != 4) {
                            this.trackerList.backupItem(this.trackerList.itemList.getSelectedIndex());
                            setMode(4);
                        }
                        convertCoords(smsStore.longitudeMicro[itemIndex], this.smsStore.latitudeMicro[itemIndex]);
                        trackIndex = this.trackerList.applyStatus(smsStore.currentPhone, (short)pointX, (short) pointY,
                                smsStore.latitudeMicro[itemIndex], smsStore.longitudeMicro[itemIndex],
                                smsStore.angles[itemIndex], smsStore.clocks[itemIndex],
                                smsStore.dates[itemIndex], smsStore.times[itemIndex],
                                smsStore.altitudes[itemIndex], smsStore.msgTypes[itemIndex]
                            );
                        this.trackerList.current = trackIndex;
                        setSelectedPoint(trackIndex);
                        refreshSelection();
                        Display.getDisplay(app).setCurrent(this);
                    }
                } else {
                    this.smsStore.selectedIndex = -1;
                    this.trackerList.refreshList();
                }
            } else if (lastCommand == cancelCommand) {
                if (mode == 0) {
                    this.trackerList.refreshList();
                } else if (mode == 4) {
                    Display.getDisplay(app).setCurrent(this);
                }
            }
        }
        // The worker slot is released last, under the lock commandAction checks, so the next
        // command can start a new thread.
        System.gc();
        synchronized (this) {
            worker = null;
        }
    }

    public void drawThickLine(Graphics g, byte thickness, int x1, int y1, int x2, int y2) {
        boolean isHorizontal = Math.abs(x1 - x2) > Math.abs(y1 - y2);
        if (isHorizontal) {
            switch (thickness) {
                case 1:
                    break;
                case 3:
                    g.drawLine(x1, y1 + 1, x2, y2 + 1);
                case 2: 
                    g.drawLine(x1, y1 - 1, x2, y2 - 1);
                    break;
                default:
                    return;
            }
            g.drawLine(x1, y1, x2, y2);
        } else {
            switch (thickness) {
                case 1:
                    break;
                case 3:
                    g.drawLine(x1 + 1, y1, x2 + 1, y2);
                case 2: 
                    g.drawLine(x1 - 1, y1, x2 - 1, y2);
                    break;
                default:
                    return;
            }
            g.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * Street lines go into mapBuffer only when the view or zoom has changed. Everything else is
     * drawn on g on every paint, so it never ends up inside the buffer and cannot smear when the
     * buffer is scrolled.
     */
    public synchronized void paint(Graphics g) {
        int metroSelected = -1;
        int w = scaleUp(canvasWidth, zoom);
        int h = scaleUp(canvasHeight, zoom);

        // The colour set here is the background that the fillRect calls below clear mapBuffer
        // with.
        switch (colorScheme) {
            case 0:
                mapBufferGraphics.setColor(0x74FF);
                break;
            case 1:
                mapBufferGraphics.setColor(0x519B8A);
                break;
            case 2:
                mapBufferGraphics.setColor(0x39A661);
                break;
            default:
                mapBufferGraphics.setColor(0x950143);
        }
        
        // A zoom change or needsRebuild invalidates the whole buffer, so the dirty area becomes
        // the full screen starting at the view origin.
        if ((zoom != lastZoom) || (needsRebuild)) {
            drawX = viewX;
            drawY = viewY;
            drawW = canvasWidth;
            drawH = canvasHeight;
            mapBufferGraphics.fillRect(0, 0, getWidth(), getHeight());
            redrawAll = true;
            needsRebuild = false;
        } else if ((viewX != lastViewX) || (viewY != lastViewY)) {
            // Scroll the previous frame and redraw only the uncovered strips.
            prevBufferGraphics.drawImage(mapBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            mapBufferGraphics.fillRect(0, 0, getWidth(), getHeight());
            mapBufferGraphics.drawImage(prevBuffer, scaleDown(lastViewX - viewX, zoom), scaleDown(lastViewY - viewY, zoom), Graphics.LEFT | Graphics.TOP);
            // drawW and drawH are the scroll distance in screen pixels, old view minus new.
            // Example at zoom 0 with scale 8: panning right by 256 map units gives drawW = -32, so
            // a 32-pixel strip on the right is new.
            drawW = scaleDown(lastViewX - viewX, zoom);
            drawH = scaleDown(lastViewY - viewY, zoom);
            // A jump wider or taller than the screen leaves nothing to reuse, so the whole screen
            // is redrawn.
            if ((Math.abs(drawW) > canvasWidth) || (Math.abs(drawH) > canvasHeight)) {
                drawX = viewX;
                drawY = viewY;
                drawW = canvasWidth;
                drawH = canvasHeight;
            } else {
                // If there was no movement on an axis, the strip spans the full screen on that
                // axis.
                if (drawW == 0) {
                    drawX = viewX;
                    drawW = canvasWidth;
                } 
                if (drawH == 0) {
                    drawY = viewY;
                    drawH = canvasHeight;
                }
                // Moving right or down exposes the far edge. With drawW = 32 after negation and a
                // width of 128, drawX = viewX + scaleUp(96), the first map x of the right-hand 32
                // pixels. Moving left or up exposes the near edge at the view origin.
                if (drawW < 0) {
                    drawW = -1 * drawW;
                    drawX = viewX + scaleUp(canvasWidth - drawW, zoom);
                } else if (drawW > 0) {
                    drawX = viewX;
                }
                if (drawH < 0) {
                    drawH = -1 * drawH;
                    drawY = viewY + scaleUp(canvasHeight - drawH, zoom);
                } else if (drawH > 0) {
                    drawY = viewY;
                }
            }
            redrawAll = true;
        }
        // Saved so the next paint can tell what moved.
        lastZoom = zoom;
        lastViewX = viewX;
        lastViewY = viewY;

        // This flag is passed as drawRecord's followShapes argument. Shape points are followed only
        // at zoom 2 and 3, or at zoom 1 when highDetail is set.
        boolean followShapes = true;
        if ((zoom == 0) || ((zoom == 1) && !highDetail)) {
            followShapes = false;
        }
        int lineType = 1;
        if (redrawAll) {
            // The dirty area becomes an inclusive range of grid cells. drawX and drawY are in map
            // units but drawW and drawH are in pixels, hence the scaleUp. Every bound is then
            // clamped into the grid, upper bounds first.
            int xMin = drawX / cellWidth;
            int yMin = drawY / cellHeight;
            int xMax = (drawX + scaleUp(drawW, zoom)) / cellWidth;
            int yMax = (drawY + scaleUp(drawH, zoom)) / cellHeight;
        
            if (xMax > (gridCols - 1)) {
                xMax = gridCols - 1;
            }
            if (yMax > (gridRows - 1)) {
                yMax = gridRows - 1;
            }
            if (xMin > (gridCols - 1)) {
                xMin = gridCols - 1;
            }
            if (yMin > (gridRows - 1)) {
                yMin = gridRows - 1;
            }
            if (xMin < 0) {
                xMin = 0;
            }
            if (yMin < 0) {
                yMin = 0;
            }


            // Each polyline with n points draws n-1 lines, using thickness 1 at zoom 0 and 2
            // otherwise. The first polyline is drawn before nextRiver is checked.
            mapBufferGraphics.setColor(0x0000FF);
            // Rivers are drawn before streets so streets paint over them. Every river is redrawn,
            // not only those in the dirty cells.
            if (showRivers) {
                mapData.resetRiver();
                do {
                    for (int i = 0; i < (mapData.riverRecordLength / 3 - 1); i++) {
                        drawThickLine(mapBufferGraphics, (zoom == 0) ? (byte) 1 : (byte) 2,
                            scaleDown(-1 * viewX + mapData.getRiverX(i), zoom),
                            scaleDown(-1 * viewY + mapData.getRiverY(i), zoom),
                            scaleDown(-1 * viewX + mapData.getRiverX(i + 1), zoom),
                            scaleDown(-1 * viewY + mapData.getRiverY(i + 1), zoom));
                    }
                } while (mapData.nextRiver());
            }

            for (int ix = xMin; ix <= xMax; ix++) {
                for (int iy = yMin; iy <= yMax; iy++) {
                    // A segment can be listed in several cells, so it may be drawn more than once,
                    // always as the same line. Road classes outside 0 to 3 keep whatever colour
                    // was set last.
                    for (int a = 0; a < cellCounts[ix][iy]; a++) {
                        switch (mapData.getRoadClass(cellItems[ix][iy][a])) {
                            case 0: 
                                mapBufferGraphics.setColor(0x00FFFFFF);
                                break;
                            case 1:
                                mapBufferGraphics.setColor(0x00DDDDDD);
                                break;
                            case 2:
                                mapBufferGraphics.setColor(0x00CCCCCC);
                                break;
                            case 3:
                                mapBufferGraphics.setColor(0x00BBBBBB);
                                break;
                            default:
                                break;
                        }
                        drawRecord(mapBufferGraphics, cellItems[ix][iy][a], (byte) lineType, true, followShapes);
                    }
                }
            }
            // Releases the pan keys: each mode-0 pan sets panLocked, and nothing more can pan
            // until the buffer has been redrawn.
            panLocked = false;
        }
        // Everything below is drawn straight onto the screen over the buffer.
        g.drawImage(mapBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            
        // Visible cell range, used to limit highlight drawing to what is on screen.
        int xMin = viewX / cellWidth;
        int yMin = viewY / cellHeight;
        int xMax = (viewX + w) / cellWidth;
        int yMax = (viewY + h) / cellHeight;
        if (xMax > (gridCols - 1)) {
            xMax = gridCols - 1;
        }
        if (yMax > (gridRows - 1)) {
            yMax = gridRows - 1;
        }
        if (xMin > (gridCols - 1)) {
            xMin = gridCols - 1;
        }
        if (yMin > (gridRows - 1)) {
            yMin = gridRows - 1;
        }
        if (xMin < 0) {
            xMin = 0;
        }
        if (yMin < 0) {
            yMin = 0;
        }
            
        // Restarts the crosshair candidate list; mode 2 below fills it again.
        pointCount = 0;
        byte metroNo;
        if (showMarkers) {
            metroNo = 0;
            // At zoom 2 and 3 each station is a 12x10 cell of metroIcon, which holds 16 cells per
            // row, one per line group. Example: metroNo 17 is column 1, row 1, so the sheet is
            // shifted by -12, -10 inside the clip.
            if (zoom > 1) {
                for(int a = 0; a < metroCount; a++) {
                    // Stations are stored group by group, so the group number steps up when a
                    // reaches the start of the next group. This depends on metroGroupSize matching
                    // the station order.
                    if (a == metroGroupStart[metroNo] + metroGroupSize[metroNo]) {
                        metroNo++;
                    }
                    if ((metroX[a] >= viewX) && (metroX[a] <= viewX + w) && (metroY[a] >= viewY) && (metroY[a] <= viewY + h)) {
                        g.setClip(scaleDown(-1 * viewX + metroX[a], zoom) - 6, scaleDown(-1 * viewY + metroY[a], zoom) - 5, 12, 10);
                        g.drawImage(metroIcon, scaleDown(-1 * viewX + metroX[a], zoom) - 6 - (metroNo%16)*12, scaleDown(-1 * viewY + metroY[a], zoom) - 5 - (metroNo/16)*10, Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setClip(0, 0, canvasWidth, canvasHeight);
            } else {
                // At zoom 0 and 1 a station is a small black-outlined plus filled with its group
                // colour. metroGroupOf looks up the group for each station.
                for (int a = 0; a < metroCount; a++) {
                    metroNo = (byte) metroGroupOf(a);
                    g.setColor(0x000000);
                    g.drawRect(scaleDown(-1 * viewX + metroX[a], zoom) - 3, scaleDown(-1 * viewY + metroY[a], zoom) - 2, 4, 2);
                    g.drawRect(scaleDown(-1 * viewX + metroX[a], zoom) - 2, scaleDown(-1 * viewY + metroY[a], zoom) - 3, 2, 4);
                    g.setColor(metroGroupColor[metroNo]);
                    g.fillRect(scaleDown(-1 * viewX + metroX[a], zoom) - 2, scaleDown(-1 * viewY + metroY[a], zoom) - 2, 3, 3);
                }
            }
        }

        // Draws either a whole street (highlightedIndex, set by highlightIndex) or one segment
        // (highlightedRecord) in red; each setter clears the other value.
        if (hasHighlight) {
            g.setColor(0xFF0000);
            if (highlightedIndex != -1) {
                drawRecordsOfType(g, (short) highlightedIndex, (byte) xMin, (byte) yMin, (byte) xMax, (byte) yMax, (byte) 2, followShapes);
            } else  if (highlightedRecord != -1) {
                drawRecord(g, highlightedRecord, (byte) 2, true, followShapes);
            }
        }

        // isCurrent is true only for a current tracker whose located value is above zero. The
        // street search below runs only in modes 0, 1 and 4.
        boolean isCurrent = trackerList.current >= 0 && trackerList.located[trackerList.current] > 0;
        if (((mode == 0) || (mode == 4) || (mode == 1)) && (trackerList.current >= 0) && isCurrent) {
                // Inside the map, the two closest streets are named. Outside it, the raw
                // coordinate codes are shown instead.
                if ((trackerList.mapX[trackerList.current] >= 0) && (trackerList.mapX[trackerList.current] <= mapWidth)
                    && (trackerList.mapY[trackerList.current] >= 0) && (trackerList.mapY[trackerList.current] <= mapHeight))
                {
                // Find the two nearest streets around the tracker position.
                int node = 0, ax = 0, ay = 0, bx = 0, by = 0;
                short foundClosest = -1;
                int distanceClosest = 100000;
                short foundOther = -1;
                int distanceOther = 100000;

                short foundId, receivedX, receivedY;
                int calculatedDistance;
                int anotherDistance;

                receivedX = trackerList.mapX[trackerList.current];
                receivedY = trackerList.mapY[trackerList.current];

                // Searches the 3x3 block of cells around the tracker's cell, clamped to the grid.
                int nearXMin = receivedX / cellWidth - 1;
                int nearYMin = receivedY / cellHeight - 1;
                int nearXMax = nearXMin + 2;
                int nearYMax = nearYMin + 2;

                if (nearXMax > (gridCols - 1)) {
                    nearXMax = gridCols - 1;
                }
                if (nearYMax > (gridRows - 1)) {
                    nearYMax = gridRows - 1;
                }
                if (nearXMin > (gridCols - 1)) {
                    nearXMin = gridCols - 1;
                }
                if (nearYMin > (gridRows - 1)) {
                    nearYMin = gridRows - 1;
                }
                if (nearXMin < 0) {
                    nearXMin = 0;
                }
                if (nearYMin < 0) {
                    nearYMin = 0;
                }
                g.setColor(0xFF0000);
                for (int ix = nearXMin; ix <= nearXMax; ix++) {
                    for (int iy = nearYMin; iy <= nearYMax; iy++) {
                        for (int a = 0; a < cellCounts[ix][iy]; a++) {
                            // If a lookup throws, ax to by keep the previous segment's values.
                            try {
                                node = mapData.startNode(cellItems[ix][iy][a]);
                                ax = mapData.nodeX(node);
                                ay = mapData.nodeY(node);
                                node = mapData.endNode(cellItems[ix][iy][a]);
                                bx = mapData.nodeX(node);
                                by = mapData.nodeY(node);
                            } catch (Exception e) {
                            }
                            // This is the product of (P-A)·(B-A) and (P-B)·(B-A). It is negative
                            // only when P projects strictly inside segment AB; otherwise the
                            // nearer endpoint gives the distance. A zero-length segment gives 0
                            // here, so the division below never sees a zero length. The product
                            // and the squared cross product are taken in long, as they pass the
                            // int range for a segment a few hundred units long.
                            if ((long) ((receivedX - ax) * (bx - ax) + (receivedY - ay) * (by - ay)) * ((receivedX - bx) * (bx - ax) + (receivedY - by) * (by - ay)) > -1) {
                                calculatedDistance = square(receivedX - ax) + square(receivedY - ay);
                                anotherDistance = square(receivedX - bx) + square(receivedY - by);
                                if (anotherDistance < calculatedDistance) {
                                    calculatedDistance = anotherDistance;
                                }
                                calculatedDistance = isqrt(calculatedDistance);
                            } else {
                                // cross is twice the area of the triangle A, B, P. Squared and
                                // divided by |AB| squared, it gives the squared distance from P to
                                // line AB. Example with A(0,0), B(10,0) and P(5,3): cross = -30,
                                // 900 / 100 = 9, and isqrt gives 3.
                                long cross = (receivedX - ax) * (by - ay) - (receivedY - ay) * (bx - ax);
                                calculatedDistance = isqrt((int) (cross * cross / (square(bx - ax) + square(by - ay))));
                            }
                            // Distances are kept per street, not per segment, so the two slots
                            // track different streets.
                            foundId = mapData.streetOf(cellItems[ix][iy][a]);
                            // A new best distance is handled in one of three ways. The same street
                            // as the closest just improves its distance. The current second street
                            // swaps into first place. Any other street pushes the old closest into
                            // second place.
                            if (calculatedDistance < distanceClosest) {
                                if (foundClosest == foundId) {
                                    distanceClosest = calculatedDistance;
                                } else if (foundOther == foundId) {
                                    short previous = foundClosest;
                                    foundClosest = foundOther;
                                    foundOther = previous;
                                    distanceOther = distanceClosest;
                                    distanceClosest = calculatedDistance;
                                } else {
                                    distanceOther = distanceClosest;
                                    foundOther = foundClosest;
                                    distanceClosest = calculatedDistance;
                                    foundClosest = foundId;
                                }
                            } else if ((calculatedDistance >= distanceClosest) && (calculatedDistance < distanceOther)) {
                                if (foundClosest != foundId) {
                                    distanceOther = calculatedDistance;
                                    foundOther = foundId;
                                }
                            }
                        }
                    }
                }
                g.setColor(255, 0, 0);


                // The closest street is drawn in red and named in the bottom label. The second is
                // drawn in orange, and its name is added after a comma. Only their segments in the
                // visible cells are drawn.
                if (foundClosest >= 0) {
                    drawRecordsOfType(g, foundClosest, (byte) xMin, (byte) yMin, (byte) xMax, (byte) yMax, (byte) 2, followShapes);
                    mapData.seekPlace(foundClosest);
                    showBottomText = true;
                    bottomText = mapData.getPlaceName();
                }
                if (foundOther >= 0) {
                    g.setColor(0xFF7F00);
                    drawRecordsOfType(g, foundOther, (byte) xMin, (byte) yMin, (byte) xMax, (byte) yMax, (byte) 2, followShapes);
                    mapData.seekPlace(foundOther);
                    showBottomText = true;
                    bottomText += ","+mapData.getPlaceName();
                }
            } else {
                // Each code is printed as its whole millions, a dot, and a six-digit zero-padded
                // remainder, so 55001234 prints as 55.001234. The nine-zero prefix guarantees at
                // least six characters to cut from.
                String northFraction = "000000000" + (trackerList.latitudes[trackerList.current] % 1000000);
                northFraction = northFraction.substring(northFraction.length() - 6, northFraction.length());
                String eastFraction = "000000000" +(trackerList.longitudes[trackerList.current] % 1000000);
                eastFraction = eastFraction.substring(eastFraction.length() - 6, eastFraction.length());
                
                    bottomText = "" +
                            (trackerList.latitudes[trackerList.current] / 1000000) + "." + northFraction + "N "
                        + (trackerList.longitudes[trackerList.current] / 1000000) + "." + eastFraction + "E";
                    showBottomText = true;
                }
            }

        g.setColor(0x000000);

        // In crosshair mode, a station within 6 pixels of the crosshair on both axes takes
        // priority over streets. If several are that close, the last one in the array is chosen.
        if (mode == 2) {
            if (showMarkers) {
                for (int a = 0; a < metroCount; a++) {
                    if (Math.abs(scaleDown(metroX[a] - viewX, zoom) - centerX) < 6
                        && Math.abs(scaleDown(metroY[a] - viewY, zoom) - centerY) < 6)
                    {
                        metroSelected = a;
                    }
                }
            }
            // Streets are searched only in the cells under a 7-pixel box around the crosshair.
            if (metroSelected == -1) {
                int aimXMin = (viewX + scaleUp(centerX - 3, zoom)) / cellWidth;
                int aimYMin = (viewY + scaleUp(centerY - 3, zoom)) / cellHeight;
                int aimXMax = (viewX + scaleUp(centerX + 3, zoom)) / cellWidth;
                int aimYMax = (viewY + scaleUp(centerY + 3, zoom)) / cellHeight;
                
                if (aimXMax > (gridCols - 1)) {
                    aimXMax = gridCols - 1;
                }
                if (aimYMax > (gridRows - 1)) {
                    aimYMax = gridRows - 1;
                }
                if (aimXMin > (gridCols - 1)) {
                    aimXMin = gridCols - 1;
                }
                if (aimYMin > (gridRows - 1)) {
                    aimYMin = gridRows - 1;
                }
                if (aimXMin < 0) {
                    aimXMin = 0;
                }
                if (aimYMin < 0) {
                    aimYMin = 0;
                }

                for (int ix = aimXMin; ix <= aimXMax; ix++) {
                    for (int iy = aimYMin; iy <= aimYMax; iy++) {
                        for (int a = 0; a < cellCounts[ix][iy]; a++) {
                            // With draw false nothing is drawn into mapBuffer. This only
                            // fills nearbyPoints, which is reset to zero entries earlier in each
                            // paint.
                            drawRecord(mapBufferGraphics, cellItems[ix][iy][a], (byte) lineType, false, followShapes);
                        }
                    }
                }
                // The select key advances pointIndex through stepSelection. It wraps to 0 here
                // once it passes the number of candidates found in this paint.
                if (pointCount > 0) {
                    if (pointIndex > (pointCount - 1)) {
                        pointIndex = 0;
                    }
                    g.setColor(0xFF0000);
                    // A standalone segment is highlighted on its own and named with seekName. A
                    // street entry highlights every visible segment of that street and is named
                    // with seekPlace.
                    if (nearbyIsRecord[pointIndex]) {
                        drawRecord(g, nearbyPoints[pointIndex], (byte) 2, true, followShapes);
                        mapData.seekName(nearbyPoints[pointIndex]);
                        g.setColor(0x000000);
                        // The label goes on the half of the screen opposite the crosshair so it
                        // does not cover it.
                        if (centerY > (canvasHeight / 2)) {
                            showTopText = true;
                            topText = mapData.getName();
                        } else {
                            showBottomText = true;
                            bottomText = mapData.getName();
                        }
                    } else {
                        drawRecordsOfType(g, nearbyPoints[pointIndex], (byte) xMin, (byte) yMin, (byte) xMax, (byte) yMax, (byte) 2, followShapes);
                        mapData.seekPlace(nearbyPoints[pointIndex]);
                        g.setColor(0x000000);
                        if (mode == 2) {
                            if (centerY > (canvasHeight / 2)) {
                                showTopText = true;
                                topText = mapData.getPlaceName();
                            } else {
                                showBottomText = true;
                                bottomText = mapData.getPlaceName();
                            }
                        } else if ((mode == 0) || (mode == 4)) {
                            showBottomText = true;
                            bottomText = mapData.getPlaceName();
                        }
                    }
                }
            }
            if (metroSelected != -1) {
                g.setClip(scaleDown(-1 * viewX + metroX[metroSelected], zoom) - 7, scaleDown(-1 * viewY + metroY[metroSelected], zoom) - 6, 14, 12);
                g.drawImage(mibIcon, scaleDown(-1 * viewX + metroX[metroSelected], zoom) - 7, scaleDown(-1 * viewY + metroY[metroSelected], zoom) - 6, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(0x000000);
                if (centerY > (canvasHeight / 2)) {
                    showTopText = true;
                    topText = "м. "+metroNames[metroSelected];
                } else {
                    showBottomText = true;
                    bottomText = "м. "+metroNames[metroSelected];
                }
            }
                computeSpeed(viewX + scaleUp(centerX, zoom), viewY + scaleUp(centerY, zoom));
        }
        
        // Viewing the current tracker with flags set clears its unread count, which removes it
        // from the unread list drawn below.
        if (trackerList.current >= 0) {
            if (trackerList.flags[trackerList.current] > 0) {
                trackerList.unreadCounts[trackerList.current] = 0;
            }
        }
        // The current tracker's name, day.month, hours:minutes and altitude go in the top label;
        // the date part is added only when a date is known.
        if ((mode == 0) || (mode == 4) || (mode == 1) || (mode == 2)) {
            for (int a = 0; a < trackerList.count; a++) {
                int clamped = 0;
                if (
                    (((mode == 0) || (mode == 1) || (mode == 2)) && (trackerList.flags[a] > 0) && (trackerList.current == a))
                    || (((mode == 4) || (mode == 1) || (mode == 2)) && (trackerList.current == a)))
                {
                    // Any label already placed at the top moves to the bottom so the tracker line
                    // can take the top.
                    if (showTopText) {
                        showBottomText = true;
                        bottomText = topText;
                    }
                    topText = trackerList.names[a] + " ";
                    if (trackerList.dates[a] > 0) {
                        topText += formatDayMonth(trackerList.dates[a]) + " " + formatTimeShort(trackerList.times[a]) + " ";
                        topText += trackerList.altitudes[a];
                    }
                    showTopText = true;
                }

                // With showAllObjects every located tracker with flags gets an arrow; otherwise
                // only the current one does. In mode 4 the current tracker is shown even without
                // flags.
                if ((((mode == 0) || (mode == 1) || (mode == 2)) && (trackerList.located[a] > 0) && (trackerList.flags[a] > 0) && showAllObjects)
                    || (((mode == 0) || (mode == 1) || (mode == 2)) && (trackerList.located[a] > 0) && (trackerList.flags[a] > 0) && (trackerList.current == a) && !showAllObjects)
                    || (((mode == 4) || (mode == 1) || (mode == 2)) && (trackerList.located[a] > 0) && (trackerList.current == a)))
                {
                    // A tracker on or past a map edge is pinned 10 screen pixels inside that edge
                    // and framed by a 15-pixel square with a white 13-pixel interior. Example at
                    // zoom 0 with scale 8: x <= 0 becomes 80 map units.
                    int x = trackerList.mapX[a];
                    int y = trackerList.mapY[a];
                    if (x <= 0) {
                        x = scaleUp(10, zoom);
                        clamped = 1;
                    } else if (x >= mapWidth) {
                        x = mapWidth - scaleUp(10, zoom);
                        clamped = 1;
                    }
                    if (y <= 0) {
                        y = scaleUp(10, zoom);
                        clamped = 1;
                    } else if (y >= mapHeight) {
                        y = mapHeight - scaleUp(10, zoom);
                        clamped = 1;
                    }
                    if (clamped != 0) {                            
                        g.fillRect(scaleDown(-1 * viewX + x, zoom) - 7, scaleDown(-1 * viewY + y, zoom) - 7, 15, 15);
                        g.setColor(0xFFFFFF);
                        g.fillRect(scaleDown(-1 * viewX + x, zoom) - 6, scaleDown(-1 * viewY + y, zoom) - 6, 13, 13);
                        g.setColor(0x000000);
                    }
                    // arrowIcon is a sheet of 11-pixel frames. The low two bits of headings pick the
                    // column and the next two the row. Example: heading 6 gives column 2, row 1,
                    // an offset of -22, -11.
                    g.setClip(scaleDown(-1 * viewX + x, zoom) - 5, scaleDown(-1 * viewY + y, zoom) - 5, 11, 11);
                    g.drawImage(arrowIcon, 
                            scaleDown(-1 * viewX + x, zoom) - 5 - (trackerList.headings[a]&3)*11,
                            scaleDown(-1 * viewY + y, zoom) - 5 - ((trackerList.headings[a]>>2)&3)*11,
                            Graphics.TOP | Graphics.LEFT);
                    // Trackers with clock 0 get an extra 7x7 badge from sheet column 8 at the upper-left
                    // of the arrow.
                    if (trackerList.clocks[a] == 0) {
                        g.setClip(scaleDown(-1 * viewX + x, zoom) - 10, scaleDown(-1 * viewY + y, zoom) - 10, 7, 7);
                        g.drawImage(iconSheet, scaleDown(-1 * viewX + x, zoom) -10 - (8*12), scaleDown(-1 * viewY + y, zoom) - 10, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // Legend icons stack down the left edge in 12-pixel rows. legendRow counts them, and
        // drawLegendIcon continues the same stack.
        legendRow = 0;
        if (mode == 1) {
            g.setClip(1, 1 + (legendRow * 12), 12, 12);
            g.drawImage(iconSheet, 1, 1 + (legendRow * 12), Graphics.TOP | Graphics.LEFT);
            legendRow++;
        }
        if (mode == 2) {
            g.setClip(1, 1 + (legendRow * 12), 12, 12);
            g.drawImage(iconSheet, -11, 1 + (legendRow * 12), Graphics.TOP | Graphics.LEFT);
            legendRow++;
        }
        if (mode == 4) {
            g.setClip(1, 1 + (legendRow * 12), 12, 12);
            g.drawImage(iconSheet, -71, 1 + (legendRow * 12), Graphics.TOP | Graphics.LEFT);
            legendRow++;
        }
        // In mode 0 with a current tracker, one icon shows that autoplay is running. If autoplay
        // is off, it shows instead that more than one tracker is active, which is when # can start
        // autoplay.
        int active = trackerList.countActive();
        if (mode == 0 && trackerList.current >= 0) {
            if (autoPlay) {
                g.setClip(1, 1 + (legendRow * 12), 12, 12);
                g.drawImage(iconSheet, -59, 1 + (legendRow * 12), Graphics.TOP | Graphics.LEFT);
                legendRow++;
            } else
            if (active > 1) {
                g.setClip(1, 1 + (legendRow * 12), 12, 12);
                g.drawImage(iconSheet, -47, 1 + (legendRow * 12), Graphics.TOP | Graphics.LEFT);
                legendRow++;
            }
        }
        if (trackerList.current >= 0) {
            if (mode == 0) {
                // Flag bits map to legend icons. Bit 3 gives 6. Bit 0 gives 3, or 2 when bit 2 is
                // also set. Bit 1 gives 5, or 4 with bit 2. Bit 4 gives 11.
                byte flags = trackerList.flags[trackerList.current];
                if ((flags & 8) == 8) drawLegendIcon(g, 6);
                if ((flags & 5) == 1) drawLegendIcon(g, 3);
                if ((flags & 5) == 5) drawLegendIcon(g, 2);
                if ((flags & 6) == 2) drawLegendIcon(g, 5);
                if ((flags & 6) == 6) drawLegendIcon(g, 4);
                if ((flags & 16) == 16) drawLegendIcon(g, 11);
            }
            // The last message type also indexes the icon set; 0 and values above 12 draw nothing.
            if (trackerList.messageTypes[trackerList.current] != 0) {
                if ((mode == 0) || (mode == 4)) {
                    drawLegendIcon(g, trackerList.messageTypes[trackerList.current]);
                }
            }
        }
        // handleSms sets errorShown for a message it cannot use. setMode, each worker command and
        // each new SMS clear it.
        if (errorShown) {
            g.setClip(1, 1 + (legendRow * 12), 12, 12);
            g.drawImage(iconSheet, -83, 1 + (legendRow * 12), Graphics.TOP | Graphics.LEFT);
            legendRow++;
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);

        // The minimap sits in the top-right corner: the outer box is the whole map divided by
        // scaleDivisor, and the inner box is the part on screen. Example: mapWidth 4000 gives a
        // 32-pixel outline. At zoom 0 with scale 16, a 128-pixel screen covers 2048 units, giving
        // a 16-pixel inner box.
        if (showMiniMap) {
            g.setColor(0x000000);
            g.drawRect(canvasWidth - mapWidth / scaleDivisor, 0, mapWidth / scaleDivisor, mapHeight / scaleDivisor);
            minimapW = scaleUp(canvasWidth, zoom) / scaleDivisor;
            minimapH = scaleUp(canvasHeight, zoom) / scaleDivisor;
            minimapX = canvasWidth - mapWidth / scaleDivisor + viewX / scaleDivisor;
            minimapY = viewY / scaleDivisor;
            // Trims the inner box by one pixel when it would reach past the bottom of the outline.
            if ((minimapY + minimapH) > (mapHeight / scaleDivisor)) {
                minimapH -= 1;
            }
            // Keeps the left edge of the inner box inside the outline.
            boolean cmp = minimapX < (canvasWidth - mapWidth / scaleDivisor);
            if (cmp) {
                minimapX = canvasWidth - mapWidth / scaleDivisor;
            }
            g.drawRect(minimapX, minimapY, minimapW, minimapH);            
        }

        if (showTopText) {
            app.textRenderer.drawLabel(g, topText, canvasWidth / 2, 0, true, 0xFFFFEE, false);
        }
        if (showBottomText) {
            app.textRenderer.drawLabel(g, bottomText, canvasWidth / 2, canvasHeight - 13, true, 0xFFFFEE, true);    
        }

        // Shown while the worker swaps maps; mapIndex already points at the map being loaded.
        if (loading) {
            app.textRenderer.drawLabel(g, "Загрузка. " + mapNames[mapIndex], getWidth() / 2, getHeight() / 2, true, 0xFFFFEE, true);
        }

        hasUnread = false;
        if (mode != 1) {
            // Pick the two most recent trackers with unread messages.
            int secondIndex = -1;
            // The comparisons use >=, so among equal times the later index becomes newest and
            // the previous newest drops to second.
            int unreadTrackers = 0;
            long newest = 0;
            long secondNewest = 0;
            newestUnreadIndex = -1;
            for (int a = 0; a < trackerList.count; a++) {
                if (trackerList.unreadCounts[a] > 0) {
                    unreadTrackers++;
                    if (trackerList.times[a] >= newest) {
                        secondIndex = newestUnreadIndex;
                        secondNewest = newest;
                        newestUnreadIndex = a;
                        newest = trackerList.times[a];
                    } else if (trackerList.times[a] >= secondNewest) {
                        secondNewest = trackerList.times[a];
                        secondIndex = a;
                    }
                }
            }
            if (unreadTrackers > 0) {
                hasUnread = true;
            }
            // Names end 13 pixels from the right edge, with their message icon in the last 12
            // pixels. Rows go upward from 32 pixels above the bottom, and the newest name sits
            // above the second newest.
            int rowY = getHeight() - 20;
            // Only two names fit; three or more unread trackers add an extra icon in the bottom
            // row.
            if (unreadTrackers > 2) {
                g.setClip(getWidth() - 12, rowY, 12, 12);
                g.drawImage(iconSheet, getWidth() - 12 - (9 * 12), rowY, Graphics.TOP | Graphics.LEFT);
            }
            rowY -= 12;
            if (secondIndex >= 0) {
                app.textRenderer.drawText(g, trackerList.names[secondIndex], getWidth() - 13, rowY, false, false);
                drawIconAt(g, trackerList.messageTypes[secondIndex], getWidth() - 12, rowY);
                rowY -= 12;
            }
            if (newestUnreadIndex >= 0) {
                app.textRenderer.drawText(g, trackerList.names[newestUnreadIndex], getWidth() - 13, rowY, false, false);
                drawIconAt(g, trackerList.messageTypes[newestUnreadIndex], getWidth() - 12, rowY);
            }
            g.setClip(0, 0, canvasWidth, canvasHeight);
        }
        
        if (mode == 2) {
            g.setColor(0x000000);
            g.drawLine(centerX - 6, centerY, centerX + 6, centerY);
            g.drawLine(centerX, centerY - 6, centerX, centerY + 6);
        }

        // The zoom rectangle is drawn two pixels thick. Its size is the part of the screen that
        // fills the whole screen after zoomIn.
        if (mode == 1) {
            g.setColor(0xFF0000);
            g.drawRect(cursorX, cursorY, canvasWidth/zoomFactors[zoom], canvasHeight/zoomFactors[zoom]);
            g.drawRect(cursorX + 1, cursorY + 1, (canvasWidth/zoomFactors[zoom]) - 2, (canvasHeight/zoomFactors[zoom]) - 2);
        }
        redrawAll = false;
        if (showScaleBar) {
            g.setColor(0x000000);
            int rx = 14;
            // The label is scaleMeters times the zoom's scale, so scaleMeters 50 at zoom 1 (scale
            // 4) prints 200. The bar runs from x 16 to 34 at y 35, with ticks at both ends and the
            // middle.
            app.textRenderer.drawText(g, (scaleUp(scaleMeters, zoom)) + "", rx + 2, scaleBarWidth, false, true);
            g.drawLine(rx + 2, 35, rx + scaleBarWidth, 35);
            g.drawLine(rx + 2, 33, rx + 2, 37);
            g.drawLine(rx + (scaleBarWidth / 2) + 1, 34, rx + (scaleBarWidth / 2) + 1, 36);
            g.drawLine(rx + scaleBarWidth, 33, rx + scaleBarWidth, 37);
        }
        System.gc();
        // Labels are cleared after each paint, so a label stays visible only while the code above
        // keeps setting it.
        showTopText = false;
        showBottomText = false;
    }

    /**
     * Values outside 1 to 12 draw nothing and do not use a legend row.
     */
    public void drawLegendIcon(Graphics g, int index) {
        if ((index >= 1) && (index <= 12)) {
            drawIconAt(g, index, 1, 1 + (legendRow * 12));
            legendRow++;
        }
    }
    /**
     * Uses the same sheet layout as iconFrames: index 1 comes from the first row at offset -36,
     * and 2 to 12 come from the second row, 12 pixels apart. The clip is left set, so callers
     * reset it.
     */
    public void drawIconAt(Graphics g, int index, int x, int y) {
        if (index == 1) {
            g.setClip(x, y, 12, 12);
            g.drawImage(iconSheet, x - 36, y, Graphics.TOP | Graphics.LEFT);
        } else if (index >= 2 && index <= 12) {
            g.setClip(x, y, 12, 12);
            g.drawImage(iconSheet, x - ((index - 2) * 12), y - 12, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Distributes every segment into the grid cells it touches.
    public void buildCellIndex() {
        int currentRecord;
        int x1, y1, x2, y2, cellX1, cellY1, cellX2, cellY2;
        // Counts are reset and arrays reallocated for every cell with a positive capacity. A cell
        // with capacity 0 gets no array, so no segment may land in it.
        for (int iy = 0; iy < gridRows; iy++) {
            for (int ix = 0; ix < gridCols; ix++) {
                cellCounts[ix][iy] = 0;
                if (cellCapacity[iy][ix] > 0) {
                    // Each cell's array length comes from cellCapacity, which must be at least the
                    // number of segments the loop below puts into that cell. Note that cellCapacity is
                    // indexed [row][col] while cellItems is indexed [col][row].
                    cellItems[ix][iy] = new short [cellCapacity[iy][ix]];
                }
            }
        }
        int a = 0;
        for (currentRecord = 0; currentRecord < mapData.segmentCount; currentRecord++) {
            // Progress advances ten times over the loop, once per tenth of the segments.
            if ((currentRecord % (mapData.segmentCount / 10)) == 0) {
                app.splashCanvas.advanceProgress(4);
            }
            // The variables are reused. After these four lines, y1 and y2 hold the start node's x
            // and y, and x1 and x2 hold the end node's x and y. The segmentsIntersect calls below
            // pass them in that order.
            x1 = mapData.startNode(currentRecord);
            x2 = mapData.endNode(currentRecord);
            y1 = mapData.nodeX(x1);
            y2 = mapData.nodeY(x1);
            x1 = mapData.nodeX(x2);
            x2 = mapData.nodeY(x2);
            // These are the cells of the two endpoints; coordinates past the last column or row
            // fall into that last cell.
            cellX1 = y1 / cellWidth;
            cellY1 = y2 / cellHeight;
            if (cellX1 > (gridCols - 1)) {
                cellX1 = gridCols - 1;
            }
            if (cellY1 > (gridRows - 1)) {
                cellY1 = gridRows - 1;
            }

            cellX2 = x1 / cellWidth;
            cellY2 = x2 / cellHeight;

            if (cellX2 > (gridCols - 1)) {
                cellX2 = gridCols - 1;
            }
            if (cellY2 > (gridRows - 1)) {
                cellY2 = gridRows - 1;
            }
            // A segment whose endpoints are in the same or neighbouring cells is stored only in
            // one or both endpoint cells, as no other cell lies between them.
            if (
                (Math.abs(cellX2 - cellX1) < 2) && (Math.abs(cellY2 - cellY1) < 2)
            ) {
                cellItems[cellX1][cellY1][cellCounts[cellX1][cellY1]] = (short)currentRecord;
                cellCounts[cellX1][cellY1]++;
                a++;
                if ((cellX1 != cellX2) || (cellY1 != cellY2)) {
                    cellItems[cellX2][cellY2][cellCounts[cellX2][cellY2]] = (short)currentRecord;
                    cellCounts[cellX2][cellY2]++;
                    a++;
                }
            } else {
                // Longer segments go into both endpoint cells, then into every other cell of their
                // bounding box that the segment crosses, tested against the cell's two diagonals.
                cellItems[cellX1][cellY1][cellCounts[cellX1][cellY1]] = (short)currentRecord;
                cellCounts[cellX1][cellY1]++;
                a++;
                cellItems[cellX2][cellY2][cellCounts[cellX2][cellY2]] = (short)currentRecord;
                cellCounts[cellX2][cellY2]++;
                a++;
                for (int ix = Math.min(cellX1, cellX2); ix <= Math.max(cellX1, cellX2); ix++) {
                    for (int iy = Math.min(cellY1, cellY2); iy <= Math.max(cellY1, cellY2); iy++) {
                        if (((ix != cellX1) || (iy != cellY1)) && ((ix != cellX2) || (iy != cellY2))) {
                            int zx = 1;
                            int zy = 1;
                            // When an endpoint is in the last column or row, the test box reaches
                            // 10 cells in that direction instead of 1.
                            if ((cellX1 == (gridCols - 1)) || (cellX2 == (gridCols - 1))) zx = 10;
                            if ((cellY1 == (gridRows - 1)) || (cellY2 == (gridRows - 1))) zy = 10;
                            if (
                                   segmentsIntersect(y1, y2, x1, x2,
                                    ix * cellWidth, iy * cellHeight, (ix + zx) * cellWidth, (iy + zy) * cellHeight
                                )
                                
                                || segmentsIntersect(y1, y2, x1, x2,
                                    (ix + zx) * cellWidth, iy * cellHeight, ix * cellWidth, (iy + zy) * cellHeight
                                )
                            ) {
                                cellItems[ix][iy][cellCounts[ix][iy]] = (short)currentRecord;
                                cellCounts[ix][iy]++;
                                a++;
                            }
                        }
                    }
                }                
            }
        }
    }

    /**
     * Converts map units to screen pixels at a zoom level. Integer division truncates toward zero,
     * so at scale 8 both 15 and -15 come out with magnitude 1.
     */
    private int scaleDown(int value, int zoomLevel) {
        return value / zoomScales[zoomLevel];
    }

    /**
     * Converts screen pixels to map units; 50 pixels at zoom 2 (scale 2) are 100 map units.
     */
    private int scaleUp(int value, int zoomLevel) {
        return value * zoomScales[zoomLevel];
    }

    
    /**
     * Draws one segment, or, with draw false, passes its pieces to addNearbyPoint. The running
     * point is kept in tmpX, tmpY, tmpNextX and tmpNextY, fields shared with the rest of the
     * class.
     */
    public void drawRecord(Graphics g, int id, byte lineType, boolean draw, boolean followShapes) {
        int next;
        
        startNode = mapData.startNode(id);
        // Each node is 3 bytes holding two 12-bit values. x is the first byte plus the high nibble
        // of the second; y is the low nibble of the second plus the third byte. Example: bytes
        // 0x12, 0x34, 0x56 give x 0x123 (291) and y 0x456 (1110).
        tmpX = (-1 * viewX + (((mapData.nodeData[startNode * 3] & 0xFF) << 4 ^ (mapData.nodeData[(startNode * 3) + 1] & 0xF0) >>> 4))) / zoomScales[zoom];
        tmpY = (-1 * viewY + (((mapData.nodeData[(startNode * 3) + 1] & 0x0F) << 8 ^ (mapData.nodeData[(startNode * 3) + 2] & 0xFF)))) / zoomScales[zoom];
    
        // Shape points are followed only when followShapes is set; otherwise the segment is a
        // straight line from start node to end node.
        if (followShapes && mapData.hasShapePoints(id)) {
            // seekAddNode selects this segment's shape points. recordLength / 3 of them are read,
            // and each piece starts where the previous one ended.
            mapData.seekAddNode(id);
            for (next = 0; next < mapData.recordLength / 3; next++) {
                tmpNextX = (-1 * scaleDown(viewX, zoom)) + (scaleDown(mapData.getAddNodeX(next), zoom));
                tmpNextY = (-1 * scaleDown(viewY, zoom)) + (scaleDown(mapData.getAddNodeY(next), zoom));
                // With draw false nothing is drawn; each piece is only tested against the
                // crosshair.
                if (!draw) {
                    addNearbyPoint(tmpX, tmpY, tmpNextX, tmpNextY, id);
                } else {
                    g.drawLine(tmpX, tmpY, tmpNextX, tmpNextY);
                }
                tmpX = tmpNextX;
                tmpY = tmpNextY;
            }
        }

        // The last piece runs to the end node, from the last shape point or, with no shape points,
        // from the start node.
        endNode = mapData.endNode(id);

        tmpNextX = (-1 * viewX + (((mapData.nodeData[endNode * 3] & 0xFF) << 4 ^ (mapData.nodeData[(endNode * 3 ) + 1] & 0xF0) >>> 4))) / zoomScales[zoom];
        tmpNextY = (-1 * viewY + (((mapData.nodeData[(endNode * 3) + 1] & 0x0F) << 8 ^ (mapData.nodeData[(endNode * 3) + 2] & 0xFF)))) / zoomScales[zoom];

        if (!draw) {
            addNearbyPoint(tmpX, tmpY, tmpNextX, tmpNextY, id);
        } else {
            g.drawLine(tmpX, tmpY, tmpNextX, tmpNextY);
        }
    }
    
    /**
     * A piece counts when it crosses either 7-pixel arm of the crosshair centred at centerX,
     * centerY.
     */
    public void addNearbyPoint(int x1, int y1, int x2, int y2, int id) {
        boolean itemFound = false;
        boolean standalone = false;
        byte a;

        itemFound = segmentsIntersect(x1, y1, x2, y2, centerX - 3, centerY, centerX + 3, centerY);
        if (!itemFound) {
            itemFound = segmentsIntersect(x1, y1, x2, y2, centerX, centerY - 3, centerX, centerY + 3);
        }
        if (itemFound) {
            // Duplicates are skipped: a street that is already listed, or the same standalone
            // segment, adds nothing.
            for (a = 0; a < pointCount; a++) {
                if (!nearbyIsRecord[a] && nearbyPoints[a] == mapData.streetOf(id)) {
                    return;
                } if (nearbyIsRecord[a] && nearbyPoints[a] == id) {
                    return;
                }
            }
            // Beyond 20 entries, further hits are ignored. Standalone segments are listed by
            // segment id and others by street id, so one entry covers a whole street.
            if (pointCount < 20) {
                standalone = mapData.isStandaloneSegment(id);
                if (standalone) {
                    nearbyPoints[pointCount] = (short)id;
                    nearbyIsRecord[pointCount] = true;
                } else {
                    nearbyPoints[pointCount] = mapData.streetOf(id);
                    nearbyIsRecord[pointCount] = false;
                }
                pointCount++;
            }
        }
    }

    /**
     * Draws every segment of one street found in the cell range; a segment listed in several cells
     * is drawn once per cell. Callers pass the cell bounds as bytes.
     */
    public void drawRecordsOfType(
            Graphics g, short street, byte xMin, byte yMin, byte xMax, byte yMax, byte lineType, boolean followShapes) 
    {
        for (int ix = xMin; ix <= xMax; ix++) {
            for (int iy = yMin; iy <= yMax; iy++) {
                for (int a = 0; a < cellCounts[ix][iy]; a++) {
                    if (mapData.streetOf(cellItems[ix][iy][a]) == street) {
                        drawRecord(g, cellItems[ix][iy][a], lineType, true, followShapes);
                    }
                }
            }
        }
    }

    /**
     * Each key is matched both as a digit and as a game action, so the keypad and the joystick
     * behave alike. Any handled key sets action, which leads to one repaint at the end.
     */
    public void keyPressed(int keyCode) {
        boolean action = false;
        int key = getGameAction(keyCode);
                if (keyCode == Canvas.KEY_NUM2 || key == UP) {
                    action = panUp();
                } 
                if (keyCode == Canvas.KEY_NUM8 || key == DOWN) {
                    action = panDown();
                } 
                if (keyCode == Canvas.KEY_NUM4 || key == LEFT) {
                    action = panLeft();
                } 
                if (keyCode == Canvas.KEY_NUM6 || key == RIGHT) {
                    action = panRight();
                } 

                // 5 or fire zooms in on the rectangle in mode 1, or moves to the next crosshair
                // candidate in mode 2.
                if (keyCode == Canvas.KEY_NUM5 || key == FIRE) {
                    action = true;
                    stepSelection();
                } 
                // 1 opens the zoom rectangle while a closer level remains (zoom below 3). In mode
                // 1 it closes the rectangle instead, since setMode(1) toggles.
                if (keyCode == Canvas.KEY_NUM1 && canZoomIn()) {
                    setMode(1);
                    action = true;
                } 
                if (keyCode == Canvas.KEY_NUM3) {
                    action = true;
                    zoomOut();
                } 

                // 7 steps back. In mode 0 it moves to the previous tracker and recentres on it. In
                // mode 4 it moves to the previous stored message, which is applied to the tracker
                // like a new report.
                if (keyCode == Canvas.KEY_NUM7) {
                    action = true;
                    if (mode == 0) {
                        trackerList.selectPrevious();
                        if (trackerList.current >= 0) {
                            setSelectedPoint(trackerList.current);
                            refreshSelection();
                        }
                    } else if ((mode == 4) && !smsStore.empty) {
                                int trackIndex;
                        // The loop stops only on a slot whose type is non-zero, so it runs only
                        // when smsStore.empty is false. It wraps across capacity.
                        do {
                            smsStore.selectedIndex--;
                            if (smsStore.selectedIndex < 0) { 
                                smsStore.selectedIndex = smsStore.capacity-1;
                            }
                        } while (smsStore.msgTypes[smsStore.selectedIndex] == 0);
                        // The chosen message goes through applyStatus as if it had just arrived.
                        // setSelectedPoint updates pointX and pointY, but the view is not
                        // recentred here.
                        int selected = smsStore.selectedIndex;
                        convertCoords(smsStore.longitudeMicro[selected], smsStore.latitudeMicro[selected]);
                        trackIndex = this.trackerList.applyStatus(smsStore.currentPhone, (short)pointX, (short) pointY,
                                smsStore.latitudeMicro[selected], smsStore.longitudeMicro[selected],
                                smsStore.angles[selected], smsStore.clocks[selected],
                                smsStore.dates[selected], smsStore.times[selected],
                                smsStore.altitudes[selected], smsStore.msgTypes[selected]
                            );
                        this.trackerList.current = trackIndex;
                        setSelectedPoint(trackIndex);
                    }
                } 

                // 9 mirrors 7 in the forward direction, wrapping from the last slot to 0.
                if (keyCode == Canvas.KEY_NUM9) {
                    action = true;
                    if (mode == 0) {
                        trackerList.selectNext();
                        if (trackerList.current >= 0) {
                            setSelectedPoint(trackerList.current);
                            refreshSelection();
                    }
                    } else if ((mode == 4) && !smsStore.empty) {
                        int trackIndex;
                        do {
                            smsStore.selectedIndex++;
                            if (smsStore.selectedIndex >= smsStore.capacity) { 
                                smsStore.selectedIndex = 0;
                            }
                        } while (smsStore.msgTypes[smsStore.selectedIndex] == 0);
                        int selected = smsStore.selectedIndex;
                        convertCoords(smsStore.longitudeMicro[selected], smsStore.latitudeMicro[selected]);
                        trackIndex = this.trackerList.applyStatus(smsStore.currentPhone, (short)pointX, (short) pointY,
                                smsStore.latitudeMicro[selected], smsStore.longitudeMicro[selected],
                                smsStore.angles[selected], smsStore.clocks[selected],
                                smsStore.dates[selected], smsStore.times[selected],
                                smsStore.altitudes[selected], smsStore.msgTypes[selected]
                            );
                        this.trackerList.current = trackIndex;
                        setSelectedPoint(trackIndex);
                    }
                } 

            // 0 toggles crosshair mode, except while the zoom rectangle is open.
            if (keyCode == Canvas.KEY_NUM0) {
                if (mode != 1) {
                    setMode(2);
                }
                action = true;
            } 
            // The star key opens the tracker list.
            if (keyCode == Canvas.KEY_STAR) {
                trackerList.refreshList();
                action = true;
            } 

            if (keyCode == Canvas.KEY_POUND) {
                // With unread trackers, # jumps to the newest one and clears its count, leaving
                // mode 4 first. Otherwise it toggles autoplay, which needs at least two active
                // items and a period of at least 3 seconds. The first step runs immediately on the
                // timer thread.
                if ((mode != 1) && hasUnread && (newestUnreadIndex >= 0)) {
                    autoPlay = false;
                    stopAutoPlay();
                    if (mode == 4) {
                        trackerList.restoreItem(-1);
                        setMode(0);
                    }
                    trackerList.current = newestUnreadIndex;
                    trackerList.unreadCounts[newestUnreadIndex] = 0;
                } else if (mode != 4) {
                    autoPlay = !autoPlay;
                    if (trackerList.countActive() < 2) {
                        autoPlay = false;
                    }

                    if (autoPlay) {
                        if (autoPlayPeriod < 3) {
                            autoPlayPeriod = 3;
                        }
                        // A new Timer is created for each start. The period is autoPlayPeriod
                        // seconds converted to milliseconds, so the default 20 gives 20000.
                        autoTimer = new Timer();
                        autoTimer.schedule(new TimerTask() {
                                public void run() {
                                    autoPlayStep();
                                }
                            }, 0L, autoPlayPeriod * 1000);
                    } else {
                        stopAutoPlay();
                    }
                }
                action = true;
            }
            if (action) {
                repaint();
            }       
    }

    /**
     * autoPlay is cleared first, which also hides its legend icon. The catch covers the case where
     * no timer has been created yet.
     */
    public void stopAutoPlay() {
        autoPlay = false;
        try {
            autoTimer.cancel();
        } catch(Exception ex) {
        }
    }

    /**
     * Removes every mode-dependent command before adding the set for the new mode; in MIDP,
     * removing a command the canvas does not have does nothing. Mode 1 offers only back and
     * select, and mode 4 only back and history.
     */
    public void setMenuMode(byte modeCode) {
        removeCommand(nextMapCommand);
        removeCommand(exitCommand);
        removeCommand(helpCommand);
        removeCommand(pointerCommand);
        removeCommand(settingsCommand);
        removeCommand(objectsCommand);
        removeCommand(searchCommand);
        removeCommand(unregisterCommand);
        removeCommand(aboutCommand);
        removeCommand(mapMenuCommand);
        removeCommand(historyCommand);
        removeCommand(backCommand);
        removeCommand(viewCommand);
        removeCommand(selectCommand);
        if (modeCode == 0) {
            if (mapCount > 1) {
                addCommand(nextMapCommand);
            }
            addCommand(exitCommand);
            addCommand(helpCommand);
            addCommand(pointerCommand);
            addCommand(settingsCommand);
            addCommand(objectsCommand);
            addCommand(searchCommand);
            addCommand(aboutCommand);
            addCommand(mapMenuCommand);
            addCommand(unregisterCommand);
        } else if (modeCode == 1) {
            this.addCommand(this.backCommand);
            this.addCommand(this.selectCommand);
        } else if (modeCode == 2) {
            addCommand(this.backCommand);
            addCommand(this.viewCommand);
            addCommand(this.helpCommand);
            addCommand(this.settingsCommand);
            addCommand(this.objectsCommand);
            addCommand(this.searchCommand);
            addCommand(this.aboutCommand);
            addCommand(this.mapMenuCommand);
        } else if (modeCode == 4) {
            addCommand(this.backCommand);
            addCommand(this.historyCommand);
        }
    }

    /**
     * Modes 1 and 2 toggle: asking for the current one returns to the mode saved on entry. Example
     * starting from 0: setMode(2) saves 0, setMode(1) saves 2, the next setMode(1) returns to 2
     * without touching savedMode, and setMode(2) then returns to 0.
     */
    public void setMode(int mode) {
        errorShown = false;
        switch (mode) {
            case 0: 
                    this.mode = 0;
                setMenuMode(this.mode);
                break;
            case 1:
                if (this.mode == 1) setMode(prevMode);
                else { 
                    prevMode = this.mode;
                    this.mode = 1;
                    setMenuMode(this.mode);
                }
                break;
            case 2: 
                if (this.mode == 2) { 
                    setMode(savedMode);
                } else { 
                    // Entering crosshair mode from the zoom rectangle keeps the older savedMode,
                    // so leaving crosshair mode does not return to mode 1.
                    if (this.mode != 1) savedMode = this.mode;
                    this.mode = 2;
                    setMenuMode(this.mode);
                } 
                break;
            case 4:
                this.mode = 4;
                setMenuMode(this.mode);
                break;
            default:
                break;
        }
    }
    
    /**
     * Moves the view to the rectangle's corner and steps one level closer, so the rectangle now
     * fills the screen. Example at zoom 0 (scale 8) with cursorX 32: viewX grows by 256, and at
     * scale 4 the screen spans 512 units, the rectangle's 64 pixels times 8. The zoom change alone
     * makes paint rebuild the buffer.
     */
    private void zoomIn() {
        viewX += scaleUp(cursorX, zoom);
        viewY += scaleUp(cursorY, zoom);
        zoom++;
        // Leaves rectangle mode for whichever mode was active before it.
        setMode(prevMode);
        cursorX = canvasWidth / 2 - (canvasWidth / zoomFactors[zoom]) / 2;
        cursorY = canvasHeight / 2 - (canvasHeight / zoomFactors[zoom]) / 2;
    }

    /**
     * Moves the view back, then clamps it to the map; when zoomFactors is 2 the old centre stays
     * in place. Example at zoom 1 (scale 4) with width 128: viewX drops by 256, and at scale 8 the
     * new centre is viewX - 256 + 512, the same as the old viewX + 256.
     */
    private void zoomOut() {
        if (zoom > 0) {
            viewX -= (zoomFactors[zoom - 1] / 2) * scaleUp(canvasWidth/2, zoom);
            viewY -= (zoomFactors[zoom - 1] / 2) * scaleUp(canvasHeight/2, zoom);
            zoom--;

            if (viewX < 0) {
                viewX = 0;
            }
            if (viewY < 0) {
                viewY = 0;
            }
            if (viewX > (mapWidth - scaleUp(canvasWidth, zoom))) {
                viewX = mapWidth - scaleUp(canvasWidth, zoom);
            }
            if (viewY > (mapHeight - scaleUp(canvasHeight, zoom))) {
                viewY = mapHeight - scaleUp(canvasHeight, zoom);
            }
            // At zoom 0, a map smaller than the screen is pinned to the origin, replacing the
            // negative value the clamp above can produce.
            if (zoom == 0) {
                if (mapWidth < scaleUp(canvasWidth, zoom)) {
                    viewX = 0;
                }
                if (mapHeight < scaleUp(canvasHeight, zoom)) {
                    viewY = 0;
                }
            }
            needsRebuild = true;
        }
    }
    /**
     * Zoom levels run from 0 to 3, one per entry of zoomScales.
     */
    private boolean canZoomIn() {
        if (zoom < 3) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * In mode 0 the view moves panStep screen pixels and stops at the top edge, at most once per
     * redraw because of panLocked. In mode 1 the zoom rectangle moves 8 pixels within the screen.
     * In mode 2 the crosshair moves 4 pixels, and at the screen edge the map pans instead. Returns
     * false when nothing moved.
     */
    private boolean panUp() {
        if ((mode == 0) && !panLocked) {
            if (viewY == 0) {
                return false;
            }
            if (viewY - scaleUp(panStep, zoom) >= 0) {
                viewY -= scaleUp(panStep, zoom);
            } else {
                viewY = 0;
            }
            panLocked = true;
            return true;
        } else if (mode == 1) {
            if (cursorY - 8 >= 0) {
                cursorY -= 8;
                return true;
            } else {
                return false;
            }
        } else if (mode == 2) { 
            if (centerY - 4 >= 0) {
                centerY -= 4;
                return true;
            } else {
                // This local savedMode shadows the field of the same name, which is not touched.
                // mode is set to 0 only for the recursive call.
                byte savedMode = mode;
                mode = 0;
                boolean result = panUp();
                mode = savedMode;
                return result;
            }
        } else {
            return false;
        }
    }
    /**
     * Timer task body: advances to the next tracker and recentres on it.
     */
    public void autoPlayStep() {
        this.trackerList.selectNext();
        if (this.trackerList.current >= 0) {
            setSelectedPoint(this.trackerList.current);
            refreshSelection();
        }
    }
    /**
     * Mirror of panUp. The lower limit for viewY is mapHeight minus the screen height in map
     * units.
     */
    private boolean panDown() {
        if ((mode == 0) && !panLocked) {
            if (viewY == mapHeight - scaleUp(canvasHeight, zoom)) {
                return false;
            }
            if (viewY + scaleUp(panStep, zoom) <= mapHeight - scaleUp(canvasHeight, zoom)) {
                viewY += scaleUp(panStep, zoom);
            } else {
                viewY = mapHeight - scaleUp(canvasHeight, zoom);
            }
            panLocked = true;
            return true;
        } else if (mode == 1) {
            // The rectangle may reach the bottom edge with one pixel of slack.
            if (cursorY + 8 <= canvasHeight - (canvasHeight / zoomFactors[zoom]) + 1) {
                cursorY += 8;
                return true;
            } else {
                return false;
            }
        } else if (mode == 2) { 
            if (centerY + 4 <= canvasHeight) {
                centerY += 4;
                return true;
            } else {
                byte savedMode = mode;
                mode = 0;
                boolean result = panDown();
                mode = savedMode;
                return result;
            }
        
        } else {
            return false;
        }
    }
    /**
     * Mirror of panUp on the x axis.
     */
    private boolean panLeft() {
        if ((mode == 0) && !panLocked) {
            if (viewX == 0) {
                return false;
            }
            if (viewX - scaleUp(panStep, zoom) >= 0) {
                viewX -= scaleUp(panStep, zoom);
            } else {
                viewX = 0;
            }
            panLocked = true;
            return true;
        } else if (mode == 1) {
            if (cursorX - 8 >= 0) {
                cursorX -= 8;
                return true;
            } else {
                return false;
            }
        } else if (mode == 2) { 
            if (centerX - 4 >= 0) {
                centerX -= 4;
                return true;
            } else {
                byte savedMode = mode;
                mode = 0;
                boolean result = panLeft();
                mode = savedMode;
                return result;
            }
        } else {
            return false;
        }
    }
    /**
     * Mirror of panDown on the x axis.
     */
    private boolean panRight() {
        if ((mode == 0) && !panLocked) {
            if (viewX == mapWidth - scaleUp(canvasWidth, zoom)) {
                return false;
            }
            if (viewX + scaleUp(panStep, zoom) <= mapWidth - scaleUp(canvasWidth, zoom)) {
                viewX += scaleUp(panStep, zoom);
            } else {
                viewX = mapWidth - scaleUp(canvasWidth, zoom);
            }
            panLocked = true;
            return true;
        } else if (mode == 1) {
            if (cursorX + 8 <= canvasWidth - (canvasWidth/zoomFactors[zoom]) + 1) {
                cursorX += 8;
                return true;
            } else {
                return false;
            }
        } else if (mode == 2) { 
            if (centerX + 4 <= canvasWidth) {
                centerX += 4;
                return true;
            } else {
                byte savedMode = mode;
                mode = 0;
                boolean result = panRight();
                mode = savedMode;
                return result;
            }
        } else {
            return false;
        }
    }
    /**
     * This is the select action: in mode 1 it zooms in on the rectangle, and in mode 2 it moves to
     * the next crosshair candidate.
     */
    private boolean stepSelection() {
        if (mode == 1) {
            zoomIn();
            return true;
        } else if (mode == 2){ 
            pointIndex++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zooms out one level at a time while any scaled box corner lies outside the map, then centres
     * the view on the box and clamps it to the map. Example at zoom 1 with width 128: the box
     * (1000,1000)-(1002,1002) gives viewX = 1001 - 256 = 745. needsRebuild forces a full redraw.
     */
    public void centerViewOn(int x1, int y1, int x2, int y2) {
        boolean itemFound = false;
        // zoomOut stops at zoom 0, so the box is not tested there: the view centres on it anyway.
        while (!itemFound && zoom > 0) {
            if (
                (0 <= scaleDown(x1, zoom))
                && (scaleDown(mapWidth, zoom) >= scaleDown(x1, zoom))
                && (0 <= scaleDown(x2, zoom))
                && (scaleDown(mapWidth, zoom) >= scaleDown(x2, zoom))
                && (0 <= scaleDown(y1, zoom))
                && (scaleDown(mapHeight, zoom) >= scaleDown(y1, zoom))
                && (0 <= scaleDown(y2, zoom))
                && (scaleDown(mapHeight, zoom) >= scaleDown(y2, zoom))
               ) {
                itemFound = true;
            } else {
                zoomOut();
            }
        }
        viewX = ((x1 + x2) / 2) - (scaleUp(canvasWidth, zoom) / 2);
        viewY = ((y1 + y2) / 2) - (scaleUp(canvasHeight, zoom) / 2);
        if (viewX > mapWidth - scaleUp(canvasWidth, zoom)) {
            viewX = mapWidth - scaleUp(canvasWidth, zoom);
        }
        if (viewY > mapHeight - scaleUp(canvasHeight, zoom)) {
            viewY = mapHeight - scaleUp(canvasHeight, zoom);
        }
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        needsRebuild = true;
    }

    /**
     * Recentres only when an endpoint is not strictly inside the view. With shifted set, a
     * 22-map-unit band at the top and bottom also counts as outside, which keeps the box away from
     * those edges.
     */
    public void ensureVisible(int x1, int y1, int x2, int y2, boolean shifted) {
        int shiftY = 0;
        if (shifted) {
            shiftY = 22;
        }
        if ((viewX < x1) && (viewX + scaleUp(canvasWidth, zoom) > x1)
            && (viewX < x2) && (viewX + scaleUp(canvasWidth, zoom) > x2)
            && (viewY + shiftY < y1) && (viewY + (scaleUp(canvasHeight, zoom) - shiftY) > y1)
            && (viewY + shiftY < y2) && (viewY + (scaleUp(canvasHeight, zoom) - shiftY) > y2)) {
        } else {
            centerViewOn(x1, y1, x2, y2);
        }
    }
    
    // True if segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4).
    public boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Solves for the crossing as two fractions, t1 and t2, scaled by 100; both must lie in
        // 0..100. Parallel or collinear segments (d = 0) count as not crossing. Example with
        // (0,0)-(10,0) against (5,-3)-(5,3): d = 60, dt1 = dt2 = 30, t1 = t2 = 50, so the result
        // is true.
        int t1 = 0, t2 = 0;
        int d = (y2 - y1) * (x3 - x4) - (y3 - y4) * (x2 - x1);
        int dt1 = (y2 - y1) * (x3 - x1) - (y3 - y1) * (x2 - x1);
        int dt2 = (y3 - y1) * (x3 - x4) - (y3 - y4) * (x3 - x1);
        if (d != 0) {
            t1 = (dt1 * 100) / d;
            t2 = (dt2 * 100) / d;
            if ((t1 <= 100) && (t1 >= 0) && (t2 >= 0) && (t2 <= 100)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Frames a whole street and keeps it highlighted in red on later paints.
     */
    public void highlightIndex(int index) {
        fitRecordBounds(index, false);
        hasHighlight = true;
        highlightedIndex = index;
        highlightedRecord = -1;
    }
    
    /**
     * Centres on one segment and keeps it highlighted.
     */
    public void highlightRecord(int index) {
        centerOnRecord(index, false);
        hasHighlight = true;
        highlightedIndex = -1;
        highlightedRecord = index;
    }
    
    /**
     * Scans every segment to build the street's bounding box from start and end nodes only, not
     * shape points. If no segment matches, the box stays (20000, 20000)-(0, 0). Without shifted
     * the view is always recentred; with it, the view moves only when the box is not already
     * visible.
     */
    public void fitRecordBounds(int index, boolean shifted) {        
        int x1 = 20000, y1 = 20000, x2 = 0, y2 = 0;
        for (int a = 0; a < mapData.segmentCount; a++) {
            if (mapData.streetOf(a) == index) {                
                if (mapData.nodeX(mapData.startNode(a)) < x1) {
                    x1 = mapData.nodeX(mapData.startNode(a));
                }
                if (mapData.nodeY(mapData.startNode(a)) < y1) {
                    y1 = mapData.nodeY(mapData.startNode(a));
                }
                if (mapData.nodeX(mapData.startNode(a)) > x2) {
                    x2 = mapData.nodeX(mapData.startNode(a));
                }
                if (mapData.nodeY(mapData.startNode(a)) > y2) {
                    y2 = mapData.nodeY(mapData.startNode(a));
                }
                if (mapData.nodeX(mapData.endNode(a)) < x1) {
                    x1 = mapData.nodeX(mapData.endNode(a));
                }
                if (mapData.nodeY(mapData.endNode(a)) < y1) {
                    y1 = mapData.nodeY(mapData.endNode(a));
                }
                if (mapData.nodeX(mapData.endNode(a)) > x2) {
                    x2 = mapData.nodeX(mapData.endNode(a));
                }
                if (mapData.nodeY(mapData.endNode(a)) > y2) {
                    y2 = mapData.nodeY(mapData.endNode(a));
                }
            }
        }
        if (shifted) {
            ensureVisible(x1, y1, x2, y2, false);
        } else {
            centerViewOn(x1, y1, x2, y2);
        }
    }

    public void centerOnRecord(int id, boolean shifted) {
        int x1 = mapData.nodeX(mapData.startNode(id));
        int y1 = mapData.nodeY(mapData.startNode(id));
        int x2 = mapData.nodeX(mapData.endNode(id));
        int y2 = mapData.nodeY(mapData.endNode(id));
        // With shifted set, the view moves only when the segment lies outside the view minus a
        // 22-unit band at the top and bottom.
        if (shifted) {
            ensureVisible(x1, y1, x2, y2, true);
        } else {
            centerViewOn(x1, y1, x2, y2);
        }
    }

    // Maps single-byte Cyrillic (0xC0-0xFF) to Unicode.
    public static String decodeText(String text) {
        char[] imString = text.toCharArray();
        for (int a = 0; a < imString.length; a++) {
            // Example: char 0xC0 becomes U+0410.
            if ((imString[a] >= 0x00C0) && (imString[a] < 0x0100)) {
                imString[a] += 0x0350;
            }
        }
        return new String(imString);
    }

    /**
     * Reads metro.dat from the map's folder. It holds a short station count, an unsigned byte
     * group count, one size byte per group and one int colour per group. Then, for each station,
     * come a length-prefixed name of up to 30 bytes and 3 bytes of packed coordinates. hasMetro 0
     * or a count of 0 means there are no stations.
     */
    private void loadMetroData() {
        if (hasMetro == 0) {
            metroCount = 0;
            return;
        }
        DataInputStream metros = null;
        int pos = 0, length, groupCount = 0;
        String fileName;
        byte[] buf = new byte[30];
        byte b1, b2, b3;
        try {
            fileName = mapPath() + "metro.dat";
            metros = new DataInputStream(this.getClass().getResourceAsStream(fileName));
            if (metros != null) {
                try {
                    metroCount = metros.readShort();
                    if (metroCount == 0) {
                        metros.close();
                        return;
                    }
                    groupCount = metros.readUnsignedByte();
                    metroGroupStart = new int[groupCount];
                    metroGroupSize = new int[groupCount];
                    metroGroupColor = new int[groupCount];
                    metroNames = new String[metroCount];
                    metroX = new short[metroCount];
                    metroY = new short[metroCount];

                    for (int a = 0; a < groupCount; a++) {
                        metroGroupSize[a] = metros.readUnsignedByte();
                    }
                    // Group starts are running sums of the sizes, so sizes 3 and 5 give starts 0
                    // and 3.
                    for (int a = 0; a < groupCount; a++) {
                        metroGroupStart[a] = pos;
                        pos += metroGroupSize[a];
                        metroGroupColor[a] = metros.readInt();
                    }

                    for (int a = 0; a < metroCount; a++) {
                        length = metros.read();

                            metros.readFully(buf, 0, length);
                            metroNames[a] = decodeText(new String(buf, 0, length));

                        b1 = (byte) metros.read();
                        b2 = (byte) metros.read();
                        b3 = (byte) metros.read();
                        // Same 12-bit packing as street nodes.
                        metroX[a] = (short) (0
                                + ((b1 & 0xFF) << 4 ^ (b2 & 0xF0) >> 4)
                            );
                        metroY[a] = (short) (0
                                + ((b2 & 0x0F) << 8 ^ (b3 & 0xFF))
                            );
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                metroCount = 0;
            }
            metros.close();
        } catch (IOException e) {
                metroCount = 0;
        }
        System.gc();
    }
    
    /**
     * Returns the last group whose start is at or below index; with starts 0 and 3, station 4 is
     * in group 1.
     */
    public int metroGroupOf(int index) {
        for (int a = metroGroupStart.length - 1; a >= 0; a--) {
            if (index >= metroGroupStart[a]) {
                return a;
            }
        }
        return 0;
    }

    // Reads the next comma-separated number; a negative start continues after the previous field.
    public void parseField(String s, int start, int decimals, ParseState result) {
        char comma = ',';
        char dot = '.';

        // decimals is the number of fraction digits kept; the fraction is cut or zero-padded to
        // that length.
        result.decimals = decimals;
        int pos = start;
        if (start < 0) { 
            pos = result.position;
        }
        // Past the end of the text, every part is zero and position is left unchanged.
        if (pos >= s.length()) {
            result.fraction = 0;
            result.whole = 0;
            result.value = 0L;
            return;
        }
        int dotPos = -1;
        // The buffer starts with '0', so an empty field parses as 0. Characters other than digits
        // and '.' are skipped, so a minus sign is dropped.
        StringBuffer whole = new StringBuffer("0");
        for (; pos < s.length() && s.charAt(pos) != comma; pos++) {
            if ((s.charAt(pos) >= '0' && s.charAt(pos) <= '9') || s.charAt(pos) == dot) {
                whole.append(s.charAt(pos));
            }
        }
        // Skips the comma; position is where the next call with a negative start will begin.
        pos++;
        result.position = pos;
        dotPos = whole.toString().indexOf(dot);
        String wholeText = whole.toString();
        if (dotPos >= 0) {
            wholeText = wholeText.substring(0, dotPos);
        }
        result.whole = Integer.parseInt(wholeText);
        result.fraction = 0;
        // Example with decimals 2 on '1234.5678': whole is 1234, the fraction is '56' (from '5678'
        // padded, then cut to 2 digits), and value = 56 + 1234 * 100 = 123456.
        if (dotPos >= 0 && decimals > 0) {
            whole.delete(0, dotPos + 1);
            whole.append("00000000000");
            whole.delete(decimals, whole.length());
            result.fraction = Integer.parseInt(whole.toString());
        }

        int mult = 1;
        for (int a = 0; a < decimals; a++) {
            mult *= 10;
        }
        result.value = result.fraction + ((long) result.whole * mult);
    }

    public void handleSms(String from, String body) {
        if (from.startsWith("sms://+")) {
            int pos = 7;
            long phone = Long.parseLong(from.substring(pos, from.indexOf(":", pos)));
            StringBuffer stringBody = new StringBuffer("");
            for (int a2 = 0; a2 < body.length(); a2++) {
                if (body.charAt(a2) != ' ') {
                    stringBody.append(body.charAt(a2));
                }
            }
            String message = stringBody.toString();
            int type = 0;
            int clock = 0;
            int date = 0;
            int time = 0;
            long yMicro = 0L;
            long xMicro = 0L;
            int altitude = 0;
            int angle = 0;
            int satCount = 0;
            int accuracy = 0;
            int signal = 0;
            ParseState t = new ParseState();
            
            errorShown = false;
            try {
                // Position reports get type 1, 7 or 12 by prefix. pos points at the prefix's
                // colon, which parseField skips as a non-digit.
                if (message.startsWith("GPSreport:") || message.startsWith("GPSrestore:")
                    || message.startsWith("GSMrestore:"))
                {
                    if (message.startsWith("GPSreport:")) {
                        type = 1;
                        pos = 9;
                    } else if (message.startsWith("GPSrestore:")) {
                        type = 7;
                        pos = 10;
                    } else if (message.startsWith("GSMrestore:")) {
                        type = 12;
                        pos = 10;
                    }
                    // Fields follow in this order: clock; time as hhmmss with two decimals, giving
                    // hhmmsscc; date as ddmmyy; north and east as degree-minute values with four
                    // minute decimals; satellite count; accuracy; altitude; angle with two
                    // decimals; signal. For example, '5530.1234' as north becomes 55301234.
                    parseField(message, pos, 0, t);
                    clock = (int)t.value;
                    parseField(message, -1, 2, t);
                    time = (int)t.value;
                    parseField(message, -1, 0, t);
                    date = (int)t.value;
                    parseField(message, -1, 4, t);
                    yMicro = t.value;
                    parseField(message, -1, 4, t);
                    xMicro = t.value;
                    parseField(message, -1, 2, t);
                    satCount = (int)t.value;
                    parseField(message, -1, 2, t);
                    accuracy = (int)t.value;
                    parseField(message, -1, 0, t);
                    altitude = (int)t.value;
                    parseField(message, -1, 2, t);
                    angle = (int)t.value;
                    parseField(message, -1, 0, t);
                    signal = (int)t.value;
                    // A report with both coordinates zero is stored as type 8.
                    if ((xMicro == 0) && (yMicro == 0)) {
                        type = 8;
                    }
                } else if (message.startsWith("Warning:RESERVE")) {
                    type = 10;
                } else if (message.startsWith("Warning:Main")) {
                    type = 9;
                } else {
                    // Any other body sets errorShown, which paint shows as a legend icon, and the
                    // message is dropped.
                    errorShown = true;
                    return;
                }
            } catch (Exception ex) {
                System.out.println("ex_1="+ex.toString());
                ex.printStackTrace();
                errorShown = true;
                return;
            }
            lastUpdateType = type;
            try {
                // A missing date is replaced by the current time and date, shifted by
                // timeZoneHours. Otherwise the reported hour and date are shifted by timeZoneHours
                // through a Calendar, so a change of day, month or year carries over: hour 22 with
                // timeZoneHours 3 becomes hour 1 of the next day. Minutes, seconds and
                // centiseconds are kept from the report.
                if (date == 0) {
                    time = currentTimeCode();
                    date = currentDateCode();
                } else {
                    // Shift the reported date and hour into the local time zone.
                    int hours = time / 1000000, day = date / 10000, 
                            month = date % 10000 / 100 - 1, 
                            year = date % 100;
                    // calendar and dateValue are shared fields; they are reset from time 0 before
                    // the fields are set.
                    dateValue.setTime(0L);
                    calendar.setTime(dateValue);
                    calendar.set(Calendar.YEAR, 2000 + year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DATE, day);
                    calendar.set(Calendar.HOUR_OF_DAY, hours);
                    dateValue = calendar.getTime();
                    long adjusted = dateValue.getTime() + timeZoneHours * millisPerHour;
                    dateValue.setTime(adjusted);
                    calendar.setTime(dateValue);
                    hours = calendar.get(Calendar.HOUR_OF_DAY);
                    day = calendar.get(Calendar.DATE);
                    month = calendar.get(Calendar.MONTH);
                    year = calendar.get(Calendar.YEAR) - 2000;
                    time = hours * 1000000 + (time % 1000000);
                    date = day * 10000 + (month + 1) * 100 + year;
                }
            } catch (Exception ex) {
                System.out.println("ex_2=" + ex.toString());
                ex.printStackTrace();
            }
            convertCoords(xMicro, yMicro);
            // Angles are in hundredths of a degree; a value of 36000 or more is taken as 0.
            if (angle >= 360 * 100) {
                angle = 0;
            }
            
            // applyStatus returns the tracker index for the phone. Only an index of 0 or more
            // leads to an entry in the message store.
            int trackIndex = this.trackerList.applyStatus(phone, (short)pointX, (short) pointY,
                    yMicro, xMicro,
                    angle, (byte)clock, date, time, altitude, (byte)type
                );
            if ((type > 0) && (trackIndex >= 0)) {
                smsStore.insertEntry(trackIndex, (short)pointX, (short)pointY, 
                        (byte)clock, date, time, yMicro, xMicro,
                        satCount, accuracy, altitude, angle, (byte)signal, (byte)type
                    );
            }

            // A new position for the current, flagged tracker recentres the map on it, except in
            // mode 4, where a stored message is on show. Anything else only repaints.
            if ((trackIndex >= 0) && (mode != 4)) {
                if ((trackIndex == this.trackerList.current) && (trackerList.flags[trackIndex] > 0)
                    && ((type == 1) || (type == 7) || (type == 12)))
                {
                    refreshSelection();
                } else {
                    this.repaint();
                }
            } else {
                this.repaint();
            }
        }
    }
    
    /**
     * In modes 0 and 4, recentres on the current tracker using a 2-unit box around it.
     */
    public void refreshSelection() {
        if ((mode == 0) || (mode == 4)) {
            setSelectedPoint(trackerList.current);
            centerViewOn(pointX - 1, pointY - 1, pointX + 1, pointY + 1);
        }
        this.repaint();
    }

    /**
     * Leaves (0, 0) for an index outside the list; otherwise takes the tracker's position, clamped
     * to the map.
     */
    public void setSelectedPoint(int index) {
        pointY = 0;
        pointX = 0;
        if ((index >= 0) && (index < trackerList.count)) {
            pointX = trackerList.mapX[index];
            if (pointX < 0) {
                pointX = 0;
            } else if (pointX > mapWidth) {
                pointX = mapWidth;
            }
            pointY = trackerList.mapY[index];
            if (pointY < 0) {
                pointY = 0;
            } else if (pointY > mapHeight) {
                pointY = mapHeight;
            }
        }
    }

    public void refreshRecords() {
        for (int a = 0; a < trackerList.count; a++) {
            // convertCoords takes the east value first, then the north value. paint prints
            // these same values with E and N suffixes. This must rerun whenever the map changes,
            // because pixel positions depend on its reference corners and calibration.
            convertCoords(trackerList.longitudes[a], trackerList.latitudes[a]);
            trackerList.mapX[a] = (short)pointX;
            trackerList.mapY[a] = (short)pointY;
        }
        if ((mode == 0) || (mode == 4)) {
            setSelectedPoint(trackerList.current);
            centerViewOn(pointX - 1, pointY - 1, pointX + 1, pointY + 1);
        }
    }

    public void computeSpeed(int x, int y) {
        long xScale;
        long yScale;
        xScale = Math.abs(cornerX - anchorX) / mapWidth;
        yScale = Math.abs(cornerY - anchorY) / mapHeight;
    }
    
    // Converts degree/minute coordinate codes into map pixels, applying calibration offsets.
    public void convertCoords(long eastCode, long northCode) {
        long xScale;
        long yScale;
        long x0, y0;

        // xScale is the map-unit width of one pixel, times 100. Example: corners 55000000 and
        // 56000000 with mapWidth 4000 give 25000.
        xScale = Math.abs(cornerX * 100 - anchorX * 100) / mapWidth;
        yScale = Math.abs(cornerY * 100 - anchorY * 100) / mapHeight;
        // Converts a degree-minute code to decimal millionths. 55301234 is 55 degrees and 30.1234
        // minutes, giving 55000000 + 301234 * 100 / 60 = 55502056.
        x0 = (eastCode / 1000000) * 1000000 + (eastCode % 1000000 * 100) / 60;
        y0 = (northCode / 1000000) * 1000000 + (northCode % 1000000 * 100) / 60;
        // With the example scale, (55502056 - 55000000) * 100 / 25000 gives pointX 2008. pointY is
        // measured downward from cornerY.
        pointX = (int)((x0 * 100 - cornerX * 100) / xScale);
        pointY = (int) ((cornerY * 100 - y0 * 100) / yScale);
        if ((calibrationCount > 0) 
            && (pointX >= 0) && (pointX <= mapWidth) && (pointY >= 0) && (pointY <= mapHeight)
        ){
            // Finds the point's calibration cell. With gridSize 4 and mapWidth 4000 the cells are
            // 1000 pixels wide, so x 2008 is in column 2.
            int ix = pointX / (mapWidth / gridSize);
            int iy = pointY / (mapHeight /gridSize);
            if (ix > (gridSize - 1) ) {
                ix = (gridSize - 1) ;
            }
            if (ix < 0) {
                ix = 0;
            }
            if (iy > (gridSize - 1)) {
                iy = (gridSize - 1);
            }

            if (iy < 0) {
                iy = 0;
            }
            // Offsets are (dx, dy) pairs in row-major cell order, so column 2, row 1 with gridSize
            // 4 reads bytes 12 and 13.
            pointX += gridOffsets[((ix + gridSize * iy) * 2)];
            pointY += gridOffsets[((ix + gridSize * iy) * 2) + 1];
        }
        // Clamping to plus or minus 30000 keeps the value within the range of short, the type
        // callers cast it to.
        if (pointX > 30000) {
            pointX = 30000;
        }
        if (pointX < -30000) {
            pointX = -30000;
        }
        if (pointY > 30000) {
            pointY = 30000;
        }
        if (pointY < -30000) {
            pointY = -30000;
        }
    }

    /**
     * Formats an hhmmsscc code as hh:mm.ss; for example, 8301500 gives 08:30.15.
     */
    public String formatTimeFull(int time) {
        return pad2(time / 1000000) + ":"
 + pad2(time % 1000000 / 10000) + "." 
 + pad2(time % 10000 / 100);
    }

    /**
     * hh:mm from the same hhmmsscc code.
     */
    public String formatTimeShort(int time) {
        return pad2(time / 1000000) + ":" 
 + pad2(time % 1000000 / 10000);
    }

    /**
     * dd.mm from a ddmmyy code; day 5 and month 7 give 05.07.
     */
    public String formatDayMonth(int time) {
        return pad2(time / 10000) + "." 
 + pad2(time % 10000 / 100);
    }

    /**
     * Builds the same hhmmsscc form that handleSms parses, from the phone clock shifted by
     * timeZoneHours. Only hoursOf applies the shift, since the zone is a whole number of hours.
     */
    public int currentTimeCode() {
        long calculated = System.currentTimeMillis();
        return Integer.parseInt(""
 + hoursOf(calculated) 
 + minutesOf(calculated) 
 + secondsOf(calculated) 
 + centiseconds(calculated));
    }

    /**
     * Returns ddmmyy from the phone clock. The helpers share timeScratch, currentYear,
     * currentMonth and currentDay. monthOf calls yearOf and reads the year start that yearOf
     * leaves in timeScratch, so each helper recomputes what it needs.
     */
    public int currentDateCode() {
        long calculated = System.currentTimeMillis();
        return Integer.parseInt(""
 + dayOfMonth(calculated) 
 + monthOf(calculated)
 + shortYearOf(calculated));
    }

    /**
     * Adds one leading zero below 10.
     */
    public String pad2(long number) {
        if (number < 10) {
            return "0" + number;
        } else {
            return "" + number;
        } 
    }

    /**
     * These helpers overwrite timeScratch, which monthOf reads right after yearOf sets it, so none
     * of them may run between those two steps.
     */
    public String centiseconds(long calculated) {
        timeScratch = calculated % millisPerSecond / 10; 
        return pad2(timeScratch);
    }

    public String secondsOf(long calculated) {
        timeScratch = calculated % millisPerMinute / millisPerSecond;
        return pad2(timeScratch);
    }
    
    public String minutesOf(long calculated) {
        timeScratch = calculated % millisPerHour / millisPerMinute;
        return pad2(timeScratch);
    }

    /**
     * Hour of day after adding timeZoneHours, so hour 22 with zone 3 gives 01.
     */
    public String hoursOf(long calculated) {
        timeScratch = (calculated + timeZoneHours * millisPerHour) % millisPerDay / millisPerHour;
        return pad2(timeScratch);
    }
    
    public boolean isLeapYear(long year) {
        if ((year % 4) == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Calls monthOf only for the currentDay it sets.
     */
    public String dayOfMonth(long calculated) {
        monthOf(calculated);
        return pad2(currentDay);
    }

    /**
     * dayNumber is the 0-based day within the year: local milliseconds minus the year start left
     * in timeScratch by yearOf. The loop walks the month lengths, adding a day to February in leap
     * years. Example: dayNumber 40 falls past January's 0 to 30 into February, giving month 2, day
     * 10. daysInMonth[0] is a placeholder so months index from 1.
     */
    public String monthOf(long calculated) {
        yearOf(calculated);
        int leapDay;
        int monthLengthMin = 0;
        int dayNumber = (int)((calculated + timeZoneHours * millisPerHour - timeScratch) / millisPerDay);
        currentMonth = 0;
        currentDay = 0;
        for (int a = 1; a <= 12; a++) {
                leapDay = (isLeapYear(currentYear) && (a == 2)) ? 1 : 0;
            if (dayNumber >= monthLengthMin 
                && dayNumber < (monthLengthMin + daysInMonth[a] + leapDay)
            ) {
                currentMonth = a;
                currentDay = dayNumber - monthLengthMin + 1;
                break;
            }
            monthLengthMin += daysInMonth[a] + leapDay;
        }
        return pad2(currentMonth);
    }

    /**
     * Counts whole years of 365 or 366 days from 1970 until it passes the local time, then backs
     * up one. timeScratch ends at that year's first millisecond.
     */
    public String yearOf(long calculated) {
        calculated += timeZoneHours * millisPerHour;
        long lengthCurrent;
        currentYear = 1970;
        lengthCurrent = 0;
        timeScratch = 0;
        while (timeScratch < calculated) {
            lengthCurrent = timeScratch;
            timeScratch += millisPerYear;
            if (isLeapYear(currentYear)) {
                timeScratch += millisPerDay;
            }
            currentYear++;
        }
        currentYear--;
        timeScratch = lengthCurrent;
        return "" + currentYear;
    }

    /**
     * Last two digits of the four-digit year.
     */
    public String shortYearOf(long calculated) {
        return (yearOf(calculated)).substring(2, 4);
    }


    /**
     * map_names.dat holds a count byte, then for each map a length-prefixed code and a
     * length-prefixed name, each at most 30 bytes. The codes name the resource folders that
     * mapPath builds.
     */
    public void loadMapNames() {
        DataInputStream mapNamesSource;
        String fileName;
        int length;
        try {
            fileName = "map_names.dat";
            mapNamesSource = new DataInputStream(this.getClass().getResourceAsStream(fileName));
            mapCount = mapNamesSource.readByte();
            mapCodes = new String[mapCount];
            mapNames = new String[mapCount];
            byte[] buf = new byte[30];
            for (int a = 0; a < mapCount; a++) {
                length = mapNamesSource.read();
                mapNamesSource.readFully(buf, 0, length);
                mapCodes[a] = decodeText(new String(buf, 0, length));
                length = mapNamesSource.read();
                mapNamesSource.readFully(buf, 0, length);
                mapNames[a] = decodeText(new String(buf, 0, length));
            }
            mapNamesSource.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Folder for the current map's resources, such as hash.dat, metro.dat and the metro icons.
     */
    public String mapPath() {
        return "/" + mapCodes[mapIndex] + "/";
    }
    
    /**
     * hash.dat holds a short cell size (cells are square), unsigned byte column and row counts,
     * then one capacity byte per cell in row-major order. Capacities are signed bytes, so
     * buildCellIndex allocates only cells whose capacity is 1 to 127.
     */
    public void loadHashGrid() {
        DataInputStream hash;
        int ix, iy;
        try {            
            String fileName = mapPath() + "hash.dat";
            hash = new DataInputStream(this.getClass().getResourceAsStream(fileName));
            cellWidth = hash.readShort();
            cellHeight = cellWidth;
            gridCols = hash.readByte() & 255;
            gridRows = hash.readByte() & 255;
            cellCapacity = new byte[gridRows][gridCols];
            for (iy = 0; iy < gridRows; iy++) {
                for (ix = 0; ix < gridCols; ix++) {
                    cellCapacity[iy][ix] = hash.readByte();
                }
            }
            hash.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Cursor state for parseField.
    public class ParseState {
        /**
         * value is whole * 10^decimals + fraction; position is the index just after the consumed
         * comma.
         */
        public long value = 0L;
        public int whole = 0;
        public int fraction = 0;
        public int decimals = 0;
        public int position = 0;
    }

    /**
     * Per-cell array sizes from hash.dat, indexed [row][column].
     */
    public byte[][] cellCapacity; 

    public MapData mapData;
    public TrackerList trackerList;
    public CredentialsForm credentialsForm;
    public SmsStore smsStore;
    public SmsMessenger smsMessenger;
    public List menuList;
    public WordInputCanvas searchScreen;
    public DialogForm alertBox;

    /**
     * Scratch objects for the time-zone shift in handleSms.
     */
    public Calendar calendar = Calendar.getInstance();
    public Date dateValue = new Date(0L);
    public SettingsForm settingsForm;
    public ThresholdForm thresholdForm;

    /**
     * mapBuffer holds the drawn streets between paints; prevBuffer is only a copy used while
     * scrolling.
     */
    public Image mapBuffer;
    public Image prevBuffer;
    public Graphics mapBufferGraphics;
    public Graphics prevBufferGraphics;

    /**
     * cellItems is indexed [column][row], unlike cellCapacity, which is [row][column].
     */
    public int cellWidth, cellHeight;
    public int gridCols, gridRows;
    public short[][][] cellItems;
    public short[][] cellCounts;

    /**
     * Top-left corner of the screen, in map units.
     */
    public int viewX = 0, viewY = 0;
    /**
     * View and zoom from the previous paint.
     */
    public int lastViewX = 0, lastViewY = 0;
    public int lastZoom = 0;
    /**
     * Area paint must redraw: drawX and drawY are in map units, drawW and drawH in screen pixels.
     */
    public int drawX = 0, drawY = 0, drawW = 0, drawH = 0;
    public boolean redrawAll = true;

    /**
     * Defaults until the constructor reads the real canvas size.
     */
    public int canvasWidth = 128, canvasHeight = 128;

    /**
     * Set by paint to the newest tracker with unread messages; the # key jumps to it.
     */
    public int newestUnreadIndex = -1;
    public boolean hasUnread = false;
    public byte colorScheme = 0;
    public int fontSize = 0;
    public byte zoom = 0;
    public boolean needsRebuild = true;
    /**
     * zoomFactors[z] is how many times zoom z+1 magnifies over zoom z, so zoomScales[z] =
     * zoomScales[z+1] * zoomFactors[z]. reloadMap rewrites index 0 of both arrays.
     */
    public byte[] zoomFactors = new byte[] {2, 2, 2, 1};
    public byte[] zoomScales = new byte[] {8, 4, 2, 1};

    public byte prevMode = 0;
    /**
     * Modes are 0 for the plain map, 1 for the zoom rectangle, 2 for the crosshair and 4 for the
     * stored-message view. prevMode is the mode before 1, and savedMode the mode before 2.
     */
    public byte mode = 0;
    public byte tempMode = 0;
    public byte savedMode = 0;

    public int mapWidth, mapHeight;    
        
    /**
     * Pan distance in screen pixels; scaleUp turns it into map units for each key press.
     */
    public byte panStep = 32;

    /**
     * Top-left of the zoom rectangle, in screen pixels.
     */
    public int cursorX = 0, cursorY = 0;

    /**
     * Crosshair position in screen pixels; the arrow keys move it in mode 2.
     */
    public int centerX = canvasWidth / 2, centerY = canvasHeight / 2;
        
    public boolean keepRegistration = true;
    /**
     * Set by each mode-0 pan and cleared when paint redraws the buffer.
     */
    public boolean panLocked = false;

    /**
     * After highlightIndex or highlightRecord, at most one of these is non-negative.
     */
    public int highlightedIndex = -1;
    public int highlightedRecord = -1;
    
    /**
     * Which crosshair candidate is shown; paint wraps it.
     */
    public byte pointIndex = 0;
    public int pointX, pointY;
    public int minimapW, minimapH, minimapX, minimapY;
    
    public byte labelHeight = 0;

    /**
     * Map units per minimap pixel.
     */
    public int scaleDivisor;
    public int scaleMeters;
    public int scaleBarWidth = 20;
    
    public boolean autoPlay = false;
    public boolean idle2 = false;

    public int trackingTime = 0;
    public int trackingDistance = 0;
    
    /**
     * Shared scratch value for the date helpers.
     */
    public long timeScratch;
        
    public boolean loading = false;

    /**
     * Next free legend row; paint resets it.
     */
    public byte legendRow = 0;
    public boolean showTopText = false, showBottomText = false;
    public String topText = "", bottomText = "";

    public Display display;

    /**
     * Non-null while a command is running; guarded by the object lock.
     */
    private Thread worker;
    private Command lastCommand;
    private Displayable pendingScreen;
    public Command nextMapCommand;
    public Command objectsCommand;
    public Command toObjectCommand;
    public Command pointerCommand;
    public Command settingsCommand;

    public Command miniMapOnCommand;
    public Command miniMapOffCommand;
    public Command scaleBarOnCommand;
    public Command scaleBarOffCommand;
    public Command searchCommand;

    public Command unregisterCommand;
    public Command helpCommand;
    public Command aboutCommand;
    public Command exitCommand;
    public Command trackTimeCommand;
    public Command trackDistanceCommand;

    public Command locateCommand;
    public Command historyCommand;
    public Command addObjectCommand;
    public Command editCommand;
    public Command deleteCommand;
    public Command activateCommand;
    public Command selectCommand;
    public Command backCommand;
    public Command cancelCommand;
    public Command viewCommand;
    public Command showOnMapCommand;
    public Command mapMenuCommand;
    public Command menuCommand;

    /**
     * Whole hours added to the phone clock and to reported times.
     */
    public byte timeZoneHours = 3;
    public final long millisPerSecond = 1000;
    public final long millisPerMinute = millisPerSecond * 60;
    public final long millisPerHour = millisPerMinute * 60;
    public final long millisPerDay = millisPerHour * 24;
    /**
     * A 365-day year; yearOf adds the leap day itself.
     */
    public final long millisPerYear = millisPerDay * 365;

    public int currentYear;
    public int currentMonth;
    public int currentDay;

    public Image mibIcon;
    public Image metroIcon;

    public Image iconSheet;
    public Image[] iconFrames;


    /**
     * First station index and station count for each line group, from metro.dat.
     */
    public int[] metroGroupStart;
    public int[] metroGroupSize;

    public int[] metroGroupColor;
    public int metroCount = 0;
    public String[] metroNames;

    public int hasMetro = 0;
    public short[] metroX;
    public short[] metroY;
    public boolean gpsEnabled = false;

    public Image arrowIcon;

    /**
     * Crosshair candidates: a street id when nearbyIsRecord is false, a segment id when it is
     * true.
     */
    public short[] nearbyPoints;
    public boolean[] nearbyIsRecord;

    /**
     * Number of valid entries in nearbyPoints, counted afresh by each paint.
     */
    public byte pointCount = 0;

    public boolean hasHighlight = false;
    public boolean showMarkers = true;
    public boolean showRivers = true;
    public boolean showLabels = true;
    public boolean highDetail = false;
    public boolean showScaleBar = false;
    

    public boolean showMiniMap = true;
    public boolean showAllObjects = false;
    public boolean autoCenter = true;
    public boolean vibrate = true;
    /**
     * Autoplay period in seconds; raised to 3 when autoplay starts.
     */
    public int autoPlayPeriod = 20;

    public boolean errorShown = false;
    public int lastUpdateType = 0;

    /**
     * Running points of drawRecord, in screen pixels.
     */
    public int tmpX, tmpY, tmpNextX, tmpNextY;
    public int startNode, endNode;

    /**
     * Days per month from index 1; monthOf adds February's leap day.
     */
    public int[] daysInMonth = new int[] {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
}
