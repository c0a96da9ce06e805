/*
 * Four short fields set once by the constructor, whose int arguments are cast, keeping only their
 * low 16 bits.
 */
package unnamed;

/** A rectangle in screen pixels. */
public final class Bounds {

    public short x;

    public short y;

    public short width;

    public short height;

    public Bounds(int x, int y, int width, int height) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }
}
