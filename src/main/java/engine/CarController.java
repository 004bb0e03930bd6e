/*
 * Keeps a chase camera behind a car. computeOutput picks a follow style from the selected track
 * index, builds a camera point behind the car's averaged limb position and a look point ahead of
 * it, and either snaps both or feeds them into four-sample rings whose means become position and
 * nextPosition. The look direction and the view matrix are rebuilt lazily through the
 * positionDirty and matrixDirty flags, so getViewDirection and getTransform should be read after
 * the setters, not cached. adjustSpeed steps the perspective angle and a gain that scales how far
 * back and how high the camera sits; scale, lastDistance and resetCounter are static and shared by
 * every instance.
 */
package engine;

import app.race.KeyInput;
import app.race.Level;
import app.race.RaceMode;
import app.terrain.TerrainRenderer;
import graphics.Camera3D;
import graphics.Matrix;
import graphics.Vec3;

/**
 * Controls the camera that follows the player's car.
 *
 * <p>Keeps the camera position and look-at point smoothed over the
 * last four samples and switches between several follow modes.
 */

public class CarController extends Camera3D {
	
	// Camera position and look-at point, each averaged over four samples
	private Matrix matrix;
	private Vec3 position;
	private Vec3 viewDirection;
	private Vec3 up;
	private Vec3 nextPosition;
	private boolean positionDirty;
	private boolean matrixDirty;
	
	// Speed and perspective state
	private int speedIndex;
	private int previousSpeedIndex;
	private int stepSize;
	private int maxValue;
	private int gain;

	/**
	 * Ring of the last four camera samples, written at positionIndex; position is their mean, and
	 * setPosition fills every slot so smoothing restarts from a single point.
	 */
	private Vec3[] positions;
	private int positionIndex;

	private Vec3[] nextPositions;
	private int nextIndex;

	/** Projection scale derived from the current perspective setting. */
	public static final int FIXED_ONE = GameEngine.cos(1000);
	/**
	 * Static and shared: adjustSpeed overwrites it with the cosine of speedIndex whenever that
	 * index changes.
	 */
	public static int scale = FIXED_ONE;

	/**
	 * Decays in follow mode 2 by 3500/4096 per call (32768, 28000, 23925, ...), so the extra
	 * camera distance it adds fades away; resetDrift restores 32768.
	 */
	private int driftAngle;
	private boolean wasInAir;
	private boolean inAir;
	/**
	 * Grows by 20 per call in follow mode 5 and raises the camera by that much; resetDrift sets it
	 * back to zero.
	 */
	private int liftOffset;
	private boolean forceFollow;
	public static int lastDistance;
	public static int resetCounter;

	/**
	 * Constructs a new CarController.
	 *
	 * @param width viewport width in pixels
	 * @param height viewport height in pixels
	 */
	public CarController(int width, int height) {
		super(width, height, 0, true);

		this.driftAngle = 0;

		this.liftOffset = 0;

		this.forceFollow = false;

		this.matrixDirty = true;
		
		this.position = new Vec3();
		this.nextPosition = new Vec3();
		this.up = new Vec3(GameEngine.unitYVec);
		this.viewDirection = new Vec3(GameEngine.negUnitZVec);
		
		this.matrix = new Matrix();
		this.setTransform(this.matrix);
		
		// Initialize perspective parameters
		this.speedIndex = 623;
		this.stepSize = 64;
		this.maxValue = 32767;
		this.gain = 13;

		this.positions = new Vec3[4];
		this.positionIndex = 0;

		this.nextPositions = new Vec3[4];
		this.nextIndex = 0;

		for (int i = 0; i < 4; i++) {
			this.positions[i] = new Vec3();
			this.nextPositions[i] = new Vec3();
		}

		this.driftAngle = 32768;
		this.wasInAir = false;
		this.inAir = false;
	}
	
