package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Fonts and the text table, all static. Texts come from /r/texts.txt (UTF-8, one
 * "<id>=<text>" line each; ids not listed are empty), one language.
 *
 * A font is made from a glyph image and glyph data. The glyph art is a blank placeholder, so the
 * phone's own font draws the text: the glyph data names it (three bytes: face, style and size as
 * in javax.microedition.lcdui.Font) and the glyph image's first pixel gives the ink colour. Only
 * one font is current at a time (select). Drawing goes to the Graphics of the paint in progress,
 * handed over by Trace.attach, in device coordinates; y is the middle of the ascent, as the
 * bitmap fonts were placed, so text whose y is moved down by half the ascent starts at the top.
 */
public class FontLib {
   // Graphics of the current paint; Trace.attach sets it.
   static Graphics graphics;
   private static String[] texts = new String[0];
   private static int language = -1;
   private static Font currentFont = Font.getDefaultFont();
   private static int currentColor;

   // A font handle: the phone font and its ink colour.
   private static final class Face {
      Font font;
      int color;
   }

   // Reads the text table of the MIDlet's jar.
   public static void load(MIDlet midlet) throws IOException {
      InputStream in = midlet.getClass().getResourceAsStream("/r/texts.txt");
      if (in == null) {
         throw new IOException("missing resource /r/texts.txt");
      }
      byte[] raw;
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
         byte[] buffer = new byte[1024];
         int n;
         while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }
         raw = out.toByteArray();
      } finally {
         in.close();
      }
      String all = new String(raw, "UTF-8");
      Vector ids = new Vector();
      Vector values = new Vector();
      int max = -1;
      int start = 0;
      while (start < all.length()) {
         int end = all.indexOf('\n', start);
         if (end < 0) {
            end = all.length();
         }
         String line = all.substring(start, end);
         start = end + 1;
         if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }
         int split = line.indexOf('=');
         if (split > 0) {
            int id = Integer.parseInt(line.substring(0, split).trim());
            ids.addElement(new Integer(id));
            values.addElement(line.substring(split + 1));
            max = Math.max(max, id);
         }
      }
      texts = new String[max + 1];
      for (int i = 0; i < ids.size(); i++) {
         texts[((Integer) ids.elementAt(i)).intValue()] = (String) values.elementAt(i);
      }
   }

   // Number of languages in the language table (resource 517: a count byte, then two-letter codes).
   public static int languageCount(byte[] data) {
      return data[0] & 255;
   }

   // The chosen language, or fallback while none is chosen.
   public static int getLanguage(int fallback) {
      return language >= 0 ? language : fallback;
   }

   // Chooses the language. The table holds one language, so every choice reads the same texts.
   public static void setLanguage(int index) {
      language = index;
   }

   /**
    * Text id. With a null target a new Text is returned; otherwise target is filled with the
    * text in place and returned.
    */
   public static Text getText(int id, Text target) {
      String s = id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
      if (target == null) {
         return new Text(s);
      }
      target.truncate(0);
      return target.appendString(s);
   }

   public static Object createFont(Image image, byte[] glyphs) {
      Face face = new Face();
      face.font = Font.getFont(glyphs[0], glyphs[1], glyphs[2]);
      int[] pixel = new int[1];
      image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
      face.color = pixel[0] & 0xFFFFFF;
      return face;
   }

   public static void select(Object handle) {
      Face face = (Face) handle;
      currentFont = face.font;
      currentColor = face.color;
   }

   // Line height of the current font.
   public static int getMaxHeight() {
      return currentFont.getHeight();
   }

   public static int getAscent() {
      return currentFont.getBaselinePosition();
   }

   public static int getWidth(Text text) {
      return currentFont.stringWidth(text.toString());
   }

   // Width of count chars of text from start.
   public static int measure(Text text, int start, int count) {
      return currentFont.substringWidth(text.toString(), start, count);
   }

   // Draws text with its left end at x; anchor is 0 in every call.
   public static void drawText(Text text, int x, int y, int anchor) {
      drawClipped(text, 0, text.length, x, y, anchor);
   }

   // Draws count chars of text from start, like drawText.
   public static void drawClipped(Text text, int start, int count, int x, int y, int anchor) {
      graphics.setFont(currentFont);
      graphics.setColor(currentColor);
      graphics.drawSubstring(text.toString(), start, count, x, y - (getAscent() + 1 >> 1), Graphics.TOP | Graphics.LEFT);
   }
}
