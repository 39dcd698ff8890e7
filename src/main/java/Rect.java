/**
 * A box from (left, top) up to but not including (right, bottom).
 */
public class Rect {

   int left;
   int top;
   int right;
   int bottom;

   Rect(int left, int top, int right, int bottom) {
      this.set(left, top, right, bottom);
   }

   void set(int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   int getWidth() {
      return this.right - this.left;
   }

   int getHeight() {
      return this.bottom - this.top;
   }

   /**
    * Boxes that only touch at an edge do not intersect.
    */
   boolean intersects(Rect other) {
      return this.left < other.right && other.left < this.right
            && this.top < other.bottom && other.top < this.bottom;
   }
}
