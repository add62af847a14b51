package com.draritix.objanim.common;

import java.util.Deque;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Dynamic rendering budget manager.
 *
 * Adjusts rendering detail level based on real-time performance measurements.
 * Implements adaptive quality scaling to maintain target FPS.
 */
public final class RenderBudgetManager {
    private static final Logger LOGGER = Logger.getLogger(RenderBudgetManager.class.getName());

    private RenderBudgetManager() {}

    // Target performance
    private static int TARGET_FPS = 60;
    /**
     * Example: 60 FPS gives 16,666,666 ns per frame. This must be recomputed whenever TARGET_FPS
     * changes, as setTargetFPS does.
     */
    private static long TARGET_FRAME_TIME_NS = (long) (1_000_000_000.0 / TARGET_FPS);

    // Frame timing
    private static long frameStartTime = 0;
    private static long frameRenderTimeNs = 0;
    private static double budgetUtilization = 0.0;

    // Performance tracking
    private static final int FPS_HISTORY_SIZE = 60;
    /**
     * Rolling window of the last FPS_HISTORY_SIZE frame times in nanoseconds, oldest first.
     */
    private static final Deque<Long> frameTimeHistory = new LinkedList<>();
    private static float lodScaleFactor = 1.0f;
    private static int entitySkipRate = 1;

    // Statistics
    private static long framesAboveBudget = 0;
    private static long totalFrames = 0;
    private static double avgFrameTime = 0.0;

    /**
     * Frame start - called at beginning of render
     */
    public static void frameStart() {
        frameStartTime = System.nanoTime();
    }

    /**
     * Frame end - called at end of render
     */
    public static void frameEnd() {
        // Frames that end before the first frameStart are ignored.
        if (frameStartTime == 0) return;

        long now = System.nanoTime();
        frameRenderTimeNs = now - frameStartTime;

        frameTimeHistory.addLast(frameRenderTimeNs);
        if (frameTimeHistory.size() > FPS_HISTORY_SIZE) {
            frameTimeHistory.removeFirst();
        }

        // Example: a 20 ms frame against a 60 FPS target gives 1.2, which counts as over budget.
        budgetUtilization = (double) frameRenderTimeNs / TARGET_FRAME_TIME_NS;
        totalFrames++;

        if (budgetUtilization > 1.0) {
            framesAboveBudget++;
        }

        // Update average
        avgFrameTime = frameTimeHistory.stream()
                .mapToLong(Long::longValue)
                .average()
                .orElse(0.0) / 1_000_000.0;

        // Adaptive LOD adjustment
        updateAdaptiveLOD();
    }

    /**
     * Check if we have budget remaining for additional rendering
     */
    public static boolean isFrameOnBudget() {
        return budgetUtilization <= 1.0;
    }

    /**
     * Get remaining budget in nanoseconds
     */
    public static long getRemainingBudgetNs() {
        // Based on the last finished frame. An over-budget frame gives 0, never a negative value.
        long remaining = TARGET_FRAME_TIME_NS - frameRenderTimeNs;
        return Math.max(0, remaining);
    }

    /**
     * Get remaining budget in milliseconds
     */
    public static double getRemainingBudgetMs() {
        return getRemainingBudgetNs() / 1_000_000.0;
    }

    /**
     * Get budget utilization as a ratio (1.0 = full budget)
     */
    public static double getBudgetUtilization() {
        return budgetUtilization;
    }

    /**
     * Get current FPS estimate
     */
    public static double getCurrentFPS() {
        // With no measurements yet, the target is reported. Example: an average of 20 ms gives 50
        // FPS.
        if (frameTimeHistory.isEmpty()) return TARGET_FPS;

        double avgNs = frameTimeHistory.stream()
                .mapToLong(Long::longValue)
                .average()
                .orElse(TARGET_FRAME_TIME_NS);

        return 1_000_000_000.0 / avgNs;
    }

    // ===== Adaptive Level of Detail (LOD) =====

