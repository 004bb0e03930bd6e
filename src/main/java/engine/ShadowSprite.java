package engine;

import graphics.Matrix;
import graphics.SceneRenderer;
import graphics.Vec3;

/**
 * Renders a textured shadow quad.
 *
 * <p>Uses texture atlas coordinates from ResourceCache and a scale-based
 * quad size. The quad spans (-halfWidth, -halfHeight) to
 * (+halfWidth, +halfHeight), is oriented in 3D space via a Matrix and
 * drawn as an overlay.
 */
public class ShadowSprite {
    private static final int[] texCoords = new int[8];
    private int[] vertexBuffer;
    private int halfWidth;
    private int halfHeight;
    private Matrix transform;
    private Vec3 tmpVec1;
    private Vec3 tmpVec2;

    /**
     * Must run before drawShadow. Reads x, y, w, h from table 1, entry 3, and lists the corners
     * bottom-left, bottom-right, top-right, top-left using inclusive pixel edges.
     */
    public static void initTexCoords() {
        int x = ResourceCache.getValue(1, 3, 0);
        int y = ResourceCache.getValue(1, 3, 1);
        int w = ResourceCache.getValue(1, 3, 2);
        int h = ResourceCache.getValue(1, 3, 3);
        texCoords[0] = x;
        texCoords[1] = y + h - 1;
        texCoords[2] = x + w - 1;
        texCoords[3] = y + h - 1;
        texCoords[4] = x + w - 1;
        texCoords[5] = y;
        texCoords[6] = x;
        texCoords[7] = y;
    }

    public ShadowSprite(int width, int height) {
        this.vertexBuffer = new int[12];
        this.tmpVec1 = new Vec3();
        this.tmpVec2 = new Vec3();
        this.transform = new Matrix();
        // The sizes are full extents, halved after 600 is added to the height. For example, (2000,
        // 1400) gives 1000 by 1000.
        height += 600;
        this.halfWidth = width >> 1;
        this.halfHeight = height >> 1;
    }

    /**
     * Only the X and Z slots are written; the Y slots stay 0 from the allocation, so the quad lies
     * flat.
     */
    private static final void setQuad(int[] q, int halfWidth, int halfHeight) {
        q[0] = -halfWidth;
        q[2] = -halfHeight;
        q[3] = halfWidth;
        q[5] = -halfHeight;
        q[6] = halfWidth;
        q[8] = halfHeight;
        q[9] = -halfWidth;
        q[11] = halfHeight;
    }

    public void setScale(int scale) {
        // 4096 is full size, and larger values are capped there. 2048 draws it at half size.
        if (scale >= 4096) {
            setQuad(this.vertexBuffer, this.halfWidth, this.halfHeight);
        } else {
            int w = this.halfWidth * scale >> 12;
            int h = this.halfHeight * scale >> 12;
            setQuad(this.vertexBuffer, w, h);
        }
    }

    public void updateTransform(Vec3 direction, Matrix worldMatrix, int altitude, Vec3 normal) {
        normal.set(normal);
        // Builds a basis from normal and direction. Its columns replace the world matrix copy's
        // rotation, and the Y translation becomes altitude.
        tmpVec1.cross(normal, direction);
        tmpVec1.normalize();
        tmpVec2.cross(normal, tmpVec1);
        tmpVec2.normalize();
        this.transform.copyFrom(worldMatrix);
        int[][] m = this.transform.getMatrix();
        m[0][0] = -tmpVec2.x;
        m[0][1] = normal.x;
        m[0][2] = tmpVec1.x;
        m[1][0] = -tmpVec2.y;
        m[1][1] = normal.y;
        m[1][2] = tmpVec1.y;
        m[1][3] = altitude;
        m[2][0] = -tmpVec2.z;
        m[2][1] = normal.z;
        m[2][2] = tmpVec1.z;
        this.transform.setMatrix(m);
    }

    public void drawShadow(int z) {
        // The renderer is enabled only around this one overlay.
        SceneRenderer.setEnabled(true);
        SceneRenderer.updateOverlay(1, this.vertexBuffer, null, texCoords, z, 16, this.transform, -1, false);
        SceneRenderer.setEnabled(false);
    }
}
