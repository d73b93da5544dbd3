/*
 * Tests the game's turn rules by calling GameState directly, with no emulator and no key presses.
 * Before each test a fresh two-player game is built with fixed house rules, and player 0 has the
 * turn. The tests then write the static owner, level, mortgaged and deck arrays, place player 0,
 * and call landingResult, cardResult, movePlayer or the jail methods, checking the result codes
 * and the money that changes hands. Dice rolls are scripted by swapping GameState.random for a
 * Dice instance. GameState is static and shared, so any test with several scenarios calls newGame
 * again between them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that a turn rests on, called directly in the test JVM with the board, rent and card
 * tables of the game's resources: rent, square 0, jail, bankruptcy. Squares used: 1 and 3 (group
 * 1, houses cost 500), 5/15/25/35 stations, 12/28 utilities, 4 income tax, 7 Fortune, 10 jail, 38
 * wealth tax (1000), 39 (rent with a hotel 20000).
 */
public class GameStateRulesTest {
   /** Dice that throw the given values, then random ones. */
   static class Dice extends Random {
      /**
       * Die faces to return in order, each 1 to 6.
       */
      int[] values;
      /**
       * Index of the next scripted face; once it passes the end, rolls are random again.
       */
      int next;

      Dice(int[] values) {
         this.values = values;
      }

      public int nextInt(int n) {
         // Only six-sided requests use the script. The face is returned minus one to fit
         // nextInt(6)'s range of 0 to 5, so a scripted 4 comes back as 3.
         return n == 6 && next < values.length ? values[next++] - 1 : super.nextInt(n);
      }
   }

   /**
    * Re-read after every newGame, because the player objects may be replaced.
    */
   Player p0;
   Player p1;

   @BeforeClass
   public static void loadTables() throws Exception {
      // No host: the tables come from the class path, the save record is missing.
      GameState.init(null, null);
   }

   /** Two players with the default house rules; player 0 has the turn. */
   @Before
   public void newGame() {
      // The tests rely on these values. With start money 15000 and salary 2000, passing square 0
      // leaves 17000, and the hotel sits at level 5.
      GameState.setAuctionState(2);
      GameState.setHotelLevel(5);
      GameState.setBonus(0);
      GameState.setStartingMoney(15000);
      GameState.setSalary(2000);
      GameState.setLimitedBuildings(false);
      GameState.setDeedsDealt(0);
      GameState.setFreeParking(true);
      GameState.setPlayerCount(2);
      GameState.setStartPlayer(0);
      // These settings are written before newGame, and beginRound then hands the turn to start
      // player 0.
      GameState.newGame();
      GameState.beginRound();
      p0 = GameState.getPlayer(0);
      p1 = GameState.getPlayer(1);
   }

   static void roll(int a, int b) {
      // A new Dice each call, so exactly two faces are scripted per roll.
      GameState.random = new Dice(new int[] {a, b});
      GameState.rollDice(true);
   }

   /** Player 0 lands on sq; returns what player 0 paid. */
   int landOn(int sq) {
      // The position is set directly, so there is no walk and no salary for passing square 0.
      p0.position = sq;
      int before = p0.money;
      GameState.landingResult();
      // Positive when player 0 paid, negative if it was paid.
      return before - p0.money;
   }

   @Test
   public void rentGrowsWithTheWholeGroupAndItsBuildings() {
      GameState.owner[1] = 1;
      assertEquals(20, landOn(1));
      assertEquals(15020, p1.money);
      GameState.owner[3] = 1;
      // Square 1 alone charges 20; owning both squares of the group with no houses doubles it to
      // 40.
      assertEquals("whole group, no houses: double", 40, landOn(1));
      GameState.level[1] = 1;
      assertEquals(100, landOn(1));
      GameState.level[1] = 4;
      assertEquals(1600, landOn(1));
      GameState.level[1] = 5;
      assertEquals("hotel", 2500, landOn(1));
      GameState.setHotelLevel(4);
      GameState.level[1] = 4;
      // With the hotel level lowered to 4, level 4 charges the hotel rent of 2500 instead of the
      // four-house 1600.
      assertEquals("house rule: the hotel is the fourth building", 2500, landOn(1));
      GameState.mortgaged[1] = true;
      assertEquals(0, landOn(1));
      GameState.owner[1] = 0;
      GameState.mortgaged[1] = false;
      assertEquals("own square", 0, landOn(1));
      GameState.owner[1] = -1;
      assertEquals(0, landOn(1));
      assertTrue("a free square waits for the purchase decision", GameState.hasUnpaid());
   }

