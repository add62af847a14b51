package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.block.CutStumpBlockEntity;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh.Section.ContactSample;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionOverlap;
import com.draritix.objanim.common.collision.ObjCollisionPoseRebase;
import com.draritix.objanim.common.collision.ObjCollisionRaycaster;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import com.draritix.objanim.common.collision.ObjMeshComponents;
import com.draritix.objanim.common.collision.TreeComponentConnectivity;
import com.draritix.objanim.common.config.CollisionSettings;
import com.draritix.objanim.common.config.TreeCutConfig;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Tree piece that falls as one entity. Once the piece uses free rigid motion it carries its own
 * pose and swept collision. Collision registration is tracked by indexedRoleKey: -1 means nothing
 * is registered and -2 means registered through indexMovingCollision.
 *
 * Tree piece entity that hinges down, settles onto the ground and then serves as physical,
 * selectable, heavy-tool or pickup collision, depending on its role and lifecycle state.
 *
 * A felled tree piece. It edits a canonical mesh through data-tag fields for removed components,
 * an optional explicit component subset, fragments, and the active notch.
 */
public class FallingBlockClusterEntity extends Entity {

    /**
     * Caches the static part (terrain plus indexed rigid bodies) of a finished primary sweep
     * together with the spatial index mutation revision it was computed against. sweepPortablePose
     * reuses it only when the next primary sweep has an equal key and the index revision has not
     * moved, so an identical retry rescans only the moving peers, which are never cached.
     */
    private record PortableSweepCompleted(PortableSweepKey key, long indexRevision, PortablePoseSweep staticResult) {}

    /**
     * Resumable state of one static sweep that may span several ticks when the dense candidate
     * budget runs out: the accumulator keeps every hit found so far, the cursor remembers which
     * rigid candidate page comes next, and terrainComplete stops the terrain pass from running
     * twice. It belongs to one PortableSweepKey; sweepPortablePose replaces it with a fresh
     * instance as soon as the key differs.
     */
    private static final class PortableSweepProgress {
        final PortableSweepKey key;
        final PortableSweepAccumulator accumulator = new PortableSweepAccumulator();
        ObjCollisionSpatialIndex.RigidCollisionScanCursor cursor = ObjCollisionSpatialIndex.RigidCollisionScanCursor.start();
        boolean terrainComplete;

        PortableSweepProgress(PortableSweepKey key) {
            this.key = key;
        }

        /**
         * Called when the index reports that candidate paging restarted; the accumulator is
         * emptied here, so terrainComplete must also drop back to false, otherwise the terrain
         * hits already discarded would never be found again.
         */
        void restart() {
            cursor = ObjCollisionSpatialIndex.RigidCollisionScanCursor.start();
            terrainComplete = false;
            accumulator.reset();
        }
    }

    /**
     * Result of planHeavySlopeRollOnce as tick reads it: only NO_ROLL lets the tick go on to
     * markSettled, while WAITING and PLANNED both end the tick with the piece still unsettled.
     */
    private enum HeavyRollPlanState {
        NO_ROLL,
        WAITING,
        PLANNED
    }

    /**
     * Result of resolveImpactBreakOnce. DEFERRED and SPLIT end the tick at once; RESOLVED still
     * allows the hinge-to-rigid release check but then ends the tick; only ALREADY_RESOLVED
     * reaches heavy roll planning and settling. Impact resolution and settling therefore never
     * happen in the same tick.
     */
    private enum ImpactBreakState {
        ALREADY_RESOLVED,
        DEFERRED,
        RESOLVED,
        SPLIT
    }

