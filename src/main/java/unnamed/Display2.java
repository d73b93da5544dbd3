package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Platform services, all static: resources from the jar by id (images /r/<id>.png, raw data
 * /r/<id>), record stores, the clock, random numbers, key mapping and sound.
 */
public class Display2 {
   private static Random random = new Random();
   // Clock base: currentTime counts ms from here, leaving out time spent suspended.
   private static long clockStart = System.currentTimeMillis();
   private static long suspendedAt;
   private static int lastFrameTime;
   private static int watchdogLimit;
   // Images loaded with the keep flag, by id, so every caller shares one copy.
   private static Hashtable keptImages = new Hashtable();
   private static boolean soundOn = true;
   private static Player player;
   // Sound data by sound id once read, or an empty array when the sound has no resource.
   private static Hashtable sounds = new Hashtable();

   // Called once at the first start, before anything else.
   public static void initPlatform() {
      clockStart = System.currentTimeMillis();
      lastFrameTime = 0;
      random = new Random(clockStart);
   }

   private static InputStream open(String name) throws IOException {
      InputStream in = Display2.class.getResourceAsStream(name);
      if (in == null) {
         throw new IOException("missing resource " + name);
      }
      return in;
   }

   /**
    * Loads image id from /r/<id>.png. With keep set the image is kept, and later loads of the
    * same id with keep set return that copy.
    */
   public static Image loadImage(int id, boolean keep) throws IOException {
      Integer key = new Integer(id);
      if (keep && keptImages.get(key) != null) {
         return (Image) keptImages.get(key);
      }
      Image image = Image.createImage("/r/" + id + ".png");
      if (keep) {
         keptImages.put(key, image);
      }
      return image;
   }

   /**
    * An image set from image imageId and the frame data in resource frameDataId (format in
    * ImageSet). alt names other art for the same frames; -1, the only value in use, means none.
    */
   public static ImageSet loadImageSet(int imageId, int alt, int frameDataId, boolean keep) throws IOException {
      return new ImageSet(loadImage(imageId, keep), readResource(frameDataId));
   }

   // All bytes of the raw resource /r/<id>.
   public static byte[] readResource(int id) throws IOException {
      return readAll(open("/r/" + id), 512);
   }

