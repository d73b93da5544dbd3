package unnamed;

/**
 * One of the four players: its money, square and jail state, and the decisions of a computer
 * player (level 0 easy, 1 medium, 2 hard).
 */
public class Player {
   /** Square 0..39. */
   public int position;
   /** Square where the last move started. */
   public int previousPosition;
   public int money;
   /** Token 0..7 (texts 230 + token). */
   public int token;
   /** Human (true) or computer player. */
   public boolean human;
   /** Computer level 0..2. */
   public int level;
   public boolean bankrupt;
   /** Jail must be left now with the dice already thrown (third failed try). */
   public boolean mustRoll;
   /** Turns spent in jail; 0 in the turn the player was jailed. */
   public int jailTurns;

   int index;
   boolean jailed;
   boolean[] cards = new boolean[2];
   boolean rolled;
   boolean goToJailDue;
   boolean passed;
   int taxPaid;
   boolean tradeTried;

   Player(int index) {
      this.index = index;
   }

   public void setHuman(boolean human) {
      this.human = human;
   }

   public void setLevel(int level) {
      this.level = level;
   }

   public boolean inJail() {
      return this.jailed;
   }

   /** In debt: a payment left the cash below 0 and the money has to be raised. */
   public boolean isInDebt() {
      return this.money < 0;
   }

   /** Holds a jail pass. */
   public boolean hasJailCard() {
      return this.cards[0] || this.cards[1];
   }

   public boolean hasCard(int c) {
      return this.cards[c];
   }

   /** The last move passed or stopped on square 0. */
   public boolean passedGo() {
      return this.passed;
   }

   public boolean mustGoToJail() {
      return this.goToJailDue;
   }

   /** Has rolled in this turn. */
   public boolean triedRoll() {
      return this.rolled;
   }

   /** Income tax charged on the last visit to the income tax square. */
   public int incomeTax() {
      return this.taxPaid;
   }

   public boolean canAfford(int sq) {
      return this.money >= GameState.priceOf(sq);
   }

   /** true buys the square the player stands on; false lets it go (to auction when auctions are on). */
   public void setBuying(boolean buy) {
      if (buy) {
         GameState.buy(this.index, this.position, GameState.priceOf(this.position), 2);
         GameState.pendingPurchase = false;
      } else if (GameState.auctionState() == 0) {
         GameState.pendingPurchase = false;
      }
   }

   public void mortgage(int sq) {
      GameState.setMortgage(sq, true);
      GameState.committed[sq] = GameState.getHouses(sq);
   }

   public void unmortgage(int sq) {
      GameState.setMortgage(sq, false);
      GameState.committed[sq] = GameState.getHouses(sq);
   }

   // ---------------------------------------------------------------- jail

   /** false: pays the fine and leaves. true: the turn ends in jail; after the last try the fine is due now. */
   public void leaveJail(boolean endOfTurn) {
      if (!endOfTurn) {
         if (GameState.pay(this.index, -1, GameState.JAIL_FINE, 7, true)) {
            this.jailed = false;
         }
      } else if (this.mustRoll) {
         if (GameState.pay(this.index, -1, GameState.JAIL_FINE, 7, true)) {
            this.jailed = false;
         }
         this.mustRoll = false;
         GameState.movePending = false;
      }
   }

   public void useJailCard() {
      int c = this.cards[0] ? 0 : 1;
      this.cards[c] = false;
      GameState.returnCard(c, 0);
      this.jailed = false;
   }

   /** Doubles: out of jail, and the dice move the player (with no extra turn). */
   public void releaseFromJail() {
      this.jailed = false;
      GameState.releasedByDoubles = true;
      GameState.doublesRun = 0;
   }

   /** A failed try; after the third turn in jail the player must pay and then moves with these dice. */
   public void stayInJail() {
      if (this.jailTurns >= 3) {
         this.mustRoll = true;
      } else {
         GameState.movePending = false;
      }
   }

   public void goToJail() {
      GameState.sendToJail(this);
   }

   // ---------------------------------------------------------------- computer decisions

   int reserve() {
      return this.level == 0 ? 2500 : this.level == 1 ? 2000 : 1500;
   }

   /**
   * Value of square sq for this player: its price, more when it completes or extends one of its
   * groups, less what a mortgage on it costs to lift.
   */
   int squareValue(int sq, boolean gaining) {
      int k = GameState.getKind(sq);
      int v = GameState.priceOf(sq);
      int mine = GameState.ownedOfKind(this.index, k) - (GameState.ownerOf(sq) == this.index ? 1 : 0);
      int size = GameState.groupSize(k);
      if (k >= 1 && k <= 8) {
         if (mine == size - 1) {
            v = v * (this.level == 2 ? 3 : 2);
         } else if (mine > 0) {
            v = v * 3 / 2;
         }
      } else if (mine > 0) {
         v += v * mine / 4;
      }
      if (gaining && GameState.isMortgaged(sq)) {
         v -= GameState.unmortgageCost(sq);
      }
      return v;
   }

