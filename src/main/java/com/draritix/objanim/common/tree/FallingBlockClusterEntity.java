package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FallingBlockClusterEntity extends Entity {

    /**
     * A completed sweep stores the index revision it was computed against.
     */
    private record PortableSweepCompleted(PortableSweepKey key, long indexRevision, PortablePoseSweep staticResult) {}

    private static final class PortableSweepProgress {
        final PortableSweepKey key;
        final PortableSweepAccumulator accumulator = new PortableSweepAccumulator();
        ObjCollisionSpatialIndex.RigidCollisionScanCursor cursor = ObjCollisionSpatialIndex.RigidCollisionScanCursor.start();
        boolean terrainComplete;

        PortableSweepProgress(PortableSweepKey key) {
            this.key = key;
        }

        /**
         * The key is kept; only the scan cursor, terrain flag and accumulated results restart.
         */
        void restart() {
            cursor = ObjCollisionSpatialIndex.RigidCollisionScanCursor.start();
            terrainComplete = false;
            accumulator.reset();
        }
    }

    private enum HeavyRollPlanState {
        NO_ROLL,
        WAITING,
        PLANNED
    }

    private enum ImpactBreakState {
        ALREADY_RESOLVED,
        DEFERRED,
        RESOLVED,
        SPLIT
    }

    private transient float indexedFromY = Float.NaN;
    private transient float indexedTopY = Float.NaN;
    private transient long indexedRevision = -1L;
    private transient double indexedX = Double.NaN;
    private transient double indexedY = Double.NaN;
    private transient double indexedZ = Double.NaN;
    private transient int indexedRoleKey = -1;
    private static final String NBT_ACTIVE_NOTCH = "TreeActiveNotch";
    private static final String NBT_VRRW_MESH_SIGNATURE = "VrrwMeshSignature";
    private static final String NBT_MESH_REVISION = "TreeMeshRevision";
    private static final String NBT_COLLISION_REVISION = "TreeCollisionRevision";
    private static final String NBT_FALL_AROUND_X = "FallAroundX";
    private static final String NBT_FALL_TICKS = "FallDurationTicks";
    private static final String NBT_FALL_PIVOT_X = "FallPivotX";
    private static final String NBT_FALL_PIVOT_Y = "FallPivotY";
    private static final String NBT_FALL_PIVOT_Z = "FallPivotZ";
    private static final String NBT_LANDING_START_X = "DetachedLandingStartX";
    private static final String NBT_LANDING_START_Y = "DetachedLandingStartY";
    private static final String NBT_LANDING_START_Z = "DetachedLandingStartZ";
    private static final String NBT_LANDING_TARGET_X = "DetachedLandingTargetX";
    private static final String NBT_LANDING_TARGET_Y = "DetachedLandingTargetY";
    private static final String NBT_LANDING_TARGET_Z = "DetachedLandingTargetZ";
    private static final String NBT_LANDING_START_AGE = "DetachedLandingStartAge";
    private static final String NBT_LANDING_DURATION = "DetachedLandingDuration";
    private static final String NBT_LANDING_RETRY_AT = "DetachedLandingRetryAt";
    private static final String NBT_HINGE_RETRY_AT = "TreeHingeContactRetryAt";
    private static final String NBT_CONTACT_COMPONENT = "TreeContactComponent";
    private static final String NBT_CONTACT_X = "TreeContactX";
    private static final String NBT_CONTACT_Y = "TreeContactY";
    private static final String NBT_CONTACT_Z = "TreeContactZ";
    private static final String NBT_CONTACT_NORMAL_X = "TreeContactNormalX";
    private static final String NBT_CONTACT_NORMAL_Y = "TreeContactNormalY";
    private static final String NBT_CONTACT_NORMAL_Z = "TreeContactNormalZ";
    private static final String NBT_CONTACT_VALID = "TreeContactValid";
    private static final String NBT_CONTACT_TREE_SOURCE = "TreeContactTreeSource";
    private static final byte CONTACT_SOURCE_NONE = 0;
    private static final byte CONTACT_SOURCE_STANDING_TREE = 1;
    private static final byte CONTACT_SOURCE_FELLED_TREE = 2;
    private static final String NBT_SLOPE_ROLL_RETRY_AT = "TreeSlopeRollRetryAt";
    private static final String NBT_PORTABLE_POSE_READY = "TreePortablePoseReady";
    private static final String NBT_PORTABLE_ROOT_OFFSET_X = "TreePortableRootOffsetX";
    private static final String NBT_PORTABLE_ROOT_OFFSET_Y = "TreePortableRootOffsetY";
    private static final String NBT_PORTABLE_ROOT_OFFSET_Z = "TreePortableRootOffsetZ";
    private static final String NBT_PORTABLE_BASE_ANGLE = "TreePortableBaseFallAngle";
    private static final double PORTABLE_COLLISION_EPSILON = 1.0E-4D;
    private static final int LANDING_SUPPORT_GRID = 6;
    private static final int LANDING_RETRY_TICKS = 20;
    private static final int MAX_SLOPE_ROLL_SWEEP_STEPS = 16;
    private static final double MAX_SLOPE_ROLL_DISTANCE = 8.0D;
    private static final double MAX_SLOPE_ROLL_ROTATIONS = 2.0D;
    private static final double SLOPE_ROLL_RESISTANCE = 0.045D;
    private static final double SLOPE_ROLL_SWEEP_STRIDE = 0.3D;
    private static final double SLOPE_ROLL_CONTACT_EPSILON = 1.0E-4D;
    private static final int MAX_HINGE_SWEEP_SEGMENTS = 6143;
    private static final int MAX_HINGE_SWEEP_BATCHES = 127;
    private static final double RETAINED_SPLIT_SUPPORT_GAP = 0.2D;
    private static final double MIN_IMPACT_BREAK_SCORE = 1.1D;
    private static final EntityDataAccessor<CompoundTag> DATA =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_X =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Y =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Z =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private transient TreePortableDropMotion.State portableMotion;
    private transient float portablePreviousAngleX;
    private transient float portablePreviousAngleY;
    private transient float portablePreviousAngleZ;
    private transient float portableClientAngleX;
    private transient float portableClientAngleY;
    private transient float portableClientAngleZ;
    private transient boolean portableClientPosePrimed;
    private transient long clientMovingDataEpoch;
    private transient TreePieceLifecycle.ClientMovingPoseStamp clientMovingPoseStamp;
    private transient TreeBoundaryRetryPolicy.State portableBoundaryRetry = TreeBoundaryRetryPolicy.ready();
    private transient FelledTrunkCollisionMesh.Section portableTickSection;
    private transient boolean portableSectionResolved;
    private transient long portableSectionRevision = Long.MIN_VALUE;
    private transient long portableSectionSignature;
    private transient int portableSectionVariant;
    private transient float portableSectionFrom = Float.NaN;
    private transient float portableSectionTop = Float.NaN;
    private transient String portableSectionWood = "";
    private transient boolean movingTreeCollisionInitialized;
    private transient TreeRigidInitializationQueue.Registration movingTreeCollisionRegistration;
    private long movingTreeCollisionRetryAt;
    private int movingTreeCollisionRetryCount;
    private boolean movingTreeCollisionPermanentlyQuarantined;
    private transient boolean persistedZeroAngleRootRecoveryPending;
    private transient TreeBoundaryRetryPolicy.State persistedZeroAngleRootRecoveryRetry =
            TreeBoundaryRetryPolicy.ready();
    private final transient ObjCollisionInstance[] portableCcdPoseScratch = new ObjCollisionInstance[17];
    private final transient ArrayList<ObjCollisionSpatialIndex.RigidCollisionCandidate> portableDenseCandidateScratch =
            new ArrayList<>(16);
    private final transient PortableSweepAccumulator portableMovingPeerAccumulator =
            new PortableSweepAccumulator();
    private transient PortableSweepProgress portableSweepProgress;
    private transient PortableSweepCompleted portableSweepCompleted;
    private transient long portableDenseBudgetTick = Long.MIN_VALUE;
    private transient int portableDenseHandleVisitsThisTick;
    private transient int portableExactBvhRaysThisTick;
    private transient int portableMovingPeerHandleVisitsThisTick;
    private transient int portableMovingPeerBvhRaysThisTick;
    private transient boolean portableDensePageAdmittedThisTick;
    private transient TreeDiagnosticTrace.State treeDiagnosticTrace;
    public static final int SETTLE_TICKS = 40;

    @Nullable TreeDiagnosticTrace.State diagnosticTraceState() {
        return treeDiagnosticTrace;
    }

    void installDiagnosticTraceState(@Nullable TreeDiagnosticTrace.State state) {
        treeDiagnosticTrace = state;
    }

    public FallingBlockClusterEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Vanilla movement and collision are skipped; position and pose are driven by this class.
        this.noPhysics = true;
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide()) {
            // Collision initialization goes through the shared queue instead of indexing here.
            TreeRigidInitializationQueue.request(this);
        }
    }

    public void init(CompoundTag data) {
        // Re-initializing discards any in-progress sweep, pending stump recovery and age, so stale
        // state does not carry over to the new data.
        clearPortableSweepProgress();
        persistedZeroAngleRootRecoveryPending = false;
        persistedZeroAngleRootRecoveryRetry = TreeBoundaryRetryPolicy.ready();
        this.entityData.set(DATA, data);
        this.entityData.set(AGE, 0);
    }

    public CompoundTag getDataTag() {
        return this.entityData.get(DATA);
    }

    public int getAgeTicks() {
        return this.entityData.get(AGE);
    }

    public Vec3 getLandingVisualOffset(float partialTick) {
        CompoundTag data = getDataTag();
        // A ready portable pose places the piece through the rigid pose instead, so no landing
        // offset is added.
        if (data != null && data.getBoolean(NBT_PORTABLE_POSE_READY)) return Vec3.ZERO;
        final Vec3 desired;
        if (hasLandingPlan(data)) {
            int startAge = data.getInt(NBT_LANDING_START_AGE);
            // The duration is clamped to at least 1, so a missing or zero duration cannot divide
            // by zero.
            int duration = Math.max(1, data.getInt(NBT_LANDING_DURATION));
            // A settled piece is always drawn at its landing target. Before startAge the progress
            // clamps to 0, and after the end it clamps to 1.
            double progress = isSettled()
                    ? 1.0D
                    : Math.max(0.0D, Math.min(1.0D, (getAgeTicks() + partialTick - startAge) / duration));
            // Squaring the progress gives an ease-in that accelerates toward the target. For
            // example, startAge 10, duration 20, age 20 and partialTick 0.5 give progress (30.5 -
            // 10) / 20 = 1.025, clamped to 1. At age 15 with partialTick 0, progress is 0.25 and
            // eased is 0.0625.
            double eased = progress * progress;
            desired = new Vec3(
                    lerp(data.getDouble(NBT_LANDING_START_X), data.getDouble(NBT_LANDING_TARGET_X), eased),
                    lerp(data.getDouble(NBT_LANDING_START_Y), data.getDouble(NBT_LANDING_TARGET_Y), eased),
                    lerp(data.getDouble(NBT_LANDING_START_Z), data.getDouble(NBT_LANDING_TARGET_Z), eased));
        } else if (TreeSlopeRollPose.present(data) && !TreePieceLifecycle.needsLanding(data)) {
            desired = TreeSlopeRollPose.position(data, getAgeTicks(), partialTick);
        } else {
            return Vec3.ZERO;
        }
        // Offset from the interpolated entity position to the desired visual position.
        Vec3 renderedOrigin = getPosition(partialTick);
        return desired.subtract(renderedOrigin);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA, new CompoundTag());
        builder.define(AGE, 0);
        builder.define(PORTABLE_ANGLE_X, 0.0F);
        builder.define(PORTABLE_ANGLE_Y, 0.0F);
        builder.define(PORTABLE_ANGLE_Z, 0.0F);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (!level().isClientSide()) return;
        boolean dataSync = DATA.equals(key);
        boolean portableAngleSync = PORTABLE_ANGLE_X.equals(key)
                || PORTABLE_ANGLE_Y.equals(key)
                || PORTABLE_ANGLE_Z.equals(key);
        if (dataSync) {
            // The epoch wraps from Long.MAX_VALUE back to 1, not to 0 or a negative, so after the
            // first DATA sync it is never 0 again. Each DATA sync also drops the cached pose
            // stamp, so the next moving-pose refresh cannot reuse a stamp taken against older
            // data.
            clientMovingDataEpoch = clientMovingDataEpoch == Long.MAX_VALUE
                    ? 1L
                    : clientMovingDataEpoch + 1L;
            clientMovingPoseStamp = null;
        }
        // A DATA sync or a portable angle sync can invalidate the cached collision for a settled
        // piece that has a rigid pose.
        if (TreePieceLifecycle.shouldInvalidateSettledPortablePoseOnSync(
                dataSync || portableAngleSync,
                isSettled(),
                hasPortableRigidPose()
        )) {
            invalidateCollisionCaches();
        }
    }

    @Override
    public void tick() {
        super.tick();
        int age = this.entityData.get(AGE);
        int roleKey = desiredCollisionRoleKey();
        if (!level().isClientSide()) {
            treeDiagnosticTrace = TreeDiagnosticTrace.beginTick(this, treeDiagnosticTrace);
            // A true result means recovery consumed this tick, so decay and motion are skipped.
            if (persistedZeroAngleRootRecoveryPending
                    && tickPersistedOwnStumpZeroAngleRootRecovery()) {
                return;
            }
            // Motion stays frozen until the initialization queue allows it.
            if (requiresMovingTreeCollisionInitialization()
                    && !TreeRigidInitializationQueue.allowsMotion(this)) {
                TreeDiagnosticTrace.Gate gate = movingTreeCollisionPermanentlyQuarantined
                        ? TreeDiagnosticTrace.Gate.INIT_PERMANENT_QUARANTINE
                        : movingTreeCollisionRetryAt > level().getGameTime()
                                ? TreeDiagnosticTrace.Gate.INIT_RETRY
                                : TreeDiagnosticTrace.Gate.INIT_PENDING;
                treeDiagnosticTrace = TreeDiagnosticTrace.gate(
                        this,
                        treeDiagnosticTrace,
                        gate,
                        -1,
                        -1,
                        -1,
                        -1,
                        movingTreeCollisionRetryCount
                );
                TreeMovingBudget.release(this);
                return;
            }
            treeDiagnosticTrace =
                    TreeDiagnosticTrace.clearInitializationGate(this, treeDiagnosticTrace);
            CompoundTag data = getDataTag();
            boolean portable = TreePieceLifecycle.isPortableDrop(data);
            // Portable pieces decay from the time they became a drop; older
            // portables without the stamp get it from this tick.
            final long decayedSince;
            final long decayLifetime;
            if (portable) {
                // NBT tag type 4 is a long. The stamp is at least 1, so a stamped value is never
                // 0. The tag is copied and republished rather than edited, so the synced tag is
                // not changed in place.
                if (!data.contains("TreePortableSince", 4)) {
                    CompoundTag stamped = data.copy();
                    stamped.putLong(
                            "TreePortableSince",
                            Math.max(1L, level().getGameTime())
                    );
                    publishData(stamped, false, false);
                    data = stamped;
                }
                decayedSince = data.getLong("TreePortableSince");
                // Both paths use the same lifetime of 120000 ticks, which is 100 minutes at 20
                // ticks per second. A non-portable piece with a null tag decays from time 0.
                decayLifetime = 120000L;
            } else {
                decayedSince = data == null ? 0L : data.getLong("FelledAt");
                decayLifetime = 120000L;
            }
            if (TreeDecay.isRotten(level().getGameTime(), decayedSince, decayLifetime)) {
                discard();
                return;
            }
        }
        // Free rigid motion replaces the hinge, landing and roll logic below for both client and
        // server.
        if (TreePieceLifecycle.usesFreeRigidMotion(getDataTag())) {
            if (level().isClientSide()) tickPortableClientPose();
            else tickPortableDrop();
            return;
        }

        // Normalize the explicit motion state before advancing the fall.
        if (!level().isClientSide()) ensureExplicitMotionState(age);

        CompoundTag motionData = getDataTag();
        int fallDuration = hingeMotionTicks(motionData);
        if (!isSettled()) {
            if (age < fallDuration) {
                if (level().isClientSide()
                        && !TreePieceLifecycle.hingeContactPlanned(motionData)) {
                    // The client waits for the server's synchronized contact plan
                    // before advancing the hinge.
                    refreshClientMovingTreeCollisionPose();
                    return;
                }
                if (!level().isClientSide()
                        && !TreePieceLifecycle.hingeContactPlanned(motionData)) {
                    planHingeContact(age);
                    motionData = getDataTag();
                    // If planning produced no contact plan, AGE is not advanced, so planning is
                    // tried again on the next tick. The fall duration is read again after a plan
                    // exists because the plan can change it.
                    if (!TreePieceLifecycle.hingeContactPlanned(motionData)) return;
                    fallDuration = hingeMotionTicks(motionData);
                }
                entityData.set(AGE, age + 1);
                if (!level().isClientSide()) refreshMovingTreeCollisionPose();
            } else if (TreePieceLifecycle.needsLanding(motionData)) {
                if (!hasLandingPlan(motionData)) {
                    if (!level().isClientSide()) planDetachedLanding(age);
                } else {
                    // AGE advances until the landing end, and only the server finishes the
                    // landing.
                    int landingEnd = landingEndAge(motionData, age);
                    if (age < landingEnd) {
                        entityData.set(AGE, age + 1);
                        if (!level().isClientSide()) refreshMovingTreeCollisionPose();
                    } else if (!level().isClientSide()) {
                        finishDetachedLanding(motionData, age, roleKey);
                    }
                }
            } else if (TreeSlopeRollPose.present(motionData)) {
                int rollEnd = TreeSlopeRollPose.endAge(motionData, age);
                if (age < rollEnd) {
                    entityData.set(AGE, age + 1);
                    if (!level().isClientSide()) refreshMovingTreeCollisionPose();
                } else if (!level().isClientSide()) {
                    finishHeavySlopeRoll(motionData, age, roleKey);
                }
            } else if (!level().isClientSide()) {
                // Order matters here. DEFERRED or SPLIT ends the tick before any hinge release. A
                // completed hinge may then hand off to rigid motion. RESOLVED ends the tick
                // without settling. Only when no heavy roll is planned or pending does the piece
                // settle.
                ImpactBreakState impact = resolveImpactBreakOnce();
                if (impact == ImpactBreakState.DEFERRED
                        || impact == ImpactBreakState.SPLIT) return;
                motionData = getDataTag();
                if (TreePieceLifecycle.shouldReleaseAfterHinge(motionData)
                        && releaseCompletedHingeToRigid(motionData)) return;
                if (impact == ImpactBreakState.RESOLVED) return;
                HeavyRollPlanState roll = planHeavySlopeRollOnce(age);
                if (roll != HeavyRollPlanState.NO_ROLL) return;
                markSettled(age, roleKey);
            }
        } else if (indexedFromY != getSectionFrom() || indexedTopY != getTopY()
                || indexedRevision != collisionRevision() || indexedRoleKey != roleKey
                || indexedX != getX() || indexedY != getY() || indexedZ != getZ()) {
            // Settled: reindex whenever the indexed shape or position is stale.
            indexCollision(roleKey);
        }

        // While unsettled, the client refreshes its moving collision pose on every tick that
        // reaches this point.
        if (level().isClientSide() && !isSettled()) refreshClientMovingTreeCollisionPose();
    }

    /**
     * Retries the persisted own-stump probe under the retry policy. Returns true
     * when this tick is consumed (waiting or recovered), false when the normal
     * tick should continue.
     */
    private boolean tickPersistedOwnStumpZeroAngleRootRecovery() {
        CompoundTag source = getDataTag();
        // When the data no longer describes a persisted own-stump zero-angle root, recovery is
        // marked finished and the normal tick continues.
        if (!TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(source)) {
            persistedZeroAngleRootRecoveryPending = false;
            persistedZeroAngleRootRecoveryRetry = TreeBoundaryRetryPolicy.resolved();
            return false;
        }
        TreeBoundaryRetryPolicy.Attempt attempt = TreeBoundaryRetryPolicy.tick(
                persistedZeroAngleRootRecoveryRetry, false);
        persistedZeroAngleRootRecoveryRetry = attempt.state();
        // When the retry policy does not allow an attempt on this tick, the whole tick is consumed
        // and the moving budget is released.
        if (!attempt.retryCollision()) {
            TreeMovingBudget.release(this);
            return true;
        }

        PersistedRecoveryProbe probe = probePersistedRecoveryStump(source);
        if (probe.state()
                == TreePieceLifecycle.PersistedRecoveryProbeState.WAIT_FOR_LOAD) {
            // The stump area is not loaded yet. The policy is set to unloaded, and the recovery
            // stays pending for a later tick.
            persistedZeroAngleRootRecoveryRetry = TreeBoundaryRetryPolicy.unloaded();
            TreeMovingBudget.release(this);
            return true;
        }
        // Every probe result other than WAIT_FOR_LOAD ends the recovery. Pending is cleared before
        // the apply step, so a failed apply does not cause another probe.
        persistedZeroAngleRootRecoveryPending = false;
        persistedZeroAngleRootRecoveryRetry = TreeBoundaryRetryPolicy.resolved();
        if (probe.state()
                == TreePieceLifecycle.PersistedRecoveryProbeState.PROVEN_NO_MATCH) {
            return false;
        }
        return applyPersistedOwnStumpZeroAngleRootRecovery(
                source,
                probe.stumpRoot()
        );
    }

    private boolean applyPersistedOwnStumpZeroAngleRootRecovery(
            CompoundTag source,
            @Nullable BlockPos stumpRoot
    ) {
        // With no stump root, or when the data cannot be rearmed, the normal tick continues.
        // Recovery is already marked finished at this point.
        if (stumpRoot == null) return false;
        CompoundTag recovered =
                TreePieceLifecycle.rearmPersistedOwnStumpZeroAngleRoot(source);
        if (recovered == null) return false;

        // Portable motion, boundary retry, velocity and all three angle sets are reset before the
        // recovered data is published. The synced, previous and client angles are all reset, so
        // none of them carries the old pose into the restarted fall.
        TreeMovingBudget.release(this);
        // Reset all portable motion and pose state before republishing the data.
        portableMotion = null;
        portableBoundaryRetry = TreeBoundaryRetryPolicy.ready();
        setDeltaMovement(Vec3.ZERO);
        entityData.set(PORTABLE_ANGLE_X, 0.0F);
        entityData.set(PORTABLE_ANGLE_Y, 0.0F);
        entityData.set(PORTABLE_ANGLE_Z, 0.0F);
        portablePreviousAngleX = 0.0F;
        portablePreviousAngleY = 0.0F;
        portablePreviousAngleZ = 0.0F;
        portableClientAngleX = 0.0F;
        portableClientAngleY = 0.0F;
        portableClientAngleZ = 0.0F;
        portableClientPosePrimed = false;
        entityData.set(AGE, 0);
        publishData(recovered, false, true);
        // The position is set to the stump root block's integer corner after publishing. The
        // entity is then queued for collision initialization again, because the recovered data
        // describes a new fall.
        setPos(stumpRoot.getX(), stumpRoot.getY(), stumpRoot.getZ());
        TreeRigidInitializationQueue.request(this);
        return true;
    }

    private record PersistedRecoveryProbe(
            TreePieceLifecycle.PersistedRecoveryProbeState state,
            @Nullable BlockPos stumpRoot
    ) {
        @Nullable
        public BlockPos stumpRoot() {
            return stumpRoot;
        }
    }

}
