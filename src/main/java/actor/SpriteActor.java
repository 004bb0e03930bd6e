/*
 * Places a wall-like segment on the terrain, draws it as a textured quad through SceneRenderer,
 * and tests bodies against it. setPosition fixes the base and stores it in targetPos, and
 * applyOrientation or resetTo then derives the far end from mode and the static terrain. render
 * and checkCollision both read the two ends and share static scratch vectors and buffers, so calls
 * on different instances must not overlap.
 */
package actor;

import app.terrain.TerrainRenderer;
import engine.Body;
import engine.ParticleEffects;
import engine.ResourceCache;
import graphics.Matrix;
import graphics.SceneRenderer;
import graphics.SpriteAppearance;
import graphics.Vec3;

/**
 * An upright quad, 2000 units tall, from bodyPos to endPos, which sits 2048 away on x and/or z
 * as picked by mode. A breakable sprite is used up by its first hit until resetTo.
 */
public class SpriteActor implements Actor {
    /**
     * Base end of the segment, moved by translate and put back from targetPos by resetTo.
     */
    private Vec3 bodyPos    = new Vec3();
    /**
     * Stays at the origin until applyOrientation runs, because setPosition does not update it.
     */
    private Vec3 endPos; // set in constructor
    /**
     * Spawn point copied by setPosition and restored by resetTo.
     */
    private Vec3 targetPos  = new Vec3();
    /**
     * Values 0 to 7 pick an offset; any other value leaves endPos on bodyPos in x and z, giving a
     * zero-length segment.
     */
    private byte mode;
    private boolean breakable;
    /**
     * Set by the first hit on a breakable sprite and cleared only by resetTo.
     */
    private boolean done;
    private byte activeFlag;
    private byte flippedFlag;
    /**
     * Must be assigned before applyOrientation, which samples heights from it.
     */
    public  static TerrainRenderer terrain;

    // scratch buffers
    private static int[]       vertexData = new int[12];
    /**
     * Four coordinate pairs taken from the sprite table, in the same order as the corners.
     */
    private static int[]       indexData  = new int[8];
    /**
     * Fetched once by loadTexture and kept for later calls.
     */
    private static SpriteAppearance texture;
    private static final Vec3 tempA = new Vec3();
    private static final Vec3 tempB = new Vec3();
    private static final Vec3 tempC = new Vec3();
    private static final Matrix tempMatrix = new Matrix();

    /**
     * Position starts at the origin, so setPosition followed by applyOrientation or resetTo must
     * come before drawing or collision.
     */
    public SpriteActor(byte mode, boolean breakable) {
        this.endPos = new Vec3();
        this.mode      = mode;
        this.breakable   = breakable;
        this.done      = false;
    }

    public final void setPosition(int x, int y, int z) {
        this.bodyPos.set(x, y, z);
        this.targetPos.set(this.bodyPos);
    }

    public final Vec3 getBodyPos() {
        return this.bodyPos;
    }

    public static void loadTexture() {
        if (texture == null) {
            texture = ResourceCache.getTexture(0);
        }
    }

    /**
     * Stored as a byte that is 1 for true and 0 for false.
     */
    public final void setActive(boolean active) {
        this.activeFlag = (byte)(active ? 1 : 0);
    }

    public final boolean isActive() {
        return this.activeFlag == 1;
    }

    /**
     * Makes render pass 5 instead of 1 as the draw mode.
     */
    public final void setFlipped(boolean flipped) {
        this.flippedFlag = (byte)(flipped ? 1 : 0);
    }

    /**
     * Shifts both ends together but leaves y and targetPos alone, so endPos.y is not resampled
     * for the new spot.
     */
    public final void translate(int dx, int dz) {
        this.bodyPos.x   += dx;
        this.bodyPos.z   += dz;
        this.endPos.x += dx;
        this.endPos.z += dz;
    }

    /**
     * The renderer argument is not read. Clearing done lets a used-up breakable sprite draw and
     * collide again.
     */
    public final void resetTo(TerrainRenderer renderer) {
        this.bodyPos.set(this.targetPos);
        applyOrientation();
        this.done = false;
    }

    /**
     * For example, mode 3 with bodyPos (1000, y, 5000) gives endPos (3048, h, 2952). The diagonal
     * modes make the segment about 2896 long instead of 2048.
     */
    public void applyOrientation() {
        this.endPos.set(this.bodyPos);
        switch (this.mode) {
            case 0:
                this.endPos.z += 2048;
                break;
            case 1:
                this.endPos.x += 2048;
                break;
            case 2:
                this.endPos.x += 2048;
                this.endPos.z += 2048;
                break;
            case 3:
                this.endPos.x   += 2048;
                this.endPos.z   -= 2048;
                break;
            case 4:
                this.endPos.z -= 2048;
                break;
            case 5:
                this.endPos.x -= 2048;
                break;
            case 6:
                this.endPos.x   -= 2048;
                this.endPos.z   -= 2048;
                break;
            case 7:
                this.endPos.x   -= 2048;
                this.endPos.z   += 2048;
                break;
        }
        // Only the far end is resampled, so bodyPos.y keeps its set value and the two ends may
        // differ in height.
        this.endPos.y = terrain.sampleHeight(this.endPos.x, this.endPos.z);
    }

