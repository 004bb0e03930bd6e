/*
 * Tracks a boost resource: lives are spent to start a 1000-unit boost timer, requests made while a
 * boost runs are queued as pending boosts, and tick drains that queue. While boosting, tick also
 * records anchor points from a Rig into a 20-slot ring and ages up to three particles, which
 * render draws as ribbon quads through SceneRenderer. All trail state is static, built once by the
 * first Ship constructed and shared by every instance. drawTrail needs more than two anchors, so
 * tick must fill the ring before render can draw.
 */
package engine;

import app.physics.model.Rig;
import graphics.SceneRenderer;
import graphics.Vec3;

public class Ship {
    /**
     * When true, boosts start without spending a life.
     */
    public static boolean enabled = false;

    private boolean wasActive;
    private int lives;

    /**
     * The timers drop by elapsed each tick and can go below zero, which is why checks use <= 0.
     */
    private int pendingBoosts = 0;
    private int boostTime = 0;
    private int cooldown = 0;

    /**
     * trailX holds 5 segments × 4 corners × xyz for one particle, refilled per particle. trailRest
     * has the same length and is copied over it on reset. trailPoints holds 5 segments × 4 point
     * pairs.
     */
    private static int[] trailX;
    private static int[] trailRest;
    private static int[] trailPoints;

    /**
     * trailPos is the ring of anchors. trailData holds 3 particles × 4 values: x offset, y offset,
     * rate and age, where age >> 12 is how many anchors back the particle starts.
     */
    private static Vec3[] trailPos;
    private static int[] trailData;
    private static int trailHead;
    private static int trailTail;
    private static int trailCount;
    private static int particleHead;

    private static int spawnAccum;
    private static int spawnAccumB;
    private static int lastBoostSound = 0;
    private static boolean paused = false;

    public Ship() {
        this.wasActive = false;
        this.lives = 0;
        initTrail();
    }

    private void initTrail() {
        // Only the first Ship builds the shared arrays.
        if (trailX == null) {
            int ox = ResourceCache.getValue(1, 16, 0);
            int oy = ResourceCache.getValue(1, 16, 1);
            int w = ResourceCache.getValue(1, 16, 2);
            int h = ResourceCache.getValue(1, 16, 3);

            trailData = new int[12];
            trailPos = new Vec3[20];

            for (int i = 0; i < 20; i++) trailPos[i] = new Vec3(0, 0, 0);
            trailHead = 0;
            trailTail = 0;
            trailCount = 0;
            particleHead = 0;

            trailX = new int[60];
            trailRest = new int[trailX.length];

            trailPoints = new int[40];
            for (int i = 0; i < 5; i++) {
                // Segment i takes the i-th fifth of the ResourceCache rectangle, stepping x and y
                // together. For ox 0, oy 0, w 100 and h 50, i = 0 gives (20,0), (0,10), (20,10)
                // and (0,0).
                trailPoints[i * 2 * 4 + 0] = ox + w * (i + 1) / 5;
                trailPoints[i * 2 * 4 + 1] = oy + h * i / 5;
                trailPoints[i * 2 * 4 + 2] = ox + w * i / 5;
                trailPoints[i * 2 * 4 + 3] = oy + h * (i + 1) / 5;
                trailPoints[i * 2 * 4 + 4] = trailPoints[i * 2 * 4 + 0];
                trailPoints[i * 2 * 4 + 5] = trailPoints[i * 2 * 4 + 3];
                trailPoints[i * 2 * 4 + 6] = trailPoints[i * 2 * 4 + 2];
                trailPoints[i * 2 * 4 + 7] = trailPoints[i * 2 * 4 + 1];
            }
        }
    }

    public boolean addLife(int bonus) {
        // Lives cap at 10, and each added life sets cooldown to 1000.
        if (this.lives < 10) {
            this.lives++;
            this.cooldown = 1000;
            return true;
        }
        return false;
    }

    public int getLives() {
        return this.lives;
    }

