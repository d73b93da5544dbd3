package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A human turn with the animations on: the roll plays the dice and the walk in the close-up
 * (three times faster while select is held), the token stops on the square of the dice, and the
 * player buys it.
 */
public class HumanTurnTest {
   @Test
   public void rollWalkAndBuy() throws Exception {
      Turns.toMainMenu();
      Turns.newGame();

      // Dice that bring the token to a square that is for sale, without doubles.
      int from = ((Integer) Phone.get(Turns.player(0), "position")).intValue();
      int target = Turns.diceToSquareForSale();
      assertTrue(target >= 0);
      int money = Turns.money(0);

      Phone.press(Phone.SELECT);
      Phone.waitScreen(39, 2000);
      assertEquals("the dice", 1, Turns.engineInt("subState"));
      Turns.hold(Phone.SELECT);
      long end = System.currentTimeMillis() + 8000;
      while (Turns.engineInt("subState") != 3 && System.currentTimeMillis() < end) {
         Thread.sleep(10);
      }
      assertEquals("the walk", 3, Turns.engineInt("subState"));
      Thread.sleep(50);
      int timer = Turns.engineInt("timer");
      long start = System.currentTimeMillis();
      Thread.sleep(300);
      int walked = timer - Turns.engineInt("timer");
      long passed = System.currentTimeMillis() - start;
      assertTrue("held select speeds the walk up: " + walked + " ms in " + passed, walked > passed * 2);
      Turns.release(Phone.SELECT);

      Turns.toHumanTurn(10000);
      assertEquals(target, ((Integer) Phone.get(Turns.player(0), "position")).intValue());
      assertEquals((from + Turns.rules("diceTotal", -1)) % 40, target);
      // The close-up is centred on the square, read on the game's thread: painting rewrites wx..wh.
      final Object track = Phone.get(Turns.engine(), "track");
      final Integer square = Integer.valueOf(target);
      String[] centre = Phone.onGameThread(new Callable<String[]>() {
         public String[] call() throws Exception {
            Phone.call(track, "worldRect", new Object[] {square});
            int x = ((Integer) Phone.get(track, "wx")).intValue() + ((Integer) Phone.get(track, "ww")).intValue() / 2;
            int y = ((Integer) Phone.get(track, "wy")).intValue() + ((Integer) Phone.get(track, "wh")).intValue() / 2;
            return new String[] {x + "," + y, Phone.get(track, "camX") + "," + Phone.get(track, "camY")};
         }
      });
      assertEquals(centre[0], centre[1]);

      // The menu offers the deed first, then buying.
      assertTrue(((Boolean) Phone.call("GameState", "hasUnpaid", new Object[0])).booleanValue());
      Phone.press(Phone.DOWN);
      Phone.press(Phone.SELECT);
      Thread.sleep(400);
      assertTrue(Turns.question());
      Phone.press(Phone.SELECT);
      Thread.sleep(400);
      assertEquals(0, Turns.rules("ownerOf", target));
      assertEquals(money - Turns.rules("priceOf", target), Turns.money(0));
      assertFalse(((Boolean) Phone.call("GameState", "hasUnpaid", new Object[0])).booleanValue());
      assertEquals(13, Phone.screen());
   }
}
