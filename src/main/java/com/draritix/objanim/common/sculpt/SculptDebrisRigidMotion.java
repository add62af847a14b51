/*
 * Advances a debris box one step at a time using position-based (Verlet-style) integration. Linear
 * velocity is never stored; it is recovered as the difference between the current and previous
 * centers, and spin is kept as per-axis angle increments. Each step builds a candidate pose and
 * asks a caller-supplied CollisionProbe to sweep the Body's box toward it. It then accepts that
 * pose, stops short at the reported contact fraction with a bounce and friction, or keeps the old
 * pose when the sweep is unresolved. A count of quiet, supported steps puts the body to sleep, and
 * save and load carry a State through a CompoundTag.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Pure motion step for a sculpt debris body. The probe supplies collision, while this class
 * advances the finite center/angle tuple and exposes sweep fractions, contact normals, and
 * settling state.
 */
public final class SculptDebrisRigidMotion {
    /**
     * Tuning values apply per call of step: GRAVITY is subtracted from vertical velocity, the
     * damping factors multiply linear and angular velocity, and the sleep thresholds are squared
     * speeds compared against squared velocity magnitudes.
     */
    public static final double GRAVITY = 0.04D;
    public static final double LINEAR_DAMPING = 0.985D;
    public static final double ANGULAR_DAMPING = 0.965D;
    public static final double CONTACT_FRICTION = 0.72D;
    public static final double RESTITUTION = 0.1D;
    public static final double MAX_STEP_DISTANCE = 0.9D;
    public static final double MAX_ANGULAR_STEP = 0.12D;
    public static final double SUPPORT_EPSILON = 0.045D;
    public static final double SLEEP_SPEED_SQR = 0.00012D;
    public static final double SLEEP_ANGULAR_SPEED_SQR = 0.0001D;
    public static final int SLEEP_TICKS = 18;

    private SculptDebrisRigidMotion() {}

    @FunctionalInterface
    public interface CollisionProbe {
        /** Sweeps the body from its current pose to a candidate pose. */
        Contact sweep(double fromX, double fromY, double fromZ,
                      double toX, double toY, double toZ,
                      double fromPitch, double fromYaw, double fromRoll,
                      double toPitch, double toYaw, double toRoll, Body body);

        /** A body is supported when a short downward query, under the same rotation, contacts upward. */
        default boolean supported(double x, double y, double z,
                                  double pitch, double yaw, double roll, Body body) {
            // Reuses the sweep as a ground probe: no rotation change and a drop of
            // SUPPORT_EPSILON. Only a HIT whose unit normal has a Y above 0.45 counts, so walls
            // and surfaces steeper than about 63 degrees from horizontal give no support, and a
            // null or unresolved result is unsupported.
            Contact contact = sweep(x, y, z, x, y - SUPPORT_EPSILON, z, pitch, yaw, roll, pitch, yaw, roll, body);
            return contact != null
                    && contact.status() == Contact.Status.HIT
                    && contact.normalY() > 0.45D;
        }
    }

    public record Body(double halfX, double halfY, double halfZ) {
        public Body {
            // Rejects zero, negative, NaN or infinite half-extents at construction.
            if (!finite(halfX) || !finite(halfY) || !finite(halfZ)
                    || halfX <= 0.0D || halfY <= 0.0D || halfZ <= 0.0D)
                throw new IllegalArgumentException("Invalid detached-body extents");
        }
    }

    /**
     * Result of one sweep: CLEAR means the whole path is free, HIT carries the fraction of the
     * path traveled before touching plus the surface normal, and UNRESOLVED makes step keep the
     * body where it is.
     */
    public static final class Contact {
        public enum Status { CLEAR, HIT, UNRESOLVED }

        public static final Contact CLEAR = new Contact(Status.CLEAR, 1.0D, 0, 0, 0);
        public static final Contact UNRESOLVED = new Contact(Status.UNRESOLVED, 0.0D, 0, 0, 0);

        private final Status status;
        private final double fraction;
        private final double normalX, normalY, normalZ;