    // State recorded when the collision shape was last indexed
    private transient float indexedFromY = Float.NaN;
    /**
     * The indexed* fields start as NaN or -1 so that the settled staleness check in tick compares
     * unequal on the first settled tick (NaN is unequal to every float, itself included) and
     * forces an initial indexCollision.
     */
    private transient float indexedTopY = Float.NaN;
    private transient long indexedRevision = -1L;
    private transient double indexedX = Double.NaN;
    private transient double indexedY = Double.NaN;
    private transient double indexedZ = Double.NaN;
    /**
     * Role of the current registration: -1 none, -2 moving registration from indexMovingCollision,
     * otherwise the 0 to 3 bitmask from desiredCollisionRoleKey used by indexCollision, so a
     * settings change alters the key and triggers a reindex.
     */
    private transient int indexedRoleKey = -1;
    /**
     * Keys of fields inside the DATA compound. The methods below read and write these same keys
     * through string literals as well, so renaming a key means changing both the constant and
     * every literal.
     */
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
    /**
     * Byte codes stored under TreeContactTreeSource by completeHingePlan. The code 0 is never
     * written: completeHingePlan removes the key instead, and hasPersistedTreeContactSource
     * recognizes only 1 and 2.
     */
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
    /**
     * Grid size passed to lowestWorldSupportSamples when landing plans and retained-split support
     * checks sample the lowest points of a pose.
     */
    private static final int LANDING_SUPPORT_GRID = 6;
    private static final int LANDING_RETRY_TICKS = 20;
    /**
     * Upper bound on heavy roll validation substeps; a trajectory that needs more is answered with
     * WAITING rather than truncated. It must stay below the 17-slot pose scratch array, because
     * validation stores steps + 1 poses there (16 steps fill all 17).
     */
    private static final int MAX_SLOPE_ROLL_SWEEP_STEPS = 16;
    /**
     * Caps the heavy roll translation at min(8, 4πr) for a cylinder radius r, and is also added to
     * the culling box while a slope roll pose is present.
     */
    private static final double MAX_SLOPE_ROLL_DISTANCE = 8.0D;
    private static final double MAX_SLOPE_ROLL_ROTATIONS = 2.0D;
    /**
     * Rolling resistance passed unchanged into every TreeSlopeRollPlanner request built by
     * planHeavySlopeRollOnce.
     */
    private static final double SLOPE_ROLL_RESISTANCE = 0.045D;
    /**
     * Translation stride for heavy roll validation: the translation step count is ceil(travel /
     * 0.3), so 1.0 of travel gives 4 steps, and the larger of this and the rotational substep
     * count is used.
     */
    private static final double SLOPE_ROLL_SWEEP_STRIDE = 0.3D;
    private static final double SLOPE_ROLL_CONTACT_EPSILON = 1.0E-4D;
    /**
     * Per planning call limits for hinge sweeps, enforced cumulatively by
     * HingeSweepContext.reserve: once the reserved segments would exceed 6143 or the batches 127,
     * the context is marked waiting and planning retries later.
     */
    private static final int MAX_HINGE_SWEEP_SEGMENTS = 6143;
    private static final int MAX_HINGE_SWEEP_BATCHES = 127;
    private static final double RETAINED_SPLIT_SUPPORT_GAP = 0.2D;
    /**
     * Threshold handed to TreeRigidMotionPlanner.selectBreaks, below which a scored hinge impact
     * candidate is not broken off.
     */
    private static final double MIN_IMPACT_BREAK_SCORE = 1.1D;
    // entity data accessors
    private static final EntityDataAccessor<CompoundTag> DATA =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Tick counter of the current motion. It advances only while a hinge, landing or roll is still
     * running and is synced, so clients evaluate the same poses from the same age.
     */
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.INT);
    /**
     * Free rigid body Euler angles written by the server from portableMotion through
     * syncPortableAngles; clients read them to build their collision pose and to interpolate
     * rendering.
     */
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_X =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Y =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Z =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Server-side state of the free rigid integrator. It is null until ensurePortablePose, a
     * release or an arming call creates it; although transient it is saved and restored through
     * TreePortableDropStateCodec.
     */
    private transient TreePortableDropMotion.State portableMotion;
    /**
     * Client render interpolation pair: tickPortableClientPose moves the current client angle here
     * before reading the new synced angle, so getPortableRenderAngles can blend previous and
     * current by partial tick.
     */
    private transient float portablePreviousAngleX;
    private transient float portablePreviousAngleY;
    private transient float portablePreviousAngleZ;
    private transient float portableClientAngleX;
    private transient float portableClientAngleY;
    private transient float portableClientAngleZ;
    /**
     * False until the first client free-body tick, which sets previous and current to the same
     * synced value so the first frame does not interpolate from zero.
     */
    private transient boolean portableClientPosePrimed;
    /**
     * Counts client DATA syncs and wraps from Long.MAX_VALUE to 1. It is part of the client pose
     * stamp, so any tag sync prevents reuse of the previous moving collision pose.
     */
    private transient long clientMovingDataEpoch;
    /**
     * Inputs under which the client last published its moving collision pose;
     * refreshClientMovingTreeCollisionPose skips rebuilding while a newly computed stamp still
     * permits reuse.
     */
    private transient TreePieceLifecycle.ClientMovingPoseStamp clientMovingPoseStamp;
    /**
     * Retry state for free-body ticks near unloaded or incomplete data; each tick passes it
     * through TreeBoundaryRetryPolicy.tick and stores the returned state.
     */
    private transient TreeBoundaryRetryPolicy.State portableBoundaryRetry = TreeBoundaryRetryPolicy.ready();
    // Cached portable section and the data keys it was resolved for
    private transient FelledTrunkCollisionMesh.Section portableTickSection;
    /**
     * portableSectionResolved and the six fields after it record the tag values the cached
     * portableTickSection was resolved for; portableSection reuses the cached section only while
     * every one of them still matches.
     */
    private transient boolean portableSectionResolved;
    private transient long portableSectionRevision = Long.MIN_VALUE;
    private transient long portableSectionSignature;
    private transient int portableSectionVariant;
    private transient float portableSectionFrom = Float.NaN;
    private transient float portableSectionTop = Float.NaN;
    private transient String portableSectionWood = "";
    /**
     * True only after preindexSeparatedRigidPose got exactly the pose it built registered as the
     * moving handle; cleared whenever the collision caches are invalidated or a retry is
     * scheduled.
     */
    private transient boolean movingTreeCollisionInitialized;
    private transient TreeRigidInitializationQueue.Registration movingTreeCollisionRegistration;
    /**
     * Game time before which the initialization queue should not retry; unlike most fields here it
     * is saved, as TreeInitRetryAt, together with the retry count.
     */
    private long movingTreeCollisionRetryAt;
    private int movingTreeCollisionRetryCount;
    private boolean movingTreeCollisionPermanentlyQuarantined;
    /**
     * Set only by readAdditionalSaveData, so the own-stump recovery probe in tick runs for pieces
     * loaded from a save and never for freshly spawned ones.
     */
    private transient boolean persistedZeroAngleRootRecoveryPending;
    private transient TreeBoundaryRetryPolicy.State persistedZeroAngleRootRecoveryRetry =
            TreeBoundaryRetryPolicy.ready();
    // One pose per CCD substep plus the starting pose.
    private final transient ObjCollisionInstance[] portableCcdPoseScratch = new ObjCollisionInstance[17];
    /**
     * Reused list that receives rigid candidate pages; it is cleared before every query and again
     * after each use so no candidate leaks into another sweep.
     */
    private final transient ArrayList<ObjCollisionSpatialIndex.RigidCollisionCandidate> portableDenseCandidateScratch =
            new ArrayList<>(16);
    /**
     * Separate accumulator for moving peers, reset at the start of each scanPortableMovingPeers
     * call, because moving bodies change between ticks and their hits are never carried over.
     */
    private final transient PortableSweepAccumulator portableMovingPeerAccumulator =
            new PortableSweepAccumulator();
    /**
     * Unfinished static sweep to resume next tick, and the last finished primary static sweep kept
     * for reuse; clearPortableSweepProgress drops both.
     */
    private transient PortableSweepProgress portableSweepProgress;
    private transient PortableSweepCompleted portableSweepCompleted;
    /**
     * Tick the per-body sweep counters below belong to; ensurePortableDensePageBudget resets all
     * counters and the page admission when game time moves past it.
     */
    private transient long portableDenseBudgetTick = Long.MIN_VALUE;
    private transient int portableDenseHandleVisitsThisTick;
    private transient int portableExactBvhRaysThisTick;
    private transient int portableMovingPeerHandleVisitsThisTick;
    private transient int portableMovingPeerBvhRaysThisTick;
    private transient boolean portableDensePageAdmittedThisTick;
    /**
     * Trace state threaded through TreeDiagnosticTrace calls; each call returns the state to store
     * back here.
     */
    private transient TreeDiagnosticTrace.State treeDiagnosticTrace;
    /**
     * Base settle ticks passed to TreePieceLifecycle.landingSettleTicks; settledAge adds the
     * result to the hinge ticks.
     */
    public static final int SETTLE_TICKS = 40;

    /**
     * Package-private accessor pair that lets TreeDiagnosticTrace read or replace the trace state
     * held by this entity.
     */
    @Nullable TreeDiagnosticTrace.State diagnosticTraceState() {
        return treeDiagnosticTrace;
    }

    void installDiagnosticTraceState(@Nullable TreeDiagnosticTrace.State state) {
        treeDiagnosticTrace = state;
    }

    /**
     * noPhysics is set because the base entity movement is not used for this piece; every pose
     * change comes from the hinge, landing, roll or swept rigid code below.
     */
    public FallingBlockClusterEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * On the server the piece only enters the shared initialization queue here; tick keeps all
     * motion frozen until that queue reports that motion is allowed.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide()) {
            // Collision initialization goes through the shared queue instead of indexing here.
            TreeRigidInitializationQueue.request(this);
        }
    }

    /**
     * Installs a fresh descriptor and restarts the age at 0, dropping any in-flight sweep and any
     * pending saved-root recovery. Spawning code calls this before adding the entity and then
     * overwrites AGE when the new piece should inherit a finished hinge or roll.
     */
    public void init(CompoundTag data) {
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

    /**
     * Render-only offset from the interpolated entity position to where a landing or slope roll
     * places the root this frame. Landing progress is eased quadratically: with start age 10,
     * duration 40 and age 30 at partial 0, progress is 0.5 and eased 0.25, so a quarter of the
     * drop is shown. A settled piece shows the full target.
     */
    public Vec3 getLandingVisualOffset(float partialTick) {
        CompoundTag data = getDataTag();
        // Once the free rigid pose exists, the entity position already is the pose anchor, so no
        // extra offset is drawn.
        if (data != null && data.getBoolean(NBT_PORTABLE_POSE_READY)) return Vec3.ZERO;
        final Vec3 desired;
        if (hasLandingPlan(data)) {
            int startAge = data.getInt(NBT_LANDING_START_AGE);
            int duration = Math.max(1, data.getInt(NBT_LANDING_DURATION));
            double progress = isSettled()
                    ? 1.0D
                    : Math.max(0.0D, Math.min(1.0D, (getAgeTicks() + partialTick - startAge) / duration));
            double eased = progress * progress;
            desired = new Vec3(
                    lerp(data.getDouble(NBT_LANDING_START_X), data.getDouble(NBT_LANDING_TARGET_X), eased),
                    lerp(data.getDouble(NBT_LANDING_START_Y), data.getDouble(NBT_LANDING_TARGET_Y), eased),
                    lerp(data.getDouble(NBT_LANDING_START_Z), data.getDouble(NBT_LANDING_TARGET_Z), eased));
        } else if (TreeSlopeRollPose.present(data) && !TreePieceLifecycle.needsLanding(data)) {
            // A slope roll supplies its own time-based root position, but only when no landing is
            // pending.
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
        // Everything below reacts to syncs from the server and runs on clients only.
        if (!level().isClientSide()) return;
        boolean dataSync = DATA.equals(key);
        boolean portableAngleSync = PORTABLE_ANGLE_X.equals(key)
                || PORTABLE_ANGLE_Y.equals(key)
                || PORTABLE_ANGLE_Z.equals(key);
        // A new tag bumps the epoch and forgets the stamp so the next client pose refresh rebuilds
        // from the new tag instead of reusing a pose built from the old one.
        if (dataSync) {
            clientMovingDataEpoch = clientMovingDataEpoch == Long.MAX_VALUE
                    ? 1L
                    : clientMovingDataEpoch + 1L;
            clientMovingPoseStamp = null;
        }
        // The lifecycle policy decides from the sync kind, the settled state and the portable pose
        // flag whether the cached client collision must be dropped.
        if (TreePieceLifecycle.shouldInvalidateSettledPortablePoseOnSync(
                dataSync || portableAngleSync,
                isSettled(),
                hasPortableRigidPose()
        )) {
            invalidateCollisionCaches();
        }
    }

    /**
     * Order of one tick: server gates (saved-root recovery, initialization queue, decay), then
     * either the free rigid branch, which returns, or the explicit phase normalization followed by
     * exactly one of hinge, landing, roll or final resolution. A settled piece only reindexes when
     * its recorded index keys went stale, and clients refresh their moving collision pose last.
     */
    @Override
    public void tick() {
        super.tick();
        // Age is read once before any branch; a branch that advances it writes age + 1, so at most
        // one step of motion happens per tick.
        int age = this.entityData.get(AGE);
        // Computed every tick so that toggling the collision settings changes the key and the
        // settled staleness check reindexes.
        int roleKey = desiredCollisionRoleKey();
        if (!level().isClientSide()) {
            treeDiagnosticTrace = TreeDiagnosticTrace.beginTick(this, treeDiagnosticTrace);
            // A pending recovery consumes the tick while it waits or once it has rearmed the
            // piece.
            if (persistedZeroAngleRootRecoveryPending
                    && tickPersistedOwnStumpZeroAngleRootRecovery()) {
                return;
            }
            // Motion stays frozen until the initialization queue allows it.
            if (requiresMovingTreeCollisionInitialization()
                    && !TreeRigidInitializationQueue.allowsMotion(this)) {
                // Gate reported to the trace: permanent quarantine wins, then a retry time still
                // in the future, otherwise the piece is just waiting for its queue turn.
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
                // The moving budget slot is released while frozen so other pieces can use it this
                // tick.
                TreeMovingBudget.release(this);
                return;
            }
            treeDiagnosticTrace =
                    TreeDiagnosticTrace.clearInitializationGate(this, treeDiagnosticTrace);
            CompoundTag data = getDataTag();
            // Portable drops decay from the TreePortableSince stamp with the portable lifetime;
            // other pieces decay from FelledAt with the trunk lifetime, or from time 0 when the
            // tag is missing.
            boolean portable = TreePieceLifecycle.isPortableDrop(data);
            // Portable pieces decay from the time they became a drop; older
            // portables without the stamp get it from this tick.
            final long decayedSince;
            final long decayLifetime;
            if (portable) {
                // The stamp is at least 1, so a stamped value is never
                // 0. The tag is copied and republished rather than edited, so the synced tag is
                // not changed in place.
                if (!data.contains("TreePortableSince", Tag.TAG_LONG)) {
                    CompoundTag stamped = data.copy();
                    stamped.putLong(
                            "TreePortableSince",
                            Math.max(1L, level().getGameTime())
                    );
                    publishData(stamped, false, false);
                    data = stamped;
                }
                decayedSince = data.getLong("TreePortableSince");
                decayLifetime = TreeDecay.PORTABLE_TICKS;
            } else {
                decayedSince = data == null ? 0L : data.getLong("FelledAt");
                decayLifetime = TreeDecay.TRUNK_TICKS;
            }
            // A rotten piece is discarded and nothing else runs for it this tick.
            if (TreeDecay.isRotten(level().getGameTime(), decayedSince, decayLifetime)) {
                discard();
                return;
            }
        }
        // Free rigid pieces never reach the hinge code: clients follow the synced angles, the
        // server integrates the body.
        if (TreePieceLifecycle.usesFreeRigidMotion(getDataTag())) {
            if (level().isClientSide()) tickPortableClientPose();
            else tickPortableDrop();
            return;
        }

        // Normalize the explicit motion state before advancing the fall.
        if (!level().isClientSide()) ensureExplicitMotionState(age);

        // Hinge phase runs while age is below the hinge tick count; landing, slope roll and final
        // resolution follow in that order once it is exhausted.
        CompoundTag motionData = getDataTag();
        int fallDuration = hingeMotionTicks(motionData);
        if (!isSettled()) {
            if (age < fallDuration) {
                // Without a synchronized contact plan the client cannot know where the hinge
                // stops, so it only refreshes its pose and does not advance.
                if (level().isClientSide()
                        && !TreePieceLifecycle.hingeContactPlanned(motionData)) {
                    // The client waits for the server's synchronized contact plan
                    // before advancing the hinge.
                    refreshClientMovingTreeCollisionPose();
                    return;
                }
                // On the server a missing plan is computed first; planning may only publish a
                // retry stamp, so the tag is read again and the tick stops if still unplanned. The
                // fall duration is reread because planning may change it.
                if (!level().isClientSide()
                        && !TreePieceLifecycle.hingeContactPlanned(motionData)) {
                    planHingeContact(age);
                    motionData = getDataTag();
                    if (!TreePieceLifecycle.hingeContactPlanned(motionData)) return;
                    fallDuration = hingeMotionTicks(motionData);
                }
                entityData.set(AGE, age + 1);
                if (!level().isClientSide()) refreshMovingTreeCollisionPose();
            } else if (TreePieceLifecycle.needsLanding(motionData)) {
                if (!hasLandingPlan(motionData)) {
                    if (!level().isClientSide()) planDetachedLanding(age);
                } else {
                    int landingEnd = landingEndAge(motionData, age);
                    if (age < landingEnd) {
                        entityData.set(AGE, age + 1);
                        if (!level().isClientSide()) refreshMovingTreeCollisionPose();
                    } else if (!level().isClientSide()) {
                        finishDetachedLanding(motionData, age, roleKey);
                    }
                }
            } else if (TreeSlopeRollPose.present(motionData)) {
                // The roll end age comes from the persisted roll pose; when reached the piece
                // snaps to the roll target and settles.
                int rollEnd = TreeSlopeRollPose.endAge(motionData, age);
                if (age < rollEnd) {
                    entityData.set(AGE, age + 1);
                    if (!level().isClientSide()) refreshMovingTreeCollisionPose();
                } else if (!level().isClientSide()) {
                    finishHeavySlopeRoll(motionData, age, roleKey);
                }
            } else if (!level().isClientSide()) {
                // Final resolution: impact breaks first, then release to free rigid motion, then
                // heavy roll planning, and only if all of these decline does the piece settle.
                ImpactBreakState impact = resolveImpactBreakOnce();
                if (impact == ImpactBreakState.DEFERRED
                        || impact == ImpactBreakState.SPLIT) return;
                motionData = getDataTag();
                // The tag is reread because impact resolution may have published the resolved
                // flag.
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

        // Clients rebuild their moving collision pose after the age change above so it matches the
        // new animation step.
        if (level().isClientSide() && !isSettled()) refreshClientMovingTreeCollisionPose();
    }

    /**
     * Retries the persisted own-stump probe under the retry policy. Returns true
     * when this tick is consumed (waiting or recovered), false when the normal
     * tick should continue.
     */
    private boolean tickPersistedOwnStumpZeroAngleRootRecovery() {
        CompoundTag source = getDataTag();
        // The loaded tag no longer describes a saved zero-angle root, so recovery is marked
        // resolved and the normal tick continues this same tick.
        if (!TreePieceLifecycle.isPersistedOwnStumpZeroAngleRoot(source)) {
            persistedZeroAngleRootRecoveryPending = false;
            persistedZeroAngleRootRecoveryRetry = TreeBoundaryRetryPolicy.resolved();
            return false;
        }
        // The policy decides whether this tick may retry; while it is cooling down the tick is
        // consumed with the moving budget released.
        TreeBoundaryRetryPolicy.Attempt attempt = TreeBoundaryRetryPolicy.tick(
                persistedZeroAngleRootRecoveryRetry, false);
        persistedZeroAngleRootRecoveryRetry = attempt.state();
        if (!attempt.retryCollision()) {
            TreeMovingBudget.release(this);
            return true;
        }

        // A probe that only failed because candidate chunks are not loaded switches the policy to
        // its unloaded state and keeps the recovery pending.
        PersistedRecoveryProbe probe = probePersistedRecoveryStump(source);
        if (probe.state()
                == TreePieceLifecycle.PersistedRecoveryProbeState.WAIT_FOR_LOAD) {
            persistedZeroAngleRootRecoveryRetry = TreeBoundaryRetryPolicy.unloaded();
            TreeMovingBudget.release(this);
            return true;
        }
        // Any definite probe answer ends the pending recovery; a proven absence lets the normal
        // tick continue, a match rearms the piece.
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
        // Without a stump, or when the lifecycle cannot rearm the tag, the tick continues normally
        // with the tag untouched.
        if (stumpRoot == null) return false;
        CompoundTag recovered =
                TreePieceLifecycle.rearmPersistedOwnStumpZeroAngleRoot(source);
        if (recovered == null) return false;

        // All free-body state, velocity and synced angles return to zero so the rearmed hinge
        // starts from the upright root pose.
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
        // Published as a collision change, so revisions bump and every collision cache is dropped
        // before the piece moves.
        publishData(recovered, false, true);
        // The entity sits on the stump's block corner; buildBaseCollisionInstanceAt adds 0.5 on X
        // and Z, which puts the root pose over the block center. The queue request then
        // reinitializes the moving collision.
        setPos(stumpRoot.getX(), stumpRoot.getY(), stumpRoot.getZ());
        TreeRigidInitializationQueue.request(this);
        return true;
    }

    /**
     * Probe outcome: the policy state plus the single matching stump position, which is null
     * unless exactly one best candidate was found.
     */
    private record PersistedRecoveryProbe(
            TreePieceLifecycle.PersistedRecoveryProbeState state,
            @Nullable BlockPos stumpRoot
    ) {
        @Nullable
        public BlockPos stumpRoot() {
            return stumpRoot;
        }
    }

    /**
     * Shape currently registered in ObjCollisionSpatialIndex for this entity, static or moving,
     * and the section it was built from; indexFrozenPortableCollision compares the section by
     * reference to skip redundant work.
     */
    private transient ObjCollisionInstance collisionInstance;
    private transient FelledTrunkCollisionMesh.Section collisionSection;

    /**
     * Estimates the root column from the entity position plus the stored root offset and looks at
     * the 3 by 3 block neighborhood at the stored root height. A candidate must lie within
     * contactReach of the stored contact on X and Z, be loaded, hold a cut stump and match the
     * descriptor; the best score wins and an exact tie leaves no match.
     */
    private PersistedRecoveryProbe probePersistedRecoveryStump(CompoundTag data) {
        double estimateX = getX() + data.getDouble("TreePortableRootOffsetX");
        double estimateZ = getZ() + data.getDouble("TreePortableRootOffsetZ");
        double contactX = data.getDouble("TreeContactX");
        double contactY = data.getDouble("TreeContactY");
        double contactZ = data.getDouble("TreeContactZ");
        double rootYExact = TreePieceLifecycle.persistedOwnStumpRootY(data);
        // Any non-finite input means no stump can be matched, which counts as proven, not as
        // waiting.
        if (!Double.isFinite(estimateX) || !Double.isFinite(estimateZ)
                || !Double.isFinite(contactX) || !Double.isFinite(contactY) || !Double.isFinite(contactZ)
                || !Double.isFinite(rootYExact)) {
            return new PersistedRecoveryProbe(TreePieceLifecycle.PersistedRecoveryProbeState.PROVEN_NO_MATCH, null);
        }
        long roundedX = Math.round(estimateX);
        long roundedY = Math.round(rootYExact);
        long roundedZ = Math.round(estimateZ);
        // X and Z are kept one inside the int range so the ±1 neighbor offsets cannot overflow,
        // and the root height must lie within 0.001 of a whole block; otherwise no stump can
        // match.
        if (roundedX < -2147483647L || roundedX > 2147483646L
                || roundedY < Integer.MIN_VALUE || roundedY > Integer.MAX_VALUE
                || roundedZ < -2147483647L || roundedZ > 2147483646L
                || Math.abs(rootYExact - roundedY) > 0.001) {
            return new PersistedRecoveryProbe(TreePieceLifecycle.PersistedRecoveryProbeState.PROVEN_NO_MATCH, null);
        }
        float rawScale = data.contains("VrrwScale", Tag.TAG_FLOAT)
                ? data.getFloat("VrrwScale")
                : 1.0F;
        if (!Float.isFinite(rawScale)) {
            rawScale = 1.0F;
        }
        // Contact tolerance grows with the piece's scale, clamped to a finite range.
        double contactReach = Math.max(1.25, Math.min(3.0, Math.abs(rawScale) * 1.5));
        BlockPos match = null;
        double bestScore = Double.POSITIVE_INFINITY;
        boolean unavailableCandidate = false;
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            BlockPos candidate = new BlockPos((int) roundedX + dx, (int) roundedY, (int) roundedZ + dz);
            if (Math.abs(contactX - candidate.getX()) > contactReach
                    || Math.abs(contactZ - candidate.getZ()) > contactReach) continue;
            // An unloaded neighbor might hold the stump, so it flags the probe as unavailable
            // instead of rejecting outright.
            if (!level().hasChunkAt(candidate)) {
                unavailableCandidate = true;
                continue;
            }
            if (!level().getBlockState(candidate).is(ModRegistries.CUT_STUMP_BLOCK.get())) continue;
            // A stump block whose block entity is missing is likewise treated as unavailable
            // rather than proven absent.
            if (!(level().getBlockEntity(candidate) instanceof CutStumpBlockEntity stump)) {
                unavailableCandidate = true;
                continue;
            }
            if (!TreePieceLifecycle.matchesPersistedRecoveryStump(data,
                    stump.getVrrwWoodType(), stump.getVrrwVariantId(),
                    stump.isVrrwProcedural(), stump.getVrrwScale(),
                    stump.getRingY(), stump.getVrrwRootComponent(),
                    stump.getVrrwMeshSignature())) continue;
            double estimateDx = candidate.getX() - estimateX;
            double estimateDz = candidate.getZ() - estimateZ;
            double contactDx = candidate.getX() - contactX;
            double contactDz = candidate.getZ() - contactZ;
            // Squared horizontal distance to the estimate plus a quarter weight for distance to
            // the contact. Example: estimate (10.4, 20.2) and contact (10, 21) give the candidate
            // at (10, 20) a score of 0.16 + 0.04 + 0.25 × 1 = 0.45.
            double score = estimateDx * estimateDx + estimateDz * estimateDz
                    + 0.25 * (contactDx * contactDx + contactDz * contactDz);
            // A strictly better score takes the match; an equal best score within 1e-6 clears it
            // as ambiguous, though a later strictly better candidate can still set a new match.
            if (score + 1.0e-6 < bestScore) {
                bestScore = score;
                match = candidate;
            } else if (Math.abs(score - bestScore) <= 1.0e-6) {
                match = null;
            }
        }
        // The lifecycle turns "found a match" and "saw an unavailable candidate" into wait, proven
        // no match, or match.
        TreePieceLifecycle.PersistedRecoveryProbeState state = TreePieceLifecycle.persistedRecoveryProbeState(
                match != null, unavailableCandidate);
        return new PersistedRecoveryProbe(state, match);
    }

    private void tickPortableClientPose() {
        float angleX = entityData.get(PORTABLE_ANGLE_X);
        float angleY = entityData.get(PORTABLE_ANGLE_Y);
        float angleZ = entityData.get(PORTABLE_ANGLE_Z);
        // First primed tick copies the synced angles into previous as well, so rendering starts at
        // the synced pose; afterwards the last current angles become previous.
        if (!portableClientPosePrimed) {
            portablePreviousAngleX = angleX;
            portablePreviousAngleY = angleY;
            portablePreviousAngleZ = angleZ;
            portableClientPosePrimed = true;
        } else {
            portablePreviousAngleX = portableClientAngleX;
            portablePreviousAngleY = portableClientAngleY;
            portablePreviousAngleZ = portableClientAngleZ;
        }
        portableClientAngleX = angleX;
        portableClientAngleY = angleY;
        portableClientAngleZ = angleZ;
        refreshClientMovingTreeCollisionPose();
    }

    /**
     * Client-side moving collision for a piece still in motion. The stamp combines data epoch,
     * collision revision, age, position, angles and the detail setting; when the lifecycle allows
     * reuse with a moving handle present, nothing is rebuilt. Otherwise the pose is rebuilt and
     * registered, and the stamp is kept only when registration succeeded so a failure retries next
     * tick.
     */
    private void refreshClientMovingTreeCollisionPose() {
        if (!level().isClientSide || isRemoved() || isSettled()) return;
        CompoundTag data = getDataTag();
        // Synced angles are used only once free rigid motion has a ready pose; a hinge, landing or
        // roll pose is built with zero body angles.
        boolean synchronizedPose = TreePieceLifecycle.usesFreeRigidMotion(data)
                && data != null && data.getBoolean("TreePortablePoseReady");
        float angleX = synchronizedPose ? entityData.get(PORTABLE_ANGLE_X) : 0.0F;
        float angleY = synchronizedPose ? entityData.get(PORTABLE_ANGLE_Y) : 0.0F;
        float angleZ = synchronizedPose ? entityData.get(PORTABLE_ANGLE_Z) : 0.0F;
        TreePieceLifecycle.ClientMovingPoseStamp stamp = TreePieceLifecycle.clientMovingPoseStamp(
                clientMovingDataEpoch, collisionRevision(), getAgeTicks(),
                getX(), getY(), getZ(), angleX, angleY, angleZ, synchronizedPose,
                CollisionSettings.branchesDetailed());
        boolean movingHandlePresent = indexedRoleKey == -2
                && collisionInstance != null && collisionSection != null;
        if (TreePieceLifecycle.reuseClientMovingPose(clientMovingPoseStamp, stamp, movingHandlePresent)) return;
        FelledTrunkCollisionMesh.Section section = portableSection(data);
        // The tag is read again because resolving the section may go through canonical
        // reconciliation.
        data = getDataTag();
        ObjCollisionInstance pose = section == null || data == null
                ? null : currentMovingTreeCollisionPose(data, section);
        // A fallback pose is an unsettled non-rigid pose built from the hinge or landing state
        // rather than synced angles.
        boolean fallbackPose = !synchronizedPose && data != null && !isSettled();
        // When the lifecycle declines to publish, all client collision is dropped and the stamp
        // cleared.
        if (!TreePieceLifecycle.shouldPublishClientMovingPose(synchronizedPose,
                fallbackPose, section != null && data != null, pose != null)) {
            enterPortableRole();
            clientMovingPoseStamp = null;
            return;
        }
        // The entity box follows the exact pose bounds with a tiny margin.
        setBoundingBox(pose.worldBounds.inflate(1.0e-4));
        enterPortableMovingRole();
        clientMovingPoseStamp = indexMovingCollision(pose, section) ? stamp : null;
    }

    /**
     * Server step of free rigid motion. Cheap exits come first: sleeping bodies settle, the
     * boundary retry policy and the moving budget can freeze the body, and a missing section or
     * incomplete contact samples hold it. Then an airborne target pose is computed, CCD substeps
     * and sweep credits reserved, and resolvePortableMotion sweeps the move. Frozen exits
     * re-register the current pose through indexFrozenPortableCollision so other bodies still
     * collide with it. A completed move updates position, motion state, support torque and synced
     * angles, may trigger a direct tree-contact fracture, and then either settles or registers the
     * new moving pose.
     */
    private void tickPortableDrop() {
        CompoundTag data = getDataTag();
        if (!TreePieceLifecycle.usesFreeRigidMotion(data)) {
            TreeMovingBudget.release(this);
            enterPortableRole();
            return;
        }
        // Reasserted each tick so base entity physics never moves the body.
        noPhysics = true;
        TreePortableDropMotion.State knownState = portableMotion;
        // A sleeping body only needs its pose confirmed before settling; no sweep runs.
        if (knownState != null && knownState.sleeping()) {
            if (!ensurePortablePose()) {
                TreeMovingBudget.release(this);
                enterPortableRole();
                return;
            }
            finishSleepingPortableTick();
            return;
        }
        TreeBoundaryRetryPolicy.Attempt boundaryAttempt = TreeBoundaryRetryPolicy.tick(
                portableBoundaryRetry, false);
        portableBoundaryRetry = boundaryAttempt.state();
        if (!boundaryAttempt.retryCollision()) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.BOUNDARY_COOLDOWN, -1, -1, -1, -1,
                    boundaryAttempt.state().ticksUntilRetry());
            TreeMovingBudget.release(this);
            // The frozen pose can only be re-registered when a section was cached by an earlier
            // tick.
            if (knownState != null && portableTickSection != null) {
                indexFrozenPortableCollision(data, portableTickSection, knownState);
            }
            return;
        }
        if (!TreeMovingBudget.tryAcquire(this)) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.MOVING_BUDGET, -1, -1, -1, -1,
                    boundaryAttempt.state().ticksUntilRetry());
            // When the policy wants the exact pose held, the retry is forced to one tick so the
            // body resumes as soon as budget frees up.
            if (boundaryAttempt.holdExactPose()) {
                portableBoundaryRetry = TreeBoundaryRetryPolicy.State.waiting(1);
            }
            if (knownState != null && portableTickSection != null) {
                indexFrozenPortableCollision(data, portableTickSection, knownState);
            }
            return;
        }
        // Creates the free-body pose on first use; failure means the tag is not in free rigid mode
        // or has no usable section.
        if (!ensurePortablePose()) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.LOCAL_STATE_WAIT, -1, -1, -1, -1,
                    boundaryAttempt.state().ticksUntilRetry());
            TreeMovingBudget.release(this);
            enterPortableRole();
            return;
        }
        TreePortableDropMotion.State state = portableMotion;
        if (state == null) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.LOCAL_STATE_WAIT, -1, -1, -1, -1,
                    boundaryAttempt.state().ticksUntilRetry());
            TreeMovingBudget.release(this);
            return;
        }
        if (state.sleeping()) {
            finishSleepingPortableTick();
            return;
        }
        data = getDataTag();
        FelledTrunkCollisionMesh.Section section = portableTickSection;
        if (section == null) section = portableSection(data);
        // Without geometry there is nothing to collide, so the body drops all registration and
        // stays frozen.
        if (section == null || section.isEmpty()) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.MISSING_SECTION, -1, -1, -1, -1,
                    boundaryAttempt.state().ticksUntilRetry());
            TreeMovingBudget.release(this);
            enterPortableRole();
            noPhysics = true;
            return;
        }
        // The contact sample counts and the value 192 are only diagnostic arguments. The body
        // waits in the unloaded retry state until the section reports a complete free-body contact
        // set.
        if (!section.freeBodyContactsComplete()) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.CONTACTS_INCOMPLETE,
                    section.freeBodyContactSampleCount(),
                    section.freeBodySweepSampleCount(), section.componentCount(), 192,
                    boundaryAttempt.state().ticksUntilRetry());
            // Hold the frozen pose until the full contact set of the section is available.
            portableBoundaryRetry = TreeBoundaryRetryPolicy.unloaded();
            indexFrozenPortableCollision(data, section, state);
            TreeMovingBudget.release(this);
            return;
        }
        // The intended move for this tick, and the state the integrator would reach with no
        // contact; that state's angles become the rotation target of the sweep.
        TreePortableDropMotion.Velocity attempted = TreePortableDropMotion.velocityForMove(state);
        TreePortableDropMotion.State airborne = TreePortableDropMotion.resolve(
                state, attempted, TreePortableDropMotion.Contact.NONE);
        // CCD substeps depend on the wrapped angle change and the rotation radius; the same count
        // is recomputed inside sweepPortablePose and must match.
        int primarySweepSteps = portableSweepSubsteps(data, section,
                state.angleX(), state.angleY(), state.angleZ(),
                airborne.angleX(), airborne.angleY(), airborne.angleZ());
        // Zero credits means the sample count times substeps exceeds what a single body may sweep,
        // so the body waits in the unloaded retry state instead of sweeping.
        int sweepCredits = TreeSweepWorkBudget.primaryPoseSegmentCredits(
                section.freeBodySweepSampleCount(), primarySweepSteps);
        if (sweepCredits == 0) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.CCD_CAP,
                    section.freeBodyContactSampleCount(),
                    section.freeBodySweepSampleCount(), primarySweepSteps, sweepCredits,
                    boundaryAttempt.state().ticksUntilRetry());
            portableBoundaryRetry = TreeBoundaryRetryPolicy.unloaded();
            indexFrozenPortableCollision(data, section, state);
            TreeMovingBudget.release(this);
            return;
        }
        // Credits are reserved from a shared budget; if none are free this tick the pose is held
        // and the exact-hold policy retries next tick.
        if (!TreeSweepWorkBudget.tryReservePrimary(this, sweepCredits)) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.SWEEP_BUDGET,
                    section.freeBodyContactSampleCount(),
                    section.freeBodySweepSampleCount(), primarySweepSteps, sweepCredits,
                    boundaryAttempt.state().ticksUntilRetry());
            // Retry on the next tick when the exact pose must be held.
            if (boundaryAttempt.holdExactPose()) {
                portableBoundaryRetry = TreeBoundaryRetryPolicy.State.waiting(1);
            }
            indexFrozenPortableCollision(data, section, state);
            TreeMovingBudget.release(this);
            return;
        }
        // Kept before sweeping so an existing moving handle survives; any other registration is
        // dropped first.
        enterPortableMovingRole();
        PortableMove move = resolvePortableMotion(data, section,
                attempted, airborne.angleX(), airborne.angleY(), airborne.angleZ(),
                primarySweepSteps);
        // The sweep ran out of per-tick candidate budget; saved sweep progress is deliberately
        // kept so the next tick resumes the same sweep, and the pose is held meanwhile.
        if (move.denseContinue()) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.DENSE_CONTINUE,
                    section.freeBodyContactSampleCount(),
                    section.freeBodySweepSampleCount(), primarySweepSteps, sweepCredits, 0);
            portableBoundaryRetry = TreeBoundaryRetryPolicy.resolved();
            indexFrozenPortableCollision(data, section, state);
            TreeMovingBudget.release(this);
            return;
        }
        // A waiting sweep abandons its progress and enters the unloaded retry state; SWEEP_WAITING
        // is told apart from LOCAL_WAITING by reference identity.
        if (move.waiting() || move.pose() == null) {
            TreeDiagnosticTrace.Gate waitGate = move == PortableMove.SWEEP_WAITING
                    ? TreeDiagnosticTrace.Gate.SWEEP_BACKEND_WAIT
                    : TreeDiagnosticTrace.Gate.LOCAL_POSE_WAIT;
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    waitGate, section.freeBodyContactSampleCount(),
                    section.freeBodySweepSampleCount(), primarySweepSteps, sweepCredits, 20);
            clearPortableSweepProgress();
            portableBoundaryRetry = TreeBoundaryRetryPolicy.unloaded();
            indexFrozenPortableCollision(data, section, state);
            TreeMovingBudget.release(this);
            return;
        }
        // The move is final, so no partial sweep should be resumed.
        clearPortableSweepProgress();
        boolean treeFracturePlanningClaimed = false;
        int remainingTreeBreaks = TreePieceLifecycle.remainingImpactBreakBudget(data);
        // A tree contact with break budget left needs the shared planning budget before a fracture
        // can be evaluated; when the policy says to wait for it, the pose is held without moving.
        if (move.treeContact() != null && remainingTreeBreaks > 0) {
            treeFracturePlanningClaimed = claimTreePlanningBudget();
            if (TreeContactFracturePolicy.waitsForPlanner(true, remainingTreeBreaks,
                    treeFracturePlanningClaimed)) {
                treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                        TreeDiagnosticTrace.Gate.FRACTURE_PLANNER,
                        section.freeBodyContactSampleCount(),
                        section.freeBodySweepSampleCount(), primarySweepSteps, sweepCredits, 0);
                indexFrozenPortableCollision(data, section, state);
                return;
            }
        }
        treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                TreeDiagnosticTrace.Gate.NONE, section.freeBodyContactSampleCount(),
                section.freeBodySweepSampleCount(), primarySweepSteps, sweepCredits, 0);
        // The resolved anchor and pose are committed before the integrator consumes the contact,
        // so bounds and position describe the same pose.
        portableBoundaryRetry = TreeBoundaryRetryPolicy.resolved();
        setPos(move.anchor());
        setBoundingBox(move.pose().worldBounds.inflate(1.0e-4));
        // The integrator turns the achieved velocity, the contact and the fraction of the move
        // completed into the next state.
        TreePortableDropMotion.State next = TreePortableDropMotion.resolve(state,
                move.resolvedVelocity(), move.contact(), move.motionFraction());
        TreeSupportStability.Decision supportDecision = null;
        // On a ground contact that is not blocked sideways, the body accelerates along the support
        // plane; the sweep's normal is preferred and a downward raycast supplies one when missing.
        if (move.contact().onGround()
                && !move.contact().blockedX() && !move.contact().blockedZ()) {
            Vec3 normal = move.contactNormal();
            if (normal == null) normal = portableSupportNormal(move.pose());
            if (normal != null) {
                next = TreePortableDropMotion.accelerateAlongSupport(
                        next, normal.x, normal.y, normal.z);
            }
        }
        // Every ground contact checks whether the contact patch holds the anchor up; an unstable
        // patch adds torque about the world axis from the stability check, converted into
        // body-local space.
        if (move.contact().onGround()) {
            double scale = data.contains("VrrwScale", Tag.TAG_FLOAT)
                    ? data.getFloat("VrrwScale") : 1.0;
            // Contact radius from the section's mesh extents and the tag scale, defaulting to 1
            // when VrrwScale is absent.
            double contactRadius = TreeSupportStability.contactRadius(
                    section.mesh().maxX - section.mesh().minX,
                    section.mesh().maxY - section.mesh().minY,
                    section.mesh().maxZ - section.mesh().minZ, scale);
            TreeSupportStability.Decision support = TreeSupportStability.evaluate(
                    move.supportPatch(), move.anchor(), contactRadius,
                    getUUID().getLeastSignificantBits());
            supportDecision = support;
            if (!support.stable()) {
                Vec3 localAxis = move.pose().worldVectorToLocal(support.worldTorqueAxis());
                next = TreePortableDropMotion.applySupportTorque(next, localAxis,
                        support.instability(), move.motionFraction());
            }
        }
        // Committed state is mirrored into the synced angles and the entity velocity so clients
        // and later ticks see the same motion.
        portableMotion = next;
        syncPortableAngles(next);
        setDeltaMovement(next.velocityX(), next.velocityY(), next.velocityZ());
        PortablePoseSweep diagnosticContact = move.diagnosticContact();
        // Component of the diagnostic contact, or -1 when there is no contact or its sample index
        // lies outside the contact sample range.
        int diagnosticComponent = diagnosticContact == null
                || diagnosticContact.sampleIndex() < 0
                || diagnosticContact.sampleIndex() >= section.freeBodyContactSampleCount()
                ? -1 : section.freeBodyContactSample(diagnosticContact.sampleIndex())
                .component();
        treeDiagnosticTrace = TreeDiagnosticTrace.contact(this, treeDiagnosticTrace,
                diagnosticContact == null ? null : diagnosticContact.source(),
                diagnosticContact == null ? -1 : diagnosticContact.sampleIndex(),
                diagnosticComponent,
                diagnosticContact == null ? 1.0 : diagnosticContact.fraction(),
                diagnosticContact == null ? null : diagnosticContact.contactPoint(),
                diagnosticContact == null ? null : diagnosticContact.normal(),
                diagnosticContact == null ? 0.0 : diagnosticContact.approachSpeed(),
                move.contact(), move.motionFraction(), move.supportPatch(),
                supportDecision, state, next);
        // A tree contact whose sample maps to a component may break that component's subtree off,
        // with this tick's velocities handed to the new piece.
        PortablePoseSweep treeContact = move.treeContact();
        if (treeContact != null && treeContact.sampleIndex() >= 0
                && treeContact.sampleIndex() < section.freeBodyContactSampleCount()) {
            int contactComponent = section.freeBodyContactSample(
                    treeContact.sampleIndex()).component();
            Vec3 releaseVelocity = new Vec3(next.velocityX(), next.velocityY(), next.velocityZ());
            // A successful fracture removed components from this body, so its registered pose is
            // stale; it is pre-indexed again or queued for initialization, and the tick ends
            // without the normal registration.
            if (tryResolveDirectTreeContactFracture(section, contactComponent,
                    treeContact.contactPoint(), treeContact.normal(),
                    treeContact.approachSpeed(), move.motionFraction(),
                    TreeContactFracturePolicy.Event.FREE_RIGID, releaseVelocity,
                    portableBodyAngularVelocity(next), treeFracturePlanningClaimed)) {
                // If the separated pose cannot be indexed right away, queue its rigid initialization.
                if (!isRemoved() && !preindexSeparatedRigidPose()) {
                    TreeRigidInitializationQueue.request(this);
                }
                return;
            }
        }
        // A body that fell asleep settles; otherwise the new pose replaces the moving
        // registration.
        if (next.sleeping()) settlePortableDrop();
        else indexMovingCollision(move.pose(), section);
    }

    /**
     * Releases the moving slot and settles when the tag still says free rigid motion or the piece
     * is not yet settled; an already settled, non-rigid piece is left as it is.
     */
    private void finishSleepingPortableTick() {
        TreeMovingBudget.release(this);
        if (!isSettled() || TreePieceLifecycle.usesFreeRigidMotion(getDataTag())) {
            settlePortableDrop();
        }
    }

    /**
     * Claims the shared per-tick tree planning budget for this entity; clients never get it.
     */
    private boolean claimTreePlanningBudget() {
        return level() instanceof ServerLevel serverLevel
            && TreePlanningBudget.tryClaim(serverLevel, getUUID());
    }

    /**
     * Whether the registered moving pose was given to the index as mutable; frozen poses register
     * as immutable so indexFrozenPortableCollision can skip re-registering them.
     */
    private transient boolean indexedPoseMutable;
    /**
     * Set only by a successful static registration with the selection bit;
     * getSelectionCollisionInstance requires it.
     */
    private transient boolean collisionSelectable;
    /**
     * Shape used for portable pickup overlap; indexCollision sets it only for settled portable
     * drops.
     */
    private transient ObjCollisionInstance pickupCollisionInstance;
    /**
     * Cached heavy-tool shape with its section and pose stamp; getAxeCollisionInstance rebuilds it
     * when the stamp changes.
     */
    private transient ObjCollisionInstance axeCollisionInstance;

    // Switches the piece to free rigid motion once, centering it on its mass center
    private boolean ensurePortablePose() {
        // First call in free rigid mode converts the hinge pose into a body pose: the mass center
        // (stored or measured) is placed at the current fall angle, the entity moves to that world
        // point, and the old root is kept as an offset. Example: root (100, 64, 200) and anchor
        // (102, 65.5, 200) store the offset (-2, -1.5, 0), so buildPortableCollisionInstanceAt can
        // add it back to any anchor. Later calls only restore the integrator and cached section.
        CompoundTag data = getDataTag();
        if (!TreePieceLifecycle.usesFreeRigidMotion(data)) {
            return false;
        }
        noPhysics = true;
        if (data.getBoolean("TreePortablePoseReady")) {
            // After a load the tag already has the pose but the integrator is empty, so it is
            // rebuilt from the saved velocity and synced angles.
            if (portableMotion == null) {
                portableMotion = TreePortableDropMotion.released(getUUID().getLeastSignificantBits(),
                        getDeltaMovement().x, getDeltaMovement().y, getDeltaMovement().z,
                        entityData.get(PORTABLE_ANGLE_X), entityData.get(PORTABLE_ANGLE_Y), entityData.get(PORTABLE_ANGLE_Z));
                syncPortableAngles(portableMotion);
            }
            // A sleeping body with a pickup shape already in place needs no section lookup.
            if (portableMotion.sleeping() && pickupCollisionInstance != null) {
                return true;
            }
            FelledTrunkCollisionMesh.Section section = portableSection(data);
            portableTickSection = section;
            return section != null && !section.isEmpty();
        }
        FelledTrunkCollisionMesh.Section section = portableSection(data);
        if (section == null || section.isEmpty()) {
            return false;
        }
        data = getDataTag();
        if (data == null) {
            return false;
        }
        TreePieceMass.Mass measured = pieceMass();
        Vec3 localCenter = TreePieceLifecycle.portableLocalCenter(data);
        // A zero or non-finite stored center means none was recorded, so the measured mass center
        // is used, or the origin as a last resort.
        if (!finite(localCenter) || localCenter.equals(Vec3.ZERO)) {
            // Fall back to the measured mass center when no usable center is stored
            localCenter = finite(measured.localCenter()) ? measured.localCenter() : Vec3.ZERO;
        }
        // The current hinge angle becomes the fixed base fall angle; body angles are applied on
        // top of it from then on.
        float baseAngle = fallAnimationAngle(data, getAgeTicks(), 0.0F);
        ObjCollisionInstance originalPose = buildCollisionInstance(data, section, baseAngle);
        if (originalPose == null) {
            return false;
        }
        // Section-local coordinates are measured from the cut plane, so the cut height is
        // subtracted from the piece's Y before transforming.
        Vec3 sectionCenter = new Vec3(localCenter.x, localCenter.y - section.cutY(), localCenter.z);
        Vec3 anchor = originalPose.localPointToWorld(sectionCenter);
        // A non-finite transformed center falls back to the pose bounds center; if that fails as
        // well the conversion is abandoned.
        if (!finite(anchor)) {
            anchor = originalPose.worldBounds.getCenter();
        }
        if (!finite(anchor)) {
            return false;
        }
        // The entity moves to the world mass center; the former root is kept as an offset
        Vec3 formerRoot = position();
        // Any motion already present is carried into initializePose so the body keeps moving
        // through the conversion.
        TreePortableDropMotion.State inheritedMotion = portableMotion;
        CompoundTag initialized = data.copy();
        initialized.putBoolean("TreePortablePoseReady", true);
        initialized.putDouble("TreePortableRootOffsetX", formerRoot.x - anchor.x);
        initialized.putDouble("TreePortableRootOffsetY", formerRoot.y - anchor.y);
        initialized.putDouble("TreePortableRootOffsetZ", formerRoot.z - anchor.z);
        initialized.putFloat("TreePortableBaseFallAngle", baseAngle);
        initialized.putDouble("TreePortableCenterX", localCenter.x);
        initialized.putDouble("TreePortableCenterY", localCenter.y);
        initialized.putDouble("TreePortableCenterZ", localCenter.z);
        // The tool role is withdrawn and the phase set to landing; any landing plan is removed
        // because the body now moves on its own.
        initialized.putBoolean("TreeToolReady", false);
        initialized.putByte("TreeMotionPhase", TreePieceLifecycle.PHASE_LANDING);
        clearLandingPlan(initialized);
        // Published without a revision change; the position then moves to the anchor, which
        // matches the root offset just stored.
        publishData(initialized, false, false);
        setPos(anchor);
        // Carry the current velocity into the new rigid motion state
        portableMotion = TreePortableDropMotion.initializePose(getUUID().getLeastSignificantBits(),
                getDeltaMovement().x, getDeltaMovement().y, getDeltaMovement().z, inheritedMotion);
        syncPortableAngles(portableMotion);
        // At zero body angles this pose equals the hinge pose at the base angle, so the entity box
        // can follow it at once.
        ObjCollisionInstance centered = buildPortableCollisionInstanceAt(initialized, section, anchor.x, anchor.y,
                anchor.z, 0.0, 0.0, 0.0);
        if (centered != null) {
            setBoundingBox(centered.worldBounds.inflate(1.0E-4));
        }
        portableTickSection = section;
        return true;
    }

    /**
     * Drops every registration and resets the role to none. When nothing is registered it only
     * clears the mutable flag, which avoids a needless index removal every tick.
     */
    private void enterPortableRole() {
        clientMovingPoseStamp = null;
        if (collisionInstance == null && axeCollisionInstance == null
                && collisionSection == null && !collisionSelectable) {
            indexedPoseMutable = false;
            return;
        }
        ObjCollisionSpatialIndex.remove(this);
        clearAxeCollision();
        collisionInstance = null;
        collisionSection = null;
        collisionSelectable = false;
        indexedRoleKey = -1;
        indexedPoseMutable = false;
    }

    /**
     * An existing moving handle is kept so the next update can move it; any other registration,
     * static or pickup, is dropped first.
     */
    private void enterPortableMovingRole() {
        if (indexedRoleKey == -2 && collisionInstance != null && collisionSection != null) {
            return;
        }
        enterPortableRole();
    }

    private boolean indexMovingCollision(ObjCollisionInstance pose, FelledTrunkCollisionMesh.Section section) {
        return indexMovingCollision(pose, section, true);
    }

    /**
     * Registers the pose as this entity's moving shape; on success it also records the index keys
     * with role -2. A null pose or section drops a previous registration.
     */
    private boolean indexMovingCollision(
            ObjCollisionInstance pose, FelledTrunkCollisionMesh.Section section, boolean poseMutable) {
        if (pose == null || section == null) {
            if (collisionInstance != null) {
                enterPortableRole();
            }
            return false;
        }
        // The detail setting and mutability are passed through; a false result leaves the previous
        // fields and registration untouched.
        if (ObjCollisionSpatialIndex.updateMoving(this, pose, CollisionSettings.branchesDetailed(), false, poseMutable)) {
            collisionInstance = pose;
            collisionSection = section;
            collisionSelectable = false;
            indexedFromY = getSectionFrom();
            indexedTopY = getTopY();
            indexedRevision = collisionRevision();
            indexedX = getX();
            indexedY = getY();
            indexedZ = getZ();
            indexedRoleKey = -2;
            indexedPoseMutable = poseMutable;
            return true;
        }
        // A rejected update keeps the previously indexed shape
        return false;
    }

    /**
     * Re-registers the current body pose while motion is frozen. It returns early when the same
     * section, collision revision and position are already registered as an immutable moving pose,
     * so repeated frozen ticks cost nothing.
     */
    private void indexFrozenPortableCollision(
            CompoundTag data, FelledTrunkCollisionMesh.Section section, TreePortableDropMotion.State state) {
        long revision = collisionRevision();
        if (collisionInstance != null
                && collisionSection == section
                && indexedRoleKey == -2
                && indexedRevision == revision
                && !indexedPoseMutable
                && indexedX == getX()
                && indexedY == getY()
                && indexedZ == getZ()) {
            return;
        }
        ObjCollisionInstance pose = buildPortableCollisionInstanceAt(data, section, getX(), getY(), getZ(),
                state.angleX(), state.angleY(), state.angleZ());
        if (pose != null) {
            setBoundingBox(pose.worldBounds.inflate(1.0E-4));
            // Registered as immutable, which is what the early return above checks for.
            indexMovingCollision(pose, section, false);
        }
    }

    // Reuses the cached section while the keys it was resolved for are unchanged
    @Nullable
    private FelledTrunkCollisionMesh.Section portableSection(@Nullable CompoundTag data) {
        // Procedural pieces and tags that are not trees never get a free-body section.
        if (data == null || !data.getBoolean("VrrwTree")
                || data.getBoolean("VrrwProcedural")) {
            return null;
        }
        // A settled piece outside free rigid mode is no longer a moving body.
        if (isSettled() && !TreePieceLifecycle.usesFreeRigidMotion(data)) {
            return null;
        }
        long revision = data.getLong("TreeCollisionRevision");
        long signature = data.getLong("TreeMeshSignature");
        int variant = data.getInt("VrrwVariant");
        float from = getSectionFrom();
        float top = getTopY();
        String wood = data.getString("VrrwWood");
        // floatToIntBits is used so that NaN compares equal to NaN; with plain float comparison a
        // NaN section bound would never match and the section would be rebuilt every call.
        if (!portableSectionResolved
                || portableSectionRevision != revision
                || portableSectionSignature != signature
                || portableSectionVariant != variant
                || Float.floatToIntBits(portableSectionFrom) != Float.floatToIntBits(from)
                || Float.floatToIntBits(portableSectionTop) != Float.floatToIntBits(top)
                || !portableSectionWood.equals(wood)) {
            // Reconciliation can rewrite and republish the tag, so the tag is read again before
            // the section is looked up.
            FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
            data = getDataTag();
            FelledTrunkCollisionMesh.Section resolved = null;
            if (canonical != null && !canonical.isEmpty() && data != null) {
                resolved = FelledTrunkCollisionMesh.getAxeSection(
                        data.getString("VrrwWood"),
                        data.getInt("VrrwVariant"),
                        false, getSectionFrom(), getTopY(), getRemovedTreeComponents(),
                        getVrrwIncludedComponents(), TreeComponentFragments.encoded(data));
            }
            // The cache keys are taken from the reread tag, so they match the tag the section was
            // actually built from.
            cachePortableSection(data, resolved);
            return resolved;
        }
        return portableTickSection;
    }

    /**
     * A null tag leaves portableSectionResolved false, so the next portableSection call resolves
     * again.
     */
    private void cachePortableSection(@Nullable CompoundTag data, @Nullable FelledTrunkCollisionMesh.Section section) {
        portableTickSection = section;
        portableSectionResolved = data != null;
        portableSectionRevision = data == null ? Long.MIN_VALUE : data.getLong("TreeCollisionRevision");
        portableSectionSignature = data == null ? 0L : data.getLong("TreeMeshSignature");
        portableSectionVariant = data == null ? 0 : data.getInt("VrrwVariant");
        portableSectionFrom = data == null ? Float.NaN : getSectionFrom();
        portableSectionTop = data == null ? Float.NaN : getTopY();
        portableSectionWood = data == null ? "" : data.getString("VrrwWood");
    }

    /**
     * Clearing the section also drops sweep progress, because a sweep key refers to the old mesh.
     */
    private void clearPortableSectionCache() {
        clearPortableSweepProgress();
        portableTickSection = null;
        portableSectionResolved = false;
        portableSectionRevision = Long.MIN_VALUE;
        portableSectionSignature = 0L;
        portableSectionVariant = 0;
        portableSectionFrom = Float.NaN;
        portableSectionTop = Float.NaN;
        portableSectionWood = "";
    }

    // Sweeps the attempted move; on ground contact pivots about the support, otherwise slides along the contact tangent
    private PortableMove resolvePortableMotion(
            CompoundTag data, FelledTrunkCollisionMesh.Section section,
            TreePortableDropMotion.Velocity attempted,
            double angleX, double angleY, double angleZ, int primarySweepSteps) {
        // Sweeps this tick's move. No hit moves the full distance. On a hit the body stops just
        // before contact; a ground hit that stopped early then pivots about the supporting sample
        // toward the target angles, any other hit slides the rest of the move along the contact
        // tangent with angles held. Each follow-up sweep that finds no budget, or runs out of
        // dense budget, falls back to the primary contact result.
        Vec3 start = position();
        TreePortableDropMotion.State state = portableMotion;
        if (state == null) {
            return PortableMove.LOCAL_WAITING;
        }
        ObjCollisionInstance startPose = buildPortableCollisionInstanceAt(
                data, section, start.x, start.y, start.z, state.angleX(), state.angleY(), state.angleZ());
        if (startPose == null) {
            return PortableMove.LOCAL_WAITING;
        }
        // Target anchor of an unobstructed move: start plus the attempted velocity.
        Vec3 full = start.add(attempted.x(), attempted.y(), attempted.z());
        ObjCollisionInstance desiredPose = buildPortableCollisionInstanceAt(
                data, section, full.x, full.y, full.z, angleX, angleY, angleZ);
        if (desiredPose == null) {
            return PortableMove.LOCAL_WAITING;
        }
        PortablePoseSweep primary = sweepPortablePose(data, section, start, full,
                state.angleX(), state.angleY(), state.angleZ(), angleX, angleY, angleZ,
                startPose, desiredPose, primarySweepSteps, true);
        if (primary.denseContinue()) {
            return PortableMove.DENSE_CONTINUE;
        }
        if (primary.waiting()) {
            return PortableMove.SWEEP_WAITING;
        }
        // No contact: the full move and the target angles are accepted with motion fraction 1.0.
        if (!primary.hit()) {
            return new PortableMove(full, desiredPose, attempted, TreePortableDropMotion.Contact.NONE, null,
                    TreeSupportStability.SupportPatch.NONE, null, null, false, false, 1.0);
        }
        // The contact fraction is pulled back slightly so the body stops just before the hit: 0.5
        // becomes 0.4999, 1.2 becomes 0.9999 and 0.00005 becomes 0.
        double safeFraction = clippedSweepFraction(primary.fraction());
        Vec3 anchor = new Vec3(lerp(start.x, full.x, safeFraction),
                lerp(start.y, full.y, safeFraction), lerp(start.z, full.z, safeFraction));
        // Angles move the same fraction along the shortest way to the target.
        double resolvedX = interpolateAngle(state.angleX(), angleX, safeFraction);
        double resolvedY = interpolateAngle(state.angleY(), angleY, safeFraction);
        double resolvedZ = interpolateAngle(state.angleZ(), angleZ, safeFraction);
        ObjCollisionInstance pose = buildPortableCollisionInstanceAt(
                data, section, anchor.x, anchor.y, anchor.z, resolvedX, resolvedY, resolvedZ);
        if (pose == null) {
            return PortableMove.LOCAL_WAITING;
        }
        Vec3 unitNormal = unitContactNormal(primary.normal());
        // Contact classification uses the hit sample's own movement across its substep, not the
        // body's total motion.
        TreePortableDropMotion.Contact contact = portableContact(
                unitNormal, primary.to().subtract(primary.from()));
        // A ground support found at nearly the same fraction as the first hit is merged into the
        // contact.
        contact = TreePortableDropMotion.mergeCoincidentSupport(
                contact, primary.fraction(), primary.supportFraction());
        Vec3 primarySupportNormal = primary.hasCoincidentSupport()
                ? unitContactNormal(primary.supportNormal()) : null;
        // The pivot response runs only for ground contacts that stopped before the end of the
        // move.
        if (contact.onGround() && safeFraction < 0.999999) {
            // Support sample chosen by the integrator from the hit sample and the coincident
            // support sample.
            FelledTrunkCollisionMesh.Section.ContactSample support = section.freeBodyContactSample(
                    TreePortableDropMotion.supportSampleForPivot(
                            primary.sampleIndex(), primary.supportSampleIndex(), contact));
            Vec3 safeSupport = pose.localPointToWorld(support.localPoint());
            Vec3 desiredSupport = desiredPose.localPointToWorld(support.localPoint());
            // Anchor where the support point stays where it touched while the body reaches the
            // target angles.
            Vec3 pivotAnchor = TreePortableDropMotion.anchorForFixedSupport(full, safeSupport, desiredSupport);
            ObjCollisionInstance pivotPose = buildPortableCollisionInstanceAt(
                    data, section, pivotAnchor.x, pivotAnchor.y, pivotAnchor.z, angleX, angleY, angleZ);
            if (pivotPose == null) {
                return PortableMove.LOCAL_WAITING;
            }
            int secondarySweepSteps = portableSweepSubsteps(
                    data, section, resolvedX, resolvedY, resolvedZ, angleX, angleY, angleZ);
            // The pivot changes angles over the remaining part only, so it must not need more
            // substeps than the primary sweep; otherwise the move waits.
            if (secondarySweepSteps <= 0 || secondarySweepSteps > primarySweepSteps) {
                return PortableMove.LOCAL_WAITING;
            }
            int responseCredits = TreeSweepWorkBudget.responsePoseSegmentCredits(
                    section.freeBodySweepSampleCount(), secondarySweepSteps);
            if (!TreeSweepWorkBudget.tryReserveResponse(this, responseCredits)) {
                return resolvedPrimaryContact(start, anchor, pose, contact,
                        primarySupportNormal, unitNormal, primary, safeFraction);
            }
            PortablePoseSweep secondary = sweepPortablePose(data, section, anchor, pivotAnchor,
                    resolvedX, resolvedY, resolvedZ, angleX, angleY, angleZ, pose, pivotPose,
                    secondarySweepSteps, false);
            // When the secondary sweep runs out of dense budget, the primary result is used
            // instead of waiting.
            if (secondary.denseContinue()) {
                return resolvedPrimaryContact(start, anchor, pose, contact,
                        primarySupportNormal, unitNormal, primary, safeFraction);
            }
            if (secondary.waiting()) {
                return PortableMove.SWEEP_WAITING;
            }
            // A clear pivot reaches the fixed-support anchor and the target angles, and the whole
            // move counts as completed.
            if (!secondary.hit()) {
                return new PortableMove(pivotAnchor, pivotPose, velocityBetween(start, pivotAnchor), contact,
                        primarySupportNormal != null ? primarySupportNormal : unitNormal, primary.supportPatch(),
                        primary, treeFractureContact(primary, null), false, false, 1.0);
            }
            // A blocked pivot stops just before its own hit, interpolating anchor and angles from
            // the primary stop.
            double pivotFraction = clippedSweepFraction(secondary.fraction());
            Vec3 pivotResolvedAnchor = new Vec3(
                    lerp(anchor.x, pivotAnchor.x, pivotFraction),
                    lerp(anchor.y, pivotAnchor.y, pivotFraction),
                    lerp(anchor.z, pivotAnchor.z, pivotFraction));
            double pivotResolvedX = interpolateAngle(resolvedX, angleX, pivotFraction);
            double pivotResolvedY = interpolateAngle(resolvedY, angleY, pivotFraction);
            double pivotResolvedZ = interpolateAngle(resolvedZ, angleZ, pivotFraction);
            ObjCollisionInstance pivotResolvedPose = buildPortableCollisionInstanceAt(
                    data, section, pivotResolvedAnchor.x, pivotResolvedAnchor.y, pivotResolvedAnchor.z,
                    pivotResolvedX, pivotResolvedY, pivotResolvedZ);
            if (pivotResolvedPose == null) {
                return PortableMove.LOCAL_WAITING;
            }
            Vec3 secondaryNormal = unitContactNormal(secondary.normal());
            TreePortableDropMotion.Contact secondaryContact = portableContact(
                    secondaryNormal, secondary.to().subtract(secondary.from()));
            secondaryContact = TreePortableDropMotion.mergeCoincidentSupport(
                    secondaryContact, secondary.fraction(), secondary.supportFraction());
            // Contacts of both sweeps are combined; the primary support normal is preferred over
            // the secondary one.
            TreePortableDropMotion.Contact combined = combineContact(contact, secondaryContact);
            Vec3 secondarySupportNormal = secondary.hasCoincidentSupport()
                    ? unitContactNormal(secondary.supportNormal()) : null;
            Vec3 supportNormal = primarySupportNormal != null ? primarySupportNormal : secondarySupportNormal;
            // Fraction of the move completed: the primary part plus the used share of the rest.
            // Primary 0.4 and pivot 0.5 give 0.4 + 0.6 × 0.5 = 0.7.
            double totalFraction = safeFraction
                    + (1.0 - safeFraction) * pivotFraction;
            // Support patches of both sweeps are merged for the stability check.
            TreeSupportStability.SupportPatch supportPatch = primary.supportPatch().merge(secondary.supportPatch());
            return new PortableMove(pivotResolvedAnchor, pivotResolvedPose,
                    velocityBetween(start, pivotResolvedAnchor), combined, supportNormal, supportPatch, primary,
                    treeFractureContact(primary, secondary), false, false, totalFraction);
        }
        // Non-ground hit: the rest of the move is projected onto the contact plane and swept with
        // the stopped angles.
        if (!contact.onGround()) {
            Vec3 remaining = full.subtract(anchor);
            Vec3 tangent = TreePortableDropMotion.projectRemainingOntoContactTangent(remaining, unitNormal);
            Vec3 tangentAnchor = anchor.add(tangent);
            ObjCollisionInstance tangentPose = buildPortableCollisionInstanceAt(
                    data, section, tangentAnchor.x, tangentAnchor.y, tangentAnchor.z,
                    resolvedX, resolvedY, resolvedZ);
            if (tangentPose == null) {
                return PortableMove.LOCAL_WAITING;
            }
            int secondarySweepSteps = portableSweepSubsteps(
                    data, section, resolvedX, resolvedY, resolvedZ, resolvedX, resolvedY, resolvedZ);
            // Angles do not change during the slide, so anything but exactly one substep means the
            // inputs are inconsistent and the move waits.
            if (secondarySweepSteps != 1 || secondarySweepSteps > primarySweepSteps) {
                return PortableMove.LOCAL_WAITING;
            }
            int responseCredits = TreeSweepWorkBudget.responsePoseSegmentCredits(
                    section.freeBodySweepSampleCount(), secondarySweepSteps);
            if (!TreeSweepWorkBudget.tryReserveResponse(this, responseCredits)) {
                return resolvedPrimaryContact(start, anchor, pose, contact,
                        null, unitNormal, primary, safeFraction);
            }
            PortablePoseSweep secondary = sweepPortablePose(data, section, anchor, tangentAnchor,
                    resolvedX, resolvedY, resolvedZ, resolvedX, resolvedY, resolvedZ,
                    pose, tangentPose, secondarySweepSteps, false);
            if (secondary.denseContinue()) {
                return resolvedPrimaryContact(start, anchor, pose, contact,
                        null, unitNormal, primary, safeFraction);
            }
            if (secondary.waiting()) {
                return PortableMove.SWEEP_WAITING;
            }
            // A clear slide ends at the tangent anchor; the motion fraction reported to the
            // integrator stays the primary fraction.
            if (!secondary.hit()) {
                return new PortableMove(tangentAnchor, tangentPose, velocityBetween(start, tangentAnchor), contact,
                        unitNormal, primary.supportPatch(), primary, treeFractureContact(primary, null), false,
                        false, safeFraction);
            }
            // A blocked slide stops just before its hit along the tangent.
            double tangentFraction = clippedSweepFraction(secondary.fraction());
            Vec3 resolvedAnchor = new Vec3(
                    lerp(anchor.x, tangentAnchor.x, tangentFraction),
                    lerp(anchor.y, tangentAnchor.y, tangentFraction),
                    lerp(anchor.z, tangentAnchor.z, tangentFraction));
            ObjCollisionInstance resolvedPose = buildPortableCollisionInstanceAt(
                    data, section, resolvedAnchor.x, resolvedAnchor.y, resolvedAnchor.z,
                    resolvedX, resolvedY, resolvedZ);
            if (resolvedPose == null) {
                return PortableMove.LOCAL_WAITING;
            }
            Vec3 secondaryNormal = unitContactNormal(secondary.normal());
            TreePortableDropMotion.Contact secondaryContact = portableContact(
                    secondaryNormal, secondary.to().subtract(secondary.from()));
            secondaryContact = TreePortableDropMotion.mergeCoincidentSupport(
                    secondaryContact, secondary.fraction(), secondary.supportFraction());
            TreePortableDropMotion.Contact combined = combineContact(contact, secondaryContact);
            Vec3 secondarySupportNormal = secondary.hasCoincidentSupport()
                    ? unitContactNormal(secondary.supportNormal()) : null;
            // Here a coincident secondary support normal is preferred over the primary contact
            // normal.
            Vec3 contactNormal = secondarySupportNormal != null ? secondarySupportNormal : unitNormal;
            TreeSupportStability.SupportPatch supportPatch = primary.supportPatch().merge(secondary.supportPatch());
            return new PortableMove(resolvedAnchor, resolvedPose, velocityBetween(start, resolvedAnchor), combined,
                    contactNormal, supportPatch, primary, treeFractureContact(primary, secondary), false, false,
                    safeFraction);
        }
        // A ground contact at the very end of the move: the body stops at the clipped anchor,
        // using the support normal when one coincides.
        Vec3 contactNormal = contact.onGround() && primarySupportNormal != null
                ? primarySupportNormal : unitNormal;
        return new PortableMove(anchor, pose, velocityBetween(start, anchor), contact, contactNormal,
                primary.supportPatch(), primary, treeFractureContact(primary, null), false, false, safeFraction);
    }

	/**
	 * Identity of one sweep: collision revision, mesh, both anchors, both angle triples and the
	 * substep count. Record equality over these decides whether saved progress or a finished
	 * static result belongs to the current sweep.
	 */
	private record PortableSweepKey(long collisionRevision,
									ObjCollisionMesh mesh,
									Vec3 fromAnchor,
									Vec3 toAnchor,
									double fromAngleX,
									double fromAngleY,
									double fromAngleZ,
									double toAngleX,
									double toAngleY,
									double toAngleZ,
									int steps) {
	}

	/**
	 * Builds the move that stops at the primary contact, used when a follow-up sweep cannot run;
	 * the support normal is preferred to the contact normal.
	 */
	private static PortableMove resolvedPrimaryContact(Vec3 start,
													   Vec3 anchor,
													   ObjCollisionInstance pose,
													   TreePortableDropMotion.Contact contact,
													   @Nullable Vec3 supportNormal,
													   Vec3 contactNormal,
													   PortablePoseSweep primary,
													   double safeFraction) {
		Vec3 resolvedNormal = supportNormal != null ? supportNormal : contactNormal;
		return new PortableMove(
			anchor,
			pose,
			velocityBetween(start, anchor),
			contact,
			resolvedNormal,
			primary.supportPatch(),
			primary,
			treeFractureContact(primary, null),
			false,
			false,
			safeFraction
		);
	}

	/**
	 * Returns the sweep whose hit was against a standing or felled tree, checking the primary
	 * first; null when neither hit a tree.
	 */
	@Nullable
	private static PortablePoseSweep treeFractureContact(@Nullable PortablePoseSweep primary,
														 @Nullable PortablePoseSweep secondary) {
		if (primary != null && primary.hit() && isTreeContactSource(primary.source())) {
			return primary;
		}
		return secondary != null && secondary.hit() && isTreeContactSource(secondary.source())
			? secondary : null;
	}

	/**
	 * Sweeps the body from one pose to another in substeps. Wrapped angle deltas give the
	 * rotational substep count, which must equal the caller's count. The intermediate poses fill
	 * the scratch array and their bounds form one envelope. Moving peers are scanned on every
	 * call; the static part (terrain once, then paged rigid candidates) resumes across ticks and a
	 * finished primary result is cached. The finally block releases the terrain batch and clears
	 * all scratch, on every exit.
	 */
	private PortablePoseSweep sweepPortablePose(CompoundTag data,
												FelledTrunkCollisionMesh.Section section,
												Vec3 fromAnchor,
												Vec3 toAnchor,
												double fromAngleX,
												double fromAngleY,
												double fromAngleZ,
												double toAngleX,
												double toAngleY,
												double toAngleZ,
												ObjCollisionInstance fromPose,
												ObjCollisionInstance toPose,
												int precomputedSteps,
												boolean primarySweep) {
		if (data == null || section == null || fromPose == null || toPose == null
			|| !finite(fromAnchor) || !finite(toAnchor)) {
			return PortablePoseSweep.WAITING;
		}
		// Each delta is wrapped into the range -π to π: going from 3.0 to -3.0 rad gives
		// atan2(sin(-6), cos(-6)) ≈ 0.283, a short turn past ±π instead of almost a full turn
		// back.
		double deltaX = Math.atan2(Math.sin(toAngleX - fromAngleX), Math.cos(toAngleX - fromAngleX));
		double deltaY = Math.atan2(Math.sin(toAngleY - fromAngleY), Math.cos(toAngleY - fromAngleY));
		double deltaZ = Math.atan2(Math.sin(toAngleZ - fromAngleZ), Math.cos(toAngleZ - fromAngleZ));
		int exactSteps = TreeLandingSupport.rotationalCcdSubsteps(
			portableRotationRadius(data, section),
			deltaX,
			deltaY,
			deltaZ
		);
		int steps = precomputedSteps;
		// Mismatching counts would break the credit reservation made by the caller, and 17 or more
		// steps would not fit the 17-slot scratch array (steps + 1 poses), so such sweeps wait.
		if (steps <= 0 || steps != exactSteps || steps >= portableCcdPoseScratch.length) {
			return PortablePoseSweep.WAITING;
		}
		PortableSweepKey key = new PortableSweepKey(
			data.getLong("TreeCollisionRevision"),
			section.mesh(),
			fromAnchor,
			toAnchor,
			fromAngleX,
			fromAngleY,
			fromAngleZ,
			toAngleX,
			toAngleY,
			toAngleZ,
			steps
		);
		TreeLandingSupport.SegmentSweepBatch sweepBatch = null;
		try {
			portableCcdPoseScratch[0] = fromPose;
			AABB sweepEnvelope = fromPose.worldBounds;
			// Poses are sampled with linear anchors and wrapped linear angles, matching the
			// per-step fractions used by the accumulator.
			for (int step = 1; step < steps; step++) {
				double progress = (double) step / steps;
				ObjCollisionInstance pose = buildPortableCollisionInstanceAt(
					data,
					section,
					lerp(fromAnchor.x, toAnchor.x, progress),
					lerp(fromAnchor.y, toAnchor.y, progress),
					lerp(fromAnchor.z, toAnchor.z, progress),
					fromAngleX + deltaX * progress,
					fromAngleY + deltaY * progress,
					fromAngleZ + deltaZ * progress
				);
				if (pose == null) {
					return PortablePoseSweep.WAITING;
				}
				portableCcdPoseScratch[step] = pose;
				sweepEnvelope = TreeLandingSupport.includeEnvelope(sweepEnvelope, pose.worldBounds);
			}
			portableCcdPoseScratch[steps] = toPose;
			// The whole sweep's bounds grow by 1/64 block to build the query envelope.
			sweepEnvelope = TreeLandingSupport.includeEnvelope(sweepEnvelope, toPose.worldBounds)
				.inflate(0.015625);
			// A batch that cannot cover the envelope yet, for instance because of unloaded chunks,
			// also abandons any saved progress.
			sweepBatch = TreeLandingSupport.beginPagedSegmentSweep(level(), sweepEnvelope, this);
			if (!sweepBatch.ready()) {
				clearPortableSweepProgress();
				return PortablePoseSweep.WAITING;
			}
			// Each body may claim one dense page admission per tick; without it the sweep
			// continues next tick.
			if (!ensurePortableDensePageBudget()) {
				return PortablePoseSweep.DENSE_CONTINUE;
			}
			// Number of sample segments per candidate: sweep samples times substeps; it sizes page
			// capacity and the moving peer ray check.
			int poseSegments = section.freeBodySweepSampleCount() * steps;
			AABB rigidQuery = sweepEnvelope.inflate(0.0001);
			// Moving peers are rescanned every call because their positions change between ticks;
			// a budget stop here returns immediately.
			PortablePoseSweep movingPeerResult = scanPortableMovingPeers(
				section,
				steps,
				poseSegments,
				rigidQuery
			);
			if (movingPeerResult.denseContinue()) {
				return movingPeerResult;
			}
			long currentIndexRevision = ObjCollisionSpatialIndex.rigidCollisionMutationRevision(level());
			// A repeat of the last primary sweep against an unchanged index reuses the cached
			// static result; any other primary sweep discards both cache and progress.
			if (primarySweep && portableSweepCompleted != null) {
				if (portableSweepCompleted.key().equals(key)
					&& portableSweepCompleted.indexRevision() == currentIndexRevision) {
					return combinePortableSweeps(portableSweepCompleted.staticResult(), movingPeerResult);
				}
				portableSweepCompleted = null;
				portableSweepProgress = null;
			}
			PortableSweepProgress progress = portableSweepProgress;
			// Progress is resumed only when it belongs to the same key.
			if (progress == null || !progress.key.equals(key)) {
				progress = new PortableSweepProgress(key);
				portableSweepProgress = progress;
			}
			// The terrain pass runs once per sweep; rigid candidate pages resume across calls.
			if (!progress.terrainComplete) {
				// Terrain chunks that became unavailable drop the progress and make the sweep
				// wait.
				if (!scanPortableTerrain(section, steps, sweepBatch, progress.accumulator)) {
					clearPortableSweepProgress();
					return PortablePoseSweep.WAITING;
				}
				progress.terrainComplete = true;
			}
			while (true) {
				// Candidate visits and exact BVH rays are both capped per body per tick; hitting a
				// cap pauses the sweep with progress kept.
				if (portableDenseHandleVisitsThisTick >= TreeSweepWorkBudget.MAX_DENSE_CANDIDATE_VISITS_PER_BODY_TICK) {
					return PortablePoseSweep.DENSE_CONTINUE;
				}
				// Page size is derived from the ray budget left this tick and the segments each
				// candidate costs.
				int pageCapacity = TreeSweepWorkBudget.denseCandidatePageCapacity(
					TreeSweepWorkBudget.MAX_EXACT_BVH_RAYS_PER_BODY_TICK - portableExactBvhRaysThisTick,
					poseSegments
				);
				if (pageCapacity <= 0) {
					return PortablePoseSweep.DENSE_CONTINUE;
				}
				portableDenseCandidateScratch.clear();
				ObjCollisionSpatialIndex.RigidCollisionCandidatePage page =
					ObjCollisionSpatialIndex.queryRigidCollisionCandidates(
						level(),
						rigidQuery,
						this,
						pageCapacity,
						progress.cursor,
						TreeSweepWorkBudget.MAX_DENSE_CANDIDATE_VISITS_PER_BODY_TICK - portableDenseHandleVisitsThisTick,
						portableDenseCandidateScratch
					);
				portableDenseHandleVisitsThisTick += page.handleVisits();
				// The index restarted paging (its contents changed), so all static hits are
				// discarded, the cached result dropped, and the sweep resumes from scratch next
				// tick.
				if (page.restarted()) {
					progress.restart();
					portableSweepCompleted = null;
					portableDenseCandidateScratch.clear();
					return PortablePoseSweep.DENSE_CONTINUE;
				}
				progress.cursor = page.continuation();
				// Every candidate on the page is swept with all segments, and the exact BVH rays
				// it used are charged to this tick.
				for (int index = 0; index < portableDenseCandidateScratch.size(); index++) {
					portableExactBvhRaysThisTick += scanPortableRigidCandidate(
						section,
						steps,
						portableDenseCandidateScratch.get(index),
						progress.accumulator
					);
				}
				portableDenseCandidateScratch.clear();
				// A page that overshot the ray cap abandons the sweep instead of pausing it.
				if (portableExactBvhRaysThisTick > TreeSweepWorkBudget.MAX_EXACT_BVH_RAYS_PER_BODY_TICK) {
					clearPortableSweepProgress();
					return PortablePoseSweep.WAITING;
				}
				// The last page: the accumulator yields the static result, which is cached
				// together with the index revision the cursor finished at, and then combined with
				// the moving peer result.
				if (page.complete()) {
					PortablePoseSweep staticResult = progress.accumulator.finish();
					long completedRevision = progress.cursor.indexRevision();
					portableSweepProgress = null;
					if (primarySweep) {
						portableSweepCompleted =
							new PortableSweepCompleted(key, completedRevision, staticResult);
					}
					return combinePortableSweeps(staticResult, movingPeerResult);
				}
				// A page that visited nothing and returned nothing makes no progress, so the sweep
				// pauses until next tick instead of looping.
				if (!(page.handleVisits() > 0 || !portableDenseCandidateScratch.isEmpty())) {
					return PortablePoseSweep.DENSE_CONTINUE;
				}
			}
		} finally {
			// Runs on every exit, including early returns, so no batch or pose reference outlives
			// the call.
			TreeLandingSupport.endSegmentSweep(sweepBatch);
			portableDenseCandidateScratch.clear();
			for (int index = 0; index <= steps; index++) {
				portableCcdPoseScratch[index] = null;
			}
		}
	}

	/**
	 * Sweeps every active sample along each substep segment against paged terrain and feeds hits
	 * to the accumulator with their step index. Returns false at the first unloaded segment, which
	 * makes the caller wait.
	 */
	private boolean scanPortableTerrain(FelledTrunkCollisionMesh.Section section,
										int steps,
										TreeLandingSupport.SegmentSweepBatch sweepBatch,
										PortableSweepAccumulator accumulator) {
		for (int step = 1; step <= steps; step++) {
			ObjCollisionInstance fromPose = portableCcdPoseScratch[step - 1];
			ObjCollisionInstance toPose = portableCcdPoseScratch[step];
			for (int activeIndex = 0; activeIndex < section.freeBodySweepSampleCount(); activeIndex++) {
				// The active index is mapped to the sample's source index, which is what later
				// contact lookups expect.
				int sampleIndex = section.freeBodySweepSampleSourceIndex(activeIndex);
				FelledTrunkCollisionMesh.Section.ContactSample sample =
					section.freeBodySweepSample(activeIndex);
				Vec3 from = fromPose.localPointToWorld(sample.localPoint());
				Vec3 to = toPose.localPointToWorld(sample.localPoint());
				TreeLandingSupport.SegmentSweep terrainSweep =
					TreeLandingSupport.sweepPagedTerrainSegment(sweepBatch, from, to);
				if (terrainSweep.state() == TreeLandingSupport.SweepState.UNLOADED) {
					return false;
				}
				if (terrainSweep.hitTerrain()) {
					accumulator.accept(step, steps, sampleIndex, from, to, terrainSweep.hit());
				}
			}
		}
		return true;
	}

	/**
	 * Same segment loop against one rigid candidate; returns how many segments needed an exact BVH
	 * probe so the caller can charge the ray budget.
	 */
	private int scanPortableRigidCandidate(FelledTrunkCollisionMesh.Section section,
										   int steps,
										   ObjCollisionSpatialIndex.RigidCollisionCandidate candidate,
										   PortableSweepAccumulator accumulator) {
		int exactBvhRays = 0;
		for (int step = 1; step <= steps; step++) {
			ObjCollisionInstance fromPose = portableCcdPoseScratch[step - 1];
			ObjCollisionInstance toPose = portableCcdPoseScratch[step];
			for (int activeIndex = 0; activeIndex < section.freeBodySweepSampleCount(); activeIndex++) {
				int sampleIndex = section.freeBodySweepSampleSourceIndex(activeIndex);
				FelledTrunkCollisionMesh.Section.ContactSample sample =
					section.freeBodySweepSample(activeIndex);
				Vec3 from = fromPose.localPointToWorld(sample.localPoint());
				Vec3 to = toPose.localPointToWorld(sample.localPoint());
				TreeLandingSupport.ExactCandidateSweep candidateSweep =
					TreeLandingSupport.sweepRigidCandidate(candidate, from, to);
				if (candidateSweep.bvhProbed()) {
					exactBvhRays++;
				}
				if (candidateSweep.hit() != null) {
					accumulator.accept(step, steps, sampleIndex, from, to, candidateSweep.hit());
				}
			}
		}
		return exactBvhRays;
	}

	/**
	 * Queries up to 8 moving rigid peers within the sweep envelope and sweeps them into the
	 * separate peer accumulator. An incomplete query, or a ray budget that cannot fit another full
	 * candidate (poseSegments rays), pauses the sweep with DENSE_CONTINUE.
	 */
	private PortablePoseSweep scanPortableMovingPeers(FelledTrunkCollisionMesh.Section section,
													  int steps,
													  int poseSegments,
													  AABB rigidQuery) {
		portableMovingPeerAccumulator.reset();
		int remainingVisits = TreeSweepWorkBudget.MAX_MOVING_PEER_HANDLE_VISITS_PER_BODY_TICK - portableMovingPeerHandleVisitsThisTick;
		if (remainingVisits <= 0) {
			return PortablePoseSweep.DENSE_CONTINUE;
		}
		portableDenseCandidateScratch.clear();
		ObjCollisionSpatialIndex.MovingRigidCollisionPage moving =
			ObjCollisionSpatialIndex.queryMovingRigidCollisionCandidates(
				level(),
				rigidQuery,
				this,
				8,
				remainingVisits,
				portableDenseCandidateScratch
			);
		portableMovingPeerHandleVisitsThisTick += moving.handleVisits();
		if (!moving.complete()) {
			portableDenseCandidateScratch.clear();
			return PortablePoseSweep.DENSE_CONTINUE;
		}
		for (int index = 0; index < portableDenseCandidateScratch.size(); index++) {
			// Before each candidate the remaining peer ray budget must hold poseSegments more
			// rays; zero segments also pause.
			if (poseSegments <= 0
				|| portableMovingPeerBvhRaysThisTick > TreeSweepWorkBudget.MAX_MOVING_PEER_EXACT_BVH_RAYS_PER_BODY_TICK - poseSegments) {
				portableDenseCandidateScratch.clear();
				return PortablePoseSweep.DENSE_CONTINUE;
			}
			portableMovingPeerBvhRaysThisTick += scanPortableRigidCandidate(
				section,
				steps,
				portableDenseCandidateScratch.get(index),
				portableMovingPeerAccumulator
			);
		}
		portableDenseCandidateScratch.clear();
		return portableMovingPeerAccumulator.finish();
	}

	/**
	 * Merges static and moving results. The earlier fraction wins; fractions within 1e-12 are
	 * decided by source priority. Support is taken only from results whose support fraction lies
	 * within the manifold epsilon of the earliest hit; when both qualify, their patches merge and
	 * the earlier support supplies the sample and normal.
	 */
	private static PortablePoseSweep combinePortableSweeps(PortablePoseSweep staticSweep,
														   PortablePoseSweep movingSweep) {
		boolean hasStatic = staticSweep != null && staticSweep.hit();
		boolean hasMoving = movingSweep != null && movingSweep.hit();
		if (!hasStatic) {
			return hasMoving ? movingSweep : PortablePoseSweep.CLEAR;
		}
		if (!hasMoving) {
			return staticSweep;
		}
		PortablePoseSweep earliest;
		boolean movingFirst = movingSweep.fraction() < staticSweep.fraction() - 1.0E-12;
		boolean equalFirst = !movingFirst
			&& Math.abs(movingSweep.fraction() - staticSweep.fraction()) <= 1.0E-12;
		if (movingFirst || (equalFirst && PortableSweepAccumulator.sourcePriority(
			movingSweep.source()
		) < PortableSweepAccumulator.sourcePriority(staticSweep.source()))) {
			earliest = movingSweep;
		} else {
			earliest = staticSweep;
		}
		double supportWindow = earliest.fraction() + TreePortableDropMotion.CONTACT_MANIFOLD_FRACTION_EPSILON;
		boolean staticCoincides = staticSweep.hasCoincidentSupport()
			&& staticSweep.supportFraction() <= supportWindow;
		boolean movingCoincides = movingSweep.hasCoincidentSupport()
			&& movingSweep.supportFraction() <= supportWindow;
		TreeSupportStability.SupportPatch patch = staticCoincides
			? staticSweep.supportPatch() : TreeSupportStability.SupportPatch.NONE;
		if (movingCoincides) {
			patch = patch.merge(movingSweep.supportPatch());
		}
		PortablePoseSweep supportAuthority = null;
		if (staticCoincides && movingCoincides) {
			supportAuthority = staticSweep.supportFraction() <= movingSweep.supportFraction()
				? staticSweep : movingSweep;
		} else if (staticCoincides) {
			supportAuthority = staticSweep;
		} else if (movingCoincides) {
			supportAuthority = movingSweep;
		}
		// The merged result is always a hit: neither waiting nor dense-continue.
		return new PortablePoseSweep(
			false,
			false,
			earliest.sampleIndex(),
			earliest.fraction(),
			earliest.normal(),
			earliest.from(),
			earliest.to(),
			earliest.contactPoint(),
			earliest.source(),
			earliest.approachSpeed(),
			supportAuthority == null ? -1 : supportAuthority.supportSampleIndex(),
			supportAuthority == null ? Double.POSITIVE_INFINITY : supportAuthority.supportFraction(),
			supportAuthority == null ? null : supportAuthority.supportNormal(),
			patch
		);
	}

	/**
	 * Drops resumable and cached sweep state; the candidate scratch is cleared as well.
	 */
	private void clearPortableSweepProgress() {
		portableSweepProgress = null;
		portableSweepCompleted = null;
		portableDenseCandidateScratch.clear();
	}

	/**
	 * Resets every per-tick counter on the first call in a new game tick, then tries once per tick
	 * to reserve a dense page; the result is remembered so later sweeps in the same tick neither
	 * pay twice nor retry.
	 */
	private boolean ensurePortableDensePageBudget() {
		long currentTick = level().getGameTime();
		if (portableDenseBudgetTick != currentTick) {
			portableDenseBudgetTick = currentTick;
			portableDenseHandleVisitsThisTick = 0;
			portableExactBvhRaysThisTick = 0;
			portableMovingPeerHandleVisitsThisTick = 0;
			portableMovingPeerBvhRaysThisTick = 0;
			portableDensePageAdmittedThisTick = false;
		}
		if (!portableDensePageAdmittedThisTick) {
			portableDensePageAdmittedThisTick = TreeSweepWorkBudget.tryReserveDensePage(this);
		}
		return portableDensePageAdmittedThisTick;
	}

	/**
	 * Substep count for rotating between two angle triples, from the wrapped deltas and the
	 * rotation radius.
	 */
	private static int portableSweepSubsteps(CompoundTag data,
											 FelledTrunkCollisionMesh.Section section,
											 double fromAngleX,
											 double fromAngleY,
											 double fromAngleZ,
											 double toAngleX,
											 double toAngleY,
											 double toAngleZ) {
		double angleX = Math.atan2(Math.sin(toAngleX - fromAngleX), Math.cos(toAngleX - fromAngleX));
		double angleY = Math.atan2(Math.sin(toAngleY - fromAngleY), Math.cos(toAngleY - fromAngleY));
		double angleZ = Math.atan2(Math.sin(toAngleZ - fromAngleZ), Math.cos(toAngleZ - fromAngleZ));
		return TreeLandingSupport.rotationalCcdSubsteps(
			portableRotationRadius(data, section),
			angleX,
			angleY,
			angleZ
		);
	}

	/**
	 * Rotation radius: distance from the portable center to the farthest corner of the section
	 * mesh box, times scale. Mesh X -0.5 to 0.5, Y 0 to 10, Z -0.5 to 0.5 and pivot (0, 5, 0) give
	 * sqrt(0.25 + 25 + 0.25) ≈ 5.05. An empty mesh yields NaN.
	 */
	private static double portableRotationRadius(CompoundTag data,
												 FelledTrunkCollisionMesh.Section section) {
		if (data == null || section == null || section.mesh() == null || section.mesh().isEmpty()) {
			return Double.NaN;
		}
		Vec3 center = TreePieceLifecycle.portableLocalCenter(data);
		double pivotX = center.x;
		double pivotY = center.y - section.cutY();
		double pivotZ = center.z;
		ObjCollisionMesh mesh = section.mesh();
		double rx = Math.max(Math.abs(mesh.minX - pivotX), Math.abs(mesh.maxX - pivotX));
		double ry = Math.max(Math.abs(mesh.minY - pivotY), Math.abs(mesh.maxY - pivotY));
		double rz = Math.max(Math.abs(mesh.minZ - pivotZ), Math.abs(mesh.maxZ - pivotZ));
		float scaleValue = data.contains("VrrwScale", Tag.TAG_FLOAT) ? data.getFloat("VrrwScale") : 1.0F;
		// Non-finite scale counts as 1 and any scale below 0.01, negative ones included, is raised
		// to 0.01.
		double scale = Float.isFinite(scaleValue) ? Math.max(0.01F, scaleValue) : 1.0D;
		double radius = Math.sqrt(rx * rx + ry * ry + rz * rz) * scale;
		return Double.isFinite(radius) ? radius : Double.NaN;
	}

	/**
	 * Clamps to 0 to 1 and backs off by 0.0001 so the body stops just short of the surface.
	 */
	private static double clippedSweepFraction(double fraction) {
		return Math.max(0.0D, Math.min(1.0D, fraction) - 0.0001D);
	}

	/**
	 * Degenerate or missing normals are replaced by straight up.
	 */
	private static Vec3 unitContactNormal(@Nullable Vec3 contactNormal) {
		return finite(contactNormal) && contactNormal.lengthSqr() > 1.0E-12
			? contactNormal.normalize()
			: new Vec3(0.0D, 1.0D, 0.0D);
	}

	private static TreePortableDropMotion.Contact portableContact(Vec3 contactNormal,
																  Vec3 sampleMovement) {
		// Grounded only when moving into an upward-facing normal; otherwise block on steep axes.
		boolean approaches = finite(sampleMovement)
			&& sampleMovement.dot(contactNormal) < -1.0E-6;
		// Grounded needs an upward-facing normal (Y above 0.15) and movement into it. A floor (0,
		// 1, 0) hit while moving (0, -0.2, 0) has dot -0.2 and is grounded with no blocked axes; a
		// wall (1, 0, 0) hit while moving into it is not grounded and blocks X.
		boolean grounded = contactNormal.y > 0.15D
			&& approaches;
		boolean positiveX = !grounded
			&& Math.abs(contactNormal.x) > 0.15D;
		boolean positiveY = !grounded
			&& Math.abs(contactNormal.y) > 0.15D;
		boolean positiveZ = !grounded
			&& Math.abs(contactNormal.z) > 0.15D;
		return TreePortableDropMotion.Contact.normalAware(
			positiveX,
			positiveY,
			positiveZ,
			grounded,
			contactNormal
		);
	}

	/**
	 * Same ground test as portableContact, used by the accumulator to pick support contacts.
	 */
	private static boolean isGroundContact(Vec3 contactNormal, Vec3 sampleMovement) {
		return finite(contactNormal)
			&& contactNormal.y > 0.15D
			&& finite(sampleMovement) && sampleMovement.dot(contactNormal) < -1.0E-6;
	}

	private static TreePortableDropMotion.Contact combineContact(TreePortableDropMotion.Contact left,
															   TreePortableDropMotion.Contact right) {
		return TreePortableDropMotion.Contact.combine(left, right);
	}

	/**
	 * The displacement of this tick is used directly as a per-tick velocity.
	 */
	private static TreePortableDropMotion.Velocity velocityBetween(Vec3 from, Vec3 to) {
		if (!finite(from) || !finite(to)) {
			return TreePortableDropMotion.Velocity.ZERO;
		}
		Vec3 delta = to.subtract(from);
		return new TreePortableDropMotion.Velocity(delta.x, delta.y, delta.z);
	}

	@Nullable
	private Vec3 portableSupportNormal(ObjCollisionInstance collision) {
		// A ray from 0.3 above the bottom center of the bounds to 0.45 below it looks for the
		// supporting face.
		AABB bounds = collision.worldBounds;
		Vec3 rayStart = new Vec3(
			(bounds.minX + bounds.maxX) * 0.5D,
			bounds.minY + 0.30D,
			(bounds.minZ + bounds.maxZ) * 0.5D
		);
		Vec3 rayEnd = new Vec3(
			rayStart.x,
			bounds.minY - 0.45D,
			rayStart.z
		);
		// Cast straight down from just above the bottom centre to find the supporting surface.
		SurfaceNetCollisionCache.RayHit groundHit = TreeLandingSupport.raycastSurfaceFace(
			level(),
			rayStart,
			rayEnd
		);
		// Hits with a normal Y of 0.15 or less count as walls, not support.
		if (groundHit == null || !finite(groundHit.normal()) || groundHit.normal().y <= 0.15D) {
			return null;
		}
		return groundHit.normal().normalize();
	}

    /**
     * Checks whether a remainder left after a split would rest where it is: the section for the
     * given interval is posed at the anchor with the current synced angles, its lowest points are
     * sampled, and ground within the allowed gap band counts as contact. Contacts form a support
     * patch that goes to the stability check. The result is WAITING only when no stable support
     * was found and some sample was unloaded.
     */
    private RetainedSplitSupport retainedSplitSupport(CompoundTag data, float fromY, float topY,
                                                      Vec3 anchor) {
        if (data == null || anchor == null || !finite(anchor)) {
            return RetainedSplitSupport.UNSUPPORTED;
        }
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                data.getString("VrrwWood"), data.getInt("VrrwVariant"), false, fromY, topY,
                data.contains("RemovedTreeComponents", Tag.TAG_LONG_ARRAY)
                        ? BitSet.valueOf(data.getLongArray("RemovedTreeComponents")).stream().toArray() : new int[0],
                data.contains("IncludedTreeComponents", Tag.TAG_INT_ARRAY)
                        ? data.getIntArray("IncludedTreeComponents") : null,
                TreeComponentFragments.encoded(data));
        if (section == null || section.isEmpty()) {
            return RetainedSplitSupport.UNSUPPORTED;
        }
        ObjCollisionInstance current = buildPortableCollisionInstanceAt(data, section, anchor.x, anchor.y, anchor.z,
                entityData.<Float>get(PORTABLE_ANGLE_X), entityData.<Float>get(PORTABLE_ANGLE_Y),
                entityData.<Float>get(PORTABLE_ANGLE_Z));
        if (current == null) {
            return RetainedSplitSupport.UNSUPPORTED;
        }
        Vec3[] samples = current.lowestWorldSupportSamples(LANDING_SUPPORT_GRID);
        if (samples.length == 0) {
            return RetainedSplitSupport.UNSUPPORTED;
        }
        var trace = TreeLandingSupport.begin(level());
        boolean unloaded = false;
        int contacts = 0;
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        double minSum = Double.POSITIVE_INFINITY;
        double maxSum = Double.NEGATIVE_INFINITY;
        double minDifference = Double.POSITIVE_INFINITY;
        double maxDifference = Double.NEGATIVE_INFINITY;
        double supportY = Double.NEGATIVE_INFINITY;
        try {
            for (Vec3 sample : samples) {
                TreeLandingSupport.GroundSample sampledGround = TreeLandingSupport.sample(
                        level(), trace, sample.x, sample.z, sample.y);
                if (sampledGround.state() == TreeLandingSupport.State.UNLOADED) {
                    unloaded = true;
                    continue;
                }
                // Only ground within a small band around the sample point counts as a contact.
                double gap = sampledGround.supportY() - sample.y;
                // Only ground from 0.2 below to 0.5 above the sample counts: a sample at Y 64.3
                // over ground at 64.0 gives -0.3 and is ignored, ground at 64.5 gives 0.2 and
                // counts.
                if (!sampledGround.supported() || gap < -0.2 || gap > 0.5) {
                    continue;
                }
                double x = sample.x;
                double z = sample.z;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
                // Besides X and Z ranges the patch records ranges of x + z and x - z, so its
                // extent along both diagonals is known as well.
                double sum = x + z;
                double difference = x - z;
                minSum = Math.min(minSum, sum);
                maxSum = Math.max(maxSum, sum);
                minDifference = Math.min(minDifference, difference);
                maxDifference = Math.max(maxDifference, difference);
                supportY = Math.max(supportY, sampledGround.supportY());
                contacts++;
            }
        } finally {
            TreeLandingSupport.end(trace);
        }
        if (contacts > 0) {
            TreeSupportStability.SupportPatch support = new TreeSupportStability.SupportPatch(minX, maxX,
                    minZ, maxZ, minSum, maxSum, minDifference, maxDifference, supportY, contacts);
            double scale = data.contains("VrrwScale", Tag.TAG_FLOAT) ? data.getFloat("VrrwScale") : 1.0;
            double frictionRadius = TreeSupportStability.contactRadius(
                    section.mesh().maxX - section.mesh().minX,
                    section.mesh().maxY - section.mesh().minY,
                    section.mesh().maxZ - section.mesh().minZ, scale);
            // The UUID bits seed the stability check, so the same piece gives the same verdict
            // each time.
            var verdict = TreeSupportStability.evaluate(
                    support, anchor, frictionRadius, getUUID().getLeastSignificantBits());
            if (verdict.stable()) {
                return RetainedSplitSupport.SUPPORTED;
            }
        }
        return unloaded ? RetainedSplitSupport.WAITING : RetainedSplitSupport.UNSUPPORTED;
    }

    private enum RetainedSplitSupport { SUPPORTED, UNSUPPORTED, WAITING }

    /**
     * Ends free rigid motion once the integrator reports sleeping: the tag leaves free rigid mode,
     * the age moves past the hinge, and collision is indexed as pickup (role 0) for portable drops
     * or with the desired role for other pieces.
     */
    private void settlePortableDrop() {
        TreePortableDropMotion.State state = portableMotion;
        if (state == null || !state.sleeping()) {
            return;
        }
        TreeMovingBudget.release(this);
        portableBoundaryRetry = TreeBoundaryRetryPolicy.resolved();
        CompoundTag data = getDataTag();
        if (data == null) {
            return;
        }
        boolean pickup = TreePieceLifecycle.isPortableDrop(data);
        // The tag is rewritten when the piece is unsettled, or settled with the free rigid flag
        // still set.
        boolean settleData = !isSettled() || data.getBoolean("TreeFreeRigidMotion");
        if (settleData) {
            CompoundTag settled = data.copy();
            TreePieceLifecycle.finishFreeRigidMotion(settled);
            publishData(settled, false, false);
            // Pushing the age past the hinge ticks keeps a later tick from treating the piece as
            // still hinging.
            entityData.set(AGE, Math.max(getAgeTicks(), hingeMotionTicks(settled) + 1));
        }
        int collisionKey = pickup ? 0 : desiredCollisionRoleKey();
        // Indexing is skipped only when the tag was unchanged and the shape matching the role
        // already exists.
        if (settleData || (pickup && pickupCollisionInstance == null)
                || (!pickup && axeCollisionInstance == null)) {
            indexCollision(collisionKey);
        }
        treeDiagnosticTrace = TreeDiagnosticTrace.settled(this, treeDiagnosticTrace, "free_rigid", state);
    }

    /**
     * Narrows the double angles to float for syncing; a null state leaves the synced values
     * unchanged.
     */
    private void syncPortableAngles(TreePortableDropMotion.State state) {
        if (state == null) {
            return;
        }
        entityData.set(PORTABLE_ANGLE_X, (float) state.angleX());
        entityData.set(PORTABLE_ANGLE_Y, (float) state.angleY());
        entityData.set(PORTABLE_ANGLE_Z, (float) state.angleZ());
    }

    /**
     * Collects sweep hits as global fractions of the whole move: the earliest hit with its
     * geometry, the earliest ground support, and a patch of ground contacts close to the earliest
     * hit. One instance is used per static sweep, another for moving peers.
     */
    private static final class PortableSweepAccumulator {
        double earliestFraction;
        int earliestSample;
        Vec3 earliestPoint;
        Vec3 earliestFrom;
        Vec3 earliestTo;
        Vec3 earliestNormal;
        TreeLandingSupport.HitSource earliestSource;
        double earliestApproachSpeed;
        int supportSample;
        double supportFraction;
        Vec3 supportNormal;
        int supportContacts;
        double supportMinX;
        double supportMaxX;
        double supportMinZ;
        double supportMaxZ;
        double supportMinSum;
        double supportMaxSum;
        double supportMinDifference;
        double supportMaxDifference;
        double supportY;

        PortableSweepAccumulator() { reset(); }

        void reset() {
            earliestFraction = 1.0;
            earliestSample = -1;
            earliestPoint = null;
            earliestFrom = null;
            earliestTo = null;
            earliestNormal = null;
            earliestSource = null;
            earliestApproachSpeed = 0.0;
            supportSample = -1;
            supportFraction = Double.POSITIVE_INFINITY;
            supportNormal = null;
            resetSupportPatch();
        }

        private void resetSupportPatch() {
            supportContacts = 0;
            supportMinX = Double.POSITIVE_INFINITY;
            supportMaxX = Double.NEGATIVE_INFINITY;
            supportMinZ = Double.POSITIVE_INFINITY;
            supportMaxZ = Double.NEGATIVE_INFINITY;
            supportMinSum = Double.POSITIVE_INFINITY;
            supportMaxSum = Double.NEGATIVE_INFINITY;
            supportMinDifference = Double.POSITIVE_INFINITY;
            supportMaxDifference = Double.NEGATIVE_INFINITY;
            supportY = Double.NEGATIVE_INFINITY;
        }

        /**
         * Global fraction of a hit: (step - 1) / steps + local / steps. With 4 steps, a hit
         * halfway through step 3 gives 0.5 + 0.125 = 0.625.
         */
        void accept(int arrayIndex, int sampleCount, int sampleIndex, Vec3 segmentFrom, Vec3 segmentTo,
                    TreeLandingSupport.SegmentHit hit) {
            // Invalid step numbers and missing hits are ignored; step numbers run from 1 to
            // sampleCount.
            if (hit == null || sampleCount <= 0 || arrayIndex < 1 || arrayIndex > sampleCount) {
                return;
            }
            double segmentLength = segmentFrom.distanceTo(segmentTo);
            double localFraction = segmentLength > 1.0e-8
                    ? Math.max(0.0, Math.min(1.0, hit.distance() / segmentLength)) : 0.0;
            Vec3 movement = segmentTo.subtract(segmentFrom);
            // A sample that starts touching a surface but does not move into it is ignored, so
            // resting contacts do not stop the body.
            if (localFraction <= 1.0e-6 && movement.dot(hit.normal()) >= -1.0e-6) {
                return;
            }
            double fraction = (arrayIndex - 1.0) / sampleCount + localFraction / sampleCount;
            Vec3 normal = unitContactNormal(hit.normal());
            boolean groundContact = isGroundContact(normal, movement);
            // A hit earlier by more than the manifold epsilon makes the collected patch stale, so
            // it restarts.
            if (fraction < earliestFraction - TreePortableDropMotion.CONTACT_MANIFOLD_FRACTION_EPSILON) {
                resetSupportPatch();
            }
            if (groundContact && fraction < supportFraction) {
                supportSample = sampleIndex;
                supportFraction = fraction;
                supportNormal = normal;
            }
            // New earliest hit: strictly earlier, or tied within 1e-12 and from a higher priority
            // source.
            boolean primary = fraction < earliestFraction - 1.0e-12
                    || (Math.abs(fraction - earliestFraction) <= 1.0e-12
                    && sourcePriority(hit.source()) < sourcePriority(earliestSource));
            if (primary) {
                earliestFraction = fraction;
                earliestSample = sampleIndex;
                earliestNormal = hit.normal();
                earliestFrom = segmentFrom;
                earliestTo = segmentTo;
                earliestPoint = hit.position();
                earliestSource = hit.source();
                // Approach speed is the into-surface movement of one substep times the substep
                // count, per full move: 0.05 per substep over 4 substeps gives 0.2.
                earliestApproachSpeed = Math.max(0.0, -movement.dot(normal)) * sampleCount;
            }
            // Ground contacts within the epsilon of the current earliest hit join the support
            // patch.
            if (groundContact && fraction <= earliestFraction + TreePortableDropMotion.CONTACT_MANIFOLD_FRACTION_EPSILON) {
                Vec3 point = hit.position();
                supportMinX = Math.min(supportMinX, point.x);
                supportMaxX = Math.max(supportMaxX, point.x);
                supportMinZ = Math.min(supportMinZ, point.z);
                supportMaxZ = Math.max(supportMaxZ, point.z);
                double sum = point.x + point.z;
                double difference = point.x - point.z;
                supportMinSum = Math.min(supportMinSum, sum);
                supportMaxSum = Math.max(supportMaxSum, sum);
                supportMinDifference = Math.min(supportMinDifference, difference);
                supportMaxDifference = Math.max(supportMaxDifference, difference);
                supportY = Math.max(supportY, point.y);
                supportContacts++;
            }
        }

        PortablePoseSweep finish() {
            // Support found well after the first hit is not coincident with it and is dropped.
            if (supportFraction > earliestFraction + TreePortableDropMotion.CONTACT_MANIFOLD_FRACTION_EPSILON) {
                supportSample = -1;
                supportFraction = Double.POSITIVE_INFINITY;
                supportNormal = null;
                supportContacts = 0;
            }
            TreeSupportStability.SupportPatch support = supportContacts <= 0
                    ? TreeSupportStability.SupportPatch.NONE
                    : new TreeSupportStability.SupportPatch(supportMinX, supportMaxX, supportMinZ,
                    supportMaxZ, supportMinSum, supportMaxSum, supportMinDifference,
                    supportMaxDifference, supportY, supportContacts);
            // No hit at all gives the shared CLEAR result.
            return earliestSample < 0
                    ? PortablePoseSweep.CLEAR
                    : new PortablePoseSweep(false, false, earliestSample, earliestFraction, earliestNormal,
                    earliestFrom, earliestTo, earliestPoint, earliestSource, earliestApproachSpeed,
                    supportSample, supportFraction, supportNormal, support);
        }

        /**
         * Tie order between sources at the same fraction; a missing source ranks last.
         */
        private static int sourcePriority(@Nullable TreeLandingSupport.HitSource source) {
            if (source == null) {
                return Integer.MAX_VALUE;
            }
            return switch (source) {
                case SURFACE_NET -> 0;
                case CUT_STUMP -> 1;
                case STANDING_TREE -> 2;
                case FELLED_TREE -> 3;
                case VANILLA_COLLIDER -> 4;
            };
        }
    }

    /**
     * Result of resolvePortableMotion: the committed anchor and pose, velocity, contact, support
     * data, contacts kept for diagnostics and fracture, the waiting flags, and how much of the
     * move was completed.
     */
    private record PortableMove(Vec3 anchor, ObjCollisionInstance pose,
                                TreePortableDropMotion.Velocity resolvedVelocity, TreePortableDropMotion.Contact contact,
                                @Nullable Vec3 contactNormal, TreeSupportStability.SupportPatch supportPatch,
                                @Nullable PortablePoseSweep diagnosticContact,
                                @Nullable PortablePoseSweep treeContact,
                                boolean waiting,
                                boolean denseContinue,
                                double motionFraction) {
        /**
         * LOCAL_WAITING and SWEEP_WAITING carry identical values; tickPortableDrop tells them
         * apart by reference.
         */
        private static final PortableMove LOCAL_WAITING = new PortableMove(Vec3.ZERO, null,
                TreePortableDropMotion.Velocity.ZERO, TreePortableDropMotion.Contact.NONE,
                null, TreeSupportStability.SupportPatch.NONE, null, null, true, false, 0.0);
        private static final PortableMove SWEEP_WAITING = new PortableMove(Vec3.ZERO, null,
                TreePortableDropMotion.Velocity.ZERO, TreePortableDropMotion.Contact.NONE,
                null, TreeSupportStability.SupportPatch.NONE, null, null, true, false, 0.0);
        /**
         * DENSE_CONTINUE is the only result with denseContinue set; it holds the pose while the
         * sweep resumes next tick.
         */
        private static final PortableMove DENSE_CONTINUE = new PortableMove(Vec3.ZERO, null,
                TreePortableDropMotion.Velocity.ZERO, TreePortableDropMotion.Contact.NONE,
                null, TreeSupportStability.SupportPatch.NONE, null, null, false, true, 0.0);

        @Nullable
        public Vec3 contactNormal() {
            return contactNormal;
        }

        @Nullable
        public PortablePoseSweep diagnosticContact() {
            return diagnosticContact;
        }

        @Nullable
        public PortablePoseSweep treeContact() {
            return treeContact;
        }
    }

    /**
     * Outcome of one pose sweep, reduced to the earliest hit plus coincident support. WAITING,
     * DENSE_CONTINUE and CLEAR are shared constants; hit() is true only for a complete contact
     * record.
     */
    private record PortablePoseSweep(boolean waiting,
                                     boolean denseContinue,
                                     int sampleIndex,
                                     double fraction,
                                     @Nullable Vec3 normal,
                                     @Nullable Vec3 from,
                                     @Nullable Vec3 to,
                                     @Nullable Vec3 contactPoint,
                                     @Nullable TreeLandingSupport.HitSource source,
                                     double approachSpeed,
                                     int supportSampleIndex,
                                     double supportFraction,
                                     @Nullable Vec3 supportNormal,
                                     TreeSupportStability.SupportPatch supportPatch) {
        private static final PortablePoseSweep WAITING = new PortablePoseSweep(true, false, -1, 0.0, null, null,
                null, null, null, 0.0, -1, Double.POSITIVE_INFINITY, null,
                TreeSupportStability.SupportPatch.NONE);
        private static final PortablePoseSweep DENSE_CONTINUE = new PortablePoseSweep(false, true, -1, 0.0, null,
                null, null, null, null, 0.0, -1, Double.POSITIVE_INFINITY, null,
                TreeSupportStability.SupportPatch.NONE);
        private static final PortablePoseSweep CLEAR = new PortablePoseSweep(false, false, -1, 1.0, null,
                null, null, null, null, 0.0, -1, Double.POSITIVE_INFINITY, null,
                TreeSupportStability.SupportPatch.NONE);

        /**
         * A null patch becomes NONE so callers can merge patches without null checks.
         */
        private PortablePoseSweep {
            if (supportPatch == null) {
                supportPatch = TreeSupportStability.SupportPatch.NONE;
            }
        }

        private boolean hit() {
            return !waiting && !denseContinue && sampleIndex >= 0 && normal != null
                    && from != null && to != null && contactPoint != null && source != null;
        }

        /**
         * Support counts only when it is complete and no later than the manifold epsilon after the
         * first hit.
         */
        private boolean hasCoincidentSupport() {
            return supportSampleIndex >= 0 && supportNormal != null && Double.isFinite(supportFraction)
                    && supportFraction <= fraction + TreePortableDropMotion.CONTACT_MANIFOLD_FRACTION_EPSILON;
        }

        @Nullable
        public Vec3 normal() { return normal; }

        @Nullable
        public Vec3 from() { return from; }

        @Nullable
        public Vec3 to() { return to; }

        @Nullable
        public Vec3 contactPoint() { return contactPoint; }

        @Nullable
        public TreeLandingSupport.HitSource source() { return source; }

        @Nullable
        public Vec3 supportNormal() { return supportNormal; }
    }

    /**
     * Heavy roll trajectory check: WAITING, or PLANNED with the fraction of the roll that may be
     * used, 1.0 when clear.
     */
    private record SlopeRollValidation(HeavyRollPlanState state,
                                       double safeFraction) {
        private static final SlopeRollValidation WAITING =
                new SlopeRollValidation(HeavyRollPlanState.WAITING, 0.0);
        private static final SlopeRollValidation CLEAR =
                new SlopeRollValidation(HeavyRollPlanState.PLANNED, 1.0);

        /**
         * Blocked fractions are clamped to 0 to 1.
         */
        private static SlopeRollValidation blocked(double safeFraction) {
            return new SlopeRollValidation(HeavyRollPlanState.PLANNED,
                    Math.max(0.0, Math.min(1.0, safeFraction)));
        }
    }

    /**
     * Endpoint verdict of a heavy roll; STABLE carries the vertical correction that settles the
     * piece on its support.
     */
    private enum HeavyEndpointState {
        STABLE,
        UNSTABLE,
        WAITING
    }

    private record HeavyEndpointValidation(HeavyEndpointState state, double correctionY) {
        private static final HeavyEndpointValidation WAITING =
                new HeavyEndpointValidation(HeavyEndpointState.WAITING, 0.0);
        private static final HeavyEndpointValidation UNSTABLE =
                new HeavyEndpointValidation(HeavyEndpointState.UNSTABLE, 0.0);

        private static HeavyEndpointValidation stable(double correctionY) {
            return new HeavyEndpointValidation(HeavyEndpointState.STABLE, correctionY);
        }
    }

    /**
     * Plans where the hinge fall first touches the ground. Guards skip finished, settled, already
     * planned or retry-delayed pieces and need the planning budget. Procedural pieces and empty
     * geometry complete at the gravity target angle with no contact. Otherwise the planner
     * searches between start and target angles using point probes and swept probes that share one
     * HingeSweepContext; a waiting context or plan schedules a retry 20 ticks later.
     */
    private void planHingeContact(int age) {
        CompoundTag data = getDataTag();
        if (data == null || age >= hingeMotionTicks(data) || isSettled()
                || TreePieceLifecycle.hingeContactPlanned(data)) return;
        long gameTime = level().getGameTime();
        if (data.contains("TreeHingeContactRetryAt", Tag.TAG_LONG)
                && gameTime < data.getLong("TreeHingeContactRetryAt")) return;
        if (!claimTreePlanningBudget()) return;
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        data = getDataTag();
        if (data == null) return;
        // With no canonical mesh the fall simply ends at the gravity target angle with contact
        // component -1, so the contact stays invalid.
        if (canonical == null || canonical.isEmpty() || data.getBoolean("VrrwProcedural")) {
            completeHingePlan(data, TreePieceLifecycle.gravityTargetAngle(data),
                    -1, Vec3.ZERO, new Vec3(0, 1, 0));
            return;
        }
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                data.getString("VrrwWood"), data.getInt("VrrwVariant"), false,
                getSectionFrom(), getTopY(), getRemovedTreeComponents(),
                getVrrwIncludedComponents(), TreeComponentFragments.encoded(data));
        if (section == null || section.isEmpty()) {
            completeHingePlan(data, TreePieceLifecycle.gravityTargetAngle(data),
                    -1, Vec3.ZERO, new Vec3(0, 1, 0));
            return;
        }
        FelledTrunkCollisionMesh.Section.ContactSample[] samples = section.contactSamples();
        if (samples.length == 0) {
            completeHingePlan(data, TreePieceLifecycle.gravityTargetAngle(data),
                    -1, Vec3.ZERO, new Vec3(0, 1, 0));
            return;
        }
        // The pivot is converted to section coordinates, measured from the cut plane like the
        // samples.
        Vec3 localPivot = fallPivot(data);
        Vec3 sectionPivot = new Vec3(localPivot.x, localPivot.y - section.cutY(), localPivot.z);
        // Samples within this radius of the hinge are ignored, so the piece does not collide with
        // the ground at its own hinge.
        double hingeExclusion = hingeExclusionRadius(section, samples, sectionPivot);
        double maximumAngle = TreePieceLifecycle.gravityTargetAngle(data);
        double minimumAngle = TreePieceLifecycle.fallStartAngle(data);
        Object supportBatch = TreeLandingSupport.begin(level());
        // This block position is passed with the entity to every segment sweep batch of the plan.
        BlockPos complementaryStumpRoot = blockPosition();
        HingeSweepContext sweepContext = new HingeSweepContext(samples, sectionPivot, hingeExclusion);
        final TreeRigidMotionPlanner.ContactPlan plan;
        try {
            // Planning works on a fixed snapshot of the tag so both probe lambdas see the same
            // data.
            final CompoundTag snapshot = data;
            plan = TreeRigidMotionPlanner.firstContact(minimumAngle, maximumAngle,
                    angle -> sampleHingePose(snapshot, section, samples,
                            sectionPivot, hingeExclusion, angle, supportBatch, sweepContext),
                    (previousAngle, angle) -> sweepHingePose(snapshot, section,
                            samples, sectionPivot, hingeExclusion,
                            previousAngle, angle, complementaryStumpRoot, sweepContext));
        } finally {
            // The support batch is closed even when planning throws.
            TreeLandingSupport.end(supportBatch);
        }
        // A waiting context means some part of the search could not run, for lack of loaded chunks
        // or budget, so no plan is published.
        if (sweepContext.waiting) {
            waitForHingeContact(data, gameTime);
            return;
        }
        // Publish the plan against the current tag rather than the snapshot used for planning.
        data = getDataTag();
        // The plan is published against the current tag, since planning may have read a tag that
        // has changed since; a waiting plan also schedules a retry.
        if (data == null) return;if (plan.state() == TreeRigidMotionPlanner.ContactState.WAITING) {
            waitForHingeContact(data, gameTime);
            return;
        }
        // Angle, contact component, point and normal from the planner, plus the source of the last
        // accepted sweep hit, go into the published plan.
        completeHingePlan(data, (float) plan.angle(), plan.component(),
                plan.worldPoint(), plan.normal(), complementaryStumpRoot,
                sweepContext.contactSource);
    }

    /**
     * Static probe at one hinge angle: every eligible sample outside the exclusion radius is posed
     * and the ground below it sampled. Unloaded samples are removed from the context for the rest
     * of the plan; the sample with the smallest clearance above ground gives the component and
     * point. The normal is always reported as straight up.
     */
    private TreeRigidMotionPlanner.AngleProbe sampleHingePose(CompoundTag data,
            FelledTrunkCollisionMesh.Section section,
            FelledTrunkCollisionMesh.Section.ContactSample[] samples, Vec3 sectionPivot,
            double hingeExclusion, double angle, Object supportBatch,
            HingeSweepContext context) {
        ObjCollisionInstance pose = buildCollisionInstance(data, section, angle);
        if (pose == null) return TreeRigidMotionPlanner.AngleProbe.empty(0);
        int loaded = 0;
        int supported = 0;
        int bestComponent = -1;
        double minimumClearance = Double.POSITIVE_INFINITY;
        Vec3 bestPoint = Vec3.ZERO;
        double exclusionSquared = hingeExclusion * hingeExclusion;
        for (int index = 0; index < samples.length; index++) {
            if (context == null || !context.eligible(index)) continue;
            FelledTrunkCollisionMesh.Section.ContactSample sample = samples[index];
            if (sample.localPoint().distanceToSqr(sectionPivot) <= exclusionSquared) continue;
            Vec3 world = pose.localPointToWorld(sample.localPoint());
            TreeLandingSupport.GroundSample ground = TreeLandingSupport.sample(
                    level(), supportBatch, world.x, world.z, world.y);
            // Removal is permanent for this planning call, so later sweeps skip the sample as
            // well.
            if (ground.state() == TreeLandingSupport.State.UNLOADED) {
                context.remove(index); continue; } loaded++;
            if (!ground.supported()) continue; supported++;
            // Negative clearance means the sample is already below the ground surface at this
            // angle.
            double clearance = world.y - ground.supportY();
            if (clearance < minimumClearance) {
                minimumClearance = clearance;
                bestComponent = sample.component();
                bestPoint = new Vec3(world.x, ground.supportY(), world.z);
            }
        }
            return new TreeRigidMotionPlanner.AngleProbe(loaded, supported,
                    minimumClearance, bestComponent, bestPoint, new Vec3(0, 1, 0));
    }

    /**
     * Swept probe from one hinge angle to the next. Bits of a long track samples, so more than 64
     * samples are rejected. The step count comes from the largest sample lever arm; within each
     * substep the eligible samples are grouped into envelopes whose chunks are loaded, the budget
     * is reserved, and each group is swept. The earliest hit across groups, ties going to the
     * lower sample index, gives the contact angle.
     */
    @Nullable
    private TreeRigidMotionPlanner.SweepProbe sweepHingePose(CompoundTag data,
            FelledTrunkCollisionMesh.Section section,
            FelledTrunkCollisionMesh.Section.ContactSample[] samples,
            Vec3 sectionPivot, double hingeExclusion,
            double previousAngle, double angle, BlockPos complementaryStumpRoot,
            HingeSweepContext context) {
        if (samples.length == 0) {
            return null;
        }
        // Sample indices are tracked as bits in a long, so at most 64 samples fit.
        if (samples.length > 64) {
            return null;
        }
        if (context == null) {
            return null;
        }
        // Scale magnitude is used, floored at 0.01.
        double scale = data.contains("VrrwScale", Tag.TAG_FLOAT)
                ? Math.max(0.01, Math.abs(data.getFloat("VrrwScale"))) : 1.0;
        double exclusionSquared = hingeExclusion * hingeExclusion;
        double maximumRadius = 0.0;
        for (FelledTrunkCollisionMesh.Section.ContactSample sample : samples) {
            if (sample.localPoint().distanceToSqr(sectionPivot) <= exclusionSquared) {
                continue;
            }
            // Largest distance of a counted sample from the pivot, times scale, used as the
            // rotation radius for the substep count.
            maximumRadius = Math.max(maximumRadius,
                sample.localPoint().distanceTo(sectionPivot) * scale);
        }
        int substeps = TreeLandingSupport.rotationalCcdSubsteps(
                maximumRadius, angle - previousAngle, 0.0, 0.0);
        // No usable substep count means the sweep cannot be bounded, so the context waits.
        if (substeps <= 0) {
            context.waiting = true;
            return null;
        }
        ObjCollisionInstance fromPose = buildCollisionInstance(data, section, previousAngle);
        if (fromPose == null) {
            context.waiting = true;
            return null;
        }
        // Even split of the angle change; substep k ends at previousAngle + k × angleStep.
        double angleStep = (angle - previousAngle) / substeps;
        for (int substep = 1; substep <= substeps; substep++) {
            double toAngle = previousAngle + angleStep * substep;
            ObjCollisionInstance toPose = buildCollisionInstance(data, section, toAngle);
            if (toPose == null) {
                context.waiting = true;
                return null;
            }
            // Groups are rebuilt each substep because sample positions change.
            context.resetGroups();
            int selectedCount = 0;
            for (int index = 0; index < samples.length; index++) {
                if (!context.eligible(index)) continue;
                FelledTrunkCollisionMesh.Section.ContactSample sample = samples[index];
                if (sample.localPoint().distanceToSqr(sectionPivot) <= exclusionSquared) continue;
                Vec3 start = fromPose.localPointToWorld(sample.localPoint());
                Vec3 end = toPose.localPointToWorld(sample.localPoint());
                // Segment envelope of one sample, inflated slightly before grouping.
                AABB sampleEnvelope = new AABB(start, end).inflate(0.015725);
                if (!TreeLandingSupport.envelopeChunksLoaded(level(), sampleEnvelope)) {
                    // A sample whose own envelope is not loaded is dropped from the plan;
                    // otherwise it joins the first group whose grown envelope is still fully
                    // loaded.
                    context.remove(index); continue; } int group = -1; for (int candidateGroup = 0; candidateGroup < context.groupCount; candidateGroup++) {
                    AABB candidate = TreeLandingSupport.includeEnvelope(context.groupEnvelopes[candidateGroup], sampleEnvelope);
                    if (!TreeLandingSupport.envelopeChunksLoaded(level(), candidate)) {
                        continue;
                    }
                    context.groupEnvelopes[candidateGroup] = candidate;
                    group = candidateGroup;
                    break;
                }
                // No existing group can take the sample, so it starts a new one; more than 64
                // groups make the context wait.
                if (group < 0) {
                    if (context.groupCount >= context.groupEnvelopes.length) {
                        context.waiting = true; return null; } group = context.groupCount++; context.groupEnvelopes[group] = sampleEnvelope;
                }
                // Marks the sample in its group mask; the bit index is the sample index.
                context.groupMasks[group] |= 1L << index;
                selectedCount++;
            }
            // If no sample could be swept this substep, the sweep waits when no eligible sample
            // remains at all, otherwise it moves on to the next substep.
            if (selectedCount == 0) { if (context.eligibleLoadedPrefixMask == 0L) { context.waiting = true; return null; } fromPose = toPose; continue; }
            // After reserving budget, each group opens a segment sweep batch and sweeps its
            // samples from the previous to the current pose; a batch or segment that is not loaded
            // makes the context wait. Resting overlaps are ignored. The hit angle is the substep
            // start plus the hit fraction of the step: previous 0.2, step 0.1, substep 3 and
            // fraction 0.25 give 0.4 + 0.025 = 0.425. The first substep with a hit returns it;
            // otherwise the next one starts from the current pose.
            if (!context.reserve(selectedCount, context.groupCount)) return null; TreeRigidMotionPlanner.SweepProbe best = null; double bestFraction = Double.POSITIVE_INFINITY; int bestSampleIndex = Integer.MAX_VALUE; for (int group = 0; group < context.groupCount; group++) { TreeLandingSupport.SegmentSweepBatch collisionBatch = TreeLandingSupport.beginSegmentSweep(level(), context.groupEnvelopes[group], this, complementaryStumpRoot); try { if (!collisionBatch.ready()) { context.waiting = true; return null; } long selected = context.groupMasks[group]; for (int index = 0; index < samples.length; index++) { if ((selected & (1L << index)) == 0L) continue; FelledTrunkCollisionMesh.Section.ContactSample sample = samples[index]; Vec3 start = fromPose.localPointToWorld(sample.localPoint()); Vec3 end = toPose.localPointToWorld(sample.localPoint()); TreeLandingSupport.SegmentSweep sweep = TreeLandingSupport.sweepTerrainSegment(collisionBatch, start, end); if (sweep.state() == TreeLandingSupport.SweepState.UNLOADED) { context.waiting = true; return null; } if (!sweep.hitTerrain()) continue; TreeLandingSupport.SegmentHit hit = sweep.hit(); double length = start.distanceTo(end); double fraction = length > 1.0E-8 ? Math.max(0.0, Math.min(1.0, hit.distance() / length)) : 0.0; Vec3 movement = end.subtract(start); if (fraction <= 1.0E-6 && movement.dot(hit.normal()) >= -1.0E-6) continue; if (fraction < bestFraction - 1.0E-12 || (Math.abs(fraction - bestFraction) <= 1.0E-12 && index < bestSampleIndex)) { bestFraction = fraction; bestSampleIndex = index; context.contactSource = hit.source(); double hitAngle = toAngle - angleStep + angleStep * fraction; best = new TreeRigidMotionPlanner.SweepProbe(hitAngle, sample.component(), hit.position(), hit.normal()); } } } finally { TreeLandingSupport.endSegmentSweep(collisionBatch); } } if (best != null) return best; fromPose = toPose;
        }
        // No sample hit anything between the two angles.
        return null;
    }

    /**
     * Per planning call state shared by every hinge probe: which samples are still eligible, the
     * cumulative segment and batch budget, and scratch for substep groups. The waiting flag set
     * anywhere here stops the plan from being published.
     */
    private static final class HingeSweepContext {
            boolean waiting;
            @Nullable TreeLandingSupport.HitSource contactSource;
            int segments;
            int batches;
            int groupCount;
            long eligibleLoadedPrefixMask;
            final AABB[] groupEnvelopes = new AABB[64];
            final long[] groupMasks = new long[64];
            /**
             * Invalid inputs, or no sample outside the exclusion radius, mark the context waiting
             * from the start.
             */
            HingeSweepContext(FelledTrunkCollisionMesh.Section.ContactSample[] samples,
                    Vec3 sectionPivot, double hingeExclusion) {
                if (samples == null || samples.length == 0 || samples.length > 64
                        || sectionPivot == null || !finite(sectionPivot)
                        || !Double.isFinite(hingeExclusion) || hingeExclusion < 0.0) {
                    waiting = true;
                    return;
                }
                double exclusionSquared = hingeExclusion * hingeExclusion;
                for (int index = 0; index < samples.length; index++) {
                    FelledTrunkCollisionMesh.Section.ContactSample sample = samples[index];
                    // The negated comparison also skips samples whose distance is NaN.
                    if (sample == null
                            || !(sample.localPoint().distanceToSqr(sectionPivot) > exclusionSquared)) {
                        continue;
                    }
                    eligibleLoadedPrefixMask |= 1L << index;
                }
                if (eligibleLoadedPrefixMask == 0L) {
                    waiting = true;
                }
            }
            /**
             * Out-of-range indices are never eligible, so the 64-bit mask cannot be indexed past
             * its size.
             */
            boolean eligible(int index) {
                return index >= 0 && index < 64
                        && (eligibleLoadedPrefixMask & (1L << index)) != 0L;
            }
            void remove(int index) {
                if (index >= 0 && index < 64) {
                    eligibleLoadedPrefixMask &= ~(1L << index);
                }
            }
            void resetGroups() {
                for (int index = 0; index < groupCount; index++) {
                    groupEnvelopes[index] = null;
                    groupMasks[index] = 0L;
                }
                groupCount = 0;
            }
            /**
             * Reserves budget for one substep; a non-positive request or one that would exceed
             * either cap sets waiting and fails.
             */
            boolean reserve(int requestedSegments, int requestedBatches) {
                if (requestedSegments <= 0 || requestedBatches <= 0
                        || requestedSegments > MAX_HINGE_SWEEP_SEGMENTS - segments
                        || requestedBatches > MAX_HINGE_SWEEP_BATCHES - batches) {
                    waiting = true;
                    return false;
                }
                segments += requestedSegments;
                batches += requestedBatches;
                return true;
            }
    }

    /**
     * Records a retry time 20 ticks ahead and the lifecycle's waiting state, published without
     * revision changes.
     */
    private void waitForHingeContact(CompoundTag data, long gameTime) {
        CompoundTag waiting = data.copy();
        waiting.putLong("TreeHingeContactRetryAt", gameTime + 20);
        TreePieceLifecycle.waitForHingeSupport(waiting);
        publishData(waiting, false, false);
    }

    private void completeHingePlan(CompoundTag source, float angle, int component,
            Vec3 point, Vec3 normal) {
        completeHingePlan(source, angle, component, point, normal, null, null);
    }

    /**
     * Publishes the hinge contact plan. A contact from a point probe has a normal exactly up, so a
     * short vertical sweep of ±0.35 at the point replaces it with the real surface point, normal
     * and hit source; an unloaded sweep schedules a retry instead. The contact is marked valid
     * only for a real component, and the tree source byte is stored only for tree hits.
     */
    private void completeHingePlan(CompoundTag source, float angle, int component,
            Vec3 point, Vec3 normal, @Nullable BlockPos complementaryStumpRoot,
            @Nullable TreeLandingSupport.HitSource contactSource) {
        Vec3 exactPoint = finite(point) ? point : Vec3.ZERO;
        Vec3 exactNormal = finite(normal) && normal.lengthSqr() > 1.0E-12
                ? normal.normalize() : new Vec3(0, 1, 0);
        // distanceToSqr of 1e-8 or less means the normal matches straight up to within 1e-4.
        if (component >= 0 && exactNormal.distanceToSqr(new Vec3(0, 1, 0)) <= 1.0E-8) {
            Vec3 start = exactPoint.add(0, 0.35, 0);
            Vec3 end = exactPoint.add(0, -0.35, 0);
            TreeLandingSupport.SegmentSweepBatch collisionBatch = TreeLandingSupport.beginSegmentSweep(level(),
                new AABB(start, end), this, complementaryStumpRoot);
            final TreeLandingSupport.SegmentSweep sweep;
            try {
                sweep = TreeLandingSupport.sweepTerrainSegment(collisionBatch, start, end);
            } finally {
                TreeLandingSupport.endSegmentSweep(collisionBatch);
            }
            if (sweep.state() == TreeLandingSupport.SweepState.UNLOADED) {
                waitForHingeContact(source, level().getGameTime());
                return;
            }
            if (sweep.hitTerrain()) {
                exactPoint = sweep.hit().position();
                exactNormal = sweep.hit().normal();
                contactSource = sweep.hit().source();
            }
        }
        // The retry stamp is removed along with marking the plan, so an old retry time cannot
        // delay anything later.
        CompoundTag planned = source.copy();
        TreePieceLifecycle.markHingeContactPlanned(planned, angle);
        planned.remove("TreeHingeContactRetryAt");
        planned.putInt("TreeContactComponent", component);
        planned.putDouble("TreeContactX", exactPoint.x);
        planned.putDouble("TreeContactY", exactPoint.y);
        planned.putDouble("TreeContactZ", exactPoint.z);
        planned.putDouble("TreeContactNormalX", exactNormal.x);
        planned.putDouble("TreeContactNormalY", exactNormal.y);
        planned.putDouble("TreeContactNormalZ", exactNormal.z);
        planned.putBoolean("TreeContactValid", component >= 0);
        byte treeSource = persistedTreeContactSource(contactSource);
        if (treeSource == 0) {
            planned.remove("TreeContactTreeSource");
        } else {
            planned.putByte("TreeContactTreeSource", treeSource);
        }
        publishData(planned, false, false);
    }

    /**
     * Exclusion radius around the hinge: the component of the sample nearest the pivot gives a
     * mean radius (0.2 when unknown), scaled by 1.75 plus 0.05 and clamped to 0.25 to 1.5. A
     * radius of 0.3 gives 0.575; the default gives 0.4.
     */
    private static double hingeExclusionRadius(FelledTrunkCollisionMesh.Section section,
            FelledTrunkCollisionMesh.Section.ContactSample[] samples, Vec3 pivot) {
        int nearestComponent = -1;
        double nearest = Double.POSITIVE_INFINITY;
        for (FelledTrunkCollisionMesh.Section.ContactSample sample : samples) {
            double distance = sample.localPoint().distanceToSqr(pivot);
            if (distance < nearest) {
                nearest = distance;
                nearestComponent = sample.component();
            }
        }
        ObjMeshComponents.Component component = section.component(nearestComponent);
        double radius = component != null && Double.isFinite(component.meanRadiusSquared())
                ? Math.sqrt(Math.max(0.0, component.meanRadiusSquared())) : 0.2;
        return Math.max(0.25, Math.min(1.5, radius * 1.75 + 0.05));
    }

    private static ContactSample[] leverageSamples(
            ContactSample[] samples, Vec3 pivot, double exclusion, int maximum) {
        ArrayList<ContactSample> ordered = new ArrayList<>();
        double exclusionSquared = exclusion * exclusion;
        for (ContactSample sample : samples) {
            if (sample.localPoint().distanceToSqr(pivot) > exclusionSquared) {
                ordered.add(sample);
            }
        }
        ordered.sort((first, second) -> Double.compare(
            second.localPoint().distanceToSqr(pivot),
            first.localPoint().distanceToSqr(pivot)));
        if (ordered.size() > maximum) {
            ordered.subList(maximum, ordered.size()).clear();
        }
        return ordered.toArray(ContactSample[]::new);
    }

    /**
     * Runs once per hinge landing. The resolved flag is published first, so every later tick
     * returns ALREADY_RESOLVED whatever happens below. With break budget left and a valid contact,
     * each owned non-root component with an owned parent is scored as a break point by moving
     * mass, levers, joint area and the impact kinematics; the planner picks up to the budget, each
     * pick is detached with the impact velocities, and after any split the remaining piece
     * continues its hinge from the contact angle.
     */
    private ImpactBreakState resolveImpactBreakOnce() {
        CompoundTag source = getDataTag();
        if (source == null || source.getBoolean("TreeImpactResolved")) {
            return ImpactBreakState.ALREADY_RESOLVED;
        }
        // Without the planning budget nothing is marked, so the next tick tries again.
        if (!claimTreePlanningBudget()) return ImpactBreakState.DEFERRED;
        CompoundTag settled = source.copy();
        settled.putBoolean("TreeImpactResolved", true);
        publishData(settled, false, false);
        source = settled;
        // Budget clamped to 0 to 2: a stored 5 allows 2 breaks, a negative value allows none.
        int remaining = Math.max(0, Math.min(2, source.getInt("TreeImpactBreakBudget")));
        if (remaining == 0) return ImpactBreakState.RESOLVED;
        if (!source.getBoolean("TreeContactValid") || source.getBoolean("VrrwProcedural")) {
            return ImpactBreakState.RESOLVED;
        }
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        if (canonical == null || canonical.isEmpty()) return ImpactBreakState.RESOLVED;
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                source.getString("VrrwWood"), source.getInt("VrrwVariant"), false,
                getSectionFrom(), getTopY(), getRemovedTreeComponents(),
                getVrrwIncludedComponents(), TreeComponentFragments.encoded(source));
        if (section == null || section.isEmpty()) return ImpactBreakState.RESOLVED;
        TreePieceMass.Mass whole = TreePieceMass.pieceMass(source, getSectionFrom(), getTopY());
        if (!(whole.woodVolume() > 0.0F)) return ImpactBreakState.RESOLVED;
        // Poses at the fall start and at the contact angle, used for fall height and contact
        // speed.
        ObjCollisionInstance baseIndexed = buildCollisionInstance(
                source, section, TreePieceLifecycle.fallStartAngle(source));
        ObjCollisionInstance impactIndexed = buildCollisionInstance(
                source, section, fallTargetAngle(source));
        if (baseIndexed == null || impactIndexed == null) return ImpactBreakState.RESOLVED;

        TreeComponentConnectivity.Graph connectivity =
                TreeComponentConnectivity.forMesh(canonical.mesh());
        int componentCount = connectivity.componentCount();
        int rootComponent = canonical.rootComponent();
        // Ownership is computed once so the candidate loop can test parents cheaply.
        BitSet owned = new BitSet(componentCount);
        for (int component = 0; component < componentCount; component++) {
            if (ownsVrrwComponent(component)) owned.set(component);
        }
        Vec3 contactPoint = new Vec3(source.getDouble("TreeContactX"),
                source.getDouble("TreeContactY"), source.getDouble("TreeContactZ"));
        Vec3 contactNormal = unitContactNormal(new Vec3(
                source.getDouble("TreeContactNormalX"),
                source.getDouble("TreeContactNormalY"),
                source.getDouble("TreeContactNormalZ")));
        Vec3 centerLocal = new Vec3(whole.localCenter().x,
                whole.localCenter().y - section.cutY(), whole.localCenter().z);
        HingeImpactKinematics impact = hingeImpactKinematics(
                source, section, baseIndexed, impactIndexed, centerLocal,
                contactPoint, contactNormal);
        int contactComponent = source.getInt("TreeContactComponent");
        // When the contact was against a tree, the contact policy may veto a candidate or replace
        // its score.
        boolean persistedCollisionOwnsContact = hasPersistedTreeContactSource(source);
        double contactDot = contactNormal.y;
        double currentScale = source.contains("VrrwScale")
                ? source.getFloat("VrrwScale") : 1.0F;
        currentScale = Float.isFinite((float) currentScale)
                ? Math.max(0.01, currentScale) : 1.0;
        // Lever arms of moving groups are measured from the fall pivot.
        Vec3 hingeToSystem = fallPivot(source);
        ArrayList<TreeRigidMotionPlanner.BreakCandidate> candidates = new ArrayList<>();
        for (int component = 0; component < componentCount; component++) {
            int parent = connectivity.parent(component);
            // The root, components without a parent, and components whose parent belongs to
            // another piece cannot be break points.
            if (component == rootComponent || parent < 0 || !owned.get(component)
                    || !owned.get(parent)) continue;
            // Everything owned below the break point moves with it; groups that would take the
            // root are skipped.
            int[] movingSet = ownedSubtree(connectivity, owned, component);
            if (movingSet.length == 0
                    || Arrays.binarySearch(movingSet, rootComponent) >= 0) continue;
            boolean containsContact = Arrays.binarySearch(movingSet, contactComponent) >= 0;
            TreePieceMass.Mass moving = TreePieceMass.componentGroupMass(source, movingSet);
            if (!(moving.woodVolume() > 0.0F)) continue;
            // Small groups are only tested when they contain the contact component.
            if (moving.woodVolume() < 0.2F && !containsContact) continue;
            ObjMeshComponents.Component joint = canonical.component(component);
            if (joint == null) continue;
            // The joint area is π × r² × scale², with the mean radius squared floored at 0.0015.
            double radius = Math.max(0.0015, joint.meanRadiusSquared());
            double areaMeters = Math.PI * radius * currentScale * currentScale;
            Vec3 movingLocal = new Vec3(moving.localCenter().x,
                    moving.localCenter().y - section.cutY(),
                    moving.localCenter().z);
            Vec3 movingWorldAtImpact = impactIndexed.localPointToWorld(movingLocal);
            double moveArm = moving.localCenter().distanceTo(hingeToSystem) * currentScale;
            Vec3 jointCenter = new Vec3(joint.centerX(), joint.centerY(), joint.centerZ());
            double remainingSupportArm =
                    whole.localCenter().distanceTo(jointCenter) * currentScale;
            // Closeness weight: 1.75 when the group holds the contact component, otherwise 1 / (1
            // + distance / 4); a mass center 4 blocks from the contact gives 0.5.
            double closestContact = containsContact ? 1.75
                    : 1.0 / (1.0 + Math.sqrt(
                    movingWorldAtImpact.distanceToSqr(contactPoint)) * 0.25);
            // Deterministic per-entity, per-attachment jitter of the failure score.
            double obviousMaterialJitter = 0.9 + 0.2
                    * deterministicUnit(getUUID().getLeastSignificantBits(), component);
            // Failure score combining piece and group volumes, fall height, angle travelled,
            // contact speed, lever arms, joint area, closeness and jitter.
            double score = TreeRigidMotionPlanner.impactFailureScore(
                    whole.woodVolume(), moving.woodVolume(), impact.fallHeight(),
                    impact.angleTravel(), impact.normalSpeed(), moveArm,
                    remainingSupportArm, areaMeters,
                    closestContact, obviousMaterialJitter, containsContact);
            // With a persisted tree contact source the contact policy may reject
            // the candidate or replace its failure score.
            if (persistedCollisionOwnsContact) {
                TreeContactFracturePolicy.Decision contact =
                        TreeContactFracturePolicy.evaluateHingeCandidate(
                                true, component, contactComponent, rootComponent,
                                owned.get(parent), whole.woodVolume(), moving.woodVolume(),
                                areaMeters, impact.normalSpeed(), contactDot, score);
                if (!contact.fractures()) continue;
                score = contact.failureScore();
            }
            candidates.add(new TreeRigidMotionPlanner.BreakCandidate(
                    component, movingSet, score));
        }
        // Selected candidates are detached in order; a detach that fails does not count against
        // the split total.
        int split = 0;
        for (TreeRigidMotionPlanner.BreakCandidate candidate
                : TreeRigidMotionPlanner.selectBreaks(candidates, rootComponent, remaining, MIN_IMPACT_BREAK_SCORE)) {
            TreePieceMass.Mass detachedMass =
                    TreePieceMass.componentGroupMass(source, candidate.components());
            // Launch velocity is how far the detached mass center moved over the last hinge tick.
            Vec3 launchVelocity =
                    impactReleaseVelocity(source, section, impactIndexed, detachedMass);
            Vec3 finalAngularVelocity =
                    TreePieceLifecycle.finalHingeLocalAngularVelocity(source, fallTicks(source));
            FallingBlockClusterEntity detached = detachVrrwComponentsToPiece(
                    candidate.components(), null, launchVelocity, finalAngularVelocity);
            if (detached != null) split++;
        }
        // Nothing broke off, so the piece goes on to the release and settle checks on later ticks.
        if (split == 0) return ImpactBreakState.RESOLVED;
        CompoundTag current = getDataTag();
        if (current == null || isRemoved()) return ImpactBreakState.RESOLVED;
        // The surviving piece continues its hinge from the contact angle with the
        // retained impact speed and the unused break budget.
        float retainedAngle = fallTargetAngle(source);
        // The continued hinge starts at the contact angle, with speed kept by TreeHingeMotion and
        // the budget reduced by the splits.
        CompoundTag continued = current.copy();
        double contactSpeed = TreeHingeMotion.retainedImpactSpeed(impact.angularSpeed());
        TreePieceLifecycle.beginPostImpactHinge(
                continued, retainedAngle, remaining - split, contactSpeed);
        continued.remove("TreeHingeContactRetryAt");
        publishData(continued, false, false);
        // Age restarts at 0 for the new hinge motion, whose collision is registered at once or
        // queued.
        entityData.set(AGE, 0);
        if (preindexSeparatedRigidPose()) return ImpactBreakState.SPLIT;
        TreeRigidInitializationQueue.request(this);
        return ImpactBreakState.SPLIT;
    }

    /**
     * Fracture at a contact met during free rigid motion. The contact component's owned subtree is
     * the only candidate; its score uses the equivalent fall height of the impact speed, the angle
     * travelled over the rest of the tick, and the joint area and lever arms. The contact policy
     * decides, and a positive verdict detaches the subtree with the given velocities, consuming
     * break budget.
     */
    private boolean tryResolveDirectTreeContactFracture(
            FelledTrunkCollisionMesh.Section section, int contactComponent,
            @Nullable Vec3 contactPoint, @Nullable Vec3 contactNormal,
            double normalSpeed, double remainingFraction,
            TreeContactFracturePolicy.Event event,
            Vec3 finalLinearVelocity, @Nullable Vec3 finalAngularVelocity,
            boolean budgetAlreadyClaimed) {
        CompoundTag source = getDataTag();
        // Rejected without side effects for missing or non-finite inputs, no budget left, or
        // procedural pieces.
        if (source == null || section == null || section.isEmpty()
                || !finite(contactPoint) || !finite(contactNormal)
                || !Double.isFinite(normalSpeed) || normalSpeed < 0.0
                || !Double.isFinite(remainingFraction)
                || TreePieceLifecycle.remainingImpactBreakBudget(source) <= 0
                || source.getBoolean("VrrwProcedural")) return false;
        // The caller may already hold the planning budget for this tick.
        if (!budgetAlreadyClaimed && !claimTreePlanningBudget()) return false;

        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        CompoundTag current = getDataTag();
        if (current == null || canonical == null || canonical.isEmpty()) return false;
        source = current;
        TreeComponentConnectivity.Graph connectivity =
                TreeComponentConnectivity.forMesh(canonical.mesh());
        int componentCount = connectivity.componentCount();
        int rootComponent = canonical.rootComponent();
        // The contact component must be owned, valid and not the root, and its parent must be
        // owned too; otherwise there is no joint to break here.
        if (contactComponent < 0 || contactComponent >= componentCount
                || contactComponent == rootComponent
                || !ownsVrrwComponent(contactComponent)) return false;
        int parent = connectivity.parent(contactComponent);
        if (parent < 0 || !ownsVrrwComponent(parent)) return false;
        BitSet owned = new BitSet(componentCount);
        for (int component = 0; component < componentCount; component++) {
            if (ownsVrrwComponent(component)) owned.set(component);
        }
        int[] movingSet = ownedSubtree(connectivity, owned, contactComponent);
        if (movingSet.length == 0
                || Arrays.binarySearch(movingSet, rootComponent) >= 0) return false;

        TreePieceMass.Mass whole = TreePieceMass.pieceMass(
                source, getSectionFrom(), getTopY());
        TreePieceMass.Mass moved = TreePieceMass.componentGroupMass(source, movingSet);
        ObjMeshComponents.Component jointComponent = canonical.component(contactComponent);
        if (!(whole.woodVolume() > 0.0F) || !(moved.woodVolume() > 0.0F)
                || jointComponent == null) return false;

        // Here the scale's magnitude is used before the 0.01 floor.
        float currentScale = source.contains("VrrwScale", Tag.TAG_FLOAT)
                ? source.getFloat("VrrwScale") : 1.0F;
        // Scale magnitude is used here, floored at 0.01.
        double scale = Float.isFinite(currentScale)
                ? Math.max(0.01, Math.abs(currentScale)) : 1.0;
        double areaMeters = Math.PI
                * Math.max(0.0015, jointComponent.meanRadiusSquared())
                * scale * scale;
        // Lever arm from whole to moving mass center, at least 0.25.
        double moveArm = Math.max(0.25,
                moved.localCenter().distanceTo(whole.localCenter()) * scale);
        Vec3 jointCenter = new Vec3(jointComponent.centerX(),
                jointComponent.centerY(), jointComponent.centerZ());
        double remainingSupportArm =
                whole.localCenter().distanceTo(jointCenter) * scale;
        double velocityToward = Math.max(0.0, normalSpeed);
        double equivalentHeight = TreeImpactFracture.equivalentFallHeight(velocityToward);
        double angularSpeed = finite(finalAngularVelocity)
                ? finalAngularVelocity.length() : 0.0;
        // Angle travelled during the rest of the tick: angular speed 0.5 per tick with 0.6 of the
        // tick left gives 0.3, capped at π.
        double angleTravel = Math.min(Math.PI,
                Math.max(0.0, angularSpeed) * Math.max(0.0, remainingFraction));
        // Closeness and jitter are fixed at 1.75 and 1.0 because the contact lies on the moving
        // group itself.
        double baseScore = TreeRigidMotionPlanner.impactFailureScore(
                whole.woodVolume(), moved.woodVolume(), equivalentHeight,
                angleTravel, velocityToward, moveArm, remainingSupportArm,
                areaMeters, 1.75, 1.0, true);
        TreeContactFracturePolicy.Decision decision =
                TreeContactFracturePolicy.evaluate(
                        event, true, true, false, true,
                        whole.woodVolume(), moved.woodVolume(), areaMeters,
                        normalSpeed, contactNormal.y, remainingFraction, baseScore);
        if (!decision.fractures()) return false;

        // The subtree leaves with the body's velocities and the impact budget is consumed by the
        // component removal.
        FallingBlockClusterEntity moving = detachVrrwComponentsToPiece(
                movingSet, null, finiteVec(finalLinearVelocity, Vec3.ZERO),
                finalAngularVelocity, true);
        return moving != null;
    }

    /**
     * Maps the integrator's spins to a body angular velocity using the heading (angle Y) and roll
     * (angle Z); non-finite results become zero.
     */
    private static Vec3 portableBodyAngularVelocity(
            TreePortableDropMotion.State motion) {
        if (motion == null) return Vec3.ZERO;
        double sineHeading = Math.sin(motion.angleY());
        double cosineHeading = Math.cos(motion.angleY());
        double sineRoll = Math.sin(motion.angleZ());
        double cosineRoll = Math.cos(motion.angleZ());
        return finiteVec(new Vec3(
                cosineHeading * cosineRoll * motion.spinX() + sineRoll * motion.spinY(),
                -cosineHeading * sineRoll * motion.spinX() + cosineRoll * motion.spinY(),
                sineHeading * motion.spinX() + motion.spinZ()), Vec3.ZERO);
    }

    /**
     * Impact numbers for a hinge landing. Fall height is how far the mass center dropped between
     * the start and contact poses. Normal speed is the contact point's motion over the last hinge
     * tick against the outward normal: moving (0, -0.3, 0) onto an upward normal gives 0.3.
     * Angular speed is the angle change over that tick, in radians per tick.
     */
    private HingeImpactKinematics hingeImpactKinematics(
            CompoundTag source, FelledTrunkCollisionMesh.Section section,
            ObjCollisionInstance baseIndexed, ObjCollisionInstance impactIndexed,
            Vec3 impactCenterLocal, Vec3 contactPoint, Vec3 outwardNormal) {
        if (source == null || section == null || baseIndexed == null
                || impactIndexed == null || !finite(impactCenterLocal)
                || !finite(contactPoint) || !finite(outwardNormal)) {
            return HingeImpactKinematics.ZERO;
        }
        double fallHeight = baseIndexed.localPointToWorld(impactCenterLocal).y
                - impactIndexed.localPointToWorld(impactCenterLocal).y;
        if (!Double.isFinite(fallHeight)) fallHeight = 0.0;
        fallHeight = Math.max(0.0, fallHeight);

        int ticks = hingeMotionTicks(source);
        double impactAngle = fallTargetAngle(source);
        // Sample the pose one tick before contact to estimate the contact point's speed.
        int finalTick = Math.max(0, ticks - 1);
        // Pose one tick before contact, from which the contact point's last-tick movement is
        // measured.
        double previousAngle = fallAnimationAngle(source, finalTick, 0.0F);
        ObjCollisionInstance previousIndexed =
                buildCollisionInstance(source, section, previousAngle);
        double normalSpeed = 0.0;
        if (previousIndexed != null) {
            // The contact point is carried into the contact pose's local frame, then back out
            // through the earlier pose, to find where it was.
            Vec3 localContact = impactIndexed.worldPointToLocal(contactPoint);
            Vec3 previousWorldContact = previousIndexed.localPointToWorld(localContact);
            Vec3 forcedDisplacement = contactPoint.subtract(previousWorldContact);
            if (finite(forcedDisplacement)) {
                normalSpeed = Math.max(0.0, -forcedDisplacement.dot(outwardNormal));
            }
        }
        if (!Double.isFinite(normalSpeed)) normalSpeed = 0.0;

        // Values are clamped to finite non-negative numbers again by the record constructor.
        double angleTravel = Math.max(0.0, impactAngle - TreePieceLifecycle.fallStartAngle(source));
        double angularSpeed = Math.max(0.0, impactAngle - previousAngle);
        return new HingeImpactKinematics(
                fallHeight, angleTravel, normalSpeed, angularSpeed);
    }

    private record HingeImpactKinematics(
            double fallHeight, double angleTravel, double normalSpeed, double angularSpeed) {
        private static final HingeImpactKinematics ZERO =
                new HingeImpactKinematics(0.0, 0.0, 0.0, 0.0);

        private HingeImpactKinematics {
            fallHeight = finiteNonNegative(fallHeight);
            angleTravel = finiteNonNegative(angleTravel);
            normalSpeed = finiteNonNegative(normalSpeed);
            angularSpeed = finiteNonNegative(angularSpeed);
        }

        private static double finiteNonNegative(double value) {
            return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
        }
    }

    /**
     * Velocity of a released mass: how far its center moved between the pose one tick before
     * contact and the contact pose, in blocks per tick; zero when any input is missing.
     */
    private Vec3 impactReleaseVelocity(
            CompoundTag source, FelledTrunkCollisionMesh.Section section,
            ObjCollisionInstance impactIndexed, TreePieceMass.Mass releasedMass) {
        if (source == null || section == null || impactIndexed == null
                || releasedMass == null || !finite(releasedMass.localCenter())) {
            return Vec3.ZERO;
        }
        int ticks = hingeMotionTicks(source);
        double previousAngle = fallAnimationAngle(source, Math.max(0, ticks - 1), 0.0F);
        ObjCollisionInstance previousIndexed =
                buildCollisionInstance(source, section, previousAngle);
        if (previousIndexed == null) return Vec3.ZERO;
        Vec3 centerLocal = new Vec3(releasedMass.localCenter().x,
                releasedMass.localCenter().y - section.cutY(), releasedMass.localCenter().z);
        Vec3 delta = impactIndexed.localPointToWorld(centerLocal)
                .subtract(previousIndexed.localPointToWorld(centerLocal));
        return finite(delta) ? delta : Vec3.ZERO;
    }

    /**
     * Turns a finished hinge into free rigid motion: the whole piece keeps the linear velocity of
     * its mass center over the last hinge tick and the hinge's final angular velocity, the landing
     * plan is removed, and the pose is registered at once.
     */
    private boolean releaseCompletedHingeToRigid(CompoundTag source) {
        if (source == null || source.getBoolean("VrrwProcedural")) return false;
        // Reconciliation may publish, so the current tag replaces the one passed in.
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        CompoundTag current = getDataTag();
        if (current == null || canonical == null || canonical.isEmpty()) return false;
        source = current;
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                source.getString("VrrwWood"), source.getInt("VrrwVariant"), false,
                getSectionFrom(), getTopY(), getRemovedTreeComponents(),
                getVrrwIncludedComponents(), TreeComponentFragments.encoded(source));
        if (section == null || section.isEmpty()) return false;

        ObjCollisionInstance contactIndexed =
                buildCollisionInstance(source, section, fallTargetAngle(source));
        if (contactIndexed == null) return false;
        TreePieceMass.Mass whole = TreePieceMass.pieceMass(source, getSectionFrom(), getTopY());
        Vec3 linearVelocity = impactReleaseVelocity(source, section, contactIndexed, whole);
        Vec3 angularVelocity = TreePieceLifecycle.finalHingeLocalAngularVelocity(
                source, fallTicks(source));

        CompoundTag rigid = source.copy();
        // The lifecycle switches the tag into free rigid mode before it is published.
        TreePieceLifecycle.beginFreeRigidMotionAfterHinge(rigid);
        clearLandingPlan(rigid);
        // Hand the hinge's final velocities to the portable body integrator.
        publishData(rigid, false, false);
        setDeltaMovement(linearVelocity);
        // The integrator starts from the synced angles and the hinge's final velocities.
        portableMotion = TreePortableDropMotion.releasedWithBodyAngularVelocity(
                linearVelocity.x, linearVelocity.y, linearVelocity.z,
                entityData.get(PORTABLE_ANGLE_X), entityData.get(PORTABLE_ANGLE_Y),
                entityData.get(PORTABLE_ANGLE_Z), angularVelocity.x, angularVelocity.y,
                angularVelocity.z);
        syncPortableAngles(portableMotion);
        // Index the collision pose at the release instant.
        preindexSeparatedRigidPose();
        return true;
    }

    /**
     * Plans a heavy piece rolling down a slope after its hinge landing. It models the piece as a
     * cylinder from its two smaller extents, asks the planner for a roll from the contact plane,
     * caps and validates the swept trajectory, and checks the endpoint is stable. A settling
     * correction forces a second validation. Pieces that cannot be planned are released to free
     * rigid motion or retried in 20 ticks; a clean plan is stored in the tag.
     */
    private HeavyRollPlanState planHeavySlopeRollOnce(int age) {
        CompoundTag data = getDataTag();
        if (data == null
                || TreePieceLifecycle.isPortableDrop(data)
                || TreeSlopeRollPose.present(data)) {
            return HeavyRollPlanState.NO_ROLL;
        }
        if (TreePieceLifecycle.slopeRollResolved(data)) {
            return HeavyRollPlanState.NO_ROLL;
        }
        long currentTime = level().getGameTime();
        if (data.contains("TreeSlopeRollRetryAt", Tag.TAG_LONG)
                && currentTime < data.getLong("TreeSlopeRollRetryAt")) {
            return HeavyRollPlanState.WAITING;
        }
        // Procedural or non-tree pieces never roll and are marked resolved at once.
        if (!data.getBoolean("VrrwTree") || data.getBoolean("VrrwProcedural")) {
            return resolveHeavySlopeRollWithoutMotion(data);
        }
        // Without a valid contact there is no slope to roll on, so the piece is handed to free
        // rigid motion.
        if (!data.getBoolean("TreeContactValid")) {
            return keepHeavySlopeRollEndpointDynamic(data, currentTime);
        }
        if (!claimTreePlanningBudget()) {
            return HeavyRollPlanState.WAITING;
        }
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        data = getDataTag();
        if (data == null) {
            return HeavyRollPlanState.WAITING;
        }
        if (canonical == null || canonical.isEmpty()) {
            return waitForHeavySlopeRoll(data, currentTime);
        }

        FelledTrunkCollisionMesh.Section source = FelledTrunkCollisionMesh.getAxeSection(
                data.getString("VrrwWood"),
                data.getInt("VrrwVariant"),
                false,
                getSectionFrom(),
                getTopY(),
                getRemovedTreeComponents(),
                getVrrwIncludedComponents(),
                TreeComponentFragments.encoded(data)
        );
        if (source == null || source.isEmpty()) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        // Incomplete contact samples make the piece wait and retry rather than plan from partial
        // data.
        if (!source.freeBodyContactsComplete()) {
            return waitForHeavySlopeRoll(data, currentTime);
        }

        TreePieceMass.Mass mass = TreePieceMass.pieceMass(
                data, getSectionFrom(), getTopY());
        Vec3 localCentreOfMass = mass.localCenter();
        Vec3 anchor = new Vec3(
                data.getDouble("TreeContactX"),
                data.getDouble("TreeContactY"),
                data.getDouble("TreeContactZ")
        );
        Vec3 normal = new Vec3(
                data.getDouble("TreeContactNormalX"),
                data.getDouble("TreeContactNormalY"),
                data.getDouble("TreeContactNormalZ")
        );
        if (!(mass.woodVolume() > 0.0D) || !finite(localCentreOfMass)) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        // A bad contact position or normal also hands the piece to free rigid motion.
        if (!finite(anchor) || !finite(normal) || normal.lengthSqr() <= 1.0E-12D) {
            return keepHeavySlopeRollEndpointDynamic(data, currentTime);
        }
        normal = normal.normalize();

        float rawScale = data.contains("VrrwScale", Tag.TAG_FLOAT)
                ? data.getFloat("VrrwScale") : 1.0F;
        double scale = Float.isFinite(rawScale) ? Math.max(0.01D, rawScale) : 1.0D;
        // Scaled extents, each at least 1/64, sorted ascending. For 0.6 × 8 × 0.5 the order is
        // 0.5, 0.6, 8, giving radius (0.5 + 0.6) / 4 = 0.275, length 8 and a translation limit of
        // min(8, 4π × 0.275 ≈ 3.46) ≈ 3.46.
        double[] dimensions = new double[]{
                Math.max(0.015625D, (source.mesh().maxX - source.mesh().minX) * scale),
                Math.max(0.015625D, (source.mesh().maxY - source.mesh().minY) * scale),
                Math.max(0.015625D, (source.mesh().maxZ - source.mesh().minZ) * scale)
        };
        Arrays.sort(dimensions);
        double radius = Math.max(0.015625D, (dimensions[0] + dimensions[1]) * 0.25D);
        double length = Math.max(dimensions[2], radius * 2.0D);
        double translationLimit = Math.min(MAX_SLOPE_ROLL_DISTANCE, Math.PI * 4.0D * radius);
        // The roll starts from the hinge target pose at the current root position.
        double initialAngle = fallTargetAngle(data);
        Vec3 rootOrigin = position();
        ObjCollisionInstance initialPose =
                buildBaseCollisionInstanceAt(data, source, initialAngle,
                        rootOrigin.x, rootOrigin.y, rootOrigin.z);
        if (initialPose == null) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        // Mass center in section coordinates, measured from the cut plane like the mesh.
        Vec3 localCenter = localCentreOfMass.subtract(
                0.0D, source.cutY(), 0.0D);
        Vec3 worldCentreOfMass = initialPose.localPointToWorld(localCenter);
        if (!finite(worldCentreOfMass)) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        FelledTrunkCollisionMesh.Section.ContactSample[] samples =
                source.freeBodyContactSamples();
        if (samples.length == 0) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        FelledTrunkCollisionMesh.Section.ContactSample[] endpointSamples = samples;
        double contactRadius = TreeSupportStability.contactRadius(
                source.mesh().maxX - source.mesh().minX,
                source.mesh().maxY - source.mesh().minY,
                source.mesh().maxZ - source.mesh().minZ,
                scale);
        TreeSlopeRollPlanner.Plan rawPlan = TreeSlopeRollPlanner.plan(
                new TreeSlopeRollPlanner.Request(
                        normal,
                        mass.woodVolume(),
                        worldCentreOfMass,
                        anchor,
                        radius,
                        length,
                        SLOPE_ROLL_RESISTANCE,
                        translationLimit));
        // No roll: the current pose must be a stable resting pose, otherwise the piece becomes a
        // free body.
        if (!rawPlan.rolls()) {
            return resolveStaticHeavyEndpoint(data, currentTime, initialPose, endpointSamples,
                    localCenter, contactRadius);
        }
        // The planner's world axis is converted into the pose's local frame, where the roll
        // rotation is applied.
        Vec3 localAxis = initialPose.worldVectorToLocal(rawPlan.rollAxis());
        if (!finite(localAxis) || localAxis.lengthSqr() <= 1.0E-12D) {
            return keepHeavySlopeRollEndpointDynamic(data, currentTime);
        }
        // Largest distance of any contact sample from the mass center, scaled, which turns roll
        // angle into travelled distance.
        double longestCenterLever = 0.0D;
        for (FelledTrunkCollisionMesh.Section.ContactSample sample : samples) {
            longestCenterLever = Math.max(longestCenterLever,
                    sample.localPoint().distanceTo(localCenter) * scale);
        }

        // Travel estimate of the roll: translation plus angle times lever. Translation 2 with a 3
        // rad roll and lever 1 gives 5, above the 4.7375 cap, so the plan is shortened by 4.7375 /
        // 5 = 0.9475.
        double validationProxyTravel =
                rawPlan.translationDistance()
                        + Math.abs(rawPlan.rollAngle()) * longestCenterLever;
        double maximumHeavyValidationTravel = 4.7375D;
        if (validationProxyTravel > maximumHeavyValidationTravel
                && Double.isFinite(validationProxyTravel)) {
            rawPlan = TreeSlopeRollPlanner.truncate(
                    rawPlan, maximumHeavyValidationTravel / validationProxyTravel);
            if (!rawPlan.rolls()) {
                return resolveStaticHeavyEndpoint(data, currentTime, initialPose, endpointSamples,
                        localCenter, contactRadius);
            }
        }
        // The first validation runs without vertical correction; a blocked trajectory shortens the
        // plan to its clear part.
        SlopeRollValidation validation = validateHeavySlopeRollTrajectory(
                data, source, samples, localCenter, localAxis, normal,
                initialAngle, rootOrigin, rawPlan, scale, 0.0D);
        if (validation.state() == HeavyRollPlanState.WAITING) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        if (validation.safeFraction() < 1.0D) {
            rawPlan = TreeSlopeRollPlanner.truncate(rawPlan, validation.safeFraction());
            if (!rawPlan.rolls()) {
                return resolveStaticHeavyEndpoint(data, currentTime, initialPose, endpointSamples,
                        localCenter, contactRadius);
            }
        }

        ObjCollisionInstance finalCollisionPose = slopeRollPoseAt(
                data, source, localCenter, localAxis, initialAngle, rootOrigin,
                rawPlan, 1.0D, 0.0D);
        if (finalCollisionPose == null) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        // The endpoint must be stable; an unstable endpoint lets the piece move on as a free body
        // instead.
        HeavyEndpointValidation endpoint = validateHeavySlopeRollEndpoint(
                finalCollisionPose, endpointSamples, localCenter, contactRadius);
        if (endpoint.state() == HeavyEndpointState.WAITING) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        if (endpoint.state() != HeavyEndpointState.STABLE) {
            return keepHeavySlopeRollEndpointDynamic(data, currentTime);
        }
        // A noticeable settling correction changes every pose, so the trajectory is validated
        // again with it; any blocking now releases the piece instead of shortening again.
        double settlementCorrectionY = endpoint.correctionY();
        if (Math.abs(settlementCorrectionY) > 1.0E-4D) {
            SlopeRollValidation correctedValidation =
                    validateHeavySlopeRollTrajectory(data, source, samples, localCenter,
                            localAxis, normal, initialAngle, rootOrigin, rawPlan,
                            scale, settlementCorrectionY);
            if (correctedValidation.state() == HeavyRollPlanState.WAITING) {
                return waitForHeavySlopeRoll(data, currentTime);
            }
            if (correctedValidation.safeFraction() < 1.0D) {
                return keepHeavySlopeRollEndpointDynamic(data, currentTime);
            }
        }

        // The plan is stored with the current age as its start; the lifecycle marks the roll
        // planned and the retry stamp is removed.
        CompoundTag planned = data.copy();
        if (!TreeSlopeRollPose.put(planned, rawPlan, localAxis, localCentreOfMass,
                rootOrigin, age, settlementCorrectionY)) {
            return keepHeavySlopeRollEndpointDynamic(data, currentTime);
        }
        planned.remove("TreeSlopeRollRetryAt");
        TreePieceLifecycle.markSlopeRollPlanned(planned);
        publishData(planned, false, false);
        return HeavyRollPlanState.PLANNED;
    }

    /**
     * Sweeps the planned roll from base pose to end in equal steps. Step count is the larger of
     * translation steps (travel / 0.3) and rotational substeps; more than 16 makes it wait. The
     * steps + 1 poses go to the scratch array and every contact sample is swept between neighbors.
     * Resting overlaps and a final footing on a face aligned with the slope are allowed; the first
     * real hit limits the usable fraction.
     */
    private SlopeRollValidation validateHeavySlopeRollTrajectory(
            CompoundTag data,
            FelledTrunkCollisionMesh.Section section,
            FelledTrunkCollisionMesh.Section.ContactSample[] samples,
            Vec3 localCentreOfMass,
            Vec3 localAxis,
            Vec3 perpendicular,
            double baseAngle,
            Vec3 rootOrigin,
            TreeSlopeRollPlanner.Plan rawPlan,
            double scale,
            double verticalCorrection) {
        double radius = 0.0D;
        for (FelledTrunkCollisionMesh.Section.ContactSample sample : samples) {
            radius = Math.max(radius,
                    sample.localPoint().distanceTo(localCentreOfMass) * scale);
        }
        // Travel bound: translation plus roll angle times the farthest sample distance plus the
        // absolute vertical correction.
        double maximumTravel = rawPlan.translationDistance()
                + Math.abs(rawPlan.rollAngle()) * radius
                + Math.abs(verticalCorrection);
        int translationSteps = Math.max(1,
                (int) Math.ceil(maximumTravel / SLOPE_ROLL_SWEEP_STRIDE));
        // Each axis component of the roll angle is passed as a separate rotation delta.
        int rotationSteps = TreeLandingSupport.rotationalCcdSubsteps(
                radius,
                localAxis.x * rawPlan.rollAngle(),
                localAxis.y * rawPlan.rollAngle(),
                localAxis.z * rawPlan.rollAngle());
        if (rotationSteps <= 0) {
            return SlopeRollValidation.WAITING;
        }
        int steps = Math.max(translationSteps, rotationSteps);
        if (steps > MAX_SLOPE_ROLL_SWEEP_STEPS) {
            return SlopeRollValidation.WAITING;
        }
        TreeLandingSupport.SegmentSweepBatch sweep = null;
        int poseCount = 0;
        try {
            AABB bounds = null;
            for (int step = 0; step <= steps; step++) {
                ObjCollisionInstance pose = slopeRollPoseAt(
                        data, section, localCentreOfMass, localAxis, baseAngle,
                        rootOrigin, rawPlan, (double) step / steps,
                        verticalCorrection);
                if (pose == null) {
                    return SlopeRollValidation.WAITING;
                }
                // Poses are kept so each segment reuses its neighbor; poseCount records how many
                // slots the finally block must clear.
                portableCcdPoseScratch[step] = pose;
                poseCount = step + 1;
                bounds = TreeLandingSupport.includeEnvelope(bounds, pose.worldBounds);
            }

            // Per-step angle from the L1 norm of the axis; the chord sagitta of that angle at the
            // sample radius is how far the curved path can bulge past a straight segment, so the
            // envelope grows by it.
            double angleStep = Math.abs(rawPlan.rollAngle()) * (
                    Math.abs(localAxis.x) + Math.abs(localAxis.y)
                            + Math.abs(localAxis.z)) / steps;
            double skin = TreeLandingSupport.rotationalChordSagitta(radius, angleStep)
                    + 1.0E-4D;
            if (!Double.isFinite(skin)) {
                return SlopeRollValidation.WAITING;
            }
            sweep = TreeLandingSupport.beginSegmentSweep(
                    level(), bounds.inflate(skin), this);
            if (!sweep.ready()) {
                return SlopeRollValidation.WAITING;
            }

            for (int step = 1; step <= steps; step++) {
                ObjCollisionInstance previous = portableCcdPoseScratch[step - 1];
                ObjCollisionInstance current = portableCcdPoseScratch[step];
                double blockedFraction = 1.0D;
                boolean blocked = false;
                for (FelledTrunkCollisionMesh.Section.ContactSample sample : samples) {
                    Vec3 start = previous.localPointToWorld(sample.localPoint());
                    Vec3 end = current.localPointToWorld(sample.localPoint());
                    TreeLandingSupport.SegmentSweep sample2 = TreeLandingSupport.sweepTerrainSegment(
                            sweep, start, end);
                    if (sample2.state() == TreeLandingSupport.SweepState.UNLOADED) {
                        return SlopeRollValidation.WAITING;
                    }
                    if (!sample2.hitTerrain()) {
                        continue;
                    }
                    Vec3 motion = end.subtract(start);
                    double length = motion.length();
                    double fraction = length > 1.0E-8D
                            ? Math.max(0.0D, Math.min(1.0D,
                            sample2.hit().distance() / length))
                            : 0.0D;
                    Vec3 hitNormal = sample2.hit().normal();
                    boolean overlapping = fraction <= 1.0E-6D
                            && motion.dot(hitNormal) >= -1.0E-6D;
                    // A hit at the very end of a step on an upward face within about 45 degrees of
                    // the slope normal (dot at least 0.7) is the piece coming to rest, not a
                    // collision.
                    boolean endpointFooting = fraction >= 0.999_999D
                            && hitNormal.y > 0.15D
                            && hitNormal.dot(perpendicular) >= 0.70D;
                    if (overlapping || endpointFooting) {
                        continue;
                    }
                    blocked = true;
                    blockedFraction = Math.min(blockedFraction, fraction);
                }
                if (blocked) {
                    // Usable fraction up to just before the hit: with 4 steps and a hit halfway
                    // through step 3, 0.5 + 0.4999 / 4 = 0.624975.
                    double unsafeStart = (step - 1.0D) / steps;
                    double safeWithinStep = Math.max(0.0D, blockedFraction - 1.0E-4D);
                    return SlopeRollValidation.blocked(
                            unsafeStart + safeWithinStep / steps);
                }
            }
            return SlopeRollValidation.CLEAR;
        } finally {
            // Releases the batch and clears only the pose slots that were filled.
            TreeLandingSupport.endSegmentSweep(sweep);
            for (int index = 0; index < poseCount; index++) {
                portableCcdPoseScratch[index] = null;
            }
        }
    }

    /**
     * Samples the ground under every contact sample of the final pose; unsupported samples keep
     * negative infinity as their surface height. Any unloaded sample makes it wait; otherwise the
     * stability check over points, surfaces and mass center decides stable (with a settling
     * correction) or unstable.
     */
    private HeavyEndpointValidation validateHeavySlopeRollEndpoint(
            ObjCollisionInstance finalPose,
            FelledTrunkCollisionMesh.Section.ContactSample[] samples,
            Vec3 localCentreOfMass,
            double contactRadius) {
        if (finalPose == null || samples == null || samples.length == 0
                || !finite(localCentreOfMass) || !Double.isFinite(contactRadius)) {
            return HeavyEndpointValidation.UNSTABLE;
        }
        Vec3[] supportPoints = new Vec3[samples.length];
        double[] supportSurfaceYs = new double[samples.length];
        Arrays.fill(supportSurfaceYs, Double.NEGATIVE_INFINITY);
        Object supportSamples = TreeLandingSupport.begin(level());
        try {
            for (int sampleIndex = 0; sampleIndex < samples.length; sampleIndex++) {
                FelledTrunkCollisionMesh.Section.ContactSample sample = samples[sampleIndex];
                Vec3 worldSample = finalPose.localPointToWorld(sample.localPoint());
                if (!finite(worldSample)) {
                    return HeavyEndpointValidation.UNSTABLE;
                }
                supportPoints[sampleIndex] = worldSample;
                TreeLandingSupport.GroundSample support = TreeLandingSupport.sample(
                        level(), supportSamples, worldSample.x, worldSample.z,
                        worldSample.y);
                if (support.state() == TreeLandingSupport.State.UNLOADED) {
                    return HeavyEndpointValidation.WAITING;
                }
                if (support.supported()) {
                    supportSurfaceYs[sampleIndex] = support.supportY();
                }
            }
        } finally {
            TreeLandingSupport.end(supportSamples);
        }
        Vec3 worldCentreOfMass = finalPose.localPointToWorld(localCentreOfMass);
        TreeSupportStability.EndpointDecision decision =
                TreeSupportStability.evaluateEndpoint(supportPoints, supportSurfaceYs,
                        worldCentreOfMass, contactRadius, getUUID().getLeastSignificantBits());
        return decision.stable()
                ? HeavyEndpointValidation.stable(decision.correctionY())
                : HeavyEndpointValidation.UNSTABLE;
    }

    /**
     * Pose of the roll at a progress between 0 and 1: the root moves downhill and by the vertical
     * correction in proportion to progress, then the base pose turns about the local axis through
     * the mass center by the same share of the roll angle.
     */
    private @Nullable ObjCollisionInstance slopeRollPoseAt(
            CompoundTag data,
            FelledTrunkCollisionMesh.Section section,
            Vec3 localCentreOfMass,
            Vec3 localAxis,
            double baseAngle,
            Vec3 rootOrigin,
            TreeSlopeRollPlanner.Plan plan,
            double progress,
            double verticalCorrection) {
        double safeProgress = Math.max(0.0D, Math.min(1.0D, progress));
        Vec3 origin = rootOrigin.add(plan.downhillUnit()
                        .scale(plan.translationDistance() * safeProgress))
                .add(0.0D, verticalCorrection * safeProgress, 0.0D);
        ObjCollisionInstance basePose = buildBaseCollisionInstanceAt(
                data, section, baseAngle, origin.x, origin.y, origin.z);
        if (basePose == null) {
            return null;
        }
        return basePose.withLocalAxisAngleRotation(
                localCentreOfMass.x, localCentreOfMass.y, localCentreOfMass.z,
                localAxis.x, localAxis.y, localAxis.z,
                plan.rollAngle() * safeProgress);
    }

    /**
     * Schedules a retry 20 ticks ahead and records the lifecycle's waiting state.
     */
    private HeavyRollPlanState waitForHeavySlopeRoll(CompoundTag data, long currentTime) {
        CompoundTag waiting = data.copy();
        waiting.putLong("TreeSlopeRollRetryAt", currentTime + 20L);
        TreePieceLifecycle.waitForSlopeRollSupport(waiting);
        publishData(waiting, false, false);
        return HeavyRollPlanState.WAITING;
    }

    /**
     * Hands the piece to free rigid motion when possible; PLANNED is returned so tick does not
     * settle it, otherwise the roll is retried later.
     */
    private HeavyRollPlanState keepHeavySlopeRollEndpointDynamic(
            CompoundTag data,
            long currentTime) {
        if (releaseCompletedHingeToRigid(data)) {
            return HeavyRollPlanState.PLANNED;
        }
        return waitForHeavySlopeRoll(data, currentTime);
    }

    /**
     * Used when no roll happens: a stable endpoint with negligible correction is accepted as rest,
     * anything else moves on as a free body.
     */
    private HeavyRollPlanState resolveStaticHeavyEndpoint(
            CompoundTag data,
            long currentTime,
            ObjCollisionInstance basePose,
            FelledTrunkCollisionMesh.Section.ContactSample[] samples,
            Vec3 localCentreOfMass,
            double contactRadius) {
        HeavyEndpointValidation endpoint = validateHeavySlopeRollEndpoint(
                basePose, samples, localCentreOfMass, contactRadius);
        if (endpoint.state() == HeavyEndpointState.WAITING) {
            return waitForHeavySlopeRoll(data, currentTime);
        }
        if (endpoint.state() == HeavyEndpointState.STABLE
                && Math.abs(endpoint.correctionY()) <= 1.0E-4D) {
            return resolveHeavySlopeRollWithoutMotion(data);
        }
        return keepHeavySlopeRollEndpointDynamic(data, currentTime);
    }

    /**
     * Marks the roll resolved without motion; the NO_ROLL result lets tick settle the piece in the
     * same tick.
     */
    private HeavyRollPlanState resolveHeavySlopeRollWithoutMotion(CompoundTag data) {
        CompoundTag resolved = data.copy();
        resolved.remove("TreeSlopeRollRetryAt");
        TreePieceLifecycle.markSlopeRollResolved(resolved);
        publishData(resolved, false, false);
        return HeavyRollPlanState.NO_ROLL;
    }

    /**
     * Moves the root to the roll's final position and settles with an age no earlier than the
     * roll's end. A non-finite target does nothing, so the next tick tries again.
     */
    private void finishHeavySlopeRoll(CompoundTag data, int age, int roleKey) {
        Vec3 target = TreeSlopeRollPose.target(data);
        if (!finite(target)) {
            return;
        }
        setPos(target.x, target.y, target.z);
        markSettled(Math.max(age, TreeSlopeRollPose.endAge(data, age)), roleKey);
    }

    /**
     * Owned components whose parent chain reaches the split component, the split component
     * included. The bitset is walked upward, so the result is ascending and the callers'
     * binarySearch calls are valid.
     */
    private static int[] ownedSubtree(TreeComponentConnectivity.Graph topology,
                                      BitSet ownedComponents,
                                      int splitComponent) {
        int[] buffer = new int[topology.componentCount()];
        int count = 0;
        for (int component = ownedComponents.nextSetBit(0); component >= 0;
             component = ownedComponents.nextSetBit(component + 1)) {
            int cursor = component;
            while (cursor >= 0 && cursor != splitComponent) {
                cursor = topology.parent(cursor);
            }
            if (cursor == splitComponent) {
                buffer[count++] = component;
            }
        }
        return Arrays.copyOf(buffer, count);
    }

    /**
     * Mixes the seed and the salt into a well-spread 64-bit value and returns its top 53 bits as a
     * double in [0, 1), the same for the same inputs.
     */
    private static double deterministicUnit(long seed, int salt) {
        long value = seed ^ (0x9E3779B97F4A7C15L * (salt + 1L));
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return (value >>> 11) * 0x1.0p-53D;
    }

    /**
     * Tags without an explicit TreeToolReady byte get a phase derived from age. With 30 hinge
     * ticks and 40 settle ticks, age 75 becomes settled, age 20 hinge fall and age 50 detached
     * landing.
     */
    private void ensureExplicitMotionState(int age) {
        CompoundTag data = getDataTag();
        if (data != null && !data.contains("TreeToolReady", Tag.TAG_BYTE)) {
            CompoundTag copy = data.copy();
            int landing = hingeMotionTicks(copy) + landingSettleTicks(copy);
            if (age > landing) {
                TreePieceLifecycle.markSettled(copy);
            } else if (age < hingeMotionTicks(copy)) {
                TreePieceLifecycle.beginHingeFall(copy);
            } else {
                beginDetachedLanding(copy);
            }
            publishData(copy, false, false);
        }
    }

    /**
     * Plans a vertical drop that puts the final hinge pose onto the ground. The lowest support
     * points must all lie in loaded chunks; the largest value of ground minus point height decides
     * the drop. Samples at Y 70 over ground at 66 and 67 give -4 and -3, so the root moves down by
     * 3, which puts the highest ground contact on the piece.
     */
    private void planDetachedLanding(int age) {
        CompoundTag data = getDataTag();
        if (data == null || age < hingeMotionTicks(data) || isSettled()) {
            return;
        }
        long gameTime = level().getGameTime();
        if (data.contains("DetachedLandingRetryAt", Tag.TAG_LONG)
                && gameTime < data.getLong("DetachedLandingRetryAt")) return;
        if (!claimTreePlanningBudget()) return;
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        if (canonical == null || canonical.isEmpty()) {
            waitForDetachedLanding(data, gameTime);
            return;
        }
        data = getDataTag();
        if (data == null) return;
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                data.getString("VrrwWood"), data.getInt("VrrwVariant"), false,
                getSectionFrom(), getTopY(), getRemovedTreeComponents(), getVrrwIncludedComponents(),
                TreeComponentFragments.encoded(data));
        if (section == null || section.isEmpty()) {
            waitForDetachedLanding(data, gameTime);
            return;
        }
        ObjCollisionInstance finalPose = buildCollisionInstance(data, section);
        if (finalPose == null) {
            waitForDetachedLanding(data, gameTime);
            return;
        }
        Vec3[] supports = finalPose.lowestWorldSupportSamples(LANDING_SUPPORT_GRID);
        if (supports.length == 0) {
            waitForDetachedLanding(data, gameTime);
            return;
        }
        for (Vec3 point : supports) {
            // Block coordinates are floored and shifted by 4 to get the chunk coordinates.
            int chunkX = (int) Math.floor(point.x) >> 4;
            int chunkZ = (int) Math.floor(point.z) >> 4;
            if (!level().hasChunk(chunkX, chunkZ)) {
                waitForDetachedLanding(data, gameTime);
                return;
            }
        }
        Object batch = TreeLandingSupport.begin(level());
        double highestGroundDrop = Double.NEGATIVE_INFINITY;
        double lowestSample = Double.POSITIVE_INFINITY;
        try {
            for (Vec3 point : supports) {
                lowestSample = Math.min(lowestSample, point.y);
                double support = TreeLandingSupport.sampleGround(level(), batch,
                        point.x, point.z, point.y);
                if (Double.isFinite(support)) {
                    highestGroundDrop = Math.max(highestGroundDrop, support - point.y);
                }
            }
        } finally {
            TreeLandingSupport.end(batch);
        }
        // With no ground under any sample, the piece drops until its lowest point reaches the
        // minimum build height.
        if (!Double.isFinite(highestGroundDrop)) {
            highestGroundDrop = level().getMinBuildHeight() - lowestSample;
        }

        double startX = getX();
        double startY = getY();
        double startZ = getZ();
        double targetY = startY + highestGroundDrop;
        // A drop under 0.0001 lasts 1 tick; any other lasts 40 ticks.
        int duration = Math.abs(highestGroundDrop) <= 0.0001
                ? 1 : 40;
        CompoundTag planned = data.copy();
        planned.putDouble("DetachedLandingStartX", startX);
        planned.putDouble("DetachedLandingStartY", startY);
        planned.putDouble("DetachedLandingStartZ", startZ);
        planned.putDouble("DetachedLandingTargetX", startX);
        planned.putDouble("DetachedLandingTargetY", targetY);
        planned.putDouble("DetachedLandingTargetZ", startZ);
        planned.putInt("DetachedLandingStartAge", age);
        planned.putInt("DetachedLandingDuration", duration);
        planned.remove("DetachedLandingRetryAt");
        TreePieceLifecycle.markLandingPlanned(planned);
        publishData(planned, false, false);
    }

    /**
     * Retry 20 ticks later and mark the phase as waiting for support.
     */
    private void waitForDetachedLanding(@Nullable CompoundTag data, long gameTime) {
        if (data == null) return;
        CompoundTag waiting = data.copy();
        waiting.putLong("DetachedLandingRetryAt", gameTime + LANDING_RETRY_TICKS);
        waiting.putByte("TreeMotionPhase", TreePieceLifecycle.PHASE_WAIT_SUPPORT);
        publishData(waiting, false, false);
    }

    /**
     * Moves to the planned target and settles.
     */
    private void finishDetachedLanding(CompoundTag data, int age, int indexRole) {
        setPos(data.getDouble("DetachedLandingTargetX"),
                data.getDouble("DetachedLandingTargetY"),
                data.getDouble("DetachedLandingTargetZ"));
        markSettled(age, indexRole);
    }

    /**
     * Settles the tag, sets the age past both the given age and the landing end, and indexes the
     * settled collision with the given role.
     */
    private void markSettled(int age, int indexRole) {
        CompoundTag data = getDataTag();
        if (data == null) return;
        CompoundTag settled = data.copy();
        TreePieceLifecycle.markSettled(settled);
        publishData(settled, false, false);
        entityData.set(AGE, Math.max(age + 1, landingEndAge(settled, age) + 1));
        indexCollision(indexRole);
        treeDiagnosticTrace = TreeDiagnosticTrace.settled(this, treeDiagnosticTrace,
                "hinge_landing_or_roll", null);
    }

    /**
     * A landing plan counts only when all eight keys are present with the right tag types.
     */
    private static boolean hasLandingPlan(@Nullable CompoundTag data) {
        return data != null
                && data.contains("DetachedLandingStartX", Tag.TAG_DOUBLE)
                && data.contains("DetachedLandingStartY", Tag.TAG_DOUBLE)
                && data.contains("DetachedLandingStartZ", Tag.TAG_DOUBLE)
                && data.contains("DetachedLandingTargetX", Tag.TAG_DOUBLE)
                && data.contains("DetachedLandingTargetY", Tag.TAG_DOUBLE)
                && data.contains("DetachedLandingTargetZ", Tag.TAG_DOUBLE)
                && data.contains("DetachedLandingStartAge", Tag.TAG_INT)
                && data.contains("DetachedLandingDuration", Tag.TAG_INT);
    }

    /**
     * Start age plus duration, at least 1: start 30 and duration 40 end at 70.
     */
    private static int landingEndAge(@Nullable CompoundTag data, int fallbackAge) {
        if (!hasLandingPlan(data)) return fallbackAge;
        return data.getInt("DetachedLandingStartAge")
                + Math.max(1, data.getInt("DetachedLandingDuration"));
    }

    /**
     * Age given to a newly split piece so its pose is taken as past the hinge and past any roll
     * already stored in its tag.
     */
    private static int inheritedPoseAge(@Nullable CompoundTag data) {
        int hingeEndAge = hingeMotionTicks(data);
        return Math.max(hingeEndAge, TreeSlopeRollPose.endAge(data, hingeEndAge));
    }

    /**
     * Indexes the settled collision of this piece. Bit 1 of the role key makes it
     * physical, bit 2 makes it selectable; portable drops only get a pickup instance.
     */
    private void indexCollision(int indexRole) {
        // Reconciliation runs first, because it may republish the tag and drop caches; the keys
        // recorded below then describe the reconciled tag.
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        if (!isSettled()) {
            clearIndexedCollision();
            clearAxeCollision();
            return;
        }
        // Keys are recorded before the failure exits below, so tick's staleness check does not
        // retry a failing index every tick.
        long revision = collisionRevision();
        indexedFromY = getSectionFrom();
        indexedTopY = getTopY();
        indexedRevision = revision;
        indexedRoleKey = indexRole;
        indexedPoseMutable = false;
        indexedX = getX();
        indexedY = getY();
        indexedZ = getZ();
        CompoundTag data = getDataTag();
        boolean terrain = (indexRole & 1) != 0;
        boolean selection = (indexRole & 2) != 0;
        if (data == null || canonical == null || canonical.isEmpty()
                || !data.getBoolean("VrrwTree") || data.getBoolean("VrrwProcedural")) {
            clearIndexedCollision();
            return;
        }
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                data.getString("VrrwWood"), data.getInt("VrrwVariant"), false,
                getSectionFrom(), getTopY(), getRemovedTreeComponents(), getVrrwIncludedComponents(),
                TreeComponentFragments.encoded(data));
        if (section == null || section.isEmpty()) {
            clearIndexedCollision();
            return;
        }
        ObjCollisionInstance instance = buildCollisionInstance(data, section);
        if (instance == null) {
            clearIndexedCollision();
            clearAxeCollision();
            return;
        }
        AABB placed = instance.worldBounds;
        // Settled pieces get an entity box 0.125 larger than the exact shape.
        setBoundingBox(placed.inflate(0.125));
        // Portable drops register only a pickup shape and never a terrain, selection or heavy-tool
        // shape.
        if (TreePieceLifecycle.isPortableDrop(data)) {
            ObjCollisionSpatialIndex.updatePortable(this, instance);
            collisionInstance = null;
            collisionSection = null;
            collisionSelectable = false;
            clearAxeCollision();
            pickupCollisionInstance = instance;
            return;
        }
        pickupCollisionInstance = null;
        indexedPoseMutable = false;
        // Static registration with the terrain and selection bits; a rejected update leaves
        // nothing registered.
        if (ObjCollisionSpatialIndex.update(this, instance, terrain, selection)) {
            collisionInstance = instance;
            collisionSection = section;
            collisionSelectable = selection;
        } else {
            clearIndexedCollision();
        }
        // Refresh the cached heavy-tool collision for this revision and pose.
        installAxeCollision(instance, section, indexedFromY, indexedTopY, revision);
    }

    /**
     * Collision at the hinge target angle, used for settled and planned poses.
     */
    private ObjCollisionInstance buildCollisionInstance(CompoundTag data,
            FelledTrunkCollisionMesh.Section section) {
        return buildCollisionInstance(data, section, fallTargetAngle(data));
    }

    /**
     * Collision transform for the current pose: the portable pose once it is ready,
     * otherwise the fall transform at the given angle with the persisted slope roll.
     */
    private ObjCollisionInstance buildCollisionInstance(CompoundTag data,
            FelledTrunkCollisionMesh.Section section, double angle) {
        // A ready free-body pose is built from the integrator angles, or the synced ones when no
        // integrator exists.
        if (data != null && data.getBoolean("TreePortablePoseReady")) {
            TreePortableDropMotion.State portable = portableMotion;
            double angleX = portable == null ? entityData.get(PORTABLE_ANGLE_X) : portable.angleX();
            double angleY = portable == null ? entityData.get(PORTABLE_ANGLE_Y) : portable.angleY();
            double angleZ = portable == null ? entityData.get(PORTABLE_ANGLE_Z) : portable.angleZ();
            return buildPortableCollisionInstanceAt(
                    data, section, getX(), getY(), getZ(), angleX, angleY, angleZ);
        }
        // A slope roll moves the root only once the landing needs and plans are gone.
        Vec3 root = TreeSlopeRollPose.present(data) && !TreePieceLifecycle.needsLanding(data)
                && !hasLandingPlan(data)
                ? TreeSlopeRollPose.position(data, getAgeTicks(), 0.0F) : position();
        ObjCollisionInstance base = buildBaseCollisionInstanceAt(
                data, section, angle, root.x, root.y, root.z);
        return applyPersistedSlopeRotation(data, section, base, getAgeTicks(), 0.0F);
    }

    /**
     * Hinge transform around the fall pivot. The persisted slope roll is layered on
     * top by {@link #applyPersistedSlopeRotation}.
     */
    private ObjCollisionInstance buildBaseCollisionInstanceAt(CompoundTag data,
            FelledTrunkCollisionMesh.Section section, double angle,
            double rootX, double rootY, double rootZ) {
        // Hinge transform: the pivot is turned by the tree yaw, scaled and placed relative to the
        // root, whose X and Z sit at the block center (+0.5). Pivot (0, 2, 0), scale 1 and root
        // (10, 64, 20) put the hinge at (10.5, 66, 20.5). Mesh offsets are relative to the pivot,
        // with the cut height added on Y.
        float scale = data.contains("VrrwScale") ? data.getFloat("VrrwScale") : 1.0F;
        double physicsScale = Float.isFinite(scale) ? Math.max(0.01F, scale) : 1.0;
        boolean alongX = fallAroundX(data);
        double yaw = treeYaw(data);
        Vec3 pivot = fallPivot(data);
        Vec3 rotatedPivot = rotateY(pivot, yaw);
        return ObjCollisionInstance.felledTrunk(
                section.mesh(),
                rootX + 0.5 + rotatedPivot.x * physicsScale,
                rootY + rotatedPivot.y * physicsScale,
                rootZ + 0.5 + rotatedPivot.z * physicsScale,
                physicsScale, data.getFloat("Yaw"), angle, alongX,
                -pivot.x, section.cutY() - pivot.y, -pivot.z, yaw);
    }

    /**
     * Portable transform for a caller-supplied anchor and Euler angles, applied
     * around the portable local center.
     */
    private ObjCollisionInstance buildPortableCollisionInstanceAt(
            CompoundTag data, FelledTrunkCollisionMesh.Section section,
            double anchorX, double anchorY, double anchorZ,
            double angleX, double angleY, double angleZ) {
        // Free-body transform: root = anchor + stored root offset, hinge pose at the stored base
        // fall angle (the target angle when none is stored), the stored slope roll, then the body
        // Euler angles about the portable center. Nothing is built until the tag has a ready
        // portable pose.
        if (data == null || section == null || section.isEmpty()
                || !data.getBoolean("TreePortablePoseReady")) return null;
        double rootX = anchorX + finiteTagDouble(data, "TreePortableRootOffsetX");
        double rootY = anchorY + finiteTagDouble(data, "TreePortableRootOffsetY");
        double rootZ = anchorZ + finiteTagDouble(data, "TreePortableRootOffsetZ");
        double angle = data.contains("TreePortableBaseFallAngle", Tag.TAG_FLOAT)
                ? data.getFloat("TreePortableBaseFallAngle")
                : fallTargetAngle(data);
        ObjCollisionInstance base = buildBaseCollisionInstanceAt(
                data, section, angle, rootX, rootY, rootZ);
        if (base == null) return null;
        base = applyPersistedSlopeRotation(data, section, base, getAgeTicks(), 0.0F);
        if (base == null) return null;
        Vec3 center = TreePieceLifecycle.portableLocalCenter(data);
        return base.withLocalEulerRotation(center.x, center.y - section.cutY(), center.z,
                angleX, angleY, angleZ);
    }

    /**
     * Applies the stored slope roll rotation for the given age about its local center and axis;
     * without a stored roll the base pose is returned unchanged.
     */
    @Nullable
    private static ObjCollisionInstance applyPersistedSlopeRotation(CompoundTag data,
            FelledTrunkCollisionMesh.Section section, @Nullable ObjCollisionInstance base,
            int ageTicks, float partialTick) {
        if (base == null || !TreeSlopeRollPose.present(data)) return base;
        Vec3 center = TreeSlopeRollPose.localCenter(data);
        Vec3 axis = TreeSlopeRollPose.localAxis(data);
        double angle = TreeSlopeRollPose.angle(data, ageTicks, partialTick);
        return base.withLocalAxisAngleRotation(center.x, center.y - section.cutY(),
                center.z, axis.x, axis.y, axis.z, angle);
    }

    /**
     * Removes every registration this entity holds in the index and forgets the pickup and indexed
     * shapes; the heavy-tool cache is cleared separately.
     */
    private void clearIndexedCollision() {
        clientMovingPoseStamp = null;
        ObjCollisionSpatialIndex.remove(this);
        collisionInstance = null;
        collisionSection = null;
        collisionSelectable = false;
        pickupCollisionInstance = null;
        indexedPoseMutable = false;
    }

    /**
     * Leaves the initialization queue and the moving budget and drops all collision before the
     * entity is removed.
     */
    @Override
    public void remove(RemovalReason reason) {
        TreeRigidInitializationQueue.cancel(this);
        TreeMovingBudget.release(this);
        clearIndexedCollision();
        clearAxeCollision();
        indexedFromY = Float.NaN;
        indexedTopY = Float.NaN;
        indexedRevision = -1L;
        indexedRoleKey = -1;
        super.remove(reason);
    }

    private transient FelledTrunkCollisionMesh.Section axeCollisionSection;

    private transient TreePieceLifecycle.SettledAxePoseStamp axePoseStamp;

    /**
     * Mesh revision the cached mass belongs to; -1 forces the first computation.
     */
    private transient long pieceMassRevision = -1L;

    private transient TreePieceMass.Mass cachedPieceMass;

    static final String NBT_FROM_Y = "FromY";

    static final String NBT_TOP_Y = "TopY";

    private static final String NBT_FELLED_AT = "FelledAt";

    private static final String NBT_CUT_AT = "CutAt";

    private static final String NBT_CUT_ANGLE = "CutAngle";

    private static final String NBT_CUT_HITS = "CutHits";

    /**
     * Largest assumed reach of a trunk from its root, used to pad culling bounds.
     */
    public static final double MAX_TRUNK_REACH = 26.0;

    public ObjCollisionInstance getObjCollisionInstance() {
        return collisionInstance;
    }

    /** Returns the collision instance only when it is selectable and exact tree selection raycasts are enabled. */
    public ObjCollisionInstance getSelectionCollisionInstance() {
        return collisionSelectable && CollisionSettings.exactTreeSelectionRaycast()
                ? collisionInstance : null;
    }

    /** Returns the heavy-tool collision instance, rebuilding it when the pose stamp changed. */
    public ObjCollisionInstance getAxeCollisionInstance() {
        // Only a piece the lifecycle gives the heavy-tool role at its age, and that is a
        // non-procedural tree, has a heavy-tool shape.
        CompoundTag data = getDataTag();
        if (data == null
                || !TreePieceLifecycle.ownsHeavyToolRole(data, getAgeTicks(), settledAge())
                || !data.getBoolean("VrrwTree") || data.getBoolean("VrrwProcedural")) {
            return null;
        }
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        if (canonical == null || canonical.isEmpty()) return null;
        long revision = collisionRevision();
        float from = getSectionFrom();
        float top = getTopY();
        // The stamp covers section bounds, collision revision and position; an equal stamp reuses
        // the cached shape.
        TreePieceLifecycle.SettledAxePoseStamp poseStamp = TreePieceLifecycle.settledAxePoseStamp(
                from, top, revision, getX(), getY(), getZ());
        if (axeCollisionInstance != null && axeCollisionSection != null
                && poseStamp.equals(axePoseStamp)) {
            return axeCollisionInstance;
        }
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                data.getString("VrrwWood"), data.getInt("VrrwVariant"), false,
                from, top, getRemovedTreeComponents(), getVrrwIncludedComponents(),
                TreeComponentFragments.encoded(data));
        if (section == null || section.isEmpty()) {
            clearAxeCollision();
            return null;
        }
        ObjCollisionInstance instance = buildCollisionInstance(getDataTag(), section);
        if (instance == null) {
            clearAxeCollision();
            return null;
        }
        // Only settled pieces take the shape as their entity box, so moving pieces keep the box
        // their motion code sets.
        if (isSettled()) setBoundingBox(instance.worldBounds.inflate(0.125));
        installAxeCollision(instance, section, from, top, revision);
        return instance;
    }

    /**
     * Caches the shape, its section and the stamp of the pose it was built for.
     */
    private void installAxeCollision(ObjCollisionInstance instance,
            FelledTrunkCollisionMesh.Section section, float from, float top, long revision) {
        axeCollisionInstance = instance;
        axeCollisionSection = section;
        axePoseStamp = TreePieceLifecycle.settledAxePoseStamp(
                from, top, revision, getX(), getY(), getZ());
    }

    /** Returns the pickup collision of a settled portable piece, indexing it on demand. */
    @Nullable
    public ObjCollisionInstance getPortablePickupCollisionInstance() {
        CompoundTag data = getDataTag();
        if (!isSettled() || !TreePieceLifecycle.isPortableDrop(data)) return null;
        // A missing pickup shape is indexed on demand with role 0.
        if (pickupCollisionInstance == null) indexCollision(0);
        return pickupCollisionInstance;
    }

    public boolean isPortableTreePiece() {
        return TreePieceLifecycle.isPortableDrop(getDataTag());
    }

    /** Canonical descriptor of an axe hit on a mesh component. */
    public record CanonicalAxeHit(int componentId, long meshSignature, int rootComponent,
                                  Vec3 localPosition, Vec3 localNormal, Vec3 componentAxis,
                                  Vec3 worldPosition, FelledTrunkCollisionMesh.Surface surface) {
    }

    /** Maps a hit on the cached axe collision to its canonical source component. */
    public CanonicalAxeHit resolveCanonicalAxeHit(ObjCollisionRaycaster.Hit hit) {
        // Only hits on the cached heavy-tool shape can be mapped to canonical components.
        if (hit == null || axeCollisionSection == null || axeCollisionInstance == null
                || hit.instance() != axeCollisionInstance) return null;
        Vec3 localPosition = axeCollisionSection.canonicalAxeLocalPosition(
                hit.triangle(), hit.localPosition());
        if (localPosition == null) return null;
        // The hit triangle and local position decide the canonical component; it must exist and be
        // owned by this piece.
        int componentId = axeCollisionSection.canonicalComponent(hit.triangle(), hit.localPosition());
        ObjMeshComponents.Component component = axeCollisionSection.component(componentId);
        if (component == null || !ownsVrrwComponent(componentId)) return null;
        Vec3 localNormal = axeCollisionInstance.worldVectorToLocal(hit.normal());
        // The root component's axis is taken as straight up; other components use their own axis.
        Vec3 axis = componentId == axeCollisionSection.rootComponent()
                ? new Vec3(0.0, 1.0, 0.0)
                : new Vec3(component.axisX(), component.axisY(), component.axisZ());
        // Non-finite or degenerate vectors are replaced by defaults; the normal falls back to +X
        // and the axis to +Y.
        return new CanonicalAxeHit(componentId, axeCollisionSection.meshSignature(),
                axeCollisionSection.rootComponent(), finiteVec(localPosition, Vec3.ZERO),
                unitOr(localNormal, new Vec3(1.0, 0.0, 0.0)), unitOr(axis, new Vec3(0.0, 1.0, 0.0)),
                hit.position(), axeCollisionSection.surface(hit.triangle()));
    }

    /** Canonical section backing the current heavy-tool instance. */
    @Nullable
    public FelledTrunkCollisionMesh.Section getAxeCollisionSection() {
        return axeCollisionSection;
    }

    /**
     * Result of applying one canonical axe hit. {@code completed} reports whether the chop
     * finished the notch.
     */
    public record AxeOutcome(AxeChoppedBlockEntity.Notch notch, boolean completed) {}

    /** Apply a chop at the hit, continuing the active notch when it lies on the same component. */
    public AxeOutcome applyCanonicalAxeHit(CanonicalAxeHit hit, Direction face) {
        // Rejected when the component is not owned or the hit came from a different mesh
        // signature.
        if (hit == null || hit.componentId() < 0 || !ownsVrrwComponent(hit.componentId())
                || hit.meshSignature() != getTreeMeshSignature()) {
            return new AxeOutcome(null, false);
        }
        AxeChoppedBlockEntity.Notch notch = getActiveTreeNotch();
        Vec3 axis = unitOr(hit.componentAxis(), new Vec3(0.0, 1.0, 0.0));
        Vec3 normal = unitOr(hit.localNormal(), new Vec3(1.0, 0.0, 0.0));
        ObjMeshComponents.Component component = axeCollisionSection == null ? null
                : axeCollisionSection.component(hit.componentId());
        // A root cut applies only when this piece owns the tree implicitly.
        boolean rootSection = hit.componentId() == hit.rootComponent() && getVrrwIncludedComponents() == null;
        // An existing notch continues only on the same component and mesh, and only while its cut
        // plane is still valid.
        boolean sameComponent = notch != null
                && notch.componentId == hit.componentId()
                && notch.meshSignature == hit.meshSignature()
                && validAxePlane(notch.localHit(), component, rootSection);
        if (!sameComponent) {
            Direction direction = face == null ? Direction.NORTH : face;
            // A new notch is snapped onto a quantized cut plane and rejected when that plane is
            // not valid.
            Vec3 cut = snapAxeHitToPlane(hit.localPosition(), component, rootSection, axis);
            if (!validAxePlane(cut, component, rootSection)) {
                return new AxeOutcome(null, false);
            }
            notch = new AxeChoppedBlockEntity.Notch(direction,
                    cut, normal, axis, hit.componentId(), hit.meshSignature());
        } else {
            // A continuing notch is snapped again, so its plane stays quantized.
            Vec3 cut = snapAxeHitToPlane(notch.localHit(), component, rootSection, axis);
            notch.hitX = (float) cut.x;
            notch.hitY = (float) cut.y;
            notch.hitZ = (float) cut.z;
        }
        // The chop advances the notch and reports whether it finished.
        boolean completed = notch.applyChop();
        AxeChoppedBlockEntity.Notch accepted = notch;
        // Stored through mutate: the mesh revision bumps but collision caches stay, since no
        // geometry changed. The cut angle is the notch normal's heading on X and Z.
        mutate(tag -> {
            tag.put("TreeActiveNotch", accepted.toNBT());
            tag.putFloat("CutAt", accepted.hitY);
            tag.putFloat("CutAngle", (float) Math.atan2(
                    accepted.normalZ, accepted.normalX));
            tag.putInt("CutHits", accepted.ringProgress);
        });
        // A copy is returned so callers cannot change the stored notch.
        return new AxeOutcome(copyNotch(notch), completed);
    }

    /**
     * Root cuts quantize only the Y height. Component cuts move the point along the axis by the
     * difference between the quantized and raw projections; if either is not finite the point is
     * returned unchanged.
     */
    private static Vec3 snapAxeHitToPlane(Vec3 hit,
            @Nullable ObjMeshComponents.Component component, boolean rootCut, Vec3 axis) {
        hit = finiteVec(hit, Vec3.ZERO);
        if (rootCut) {
            return new Vec3(hit.x, FelledTrunkCollisionMesh.quantizeCut((float) hit.y), hit.z);
        }
        if (component == null) return hit;
        double projection = TreeComponentFragments.projection(component, hit);
        double snapped = TreeComponentFragments.quantize(projection);
        if (!Double.isFinite(projection) || !Double.isFinite(snapped)) return hit;
        return hit.add(axis.scale(snapped - projection));
    }

    /**
     * A root cut must lie strictly between the section bounds. A component cut must lie at least
     * 1/32 inside the component's stored fragment interval at both ends.
     */
    private boolean validAxePlane(Vec3 hit,
            @Nullable ObjMeshComponents.Component component, boolean rootCut) {
        if (hit == null) return false;
        if (rootCut) {
            double cut = FelledTrunkCollisionMesh.quantizeCut((float) hit.y);
            return Double.isFinite(cut) && cut > getSectionFrom() && cut < getTopY();
        }
        if (component == null) return false;
        double cut = TreeComponentFragments.quantize(
                TreeComponentFragments.projection(component, hit));
        var interval = TreeComponentFragments.interval(getDataTag(), component);
        double margin = 0.03125;
        return Double.isFinite(cut) && interval.valid()
                && cut > interval.from() + margin && cut < interval.to() - margin;
    }

    /** Active cut on this piece, or null when none is stored. */
    public AxeChoppedBlockEntity.Notch getActiveTreeNotch() {
        // The notch is decoded from the tag on every call.
        CompoundTag tag = getDataTag();
        return tag != null && tag.contains("TreeActiveNotch", Tag.TAG_COMPOUND)
                ? AxeChoppedBlockEntity.Notch.fromNBT(tag.getCompound("TreeActiveNotch")) : null;
    }

    public AxeChoppedBlockEntity.Notch getActiveVrrwNotch() {
        return getActiveTreeNotch();
    }

    /** Signature of the mesh geometry this entity edits. */
    public long getTreeMeshSignature() {
        CompoundTag tag = getDataTag();
        return tag == null ? 0L : tag.getLong("TreeMeshSignature");
    }

    /**
     * Falls back to the tree signature when the separate key is missing.
     */
    public long getVrrwMeshSignature() {
        CompoundTag tag = getDataTag();
        if (tag == null) return 0L;
        return tag.contains("VrrwMeshSignature")
                ? tag.getLong("VrrwMeshSignature") : getTreeMeshSignature();
    }

    /** Persisted root component for this entity's geometry owner, or -1 when none is stored. */
    public int getTreeRootComponent() {
        CompoundTag tag = getDataTag();
        return tag == null || !tag.contains("TreeRootComponent") ? -1
                : tag.getInt("TreeRootComponent");
    }

    public int getVrrwRootComponent() {
        return getTreeRootComponent();
    }

    /** Ascending component ids removed from the canonical mesh owned by this entity. */
    public int[] getRemovedTreeComponents() {
        // The removed set is stored as a bitset, so the returned ids are ascending.
        CompoundTag tag = getDataTag();
        if (tag == null || !tag.contains("RemovedTreeComponents", Tag.TAG_LONG_ARRAY)) {
            return new int[0];
        }
        return BitSet.valueOf(tag.getLongArray("RemovedTreeComponents")).stream().toArray();
    }

    public int[] getRemovedVrrwComponents() {
        return getRemovedTreeComponents();
    }

    /** Explicit component subset owned by this piece, or null when ownership is implicit. */
    @Nullable
    public int[] getVrrwIncludedComponents() {
        CompoundTag tag = getDataTag();
        if (tag != null && tag.contains("IncludedTreeComponents", Tag.TAG_INT_ARRAY)) {
            return tag.getIntArray("IncludedTreeComponents");
        }
        return null;
    }

    public long getMeshRevision() {
        CompoundTag tag = getDataTag();
        return tag == null ? 0L : tag.getLong("TreeMeshRevision");
    }

    public boolean isTreeComponentRemoved(int component) {
        if (component < 0) return false;
        CompoundTag tag = getDataTag();
        return tag != null && tag.contains("RemovedTreeComponents", Tag.TAG_LONG_ARRAY)
                && BitSet.valueOf(tag.getLongArray("RemovedTreeComponents")).get(component);
    }

    /**
     * Ownership: removed components never, an explicit list decides when present; otherwise the
     * root is always owned and other components by attachment height in [from, top). With from 0
     * and top 5, a component attached at 5 belongs to the piece above.
     */
    public boolean ownsVrrwComponent(int component) {
        if (component < 0 || isTreeComponentRemoved(component)) return false;
        int[] included = getVrrwIncludedComponents();
        if (included != null) return Arrays.stream(included).anyMatch(candidate -> candidate == component);
        FelledTrunkCollisionMesh.Canonical c = reconcileCanonicalState();
        if (c == null || c.isEmpty() || component >= c.mesh().componentCount()) return false;
        if (component == c.rootComponent()) return true;
        // Without an explicit subset, a component belongs to this section by its attachment height.
        double y = c.mesh().components.attachmentY(component);
        float from = getSectionFrom(), top = getTopY();
        return Double.isFinite(y) && y >= from && (!Float.isFinite(top) || y < top);
    }

    /** Removes components from this owner and publishes the reduced mesh. */
    public boolean removeTreeComponents(int... componentIds) {
        return removeTreeComponents(componentIds, false);
    }

    /**
     * Removes the given components from this piece's mesh. Ids out of range, already removed,
     * unowned, or the root of an implicit owner are skipped; an explicit list loses the removed
     * ids as well. When requested, the impact budget must allow the transfer. An active notch on a
     * removed component is cleared, the piece is reclassified and the tag published with both
     * revisions bumped.
     */
    private boolean removeTreeComponents(int[] componentIds, boolean consumeImpactBudget) {
        FelledTrunkCollisionMesh.Canonical live = reconcileCanonicalState();
        if (live == null || live.isEmpty() || componentIds == null) return false;
        int count = live.mesh().componentCount();
        int[] intended = getVrrwIncludedComponents();
        boolean entitySubset = intended != null;
        BitSet viewedIntent = entitySubset ? componentBits(intended, count) : null;
        BitSet removed = componentBits(getRemovedTreeComponents(), count);
        int root = live.rootComponent();
        boolean changed = false;
        for (int component : componentIds) {
            if (component < 0 || component >= count || removed.get(component)
                    || !entitySubset && component == root
                    || !entitySubset && !ownsVrrwComponent(component)
                    || entitySubset && !viewedIntent.get(component)) continue;
            removed.set(component);
            if (entitySubset) viewedIntent.clear(component);
            changed = true;
        }
        // Nothing changed, so no tag is written and the budget stays.
        if (!changed) return false;
        CompoundTag tag = getDataTag().copy();
        if (consumeImpactBudget
                && !TreePieceLifecycle.consumeImpactBreakBudgetForTransfer(tag, true)) return false;
        tag.putLongArray("RemovedTreeComponents", removed.toLongArray());
        // An explicit subset is kept in step with the removals.
        if (entitySubset) tag.putIntArray("IncludedTreeComponents", viewedIntent.stream().toArray());
        AxeChoppedBlockEntity.Notch active = getActiveTreeNotch();
        if (active != null && removed.get(active.componentId)) clearActiveCut(tag);
        classifyPortableDescriptor(tag, getSectionFrom(), getTopY());
        publishData(tag, true, true);
        return true;
    }

    /**
     * Moves the given components from this owner into a new detached piece. With a completed cut,
     * the cut component is split instead.
     */
    @Nullable
    public FallingBlockClusterEntity detachVrrwComponentsToPiece(int[] componentIds,
            @Nullable AxeChoppedBlockEntity.Notch completedNotch) {
        return detachVrrwComponentsToPiece(componentIds, completedNotch, Vec3.ZERO, null);
    }

    @Nullable
    private FallingBlockClusterEntity detachVrrwComponentsToPiece(int[] componentIds,
            @Nullable AxeChoppedBlockEntity.Notch completedNotch, Vec3 releaseLinear,
            @Nullable Vec3 releaseAngular) {
        return detachVrrwComponentsToPiece(componentIds, completedNotch, releaseLinear,
                releaseAngular, false);
    }

    @Nullable
    private FallingBlockClusterEntity detachVrrwComponentsToPiece(int[] componentIds,
            @Nullable AxeChoppedBlockEntity.Notch completedNotch, Vec3 releaseLinear,
            @Nullable Vec3 releaseAngular, boolean consumeImpactBudget) {
        // Moves owned components into a new piece. A completed notch turns the request into a
        // fragment split instead. Ids are cleaned to owned, unique and sorted; an implicit owner
        // keeps its root. The child gets an explicit list, no removals, matching fragments, the
        // canonical signature and root, and free motion; it is spawned first, and only then are
        // the components removed here.
        if (level().isClientSide || componentIds == null || componentIds.length == 0) return null;
        if (completedNotch != null && completedNotch.componentId >= 0) {
            return splitVrrwComponentFragment(completedNotch.componentId, componentIds, completedNotch);
        }
        FelledTrunkCollisionMesh.Canonical live = reconcileCanonicalState();
        if (live == null || live.isEmpty()) return null;
        int count = live.mesh().componentCount();
        int[] normalized = java.util.Arrays.stream(componentIds)
                .filter(id -> id >= 0 && id < count && ownsVrrwComponent(id)).distinct().sorted().toArray();
        // An empty set, or an implicit owner asked to give up its root, yields no child.
        if (normalized.length == 0
                // With implicit ownership the root stays with this owner.
                || (getVrrwIncludedComponents() == null
                && java.util.Arrays.binarySearch(normalized, live.rootComponent()) >= 0)) return null;
        CompoundTag parentBase = getDataTag();
        if (parentBase == null) return null;
        // The untouched tag is kept so the post-spawn check can detect any change to this owner.
        CompoundTag originalTag = parentBase.copy();
        CompoundTag childTag = originalTag.copy();
        childTag.putIntArray("IncludedTreeComponents", normalized);
        childTag.putLongArray("RemovedTreeComponents", new long[0]);
        // The child keeps fragment data only for the ids it owns.
        TreeComponentFragments.setEncoded(childTag, TreeComponentFragments.select(originalTag, normalized));
        childTag.putLong("TreeMeshSignature", live.meshSignature());
        childTag.putLong("VrrwMeshSignature", live.meshSignature());
        childTag.putInt("TreeRootComponent", live.rootComponent());
        beginDetachedLanding(childTag);
        clearActiveCut(childTag);
        classifyPortableDescriptor(childTag, getSectionFrom(), getTopY());
        bumpRevision(childTag, "TreeMeshRevision");
        bumpRevision(childTag, "TreeCollisionRevision");
        FallingBlockClusterEntity child = new FallingBlockClusterEntity(ModRegistries.FALLING_BLOCK_CLUSTER.get(), level());
        // The child starts at this entity's position; its age is set to the inherited pose age.
        child.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        child.init(childTag);
        child.entityData.set(AGE, inheritedPoseAge(childTag));
        armSeparatedRigidPiece(child, releaseLinear, releaseAngular);
        // If the level refuses the child, the owner is left unchanged.
        if (!level().addFreshEntity(child)) { child.discard(); return null; }
        // Spawning can run other code; if the child or this owner changed or was removed
        // meanwhile, the child is discarded and the owner left as it was.
        if (child.isRemoved() || !childTag.equals(child.getDataTag())
                || isRemoved() || level().getEntity(getId()) != this
                || !originalTag.equals(getDataTag())) { child.discard(); return null; }
        // Removal can still fail, for instance when the impact budget is not allowed, which also
        // discards the child.
        if (!removeTreeComponents(normalized, consumeImpactBudget)) { child.discard(); return null; }
        int[] retaining = getVrrwIncludedComponents();
        // An explicit owner left with no components has nothing to represent and is discarded.
        if (retaining != null && retaining.length == 0) discard();
        return child;
    }

    /**
     * Splits the cut component into a retained part and a new detached piece that also carries
     * the other given components.
     */
    @Nullable
    public FallingBlockClusterEntity splitVrrwComponentFragment(int componentId, int[] moved,
            @Nullable AxeChoppedBlockEntity.Notch completedNotch) {
        // Splits the notched component at its cut. The cut part and the other given components
        // form a new piece, while the retained part stays with this owner; both are rebased from
        // the current heavy-tool pose. The remainder stays at rest only when it is not portable
        // and has stable support; otherwise both get a release impulse pair from the cut. The
        // child is spawned and checked before the owner's tag is committed, and every rejection is
        // reported to the trace.
        if (level().isClientSide || completedNotch == null || componentId < 0
                || completedNotch.componentId != componentId) {
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_component", false, "invalid_request",
                    componentId, moved);
            return null;
        }
        FelledTrunkCollisionMesh.Canonical live = reconcileCanonicalState();
        if (live == null || live.isEmpty() || !ownsVrrwComponent(componentId)) {
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_component", false,
                    "canonical_or_ownership_unavailable", componentId, moved);
            return null;
        }
        // The heavy-tool pose and section are the frame both halves are rebased from.
        ObjCollisionInstance sourcePose = getAxeCollisionInstance();
        FelledTrunkCollisionMesh.Section sourceSection = axeCollisionSection;
        CompoundTag originalBase = getDataTag();
        if (originalBase == null || sourcePose == null || sourceSection == null) {
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_component", false,
                    "source_pose_or_section_unavailable", componentId, moved);
            return null;
        }
        CompoundTag originalTag = originalBase.copy();
        int[] previousIncluded = getVrrwIncludedComponents();
        boolean haveAuthoredInclusion = previousIncluded != null;
        int count = live.mesh().componentCount();
        // The moved set is cleaned to owned, unique, sorted ids and must include the cut
        // component.
        int[] groupedInput = moved == null ? new int[0] : java.util.Arrays.stream(moved)
                .filter(id -> id >= 0 && id < count && ownsVrrwComponent(id))
                .distinct().sorted().toArray();
        if (java.util.Arrays.binarySearch(groupedInput, componentId) < 0) {
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_component", false,
                    "detached_group_omits_cutter", componentId, groupedInput);
            return null;
        }
        // Without an explicit component subset, the root may not move into a detached piece.
        if (!haveAuthoredInclusion && (componentId == live.rootComponent()
                || java.util.Arrays.binarySearch(groupedInput, live.rootComponent()) >= 0)) {
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_component", false,
                    "implicit_root_transfer_rejected", componentId, groupedInput);
            return null;
        }
        ObjMeshComponents.Component cutter = live.component(componentId);
        ObjMeshComponents.Component parent = live.component(live.rootComponent());
        // Split against the cutter's parent component, or the root when it has none.
        var graph = com.draritix.objanim.common.collision.TreeComponentConnectivity.forMesh(live.mesh());
        // The fragment split is measured against the cut component's parent, or the root when it
        // has none.
        int rootedParent = graph.parent(componentId);
        ObjMeshComponents.Component attachment = rootedParent >= 0 ? live.component(rootedParent) : parent;
        TreeComponentFragments.Split split = TreeComponentFragments.split(
                getDataTag(), cutter, attachment, completedNotch.localHit());
        if (split == null) {
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_component", false, "fragment_split_rejected",
                    componentId, groupedInput);
            return null;
        }
        // The remainder owns what this piece owned, minus the moved components but keeping the cut
        // component for its retained fragment.
        BitSet parentOwned = new BitSet(count);
        if (haveAuthoredInclusion) {
            parentOwned.or(componentBits(previousIncluded, count));
        } else {
            for (int id = 0; id < count; id++) if (ownsVrrwComponent(id)) parentOwned.set(id);
        }
        for (int id : groupedInput) if (id != componentId) parentOwned.clear(id);
        parentOwned.set(componentId);
        int[] moveWhole = java.util.Arrays.stream(groupedInput)
                .filter(id -> id != componentId).toArray();
        CompoundTag newParentTag = originalTag.copy();
        // An explicit owner keeps an explicit list; an implicit owner marks the moved components
        // removed instead and drops any list.
        if (haveAuthoredInclusion) {
            newParentTag.putIntArray("IncludedTreeComponents", parentOwned.stream().toArray());
        } else {
            BitSet newParentRemoved = componentBits(getRemovedTreeComponents(), count);
            for (int id : moveWhole) newParentRemoved.set(id);
            newParentTag.putLongArray("RemovedTreeComponents", newParentRemoved.toLongArray());
            newParentTag.remove("IncludedTreeComponents");
        }
        // Fragment data of wholly moved components is dropped and the cut component's data
        // replaced with the retained part.
        TreeComponentFragments.remove(newParentTag, moveWhole);
        TreeComponentFragments.put(newParentTag, componentId, split.retained());
        clearActiveCut(newParentTag);
        classifyPortableDescriptor(newParentTag, getSectionFrom(), getTopY());
        // The remainder's pose is computed in its own tag; a failed rebase aborts before anything
        // is spawned.
        Vec3 parentPose = rebaseSeparatedRigidPose(
                newParentTag, getSectionFrom(), getTopY(), sourcePose, sourceSection);
        if (parentPose == null) {
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_component", false, "parent_rebase_rejected",
                    componentId, groupedInput);
            return null;
        }
        // The remainder keeps falling unless it is a supported, non-portable piece.
        boolean parentStillFalls = TreePieceLifecycle.isPortableDrop(newParentTag)
                || retainedSplitSupport(newParentTag, getSectionFrom(), getTopY(), parentPose)
                != RetainedSplitSupport.SUPPORTED;
        if (parentStillFalls) {
            beginDetachedLanding(newParentTag);
        } else {
            clearLandingPlan(newParentTag);
            TreePieceLifecycle.retainSupportedSplitAtRest(newParentTag);
        }
        // The child owns the whole moved group, with the detached part as the cut component's
        // fragment.
        CompoundTag childTag = originalTag.copy();
        childTag.putIntArray("IncludedTreeComponents", groupedInput);
        childTag.putLongArray("RemovedTreeComponents", new long[0]);
        TreeComponentFragments.setEncoded(childTag, TreeComponentFragments.select(originalTag, groupedInput));
        TreeComponentFragments.put(childTag, componentId, split.detached());
        clearActiveCut(childTag);
        beginDetachedLanding(childTag);
        classifyPortableDescriptor(childTag, getSectionFrom(), getTopY());
        Vec3 childPose = rebaseSeparatedRigidPose(
                childTag, getSectionFrom(), getTopY(), sourcePose, sourceSection);
        if (childPose == null) {
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_component", false, "child_rebase_rejected",
                    componentId, groupedInput);
            return null;
        }
        bumpRevision(childTag, "TreeMeshRevision");
        bumpRevision(childTag, "TreeCollisionRevision");
        // Impulses push the two bodies apart along the cut normal; a supported remainder is
        // treated as fixed and receives none.
        TreeCutImpulse.PairPlan release = separatedCutReleasePair(childTag, getSectionFrom(),
                getTopY(), parentStillFalls ? newParentTag : null,
                getSectionFrom(), getTopY(), completedNotch, sourcePose,
                parentStillFalls ? TreeCutImpulse.RemainderConstraint.FREE
                        : TreeCutImpulse.RemainderConstraint.SUPPORTED);
        FallingBlockClusterEntity child = new FallingBlockClusterEntity(ModRegistries.FALLING_BLOCK_CLUSTER.get(), level());
        // The child starts at its own rebased anchor rather than the parent's position.
        child.moveTo(childPose.x, childPose.y, childPose.z, getYRot(), getXRot());
        child.init(childTag);
        // Links the child to the trace action in progress.
        TreeDiagnosticTrace.bindCurrentAction(child);
        child.entityData.set(AGE, inheritedPoseAge(childTag));
        TreeCutImpulse.Result childRelease = release.separated();
        armSeparatedRigidPiece(child, childRelease.linearVelocity(), childRelease.angularVelocity());
        if (!level().addFreshEntity(child)) {
            child.discard();
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_component", false, "spawn_rejected",
                    componentId, groupedInput);
            return null;
        }
        // Re-check that the spawned child and this owner are unchanged after spawning.
        if (child.isRemoved() || !childTag.equals(child.getDataTag())
                || isRemoved() || level().getEntity(getId()) != this
                || !originalTag.equals(getDataTag())) {
            child.discard();
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_component", false,
                    "post_spawn_owner_stale", componentId, groupedInput);
            return null;
        }
        // Committed only after the child passed every check: new tag with both revisions bumped,
        // position at the rebased anchor, inherited age.
        publishData(newParentTag, true, true);
        setPos(parentPose);
        entityData.set(AGE, inheritedPoseAge(newParentTag));
        // A falling remainder gets its half of the impulse; a supported one is stopped, its
        // free-body state and section cache cleared, and indexed as settled.
        if (parentStillFalls) {
            TreeCutImpulse.Result parentRelease = release.remainder();
            rearmSeparatedRigidMotion(parentRelease.linearVelocity(), parentRelease.angularVelocity());
        } else {
            // A supported remainder stays at rest; its collision is reindexed at the rebased pose.
            setDeltaMovement(Vec3.ZERO);
            portableMotion = null;
            clearPortableSectionCache();
            indexCollision(desiredCollisionRoleKey());
        }
        TreeDiagnosticTrace.splitResultFelled(this, child, "felled_component", true, "commit", componentId, groupedInput);
        return child;
    }

    /**
     * Checks that the tag still binds to the canonical mesh and, on the server, normalizes it.
     * Conflicting stored signatures or a binding the policy refuses return null. The server then
     * sanitizes removed and included ids, keeps an implicit root out of the removed set, trims
     * fragment data to owned components, restores signatures and root, and clears a notch that no
     * longer fits; any change is published with both revisions bumped, so callers read the tag
     * again afterwards.
     */
    @Nullable
    private FelledTrunkCollisionMesh.Canonical reconcileCanonicalState() {
        CompoundTag data = getDataTag();
        if (data == null || !data.getBoolean("VrrwTree") || data.getBoolean("VrrwProcedural")) return null;
        FelledTrunkCollisionMesh.Canonical canonical = FelledTrunkCollisionMesh.canonical(
                data.getString("VrrwWood"), data.getInt("VrrwVariant"), false);
        if (canonical == null || canonical.isEmpty()) return null;
        long stored = data.contains("TreeMeshSignature", net.minecraft.nbt.Tag.TAG_LONG)
                ? data.getLong("TreeMeshSignature") : 0L;
        long compat = data.contains("VrrwMeshSignature", net.minecraft.nbt.Tag.TAG_LONG)
                ? data.getLong("VrrwMeshSignature") : 0L;
        // Two different nonzero signatures cannot both be right, so no canonical mesh is returned.
        if (stored != 0L && compat != 0L && stored != compat) return null;
        stored = stored != 0L ? stored : compat;
        long signature = canonical.meshSignature();
        int root = canonical.rootComponent();
        int count = canonical.mesh().componentCount();
        boolean removedTopology = data.contains("RemovedTreeComponents", net.minecraft.nbt.Tag.TAG_LONG_ARRAY)
                && !java.util.BitSet.valueOf(data.getLongArray("RemovedTreeComponents")).isEmpty();
        boolean explicitTopology = data.contains("IncludedTreeComponents", net.minecraft.nbt.Tag.TAG_INT_ARRAY);
        boolean intervalTopology = com.draritix.objanim.common.tree.TreeComponentFragments.encoded(data).length > 0;
        int storedRoot = data.contains("TreeRootComponent", net.minecraft.nbt.Tag.TAG_INT)
                ? data.getInt("TreeRootComponent") : -1;
        int notchComponent = data.contains("TreeActiveNotch", net.minecraft.nbt.Tag.TAG_COMPOUND)
                ? com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity.Notch.fromNBT(data.getCompound("TreeActiveNotch")).componentId
                : -1;
        if (!TreeTopologyBindingPolicy.accepts(stored, signature, removedTopology,
                explicitTopology, intervalTopology, storedRoot, notchComponent)) return null;
        // Clients only validate; the tag is rewritten by the server alone.
        if (level().isClientSide) return canonical;

        CompoundTag copy = data.copy();
        boolean changed = false;
        // Removed ids are limited to the component range, unique and sorted, so binarySearch below
        // is valid.
        int[] removed = sanitizedComponents(copy.contains("RemovedTreeComponents", net.minecraft.nbt.Tag.TAG_LONG_ARRAY)
                ? java.util.BitSet.valueOf(copy.getLongArray("RemovedTreeComponents")).stream().toArray() : new int[0], count);
        boolean explicit = copy.contains("IncludedTreeComponents", net.minecraft.nbt.Tag.TAG_INT_ARRAY);
        int[] included = explicit ? sanitizedComponents(copy.getIntArray("IncludedTreeComponents"), count) : null;
        // Without an explicit selection the root component is never kept in the removed set.
        if (!explicit && java.util.Arrays.binarySearch(removed, root) >= 0) {
            removed = java.util.Arrays.stream(removed).filter(component -> component != root).toArray();
            changed = true;
        }
        long[] removedWords = componentBits(removed, count).toLongArray();
        if (!copy.contains("RemovedTreeComponents", net.minecraft.nbt.Tag.TAG_LONG_ARRAY)
                || !java.util.Arrays.equals(removedWords, copy.getLongArray("RemovedTreeComponents"))) {
            copy.putLongArray("RemovedTreeComponents", removedWords);
            changed = true;
        }
        if (explicit && !java.util.Arrays.equals(included, copy.getIntArray("IncludedTreeComponents"))) {
            copy.putIntArray("IncludedTreeComponents", included);
            changed = true;
        }
        // Fragment owners are the explicit list, or for implicit owners the root plus every
        // unremoved component attached within this section's height range.
        int[] previousIntervals = com.draritix.objanim.common.tree.TreeComponentFragments.encoded(copy);
        int[] intervalOwners;
        if (explicit) intervalOwners = included;
        else {
            java.util.BitSet ownerBits = new java.util.BitSet(count);
            java.util.BitSet removedBits = componentBits(removed, count);
            float fromY = getSectionFrom(), topY = getTopY();
            for (int component = 0; component < count; component++) {
                if (removedBits.get(component)) continue;
                if (component == root) {
                    ownerBits.set(component);
                    continue;
                }
                double attachmentY = canonical.mesh().components.attachmentY(component);
                if (Double.isFinite(attachmentY) && attachmentY >= fromY
                        && (!Float.isFinite(topY) || attachmentY < topY)) {
                    ownerBits.set(component);
                }
            }
            intervalOwners = ownerBits.stream().toArray();
        }
        int[] validIntervals = com.draritix.objanim.common.tree.TreeComponentFragments.select(copy, intervalOwners);
        if (!java.util.Arrays.equals(previousIntervals, validIntervals)) {
            com.draritix.objanim.common.tree.TreeComponentFragments.setEncoded(copy, validIntervals);
            changed = true;
        }
        if (copy.getLong("TreeMeshSignature") != signature) {
            copy.putLong("TreeMeshSignature", signature);
            changed = true;
        }
        if (copy.getLong("VrrwMeshSignature") != signature) {
            copy.putLong("VrrwMeshSignature", signature);
            changed = true;
        }
        if (!copy.contains("TreeRootComponent") || copy.getInt("TreeRootComponent") != root) {
            copy.putInt("TreeRootComponent", root);
            changed = true;
        }
        if (copy.contains("TreeActiveNotch", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            var notch = com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity.Notch.fromNBT(copy.getCompound("TreeActiveNotch"));
            // A notch is cleared when its component is out of range, or when it is on another
            // mesh, was removed, or is outside the explicit list.
            java.util.BitSet removedMask = componentBits(removed, count), includedMask = explicit ? componentBits(included, count) : null;
            if (notch.componentId >= count || (notch.componentId >= 0
                    && (notch.meshSignature != signature || removedMask.get(notch.componentId)
                    || (includedMask != null && !includedMask.get(notch.componentId))))) {
                clearActiveCut(copy);
                changed = true;
            }
        }
        if (changed) publishData(copy, true, true);
        return canonical;
    }

    /**
     * Collision revision of the tag, 0 when there is no tag.
     */
    private long collisionRevision() {
        CompoundTag data = getDataTag();
        return data == null ? 0L : data.getLong("TreeCollisionRevision");
    }

    public long getTreeCollisionRevision() {
        return collisionRevision();
    }

    private void clearAxeCollision() {
        axeCollisionInstance = null;
        axeCollisionSection = null;
        axePoseStamp = null;
    }

    /**
     * Drops every derived collision cache and resets the index keys to NaN and -1, so the next
     * tick reindexes and the moving collision is initialized again; dimensions are refreshed as
     * well.
     */
    private void invalidateCollisionCaches() {
        clearIndexedCollision();
        clearAxeCollision();
        clearPortableSectionCache();
        movingTreeCollisionInitialized = false;
        refreshDimensions();
        indexedFromY = Float.NaN;
        indexedTopY = Float.NaN;
        indexedRevision = -1L;
        indexedRoleKey = -1;
        indexedX = Double.NaN;
        indexedY = Double.NaN;
        indexedZ = Double.NaN;
    }

    /**
     * Single publish path for tag changes: revisions are bumped on the passed tag itself, the tag
     * becomes the synced value, and a collision change then drops all caches. Callers pass a fresh
     * copy and read the tag again afterwards.
     */
    private void publishData(CompoundTag data, boolean meshChanged, boolean collisionChanged) {
        if (meshChanged) bumpRevision(data, "TreeMeshRevision");
        if (collisionChanged) bumpRevision(data, "TreeCollisionRevision");
        entityData.set(DATA, data);
        if (collisionChanged) invalidateCollisionCaches();
    }

    /**
     * Adds one, wrapping from Long.MAX_VALUE to 1; a missing key reads 0 and becomes 1.
     */
    private static void bumpRevision(CompoundTag data, String key) {
        long current = data.getLong(key);
        data.putLong(key, current == Long.MAX_VALUE ? 1L : current + 1L);
    }

    /**
     * Removes the notch and the older cut fields together.
     */
    private static void clearActiveCut(CompoundTag data) {
        data.remove("TreeActiveNotch"); data.remove("CutAt"); data.remove("CutHits"); data.remove("CutAngle");
    }

    /**
     * Removes any landing plan and puts the tag in free rigid mode; used for pieces created by
     * splits.
     */
    public static void beginDetachedLanding(CompoundTag data) {
        if (data == null) return;
        clearLandingPlan(data);
        TreePieceLifecycle.beginFreeRigidMotion(data);
    }

    private void armSeparatedRigidPiece(FallingBlockClusterEntity separated, Vec3 velocity) {
        armSeparatedRigidPiece(separated, velocity, null);
    }

    /**
     * Gives a new piece this piece's synced angles and the given velocity. A portable piece
     * without angular velocity is released with a seeded spin; every other case starts with the
     * given body angular velocity, zero when missing. The pose is registered at once.
     */
    private void armSeparatedRigidPiece(FallingBlockClusterEntity separated, Vec3 velocity,
                                        @Nullable Vec3 angularVelocity) {
        if (separated == null) return;
        Vec3 movement = finiteVec(velocity, Vec3.ZERO);
        float angleX = entityData.get(PORTABLE_ANGLE_X), angleY = entityData.get(PORTABLE_ANGLE_Y),
                angleZ = entityData.get(PORTABLE_ANGLE_Z);
        separated.entityData.set(PORTABLE_ANGLE_X, angleX);
        separated.entityData.set(PORTABLE_ANGLE_Y, angleY);
        separated.entityData.set(PORTABLE_ANGLE_Z, angleZ);
        separated.setDeltaMovement(movement);
        boolean portable = TreePieceLifecycle.isPortableDrop(separated.getDataTag());
        separated.portableMotion = !finite(angularVelocity) && portable
                ? TreePortableDropMotion.released(separated.getUUID().getLeastSignificantBits(),
                movement.x, movement.y, movement.z, angleX, angleY, angleZ)
                : TreePortableDropMotion.releasedWithBodyAngularVelocity(movement.x, movement.y, movement.z,
                angleX, angleY, angleZ, finite(angularVelocity) ? angularVelocity.x : 0.0,
                finite(angularVelocity) ? angularVelocity.y : 0.0,
                finite(angularVelocity) ? angularVelocity.z : 0.0);
        separated.syncPortableAngles(separated.portableMotion);
        separated.preindexSeparatedRigidPose();
    }

    private void rearmSeparatedRigidMotion(Vec3 velocity) {
        rearmSeparatedRigidMotion(velocity, null);
    }

    /**
     * Same arming for this entity after a split, using its own synced angles.
     */
    private void rearmSeparatedRigidMotion(Vec3 velocity, @Nullable Vec3 angularVelocity) {
        Vec3 movement = finiteVec(velocity, Vec3.ZERO);
        float angleX = entityData.get(PORTABLE_ANGLE_X), angleY = entityData.get(PORTABLE_ANGLE_Y),
                angleZ = entityData.get(PORTABLE_ANGLE_Z);
        setDeltaMovement(movement);
        boolean portable = TreePieceLifecycle.isPortableDrop(getDataTag());
        portableMotion = !finite(angularVelocity) && portable
                ? TreePortableDropMotion.released(getUUID().getLeastSignificantBits(),
                movement.x, movement.y, movement.z, angleX, angleY, angleZ)
                : TreePortableDropMotion.releasedWithBodyAngularVelocity(movement.x, movement.y, movement.z,
                angleX, angleY, angleZ, finite(angularVelocity) ? angularVelocity.x : 0.0,
                finite(angularVelocity) ? angularVelocity.y : 0.0,
                finite(angularVelocity) ? angularVelocity.z : 0.0);
        syncPortableAngles(portableMotion);
        preindexSeparatedRigidPose();
    }

    /**
     * Only unsettled, non-procedural tree pieces on the server need moving collision.
     */
    boolean requiresMovingTreeCollisionInitialization() {
        CompoundTag data = getDataTag();
        return !level().isClientSide && !isRemoved() && !isSettled() && data != null
                && data.getBoolean("VrrwTree") && !data.getBoolean("VrrwProcedural");
    }

    boolean hasMovingTreeCollisionInitialization() { return movingTreeCollisionInitialized; }

    @org.jetbrains.annotations.Nullable
    TreeRigidInitializationQueue.Registration movingTreeCollisionRegistration() {
        return movingTreeCollisionRegistration;
    }

    void movingTreeCollisionRegistration(@org.jetbrains.annotations.Nullable TreeRigidInitializationQueue.Registration registration) {
        this.movingTreeCollisionRegistration = registration;
    }
    /**
     * Called by the initialization queue. Nothing to do is READY; an undescribable tag, a missing
     * canonical mesh or section is PERMANENT_INVALID; a pose that cannot yet be built or
     * registered is RETRY.
     */
    TreeRigidInitializationQueue.InitializationResult initializeMovingTreeCollisionFromQueue() {
        if (!requiresMovingTreeCollisionInitialization()) {
            return TreeRigidInitializationQueue.InitializationResult.READY;
        }
        CompoundTag data = getDataTag();
        if (!TreeRigidInitializationQueue.hasDeterministicMovingTreeDescriptor(data)) {
            return TreeRigidInitializationQueue.InitializationResult.PERMANENT_INVALID;
        }
        var canonical = com.draritix.objanim.common.collision.FelledTrunkCollisionMesh.canonical(
                data.getString("VrrwWood"), data.getInt("VrrwVariant"), false);
        if (canonical == null || canonical.isEmpty()) return TreeRigidInitializationQueue.InitializationResult.PERMANENT_INVALID;
        FelledTrunkCollisionMesh.Section section = portableSection(data);
        if (section == null || section.isEmpty()) {
            return TreeRigidInitializationQueue.InitializationResult.PERMANENT_INVALID;
        }
        // Free rigid pieces need their body pose before a moving pose can be built.
        if (TreePieceLifecycle.usesFreeRigidMotion(getDataTag()) && !ensurePortablePose()) {
            return TreeRigidInitializationQueue.InitializationResult.RETRY;
        }
        return preindexSeparatedRigidPose(section)
                ? TreeRigidInitializationQueue.InitializationResult.READY
                : TreeRigidInitializationQueue.InitializationResult.RETRY;
    }

    long movingTreeCollisionRetryAt() { return movingTreeCollisionRetryAt; }
    boolean movingTreeCollisionPermanentlyQuarantined() { return movingTreeCollisionPermanentlyQuarantined; }

    /**
     * Union of the entity box and every cached shape, widened by the queue around the position and
     * scale.
     */
    AABB movingTreeCollisionQuarantineBounds() {
        AABB bounds = getBoundingBox();
        for (ObjCollisionInstance instance : new ObjCollisionInstance[]{
                collisionInstance, pickupCollisionInstance, axeCollisionInstance}) {
            if (instance == null || instance.worldBounds == null) continue;
            AABB candidate = instance.worldBounds;
            bounds = bounds == null ? candidate : new AABB(
                    Math.min(bounds.minX, candidate.minX), Math.min(bounds.minY, candidate.minY),
                    Math.min(bounds.minZ, candidate.minZ), Math.max(bounds.maxX, candidate.maxX),
                    Math.max(bounds.maxY, candidate.maxY), Math.max(bounds.maxZ, candidate.maxZ));
        }
        CompoundTag data = getDataTag();
        double scale = data != null && data.contains("VrrwScale", net.minecraft.nbt.Tag.TAG_FLOAT)
                ? data.getFloat("VrrwScale") : 1.0;
        return TreeRigidInitializationQueue.conservativeQuarantineBounds(
                bounds, getX(), getY(), getZ(), scale);
    }

    /**
     * Exponential backoff: 20 ticks after the first failure, doubling up to 1280 after the
     * seventh, capped at 1200; the count itself stops at 30. Initialization is cleared so the
     * queue tries again.
     */
    void scheduleMovingTreeCollisionRetry(long now) {
        movingTreeCollisionRetryCount = Math.min(30, movingTreeCollisionRetryCount + 1);
        long backoff = Math.min(1200L, 20L << Math.min(6, Math.max(0, movingTreeCollisionRetryCount - 1)));
        movingTreeCollisionRetryAt = Math.max(now + backoff, now + 1L);
        movingTreeCollisionInitialized = false;
    }

    void clearMovingTreeCollisionRetry() {
        movingTreeCollisionRetryAt = 0L;
        movingTreeCollisionRetryCount = 0;
        movingTreeCollisionPermanentlyQuarantined = false;
    }

    /**
     * Frees the budget, drops all collision and caches, and sets the retry time to Long.MAX_VALUE
     * so no retry is ever due.
     */
    void quarantineMovingTreeCollisionPermanently() {
        TreeMovingBudget.release(this);
        clearIndexedCollision();
        clearAxeCollision();
        clearPortableSectionCache();
        movingTreeCollisionPermanentlyQuarantined = true;
        movingTreeCollisionRetryAt = Long.MAX_VALUE;
        movingTreeCollisionInitialized = false;
    }

    private boolean preindexSeparatedRigidPose() {
        CompoundTag data = getDataTag();
        if (!requiresMovingTreeCollisionInitialization()) return false;
        FelledTrunkCollisionMesh.Section canonical = portableSection(data);
        return preindexSeparatedRigidPose(canonical);
    }

    private boolean preindexSeparatedRigidPose(
            @org.jetbrains.annotations.Nullable FelledTrunkCollisionMesh.Section canonical) {
        return preindexSeparatedRigidPose(canonical, false);
    }

    /**
     * Builds the current moving pose and registers it. Initialization counts only when the index
     * now holds exactly this pose as a moving handle.
     */
    private boolean preindexSeparatedRigidPose(
            @org.jetbrains.annotations.Nullable FelledTrunkCollisionMesh.Section canonical,
            boolean poseMutable) {
        CompoundTag data = getDataTag();
        if (!requiresMovingTreeCollisionInitialization()) return false;
        data = getDataTag();
        if (canonical == null || canonical.isEmpty() || data == null) return false;
        ObjCollisionInstance pose = currentMovingTreeCollisionPose(data, canonical);
        if (pose == null) return false;
        setBoundingBox(pose.worldBounds.inflate(1.0e-4));
        enterPortableMovingRole();
        indexMovingCollision(pose, canonical, poseMutable);
        movingTreeCollisionInitialized = collisionInstance == pose && indexedRoleKey == -2;
        return movingTreeCollisionInitialized;
    }

    /**
     * Per-tick update of a moving hinge, landing or roll pose, registered as mutable; a failure
     * hands the piece back to the initialization queue.
     */
    private void refreshMovingTreeCollisionPose() {
        if (!requiresMovingTreeCollisionInitialization()) return;
        CompoundTag data = getDataTag();
        FelledTrunkCollisionMesh.Section canonical = portableSection(data);
        if (!preindexSeparatedRigidPose(canonical, true)) {
            TreeRigidInitializationQueue.request(this);
        }
    }

    @org.jetbrains.annotations.Nullable
    private ObjCollisionInstance currentMovingTreeCollisionPose(CompoundTag data,
                                                                FelledTrunkCollisionMesh.Section canonical) {
        // Ready free-body poses come from the integrator, or the synced angles when it is missing.
        if (TreePieceLifecycle.usesFreeRigidMotion(data)) {
            TreePortableDropMotion.State motion = portableMotion;
            if (data.getBoolean("TreePortablePoseReady")) {
                double angleX = motion == null ? entityData.get(PORTABLE_ANGLE_X) : motion.angleX();
                double angleY = motion == null ? entityData.get(PORTABLE_ANGLE_Y) : motion.angleY();
                double angleZ = motion == null ? entityData.get(PORTABLE_ANGLE_Z) : motion.angleZ();
                return buildPortableCollisionInstanceAt(data, canonical, getX(), getY(), getZ(),
                        angleX, angleY, angleZ);
            }
        }
        final int age = getAgeTicks();
        // Hinge angle at the current age while hinging, the target angle afterwards.
        double angle = age < hingeMotionTicks(data)
                ? fallAnimationAngle(data, age, 0.0F)
                : fallTargetAngle(data);
        Vec3 rootPosition = position();
        // Landing uses the same quadratic easing as the render offset, but at whole ticks: age 30
        // with start 10 and duration 40 gives 0.5, eased to 0.25 of the way.
        if (hasLandingPlan(data)) {
            int landingStart = data.getInt("DetachedLandingStartAge"),
                    duration = Math.max(1, data.getInt("DetachedLandingDuration"));
            double fraction = Math.max(0.0, Math.min(1.0,
                    (double) (age - landingStart) / duration));
            fraction *= fraction;
            rootPosition = new Vec3(
                    lerp(data.getDouble("DetachedLandingStartX"), data.getDouble("DetachedLandingTargetX"), fraction),
                    lerp(data.getDouble("DetachedLandingStartY"), data.getDouble("DetachedLandingTargetY"), fraction),
                    lerp(data.getDouble("DetachedLandingStartZ"), data.getDouble("DetachedLandingTargetZ"), fraction));
        } else if (TreeSlopeRollPose.present(data)
                && !TreePieceLifecycle.needsLanding(data)) {
            rootPosition = TreeSlopeRollPose.position(data, age, 0.0F);
        }
        ObjCollisionInstance instance = buildBaseCollisionInstanceAt(
                data, canonical, angle, rootPosition.x, rootPosition.y, rootPosition.z);
        return applyPersistedSlopeRotation(data, canonical, instance, age, 0.0F);
    }

    /**
     * Plans the cut impulse pair in the source pose's local frame and rotates both results into
     * world space. A supported remainder gets no body, so only the separated piece moves.
     */
    private static TreeCutImpulse.PairPlan separatedCutReleasePair(
            CompoundTag separated, float separatedFrom, float separatedTop,
            @Nullable CompoundTag remainder, float remainderFrom, float remainderTop,
            @Nullable com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity.Notch completedCut,
            @Nullable com.draritix.objanim.common.collision.ObjCollisionInstance sourcePose,
            TreeCutImpulse.RemainderConstraint constraint) {
        if (separated == null || completedCut == null || sourcePose == null || constraint == null) {
            return TreeCutImpulse.PairPlan.ZERO;
        }
        TreeCutImpulse.Body separatedBody = cutImpulseBody(separated, separatedFrom, separatedTop, completedCut);
        TreeCutImpulse.Body remainderBody = constraint == TreeCutImpulse.RemainderConstraint.FREE
                ? cutImpulseBody(remainder, remainderFrom, remainderTop, completedCut) : null;
        TreeCutImpulse.PairPlan local = TreeCutImpulse.computePair(
                completedCut.localNormal(), separatedBody, remainderBody, constraint);

        return new TreeCutImpulse.PairPlan(
                worldCutRelease(local.separated(), sourcePose),
                worldCutRelease(local.remainder(), sourcePose));
    }

    /**
     * Body for impulse planning: the scaled cut point and mass center, the wood volume, and half
     * extents from the section mesh, each at least 1/64.
     */
    @Nullable
    private static TreeCutImpulse.Body cutImpulseBody(@Nullable CompoundTag pieceData,
                                                      float fromY,
                                                      float topY,
                                                      AxeChoppedBlockEntity.Notch completedCut) {
        if (pieceData == null || completedCut == null) return null;
        TreePieceMass.Mass mass = TreePieceMass.pieceMass(pieceData, fromY, topY);
        if (!(mass.woodVolume() > 0.0f) || !finite(mass.localCenter())) return null;
        int[] removed = pieceData.contains("RemovedTreeComponents", Tag.TAG_LONG_ARRAY)
                ? BitSet.valueOf(pieceData.getLongArray("RemovedTreeComponents")).stream().toArray()
                : new int[0];
        int[] included = pieceData.contains("IncludedTreeComponents", Tag.TAG_INT_ARRAY)
                ? pieceData.getIntArray("IncludedTreeComponents") : null;
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                pieceData.getString("VrrwWood"), pieceData.getInt("VrrwVariant"), false,
                fromY, topY, removed, included, TreeComponentFragments.encoded(pieceData));
        if (section == null || section.isEmpty()) return null;
        ObjCollisionMesh mesh = section.mesh();
        double scale = pieceData.contains("VrrwScale", Tag.TAG_FLOAT)
                ? pieceData.getFloat("VrrwScale") : 1.0;
        if (!Double.isFinite(scale)) return null;
        // Scale magnitude floored at 0.01.
        scale = Math.max(0.01, Math.abs(scale));
        Vec3 halfExtents = new Vec3(
                Math.max(0.015625, (mesh.maxX - mesh.minX) * 0.5 * scale),
                Math.max(0.015625, (mesh.maxY - mesh.minY) * 0.5 * scale),
                Math.max(0.015625, (mesh.maxZ - mesh.minZ) * 0.5 * scale));
        return new TreeCutImpulse.Body(
                completedCut.localHit().scale(scale),
                mass.localCenter().scale(scale),
                mass.woodVolume(), halfExtents);
    }

    /**
     * Turns a local linear velocity into world direction by transforming it and the origin through
     * the pose and subtracting; the length is then restored so pose scale does not change speed.
     */
    private static TreeCutImpulse.Result worldCutRelease(TreeCutImpulse.Result local,
                                                         ObjCollisionInstance sourcePose) {
        if (local == null || sourcePose == null) return TreeCutImpulse.Result.ZERO;
        Vec3 localLinear = local.linearVelocity();
        Vec3 rotated = sourcePose.localPointToWorld(localLinear)
                .subtract(sourcePose.localPointToWorld(Vec3.ZERO));
        Vec3 worldLinear = rotated.lengthSqr() > 1.0E-20
                ? rotated.normalize().scale(localLinear.length()) : Vec3.ZERO;
        // Only the linear part is rotated into world space; the angular velocity is passed through unchanged.
        return new TreeCutImpulse.Result(worldLinear, local.angularVelocity());
    }

    /** Convert a child tree-space section into a world-space rigid pose. Returns the new anchor,
     *  or null when the piece cannot be rebased. */
    @Nullable
    private Vec3 rebaseSeparatedRigidPose(CompoundTag pieceData,
                                          float fromY, float topY,
                                          @Nullable ObjCollisionInstance sourcePose,
                                          @Nullable FelledTrunkCollisionMesh.Section sourceSection) {
        // Writes into the piece's tag a free-body pose that keeps the piece exactly where it was
        // in the source pose.
        if (pieceData == null || sourcePose == null || sourceSection == null || sourceSection.isEmpty()) return null;
        TreePieceMass.Mass mass = TreePieceMass.pieceMass(pieceData, fromY, topY);
        if (!finite(mass.localCenter()) || !(mass.woodVolume() > 0.0f)) return null;
        // The piece's own mass center becomes its portable center.
        Vec3 center = mass.localCenter();
        pieceData.putDouble("TreePortableCenterX", center.x);
        pieceData.putDouble("TreePortableCenterY", center.y);
        pieceData.putDouble("TreePortableCenterZ", center.z);
        int[] removed = pieceData.contains("RemovedTreeComponents", Tag.TAG_LONG_ARRAY)
                ? BitSet.valueOf(pieceData.getLongArray("RemovedTreeComponents")).stream().toArray()
                : new int[0];
        int[] included = pieceData.contains("IncludedTreeComponents", Tag.TAG_INT_ARRAY)
                ? pieceData.getIntArray("IncludedTreeComponents") : null;
        FelledTrunkCollisionMesh.Section pieceSection = FelledTrunkCollisionMesh.getAxeSection(
                pieceData.getString("VrrwWood"), pieceData.getInt("VrrwVariant"), false,
                fromY, topY, removed, included, TreeComponentFragments.encoded(pieceData));
        if (pieceSection == null || pieceSection.isEmpty()) return null;

        // World anchor: the mass center placed through the source pose.
        Vec3 anchor = sourcePose.localPointToWorld(new Vec3(
                center.x, center.y - sourceSection.cutY(), center.z));
        if (!finite(anchor)) return null;
        double formerRootX = getX();
        double formerRootY = getY();
        double formerRootZ = getZ();
        // A piece already in free-body mode measures its former root as position plus its existing
        // offset.
        if (pieceData.getBoolean("TreePortablePoseReady")) {
            formerRootX += finiteTagDouble(pieceData, "TreePortableRootOffsetX");
            formerRootY += finiteTagDouble(pieceData, "TreePortableRootOffsetY");
            formerRootZ += finiteTagDouble(pieceData, "TreePortableRootOffsetZ");
        }
        pieceData.putBoolean("TreePortablePoseReady", true);
        // An existing base fall angle is kept; otherwise the current hinge angle is frozen in.
        pieceData.putFloat("TreePortableBaseFallAngle",
                pieceData.contains("TreePortableBaseFallAngle", Tag.TAG_FLOAT)
                        ? pieceData.getFloat("TreePortableBaseFallAngle")
                        : fallAnimationAngle(pieceData, getAgeTicks(), 0.0f));
        pieceData.putDouble("TreePortableRootOffsetX", formerRootX - anchor.x);
        pieceData.putDouble("TreePortableRootOffsetY", formerRootY - anchor.y);
        pieceData.putDouble("TreePortableRootOffsetZ", formerRootZ - anchor.z);
        double angleX = entityData.get(PORTABLE_ANGLE_X);
        double angleY = entityData.get(PORTABLE_ANGLE_Y);
        double angleZ = entityData.get(PORTABLE_ANGLE_Z);
        // A provisional pose at the anchor lets ObjCollisionPoseRebase measure the remaining world
        // gap to the source pose, which is then added to the root offset.
        ObjCollisionInstance provisional = buildPortableCollisionInstanceAt(
                pieceData, pieceSection, anchor.x, anchor.y, anchor.z,
                angleX, angleY, angleZ);
        if (provisional == null) return null;
        Vec3 correction = ObjCollisionPoseRebase.worldTranslation(
                sourcePose, sourceSection.cutY(), provisional, pieceSection.cutY(), center);
        if (!finite(correction)) return null;
        pieceData.putDouble("TreePortableRootOffsetX",
                finiteTagDouble(pieceData, "TreePortableRootOffsetX") + correction.x);
        pieceData.putDouble("TreePortableRootOffsetY",
                finiteTagDouble(pieceData, "TreePortableRootOffsetY") + correction.y);
        pieceData.putDouble("TreePortableRootOffsetZ",
                finiteTagDouble(pieceData, "TreePortableRootOffsetZ") + correction.z);
        return anchor;
    }

    /**
     * Removes every landing key, the retry stamp included.
     */
    private static void clearLandingPlan(CompoundTag data) {
        data.remove("DetachedLandingStartX");
        data.remove("DetachedLandingStartY");
        data.remove("DetachedLandingStartZ");
        data.remove("DetachedLandingTargetX");
        data.remove("DetachedLandingTargetY");
        data.remove("DetachedLandingTargetZ");
        data.remove("DetachedLandingStartAge");
        data.remove("DetachedLandingDuration");
        data.remove("DetachedLandingRetryAt");
    }

    /**
     * Ids in range, unique and sorted; null, empty or a non-positive count give an empty array.
     */
    private static int[] sanitizedComponents(int[] components, int count) {
        return components == null || components.length == 0 || count <= 0
                ? new int[0]
                : Arrays.stream(components)
                        .filter(component -> component >= 0 && component < count)
                        .distinct().sorted().toArray();
    }

    /**
     * Sets only ids in range; null gives an empty bitset.
     */
    private static BitSet componentBits(int[] components, int count) {
        BitSet bits = new BitSet(Math.max(0, count));
        if (components != null) {
            for (int component : components) if (component >= 0 && component < count) bits.set(component);
        }
        return bits;
    }

    /**
     * Returns the fallback for null or any non-finite component.
     */
    private static Vec3 finiteVec(@Nullable Vec3 value, Vec3 fallback) {
        return value == null || !Double.isFinite(value.x) || !Double.isFinite(value.y)
                || !Double.isFinite(value.z) ? fallback : value;
    }

    private static boolean finite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    private static boolean isTreeContactSource(@Nullable TreeLandingSupport.HitSource source) {
        return source == TreeLandingSupport.HitSource.STANDING_TREE
                || source == TreeLandingSupport.HitSource.FELLED_TREE;
    }

    /**
     * Maps hit sources to the stored byte; non-tree sources map to 0, which completeHingePlan
     * never stores.
     */
    private static byte persistedTreeContactSource(@Nullable TreeLandingSupport.HitSource source) {
        if (source == TreeLandingSupport.HitSource.STANDING_TREE) return CONTACT_SOURCE_STANDING_TREE;
        if (source == TreeLandingSupport.HitSource.FELLED_TREE) return CONTACT_SOURCE_FELLED_TREE;
        return CONTACT_SOURCE_NONE;
    }

    private static boolean hasPersistedTreeContactSource(@Nullable CompoundTag data) {
        if (data == null || !data.contains("TreeContactTreeSource", Tag.TAG_BYTE)) return false;
        byte source = data.getByte("TreeContactTreeSource");
        return source == CONTACT_SOURCE_STANDING_TREE || source == CONTACT_SOURCE_FELLED_TREE;
    }

    /**
     * Missing, wrongly typed or non-finite values read as 0.
     */
    private static double finiteTagDouble(CompoundTag data, String key) {
        if (data == null || key == null || !data.contains(key, Tag.TAG_DOUBLE)) return 0.0;
        double value = data.getDouble(key);
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * Unit vector of the value, or the fallback when it is missing, non-finite or shorter than
     * 1e-12.
     */
    private static Vec3 unitOr(@Nullable Vec3 value, Vec3 fallback) {
        Vec3 finite = finiteVec(value, fallback);
        double length = finite.length();
        return Double.isFinite(length) && length > 1.0E-12 ? finite.scale(1.0 / length) : fallback;
    }

    /**
     * A round trip through NBT gives an independent notch object.
     */
    private static AxeChoppedBlockEntity.Notch copyNotch(AxeChoppedBlockEntity.Notch notch) {
        return AxeChoppedBlockEntity.Notch.fromNBT(notch.toNBT());
    }

    /**
     * Portable drops use role 0; otherwise bit 1 is the detailed branch setting and bit 2 the
     * exact selection setting, so both enabled give 3.
     */
    private int desiredCollisionRoleKey() {
        if (TreePieceLifecycle.isPortableDrop(getDataTag())) return 0;
        return (CollisionSettings.branchesDetailed() ? 1 : 0)
                | (CollisionSettings.exactTreeSelectionRaycast() ? 2 : 0);
    }

    /**
     * The lifecycle decides from the tag, the synced age and the settle age.
     */
    public boolean isSettled() {
        return TreePieceLifecycle.isToolReady(getDataTag(), entityData.get(AGE), settledAge());
    }

    /**
     * Older tags without FromY start at the ring height.
     */
    public float getSectionFrom() {
        CompoundTag data = getDataTag();
        if (data == null) return 0.0F;
        return data.contains("FromY") ? data.getFloat("FromY") : data.getFloat("RingY");
    }

    /**
     * No stored top means the section extends without upper limit.
     */
    public float getTopY() {
        CompoundTag data = getDataTag();
        if (data == null) return 0.0F;
        return data.contains("TopY") ? data.getFloat("TopY") : Float.MAX_VALUE;
    }

    public FallingBlockClusterEntity split(float aboveY) {
        return splitRoot(aboveY);
    }

    public FallingBlockClusterEntity splitRoot(float aboveY) {
        return splitRoot(aboveY, getActiveTreeNotch());
    }

    /** Split a pure fell-root owner and rebase both halves before commit. */
    public FallingBlockClusterEntity splitRoot(float aboveY, @Nullable AxeChoppedBlockEntity.Notch completedCut) {
        // Only implicit root owners can be split by height.
        if (level().isClientSide || getVrrwIncludedComponents() != null) {
            TreeDiagnosticTrace.topologyUnavailable(null, null, this, null, "felled_root",
                    "invalid_root_owner", -1);
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_root", false,
                    "invalid_root_owner", -1, null);
            return null;
        }
        ObjCollisionInstance sourcePose = getAxeCollisionInstance();
        FelledTrunkCollisionMesh.Section sourceSection = axeCollisionSection;
        CompoundTag live = getDataTag();
        if (live == null || sourcePose == null || sourceSection == null) {
            TreeDiagnosticTrace.topologyUnavailable(null, null, this, null, "felled_root",
                    "source_pose_or_section_unavailable", -1);
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_root", false,
                    "source_pose_or_section_unavailable", -1, null);
            return null;
        }
        CompoundTag original = live.copy();
        float from = getSectionFrom();
        float to = getTopY();
        // The cut is quantized first and must then lie strictly inside the current height range.
        aboveY = FelledTrunkCollisionMesh.quantizeCut(aboveY);
        if (!(aboveY > from && aboveY < to)) {
            TreeDiagnosticTrace.topologyUnavailable(null, null, this, null, "felled_root",
                    "cut_outside_interval", sourceSection.rootComponent());
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_root", false,
                    "cut_outside_interval", sourceSection.rootComponent(), null);
            return null;
        }

        // The upper piece is created early but only added to the level after both halves were
        // rebased.
        FallingBlockClusterEntity upper = new FallingBlockClusterEntity(ModRegistries.FALLING_BLOCK_CLUSTER.get(), level());
        upper.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        // The upper tag covers [cut, top) and starts free motion.
        CompoundTag copy = original.copy();
        copy.putFloat("FromY", aboveY);
        copy.putFloat("TopY", to);
        clearActiveCut(copy);
        beginDetachedLanding(copy);
        classifyPortableDescriptor(copy, aboveY, to);
        Vec3 upperAnchor = rebaseSeparatedRigidPose(copy, aboveY, to, sourcePose, sourceSection);
        if (upperAnchor == null) {
            TreeDiagnosticTrace.topologyUnavailable(null, null, this, null, "felled_root",
                    "upper_rebase_rejected", sourceSection.rootComponent());
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_root", false,
                    "upper_rebase_rejected", sourceSection.rootComponent(), null);
            return null;
        }
        // The lower tag keeps [from, cut) and is rebased in the same source frame.
        CompoundTag lower = original.copy();
        lower.putFloat("FromY", from);
        lower.putFloat("TopY", aboveY);
        clearActiveCut(lower);
        classifyPortableDescriptor(lower, from, aboveY);
        Vec3 lowerAnchor = rebaseSeparatedRigidPose(lower, from, aboveY, sourcePose, sourceSection);
        if (lowerAnchor == null) {
            TreeDiagnosticTrace.topologyUnavailable(null, null, this, null, "felled_root",
                    "lower_rebase_rejected", sourceSection.rootComponent());
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_root", false,
                    "lower_rebase_rejected", sourceSection.rootComponent(), null);
            return null;
        }
        // The lower piece stays at rest only when it is not a portable drop and its retained split is supported.
        boolean lowerMoves = TreePieceLifecycle.isPortableDrop(lower)
                || retainedSplitSupport(lower, from, aboveY, lowerAnchor)
                != RetainedSplitSupport.SUPPORTED;
        // A supported lower half stays at rest; otherwise it starts free motion as well.
        if (lowerMoves) beginDetachedLanding(lower);
        else {
            clearLandingPlan(lower);
            TreePieceLifecycle.retainSupportedSplitAtRest(lower);
        }
        if (TreeDiagnosticTrace.hasActiveAction()) {
            TreeDiagnosticTrace.topologyRoot(null, null, this, sourceSection.meshSignature(),
                    sourceSection.rootComponent(), from, aboveY, to,
                    getRemovedTreeComponents(), TreeComponentFragments.encoded(original), lowerMoves);
        }
        // Only the upper tag's revisions are bumped here; the lower tag is bumped by publishData
        // on commit.
        bumpRevision(copy, "TreeMeshRevision");
        bumpRevision(copy, "TreeCollisionRevision");
        TreeCutImpulse.PairPlan cutRelease = separatedCutReleasePair(copy, aboveY, to,
                lowerMoves ? lower : null, from, aboveY, completedCut, sourcePose,
                lowerMoves ? TreeCutImpulse.RemainderConstraint.FREE
                        : TreeCutImpulse.RemainderConstraint.SUPPORTED);
        upper.moveTo(upperAnchor.x, upperAnchor.y, upperAnchor.z, getYRot(), getXRot());
        upper.init(copy);
        TreeDiagnosticTrace.bindCurrentAction(upper);
        upper.entityData.set(AGE, inheritedPoseAge(copy));
        TreeCutImpulse.Result upperRelease = cutRelease.separated();
        armSeparatedRigidPiece(upper, upperRelease.linearVelocity(), upperRelease.angularVelocity());
        // If the level refuses the upper piece, this owner is left unchanged.
        if (!level().addFreshEntity(upper)) {
            upper.discard();
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_root", false,
                    "spawn_rejected", sourceSection.rootComponent(), null);
            return null;
        }
        // Any change to the upper piece or this owner during spawning discards the upper piece.
        if (upper.isRemoved() || !copy.equals(upper.getDataTag())
                || isRemoved() || level().getEntity(getId()) != this
                || !original.equals(getDataTag())) {
            upper.discard();
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_root", false,
                    "post_spawn_owner_stale", sourceSection.rootComponent(), null);
            return null;
        }
        // Commit of the lower half: new tag, rebased position, inherited age, then release or
        // rest.
        publishData(lower, true, true);
        setPos(lowerAnchor);
        entityData.set(AGE, inheritedPoseAge(lower));
        if (lowerMoves) {
            TreeCutImpulse.Result lowerRelease = cutRelease.remainder();
            rearmSeparatedRigidMotion(lowerRelease.linearVelocity(), lowerRelease.angularVelocity());
        } else {
            setDeltaMovement(Vec3.ZERO);
            portableMotion = null;
            clearPortableSectionCache();
            indexCollision(desiredCollisionRoleKey());
        }
        TreeDiagnosticTrace.splitResultFelled(this, upper, "felled_root", true, "commit",
                sourceSection.rootComponent(), null);
        return upper;
    }

    /** Wood volume of this piece's section. */
    public float sectionVolume() {
        CompoundTag data = getDataTag();
        if (data == null) return 0.0F;
        // Computed fresh on every call, without the cache pieceMass uses.
        return TreePieceMass.pieceMass(data, getSectionFrom(), getTopY()).woodVolume();
    }

    /** Mass of this piece, cached per mesh revision. */
    public TreePieceMass.Mass pieceMass() {
        CompoundTag data = getDataTag();
        if (data == null) {
            return new TreePieceMass.Mass(0.0f, Vec3.ZERO);
        }
        // The mass is cached per mesh revision; anything that changes the mass must also bump that
        // revision.
        long revision = getMeshRevision();
        var cached = cachedPieceMass;
        if (cached != null && pieceMassRevision == revision) return cached;
        var computed = TreePieceMass.pieceMass(
                data, getSectionFrom(), getTopY());
        cachedPieceMass = computed;
        pieceMassRevision = revision;
        return computed;
    }

    /**
     * The active notch takes precedence over the older cut fields.
     */
    public int getCutProgress() {
        AxeChoppedBlockEntity.Notch notch = getActiveTreeNotch();
        if (notch != null) return notch.ringProgress;
        CompoundTag data = getDataTag();
        return data == null ? 0 : data.getInt("CutHits");
    }

    public float getCutHeight() {
        AxeChoppedBlockEntity.Notch notch = getActiveTreeNotch();
        if (notch != null) return notch.hitY;
        CompoundTag data = getDataTag();
        return data == null ? 0.0F : data.getFloat("CutAt");
    }

    public float getCutAngle() {
        AxeChoppedBlockEntity.Notch notch = getActiveTreeNotch();
        if (notch != null) return (float) Math.atan2(notch.normalZ, notch.normalX);
        CompoundTag data = getDataTag();
        return data == null ? 0.0F : data.getFloat("CutAngle");
    }

    /**
     * Applies a change to a copy and publishes it as a mesh change without a collision change.
     */
    private void mutate(Consumer<CompoundTag> change) {
        CompoundTag copy = getDataTag().copy();
        change.accept(copy);
        publishData(copy, true, false);
    }

    public void setCutProgress(float atY, int hits) { setCutProgress(atY, 0.0F, hits); }

    public void setCutProgress(float atY, float angle, int hits) {
        mutate(t -> {
            t.putFloat("CutAt", atY);
            // Non-finite angles are stored as 0.
            t.putFloat("CutAngle", Float.isFinite(angle) ? angle : 0.0F);
            t.putInt("CutHits", hits);
        });
    }

    /**
     * Stores the felled time used as the decay start of non-portable pieces.
     */
    public void stampFelled(long gameTime) {
        CompoundTag copy = getDataTag().copy();
        copy.putLong("FelledAt", gameTime);
        publishData(copy, false, false);
    }

    /**
     * Pickup check for a collector against a given mesh, or the piece's own pickup shape.
     */
    boolean pollPortablePickup(LivingEntity collector, @Nullable ObjCollisionInstance mesh) {
        CompoundTag data = getDataTag();
        if (data == null || !data.getBoolean("VrrwTree") || data.getBoolean("VrrwProcedural")
                || !TreePieceLifecycle.isPortableDrop(data) || collector == null) return false;
        ObjCollisionInstance pickupMesh = mesh == null
                ? getPortablePickupCollisionInstance() : mesh;
        return pickupMesh != null && isSettled()
                && tryCollectPortablePiece(collector, pickupMesh);
    }

    @Override
    public void playerTouch(Player player) {
        super.playerTouch(player);
        // Touching players try to collect the piece.
        tryCollectPortablePiece(player, null);
    }

    public boolean tryCollectPortablePiece(LivingEntity collector) {
        return this.tryCollectPortablePiece(collector, null);
    }

    /**
     * Collects a settled portable piece when its pickup shape overlaps the collector's box
     * inflated by 0.15. Drops are opened as a transaction and committed only when the tag is
     * unchanged, the entity still present and its discard took effect; every other path rolls them
     * back. When the pickup policy grants no loot for the collector, the piece is just discarded.
     */
    private boolean tryCollectPortablePiece(LivingEntity collector,
                                            @Nullable ObjCollisionInstance knownMesh) {
        // Clients, dead collectors and spectators never collect.
        if (level().isClientSide || collector == null || !collector.isAlive()
                || collector instanceof Player player && player.isSpectator()) {
            return false;
        }
        if (!isSettled() || isRemoved()) {
            return false;
        }
        CompoundTag data = getDataTag();
        if (!TreePieceLifecycle.isPortableDrop(data)) {
            return false;
        }
        ObjCollisionInstance pickupMesh =
                knownMesh == null ? getPortablePickupCollisionInstance() : knownMesh;
        if (pickupMesh == null || !ObjCollisionOverlap.intersects(
                pickupMesh, collector.getBoundingBox().inflate(0.15D))) {
            return false;
        }
        boolean creative = collector instanceof Player player && player.isCreative();
        if (!TreePiecePickup.grantsHarvestLoot(creative)) {
            discard();
            return true;
        }
        // Stored harvest units are used, with negatives read as 0; older tags compute them from
        // wood volume, and volumes the policy does not treat as portable are refused.
        int harvestUnits;
        if (data.contains("TreePortableHarvestUnits", Tag.TAG_INT)) {
            harvestUnits = Math.max(0, data.getInt("TreePortableHarvestUnits"));
        } else {
            // Fallback for descriptors without stored harvest units.
            TreePieceMass.Mass legacyMass = pieceMass();
            if (!TreePiecePickup.portable(legacyMass.woodVolume())) {
                return false;
            }
            harvestUnits = TreeHarvest.toHarvestUnits(legacyMass.woodVolume());
        }
        List<ItemStack> stacks = TreeHarvest.toStacks(
                TreeWood.fromName(getDataTag().getString("VrrwWood")), harvestUnits, level().getRandom());
        CompoundTag ownershipSnapshot = data.copy();
        // Drops appear at the collector, half a block above the feet or half their height,
        // whichever is lower.
        Vec3 conversionPoint = new Vec3(
                collector.getX(),
                collector.getBoundingBox().minY + Math.min(0.5D, collector.getBbHeight() * 0.5D),
                collector.getZ());
        TreeHarvest.DropTransaction drops =
                TreeHarvest.beginImmediatePickup(level(), conversionPoint, stacks);
        if (drops == null || !drops.remainsValid() || isRemoved()
                || !ownershipSnapshot.equals(getDataTag())) {
            if (drops != null) drops.rollback();
            return false;
        }
        discard();
        if (isRemoved()) {
            drops.commit();
            return true;
        }
        drops.rollback();
        return false;
    }

    static boolean isPortablePieceDescriptor(@Nullable CompoundTag data) {
        return TreePieceLifecycle.isPortablePieceDescriptor(data);
    }

    /**
     * Portable descriptors are classified from their wood volume and mass center, and the center
     * is stored, the origin when it is not finite.
     */
    public static void classifyPortableDescriptor(CompoundTag data,
                                                  float minimumY,
                                                  float maximumY) {
        if (data == null || !TreePieceLifecycle.isPortablePieceDescriptor(data)) return;
        var mass = TreePieceMass.pieceMass(data, minimumY, maximumY);
        TreePieceLifecycle.classifyPortableDrop(data, mass.woodVolume(), mass.localCenter());
        Vec3 center = finite(mass.localCenter()) ? mass.localCenter() : Vec3.ZERO;
        data.putDouble("TreePortableCenterX", center.x);
        data.putDouble("TreePortableCenterY", center.y);
        data.putDouble("TreePortableCenterZ", center.z);
    }

    public static void classifySeparatedPiece(CompoundTag data,
                                              float minimumY,
                                              float maximumY) {
        classifyPortableDescriptor(data, minimumY, maximumY);
    }

    /**
     * Age at which the piece counts as settled: hinge ticks plus landing settle ticks.
     */
    private int settledAge() {
        CompoundTag data = getDataTag();
        return hingeMotionTicks(data) + landingSettleTicks(data);
    }

    static int landingSettleTicks(@Nullable CompoundTag data) {
        return TreePieceLifecycle.landingSettleTicks(data, SETTLE_TICKS);
    }

    /**
     * Whether the tag carries a ready free-body pose.
     */
    public boolean hasPortableRigidPose() {
        CompoundTag data = getDataTag();
        return data != null && data.getBoolean("TreePortablePoseReady");
    }

    /**
     * Root offset for rendering, zero while there is no free-body pose.
     */
    public Vec3 getPortableModelRootOffset() {
        CompoundTag data = getDataTag();
        if (!hasPortableRigidPose()) return Vec3.ZERO;
        return new Vec3(
                finiteTagDouble(data, "TreePortableRootOffsetX"),
                finiteTagDouble(data, "TreePortableRootOffsetY"),
                finiteTagDouble(data, "TreePortableRootOffsetZ"));
    }

    public Vec3 getPortableLocalCenter() {
        return hasPortableRigidPose() ? TreePieceLifecycle.portableLocalCenter(getDataTag()) : Vec3.ZERO;
    }

    /**
     * Without a free-body pose the live hinge angle is used; a non-finite stored angle falls back
     * to the target angle.
     */
    public float getPortableBaseFallAngle() {
        CompoundTag data = getDataTag();
        if (!hasPortableRigidPose()) return fallAnimationAngle(data, getAgeTicks(), 0.0F);
        float baseAngle = data.getFloat("TreePortableBaseFallAngle");
        return Float.isFinite(baseAngle) ? baseAngle : fallTargetAngle(data);
    }

    /**
     * Render angles for each axis, from the lifecycle rule given settled state, priming, previous
     * and current client angles, synced angle and partial tick.
     */
    public Vec3 getPortableRenderAngles(float partialTick) {
        if (!hasPortableRigidPose()) return Vec3.ZERO;
        boolean settled = isSettled();
        float synchronizedX = this.entityData.get(PORTABLE_ANGLE_X);
        float synchronizedY = this.entityData.get(PORTABLE_ANGLE_Y);
        float synchronizedZ = this.entityData.get(PORTABLE_ANGLE_Z);
        return new Vec3(
                TreePieceLifecycle.portableRenderAngle(
                        settled, portableClientPosePrimed, portablePreviousAngleX,
                        portableClientAngleX, synchronizedX, partialTick),
                TreePieceLifecycle.portableRenderAngle(
                        settled, portableClientPosePrimed, portablePreviousAngleY,
                        portableClientAngleY, synchronizedY, partialTick),
                TreePieceLifecycle.portableRenderAngle(
                        settled, portableClientPosePrimed, portablePreviousAngleZ,
                        portableClientAngleZ, synchronizedZ, partialTick));
    }

    public boolean hasTreeSlopeRollPose() {
        return TreeSlopeRollPose.present(getDataTag());
    }

    public Vec3 getTreeSlopeRollLocalCenter() {
        return TreeSlopeRollPose.localCenter(getDataTag());
    }

    public Vec3 getTreeSlopeRollLocalAxis() {
        return TreeSlopeRollPose.localAxis(getDataTag());
    }

    /**
     * Roll angle at the current age and partial tick, for rendering.
     */
    public float getTreeSlopeRollAngle(float partialTick) {
        return (float) TreeSlopeRollPose.angle(getDataTag(), getAgeTicks(), partialTick);
    }

    /**
     * Free-body pieces pad their own box; settled pieces pad their exact pickup or heavy-tool
     * bounds; anything else pads by the full trunk reach, plus the roll distance while a roll is
     * stored.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        if (hasPortableRigidPose()) {
            return this.getBoundingBox().inflate(foliageCullingPadding(getDataTag()));
        }
        ObjCollisionInstance exact = pickupCollisionInstance != null
                ? pickupCollisionInstance
                : axeCollisionInstance;
        return isSettled() && exact != null
                ? exact.worldBounds.inflate(foliageCullingPadding(getDataTag()))
                : this.getBoundingBox().inflate(MAX_TRUNK_REACH + (hasTreeSlopeRollPose() ? MAX_SLOPE_ROLL_DISTANCE : 0.0D));
    }

    static double foliageCullingPadding(@Nullable CompoundTag data) {
        return TreePieceLifecycle.foliageCullingPadding(data, MAX_TRUNK_REACH);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSquared) {
        // Render distance of 104 blocks times view scale, compared squared: scale 1 allows
        // distances under 104.
        double range = 104.0D * getViewScale();
        return distanceSquared < range * range;
    }

    // --- persistence ---

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Loading drops sweep state, restores tag, age and integrator, and marks the saved-root
        // recovery probe as pending for the next tick.
        clearPortableSweepProgress();
        entityData.set(DATA, tag.getCompound("Data"));
        entityData.set(AGE, tag.getInt("Age"));
        portableMotion = TreePortableDropStateCodec.read(tag);
        if (portableMotion != null) syncPortableAngles(portableMotion);
        persistedZeroAngleRootRecoveryPending = true;
        persistedZeroAngleRootRecoveryRetry = TreeBoundaryRetryPolicy.ready();
        // Negative saved retry values are raised to 0.
        movingTreeCollisionRetryAt = Math.max(0L, tag.getLong("TreeInitRetryAt"));
        movingTreeCollisionRetryCount = Math.max(0, tag.getInt("TreeInitRetryCount"));
        // Saves that need revalidation after a restart start their retry schedule over.
        if (TreeRigidInitializationQueue.requiresRestartRevalidation(tag)) {
            // A save the queue marks for revalidation restarts its backoff from nothing.
            movingTreeCollisionRetryAt = 0L;
            movingTreeCollisionRetryCount = 0;
        }
        // Permanent quarantine is never restored from a save.
        movingTreeCollisionPermanentlyQuarantined = false;
    }

    /**
     * Saves the tag, age and integrator; retry fields are written only when set and the piece is
     * not quarantined.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Data", entityData.get(DATA));
        tag.putInt("Age", entityData.get(AGE));
        TreePortableDropStateCodec.put(tag, portableMotion);
        if (!movingTreeCollisionPermanentlyQuarantined
                && movingTreeCollisionRetryAt > 0L && movingTreeCollisionRetryAt != Long.MAX_VALUE) {
            tag.putLong("TreeInitRetryAt", movingTreeCollisionRetryAt);
        }
        if (!movingTreeCollisionPermanentlyQuarantined && movingTreeCollisionRetryCount > 0) {
            tag.putInt("TreeInitRetryCount", movingTreeCollisionRetryCount);
        }
    }

    /** Shortest angular delta from {rad} to {targetRad}, lerped by t. */
    private static double interpolateAngle(double rad, double targetRad, double t) {
        // Turns the shortest way: from 3.0 toward -3.0 at t 0.5, the wrapped difference is about
        // 0.283, giving about 3.14 instead of 0.
        double diff = Math.atan2(Math.sin(targetRad - rad), Math.cos(targetRad - rad));
        return rad + diff * t;
    }

    // ========================================================================
    //  Static factories
    // ========================================================================

    /** Pack ring-cut fall data. */
    
    public static CompoundTag pack(float ringY, float yawRad,
                                   BlockState cutState, List<Piece> pieces) {
        // The fall axis and duration from the current config are written into the descriptor, so
        // later config changes do not alter a saved piece.
        CompoundTag t = new CompoundTag();
        t.putFloat("RingY", ringY);
        t.putFloat("Yaw", yawRad);
        t.putBoolean("FallAroundX", TreeCutConfig.fallAxis == TreeCutConfig.FallAxis.X);
        t.putInt("FallDurationTicks", Math.max(1, TreeCutConfig.fallTicks));
        t.put("CutState", NbtUtils.writeBlockState(cutState));
        // Each piece stores its grid offset and block state.
        ListTag list = new ListTag();
        for (Piece p : pieces) {
            CompoundTag pt = new CompoundTag();
            pt.putInt("dx", p.dx);
            pt.putInt("dy", p.dy);
            pt.putInt("dz", p.dz);
            pt.put("s", NbtUtils.writeBlockState(p.state));
            list.add(pt);
        }
        t.put("Pieces", list);
        return t;
    }

    /** Pack a tree fall descriptor (VRRW) with zero tree yaw. */
    public static CompoundTag packVrrw(float ringY, float yawRad, BlockState cutState,
                                       String woodType, int variantId, boolean procedural,
                                       float scale) {
        return packVrrw(ringY, yawRad, cutState, woodType, variantId, procedural, scale, 0F);
    }

    /** Pack a tree fall descriptor (VRRW) including the tree yaw. */
    public static CompoundTag packVrrw(float ringY, float yawRad, BlockState cutState,
                                       String woodType, int variantId, boolean procedural,
                                       float scale, float treeYawRad) {
        // Tree descriptor on top of the base pack: missing wood becomes oak, the variant is
        // wrapped into 0 to 7 (-1 becomes 7), scale is floored at 0.01 with non-finite values
        // becoming 1, and the fall axis is fixed to X.
        CompoundTag t = pack(ringY, yawRad, cutState, java.util.List.of());
        t.putBoolean("VrrwTree", true);
        t.putString("VrrwWood", woodType == null || woodType.isBlank() ? "oak" : woodType);
        t.putInt("VrrwVariant", Math.floorMod(variantId, 8));
        t.putBoolean("VrrwProcedural", procedural);
        t.putFloat("VrrwScale", Float.isFinite(scale) ? Math.max(.01F, scale) : 1F);
        t.putFloat("TreeYaw", Float.isFinite(treeYawRad) ? treeYawRad : 0F);
        t.putBoolean("FallAroundX", true);
        // Default hinge on the tree axis at the ring height.
        t.putFloat("FallPivotX", 0F);
        t.putFloat("FallPivotY", ringY);
        t.putFloat("FallPivotZ", 0F);
        // The fall duration comes from the config, at least 1 tick.
        t.putInt("FallDurationTicks", Math.max(1, TreeCutConfig.fallTicks));
        t.putFloat("TreeFallTargetAngle", 1.5707964F);
        TreePieceLifecycle.beginHingeFall(t);
        // Removed-component bitset, empty at first.
        t.putLongArray("RemovedTreeComponents", new long[0]);
        // Non-procedural trees bind to their canonical mesh right away, when one exists.
        if (!procedural) {
            FelledTrunkCollisionMesh.Canonical canonical =
                    FelledTrunkCollisionMesh.canonical(t.getString("VrrwWood"), t.getInt("VrrwVariant"), false);
            if (canonical != null && !canonical.isEmpty()) {
                t.putLong("TreeMeshSignature", canonical.meshSignature());
                t.putLong("VrrwMeshSignature", canonical.meshSignature());

                t.putInt("TreeRootComponent", canonical.rootComponent());
            }
        }
        // Both revisions start at 1, so bumpRevision never meets 0 on a new descriptor.
        t.putLong("TreeMeshRevision", 1L);
        t.putLong("TreeCollisionRevision", 1L);
        return t;
    }

    /**
     * Orients the fall by gravity from the mass center, clears the cut and, for non-procedural
     * pieces, schedules release to free motion once the hinge ends.
     */
    public static void finalizeDetachedComponentCut(CompoundTag data, @Nullable Vec3 localMassCenter) {
        if (data == null) return;
        orientFallByGravity(data, localMassCenter);
        clearActiveCut(data);
        if (!data.getBoolean("VrrwProcedural")) TreePieceLifecycle.releaseAfterHinge(data);
    }

    /**
     * Clears the active cut and finalizes a separated root descriptor; exact
     * (non-procedural) descriptors are then classified as portable pieces.
     */
    public static void finalizeSeparatedRootCut(CompoundTag data) {
        if (data == null) return;
        clearActiveCut(data);
        boolean exactRigidMotion = !data.getBoolean("VrrwProcedural");
        // The lifecycle finalizes the root descriptor and returns its lower height, which is then
        // used to classify the portable piece.
        float from = TreePieceLifecycle.finalizeSeparatedRootDescriptor(data, exactRigidMotion);
        if (exactRigidMotion) classifyPortableDescriptor(data, from, Float.MAX_VALUE);
    }

    static void orientFallByGravity(CompoundTag data, @Nullable Vec3 localMassCenter) {
        TreePieceLifecycle.orientFallByGravity(data, localMassCenter);
    }

    /** Pack an independent-component fall descriptor. */
    
    public static CompoundTag packVrrw(float ringY, float yawRad, BlockState cutState,
                                       String woodType, int variantId, boolean procedural,
                                       float scale, float treeYawRad,
                                       long meshSignature, int rootComponent,
                                       int[] removedComponents,
                                       @Nullable int[] includedComponents,
                                       @Nullable AxeChoppedBlockEntity.Notch activeNotch) {
        // Full descriptor with explicit signature, root, removed and included components, and
        // active notch.
        CompoundTag t = packVrrw(
                ringY, yawRad, cutState, woodType, variantId, procedural, scale, treeYawRad);
        if (meshSignature != 0L) {
            t.putLong("TreeMeshSignature", meshSignature);
            t.putLong("VrrwMeshSignature", meshSignature);
        }
        if (rootComponent >= 0) t.putInt("TreeRootComponent", rootComponent);
        // Negative removed ids are dropped.
        BitSet removed = new BitSet();
        if (removedComponents != null) {
            for (int component : removedComponents) if (component >= 0) removed.set(component);
        }
        t.putLongArray("RemovedTreeComponents", removed.toLongArray());
        // The included list is cleaned to non-negative, unique, sorted ids.
        if (includedComponents != null) {
            int[] included = Arrays.stream(includedComponents)
                    .filter(index -> index >= 0)
                    .distinct()
                    .sorted()
                    .toArray();
            t.putIntArray("IncludedTreeComponents", included);
        }
        if (activeNotch != null) {
            t.put("TreeActiveNotch", copyNotch(activeNotch).toNBT());
            // A notched non-root component hinges on the point of its axis
            // nearest to the notch hit.
            if (includedComponents != null && activeNotch.componentId >= 0
                    && activeNotch.componentId != rootComponent) {
                // The hinge is where the notch point projects onto the component axis: center plus
                // axis times projection.
                Vec3 hit = activeNotch.localHit();
                FelledTrunkCollisionMesh.Canonical canonical = FelledTrunkCollisionMesh.canonical(
                        t.getString("VrrwWood"), t.getInt("VrrwVariant"), false);
                ObjMeshComponents.Component component = canonical == null ? null
                        : canonical.component(activeNotch.componentId);
                if (finiteVec(hit, null) != null && component != null) {
                    double projection = TreeComponentFragments.projection(component, hit);
                    Vec3 hinge = new Vec3(
                            component.centerX() + component.axisX() * projection,
                            component.centerY() + component.axisY() * projection,
                            component.centerZ() + component.axisZ() * projection);
                    t.putFloat("FallPivotX", (float) hinge.x);
                    t.putFloat("FallPivotY", (float) hinge.y);
                    t.putFloat("FallPivotZ", (float) hinge.z);
                }
            }
        }
        return t;
    }

    /** A single falling block: its grid offset and block state. */
    
    public record Piece(int dx, int dy, int dz, BlockState state) {
    }

    // --- static helpers to extract data ---

    public static float ringY(CompoundTag t) {
        return t.getFloat("RingY");
    }

    public static float yaw(CompoundTag t) {
        return t.getFloat("Yaw");
    }

    public static float treeYaw(CompoundTag t) {
        // Missing or non-finite yaw reads as 0.
        if (t == null || !t.contains("TreeYaw")) return 0F;
        float stored = t.getFloat("TreeYaw");
        return Float.isFinite(stored) ? stored : 0F;
    }

    public static boolean fallAroundX(CompoundTag t) {
        // Missing flags fall back to the current config axis.
        if (t != null && t.contains("FallAroundX")) return t.getBoolean("FallAroundX");
        return TreeCutConfig.fallAxis == TreeCutConfig.FallAxis.X;
    }

    /** Hinge duration from the descriptor, falling back to the current config. */
    public static int fallTicks(CompoundTag t) {
        // The stored duration wins, at least 1 tick; otherwise the config value is used.
        if (t != null && t.contains("FallDurationTicks", Tag.TAG_INT)) {
            return Math.max(1, t.getInt("FallDurationTicks"));
        }
        return Math.max(1, TreeCutConfig.fallTicks);
    }

    public static int hingeMotionTicks(CompoundTag data) {
        return TreePieceLifecycle.hingeMotionTicks(data, fallTicks(data));
    }

    public static float fallAnimationProgress(CompoundTag data, int age, float partialTick) {
        return TreePieceLifecycle.fallAnimationProgress(
                data, age, partialTick, fallTicks(data));
    }

    public static float fallAnimationAngle(CompoundTag data, int age, float partialTick) {
        return TreePieceLifecycle.fallAnimationAngle(
                data, age, partialTick, fallTicks(data));
    }

    public static float fallTargetAngle(CompoundTag t) {
        return TreePieceLifecycle.fallTargetAngle(t);
    }

    public static Vec3 fallPivot(CompoundTag t) {
        // Stored pivots with a non-finite component fall back to the ring height on the tree axis.
        double fallbackY = t == null ? 0.0D : t.getFloat("RingY");
        if (t != null && t.contains("FallPivotX", Tag.TAG_FLOAT)
                && t.contains("FallPivotY", Tag.TAG_FLOAT)
                && t.contains("FallPivotZ", Tag.TAG_FLOAT)) {
            Vec3 pivot = new Vec3(t.getFloat("FallPivotX"),
                    t.getFloat("FallPivotY"), t.getFloat("FallPivotZ"));
            return finiteVec(pivot, new Vec3(0.0D, fallbackY, 0.0D));
        }
        // Without a stored pivot, hinge on the tree axis at the ring height.
        return new Vec3(0.0D, fallbackY, 0.0D);
    }

    /**
     * Rotation about Y: (1, 0, 0) turned by a quarter turn becomes (0, 0, -1). Non-finite angles
     * count as 0.
     */
    private static Vec3 rotateY(Vec3 offset, double radians) {
        double safeRadians = Double.isFinite(radians) ? radians : 0.0D;
        double cosine = Math.cos(safeRadians);
        double sine = Math.sin(safeRadians);
        return new Vec3(
                offset.x * cosine + offset.z * sine,
                offset.y,
                -offset.x * sine + offset.z * cosine);
    }

    /**
     * Linear interpolation; amount 0 gives from and 1 gives to.
     */
    private static double lerp(double from, double to, double amount) {
        return from + (to - from) * amount;
    }
}
