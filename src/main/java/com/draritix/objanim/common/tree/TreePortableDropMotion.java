package com.draritix.objanim.common.tree;

import net.minecraft.world.phys.Vec3;

/**
 * Pure deterministic motion model for portable tree-drop visuals.
 *
 * <p>Each tick applies gravity and air drag, then a collision response with bounded wall/floor
 * bounce, ground friction and angular drag. Angles advance by the spin scaled with the movement
 * fraction, and a drop that stays quiet on the ground for SLEEP_TICKS ticks goes to sleep. All
 * retained state is kept finite and clamped.</p>
 */
public final class TreePortableDropMotion {
    /**
     * Subtracted from vertical velocity before air drag. Starting from rest, the first tick
     * attempts vy = (0 - 0.04) * 0.98 = -0.0392.
     */
    public static final double GRAVITY = 0.04D;
    public static final double AIR_DRAG = 0.98D;
    public static final double GROUND_FRICTION = 0.62D;
    public static final double GROUND_BOUNCE = 0.18D;
    public static final double SIDE_BOUNCE = 0.22D;
    public static final double AIR_ANGULAR_DRAG = 0.997D;
    public static final double GROUND_ANGULAR_DRAG = 0.68D;
    public static final int SLEEP_TICKS = 8;
    /** Support grade (horizontal over vertical normal component) above which the drop slides. */
    public static final double STATIC_FRICTION_GRADE = 0.18D;
    /** Progress tolerance for treating two contacts as reached at the same time. */
    public static final double CONTACT_MANIFOLD_FRACTION_EPSILON = 0.0002D;

    /**
     * Vertical axis bounces slower than this become 0, so a resting drop stops hopping. Landing at
     * -0.1 on the ground gives 0.1 * 0.18 = 0.018, which is zeroed.
     */
    private static final double MIN_BOUNCE_SPEED = 0.025D;
    /**
     * Linear speed of 0.002 per tick.
     */
    private static final double REST_PROGRESS_SPEED_SQUARED = 4.0E-6D;
    /**
     * A slide faster than 0.035 per tick resets the quiet counter.
     */
    private static final double SUPPORT_IMPULSE_WAKE_SPEED_SQUARED = 0.035D * 0.035D;
    private static final double MIN_SUPPORT_TIP_IMPULSE = 0.012D;
    private static final double MAX_SUPPORT_TIP_IMPULSE = 0.04D;
    /**
     * Angular speed of 0.006 rad per tick. It is used both for sleeping and for waking a sleeper.
     */
    private static final double SLEEP_ANGULAR_SPEED_SQUARED = 3.6E-5D;
    /**
     * Velocity and State clamp each component to these limits. Non-finite values become 0.
     */
    private static final double MAX_ABS_VELOCITY = 16.0D;
    private static final double MAX_ABS_SPIN = 0.25D;
    private static final double TAU = Math.PI * 2.0D;
    private static final long GOLDEN_GAMMA = 0x9E3779B97F4A7C15L;

    private TreePortableDropMotion() {
    }

