/*
 * Stand-in for the Kahlua Lua VM over luaj: the conversions the game applies to the arguments of DO.
 */
package se.krka.kahlua.stdlib;

public final class BaseLib {
    private BaseLib() {
    }

    /** A number, or a string holding one, as an Integer (truncated); null for anything else. */
    public static Integer rawTonumber(Object value) {
        if (value instanceof Number) {
            return Integer.valueOf(((Number) value).intValue());
        }
        if (value instanceof String) {
            try {
                return Integer.valueOf((int) Double.parseDouble(((String) value).trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** A string as it is, a number as Lua prints it (5.0 as "5"); null for anything else. */
    public static String rawTostring(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == (long) d ? Long.toString((long) d) : Double.toString(d);
        }
        return null;
    }
}
