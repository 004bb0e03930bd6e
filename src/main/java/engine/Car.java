package engine;

import actor.Level;
import app.physics.model.Rig;
import app.race.KeyInput;
import app.terrain.TerrainRenderer;
import graphics.Matrix;
import graphics.Vec3;

public class Car {
    private Rig carBody;
    private Driver driver;
    private ShadowSprite shadow;
    private int wheelSpacing;
    private Body[] wheels;

    private Vec3 pivot;

    private long startTime;
    private int peakImpact;
    private boolean active;

     private int inputValue;

    private boolean playerControlled;
    private byte frameIndex;
    private int carType;
    private boolean pendingDraw;
    private int damage;

    private boolean enabled;
    private boolean contacting;
    private int hitFlags;
    private long timeoutStart;
    private boolean finished;

    public boolean onEvent(KeyInput input) {
        return this.getDriver().handleEvent(input) || finished;
    }

    public boolean getWasHit() {
        return this.wasHit;
    }
    private static final int[][] offsetTable = new int[][]{
                    {500, 500, 0},
                    {500, 500, 0},
                    {500, 500, 0},
                    {500, 500, 0},
                    {500, 500, 0},
                    {500, 500, 0},
                    {800, 500, 0}
            };

    private static final int[][] cameraOffsets = new int[][]{
            {-1300, 70, 300},
            {-1200, -80, 385},
            {-1240, 0, 420},
            {-1200, 100, 300},
            {-1200, 80, 300},
            {-1200, 100, 300},
            {-1200, 100, 300}
    };
    private static final int[][] carParams = new int[][]{
                {0, 14, 0x26c, 300, 1500, 2200, 160, 0xd48, 2, 700, 7, 0x1000, 700, 7, 0x1000, 700, 7, 0x1000, 700, 7, 0x1000},
                {1, 0xf, 0x26c, 300, 1500, 2000, 160, 0x1068, 1, 780, 10, 0x1000, 780, 10, 0x1000, 780, 10, 0x1000, 780, 10, 0x1000},
                {4, 0x10, 0x26c, 300, 1500, 1400, 180, 0xee8, 0, 700, 10, 0x1000, 700, 10, 0x1000, 700, 10, 0x1000, 700, 10, 0x1000},
                {2, 0x11, 0x297, 60, 1100, 1800, 256, 0xd48, 0, 670, 10, 0x1000, 670, 10, 0x1000, 670, 10, 0x1000, 670, 10, 0x1000},
                {3, 0x12, 0x26c, 300, 1300, 3500, 160, 0xd48, 2, 650, 10, 0x1000, 650, 10, 0x1000, 1000, 10, 0x13e8, 650, 10, 0x1000},
    };

    private static final int[][] wheelOrder = new int[][]{
            { 0, 1, 7, 6 },
            { 2, 3, 5, 4 },
            { 0, 1, 7, 6, 2, 3, 5, 4 },
    };
    public Car(int type) {
        this.carType = type;
        this.carBody = new Rig(
                carParams[type][0],
                carParams[type][2],
                carParams[type][3],
                carParams[type][4],
                carParams[type][5],
                carParams[type][6],
                carParams[type][7],
                carParams[type][8]);
        initWheels(carType);

        this.shadow = new ShadowSprite(
                carParams[type][4] * 3/2,
                carParams[type][2] * 3/2);
        this.enabled = true;
        this.playerControlled = false;
        this.startTime = -1L;
        this.active = true;
        this.hitFlags = 0;
        this.timeoutStart = -1;
        this.finished = false;
        this.pivot = new Vec3(0,0,0);

    }
    private void initWheels(int type) {
        this.wheels = new Body[3];
        int spacing = this.carParams[type][4] >> 1;
        this.wheelSpacing = spacing;

        for (int n = 0; n < 3; ++n) {
            int partCount = wheelOrder[n].length;
            this.wheels[n] = new Body(partCount);

            if (n < 2) {
                this.wheels[n].setRadius(carParams[type][4] * 4 / 9);
                this.wheels[n].setFlags(3);
            } else {
                this.wheels[2].setRadius(carParams[type][4] * 4 / 7);
            }

            for (int part = 0; part < partCount; ++part) {
                int limbIndex = wheelOrder[n][part];
                this.wheels[n].setPart(part, this.carBody.getLimbs()[limbIndex]);
            }

            this.wheels[n].setLinks(this.wheels);
        }

    }

