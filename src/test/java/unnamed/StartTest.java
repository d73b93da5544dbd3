package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start as a user sees it: sound question, splashes, main menu, then Quit asks and ends. */
public class StartTest {
   @Test
   public void startReachesTheMainMenuAndQuitEndsTheMidlet() throws Exception {
      Phone.start();
      Phone.waitScreen(0, 20000);
      Phone.pressUntil(Phone.SELECT, 1, 5000);
      Phone.pressUntil(Phone.SELECT, 2, 20000);
      Object menu = Phone.get(Phone.engine(), "secondaryList");
      assertTrue(Phone.call(menu, "selectedLabel", new Object[0]).toString().length() > 0);

      Phone.press(Phone.LEFT_SOFT);
      Thread.sleep(600);
      assertEquals("the quit question comes first", false, Phone.destroyed());
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      Thread.sleep(1500);
      assertTrue(Phone.destroyed());
   }
}
