/*
 * Driver follows one racer through a course: it keeps the route node the racer is heading for, a
 * path index, lap state and a timer whose meaning depends on race.mode. update runs while the
 * session is active and the track's selected index allows play; the focus driver's node is pinned
 * to its car body, and when the body is in range of the node, applyMove finishes, advances to the
 * next node or applies the mode's own rule. updateTimer then counts up, down or not at all, and
 * getScore reports the result. reset restarts state in every mode except 3.
 */
package app.race;

import engine.GameEngine;
import engine.Vec2;
import graphics.Vec3;

public class Driver {
    /**
     * Engine-side racer whose body anchor is the world point compared against nodes.
     */
    public engine.Car session;
    /**
     * Node taken from race.track.getNextNode; the focus driver overwrites its position each
     * update, and finish sets it to null.
     */
    public Car car;
    /**
     * Counts down in mode 1, counts node hits in mode 8, and accumulates dt otherwise (in mode 9
     * only for the focus driver).
     */
    public long timer;
    public int steps;
    /**
     * octaNorm2 distance from the body anchor to the node, refreshed by isInRange and
     * advanceAlongPath.
     */
    public int distance;
    public int progress;
    public boolean finished;
    private int pathIndex;
    private final RaceMode race;

    public Driver(RaceMode race) {
        this.race = race;
        this.timer = 0L;
        this.steps = 0;
        this.progress = 0;
        this.finished = false;
        this.pathIndex = 0;
    }

    public int getPathIndex() {
        return this.pathIndex;
    }

    public long getScore() {
        // Mode 9 reports timer/100, so a timer of 12345 scores 123.
        switch (this.race.mode) {
            case 9:
                return this.timer / 100;
            default:
                return this.timer;
        }
    }

    public int getProgress() {
        return this.progress;
    }

    private void setCar(Car next) {
        this.car = next;
    }

    private void updateTimer(int dt) {
        // Mode 1 counts down and clamps at 0, switching the track's selected index to 5 for a
        // player; modes 5 and 8 leave the timer alone here because applyMove changes it.
        switch (this.race.mode) {
            case 1:
                this.timer -= dt;
                if (this.timer < 0) {
                    this.timer = 0L;
                    if (this.session.isPlayerControlled()) {
                        this.race.track.setSelectedIndex(5);
                        return;
                    }
                    return;
                }
                return;
            case 5:
            case 8:
                return;
            case 9:
                if (this.race.focusCar == this) {
                    this.timer += dt;
                    return;
                }
                return;
            default:
                this.timer += dt;
                return;
        }
    }

    private void finish() {
        // Clearing car stops further updates for this driver, since update skips all work while
        // car is null.
        this.distance = 0;
        if (this.session.isPlayerControlled()) {
            this.race.track.setSelectedIndex(5);
            this.session.getDriver().getTracker().consumeBoost();
        }
        this.race.lapIndex++;
        this.finished = true;
        setCar(null);
    }

    private void advanceAlongPath() {
        // Reaching the node at track index 1 counts as passing the start: the race checks for a
        // finish and pathIndex grows, with the sound cue skipped while pathIndex is still 0. The
        // next node and the distance to it follow, and setTimeLimit(false) adds mode-1 time for
        // that distance.
        if (this.race.track.indexOf(this.car) == 1) {
            this.race.checkFinish(this);
            if (this.session.isPlayerControlled() && this.pathIndex != 0) {
                GameEngine.playTrack(5, true);
            }
            this.pathIndex++;
        }
        setCar(this.race.track.getNextNode(this.car, this.pathIndex));
        Vec3 g1 = this.session.getCarBody().getAnchor();
        Vec2 c = this.car.getPosition();
        this.distance = GameEngine.octaNorm2(g1.x - c.x, g1.z - c.y);
        if (this.session.isPlayerControlled()) {
        }
        setTimeLimit(0 != 0);
    }

    private void claimSlot() {
        // Only the first mode-9 driver to reach its node takes focus; later callers leave focus
        // and the 2000 cooldown as they are.
        if (this.race.focusCar == null) {
            this.race.focusCar = this;
            this.race.swapCooldown = 2000;
        }
    }

    private void applyMove(int dt) {
        // Runs only when the body is in range of the node.
        if (this.session.isPlayerControlled() && !this.race.track.isCrossingLine(this.car, this.pathIndex)) {
            this.race.onIdle();
        }
        switch (this.race.mode) {
            case 5:
                this.timer += dt;
                return;
            case 8:
                this.timer++;
                // Mode 8 picks a random node relative to the current one and hands it to the race
                // as the new path.
                Car prev = this.race.track.getRandomNode(this.car);
                this.race.setPath(prev);
                return;
            case 9:
                claimSlot();
                return;
            default:
                if (this.session.isPlayerControlled()) {
                    this.car.applyBrake();
                }
                // A crossing finishes the race and any other arrival moves to the next node; steps
                // counts both.
                if (this.race.track.isCrossingLine(this.car, this.pathIndex)) {
                    finish();
                } else if (this.race.track != null) {
                    advanceAlongPath();
                }
                this.steps++;
                return;
        }
    }

