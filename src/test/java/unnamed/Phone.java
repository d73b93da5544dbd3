package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the built JAD in MicroEmulator headless, presses the phone's keys, and reads
 * the game's state. The MIDlet's classes live in the emulator's own class loader, so state is read
 * by reflection through that loader.
 */
public final class Phone {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   private Phone() {
   }

   /** Starts the MIDlet from the JAD that the build wrote (system property midlet.jad). */
   public static void start() {
      String jad = System.getProperty("midlet.jad", "target/game.jad");
      Headless.main(new String[] {"--rms", "memory", "file://" + new java.io.File(jad).getAbsolutePath()});
   }

   /** Starts the MIDlet again in the same emulator, keeping its record store (after it has ended). */
   public static void restart() {
      loader = null;
      ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
   }

   /** Runs job on the game's own thread, where painting also runs, and returns its result. */
   public static <T> T onGameThread(Callable<T> job) throws Exception {
      FutureTask<T> task = new FutureTask<T>(job);
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(task);
      return task.get();
   }

   public static void press(int key) throws InterruptedException {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
      Thread.sleep(100);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
      Thread.sleep(150);
   }

   public static void press(int key, int times) throws InterruptedException {
      for (int i = 0; i < times; i++) {
         press(key);
      }
   }

   private static ClassLoader loader;

   /** A game class, from the MIDlet's loader (kept, so state can still be read after the MIDlet ends). */
   public static Class type(String name) throws Exception {
      if (loader == null) {
         loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      }
      return loader.loadClass("unnamed." + name);
   }

   /** A static field of a game class, or a field of the object given. */
   public static Object get(Object target, String name) throws Exception {
      Class c = target instanceof String ? type((String)target) : target.getClass();
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target instanceof String ? null : target);
   }

   /** Calls a public static or instance method by name (the first one with that name and arity). */
   public static Object call(Object target, String name, Object[] args) throws Exception {
      Class c = target instanceof String ? type((String)target) : target.getClass();
      Method[] methods = c.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
         if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
            methods[i].setAccessible(true);
            return methods[i].invoke(target instanceof String ? null : target, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   public static Object engine() throws Exception {
      return get("GameCanvas", "engine");
   }

   public static int screen() throws Exception {
      Object engine = engine();
      return engine == null ? -1 : ((Integer)get(engine, "screenId")).intValue();
   }

   /** Waits until the game shows the screen, or fails after the timeout. */
   public static void waitScreen(int id, long timeoutMs) throws Exception {
      long end = System.currentTimeMillis() + timeoutMs;
      while (screen() != id) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("screen " + id + " not reached; still on " + screen());
         }
         Thread.sleep(50);
      }
   }

   /** Presses the key again and again (dialogs ignore keys while they open) until the screen shows. */
   public static void pressUntil(int key, int id, long timeoutMs) throws Exception {
      long end = System.currentTimeMillis() + timeoutMs;
      while (screen() != id) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("screen " + id + " not reached; still on " + screen());
         }
         press(key);
         Thread.sleep(200);
      }
   }

   public static boolean destroyed() throws Exception {
      return ((Boolean)get("GameCanvas", "finished")).booleanValue();
   }
}
