/*
 * Corrects an entity's movement against triangle collision instances after vanilla block and
 * entity collision has already run. The vanilla-clipped move is slid along up to four triangle
 * contacts. For a player on the ground, a step-up is then tried in three legs: up, across and
 * down, each clipped by vanilla shapes and then slid. A separate joint path works on a prepared
 * MovementSnapshot: clipJointNoStep clips the move axis by axis, and proveJointNoStep grades a
 * move as 0 (passes unchanged and ends clear), 1 (blocked or overlapping) or 2 (undecidable). A
 * per-thread Scratch list is shared by every slide pass within one adjustMovement call.
 */
package com.draritix.objanim.common.collision;

import com.draritix.objanim.common.config.CollisionSettings;
import com.draritix.objanim.common.sculpt.SurfaceNetPlayerCollision;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ObjPlayerCollision {
    /**
     * The slide loop runs at most this many iterations; motion still left after the fourth contact
     * is dropped.
     */
    private static final int MAX_SLIDE_PLANES = 4;
    /**
     * Gap kept short of each contact, divided by the move length to become a fraction of the move.
     * For a move of length 0.5 it is 0.00004 of the move.
     */
    private static final double CONTACT_SKIN = 0.00002D;
    /**
     * Squared-length threshold, so a move shorter than 1e-8 is treated as no movement.
     */
    private static final double MIN_MOVE_SQR = 1.0E-16D;

    /**
     * Each thread gets its own reusable instance list, so collision on different threads never
     * shares it.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private ObjPlayerCollision() {
    }

    /**
     * Returns -1 for a null snapshot, and 0 with an emptied snapshot when the current mover does
     * not receive triangle collision. Otherwise it returns whatever the index's preparation
     * returns.
     */
    static int prepareJointSnapshot(Level level, AABB bounds, ObjCollisionSpatialIndex.MovementSnapshot snapshot) {
        if (snapshot == null) {
            return -1;
        }
        if (!receivesTriangleCollision(EntityMoveCollisionCoordinator.currentMover())) {
            snapshot.clear();
            return 0;
        }
        return ObjCollisionSpatialIndex.prepareMovementSnapshot(level, bounds, snapshot);
    }

    static boolean jointSnapshotStillValid(ObjCollisionSpatialIndex.MovementSnapshot snapshot) {
        return ObjCollisionSpatialIndex.movementSnapshotStillValid(snapshot);
    }

    static boolean jointSnapshotOwns(ObjCollisionSpatialIndex.MovementSnapshot snapshot, Object owner) {
        return snapshot != null && snapshot.owns(owner);
    }

    static boolean jointSnapshotOwnsExternal(
            ObjCollisionSpatialIndex.MovementSnapshot snapshot, String providerId, BlockPos anchor) {
        return snapshot != null && snapshot.ownsExternal(providerId, anchor);
    }

    /**
     * Returns null when the snapshot is no longer valid or the start box already overlaps an
     * instance, since a sweep cannot clip its way out of an overlap. Y is clipped first; each
     * later axis sweeps from the box already moved along the earlier axes.
     */
    static Vec3 clipJointNoStep(
            ObjCollisionSpatialIndex.MovementSnapshot snapshot, AABB start, Vec3 movement) {
        if (snapshot == null || start == null || movement == null
                || !jointSnapshotStillValid(snapshot) || startsInsideSnapshot(snapshot, start)) {
            return null;
        }
        AABB box = start;
        double dy = clipSnapshotAxis(snapshot, box, 0.0D, movement.y, 0.0D);
        box = box.move(0.0D, dy, 0.0D);

        double dx = movement.x;
        double dz = movement.z;
        // The larger horizontal axis goes first, as in vanilla collision. For a move of (0.1,
        // -0.08, 0.3), the order is y, then z, then x.
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst) {
            dz = clipSnapshotAxis(snapshot, box, 0.0D, 0.0D, dz);
            box = box.move(0.0D, 0.0D, dz);
        }
        dx = clipSnapshotAxis(snapshot, box, dx, 0.0D, 0.0D);
        box = box.move(dx, 0.0D, 0.0D);
        if (!zFirst) {
            dz = clipSnapshotAxis(snapshot, box, 0.0D, 0.0D, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    /**
     * Code 2 covers null input, an invalid snapshot or a start inside an instance. Code 1 means
     * clipping shortened the move or the endpoint overlaps something. Code 0 means the full move
     * is clear.
     */
    static int proveJointNoStep(
            ObjCollisionSpatialIndex.MovementSnapshot snapshot,
            AABB start,
            Vec3 movement) {
        if (snapshot == null || start == null || movement == null
                || !jointSnapshotStillValid(snapshot)) {
            return 2;
        }
        Vec3 clipped = clipJointNoStep(snapshot, start, movement);
        if (clipped == null) {
            return 2;
        }
        if (!sameJointMovement(movement, clipped)) {
            return 1;
        }
        // Besides the axis sweeps, the final box, shrunk by the skin, must also be clear of every
        // instance.
        AABB endpoint = start.move(movement).deflate(CONTACT_SKIN);
        for (int i = 0; i < snapshot.size(); i++) {
            if (ObjCollisionOverlap.intersects(snapshot.instance(i), endpoint)) {
                return 1;
            }
        }
        // Validity is checked again after the sweeps, so a snapshot invalidated during the proof
        // gives 2 rather than 0.
        return jointSnapshotStillValid(snapshot) ? 0 : 2;
    }

    private static boolean startsInsideSnapshot(
            ObjCollisionSpatialIndex.MovementSnapshot snapshot, AABB start) {
        AABB interior = start.deflate(CONTACT_SKIN);
        for (int i = 0; i < snapshot.size(); i++) {
            if (ObjCollisionOverlap.intersects(snapshot.instance(i), interior)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only one of dx, dy, dz is expected to be nonzero; delta takes the first nonzero one.
     * Example: a delta of -0.5 with a hit at time 0.4 gives a safe time of 0.4 - 0.00004 =
     * 0.39996, so the result is -0.19998.
     */
    private static double clipSnapshotAxis(
            ObjCollisionSpatialIndex.MovementSnapshot snapshot,
            AABB box,
            double dx,
            double dy,
            double dz) {
        double delta = dx != 0.0D ? dx : dy != 0.0D ? dy : dz;
        if (Math.abs(delta) <= 1.0E-12D) {
            return 0.0D;
        }
        Vec3 axisMove = new Vec3(dx, dy, dz);
        // Starting just above 1 lets a hit exactly at the end of the move still count. Each sweep
        // gets the best time so far as its limit.
        double bestTime = 1.0D + 1.0E-7D;
        for (int i = 0; i < snapshot.size(); i++) {
            ObjCollisionInstance instance = snapshot.instance(i);
            ObjCollisionNarrowphase.Hit hit = ObjCollisionNarrowphase.sweep(instance, box, axisMove, bestTime);
            if (hit != null && hit.time() < bestTime) {
                bestTime = hit.time();
            }
        }
        // No hit within the move, so the whole delta is allowed.
        if (bestTime > 1.0D) {
            return delta;
        }
        double safeTime = Math.max(0.0D, bestTime - CONTACT_SKIN
                / Math.max(Math.abs(delta), CONTACT_SKIN));
        return delta * Math.min(1.0D, safeTime);
    }

    private static boolean sameJointMovement(Vec3 first, Vec3 second) {
        return first != null && second != null
                && Math.abs(first.x - second.x) <= 1.0E-7D
                && Math.abs(first.y - second.y) <= 1.0E-7D
                && Math.abs(first.z - second.z) <= 1.0E-7D;
    }

    /**
     * Delegates to the configured collision settings; the joint snapshot path uses the same gate.
     */
    public static boolean receivesTriangleCollision(Entity entity) {
        return CollisionSettings.appliesTriangleCollisionTo(entity);
    }

    /**
     * Returns vanillaMove unchanged for entities without triangle collision and for near-zero
     * moves. Otherwise the triangle slide starts from the already vanilla-clipped move.
     */
    public static Vec3 adjustMovement(Entity entity, Vec3 requestedMove, Vec3 vanillaMove) {
        if (!receivesTriangleCollision(entity) || vanillaMove.lengthSqr() < MIN_MOVE_SQR) {
            return vanillaMove;
        }

        AABB start = entity.getBoundingBox();
        Scratch scratch = SCRATCH.get();
        Vec3 result = slideIndexed(entity.level(), start, vanillaMove, scratch);
        Vec3 stepped = null;

        if (entity instanceof Player player) {
            boolean preparedSurfaceWalk =
                    SurfaceNetPlayerCollision.usePreparedWalkingCollision(player);
            if (shouldTryStep(player, requestedMove, vanillaMove, result, preparedSurfaceWalk)) {
                stepped = tryStep(player, start, vanillaMove, result, scratch);
                if (stepped != null) {
                    result = stepped;
                }
            }
        }

        // A slide up a sloped triangle may lift the box higher than vanilla allowed, so the result
        // is re-clipped against vanilla shapes and slid again from the start box. A taken step was
        // clipped leg by leg in tryStep and stands.
        if (stepped == null && result.y > vanillaMove.y + 1.0E-7D) {
            Vec3 safe = vanillaClip(entity, start, result);
            result = slideIndexed(entity.level(), start, safe, scratch);
        }
        // Emptied so the shared list does not keep instances between calls.
        scratch.instances.clear();
        return result;
    }

    /**
     * Each iteration collects instances around the swept box, inflated by 1e-4, and finds the
     * earliest hit. It advances just short of the hit, then removes the part of the remaining
     * motion that points into the hit normal.
     */
    private static Vec3 slideIndexed(Level level, AABB start, Vec3 movement, Scratch scratch) {
        Vec3 completed = Vec3.ZERO;
        AABB box = start;
        Vec3 remaining = movement;

        for (int iteration = 0; iteration < MAX_SLIDE_PLANES && remaining.lengthSqr() >= MIN_MOVE_SQR;
                iteration++) {
            scratch.instances.clear();
            ObjCollisionSpatialIndex.collect(level, box.expandTowards(remaining).inflate(1.0E-4D),
                    scratch.instances);
            ObjCollisionNarrowphase.Hit hit = earliest(box, remaining, scratch.instances);
            if (hit == null) {
                completed = completed.add(remaining);
                break;
            }

            double length = Math.sqrt(remaining.lengthSqr());
            double safeTime = Math.max(0.0D, hit.time() - CONTACT_SKIN / Math.max(length, CONTACT_SKIN));
            Vec3 travelled = remaining.scale(safeTime);
            completed = completed.add(travelled);
            box = box.move(travelled);

            Vec3 rest = remaining.scale(1.0D - safeTime);
            // Example: a rest of (0.3, 0, 0) against a normal of (-0.707, 0.707, 0) gives into =
            // -0.212, so rest becomes (0.15, 0.15, 0). This is the upward slide that
            // adjustMovement later re-clips.
            double into = rest.x * hit.normalX() + rest.y * hit.normalY() + rest.z * hit.normalZ();
            if (into < 0.0D) {
                rest = new Vec3(
                        rest.x - hit.normalX() * into,
                        rest.y - hit.normalY() * into,
                        rest.z - hit.normalZ() * into);
            }
            // Stops when projection fails to shorten the motion, which keeps the loop from
            // spinning on a contact that no longer reduces it.
            if (rest.lengthSqr() >= remaining.lengthSqr() - 1.0E-14D) {
                break;
            }
            remaining = rest;
        }
        return completed;
    }

    /**
     * Entry point that runs the slide over a fixed instance list.
     */
    static Vec3 slideForTest(AABB start, Vec3 movement, List<ObjCollisionInstance> instances) {
        return slideFixed(start, movement, instances);
    }

    /**
     * Same slide as slideIndexed, but against a fixed list instead of re-collecting from the level
     * on each iteration.
     */
    private static Vec3 slideFixed(AABB start, Vec3 movement, List<ObjCollisionInstance> instances) {
        Vec3 completed = Vec3.ZERO;
        AABB box = start;
        Vec3 remaining = movement;

        for (int iteration = 0; iteration < MAX_SLIDE_PLANES && remaining.lengthSqr() >= MIN_MOVE_SQR;
                iteration++) {
            ObjCollisionNarrowphase.Hit hit = earliest(box, remaining, instances);
            if (hit == null) {
                completed = completed.add(remaining);
                break;
            }

            double length = Math.sqrt(remaining.lengthSqr());
            double safeTime = Math.max(0.0D, hit.time() - CONTACT_SKIN / Math.max(length, CONTACT_SKIN));
            Vec3 travelled = remaining.scale(safeTime);
            completed = completed.add(travelled);
            box = box.move(travelled);

            Vec3 rest = remaining.scale(1.0D - safeTime);
            double into = rest.x * hit.normalX() + rest.y * hit.normalY() + rest.z * hit.normalZ();
            if (into < 0.0D) {
                rest = new Vec3(
                        rest.x - hit.normalX() * into,
                        rest.y - hit.normalY() * into,
                        rest.z - hit.normalZ() * into);
            }
            if (rest.lengthSqr() >= remaining.lengthSqr() - 1.0E-14D) {
                break;
            }
            remaining = rest;
        }
        return completed;
    }

    /**
     * Returns the hit with the smallest time, or null when nothing is hit before slightly past the
     * end of the move. Instances whose world bounds miss the swept box are skipped before any
     * sweep.
     */
    private static ObjCollisionNarrowphase.Hit earliest(
            AABB box, Vec3 movement, List<ObjCollisionInstance> instances) {
        ObjCollisionNarrowphase.Hit best = null;
        double bestTime = 1.0D + 1.0E-7D;
        AABB swept = box.expandTowards(movement);
        int size = instances.size();
        for (int i = 0; i < size; i++) {
            ObjCollisionInstance instance = instances.get(i);
            if (!swept.intersects(instance.worldBounds)) {
                continue;
            }
            ObjCollisionNarrowphase.Hit hit = ObjCollisionNarrowphase.sweep(instance, box, movement, bestTime);
            if (hit != null && hit.time() < bestTime) {
                best = hit;
                bestTime = hit.time();
            }
        }
        return best;
    }

    /**
     * A step is tried only when the player is on the ground, can step, and is not jumping. The
     * clipped horizontal speed must also fall below 98% of the wanted one. Example: a wanted (0.2,
     * 0, 0) gives 0.04; a clipped 0.19 gives 0.0361, which is below 0.0392, so a step is tried.
     */
    private static boolean shouldTryStep(
            Player player,
            Vec3 requested,
            Vec3 wanted,
            Vec3 clipped,
            boolean preparedSurfaceWalk) {
        // With no requested move, the vanilla move's y decides the jump test.
        double requestedY = requested != null ? requested.y : wanted.y;
        if (!player.onGround() || player.maxUpStep() <= 0.0F
                || isExplicitJumpForStep(requestedY, preparedSurfaceWalk)) {
            return false;
        }

        double wantedHorizontal = wanted.x * wanted.x + wanted.z * wanted.z;
        double clippedHorizontal = clipped.x * clipped.x + clipped.z * clipped.z;
        return wantedHorizontal > 1.0E-8D && clippedHorizontal + 1.0E-8D < wantedHorizontal * 0.98D;
    }

    static boolean isExplicitJumpForStep(
            double requestedY, boolean preparedSurfaceWalk) {
        // An upward request above 0.05 counts as a jump, unless prepared surface walking is in
        // use.
        return requestedY > 0.05D && !preparedSurfaceWalk;
    }

    /**
     * Step height is clamped to [0, 1]. The step is rejected when the up leg rises less than 45%
     * of it, when the raised horizontal leg gets no farther than the unstepped result, when the
     * down leg finds no floor, or when the net rise falls outside [-0.081, step height].
     */
    private static Vec3 tryStep(Player player, AABB start, Vec3 wanted, Vec3 baseline, Scratch scratch) {
        double stepHeight = Math.min(1.0D, Math.max(0.0D, player.maxUpStep()));
        if (stepHeight < 1.0E-4D) {
            return null;
        }

        Vec3 up = vanillaClip(player, start, new Vec3(0.0D, stepHeight, 0.0D));
        up = slideIndexed(player.level(), start, up, scratch);
        if (up.y < stepHeight * 0.45D) {
            return null;
        }

        AABB raised = start.move(up);
        Vec3 horizontalRequest = new Vec3(wanted.x, 0.0D, wanted.z);
        Vec3 horizontal = vanillaClip(player, raised, horizontalRequest);
        horizontal = slideIndexed(player.level(), raised, horizontal, scratch);
        double candidateHorizontal = horizontal.x * horizontal.x + horizontal.z * horizontal.z;
        double baselineHorizontal = baseline.x * baseline.x + baseline.z * baseline.z;
        if (candidateHorizontal <= baselineHorizontal + 1.0E-7D) {
            return null;
        }

        AABB advanced = raised.move(horizontal);
        // Asks to drop 0.08 below the start height, so a landing slightly lower than the start is
        // still found.
        Vec3 downRequest = new Vec3(0.0D, -up.y - 0.08D, 0.0D);
        Vec3 down = vanillaClip(player, advanced, downRequest);
        down = slideIndexed(player.level(), advanced, down, scratch);
        // Travelling the full requested drop means no floor was hit under the raised box.
        if (down.y <= downRequest.y + 1.0E-5D) {
            return null;
        }

        // Example: step height 0.6, up 0.6, landing after -0.1 gives a final rise of 0.5, which is
        // accepted.
        double finalY = up.y + down.y;
        if (finalY < -0.081D || finalY > stepHeight + 1.0E-4D) {
            return null;
        }
        return new Vec3(horizontal.x, finalY, horizontal.z);
    }

    /**
     * Collects entity collision shapes along the swept box and passes them to
     * Entity.collideBoundingBox, which also collides against the level's own shapes.
     */
    private static Vec3 vanillaClip(Entity entity, AABB box, Vec3 movement) {
        List<VoxelShape> entities = entity.level().getEntityCollisions(entity, box.expandTowards(movement));
        return Entity.collideBoundingBox(entity, movement, box, entity.level(), entities);
    }

    /**
     * Holds the reusable instance list, with room for eight before it grows.
     */
    private static final class Scratch {
        final ArrayList<ObjCollisionInstance> instances = new ArrayList<>(8);
    }
}
