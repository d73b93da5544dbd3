package unnamed;

/**
 * Mutable text: a char buffer that grows when needed and a length. The append methods change
 * this text and return it, so calls can be chained; format and substring give new texts. Texts from FontLib.getText are new objects;
 * texts filled by FontLib.getText(id, target) are shared buffers.
 */
public class Text {
   // Number of chars in use. Callers read it; only Text changes it.
   public int length;
   private char[] chars;

   public Text() {
      this.chars = new char[16];
   }

   public Text(String s) {
      this.chars = s.toCharArray();
      this.length = this.chars.length;
   }

   // An empty text whose buffer holds at least the larger of the two sizes without growing.
   public Text(int minimum, int capacity) {
      this.chars = new char[Math.max(minimum, capacity)];
   }

   private void ensure(int size) {
      if (size > this.chars.length) {
         char[] grown = new char[Math.max(size, this.chars.length * 2)];
         System.arraycopy(this.chars, 0, grown, 0, this.length);
         this.chars = grown;
      }
   }

   public Text appendString(String s) {
      int n = s.length();
      this.ensure(this.length + n);
      s.getChars(0, n, this.chars, this.length);
      this.length += n;
      return this;
   }

   public Text append(Text t) {
      int n = t.length;
      this.ensure(this.length + n);
      System.arraycopy(t.chars, 0, this.chars, this.length, n);
      this.length += n;
      return this;
   }

   // Appends the number in decimal, with a leading '-' when negative.
   public Text appendNumber(int n) {
      return this.appendString(String.valueOf(n));
   }

   /**
    * A new text: this one with each placeholder {0}, {1} and {2} replaced by the text of that
    * argument (a null argument gives nothing). This text is left as it is, so a shared template
    * buffer can be formatted again.
    */
   public Text format(Text[] args) {
      StringBuffer out = new StringBuffer(this.length + 32);
      for (int i = 0; i < this.length; i++) {
         char c = this.chars[i];
         if (c == '{' && i + 2 < this.length && this.chars[i + 2] == '}') {
            int arg = this.chars[i + 1] - '0';
            if (arg >= 0 && arg < args.length) {
               if (args[arg] != null) {
                  out.append(args[arg].chars, 0, args[arg].length);
               }
               i += 2;
               continue;
            }
         }
         out.append(c);
      }
      return new Text(out.toString());
   }

   public int capacity() {
      return this.chars.length;
   }

   // Cuts the text to at most len chars; 0 empties it and keeps the buffer.
   public void truncate(int len) {
      if (len < this.length) {
         this.length = len;
      }
   }

   // Removes spaces at both ends, in place.
   public Text trim() {
      int start = 0;
      int end = this.length;
      while (start < end && this.chars[start] <= ' ') {
         start++;
      }
      while (end > start && this.chars[end - 1] <= ' ') {
         end--;
      }
      if (start > 0) {
         System.arraycopy(this.chars, start, this.chars, 0, end - start);
      }
      this.length = end - start;
      return this;
   }

   // A new text with the chars from start up to, not including, end.
   public Text substring(int start, int end) {
      return new Text(new String(this.chars, start, end - start));
   }

   public char charAt(int i) {
      return this.chars[i];
   }

   // Compares char by char like String.compareTo: 0 when both texts are equal.
   public int compareTo(Text t) {
      int n = Math.min(this.length, t.length);
      for (int i = 0; i < n; i++) {
         if (this.chars[i] != t.chars[i]) {
            return this.chars[i] - t.chars[i];
         }
      }
      return this.length - t.length;
   }

   // Index of the first occurrence of part at or after from, or -1.
   public int indexOf(Text part, int from) {
      for (int i = Math.max(0, from); i + part.length <= this.length; i++) {
         int j = 0;
         while (j < part.length && this.chars[i + j] == part.chars[j]) {
            j++;
         }
         if (j == part.length) {
            return i;
         }
      }
      return -1;
   }

   public String toString() {
      return new String(this.chars, 0, this.length);
   }
}
