package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A human whom the 1,000 tax leaves in debt, and who ends the turn instead of raising the money,
 * goes bankrupt to the bank: its square leaves it, and with only the computer left the game is
 * over.
 */
public class DebtAtEndOfTurnTest {
   @Test
   public void endingTheTurnInDebtIsBankruptcy() throws Exception {
      Deals.newGame();
      Object human = Turns.player(0);
      Turns.setRules("owner", 39, 0);
      Turns.set(human, "money", Integer.valueOf(100));
      Turns.set(human, "position", Integer.valueOf(34));
      Turns.set("GameState", "random", new Deals.Dice(1, 3));
      Phone.press(Phone.SELECT);
      Turns.toHumanTurn(10000);
      assertEquals(38, ((Integer) Phone.get(human, "position")).intValue());
      assertTrue("in debt", Turns.money(0) < 0);

      // End turn, above the preselected Raise money.
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      Turns.toHumanTurn(20000);
      assertEquals("game over", 38, Phone.screen());
      assertTrue(((Boolean) Phone.get(human, "bankrupt")).booleanValue());
      assertTrue("the square left the bankrupt player", Turns.rules("ownerOf", 39) != 0);
      assertEquals("the winner", 1, Turns.rules("currentPlayer", -1));
   }
}
