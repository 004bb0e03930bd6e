/*
 * Simulates a body as four corner points over four ground points joined by constraints, and draws
 * it. setPose integrates the points under gravity and drive force, then relaxConstraints clamps
 * them to the terrain and runs springs, pairs and hinges twice. updateMatrices turns the corners
 * into torsoMatrix and worldMatrix, which submitPose and getTransform use. updateStance reads the
 * settled flags left by setPose. centerOfMass holds the anchor from before the last setPose, so
 * the displacement queries measure one call's movement.
 */
package app.physics.model;

import engine.Car;
import engine.GameEngine;
import engine.ResourceCache;

import app.terrain.TerrainRenderer;
import graphics.Matrix;
import graphics.SceneRenderer;
import graphics.Vec3;

public class Rig {
    /**
     * Rows are picked by terrain level 0 to 3; column 0 scales the drive vector and column 1 sets
     * the carried motion of grounded points.
     */
    private static final int[][] legTable = { { 2925, 6144 }, { 1950, 9420 }, { 1170, 12697 }, { 3413, 6144 } };

    private Limb[] limbs;

    private Constraint[] constraints;

    private Matrix legMatrix = new Matrix();
    private Matrix torsoMatrix = new Matrix();
    private Matrix worldMatrix = new Matrix();
    private Vec3 centerOfMass = new Vec3();
    private Vec3 anchor = new Vec3();
    private Vec3 axisX = new Vec3();
    private Vec3 axisY = new Vec3();
    private Vec3 axisZ = new Vec3();

    private static Vec3 tmpVec = new Vec3();
    private Matrix bodyTransform = new Matrix();

    public static Matrix sharedMatrix = new Matrix();
    private int headHeight = 0;
    private int layerId;
    /**
     * tmpVec, tmpMatrix and sharedMatrix are static, so every Rig shares them.
     */
    private static Matrix tmpMatrix = new Matrix();

    private boolean overturned;
    private boolean onWheels;
    private boolean airborne;
    private int totalLoad;

    public Rig(int layerId, int minDist, int limbWidth, int limbHeight, int standHeight, int hopAmount, int scale, int gaitRate) {
        // Offsets grow with scale, and 4096 gives 256 and 180; gaitIndex must be a gaitTable row
        // from 0 to 2.
        int sScale = 256 * scale >> 12;
        int sScale2 = 180 * scale >> 12;

        stride = scale;
        this.gaitIndex = gaitRate;

        int h = limbWidth >> 1;
        createLimbs(limbHeight >> 1, hopAmount + sScale + h, minDist >> 1, h, limbHeight >> 1, sScale, (minDist >> 1) + sScale2, sScale);
        createConstraints(standHeight);
        updateMatrices();

        centerOfMass.set(anchor);

        this.layerId = layerId;

        // Models 26, 27 and layerId are the meshes updateGait draws; any exception is dropped so
        // construction still completes.
        try {
            ResourceCache.getModel(26);
            ResourceCache.getModel(27);
            ResourceCache.getModel(layerId);
        } catch (Exception e) {
        }

        headHeight = 0;
    }

    private void createLimbs(int centerX, int hipY, int footX, int hipHeight, int footZ, int footY, int footOffsetX, int footOffsetZ) {
        // Indices 0 to 3 are the body corners and 4 to 7 the simulated ground points. 8 is a point
        // above the centre, and 9 to 12 are mode 0 points at the ground points' starting spots
        // that only the pair constraints move.
        limbs = new Limb[13];

        limbs[0] = new Limb(1, centerX, hipY, footX, hipHeight);
        limbs[1] = new Limb(1, centerX, hipY, -footX, hipHeight);
        limbs[2] = new Limb(1, -centerX, hipY, footX, hipHeight);
        limbs[3] = new Limb(1, -centerX, hipY, -footX, hipHeight);

        limbs[7] = new Limb(1, footZ, footY, footOffsetX, footOffsetZ);
        limbs[6] = new Limb(1, footZ, footY, -footOffsetX, footOffsetZ);
        limbs[5] = new Limb(1, -footZ, footY, footOffsetX, footOffsetZ);
        limbs[4] = new Limb(1, -footZ, footY, -footOffsetX, footOffsetZ);

        limbs[8] = new Limb(1, 0, hipY + hipHeight, 0, 0);

        limbs[12] = new Limb(0, footZ, footY, footOffsetX, 0);
        limbs[11] = new Limb(0, footZ, footY, -footOffsetX, 0);
        limbs[10] = new Limb(0, -footZ, footY, footOffsetX, 0);
        limbs[9] = new Limb(0, -footZ, footY, -footOffsetX, 0);
    }

