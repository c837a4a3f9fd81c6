/**
 * The game's shared variables, read and written by the canvas, the engine and the level scripts
 * (script ops 2 to 4 address them by index).
 */
public final class Globals {
    /**
     * Signed bytes, so a script add (op 3) wraps past 127 to -128.
     */
    public static byte[] vars = new byte[64];
}
