/*
 * Holds global settings for sound muting, character width and fast mode.
 */
package game;

public final class GameConfig
{
    static
    {
        Runtime.getRuntime().totalMemory();
    }

    public static boolean soundOff = false;
    public static int charWidth = 18;
    public static boolean fastMode = false;
}
