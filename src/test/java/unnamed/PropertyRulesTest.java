/*
 * Exercises the property rules of the static GameState directly, without screens. The tables load
 * once for the class, and before each test a fresh three-player game is set up through GameState's
 * setters, newGame and beginRound. Each test then builds a position by writing GameState's owner,
 * level and mortgaged arrays or a player's money. It calls a rule method and checks its result,
 * the pending cost, or the money and owners after a confirm or close. Building calls need
 * selectPlayer first, and trade calls need startTrade first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the property screens, called directly with the game's own tables: building
 * and its stock, mortgages, trades, auctions. Squares: 1 and 3 (group 1: price 600, house 500,
 * mortgage 300), 6/8/9 (group 2: house 500, mortgage of 6 is 500), 34 and 39 (price 4000).
 */
public class PropertyRulesTest {
   Player p0;
   Player p1;
   Player p2;

   @BeforeClass
   public static void loadTables() throws Exception {
      GameState.init(null, null);
   }

   /** Three players (1 and 2 medium computers), no house rules; player 0 has the turn. */
   @Before
   public void newGame() {
      // Auction state 2 is the open auction that the auction test starts with; its sealed-bid part
      // switches to 1. The starting money of 15000 is the base of every money check below.
      GameState.setAuctionState(2);
      GameState.setHotelLevel(5);
      GameState.setStartingMoney(15000);
      GameState.setLimitedBuildings(false);
      GameState.setDeedsDealt(0);
      GameState.setPlayerCount(3);
      GameState.setStartPlayer(0);
      GameState.newGame();
      GameState.beginRound();
      p0 = GameState.getPlayer(0);
      p1 = GameState.getPlayer(1);
      p2 = GameState.getPlayer(2);
      p1.setHuman(false);
      p1.setLevel(1);
      p2.setHuman(false);
      p2.setLevel(1);
   }

   @Test
   public void buildingGoesEvenlyOnWholeGroupsWithinCashAndStock() {
      GameState.owner[1] = 0;
      GameState.owner[3] = 0;
      GameState.owner[6] = 0;
      // Opens a building session for player 0. Square 6 fails because player 0 lacks squares 8 and
      // 9. With a true second argument the house joins the pending changes, as the 0 on the
      // repeated call for square 1 shows.
      GameState.selectPlayer(0);
      assertEquals("not a whole group", 0, GameState.canBuild(6, false));
      assertEquals(500, GameState.canBuild(1, true));
      assertEquals("evenly: 1 waits for 3", 0, GameState.canBuild(1, true));
      assertEquals(500, GameState.canBuild(3, true));
      // Square 1 now has two houses and square 3 one, so three houses are pending: 3 × 500 = 1500.
      // Confirming leaves 15000 − 1500 = 13500.
      assertEquals(500, GameState.canBuild(1, true));
      assertEquals("only the higher square sells", 0, GameState.canSell(3, false));
      assertEquals(1500, GameState.pendingCost());
      GameState.confirmPurchase();
      assertEquals(13500, p0.money);

      // A new session starts from the confirmed levels; selling one house on square 1 makes the
      // pending cost negative, half of 500 paid back.
      GameState.selectPlayer(0);
      assertTrue(GameState.canSell(1, true) != 0);
      assertEquals("a house sold gives half back", -250, GameState.pendingCost());
      GameState.cancelBuilding();
      assertEquals("back drops the changes", 2, GameState.level[1]);
      // With 700 the first house costs 500 and leaves 200, too little for a second 500 house,
      // because pending costs count against the cash.
      p0.money = 700;
      GameState.selectPlayer(0);
      assertEquals(500, GameState.canBuild(3, true));
      assertEquals("the cash runs out", 0, GameState.canBuild(1, false));
      GameState.cancelBuilding();

      // Limited buildings: 32 houses and 12 hotels in the bank.
      p0.money = 15000;
      // The levels below add up to 3 + 3 + 6 × 4 + 2 = 32 houses, the whole bank, so none is left.
      GameState.setLimitedBuildings(true);
      GameState.level[1] = 3;
      GameState.level[3] = 3;
      int[] others = {6, 8, 9, 11, 13, 14};
      for (int i = 0; i < others.length; i++) {
         GameState.level[others[i]] = 4;
      }
      GameState.level[16] = 2;
      assertEquals(0, GameState.housesLeft());
      GameState.selectPlayer(0);
      assertEquals("no house left in the bank", 0, GameState.canBuild(1, false));
      // Clearing square 16 frees its two houses; squares 1 and 3 take them, reaching four each and
      // leaving none.
      GameState.level[16] = 0;
      assertEquals(500, GameState.canBuild(1, true));
      assertEquals(500, GameState.canBuild(3, true));
      assertEquals(0, GameState.housesLeft());
      assertEquals("a hotel takes no house and gives four back", 500, GameState.canBuild(1, true));
      assertEquals(4, GameState.housesLeft());
      assertEquals(11, GameState.hotelsLeft());
      // Four houses on square 16 empty the bank again, so square 1's hotel cannot fall back to
      // four houses; clearing square 16 returns the four and allows the sale.
      GameState.level[16] = 4;
      assertEquals("a hotel turns back into houses only when the bank has four", 0, GameState.canSell(1, false));
      GameState.level[16] = 0;
      assertEquals(500, GameState.canSell(1, false));
      // Puts hotels on squares from 16 on whose kind is 1 to 8, until hotelsLeft reaches 0 or
      // square 39 is passed.
      for (int sq = 16; sq < 40 && GameState.hotelsLeft() > 0; sq++) {
         if (GameState.getKind(sq) >= 1 && GameState.getKind(sq) <= 8) {
            GameState.level[sq] = 5;
         }
      }
      assertEquals("no hotel left", 0, GameState.canBuild(3, false));
   }

