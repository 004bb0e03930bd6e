/*
 * Each body is a sphere whose position and radius come from Placement. It tests overlap against
 * other bodies, against Body2 shapes tested as upright cylinders, and against segments swept over
 * one step, and turns each overlap into a push added to the force of every Limb part. Query
 * results go into the static scratch array, and intermediate vectors live in the static tmpA and
 * tmpB, so every body shares them and a result must be read before the next query runs.
 * collideResponse reuses the offset that collideInfo leaves in tmpA, so the two must run back to
 * back. collideSegment can move the body itself and, through propagate, its parts and linked
 * bodies.
 */
package engine;

import app.physics.model.Limb;
import graphics.Vec3;

/**
 * Position is inherited from Placement; previousPosition holds the position before the last
 * step, so position minus previousPosition is the motion of the last step.
 */
public class Body extends Placement {

    /**
     * Shared by all instances. collideWith and collideInfo leave this position minus the other's
     * in tmpA, which resolveContact and collideResponse then read.
     */
    private static final Vec3 tmpA = new Vec3();
    private static final Vec3 tmpB = new Vec3();

    /**
     * writeParts and propagate visit every slot below partCount, so each of those slots needs a
     * Limb set through setPart before either runs.
     */
    private Limb[] parts;
    private int partCount;
    /**
     * 4096 is 1 << 12, the unit that the >> 12 shifts in this class divide back out.
     */
    private int mass;
    /**
     * Bodies that propagate moves along with this one; a link to this body itself is skipped.
     */
    private Body[] links;
    private Vec3 previousPosition;
    /**
     * Bit 1 marks fixed, bit 2 sensor and bit 4 static, as read by the three is* methods.
     */
    private int flags;
    /**
     * Shared output of the last collision query on any Body: [0] radius sum, [1] squared distance,
     * [2] impact or -1 for no hit, [3..5] hit position, [6..8] hit normal.
     */
    private static int[] scratch = new int[9];

    public Body(int size) {
        this.parts = new Limb[size];
        this.partCount = size;
        this.mass = 4096;
        this.previousPosition = new Vec3();
        this.flags = 0;
        this.links = null;
    }

    public void update(Vec3 pos) {
        // Captured before setPosition so that position minus previousPosition becomes the step
        // just taken; in the other order that motion would read as zero.
        this.previousPosition.set(this.getPosition());
        this.setPosition(pos);
    }

    public void addImpulse(int dx, int dz) {
        // Both ends move by the same amount, so the body is displaced while its step motion stays
        // unchanged.
        this.previousPosition.addComponents(dx, 0, dz);
        this.position.addComponents(dx, 0, dz);
    }

    public void setLinks(Body[] b) {
        this.links = b;
    }

    public void setPart(int i, Limb limb) {
        // An index at or above partCount is dropped without error.
        if (i < this.partCount) {
            this.parts[i] = limb;
        }
    }

    public void setFlags(int f) {
        this.flags = f;
    }

    public boolean isFixed() {
        return (this.flags & 1) != 0;
    }

    public boolean isSensor() {
        return (this.flags & 2) != 0;
    }

    public boolean isStatic() {
        return (this.flags & 4) != 0;
    }

    // --- Collision ---

    private boolean resolveContact(int distanceSq, int radiusSum, boolean apply) {
        // Needs tmpA to hold the offset left by collideWith. With mass 4096, massSum is 8192; dist
        // 100 and radiusSum 150 give response 100 * 8192 >> 12 = 200 and magnitude (150 - 100 <<
        // 12) / 200 = 1024, since the shift binds after the subtraction.
        int dist = GameEngine.sqrtIntApprox(distanceSq);

        int massSum = this.mass << 1;
        if (massSum == 0) return false;

        int response = dist * massSum >> 12;
        if (response == 0) return false;

        int magnitude = (radiusSum - dist << 12) / response;

        // The impact is recorded from the unscaled offset, before tmpA is scaled below.
        this.setHitImpact(this.tmpA.length());

        this.tmpA.scale(magnitude * 500 >> 12);
        this.tmpB.set(this.tmpA);
        // writeParts multiplies by mass again, so the force reaching the parts carries the mass
        // factor twice.
        this.tmpA.scale(this.mass);

        if (apply) {
            this.writeParts(this.tmpA);
        }

        return true;
    }

