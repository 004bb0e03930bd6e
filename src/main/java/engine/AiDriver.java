package engine;

import app.race.KeyInput;
import app.race.Scene;
import graphics.Vec3;

/**
 * AI-controlled driver for non-player cars.
 *
 * <p>Steers towards the scene's current checkpoint and regulates speed,
 * using two racing lines to adjust the speed when far from the camera.
 */
public class AiDriver extends Driver {
	private Vec3 offset;
	private app.race.Driver primaryLine;
	private app.race.Driver secondaryLine;
	/** Stuck counter. */
	private int counter;
	/** Turn direction when stuck: 0=none, 1 or -1 otherwise. */
	private int sideSign;
	/** Last recorded position for stuck detection. */
	private Vec3 lastPos;
	/** Speed multipliers indexed by getPriority(); only the first column is read. */
	private static final int[][] gainTable = {
		{2048, 2048},
		{3072, 2048},
		{3328, 3072},
		{3648, 3584},
		{4224, 4608}
	};
	private static Vec3 scratchA = new Vec3();
	private static Vec3 scratchB = new Vec3();

	/**
	 * Creates a new AI driver.
	 *
	 * @param car the controlled car
	 * @param route the game scene
	 * @param primaryLine the primary racing line
	 * @param secondaryLine the secondary racing line
	 * @param controller the camera controller
	 */
	public AiDriver(Car car, Scene route, app.race.Driver primaryLine, app.race.Driver secondaryLine, CarController controller) {
		super(car, route, controller);
		this.offset = new Vec3();
		this.primaryLine = primaryLine;
		this.secondaryLine = secondaryLine;
		this.counter = 0;
		this.sideSign = 0;
		this.lastPos = new Vec3();
	}

	/** Updates the stuck counter based on position and contact. */
	private void updateCounter() {
		// Each call with contact and hit flag 4 adds 3: on first contact, which also records the
		// spot, or while within 18000 squared units of it. Any other call subtracts 1.
		if (this.car.isContacting() && (this.car.getHitFlags() & 4) != 0) {
			int dist = lastPos.distanceSquared(this.car.getCarBody().getAnchor());
			if (this.counter == 0) {
				this.counter += 3;
				lastPos.set(this.car.getCarBody().getAnchor());
			} else if (dist < 18000) {
				this.counter += 3;
			}
		} else {
			this.counter--;
			if (this.counter < 0) {
				this.counter = 0;
				this.sideSign = 0;
			}
		}
		// Above 20 a random turn side is picked. Above 60 it is cleared until the counter falls
		// back.
		if (this.counter > 20) {
			if (this.counter > 60) {
				this.sideSign = 0;
			} else if (this.sideSign == 0) {
				this.sideSign = (GameEngine.nextRandomInt() & 1) == 0 ? 1 : -1;
			}
		}
	}

	/** Slows the car down when the scene is not running or has no checkpoint for it. */
	private boolean handleOffTrack() {
		// Reads as (not racing and (not loaded or not round over)) or no checkpoint: isRacing() is
		// true while the race runs, isLoaded() in mode 0 and isRoundOver() once the round is over.
		if (!this.route.isRacing() && (!this.route.isLoaded() || !this.route.isRoundOver()) || this.route.getCheckpoint(this.car) == null) {
			this.stoppedFlag = true;
			if (this.speed > 0) {
				this.speed -= 24;
				if (this.speed < 0) {
					this.speed = 0;
				}
			}
			if (this.steerAngle > 0) {
				// The steering value relaxes by 200 per call towards 0.
				this.steerAngle -= 200;
				if (this.steerAngle < 0) {
					this.steerAngle = 0;
				}
			} else if (this.steerAngle < 0) {
				this.steerAngle += 200;
				if (this.steerAngle > 0) {
					this.steerAngle = 0;
				}
			}
			return true;
		}
		return false;
	}

