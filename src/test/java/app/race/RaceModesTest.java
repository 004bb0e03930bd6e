/*
 * Runs each race mode through the canvas's private tick, restartLevel, setState and render,
 * reached by reflection and called while holding the canvas lock. The helpers build on one
 * another: start sets up a level and runs the lights, ticks steps the loop, placeAndTick moves a
 * car, and passCheckpoint, park and driveToFinish move it through the track nodes or away from
 * them. Assertions read the round phase from track.getSelectedIndex: 2 during the lights, 1 while
 * racing and 5 once the round is over.
 */
package app.race;

import engine.GameCanvas;
import engine.GameEngine;
import engine.GameHarness;
import graphics.Vec3;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Race rules: each mode's level is started as the menu starts it, the game's own tick
 * drives it (without waiting for frames), and the player's car is put through its checkpoints.
 * Levels (levels.desc): 0 race, 1 time attack, 2 checkpoint run, 3 duel, 4 hunt, 6 moving
 * checkpoint, 7 elimination, 9 tag, 12 free drive, 23 mode 4.
 */
public class RaceModesTest {
    /**
     * Shared by every test: one game started once, and its private methods, made accessible once.
     */
    static GameCanvas canvas;
    static Method tick;
    static Method restartLevel;
    static Method setState;
    static Method render;
    static Graphics screen;

    @BeforeClass
    public static void startFirstRace() throws Exception {
        canvas = GameHarness.startToMainMenu("racing3d.jad");
        GameHarness.startFirstRace();
        tick = GameCanvas.class.getDeclaredMethod("tick");
        restartLevel = GameCanvas.class.getDeclaredMethod("restartLevel", int.class, boolean.class);
        setState = GameCanvas.class.getDeclaredMethod("setState", int.class);
        render = GameCanvas.class.getDeclaredMethod("render", Graphics.class);
        // Off-screen target for the frames that ticks draws, sized like the canvas.
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        tick.setAccessible(true);
        render.setAccessible(true);
        restartLevel.setAccessible(true);
        setState.setAccessible(true);
    }

    /** What the menu's action 2 does: the level is set up and the race state entered; then the lights. */
    static RaceMode start(int level) throws Exception {
        // restartLevel with true, then state 2, in that order and under one lock, so both happen
        // as a single step.
        synchronized (canvas) {
            restartLevel.invoke(canvas, level, true);
            setState.invoke(canvas, 2);
        }
        RaceMode race = (RaceMode) Level.gameMode;
        // Thirty ticks cover the lights; after them, phase 1 means racing.
        ticks(30);
        assertEquals("racing after the lights", 1, race.track.getSelectedIndex());
        return race;
    }

    /**
     * Runs the game loop's own tick and frame n times, or until the results are shown. The frame
     * is drawn off screen: it updates the camera the next tick re-centres the world by.
     */
    static void ticks(int n) throws Exception {
        synchronized (canvas) {
            // Stops early once the state is 4, the results, so callers may ask for more ticks than
            // the round has left.
            for (int i = 0; i < n && canvas.state != 4; i++) {
                tick.invoke(canvas);
                render.invoke(canvas, screen);
            }
        }
    }

    static Driver player(RaceMode race) {
        // Returns null when no session is player controlled.
        for (Driver d : race.cars) {
            if (d.session != null && d.session.isPlayerControlled()) {
                return d;
            }
        }
        return null;
    }

    /** Puts the car at x, z on the ground and runs one tick. */
    static void placeAndTick(Driver d, int x, int z) throws Exception {
        synchronized (canvas) {
            // The car is set at the sampled ground height plus 100.
            d.session.reset(x, Level.scene.sampleHeight(x, z) + 100, z, 0);
        }
        ticks(1);
    }

