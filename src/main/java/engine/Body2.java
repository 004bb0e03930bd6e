package engine;

import graphics.Vec3;

public class Body2 {
    protected Vec3 position;
    protected Vec3 homePosition;
    protected int radius;
    protected int cylinderHeight;

    public Body2() {
        this.position = new Vec3();
        this.homePosition = new Vec3();
        this.radius = 0;
    }

    /**
     * Always 4096, whatever the radius field holds.
     */
    public int getMass() {
        return 4096;
    }

    public void setCylinderHeight(int cylinderHeight) {
        this.cylinderHeight = cylinderHeight;
    }

    public int getCylinderHeight() {
        return this.cylinderHeight;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRadius() {
        return this.radius;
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
