package graphics;

import javax.microedition.m3g.Transform;

/**
 * The {@code Matrix} class is a wrapper around a 4x4 homogeneous matrix
 * referred to as a <i>transformation</i>.
 */
public class Matrix {

    /**
     * Shared scratch matrix.
     */
    public static final Matrix SCRATCH = new Matrix();

    /**
     * Holds the second and third rotation in {@link #rotate(int, int, int)}, so that rotating
     * SCRATCH itself stays right.
     */
    private static final Transform rotation = new Transform();

    /**
     * A scratch point used when transforming vectors.
     */
    private static final float[] scratch = new float[4];

    /**
     * The wrapped object.
     */
    public Transform transform;

    /**
     * An array containing the elements of the matrix: {@code m[0..2][0] ..
     * m[0..2][3]}.
     * <p>
     * The elements in the matrix provide the scale, shear, and rotation
     * components of the matrix transform.
     */
    private int[][] matrixRows;

    /**
     * The computed transform elements.
     */
    private float[] floatCache;

    /**
     * Constructor.
     */
    public Matrix() {
        // getMatrix fills and returns this same array each time, so the next call overwrites what
        // a caller holds.
        this.matrixRows = new int[3][4];
        this.floatCache  = new float[16];

        this.transform = new Transform();
    }

    /**
     * Transforms the specified point using the current transform values.
     *
     * @param v the vector to be transformed
     * @return the transformed vector
     */
    public final Vec3 transformPoint(Vec3 v) {
        // scratch is static and shared by every Matrix, so these transforms must not run
        // concurrently.
        scratch[0] = v.x;
        scratch[1] = v.y;
        scratch[2] = v.z;
        scratch[3] = 1;

        this.transform.transform(scratch);

        // The float-to-int casts truncate toward zero, so -1.7 becomes -1.
        return new Vec3((int)scratch[0], (int)scratch[1], (int)scratch[2]);
    }

    /**
     * Transforms the specified point using the current transform values, and
     * places the transformed vector in the point specified by the output 
     * parameter.
     *
     * @param v the vector to be transformed
     * @param p the transformed vector
     */
    public final void transformPointInto(Vec3 v, Vec3 p) {
        scratch[0] = v.x;
        scratch[1] = v.y;
        scratch[2] = v.z;
        scratch[3] = 1;

        this.transform.transform(scratch);

        p.set((int)scratch[0], (int)scratch[1], (int)scratch[2]);
    }

    /**
     * Returns the elements in the matrix.
     *
     * @return an array containing the elements of the matrix: {@code m[0..2][0]
     * ... m[0..2][3]}
     */
    public final int[][] getMatrix() {
        // Rotation and scale come out in fixed point with 4096 = 1.0, so 0.5 becomes 2048. The
        // translation column stays unscaled and the bottom row is not returned.
        this.transform.get(this.floatCache);

        final int[] row0 = this.matrixRows[0];
        row0[0] = (int)(this.floatCache[0] * 4096.0f);
        row0[1] = (int)(this.floatCache[1] * 4096.0f);
        row0[2] = (int)(this.floatCache[2] * 4096.0f);
        row0[3] = (int)this.floatCache[3];

        final int[] row1 = this.matrixRows[1];
        row1[0] = (int)(this.floatCache[4] * 4096.0f);
        row1[1] = (int)(this.floatCache[5] * 4096.0f);
        row1[2] = (int)(this.floatCache[6] * 4096.0f);
        row1[3] = (int)this.floatCache[7];

        final int[] row2 = this.matrixRows[2];
        row2[0] = (int)(this.floatCache[8] * 4096.0f);
        row2[1] = (int)(this.floatCache[9] * 4096.0f);
        row2[2] = (int)(this.floatCache[10] * 4096.0f);
        row2[3] = (int)this.floatCache[11];

        return this.matrixRows;
    }

    /**
     * Copies the specified matrix into this matrix.
     *
     * @param m the matrix {@code m[0..2][0] ... m[0..2][3]}
     */
    public final void setMatrix(int[][] m) {
        final int[] row0 = m[0];
        // 0.000244140625 is 1/4096, undoing getMatrix's scaling. The bottom row is forced to 0 0 0
        // 1.
        this.floatCache[0]   = 0.000244140625f * row0[0];
        this.floatCache[1]   = 0.000244140625f * row0[1];
        this.floatCache[2]   = 0.000244140625f * row0[2];
        this.floatCache[3]   = row0[3];
        final int[] row1 = m[1];
        this.floatCache[4]   = 0.000244140625f * row1[0];
        this.floatCache[5]   = 0.000244140625f * row1[1];
        this.floatCache[6]   = 0.000244140625f * row1[2];
        this.floatCache[7]   = row1[3];
        final int[] row2 = m[2];
        this.floatCache[8]   = 0.000244140625f * row2[0];
        this.floatCache[9]  = 0.000244140625f * row2[1];
        this.floatCache[10] = 0.000244140625f * row2[2];
        this.floatCache[11] = row2[3];
        this.floatCache[12] = 0.0f;
        this.floatCache[13] = 0.0f;
        this.floatCache[14] = 0.0f;
        this.floatCache[15] = 1.0f;

        this.transform.set(this.floatCache);
    }

    /**
     * Sets the matrix elements to the identity matrix.
     */
    public final void reset() {
        this.transform.setIdentity();
    }

    /**
     * Assigns the contents of this matrix to the specified matrix.
     *
     * @param matrix the matrix to be copied
     */
    public final void copyFrom(Matrix matrix) {
        this.transform.set(matrix.transform);
    }

