/*
 * Fixed-point 2D geometry for a circle swept over one step against a line segment. solveContact is
 * the entry point. solveSlide either finds the circle already within radius of the segment's line
 * (time 0) or offsets the circle's leading point by the radius and times its crossing of the line
 * with timeToHit. side then checks whether the contact lies between the end points, and
 * contactDepth redoes the test against an end point when it does not. Times are fractions of the
 * step in which 4096 is the whole step. scratch here and GameEngine.scratchVec2 and zeroVec2 are
 * shared, so calls that use the same scratch overwrite each other's values.
 */
package engine;

import graphics.Vec3;

public class Collision {
    /**
     * Used only by side.
     */
    private static final Vec2[] scratch = {new Vec2(), new Vec2(), new Vec2()};

    public static final int headingOf(int cos, int sin) {
        // acos yields only one half-turn, so the sign of sin chooses which half.
        return sin < 0 ? -GameEngine.acos(cos) : GameEngine.acos(cos);
    }

    // --- 2D projection helpers ---

    public static int side(Vec2 lineA, Vec2 lineB, Vec2 point) {
        // Returns 0 when lineA projects strictly between lineB and point, 1 when it is at or past
        // point, and 2 when it is at or behind lineB. With lineB (0,0) and point (10,0): lineA
        // (5,3) gives 0, (12,1) gives 1 and (-2,0) gives 2.
        Vec2 tmp = scratch[0];
        tmp.set(point);
        tmp.subtract(lineB);
        Vec2 lineDirCopy = scratch[1];
        lineDirCopy.set(lineA);
        lineDirCopy.subtract(lineB);
        if (tmp.dot(lineDirCopy) > 0) {
            tmp.negate();
            lineDirCopy.set(lineA);
            lineDirCopy.subtract(point);
            if (tmp.dot(lineDirCopy) > 0) {
                return 0;
            }
            return 1;
        }
        return 2;
    }

    public static long timeToHit(Vec2 origin1, Vec2 velocity1, Vec2 origin2, Vec2 velocity2) {
        // Solves origin1 + t * velocity1 against the line through origin2 along velocity2. For
        // origin1 (0,0), velocity1 (10,0), origin2 (5,-3) and velocity2 (0,6), t = (30 << 12) / 60
        // = 2048, half a step, whichever way perpendicular turns. Parallel lines give -1.
        Vec2 relativeOrigin = GameEngine.copyVec2(origin2);
        relativeOrigin.subtract(origin1);
        Vec2 relativeVelocity = GameEngine.copyVec2(velocity2);
        relativeVelocity.perpendicular();
        long denominator = velocity1.dot(relativeVelocity);
        long t = -1;
        if (denominator != 0) {
            t = (relativeOrigin.dot(relativeVelocity) << 12) / denominator;
        }
        GameEngine.releaseVec2(relativeVelocity);
        GameEngine.releaseVec2(relativeOrigin);
        return t;
    }

    /**
     * The return value is the squared distance from position to the line; out
     * receives the foot point. A zero-length planeOffset gives -1.
     */
    public static long distanceSqToLine(Vec2 out, Vec2 position, Vec2 normal, Vec2 planeOffset) {
        // The foot is position plus the perpendicular of planeOffset times the projection of
        // normal - position onto it, so the result is the foot on the line through normal along
        // planeOffset.
        long normalLength = planeOffset.lengthSquared();
        if (normalLength == 0) {
            return -1;
        }
        // GameEngine.scratchVec2 is shared scratch that isSeparated also overwrites.
        Vec2 unitPlaneOffset = GameEngine.scratchVec2;
        unitPlaneOffset.set(planeOffset);
        unitPlaneOffset.perpendicular();
        Vec2 relativePos = GameEngine.copyVec2(normal);
        relativePos.subtract(position);
        // t is the projection ratio times 4096; a ratio of one half gives 2048.
        long t = (relativePos.dot(unitPlaneOffset) << 12) / normalLength;
        out.set(unitPlaneOffset);
        out.scale((int) t);
        long distance = out.lengthSquared();
        out.add(position);
        GameEngine.releaseVec2(relativePos);
        return distance;
    }

    public static void slide(Vec2 result, Vec2 velocity, int radius, Vec2 position, Vec2 planeOffset) {
        // The unit perpendicular is turned so that (velocity - position)·n ≤ 0. In solveSlide the
        // first point is the circle centre and position is the segment start, so n points toward
        // the line and result becomes the circle's point nearest it.
        result.set(planeOffset);
        result.perpendicular();
        result.normalize();
        if (isSeparated(velocity, position, result)) {
            result.negate();
        }
        result.scale(radius);
        result.add(velocity);
    }

    public static boolean canSlide(Vec2 result, Vec2 position, int radius, Vec2 velocity, Vec2 planeOffset) {
        // True when the squared distance is below radius * radius >> 12. A zero-length line gives
        // -1 and so returns false.
        int t = (int) distanceSqToLine(result, position, velocity, planeOffset);
        if (t != -1) {
            return t < ((long) radius * radius >> 12);
        }
        return false;
    }

