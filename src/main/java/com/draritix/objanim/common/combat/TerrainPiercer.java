package com.draritix.objanim.common.combat;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SurfaceExcavationService;
import com.draritix.objanim.common.sculpt.SurfaceExcavationTargets;
import com.draritix.objanim.common.sculpt.SurfaceNetRaycaster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marches a projectile's path through the terrain, carving volume out of the
 * voxel mesh by reusing the existing excavation path:
 * {@link SurfaceNetRaycaster} tells us which surface we are touching and
 * {@link SurfaceExcavationService#excavate} bites it out.
 */
public final class TerrainPiercer {
    /** Working radius of each bite of the bore, in block units. */
    public static final float BORE_RADIUS = 0.28F;
    /** How hard each terrain bite hits. */
    private static final float BORE_STRENGTH = 0.55F;
    /** March step in blocks. */
    private static final double STEP = 0.42;
    /** Hard cap on march steps, so a shot into solid rock costs a bounded amount. */
    private static final int MAX_STEPS = 12;
    /** Probe reach for each step's surface raycast. */
    private static final double STEP_REACH = 1.4;

    private TerrainPiercer() {
    }

    /**
     * Set {@code true} to log what the piercer does: is it disabled, did it find
     * no shooter, did the raycast ever return a surface hit. Leave {@code false}
     * normally.
     */
    public static volatile boolean DEBUG = false;
    private static final Logger LOGGER = LoggerFactory.getLogger("ObjAnim");

    /**
     * What a bore did.
     *
     * @param steps how many march steps were taken
     * @param depth how far the bore travelled, in blocks
     * @param changed whether anything at all was removed
     */
    public record Result(int steps, double depth, boolean changed) {
        public static final Result NONE = new Result(0, 0.0, false);
    }

    /**
     * Bores along {@code direction} from {@code from} until a bite removes
     * nothing, {@code maxDepth} is reached, or {@link #MAX_STEPS} are spent.
     *
     * @param shooter required — without one the bore does nothing.
     */
    public static Result bore(ServerLevel level, ServerPlayer shooter, ItemStack tool, Vec3 from, Vec3 direction,
            double maxDepth) {
        if (level == null || from == null || direction == null) {
            return Result.NONE;
        }
        if (shooter == null) {
            if (DEBUG) {
                LOGGER.info("[Pierce] no shooter — excavation requires a ServerPlayer");
            }
            return Result.NONE;
        }
        if (!SmoothTerrainConfigManager.isCombatTerrainPiercingEnabled()) {
            if (DEBUG) {
                LOGGER.info("[Pierce] disabled by config (combatTerrainPiercing)");
            }
            return Result.NONE;
        }
        double dirLen = direction.length();
        if (!Double.isFinite(dirLen) || dirLen < 1.0E-6) {
            if (DEBUG) {
                LOGGER.info("[Pierce] degenerate direction {}", direction);
            }
            return Result.NONE;
        }
        // Normalising makes STEP and the travelled distance come out in blocks, whatever length
        // the caller passed.
        Vec3 dir = direction.scale(1.0 / dirLen);

        int steps = 0;
        double travelled = 0.0;
        boolean changed = false;
        // Start slightly behind the entry point.
        Vec3 cursor = from.subtract(dir.scale(0.35));
        // A maxDepth of zero, a negative value or NaN fails this test at once, giving zero steps
        // and zero depth. With only misses, the step cap stops the march after 12 × 0.42 = 5.04
        // blocks.
        while (steps < MAX_STEPS && travelled < maxDepth) {
            SurfaceNetRaycaster.Hit hit = SurfaceNetRaycaster.raycastTool(level, cursor, dir, STEP_REACH,
                    SurfaceExcavationTargets.ToolFamily.PICKAXE);
            if (DEBUG) {
                LOGGER.info("[Pierce] step {} cursor={} hit={}", steps, cursor,
                        hit == null ? "none" : hit.pos() + " @ " + hit.hitPos());
            }
            if (hit == null) {
                // Open air: keep travelling. A miss is not a stop condition.
                cursor = cursor.add(dir.scale(STEP));
                travelled += STEP;
                steps++;
                continue;
            }
            SurfaceExcavationService.Result bite = SurfaceExcavationService.excavate(
                    level, shooter, hit, tool,
                    SurfaceExcavationService.ToolKind.PICKAXE, BORE_RADIUS,
                    BORE_STRENGTH);
            // OR-ing keeps changed true once any bite has removed something, even if a later bite
            // removes nothing.
            changed |= bite.changed();
            if (DEBUG) {
                LOGGER.info("[Pierce]   excavate changed={} mass={} blocks={} tool={}",
                        bite.changed(), bite.removedMassUnits(), bite.touchedBlocks(),
                        tool == null ? "null" : tool.getItem());
            }
            // The bite that stops the bore is not counted in steps.
            if (!bite.changed()) {
                // Nothing was removed: the bore stops here.
                break;
            }
            // Resume past the surface we just bit; distance is measured from the
            // entry point, not the nudged starting cursor.
            cursor = hit.hitPos().add(dir.scale(STEP));
            // Travelled is recomputed from the entry point rather than accumulated. A hit far
            // along the probe therefore counts its full distance toward maxDepth.
            travelled = cursor.distanceTo(from);
            steps++;
        }
        return new Result(steps, travelled, changed);
    }
}
