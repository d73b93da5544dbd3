/*
 * Runs a modal list dialog: a title entry plus up to 31 rows, each with a text, an int value and a
 * bit set of flags that chooses its size, decoration and whether it can be selected. The insert
 * methods fill the row arrays, wrapping long text across several rows. pack() then sizes every
 * cell, centres the frame on screen, works out the scroll range and starts an opening animation.
 * paint() draws the frame and rows from that layout, and tick() runs the animation down.
 * handleKey() moves the selection, edits numeric rows, and closes the dialog by clearing it and
 * passing the chosen value to game.onCommand. init() must run before paint, and
 * setFont/setSecondFont before rows are inserted, because insertRow measures text with the font.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class DialogBox {

    /**
     * Scratch rectangles rewritten on every paint. After the outline loop, border lies 3 pixels
     * outside bounds, and shadow holds the clip widened by 3.
     */
    public Rect border = new Rect();
    public Rect shadow = new Rect();
    private GameCanvas host;
    private Game game;
    private GameState state;
    /**
     * Shared by every instance and loaded by init(). Rows are matched against strings 240 to 250
     * of this table to pick special drawing and sizes.
     */
    private static Text stringTable = null;
    private BitmapFont font;
    private BitmapFont smallFont;
    private Image arrows[] = new Image[2];
    private ImageSet cursor;
    /**
     * First scrolled entry, counted with the title as entry 0. It stays between 0 and scrollMax
     * through scrollUp/scrollDown and is reset to 0 by pack().
     */
    private int scrollPos;
    /**
     * Row count used by downward navigation to decide when to scroll. It is written only by
     * pack().
     */
    private int visibleCount;
    private int scrollMax;
    private boolean hasHeader;
    private boolean scrolling;
    /**
     * True once pack() has laid out the current rows. insertRow clears the dialog when it is true,
     * so rows added after layout start a new dialog.
     */
    public boolean layoutValid;
    /**
     * Number of body rows, not counting the title. -1 means empty, so the next insertRow supplies
     * the title.
     */
    private int itemCount;
    /**
     * Index into the row arrays (0 is the first row under the title), or -1 for no selection.
     * paint draws it as loop entry selectedIndex+1.
     */
    public int selectedIndex;
    /**
     * Value kept by clear() so getSelectedValue still answers once the rows are gone.
     */
    private int lastValue;
    /**
     * Screen rectangle of the dialog frame, computed by pack().
     */
    private Rect bounds = new Rect();
    /**
     * Layout cell of the title; rows[] holds the cells of the body rows.
     */
    private Rect rowRect = new Rect();
    /**
     * The title entry and its flags, the first thing inserted after a clear.
     */
    private Text title;
    private int headerFlags;
    private Rect scratch = new Rect();

    /**
     * rows[i], rowTexts[i], rowValues[i] and rowFlags[i] together describe body row i, for i below
     * itemCount.
     */
    private Rect[] rows = new Rect[32];

    private Text rowTexts[] = new Text[32];
    private int rowValues[] = new int[32];
    private int rowFlags[] = new int[32];
    private int borderColor;
    private int highlightColor;
    /**
     * The value 0xFF00FF is a sentinel: the selected row then gets cursor images above and below
     * it instead of a gradient highlight.
     */
    public int focusColor;
    private int altColor;
    private int baseColor;
    /**
     * Right-hand colour of the gradient inside 0x40 panels. At 0xFFFFFF the gradient is skipped,
     * leaving the white panel.
     */
    public int accentColor;
    private int minWidth;
    private int minHeight;
    private int maxWidth;
    private int maxHeight;
    /**
     * In pack, the pixel height of the scroll window for 0x20 rows. With no such rows it stays 0.
     */
    private int extraSpace;
    /**
     * Remaining opening-animation time. pack sets it to 250, tick counts it down, and it scales
     * the zoom or slide in paint.
     */
    private int fadeTimer;
    /**
     * 0 zooms the clip out from the centre, 1 slides the frame in from the left.
     */
    private int animMode;

    public DialogBox(GameCanvas host, Game game, GameState state) {
        this.host = host;
        this.game = game;
        this.state = state;
        // -1 marks an empty dialog, so the first insertRow stores the title rather than a row.
        itemCount   = -1;
        selectedIndex = -1;
        // All 32 row rectangles are created up front. pack() and paint() index rows[] without
        // null checks.
        for (int ii=0; ii<32; ii++) {
                rows[ii] = new Rect();
        }
        borderColor = 0x8D4EBD;
        highlightColor = 0x6D256D;
        focusColor = 0xFFFFFF;
        // center() reads the game's screen size, so game must not be null when the dialog is
        // built.
        center();
        lastValue = -1;
    }

    /**
     * Rebuilds a numeric row's label from its value with thousands separators, then adds a
     * separator and "000", so the shown figure is the value times a thousand.
     */
    private void refreshRowText(int idx) {
        int val = rowValues[idx];
        int length = 0;
        Text thousandsSep = 
            GameCanvas.getString(391, 
                    Game.scratchTexts[3]);
        String sepStr = thousandsSep.toString();
        String valStr = "";
        // Digits are produced least significant first, with a separator after every third one. For
        // 1234 this builds "432", a separator, then "1".
        while (val > 0) {
            if (length == 3) {
                valStr = valStr.concat(sepStr);
                length = 0;
            }
            valStr = valStr.concat(Integer.toString(val%10));
            val /= 10;
            length++;
        }
        Text tmpStr = GameCanvas.getText(387);
        // Copies valStr back one character at a time from the end, which puts the digits in
        // reading order. 1234 becomes "1", separator, "234".
        for (int ii=0; ii<valStr.length(); ii++) {
            tmpStr = tmpStr.appendString(
                    valStr.substring(valStr.length()-1-ii, 
                    valStr.length()-ii));
        }
        Text tmp;
        // A zero value produces no digits in the loop, so a single "0" is shown instead of a
        // separator and "000".
        if (rowValues[idx] == 0) {
            tmp = tmpStr.appendString("0");
        } else {
            tmp = tmpStr.append(thousandsSep);
            tmp = tmp.appendString("000");
        }
        rowTexts[idx] = tmp;
    }

    /**
     * Loads the two scroll arrows (index 0 drawn at the top, 1 at the bottom), the selection
     * cursor image set and the shared string table. paint uses all of them, so this must run
     * first.
     */
    public final void init() throws IOException {
        for (int ii=0; ii<2; ii++) {
            arrows[ii] = Display2.loadImage(3077+ii, true);
        }
        cursor = Display2.loadImageSet(3072, -1, 3073, true);
        cursor.selectFrame(0);
        stringTable = GameCanvas.getString(5, stringTable);
    }

    /**
     * Counts the opening animation down by the elapsed time and stops it at 0. It also advances
     * the cursor animation by the same amount.
     */
    public final void tick(int time) throws IOException {
        if (fadeTimer > 0) {
            fadeTimer -= time;
            if (fadeTimer < 0) fadeTimer = 0;
        }
        cursor.setTime(cursor.time + time);
    }

    /**
     * Draws a player's owner badge when the text equals one of the strings 240 to 245 and returns
     * whether it drew. paint tries each id in turn and stops at the first match.
     */
    private boolean drawSymbol(Canvas2 gfx, Rect bounds, Text text, 
            int intendedString) {
        if (GameCanvas.stringsEqual(text, 
                GameCanvas.getString(intendedString, stringTable))) {
            
            int intendedSymbol;
            // 240 maps to the current player and 241 to the next player. 242 to 245 map to player
            // indexes 0 to 3.
            if (intendedString == 240) {
                intendedSymbol = GameState.currentPlayer();
            } else if (intendedString == 241) {
                intendedSymbol = GameState.nextPlayerIndex();
            } else {
                intendedSymbol = intendedString-242;
            }
            game.drawOwnerBadge(gfx, bounds,
                    GameState.playerColors[intendedSymbol],
                    GameState.getPlayer(intendedSymbol).token);
            return true;
        }
        return false;
    }

    /**
     * Draws the dialog at the current translation and lays it out first if needed. Title and rows
     * are drawn in one loop from the pack() layout with per-flag decoration, and the translation
     * is reset to 0,0 on exit.
     */
    public final void paint(Canvas2 gfx) {
        Rect tmp = scratch;
        // Lays the dialog out on first paint after rows change, because insertRow and clear reset
        // layoutValid.
        if (!layoutValid) {
            pack();
        }

        gfx.push();

        // During the opening animation the clip or translation depends on fadeTimer, which runs
        // from 250 down to 0.
        if (fadeTimer > 0) {
            switch(animMode) {
                case 0:
                    // Each side is inset by half the size scaled by fadeTimer/250. For width 100
                    // and fadeTimer 125 the inset is 25, leaving a 50-pixel-wide window that grows
                    // from the centre.
                    tmp.inset(bounds,
                            (fadeTimer * bounds.width >> 1)/250,
                            (fadeTimer * bounds.height >> 1)/250);
                    // The inset rectangle is in untranslated coordinates, so the current
                    // translation is added before it is used as a clip.
                    tmp.x += gfx.translateX;
                    tmp.y += gfx.translateY;
                    gfx.setClip(tmp);
                    break;
                case 1:
                    // Shifts left by (x+width)*fadeTimer/250. At 250 the right edge sits at x=0,
                    // off screen. For x=20, width 100 and fadeTimer 125 the shift is 60.
                    gfx.setTranslation(gfx.translateX + fadeTimer*-(bounds.x+bounds.width)/250, gfx.translateY);
                    gfx.clipRect(bounds);
                    break;
                default:
                    gfx.clipRect(bounds);
                    break;
            }
        } else {
            gfx.clipRect(bounds);
        }
        int savedX = gfx.translateX;
        int savedY = gfx.translateY;
        // Fills the frame, then draws three outlines each one pixel further out (black, grey,
        // black). The clip is widened by 3 so those outlines are visible outside bounds.
        gfx.fillRect(bounds, borderColor);
        border.copy(bounds);
        gfx.push();

        gfx.getClip(shadow);
        shadow.inset(shadow, -3, -3);
        gfx.setClip(shadow);
        for (int ii=0; ii<3; ii++) {
            border.inset(border, -1, -1);
            int color;
            if (ii == 1) {
                color = 0x808080;
            } else {
                color = 0x000000;
            }
            gfx.drawRect(border, color);
        }
        gfx.pop();

        // Scroll arrows and clipping for a scrolling dialog. With 0x20 header rows, scrolling is
        // handled inside the row loop instead.
        if (scrolling) {
            tmp.copy(bounds);
            tmp.intersect(gfx.clip);
            gfx.pushClip(tmp);

            if (!hasHeader) {
                int arrowHeight = arrows[1].getHeight() + 2;
                int arrowX = bounds.x + ((bounds.width-arrows[0].getWidth()) >> 1);

                // The down arrow appears until scrollPos reaches scrollMax, and the clip loses the
                // arrow's height plus 2 at the bottom.
                if (scrollPos != scrollMax) {
                    gfx.drawImage(
                            arrows[1], 
                            arrowX, 
                            bounds.y+bounds.height-arrows[0].getHeight()-2);
                    tmp.height -= arrowHeight;
                }
                if (scrollPos != 0) {
                    gfx.drawImage(arrows[0], arrowX, bounds.y+2);
                    tmp.height -= arrowHeight;
                    tmp.y += arrowHeight;
                    // Moves the content up so entry scrollPos (row scrollPos-1) sits just below
                    // the up arrow, 2 pixels under the frame top.
                    gfx.setTranslation(
                            savedX, 
                            (savedY - 
                             (rows[scrollPos-1].y - bounds.y) + 
                             (2 + arrows[0].getHeight())));
                }

                gfx.setClip(tmp);
            }
        }

        // The loop starts with the title as entry 0 and only then steps through rows[], so
        // iteration ii draws row ii-1.
        Rect cell = rowRect;
        Text cellText = title;
        int flags = headerFlags;
        for (int ii=0; ii<=itemCount; ii++) {

            if ((flags & 0x2) != 0) {
                // Hidden row: nothing is drawn for it
                cell = rows[ii];
                cellText = rowTexts[ii];
                flags = rowFlags[ii];
                continue;
            }

            // When scrolling with header rows, a 0x80 row is pinned to the frame bottom. The
            // scroll-window clip is popped and the translation puts the last row 2 pixels above
            // the bottom edge.
            if (scrolling && hasHeader && (flags & 0x80) != 0) {
                gfx.drawImage(arrows[0], bounds.x, bounds.y);
                gfx.setTranslation(
                        savedX, 
                        (savedY - 
                        (rows[itemCount-1].y - bounds.y) + 
                        bounds.height - 
                        2 - 
                        rows[itemCount-1].height));
                gfx.pop();
            }

            boolean done = false;
            for (int symbolLevel=240; symbolLevel<=245; symbolLevel++) {
                if (done) break;
                done = drawSymbol(gfx, cell, cellText, symbolLevel);
            }
            // String 248 is an empty spacer. pack() gives it zero size and nothing is drawn for
            // it.
            if (!done &&
                    !GameCanvas.stringsEqual(
                        cellText, GameCanvas.getString(248, stringTable))) {
                // Two number-font frames for the two dice, centred at a quarter and three quarters
                // of the cell width. Die value n selects frame n-1.
                if (GameCanvas.stringsEqual(cellText, 
                            GameCanvas.getString(246, stringTable))) {
                    game.numberFont.selectFrame(0+GameState.dieValue(0)-1);
                    game.numberFont.draw(gfx, 
                            cell.x + (cell.width>>2) - (game.numberFont.frameWidth() >> 1),
                            cell.y + ((cell.height-game.numberFont.frameHeight())>>1));
                    game.numberFont.selectFrame(0+GameState.dieValue(1)-1);
                    game.numberFont.draw(gfx, 
                            cell.x + 
                            3 * (cell.width>>2) -
                            (game.numberFont.frameWidth()>>1),
                            cell.y + ((cell.height-game.numberFont.frameHeight())>>1));
                } else {
                    // A 0x10 row gets a full-width gradient from baseColor to altColor behind it.
                    if ((flags & 0x10) != 0) {
                        tmp.inset(cell, 0, 0);
                        tmp.x = bounds.x + 1;
                        tmp.width = bounds.width - 2;
                        gfx.fillGradient(tmp, baseColor, altColor);
                    }

                    // A 0x20 row is a white band, 3 pixels taller each side, with black lines down
                    // both edges, forming the middle of a panel.
                    if ((flags & 0x20) != 0) {
                        tmp.inset(cell, -3, 0);
                        tmp.x = bounds.x + 2;
                        tmp.width = bounds.width - 2 - 2;
                        gfx.fillRect(tmp, 0xFFFFFF);
                        int lineLength = tmp.height;
                        gfx.drawLine(tmp.x+1, tmp.y,
                                tmp.x+1, tmp.y+lineLength,
                                0x000000);
                        gfx.drawLine(tmp.x+tmp.width-1-1, tmp.y,
                              tmp.x+tmp.width-1-1, tmp.y+lineLength,
                              0x000000);
                    }

                    // A 0x40 row opens a panel. It gets a white box with a top line and side
                    // lines, stretched down by an arrow height when scrolling, then an inner
                    // gradient inset by 3.
                    if ((flags & 0x40) != 0) {
                        int allowance = 
                            (scrolling ? arrows[0].getHeight() : 0);
                        tmp.inset(cell, -3, 0);
                        tmp.x = bounds.x + 2;
                        tmp.width = bounds.width - 2 - 2;
                        tmp.height += allowance;
                        gfx.fillRect(tmp, 0xFFFFFF);
                        int lineLength = tmp.height;
                        gfx.drawLine(tmp.x+1, tmp.y+1,
                                tmp.x+1, tmp.y+lineLength,
                                0x000000);
                        gfx.drawLine(tmp.x+tmp.width-1-1, tmp.y+1,
                              tmp.x+tmp.width-1-1, tmp.y+lineLength,
                              0x000000);
                        gfx.drawLine(tmp.x+1, tmp.y+1,
                                tmp.x+tmp.width-1-1, tmp.y+1,
                                0x000000);

                        tmp.y += 3;
                        tmp.height -= 3 + allowance;
                        tmp.x += 3;
                        tmp.width -= 6;
                        if (accentColor != 0xFFFFFF) {
                            gfx.fillGradient(tmp, 0x000000, accentColor);
                        }

                        if (scrolling && scrollPos != 0) {
                            gfx.drawImage(
                                    arrows[0], 
                                    bounds.x +
                                        ((bounds.width-arrows[0].getWidth())>>1), 
                                    cell.y+cell.height);
                        }
                    }

                    // A 0x80 row closes a panel. It gets a white box stretched up by an arrow
                    // height when scrolling, with side lines and a bottom line.
                    if ((flags & 0x80) != 0) {
                        int allowance = 
                            (scrolling ? arrows[1].getHeight() : 0);
                        tmp.inset(cell, -3, 0);
                        tmp.x = bounds.x + 2;
                        tmp.width = bounds.width - 2 - 2;
                        tmp.y -= allowance;
                        tmp.height += allowance;
                        gfx.fillRect(tmp, 0xFFFFFF);
                        int lineLength = tmp.height;
                        gfx.drawLine(tmp.x+1, tmp.y,
                                tmp.x+1, tmp.y+lineLength-1-1,
                                0x000000);
                        gfx.drawLine(tmp.x+tmp.width-1-1, tmp.y,
                              tmp.x+tmp.width-1-1, tmp.y+lineLength-1-1,
                              0x000000);
                        gfx.drawLine(tmp.x+1, tmp.y+lineLength-1-1,
                                tmp.x+tmp.width-1-1, tmp.y+lineLength-1-1,
                                0x000000);

                        if (scrolling && scrollPos < scrollMax) {
                            gfx.drawImage(
                                    arrows[1], 
                                    bounds.x +
                                        ((bounds.width-arrows[1].getWidth())>>1), 
                                    cell.y-arrows[1].getHeight());
                        }
                    }
                    
                    // Gradient highlight behind the selected row, unless focusColor holds the
                    // cursor sentinel.
                    if (ii>0 && ii==selectedIndex+1) {
                        if (focusColor != 0xFF00FF) {
                            tmp.inset(cell, 0, 0);
                            tmp.x = bounds.x + 1;
                            tmp.width = bounds.width - 2;
                            gfx.fillGradient(tmp, highlightColor, focusColor);
                        }
                    }

                    // Strings 249 and 250 are drawn as symbol frames 47 and 48, sized to match in
                    // pack().
                    if (GameCanvas.stringsEqual(
                                cellText, 
                                GameCanvas.getString(249, stringTable))) {
                        game.symbolSet.drawFrame(47, gfx, cell.x, cell.y);
                    } else if (GameCanvas.stringsEqual(
                                cellText, 
                                GameCanvas.getString(250, stringTable))) {
                        game.symbolSet.drawFrame(48, gfx, cell.x, cell.y);
                    } else {
                        if ((flags & 0x40) != 0) {
                            // Adds the RGB components of accentColor. Below 300 (e.g. 0x202020,
                            // sum 96) the background counts as dark and the shadowed main font is
                            // used, otherwise the plain small font.
                            int c = ((accentColor) & 255) + 
                                ((accentColor >> 8) & 255) +
                                ((accentColor >> 16) & 255);
                            if (c < 300) {
                                drawTextShadowed(gfx, font, smallFont, cellText,
                                        cell.x + 3, 
                                        cell.y + 3 + (font.lineHeight>>1));
                            } else {
                                smallFont.draw(
                                        gfx, cellText, 
                                        cell.x + 3, 
                                        cell.y + 3 + (font.lineHeight>>1));
                            }
                        } else if ((flags & 0x100) != 0) {
                            // A 0x100 row is split at string 247. The part before it is drawn
                            // left-aligned and the part after it right-aligned, each with a
                            // 6-pixel margin.
                            Text separator = 
                                GameCanvas.getString(247, stringTable);
                            int separatorIdx = 
                                GameCanvas.indexOf(cellText, separator);
                            int secondHalfStart = separatorIdx + separator.length;
                            int secondHalfLength = 
                                cellText.length - secondHalfStart;
                            smallFont.drawClipped(gfx, cellText, 
                                    0, 
                                    separatorIdx,
                                    tmp.x + 3 + 3, tmp.y);
                            smallFont.drawClipped(
                                    gfx, cellText, 
                                    secondHalfStart, 
                                    secondHalfLength,
                                    tmp.x+tmp.width-
                                        smallFont.measureString(
                                            cellText, 
                                            secondHalfStart, 
                                            secondHalfLength)
                                        - 3 - 3, 
                                    tmp.y);
                        } else if ((flags & 0xa0) != 0) {
                            // Rows inside or closing a panel (0x20 or 0x80) use the small font
                            // with no shadow.
                            smallFont.draw(gfx, cellText, cell.x, cell.y);
                        } else if ((flags & 0x200) != 0) {
                            // Numeric entry rows are centred horizontally in their cell.
                            drawTextShadowed(
                                    gfx, font, smallFont, cellText,
                                    cell.x + ((cell.width-(font.stringWidth(cellText)))>>1),
                                    cell.y);
                        } else {
                            drawTextShadowed(
                                    gfx, font, smallFont, cellText, cell.x, cell.y);
                        }
                    }

                    // With the cursor sentinel, the cursor image is drawn above and below the
                    // selected row, centred in the current clip.
                    if (ii>0 && ii == selectedIndex+1) {
                        if (focusColor == 0xFF00FF) {
                            int cursorX = 
                                gfx.clip.x + 
                                ((gfx.clip.width-cursor.frameWidth())>>1);
                            cursor.draw(gfx, cursorX, cell.y-cursor.frameHeight()+1);
                            cursor.draw(
                                    gfx, cursorX, cell.y + cell.height);
                        }
                    }
                }
            }

            // After a 0x40 row, a clip extraSpace pixels tall is pushed below it and its arrow.
            // The content is translated up by scrollPos lines, so 0x20 rows scroll one font line
            // per step.
            if (scrolling && hasHeader && (flags & 0x40) != 0) {
                tmp.x = bounds.x;
                tmp.y = cell.y + 
                    cell.height + 
                    arrows[0].getHeight();
                tmp.width = bounds.width;
                tmp.height = extraSpace;
                tmp.intersect(gfx.clip);
                gfx.pushClip(tmp);
                int distance = font.lineHeight;
                int scrollDown = scrollPos*distance;
                gfx.setTranslation(savedX, 
                        savedY -
                        (scrollDown-arrows[0].getHeight()));
            }

            // Stops after the last row so the arrays are not read at index itemCount.
            if (ii==itemCount) break;
            
            // Loads the next row's cell, text and flags for the next iteration.
            cell = rows[ii];
            cellText = rowTexts[ii];
            flags = rowFlags[ii];
        }
        if (scrolling) {
            gfx.pop();
        }
        gfx.pop();
        // The translation set here or by paintAt does not carry over to the next draw.
        gfx.setTranslation(0,0);
    }

    /**
     * Translates so the frame's top-left corner lands at (x, y). With bounds.x 30 and x 10 the
     * horizontal offset is -20.
     */
    public final void paintAt(Canvas2 gfx, int x, int y) {
        gfx.setTranslation(-bounds.x+x, -bounds.y+y);
        paint(gfx);
    }

    /**
     * Maps a key and its game action onto the dialog: 2 moves up, 3 moves down, 13 deletes a digit
     * or cancels, 1 and 14 confirm. Digit keys 1 to 10 enter digits 0 to 9 into a numeric row.
     */
    public final void handleKey(int key, int action) throws IOException {

        int oldIndex = selectedIndex;
        int checked = 0;

        // Lays out rows on first input too. With no body rows there is nothing to select, so the
        // key is dropped.
        if (!layoutValid) {
            pack();
            if (itemCount < 1) {
                layoutValid = false;
                return;
            }
        }
        
        // Keys are ignored until the opening animation has finished.
        if (fadeTimer > 0) {
            return;
        }

        // Digit keys edit entries which let you input numbers.
        if (selectedIndex >= 0 &&
                selectedIndex < itemCount &&
                (rowFlags[selectedIndex] & 0x200) != 0 &&
                key >= 1 &&
                key <= 10) {
            // Appends the digit key-1 to the value. Example: 1234 with key 6 becomes 12345.
            rowValues[selectedIndex] = 
                10 * rowValues[selectedIndex];
            rowValues[selectedIndex] += key-1;
            // Values over 99999 are held at 100000. Example: 12345 with key 1 gives 123450, stored
            // as 100000.
            if (rowValues[selectedIndex] > 99999) {
                rowValues[selectedIndex] = 100000;
            }
            rowTexts[selectedIndex] = 
                GameCanvas.joinNumber(
                        GameCanvas.getText(387), rowValues[selectedIndex]);
            rowTexts[selectedIndex] = 
                GameCanvas.join(
                        rowTexts[selectedIndex], 
                        GameCanvas.getString(396, stringTable));
            // The label is rebuilt from the new value, replacing the text set just above.
            refreshRowText(selectedIndex);
            return;
        }

        switch(action) {
            // Move up: step backwards with wraparound to the last row until a selectable (flag 1)
            // row is found.
            case 2:
                if (selectedIndex >= 0 &&
                        selectedIndex < itemCount &&
                        key == 3 &&
                        (rowFlags[selectedIndex] & 0x200) != 0) {
                    return;
                }
                // checked limits the search to itemCount steps, so a dialog with no selectable
                // rows cannot loop forever.
                do {
                    selectedIndex -= 1;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    checked++;
                } while (selectedIndex != oldIndex && 
                         ((rowFlags[selectedIndex] & 1) == 0) &&
                         checked < itemCount);
                // If no selectable row was found, the old selection is kept.
                if ((rowFlags[selectedIndex] & 1) == 0) {
                    selectedIndex = oldIndex;
                }
                // Landing at or below the old index means the search wrapped. While scrolled, the
                // view scrolls instead and the selection stays.
                if (selectedIndex >= oldIndex && scrollPos > 0) {
                    selectedIndex = oldIndex;
                    scrollDown();
                    return;
                }
                // A selection at or after scrollPos is visible. Otherwise the view scrolls one
                // step toward the top.
                if (selectedIndex != -1 && selectedIndex >= scrollPos) {
                    break;
                }
                scrollDown();
                return;

            // Move down: the same search forward with wraparound to row 0. It scrolls when the
            // selection reaches visibleCount-1.
            case 3:
                if (selectedIndex >= 0 &&
                        selectedIndex < itemCount &&
                        key == 9 &&
                        (rowFlags[selectedIndex] & 0x200) != 0) {
                    return;
                }
                do {
                    selectedIndex += 1;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                    checked++;
                } while (selectedIndex != oldIndex && 
                         ((rowFlags[selectedIndex] & 1) == 0) &&
                         checked < itemCount);
                if ((rowFlags[selectedIndex] & 1) == 0) {
                    selectedIndex = oldIndex;
                }
                if (selectedIndex != -1 && selectedIndex < visibleCount-1) {
                    break;
                }
            
                scrollUp();
                return;

            // In a numeric row with a non-zero value this drops the last digit (12345 becomes
            // 1234). Otherwise it cancels, but only when the game has a back label.
            case 13:
                if (selectedIndex >= 0 &&
                        selectedIndex < itemCount &&
                        (rowFlags[selectedIndex] & 0x200) != 0 &&
                        rowValues[selectedIndex] > 0) {
                    rowValues[selectedIndex] = 
                        rowValues[selectedIndex]/10;
                    refreshRowText(selectedIndex);
                    break;
                }
                if (!game.hasBackLabel()) break;

                clear();
                // -2 is reported as the cancel result and is kept for getSelectedValue after
                // clear.
                lastValue = -2;
                game.onCommand(-2);
                break;

            case 1:
            case 14:

                if (key == 6 &&
                        selectedIndex>=0 &&
                        ((rowFlags[selectedIndex]&0x200) != 0)) break;

                // The result is read after clear. Because clear stores the selected value in
                // lastValue and sets itemCount to -1, getSelectedValue returns that stored value.
                clear();
                game.onCommand(getSelectedValue());
                break;
        }
    }
    
    /**
     * Empties the dialog and keeps the selected value in lastValue. The row rectangles are kept
     * and are rewritten by the next pack().
     */
    public final void clear() {
        lastValue = getSelectedValue();
        title = null;
        for (int ii=0; ii<32; ii++) {
            rowTexts[ii] = null;
            rowFlags[ii] = rowValues[ii] = 0;
        }
        itemCount = -1;
        layoutValid = false;
    }

    /**
     * Adds a selectable row (flag 1) with text id and result value.
     */
    public final void addOption(int id, int value) {
        insertRow(GameCanvas.getText(id), value, 0x1);
    }

    /**
     * Inserts one entry with caller-chosen flags. It becomes the title only when the dialog is
     * empty.
     */
    public final void setHeader(int id, int value, int flags) {
        insertRow(GameCanvas.getText(id), value, flags);
    }

    /**
     * Adds a non-selectable text line from a string id, with value -1.
     */
    public final void addLine(int id) {
        insertRow(GameCanvas.getText(id), -1, 0x0);
    }

    public final void addRow(Text row) {
        insertRow(row, -1, 0x0);
    }

    /**
     * Appends one entry: the title if the dialog is empty, otherwise a body row. Text too wide for
     * maxWidth is split across several rows.
     */
    public final void insertRow(Text row, int value, int flags) {
        if (layoutValid) {
            clear();
        }

        if (itemCount == 31) {
            // The limit already.
            return;
        }

        // Numeric rows get placeholder text, replaced below by the formatted value.
        if ((flags & 0x200) != 0) {
            row = new Text("ABCDEFGHIJKLMNOP");
        }

        if (itemCount == -1) {
            title = row;
            headerFlags = flags;
            itemCount++;
            return;
        }

        rowTexts[itemCount] = row;
        rowValues[itemCount] = value;
        rowFlags[itemCount] = flags;

        if ((flags & 0x200) != 0) {
            refreshRowText(itemCount);
        }

        // Rows without 0x40, 0x80 or 0x100 flags are wrapped when the text plus 4 (plus 6 for
        // 0x20) exceeds maxWidth. The first part takes text up to the split point.
        if ((flags & 0x1c0) == 0 &&
                font.stringWidth(row) + 4 +
                    ((flags&0x20) != 0 ? 6 : 0) > maxWidth) {
            row.trim();
            int split = findSplitPoint(row, maxWidth - ((flags&0x20) != 0? 6 : 0));
            rowTexts[itemCount] = row.substring(0, split);
            rowTexts[itemCount].trim();
            // The first piece of a wrapped entry is flagged 4 and later pieces 8. setDefault uses
            // flag 8 to count logical entries.
            if ((rowFlags[itemCount] & 8) == 0) {
                rowFlags[itemCount] |= 4;
            }
            itemCount++;
            Text remainder = row.substring(split, row.length);
            remainder.trim();
            // The rest is inserted with the same value and flags plus 8, so every piece selects
            // the same value. Once 31 rows are reached, any remaining text is dropped.
            insertRow(remainder, value, flags|8);
            return;
        }
        itemCount++;
    }
        
    /**
     * Computes cell sizes, frame bounds, row positions, scroll range and the opening animation,
     * then marks the layout valid. It runs lazily from paint or handleKey after rows change.
     */
    public final void pack() {
        int headerRowCount = 0;
        // At least one body row besides the title is needed for a layout.
        if (itemCount < 1) {
            layoutValid = false;
            return;
        }
        hasHeader = false;

        extraSpace = 0;
        Rect cell = rowRect;
        Text cellText = title;
        int flags = headerFlags;
        // Sizing pass over the title then each row: special strings get fixed sizes, other text is
        // measured with the font its flags choose.
        for (int ii=0; ii<=itemCount; ii++) {

            if (GameCanvas.stringsEqual(cellText,
                        GameCanvas.getString(240, stringTable)) ||
                    GameCanvas.stringsEqual(cellText,
                        GameCanvas.getString(241, stringTable)) ||
                    GameCanvas.stringsEqual(cellText,
                        GameCanvas.getString(242, stringTable)) ||
                    GameCanvas.stringsEqual(cellText,
                        GameCanvas.getString(243, stringTable)) ||
                    GameCanvas.stringsEqual(cellText,
                        GameCanvas.getString(244, stringTable)) ||
                    GameCanvas.stringsEqual(cellText,
                        GameCanvas.getString(245, stringTable))) {
                // Player badge strings take a 50 by 12 cell, the dice string 64 by 29.
                cell.set(0, 0, 50, 12);
            } else {
                if (GameCanvas.stringsEqual(cellText,
                        GameCanvas.getString(246, stringTable))) {
                    cell.set(0, 0, 64, 29);
                } else if (GameCanvas.stringsEqual(cellText,
                        GameCanvas.getString(248, stringTable))) {
                    cell.set(0,0,0,0);
                } else if (GameCanvas.stringsEqual(cellText,
                            GameCanvas.getString(249, stringTable))) {
                    game.symbolSet.selectFrame(47);
                    cell.set(0, 0, game.symbolSet.frameWidth(), game.symbolSet.frameHeight());
                } else if (GameCanvas.stringsEqual(cellText,
                            GameCanvas.getString(250, stringTable))) {
                    game.symbolSet.selectFrame(48);
                    cell.set(0, 0, game.symbolSet.frameWidth(), game.symbolSet.frameHeight());
                } else {
                    if ((flags & 0xa0) != 0) {
                        cell.set(0, 0, 
                                smallFont.stringWidth(cellText), 
                                smallFont.lineHeight);
                    } else {
                        cell.set(0, 0,
                                font.stringWidth(cellText),
                                font.lineHeight);
                    }
                }
            }

            // Example: a 0x40 row with 60-pixel text and lineHeight 10 becomes 60+6+6 = 72 wide
            // and 10+3+10 = 23 tall.
            if ((flags & 0xe0) != 0) {
                cell.width += 6;
                if  ((flags & 0x40) != 0) {
                    cell.width += 6;
                }
            }

            if ((flags & 0xc0) != 0) {
                cell.height += 3;
            }

            if ((flags & 0x40) != 0) {
                cell.height += font.lineHeight;
            }

            if ((flags & 0x20) != 0) {
                headerRowCount++;
                hasHeader = true;
            }

            if ((flags & 0x100) != 0) {
                cell.width += 6;
            }

            if ((flags & 0x10) != 0) {
                cell.height += 2;
            }

            // Hidden rows take no space regardless of the padding above.
            if ((flags & 0x2) != 0) {
                cell.set(0, 0, 0, 0);
            }

            if (ii==itemCount) break;
            
            cell = rows[ii];
            cellText = rowTexts[ii];
            flags = rowFlags[ii];
        }

        // Frame width is the widest cell plus 2 pixels of margin each side.
        int maxInternalWidth = rowRect.width;

        for (int idx=0; idx<itemCount; idx++) {
            if (rows[idx].width > maxInternalWidth) {
                maxInternalWidth = rows[idx].width;
            }
        }

        maxInternalWidth += 2 + 2;
        // Height is 4 of margin, the title, 4 of gap below it, then every row. The gap is removed
        // when the title is hidden.
        int height = 2 + 2;

        int headerHeight = rowRect.height;
        height += headerHeight;
        height += 2 + 2;

        for (int idx=0; idx<itemCount; idx++) {
            height += rows[idx].height;
        }

        if ((headerFlags & 0x2) != 0) {
            height -= 2 + 2;
        }

        if (maxInternalWidth < minWidth) {
            maxInternalWidth = minWidth;
        }

        if (height < minHeight) {
            height = minHeight;
        }

        scrollPos = 0;

        // Content taller than the space above the footer turns on scrolling. visibleCount is only
        // set when scrolling is off.
        if (height > maxHeight - game.footerHeight) {
            scrolling = true;
        } else {
            visibleCount = itemCount;
            scrolling = false;
        }
        if (maxInternalWidth > maxWidth) {
            maxInternalWidth = maxWidth;
        }

        // Height is capped at the space above the footer, and scrolling covers the rest.
        if (height > maxHeight - game.footerHeight) {
            height = maxHeight - game.footerHeight;
        }

        // The frame is centred on the screen.
        bounds.set(
                (game.getWidth() - maxInternalWidth)>>1,
                (game.getHeight() - height)>>1,
                maxInternalWidth, height);

        // A centred frame whose top is within footerHeight + 3 of the screen top also reaches into
        // the soft-key footer, so it is moved up until its bottom is 3 pixels above the footer.
        if (bounds.y-3 < game.footerHeight) {
            bounds.y -= (game.footerHeight - bounds.y) + 3;
        }

        // Rows start below the title and its gap. A hidden title is parked off screen at -1000 and
        // rows start 2 pixels from the top.
        int headerStart = 2 + rowRect.height + 4;

        if ((headerFlags & 0x2) != 0) {
            rowRect.y = -1000;
            rowRect.x = -1000;
            headerStart = 2;
        } else {
            rowRect.x = bounds.x + ((maxInternalWidth-rowRect.width)>>1);
            rowRect.y = bounds.y + 2;
        }

        // Stacks rows top to bottom and centres each horizontally. Spacer rows (string 248) are
        // skipped and keep no position.
        int localY = 0;
        for (int idx=0; idx<itemCount; idx++) {
            if (GameCanvas.stringsEqual(rowTexts[idx],
                        GameCanvas.getString(248, stringTable))) continue;

            // The width padding added in the sizing pass is taken back before centring, so it only
            // widens the frame. A 0x40 row keeps its second +6.
            if ((rowFlags[idx] & 0xe0) != 0) {
                rows[idx].width -= 6;
            }

            if ((rowFlags[idx] & 0x100) != 0) {
                rows[idx].width -= 6;
            }

            rows[idx].x = bounds.x + ((maxInternalWidth-rows[idx].width)>>1);
            rows[idx].y = bounds.y + headerStart + localY;

            if ((rowFlags[idx] & 0x20) != 0) {
                extraSpace += rows[idx].height;
            }

            localY += rows[idx].height;
        }

        // Without 0x20 rows, scrollMax counts from the bottom. Row heights are added upward from
        // 4, plus 4 at row 0 for the title gap, until the total reaches the frame height. If
        // everything fits, scrollMax stays 0.
        if (extraSpace <= 0) {
            int ii;
            int rowHeight = 4 + 0;
            scrollMax = 0;
            // Example: frame height 100 and ten 12-pixel rows. The total reaches 100 at row 2, so
            // scrollMax = 4.
            for (ii=itemCount-1; ii>=-1; ii--) {
                Rect thisRow = (ii>=0 ? rows[ii] : rowRect);
                rowHeight += thisRow.height;
                if (rowHeight < bounds.height) {
                    rowHeight += (ii == 0 ? 4 : 0);
                    continue;
                }
                scrollMax = ii+2;
                break;
            }
        } else {
            // With 0x20 rows, extraSpace becomes the height left for them after the other content
            // and both arrows. It is rounded down to whole font lines. Example: 34 pixels with
            // lineHeight 10 gives 3 lines, 12 header rows give scrollMax 9, and the frame shrinks
            // by 4.
            extraSpace = 
                height - 
                 (headerStart + 
                  localY - 
                    extraSpace) - 
                    arrows[0].getHeight() -
                    arrows[1].getHeight();
            bounds.height -= extraSpace;
            int rowHeight = font.lineHeight;
            extraSpace /= rowHeight;
            scrollMax = headerRowCount - extraSpace;
            extraSpace *= rowHeight;
            bounds.height += extraSpace;
        }

        // Dialogs with any selectable row slide in. Others zoom open, with the selection cleared.
        boolean doSheen = false;
        for (int idx=0; idx<itemCount; idx++) {
            if ((rowFlags[idx]&1) != 0) {
                doSheen = true;
            }
        }
        if (doSheen) {
            animMode = 1;
            fadeTimer = 250;
        } else {
            animMode = 0;
            fadeTimer = 250;
            selectedIndex = -1;
        }

        layoutValid = true;
    }

    public final void setFont(int idx) {
        font = GameCanvas.getFont(idx);
    }

    public final void setSecondFont(int idx) {
        smallFont = GameCanvas.getFont(idx);
    }

    /**
     * The first argument becomes the highlight gradient's start colour, the second the frame fill.
     */
    public final void setColors(int idx, int border) {
        borderColor = border;
        highlightColor = idx;
    }

    /**
     * Start and end colours of the 0x10 row gradient.
     */
    public final void setTitleColors(int base, int alt) {
        altColor = alt;
        baseColor = base;
    }

    /**
     * Size limits that pack() clamps the frame to.
     */
    public final void setBounds(int w, int h, int maxW, int maxH) {
        minWidth = w;
        minHeight = h;
        maxWidth = maxW;
        maxHeight = maxH;
    }

    /**
     * Default limits: at least half the screen wide, at most 120 pixels or the screen width, and
     * at most the screen height minus 6.
     */
    public final void center() {

        minHeight = 0;
        minWidth = 0;

        minWidth = game.getWidth()>>1;
        maxWidth = Math.min(game.getWidth(), 120);
        maxHeight = game.getHeight() - 6;
    }

    /**
     * Selects the expected-th logical entry, skipping continuation rows (flag 8). For rows A,
     * A-continued, B, expected 1 selects row 2. If there are fewer entries, selectedIndex is left
     * as expected.
     */
    public final void setDefault(int expected) {
        int counter = 0;
        selectedIndex = expected;
        for (int ii=0; ii<itemCount; ii++) {
            if (counter == expected) {
                selectedIndex = ii;
                return;
            }
            if ((rowFlags[ii] & 8) == 0) {
                counter++;
            }
        }
    }

    /**
     * Returns the selected row's value, or -1 when nothing valid is selected.
     */
    public final int getSelectedValue() {
        // After clear, this reports the value stored when the dialog closed, or -2 for a cancel.
        if (itemCount == -1) {
            return lastValue;
        }
        if (selectedIndex < 0 ||
                selectedIndex >= itemCount) {
            return -1;
        }
        return rowValues[selectedIndex];
    }

    /**
     * Returns the selected row's text, which for a wrapped entry is only that one line. Returns
     * null when empty or nothing is selected.
     */
    public final Text selectedLabel() {
        if (itemCount == -1) return null;
        if (selectedIndex < 0 ||
                selectedIndex >= itemCount) {
            return null;
        }
        return rowTexts[selectedIndex];
    }

    /**
     * Reports 0 while the opening animation runs, otherwise the frame width. height() works the
     * same way.
     */
    public final int width() {
        if (fadeTimer > 0) return 0;
        return bounds.width;
    }

    public final int height() {
        if (fadeTimer > 0) return 0;
        return bounds.height;
    }

    /**
     * Returns where to break text so the first part plus 4 pixels fits maxWidth. It breaks at the
     * last space before overflow, or one character before overflow when there is no space.
     * Example: "AB CD" at 5 pixels per character and maxWidth 20 splits at index 2.
     */
    private int findSplitPoint(Text text, int maxWidth) {
        int lastSpace = -1;
        int ii;
        for (ii=0; ii<text.length; ii++) {
            int length = font.measureString(text, 0, ii);
            if ((length+2+2) > maxWidth) {
                return (lastSpace != -1 ? lastSpace : ii-1);
            }
            if (text.charAt(ii) == ' ') {
                lastSpace = ii;
            }
        }
        return (lastSpace != -1 ? lastSpace : ii-1);
    }

    /**
     * The shadow font is drawn one pixel down and right, and the main font over it.
     */
    private static void drawTextShadowed(Canvas2 gfx, BitmapFont mainFont, BitmapFont shadowFont,
            Text text, int xPos, int yPos) {
        shadowFont.draw(gfx, text, xPos+1, yPos+1);
        mainFont.draw(gfx, text, xPos, yPos);
    }

    /**
     * Moves the view one entry further down the list, up to scrollMax. It does nothing when the
     * dialog does not scroll.
     */
    private void scrollUp() {
        if (!scrolling) return;
        if (scrollPos < scrollMax) {
            scrollPos++;
        }
    }

    /**
     * Moves the view one entry back toward the top, stopping at 0.
     */
    private void scrollDown() {
        if (!scrolling) return;
        scrollPos--;
        if (scrollPos < 0) {
            scrollPos = 0;
        }
    }

    /**
     * Ends the opening animation at once, so the dialog accepts keys and reports its size straight
     * away.
     */
    public final void arrange() {
        fadeTimer = 0;
    }

}
