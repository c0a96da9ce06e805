/*
 * Shared static state and helpers for a fixed-point 3D pipeline in which 65536 stands for one, as
 * the matrix entries and the <<16 in setViewport show. Points are row vectors multiplied by 4x4
 * matrices. buildCameraMatrix and buildTransformMatrix make the camera and perspective matrices,
 * and projectPoint combines them into viewMatrix. updateMatrix then folds in an optional model
 * matrix and flattens the result, which projectToScreen uses to map points to viewport
 * coordinates, so updateMatrix must run after any change to viewMatrix. loadFrames separately
 * fills keyframes and frameTimes from a binary resource.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application2;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * 定点数三维变换与投影的静态工具。
 */
public final class Renderer3D {

    /**
     * Camera matrix times projection matrix, as written by projectPoint.
     */
    public static int[][] viewMatrix = new int[4][4];

    /**
     * viewMatrix alone, or a model matrix times viewMatrix; see updateMatrix.
     */
    public static int[][] combinedMatrix = new int[4][4];

    /**
     * combinedMatrix in row-major order (index row*4+column), the form that transformVector reads.
     */
    public static int[] flatMatrix = new int[16];

    /**
     * Per frame: four rows of three values from loadFrames, with the fourth row scaled and offset
     * in z.
     */
    public static int[][][] keyframes;

    public static int[] frameTimes;

    /**
     * Viewport top-left corner in fixed point, whereas halfWidth and halfHeight are plain pixel
     * counts.
     */
    public static int originX = 0;
    public static int originY = 0;

    public static int viewWidth = 128;
    public static int viewHeight = 160;
    public static int halfWidth = 64;
    public static int halfHeight = 80;

    public static ProjectedPoint projection = new ProjectedPoint();
    public static ProjectedPoint tempProjection = new ProjectedPoint();

    /**
     * Scratch vectors reused by projectPoint; projection.coords ends up referring to tempColumn,
     * so each projectPoint call overwrites it.
     */
    private static int[] tempVector = new int[3];
    private static int[] tempColumn = new int[3];

