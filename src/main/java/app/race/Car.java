/*
 * Car objects hold a ground position (the Vec2 y component carries world z), a heading, an
 * optional pair of wheel collision bodies and a near-miss flag, and they draw either mesh 5 or a
 * six-sided wall ring built from shared static templates; Driver and Minimap also use them as
 * route nodes. Static state is shared by every instance: the terrain used for every height lookup,
 * the template and scratch vertex arrays, the model and skin matrices, the debug switch, and a
 * two-slot table of player-controlled cars kept by setPlayerControlled. checkProximity either
 * draws at once or only sets nearMiss, and onNearMissEnd draws when that flag is set.
 */
package app.race;

import engine.Body;
import engine.Body2;
import engine.GameEngine;
import engine.ResourceCache;
import engine.Vec2;
import app.terrain.TerrainRenderer;
import graphics.Matrix;
import graphics.SceneRenderer;
import graphics.Vec3;

import java.util.Random;

public class Car {
    /**
     * Shared by every car, so seedRandom makes the heading jitter in setRandomHeading and
     * createCar repeatable.
     */
    private static Random rng = new Random();
    /**
     * Must be assigned before any position fill, drawing or wheel placement; checkProximity is the
     * only method that checks it for null, and the others throw NullPointerException without it.
     */
    public static TerrainRenderer terrain;
    /**
     * 72 ints, six sides times four vertices times x, y, z, filled once by buildTemplates.
     */
    private static int[] vertexTemplate = null;
    /**
     * Each shade array holds 48 ints, two values per template vertex, written in step with
     * vertexTemplate.
     */
    private static int[] shadeDark = null;
    private static int[] shadeSpecial = null;
    private static int[] shadeLight = null;
    /**
     * Per-draw scratch copy of the template that updateVertices overwrites before each drawFaces
     * call.
     */
    private static int[] vertexBuffer = null;
    /**
     * Scratch matrix shared by drawModel and updateWheels; each resets it before use, so neither
     * depends on what the other left in it.
     */
    private static final Matrix modelMatrix = new Matrix();
    private static boolean debugShown = false;
    private Vec2 position;
    private Vec2 lastPosition;
    private Vec2 velocity;
    /**
     * Set to 1 only by checkProximity for a close car and cleared by onNearMissEnd.
     */
    private byte nearMiss;
    private short wobbleAngle = 0;
    private short wobbleStep = 200;
    /**
     * Starts at -1; drawModel and updateWheels both add the same 2048 (1707 + 341) to it, so the
     * mesh and the wheel bodies turn together.
     */
    private int heading;
    private byte playerControlled;
    private Body2[] wheels;
    /**
     * At most two player-controlled cars; a free slot holds null.
     */
    private static Car[] activeCars = new Car[2];
    private int boostTime;
    private Vec2 steerVector;
    private short throttle;
    private short brake;
    private static Matrix skinMatrix = null;

    public Car() {
        this.position = new Vec2();
        this.lastPosition = new Vec2();
        this.velocity = new Vec2();
        this.heading = -1;
        this.wheels = new Body2[2];
        this.steerVector = new Vec2();
        this.throttle = 4096;
        this.brake = 0;
        // Every constructor call replaces the shared matrix, so it is non-null once any car exists
        // and all cars then render through the newest instance; updateVertices picks its branch on
        // this.
        skinMatrix = new Matrix();
    }

    public static void seedRandom(int seed) {
        rng.setSeed(seed);
    }

    public void applyForce(Vec2 vec) {
        this.velocity.set(vec);
    }

    /**
     * Only a moving player-controlled car can return false. offset = position - (x, z), and a
     * negative dot with velocity means the point lies on the side the car moves toward: a car at
     * (0, 0) moving (+1, 0) returns true for (100, 0) and false for (-100, 0); a point exactly
     * abeam gives 0 and also false.
     */
    public boolean isPathClear(int x, int z) {
        if (this.velocity.isEqualTo(Vec2.ZERO)) {
            return true;
        }
        if (!isPlayer()) {
            return true;
        }
        // Pooled copy, released before returning so the pool stays balanced.
        Vec2 offset = GameEngine.copyVec2(this.position);
        offset.subtractXY(x, z);
        boolean ahead = offset.dot(this.velocity) < 0;
        GameEngine.releaseVec2(offset);
        return ahead;
    }