    private void spawnDebugSparks() {
        if (this.isPlayerControlled()) {
            if (KeyInput.instance.isDown(10) && this.isEnabled()) {
                Matrix orientation = this.getCarBody().getTransform();
                Vec3 position = GameEngine.borrowVec3();
                orientation.getTranslation(position);
                orientation.setTranslation(0, 0, 0);
                Vec3 direction = GameEngine.borrowVec3At(cameraOffsets[this.carType][0], cameraOffsets[this.carType][1], cameraOffsets[this.carType][2]);
                orientation.transformPointInto(direction, direction);
                direction.add(position);
                ParticleEffects.spawnParticle(direction, 10);

                // Same offset mirrored to the other side of the car.
                direction.set(cameraOffsets[this.carType][0], cameraOffsets[this.carType][1], -cameraOffsets[this.carType][2]);
                orientation.transformPointInto(direction, direction);
                direction.add(position);
                ParticleEffects.spawnParticle(direction, 10);

                GameEngine.releaseVec3(direction);
                GameEngine.releaseVec3(position);
            }

         }

    }

    public void stepOnFloor(int steps) {
         if (steps!=0){

              Vec3 direction = GameEngine.borrowVec3At(0,0,0);
            carBody.setPose(steps, null, direction, 0, 0);
            GameEngine.releaseVec3(direction);
        }


    }

    public void update(int steps, TerrainRenderer terrain, CarController spline) {
        if (!this.active) {
            return;
        }

         Vec3 scratch = GameEngine.borrowVec3At(0, 0, 0);
        if (!this.isResetPending() && this.getDriver().getSpeed() != 0 && !this.getCarBody().isOverturned()) {
            scratch.set(this.getCarBody().getAxisX());
            scratch.scale(this.getDriver().getSpeed());
        }

        int steer = this.getDriver().getSteerAngle();
        if (this.isPlayerControlled()) {
            steer = steer * Math.min(704, 996 - this.getDriver().getSpeed()) / 704;
        }

        if (steps != 0 && (this.isContacting() || this.getCarBody().isDisplaced() || this.getDriver().getSpeed() != 0)) {
            this.stepPhysics(steps, terrain, scratch, this.getCarBody().isAirborne() ? 0 : steer);
            this.updateSpin();
        }

        GameEngine.releaseVec3(scratch);
        this.updateProximity(spline);
        this.spawnDebugSparks();
        if (steps > 0 && this.isPlayerControlled()) {
            this.spawnSmoke();
            ParticleEffects.ageSparks();
        }

        if (this.cooldown > 0) {
            --this.cooldown;
        }

        this.updateShadow(terrain);
    }
    public int cooldown = 0;

    public void stepPhysics(int steps, TerrainRenderer terrain, Vec3 force, int steer) {
        this.carBody.setPose(steps, terrain, force, steer, this.getEngineForce());
    }

    private static int spinBias = 0;
    private static int grip = 0;

    public void updateSpin() {
        if (this.isPlayerControlled() && !this.getCarBody().isAirborne()) {
            int score = this.getDriver().getSpeed();
            int laps = this.getDriver().getSteerAngle();
            if (score < 300) {
                this.spinBias = 0;
                this.grip = 0;
            }

            if (score > 400) {
                int spin = (score - 400) * '\u7e50' >> 12;
                spin = spin * (Math.max(Math.abs(laps) - 380, 0) * 204) >> 12;
                if (Math.abs(spin) > 500) {
                    this.spinBias = spin;
                    this.onSpinReset();
                    this.setHitState(true);
                } else {
                    this.setHitState(false);
                    this.spinBias /= 2;
                }
            } else {
                this.setHitState(false);
                this.spinBias /= 2;
            }

        }
    }

    private int computeSpinScale() {
        return this.isPlayerControlled() ? GameEngine.clamp(4096 - this.spinBias, 1000, 4096) : 4096;
    }

    private void setHitState(boolean isHit) {
        this.wasHit = isHit;
        this.grip += isHit ? 4096 : -12288;
        if (this.grip < 0) {
            this.grip = 0;
        }

    }

    private void onSpinReset() {
    }

    public int getGripScale() {
        int scale = 4096;
        if (this.isPlayerControlled()) {
            scale = Math.max(4096 - (this.grip << 12) / 1228800, 0);
        }

        return scale;
    }

