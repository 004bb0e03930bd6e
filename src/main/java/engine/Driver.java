package engine;

import app.race.KeyInput;
import app.race.Scene;

public abstract class Driver {
    protected int score;
    protected int laps;
    protected boolean finishedFlag;
    protected boolean stoppedFlag;
    protected GameMode tracker;
    protected Car car;
    protected Scene route;
    private CarController owner;

    public Driver(Car car, Scene route, CarController owner) {
        this.score = 0;
        this.laps = 0;
        this.finishedFlag = false;
        this.stoppedFlag = false;
        this.tracker = new GameMode();
        this.car = car;
        this.route = route;
        this.owner = owner;
    }

    public CarController getOwner() {
        return this.owner;
    }

    /**
     * The default returns false, and Car.onEvent ignores this result and returns its own finished
     * flag.
     */
    public boolean handleEvent(KeyInput input) {
        return false;
    }

    public GameMode getTracker() {
        return this.tracker;
    }

    /**
     * Does nothing in this class; Car.reset passes a random value here.
     */
    public void setFlag(boolean flag) {
    }

    public boolean isStopped() {
        return this.stoppedFlag;
    }

    public boolean isFinished() {
        return this.finishedFlag;
    }

    public boolean isWaiting() {
        return false;
    }

    public int getLaps() {
        return this.laps;
    }

    public void setLaps(int laps) {
        this.laps = laps;
    }

    public int getScore() {
        return this.score;
    }
    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Clears score, laps and tracker state; the finished and stopped flags keep their values.
     */
    public void resetDriver() {
        this.setScore(0);
        this.setLaps(0);
        this.tracker.reset();
        this.tracker.clear();
    }

    /**
     * Always throws IllegalArgumentException, so any caller that reaches it aborts with that
     * exception.
     */
    public void fail(int code, KeyInput input) {
        throw new IllegalArgumentException("E>Don't call this ever");
    }
}
