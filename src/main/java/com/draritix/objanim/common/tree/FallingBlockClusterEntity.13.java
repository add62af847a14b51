package com.draritix.objanim.common.tree;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionOverlap;
import com.draritix.objanim.common.collision.ObjMeshComponents;
import com.draritix.objanim.common.config.TreeCutConfig;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FallingBlockClusterEntity extends Entity {

    // entity data accessors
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
    private long movingTreeCollisionRetryAt;
    private int movingTreeCollisionRetryCount;

    private boolean movingTreeCollisionPermanentlyQuarantined;

    private transient boolean persistedZeroAngleRootRecoveryPending;

    private transient TreeBoundaryRetryPolicy.State persistedZeroAngleRootRecoveryRetry = TreeBoundaryRetryPolicy.ready();

    private transient ObjCollisionInstance pickupCollisionInstance;

    private transient ObjCollisionInstance axeCollisionInstance;

    public boolean tryCollectPortablePiece(LivingEntity collector) {
        return this.tryCollectPortablePiece(collector, null);
    }

    /**
     * Order matters: the descriptor is snapshotted before the drop transaction opens. The
     * transaction commits only after this entity is actually removed, so loot is granted at most
     * once, and never while the piece stays in the world.
     */
    private boolean tryCollectPortablePiece(LivingEntity collector,
                                            @Nullable ObjCollisionInstance knownMesh) {
        // Pickup runs only on the server, for a living collector that is not a spectator.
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
        // When no harvest loot is granted for this collector, the piece is removed without drops
        // and still counts as collected.
        if (!TreePiecePickup.grantsHarvestLoot(creative)) {
            discard();
            return true;
        }
        int harvestUnits;
        if (data.contains("TreePortableHarvestUnits", Tag.TAG_INT)) {
            // A stored negative unit count is clamped to 0, so the pickup still removes the piece
            // but may yield no items.
            harvestUnits = Math.max(0, data.getInt("TreePortableHarvestUnits"));
        } else {
            // Fallback for descriptors without stored harvest units.
            TreePieceMass.Mass legacyMass = pieceMass();
            // Without stored units, a piece whose computed wood volume is not portable cannot be
            // picked up.
            if (!TreePiecePickup.portable(legacyMass.woodVolume())) {
                return false;
            }
            harvestUnits = TreeHarvest.toHarvestUnits(legacyMass.woodVolume());
        }
        List<ItemStack> stacks = TreeHarvest.toStacks(
                TreeWood.fromName(getDataTag().getString("VrrwWood")), harvestUnits, level().getRandom());
        // Copied so that any change to the synced descriptor during beginImmediatePickup can be
        // detected below and the pickup abandoned.
        CompoundTag ownershipSnapshot = data.copy();
        Vec3 conversionPoint = new Vec3(
                collector.getX(),
                collector.getBoundingBox().minY + Math.min(0.5D, collector.getBbHeight() * 0.5D),
                collector.getZ());
        TreeHarvest.DropTransaction drops =
                TreeHarvest.beginImmediatePickup(level(), conversionPoint, stacks);
        // Rolls back if the transaction is gone or invalid, the entity was removed meanwhile, or
        // the descriptor differs from the snapshot.
        if (drops == null || !drops.remainsValid() || isRemoved()
                || !ownershipSnapshot.equals(getDataTag())) {
            if (drops != null) drops.rollback();
            return false;
        }
        // Commit is tied to discard taking effect. If the entity is still present afterwards, the
        // drops are rolled back and the pickup fails.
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

    public static void classifyPortableDescriptor(CompoundTag data,
                                                  float minimumY,
                                                  float maximumY) {
        if (data == null || !TreePieceLifecycle.isPortablePieceDescriptor(data)) return;
        var mass = TreePieceMass.pieceMass(data, minimumY, maximumY);
        TreePieceLifecycle.classifyPortableDrop(data, mass.woodVolume(), mass.localCenter());
        // Non-finite centers are stored as zero, so the three center keys always hold finite
        // numbers.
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
     * Settled age is the full hinge motion followed by the landing settle time.
     */
    private int settledAge() {
        CompoundTag data = getDataTag();
        return hingeMotionTicks(data) + landingSettleTicks(data);
    }

    static int landingSettleTicks(@Nullable CompoundTag data) {
        // 40 ticks is passed as the default landing settle time.
        return TreePieceLifecycle.landingSettleTicks(data, 40);
    }

    public boolean hasPortableRigidPose() {
        CompoundTag data = getDataTag();
        return data != null && data.getBoolean("TreePortablePoseReady");
    }

    public Vec3 getPortableModelRootOffset() {
        CompoundTag data = getDataTag();
        // Without a rigid pose the offset is zero. Each component is read through finiteTagDouble.
        if (!hasPortableRigidPose()) return Vec3.ZERO;
        return new Vec3(
                finiteTagDouble(data, "TreePortableRootOffsetX"),
                finiteTagDouble(data, "TreePortableRootOffsetY"),
                finiteTagDouble(data, "TreePortableRootOffsetZ"));
    }

    public Vec3 getPortableLocalCenter() {
        return hasPortableRigidPose() ? TreePieceLifecycle.portableLocalCenter(getDataTag()) : Vec3.ZERO;
    }

    public float getPortableBaseFallAngle() {
        CompoundTag data = getDataTag();
        // Without a rigid pose, the angle comes from the hinge animation at the current age, with
        // no partial tick.
        if (!hasPortableRigidPose()) return fallAnimationAngle(data, getAgeTicks(), 0.0F);
        float baseAngle = data.getFloat("TreePortableBaseFallAngle");
        // A non-finite stored angle falls back to the target angle. A missing key reads as 0,
        // which is finite and used as is.
        return Float.isFinite(baseAngle) ? baseAngle : fallTargetAngle(data);
    }

    public Vec3 getPortableRenderAngles(float partialTick) {
        if (!hasPortableRigidPose()) return Vec3.ZERO;
        boolean settled = isSettled();
        float synchronizedX = this.entityData.get(PORTABLE_ANGLE_X);
        float synchronizedY = this.entityData.get(PORTABLE_ANGLE_Y);
        float synchronizedZ = this.entityData.get(PORTABLE_ANGLE_Z);
        // All three axes use the same rule, combining the previous and current client angles with
        // the synced angle.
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

    public float getTreeSlopeRollAngle(float partialTick) {
        return (float) TreeSlopeRollPose.angle(getDataTag(), getAgeTicks(), partialTick);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        if (hasPortableRigidPose()) {
            return this.getBoundingBox().inflate(foliageCullingPadding(getDataTag()));
        }
        ObjCollisionInstance exact = pickupCollisionInstance != null
                ? pickupCollisionInstance
                : axeCollisionInstance;
        // A settled piece with a known exact mesh culls by the mesh bounds plus foliage padding.
        // Otherwise it uses a fixed 26-block padding, plus 8 more while a slope-roll pose is
        // present.
        return isSettled() && exact != null
                ? exact.worldBounds.inflate(foliageCullingPadding(getDataTag()))
                : this.getBoundingBox().inflate(26.0D + (hasTreeSlopeRollPose() ? 8.0D : 0.0D));
    }

    static double foliageCullingPadding(@Nullable CompoundTag data) {
        return TreePieceLifecycle.foliageCullingPadding(data, 26.0);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSquared) {
        // Compared squared to avoid a square root. At view scale 1, pieces render up to 104 blocks
        // away.
        double range = 104.0D * getViewScale();
        return distanceSquared < range * range;
    }

    // --- persistence ---

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Sweep progress is cleared before the descriptor is replaced, so no progress from a
        // previous state is kept.
        clearPortableSweepProgress();
        entityData.set(DATA, tag.getCompound("Data"));
        entityData.set(AGE, tag.getInt("Age"));
        portableMotion = TreePortableDropStateCodec.read(tag);
        // Restores the synced portable angles from the decoded motion state. When no motion state
        // was saved, they are left unchanged.
        if (portableMotion != null) syncPortableAngles(portableMotion);
        // Every load flags the zero-angle root recovery and resets its retry state; neither value
        // is persisted.
        persistedZeroAngleRootRecoveryPending = true;
        persistedZeroAngleRootRecoveryRetry = TreeBoundaryRetryPolicy.ready();
        movingTreeCollisionRetryAt = Math.max(0L, tag.getLong("TreeInitRetryAt"));
        movingTreeCollisionRetryCount = Math.max(0, tag.getInt("TreeInitRetryCount"));
        // Saves that need revalidation after a restart start their retry schedule over.
        if (TreeRigidInitializationQueue.requiresRestartRevalidation(tag)) {
            movingTreeCollisionRetryAt = 0L;
            movingTreeCollisionRetryCount = 0;
        }
        // Quarantine is never read from the save, so each load starts unquarantined.
        movingTreeCollisionPermanentlyQuarantined = false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Data", entityData.get(DATA));
        tag.putInt("Age", entityData.get(AGE));
        TreePortableDropStateCodec.put(tag, portableMotion);
        // The retry time is written only when positive and not Long.MAX_VALUE, and neither retry
        // value is written while quarantined. An unwritten key loads back as 0.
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
        // atan2(sin, cos) wraps the difference into [-π, π], so interpolation takes the short way
        // round. From 350° to 10° the delta is +20°, not -340°.
        double diff = Math.atan2(Math.sin(targetRad - rad), Math.cos(targetRad - rad));
        return rad + diff * t;
    }

    // ========================================================================
    //  Static factories
    // ========================================================================

    /** Pack ring-cut fall data. */
    
    public static CompoundTag pack(float ringY, float yawRad,
                                   BlockState cutState, List<Piece> pieces) {
        CompoundTag t = new CompoundTag();
        t.putFloat("RingY", ringY);
        t.putFloat("Yaw", yawRad);
        // The fall axis and duration come from the current config at pack time. The duration is
        // clamped to at least 1 tick.
        t.putBoolean("FallAroundX", TreeCutConfig.fallAxis == TreeCutConfig.FallAxis.X);
        t.putInt("FallDurationTicks", Math.max(1, TreeCutConfig.fallTicks));
        t.put("CutState", NbtUtils.writeBlockState(cutState));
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
        CompoundTag t = pack(ringY, yawRad, cutState, java.util.List.of());
        t.putBoolean("VrrwTree", true);
        // A null or blank wood name becomes "oak". The variant is folded into 0..7, so -1 becomes
        // 7. A non-finite scale becomes 1, and any other scale is at least 0.01.
        t.putString("VrrwWood", woodType == null || woodType.isBlank() ? "oak" : woodType);
        t.putInt("VrrwVariant", Math.floorMod(variantId, 8));
        t.putBoolean("VrrwProcedural", procedural);
        t.putFloat("VrrwScale", Float.isFinite(scale) ? Math.max(.01F, scale) : 1F);
        t.putFloat("TreeYaw", Float.isFinite(treeYawRad) ? treeYawRad : 0F);
        // Overrides the config-derived axis written by pack: tree descriptors always fall around
        // X.
        t.putBoolean("FallAroundX", true);
        // Default hinge on the tree axis at the ring height.
        t.putFloat("FallPivotX", 0F);
        t.putFloat("FallPivotY", ringY);
        t.putFloat("FallPivotZ", 0F);
        t.putInt("FallDurationTicks", Math.max(1, TreeCutConfig.fallTicks));
        // The target fall angle is a quarter turn (π/2 as a float).
        t.putFloat("TreeFallTargetAngle", 1.5707964F);
        // Called after the pivot, duration and target angle are already in the tag.
        TreePieceLifecycle.beginHingeFall(t);
        // Removed-component bitset, empty at first.
        t.putLongArray("RemovedTreeComponents", new long[0]);
        if (!procedural) {
            FelledTrunkCollisionMesh.Canonical canonical =
                    FelledTrunkCollisionMesh.canonical(t.getString("VrrwWood"), t.getInt("VrrwVariant"), false);
            if (canonical != null && !canonical.isEmpty()) {
                // Both signature keys get the same value, and only when a non-empty canonical mesh
                // exists for this wood and variant.
                t.putLong("TreeMeshSignature", canonical.meshSignature());
                t.putLong("VrrwMeshSignature", canonical.meshSignature());

                t.putInt("TreeRootComponent", canonical.rootComponent());
            }
        }
        // Both revisions start at 1 for a new descriptor.
        t.putLong("TreeMeshRevision", 1L);
        t.putLong("TreeCollisionRevision", 1L);
        return t;
    }

    public static void finalizeDetachedComponentCut(CompoundTag data, @Nullable Vec3 localMassCenter) {
        if (data == null) return;
        orientFallByGravity(data, localMassCenter);
        clearActiveCut(data);
        // Release after the hinge applies only to non-procedural descriptors. It happens after
        // gravity orientation and after the cut is cleared.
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
        float from = TreePieceLifecycle.finalizeSeparatedRootDescriptor(data, exactRigidMotion);
        // Portable classification covers everything from the returned height upward.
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
        CompoundTag t = packVrrw(
                ringY, yawRad, cutState, woodType, variantId, procedural, scale, treeYawRad);
        // A zero signature or negative root leaves the values written by the base packVrrw.
        if (meshSignature != 0L) {
            t.putLong("TreeMeshSignature", meshSignature);
            t.putLong("VrrwMeshSignature", meshSignature);
        }
        if (rootComponent >= 0) t.putInt("TreeRootComponent", rootComponent);
        // Negative indices are dropped and duplicates collapse in the bit set. Null or empty input
        // stores an empty array.
        BitSet removed = new BitSet();
        if (removedComponents != null) {
            for (int component : removedComponents) if (component >= 0) removed.set(component);
        }
        t.putLongArray("RemovedTreeComponents", removed.toLongArray());
        if (includedComponents != null) {
            // Included components are filtered, deduplicated and sorted. For example, [3, -1, 3,
            // 0] becomes [0, 3]. A null array leaves the key absent.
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
                Vec3 hit = activeNotch.localHit();
                FelledTrunkCollisionMesh.Canonical canonical = FelledTrunkCollisionMesh.canonical(
                        t.getString("VrrwWood"), t.getInt("VrrwVariant"), false);
                ObjMeshComponents.Component component = canonical == null ? null
                        : canonical.component(activeNotch.componentId);
                if (finiteVec(hit, null) != null && component != null) {
                    // Hinge = center + axis × projection. With center (0, 2, 0), axis (0, 1, 0)
                    // and projection 1.5, the pivot is (0, 3.5, 0). If the hit is not finite or
                    // the component is not found, the default ring-height pivot stays.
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
        // A missing or non-finite yaw reads as 0.
        if (t == null || !t.contains("TreeYaw")) return 0F;
        float stored = t.getFloat("TreeYaw");
        return Float.isFinite(stored) ? stored : 0F;
    }

    public static boolean fallAroundX(CompoundTag t) {
        // Descriptors without the key follow the config at read time, so a config change alters
        // their axis.
        if (t != null && t.contains("FallAroundX")) return t.getBoolean("FallAroundX");
        return TreeCutConfig.fallAxis == TreeCutConfig.FallAxis.X;
    }

    /** Hinge duration from the descriptor, falling back to the current config. */
    public static int fallTicks(CompoundTag t) {
        // A stored duration is clamped to at least 1 tick. A missing one uses the current config,
        // also clamped.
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
        double fallbackY = t == null ? 0.0D : t.getFloat("RingY");
        // All three pivot keys must be stored as floats. If any is missing, the default pivot on
        // the tree axis at ring height is used.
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

    private static Vec3 rotateY(Vec3 offset, double radians) {
        // A non-finite angle rotates by 0. At +90°, (1, 0, 0) maps to (0, 0, -1).
        double safeRadians = Double.isFinite(radians) ? radians : 0.0D;
        double cosine = Math.cos(safeRadians);
        double sine = Math.sin(safeRadians);
        return new Vec3(
                offset.x * cosine + offset.z * sine,
                offset.y,
                -offset.x * sine + offset.z * cosine);
    }

    private static double lerp(double from, double to, double amount) {
        return from + (to - from) * amount;
    }

}
