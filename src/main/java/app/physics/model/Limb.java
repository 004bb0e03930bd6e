/*
 * Moves one rig point by position Verlet integration. velocity holds the previous position, so the
 * motion is the difference between the two. step carries that damped motion forward, adds the
 * force callers have accumulated since the last step, and then pushes the point out of the
 * terrain. Only mode 1 points move; step leaves every other mode in place.
 */
package app.physics.model;

import engine.GameEngine;

import app.terrain.TerrainRenderer;
import graphics.Vec3;

/**
 * Physics limb point for the character rig.
 */
public class Limb {
    private static final Vec3 scratch = new Vec3();

    private Vec3 position;
    private Vec3 initialPosition;
    private Vec3 velocity;
    private Vec3 force;
    private int mode;
    private int margin;
    private int timer;
    private boolean settled;

    public Limb(int mode, int x, int y, int z, int margin) {
        this.mode = mode;
        this.margin = margin;
        position = new Vec3(x, y, z);
        initialPosition = new Vec3(position);
        velocity = new Vec3(position);
        force = new Vec3();
    }

    /**
     * Copies only the mode, the current position and the margin, so the copy starts at the
     * source's present spot with no motion and no force.
     */
    public Limb(Limb other) {
        this(other.getMode(), other.getPosition().x, other.getPosition().y, other.getPosition().z, other.getMargin());
    }

    public final void reset() {
        position.set(initialPosition);
        velocity.set(initialPosition);
        force.set(0, 0, 0);
        settled = false;
        timer = 0;
    }

    private final void collideWithTerrain(TerrainRenderer terrain) {
        int minH = terrain.sampleHeight(position.x, position.z);

        // Contact occurs when the point is less than margin above the terrain. The vertical lift
        // up to margin height is projected onto the normal, so on a slope the push is tilted and
        // shorter.
        if (minH > position.y - margin) {
            Vec3 n = GameEngine.borrowVec3();
            terrain.sampleNormal(position.x, position.z, n);

            Vec3 surfacePt = GameEngine.copyVec3(position);
            surfacePt.y = minH + margin;
            surfacePt.subtract(position);

            int d = surfacePt.dot(n);
            surfacePt.set(n);
            surfacePt.scale(d);
            position.add(surfacePt);

            // On an uphill move over a slope, the motion since the last step is rebuilt. The part
            // along a horizontal tangent is scaled by 4096 + (4096 - square(n.y)) and the rest
            // by s.
            if (position.y > velocity.y && (n.x != 0 || n.z != 0)) {
                surfacePt.y = 0;
                // The tangent is perpendicular to the normal's horizontal part; dividing by
                // whichever of n.x and n.z is larger in magnitude keeps the divisor nonzero, so n
                // (0, 3000, 2000) gives (4096, 0, 0).
                if (Math.abs(n.z) > Math.abs(n.x)) {
                    surfacePt.x = 1 << 12;
                    surfacePt.z = -((n.x << 12) / n.z);
                } else {
                    surfacePt.z = 1 << 12;
                    surfacePt.x = -((n.z << 12) / n.x);
                }
                surfacePt.normalize();
                position.subtract(velocity);
                surfacePt.scale(surfacePt.dot(position));
                position.subtract(surfacePt);
                int s = GameEngine.powSquare((n.y - 2048) << 1, 3);
                position.scale(s);
                surfacePt.scale((1 << 12) + ((1 << 12) - GameEngine.square(n.y)));
                position.add(surfacePt);
                position.add(velocity);
            }

            GameEngine.releaseVec3(surfacePt);
            GameEngine.releaseVec3(n);
        }
    }

    public final void step(int flag, int scale, TerrainRenderer terrain) {
        if (mode == 1) {
            scratch.set(position);
            scratch.subtract(velocity);
            // scale damps the carried motion; flag 0 then discards both motion and force, so the
            // point stays put this step.
            scratch.scale(scale);
            scratch.add(force);

            if (flag == 0) {
                scratch.set(0, 0, 0);
            }

            velocity.set(position);
            position.add(scratch);

            if (terrain != null) {
                collideWithTerrain(terrain);
            }

            // The force is used up by one step, and settled must be set again by the caller's
            // floor check.
            force.set(0, 0, 0);
            settled = false;
        }
    }

    public final int getMode() { return mode; }
    public final int getMargin() { return margin; }
    public final Vec3 getPosition() { return position; }
    public final Vec3 getForce() { return force; }
    public final boolean isSettled() { return settled; }
    public final void setSettled(boolean s) { settled = s; }
    public final void setTimer(int t) { timer = t; }
    public final int getTimer() { return timer; }

    /**
     * Setting both position and previous position places the point with zero motion.
     */
    public final void assign(Vec3 v) {
        position.set(v);
        velocity.set(v);
    }

    /**
     * Offsets the point by v through translate instead of overwriting its position.
     */
    public final void copyFrom(Vec3 v) {
        translate(v.x, v.y, v.z);
    }

    /**
     * Moving position and previous position together keeps the implied motion unchanged.
     */
    public final void translate(int dx, int dy, int dz) {
        position.addComponents(dx, dy, dz);
        velocity.addComponents(dx, dy, dz);
    }
}