   @Test
   public void mortgageGivesItsValueAndCostsTenPercentMoreToLift() {
      GameState.owner[6] = 0;
      GameState.owner[8] = 0;
      GameState.owner[9] = 0;
      // Mortgaging square 6 pays its 500 mortgage value, 15000 + 500 = 15500, and getHouses then
      // reports −1.
      p0.mortgage(6);
      assertEquals(15500, p0.money);
      assertEquals(-1, GameState.getHouses(6));
      GameState.selectPlayer(0);
      assertEquals("a mortgage in the group stops building", 0, GameState.canBuild(8, false));
      assertEquals(0, GameState.rentDue(6));
      // Lifting costs the value plus ten percent, 500 + 50 = 550, which takes the cash to 15500 −
      // 550 = 14950.
      assertEquals(550, GameState.unmortgageCost(6));
      p0.unmortgage(6);
      assertEquals(14950, p0.money);
      assertFalse(GameState.isMortgaged(6));
      GameState.selectPlayer(0);
      assertEquals(500, GameState.canBuild(8, false));
   }

   @Test
   public void tradeBalanceStaysWithinTheCashAndTheDealMovesEverything() {
      // A positive offer is paid by side 0 and a negative one by side 1; setOffer caps each at
      // that side's cash, so 5000 becomes 1000 and −5000 becomes −700.
      GameState.startTrade(0, 1);
      p0.money = 1000;
      p1.money = 700;
      GameState.setOffer(5000);
      assertEquals("side 0 pays at most its cash", 1000, GameState.getOffer());
      GameState.setOffer(-5000);
      assertEquals(-700, GameState.getOffer());
      p1.money = -100;
      GameState.setOffer(-5000);
      assertEquals("a side in debt pays nothing", 0, GameState.getOffer());

      // Side 0 owns group 1 with one house per square, plus card 0; side 1 owns square 6,
      // mortgaged.
      p0.money = 15000;
      p1.money = 15000;
      GameState.owner[1] = 0;
      GameState.owner[3] = 0;
      GameState.level[1] = 1;
      GameState.level[3] = 1;
      GameState.owner[6] = 1;
      GameState.mortgaged[6] = true;
      p0.cards[0] = true;
      GameState.startTrade(0, 1);
      GameState.setMarked(1, true);
      GameState.setMarked(6, true);
      GameState.setCardOffered(0, true);
      GameState.setOffer(300);
      assertTrue("side 1 gets a square of a group with buildings", GameState.sellsBuildings(0));
      assertTrue("side 0 gets a mortgaged square", GameState.receivesMortgaged(0));
      GameState.executeTrade();
      assertEquals("nothing happens before both sides confirm", 0, GameState.ownerOf(1));
      GameState.confirmSide(0, true);
      GameState.confirmSide(1, true);
      GameState.executeTrade();
      assertEquals(1, GameState.ownerOf(1));
      assertEquals(0, GameState.ownerOf(6));
      assertTrue(GameState.isMortgaged(6));
      assertEquals("the group's buildings are sold first", 0, GameState.level[3]);
      // Side 0: two houses at half of 500 bring 500, the 10% fee on square 6's 500 mortgage costs
      // 50, and the balance costs 300, giving 15150.
      assertEquals("houses at half price, 10% of the mortgage, the balance", 15000 + 500 - 50 - 300, p0.money);
      assertEquals(15300, p1.money);
      assertTrue(p1.hasCard(0));
      assertFalse(p0.hasCard(0));

      GameState.startTrade(0, 1);
      GameState.setMarked(3, true);
      GameState.rejectTrade();
      assertFalse(GameState.isMarked(3));
      assertEquals("computers wait before asking for it again", GameState.rounds, GameState.refused[3]);
   }