    private void createConstraints(int standHeight) {
        // 0 to 5 join every pair of corners at full strength to hold the body shape, and 6 to 9
        // tie each corner to its ground point with strength standHeight. Hinges 10 to 13 and pairs
        // 14 to 17 tie each ground point to its mode 0 point. Each spring's starting length must
        // be at least 256 or createSpring divides by zero.
        constraints = new Constraint[22];

        constraints[0] = Constraint.createSpring(limbs[0], limbs[1], 4096);
        constraints[1] = Constraint.createSpring(limbs[2], limbs[3], 4096);
        constraints[2] = Constraint.createSpring(limbs[0], limbs[2], 4096);
        constraints[3] = Constraint.createSpring(limbs[1], limbs[3], 4096);
        constraints[4] = Constraint.createSpring(limbs[0], limbs[3], 4096);
        constraints[5] = Constraint.createSpring(limbs[1], limbs[2], 4096);

        constraints[6] = Constraint.createSpring(limbs[0], limbs[7], standHeight);
        constraints[8] = Constraint.createSpring(limbs[2], limbs[5], standHeight);
        constraints[9] = Constraint.createSpring(limbs[3], limbs[4], standHeight);
        constraints[7] = Constraint.createSpring(limbs[1], limbs[6], standHeight);

        constraints[10] = Constraint.createHinge(limbs[0], limbs[7], limbs[12], 4096);
        constraints[11] = Constraint.createHinge(limbs[1], limbs[6], limbs[11], 4096);
        constraints[12] = Constraint.createHinge(limbs[2], limbs[5], limbs[10], 4096);
        constraints[13] = Constraint.createHinge(limbs[3], limbs[4], limbs[9], 4096);

        constraints[14] = Constraint.createPair(limbs[0], limbs[12]);
        constraints[15] = Constraint.createPair(limbs[1], limbs[11]);
        constraints[16] = Constraint.createPair(limbs[2], limbs[10]);
        constraints[17] = Constraint.createPair(limbs[3], limbs[9]);

        constraints[18] = Constraint.createSpring(limbs[0], limbs[8], 4096);
        constraints[19] = Constraint.createSpring(limbs[1], limbs[8], 4096);
        constraints[20] = Constraint.createSpring(limbs[2], limbs[8], 4096);
        constraints[21] = Constraint.createSpring(limbs[3], limbs[8], 4096);
    }

    public final void setPose(int gaitPhase, TerrainRenderer terrain, Vec3 heightDelta, int headAngle, int strideParam) {
        centerOfMass.set(anchor);
        // getLevel indexes legTable, so it must lie in 0 to 3; with no terrain, row 0 is used.
        applyPoseToLimbs(gaitPhase, heightDelta, headAngle, (terrain != null) ? terrain.getLevel() : 0, strideParam, terrain);
        relaxConstraints(terrain);
    }

    // =========================================================================
    // SETPOSE HELPERS
    // =========================================================================