	/**
	 * Steps the perspective and camera gain up or down.
	 *
	 * @param increased whether to step up
	 */
	public void adjustSpeed(boolean increased) {
		this.previousSpeedIndex = this.speedIndex;
		
		if (increased) {
			if (this.speedIndex < 851) {
				this.speedIndex += 20;
			}
			if (this.gain < 17) {
				this.gain += 2;
			}
		} else {
			if (this.speedIndex > 623) {
				this.speedIndex -= 20;
			}
			if (this.gain > 13) {
				this.gain -= 2;
			}
		}
		
		// Clamps speedIndex to 623..851 and gain to 13..17; from 843 a step up gives 863, which
		// becomes 851.
		this.speedIndex = Math.min(851, Math.max(this.speedIndex, 623));
		this.gain = Math.min(17, Math.max(this.gain, 13));

		// The perspective is reapplied only when the clamped index really moved, so a step at
		// either limit leaves it unchanged.
		if (this.previousSpeedIndex != this.speedIndex) {
			this.setPerspective(this.stepSize, this.maxValue, this.speedIndex);
			scale = GameEngine.cos(this.speedIndex);
		}

		lastDistance = 0;
		resetCounter = 0;
	}
	
	/**
	 * Interpolates from 100 at the lowest index down to base at 851. With base 60 and speedIndex
	 * 743: inverse is 40, 120 * 40 / 228 = 21, and the result is 60 + 40 - 21 = 79.
	 */
	public final int scaleForSpeed(int base) {
		if (this.speedIndex == 623) {
			return 100;
		} else {
			int inverse = 100 - base;
			return base + (inverse - (this.speedIndex - 623) * inverse / 228);
		}
	}
	
	/**
	 * Scales by gain/16, so gain 13 gives about 0.81 and gain 17 about 1.06; 3000 becomes 2437 at
	 * gain 13.
	 */
	public final int applyGain(int value) {
		return value * this.gain >> 4;
	}
	
	private final void flushPosition() {
		if (this.positionDirty) {
			this.positionDirty = false;

			// viewDirection is recomputed lazily as the unit direction from position to
			// nextPosition.
			this.viewDirection.set(this.nextPosition.x - this.position.x, this.nextPosition.y - this.position.y, this.nextPosition.z - this.position.z);
			this.viewDirection.normalize();
		}
	}
	
	public final Matrix getTransform() {
		// Flushed first because lookAt reads viewDirection.
		this.flushPosition();

		// lookAt is rebuilt only after a position change has set matrixDirty, so repeated reads in
		// one frame reuse the matrix.
		if (this.matrixDirty) {
			this.matrixDirty = false;

			this.matrix.reset();
			this.matrix.lookAt(this.position, this.viewDirection, this.up);
		}
		return super.getTransform();
	}
	
	public final Vec3 getPosition() {
		return this.position;
	}
	
	public final Vec3 getViewDirection() {
		this.flushPosition();
		return this.viewDirection;
	}

	public final Vec3 lookAt(Vec3 from, Vec3 to) {
		GameEngine.crossNormal(this.getViewDirection(), to, from);
		return this.getViewDirection();
	}

	/**
	 * Snaps the camera: every ring slot gets the same point, so the next pushPosition moves the
	 * mean only a quarter of the way from here.
	 */
	public final void setPosition(int x, int y, int z) {
		this.position.set(x, y, z);
		
		for (int i = 0; i < 4; i++) {
			this.positions[i].set(x, y, z);
		}
		this.matrixDirty = true;
	}
	
	public final void setPositionFrom(Vec3 vec) {
		this.setPosition(vec.x, vec.y, vec.z);
	}
	
	public final void setNextPosition(int x, int y, int z) {
		this.nextPosition.set(x, y, z);
		
		for (int i = 0; i < 4; i++) {
			this.nextPositions[i].set(x, y, z);
		}
		this.positionDirty = true;
	}
	
	/**
	 * Moves all stored samples in X and Z; position and nextPosition reflect this at the next
	 * pushPosition or advanceNext, which recompute the means.
	 */
	public final void shift(int dx, int dz) {
		for (int i = 0; i < 4; i++) {
			this.positions[i].x += dx;
			this.positions[i].z += dz;
			this.nextPositions[i].x += dx;
			this.nextPositions[i].z += dz;
		}
	}

	/**
	 * Overwrites the oldest sample and recomputes the mean; with three samples at 0 and a new one
	 * at 400, position becomes 100.
	 */
	public final void pushPosition(int x, int y, int z) {
		this.positions[this.positionIndex++].set(x, y, z);
		
		if (this.positionIndex >= 4) {
			this.positionIndex = 0;
		}

		this.position.set(0, 0, 0);
		for (int i = 0; i < 4; i++) {
			this.position.add(this.positions[i]);
		}
		this.position.shiftRight(2);
		this.matrixDirty = true;
	}

