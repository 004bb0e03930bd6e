/*
 * Keeps a fixed pool of particles, each an int array whose slots are addressed by the index
 * fields, plus a small table of spark line segments. loadTables builds a per-type parameter table
 * from ResourceCache, and init allocates the pools, so both must run before particles are emitted,
 * updated or rendered. emitFrom and explode claim the first inactive pool entry, and updateAll
 * advances active entries by a time delta. renderAll sends each active entry to SceneRenderer
 * along with its type's row, which render rewrites for each particle. spawnSparks claims spark
 * rows, ageSparks counts them down, and renderSparks draws those whose counter is still positive.
 */
package engine;

import graphics.SceneRenderer;
import graphics.Vec3;

public class ParticleEffects {

    /**
     * Indexed by field 4 of each loaded record, so that field must be 0 or 1.
     */
    private static int[] values = {32, 64};

    // Flag values for the render call
    private static int[] bits = {1, 2, 4, 8, 16};

    // Particle type table
    private static int[][] types;

    // Render position buffer
    private static int[] renderPos = {0, 0, 0};

    private static int activeIdx = 0;  // Particle active flag

    private static int xIdx = 1;  // Particle x position
    private static int yIdx = 2;  // Particle y position
    private static int zIdx = 3;  // Particle z position
    private static int vxIdx = 4;  // Particle x velocity
    private static int vyIdx = 5;  // Particle y velocity
    private static int vzIdx = 6;  // Particle z velocity
    private static int lifeIdx = 7;  // Particle remaining life
    private static int typeIdx = 8;  // Particle type
    /**
     * Pool arrays are allocated with this length, so it must stay one more than the highest slot
     * index above.
     */
    private static int slotCount = 9; // Number of slots per particle

    // Particle pool
    private static int[][] origins = null;

    // Particle arrays
    private static int[][] particles = null;

    private static int particleCount = 0;

    /**
     * Passed to submitMesh; a value of -1 makes render skip every particle.
     */
    private static int layer = 0;

    /**
     * Half-width of the random offset added to each spark endpoint coordinate.
     */
    private static int sparkSpread = 200;

    /**
     * Each row holds a countdown followed by two endpoints (x, y, z each); a countdown of 0 marks
     * the row as free.
     */
    private static int[][] sparks = new int[15][7];

    /**
     * Reads resource 2 as a flat int array of getWidth(2) ints per record and getRank(2) records,
     * then releases the resource once every row is built.
     */
    public static void loadTables() {

        types = new int[ResourceCache.getRank(2)][];

        int[] tmp = ResourceCache.getIntArray(2);

        for (int i = 0; i < types.length; ++i) {

            types[i] = new int[10];

            int idx = ResourceCache.getWidth(2) * i;

            // Record field 3 packs four values, read by unpack index 0 to 3; they are stored as
            // inclusive bounds, so col 2 with cols 3 gives 2 and 4.
            int col = ResourceCache.unpack(1, tmp[idx + 3], 0);
            int row = ResourceCache.unpack(1, tmp[idx + 3], 1);
            int cols = ResourceCache.unpack(1, tmp[idx + 3], 2);
            int rows = ResourceCache.unpack(1, tmp[idx + 3], 3);

            types[i][0]    = tmp[idx + 0];
            types[i][1]  = tmp[idx + 1];
            types[i][2]  = tmp[idx + 2];
            types[i][3]  = col;
            types[i][4]  = row;
            types[i][5]  = col + cols - 1;
            types[i][6]  = row + rows - 1;
            types[i][7]    = values[tmp[idx + 4]];
            // Slot 8 is the starting life that emitFrom gives new particles and that render
            // subtracts the remaining life from.
            types[i][8] = tmp[idx + 5];
            types[i][9] = bits[tmp[idx + 6]];
        }

        ResourceCache.release(2);
    }

    /**
     * Writes every slot, so passing nulls and zeros turns an entry into a cleared, inactive one.
     */
    private static void setParams(int[] particle, Vec3 position, Vec3 velocity, int type, int active, int life) {

        setPos(particle, position);
        setVel(particle, velocity);

        particle[typeIdx] = type;
        particle[activeIdx] = active;
        particle[lifeIdx] = life;
    }

    /**
     * A null position places the particle at the origin; setVel treats a null velocity the same
     * way.
     */
    private static void setPos(int[] particle, Vec3 position) {

        if (position == null) {
            particle[xIdx] = 0;
            particle[yIdx] = 0;
            particle[zIdx] = 0;
        } else {
            particle[xIdx] = position.x;
            particle[yIdx] = position.y;
            particle[zIdx] = position.z;
        }
    }

    private static void setVel(int[] particle, Vec3 velocity) {

        if (velocity == null) {
            particle[vxIdx] = 0;
            particle[vyIdx] = 0;
            particle[vzIdx] = 0;
        } else {
            particle[vxIdx] = velocity.x;
            particle[vyIdx] = velocity.y;
            particle[vzIdx] = velocity.z;
        }
    }

