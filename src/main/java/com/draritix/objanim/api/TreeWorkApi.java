/*
 * Offers a versioned static facade over TreeWorkService for finding, inspecting, working and
 * collecting tree targets. Each method passes its arguments to the same-named service method and
 * returns the result unchanged; target kinds and statuses are plain int codes defined here.
 * Targets travel as TargetToken records holding a kind, a long block position, an entity UUID and
 * a revision, and a token returned by raycast or queryNearest is what callers later pass as
 * expected to inspect, work and collectPortable.
 */
package com.draritix.objanim.api;

import com.draritix.objanim.network.TreeWorkService;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class TreeWorkApi {
    public static final int API_VERSION = 1;
    /**
     * Kind codes start at 1, so a kind of 0 matches none of them.
     */
    public static final int KIND_STANDING = 1;
    public static final int KIND_FELLED = 2;
    public static final int KIND_PORTABLE = 3;
    public static final int KIND_STUMP = 4;

    /**
     * One int space shared by the status field of both TargetResult and WorkResult; MISS is 0.
     */
    public static final int MISS = 0;
    public static final int FOUND = 1;
    public static final int INVALID = 2;
    public static final int STALE = 3;
    public static final int DENIED = 4;
    public static final int DEFERRED = 5;
    public static final int NOT_READY = 6;
    public static final int PROGRESS = 7;
    public static final int TREE_FELLED = 8;
    public static final int PIECE_SPLIT = 9;
    public static final int COLLECTED = 10;
    public static final int UNSUPPORTED = 11;
    public static final int NO_TOOL = 12;
    public static final int NEED_SHOVEL = 13;

    /**
     * A plain record with no validation, so any field may be zero or null as the service supplies
     * it.
     */
    public record TargetToken(int kind, long blockPos, UUID entityUuid, long revision) {
    }

    public record TargetResult(int status, TargetToken target, double hitX, double hitY, double hitZ) {
    }

    /**
     * Carries the current target and, separately, a spawnedTarget, along with hit coordinates,
     * progress against requiredProgress and whether the tool was charged.
     */
    public record WorkResult(int status, TargetToken currentTarget, TargetToken spawnedTarget,
            double hitX, double hitY, double hitZ, int progress, int requiredProgress, boolean toolCharged) {
    }

    private TreeWorkApi() {
    }

    public static int apiVersion() {
        return API_VERSION;
    }

    public static TargetResult raycast(ServerLevel level, double originX, double originY, double originZ,
            double directionX, double directionY, double directionZ, double reach) {
        return TreeWorkService.raycast(level, originX, originY, originZ, directionX, directionY, directionZ, reach);
    }

    /**
     * This overload applies no species filter; the next one also takes requiredSpeciesKey and
     * forwards it to the service.
     */
    public static TargetResult queryNearest(ServerLevel level, LivingEntity worker,
            double fromX, double fromY, double fromZ, double minX, double minY,
            double minZ, double maxX, double maxY, double maxZ,
            int maxCandidates) {
        return TreeWorkService.queryNearest(level, worker, fromX, fromY, fromZ,
                minX, minY, minZ, maxX, maxY, maxZ,
                maxCandidates);
    }

    public static TargetResult queryNearest(ServerLevel level, LivingEntity worker,
            double fromX, double fromY, double fromZ, double minX, double minY,
            double minZ, double maxX, double maxY, double maxZ,
            int maxCandidates, String requiredSpeciesKey) {
        return TreeWorkService.queryNearest(level, worker, fromX, fromY, fromZ,
                minX, minY, minZ, maxX, maxY, maxZ,
                maxCandidates, requiredSpeciesKey);
    }

    public static TargetResult inspect(ServerLevel level, LivingEntity worker,
            TargetToken expected, double fromX, double fromY, double fromZ) {
        return TreeWorkService.inspect(level, worker, expected, fromX, fromY, fromZ);
    }

    /**
     * Fixes the service's two trailing arguments to null and false, so callers of this method
     * cannot set them.
     */
    public static WorkResult work(ServerLevel level, LivingEntity worker, ServerPlayer permissionPlayer,
            TargetToken expected, double originX, double originY, double originZ,
            double directionX, double directionY, double directionZ, double reach) {
        return TreeWorkService.work(level, worker, permissionPlayer, expected, originX, originY, originZ,
                directionX, directionY, directionZ, reach, null, false);
    }

    /**
     * Takes no position or direction; the service receives only the level, worker and expected
     * token.
     */
    public static WorkResult collectPortable(ServerLevel level, LivingEntity worker, TargetToken expected) {
        return TreeWorkService.collectPortable(level, worker, expected);
    }

    public static String speciesKey(ServerLevel level, TargetToken target) {
        return TreeWorkService.speciesKey(level, target);
    }

    /**
     * Returns the service's boolean unchanged.
     */
    public static boolean release(ServerLevel level, LivingEntity worker, TargetToken target) {
        return TreeWorkService.release(level, worker, target);
    }
}