    public boolean collideWith(Placement other, boolean apply) {
        // scratch[2] is reset to -1 first so that any early return reports no hit.
        this.setHitFlag(false);
        if (this.position == null || other.position == null) return false;

        boolean collided = false;
        int radiusSum = this.radius + other.radius;

        // A cheaper rejection runs before the exact squared distance; radiusSum * radiusSum is an
        // int product, so very large radii overflow it.
        if (GameEngine.distanceChebyshev(this.position, other.position) < radiusSum) {
            this.tmpA.set(this.position);
            this.tmpA.subtract(other.position);
            int distSq = this.tmpA.lengthSquared();

            if (distSq < radiusSum * radiusSum) {
                collided = this.resolveContact(distSq, radiusSum, apply);
            }
        }

        return collided;
    }

    public int[] collideInfo(Body other) {
        this.setHitFlag(false);
        // With a null position the array comes back with only [2] reset, and the other entries
        // still hold an earlier query's values.
        if (this.position == null || other.position == null) return scratch;

        scratch[0] = this.radius + other.radius;

        if (GameEngine.distanceChebyshev(this.position, other.position) < scratch[0]) {
            this.tmpA.set(this.position);
            this.tmpA.subtract(other.position);
            // Written only when the first test passes, so after a far miss scratch[1] is stale.
            scratch[1] = this.tmpA.lengthSquared();

            if (scratch[1] < scratch[0] * scratch[0]) {
                this.setHitFlag(true);

                // A pooled copy, released once its coordinates are stored in scratch[3..5].
                Vec3 contactPoint = GameEngine.copyVec3(this.tmpA);
                contactPoint.normalize();

                // The contact point goes on the surface of the body with the larger radius, which
                // is other on a tie. tmpA points from other toward this, so it is flipped when
                // measuring from this.
                Placement primary = other;
                if (other.radius < this.radius) {
                    primary = this;
                    contactPoint.negate();
                }

                contactPoint.scale(primary.radius);
                contactPoint.add(primary.position);

                this.setHitPosFrom(contactPoint);
                GameEngine.releaseVec3(contactPoint);
            }
        }

        return scratch;
    }

    public boolean collideResponse(Body other, int[] info) {
        // Reads info[0] and info[1] from collideInfo and the offset collideInfo left in tmpA, so
        // no other query may run between the two calls.
        int massSum = this.mass + other.mass;
        if (massSum == 0) return false;

        int normalLength = GameEngine.sqrtIntApprox(info[1]);

        int response = normalLength * massSum >> 12;
        if (response == 0) return false;

        int magnitude = (info[0] - normalLength << 12) / response;

        // Each body takes half. For example, radius sum 150, distance 100 and two masses of 4096
        // give 1024, which becomes 512.
        magnitude >>= 1;

        this.tmpA.scale(magnitude);
        this.tmpB.set(this.tmpA);
        this.tmpB.negate();

        // writeParts ignores a static body, so its half would be lost. The free body's push is
        // scaled by 8192, twice the 4096 unit, in its place.
        if (this.isStatic()) {
            this.tmpB.scale(8192);
        }

        if (other.isStatic()) {
            this.tmpA.scale(8192);
        }

        // Measured before writeParts rescales tmpA in place by mass.
        info[2] = this.tmpA.length();
        this.writeParts(this.tmpA);
        other.writeParts(this.tmpB);

        return true;
    }

    public void writeParts(Vec3 force) {
        // Static bodies take no force. The force vector is rescaled in place, so the caller's
        // vector changes, and each part then adds the same vector to its own force.
        if (this.isStatic()) return;

        force.scale(this.mass);

        for (int i = 0; i < this.partCount; i++) {
            this.parts[i].getForce().add(force);
        }
    }

    // --- Shape-level collision ---

