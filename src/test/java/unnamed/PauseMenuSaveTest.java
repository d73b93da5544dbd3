package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause menu in a game (left soft key): its screens return to it, quit asks first, and yes
 * saves and goes to the main menu, which then offers continue. After the MIDlet is started
 * again, continue brings back the same players, money, owners, positions, turn and house rules.
 */
public class PauseMenuSaveTest {
   private static boolean flag(String name) throws Exception {
      return ((Boolean)Phone.get(Phone.engine(), name)).booleanValue();
   }

   /** Everything continue must bring back, as text. */
   private static String game() throws Exception {
      StringBuffer b = new StringBuffer();
      String[] rules = {"count", "current", "rounds", "startMoney", "auctionMode", "running"};
      for (int i = 0; i < rules.length; i++) {
         b.append(rules[i]).append('=').append(Phone.get("GameState", rules[i])).append(' ');
      }
      Object[] players = (Object[])Phone.get("GameState", "players");
      String[] fields = {"money", "position", "human", "token", "bankrupt", "jailed"};
      for (int i = 0; i < players.length; i++) {
         b.append("\nplayer ").append(i);
         for (int f = 0; f < fields.length; f++) {
            b.append(' ').append(fields[f]).append('=').append(Phone.get(players[i], fields[f]));
         }
      }
      int[] owner = (int[])Phone.get("GameState", "owner");
      int[] level = (int[])Phone.get("GameState", "level");
      b.append("\nowners/houses");
      for (int sq = 0; sq < 40; sq++) {
         b.append(' ').append(owner[sq]).append('/').append(level[sq]);
      }
      return b.toString();
   }

   private static String firstMenuEntry() throws Exception {
      Object menu = Phone.get(Phone.engine(), "secondaryList");
      return Phone.call(menu, "selectedLabel", new Object[0]).toString();
   }

   /** From a (re)start of the MIDlet to its main menu. */
   private static void toMainMenu() throws Exception {
      Phone.waitScreen(0, 20000);
      Phone.pressUntil(Phone.SELECT, 1, 5000);
      Phone.pressUntil(Phone.SELECT, 2, 20000);
      Thread.sleep(300);
   }

   @Test
   public void pauseMenuQuitAsksSavesAndContinueRestoresTheGame() throws Exception {
      Phone.start();
      toMainMenu();
      // Animations off (settings, third row, two steps left), so the computer turns go quicker.
      Phone.press(Phone.RIGHT, 2);
      Phone.pressUntil(Phone.SELECT, 3, 3000);
      Phone.press(Phone.DOWN, 2);
      Phone.press(Phone.LEFT, 2);
      Phone.pressUntil(Phone.LEFT_SOFT, 2, 3000);
      Thread.sleep(300);
      // New game with a house rule changed: start cash one step up.
      Phone.pressUntil(Phone.SELECT, 7, 3000);
      Thread.sleep(300);
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      Phone.press(Phone.DOWN, 3);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.DOWN, 5);
      Phone.press(Phone.SELECT);
      assertEquals(20000, ((Integer)Phone.get("GameState", "startMoney")).intValue());
      Turns.startGame();
      Turns.toHumanTurn(60000);

      // The pause menu; help and settings go back to it, resume closes it.
      Phone.press(Phone.LEFT_SOFT);
      Thread.sleep(300);
      assertTrue("pause menu open", flag("overlayActive") && flag("suspended"));
      Phone.press(Phone.DOWN, 2);
      Phone.pressUntil(Phone.SELECT, 4, 2000);
      Phone.pressUntil(Phone.LEFT_SOFT, 13, 2000);
      assertTrue("back from help is the pause menu", flag("overlayActive") && flag("suspended"));
      Thread.sleep(300);
      Phone.press(Phone.DOWN);
      Phone.pressUntil(Phone.SELECT, 3, 2000);
      Phone.pressUntil(Phone.LEFT_SOFT, 13, 2000);
      assertTrue("back from settings is the pause menu", flag("overlayActive") && flag("suspended"));
      Thread.sleep(300);
      Phone.press(Phone.SELECT);
      assertFalse("resume", flag("overlayActive") || flag("suspended"));

      // Quit asks first: no comes back to the pause menu, yes saves and shows the main menu.
      String before = game();
      Phone.press(Phone.LEFT_SOFT);
      Thread.sleep(300);
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      assertEquals("the question comes first", 13, Phone.screen());
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      assertTrue("no: the pause menu again", flag("overlayActive") && flag("suspended"));
      Turns.quitAndSave();
      assertEquals("continue is offered", "Continue", firstMenuEntry());

      // Exit, start again, continue.
      Phone.press(Phone.LEFT_SOFT);
      Thread.sleep(300);
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      Thread.sleep(1000);
      assertTrue(Phone.destroyed());
      Phone.restart();
      toMainMenu();
      assertEquals("Continue", firstMenuEntry());
      // New game asks first while a game is saved; no keeps the main menu with continue.
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      assertTrue("new game asks", flag("waitingInput"));
      Phone.press(Phone.SELECT);
      Thread.sleep(500);
      assertEquals(2, Phone.screen());
      assertEquals("Continue", firstMenuEntry());
      Phone.press(Phone.SELECT);
      Phone.waitScreen(13, 5000);
      assertEquals(before, game());
   }
}