   /** Most this player would pay for sq. */
   int limitFor(int sq) {
      int v = squareValue(sq, false);
      int k = GameState.getKind(sq);
      if (this.level == 0) {
         v = v * (60 + GameState.random.nextInt(40)) / 100;
      } else if (this.level == 2) {
         for (int p = 0; p < GameState.count; p++) {
            // Blocks a group that another player would complete with it.
            if (p != this.index && k >= 1 && k <= 8 && GameState.ownedOfKind(p, k) == GameState.groupSize(k) - 1) {
               v = Math.max(v, GameState.priceOf(sq) * 3 / 2);
            }
         }
      }
      return Math.min(v, this.money - 500);
   }

   boolean wantsToBuy(int sq) {
      int left = this.money - GameState.priceOf(sq);
      if (left < 0) {
         return false;
      }
      if (this.level == 0) {
         return left >= 500 && GameState.random.nextInt(4) != 0;
      }
      return left >= reserve() - 1000 || squareValue(sq, true) > GameState.priceOf(sq) && left >= 500;
   }

   /** Builds evenly on full groups and lifts mortgages while the money stays above the reserve. */
   boolean develop() {
      boolean changed = false;
      for (int sq = 0; sq < 40; sq++) {
         if (GameState.ownerOf(sq) == this.index && GameState.isMortgaged(sq)
               && this.money - GameState.unmortgageCost(sq) >= reserve() * 2) {
            GameState.setMortgage(sq, false);
            changed = true;
         }
      }
      boolean more = true;
      while (more) {
         more = false;
         for (int sq = 0; sq < 40; sq++) {
            if (GameState.ownerOf(sq) == this.index && GameState.mayBuild(sq)
                  && this.money - GameState.houseCostOf(sq) >= reserve()) {
               GameState.transfer(this.index, -1, GameState.houseCostOf(sq), 5);
               GameState.level[sq]++;
               changed = true;
               more = true;
            }
         }
      }
      return changed;
   }

   /** One computer action per call; the codes are Game.handleTurnResult's. */
   public int turnResult() {
      GameState.commit();
      if (this.bankrupt) {
         return 7;
      }
      if (GameState.pendingPurchase) {
         if (wantsToBuy(this.position)) {
            setBuying(true);
            return 11;
         }
         if (GameState.auctionState() != 0) {
            return 12;
         }
         setBuying(false);
      }
      if (this.money < 0) {
         if (tryPay(0, false) >= 0) {
            return 6;
         }
         GameState.bankrupt(this.index, -1);
         return 10;
      }
      if (this.jailed) {
         if (this.mustRoll) {
            if (hasJailCard()) {
               useJailCard();
               return 2;
            }
            if (this.money >= GameState.JAIL_FINE) {
               leaveJail(false);
               return 1;
            }
            if (tryPay(GameState.JAIL_FINE, false) >= 0) {
               return 6;
            }
            leaveJail(true);
            return 9;
         }
         if (this.rolled) {
            return 8;
         }
         // Early in the game leaving jail is worth it; later the hard player sits and collects rent.
         boolean leave = this.level == 1 || this.level == 2 && GameState.rounds < 15;
         if (leave && hasJailCard()) {
            useJailCard();
            return 2;
         }
         if (leave && this.money >= GameState.JAIL_FINE + reserve()) {
            leaveJail(false);
            return 1;
         }
         return 0;
      }
      if (!this.tradeTried) {
         this.tradeTried = true;
         int t = proposeTrade();
         if (t != 0) {
            return t;
         }
      }
      if (develop()) {
         return 5;
      }
      return this.rolled ? 7 : 0;
   }

   /**
    * Raises money by mortgaging squares outside whole groups, then selling buildings evenly, then
    * mortgaging the rest, until the cash reaches amount. -1 when that is impossible; check only
    * tells what is missing.
    */
   public int tryPay(int amount, boolean check) {
      int need = amount - this.money;
      if (need <= 0) {
         return 0;
      }
      if (GameState.assetsOf(this.index) < need) {
         return -1;
      }
      if (check) {
         return need;
      }
      GameState.commit();
      for (int sq = 0; sq < 40 && this.money < amount; sq++) {
         if (GameState.ownerOf(sq) == this.index && !GameState.isMortgaged(sq)
               && !GameState.ownsGroup(this.index, GameState.getKind(sq))) {
            GameState.setMortgage(sq, true);
         }
      }
      boolean sold = true;
      while (this.money < amount && sold) {
         sold = false;
         for (int sq = 0; sq < 40 && this.money < amount; sq++) {
            if (GameState.ownerOf(sq) == this.index && GameState.level[sq] > 0
                  && GameState.level[sq] >= GameState.groupLevel(GameState.getKind(sq), true)) {
               int to = GameState.level[sq] - 1;
               if (GameState.limited && GameState.level[sq] == GameState.hotelLevel) {
                  to = Math.min(to, GameState.housesLeft());
               }
               GameState.transfer(-1, this.index, (GameState.level[sq] - to) * (GameState.houseCostOf(sq) / 2), 5);
               GameState.level[sq] = to;
               sold = true;
            }
         }
      }
      for (int sq = 0; sq < 40 && this.money < amount; sq++) {
         if (GameState.ownerOf(sq) == this.index && !GameState.isMortgaged(sq)
               && GameState.buildingsInGroup(GameState.getKind(sq)) == 0) {
            GameState.setMortgage(sq, true);
         }
      }
      return need;
   }