    /**
     * Update adaptive LOD based on performance
     */
    private static void updateAdaptiveLOD() {
        // Runs only on every 60th frame, so each adjustment sees a full window of times measured
        // since the previous one.
        if (totalFrames % FPS_HISTORY_SIZE != 0) return;

        // With a 60 FPS target, detail drops below 48 FPS and returns above 57 FPS. Between those
        // values nothing changes.
        double currentFps = getCurrentFPS();

        // Aggressive LOD reduction if struggling
        if (currentFps < TARGET_FPS * 0.8) {
            // Below 80% target - reduce detail
            lodScaleFactor *= 0.9f;
            // The scale shrinks by 0.9 per step with no lower bound (1.0, 0.9, 0.81, ...). The
            // skip rate stops at 16.
            entitySkipRate = Math.min(entitySkipRate + 1, 16);
            LOGGER.fine("LOD reduced: scale=" + lodScaleFactor + ", skipRate=" + entitySkipRate);

        } else if (currentFps > TARGET_FPS * 0.95 && lodScaleFactor < 1.0f) {
            // Above 95% target - can increase detail again
            lodScaleFactor = Math.min(lodScaleFactor * 1.05f, 1.0f);
            // Recovery is slower: 0.81 * 1.05 gives about 0.85, and the scale is capped at 1.0.
            // The skip rate never goes below 1.
            entitySkipRate = Math.max(entitySkipRate - 1, 1);
            LOGGER.fine("LOD increased: scale=" + lodScaleFactor + ", skipRate=" + entitySkipRate);
        }
    }

    /**
     * Get adaptive LOD scale factor (0.0-1.0)
     */
    public static float getLODScaleFactor() {
        return lodScaleFactor;
    }

    /**
     * Get entity skip rate for culling
     */
    public static int getEntitySkipRate() {
        return entitySkipRate;
    }

    /**
     * Set target FPS
     */
    public static void setTargetFPS(int fps) {
        // Clamped to 30-144, so 144 gives 6,944,444 ns per frame. History and LOD state are kept.
        TARGET_FPS = Math.max(30, Math.min(fps, 144));
        TARGET_FRAME_TIME_NS = (long) (1_000_000_000.0 / TARGET_FPS);
    }

    // ===== Statistics =====

    /**
     * Get rendering statistics
     */
    public static String getStatistics() {
        // Percentage of all measured frames whose utilization exceeded 1.0.
        double dropRate = totalFrames > 0 ? (double) framesAboveBudget / totalFrames * 100.0 : 0.0;
        return String.format("Render Budget: %.1f FPS avg, %.2fms/frame, %.1f%% budget, %.1f%% drops",
            getCurrentFPS(), avgFrameTime, budgetUtilization * 100.0, dropRate);
    }

    /**
     * Reset statistics
     */
    public static synchronized void resetStatistics() {
        // budgetUtilization and frameRenderTimeNs keep the last frame's values.
        frameTimeHistory.clear();
        framesAboveBudget = 0;
        totalFrames = 0;
        avgFrameTime = 0.0;
        lodScaleFactor = 1.0f;
        entitySkipRate = 1;
    }

    /**
     * Whether enough budget remains to render an entity with the given estimated cost
     */
    public static boolean canRenderEntity(long estimatedTimeNs) {
        long remaining = getRemainingBudgetNs();
        // Requires more than 1.5 times the estimate. Example: a 2 ms estimate needs over 3 ms
        // left. With nothing left, even a zero estimate fails.
        return remaining > estimatedTimeNs * 1.5; // Keep 50% buffer
    }

    /**
     * Get detailed stats for logging
     */
    public static String getDetailedStats() {
        return String.format(
            "Budget Manager:\n" +
            "  Target FPS: %d\n" +
            "  Current FPS: %.1f\n" +
            "  Frame Time: %.2fms\n" +
            "  Budget: %.1f%%\n" +
            "  LOD Scale: %.2f\n" +
            "  Skip Rate: %d\n" +
            "  Frame Drop Rate: %.1f%%",
            TARGET_FPS,
            getCurrentFPS(),
            avgFrameTime,
            budgetUtilization * 100.0,
            lodScaleFactor,
            entitySkipRate,
            totalFrames > 0 ? (double) framesAboveBudget / totalFrames * 100.0 : 0.0
        );
    }
}
