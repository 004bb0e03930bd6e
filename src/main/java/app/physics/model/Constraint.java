/*
 * Links limb points of the rig in one of three ways chosen by kind. A pair (0) places one live
 * limb at another plus a rotated rest offset through apply. A spring (1) pushes two limbs back
 * toward the distance they had when created, and a hinge (2) moves two limbs along the gap to a
 * third; both run through update. The static scratch and tmp vectors are shared by every instance,
 * so calls must not overlap.
 */
package app.physics.model;

import engine.GameEngine;

import graphics.Matrix;
import graphics.Vec3;

/**
 * Physics constraint for the character rig.
 */
public class Constraint {
    private static final Vec3 scratch = new Vec3();
    private static final Vec3 tmp = new Vec3();
    private Limb limbA, limbB, limbC, limbD;
    private int strength, kind, lastAngle, tolerance, gain;

    /**
     * limbA and limbB are new copies that freeze both positions at creation, so their difference
     * is the rest offset; limbC and limbD are the live limbs that apply reads and writes.
     */
    public static final Constraint createPair(Limb r1, Limb r2) {
        Constraint c = new Constraint(0);
        c.limbA = new Limb(r1);
        c.limbB = new Limb(r2);
        c.limbC = r1;
        c.limbD = r2;
        return c;
    }

    public static final Constraint createSpring(Limb r1, Limb r2, int s) {
        Constraint c = new Constraint(1);
        c.limbA = r1;
        c.limbB = r2;
        tmp.set(r2.getPosition());
        tmp.subtract(r1.getPosition());
        c.lastAngle = tmp.length();
        c.tolerance = c.lastAngle >> 2;
        // gain makes strength plus gain times the squared error reach about 4096 at the tolerance
        // edge: s 2048 and rest length 4096 give tolerance 1024, gain (2048 << 12) / 256 = 32768,
        // and 32768 * 256 >> 12 + 2048 = 4096. A rest length under 256 makes the divisor zero and
        // throws ArithmeticException.
        c.gain = ((1 << 12) - s << 12) / (c.tolerance * c.tolerance >> 12);
        c.strength = s;
        return c;
    }

    public static final Constraint createHinge(Limb r1, Limb r2, Limb r3, int s) {
        Constraint c = new Constraint(2);
        c.limbA = r1;
        c.limbB = r2;
        c.limbC = r3;
        c.strength = s;
        return c;
    }

    private Constraint(int m) {
        kind = m;
        limbA = limbB = limbC = limbD = null;
        strength = lastAngle = tolerance = gain = 0;
    }

    public final void apply(Matrix m) {
        switch (kind) {
        case 0:
            scratch.set(limbB.getPosition());
            scratch.subtract(limbA.getPosition());
            Vec3 w = GameEngine.borrowVec3();
            m.transformPointInto(scratch, w);
            limbD.getPosition().set(limbC.getPosition());
            limbD.getPosition().add(w);
            GameEngine.releaseVec3(w);
            break;
        default:
            break;
        }
    }

    private final void adjustAngle() {
        Vec3 p_a = limbA.getPosition();
        Vec3 p_b = limbB.getPosition();
        scratch.set(p_b);
        scratch.subtract(p_a);
        int l = scratch.length();
        if (l != lastAngle && l != 0) {
            // d is the excess as a fraction of the current length, with 4096 as one; rest 4096 and
            // current 5120 give d 819, and each end takes half of it toward the other.
            int d = (l - lastAngle << 12) / l;
            int a;
            if (strength < 1 << 12 && Math.abs(l - lastAngle) < tolerance) {
                a = (l - lastAngle) * (l - lastAngle) >> 12;
                a = d * ((gain * a >> 12) + strength) >> 12;
            } else {
                a = d;
            }
            scratch.scale(a >> 1);
            p_a.add(scratch);
            p_b.subtract(scratch);
        }
    }

    private final void alignLimbs() {
        Vec3 p_a = limbA.getPosition();
        Vec3 p_b = limbB.getPosition();
        Vec3 p_c = limbC.getPosition();
        scratch.set(p_c);
        scratch.subtract(p_b);
        scratch.scale(2048);
        p_a.subtract(scratch);
        p_b.add(scratch);
    }

    public final void update() {
        switch (kind) {
        case 1:
            adjustAngle();
            break;
        case 2:
            alignLimbs();
            break;
        default:
            break;
        }
    }
}
