package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The rules of the board game: the board, the four players, the dice, the cards, trades,
 * auctions and the house rules. Everything is static; the instance that GameCanvas creates is
 * only passed around. Money is counted in thousands (15000 is shown as 15M).
 *
 * Square kinds (getKind): 1..8 colour groups, 10 stations, 11 utilities, -1 start, -2 and -3 the
 * two card decks, -4 taxes, -5 jail, -6 rest area (pays the jackpot), -7 go to jail.
 */
public class GameState {
   /** Board columns in MapData format (resource 1280). */
   static final int BOARD_DATA = 1280;
   /** Rents for 1..4 houses and the hotel, station rents for 2..4 owned, the second utility multiplier: 40 x 5 ints. */
   static final int RENT_TABLE = 1281;
   /** The two decks of 16 cards: action, argument a, argument b (32 x 3 ints). */
   static final int CARD_TABLE = 1282;
   static final int JAIL = 10;
   static final int JAIL_FINE = 500;
   static final int HOUSES = 32;
   static final int HOTELS = 12;
   /** Money per pip for a utility's dice multiplier (amounts are ten times the familiar board's). */
   static final int PIP = 10;

   /** Colours of groups 1..8. */
   public static int[] groupColors = { 0, 0x955436, 0xaae0fa, 0xd93a96, 0xf7941d, 0xed1b24, 0xfef200, 0x1fb25a, 0x0072bb };
   /** Colours of players 0..3. */
   public static int[] playerColors = { 0xe02828, 0x2850e0, 0x20a040, 0xe0b000 };

   static Game game;
   static Random random = new Random();

   // board data (from the resources)
   static int[] kind = new int[40];
   static int[] price = new int[40];
   static int[] baseRent = new int[40];
   static int[] houseCost = new int[40];
   static int[] mortgageValue = new int[40];
   static int[] taxPercent = new int[40];
   static int[][] rents = new int[40][5];
   static int[][] cards = new int[32][3];

   // board state
   static int[] owner = new int[40];
   static int[] level = new int[40];
   static boolean[] mortgaged = new boolean[40];
   /** getHouses() of every square when the building changes were last committed. */
   static int[] committed = new int[40];
   static boolean buildSession;
   static int viewed;

   // house rules (setup rows 0..7)
   static int auctionMode = 2;
   static int hotelLevel = 5;
   static int startBonus = 0;
   static int startMoney = 15000;
   static int salary = 2000;
   static boolean limited = false;
   static int deedsDealt = 0;
   static boolean freeParking = true;

   // players and turn
   static Player[] players = new Player[4];
   static int count = 4;
   static int current = -1;
   static int startPlayer = 0;
   static boolean running;
   static int rounds;
   static int[] dice = { 1, 1 };
   static boolean lastDoubles;
   static int doublesRun;
   static boolean releasedByDoubles;
   static boolean movePending;
   static int moveTarget = -1;
   /** 2 = station rent doubled, -10 = utility rent is ten times the dice (set by cards). */
   static int rentFactor = 1;
   static int passCredit;
   static int landCredit;
   static int pot;
   static boolean pendingPurchase;

   // cards: each deck is a queue of card numbers 0..15
   static int[][] deck = new int[2][16];
   static int[] deckHead = new int[2];
   static int[] deckSize = new int[2];
   static int card;
   static int cardDeck;
   static boolean cardHeld;
   static boolean cardKept;
   static int variant = -1;

   // trade
   static int[] partner = { 0, 1 };
   static int offer;
   static boolean[] offered = new boolean[40];
   static boolean[] cardOffered = new boolean[2];
   static boolean[] confirmed = new boolean[2];
   static int savedOffer;
   static boolean[] savedOffered = new boolean[40];
   static boolean[] savedCards = new boolean[2];
   /** Round in which a trade for the square was last refused (computer proposals wait a while). */
   static int[] refused = new int[40];

   // auction
   static int auctionSquare = -1;
   static int[] bidState = new int[4];
   static int topBid;
   static int topBidder = -1;
   static boolean auctionOpen;
   static boolean anyBid;
   static boolean decided;
   static int[] pending = new int[40];
   static int pendingCount;

   static {
      for (int i = 0; i < 4; i++) {
         players[i] = new Player(i);
         players[i].token = i;
         players[i].human = i == 0;
         players[i].level = 1;
      }
   }

   public GameState() {
   }

   // ---------------------------------------------------------------- life cycle

   /** Loads the board, rent and card tables and the saved game, and keeps the game for the money hook. */
   public static void init(GameCanvas host, Game owner) throws IOException {
      game = owner;
      DataInputStream in = Display2.openStream(BOARD_DATA);
      MapData map = new MapData(in);
      in.close();
      for (int sq = 0; sq < 40; sq++) {
         kind[sq] = map.squareKind[sq];
         price[sq] = map.squarePrice[sq];
         baseRent[sq] = map.squareRent[sq];
         houseCost[sq] = map.squareHouseCost[sq];
         mortgageValue[sq] = map.squareMortgage[sq];
         GameState.owner[sq] = map.squareOwnerStart[sq];
         taxPercent[sq] = map.squareFlags[sq];
      }
      GameCanvas.readIntGrid(rents, 40, 5, RENT_TABLE);
      GameCanvas.readIntGrid(cards, 32, 3, CARD_TABLE);
      // The saved game (or the setup of the last one) is the state from the start, so a save at
      // shutdown before the main menu writes the same game back.
      GameCanvas.loadGame();
   }

