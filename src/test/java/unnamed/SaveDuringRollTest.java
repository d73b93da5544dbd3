package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game is saved from the pause menu while the dice roll: after Continue the rolled move is
 * carried out and the token stops on the square of the saved dice.
 */
public class SaveDuringRollTest {
   @Test
   public void continueCarriesOutTheSavedRoll() throws Exception {
      Turns.toMainMenu();
      Turns.newGame();
      int target = Turns.diceToSquareForSale();
      Phone.press(Phone.SELECT);
      Phone.waitScreen(39, 2000);
      assertEquals("the dice roll", 1, Turns.engineInt("subState"));

      // Pause menu, Quit game, Yes: saved, on the main menu; then Continue.
      Phone.press(Phone.LEFT_SOFT);
      Thread.sleep(300);
      Turns.quitAndSave();
      Phone.press(Phone.SELECT);

      Turns.toHumanTurn(20000);
      assertEquals(target, ((Integer) Phone.get(Turns.player(0), "position")).intValue());
      assertTrue("the turn goes on after the roll", ((Boolean) Phone.call(Turns.player(0), "triedRoll", new Object[0])).booleanValue());
   }
}
