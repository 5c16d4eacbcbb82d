/*
 * Shared static table of two colour values, stored as ints.
 */
package game;

public final class ColorPalette {
   public static final int[] colors = new int[]{16711680, 65280};
}
