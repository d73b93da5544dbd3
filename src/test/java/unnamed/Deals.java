package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import java.util.concurrent.Callable;

/** Steps for the property-screen tests (board view, trade, auction), on top of Phone and Turns. */
final class Deals {
   private Deals() {
   }

   /** Dice that throw the given values, then random ones (GameState.random of the running game). */
   static class Dice extends Random {
      int[] values;
      int next;

      Dice(int a, int b) {
         this.values = new int[] {a, b};
      }

      public int nextInt(int n) {
         return n == 6 && next < values.length ? values[next++] - 1 : super.nextInt(n);
      }
   }

   /** A new game of the human (player 0) and a medium computer, animations off, at the human's turn menu. */
   static void newGame() throws Exception {
      Turns.toMainMenu();
      boolean[] settings = (boolean[]) Phone.get("GameCanvas", "settings");
      settings[5] = false;
      settings[6] = false;
      Turns.newGame();
   }

   /** A board array of GameState (owner, level): writes go to the running game. */
   static int[] board(String field) throws Exception {
      return (int[]) Phone.get("GameState", field);
   }

   static boolean mortgaged(int sq) throws Exception {
      return ((boolean[]) Phone.get("GameState", "mortgaged"))[sq];
   }

   /** Presses the key until the engine's int field has the value. */
   static void pressTo(int key, String field, int value) throws Exception {
      for (int n = 0; n < 20 && Turns.engineInt(field) != value; n++) {
         Phone.press(key);
      }
      assertEquals(field, value, Turns.engineInt(field));
   }

   /** The open dialog shows text id in its title or its rows. */
   static boolean shows(int id) throws Exception {
      Object title = Phone.get(Phone.get(Turns.engine(), "primaryList"), "title");
      String text = Phone.call("GameCanvas", "getText", new Object[] {Integer.valueOf(id)}).toString();
      return Turns.shows(id) || title != null && title.toString().indexOf(text) >= 0;
   }

   /** Player i's money card once it has caught up with the cash, and the text it should show. */
   static void assertMoneyShown(int i) throws Exception {
      Object engine = Turns.engine();
      int money = Turns.money(i);
      long end = System.currentTimeMillis() + 3000;
      while (((int[]) Phone.get(engine, "shownMoney"))[i] != money && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      // Read on the game's own thread: formatMoney fills text buffers that painting shares.
      final Object menus = Phone.get(engine, "menus");
      final Object[] labels = (Object[]) Phone.get(engine, "labelTexts");
      final int player = i;
      final Integer amount = Integer.valueOf(money);
      String[] seen = Phone.onGameThread(new Callable<String[]>() {
         public String[] call() throws Exception {
            String shown = labels[player].toString();
            return new String[] {Phone.call(menus, "formatMoney", new Object[] {amount, Boolean.FALSE}).toString(), shown};
         }
      });
      assertEquals(seen[0], seen[1]);
   }
}