   @Test
   public void aComputerAsksForMoreThenTakesTheTrade() {
      GameState.owner[1] = 0;
      GameState.owner[3] = 1;
      GameState.startTrade(0, 1);
      GameState.setMarked(1, true);
      GameState.setMarked(3, true);
      GameState.setOffer(300);
      // Each side marks its own square, so squares 1 and 3 swap with side 0 paying 300; the medium
      // computer's counter raises that balance to 600.
      assertEquals("medium: asks for more", 10, p1.tradeDecision());
      assertEquals(600, GameState.getOffer());
      assertEquals(8, p1.tradeDecision());
      GameState.setOffer(-300);
      p0.money = 100;
      assertEquals("more than side 0 has: refused", 9, p1.tradeDecision());
   }

   @Test
   public void theAuctionWinnerPaysAndOwnsTheSquare() {
      p0.position = 39;
      assertEquals(1, GameState.landingResult());
      p0.setBuying(false);
      assertTrue("with auctions on, the square waits for its auction", GameState.hasUnpaid());
      GameState.startAuction(39);
      assertEquals("the player who let it go is out", -1, GameState.bidStateOf(0));
      assertEquals(0, GameState.bidStateOf(1));
      assertEquals("a medium computer opens at half the price", 13, p1.auctionStep());
      assertEquals(2000, GameState.getBid());
      // Player 2's 4600 is above the 4000 price of square 39, so player 1 drops out and player 2
      // pays 4600, leaving 10400.
      GameState.setPlayerBid(2, 4600);
      assertEquals("over its limit a computer drops out", 15, p1.auctionStep());
      assertEquals(-1, GameState.bidStateOf(1));
      assertEquals(2, GameState.highestBidder());
      GameState.closeAuction();
      assertEquals(2, GameState.ownerOf(39));
      assertEquals(15000 - 4600, p2.money);
      assertEquals(15000, p1.money);
      assertFalse(GameState.hasUnpaid());

      GameState.startAuction(37);
      GameState.setPlayerBid(0, -1);
      GameState.setPlayerBid(1, -1);
      GameState.setPlayerBid(2, -1);
      GameState.closeAuction();
      assertEquals("no bids: the bank keeps it", -1, GameState.ownerOf(37));

      // Sealed bids: hidden until every bidder is in, then the highest pays its bid.
      GameState.setAuctionState(1);
      // Bid state −2 marks a sealed bid placed. No leader or winner shows until player 2 bids too;
      // then 1500 beats 1200, and player 1 pays exactly 1500.
      GameState.startAuction(34);
      GameState.setPlayerBid(0, -1);
      GameState.setPlayerBid(1, 1500);
      assertEquals(-2, GameState.bidStateOf(1));
      assertEquals(-1, GameState.highestBidder());
      assertEquals(-1, GameState.auctionWinner());
      GameState.setPlayerBid(2, 1200);
      assertEquals(1, GameState.auctionWinner());
      GameState.closeAuction();
      assertEquals(1, GameState.ownerOf(34));
      assertEquals(15000 - 1500, p1.money);
   }
}