    /**
     * Multiplies the current matrix with the specified matrix.
     *
     * @param matrix the matrix to be multiplied by the current matrix
     */
    public final void multiply(Matrix matrix) {
        // This becomes this * matrix, so matrix acts on points first.
        this.transform.postMultiply(matrix.transform);
    }

    /**
     * Applies the specified translation to the current matrix.
     *
     * @param x the x component of the translation
     * @param y the y component of the translation
     * @param z the z component of the translation
     */
    public final void translate(int x, int y, int z) {
        // The translation is post-multiplied, so it moves points in this matrix's local frame.
        this.transform.postTranslate(x, y, z);
    }

    /**
     * Sets a transform placed at the eye position whose negative Z axis
     * points along the given direction.
     *
     * @param eye the position of the eye/viewer
     * @param target the viewing direction (4096 = 1.0)
     * @param up not used
     */
    public final void lookAt(Vec3 eye, Vec3 target, Vec3 up) {

        // The direction arrives in fixed point, 4096 = 1.0.
        float gx = 0.000244140625f * target.x;
        float gy = 0.000244140625f * target.y;
        float gz = 0.000244140625f * target.z;

        // horizontal side vector, perpendicular to the direction
        float gx2 = -gz;
        float gz2 = gx;

        // The side vector (-gz, 0, gx) is horizontal. The direction needs a nonzero x or z,
        // otherwise this divides by zero and the matrix is not finite.
        final float invLength = 1.0f / (float)Math.sqrt(gx2 * gx2 + gz2 * gz2);
        float ux = gx2 * invLength;
        float uz = gz2 * invLength;
        float upY = uz * gx - ux * gz;
        float upZ = ux * gy;

        // Row-major: the columns hold side, up, negated direction and eye, so local -Z points
        // along the direction.
        this.floatCache[0] = ux;
        this.floatCache[1] = -uz * gy;
        this.floatCache[2] = -gx;
        this.floatCache[3] = eye.x;
        this.floatCache[4] = 0.0f;
        this.floatCache[5] = upY;
        this.floatCache[6] = -gy;
        this.floatCache[7] = eye.y;
        this.floatCache[8] = uz;
        this.floatCache[9] = upZ;
        this.floatCache[10] = -gz;
        this.floatCache[11] = eye.z;
        this.floatCache[12] = 0.0f;
        this.floatCache[13] = 0.0f;
        this.floatCache[14] = 0.0f;
        this.floatCache[15] = 1.0f;

        this.transform.set(this.floatCache);
    }

    /**
     * Applies a scaling on the current matrix.
     *
     * @param x the scale along the x axis
     * @param y the scale along the y axis
     * @param z the scale along the z axis
     */
    public final void scale(int x, int y, int z) {
        this.transform.postScale(0.000244140625f * x, 0.000244140625f * y, 0.000244140625f * z);
    }

    /**
     * Resets the rotation part of the current matrix to identity, keeping
     * the translation.
     */
    private final void clearRotation() {
        // Read-modify-write keeps the translation; any scale in the upper 3x3 is lost along with
        // the rotation.
        this.transform.get(this.floatCache);

        this.floatCache[0] = 1.0f;
        this.floatCache[1] = 0.0f;
        this.floatCache[2] = 0.0f;
        this.floatCache[4] = 0.0f;
        this.floatCache[5] = 1.0f;
        this.floatCache[6] = 0.0f;
        this.floatCache[8] = 0.0f;
        this.floatCache[9] = 0.0f;
        this.floatCache[10] = 1.0f;

        this.transform.set(this.floatCache);
    }

    /**
     * Replaces the rotation of the current matrix with euler angles (rotation
     * around X-axis * rotation around the Y-axis * rotation around the Z-axis).
     *
     * @param xr the rotation around the X-axis (4096 units per full turn)
     * @param yr the rotation around the Y-axis (4096 units per full turn)
     * @param zr the rotation around the Z-axis (4096 units per full turn)
     */
    public final void rotate(int xr, int yr, int zr) {
        // Starting rotation-free means the angles replace, not add to, the current rotation. Zero
        // angles are skipped; the rest apply as post-multiplications in X, Y, Z order.
        clearRotation();
        boolean needsMultiply = false;
        if (xr != 0) {
            // 0.087890625 is 360/4096 degrees per unit, so 1024 gives 90 degrees.
            transform.postRotate(0.087890625f * xr, 1.0f, 0.0f, 0.0f);
            needsMultiply = true;
        }
        if (yr != 0) {
            if (needsMultiply) {
                final Transform tmp = rotation;
                tmp.setIdentity();
                tmp.postRotate(0.087890625f * yr, 0.0f, 1.0f, 0.0f);
                transform.postMultiply(tmp);
            } else {
                transform.postRotate(0.087890625f * yr, 0.0f, 1.0f, 0.0f);
                needsMultiply = true;
                    }
        }
        if (zr != 0) {
            if (needsMultiply) {
                final Transform tmp = rotation;
                tmp.setIdentity();
                tmp.postRotate(0.087890625f * zr, 0.0f, 0.0f, 1.0f);
                transform.postMultiply(tmp);
            } else {
                transform.postRotate(0.087890625f * zr, 0.0f, 0.0f, 1.0f);
            }
        }
    }

    public final void getTranslation(Vec3 t) {
        this.transform.get(this.floatCache);

        // Truncated toward zero.
        t.x = (int)this.floatCache[3];
        t.y = (int)this.floatCache[7];
        t.z = (int)this.floatCache[11];
    }

    public final void setTranslation(int x, int y, int z) {
        // Rotation and scale are kept; only the translation column changes.
        this.transform.get(this.floatCache);

        this.floatCache[3] = x;
        this.floatCache[7] = y;
        this.floatCache[11] = z;

        this.transform.set(this.floatCache);
    }
}
