/*
 * Implements a debris entity that runs in one of two modes, chosen by whether the synced DATA
 * compound holds a detached volume payload. Legacy flakes are built by init or initFromHit, fall
 * under a simple gravity and bounce loop in tick, and are discarded by age on the server.
 * Volumetric bodies are built by an initVolumetric variant and stepped in tickVolumetric as rigid
 * bodies against block collision boxes while they hold a token from SculptDetachedMovingBudget.
 * They move between active, suspended, sleeping, wake-pending and quarantined states, kept in
 * synced flags plus server-side fields. A dormant body can be bound to an ownership journal,
 * checkpointed, marked live or committed, and then activated or promoted to a quota receipt, after
 * which removal, riding and raw position writes are restricted. Players turn a resting body into
 * item stacks by touch or with a tool, and both paths go through the receipt journal when the body
 * holds a receipt.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.recipe.SurfaceMaterialBundle;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;

/**
 * Every mode check goes through isVolumetric, which reads DATA on each call, so replacing DATA can
 * move a body between the legacy and volumetric paths on any tick.
 */
public class SculptDebrisEntity extends Entity {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds either the legacy flake keys (OriginalState, Face, Size and Displacements or the
     * region Deltas) or the detached volume compound with optional harvest credits and activation
     * fences; a changed value fires onSyncedDataUpdated, which drops every payload, fence and body
     * cache.
     */
    private static final EntityDataAccessor<CompoundTag> DATA = SynchedEntityData.defineId(
        SculptDebrisEntity.class, EntityDataSerializers.COMPOUND_TAG
    );
    /**
     * Counts ticks only for legacy flakes; the volumetric path of tick returns before the
     * increment, so volumetric bodies keep whatever value they were given.
     */
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(
        SculptDebrisEntity.class, EntityDataSerializers.INT
    );
    /**
     * Server-written rotation of a volumetric body; the client keeps a previous and a current copy
     * of each axis to interpolate and to size bounds that cover both. Y and Z follow the same
     * pattern.
     */
    private static final EntityDataAccessor<Float> VOLUME_ANGLE_X = SynchedEntityData.defineId(
        SculptDebrisEntity.class, EntityDataSerializers.FLOAT
    );
    private static final EntityDataAccessor<Float> VOLUME_ANGLE_Y = SynchedEntityData.defineId(
        SculptDebrisEntity.class, EntityDataSerializers.FLOAT
    );
    private static final EntityDataAccessor<Float> VOLUME_ANGLE_Z = SynchedEntityData.defineId(
        SculptDebrisEntity.class, EntityDataSerializers.FLOAT
    );
    /**
     * Raw sleep flag only; isVolumetricSleeping also requires a volumetric, unsuspended body, and
     * setVolumetricSuspended(true) forces this flag to false.
     */
    private static final EntityDataAccessor<Boolean> VOLUME_SLEEPING = SynchedEntityData.defineId(
        SculptDebrisEntity.class, EntityDataSerializers.BOOLEAN
    );
    /**
     * While set the body is invisible and not pickable; bodies launch with it set, and
     * tickVolumetric clears it only after committing a pose that probed clear.
     */
    private static final EntityDataAccessor<Boolean> VOLUME_SUSPENDED = SynchedEntityData.defineId(
        SculptDebrisEntity.class, EntityDataSerializers.BOOLEAN
    );
    /**
     * False for dormant bodies, which skip simulation and rendering and have noPhysics set; the
     * default of true holds until an initializer or a load writes it.
     */
    private static final EntityDataAccessor<Boolean> VOLUME_ACTIVE = SynchedEntityData.defineId(
        SculptDebrisEntity.class, EntityDataSerializers.BOOLEAN
    );

    /**
     * The volume, harvest-credit and activation-fence keys live inside the synced DATA compound,
     * while the remaining keys go straight into the entity save tag in addAdditionalSaveData.
     */
    private static final String NBT_DETACHED_VOLUME = "DetachedVolume";
    private static final String NBT_RIGID_MOTION = "DetachedRigidMotion";
    private static final String NBT_VOLUME_QUOTA_OWNED = "DetachedQuotaOwned";
    private static final String NBT_VOLUME_QUOTA_SURFACE_QUADS = "DetachedQuotaSurfaceQuads";
    private static final String NBT_HARVEST_CREDITS = "DetachedHarvestCredits";
    private static final String NBT_HARVEST_WORK = "DetachedHarvestWork";
    private static final String NBT_ACTIVATION_FENCES = "DetachedActivationFences";
    private static final String NBT_WAKE_PENDING = "DetachedWakePending";
    private static final String NBT_WAKE_NOT_BEFORE = "DetachedWakeNotBefore";
    private static final String NBT_VOLUME_SUSPENDED = "DetachedVolumeSuspended";
    /**
     * On load a journal id needs its generation and all six envelope keys below it; any gap, or a
     * generation of zero or less, quarantines the body. The checkpoint key is optional.
     */
    private static final String NBT_OWNERSHIP_TRANSACTION = "DetachedOwnershipTransaction";
    private static final String NBT_OWNERSHIP_GENERATION = "DetachedOwnershipGeneration";
    private static final String NBT_OWNERSHIP_INITIAL_CHUNK_X = "DetachedOwnershipInitialChunkX";
    private static final String NBT_OWNERSHIP_INITIAL_CHUNK_Z = "DetachedOwnershipInitialChunkZ";
    private static final String NBT_OWNERSHIP_PAYLOAD_REVISION = "DetachedOwnershipPayloadRevision";
    private static final String NBT_OWNERSHIP_PAYLOAD_HASH = "DetachedOwnershipPayloadHash";
    private static final String NBT_OWNERSHIP_EXACT_MASS = "DetachedOwnershipExactMass";
    private static final String NBT_OWNERSHIP_SURFACE_QUADS = "DetachedOwnershipSurfaceQuads";
    private static final String NBT_OWNERSHIP_CHECKPOINTED = "DetachedOwnershipCheckpointed";
    /**
     * A receipt id and generation must appear together and never alongside a journal id; otherwise
     * readAdditionalSaveData quarantines the body.
     */
    private static final String NBT_QUOTA_RECEIPT_TRANSACTION = "DetachedQuotaReceiptTransaction";
    private static final String NBT_QUOTA_RECEIPT_GENERATION = "DetachedQuotaReceiptGeneration";
    /**
     * Caps both the harvest-credit list and the activation-fence list, on encode and on decode; a
     * longer list makes the encoder return null and the decoders report invalid data.
     */
    private static final int MAX_HARVEST_CREDITS = 32;

    /**
     * Legacy flake motion and spin only; volumetric bodies use rigidMotion and the synced angles,
     * and these fields are saved only on the legacy path.
     */
    private Vec3 velocity = Vec3.ZERO;
    private Vec3 angularVelocity = Vec3.ZERO;
    private float rotX = 0f, rotY = 0f, rotZ = 0f;
    private boolean onGround = false;
    /**
     * Decoded payload cache keyed by the VolumeRevision stored in the tag; cachedVolumeInvalid
     * remembers that decoding failed for that revision, so getVolumetricPayload returns null
     * without parsing again.
     */
    private transient SculptDetachedVolumePayload cachedVolumePayload;
    private transient long cachedVolumeRevision = Long.MIN_VALUE;
    private transient long cachedVolumeHash = Long.MIN_VALUE;
    private transient boolean cachedVolumeInvalid;
    /**
     * Server-side rigid state; null until an initializer launches it or a load restores it, and
     * tickVolumetric launches one from the current position and delta movement when it is still
     * null.
     */
    private transient SculptDebrisRigidMotion.State rigidMotion;
    /**
     * Per-axis client interpolation pair: the angle before the latest synced update and the angle
     * that update set. The primed flag marks that one update arrived, and the update tick records
     * the client tick it arrived on.
     */
    private transient float previousVolumeAngleX;
    private transient float previousVolumeAngleY;
    private transient float previousVolumeAngleZ;
    private transient float clientVolumeAngleX;
    private transient float clientVolumeAngleY;
    private transient float clientVolumeAngleZ;
    private transient boolean clientVolumeAngleXPrimed;
    private transient boolean clientVolumeAngleYPrimed;
    private transient boolean clientVolumeAngleZPrimed;
    private transient int clientVolumeAngleXUpdateTick = Integer.MIN_VALUE;
    private transient int clientVolumeAngleYUpdateTick = Integer.MIN_VALUE;
    private transient int clientVolumeAngleZUpdateTick = Integer.MIN_VALUE;
    /**
     * Client tick before which a just-revealed body stays hidden; set to one past the reveal tick,
     * so the tick of the reveal itself is not drawn.
     */
    private transient int clientVolumeRevealNotBeforeTick = Integer.MIN_VALUE;
    /**
     * Set by each angle update so that a sleeping body later shrinks its client bounds from the
     * union of two rotations back to the current one.
     */
    private transient boolean clientVolumeBoundsPendingSettle;
    /**
     * Stops simulation, picking, becoming visible and wake requests; set by the quarantine
     * methods, by an undecodable payload and by inconsistent saved bindings, and cleared when DATA
     * changes.
     */
    private transient boolean invalidVolumeQuarantined;
    /**
     * Decoded activation fences, or null with cachedActivationFencesInvalid set when the stored
     * list failed to decode; both reset when DATA changes.
     */
    private transient List<ActivationFence> cachedActivationFences;
    private transient boolean cachedActivationFencesInvalid;
    /**
     * Client-only latch set once every fence matched, so isVolumetricRenderActive stops reading
     * source blocks; only a DATA change sets it back to false.
     */
    private transient boolean clientActivationFenceSatisfied;
    /**
     * Guards playerTouch and tool harvest against re-entry while a transfer runs, including while
     * the permission query or spawn callbacks run foreign code; the committed flag then blocks
     * every later transfer for this entity.
     */
    private transient boolean harvestCreditTransferInProgress;
    private transient boolean harvestCreditTransferCommitted;
    /**
     * Saved wake request, honoured by wakeVolumetricWithBudgetToken no earlier than the game time
     * in volumetricWakeNotBefore.
     */
    private boolean volumetricWakePending;
    private long volumetricWakeNotBefore;
    /**
     * Consecutive ticks whose step could not be resolved; a committed step resets it, and reaching
     * MAX_UNRESOLVED_ACTIVE_TICKS starts a back-off.
     */
    private transient int volumetricUnresolvedTicks;
    /**
     * Makes beginSuspendedVolumeBackoff log once per stop; a committed step clears it again.
     */
    private transient boolean volumetricStopDiagnosed;
    /**
     * Consecutive settled sleeping ticks, capped at 10 and saved; the pickup plan receives it, and
     * every wake request resets it.
     */
    private int volumetricSupportedTicks;
    /**
     * Ownership journal binding: a non-null transaction with a positive generation, plus the chunk
     * the body stood in when bound. The committed flag is transient, so after a reload it stays
     * false until markOwnershipJournalLive or markOwnershipJournalCommitted runs again.
     */
    private UUID ownershipTransaction;
    private int ownershipGeneration;
    private int ownershipInitialChunkX;
    private int ownershipInitialChunkZ;
    private transient boolean ownershipJournalCommitted;
    /**
     * Saved checkpoint mark, a precondition for markOwnershipJournalLive and for promotion to a
     * quota receipt.
     */
    private boolean ownershipCheckpointed;
    /**
     * Quota receipt binding, held instead of a journal binding after promotion; both fields are
     * saved.
     */
    private UUID quotaReceiptTransaction;
    private int quotaReceiptGeneration;

    /**
     * Set only for the setPos call in tickVolumetric that crosses into the chunk stored beside it,
     * so objanim$allowReceiptRawPosition admits that one write.
     */
    private transient boolean quotaReceiptRawMoveAuthorized;
    private transient long quotaReceiptAuthorizedChunk = Long.MIN_VALUE;
    /**
     * Set only around the discard in the retire methods; remove accepts a DISCARDED removal of a
     * receipt child only while these match the receipt binding.
     */
    private transient UUID quotaReceiptRemovalAuthorization;

    private transient int quotaReceiptRemovalGeneration;

    /**
     * Tool-harvest progress keyed by payload; saved under NBT_HARVEST_WORK only when its saved
     * form is non-empty.
     */
    private SculptDebrisHarvestWork.State harvestWork = SculptDebrisHarvestWork.empty();

    /**
     * Whether this body holds persistent quota, and the surface-quad weight it holds; remove
     * returns the weight to SculptDetachedQuotaData unless a receipt or a committed journal keeps
     * it.
     */
    private boolean volumetricQuotaOwned;
    private int volumetricQuotaSurfaceQuads;

    /**
     * Two separate collision worlds: the first serves the sweep, depenetration and exact-pose
     * checks, the second the support check inside the loaded fallback, so building the support
     * world never resets the sweep world mid-step.
     */
    private final transient SculptDebrisSweepWorld volumeSweepWorld = new SculptDebrisSweepWorld();
    private final transient SculptDebrisSweepWorld volumeFallbackSupportWorld = new SculptDebrisSweepWorld();
    /**
     * Shared scratch outputs for rotated half extents; volumeBounds, prepareVolumeSweepWorld,
     * hasExactFallbackSupport and the client bounds all write them, so each result must be read
     * before the next such call.
     */
    private final transient double[] rotatedVolumeHalfExtents = new double[3];
    private final transient double[] targetVolumeHalfExtents = new double[3];
    /**
     * Reused collision-shape list for the loaded fallback, cleared after every clip and when
     * motion scratch is released.
     */
    private final transient ArrayList<VoxelShape> volumeFallbackShapes = new ArrayList<>(128);
    private final transient SculptDebrisMotionPolicy.ClipResult volumeFallbackClip =
        new SculptDebrisMotionPolicy.ClipResult();
    /**
     * Feeds each box of a collision shape into the matching sweep world; created once and reused
     * for every preparation.
     */
    private final transient Shapes.DoubleLineConsumer volumeBoxConsumer = (minX, minY, minZ, maxX, maxY, maxZ) ->
        volumeSweepWorld.addBox(minX, minY, minZ, maxX, maxY, maxZ);
    private final transient Shapes.DoubleLineConsumer volumeFallbackSupportBoxConsumer = (minX, minY, minZ, maxX, maxY, maxZ) ->
        volumeFallbackSupportWorld.addBox(minX, minY, minZ, maxX, maxY, maxZ);
    /**
     * Motion body built from the payload's occupied half extents and cached under its content hash
     * XORed with the revision rotated left by 19 bits.
     */
    private transient SculptDebrisRigidMotion.Body cachedVolumeBody;
    private transient long cachedVolumeBodyKey = Long.MIN_VALUE;

    /**
     * Legacy per-tick constants: gravity subtracts 0.04 from vertical velocity each tick, a
     * downward hit keeps 85 percent of horizontal speed and returns 30 percent of vertical speed
     * upward, and grounded spin keeps 90 percent.
     */
    private static final float GRAVITY = 0.04f;
    private static final float FRICTION = 0.85f;
    private static final float BOUNCE = 0.3f;
    private static final float ANGULAR_FRICTION = 0.90f;

    /**
     * Physics stay on for legacy flakes; volumetric initializers and loads set noPhysics from the
     * active flag.
     */
    public SculptDebrisEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    /**
     * Volumetric bodies block building so blocks cannot be placed into their space; recomputed
     * whenever DATA is set or replaced.
     */
    private void syncVolumetricBuildingCollision() {
        this.blocksBuilding = isVolumetric();
    }

    /**
     * On the server, a body that was active and moving comes back suspended, while one that was
     * sleeping or had a pending wake gets a wake request; every volumetric body is then registered
     * with the moving budget.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        syncVolumetricBuildingCollision();
        if (!this.level().isClientSide && isVolumetric()) {
            if (entityData.get(VOLUME_ACTIVE)) {
                if (!isVolumetricSleeping() && !volumetricWakePending) {
                    if (!isVolumetricSuspended()) {
                        setVolumetricSuspended(true);
                    }
                } else {
                    // markVolumetricWakePending leaves state untouched when the body cannot take
                    // part in a wake, for example while quarantined or with an undecodable
                    // payload.
                    markVolumetricWakePending();
                }
            }
            SculptDetachedMovingBudget.register(this);
        }
    }

    /** Initialize from a flat displacement snapshot */
    public void init(BlockState originalState, Direction face, float hitU, float hitV,
                     float[] displacements, int gridSize, float size) {
        // The previous DATA is replaced outright, so no volume compound remains and the entity
        // runs the legacy path.
        CompoundTag nbt = new CompoundTag();
        nbt.put("OriginalState", NbtUtils.writeBlockState(originalState));
        nbt.putInt("Face", face.ordinal());
        nbt.putFloat("HitU", hitU);
        nbt.putFloat("HitV", hitV);
        nbt.putInt("GridSize", gridSize);
        nbt.putFloat("Size", size);
        // Floats travel as their raw bit patterns in an int array, so getDisplacements restores
        // each finite value exactly.
        int[] dispInts = new int[displacements.length];
        for (int i = 0; i < displacements.length; i++) {
            dispInts[i] = Float.floatToIntBits(displacements[i]);
        }
        nbt.putIntArray("Displacements", dispInts);
        this.entityData.set(DATA, nbt);
        syncVolumetricBuildingCollision();
        this.entityData.set(AGE, 0);
        // Only the legacy velocity fields are seeded here; volumetric bodies never read them.
        initVelocity(face);
    }

    /** Initialize from SculptedBlockEntity.HitResult (region snapshot) */
    public void initFromHit(BlockState originalState, Direction face,
                            SculptedBlockEntity.HitResult hitResult) {
        // RegionW copies the hit's regionSize, while RegionH is computed from the J bounds.
        CompoundTag nbt = new CompoundTag();
        nbt.put("OriginalState", NbtUtils.writeBlockState(originalState));
        nbt.putInt("Face", face.ordinal());

        nbt.putInt("MinI", hitResult.minI());
        nbt.putInt("MinJ", hitResult.minJ());
        nbt.putInt("MaxI", hitResult.maxI());
        nbt.putInt("MaxJ", hitResult.maxJ());
        nbt.putInt("RegionW", hitResult.regionSize());
        // For minJ 4 and maxJ 7 the stored height is 4 cells.
        int regionH = hitResult.maxJ() - hitResult.minJ() + 1;
        nbt.putInt("RegionH", regionH);

        float[] deltas = hitResult.deltas();
        int[] deltaInts = new int[deltas.length];
        for (int i = 0; i < deltas.length; i++) {
            deltaInts[i] = Float.floatToIntBits(deltas[i]);
        }
        nbt.putIntArray("Deltas", deltaInts);

        // Size is half the larger region side at sixteen cells per block: minI 2 to maxI 9 gives
        // 8/16 = 0.5, a height of 4 gives 0.25, so Size = 0.25; it never drops below 0.05.
        float regionWidth = (hitResult.maxI() - hitResult.minI() + 1) / 16.0f;
        float regionHeight = regionH / 16.0f;
        float size = Math.max(regionWidth, regionHeight) * 0.5f;
        nbt.putFloat("Size", Math.max(0.05f, size));

        this.entityData.set(DATA, nbt);
        this.entityData.set(AGE, 0);
        initVelocity(face);
    }