	private final Vec3 currentNext() {
		return this.nextPositions[this.nextIndex];
	}

	/**
	 * Runs after the current slot has been written, moves the write slot on to the oldest sample,
	 * averages all four into nextPosition and marks the view direction stale.
	 */
	private final void advanceNext() {
		this.nextIndex++;
		if (this.nextIndex >= 4) {
			this.nextIndex = 0;
		}

		this.nextPosition.set(0, 0, 0);
		for (int i = 0; i < 4; i++) {
			this.nextPosition.add(this.nextPositions[i]);
		}
		this.nextPosition.shiftRight(2);
		this.positionDirty = true;
	}

	public final void setNextAndAdvance(int x, int y, int z) {
		this.currentNext().set(x, y, z);
		this.advanceNext();
	}

	public final void resetDrift() {
		this.liftOffset = 0;
		this.driftAngle = 32768;
	}

	public final void setForceFollow(boolean force) {
		this.forceFollow = force;
	}

	/**
	 * Fills outVec with the camera offset direction for the current keys and
	 * returns true when the camera should snap instead of being smoothed.
	 */
	public boolean updateAir(Car car, Vec3 outVec) {
		// True requests a snap: it is set while any of keys 16, 17 or 18 is held and on the call
		// where the held state changes.
		boolean wasAir = false;

		// Keys 17 and 18 point the offset along getAxisZ(); key 16 reverses the heading. Both use
		// length 12000.
		this.inAir = KeyInput.isDown(17) || KeyInput.isDown(18);

		if (!this.inAir) {
			outVec.set(car.getCarBody().getAxisX());
			outVec.y = 0;
			outVec.normalize();

			if (KeyInput.isDown(16)) {
				outVec.negate();
				outVec.scale(12000);
				this.inAir = true;
				wasAir = true;
			} else {
				// The default offset runs along the flattened X axis, scaled by the speed times 20
				// clamped to 6500..7000; a speed of 340 gives 6800 and a stopped car 6500.
				outVec.scale(GameEngine.clamp(Math.abs(car.getDriver().getSpeed()) * 20, 6500, 7000));
			}
		} else {
			outVec.set(car.getCarBody().getAxisZ());
			outVec.y = 0;
			outVec.normalize();
			outVec.scale(12000);

			if (KeyInput.isDown(17)) {
				outVec.negate();
			}
			this.inAir = true;
			wasAir = true;
		}

		if (this.inAir) {
			if (!this.wasInAir) {
				this.wasInAir = true;
				wasAir = true;
			}
		} else {
			if (this.wasInAir) {
				this.wasInAir = false;
				wasAir = true;
			}
		}

		return wasAir;
	}

	public boolean isInAir() {
		return this.inAir;
	}
	