        /**
         * Public callers can build only HIT or CLEAR contacts; UNRESOLVED comes from the shared
         * constant.
         */
        public Contact(boolean hit, double fraction, double normalX, double normalY, double normalZ) {
            this(hit ? Status.HIT : Status.CLEAR, fraction, normalX, normalY, normalZ);
        }
        private Contact(Status status, double fraction, double normalX, double normalY, double normalZ) {
            this.status = status == null ? Status.UNRESOLVED : status;
            // clamp maps NaN to 0, so a NaN fraction reads as a hit with no travel.
            this.fraction = clamp(fraction, 0.0D, 1.0D);
            double length = Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
            // A HIT normal is made unit length, a zero-length or non-finite HIT normal becomes
            // straight up (0,1,0), and CLEAR or UNRESOLVED contacts carry a zero normal.
            if (this.status == Status.HIT && finite(length) && length >= 1.0E-9D) {
                this.normalX = normalX / length;
                this.normalY = normalY / length;
                this.normalZ = normalZ / length;
            } else {
                this.normalX = 0.0D;
                this.normalY = this.status == Status.HIT ? 1.0D : 0.0D;
                this.normalZ = 0.0D;
            }
        }
        public Status status() { return status; }
        public boolean hit() { return status == Status.HIT; }
        public boolean unresolved() { return status == Status.UNRESOLVED; }
        public double fraction() { return fraction; }
        public double normalX() { return normalX; }
        public double normalY() { return normalY; }
        public double normalZ() { return normalZ; }
    }

    /**
     * Immutable snapshot; velocity is implied by x - previousX and so on, and angularX..Z are
     * per-step angle increments in radians.
     */
    public static final class State {
        public final double x, y, z;
        public final double previousX, previousY, previousZ;
        public final double angleX, angleY, angleZ;
        public final double angularX, angularY, angularZ;
        public final int stableTicks;
        public final boolean sleeping;

        public State(double x, double y, double z,
                     double previousX, double previousY, double previousZ,
                     double angleX, double angleY, double angleZ,
                     double angularX, double angularY, double angularZ,
                     int stableTicks, boolean sleeping) {
            // Non-finite inputs are replaced: coordinates, angles and spin fall to 0, and a bad
            // previous coordinate falls back to the current one, which means zero velocity on that
            // axis; stableTicks is held to 0..SLEEP_TICKS.
            this.x = finiteOr(x, 0.0D); this.y = finiteOr(y, 0.0D); this.z = finiteOr(z, 0.0D);
            this.previousX = finiteOr(previousX, this.x); this.previousY = finiteOr(previousY, this.y);
            this.previousZ = finiteOr(previousZ, this.z);
            this.angleX = finiteOr(angleX, 0.0D); this.angleY = finiteOr(angleY, 0.0D); this.angleZ = finiteOr(angleZ, 0.0D);
            this.angularX = finiteOr(angularX, 0.0D); this.angularY = finiteOr(angularY, 0.0D);
            this.angularZ = finiteOr(angularZ, 0.0D);
            this.stableTicks = Math.max(0, Math.min(SLEEP_TICKS, stableTicks));
            this.sleeping = sleeping;
        }

        /**
         * Encodes the initial velocity by placing the previous center one velocity behind the
         * start, e.g. x=10 and velocityX=0.3 give previousX=9.7. The first step then damps that
         * 0.3, and orientation starts at zero.
         */
        public static State launch(double x, double y, double z,
                                   double velocityX, double velocityY, double velocityZ,
                                   double angularX, double angularY, double angularZ) {
            return new State(x, y, z,
                    x - finiteOr(velocityX, 0), y - finiteOr(velocityY, 0), z - finiteOr(velocityZ, 0),
                    0, 0, 0, angularX, angularY, angularZ, 0, false);
        }
    }