    /** One sixteenth of the way past the driver's checkpoint toward the node after it: inside the radius, past a gate. */
    static void passCheckpoint(RaceMode race, Driver d) throws Exception {
        Car node = d.car;
        Car next = race.track.nodeWrapped(race.track.indexOf(node) + 1);
        // getPosition().y holds the node's world z. For example, a node at (0, 0) with the next
        // one at (1600, 320) puts the car at (100, 20).
        int x = node.getPosition().x + (next.getPosition().x - node.getPosition().x) / 16;
        int z = node.getPosition().y + (next.getPosition().y - node.getPosition().y) / 16;
        placeAndTick(d, x, z);
    }

    /** Keeps the car parked in the middle of the course, away from every checkpoint, until the round is over. */
    static void park(RaceMode race, Driver d, int maxTicks) throws Exception {
        long x = 0, z = 0;
        // nodeWrapped(-1) is the last node, so n is the node count, and the average of all node
        // positions is the parking spot.
        int n = race.track.indexOf(race.track.nodeWrapped(-1)) + 1;
        for (int i = 0; i < n; i++) {
            x += race.track.getNodeOrNull(i).getPosition().x;
            z += race.track.getNodeOrNull(i).getPosition().y;
        }
        // The car is put back every tick, so it cannot drift onto a checkpoint, until the phase
        // leaves 1 or maxTicks run out.
        for (int i = 0; i < maxTicks && race.track.getSelectedIndex() == 1; i++) {
            placeAndTick(d, (int) (x / n), (int) (z / n));
        }
    }

    static void driveToFinish(RaceMode race, Driver me) throws Exception {
        // At most 200 checkpoint passes before the assertion fails.
        for (int i = 0; i < 200 && !me.finished; i++) {
            passCheckpoint(race, me);
        }
        assertTrue("finished", me.finished);
    }

    /** Lets the 30 results ticks run; the results screen shows the medal title. */
    static void awaitResults(RaceMode race) throws Exception {
        // Forty ticks leave room for the 30 results ticks; screen 22 is the results menu.
        assertEquals("round over", 5, race.track.getSelectedIndex());
        ticks(40);
        assertEquals("results shown", 4, canvas.state);
        assertEquals(22, GameHarness.menu().getSelected());
    }

    static String title(int place) {
        // Place -1 is a loss (string 40), 0 a win (string 39), and every other place uses string
        // 1.
        return GameEngine.strings[place < 0 ? 40 : place == 0 ? 39 : 1];
    }

    @Test
    public void lapRaceEndsOnTheLineAfterTheLastLapAndSavesTheRank() throws Exception {
        RaceMode race = start(0);
        Driver me = player(race);
        Level level = race.settings;
        int gateCount = 0;
        // A lap is counted on each pass of node 1 while it is the driver's checkpoint, but the
        // finishing pass leaves the lap count unchanged. With spawnFlag laps, spawnFlag + 1 passes
        // are needed: 3 laps take 4.
        while (!me.finished) {
            int lapBefore = me.getPathIndex();
            boolean atLine = race.track.indexOf(me.car) == 1;
            passCheckpoint(race, me);
            if (atLine) {
                gateCount++;
                assertEquals("each pass of node 1 counts a lap", me.finished ? lapBefore : lapBefore + 1, me.getPathIndex());
            }
            assertTrue(gateCount <= level.spawnFlag + 1);
        }
        assertEquals("the finish is the line after the last lap", level.spawnFlag + 1, gateCount);
        assertEquals(level.spawnFlag, me.getPathIndex());
        assertEquals("leading", 0, me.session.getInputValue());
        long time = me.timer;
        awaitResults(race);
        assertEquals(title(0), GameEngine.strings[41]);
        assertEquals(0, level.getMinRank());
        assertEquals(time, level.getTimeMark());
        assertTrue(level.isCompleted());

        // Saved in RMS: the start's read brings back what memory lost.
        Level.resetAllRanks();
        // Once memory has lost rank, time mark and completion, Level.load must bring all three
        // back from the record store.
        level.setTimeMark(-1);
        Level.load();
        assertEquals(0, level.getMinRank());
        assertEquals(time, level.getTimeMark());
        assertTrue(level.isCompleted());
    }

