/*
 * Checks driving rules directly on the game's own objects in a race that is started once for the
 * class. The tests build extra cars, trees, props and limbs beside the player's car and then read
 * collision flags, damage, speeds, respawn placement, boosts, terrain drawing, wheel steps, vector
 * normalising and AI steering. startRace reads the canvas's private drivers and camera fields, and
 * newCar and the stepping loops reuse them. Angles use 4096 for a full turn, and cos and sin come
 * scaled by 4096, which is why their products are shifted right by 12.
 */
package engine;

import actor.Vehicle;
import app.race.KeyInput;
import app.race.Level;
import app.race.RaceMode;
import graphics.Vec3;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules driving rests on, checked on the game's own objects in a running race (level 0). Each
 * test holds the canvas lock, so the game loop's tick and race drawing stay out.
 */
public class DrivingRulesTest {
    /**
     * The shared game canvas; a test that holds its monitor keeps the game loop from running at
     * the same time.
     */
    private static GameCanvas canvas;
    private static Car[] drivers;
    /**
     * The race camera; every new SpeedController and every car update in these tests is handed it.
     */
    private static CarController camera;

    @BeforeClass
    public static void startRace() {
        canvas = GameHarness.startToMainMenu("racing3d.jad");
        GameHarness.startFirstRace();
        // State 2 only shows that the race screen is up, so the wait also requires the game mode
        // to report racing, which means the start lights are over.
        GameHarness.waitUntil("the race start", () -> canvas.state == 2 && Level.gameMode.isRacing(), 30000);
        drivers = (Car[]) GameHarness.field("drivers");
        camera = (CarController) GameHarness.field("camera");
    }

    /**
     * Gives the car a SpeedController bound to the current game mode and places it 100 above the
     * terrain height sampled at (x, z). resetWheels then settles the wheels for the new pose, so
     * collision checks can run without a physics step.
     */
    private static Car newCar(int type, boolean player, int x, int z, int heading) {
        Car car = new Car(type);
        car.setPlayerControlled(player);
        car.setDriver(new SpeedController(car, Level.gameMode, camera));
        car.reset(x, Level.scene.sampleHeight(x, z) + 100, z, heading);
        car.resetWheels();
        return car;
    }

    /**
     * Returns the dot product of the car's flattened X axis and the flat direction to (x, z), both
     * normalized. The tests treat values above 3000 as facing the point and values below 1000 as
     * side-on.
     */
    private static int alignment(Car car, int x, int z) {
        Vec3 to = new Vec3(x - car.getCarBody().getAnchor().x, 0, z - car.getCarBody().getAnchor().z);
        to.normalize();
        Vec3 forward = new Vec3(car.getCarBody().getAxisX());
        forward.y = 0;
        forward.normalize();
        return forward.dot(to);
    }

    @Test
    public void carsCollideTakeDamageAndThePlayerEarnsNitro() {
        synchronized (canvas) {
            Vec3 spot = drivers[0].getCarBody().getAnchor();
            Car player = newCar(0, true, spot.x, spot.z, 0);
            Car far = newCar(1, false, spot.x + 20000, spot.z, 0);
            // At 20000 along x the two cars are apart, so no flag bit is set on either car.
            assertFalse(player.collideWith(far));
            assertEquals(0, player.getHitFlags() | far.getHitFlags());

            Car near = newCar(1, false, spot.x + 700, spot.z, 0);
            // At 700 apart the cars overlap, and bit 1 is set on both. The damage only appears
            // after flushPendingImpact.
            assertTrue(player.collideWith(near));
            assertTrue(player.isContacting() && near.isContacting());
            assertEquals(1, player.getHitFlags() & 1);
            assertEquals(1, near.getHitFlags() & 1);
            player.flushPendingImpact();
            near.flushPendingImpact();
            assertTrue(player.getDamage() > 0);
            // Only the player-controlled car's tracker gains a life from the hit; the AI car's
            // tracker stays at 0.
            assertEquals(1, player.getDriver().getTracker().getLives());
            assertEquals(0, near.getDriver().getTracker().getLives());
        }
    }

