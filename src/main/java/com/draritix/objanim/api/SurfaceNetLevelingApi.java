/*
 * Offers a versioned static entry point for surface leveling: levelToHeight forwards every
 * argument unchanged to SurfaceLevelingService and returns its Result. Result's compact
 * constructor rejects any status, flag and mass combination that disagree, and isCanonicalFragment
 * turns any RuntimeException from SurfaceMaterialFragment.inspectCanonical into false.
 */
package com.draritix.objanim.api;

import com.draritix.objanim.common.sculpt.SurfaceLevelingService;
import com.draritix.objanim.common.sculpt.SurfaceMaterialFragment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class SurfaceNetLevelingApi {
    public static final int ABI_VERSION = 1;
    /**
     * Status codes are the ints 0 through 9; Result accepts only values in that range.
     */
    public static final int STATUS_INVALID_REQUEST = 0;
    public static final int STATUS_NO_CHANGE = 1;
    public static final int STATUS_CHANGED = 2;
    public static final int STATUS_PARTIAL = 3;
    public static final int STATUS_DEFERRED_UNLOADED = 4;
    public static final int STATUS_PERMISSION_DENIED = 5;
    public static final int STATUS_STALE = 6;
    public static final int STATUS_REFUSED = 7;
    public static final int STATUS_BUDGET_EXHAUSTED = 8;
    public static final int STATUS_INTERNAL_FAILURE = 9;

    public record Result(int status,
                         boolean changed,
                         boolean partial,
                         long cutMassUnits,
                         long filledMassUnits,
                         long cargoDeltaMassUnits,
                         int touchedBlocks) {
        /**
         * changed must be true exactly for CHANGED and PARTIAL, and partial only for PARTIAL. A
         * changed result needs at least one touched block and a cargo delta of cut minus filled,
         * e.g. cut 500 and filled 200 require 300. Cargo delta is not sign-checked, so cut 100
         * with filled 300 gives -200. An unchanged result must have every count at zero.
         */
        public Result {
            if (status < STATUS_INVALID_REQUEST || status > STATUS_INTERNAL_FAILURE
                    || cutMassUnits < 0L || filledMassUnits < 0L
                    || touchedBlocks < 0
                    || changed != (status == STATUS_CHANGED || status == STATUS_PARTIAL)
                    || partial != (status == STATUS_PARTIAL)
                    || (changed && touchedBlocks <= 0)
                    || (changed
                    && cargoDeltaMassUnits != cutMassUnits - filledMassUnits)
                    || (!changed && (partial || cutMassUnits != 0L
                    || filledMassUnits != 0L || cargoDeltaMassUnits != 0L
                    || touchedBlocks != 0))) {
                throw new IllegalArgumentException(
                        "Invalid SurfaceNet leveling result");
            }
        }
        /**
         * Works only for statuses outside CHANGED and PARTIAL; unchanged(STATUS_CHANGED) throws
         * because that status demands changed to be true.
         */
        public static Result unchanged(int status) {
            return new Result(status, false, false, 0L, 0L, 0L, 0);
        }
    }

    private SurfaceNetLevelingApi() {
    }

    public static int abiVersion() {
        return ABI_VERSION;
    }

    /** Conservative canonical-output classifier; invalid stacks or registries count as non-canonical. */
    public static boolean isCanonicalFragment(ItemStack stack) {
        try {
            return SurfaceMaterialFragment.inspectCanonical(stack).isPresent();
        } catch (RuntimeException invalidStackOrRegistry) {
            return false;
        }
    }

    public static Result levelToHeight(ServerLevel level, ServerPlayer actor,
            Container fragments, double centerX, double centerY,
            double centerZ, double forwardX, double forwardZ,
            double targetHeight, double halfWidth, double halfLength,
            int verticalRadius, int maxTouchedBlocks) {
        return SurfaceLevelingService.levelToHeight(level, actor, fragments,
                centerX, centerY, centerZ, forwardX, forwardZ, targetHeight,
                halfWidth, halfLength, verticalRadius, maxTouchedBlocks);
    }
}