    @Test
    public void gateCountsOnlyWithinTheRadiusAndPastItsPlane() throws Exception {
        RaceMode race = start(8);
        Driver me = player(race);
        // Level 8's grid already counts node 0, so the first target is node 1.
        Car gate = race.track.getNodeOrNull(1);
        assertSame("the grid is within node 0's radius", gate, me.car);
        Car before = race.track.getNodeOrNull(0);
        int dx = gate.getPosition().x - before.getPosition().x;
        int dz = gate.getPosition().y - before.getPosition().y;
        // A quarter of the last leg short of node 1: inside its radius but not past its plane.
        placeAndTick(me, gate.getPosition().x - dx / 4, gate.getPosition().y - dz / 4);
        assertSame("short of the gate plane", gate, me.car);
        // Twice the fog distance past node 1 along the leg, scaled by octaNorm2; for example, dx =
        // 4000, dz = 0 and a fog distance of 5000 put the car 10000 beyond. That is past the plane
        // but out of range, so no pass.
        int far = Level.getFogDistance() * 2;
        placeAndTick(me, gate.getPosition().x + dx * far / GameEngine.octaNorm2(dx, dz), gate.getPosition().y + dz * far / GameEngine.octaNorm2(dx, dz));
        assertSame("past the plane but outside the radius", gate, me.car);
        passCheckpoint(race, me);
        assertNotEquals("passed", gate, me.car);
        assertEquals(1, me.getPathIndex());
    }

    @Test
    public void timeAttackPlacesByTheTimeThresholds() throws Exception {
        RaceMode race = start(1);
        Driver me = player(race);
        Level level = race.settings;
        // Passes nodes until the next pass would cross the line, so the timer can be set before
        // that last pass.
        while (!race.track.isCrossingLine(me.car, me.getPathIndex())) {
            passCheckpoint(race, me);
        }
        // Between the silver and the bronze time: bronze.
        me.timer = (level.spawnPoints[1] + level.spawnPoints[2]) / 2;
        // The crossing pass ends the run with the timer set halfway between thresholds 1 and 2;
        // with 60000 and 80000 that is 70000, which places 2.
        passCheckpoint(race, me);
        awaitResults(race);
        assertEquals(title(2), GameEngine.strings[41]);
        assertEquals(2, level.getMinRank());
    }

    @Test
    public void checkpointRunAddsTimePerLegAndIsLostWhenTheClockRunsOut() throws Exception {
        RaceMode race = start(2);
        Driver me = player(race);
        Level level = race.settings;
        long before = me.timer;
        // Two legs must raise the remaining time; parking then lets it run down to 0 without a
        // finish, which is a loss.
        passCheckpoint(race, me);
        passCheckpoint(race, me);
        assertTrue("legs add time", me.timer > before);
        park(race, me, 2000);
        assertEquals(0, me.timer);
        assertFalse(me.finished);
        awaitResults(race);
        assertEquals(title(-1), GameEngine.strings[41]);
        assertEquals(-1, level.getMinRank());
        assertFalse(level.isCompleted());
    }

    @Test
    public void duelWinnerScoresTheRivalsRemainingShareOfTheTime() throws Exception {
        RaceMode race = start(3);
        Driver me = player(race);
        // The rival is whichever of the first two cars is not the player, read through buildResult
        // on its session.
        Driver rival = race.buildResult(race.cars[0] == me ? race.cars[1].session : race.cars[0].session);
        driveToFinish(race, me);
        assertFalse(rival.finished);
        // progress is 4096-scaled, and the winner scores the rival's unfinished share of its own
        // time: progress 1024 and timer 40000 give 3072 * 40000 >> 12 = 30000.
        long score = ((4096 - rival.progress) * me.timer) >> 12;
        awaitResults(race);
        // A score at or above threshold 2 and below threshold 1 gives bronze.
        assertTrue(score >= race.settings.spawnPoints[2] && score < race.settings.spawnPoints[1]);
        assertEquals("bronze", 2, race.settings.getMinRank());
        assertEquals(title(2), GameEngine.strings[41]);
    }

