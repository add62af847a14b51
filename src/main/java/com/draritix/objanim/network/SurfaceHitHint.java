package com.draritix.objanim.network;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Decoded spatial provenance for a surface-sculpt interaction.
 *
 * <p>All components are relative to the placed owner block. Points may lie somewhat outside the
 * owner block's bounds; these bounds only reject values that are clearly malformed.</p>
 */
final class SurfaceHitHint {
    /**
     * The envelope reaches 0.75 beyond each face of the unit owner block, bounds inclusive.
     */
    private static final float MAX_RELATIVE_COORDINATE = 1.75F;
    private static final float MIN_RELATIVE_COORDINATE = -0.75F;

    private SurfaceHitHint() {
    }

    static boolean isValid(float relativeX, float relativeY, float relativeZ,
                          float normalX, float normalY, float normalZ) {
        return isRelativeCoordinate(relativeX)
                && isRelativeCoordinate(relativeY)
                && isRelativeCoordinate(relativeZ)
                && isNormalComponent(normalX)
                && isNormalComponent(normalY)
                && isNormalComponent(normalZ);
    }

    static Vec3 worldPosition(BlockPos owner, float relativeX, float relativeY, float relativeZ) {
        // Widening to double before the add keeps the float fraction at large coordinates.
        return new Vec3(owner.getX() + (double) relativeX,
                owner.getY() + (double) relativeY,
                owner.getZ() + (double) relativeZ);
    }

    private static boolean isRelativeCoordinate(float value) {
        return Float.isFinite(value)
                && value >= MIN_RELATIVE_COORDINATE
                && value <= MAX_RELATIVE_COORDINATE;
    }

    private static boolean isNormalComponent(float value) {
        // Finite values only. A little slack past ±1 allows non-unit normals.
        return Float.isFinite(value) && value >= -1.25F && value <= 1.25F;
    }
}