   /** Starts a game with the players and rules of the setup; beginRound then hands the first turn to the start player. */
   public static void newGame() {
      for (int sq = 0; sq < 40; sq++) {
         owner[sq] = -1;
         level[sq] = 0;
         mortgaged[sq] = false;
         committed[sq] = 0;
         refused[sq] = -100;
      }
      for (int i = 0; i < 4; i++) {
         Player p = players[i];
         p.money = startMoney;
         p.position = 0;
         p.previousPosition = 0;
         p.jailed = false;
         p.jailTurns = 0;
         p.mustRoll = false;
         p.bankrupt = i >= count;
         p.cards[0] = false;
         p.cards[1] = false;
         p.rolled = false;
         p.goToJailDue = false;
         p.passed = false;
         p.taxPaid = 0;
      }
      for (int d = 0; d < 2; d++) {
         for (int c = 0; c < 16; c++) {
            deck[d][c] = c;
         }
         for (int c = 15; c > 0; c--) {
            int r = random.nextInt(c + 1);
            int t = deck[d][c];
            deck[d][c] = deck[d][r];
            deck[d][r] = t;
         }
         deckHead[d] = 0;
         deckSize[d] = 16;
      }
      current = -1;
      running = true;
      rounds = 1;
      pot = 0;
      doublesRun = 0;
      lastDoubles = false;
      releasedByDoubles = false;
      movePending = false;
      moveTarget = -1;
      rentFactor = 1;
      passCredit = 0;
      landCredit = 0;
      pendingPurchase = false;
      pendingCount = 0;
      cardHeld = false;
      cardKept = false;
      card = 0;
      cardDeck = 0;
      variant = -1;
      auctionOpen = false;
      auctionSquare = -1;
      buildSession = false;
      clearOffer();
      // House rule "deeds dealt": every player buys that many random squares at their price.
      for (int n = 0; n < deedsDealt; n++) {
         for (int i = 0; i < count; i++) {
            int free = 0;
            for (int sq = 0; sq < 40; sq++) {
               if (kind[sq] > 0 && owner[sq] < 0) {
                  free++;
               }
            }
            if (free == 0) {
               break;
            }
            int pick = random.nextInt(free);
            for (int sq = 0; sq < 40; sq++) {
               if (kind[sq] > 0 && owner[sq] < 0 && pick-- == 0) {
                  owner[sq] = i;
                  players[i].money -= price[sq];
                  break;
               }
            }
         }
      }
   }

   /** True when the save record holds a game that has not ended (the record is read into the state). */
   public static boolean hasSavedGame() {
      return GameCanvas.loadGame() && running;
   }

   /** Writes everything needed to continue the game, and the setup of the last game. */
   public static void serialize(DataOutputStream out) throws IOException {
      out.writeBoolean(running);
      out.writeInt(auctionMode);
      out.writeInt(hotelLevel);
      out.writeInt(startBonus);
      out.writeInt(startMoney);
      out.writeInt(salary);
      out.writeBoolean(limited);
      out.writeInt(deedsDealt);
      out.writeBoolean(freeParking);
      out.writeInt(count);
      out.writeInt(current);
      out.writeInt(startPlayer);
      out.writeInt(rounds);
      out.writeInt(pot);
      out.writeInt(dice[0]);
      out.writeInt(dice[1]);
      out.writeBoolean(lastDoubles);
      out.writeInt(doublesRun);
      out.writeBoolean(releasedByDoubles);
      out.writeBoolean(movePending);
      out.writeInt(moveTarget);
      out.writeInt(rentFactor);
      out.writeInt(passCredit);
      out.writeInt(landCredit);
      out.writeBoolean(pendingPurchase);
      for (int i = 0; i < 4; i++) {
         Player p = players[i];
         out.writeInt(p.token);
         out.writeBoolean(p.human);
         out.writeInt(p.level);
         out.writeInt(p.money);
         out.writeInt(p.position);
         out.writeInt(p.previousPosition);
         out.writeBoolean(p.jailed);
         out.writeInt(p.jailTurns);
         out.writeBoolean(p.mustRoll);
         out.writeBoolean(p.bankrupt);
         out.writeBoolean(p.cards[0]);
         out.writeBoolean(p.cards[1]);
         out.writeBoolean(p.rolled);
         out.writeBoolean(p.goToJailDue);
         out.writeBoolean(p.passed);
         out.writeInt(p.taxPaid);
      }
      for (int sq = 0; sq < 40; sq++) {
         out.writeInt(owner[sq]);
         // Uncommitted changes of the building screen are not part of the game yet.
         out.writeInt(buildSession && !mortgaged[sq] && committed[sq] >= 0 ? committed[sq] : level[sq]);
         out.writeBoolean(mortgaged[sq]);
      }
      for (int d = 0; d < 2; d++) {
         // A drawn card that is not finished goes back under its deck.
         boolean back = cardHeld && !cardKept && cardDeck == d;
         out.writeInt(deckSize[d] + (back ? 1 : 0));
         for (int c = 0; c < deckSize[d]; c++) {
            out.writeInt(deck[d][(deckHead[d] + c) % 16]);
         }
         if (back) {
            out.writeInt(card);
         }
      }
      out.writeInt(pendingCount);
      for (int i = 0; i < pendingCount; i++) {
         out.writeInt(pending[i]);
      }
   }