   @Test
   public void stationsCountTheOwnedOnesAndUtilitiesTheDice() {
      int[] stations = {5, 15, 25, 35};
      int[] rents = {250, 500, 1000, 2000};
      for (int i = 0; i < 4; i++) {
         GameState.owner[stations[i]] = 1;
         // Each station added doubles the rent, from 250 for one station to 2000 for four.
         assertEquals(rents[i], landOn(5));
      }
      roll(3, 4);
      GameState.owner[12] = 1;
      // The scripted roll is 3 + 4 = 7, so one utility charges 4 × 7 × 10 = 280.
      assertEquals("one utility: 4 x dice", 4 * 7 * 10, landOn(12));
      GameState.owner[28] = 1;
      assertEquals("both: 10 x dice", 10 * 7 * 10, landOn(28));

      // Fortune card 8 sends player 0 from 7 to the nearest station, which pays double.
      GameState.owner[25] = -1;
      GameState.owner[35] = -1;
      // Puts card 8 on top of the Fortune deck at its current head.
      GameState.deck[0][GameState.deckHead[0]] = 8;
      p0.position = 7;
      assertEquals(3, GameState.landingResult());
      assertEquals(7, GameState.cardResult());
      GameState.movePlayer();
      assertEquals(15, p0.position);
      int before = p0.money;
      assertEquals(2, GameState.landingResult());
      // Player 1 owns stations 5 and 15, so the rent is 500, and the card doubles it to 1000.
      assertEquals(2 * 500, before - p0.money);
   }

   @Test
   public void squareZeroPaysOnPassingAndMoreOnStopping() {
      p0.position = 38;
      roll(1, 2);
      GameState.movePlayer();
      assertEquals(1, p0.position);
      // From 38 a roll of 3 reaches 1, and the salary adds 2000 to 15000.
      assertEquals(17000, p0.money);
      assertTrue(p0.passedGo());
      assertEquals(2000, GameState.pendingGain());
      assertEquals(0, GameState.goBonus());

      GameState.setBonus(-1);
      p0.position = 37;
      roll(1, 2);
      GameState.movePlayer();
      assertEquals(0, p0.position);
      // Bonus -1 doubles the pay for stopping on square 0: 17000 + 4000.
      assertEquals("double pay for stopping on Start", 21000, p0.money);
      assertEquals(4000, GameState.goBonus());

      GameState.setBonus(2500);
      GameState.deck[0][GameState.deckHead[0]] = 1;
      p0.position = 7;
      GameState.landingResult();
      assertEquals("advance to Start", 6, GameState.cardResult());
      GameState.movePlayer();
      assertEquals(0, p0.position);
      // A bonus of 2500 is added on top of the single salary instead of the doubled pay.
      assertEquals(21000 + 2000 + 2500, p0.money);

      // Moving back and being sent to jail pass square 0 with no pay.
      GameState.deck[0][GameState.deckHead[0]] = 7;
      p0.position = 7;
      GameState.landingResult();
      assertEquals(9, GameState.cardResult());
      assertEquals(4, p0.position);
      assertFalse(p0.passedGo());
      p0.position = 30;
      assertEquals(6, GameState.landingResult());
      assertTrue(p0.mustGoToJail());
      p0.goToJail();
      assertEquals(10, p0.position);
      // Money stays at 25500 through the backward move and the trip to jail.
      assertEquals(25500, p0.money);
   }

   /** Player 0 sits in jail and starts its next turn there. */
   void jailAndWait() {
      p0.goToJail();
      // Two players: the first beginRound passes the turn to player 1, the second brings it back
      // to player 0.
      GameState.beginRound();
      GameState.beginRound();
      assertEquals(0, GameState.currentPlayer());
      assertTrue(p0.inJail());
   }