    /** Initializes a physically simulated derived volume with an explicit entity launch state. */
    public boolean initVolumetric(SculptDetachedVolumePayload payload,
                                  Vec3 initialVelocity,
                                  Vec3 initialAngularVelocity) {
        // Starts an active body at once with no harvest credits and no activation fences; returns
        // false on the client or for a null payload.
        return initVolumetric(payload, initialVelocity, initialAngularVelocity,
            true, List.of(), List.of());
    }

    /**
     * Creates an inactive volumetric body; {@link #activateDormantVolumetric()} later starts its
     * motion.
     */
    boolean initDormantVolumetric(SculptDetachedVolumePayload payload,
                                  Vec3 initialVelocity,
                                  Vec3 initialAngularVelocity) {
        // Passes no credits or fences, so once activated the body renders on the client without
        // waiting for any source block.
        return initVolumetric(payload, initialVelocity, initialAngularVelocity,
            false, List.of(), List.of());
    }

    /**
     * With fences, the client will not render the body until every fence matches the state of its
     * source block.
     */
    boolean initDormantVolumetric(SculptDetachedVolumePayload payload,
                                  Vec3 initialVelocity,
                                  Vec3 initialAngularVelocity,
                                  List<ActivationFence> activationFences) {
        return initVolumetric(payload, initialVelocity, initialAngularVelocity,
            false, List.of(), activationFences);
    }

    /**
     * Credits are stored in DATA and later add their mass to what pickup or tool harvest releases.
     */
    boolean initDormantVolumetric(SculptDetachedVolumePayload payload,
                                  Vec3 initialVelocity,
                                  Vec3 initialAngularVelocity,
                                  List<HarvestCredit> harvestCredits,
                                  List<ActivationFence> activationFences) {
        return initVolumetric(payload, initialVelocity, initialAngularVelocity,
            false, harvestCredits, activationFences);
    }

    /**
     * Validates and encodes everything before writing any entity state, so a null payload, a
     * client call, or a null or oversized credit or fence list returns false and leaves the entity
     * unchanged.
     */
    private boolean initVolumetric(SculptDetachedVolumePayload payload,
                                   Vec3 initialVelocity,
                                   Vec3 initialAngularVelocity,
                                   boolean active,
                                   List<HarvestCredit> harvestCredits,
                                   List<ActivationFence> activationFences) {
        if (payload == null || this.level().isClientSide) {
            return false;
        }
        // Null or non-finite launch vectors are replaced with zero rather than rejected.
        Vec3 linear = finite(initialVelocity) ? initialVelocity : Vec3.ZERO;
        Vec3 angular = finite(initialAngularVelocity) ? initialAngularVelocity : Vec3.ZERO;
        CompoundTag nbt = new CompoundTag();
        nbt.put(NBT_DETACHED_VOLUME, payload.toTag());
        ListTag creditsTag = encodeHarvestCredits(harvestCredits);
        if (creditsTag == null) {
            return false;
        }
        if (!creditsTag.isEmpty()) {
            nbt.put(NBT_HARVEST_CREDITS, creditsTag);
        }
        ListTag fencesTag = encodeActivationFences(activationFences);
        if (fencesTag == null) {
            return false;
        }
        if (!fencesTag.isEmpty()) {
            nbt.put(NBT_ACTIVATION_FENCES, fencesTag);
        }
        // A changed DATA value fires onSyncedDataUpdated, which clears the payload and fence
        // caches and the quarantine flag, so the caches below are filled only after this write.
        entityData.set(DATA, nbt);
        syncVolumetricBuildingCollision();
        entityData.set(AGE, 0);
        entityData.set(VOLUME_ANGLE_X, 0f);
        entityData.set(VOLUME_ANGLE_Y, 0f);
        entityData.set(VOLUME_ANGLE_Z, 0f);
        entityData.set(VOLUME_SLEEPING, false);
        // Even an active launch starts suspended and hidden; tickVolumetric reveals it only after
        // a committed pose probes clear.
        entityData.set(VOLUME_SUSPENDED, true);
        entityData.set(VOLUME_ACTIVE, active);
        this.cachedVolumePayload = payload;
        this.cachedVolumeRevision = payload.revision();
        this.cachedVolumeHash = payload.contentHash();
        this.cachedVolumeInvalid = false;
        this.invalidVolumeQuarantined = false;
        this.volumetricSupportedTicks = 0;
        // encodeActivationFences already rejected null elements, so this copy cannot fail on one.
        this.cachedActivationFences = activationFences == null ? null : List.copyOf(activationFences);
        this.cachedActivationFencesInvalid = false;
        this.clientActivationFenceSatisfied = false;
        // The payload origin is divided by 8 before the occupied center offset is added: originX
        // 80 with occupiedCenterX 0.5 puts the entity at x = 10.5.
        double centerX = payload.originX() / 8.0 + payload.occupiedCenterX();
        double centerY = payload.originY() / 8.0 + payload.occupiedCenterY();
        double centerZ = payload.originZ() / 8.0 + payload.occupiedCenterZ();
        this.setPos(centerX, centerY, centerZ);
        // The rigid state always carries the launch velocities, even for a dormant body, so they
        // are still there when it is activated.
        this.rigidMotion = SculptDebrisRigidMotion.State.launch(
            centerX, centerY, centerZ,
            linear.x, linear.y, linear.z,
            angular.x, angular.y, angular.z
        );
        // Dormant bodies get zero delta movement and noPhysics.
        this.setDeltaMovement(active ? linear : Vec3.ZERO);
        this.setInvisible(true);
        this.noPhysics = !active;
        // Recomputes dimensions so the bounding box follows the payload's rotated extents through
        // makeBoundingBox.
        this.refreshDimensions();
        return true;
    }

    /**
     * Binds only a live, dormant, server-side volumetric body that has neither a journal nor a
     * receipt, with a positive generation; the current chunk is recorded as the initial chunk that
     * recovery later compares against.
     */
    boolean bindOwnershipJournal(UUID transactionId, int generation) {
        if (level().isClientSide || transactionId == null || generation <= 0
            || isRemoved() || !isVolumetric() || entityData.get(VOLUME_ACTIVE)
            || ownershipTransaction != null || hasQuotaReceipt()) {
            return false;
        }
        ownershipTransaction = transactionId;
        ownershipGeneration = generation;
        ChunkPos initialChunk = new ChunkPos(blockPosition());
        ownershipInitialChunkX = initialChunk.x;
        ownershipInitialChunkZ = initialChunk.z;
        ownershipJournalCommitted = false;
        ownershipCheckpointed = false;
        return true;
    }

    /**
     * Journal and receipt matches both need a positive generation, so a cleared binding with
     * generation zero never matches.
     */
    boolean ownershipJournalMatches(UUID transactionId, int generation) {
        return transactionId != null && transactionId.equals(ownershipTransaction)
            && generation > 0 && generation == ownershipGeneration;
    }

    boolean hasOwnershipJournal() {
        return ownershipTransaction != null && ownershipGeneration > 0;
    }

    UUID ownershipJournalTransactionId() {
        return ownershipTransaction;
    }

    int ownershipJournalGeneration() {
        return ownershipGeneration;
    }

    /**
     * Receipt presence needs both a transaction id and a positive generation.
     */
    boolean hasQuotaReceipt() {
        return quotaReceiptTransaction != null && quotaReceiptGeneration > 0;
    }

    boolean quotaReceiptMatches(UUID transactionId, int generation) {
        return transactionId != null && transactionId.equals(quotaReceiptTransaction)
            && generation > 0 && generation == quotaReceiptGeneration;
    }

    UUID quotaReceiptTransactionId() {
        return quotaReceiptTransaction;
    }

    int quotaReceiptGeneration() {
        return quotaReceiptGeneration;
    }

    /**
     * Authorizes vanilla's raw position write for a receipt-holding entity only within its current
     * chunk or into the chunk of an authorized receipt movement.
     */
    public boolean objanim$allowReceiptRawPosition(double x, double z) {
        // Client calls and bodies without a receipt are never restricted; non-finite targets are
        // refused.
        if (level().isClientSide || !hasQuotaReceipt()) return true;
        if (!Double.isFinite(x) || !Double.isFinite(z)) return false;
        // Chunk coordinates come from floor then a right shift by 4: x = -0.5 floors to -1 and
        // gives chunk -1, x = 15.9 gives chunk 0, x = 16.0 gives chunk 1, so moving from 15.9 to
        // 16.0 passes only under an authorized move into chunk 1.
        ChunkPos current = new ChunkPos(blockPosition());
        ChunkPos target = new ChunkPos((int) Math.floor(x) >> 4,
            (int) Math.floor(z) >> 4);
        return current.equals(target)
            || quotaReceiptRawMoveAuthorized
            && quotaReceiptAuthorizedChunk == target.toLong();
    }

    /**
     * Removes a retiring receipt child when the receipt names it and the entity neither rides nor
     * carries passengers.
     */
    boolean retireForQuotaReceipt(SculptDetachedQuotaReceipt receipt) {
        // Refuses unless the receipt is retiring, matches this binding, names this entity as its
        // retirement source, and the entity neither rides nor carries passengers.
        if (receipt == null || !receipt.retiring() || isRemoved()
            || !quotaReceiptMatches(receipt.transactionId(), receipt.generation())
            || !receipt.retirement().sourceUuid().equals(getUUID())
            || isPassenger() || !getPassengers().isEmpty()) {
            return false;
        }
        // The authorization lets remove accept this discard; the finally clears it so no later
        // removal inherits it, and isRemoved reports whether remove actually took effect.
        quotaReceiptRemovalAuthorization = receipt.transactionId();
        quotaReceiptRemovalGeneration = receipt.generation();
        try {
            discard();
            return isRemoved();
        } finally {
            quotaReceiptRemovalAuthorization = null;
            quotaReceiptRemovalGeneration = 0;
        }
    }

    boolean retireStaleForQuotaReceiptMovement(SculptDetachedQuotaReceipt receipt,
                                               ChunkPos winner) {
        if (receipt == null || !receipt.live() || !receipt.hasPendingMovement()
            || winner == null || isRemoved()
            || !quotaReceiptMatches(receipt.transactionId(), receipt.generation())
            || isPassenger() || !getPassengers().isEmpty()) {
            return false;
        }
        // The body counts as a stale copy only when its receipt child lists exactly two candidate
        // chunks, the second being the winner, and the body stands in a listed chunk other than
        // the winner.
        SculptDetachedQuotaReceipt.Child child = receipt.child(getUUID());
        ChunkPos current = new ChunkPos(blockPosition());
        if (child == null || child.candidateChunks().size() != 2
            || !new ChunkPos(child.candidateChunks().get(1)).equals(winner)
            || current.equals(winner) || !child.containsChunk(current)) {
            return false;
        }
        quotaReceiptRemovalAuthorization = receipt.transactionId();
        quotaReceiptRemovalGeneration = receipt.generation();
        try {
            discard();
            return isRemoved();
        } finally {
            quotaReceiptRemovalAuthorization = null;
            quotaReceiptRemovalGeneration = 0;
        }
    }

    boolean ownershipInitialChunkMatches(ChunkPos chunk) {
        return chunk != null && chunk.x == ownershipInitialChunkX
            && chunk.z == ownershipInitialChunkZ;
    }

    /**
     * Matches only a dormant volumetric body whose UUID, journal binding, initial chunk, quota
     * ownership and payload identity all equal the record, and whose saved image still matches the
     * checkpointed one; when quota is required the owned weight must match too.
     */
    boolean ownershipJournalRecoveryMatches(
        SculptDetachedOwnershipRecord record,
        SculptDetachedOwnershipRecord.Child child,
        boolean requireQuotaOwnership) {
        if (record == null || child == null || isRemoved() || !isVolumetric()
            || !getUUID().equals(child.uuid())
            || !ownershipJournalMatches(record.transactionId(), record.generation())
            || !ownershipInitialChunkMatches(child.initialChunk())
            || entityData.get(VOLUME_ACTIVE)
            || requireQuotaOwnership != volumetricQuotaOwned
            || (requireQuotaOwnership
                && volumetricQuotaSurfaceQuads != child.surfaceQuadWeight())) {
            return false;
        }
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        return payload != null
            && payload.revision() == child.payloadRevision()
            && payload.contentHash() == child.payloadHash()
            && payload.exactMassUnits() == child.exactMassUnits()
            && payload.surfaceQuadCount() == child.surfaceQuadWeight()
            && journalImmutableRecoveryImageMatches(child);
    }

    boolean isOwnershipCheckpointed() {
        return ownershipCheckpointed;
    }

    /**
     * Checkpointing needs a matching journal on a live, dormant body whose payload decodes.
     */
    boolean markOwnershipCheckpointed(UUID transactionId, int generation) {
        if (!ownershipJournalMatches(transactionId, generation) || isRemoved()
            || entityData.get(VOLUME_ACTIVE) || getVolumetricPayload() == null) {
            return false;
        }
        ownershipCheckpointed = true;
        return true;
    }

    /**
     * Goes live only after a checkpoint; unlike markOwnershipJournalCommitted it reports a
     * mismatch by returning false.
     */
    boolean markOwnershipJournalLive(UUID transactionId, int generation) {
        if (!ownershipJournalMatches(transactionId, generation) || !ownershipCheckpointed
            || isRemoved()) {
            return false;
        }
        ownershipJournalCommitted = true;
        return true;
    }

    /**
     * Moves this checkpointed body's identity from its ownership journal to the matching quota
     * receipt, clearing the journal binding.
     */
    boolean promoteOwnershipToQuotaReceipt(SculptDetachedQuotaReceipt receipt) {
        // Only a checkpointed, dormant, quota-owning body whose receipt child records the same
        // revision, hash, mass and quad weight as its payload is promoted; the journal fields are
        // cleared so the two bindings are never held together.
        if (receipt == null
            || !ownershipJournalMatches(receipt.transactionId(), receipt.generation())
            || !ownershipCheckpointed || isRemoved() || entityData.get(VOLUME_ACTIVE)
            || !volumetricQuotaOwned) {
            return false;
        }
        SculptDetachedQuotaReceipt.Child child = receipt.child(getUUID());
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        if (child == null || payload == null
            || child.payloadRevision() != payload.revision()
            || child.payloadHash() != payload.contentHash()
            || child.exactMassUnits() != payload.exactMassUnits()
            || child.surfaceQuadWeight() != payload.surfaceQuadCount()
            || volumetricQuotaSurfaceQuads != child.surfaceQuadWeight()) {
            return false;
        }
        quotaReceiptTransaction = receipt.transactionId();
        quotaReceiptGeneration = receipt.generation();
        ownershipTransaction = null;
        ownershipGeneration = 0;
        ownershipInitialChunkX = 0;
        ownershipInitialChunkZ = 0;
        ownershipJournalCommitted = false;
        ownershipCheckpointed = false;
        return true;
    }

    /** Checks that a receipt still describes this inactive, quota-owning body and its payload. */
    boolean quotaReceiptEnvelopeMatches(SculptDetachedQuotaReceipt receipt) {
        // Needs the receipt binding and no journal, a live dormant quota-owning body, and a
        // receipt child whose payload identity and weight equal this body's.
        if (receipt == null
            || !quotaReceiptMatches(receipt.transactionId(), receipt.generation())
            || hasOwnershipJournal() || isRemoved() || entityData.get(VOLUME_ACTIVE)
            || !volumetricQuotaOwned) {
            return false;
        }
        SculptDetachedQuotaReceipt.Child child = receipt.child(getUUID());
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        return child != null && payload != null
            && child.payloadRevision() == payload.revision()
            && child.payloadHash() == payload.contentHash()
            && child.exactMassUnits() == payload.exactMassUnits()
            && child.surfaceQuadWeight() == payload.surfaceQuadCount()
            && volumetricQuotaSurfaceQuads == child.surfaceQuadWeight();
    }

    /** Like {@link #quotaReceiptEnvelopeMatches}, but also accepts an active body. */
    boolean quotaReceiptIdentityMatches(SculptDetachedQuotaReceipt receipt) {
        // Same comparison as quotaReceiptEnvelopeMatches without the dormancy check.
        if (receipt == null
            || !quotaReceiptMatches(receipt.transactionId(), receipt.generation())
            || hasOwnershipJournal() || isRemoved() || !volumetricQuotaOwned) {
            return false;
        }
        SculptDetachedQuotaReceipt.Child child = receipt.child(getUUID());
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        return child != null && payload != null
            && child.payloadRevision() == payload.revision()
            && child.payloadHash() == payload.contentHash()
            && child.exactMassUnits() == payload.exactMassUnits()
            && child.surfaceQuadWeight() == payload.surfaceQuadCount()
            && volumetricQuotaSurfaceQuads == child.surfaceQuadWeight();
    }

    /**
     * Quarantines an impossible recovered side without changing quota ownership or discarding mass.
     * The entity is made inactive and non-physical.
     */
    void quarantineInvalidOwnershipReceipt() {
        // Leaves quota ownership, the payload and any binding untouched, so the mass stays
        // accounted for while the body cannot move or be picked.
        if (level().isClientSide || !isVolumetric()) return;
        invalidVolumeQuarantined = true;
        entityData.set(VOLUME_ACTIVE, false);
        setVolumetricSuspended(true);
        noPhysics = true;
        setDeltaMovement(Vec3.ZERO);
        SculptDetachedMovingBudget.releaseMovingToken(this);
    }

    /**
     * Deactivates and hides the body while keeping its quota identity, and releases its moving
     * token.
     */
    void holdForOwnershipRecovery() {
        // Unlike quarantineInvalidOwnershipReceipt it leaves the quarantine flag unset.
        if (level().isClientSide || !isVolumetric() || isRemoved()) return;
        entityData.set(VOLUME_ACTIVE, false);
        setVolumetricSuspended(true);
        noPhysics = true;
        setDeltaMovement(Vec3.ZERO);
        SculptDetachedMovingBudget.releaseMovingToken(this);
    }

