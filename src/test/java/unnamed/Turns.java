package unnamed;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;

/** Steps of a game as a user plays them, for the turn tests (on top of Phone). */
final class Turns {
   private Turns() {
   }

   static Object engine() throws Exception {
      return Phone.engine();
   }

   static int engineInt(String field) throws Exception {
      return ((Integer) Phone.get(engine(), field)).intValue();
   }

   static boolean waiting() throws Exception {
      return ((Boolean) Phone.get(engine(), "waitingInput")).booleanValue();
   }

   static int rules(String method, int arg) throws Exception {
      Object[] args = arg < 0 ? new Object[0] : new Object[] {Integer.valueOf(arg)};
      return ((Integer) Phone.call("GameState", method, args)).intValue();
   }

   static Object player(int i) throws Exception {
      return Phone.call("GameState", "getPlayer", new Object[] {Integer.valueOf(i)});
   }

   static int money(int i) throws Exception {
      return ((Integer) Phone.get(player(i), "money")).intValue();
   }

   static boolean humanTurn() throws Exception {
      Object p = Phone.call("GameState", "current", new Object[0]);
      return ((Boolean) Phone.get(p, "human")).booleanValue();
   }

   /** Writes element i of an int array field of GameState (or a plain field when i < 0). */
   static void setRules(String field, int i, int value) throws Exception {
      Field f = Phone.type("GameState").getDeclaredField(field);
      f.setAccessible(true);
      if (i < 0) {
         f.setInt(null, value);
      } else {
         ((int[]) f.get(null))[i] = value;
      }
   }

   static void set(Object target, String field, Object value) throws Exception {
      Class c = target instanceof String ? Phone.type((String) target) : target.getClass();
      Field f = c.getDeclaredField(field);
      f.setAccessible(true);
      f.set(target instanceof String ? null : target, value);
   }

   static void hold(int key) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
   }

   static void release(int key) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
   }

   /** The open dialog is a yes/no question (its "No" sends 65). */
   static boolean question() throws Exception {
      Object dialog = Phone.get(engine(), "primaryList");
      int[] values = (int[]) Phone.get(dialog, "rowValues");
      int n = ((Integer) Phone.get(dialog, "itemCount")).intValue();
      for (int i = 0; i < n; i++) {
         if (values[i] == 65) {
            return true;
         }
      }
      return false;
   }

   /** The open dialog shows text id (its rows are the text wrapped to the dialog's width). */
   static boolean shows(int id) throws Exception {
      String text = Phone.call("GameCanvas", "getText", new Object[] {Integer.valueOf(id)}).toString();
      Object dialog = Phone.get(engine(), "primaryList");
      Object[] rows = (Object[]) Phone.get(dialog, "rowTexts");
      int n = ((Integer) Phone.get(dialog, "itemCount")).intValue();
      StringBuffer all = new StringBuffer();
      for (int i = 0; i < n; i++) {
         all.append(' ').append(rows[i]);
      }
      return all.toString().indexOf(text) >= 0;
   }

   /** Starts the MIDlet and goes from the sound question and the splashes to the main menu. */
   static void toMainMenu() throws Exception {
      Phone.start();
      Phone.waitScreen(0, 20000);
      Phone.pressUntil(Phone.SELECT, 1, 5000);
      Phone.pressUntil(Phone.SELECT, 2, 20000);
   }

   /** From the open pause menu: Quit game, then Yes, which saves and shows the main menu. */
   static void quitAndSave() throws Exception {
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      Phone.waitScreen(2, 3000);
      Thread.sleep(300);
   }

   /** Moves the setup cursor of screen 7 to row (up or down). */
   static void cursorTo(int row) throws Exception {
      for (int n = 0; n < 12 && engineInt("cursor") != row; n++) {
         Phone.press(engineInt("cursor") < row ? Phone.DOWN : Phone.UP);
      }
   }

   /** Setup page 0: players 3 and 4 become "none", leaving the human and one computer. */
   static void twoPlayers() throws Exception {
      cursorTo(5);
      Phone.press(Phone.LEFT, 3);
      cursorTo(7);
      Phone.press(Phone.LEFT, 3);
   }

   /** From the main menu, a new game of the human and one computer, to the human's turn menu. */
   static void newGame() throws Exception {
      Phone.press(Phone.SELECT);
      Phone.waitScreen(7, 3000);
      twoPlayers();
      startGame();
      toHumanTurn(30000);
   }

   /** Sets dice with no doubles that bring player 0 to a square for sale, and returns that square. */
   static int diceToSquareForSale() throws Exception {
      int from = ((Integer) Phone.get(player(0), "position")).intValue();
      for (int total = 3; total <= 11; total++) {
         int sq = (from + total) % 40;
         if (rules("getKind", sq) > 0 && rules("ownerOf", sq) < 0) {
            int a = Math.max(1, total - 6);
            set("GameState", "random", new Deals.Dice(a, total - a));
            return sq;
         }
      }
      return -1;
   }

   /** From the setup page to the game: start, the order roll and its result. */
   static void startGame() throws Exception {
      cursorTo(0);
      Phone.press(Phone.SELECT);
      Phone.press(Phone.SELECT);
      Phone.press(Phone.SELECT);
      waitForFirstTurn();
   }

   /** Waits until the new game has handed out its first turn. */
   static void waitForFirstTurn() throws Exception {
      long end = System.currentTimeMillis() + 5000;
      while (rules("currentPlayer", -1) < 0) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the game did not start; screen " + Phone.screen());
         }
         Thread.sleep(30);
      }
   }

   /**
    * Answers what the turns show (messages, dice, cards) until the human's turn menu is open or
    * the game is over.
    */
   static void toHumanTurn(long timeoutMs) throws Exception {
      long end = System.currentTimeMillis() + timeoutMs;
      while (!(Phone.screen() == 13 && waiting() && humanTurn()) && Phone.screen() != 38) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("no human turn; screen " + Phone.screen());
         }
         int screen = Phone.screen();
         if (waiting() && screen != 13 && screen != 38 || screen == 22 || screen == 44 || screen == 42) {
            Thread.sleep(250);
            Phone.press(Phone.SELECT);
         } else {
            Thread.sleep(30);
         }
      }
      // The menu ignores keys while it opens.
      Thread.sleep(400);
   }

   /** Picks the first entry of the human's turn menu, answering yes if it asks. */
   static void firstEntry() throws Exception {
      Phone.press(Phone.SELECT);
      Thread.sleep(400);
      if (Phone.screen() == 13 && waiting() && question()) {
         Phone.press(Phone.UP);
         Phone.press(Phone.SELECT);
      }
   }
}