    private void applyPoseToLimbs(int gaitPhase, Vec3 heightDelta, int headAngle, int poseIndex, int strideParam,
            TerrainRenderer terrain) {
        legMatrix.reset();
        legMatrix.rotate(0, -headAngle, 0);
        // heightDelta is scaled in place, so the caller's vector changes.
        heightDelta.scale(legTable[poseIndex][0] * strideParam >> 12);

        for (int i = 7; i >= 0; i--) {
            Limb limb = limbs[i];
            int scaleFactor = 4032;

            if (limb.isSettled()) {
                // A point grounded in the last relax pass carries less motion. Row 0 with
                // strideParam 4096 gives 1024 * 6144 / 4096 = 1536, clamped to 0..4096, while
                // strideParam 0 stops the carried motion.
                scaleFactor = (strideParam == 0) ? 0
                        : GameEngine.clamp(1024 * legTable[poseIndex][1] / strideParam, 0, 4096);

                // Points 6 and 7 get the drive vector turned by -headAngle about Y and scaled by
                // gaitTable column 0; points 4 and 5 get it unturned, scaled by column 1.
                if (i >= 4 && i <= 7) {
                    if (i == 7 || i == 6) {
                        legMatrix.transformPointInto(heightDelta, tmpVec);
                        tmpVec.scale(this.gaitTable[this.gaitIndex][0]);
                    } else {
                        tmpVec.set(heightDelta);
                        tmpVec.scale(this.gaitTable[this.gaitIndex][1]);
                    }
                    limb.getForce().add(tmpVec);
                }
            }

            // A constant 40 downward acts as gravity; gaitPhase 0 makes step drop motion and force
            // for every point.
            limb.getForce().subtractComponents(0, 40, 0);
            limb.step(gaitPhase, scaleFactor, terrain);
        }
    }

    private void relaxConstraints(TerrainRenderer terrain) {
        for (int iter = 0; iter < 2; iter++) {
            // --- SETTLE ---
            for (int i = 0; i <= 7; i++) {
                Limb limb = limbs[i];
                int floorY = limb.getMargin();
                if (terrain != null) {
                    // With no terrain the floor is just the margin above y 0; a point below it is
                    // lifted and settled, otherwise its timer records the height above the floor.
                    floorY += terrain.sampleHeight(limb.getPosition().x, limb.getPosition().z);
                }
                if (limb.getPosition().y < floorY) {
                    limb.getPosition().y = floorY;
                    limb.setSettled(true);
                } else {
                    limb.setSettled(false);
                    limb.setTimer(limb.getPosition().y - floorY);
                }
            }

            // --- RELAX (pre-updateMatrices) ---
            // Torso springs
            for (int i = 0; i <= 5; i++) {
                // The corner springs restore the body shape before the frame is rebuilt from it.
                constraints[i].update();
            }
            // updateMatrices() must run here — torsoMatrix is used below
            updateMatrices();

            // Leg springs
            for (int i = 6; i <= 9; i++) {
                constraints[i].update();
            }

            // --- ACTUATE ---
            // Pairs: rotate the rest offset by torsoMatrix and write it to the paired limb
            for (int i = 14; i <= 17; i++) {
                constraints[i].apply(torsoMatrix);
            }
            // Hinges
            for (int i = 10; i <= 13; i++) {
                // Hinges run after pairs because they read the mode 0 points the pairs just
                // placed. Each one moves a ground point halfway toward its slot and pushes the
                // corner back by the same amount.
                constraints[i].update();
            }
        }
    }

    // =========================================================================
    // QUERY METHODS
    // =========================================================================

    public final boolean isDisplaced() {
        return isDisplacedBeyond(0);
    }

    public final boolean isDisplacedBeyond(int tolerance) {
        // Uses the largest single-axis difference: a shift of (3, -5, 1) exceeds tolerance 4 but
        // not 5.
        return Math.max(
                Math.max(Math.abs(centerOfMass.x - anchor.x), Math.abs(centerOfMass.y - anchor.y)),
                Math.abs(centerOfMass.z - anchor.z))
                > tolerance;
    }

    public final int getHeading() {
        // A new vector is built on every call; the forward direction is the negated, flattened
        // axisZ, and the sign of its x sets the sign of the angle.
        Vec3 fwd = new Vec3(axisZ);
        fwd.y = 0;
        fwd.normalize();
        fwd.negate();

        int ang = GameEngine.acos(fwd.z);
        return (fwd.x < 0) ? -ang : ang;
    }

