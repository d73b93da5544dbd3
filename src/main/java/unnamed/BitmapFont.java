/*
 * Wraps a font that FontLib builds from one image and a glyph table, and routes measuring and
 * drawing through FontLib after making this font the selected one. A static id shared by all
 * instances records which font activate last selected, so repeated calls on the same font skip
 * FontLib.select. load must come first, since it creates the handle that activate selects and the
 * metrics that the draw methods use.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class BitmapFont {
   private int id;
   public Object fontHandle;
   public Image fontImage;
   private byte[][] glyphData;
   private int loadedFontId = -1;
   /**
    * Shared by all instances and starting at -1, so the first activate of any font always calls
    * FontLib.select.
    */
   private static int currentFontId = -1;
   private int spacing;
   public int lineHeight;

   public BitmapFont(int id) {
      this.id = id;
   }

   // Selects this font in the font library unless it is already the current one.
   public final boolean activate() {
      if (currentFontId == this.id) {
         return false;
      } else {
         FontLib.select(this.fontHandle);
         currentFontId = this.id;
         return true;
      }
   }

   public final boolean load(int imageId, int glyphResourceId, int glyphSetCount, boolean imageFlag) throws IOException {
      this.fontImage = Display2.loadImage(imageId, imageFlag);
      this.glyphData = new byte[glyphSetCount][];

      for(int index = 0; index < glyphSetCount; ++index) {
         this.glyphData[index] = Display2.readResource(glyphResourceId + index);
      }

      this.loadedFontId = 0;
      this.fontHandle = FontLib.createFont(this.fontImage, this.glyphData[this.loadedFontId]);
      this.activate();
      this.lineHeight = FontLib.getMaxHeight();
      // Metrics are read after activate so they belong to this font; spacing is half the ascent
      // rounded up, e.g. ascent 9 gives (9 + 1) >> 1 = 5, which both draw methods add to y.
      this.spacing = FontLib.getAscent() + 1 >> 1;
      if (this.fontHandle != null) {
         return true;
      } else {
         return false;
      }
   }

   public final int stringWidth(Text text) {
      this.activate();
      return FontLib.getWidth(text);
   }

   public final int measureString(Text text, int start, int end) {
      this.activate();
      return FontLib.measure(text, start, end);
   }

   public final void draw(Canvas2 target, Text text, int x, int y) {
      this.activate();
      FontLib.drawText(text, x + target.translateX, y + (this.spacing + target.translateY), 0);
   }

   public final void drawClipped(Canvas2 target, Text text, int start, int end, int x, int y) {
      this.activate();
      FontLib.drawClipped(text, start, end, x + target.translateX, y + (this.spacing + target.translateY), 0);
   }
}