	public int computeOutput(Car car, TerrainRenderer terrain, boolean forceUpdate) {
		// Only indices 1, 2 and 5 move the camera; any other index leaves it where it is and only
		// the heading is returned.
		int terrainType = ((RaceMode) Level.gameMode).getTrack().getSelectedIndex();
		Vec3 world = GameEngine.borrowVec3();
		car.getCarBody().computeAverageLimb(world);

		Vec3 dir = GameEngine.borrowVec3();
		Vec3 output = GameEngine.borrowVec3();

		boolean airChanged = this.updateAir(car, dir);
		// Any of forceUpdate, forceFollow or a key-driven snap makes mode 1 jump straight to the
		// new points instead of smoothing them.
		boolean update = forceUpdate || this.forceFollow || airChanged;

		switch (terrainType) {
			case 1:
				this.computeCameraOffset(output, world, dir, terrain);
				if (GameEngine.isCameraLowered()) {
					output.y -= 1024;
				}

				dir.scale(3000);

				if (update) {
					this.setPositionFrom(output);
					this.setNextPosition(world.x + dir.x, terrain.sampleHeight(world.x + dir.x, world.z + dir.z), world.z + dir.z);
				} else {
					this.pushPosition(output.x, output.y, output.z);
					int curl = 0;
					int sideZ = 0;
					int laps = car.getDriver().getSteerAngle() << 1;

					if (laps != 0) {
						// (-dz, dx) is dir turned 90 degrees in XZ, so the look point shifts
						// sideways in proportion to getSteerAngle().
						curl = -dir.z * laps >> 12;
						sideZ = dir.x * laps >> 12;
					}

					// The look point is written to the current slot, set to terrain height, pulled
					// back by adjustVelocity if it bends too sharply from the camera-to-car line,
					// and only then averaged in.
					this.currentNext().set(world.x + dir.x + curl, world.y, world.z + dir.z + sideZ);
					terrain.applyHeight(this.currentNext(), 0);
					this.adjustVelocity(this.position, this.currentNext(), world, 256);
					this.advanceNext();
				}
				break;
			case 2:
				this.driftAngle = this.driftAngle * 3500 >> 12;
				dir.scale(4096 + this.driftAngle);
				this.computeCameraOffset(output, world, dir, terrain);
				if (GameEngine.isCameraLowered()) {
					output.y -= 1024;
				}
				this.setPositionFrom(output);

				dir.scale(3000);
				this.setNextPosition(world.x + dir.x, terrain.sampleHeight(world.x + dir.x, world.z + dir.z), world.z + dir.z);
				break;
			case 5:
				this.liftOffset += 20;
				this.computeCameraOffset(output, world, dir, terrain);
				output.y += this.liftOffset;
				if (GameEngine.isCameraLowered()) {
					output.y -= 1024;
				}
				this.pushPosition(output.x, output.y, output.z);
				this.setNextAndAdvance(world.x, terrain.sampleHeight(world.x, world.z), world.z);
				break;
		}

		// Released in reverse order of borrowing.
		GameEngine.releaseVec3(output);
		GameEngine.releaseVec3(dir);
		GameEngine.releaseVec3(world);
		return this.computeHeading();
	}
	
	// Pulls target towards pos when the angle between ref->pos and pos->target exceeds the limit
	private void adjustVelocity(Vec3 ref, Vec3 target, Vec3 pos, int limit) {
		Vec3 copy = GameEngine.copyVec3(pos);
		copy.subtract(ref);
		int magA = copy.length();
		Vec3 copy2 = GameEngine.copyVec3(target);
		copy2.subtract(pos);
		int magB = copy2.length();

		// dot is treated as the negated cosine between the camera-to-car and car-to-look vectors,
		// scaled to 4096, with result its square and val the matching sine; both lengths are
		// divisors here.
		int dot = -(copy2.dot(copy) << 12);
		dot /= magA * magB >> 12;

		int result = dot * dot >> 12;
		if (result > 4096) {
			result = 4096;
		}

		int val = GameEngine.sqrtRefined(4096 - result << 12);
		int remainder = GameEngine.sin(2048 - limit) * dot - val * GameEngine.cos(2048 - limit) >> 12;

		// Only a remainder above 100 applies the limit, which also keeps the divisor positive; the
		// look point is then moved along its own direction to testVal from pos when it lies
		// farther away.
		if (remainder > 100) {
			int trigMul = GameEngine.sin(limit) * magA >> 12 << 12;
			int testVal = trigMul / remainder;
			if (magB > testVal) {
				target.set(copy2);
				target.normalize();
				target.scale(testVal);
				target.add(pos);
			}
		}

		GameEngine.releaseVec3(copy2);
		GameEngine.releaseVec3(copy);
	}
	
	/**
	 * Places the camera behind pos by the gained offset, at terrain height plus applyGain(3000),
	 * which is 2437 at gain 13 and 3187 at gain 17.
	 */
	private final void computeCameraOffset(Vec3 destCamera, Vec3 pos, Vec3 dir, TerrainRenderer terrain) {
		int x = pos.x - this.applyGain(dir.x);
		int z = pos.z - this.applyGain(dir.z);
		destCamera.set(x, terrain.sampleHeight(x, z) + this.applyGain(3000), z);
	}
	
	/**
	 * Takes the acos of -z of the flattened view direction and negates it when x is negative, so
	 * the two sides of the -Z axis get opposite signs.
	 */
	private final int computeHeading() {
		Vec3 vector = GameEngine.borrowVec3();
		vector.set(this.getViewDirection());
		vector.y = 0;
		vector.normalize();
		int angle = -vector.z;
		int heading = vector.x < 0 ? -GameEngine.acos(angle) : GameEngine.acos(angle);
		GameEngine.releaseVec3(vector);
		return heading;
	}

	public final boolean isForceFollow() {
		return this.forceFollow;
	}
}