    @Test
    public void treesPropsAndGatePostsStopTheCar() {
        synchronized (canvas) {
            actor.Level trees = new actor.Level();
            trees.init(Level.scene, 7);
            Vec3 tree = trees.getObject(0).getBodyPos();
            Car car = newCar(0, false, tree.x - 300, tree.z, 0);
            car.getDriver().setSpeed(640);
            // The car starts 300 short of tree 0 at speed 640. The hit sets bit 4 and cuts the
            // speed to 600.
            car.checkCollisions(trees);
            assertEquals(4, car.getHitFlags() & 4);
            assertTrue(car.isContacting());
            assertEquals(600, car.getDriver().getSpeed());
            Car clear = newCar(0, false, tree.x - 8000, tree.z - 8000, 0);
            clear.checkCollisions(trees);
            assertEquals(0, clear.getHitFlags());

            actor.Level props = new actor.Level();
            props.load("/levels/desert_props.bin", Level.scene);
            Vehicle prop = null;
            for (int i = 0; prop == null && i < props.getObjectCount(); i++) {
                if (props.getObject(i) instanceof Vehicle) {
                    prop = (Vehicle) props.getObject(i);
                }
            }
            // Driven into a prop, the car knocks it flying; it bounces until it bursts. Reset with
            // the race, it is knocked flying again.
            Vec3 start = new Vec3(prop.getBodyPos());
            for (int round = 0; round < 2; round++) {
                // The rammer starts 2500 before the prop's starting spot at speed 600 and heading
                // 0, which drives it toward +x. Each step it moves for 75, rebuilds its pose and
                // wheels, and tests for prop hits until bit 8 appears, for at most 30 steps.
                Car rammer = newCar(0, false, start.x - 2500, start.z, 0);
                rammer.getDriver().setSpeed(600);
                for (int step = 0; step < 30 && (rammer.getHitFlags() & 8) == 0; step++) {
                    rammer.update(75, Level.scene, camera);
                    rammer.getCarBody().updateStance();
                    rammer.getCarBody().updateMatrices();
                    rammer.resetWheels();
                    rammer.checkCollisions(props);
                }
                assertEquals(8, rammer.getHitFlags() & 8);
                props.updateVehicles(75);
                // One prop update after the hit must already have pushed the prop past its start
                // along +x.
                assertTrue(prop.getBodyPos().x > start.x);
                for (int step = 0; step < 300; step++) {
                    props.updateVehicles(75);
                }
                // After 300 further updates, resetAll must put the prop back at its start. The
                // second round then hits it from the same place and checks again that it moves.
                props.resetAll();
            }

            // A gate has two posts 4600 either side of its centre; the opening between them is free.
            app.race.Car gate = ((RaceMode) Level.gameMode).getTrack().getNodeOrNull(1);
            app.race.Car[] gates = {gate};
            // A track node's 2D position keeps world z in its y.
            Car through = newCar(0, false, gate.getPosition().x, gate.getPosition().y, 0);
            through.checkBarrierHits(gates);
            assertEquals(0, through.getHitFlags());
            int hits = 0;
            // Places 64 cars on a circle of radius 4600 around the gate, one every 64 angle units.
            // At angle 0, for example, the x offset is 4096 * 4600 >> 12 = 4600. Only some of
            // these cars can stand on a post, so the test requires at least one bit-32 hit rather
            // than all of them.
            for (int angle = 0; angle < 4096; angle += 64) {
                Car post = newCar(0, false, gate.getPosition().x + (GameEngine.cos(angle) * 4600 >> 12),
                        gate.getPosition().y + (GameEngine.sin(angle) * 4600 >> 12), 0);
                post.checkBarrierHits(gates);
                hits += (post.getHitFlags() & 32) != 0 ? 1 : 0;
            }
            assertTrue(hits > 0);
        }
    }