    public static State initial(long seed, double velocityX, double velocityY, double velocityZ) {
        return released(seed, velocityX, velocityY, velocityZ, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Spin magnitudes use indices 3, 5 and 7, and their signs use 4, 6 and 8. The odd spacing
     * keeps all six draws distinct.
     */
    public static State released(long seed, double velocityX, double velocityY, double velocityZ, double basePitch, double baseYaw, double baseRoll) {
        // Seeded spin per axis: a magnitude within the given range and a random sign.
        double pitchSpin = signedMagnitude(seed, 3, 0.028D, 0.072D);
        double yawSpin = signedMagnitude(seed, 5, 0.014D, 0.045D);
        double rollSpin = signedMagnitude(seed, 7, 0.028D, 0.072D);
        return new State(velocityX, velocityY, velocityZ, basePitch, baseYaw, baseRoll,
                pitchSpin, yawSpin, rollSpin, 0, false);
    }

    /** Release with an explicit Euler-rate spin. */
    public static State releasedWithAngularVelocity(double velocityX, double velocityY, double velocityZ, double basePitch, double baseYaw, double baseRoll, double spinX, double spinY, double spinZ) {
        // Spin is not limited here. The State constructor clamps each axis to MAX_ABS_SPIN.
        return new State(velocityX, velocityY, velocityZ, basePitch, baseYaw, baseRoll,
                spinX, spinY, spinZ, 0, false);
    }

    /** Release with a body-frame angular velocity, converted to Euler rates for the retained spin. */
    public static State releasedWithBodyAngularVelocity(double velocityX, double velocityY, double velocityZ, double basePitch, double baseYaw, double baseRoll, double bodyOnlySpinX, double bodyOnlySpinY, double bodyOnlySpinZ) {
        // Conversion is done at the base pose, so the same body spin gives different Euler rates
        // for different starting angles.
        Vec3 eulerRates = TreeBodyAngularVelocity.toEulerRates(basePitch, baseYaw, baseRoll, new Vec3(bodyOnlySpinX, bodyOnlySpinY, bodyOnlySpinZ));
        return releasedWithAngularVelocity(velocityX, velocityY, velocityZ,
                basePitch, baseYaw, baseRoll, eulerRates.x, eulerRates.y, eulerRates.z);
    }

    public static State initializePose(long seed, double velocityX, double velocityY, double velocityZ, State inherited) {
        // A non-null inherited state wins, and the seed and velocity are then ignored.
        return inherited != null ? inherited : initial(seed, velocityX, velocityY, velocityZ);
    }

    /**
     * Shifts the desired anchor by the offset from the desired support point to the safe support
     * point, so the support stays fixed.
     */
    static Vec3 anchorForFixedSupport(Vec3 desiredAnchor, Vec3 safeSupport, Vec3 desiredSupport) {
        // If any input is non-finite, the desired anchor is returned unchanged, or ZERO if the
        // anchor itself is non-finite.
        if (!finite(desiredAnchor) || !finite(safeSupport) || !finite(desiredSupport)) {
            return finite(desiredAnchor) ? desiredAnchor : Vec3.ZERO;
        }
        // Anchor (0,5,0) with desired support (0,1,0) and safe support (0,1.2,0) gives anchor
        // (0,5.2,0).
        return desiredAnchor.add(safeSupport.subtract(desiredSupport));
    }

    /** Keeps a remaining movement inside the blocked contact's tangent plane. */
    static Vec3 projectRemainingOntoContactTangent(Vec3 remaining, Vec3 outwardNormal) {
        if (!finite(remaining) || !finite(outwardNormal)) {
            return Vec3.ZERO;
        }
        double normalSquared = outwardNormal.lengthSqr();
        // A degenerate normal drops the whole movement rather than passing it through unprojected.
        if (normalSquared <= 1.0E-12D || !Double.isFinite(normalSquared)) {
            return Vec3.ZERO;
        }
        Vec3 normal = outwardNormal.scale(1.0D / Math.sqrt(normalSquared));
        double intoSurface = remaining.dot(normal);
        // This can overflow for two finite-but-large inputs (for instance very large scales)
        // even though each coordinate passed the finite check above.
        if (!Double.isFinite(intoSurface)) {
            return Vec3.ZERO;
        }
        // Only the part moving into the surface is removed. Motion along or away from it passes
        // unchanged. Remaining (1,-1,0) with normal (0,2,0) gives (1,0,0).
        if (intoSurface < 0.0D) {
            Vec3 projected = remaining.subtract(normal.scale(intoSurface));
            return finite(projected) ? projected : Vec3.ZERO;
        }
        return remaining;
    }

    /** Velocity to attempt for this tick: gravity, then air drag; collision then feeds resolve. */
    public static Velocity velocityForMove(State current) {
        // A null or sleeping state attempts no movement.
        if (current == null || current.sleeping()) {
            return Velocity.ZERO;
        }
        return new Velocity(
                current.velocityX() * AIR_DRAG,
                (current.velocityY() - GRAVITY) * AIR_DRAG,
                current.velocityZ() * AIR_DRAG);
    }

    /** Applies one collision response after a translation attempt. */
    public static State resolve(State current, Velocity attempted, Contact contact) {
        return resolve(current, attempted, contact, 1.0D);
    }

    /** Applies one collision response, advancing the pose by the given movement fraction. */
    public static State resolve(State current, Velocity attempted, Contact contact, double motionFraction) {
        if (current == null) throw new IllegalArgumentException("state");
        // A sleeping state is returned as is, without advancing the pose.
        if (current.sleeping()) return current;
        Velocity actualVelocity = attempted == null ? Velocity.ZERO : attempted;
        Contact actualContact = contact == null ? Contact.NONE : contact;
        // The fraction is clamped to [0, 1]. NaN counts as no movement, so the angles stay put.
        double fraction = Double.isFinite(motionFraction) ? Math.max(0.0D, Math.min(1.0D, motionFraction)) : 0.0D;
        double nextVelocityX = actualVelocity.x();
        double nextVelocityY = actualVelocity.y();
        double nextVelocityZ = actualVelocity.z();
        // Only the velocity component into each normal is reflected, with restitution SIDE_BOUNCE.
        // For v·n = -0.5 the impulse is -0.61, which leaves +0.11 outward.
        if (actualContact.normalAware()) {
            Vec3 responseNormal = actualContact.responseNormal();
            if (responseNormal != null) {
                double intoSurface = nextVelocityX * responseNormal.x + nextVelocityY * responseNormal.y + nextVelocityZ * responseNormal.z;
                if (intoSurface < 0.0D && Double.isFinite(intoSurface)) {
                    double impulse = (1.0D + SIDE_BOUNCE) * intoSurface;
                    nextVelocityX -= impulse * responseNormal.x;
                    nextVelocityY -= impulse * responseNormal.y;
                    nextVelocityZ -= impulse * responseNormal.z;
                }
            }
            // The secondary normal acts on velocity already changed by the primary. For
            // non-orthogonal normals, swapping the order changes the result.
            responseNormal = actualContact.secondaryResponseNormal();
            if (responseNormal != null) {
                double intoSurface = nextVelocityX * responseNormal.x + nextVelocityY * responseNormal.y + nextVelocityZ * responseNormal.z;
                if (intoSurface < 0.0D && Double.isFinite(intoSurface)) {
                    double impulse = (1.0D + SIDE_BOUNCE) * intoSurface;
                    nextVelocityX -= impulse * responseNormal.x;
                    nextVelocityY -= impulse * responseNormal.y;
                    nextVelocityZ -= impulse * responseNormal.z;
                }
            }
        } else {
            // The axis path reflects the attempted velocity, not any earlier adjusted value.
            if (actualContact.blockedX()) nextVelocityX = -actualVelocity.x() * SIDE_BOUNCE;
            if (actualContact.blockedZ()) nextVelocityZ = -actualVelocity.z() * SIDE_BOUNCE;
        }
        // Only the axis path bounces vertically. The ground bounce applies only while moving down.
        // Normal-aware contacts instead fall to the branch below and lose any downward speed
        // without a bounce.
        if (!actualContact.normalAware() && actualContact.blockedY()) {
            double bounce = actualContact.onGround() && actualVelocity.y() <= 0.0D ? GROUND_BOUNCE : SIDE_BOUNCE;
            nextVelocityY = -actualVelocity.y() * bounce;
            if (Math.abs(nextVelocityY) < MIN_BOUNCE_SPEED) nextVelocityY = 0.0D;
        } else if (actualContact.onGround() && nextVelocityY < 0.0D) {
            nextVelocityY = 0.0D;
        }

        // Any contact switches to heavy angular drag. On the ground, a spin of 0.05 becomes 0.034
        // after one tick, against 0.04985 in the air.
        boolean restricted = actualContact.onGround() || actualContact.blockedX() || actualContact.blockedY() || actualContact.blockedZ();
        double angularDrag = restricted ? GROUND_ANGULAR_DRAG : AIR_ANGULAR_DRAG;
        // Friction runs after the bounce and affects horizontal speed only.
        if (actualContact.onGround()) {
            nextVelocityX *= GROUND_FRICTION;
            nextVelocityZ *= GROUND_FRICTION;
        }
        double nextSpinX = current.spinX() * angularDrag;
        double nextSpinY = current.spinY() * angularDrag;
        double nextSpinZ = current.spinZ() * angularDrag;
        // Angles advance by the spin before drag, scaled by the fraction. Drag only affects the
        // spin carried into the next tick.
        double nextPitch = wrapAngle(current.angleX() + current.spinX() * fraction);
        double nextYaw = wrapAngle(current.angleY() + current.spinY() * fraction);
        double nextRoll = wrapAngle(current.angleZ() + current.spinZ() * fraction);
        // A quiet tick needs ground contact and both the post-friction speed and the dragged spin
        // under the sleep thresholds.
        boolean quiet = actualContact.onGround()
                && lengthSquared(nextVelocityX, nextVelocityY, nextVelocityZ) <= REST_PROGRESS_SPEED_SQUARED
                && lengthSquared(nextSpinX, nextSpinY, nextSpinZ) <= SLEEP_ANGULAR_SPEED_SQUARED;
        // A single non-quiet tick resets the count. SLEEP_TICKS consecutive quiet ticks put the
        // drop to sleep.
        int quietTicks = quiet ? Math.min(SLEEP_TICKS, current.quietTicks() + 1) : 0;
        boolean sleeping = quietTicks >= SLEEP_TICKS;
        if (sleeping) {
            // The drop sleeps at this tick's advanced pose.
            return new State(0.0D, 0.0D, 0.0D, nextPitch, nextYaw, nextRoll,
                    0.0D, 0.0D, 0.0D, SLEEP_TICKS, true);
        }
        return new State(nextVelocityX, nextVelocityY, nextVelocityZ, nextPitch, nextYaw, nextRoll,
                nextSpinX, nextSpinY, nextSpinZ, quietTicks, false);
    }

    /** Applies one full tick: the attempted move velocity followed by the collision response. */
    public static State step(State current, Contact contact) {
        return resolve(current, velocityForMove(current), contact);
    }

    /**
     * Adds the component of gravity tangent to a support plane whose grade exceeds
     * STATIC_FRICTION_GRADE.
     */
    public static State accelerateAlongSupport(State current, double normalX, double normalY, double normalZ) {
        // Unlike resolve, a null state here returns null.
        if (current == null) return null;
        if (current.sleeping()) return current;
        double normalSquared = lengthSquared(normalX, normalY, normalZ);
        if (normalSquared <= 1.0E-12D || !Double.isFinite(normalSquared)) return current;
        double inverseLength = 1.0D / Math.sqrt(normalSquared);
        normalX *= inverseLength;
        normalY *= inverseLength;
        normalZ *= inverseLength;
        // A normalized Y of 0.15 or less is treated as a wall, not as support.
        if (normalY <= 0.15D) return current; // Too steep to act as support.
        double horizontal = Math.sqrt(normalX * normalX + normalZ * normalZ);
        // A normal of (0.2, 0.98, 0) has a grade near 0.204 and slides. A grade of 0.17 holds
        // still.
        if (horizontal / normalY <= STATIC_FRICTION_GRADE) return current;

        // The horizontal part of an outward normal points downhill. A normal of (0.6, 0.8, 0) adds
        // 0.04 * 0.8 * 0.6 = 0.0192 to X. Vertical velocity is left as it is.
        double accelerationX = GRAVITY * normalY * normalX;
        double accelerationZ = GRAVITY * normalY * normalZ;
        double nextVelocityX = current.velocityX() + accelerationX;
        double nextVelocityZ = current.velocityZ() + accelerationZ;
        // A slide fast enough to leave the resting envelope resets the quiet timer.
        int nextQuiet = lengthSquared(nextVelocityX, current.velocityY(), nextVelocityZ) > SUPPORT_IMPULSE_WAKE_SPEED_SQUARED
                ? 0 : current.quietTicks();
        return new State(nextVelocityX, current.velocityY(), nextVelocityZ,
                current.angleX(), current.angleY(), current.angleZ(),
                current.spinX(), current.spinY(), current.spinZ(),
                nextQuiet, false);
    }

    /**
     * Adds a tipping impulse about the given body-frame axis, scaled by the clamped instability and
     * the movement fraction, converted to Euler rates.
     */
    static State applySupportTorque(State current, Vec3 localPivotUp, double gradeExcess, double startTickFraction) {
        // A null state is returned as null.
        if (current == null || !finite(localPivotUp)) return current;
        double fraction = Double.isFinite(startTickFraction) ? Math.max(0.0D, Math.min(1.0D, startTickFraction)) : 0.0D;
        if (fraction <= 0.0D) return current;
        double pivotSquared = localPivotUp.lengthSqr();
        if (pivotSquared <= 1.0E-12D || !Double.isFinite(pivotSquared)) return current;
        // A non-finite excess counts as full instability. An excess of 0.5 gives 0.012 + 0.028 *
        // 0.5 = 0.026 rad per tick, which becomes 0.013 at fraction 0.5.
        double instability = Double.isFinite(gradeExcess) ? Math.max(0.0D, Math.min(1.0D, gradeExcess)) : 1.0D;
        if (instability <= 0.0D) return current;
        double pivotInverseLength = 1.0D / Math.sqrt(pivotSquared);
        Vec3 pivotUp = localPivotUp.scale(pivotInverseLength);
        double angularSpeed = MIN_SUPPORT_TIP_IMPULSE + (MAX_SUPPORT_TIP_IMPULSE - MIN_SUPPORT_TIP_IMPULSE) * instability;
        // Weight the impulse by the accepted movement.
        angularSpeed *= fraction;

        // The conversion uses the current angles, so the same axis tips differently as the pose
        // changes.
        Vec3 eulerSpin = TreeBodyAngularVelocity.toEulerRates(current.angleX(), current.angleY(), current.angleZ(), pivotUp.scale(angularSpeed));
        if (!finite(eulerSpin)) return current;
        double nextSpinX = current.spinX() + eulerSpin.x;
        double nextSpinY = current.spinY() + eulerSpin.y;
        double nextSpinZ = current.spinZ() + eulerSpin.z;
        // Only the added spin decides waking. A weaker impulse leaves a sleeper asleep, and leaves
        // the quiet count of a waking drop unchanged.
        boolean wakes = eulerSpin.lengthSqr() >= SLEEP_ANGULAR_SPEED_SQUARED;
        if (current.sleeping() && !wakes) return current;
        return new State(current.velocityX(), current.velocityY(), current.velocityZ(),
                current.angleX(), current.angleY(), current.angleZ(),
                nextSpinX, nextSpinY, nextSpinZ, wakes ? 0 : current.quietTicks(), false);
    }

    /**
     * Adds ground support to the primary contact when the support contact is reached no later than
     * the primary one, within CONTACT_MANIFOLD_FRACTION_EPSILON.
     */
    static Contact mergeCoincidentSupport(Contact contact, double primaryFraction, double supportFraction) {
        // Support at 0.5001 against a primary at 0.5 merges, while 0.5003 does not. A non-finite
        // fraction leaves the contact unchanged.
        Contact actual = contact == null ? Contact.NONE : contact;
        if (!Double.isFinite(primaryFraction) || !Double.isFinite(supportFraction)
                || supportFraction > primaryFraction + CONTACT_MANIFOLD_FRACTION_EPSILON) return actual;
        if (actual.onGround()) return actual;
        return actual.withGroundSupport();
    }

    /** A support sample is used as pivot only when the contact is actually on the ground. */
    static int supportSampleForPivot(int driveSample, int supportSample, Contact contact) {
        // A negative support sample means none, and the drive sample is used instead.
        return contact != null && contact.onGround() && supportSample >= 0 ? supportSample : driveSample;
    }

    /**
     * The magnitude falls in [min, max) from index, and the sign comes from index + 1.
     */
    private static double signedMagnitude(long seed, int index, double minimumMagnitude, double maximumMagnitude) {
        double unitMagnitude = unit(seed, index);
        double magnitude = minimumMagnitude + unitMagnitude * (maximumMagnitude - minimumMagnitude);
        return unit(seed, index + 1) < 0.5D ? -magnitude : magnitude;
    }

    private static double unit(long seed, int index) {
        // Long arithmetic wraps on overflow. Each index gives a different input to the mix.
        long mixed = mix64(seed + GOLDEN_GAMMA * (index + 1L));
        // The top 53 bits scaled by 2^-53 give a value in [0, 1).
        return (mixed >>> 11) * (1.0D / 9_007_199_254_740_992.0D);
    }

    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Non-finite values become 0 rather than the limit.
     */
    private static double finiteClamped(double value, double limit) {
        if (!Double.isFinite(value)) return 0.0D;
        return Math.max(-limit, Math.min(limit, value));
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * The result lies in (-PI, PI], and non-finite becomes 0. Since % keeps the dividend's sign,
     * one correction each way is enough. For example, 4.0 maps to about -2.283.
     */
    private static double wrapAngle(double angle) {
        if (!Double.isFinite(angle)) return 0.0D;
        angle %= TAU;
        if (angle <= -Math.PI) angle += TAU;
        if (angle > Math.PI) angle -= TAU;
        return angle;
    }

    private static double lengthSquared(double x, double y, double z) {
        return x * x + y * y + z * z;
    }

    public record Velocity(double x, double y, double z) {
        public static final Velocity ZERO = new Velocity(0.0D, 0.0D, 0.0D);

        public Velocity {
            x = TreePortableDropMotion.finiteClamped(x, MAX_ABS_VELOCITY);
            y = TreePortableDropMotion.finiteClamped(y, MAX_ABS_VELOCITY);
            z = TreePortableDropMotion.finiteClamped(z, MAX_ABS_VELOCITY);
        }

        public double lengthSquared() {
            return TreePortableDropMotion.lengthSquared(x, y, z);
        }
    }

    /**
     * Collision facts for one move: blocked axes and ground support, plus up to two normalized
     * response normals that are kept only when the contact is normal-aware.
     */
    public record Contact(boolean blockedX, boolean blockedY, boolean blockedZ, boolean onGround,
                          Vec3 responseNormal, Vec3 secondaryResponseNormal,
                          boolean normalAware) {
        public static final Contact NONE = new Contact(false, false, false, false);
        /**
         * GROUND sets blockedY as well, so it takes the axis path with ground bounce.
         */
        public static final Contact GROUND = new Contact(false, true, false, true);

        public Contact(boolean blockedX, boolean blockedY, boolean blockedZ, boolean onGround) {
            this(blockedX, blockedY, blockedZ, onGround, null, null, false);
        }

        /**
         * Without normal awareness both normals are dropped. Promoting the secondary ensures that
         * a null primary always means no normals at all.
         */
        public Contact {
            if (!normalAware) {
                responseNormal = null;
                secondaryResponseNormal = null;
            } else {
                responseNormal = normalizedResponseNormal(responseNormal);
                secondaryResponseNormal = normalizedResponseNormal(secondaryResponseNormal);
                if (responseNormal == null && secondaryResponseNormal != null) {
                    responseNormal = secondaryResponseNormal;
                    secondaryResponseNormal = null;
                }
            }
        }

        /** Factory for a normal-aware contact. */
        static Contact normalAware(boolean blockedX, boolean blockedY, boolean blockedZ, boolean onGround, Vec3 responseNormal) {
            // A ground contact carries no response normal.
            return new Contact(blockedX, blockedY, blockedZ, onGround, onGround ? null : responseNormal, null, true);
        }

        /** The same contact with ground support set. */
        private Contact withGroundSupport() {
            // Normals are kept. Being already unit length, they pass the constructor unchanged.
            return new Contact(blockedX, blockedY, blockedZ, true, responseNormal, secondaryResponseNormal, normalAware);
        }

        /** Combines up to two simultaneously sampled support/wall response normals. */
        static Contact combine(Contact first, Contact second) {
            // The first contact's normals fill the slots first. Any normals beyond two are
            // dropped.
            Contact actualFirst = first == null ? NONE : first;
            Contact actualSecond = second == null ? NONE : second;
            Vec3 primary = actualFirst.responseNormal;
            Vec3 secondary = actualFirst.secondaryResponseNormal;
            if (primary == null) primary = actualSecond.responseNormal;
            else if (secondary == null) secondary = actualSecond.responseNormal;
            if (primary == null) primary = actualSecond.secondaryResponseNormal;
            else if (secondary == null) secondary = actualSecond.secondaryResponseNormal;
            return new Contact(
                    actualFirst.blockedX || actualSecond.blockedX,
                    actualFirst.blockedY || actualSecond.blockedY,
                    actualFirst.blockedZ || actualSecond.blockedZ,
                    actualFirst.onGround || actualSecond.onGround,
                    primary, secondary,
                    actualFirst.normalAware || actualSecond.normalAware);
        }

        private static Vec3 normalizedResponseNormal(Vec3 raw) {
            if (!finite(raw)) return null;
            double lengthSquared = raw.lengthSqr();
            if (lengthSquared <= 1.0E-12D || !Double.isFinite(lengthSquared)) return null;
            // Vectors that are already unit length are kept as is, so they don't drift from
            // rescaling.
            return Math.abs(lengthSquared - 1.0D) <= 1.0E-12D
                    ? raw : raw.scale(1.0D / Math.sqrt(lengthSquared));
        }
    }

    /**
     * Motion state: clamped velocity, Euler angles in radians wrapped to (-PI, PI], a clamped
     * per-axis Euler-rate spin, and a quiet-tick counter that saturates at SLEEP_TICKS. A sleeping
     * state has zero velocity and spin.
     */
    public record State(double velocityX, double velocityY, double velocityZ,
                        double angleX, double angleY, double angleZ,
                        double spinX, double spinY, double spinZ,
                        int quietTicks, boolean sleeping) {
        /**
         * Every State passes through here, so stored or computed values are always finite and
         * within limits. A sleeping state is forced to zero motion and a full quiet count.
         */
        public State {
            velocityX = finiteClamped(velocityX, MAX_ABS_VELOCITY);
            velocityY = finiteClamped(velocityY, MAX_ABS_VELOCITY);
            velocityZ = finiteClamped(velocityZ, MAX_ABS_VELOCITY);
            angleX = wrapAngle(angleX);
            angleY = wrapAngle(angleY);
            angleZ = wrapAngle(angleZ);
            spinX = finiteClamped(spinX, MAX_ABS_SPIN);
            spinY = finiteClamped(spinY, MAX_ABS_SPIN);
            spinZ = finiteClamped(spinZ, MAX_ABS_SPIN);
            quietTicks = Math.max(0, Math.min(SLEEP_TICKS, quietTicks));
            if (sleeping) {
                velocityX = 0.0D;
                velocityY = 0.0D;
                velocityZ = 0.0D;
                spinX = 0.0D;
                spinY = 0.0D;
                spinZ = 0.0D;
                quietTicks = SLEEP_TICKS;
            }
        }
    }
}
