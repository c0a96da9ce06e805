/*
 * Holds a coordinate array by reference, plus VectorMath.dot of another vector with it as depth.
 */
package unnamed;

public final class ProjectedPoint {

    public int depth;

    public int[] coords;

    public final void set(int[] vec, int[] transformed) {
        this.coords = transformed;
        this.depth = VectorMath.dot(vec, transformed);
    }
}
