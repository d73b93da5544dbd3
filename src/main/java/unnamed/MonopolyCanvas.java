/*
 * Runs the game's main loop on its own thread: it stages start-up loading with a progress bar,
 * then hands each frame to a Game screen for update and render. Touch and key events arrive on the
 * system's event thread. Touches are translated into simulated key codes through a table of
 * registered hit rectangles, and keys pass through a small ring buffer that the game thread drains
 * before each update. A shared lock keeps update, pause/resume and painting from interleaving.
 * Settings and a saved game are stored as fixed-layout binary records read and written with
 * DataInput/DataOutput streams.
 */
package unnamed;

import com.ea.monopoly.MonopolyMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that is also the Runnable driving the loop; most of its state is static, so
 * the constructor must run before any static method that reaches instance, midlet or display.
 */
public final class MonopolyCanvas extends GameCanvas implements Runnable {
    public static MonopolyMIDlet midlet;
    public static int screenWidth;
    public static int screenHeight;
    public static MonopolyCanvas instance;
    /**
     * Wall-clock time at the end of the last renderFrame; a gap of more than two seconds is
     * treated as a hide/show cycle.
     */
    private static long lastPaintTime;
    /**
     * True while the game is paused; keyPressed and keyReleased drop real key events while it is
     * set.
     */
    private static boolean suspended;
    /**
     * Set by hideNotify and cleared by pauseGame, so a hide request is handled once on the game
     * thread rather than on the event thread.
     */
    private static boolean hidden;
    /**
     * Set by showNotify and cleared by resumeGame; when both flags are pending, hidden is handled
     * first.
     */
    private static boolean shown;
    private static boolean exiting;
    private static boolean simulatingKey;
    /**
     * Monitor shared by the game loop, paint and renderFrame so that input handling, updates and
     * drawing never overlap.
     */
    private static Object lock;
    public static boolean hasSubMenu;
    private byte[] memoryBallast;
    public static Canvas2 frameBuffer;
    private static Graphics currentGraphics;
    public boolean tooSmall;
    public boolean pendingTurn;
    /**
     * Ring buffer of mapped key codes with the high bit marking a release; it also serves as the
     * monitor guarding the queue fields.
     */
    private static int[] keyQueue;
    /**
     * Raw key codes stored at the same slot indices as keyQueue, so both arrays always advance
     * together.
     */
    private static int[] keyQueueRaw;
    /**
     * Slot of the oldest queued event, kept in the range 0 to 15.
     */
    private static int keyQueueHead;
    /**
     * Number of queued events, at most 16; events arriving when it is 16 are dropped.
     */
    private static int keyQueueCount;
    private static int languageCount;
    private static LocString[] languages;
    /**
     * Loading step counter: values 0 to 8 each load one class, and 9 creates the game screen.
     */
    public static int stage;
    /**
     * Set when a staged class load fails; the loading bar is then filled in its failure colour.
     */
    private static boolean loadFailed;
    private static Rect progressRect;
    private static BitmapFont[] depthTests;
    private static boolean soundOn;
    private static Game gameScreen;
    private static GameState gameData;
    private static boolean vibrationEnabled;
    private static int vibrateDuration;
    private static int vibrateStart;
    public static int musicLevel;
    public static int sfxLevel;
    public static int[] playerScores;
    public static int[] playerStats;
    public static boolean[] optionFlags;
    public static int languageIndex;
    /**
     * Touch rectangles indexed by id; an entry counts as active only while its id field equals its
     * own index.
     */
    public static HitArea[] hitAreas;
    /**
     * Incremented by every setHitArea call, including repeats for the same id; only resetHitAreas
     * sets it back to zero.
     */
    public static int hitAreaCount;
    /**
     * Key code sent on pointer press, replayed as a release when the pointer lifts while
     * keyHandled is set.
     */
    public static int lastKeyCode;
    /**
     * Marks that pointerPressed already sent a key, so pointerReleased only releases that key and
     * skips its own tap handling.
     */
    public static boolean keyHandled;
    /**
     * Anchor of the current press; drag scrolling moves it to the drag point after each step so
     * that later drags are measured from there.
     */
    public static int pressX;
    public static int pressY;
    /**
     * Latest pointer position, updated by press, release and drag.
     */
    public static int dragX;
    public static int dragY;
    /**
     * List scroller driven by drags on screens 4, 5 and 70; drags are ignored there while it is
     * null.
     */
    public static ButtonBar scrollBar;
    public static boolean pointerDown;
    private static Display display;

    /** Touch rectangle registered under an id; id is -1 while inactive. */
    public static final class HitArea {
        public int id = -1;
        public int left = -1;
        public int top = -1;
        public int right = -1;
        public int bottom = -1;
    }

    static {
        MonopolyCanvas.simulatingKey = false;
        MonopolyCanvas.lock = new Object();
        MonopolyCanvas.hasSubMenu = false;
        MonopolyCanvas.frameBuffer = null;
        MonopolyCanvas.currentGraphics = null;
        MonopolyCanvas.keyQueue = new int[16];
        MonopolyCanvas.keyQueueRaw = new int[16];
        MonopolyCanvas.stage = 0;
        MonopolyCanvas.loadFailed = false;
        MonopolyCanvas.progressRect = new Rect();
        MonopolyCanvas.depthTests = new BitmapFont[3];
        MonopolyCanvas.gameData = null;
        MonopolyCanvas.playerScores = new int[3];
        MonopolyCanvas.playerStats = new int[3];
        MonopolyCanvas.optionFlags = new boolean[8];
        // 108 slots, although the reset helpers allocate and clear only indices 0 to 106.
        MonopolyCanvas.hitAreas = new HitArea[108];
        MonopolyCanvas.hitAreaCount = 0;
        MonopolyCanvas.keyHandled = false;
        MonopolyCanvas.pressX = -1;
        MonopolyCanvas.pressY = -1;
        MonopolyCanvas.dragX = -1;
        MonopolyCanvas.dragY = -1;
        MonopolyCanvas.scrollBar = null;
        MonopolyCanvas.pointerDown = false;
    }

    /**
     * Records the MIDlet, display and this instance in statics for the static helpers, switches to
     * full-screen mode and starts from the fixed 240 by 348 design size.
     */
    public MonopolyCanvas(final MonopolyMIDlet midlet, final Display display) {
        // Passing false to GameCanvas keeps key events delivered to keyPressed and keyReleased.
        super(false);
        this.memoryBallast = null;
        this.tooSmall = false;
        this.pendingTurn = false;
        MonopolyCanvas.midlet = midlet;
        MonopolyCanvas.display = display;
        MonopolyCanvas.instance = this;
        this.setFullScreenMode(true);
        // The design size is used until sizeChanged reports the real dimensions.
        MonopolyCanvas.screenWidth = getDesignWidth();
        MonopolyCanvas.screenHeight = getDesignHeight();
    }

    /**
     * Prepares settings and language data on the calling thread, then starts the game loop thread;
     * run must not begin before the language table is loaded.
     */
    public final void start() {
        // Caps memory use through the platform layer before any resources are loaded.
        Platform.setMemoryLimit(80000);
        try {
            // loadSettings has already fallen back to defaults when it returns false, so this
            // writes a fresh settings file holding those defaults.
            if (!loadSettings()) {
                saveSettings();
            }
            loadLanguageTable();
            repaintRect(null);
            // The loop thread starts only after every step above has succeeded; any failure skips
            // it.
            new Thread(this).start();
        }
        catch (OutOfMemoryError e) {
            midlet.statusMessage = "onStart " + e.getClass().getName();
            midlet.handleError(2, 1);
        }
        catch (Throwable e2) {
            midlet.statusMessage = "onStart " + e2.getClass().getName();
            midlet.exitWithCode(1);
        }
    }

