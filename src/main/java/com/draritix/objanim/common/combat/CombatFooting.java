package com.draritix.objanim.common.combat;

import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * What a combatant is standing on, reduced to the facts combat cares about.
 *
 * <p>Everything it measures comes from the cached SurfaceNet ground probe: how firm the
 * ground under this body is, which way the hill falls, and at what incline.</p>
 *
 * <p>Measuring is one collision probe. Callers that ask more than once per tick should add
 * a short TTL themselves (see {@link CombatContext}).</p>
 *
 * @param groundY   world Y of the surface under the body, {@code 0.0} when unmeasured
 * @param normal    surface normal; {@code +Y} when nothing was found
 * @param slope     incline in radians, {@code 0.0} on flat or unknown ground
 * @param stability traction in {@code [0.0, 1.0]}: {@code 1.0} planted flat, {@code 0.0} at or past max footing slope
 * @param measured  false when the heightfield had nothing to say; callers must then change nothing vs. vanilla
 */
public record CombatFooting(
        double groundY,
        Vec3 normal,
        double slope,
        double stability,
        boolean measured) {

    /** Unmeasured footing: full grip, level ground, zero slope. */
    public static final CombatFooting FLAT = new CombatFooting(
            0.0,
            new Vec3(0.0, 1.0, 0.0),
            0.0,
            1.0,
            false);

    /** Slope at which generic entities stop keeping their feet. */
    public static final double MAX_FOOTING_SLOPE = Math.toRadians(60.0);

    /** How far below the feet the ground search reaches (steps and small ledges). */
    private static final double GROUND_SEARCH_DOWN = 2.5;
    /** How far above the feet the probe starts (stepping up onto a ledge). */
    private static final double GROUND_SEARCH_UP = 0.6;

    /**
     * Measures footing under {@code entity} against the cached SurfaceNet heightfield.
     *
     * @return measured footing, or {@link #FLAT} when there is no terrain to measure
     */
    public static CombatFooting measure(Entity entity) {
        if (entity == null || entity.level() == null) {
            return FLAT;
        }
        SurfaceNetCollisionCache.GroundProbe probe;
        try {
            // GROUND_SEARCH_UP is added to both the start height and the range, so the search
            // spans from 0.6 above the feet to 2.5 below them, 3.1 in total.
            probe = SurfaceNetCollisionCache.findGroundProbeCached(
                    entity.level(),
                    entity.getX(),
                    entity.getY() + GROUND_SEARCH_UP,
                    entity.getZ(),
                    GROUND_SEARCH_DOWN + GROUND_SEARCH_UP);
        } catch (Throwable unavailable) {
            // Any failure in the probe, errors included, counts as no terrain, so combat keeps
            // vanilla behaviour.
            return FLAT;
        }
        if (probe == null || probe.normal() == null) {
            return FLAT;
        }
        Vec3 normal = probe.normal();
        // clamp before acos: a denormalized |normal| can nudge normal.y past 1.0 and make acos NaN
        double ny = Math.max(-1.0, Math.min(1.0, normal.y));
        // Example: normal (0, 0.5, 0.866) gives acos(0.5), 60 degrees, which is exactly
        // MAX_FOOTING_SLOPE, so stability is 0.
        double slope = Math.acos(ny);
        return new CombatFooting(probe.y(), normal, slope, stabilityForSlope(slope), true);
    }

    /**
     * Traction for a given incline, eased so equal steps of slope cost less near the flat.
     * {@code 0.0} slope is perfect grip; anything at or beyond {@link #MAX_FOOTING_SLOPE} is none.
     */
    public static double stabilityForSlope(double slope) {
        if (slope <= 0.0) {
            return 1.0;
        }
        if (slope >= MAX_FOOTING_SLOPE) {
            return 0.0;
        }
        // Example: 30 degrees gives t 0.5, smoothstep 0.5, stability 0.5. At 15 degrees, t is
        // 0.25, smoothstep 0.15625, stability about 0.84.
        double t = slope / MAX_FOOTING_SLOPE;
        // smoothstep ease-out: gentle slopes barely bite
        return 1.0 - t * t * (3.0 - 2.0 * t);
    }

    /**
     * Horizontal unit vector pointing straight down the fall-line, or {@link Vec3#ZERO} on flat ground.
     *
     * <p>Derived from the surface normal: on a slope the normal's horizontal part already points
     * toward the lower side, so it only needs normalizing. Y is dropped.</p>
     */
    public Vec3 downhill() {
        double lenSq = normal.x * normal.x + normal.z * normal.z;
        // A horizontal part shorter than 1e-4 counts as flat. This also keeps the division below
        // away from near-zero lengths.
        if (lenSq < 1.0e-8) {
            return Vec3.ZERO;
        }
        double len = Math.sqrt(lenSq);
        return new Vec3(normal.x / len, 0.0, normal.z / len);
    }
}