   @Test
   public void jailIsLeftByFineCardDoublesOrAfterTheThirdTry() {
      jailAndWait();
      p0.leaveJail(false);
      assertFalse("paid", p0.inJail());
      // Fine 500: 15000 − 500.
      assertEquals(14500, p0.money);
      assertEquals(500, GameState.taxAmount());

      jailAndWait();
      p0.cards[1] = true;
      int deckSize = GameState.deckSize[1];
      p0.useJailCard();
      assertFalse("used the pass", p0.inJail());
      assertFalse(p0.hasCard(1));
      assertEquals("the pass goes back under its deck", deckSize + 1, GameState.deckSize[1]);

      jailAndWait();
      roll(2, 2);
      p0.releaseFromJail();
      GameState.movePlayer();
      // Doubles 2 + 2 from square 10 reach 14.
      assertEquals("doubles: out and moved", 14, p0.position);
      assertEquals("but no extra turn", 1, GameState.nextPlayerIndex());

      jailAndWait();
      for (int attempt = 1; attempt <= 2; attempt++) {
         roll(1, 2);
         p0.stayInJail();
         assertTrue(p0.inJail());
         assertFalse(GameState.canMove());
         // The two beginRound calls bring the turn back to player 0 for its next attempt.
         GameState.beginRound();
         GameState.beginRound();
      }
      roll(1, 2);
      p0.stayInJail();
      assertTrue("third try: the fine is due now", p0.mustRoll);
      p0.leaveJail(false);
      assertFalse(p0.inJail());
      GameState.movePlayer();
      assertEquals("and the dice move the player", 13, p0.position);
      // The game is not reset between scenarios, so money carries over: 14500 minus a second fine
      // of 500.
      assertEquals(14000, p0.money);

      // A computer player pays by itself after the third try; with no money at all it is out.
      jailAndWait();
      p0.human = false;
      // Sets the counter so the next failed roll counts as the third try.
      p0.jailTurns = 3;
      roll(1, 2);
      p0.stayInJail();
      assertEquals(1, p0.turnResult());
      assertFalse(p0.inJail());
      jailAndWait();
      p0.jailTurns = 3;
      p0.money = 100;
      roll(1, 2);
      p0.stayInJail();
      // 100 cannot cover the 500 fine, so the computer player goes bankrupt.
      assertEquals(9, p0.turnResult());
      assertTrue(p0.bankrupt);
   }

   @Test
   public void bankruptcyHandsEverythingToTheCreditorOrTheBank() {
      GameState.owner[39] = 1;
      GameState.level[39] = 5;
      GameState.owner[1] = 0;
      GameState.owner[3] = 0;
      GameState.level[1] = 1;
      GameState.level[3] = 1;
      GameState.owner[6] = 0;
      GameState.mortgaged[6] = true;
      p0.cards[1] = true;
      p0.money = 100;
      // Square 39 with a hotel charges 20000 against 100 in cash.
      assertEquals(6, landOnAndResult(39));
      assertTrue(p0.bankrupt);
      assertEquals(0, p0.money);
      // The creditor gets the 100 in cash plus the two houses at half of 500 each.
      assertEquals("the cash and the houses sold at half price", 15000 + 100 + 2 * 250, p1.money);
      assertEquals(1, GameState.ownerOf(1));
      assertEquals(1, GameState.ownerOf(6));
      assertTrue("mortgaged squares stay mortgaged", GameState.isMortgaged(6));
      assertEquals(0, GameState.getHouses(1));
      assertTrue(p1.hasCard(1));
      assertTrue(GameState.isGameOver());
      GameState.endGame();
      assertEquals("the winner", 1, GameState.currentPlayer());

      // @Before runs once per test, so the next scenario resets the shared state here.
      newGame();
      GameState.owner[6] = 0;
      GameState.mortgaged[6] = true;
      p0.cards[0] = true;
      int deckSize = GameState.deckSize[0];
      p0.money = 100;
      assertEquals("wealth tax of 1000", 6, landOnAndResult(38));
      assertTrue(p0.bankrupt);
      assertEquals(15000, p1.money);
      assertEquals(-1, GameState.ownerOf(6));
      assertFalse(GameState.isMortgaged(6));
      // With the bank as creditor the squares go unowned and unmortgaged, and square 6 waits for
      // an auction.
      assertEquals("the bank auctions the estate", 6, GameState.pendingAuction(0));
      assertEquals(deckSize + 1, GameState.deckSize[0]);

      // Cash short but the mortgages cover it: a debt to raise, not bankruptcy.
      newGame();
      GameState.owner[1] = 0;
      GameState.owner[3] = 0;
      GameState.owner[5] = 1;
      p0.money = 100;
      // One station charges 250 against 100, leaving −150, which is a debt to raise.
      assertEquals(2, landOnAndResult(5));
      assertFalse(p0.bankrupt);
      assertEquals(-150, p0.money);
      assertTrue(p0.isInDebt());
      assertTrue(p0.tryPay(0, false) >= 0);
      // The balance goes from −150 to 150, and square 1 ends up mortgaged.
      assertEquals(150, p0.money);
      assertTrue(GameState.isMortgaged(1));
   }

   /**
    * Returns the landing code rather than the amount paid, because in these cases the code decides
    * the scenario.
    */
   int landOnAndResult(int sq) {
      p0.position = sq;
      return GameState.landingResult();
   }
}