    /**
     * Writes three ints and returns the next free index so callers can chain writes; writePair
     * does the same for two.
     */
    private static final int writeTriple(int[] tri, int offset, int f1, int f2, int f3) {
        tri[offset++] = f1;
        tri[offset++] = f2;
        tri[offset++] = f3;
        return offset;
    }

    private static final int writePair(int[] pair, int offset, int f1, int f2) {
        pair[offset++] = f1;
        pair[offset++] = f2;
        return offset;
    }

    // Builds a six-sided wall template (four vertices per side) and the matching pairs for each shading variant.
    private static final void buildTemplates() {
        // The scratch buffer and the templates are allocated separately, and the templates are
        // filled only once and never rebuilt.
        if (vertexBuffer == null) {
            vertexBuffer = new int[72];
        }
        if (vertexTemplate == null) {
            vertexTemplate = new int[vertexBuffer.length];
            shadeDark = new int[48];
            shadeLight = new int[48];
            shadeSpecial = new int[48];
            int angle = 0;
            int vertexOffset = 0;
            int shadeOffset = 0;
            // Each side emits its vertices in the order bottom-start, top-start, top-end,
            // bottom-end at height 6000, with one shade pair per vertex in each array; dark uses
            // first values 80 and 87, light and special 88 and 95.
            for (int side = 0; side < 6; side++) {
                int dx1 = GameEngine.cos(angle);
                int dz1 = GameEngine.sin(angle);
                int a1 = writeTriple(vertexTemplate, vertexOffset, dx1, 0, dz1);
                // All three shade arrays advance by the same step, so only shadeSpecial's returned
                // offset is kept to drive the next writes.
                writePair(shadeDark, shadeOffset, 80, 63);
                writePair(shadeLight, shadeOffset, 88, 63);
                int a4 = writePair(shadeSpecial, shadeOffset, 88, 63);
                int a5 = writeTriple(vertexTemplate, a1, dx1, 6000, dz1);
                writePair(shadeDark, a4, 80, 28);
                writePair(shadeLight, a4, 88, 28);
                int a8 = writePair(shadeSpecial, a4, 88, 28);
                // Forcing the sixth side's end angle to 0 makes its end edge coincide exactly with
                // the first side's start edge, closing the ring.
                int nextAngle = angle + 682;
                if (side == 5) {
                    nextAngle = 0;
                }
                int dx2 = GameEngine.cos(nextAngle);
                int dz2 = GameEngine.sin(nextAngle);
                int a9 = writeTriple(vertexTemplate, a5, dx2, 6000, dz2);
                writePair(shadeDark, a8, 87, 28);
                writePair(shadeLight, a8, 95, 28);
                int a12 = writePair(shadeSpecial, a8, 95, 28);
                vertexOffset = writeTriple(vertexTemplate, a9, dx2, 0, dz2);
                writePair(shadeDark, a12, 87, 63);
                writePair(shadeLight, a12, 95, 63);
                shadeOffset = writePair(shadeSpecial, a12, 95, 63);
                angle += 682;
            }
        }
    }

    /**
     * Fetches model 5 through ResourceCache, the same id drawModel passes to showMesh.
     */
    public static void initTemplates() {
        buildTemplates();
        ResourceCache.getModel(5);
    }

    /**
     * Picks a direction near seed, offset by randomBounded(rng, 1024) - 512, and stores a
     * quarter-length step (cos and sin shifted right by 2) that updateBoost adds while boostTime
     * lasts.
     */
    public void setRandomHeading(int seed) {
        int i = seed + GameEngine.randomBounded(rng, 1024) - 512;
        this.boostTime = 3500;
        this.steerVector.x = GameEngine.cos(i) >> 2;
        this.steerVector.y = GameEngine.sin(i) >> 2;
    }