   /** Auction step: bids (13 leading, 14 sealed bid in) or leaves (15). */
   public int auctionStep() {
      int sq = GameState.auctionSquare;
      int limit = limitFor(sq);
      if (GameState.auctionState() == 1) {
         int bid = limit * (85 + GameState.random.nextInt(16)) / 100;
         if (bid <= 0) {
            GameState.setPlayerBid(this.index, -1);
            return 15;
         }
         GameState.setPlayerBid(this.index, bid);
         return 14;
      }
      int step = GameState.priceOf(sq) >= 2000 ? 200 : 100;
      int bid = GameState.getBid() == 0 ? GameState.priceOf(sq) / 2 : GameState.getBid() + step;
      if (bid > limit) {
         GameState.setPlayerBid(this.index, -1);
         return 15;
      }
      GameState.setPlayerBid(this.index, bid);
      return 13;
   }

   /** Gain of the current offer for this player as side 1. */
   int tradeGain() {
      int gain = GameState.getOffer();
      int other = GameState.tradePartner(0);
      for (int sq = 0; sq < 40; sq++) {
         if (GameState.isMarked(sq)) {
            if (GameState.ownerOf(sq) == other) {
               gain += squareValue(sq, true);
            } else if (GameState.ownerOf(sq) == this.index) {
               gain -= squareValue(sq, false);
               int k = GameState.getKind(sq);
               // Giving away the last square of another player's group costs more.
               if (k >= 1 && k <= 8 && GameState.ownedOfKind(other, k) == GameState.groupSize(k) - 1) {
                  gain -= GameState.priceOf(sq) * 2;
               }
            }
         }
      }
      for (int c = 0; c < 2; c++) {
         if (GameState.isCardOffered(c)) {
            gain += this.cards[c] ? -GameState.JAIL_FINE : GameState.JAIL_FINE;
         }
      }
      return gain;
   }

   /** Answer to the offer as side 1: 8 accept, 10 asks for more money (the offer is changed), 9 refuse. */
   public int tradeDecision() {
      int gain = tradeGain();
      int wanted = this.level == 0 ? -300 + GameState.random.nextInt(300) : this.level == 1 ? 0 : 200;
      if (gain >= wanted) {
         return 8;
      }
      int more = (wanted - gain + 99) / 100 * 100;
      int other = GameState.tradePartner(0);
      if (GameState.getOffer() + more <= GameState.getPlayer(other).money) {
         GameState.setOffer(GameState.getOffer() + more);
         return 10;
      }
      return 9;
   }

   /**
    * Offers money for the last square of a group this player almost owns: 4 when another computer
    * player took the deal, 3 when a human has to answer, 0 for no trade.
    */
   int proposeTrade() {
      if (this.level == 0 || GameState.pendingPurchase) {
         return 0;
      }
      for (int sq = 0; sq < 40; sq++) {
         int k = GameState.getKind(sq);
         int q = GameState.ownerOf(sq);
         if (k < 1 || k > 8 || q < 0 || q == this.index || GameState.getPlayer(q).bankrupt
               || GameState.ownedOfKind(this.index, k) != GameState.groupSize(k) - 1
               || GameState.buildingsInGroup(k) > 0 || GameState.rounds - GameState.refused[sq] < 4) {
            continue;
         }
         int cash = (GameState.priceOf(sq) * (this.level == 2 ? 2 : 3) / 2 + 99) / 100 * 100;
         if (this.money - cash < reserve()) {
            continue;
         }
         Player other = GameState.getPlayer(q);
         if (!other.human) {
            GameState.startTrade(this.index, q);
            GameState.setMarked(sq, true);
            GameState.setOffer(cash);
            int answer = other.tradeDecision();
            if (answer == 8 || answer == 10 && this.money - GameState.getOffer() >= reserve()) {
               GameState.confirmSide(0, true);
               GameState.confirmSide(1, true);
               GameState.executeTrade();
               return 4;
            }
            GameState.rejectTrade();
            continue;
         }
         GameState.startTrade(q, this.index);
         GameState.setMarked(sq, true);
         GameState.setOffer(-cash);
         GameState.cancelTrade();
         return 3;
      }
      return 0;
   }
}