   private static byte[] readAll(InputStream in, int sizeHint) throws IOException {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream(sizeHint);
         byte[] buffer = new byte[512];
         int n;
         while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }
         return out.toByteArray();
      } finally {
         in.close();
      }
   }

   public static DataInputStream openStream(int id) throws IOException {
      return new DataInputStream(open("/r/" + id));
   }

   // Absolute game clock in ms. It stands still while the platform is suspended.
   public static int currentTime() {
      long now = suspendedAt != 0 ? suspendedAt : System.currentTimeMillis();
      return (int) (now - clockStart);
   }

   // Ms since the previous call (the first call counts from initPlatform).
   public static int getFrameDelta() {
      int now = currentTime();
      int delta = now - lastFrameTime;
      lastFrameTime = now;
      return delta;
   }

   // A random number from 0 to n - 1; 0 when n is not above 0.
   public static int random(int n) {
      return n > 0 ? random.nextInt(n) : 0;
   }

   // Restarts the random numbers from seed, so the same seed gives the same numbers again.
   public static void setSeed(int seed) {
      random.setSeed(seed);
   }

   public static void collectGarbage() {
      System.gc();
   }

   // Applies a changed sound setting at once: the running sound stops.
   public static void refresh() {
      stopPlayer();
   }

   /**
    * Sets the time in ms that start-up may take. MIDP offers no way to watch or end a stalled
    * MIDlet, so the limit is only recorded.
    */
   public static void setWatchdog(int ms) {
      watchdogLimit = ms;
   }

   // The MIDlet is paused: the clock stops and sound stops.
   public static void suspendPlatform() {
      if (suspendedAt == 0) {
         suspendedAt = System.currentTimeMillis();
      }
      stopPlayer();
   }

   // The MIDlet runs again: the clock goes on from where it stopped.
   public static void resumePlatform() {
      if (suspendedAt != 0) {
         clockStart += System.currentTimeMillis() - suspendedAt;
         suspendedAt = 0;
      }
   }

   // Once per frame, before the keys: frees a sound that has ended.
   public static void updatePlatform() {
      if (player != null && player.getState() != Player.STARTED) {
         stopPlayer();
      }
   }

   /**
    * Maps a MIDP key code to (digit key + 1) << 16 | action. Actions: 1 select (key 5), 2 up, 3
    * down, 4 left, 5 right, 13 back, 14 select (fire), 17 left soft key, 18 right soft key. Digit
    * keys 2, 4, 5, 6 and 8 carry their direction too; other digits have no action. 0 means the
    * key is not used.
    */
   public static int translateKey(int rawKey) {
      if (rawKey >= Canvas.KEY_NUM0 && rawKey <= Canvas.KEY_NUM9) {
         int digit = rawKey - Canvas.KEY_NUM0;
         int action = 0;
         if (digit == 2) {
            action = 2;
         } else if (digit == 8) {
            action = 3;
         } else if (digit == 4) {
            action = 4;
         } else if (digit == 6) {
            action = 5;
         } else if (digit == 5) {
            action = 1;
         }
         return (digit + 1) << 16 | action;
      }
      if (rawKey == -6 || rawKey == -21) {
         return 17;
      }
      if (rawKey == -7 || rawKey == -22) {
         return 18;
      }
      if (rawKey == -8) {
         return 13;
      }
      int gameAction = 0;
      try {
         gameAction = GameCanvas.instance.getGameAction(rawKey);
      } catch (IllegalArgumentException unknownKey) {
         return 0;
      }
      if (gameAction == Canvas.UP) {
         return 2;
      } else if (gameAction == Canvas.DOWN) {
         return 3;
      } else if (gameAction == Canvas.LEFT) {
         return 4;
      } else if (gameAction == Canvas.RIGHT) {
         return 5;
      } else if (gameAction == Canvas.FIRE) {
         return 14;
      }
      return 0;
   }

   // Turns sound on or off; off stops the running sound.
   public static void setSound(boolean on) {
      soundOn = on;
      if (!on) {
         stopPlayer();
      }
   }

   public static void stopAllSound() {
      stopPlayer();
   }

   private static void stopPlayer() {
      if (player != null) {
         try {
            player.close();
         } catch (Exception ignored) {
         }
         player = null;
      }
   }

   /**
    * Reads the data of sound soundId (MIDI resource /r/sound<id>.mid) ahead of its first play,
    * into a buffer of about size bytes. A sound without a resource stays silent.
    */
   public static void loadSound(int soundId, int size) {
      Integer key = new Integer(soundId);
      if (sounds.get(key) != null) {
         return;
      }
      byte[] data = new byte[0];
      InputStream in = Display2.class.getResourceAsStream("/r/sound" + soundId + ".mid");
      if (in != null) {
         try {
            data = readAll(in, size);
         } catch (IOException unreadable) {
            data = new byte[0];
         }
      }
      sounds.put(key, data);
   }

   /**
    * Plays sound soundId in place of any running sound: loops 0 plays it once, -1 repeats it
    * until stopped, n > 0 plays it n times. flags is 0, the only value in use: play plainly. Any
    * failure of the phone's player leaves silence.
    */
   public static void playTone(int loops, int soundId, int flags) {
      if (!soundOn) {
         return;
      }
      loadSound(soundId, 512);
      byte[] data = (byte[]) sounds.get(new Integer(soundId));
      if (data.length == 0) {
         return;
      }
      stopPlayer();
      try {
         player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
         player.realize();
         player.setLoopCount(loops == 0 ? 1 : loops);
         player.start();
      } catch (Exception failed) {
         stopPlayer();
      }
   }

   // True while a sound is playing.
   public static boolean isSoundPlaying() {
      return player != null && player.getState() == Player.STARTED;
   }

   // Drops keys that are waiting, so nothing queued before a pause or resume is handled after it.
   public static void resetInput() {
      GameCanvas.clearKeyQueue();
   }

   // Record rec of record store name, or null when there is none.
   public static byte[] readRecord(String name, int rec) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, false);
         return store.getRecord(rec);
      } catch (Exception none) {
         return null;
      } finally {
         closeStore(store);
      }
   }

   /**
    * Writes data as record rec of record store name, creating the store and any records before
    * rec. Returns 1 on success and 0 on failure.
    */
   public static int writeRecord(String name, int rec, byte[] data) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, true);
         while (store.getNextRecordID() <= rec) {
            store.addRecord(null, 0, 0);
         }
         store.setRecord(rec, data, 0, data.length);
         return 1;
      } catch (Exception failed) {
         return 0;
      } finally {
         closeStore(store);
      }
   }

   private static void closeStore(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
         }
      }
   }

   // Closes out; null is allowed.
   public static void closeStream(DataOutputStream out) {
      if (out != null) {
         try {
            out.close();
         } catch (IOException ignored) {
         }
      }
   }

   // Closes in; null is allowed.
   public static void closeStream(DataInputStream in) {
      if (in != null) {
         try {
            in.close();
         } catch (IOException ignored) {
         }
      }
   }

   // Swaps the two bytes of v.
   public static short swapShort(short v) {
      return (short) ((v & 255) << 8 | (v >> 8 & 255));
   }
}