    @Test
    public void huntCountsCheckpointsSharedByAllUntilTheCountdownEnds() throws Exception {
        RaceMode race = start(4);
        Driver me = player(race);
        long reached = me.timer;
        // Driving onto the target moves every car's target to the same new node; in this mode the
        // timer counts reached checkpoints, so it must be five higher after the loop.
        for (int i = 0; i < 5; i++) {
            Car target = me.car;
            placeAndTick(me, target.getPosition().x, target.getPosition().y);
            assertNotEquals("a new checkpoint", target, me.car);
            for (int s = 0; s < race.carCount; s++) {
                assertSame("the same for every car", me.car, race.cars[s].car);
            }
        }
        assertEquals(reached + 5, me.timer);
        // The countdown counted in 75 ms ticks, plus 10: 60 seconds take 810 ticks.
        park(race, me, race.settings.countdownSeconds * 1000 / 75 + 10);
        awaitResults(race);
        assertEquals(me.timer, race.settings.getTimeMark());
        assertEquals("5 or 6 reaches 4, not 8: bronze", 2, race.settings.getMinRank());
    }

    @Test
    public void movingCheckpointScoresTimeNearItUntilItsMovesAreSpent() throws Exception {
        RaceMode race = start(6);
        Driver me = player(race);
        Car node = race.track.getNodeOrNull(0);
        int startX = node.getPosition().x;
        int ticks = 0;
        // The car sits on node 0 on every tick while the node moves, until the round ends or 2000
        // ticks have run.
        for (; ticks < 2000 && race.track.getSelectedIndex() == 1; ticks++) {
            placeAndTick(me, node.getPosition().x, node.getPosition().y);
        }
        assertNotEquals("the checkpoint moved", startX, node.getPosition().x);
        // Counted at 75 ms a tick, the run must last longer than scriptStep times scriptIndex
        // seconds.
        assertTrue("every move runs its time", ticks * 75 > race.settings.scriptStep * race.settings.scriptIndex * 1000);
        long score = me.timer;
        awaitResults(race);
        // A score at or above threshold 0 gives the top rank, 0, and is stored as the time mark.
        assertTrue(score >= race.settings.spawnPoints[0]);
        assertEquals(score, race.settings.getTimeMark());
        assertEquals(0, race.settings.getMinRank());
    }

    @Test
    public void eliminationEndsTheRoundWhenThePlayerIsLastAsTheCarAheadCrossesTheLine() throws Exception {
        RaceMode race = start(7);
        Driver me = player(race);
        // While parked the player falls to last place; the round must end then, with every session
        // still active.
        park(race, me, 3000);
        assertEquals("round over", 5, race.track.getSelectedIndex());
        assertEquals("last", race.carCount - 1, me.session.getInputValue());
        for (int s = 0; s < race.carCount; s++) {
            assertTrue("no car was dropped before the player", race.cars[s].session.isActive());
        }
        awaitResults(race);
    }

    @Test
    public void tagScoresTheTimeHeldAndEndsWithTheCountdown() throws Exception {
        RaceMode race = start(9);
        Driver me = player(race);
        Car node = race.track.getNodeOrNull(0);
        // Reaching node 0 first makes the player the focus car.
        placeAndTick(me, node.getPosition().x, node.getPosition().y);
        assertSame("first at the checkpoint holds it", me, race.focusCar);
        int ticks = 0;
        for (; ticks < 2000 && race.track.getSelectedIndex() == 1; ticks++) {
            ticks(1);
        }
        // Allows 40 ticks of slack below the countdown's tick count.
        assertTrue("the countdown runs out", ticks > race.settings.countdownSeconds * 1000 / 75 - 40);
        long score = me.getScore();
        awaitResults(race);
        // The results order the cars by score, highest first.
        for (int s = 1; s < race.carCount; s++) {
            assertTrue("ranked by time held", race.cars[s - 1].getScore() >= race.cars[s].getScore());
        }
        int[] points = race.settings.spawnPoints;
        // Expected rank from the thresholds: with 30000, 20000 and 10000, a score of 25000 gives
        // rank 1.
        assertEquals(score >= points[0] ? 0 : score >= points[1] ? 1 : score >= points[2] ? 2 : -1, race.settings.getMinRank());
    }