   public static void deserialize(DataInputStream in) throws IOException {
      running = in.readBoolean();
      auctionMode = in.readInt();
      hotelLevel = in.readInt();
      startBonus = in.readInt();
      startMoney = in.readInt();
      salary = in.readInt();
      limited = in.readBoolean();
      deedsDealt = in.readInt();
      freeParking = in.readBoolean();
      count = in.readInt();
      current = in.readInt();
      startPlayer = in.readInt();
      rounds = in.readInt();
      pot = in.readInt();
      dice[0] = in.readInt();
      dice[1] = in.readInt();
      lastDoubles = in.readBoolean();
      doublesRun = in.readInt();
      releasedByDoubles = in.readBoolean();
      movePending = in.readBoolean();
      moveTarget = in.readInt();
      rentFactor = in.readInt();
      passCredit = in.readInt();
      landCredit = in.readInt();
      pendingPurchase = in.readBoolean();
      for (int i = 0; i < 4; i++) {
         Player p = players[i];
         p.token = in.readInt();
         p.human = in.readBoolean();
         p.level = in.readInt();
         p.money = in.readInt();
         p.position = in.readInt();
         p.previousPosition = in.readInt();
         p.jailed = in.readBoolean();
         p.jailTurns = in.readInt();
         p.mustRoll = in.readBoolean();
         p.bankrupt = in.readBoolean();
         p.cards[0] = in.readBoolean();
         p.cards[1] = in.readBoolean();
         p.rolled = in.readBoolean();
         p.goToJailDue = in.readBoolean();
         p.passed = in.readBoolean();
         p.taxPaid = in.readInt();
      }
      for (int sq = 0; sq < 40; sq++) {
         owner[sq] = in.readInt();
         level[sq] = in.readInt();
         mortgaged[sq] = in.readBoolean();
         refused[sq] = -100;
      }
      for (int d = 0; d < 2; d++) {
         deckSize[d] = in.readInt();
         deckHead[d] = 0;
         for (int c = 0; c < deckSize[d]; c++) {
            deck[d][c] = in.readInt();
         }
      }
      pendingCount = in.readInt();
      for (int i = 0; i < pendingCount; i++) {
         pending[i] = in.readInt();
      }
      cardHeld = false;
      cardKept = false;
      variant = -1;
      auctionOpen = false;
      buildSession = false;
      commit();
      clearOffer();
   }

   /** Statistics -3..5 (texts 135..143), kept with the settings in GameCanvas. */
   public static int statistic(int k) {
      switch (k) {
         case -3:
            return GameCanvas.gamesPlayed;
         case -2:
            return GameCanvas.gamesWon;
         case -1:
            return GameCanvas.gamesPlayed - GameCanvas.gamesWon;
         default:
            return k < 3 ? GameCanvas.savedValuesA[k] : GameCanvas.savedValuesB[k - 3];
      }
   }

   public static void resetRecords() {
      GameCanvas.gamesPlayed = 0;
      GameCanvas.gamesWon = 0;
      for (int i = 0; i < 3; i++) {
         GameCanvas.savedValuesA[i] = 0;
         GameCanvas.savedValuesB[i] = 0;
      }
   }

   /** Counts statistic 1..5 (0 is the best win) when player p is human. */
   static void record(int p, int k) {
      if (p >= 0 && players[p].human) {
         if (k < 3) {
            GameCanvas.savedValuesA[k]++;
         } else {
            GameCanvas.savedValuesB[k - 3]++;
         }
      }
   }

   // ---------------------------------------------------------------- players and turns

   public static Player current() {
      return players[current < 0 ? 0 : current];
   }

   public static int currentPlayer() {
      return current;
   }

   public static Player getPlayer(int i) {
      return players[i];
   }

   public static int playerCount() {
      return count;
   }

   public static void setPlayerCount(int n) {
      count = n;
   }

   /** Setup: the winner of the order roll starts. */
   public static void setStartPlayer(int i) {
      startPlayer = i;
   }

   public static Player next() {
      return players[nextPlayerIndex()];
   }

   /** The player of the coming turn: the same player after doubles, else the next one still in. */
   public static int nextPlayerIndex() {
      int i = current;
      if (i < 0) {
         i = startPlayer;
         for (int n = 0; n < count && players[i].bankrupt; n++) {
            i = (i + 1) % count;
         }
         return i;
      }
      Player p = players[i];
      if (!p.bankrupt && p.rolled && lastDoubles && !p.jailed && !p.goToJailDue && !releasedByDoubles) {
         return i;
      }
      for (int n = 0; n < count; n++) {
         i = (i + 1) % count;
         if (!players[i].bankrupt) {
            return i;
         }
      }
      return current;
   }

   /** Starts the next turn. */
   public static void beginRound() {
      int next = nextPlayerIndex();
      if (next != current) {
         doublesRun = 0;
         if (current >= 0 && next < current) {
            rounds++;
         }
      }
      current = next;
      Player p = players[current];
      p.rolled = false;
      p.passed = false;
      p.tradeTried = false;
      if (p.jailed) {
         p.jailTurns++;
      }
      lastDoubles = false;
      releasedByDoubles = false;
      movePending = false;
      moveTarget = -1;
      rentFactor = 1;
      passCredit = 0;
      landCredit = 0;
   }

   static int activePlayers() {
      int n = 0;
      for (int i = 0; i < count; i++) {
         if (!players[i].bankrupt) {
            n++;
         }
      }
      return n;
   }

   public static boolean isGameOver() {
      return activePlayers() <= 1;
   }

   /** Game-over bookkeeping: the winner becomes the current player (text 240) and the statistics count the game. */
   public static void endGame() {
      int winner = -1;
      boolean humans = false;
      for (int i = 0; i < count; i++) {
         if (!players[i].bankrupt && (winner < 0 || worth(i) > worth(winner))) {
            winner = i;
         }
         humans |= players[i].human;
      }
      if (winner < 0) {
         winner = current < 0 ? 0 : current;
      }
      if (running && humans) {
         GameCanvas.gamesPlayed++;
         if (players[winner].human) {
            GameCanvas.gamesWon++;
            if (GameCanvas.savedValuesA[0] == 0 || rounds < GameCanvas.savedValuesA[0]) {
               GameCanvas.savedValuesA[0] = rounds;
            }
         }
      }
      current = winner;
      running = false;
   }

   /** Opens the building screen for player p. */
   public static void selectPlayer(int p) {
      viewed = p;
      commit();
      buildSession = true;
   }

   public static int viewedPlayer() {
      return viewed;
   }

   /** The player who pays the changes of the building screen. */
   public static Player payingPlayer() {
      return players[viewed];
   }

