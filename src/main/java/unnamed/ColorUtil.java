package unnamed;

public final class ColorUtil {

    /**
     * Mixes two RGB colours channel by channel; t is 16.16, so 0 gives c1 and 1.0 gives c2.
     */
    public static final int blend(int t, int c1, int c2) {
        int color = 0;
        // Only the three low bytes are mixed; with t in 0..1.0 the top byte of the result stays 0.
        for (int shift = 0; shift < 24; shift += 8) {
            int a = (c1 >> shift) & 0xFF;
            int b = (c2 >> shift) & 0xFF;
            color |= (a + ((b - a) * t >> 16)) << shift;
        }
        return color;
    }
}
