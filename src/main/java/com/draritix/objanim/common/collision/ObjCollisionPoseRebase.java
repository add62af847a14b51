package com.draritix.objanim.common.collision;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Wylicza przesunięcie w świecie, które wyrównuje zastępczą instancję kolizji z instancją źródłową.
 */
public final class ObjCollisionPoseRebase {
    private ObjCollisionPoseRebase() { }

    /**
     * Zwraca różnicę położeń w świecie tego samego punktu kanonicznego (po odjęciu odpowiedniego cięcia Y) w instancji
     * źródłowej i zastępczej. Przy brakujących instancjach, nieskończonym punkcie lub nieskończonym wyniku zwraca
     * {@link Vec3#ZERO}.
     */
    public static Vec3 worldTranslation(@Nullable final ObjCollisionInstance source,
                                        final double sourceCutY,
                                        @Nullable final ObjCollisionInstance replacement,
                                        final double replacementCutY,
                                        @Nullable final Vec3 canonicalProbe) {
        if (source == null || replacement == null || !finite(canonicalProbe)) {
            return Vec3.ZERO;
        }
        // Each instance first removes its own cut Y, so both map the same canonical point.
        final Vec3 expected = source.localPointToWorld(new Vec3(
                canonicalProbe.x, canonicalProbe.y - sourceCutY, canonicalProbe.z));
        final Vec3 actual = replacement.localPointToWorld(new Vec3(
                canonicalProbe.x, canonicalProbe.y - replacementCutY, canonicalProbe.z));
        // actual + correction equals expected, so adding the result to the replacement moves this
        // probe onto the source position.
        final Vec3 correction = expected.subtract(actual);
        return finite(correction) ? correction : Vec3.ZERO;
    }

    private static boolean finite(@Nullable final Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
