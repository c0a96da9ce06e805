/*
 * Checks the menu game's 16.16 fixed-point helpers, a sine with 256 units to the turn, and decimal
 * parsing. It also checks the WeightedLayout split and Renderer3D projection. Apart from
 * Renderer3D's static viewport and matrices, which each test sets itself, the calls work only on
 * their arguments or on new objects.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The menu game's fixed-point rules, its layout by weight and its 3D projection. */
public class MenuMathTest {

    /**
     * 1.0 in 16.16 fixed point.
     */
    static final int ONE = 65536;

    @Test
    public void mulAndDivWorkIn16Dot16() {
        // 2.0 × 1.5 = 3.0, and a negative factor keeps its sign.
        assertEquals(3 * ONE, FixedMath.mul(2 * ONE, ONE + ONE / 2));
        assertEquals(-ONE / 4, FixedMath.mul(-ONE / 2, ONE / 2));
        assertEquals(ONE / 4, FixedMath.div(ONE, 4 * ONE));
        assertEquals(-5 * ONE, FixedMath.div(10 * ONE, -2 * ONE));
    }

    @Test
    public void sinTakesAngleWith256ToTheTurn() {
        assertEquals(0, FixedMath.sin(0));
        assertEquals(ONE, FixedMath.sin(64 * ONE));
        assertEquals(0, FixedMath.sin(128 * ONE));
        assertEquals(-ONE, FixedMath.sin(192 * ONE));
        // 288 = 256 + 32, so the angle wraps to 32.
        assertEquals(FixedMath.sin(32 * ONE), FixedMath.sin(288 * ONE));
    }

    @Test
    public void parseReadsDecimals() {
        assertEquals(ONE / 2, FixedMath.parse("0.5"));
        assertEquals(5 * ONE / 2, FixedMath.parse("2.5"));
        // 0.03 × 65536 = 1966.08, which becomes 1966.
        assertEquals(1966, FixedMath.parse("0.03"));
        assertEquals(-3 * ONE / 4, FixedMath.parse("-0.75"));
        assertEquals(7 * ONE, FixedMath.parse("7"));
    }

    static Widget child() {
        // A widget that paints nothing, so that only its bounds matter.
        return new Widget() {
            public void paint(Graphics g) {
            }
        };
    }

    @Test
    public void weightedLayoutSplitsItsBoundsByWeight() {
        // With 1 the children are spread horizontally. Width 100 with weights 1, 1 and 2 gives
        // widths 25, 25 and 50 at x 0, 25 and 50, and each child keeps the full height of 40.
        WeightedLayout row = new WeightedLayout(1);
        row.bounds = new Bounds(0, 0, 100, 40);
        Widget a = child(), b = child(), c = child();
        row.addChild(a, 1);
        row.addChild(b, 1);
        row.addChild(c, 2);
        row.layout();
        assertEquals(0, a.bounds.x);
        assertEquals(25, b.bounds.x);
        assertEquals(50, c.bounds.x);
        assertEquals(50, c.bounds.width);
        assertEquals(40, c.bounds.height);

        // With 0 the children are stacked vertically. Height 90 with weights 2 and 1 gives heights
        // 60 and 30, and each child keeps the full width of 30.
        WeightedLayout column = new WeightedLayout(0);
        column.bounds = new Bounds(0, 0, 30, 90);
        column.addChild(a, 2);
        column.addChild(b, 1);
        column.layout();
        assertEquals(60, a.bounds.height);
        assertEquals(60, b.bounds.y);
        assertEquals(30, b.bounds.width);
    }

    @Test
    public void renderer3DProjectsPointsOntoTheViewport() {
        Renderer3D.setViewport(0, 0, 128, 160);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Identity view matrix, so points enter the projection unchanged.
                Renderer3D.viewMatrix[i][j] = i == j ? ONE : 0;
            }
        }
        int[][] projection = new int[4][4];
        // near 1, far 100, a quarter turn of view, square aspect
        Renderer3D.buildTransformMatrix(projection, ONE, 100 * ONE, 64 * ONE, ONE);
        Renderer3D.updateMatrix(projection);

        int[] out = new int[4];
        // A point on the view axis lands at the centre of the 128 × 160 viewport, within 1/16 px.
        assertTrue(Renderer3D.projectToScreen(out, new int[]{0, 0, 10 * ONE}));
        assertEquals(64 * ONE, out[0], ONE / 16);
        assertEquals(80 * ONE, out[1], ONE / 16);

        // Halfway to the edge of a 90-degree view; x comes out mirrored.
        Renderer3D.projectToScreen(out, new int[]{5 * ONE, 5 * ONE, 10 * ONE});
        // At a 90° view, x = 5 at z = 10 is half the distance to the edge. That is half of the 64
        // px half-width, giving 64 − 32 = 32. For y, half of the 80 px half-height gives 80 − 40 =
        // 40.
        assertEquals(32 * ONE, out[0], ONE / 16);
        assertEquals(40 * ONE, out[1], ONE / 16);
    }
}