    public final void updateStance() {
        int settledLeft = 0, settledRight = 0;
        // Uses the flags left by the last setPose, so this must run before the next step clears
        // them.
        for (int i = 0; i < 4; i++)
            if (limbs[i].isSettled()) settledLeft++;

        int totalTimer = 0;
        for (int i = 4; i < 8; i++) {
            if (limbs[i].isSettled()) settledRight++;
            totalTimer += limbs[i].getTimer();
        }

        // Two grounded corners with two grounded ground points make both overturned and onWheels
        // true, and four ground points with no corners give only onWheels.
        overturned = settledRight < 3 && settledLeft > 1;
        onWheels = settledLeft < 3 && settledRight > 1;
        airborne = settledLeft == 0 && settledRight == 0;
        // A grounded point keeps the timer from its last time above the floor, since only the else
        // branch of the settle pass writes it.
        totalLoad = totalTimer >> 3;
    }

    public final void updateMatrices() {
        // axisX runs from corner 2 to corner 0; crossing it with the corner 2 to 3 edge gives
        // axisY, and crossing again makes axisZ perpendicular to both even when the body is
        // sheared.
        axisX.set(limbs[0].getPosition());
        axisX.subtract(limbs[2].getPosition());
        axisX.normalize();

        axisZ.set(limbs[3].getPosition());
        axisZ.subtract(limbs[2].getPosition());
        axisY.cross(axisX, axisZ);
        axisY.normalize();
        axisZ.cross(axisX, axisY);

        int[][] mat = torsoMatrix.getMatrix();
        mat[0][0] = axisX.x;
        mat[0][1] = axisY.x;
        mat[0][2] = axisZ.x;
        mat[1][0] = axisX.y;
        mat[1][1] = axisY.y;
        mat[1][2] = axisZ.y;
        mat[2][0] = axisX.z;
        mat[2][1] = axisY.z;
        mat[2][2] = axisZ.z;
        torsoMatrix.setMatrix(mat);

        anchor.set(limbs[0].getPosition());
        anchor.add(limbs[2].getPosition());
        anchor.add(limbs[3].getPosition());
        anchor.add(limbs[1].getPosition());
        anchor.x >>= 2;
        anchor.y >>= 2;
        anchor.z >>= 2;

        // The anchor enters mat's fourth column after torsoMatrix is set and before worldMatrix
        // reads mat as translation.
        mat[0][3] = anchor.x;
        mat[1][3] = anchor.y;
        mat[2][3] = anchor.z;

        worldMatrix.setMatrix(mat);
    }

    // =========================================================================
    // RENDERING
    // =========================================================================

    private final void submitPose(int layer, Vec3 pointA, Matrix pointB, int scale) {
        // The order is translate, then uniform scale (skipped for 0, negatives and exactly 4096),
        // then body rotation, then the optional extra matrix.
        tmpMatrix.reset();
        tmpMatrix.translate(pointA.x, pointA.y, pointA.z);

        if (scale > 0 && scale != 1 << 12)
            tmpMatrix.scale(scale, scale, scale);

        tmpMatrix.multiply(torsoMatrix);

        if (pointB != null)
            tmpMatrix.multiply(pointB);

        SceneRenderer.showMesh(layer, tmpMatrix, 0, 0);
    }

    public final void updateGait(boolean standingLeft, boolean standingRight, boolean firstSubmesh,
            boolean secondSubmesh, int yaw, int padding) {
        bodyTransform.reset();
        bodyTransform.rotate(0, -yaw, 0);

        // Meshes on points 6 and 7 are turned by -yaw while those on 4 and 5 are not, and all are
        // scaled by stride; the body mesh is placed at the anchor with no scaling.
        submitPose(26, limbs[6].getPosition(), bodyTransform, stride);
        submitPose(26, limbs[4].getPosition(), null, stride);
        submitPose(27, limbs[7].getPosition(), bodyTransform, stride);
        submitPose(27, limbs[5].getPosition(), null, stride);

        sharedMatrix.reset();
        sharedMatrix.rotate(headHeight, 0, 0);
        submitPose(layerId, anchor, sharedMatrix, 0);
    }

    public final void updateGaitWithContext(boolean standingLeft, boolean standingRight, boolean firstSubmesh,
            boolean secondSubmesh, int yaw, int airTime, int padding, Car contextObject) {

        updateGait(standingLeft, standingRight, firstSubmesh, secondSubmesh, yaw, airTime);

    }

    public final void setHeadHeight(int h) {
        headHeight = h;
    }

