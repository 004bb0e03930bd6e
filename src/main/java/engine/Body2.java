package engine;

import graphics.Vec3;

public class Body2 {
    protected Vec3 position;
    protected Vec3 velocity;
    protected int scale;
    protected int level;

    public Body2() {
        this.position = new Vec3();
        this.velocity = new Vec3();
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
     * Also sets velocity to the same coordinates, so a later syncVelocity puts the body back at
     * this point.
     */
    public void setPositionXYZ(int x, int y, int z) {
        this.position.set(x, y, z);
        this.velocity.set(this.position);
    }

    /**
     * Moves only position, on X and Z; velocity keeps its old values.
     */
    public void translate(int dx, int dz) {
        this.position.x += dx;
        this.position.z += dz;
    }

    public void syncVelocity() {
        this.position.set(this.velocity);
    }
}
