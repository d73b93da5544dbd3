package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing surface over a Graphics. Drawing calls take coordinates relative to the translation
 * (translateX, translateY), which setTranslation sets absolutely. The clip is kept in device
 * coordinates, without the translation: setClip, pushClip and the clip field all use device
 * coordinates, while clipRect takes a translated rectangle. push and pop save and restore the
 * clip only, not the translation.
 */
public class Canvas2 {
   public Graphics graphics;
   public int width;
   public int height;
   // Current clip in device coordinates.
   public Rect clip = new Rect();
   public int translateX;
   public int translateY;
   // Clip that resetClip returns to: the whole surface, or the paint area given before render.
   private Rect baseClip = new Rect();
   private Rect area = new Rect();
   private int[] stack = new int[32];
   private int depth;

   public Canvas2(Graphics g, int width, int height) {
      this.graphics = g;
      this.width = width;
      this.height = height;
      this.setClip(0, 0, width, height);
      this.baseClip.copy(this.clip);
   }

   private void applyClip() {
      this.graphics.setClip(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
   }

   public void setClip(int x, int y, int w, int h) {
      this.clip.set(x, y, w, h);
      this.applyClip();
   }

   public void setClip(Rect r) {
      this.setClip(r.x, r.y, r.width, r.height);
   }

   // Narrows the clip to r, given in translated coordinates like the drawing calls.
   public void clipRect(Rect r) {
      this.area.set(r.x + this.translateX, r.y + this.translateY, r.width, r.height);
      this.clip.intersect(this.area);
      this.applyClip();
   }

   public void getClip(Rect out) {
      out.copy(this.clip);
   }

   public void push() {
      if (this.depth + 4 > this.stack.length) {
         int[] grown = new int[this.stack.length * 2];
         System.arraycopy(this.stack, 0, grown, 0, this.depth);
         this.stack = grown;
      }
      this.stack[this.depth++] = this.clip.x;
      this.stack[this.depth++] = this.clip.y;
      this.stack[this.depth++] = this.clip.width;
      this.stack[this.depth++] = this.clip.height;
   }

   public void pop() {
      this.depth -= 4;
      this.setClip(this.stack[this.depth], this.stack[this.depth + 1], this.stack[this.depth + 2], this.stack[this.depth + 3]);
   }

   // Saves the clip, then narrows it to r in device coordinates; pop undoes both.
   public void pushClip(Rect r) {
      this.push();
      this.clip.intersect(r);
      this.applyClip();
   }

   public void resetClip() {
      this.setClip(this.baseClip);
   }

   public void setTranslation(int x, int y) {
      this.translateX = x;
      this.translateY = y;
   }

   // Fills r with the colour 0xRRGGBB; a null r fills the whole surface.
   public void fillRect(Rect r, int rgb) {
      this.graphics.setColor(rgb);
      if (r == null) {
         this.graphics.fillRect(0, 0, this.width, this.height);
      } else {
         this.graphics.fillRect(r.x + this.translateX, r.y + this.translateY, r.width, r.height);
      }
   }

   // A filled panel: r filled with fill, with a one-pixel border of colour border.
   public void fillRect(Rect r, int border, int fill) {
      this.fillRect(r, fill);
      this.drawRect(r, border);
   }

   // Outline of r, inside its width and height.
   public void drawRect(Rect r, int rgb) {
      this.graphics.setColor(rgb);
      this.graphics.drawRect(r.x + this.translateX, r.y + this.translateY, r.width - 1, r.height - 1);
   }

   public void drawLine(int x1, int y1, int x2, int y2, int rgb) {
      this.graphics.setColor(rgb);
      this.graphics.drawLine(x1 + this.translateX, y1 + this.translateY, x2 + this.translateX, y2 + this.translateY);
   }

   // Draws img with its top-left corner at x, y.
   public void drawImage(Image img, int x, int y) {
      this.graphics.drawImage(img, x + this.translateX, y + this.translateY, Graphics.TOP | Graphics.LEFT);
   }

   // Fills r line by line, from colour top at its first row to colour bottom at its last.
   public void fillGradient(Rect r, int top, int bottom) {
      int rows = Math.max(1, r.height - 1);
      for (int i = 0; i < r.height; i++) {
         int color = 0;
         for (int shift = 0; shift <= 16; shift += 8) {
            int a = top >> shift & 255;
            int b = bottom >> shift & 255;
            color |= (a + (b - a) * i / rows) << shift;
         }
         this.drawLine(r.x, r.y + i, r.x + r.width - 1, r.y + i, color);
      }
   }

   /**
    * Starts a paint: the translation goes back to 0, saved clips are dropped, and the clip set
    * just before becomes the one resetClip returns to.
    */
   public void render() {
      this.translateX = 0;
      this.translateY = 0;
      this.depth = 0;
      this.baseClip.copy(this.clip);
   }
}