    /**
     * Returns the same instance for null arguments or a sleeping body, and otherwise a new State.
     */
    public static State step(State state, Body body, CollisionProbe probe) {
        if (state == null || body == null || probe == null) return state;
        if (state.sleeping) return state;

        // Example: y=5, previousY=5.2 gives velocityY = -0.2 * 0.985 - 0.04 = -0.237.
        double velocityX = (state.x - state.previousX) * LINEAR_DAMPING;
        double velocityY = (state.y - state.previousY) * LINEAR_DAMPING - GRAVITY;
        double velocityZ = (state.z - state.previousZ) * LINEAR_DAMPING;
        double distance = Math.sqrt(velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ);
        // Scales the whole vector, not each axis, so direction is preserved; a length of 1.8 is
        // halved to 0.9, bounding how far one sweep can reach.
        if (distance > MAX_STEP_DISTANCE) {
            double scale = MAX_STEP_DISTANCE / distance;
            velocityX *= scale; velocityY *= scale; velocityZ *= scale;
        }
        // Spin is clamped per axis to plus or minus 0.12 radians, and the new angles are wrapped
        // into [-pi, pi].
        double angularStepX = clamp(state.angularX, -MAX_ANGULAR_STEP, MAX_ANGULAR_STEP);
        double angularStepY = clamp(state.angularY, -MAX_ANGULAR_STEP, MAX_ANGULAR_STEP);
        double angularStepZ = clamp(state.angularZ, -MAX_ANGULAR_STEP, MAX_ANGULAR_STEP);
        double requestedAngleX = wrapAngle(state.angleX + angularStepX);
        double requestedAngleY = wrapAngle(state.angleY + angularStepY);
        double requestedAngleZ = wrapAngle(state.angleZ + angularStepZ);
        double targetX = state.x + velocityX;
        double targetY = state.y + velocityY;
        double targetZ = state.z + velocityZ;
        Contact contact = probe.sweep(state.x, state.y, state.z, targetX, targetY, targetZ,
                state.angleX, state.angleY, state.angleZ, requestedAngleX, requestedAngleY, requestedAngleZ, body);
        // On a null or unresolved sweep, pose and previous center are kept, so velocity does not
        // grow from gravity while the probe cannot answer. Only the sleep counter is reset, and
        // the same instance comes back when it is already zero.
        if (contact == null || contact.unresolved()) {
            if (state.stableTicks == 0 && !state.sleeping) return state;
            return new State(state.x, state.y, state.z,
                    state.previousX, state.previousY, state.previousZ,
                    state.angleX, state.angleY, state.angleZ,
                    state.angularX, state.angularY, state.angularZ,
                    0, false);
        }
        // These default to the full unobstructed move, so a CLEAR contact keeps them and only
        // decays spin by ANGULAR_DAMPING.
        double moveX = targetX, moveY = targetY, moveZ = targetZ;
        double newAngleX = requestedAngleX, newAngleY = requestedAngleY, newAngleZ = requestedAngleZ;
        double newVelocityX = velocityX, newVelocityY = velocityY, newVelocityZ = velocityZ;
        double newAngularX = angularStepX * ANGULAR_DAMPING;
        double newAngularY = angularStepY * ANGULAR_DAMPING;
        double newAngularZ = angularStepZ * ANGULAR_DAMPING;

        if (contact.hit()) {
            // Backs off 1e-4 of the path from the reported fraction so the body ends just short of
            // the surface; a fraction at or below 1e-4 leaves the position unchanged.
            double safeFraction = Math.max(0.0D, contact.fraction() - 1.0E-4D);
            moveX = state.x + velocityX * safeFraction;
            moveY = state.y + velocityY * safeFraction;
            moveZ = state.z + velocityZ * safeFraction;
            // Rotation advances by the same fraction along the shortest arc, so crossing plus or
            // minus pi does not turn the body the long way round.
            newAngleX = wrapAngle(state.angleX + shortestAngle(requestedAngleX - state.angleX) * safeFraction);
            newAngleY = wrapAngle(state.angleY + shortestAngle(requestedAngleY - state.angleY) * safeFraction);
            newAngleZ = wrapAngle(state.angleZ + shortestAngle(requestedAngleZ - state.angleZ) * safeFraction);
            double normalSpeed = newVelocityX * contact.normalX() + newVelocityY * contact.normalY()
                    + newVelocityZ * contact.normalZ();
            // Only motion into the surface is reflected, leaving RESTITUTION of it as outgoing
            // speed: velocityY -0.5 against normal (0,1,0) gives an impulse of 0.55 and a new
            // velocityY of 0.05.
            if (normalSpeed < 0.0D) {
                double impulse = -(1.0D + RESTITUTION) * normalSpeed;
                newVelocityX += contact.normalX() * impulse;
                newVelocityY += contact.normalY() * impulse;
                newVelocityZ += contact.normalZ() * impulse;
            }
            // After the bounce, the normal part is recomputed and the tangential remainder is
            // scaled by CONTACT_FRICTION, so a slide of 0.2 along the surface drops to 0.144.
            normalSpeed = newVelocityX * contact.normalX() + newVelocityY * contact.normalY()
                    + newVelocityZ * contact.normalZ();
            double tangentX = newVelocityX - contact.normalX() * normalSpeed;
            double tangentY = newVelocityY - contact.normalY() * normalSpeed;
            double tangentZ = newVelocityZ - contact.normalZ() * normalSpeed;
            newVelocityX = contact.normalX() * normalSpeed + tangentX * CONTACT_FRICTION;
            newVelocityY = contact.normalY() * normalSpeed + tangentY * CONTACT_FRICTION;
            newVelocityZ = contact.normalZ() * normalSpeed + tangentZ * CONTACT_FRICTION;
            // Spin is cut both by friction and by how far the step got, so a hit at the very start
            // of the path stops rotation entirely.
            newAngularX *= CONTACT_FRICTION * safeFraction;
            newAngularY *= CONTACT_FRICTION * safeFraction;
            newAngularZ *= CONTACT_FRICTION * safeFraction;
        }
        // Support is probed at the final pose. The counter grows only while the body is supported,
        // moving slower than about 0.011 per step and spinning slower than 0.01 radians per step;
        // any other step resets it to 0.
        boolean supported = probe.supported(moveX, moveY, moveZ, newAngleX, newAngleY, newAngleZ, body);
        double speedSqr = newVelocityX * newVelocityX + newVelocityY * newVelocityY + newVelocityZ * newVelocityZ;
        double angularSqr = newAngularX * newAngularX + newAngularY * newAngularY + newAngularZ * newAngularZ;
        int newStableTicks = supported && speedSqr <= SLEEP_SPEED_SQR && angularSqr <= SLEEP_ANGULAR_SPEED_SQR
                ? state.stableTicks + 1 : 0;
        boolean sleeping = newStableTicks >= SLEEP_TICKS;
        // After SLEEP_TICKS consecutive quiet steps, all motion is zeroed so the stored previous
        // center equals the current one.
        if (sleeping) {
            newVelocityX = newVelocityY = newVelocityZ = 0.0D;
            newAngularX = newAngularY = newAngularZ = 0.0D;
            newStableTicks = SLEEP_TICKS;
        }
        // Writing previous as move minus the new velocity is how the bounced, damped velocity
        // reaches the next step.
        return new State(moveX, moveY, moveZ,
                moveX - newVelocityX, moveY - newVelocityY, moveZ - newVelocityZ,
                newAngleX, newAngleY, newAngleZ,
                newAngularX, newAngularY, newAngularZ,
                newStableTicks, sleeping);
    }