    /**
     * Moves by one velocity step, whatever the size of delta.
     */
    private static void applyVelocity(int[] particle) {

        particle[xIdx] += particle[vxIdx];
        particle[yIdx] += particle[vyIdx];
        particle[zIdx] += particle[vzIdx];
    }

    /**
     * Moves the particle only when delta is positive, then counts life down by delta and also
     * raises y by delta. Once life drops to zero or below, the whole entry is reset and emitFrom
     * can claim it again; for example, life 50 with delta 60 gives -10 and a reset.
     */
    private static void update(int[] particle, int delta) {

        if (particle[activeIdx] == 0) {
            return;
        }

        // Only move when time advances
        if (delta > 0) {
            applyVelocity(particle);
        }

        // Entries with life 0, such as those from spawnParticle, never expire here.
        if (particle[lifeIdx] > 0) {

            particle[lifeIdx] -= delta;
            particle[yIdx] += delta;

            if (particle[lifeIdx] <= 0) {
                setParams(particle, null, null, 0, 0, 0);
            }
        }

        // Once life falls below 300, type 7 becomes type 4, so later renders use row 4; a reset
        // entry has type 0 and is not affected.
        if (particle[typeIdx] == 7 &&
                particle[lifeIdx] < 300) {
            particle[typeIdx] = 4;
        }
    }

    /**
     * Clears only life and the active flag; position, velocity and type stay until the next
     * setParams.
     */
    private static void kill(int[] particle) {

        particle[lifeIdx] = 0;
        particle[activeIdx] = 0;
    }

    private static void render(int[] particle) {

        if (layer == -1 || particle[activeIdx] == 0) {
            return;
        }

        renderPos[0] = particle[xIdx];
        renderPos[1] = particle[yIdx];
        renderPos[2] = particle[zIdx];

        int type = particle[typeIdx];
        int[] texType = types[type];

        switch (type) {

            // Types 3 and 5 set slot 2 and then fall into case 0's sizing, so remaining life 100
            // gives slots 0 and 1 a value of 200.
            case 3:
            case 5:
            {
                texType[2] = 2048;
                // Fall-through
            }

            case 0:
            {

                texType[0] = particle[lifeIdx] << 1;
                texType[1] = texType[0];

                break;
            }

            case 1:
            {
                // Grows as life drains: starting life 100 with 40 left gives 300 + (60 << 2) =
                // 540.
                texType[0] = 300 + ((texType[8] - particle[lifeIdx]) << 2);
                texType[1] = texType[0];

                break;
            }

            case 2:
            case 7:
            {

                // Falls into case 9, so types 2 and 7 also advance slot 2 by 100 per render,
                // resetting it to 0 once it passes 4096.
                texType[0] = texType[8] - particle[lifeIdx] + 300;
                texType[1] = texType[0];

                // no break
            }

            case 9:
            {
                texType[2] += 100;

                if (texType[2] > 4096) {
                    texType[2] = 0;
                }

                break;
            }

            case 4:
            case 6:
            {

                texType[2] = 2048;

                // Starting life 100 with 75 left gives (25 << 2) = 100.
                texType[0] = (texType[8] - particle[lifeIdx]) << 2;

                texType[1] = texType[0];

                break;
            }

            case 11:
            case 12:
            case 13:
                // Slot 2 follows the x position: x 1500 gives 6000 % 4096 = 1904, and a negative x
                // gives a negative remainder.
                texType[2] = (renderPos[0] << 2) % 4096;
                break;

            default:
                break;
        }

        // ORing 1 into the type's flag makes sure bit 1 is always set.
        SceneRenderer.submitMesh(
                1,
                renderPos,
                layer,
                texType,
                texType[9] | 1,
                true, null, null, 100);
    }

    /**
     * Draws a segment between the two endpoints of each spark row whose countdown is positive.
     */
    static void renderSparks() {

        if (sparks == null) {
            return;
        }

        for (int i = 0; i < sparks.length; ++i) {

            int[] v = sparks[i];

            if (v == null || v[0] <= 0) {
                continue;
            }

            GameEngine.drawRayQuad(v[1],v[2], v[3], v[4], v[5], v[6], 50);
        }
    }

    /**
     * Runs only once; later calls return early and keep the first layer. It allocates six pool
     * entries and two spawnParticle entries, all reset.
     */
    public static void init(int layer) {

        if (origins != null) {
            return;
        }

        ParticleEffects.layer = layer;

        origins = new int[6][slotCount];

        for (int i = 0; i < 6; ++i) {
            setParams(origins[i], null, null, 0, 0, 0);
        }

        particles = new int[2][slotCount];

        for (int i = 0; i < 2; ++i) {
            setParams(particles[i], null, null, 0, 0, 0);
        }

        particleCount = 0;
    }

    /**
     * Appends at most two entries, with life 0 and no velocity; since init never reruns, later
     * calls are ignored.
     */
    public static void spawnParticle(Vec3 position, int type) {

        if (particleCount >= 2) {
            return;
        }

        setParams(particles[particleCount++], position, null, type, 1, 0);
    }

