/*
 * Runs a 40-square board game as a state machine of numbered screens. update(now) moves timers and
 * animations on and applies each screen's automatic step, paint(g) draws the current screen,
 * keyPressed sends keys to the open dialog or to the screen's handler, and onCommand acts on the
 * chosen dialog option. Every change of screen goes through setScreen, which calls leaveScreen for
 * cleanup and often detours through animation screen 39 first, keeping the real target in
 * returnScreen until timer runs out. Game state lives in the static GameState and GameCanvas and
 * is shared with GameRenderer (menus), DialogBox and TrackView. The loading screens 40 and 41 must
 * finish before any other screen runs, because their steps create the fonts, images, dialogs and
 * track that everything else uses.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Game {
    // Toggled every frame while the popup scene runs, so it only advances every second frame
    public boolean popupStepFrame = false;
    /**
     * Full-screen Scene whose loadBackground returns no image. loadStep step 12 gives it fonts and
     * its data, setScreen(43) starts it, update steps it on every second frame while screenId is
     * 43, and paint hands it the raw Graphics. keyPressed sends every key to it on screen 43 and
     * also offers keys to it on the main menu, screen 2.
     */
    private final Scene popup = new Scene(getWidth(), getHeight()) {
        public final Image loadBackground() {
            return null;
        }
    };
    /**
     * Last label passed to setSelection, with -1 meaning none. update re-applies it every frame
     * outside screen 3, so the looping sound for label 0 restarts if something else stopped it.
     * refreshSelection also re-applies it when sound is turned back on.
     */
    private int pendingLabel = -1;
    /**
     * rightLabelId and leftLabelId are the text ids drawFooter shows on the two soft keys, with -1
     * showing nothing. resolveSoftKey reads them to decide what a soft-key press means, so
     * changing a label also changes what that key does.
     */
    private int rightLabelId;
    /**
     * savedRightLabel and savedLeftLabel keep the interrupted screen's soft keys while the pause
     * menu is open. openPauseMenu fills them only when not already suspended, so opening the menu
     * again from a screen reached through it keeps the original values, and closePauseMenu puts
     * them back.
     */
    private int savedRightLabel;
    private int leftLabelId;
    private int savedLeftLabel;
    /**
     * One rectangle per board square, all allocated in the constructor. The width and height of
     * slots[0] also serve as the board marker size: showBoardMarker sets them to smallSize,
     * hideBoardMarker sets them to 0, and paint reads them to decide whether the board frame and
     * hint text are drawn.
     */
    public Rect[] slots = new Rect[40];
    /**
     * Shared scratch rectangles. drawBeveledBox reuses cellRect, drawFadeRing, drawPulse and
     * drawCard reuse scratchRect, and many drawing paths reuse tempRect. A caller must not keep a
     * value in one of them across a call that writes to the same rectangle.
     */
    public Rect boardRect = new Rect();
    public Rect tempRect = new Rect();
    public Rect cellRect = new Rect();
    public Rect scratchRect = new Rect();
    /**
     * Off-screen image of screenWidth by boardSize pixels, created with its painter in
     * loadBoardStep step 0 and dropped by releaseBoard. drawBoard copies four edge strips of it
     * around the track area, and drawTradeScreen draws it whole below the header.
     */
    public Image backBuffer;
    public Canvas2 backPainter;
    /**
     * Loading pacing: update adds frameDelta to frameAccumulator on screens 40 and 41 and runs one
     * loading step each time the sum reaches frameInterval, then resets it to 0.
     */
    public int frameAccumulator = 0;
    public int frameInterval = 0;
    /**
     * Player-card widths set by computeLayout: spacing is the width of a folded card and rowBase
     * the width of an open one. The constructor's defaults, 21 and 58, apply only until
     * computeLayout runs.
     */
    private int spacing;
    private int rowBase;
    /**
     * False when folded cards are narrower than half the token icon. drawRows then leaves the icon
     * off every card except the open one.
     */
    private boolean iconsFit;
    private GameCanvas appHost;
    private GameState gameState;
    private GameRenderer menus;
    /**
     * Current screen number. setScreen is the normal way to change it, because it runs leaveScreen
     * and the new screen's setup. A few paths assign it directly to steer what the next setScreen
     * sees as the outgoing screen.
     */
    public int screenId;
    /**
     * Screen that was current before the last setScreen. The trade screen returns to it in phase
     * 5, and prepareCard points it at screen 22.
     */
    private int prevScreenId;
    /**
     * Screen to return to when the pause menu closes. openPauseMenu records it only on the first
     * opening.
     */
    private int savedScreenId;
    /**
     * True while the pause menu, or a settings, help or about screen opened from it, is showing.
     * While it is set, setScreen skips all animation detours, leaveScreen skips its second cleanup
     * switch, and update stops ticking the game.
     */
    public boolean suspended;
    /**
     * True while secondaryList shows the pause menu or its quit confirmation. Keys go to
     * secondaryList only while both this and suspended are set, and onCommand treats the next
     * command as a pause-menu choice.
     */
    private boolean overlayActive;
    /**
     * Milliseconds between the last two calls of update. Every timer and animation here advances
     * by it, and on screen 39 it is tripled while fastForward is set.
     */
    private int frameDelta;
    private int lastFrameTime;
    /**
     * Selects the splash shown on screen 1. Values 0 and 1 load images 768 and 769 and advance
     * automatically when the 3000 ms timer runs out. At 2 the logo and title stay up and the
     * screen waits for a key.
     */
    private int splashIndex;
    public boolean showHint = true;
    /**
     * True while primaryList shows a dialog that takes the keys. onCommand clears it before
     * acting, and most automatic screen steps in update wait until it is false.
     */
    public boolean waitingInput;
    public boolean boardDialogOpen;
    public DialogBox primaryList;
    public DialogBox secondaryList;
    public TrackView track;
    /**
     * Sub-step of animation screen 39, chosen by the setScreen detours: 0 is the next-player card
     * slide, 1 the dice roll, 2 and 4 short pauses around 3 the token walk, 9 to 12 the card draw,
     * and 13 and 14 the paths into screens 37 and 36. On the main menu it is 6 at rest and 7 or 8
     * during an entry slide.
     */
    public int subState;
    /**
     * Milliseconds left in the current step on most screens. Screen 39 returns to returnScreen
     * when it reaches 0, while screens 22 and 44 count it upward. A value of -1024 or less marks
     * an animation skipped by the quality setting.
     */
    public int timer;
    /**
     * Cycles from 0 to 750 and wraps, advanced by frameDelta. Callers fold it with angle < 375 ?
     * angle : 750 - angle into a triangle wave that rises from 0 to 375 and falls back every 750
     * ms, which drives pulses and bounces.
     */
    public int angle;
    /**
     * Animation parameters. For the dice roll each die has a block of eight values (die 0 at index
     * 0, die 1 at index 8): face value, start point at 1 and 2, landing point at 3 and 4, bounce
     * height at 5, and rest point at 6 and 7. For the token walk, index 0 is the start square,
     * index 1 the end square plus 40 if the walk wraps, and index 2 the passed-square-0 flag.
     */
    public int[] scores = new int[16];
    /**
     * Screen that setScreen switches to after a detour through screen 39 or the loading screen 41.
     * update reads it when the timer runs out or the loading steps end.
     */
    private int returnScreen;
    /**
     * Money amount currently shown for each player, moved toward the real amount by
     * updateMoneyDisplays. It is set straight to the real amounts when a game starts or loads.
     */
    private int[] shownMoney = new int[4];
    /**
     * Each player's shown money as text. It is rebuilt only when shownMoney changes, and drawRows,
     * drawAuction and drawTradeScreen draw it.
     */
    private Text[] labelTexts = new Text[4];
    /**
     * Horizontal centre of each player's card, written by drawCard for rows 0 to 3 whenever
     * isCardMode is true.
     */
    public int[] slotCenters = new int[4];
    /**
     * Gap between player cards, from computeRowSpacing. It depends on playerCount, so it is
     * recomputed when a game starts or loads.
     */
    private int rowSpacing;
    /**
     * Marker size animation: the size moves from fadeFrom to fadeTo over fadeTotal ms while
     * fadeLeft counts down. update writes the result into the size of slots[0], and
     * showBoardMarker and hideBoardMarker stop the animation by zeroing fadeLeft and fadeTotal.
     */
    private int fadeFrom;
    private int fadeTo;
    private int fadeTotal;
    private int fadeLeft;
    /**
     * Key repeat for actions 4 and 5. The held counts rise on press and fall on release. The first
     * repeat fires 1000 ms after the press and later repeats every 50 ms, each sending action 19
     * or 20 through keyPressed.
     */
    public int leftTimer;
    public int rightTimer;
    public int leftKeyHeld;
    public int rightKeyHeld;
    /**
     * Players on the two halves of the trade screen, index 0 on the left and 1 on the right.
     * Screen 23 setup picks the second one as the next player who is not bankrupt.
     */
    public int[] selectedSlots = new int[2];
    /**
     * Trade cursor. Values 0 to 39 are squares in the left half and 40 to 79 are squares in the
     * right half, so selected - side * 40 gives the square within one half.
     */
    public int selected;
    /**
     * Trade step used by screen 23 and onCommand: 0 is the opening, 1 is shown when tradeMode is
     * 2, 2 and 3 are offer turns, 4 and 5 close the trade, and 6 waits for the accept decision.
     */
    public int tradeStep;
    public int activeSide;
    /**
     * changed picks the button texts 156 and 157 instead of 154 and 155 on the active side. When
     * both changed and autoFlag are set, the second button is hidden.
     */
    public boolean changed;
    public boolean autoFlag;
    /**
     * forcedEnd marks a trade opened from a turn result, whose sides come from
     * GameState.tradePartner. startedFromSlot marks a trade opened from the board view, which
     * starts with hoverSlot instead of the current player.
     */
    public boolean forcedEnd;
    public boolean startedFromSlot;
    /**
     * focusSlot is the board square under the cursor in the board view, screen 24, and hoverSlot
     * is the player being viewed there. Both also select the square and player for the mortgage
     * and property-info actions.
     */
    public int focusSlot;
    public int hoverSlot;
    /**
     * Last bidder, marked in the auction list. A new game or load resets it to -1.
     */
    public int lastBidder;
    /**
     * Set when an auction is started from a pending list (screen 30). While it is set, entering
     * screen 36 skips both the jail move and the jail animation.
     */
    public boolean pendingJump = false;
    public boolean dialogDone;
    public int lastMove;
    public int playerTurn = -1;
    public int phase;
    /**
     * Rows of menu entries shared with GameRenderer. In the settings list, column 0 is the label
     * text or -1 to hide the row, column 1 the base text id, column 3 the current value, and
     * column 4 non-zero for a numeric value. The setup menu keeps names and tokens in rows 1 to 8
     * in pairs, dice in rows 10 to 13 and the starting player in row 14.
     */
    public int[][] menuRows = new int[16][5];
    /**
     * Index of the focused menuRows row. In setup phase 0 the values 0 and 9 are the top and
     * bottom buttons.
     */
    public int cursor;
    private ButtonBar cardPanel;
    private Image footerImage;
    private Image titleImage;
    private Image logoImage;
    public ImageSet digitSet;
    private ImageSet cardUpArrow;
    private ImageSet cardDownArrow;
    private ImageSet infoUpArrow;
    private ImageSet infoDownArrow;
    public ImageSet numberFont;
    public ImageSet symbolSet;
    public ImageSet tickSet;
    public ImageSet progressBar;
    public BitmapFont bodyFont;
    public BitmapFont labelFont;
    public BitmapFont titleFont;
    public Text tempText;
    public Text valueText;
    public Text hintText;
    public Text trackText;
    /**
     * Pixel width of trackText, used as the repeat distance of the ticker. drawTrack loops forever
     * if this is 0 while scrollX is below screenWidth, so startScroll must run after trackText
     * changes.
     */
    private int lineStep;
    public Text[] rowTexts = new Text[3];
    /**
     * Capacity of text 5, read once in loading step 3 and used as the capacity of every new
     * trackText.
     */
    public int textCapacity;
    private Rect menuRect = new Rect();
    /**
     * Ticker state: scrollOffset is the y position, scrollX the left edge of the first copy, and
     * scrollSpeed a sub-pixel accumulator whose low 6 bits carry over, so the text moves one pixel
     * per 64 ms of frame time.
     */
    public int scrollOffset;
    public int scrollX;
    public int scrollSpeed;
    public ButtonBar infoPanel;
    /**
     * Layout metrics from loading step 12: rowHeight is the height of symbol frame 0, footerHeight
     * the footer image height, iconSize the height of symbol frame 28, plus the screen size and
     * its halves.
     */
    public int rowHeight;
    public int footerHeight;
    public int iconSize;
    public int screenWidth;
    public int screenHeight;
    public int halfWidth;
    public int halfHeight;
    /**
     * Board square geometry from loading step 12: boardSize is the largest multiple of 13 that
     * fits, boardX and boardY centre the board, and smallSize is 22/160 of boardSize, the marker
     * size.
     */
    private int boardX;
    private int boardY;
    private int boardSize;
    private int smallSize;
    /**
     * Human player who last had control, or -1. The trade, next-turn and game-start paths show a
     * hand-over prompt through menus.promptPlayer only when control moves to a different human.
     */
    private int pendingSlot;
    /**
     * Set while key action 14 or 1 is held on screen 39. update then triples frameDelta so the
     * animation runs three times as fast.
     */
    private boolean fastForward;
    /**
     * Loading step counter. setScreen sets it to 1 for screen 40 and to 0 for screen 41, and
     * update moves it on by one per step.
     */
    private int animStep;
    /**
     * Five shared text buffers, filled with text 5 during loading. Drawing code reloads
     * scratchTexts[0] for each string it draws, so its contents last only until the next load.
     */
    public static Text[] scratchTexts = new Text[5];
    /**
     * Single buffer that getTrackLabel loads every ticker label into. The result is used at once
     * by Text.append.
     */
    private static Text labelBuffer = new Text();

    // --- Utility methods ---

    // Averages two RGB colours channel by channel
    public static int blend(int a, int b) {
        // Adds the two red bytes while still in place and shifts right by 17, 16 to bring the
        // channel down and one more to halve it, then moves the result back. This drops the low
        // bit that would otherwise spill into green, and the sum's carry into bit 24 is kept.
        // Example: red bytes 200 and 100 give 150. Passing 0 as b halves every channel.
        int c = ((a & 0xff0000) + (b & 0xff0000)) >> 17 << 16;
        int d = (((a & 0xff00) + (b & 0xff00)) >> 9 << 8);
        int e = ((a & 0xff) + (b & 0xff)) >> 1;
        return c | d | e;
    }

    // Linear blend of two RGB colours, pos out of total
    public static int interpolateColor(int a, int b, int pos, int total) {
        // Each channel is (a * (total - pos) + b * pos) / total, with integer truncation. Example:
        // a channel 0 and b channel 200 at pos 1 of 4 gives 50. total must not be 0, and pos from
        // 0 to total keeps each result inside 0 to 255.
        int c = total - pos;
        int hi = ((((((a >> 16) & 0xff) * c) + (((b >> 16) & 0xff) * pos)) / total) << 16);
        int lo = (((((a >> 8) & 0xff) * c) + (((b >> 8) & 0xff) * pos)) / total) << 8;
        int low = ((((a & 0xff) * c) + ((b & 0xff) * pos)) / total);
        return hi | lo | low;
    }

    /**
     * Fills r with diagonal lines running down and right, two pixels apart. The first loop starts
     * lines on the top edge at every second x. The second starts them on the left edge from y + 2
     * downward. Each line is cut to the smaller of the remaining width and height - 1. Example:
     * for a 5 by 3 rect at 0,0 the top loop draws from x 0 and x 2, each 2 pixels long.
     */
    public static void drawOwnerMarker(Canvas2 g, Rect r) {
        for (int x = r.x; x < r.x + r.width - 1; x += 2) {
            int len;
            if (r.x + r.width - 1 - x > r.height - 1) {
                len = r.height - 1;
            } else {
                len = r.x + r.width - 1 - x;
            }
            g.drawLine(x, r.y, x + len, r.y + len, 0);
        }
        for (int y = r.y + 2; y < r.y + r.height - 1; y += 2) {
            int len;
            if (r.y + r.height - 1 - y > r.width - 1) {
                len = r.width - 1;
            } else {
                len = r.y + r.height - 1 - y;
            }
            g.drawLine(r.x, y, r.x + len, y + len, 0);
        }
    }

    /**
     * Draws radius outlines that step outward one pixel at a time. Their colour position rises 2
     * per ring and then falls back, so the middle ring is closest to colorB. Example with radius
     * 4: rings 1 to 4 use positions 2, 4, 2, 0 out of 4, so ring 2 is pure colorB and ring 4 pure
     * colorA.
     */
    public final void drawFadeRing(Canvas2 g, Rect r, int radius, int colorA, int colorB) {
        for (int i = 1; i <= radius; i++) {
            scratchRect.inset(r, -i, -i);
            int ring = radius - i * 2;
            if (ring < 0) {
                ring = radius + ring;
            } else {
                ring = radius - ring;
            }
            g.drawRect(scratchRect, interpolateColor(colorA, colorB, ring, radius));
        }
    }

    /**
     * Draws radius outlines growing one pixel outward, blended from colorA on the innermost ring
     * to colorB on the outermost. radius must be at least 2, because the blend divides by radius -
     * 1. Example: radius 2 gives one colorA ring and then one colorB ring.
     */
    public final void drawPulse(Canvas2 g, Rect r, int radius, int colorA, int colorB) {
        for (int i = 1; i <= radius; i++) {
            scratchRect.inset(r, -i, -i);
            g.drawRect(scratchRect, interpolateColor(colorA, colorB, i - 1, radius - 1));
        }
    }

    /**
     * A thick box is drawn as several one-pixel boxes. The first inset is -thickness >> 1, which
     * rounds toward negative, and it grows by one each pass while the corner radius shrinks by the
     * same amount. Example: thickness 2 draws insets -1 and 0 with radii radius + 1 and radius.
     * The recursive calls pass thickness 1, so they never write to the cellRect their caller
     * reuses.
     */
    public final void drawBeveledBox(Canvas2 g, Rect r, int radius, int color, int thickness) {
        if (thickness > 1) {
            int inset = -thickness >> 1;
            for (int i = 0; i < thickness; i++) {
                cellRect.inset(r, inset, inset);
                drawBeveledBox(g, cellRect, radius - inset, color, 1);
                inset++;
            }
            return;
        }
        // A one-pixel box has four edges, each shortened by radius at both ends, and four
        // diagonals that cut the corners. The bevel variables mark where each edge stops.
        int left = r.x;
        int bevel1 = left + radius;
        int right = left + r.width - 1;
        int bevel2 = right - radius;
        int top = r.y;
        int bevel3 = top + radius;
        int bottom = top + r.height - 1;
        int bevel4 = bottom - radius;
        g.drawLine(bevel1, top, bevel2, top, color);
        g.drawLine(bevel1, bottom, bevel2, bottom, color);
        g.drawLine(left, bevel3, left, bevel4, color);
        g.drawLine(right, bevel3, right, bevel4, color);
        g.drawLine(left, bevel3, bevel1, top, color);
        g.drawLine(bevel2, top, right, bevel3, color);
        g.drawLine(left, bevel4, bevel1, bottom, color);
        g.drawLine(bevel2, bottom, right, bevel4, color);
    }

    public final void drawBox(Canvas2 g, Rect r, int radius, int color) {
        drawBeveledBox(g, r, radius, color, 1);
    }

    // Text with a one pixel drop shadow
    public final void drawText(Canvas2 g, Text t, int x, int y) {
        // Callers centre this text with labelFont.stringWidth, so the shadow drawn with bodyFont
        // lines up only as far as the two fonts' glyph widths agree.
        bodyFont.draw(g, t, x + 1, y + 1);
        labelFont.draw(g, t, x, y);
    }

    public static void clearScreen(Canvas2 g) {
        // A null rect fills the whole canvas, in the same way as the other full-screen fills in
        // this class.
        g.fillRect(null, 7622535);
    }

    // Blends a towards b; phases 1-4 apply easing curves
    public final int blendByPhase(int a, int b, int pos, int total, int phase) {
        // Phase 0 is linear. Phase 2 remaps pos to total * pos * 5 / ((pos + total / 4) * 4),
        // which moves fast early, and phase 1 is its mirror, which moves fast late. Example: total
        // 100 at pos 25 in phase 2 gives 62, so the value is 62 percent of the way. Both stay
        // exact at the ends, but total must be at least 4 or their divisor can reach 0.
        int half = total * 3 / 5;
        int rest = total - half;
        switch (phase) {
            case 1:
                pos = total - total * (total - pos) * 5 / (((total - pos) + (total >> 2)) << 2);
                break;
            case 2:
                pos = total * pos * 5 / ((pos + (total >> 2)) << 2);
                break;
            case 3:
            case 4:
                // Phases 3 and 4 overshoot. The first 3/5 of total moves toward b plus a tenth of
                // b - a, and the rest settles back onto b, with phase 3 using easing 1 then 2 and
                // phase 4 easing 2 then 1. Example: a 0, b 100, total 500 reaches 110 at pos 300
                // and 100 at pos 500.
                int p1 = phase == 3 ? 2 : 1;
                int p2 = phase == 3 ? 1 : 2;
                return pos >= half ? blendByPhase(b + ((b - a) / 10), b, pos - half, rest, p1) : blendByPhase(a, b + ((b - a) / 10), pos, half, p2);
            default:
                break;
        }
        return (a * (total - pos) + b * pos) / total;
    }

    // --- Music/vibrate settings ---

    public final void focusLabel(int label) {
        // Only label 0 produces a sound, played once with loop count 0. It plays when sound
        // setting 0 is on, and on settings screen 3 it plays even when that setting is off. Every
        // other label, including -1, returns without touching sound.
        if (label >= 0 && label < 1) {
            if (!GameCanvas.settings[0] && screenId != 3) {
                return;
            }
            GameCanvas.stopSound();
            GameCanvas.playSound(label, 0);
            return;
        }
    }

    public final void setSelection(int label) {
        // Records the label first, so update's per-frame re-apply and refreshSelection still know
        // it after the sound setting suppresses playback.
        if (pendingLabel != label) {
            pendingLabel = label;
        }
        // For label 0 the sound is started looping, with loop count -1, only when it is not
        // already playing, so the per-frame call from update does not restart it every frame. Any
        // label outside 0 stops all sound.
        if (label >= 0 && label < 1) {
            if (!GameCanvas.settings[0] && screenId != 3) {
                return;
            }
            if (!GameCanvas.isPlaying(label)) {
                GameCanvas.stopSound();
                GameCanvas.playSound(label, -1);
            }
            return;
        }
        GameCanvas.stopSound();
    }

    /**
     * Persists the settings, then applies them: sound setting 0 first so the pending selection can
     * restart, then vibration from setting 3.
     */
    public final void refreshSelection() {
        GameCanvas.saveSettings();
        GameCanvas.setSoundEnabled(GameCanvas.settings[0]);
        if (GameCanvas.settings[0]) {
            setSelection(pendingLabel);
        } else {
            GameCanvas.stopSound();
        }
        GameCanvas.setVibrateEnabled(GameCanvas.settings[3]);
    }

    public final void drawTrack(Canvas2 g) {
        if (trackText == null) {
            return;
        }
        // Draws copies of trackText one lineStep apart, starting at scrollX, until the next copy
        // would begin past the right edge. Because update moves scrollX back by lineStep once a
        // copy has fully left on the left, the ticker looks endless.
        int dx = this.scrollX;
        do {
            drawText(g, trackText, dx, scrollOffset);
        } while ((dx += lineStep) < screenWidth);
    }

    public final void startScroll(int y) {
        // Must run after trackText changes, because drawTrack and update depend on lineStep
        // matching its width. The ticker restarts from mid-screen, and scrollSpeed 50 is a partly
        // filled sub-pixel accumulator, so the first pixel step comes after 14 ms of frame time.
        lineStep = labelFont.stringWidth(trackText);
        scrollSpeed = 50;
        scrollX = halfWidth;
        this.scrollOffset = y;
    }

    public final void addMessage(int first, int second) {
        trackText = trackText.append(getTrackLabel(first));
        // A second id of 0 or less adds nothing.
        if (second <= 0) {
            return;
        }
        trackText = trackText.append(getTrackLabel(second));
    }

    public final void appendText(Text text, int label) {
        trackText = trackText.append(text);
        trackText = trackText.append(getTrackLabel(label));
    }

    private void drawBoard(Canvas2 g) {
        // Bouncing offset for the ownership arrows
        int t = angle < 375 ? angle : 750 - angle;
        int bounceFrame = iconSize * t * 2 / 750;

        // Draw the cached board around the central area
        if (backBuffer != null) {
            int offset;
            // offset is the width of the board frame strips: the animated marker size while the
            // fade runs, otherwise smallSize.
            if (fadeLeft > 0) {
                offset = blendByPhase(fadeFrom, fadeTo, fadeTotal - fadeLeft, fadeTotal, 0);
            } else {
                offset = smallSize;
            }
            // Four clipped copies of backBuffer draw only the top, left, bottom and right strips
            // of width offset. The inner area stays free for the track that paint draws first.
            // Each strip overlaps its neighbours by a pixel so no seam shows.
            g.push();
            g.setClip(boardRect.x, boardRect.y, boardRect.width, offset + 1);
            g.drawImage(backBuffer, boardRect.x, boardRect.y);
            g.setClip(boardRect.x, boardRect.y + offset - 1, offset + 1, boardRect.height - offset * 2 + 2);
            g.drawImage(backBuffer, boardRect.x, boardRect.y);
            g.setClip(boardRect.x, boardRect.y + boardRect.height - offset - 1, boardRect.width, offset + 1);
            g.drawImage(backBuffer, boardRect.x, boardRect.y);
            g.setClip(boardRect.x + boardRect.width - offset - 1, boardRect.y + offset - 1, offset + 1, boardRect.height - offset * 2 + 2);
            g.drawImage(backBuffer, boardRect.x, boardRect.y);
            g.pop();
        }

        for (int i = 0; i < 40; i++) {
            Rect r = slots[i];

            // Draw ownership arrows
            if (GameState.ownerOf(i) >= 0) {
                // Owned squares get an arrow frame (28 + owner * 4 plus a side offset) placed just
                // outside the square. Squares 0 to 9 put it below, 10 to 19 to the left, 20 to 29
                // above, and 30 to 39 to the right. On screen 24 only the hovered player's arrows
                // bounce.
                boolean hoveredSquare = screenId == 24 && GameState.ownerOf(i) == hoverSlot;
                int arrowOffset = GameState.ownerOf(i) << 2;
                if (i < 10) {
                    symbolSet.selectFrame(28 + arrowOffset);
                    symbolSet.draw(g, r.x + (r.width - symbolSet.frameWidth() >> 1), r.y + r.height + (hoveredSquare ? bounceFrame : 0));
                } else if (i < 20) {
                    symbolSet.selectFrame(31 + arrowOffset);
                    symbolSet.draw(g, r.x - symbolSet.frameWidth() - (hoveredSquare ? bounceFrame : 0), r.y + (r.height - symbolSet.frameHeight() >> 1));
                } else if (i < 30) {
                    symbolSet.selectFrame(29 + arrowOffset);
                    symbolSet.draw(g, r.x + (r.width - symbolSet.frameWidth() >> 1), r.y - symbolSet.frameHeight() - (hoveredSquare ? bounceFrame : 0));
                } else {
                    symbolSet.selectFrame(30 + arrowOffset);
                    symbolSet.draw(g, r.x + r.width + (hoveredSquare ? bounceFrame : 0), r.y + (r.height - symbolSet.frameHeight() >> 1));
                }
            }

            // Draw selection/highlight glow
            if ((screenId == 33 || screenId == 32) && GameState.getHouses(i) != GameState.committedBuildingsOf(i)
                    || screenId == 34 && GameState.isMarked(i)) {
                // Screens 32 and 33 pulse squares whose building count differs from the committed
                // count, and screen 34 pulses squares that GameState marks. The outer colour
                // follows the angle triangle wave.
                drawPulse(g, r, 2, 16771584, interpolateColor(0, 16771584, angle < 375 ? angle : 750 - angle, 375));
            }
        }

        // Draw focus highlight (screen 24)
        if (screenId == 24 && focusSlot >= 0 && focusSlot < 40) {
            drawPulse(g, slots[focusSlot], 2, 16771584, blend(0, 16771584));
        }

        // Draw player tokens on the board
        for (int k = 0; k < GameState.playerCount(); k++) {
            // Players are drawn starting with the one after the current player, so the current
            // player's token is drawn last and on top. yoff counts the earlier-drawn tokens on the
            // same square, so stacked tokens spread out, and a jailed player adds 4 to use the
            // second set of positions on square 10.
            int pi = (k + GameState.currentPlayer() + 1) % GameState.playerCount();
            if (GameState.getPlayer(pi).bankrupt) continue;
            int position = GameState.getPlayer(pi).position;
            int yoff = 0;
            for (int j = 0; j < k; j++) {
                if (GameState.getPlayer((j + 1 + GameState.currentPlayer()) % GameState.playerCount()).position == position) yoff++;
            }
            if (GameState.getPlayer(pi).inJail()) {
                yoff += 4;
            }
            if (pi == GameState.currentPlayer()) {
                // The current player uses frame pi + 5 with frame 9 drawn over it. Other players
                // use frame pi. drawSlotLabel adds 40 to each of these.
                drawSlotLabel(g, position, pi + 4 + 1, yoff);
                drawSlotLabel(g, position, 9, yoff);
            } else {
                drawSlotLabel(g, position, pi, yoff);
            }
        }
    }

    private void drawSlotLabel(Canvas2 g, int slotIdx, int playerIdx, int extra) {
        Rect r = slots[slotIdx];
        // tokenSize is the width of the selected frame, and tokens are treated as square. The
        // start position centres the token on the square.
        digitSet.selectFrame(40 + playerIdx);
        int tokenSize = digitSet.frameWidth();
        int slotX = r.x + (r.width >> 1);
        int slotY = r.y + (r.height >> 1);
        int itemX = slotX - (tokenSize >> 1);
        int itemY = slotY - (tokenSize >> 1);

        // On squares 0, 20 and 30 tokens form a two-by-two group: odd extra shifts left by a
        // quarter square and even extra shifts right. More than two players lifts the group by a
        // quarter, and extra 2 or more drops by half. Example: extra 3 is left and in the lower
        // row.
        if (slotIdx == 0 || slotIdx == 20 || slotIdx == 30) {
            if ((extra & 1) != 0) {
                itemX -= r.width >> 2;
            } else {
                itemX += r.width >> 2;
            }
            if (GameState.playerCount() > 2) {
                itemY -= r.height >> 2;
            }
            if (extra > 1) {
                itemY += r.height >> 1;
            }
        } else if (extra != 0) {
            // On other squares each stacked token moves half a token per step away from the board
            // centre: down on squares 0 to 10, left on 10 to 20, up on 20 to 30, right from 30 on.
            // Example: extra 2 with tokenSize 8 moves 8 pixels.
            int delta = (tokenSize * extra) >> 1;
            if ((slotIdx >= 0) && (slotIdx <= 10)) {
                itemY += delta;
            } else if ((slotIdx >= 10) && (slotIdx <= 20)) {
                itemX -= delta;
            } else if ((slotIdx >= 20) && (slotIdx <= 30)) {
                itemY -= delta;
            } else if (slotIdx >= 30) {
                itemX += delta;
            }
        }

        // Square 10 places stacked tokens at fixed spots
        if (slotIdx == GameState.JAIL) {
            // Extra 0 to 3 are fixed spots along the left and bottom edges. Extra 4 and up, from
            // jailed players, fill a two-column grid from the top right corner. Example: extra 5
            // gives column (5 - 4) & 1 = 1, one token left of the right edge, and row (5 - 4) >> 1
            // = 0.
            if (extra == 0) {
                itemX = r.x - 1;
                itemY = r.y;
            } else if (extra == 1) {
                itemX = r.x - 1;
                itemY = r.y + (r.height >> 1);
            } else if (extra == 2) {
                itemX = r.x + (r.width >> 1);
                itemY = r.y + r.height - tokenSize;
            } else if (extra == 3) {
                itemX = r.x + r.width - tokenSize;
                itemY = r.y + r.height - tokenSize;
            } else {
                itemX = r.x + r.width - tokenSize - tokenSize * ((extra - 4) & 1);
                itemY = r.y + 1 + tokenSize * ((extra - 4) >> 1);
            }
        }
        digitSet.draw(g, itemX, itemY);
    }

    public final void drawOwnerBadge(Canvas2 g, Rect r, int player, int icon) {
        // A player colour is mapped to that player's index
        for (int i = 0; i < 4; i++) {
            // A value equal to a player colour is turned into that player's index, so callers may
            // pass either a colour or an index. Any other value is passed to drawCardFlat
            // unchanged as the card row.
            if (player == GameState.playerColors[i]) {
                player = i;
            }
        }
        // Flag 2 centres the icon on the badge. Jailed players get card row 7 drawn over the same
        // spot.
        drawCardFlat(g, r.x, r.y, r.width, player, icon, null, 2);
        // Jailed players get the jail overlay
        if ((player >= 0) && (player < GameState.playerCount()) && GameState.getPlayer(player).inJail()) {
            drawCardFlat(g, r.x, r.y, r.width, 7, icon, null, 2);
        }
    }

    private void drawCard(Canvas2 g, int x, int y, int width, int rowIndex, int iconIndex, Text text, int flags, boolean isCardMode) {
        // Each card row uses three tickSet frames: base for the left cap, base + 1 for the
        // repeating middle, and base + 2 for the right cap. leftWidth is read after frame base is
        // drawn and taken as the left cap's width.
        int base = rowIndex * 3;
        tickSet.selectFrame(1 + base);
        int midWidth = tickSet.frameWidth();
        tickSet.drawFrame(base, g, x, y);
        int leftWidth = tickSet.frameWidth();
        tickSet.selectFrame(2 + base);
        int rightWidth = tickSet.frameWidth();

        // Row 7 is an overlay that must match whole middle tiles, so its width is rounded down.
        // Example: caps 4 and 4, middle tile 6 and width 30 leave 22 inside, 22 % 6 is 4, so the
        // width becomes 26.
        if (rowIndex == 7 && (width - rightWidth - leftWidth) % midWidth != 0) {
            width = rightWidth + leftWidth + (width - rightWidth - leftWidth) / midWidth * midWidth;
        }

        // Draw right edge
        tickSet.draw(g, x + width - rightWidth, y);

        // Draw middle repeated section
        scratchRect.set(x + g.translateX, y + g.translateY, width - rightWidth, rowHeight);
        if (scratchRect.intersects(g.clip)) {
            g.pushClip(scratchRect);
            tickSet.selectFrame(1 + base);
            int midSpan = width - leftWidth - rightWidth;
            for (int pos = 0; pos < midSpan + midWidth; pos += midWidth) {
                tickSet.draw(g, x + pos + leftWidth, y);
            }
            g.pop();
        }

        // Draw icon
        if ((iconIndex >= 0) && (iconIndex < 9)) {
            symbolSet.selectFrame(19 + iconIndex);
            if (symbolSet.frameWidth() <= width && (flags & 2) == 0) {
                symbolSet.draw(g, x, y);
            } else {
                symbolSet.draw(g, x - (symbolSet.frameWidth() - width >> 1), y);
            }
        }

        // Draw text
        if ((flags & 1) != 0) {
            drawText(g, text, x + width - rightWidth - labelFont.stringWidth(text),
                    y + (rowHeight - labelFont.lineHeight >> 1));
        }

        // Record center
        if (isCardMode && (rowIndex >= 0) && (rowIndex < 4)) {
            slotCenters[rowIndex] = x + (width >> 1);
        }
    }

    private void drawCardFlat(Canvas2 g, int x, int y, int width, int rowIndex, int iconIndex, Text text, int flags) {
        drawCard(g, x, y, width, rowIndex, iconIndex, text, flags, false);
    }

    private void drawCardDefault(Canvas2 g, int x, int y, int width, int rowIndex, int iconIndex, Text text) {
        drawCard(g, x, y, width, rowIndex, iconIndex, text, 0, false);
    }

    private void computeRowSpacing() {
        // Splits the width left after one open card and the folded cards into playerCount + 1
        // equal gaps. Example: width 176, rowBase 80, spacing 21 and 4 players: 176 - 80 - 63 =
        // 33, and 33 / 5 = 6.
        rowSpacing = screenWidth;
        rowSpacing -= rowBase;
        rowSpacing -= spacing * (GameState.playerCount() - 1);
        rowSpacing /= (GameState.playerCount() + 1);
    }

    private void drawRows(Canvas2 canvas, int scroll, int activeSlot, int hoverSlot) {
        int offset = 0;
        drawBackground(canvas, 0);

        // scroll runs from 750, where the change has not started, down to 0, where it is complete.
        // paint passes -1 for the static view, and the clamp turns it into 0.
        if (scroll < 0) scroll = 0;
        if (scroll > 750) scroll = 750;

        // As scroll falls toward 0, the active card widens from spacing to rowBase and the hovered
        // card narrows from rowBase to spacing. Example: rowBase 80, spacing 21 and scroll 375
        // give shrink 29, so widths 50 and 51.
        int shrink = (rowBase - spacing) * (750 - scroll) / 750;

        for (int i = 0; i < GameState.playerCount(); i++) {
            Player player;
            int iconIdx = (player = GameState.getPlayer(i)).token;
            boolean jailed = player.inJail();
            int cardType = player.bankrupt ? 4 : i;
            // offset adds up the widths of the cards already drawn, so each card starts one gap
            // after the previous card ends.
            int x = rowSpacing * (i + 1) + offset;

            if (i == activeSlot) {
                drawCard(canvas, x, 0, spacing + shrink, cardType, jailed ? -1 : iconIdx, null, 0, true);
                if (jailed) {
                    drawCardDefault(canvas, x, 0, spacing, 7, iconIdx, null);
                }

                // The money card is shown only when the active card is fully open. A jailed
                // player's money card leaves out the token icon.
                if (scroll == 0) {
                    if (jailed) {
                        drawCardFlat(canvas, x, 0, rowBase, 5, -1, labelTexts[i], 1);
                    } else {
                        drawCardFlat(canvas, x, 0, rowBase, 5, iconIdx, labelTexts[i], 1);
                    }
                }
                offset += spacing + shrink;
            } else if (i == hoverSlot) {
                drawCard(canvas, x, 0, rowBase - shrink, cardType, (!jailed && iconsFit) ? iconIdx : -1, null, 0, true);
                if (jailed) drawCardDefault(canvas, x, 0, spacing, 7, iconsFit ? iconIdx : -1, null);
                offset += rowBase - shrink;
            } else {
                drawCard(canvas, x, 0, spacing, cardType, (!jailed && iconsFit) ? iconIdx : -1, null, 0, true);
                if (jailed) drawCardDefault(canvas, x, 0, spacing, 7, iconsFit ? iconIdx : -1, null);
                offset += spacing;
            }
        }
    }

    public final void setLabels(int left, int right) {
        // A value of -2 keeps the label already on that soft key, so a caller can change just one
        // side.
        if (left == -2) {
            left = leftLabelId;
        }
        if (right == -2) {
            right = rightLabelId;
        }
        rightLabelId = right;
        leftLabelId = left;
    }

    private void drawFooter(Canvas2 g) {
        // Text is centred vertically in the footer. The footer image is tiled one extra time so it
        // covers the right edge when the screen width is not a multiple of the image width.
        int textY = screenHeight - footerHeight + (footerHeight - titleFont.lineHeight >> 1);
        int tiles = 1 + screenWidth / footerImage.getWidth();
        for (int i = 0; i < tiles; i++) {
            g.drawImage(footerImage, i * footerImage.getWidth(), screenHeight - footerHeight);
        }
        if (leftLabelId >= 0) {
            GameCanvas.getString(leftLabelId, scratchTexts[0]);
            titleFont.draw(g, scratchTexts[0], 1, textY);
        }
        if (rightLabelId >= 0) {
            GameCanvas.getString(rightLabelId, scratchTexts[0]);
            // The right label is right-aligned with a two-pixel margin. Both labels are loaded
            // into scratchTexts[0], which is overwritten each time.
            titleFont.draw(g, scratchTexts[0], screenWidth - titleFont.stringWidth(scratchTexts[0]) - 2, textY);
        }
    }

    /**
     * Whether either soft key shows label 253, 255 or 256. keyPressed turns the back action into
     * a press of the soft key showing 255 or 256; a dialog is cancelled only while 253 shows.
     */
    public final boolean hasBackLabel() {
        return (leftLabelId == 253) || (rightLabelId == 253);
    }

    public final boolean hasMenuLabel() {
        return (leftLabelId == 255) || (rightLabelId == 255);
    }

    public final boolean hasCloseMenuLabel() {
        return (leftLabelId == 256) || (rightLabelId == 256);
    }

    private void drawTradeScreen(Canvas2 g) {
        // Header height covers two card rows and one line of text. Each half is filled in its
        // player's colour darkened by half for the header and averaged with mid grey below it.
        int headerHeight = rowHeight * 2 + labelFont.lineHeight;
        for (int side = 0; side < 2; side++) {
            int left = side == 0 ? 0 : halfWidth;
            int right = left + halfWidth;
            int color = GameState.playerColors[selectedSlots[side]];
            int darkColor = blend(color, 0);
            int greyColor = blend(color, 8421504);
            boardRect.set(left, 0, right, headerHeight);
            g.fillRect(boardRect, darkColor);
            boardRect.set(left, headerHeight, right, screenHeight);
            g.fillRect(boardRect, greyColor);
            g.drawLine(left, 0, left, screenHeight, darkColor);
            g.drawLine(right - 1, 0, right - 1, screenHeight, darkColor);
        }
        symbolSet.selectFrame(0);
        // Symbol frame 0 is tiled across the top and again below the header line, one extra tile
        // past the right edge.
        for (int x = 0; x < screenWidth + symbolSet.frameWidth(); x += symbolSet.frameWidth()) {
            symbolSet.draw(g, x, 0);
            symbolSet.draw(g, x, rowHeight + labelFont.lineHeight);
        }
        drawCardDefault(g, halfWidth - 29, rowHeight + labelFont.lineHeight, 58, 6, -1, null);
        if (tradeStep >= 1) {
            // The balance is shown as its absolute value in the centre card. Arrow frame 7 on the
            // left or frame 8 on the right shows which way the money goes.
            if (GameState.getOffer() >= 0) {
                valueText = menus.formatNumber(GameState.getOffer(), 256);
            } else {
                valueText = menus.formatNumber(-GameState.getOffer(), 256);
            }
            labelFont.draw(g, valueText, halfWidth - (labelFont.stringWidth(valueText) >> 1),
                    rowHeight + labelFont.lineHeight + (rowHeight - labelFont.lineHeight >> 1));
            if (GameState.getOffer() < 0) {
                symbolSet.selectFrame(7);
                symbolSet.draw(g, (screenWidth - 58 >> 1) + 2 + 1,
                        rowHeight + labelFont.lineHeight + (rowHeight - symbolSet.frameHeight() >> 1));
            } else if (GameState.getOffer() > 0) {
                symbolSet.selectFrame(8);
                symbolSet.draw(g, halfWidth + 29 - 2 - symbolSet.frameWidth(),
                        rowHeight + labelFont.lineHeight + (rowHeight - symbolSet.frameHeight() >> 1));
            }
        }
        // In phase 1, arrows 3 and 4 bounce outward on both sides of the centre card with the
        // angle triangle wave.
        if (tradeStep == 1) {
            symbolSet.selectFrame(3);
            int t = angle < 375 ? angle : 750 - angle;
            int bounce = symbolSet.frameWidth() * t * 2 / 750;
            symbolSet.draw(g, (screenWidth - 58 >> 1) - symbolSet.frameWidth() - bounce,
                    rowHeight + labelFont.lineHeight + (rowHeight - symbolSet.frameHeight() >> 1));
            symbolSet.selectFrame(4);
            symbolSet.draw(g, (screenWidth + 58 >> 1) + bounce + 1,
                    rowHeight + labelFont.lineHeight + (rowHeight - symbolSet.frameHeight() >> 1));
        }
        // A property square under the cursor shows the ticker, squares 7 and 22 in either half
        // show text 302, and otherwise phase 1 shows text 170.
        if (selected >= 0 && selected < 80 && GameState.getKind(selected % 40) > 0) {
            scrollOffset = rowHeight;
            drawTrack(g);
        } else if (selected >= 0 && (selected % 40 == 7 || selected % 40 == 22)) {
            GameCanvas.getString(302, scratchTexts[0]);
            drawText(g, scratchTexts[0], (screenWidth - labelFont.stringWidth(scratchTexts[0])) / 2, rowHeight);
        } else if (tradeStep == 1) {
            GameCanvas.getString(170, scratchTexts[0]);
            drawText(g, scratchTexts[0], (screenWidth - labelFont.stringWidth(scratchTexts[0])) / 2, rowHeight);
        }
        // backBuffer is drawn whole at the top of the square area. Each half then gets its player
        // card, and setTranslation shifts by halfWidth per side so the same slot rectangles serve
        // both halves.
        g.drawImage(backBuffer, 0, slots[1].y);
        int cardX = halfWidth - 58 >> 1;
        for (int side = 0; side < 2; side++) {
            drawCard(g, cardX, 0, 58, selectedSlots[side], -1, null, 0, true);
            labelFont.draw(g, labelTexts[selectedSlots[side]],
                    (side == 0 ? 0 : halfWidth) + (halfWidth - labelFont.stringWidth(labelTexts[selectedSlots[side]]) >> 1),
                    tickSet.frameHeight() - labelFont.lineHeight >> 1);
            if (tradeStep > 0 && side == activeSide) {
                drawCardDefault(g, cardX, 0, 58, 5, -1, null);
            }
            if (side == 1 && tradeStep == 0) {
                drawCardDefault(g, cardX, 0, 58, 5, -1, null);
                symbolSet.selectFrame(3);
                symbolSet.draw(g, cardX - symbolSet.frameWidth(), rowHeight - symbolSet.frameHeight() >> 1);
                symbolSet.selectFrame(4);
                symbolSet.draw(g, cardX + 58, rowHeight - symbolSet.frameHeight() >> 1);
            }
            cardX += halfWidth;
            g.setTranslation(halfWidth * side, 0);
            symbolSet.selectFrame(4);
            for (int square = 0; square < 40; square++) {
                if (GameState.getKind(square) > 0) {
                    // The property under this half's cursor is drawn raised through
                    // menus.drawSquare. Squares offered in the trade get an arrow, frame 4 on the
                    // left half and frame 3 on the right.
                    if (square == selected - side * 40) {
                        menus.drawSquare(g, slots[square], square, GameState.ownerOf(square) == selectedSlots[side], true);
                        symbolSet.selectFrame(4);
                    }
                    if (GameState.isMarked(square) && GameState.ownerOf(square) == selectedSlots[side]) {
                        symbolSet.drawFrame(4 - side, g, slots[square].x + (slots[square].width - symbolSet.frameWidth() >> 1),
                                slots[square].y + (slots[square].height - symbolSet.frameHeight() >> 1));
                    }
                }
            }
            // Squares 7 and 22 show whether this player holds card 0 or card 1. An offered card
            // gets the same kind of arrow as an offered property.
            menus.drawSquare(g, slots[7], 0, GameState.getPlayer(selectedSlots[side]).hasCard(0), selected - side * 40 == 7);
            menus.drawSquare(g, slots[22], 0, GameState.getPlayer(selectedSlots[side]).hasCard(1), selected - side * 40 == 22);
            for (int card = 0; card < 2; card++) {
                if (GameState.isCardOffered(card) && GameState.getPlayer(selectedSlots[side]).hasCard(card)) {
                    if (side == 0) {
                        symbolSet.selectFrame(4);
                    } else {
                        symbolSet.selectFrame(3);
                    }
                    int square = 22;
                    if (card == 0) {
                        square = 7;
                    }
                    symbolSet.draw(g, slots[square].x + (slots[square].width - symbolSet.frameWidth() >> 1),
                            slots[square].y + (slots[square].height - symbolSet.frameHeight() >> 1));
                }
            }
            // The active side shows two buttons in the rectangles of squares 0 and 10. The second
            // is hidden when both changed and autoFlag are set. A pulse marks a button under the
            // cursor.
            if (activeSide == side) {
                if (changed) {
                    tempText = GameCanvas.getText(156);
                    valueText = GameCanvas.getText(157);
                } else {
                    tempText = GameCanvas.getText(154);
                    valueText = GameCanvas.getText(155);
                }
                drawText(g, tempText, slots[0].x + (slots[0].width - labelFont.stringWidth(tempText) >> 1), slots[0].y);
                tempRect.inset(slots[0], -1, -1);
                g.drawRect(tempRect, 8421504);
                if (changed && !autoFlag || !changed) {
                    drawText(g, valueText, slots[10].x + (slots[0].width - labelFont.stringWidth(valueText) >> 1), slots[10].y);
                    tempRect.inset(slots[10], -1, -1);
                    g.drawRect(tempRect, 8421504);
                }
                if (selected - side * 40 == 0 || selected - side * 40 == 10) {
                    drawPulse(g, slots[selected - side * 40], 2, 16771584, blend(0, 16771584));
                }
            }
            g.setTranslation(0, 0);
        }
        // Phase 0 adds a prompt joining texts 162 and 8 with a comma.
        if (tradeStep == 0) {
            tempText = GameCanvas.getText(162);
            tempText = tempText.appendString(", ");
            tempText = tempText.append(GameCanvas.getText(8));
            drawText(g, tempText, (screenWidth - labelFont.stringWidth(tempText)) / 2, rowHeight);
        }
    }

    private void drawPropertyGroup(Canvas2 g, int group, int x, int y, int width, int height, int gap, int kind, int selected) {
        // Cards keep a 40:53 aspect ratio and room is kept for at least three cards. If they do
        // not fit, the width is recomputed. Example: height 60 and gap 2 give a 42 by 56 card and
        // a gap of 6; in width 120 three slots need 150, so the card becomes (120 - 24) / 3 = 32
        // wide and 42 high.
        int cardHeight = height - (gap << 1);
        int cardWidth = cardHeight * 40 / 53;
        int count = GameState.groupSize(group);
        int minSlots = count;
        if (count < 3) {
            minSlots = 3;
        }
        gap += 4;
        if ((cardWidth + gap) * minSlots + gap > width) {
            cardWidth = (width - (minSlots + 1) * gap) / minSlots;
            cardHeight = cardWidth * 53 / 40;
        }
        // tempRect starts where the actual row of cards is centred, then moves right by one card
        // and gap each pass. GameState.findNext gives the squares of the group in turn, starting
        // from square 0.
        tempRect.set(x + (width - (cardWidth + gap) * count + gap >> 1), y + (height - cardHeight >> 1), cardWidth, cardHeight);
        int square = 0;
        for (int index = 0; index < count; index++) {
            square = GameState.findNext(group, square);
            // Kind 0 is the building view: the viewed player's squares are white, or lighter grey
            // when getHouses is -1, and others are grey. Kind 1 is the ownership view: owned
            // squares are white, or lighter grey when mortgaged, and unowned squares are grey.
            if (kind == 0) {
                if (GameState.ownerOf(square) == GameState.viewedPlayer() && GameState.getHouses(square) != -1) {
                    g.fillRect(tempRect, 16777215);
                } else if (GameState.ownerOf(square) == GameState.viewedPlayer() && GameState.getHouses(square) == -1) {
                    g.fillRect(tempRect, 10526880);
                } else {
                    g.fillRect(tempRect, 8421504);
                }
            } else if (kind == 1) {
                if (GameState.ownerOf(square) >= 0 && !GameState.isMortgaged(square)) {
                    g.fillRect(tempRect, 16777215);
                } else if (GameState.ownerOf(square) >= 0 && GameState.isMortgaged(square)) {
                    g.fillRect(tempRect, 10526880);
                } else {
                    g.fillRect(tempRect, 8421504);
                }
            }
            cellRect.inset(tempRect, 1, 1);
            g.drawRect(cellRect, 0);
            // Groups 1 to 8 get a coloured band over the top 28 percent with ruled lines below it.
            // The band is darkened when the square is not owned in the sense of the current kind.
            if (group >= 1 && group <= 8) {
                // Coloured title band with ruled lines below
                cellRect.inset(tempRect, 2, 2);
                cellRect.height = cardHeight * 28 / 100;
                if (kind == 0 && GameState.ownerOf(square) == GameState.currentPlayer()) {
                    g.fillRect(cellRect, GameState.groupColors[group]);
                } else if (kind == 1 && GameState.ownerOf(square) != -1) {
                    g.fillRect(cellRect, GameState.groupColors[group]);
                } else {
                    g.fillRect(cellRect, blend(GameState.groupColors[group], 0));
                }
                int lineColor = GameState.isMortgaged(square) ? 8553090 : 11842740;
                for (int lineY = cellRect.y + cellRect.height + 2; lineY < tempRect.y + tempRect.height - 1 - 2 - gap; lineY += 2) {
                    g.drawLine(tempRect.x + gap, lineY, tempRect.x + tempRect.width - 1 - gap, lineY, lineColor);
                }
            } else {
                // Other groups show an icon: frame 47 for square 12, 48 for square 28, 46 for the
                // rest. If the icon is taller than the card plus 4, the smaller frames 15, 17 and
                // 13 are used instead.
                if (square == 12) {
                    symbolSet.selectFrame(47);
                } else if (square == 28) {
                    symbolSet.selectFrame(48);
                } else {
                    symbolSet.selectFrame(46);
                }
                if (symbolSet.frameHeight() > cardHeight + 4) {
                    if (square == 12) {
                        symbolSet.selectFrame(15);
                    } else if (square == 28) {
                        symbolSet.selectFrame(17);
                    } else {
                        symbolSet.selectFrame(13);
                    }
                }
                symbolSet.draw(g, tempRect.x + (tempRect.width - symbolSet.frameWidth() >> 1),
                        tempRect.y + (tempRect.height - symbolSet.frameHeight() >> 1));
                cellRect.inset(tempRect, 1, 1);
                g.drawRect(cellRect, 0);
            }
            // The selected card pulses. In kind 0, frame 1 above it and frame 2 below it show
            // whether canBuild and canSell allow a change.
            if (selected == square) {
                drawPulse(g, tempRect, 2, blend(16771584, 0), 16771584);
                if (kind == 0) {
                    if (GameState.canBuild(square, false) != 0) {
                        symbolSet.selectFrame(1);
                        symbolSet.draw(g, tempRect.x + (tempRect.width - symbolSet.frameWidth() >> 1), tempRect.y - symbolSet.frameHeight());
                    }
                    if (GameState.canSell(square, false) != 0) {
                        symbolSet.selectFrame(2);
                        symbolSet.draw(g, tempRect.x + (tempRect.width - symbolSet.frameWidth() >> 1), tempRect.y + tempRect.height);
                    }
                }
            }
            // At hotelLevel a single frame 45 is centred. Otherwise houses use frame 44, two per
            // row, centred in the space under the band. Example: 3 houses make 2 rows, a pair and
            // then one in the middle.
            if (kind == 0 && GameState.getHouses(square) > 0) {
                if (GameState.getHouses(square) == GameState.getMaxHouses()) {
                    symbolSet.selectFrame(45);
                } else {
                    symbolSet.selectFrame(44);
                }
                if (GameState.getHouses(square) == GameState.getMaxHouses()) {
                    symbolSet.draw(g, tempRect.x + (tempRect.width - symbolSet.frameWidth() >> 1),
                            tempRect.y + (tempRect.height - symbolSet.frameHeight() >> 1));
                } else {
                    // Houses are laid out two per row
                    int houses = GameState.getHouses(square);
                    int rows = 1 + (houses - 1 >> 1);
                    int houseX = tempRect.x + (tempRect.width - symbolSet.frameWidth() >> 1);
                    int houseY = tempRect.y + cardHeight * 28 / 100
                            + ((tempRect.height - cardHeight * 28 / 100) / rows - symbolSet.frameHeight() >> 1);
                    int shift = tempRect.width >> 2;
                    while (houses > 0) {
                        if (houses > 1) {
                            symbolSet.draw(g, houseX - shift, houseY);
                            symbolSet.draw(g, houseX + shift, houseY);
                            houses -= 2;
                        } else {
                            symbolSet.draw(g, houseX, houseY);
                            houses--;
                        }
                        houseY += (tempRect.height - cardHeight * 28 / 100) / rows;
                    }
                }
            } else if (kind == 1 && GameState.ownerOf(square) >= 0) {
                symbolSet.selectFrame(19 + GameState.getPlayer(GameState.ownerOf(square)).token);
                symbolSet.draw(g, tempRect.x + (tempRect.width - symbolSet.frameWidth() >> 1),
                        tempRect.y + (tempRect.height - symbolSet.frameHeight() >> 1));
            }
            tempRect.x += cardWidth + gap;
        }
    }

    private void drawPropertyInfo(Canvas2 g) {
        // The header shows houses left and hotels left (99 when buildings are not limited), and
        // the property's value right-aligned. A two-tone divider sits midway between the two
        // groups.
        cellRect.set(0, 0, screenWidth, screenHeight - footerHeight);
        g.fillRect(cellRect, 0, 9458862);
        int x = cellRect.x + 2;
        int y = cellRect.y + 2;
        symbolSet.selectFrame(45);
        int iconHeight = symbolSet.frameHeight();
        symbolSet.selectFrame(44);
        symbolSet.draw(g, x, y + (iconHeight - symbolSet.frameHeight() >> 1));
        x += symbolSet.frameWidth() + 2;
        scratchTexts[0] = new Text("x");
        if (GameState.limitedBuildings()) {
            scratchTexts[0] = scratchTexts[0].appendNumber(GameState.housesLeft());
        } else {
            scratchTexts[0] = scratchTexts[0].appendNumber(99);
        }
        drawText(g, scratchTexts[0], x, y + (iconHeight - labelFont.lineHeight >> 1));
        x += labelFont.stringWidth(scratchTexts[0]) + 2 + 2;
        symbolSet.drawFrame(45, g, x, y);
        x += symbolSet.frameWidth() + 2;
        scratchTexts[0] = new Text("x");
        if (GameState.limitedBuildings()) {
            scratchTexts[0] = scratchTexts[0].appendNumber(GameState.hotelsLeft());
        } else {
            scratchTexts[0] = scratchTexts[0].appendNumber(99);
        }
        drawText(g, scratchTexts[0], x, y + (iconHeight - labelFont.lineHeight >> 1));
        int leftEnd = x + (labelFont.stringWidth(scratchTexts[0]) + 2);
        int right = cellRect.x + cellRect.width - 2 - 1;
        valueText = menus.formatNumber(GameState.houseCostOf(focusSlot), 256);
        scratchTexts[0] = new Text("=");
        scratchTexts[0] = scratchTexts[0].append(valueText);
        drawText(g, scratchTexts[0], right - labelFont.stringWidth(scratchTexts[0]), y + (iconHeight - labelFont.lineHeight >> 1));
        int valueLeft = right - (labelFont.stringWidth(scratchTexts[0]) + 2);
        symbolSet.selectFrame(44);
        symbolSet.draw(g, valueLeft - symbolSet.frameWidth(), y + (iconHeight - symbolSet.frameHeight() >> 1));
        int divider = leftEnd + (valueLeft - (symbolSet.frameWidth() + 2)) >> 1;
        g.drawLine(divider, y, divider, y + iconHeight, 7622535);
        g.drawLine(divider + 1, y, divider + 1, y + iconHeight, 15121915);
        int lineY = y + (iconHeight + 1);
        g.drawLine(cellRect.x + 2, lineY, cellRect.x + cellRect.width - 2 - 1, lineY, 7622535);
        g.drawLine(cellRect.x + 2, lineY + 1, cellRect.x + cellRect.width - 2 - 1, lineY + 1, 15121915);
        lineY += 2;
        lineY += 2;
        // Below the header come the square's name (text 262 + square) and a rent line: text 229 at
        // hotel level, text 369 + houses otherwise, or text 152 when getHouses is below 0.
        GameCanvas.getString(262 + focusSlot, scratchTexts[0]);
        drawText(g, scratchTexts[0], cellRect.x + (cellRect.width - labelFont.stringWidth(scratchTexts[0])) / 2, lineY);
        int rentY = lineY + (labelFont.lineHeight + 1);
        if (GameState.getHouses(focusSlot) >= 0) {
            valueText = menus.formatNumber(GameState.rentOf(focusSlot), 256);
            if (GameState.getHouses(focusSlot) == GameState.getMaxHouses()) {
                tempText = GameCanvas.getText(229);
            } else {
                tempText = GameCanvas.getText(369 + GameState.getHouses(focusSlot));
            }
            tempText = tempText.appendString(" ");
            tempText = tempText.append(valueText);
            drawText(g, tempText, cellRect.x + (cellRect.width - labelFont.stringWidth(tempText) >> 1), rentY);
        } else {
            drawText(g, GameCanvas.getText(152), cellRect.x + (cellRect.width - labelFont.stringWidth(GameCanvas.getText(152)) >> 1), rentY);
        }
        int groupTop = rentY + (labelFont.lineHeight + 1);
        // The bottom strip shows the paying player's money after the pending cost. Above it is a
        // card with the pending cost, and the property group fills the space between the rent line
        // and a separator.
        valueText = menus.formatNumber(GameState.payingPlayer().money - GameState.pendingCost(), 256);
        tempText = GameCanvas.join(GameCanvas.getText(202), valueText);
        tempRect.set(cellRect.x + 2, cellRect.y + cellRect.height - 3 - labelFont.lineHeight - 1, cellRect.width - 4, labelFont.lineHeight + 2);
        g.fillRect(tempRect, 7622535);
        drawText(g, tempText, tempRect.x + (tempRect.width - labelFont.stringWidth(tempText) >> 1), tempRect.y + 1);
        int bottom = tempRect.y - 1;
        valueText = menus.formatNumber(GameState.pendingCost(), 256);
        tempText = GameCanvas.join(GameCanvas.getText(203), valueText);
        drawCardDefault(g, tempRect.x + (tempRect.width - 87 >> 1), bottom - rowHeight, 87, 6, -1, null);
        labelFont.draw(g, tempText, tempRect.x + (tempRect.width - labelFont.stringWidth(tempText) >> 1),
                bottom - rowHeight + (rowHeight - labelFont.lineHeight >> 1));
        int separatorY = bottom - (rowHeight + 1);
        int separatorLeft = cellRect.x + 2;
        int separatorRight = cellRect.x + cellRect.width - 2 - 1;
        g.drawLine(separatorLeft, separatorY, separatorRight, separatorY, 15121915);
        g.drawLine(separatorLeft, separatorY - 1, separatorRight, separatorY - 1, 7622535);
        separatorY -= 2;
        drawPropertyGroup(g, GameState.getKind(focusSlot), cellRect.x, groupTop, cellRect.width, separatorY - groupTop, 2, 0, focusSlot);
    }

    private void drawAuction(Canvas2 g) {
        g.fillRect(null, 9458862);
        for (int player = 0; player < GameState.playerCount(); player++) {
            // Player cards sit in two columns of 61 pixels: odd players on the right, row player
            // >> 1. Players with bid state -1 get the grey card row 4. Frames 50 and 51 mark
            // positive and negative bid states.
            int x = halfWidth - 61 >> 1;
            if ((player & 1) == 1) {
                x += halfWidth;
            }
            int y = 2 + (player >> 1) * (2 + rowHeight);
            if (GameState.bidStateOf(player) != -1) {
                drawCard(g, x, y, 61, player, GameState.getPlayer(player).token, labelTexts[player], 1, true);
            } else {
                drawCardFlat(g, x, y, 61, 4, GameState.getPlayer(player).token, labelTexts[player], 1);
            }
            if (player == lastBidder) {
                drawCardDefault(g, x, y, 61, 5, -1, null);
            }
            if (GameState.bidStateOf(player) > 0) {
                symbolSet.drawFrame(50, g, x, y);
            } else if (GameState.bidStateOf(player) < 0) {
                symbolSet.drawFrame(51, g, x, y);
            }
        }
        // The bid line sits below the last card row, with (playerCount + 1) / 2 rows. Before a
        // winner is known and while auctionState is not 2, it shows text 191 once the auction has
        // started in state 1, and otherwise text 388 twice. After that it shows the current bid.
        int rowY = 2 + (GameState.playerCount() + 1 >> 1) * (2 + rowHeight);
        boolean noBidder = false;
        tempText = GameCanvas.getText(178);
        tempText = tempText.appendString(" ");
        if (GameState.auctionState() != 2 && GameState.auctionWinner() == -1) {
            if (GameState.auctionState() == 1 && GameState.auctionStarted()) {
                tempText = tempText.append(GameCanvas.getText(191));
                noBidder = true;
            } else {
                tempText = tempText.append(GameCanvas.getText(388));
                tempText = tempText.append(GameCanvas.getText(388));
            }
        } else {
            valueText = menus.formatNumber(GameState.getBid(), 256);
            tempText = tempText.append(valueText);
        }
        drawBackground(g, rowY);
        if (GameState.highestBidder() >= 0 && GameState.highestBidder() < GameState.playerCount()) {
            drawCardFlat(g, screenWidth - 21 - 2, rowY, 21, GameState.highestBidder(),
                    GameState.getPlayer(GameState.highestBidder()).token, null, 2);
        }
        // The bid text is centred in the width left of the highest bidder's 21-pixel badge. With
        // noBidder the badge space is ignored.
        labelFont.draw(g, tempText, screenWidth - (noBidder ? 0 : 21) - 2 - labelFont.stringWidth(tempText) >> 1,
                rowY + (rowHeight - labelFont.lineHeight >> 1));
        int listY = rowY + (rowHeight + 2);
        // The list area is reserved for four body-font lines even when the dialog is hidden, so
        // the separator and the ticker at the bottom do not move.
        int listHeight = 4 + bodyFont.lineHeight * 4 + 2;
        if (!waitingInput && primaryList.layoutValid) {
            primaryList.arrange();
            primaryList.paintAt(g, screenWidth - primaryList.width() >> 1, listY);
        }
        int lineY = listY + listHeight;
        g.drawLine(2, lineY, screenWidth - 2, lineY, 7622535);
        g.drawLine(2, lineY + 1, screenWidth - 2, lineY + 1, 15121915);
        scrollOffset = getHeight() - footerHeight - 2 - labelFont.lineHeight;
        drawTrack(g);
    }

    private void drawOptionsMenu(Canvas2 g) {
        // Selected boxes pulse between the panel colour and white with the angle triangle wave.
        int pulseColor = interpolateColor(9458862, 16777215, angle < 375 ? angle : 750 - angle, 375);
        int margin = 1;
        if (phase == 1) {
            drawSettingsList(g);
            return;
        }
        int boxWidth = screenHeight * 2 / 3;
        int arrowY = 0;
        int arrowSpan = 0;
        int titleHeight = titleFont.lineHeight;
        int itemHeight = labelFont.lineHeight + rowHeight;
        // The four entries and two title lines share the height with seven equal gaps. Example:
        // height 208, footer 16, titles 12 and entries 24 give (208 - 16 - 24 - 96) / 7 = 10.
        int gapY = (screenHeight - footerHeight - titleHeight * 2 - itemHeight * 4) / 7;
        tempRect.set(screenWidth - boxWidth >> 1, gapY, boxWidth, titleHeight);
        if (phase == 0) {
            tempRect.y++;
            drawBox(g, tempRect, 2, 2363159);
            tempRect.y--;
            // Each box is drawn once in a dark colour one pixel lower as a shadow, then in place.
            // The selected box is drawn two pixels thick in the pulse colour.
            drawBeveledBox(g, tempRect, 2, cursor == 0 ? pulseColor : 9458862, cursor == 0 ? 2 : 1);
            titleFont.draw(g, GameCanvas.getText(75), screenWidth - titleFont.stringWidth(GameCanvas.getText(75)) >> 1, tempRect.y);
        } else if (phase == 2) {
            titleFont.draw(g, GameCanvas.getText(77), screenWidth - titleFont.stringWidth(GameCanvas.getText(77)) >> 1, tempRect.y);
        } else if (phase == 3) {
            tempText = GameCanvas.getText(78);
            symbolSet.selectFrame(19 + GameState.getPlayer(menuRows[14][1]).token);
            int total = symbolSet.frameWidth() + titleFont.stringWidth(tempText);
            symbolSet.draw(g, screenWidth - total >> 1, tempRect.y + (tempRect.height - symbolSet.frameHeight() >> 1));
            titleFont.draw(g, tempText, symbolSet.frameWidth() + (screenWidth - total >> 1), tempRect.y);
        }
        int shownIndex = 0;
        for (int row = 0; row < 4; row++) {
            int nameRow = (row << 1) + 1;
            int tokenRow = nameRow + 1;
            // Mode 0 shows all four rows. Other modes show only rows whose menuRows[nameRow][3]
            // is not 0. shownIndex counts the rows shown so far and picks the card colour.
            if (phase == 0 || menuRows[nameRow][3] != 0) {
                GameCanvas.getString(93 + menuRows[nameRow][3], scratchTexts[0]);
                int nameWidth = labelFont.stringWidth(scratchTexts[0]);
                tempRect.y += tempRect.height + gapY;
                tempRect.height = itemHeight;
                tempRect.y++;
                drawBox(g, tempRect, 2, 2363159);
                tempRect.y--;
                if (cursor != nameRow && cursor != tokenRow && (phase != 3 || row != menuRows[14][1])) {
                    drawBox(g, tempRect, 2, 9458862);
                } else {
                    drawBeveledBox(g, tempRect, 2, pulseColor, 2);
                }
                drawText(g, scratchTexts[0], screenWidth - nameWidth >> 1, tempRect.y);
                drawCardFlat(g, screenWidth - 46 >> 1, tempRect.y + labelFont.lineHeight, 46, menuRows[nameRow][3] != 0 ? shownIndex : 4,
                        menuRows[nameRow][3] != 0 ? menuRows[tokenRow][3] : -1, null, 2);
                symbolSet.selectFrame(51);
                if (menuRows[nameRow][3] != 0) {
                    // Mark a token already taken by an earlier row
                    for (int other = 0; other < row; other++) {
                        int otherName = (other << 1) + 1;
                        int otherToken = otherName + 1;
                        if (menuRows[otherName][3] != 0 && menuRows[tokenRow][3] == menuRows[otherToken][3]) {
                            symbolSet.draw(g, screenWidth - symbolSet.frameWidth() >> 1, tempRect.y + labelFont.lineHeight);
                        }
                    }
                }
                // In mode 0, arrows 3 and 4 frame the focused name or token. arrowY is lowered
                // into the token card when the token row has focus.
                if (phase == 0) {
                    boolean arrows = false;
                    if (cursor == nameRow) {
                        arrows = true;
                        arrowY = tempRect.y + (labelFont.lineHeight >> 1);
                        arrowSpan = nameWidth;
                    } else if (cursor == tokenRow) {
                        arrows = true;
                        arrowY = tempRect.y + labelFont.lineHeight + (rowHeight >> 1);
                        arrowSpan = 46;
                    }
                    if (arrows) {
                        symbolSet.selectFrame(3);
                        arrowY -= symbolSet.frameHeight() >> 1;
                        symbolSet.draw(g, (screenWidth - arrowSpan >> 1) - symbolSet.frameWidth() - margin, arrowY);
                        symbolSet.drawFrame(4, g, (screenWidth + arrowSpan >> 1) + margin, arrowY);
                    }
                } else if (timer < 1000 * (GameState.playerCount() - shownIndex)) {
                    arrowSpan = screenWidth - 46 >> 3;
                    numberFont.selectFrame(6 + menuRows[10 + shownIndex][0] - 1);
                    int rightX;
                    int leftX;
                    // Dice sit left of the token card when two fit in an eighth of the free width
                    // on each side. Otherwise they are centred at one eighth and three eighths of
                    // that width.
                    if (numberFont.frameWidth() < arrowSpan << 1) {
                        rightX = (screenWidth - 46 >> 1) - numberFont.frameWidth();
                        leftX = rightX - numberFont.frameWidth();
                    } else {
                        leftX = arrowSpan - (numberFont.frameWidth() >> 1);
                        rightX = arrowSpan * 3 - (numberFont.frameWidth() >> 1);
                    }
                    if (timer <= 1000 * (GameState.playerCount() - shownIndex - 1)) {
                        numberFont.selectFrame(6 + menuRows[10 + shownIndex][0] - 1);
                        numberFont.draw(g, leftX, tempRect.y + (tempRect.height - numberFont.frameHeight() >> 1));
                        numberFont.selectFrame(6 + menuRows[10 + shownIndex][1] - 1);
                        numberFont.draw(g, rightX, tempRect.y + (tempRect.height - numberFont.frameHeight() >> 1));
                        // In mode 3, frame 50 between the dice marks the row that menuRows[14][1]
                        // names.
                        if (shownIndex == menuRows[14][1] && phase == 3) {
                            symbolSet.selectFrame(50);
                            symbolSet.draw(g, leftX + rightX - symbolSet.frameWidth() + numberFont.frameWidth() >> 1,
                                    tempRect.y + (tempRect.height - symbolSet.frameHeight() >> 1));
                        }
                    } else {
                        // Dice still rolling
                        numberFont.selectFrame(12);
                        // The rolling frame 12 is animated by time, and the second die is offset
                        // by 500 ms so the two do not move together.
                        numberFont.setTime(timer % 1000);
                        int diceY = tempRect.y + (tempRect.height - numberFont.frameHeight() >> 1);
                        numberFont.draw(g, leftX, diceY);
                        numberFont.setTime((timer + 500) % 1000);
                        numberFont.draw(g, rightX, diceY);
                    }
                }
                if (menuRows[nameRow][3] != 0) {
                    shownIndex++;
                }
            }
        }
        tempRect.y += tempRect.height + gapY;
        tempRect.height = titleHeight;
        if (phase == 0) {
            tempRect.y++;
            drawBox(g, tempRect, 2, 2363159);
            tempRect.y--;
            drawBeveledBox(g, tempRect, 2, cursor == 9 ? pulseColor : 9458862, cursor == 9 ? 2 : 1);
            titleFont.draw(g, GameCanvas.getText(76), screenWidth - titleFont.stringWidth(GameCanvas.getText(76)) >> 1, tempRect.y);
            return;
        }
        if (phase == 3) {
            titleFont.draw(g, GameCanvas.getText(8), screenWidth - titleFont.stringWidth(GameCanvas.getText(8)) >> 1, tempRect.y);
        }
    }

    private void drawSettingsList(Canvas2 g) {
        int visibleCount = 0;
        int margin = 1;
        for (int i = 0; i < 16; i++) {
            // Rows with column 0 set to -1 are hidden. The visible rows are centred vertically
            // above the footer.
            if (menuRows[i][0] != -1) {
                visibleCount++;
            }
        }
        int totalHeight = visibleCount * bodyFont.lineHeight;
        int y = screenHeight - footerHeight - totalHeight >> 1;
        for (int i = 0; i < 16; i++) {
            int[] entry = menuRows[i];
            if (entry[0] != -1) {
                // Column 4 selects a numeric value, text 405 followed by entry[3] + entry[1].
                // Otherwise the value is the text whose id is entry[1] + entry[3].
                if (entry[4] != 0) {
                    GameCanvas.getString(405, scratchTexts[0]);
                    scratchTexts[0] = scratchTexts[0].appendNumber(entry[3] + entry[1]);
                } else {
                    GameCanvas.getString(entry[1] + entry[3], scratchTexts[0]);
                }
                int valueX;
                // A positive column 0 is a label drawn at the left, and the value is then
                // right-aligned before the arrow. Rows without a label are centred.
                if (entry[0] > 0) {
                    GameCanvas.getString(entry[0], scratchTexts[1]);
                    drawText(g, scratchTexts[1], margin, y);
                    symbolSet.selectFrame(4);
                    valueX = screenWidth - margin - symbolSet.frameWidth() - margin - bodyFont.stringWidth(scratchTexts[0]);
                } else {
                    valueX = screenWidth - bodyFont.stringWidth(scratchTexts[0]) >> 1;
                }
                if (cursor == i) {
                    // Arrows surround the focused value. Column 2 above 1 gives frames 3 and 4,
                    // otherwise the two arrows are swapped.
                    symbolSet.selectFrame(entry[2] > 1 ? 3 : 4);
                    int arrowY = y + (labelFont.lineHeight - symbolSet.frameHeight() >> 1);
                    symbolSet.draw(g, valueX - symbolSet.frameWidth() - margin, arrowY);
                    symbolSet.selectFrame(entry[2] > 1 ? 4 : 3);
                    symbolSet.draw(g, valueX + labelFont.stringWidth(scratchTexts[0]) + margin, arrowY);
                }
                drawText(g, scratchTexts[0], valueX, y);
                y += bodyFont.lineHeight;
            }
        }
    }

    private void drawCardPopup(Canvas2 g, int x, int y, int card) {
        tempRect.set(x, y, 116, 64);
        // The 116 by 64 panel is clipped. cardPanel is drawn with its origin moved so its content
        // ends one pixel above the panel's bottom edge.
        g.pushClip(tempRect);
        tempRect.set(x, y, 116, 64);
        g.fillRect(tempRect, 0, 16777215);
        // Drawing the popup on screen 44 switches screenId to 22 without setScreen. keyPressed
        // then applies screen 22's scrolling and confirm keys.
        if (screenId == 44) {
            screenId = 22;
        }
        titleFont.draw(g, GameCanvas.getText(card < 16 ? 303 : 304), x + 4, y + 1);
        g.setTranslation(x + 4, y + 64 - 1 - cardPanel.content.height);
        cardPanel.paint(g);
        g.setTranslation(0, 0);
        g.pop();
    }

    private void prepareCard(int card) throws IOException {
        int variant = -1;
        if (screenId == 42) {
            // A card variant is used only on screen 42 and only while setting 7 is on. Otherwise
            // variant stays -1 and the deck texts are used.
            variant = GameState.cardVariant(card / 16, card % 16, 4);
        }
        if (!GameCanvas.settings[7]) {
            variant = -1;
        }
        int textId;
        // Cards 0 to 15 use text pairs from 305 and cards 16 to 31 use pairs from 337, two ids per
        // card. Example: card 18 uses texts 341 and 342.
        if (card < 16) {
            textId = 305 + card * 2;
        } else {
            textId = 337 + card % 16 * 2;
        }
        int panelHeight = 61 - titleFont.lineHeight;
        menuRect.set(0, 0, 108, panelHeight);
        cardPanel = null;
        cardPanel = new ButtonBar(this);
        // With no variant on screen 42, the card is resolved at once through onCommand(0) and the
        // panel is rebuilt for whatever card is current afterward, with prevScreenId set to 22.
        if (screenId == 42 && variant == -1) {
            onCommand(0);
            prevScreenId = 22;
            prepareCard(GameState.cardIndex() + GameState.deckIndex() * 16);
            return;
        }
        if (screenId == 42 && variant != -1) {
            tempText = GameCanvas.getText(416);
            tempText = tempText.appendString("||");
            tempText = tempText.append(GameCanvas.getText(417 + variant));
        } else if (GameCanvas.getText(textId).length > 0 && GameCanvas.getText(textId + 1).length > 0) {
            tempText = GameCanvas.getText(textId);
            tempText = tempText.appendString("||");
            tempText = tempText.append(GameCanvas.getText(textId + 1));
        } else if (GameCanvas.getText(textId).length > 0) {
            tempText = GameCanvas.getText(textId);
        } else {
            tempText = GameCanvas.getText(textId + 1);
        }
        cardPanel.setContent(bodyFont, tempText, menuRect, cardUpArrow, cardDownArrow, 96);
    }

    private void openPauseMenu() {
        secondaryList.clear();
        secondaryList.center();
        // Each option pairs a text id with the command that onCommand's pause-menu branch
        // receives. 22 closes the menu, 15, 16, 17 and 24 open screens 3, 4, 5 and 8, and 23 asks
        // for quit confirmation.
        secondaryList.addLine(63);
        secondaryList.addOption(59, 22);
        secondaryList.addOption(13, 15);
        secondaryList.addOption(16, 16);
        secondaryList.addOption(17, 17);
        secondaryList.addOption(57, 24);
        secondaryList.addOption(58, 23);
        secondaryList.setDefault(0);
        secondaryList.pack();
        secondaryList.setColors(7153005, 9260733);
        secondaryList.focusColor = 16711935;
        // The screen and soft keys are saved only on the first opening. When the menu is reopened
        // from a sub-screen, the state from before the pause is kept.
        if (!suspended) {
            savedScreenId = screenId;
            savedRightLabel = rightLabelId;
            savedLeftLabel = leftLabelId;
        }
        setLabels(256, 251);
        overlayActive = true;
        suspended = true;
    }

    private void closePauseMenu() {
        overlayActive = false;
        suspended = false;
        // Restores screenId directly without setScreen, so no leave or setup code runs and the
        // paused screen continues as it was.
        screenId = savedScreenId;
        setLabels(savedLeftLabel, savedRightLabel);
    }

    public Game(GameCanvas host, GameState state) {
        appHost = host;
        gameState = state;
        // The slots are allocated here because both drawing and layout index them before any game
        // starts.
        menus = new GameRenderer(this, host, state);
        for (int i = 0; i < 40; i++) {
            slots[i] = new Rect();
        }
        rowBase = 58;
        spacing = 21;
        iconsFit = true;
    }

    private void resetTrackText() {
        // A new empty text of textCapacity characters. It is used only after loading step 3
        // has read textCapacity.
        trackText = new Text(256, textCapacity);
    }

    public final void begin() throws IOException {
        startGame();
    }

    public final void startGame() throws IOException {
        // Starts the frame clock so the first update gets a small delta, then enters loading
        // screen 40.
        lastFrameTime = Display2.currentTime();
        frameDelta = 0;
        setScreen(40);
    }

    private DialogBox createDialog() throws IOException {
        DialogBox dialog = new DialogBox(appHost, this, gameState);
        dialog.init();
        dialog.setFont(1);
        dialog.setSecondFont(0);
        dialog.focusColor = 16711935;
        return dialog;
    }

    // One step of the initial loading sequence
    public final int loadStep(int step) throws IOException {
        // Requests garbage collection before every step, so each step's allocations start from
        // freed memory.
        System.gc();
        // Steps run in order from 1 to 12, one per frameInterval. Step 3 depends on the resources
        // loaded in step 2 and before, step 12 depends on the footer image from step 4 and the
        // symbols from step 7, and steps 8 and 11 do nothing.
        switch (step) {
            case 1:
                GameState.init(appHost, this);
                break;
            case 2:
                GameCanvas.loadSettings();
                break;
            case 3:
                {
                    GameCanvas.loadResources();
                    Trace.mark(1);
                    // computeLayout needs labelFont, which is assigned a few lines later, so on
                    // this call it skips the text widths. The call in the new-game setup
                    // recomputes the layout with the font.
                    textCapacity = GameCanvas.getText(5).capacity();
                    computeLayout();
                    resetTrackText();
                    for (int i = 0; i < 5; i++) {
                        scratchTexts[i] = GameCanvas.getString(5, scratchTexts[i]);
                    }
                    for (int i = 0; i < 3; i++) {
                        rowTexts[i] = GameCanvas.getString(5, rowTexts[i]);
                    }
                    bodyFont = GameCanvas.getFont(0);
                    labelFont = GameCanvas.getFont(1);
                    titleFont = GameCanvas.getFont(2);
                    break;
                }
            case 4:
                footerImage = Display2.loadImage(1025, true);
                break;
            case 5:
                cardUpArrow = Display2.loadImageSet(3077, -1, 3075, false);
                cardDownArrow = Display2.loadImageSet(3078, -1, 3076, false);
                infoUpArrow = Display2.loadImageSet(3080, -1, 3079, false);
                infoDownArrow = Display2.loadImageSet(3082, -1, 3081, false);
                progressBar = Display2.loadImageSet(3072, -1, 3073, true);
                break;
            case 6:
                numberFont = Display2.loadImageSet(1538, -1, 1539, false);
                break;
            case 7:
                symbolSet = Display2.loadImageSet(2304, -1, 2305, false);
                tickSet = Display2.loadImageSet(2306, -1, 2307, false);
                break;
            case 9:
                for (int i = 0; i < 1; i++) {
                    GameCanvas.preallocate(0, 6400);
                }
                break;
            case 10:
                primaryList = createDialog();
                menus.menu = primaryList;
                secondaryList = createDialog();
                break;
            case 12:
                {
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    halfWidth = getWidth() >> 1;
                    halfHeight = getHeight() >> 1;
                    symbolSet.selectFrame(0);
                    rowHeight = symbolSet.frameHeight();
                    footerHeight = footerImage.getHeight();
                    symbolSet.selectFrame(28);
                    iconSize = symbolSet.frameHeight();
                    // Board size is limited by the width and by the height left between the card
                    // row and the footer, each less room for arrows on both sides. Example: 160
                    // and 150 round to 156 and 143, so boardSize is 143 and smallSize is 143 * 22
                    // / 160 = 19.
                    int availableWidth = screenWidth - iconSize * 2;
                    int availableHeight = screenHeight - rowHeight - footerHeight - iconSize * 2;
                    // Board size is kept a multiple of 13
                    boardSize = Math.min(availableWidth - availableWidth % 13, availableHeight - availableHeight % 13);
                    smallSize = boardSize * 22 / 160;
                    boardX = screenWidth - boardSize >> 1;
                    boardY = rowHeight + (screenHeight - rowHeight - footerHeight - boardSize >> 1);
                    Object[] fonts = new Object[5];
                    for (int i = 1; i < 5; i++) {
                        fonts[i] = GameCanvas.getFont(1).fontImage;
                    }
                    fonts[0] = fonts[3] = GameCanvas.getFont(0).fontImage;
                    popup.fonts = fonts;
                    byte[] data = Display2.readResource(518);
                    popup.load(data);
                    Trace.mark(2);
                    track = new TrackView(appHost, this, gameState);
                    break;
                }
            default:
                break;
        }
        return step;
    }

    public final int loadBoardStep(int step) throws IOException {
        switch (step) {
            case 0:
                // Steps 0 to 3 run on screen 41 before a game starts. The buffer is created only
                // if missing, and its painter is rebuilt whenever the buffer was recreated.
                if (backBuffer == null) {
                    backBuffer = Image.createImage(screenWidth, boardSize);
                    backPainter = null;
                }
                if (backPainter == null && backBuffer != null) {
                    backPainter = new Canvas2(backBuffer.getGraphics(), backBuffer.getWidth(), backBuffer.getHeight());
                }
                break;
            case 1:
                track.init();
                break;
            case 3:
                digitSet = Display2.loadImageSet(1536, -1, 1537, false);
                break;
            default:
                break;
        }
        return step;
    }

    public final void releaseBoard() {
        // The buffer and digit images are released and the track is told to free its resources.
        // loadBoardStep must run again before the board is drawn.
        backBuffer = null;
        if (track != null) {
            track.release();
        }
        digitSet = null;
        System.gc();
        System.gc();
    }

    // Moves the displayed money amounts towards the real ones
    private void updateMoneyDisplays() {
        // Skipped on early screens where no game is running.
        if (screenId < 12) {
            return;
        }
        for (int i = 0; i < GameState.playerCount(); i++) {
            int step = frameDelta;
            int target = GameState.getPlayer(i).money;
            int before = shownMoney[i];
            // While the token is still walking toward square 0 (screen 39, walk step, flag
            // scores[2] not yet set, end square 40 or more), or on screen 16 after a backward
            // move, the target leaves out the square-0 bonus or the pending gain so the amount
            // does not jump before the token arrives.
            if (i == GameState.currentPlayer() && (screenId == 39 && subState == 3 && scores[2] == 0 && scores[1] >= 40
                    || screenId == 16 && GameState.current().position < GameState.current().previousPosition)) {
                if (GameState.current().position == 0) {
                    target -= GameState.goBonus();
                } else {
                    target -= GameState.pendingGain();
                }
            }
            if (before != target) {
                // Normally the shown amount moves one unit per millisecond. When the gap is over
                // 1000, each step is gap * frameDelta / 1000, so it catches up in about a second.
                // Example: gap 3000 at 50 ms gives a step of 150.
                if (Math.abs(GameState.getPlayer(i).money - shownMoney[i]) > 1000) {
                    step = Math.abs(GameState.getPlayer(i).money - shownMoney[i]) * frameDelta / 1000;
                }
                if (shownMoney[i] < target) {
                    shownMoney[i] += step;
                    if (shownMoney[i] > target) {
                        shownMoney[i] = target;
                    }
                } else if (shownMoney[i] > target) {
                    shownMoney[i] -= step;
                    if (shownMoney[i] < target) {
                        shownMoney[i] = target;
                    }
                }
                // The text is rebuilt only when the shown amount changed, since formatting
                // allocates a new Text.
                if (before != shownMoney[i]) {
                    labelTexts[i] = menus.formatMoney(shownMoney[i], false);
                }
            }
        }
    }

    private void updateAnimations() {
        // During step 13, the track keeps focus on square 10 for the first 4500 ms and the device
        // vibrates once when timer passes 3000. Then it scrolls to square 10 once, when the timer
        // passes 5500.
        if (screenId == 39 && subState == 13) {
            if (timer < 4500) {
                track.focusSquare(GameState.JAIL);
                if (timer <= 3000 && timer + frameDelta >= 3000) {
                    GameCanvas.vibrate(500);
                }
            } else if (timer <= 5500 && timer + frameDelta > 5500) {
                track.scrollTo(GameState.JAIL, timer - 3000 - 1000 - 500);
            }
        }
        if (screenId == 39 && subState == 14) {
            // During step 14, the current player's token is placed at its square until timer
            // reaches phase 6 of the track's durations, then moved for the length of phase 5.
            if (timer < track.duration(GameState.currentPlayer(), 6)) {
                track.placeToken(GameState.current().position, GameState.currentPlayer() + GameState.playerCount() + 1);
                return;
            }
            if (timer <= track.duration(GameState.currentPlayer(), 6) + track.duration(GameState.currentPlayer(), 5)) {
                track.moveToken(GameState.current().position, GameState.currentPlayer() + GameState.playerCount() + 1,
                        timer - track.duration(GameState.currentPlayer(), 6));
            }
        }
    }

    private void handleTurnResult() throws IOException {
        // Acts only when no dialog is open. update calls this every frame on screen 31, so it runs
        // as soon as the previous dialog closes.
        if (!waitingInput) {
            int result = GameState.current().turnResult();
            // Result 0 rolls, 1 and 2 show a message and then roll or re-check, 3 opens a forced
            // trade, 4, 5 and 6 open screens 34, 32 and 33, 11 buys, 12 auctions, and anything
            // else ends the turn through screen 37.
            switch (result) {
                case 0:
                    setScreen(14);
                    return;
                case 1:
                case 2:
                    if (GameState.current().mustRoll) {
                        setScreen(15);
                    } else {
                        setScreen(31);
                    }
                    primaryList.clear();
                    addLine(240);
                    tempText = GameCanvas.join(GameCanvas.getText(230 + GameState.current().token), GameCanvas.getText(result == 1 ? 402 : 403));
                    addText(tempText);
                    addLine(405);
                    addLine(8);
                    waitingInput = true;
                    return;
                case 3:
                    forcedEnd = true;
                    startedFromSlot = false;
                    setScreen(23);
                    return;
                case 4:
                    setScreen(34);
                    return;
                case 5:
                    setScreen(32);
                    return;
                case 6:
                    setScreen(33);
                    return;
                case 11:
                    setScreen(19);
                    return;
                case 12:
                    setScreen(28);
                    return;
                default:
                    setScreen(37);
                    break;
            }
        }
    }

    public final void update(int now) throws IOException {
        // Each call measures its own delta, so callers can pass any steadily increasing clock
        // value.
        frameDelta = now - lastFrameTime;
        lastFrameTime = now;
        // The pending selection is re-applied every frame except on the settings screen, where
        // sound is previewed directly.
        if (screenId != 3 && pendingLabel != -1) {
            setSelection(pendingLabel);
        }
        // Loading screens skip all game ticking and use only the step pacing at the end of this
        // method.
        if (screenId != 40 && screenId != 41) {
            // Key repeat for held direction keys
            if (leftKeyHeld > 0) {
                // Repeat fires as actions 19 and 20 rather than the held actions 4 and 5, so
                // handlers can tell repeats apart. Each counter restarts at 50 ms.
                leftTimer -= frameDelta;
                if (leftTimer <= 0) {
                    leftTimer = 50;
                    keyPressed(0, 19, 0);
                }
            }
            if (rightKeyHeld > 0) {
                rightTimer -= frameDelta;
                if (rightTimer <= 0) {
                    rightTimer = 50;
                    keyPressed(0, 20, 0);
                }
            }
            // Wraps at 750, and a negative sum is clamped to 0.
            angle += frameDelta;
            if (angle > 750) {
                angle %= 750;
            } else {
                angle = Math.max(0, angle);
            }
            // secondaryList is always ticked so the pause menu keeps animating. Everything after
            // this stops while paused.
            secondaryList.tick(frameDelta);
            if (!overlayActive && !this.suspended) {
                primaryList.tick(frameDelta);
                if (track != null) {
                    track.tick(frameDelta);
                }
                if (trackText != null && lineStep > 0) {
                    // Example: scrollSpeed 26 plus a 40 ms frame makes 66, so the ticker moves one
                    // pixel and keeps 2. Once a whole copy has left the screen, scrollX jumps
                    // forward by one copy width.
                    scrollSpeed += frameDelta;
                    scrollX -= scrollSpeed >> 6;
                    scrollSpeed &= 0x3f;
                    if (scrollX + lineStep < 0) {
                        scrollX += lineStep;
                    }
                }
                if (fadeLeft > 0) {
                    // The trade screen cancels any running marker animation. Elsewhere the size is
                    // eased and written into slots[0].
                    if (screenId == 23) {
                        fadeLeft = 0;
                    } else {
                        fadeLeft -= frameDelta;
                        fadeLeft = Math.max(fadeLeft, 0);
                        int size = blendByPhase(fadeFrom, fadeTo, fadeTotal - fadeLeft, fadeTotal, 0);
                        slots[0].height = size;
                        slots[0].width = size;
                    }
                }
                updateMoneyDisplays();
                numberFont.setTime(now);
                updateAnimations();
                switch (screenId) {
                    case 1:
                    case 38:
                        // Screen 38 has no automatic step. Screen 1 moves to the next splash when
                        // its timer runs out, until splashIndex reaches 2, after which paint shows
                        // the final title and waits.
                        if (screenId == 1) {
                            timer -= frameDelta;
                            if (timer < 0) {
                                timer = 0;
                                if (splashIndex < 2) {
                                    splashIndex++;
                                    setScreen(1);
                                    return;
                                }
                            }
                        }
                        break;
                    case 2:
                        // On the main menu the timer drives the slide animation. When it reaches 0
                        // the menu returns to rest with a new 500 ms cycle for the arrow bounce,
                        // and the progress animation runs until finished.
                        if (timer > 0) {
                            timer -= frameDelta;
                            if (timer <= 0) {
                                timer = 0;
                            }
                        }
                        if (timer == 0) {
                            subState = 6;
                            timer = 500;
                        }
                        if (!progressBar.isFinished()) {
                            progressBar.setTime(progressBar.time + frameDelta);
                            return;
                        }
                        break;
                    case 7:
                        // In the setup menu's rolling mode 2, the countdown ends by calling
                        // menus.updateState(3), which shows the results.
                        if (phase == 2) {
                            timer -= frameDelta;
                            if (timer < 0) {
                                menus.updateState(3);
                                return;
                            }
                        }
                        break;
                    case 9:
                    // New game and load have already run their setup in setScreen, so the next
                    // frame moves on to screen 11.
                    case 10:
                        setScreen(11);
                        return;
                    case 11:
                    case 12:
                        // Checks for game over first, then hands the turn to the human menu (13)
                        // or the automatic turn handler (31).
                        if (GameState.isGameOver()) {
                            setScreen(38);
                            return;
                        }
                        // A continued game first carries out a move rolled before the save.
                        if (GameState.canMove()) {
                            setScreen(15);
                            return;
                        }
                        if (GameState.current().human) {
                            setScreen(13);
                            return;
                        }
                        setScreen(31);
                        return;
                    case 14:
                        setScreen(15);
                        return;
                    case 16:
                        // After a move, once no dialog is open, a player who passed square 0 goes
                        // to screen 17 and otherwise to screen 18 with the hint turned off.
                        if (!waitingInput) {
                            if (GameState.current().passedGo()) {
                                setScreen(17);
                                return;
                            }
                            showHint = false;
                            setScreen(18);
                            return;
                        }
                        break;
                    case 22:
                    case 44:
                        // The card screens count the timer upward and skip the common end of the
                        // switch.
                        timer += frameDelta;
                        return;
                    case 23:
                        // Phase 5 hands control back: a different human gets a prompt first,
                        // otherwise the trade closes through onCommand(0). Phase 4 moves to 5 once
                        // its dialog closes.
                        if (tradeStep == 5 && !waitingInput) {
                            if (selectedSlots[activeSide] != pendingSlot) {
                                menus.promptPlayer(pendingSlot);
                                waitingInput = true;
                                return;
                            }
                            onCommand(0);
                            return;
                        }
                        if (tradeStep == 4 && !waitingInput) {
                            tradeStep = 5;
                            return;
                        }
                        break;
                    case 24:
                        // The board view counts down a short delay that leaveScreen sets when
                        // coming back from property info, and then holds at 0.
                        if (timer > 0) {
                            timer -= frameDelta;
                            if (timer < 0) {
                                timer = 0;
                                return;
                            }
                            break;
                        }
                        timer = 0;
                        return;
                    case 28:
                        menus.updateAuction();
                        return;
                    case 31:
                        handleTurnResult();
                        return;
                    case 32:
                    case 33:
                    case 34:
                        // After the 32, 33 or 34 message closes, the turn returns to the automatic
                        // handler.
                        if (!waitingInput) {
                            setScreen(31);
                            return;
                        }
                        break;
                    case 35:
                        if (!waitingInput) {
                            setScreen(12);
                            return;
                        }
                        break;
                    case 36:
                        if (!waitingInput) {
                            // Screen 36 goes to a pending auction on screen 30 if there is one,
                            // otherwise on to screen 35. Screen 35 then starts the next round on
                            // screen 12.
                            if (GameState.pendingAuction(0) != -1) {
                                setScreen(30);
                                return;
                            }
                            setScreen(35);
                            return;
                        }
                        break;
                    case 37:
                        if (!waitingInput) {
                            // End of turn: game over goes first, then a pending jail move,
                            // otherwise on to screen 35.
                            if (GameState.isGameOver()) {
                                setScreen(38);
                                return;
                            }
                            if (GameState.current().mustGoToJail()) {
                                setScreen(36);
                                return;
                            }
                            setScreen(35);
                            return;
                        }
                        break;
                    case 39:
                        // Holding the key speeds the animation up
                        if (fastForward) {
                            frameDelta *= 3;
                        }
                        // During the dice step, focusLabel(-1) is called as the timer crosses
                        // 2500, as it crosses 1650 on doubles, and as it crosses 750 in step 9.
                        if (subState == 1 && timer < 2500 && timer + frameDelta >= 2500) {
                            focusLabel(-1);
                        }
                        if (GameState.isDoubles() && subState == 1 && timer < 1650 && timer + frameDelta >= 1650) {
                            focusLabel(-1);
                        }
                        if (subState == 9 && timer <= 750 && timer + frameDelta > 750) {
                            focusLabel(-1);
                        }
                        // An open dialog pauses the countdown, which matters for the skipped jail
                        // step where a message is shown.
                        if (!waitingInput) {
                            timer -= frameDelta;
                        }
                        // When the countdown ends, setScreen runs with returnScreen, and setScreen
                        // may start the next animation step from there.
                        if (timer <= 0) {
                            setScreen(returnScreen);
                        }
                        break;
                    case 43:
                        // Flipping this every call means the popup only steps on every second
                        // frame. Once the popup ends, the game returns to the main menu.
                        this.popupStepFrame = !this.popupStepFrame;
                        if (!this.popupStepFrame) {
                            return;
                        }
                        if (popup.active) {
                            popup.step();
                            return;
                        }
                        setScreen(2);
                        return;
                    default:
                        break;
                }
                return;
            }
            return;
        }
        // Loading screens advance one step per interval
        frameAccumulator += frameDelta;
        // Screen 40 always goes to screen 0 after its 12 steps, while screen 41 runs steps 0 to 3
        // and then goes to returnScreen. The steps limit is checked after animStep is increased,
        // so each step runs exactly once.
        if (frameAccumulator >= frameInterval) {
            int next = returnScreen;
            frameAccumulator = 0;
            if (screenId == 40) {
                loadStep(animStep);
                next = 0;
            } else {
                loadBoardStep(animStep);
            }
            animStep++;
            if (animStep >= (screenId == 40 ? 13 : 4)) {
                setScreen(next);
            }
        }
    }

    private void drawBackground(Canvas2 canvas, int y) {
        // Repeating background pattern
        symbolSet.selectFrame(0);
        // Tiles symbol frame 0 across the row, one extra tile past the right edge so a partial
        // tile is covered.
        int w = symbolSet.frameWidth();
        int x = 0;
        for (int i = 0; i < screenWidth + w; i += w) {
            symbolSet.draw(canvas, x, y);
            x += w;
        }
    }

    public final void paint(Canvas2 g) {
        Trace.attach(g.graphics);
        // Loading screens draw only the progress bar at the end. Every other screen draws its
        // content, then the footer, the overlay animations and any open dialog.
        if (screenId != 40 && screenId != 41) {
            if (screenId == 0) {
                g.fillRect(null, 9458862);
            } else if (screenId == 1) {
                // The first two splashes use a light fill. The final one uses the menu background
                // and slides the logo in.
                if (splashIndex == 2) {
                    g.fillRect(null, 9458862);
                } else {
                    g.fillRect(null, 14348512);
                }
                if (titleImage != null) {
                    // Images taller than the screen are bottom-aligned. Others are centred in the
                    // space above the footer.
                    g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1,
                            titleImage.getHeight() >= screenHeight ? screenHeight - titleImage.getHeight() : screenHeight - footerHeight - titleImage.getHeight() >> 1);
                }
                if (splashIndex == 2) {
                    // The logo and text start off screen and, during the last 750 ms, ease in from
                    // the left while dropping from half height with the overshoot of phase 4.
                    int x = -screenWidth;
                    int y = -screenHeight;
                    if (timer <= 750) {
                        x = blendByPhase(-screenWidth, 0, 750 - timer, 750, 0);
                        y = blendByPhase(halfHeight, 0, 750 - timer, 750, 4);
                    }
                    g.drawImage(logoImage, x + (screenWidth - logoImage.getWidth() >> 1), y);
                    bodyFont.draw(g, GameCanvas.getText(6), x + (screenWidth - bodyFont.stringWidth(GameCanvas.getText(6)) >> 1),
                            y + logoImage.getHeight() - 7 - (bodyFont.lineHeight >> 1));
                    // Once the timer runs out, the prompt text 8 appears and the right soft key
                    // becomes 252, so a key press goes to the main menu.
                    if (timer <= 0) {
                        progressBar.selectFrame(1);
                        progressBar.setTime(0);
                        titleFont.draw(g, GameCanvas.getText(8), screenWidth - titleFont.stringWidth(GameCanvas.getText(8)) >> 1,
                                getHeight() - footerHeight - titleFont.lineHeight - progressBar.frameHeight());
                        setLabels(-1, 252);
                    }
                }
            } else if (screenId == 23) {
                drawTradeScreen(g);
            } else if (screenId == 28) {
                drawAuction(g);
            } else if (screenId == 25) {
                drawPropertyInfo(g);
            } else if (screenId == 7) {
                clearScreen(g);
                drawOptionsMenu(g);
            } else if (screenId == 3) {
                clearScreen(g);
                titleFont.draw(g, GameCanvas.getText(13), screenWidth - titleFont.stringWidth(GameCanvas.getText(13)) >> 1, 0);
                drawSettingsList(g);
            } else {
                // The popup paints directly to Graphics and returns early, so no footer or dialog
                // is drawn over it.
                if (screenId == 43) {
                    popup.paint(g.graphics);
                    return;
                }
                if (screenId != 70 && screenId != 4 && screenId != 5) {
                    if (screenId == 8) {
                        clearScreen(g);
                        drawSettingsList(g);
                    } else if (screenId == 2) {
                        if (titleImage != null) {
                            g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1,
                                    titleImage.getHeight() >= screenHeight ? screenHeight - titleImage.getHeight() : screenHeight - footerHeight - titleImage.getHeight() >> 1);
                            g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, 0);
                        } else {
                            g.fillRect(null, 9458862);
                            g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, 0);
                        }
                        bodyFont.draw(g, GameCanvas.getText(6), screenWidth - bodyFont.stringWidth(GameCanvas.getText(6)) >> 1,
                                logoImage.getHeight() - 7 - (bodyFont.lineHeight >> 1));
                        // The selected menu label is drawn above the progress bar. During a 250 ms
                        // slide the new label comes in from one side while the previous label,
                        // kept in tempText, leaves on the other, and both move vertically by up to
                        // two lines.
                        Text selected = secondaryList.selectedLabel();
                        if (!progressBar.isFinished()) {
                            progressBar.draw(g, screenWidth - progressBar.frameWidth() >> 1, screenHeight - footerHeight - progressBar.frameHeight());
                            progressBar.draw(g, screenWidth - progressBar.frameWidth() >> 1,
                                    screenHeight - footerHeight - progressBar.frameHeight() * 2 - titleFont.lineHeight);
                        }
                        if (timer > 0 && (subState == 7 || subState == 8)) {
                            // Menu entry sliding in while the previous one slides out
                            int slide = blendByPhase(0, titleFont.lineHeight * 2, 250 - timer, 250, 0);
                            if (subState == 7) {
                                titleFont.draw(g, selected, blendByPhase(-titleFont.stringWidth(selected), screenWidth - titleFont.stringWidth(selected) >> 1, 250 - timer, 250, 0),
                                        screenHeight - footerHeight - titleFont.lineHeight - progressBar.frameHeight() - titleFont.lineHeight * 2 + slide);
                                Text previous = this.tempText;
                                titleFont.draw(g, previous, blendByPhase(screenWidth - titleFont.stringWidth(previous) >> 1, screenWidth, 250 - timer, 250, 0),
                                        screenHeight - footerHeight - titleFont.lineHeight - progressBar.frameHeight() - slide);
                            } else if (subState == 8) {
                                titleFont.draw(g, selected, blendByPhase(screenWidth, screenWidth - titleFont.stringWidth(selected) >> 1, 250 - timer, 250, 0),
                                        screenHeight - footerHeight - titleFont.lineHeight - progressBar.frameHeight() - titleFont.lineHeight * 2 + slide);
                                Text previous = this.tempText;
                                titleFont.draw(g, previous, blendByPhase(screenWidth - titleFont.stringWidth(previous) >> 1, -titleFont.stringWidth(previous), 250 - timer, 250, 0),
                                        screenHeight - footerHeight - titleFont.lineHeight - progressBar.frameHeight() - slide);
                            }
                        } else if (selected != null) {
                            titleFont.draw(g, selected, screenWidth - titleFont.stringWidth(selected) >> 1,
                                    screenHeight - footerHeight - titleFont.lineHeight - progressBar.frameHeight());
                            // At rest, arrows 7 and 8 bob around the label by up to half a frame
                            // width, driven by the menu's 500 ms timer.
                            int bob = blendByPhase(0, symbolSet.frameWidth(), timer, 500, 0);
                            if (bob > symbolSet.frameWidth() >> 1) {
                                bob = symbolSet.frameWidth() - bob;
                            }
                            symbolSet.selectFrame(7);
                            symbolSet.draw(g, (screenWidth - titleFont.stringWidth(selected) >> 1) - symbolSet.frameWidth() - bob - (symbolSet.frameWidth() >> 1),
                                    screenHeight - footerHeight - titleFont.lineHeight - progressBar.frameHeight() + (titleFont.lineHeight - symbolSet.frameHeight() >> 1));
                            symbolSet.selectFrame(8);
                            symbolSet.draw(g, (screenWidth + titleFont.stringWidth(selected) >> 1) + bob + (symbolSet.frameWidth() >> 1),
                                    screenHeight - footerHeight - titleFont.lineHeight - progressBar.frameHeight() + (titleFont.lineHeight - symbolSet.frameHeight() >> 1));
                        }
                    } else {
                        // Fill the area around the board
                        tempRect.set(0, 0, screenWidth, boardY + 1);
                        // The fills leave the board area and the card row untouched. The fade ring
                        // then adds a soft edge around boardRect.
                        g.fillRect(tempRect, 9458862);
                        tempRect.y = boardY + boardSize;
                        tempRect.height = boardY - rowHeight + 1;
                        g.fillRect(tempRect, 9458862);
                        tempRect.set(0, boardY, boardX, screenHeight - boardY - footerHeight);
                        g.fillRect(tempRect, 9458862);
                        tempRect.x = boardX + boardSize;
                        tempRect.width++;
                        g.fillRect(tempRect, 9458862);
                        drawFadeRing(g, boardRect, iconSize, 0, 8421504);
                        // The track is clipped to the board less the marker size, the same inner
                        // area drawBoard leaves free.
                        tempRect.inset(boardRect, slots[0].width, slots[0].height);
                        g.pushClip(tempRect);
                        // The track and board are skipped when a dialog open for input covers the
                        // whole area.
                        if (!waitingInput || primaryList.width() < tempRect.width || primaryList.height() < tempRect.height) {
                            int square = GameState.current().position;
                            int progress = -1;
                            // During the walk, the square being drawn comes from the countdown.
                            // Example: walking from 5 to 9 with stepTime 200 and start 300, timer
                            // 1000 gives 9 - 700 / 200 - 1 = 5 at progress (200 - 100) * 100 / 200
                            // = 50.
                            if (screenId == 39 && subState == 3) {
                                int stepTime = track.duration(GameState.currentPlayer(), 2);
                                int end = track.duration(GameState.currentPlayer(), 3) + stepTime * (scores[1] - scores[0]);
                                int start = track.duration(GameState.currentPlayer(), 3);
                                if (timer > start && timer < end) {
                                    square = scores[1] - (timer - start) / stepTime;
                                    square--;
                                    progress = (stepTime - (timer - start) % stepTime) * 100 / stepTime;
                                } else {
                                    if (timer > start) {
                                        square = scores[0];
                                    } else {
                                        square = scores[1];
                                    }
                                    progress = 0;
                                }
                                if (square == scores[1]) {
                                    progress = 0;
                                }
                                if (square >= 40) {
                                    square -= 40;
                                }
                            }
                            // The board view and all non-walk screens draw the track still. During
                            // the walk it is drawn partway from the computed square.
                            if (screenId == 24 || progress == -1) {
                                track.paint(g);
                            } else {
                                track.paintMoving(g, square, progress);
                            }
                            // In the board view, a background strip and the ticker are drawn
                            // inside the board just below its top frame.
                            if (screenId == 24 && focusSlot >= 0 && focusSlot < 40) {
                                drawBackground(g, boardRect.y + slots[0].height);
                                drawTrack(g);
                            }
                        }
                        g.pop();
                        // The frame needs a marker at least 2 pixels wide. With the marker hidden,
                        // the track fills the whole board.
                        if (slots[0].width >= 2 && (!waitingInput || primaryList.width() < boardRect.width || primaryList.height() < boardRect.height)) {
                            drawBoard(g);
                        }
                        // During the next-player step the cards animate from the current player to
                        // the next. Otherwise the active card is the viewed player on screen 24
                        // and the current player elsewhere.
                        if (screenId == 39 && subState == 0) {
                            drawRows(g, timer, GameState.nextPlayerIndex(), GameState.currentPlayer());
                        } else {
                            drawRows(g, -1, screenId == 24 ? hoverSlot : GameState.currentPlayer(), -1);
                        }
                    }
                } else {
                    clearScreen(g);
                    infoPanel.paint(g);
                    if (screenId == 4) {
                        titleFont.draw(g, GameCanvas.getText(16), screenWidth - titleFont.stringWidth(GameCanvas.getText(16)) >> 1, 0);
                        titleFont.draw(g, GameCanvas.getText(menuRows[0][1] + menuRows[0][3]),
                                screenWidth - titleFont.stringWidth(GameCanvas.getText(menuRows[0][1] + menuRows[0][3])) >> 1,
                                screenHeight - footerHeight - (titleFont.lineHeight * 3 >> 1));
                        symbolSet.selectFrame(7);
                        symbolSet.draw(g, screenWidth - titleFont.stringWidth(GameCanvas.getText(menuRows[0][1] + menuRows[0][3])) - symbolSet.frameWidth() * 3 >> 1,
                                screenHeight - footerHeight - (titleFont.lineHeight * 3 >> 1) + (titleFont.lineHeight - symbolSet.frameHeight() >> 1));
                        symbolSet.selectFrame(8);
                        symbolSet.draw(g, screenWidth + titleFont.stringWidth(GameCanvas.getText(menuRows[0][1] + menuRows[0][3])) + symbolSet.frameWidth() >> 1,
                                screenHeight - footerHeight - (titleFont.lineHeight * 3 >> 1) + (titleFont.lineHeight - symbolSet.frameHeight() >> 1));
                    } else if (screenId == 5) {
                        titleFont.draw(g, GameCanvas.getText(17), screenWidth - titleFont.stringWidth(GameCanvas.getText(17)) >> 1, 0);
                    } else {
                        titleFont.draw(g, GameCanvas.getText(15), screenWidth - titleFont.stringWidth(GameCanvas.getText(15)) >> 1, 0);
                    }
                }
            }
            drawFooter(g);
            // Dice roll animation
            if (screenId == 39 && subState == 1) {
                // The dice timer counts down from 4000. Crossing 500 scrolls the track to the
                // player's square. From 1650 to 500 the dice rest at their final spots, and from
                // 2000 to 1650 they slide toward those spots.
                if (timer <= 500 && timer + frameDelta > 500) {
                    track.scrollTo(GameState.current().position, timer);
                } else if (timer >= 500) {
                    if (timer < 1650) {
                        numberFont.selectFrame(-1);
                        for (int i = 0; i <= 8; i += 8) {
                            numberFont.selectFrame(6 + scores[i] - 1);
                            numberFont.draw(g, scores[i + 6] - (numberFont.frameWidth() >> 1), scores[i + 7] - (numberFont.frameHeight() >> 1));
                        }
                    } else if (timer < 2000) {
                        for (int i = 0; i <= 8; i += 8) {
                            int elapsed = timer - 1150 - 500;
                            int dieX = blendByPhase(scores[i + 3], scores[i + 6], 850 - elapsed, 850, 0);
                            int dieY = blendByPhase(scores[i + 4], scores[i + 7], 850 - elapsed, 850, 0);
                            numberFont.selectFrame(6 + scores[i] - 1);
                            numberFont.draw(g, dieX - (numberFont.frameHeight() >> 1), dieY - (numberFont.frameHeight() >> 1));
                        }
                    } else if (timer < 2500) {
                        // From 2500 to 2000 the dice move from landing point to rest point while
                        // bouncing up to scores[i + 5]. The easing switches once more than 250 ms
                        // of the window remain. Example: elapsed 700 uses curve 2 at 150 of 250.
                        for (int i = 0; i <= 8; i += 8) {
                            int elapsed = timer - 1150 - 500;
                            numberFont.selectFrame(13);
                            numberFont.setTime(850 - elapsed);
                            int dieX = blendByPhase(scores[i + 3], scores[i + 6], 850 - elapsed, 850, 0);
                            int dieY = blendByPhase(scores[i + 4], scores[i + 7], 850 - elapsed, 850, 0);
                            int liftedY;
                            if (elapsed - 350 > 250) {
                                liftedY = dieY - blendByPhase(0, scores[i + 5], 850 - elapsed, 250, 2);
                            } else {
                                liftedY = dieY - blendByPhase(0, scores[i + 5], elapsed - 350, 250, 1);
                            }
                            numberFont.draw(g, dieX - (numberFont.frameWidth() >> 1), liftedY - (numberFont.frameWidth() >> 1));
                            numberFont.selectFrame(12);
                            numberFont.setTime(850 - elapsed);
                            numberFont.draw(g, dieX - (numberFont.frameHeight() >> 1), liftedY - (numberFont.frameHeight() >> 1));
                        }
                    } else if (timer < 3500) {
                        // From 3500 to 2500 the dice fly in from their start points to the landing
                        // points. The first 500 ms after the roll screen starts draw no dice.
                        for (int i = 0; i <= 8; i += 8) {
                            int elapsed = timer - 500 - 350 - 1150 - 500;
                            numberFont.selectFrame(13);
                            numberFont.setTime(500 - elapsed);
                            int dieX = blendByPhase(scores[i + 1], scores[i + 3], 1000 - elapsed, 1000, 2);
                            int dieY = blendByPhase(scores[i + 2], scores[i + 4], 1000 - elapsed, 1000, 1);
                            numberFont.draw(g, dieX - (numberFont.frameHeight() >> 1), screenHeight - numberFont.frameHeight() >> 1);
                            numberFont.selectFrame(12);
                            numberFont.setTime(500 - elapsed);
                            numberFont.draw(g, dieX - (numberFont.frameWidth() >> 1), dieY - (numberFont.frameWidth() >> 1));
                        }
                    }
                }
            }
            // The card popup drops in during step 10's last 750 ms, slides in sideways in step 11,
            // and stays still in step 12 and on screens 22, 44 and 42. During step 9's last 750 ms
            // it is hidden.
            if (screenId == 39 && subState == 10 && timer <= 750) {
                drawCardPopup(g, screenWidth - 116 >> 1, blendByPhase(-64, screenHeight - 64 - footerHeight * 2, 750 - timer, 750, 4),
                        GameState.cardIndex() + GameState.deckIndex() * 16);
            } else if (screenId != 39 || subState != 9 || timer > 750) {
                if (screenId == 39 && subState == 11) {
                    drawCardPopup(g, blendByPhase(-116, screenWidth - 116 >> 1, timer, 500, 4), screenHeight - 64 - footerHeight * 2,
                            GameState.cardIndex() + GameState.deckIndex() * 16);
                } else if (screenId == 39 && subState == 12 || screenId == 22 || screenId == 44 || screenId == 42) {
                    drawCardPopup(g, screenWidth - 116 >> 1, screenHeight - 64 - footerHeight * 2,
                            GameState.cardIndex() + GameState.deckIndex() * 16);
                }
            }
            // Detect the token passing square 0 while moving
            if (screenId == 39 && subState == 3) {
                // Repeats the square calculation used to draw the walk. When the shown square
                // wraps below the start square, the token has passed square 0, and flag scores[2]
                // is set once so updateMoneyDisplays releases the held-back amount.
                int stepTime = track.duration(GameState.currentPlayer(), 2);
                int start = track.duration(GameState.currentPlayer(), 3);
                int end = start + stepTime * (scores[1] - scores[0]);
                int square;
                if (timer > start && timer < end) {
                    square = scores[1] - (timer - start) / stepTime;
                    square--;
                } else if (timer > start) {
                    square = scores[0];
                } else {
                    square = scores[1];
                }
                if (square >= 40) {
                    square -= 40;
                }
                if (scores[2] == 0 && square < scores[0]) {
                    scores[2] = 1;
                    if (GameState.current().human) {
                        Display2.random(5);
                        Display2.random(20);
                        Display2.random(5);
                        focusLabel(-1);
                    }
                }
            }
            // The hint, usually the dice text, is drawn at the board's top only while the marker
            // is hidden, during moves and the steps around the walk.
            if (hintText != null && (screenId == 16 || screenId == 39 && (subState == 2 || subState == 3 || subState == 4)) && slots[0].width < 2) {
                titleFont.draw(g, hintText, screenWidth - titleFont.stringWidth(hintText) >> 1, boardRect.y);
            }
            // The game dialog hides while paused, and the pause menu draws last so it is on top.
            if (waitingInput && !suspended) {
                primaryList.paint(g);
            }
            if (overlayActive && suspended) {
                secondaryList.paint(g);
            }
            return;
        }
        // Loading progress: screen 40 reports animStep + 9 out of 22, screen 41 reports animStep
        // out of 4.
        GameCanvas.drawLoading(g, screenId == 40 ? animStep + 9 : animStep, screenId == 40 ? 22 : 4);
    }

    // Maps a soft key label to the action it triggers; -1 means it was handled here
    public final int resolveSoftKey(int label, int action) throws IOException {
        // -1 means there is no soft key on that side, so the press does nothing.
        if (label == -1) {
            return -1;
        }
        // Labels 251, 252 and 2 act as select (14). Labels 253, 257 and 4 act as back (13). 255
        // and 256 open and close the pause menu. 254 and 3 open the quit dialog through command
        // 18. 258 resets selectedCard and selects. Any other label passes the action through
        // unchanged.
        if (label != 251 && label != 252 && label != 2) {
            if (label != 253 && label != 257 && label != 4) {
                if (label == 255) {
                    openPauseMenu();
                    return -1;
                }
                if (label == 256) {
                    closePauseMenu();
                    return -1;
                }
                if (label != 254 && label != 3) {
                    if (label == 258) {
                        cursor = 0;
                        return 14;
                    }
                    return action;
                }
                onCommand(18);
                return -1;
            }
            return 13;
        }
        return 14;
    }

    public final boolean keyPressed(int keyCode, int action, int rawKey) throws IOException {
        // The popup gets the raw key code, with -8 turned into -21, and nothing else handles keys
        // on that screen.
        if (screenId == 43) {
            if (rawKey != -8) {
                popup.handleKey(rawKey);
            } else {
                popup.handleKey(-21);
            }
            return true;
        }
        if (screenId == 2 && popup.handleKey(rawKey) == 1) {
            setScreen(2);
        }
        // Only the first press of a direction key sets the 1000 ms delay before repeats, so more
        // press events while it is held do not reset it.
        if (action == 4) {
            leftKeyHeld++;
            if (leftKeyHeld == 1) {
                leftTimer = 1000;
            }
        } else if (action == 5) {
            rightKeyHeld++;
            if (rightKeyHeld == 1) {
                rightTimer = 1000;
            }
        }
        // While a soft key shows 255 or 256, the back action (13) acts as a press of that soft
        // key: 17 for left, 18 for right.
        if (action == 13 && hasMenuLabel()) {
            if (leftLabelId == 255) {
                action = 17;
            } else {
                action = 18;
            }
        }
        if (action == 13 && hasCloseMenuLabel()) {
            if (leftLabelId == 256) {
                action = 17;
            } else {
                action = 18;
            }
        }
        if (action == 17) {
            if ((action = resolveSoftKey(leftLabelId, action)) == -1) {
                return true;
            }
        } else if (action == 18 && (action = resolveSoftKey(rightLabelId, action)) == -1) {
            return true;
        }
        // Order matters: the pause menu, then the splash, then an open dialog each take the key
        // before any screen handler.
        if (overlayActive && suspended) {
            secondaryList.handleKey(keyCode, action);
            return true;
        }
        if (screenId == 1) {
            // The splash moves to the menu only on select after the final splash's timer has run
            // out.
            if ((action == 14 || action == 1) && timer <= 0 && splashIndex == 2) {
                setScreen(2);
            }
            return true;
        }
        if (waitingInput && !suspended) {
            primaryList.handleKey(keyCode, action);
            return true;
        }
        // On the main menu, left and right become up and down for the vertical list, while real up
        // and down are ignored. Back opens the quit dialog.
        if (screenId == 2) {
            if (action == 4) {
                action = 2;
            } else if (action == 5) {
                action = 3;
            } else {
                if (action == 2 || action == 3) {
                    return true;
                }
                if (action == 13) {
                    onCommand(18);
                    return true;
                }
            }
            secondaryList.handleKey(keyCode, action);
            return true;
        }
        if (screenId != 70 && screenId != 4 && screenId != 5) {
            if (screenId == 23) {
                menus.handleTradeKey(action);
                return true;
            }
            if (screenId == 24) {
                menus.handleBoardKey(action);
                return true;
            }
            if (screenId == 25) {
                menus.handlePropertyKey(action);
                return true;
            }
            if (screenId == 28) {
                if (primaryList.layoutValid) {
                    primaryList.handleKey(keyCode, action);
                }
                return true;
            }
            if (screenId == 7) {
                menus.handleKey(keyCode, action);
                return true;
            }
            if (screenId == 39) {
                // On the animation screen, holding select speeds it up by setting fastForward,
                // which keyReleased clears.
                if (action == 14 || action == 1) {
                    fastForward = true;
                }
            } else if (screenId == 3) {
                // On the settings screen every key except back goes to the option handler. Back
                // writes the rows back into the settings: row 3 value 1 or 2 sets setting 5, and
                // value 2 also sets setting 6.
                if (action != 13) {
                    menus.handleOptionKey(action);
                    return true;
                }
                GameCanvas.settings[0] = menuRows[0][3] != 0;
                GameCanvas.settings[3] = menuRows[2][3] != 0;
                GameCanvas.settings[5] = menuRows[3][3] != 0;
                GameCanvas.settings[6] = menuRows[3][3] == 2;
                refreshSelection();
                // When reached from the pause menu, the settings screen returns to the menu.
                // leaveScreen runs its cleanup, openPauseMenu rebuilds the menu while keeping the
                // first saved screen, and screenId is restored by hand.
                if (suspended) {
                    setSelection(-1);
                    leaveScreen(savedScreenId);
                    openPauseMenu();
                    screenId = savedScreenId;
                } else {
                    setScreen(2);
                }
            } else if (screenId == 44) {
                if (action == 14 || action == 1) {
                    setScreen(22);
                }
            } else if (screenId == 22) {
                // Screens 22 and 42 scroll the card text with up and down and go on with select.
                // Screen 44 only goes on to 22.
                if (action == 2) {
                    cardPanel.scrollUp();
                } else if (action == 3) {
                    cardPanel.scrollDown();
                } else if (action == 14 || action == 1) {
                    setScreen(42);
                }
            } else if (screenId == 42) {
                if (action == 2) {
                    cardPanel.scrollUp();
                } else if (action == 3) {
                    cardPanel.scrollDown();
                } else if (action == 14 || action == 1) {
                    onCommand(0);
                }
            } else if (screenId == 8 && (action == 14 || action == 13 || action == 1)) {
                if (suspended) {
                    leaveScreen(savedScreenId);
                    openPauseMenu();
                    screenId = savedScreenId;
                } else {
                    setScreen(2);
                }
            }
        } else if (action == 2) {
            infoPanel.scrollUp();
        } else if (action == 3) {
            infoPanel.scrollDown();
        } else if (action == 13) {
            if (suspended) {
                leaveScreen(savedScreenId);
                openPauseMenu();
                screenId = savedScreenId;
            } else {
                setScreen(2);
            }
        } else if (screenId == 4) {
            int before = menuRows[0][3];
            menus.handleOptionKey(action);
            if (menuRows[0][3] != before) {
                tempText = GameCanvas.getText(26 + menuRows[0][3]);
                if (menuRows[0][3] == 2) {
                    this.rowTexts[0] = GameCanvas.getText(35);
                    this.rowTexts[1] = GameCanvas.getText(36);
                    this.rowTexts[2] = GameCanvas.getText(39);
                    this.rowTexts[2] = new Text("");
                    tempText = tempText.format(this.rowTexts);
                } else if (menuRows[0][3] == 6) {
                    Text empty = new Text("");
                    rowTexts[2] = empty;
                    rowTexts[1] = empty;
                    rowTexts[0] = empty;
                    tempText = tempText.format(this.rowTexts);
                }
                infoPanel.setText(tempText);
            }
        }
        return true;
    }

    public final boolean keyReleased(int action) throws IOException {
        if (action == 4) {
            leftKeyHeld--;
        } else if (action == 5) {
            rightKeyHeld--;
        }
        if (leftKeyHeld < 0) {
            leftKeyHeld = 0;
        }
        if (rightKeyHeld < 0) {
            rightKeyHeld = 0;
        }
        // fastForward is cleared when action 1 is released, or when action 14 is released while
        // it is set.
        if (fastForward && action == 14 || action == 1) {
            fastForward = false;
        }
        return true;
    }

    public static void addYesNo(DialogBox dialog, int command) {
        // Text 60 sends the given command and text 61 sends 65. onCommand treats 65 as no or
        // cancel on the screens that use it.
        dialog.addOption(60, command);
        dialog.addOption(61, 65);
    }

    public final void onCommand(int command) throws IOException {
        // While the pause overlay is up, every command is a pause-menu choice. 22 and unknown
        // commands close the menu, and 65 or -2 reopen it after the quit question.
        if (overlayActive) {
            overlayActive = false;
            if (command != 22) {
                if (command == 15) {
                    setScreen(3);
                    return;
                }
                if (command == 16) {
                    setScreen(4);
                    return;
                }
                if (command == 17) {
                    setScreen(5);
                    return;
                }
                if (command == 24) {
                    setScreen(8);
                    return;
                }
                if (command == 38) {
                    GameCanvas.storeProgress();
                    closePauseMenu();
                    setScreen(2);
                    return;
                }
                // The quit question replaces the menu in the same dialog and keeps overlayActive
                // set, so its answer comes back here: 38 saves and returns to the main menu, and
                // 65 reopens the pause menu.
                if (command == 23) {
                    secondaryList.clear();
                    secondaryList.setHeader(58, -1, 2);
                    secondaryList.addLine(84);
                    secondaryList.addLine(405);
                    addYesNo(secondaryList, 38);
                    secondaryList.pack();
                    secondaryList.setDefault(3);
                    overlayActive = true;
                    setLabels(253, 251);
                    return;
                }
                if (command == 65 || command == -2) {
                    openPauseMenu();
                    return;
                }
            }
            closePauseMenu();
            return;
        }
        // Cleared first, since a command means the dialog was answered. Branches that open a new
        // dialog set it again.
        this.waitingInput = false;
        switch (screenId) {
            case 0:
                // The first-start question about sound: 64 turns sound on and 65 turns it off,
                // then the splash begins.
                if (command == 64) {
                    GameCanvas.settings[0] = true;
                } else if (command == 65) {
                    GameCanvas.settings[0] = false;
                }
                refreshSelection();
                setScreen(1);
                return;
            case 2:
                // Main menu: each entry's command opens its screen, 14 asks before overwriting
                // with a new game, and 18 or 26 ask for and then carry out the exit.
                subState = 6;
                timer = 500;
                if (command == 14) {
                    addLine(12);
                    addLine(85);
                    addYesNo(primaryList, 39);
                    primaryList.setDefault(2);
                    this.waitingInput = true;
                    setLabels(253, 251);
                    return;
                }
                if (command == 39) {
                    setScreen(7);
                    return;
                }
                if (command == 13) {
                    setScreen(10);
                    return;
                }
                if (command == 70) {
                    setScreen(70);
                    return;
                }
                if (command == 15) {
                    setScreen(3);
                    return;
                }
                if (command == 128) {
                    setScreen(43);
                    return;
                }
                if (command == 16) {
                    setScreen(4);
                    return;
                }
                if (command == 17) {
                    setScreen(5);
                    return;
                }
                if (command == 18) {
                    primaryList.clear();
                    addLine(18);
                    addLine(88);
                    addYesNo(primaryList, 26);
                    primaryList.pack();
                    primaryList.setDefault(2);
                    this.waitingInput = true;
                    setLabels(253, 251);
                    return;
                }
                if (command == 26) {
                    GameCanvas.saveSettings();
                    appHost.exit();
                    return;
                }
                setScreen(2);
                return;
            case 3:
                // Command 64 on the settings screen resets the records. The two option-key calls
                // step the focus down and back up, which redraws the list state.
                if (command == 64) {
                    GameState.resetRecords();
                    GameCanvas.saveSettings();
                }
                menus.handleOptionKey(2);
                menus.handleOptionKey(3);
                return;
            case 7:
                if (phase == 2) {
                    setScreen(9);
                    return;
                }
                break;
            case 13:
                // Human turn menu. 20 buys after confirmation. 19 asks to buy, or explains the
                // shortfall. 2 and 3 ask about leaving with 500 or with a card, and 35 and 36
                // carry these out. 21 and 71 start an auction. 27 and 28 try a payment.
                if (command == 20) {
                    GameState.current().setBuying(true);
                    setScreen(19);
                    return;
                }
                if (command == 28) {
                    // The payment is 500 while jailed and 0 otherwise. A result other than -1 goes
                    // to screen 33, otherwise a message explains the failure.
                    if (GameState.current().tryPay(GameState.current().inJail() ? GameState.JAIL_FINE : 0, false) != -1) {
                        setScreen(33);
                        return;
                    }
                    addLine(44);
                    addLine(GameState.current().inJail() ? 214 : 213);
                    addLine(8);
                    this.waitingInput = true;
                    return;
                }
                if (command == 19) {
                    if (GameState.current().canAfford(GameState.current().position)) {
                        addLine(240);
                        addLine(216);
                        addLine(262 + GameState.current().position);
                        valueText = menus.formatMoney(GameState.priceOf(GameState.current().position), true);
                        tempText = GameCanvas.join(GameCanvas.getText(207), valueText);
                        tempText = tempText.append(GameCanvas.getText(388));
                        addText(tempText);
                        addYesNo(primaryList, 20);
                        primaryList.setDefault(3);
                    } else {
                        addLine(209);
                        addLine(210);
                        valueText = menus.formatMoney(GameState.priceOf(GameState.current().position) - GameState.current().money, true);
                        tempText = GameCanvas.join(GameCanvas.getText(211), valueText);
                        tempText = GameCanvas.join(tempText, GameCanvas.getText(212));
                        addText(tempText);
                        addLine(8);
                    }
                    this.waitingInput = true;
                    return;
                }
                if (command == 2) {
                    if (GameState.current().money >= GameState.JAIL_FINE) {
                        addLine(240);
                        valueText = menus.formatMoney(GameState.JAIL_FINE, true);
                        tempText = GameCanvas.join(GameCanvas.getText(90), valueText);
                        tempText = tempText.append(GameCanvas.getText(388));
                        addText(tempText);
                        addYesNo(primaryList, 35);
                        primaryList.setDefault(2);
                    } else {
                        addLine(209);
                        addLine(92);
                        addLine(405);
                        addLine(8);
                    }
                    this.waitingInput = true;
                    return;
                }
                if (command == 3) {
                    addLine(240);
                    addLine(91);
                    addYesNo(primaryList, 36);
                    primaryList.setDefault(2);
                    this.waitingInput = true;
                    return;
                }
                if (command == 21) {
                    addLine(240);
                    tempText = GameCanvas.join(GameCanvas.getText(217), GameCanvas.getText(262 + GameState.current().position));
                    tempText = tempText.append(GameCanvas.getText(388));
                    addText(tempText);
                    addYesNo(primaryList, 71);
                    primaryList.setDefault(2);
                    this.waitingInput = true;
                    return;
                }
                if (command == 71) {
                    GameState.current().setBuying(false);
                    setScreen(28);
                    return;
                }
                if (command == 8) {
                    showHint = true;
                    setScreen(18);
                    return;
                }
                // Command 1 ends the turn right away unless a jail move is due, or the player is
                // jailed and has already tried to roll, in which case it asks first and 25
                // confirms.
                if (command != 0 && command != 37) {
                    if (command == 1) {
                        if (!GameState.current().mustGoToJail() && (!GameState.current().inJail() || !GameState.current().triedRoll())) {
                            setScreen(37);
                            return;
                        }
                        addLine(240);
                        addLine(43);
                        addLine(86);
                        addYesNo(primaryList, 25);
                        primaryList.setDefault(3);
                        this.waitingInput = true;
                        return;
                    }
                    if (command == 27) {
                        addLine(240);
                        addLine(87);
                        addYesNo(primaryList, 28);
                        primaryList.setDefault(2);
                        this.waitingInput = true;
                        return;
                    }
                    if (command == 25) {
                        if (GameState.current().inJail()) {
                            GameState.current().leaveJail(true);
                        }
                        setScreen(37);
                        return;
                    }
                    // Command 35 leaves jail by paying and 36 by using the card. Then the player
                    // rolls when mustRoll is set, or returns to the menu.
                    if (command != 35 && command != 36) {
                        if (command == 4) {
                            startedFromSlot = false;
                            forcedEnd = false;
                            setScreen(23);
                            return;
                        }
                        if (command == 5) {
                            setScreen(24);
                            return;
                        }
                        setScreen(13);
                        return;
                    }
                    if (command == 35) {
                        GameState.current().leaveJail(false);
                    } else {
                        GameState.current().useJailCard();
                    }
                    if (GameState.current().mustRoll) {
                        setScreen(15);
                        return;
                    }
                    setScreen(13);
                    return;
                }
                // A jailed player who has not tried to roll is asked to confirm first. Command 37
                // then rolls.
                if (GameState.current().inJail() && command == 0 && !GameState.current().triedRoll()) {
                    addLine(240);
                    addLine(89);
                    addYesNo(primaryList, 37);
                    primaryList.setDefault(2);
                    this.waitingInput = true;
                    return;
                }
                setScreen(14);
                return;
            case 15:
                // A jailed player who rolls doubles is released and moves. Otherwise the player
                // stays and returns to the menu.
                if (GameState.current().inJail()) {
                    if (GameState.isDoubles()) {
                        GameState.current().releaseFromJail();
                        setScreen(16);
                        return;
                    }
                    GameState.current().stayInJail();
                    setScreen(13);
                    return;
                }
                setScreen(16);
                return;
            case 17:
                // Screen 17 continues to 18 unless the player stopped on square 0. In that case it
                // falls through into screen 18's handling so the landing is resolved at once.
                if (GameState.current().position != 0) {
                    showHint = false;
                    setScreen(18);
                    return;
                }
            case 18:
                // Landing result 1 returns to the turn, 2 shows rent (20), 3 and 4 draw a card
                // (44), 6 ends the turn, 7 and 8 show a payment (21), and others return to the
                // menu.
                switch (GameState.landingResult()) {
                    case 1:
                        if (GameState.current().human) {
                            setScreen(13);
                            return;
                        }
                        setScreen(31);
                        return;
                    case 2:
                        setScreen(20);
                        return;
                    case 3:
                    case 4:
                        setScreen(44);
                        return;
                    case 6:
                        setScreen(37);
                        return;
                    case 7:
                    case 8:
                        setScreen(21);
                        return;
                    default:
                        setScreen(13);
                        return;
                }
            case 19:
            case 20:
            case 21:
                setScreen(13);
                return;
            case 23:
                setLabels(253, 251);
                // Phase 3 hands the offer to the other side. A computer opponent that has not
                // confirmed gets changed and autoFlag set for the left side. The cursor moves to
                // square 50, the right half's square 10, or to the left half's first or second
                // button.
                if (tradeStep == 3) {
                    GameState.cancelTrade();
                    this.autoFlag = false;
                    changed = false;
                    if (!GameState.getPlayer(selectedSlots[1]).human && !GameState.isConfirmed(1) && !forcedEnd) {
                        changed = true;
                        this.autoFlag = true;
                    }
                    tradeStep = 2;
                    if (this.activeSide == 0) {
                        this.activeSide = 1;
                        selected = 50;
                        return;
                    }
                    this.activeSide = 0;
                    if (this.autoFlag) {
                        selected = 0;
                        return;
                    }
                    selected = 10;
                    return;
                }
                // Phase 6 settles the offer: 65 or -2 returns to editing, 30 sends it, 31 carries
                // it out, and 32 or 33 rejects it.
                if (tradeStep == 6) {
                    if (command != 65 && command != -2) {
                        if (command == 30) {
                            // A computer opponent answers at once. 8 accepts and carries it out,
                            // 10 cancels and returns the offer, and anything else rejects, which
                            // ends a forced trade and returns the offer in any other case.
                            if (!GameState.getPlayer(selectedSlots[1]).human) {
                                int decision = GameState.getPlayer(selectedSlots[1]).tradeDecision();
                                if (decision == 8) {
                                    GameState.confirmSide(0, true);
                                    GameState.confirmSide(1, true);
                                    GameState.executeTrade();
                                    addLine(158);
                                    menus.drawFrame();
                                    tradeStep = 4;
                                } else if (decision == 10) {
                                    GameState.cancelTrade();
                                    tradeStep = 3;
                                    this.activeSide = this.activeSide == 0 ? 1 : 0;
                                    addLine(161);
                                } else {
                                    if (forcedEnd) {
                                        GameState.rejectTrade();
                                        tradeStep = 4;
                                    } else {
                                        tradeStep = 3;
                                        this.activeSide = this.activeSide == 0 ? 1 : 0;
                                    }
                                    addLine(159);
                                }
                                addLine(8);
                                this.waitingInput = true;
                                setLabels(253, -1);
                                return;
                            }
                            // A human opponent is handed the device through a prompt before taking
                            // the offer.
                            tradeStep = 3;
                            if (this.activeSide == 0) {
                                menus.promptPlayer(selectedSlots[1]);
                            } else {
                                menus.promptPlayer(selectedSlots[0]);
                            }
                            this.waitingInput = true;
                            return;
                        }
                        if (command == 31) {
                            GameState.confirmSide(0, true);
                            GameState.confirmSide(1, true);
                            GameState.executeTrade();
                            addLine(158);
                            addLine(8);
                            setLabels(253, -1);
                            this.waitingInput = true;
                            menus.drawFrame();
                            tradeStep = 4;
                            return;
                        }
                        if (command != 32 && command != 33) {
                            break;
                        }
                        GameState.rejectTrade();
                        addLine(160);
                        addLine(8);
                        setLabels(253, -1);
                        this.waitingInput = true;
                        tradeStep = 4;
                        return;
                    }
                    tradeStep = 2;
                    return;
                }
                if (tradeStep == 4) {
                    tradeStep = 5;
                    return;
                }
                if (tradeStep == 5) {
                    setScreen(prevScreenId);
                    return;
                }
                break;
            case 24:
                {
                    // Board view: 6 opens property info, 4 opens a trade starting with the viewed
                    // player, 8 shows the property card, and 7 asks to mortgage or unmortgage.
                    // boardDialogOpen is set here to mark that one of these dialogs is open.
                    if (command == 6) {
                        setScreen(25);
                        return;
                    }
                    if (command == 4) {
                        startedFromSlot = true;
                        forcedEnd = false;
                        setScreen(23);
                        return;
                    }
                    if (command == 8) {
                        addLine(54);
                        menus.showPropertyCard(focusSlot, false);
                        addLine(8);
                        primaryList.pack();
                        primaryList.center();
                        this.waitingInput = true;
                        setLabels(253, -1);
                        focusLabel(-1);
                        boardDialogOpen = true;
                        return;
                    }
                    if (command == 7) {
                        if (GameState.isMortgaged(focusSlot)) {
                            addLine(194);
                            valueText = menus.formatMoney(GameState.unmortgageCost(focusSlot), true);
                            tempText = GameCanvas.join(GameCanvas.getText(200), GameCanvas.getText(262 + focusSlot));
                            tempText = GameCanvas.join(tempText, GameCanvas.getText(207));
                            tempText = GameCanvas.join(tempText, valueText);
                            tempText = tempText.append(GameCanvas.getText(388));
                            addText(tempText);
                            addLine(405);
                            addYesNo(primaryList, 29);
                            primaryList.setDefault(3);
                        } else if (GameState.buildingsInGroup(GameState.getKind(focusSlot)) > 0) {
                            addLine(197);
                            addLine(262 + focusSlot);
                            addLine(198);
                            addLine(199);
                            addLine(8);
                        } else {
                            addLine(192);
                            valueText = menus.formatMoney(GameState.mortgageValue(focusSlot), true);
                            tempText = GameCanvas.join(GameCanvas.getText(201), GameCanvas.getText(262 + focusSlot));
                            tempText = GameCanvas.join(tempText, GameCanvas.getText(207));
                            tempText = GameCanvas.join(tempText, valueText);
                            tempText = tempText.append(GameCanvas.getText(388));
                            addText(tempText);
                            addLine(405);
                            addYesNo(primaryList, 29);
                            primaryList.setDefault(3);
                        }
                        boardDialogOpen = true;
                        this.waitingInput = true;
                        return;
                    }
                    // Command 29 applies the mortgage change for the viewed player and reports the
                    // amount.
                    if (command == 29) {
                        int headline;
                        int detail;
                        int amount;
                        if (GameState.isMortgaged(focusSlot)) {
                            GameState.getPlayer(hoverSlot).unmortgage(focusSlot);
                            headline = 194;
                            detail = 195;
                            amount = GameState.unmortgageCost(focusSlot);
                        } else {
                            GameState.getPlayer(hoverSlot).mortgage(focusSlot);
                            headline = 192;
                            detail = 193;
                            amount = GameState.mortgageValue(focusSlot);
                        }
                        addLine(headline);
                        addLine(262 + focusSlot);
                        addLine(detail);
                        tempText = menus.formatNumber(amount, 256);
                        addText(tempText);
                        addLine(8);
                        boardDialogOpen = true;
                        this.waitingInput = true;
                        menus.refresh();
                        return;
                    }
                    // Closing a board-view dialog with 65, -1 or, while the dialog flag is set,
                    // -2, clears the flag and sends a select key to refresh the view. Other
                    // commands do nothing.
                    if (command != 65 && command != -1 && (!boardDialogOpen || command != -2)) {
                        break;
                    }
                    boardDialogOpen = false;
                    keyPressed(0, 14, 0);
                    setLabels(253, 251);
                    return;
                }
            case 25:
                // Confirming a purchase in property info commits it and returns to the board view.
                if (command == 64) {
                    GameState.confirmPurchase();
                    if (GameState.pendingCost() > 0) {
                        focusLabel(-1);
                    }
                    menus.refresh();
                    setScreen(24);
                    keyPressed(0, 14, 0);
                    return;
                }
                break;
            case 28:
                dialogDone = true;
                return;
            case 37:
                // Setting screenId to 39 step 13 before setScreen(37) stops setScreen from
                // starting the jail animation again.
                screenId = 39;
                subState = 13;
                setScreen(37);
                return;
            case 38:
                setScreen(2);
                break;
            case 42:
                {
                    // Card results 3 to 5 vibrate for a human player who still has assets and then
                    // fall through to finish the card. 6 to 8 move the token, 9 resolves the
                    // landing, and 10 ends the turn.
                    switch (GameState.cardResult()) {
                        case 3:
                        case 4:
                        case 5:
                            if (GameState.current().human && GameState.assetsOf(GameState.currentPlayer()) > 0) {
                                GameCanvas.vibrate(500);
                            }
                        case 1:
                        case 2:
                        case 11:
                            GameState.finishCard();
                            break;
                        case 6:
                        case 7:
                        case 8:
                            setScreen(16);
                            return;
                        case 9:
                            GameState.finishCard();
                            showHint = false;
                            setScreen(18);
                            return;
                        case 10:
                            GameState.finishCard();
                            setScreen(37);
                            return;
                        default:
                            break;
                    }
                    setScreen(13);
                    return;
                }
            default:
                break;
        }
    }

    public final void leaveScreen(int next) throws IOException {
        // The first switch cleans up by outgoing screen even while paused. Leaving the main menu
        // also resets primaryList to one column, then falls through to drop the menu images like
        // the other menu screens.
        switch (screenId) {
            case 2:
                primaryList.setFont(1);
                primaryList.setSecondFont(0);
            case 1:
            case 4:
            case 5:
            case 7:
            case 8:
                logoImage = null;
                titleImage = null;
                infoPanel = null;
                break;
            case 3:
                refreshSelection();
                break;
            // Leaving a loading screen clears held keys, so presses made during loading do not
            // repeat.
            case 40:
            case 41:
                resetTimers();
                GameCanvas.resetInput();
                break;
            case 70:
                infoPanel = null;
                break;
            default:
                break;
        }
        // Game-screen cleanup is skipped while paused, so the paused screen's state is still there
        // when the pause ends.
        if (!suspended) {
            switch (screenId) {
                case 23:
                    menus.layoutBoard(boardX, boardY, boardSize, boardSize, smallSize);
                    setLabels(255, 251);
                    break;
                case 24:
                    // Leaving the board view for anything but property info or trade drops the
                    // focus square and recentres the track on the viewed player.
                    if (next != 25 && next != 23) {
                        focusSlot = -1;
                        track.focusSquare(GameState.getPlayer(hoverSlot).position);
                    }
                    // menus.refresh runs while screenId reads 39, and screenId is then put back to
                    // 24 because setScreen still needs it as the outgoing screen.
                    screenId = 39;
                    menus.refresh();
                    screenId = 24;
                    setLabels(255, 251);
                    break;
                case 25:
                    timer = 1000;
                    if (next == 24) {
                        track.focusSquare(focusSlot);
                    }
                    break;
                case 39:
                    // After the dice or walk steps the track is recentred on the player's square.
                    if (subState != 3 && subState != 1) {
                        break;
                    }
                    track.focusSquare(GameState.current().position);
                    break;
                default:
                    break;
            }
        }
        Display2.collectGarbage();
    }

    public final void resetTimers() {
        rightTimer = 0;
        leftTimer = 0;
        rightKeyHeld = 0;
        leftKeyHeld = 0;
    }

    // Builds "die1 + die2 = total"; the argument is not used
    private Text buildDiceText(Text unused) {
        return new Text("").appendNumber(GameState.dieValue(0)).appendString(" + ").appendNumber(GameState.dieValue(1))
                .appendString(" = ").appendNumber(GameState.diceTotal());
    }

    public final void setScreen(int next) throws IOException {
        int previous = this.screenId;
        // Animation quality from settings 5 and 6 is 0, 1 or 2. Example: only setting 5 on gives
        // 1.
        int quality = 0;
        if (GameCanvas.settings[5]) {
            quality++;
        }
        if (GameCanvas.settings[6]) {
            quality++;
        }
        // Cleanup runs before the detours, and the timers are reset so held keys do not repeat on
        // the new screen.
        leaveScreen(next);
        resetTimers();
        if (!this.suspended) {
            // Some transitions first play an animation in screen 39
            boolean animated = true;
            // Detours: each branch keeps the real target in returnScreen and shows screen 39 with
            // a step and duration instead. update returns to the target when the timer runs out,
            // and the branches then chain. For example, the pause before a move leads to the move,
            // the move leads to the walk, and the walk leads to step 4.
            if (this.screenId == 35 && next == 12 && GameState.nextPlayerIndex() != GameState.currentPlayer()) {
                returnScreen = next;
                timer = 750;
                subState = 0;
                next = 39;
                if (GameState.next().human) {
                    track.scrollTo(GameState.next().position, 750);
                }
            } else if (this.screenId == 14) {
                returnScreen = next;
                timer = 4000;
                subState = 1;
                numberFont.selectFrame(12);
                int base = 0;
                int direction = 1;
                for (int die = 0; die < 2; die++) {
                    scores[base + 0] = GameState.dieValue(die);
                    scores[base + 1] = (numberFont.frameWidth() >> 2) * direction;
                    scores[base + 2] = -(numberFont.frameHeight() >> die + 1);
                    scores[base + 3] = halfWidth + Display2.random(numberFont.frameWidth() >> 1) - (numberFont.frameWidth() >> 3 - die);
                    scores[base + 4] = (screenHeight - numberFont.frameHeight() * direction >> 1) + Display2.random(numberFont.frameHeight() / 3) - numberFont.frameHeight() / 6;
                    scores[base + 5] = Display2.random(numberFont.frameHeight() >> 1);
                    scores[base + 6] = scores[base + 3] + Display2.random(numberFont.frameWidth()) - (numberFont.frameWidth() >> 1);
                    scores[base + 7] = scores[base + 4] + Display2.random(numberFont.frameHeight() / 3) - numberFont.frameHeight() / 6;
                    base += 8;
                    direction = -direction;
                }
                hideBoardMarker();
                track.animateCamera(41, -104, 500);
                next = 39;
            } else if (this.screenId == 16 && !GameState.current().inJail()) {
                returnScreen = next;
                next = 39;
                subState = 3;
                scores[0] = GameState.current().previousPosition;
                scores[1] = GameState.current().position;
                // Flag scores[2] is 0 only when passedGo reports a pass. It stays 0 until paint
                // sees the token cross square 0.
                scores[2] = 1;
                if (GameState.current().passedGo()) {
                    scores[2] = 0;
                }
                if (scores[0] > scores[1]) {
                    scores[1] += 40;
                }
                int steps = scores[1] - scores[0];
                timer = track.duration(GameState.currentPlayer(), 3) + track.duration(GameState.currentPlayer(), 1)
                        + track.duration(GameState.currentPlayer(), 2) * steps;
            } else if (this.screenId == 39 && subState == 3) {
                returnScreen = next;
                showBoardMarker();
                next = 39;
                subState = 4;
                timer = 250;
            } else if (next == 44 && this.screenId != 39) {
                returnScreen = next;
                next = 39;
                subState = 9;
                timer = 500;
                track.animateCamera(41, GameState.deckIndex() == 0 ? -172 : -36, 500);
                prepareCard(GameState.cardIndex() + GameState.deckIndex() * 16);
            } else if (this.screenId == 39 && subState == 9) {
                returnScreen = next;
                next = 39;
                subState = 10;
                timer = 1500;
            } else if (this.screenId == 44) {
                returnScreen = next;
                next = 39;
                subState = 12;
                timer = 500;
            } else if (this.screenId == 42) {
                returnScreen = next;
                next = 39;
                subState = 11;
                timer = 500;
                if (GameState.current().inJail()) {
                    track.scrollTo(GameState.current().previousPosition, 500);
                } else {
                    track.scrollTo(GameState.current().position, 500);
                }
            } else if (next == 16 && (this.screenId != 39 || subState != 2)) {
                returnScreen = next;
                next = 39;
                subState = 2;
                timer = 250;
                hideBoardMarker();
                scores[0] = GameState.current().position;
            } else if (next == 37 && GameState.current().inJail() && GameState.current().jailTurns == 0 && (this.screenId != 39 || subState != 13)) {
                returnScreen = next;
                hideBoardMarker();
                next = 39;
                subState = 13;
                timer = 6500;
                focusLabel(-1);
            } else if (next == 36 && this.screenId != 39 && !pendingJump) {
                returnScreen = next;
                next = 39;
                subState = 14;
                hideBoardMarker();
                timer = track.duration(GameState.currentPlayer(), 1) + track.duration(GameState.currentPlayer(), 5)
                        + track.duration(GameState.currentPlayer(), 6);
            } else {
                animated = false;
            }
            // Reduced animation settings skip some or all of them
            if (animated && quality == 1 && (subState == 5 || subState == 9 || subState == 3 || subState == 2 || subState == 4)
                    || animated && quality == 0) {
                setLabels(255, -1);
                timer = -1024;
                next = returnScreen;
                // The outgoing screen is recorded as 39 so later checks treat the step as done. A
                // skipped jail step shows its message and a skipped walk scrolls the track
                // directly.
                this.screenId = 39;
                if (subState == 13) {
                    primaryList.clear();
                    addLine(240);
                    addLine(415);
                    addLine(405);
                    addLine(8);
                    primaryList.pack();
                    this.waitingInput = true;
                }
                if (subState == 3) {
                    track.scrollTo(GameState.current().position, 250);
                }
            }
        }
        Display2.collectGarbage();
        // New game and load first go through loading screen 41, which returns to them, and sound
        // stops.
        if (this.screenId != 41 && (next == 9 || next == 10)) {
            returnScreen = next;
            next = 41;
            setSelection(-1);
        }
        // Returning to the main menu frees the board buffer, and it is rebuilt by the next board
        // load.
        if (next == 2) {
            releaseBoard();
        }
        prevScreenId = this.screenId;
        this.screenId = next;
        switch (this.screenId) {
            // The setup for each new screen follows. A break instead of return ends with
            // focusLabel(-1) after the switch.
            case 0:
                addLine(83);
                addYesNo(primaryList, 64);
                primaryList.setDefault(1);
                this.waitingInput = true;
                setLabels(-1, 251);
                return;
            case 1:
                // Each splash shows for 3000 ms. The last one also loads the logo and starts the
                // menu sound.
                timer = 3000;
                if (splashIndex == 2) {
                    logoImage = Display2.loadImage(1024, false);
                    titleImage = Display2.loadImage(770, false);
                    setSelection(0);
                } else {
                    titleImage = Display2.loadImage(768 + splashIndex, false);
                }
                setLabels(-1, -1);
                return;
            case 2:
                if (logoImage == null) {
                    logoImage = Display2.loadImage(1024, false);
                }
                titleImage = Display2.loadImage(770, false);
                secondaryList.clear();
                secondaryList.setHeader(58, -1, 2);
                // A saved game adds the resume entry and makes "new game" ask first (command 14).
                // Without one, "new game" goes straight to setup (39), and the entry with command
                // 128 needs the popup to be available.
                if (GameState.hasSavedGame()) {
                    secondaryList.addOption(11, 13);
                    secondaryList.addOption(12, 14);
                } else {
                    secondaryList.addOption(12, 39);
                }
                secondaryList.addOption(15, 70);
                secondaryList.addOption(13, 15);
                if (popup.isAvailable()) {
                    secondaryList.addOption(14, 128);
                }
                secondaryList.addOption(16, 16);
                secondaryList.addOption(17, 17);
                secondaryList.addOption(18, 18);
                secondaryList.setDefault(0);
                secondaryList.pack();
                timer = 500;
                subState = 6;
                progressBar.selectFrame(1);
                this.waitingInput = false;
                setSelection(0);
                setLabels(254, 251);
                return;
            case 3:
                {
                    // Settings rows: sound, vibration, animation level 0 to 2, card variants, and
                    // a reset row that only appears outside the pause menu. Sound and vibration
                    // are forced on here so changes can be previewed, and refreshSelection on
                    // leaving applies the real settings.
                    menus.resetSetup();
                    menus.setSetting(0, 123, 100, 2, GameCanvas.settings[0] ? 1 : 0, false);
                    menus.setSetting(2, 125, 100, 2, GameCanvas.settings[3] ? 1 : 0, false);
                    int level = 0;
                    if (GameCanvas.settings[5]) {
                        level++;
                    }
                    if (GameCanvas.settings[6]) {
                        level++;
                    }
                    menus.setSetting(3, 126, 127, 3, level, false);
                    menus.setSetting(4, 416, 100, 2, GameCanvas.settings[7] ? 1 : 0, false);
                    if (!this.suspended) {
                        menus.setSetting(5, -2, 131, 1, 0, false);
                    }
                    GameCanvas.setVibrateEnabled(true);
                    GameCanvas.setSoundEnabled(true);
                    GameCanvas.stopSound();
                    setLabels(253, -1);
                    return;
                }
            case 4:
            case 5:
                {
                    // The text panel fills the screen inside a 5-pixel margin below the title. The
                    // help screen keeps two extra lines for its topic selector.
                    menuRect.set(5, 5 + titleFont.lineHeight, screenWidth - 5 - 5,
                            screenHeight - footerHeight - 5 - 5 - (this.screenId == 4 ? titleFont.lineHeight * 2 : titleFont.lineHeight));
                    Text content;
                    if (this.screenId == 4) {
                        content = GameCanvas.getText(26);
                    } else {
                        // The about text ends with the application's "MIDlet-Version" property.
                        content = GameCanvas.getText(40).appendString(GameCanvas.midlet.getAppProperty("MIDlet-Version"));
                    }
                    infoPanel = null;
                    infoPanel = new ButtonBar(this);
                    infoPanel.setRichContent(labelFont, content, menuRect, infoUpArrow, infoDownArrow, 0, 0, bodyFont);
                    menuRect.copy(infoPanel.bounds);
                    if (this.screenId == 4) {
                        menus.resetSetup();
                        menus.addSetting(-2, 19, 7, 0, false);
                    }
                    setLabels(253, -1);
                    return;
                }
            case 7:
                this.phase = -1;
                menus.updateState(0);
                return;
            case 8:
                this.phase = -1;
                menus.updateState(1);
                cursor = -1;
                // The settings list hides rows 8 and 9 and gives row 8 a fixed text, so the list
                // has no selection at first.
                menuRows[8][0] = -2;
                menuRows[8][1] = 8;
                menuRows[8][3] = 0;
                menuRows[9][0] = -1;
                setLabels(253, -1);
                return;
            case 9:
            case 10:
                {
                    if (this.screenId == 9) {
                        // After starting or loading, control goes to the first human still in the
                        // game, starting from the current player. pendingSlot stays -1 when there
                        // is none.
                        GameState.newGame();
                    } else {
                        GameCanvas.loadGame();
                    }
                    GameCanvas.saveSettings();
                    pendingSlot = -1;
                    // First human player still in the game, starting from the current one
                    int player = GameState.currentPlayer();
                    if (player < 0) {
                        player = 0;
                    }
                    for (int i = 0; i < GameState.playerCount(); i++) {
                        if (GameState.getPlayer(player).human && !GameState.getPlayer(player).bankrupt) {
                            pendingSlot = player;
                            break;
                        }
                        player = (player + 1) % GameState.playerCount();
                    }
                    overlayActive = false;
                    this.suspended = false;
                    forcedEnd = false;
                    startedFromSlot = false;
                    logoImage = null;
                    titleImage = null;
                    // The shown money starts equal to the real money, so nothing counts up at the
                    // start.
                    for (int i = 0; i < GameState.playerCount(); i++) {
                        shownMoney[i] = GameState.getPlayer(i).money;
                        labelTexts[i] = menus.formatMoney(shownMoney[i], false);
                    }
                    if (GameState.currentPlayer() < 0) {
                        track.focusSquare(0);
                    } else {
                        track.focusSquare(GameState.current().position);
                    }
                    track.reset();
                    primaryList.setColors(7153005, 9260733);
                    primaryList.focusColor = 16711935;
                    menus.layoutBoard(boardX, boardY, boardSize, boardSize, smallSize);
                    // The layout is computed again now that playerCount and labelFont are known.
                    computeLayout();
                    lastBidder = -1;
                    computeRowSpacing();
                    // Only a new game begins its first round and stores progress here. A loaded
                    // game continues from its saved round.
                    if (this.screenId == 9) {
                        GameState.beginRound();
                        GameCanvas.storeProgress();
                        pendingJump = false;
                    }
                    setSelection(-1);
                    setLabels(255, 251);
                    return;
                }
            case 11:
                if (GameState.current().human) {
                    pendingSlot = GameState.currentPlayer();
                    return;
                }
                return;
            case 12:
                {
                    GameState.beginRound();
                    if (GameState.current().human) {
                        pendingSlot = GameState.currentPlayer();
                    }
                    pendingJump = false;
                    return;
                }
            case 13:
                // The turn menu is for humans only. Computer players go straight to the automatic
                // handler.
                if (!GameState.current().human) {
                    setScreen(31);
                    return;
                }
                menus.showTurnMenu();
                this.waitingInput = true;
                showBoardMarker();
                setLabels(255, 251);
                return;
            case 14:
                {
                    GameState.rollDice(true);
                    // The dice result text becomes the board hint shown during the move.
                    hintText = buildDiceText(hintText);
                    return;
                }
            case 15:
                // With the dice animation skipped, the result is shown in a dialog. On doubles the
                // switch ends with focusLabel(-1). With the animation played, the roll is resolved
                // at once.
                if (timer <= -1024) {
                    tempText = buildDiceText(tempText);
                    addLine(144);
                    addLine(246);
                    addText(tempText);
                    if (GameState.isDoubles()) {
                        addLine(145);
                    }
                    addLine(8);
                    this.waitingInput = true;
                    if (GameState.isDoubles()) {
                        break;
                    }
                    return;
                }
                onCommand(0);
                return;
            case 16:
                {
                    boolean wasInJail = GameState.current().inJail();
                    // When the player cannot move, the card is finished instead. When the move
                    // lands in jail, the game goes straight to the end of the turn.
                    if (!GameState.canMove()) {
                        hintText = GameCanvas.getText(405);
                        GameState.finishCard();
                    } else {
                        GameState.movePlayer();
                        if (GameState.current().inJail() && !wasInJail) {
                            hintText = GameCanvas.getText(405);
                            setScreen(37);
                            return;
                        }
                    }
                    track.focusSquare(GameState.current().previousPosition);
                    return;
                }
            case 17:
                // Passing square 0 shows a dialog with the amount. A human who has not yet seen
                // the amount given out waits for the dialog, otherwise the screen moves on through
                // onCommand(0).
                if (GameState.current().passedGo()) {
                    tempText = GameCanvas.getText(262);
                    tempText = tempText.append(GameCanvas.getText(389));
                    addTitleText(tempText, -1, 16);
                    primaryList.setTitleColors(11468544, 4889149);
                    tempText = GameCanvas.join(currentPlayerName(), GameState.current().position == 0 ? GameCanvas.getText(260) : GameCanvas.getText(261));
                    addText(tempText);
                    valueText = menus.formatMoney(GameState.passGoAmount(), true);
                    tempText = GameCanvas.join(GameCanvas.getText(148), valueText);
                    addText(tempText);
                    addLine(405);
                    addLine(8);
                    primaryList.pack();
                    if (scores[2] == 0 && GameState.current().human
                            && (GameState.current().position == 0 ? GameState.goBonus() > 0 : GameState.pendingGain() > 0)) {
                        if (GameState.current().human) {
                            Display2.random(5);
                            Display2.random(20);
                            Display2.random(5);
                            focusLabel(-1);
                        }
                        this.waitingInput = true;
                        return;
                    }
                    onCommand(0);
                    return;
                }
                return;
            case 18:
                {
                    boolean skip = false;
                    // Negative groups, except -6, need no message. -6 shows a tax message when
                    // taxAmount is not 0. A human on an unowned property sees its card, and owned
                    // or other squares are skipped.
                    switch (GameState.getKind(GameState.current().position)) {
                        case -8:
                        case -7:
                        case -5:
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                            skip = true;
                            break;
                        case -6:
                            if (GameState.taxAmount() != 0) {
                                addTitle(262 + GameState.current().position, -1, 16);
                                primaryList.setTitleColors(11468544, 4889149);
                                tempText = GameCanvas.join(currentPlayerName(), GameCanvas.getText(259));
                                addText(tempText);
                                addLine(262 + GameState.current().position);
                                valueText = menus.formatMoney(GameState.taxAmount(), true);
                                tempText = GameCanvas.getText(148);
                                tempText = tempText.appendString(" ");
                                tempText = tempText.append(valueText);
                                addText(tempText);
                                addLine(405);
                                addLine(8);
                                this.showHint = true;
                                break;
                            }
                            skip = true;
                            break;
                        default:
                            if (GameState.current().human && GameState.getKind(GameState.current().position) > 0
                                    && GameState.ownerOf(GameState.current().position) != GameState.currentPlayer()) {
                                if (GameState.ownerOf(GameState.current().position) >= 0) {
                                    skip = true;
                                } else {
                                    addTitle(149, -1, 16);
                                    primaryList.setTitleColors(11468544, 4889149);
                                    menus.showPropertyCard(GameState.current().position, false);
                                    setLabels(253, -1);
                                }
                                addLine(8);
                                break;
                            }
                            skip = true;
                            break;
                    }
                    primaryList.pack();
                    primaryList.center();
                    // Skipped or hint-less landings clear the dialog and resolve the landing at
                    // once through onCommand(0).
                    if (!skip && this.showHint) {
                        this.waitingInput = true;
                        break;
                    }
                    primaryList.clear();
                    onCommand(0);
                    return;
                }
            case 19:
                addLine(240);
                tempText = GameCanvas.join(GameCanvas.getText(230 + GameState.current().token), GameCanvas.getText(208));
                addText(tempText);
                addLine(262 + GameState.current().position);
                valueText = menus.formatMoney(GameState.priceOf(GameState.current().position), true);
                tempText = GameCanvas.join(GameCanvas.getText(207), valueText);
                addText(tempText);
                addLine(405);
                addLine(8);
                primaryList.pack();
                // For a human buyer the purchase message is passed over at once. For others the
                // dialog waits for a key.
                if (GameState.current().human) {
                    onCommand(0);
                    return;
                }
                this.waitingInput = true;
                return;
            case 20:
                // A mortgaged square shows texts 152 and 153 instead of rent. Otherwise the rent
                // line formats the player name and amount, and adds the owner's token name.
                if (GameState.isMortgaged(GameState.current().position)) {
                    tempText = GameCanvas.getText(152);
                    valueText = GameCanvas.getText(153);
                } else {
                    valueText = menus.formatNumber(GameState.rentDue(GameState.current().position), 256);
                    rowTexts[0] = currentPlayerName();
                    rowTexts[1] = valueText;
                    tempText = GameCanvas.getText(150).format(rowTexts);
                    valueText = GameCanvas.getText(151);
                    valueText = valueText.append(GameCanvas.getText(230 + GameState.getPlayer(GameState.ownerOf(GameState.current().position)).token));
                }
                addTitle(369, -1, 16);
                addLine(240);
                if (GameState.current().position == 12 || GameState.current().position == 28) {
                    addLine(246);
                }
                addText(tempText);
                addText(valueText);
                addLine(242 + GameState.ownerOf(GameState.current().position));
                addLine(8);
                primaryList.setTitleColors(15694848, 10110013);
                if (GameState.current().human && !GameState.isMortgaged(GameState.current().position)) {
                    GameCanvas.vibrate(500);
                }
                this.waitingInput = true;
                return;
            case 21:
                {
                    int titleId;
                    int amount;
                    int detailId;
                    // Square 4 uses the income tax texts and amount, and other squares use the fee
                    // texts.
                    if (GameState.current().position == 4) {
                        titleId = 398;
                        amount = GameState.current().incomeTax();
                        detailId = 399;
                    } else {
                        titleId = 400;
                        amount = GameState.feeAmount();
                        detailId = 401;
                    }
                    addTitle(titleId, -1, 16);
                    valueText = menus.formatMoney(amount, true);
                    rowTexts[0] = currentPlayerName();
                    rowTexts[1] = valueText;
                    tempText = GameCanvas.getText(150).format(rowTexts);
                    addText(tempText);
                    addLine(detailId);
                    addLine(405);
                    addLine(8);
                    primaryList.setTitleColors(15694848, 10110013);
                    if (GameState.current().human) {
                        GameCanvas.vibrate(500);
                    }
                    this.waitingInput = true;
                    return;
                }
            case 22:
                primaryList.clear();
                primaryList.pack();
                setLabels(255, 252);
                timer = 0;
                return;
            case 23:
                {
                    // A normal trade starts with the current player, or the viewed player when
                    // opened from the board, against the next player who is not bankrupt. If every
                    // other player is bankrupt, the loop stops at the first player.
                    int first = GameState.currentPlayer();
                    if (startedFromSlot) {
                        first = hoverSlot;
                    }
                    selectedSlots[0] = first;
                    selectedSlots[1] = (first + 1) % GameState.playerCount();
                    while (GameState.getPlayer(selectedSlots[1]).bankrupt && selectedSlots[1] != first) {
                        selectedSlots[1] = (selectedSlots[1] + 1) % GameState.playerCount();
                    }
                    selected = 30;
                    tradeStep = 0;
                    activeSide = 0;
                    changed = true;
                    autoFlag = true;
                    // A forced trade takes both sides from GameState, starts in phase 3 with the
                    // right side active, and prompts the left player unless that player already
                    // has control.
                    if (forcedEnd) {
                        activeSide = 1;
                        selectedSlots[0] = GameState.tradePartner(0);
                        selectedSlots[1] = GameState.tradePartner(1);
                        tradeStep = 3;
                        autoFlag = false;
                        int other = activeSide == 0 ? 1 : 0;
                        menus.promptPlayer(selectedSlots[other]);
                        primaryList.pack();
                        if (selectedSlots[other] != pendingSlot) {
                            this.waitingInput = true;
                        } else {
                            onCommand(0);
                        }
                    } else {
                        GameState.startTrade(selectedSlots[0], selectedSlots[1]);
                        if (GameState.tradeMode() == 2) {
                            tradeStep = 1;
                        }
                        addTitle(405, -1, 2);
                        addLine(162);
                        addLine(8);
                        primaryList.pack();
                    }
                    menus.startTradeMenu();
                    setLabels(253, 251);
                    return;
                }
            case 24:
                // The board view shows the bidder, or the current player. The focus moves to a valid
                // square unless it belongs to the current player or the view came from a trade.
                if (playerTurn != -1) {
                    hoverSlot = playerTurn;
                } else {
                    hoverSlot = GameState.currentPlayer();
                }
                if (focusSlot < 0 || focusSlot >= 40 || GameState.ownerOf(focusSlot) != GameState.currentPlayer() && previous != 23) {
                    focusSlot = 1;
                    menus.handleBoardKey(5);
                    track.focusSquare(focusSlot);
                }
                menus.refresh();
                showBoardMarker();
                if (GameState.getKind(focusSlot) >= 0) {
                    setLabels(253, 251);
                    return;
                }
                setLabels(253, -1);
                return;
            case 25:
                GameState.selectPlayer(hoverSlot);
                setLabels(253, 252);
                return;
            case 28:
                {
                    // With no auction to run, the turn returns to the menu. Otherwise lastMove
                    // becomes the nearest human player found by going backward from the current
                    // player.
                    if (GameState.auctionState() == 0) {
                        setScreen(13);
                        return;
                    }
                    lastBidder = GameState.currentPlayer();
                    playerTurn = -1;
                    subState = 0;
                    addLine(173);
                    tempText = GameCanvas.join(GameCanvas.getText(230 + GameState.current().token), GameCanvas.getText(172));
                    addText(tempText);
                    addLine(262 + GameState.current().position);
                    addLine(405);
                    addLine(171);
                    addLine(8);
                    primaryList.pack();
                    this.waitingInput = true;
                    lastMove = -1;
                    for (int i = 0; i < GameState.playerCount(); i++) {
                        int player = GameState.currentPlayer() - i;
                        if (player < 0) {
                            player += GameState.playerCount();
                        }
                        if (GameState.getPlayer(player).human) {
                            lastMove = player;
                            break;
                        }
                    }
                    GameState.startAuction(GameState.current().position);
                    updateTrackText();
                    return;
                }
            case 29:
                subState = 4;
                // Both auction entry points end on screen 28 by assigning screenId directly, so
                // screen 28's own setup does not run again.
                this.screenId = 28;
                updateTrackText();
                return;
            case 30:
                {
                    lastBidder = GameState.currentPlayer();
                    playerTurn = -1;
                    subState = 0;
                    // pendingJump marks this auction as coming from the pending list, which stops
                    // screen 36 from running its jail move again.
                    pendingJump = true;
                    menus.refresh();
                    lastMove = -1;
                    for (int i = 0; i < GameState.playerCount(); i++) {
                        int player = GameState.currentPlayer() - i;
                        if (player < 0) {
                            player += GameState.playerCount();
                        }
                        if (GameState.getPlayer(player).human) {
                            lastMove = player;
                            break;
                        }
                    }
                    GameState.startAuction(GameState.pendingAuction(0));
                    this.screenId = 28;
                    updateTrackText();
                    return;
                }
            case 31:
                if (GameState.current().human) {
                    setScreen(13);
                    return;
                }
                return;
            case 32:
            case 33:
                {
                    showBoardMarker();
                    int textId;
                    if (this.screenId == 32) {
                        textId = 220;
                    } else {
                        textId = 221;
                    }
                    // The building messages are sized to the board area inside the marker frame.
                    int size = boardSize - smallSize * 2;
                    primaryList.setBounds(0, 0, size, size);
                    addLine(240);
                    addLine(textId);
                    primaryList.pack();
                    primaryList.center();
                    menus.refresh();
                    this.waitingInput = true;
                    return;
                }
            case 34:
                showBoardMarker();
                // The trade summary shows each side's name with the balance signed as it applies
                // to that side, and the amount lines are left out when the balance is 0.
                valueText = menus.formatMoney(GameState.getOffer() > 0 ? GameState.getOffer() : -GameState.getOffer(), true);
                primaryList.setBounds(0, 0, boardSize - smallSize * 2, boardSize - smallSize * 2);
                addLine(242 + GameState.tradePartner(0));
                tempText = new Text(GameState.getOffer() > 0 ? "-" : "+");
                tempText = tempText.append(valueText);
                if (GameState.getOffer() != 0) {
                    addText(tempText);
                }
                addLine(222);
                addLine(242 + GameState.tradePartner(1));
                tempText = new Text(GameState.getOffer() > 0 ? "+" : "-");
                tempText = tempText.append(valueText);
                if (GameState.getOffer() != 0) {
                    addText(tempText);
                }
                primaryList.pack();
                primaryList.center();
                menus.refresh();
                this.waitingInput = true;
                return;
            case 35:
                // Before the next round, a different human player gets a hand-over prompt.
                if (GameState.nextPlayerIndex() != GameState.currentPlayer() && GameState.next().human && GameState.nextPlayerIndex() != pendingSlot) {
                    menus.promptPlayer(GameState.nextPlayerIndex());
                    this.waitingInput = true;
                    setLabels(255, 252);
                    return;
                }
                return;
            case 36:
                // When arriving from a pending auction, the jail move already happened, so only
                // the refresh runs.
                if (!pendingJump) {
                    GameState.current().goToJail();
                    addLine(218);
                    addLine(240);
                    addLine(219);
                    addLine(405);
                    addLine(8);
                    primaryList.pack();
                    this.waitingInput = true;
                    focusLabel(-1);
                }
                menus.refresh();
                return;
            case 37:
                // If a dialog is still open when arriving here, nothing else is set up.
                if (this.waitingInput) {
                    return;
                }
                // A player who ends the turn still in debt goes bankrupt to the bank.
                if (GameState.current().isInDebt()) {
                    GameState.bankrupt(GameState.currentPlayer(), -1);
                }
                if (GameState.pendingAuction(0) != -1) {
                    setScreen(30);
                    return;
                }
                if (GameState.current().human) {
                    pendingSlot = GameState.currentPlayer();
                }
                showBoardMarker();
                return;
            case 38:
                {
                    GameState.endGame();
                    GameCanvas.storeProgress();
                    GameCanvas.saveSettings();
                    addLine(41);
                    addLine(240);
                    addLine(42);
                    addLine(405);
                    addLine(8);
                    primaryList.pack();
                    this.waitingInput = true;
                    break;
                }
            case 39:
                setLabels(255, -1);
                return;
            case 40:
                // Loading screen 40 starts at step 1, because loadStep has no step 0.
                animStep = 1;
                setLabels(-1, -1);
                return;
            case 41:
                animStep = 0;
                setLabels(-1, -1);
                return;
            case 42:
                setLabels(255, 252);
                prepareCard(GameState.cardIndex() + GameState.deckIndex() * 16);
                return;
            case 43:
                popup.start();
                return;
            case 44:
                setLabels(255, 252);
                timer = 0;
                return;
            case 70:
                {
                    // Statistics list
                    int textId = 135;
                    // The statistics text joins text 135 with statistic -3, then texts 136 to 143
                    // with statistics -2 to 5, each value after "|-- " and each entry separated by
                    // "|".
                    int stat = -3;
                    tempText = GameCanvas.getText(135);
                    tempText = tempText.appendString("|-- ");
                    tempText = tempText.appendNumber(GameState.statistic(-3));
                    textId++;
                    stat++;
                    for (; stat <= 5; stat++) {
                        tempText = tempText.appendString("|");
                        tempText = tempText.append(GameCanvas.getText(textId));
                        tempText = tempText.appendString("|-- ");
                        tempText = tempText.appendNumber(GameState.statistic(stat));
                        textId++;
                    }
                    menuRect.set(5, 5 + titleFont.lineHeight, screenWidth - 5 - 5, screenHeight - footerHeight - 5 - 5 - titleFont.lineHeight);
                    infoPanel = null;
                    infoPanel = new ButtonBar(this);
                    infoPanel.setRichContent(labelFont, tempText, menuRect, infoUpArrow, infoDownArrow, 0, 0, bodyFont);
                    menuRect.copy(infoPanel.bounds);
                    setLabels(253, -1);
                    return;
                }
            default:
                return;
        }
        // Reached only from the setup branches that end with break rather than return.
        focusLabel(-1);
    }

    public final void addLine(int textId) {
        primaryList.addLine(textId);
    }

    private void addText(Text text) {
        primaryList.addRow(text);
    }

    private void addTitle(int textId, int icon, int flags) {
        primaryList.setHeader(textId, icon, flags);
    }

    private void addTitleText(Text text, int icon, int flags) {
        primaryList.insertRow(text, icon, flags);
    }

    public final void onTransfer(int from, int to, int amount, int kind) {
        // Kind 5 and zero amounts are ignored. Kinds 4, 6, 7 and 8 call focusLabel(-1) when the
        // current player pays or receives. Kind 3 calls it regardless of the players, and kinds 1,
        // 2 and 10 do nothing.
        if (kind == 5) {
            return;
        }
        if (amount == 0) {
            return;
        }
        if (kind != 6 && kind != 4 && kind != 8 && kind != 7) {
            if (kind != 10 && kind != 1) {
                if (kind == 2) {
                    return;
                }
                if (kind == 3) {
                    focusLabel(-1);
                }
            }
        } else {
            if (from == GameState.currentPlayer()) {
                focusLabel(-1);
                return;
            }
            if (to == GameState.currentPlayer()) {
                focusLabel(-1);
                return;
            }
        }
    }

    public final Text currentPlayerName() {
        int textId;
        // Humans share text 239. Computer players are named by their token, text 230 + token.
        if (GameState.current().human) {
            textId = 239;
        } else {
            textId = 230 + GameState.current().token;
        }
        return GameCanvas.getText(textId);
    }

    public final int getWidth() {
        return GameCanvas.getScreenWidth();
    }

    public final int getHeight() {
        return GameCanvas.getScreenHeight();
    }

    public final void shutdown() throws IOException {
        // Stores progress and then clears key state, so nothing repeats when the game is resumed.
        GameCanvas.storeProgress();
        resetTimers();
        GameCanvas.resetInput();
        fastForward = false;
    }

    public final void interrupt() {
        resetTimers();
        GameCanvas.resetInput();
        fastForward = false;
    }

    // Sizes the player cards so they fit the screen width
    private void computeLayout() {
        // The open card must hold the widest of texts 393 to 396 in labelFont beside the 58-pixel
        // base. Texts of length 1 or less, and calls before the font is loaded, add nothing.
        int widest = 0;
        for (int textId = 393; textId <= 396; textId++) {
            if (labelFont != null && GameCanvas.getText(textId).length > 1 && labelFont.stringWidth(GameCanvas.getText(textId)) > widest) {
                widest = labelFont.stringWidth(GameCanvas.getText(textId));
            }
        }
        rowBase = 58 + widest;
        spacing = 21;
        int total = spacing * (GameState.playerCount() - 1) + rowBase;
        // Folded cards shrink until the row fits within screenWidth - 3. Example: rowBase 98 and 4
        // players give 63 + 98 = 161; on a 160-pixel screen spacing drops by 1 + 4 / 3 = 2, to 19.
        // Shrinking needs at least two players, since it divides by playerCount - 1.
        if (total >= screenWidth - 3) {
            spacing -= 1 + (total - screenWidth + 3) / (GameState.playerCount() - 1);
        }
        if (symbolSet != null) {
            symbolSet.selectFrame(19);
            // Folded cards narrower than half the token icon have no room for it. Without
            // symbols loaded the icon stays on.
            if (spacing < symbolSet.frameWidth() >> 1) {
                iconsFit = false;
                return;
            }
            iconsFit = true;
            return;
        }
        iconsFit = true;
    }

    private void showBoardMarker() {
        // Showing or hiding the marker also stops any running fade. paint reads the size of
        // slots[0] to decide whether the frame and hint are drawn.
        slots[0].width = slots[0].height = smallSize;
        fadeLeft = 0;
        fadeTotal = 0;
    }

    private void hideBoardMarker() {
        slots[0].height = 0;
        slots[0].width = 0;
        fadeLeft = 0;
        fadeTotal = 0;
    }

    private void updateTrackText() {
        // Rebuilds the auction ticker from the square's name, text 409, the price and text 406,
        // then restarts the scroll so lineStep matches the new text.
        valueText = menus.formatMoney(GameState.priceOf(GameState.auctionSquare()), true);
        trackText.truncate(0);
        addMessage(262 + GameState.auctionSquare(), 409);
        appendText(valueText, 406);
        startScroll(0);
    }

    private Text getTrackLabel(int textId) {
        // Every label is loaded into the one shared labelBuffer, so the result must be used before
        // the next call.
        return GameCanvas.getString(textId, labelBuffer);
    }
}
