/*
 * Animates a sprite cut from a horizontal strip of equal-width frames and tests sprites for
 * overlap. The position is the sprite's centre. drawFrame clips to a frame-sized box around that
 * centre and slides the strip so the current frame shows. computeBounds builds a collision box of
 * the configured size around the same point. Frames step forward and back with wrap-around, and
 * placeAt sets the centre relative to an anchor point through the stored offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {

   private Image stripImage;
   private Image buffer;
   private int frameWidth;
   private int frameHeight;
   private int frameIndex;
   private int frameCount;
   private int offsetX;
   private int offsetY;
   private int positionX;
   private int positionY;
   /**
    * Only its width and height are read, by computeBounds; setBoundsSize keeps it anchored at 0,0.
    */
   private Rect bounds;
   /**
    * Shared scratch rectangles reused by every overlaps call to avoid allocation, so overlaps must
    * not run on several threads at once.
    */
   private static Rect scratchRectA = new Rect(0, 0, 0, 0);
   private static Rect scratchRectB = new Rect(0, 0, 0, 0);

   SpriteAnimation(Image image, int frameWidth, int frameHeight) {
      this.initFrames(image, frameWidth, frameHeight);
      this.offsetX = 0;
      this.offsetY = 0;
      this.positionX = 0;
      this.positionY = 0;
      this.frameIndex = 0;
      this.bounds = new Rect(0, 0, 1, 1);
   }

   boolean overlaps(SpriteAnimation other) {
      computeBounds(scratchRectA);
      other.computeBounds(scratchRectB);
      return scratchRectA.intersects(scratchRectB);
   }

   void setBoundsSize(int width, int height) {
      this.bounds.left = 0;
      this.bounds.top = 0;
      this.bounds.right = width;
      this.bounds.bottom = height;
   }

   void setOffset(int offsetX, int offsetY) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   int getFrameIndex() {
      return this.frameIndex;
   }

   int getZeroValue() {
      return 0;
   }

   int getZeroOffset() {
      return 0;
   }

   int getOffsetX() {
      return this.offsetX;
   }

   int getOffsetY() {
      return this.offsetY;
   }

   int getPositionX() {
      return this.positionX;
   }

   int getPositionY() {
      return this.positionY;
   }

   int getBufferWidth() {
      return this.buffer.getWidth();
   }

   int getBufferHeight() {
      return this.buffer.getHeight();
   }

   public void computeBounds(Rect rect) {
      // Example: position (50,40) with a 10x6 bounds gives the rect (45,37) to (55,43). Odd sizes
      // round the half down, so a width of 5 gives left 48 and right 53.
      int left = this.positionX - this.bounds.getWidth() / 2;
      int top = this.positionY - this.bounds.getHeight() / 2;
      rect.set(left, top, left + this.bounds.getWidth(), top + this.bounds.getHeight());
   }

   void drawFrame(Graphics graphics) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // clip to a single frame and shift the horizontal strip so the current frame shows through
      graphics.setClip(this.positionX - this.frameWidth / 2, this.positionY - this.frameHeight / 2, this.frameWidth, this.frameHeight);
      // Anchor 6 is VCENTER|LEFT, so positionY is the frame's vertical centre. Example: positionX
      // 50, frameWidth 16, frameIndex 2 puts the clip at 42 and the strip's left edge at 10,
      // bringing strip pixels 32 to 47 into view.
      graphics.drawImage(this.stripImage, this.positionX - this.frameWidth / 2 - this.frameIndex * this.frameWidth, this.positionY, 6);
      // Restores the caller's clip, since setClip replaced it outright.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Wraps to the last frame: with 6 frames, stepping back from 0 gives 5.
    */
   void previousFrame() {
      if(this.frameIndex > 0) {
         --this.frameIndex;
      } else {
         this.frameIndex = this.frameCount - 1;
      }

   }

   /**
    * Wraps to the first frame: with 6 frames, 5 advances to 0.
    */
   void nextFrame() {
      if(this.frameIndex < this.frameCount - 1) {
         ++this.frameIndex;
      } else {
         this.frameIndex = 0;
      }

   }

   void setFrameIndex(int frameIndex) {
      this.frameIndex = frameIndex;
   }

   /**
    * Copies the strip and counts whole frames by integer division: a 100-pixel strip with 16-pixel
    * frames gives 6, and pixels 96 to 99 are never shown. This class only reads the buffer's
    * dimensions.
    */
   void initFrames(Image image, int frameWidth, int frameHeight) {
      this.stripImage = Image.createImage(image);
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.frameCount = image.getWidth() / frameWidth;
      this.buffer = Image.createImage(this.frameWidth, this.frameHeight);
   }

   void setPosition(int x, int y) {
      this.positionX = x;
      this.positionY = y;
   }

   /**
    * Puts (x, y) at the stored offset from the centre: offset (8,4) and placeAt(100,80) give
    * position (92,76), whereas setPosition sets the centre directly.
    */
   void placeAt(int x, int y) {
      this.positionX = x - this.offsetX;
      this.positionY = y - this.offsetY;
   }
}