    public static void spawnBurst(Vec3 vector, int type) {
        ParticleEffects.emitFrom(vector, null, type);
    }

    /**
     * Claims the first inactive pool entry and gives it its type's starting life; when all six are
     * active, the request is dropped. The type must be a valid index into types.
     */
    public static void emitFrom(Vec3 vector, Vec3 velocity, int type) {

        for (int i = 0; i < origins.length; ++i) {

            if (origins[i][activeIdx] != 0) {
                continue;
            }

            setParams(origins[i], vector, velocity, type, 1, types[type][8]);
            return;
        }
    }

    /**
     * Two borrowed vectors are reused on every iteration, since setParams copies their coordinates
     * into the pool entry; both are returned at the end. Emits beyond the free slots are dropped
     * by emitFrom.
     */
    public static void explode(Vec3 origin, int distance, int amount, int type) {

        Vec3 position = GameEngine.borrowVec3();
        Vec3 velocity = GameEngine.borrowVec3();

        int x = origin.x;
        int y = origin.y;
        int z = origin.z;

        for (int i = 0; i < amount; ++i) {

            position.set(x + GameEngine.randomRange(-distance, distance),
                    y + GameEngine.randomRange(-distance, distance),
                    z + GameEngine.randomRange(-distance, distance));

            // Types 11 to 13 get a random velocity whose y comes from randomRange(10, 100); every
            // other type stays still.
            switch (type) {
                case 11:
                case 12:
                case 13:
                    velocity.set(GameEngine.randomRange(-100, 100),
                            GameEngine.randomRange(10, 100),
                            GameEngine.randomRange(-100, 100));
                    break;

                default:
                    velocity.set(0, 0, 0);
                    break;
            }

            emitFrom(position, velocity, type);
        }

        GameEngine.releaseVec3(velocity);
        GameEngine.releaseVec3(position);
    }

    /**
     * Updates only entries whose active flag is exactly 1.
     */
    public static void updateAll(int delta) {

        int[][] tmp = origins;

        for (int i = 0; i < origins.length; ++i) {

            if (tmp[i][activeIdx] != 1) {
                continue;
            }

            update(tmp[i], delta);
        }
    }

    public static void killAll() {

        for (int i = 0; i < origins.length; ++i) {
            kill(origins[i]);
        }
    }

    /**
     * Enables the renderer before any submit.
     */
    public static void renderAll() {

        SceneRenderer.setEnabled(true);

        for (int i = 0; i < origins.length; ++i) {
            render(origins[i]);
        }
    }

    /**
     * Applied to every entry, active or not; inactive ones are overwritten by setParams when
     * claimed.
     */
    public static void shift(int dx, int dz) {
        for (int i = 0; i < origins.length; ++i) {
            origins[i][xIdx] += dx;
            origins[i][zIdx] += dz;
        }
    }

    /**
     * Setting a countdown to 0 frees the row; its endpoints are left as they were.
     */
    public static void clearSparks() {
        for (int i = 0; i < sparks.length; ++i)
            sparks[i][0] = 0;
    }

    /**
     * Decrements each positive countdown without going below zero, so the 2 set by spawnSparks
     * reaches 0 after two calls.
     */
    public static void ageSparks() {

        for (int i = 0; i < sparks.length; ++i) {

            int[] s = sparks[i];

            if (s[0] > 0)
                --s[0];
        }
    }

    /**
     * Fills at most three free rows with countdown 2. The first endpoint is v1 plus fresh random
     * offsets, and the second is v2 plus offsets drawn beforehand into dx0 to dz0.
     */
    public static void spawnSparks(Vec3 v1, Vec3 v2) {

        int count = 3;

        for (int i = 0; i < sparks.length; ++i) {

            int[] s = sparks[i];

            if (s[0] != 0) {
                continue;
            }

            int dx0 = GameEngine.randomRange(-sparkSpread, sparkSpread);
            int dy0 = GameEngine.randomRange(-sparkSpread, sparkSpread);
            int dz0 = GameEngine.randomRange(-sparkSpread, sparkSpread);

            s[0] = 2;

            s[1] = v1.x + GameEngine.randomRange(-sparkSpread, sparkSpread);
            s[2] = v1.y + GameEngine.randomRange(-sparkSpread, sparkSpread);
            s[3] = v1.z + GameEngine.randomRange(-sparkSpread, sparkSpread);

            s[4] = v2.x + dx0;
            s[5] = v2.y + dy0;
            s[6] = v2.z + dz0;

            if (--count == 0) {
                break;
            }
        }
    }

    /**
     * Adds x and z to slots 1 and 3, the first endpoint's coordinates, for every row, free or not.
     */
    public static void shiftSparks(int x, int z) {

        for (int i = 0; i < sparks.length; ++i) {
            sparks[i][1] += x;
            sparks[i][3] += z;
        }
    }
}