    /**
     * Moves by the full steerVector once per call whatever dt is; dt only drains boostTime, so
     * with dt 50 the 3500 budget gives 70 steps.
     */
    public void updateBoost(int dt) {
        if (this.boostTime > 0) {
            this.boostTime -= dt;
            this.position.add(this.steerVector);
        }
    }

    public void setPosition(int x, int z) {
        this.position.x = x;
        this.position.y = z;
    }

    /**
     * Rebuilds the angle of out from out.x with acos and takes the sign from out.y, because acos
     * alone covers only half a turn; then optionally jitters it and writes the unit direction back
     * into out, which the caller sees changed. With out = (4096, 0) and distance 10000, x grows by
     * (4096 * 10000) >> 12 = 10000.
     */
    public static final Car createCar(Vec2 origin, Vec2 out, int distance, boolean randomize) {
        int i = GameEngine.acos(out.x);
        if (out.y < 0) {
            i = -i;
        }
        if (randomize) {
            i += GameEngine.randomBounded(rng, 1024) - 512;
        }
        out.x = GameEngine.cos(i);
        out.y = GameEngine.sin(i);
        Car car = new Car();
        car.position.x = origin.x + ((out.x * distance) >> 12);
        car.position.y = origin.y + ((out.y * distance) >> 12);
        // lastPosition starts equal to position, which is what syncLastPosition later restores.
        car.lastPosition.set(car.position);
        return car;
    }

    public static final Car createAt(int x, int z) {
        Car car = new Car();
        car.position.set(x, z);
        car.lastPosition.set(car.position);
        return car;
    }

    public Vec2 getPosition() {
        return this.position;
    }

    public void fillLastPosition(Vec3 out) {
        int x = this.lastPosition.x;
        int z = this.lastPosition.y;
        out.set(x, terrain.sampleHeight(x, z), z);
    }

    public void setHeading(int angle) {
        this.heading = angle;
    }

    public void fillPosition(Vec3 vec) {
        int x = this.position.x;
        int z = this.position.y;
        vec.set(x, terrain.sampleHeight(x, z), z);
    }

    /**
     * The renderer is disabled before showMesh; drawFaces enables it only around its own overlay
     * call, so the mesh is always shown with it off.
     */
    private void drawModel() {
        modelMatrix.reset();
        modelMatrix.translate(this.position.x, terrain.sampleHeight(this.position.x, this.position.y), this.position.y);
        modelMatrix.rotate(0, this.heading + 1707 + 341, 0);
        SceneRenderer.setEnabled(false);
        SceneRenderer.showMesh(5, modelMatrix, 0, 1);
    }

    /**
     * The bodies are created once; each placing call then puts them 4600 units ahead and behind
     * along the rotated local z axis, both at the terrain height under the car centre rather than
     * under each wheel. place false drops both bodies, so collision checks need them placed again.
     */
    private void updateWheels(boolean place) {
        if (place) {
            if (this.wheels[0] == null) {
                for (int i = 0; i < 2; i++) {
                    this.wheels[i] = new Body2();
                    this.wheels[i].setScale(1000);
                    this.wheels[i].setLevel(3000);
                }
            }
            Vec3 g1 = GameEngine.borrowVec3At(0, 0, -4600);
            Vec3 g2 = GameEngine.borrowVec3At(0, 0, 4600);
            modelMatrix.reset();
            modelMatrix.rotate(0, this.heading + 341 + 1707, 0);
            int a1 = terrain.sampleHeight(this.position.x, this.position.y);
            Vec3 g3 = modelMatrix.transformPoint(g1);
            g3.addComponents(this.position.x, a1, this.position.y);
            Vec3 g4 = modelMatrix.transformPoint(g2);
            g4.addComponents(this.position.x, a1, this.position.y);
            this.wheels[0].setPositionXYZ(g3.x, g3.y, g3.z);
            this.wheels[1].setPositionXYZ(g4.x, g4.y, g4.z);
            GameEngine.releaseVec3(g2);
            GameEngine.releaseVec3(g1);
            return;
        }
        this.wheels[0] = null;
        this.wheels[1] = null;
    }