    /**
     * A null state saves as an empty tag, which load turns back into null.
     */
    public static CompoundTag save(State state) {
        CompoundTag tag = new CompoundTag();
        if (state == null) return tag;
        tag.putDouble("X", state.x); tag.putDouble("Y", state.y); tag.putDouble("Z", state.z);
        tag.putDouble("PreviousX", state.previousX); tag.putDouble("PreviousY", state.previousY);
        tag.putDouble("PreviousZ", state.previousZ);
        tag.putDouble("AngleX", state.angleX); tag.putDouble("AngleY", state.angleY);
        tag.putDouble("AngleZ", state.angleZ);
        tag.putDouble("AngularX", state.angularX); tag.putDouble("AngularY", state.angularY);
        tag.putDouble("AngularZ", state.angularZ);
        tag.putInt("StableTicks", state.stableTicks);
        tag.putBoolean("Sleeping", state.sleeping);
        return tag;
    }

    /**
     * Only X, Y and Z are required; absent keys read as 0 or false through the CompoundTag
     * getters, and the State constructor then sanitizes every value.
     */
    public static State load(CompoundTag tag) {
        if (tag == null || !tag.contains("X", Tag.TAG_DOUBLE) || !tag.contains("Y", Tag.TAG_DOUBLE)
                || !tag.contains("Z", Tag.TAG_DOUBLE)) return null;
        return new State(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"),
                tag.getDouble("PreviousX"), tag.getDouble("PreviousY"), tag.getDouble("PreviousZ"),
                tag.getDouble("AngleX"), tag.getDouble("AngleY"), tag.getDouble("AngleZ"),
                tag.getDouble("AngularX"), tag.getDouble("AngularY"), tag.getDouble("AngularZ"),
                tag.getInt("StableTicks"), tag.getBoolean("Sleeping"));
    }

    /**
     * atan2 of sine and cosine maps any finite angle into [-pi, pi]; a non-finite angle resets to
     * 0.
     */
    private static double wrapAngle(double angle) {
        if (!finite(angle)) return 0.0D;
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    /**
     * Same wrap applied to an angle difference, without wrapAngle's fallback for non-finite input.
     */
    private static double shortestAngle(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    private static double finiteOr(double value, double fallback) {
        return finite(value) ? value : fallback;
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }

    /**
     * A NaN value clamps to the minimum.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, finiteOr(value, minimum)));
    }
}