    @Test
    public void tagCarsThatTouchOnTheGridBeforeTheLightsDoNotStopTheGame() throws Exception {
        // No lights ticks run here: the level is set up and two cars are pushed together while
        // phase 2 still holds.
        synchronized (canvas) {
            restartLevel.invoke(canvas, 9, true);
            setState.invoke(canvas, 2);
        }
        RaceMode race = (RaceMode) Level.gameMode;
        Driver me = player(race);
        Driver a = race.cars[1] == me ? race.cars[2] : race.cars[1];
        Driver b = race.cars[3] == me ? race.cars[2] : race.cars[3];
        Vec3 at = a.session.getCarBody().getAnchor();
        // b is put 500 along x from a's anchor; the lights must still run and no car may hold the
        // checkpoint.
        placeAndTick(b, at.x + 500, at.z);
        assertEquals("the lights", 2, race.track.getSelectedIndex());
        assertNull("no car holds the checkpoint yet", race.focusCar);
    }

    @Test
    public void freeDriveMinimapArrowIsDrawnInItsMapBlock() throws Exception {
        start(12);
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        synchronized (canvas) {
            render.invoke(canvas, image.getGraphics());
        }
        // The map block is drawn at 0, 0, 57 by 58 pixels; the blue arrow sits in its middle.
        int[] block = new int[57 * 58];
        image.getRGB(block, 0, 57, 0, 0, 57, 58);
        // Counts the pixels whose colour, ignoring alpha, is exactly 0x0000FF.
        int blue = 0;
        for (int pixel : block) {
            blue += (pixel & 0xffffff) == 0x0000ff ? 1 : 0;
        }
        assertTrue("the blue arrow lies on the map", blue > 0);
    }

    @Test
    public void freeDriveNeverEndsAndRespawnsWhereTheCarStands() throws Exception {
        RaceMode race = start(12);
        Driver me = player(race);
        // After 200 ticks free drive is still in state 2 and phase 1.
        ticks(200);
        assertEquals(2, canvas.state);
        assertEquals(1, race.track.getSelectedIndex());
        Vec3 before = new Vec3(me.session.getCarBody().getAnchor());
        synchronized (canvas) {
            // STAR is pressed and released under the lock; the next tick must set a reset pending
            // with the car within an octaDistance of 3000 from where it stood.
            canvas.keyPressed(GameHarness.STAR);
            canvas.keyReleased(GameHarness.STAR);
        }
        ticks(1);
        assertTrue("set back on its wheels", me.session.isResetPending());
        assertTrue(GameEngine.octaDistance(before, me.session.getCarBody().getAnchor()) < 3000);
        // Another 100 ticks must still not end the round.
        ticks(100);
        assertEquals(2, canvas.state);
    }

    @Test
    public void freeDriveDrawsNoPauseIconWhereTheRaceDrawsIt() throws Exception {
        Image icon = Image.createImage("/gui/icon_pause.png");
        int w = icon.getWidth(), h = icon.getHeight();
        int[] want = new int[w * h], got = new int[w * h];
        // Reference pixels from the icon, compared with a region of the same size read from each
        // frame.
        icon.getRGB(want, 0, w, 0, 0, w, h);
        Image frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
        for (int level : new int[] {0, 12}) {
            start(level);
            synchronized (canvas) {
                render.invoke(canvas, frame.getGraphics());
            }
            // The layout is mirrored: the left icon sits in the bottom-left corner.
            frame.getRGB(got, 0, w, 1, frame.getHeight() - h - 1, w, h);
            boolean drawn = true;
            for (int i = 0; i < want.length; i++) {
                // Only fully opaque icon pixels must match, and the others are skipped; level 0
                // must show the icon, and level 12 must not.
                drawn &= want[i] >>> 24 != 255 || got[i] == want[i];
            }
            assertEquals("level " + level, level != 12, drawn);
        }
    }
}