    /**
     * Persists settings, clears input and stops vibration before raising exiting; the loop returns
     * the next time its full-size branch checks that flag.
     */
    public final void stop() {
        saveSettings();
        resetInput();
        vibrate(0, false);
        MonopolyCanvas.exiting = true;
    }

    public final void markVisible() {
        MonopolyCanvas.shown = true;
    }

    public final void markHidden() {
        MonopolyCanvas.hidden = true;
    }

    /**
     * Only raises a flag; the actual pause happens on the game thread under the lock.
     */
    public final void hideNotify() {
        markHidden();
    }

    /**
     * Only raises a flag; the game thread performs the resume on its next pass.
     */
    public final void showNotify() {
        markVisible();
    }

    /**
     * Clears the hide request and suspends audio and the game screen only on the transition into
     * the suspended state, so repeated requests have no further effect.
     */
    private static void pauseGame() throws IOException {
        MonopolyCanvas.hidden = false;
        if (!MonopolyCanvas.suspended) {
            MonopolyCanvas.suspended = true;
            Platform.pauseAudio();
            if (MonopolyCanvas.gameScreen != null) {
                MonopolyCanvas.gameScreen.pause();
            }
        }
    }

    /**
     * Clears the show request and resumes only when suspended, so a show without a preceding hide
     * does nothing.
     */
    private static void resumeGame() throws IOException {
        MonopolyCanvas.shown = false;
        if (MonopolyCanvas.suspended) {
            MonopolyCanvas.suspended = false;
            if (MonopolyCanvas.gameScreen != null) {
                final Game gameScreen = MonopolyCanvas.gameScreen;
                // Gives the game screen a 3000 delay before play continues after a resume.
                gameScreen.resumeDelay = 3000;
            }
            if (MonopolyCanvas.gameScreen != null) {
                MonopolyCanvas.gameScreen.resume();
            }
        }
    }

