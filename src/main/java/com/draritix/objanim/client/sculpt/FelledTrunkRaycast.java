/*
 * Finds felled tree trunks under the player's look ray and turns a hit into a chop request. tick
 * runs while the attack key is held with an axe and hands the look ray to AxeChopHandler. tryChop
 * casts the same kind of ray against the collision meshes of nearby trunks, keeps the nearest hit,
 * and sends a chop only when AxeHitArbiter ranks it above the current vanilla block hit.
 * findClosest can print German diagnostics when nothing is hit; findClosestVisual runs the same
 * search silently. submit applies a cooldown shared by all trunks, sends the packet and plays a
 * local wood-hit sound.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionRaycaster;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;
import com.draritix.objanim.network.TrunkChopPacket;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side hit detection for felled trunks. The look ray is cast against the
 * collision mesh of every nearby felled trunk, and the closest hit is compared
 * with the vanilla block ray through {@link AxeHitArbiter} before a chop is sent.
 */
public final class FelledTrunkRaycast {
    /**
     * Holds the wall-clock time of the last chop sent to any trunk; at 0 the first hit always
     * passes the cooldown.
     */
    private static long lastHitTime;
    private static final long HIT_COOLDOWN_MS = 150;

    private FelledTrunkRaycast() {
    }

    /**
     * localY is the height of the resolved hit in the trunk's own space, and distance runs from
     * the eye to worldHit.
     */
    public record FelledHit(FallingBlockClusterEntity trunk, float localY, Vec3 worldHit, double distance) {
    }

    /**
     * Every guard must pass before anything is cast: a player and level exist, no screen is open,
     * attack is held, and an axe is in the main hand.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null) {
            return;
        }
        if (!mc.options.keyAttack.isDown()) {
            return;
        }
        ItemStack mainHand = mc.player.getMainHandItem();
        if (!mainHand.is(ItemTags.AXES)) {
            return;
        }
        // Skips the ray when AxeChopHandler reports it has already handled an exact attack in this
        // tick.
        if (AxeChopHandler.handledImmediateExactAttackThisTick(mc.level)) {
            return;
        }
        Vec3 eye = mc.player.getEyePosition(1.0F);
        Vec3 look = mc.player.getLookAngle();
        // The current vanilla block target, if any, is passed as a hint; other hit types give
        // null.
        BlockPos hintedTreeBlock =
                mc.hitResult instanceof BlockHitResult blockHit ? blockHit.getBlockPos() : null;
        // Block reach is widened by 1 and entity reach by 2 for this call.
        AxeChopHandler.tryChopExactTreeTarget(
                mc.player,
                mc.level,
                hintedTreeBlock,
                eye,
                look,
                mc.player.blockInteractionRange() + 1.0D,
                mc.player.entityInteractionRange() + 2.0D,
                null,
                mc.hitResult);
    }

    /**
     * Sends a chop when a felled trunk lies under the ray and {@link AxeHitArbiter} picks it over
     * the current vanilla block hit.
     *
     * @return true if a trunk took the hit
     */
    public static boolean tryChop(Player player, Vec3 eye, Vec3 look, double reach) {
        FelledHit hit = findClosest(player, eye, look, reach);
        if (hit == null) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        double blockDistance = AxeHitArbiter.blockDistance(mc.hitResult, eye, look, reach);
        // Returns false unless the arbiter names FELLED_TREE, so a nearer vanilla block hit keeps
        // the hit and no packet is sent.
        if (AxeHitArbiter.choose(hit.distance(), Double.POSITIVE_INFINITY, blockDistance, false)
                != AxeHitArbiter.Winner.FELLED_TREE) {
            return false;
        }
        submit(player, hit);
        return true;
    }

    @Nullable
    static FelledHit findClosest(Player player, Vec3 eye, Vec3 look, double reach) {
        // This overload keeps diagnostics on, so chop attempts report why nothing was hit.
        return findClosest(player, eye, look, reach, true);
    }

    /** The closest trunk under the ray without debug messages, for highlight rendering. */
    @Nullable
    public static FelledHit findClosestVisual(Player player, Vec3 eye, Vec3 look, double reach) {
        return findClosest(player, eye, look, reach, false);
    }

