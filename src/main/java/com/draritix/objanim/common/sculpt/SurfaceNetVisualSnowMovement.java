/*
 * Marks the visual-snow movement state with one shared Vec3 multiplier that is recognised by
 * identity. Helpers scale requested horizontal movement by HORIZONTAL_SCALE and pick which
 * velocity to keep after a move.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class SurfaceNetVisualSnowMovement {
    static final double HORIZONTAL_SCALE = 0.9D;
    /**
     * isVisualSnowMultiplier compares references, so only this instance counts; a new Vec3 with
     * the same components does not match.
     */
    private static final Vec3 STUCK_MARKER = new Vec3(HORIZONTAL_SCALE, 1.0D, HORIZONTAL_SCALE);

    private SurfaceNetVisualSnowMovement() {
    }

    public static Vec3 stuckMultiplier() {
        return STUCK_MARKER;
    }

    public static boolean isVisualSnowMultiplier(Vec3 multiplier) {
        return multiplier == STUCK_MARKER;
    }

    public static Vec3 applyHorizontalResistance(Vec3 requestedMove) {
        if (requestedMove == null) {
            return null;
        }
        // A purely vertical or zero move is returned as is, with no new Vec3.
        if (requestedMove.x == 0.0D && requestedMove.z == 0.0D) {
            return requestedMove;
        }
        return new Vec3(
                requestedMove.x * HORIZONTAL_SCALE,
                requestedMove.y,
                requestedMove.z * HORIZONTAL_SCALE
        );
    }

    public static Vec3 retainedVelocity(Vec3 currentVelocity, Vec3 resistedMove, MoverType moverType) {
        // Only a SELF move with a non-null resisted vector keeps the resisted value; any other
        // mover type keeps the current velocity.
        return moverType == MoverType.SELF && resistedMove != null
                ? resistedMove
                : currentVelocity;
    }
}