    private boolean resolveSphere(Body2 body, int distSq, int radiusSum, int dx, int dz) {
        // Example with mass and getBaseScale both 4096: dx 60, dz 80, distSq 10000 and radiusSum
        // 150, with sqrtIntApprox giving 100, yield response 200, magnitude 1024 and tmpA (15, 0,
        // 20) of length 25.
        int massSum = this.mass + body.getBaseScale();
        if (massSum == 0) return false;

        int dist = GameEngine.sqrtIntApprox(distSq);
        int response = dist * massSum >> 12;
        if (response == 0) return false;

        int magnitude = (radiusSum - dist << 12) / response;

        // The push is horizontal only, along the centre offset in x and z.
        this.tmpA.set(dx * magnitude >> 12, 0, dz * magnitude >> 12);
        this.setHitImpact(this.tmpA.length());

        this.writeParts(this.tmpA);
        return true;
    }

    public boolean collideShape(Body2 body) {
        this.setHitFlag(false);
        Vec3 bodyPos = body.getBodyPos();

        // The shape spans bodyPos.y up to bodyPos.y + getLevel(), with the bottom inclusive and
        // the top exclusive, and the sphere spans position.y ± radius; with no vertical overlap
        // there is no contact.
        if (this.position.y + this.radius < bodyPos.y ||
            this.position.y - this.radius >= bodyPos.y + body.getLevel()) {
            return false;
        }

        boolean collided = false;
        int radiusSum = this.radius + body.getScale();

        // Only x and z are compared from here on, with radii this.radius and getScale().
        if (GameEngine.chebyshev2(this.position.x, this.position.z, bodyPos.x, bodyPos.z) < radiusSum) {
            int dx = this.position.x - bodyPos.x;
            int dz = this.position.z - bodyPos.z;
            int distSq = dx * dx + dz * dz;

            if (distSq < radiusSum * radiusSum) {
                collided = this.resolveSphere(body, distSq, radiusSum, dx, dz);
            }
        }

        return collided;
    }

    // --- Continuous collision ---

    public boolean collideSegment(Vec3 start, Vec3 end, int verticalExtent, boolean apply) {
        this.setHitFlag(false);
        // Only the start point is checked against the 4096 horizontal window; end is not.
        if (GameEngine.chebyshev2(this.position.x, this.position.z, start.x, start.z) > 4096) {
            return false;
        }

        int midpointY = start.y + end.y >> 1;
        // This rejects only bodies above the band; there is no lower bound.
        if (this.position.y > midpointY + verticalExtent + this.radius) {
            return false;
        }

        boolean collided = false;
        // The body's position on entry; the delta handed to propagate is the final position minus
        // this.
        Vec3 savedPos = GameEngine.copyVec3(this.position);
        Vec2 contactResult = GameEngine.borrowVec2();

        Vec2 startProj = GameEngine.borrowVec2At(start.x, start.z);
        Vec2 endProj = GameEngine.borrowVec2At(end.x, end.z);
        Vec2 previousProj = GameEngine.borrowVec2At(this.previousPosition.x, this.previousPosition.z);
        Vec2 positionProj = GameEngine.borrowVec2At(this.position.x, this.position.z);

        // The sweep runs from the previous position (previousPosition) to the current one, against segment
        // start to end. The result is -1 for no contact, otherwise a fixed-point contact time.
        int contactResolved = Collision.solveContact(
            contactResult, previousProj, positionProj, this.radius, startProj, endProj);

        if (contactResolved != -1) {
            // The motion of the last step, position minus previousPosition.
            Vec3 savedVelocity = GameEngine.copyVec3(this.position);
            savedVelocity.subtract(this.previousPosition);

            // Moves the body to previousPosition + motion * contact time. This happens even when
            // apply is false, so the body is then left at the contact point.
            Collision.setContactVec(this.position, this.previousPosition, savedVelocity, contactResolved);
            // The hit's y comes from the position at contact time.
            this.setHitPos(contactResult.x, this.position.y, contactResult.y);

            Vec3 segmentDirection = GameEngine.borrowVec3At(this.position.x, 0, this.position.z);
            segmentDirection.subtractComponents(contactResult.x, 0, contactResult.y);
            // The normal points from the contact point to the body centre. When the two coincide,
            // it falls back to the segment's perpendicular, whose side depends on
            // Vec2.perpendicular.
            if (segmentDirection.lengthSquared() == 0) {
                Vec2 segmentDir2D = GameEngine.copyVec2(endProj);
                segmentDir2D.subtract(startProj);
                segmentDir2D.perpendicular();
                segmentDirection.set(segmentDir2D.x, 0, segmentDir2D.y);
                GameEngine.releaseVec2(segmentDir2D);
            }

            segmentDirection.normalize();
            this.setHitNormalFrom(segmentDirection);

            if (apply) {
                this.position.set(this.previousPosition);

                // Time 0 means the body was already within radius of the segment's line at the
                // start of the step (see Collision.solveSlide). It is then placed one radius from
                // the hit point along the normal.
                if (contactResolved == 0) {
                    this.position.set(segmentDirection);
                    this.position.scale(this.radius);
                    this.position.addComponents(scratch[3], scratch[4], scratch[5]);
                }

                // Motion into the normal loses its normal component, v - n(n·v), so the body
                // slides along the segment; motion away from it is kept whole.
                if (savedVelocity.dot(segmentDirection) < 0) {
                    Vec3 projected = GameEngine.copyVec3(segmentDirection);
                    projected.scale(-projected.dot(savedVelocity));
                    projected.add(savedVelocity);
                    this.position.add(projected);
                    GameEngine.releaseVec3(projected);
                } else {
                    this.position.add(savedVelocity);
                }

                // The net move since entry is replayed onto the parts and the linked bodies.
                savedVelocity.set(this.position);
                savedVelocity.subtract(savedPos);
                this.propagate(savedVelocity);
            }

            GameEngine.releaseVec3(segmentDirection);
            GameEngine.releaseVec3(savedVelocity);
            collided = true;
            this.setHitFlag(true);
        }

        // Every borrowed or copied vector is released on both the hit and the miss path.
        GameEngine.releaseVec2(positionProj);
        GameEngine.releaseVec2(previousProj);
        GameEngine.releaseVec2(endProj);
        GameEngine.releaseVec2(startProj);
        GameEngine.releaseVec2(contactResult);
        GameEngine.releaseVec3(savedPos);

        return collided;
    }