    @Nullable
    private static FelledHit findClosest(
            Player player,
            Vec3 eye,
            Vec3 look,
            double reach,
            boolean emitPromptDiagnostics) {
        double lookLength = look.length();
        // A zero-length look vector cannot be scaled to reach and would divide by zero below.
        if (lookLength < 1.0E-9) {
            return null;
        }
        // The ray is rescaled to exactly reach; for example, a look of length 2 with reach 5 is
        // scaled by 2.5.
        Vec3 ray = look.scale(reach / lookLength);
        Vec3 end = eye.add(ray);
        // The box spans the whole segment and is grown by 0.25 on each side, so trunks touching
        // the ray near its edges are still collected.
        AABB search = new AABB(eye, end).inflate(0.25);
        // Reused per thread so repeated attack probes do not allocate a new list.
        java.util.ArrayList<FallingBlockClusterEntity> candidates = CANDIDATE_SCRATCH.get();
        candidates.clear();
        FallingBlockClusterEntity bestTrunk = null;
        float bestLocalY = 0.0F;
        Vec3 bestHit = null;
        double closest = Double.POSITIVE_INFINITY;
        int candidateCount = 0;
        int missingCollision = 0;
        int missedMesh = 0;
        try {
            // Fills the list with felled trunks near the search box; an empty list ends the search
            // with its own diagnostic.
            ObjCollisionSpatialIndex.collectFelledTreeToolOwners(
                    player.level(), search, candidates);
            if (candidates.isEmpty()) {
                if (emitPromptDiagnostics) {
                    TrunkChopPacket.debug(player, "Client: kein ruhender Stamm im Suchbereich");
                }
                return null;
            }
            for (FallingBlockClusterEntity trunk : candidates) {
                candidateCount++;
                ObjCollisionInstance collision = trunk.getAxeCollisionInstance();
                if (collision == null) {
                    missingCollision++;
                    continue;
                }
                // Every candidate is cast against the same segment from eye to end, so the t
                // values of different trunks can be compared.
                ObjCollisionRaycaster.Hit hit = ObjCollisionRaycaster.raycast(
                        collision, eye, end, true);
                if (hit == null) {
                    missedMesh++;
                    continue;
                }
                // t is checked before the canonical position is resolved, so resolution runs only
                // for hits nearer than the best so far.
                if (hit.t() < closest) {
                    // Map the raw mesh hit to the trunk's canonical local and world position.
                    FallingBlockClusterEntity.CanonicalAxeHit canonical =
                            trunk.resolveCanonicalAxeHit(hit);
                    // A hit that cannot be mapped to a canonical position is counted as a mesh
                    // miss in the diagnostics.
                    if (canonical == null) {
                        missedMesh++;
                        continue;
                    }
                    closest = hit.t();
                    bestTrunk = trunk;
                    bestLocalY = (float) canonical.localPosition().y;
                    bestHit = canonical.worldPosition();
                }
            }
        } finally {
            // Clearing in finally drops the entity references held by the per-thread list, even if
            // a cast throws.
            candidates.clear();
        }
        FallingBlockClusterEntity trunk = bestTrunk;
        if (trunk == null) {
            if (emitPromptDiagnostics) {
                TrunkChopPacket.debug(
                        player,
                        candidateCount + " Staemme in Reichweite: " + missingCollision
                                + " ohne Kollision, " + missedMesh + " neben der Rinde");
            }
            return null;
        }
        float localY = bestLocalY;
        // A NaN or infinite local height is rejected here rather than sent to the server.
        if (!Float.isFinite(localY)) {
            if (emitPromptDiagnostics) {
                TrunkChopPacket.debug(player, "Client: Trefferhoehe ist keine Zahl");
            }
            return null;
        }
        Vec3 worldHit = bestHit;
        // The distance is measured to the canonical world point, not from t, so it is checked
        // against reach again; the 1e-4 margin allows for rounding.
        double distance = eye.distanceTo(worldHit);
        if (!Double.isFinite(distance) || distance < 0.0 || distance > reach + 1.0E-4) {
            return null;
        }
        return new FelledHit(trunk, localY, worldHit, distance);
    }

    // Per-thread candidate list; the spatial index fills it and findClosest clears it.
    private static final ThreadLocal<java.util.ArrayList<FallingBlockClusterEntity>> CANDIDATE_SCRATCH =
            ThreadLocal.withInitial(() -> new java.util.ArrayList<>(4));

    /** Sends the chop packet (if not on cooldown) and plays the impact cue. */
    static void submit(Player player, FelledHit found) {
        // Missing parts of the hit end the call before the cooldown is touched.
        if (player == null || found == null || found.trunk() == null || found.worldHit() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // For example, after a chop at 1000 ms, a hit at 1100 ms is dropped (100 < 150) and one at
        // 1150 ms goes through.
        if (now - lastHitTime < HIT_COOLDOWN_MS) {
            return;
        }
        // The cooldown restarts only when a chop is sent, so dropped hits do not extend it.
        lastHitTime = now;
        TrunkChopPacket.debug(player, String.format(
                "Client: Treffer an Stamm %d, Hoehe %.2f, %.1f Bloecke entfernt",
                found.trunk().getId(), found.localY(), found.distance()));
        Vec3 hit = found.worldHit();
        TrunkChopPacket.sendToServer(found.trunk(), found.localY(), hit);
        // The sound plays only on this client at the hit point, at volume 0.6 and pitch 1.0 with
        // no distance delay.
        found.trunk().level().playLocalSound(
                hit.x, hit.y, hit.z, SoundEvents.WOOD_HIT,
                SoundSource.BLOCKS, 0.6F, 1.0F, false);
    }
}
