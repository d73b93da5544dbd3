/*
 * Plays a trade through key presses on the running game, reading and writing GameState by
 * reflection through the Turns, Deals and Phone helpers. The first half sets the owners of squares
 * 1 and 3, sends an offer, takes the computer's counter and checks the money and owners that
 * follow. The second half rigs the dice, passes the turn and rejects the computer's own offer. It
 * then checks that nothing moved and that the refusal was stamped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Trade (screen 23) as a user plays it: an offer to the computer, which asks for more and then
 * takes it; later the computer's own offer (a forced trade from its turn) is refused.
 */
public class TradeScreenTest {
   @Test
   public void theComputerCountersThenAcceptsAndItsOwnOfferIsRefused() throws Exception {
      Deals.newGame();
      int[] owner = Deals.board("owner");
      owner[1] = 0;
      owner[3] = 1;
      int money0 = Turns.money(0);
      int money1 = Turns.money(1);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.SELECT);
      Phone.waitScreen(23, 2000);
      assertEquals("two players: the partner is set, the balance comes first", 1, Turns.engineInt("tradeStep"));
      Phone.press(Phone.RIGHT, 3);
      assertEquals(300, Turns.rules("getOffer", -1));
      Phone.press(Phone.SELECT);
      Phone.press(Phone.SELECT);
      Deals.pressTo(Phone.RIGHT, "selected", 43);
      Phone.press(Phone.SELECT);
      Deals.pressTo(Phone.DOWN, "selected", 0);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      assertTrue("text 163: offer this trade?", Turns.shows(163));
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      assertTrue("text 161: sent back with a higher balance", Deals.shows(161));
      assertEquals(600, Turns.rules("getOffer", -1));
      // Taking the counter moves the 600 balance from player 0 to player 1 and swaps squares 1 and
      // 3.
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      assertTrue("text 158: accepted", Deals.shows(158));
      assertEquals(1, owner[1]);
      assertEquals(0, owner[3]);
      assertEquals(money0 - 600, Turns.money(0));
      assertEquals(money1 + 600, Turns.money(1));
      Phone.press(Phone.SELECT);
      Phone.waitScreen(13, 3000);
      Deals.assertMoneyShown(0);

      // Now the computer lacks square 3 for its group. The human throws 4 + 6 (just visiting)
      // and ends the turn; the computer's turn opens with its offer.
      Turns.set("GameState", "random", new Deals.Dice(4, 6));
      Thread.sleep(300);
      Turns.firstEntry();
      Turns.toHumanTurn(20000);
      // Cash is read again after the computer's turns, so the check after the rejection compares
      // against these values.
      money0 = Turns.money(0);
      money1 = Turns.money(1);
      Turns.firstEntry();
      Phone.waitScreen(23, 10000);
      assertEquals(-900, Turns.rules("getOffer", -1));
      // offered[3] shows that square 3 is part of the computer's offer.
      assertTrue(((boolean[]) Phone.get("GameState", "offered"))[3]);
      assertEquals("the cursor is on Reject", 10, Turns.engineInt("selected"));
      Thread.sleep(300);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      assertTrue("text 160: cancelled", Deals.shows(160));
      Phone.press(Phone.SELECT);
      // Waits up to 5 seconds for the trade screen to close before checking that square 3 and
      // player 0's cash are unchanged.
      long end = System.currentTimeMillis() + 5000;
      while (Phone.screen() == 23 && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertEquals(0, owner[3]);
      assertEquals(money0, Turns.money(0));
      // refused[3] holds the current round, as after rejectTrade in the rules test.
      assertEquals(((Integer) Phone.get("GameState", "rounds")).intValue(), ((int[]) Phone.get("GameState", "refused"))[3]);
   }
}