   /** Money that player p can still raise by selling buildings and mortgaging. */
   public static int assetsOf(int p) {
      int sum = 0;
      for (int sq = 0; sq < 40; sq++) {
         if (owner[sq] == p && !mortgaged[sq]) {
            sum += mortgageValue[sq] + level[sq] * (houseCost[sq] / 2);
         }
      }
      return sum;
   }

   /** Cash plus the price of everything owned (the income tax base and the richest player at the end). */
   static int worth(int p) {
      int sum = players[p].money;
      for (int sq = 0; sq < 40; sq++) {
         if (owner[sq] == p) {
            sum += (mortgaged[sq] ? price[sq] - mortgageValue[sq] : price[sq]) + level[sq] * houseCost[sq];
         }
      }
      return sum;
   }

   /** Trade: picks the player of a side. */
   public static void setTradePartner(int p, int side) {
      partner[side] = p;
      clearOffer();
   }

   // ---------------------------------------------------------------- money

   static void transfer(int from, int to, int amount, int kind) {
      if (from >= 0) {
         players[from].money -= amount;
      }
      if (to >= 0) {
         players[to].money += amount;
      }
      if (game != null) {
         game.onTransfer(from, to, amount, kind);
      }
   }

   /**
    * Player from pays amount to player to (-1 = the bank; toPot puts it in the rest-area jackpot
    * when that rule is on). The cash may go below 0 while selling and mortgaging could still
    * cover it: the player then has to raise the money. Otherwise the player is bankrupt, and the
    * result is false.
    */
   static boolean pay(int from, int to, int amount, int kind, boolean toPot) {
      if (amount <= 0) {
         return true;
      }
      if (players[from].money < amount && players[from].money + assetsOf(from) < amount) {
         bankrupt(from, to);
         return false;
      }
      transfer(from, to, amount, kind);
      if (to < 0 && toPot && freeParking) {
         pot += amount;
      }
      return true;
   }

   /** Player p leaves the game: its buildings are sold, then its cash, squares and jail passes go to the creditor or the bank. */
   static void bankrupt(int p, int creditor) {
      Player b = players[p];
      for (int sq = 0; sq < 40; sq++) {
         if (owner[sq] == p && level[sq] > 0) {
            b.money += level[sq] * (houseCost[sq] / 2);
            level[sq] = 0;
         }
      }
      if (creditor >= 0 && b.money > 0) {
         transfer(p, creditor, b.money, 4);
      }
      for (int sq = 0; sq < 40; sq++) {
         if (owner[sq] == p) {
            if (creditor >= 0) {
               owner[sq] = creditor;
            } else {
               owner[sq] = -1;
               mortgaged[sq] = false;
               if (auctionMode != 0) {
                  pending[pendingCount++] = sq;
               }
            }
         }
      }
      for (int c = 0; c < 2; c++) {
         if (b.cards[c]) {
            b.cards[c] = false;
            if (creditor >= 0) {
               players[creditor].cards[c] = true;
            } else {
               returnCard(c, 0);
            }
         }
      }
      b.money = 0;
      b.bankrupt = true;
      b.jailed = false;
      b.goToJailDue = false;
      b.mustRoll = false;
      if (p == current) {
         pendingPurchase = false;
         movePending = false;
      }
      commit();
   }

   static void sendToJail(Player p) {
      p.previousPosition = p.position;
      p.position = JAIL;
      p.jailed = true;
      p.jailTurns = 0;
      p.goToJailDue = false;
      p.mustRoll = false;
      p.rolled = true;
      doublesRun = 0;
      movePending = false;
      moveTarget = -1;
      record(p.index, 5);
   }

   // ---------------------------------------------------------------- board

   public static int ownerOf(int sq) {
      return owner[sq];
   }

   public static int getKind(int sq) {
      return kind[sq];
   }

   public static int groupSize(int g) {
      int n = 0;
      for (int sq = 0; sq < 40; sq++) {
         if (kind[sq] == g) {
            n++;
         }
      }
      return n;
   }

   /** The next square of kind k after sq, going round the board. */
   public static int findNext(int k, int sq) {
      for (int n = 1; n <= 40; n++) {
         if (kind[(sq + n) % 40] == k) {
            return (sq + n) % 40;
         }
      }
      return sq;
   }

   public static int findPrev(int k, int sq) {
      for (int n = 1; n <= 40; n++) {
         if (kind[(sq - n + 40) % 40] == k) {
            return (sq - n + 40) % 40;
         }
      }
      return sq;
   }

   public static boolean isMortgaged(int sq) {
      return mortgaged[sq];
   }

   /** Houses on the square, getMaxHouses() for a hotel, -1 when mortgaged. */
   public static int getHouses(int sq) {
      return mortgaged[sq] ? -1 : level[sq];
   }

   public static int committedBuildingsOf(int sq) {
      return committed[sq];
   }

   static void commit() {
      for (int sq = 0; sq < 40; sq++) {
         committed[sq] = getHouses(sq);
      }
   }

   /** The building level that counts as a hotel (4 or 5). */
   public static int getMaxHouses() {
      return hotelLevel;
   }

   public static int buildingsInGroup(int g) {
      int n = 0;
      for (int sq = 0; sq < 40; sq++) {
         if (kind[sq] == g) {
            n += level[sq];
         }
      }
      return n;
   }

   static int ownedOfKind(int p, int k) {
      int n = 0;
      for (int sq = 0; sq < 40; sq++) {
         if (kind[sq] == k && owner[sq] == p) {
            n++;
         }
      }
      return n;
   }

   static boolean ownsGroup(int p, int k) {
      return p >= 0 && ownedOfKind(p, k) == groupSize(k);
   }

   static boolean groupMortgaged(int k) {
      for (int sq = 0; sq < 40; sq++) {
         if (kind[sq] == k && mortgaged[sq]) {
            return true;
         }
      }
      return false;
   }

