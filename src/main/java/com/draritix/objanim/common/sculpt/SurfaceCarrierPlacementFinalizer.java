/*
 * Lets a block item replace a sculpted carrier block that still holds a small mass tail, without
 * losing that mass. begin pushes a per-thread frame, and only the outermost frame builds a
 * Session: it checks the carrier, snapshots it and reserves the tail mass in the player's
 * pending-delivery ledger. canBeReplaced consults the top frame's Session, which checks the live
 * block against what it captured. finish picks commit, rollback or cancel from the placement
 * result and the block left at the position, and close pops the frame. Calls must come as begin,
 * finish, close on one thread, innermost scope first.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.ModAttachments;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ownership boundary for replacing a sculpted carrier whose remaining scalar tail is small.
 *
 * <p>{@link #begin(UseOnContext)} reserves the exact {@code remaining + harvest remainder}
 * mass and snapshots the source; {@link #canBeReplaced} authorizes only that carrier while the
 * scope is open. {@link #finish} commits the reservation after a verified placement, or
 * restores the source and the used stack. If the source cannot be restored, the mass is
 * reserved again and delivered to the player.
 */
public final class SurfaceCarrierPlacementFinalizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(SurfaceCarrierPlacementFinalizer.class);
    /**
     * Top of a per-thread stack of frames linked through Frame.previous; canBeReplaced and
     * requireCurrent only ever look at this top frame.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    /**
     * Upper bound for the remaining mass alone; the harvest remainder is added on top, so an
     * accepted tail can exceed this (the self-test reaches 5_324 units).
     */
    static final int MAX_REPLACEABLE_REMAINING_MASS_UNITS = 3_277;

    private SurfaceCarrierPlacementFinalizer() {}

    /**
     * Every call pushes a frame and returns a scope, even when no session could be prepared, so
     * callers can always pair it with finish and close.
     */
    public static Scope begin(UseOnContext context) {
        Frame previous = ACTIVE.get();
        Frame frame = new Frame(previous);
        ACTIVE.set(frame);
        Scope scope = new Scope(frame);
        // A nested begin keeps a null session, so inside it canBeReplaced only admits empty
        // volumes.
        if (previous != null) return scope;
        try {
            frame.session = prepare(context);
        } catch (RuntimeException rejectedPreflight) {
            LOGGER.error("Surface carrier placement preflight failed closed", rejectedPreflight);
        }
        return scope;
    }

    /**
     * The scope must be the current top frame and not closed; without a session the result passes
     * through unchanged.
     */
    public static InteractionResult finish(Scope scope, InteractionResult result) {
        requireCurrent(scope);
        if (scope.finished) throw new IllegalStateException("Placement scope finished twice");
        InteractionResult completed = result;
        if (scope.frame.session != null) completed = scope.frame.session.finish(result);
        // Set only after the session returns, so if session.finish throws the scope is not marked
        // finished.
        scope.finished = true;
        return completed;
    }

    /**
     * Closes the scope, cancelling any reservation that is still open, and restores the
     * enclosing frame.
     */
    public static void close(Scope scope) {
        // Null or already-closed scopes are ignored so close can sit in a finally block; closing a
        // scope that is not on top still throws.
        if (scope == null || scope.closed) return;
        requireCurrent(scope);
        try {
            if (scope.frame.session != null) scope.frame.session.cancelIfActive();
        } finally {
            scope.closed = true;
            // The outermost close removes the thread-local entry instead of leaving an empty value
            // on the thread.
            if (scope.frame.previous == null) ACTIVE.remove();
            else ACTIVE.set(scope.frame.previous);
        }
    }

    /** Whether a sculpted carrier may be replaced: empty volumes always, tails only inside an open scope. */
    public static boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        if (state == null || context == null) return false;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Only block entities that own a sculpt volume can be replaced here; any other block at
        // the clicked position is refused.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof SculptVolumeOwner owner)) return false;
        if (SurfaceZeroCarrierRetirement.isBuildablyEmpty(owner.getSculptVolume())) return true;
        Frame frame = ACTIVE.get();
        return frame != null && frame.session != null
                && frame.session.authorize(state, context, blockEntity, owner);
    }

    /**
     * On the server side the session also needs a ServerLevel, a ServerPlayer in that same level
     * and a call from the server thread; client-side calls go straight to prepareAt.
     */
    private static Session prepare(UseOnContext context) {
        if (context == null || context.getPlayer() == null
                || !(context.getItemInHand().getItem() instanceof BlockItem placedItem)) return null;
        Level level = context.getLevel();
        Player player = context.getPlayer();
        if (!level.isClientSide && (!(level instanceof ServerLevel serverLevel)
                || !(player instanceof ServerPlayer serverPlayer)
                || serverPlayer.level() != serverLevel
                || serverPlayer.getServer() == null
                || !serverPlayer.getServer().isSameThread())) return null;
        return prepareAt(context, placedItem, context.getClickedPos().immutable());
    }

    /**
     * The carrier is read twice, before and after the snapshot, so the session keeps the view
     * taken once the snapshot exists; either read failing drops the session.
     */
    private static Session prepareAt(UseOnContext context, BlockItem placedItem, BlockPos pos) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        CarrierView initial = basicTail(level, pos, player);
        if (initial == null) return null;
        BlockSnapshot rollback = null;
        // Only server levels get a rollback snapshot, so on the client restoreSourceAndItem always
        // reports failure.
        if (level instanceof ServerLevel serverLevel) {
            try {
                rollback = BlockSnapshot.create(serverLevel.dimension(), serverLevel, pos, 3);
            } catch (RuntimeException snapshotFailure) {
                return null;
            }
        }
        CarrierView carrier = basicTail(level, pos, player);
        if (carrier == null) return null;
        ItemStack usedStack = context.getItemInHand();
        InteractionHand hand = context.getHand();
        // One entry, material id to total tail mass; the same map is later used for covers, commit
        // and any emergency reservation.
        Map<ResourceLocation, Long> exactMass = Map.of(carrier.materialId,
                carrier.totalMassUnits);
        PendingFragmentDeliveryLedger ledger = null;
        PendingFragmentDeliveryLedger.Reservation reservation = null;
        ServerPlayer serverPlayer = player instanceof ServerPlayer value ? value : null;
        // Only server players reserve mass; a client session has no ledger or reservation, and its
        // finish returns the result untouched.
        if (serverPlayer != null) {
            ledger = serverPlayer.getData(ModAttachments.PENDING_FRAGMENT_DELIVERY);
            reservation = ledger.reserve(exactMass).orElse(null);
            if (reservation == null) {
                // A refused reservation drops the ledger attachment again if it is empty.
                cleanupEmptyLedger(serverPlayer, ledger);
                return null;
            }
        }
        return new Session(level, player, serverPlayer, pos, placedItem.getBlock(), usedStack, hand,
                carrier, rollback, ledger, reservation, exactMass);
    }

    /**
     * Accepts two carrier kinds, each needing its matching block and block entity, and returns
     * null for an unloaded chunk, any other block or a tail the policy refuses.
     */
    private static CarrierView basicTail(Level level, BlockPos pos, Player player) {
        if (level == null || pos == null || player == null || !level.hasChunkAt(pos)) return null;
        BlockState carrierState = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        boolean snow = carrierState.getBlock() instanceof SnowSculptedBlock;
        final SculptVolumeOwner owner;
        final BlockState materialState;
        final long epoch;
        if (carrierState.getBlock() instanceof SculptedBlock && blockEntity instanceof SculptedBlockEntity sculpted) {
            owner = sculpted;
            materialState = sculpted.getOriginalState();
            epoch = sculpted.getVolumeEpoch();
        } else if (carrierState.getBlock() instanceof ShovelSculptedBlock && blockEntity instanceof ShovelSculptedBlockEntity shovel) {
            owner = shovel;
            materialState = shovel.getOriginalState();
            epoch = shovel.getVolumeEpoch();
            // A shovel carrier counts as snow when its overlay flag is set, even if its block is
            // not a snow block.
            snow |= shovel.isSnowOverlay();
        } else {
            return null;
        }
        SculptVolumeField volume = owner.getSculptVolume();
        SculptVolumeField.TransactionalSnapshot snapshot = volume == null ? null : volume.transactionalSnapshot();
        boolean canonicalMaterial = materialState != null
                && SurfaceMaterialFragment.hasCanonicalBlockItem(materialState.getBlock());
        // The ownership journal is only consulted on the server; client reads treat the source as
        // unlocked.
        boolean ownershipLocked = level instanceof ServerLevel serverLevel
                && SculptDetachedOwnershipJournal.ownsSource(serverLevel, pos);
        if (snapshot == null || !tailPolicy(snapshot.active(), snapshot.remainingMassUnits(),
                snapshot.harvestRemainderUnits(), canonicalMaterial, snow, ownershipLocked)) return null;
        long totalMass = exactTailMass(snapshot.remainingMassUnits(), snapshot.harvestRemainderUnits());
        // materialState is non-null here because tailPolicy refuses a false canonicalMaterial,
        // which a null material state produces.
        ResourceLocation materialId = BuiltInRegistries.BLOCK.getKey(materialState.getBlock());
        if (materialId == null || totalMass <= 0L) return null;
        return new CarrierView(carrierState, blockEntity, owner, volume, materialState, epoch,
                snapshot, materialId, totalMass);
    }

    /**
     * Example: active, canonical, not snow, not locked, remaining 3_277 and remainder 0 gives a
     * positive sum and passes; remaining 3_278 fails the bound; 0 and 0 fails because the sum is
     * zero.
     */
    static boolean tailPolicy(boolean active, int remainingMassUnits, int harvestRemainderUnits,
            boolean canonicalMaterial, boolean snowCarrier, boolean fullWalOwned) {
        if (!active || !canonicalMaterial || snowCarrier || fullWalOwned
                || remainingMassUnits < 0 || remainingMassUnits > MAX_REPLACEABLE_REMAINING_MASS_UNITS
                || harvestRemainderUnits < 0 || harvestRemainderUnits >= SculptVolumeField.FRAGMENT_MASS_UNITS) {
            return false;
        }
        return exactTailMass(remainingMassUnits, harvestRemainderUnits) > 0L;
    }

    /**
     * Returns -1 for any negative input; both values are widened to long before adding so the sum
     * cannot overflow int, e.g. 1_700 and 347 give 2_047.
     */
    static long exactTailMass(int remainingMassUnits, int harvestRemainderUnits) {
        return remainingMassUnits < 0 || harvestRemainderUnits < 0
                ? -1L : (long) remainingMassUnits + (long) harvestRemainderUnits;
    }

    /**
     * Only an authorized session whose source is gone can commit or roll back: commit needs a
     * consumed action and the expected block, anything else rolls back. An intact source or no
     * authorization cancels the reservation.
     */
    static Completion completionPolicy(boolean consumesAction, boolean authorized,
            boolean sourceStillExact, boolean expectedPlacement) {
        if (authorized && !sourceStillExact) {
            return consumesAction && expectedPlacement
                    ? Completion.COMMIT : Completion.ROLLBACK;
        }
        return Completion.CANCEL;
    }

    /**
     * Guards against finishing or closing a scope from another thread, an outer scope while a
     * nested one is open, or one already closed.
     */
    private static void requireCurrent(Scope scope) {
        if (scope == null || scope.closed || ACTIVE.get() != scope.frame) {
            throw new IllegalStateException("Foreign or closed placement scope");
        }
    }

    /**
     * Removes the attachment only if it is empty and is still the very ledger instance given, so a
     * ledger attached since then is left alone.
     */
    private static void cleanupEmptyLedger(ServerPlayer player, PendingFragmentDeliveryLedger ledger) {
        if (player != null && ledger != null && ledger.isEmpty()
                && player.hasData(ModAttachments.PENDING_FRAGMENT_DELIVERY)
                && player.getData(ModAttachments.PENDING_FRAGMENT_DELIVERY) == ledger) {
            player.removeData(ModAttachments.PENDING_FRAGMENT_DELIVERY);
        }
    }

    /**
     * Handle returned by begin; finished and closed guard finish and close against repeat calls.
     */
    public static final class Scope {
        private final Frame frame;
        private boolean finished;
        private boolean closed;

        private Scope(Frame frame) {
            this.frame = frame;
        }
    }

    /**
     * Stack node whose session is null unless this was the outermost frame and preparation
     * succeeded.
     */
    private static final class Frame {
        private final Frame previous;
        private Session session;

        private Frame(Frame previous) {
            this.previous = previous;
        }
    }

    /**
     * One placement attempt; done is set by commit, cancel or emergency delivery, after which
     * authorize refuses and finish and cancelIfActive do nothing.
     */
    private static final class Session {
        private final Level level;
        private final Player player;
        private final ServerPlayer serverPlayer;
        private final BlockPos pos;
        private final Block placedBlock;
        private final ItemStack usedStack;
        /**
         * A copy taken up front, since the live stack can be changed by the placement; rollback
         * puts a copy of it back in the hand.
         */
        private final ItemStack itemBefore;
        private final InteractionHand hand;
        private final CarrierView carrier;
        private final BlockSnapshot rollback;
        private final PendingFragmentDeliveryLedger ledger;
        private PendingFragmentDeliveryLedger.Reservation reservation;
        private final Map<ResourceLocation, Long> exactMass;
        private boolean authorized;
        private boolean done;

        private Session(Level level, Player player, ServerPlayer serverPlayer, BlockPos pos,
                Block placedBlock, ItemStack usedStack, InteractionHand hand, CarrierView carrier,
                BlockSnapshot rollback, PendingFragmentDeliveryLedger ledger,
                PendingFragmentDeliveryLedger.Reservation reservation, Map<ResourceLocation, Long> exactMass) {
            this.level = level;
            this.player = player;
            this.serverPlayer = serverPlayer;
            this.pos = pos;
            this.placedBlock = placedBlock;
            this.usedStack = usedStack;
            this.itemBefore = usedStack.copy();
            this.hand = hand;
            this.carrier = carrier;
            this.rollback = rollback;
            this.ledger = ledger;
            this.reservation = reservation;
            this.exactMass = exactMass;
        }

        /**
         * Grants replacement only when the placement matches everything captured: level, player,
         * position, the very stack, the block state passed in and live, block entity, owner and
         * volume identity, metadata and unchanged transaction state.
         */
        private boolean authorize(BlockState state, BlockPlaceContext context,
                BlockEntity blockEntity, SculptVolumeOwner owner) {
            if (done || context.getLevel() != level || context.getPlayer() != player
                    || !pos.equals(context.getClickedPos())
                    || context.getItemInHand() != usedStack
                    || !carrier.carrierState.equals(state)
                    || !carrier.carrierState.equals(level.getBlockState(pos))
                    || blockEntity != carrier.blockEntity || owner != carrier.owner
                    || owner.getSculptVolume() != carrier.volume
                    || !sameMetadata(blockEntity)
                    || !carrier.snapshot.sameTransactionState(carrier.volume.transactionalSnapshot())) {
                return false;
            }
            if (level instanceof ServerLevel serverLevel
                    && SculptDetachedOwnershipJournal.ownsSource(serverLevel, pos)) return false;
            // Recorded for finish, which cannot commit or roll back without it.
            authorized = true;
            return true;
        }

        private InteractionResult finish(InteractionResult result) {
            if (done || serverPlayer == null) return result;
            boolean sourceStillExact = sameRestoredSource();
            // The placement counts as expected when the action was consumed, the placed block now
            // stands at the position and the old carrier block entity is gone.
            boolean expectedPlacement = result != null && result.consumesAction()
                    && level.getBlockState(pos).is(placedBlock)
                    && level.getBlockEntity(pos) != carrier.blockEntity;
            Completion completion = completionPolicy(result != null && result.consumesAction(),
                    authorized, sourceStillExact, expectedPlacement);
            if (completion == Completion.CANCEL) {
                cancelIfActive();
                return result;
            }
            if (completion == Completion.ROLLBACK) {
                return recoverSourceOrEscrow(result, "unexpected post-placement state");
            }
            // A reservation that no longer covers the exact mass, or refuses to commit, is handled
            // like an unexpected state.
            if (!reservation.covers(exactMass) || !reservation.commit(exactMass)) {
                return recoverSourceOrEscrow(result, "reserved ledger commit rejected");
            }
            // Marked done before delivery, so a delivery failure leaves the committed mass in the
            // ledger instead of cancelling it.
            done = true;
            reservation = null;
            deliverCommittedMass();
            return result;
        }


        /**
         * Restoring the source and item returns FAIL and releases the reservation; otherwise the
         * tail mass is moved to the player through a new reservation, and if that cannot commit an
         * exception is thrown.
         */
        private InteractionResult recoverSourceOrEscrow(InteractionResult result, String reason) {
            if (restoreSourceAndItem()) {
                cancelIfActive();
                LOGGER.error("Rolled back SurfaceNet placement at {}: {}", pos, reason);
                return InteractionResult.FAIL;
            }
            // The source could not be restored, so hand the exact tail mass to the player
            // through a fresh reservation.
            cancelIfActive();
            PendingFragmentDeliveryLedger emergencyLedger = serverPlayer.getData(
                    ModAttachments.PENDING_FRAGMENT_DELIVERY);
            PendingFragmentDeliveryLedger.Reservation emergency = emergencyLedger.reserve(exactMass).orElse(null);
            if (emergency == null || !emergency.covers(exactMass) || !emergency.commit(exactMass)) {
                // A partly made emergency reservation is cancelled before throwing so it does not
                // stay in the ledger.
                if (emergency != null && emergency.isActive()) emergency.cancel();
                cleanupEmptyLedger(serverPlayer, emergencyLedger);
                throw new IllegalStateException("Could not preserve SurfaceNet placement mass at " + pos);
            }
            done = true;
            LOGGER.error("Re-homed SurfaceNet tail mass after failed placement rollback at {}: {}",
                    pos, reason);
            try {
                PendingFragmentDeliveryService.deliverThenCompact(serverPlayer);
            } catch (RuntimeException deliveryFailure) {
                LOGGER.error("Deferred emergency SurfaceNet fragment delivery for {}",
                        serverPlayer.getGameProfile().getName(), deliveryFailure);
            }
            cleanupEmptyLedger(serverPlayer, emergencyLedger);
            return result;
        }

        /**
         * Restore counts only if the snapshot reports success and the rebuilt source matches the
         * captured persistent state; restoringBlockSnapshots is set for the restore and put back
         * afterwards.
         */
        private boolean restoreSourceAndItem() {
            if (!(level instanceof ServerLevel serverLevel) || rollback == null) return false;
            boolean previousRestoring = serverLevel.restoringBlockSnapshots;
            boolean restored;
            try {
                serverLevel.restoringBlockSnapshots = true;
                restored = rollback.restore(Block.UPDATE_ALL);
            } catch (RuntimeException restoreFailure) {
                restored = false;
            } finally {
                serverLevel.restoringBlockSnapshots = previousRestoring;
            }
            if (!restored || !sameRestoredSource()) return false;
            // A fresh copy goes into the hand so itemBefore itself is never handed out.
            serverPlayer.setItemInHand(hand, itemBefore.copy());
            PendingFragmentDeliveryService.syncInventoryMenus(serverPlayer);
            return true;
        }

        /**
         * Compares the persistent snapshot rather than the transactional one, since a restored
         * volume is a different object from the captured one.
         */
        private boolean sameRestoredSource() {
            if (!carrier.carrierState.equals(level.getBlockState(pos))) return false;
            BlockEntity live = level.getBlockEntity(pos);
            if (!(live instanceof SculptVolumeOwner owner) || !sameMetadata(live)) return false;
            SculptVolumeField volume = owner.getSculptVolume();
            return volume != null && carrier.snapshot.persistentSnapshot()
                    .samePersistentState(volume.persistentSnapshot());
        }

        /**
         * A shovel carrier with a snow overlay never matches, in line with tailPolicy refusing
         * snow carriers.
         */
        private boolean sameMetadata(BlockEntity blockEntity) {
            if (blockEntity instanceof SculptedBlockEntity sculpted) {
                return carrier.materialState.equals(sculpted.getOriginalState())
                        && carrier.epoch == sculpted.getVolumeEpoch();
            }
            if (blockEntity instanceof ShovelSculptedBlockEntity shovel) {
                return !shovel.isSnowOverlay()
                        && carrier.materialState.equals(shovel.getOriginalState())
                        && carrier.epoch == shovel.getVolumeEpoch();
            }
            return false;
        }

        /**
         * A delivery failure is only logged; the committed mass stays pending in the ledger.
         */
        private void deliverCommittedMass() {
            try {
                PendingFragmentDeliveryService.deliverThenCompact(serverPlayer);
            } catch (RuntimeException deliveryFailure) {
                LOGGER.error("Deferred SurfaceNet placement fragment delivery for {}",
                        serverPlayer.getGameProfile().getName(), deliveryFailure);
            }
            cleanupEmptyLedger(serverPlayer, ledger);
        }

        /**
         * done is set even when the cancel call reports failure, so the cancel is never retried.
         */
        private void cancelIfActive() {
            if (done) return;
            if (reservation != null && reservation.isActive() && !reservation.cancel()) {
                LOGGER.error("Could not cancel SurfaceNet placement mass reservation at {}", pos);
            }
            reservation = null;
            done = true;
            cleanupEmptyLedger(serverPlayer, ledger);
        }
    }

    /**
     * Carrier state captured by basicTail; authorize and the restore checks compare the live block
     * against it.
     */
    private record CarrierView(BlockState carrierState, BlockEntity blockEntity,
            SculptVolumeOwner owner, SculptVolumeField volume, BlockState materialState, long epoch,
            SculptVolumeField.TransactionalSnapshot snapshot, ResourceLocation materialId,
            long totalMassUnits) {}

    enum Completion { CANCEL, COMMIT, ROLLBACK }
}