    /**
     * Each collideShape call leaves its result in Body's shared scratch, which is read at once
     * before the next wheel overwrites it, and the first hit returns true. The wheels exist only
     * after setPlayerControlled(true).
     */
    public boolean intersectsWheels(Body shape) {
        for (int i = 0; i < this.wheels.length; i++) {
            shape.collideShape(this.wheels[i]);
            if (Body.isHit(Body.getScratch())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans both slots once, noting this car's slot and the first free one. Enabling a car already
     * listed or disabling one that is not listed changes no slot; enabling while both slots hold
     * other cars leaves the free index at -1, and the store then throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setPlayerControlled(boolean playerControlled) {
        this.playerControlled = (byte) (playerControlled ? 1 : 0);
        updateWheels(playerControlled);
        int i = -1;
        int i2 = -1;
        for (int i3 = 0; i3 < 2; i3++) {
            if (activeCars[i3] == this) {
                i = i3;
            }
            if (activeCars[i3] == null && i2 == -1) {
                i2 = i3;
            }
        }
        if (playerControlled && i == -1) {
            activeCars[i2] = this;
        }
        if (!playerControlled && i != -1) {
            activeCars[i] = null;
        }
    }

    public boolean isPlayer() {
        return this.playerControlled == 1;
    }

    public void resetThrottle() {
        this.throttle = 4096;
    }

    public void applyBrake() {
        this.brake = 512;
    }

    /**
     * Scales the template by offset/4096, then lifts every vertex by 500 and each top vertex by
     * height; buffer steps are six ints, two vertices each. With flag the sign alternates per
     * step, so a side's first top vertex gets +height and its second -height, tilting the top
     * edge. Example: offset 4096, height 500, no flag gives a top y of 6000 + 500 + 500 = 7000
     * before terrain.
     */
    private void updateVertices(int offset, boolean flag, int height) {
        for (int i2 = 0; i2 < vertexBuffer.length; i2++) {
            vertexBuffer[i2] = (vertexTemplate[i2] * offset) >> 12;
        }
        if (flag) {
            int i3 = -1;
            for (int i4 = 0; i4 < vertexBuffer.length; i4 += 6) {
                i3 = -i3;
                vertexBuffer[i4 + 1] += 500 + (i3 * (vertexTemplate[i4 + 1] == 0 ? 0 : height));
                vertexBuffer[i4 + 4] += 500 + (i3 * (vertexTemplate[i4 + 4] == 0 ? 0 : height));
            }
        } else {
            for (int i5 = 0; i5 < vertexBuffer.length; i5 += 6) {
                vertexBuffer[i5 + 1] += 500 + (vertexTemplate[i5 + 1] == 0 ? 0 : height);
                vertexBuffer[i5 + 4] += 500 + (vertexTemplate[i5 + 4] == 0 ? 0 : height);
            }
        }
        // With a skin matrix the vertices stay relative to the car and the matrix carries the move
        // to the terrain height under the centre; the loop below instead shifts each vertex into
        // world space with the terrain height under that vertex.
        if (skinMatrix != null) {
            skinMatrix.reset();
            skinMatrix.translate(this.position.x, terrain.sampleHeight(this.position.x, this.position.y), this.position.y);
            return;
        }
        for (int i6 = 0; i6 < vertexBuffer.length; i6 += 6) {
            vertexBuffer[i6] += this.position.x;
            vertexBuffer[i6 + 2] += this.position.y;
            vertexBuffer[i6 + 1] += terrain.sampleHeight(vertexBuffer[i6], vertexBuffer[i6 + 2]);
            vertexBuffer[i6 + 3] += this.position.x;
            vertexBuffer[i6 + 5] += this.position.y;
            vertexBuffer[i6 + 4] += terrain.sampleHeight(vertexBuffer[i6 + 3], vertexBuffer[i6 + 5]);
        }
    }

    public static void toggleDebug() {
        debugShown = !debugShown;
    }

    public static boolean isDebugShown() {
        return debugShown;
    }

    private void renderCar(boolean flag, int offset, boolean flag2, int height) {
        // A size of zero or less draws nothing.
        if (offset > 0) {
            updateVertices(offset, flag2, height);
            drawFaces(flag);
        }
    }

    private void drawDebugMarker(boolean isActiveCar) {
        if (debugShown && isActiveCar) {
            // The ring is sized by the current fog distance, and its top is raised by 500 without
            // tilt.
            renderCar(isActiveCar, Level.getFogDistance(), false, 500);
        }
    }

    /**
     * The active car gets shadeSpecial and every other car shadeDark.
     */
    private static void drawFaces(boolean isActiveCar) {
        SceneRenderer.setEnabled(true);
        SceneRenderer.updateOverlay(6, vertexBuffer, null, isActiveCar ? shadeSpecial : shadeDark, 0, 8, skinMatrix, -1, false);
        SceneRenderer.setEnabled(false);
    }

    public void onNearMissEnd(boolean isActiveCar) {
        // The flag is cleared before drawing, so each flag set by checkProximity yields exactly
        // one deferred draw.
        if (this.nearMiss == 0) {
            return;
        }
        this.nearMiss = 0;
        drawDebugMarker(isActiveCar);
        if (isPlayer()) {
            drawModel();
            return;
        }
    }

    /**
     * x and z give a reference point. Non-player cars swing wobbleAngle
     * between -1000 and 1000 in steps of 200.
     */
    public void checkProximity(boolean isActiveCar, int x, int z, long proximityThreshold) {
        // Without terrain nothing updates, not even the wobble.
        if (terrain == null) {
            return;
        }
        if (!isPlayer()) {
            this.wobbleAngle = (short) (this.wobbleAngle + this.wobbleStep);
            if (this.wobbleAngle >= 1000) {
                this.wobbleAngle = 1000;
                this.wobbleStep = (short) (-this.wobbleStep);
            } else if (this.wobbleAngle <= -1000) {
                this.wobbleAngle = -1000;
                this.wobbleStep = (short) (-this.wobbleStep);
            }
        }
        // Long arithmetic keeps the squares from overflowing, since an int square overflows past
        // about 46341 units.
        long distX = this.position.x - x;
        long distZ = this.position.y - z;
        long distSq = (distX * distX) + (distZ * distZ);
        // Cleared on every call, so the flag reports only the latest check.
        this.nearMiss = 0;
        // 2^30 is 32768 squared and 2^28 is 16384 squared. Within 32768 units the car draws now if
        // distSq exceeds 2^28 + threshold, and otherwise it only sets nearMiss; farther away
        // nothing happens. With threshold 0, a car 20000 away (4e8) draws now and one 10000 away
        // (1e8) is flagged.
        if (distSq < 1073741824L) {
            if (distSq - 268435456L > proximityThreshold) {
                drawDebugMarker(isActiveCar);
                if (isPlayer()) {
                    drawModel();
                    return;
                }
                return;
            }
            this.nearMiss = 1;
        }
    }

    public void move(int dx, int dz) {
        this.position.x += dx;
        this.position.y += dz;
        // Both wheel bodies move by the same delta so they stay aligned with the car; they are
        // created and dropped together, so testing the first is enough.
        if (this.wheels[0] != null) {
            this.wheels[0].translate(dx, dz);
            this.wheels[1].translate(dx, dz);
        }
    }

    /**
     * Copies lastPosition into position, undoing every move since creation; lastPosition is
     * written only by createCar and createAt.
     */
    public void syncLastPosition() {
        this.position.set(this.lastPosition);
    }

    public static final void clearActive() {
        for (int i = 0; i < 2; i++) {
            activeCars[i] = null;
        }
    }

    /**
     * Returns the live slot array itself, so a caller's writes change the table directly.
     */
    public static final Car[] getActiveCars() {
        return activeCars;
    }
}
