package unnamed;

/**
 * One of the four players (skeleton; the rules are filled in by GameState's helper).
 */
public class Player {
   public int position;
   public int previousPosition;
   public int money;
   public int token;
   public boolean human;
   public int turns;
   public boolean bankrupt;
   public boolean mustRoll;
   public int jailTurns;

   public void setHuman(boolean human) { this.human = human; }
   public void setLevel(int level) { this.turns = level; }
   public boolean inJail() { return false; }
   public boolean isInJail() { return false; }
   public boolean hasMortgaged() { return false; }
   public boolean hasCard(int card) { return false; }
   public int getPosition() { return 15; }
   public boolean passedGo() { return false; }
   public boolean mustGoToJail() { return false; }
   public boolean triedRoll() { return false; }
   public int turnResult() { return 7; }
   public void setBuying(boolean buy) { }
   public int tryPay(int amount, boolean check) { return -1; }
   public boolean canAfford(int square) { return false; }
   public void leaveJail(boolean endOfTurn) { }
   public void useJailCard() { }
   public void releaseFromJail() { }
   public void stayInJail() { }
   public void goToJail() { }
   public int incomeTax() { return 0; }
   public int tradeDecision() { return 9; }
   public void mortgage(int square) { }
   public void unmortgage(int square) { }
}
