// A stand-in for the outside more-games popup: it only shows a plain page and closes on a key.
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen popup. start opens it, step advances it (the game calls it every second frame),
 * paint draws it on the raw Graphics, and any key closes it again (active false), after which
 * the game goes back to the main menu.
 */
public class Scene {
   // Fonts the game hands over; the stand-in draws with the phone font instead.
   public Object[] fonts;
   public boolean active;
   private int width;
   private int height;
   private Image background;
   private int steps;

   public Scene(int width, int height) {
      this.width = width;
      this.height = height;
   }

   // Picture behind the page, or null for a plain colour.
   public Image loadBackground() {
      return null;
   }

   // Popup data (resource 518); the stand-in has none to read.
   public void load(byte[] data) {
   }

   public boolean isAvailable() {
      return true;
   }

   public void start() {
      this.background = this.loadBackground();
      this.steps = 0;
      this.active = true;
   }

   public void step() {
      this.steps++;
   }

   public void paint(Graphics g) {
      g.setClip(0, 0, this.width, this.height);
      g.setColor(0x202040);
      g.fillRect(0, 0, this.width, this.height);
      if (this.background != null) {
         g.drawImage(this.background, this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
      }
      Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      g.setFont(font);
      g.setColor(0xFFFFFF);
      g.drawString(FontLib.getText(14, null).toString(), this.width >> 1, this.height / 3, Graphics.HCENTER | Graphics.TOP);
      // The prompt blinks: shown for 8 steps, hidden for 4.
      if (this.steps % 12 < 8) {
         g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         g.drawString(FontLib.getText(8, null).toString(), this.width >> 1, this.height * 2 / 3, Graphics.HCENTER | Graphics.TOP);
      }
   }

   /**
    * Handles a raw key code. While open, any key closes the popup. Returns 1 when the main menu
    * should be shown again; the stand-in never asks for that.
    */
   public int handleKey(int rawKey) {
      if (this.active) {
         this.active = false;
      }
      return 0;
   }
}
