package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The MIDlet's life: pauseApp/startApp and hiding/showing the canvas stop and restart the game
 * where it was; a save record with a wrong header is refused; an exception in the frame loop
 * shows the error alert, and dismissing it ends the MIDlet.
 */
public class LifecycleTest {
   private static int clock() throws Exception {
      return ((Integer)Phone.call("Display2", "currentTime", new Object[0])).intValue();
   }

   private static boolean suspended() throws Exception {
      return ((Boolean)Phone.get("GameCanvas", "suspended")).booleanValue();
   }

   private static String entry() throws Exception {
      return Phone.call(Phone.get(Phone.engine(), "secondaryList"), "selectedLabel", new Object[0]).toString();
   }

   /** Paused: the clock stands still and keys are ignored; resumed: both go on. */
   private static void pauseAndResume(Runnable pause, Runnable resume) throws Exception {
      String before = entry();
      pause.run();
      Thread.sleep(300);
      assertTrue(suspended());
      int stopped = clock();
      Phone.press(Phone.RIGHT);
      Thread.sleep(300);
      assertEquals("the clock stands still", stopped, clock());
      resume.run();
      Thread.sleep(300);
      assertFalse(suspended());
      assertTrue("the clock goes on", clock() > stopped);
      assertEquals("keys while paused are dropped", before, entry());
      Phone.press(Phone.RIGHT);
      Thread.sleep(400);
      assertFalse("keys work again", before.equals(entry()));
   }

   @Test
   public void pauseResumeSaveHeaderAndErrorAlert() throws Exception {
      Turns.toMainMenu();
      Thread.sleep(300);

      pauseAndResume(new Runnable() {
         public void run() {
            MIDletBridge.getMIDletAccess().pauseApp();
         }
      }, new Runnable() {
         public void run() {
            try {
               MIDletBridge.getMIDletAccess().startApp();
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      });
      final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
      final Displayable canvas = display.getCurrent();
      pauseAndResume(new Runnable() {
         public void run() {
            display.setCurrent(new Form("other"));
         }
      }, new Runnable() {
         public void run() {
            display.setCurrent(canvas);
         }
      });

      // A save record is read only when its header (magic 4387, version 10) matches; a refused
      // record leaves the game state as it was.
      Object[] no = new Object[0];
      assertEquals(Boolean.TRUE, Phone.call("GameCanvas", "storeProgress", no));
      byte[] record = (byte[])Phone.call("Display2", "readRecord", new Object[] {"monopoly_savegame.dat", Integer.valueOf(1)});
      Object player = ((Object[])Phone.get("GameState", "players"))[0];
      Object money = Phone.get(player, "money");
      int[] headerBytes = {3, 7};
      for (int i = 0; i < headerBytes.length; i++) {
         byte[] bad = (byte[])record.clone();
         bad[headerBytes[i]] ^= 1;
         Phone.call("Display2", "writeRecord", new Object[] {"monopoly_savegame.dat", Integer.valueOf(1), bad});
         player.getClass().getDeclaredField("money").setInt(player, 1234);
         assertEquals("wrong header byte " + headerBytes[i], Boolean.FALSE, Phone.call("GameCanvas", "loadGame", no));
         assertEquals(Integer.valueOf(1234), Phone.get(player, "money"));
      }
      Phone.call("Display2", "writeRecord", new Object[] {"monopoly_savegame.dat", Integer.valueOf(1), record});
      assertEquals(Boolean.TRUE, Phone.call("GameCanvas", "loadGame", no));
      assertEquals(money, Phone.get(player, "money"));

      // An exception in a frame (the dice images gone, which the main menu's frames tick but do
      // not paint) shows the error alert; its OK ends the MIDlet.
      java.lang.reflect.Field dice = Phone.engine().getClass().getDeclaredField("numberFont");
      dice.setAccessible(true);
      dice.set(Phone.engine(), null);
      Thread.sleep(300);
      assertTrue(display.getCurrent() instanceof Alert);
      assertEquals("Error (1)", ((Alert)display.getCurrent()).getTitle());
      assertFalse(Phone.destroyed());
      Vector buttons = DeviceFactory.getDevice().getButtons();
      J2SEInputMethod input = (J2SEInputMethod)DeviceFactory.getDevice().getInputMethod();
      for (int i = 0; i < buttons.size(); i++) {
         J2SEButton button = (J2SEButton)buttons.elementAt(i);
         if (button.getName().equals("SOFT2")) {
            input.buttonPressed(button, '\0');
            input.buttonReleased(button, '\0');
         }
      }
      Thread.sleep(500);
      assertTrue("dismissing the alert ends the MIDlet", Phone.destroyed());
   }
}