   static int groupLevel(int k, boolean highest) {
      int v = highest ? 0 : 99;
      for (int sq = 0; sq < 40; sq++) {
         if (kind[sq] == k) {
            v = highest ? Math.max(v, level[sq]) : Math.min(v, level[sq]);
         }
      }
      return v;
   }

   /** One building more on sq may be added: by the owner of a whole unmortgaged group, evenly, within the stock. */
   static boolean mayBuild(int sq) {
      int k = kind[sq];
      if (k < 1 || k > 8 || !ownsGroup(owner[sq], k) || groupMortgaged(k) || level[sq] >= hotelLevel
            || level[sq] > groupLevel(k, false)) {
         return false;
      }
      return !limited || (level[sq] == hotelLevel - 1 ? hotelsLeft() > 0 : housesLeft() > 0);
   }

   /** One building less on sq: evenly, and a hotel only when the stock has the houses it turns back into. */
   static boolean maySell(int sq) {
      int k = kind[sq];
      return k >= 1 && k <= 8 && level[sq] > 0 && level[sq] >= groupLevel(k, true)
            && (!limited || level[sq] < hotelLevel || housesLeft() >= hotelLevel - 1);
   }

   /**
    * Building screen: != 0 when the viewed player can add one building on sq (the house cost).
    * apply adds it to the pending changes.
    */
   public static int canBuild(int sq, boolean apply) {
      if (owner[sq] != viewed || !mayBuild(sq)) {
         return 0;
      }
      int step = level[sq] < committed[sq] ? houseCost[sq] / 2 : houseCost[sq];
      if (players[viewed].money - pendingCost() < step) {
         return 0;
      }
      if (apply) {
         level[sq]++;
      }
      return houseCost[sq];
   }

   /** Building screen: != 0 when the viewed player can take one building off sq; apply does it (pending). */
   public static int canSell(int sq, boolean apply) {
      if (owner[sq] != viewed || !maySell(sq)) {
         return 0;
      }
      if (apply) {
         level[sq]--;
      }
      return houseCost[sq];
   }

   /** House rule (setup row 5): the bank has 32 houses and 12 hotels. */
   public static boolean limitedBuildings() {
      return limited;
   }

   public static int housesLeft() {
      int n = HOUSES;
      for (int sq = 0; sq < 40; sq++) {
         if (level[sq] < hotelLevel) {
            n -= level[sq];
         }
      }
      return n;
   }

   public static int hotelsLeft() {
      int n = HOTELS;
      for (int sq = 0; sq < 40; sq++) {
         if (level[sq] == hotelLevel) {
            n--;
         }
      }
      return n;
   }

   public static int priceOf(int sq) {
      return price[sq];
   }

   /** Cost of one house (and of the hotel). */
   public static int houseCostOf(int sq) {
      return houseCost[sq];
   }

   /** Rent table: k = 0 base, 1..4 houses, 5 hotel; stations k = 0..3 for 1..4 owned; utilities k = 0/1 dice multiplier. */
   public static int getAmount(int sq, int k) {
      return k == 0 ? baseRent[sq] : rents[sq][k - 1];
   }

   /** Rent line of a station on its card: owned stations of its owner minus two (-1 for one). */
   public static int getLevel(int sq) {
      return owner[sq] < 0 ? -1 : ownedOfKind(owner[sq], kind[sq]) - 2;
   }

   /** Some player owns every square of kind k. */
   public static boolean hasOption(int k) {
      for (int p = 0; p < count; p++) {
         if (ownsGroup(p, k)) {
            return true;
         }
      }
      return false;
   }

   /** Rent for the buildings on the square now (a whole group without houses pays double). */
   public static int rentOf(int sq) {
      int k = kind[sq];
      if (k == 10) {
         return getAmount(sq, getLevel(sq) + 1);
      }
      if (k == 11) {
         return getAmount(sq, ownsGroup(owner[sq], 11) ? 1 : 0) * diceTotal() * PIP;
      }
      if (level[sq] == 0) {
         return ownsGroup(owner[sq], k) ? baseRent[sq] * 2 : baseRent[sq];
      }
      return getAmount(sq, level[sq] == hotelLevel ? 5 : level[sq]);
   }

   /** Rent charged for landing on sq, with the card rules for stations and utilities. */
   public static int rentDue(int sq) {
      if (owner[sq] < 0 || mortgaged[sq] || kind[sq] <= 0) {
         return 0;
      }
      if (kind[sq] == 11 && rentFactor == -10) {
         return getAmount(sq, 1) * diceTotal() * PIP;
      }
      return kind[sq] == 10 && rentFactor == 2 ? rentOf(sq) * 2 : rentOf(sq);
   }

   public static int mortgageValue(int sq) {
      return mortgageValue[sq];
   }

   /** The mortgage value plus 10% interest. */
   public static int unmortgageCost(int sq) {
      return mortgageValue[sq] + mortgageValue[sq] / 10;
   }

   static void setMortgage(int sq, boolean on) {
      int p = owner[sq];
      mortgaged[sq] = on;
      if (on) {
         transfer(-1, p, mortgageValue[sq], 5);
      } else {
         transfer(p, -1, unmortgageCost(sq), 5);
      }
   }

   static void buy(int p, int sq, int amount, int kind) {
      transfer(p, -1, amount, kind);
      owner[sq] = p;
      record(p, 1);
   }

   // ---------------------------------------------------------------- dice, moves, landing

   /** true = the turn roll; false = a roll for the order of play. */
   public static void rollDice(boolean turn) {
      dice[0] = 1 + random.nextInt(6);
      dice[1] = 1 + random.nextInt(6);
      if (!turn) {
         return;
      }
      Player p = current();
      lastDoubles = dice[0] == dice[1];
      p.rolled = true;
      releasedByDoubles = false;
      if (!p.jailed) {
         doublesRun = lastDoubles ? doublesRun + 1 : 0;
      }
      movePending = true;
      moveTarget = -1;
      rentFactor = 1;
   }