    public void render(TerrainRenderer renderer) {
        if (this.breakable && this.done) {
            return;
        }

        // half of endPos + bodyPos is the quad's translation; vertices are relative to it
        tempA.set(this.endPos);
        tempA.add(this.bodyPos);
        // An arithmetic shift rounds down, so a sum of -3 halves to -2.
        tempA.x >>= 1;
        tempA.y >>= 1;
        tempA.z >>= 1;
        tempMatrix.reset();
        tempMatrix.translate(tempA.x, tempA.y, tempA.z);

        // Both ends are made relative to the midpoint, so the quad is centred on the matrix
        // translation.
        tempB.set(this.bodyPos);
        tempB.subtract(tempA);
        tempC.set(this.endPos);
        tempC.subtract(tempA);

        // build quad vertices
        int vpos = 0;
        // Corner order is base bottom, base top, far top, far bottom.
        vertexData[vpos++] = tempB.x;
        vertexData[vpos++] = tempB.y;
        vertexData[vpos++] = tempB.z;
        vertexData[vpos++] = tempB.x;
        vertexData[vpos++] = tempB.y + 2000;
        vertexData[vpos++] = tempB.z;
        vertexData[vpos++] = tempC.x;
        vertexData[vpos++] = tempC.y + 2000;
        vertexData[vpos++] = tempC.z;
        vertexData[vpos++] = tempC.x;
        vertexData[vpos++] = tempC.y;
        vertexData[vpos++] = tempC.z;

        short[] spriteInfo = ResourceCache.getShortArray(1);
        int row;
        // Breakable sprites read row 10 of table 1 and others read row 9; a row is getWidth(1)
        // entries long.
        if (this.breakable) {
            row = ResourceCache.getWidth(1) * 10;
            // With x, y, w, h read from row+0 to row+3, the pairs are (x, y+h-1), (x, y), (x+w-1,
            // y), (x+w-1, y+h-1); for example, 16, 0, 32, 64 gives (16,63), (16,0), (47,0),
            // (47,63).
            indexData[0] = spriteInfo[row + 0];
            indexData[1] = spriteInfo[row + 1] + spriteInfo[row + 3] - 1;
            indexData[2] = spriteInfo[row + 0];
            indexData[3] = spriteInfo[row + 1];
            indexData[4] = spriteInfo[row + 0] + spriteInfo[row + 2] - 1;
            indexData[5] = spriteInfo[row + 1];
            indexData[6] = spriteInfo[row + 0] + spriteInfo[row + 2] - 1;
            indexData[7] = spriteInfo[row + 1] + spriteInfo[row + 3] - 1;
        } else {
            row = ResourceCache.getWidth(1) * 9;
            // With offset at zero, this branch differs from the breakable one only in its row.
            int offset = 0;
            indexData[0] = spriteInfo[row + 0] - offset;
            indexData[1] = spriteInfo[row + 1] + spriteInfo[row + 3] - 1;
            indexData[2] = spriteInfo[row + 0] - offset;
            indexData[3] = spriteInfo[row + 1];
            indexData[4] = spriteInfo[row + 0] - offset + spriteInfo[row + 2] - 1;
            indexData[5] = spriteInfo[row + 1];
            indexData[6] = spriteInfo[row + 0] - offset + spriteInfo[row + 2] - 1;
            indexData[7] = spriteInfo[row + 1] + spriteInfo[row + 3] - 1;
        }

        // This local variable hides the mode field and only selects the draw mode.
        int mode = (this.flippedFlag == 1) ? 5 : 1;
        SceneRenderer.setEnabled(true);
        SceneRenderer.updateOverlay(1, vertexData, null, indexData, 0, mode, tempMatrix, -1, false);
        SceneRenderer.setEnabled(false);
    }

    /**
     * Returns 6 on a hit and 0 otherwise.
     */
    public final int checkCollision(Body body) {
        if (this.breakable && this.done) {
            return 0;
        }

        // The radius (getRadius) is stretched by 6800/4096 for this test only, so 4096 becomes 6800;
        // it is restored right after.
        int oldLayer = body.getRadius();
        // For example, 1000 becomes 1000 * 6800 >> 12 = 1660.
        body.setRadius(oldLayer * 6800 >> 12);

        int result = body.collideSegment(this.bodyPos, this.endPos, 2000, !this.breakable) ? 6 : 0;
        // The radius is restored before any later step, so the body's radius is unchanged when the
        // method returns.
        body.setRadius(oldLayer);

        if (this.breakable && result != 0) {
            tempA.set(this.endPos);
            tempA.add(this.bodyPos);
            tempA.x >>= 1;
            tempA.y >>= 1;
            tempA.z >>= 1;
            // Raising y by 1000, half the quad height, centres the burst on the quad.
            tempA.y += 1000;
            ParticleEffects.explode(tempA, 2000, 2, 9);
            // From now on, render and this method skip the sprite until resetTo.
            this.done = true;
        }
        if (result != 0) {
            // This runs for every hit, breakable or not.
            Body.scaleHitImpact(64);
        }
        return result;
    }

    /**
     * Always false, so this actor never reports itself dead.
     */
    public final boolean isDead() {
        return false;
    }
}
