package engine;

import graphics.Vec3;

public class Body2 {
    protected Vec3 position;
    protected Vec3 homePosition;
    protected int scale;
    protected int level;

    public Body2() {
        this.position = new Vec3();
        this.homePosition = new Vec3();
        this.scale = 0;
    }

    /**
     * Always 4096, whatever the scale field holds.
     */
    public int getBaseScale() {
        return 4096;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return this.scale;
    }

    public Vec3 getBodyPos() {
        return this.position;
    }

    /**
     * Also sets homePosition to the same coordinates, so a later resetPosition puts the body back at
     * this point.
     */
    public void setPositionXYZ(int x, int y, int z) {
        this.position.set(x, y, z);
        this.homePosition.set(this.position);
    }

    /**
     * Moves only position, on X and Z; homePosition keeps its old values.
     */
    public void translate(int dx, int dz) {
        this.position.x += dx;
        this.position.z += dz;
    }

    public void resetPosition() {
        this.position.set(this.homePosition);
    }
}
