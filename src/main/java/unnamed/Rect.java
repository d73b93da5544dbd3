package unnamed;

/**
 * Plain rectangle: x and y are the top-left corner, width and height the size. A rectangle with
 * no width or no height is empty.
 */
public class Rect {
   public int x;
   public int y;
   public int width;
   public int height;

   public Rect() {
   }

   public void set(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   /**
    * Makes this rectangle src shrunk by dx on the left and right and by dy on the top and bottom.
    * Negative values grow it. src may be this rectangle.
    */
   public void inset(Rect src, int dx, int dy) {
      this.set(src.x + dx, src.y + dy, src.width - dx * 2, src.height - dy * 2);
   }

   public void copy(Rect src) {
      this.set(src.x, src.y, src.width, src.height);
   }

   public boolean intersects(Rect other) {
      return this.x < other.x + other.width && other.x < this.x + this.width
            && this.y < other.y + other.height && other.y < this.y + this.height;
   }

   // Shrinks this rectangle to its overlap with other. No overlap leaves it empty.
   public void intersect(Rect other) {
      int left = Math.max(this.x, other.x);
      int top = Math.max(this.y, other.y);
      int right = Math.min(this.x + this.width, other.x + other.width);
      int bottom = Math.min(this.y + this.height, other.y + other.height);
      this.set(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
   }
}
