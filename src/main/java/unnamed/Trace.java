package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Debug marks. Marks are not recorded in this build; attach hands the Graphics of the paint in
 * progress to FontLib, which draws text on it.
 */
public class Trace {
   // Marks a point of the loading sequence.
   public static void mark(int id) {
   }

   public static void attach(Graphics g) {
      FontLib.graphics = g;
   }
}
