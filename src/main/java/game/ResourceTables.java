package game;

/**
 * Every table starts null and nothing here assigns it, so each must be filled before its first
 * read. Being static and public, one set is shared by the whole program.
 */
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
   public static int[] anchorsX;
   public static int[] anchorsY;
   public static int[] clipWidths;
   public static int[] clipHeights;
   public static int[] layerIds;
   public static int[] layerFlags;
   public static int[] spawnXs;
   public static int[] spawnYs;
   public static int[] spawnTypes;
   public static int[] rewards;
   public static int[] prices;
   public static int[] stock;
   public static int[] limits;
   public static int[] requirements;
   public static int[] unlocks;
   public static String[] descriptions;
   public static String[] details;
   public static int[] orderIds;
   public static String[] keysA;
   public static String[] keysB;
   public static int[] bonusValues;
   public static int[] penaltyValues;
   public static int[] weights;
}
