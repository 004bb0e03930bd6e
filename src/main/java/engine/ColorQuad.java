/*
 * Keeps a square with corners at plus or minus 4096 in X and Y and Z 64, stored as four x, y, z
 * triples, along with a packed ARGB color, and hands both to SceneRenderer.updateOverlay when
 * drawn; the filled flag picks the mode value 8, otherwise 16.
 */
package engine;

import graphics.Matrix;
import graphics.SceneRenderer;

/**
 * Draws a colored quad from (-1, -1) to (1, 1) at Z = 64.
 *
 * <p>The default color is 0x80808080; {@link #setColor} makes it opaque.
 */
public class ColorQuad {
    private int[] vertices;
    private int color;
    private Matrix transform;
    private boolean filled;

    public ColorQuad() {
        this.vertices = new int[12];
        vertices[0] = -4096;
        vertices[1] = -4096;
        vertices[2] = 64;
        vertices[3] = -4096;
        vertices[4] = 4096;
        vertices[5] = 64;
        vertices[6] = 4096;
        vertices[7] = 4096;
        vertices[8] = 64;
        vertices[9] = 4096;
        vertices[10] = -4096;
        vertices[11] = 64;
        this.color = -2139062144;
        this.transform = new Matrix();
        this.transform.lookAt(GameEngine.unitZVec, GameEngine.negUnitZVec, GameEngine.unitYVec);
        this.filled = true;
    }

    public void setColor(int red, int green, int blue) {
        // Alpha is forced to 0xff; the components are not masked, so each must be in 0..255 or it
        // spills into the neighbouring channel.
        this.color = 0xff000000 | red << 16 | green << 8 | blue;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public void draw(int graphics) {
        SceneRenderer.updateOverlay(1, vertices, null, null, 0, filled ? 8 : 16, null, color, true);
    }
}
