/*
 * A multi-tap text entry screen for place names. Digit keys insert or cycle characters from the
 * active key table and star deletes; in modes 0 and 1 every key press reruns a prefix search over
 * the map data's place records for the first match, which becomes the hint and offers OK. OK, from
 * the command or from key code -5, runs the full search on a worker thread, which lists every
 * match in resultList; choosing a row in mode 0 highlights that place on the map canvas. Mode 2 is
 * plain entry, with # switching between Cyrillic and Latin tables. Only one worker runs at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class WordInputCanvas extends Canvas implements CommandListener, Runnable {
    public Command okCommand;
    public Command backCommand;
    /**
     * Handed from commandAction or keyPressed to run; worker is non-null from thread start until
     * run finishes, and all three are set under the same lock.
     */
    private Command pendingCommand;
    private Displayable pendingDisplayable;
    private Thread worker;

    /**
     * Modes 0 and 1 search place names: after a choice, 0 highlights it and returns to the map,
     * while 1 leaves the list shown. Mode 2 accepts any text and only clears it on OK.
     */
    public byte mode = 0;

    public JMNApp app;
    public MapCanvas mapCanvas;

    public Displayable returnScreen;
    public List resultList;

    /**
     * Incremented for each appended match; in mode 0 a selected row below this count goes to
     * highlightIndex, any other to highlightRecord.
     */
    public int resultCount = 0;
    /**
     * Boxed absolute record indexes, one per resultList row in the same order.
     */
    public Vector resultIndexes = new Vector(5,5);

    /**
     * Values 0, 1 and 2 pick Cyrillic layouts A, B and C in selectKeyTable; any other value keeps
     * the current tables.
     */
    public byte keyLayout = 0;

    /**
     * Position within the current key's row; reset to 0 on each new character, on # and in
     * setMode.
     */
    public byte charIndex = 0;

    /**
     * Both start null and are filled by selectKeyTable, so setMode or resetInput has to run before
     * the first digit key.
     */
    public byte[] activeCycles;
    public char[][] activeKeys;

    /**
     * Entry k is the length of row k of the matching table and is the wrap point when key k is
     * pressed again; key 1 in set A cycles through 7 symbols.
     */
    public byte[] cyclesSetA = {2,7,5,5,5,5,5,5,5,5};
    public char[][] cyrillicKeysA = {
            {' ','0'},
            {'.',',','-','1','!','/','&'},
            {'А','Б','В','Г','2'},
            {'Д','Е','Ж','З','3'},
            {'И','Й','К','Л','4'},
            {'М','Н','О','П','5'},
            {'Р','С','Т','У','6'},
            {'Ф','Х','Ц','Ч','7'},
            {'Ш','Щ','Ъ','Ы','8'},
            {'Ь','Э','Ю','Я','9'}
    };

    /**
     * Layout B spreads the same letters differently: key 4 holds 4 symbols and key 7 holds 6.
     */
    public byte[] cyclesSetB = {2,7,5,5,4,5,4,6,5,6};
    public char[][] cyrillicKeysB = {
            {' ','0'},
            {'.',',','-','1','!','/','&'},
            {'А','Б','В','Г','2'},
            {'Д','Е','Ж','З','3'},
            {'И','Й','К','4'},
            {'Л','М','Н','О','5'},
            {'П','Р','С','6'},
            {'Т','У','Ф','Х','Ц','7'},
            {'Ч','Ш','Щ','Ъ','8'},
            {'Ы','Ь','Э','Ю','Я','9'}
    };

    /**
     * Layout C swaps keys 0 and 1, putting punctuation on 0 and space on 1.
     */
    public byte[] cyclesSetC = {7,2,5,5,5,4,4,5,6,6};
    public char[][] cyrillicKeysC = {
            {'.',',','-','1','!','/','&'},
            {' ','0'},
            {'А','Б','В','Г','2'},
            {'Д','Е','Ж','З','3'},
            {'И','Й','К','Л','4'},
            {'М','Н','О','5'},
            {'П','Р','С','6'},
            {'Т','У','Ф','Х','7'},
            {'Ц','Ч','Ш','Щ','Ъ','8'},
            {'Ы','Ь','Э','Ю','Я','9'}
    };

    /**
     * Chosen only in mode 2, when # switches latinMode to 1.
     */
    public byte[] latinCycles = {2,7,4,4,4,4,4,5,4,5};
    public char[][] latinKeys = {
            {' ','0'},
            {'.',',','-','1','!','/','&'},
            {'A','B','C','2'},
            {'D','E','F','3'},
            {'G','H','I','4'},
            {'J','K','L','5'},
            {'M','N','O','6'},
            {'P','Q','R','S','7'},
            {'T','U','V','8'},
            {'W','X','Y','Z','9'}
    };

    /**
     * 0 means the Cyrillic layout and 1 Latin; setMode resets it to 0.
     */
    public byte latinMode = 0;
    public String langLabel = "RU";

    public StringBuffer inputBuffer = new StringBuffer(0);
    public String hint = "";
    /**
     * Insertion point, from 0 to the buffer length; new characters stop at 18, so a byte holds it.
     */
    public byte cursorPos = 0;

    /**
     * Multi-tap state: the same digit again within 1500 ms of lastKeyTime cycles instead of
     * inserting, and -1 matches no key.
     */
    public int lastKey = -1;
    public long lastKeyTime = 0;





    public WordInputCanvas(JMNApp app, MapCanvas mapCanvas) {
        this.app = app;
        this.mapCanvas = mapCanvas;

        // Back on this canvas returns here, to the map canvas unless this field is changed.
        returnScreen = this.mapCanvas;
        okCommand = new Command(this.app.strings.entries[4], Command.OK, 0);
        backCommand = new Command(this.app.strings.entries[43], Command.CANCEL, 1);

        // Has to follow the command creation, since the list gets okCommand and backCommand added.
        buildResultList();

        // OK is not added here; keyPressed adds it only when there is something to accept.
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }



    /**
     * Runs on the UI thread, so the work is handed to a worker; a command that arrives while one
     * runs is dropped rather than queued.
     */
    public void commandAction(Command c, Displayable d) {
        synchronized(this) {
            if (worker != null) {
                return;
            }
            pendingCommand = c;
            pendingDisplayable = d;
            worker = new Thread(this);
            worker.start();
        }
    }


    public void run() {
        // pendingDisplayable tells the two screens apart: this canvas or the result list.
        if (pendingDisplayable == this) {
            if (pendingCommand == okCommand) {
                if (mode == 0 || mode == 1) {
                    resultIndexes.removeAllElements();
                    buildResultList();
                    System.gc();
                    mapCanvas.mapData.resetPlace();
                    // OK is on this canvas only while the buffer is non-empty, so charAt(0) has a
                    // character. Example: for "Мос" the scan runs from the letter index of 'м' up
                    // to that of 'н'; for a first letter 'я' it runs to placeCount.
                    char currentFirstChar = WordInputCanvas.toLowerCyrillic(inputBuffer.toString()).charAt(0);
                    int firstPlace = mapCanvas.mapData.getLetterIndex(currentFirstChar);
                    int endPlace;
                    if (currentFirstChar < '\u044f') {
                        endPlace = mapCanvas.mapData.getLetterIndex((char) (currentFirstChar + 1));
                    } else {
                        endPlace = mapCanvas.mapData.placeCount;
                    }
                    mapCanvas.mapData.resetPlace();
                    mapCanvas.mapData.seekPlace(firstPlace);
                    // place is the absolute record index, stored so that each list row maps back
                    // to its record.
                    int place = firstPlace;
                    // The do-while checks the record at firstPlace even when the letter has no
                    // entries, and stops when nextPlace reports no more records or place reaches
                    // endPlace.
                    do {
                        if (WordInputCanvas.toLowerCyrillic(mapCanvas.mapData.getPlaceName()).startsWith(WordInputCanvas.toLowerCyrillic(inputBuffer.toString()))) {
                            this.resultList.append(mapCanvas.mapData.getPlaceName(), null);
                            resultIndexes.addElement(new Integer(place));
                            ++this.resultCount;
                        }
                        ++place;
                    } while (mapCanvas.mapData.nextPlace() && place < endPlace);
                    // No match shows a dialog passed this canvas; otherwise the first row is
                    // preselected and the list replaces this screen.
                    if (this.resultList.size() == 0) {
                        new DialogForm(app,this,app.strings.entries[35], app.strings.entries[30], 2).show();
                    } else {
                        this.resultList.setSelectedIndex(0, true);
                        Display.getDisplay(app).setCurrent(this.resultList);
                    }
                }
                // In mode 2, OK only clears the typed text; run does nothing else with it.
                if (mode == 2) {
                    resetInput();
                }
            } else if (pendingCommand == backCommand) {
                resetInput();
                Display.getDisplay(app).setCurrent(returnScreen);
            }
        } else if ((pendingCommand == okCommand || pendingCommand == List.SELECT_COMMAND) && !resultIndexes.isEmpty()) {
            // Mode 1 leaves the used list shown; a second choice on it finds no indexes and is
            // dropped.
            // resultIndexes holds one entry per list row, in list order.
            Integer place = (Integer) resultIndexes.elementAt(this.resultList.getSelectedIndex());
            // Only mode 0 acts on the chosen record.
            if (mode == 0) {
                if (this.resultList.getSelectedIndex() < this.resultCount) {
                    mapCanvas.highlightIndex(place);
                } else {
                    mapCanvas.highlightRecord(place.intValue());
                }
            }
            // Input is cleared before any screen switch, so the next visit starts empty.
            resetInput();
            if (mode == 0) {
                Display.getDisplay(app).setCurrent(mapCanvas);
            }
            if (mode == 1) {
            }
            // A new empty List replaces the used one, so the next search does not append to old
            // rows.
            resultIndexes.removeAllElements();
            buildResultList();
            System.gc();
        } else if (pendingCommand == backCommand) {
            // Back from the list clears input and removes OK, then shows this canvas rather than
            // returnScreen.
            resetInput();
            this.removeCommand(okCommand);
            Display.getDisplay(app).setCurrent(this);
        }
        // Cleared under the lock that commandAction and keyPressed use, so a new worker can start
        // only after this one ends.
        synchronized(this) {
            worker = null;
        }
    }





    /**
     * Draws the title, the input box at (8,43) sized 112 by 14 with the text inside it, the search
     * labels and hint in modes 0 and 1, the caret, and in mode 2 the language label at the bottom
     * right.
     */
    public void paint(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(5592405);
        g.drawRect(8, 43, 112, 14);
        app.textRenderer.drawText(g, app.strings.entries[29], 10, 10, false, true);
        app.textRenderer.drawText(g, this.inputBuffer.toString(), 10, 44, false, true);

        if (mode == 0 || mode == 1) {
            app.textRenderer.drawText(g, app.strings.entries[32], 10, 24, false, true);
            app.textRenderer.drawText(g, app.strings.entries[33], 10, 64, false, true);
            app.textRenderer.drawText(g, hint, 10, 80, false, true);


        }
        // The caret is a 1-pixel-wide bar offset by measureText for cursorPos.
        g.setColor(8947967);
        g.drawRect(10 + app.textRenderer.measureText(inputBuffer.toString(), cursorPos), 44, 1, 12);
        if (mode == 2) {
            if (latinMode == 0) {
                langLabel = "RU";
            } else {
                langLabel = "EN";
            }
            app.textRenderer.drawText(g, langLabel, this.getWidth() - 20, this.getHeight() - 14, false, true);
        }
    }





    /**
     * Order matters: # and delete run first, then caret movement or digit entry, then the search
     * or the mode 2 check decides whether OK is offered, and only then may key code -5 start the
     * worker.
     */
    public void keyPressed(int keyCode) {
        boolean okOffered = false;
        // Keys are dropped while a worker runs, as commands are: its search reads the buffer and
        // moves the map data's place cursor.
        if (worker != null) {
            return;
        }
        // # resets charIndex in every mode but switches tables only in mode 2; returning to
        // Cyrillic goes through selectKeyTable, so keyLayout is honoured.
        if (keyCode == Canvas.KEY_POUND) {
            charIndex = 0;
            if (mode == 2) {
                if (latinMode == 0) {
                    latinMode = 1;
                    activeCycles = latinCycles;
                    activeKeys = latinKeys;
                } else {
                    latinMode = 0;
                    selectKeyTable();
                }
            }
        }
        // Star or key code -8 deletes the character before the caret; at position 0 nothing
        // happens.
        if ((keyCode == Canvas.KEY_STAR || keyCode == -8) && cursorPos - 1 >= 0) {
            inputBuffer.deleteCharAt(cursorPos - 1);
            if (cursorPos > 0) {
                --cursorPos;
            }
        }
        // Any non-digit key, including # and star, records lastKey, so a following digit starts a
        // new character instead of cycling.
        if (keyCode < 48 || keyCode >= 58) {
            if (inputBuffer.length() > 0) {
                int action = this.getGameAction(keyCode);
                // The caret moves one step per press and stays within 0 to the buffer length.
                if ((keyCode == Canvas.KEY_NUM4 || action == LEFT) && cursorPos > 0) {
                    --cursorPos;
                }
                if ((keyCode == Canvas.KEY_NUM6 || action == RIGHT) && cursorPos < inputBuffer.length()) {
                    ++cursorPos;
                }
            }
            lastKey = keyCode;
        } else if (inputBuffer.length() < 18 || (lastKey == keyCode && (System.currentTimeMillis() - lastKeyTime) <= 1500)) {
            // The same digit within 1500 ms replaces the last inserted character, also at the
            // cap. It wraps via activeCycles: key 2 in layout A gives А, Б, В, Г, 2, then А. A
            // cycle only follows an insert, so cursorPos is at least 1 here.
            if (lastKey == keyCode && (System.currentTimeMillis() - lastKeyTime) <= 1500) {
                if (charIndex < activeCycles[keyCode - 48] - 1) {
                    ++charIndex;
                } else {
                    charIndex = 0;
                }
                // repeated press cycles the character just inserted before the cursor
                inputBuffer.setCharAt(cursorPos - 1, activeKeys[keyCode - 48][charIndex]);
            } else {
                // A new character is the first symbol in the key's row, inserted at the caret,
                // which then moves past it; key 2 in the Latin table gives A.
                charIndex = 0;
                inputBuffer.insert(cursorPos, activeKeys[keyCode - 48][charIndex]);
                cursorPos++;
            }
            lastKey = keyCode;
            // The timestamp restarts on every digit, so each press within 1500 ms of the previous
            // one continues the cycle.
            lastKeyTime = System.currentTimeMillis();
        }
        // Live search: find the first prefix match to show as a hint and offer OK. The loop leaves
        // mapData on that record, so getPlaceName is the hint.
        if (mode == 0 || mode == 1) {
            if (inputBuffer.length() > 0) {
                int match = -1;
                char currentFirstChar = WordInputCanvas.toLowerCyrillic(this.inputBuffer.toString()).charAt(0);
                int firstPlace = mapCanvas.mapData.getLetterIndex(currentFirstChar);
                int endPlace;
                if (currentFirstChar < '\u044f') {
                    endPlace = mapCanvas.mapData.getLetterIndex((char) (currentFirstChar + 1));
                } else {
                    endPlace = mapCanvas.mapData.placeCount;
                }
                mapCanvas.mapData.resetPlace();
                mapCanvas.mapData.seekPlace(firstPlace);
                // offset counts records from firstPlace and is bounded by the letter's record
                // count, endPlace minus firstPlace.
                int offset = 0;
                do {
                    if (WordInputCanvas.toLowerCyrillic(mapCanvas.mapData.getPlaceName()).startsWith(WordInputCanvas.toLowerCyrillic(this.inputBuffer.toString()))) {
                        match = offset;
                        break;
                    }
                    ++offset;
                } while (mapCanvas.mapData.nextPlace() && offset < endPlace - firstPlace);
                // A match offers OK with the found name as hint; otherwise string entry 24 is
                // shown and OK is withdrawn.
                if (match != -1) {
                    hint = mapCanvas.mapData.getPlaceName();
                    this.addCommand(okCommand);
                    okOffered = true;
                } else {
                    hint = app.strings.entries[24];
                    this.removeCommand(okCommand);
                }
            } else {
                hint = app.strings.entries[24];
                this.removeCommand(okCommand);
            }
        }
        // Mode 2 offers OK whenever any text is typed, with no search.
        if (mode == 2) {
            if (inputBuffer.length() > 0) {
                this.addCommand(okCommand);
                okOffered = true;
            } else {
                this.removeCommand(okCommand);
            }
        }
        // Key code -5 starts the same worker OK would, but only after this press left OK offered.
        if (keyCode == -5 && okOffered) {
            synchronized(this) {
                pendingCommand = okCommand;
                pendingDisplayable = this;
                worker = new Thread(this);
                worker.start();
            }
        }
        // Collection is requested and the screen redrawn after every key, even one that changed
        // nothing.
        System.gc();
        repaint();
    }






    /**
     * Switching mode always returns to Cyrillic and reloads the table for keyLayout; it leaves the
     * typed text alone.
     */
    public void setMode(byte b) {
        mode = b;
        charIndex = 0;
        latinMode = 0;
        selectKeyTable();
    }

    /**
     * Clears text, hint, caret and multi-tap state and withdraws OK, then reapplies the current
     * mode to reset the key tables.
     */
    public void resetInput() {
        inputBuffer.delete(0, inputBuffer.length());
        hint = "";
        cursorPos = 0;
        lastKey = -1;
        this.removeCommand(this.okCommand);
        setMode(mode);
    }

    /**
     * IMPLICIT, so picking a row sends List.SELECT_COMMAND to commandAction alongside OK and Back;
     * a fresh instance is built each time rather than cleared.
     */
    public void buildResultList() {
        this.resultList = new List(new StringBuffer().append(this.app.strings.entries[25]).append(this.app.strings.entries[32]).toString(), List.IMPLICIT);
        this.resultList.addCommand(this.okCommand);
        this.resultList.addCommand(this.backCommand);
        this.resultList.setCommandListener(this);
    }

    /**
     * Called on setMode and when # returns to Cyrillic; Latin tables are set directly in
     * keyPressed instead.
     */
    public void selectKeyTable() {
        if (keyLayout == 0) {
            activeCycles = cyclesSetA;
            activeKeys = cyrillicKeysA;
        } else if (keyLayout == 1) {
            activeCycles = cyclesSetB;
            activeKeys = cyrillicKeysB;
        } else if (keyLayout == 2) {
            activeCycles = cyclesSetC;
            activeKeys = cyrillicKeysC;
        }
    }



    /**
     * Only А to Я are shifted by 32 to а to я; Ё, Latin letters and all others pass through.
     * Example: "Мост" becomes "мост". Both search loops lower the typed text and each name this
     * way, so matching ignores Cyrillic case.
     */
    public static String toLowerCyrillic(String s) {
        char[] cArray = new char[s.length()];
        for (int i = 0; i < s.length(); i++) {
            cArray[i] = s.charAt(i);
            if (s.charAt(i) >= 'А' && s.charAt(i) <= 'Я') {
                cArray[i] += 32;
            }
        }
        return new String(cArray);
    }




}