   public static boolean isDoubles() {
      return lastDoubles;
   }

   public static int dieValue(int i) {
      return dice[i];
   }

   public static int diceTotal() {
      return dice[0] + dice[1];
   }

   /** A move is due (the dice or a card). */
   public static boolean canMove() {
      return movePending;
   }

   /** Moves the current player by the dice or to the card's square; a third doubles in a row goes to jail instead. */
   public static void movePlayer() {
      Player p = current();
      movePending = false;
      p.mustRoll = false;
      p.passed = false;
      passCredit = 0;
      landCredit = 0;
      if (moveTarget < 0 && doublesRun >= 3) {
         sendToJail(p);
         return;
      }
      p.previousPosition = p.position;
      p.position = moveTarget >= 0 ? moveTarget : (p.position + diceTotal()) % 40;
      moveTarget = -1;
      if (p.position < p.previousPosition) {
         p.passed = true;
         if (p.position == 0) {
            landCredit = salary + (startBonus == -1 ? salary : startBonus);
         } else {
            passCredit = salary;
         }
         if (passGoAmount() > 0) {
            transfer(-1, p.index, passGoAmount(), 1);
         }
      }
   }

   /** What the last move paid at square 0. */
   public static int passGoAmount() {
      return passCredit + landCredit;
   }

   /** Paid for stopping on square 0 by the last move (salary and the house-rule bonus). */
   public static int goBonus() {
      return landCredit;
   }

   /** Salary paid for passing square 0 by the last move. */
   public static int pendingGain() {
      return passCredit;
   }

   /**
    * Resolves the square the current player stands on: 1 nothing more (or a purchase decision),
    * 2 rent, 3/4 a card of deck 0/1, 6 end of turn (go to jail, bankrupt), 7 income tax, 8 fee.
    */
   public static int landingResult() {
      if (cardHeld) {
         finishCard();
      }
      Player p = current();
      int sq = p.position;
      int k = kind[sq];
      if (k > 0) {
         if (owner[sq] < 0) {
            pendingPurchase = true;
            return 1;
         }
         if (owner[sq] == current) {
            return 1;
         }
         if (!mortgaged[sq] && !pay(current, owner[sq], rentDue(sq), 4, false)) {
            return 6;
         }
         return 2;
      }
      switch (k) {
         case -2:
         case -3:
            drawCard(k == -2 ? 0 : 1);
            return k == -2 ? 3 : 4;
         case -4:
            int amount = price[sq];
            if (taxPercent[sq] > 0) {
               amount = Math.min(amount, worth(current) * taxPercent[sq] / 100);
               p.taxPaid = amount;
            }
            if (!pay(current, -1, amount, 6, true)) {
               return 6;
            }
            return taxPercent[sq] > 0 ? 7 : 8;
         case -6:
            if (pot > 0) {
               int won = pot;
               pot = 0;
               transfer(-1, current, won, 8);
            }
            return 1;
         case -7:
            p.goToJailDue = true;
            return 6;
         default:
            return 1;
      }
   }

   /** The jackpot that the rest area pays (taxes, fees, fines and card payments when the rule is on). */
   public static int taxAmount() {
      return pot;
   }

   /** The fee of the tax square the current player stands on. */
   public static int feeAmount() {
      return price[current().position];
   }

   // ---------------------------------------------------------------- cards

   static void drawCard(int d) {
      cardDeck = d;
      card = deck[d][deckHead[d]];
      deckHead[d] = (deckHead[d] + 1) % 16;
      deckSize[d]--;
      cardHeld = true;
      cardKept = false;
      variant = -1;
   }

   static void returnCard(int d, int c) {
      deck[d][(deckHead[d] + deckSize[d]) % 16] = c;
      deckSize[d]++;
   }

   public static int cardIndex() {
      return card;
   }

   public static int deckIndex() {
      return cardDeck;
   }

   /**
    * Card twist (setting 7): -1 or a variant 0..n-1 for money cards (0 doubled, 1 no effect on a
    * payment, 2 halved, 3 everyone gets the same gain). The variant applies to the next cardResult.
    */
   public static int cardVariant(int d, int c, int n) {
      variant = -1;
      int action = cards[d * 16 + c][0];
      if (!GameCanvas.settings[7] || action < 1 || action > 5) {
         return -1;
      }
      int v = random.nextInt(n * 2);
      boolean gain = action <= 2;
      if (v >= n || v == 1 && gain || v == 3 && action != 1) {
         return -1;
      }
      variant = v;
      return v;
   }

   static int twist(int amount, int v) {
      return v == 0 ? amount * 2 : v == 1 ? 0 : v == 2 ? amount / 2 : amount;
   }

   /**
    * Carries out the drawn card: 1 gain, 2 gain from every player, 11 jail pass kept, 3 payment,
    * 4 payment to every player, 5 repairs, 6 advance, 7 nearest station, 8 nearest utility,
    * 9 moved back (landing follows), 10 to jail or bankrupt.
    */
   public static int cardResult() {
      int[] c = cards[cardDeck * 16 + card];
      int v = variant;
      variant = -1;
      Player p = current();
      int me = current;
      switch (c[0]) {
         case 0:
            p.cards[cardDeck] = true;
            cardKept = true;
            return 11;
         case 1:
            transfer(-1, me, twist(c[1], v), 3);
            if (v == 3) {
               for (int i = 0; i < count; i++) {
                  if (i != me && !players[i].bankrupt) {
                     transfer(-1, i, c[1], 3);
                  }
               }
            }
            return 1;
         case 2:
            for (int i = 0; i < count; i++) {
               if (i != me && !players[i].bankrupt) {
                  pay(i, me, twist(c[1], v), 3, false);
               }
            }
            return 2;
         case 3:
            return pay(me, -1, twist(c[1], v), 3, true) ? 3 : 10;
         case 4:
            for (int i = 0; i < count; i++) {
               if (i != me && !players[i].bankrupt && !pay(me, i, twist(c[1], v), 3, false)) {
                  return 10;
               }
            }
            return 4;
         case 5:
            int amount = 0;
            for (int sq = 0; sq < 40; sq++) {
               if (owner[sq] == me && level[sq] > 0) {
                  amount += level[sq] == hotelLevel ? c[2] : level[sq] * c[1];
               }
            }
            return pay(me, -1, twist(amount, v), 3, true) ? 5 : 10;
         case 6:
            moveTarget = c[1];
            movePending = true;
            return 6;
         case 7:
            moveTarget = findNext(c[1], p.position);
            movePending = true;
            rentFactor = c[1] == 10 ? 2 : -10;
            return c[1] == 10 ? 7 : 8;
         case 8:
            p.previousPosition = p.position;
            p.position = (p.position - c[1] + 40) % 40;
            p.passed = false;
            passCredit = 0;
            landCredit = 0;
            return 9;
         default:
            p.goToJailDue = true;
            return 10;
      }
   }

