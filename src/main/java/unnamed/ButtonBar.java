package unnamed;

import java.util.Vector;

/**
 * Scrolling text panel. The text is split into lines at '|' ("||" leaves an empty line) and
 * each line is wrapped at spaces to the text width. Up and down arrow icons at the right edge
 * show that more lines lie above or below; scrollUp and scrollDown move by one line.
 */
public class ButtonBar {
   // The area the panel uses: the given area, its height cut to whole body lines.
   public Rect bounds = new Rect();
   // Where the lines are drawn; its height is that of the lines that fit at once.
   public Rect content = new Rect();
   private BitmapFont titleFont;
   private BitmapFont bodyFont;
   private ImageSet upIcon;
   private ImageSet downIcon;
   private int textWidth;
   // Wrapped lines (Text) and the font of each (BitmapFont).
   private Vector lines = new Vector();
   private Vector fonts = new Vector();
   // Index of the first line shown.
   private int top;

   // The game owns the panel; the panel needs nothing from it.
   public ButtonBar(Game game) {
   }

   // Shows text in font, wrapped to textWidth (the area width less the arrows when 0).
   public void setContent(BitmapFont font, Text text, Rect area, ImageSet up, ImageSet down, int textWidth) {
      this.setRichContent(font, text, area, up, down, textWidth, 0, font);
   }

   /**
    * Like setContent, with the first paragraph (up to the first '|') in titleFont and the rest in
    * bodyFont, starting with line firstLine at the top.
    */
   public void setRichContent(BitmapFont titleFont, Text text, Rect area, ImageSet up, ImageSet down, int textWidth, int firstLine, BitmapFont bodyFont) {
      this.titleFont = titleFont;
      this.bodyFont = bodyFont;
      this.upIcon = up;
      this.downIcon = down;
      up.selectFrame(0);
      down.selectFrame(0);
      this.bounds.copy(area);
      this.bounds.height -= area.height % bodyFont.lineHeight;
      this.textWidth = textWidth > 0 ? textWidth : area.width - Math.max(up.frameWidth(), down.frameWidth()) - 2;
      this.setText(text);
      this.top = firstLine;
   }

   // Replaces the text, keeping fonts and area, and shows it from the top.
   public void setText(Text text) {
      this.lines.removeAllElements();
      this.fonts.removeAllElements();
      BitmapFont font = this.titleFont;
      int start = 0;
      for (int i = 0; i <= text.length; i++) {
         if (i == text.length || text.charAt(i) == '|') {
            this.wrap(text, start, i, font);
            start = i + 1;
            font = this.bodyFont;
         }
      }
      this.top = 0;
      this.content.set(this.bounds.x, this.bounds.y, this.textWidth, 0);
      for (int i = 0; i < this.lines.size() && this.content.height + this.lineHeight(i) <= this.bounds.height; i++) {
         this.content.height += this.lineHeight(i);
      }
   }

   // Adds the chars from start to end of text as lines no wider than textWidth.
   private void wrap(Text text, int start, int end, BitmapFont font) {
      if (start == end) {
         this.addLine(new Text(), font);
      }
      while (start < end) {
         int stop = start;
         int lastSpace = -1;
         while (stop < end && (stop == start || font.measureString(text, start, stop + 1 - start) <= this.textWidth)) {
            if (text.charAt(stop) == ' ') {
               lastSpace = stop;
            }
            stop++;
         }
         if (stop < end && text.charAt(stop) != ' ' && lastSpace > start) {
            stop = lastSpace;
         }
         this.addLine(text.substring(start, stop).trim(), font);
         start = stop;
         while (start < end && text.charAt(start) == ' ') {
            start++;
         }
      }
   }

   private void addLine(Text line, BitmapFont font) {
      this.lines.addElement(line);
      this.fonts.addElement(font);
   }

   private int lineHeight(int i) {
      return ((BitmapFont) this.fonts.elementAt(i)).lineHeight;
   }

   // True when lines below the shown ones remain.
   private boolean moreBelow() {
      int height = 0;
      int i = this.top;
      while (i < this.lines.size() && height + this.lineHeight(i) <= this.bounds.height) {
         height += this.lineHeight(i);
         i++;
      }
      return i < this.lines.size();
   }

   public void paint(Canvas2 target) {
      target.push();
      target.clipRect(this.bounds);
      int y = this.bounds.y;
      for (int i = this.top; i < this.lines.size() && y + this.lineHeight(i) <= this.bounds.y + this.bounds.height; i++) {
         ((BitmapFont) this.fonts.elementAt(i)).draw(target, (Text) this.lines.elementAt(i), this.bounds.x, y);
         y += this.lineHeight(i);
      }
      int right = this.bounds.x + this.bounds.width;
      if (this.top > 0) {
         this.upIcon.draw(target, right - this.upIcon.frameWidth(), this.bounds.y);
      }
      if (this.moreBelow()) {
         this.downIcon.draw(target, right - this.downIcon.frameWidth(), this.bounds.y + this.content.height - this.downIcon.frameHeight());
      }
      target.pop();
   }

   public void scrollUp() {
      if (this.top > 0) {
         this.top--;
      }
   }

   public void scrollDown() {
      if (this.moreBelow()) {
         this.top++;
      }
   }
}