    public static int solveSlide(Vec2 out, Vec2 target, Vec2 origin, int radius, Vec2 velocity, Vec2 planeOffset) {
        // When the circle already touches the line, this returns 0 and out holds the foot point.
        // Otherwise the leading point moves along origin, which is the step motion as solveContact
        // passes it. Only crossings strictly inside (0, 4096) are accepted, and anything else
        // gives -1.
        int t = 0;
        if (!canSlide(out, target, radius, velocity, planeOffset)) {
            Vec2 slideVector = GameEngine.borrowVec2();
            slide(slideVector, target, radius, velocity, planeOffset);
            t = (int) timeToHit(slideVector, origin, velocity, planeOffset);
            if (t > 0 && t < 4096) {
                if (out != null) {
                    setContact(out, slideVector, origin, t);
                }
            } else {
                t = -1;
            }
            GameEngine.releaseVec2(slideVector);
        }
        return t;
    }

    /**
     * Moving circle against a segment: returns -1 if there is no contact, otherwise the
     * fixed-point contact time. Contacts beyond the segment are refined against its end point.
     */
    public static int solveContact(Vec2 result, Vec2 origin, Vec2 position, int radius, Vec2 velocity, Vec2 planeOffset) {
        // savedVelocity becomes the segment direction (end - start), and relativePos becomes the
        // step motion.
        Vec2 savedVelocity = GameEngine.copyVec2(planeOffset);
        savedVelocity.subtract(velocity);
        Vec2 relativePos = GameEngine.copyVec2(position);
        relativePos.subtract(origin);
        int t = solveSlide(result, origin, relativePos, radius, velocity, savedVelocity);
        if (t != -1) {
            // A 2 means the contact lies behind the start, so velocity (the start point) is used;
            // a 1 means it lies past planeOffset (the end point).
            int refinement = side(result, velocity, planeOffset);
            if (refinement != 0) {
                Vec2 contactNormal = refinement == 2 ? velocity : planeOffset;
                // Negated so contactDepth traces back along the motion from the chosen end point.
                relativePos.negate();
                t = contactDepth(result, origin, radius, contactNormal, relativePos);
            }
        }
        GameEngine.releaseVec2(relativePos);
        GameEngine.releaseVec2(savedVelocity);
        return t;
    }

    public static int contactDepth(Vec2 out, Vec2 centerA, int radius, Vec2 normal, Vec2 tangent) {
        // Uses the shared GameEngine.zeroVec2 as scratch. With d = normal - centerA, projection =
        // d·tangent and c = |d|² - r² >> 12. An outside point with positive projection gives -1;
        // otherwise the smaller root -projection - sqrt(projection² >> 12 - c) is taken.
        Vec2 sphereCenter = GameEngine.zeroVec2;
        sphereCenter.set(normal);
        sphereCenter.subtract(centerA);
        long projection = sphereCenter.dot(tangent);
        long centerDistSq = sphereCenter.dot(sphereCenter);
        centerDistSq -= (long) radius * radius >> 12;
        if (centerDistSq > 0 && projection > 0) {
            return -1;
        }
        long discriminant = (projection * projection >> 12) - centerDistSq;
        // Clamped so the cast to int for sqrtRefined cannot wrap.
        if (discriminant > Integer.MAX_VALUE) {
            discriminant = Integer.MAX_VALUE;
        }
        if (discriminant < 0) {
            return -1;
        }
        int sqrtDiscriminant = GameEngine.sqrtRefined((int) discriminant);
        int penetration = -(int) projection - sqrtDiscriminant;
        // A negative root clamps to 0 and leaves out as solveSlide set it.
        if (penetration < 0) {
            penetration = 0;
        } else {
            out.set(tangent);
            out.scale(penetration);
            out.add(normal);
        }
        return penetration;
    }

    public static final void setContact(Vec2 result, Vec2 normal, Vec2 tangent, int depth) {
        // result = normal + tangent * depth, the 2D twin of setContactVec.
        result.set(tangent);
        result.scale(depth);
        result.add(normal);
    }

    // --- Vec3 helpers ---

    public static void setContactVec(Vec3 position, Vec3 velocity, Vec3 outVec, int time) {
        // Body passes previousPosition and the step motion, giving the position at the given time.
        position.set(outVec);
        position.scale(time);
        position.add(velocity);
    }

    /**
     * Writes GameEngine.scratchVec2, so it must not run while a caller is still using that vector.
     */
    public static boolean isSeparated(Vec2 position, Vec2 normal, Vec2 planeOffset) {
        GameEngine.scratchVec2.set(position);
        GameEngine.scratchVec2.subtract(normal);
        return GameEngine.scratchVec2.dot(planeOffset) > 0;
    }
}
