// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
package javax.microedition.m3g;

// A 4x4 matrix kept in row-major order; the arithmetic is real.
public class Transform {
    private final float[] m = new float[16];
    private final float[] tmp = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(Transform t) {
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform t) {
        multiply(t.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 4; r++) {
            int i = r * 4;
            m[i + 3] += m[i] * tx + m[i + 1] * ty + m[i + 2] * tz;
        }
    }

    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 4; r++) {
            int i = r * 4;
            m[i] *= sx;
            m[i + 1] *= sy;
            m[i + 2] *= sz;
        }
    }

    // angle in degrees, counter-clockwise about the axis (ax, ay, az)
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= len;
        ay /= len;
        az /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1.0f - c;
        float[] r = new float[16];
        r[0] = t * ax * ax + c;
        r[1] = t * ax * ay - s * az;
        r[2] = t * ax * az + s * ay;
        r[4] = t * ax * ay + s * az;
        r[5] = t * ay * ay + c;
        r[6] = t * ay * az - s * ax;
        r[8] = t * ax * az - s * ay;
        r[9] = t * ay * az + s * ax;
        r[10] = t * az * az + c;
        r[15] = 1.0f;
        multiply(r);
    }

    // Each group of four floats (x, y, z, w) is replaced by this matrix times it.
    public void transform(float[] vectors) {
        for (int v = 0; v < vectors.length; v += 4) {
            float x = vectors[v];
            float y = vectors[v + 1];
            float z = vectors[v + 2];
            float w = vectors[v + 3];
            for (int r = 0; r < 4; r++) {
                int i = r * 4;
                tmp[r] = m[i] * x + m[i + 1] * y + m[i + 2] * z + m[i + 3] * w;
            }
            System.arraycopy(tmp, 0, vectors, v, 4);
        }
    }

    // this = this * b
    private void multiply(float[] b) {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                tmp[r * 4 + c] = m[r * 4] * b[c] + m[r * 4 + 1] * b[4 + c]
                        + m[r * 4 + 2] * b[8 + c] + m[r * 4 + 3] * b[12 + c];
            }
        }
        System.arraycopy(tmp, 0, m, 0, 16);
    }
}
