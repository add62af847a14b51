/*
 * Client-side handler that turns axe attacks on trees into chop packets instead of vanilla mining.
 * The attack-key hook handles open-air clicks and clicks on a felled-tree entity, while the
 * LeftClickBlock hook handles block hits. Both first run tryChopExactTreeTarget, which uses
 * AxeHitArbiter to weigh a felled trunk, a standing tree and the vanilla hit by distance. Block
 * hits that no tree target wins go on to the stump, VRRW and raycast-or-hit-result chop path. Chop
 * packets share a wall-clock cooldown, and the attack-key hook records the game tick it last ran
 * in.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.client.compat.VrrwTreeClientCompat;
import com.draritix.objanim.client.tree.ModelRaycast;
import com.draritix.objanim.common.block.CutStumpBlockEntity;
import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.tree.BlockNameHelper;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;
import com.draritix.objanim.network.AxeChopPacket;
import com.draritix.objanim.network.StumpChopPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class AxeChopHandler {
    /**
     * Wall-clock milliseconds of the last chop packet allowed through claimHitSlot; starts at 0,
     * so the first claim always succeeds.
     */
    private static long lastHitTime = 0;
    /**
     * Chop attempts within 150 ms of the previous one send nothing, yet callers still report them
     * as handled, so vanilla stays suppressed.
     */
    private static final long HIT_COOLDOWN_MS = 150;
    /**
     * Long.MIN_VALUE means no real game time can match before the first attack-key hit.
     */
    private static long lastHandledGameTick = Long.MIN_VALUE;

    /**
     * Local-player attack key with an axe. Only open-air clicks and clicks on a felled-tree entity
     * are handled here; block hits are left to the LeftClickBlock hook.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        // Use and pick-block key presses are ignored; only attacks can chop.
        if (!event.isAttack()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // No chopping while a GUI screen is open or when there is no crosshair result.
        if (mc.screen != null || mc.hitResult == null) return;
        if (!mc.player.getMainHandItem().is(ItemTags.AXES)) return;

        boolean openAir = mc.hitResult.getType() == HitResult.Type.MISS;
        boolean exactTreeEntity = mc.hitResult instanceof EntityHitResult entityHit
                && entityHit.getEntity() instanceof FallingBlockClusterEntity;
        if (!openAir && !exactTreeEntity) return;

        Vec3 eye = mc.player.getEyePosition(1.0f);
        Vec3 look = mc.player.getLookAngle();
        // Reach gets a margin over the player's interaction ranges, e.g. a block range of 4.5
        // gives a standing-tree reach of 5.5.
        double standingReach = mc.player.blockInteractionRange() + 1.0;
        double felledReach = mc.player.entityInteractionRange() + 2.0;

        // Recorded before the chop attempt, whether or not it succeeds, so
        // handledImmediateExactAttackThisTick sees that this tick's attack already went through
        // here.
        lastHandledGameTick = mc.level.getGameTime();
        // No block hint or face is passed, because this path only runs when the crosshair is not
        // on a block.
        if (tryChopExactTreeTarget(mc.player, mc.level, null, eye, look, standingReach, felledReach,
                null, mc.hitResult)) {
            // Cancelling stops vanilla from also handling this attack key press.
            event.setCanceled(true);
        }
    }

    /**
     * A null level always yields false; otherwise true only when the attack-key hook ran during
     * the level's current game time.
     */
    static boolean handledImmediateExactAttackThisTick(Level level) {
        return level != null && lastHandledGameTick == level.getGameTime();
    }

    /**
     * receiveCanceled lets this run even after another listener cancelled the block click, and LOW
     * priority lets earlier listeners run first.
     */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Server-side block clicks are ignored; chops reach the server only through the packets
        // sent here.
        if (event.getLevel().isClientSide()) {
            handleClientHit(event);
        }
    }

    private static void handleClientHit(PlayerInteractEvent.LeftClickBlock event) {
        if (tryHandleBeforeVanilla(
                event.getLevel(), event.getPos(), event.getFace())) {
            event.setCanceled(true);
        }
    }

    /**
     * Handles an axe action with a block-position hint before vanilla break progression.
     * Returns true when vanilla handling should be suppressed.
     */

    public static boolean tryHandleBeforeVanilla(Level level, BlockPos hintedBlock,
                                                 Direction fallbackFace) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // A level other than the client's current level is rejected, as is a missing hint block.
        if (level == null || player == null || mc.level != level || hintedBlock == null) return false;

        ItemStack held = player.getMainHandItem();
        if (!held.is(ItemTags.AXES)) return false;

        Direction face = fallbackFace;
        Vec3 eyePos = player.getEyePosition(1.0f);
        Vec3 lookVec = player.getLookAngle();
        double standingReach = player.blockInteractionRange() + 1.0;
        double felledReach = player.entityInteractionRange() + 2.0;
        // The exact tree raycast takes precedence; only if no tree target wins does the
        // block-based path below run.
        if (tryChopExactTreeTarget(player, level, hintedBlock, eyePos, lookVec,
                standingReach, felledReach, face, mc.hitResult)) {
            return true;
        }

        // Stump blocks always suppress vanilla mining, but this path sends no packet for them.
        if (level.getBlockEntity(hintedBlock) instanceof CutStumpBlockEntity) return true;

        // VRRW tree parts never route through ObjAnim's tree-chop packet; only decide whether
        // vanilla mining is suppressed.
        if (VrrwTreeCompat.isTreePart(level.getBlockState(hintedBlock))) {
            return shouldSuppressVanillaForVrrwTreePart(level, hintedBlock);
        }
        // Without a face the block path cannot build a chop packet, so vanilla keeps control.
        if (face == null) return false;

        BlockPos targetPos;
        float hitY;
        Vec3 worldHit;
        // With model raycasting, the model hit supplies the position, height and face; the hinted
        // block and vanilla hit result are only a fallback when the raycast misses.
        if (ModelRaycast.isModelRaycastEnabled()) {
            ModelRaycast.ModelHitResult modelHit =
                    ModelRaycast.raycastWorld(eyePos, lookVec, standingReach);
            if (modelHit != null) {
                targetPos = modelHit.blockPos;
                hitY = modelHit.hitY;
                worldHit = modelHit.hitPos;
                face = horizontalFace(modelHit.normal, face);
            } else {
                BlockPos pos = hintedBlock;
                BlockState state = level.getBlockState(pos);
                if (!AxeChopPacket.isChoppable(state) && !BlockNameHelper.isTreeCandidate(state)) {
                    return false;
                }
                HitResult hitResult = mc.hitResult;
                if (!(hitResult instanceof BlockHitResult bhr)) return false;
                Vec3 hitVec = bhr.getLocation();
                targetPos = pos;
                // Height of the hit within the block, e.g. a hit at y 64.7 on a block at y 64
                // gives 0.7.
                hitY = (float) (hitVec.y - pos.getY());
                worldHit = hitVec;
            }
        } else {
            BlockPos pos = hintedBlock;
            BlockState state = level.getBlockState(pos);
            if (!AxeChopPacket.isChoppable(state) && !BlockNameHelper.isTreeCandidate(state)) {
                return false;
            }
            HitResult hitResult = mc.hitResult;
            if (!(hitResult instanceof BlockHitResult bhr)) return false;
            Vec3 hitVec = bhr.getLocation();
            targetPos = pos;
            hitY = (float) (hitVec.y - pos.getY());
            worldHit = hitVec;
        }

        // Clamped only when model raycasting is off, e.g. 0.95 becomes 0.9 and 0.02 becomes 0.1;
        // with it on, hitY is kept as found, even from the fallback.
        if (!ModelRaycast.isModelRaycastEnabled()) hitY = Math.max(0.1f, Math.min(0.9f, hitY));

        // The cooldown only limits packets; the return below suppresses vanilla even when no
        // packet is sent.
        if (claimHitSlot()) {
            AxeChopPacket.sendToServer(targetPos, face, hitY, worldHit);
        }
        return true;
    }

    /**
     * Decides whether vanilla mining of a VRRW tree part is suppressed, based on whether its
     * controller resolves and which mode it is in.
     */
    public static boolean shouldSuppressVanillaForVrrwTreePart(Level level, BlockPos treePart) {
        if (level == null || treePart == null) return false;
        BlockState state = level.getBlockState(treePart);
        if (!VrrwTreeCompat.isTreePart(state)) return false;
        VrrwTreeCompat.TreeInfo owner = VrrwTreeCompat.resolveController(level, treePart);
        // The first flag is always true here, since the state was just confirmed to be a tree
        // part; a missing controller forces the mode flags to false.
        return AxeHitArbiter.suppressVanillaForVrrwTreePart(
                true,
                owner != null,
                owner != null && owner.modeKnown(),
                owner != null && owner.procedural());
    }

    /**
     * Exact forward-raycast winner, shared by the attack-key hook and the LeftClickBlock hook.
     * Chops the felled or standing tree if it wins against the vanilla block hit.
     */

    static boolean tryChopExactTreeTarget(Player player, Level level, BlockPos hintedBlock,
                                          Vec3 eyePos, Vec3 lookVec, double standingReach,
                                          double felledReach, Direction fallbackFace, HitResult vanillaHit) {
        // Both raycasts always run, and a missing hit becomes an infinite distance so it can never
        // beat a real one in the arbiter.
        FelledTrunkRaycast.FelledHit felled =
                FelledTrunkRaycast.findClosest(player, eyePos, lookVec, felledReach);
        VrrwTreeClientCompat.TreeHit standing =
                VrrwTreeClientCompat.raycast(level, hintedBlock, eyePos, lookVec, standingReach);
        double felledDistance = felled == null
                ? Double.POSITIVE_INFINITY : felled.distance();
        double standingDistance = standing == null
                ? Double.POSITIVE_INFINITY : eyePos.distanceTo(standing.worldHit());
        // The vanilla hit is measured against the larger of the two reaches, so it is compared on
        // the same scale as both tree hits.
        double blockDistance = AxeHitArbiter.blockDistance(
                vanillaHit, eyePos, lookVec, Math.max(standingReach, felledReach));
        // Tells the arbiter whether the vanilla block belongs to the standing tree, so the
        // standing-tree hit can win over its own block.
        boolean standingOwnsBlock = standing != null
                && vanillaHit instanceof BlockHitResult blockHit
                && blockBelongsToStandingTree(level, blockHit.getBlockPos(), standing.root());
        AxeHitArbiter.Winner winner = AxeHitArbiter.choose(
                felledDistance, standingDistance, blockDistance, standingOwnsBlock);
        if (winner == AxeHitArbiter.Winner.FELLED_TREE) {
            FelledTrunkRaycast.submit(player, felled);
            return true;
        }
        if (winner == AxeHitArbiter.Winner.STANDING_TREE) {
            // Stumps get a stump packet for the root; other tree hits get a chop packet with a
            // horizontal bark face and local height.
            if (claimHitSlot()) {
                if (standing.stump()) {
                    StumpChopPacket.sendToServer(standing.root());
                } else {
                    Direction barkFace = horizontalFace(standing, fallbackFace);
                    AxeChopPacket.sendToServer(standing.root(), barkFace,
                            standing.localHitY(), standing.worldHit());
                }
            }
            return true;
        }
        return false;
    }

    private static boolean blockBelongsToStandingTree(Level level, BlockPos block,
                                                      BlockPos standingRoot) {
        if (level == null || block == null || standingRoot == null) return false;
        // The root itself matches without resolving a controller.
        if (block.equals(standingRoot)) return true;
        VrrwTreeCompat.TreeInfo owner = VrrwTreeCompat.resolveController(level, block);
        return owner != null && standingRoot.equals(owner.root());
    }

    private static boolean claimHitSlot() {
        long now = System.currentTimeMillis();
        // E.g. last hit at 1000 and now 1100 gives 100 < 150, so the claim fails and lastHitTime
        // stays 1000.
        if (now - lastHitTime < HIT_COOLDOWN_MS) return false;
        lastHitTime = now;
        return true;
    }

    private static Direction horizontalFace(VrrwTreeClientCompat.TreeHit hit, Direction fallback) {
        return horizontalFace(new float[]{hit.nx(), hit.ny(), hit.nz()}, fallback);
    }

    private static Direction horizontalFace(float[] normal, Direction fallback) {
        // A missing or short normal falls back to the given face if horizontal, else NORTH.
        if (normal == null || normal.length < 3) return fallback != null && fallback.getAxis().isHorizontal()
                ? fallback : Direction.NORTH;
        float absX = Math.abs(normal[0]);
        float absZ = Math.abs(normal[2]);
        // Near-vertical normals, e.g. (0.02, 1, 0.03), have too little horizontal component to
        // pick a side, so they use the fallback.
        if (Math.max(absX, absZ) < 0.05f) {
            return fallback != null && fallback.getAxis().isHorizontal() ? fallback : Direction.NORTH;
        }
        // The larger horizontal component picks the axis, with ties going to X, e.g. (-0.7, 0,
        // 0.7) gives WEST.
        return absX >= absZ
                ? (normal[0] >= 0.0f ? Direction.EAST : Direction.WEST)
                : (normal[2] >= 0.0f ? Direction.SOUTH : Direction.NORTH);
    }
}
