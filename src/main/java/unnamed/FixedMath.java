package unnamed;

/**
 * 16.16 fixed-point arithmetic: 65536 is 1.0. Angles are 16.16 too, with 256.0 to a full turn.
 */
public final class FixedMath {

    public static final int mul(int a, int b) {
        // Widened to long so the product does not overflow before the shift; 1.5 times 2.0 gives
        // 3.0.
        return (int) (((long) a * b) >> 16);
    }

    public static final int div(int a, int b) {
        // Shifted in long to keep the high bits; a b of 0 throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final short max(short a, short b) {
        return a > b ? a : b;
    }

    /**
     * Sine of a 16.16 angle in which 256.0 is a full turn; the result is 16.16 in -1..1.
     */
    public static final int sin(int angle) {
        // A full turn of 256.0 is 2π radians; adding 0.5 and flooring rounds to the nearest unit.
        return (int) Math.floor(Math.sin(angle * Math.PI / (128 << 16)) * 65536 + 0.5);
    }

    /**
     * Product of an angle and a factor, wrapped into one turn (0 up to 256.0).
     */
    public static final int mulAngle(int angle, int factor) {
        // Keeping the low 24 bits also wraps negative angles into 0 up to 256.0.
        return mul(angle, factor) & 0xFFFFFF;
    }

    /**
     * Reads a decimal such as "2.5" or "-0.03" as 16.16, rounding the fraction to the nearest
     * unit.
     */
    public static final int parse(String text) {
        boolean negative = text.startsWith("-");
        if (negative) {
            text = text.substring(1);
        }
        int dot = text.indexOf('.');
        int value;
        if (dot == -1) {
            value = Integer.parseInt(text) << 16;
        } else {
            value = (dot == 0 ? 0 : Integer.parseInt(text.substring(0, dot))) << 16;
            String digits = text.substring(dot + 1);
            long scale = 1;
            for (int i = 0; i < digits.length(); i++) {
                scale *= 10;
            }
            if (digits.length() > 0) {
                // For "2.5": 2 << 16 plus (5 * 65536 + 5) / 10 = 32768, so 163840.
                value += (int) ((Long.parseLong(digits) * 65536 + scale / 2) / scale);
            }
        }
        // The sign is applied last, so "-0.5" gives -32768.
        return negative ? -value : value;
    }
}
