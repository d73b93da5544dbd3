package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image. A frame is one or more cells (regions of the image) shown one after
 * another by the animation time: a looping frame starts over, a frame that plays once stays on its
 * last cell and then counts as finished. Frame -1 selects nothing.
 *
 * Frame data (big-endian): short frameCount, then per frame: byte cellCount, byte loops (1 loops,
 * 0 plays once), then per cell: short x, short y, short width, short height, short ms.
 */
public class ImageSet {
   // Animation time of the current frame in ms.
   public int time;
   private Image image;
   private short[][] cells;
   private boolean[] loops;
   private int frame;

   ImageSet(Image image, byte[] frameData) throws IOException {
      this.image = image;
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(frameData));
      int count = in.readShort();
      this.cells = new short[count][];
      this.loops = new boolean[count];
      for (int f = 0; f < count; f++) {
         int n = in.readByte();
         this.loops[f] = in.readByte() != 0;
         short[] frameCells = new short[n * 5];
         for (int i = 0; i < frameCells.length; i++) {
            frameCells[i] = in.readShort();
         }
         this.cells[f] = frameCells;
      }
   }

   public void selectFrame(int frame) {
      this.frame = frame;
   }

   private int duration() {
      short[] c = this.cells[this.frame];
      int total = 0;
      for (int i = 4; i < c.length; i += 5) {
         total += c[i];
      }
      return total;
   }

   // Offset in the current frame's cell list of the cell shown at the current time.
   private int cell() {
      short[] c = this.cells[this.frame];
      int total = this.duration();
      if (c.length == 5 || total <= 0) {
         return 0;
      }
      int t = Math.max(0, this.time);
      if (this.loops[this.frame]) {
         t %= total;
      }
      for (int i = 0; i < c.length; i += 5) {
         t -= c[i + 4];
         if (t < 0) {
            return i;
         }
      }
      return c.length - 5;
   }

   public int frameWidth() {
      return this.frame < 0 ? 0 : this.cells[this.frame][this.cell() + 2];
   }

   public int frameHeight() {
      return this.frame < 0 ? 0 : this.cells[this.frame][this.cell() + 3];
   }

   // Draws the current frame with its top-left corner at x, y.
   public void draw(Canvas2 target, int x, int y) {
      if (this.frame < 0) {
         return;
      }
      short[] c = this.cells[this.frame];
      int i = this.cell();
      if (c[i + 2] > 0 && c[i + 3] > 0) {
         target.graphics.drawRegion(this.image, c[i], c[i + 1], c[i + 2], c[i + 3], 0,
               x + target.translateX, y + target.translateY, Graphics.TOP | Graphics.LEFT);
      }
   }

   // Selects frame, then draws it; the frame stays selected.
   public void drawFrame(int frame, Canvas2 target, int x, int y) {
      this.selectFrame(frame);
      this.draw(target, x, y);
   }

   public void setTime(int ms) {
      this.time = ms;
   }

   // True once a frame that plays once has shown all its cells; looping frames never finish.
   public boolean isFinished() {
      if (this.frame < 0) {
         return true;
      }
      return !this.loops[this.frame] && this.time >= this.duration();
   }
}
