package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Auction (screen 28) as a user plays it: the human lets a square go, the computer bids half its
 * price and, alone in the auction, wins it and pays; the turn goes on.
 */
public class AuctionScreenTest {
   @Test
   public void aDeclinedSquareGoesToTheComputersBid() throws Exception {
      Deals.newGame();
      int[] owner = Deals.board("owner");
      owner[3] = -1;
      int money0 = Turns.money(0);
      int money1 = Turns.money(1);
      Turns.set("GameState", "random", new Deals.Dice(1, 2));
      Turns.firstEntry();
      Turns.toHumanTurn(20000);
      assertEquals(3, ((Integer) Phone.get(Turns.player(0), "position")).intValue());
      Phone.press(Phone.DOWN, 2);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      assertTrue("text 217: auction it?", Turns.shows(217));
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      Phone.waitScreen(28, 2000);
      assertEquals("the player who let it go does not bid", -1, Turns.rules("bidStateOf", 0));
      long end = System.currentTimeMillis() + 10000;
      while (Phone.screen() == 28 && System.currentTimeMillis() < end) {
         if (Turns.waiting()) {
            Thread.sleep(300);
            Phone.press(Phone.SELECT);
         }
         Thread.sleep(50);
      }
      Phone.waitScreen(13, 3000);
      assertEquals(1, owner[3]);
      assertEquals(money1 - 300, Turns.money(1));
      assertEquals(money0, Turns.money(0));
      Deals.assertMoneyShown(1);

      // The turn goes on, and its board view shows the human's squares, not the last bidder's.
      Thread.sleep(400);
      Phone.press(Phone.DOWN, 2);
      Phone.press(Phone.SELECT);
      Phone.waitScreen(24, 2000);
      assertEquals(0, Turns.engineInt("hoverSlot"));
   }
}