    @Test
    public void starRespawnsAtThePreviousCheckpointFacingTheNext() {
        synchronized (canvas) {
            Car player = drivers[0];
            // Both checkpoints are read before the respawn, while the car is still where the race
            // left it.
            app.race.Car previous = Level.gameMode.findPreviousCheckpoint(player);
            app.race.Car next = Level.gameMode.getCheckpoint(player);
            KeyInput keys = new KeyInput(false);
            keys.reset();
            keys.commit();
            player.placeAt(new Vec3(player.getCarBody().getAnchor()), 0);
            // With no key held, onEvent returns false. After STAR is pressed and committed, it
            // returns true.
            assertFalse(player.onEvent(keys));
            keys.press(GameHarness.STAR);
            keys.commit();
            assertTrue(player.onEvent(keys));
            keys.reset();

            Vec3 position = new Vec3();
            // trackPosition fills position and returns the value that placeAt takes with it. The
            // car must then stand within 6000 of the previous checkpoint in octaNorm2 distance and
            // face the next one with an alignment above 3800.
            player.placeAt(position, Level.gameMode.trackPosition(player, position));
            Vec3 anchor = player.getCarBody().getAnchor();
            assertTrue(GameEngine.octaNorm2(anchor.x - previous.getPosition().x, anchor.z - previous.getPosition().y) < 6000);
            assertTrue(alignment(player, next.getPosition().x, next.getPosition().y) > 3800);
            assertTrue(player.isResetPending());
        }
    }

    @Test
    public void nitroIsEarnedCappedSpentAndLiftsTheSpeed() {
        synchronized (canvas) {
            Car player = drivers[0];
            Ship ship = new Ship();
            // A fresh Ship has no lives, so tick starts no boost.
            assertFalse(ship.tick(true, true, 75, player.getCarBody()));
            for (int i = 0; i < 12; i++) {
                ship.addLife(0);
            }
            // Twelve addLife calls leave the count at 10, which is the cap.
            assertEquals(10, ship.getLives());
            assertEquals(800, ship.scaleSpeed(800, 700));
            // The first tick with a life starts a boost and spends one life. scaleSpeed then
            // returns 700 * 18 >> 4 = 787 instead of 800.
            assertTrue(ship.tick(true, true, 75, player.getCarBody()));
            assertEquals(9, ship.getLives());
            assertEquals(700 * 18 >> 4, ship.scaleSpeed(800, 700));
            // A press during a boost queues the next one; consumeBoost hands queued ones back.
            assertFalse(ship.tick(true, true, 75, player.getCarBody()));
            assertEquals(8, ship.getLives());
            ship.consumeBoost();
            assertEquals(9, ship.getLives());
            assertFalse(ship.isBoosting());

            // Through the player's controller: FIRE with a life lifts the speed to 2/3 of the top.
            player.getDriver().getTracker().consumeBoost();
            // The tracker is emptied, given exactly one life, and the speed is set to 0, so the
            // speed checked after the single update comes from the FIRE boost.
            player.getDriver().getTracker().addLife(0);
            player.getDriver().setSpeed(0);
            KeyInput keys = new KeyInput(false);
            keys.press(GameHarness.FIRE);
            keys.commit();
            player.getDriver().update(75, keys);
            keys.reset();
            assertTrue(player.getDriver().getTracker().isBoosting());
            assertTrue(player.getDriver().getSpeed() >= player.getTopSpeed() * 2 / 3);
        }
    }

