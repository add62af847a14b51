/*
 * Drives continuous client-side sculpting. On every client tick while attack is held with a shovel
 * or pickaxe in the main hand, it picks a sculpt target and sends a hit packet to the server,
 * paced by the held tool's cooldown. Target choice goes through targetForTick, which keeps one
 * result per game tick, tool kind and diagnostic session. That result comes from findTarget, which
 * weighs the surface-net tier raycast, a snow-overlay scan, the vanilla crosshair block and a
 * cell-stepping fallback scan against each other. All state is static and shared by the tick
 * handler, ownsCurrentAttack and the probe accessors, and synchronizeSession wipes it whenever
 * SESSION.observe reports a change. Shovel dispatches also record diagnostic identifiers and, when
 * enabled, a bit-exact copy of the last packet.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.common.sculpt.SculptToolStats;
import com.draritix.objanim.common.sculpt.SurfaceExcavationTargets;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;
import com.draritix.objanim.common.sculpt.SurfaceNetDensityField;
import com.draritix.objanim.common.sculpt.SurfaceNetRaycaster;
import com.draritix.objanim.common.sculpt.SurfaceNetTerrainCollision;
import com.draritix.objanim.network.SculptHitPacket;
import com.draritix.objanim.network.ShovelHitPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Subscribed on the game bus for the client side only, so onClientTick is invoked by the client
 * tick loop.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class ContinuousSurfaceSculptHandler {
    /**
     * Depth tolerance in blocks: a vanilla collider less than this far in front of a candidate
     * counts as the same depth and does not occlude it.
     */
    private static final double CLIENT_OCCLUSION_TIER_EPSILON = 1.0E-4;
    /**
     * Holds the per-tool cooldown and the level/time observation that decides when all cached
     * state below must be reset.
     */
    private static final ContinuousSculptSessionState SESSION = new ContinuousSculptSessionState();
    /**
     * True when attack was held on the previous handled tick, so trySculptOnce sees firstPress
     * only on the tick the key goes down.
     */
    private static boolean wasHoldingAttack = false;
    /**
     * Cache key for the last target lookup; the sentinel forces a fresh lookup after a reset.
     */
    private static long cachedTargetTick = Long.MIN_VALUE;
    private static boolean cachedTargetShovel;
    /**
     * Last lookup result; null is a valid cached answer meaning no target this tick.
     */
    private static SculptTarget cachedTarget;
    private static long cachedTargetSession;
    /**
     * Correlation id drawn for the cached lookup; 0 when the player is not being traced.
     */
    private static long cachedTargetCorrelation;
    /**
     * Identity of the last traced shovel dispatch, readable through the public accessors; zeros
     * and Long.MIN_VALUE mean none since the last reset.
     */
    private static long lastShovelDiagnosticSession;
    private static long lastShovelDiagnosticCorrelation;
    private static long lastShovelOwnerLong;
    private static long lastShovelDispatchTick = Long.MIN_VALUE;
    /**
     * Null while wire capture is disabled; callers copy it into a local first so one consistent
     * instance is used.
     */
    private static ShovelWireProbeCapture shovelWireProbeCapture;

    private ContinuousSurfaceSculptHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, no level or an open screen nothing is sculpted. Only a missing level or
        // client passes null to synchronizeSession, so leaving a world resets all state, while
        // opening a screen keeps it and only clears the held flag.
        if (mc == null || mc.player == null || mc.level == null || mc.screen != null) {
            if (mc == null || mc.level == null) {
                synchronizeSession(null, 0L);
            }
            wasHoldingAttack = false;
            return;
        }
        // Synchronise before reading input so a level or time change clears the cached target
        // before any targeting runs.
        synchronizeSession(mc.level, mc.level.getGameTime());
        boolean holdingAttack = mc.options.keyAttack.isDown();
        if (!holdingAttack) {
            wasHoldingAttack = false;
            return;
        }
        // firstPress is true only on the rising edge, when the previous tick did not have attack
        // held.
        trySculptOnce(!wasHoldingAttack);
        wasHoldingAttack = true;
    }

    /**
     * Returns true only when a hit packet was actually sent; any failed gate returns false without
     * arming the cooldown.
     */
    public static boolean trySculptOnce(boolean firstPress) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null || mc.level == null || mc.screen != null) {
            return false;
        }
        Player player = mc.player;
        ItemStack held = player.getMainHandItem();
        // A stack tagged as both shovel and pickaxe is handled as a shovel, because every later
        // branch tests shovel first.
        boolean shovel = held.is(ItemTags.SHOVELS);
        boolean pickaxe = held.is(ItemTags.PICKAXES);
        if (!shovel && !pickaxe) {
            return false;
        }
        long tick = mc.level.getGameTime();
        synchronizeSession(mc.level, tick);
        // The cooldown length comes from the held stack's impact stats, so faster tools re-arm
        // sooner.
        SculptToolStats.Impact impact = shovel ? SculptToolStats.shovelImpact(held) : SculptToolStats.pickaxeImpact(held);
        int interval = impact.cooldownTicks();
        // Cooldown gate, kept separately for the shovel and the pickaxe path.
        if (!SESSION.ready(shovel, tick)) {
            return false;
        }

        // Reuses the target already computed this tick, so ownsCurrentAttack and this call agree
        // and no second correlation id is drawn.
        SculptTarget target = targetForTick(mc, shovel);
        if (target == null) {
            // Traced only when the cached lookup drew a correlation id, which means diagnostics
            // are tracking this player.
            if (cachedTargetCorrelation != 0L) {
                traceTarget(cachedTargetSession, cachedTargetCorrelation, "dispatch_no_target",
                        "tick=" + tick + ";tool=" + (shovel ? "shovel" : "pickaxe"));
            }
            return false;
        }
        if (shovel) {
            if (target.correlation() != 0L) {
                traceTarget(cachedTargetSession, target.correlation(), "packet_send",
                        "owner=" + target.pos() + ";face=" + target.face()
                                + ";hit=" + target.hitPos() + ";normal=" + target.normal());
            }
            // The hit position is sent relative to the owner block's minimum corner. For example,
            // a hit at (10.25, 64.5, -3.75) on block (10, 64, -4) sends (0.25, 0.5, 0.25).
            // Negative session or correlation ids are sent as 0.
            ShovelHitPacket packet = new ShovelHitPacket(
                    target.pos(), target.face(), target.hitU(), target.hitV(),
                    (float)(target.hitPos().x - target.pos().getX()),
                    (float)(target.hitPos().y - target.pos().getY()),
                    (float)(target.hitPos().z - target.pos().getZ()),
                    (float)target.normal().x,
                    (float)target.normal().y,
                    (float)target.normal().z,
                    java.lang.Math.max(0L, cachedTargetSession),
                    java.lang.Math.max(0L, target.correlation()));
            ShovelHitPacket.sendToServer(packet);
            // Capture runs after the send and records exactly the packet object that went out.
            captureShovelWireForRuntimeProbe(packet, tick);
            // Only traced dispatches overwrite the last-dispatch fields, so an untraced send
            // leaves the previous traced values readable.
            if (target.correlation() != 0L) {
                lastShovelDiagnosticSession = cachedTargetSession;
                lastShovelDiagnosticCorrelation = target.correlation();
                lastShovelOwnerLong = target.pos().asLong();
                lastShovelDispatchTick = tick;
            }
            // The cooldown is armed only after a send, so ticks without a target do not delay the
            // next hit.
            SESSION.arm(true, tick, interval);
        } else {
            // The pickaxe packet carries the absolute hit position and normal and no diagnostic
            // identifiers.
            SculptHitPacket.sendToServer(target.pos(), target.face(), target.hitU(), target.hitV(), target.hitPos(), target.normal());
            SESSION.arm(false, tick, interval);
        }
        return true;
    }

    /**
     * Owns the attack only when a validated sculpt target exists for the held
     * shovel or pickaxe; otherwise the attack falls through.
     */
    public static boolean ownsCurrentAttack() {
        // Same guards and tool test as trySculptOnce, but the cooldown is not checked, so the
        // attack stays owned between hits while a target exists.
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null || mc.level == null || mc.screen != null) {
            return false;
        }
        synchronizeSession(mc.level, mc.level.getGameTime());
        ItemStack held = mc.player.getMainHandItem();
        boolean shovel = held.is(ItemTags.SHOVELS);
        if (!shovel && !held.is(ItemTags.PICKAXES)) {
            return false;
        }
        return targetForTick(mc, shovel) != null;
    }

    /** Exact diagnostic owner produced by the most recent local shovel dispatch. */
    public static long lastShovelDiagnosticSession() {
        return lastShovelDiagnosticSession;
    }

    /**
     * Correlation id of the last traced shovel dispatch, or 0 if none since the last session
     * reset.
     */
    public static long lastShovelDiagnosticCorrelation() {
        return lastShovelDiagnosticCorrelation;
    }

    /**
     * Owner block of that dispatch packed with BlockPos.asLong, or 0 if none.
     */
    public static long lastShovelDiagnosticOwnerLong() {
        return lastShovelOwnerLong;
    }

    /**
     * Game tick of that dispatch, or Long.MIN_VALUE if none.
     */
    public static long lastShovelDiagnosticDispatchTick() {
        return lastShovelDispatchTick;
    }

    public static void setShovelWireCaptureForRuntimeProbe(boolean enabled) {
        // Enabling always installs a fresh, empty capture, so any earlier snapshot is dropped and
        // the send sequence restarts.
        shovelWireProbeCapture = enabled ? new ShovelWireProbeCapture() : null;
    }

    /**
     * Null when capture is disabled or nothing has been captured since the last clear.
     */
    public static ShovelWireSnapshot lastShovelWireForRuntimeProbe() {
        ShovelWireProbeCapture capture = shovelWireProbeCapture;
        return capture == null ? null : capture.snapshot();
    }

    /**
     * Does nothing while capture is disabled.
     */
    static void captureShovelWireForRuntimeProbe(ShovelHitPacket packet, long dispatchTick) {
        ShovelWireProbeCapture capture = shovelWireProbeCapture;
        if (capture != null) {
            capture.capture(packet, dispatchTick);
        }
    }

    /**
     * Everything is reset only when SESSION.observe returns true. The probe capture is cleared but
     * stays enabled.
     */
    private static void synchronizeSession(Level level, long tick) {
        if (!SESSION.observe(level, tick)) {
            return;
        }
        wasHoldingAttack = false;
        cachedTargetTick = Long.MIN_VALUE;
        cachedTarget = null;
        cachedTargetSession = 0L;
        cachedTargetCorrelation = 0L;
        lastShovelDiagnosticSession = 0L;
        lastShovelDiagnosticCorrelation = 0L;
        lastShovelOwnerLong = 0L;
        lastShovelDispatchTick = Long.MIN_VALUE;
        ShovelWireProbeCapture capture = shovelWireProbeCapture;
        if (capture != null) {
            capture.clear();
        }
    }

    /**
     * Lookups are keyed on game tick, tool kind and diagnostic session. A miss draws a new
     * correlation id and reruns findTarget; a hit returns the stored result, including a stored
     * null, so repeated calls in one tick cost no raycasts.
     */
    private static SculptTarget targetForTick(Minecraft mc, boolean shovel) {
        if (mc.level == null) {
            return null;
        }
        long tick = mc.level.getGameTime();
        long diagnosticSession = diagnosticSession(mc.player);
        if (cachedTargetTick != tick || cachedTargetShovel != shovel
                || cachedTargetSession != diagnosticSession) {
            cachedTargetSession = diagnosticSession;
            cachedTargetCorrelation = diagnosticCorrelation(shovel, diagnosticSession);
            cachedTarget = findTarget(mc, shovel, diagnosticSession, cachedTargetCorrelation);
            cachedTargetTick = tick;
            cachedTargetShovel = shovel;
        }
        return cachedTarget;
    }

    /**
     * Picks the block to sculpt. In surface-nets mode it tries snow, then the precise mesh hit,
     * then server hint, physical fallback and ray scan in turn, and a nearer vanilla collider can
     * veto snow or mesh picks. In vanilla mode only the crosshair block is considered.
     */
    private static SculptTarget findTarget(
            Minecraft mc, boolean shovel, long diagnosticSession, long diagnosticCorrelation) {
        Level level = mc.level;
        Player player = mc.player;
        if (level == null || player == null) {
            return null;
        }
        if (diagnosticCorrelation != 0L) {
            traceTarget(diagnosticSession, diagnosticCorrelation, "begin",
                    "tick=" + level.getGameTime() + ";tool=" + (shovel ? "shovel" : "pickaxe"));
        }

        // Only a real block hit under the crosshair counts; any other hit result leaves vanillaHit
        // null.
        BlockHitResult vanillaHit = mc.hitResult instanceof BlockHitResult bhr
                && bhr.getType() == HitResult.Type.BLOCK
                ? bhr : null;
        // Fresh structural snow under the crosshair is only taken into account if the held tool
        // can sculpt it.
        boolean freshStructuralSnow = vanillaHit != null
                && SurfaceExcavationTargets.isFreshStructuralSnowBlock(level, vanillaHit.getBlockPos())
                && canSculpt(level, vanillaHit.getBlockPos(), shovel);
        if (SmoothTerrainManager.isSurfaceNetsMode()) {
            Vec3 eyePos = player.getEyePosition(1.0F);
            Vec3 lookVec = player.getLookAngle();
            // Reach for manual sculpting is derived from the player's block interaction range.
            double reach = SurfaceNetRaycaster.manualSculptReach(player.blockInteractionRange());
            // Tier raycast for this tool family; cacheReady reports whether the collision cache
            // could answer.
            SurfaceNetCollisionCache.CachedTierSelection cachedPreciseTier = SurfaceNetRaycaster.raycastClientToolTier(
                    level, eyePos, lookVec, reach, toolFamily(shovel), diagnosticSession, diagnosticCorrelation);
            SurfaceNetCollisionCache.TierSelection preciseTier = cachedPreciseTier.tier();
            SurfaceNetRaycaster.Hit preciseHit = SurfaceNetRaycaster.selectToolHit(preciseTier);
            // Only shovels scan for snow overlay; for a pickaxe snowTarget starts null.
            SculptTarget snowTarget = shovel
                    ? findSurfaceNetTargetAlongRay(
                    level, eyePos, lookVec, true, reach, true,
                    diagnosticSession, diagnosticCorrelation)
                    : null;
            if (diagnosticCorrelation != 0L) {
                traceTarget(diagnosticSession, diagnosticCorrelation, "tier",
                        "cacheReady=" + cachedPreciseTier.cacheReady()
                                + ";surface=" + preciseTier.surfaceHit()
                                + ";front=" + preciseTier.frontDistance()
                                + ";matching=" + (preciseHit == null ? "none" : preciseHit.pos())
                                + ";snow=" + (snowTarget == null ? "none" : snowTarget.pos()));
            }
            // Crosshair snow replaces the scanned snow when nothing was scanned, when both are the
            // same block, or when it is at least as close. For example, scanned snow at 3.2 blocks
            // and crosshair snow at 3.0 selects the crosshair snow.
            if (freshStructuralSnow) {
                SculptTarget vanillaSnow = targetFromVanillaHit(vanillaHit, diagnosticCorrelation);
                if (snowTarget == null || snowTarget.pos().equals(vanillaSnow.pos())
                        || targetDistance(eyePos, vanillaSnow) <= targetDistance(eyePos, snowTarget)) {
                    snowTarget = vanillaSnow;
                }
            }

            if (snowTarget != null) {
                // Snow wins unless the terrain surface lies in front of it; a nearer
                // vanilla collider still blocks the selection.
                double snowDistance = targetDistance(eyePos, snowTarget);
                boolean terrainPrecedesSnow = SurfaceNetRaycaster.surfaceTierPrecedes(
                        preciseTier, snowDistance);
                // Terrain lies in front of the snow but offers no hit for this tool, so nothing is
                // selected rather than reaching through to the snow behind it.
                if (terrainPrecedesSnow && preciseHit == null) {
                    return null;
                }
                SculptTarget selectedTarget = terrainPrecedesSnow ? targetFromPreciseHit(preciseHit, diagnosticCorrelation) : snowTarget;
                double selectedDistance = terrainPrecedesSnow ? preciseHit.distance() : snowDistance;
                boolean selectedSnow = !terrainPrecedesSnow;
                // A crosshair hit on the very snow block being selected is the selection itself
                // and must not be tested as an occluder.
                boolean vanillaHitOwnsSelectedSnow = selectedSnow
                        && vanillaHit != null
                        && vanillaHit.getBlockPos().equals(selectedTarget.pos())
                        && SurfaceExcavationTargets.isStructuralSnowMaterial(level, vanillaHit.getBlockPos());
                if (vanillaHit != null && !vanillaHitOwnsSelectedSnow) {
                    if (vanillaHitOccludesCandidate(
                            level, eyePos, vanillaHit, preciseTier, selectedDistance)) {
                        return null;
                    }
                }
                if (selectedSnow) {
                    if (diagnosticCorrelation != 0L) {
                        traceTarget(diagnosticSession, diagnosticCorrelation, "snow_selected",
                                "owner=" + selectedTarget.pos() + ";distance=" + selectedDistance);
                    }
                    return selectedTarget;
                }
                return selectedTarget;
            }
            if (preciseHit != null) {
                // The precise mesh hit is used unless a nearer vanilla collider occludes it.
                if (vanillaHit != null
                        && vanillaHitOccludesCandidate(
                        level, eyePos, vanillaHit, preciseTier, preciseHit.distance())) {
                    return null;
                }
                return targetFromPreciseHit(preciseHit, diagnosticCorrelation);
            }
            // The tier result decides whether the fallback paths below may run at all.
            if (!SurfaceNetRaycaster.mayUseLegacyFallback(preciseTier)) {
                return null;
            }
            // When allowed, the crosshair outline is sent unchanged as the target.
            if (vanillaHit != null
                    && SurfaceNetRaycaster.mayRequestServerAuthoritativeCarrierHint(
                    level, eyePos, vanillaHit.getBlockPos(), reach, cachedPreciseTier.cacheReady())) {
                if (diagnosticCorrelation != 0L) {
                    traceTarget(diagnosticSession, diagnosticCorrelation, "server_authoritative_hint",
                            "outline=" + vanillaHit.getBlockPos() + ";reach=" + reach);
                }
                return targetFromVanillaHit(vanillaHit, diagnosticCorrelation);
            }
            // An outline that is not a physical surface source is not sculpted.
            if (vanillaHit != null
                    && !SurfaceNetDensityField.isPhysicalSurfaceSource(
                    level, vanillaHit.getBlockPos(), level.getBlockState(vanillaHit.getBlockPos()))) {
                return null;
            }
            // Next fallback: the raycaster resolves a physical hit from the crosshair outline and
            // look ray for this tool.
            SurfaceNetRaycaster.Hit physicalFallback =
                    SurfaceNetRaycaster.resolveClientVanillaPhysicalFallback(
                            level, player, eyePos, lookVec, vanillaHit, reach, toolFamily(shovel));
            if (diagnosticCorrelation != 0L) {
                traceTarget(diagnosticSession, diagnosticCorrelation, "physical_fallback",
                        "outline=" + (vanillaHit == null ? "none" : vanillaHit.getBlockPos())
                                + ";result=" + (physicalFallback == null
                                ? "none" : physicalFallback.pos()));
            }
            if (physicalFallback != null) {
                return targetFromPreciseHit(physicalFallback, diagnosticCorrelation);
            }

            // Last resort: scan the surface-net cells along the ray.
            SculptTarget surfaceTarget = findSurfaceNetTargetAlongRay(
                    level, eyePos, lookVec, shovel, reach, false,
                    diagnosticSession, diagnosticCorrelation);
            if (surfaceTarget != null) {
                return surfaceTarget;
            }
            return null;
        }

        // Vanilla mode: only physical surface sources (or fresh structural snow) are targeted.
        if (vanillaHit != null && !freshStructuralSnow
                && !SurfaceNetDensityField.isPhysicalSurfaceSource(
                level, vanillaHit.getBlockPos(), level.getBlockState(vanillaHit.getBlockPos()))) {
            return null;
        }

        if (freshStructuralSnow) {
            return targetFromVanillaHit(vanillaHit, diagnosticCorrelation);
        }
        if (vanillaHit == null) return null;
        BlockPos pos = vanillaHit.getBlockPos();
        if (!canSculpt(level, pos, shovel)) return null;
        return targetFromVanillaHit(vanillaHit, diagnosticCorrelation);
    }

    private static SculptTarget targetFromPreciseHit(SurfaceNetRaycaster.Hit hit, long diagnosticCorrelation) {
        return new SculptTarget(
                hit.pos(), hit.face(), hit.hitU(), hit.hitV(), hit.hitPos(), hit.normal(),
                diagnosticCorrelation);
    }

    /**
     * Classifies the crosshair block from level state and measures eye-to-hit distance, then
     * defers the verdict to the pure classifier below.
     */
    private static boolean vanillaHitOccludesCandidate(
            Level level, Vec3 eyePos, BlockHitResult vanillaHit,
            SurfaceNetCollisionCache.TierSelection exactTier, double candidateDistance) {
        BlockPos colliderPos = vanillaHit.getBlockPos();
        BlockState colliderState = level.getBlockState(colliderPos);
        boolean physicalSurfaceSource =
                SurfaceNetDensityField.isPhysicalSurfaceSource(level, colliderPos, colliderState);
        boolean surfaceCollisionBlock = SurfaceNetTerrainCollision.isSurfaceCollisionBlock(
                level, colliderPos, colliderState);
        return classifiedVanillaColliderOccludesCandidate(
                physicalSurfaceSource,
                surfaceCollisionBlock,
                exactTier,
                colliderPos,
                eyePos.distanceTo(vanillaHit.getLocation()),
                candidateDistance);
    }

    /**
     * Decides whether a vanilla collider blocks a candidate. Physical surface sources never block.
     * Surface collision blocks block unless they prop up the exact tier hit, whatever the
     * distances. Invalid distances always block. Otherwise the collider blocks only if it is
     * nearer by more than the epsilon: collider 1.5 vs candidate 2.0 blocks, collider 2.0 vs
     * candidate 2.00005 does not.
     */
    static boolean classifiedVanillaColliderOccludesCandidate(
            boolean physicalSurfaceSource,
            boolean surfaceCollisionBlock,
            SurfaceNetCollisionCache.TierSelection exactTier,
            BlockPos colliderPos,
            double colliderDistance,
            double candidateDistance) {
        if (physicalSurfaceSource) {
            // Physical surface sources are the objects being selected and never occlude.
            return false;
        }
        if (surfaceCollisionBlock) {
            return !surfaceCollisionProxyMatchesTier(exactTier, colliderPos);
        }
        if (!Double.isFinite(colliderDistance) || colliderDistance < 0.0
                || !Double.isFinite(candidateDistance) || candidateDistance < 0.0) {
            return true;
        }
        return colliderDistance < candidateDistance
                && Math.abs(colliderDistance - candidateDistance) > CLIENT_OCCLUSION_TIER_EPSILON;
    }

    /**
     * A surface collision proxy matches the tier when the block below it is the
     * exact hit's owner or one of its contributors.
     */
    static boolean surfaceCollisionProxyMatchesTier(
            SurfaceNetCollisionCache.TierSelection tier, BlockPos proxyPos) {
        // No surface hit or no matching hit means the proxy cannot be confirmed, and the caller
        // then treats it as occluding.
        if (tier == null
                || !tier.surfaceHit()
                || proxyPos == null
                || tier.matchingHit() == null) {
            return false;
        }
        // The support is the block directly below the proxy.
        BlockPos support = proxyPos.below();
        SurfaceNetCollisionCache.RayHit exact = tier.matchingHit();
        if (support.equals(exact.ownerPos())) return true;
        for (BlockPos contributor : exact.contributors()) {
            if (support.equals(contributor)) return true;
        }
        return false;
    }

    /**
     * The normal is the unit vector of the hit face, and UV comes from the exact hit location on
     * that face.
     */
    private static SculptTarget targetFromVanillaHit(BlockHitResult hit, long diagnosticCorrelation) {
        BlockPos pos = hit.getBlockPos();
        Direction face = hit.getDirection();
        float[] uv = computeHitUV(pos, face, hit.getLocation());
        return new SculptTarget(pos, face, uv[0], uv[1], hit.getLocation(), Vec3.atLowerCornerOf(face.getNormal()), diagnosticCorrelation);
    }

    /**
     * Per-thread scratch objects reused by every scan to avoid allocation; each scan clears the
     * visited set and resets the memo before use.
     */
    private static final ThreadLocal<LongVisitSet> FALLBACK_VISITED =
            ThreadLocal.withInitial(() -> new LongVisitSet(1024));
    private static final ThreadLocal<BlockPos.MutableBlockPos> FALLBACK_SCAN_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    private static final ThreadLocal<LongBoolMemo> FALLBACK_TARGET_MEMO =
            ThreadLocal.withInitial(() -> new LongBoolMemo(2048));
    private static final ThreadLocal<BlockPos.MutableBlockPos> FALLBACK_RAY_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    // Walks the ray block by block (3D DDA) and raycasts the surface-net mesh in the
    // 3x3x3 neighbourhood of each cell. Diagnostic counters are only kept for traced
    // requests.
    private static SculptTarget findSurfaceNetTargetAlongRay(
            Level level, Vec3 eyePos, Vec3 lookVec, boolean shovel, double reach,
            boolean structuralSnowOnly, long diagnosticSession, long diagnosticCorrelation) {
        // Non-finite or non-positive reach yields no target.
        if (!Double.isFinite(reach) || reach <= 0.0D) {
            return null;
        }
        double dx = lookVec.x;
        double dy = lookVec.y;
        double dz = lookVec.z;
        double squaredLength = dx * dx + dy * dy + dz * dz;
        if (squaredLength < 1.0E-12D) {
            return null;
        }
        // Normalised only when the squared length is off by more than 1e-6, so ray parameter t
        // equals distance in blocks and can be compared with reach.
        if (java.lang.Math.abs(squaredLength - 1.0D) > 1.0E-6D) {
            double inverseLength = 1.0D / java.lang.Math.sqrt(squaredLength);
            dx *= inverseLength;
            dy *= inverseLength;
            dz *= inverseLength;
        }
        Vec3 rayDirection = new Vec3(dx, dy, dz);

        int cellX = floorToInt(eyePos.x);
        int cellY = floorToInt(eyePos.y);
        int cellZ = floorToInt(eyePos.z);
        // Step is the cell direction per axis; 0 marks an axis the ray never crosses.
        int stepX = dx > 0.0D ? 1 : dx < 0.0D ? -1 : 0;
        int stepY = dy > 0.0D ? 1 : dy < 0.0D ? -1 : 0;
        int stepZ = dz > 0.0D ? 1 : dz < 0.0D ? -1 : 0;

        // Distance along the ray needed to cross one whole cell on each axis. For example, dx =
        // 0.5 gives 2.0, and an unused axis gives infinity so it is never chosen.
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : java.lang.Math.abs(1.0D / dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : java.lang.Math.abs(1.0D / dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : java.lang.Math.abs(1.0D / dz);
        double tMaxX = firstBoundaryT(eyePos.x, dx, stepX);
        double tMaxY = firstBoundaryT(eyePos.y, dy, stepY);
        double tMaxZ = firstBoundaryT(eyePos.z, dz, stepZ);

        SurfaceNetsRaycast.HitResult bestHit = null;
        BlockPos bestPos = null;
        float[] bestUv = null;
        // Neighbourhoods of consecutive cells overlap (a step along one axis shares 18 of 27
        // cells), so the visited set makes each cell get at most one mesh raycast per scan.
        LongVisitSet visited = FALLBACK_VISITED.get();
        visited.clear();
        LongBoolMemo targetMemo = FALLBACK_TARGET_MEMO.get();
        targetMemo.reset();
        BlockPos.MutableBlockPos candidate = FALLBACK_RAY_POS.get();
        double travelled = 0.0D;
        int diagVisitedCells = 0;
        int diagCandidateCells = 0;
        int diagMeshRaycasts = 0;
        // travelled is the ray distance at which the current cell was entered, so the walk stops
        // once a cell starts beyond reach. A nonzero direction guarantees a finite step on at
        // least one axis, so travelled keeps growing.
        while (travelled <= reach) {
            for (int neighborhoodX = -1; neighborhoodX <= 1; neighborhoodX++) {
                int x = cellX + neighborhoodX;
                for (int neighborhoodY = -1; neighborhoodY <= 1; neighborhoodY++) {
                    int y = cellY + neighborhoodY;
                    for (int neighborhoodZ = -1; neighborhoodZ <= 1; neighborhoodZ++) {
                        int z = cellZ + neighborhoodZ;
                        long key = BlockPos.asLong(x, y, z);
                        if (!visited.add(key)) {
                            continue;
                        }
                        if (diagnosticCorrelation != 0L) {
                            diagVisitedCells++;
                        }
                        candidate.set(x, y, z);
                        // Cheap material check first; the mesh raycast runs only near something
                        // this tool could sculpt.
                        if (!hasPotentialSculptTargetAround(level, candidate, shovel, structuralSnowOnly)) {
                            continue;
                        }
                        if (diagnosticCorrelation != 0L) {
                            diagCandidateCells++;
                        }
                        if (diagnosticCorrelation != 0L) {
                            diagMeshRaycasts++;
                        }
                        SurfaceNetsRaycast.HitResult hit = structuralSnowOnly
                                ? SurfaceNetsRaycast.raycastSnowOverlay(level, candidate, eyePos, rayDirection)
                                : SurfaceNetsRaycast.raycastSurfaceNets(level, candidate, eyePos, rayDirection);
                        // Mesh hits past reach are dropped even though their cell was inside the
                        // walk.
                        if (hit == null || hit.distance() > reach) {
                            continue;
                        }
                        // Only strictly nearer hits replace the best one, so on equal distance the
                        // first found wins.
                        if (bestHit != null && hit.distance() >= bestHit.distance()) {
                            continue;
                        }
                        // A hit whose owner block cannot be sculpted is skipped and does not block
                        // farther hits.
                        BlockPos targetPos = resolveSurfaceNetTargetBlock(level, candidate, hit, shovel);
                        if (targetPos == null) {
                            continue;
                        }
                        bestHit = hit;
                        bestPos = targetPos;
                        bestUv = computeHitUV(targetPos, hit.faceDir(), hit.hitPos());
                    }
                }
            }
            // Step along the axis whose next boundary is closest; on ties X is taken before Y and
            // Y before Z.
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                cellX += stepX;
                travelled = tMaxX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                cellY += stepY;
                travelled = tMaxY;
                tMaxY += tDeltaY;
            } else {
                cellZ += stepZ;
                travelled = tMaxZ;
                tMaxZ += tDeltaZ;
            }
        }
        // bestPos and bestUv are always set together with bestHit, so they are non-null here.
        SculptTarget result = bestHit == null
                ? null
                : new SculptTarget(bestPos, bestHit.faceDir(), bestUv[0], bestUv[1], bestHit.hitPos(), bestHit.normal(),
                diagnosticCorrelation);
        if (diagnosticCorrelation != 0L) {
            traceTarget(diagnosticSession, diagnosticCorrelation,
                    structuralSnowOnly ? "snow_scan" : "legacy_scan",
                    "visited=" + diagVisitedCells + ";candidates=" + diagCandidateCells
                            + ";meshRays=" + diagMeshRaycasts
                            + ";result=" + (result == null ? "none" : result.pos())
                            + ";distance=" + (bestHit == null ? "none" : bestHit.distance()));
        }
        return result;
    }

    /**
     * Floors a double without Math.floor: 2.7 truncates to 2, and -0.5 truncates to 0, which is
     * above the value, so 1 is subtracted to give -1.
     */
    private static int floorToInt(double value) {
        int truncated = (int)value;
        return value < truncated ? truncated - 1 : truncated;
    }

    /**
     * Ray distance to the first cell boundary on one axis. For example, origin 3.25 with delta 0.5
     * gives (4 - 3.25) / 0.5 = 1.5 when stepping up and 0.25 / 0.5 = 0.5 when stepping down; an
     * origin exactly on a boundary stepping down gives 0.
     */
    private static double firstBoundaryT(double origin, double delta, int step) {
        if (step == 0) {
            return Double.POSITIVE_INFINITY;
        }
        double voxelMin = java.lang.Math.floor(origin);
        // Ray distance to the first cell boundary crossed on this axis.
        double firstDistance = step > 0 ? voxelMin + 1.0D - origin : origin - voxelMin;
        return firstDistance / java.lang.Math.abs(delta);
    }

    // Returns whether any block in the 3x3x3 neighbourhood can be sculpted with the
    // active tool; results are memoised for the current scan.
    private static boolean hasPotentialSculptTargetAround(
            Level level, BlockPos center, boolean shovel, boolean structuralSnowOnly) {
        // In snow-only mode only the centre cell is checked, and only a shovel qualifies.
        if (structuralSnowOnly) {
            return shovel && SurfaceExcavationTargets.isStructuralSnowMaterial(level, center);
        }
        BlockPos.MutableBlockPos pos = FALLBACK_SCAN_POS.get();
        LongBoolMemo memo = FALLBACK_TARGET_MEMO.get();
        int cx = center.getX();
        int cy = center.getY();
        int cz = center.getZ();
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int x = cx + dx;
                    int y = cy + dy;
                    int z = cz + dz;
                    long key = BlockPos.asLong(x, y, z);
                    // The memo is shared across all calls of one scan, so overlapping
                    // neighbourhoods reuse earlier canSculpt answers. A negative slot from find is
                    // the encoded insert position that store expects.
                    int slot = memo.find(key);
                    boolean sculptable;
                    if (slot >= 0) {
                        sculptable = memo.valueAt(slot);
                    } else {
                        pos.set(x, y, z);
                        sculptable = canSculpt(level, pos, shovel);
                        memo.store(slot, key, sculptable);
                    }
                    if (sculptable) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Snow overlay hits target the mesh cell itself; other hits resolve to the
    // dominant material owner of the hit cell, which must be sculptable.
    private static BlockPos resolveSurfaceNetTargetBlock(
            Level level, BlockPos meshCell, SurfaceNetsRaycast.HitResult hit, boolean shovel) {
        // Snow overlay hits are owned by the mesh cell itself and only a shovel may take them.
        if (hit.snowOverlay()) {
            return shovel && SurfaceExcavationTargets.isStructuralSnowMaterial(level, meshCell)
                    ? meshCell.immutable()
                    : null;
        }
        // Other hits name a sub-cell offset from the mesh cell; the block dominating that
        // position's material is the owner, which must also be sculptable.
        BlockPos owner = SurfaceExcavationTargets.dominantMaterialOwner(
                level, meshCell.getX() + hit.cellX(), meshCell.getY() + hit.cellY(), meshCell.getZ() + hit.cellZ());
        return owner != null && canSculpt(level, owner, shovel) ? owner : null;
    }

    private static boolean canSculpt(Level level, BlockPos pos, boolean shovel) {
        return SurfaceExcavationTargets.canTarget(level, pos, toolFamily(shovel));
    }

    private static SurfaceExcavationTargets.ToolFamily toolFamily(boolean shovel) {
        return shovel ? SurfaceExcavationTargets.ToolFamily.SHOVEL : SurfaceExcavationTargets.ToolFamily.PICKAXE;
    }

    private static double targetDistance(Vec3 eyePos, SculptTarget target) {
        return eyePos.distanceTo(target.hitPos());
    }

    /**
     * 0 when diagnostics are inactive or this player is not tracked; 0 then disables every trace
     * and correlation below.
     */
    private static long diagnosticSession(Player player) {
        if (player == null || !SurfaceDiagnosticApi.isActive() || !SurfaceDiagnosticApi.tracks(player.getUUID())) {
            return 0L;
        }
        return SurfaceDiagnosticApi.currentSessionId();
    }

    private static long diagnosticCorrelation(boolean shovel, long diagnosticSession) {
        if (diagnosticSession == 0L) {
            return 0L;
        }
        return SurfaceDiagnosticApi.nextCorrelationIdForSession(diagnosticSession);
    }

    /**
     * Events are dropped once the session has ended or been replaced since the id was taken, so
     * stale lookups never log into a new session.
     */
    private static void traceTarget(long diagnosticSession, long correlation, String phase, String details) {
        if (diagnosticSession == 0L || correlation == 0L || !SurfaceDiagnosticApi.isActive()
                || SurfaceDiagnosticApi.currentSessionId() != diagnosticSession) {
            return;
        }
        SurfaceDiagnosticApi.eventForSession(diagnosticSession, "client_target", phase, correlation, details);
    }

    /**
     * Open-addressing map from block key to boolean. Slots count as empty unless their stamp
     * equals the current generation, so reset is O(1). Capacity is rounded up to a power of two,
     * so 2048 stays 2048 and 1000 would become 1024, letting the mask replace a modulo.
     */
    private static final class LongBoolMemo {
        private final long[] keys;
        private final int[] stamps;
        private final boolean[] values;
        private final int mask;
        private int generation = 1;

        LongBoolMemo(int capacity) {
            int size = 1;
            while (size < capacity) {
                size <<= 1;
            }
            keys = new long[size];
            stamps = new int[size];
            values = new boolean[size];
            mask = size - 1;
        }

        /**
         * Advancing the generation invalidates every slot; when the counter wraps to 0 the stamps
         * are zeroed so old stamps cannot match generation 1 again.
         */
        void reset() {
            generation++;
            if (generation == 0) {
                java.util.Arrays.fill(stamps, 0);
                generation = 1;
            }
        }

        /**
         * Linear probing from the mixed hash. It returns the slot index when the key is present,
         * otherwise the bitwise complement of the first empty slot. For example, empty slot 5 is
         * returned as -6.
         */
        int find(long key) {
            int slot = LongVisitSet.mix(key) & mask;
            while (stamps[slot] == generation) {
                if (keys[slot] == key) {
                    return slot;
                }
                slot = (slot + 1) & mask;
            }
            return ~slot;
        }

        boolean valueAt(int slot) {
            return values[slot];
        }

        /**
         * Expects the complemented value returned by a failed find, undone here to recover the
         * slot.
         */
        void store(int insertSlot, long key, boolean value) {
            int slot = ~insertSlot;
            stamps[slot] = generation;
            keys[slot] = key;
            values[slot] = value;
        }
    }

    /**
     * Maps the hit's position inside the block to UV on the hit face, mirroring axes per face. UP
     * at local (0.25, 1, 0.75) gives (0.25, 0.75), and NORTH at local x 0.25, y 0.6 gives (0.75,
     * 0.4). Both values are clamped to 0..1.
     */
    private static float[] computeHitUV(BlockPos pos, Direction face, Vec3 hitVec) {
        float localX = (float)(hitVec.x - pos.getX());
        float localY = (float)(hitVec.y - pos.getY());
        float localZ = (float)(hitVec.z - pos.getZ());

        float u;
        float v;
        switch (face) {
            case UP -> {
                u = localX;
                v = localZ;
            }
            case DOWN -> {
                u = localX;
                v = 1.0F - localZ;
            }
            case NORTH -> {
                u = 1.0F - localX;
                v = 1.0F - localY;
            }
            case SOUTH -> {
                u = localX;
                v = 1.0F - localY;
            }
            case EAST -> {
                u = 1.0F - localZ;
                v = 1.0F - localY;
            }
            case WEST -> {
                u = localZ;
                v = 1.0F - localY;
            }
            default -> {
                u = 0.5F;
                v = 0.5F;
            }
        }
        return new float[]{clamp01(u), clamp01(v)};
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Fixed-capacity open-addressing set of block keys. Advancing the generation
     * clears it without reallocating.
     */
    private static final class LongVisitSet {
        private final long[] keys;
        private final int[] stamps;
        private final int mask;
        private int generation = 1;

        LongVisitSet(int capacity) {
            int size = 1;
            while (size < capacity) {
                size <<= 1;
            }
            keys = new long[size];
            stamps = new int[size];
            mask = size - 1;
        }

        void clear() {
            generation++;
            if (generation == 0) {
                java.util.Arrays.fill(stamps, 0);
                generation = 1;
            }
        }

        /**
         * Returns true and inserts when the key is new in this generation, and false when it is
         * already present.
         */
        boolean add(long key) {
            int slot = mix(key) & mask;
            while (stamps[slot] == generation) {
                if (keys[slot] == key) {
                    return false;
                }
                slot = (slot + 1) & mask;
            }
            stamps[slot] = generation;
            keys[slot] = key;
            return true;
        }

        /**
         * Scrambles all 64 bits of the key so neighbouring packed block positions land on
         * spread-out slots; the low 32 bits are returned and then masked by the caller.
         */
        static int mix(long key) {
            key ^= key >>> 33;
            key *= 0xff51afd7ed558ccdL;
            key ^= key >>> 33;
            key *= 0xc4ceb9fe1a85ec53L;
            key ^= key >>> 33;
            return (int)key;
        }
    }

    /**
     * Floats are stored as raw IEEE bits, so probes compare exactly what was sent bit for bit,
     * including negative zero and NaN payloads. sendSequence counts captures since the last clear.
     */
    public record ShovelWireSnapshot(
            long ownerLong, int faceOrdinal, int hitURawBits, int hitVRawBits,
            int relativeHitXRawBits, int relativeHitYRawBits, int relativeHitZRawBits,
            int normalXRawBits, int normalYRawBits, int normalZRawBits,
            long dispatchTick, long diagnosticSession, long diagnosticCorrelation,
            long sendSequence) {}

    /**
     * Mutable holder for the last sent shovel packet; available guards every read.
     */
    private static final class ShovelWireProbeCapture {
        private boolean available;
        private long ownerLong;
        private int faceOrdinal;
        private int hitURawBits;
        private int hitVRawBits;
        private int relativeHitXRawBits;
        private int relativeHitYRawBits;
        private int relativeHitZRawBits;
        private int normalXRawBits;
        private int normalYRawBits;
        private int normalZRawBits;
        private long dispatchTick;
        private long diagnosticSession;
        private long diagnosticCorrelation;
        private long sendSequence;

        private void capture(ShovelHitPacket packet, long tick) {
            // A packet without position or face clears the capture instead of storing partial
            // data.
            if (packet == null || packet.pos() == null || packet.face() == null) {
                clear();
                return;
            }
            ownerLong = packet.pos().asLong();
            faceOrdinal = packet.face().ordinal();
            hitURawBits = java.lang.Float.floatToRawIntBits(packet.hitU());
            hitVRawBits = java.lang.Float.floatToRawIntBits(packet.hitV());
            relativeHitXRawBits = java.lang.Float.floatToRawIntBits(packet.relativeHitX());
            relativeHitYRawBits = java.lang.Float.floatToRawIntBits(packet.relativeHitY());
            relativeHitZRawBits = java.lang.Float.floatToRawIntBits(packet.relativeHitZ());
            normalXRawBits = java.lang.Float.floatToRawIntBits(packet.normalX());
            normalYRawBits = java.lang.Float.floatToRawIntBits(packet.normalY());
            normalZRawBits = java.lang.Float.floatToRawIntBits(packet.normalZ());
            dispatchTick = tick;
            diagnosticSession = packet.diagnosticSession();
            diagnosticCorrelation = packet.diagnosticCorrelation();
            // The sequence starts from 0 after a clear, so the first capture is 1; incrementExact
            // throws on overflow rather than wrapping.
            sendSequence = java.lang.Math.incrementExact(sendSequence);
            available = true;
        }

        private ShovelWireSnapshot snapshot() {
            return !available ? null : new ShovelWireSnapshot(
                    ownerLong, faceOrdinal, hitURawBits, hitVRawBits,
                    relativeHitXRawBits, relativeHitYRawBits, relativeHitZRawBits,
                    normalXRawBits, normalYRawBits, normalZRawBits,
                    dispatchTick, diagnosticSession, diagnosticCorrelation, sendSequence);
        }

        /**
         * Only available and the sequence are reset; the other fields stay but cannot be read
         * while available is false.
         */
        private void clear() {
            available = false;
            sendSequence = 0L;
        }
    }

    /**
     * One chosen hit: owner block, face, face UV, world hit position, surface normal and
     * correlation id, where 0 means untraced.
     */
    private record SculptTarget(BlockPos pos, Direction face, float hitU, float hitV,
                                Vec3 hitPos, Vec3 normal, long correlation) {}
}