    /**
     * Delegates to SculptDetachedChildImage, so the journal and this entity compare saved images
     * by the same code.
     */
    static boolean journalEntityEnvelopeMatches(CompoundTag tag,
                                                UUID transactionId,
                                                int generation,
                                                UUID entityId,
                                                ChunkPos initialChunk,
                                                long payloadRevision,
                                                long payloadHash,
                                                int exactMassUnits,
                                                int surfaceQuadWeight) {
        return SculptDetachedChildImage.envelopeMatches(tag, transactionId, generation,
            entityId, initialChunk, payloadRevision, payloadHash, exactMassUnits,
            surfaceQuadWeight);
    }

    /** Compares the immutable fields of a saved entity image against the expected checkpoint. */
    static boolean journalImmutableEntityImageMatches(CompoundTag expected,
                                                      CompoundTag actual,
                                                      ChunkPos initialChunk) {
        return SculptDetachedChildImage.immutableEntityImageMatches(expected, actual,
            initialChunk);
    }

    /**
     * Saves this entity into a fresh tag and compares its immutable fields with the checkpointed
     * image; a save that returns false or throws counts as a mismatch.
     */
    boolean journalImmutableRecoveryImageMatches(SculptDetachedOwnershipRecord.Child child) {
        if (child == null || isRemoved()) return false;
        CompoundTag current = new CompoundTag();
        try {
            if (!save(current)) return false;
            return journalImmutableEntityImageMatches(child.entityTagCopy(), current,
                child.initialChunk());
        } catch (RuntimeException failedSave) {
            return false;
        }
    }

    /**
     * Throws when the binding differs, so a caller mismatch surfaces at once instead of leaving
     * the journal silently uncommitted.
     */
    void markOwnershipJournalCommitted(UUID transactionId, int generation) {
        if (!ownershipJournalMatches(transactionId, generation)) {
            throw new IllegalStateException("Detached ownership journal binding mismatch");
        }
        ownershipJournalCommitted = true;
    }

    /**
     * Overwrites the binding and quota fields without checking them; publicationSafe decides
     * whether remove treats the journal as committed and therefore keeps the quota weight.
     */
    void finalizeCommittedOwnershipJournal(UUID transactionId,
                                           int generation,
                                           int surfaceQuadWeight,
                                           boolean publicationSafe) {
        ownershipTransaction = transactionId;
        ownershipGeneration = generation;
        ownershipJournalCommitted = publicationSafe;
        ownershipCheckpointed = false;
        volumetricQuotaOwned = true;
        volumetricQuotaSurfaceQuads = surfaceQuadWeight;
    }

    /**
     * Rejects null or air materials and mass outside 1 to FRAGMENT_MASS_UNITS - 1, so each credit
     * is less than one full fragment's mass.
     */
    record HarvestCredit(BlockState material, int massUnits) {
        HarvestCredit {
            if (material == null || material.isAir() || massUnits <= 0 || massUnits >= SculptVolumeField.FRAGMENT_MASS_UNITS) {
                throw new IllegalArgumentException("Invalid detached harvest credit");
            }
        }
    }

    /** Source-volume state that must be visible on the client before this body is rendered. */
    record ActivationFence(BlockPos pos,
                           byte volumeKind,
                           long epoch,
                           long revision,
                           boolean removed,
                           BlockState originalState,
                           long densityFingerprint,
                           int expectedHarvestRemainderUnits,
                           long preRevision,
                           long preDensityFingerprint,
                           int preHarvestRemainderUnits) {
        /**
         * Requires kind 0 or 1, a nonzero epoch, non-negative revisions, a non-air original state,
         * nonzero fingerprints and remainders from 0 to FRAGMENT_MASS_UNITS - 1; the position is
         * replaced by an immutable copy.
         */
        ActivationFence {
            if (pos == null || (volumeKind != 0 && volumeKind != 1)
                || epoch == 0L || revision < 0L || originalState == null
                || originalState.isAir() || densityFingerprint == 0L
                || expectedHarvestRemainderUnits < 0 || expectedHarvestRemainderUnits >= SculptVolumeField.FRAGMENT_MASS_UNITS
                || preRevision < 0L || preDensityFingerprint == 0L
                || preHarvestRemainderUnits < 0 || preHarvestRemainderUnits >= SculptVolumeField.FRAGMENT_MASS_UNITS) {
                throw new IllegalArgumentException("Invalid detached activation fence");
            }
            pos = pos.immutable();
        }

        /**
         * Keeps position, kind, epoch, revision, original state and the pre-detach values,
         * replacing only the removed flag, density fingerprint and remainder.
         */
        ActivationFence withFinalState(boolean finalRemoved,
                                       long finalDensityFingerprint,
                                       int finalHarvestRemainderUnits) {
            return new ActivationFence(pos, volumeKind, epoch, revision, finalRemoved,
                originalState, finalDensityFingerprint, finalHarvestRemainderUnits,
                preRevision, preDensityFingerprint, preHarvestRemainderUnits);
        }
    }

