package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Board view (screen 24) and property info (screen 25) as a user plays them: a house on each
 * square of a whole group, paid on confirming, then a mortgage from the board view.
 */
public class BoardViewTest {
   @Test
   public void propertyInfoBuildsEvenlyAndTheBoardViewMortgages() throws Exception {
      Deals.newGame();
      int[] owner = Deals.board("owner");
      owner[1] = 0;
      owner[3] = 0;
      owner[6] = 0;
      int money = Turns.money(0);
      Phone.press(Phone.DOWN, 2);
      Phone.press(Phone.SELECT);
      Phone.waitScreen(24, 2000);
      Deals.pressTo(Phone.LEFT, "focusSlot", 1);
      assertEquals("the board view shows the player of the turn", 0, Turns.engineInt("hoverSlot"));
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      Phone.press(Phone.SELECT);
      Phone.waitScreen(25, 2000);
      Phone.press(Phone.UP);
      Phone.press(Phone.UP);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.UP);
      assertEquals("one house each: the second on square 1 waits for square 3", 1000, Turns.rules("pendingCost", -1));
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      assertTrue("text 205: buy the buildings", Turns.shows(205));
      Phone.press(Phone.SELECT);
      Phone.waitScreen(24, 2000);
      int[] level = Deals.board("level");
      assertEquals(1, level[1]);
      assertEquals(1, level[3]);
      assertEquals(money - 1000, Turns.money(0));
      Deals.assertMoneyShown(0);

      // The square's menu opens again after the purchase; Back closes it.
      Phone.press(Phone.LEFT_SOFT);
      Deals.pressTo(Phone.LEFT, "focusSlot", 6);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      assertTrue("text 193: mortgaged, you get", Turns.shows(193));
      assertTrue(Deals.mortgaged(6));
      assertEquals(money - 1000 + 500, Turns.money(0));
      Deals.assertMoneyShown(0);
   }
}