    private static int steerOffset = 0;
    public void applySteerAssist() {
        if (this.isPlayerControlled() && !this.getCarBody().isAirborne()) {
            int score = this.getDriver().getSpeed();
            int laps = this.getDriver().getSteerAngle();
            int speedFactor = Math.min(score * 20, 4096);
            int steer = laps * 27;
            if (steer < -4096) {
                steer = -4096;
            } else if (steer > 4096) {
                steer = 4096;
            }

            int target = (steer * speedFactor >> 12) * 150 >> 12;
            int delta = target - steerOffset;
            int step;
            if (target > steerOffset) {
                step = Math.min(delta, 15);
            } else {
                step = Math.max(delta, -15);
            }

            steerOffset += step;
            this.getCarBody().setHeadHeight(-steerOffset);
        }
    }

    private int getDamageBonus() {
        return app.race.Level.scene != null && this.isPlayerControlled() ? 3 * app.race.Level.scene.getLevel() : 0;
    }

    public static int respawnDelay = 1500;

    private void recordPeakImpact(int impact) {
        if (impact > this.peakImpact) {
            this.peakImpact = impact;
        }

    }

    public void flushPendingImpact() {
        if (this.peakImpact > 0) {
            this.addDamage(this.peakImpact);
            this.peakImpact = 0;
        }
    }

    public int getHitFlags() {
        return this.hitFlags;
    }
    public int getEngineForce() {
        return this.carParams[this.carType]['\u000b' + this.getDamageBonus()] * this.computeSpinScale() >> 12;
    }
    public int getTopSpeed() {
        int speed = this.carParams[this.carType]['\t' + this.getDamageBonus()];
        if (!this.isPlayerControlled() && app.race.Level.getDrawDistance() != 12) {
            speed = speed * app.race.Level.getDrawDistance() >> 12;
        }

        return speed;
    }
    public int getLowSpeed() {
        return this.getTopSpeed() / 3;
    }
    public int getGripLimit() {
        return this.carParams[this.carType]['\n' + this.getDamageBonus()];
    }


    public int getInputValue() {
        return this.inputValue;
    }
    public void setInputValue(int value) {
        this.inputValue =value;
    }

    public int getClassId() {
        return lookupClassId(this.carType);
    }
    public static final int lookupClassId(int type) {
        return carParams[type][1];
    }

    public void setPlayerControlled(boolean playerControlled) {
        this.playerControlled = playerControlled;
    }

    public boolean isPlayerControlled() {
        return this.playerControlled;
    }

    public ShadowSprite getShadow() {
        return this.shadow;
    }

    public Rig getCarBody() {
        return this.carBody;
    }

