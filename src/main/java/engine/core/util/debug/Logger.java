package engine.core.util.debug;

/**
 * Debug log. Messages whose priority is at least the current level go to System.out.
 */
public final class Logger {
   private static final String[] NAMES = new String[]{"DEBUG", "INFO", "WARN", "ERROR"};
   private static byte level = 0;

   private Logger() {
   }

   public static String priorityName(byte p) {
      return p >= 0 && p < NAMES.length ? NAMES[p] : String.valueOf(p);
   }

   public static void log(String msg, byte p) {
      if (p >= level) {
         System.out.println("[" + priorityName(p) + "] " + msg);
      }
   }

   public static void logDetail(String a, String b, byte p) {
      log(a + b, p);
   }
}