    // --- Propagation ---

    private void propagate(Vec3 delta) {
        // Each part receives the delta through copyFrom.
        for (int i = 0; i < this.partCount; i++) {
            this.parts[i].copyFrom(delta);
        }

        // Linked bodies get position += delta but keep previousPosition, so their next step motion
        // grows by delta, unlike addImpulse. Sensor links also hand delta to their parts.
        if (this.links != null) {
            for (int i = 0; i < this.links.length; i++) {
                if (this.links[i] == this) continue;
                Body other = this.links[i];
                if (other.isSensor()) {
                    for (int j = 0; j < other.partCount; j++) {
                        other.parts[j].copyFrom(delta);
                    }
                }
                other.position.add(delta);
            }
        }
    }

    public void saveState(Vec3 target) {
        // Writes the last step's motion into target without changing the body.
        target.set(this.position);
        target.subtract(this.previousPosition);
    }

    // --- Scratch output accessors ---

    public static int[] getScratch() {
        // The shared array itself; the next query on any body overwrites what the caller holds.
        return scratch;
    }

    /**
     * setHitFlag(true) writes 0, so a hit with zero impact still counts.
     */
    public static boolean isHit(int[] out) {
        return out[2] != -1;
    }

    private static void setHitFlag(boolean hit) {
        scratch[2] = hit ? 0 : -1;
    }

    private static void setHitImpact(int t) {
        scratch[2] = t;
    }

    public static void scaleHitImpact(int mass) {
        // On a miss the value is -1, and it stays -1 only for mass 4096 (-4096 >> 12). Mass 8192
        // turns it into -2, which isHit reads as a hit.
        scratch[2] *= mass;
        scratch[2] >>= 12;
    }

    private static void setHitPos(int x, int y, int z) {
        scratch[3] = x;
        scratch[4] = y;
        scratch[5] = z;
    }

    private static void setHitPosFrom(Vec3 v) {
        setHitPos(v.x, v.y, v.z);
    }

    public static void readHitPos(Vec3 out, int[] source) {
        // Copies the hit position stored by the last query on any body from scratch[3..5].
        out.x = scratch[3];
        out.y = scratch[4];
        out.z = scratch[5];
    }

    private static void setHitNormal(int x, int y, int z) {
        scratch[6] = x;
        scratch[7] = y;
        scratch[8] = z;
    }

    private static void setHitNormalFrom(Vec3 v) {
        setHitNormal(v.x, v.y, v.z);
    }
}