    public static final void copyMatrix(int[][] dst, int[][] src) 
    {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                dst[i][j] = src[i][j];
            }
        }
    }

    public static final void flattenMatrix(int[] out, int[][] mat) 
    {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                out[(i * 4) + j] = mat[i][j];
            }
        }
    }

    /**
     * Treats vec as a row vector with an implied fourth component of one, giving result = [vec,1]
     * * mat; mat[12..14] therefore act as the translation, and result needs four entries.
     */
    public static final void transformVector(int[] result, int[] vec, int[] mat) 
    {
        result[0] = FixedMath.mul(vec[0], mat[0]) +
                FixedMath.mul(vec[1], mat[4]) +
                FixedMath.mul(vec[2], mat[8]) +
                      mat[12];
        result[1] = FixedMath.mul(vec[0], mat[1]) +
                FixedMath.mul(vec[1], mat[5]) +
                FixedMath.mul(vec[2], mat[9]) +
                      mat[13];
        result[2] = FixedMath.mul(vec[0], mat[2]) +
                FixedMath.mul(vec[1], mat[6]) +
                FixedMath.mul(vec[2], mat[10]) +
                      mat[14];
        result[3] = FixedMath.mul(vec[0], mat[3]) +
                FixedMath.mul(vec[1], mat[7]) +
                FixedMath.mul(vec[2], mat[11]) +
                      mat[15];
    }

    /**
     * Computes result = a * b; result must be a different array from a and from b, because each
     * entry is written while the inputs are still being read.
     */
    public static final void multiplyMatrix(int[][] result, int[][] a, int[][] b) 
    {
        for (int i = 0; i < 4; i++) {
            result[i][0] = FixedMath.mul(a[i][0], b[0][0]) + 
                    FixedMath.mul(a[i][1], b[1][0]) +
                    FixedMath.mul(a[i][2], b[2][0]) +
                    FixedMath.mul(a[i][3], b[3][0]);
            result[i][1] = FixedMath.mul(a[i][0], b[0][1]) + 
                    FixedMath.mul(a[i][1], b[1][1]) +
                    FixedMath.mul(a[i][2], b[2][1]) +
                    FixedMath.mul(a[i][3], b[3][1]);
            result[i][2] = FixedMath.mul(a[i][0], b[0][2]) + 
                    FixedMath.mul(a[i][1], b[1][2]) +
                    FixedMath.mul(a[i][2], b[2][2]) +
                    FixedMath.mul(a[i][3], b[3][2]);
            result[i][3] = FixedMath.mul(a[i][0], b[0][3]) + 
                    FixedMath.mul(a[i][1], b[1][3]) +
                    FixedMath.mul(a[i][2], b[2][3]) +
                    FixedMath.mul(a[i][3], b[3][3]);
        }
    }

    /**
     * A null m uses viewMatrix alone and copies depth and coords from tempProjection into
     * projection; otherwise m is applied before the view, since row vectors multiply left to
     * right.
     */
    public static final void updateMatrix(int[][] m) 
    {
        if (m == null) {
            copyMatrix(combinedMatrix, viewMatrix);
            projection.coords = tempProjection.coords;
            projection.depth = tempProjection.depth;
        } 
        else {
            multiplyMatrix(combinedMatrix, m, viewMatrix);
        }
        flattenMatrix(flatMatrix, combinedMatrix);
    }

    /**
     * Sets viewMatrix to m * projectionMatrix and records as depth VectorMath.dot of z with m's
     * third column, which holds the camera z axis when m comes from buildCameraMatrix.
     */
    public static final void projectPoint(int[][] m, int[][] projectionMatrix, int[] z) 
    {
        multiplyMatrix(viewMatrix, m, projectionMatrix);
        tempColumn[0] = m[0][2];
        tempColumn[1] = m[1][2];
        tempColumn[2] = m[2][2];
        tempVector[0] = z[0];
        tempVector[1] = z[1];
        tempVector[2] = z[2];
        tempProjection.set(tempVector, tempColumn);
        updateMatrix(null);
    }

    /**
     * Reads an int count, then per frame twelve ints and a time. A later read error stops silently
     * and still returns the count, leaving the unread entries zero; a failure on the count itself
     * returns 0 and keeps the previous arrays.
     */
    public static final int loadFrames(String resource, int zOffset, int scale) 
    {
        InputStream in = Application2.instance.getClass().getResourceAsStream(resource);
        DataInputStream dis = new DataInputStream(in);
        int count = 0;
        try {
            count = dis.readInt();
            keyframes = new int[count][4][3];
            frameTimes = new int[count];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 3; k++) {
                        keyframes[i][j][k] = dis.readInt();
                        if (j == 3) {
                            keyframes[i][j][k] = FixedMath.mul(keyframes[i][j][k], scale);
                        }
                        if (j == 3 && k == 2) {
                            keyframes[i][j][k] += zOffset;
                        }
                    }
                }
                frameTimes[i] = dis.readInt();
            }
        } catch (Exception e) {
        }
        try {
            dis.close();
        } catch (Exception e) {
        }
        return count;
    }

    public static final void setViewport(int x, int y, int width, int height) 
    {
        viewWidth = width;
        viewHeight = height;
        halfWidth = viewWidth >> 1;
        halfHeight = viewHeight >> 1;
        // Converts to fixed point while keeping the sign.
        originX = (x < 0) ? -((-x) << 16) : (x << 16);
        originY = (y < 0) ? -((-y) << 16) : (y << 16);
    }

    /**
     * The axes go into columns, and row 3 holds minus VectorMath.dot of each axis with origin as
     * the translation term.
     */
    public static final void buildCameraMatrix(int[][] m, int[] origin, int[] x, int[] y, int[] z) 
    {
        m[0][0] = x[0];
        m[1][0] = x[1];
        m[2][0] = x[2];
        m[0][1] = y[0];
        m[1][1] = y[1];
        m[2][1] = y[2];
        m[0][2] = z[0];
        m[1][2] = z[1];
        m[2][2] = z[2];

        m[3][0] = -VectorMath.dot(x, origin);
        m[3][1] = -VectorMath.dot(y, origin);
        m[3][2] = -VectorMath.dot(z, origin);

        m[0][3] = 0;
        m[1][3] = 0;
        m[2][3] = 0;
        m[3][3] = 65536;
    }

    public static final void buildTransformMatrix(int[][] m, int near, int far, int fov, int aspect) 
    {
        // cotangent of half the field of view
        int cot = FixedMath.div(FixedMath.sin(FixedMath.mulAngle(fov, 32768) + 4194304),
                FixedMath.sin(FixedMath.mulAngle(fov, 32768)));
        int scaleX = FixedMath.div(cot, aspect);
        // m[2][3] copies the input z into w, and row 3 subtracts depthScale*near, so z/w is 0 at
        // near and 1 at far; e.g. near 1, far 3 gives depthScale 1.5, hence z' = 1.5*1 - 1.5 = 0
        // at near and (4.5 - 1.5)/3 = 1 at far.
        int depthScale = FixedMath.div(far, far - near);
        m[0][0] = scaleX;
        m[0][1] = 0;
        m[0][2] = 0;
        m[0][3] = 0;
        m[1][0] = 0;
        m[1][1] = cot;
        m[1][2] = 0;
        m[1][3] = 0;
        m[2][0] = 0;
        m[2][1] = 0;
        m[2][2] = depthScale;
        m[2][3] = 65536;
        m[3][0] = 0;
        m[3][1] = 0;
        m[3][2] = -FixedMath.mul(depthScale, near);
        m[3][3] = 0;
    }

    public static final boolean projectToScreen(int[] result, int[] vec) 
    {
        transformVector(result, vec, flatMatrix);
        // invW is one over w, and it is returned in result[3].
        int invW = FixedMath.div(65536, result[3]);
        // Maps x/w from -1..1 to 2..0 and then to pixels: x/w = 0 with the default halfWidth gives
        // 65536*64, the viewport centre in fixed point; positive x goes left and, in the same way,
        // positive y goes up.
        result[0] = FixedMath.mul(result[0], -invW) + 65536;
        result[0] = (result[0] * halfWidth) + originX;
        result[1] = FixedMath.mul(result[1], -invW) + 65536;
        result[1] = (result[1] * halfHeight) + originY;
        result[2] = FixedMath.mul(result[2], invW);
        result[3] = invW;
        // True when z/w is not negative, that is, the point lies at or beyond the near plane under
        // the mapping built by buildTransformMatrix.
        if (result[2] >= 0) {
            return true;
        } 
        else {
            return false;
        }
    }
}