    public boolean tick(boolean boost, boolean active, int elapsed, Rig rig) {
        boolean boosted = false;
        // When no boost is asked for, a queued boost waits until the running one ends. It then
        // returns its life and turns into a request, which the code below pays for again.
        if (!boost && this.pendingBoosts > 0 && this.boostTime <= 0) {
            this.pendingBoosts--;
            this.lives++;
            boost = true;
        } else if (!boost && active && (!isBoosting() || this.boostTime < elapsed << 1)) {
            boost = true;
        }

        if (boost) {
            if (this.boostTime <= 0) {
                // Starts a new boost only when none is running, and returns true only in this
                // case.
                if (enabled || this.lives > 0) {
                    if (!enabled) this.lives--;
                    this.boostTime = 1000;
                    boosted = true;
                }
            } else {
                // A request during a running boost takes a life now and queues the boost; the life
                // comes back when the queue drains or through consumeBoost.
                this.pendingBoosts++;
                this.lives--;
            }
        }

        if (this.boostTime > 0) this.boostTime -= elapsed;
        if (this.cooldown > 0) this.cooldown -= elapsed;

        updateTrail(rig, active);

        return boosted;
    }

    private void updateTrail(Rig rig, boolean active) {
        // After boosting ends and while not active, the trail is cleared once; paused stops the
        // reset from repeating until the next boost.
        if (!isBoosting()) {
            if (!paused && !active) {
                trailCount = 0;
                trailHead = 0;
                trailTail = 0;
                System.arraycopy(trailRest, 0, trailX, 0, trailRest.length);
                for (int i = 0; i < trailPos.length; i++) trailPos[i].set(0, 0, 0);
                paused = true;
            }
            return;
        }
        paused = false;

        int toSpawn = 0;
        // When spawnAccum is 0, one anchor is added per call; otherwise each whole 100-unit step
        // above boostTime adds one.
        if (spawnAccum == 0) toSpawn = 1;
        else while (spawnAccum > this.boostTime) { spawnAccum -= 100; toSpawn++; }
        for (int i = 0; i < toSpawn; i++) {
            Vec3 anchor = rig.getAnchor();
            trailPos[trailTail].set(anchor);
            trailTail++;
            // trailHead is the high-water mark of trailTail before it wraps; drawTrail uses it as
            // the ring's live length.
            if (trailTail > trailHead) trailHead = trailTail;
            if (trailTail >= 20) trailTail = 0;
        }

        toSpawn = 0;
        if (spawnAccumB == 0) toSpawn = 1;
        else while (spawnAccumB > this.boostTime) { spawnAccumB -= 200; toSpawn++; }

        for (int p = 0; p < trailCount; p++) {
            // Each particle ages by its rate; with a rate of 2048, four ticks give age 8192, which
            // is two anchors back.
            trailData[p * 4 + 3] += trailData[p * 4 + 2];
        }

        for (int i = 0; i < toSpawn; i++) {
            // A random direction of length 250 plus jitter in x and y sets the particle's offset
            // from the ribbon, and its rate falls in 1000..4000.
            int rot = GameEngine.randomRange(0, 4096);
            int cosVal = GameEngine.cos(rot);
            int sinVal = GameEngine.sin(rot);
            int spread = 250;
            cosVal = cosVal * spread >> 12;
            sinVal = sinVal * spread >> 12;
            int p = particleHead * 4;
            trailData[p + 0] = cosVal + GameEngine.randomRange(-400, 400);
            trailData[p + 1] = sinVal + GameEngine.randomRange(-400, 400);
            trailData[p + 2] = GameEngine.randomRange(1000, 4000);
            trailData[p + 3] = 0;
            particleHead++;
            // particleHead cycles through 3 slots, and trailCount grows to at most 3.
            if (particleHead > trailCount) trailCount = particleHead;
            if (particleHead >= 3) particleHead = 0;
        }
    }

    public boolean isBoosting() {
        return this.boostTime > 0 || this.pendingBoosts > 0;
    }

    public void render(Rig rig, CarController ctrl) {
        if (isBoosting()) {
            if (!this.wasActive) {
            }
            // Drawing and sound happen only while the rig's smoothed load is above 30.
            if (rig.updateSmoothedLoad() > 30) {
                drawTrail(rig, ctrl);
                // The sound repeats only after lastAction has advanced by more than 25 since the
                // last play.
                if (GameEngine.lastAction - lastBoostSound > 25) {
                    GameEngine.playTrack(6, false);
                    lastBoostSound = GameEngine.lastAction;
                }
            }
        }
        this.wasActive = isBoosting();
    }

