package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The main menu's entries: statistics, help, about and more games open and Back returns to the
 * menu; settings changed on screen 3 (and its reset of the records) are applied, saved, and read
 * back after the MIDlet is quit and started again.
 */
public class MenusTest {
   // Main menu entries without a saved game: new game, statistics, settings, more games, help,
   // about, exit. Back to the menu always shows the first one again.
   private static void open(int entry, int screen) throws Exception {
      Thread.sleep(300); // the menu ignores keys while it opens
      Phone.press(Phone.RIGHT, entry);
      Phone.pressUntil(Phone.SELECT, screen, 3000);
   }

   private static void back() throws Exception {
      Phone.pressUntil(Phone.LEFT_SOFT, 2, 3000);
   }

   private static String panelText() throws Exception {
      Vector lines = (Vector)Phone.get(Phone.get(Phone.engine(), "infoPanel"), "lines");
      return lines.toString();
   }

   private static boolean setting(int i) throws Exception {
      return ((boolean[])Phone.get("GameCanvas", "settings"))[i];
   }

   private static int row(int i) throws Exception {
      return ((int[][])Phone.get(Phone.engine(), "menuRows"))[i][3];
   }

   @Test
   public void entriesOpenAndSettingsSurviveARestart() throws Exception {
      Turns.toMainMenu();

      // Statistics show GameState's figures: games played 3 and won 1 make 2 lost.
      Phone.type("GameCanvas").getField("gamesPlayed").setInt(null, 3);
      Phone.type("GameCanvas").getField("gamesWon").setInt(null, 1);
      open(1, 70);
      assertTrue(panelText(), panelText().startsWith("[Games played, -- 3, Games won, -- 1, Games lost, -- 2,"));
      int top = ((Integer)Phone.get(Phone.get(Phone.engine(), "infoPanel"), "top")).intValue();
      Phone.press(Phone.DOWN);
      assertEquals("the statistics scroll", top + 1, ((Integer)Phone.get(Phone.get(Phone.engine(), "infoPanel"), "top")).intValue());
      back();

      open(4, 4);
      String goal = panelText();
      Phone.press(Phone.RIGHT);
      assertEquals("the topic selector moves on", 1, row(0));
      assertFalse("and shows the next topic", goal.equals(panelText()));
      back();

      open(5, 5);
      assertTrue("about shows the JAD's version: " + panelText(), panelText().contains("1.0.0"));
      back();

      open(3, 43);
      Phone.press(Phone.SELECT);
      Phone.waitScreen(2, 2000);

      // Settings: vibration off, animations one step down (some), card twist off.
      open(2, 3);
      assertTrue(setting(3) && setting(5) && setting(6) && setting(7));
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.LEFT);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      assertEquals("the rows show the changes", 0, row(2));
      assertEquals(1, row(3));
      assertEquals(0, row(4));
      // The last row resets the records, after a question.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      assertEquals(0, ((Integer)Phone.get("GameCanvas", "gamesPlayed")).intValue());
      back();
      assertFalse("vibration is applied on leaving", ((Boolean)Phone.get("GameCanvas", "vibrateEnabled")).booleanValue());

      // Exit asks first; yes ends the MIDlet. It starts again with the same record store.
      Thread.sleep(300);
      Phone.press(Phone.LEFT_SOFT);
      Thread.sleep(300);
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      Thread.sleep(1000);
      assertTrue(Phone.destroyed());
      Phone.restart();
      Phone.waitScreen(0, 20000);
      assertFalse("vibration read back off", setting(3));
      assertTrue("animations read back at some", setting(5) && !setting(6));
      assertFalse("card twist read back off", setting(7));
   }
}