    /**
     * Returns an empty list when no credits are stored, and null for more than MAX_HARVEST_CREDITS
     * entries, an invalid entry or a decode failure; callers treat null as a reason to refuse the
     * transfer.
     */
    List<HarvestCredit> detachedHarvestCredits() {
        CompoundTag data = getDataTag();
        if (data == null || !data.contains(NBT_HARVEST_CREDITS, Tag.TAG_LIST)) return List.of();
        ListTag list = data.getList(NBT_HARVEST_CREDITS, Tag.TAG_COMPOUND);
        if (list.size() > MAX_HARVEST_CREDITS) return null;
        List<HarvestCredit> credits = new ArrayList<>(list.size());
        try {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                int units = entry.getInt("MassUnits");
                BlockState material = NbtUtils.readBlockState(
                    level().holderLookup(Registries.BLOCK), entry.getCompound("Material"));
                // Checked here so an invalid entry yields null directly; the record constructor's
                // exception would also be caught below.
                if (material == null || material.isAir() || units <= 0 || units >= SculptVolumeField.FRAGMENT_MASS_UNITS) {
                    return null;
                }
                credits.add(new HarvestCredit(material, units));
            }
        } catch (RuntimeException malformed) {
            return null;
        }
        return List.copyOf(credits);
    }

    /**
     * Returns null for a null list, too many credits or a null element, and an empty ListTag for
     * no credits, which initVolumetric then leaves out of DATA.
     */
    private static ListTag encodeHarvestCredits(List<HarvestCredit> credits) {
        if (credits == null || credits.size() > MAX_HARVEST_CREDITS) return null;
        ListTag list = new ListTag();
        for (HarvestCredit credit : credits) {
            if (credit == null) return null;
            CompoundTag entry = new CompoundTag();
            entry.put("Material", NbtUtils.writeBlockState(credit.material()));
            entry.putInt("MassUnits", credit.massUnits());
            list.add(entry);
        }
        return list;
    }

    /**
     * Touch pickup runs only on the server for a physically settled volumetric body with no
     * journal and no transfer running or already committed.
     */
    @Override
    public void playerTouch(Player player) {
        super.playerTouch(player);
        if (player == null || level().isClientSide || harvestCreditTransferInProgress
            || harvestCreditTransferCommitted || !isVolumetric() || !isVolumetricPhysicallySettled()
            || hasOwnershipJournal()) {
            return;
        }
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        if (payload == null) return;
        BlockState structuralMaterial = payload.structuralMaterial();
        // An invalid credit list cancels the pickup rather than dropping the credits.
        List<HarvestCredit> credits = detachedHarvestCredits();
        if (credits == null) return;
        // Sums credit mass with overflow checks; at the first credit whose block differs from the
        // payload material the loop stops and the plan is told the materials differ.
        int legacyRemainder = 0;
        boolean sameLegacyMaterial = true;
        try {
            for (HarvestCredit credit : credits) {
                if (credit.material().getBlock() != structuralMaterial.getBlock()) {
                    sameLegacyMaterial = false;
                    break;
                }
                legacyRemainder = Math.addExact(legacyRemainder, credit.massUnits());
            }
        } catch (ArithmeticException overflow) {
            return;
        }
        // The pickup plan decides from wake state, settled ticks, whether the material has a
        // fragment item, the masses and the occupied half extents doubled into full sizes; null
        // means no pickup.
        SculptDebrisPickupPlan.Plan plan = SculptDebrisPickupPlan.plan(
            true, true, volumetricWakePending, volumetricSupportedTicks,
            SurfaceMaterialFragment.hasCanonicalBlockItem(structuralMaterial.getBlock()),
            sameLegacyMaterial, payload.exactMassUnits(), legacyRemainder,
            payload.occupiedHalfX() * 2.0, payload.occupiedHalfY() * 2.0,
            payload.occupiedHalfZ() * 2.0);
        if (plan == null) return;
        harvestCreditTransferInProgress = true;
        try {
            // With a receipt the fragment stacks are built here and handed to the receipt journal,
            // and the transfer counts as committed only when the journal reports VERIFIED.
            if (hasQuotaReceipt() && level() instanceof ServerLevel serverLevel) {
                List<ItemStack> stacks = new ArrayList<>(plan.entityCount());
                if (plan.fullFragments() > 0) {
                    stacks.add(SurfaceMaterialFragment.create(
                        structuralMaterial, plan.fullFragments(), 0));
                }
                if (plan.partialMassUnits() > 0) {
                    stacks.add(SurfaceMaterialFragment.create(
                        structuralMaterial, 1, plan.partialMassUnits()));
                }
                harvestCreditTransferCommitted = beginReceiptRetirement(
                    serverLevel, structuralMaterial, stacks, true,
                    plan.exactMassUnits()) == SculptDetachedOwnershipJournal.ReceiptStatus.VERIFIED;
            } else {
                // Without a receipt the plan spawns replacements through spawnPickupReplacement
                // and then discards this body, and whatever replace returns becomes the committed
                // flag.
                harvestCreditTransferCommitted = SculptDebrisPickupPlan.replace(
                    plan,
                    (fragmentCount, partialMass) -> spawnPickupReplacement(
                        structuralMaterial, fragmentCount, partialMass),
                    () -> {
                        discard();
                        return isRemoved();
                    });
            }
        } finally {
            harvestCreditTransferInProgress = false;
        }
    }

    /** Spawns one fragment stack as an immediately collectable replacement. */
    private SculptDebrisPickupPlan.Spawned spawnPickupReplacement(
        BlockState material, int fragmentCount, int partialMass) {
        ItemStack expected = SurfaceMaterialFragment.create(
            material, fragmentCount, partialMass);
        return spawnReplacementStack(expected, true);
    }

    /**
     * Only a direct hit from a server player harvests; projectiles fail the direct-entity check
     * because their direct entity is not the player. On the client the result follows isPickable.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!isVolumetric()) return false;
        if (level().isClientSide) {
            return isPickable();
        }
        if (!Float.isFinite(amount) || source == null
            || !(source.getEntity() instanceof ServerPlayer player)
            || source.getDirectEntity() != player) {
            return false;
        }
        return harvestVolumetricWithTool(player);
    }

    /**
     * Suspended bodies are never pickable; otherwise the suspension policy decides from render
     * activity, sleep and quarantine.
     */
    @Override
    public boolean isPickable() {
        return !isVolumetricSuspended() && SculptDebrisSuspensionPolicy.pickable(
            isVolumetricRenderActive(), false, isVolumetricSleeping(),
            invalidVolumeQuarantined);
    }

    /**
     * Harvests in two phases: checks and a density ray hit before the permission query, then a
     * full re-check after it, because the query may change the world, the player or this entity.
     * Each accepted call advances harvest work once, and only completed work turns into drops,
     * through the receipt journal or direct replacement.
     */
    private boolean harvestVolumetricWithTool(ServerPlayer player) {
        if (player == null || player.isSpectator() || !player.isAlive()
            || player.level() != level() || harvestCreditTransferInProgress
            || harvestCreditTransferCommitted || !isPickable()
            || hasOwnershipJournal() || !(level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        if (payload == null) return false;
        BlockState material = payload.structuralMaterial();
        ItemStack tool = player.getMainHandItem();
        // The held tool must be enabled for the world's features and able to harvest this
        // material.
        if (!tool.isItemEnabled(level().enabledFeatures())
            || !SurfaceExcavationService.canHarvestMass(tool, material, player.isCreative())) {
            return false;
        }
        HarvestMass harvestMass = harvestMass(payload, material);
        if (harvestMass == null) return false;
        long payloadHash = payload.contentHash();
        long payloadRevision = payload.revision();
        // The work key binds progress to this exact payload hash, revision, mass and credit mass.
        long workKey = SculptDebrisHarvestWork.key(payloadHash, payloadRevision,
            payload.exactMassUnits(), harvestMass.legacyRemainderMass);
        // A hit that comes too soon returns false without advancing work.
        if (!SculptDebrisHarvestWork.cooldownReady(harvestWork, workKey, serverLevel.getGameTime())) {
            return false;
        }
        // The look ray must hit solid density within reach, and no block collider may lie between
        // the eye and the hit point.
        SculptDebrisDensityRaycast.Hit initialHit = traceDensityHit(player, payload);
        if (initialHit == null || isBlockOccluded(player, initialHit)) return false;
        // The snapshot lets the held tool's count and components be compared after the permission
        // query.
        ItemStack toolSnapshot = tool.copy();
        BlockPos permissionPos = initialHit.permissionBlock();
        harvestCreditTransferInProgress = true;
        try {
            boolean permitted;
            try {
                permitted = SurfaceExcavationService.mayExcavate(
                    serverLevel, player, permissionPos, material, tool);
            } catch (RuntimeException permissionFailure) {
                return false;
            }
            // The permission query may run foreign code; re-validate everything it could change.
            if (!permitted || isRemoved() || serverLevel.getEntity(getId()) != this
                || !isVolumetricRenderActive() || !isVolumetricSleeping() || player.level() != serverLevel
                || player.isRemoved() || !player.isAlive()
                || player.getMainHandItem().getCount() != toolSnapshot.getCount()
                || !ItemStack.isSameItemSameComponents(player.getMainHandItem(), toolSnapshot)) {
                return false;
            }
            // The payload is read again and must keep its hash, revision and material block after
            // the query.
            payload = getVolumetricPayload();
            if (payload == null || payload.contentHash() != payloadHash
                || payload.revision() != payloadRevision
                || payload.structuralMaterial().getBlock() != material.getBlock()) {
                return false;
            }
            HarvestMass revalidatedMass = harvestMass(payload, material);
            if (revalidatedMass == null
                || revalidatedMass.legacyRemainderMass != harvestMass.legacyRemainderMass) {
                return false;
            }
            // A second ray must hit the same permission block, and the tool now held must still
            // harvest the material.
            SculptDebrisDensityRaycast.Hit finalHit = traceDensityHit(player, payload);
            if (finalHit == null || isBlockOccluded(player, finalHit)
                || !permissionPos.equals(finalHit.permissionBlock())
                || !SurfaceExcavationService.canHarvestMass(
                    player.getMainHandItem(), material, player.isCreative())) {
                return false;
            }
            // Hardness is taken at the permission block and tool speed from the player; both feed
            // the work advance.
            float hardness = material.getDestroySpeed(serverLevel, finalHit.permissionBlock());
            float toolSpeed = player.getDestroySpeed(material);
            // Kept so that completed work which cannot commit can be stored with the durability
            // charged before this hit.
            SculptDebrisHarvestWork.State workBeforeAdvance = harvestWork;
            SculptDebrisHarvestWork.Advance advance = SculptDebrisHarvestWork.advance(true,
                isVolumetricSleeping(), true, true, true, harvestWork, workKey,
                revalidatedMass.totalMass, hardness, toolSpeed, serverLevel.getGameTime());
            if (!advance.accepted()) return false;
            // Complete work must produce a plan whose exact mass equals the credited total, or
            // nothing is dropped.
            if (advance.complete()) {
                SculptDebrisToolHarvestPlan.Plan plan = SculptDebrisToolHarvestPlan.plan(true,
                    SurfaceMaterialFragment.hasCanonicalBlockItem(material.getBlock()),
                    true, payload.exactMassUnits(), revalidatedMass.legacyRemainderMass);
                if (plan == null || plan.exactMassUnits() != revalidatedMass.totalMass) return false;
                // With a receipt the drop stacks are built first, and any empty stack aborts
                // before the journal sees them.
                if (hasQuotaReceipt()) {
                    List<ItemStack> stacks = new ArrayList<>(plan.drops().size());
                    for (SculptDebrisToolHarvestPlan.Drop drop : plan.drops()) {
                        ItemStack stack = toolHarvestStack(material, drop);
                        if (stack == null || stack.isEmpty()) return false;
                        stacks.add(stack);
                    }
                    SculptDetachedOwnershipJournal.ReceiptStatus status = beginReceiptRetirement(
                        serverLevel, material, stacks, false, plan.exactMassUnits());
                    // Without a durable terminal decision the body stays and the completed work
                    // is kept for a later attempt.
                    if (!status.ownsDurableTerminalDecision()) {
                        harvestWork = deferredCompletedHarvestWork(
                            workBeforeAdvance, advance, workKey, serverLevel.getGameTime());
                        return false;
                    }
                    harvestCreditTransferCommitted = status.ownsDurableTerminalDecision();
                } else {
                    // Without a receipt the plan spawns drops and discards this body; a failed
                    // replace keeps the completed work for a later attempt.
                    if (!SculptDebrisToolHarvestPlan.replace(plan,
                        drop -> spawnToolHarvestReplacement(material, drop),
                        () -> {
                            discard();
                            return isRemoved();
                        })) {
                        harvestWork = deferredCompletedHarvestWork(
                            workBeforeAdvance, advance, workKey, serverLevel.getGameTime());
                        return false;
                    }
                    harvestCreditTransferCommitted = true;
                }
            }
            // Progress, sound, durability and the skill award apply to every accepted hit,
            // completed or not.
            harvestWork = advance.state();
            playHarvestFeedback(serverLevel, player, material, advance.complete());
            // Durability is charged on the item held now, by the amount the advance computed.
            if (advance.durabilityToCharge() > 0) {
                player.getMainHandItem().hurtAndBreak(advance.durabilityToCharge(), player,
                    EquipmentSlot.MAINHAND);
            }
            // Each accepted hit awards 4 digging points.
            SurfaceNetSkillStats.award(player, SurfaceNetSkillStats.Skill.DIGGING, 4);
            return true;
        } finally {
            harvestCreditTransferInProgress = false;
        }
    }

    /**
     * Sums credit mass and adds it to the payload mass: a payload of 300 units with credits of 20
     * and 15 gives legacy 35 and total 335. Returns null on a credit of another block, an invalid
     * credit list or overflow.
     */
    private HarvestMass harvestMass(SculptDetachedVolumePayload payload, BlockState material) {
        List<HarvestCredit> credits = detachedHarvestCredits();
        if (payload == null || material == null || credits == null) return null;
        int legacy = 0;
        try {
            for (HarvestCredit credit : credits) {
                if (credit.material().getBlock() != material.getBlock()) return null;
                legacy = Math.addExact(legacy, credit.massUnits());
            }
            return new HarvestMass(legacy,
                Math.addExact(payload.exactMassUnits(), legacy));
        } catch (ArithmeticException overflow) {
            return null;
        }
    }

    /**
     * The trace samples the payload's density placed at the entity position and synced angles;
     * reach gets 0.001 added so a hit at exactly the interaction range still counts.
     */
    private SculptDebrisDensityRaycast.Hit traceDensityHit(
        ServerPlayer player, SculptDetachedVolumePayload payload) {
        Vec3 eye = player.getEyePosition(1f);
        Vec3 look = player.getLookAngle();
        double reach = player.entityInteractionRange() + 0.001;
        return SculptDebrisDensityRaycast.trace(payload::sampleTrilinearLocal,
            payload.occupiedCenterX(), payload.occupiedCenterY(), payload.occupiedCenterZ(),
            getX(), getY(), getZ(), getRotX(), getRotY(), getRotZ(),
            eye.x, eye.y, eye.z, look.x, look.y, look.z, reach);
    }

    /**
     * Occlusion uses block collider shapes and ignores fluids.
     */
    private boolean isBlockOccluded(
        ServerPlayer player, SculptDebrisDensityRaycast.Hit debrisHit) {
        Vec3 eye = player.getEyePosition(1f);
        Vec3 end = new Vec3(debrisHit.worldX(), debrisHit.worldY(), debrisHit.worldZ());
        BlockHitResult result;
        try {
            result = level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        } catch (RuntimeException failure) {
            // A failed clip counts as occluded.
            return true;
        }
        // Blocked only when the clip stops nearer than the debris point by more than 1e-6 in
        // squared distance, so a block hit right at the debris point does not count.
        return result != null && result.getType() != HitResult.Type.MISS
            && eye.distanceToSqr(result.getLocation()) + 1.0e-6 < eye.distanceToSqr(end);
    }

    /**
     * The hit sound pitch varies from 0.92 to 1.04, and the break sound, played only on
     * completion, from 0.96 to 1.04.
     */
    private void playHarvestFeedback(ServerLevel level, ServerPlayer player,
                                     BlockState material, boolean complete) {
        try {
            SoundType sounds = material.getSoundType(level, blockPosition(), player);
            level.playSound(null, getX(), getY(), getZ(), sounds.getHitSound(), SoundSource.BLOCKS,
                0.55f, 0.92f + random.nextFloat() * 0.12f);
            if (complete) {
                level.playSound(null, getX(), getY(), getZ(), sounds.getBreakSound(),
                    SoundSource.BLOCKS, 0.85f, 0.96f + random.nextFloat() * 0.08f);
            }
        } catch (RuntimeException ignored) {
            // Sound failures do not affect the harvest.
        }
    }

    private SculptDebrisToolHarvestPlan.Spawned spawnToolHarvestReplacement(
        BlockState material, SculptDebrisToolHarvestPlan.Drop drop) {
        ItemStack expected = toolHarvestStack(material, drop);
        return spawnReplacementStack(expected, false);
    }

    /**
     * Maps a plan drop to its item: whole blocks, a material bundle, or a fragment stack carrying
     * the partial mass; null inputs give an empty stack.
     */
    private static ItemStack toolHarvestStack(
        BlockState material, SculptDebrisToolHarvestPlan.Drop drop) {
        if (material == null || drop == null) return ItemStack.EMPTY;
        return switch (drop.kind()) {
            case BLOCK -> new ItemStack(material.getBlock(), drop.count());
            case BUNDLE -> SurfaceMaterialBundle.create(material.getBlock(), drop.count());
            case FRAGMENT -> SurfaceMaterialFragment.create(
                material, drop.count(), drop.partialMassUnits());
        };
    }

    /**
     * Checks that the live receipt still lists this body with the payload's mass and quad weight,
     * builds replacement item images, and asks the journal to begin retirement; any failure before
     * that returns REJECTED.
     */
    private SculptDetachedOwnershipJournal.ReceiptStatus beginReceiptRetirement(
        ServerLevel level,
        BlockState material,
        List<ItemStack> stacks,
        boolean immediatePickup,
        int exactOutputMassUnits
    ) {
        if (level == null || material == null || stacks == null || stacks.isEmpty()
            || exactOutputMassUnits <= 0 || !hasQuotaReceipt()) {
            return SculptDetachedOwnershipJournal.ReceiptStatus.REJECTED;
        }
        var receipt = SculptDetachedOwnershipJournal.receipt(level, quotaReceiptTransaction);
        var child = receipt == null ? null : receipt.child(getUUID());
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        if (receipt == null || !receipt.live() || child == null || payload == null
            || child.exactMassUnits() != payload.exactMassUnits()
            || child.surfaceQuadWeight() != payload.surfaceQuadCount()) {
            return SculptDetachedOwnershipJournal.ReceiptStatus.REJECTED;
        }
        // Replacement images are made from the stacks under this receipt's transaction and
        // generation; null means they could not be built.
        List<SculptDetachedQuotaReceipt.Replacement> replacements =
            SculptDetachedRetiringItems.createReplacementImages(
            level, this, receipt.transactionId(), receipt.generation(), stacks,
            immediatePickup);
        if (replacements == null) {
            return SculptDetachedOwnershipJournal.ReceiptStatus.REJECTED;
        }
        SculptDetachedQuotaReceipt.Retirement retirement;
        try {
            // The retirement records this body's UUID and current chunk, the payload mass and
            // quads, the exact output mass and the material; a constructor that throws on
            // malformed input maps to REJECTED.
            retirement = new SculptDetachedQuotaReceipt.Retirement(getUUID(),
                new ChunkPos(blockPosition()), immediatePickup,
                payload.exactMassUnits(), payload.surfaceQuadCount(),
                exactOutputMassUnits,
                NbtUtils.writeBlockState(material),
                replacements);
        } catch (RuntimeException malformed) {
            return SculptDetachedOwnershipJournal.ReceiptStatus.REJECTED;
        }
        return SculptDetachedOwnershipJournal.beginRetirement(
            level, this, retirement);
    }

    /**
     * Spawns a copy of the expected stack at the entity position; immediate pickup gets no motion
     * and no delay, otherwise a random horizontal push within ±0.03, an upward 0.08 and the
     * default delay.
     */
    private SpawnedReplacement spawnReplacementStack(
        ItemStack expected, boolean immediatePickup) {
        if (expected == null || expected.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(
            level(), getX(), getY(), getZ(), expected.copy());
        if (immediatePickup) {
            item.setDeltaMovement(Vec3.ZERO);
            item.setNoPickUpDelay();
        } else {
            item.setDeltaMovement(
                (random.nextDouble() - 0.5) * 0.06,
                0.08,
                (random.nextDouble() - 0.5) * 0.06);
            item.setDefaultPickUpDelay();
        }
        boolean added;
        try {
            // A spawn that throws discards the item and reports null, meaning no replacement.
            added = level().addFreshEntity(item);
        } catch (RuntimeException exception) {
            item.discard();
            return null;
        }
        ItemStack actual = item.getItem();
        ChunkPos sourceChunk = new ChunkPos(blockPosition());
        ChunkPos replacementChunk = new ChunkPos(item.blockPosition());
        // Exact means the spawned stack still has the expected count and components and stands in
        // the source chunk; acceptedSpawn combines this with whether the spawn was added and is
        // still present.
        boolean exact = actual.getCount() == expected.getCount()
            && ItemStack.isSameItemSameComponents(actual, expected)
            && sourceChunk.equals(replacementChunk);
        boolean accepted = PendingFragmentDeliveryService.acceptedSpawn(
            added, item.isRemoved(), exact);
        return new SpawnedReplacement(item, accepted);
    }

    /**
     * Credit mass and its sum with the payload mass, both in mass units.
     */
    private record HarvestMass(int legacyRemainderMass, int totalMass) {}

    /**
     * Records completed work that could not be committed, keeping the durability already charged
     * only when it belongs to the same work key.
     */
    private static SculptDebrisHarvestWork.State deferredCompletedHarvestWork(
        SculptDebrisHarvestWork.State before,
        SculptDebrisHarvestWork.Advance advance,
        long workKey,
        long gameTime) {
        // Durability already charged carries over only when the previous state has the same work
        // key: a previous state for this key with 3 charged keeps 3, while one from another
        // payload starts at 0.
        int charged = before != null && before.payloadKey() == workKey
            ? before.durabilityCharged() : 0;
        return new SculptDebrisHarvestWork.State(
            workKey, advance.state().workUnits(), gameTime, charged);
    }

    /**
     * Plan result wrapper; discard removes the spawned item only if it is still present, so a
     * second discard does nothing.
     */
    private static final class SpawnedReplacement
        implements SculptDebrisPickupPlan.Spawned,
                   SculptDebrisToolHarvestPlan.Spawned {
        private final ItemEntity item;
        private final boolean accepted;

        private SpawnedReplacement(ItemEntity item, boolean accepted) {
            this.item = item;
            this.accepted = accepted;
        }

        @Override
        public boolean accepted() {
            return accepted;
        }

        @Override
        public void discard() {
            if (!item.isRemoved()) {
                item.discard();
            }
        }
    }

    /**
     * Fence list for DATA, capped at MAX_HARVEST_CREDITS entries; null for a null list, too many
     * fences or a null element.
     */
    private static ListTag encodeActivationFences(List<ActivationFence> fences) {
        if (fences == null || fences.size() > MAX_HARVEST_CREDITS) return null;
        ListTag list = new ListTag();
        for (ActivationFence fence : fences) {
            if (fence == null) return null;
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", fence.pos().asLong());
            entry.putByte("Kind", fence.volumeKind());
            entry.putLong("Epoch", fence.epoch());
            entry.putLong("Revision", fence.revision());
            entry.putBoolean("Removed", fence.removed());
            entry.put("OriginalState", NbtUtils.writeBlockState(fence.originalState()));
            entry.putLong("DensityFingerprint", fence.densityFingerprint());
            entry.putInt("ExpectedHarvestRemainder", fence.expectedHarvestRemainderUnits());
            entry.putLong("PreRevision", fence.preRevision());
            entry.putLong("PreDensityFingerprint", fence.preDensityFingerprint());
            entry.putInt("PreHarvestRemainder", fence.preHarvestRemainderUnits());
            list.add(entry);
        }
        return list;
    }

    /**
     * Decodes once and caches; an invalid list stays remembered as null until DATA changes, so
     * callers read null as invalid and an empty list as no fences.
     */
    private List<ActivationFence> activationFences() {
        List<ActivationFence> cached = cachedActivationFences;
        if (cached != null || cachedActivationFencesInvalid) return cached;
        CompoundTag data = getDataTag();
        if (data == null || !data.contains(NBT_ACTIVATION_FENCES, Tag.TAG_LIST)) {
            cachedActivationFences = List.of();
            return cachedActivationFences;
        }
        ListTag list = data.getList(NBT_ACTIVATION_FENCES, Tag.TAG_COMPOUND);
        if (list.size() > MAX_HARVEST_CREDITS) {
            cachedActivationFencesInvalid = true;
            return null;
        }
        List<ActivationFence> decoded = new ArrayList<>(list.size());
        try {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                // An entry without the fingerprint and pre-detach keys rejects the whole list
                // rather than being skipped.
                if (!entry.contains("DensityFingerprint", Tag.TAG_LONG)
                    || !entry.contains("ExpectedHarvestRemainder", Tag.TAG_INT)
                    || !entry.contains("PreRevision", Tag.TAG_LONG)
                    || !entry.contains("PreDensityFingerprint", Tag.TAG_LONG)
                    || !entry.contains("PreHarvestRemainder", Tag.TAG_INT)) {
                    throw new IllegalArgumentException("Activation fence lacks density fingerprint");
                }
                BlockState originalState = NbtUtils.readBlockState(
                    level().holderLookup(Registries.BLOCK), entry.getCompound("OriginalState"));
                decoded.add(new ActivationFence(
                    BlockPos.of(entry.getLong("Pos")),
                    entry.getByte("Kind"),
                    entry.getLong("Epoch"),
                    entry.getLong("Revision"),
                    entry.getBoolean("Removed"),
                    originalState,
                    entry.getLong("DensityFingerprint"),
                    entry.getInt("ExpectedHarvestRemainder"),
                    entry.getLong("PreRevision"),
                    entry.getLong("PreDensityFingerprint"),
                    entry.getInt("PreHarvestRemainder")));
            }
        } catch (RuntimeException exception) {
            cachedActivationFencesInvalid = true;
            return null;
        }
        cachedActivationFences = List.copyOf(decoded);
        return cachedActivationFences;
    }

    /** Server-side activation fences, or null when none are recorded or they are invalid. */
    List<ActivationFence> serverActivationFencesForRecovery() {
        // Null instead of an empty list, so callers only ever receive a non-empty valid list.
        if (level().isClientSide || !isVolumetric()) return null;
        List<ActivationFence> fences = activationFences();
        return fences == null || fences.isEmpty() ? null : fences;
    }

    /**
     * The presence of the volume compound alone makes a body volumetric, whether or not it
     * decodes.
     */
    public boolean isVolumetric() {
        CompoundTag tag = getDataTag();
        return tag != null && tag.contains(NBT_DETACHED_VOLUME, Tag.TAG_COMPOUND);
    }

    /**
     * Reuses the cached payload while the stored VolumeRevision matches; a failed decode is cached
     * as null for that revision, and a DATA update clears the cache.
     */
    public SculptDetachedVolumePayload getVolumetricPayload() {
        if (!isVolumetric()) return null;
        CompoundTag volumeTag = getDataTag().getCompound(NBT_DETACHED_VOLUME);
        long revision = volumeTag.getLong("VolumeRevision");
        SculptDetachedVolumePayload cached = cachedVolumePayload;
        if (cachedVolumeInvalid && cachedVolumeRevision == revision) return null;
        if (cached != null && cachedVolumeRevision == revision && cachedVolumeHash == cached.contentHash()) {
            return cached;
        }
        cached = SculptDetachedVolumePayload.fromTag(volumeTag,
            level().holderLookup(Registries.BLOCK)).orElse(null);
        this.cachedVolumePayload = cached;
        this.cachedVolumeRevision = cached == null ? revision : cached.revision();
        this.cachedVolumeHash = cached == null ? Long.MIN_VALUE : cached.contentHash();
        this.cachedVolumeInvalid = cached == null;
        return cached;
    }

    /**
     * Zero when no payload decodes; otherwise the content hash XORed with the revision rotated
     * left by 23 bits.
     */
    public long volumetricCacheKey() {
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        return payload == null ? 0L : payload.contentHash() ^ Long.rotateLeft(payload.revision(), 23);
    }

    /**
     * Suspension overrides the raw flag, so a suspended body never counts as sleeping.
     */
    public boolean isVolumetricSleeping() {
        return SculptDebrisSuspensionPolicy.trueSleeping(isVolumetric(),
            entityData.get(VOLUME_SLEEPING), isVolumetricSuspended());
    }

    public boolean isVolumetricSuspended() {
        return isVolumetric() && entityData.get(VOLUME_SUSPENDED);
    }

    /**
     * True when the body sleeps with a settled rigid state and is neither suspended, waiting for a
     * wake, nor quarantined.
     */
    public boolean isVolumetricPhysicallySettled() {
        return isVolumetricSleeping() && rigidMotion != null && rigidMotion.sleeping
            && !isVolumetricSuspended() && !volumetricWakePending
            && !invalidVolumeQuarantined;
    }

    /**
     * Exact support is offered only by a fully settled body.
     */
    public boolean hasExactVolumetricObbSupport() {
        return isVolumetricPhysicallySettled();
    }

    /**
     * Applies on the server to an active body that is not sleeping; a suspended body counts as not
     * sleeping here.
     */
    public boolean requiresExactSurfaceNetCollision() {
        return !level().isClientSide && isVolumetric() && entityData.get(VOLUME_ACTIVE)
            && !isVolumetricSleeping();
    }

    /**
     * On the server activity alone decides; on the client every activation fence must also match
     * its source, an invalid fence list blocks rendering, and a full match is latched.
     */
    public boolean isVolumetricRenderActive() {
        if (!isVolumetric() || !entityData.get(VOLUME_ACTIVE)) return false;
        if (level().isClientSide && !clientActivationFenceSatisfied) {
            List<ActivationFence> fences = activationFences();
            if (fences == null) return false;
            if (fences.isEmpty()) return true;
            for (ActivationFence fence : fences) {
                if (!activationFenceSatisfied(fence)) return false;
            }
            // Cache the positive result so later checks skip the fences.
            clientActivationFenceSatisfied = true;
        }
        return true;
    }

    public boolean isVolumetricVisible() {
        if (isVolumetricSuspended()) return false;
        // Keeps a just-revealed body hidden for the tick it was revealed on.
        if (level().isClientSide && tickCount < clientVolumeRevealNotBeforeTick) return false;
        return isVolumetricRenderActive();
    }

    /**
     * An unloaded source chunk is left to the fence policy, and a fence for a removed source is
     * met by air; otherwise the block entity must be of the fence's kind and show the fence's
     * post-detach state.
     */
    private boolean activationFenceSatisfied(ActivationFence fence) {
        if (!level().hasChunkAt(fence.pos())) {
            return SculptDetachedActivationFencePolicy.sourceReady(false, false);
        }
        if (fence.removed() && level().getBlockState(fence.pos()).isAir()) return true;
        BlockEntity blockEntity = level().getBlockEntity(fence.pos());
        SculptVolumeField field;
        BlockState originalState;
        long epoch;
        // Kind 0 needs a sculpted block entity and kind 1 a shovel-sculpted one that is not a snow
        // overlay; any other block entity fails the fence.
        if (fence.volumeKind() == 0 && blockEntity instanceof SculptedBlockEntity sculpted) {
            field = sculpted.getSculptVolume();
            originalState = sculpted.getOriginalState();
            epoch = sculpted.getVolumeEpoch();
        } else if (fence.volumeKind() == 1
            && blockEntity instanceof ShovelSculptedBlockEntity shovel
            && !shovel.isSnowOverlay()) {
            field = shovel.getSculptVolume();
            originalState = shovel.getOriginalState();
            epoch = shovel.getVolumeEpoch();
        } else {
            return false;
        }
        // The source must show the fence's post-detach state at the same epoch.
        boolean exactPostState = field != null && originalState != null
            && originalState.equals(fence.originalState())
            && epoch == fence.epoch() && field.revision() >= fence.revision()
            && field.densityFingerprint() == fence.densityFingerprint();
        return SculptDetachedActivationFencePolicy.sourceReady(true, exactPostState);
    }

    /** Discards an inactive volumetric body on the server. */
    boolean discardUncommittedDormant() {
        if (level().isClientSide || isRemoved() || !isVolumetric()
            || entityData.get(VOLUME_ACTIVE)) {
            return false;
        }
        discard();
        return isRemoved();
    }

    /**
     * Activates a dormant body once it holds a moving token. If motion does not start, the body is
     * returned to the dormant state and the token released.
     */
    boolean activateDormantVolumetric() {
        // A bound journal must be committed first, and an already active body reports success
        // without taking a token.
        if (level().isClientSide || isRemoved() || !isVolumetric()) return false;
        if (hasOwnershipJournal() && !ownershipJournalCommitted) return false;
        if (entityData.get(VOLUME_ACTIVE)) return true;
        // The token is taken before any state changes; if motion does not start, the finally puts
        // the body back to dormant and releases it.
        if (!SculptDetachedMovingBudget.ensureInitialMovingToken(this)) return false;
        boolean activated = false;
        try {
            // All wake, tick and flag values come from the suspension policy's initial activation
            // state.
            SculptDebrisSuspensionPolicy.InitialActivationState initial =
                SculptDebrisSuspensionPolicy.initialActivationState();
            volumetricWakePending = initial.wakePending();
            volumetricWakeNotBefore = initial.wakeNotBefore();
            volumetricUnresolvedTicks = initial.unresolvedTicks();
            volumetricSupportedTicks = initial.supportedTicks();
            volumetricStopDiagnosed = initial.stopDiagnosed();
            entityData.set(VOLUME_SLEEPING, initial.rawSleeping());
            setVolumetricSuspended(initial.suspended());
            entityData.set(VOLUME_ACTIVE, initial.active());
            noPhysics = false;
            // A sleeping rigid state is replaced by an awake one at the current pose; delta
            // movement is then the difference between the current and previous rigid positions.
            if (rigidMotion != null) {
                if (rigidMotion.sleeping) {
                    rigidMotion = awakeVolumeMotionAtCurrentPose();
                }
                setDeltaMovement(new Vec3(
                    rigidMotion.x - rigidMotion.previousX,
                    rigidMotion.y - rigidMotion.previousY,
                    rigidMotion.z - rigidMotion.previousZ));
            }
            // Activation succeeds only if the suspension policy reports motion running afterwards.
            activated = isVolumetricMotionRunning();
            return activated;
        } finally {
            // The rollback also runs when an exception escapes, and the token release sits in an
            // inner finally so it happens even if a rollback step throws.
            if (!activated) {
                try {
                    entityData.set(VOLUME_ACTIVE, false);
                    setVolumetricSuspended(true);
                    noPhysics = true;
                    setDeltaMovement(Vec3.ZERO);
                } finally {
                    SculptDetachedMovingBudget.releaseMovingToken(this);
                }
            }
        }
    }

    /** Requests a wake for a sleeping body through the moving budget. */
    public boolean wakeVolumetric() {
        // Returns whether motion is running after registration, not whether a wake was queued.
        if (!canRequestVolumetricWake()) return false;
        markVolumetricWakePending();
        SculptDetachedMovingBudget.register(this);
        return isVolumetricMotionRunning();
    }

    boolean canRequestVolumetricWake() {
        return canParticipateInVolumetricWake() && isVolumetricSleeping();
    }

    /** Like {@link #canRequestVolumetricWake()}, but also accepts a wake that is already pending. */
    boolean canQueueVolumetricWake() {
        // Accepts a body that is sleeping or already waiting for a wake.
        return canParticipateInVolumetricWake() && (isVolumetricSleeping() || volumetricWakePending);
    }

    /**
     * Only live, server-side, render-active, unquarantined bodies with a decodable payload take
     * part in waking.
     */
    private boolean canParticipateInVolumetricWake() {
        return !level().isClientSide && !isRemoved() && isVolumetricRenderActive()
            && !invalidVolumeQuarantined && getVolumetricPayload() != null;
    }

    boolean isVolumetricWakePending() {
        return volumetricWakePending;
    }

    /** Marks a wake as pending and suspends the body until the budget grants motion. */
    void markVolumetricWakePending() {
        // Proceeds for a sleeping body that can request a wake, or for one whose wake is already
        // pending and that can still take part; repeat calls on a pending body re-apply the
        // suspended state.
        if (!canRequestVolumetricWake()
            && (!volumetricWakePending || !canParticipateInVolumetricWake())) return;
        // An awake rigid state at the current pose replaces a sleeping or missing one, so the next
        // step starts from rest.
        if (rigidMotion == null || rigidMotion.sleeping) {
            rigidMotion = awakeVolumeMotionAtCurrentPose();
        }
        volumetricWakePending = true;
        volumetricSupportedTicks = 0;
        setVolumetricSuspended(true);
        setDeltaMovement(Vec3.ZERO);
    }

    /** Keeps the wake pending and the body suspended while no moving token is available. */
    void deferVolumetricWakeForBudget() {
        // Unlike markVolumetricWakePending it skips the eligibility checks, so the budget can
        // defer any live volumetric body.
        if (level().isClientSide || !isVolumetric() || isRemoved()) return;
        if (rigidMotion == null || rigidMotion.sleeping) {
            rigidMotion = awakeVolumeMotionAtCurrentPose();
        }
        volumetricWakePending = true;
        volumetricSupportedTicks = 0;
        setVolumetricSuspended(true);
        setDeltaMovement(Vec3.ZERO);
    }

    /** Quarantines a body whose pending wake cannot be budgeted, dropping the pending wake. */
    void quarantineUnbudgetedVolumetricWake() {
        // Also clears the back-off time and pending wake, so the body stays suspended until a DATA
        // change lifts the quarantine.
        if (level().isClientSide || !isVolumetric()) return;
        invalidVolumeQuarantined = true;
        volumetricWakePending = false;
        volumetricWakeNotBefore = 0L;
        volumetricSupportedTicks = 0;
        setVolumetricSuspended(true);
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Consumes a pending wake once its back-off has passed. The body stays suspended until motion
     * reaches a clear pose.
     */
    boolean wakeVolumetricWithBudgetToken() {
        // Fails until the back-off in volumetricWakeNotBefore has passed; the body stays suspended
        // afterwards, and tickVolumetric reveals it once a committed pose probes clear.
        if (!canQueueVolumetricWake() || !volumetricWakePending) return false;
        if (level() instanceof ServerLevel serverLevel
            && serverLevel.getGameTime() < volumetricWakeNotBefore) return false;
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        if (payload == null) return false;
        if (rigidMotion == null || rigidMotion.sleeping) {
            rigidMotion = awakeVolumeMotionAtCurrentPose();
        }
        volumetricWakePending = false;
        volumetricWakeNotBefore = 0L;
        volumetricUnresolvedTicks = 0;
        volumetricSupportedTicks = 0;
        setVolumetricSuspended(true);
        setDeltaMovement(Vec3.ZERO);
        return true;
    }

    /**
     * Combines the active and raw sleep flags with the wake and quarantine state through the
     * suspension policy.
     */
    boolean isVolumetricMotionRunning() {
        return isVolumetric() && SculptDebrisSuspensionPolicy.motionRunning(
            entityData.get(VOLUME_ACTIVE), entityData.get(VOLUME_SLEEPING),
            volumetricWakePending, invalidVolumeQuarantined);
    }

    /**
     * Position equals previous position and angular velocity is zero, so the state starts at rest
     * with zero stable ticks and not sleeping.
     */
    private SculptDebrisRigidMotion.State awakeVolumeMotionAtCurrentPose() {
        return new SculptDebrisRigidMotion.State(getX(), getY(), getZ(), getX(), getY(), getZ(),
            entityData.get(VOLUME_ANGLE_X), entityData.get(VOLUME_ANGLE_Y),
            entityData.get(VOLUME_ANGLE_Z), 0.0, 0.0, 0.0, 0, false);
    }

    /**
     * Suspending also hides the body and clears the raw sleep flag; unsuspending shows it only
     * when it is active and not quarantined.
     */
    private void setVolumetricSuspended(boolean suspended) {
        entityData.set(VOLUME_SUSPENDED, suspended);
        if (suspended) {
            // Replace a sleeping rigid state with a static awake one at the current pose.
            if (!level().isClientSide && rigidMotion != null && rigidMotion.sleeping) {
                rigidMotion = awakeVolumeMotionAtCurrentPose();
            }
            // A suspended body never reports sleeping.
            entityData.set(VOLUME_SLEEPING, false);
            setInvisible(true);
        } else {
            boolean visible = entityData.get(VOLUME_ACTIVE) && !invalidVolumeQuarantined;
            setInvisible(!visible);
        }
    }

    /** Records that this body owns the given quota weight. */
    void claimPersistentVolumetricQuota(int surfaceQuadWeight) {
        // Throws when the claim is not allowed, so a quota caller learns of a topology mismatch at
        // once.
        if (!canClaimPersistentVolumetricQuota(surfaceQuadWeight)) {
            throw new IllegalStateException("Detached quota weight does not match payload topology");
        }
        volumetricQuotaOwned = true;
        volumetricQuotaSurfaceQuads = surfaceQuadWeight;
    }

    /**
     * True on the server when no quota is owned yet and the payload's surface quad count equals the
     * requested weight.
     */
    boolean canClaimPersistentVolumetricQuota(int surfaceQuadWeight) {
        // The weight must be 1 to 16384 and equal the payload's surface quad count, and the body
        // may not already own quota.
        if (level().isClientSide || !isVolumetric() || isRemoved()
            || volumetricQuotaOwned) {
            return false;
        }
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        return payload != null
            && surfaceQuadWeight > 0 && surfaceQuadWeight <= 16384
            && payload.surfaceQuadCount() == surfaceQuadWeight;
    }

    /**
     * Face normal times 0.1 plus up to ±0.025 of jitter horizontally, and 0.15 to 0.25 upward: a
     * NORTH face gives z near -0.1 and x within ±0.025. Spin is up to ±0.15 per axis.
     */
    private void initVelocity(Direction face) {
        float[] faceNormal = getFaceNormal(face);
        this.velocity = new Vec3(
            faceNormal[0] * 0.1 + (random.nextFloat() - 0.5) * 0.05,
            0.15 + random.nextFloat() * 0.1,
            faceNormal[2] * 0.1 + (random.nextFloat() - 0.5) * 0.05
        );
        this.angularVelocity = new Vec3(
            (random.nextFloat() - 0.5) * 0.3,
            (random.nextFloat() - 0.5) * 0.3,
            (random.nextFloat() - 0.5) * 0.3
        );
    }

    private float[] getFaceNormal(Direction face) {
        return new float[]{face.getStepX(), face.getStepY(), face.getStepZ()};
    }

    public CompoundTag getDataTag() { return this.entityData.get(DATA); }
    public int getAgeTicks() { return this.entityData.get(AGE); }

    /**
     * Volumetric bodies report the synced angles, legacy flakes their local spin.
     */
    public float getRotX() { return isVolumetric() ? entityData.get(VOLUME_ANGLE_X) : rotX; }
    public float getRotY() { return isVolumetric() ? entityData.get(VOLUME_ANGLE_Y) : rotY; }
    public float getRotZ() { return isVolumetric() ? entityData.get(VOLUME_ANGLE_Z) : rotZ; }
    /**
     * Partial-tick angles interpolate only on the client after an update has arrived; otherwise
     * they equal the plain getters.
     */
    public float getRotX(float partialTick) {
        return interpolatedVolumeAngle(previousVolumeAngleX, clientVolumeAngleX,
            getRotX(), partialTick, clientVolumeAngleXUpdateTick, clientVolumeAngleXPrimed);
    }
    public float getRotY(float partialTick) {
        return interpolatedVolumeAngle(previousVolumeAngleY, clientVolumeAngleY,
            getRotY(), partialTick, clientVolumeAngleYUpdateTick, clientVolumeAngleYPrimed);
    }
    public float getRotZ(float partialTick) {
        return interpolatedVolumeAngle(previousVolumeAngleZ, clientVolumeAngleZ,
            getRotZ(), partialTick, clientVolumeAngleZUpdateTick, clientVolumeAngleZPrimed);
    }
    /**
     * Without a Size key the size is 0.1; volumetric bounds come from the payload instead.
     */
    public float getSize() {
        CompoundTag tag = getDataTag();
        return tag.contains("Size") ? tag.getFloat("Size") : 0.1f;
    }

    /**
     * VOLUME_ACTIVE defaults to true and VOLUME_SUSPENDED to false; volumetric initializers
     * overwrite both.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA, new CompoundTag());
        builder.define(AGE, 0);
        builder.define(VOLUME_ANGLE_X, 0f);
        builder.define(VOLUME_ANGLE_Y, 0f);
        builder.define(VOLUME_ANGLE_Z, 0f);
        builder.define(VOLUME_SLEEPING, false);
        builder.define(VOLUME_SUSPENDED, false);
        builder.define(VOLUME_ACTIVE, true);
    }

    @Override
    public void tick() {
        // Volumetric bodies take their own path and skip the legacy age, gravity and discard
        // logic.
        super.tick();
        if (isVolumetric()) {
            tickVolumetric();
            return;
        }

        int age = entityData.get(AGE) + 1;
        entityData.set(AGE, age);
        // Expiry is decided by the motion policy and applied only on the server.
        if (!level().isClientSide && SculptDebrisMotionPolicy.legacyExpired(age)) {
            discard();
            return;
        }

        // Gravity is applied first, so the swept box test uses the new velocity.
        velocity = velocity.add(0, -GRAVITY, 0);
        position().add(velocity);

        // Simple ground collision via bounding box sweep
        AABB myBox = getBoundingBox().move(velocity);
        // Any block collision in the moved box counts as a hit; the sign of vertical velocity
        // picks the response.
        boolean hasCollision = level().getBlockCollisions(this, myBox).iterator().hasNext();

        if (hasCollision) {
            // A falling hit bounces: velocity (0.1, -0.2, 0) becomes (0.085, 0.06, 0).
            if (velocity.y < 0) {
                onGround = true;
                velocity = new Vec3(
                    velocity.x * FRICTION,
                    -velocity.y * BOUNCE,
                    velocity.z * FRICTION
                );
                // A bounce slower than 0.01 ends vertical motion.
                if (Math.abs(velocity.y) < 0.01) {
                    velocity = new Vec3(velocity.x, 0, velocity.z);
                }
                // Grounded spin follows the horizontal roll: x spin becomes twice the z velocity
                // and z spin minus twice the x velocity, so (0.085, 0.06, 0) gives a z spin of
                // -0.17.
                angularVelocity = new Vec3(
                    velocity.z * 2,
                    angularVelocity.y * ANGULAR_FRICTION,
                    -velocity.x * 2
                );
            } else {
                // A rising or level hit halves horizontal speed and reflects vertical speed at 30
                // percent.
                velocity = new Vec3(
                    velocity.x * 0.5,
                    -velocity.y * BOUNCE,
                    velocity.z * 0.5
                );
            }
        } else {
            onGround = false;
        }

        // Position moves by velocity even after a hit, since the response only damps and reflects
        // it.
        this.setPos(position().add(velocity));
        rotX += (float) angularVelocity.x;
        rotY += (float) angularVelocity.y;
        rotZ += (float) angularVelocity.z;

        // On the ground spin decays by 10 percent a tick, and once spin and horizontal speed both
        // fall below 0.01 the flake stops.
        if (onGround) {
            angularVelocity = angularVelocity.scale(ANGULAR_FRICTION);
            if (angularVelocity.length() < 0.01 && velocity.horizontalDistance() < 0.01) {
                velocity = Vec3.ZERO;
                angularVelocity = Vec3.ZERO;
            }
        }

        if (age > 160) {
            float fade = (age - 160) / 40.0f;
            if (fade > 1.0f) fade = 1.0f;
        }
    }

    /**
     * On the server, validates the payload, then for an active, awake body holding a moving token
     * prepares collision geometry, picks a step (exact sweep, depenetration or loaded fallback),
     * commits the pose with the chunk-receipt check, and handles reveal and sleep. Unresolved
     * steps count toward a back-off. Client ticks only maintain interpolated bounds.
     */
    private void tickVolumetric() {
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        // An undecodable payload is quarantined once, logged and its token released; the mass
        // stays owned.
        if (payload == null) {
            if (!level().isClientSide && !invalidVolumeQuarantined) {
                invalidVolumeQuarantined = true;
                setVolumetricSuspended(true);
                setDeltaMovement(Vec3.ZERO);
                SculptDetachedMovingBudget.releaseMovingToken(this);
                LOGGER.warn("Quarantined invalid detached sculpt payload for entity {} "
                    + "at {} without discarding owned mass", getUUID(), blockPosition());
            }
            return;
        }
        // A quarantined server body stays suspended and motionless every tick.
        if (!level().isClientSide && invalidVolumeQuarantined) {
            setVolumetricSuspended(true);
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Dormant bodies never simulate or refresh bounds on either side.
        if (!entityData.get(VOLUME_ACTIVE)) {
            // Dormant bodies without a journal or receipt retry recovery every 16 ticks.
            if (!level().isClientSide
                && !hasOwnershipJournal() && !hasQuotaReceipt()
                && (tickCount + getId() & 15) == 0) {
                // (tickCount + id) & 15 staggers bodies: id 5 retries when tickCount is 11, 27, 43
                // and so on.
                SculptDetachedPublicationQueue.recoverDormant(this);
            }
            return;
        }
        // An awake body refreshes its union bounds each tick; a sleeping one only settles them
        // while an angle update is pending.
        if (level().isClientSide) {
            if (!entityData.get(VOLUME_SLEEPING)) {
                refreshClientVolumeBounds(payload);
            } else if (clientVolumeBoundsPendingSettle) {
                settleClientVolumeBounds(payload);
            }
            return;
        }
        // A sleeping body keeps its pose; it only counts settled ticks and re-registers while a
        // wake is pending.
        if (entityData.get(VOLUME_SLEEPING)) {
            // Count settled ticks, capped at 10.
            if (isVolumetricPhysicallySettled()) {
                volumetricSupportedTicks = Math.min(10, volumetricSupportedTicks + 1);
            } else {
                volumetricSupportedTicks = 0;
            }
            if (volumetricWakePending) {
                SculptDetachedMovingBudget.register(this);
            }
            return;
        }
        // Without a moving token the step is skipped this tick.
        if (!SculptDetachedMovingBudget.ensureMovingToken(this)) return;

        SculptDebrisRigidMotion.Body body = volumeBody(payload);
        // A body without a rigid state relaunches from the current position and delta movement
        // with no spin.
        if (rigidMotion == null) {
            Vec3 velocity = getDeltaMovement();
            rigidMotion = SculptDebrisRigidMotion.State.launch(getX(), getY(), getZ(),
                velocity.x, velocity.y, velocity.z, 0, 0, 0);
        }
        SculptDebrisRigidMotion.State previous = rigidMotion;
        SculptDebrisRigidMotion.State next;
        SculptDebrisMotionPolicy.Preparation preparation =
            prepareVolumeSweepWorld(previous, body);
        // Unloaded chunks around the sweep make the step unresolved.
        if (preparation == SculptDebrisMotionPolicy.Preparation.UNLOADED) {
            suspendUnresolvedVolumeMotion("unloaded_sweep_halo");
            return;
        }
        // When preparation is not ready the policy may allow the loaded fallback, which clips an
        // axis-aligned box against block shapes.
        if (SculptDebrisMotionPolicy.mayUseLoadedFallback(preparation)) {
            next = SculptDebrisMotionPolicy.stepLoadedFallback(previous, body,
                this::clipLoadedVolumeFallback, volumeFallbackClip);
        } else {
            // The start pose is probed first: a clear start takes the exact continuous sweep, a
            // hit tries depenetration, and other statuses the policy flags use the fallback.
            SculptDebrisContinuousSweep.PoseStatus start = volumeSweepWorld.probe(
                previous.x, previous.y, previous.z, previous.angleX, previous.angleY,
                previous.angleZ, body);
            if (start == SculptDebrisContinuousSweep.PoseStatus.HIT) {
                SculptDebrisMotionPolicy.Preparation separation =
                    prepareVolumeDepenetrationWorld(previous, body);
                if (separation == SculptDebrisMotionPolicy.Preparation.UNLOADED) {
                    suspendUnresolvedVolumeMotion("unloaded_depenetration_halo");
                    return;
                }
                // A hit at the start pose may be an existing overlap: push out when the
                // surrounding geometry is ready, otherwise step with the loaded fallback.
                SculptDebrisRigidMotion.State separated =
                    separation == SculptDebrisMotionPolicy.Preparation.READY
                        ? SculptDebrisMotionPolicy.depenetrateStart(
                        previous, body, volumeSweepWorld) : null;
                next = separated != null ? separated
                    : SculptDebrisMotionPolicy.stepLoadedFallback(previous, body,
                        this::clipLoadedVolumeFallback, volumeFallbackClip);
            } else if (SculptDebrisMotionPolicy.startPoseNeedsFallback(start)) {
                next = SculptDebrisMotionPolicy.stepLoadedFallback(previous, body,
                    this::clipLoadedVolumeFallback, volumeFallbackClip);
            } else {
                // Exact continuous sweep from the start pose through sweepVolumeBody.
                next = SculptDebrisRigidMotion.step(previous, body, this::sweepVolumeBody);
            }
        }
        // Null from any path means no usable step was found.
        if (next == null) {
            suspendUnresolvedVolumeMotion("complex_or_overlapping_collision");
            return;
        }
        // A body that is not suspended commits without this check; a suspended one must land in a
        // pose that probes clear in a freshly prepared world, or it keeps its previous state and
        // counts an unresolved tick.
        boolean suspendedBeforeCommit = isVolumetricSuspended();
        boolean exactClearAfterCommit = !suspendedBeforeCommit
            || prepareExactVolumePoseWorld(next, body)
                == SculptDebrisMotionPolicy.Preparation.READY
                && hasExactClearVolumePose(next, body);
        boolean revealAfterCommit = false;
        if (suspendedBeforeCommit) {
            if (!exactClearAfterCommit) {
                rigidMotion = previous;
                suspendUnresolvedVolumeMotion("suspended_pose_not_exact_clear");
                return;
            }
            revealAfterCommit = true;
        }
        ChunkPos fromChunk = new ChunkPos(blockPosition());
        ChunkPos nextChunk = new ChunkPos(
            (int) Math.floor(next.x) >> 4, (int) Math.floor(next.z) >> 4);
        // Crossing a chunk while holding a receipt needs the journal to prepare the move first; if
        // it cannot, the step is undone and the body backs off.
        boolean crossingReceiptBoundary = hasQuotaReceipt() && !fromChunk.equals(nextChunk);
        if (crossingReceiptBoundary
            && !SculptDetachedOwnershipJournal.prepareReceiptChunkMove(
            this, fromChunk, nextChunk)) {
            rigidMotion = previous;
            beginSuspendedVolumeBackoff("receipt_boundary_not_durable");
            return;
        }
        rigidMotion = next;
        // The raw move authorization covers only the setPos below and is cleared in the finally
        // even if setPos throws.
        if (crossingReceiptBoundary) {
            quotaReceiptRawMoveAuthorized = true;
            quotaReceiptAuthorizedChunk = nextChunk.toLong();
        }
        try {
            setPos(next.x, next.y, next.z);
        } finally {
            quotaReceiptRawMoveAuthorized = false;
            quotaReceiptAuthorizedChunk = Long.MIN_VALUE;
        }
        // Delta movement equals the step just taken.
        setDeltaMovement(next.x - next.previousX,
            next.y - next.previousY, next.z - next.previousZ);
        float ax = (float) next.angleX;
        float ay = (float) next.angleY;
        float az = (float) next.angleZ;
        // Angles are narrowed to float and written only when the float value changed.
        if (entityData.get(VOLUME_ANGLE_X) != ax) entityData.set(VOLUME_ANGLE_X, ax);
        if (entityData.get(VOLUME_ANGLE_Y) != ay) entityData.set(VOLUME_ANGLE_Y, ay);
        if (entityData.get(VOLUME_ANGLE_Z) != az) entityData.set(VOLUME_ANGLE_Z, az);
        // Bounds use the new pose's rotated extents directly.
        setBoundingBox(volumeBounds(next.x, next.y, next.z,
            next.angleX, next.angleY, next.angleZ, body));
        // A chunk-crossing tick ends after telling the journal the move finished, so on that tick
        // it skips the counter reset, the reveal and sleep handling.
        if (crossingReceiptBoundary) {
            SculptDetachedOwnershipJournal.receiptChunkMoveCompleted(this);
            return;
        }
        // A committed step clears the unresolved count and re-arms the stop log.
        volumetricUnresolvedTicks = 0;
        volumetricStopDiagnosed = false;
        if (revealAfterCommit) {
            setVolumetricSuspended(false);
        }
        if (next.sleeping) {
            // The body has come to rest: stop motion and give back the moving token.
            entityData.set(VOLUME_SLEEPING, true);
            setDeltaMovement(Vec3.ZERO);
            volumetricSupportedTicks = 0;
            releaseVolumeMotionScratch();
            SculptDetachedMovingBudget.releaseMovingToken(this);
        }
    }

    /**
     * Rebuilt only when the content hash or revision changes.
     */
    private SculptDebrisRigidMotion.Body volumeBody(SculptDetachedVolumePayload payload) {
        long key = payload.contentHash() ^ Long.rotateLeft(payload.revision(), 19);
        SculptDebrisRigidMotion.Body cached = cachedVolumeBody;
        if (cached != null && cachedVolumeBodyKey == key) return cached;
        cached = new SculptDebrisRigidMotion.Body(
            payload.occupiedHalfX(), payload.occupiedHalfY(), payload.occupiedHalfZ());
        cachedVolumeBody = cached;
        cachedVolumeBodyKey = key;
        return cached;
    }

    /**
     * Adapter handed to SculptDebrisRigidMotion.step; it sweeps against the world prepared earlier
     * in the same tick.
     */
    private SculptDebrisRigidMotion.Contact sweepVolumeBody(
        double fromX, double fromY, double fromZ,
        double toX, double toY, double toZ,
        double fromAngleX, double fromAngleY, double fromAngleZ,
        double toAngleX, double toAngleY, double toAngleZ,
        SculptDebrisRigidMotion.Body body
    ) {
        return SculptDebrisContinuousSweep.sweep(fromX, fromY, fromZ, toX, toY, toZ,
            fromAngleX, fromAngleY, fromAngleZ, toAngleX, toAngleY, toAngleZ, body,
            volumeSweepWorld);
    }

    /**
     * Loads collision boxes around the predicted path, estimated as damped velocity with gravity
     * and clamped in speed and spin, and reports UNLOADED, COMPLEX or READY.
     */
    private SculptDebrisMotionPolicy.Preparation prepareVolumeSweepWorld(
        SculptDebrisRigidMotion.State state, SculptDebrisRigidMotion.Body body
    ) {
        volumeSweepWorld.reset();
        // Velocity is the last position difference times the damping, minus gravity on y.
        double vx = (state.x - state.previousX) * SculptDebrisRigidMotion.LINEAR_DAMPING;
        double vy = (state.y - state.previousY) * SculptDebrisRigidMotion.LINEAR_DAMPING - SculptDebrisRigidMotion.GRAVITY;
        double vz = (state.z - state.previousZ) * SculptDebrisRigidMotion.LINEAR_DAMPING;
        double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Speed above the cap scales every component by cap/speed, keeping direction: a speed
        // twice the cap halves each component.
        if (speed > SculptDebrisRigidMotion.MAX_STEP_DISTANCE) {
            vx *= SculptDebrisRigidMotion.MAX_STEP_DISTANCE / speed;
            vy *= SculptDebrisRigidMotion.MAX_STEP_DISTANCE / speed;
            vz *= SculptDebrisRigidMotion.MAX_STEP_DISTANCE / speed;
        }
        // Each spin component is clamped separately to ±MAX_ANGULAR_STEP.
        double amx = Math.max(-SculptDebrisRigidMotion.MAX_ANGULAR_STEP,
            Math.min(SculptDebrisRigidMotion.MAX_ANGULAR_STEP, state.angularX));
        double amy = Math.max(-SculptDebrisRigidMotion.MAX_ANGULAR_STEP,
            Math.min(SculptDebrisRigidMotion.MAX_ANGULAR_STEP, state.angularY));
        double amz = Math.max(-SculptDebrisRigidMotion.MAX_ANGULAR_STEP,
            Math.min(SculptDebrisRigidMotion.MAX_ANGULAR_STEP, state.angularZ));
        double nextX = state.x + vx;
        double nextY = state.y + vy;
        double nextZ = state.z + vz;
        // atan2 of sine and cosine wraps angles into -π to π: 3.0 plus 0.3 becomes about -2.983.
        double nextAngleX = Math.atan2(Math.sin(state.angleX + amx), Math.cos(state.angleX + amx));
        double nextAngleY = Math.atan2(Math.sin(state.angleY + amy), Math.cos(state.angleY + amy));
        double nextAngleZ = Math.atan2(Math.sin(state.angleZ + amz), Math.cos(state.angleZ + amz));
        SculptDebrisRotation.rotatedHalfExtents(body.halfX(), body.halfY(), body.halfZ(),
            state.angleX, state.angleY, state.angleZ, rotatedVolumeHalfExtents);
        SculptDebrisRotation.rotatedHalfExtents(body.halfX(), body.halfY(), body.halfZ(),
            nextAngleX, nextAngleY, nextAngleZ, targetVolumeHalfExtents);
        // The margin covers corners swinging during rotation: half extents of 0.5 give a radius of
        // about 0.866, and spin steps summing to 0.15 give 0.866 × 0.15 × 0.5 + 0.001 ≈ 0.066.
        double bodyRadius = Math.sqrt(body.halfX() * body.halfX()
            + body.halfY() * body.halfY() + body.halfZ() * body.halfZ());
        double angularStep = Math.abs(amx) + Math.abs(amy) + Math.abs(amz);
        double sweepMargin = bodyRadius * angularStep * 0.5 + 0.001;
        // The envelope covers the rotated boxes at start and at the predicted end plus the margin,
        // with 0.045 more below.
        AABB envelope = new AABB(
            Math.min(state.x - rotatedVolumeHalfExtents[0],
                nextX - targetVolumeHalfExtents[0]) - sweepMargin,
            Math.min(state.y - rotatedVolumeHalfExtents[1],
                nextY - targetVolumeHalfExtents[1]) - sweepMargin - 0.045,
            Math.min(state.z - rotatedVolumeHalfExtents[2],
                nextZ - targetVolumeHalfExtents[2]) - sweepMargin,
            Math.max(state.x + rotatedVolumeHalfExtents[0],
                nextX + targetVolumeHalfExtents[0]) + sweepMargin,
            Math.max(state.y + rotatedVolumeHalfExtents[1],
                nextY + targetVolumeHalfExtents[1]) + sweepMargin,
            Math.max(state.z + rotatedVolumeHalfExtents[2],
                nextZ + targetVolumeHalfExtents[2]) + sweepMargin);
        // Admission is set from both the envelope and the swept body; if the world already reports
        // unresolved, the result is COMPLEX before any block is read.
        volumeSweepWorld.setAdmissionBounds(envelope.minX, envelope.minY, envelope.minZ,
            envelope.maxX, envelope.maxY, envelope.maxZ);
        volumeSweepWorld.setSweptBodyAdmission(state.x, state.y, state.z, nextX, nextY, nextZ,
            state.angleX, state.angleY, state.angleZ, nextAngleX, nextAngleY, nextAngleZ, body);
        if (volumeSweepWorld.unresolved()) {
            return SculptDebrisMotionPolicy.Preparation.COMPLEX;
        }
        // Every chunk under the envelope must be loaded, or the world is marked unresolved.
        if (!allChunksLoaded(envelope)) {
            volumeSweepWorld.markUnresolved();
            return SculptDebrisMotionPolicy.Preparation.UNLOADED;
        }
        // More than MAX_COLLISION_SHAPES shapes, a world that turns unresolved while boxes are
        // added, or an exception all give COMPLEX.
        int shapes = 0;
        try {
            for (VoxelShape shape : level().getBlockCollisions(this, envelope)) {
                if (++shapes > SculptDebrisSweepWorld.MAX_COLLISION_SHAPES) {
                    volumeSweepWorld.markUnresolved();
                    return SculptDebrisMotionPolicy.Preparation.COMPLEX;
                }
                shape.forAllBoxes(volumeBoxConsumer);
                if (volumeSweepWorld.unresolved()) {
                    return SculptDebrisMotionPolicy.Preparation.COMPLEX;
                }
            }
        } catch (RuntimeException exception) {
            volumeSweepWorld.markUnresolved();
            return SculptDebrisMotionPolicy.Preparation.COMPLEX;
        }
        return SculptDebrisMotionPolicy.Preparation.READY;
    }

    /**
     * Builds the world around the current pose only, widened by 0.751 on every side, for pushing
     * an overlapping start pose out.
     */
    private SculptDebrisMotionPolicy.Preparation prepareVolumeDepenetrationWorld(
        SculptDebrisRigidMotion.State state,
        SculptDebrisRigidMotion.Body body
    ) {
        volumeSweepWorld.reset();
        AABB current = volumeBounds(state.x, state.y, state.z,
            state.angleX, state.angleY, state.angleZ, body);
        AABB envelope = current.inflate(0.751);
        volumeSweepWorld.setAdmissionBounds(envelope.minX, envelope.minY, envelope.minZ,
            envelope.maxX, envelope.maxY, envelope.maxZ);
        if (volumeSweepWorld.unresolved()) {
            return SculptDebrisMotionPolicy.Preparation.COMPLEX;
        }
        if (!allChunksLoaded(envelope)) {
            volumeSweepWorld.markUnresolved();
            return SculptDebrisMotionPolicy.Preparation.UNLOADED;
        }
        int shapes = 0;
        try {
            for (VoxelShape shape : level().getBlockCollisions(this, envelope)) {
                if (++shapes > SculptDebrisSweepWorld.MAX_COLLISION_SHAPES) {
                    volumeSweepWorld.markUnresolved();
                    return SculptDebrisMotionPolicy.Preparation.COMPLEX;
                }
                shape.forAllBoxes(volumeBoxConsumer);
                if (volumeSweepWorld.unresolved()) {
                    return SculptDebrisMotionPolicy.Preparation.COMPLEX;
                }
            }
        } catch (RuntimeException failure) {
            volumeSweepWorld.markUnresolved();
            return SculptDebrisMotionPolicy.Preparation.COMPLEX;
        }
        return SculptDebrisMotionPolicy.Preparation.READY;
    }

    /**
     * Fills output with a clipped step for the loaded fallback: the current rotated box is clipped
     * along Y, then X, then Z against nearby block shapes, then checked for exact support. The
     * output starts unresolved, so every early return leaves it that way.
     */
    private void clipLoadedVolumeFallback(
        double x, double y, double z, double angleX, double angleY, double angleZ,
        SculptDebrisRigidMotion.Body body, double requestedX, double requestedY, double requestedZ,
        SculptDebrisMotionPolicy.ClipResult output
    ) {
        output.unresolved();
        if (!Double.isFinite(requestedX) || !Double.isFinite(requestedY) || !Double.isFinite(requestedZ)) {
            return;
        }
        AABB current = volumeBounds(x, y, z, angleX, angleY, angleZ, body);
        // The query box covers the requested move plus 0.001 sideways and 0.046 vertically.
        AABB required = current.expandTowards(requestedX, requestedY, requestedZ)
            .inflate(0.001, 0.046, 0.001);
        if (!allChunksLoaded(required)) return;
        volumeFallbackShapes.clear();
        try {
            for (VoxelShape shape : level().getBlockCollisions(this, required)) {
                // Reaching MAX_FALLBACK_COLLISION_SHAPES gives up with the output unresolved.
                if (volumeFallbackShapes.size() >= SculptDebrisMotionPolicy.MAX_FALLBACK_COLLISION_SHAPES) return;
                volumeFallbackShapes.add(shape);
            }
            // Clip along Y first, then X, then Z.
            double clippedY = SculptDebrisMotionPolicy.retreatFromContact(
                requestedY, Shapes.collide(Direction.Axis.Y, current, volumeFallbackShapes, requestedY));
            AABB afterY = current.move(0.0, clippedY, 0.0);
            // X is clipped from the box already moved on Y, and Z from the box moved on Y and X.
            double clippedX = SculptDebrisMotionPolicy.retreatFromContact(
                requestedX, Shapes.collide(Direction.Axis.X, afterY, volumeFallbackShapes, requestedX));
            AABB afterX = afterY.move(clippedX, 0.0, 0.0);
            double clippedZ = SculptDebrisMotionPolicy.retreatFromContact(
                requestedZ, Shapes.collide(Direction.Axis.Z, afterX, volumeFallbackShapes, requestedZ));
            // The support check reads volumeFallbackShapes, so it must run before the finally
            // clears the list.
            SculptDebrisMotionPolicy.ExactSupport support = hasExactFallbackSupport(
                x + clippedX, y + clippedY, z + clippedZ, angleX, angleY, angleZ, body);
            SculptDebrisMotionPolicy.resolveWithExactSupport(requestedX, requestedY, requestedZ,
                clippedX, clippedY, clippedZ, support, output);
        } catch (RuntimeException exception) {
            output.unresolved();
        } finally {
            volumeFallbackShapes.clear();
        }
    }

    /**
     * Rebuilds the support world from the shapes gathered by clipLoadedVolumeFallback around the
     * clipped pose and a 0.045 drop below it, then classifies the pose and any downward contact;
     * the world is reset on every exit.
     */
    private SculptDebrisMotionPolicy.ExactSupport hasExactFallbackSupport(
        double x, double y, double z, double angleX, double angleY, double angleZ,
        SculptDebrisRigidMotion.Body body
    ) {
        volumeFallbackSupportWorld.reset();
        SculptDebrisRotation.rotatedHalfExtents(body.halfX(), body.halfY(), body.halfZ(),
            angleX, angleY, angleZ, targetVolumeHalfExtents);
        double margin = 0.001;
        double minX = x - targetVolumeHalfExtents[0] - margin;
        double minY = y - targetVolumeHalfExtents[1] - 0.045 - margin;
        double minZ = z - targetVolumeHalfExtents[2] - margin;
        double maxX = x + targetVolumeHalfExtents[0] + margin;
        double maxY = y + targetVolumeHalfExtents[1] + margin;
        double maxZ = z + targetVolumeHalfExtents[2] + margin;
        volumeFallbackSupportWorld.setAdmissionBounds(minX, minY, minZ, maxX, maxY, maxZ);
        volumeFallbackSupportWorld.setSweptBodyAdmission(x, y, z, x, y - 0.045, z,
            angleX, angleY, angleZ, angleX, angleY, angleZ, body);
        // Too many gathered shapes give UNRESOLVED without reading them.
        if (volumeFallbackSupportWorld.unresolved()
            || volumeFallbackShapes.size() > SculptDebrisMotionPolicy.MAX_FALLBACK_SUPPORT_COLLISION_SHAPES) {
            volumeFallbackSupportWorld.reset();
            return SculptDebrisMotionPolicy.ExactSupport.UNRESOLVED;
        }
        try {
            for (int shapeIndex = 0; shapeIndex < volumeFallbackShapes.size(); shapeIndex++) {
                volumeFallbackShapes.get(shapeIndex).forAllBoxes(volumeFallbackSupportBoxConsumer);
                if (volumeFallbackSupportWorld.unresolved()) {
                    return SculptDebrisMotionPolicy.ExactSupport.UNRESOLVED;
                }
            }
            SculptDebrisContinuousSweep.PoseStatus targetPose = volumeFallbackSupportWorld.probe(
                x, y, z, angleX, angleY, angleZ, body);
            // A pose that is not clear is classified without a downward sweep.
            if (targetPose != SculptDebrisContinuousSweep.PoseStatus.CLEAR) {
                return SculptDebrisMotionPolicy.classifyExactSupport(
                    targetPose, SculptDebrisRigidMotion.Contact.CLEAR);
            }
            // A clear pose sweeps 0.045 straight down at fixed angles to find the supporting
            // contact.
            SculptDebrisRigidMotion.Contact downwardContact =
                SculptDebrisContinuousSweep.sweep(x, y, z, x, y - 0.045, z,
                    angleX, angleY, angleZ, angleX, angleY, angleZ,
                    body, volumeFallbackSupportWorld);
            return SculptDebrisMotionPolicy.classifyExactSupport(
                targetPose, downwardContact);
        } catch (RuntimeException exception) {
            return SculptDebrisMotionPolicy.ExactSupport.UNRESOLVED;
        } finally {
            volumeFallbackSupportWorld.reset();
        }
    }

    /**
     * Any probe failure counts as not clear.
     */
    private boolean hasExactClearVolumePose(
        SculptDebrisRigidMotion.State state, SculptDebrisRigidMotion.Body body
    ) {
        try {
            return volumeSweepWorld.probe(state.x, state.y, state.z,
                state.angleX, state.angleY, state.angleZ, body)
                == SculptDebrisContinuousSweep.PoseStatus.CLEAR;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Rebuilds the sweep world around a single pose so that pose can be checked for overlap before
     * a suspended body is revealed.
     */
    private SculptDebrisMotionPolicy.Preparation prepareExactVolumePoseWorld(
        SculptDebrisRigidMotion.State state, SculptDebrisRigidMotion.Body body) {
        // Zero-motion admission at the single pose, with a 0.001 margin.
        volumeSweepWorld.reset();
        AABB envelope = volumeBounds(state.x, state.y, state.z,
            state.angleX, state.angleY, state.angleZ, body).inflate(0.001);
        volumeSweepWorld.setAdmissionBounds(envelope.minX, envelope.minY, envelope.minZ,
            envelope.maxX, envelope.maxY, envelope.maxZ);
        volumeSweepWorld.setSweptBodyAdmission(state.x, state.y, state.z,
            state.x, state.y, state.z, state.angleX, state.angleY, state.angleZ,
            state.angleX, state.angleY, state.angleZ, body);
        if (volumeSweepWorld.unresolved()) return SculptDebrisMotionPolicy.Preparation.COMPLEX;
        if (!allChunksLoaded(envelope)) {
            volumeSweepWorld.markUnresolved();
            return SculptDebrisMotionPolicy.Preparation.UNLOADED;
        }
        int shapes = 0;
        try {
            for (VoxelShape shape : level().getBlockCollisions(this, envelope)) {
                if (++shapes > SculptDebrisSweepWorld.MAX_COLLISION_SHAPES) {
                    volumeSweepWorld.markUnresolved();
                    return SculptDebrisMotionPolicy.Preparation.COMPLEX;
                }
                shape.forAllBoxes(volumeBoxConsumer);
                if (volumeSweepWorld.unresolved()) {
                    return SculptDebrisMotionPolicy.Preparation.COMPLEX;
                }
            }
        } catch (RuntimeException exception) {
            volumeSweepWorld.markUnresolved();
            return SculptDebrisMotionPolicy.Preparation.COMPLEX;
        }
        return SculptDebrisMotionPolicy.Preparation.READY;
    }

    /**
     * Suspends and zeroes motion each unresolved tick, resets a nonzero stable count in the rigid
     * state, and after MAX_UNRESOLVED_ACTIVE_TICKS consecutive failures starts the back-off.
     */
    private void suspendUnresolvedVolumeMotion(String reason) {
        setVolumetricSuspended(true);
        setDeltaMovement(Vec3.ZERO);
        SculptDebrisRigidMotion.State unresolvedState = rigidMotion;
        if (unresolvedState != null && unresolvedState.stableTicks != 0) {
            // Keep the latest pose but reset its settle counter.
            rigidMotion = new SculptDebrisRigidMotion.State(unresolvedState.x, unresolvedState.y,
                unresolvedState.z, unresolvedState.previousX, unresolvedState.previousY,
                unresolvedState.previousZ, unresolvedState.angleX, unresolvedState.angleY,
                unresolvedState.angleZ, unresolvedState.angularX, unresolvedState.angularY,
                unresolvedState.angularZ, 0, false);
        }
        volumetricUnresolvedTicks++;
        if (volumetricUnresolvedTicks < SculptDebrisMotionPolicy.MAX_UNRESOLVED_ACTIVE_TICKS) return;
        beginSuspendedVolumeBackoff(reason);
    }

    /**
     * Turns repeated failures into a pending wake that waits out the back-off, releases scratch
     * buffers and the moving token, and logs once until a step commits.
     */
    private void beginSuspendedVolumeBackoff(String reason) {
        volumetricUnresolvedTicks = 0;
        volumetricWakePending = true;
        volumetricSupportedTicks = 0;
        // Back off 20 ticks before the wake may be retried.
        volumetricWakeNotBefore = level().getGameTime() + SculptDebrisMotionPolicy.UNRESOLVED_WAKE_BACKOFF_TICKS;
        setVolumetricSuspended(true);
        setDeltaMovement(Vec3.ZERO);
        if (!volumetricStopDiagnosed) {
            volumetricStopDiagnosed = true;
            SculptDetachedVolumePayload payload = getVolumetricPayload();
            LOGGER.debug("Suspended volumetric sculpt debris entity={} pos={} reason={} "
                    + "massUnits={} collisionBoxes={} retryTicks={}", getUUID(),
                blockPosition(), reason, payload == null ? -1 : payload.exactMassUnits(),
                volumeSweepWorld.boxCount(), 20);
        }
        releaseVolumeMotionScratch();
        SculptDetachedMovingBudget.releaseMovingToken(this);
    }

    /**
     * Frees the large sweep buffers while the body is not moving.
     */
    private void releaseVolumeMotionScratch() {
        volumeSweepWorld.releaseLargeBuffer();
        volumeFallbackSupportWorld.releaseLargeBuffer();
        volumeFallbackShapes.clear();
    }

    /**
     * Always false off the server. Chunks are taken from floored bounds shifted right by 4: minX
     * -0.5 and maxX 16.2 span chunk columns -1, 0 and 1.
     */
    private boolean allChunksLoaded(AABB bounds) {
        if (!(level() instanceof ServerLevel serverLevel)) return false;
        int minChunkX = (int) Math.floor(bounds.minX) >> 4;
        int maxChunkX = (int) Math.floor(bounds.maxX) >> 4;
        int minChunkZ = (int) Math.floor(bounds.minZ) >> 4;
        int maxChunkZ = (int) Math.floor(bounds.maxZ) >> 4;
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                if (serverLevel.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Axis-aligned box around the center from the rotated half extents; writes
     * rotatedVolumeHalfExtents.
     */
    private AABB volumeBounds(
        double x, double y, double z, double angleX, double angleY, double angleZ,
        SculptDebrisRigidMotion.Body body
    ) {
        SculptDebrisRotation.rotatedHalfExtents(body.halfX(), body.halfY(), body.halfZ(),
            angleX, angleY, angleZ, rotatedVolumeHalfExtents);
        double ex = rotatedVolumeHalfExtents[0];
        double ey = rotatedVolumeHalfExtents[1];
        double ez = rotatedVolumeHalfExtents[2];
        return new AABB(x - ex, y - ey, z - ez, x + ex, y + ey, z + ez);
    }

    /**
     * Volumetric bodies center their box on the position with payload-sized rotated extents;
     * legacy flakes stand a size-wide cube on it, so size 0.25 spans -0.125 to 0.125 horizontally
     * and 0 to 0.25 up.
     */
    @Override
    protected AABB makeBoundingBox() {
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        if (payload != null) {
            return volumeBounds(getX(), getY(), getZ(),
                getRotX(), getRotY(), getRotZ(), volumeBody(payload));
        }
        float size = getSize();
        return new AABB(-size / 2, 0, -size / 2, size / 2, size, size / 2).move(position());
    }

    /**
     * The volumetric culling box grows by 0.25 on each side.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        return isVolumetric() ? getBoundingBox().inflate(0.25) : super.getBoundingBoxForCulling();
    }

    /**
     * Range grows with the largest payload dimension as max(64, 32 × blocks) × view scale, so at
     * scale 1 a 3-block body renders within 96 blocks and a 1-block body within 64.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        if (payload == null) return super.shouldRenderAtSqrDistance(distanceSqr);
        double blocks = Math.max(payload.blockSizeX(),
            Math.max(payload.blockSizeY(), payload.blockSizeZ()));
        double range = Math.max(64.0, blocks * 32.0) * getViewScale();
        return distanceSqr < range * range;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // DATA is set first because its update clears the quarantine flag and caches; every check
        // below then sets quarantine afresh.
        entityData.set(DATA, tag.getCompound("Data"));
        syncVolumetricBuildingCollision();
        entityData.set(AGE, tag.getInt("Age"));
        harvestWork = tag.contains(NBT_HARVEST_WORK, Tag.TAG_COMPOUND)
            ? SculptDebrisHarvestWork.load(tag.getCompound(NBT_HARVEST_WORK))
            : SculptDebrisHarvestWork.empty();
        cachedVolumePayload = null;
        cachedVolumeRevision = Long.MIN_VALUE;
        cachedVolumeHash = Long.MIN_VALUE;
        cachedVolumeInvalid = false;
        // Bindings reset before reading so nothing from an earlier state survives an incomplete
        // tag.
        ownershipTransaction = null;
        ownershipGeneration = 0;
        ownershipJournalCommitted = false;
        ownershipCheckpointed = false;
        quotaReceiptTransaction = null;
        quotaReceiptGeneration = 0;
        if (isVolumetric()) {
            boolean hasJournalId = tag.hasUUID(NBT_OWNERSHIP_TRANSACTION);
            boolean hasJournalGeneration = tag.contains(
                NBT_OWNERSHIP_GENERATION, Tag.TAG_INT);
            // An id without a generation, or a generation without an id, quarantines.
            if (hasJournalId != hasJournalGeneration) {
                invalidVolumeQuarantined = true;
            } else if (hasJournalId) {
                ownershipTransaction = tag.getUUID(NBT_OWNERSHIP_TRANSACTION);
                ownershipGeneration = tag.getInt(NBT_OWNERSHIP_GENERATION);
                boolean completeEnvelope = tag.contains(NBT_OWNERSHIP_INITIAL_CHUNK_X, Tag.TAG_INT)
                    && tag.contains(NBT_OWNERSHIP_INITIAL_CHUNK_Z, Tag.TAG_INT)
                    && tag.contains(NBT_OWNERSHIP_PAYLOAD_REVISION, Tag.TAG_LONG)
                    && tag.contains(NBT_OWNERSHIP_PAYLOAD_HASH, Tag.TAG_LONG)
                    && tag.contains(NBT_OWNERSHIP_EXACT_MASS, Tag.TAG_INT)
                    && tag.contains(NBT_OWNERSHIP_SURFACE_QUADS, Tag.TAG_INT);
                if (!completeEnvelope || ownershipGeneration <= 0) {
                    invalidVolumeQuarantined = true;
                } else {
                    ownershipInitialChunkX = tag.getInt(NBT_OWNERSHIP_INITIAL_CHUNK_X);
                    ownershipInitialChunkZ = tag.getInt(NBT_OWNERSHIP_INITIAL_CHUNK_Z);
                    ownershipCheckpointed = tag.getBoolean(NBT_OWNERSHIP_CHECKPOINTED);
                }
            }
            boolean hasReceiptId = tag.hasUUID(NBT_QUOTA_RECEIPT_TRANSACTION);
            boolean hasReceiptGeneration = tag.contains(NBT_QUOTA_RECEIPT_GENERATION, Tag.TAG_INT);
            // A receipt cannot coexist with a journal.
            if (hasReceiptId != hasReceiptGeneration || hasReceiptId && hasJournalId) {
                invalidVolumeQuarantined = true;
            } else if (hasReceiptId) {
                quotaReceiptTransaction = tag.getUUID(NBT_QUOTA_RECEIPT_TRANSACTION);
                quotaReceiptGeneration = tag.getInt(NBT_QUOTA_RECEIPT_GENERATION);
                if (quotaReceiptGeneration <= 0) invalidVolumeQuarantined = true;
            }
            volumetricWakePending = tag.getBoolean(NBT_WAKE_PENDING);
            // Negative not-before times become 0 and settled ticks are clamped to 0..10.
            volumetricWakeNotBefore = Math.max(0L, tag.getLong(NBT_WAKE_NOT_BEFORE));
            volumetricSupportedTicks = Math.max(0, Math.min(10,
                tag.getInt("DetachedSupportedTicks")));
            volumetricQuotaOwned = tag.getBoolean(NBT_VOLUME_QUOTA_OWNED);
            volumetricQuotaSurfaceQuads = 0;
            // A saved weight outside 1..16384 leaves the owned weight at 0.
            if (volumetricQuotaOwned && tag.contains(NBT_VOLUME_QUOTA_SURFACE_QUADS, Tag.TAG_INT)) {
                int savedWeight = tag.getInt(NBT_VOLUME_QUOTA_SURFACE_QUADS);
                if (savedWeight > 0 && savedWeight <= 16384) {
                    volumetricQuotaSurfaceQuads = savedWeight;
                }
            }
            // A receipt child must own quota whose weight matches its payload.
            if (hasReceiptId) {
                SculptDetachedVolumePayload payload = getVolumetricPayload();
                if (!volumetricQuotaOwned || payload == null
                    || volumetricQuotaSurfaceQuads != payload.surfaceQuadCount()) {
                    invalidVolumeQuarantined = true;
                }
            }
            // Non-finite saved angles become 0.
            entityData.set(VOLUME_ANGLE_X, finiteFloat(tag.getFloat("VolumeAngleX")));
            entityData.set(VOLUME_ANGLE_Y, finiteFloat(tag.getFloat("VolumeAngleY")));
            entityData.set(VOLUME_ANGLE_Z, finiteFloat(tag.getFloat("VolumeAngleZ")));
            boolean rawSleeping = tag.getBoolean("VolumeSleeping");
            // A missing VolumeActive byte loads as active.
            boolean active = !tag.contains("VolumeActive", Tag.TAG_BYTE)
                || tag.getBoolean("VolumeActive");
            // A journaled or quarantined body always loads inactive.
            if (hasJournalId || invalidVolumeQuarantined) active = false;
            entityData.set(VOLUME_ACTIVE, active);
            // The suspension policy picks the loaded suspension from the saved flag, raw sleep,
            // pending wake, activity and quarantine.
            boolean suspended = SculptDebrisSuspensionPolicy.loadSuspended(
                tag.contains(NBT_VOLUME_SUSPENDED, Tag.TAG_BYTE),
                tag.getBoolean(NBT_VOLUME_SUSPENDED), rawSleeping,
                volumetricWakePending, active, invalidVolumeQuarantined);
            entityData.set(VOLUME_SUSPENDED, suspended);
            // Raw sleep survives only on an unsuspended body.
            entityData.set(VOLUME_SLEEPING, rawSleeping && !suspended);
            // Dormant or suspended bodies load hidden, and only active ones run physics.
            setInvisible(!active || suspended);
            noPhysics = !active;
            rigidMotion = SculptDebrisRigidMotion.load(tag.getCompound(NBT_RIGID_MOTION));
            // A suspended body may not keep a sleeping rigid state, so it gets an awake one at the
            // loaded pose, which reads the angles set above.
            if (suspended && rigidMotion != null && rigidMotion.sleeping) {
                rigidMotion = awakeVolumeMotionAtCurrentPose();
            }
            refreshDimensions();
            return;
        }
        // Legacy velocity and spin are restored only when saved.
        if (tag.contains("VelX")) {
            velocity = new Vec3(tag.getDouble("VelX"), tag.getDouble("VelY"), tag.getDouble("VelZ"));
        }
        if (tag.contains("RotX")) {
            rotX = tag.getFloat("RotX");
            rotY = tag.getFloat("RotY");
            rotZ = tag.getFloat("RotZ");
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // DATA is saved whole, including payload, credits and fences.
        tag.put("Data", entityData.get(DATA));
        tag.putInt("Age", entityData.get(AGE));
        CompoundTag workTag = SculptDebrisHarvestWork.save(harvestWork);
        if (!workTag.isEmpty()) tag.put(NBT_HARVEST_WORK, workTag);
        if (isVolumetric()) {
            // The payload envelope is written only when the payload decodes; a journal saved
            // without it lacks keys and loads quarantined.
            if (hasOwnershipJournal()) {
                tag.putUUID(NBT_OWNERSHIP_TRANSACTION, ownershipTransaction);
                tag.putInt(NBT_OWNERSHIP_GENERATION, ownershipGeneration);
                tag.putInt(NBT_OWNERSHIP_INITIAL_CHUNK_X, ownershipInitialChunkX);
                tag.putInt(NBT_OWNERSHIP_INITIAL_CHUNK_Z, ownershipInitialChunkZ);
                SculptDetachedVolumePayload payload = getVolumetricPayload();
                if (payload != null) {
                    tag.putLong(NBT_OWNERSHIP_PAYLOAD_REVISION, payload.revision());
                    tag.putLong(NBT_OWNERSHIP_PAYLOAD_HASH, payload.contentHash());
                    tag.putInt(NBT_OWNERSHIP_EXACT_MASS, payload.exactMassUnits());
                    tag.putInt(NBT_OWNERSHIP_SURFACE_QUADS, payload.surfaceQuadCount());
                }
                if (ownershipCheckpointed) tag.putBoolean(NBT_OWNERSHIP_CHECKPOINTED, true);
            }
            if (hasQuotaReceipt()) {
                tag.putUUID(NBT_QUOTA_RECEIPT_TRANSACTION, quotaReceiptTransaction);
                tag.putInt(NBT_QUOTA_RECEIPT_GENERATION, quotaReceiptGeneration);
            }
            // Default values are omitted and load back as defaults.
            if (volumetricWakePending) tag.putBoolean(NBT_WAKE_PENDING, true);
            if (volumetricWakeNotBefore > 0L) tag.putLong(NBT_WAKE_NOT_BEFORE, volumetricWakeNotBefore);
            if (volumetricSupportedTicks > 0) tag.putInt("DetachedSupportedTicks", volumetricSupportedTicks);
            if (volumetricQuotaOwned) {
                tag.putBoolean(NBT_VOLUME_QUOTA_OWNED, true);
                if (volumetricQuotaSurfaceQuads > 0) {
                    tag.putInt(NBT_VOLUME_QUOTA_SURFACE_QUADS,
                        volumetricQuotaSurfaceQuads);
                }
            }
            tag.putFloat("VolumeAngleX", entityData.get(VOLUME_ANGLE_X));
            tag.putFloat("VolumeAngleY", entityData.get(VOLUME_ANGLE_Y));
            tag.putFloat("VolumeAngleZ", entityData.get(VOLUME_ANGLE_Z));
            tag.putBoolean("VolumeSleeping", entityData.get(VOLUME_SLEEPING));
            tag.putBoolean("VolumeActive", entityData.get(VOLUME_ACTIVE));
            tag.putBoolean(NBT_VOLUME_SUSPENDED, entityData.get(VOLUME_SUSPENDED));
            if (rigidMotion != null) {
                tag.put(NBT_RIGID_MOTION, SculptDebrisRigidMotion.save(rigidMotion));
            }
            return;
        }
        // Legacy flakes save their velocity and spin instead.
        tag.putDouble("VelX", velocity.x);
        tag.putDouble("VelY", velocity.y);
        tag.putDouble("VelZ", velocity.z);
        tag.putFloat("RotX", rotX);
        tag.putFloat("RotY", rotY);
        tag.putFloat("RotZ", rotZ);
    }

    /**
     * A receipt child ignores every server removal except an unload into its chunk or an
     * authorized discard, so callers check isRemoved after discard.
     */
    @Override
    public void remove(RemovalReason reason) {
        // A receipt child may only be unloaded, or discarded by its own receipt transaction.
        if (!level().isClientSide && isVolumetric() && hasQuotaReceipt()
            && reason != RemovalReason.UNLOADED_TO_CHUNK) {
            // The authorization set by a retire method must match this receipt's id and
            // generation, and the reason must be DISCARDED; otherwise the call returns and the
            // entity stays.
            boolean authorized = quotaReceiptRemovalAuthorization != null
                && quotaReceiptRemovalAuthorization.equals(quotaReceiptTransaction)
                && quotaReceiptRemovalGeneration == quotaReceiptGeneration
                && reason == RemovalReason.DISCARDED;
            if (!authorized) return;
        }
        // Every server removal that proceeds unregisters the body from the moving budget.
        if (!level().isClientSide && isVolumetric()) {
            SculptDetachedMovingBudget.unregister(this);
        }
        // Release this body's quota weight unless a receipt or a committed journal holds it.
        if (!level().isClientSide && volumetricQuotaOwned
            && reason.shouldDestroy() && !hasQuotaReceipt()
            && (!hasOwnershipJournal() || !ownershipJournalCommitted)
            && level() instanceof ServerLevel serverLevel) {
            // Ownership is cleared before the release call, so the weight is returned only once.
            volumetricQuotaOwned = false;
            int releasedWeight = volumetricQuotaSurfaceQuads;
            volumetricQuotaSurfaceQuads = 0;
            SculptDetachedQuotaData.release(serverLevel, releasedWeight);
        }
        super.remove(reason);
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // Volumetric bodies stay in their dimension.
        return !isVolumetric() && super.canChangeDimensions(from, to);
    }

    /**
     * A receipt child can neither ride nor take passengers, matching the retire methods, which
     * refuse any body that rides or carries.
     */
    @Override
    public boolean startRiding(Entity vehicle, boolean force) {
        if (hasQuotaReceipt()) return false;
        return super.startRiding(vehicle, force);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return !hasQuotaReceipt() && super.canAddPassenger(passenger);
    }

    /**
     * Volumetric bodies report their structural material; legacy flakes decode OriginalState and
     * fall back to stone when it is missing.
     */
    public BlockState getOriginalState() {
        SculptDetachedVolumePayload payload = getVolumetricPayload();
        if (payload != null) return payload.structuralMaterial();
        CompoundTag tag = getDataTag();
        if (tag.contains("OriginalState")) {
            return NbtUtils.readBlockState(
                this.level().holderLookup(Registries.BLOCK),
                tag.getCompound("OriginalState"));
        }
        return Blocks.STONE.defaultBlockState();
    }

    /**
     * Indexes Direction.values() with the stored ordinal; a missing key reads as 0, giving the
     * first direction.
     */
    public Direction getFace() {
        CompoundTag tag = getDataTag();
        int ord = tag.getInt("Face");
        return Direction.values()[ord];
    }

    /**
     * Reverses the bit packing done in init.
     */
    public float[] getDisplacements() {
        CompoundTag tag = getDataTag();
        int[] ints = tag.getIntArray("Displacements");
        float[] result = new float[ints.length];
        for (int i = 0; i < ints.length; i++) {
            result[i] = Float.intBitsToFloat(ints[i]);
        }
        return result;
    }

    public int getGridSize() {
        CompoundTag tag = getDataTag();
        return tag.getInt("GridSize");
    }

    public float getHitU() { return getDataTag().getFloat("HitU"); }
    public float getHitV() { return getDataTag().getFloat("HitV"); }

    /**
     * Legacy flakes fade linearly over 40 ticks after tick 160, so age 180 gives 0.5; volumetric
     * bodies stay opaque.
     */
    public float getFadeAlpha() {
        if (isVolumetric()) return 1.0f;
        int age = getAgeTicks();
        if (age > 160) return 1.0f - (age - 160) / 40.0f;
        return 1.0f;
    }

    /**
     * Region accessors read 0 when the key is absent; hasRegionData tells region flakes from
     * displacement flakes by the MinI key.
     */
    public int getMinI() { return getDataTag().getInt("MinI"); }
    public int getMinJ() { return getDataTag().getInt("MinJ"); }
    public int getMaxI() { return getDataTag().getInt("MaxI"); }
    public int getMaxJ() { return getDataTag().getInt("MaxJ"); }
    public int getRegionW() { return getDataTag().getInt("RegionW"); }
    public int getRegionH() { return getDataTag().getInt("RegionH"); }

    public float[] getDeltas() {
        CompoundTag tag = getDataTag();
        int[] ints = tag.getIntArray("Deltas");
        float[] result = new float[ints.length];
        for (int i = 0; i < ints.length; i++) {
            result[i] = Float.intBitsToFloat(ints[i]);
        }
        return result;
    }

    public boolean hasRegionData() {
        return getDataTag().contains("MinI");
    }

    /**
     * While the client hides a suspended or not yet revealed body, each position update resets the
     * old position to the current one, so hidden movement is not interpolated.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        boolean collapseHiddenHistory = level().isClientSide && isVolumetric()
            && (isVolumetricSuspended() || tickCount < clientVolumeRevealNotBeforeTick);
        super.lerpTo(x, y, z, yRot, xRot, steps);
        if (collapseHiddenHistory) {
            setOldPosAndRot();
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A new DATA value invalidates every cache derived from it, lifts the quarantine and the
        // fence latch, resets the reveal delay, then recomputes building collision and size.
        if (DATA.equals(key)) {
            cachedVolumePayload = null;
            cachedVolumeRevision = Long.MIN_VALUE;
            cachedVolumeHash = Long.MIN_VALUE;
            cachedVolumeInvalid = false;
            invalidVolumeQuarantined = false;
            cachedActivationFences = null;
            cachedActivationFencesInvalid = false;
            clientActivationFenceSatisfied = false;
            clientVolumeRevealNotBeforeTick = Integer.MIN_VALUE;
            cachedVolumeBody = null;
            cachedVolumeBodyKey = Long.MIN_VALUE;
            syncVolumetricBuildingCollision();
            refreshDimensions();
        } else if (level().isClientSide && VOLUME_SUSPENDED.equals(key)) {
            // Suspension on the client cancels any reveal delay.
            if (entityData.get(VOLUME_SUSPENDED)) {
                clientVolumeRevealNotBeforeTick = Integer.MIN_VALUE;
            } else {
                // On reveal the client snaps position history and all three angle pairs to the
                // current values, marks the updates as one tick old so no interpolation is
                // pending, and hides the body for this tick only.
                setOldPosAndRot();
                float angleX = entityData.get(VOLUME_ANGLE_X);
                float angleY = entityData.get(VOLUME_ANGLE_Y);
                float angleZ = entityData.get(VOLUME_ANGLE_Z);
                clientVolumeAngleX = angleX;
                previousVolumeAngleX = angleX;
                clientVolumeAngleY = angleY;
                previousVolumeAngleY = angleY;
                clientVolumeAngleZ = angleZ;
                previousVolumeAngleZ = angleZ;
                clientVolumeAngleXPrimed = true;
                clientVolumeAngleYPrimed = true;
                clientVolumeAngleZPrimed = true;
                clientVolumeAngleXUpdateTick = tickCount - 1;
                clientVolumeAngleYUpdateTick = tickCount - 1;
                clientVolumeAngleZUpdateTick = tickCount - 1;
                clientVolumeBoundsPendingSettle = false;
                clientVolumeRevealNotBeforeTick = tickCount + 1;
                refreshClientVolumeBounds(getVolumetricPayload());
            }
        } else if (level().isClientSide && VOLUME_ANGLE_X.equals(key)) {
            // The previous angle is the last client value, or the new value on the first update so
            // the first sample does not swing in from zero.
            previousVolumeAngleX = clientVolumeAngleXPrimed
                ? clientVolumeAngleX : entityData.get(VOLUME_ANGLE_X);
            clientVolumeAngleX = entityData.get(VOLUME_ANGLE_X);
            clientVolumeAngleXPrimed = true;
            clientVolumeAngleXUpdateTick = tickCount;
            // Bounds are rebuilt at once to cover both angles and settled later.
            clientVolumeBoundsPendingSettle = true;
            refreshClientVolumeBounds(getVolumetricPayload());
        } else if (level().isClientSide && VOLUME_ANGLE_Y.equals(key)) {
            previousVolumeAngleY = clientVolumeAngleYPrimed
                ? clientVolumeAngleY : entityData.get(VOLUME_ANGLE_Y);
            clientVolumeAngleY = entityData.get(VOLUME_ANGLE_Y);
            clientVolumeAngleYPrimed = true;
            clientVolumeAngleYUpdateTick = tickCount;
            clientVolumeBoundsPendingSettle = true;
            refreshClientVolumeBounds(getVolumetricPayload());
        } else if (level().isClientSide && VOLUME_ANGLE_Z.equals(key)) {
            previousVolumeAngleZ = clientVolumeAngleZPrimed
                ? clientVolumeAngleZ : entityData.get(VOLUME_ANGLE_Z);
            clientVolumeAngleZ = entityData.get(VOLUME_ANGLE_Z);
            clientVolumeAngleZPrimed = true;
            clientVolumeAngleZUpdateTick = tickCount;
            clientVolumeBoundsPendingSettle = true;
            refreshClientVolumeBounds(getVolumetricPayload());
        }
    }

    /**
     * Once an angle update is at least a tick old, collapses its previous angle onto the current
     * one so the bounds shrink back to the current rotation.
     */
    private void settleClientVolumeBounds(SculptDetachedVolumePayload payload) {
        // Any axis updated on this very tick keeps the settle pending for the next tick.
        boolean pending = false;
        if (clientVolumeAngleXPrimed) {
            if (tickCount > clientVolumeAngleXUpdateTick) {
                previousVolumeAngleX = entityData.get(VOLUME_ANGLE_X);
            } else {
                pending = true;
            }
        }
        if (clientVolumeAngleYPrimed) {
            if (tickCount > clientVolumeAngleYUpdateTick) {
                previousVolumeAngleY = entityData.get(VOLUME_ANGLE_Y);
            } else {
                pending = true;
            }
        }
        if (clientVolumeAngleZPrimed) {
            if (tickCount > clientVolumeAngleZUpdateTick) {
                previousVolumeAngleZ = entityData.get(VOLUME_ANGLE_Z);
            } else {
                pending = true;
            }
        }
        clientVolumeBoundsPendingSettle = pending;
        refreshClientVolumeBounds(payload);
    }

    /** Builds one client AABB covering both the previous and the current rotation. */
    private void refreshClientVolumeBounds(SculptDetachedVolumePayload payload) {
        if (!level().isClientSide || payload == null) return;
        SculptDebrisRigidMotion.Body body = volumeBody(payload);
        // An unprimed axis uses the synced angle for both ends of the union.
        double previousX = clientVolumeAngleXPrimed ? previousVolumeAngleX : entityData.get(VOLUME_ANGLE_X);
        double previousY = clientVolumeAngleYPrimed ? previousVolumeAngleY : entityData.get(VOLUME_ANGLE_Y);
        double previousZ = clientVolumeAngleZPrimed ? previousVolumeAngleZ : entityData.get(VOLUME_ANGLE_Z);
        SculptDebrisRotation.unionRotatedHalfExtents(body.halfX(), body.halfY(), body.halfZ(),
            previousX, previousY, previousZ, entityData.get(VOLUME_ANGLE_X),
            entityData.get(VOLUME_ANGLE_Y), entityData.get(VOLUME_ANGLE_Z),
            rotatedVolumeHalfExtents, targetVolumeHalfExtents);
        setBoundingBox(new AABB(
            getX() - rotatedVolumeHalfExtents[0], getY() - rotatedVolumeHalfExtents[1],
            getZ() - rotatedVolumeHalfExtents[2], getX() + rotatedVolumeHalfExtents[0],
            getY() + rotatedVolumeHalfExtents[1], getZ() + rotatedVolumeHalfExtents[2]));
    }

    /**
     * Returns the synced value off the client, for legacy flakes, and before an axis has been
     * primed.
     */
    private float interpolatedVolumeAngle(float previous, float current,
            float serverValue, float partialTick, int updateTick, boolean primed) {
        if (!isVolumetric() || !level().isClientSide || !primed) return serverValue;
        return SculptDebrisAngleInterpolation.sample(
            previous, current, partialTick, updateTick, tickCount, true);
    }

    /**
     * Rejects null and any NaN or infinite component.
     */
    private static boolean finite(Vec3 value) {
        return value != null
            && Double.isFinite(value.x)
            && Double.isFinite(value.y)
            && Double.isFinite(value.z);
    }

    private static float finiteFloat(float value) {
        return Float.isFinite(value) ? value : 0.0f;
    }
}