   /** Ends the drawn card: it goes back under its deck unless the player keeps it. */
   public static void finishCard() {
      if (cardHeld && !cardKept) {
         returnCard(cardDeck, card);
      }
      cardHeld = false;
      cardKept = false;
      variant = -1;
   }

   // ---------------------------------------------------------------- trade

   static void clearOffer() {
      offer = 0;
      for (int sq = 0; sq < 40; sq++) {
         offered[sq] = false;
      }
      cardOffered[0] = false;
      cardOffered[1] = false;
      confirmed[0] = false;
      confirmed[1] = false;
      cancelTrade();
   }

   public static void startTrade(int a, int b) {
      partner[0] = a;
      partner[1] = b;
      clearOffer();
   }

   /** Players still in the game (with 2 there is no partner to choose). */
   public static int tradeMode() {
      return activePlayers();
   }

   public static int tradePartner(int side) {
      return partner[side];
   }

   /** Money in the offer: > 0 side 0 pays side 1, < 0 side 1 pays side 0. */
   public static int getOffer() {
      return offer;
   }

   public static void setOffer(int v) {
      offer = Math.max(-Math.max(0, players[partner[1]].money), Math.min(v, Math.max(0, players[partner[0]].money)));
   }

   public static boolean isMarked(int sq) {
      return offered[sq];
   }

   public static void setMarked(int sq, boolean b) {
      offered[sq] = b;
   }

   public static boolean isCardOffered(int c) {
      return cardOffered[c];
   }

   public static void setCardOffered(int c, boolean b) {
      cardOffered[c] = b;
   }

   public static void confirmSide(int side, boolean b) {
      confirmed[side] = b;
   }

   public static boolean isConfirmed(int side) {
      return confirmed[side];
   }

   /** Squares of this side in the offer belong to a group with buildings (they are sold first). */
   public static boolean sellsBuildings(int side) {
      for (int sq = 0; sq < 40; sq++) {
         if (offered[sq] && owner[sq] == partner[side] && buildingsInGroup(kind[sq]) > 0) {
            return true;
         }
      }
      return false;
   }

   /** This side receives mortgaged squares (it pays 10% interest on them). */
   public static boolean receivesMortgaged(int side) {
      for (int sq = 0; sq < 40; sq++) {
         if (offered[sq] && owner[sq] == partner[1 - side] && mortgaged[sq]) {
            return true;
         }
      }
      return false;
   }

   /** Carries out the confirmed offer. The offered squares stay marked for the summary screen. */
   public static void executeTrade() {
      if (!confirmed[0] || !confirmed[1]) {
         return;
      }
      int a = partner[0];
      int b = partner[1];
      for (int sq = 0; sq < 40; sq++) {
         if (offered[sq] && (owner[sq] == a || owner[sq] == b)) {
            for (int g = 0; g < 40; g++) {
               if (kind[g] == kind[sq] && level[g] > 0) {
                  transfer(-1, owner[g], level[g] * (houseCost[g] / 2), 5);
                  level[g] = 0;
               }
            }
            int to = owner[sq] == a ? b : a;
            owner[sq] = to;
            if (mortgaged[sq]) {
               transfer(to, -1, mortgageValue[sq] / 10, 5);
            }
         }
      }
      for (int c = 0; c < 2; c++) {
         if (cardOffered[c] && (players[a].cards[c] || players[b].cards[c])) {
            boolean fromA = players[a].cards[c];
            players[a].cards[c] = !fromA;
            players[b].cards[c] = fromA;
         }
      }
      if (offer > 0) {
         transfer(a, b, offer, 9);
      } else if (offer < 0) {
         transfer(b, a, -offer, 9);
      }
      record(a, 4);
      if (!players[a].human) {
         record(b, 4);
      }
      confirmed[0] = false;
      confirmed[1] = false;
      commit();
   }

   public static void rejectTrade() {
      for (int sq = 0; sq < 40; sq++) {
         if (offered[sq]) {
            refused[sq] = rounds;
         }
      }
      startTrade(partner[0], partner[1]);
   }

   /** The offer changes hands: confirmations are reset and the offer becomes the one that undo returns to. */
   public static void cancelTrade() {
      confirmed[0] = false;
      confirmed[1] = false;
      savedOffer = offer;
      for (int sq = 0; sq < 40; sq++) {
         savedOffered[sq] = offered[sq];
      }
      savedCards[0] = cardOffered[0];
      savedCards[1] = cardOffered[1];
   }

   /** Undoes the edits made since the offer changed hands. */
   public static void undoChanges() {
      offer = savedOffer;
      for (int sq = 0; sq < 40; sq++) {
         offered[sq] = savedOffered[sq];
      }
      cardOffered[0] = savedCards[0];
      cardOffered[1] = savedCards[1];
   }

   // ---------------------------------------------------------------- auction

