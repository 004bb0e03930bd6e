package engine;

import app.race.KeyInput;
import app.race.Scene;

public abstract class Driver {
    protected int speed;
    protected int steerAngle;
    protected boolean finishedFlag;
    protected boolean stoppedFlag;
    protected Ship tracker;
    protected Car car;
    protected Scene route;
    private CarController owner;

    public Driver(Car car, Scene route, CarController owner) {
        this.speed = 0;
        this.steerAngle = 0;
        this.finishedFlag = false;
        this.stoppedFlag = false;
        this.tracker = new Ship();
        this.car = car;
        this.route = route;
        this.owner = owner;
    }

    public CarController getOwner() {
        return this.owner;
    }

    /**
     * The default returns false; Car.onEvent ORs this result with its own finished flag.
     */
    public boolean handleEvent(KeyInput input) {
        return false;
    }

    public Ship getTracker() {
        return this.tracker;
    }

    /**
     * Does nothing in this class; Car.reset passes the auto-throttle option here.
     */
    public void setFlag(boolean flag) {
    }

    public boolean isStopped() {
        return this.stoppedFlag;
    }

    public boolean isFinished() {
        return this.finishedFlag;
    }

    public boolean isAutoThrottle() {
        return false;
    }

    public int getSteerAngle() {
        return this.steerAngle;
    }

    public void setSteerAngle(int steerAngle) {
        this.steerAngle = steerAngle;
    }

    public int getSpeed() {
        return this.speed;
    }
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Clears speed, steering and tracker state; the finished and stopped flags keep their values.
     */
    public void resetDriver() {
        this.setSpeed(0);
        this.setSteerAngle(0);
        this.tracker.consumeBoost();
        this.tracker.resetLives();
    }

    /**
     * Always throws IllegalArgumentException, so any caller that reaches it aborts with that
     * exception.
     */
    public void update(int dt, KeyInput input) {
        throw new IllegalArgumentException("E>Don't call this ever");
    }
}
