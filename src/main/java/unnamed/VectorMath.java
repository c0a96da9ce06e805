package unnamed;

public final class VectorMath {

    /** 16.16 dot product of the first three components. */
    public static final int dot(int[] a, int[] b) {
        // Each product is truncated on its own before the sum.
        return FixedMath.mul(a[0], b[0]) + FixedMath.mul(a[1], b[1]) + FixedMath.mul(a[2], b[2]);
    }
}