    /**
     * Each pass picks one of two branches by canvas height: below 280 it only renders, handles
     * pause/resume and advances loading; otherwise it processes queued keys and updates the game.
     * Pause and resume requests are handled under the lock. When both are pending, the pause runs
     * and the pass ends, and the next pass performs the resume.
     */
    public final void run() {
        while (true) {
            // Below 280 pixels of height no input reaches the game, because the touch and key
            // handlers return early under the same check.
            if (this.getHeight() < 280) {
                // On the first pass in this state it waits, forces a hide and show pair, then
                // waits again, so the game pauses and then resumes with its delay.
                if (!this.tooSmall) {
                    this.tooSmall = true;
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception ex) {}
                    this.hideNotify();
                    this.showNotify();
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception ex2) {}
                }
                // Draws before taking the lock; renderFrame takes the lock itself.
                this.renderFrame(this.getGraphics());
                synchronized (MonopolyCanvas.lock) {
                    try {
                        // After a pause the pass ends without loading or repainting, and the show
                        // flag is handled on the next pass.
                        if (MonopolyCanvas.hidden) {
                            pauseGame();
                            continue;
                        }
                        if (MonopolyCanvas.shown) {
                            resumeGame();
                        }
                        if (MonopolyCanvas.gameScreen == null) {
                            // Staged start-up also runs here, so loading progresses even while the
                            // canvas stays too small.
                            if (MonopolyCanvas.stage == 9) {
                                startGame();
                            }
                            else {
                                // Loads one class per pass so the loading bar can advance.
                                try {
                                    if (MonopolyCanvas.stage == 0) {
                                        Class.forName("c");
                                    }
                                    else if (MonopolyCanvas.stage == 1) {
                                        Class.forName("p");
                                    }
                                    else if (MonopolyCanvas.stage == 2) {
                                        Class.forName("j");
                                    }
                                    else if (MonopolyCanvas.stage == 3) {
                                        Class.forName("a");
                                    }
                                    else if (MonopolyCanvas.stage == 4) {
                                        Class.forName("k");
                                    }
                                    else if (MonopolyCanvas.stage == 5) {
                                        Class.forName("q");
                                    }
                                    else if (MonopolyCanvas.stage == 6) {
                                        Class.forName("n");
                                    }
                                    else if (MonopolyCanvas.stage == 7) {
                                        Class.forName("m");
                                    }
                                    else if (MonopolyCanvas.stage == 8) {
                                        Class.forName("b");
                                    }
                                }
                                catch (ClassNotFoundException e) {
                                    MonopolyCanvas.loadFailed = true;
                                    try {
                                        Thread.sleep(1000L);
                                    }
                                    catch (Exception ex3) {}
                                }
                                // The stage advances even after a failed load, so one failing
                                // class does not stall start-up; the bar shows the failure.
                                ++MonopolyCanvas.stage;
                            }
                        }
                        repaintRect(null);
                    }
                    catch (Exception ex4) {}
                    continue;
                }
            }
            // Reset so that shrinking below 280 again repeats the hide/show cycle.
            this.tooSmall = false;
            // Alternately allocates and drops a 2 MB block while the heap is small.
            if (this.memoryBallast != null) {
                this.memoryBallast = null;
            }
            else if (Runtime.getRuntime().totalMemory() < 2097152L) {
                this.memoryBallast = new byte[2097152];
            }
            // The exit check sits only in this branch, so the loop ends only after the canvas
            // height is at least 280.
            if (MonopolyCanvas.exiting) {
                return;
            }
            // While suspended with no pending hide or show, it idles in 10 ms sleeps and neither
            // updates nor draws.
            if (MonopolyCanvas.suspended && !MonopolyCanvas.shown && !MonopolyCanvas.hidden) {
                Platform.sleep(10L);
            }
            else {
                // A canvas that is no longer shown while the game is running is paused as if
                // hideNotify had arrived.
                if (!MonopolyCanvas.suspended && !this.isShown()) {
                    this.markHidden();
                }
                // Input draining and the update share one lock hold, so a paint cannot see a
                // half-applied key event.
                synchronized (MonopolyCanvas.lock) {
                    try {
                        if (MonopolyCanvas.hidden) {
                            pauseGame();
                            continue;
                        }
                        if (MonopolyCanvas.shown) {
                            resumeGame();
                        }
                        // Starts the platform frame before keys are dispatched, and updateGame
                        // reads the elapsed time afterward.
                        Platform.beginFrame();
                        drainKeyQueue();
                        updateGame();
                    }
                    catch (OutOfMemoryError e2) {
                        MonopolyCanvas.midlet.statusMessage = "run " + e2.getClass().getName();
                        MonopolyCanvas.midlet.handleError(2, 2);
                    }
                    catch (Throwable e3) {
                        MonopolyCanvas.midlet.statusMessage = "run " + e3.getClass().getName();
                        MonopolyCanvas.midlet.exitWithCode(1);
                    }
                }
                // Rendering happens after the update, outside the lock hold above.
                this.renderFrame(this.getGraphics());
                Thread.yield();
                continue;
            }
        }
    }

    /**
     * A null rect requests a full repaint; otherwise only that area is repainted.
     */
    public static final void repaintRect(final Rect rect) {
        if (rect == null) {
            instance.repaint();
        }
        else {
            instance.repaint(rect.x, rect.y, rect.width, rect.height);
        }
    }

    /**
     * Holding the lock keeps the GameCanvas buffer from being flushed to the screen while the game
     * thread is drawing into it.
     */
    public final void paint(final Graphics graphics) {
        synchronized (MonopolyCanvas.lock) {
            super.paint(graphics);
        }
    }

    /**
     * Redraws the current screen or the loading bar into a Canvas2 wrapper built around the given
     * Graphics, rebuilding the wrapper when either the Graphics or the design height changes.
     */
    public final void renderFrame(final Graphics currentGraphics) {
        // A gap longer than 2000 ms since the last paint triggers a hide then show, so the loop
        // pauses and then resumes the game with its delay.
        if (System.currentTimeMillis() - MonopolyCanvas.lastPaintTime > 2000L) {
            this.hideNotify();
            this.showNotify();
        }
        synchronized (MonopolyCanvas.lock) {
            // Compares the Graphics by reference, so a new Graphics object from getGraphics forces
            // a new wrapper.
            if (MonopolyCanvas.frameBuffer == null || MonopolyCanvas.currentGraphics != currentGraphics || getDesignHeight() != MonopolyCanvas.frameBuffer.height) {
                MonopolyCanvas.frameBuffer = null;
                MonopolyCanvas.currentGraphics = currentGraphics;
                MonopolyCanvas.frameBuffer = new Canvas2(currentGraphics, 400, getDesignHeight());
            }
            // Copies the target clip so the wrapper draws only inside the area being painted.
            MonopolyCanvas.frameBuffer.setClip(currentGraphics.getClipX(), currentGraphics.getClipY(), currentGraphics.getClipWidth(), currentGraphics.getClipHeight());
            MonopolyCanvas.frameBuffer.flush();
            drawCurrent();
        }
        MonopolyCanvas.lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Replaces the design size with the real dimensions; the touch code compares against these
     * values.
     */
    public final void sizeChanged(final int n, final int n2) {
        MonopolyCanvas.screenWidth = n;
        MonopolyCanvas.screenHeight = n2;
        repaintRect(null);
    }

    /**
     * Fixed layout width, independent of the real screen width.
     */
    public static final int getDesignWidth() {
        return 240;
    }

    /**
     * Fixed layout height; renderFrame rebuilds its buffer when this differs from the buffer's
     * height.
     */
    public static final int getDesignHeight() {
        return 348;
    }

    /**
     * Zeros the active count and allocates entries 0 to 106, but clears ids only for 0 to 25;
     * areas 26 and above keep their ids until clearHitAreasTail runs.
     */
    public static final void resetHitAreas() {
        MonopolyCanvas.hitAreaCount = 0;
        for (int i = 0; i < 107; ++i) {
            if (MonopolyCanvas.hitAreas[i] == null) {
                MonopolyCanvas.hitAreas[i] = new HitArea();
            }
            // Only ids 0 to 25 are cleared here.
            if (i < 26) {
                final HitArea[] hitAreas = MonopolyCanvas.hitAreas;
                final int n = i;
                hitAreas[n].id = -1;
            }
        }
    }

    /**
     * Clears areas 6 to 25 and leaves areas below 6 and hitAreaCount unchanged; the drag code
     * calls it after a list scrolls, because the list rectangles no longer match.
     */
    public static final void resetHitAreasFrom6() {
        for (int i = 6; i < 26; ++i) {
            if (MonopolyCanvas.hitAreas[i] == null) {
                MonopolyCanvas.hitAreas[i] = new HitArea();
            }
            MonopolyCanvas.hitAreas[i].id = -1;
        }
    }

    /**
     * Allocates the entry if needed and deactivates that single area.
     */
    public static final void resetHitArea(final int n) {
        if (MonopolyCanvas.hitAreas[n] == null) {
            MonopolyCanvas.hitAreas[n] = new HitArea();
        }
        MonopolyCanvas.hitAreas[n].id = -1;
    }

    /**
     * Assumes entries 26 to 106 were already allocated by resetHitAreas; an unallocated slot would
     * throw a NullPointerException.
     */
    public static final void clearHitAreasTail() {
        for (int i = 26; i < 107; ++i) {
            MonopolyCanvas.hitAreas[i].id = -1;
        }
    }

    /**
     * An area is live only when its stored id equals its index, so resetting the id to -1
     * deactivates it without freeing the entry.
     */
    public static final boolean isHitAreaActive(final int n) {
        return MonopolyCanvas.hitAreas[n].id == n;
    }

    public static final void setHitArea(final int n, final Rect rect) {
        setHitAreaOffset(n, rect, 0, 0);
    }

    /**
     * Stores the rectangle shifted by the offset as edges, for example rect (10, 20, 30, 40) with
     * offset (5, 0) gives left 15, top 20, right 45, bottom 60.
     */
    public static final void setHitAreaOffset(final int id, final Rect rect, final int n, final int n2) {
        MonopolyCanvas.hitAreas[id].id = id;
        MonopolyCanvas.hitAreas[id].left = rect.x + n;
        MonopolyCanvas.hitAreas[id].top = rect.y + n2;
        MonopolyCanvas.hitAreas[id].right = rect.x + rect.width + n;
        MonopolyCanvas.hitAreas[id].bottom = rect.y + rect.height + n2;
        // Counts each call, so registering the same id twice adds two.
        ++MonopolyCanvas.hitAreaCount;
    }

    /**
     * Same as setHitAreaOffset but takes the edges directly instead of a rectangle.
     */
    public static final void setHitAreaBounds(final int id, final int left, final int top, final int right, final int bottom) {
        MonopolyCanvas.hitAreas[id].id = id;
        MonopolyCanvas.hitAreas[id].left = left;
        MonopolyCanvas.hitAreas[id].top = top;
        MonopolyCanvas.hitAreas[id].right = right;
        MonopolyCanvas.hitAreas[id].bottom = bottom;
        ++MonopolyCanvas.hitAreaCount;
    }

    /**
     * Returns the id of the first active area that strictly contains the point, or -1; points on
     * an edge miss. Dereferences gameScreen, so it needs a running game.
     */
    public static final int hitTest(final int n, final int n2) {
        // Searches ids 0 to 26 by default, 0 to 66 on screens 24 and 25, and 0 to 106 on screen
        // 23.
        int n3 = 27;
        if (MonopolyCanvas.gameScreen.screenId == 24 || MonopolyCanvas.gameScreen.screenId == 25) {
            n3 = 67;
        }
        int n4 = n3;
        if (MonopolyCanvas.gameScreen.screenId == 23) {
            n4 = 107;
        }
        for (int i = 0; i < n4; ++i) {
            // Lower ids are checked first, so when areas overlap the lowest matching id wins.
            if (isHitAreaActive(i) && n > MonopolyCanvas.hitAreas[i].left && n < MonopolyCanvas.hitAreas[i].right && n2 > MonopolyCanvas.hitAreas[i].top && n2 < MonopolyCanvas.hitAreas[i].bottom) {
                return MonopolyCanvas.hitAreas[i].id;
            }
        }
        return -1;
    }

    /**
     * Turns a touch into either a simulated key, a menu selection or a screen-specific action,
     * checked in priority order: the bottom-right corner, hit areas 1 to 5, open menus and lists,
     * then the current screen id.
     */
    public final void pointerPressed(final int n, final int n2) {
        // Touches are ignored while the canvas is too small or before the game screen exists.
        if (this.getHeight() < 280 || MonopolyCanvas.gameScreen == null) {
            return;
        }
        MonopolyCanvas.dragX = n;
        MonopolyCanvas.dragY = n2;
        MonopolyCanvas.pointerDown = true;
        MonopolyCanvas.keyHandled = false;
        // The press point is kept so that pointerReleased can check the tap began in the same area
        // and drags can measure distance.
        MonopolyCanvas.pressX = n;
        MonopolyCanvas.pressY = n2;
        new StringBuffer().append(MonopolyCanvas.pressX).append(" ").append(MonopolyCanvas.pressY).append(". SH:").append(MonopolyCanvas.screenHeight).append("returned :").append(getDesignHeight()).append(". SFBH :").append(MonopolyCanvas.gameScreen.bottomBarHeight).toString();
        // Bottom-right corner acts as the right soft key.
        if (n2 > MonopolyCanvas.screenHeight - MonopolyCanvas.gameScreen.bottomBarHeight && n > MonopolyCanvas.screenWidth - 40) {
            boolean sendSoftKey = true;
            // On screen 23 the corner either confirms directly when subState is 4, or adjusts
            // subState before sending the soft key; with more than two active players a zero
            // subState stays zero, otherwise it becomes 1.
            if (MonopolyCanvas.gameScreen.screenId == 23) {
                if (MonopolyCanvas.gameScreen.subState == 4) {
                    sendSoftKey = false;
                    keyPressed(53);
                }
                else if (MonopolyCanvas.gameScreen.subState != 0) {
                    MonopolyCanvas.gameScreen.subState = 1;
                }
                else if (GameState.getActivePlayers() > 2) {
                    MonopolyCanvas.gameScreen.subState = 0;
                }
                else {
                    MonopolyCanvas.gameScreen.subState = 1;
                }
            }
            if (sendSoftKey) {
                keyPressed(-7);
                MonopolyCanvas.lastKeyCode = -7;
                MonopolyCanvas.keyHandled = true;
            }
            return;
        }
        final int hit;
        // The condition reduces to ids 1 to 5, which become the MIDP number keys 4, 6, 2, 8 and 5
        // (codes 52, 54, 50, 56, 53); only the press is sent here and the release follows on
        // pointer up.
        if ((hit = hitTest(n, n2)) >= 1 && hit <= 4 || hit == 5) {
            MonopolyCanvas.keyHandled = true;
            switch (hit) {
                case 1: {
                    keyPressed(52);
                    MonopolyCanvas.lastKeyCode = 52;
                    break;
                }
                case 2: {
                    keyPressed(54);
                    MonopolyCanvas.lastKeyCode = 54;
                    break;
                }
                case 3: {
                    keyPressed(50);
                    MonopolyCanvas.lastKeyCode = 50;
                    break;
                }
                case 4: {
                    keyPressed(56);
                    MonopolyCanvas.lastKeyCode = 56;
                    break;
                }
                case 5: {
                    keyPressed(53);
                    MonopolyCanvas.lastKeyCode = 53;
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        // With a submenu open, areas 6 to 25 select entries as id minus 7, for example id 9
        // selects index 2 and id 6 gives -1.
        if (MonopolyCanvas.hasSubMenu && MonopolyCanvas.gameScreen.optionsMenu != null) {
            if (hit - 6 >= 0 && hit < 26) {
                MonopolyCanvas.gameScreen.optionsMenu.selectedIndex = hit - 6 - 1;
            }
        }
        else if (MonopolyCanvas.gameScreen.listMode && (MonopolyCanvas.gameScreen.listOpen || MonopolyCanvas.gameScreen.screenId == 45 || MonopolyCanvas.gameScreen.screenId == 46)) {
            if (hit - 6 >= 0 && hit < 26) {
                MonopolyCanvas.gameScreen.listMenu.selectedIndex = hit - 6 - 1;
            }
        }
        else if (MonopolyCanvas.gameScreen.screenId == 28) {
            if (hit - 6 >= 0 && hit < 26) {
                MonopolyCanvas.gameScreen.board.sidePanel.selectedIndex = hit - 6 - 1;
            }
        }
        else if (MonopolyCanvas.gameScreen.panelOpen && MonopolyCanvas.gameScreen.screenId != 8 && !MonopolyCanvas.gameScreen.listOpen) {
            if (hit - 6 >= 0 && hit < 26) {
                MonopolyCanvas.gameScreen.menu.selectedIndex = hit - 6 - 1;
            }
        }
        else if (MonopolyCanvas.gameScreen.panelOpen && MonopolyCanvas.gameScreen.screenId != 8 && MonopolyCanvas.gameScreen.screenId != 3) {
            if (hit - 6 >= 0 && hit < 26) {
                MonopolyCanvas.gameScreen.menu.selectedIndex = hit - 6 - 1;
            }
        }
        else {
            // Reached only when no menu or list took the touch; each case either acts and returns,
            // or falls through.
            switch (MonopolyCanvas.gameScreen.screenId) {
                case 1: {
                    // On screen 1 a tap anywhere confirms when Game.canContinue is set.
                    if (Game.canContinue) {
                        keyPressed(53);
                        keyReleased(53);
                        return;
                    }
                    break;
                }
                case 7:
                case 8:
                case 3: {
                    // On screens 3, 7 and 8 only the area index is recorded; the confirm is
                    // decided on release.
                    if (hit - 6 >= 0) {
                        MonopolyCanvas.gameScreen.pendingSelection = hit - 6;
                        return;
                    }
                    break;
                }
                case 22:
                case 42: {
                    keyPressed(53);
                    keyReleased(53);
                    return;
                }
                case 23: {
                    // Areas 26 to 107 on screen 23: in subState 1 a down key is sent first, with a
                    // 20 ms pause, and in subState 2 the area index minus 26 becomes the chosen
                    // index.
                    if (hit >= 26 && hit <= 107) {
                        if (MonopolyCanvas.gameScreen.subState == 1) {
                            keyPressed(56);
                            keyReleased(56);
                            try {
                                Thread.sleep(20L);
                            }
                            catch (Exception ex) {}
                        }
                        if (MonopolyCanvas.gameScreen.subState == 2) {
                            MonopolyCanvas.gameScreen.chosenIndex = hit - 26;
                            return;
                        }
                    }
                    else if (hit == 6) {
                        // Area 6 lowers the GameState money value by 100, then snaps to the next
                        // lower multiple of 100 unless the result equals minus the price of the
                        // second listed property; for example 250 becomes 150, then 150 + (100 -
                        // 50) % 100 = 200.
                        final int money = GameState.getMoney();
                        GameState.setMoney(money - 100);
                        if (GameState.getMoney() % 100 != 0 && GameState.getMoney() != -GameState.getProperty(MonopolyCanvas.gameScreen.propertyIds[1]).price) {
                            GameState.setMoney(GameState.getMoney() + (100 - money % 100) % 100);
                        }
                        // The screen is flagged for refresh only when the value actually changed.
                        if (GameState.getMoney() != money) {
                            MonopolyCanvas.gameScreen.refreshNeeded = true;
                        }
                        return;
                    }
                    else if (hit == 7) {
                        // Area 7 raises the value by 100 and snaps to the next higher multiple of
                        // 100 unless it equals the first listed property's price; for example 250
                        // becomes 350, then 350 - (100 + 50) % 100 = 300.
                        final int money2 = GameState.getMoney();
                        GameState.setMoney(money2 + 100);
                        if (GameState.getMoney() % 100 != 0 && GameState.getMoney() != GameState.getProperty(MonopolyCanvas.gameScreen.propertyIds[0]).price) {
                            GameState.setMoney(GameState.getMoney() - (100 + money2 % 100) % 100);
                        }
                        if (GameState.getMoney() != money2) {
                            MonopolyCanvas.gameScreen.refreshNeeded = true;
                        }
                        return;
                    }
                    break;
                }
                case 25: {
                    if (hit - 26 >= 0) {
                        MonopolyCanvas.gameScreen.selectedSlot = hit - 26;
                        return;
                    }
                    break;
                }
                case 43: {
                    // Screen 43 splits the screen into bands: above topLimit the left or right
                    // half sends key 52 or 54, the bottom 35 pixels send -6 or -7 by half, and
                    // anything between sends key 56.
                    if (n2 < MonopolyCanvas.gameScreen.topLimit) {
                        if (n < MonopolyCanvas.gameScreen.midX) {
                            keyPressed(52);
                            keyReleased(52);
                        }
                        else {
                            keyPressed(54);
                            keyReleased(54);
                        }
                    }
                    else if (n2 > MonopolyCanvas.gameScreen.screenBottom - 35) {
                        if (n < MonopolyCanvas.gameScreen.midX) {
                            keyPressed(-6);
                            keyReleased(-6);
                        }
                        else {
                            keyPressed(-7);
                            keyReleased(-7);
                        }
                    }
                    else {
                        keyPressed(56);
                        keyReleased(56);
                    }
                    return;
                }
                default: {
                    // Any other screen just records that a touch is active; pointerReleased clears
                    // this flag.
                    MonopolyCanvas.gameScreen.touchActive = true;
                    break;
                }
            }
        }
    }

    /**
     * Completes a touch: if a key was already sent on press it only releases that key; otherwise
     * it acts only when the press and release land in the same hit area, so sliding between areas
     * cancels the tap.
     */
    public final void pointerReleased(final int n, final int n2) {
        if (this.getHeight() < 280 || MonopolyCanvas.gameScreen == null) {
            return;
        }
        // Cleared before any early return below, so the touch flag cannot stay set.
        MonopolyCanvas.gameScreen.touchActive = false;
        MonopolyCanvas.dragX = n;
        MonopolyCanvas.dragY = n2;
        MonopolyCanvas.pointerDown = false;
        // Both points are hit-tested with the current areas, which a scroll during the drag may
        // have reset to -1.
        final int hit = hitTest(n, n2);
        final int hit2 = hitTest(MonopolyCanvas.pressX, MonopolyCanvas.pressY);
        if (MonopolyCanvas.keyHandled) {
            keyReleased(MonopolyCanvas.lastKeyCode);
            MonopolyCanvas.keyHandled = false;
            return;
        }
        // True on screens 3 and 8, or when no submenu, open panel, screen 28 or open list is
        // handling touches; otherwise the final branch confirms any tap on areas 6 to 25.
        if (MonopolyCanvas.gameScreen.screenId == 3 || MonopolyCanvas.gameScreen.screenId == 8 || (!MonopolyCanvas.hasSubMenu && !MonopolyCanvas.gameScreen.panelOpen && MonopolyCanvas.gameScreen.screenId != 28 && (!MonopolyCanvas.gameScreen.listMode || (!MonopolyCanvas.gameScreen.listOpen && MonopolyCanvas.gameScreen.screenId != 45 && MonopolyCanvas.gameScreen.screenId != 46)))) {
            switch (MonopolyCanvas.gameScreen.screenId) {
                case 3:
                case 8: {
                    break;
                }
                case 7: {
                    // In page mode 1, screen 7 falls through to the left/right choice below;
                    // otherwise a tap moves right then confirms.
                    if (MonopolyCanvas.gameScreen.pageMode != 1) {
                        if (hit - 6 >= 0 && hit == hit2) {
                            keyPressed(54);
                            keyReleased(54);
                            keyPressed(53);
                            keyReleased(53);
                        }
                        return;
                    }
                    break;
                }
                case 23: {
                    if (MonopolyCanvas.gameScreen.subState == 2) {
                        // In subState 2 a tap on board areas confirms and selects the matching
                        // board index, first setting chosenIndex to 10 if a turn is pending.
                        if (hit >= 26 && hit <= 107 && hit == hit2) {
                            if (this.pendingTurn) {
                                MonopolyCanvas.gameScreen.chosenIndex = 10;
                                this.pendingTurn = false;
                            }
                            keyPressed(53);
                            keyReleased(53);
                            // Areas 26 to 65 and 66 to 107 select the same board indices, for
                            // example ids 30 and 70 both select index 4.
                            MonopolyCanvas.gameScreen.board.select((hit < 66) ? (hit - 26) : (hit - 26 - 40));
                        }
                    }
                    else if (hit >= 6 && hit <= 15) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    return;
                }
                case 24: {
                    // Screen 24 uses areas 26 to 66 as board slots, storing and selecting id minus
                    // 26 before confirming.
                    if (hit >= 26 && hit <= 66 && hit == hit2) {
                        MonopolyCanvas.gameScreen.selectedSlot = hit - 26;
                        MonopolyCanvas.gameScreen.board.select(hit - 26);
                        keyPressed(53);
                        keyReleased(53);
                    }
                    return;
                }
                case 43: {
                    if (hit - 6 >= 0 && hit == hit2) {
                        keyPressed(53);
                        keyReleased(53);
                    }
                    return;
                }
                default: {
                    // Any other screen confirms a tap on areas 6 to 25.
                    if (hit >= 6 && hit < 26 && hit == hit2) {
                        // The flag lets the simulated press and release through the suspend
                        // checks in keyPressed and keyReleased.
                        MonopolyCanvas.simulatingKey = true;
                        keyPressed(53);
                        keyReleased(53);
                        MonopolyCanvas.simulatingKey = false;
                    }
                    return;
                }
            }
            // Left or right half of the tapped area picks the direction before confirming.
            if (hit - 6 >= 0 && hit == hit2) {
                // Compares x with the area's midpoint, for example an area from 0 to 100 splits at
                // 50, so x = 30 sends key 52 before the confirm.
                if (n < MonopolyCanvas.hitAreas[hit].left + (MonopolyCanvas.hitAreas[hit].right - MonopolyCanvas.hitAreas[hit].left >> 1)) {
                    keyPressed(52);
                    keyReleased(52);
                }
                else {
                    keyPressed(54);
                    keyReleased(54);
                }
                keyPressed(53);
                keyReleased(53);
            }
        }
        else if (hit - 6 >= 0 && hit < 26 && hit == hit2) {
            // Menus and lists have already moved their selection on press, so the release only
            // confirms.
            keyPressed(53);
            keyReleased(53);
        }
    }

    /**
     * Converts vertical drag distance into whole scroll steps per screen; leftover pixels are kept
     * because the anchor moves only after at least one step.
     */
    public final void pointerDragged(final int n, final int n2) {
        if (this.getHeight() < 280 || MonopolyCanvas.gameScreen == null) {
            return;
        }
        MonopolyCanvas.dragX = n;
        MonopolyCanvas.dragY = n2;
        new StringBuffer().append("x ").append(MonopolyCanvas.dragX).append(", y ").append(MonopolyCanvas.dragY).toString();
        switch (MonopolyCanvas.gameScreen.screenId) {
            case 4:
            case 5:
            case 70: {
                if (MonopolyCanvas.scrollBar != null) {
                    // Eight pixels per step; the finger moving down gives a negative count and
                    // scrolls up, for example press 100 and drag 125 give -25 / 8 = -3, so three
                    // steps up.
                    final int n3 = (MonopolyCanvas.pressY - MonopolyCanvas.dragY) / 8;
                    // Exceptions from the scroll bar end the stepping loop silently.
                    if (n3 < 0) {
                        try {
                            for (int i = 0; i < -n3; ++i) {
                                MonopolyCanvas.scrollBar.scrollUp();
                            }
                        }
                        catch (Exception ex) {}
                    }
                    else {
                        try {
                            for (int j = 0; j < n3; ++j) {
                                MonopolyCanvas.scrollBar.scrollDown();
                            }
                        }
                        catch (Exception ex2) {}
                    }
                    // After scrolling, areas 6 to 25 are cleared because the items moved, and the
                    // anchor jumps to the drag point so the next move starts from zero.
                    if (n3 != 0) {
                        resetHitAreasFrom6();
                        MonopolyCanvas.pressX = MonopolyCanvas.dragX;
                        MonopolyCanvas.pressY = MonopolyCanvas.dragY;
                    }
                    break;
                }
                break;
            }
            case 23: {
                if (MonopolyCanvas.gameScreen.subState == 1) {
                    keyPressed(56);
                    keyReleased(56);
                    try {
                        Thread.sleep(20L);
                    }
                    catch (Exception ex3) {}
                }
                if (MonopolyCanvas.gameScreen.subState == 2) {
                    // On screen 23 in subState 2 the board scrolls one step per 25 pixels and
                    // refreshes after every step; a subState of 1 first gets a down key, which may
                    // move it into 2.
                    final int n4 = (MonopolyCanvas.pressY - MonopolyCanvas.dragY) / 25;
                    if (n4 < 0) {
                        for (int k = 0; k < -n4; ++k) {
                            MonopolyCanvas.gameScreen.board.scrollUp();
                            MonopolyCanvas.gameScreen.board.refresh();
                        }
                    }
                    else {
                        for (int l = 0; l < n4; ++l) {
                            MonopolyCanvas.gameScreen.board.scrollDown();
                            MonopolyCanvas.gameScreen.board.refresh();
                        }
                    }
                    if (n4 != 0) {
                        MonopolyCanvas.pressX = MonopolyCanvas.dragX;
                        MonopolyCanvas.pressY = MonopolyCanvas.dragY;
                    }
                }
                break;
            }
            case 3:
            case 7:
            case 8: {
                if (MonopolyCanvas.gameScreen.scrollEnabled) {
                    // Thirty pixels per step; the offset stays between 0 and six rows below
                    // scrollLimit.
                    final int n5 = (MonopolyCanvas.pressY - MonopolyCanvas.dragY) / 30;
                    if (n5 < 0) {
                        for (int n6 = 0; n6 < -n5; ++n6) {
                            final Game gameScreen = MonopolyCanvas.gameScreen;
                            // Each downward step is skipped once the offset plus 6 would reach
                            // scrollLimit, so a long drag stops at the end of the list.
                            if (gameScreen.scrollOffset + 6 < MonopolyCanvas.gameScreen.scrollLimit) {
                                final Game gameScreen2 = MonopolyCanvas.gameScreen;
                                ++gameScreen2.scrollOffset;
                            }
                        }
                    }
                    else {
                        for (int n7 = 0; n7 < n5; ++n7) {
                            // Upward steps stop at offset 0.
                            if (MonopolyCanvas.gameScreen.scrollOffset > 0) {
                                final Game gameScreen3 = MonopolyCanvas.gameScreen;
                                --gameScreen3.scrollOffset;
                            }
                        }
                    }
                    if (n5 != 0) {
                        resetHitAreasFrom6();
                        MonopolyCanvas.pressX = MonopolyCanvas.dragX;
                        MonopolyCanvas.pressY = MonopolyCanvas.dragY;
                    }
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Queues a press with both its platform-mapped code and its raw code; events that arrive while
     * the canvas is too small, before the game exists, or while suspended are dropped.
     */
    public final void keyPressed(final int n) {
        // Key code 8 is ignored on both press and release.
        if (n == 8) {
            return;
        }
        if (this.getHeight() < 280 || MonopolyCanvas.gameScreen == null) {
            return;
        }
        // Simulated presses from pointerReleased set simulatingKey and pass this check.
        if (MonopolyCanvas.suspended && !MonopolyCanvas.simulatingKey) {
            return;
        }
        // On screens 13, 14 and 39 the confirm key also marks the pointer as down.
        if ((MonopolyCanvas.gameScreen.screenId == 14 || MonopolyCanvas.gameScreen.screenId == 13 || MonopolyCanvas.gameScreen.screenId == 39) && n == 53) {
            MonopolyCanvas.pointerDown = true;
        }
        // The mapped code is packed as two 16-bit halves that the dispatch methods split apart.
        enqueueKey(Platform.mapKey(n), n);
    }

    /**
     * Unlike keyPressed, this does not require the game screen to exist; the release is queued and
     * dropped at dispatch if it still does not.
     */
    public final void keyReleased(final int n) {
        if (n == 8) {
            return;
        }
        // Too-small and suspended checks mirror keyPressed, so a press and its release are
        // filtered the same way.
        if (this.getHeight() < 280) {
            return;
        }
        if (MonopolyCanvas.suspended && !MonopolyCanvas.simulatingKey) {
            return;
        }
        // Releasing the confirm key clears pointerDown, which keyPressed may have set.
        if (n == 53) {
            MonopolyCanvas.pointerDown = false;
        }
        // High bit marks a key release.
        enqueueKey(Platform.mapKey(n) | Integer.MIN_VALUE, n);
    }

    /**
     * Appends to the tail of the ring buffer; the slot is (head + count) mod 16, for example head
     * 14 and count 3 give slot 1.
     */
    private static void enqueueKey(final int n, final int n2) {
        synchronized (MonopolyCanvas.keyQueue) {
            // When the queue is full the newest event is discarded rather than overwriting the
            // oldest.
            if (MonopolyCanvas.keyQueueCount < 16) {
                final int n3 = (MonopolyCanvas.keyQueueHead + MonopolyCanvas.keyQueueCount) % 16;
                MonopolyCanvas.keyQueue[n3] = n;
                MonopolyCanvas.keyQueueRaw[n3] = n2;
                ++MonopolyCanvas.keyQueueCount;
            }
        }
    }

    /**
     * Drops every pending event by resetting the indices; the array contents are left in place.
     */
    public static final void clearKeyQueue() {
        synchronized (MonopolyCanvas.keyQueue) {
            MonopolyCanvas.keyQueueHead = 0;
            MonopolyCanvas.keyQueueCount = 0;
        }
    }

    /**
     * Removes events one at a time under the queue lock and dispatches each outside it, so event
     * threads can keep enqueueing while the game handles a key.
     */
    private static void drainKeyQueue() throws IOException {
        while (true) {
            int n = 0;
            int n2 = 0;
            synchronized (MonopolyCanvas.keyQueue) {
                // A zero value also means the queue was empty, so a dequeued press whose mapped
                // code is 0 ends the pass; releases always carry the high bit and are never zero.
                if (MonopolyCanvas.keyQueueCount > 0) {
                    n = MonopolyCanvas.keyQueue[MonopolyCanvas.keyQueueHead];
                    n2 = MonopolyCanvas.keyQueueRaw[MonopolyCanvas.keyQueueHead];
                    --MonopolyCanvas.keyQueueCount;
                    ++MonopolyCanvas.keyQueueHead;
                    if (MonopolyCanvas.keyQueueHead == 16) {
                        MonopolyCanvas.keyQueueHead = 0;
                    }
                }
            }
            // The high bit selects a release; it is masked off before dispatch.
            if (n != 0) {
                if ((n & Integer.MIN_VALUE) == 0x0) {
                    dispatchKeyDown(n, n2);
                }
                else {
                    dispatchKeyUp(n & Integer.MAX_VALUE, n2);
                }
                continue;
            }
            break;
        }
    }

    /**
     * Splits the mapped code into its high and low 16-bit halves, for example 0x00030035 gives 3
     * and 0x35, and passes them with the raw code.
     */
    private static void dispatchKeyDown(final int n, final int n2) throws IOException {
        // For releases the high bit was already cleared, so the upper half is at most 0x7FFF.
        final int n3 = n >> 16 & 0xFFFF;
        final int n4 = n & 0xFFFF;
        if (MonopolyCanvas.gameScreen != null) {
            MonopolyCanvas.gameScreen.onKeyDown(n3, n4, n2);
        }
    }

    private static void dispatchKeyUp(final int n, final int n2) throws IOException {
        final int n3 = n >> 16 & 0xFFFF;
        final int n4 = n & 0xFFFF;
        if (MonopolyCanvas.gameScreen != null) {
            MonopolyCanvas.gameScreen.onKeyUp(n3, n4, n2);
        }
    }

    /**
     * Exits through the MIDlet with code 0 after recording a status message.
     */
    public final void exitApp() {
        MonopolyCanvas.midlet.statusMessage = "exit No Error";
        MonopolyCanvas.midlet.exitWithCode(0);
    }

    /**
     * Creates a fresh GameState and a Game bound to it; once gameScreen is non-null, the loop and
     * the drawing code switch from loading to the game.
     */
    public static final void startGame() throws IOException {
        gameData = new GameState();
        MonopolyCanvas.gameScreen = new Game(MonopolyCanvas.instance, MonopolyCanvas.gameData);
        MonopolyCanvas.gameScreen.start(MonopolyCanvas.gameScreen);
    }

    /**
     * Selects the language found for languageIndex and loads one text per language for the
     * language list; it returns false only when there is at most one language.
     */
    public static final boolean loadLanguages() throws IOException {
        boolean b = true;
        int findLanguage;
        // A negative result encodes a fallback as -1 minus the index, for example -3 becomes 2.
        if ((findLanguage = Resources.findLanguage(MonopolyCanvas.languageIndex)) > -1) {
            b = true;
        }
        else {
            findLanguage = -1 - findLanguage;
            b = true;
        }
        MonopolyCanvas.languages = new LocString[MonopolyCanvas.languageCount];
        for (byte b2 = 0; b2 < MonopolyCanvas.languageCount; ++b2) {
            MonopolyCanvas.languages[b2] = Resources.loadText(b2, 0, null);
        }
        // With a single language the stored index is overwritten by the one actually found.
        if (MonopolyCanvas.languageCount <= 1) {
            MonopolyCanvas.languageIndex = findLanguage;
            b = false;
        }
        Resources.selectLanguage(findLanguage);
        return b;
    }

    /**
     * Returns true only when the selection succeeded and the resource revision changed; a
     * successful selection updates languageIndex even when the revision stays the same.
     */
    public static final boolean setLanguage(final int i) throws IOException {
        new StringBuffer().append("setLanguage(").append(i).append(")").toString();
        final int revision = Resources.revision();
        boolean selectLanguage;
        if (selectLanguage = Resources.selectLanguage(i)) {
            MonopolyCanvas.languageIndex = i;
        }
        // An unchanged revision means nothing new was loaded, which callers can use to skip
        // reloading text.
        if (Resources.revision() == revision) {
            selectLanguage = false;
        }
        return selectLanguage;
    }

    public static final int getLanguageCount() {
        return MonopolyCanvas.languageCount;
    }

    /**
     * Index must be below getLanguageCount and loadLanguages must already have filled the array.
     */
    public static final LocString getLanguage(final int n) {
        return MonopolyCanvas.languages[n];
    }

    /**
     * Sets up the resource loader and reads the language count from resource 517; it must run
     * before loadLanguages sizes its array.
     */
    private static void loadLanguageTable() throws IOException {
        Resources.init(MonopolyCanvas.midlet);
        MonopolyCanvas.languageCount = Resources.parseCount(Platform.readResource(517));
        new StringBuffer().append("count is: ").append(MonopolyCanvas.languageCount).toString();
    }

    public static final LocString getLanguageById(final int n) {
        return Resources.getText(n, null);
    }

    public static final LocString getLocalizedText(final int n, final LocString locString) {
        return Resources.getText(n, locString);
    }

    /**
     * Equal when both references match, unequal when exactly one is null, otherwise decided by
     * compare returning 0.
     */
    public static final boolean textEquals(final LocString locString, final LocString locString2) {
        if (locString == locString2) {
            return true;
        }
        if (locString == null || locString2 == null) {
            return false;
        }
        if (locString.compare(locString2) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when either side is null, otherwise the result of matching from position 0.
     */
    public static final int compareText(final LocString locString, final LocString locString2) {
        if (locString == null || locString2 == null) {
            return -1;
        }
        return locString.match(locString2, 0);
    }

    /**
     * Builds the three fonts, each with its own index and two resource ids; getDepthTest returns
     * null for a slot before this runs.
     */
    public static final void initDepthTests() throws IOException {
        MonopolyCanvas.depthTests[2] = new BitmapFont(2);
        MonopolyCanvas.depthTests[2].configure(515, 516, 1, false);
        MonopolyCanvas.depthTests[1] = new BitmapFont(1);
        MonopolyCanvas.depthTests[1].configure(513, 514, 1, false);
        MonopolyCanvas.depthTests[0] = new BitmapFont(0);
        MonopolyCanvas.depthTests[0].configure(512, 514, 1, false);
    }

    /**
     * Index 0 to 2.
     */
    public static final BitmapFont getDepthTest(final int n) {
        return MonopolyCanvas.depthTests[n];
    }

    /**
     * Advances the game by the platform's elapsed time, or performs one loading step when no game
     * exists, then checks vibration and requests a repaint.
     */
    public static final void updateGame() throws IOException {
        Platform.currentTime();
        long n = 0L;
        // The elapsed value comes from the platform frame timing set up by beginFrame earlier in
        // the pass.
        final int elapsed = Platform.elapsed();
        if (MonopolyCanvas.gameScreen != null) {
            MonopolyCanvas.gameScreen.update(elapsed);
        }
        else if (MonopolyCanvas.stage == 9) {
            // Stage 9 creates the game, after which the stage stops advancing.
            startGame();
        }
        else {
            try {
                if (MonopolyCanvas.stage == 0) {
                    Class.forName("c");
                }
                else if (MonopolyCanvas.stage == 1) {
                    Class.forName("p");
                }
                else if (MonopolyCanvas.stage == 2) {
                    Class.forName("j");
                }
                else if (MonopolyCanvas.stage == 3) {
                    Class.forName("a");
                }
                else if (MonopolyCanvas.stage == 4) {
                    Class.forName("k");
                }
                else if (MonopolyCanvas.stage == 5) {
                    Class.forName("q");
                }
                else if (MonopolyCanvas.stage == 6) {
                    Class.forName("n");
                }
                else if (MonopolyCanvas.stage == 7) {
                    Class.forName("m");
                }
                else if (MonopolyCanvas.stage == 8) {
                    Class.forName("b");
                }
            }
            catch (ClassNotFoundException e) {
                MonopolyCanvas.loadFailed = true;
            }
            // Advances even after a failure, as in the too-small branch of run.
            MonopolyCanvas.stage++;
        }
        // Vibration timing is checked once per update.
        stopVibrateIfDone();
        repaintRect(null);
    }

    /**
     * Fills the background, outlines a 10-pixel-high bar centred vertically, and fills it to the
     * fraction n / n2 of its width.
     */
    public static final void drawLoadingBar(final Canvas2 screenBuffer, final int n, final int n2) {
        screenBuffer.fillRect(null, 14348512);
        // With the 240 by 348 design size the bar sits at x 2, y 174, 236 wide.
        MonopolyCanvas.progressRect.set(2, getDesignHeight() >> 1, getDesignWidth() - 4, 10);
        screenBuffer.drawRect(MonopolyCanvas.progressRect, 16711680);
        final Rect progressRect = MonopolyCanvas.progressRect;
        // Multiplying before dividing keeps precision, for example n 3 and n2 22 give 236 * 3 / 22
        // = 32 pixels.
        progressRect.width *= n;
        final Rect i = MonopolyCanvas.progressRect;
        i.width /= n2;
        // A failed stage switches the fill colour for the rest of loading.
        screenBuffer.fillRect(MonopolyCanvas.progressRect, MonopolyCanvas.loadFailed ? 16711680 : 255);
    }

    /**
     * Draws into the frame buffer, so renderFrame must have created it first.
     */
    public static final void drawCurrent() {
        if (MonopolyCanvas.gameScreen != null) {
            MonopolyCanvas.gameScreen.render(MonopolyCanvas.frameBuffer);
        }
        else {
            // Progress is the stage out of 22; since the game replaces the bar at stage 9, the
            // fill reaches at most 236 * 9 / 22 = 96 pixels.
            drawLoadingBar(MonopolyCanvas.frameBuffer, MonopolyCanvas.stage, 22);
        }
    }

    /**
     * Stores the setting, passes it to the platform and flushes queued audio when turning sound
     * off.
     */
    public static final void setSoundEnabled(final boolean soundOn) {
        MonopolyCanvas.soundOn = soundOn;
        Platform.setSound(MonopolyCanvas.soundOn);
        if (!MonopolyCanvas.soundOn) {
            clearBuffers();
        }
    }

    public static final void setAudioVolume(final int n, final int n2) throws IOException {
        int n3 = 0;
        int n4 = 0;
        // The second argument is passed first.
        Platform.setVolume(n2, n, 0);
    }

    public static final boolean isFlagSet(final int n) {
        return Platform.getFlag(n);
    }

    public static final void setFlag(final int n, final int n2) {
        Platform.setFlagValue(n, n2);
    }

    public static final void clearBuffers() {
        Platform.flushAudio();
    }

    public static final void resetInput() {
        Platform.clearInput();
    }

    public static final void setVibrationEnabled(final boolean vibrationEnabled) {
        MonopolyCanvas.vibrationEnabled = vibrationEnabled;
    }

    /**
     * Does nothing while vibration is disabled, including a stop request with duration 0.
     */
    public static final void vibrate(final int duration, final boolean b) {
        if (MonopolyCanvas.vibrationEnabled) {
            MonopolyCanvas.display.vibrate(duration);
            // Only a positive duration records a start time, so a stop request leaves the recorded
            // start in place.
            if (duration > 0) {
                MonopolyCanvas.vibrateStart = Platform.currentTime();
            }
            MonopolyCanvas.vibrateDuration = duration;
        }
    }

    /**
     * Stops vibration once its duration has passed, for example start 1000 and duration 300 stop
     * at time 1301; zeroing the start marks it inactive.
     */
    public static final void stopVibrateIfDone() {
        if (MonopolyCanvas.vibrateStart > 0 && Platform.currentTime() - MonopolyCanvas.vibrateStart > MonopolyCanvas.vibrateDuration) {
            vibrate(0, false);
            MonopolyCanvas.vibrateStart = 0;
        }
    }

    /**
     * Fills the first n slots with big-endian ints from the numbered resource; the array must have
     * room for n, and a short resource throws an EOFException after the earlier slots are written.
     */
    public static final void readInts(final int[] array, final int n, final int n2) throws IOException {
        final DataInputStream stream = Platform.openStream(n2);
        try {
            for (int i = 0; i < n; ++i) {
                array[i] = stream.readInt();
            }
        }
        finally {
            stream.close();
        }
    }

    /**
     * Reads row by row, n rows of n2 ints each, and closes the stream even on failure.
     */
    public static final void readInts2D(final int[][] array, final int n, final int n2, final int n3) throws IOException {
        final DataInputStream stream = Platform.openStream(n3);
        try {
            for (int i = 0; i < n; ++i) {
                for (int j = 0; j < n2; ++j) {
                    array[i][j] = stream.readInt();
                }
            }
        }
        finally {
            stream.close();
        }
    }

    /**
     * Writes a header of 4387 and 10 followed by the GameState; it returns true only when the
     * platform reports 1 for the write, and any exception yields false.
     */
    public static final boolean saveGame() throws IOException {
        boolean writeFile = false;
        Object close = null;
        DataOutputStream dataOutputStream = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // loadGame rejects the file unless both header ints match, so these two writes and
            // GameState.writeState must stay in this order.
            dataOutputStream.writeInt(4387);
            dataOutputStream.writeInt(10);
            GameState.writeState(dataOutputStream);
            if (Platform.writeFile("monopoly_savegame.dat", 1, byteArrayOutputStream.toByteArray()) == 1) {
                writeFile = true;
            }
        }
        catch (Exception ex) {
            // On failure the result is still false because the flag is set only after a successful
            // write.
            return writeFile;
        }
        finally {
            Platform.closeStream(dataOutputStream);
        }
        return writeFile;
    }

    /**
     * Restores GameState from the saved file; it returns false for a missing file, a header
     * mismatch or any read error.
     */
    public static final boolean loadGame() {
        boolean b = false;
        Object close = null;
        DataInputStream dataInputStream = null;
        try {
            final byte[] file;
            // A missing file returns false without touching GameState.
            if ((file = Platform.readFile("monopoly_savegame.dat", 1)) == null) {
                return b;
            }
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(file);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            // Both header checks run before readState, so a foreign or old file leaves the state
            // unchanged.
            if (dataInputStream.readInt() != 4387) {
                return b;
            }
            final int int1;
            if ((int1 = dataInputStream.readInt()) != 10) {
                return b;
            }
            GameState.readState(dataInputStream);
            b = true;
        }
        catch (Exception ex) {
            return b;
        }
        finally {
            Platform.closeStream(dataInputStream);
        }
        return b;
    }

    /**
     * Restores defaults: language -1, all eight flags true, both levels 0 and all scores and stats
     * 0; always returns true.
     */
    public static final boolean resetSettings() {
        MonopolyCanvas.languageIndex = -1;
        for (int i = 0; i < 8; ++i) {
            MonopolyCanvas.optionFlags[i] = true;
        }
        MonopolyCanvas.musicLevel = 0;
        MonopolyCanvas.sfxLevel = 0;
        for (int j = 0; j < 3; ++j) {
            MonopolyCanvas.playerScores[j] = 0;
            MonopolyCanvas.playerStats[j] = 0;
        }
        return true;
    }

    /**
     * Writes the 52-byte settings record: header 21074 and 262, music and sfx levels, three
     * score/stat pairs interleaved, the language index and eight flag bytes.
     */
    public static final boolean saveSettings() {
        boolean writeFile = false;
        Object close = null;
        DataOutputStream dataOutputStream = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // loadSettings checks these two values after reading and discards the record if either
            // differs.
            dataOutputStream.writeInt(21074);
            dataOutputStream.writeInt(262);
            dataOutputStream.writeInt(MonopolyCanvas.musicLevel);
            dataOutputStream.writeInt(MonopolyCanvas.sfxLevel);
            // Scores and stats alternate per player, and loadSettings reads them back in the same
            // pattern.
            for (int i = 0; i < 3; ++i) {
                dataOutputStream.writeInt(MonopolyCanvas.playerScores[i]);
                dataOutputStream.writeInt(MonopolyCanvas.playerStats[i]);
            }
            dataOutputStream.writeInt(MonopolyCanvas.languageIndex);
            for (int j = 0; j < 8; ++j) {
                dataOutputStream.writeBoolean(MonopolyCanvas.optionFlags[j]);
            }
            // The result is true only when the platform reports 1 for the write.
            if (Platform.writeFile("settings.dat", 1, byteArrayOutputStream.toByteArray()) == 1) {
                writeFile = true;
            }
        }
        catch (Exception ex) {
            return writeFile;
        }
        finally {
            Platform.closeStream(dataOutputStream);
        }
        return writeFile;
    }

    /**
     * Reads the settings record field by field directly into the statics, then resets everything
     * to defaults if reading failed or the header did not match.
     */
    public static final boolean loadSettings() {
        boolean b = false;
        int int1 = 0;
        int n = 0;
        Object close = null;
        DataInputStream dataInputStream = null;
        try {
            final byte[] file;
            if ((file = Platform.readFile("settings.dat", 1)) != null) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(file);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // Header values are only checked after every field is read, so a mismatched file
                // overwrites the statics briefly before resetSettings restores them.
                int1 = dataInputStream.readInt();
                n = dataInputStream.readInt();
                MonopolyCanvas.musicLevel = dataInputStream.readInt();
                MonopolyCanvas.sfxLevel = dataInputStream.readInt();
                for (int i = 0; i < 3; ++i) {
                    MonopolyCanvas.playerScores[i] = dataInputStream.readInt();
                    MonopolyCanvas.playerStats[i] = dataInputStream.readInt();
                }
                MonopolyCanvas.languageIndex = dataInputStream.readInt();
                for (int j = 0; j < 8; ++j) {
                    MonopolyCanvas.optionFlags[j] = dataInputStream.readBoolean();
                }
                b = true;
            }
        }
        catch (Exception ex) {}
        finally {
            Platform.closeStream(dataInputStream);
        }
        // A missing, truncated or foreign file ends here with defaults and false, which makes
        // start write a fresh file.
        if (!b || int1 != 21074 || n != 262) {
            resetSettings();
            b = false;
        }
        return b;
    }

    /**
     * Splits the first text on spaces and joins the pieces with the second text.
     */
    public static final LocString concatText(final LocString locString, final LocString locString2) {
        return locString.split(" ").join(locString2);
    }

    /**
     * Splits the text on spaces and pads the result to n.
     */
    public static final LocString getPaddedText(final LocString locString, final int n) {
        return locString.split(" ").pad(n);
    }
}