    private boolean isInRange() {
        // Always refreshes distance first. Modes 8 and 9 need only a distance below the fog
        // distance; other modes also need isPathClear on the node, which rejects only a moving
        // player-controlled node whose motion does not point toward the anchor.
        Vec3 g1 = this.session.getCarBody().getAnchor();
        Vec2 c = this.car.getPosition();
        switch (this.race.mode) {
            case 8:
            case 9:
                this.distance = GameEngine.octaNorm2(g1.x - c.x, g1.z - c.y);
                return this.distance < Level.getFogDistance();
            default:
                this.distance = GameEngine.octaNorm2(g1.x - c.x, g1.z - c.y);
                boolean clear = this.car.isPathClear(g1.x, g1.z);
                if (clear && this.distance < Level.getFogDistance()) {
                    return true;
                }
                return false;
        }
    }

    public void update(int dt) {
        if (this.session != null && this.session.isActive()) {
            boolean paused;
            if (this.race.mode != 0) {
                // Play runs only at selected index 1, or in mode 0 also at 5; any other index
                // freezes the driver.
                paused = this.race.track.getSelectedIndex() != 1;
            } else {
                paused = (this.race.track.getSelectedIndex() == 1 || this.race.track.getSelectedIndex() == 5) ? false : true;
            }
            if (paused) {
                return;
            }
            if (this.car != null) {
                Vec3 g1 = this.session.getCarBody().getAnchor();
                if (this.race.focusCar == this) {
                    // The focus driver's node follows the body, and its speed is clamped to 0..60%
                    // of top speed.
                    this.car.setPosition(g1.x, g1.z);
                    if (!this.session.isDriverSettled()) {
                        // With top speed 200 the cap is 12000/100 = 120.
                        int speed = GameEngine.clamp(this.session.getDriver().getSpeed(), 0, (this.session.getTopSpeed() * 60) / 100);
                        this.session.getDriver().setSpeed(speed);
                    }
                }
                if (isInRange()) {
                    applyMove(dt);
                }
                // The state is tested again because applyMove may have finished the race or
                // changed the selected index, and the timer must not run after that.
                if (this.race.mode != 0 ? this.race.track.getSelectedIndex() != 1 || this.finished : (this.race.track.getSelectedIndex() != 1 && this.race.track.getSelectedIndex() != 5) || this.finished) {
                    return;
                }
                updateTimer(dt);
            }
        }
    }

    public void reset() {
        // Mode 3 keeps all progress. Other modes restart from the track's first node and, in mode
        // 1, set the timer to 5000 through setTimeLimit(true).
        switch (this.race.mode) {
            case 3:
                return;
            default:
                this.pathIndex = 0;
                setCar(this.race.track.getNextNode(null, 0));
                this.timer = 0L;
                this.distance = 0;
                this.steps = 0;
                this.finished = false;
                this.progress = 0;
                setTimeLimit(true);
                return;
        }
    }

    private void setTimeLimit(boolean assign) {
        // Acts only in mode 1 with a session. Otherwise it adds time in proportion to the distance
        // to the new node at multiplier/2048 per unit: a node 20480 away at tier 0 adds 20480 *
        // 300 / 2048 = 3000, and tiers outside 0..4 add nothing.
        if (this.race.mode != 1 || this.session == null) {
            return;
        }
        if (assign) {
            this.timer = 3000 + 2000;
            return;
        }
        Vec3 g1 = this.session.getCarBody().getAnchor();
        int dx = this.car.getPosition().x - g1.x;
        int dz = this.car.getPosition().y - g1.z;
        int multiplier = 0;
        switch (this.race.settings.tier) {
            case 0:
                multiplier = 300;
                break;
            case 1:
                multiplier = 280;
                break;
            case 2:
                multiplier = 150;
                break;
            case 3:
                multiplier = 120;
                break;
            case 4:
                multiplier = 120;
                break;
            default:
                break;
        }
        // The long cast keeps distance times multiplier from overflowing int.
        this.timer += ((long) GameEngine.octaNorm2(dx, dz) * multiplier) / 2048L;
    }

    static int getPathIndexOf(Driver d1) {
        return d1.pathIndex;
    }
}
