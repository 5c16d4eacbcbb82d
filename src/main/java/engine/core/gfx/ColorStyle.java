package engine.core.gfx;

/**
 * Fill style: one solid colour, or a gradient given by its start and end colours.
 */
public class ColorStyle {
   private final int[] from;
   private final int[] to;

   public ColorStyle(int rgb) {
      this.from = new int[]{rgb};
      this.to = this.from;
   }

   public ColorStyle(int[] from, int[] to) {
      this.from = from;
      this.to = to;
   }
}