   /** Auctions sq among the players still in (square landed on and let go, or a bankrupt player's square). */
   public static void startAuction(int sq) {
      auctionSquare = sq;
      topBid = 0;
      topBidder = -1;
      anyBid = false;
      decided = false;
      auctionOpen = true;
      for (int p = 0; p < 4; p++) {
         bidState[p] = p < count && !players[p].bankrupt ? 0 : -1;
      }
      // The player who let the square go is out of its auction.
      if (current >= 0 && players[current].position == sq) {
         bidState[current] = -1;
      }
      if (pendingCount > 0 && pending[0] == sq) {
         pendingCount--;
         System.arraycopy(pending, 1, pending, 0, pendingCount);
      }
   }

   /** A bid has been made in the running auction. */
   public static boolean auctionStarted() {
      return auctionOpen && anyBid;
   }

   /** -1 while bidding goes on; the buyer, or -2 when nobody bid, once a sealed auction is decided or any auction closed. */
   public static int auctionWinner() {
      if (!decided) {
         return -1;
      }
      return topBidder >= 0 ? topBidder : -2;
   }

   /** Leading bidder, or -1 (hidden while sealed bids are open). */
   public static int highestBidder() {
      return auctionMode == 1 && !decided ? -1 : topBidder;
   }

   /** Highest bid so far (0 while sealed bids are open, so any bid is allowed). */
   public static int getBid() {
      return auctionMode == 1 && !decided ? 0 : topBid;
   }

   /** 0 still in without a bid, > 0 the bid, -1 out, -2 a sealed bid is in. */
   public static int bidStateOf(int p) {
      return bidState[p];
   }

   /** v = the new bid, or -1 to leave the auction. */
   public static void setPlayerBid(int p, int v) {
      if (v < 0) {
         bidState[p] = -1;
      } else {
         bidState[p] = auctionMode == 1 ? -2 : v;
         anyBid = true;
         if (v > topBid || topBidder < 0) {
            topBid = v;
            topBidder = p;
         }
      }
      if (auctionMode == 1) {
         decided = true;
         for (int i = 0; i < count; i++) {
            if (bidState[i] >= 0) {
               decided = false;
            }
         }
      }
   }

   public static int auctionSquare() {
      return auctionSquare;
   }

   /** Square i of the squares that wait for an auction (a bankrupt player's estate), or -1. */
   public static int pendingAuction(int i) {
      return i < pendingCount ? pending[i] : -1;
   }

   /** Closes the auction: the highest bidder pays and owns the square. */
   public static void closeAuction() {
      if (auctionOpen && topBidder >= 0) {
         buy(topBidder, auctionSquare, topBid, 10);
      }
      auctionOpen = false;
      decided = true;
      if (auctionSquare == current().position) {
         pendingPurchase = false;
      }
   }

   /** The square landed on waits for a purchase decision or its auction. */
   public static boolean hasUnpaid() {
      return pendingPurchase;
   }

   // ---------------------------------------------------------------- building screen

   /** Cost of the building changes not yet committed: building counts the house cost, selling gives back half. */
   public static int pendingCost() {
      int cost = 0;
      for (int sq = 0; sq < 40; sq++) {
         if (owner[sq] == viewed && committed[sq] >= 0 && !mortgaged[sq]) {
            int diff = level[sq] - committed[sq];
            cost += diff > 0 ? diff * houseCost[sq] : diff * (houseCost[sq] / 2);
         }
      }
      return cost;
   }

   /** Pays for the pending changes. pendingCost() keeps telling what was paid until the screen opens again. */
   public static void confirmPurchase() {
      int cost = pendingCost();
      if (cost > 0) {
         transfer(viewed, -1, cost, 5);
      } else if (cost < 0) {
         transfer(-1, viewed, -cost, 5);
      }
      for (int sq = 0; sq < 40; sq++) {
         for (int l = committed[sq] + 1; l <= level[sq] && committed[sq] >= 0; l++) {
            record(viewed, l == hotelLevel ? 3 : 2);
         }
      }
      buildSession = false;
   }

   /** Drops the pending changes. */
   public static void cancelBuilding() {
      if (buildSession) {
         for (int sq = 0; sq < 40; sq++) {
            if (committed[sq] >= 0 && !mortgaged[sq]) {
               level[sq] = committed[sq];
            }
         }
      }
      buildSession = false;
   }

   // ---------------------------------------------------------------- house rules (setup)

   /** Row 0, auctions: 0 off, 1 sealed bids, 2 open bidding. */
   public static void setAuctionState(int v) {
      auctionMode = v;
   }

   public static int auctionState() {
      return auctionMode;
   }

   /** Row 1: the building level of a hotel (4 or 5). */
   public static void setHotelLevel(int v) {
      hotelLevel = v;
   }

   /** Row 2: extra pay for stopping on square 0: 0, -1 = the salary again, or an amount. */
   public static void setBonus(int v) {
      startBonus = v;
   }

   public static int getBonus() {
      return startBonus;
   }

   /** Row 3. */
   public static void setStartingMoney(int v) {
      startMoney = v;
   }

   public static int getStartingMoney() {
      return startMoney;
   }

   /** Row 4: the salary for passing square 0. */
   public static void setSalary(int v) {
      salary = v;
   }

   public static int getSalary() {
      return salary;
   }

   /** Row 5: limited houses and hotels. */
   public static void setLimitedBuildings(boolean b) {
      limited = b;
   }

   /** Row 6: squares dealt to every player at the start (paid from the starting money). */
   public static void setDeedsDealt(int v) {
      deedsDealt = v;
   }

   public static int getDeedsDealt() {
      return deedsDealt;
   }

   /** Row 7: taxes, fees, fines and card payments go to a jackpot that the rest area pays. */
   public static void setFreeParking(boolean b) {
      freeParking = b;
   }

   public static boolean isFreeParking() {
      return freeParking;
   }
}
