import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {

    // Bitmap font image
    public Image fontImage;

    // Scratch: clip bounds
    public short clipWidth;
    public short clipHeight;

    // Scratch: text layout state
    public int glyphWidth = 0;
    public int glyphCode = 0;
    public int cursorX = 0;
    public int columnIndex = 0;
    public int rowIndex = 0;

    // Scratch: measurement
    public int measureCode = 0;
    public int chunkWidth = 0;
    public int totalWidth = 0;

    // Scratch: shared loop counters / params
    public int loopIndex = 0;
    public int lastIndex = 0;
    public int measureColumn = 0;
    public int measureRow = 0;

    // Glyph x-offsets per font image row; a glyph code maps to row code / 20
    // and column code % 20, its width being the difference of adjacent offsets
    public short[][] glyphOffsets = {
        {0, 6, 10, 16, 22, 28, 34, 40, 46, 52, 58, 64, 70, 76, 82, 88, 94, 100, 106, 108, 114},
        {0, 6, 12, 18, 24, 30, 36, 42, 48, 54, 60, 66, 72, 79, 86, 92, 98, 103, 108, 113, 118},
        {0, 5, 9, 14, 19, 21, 24, 29, 31, 39, 44, 49, 54, 59, 63, 68, 72, 77, 83, 90, 96},
        {0, 5, 10, 16, 22, 28, 34, 41, 47, 55, 61, 67, 73, 79, 85, 91, 97, 103, 109, 115, 121},
        {0, 6, 12, 20, 26, 33, 39, 47, 56, 63, 71, 77, 83, 91, 97, 102, 107, 112, 117, 123, 128},
        {0, 6, 11, 16, 21, 26, 31, 37, 42, 47, 52, 57, 62, 68, 73, 79, 84, 90, 95, 101, 108},
        {0, 6, 12, 17, 22, 28, 33, 38, 43, 46, 51, 56, 62, 69, 78, 82, 85, 88, 92, 96, 98},
        {0, 4, 10, 16, 22, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    public TextRenderer() {
        try {
            fontImage = Image.createImage("/font_e_r.png");
        } catch (IOException ex) {
            // font stays null when the image cannot be loaded
        }
    }

    // Renders text horizontally; centered and leftAligned select anchor mode
    public void drawText(Graphics g, String s, int x, int y, boolean centered, boolean leftAligned) {
        clipWidth = (short) g.getClipWidth();
        clipHeight = (short) g.getClipHeight();
        // centered takes precedence over leftAligned. With both false, x is the right edge of the
        // text.
        if (centered) {
            x -= measureText(s, s.length()) / 2;
        } else if (!leftAligned) {
            x -= measureText(s, s.length());
        }
        cursorX = 0;
        for (int i = 0; i < s.length(); i++) {
            glyphCode = getGlyphIndex(s.charAt(i));
            columnIndex = glyphCode % 20;
            rowIndex = glyphCode / 20;
            // Code 21, for example, is row 1, column 1, so its width is 12 - 6 = 6 px.
            glyphWidth = glyphOffsets[rowIndex][columnIndex + 1] - glyphOffsets[rowIndex][columnIndex % 20];
            g.setClip(x + cursorX, y + 1, glyphWidth, 12);
            // Draws the whole font image shifted so the wanted glyph falls inside the clip set
            // above. Image rows are 11 px apart.
            g.drawImage(fontImage, x + cursorX - glyphOffsets[rowIndex][columnIndex % 20], y + 1 - 11 * rowIndex, Graphics.LEFT | Graphics.TOP);
            cursorX += glyphWidth;
        }
        // Leaves the clip covering the full area from the origin, not the clip the caller had
        // before.
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    // Returns the rendered pixel width of `s[0..amount-1]`
    public int measureText(String s, int amount) {
        totalWidth = 0;
        measureCode = 0;
        chunkWidth = 0;
        for (loopIndex = 0; loopIndex < amount; loopIndex++) {
            measureCode = getGlyphIndex(s.charAt(loopIndex));
            measureColumn = measureCode % 20;
            measureRow = measureCode / 20;
            chunkWidth = glyphOffsets[measureRow][measureColumn + 1] - glyphOffsets[measureRow][measureColumn];
            totalWidth += chunkWidth;
        }
        return totalWidth;
    }

    // Renders text with a white-filled box outline; if the text doesn't fit on
    // a single line at the given centered position, splits at the first space
    // or hyphen at or after index text.length()/3 and renders two lines
    public void drawLabel(Graphics g, String s, int x, int y, boolean centered, int size, boolean oneUp) {
        int textY = y;
        int centeredX = x;
        int textWidth = measureText(s, s.length());
        int fullWidth = textWidth;
        int boxHeight = 12;
        int splitIndex = 0;
        clipWidth = (short) g.getClipWidth();
        clipHeight = (short) g.getClipHeight();
        if (centered) {
            centeredX -= textWidth / 2;
        }
        if (centeredX + textWidth >= clipWidth) {
            // The separator stays at the end of the first line. If no space or hyphen appears from
            // length/3 onward, splitIndex stays 0 and the first line is empty.
            int splitPos = s.length() / 3;
            while (splitPos < s.length()) {
                if (s.charAt(splitPos) == ' ' || s.charAt(splitPos) == '-') {
                    if (splitPos > 0) {
                        splitIndex = splitPos + 1;
                    }
                    if (s.length() - splitPos > splitPos) {
                        // The box width comes from a prefix with as many characters as the longer
                        // line, not from that line's own text.
                        textWidth = measureText(s, s.length() - splitPos);
                    } else {
                        textWidth = measureText(s, splitPos);
                    }
                    break;
                } else {
                    splitPos++;
                }
            }
            boxHeight += 12;
            // oneUp makes the two-line box grow upward instead of downward.
            if (oneUp) {
                textY -= 12;
            }
        }
        g.setColor(0xFFFFFF);
        // The box reaches 3 px left and 1 px right of the centered text: width 40 at x = 100 gives
        // a box over 77..121 around text at 80..120.
        g.fillRect(x - textWidth / 2 - 3, textY, textWidth + 4, boxHeight);
        g.setColor(0);
        g.drawRect(x - textWidth / 2 - 3, textY, textWidth + 4, boxHeight);
        if (x - textWidth / 2 + fullWidth >= clipWidth) {
            drawText(g, s.substring(0, splitIndex), x, textY, true, true);
            drawText(g, s.substring(splitIndex), x, textY + 12, true, true);
        } else {
            drawText(g, s, x, y, centered, true);
        }
    }

    /**
     * Codes 0..9 are digits, 10..35 are A-Z, 36..61 are a-z, and U+0410 onward starts at 62.
     * U+0410..U+044F fill 62..125, just below the punctuation codes at 126..144. The backtick
     * shares the apostrophe glyph, and unlisted characters draw as a space.
     */
    public int getGlyphIndex(char c) {
        if (c >= '0' && c <= '9') {
            return c - 48;
        }
        if (c >= 'A' && c <= 'Z') {
            return 10 + c - 65;
        }
        if (c >= 'a' && c <= 'z') {
            return 36 + c - 97;
        }
        if (c >= '\u0410' && c <= '\u044f') {
            return 62 + c - 1040;
        }
        switch (c) {
            case ' ':  return 140;
            case '!':  return 128;
            case '"':  return 134;
            case '$':  return 143;
            case '%':  return 141;
            case '&':  return 142;
            case '\'': return 139;
            case '(':  return 135;
            case ')':  return 136;
            case '+':  return 131;
            case ',':  return 127;
            case '-':  return 130;
            case '.':  return 126;
            case '/':  return 137;
            case ':':  return 144;
            case '?':  return 129;
            case '@':  return 132;
            case '\\': return 138;
            case '\u00b9':  return 133;
            case '`':  return 139;
            default:   return 140;
        }
    }

}