    private void drawTrail(Rig rig, CarController ctrl) {
        SceneRenderer.setEnabled(true);

        if (trailHead > 2) {
            Vec3 vecA = GameEngine.borrowVec3();
            Vec3 posB = GameEngine.copyVec3(ctrl.getPosition());

            int i0 = trailTail - 1;
            // Wraps by trailHead, the ring's live length: trailTail 0 with trailHead 20 gives i0
            // 19 and i1 18.
            if (i0 < 0) i0 += trailHead;
            int i1 = i0 - 1;
            if (i1 < 0) i1 += trailHead;

            vecA.set(trailPos[i0]);
            vecA.subtract(posB);
            GameEngine.releaseVec3(posB);
            vecA.normalize();

            posB = GameEngine.copyVec3(trailPos[i1]);
            posB.subtract(trailPos[i0]);
            posB.normalize();
            Vec3 vecRight = GameEngine.borrowVec3();
            // The cross product of the trail direction and the view direction gives a sideways
            // offset of length 60, which sets the ribbon's width.
            vecRight.cross(posB, vecA);
            vecRight.scale(60);

            for (int p = 0; p < trailCount; p++) {
                int lifeBase = trailData[p * 4 + 3];
                int life = lifeBase >> 12;

                // Older particles start further back and get fewer segments, at most 5; fewer than
                // 2 draws nothing.
                int segments = trailHead - life - 1;
                if (segments > 5) segments = 5;
                if (segments > 1) {

                    i0 = trailTail - life - 1;
                    if (i0 < 0) i0 += trailHead;

                    for (int s = 0; s < segments; s++) {
                        // Each segment stores four corners: the newer anchor ± vecRight at offsets
                        // 0 and 9, and the older anchor ± vecRight at offsets 3 and 6. The
                        // particle offset shifts only x and y.
                        int base = s * 12;
                        int dx = trailData[p * 4 + 0];
                        int dy = trailData[p * 4 + 1];

                        trailX[base + 0] = trailPos[i0].x + vecRight.x + dx;
                        trailX[base + 1] = trailPos[i0].y + vecRight.y + dy;
                        trailX[base + 2] = trailPos[i0].z + vecRight.z;

                        trailX[base + 9] = trailPos[i0].x - vecRight.x + dx;
                        trailX[base + 10] = trailPos[i0].y - vecRight.y + dy;
                        trailX[base + 11] = trailPos[i0].z - vecRight.z;

                        // Steps one anchor older, wrapping to the ring's last live slot.
                        if (--i0 < 0) i0 = trailHead - 1;

                        trailX[base + 3] = trailPos[i0].x + vecRight.x + dx;
                        trailX[base + 4] = trailPos[i0].y + vecRight.y + dy;
                        trailX[base + 5] = trailPos[i0].z + vecRight.z;

                        trailX[base + 6] = trailPos[i0].x - vecRight.x + dx;
                        trailX[base + 7] = trailPos[i0].y - vecRight.y + dy;
                        trailX[base + 8] = trailPos[i0].z - vecRight.z;
                    }

                    SceneRenderer.updateOverlay(segments, trailX, null, trailPoints, 0, 8, null, -1, true);
                    SceneRenderer.clearFrame();
                }
            }

            GameEngine.releaseVec3(vecRight);
            GameEngine.releaseVec3(posB);
            GameEngine.releaseVec3(vecA);
        }

        SceneRenderer.setEnabled(false);
    }

    public void stopBoost() {
        this.boostTime = 0;
    }

    public void consumeBoost() {
        this.stopBoost();
        this.lives += this.pendingBoosts;
        this.pendingBoosts = 0;
    }

    public void resetLives() {
        this.lives = 0;
    }

    public int scaleSpeed(int speed, int maxSpeed) {
        // While boosting, the speed becomes min(speed, maxSpeed) × 18/16: speed 160 gives 180, and
        // maxSpeed 150 caps it at 168.
        return isBoosting() ? Math.min(speed * 18 >> 4, maxSpeed * 18 >> 4) : speed;
    }

    /**
     * The shift is horizontal, in x and z.
     */
    public void shiftTrail(int dx, int dz) {
        // All 20 slots shift, including those beyond trailHead that are not yet filled.
        for (int i = 0; i < trailPos.length; i++) {
            trailPos[i].addComponents(dx, 0, dz);
        }
    }
}
