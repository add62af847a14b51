/*
 * Measures how well snow around a position rests on terrain: a first pass finds the highest
 * treadable snow in each column of a square and asks SnowOverlayMath.findTerrainSupport for a
 * support height from the SurfaceNet collision density field. A second pass compares each
 * supported column with its +x and +z neighbours and counts gaps larger than one block, noting
 * which ones straddle a 16-block boundary. The two passes share the support and hasSnow arrays, so
 * the first must finish before the second reads them. describe turns the Result into a two-line
 * chat summary with a guessed cause.
 */
package com.draritix.objanim.common.sculpt;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Diagnostic scan of snow support around a position: counts snow columns
 * without terrain support and neighbouring columns whose supports differ by
 * more than a block.
 */
public final class SnowSupportScan {
    /** Largest support-height change that still forms one blendable sheet. */
    private static final float SEAM_BREAK_GAP = 1.0F;

    /**
     * Only static members are used, so there are no instances.
     */
    private SnowSupportScan() {
    }

    /**
     * snowCells counts columns with snow, unsupported counts those without terrain support,
     * seamBreaks counts neighbour pairs more than one block apart, onSectionBorder counts the
     * breaks that cross a 16-block boundary, and maxGap and worst record the largest break.
     */
    public record Result(
            int snowCells,
            int unsupported,
            int seamBreaks,
            int onSectionBorder,
            float maxGap,
            BlockPos worst) {
    }

    /**
     * Scan a square of columns. A column counts as snow if it holds vanilla
     * snow, a snow block or a sculpted snow block.
     */
    public static Result scan(ServerLevel level, BlockPos centre, int radius, int height) {
        // Null inputs give an all-zero result with a null worst, which describe reports as no
        // snow.
        if (level == null || centre == null) return new Result(0, 0, 0, 0, 0.0F, null);

        // Example: radius 2 gives size 5 and 25 columns; the index is (dx + radius) * size + (dz +
        // radius), so dx = dz = -2 maps to 0 and dx = dz = 2 maps to 24.
        int size = radius * 2 + 1;
        float[] support = new float[size * size];
        // NaN marks columns that have no measured support, and the second pass skips them.
        Arrays.fill(support, Float.NaN);
        boolean[] hasSnow = new boolean[size * size];
        int snowCells = 0;
        int unsupported = 0;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = centre.getX() + dx;
                int z = centre.getZ() + dz;
                int index = (dx + radius) * size + (dz + radius);
                int foundY = Integer.MIN_VALUE;
                // Searches top-down from centre + height to centre - height inclusive and stops at
                // the first snow, so the highest snow in the window wins; height 3 checks 7
                // blocks.
                for (int dy = height; dy >= -height; dy--) {
                    int y = centre.getY() + dy;
                    probe.set(x, y, z);
                    BlockState state = level.getBlockState(probe);
                    if (SnowSculptedBlock.isTreadableSnow(state)) {
                        foundY = y;
                        break;
                    }
                }
                if (foundY == Integer.MIN_VALUE) continue;

                hasSnow[index] = true;
                snowCells++;
                float found = SnowOverlayMath.findTerrainSupport(
                        level, SnowSupportScan::sampleDensity, foundY, x + 0.5D, z + 0.5D, 0.5F);
                // An unsupported column still counts as snow but keeps a NaN support, so it never
                // takes part in seam comparisons.
                if (!SnowOverlayMath.hasTerrainSupport(found)) unsupported++;
                else support[index] = found;
            }
        }

        int seamBreaks = 0;
        int onBorder = 0;
        float maxGap = 0.0F;
        BlockPos worst = null;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int index = (dx + radius) * size + (dz + radius);
                if (!hasSnow[index] || Float.isNaN(support[index])) continue;
                // Side 0 compares with the +x neighbour and side 1 with the +z neighbour, so each
                // adjacent pair is checked exactly once.
                for (int side = 0; side < 2; side++) {
                    int nx = dx + (side == 0 ? 1 : 0);
                    int nz = dz + (side == 0 ? 0 : 1);
                    // Neighbours outside the square are skipped.
                    if (nx > radius || nz > radius) continue;
                    int neighbour = (nx + radius) * size + (nz + radius);
                    if (!hasSnow[neighbour] || Float.isNaN(support[neighbour])) continue;
                    float gap = Math.abs(support[index] - support[neighbour]);
                    // A gap of exactly 1.0 is not a break; supports of 64.0 and 65.5 give a gap of
                    // 1.5, which counts.
                    if (gap <= SEAM_BREAK_GAP) continue;
                    seamBreaks++;
                    int worldX = centre.getX() + dx;
                    int worldZ = centre.getZ() + dz;
                    // The pair straddles a boundary when the neighbour's coordinate is a multiple
                    // of 16; for example, worldX 15 gives (16 & 15) == 0, and worldX -1 gives 0 as
                    // well.
                    boolean border = side == 0 ? ((worldX + 1) & 15) == 0 : ((worldZ + 1) & 15) == 0;
                    if (border) onBorder++;
                    if (gap > maxGap) {
                        maxGap = gap;
                        // The recorded position uses the centre's y and the -x/-z column of the
                        // pair, not the height of the snow.
                        worst = new BlockPos(worldX, centre.getY(), worldZ);
                    }
                }
            }
        }
        return new Result(snowCells, unsupported, seamBreaks, onBorder, maxGap, worst);
    }

    /**
     * Adapts the collision density sampler to the function shape that findTerrainSupport expects.
     */
    private static float sampleDensity(ServerLevel level, double worldX, double worldY, double worldZ) {
        return SurfaceNetDensityField.sampleContinuousCollisionDensity(
                level, worldX, worldY, worldZ);
    }

    /** Format a scan result as a two-line summary with the likely cause. */
    public static String describe(Result result) {
        // With no snow columns, only a one-line hint is returned.
        if (result.snowCells == 0) {
            return "[SnowScan] no snow in range — stand in the snow you want measured";
        }
        StringBuilder text = new StringBuilder();
        text.append(String.format(Locale.ROOT,
                "[SnowScan] %d snow columns, %d without support (omitted = holes), %d seam breaks > %.1f block",
                result.snowCells, result.unsupported, result.seamBreaks, SEAM_BREAK_GAP));
        if (result.seamBreaks > 0) {
            text.append(String.format(Locale.ROOT,
                    ", %d of them on a section border, worst gap %.2f at %s",
                    result.onSectionBorder, result.maxGap, result.worst));
        }
        text.append("\n[SnowScan] ");
        // The diagnosis checks in order: a clean result, then any unsupported column, then a
        // border cluster when at least half the breaks are on borders (3 of 5 gives 6 >= 5; 2 of 5
        // gives 4 < 5 and falls to the open-terrain message).
        if (result.unsupported == 0 && result.seamBreaks == 0) {
            text.append("support is clean here — visible cracks are NOT the snow sheet. "
                    + "Look at the core SurfaceNet mesh or the section seams instead.");
        } else if (result.unsupported > 0) {
            text.append("cells are being omitted for lack of support. "
                    + "That is the hole source: widen or steepness-adapt the search window in SnowOverlayMath.");
        } else if (result.onSectionBorder * 2 >= result.seamBreaks) {
            text.append("breaks cluster on section borders — this is a sectioning problem, not a terrain one.");
        } else {
            text.append("supports drift apart on open terrain — the search window is finding different sheets on a steep face.");
        }
        return text.toString();
    }
}
