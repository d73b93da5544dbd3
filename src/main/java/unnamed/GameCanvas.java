/*
 * Runs the game loop on the display's serial queue: startGame schedules run with callSerially, and
 * each run handles a pending pause or resume, drains queued keys, advances loading or the engine,
 * repaints and schedules itself again until finished is set. Before the engine exists, each frame
 * loads one class and paint draws a progress bar; at stage 9 a GameState and a Game are created
 * and take over update and paint. Key events pass from the UI callbacks to the loop through a
 * synchronized 16-slot ring buffer. Settings and the saved game are stored as records that start
 * with a magic number and a version, and a record is rejected when either differs.
 */
package unnamed;

import com.ea.monopoly.MonopolyMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   private static Display display;
   public static MonopolyMIDlet midlet;
   public static int screenWidth;
   public static int screenHeight;
   public static GameCanvas instance;
   private static boolean suspended;
   private static boolean pauseRequested;
   private static boolean resumeRequested;
   private static boolean finished;
   public static Canvas2 renderer = null;
   private static Graphics currentGraphics = null;
   /**
    * Parallel arrays indexed by the same slot: codes holds the translated key, with bit 31 set for
    * a release, and args holds the raw key code passed to the engine.
    */
   private static int[] keyQueueCodes = new int[16];
   private static int[] keyQueueArgs = new int[16];
   private static int queueHead;
   private static int queueCount;
   private static int languageCount;
   /**
    * Loading step: stages 0 to 8 each load one class, stage 9 creates the engine, and drawLoading
    * shows the stage as a fraction of 22.
    */
   public static int stage = 0;
   private static boolean loadFailed = false;
   private static Rect barRect = new Rect();
   private static BitmapFont[] fonts = new BitmapFont[3];
   private static boolean soundOn;
   private static Game engine;
   private static GameState gameState;
   private static boolean vibrateEnabled;
   private static int vibrateDuration;
   private static int vibrateStart;
   public static int gamesPlayed;
   public static int gamesWon;
   public static int[] savedValuesA = new int[3];
   public static int[] savedValuesB = new int[3];
   public static boolean[] settings = new boolean[8];

   public GameCanvas(MonopolyMIDlet owner, Display ownerDisplay) {
      midlet = owner;
      display = ownerDisplay;
      instance = this;
      this.setFullScreenMode(true);
      screenWidth = getScreenWidth();
      screenHeight = getScreenHeight();
   }

   public final void startGame() {
      Display2.setWatchdog(25000);

      try {
         // When no valid settings record exists, loadSettings has already reset the values to
         // defaults, so saving here writes a record that the next start can read.
         if (!loadSettings()) {
            saveSettings();
         }

         loadLanguageTable();
         repaintRect(null);
         // Starts the loop; from here on, run keeps requeuing itself.
         display.callSerially(this);
      } catch (OutOfMemoryError error) {
         midlet.errorText = new StringBuffer().append("onStart ").append(error.getClass().getName()).toString();
         midlet.showError(2);
      } catch (Throwable error) {
         midlet.errorText = new StringBuffer().append("onStart ").append(error.getClass().getName()).toString();
         midlet.showError(1);
      }

   }

   public static void shutdown() {
      saveSettings();

      // Save failures are swallowed so the input reset, vibration stop and finished flag below
      // still happen; the saved game is written only while engine.screenId is not 7.
      try {
         if (engine != null && engine.screenId != 7) {
            storeProgress();
         }
      } catch (Throwable ignored) {
         ;
      }

      resetInput();
      vibrate(0);
      // Once this is set, run neither does work nor requeues, which ends the loop.
      finished = true;
   }

   /**
    * Only sets a flag; the resume itself happens inside run on the serial queue, so engine calls
    * stay on that loop whichever thread the callback came from.
    */
   public static void requestResume() {
      resumeRequested = true;
   }

   public static void requestPause() {
      pauseRequested = true;
   }

   public final void hideNotify() {
      requestPause();
   }

   public final void showNotify() {
      requestResume();
   }

   /**
    * The flag is cleared first and suspended guards the body, so repeated pause requests shut the
    * engine down once per suspension; resumeGame mirrors this.
    */
   private static void pauseGame() throws IOException {
      pauseRequested = false;
      if (!suspended) {
         suspended = true;
         Display2.suspendPlatform();
         if (engine != null) {
            engine.shutdown();
         }
      }

   }

   private static void resumeGame() throws IOException {
      resumeRequested = false;
      if (suspended) {
         suspended = false;
         Display2.resumePlatform();
         if (engine != null) {
            engine.interrupt();
         }
      }

   }

   public final void run() {
      if (!finished) {
         // While suspended with no pending request, run only requeues itself, so the loop keeps
         // polling for a resume without updating the game.
         if (!suspended || resumeRequested || pauseRequested) {
            // Covers a missed hideNotify: a running canvas that is no longer shown is paused in
            // this same pass.
            if (!suspended && !this.isShown()) {
               requestPause();
            }

            try {
               // Pause is handled before resume and returns at once; if both were requested,
               // resumeRequested stays set, so the next pass finds suspended true with a resume
               // pending and resumes.
               if (pauseRequested) {
                  pauseGame();
                  display.callSerially(this);
                  return;
               }

               if (resumeRequested) {
                  resumeGame();
               }

               Display2.updatePlatform();
               processKeyQueue();
               updateGame();
               // If finished was set during this pass, for example through exit, the loop is not
               // requeued.
               if (!finished) {
                  display.callSerially(this);
                  return;
               }
            } catch (OutOfMemoryError error) {
               midlet.errorText = new StringBuffer().append("run ").append(error.getClass().getName()).toString();
               midlet.showError(2);
               return;
            } catch (Throwable error) {
               midlet.errorText = new StringBuffer().append("run ").append(error.getClass().getName()).toString();
               midlet.showError(1);
               return;
            }
         } else {
            display.callSerially(this);
         }
      }

   }

   private static void repaintRect(Rect area) {
      if (area == null) {
         instance.repaint();
      } else {
         instance.repaint(area.x, area.y, area.width, area.height);
      }

   }

   public final void paint(Graphics graphics) {
      // A new Canvas2 wraps the Graphics whenever none exists, the Graphics object differs from
      // the last one, or the screen height no longer matches the renderer's.
      if (renderer == null || currentGraphics != graphics || getScreenHeight() != renderer.height) {
         renderer = null;
         currentGraphics = graphics;
         renderer = new Canvas2(graphics, getScreenWidth(), getScreenHeight());
      }

      renderer.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
      renderer.render();
      drawFrame();
   }

   public final void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
      repaintRect(null);
   }

   public static int getScreenWidth() {
      return instance.getWidth();
   }

   public static int getScreenHeight() {
      return instance.getHeight();
   }

   public final void keyPressed(int keyCode) {
      if (!suspended) {
         int gameKey = Display2.translateKey(keyCode);
         queueKey(gameKey, keyCode);
      }

   }

   // Releases are queued with the sign bit set.
   public final void keyReleased(int keyCode) {
      if (!suspended) {
         int gameKey = Display2.translateKey(keyCode);
         queueKey(gameKey | Integer.MIN_VALUE, keyCode);
      }

   }

   // Ring buffer of 16 entries; keys arriving while it is full are dropped.
   private static void queueKey(int code, int rawKey) {
      synchronized(keyQueueCodes) {
         if (queueCount < 16) {
            // Next free slot after the oldest entry, wrapping around: head 14 and count 3 give (14
            // + 3) % 16 = 1.
            int slot = (queueHead + queueCount) % 16;
            keyQueueCodes[slot] = code;
            keyQueueArgs[slot] = rawKey;
            ++queueCount;
         }

      }
   }

   public static void clearKeyQueue() {
      synchronized(keyQueueCodes) {
         queueHead = 0;
         queueCount = 0;
      }

   }

   /**
    * Each entry is taken under the lock but dispatched outside it, so keyPressed and keyReleased
    * can keep queuing while the engine handles a key; code stays 0 when the queue is empty, which
    * ends the loop.
    */
   private static void processKeyQueue() throws IOException {
      while(true) {
         int code = 0;
         int rawKey = 0;
         synchronized(keyQueueCodes) {
            if (queueCount > 0) {
               code = keyQueueCodes[queueHead];
               rawKey = keyQueueArgs[queueHead];
               --queueCount;
               ++queueHead;
               if (queueHead == 16) {
                  queueHead = 0;
               }
            }
         }

         if (code == 0) {
            return;
         }

         if ((code & Integer.MIN_VALUE) == 0) {
            dispatchKey(code, rawKey);
         } else {
            dispatchKeyRelease(code & Integer.MAX_VALUE, rawKey);
         }
      }
   }

   private static void dispatchKey(int code, int rawKey) throws IOException {
      // A press code carries two 16-bit halves that the engine receives separately, e.g.
      // 0x00030005 gives high 3 and low 5; a release passes only the low half.
      int high = code >> 16 & '\uffff';
      int low = code & '\uffff';
      if (engine != null) {
         engine.keyPressed(high, low, rawKey);
      }

   }

   private static void dispatchKeyRelease(int code, int rawKey) throws IOException {
      int low = code & '\uffff';
      if (engine != null) {
         engine.keyReleased(low);
      }

   }

   public final void exit() {
      midlet.errorText = "exit No Error";
      midlet.showError(0);
   }

   private static void createEngine() throws IOException {
      gameState = new GameState();
      engine = new Game(instance, gameState);
      engine.begin();
   }

   public static boolean hasLanguageChoice() throws IOException {
      // The result is true whenever languageCount is above 1, and false when it is 1 or less. The
      // stored value is read and then written back; a value of -1 or below is first changed into
      // -1 - value, so for example -3 becomes 2.
      boolean result = true;
      int value;
      if ((value = FontLib.getLanguage(-1)) <= -1) {
         value = -1 - value;
         result = true;
      }

      if (languageCount <= 1) {
         result = false;
      }

      FontLib.setLanguage(value);
      return result;
   }

   private static void loadLanguageTable() throws IOException {
      FontLib.load(midlet);
      byte[] data = Display2.readResource(517);
      // hasLanguageChoice reads languageCount, so this has to run before it, as startGame does.
      languageCount = FontLib.languageCount(data);
   }

   public static Text getText(int id) {
      return FontLib.getText(id, null);
   }

   public static Text getString(int id, Text target) {
      return FontLib.getText(id, target);
   }

   public static boolean stringsEqual(Text first, Text second) {
      if (first == second) {
         return true;
      } else if (first != null && second != null) {
         return first.compareTo(second) == 0;
      } else {
         return false;
      }
   }

   public static int indexOf(Text text, Text part) {
      if (text != null && part != null) {
         return text.indexOf(part, 0);
      } else {
         return -1;
      }
   }

   /**
    * Each font loads one image resource and one glyph resource, and fonts 1 and 0 share glyph
    * resource 514. Because load activates its font, font 0, loaded last, is the selected one
    * afterwards.
    */
   public static void loadResources() throws IOException {
      fonts[2] = new BitmapFont(2);
      fonts[2].load(515, 516, 1, false);
      fonts[1] = new BitmapFont(1);
      fonts[1].load(513, 514, 1, false);
      fonts[0] = new BitmapFont(0);
      fonts[0].load(512, 514, 1, false);
   }

   public static BitmapFont getFont(int index) {
      return fonts[index];
   }

   private static void updateGame() throws IOException {
      Display2.currentTime();
      int frameDelta = Display2.getFrameDelta();
      // One branch runs per frame: an existing engine is updated, stage 9 creates it, and any
      // lower stage loads one class and advances.
      if (engine != null) {
         engine.update(Display2.currentTime());
      } else if (stage == 9) {
         createEngine();
      } else {
         // Loads one class per frame while the loading bar advances.
         try {
            if (stage == 0) {
               Class.forName("unnamed.Game");
            } else if (stage == 1) {
               Class.forName("unnamed.GameRenderer");
            } else if (stage == 2) {
               Class.forName("unnamed.DialogBox");
            } else if (stage == 3) {
               Class.forName("unnamed.GameState");
            } else if (stage == 4) {
               Class.forName("unnamed.Player");
            } else if (stage == 5) {
               Class.forName("unnamed.TrackView");
            } else if (stage == 6) {
               Class.forName("unnamed.ButtonBar");
            } else if (stage == 7) {
               Class.forName("unnamed.ImageSet");
            } else if (stage == 8) {
               Class.forName("unnamed.BitmapFont");
            }
         } catch (ClassNotFoundException notFound) {
            // A missing class only turns the bar red; the stage still advances and loading carries
            // on.
            loadFailed = true;
         }

         ++stage;
      }

      stopVibrationIfDone();
      repaintRect(null);
   }

   public static void drawLoading(Canvas2 target, int progress, int total) {
      target.fillRect(null, 14348512);
      // The bar is 4 pixels narrower than the screen and 10 pixels high, with its top at half the
      // screen height.
      barRect.set(2, getScreenHeight() >> 1, getScreenWidth() - 4, 10);
      target.drawRect(barRect, 16711680);
      // Multiplying before dividing keeps the fraction: a 236-pixel bar at stage 9 of 22 fills 236
      // * 9 / 22 = 96 pixels.
      barRect.width = barRect.width * progress / total;
      target.fillRect(barRect, loadFailed ? 16711680 : 255);
   }

   private static void drawFrame() {
      if (engine != null) {
         engine.paint(renderer);
      } else {
         // Stage is at most 9 while this branch draws, since the engine exists from then on, so
         // the bar fills at most 9/22 of its width.
         drawLoading(renderer, stage, 22);
      }

   }

   public static void setSoundEnabled(boolean enabled) {
      soundOn = enabled;
      Display2.setSound(enabled);
      if (!soundOn) {
         stopSound();
      }

   }

   public static void playSound(int soundId, int loops) {
      Display2.playTone(loops, soundId, 0);
   }

   public static boolean isPlaying(int id) {
      return Display2.isSoundPlaying();
   }

   public static void preallocate(int soundId, int size) {
      Display2.loadSound(soundId, size);
   }

   public static void setVibrateEnabled(boolean enabled) {
      vibrateEnabled = enabled;
   }

   public static void stopSound() {
      Display2.stopAllSound();
   }

   public static void resetInput() {
      Display2.resetInput();
   }

   public static void vibrate(int duration) {
      if (vibrateEnabled) {
         display.vibrate(duration);
         // A start time is kept only for positive durations; stopVibrationIfDone uses it to end
         // the vibration, and a vibrateStart of 0 means nothing is pending.
         if (duration > 0) {
            vibrateStart = Display2.currentTime();
         }

         vibrateDuration = duration;
      }

   }

   private static void stopVibrationIfDone() {
      // Example: a vibration started at 1000 with duration 300 is stopped at the first check after
      // 1300, and clearing the start time makes this happen once.
      if (vibrateStart > 0 && Display2.currentTime() - vibrateStart > vibrateDuration) {
         vibrate(0);
         vibrateStart = 0;
      }

   }

   /**
    * Reads count big-endian ints from a resource stream into values; the stream is closed even
    * when a read fails.
    */
   public static void readInts(int[] values, int count, int resourceId) throws IOException {
      DataInputStream stream = Display2.openStream(resourceId);

      try {
         for(int index = 0; index < count; ++index) {
            values[index] = stream.readInt();
         }
      } finally {
         stream.close();
      }

   }

   public static void readIntGrid(int[][] values, int rows, int columns, int resourceId) throws IOException {
      DataInputStream stream = Display2.openStream(resourceId);

      try {
         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               values[row][column] = stream.readInt();
            }
         }
      } finally {
         stream.close();
      }

   }

   /**
    * The record holds the magic 4387, version 10, then the GameState.serialize output; it counts
    * as saved only when writeRecord returns 1, and any exception yields false. loadGame checks the
    * same two header ints before deserializing.
    */
   public static boolean storeProgress() throws IOException {
      DataOutputStream stream = null;
      boolean saved = false;

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         stream = new DataOutputStream(buffer);
         stream.writeInt(4387);
         stream.writeInt(10);
         GameState.serialize(stream);
         if (Display2.writeRecord("monopoly_savegame.dat", 1, buffer.toByteArray()) == 1) {
            saved = true;
         }
      } catch (Exception error) {
         return saved;
      } finally {
         Display2.closeStream(stream);
      }

      return saved;
   }

   public static boolean loadGame() {
      DataInputStream stream = null;
      boolean loaded = false;

      try {
         byte[] data;
         if ((data = Display2.readRecord("monopoly_savegame.dat", 1)) != null) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            stream = new DataInputStream(buffer);
            // A record with another magic number or version is ignored without touching GameState.
            if (stream.readInt() != 4387) {
               return false;
            }

            if (stream.readInt() != 10) {
               return false;
            }

            GameState.deserialize(stream);
            loaded = true;
         }
      } catch (Exception error) {
         return loaded;
      } finally {
         Display2.closeStream(stream);
      }

      return loaded;
   }

   /**
    * Defaults: all eight settings true, and every counter and saved value zero.
    */
   private static boolean resetSettings() {
      for(int index = 0; index < 8; ++index) {
         settings[index] = true;
      }

      gamesPlayed = 0;
      gamesWon = 0;

      for(int index = 0; index < 3; ++index) {
         savedValuesA[index] = 0;
         savedValuesB[index] = 0;
      }

      return true;
   }

   public static boolean saveSettings() {
      DataOutputStream stream = null;
      boolean saved = false;

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         stream = new DataOutputStream(buffer);
         // Field order here must match loadSettings exactly: magic, version, games played, games
         // won, three interleaved A/B pairs, then eight booleans.
         stream.writeInt(21074);
         stream.writeInt(6);
         stream.writeInt(gamesPlayed);
         stream.writeInt(gamesWon);

         int index;
         for(index = 0; index < 3; ++index) {
            stream.writeInt(savedValuesA[index]);
            stream.writeInt(savedValuesB[index]);
         }

         for(index = 0; index < 8; ++index) {
            stream.writeBoolean(settings[index]);
         }

         if (Display2.writeRecord("settings.dat", 1, buffer.toByteArray()) == 1) {
            saved = true;
         }
      } catch (Exception error) {
         return saved;
      } finally {
         Display2.closeStream(stream);
      }

      return saved;
   }

   public static boolean loadSettings() {
      DataInputStream stream = null;
      boolean loaded = false;
      int magic = 0;
      int version = 0;

      try {
         byte[] data;
         if ((data = Display2.readRecord("settings.dat", 1)) != null) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            stream = new DataInputStream(buffer);
            magic = stream.readInt();
            version = stream.readInt();
            gamesPlayed = stream.readInt();
            gamesWon = stream.readInt();

            int index;
            for(index = 0; index < 3; ++index) {
               savedValuesA[index] = stream.readInt();
               savedValuesB[index] = stream.readInt();
            }

            for(index = 0; index < 8; ++index) {
               settings[index] = stream.readBoolean();
            }

            loaded = true;
         }
      } catch (Exception error) {
         ;
      } finally {
         Display2.closeStream(stream);
      }

      // A read that failed partway leaves loaded false, so the partly overwritten values are
      // replaced by defaults; a wrong magic or version does the same, and returning false makes
      // startGame write a fresh record.
      if (!loaded || magic != 21074 || version != 6) {
         resetSettings();
         loaded = false;
      }

      return loaded;
   }

   public static Text join(Text first, Text second) {
      // The two texts are joined with a single space between them, e.g. "Go" and "Now" give "Go
      // Now".
      Text spaced = first.appendString(" ");
      return spaced.append(second);
   }

   public static Text joinNumber(Text text, int value) {
      Text spaced = text.appendString(" ");
      return spaced.appendNumber(value);
   }
}