    @Test
    public void theGroundInViewIsDrawnInEveryFrame() {
        synchronized (canvas) {
            app.terrain.TerrainRenderer terrain = (app.terrain.TerrainRenderer) GameHarness.field("terrain");
            Vec3 at = camera.getPosition();
            terrain.render(camera, 0, 0, at.x, at.z, 0, false, null);
            int tiles = terrain.getQuadCount();
            // 255 frames looking the other way, then the same view again 256 frames later.
            for (int frame = 0; frame < 255; frame++) {
                // 2048 is half of the 4096 turn, so these frames face away from the first view.
                // The final render must rebuild exactly as many quads as the first one did.
                terrain.render(camera, 0, 0, at.x, at.z, 2048, false, null);
            }
            terrain.render(camera, 0, 0, at.x, at.z, 0, false, null);
            assertEquals(tiles, terrain.getQuadCount());
        }
    }

    @Test
    public void aWheelOnASlopeStepsTheSameWhereverItWasBuilt() {
        synchronized (canvas) {
            Vec3 spot = drivers[0].getCarBody().getAnchor();
            Vec3 n = new Vec3();
            int x = spot.x, z = spot.z;
            // Steps 1000 along x, at most 1000 times, until the sampled normal has an x or z part,
            // which means the ground there is sloped.
            for (int i = 0; n.x == 0 && n.z == 0 && i < 1000; i++) {
                x += 1000;
                Level.scene.sampleNormal(x, z, n);
            }
            Vec3 ground = new Vec3(x, Level.scene.sampleHeight(x, z) + 50, z);
            // Built low, as a rig builds its wheels, and built high above the ground.
            app.physics.model.Limb low = new app.physics.model.Limb(1, 0, ground.y - 5000, 0, 100);
            app.physics.model.Limb high = new app.physics.model.Limb(1, 0, ground.y + 5000, 0, 100);
            for (app.physics.model.Limb limb : new app.physics.model.Limb[] {low, high}) {
                // assign puts both limbs on the same point 50 above the ground. After the same
                // force and the same step, their positions must match on all three axes, whatever
                // height each limb was built at.
                limb.assign(ground);
                limb.getForce().addComponents(300, -200, 0);
                limb.step(1, 4032, Level.scene);
            }
            assertEquals(low.getPosition().x, high.getPosition().x);
            assertEquals(low.getPosition().y, high.getPosition().y);
            assertEquals(low.getPosition().z, high.getPosition().z);
        }
    }

    @Test
    public void longLegsKeepTheirDirection() {
        // 35000 along both axes: the sum of the squares no longer fits an int.
        Vec2 leg = new Vec2(35000, -35000);
        leg.normalize();
        // 2896 is 4096 / sqrt(2), so the normalized vector has length 4096 and keeps its 45 degree
        // direction, within 64.
        assertEquals(2896, leg.x, 64);
        assertEquals(-2896, leg.y, 64);
    }

    @Test
    public void aiSteersToItsCheckpoint() {
        synchronized (canvas) {
            Car ai = drivers[1];
            app.race.Car target = Level.gameMode.getCheckpoint(ai);
            int tx = target.getPosition().x;
            int tz = target.getPosition().y;
            // Start 20000 short of the checkpoint, facing a quarter turn to the left, then right.
            for (int side = -1; side <= 1; side += 2) {
                int x = tx - 20000;
                // headingOf(4096, 0) points along +x, toward the checkpoint 20000 ahead. Adding
                // side * 1024 turns the car a quarter turn off that line on each side in turn.
                ai.reset(x, Level.scene.sampleHeight(x, tz) + 100, tz, Collision.headingOf(4096, 0) + side * 1024);
                ai.startTimeout(false);
                ai.resetWheels();
                int before = alignment(ai, tx, tz);
                for (int step = 0; step < 60; step++) {
                    ai.getDriver().update(75, KeyInput.instance);
                    ai.update(75, Level.scene, camera);
                    ai.getCarBody().updateStance();
                    ai.getCarBody().updateMatrices();
                }
                // Checks that the start is really side-on before requiring that 60 steps of 75
                // turned the car to face the checkpoint.
                assertTrue(before < 1000);
                assertTrue("side " + side + ": " + alignment(ai, tx, tz), alignment(ai, tx, tz) > 3000);
            }
        }
    }
}