    public final void computeAverageLimb(Vec3 out) {
        out.set(0, 0, 0);
        for (int i = 4; i < 8; i++)
            out.add(limbs[i].getPosition());
        out.x >>= 2;
        out.z >>= 2;
        out.y >>= 2;
    }

    public final void translateXZ(int x, int z) {
        if (x == 0 && z == 0)
            return;
        // Position, previous position, anchor and centerOfMass all shift together, so motion and
        // isDisplaced are unchanged.
        for (int i = 0; i < limbs.length; i++)
            limbs[i].translate(x, 0, z);
        anchor.x += x;
        anchor.z += z;
        centerOfMass.x += x;
        centerOfMass.z += z;
    }

    public final void translate(int x, int y, int z) {
        if (x == 0 && y == 0 && z == 0)
            return;
        for (int i = 0; i < limbs.length; i++)
            limbs[i].translate(x, y, z);
        anchor.x += x;
        anchor.y += y;
        anchor.z += z;
        centerOfMass.x += x;
        centerOfMass.y += y;
        centerOfMass.z += z;
    }

    public final Matrix getTransform() {
        // The returned matrix is the shared tmpMatrix, so the next getTransform or submitPose
        // overwrites it.
        sharedMatrix.rotate(headHeight, 0, 0);
        tmpMatrix.copyFrom(worldMatrix);
        tmpMatrix.multiply(sharedMatrix);
        return tmpMatrix;
    }

    public final Matrix getWorldMatrix() {
        return worldMatrix;
    }

    public final Vec3 getAxisX() {
        return axisX;
    }

    public final Vec3 getAxisY() {
        return axisY;
    }

    public final Vec3 getAxisZ() {
        return axisZ;
    }

    public final Vec3 getAnchor() {
        return anchor;
    }

    public final void rotateLimbs(int screenX, int screenY, int scale, int rotationH) {
        // Each point returns to its initial position, is turned rotationH about Y and placed with
        // zero motion. Then everything shifts by (screenX, screenY, scale) and the frame is
        // rebuilt.
        Matrix tmp = GameEngine.borrowMatrix();
        tmp.reset();
        tmp.rotate(0, rotationH, 0);

        Limb[] limbArray = getLimbs();
        for (int i = 0; i < limbArray.length; i++) {
            Limb limb = limbArray[i];
            limb.reset();
            Vec3 t = tmp.transformPoint(limb.getPosition());
            limb.assign(t);
        }
        GameEngine.releaseMatrix(tmp);
        translate(screenX, screenY, scale);
        updateMatrices();
        setOverturned(false);
    }

    public static final int[][] gaitTable = { { 7104, 2048 }, { 3072, 6144 }, { 4992, 5120 } };
    private int gaitIndex;
    private int stride;

    public final void applyTransform(Vec3 point, int scale) {
        // point supplies the shift, and scale is passed as the Y rotation.
        rotateLimbs(point.x, point.y, point.z, scale);
    }

    public final Limb[] getLimbs() {
        return limbs;
    }

    public final void setOverturned(boolean v) {
        overturned = v;
    }

    public final boolean isOverturned() {
        return overturned;
    }

    public final boolean isOnWheels() {
        return onWheels;
    }

    public final boolean isAirborne() {
        return airborne;
    }

    public final int getTotalLoad() {
        return totalLoad;
    }

    public final Vec3 getCenterOfMass() {
        return centerOfMass;
    }

    private int smoothed;

    public final int updateSmoothedLoad() {
        if (getCenterOfMass() == null)
            return 0;

        Vec3 tmp = GameEngine.copyVec3(getCenterOfMass());
        tmp.subtract(getAnchor());
        // off is the centre's shift since the previous anchor, projected on the body's X axis.
        int off = tmp.dot(getAxisX());
        GameEngine.releaseVec3(tmp);

        int load = Math.abs(off);
        // The new value is the average of a seventh of the offset and the last result. Smoothed
        // 100 with off 700 gives (100 + 100) >> 1 = 100, while from 0 an off of 63 gives 4, which
        // the floor of 5 turns to 0.
        load = load / 7;
        load += smoothed;
        load >>= 1;

        if (load > 999) {
            load = 999;
        } else if (load < 5) {
            load = 0;
        }

        smoothed = load;
        return load;
    }
}
