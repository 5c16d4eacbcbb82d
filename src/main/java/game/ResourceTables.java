/*
 * Holds static arrays of strings and ints with no initializers, so each field stays null until
 * some code assigns it. The class has no methods and is never instantiated here; it only serves as
 * a shared place for these tables. Any link between the tables, such as matching indexes, is not
 * enforced here.
 */
package game;

public final class ResourceTables {
   public static String[] labels;
   public static int[] widths;
   public static int[] heights;
   public static int[] offsetsX;
   public static int[] offsetsY;
   public static int[] frames;
   public static int[] durations;
   public static int[] sounds;
   public static int[] tileIds;
   public static String[] names;
   public static int[] costs;
   public static int[] levels;
   public static int[] speeds;
   public static int[] counts;
   public static int[] flags;
   public static int[] groups;
   public static String[] hints;
   public static String[] captions;
   public static int[] codesA;
   public static int[] codesB;
   public static int[] ordersB;
   public static int[] codesC;
   public static int[] ranges;
   public static int[] delays;
   public static int[] steps;
   public static int[] masks;
   public static int[] starts;
   public static int[] ends;
   public static int[] bases;
   public static int[] thresholds;
   public static int[] limits;
   public static int[] offsetsA;
   public static int[] offsetsB;
   public static String[] descriptions;
   public static String[] tips;
   public static int[] sizesA;
   public static String[] keysA;
   public static String[] keysB;
   public static int[] sizesB;
   public static int[] ordersA;
   public static int[] weights;
}