    public Driver getDriver() {
        return this.driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public boolean isDriverSettled() {
        return this.driver.getTracker().isBoosting();
    }

    public void checkCrash() {
        if (!this.getCarBody().isOverturned()) {
            this.startTime = -1L;
        } else {
            if (this.startTime >= 0L) {
                if (System.currentTimeMillis() - this.startTime >= 1500L) {
                    this.startTime = -1L;
                    this.finished = true;
                }
            } else {
                this.startTime = System.currentTimeMillis();
                this.addDamage(GameEngine.randomRange(20, 30));
            }

        }
    }

    public void drawShadow() {
        if (this.isEnabled()) {
            int scale = 4096 - this.getCarBody().getTotalLoad();
            this.shadow.setScale(scale);
            this.shadow.drawShadow(0);
        }

    }

    private void draw(boolean firstFlag, boolean secondFlag, boolean withShadow) {
        if (withShadow) {
            this.drawShadow();
        }

        byte frameIndex = this.frameIndex;
        this.frameIndex = (byte) (frameIndex + 1);
        this.carBody.updateGaitWithContext(firstFlag, secondFlag, this.driver.isStopped(), this.driver.isFinished(), this.driver.getSteerAngle(), frameIndex, this.damage, this);
        this.driver.getTracker().render(this.carBody, this.driver.getOwner());
    }

    public void drawBody(boolean firstFlag) {
         this.carBody.updateGaitWithContext(firstFlag, false, false, false,  0, 0, 0, this);
    }
    public void tryDraw(boolean firstFlag, boolean secondFlag, boolean withShadow) {
        if (this.isEnabled()) {
            this.draw(firstFlag, secondFlag, withShadow);
        }

    }
    private boolean wasHit;

    public void tryDrawNear(boolean firstFlag, boolean secondFlag, boolean withShadow, int x, int z, long threshold) {
        if (this.isEnabled()) {
            int dx = this.getCarBody().getAnchor().x - x;
            int dz = this.getCarBody().getAnchor().z - z;
            long distSq = (long)dx * (long)dx + (long)dz * (long)dz;
            if (distSq < 708837376L) {
                if (distSq - 268435456L > threshold) {
                    this.draw(firstFlag, secondFlag, withShadow);
                } else {
                    this.pendingDraw = true;
                }
            }
        }

    }

    public void flushPendingDraw(boolean firstFlag, boolean secondFlag, boolean withShadow) {
        if (this.pendingDraw) {
            this.draw(firstFlag, secondFlag, withShadow);
        }

        this.pendingDraw = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled && this.active;
    }

    private static final int[] sideSigns = new int[]{1, -1, 0};

    public void resetWheels() {
        if (this.isActive()) {
            this.contacting = false;
            this.hitFlags = 0;

            for(int i = 0; i < 3; ++i) {
                Vec3 point = GameEngine.copyVec3(this.carBody.getAnchor());
                point.addScaled(this.carBody.getAxisX(), sideSigns[i] * this.wheelSpacing);
                this.wheels[i].update(point);
                GameEngine.releaseVec3(point);
            }

        }

    }

    public boolean isContacting() {
        return this.contacting;
    }

    public boolean isActive() {
        return this.active;
    }

    public int getDamageLevel() {
        return damageLevel;
    }
    public int getDamage() {
        return this.damage;
    }
    public int getParticleType() {
        return particleType;
    }
     private static int damageLevel = 0;
     public static int particleType = 0;

    public void checkCollisions(Level level) {
        // No collisions while the respawn timeout runs.
        if (timeoutStart >= 0L) return;

        if (this.isActive()) {
        for(int index = 0; index < level.getObjectCount(); ++index) {
            if (Math.abs(this.wheels[1].position.x - level.getObject(index).getBodyPos().x) <= 2000) {
                for(int wheel = 0; wheel < 3; ++wheel)
                {
                    if (this.wheels[wheel].isFixed()) {

                        int flags = level.getObject(index).checkCollision(this.wheels[wheel]);

                        int[] vec = Body.getScratch();

                        this.hitFlags |= flags;
                        if ((flags & 4) != 0) {
                            if (!this.contacting) {
                                this.driver.setSpeed(this.driver.getSpeed() - (this.driver.getSpeed() >> 4));
                            }

                            this.contacting = true;
                            Body.readHitPos(this.pivot, vec);
                        }

                        if ((flags & 2) != 0 && this.isPlayerControlled()) {
                            Vec3 anchor = this.getCarBody().getAnchor();
                            Vec3 push = GameEngine.copyVec3(this.getCarBody().getCenterOfMass());
                            push.subtract(anchor);
                            push.scale(0x3000);
                            ParticleEffects.spawnSparks(this.pivot, push);
                            GameEngine.releaseVec3(push);
                        }

                        if (Body.isHit(vec)) {
                            this.recordPeakImpact(vec[2]);
                        }

                        if (this.isPlayerControlled()) {
                            int bonus = 0;
                            if ((flags & 4) == 0 && (flags & 8) == 0) {
                                if ((flags & 16) != 0) {
                                    bonus = 100;
                                }
                            } else {
                                bonus = 300;
                            }

                            if (bonus > 0 && ((flags & 2) != 0
                                    ? true :
                                    vec[2] > 3)) {
                                GameEngine.vibrate(bonus);
                            }
                        }
                    }
                }

            }
        }
        }

    }

    public void checkBarrierHits(app.race.Car[] cars) {
        if (this.isActive()) {
        int len = cars.length;

        for(int i = 0; i < len; ++i) {
            if (cars[i] != null)
                for(int wheelIndex = 0; wheelIndex < 3; ++wheelIndex)
                    if (cars[i].intersectsWheels(this.wheels[wheelIndex])) {

                        int[] hitInfo = Body.getScratch();

                        if (!this.contacting) {
                            this.driver.setSpeed(this.driver.getSpeed() - (this.driver.getSpeed() >> 3));
                            if (this.isPlayerControlled()) {
                                GameEngine.vibrate(300);
                            }
                        }

                        this.contacting = true;
                        this.hitFlags |= 32;
                        Body.readHitPos(this.pivot, hitInfo);
                        Body.scaleHitImpact(409);
                        this.recordPeakImpact(hitInfo[2]);
                        return;
                    }
        }

        }
     }

    public boolean collideWith(Car other) {
        boolean hit = false;
        if (this.isActive() && other.isActive()) {
        if (GameEngine.manhattanLength2(this.getCarBody().getAnchor().x - other.getCarBody().getAnchor().x, this.getCarBody().getAnchor().z - other.getCarBody().getAnchor().z) < 4096) {
            for(int i = 0; i < 3; ++i) {
                 for(int j = 0; j < 3; ++j) {
                    this.wheels[i].collideInfo(other.wheels[j]);

                    int[] hitInfo = Body.getScratch();
                    if (Body.isHit(hitInfo)) {

                        this.wheels[i].collideResponse(other.wheels[j], hitInfo);
                        Body.scaleHitImpact(585);
                        hit = true;
                        this.recordPeakImpact(hitInfo[2]);
                        this.contacting = true;
                        this.hitFlags |= 1;
                        Body.readHitPos(this.pivot, hitInfo);
                        if (this.isPlayerControlled() || other.isPlayerControlled()) {
                            GameEngine.vibrate(600);
                        }

                        if (this.isPlayerControlled() || other.isPlayerControlled()) {
                            Vec3 anchor = this.getCarBody().getAnchor();
                            Vec3 push = GameEngine.copyVec3(this.getCarBody().getCenterOfMass());
                            push.subtract(anchor);
                            push.scale(12288);
                            ParticleEffects.spawnSparks(this.pivot, push);
                            GameEngine.releaseVec3(push);
                        }

                        other.contacting = true;
                        other.hitFlags |= 1;
                        Body.readHitPos(other.pivot, hitInfo);
                    }
                }
            }
        }

        }

        return hit;
    }

    public void placeAt(Vec3 position, int heading) {
        this.getCarBody().applyTransform(position, heading);
        this.finished = false;
        this.startTimeout(true);
        ParticleEffects.clearSparks();
        ParticleEffects.killAll();
        this.resetWheels();
    }

    public void applyOffsets(Vec3 out) {
        out.set( this.getCarBody().getAnchor());
        Vec3 axis = GameEngine.borrowVec3();
        axis.set( this.getCarBody().getAxisX());
        axis.scale(offsetTable[this.carType][0]);
        out.add( axis);
        axis.set( this.getCarBody().getAxisY());
        axis.scale(offsetTable[this.carType][1]);
        out.add( axis);
        axis.set( this.getCarBody().getAxisZ());
        axis.scale(offsetTable[this.carType][2]);
        out.add(axis);
        GameEngine.releaseVec3(axis);
    }

    public void reset(int x, int y, int z, int heading) {
        this.getCarBody().rotateLimbs(x, y, z, heading);
        this.getDriver().resetDriver();
        this.getDriver().setFlag(GameEngine.getOption(0) == 1);
        this.setEnabled(true);
        this.setActive(true);
        this.setDamage(0);
        this.setParticleType(0);
        ParticleEffects.clearSparks();
        ParticleEffects.killAll();
        this.resetWheels();
    }

    public void shiftBy(int dx, int dz) {
        this.carBody.translateXZ(dx, dz);

        for(int i = 0; i < this.wheels.length; ++i) {
            this.wheels[i].addImpulse(dx, dz);
        }

        if (this.isPlayerControlled()) {
            this.driver.getTracker().shiftTrail(dx, dz);
        }

    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean checkSurface(int surface) {
         return this.driver.getTracker().addLife( surface);
    }

    public void setDamage(int value) {
        if (value > 350) {
            this.damage = 350;
        } else {
            this.damage = value;
        }

        if (this.isPlayerControlled()) {
            if (damageLevel != 0 && this.damage < 100) {
                this.setDamageLevel(0);
            }

            if (damageLevel != 1 && this.damage >= 100 && this.damage < 200) {
                this.setDamageLevel(1);
            }

            if (damageLevel != 2 && this.damage >= 200 && this.damage < 300) {
                this.setDamageLevel(2);
            }

            if (damageLevel != 3 && this.damage >= 300) {
                this.setDamageLevel(3);
            }
        }

    }

    public void addDamage(int amount) {
        if (this.cooldown == 0) {
            cooldown = 2;
            this.setDamage(this.damage + amount);
            if (this.isPlayerControlled() && hasImpactFlag(this.hitFlags)) {
                this.driver.getTracker().addLife(this.hitFlags);
            }

        }
    }

    private boolean hasImpactFlag(int flags) {
        return (flags & 25) != 0;
    }

    private void emitSparks(int count) {
        for(int i = 0; i < count; ++i) {
            Vec3 velocity = GameEngine.copyVec3(this.getCarBody().getAxisY());
            velocity.scale(256);
            velocity.addComponents(GameEngine.randomRange(-200, 200), GameEngine.randomRange(-200, 200), GameEngine.randomRange(-200, 200));
            Vec3 origin = GameEngine.borrowVec3();
            this.applyOffsets(origin);
            if (GameEngine.randomRange( 0, 3) == 0) {
                ParticleEffects.emitFrom(origin, velocity, 6);
            } else {
                ParticleEffects.emitFrom(origin, velocity, 7);
            }

            GameEngine.releaseVec3(origin);
            GameEngine.releaseVec3(velocity);
        }

    }

    public void setDamageLevel(int level) {
        damageLevel = level;
        switch (level) {
            case 1:
                this.setParticleType(3);
                this.emitSparks(5);

                break;
            case 2:
                this.setParticleType(4);
                this.emitSparks(10);
                break;
            case 3:
                this.setParticleType(7);
                this.emitSparks(15);
            default:
        }

        if (this.isPlayerControlled()) {
            GameEngine.logDebug((new StringBuffer()).append("New damage level: ").append(level).append(" particletype: ").append(particleType).toString());
        }

    }

    public void setParticleType(int type) {
        particleType = type;
    }

    public boolean isResetPending() {
        return this.timeoutStart != -1L;
    }

    public void clearTimeout() {
        if (this.timeoutStart != -1L && System.currentTimeMillis() - this.timeoutStart >= (long)respawnDelay) {
            this.timeoutStart = -1L;
        }

    }

    public void startTimeout(boolean start) {
        if (start) {
            this.timeoutStart = System.currentTimeMillis();
        } else {
            this.timeoutStart = -1L;
        }

    }

    private void spawnSmoke() {
        int type = this.getParticleType();
        int interval = 10 - this.getDamage() / 35;
        if (interval < 6) {
            interval = 6;
        }

        interval = GameEngine.randomRange( interval - 2, interval + 2);
        if (interval <= 2) {
            interval = 2;
        }

        if (this.getDamageLevel() > 0 && GameEngine.lastAction % interval == 0) {
            Vec3 origin = GameEngine.borrowVec3();
            this.applyOffsets(origin);
            Vec3 velocity = GameEngine.copyVec3(GameEngine.unitYVec);
            velocity.scale(8);
            velocity.addComponents(GameEngine.randomRange(-100, 100), GameEngine.randomRange(-100, 100), GameEngine.randomRange(-100, 100));
            ParticleEffects.emitFrom(origin, velocity, type);
            if (this.getParticleType() == 7) {
                this.applyOffsets(origin);
                velocity.set(GameEngine.unitYVec);
                velocity.scale(16);
                velocity.addComponents(GameEngine.randomRange(-100, 100), GameEngine.randomRange(-100, 100), GameEngine.randomRange(-100, 100));
                ParticleEffects.emitFrom(origin, velocity, 6);
            }

            GameEngine.releaseVec3(velocity);
            GameEngine.releaseVec3(origin);
        }

    }

    void updateProximity(CarController controller) {
        Vec3 target = controller.getPosition();
        long dx = (long)(this.getCarBody().getAnchor().x - target.x);
        long dy = (long)(this.getCarBody().getAnchor().y - target.y);
        long dz = (long)(this.getCarBody().getAnchor().z - target.z);
        if (dx * dx + dy * dy + dz * dz < 708837376L) {
            this.setEnabled(true);
        } else {
            this.setEnabled(false);
        }

        if (this.isEnabled() && this.isResetPending() && GameEngine.lastAction % 4 >= 2) {
            this.setEnabled(false);
        }

    }

    private void updateShadow(TerrainRenderer terrain) {
        Vec3 heading = GameEngine.borrowVec3();
        Vec3 gradient = GameEngine.borrowVec3();
        heading.set(this.getCarBody().getAxisX());
        heading.y = 0;
        heading.normalize();
        Vec3 anchor = this.getCarBody().getAnchor();
        int height = terrain.sampleHeight(anchor.x, anchor.z);
        terrain.sampleNormal(anchor.x, anchor.z, gradient);
        this.shadow.updateTransform(heading, this.getCarBody().getWorldMatrix(), height, gradient);
        GameEngine.releaseVec3(gradient);
        GameEngine.releaseVec3(heading);
    }
}
