package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New-game setup on screen 7 as a user does it: two players on one token is refused with its
 * message, then a human and a computer roll for the order and the game starts on the human's turn.
 */
public class NewGameTest {
   @Test
   public void setupRefusesASharedTokenThenStartsTheGame() throws Exception {
      Turns.toMainMenu();
      // Animations off (as in the settings), so a computer that starts is done fast.
      boolean[] settings = (boolean[]) Phone.get("GameCanvas", "settings");
      settings[5] = false;
      settings[6] = false;
      Phone.press(Phone.SELECT);
      Phone.waitScreen(7, 3000);
      assertEquals(0, Turns.engineInt("phase"));

      Turns.twoPlayers();
      // Player 2 takes player 1's token.
      Turns.cursorTo(4);
      Phone.press(Phone.LEFT);
      Turns.cursorTo(0);
      Phone.press(Phone.SELECT);
      assertTrue(Turns.waiting());
      assertTrue("text 80: each player needs a different token", Turns.shows(80));
      assertEquals(0, Turns.engineInt("phase"));
      Thread.sleep(300);
      Phone.press(Phone.SELECT);
      assertFalse(Turns.waiting());

      Turns.cursorTo(4);
      Phone.press(Phone.RIGHT);
      Turns.cursorTo(0);
      Phone.press(Phone.SELECT);
      assertEquals("the order roll", 2, Turns.engineInt("phase"));
      assertEquals(2, Turns.rules("playerCount", -1));
      assertTrue(((Boolean) Phone.get(Turns.player(0), "human")).booleanValue());
      assertFalse(((Boolean) Phone.get(Turns.player(1), "human")).booleanValue());
      assertEquals(1, ((Integer) Phone.get(Turns.player(1), "token")).intValue());
      Phone.press(Phone.SELECT);
      assertEquals(3, Turns.engineInt("phase"));
      int first = ((int[][]) Phone.get(Turns.engine(), "menuRows"))[14][1];
      Phone.press(Phone.SELECT);
      Turns.waitForFirstTurn();
      assertTrue(((Boolean) Phone.get("GameState", "running")).booleanValue());
      assertEquals("the winner of the order roll starts", first, Turns.rules("currentPlayer", -1));
      Turns.toHumanTurn(30000);
      assertEquals(0, Turns.rules("currentPlayer", -1));
   }
}
