package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The computer plays its own turns until it cannot pay and goes bankrupt, and game over shows.
 * To get there fast the animations are off (as in the settings), the computer has no money and
 * the human owns every square for sale; the bankruptcy itself comes from the rules.
 */
public class ComputerTurnsTest {
   static final int[] FOR_SALE = {1, 3, 5, 6, 8, 9, 11, 12, 13, 14, 15, 16, 18, 19, 21, 23, 24, 25, 26, 27, 28, 29, 31, 32, 34,
         35, 37, 39};

   @Test
   public void theComputerPlaysUntilItIsBankruptAndTheGameIsOver() throws Exception {
      Deals.newGame();
      for (int i = 0; i < FOR_SALE.length; i++) {
         Turns.setRules("owner", FOR_SALE[i], 0);
      }
      Turns.set(Turns.player(1), "money", Integer.valueOf(0));

      // The human rolls and ends its turns (answering yes when jailed); the rest is answered.
      long end = System.currentTimeMillis() + 90000;
      while (Phone.screen() != 38) {
         assertTrue("no game over", System.currentTimeMillis() < end);
         Turns.firstEntry();
         Turns.toHumanTurn(30000);
      }
      Thread.sleep(300);
      assertTrue(Turns.waiting());
      assertTrue(((Boolean) Phone.get(Turns.player(1), "bankrupt")).booleanValue());
      assertEquals(0, Turns.money(1));
      assertEquals("the winner", 0, Turns.rules("currentPlayer", -1));
      assertTrue(Turns.shows(42));
      Phone.press(Phone.SELECT);
      Phone.waitScreen(2, 3000);
   }
}
