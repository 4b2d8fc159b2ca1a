package color;

/** Colour helpers. */
public class ColorUtil {

    /** The colour with that opacity (0..1). */
    public static int withAlpha(int color, float alpha) {
        // The colour's own alpha is dropped. For example, withAlpha(0xFF336699, 0.5f) puts
        // round(127.5) = 128 in the top byte, giving 0x80336699.
        return (Math.round(alpha * 255) << 24) | (color & 0x00FFFFFF);
    }
}
