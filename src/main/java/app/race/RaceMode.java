/*
 * Runs one race round from course setup to the result screen, branching on the inherited mode
 * value throughout. loadResource must come first, because it stores the Level that spawnRacers,
 * initRound and the scoring read. spawnRacers then fills the four Driver slots with the player and
 * AI cars and places them on the grid, and update resets the round. Each frame, processInput runs
 * the start meter and a mode-specific update, which moves the drivers, reranks rankedKarts and
 * ends the round through finishRound. The track's selected index serves as the shared phase: 2
 * while the start meter runs, 1 while racing and 5 once the round is over.
 */
package app.race;

import engine.AiDriver;
import engine.Car;
import engine.Collision;
import engine.ResourceCache;
import engine.CarController;
import engine.HudRenderer;
import engine.GameEngine;
import engine.Vec2;
import actor.Vehicle;
import app.menu.GameMenu;
import app.terrain.TerrainRenderer;
import graphics.SceneRenderer;
import graphics.Vec3;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class RaceMode extends Scene {
    /**
     * When set, checkInput ends the round on every frame, and finishRound forces the player's rank
     * and place to 0.
     */
    public static boolean forceFinish = false;
    protected int lapIndex;
    /**
     * Racers still in a mode 6 round: initRound sets it to carCount, and handleLapPassed lowers it
     * each time the last-ranked car drops out.
     */
    private int racersLeft;
    protected RaceCourse track;
    /**
     * Four Driver slots made once; a slot with a null session is unused. rankCars reorders this
     * array in place, so a car's slot number can change after a round ends.
     */
    protected Driver[] cars;
    /**
     * Slots holding a car, counted by spawnRacers; loops over ranks and the start grid stop here
     * rather than at cars.length.
     */
    protected int carCount;
    protected CarController context;
    private HudRenderer hud;
    private GameMenu resultScreen;
    private Camera2 arrow;
    /**
     * Cars by current rank, filled by initRound and resorted each frame by sortCars; sorting also
     * writes each car's rank into its input value.
     */
    private Car[] rankedKarts;
    /**
     * Cars not yet chosen, from which spawnRacers draws random AI opponents.
     */
    private Vector kartPool;
    private Random random;
    private TerrainRenderer terrain;
    /**
     * The player's x/z at round start, moved together with the course by shiftBy and drawn on the
     * minimap as a trail to the first node.
     */
    private Vec2 startPoint;
    Level settings;
    /**
     * Time since the last mode 5 step, in the units of delta.
     */
    private int raceTimer;
    /**
     * Steps mode 5 allows, taken from level.scriptStep; when none are left, the next timer expiry
     * ends the round.
     */
    private int nitroCharges;
    /**
     * Time limit for modes 8 and 9: the seconds from settings times 1000, counted down by delta;
     * paintRace shows it in those modes in place of the score.
     */
    private int countdown;
    /**
     * The mode 9 car holding the focus; collide passes it from one colliding car to the other.
     */
    Driver focusCar;
    /**
     * Blocks focus swaps while positive; collide sets it to 2000 and updateChase drains it.
     */
    int swapCooldown;
    /**
     * Position and scale arrays handed to SceneRenderer.submitMesh by drawFocusMarker, which
     * overwrites the leading entries on each call.
     */
    private int[] viewPoint = {0, 0, 0};
    private int[] viewScale = {32, 36, 0, 96, 28, 127, 63, 32};
    private int finishDelay;
    private static boolean firstRun = true;
    /**
     * Start meter: resetRace sets it to 3200 and each frame lowers it by twice delta. The race
     * starts when it lands on 0, and it stops updating once it has fallen to -1000 after the
     * start.
     */
    private int boostMeter;
    /**
     * Set when key 2 or key 0 is down while the meter is above 0 and at most 150; cleared once the
     * start fires.
     */
    private boolean boostReady = false;
    final int normalBoost = 250;
    final int strongBoost = 400;
    /**
     * Limits retireRace to one run per round; update clears it.
     */
    private boolean retired = false;
    /**
     * paintTrack squares this as a long, because 500000 squared overflows an int.
     */
    private static int viewRadius = 500000;
    
    /**
     * Builds four empty Driver slots, each tied back to this mode, and leaves countdown and
     * finishDelay at -1 until a round begins.
     */
    public RaceMode(HudRenderer hud, GameMenu resultScreen, TerrainRenderer terrain, CarController context) {
        this.track = new RaceCourse();
        this.hud = hud;
        this.resultScreen = resultScreen;
        cars = new Driver[4];
        for (int i = 0; i < 4; i++)
            cars[i] = new Driver(this);
        rankedKarts = new Car[4];
        arrow = new Camera2();
        random = new Random();

        kartPool = new Vector();
        this.context = context;
        this.terrain = terrain;
        startPoint = new Vec2();
        focusCar = null;
        swapCooldown = 0;
        countdown = -1;
        finishDelay = -1;
        
        GameEngine.preloadTrack(5);
        GameEngine.preloadTrack(1);
        GameEngine.preloadTrack(6);
        GameEngine.preloadTrack(7);
    }
    
    public RaceCourse getTrack() {
        return track;
    }
    
    /**
     * Modes 5, 8 and 9 pass firstLoad false to the course, and modes 5 and 9 always use spawn type
     * 1. Mode 5 also takes its step count from level.scriptStep. Mode 3 builds no course at all.
     */
    public void loadResource(String resourceName, Level level) { 
      byte spawnType;
      boolean firstLoad = true;
      int index = 0;

        switch (mode) {
            case 5:
                firstLoad = false;
                spawnType = 1;
                nitroCharges = level.scriptStep;
                break;
            case 8:
                firstLoad = false;
                spawnType = level.spawnTerrain;
                break;
            case 9:
                firstLoad = false;
                spawnType = 1;
                break;
            default:
                spawnType = level.spawnTerrain;
                break;
        }

        GameEngine.logDebug("Gamemode initialized");
        switch (mode) {
            case 3:
                break;
            default:
                // Without a resource name, a course is generated from the centre of the terrain,
                // starting along +x with length 35000.
                if (resourceName == null) {
                    Vec2 direction = new Vec2(4096, 0);
                    GameEngine.normalizeVec2(direction);
                    GameEngine.logDebug("Gamemode direction set");
                    track.build(new Vec2(terrain.getScaledSize() >> 1, terrain.getScaledSize() >> 1), direction, 35000, spawnType, terrain, firstLoad);
                    GameEngine.logDebug("Gamemode racecourse created");
                } else {
                    track.load(resourceName, terrain, firstLoad);
                    GameEngine.logDebug("Gamemode racecourse loaded");
                    // Only a loaded course turns the checkpoint props to face along the track.
                    assignPositions();                    
                }
                track.setLapLimit(level.spawnFlag);
                GameEngine.logDebug("Gamemode racecourse initialized");
                arrow.setEnabled(true);
                GameEngine.logDebug("Gamemode arrow initialized");
                break;
        }
        // Stored last; spawnRacers, initRound and the scoring all read settings, so they must not
        // run before this.
        this.settings = level;
    }
    
    /**
     * For vehicles whose data field 4 is 1, the yaw becomes the negated heading sign of the
     * adjacent track segment plus the data field 5 offset. findNodeSide packs two node indices,
     * high byte first: 0x0305 gives nodes 3 and 5. One pooled vector is reused across the loop and
     * released once.
     */
    private void assignPositions() {
        Vehicle[] vehicles = Level.propLoader.getVehicles();
        Vec2 pos = GameEngine.borrowVec2();
        for (int i = 0; i < vehicles.length; i++) {
            if (vehicles[i] != null) {
                int vehicleType = vehicles[i].getModelIndex();
                boolean checkpoint = ResourceCache.getValue(3, vehicleType, 4) == 1;
                if (checkpoint) {
                    int node = track.findNodeSide(vehicles[i].getBodyPos());
                    if (node != -1) {
                        int nodeA = node >> 8;
                        int nodeB = node & 0xFF;
                
                        app.race.Car carA = track.getNodeOrNull(nodeA);
                        pos.set(track.getNodeOrNull(nodeB).getPosition());
                        pos.subtract(carA.getPosition());
                        pos.normalize();
                        int offset = -Collision.headingOf(pos.x, pos.y);
                        int extra = ResourceCache.getValue(3, vehicleType, 5);
                        vehicles[i].setYaw(offset + extra);
                    }
                }
            }
        }
        GameEngine.releaseVec2(pos);
    }
    
    /**
     * Returns the first slot, in current array order, whose car is player-controlled, or null if
     * there is none.
     */
    private Driver findActiveCar() {
        for (int i = 0; i < 4; i++)
        if (cars[i].session != null && cars[i].session.isPlayerControlled())
            return cars[i];
        return null;
    }

    /**
     * A player car crossing resets every course node; only mode 6 goes on to the elimination
     * check.
     */
    void checkFinish(Driver d1) {
        if (d1.session.isPlayerControlled()) {
            track.resetAll();
        }
        switch (mode) {
            case 6:
                handleLapPassed(d1);
                break;
            default:
                
                break;
        }
    }
 
    /**
     * Elimination: when the driver ranked just ahead of the last remaining place passes here with
     * a path index above 0, the last-ranked car drops out. With 4 racers left, the driver at rank
     * index 2 triggers it (2 + 1 == 4 - 1) and rankedKarts[3] goes. If that car is the player's,
     * or only one racer is left, the round ends.
     */
    private void handleLapPassed(Driver d1) {
        if (d1.session.getInputValue() + 1 == racersLeft - 1 && Driver.getPathIndexOf(d1) > 0) {
            Car p1 = rankedKarts[racersLeft - 1];
            racersLeft--;
            if (p1.isPlayerControlled())
                track.setSelectedIndex(5);
            else {
                p1.setActive(false);
                if (racersLeft == 1) 
                    track.setSelectedIndex(5);
            }
        }        
    }
 
    /**
     * Points every used slot at the same checkpoint.
     */
    void setPath(app.race.Car car) {
        for (int i = 0; i < carCount; i++)
            cars[i].car = car;
    }
 
    /**
     * Reads the finished flag of the driver ranked at index.
     */
    private boolean isEliminated(int index) {
        return buildResult(rankedKarts[index]).finished;
    }

    /**
     * Aims the arrow from the player's anchor to its current checkpoint; the checkpoint's 2D y
     * pairs with the 3D z.
     */
    private void updateArrow() {
        Driver active = findActiveCar();
        if (active != null) {
            Vec3 pos = active.session.getCarBody().getAnchor();
            app.race.Car car = active.car;
            if (car != null)
                arrow.setOffset(car.getPosition().x - pos.x, 0, car.getPosition().y - pos.z);
        }
     }
    
    /**
     * Order matters here: drivers move first, then sortCars reranks from this frame's positions
     * before the arrow and input checks. Once the state is 5, the first call arms finishDelay at
     * 30, and finishRound runs 30 calls later or when key 13 is pressed; -1 means not armed.
     * Returning 5 there also skips setNodeState for that frame.
     */
    private int updateRace(int delta, KeyInput keys) {
        for (int i = 0; i < cars.length; i++)
            cars[i].update(delta);
        sortCars();
        updateArrow();
        checkInput(keys);
        if (track.getSelectedIndex() == 5) {
            if (this.finishDelay < 0) {
                this.finishDelay = 30;
            } else {
                this.finishDelay--;
                if (this.finishDelay <= 0 || keys.isPressed(13)) {
                    this.finishDelay = -1;
                    finishRound(keys);
                    return 5;
                }
            }
        }
        // Node state only advances when a player car is present.
        Driver active = findActiveCar();
        if (active != null)
            track.setNodeState(delta, active.session);
        return 0;
    }
 
    /**
     * Mode 8: while racing, countdown drains by delta and ends the round at 0 or below. For
     * example, 60 seconds gives 60000, which lasts 1500 frames at a delta of 40.
     */
    private int updateCountdown(int delta, KeyInput keys) {
        if (track.getSelectedIndex() == 1) {
            countdown -= delta;
            if (countdown <= 0)
                track.setSelectedIndex(5);
        }
        return updateRace(delta, keys);
    }
    
    /**
     * Mode 9: the same time limit, plus draining the swap cooldown; the arrow shows unless the
     * player's own car has the focus.
     */
    private int updateChase(int delta, KeyInput keys) {
        if (track.getSelectedIndex() == 1) {
            countdown -= delta;
            if (countdown <= 0) 
                track.setSelectedIndex(5);
        }

        if (swapCooldown > 0)
            swapCooldown -= delta;
        arrow.setEnabled(focusCar == null || !focusCar.session.isPlayerControlled());
        return updateRace(delta, keys);
    }
    
    /**
     * Mode 5, which needs a player car. While racing, each time raceTimer passes
     * settings.scriptIndex times 1000 with a step left, the timer restarts and the course receives
     * the heading of the player's flattened facing. With no steps left, the round ends. For
     * example, scriptIndex 5 with 3 steps spends them at about 5000, 10000 and 15000, and the
     * fourth expiry ends the round.
     */
    private int updateTimeTrial(int delta, KeyInput keys) {
        Driver active = findActiveCar();
        if (track.getSelectedIndex() == 1) {
            raceTimer += delta;
            if (raceTimer > settings.scriptIndex * 1000) {
                if (nitroCharges > 0) {
                    this.raceTimer = 0;
                    Vec3 velocity = GameEngine.copyVec3(active.session.getCarBody().getAxisX());
                    velocity.y = 0;
                    velocity.normalize();
                    int side = Collision.headingOf(velocity.x, velocity.z);
                    track.setNodeRate(0, side);
                    GameEngine.releaseVec3(velocity);
                    
                    nitroCharges--;
                } else {
                    track.setSelectedIndex(5);
                }
            }
        }
        // The arrow appears only when the driver's distance exceeds the fog distance.
        arrow.setEnabled(active.distance > Level.getFogDistance());
        return updateRace(delta, keys);
    }
  
    /**
     * Arms the start meter and enters phase 2; initRound calls this as its last step.
     */
    public void resetRace() {
        boostMeter = 3200;            
        track.setSelectedIndex(2);
    }
    
    /**
     * Runs on every frame of phase 2, then keeps draining the meter after the start until it
     * reaches -1000; drawBoostMeter reads that tail.
     */
    private void updateBoost(int delta) {
        if (track.getSelectedIndex() != 2) {
            if (boostMeter <= -1000)
                return;
        }

        boostMeter -= delta*2;
        // holding a key just before the start earns a stronger boost
        if (!boostReady && boostMeter <= 150 && boostMeter > 0) {
            boolean allowed = KeyInput.instance.isDown(2) || KeyInput.instance.isDown(0);
            if (allowed) {
                GameEngine.logDebug("initial boost is possible");
		boostReady = true;
            }
        }

        // Snaps the meter to exactly 0 when less than one step remains, so the equality test below
        // can fire. With delta 35 (a step of 70), 3200 minus 45 steps leaves 50, which is below
        // one step and becomes 0 on that same frame.
        if (Math.abs(boostMeter) - 2*delta < 0)
            boostMeter = 0;
        // The start: the phase becomes 1 and every car gets its launch speed. Only slot 0 can get
        // strongBoost, and only if the key is still held at this moment.
        if (boostMeter == 0) {
            track.setSelectedIndex(1);
            for (int i = 0; i < carCount; i++) {
                if (i == 0 && boostReady && (KeyInput.instance.isDown(2) || KeyInput.instance.isDown(0))) { 
                    cars[i].session.getDriver().setSpeed(strongBoost);
                    GameEngine.logDebug("Applying extra boost");
                } else { 
                    cars[i].session.getDriver().setSpeed(normalBoost);
                }
            }
            boostReady = false;
        }
    }

    /**
     * Four bands of 1000 choose a different base and marker argument for image 25, and the marker
     * rises stepPx for every 100 below the top of its band. For example, a meter of 1500 gives
     * step 11 - 5 = 6, drawn 120 pixels above baseY. Values above 3000 draw nothing.
     */
    private void drawBoostMeter() {
        if (track.getSelectedIndex() == 0)
            return;
        // After the start, the meter is hidden once it has run down to -1000.
        if (track.getSelectedIndex() != 2 && boostMeter <= -1000)
            return;
        int centerX = GameEngine.getScreenWidth() >> 1;
        int baseY = 80;
        int margin = 3;
        int stepPx = 20;

        if (boostMeter <= 0 && boostMeter > -1000) {
            GameEngine.drawImageRegion(ResourceCache.getImage(25), centerX, baseY, margin, 3, 4);
            int step = 11 - ((boostMeter+1000)/100);
            GameEngine.drawImageRegion(ResourceCache.getImage(25), centerX, baseY - step*stepPx, margin, 2, 4);
        } else if (boostMeter <= 1000) {
            GameEngine.drawImageRegion(ResourceCache.getImage(25), centerX, baseY, margin, 2, 4);
            int step = 11 - (boostMeter/100);
            GameEngine.drawImageRegion(ResourceCache.getImage(25), centerX, baseY - step*stepPx, margin, 1, 4);
        } else if (boostMeter <= 2000) {
            GameEngine.drawImageRegion(ResourceCache.getImage(25), centerX, baseY, margin, 1, 4);
            int step = 11 - ((boostMeter-1000)/100);
            GameEngine.drawImageRegion(ResourceCache.getImage(25), centerX, baseY - step*stepPx, margin, 0, 4);
        } else if (boostMeter <= 3000) {
            GameEngine.drawImageRegion(ResourceCache.getImage(25), centerX, baseY, margin, 0, 4);
        }
    }

    /**
     * Acts only on the first level: it sets the HUD icons, adds flag 8 and marks the round
     * retired.
     */
    private int retireRace(int flags) {
        if (Level.indexOf(settings) == 0) {
            hud.setIcons(5, -1);
            flags |= 8;
            retired = true;
            if (GameEngine.isAnyPlaying())
                return flags;
            }

        return flags;
    }
    
    /**
     * Retires only in phase 0, and only once per round.
     */
    public int checkIdle() {
        int flags = 0;
        if (track.getSelectedIndex() == 0 && !retired) {
            flags = retireRace(flags);
            }
        return flags;
    }
    
    /**
     * Per-frame entry point. The start meter runs in every mode, including mode 3, which has no
     * other update. The mode update returns 5 on the frame the round finishes, ORed with the flags
     * from checkIdle.
     */
    public int processInput(int delta, KeyInput keys) {
        int flags = checkIdle();
        updateBoost(delta);
        switch (mode) {
            case 3:
                break;
            case 5:
                flags |= updateTimeTrial(delta, keys);
                break;
            case 8:
                flags |= updateCountdown(delta, keys);
                break;
            case 9:
                flags |= updateChase(delta, keys);
                break;
            default:
                flags |= updateRace(delta, keys);
                break;
        }
        return flags;
    }
    
    /**
     * Locked key 1 or forceFinish moves the round to phase 5; updateRace then finishes it after
     * its delay.
     */
    private void checkInput(KeyInput keys) {
        if (keys.isLocked(1) || forceFinish)
            track.setSelectedIndex(5);
    }
    
    /**
     * index is the player's rank and value its score. The first switch turns them into a score:
     * the rank in mode 0, where last place fails at once; in mode 7, where only rank 0 counts, the
     * value scaled down by the opponent's progress; otherwise the value itself. Mode 7 example:
     * progress 1024 and value 8000 give (3072 * 8000) >> 12 = 6000.
     */
    private int computePlace(int index, int value, int count) {
        int score = 0;
        switch (mode) {
            case 0:
                if (index == count - 1) {
                    GameEngine.playTrack(0, true);
                    return -1;
                }
                score = index;
                break;
            case 7: 
                if (index > 0)
                    return -1;
                Driver opponent = cars[0].session.isPlayerControlled() ? cars[1] : cars[0];
                score = ((4096 - opponent.progress)*value) >> 12;
                break;
            default:
                score = value;
                break;
        }
        int place = -1;
        // Modes 1, 5, 7, 8 and 9 reward high scores and the rest reward low ones. spawnPoints[2]
        // is the bar for any place, [1] and [0] the bars for better places, and -1 means no place.
        // For example, a lower-is-better mode with bars 0, 1 and 2 turns rank 1 into place 1.
        switch (mode) {
            case 1:
            case 5:
            case 7:
            case 8:
            case 9:
                if (score >= settings.spawnPoints[2]) {
                    settings.updateEvents(resultScreen.isModal(), false);
                    place = 2;
                    if (score >= settings.spawnPoints[0]) {
                        place = 0;
                    } else if (score >= settings.spawnPoints[1])
                        place = 1;
                } else {
                    GameEngine.playTrack(0, true);
                }
                break;
            default:
                if (score <= settings.spawnPoints[2]) {
                    GameEngine.playTrack(2, true);
                    settings.updateEvents(resultScreen.isModal(), false);
                    place = 2;
                    if (score <= settings.spawnPoints[0]) {
                        place = 0;
                    } else if (score <= settings.spawnPoints[1])
                        place = 1;
                } else {
                    GameEngine.playTrack(0, true);
                }
                break;
        }
        return place;
    }
    
    /**
     * Selection sort of the slots themselves by descending score, moving Driver objects within
     * cars; equal scores keep their order. Scores 5, 9, 7 become 9, 5, 7 and then 9, 7, 5. Returns
     * the player's new slot, or 0 when no slot holds the player's car.
     */
    private int rankCars(int[] ids, long[] scores) {
        int leader = 0;
        for (int i = 0; i < carCount; i++) {
            long best = cars[i].getScore();
            int bestIndex = -1;
            for (int other = i + 1; other < carCount; other++) {
                if (cars[other].getScore() > best) {
                    best = cars[other].getScore();
                    bestIndex = other;
                }
            }
            if (bestIndex != -1) {
                Driver tmp = cars[bestIndex];
                cars[bestIndex] = cars[i];
                cars[i] = tmp;
            }

            ids[i] = cars[i].session.getClassId();
            scores[i] = cars[i].getScore();
            if (cars[i].session.isPlayerControlled())
                leader = i;
        }
        return leader;
    }
    
    /**
     * Uses the order sortCars already left; only drivers flagged finished report a score, and the
     * others get -1.
     */
    private int rankKarts(int[] ids, long[] scores) {
        int leader = 0;
        for (int i = 0; i < carCount; i++) {
            if (rankedKarts[i].isPlayerControlled()) {
                leader = i;
            }
            ids[i] = rankedKarts[i].getClassId();
            scores[i] = isEliminated(i) ? buildResult(rankedKarts[i]).getScore() : -1;
        }
        return leader;
    }
    
    /**
     * Needs two cars. Only rank 0 gets a score: when it is the player's, the score is scaled as in
     * mode 7 of computePlace; otherwise it is the gap, the other's score minus its own.
     */
    private int rankDuel(int[] ids, long[] scores) {
        int leader = 0;
        for (int i = 0; i < carCount; i++) {
            if (rankedKarts[i].isPlayerControlled())
                leader = i;
            ids[i] = rankedKarts[i].getClassId();
            if (i == 0) {
                Driver self = buildResult(rankedKarts[i]);
                Driver other = buildResult(rankedKarts[1 - i]);
                if (rankedKarts[i].isPlayerControlled())
                    scores[i] = ((4096 - other.progress) * ((int) self.getScore())) >> 12;
                else
                    scores[i] = other.getScore() - self.getScore();
            } else
                scores[i] = -1;
        }
        return leader;
    }

    private int computeRanking(int[] ids, long[] scores) {
          switch (mode) {
              case 7: 
                  return rankDuel(ids, scores);  
              case 5: 
              case 8:
              case 9:
                  return rankCars(ids, scores);
              default:
                  return rankKarts(ids, scores);
          }
    }
    
    /**
     * Modes 8 and 9 pass false for the ranking flag to the result screen.
     */
    private boolean showsRanking() {
        switch (mode) {
            case 8: 
            case 9:
                return false;
        }
        return true;
    }
    
    /**
     * Decides whether score beats the stored time mark; -1 means none is stored yet. Modes 1,
     * 5, 8 and 9 keep the higher value, and 0, 2 and 7 the lower. Mode 6 keeps the lower only with
     * place 0, and other modes never replace it.
     */
    private boolean canPass(int score, int bound, int place) {
        if (bound == -1)
            return true;
        switch (mode) {
            case 6:
                if (score < bound && place == 0)
                    return true;
                break;
            case 0:
            case 2:
            case 7:
                if (score < bound)
                    return true;
                break;
            case 1:
            case 5:
            case 8:
            case 9:
                if (score > bound)
                    return true;
                break;
        }
        return false;
    }
    
    /**
     * Needs a player car for its score. Steps run in order: rank, adjust progress, place, then
     * save and show. A forced finish sets the rank and place to 0.
     */
    private void finishRound(KeyInput keys) {
        int[] ids = new int[carCount];
        long[] scores = new long[carCount];
        int leader = computeRanking(ids, scores);
        Driver self = findActiveCar();
        int score = (int) self.getScore();
        if (keys.isLocked(1) || forceFinish)
            leader = 0;

        // Outside the modal result screen, finishing in the top three and ahead of at least one
        // opponent clears progress; otherwise progress grows by 1. With two opponents (clampFlag
        // 2), ranks 0 and 1 clear it and rank 2 raises it.
        if (!resultScreen.isModal())
        if (leader <= 2 && leader < settings.clampFlag) {
            settings.setProgress((byte) 0);
        } else {
            GameEngine.logDebug("lost level! (" + (settings.getProgress() + 1) + ")");
            settings.setProgress((byte) (settings.getProgress() + 1));
        } 
        
        int place = computePlace(leader, score, carCount);
        if (keys.isLocked(1) || forceFinish) {
            place = 0;
            settings.updateEvents(resultScreen.isModal(), true);
}
        String description = null;
        GameEngine.clearScratch(-1);
        if (!resultScreen.isModal()) {
            // The description is built only the first time any place is earned, while minRank is
            // still -1.
            if (settings.getMinRank() == -1 && place != -1) {
                description = settings.buildDescription(GameEngine.scratch);
            }
            settings.setMinRank(place);
            // canPass decides whether the time mark is replaced; everything is then saved.
            if (canPass(score, settings.getTimeMark(), place))
                settings.setTimeMark(score);
            Level.save(); 
        }          
        resultScreen.showOptions(ids, scores, place, leader, showsRanking(), description, GameEngine.scratch[0]);
        resultScreen.restoreState();
        // Unlocks key 1 so the lock does not end the next round at once.
        if (keys.isLocked(1))
            keys.unlock(1);
        System.gc();
    }
    
    /**
     * Mode 9 ranking: bubble sort by descending score until a pass makes no swap. A driver with no
     * positive score is ranked last. For example, scores 30, 10, 0, 0 with four cars give ranks 0,
     * 1, 3, 3.
     */
    private void sortByDistance() {
        boolean running;
        do {
            running = false;
            for (int i = 0; i < carCount - 1; i++) {
                Driver driverA = buildResult(rankedKarts[i]);
                Car carA = rankedKarts[i];
                Driver driverB = buildResult(rankedKarts[i + 1]);
                Car carB = rankedKarts[i + 1];
                int distA = (int) driverA.getScore();
                int distB = (int) driverB.getScore();
                if (distB > distA) {
                    rankedKarts[i] = carB;
                    rankedKarts[i + 1] = carA;
                    running = true;
                }
            }
        } while (running);
        
        for (int i = 0; i < carCount; i++) {
           Driver driver = buildResult(rankedKarts[i]);
           rankedKarts[i].setInputValue(driver.getScore() > 0 ? i : carCount - 1);            
        }
    }
    
    /**
     * First recomputes each driver's progress from its steps, distance and lap limit, then bubble
     * sorts by that progress; ranks follow the final order, from 0 to carCount - 1.
     */
    private void sortByScore() {
        for (int i = 0; i < carCount; i++) {
            if (rankedKarts[i] != null) {
                Driver driver = buildResult(rankedKarts[i]);
                int distance = driver.distance;
                int steps = driver.steps;
                driver.progress = track.computeProgress(steps, distance, settings.spawnFlag);        
            }
        }
        
        boolean running;
        do {
            running = false;
            for (int i = 0; i < carCount - 1; i++) {
                Driver driverA = buildResult(rankedKarts[i]);
                Car carA = rankedKarts[i];
                Driver driverB = buildResult(rankedKarts[i + 1]);
                Car carB = rankedKarts[i + 1];
                int progressA = driverA.progress;
                int progressB = driverB.progress;
                if (progressB > progressA) {
                    rankedKarts[i] = carB;
                    rankedKarts[i + 1] = carA;
                    running = true;
                }
            }
        } while (running);
        
        for (int i = 0; i < carCount; i++)
            rankedKarts[i].setInputValue(i);
    }
    
    /**
     * Mode 5 leaves rankedKarts in the order it already has.
     */
    private void sortCars() {
        switch (mode) {
            case 9: 
                sortByDistance();
                break;
            case 5:
                break;
            default:
                sortByScore();
                break;
        }
    }
        
    /**
     * Hands the car's checkpoint to the course with flags that depend on the mode; mode 9 draws
     * the focus marker instead.
     */
    public void updateCar(CarController controller, Car car, int viewX, int viewZ, long distanceSq) {
        switch (mode) {
            case 3:
                break;
            case 8:
                track.updateCarDetail(buildResult(car).car, controller, viewX, viewZ, distanceSq, true, true);
                break;
            case 9:
                drawFocusMarker();
                break;
            default:
                track.updateCarDetail(buildResult(car).car, controller, viewX, viewZ, distanceSq, false, true);
                break;
        }
    }
    
    /**
     * Mode 9 passes true as the last flag only while a focus swap is cooling down.
     */
    public void prepareCar(CarController controller, Car car) {
        switch (mode) {
            case 3:
                break;
            case 8:
                track.updateCarOnTrack(buildResult(car).car, controller, true, true);
                break;
            case 9: 
                track.updateCarOnTrack(buildResult(car).car, controller, true, swapCooldown > 0);
                break;
            default:
                track.updateCarOnTrack(buildResult(car).car, controller, false, true);
                break;
        }
    }
    
    /**
     * Needs a player car. All branches pass the same readings except for the second argument,
     * which is false only in mode 3, and the fifth, which shows countdown instead of the score in
     * modes 8 and 9. The rank shown is 1-based, and the field size is the number of opponents plus
     * one. Modes not listed draw no HUD.
     */
    public void paintRace(Graphics graphics) {
        Driver active = findActiveCar();
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
                hud.render(graphics, true, 
                        active.session.getCarBody().updateSmoothedLoad(),
                        active.session.getDriver().getSpeed(),
                        active.session.getTopSpeed(), 
                        active.getScore(), 
                        active.session.getDriver().isAutoThrottle(), 
                        Driver.getPathIndexOf(active),  
                        settings.spawnFlag,
                        1 + active.session.getInputValue(),
                        settings.clampFlag + 1,
                        active.session.getWasHit(),
                        active.session.getDriver().isStopped(), active.session.isDriverSettled()); 
                break;
            case 3:
                hud.render(graphics, false, 
                        active.session.getCarBody().updateSmoothedLoad(),
                        active.session.getDriver().getSpeed(),
                        active.session.getTopSpeed(), 
                        active.getScore(), 
                        active.session.getDriver().isAutoThrottle(), 
                        Driver.getPathIndexOf(active),  
                        settings.spawnFlag,
                        1 + active.session.getInputValue(),
                        settings.clampFlag + 1,
                        active.session.getWasHit(),
                        active.session.getDriver().isStopped(), active.session.isDriverSettled()); 
                break;
            case 8:
            case 9:
                hud.render(graphics, true, 
                        active.session.getCarBody().updateSmoothedLoad(),
                        active.session.getDriver().getSpeed(),
                        active.session.getTopSpeed(), 
                        countdown, 
                        active.session.getDriver().isAutoThrottle(), 
                        Driver.getPathIndexOf(active),  
                        settings.spawnFlag,
                        1 + active.session.getInputValue(),
                        settings.clampFlag + 1,
                        active.session.getWasHit(),
                        active.session.getDriver().isStopped(), active.session.isDriverSettled()); 
                break;            
        }
    }
    
    /**
     * Renders only while racing and never in mode 3; the frame is cleared after the arrow renders.
     */
    public void drawArrow(int heading, CarController controller, int index, boolean followImmediately, boolean resetFollowing) {
        switch (mode) {
            case 3:
                
                break;
            default:
                if (track.getSelectedIndex() == 1) { 
                    arrow.render(heading, controller, followImmediately, resetFollowing);
                    SceneRenderer.clearFrame();
                }
                break;
        }
    }
    
    /**
     * Mode 3 gets the HUD and a plain map; the other modes add the start meter and the course
     * minimap.
     */
    public void paintScene(int x, int y, Graphics graphics, int frame) {
        switch (mode) {
            case 3:
                paintRace(graphics);
                hud.minimap.drawMap(graphics, 0, 0);
                break;
            default:
                paintRace(graphics);
                drawBoostMeter();
                paintTrack(graphics);
                break;
        }
    }
        
    /**
     * Uses the player's checkpoint, or the node at index -1 if there is none; with neither, only
     * the plain map is drawn.
     */
    private void paintTrack(Graphics graphics) {
        Minimap map = hud.minimap;
        Driver active = findActiveCar();
        app.race.Car viewCar = active.car;
        if (viewCar == null)
            if ((viewCar = track.nodeWrapped(-1)) == null) {
                map.drawMap(graphics, 0, 0);
                return;
            }
           
        map.beginFrame(graphics, active.session);
        
        Vec2 nodePos = track.getNodeOrNull(0).getPosition();
        Vec3 activePos = active.session.getCarBody().getAnchor();
        long dx = Math.abs(nodePos.x - activePos.x);
        long dy = Math.abs(nodePos.y - activePos.z);

        // Beyond viewRadius from the first node, the road and the markers are skipped.
        if ((dx*dx + dy*dy) > (long) viewRadius*viewRadius)
            return;
        // The trail from the start point is drawn only while the checkpoint is among the first
        // three nodes.
        if (track.indexOf(viewCar) < 3)
            map.drawTrail(startPoint, nodePos);
        map.drawRoad(track, viewCar, mode == 8);

        // Draws a marker for every other car that is active.
        for (int i = 0; i < carCount; i++) {
            if (cars[i] != active && cars[i].session.isActive()) 
                map.drawMarker(cars[i].session.getCarBody().getAnchor());
        }
        map.restoreClip();
    }

    /**
     * Resets the drivers and, except in mode 3, the course nodes, then ranks the cars from slot 3
     * down to slot 0. With cars in slots 0 and 1, rankedKarts starts with slot 1's car and then
     * slot 0's. It then records the start point, restores the counters and the time limit, and
     * ends with resetRace, so the phase finishes at 2.
     */
    private void initRound() {
        for (int i = 0; i < cars.length; i++)
            cars[i].reset();
        if (mode != 3)
            track.clearNodes();
        track.setSelectedIndex(0);
        int slot = 0;
        for (int i = 3; i >= 0; i--) {
            if (cars[i].session != null) {
                rankedKarts[slot] = cars[i].session;
                rankedKarts[slot].setInputValue(slot);
                slot++;
        }
        }
        Driver active = findActiveCar();
        if (active != null) {
            Vec3 pos = active.session.getCarBody().getAnchor();
            startPoint.set(pos.x, pos.z);
        }
        lapIndex = 0;
        racersLeft = carCount;
        focusCar = null;
        swapCooldown = 0;
        countdown = settings.countdownSeconds * 1000;
        resetRace();
    }
    
    /**
     * Round entry point: starts a fresh round, turns music on and clears retirement; the HUD icons
     * depend on whether the result screen is modal.
     */
    public void update() {
        initRound();
        RaceCourse.setMusicEnabled(true);
        this.retired = false; 
        if (resultScreen.isModal()) {
            hud.setIcons(23, -1);
            hud.resetFill();
        } else {
            hud.showDefaultIcons();
            hud.resetFill();
        }
    }
    
    /**
     * Finds the slot whose session is this exact Car object, or returns null. Most callers use the
     * result without a check, so the car must belong to a slot.
     */
    public Driver buildResult(Car car) {
        for (int i = 0; i < cars.length; i++)
        if (cars[i].session == car) {
            return cars[i];
        }       
        return null;
    }
    
    public boolean isRacing() {
        return track.getSelectedIndex() == 1;
    }
    
    public boolean isRoundOver() {
        return track.getSelectedIndex() == 5;
    }

    public boolean isLoaded() {
        return mode == 0;
    }

    public app.race.Car getCheckpoint(Car car) {
        return buildResult(car).car;
    }
    
    /**
     * Asks nodeWrapped for the index one before the car's checkpoint, so checkpoint 0 asks for -1.
     */
    public app.race.Car findPreviousCheckpoint(Car car) {
        return track.nodeWrapped(track.indexOf(buildResult(car).car) - 1);
    }
    
    /**
     * Finds the nearest other car in the x/z plane using GameEngine.octaNorm2; the first one found
     * wins a tie, and null comes back when no other car exists.
     */
    public Car nextRacer(Car car) {
        int best = -1;
        Car result = null;
        for (int i = 0; i < carCount; i++) {
            Car other = cars[i].session;
            if (car != other && other != null) {
                int dist = GameEngine.octaNorm2(car.getCarBody().getAnchor().x - other.getCarBody().getAnchor().x, 
                        car.getCarBody().getAnchor().z - other.getCarBody().getAnchor().z);

                if (best != -1 && dist >= best)
                    continue;

                best = dist;
                result = other;
            }
        }
        return result;
    }
    
    /**
     * Track nodes and startPoint shift by the same amount so they stay aligned.
     */
    public void shiftBy(int dx, int dy) {
        // Mode 3 has no course, so nothing moves.
        switch (mode) {
            case 3:
                break;
            default:
                track.setNodeValues(dx, dy);
                startPoint.x += dx;
                startPoint.y += dy;
                break;
        }
    }
    
    /**
     * The base class receives this mode's context, not the passed controller. src must hold five
     * cars, and all but the player's start in the pool. For each of clampFlag opponents, teamSlots
     * entries equal to the player are skipped, a fixed entry takes that car and removes it from
     * the pool, and -1 draws one at random. Because slot advances only on fixed entries, the first
     * -1 makes every later pick random. For example, player 0 with teamSlots 2, -1 gives src[2],
     * then one of src[1], src[3] or src[4].
     */
    public void spawnRacers(int playerIndex, Car[] dst, Car[] src, TerrainRenderer t, CarController l) {
        super.spawnRacers(playerIndex, dst, src, t, context);
        kartPool.removeAllElements();
        for (int i = 0; i < 5; i++)
        if (i != playerIndex)
            kartPool.addElement(src[i]);
        int slot = 0;
        for (int i = 0; i < settings.clampFlag; i++) {
            while (settings.teamSlots[slot] == playerIndex) 
                slot++;
            Car chosen;
            if (settings.teamSlots[slot] != -1) {
                chosen = src[settings.teamSlots[slot]];
                slot++;
                kartPool.removeElement(chosen);
            } else {
                int pick = GameEngine.randomBounded(random, kartPool.size());
                chosen = (Car) kartPool.elementAt(pick);
                kartPool.removeElementAt(pick);
            }
            dst[i + 1] = chosen;
            dst[i + 1].setPlayerControlled(false);
            // Each AI gets its own slot's driver along with slot 0's driver.
            AiDriver ai = new AiDriver(dst[i + 1], this, cars[i + 1], cars[0], context);
            dst[i + 1].setDriver(ai);
        }
        // carCount counts the slots that received a car; slots beyond the length of dst are
        // emptied.
        carCount = 0;
        for (int i = 0; i < cars.length; i++) {
            if (i < dst.length) {
                cars[i].session = dst[i];
            } else {
                cars[i].session = null; 
            }
            if (cars[i].session != null) {
                ++carCount;
                GameEngine.logDebug("V " + i + " = " + dst[i].getClassId());
            }                    
        }
        placeKarts(dst);
    }     
    
    /**
     * Mode 5 spaces the grid 70000 apart instead of 10000; mode 3 places no cars.
     */
    private void placeKarts(Car[] dst) {

        int spacing = 10000;
        switch (mode) {
            case 5: 
                spacing = 70000;
                break;
            default:
                break;
        }
        switch (mode) {
            case 3:
                break;
            default:
                Vec3 start = GameEngine.borrowVec3();
                Vec3 dir = GameEngine.borrowVec3();
                track.placeAtStart(start, dir, spacing);
                int heading = Collision.headingOf(dir.x, -dir.z);
                if (this.carCount > 1) {
                    Vec2 forward = GameEngine.borrowVec2();
                    Vec2 side = GameEngine.borrowVec2();
                    for (int i = 0; i < carCount; i++) {
                        forward.set(dir.x, dir.z);
                        side.set(-dir.z, dir.x);
                        int offA = Scene.offsets[i][0];
                        int offB = Scene.offsets[i][1];
                        // Grid position = start + offA along the side axis + offB along forward,
                        // in 12-bit fixed point, widened to long before the shift. With dir (4096,
                        // 0, 0), side is (0, 4096), so x gains offB and z gains offA.
                        int x = start.x + (int) (((long) offA * side.x + (long) offB * forward.x) >> 12);
                        int z = start.z + (int) (((long) offA * side.y + (long) offB * forward.y) >> 12);
                        // Each car is dropped 100 above the terrain.
                        int height = terrain.sampleHeight(x, z) + 100;
                        dst[i].reset(x, height, z, heading);
                    }
                    GameEngine.releaseVec2(side);
                    GameEngine.releaseVec2(forward);
                } else {
                    dst[0].reset(start.x, terrain.sampleHeight(start.x, start.z) + 100, start.z, heading);
                }
                GameEngine.releaseVec3(dir);
                GameEngine.releaseVec3(start);
                break;
            }
    }
    
    /**
     * Mode 9 only. When one colliding car is the focus, focus passes to the other; further swaps
     * are then blocked until updateChase drains the 2000 cooldown. Before any car holds the focus,
     * a collision passes nothing.
     */
    public void collide(Car p1, Car p2) {  
        switch (mode) {
            case 9: 
                if (swapCooldown <= 0 && focusCar != null) {
                    boolean flag = false;
                    if (focusCar.session == p1) { 
                        focusCar = buildResult(p2);
                        flag = true;
                    } else if (focusCar.session == p2) {
                        focusCar = buildResult(p1);
                        flag = true;
                    }
                    if (flag) {
                        swapCooldown = 2000;
                        // A swap that hands the focus to the player's car also calls
                        // checkSurface(0).
                        if (focusCar.session.isPlayerControlled())
                            focusCar.session.checkSurface(0);
                    }
                }
                break;
        }
    }    

    /**
     * Unless the result screen is modal, modes 0 and 7 lower the base priority by a third of the
     * progress, with 0 as the floor. For example, priorityNormal 5 and progress 7 give 5 - 2 = 3.
     * Mode 9 returns 3 while the player's car holds the focus.
     */
    public int getPriority() {
        switch (mode) {
            case 0:
            case 7:
                if (resultScreen.isModal())
                    return settings.priorityNormal;
                return Math.max(0, settings.priorityNormal - settings.getProgress()/3);
            case 9:
                if (focusCar != null && focusCar.session.isPlayerControlled())
                    return 3;
                return settings.priorityNormal;
            default:
                return settings.priorityNormal;
        }
    }
    
    /**
     * The parameter hides the mode field. Mode 9 allows nothing; otherwise the result is true when
     * the scene's level is 2 or the argument is 4.
     */
    public boolean isAllowed(int mode) {
        switch (this.mode) {
            case 9:
                return false;
        }
        return Level.scene.getLevel() == 2
                || mode == 4;
    }
    
    /**
     * Targets the focus car's anchor when that car is enabled or, with no focus car, the player's
     * checkpoint; the mesh is submitted 2000 above that point.
     */
    private void drawFocusMarker() {
        Vec3 target = GameEngine.borrowVec3();
        if (focusCar != null) {
            Car car = focusCar.session;
            if (car.isEnabled()) {
                target.set(car.getCarBody().getAnchor());
            }
        } else {
            Driver active = findActiveCar();
            if (active != null) {
                app.race.Car car = active.car;
                if (car != null)
                    car.fillPosition(target);
            }
        }
        viewPoint[0] = target.x;
        viewPoint[1] = target.y + 2000;
        viewPoint[2] = target.z;
        viewScale[0] = 1500;
        viewScale[1] = 2100;
        SceneRenderer.submitMesh(1, viewPoint, 0, viewScale, 1, false, null, null, 100);
        GameEngine.releaseVec3(target);
    }
    
    void onIdle() {
        
    }
        
    /**
     * Unloads the course; loadResource builds or loads it again.
     */
    public void reset() {
        track.unload();
    }

    /**
     * Respawns 128 above the terrain and returns the heading sign from the new position toward the
     * car's checkpoint, or in free drive the way the car was facing.
     */
    public int trackPosition(Car car, Vec3 pos) {
        Driver d1 = buildResult(car);
        if (mode == 3) {
            // Free drive builds no course: the car is set back upright where it stands, facing on.
            pos.set(car.getCarBody().getAnchor());
            pos.y = terrain.sampleHeight(pos.x, pos.z) + 128;
            Vec3 forward = GameEngine.copyVec3(car.getCarBody().getAxisX());
            forward.y = 0;
            forward.normalize();
            int heading = Collision.headingOf(forward.x, -forward.z);
            GameEngine.releaseVec3(forward);
            return heading;
        }
        // The heading from the respawn point toward the checkpoint uses the same negated-z form as
        // placeKarts.
        track.respawn(d1, pos, this.carCount > 1);
        pos.y = terrain.sampleHeight(pos.x, pos.z) + 128;
        Vec3 tmp = GameEngine.borrowVec3();
        d1.car.fillPosition(tmp);
        tmp.subtract(pos);
        tmp.y = 0;
        tmp.normalize();
        int side = Collision.headingOf(tmp.x, -tmp.z);
        GameEngine.releaseVec3(tmp);
        return side;
    }

}
