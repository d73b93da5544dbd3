package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The rules and the players (skeleton: names fixed, bodies follow).
 */
public class GameState {
   public static int[] groupColors = new int[12];
   public static int[] playerColors = new int[4];

   public GameState() {
   }

   // life cycle
   public static void init(GameCanvas host, Game game) throws IOException { }
   public static void newGame() { }
   public static boolean loadGame() { return false; }
   public static boolean hasSavedGame() { return false; }
   public static void serialize(DataOutputStream out) throws IOException { }
   public static void deserialize(DataInputStream in) throws IOException { }
   public static int statistic(int k) { return 0; }
   public static void resetRecords() { }

   // players and turn
   public static Player current() { return null; }
   public static int currentPlayer() { return -1; }
   public static Player getPlayer(int i) { return null; }
   public static int playerCount() { return 0; }
   public static void setPlayerCount(int n) { }
   public static void setCurrentPlayer(int i) { }
   public static Player next() { return null; }
   public static int nextPlayerIndex() { return 0; }
   public static void beginRound() { }
   public static boolean isGameOver() { return false; }
   public static void endGame() { }
   public static void selectPlayer(int p) { }
   public static int viewedPlayer() { return 0; }
   public static Player payingPlayer() { return null; }
   public static int assetsOf(int p) { return 0; }
   public static void setFocusedPlayer(int p, int side) { }

   // board
   public static int ownerOf(int sq) { return -1; }
   public static int getKind(int sq) { return 0; }
   public static int groupSize(int g) { return 0; }
   public static int findNext(int kind, int sq) { return sq; }
   public static int findPrev(int kind, int sq) { return sq; }
   public static boolean isMortgaged(int sq) { return false; }
   public static int getHouses(int sq) { return 0; }
   public static int committedBuildingsOf(int sq) { return 0; }
   public static int getMaxHouses() { return 5; }
   public static int buildingsInGroup(int g) { return 0; }
   public static int canBuild(int sq, boolean apply) { return 0; }
   public static int canSell(int sq, boolean apply) { return 0; }
   public static boolean limitedBuildings() { return false; }
   public static int housesLeft() { return 0; }
   public static int hotelsLeft() { return 0; }
   public static int priceOf(int sq) { return 0; }
   public static int getPrice(int sq) { return 0; }
   public static int getAmount(int sq, int k) { return 0; }
   public static int getLevel(int sq) { return 0; }
   public static boolean hasOption(int kind) { return false; }
   public static int rentOf(int sq) { return 0; }
   public static int rentDue(int sq) { return 0; }
   public static int mortgageValue(int sq) { return 0; }
   public static int unmortgageCost(int sq) { return 0; }

   // dice, move, landing, cards
   public static void rollDice(boolean turn) { }
   public static boolean isDoubles() { return false; }
   public static int dieValue(int i) { return 1; }
   public static int diceTotal() { return 2; }
   public static boolean canMove() { return false; }
   public static void movePlayer() { }
   public static int passGoAmount() { return 0; }
   public static int goBonus() { return 0; }
   public static int pendingGain() { return 0; }
   public static int landingResult() { return 6; }
   public static int taxAmount() { return 0; }
   public static int feeAmount() { return 0; }
   public static int cardIndex() { return 0; }
   public static int deckIndex() { return 0; }
   public static int cardVariant(int deck, int card, int n) { return -1; }
   public static int cardResult() { return 1; }
   public static void finishCard() { }

   // trade
   public static void startTrade(int a, int b) { }
   public static int tradeMode() { return 0; }
   public static int tradePartner(int side) { return 0; }
   public static int getOffer() { return 0; }
   public static void setOffer(int v) { }
   public static boolean isHouseSet(int sq) { return false; }
   public static void setHouseFlag(int sq, boolean b) { }
   public static boolean isToggled(int card) { return false; }
   public static void setToggled(int card, boolean b) { }
   public static void confirmSide(int side, boolean b) { }
   public static boolean isConfirmed(int side) { return false; }
   public static boolean canAddHouse(int side) { return false; }
   public static boolean canTrade(int side) { return false; }
   public static void executeTrade() { }
   public static void rejectTrade() { }
   public static void cancelTrade() { }
   public static void undoChanges() { }

   // auction
   public static void startAuction(int sq) { }
   public static boolean auctionStarted() { return false; }
   public static int auctionWinner() { return -1; }
   public static int highestBidder() { return -1; }
   public static int getBid() { return 0; }
   public static int bidStateOf(int p) { return -1; }
   public static void setPlayerBid(int p, int v) { }
   public static int getTradeSquare() { return 0; }
   public static int pendingAuction(int i) { return -1; }
   public static void resetTurn() { }
   public static boolean hasUnpaid() { return false; }

   // building screen 25
   public static int pendingCost() { return 0; }
   public static void confirmPurchase() { }
   public static void clearTrade() { }

   // house rules (setup)
   public static void setMap(int v) { }
   public static int getMapType() { return 2; }
   public static void setTurns(int v) { }
   public static void setBonus(int v) { }
   public static int getBonus() { return 0; }
   public static void setStartingMoney(int v) { }
   public static int getStartingMoney() { return 15000; }
   public static void setJailFine(int v) { }
   public static int getJailFine() { return 2000; }
   public static void setDoubleRent(boolean b) { }
   public static void setStepLimit(int v) { }
   public static int getStepLimit() { return 0; }
   public static void setFreeParking(boolean b) { }
   public static boolean isAuctionEnabled() { return true; }
}