	/** Pushes the target away from the nearest other racer when the scene mode is 9. */
	private void applyRepulsion() {
		if (route.getMode() == 9) {
			Car nearest = route.nextRacer(this.car);
			if (nearest != null) {
				int dx = nearest.getCarBody().getAnchor().x - this.offset.x;
				int dz = nearest.getCarBody().getAnchor().z - this.offset.z;
				int weight = Math.abs(dx) + Math.abs(dz);
				// The weight is 4096 at Manhattan distance 0 and 0 at 15000 or more. At 7500 the
				// target moves half of dx, dz away. The long math keeps weight * dx from
				// overflowing.
				weight = (15000 - Math.min(15000, weight)) * 4096 / 15000;
				this.offset.x = (int) (this.offset.x - ((long) weight * dx >> 12));
				this.offset.z = (int) (this.offset.z - ((long) weight * dz >> 12));
			}
		}
	}

	public void update(int deltaTime, KeyInput input) {
		this.updateCounter();
		if (this.handleOffTrack()) {
			return;
		}

		app.race.Car checkpoint = this.route.getCheckpoint(this.car);
		this.offset.x = checkpoint.getPosition().x;
		this.offset.z = checkpoint.getPosition().y;

		this.applyRepulsion();

		scratchA.set(this.offset.x, 0, this.offset.z);
		scratchA.subtract(this.car.getCarBody().getAnchor());
		// A stuck car aims 90 degrees to the side that sideSign picks.
		if (this.sideSign != 0) {
			int tmp = scratchA.x;
			scratchA.x = -scratchA.z * this.sideSign;
			scratchA.z = tmp * this.sideSign;
		}

		int angle = this.computeAngleError();
		this.setSteering(angle);
		// The alignment value is what applyThrottle receives as maxSpeed.
		this.applyThrottle(angle);
	}

	private boolean isOvertaking() {
		return GameEngine.octaDistance(this.getOwner().getPosition(), this.car.getCarBody().getAnchor()) > 50000
				&& this.secondaryLine != null
				&& this.primaryLine.getProgress() > this.secondaryLine.getProgress();
	}

	private int computeAngleError() {
		scratchA.y = 0;
		scratchA.normalize();
		scratchB.set(this.car.getCarBody().getAxisZ());
		scratchB.y = 0;
		scratchB.normalize();
		return scratchA.dot(scratchB);
	}

	private void setSteering(int angle) {
		this.steerAngle = GameEngine.clamp(angle, -400, 400);
	}

	private int computeMaxSpeed() {
		int sType = route.getPriority();
		int maxSpeed = car.getTopSpeed();
		int difficulty = route.getId();

		if (isOvertaking()) {
			int dist = this.primaryLine.getProgress();
			difficulty = this.secondaryLine.getProgress() - dist;
			difficulty = GameEngine.clamp(difficulty, -64, 64);
		}

		// Positive difficulty adds little and negative removes much. With maxSpeed 4096: +64 adds
		// 16, and -64 removes 461.
		int velocity = maxSpeed + (difficulty > 0
				? (difficulty * (maxSpeed >> 5) >> 9)
				: (difficulty * ((maxSpeed * 9) / 10) >> 9));
		return velocity * gainTable[sType][0] >> 12;
	}

	private void applyThrottle(int maxSpeed) {
		int throttle = GameEngine.octaNorm(scratchA);
		int sType = route.getPriority();
		int maxSpeedLimit = computeMaxSpeed();

		this.finishedFlag = true;
		this.stoppedFlag = false;
		this.speed += this.car.getGripLimit();

		boolean inBounds = this.route.isAllowed(sType);
		if (inBounds) {
			// The cap runs from 704 when fully aligned down to a floor of 512.
			int clamp = Math.max(704 * (4096 - Math.abs(maxSpeed)) >> 12, 512);
			maxSpeedLimit = GameEngine.clamp(maxSpeedLimit, 0, clamp);
		}

		this.speed = GameEngine.clamp(this.speed, 0, maxSpeedLimit);
		// Close to the target, speeds above 176 are cut by 15 per call.
		if (inBounds && throttle < 4000 && this.speed > 176) {
			this.speed -= 15;
			this.speed = GameEngine.clamp(this.speed, 0, maxSpeedLimit);
		}

		this.brake(throttle, maxSpeedLimit);
	}

	private void brake(int distance, int maxSpeed) {
		if (route.isRaceMode() && distance < 4000) {
			this.finishedFlag = false;
			this.stoppedFlag = true;
			this.speed -= 36;
			this.speed = GameEngine.clamp(this.speed, 0, maxSpeed);
		}
	}
}
