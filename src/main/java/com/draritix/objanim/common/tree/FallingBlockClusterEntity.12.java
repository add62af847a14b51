package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionPoseRebase;
import com.draritix.objanim.common.config.CollisionSettings;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import java.util.Arrays;
import java.util.BitSet;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FallingBlockClusterEntity extends Entity {
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(FallingBlockClusterEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_X = SynchedEntityData.defineId(FallingBlockClusterEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Y = SynchedEntityData.defineId(FallingBlockClusterEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Z = SynchedEntityData.defineId(FallingBlockClusterEntity.class,
            EntityDataSerializers.FLOAT);
    private transient TreePortableDropMotion.State portableMotion;

    private enum RetainedSplitSupport { SUPPORTED, UNSUPPORTED, WAITING }
    private transient FelledTrunkCollisionMesh.Section axeCollisionSection;
    private transient long pieceMassRevision = -1L;
    private transient TreePieceMass.Mass cachedPieceMass;

    @Nullable
    private static TreeCutImpulse.Body cutImpulseBody(@Nullable CompoundTag pieceData,
                                                      float fromY,
                                                      float topY,
                                                      AxeChoppedBlockEntity.Notch completedCut) {
        if (pieceData == null || completedCut == null) return null;
        TreePieceMass.Mass mass = TreePieceMass.pieceMass(pieceData, fromY, topY);
        // The negated comparison rejects a NaN volume as well as zero or negative volume.
        if (!(mass.woodVolume() > 0.0f) || !finite(mass.localCenter())) return null;
        // RemovedTreeComponents is a bit set stored as longs; stream() yields the set bit indices
        // in ascending order.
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
        // The absolute value is taken and floored at 0.01, so a negative or near-zero scale still
        // gives a body of positive size.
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

    private static TreeCutImpulse.Result worldCutRelease(TreeCutImpulse.Result local,
                                                         ObjCollisionInstance sourcePose) {
        if (local == null || sourcePose == null) return TreeCutImpulse.Result.ZERO;
        Vec3 localLinear = local.linearVelocity();
        // Subtracting the mapped origin removes the pose translation and leaves only the rotation.
        // The result is then rescaled to the local speed, so any pose scale does not change the
        // speed. For example, local (0,0,2) mapped to a rotated (4,0,0) becomes (2,0,0).
        Vec3 rotated = sourcePose.localPointToWorld(localLinear)
                .subtract(sourcePose.localPointToWorld(Vec3.ZERO));
        // Below a squared length of 1e-20 the direction is undefined, so the release is treated as
        // having no linear velocity.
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
        if (pieceData == null || sourcePose == null || sourceSection == null || sourceSection.isEmpty()) return null;
        TreePieceMass.Mass mass = TreePieceMass.pieceMass(pieceData, fromY, topY);
        if (!finite(mass.localCenter()) || !(mass.woodVolume() > 0.0f)) return null;
        Vec3 center = mass.localCenter();
        // The center is written into pieceData before any later check can fail, so a null return
        // can still leave pieceData changed; splitRoot passes only copies.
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

        // The mass center is relative to the section, so the source cut height is subtracted to
        // express it in the source pose's local frame before mapping it to world space.
        Vec3 anchor = sourcePose.localPointToWorld(new Vec3(
                center.x, center.y - sourceSection.cutY(), center.z));
        if (!finite(anchor)) return null;
        double formerRootX = getX();
        double formerRootY = getY();
        double formerRootZ = getZ();
        // Once a pose is ready, the old root is the entity position plus its stored offset; the
        // new offset keeps that same world root relative to the new anchor.
        if (pieceData.getBoolean("TreePortablePoseReady")) {
            formerRootX += finiteTagDouble(pieceData, "TreePortableRootOffsetX");
            formerRootY += finiteTagDouble(pieceData, "TreePortableRootOffsetY");
            formerRootZ += finiteTagDouble(pieceData, "TreePortableRootOffsetZ");
        }
        pieceData.putBoolean("TreePortablePoseReady", true);
        // An existing base fall angle is kept, so repeated rebasing does not reset it to the
        // current animation angle.
        pieceData.putFloat("TreePortableBaseFallAngle",
                pieceData.contains("TreePortableBaseFallAngle", Tag.TAG_FLOAT)
                        ? pieceData.getFloat("TreePortableBaseFallAngle")
                        : fallAnimationAngle(pieceData, getAgeTicks(), 0.0f));
        pieceData.putDouble("TreePortableRootOffsetX", formerRootX - anchor.x);
        pieceData.putDouble("TreePortableRootOffsetY", formerRootY - anchor.y);
        pieceData.putDouble("TreePortableRootOffsetZ", formerRootZ - anchor.z);
        // The provisional pose uses this entity's synced portable angles, so the correction is
        // measured against the orientation the piece will actually have.
        double angleX = entityData.get(PORTABLE_ANGLE_X);
        double angleY = entityData.get(PORTABLE_ANGLE_Y);
        double angleZ = entityData.get(PORTABLE_ANGLE_Z);
        ObjCollisionInstance provisional = buildPortableCollisionInstanceAt(
                pieceData, pieceSection, anchor.x, anchor.y, anchor.z,
                angleX, angleY, angleZ);
        if (provisional == null) return null;
        // The correction between where the source pose placed the piece and where the provisional
        // pose places it is added onto the offsets written just above.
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
     * This drops out-of-range indices and duplicates and returns the rest sorted. With count 5,
     * [3,-1,3,9,0] becomes [0,3]; a null array, an empty array or a non-positive count gives an
     * empty array.
     */
    private static int[] sanitizedComponents(int[] components, int count) {
        return components == null || components.length == 0 || count <= 0
                ? new int[0]
                : Arrays.stream(components)
                        .filter(component -> component >= 0 && component < count)
                        .distinct().sorted().toArray();
    }

    /**
     * Out-of-range indices are ignored, and a negative count gives an empty set.
     */
    private static BitSet componentBits(int[] components, int count) {
        BitSet bits = new BitSet(Math.max(0, count));
        if (components != null) {
            for (int component : components) if (component >= 0 && component < count) bits.set(component);
        }
        return bits;
    }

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
     * These byte codes must stay in step with hasPersistedTreeContactSource, which accepts only 1
     * and 2.
     */
    private static byte persistedTreeContactSource(@Nullable TreeLandingSupport.HitSource source) {
        if (source == TreeLandingSupport.HitSource.STANDING_TREE) return 1;
        if (source == TreeLandingSupport.HitSource.FELLED_TREE) return 2;
        return 0;
    }

    private static boolean hasPersistedTreeContactSource(@Nullable CompoundTag data) {
        if (data == null || !data.contains("TreeContactTreeSource", Tag.TAG_BYTE)) return false;
        byte source = data.getByte("TreeContactTreeSource");
        return source == 1 || source == 2;
    }

    private static double finiteTagDouble(CompoundTag data, String key) {
        if (data == null || key == null || !data.contains(key, Tag.TAG_DOUBLE)) return 0.0;
        double value = data.getDouble(key);
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * The fallback is returned as given and is not normalized.
     */
    private static Vec3 unitOr(@Nullable Vec3 value, Vec3 fallback) {
        Vec3 finite = finiteVec(value, fallback);
        double length = finite.length();
        return Double.isFinite(length) && length > 1.0E-12 ? finite.scale(1.0 / length) : fallback;
    }

    private static AxeChoppedBlockEntity.Notch copyNotch(AxeChoppedBlockEntity.Notch notch) {
        // Round-tripping through NBT produces an independent Notch instance.
        return AxeChoppedBlockEntity.Notch.fromNBT(notch.toNBT());
    }

    /**
     * This key is a bit mask (detailed branches = 1, exact selection raycast = 2, both = 3);
     * portable drops always use 0.
     */
    private int desiredCollisionRoleKey() {
        if (TreePieceLifecycle.isPortableDrop(getDataTag())) return 0;
        return (CollisionSettings.branchesDetailed() ? 1 : 0)
                | (CollisionSettings.exactTreeSelectionRaycast() ? 2 : 0);
    }

    public boolean isSettled() {
        return TreePieceLifecycle.isToolReady(getDataTag(), entityData.get(AGE), settledAge());
    }

    public float getSectionFrom() {
        CompoundTag data = getDataTag();
        if (data == null) return 0.0F;
        // Older tags without FromY fall back to RingY.
        return data.contains("FromY") ? data.getFloat("FromY") : data.getFloat("RingY");
    }

    public float getTopY() {
        CompoundTag data = getDataTag();
        if (data == null) return 0.0F;
        // With no TopY the section is open upward.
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
        // The snapshot is the base for both halves and for the post-spawn comparison, so it must
        // be taken before anything on this entity changes.
        CompoundTag original = live.copy();
        float from = getSectionFrom();
        float to = getTopY();
        // The cut is quantized before the bounds check so that the checked value is the one stored
        // in FromY and TopY.
        aboveY = FelledTrunkCollisionMesh.quantizeCut(aboveY);
        // The negated form also rejects a NaN cut, and a cut equal to either bound would leave an
        // empty half.
        if (!(aboveY > from && aboveY < to)) {
            TreeDiagnosticTrace.topologyUnavailable(null, null, this, null, "felled_root",
                    "cut_outside_interval", sourceSection.rootComponent());
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_root", false,
                    "cut_outside_interval", sourceSection.rootComponent(), null);
            return null;
        }

        FallingBlockClusterEntity upper = new FallingBlockClusterEntity(ModRegistries.FALLING_BLOCK_CLUSTER.get(), level());
        upper.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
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
        bumpRevision(copy, "TreeMeshRevision");
        bumpRevision(copy, "TreeCollisionRevision");
        // The remainder is passed only when the lower half moves; a supported lower half is
        // constrained instead of being given its own release.
        TreeCutImpulse.PairPlan cutRelease = separatedCutReleasePair(copy, aboveY, to,
                lowerMoves ? lower : null, from, aboveY, completedCut, sourcePose,
                lowerMoves ? TreeCutImpulse.RemainderConstraint.FREE
                        : TreeCutImpulse.RemainderConstraint.SUPPORTED);
        // The upper piece is placed at its rebased anchor before init and spawn; its earlier
        // position is only provisional.
        upper.moveTo(upperAnchor.x, upperAnchor.y, upperAnchor.z, getYRot(), getXRot());
        upper.init(copy);
        TreeDiagnosticTrace.bindCurrentAction(upper);
        upper.entityData.set(AGE, inheritedPoseAge(copy));
        TreeCutImpulse.Result upperRelease = cutRelease.separated();
        armSeparatedRigidPiece(upper, upperRelease.linearVelocity(), upperRelease.angularVelocity());
        if (!level().addFreshEntity(upper)) {
            upper.discard();
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_root", false,
                    "spawn_rejected", sourceSection.rootComponent(), null);
            return null;
        }
        // The spawn can run other code, so the split commits only if the upper entity still holds
        // exactly the prepared tag, this entity is still the one registered under its id, and its
        // tag still equals the snapshot taken before the split; otherwise the upper piece is
        // discarded and this entity is left untouched.
        if (upper.isRemoved() || !copy.equals(upper.getDataTag())
                || isRemoved() || level().getEntity(getId()) != this
                || !original.equals(getDataTag())) {
            upper.discard();
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_root", false,
                    "post_spawn_owner_stale", sourceSection.rootComponent(), null);
            return null;
        }
        // The lower half is published only after the upper half has spawned and passed the check
        // above, so every earlier return leaves this entity's data and position unchanged.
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
        return TreePieceMass.pieceMass(data, getSectionFrom(), getTopY()).woodVolume();
    }

    /** Mass of this piece, cached per mesh revision. */
    public TreePieceMass.Mass pieceMass() {
        CompoundTag data = getDataTag();
        if (data == null) {
            // With no data a fresh zero mass is returned and nothing is cached.
            return new TreePieceMass.Mass(0.0f, Vec3.ZERO);
        }
        // The cache is reused while the mesh revision is unchanged, so a change to FromY or TopY
        // is seen only together with a revision change. The initial revision of -1 forces the
        // first computation.
        long revision = getMeshRevision();
        var cached = cachedPieceMass;
        if (cached != null && pieceMassRevision == revision) return cached;
        var computed = TreePieceMass.pieceMass(
                data, getSectionFrom(), getTopY());
        cachedPieceMass = computed;
        pieceMassRevision = revision;
        return computed;
    }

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
        // The angle is in radians in (-π, π]; a normal of (0, 0, 1) gives π/2.
        if (notch != null) return (float) Math.atan2(notch.normalZ, notch.normalX);
        CompoundTag data = getDataTag();
        return data == null ? 0.0F : data.getFloat("CutAngle");
    }

    private void mutate(Consumer<CompoundTag> change) {
        // The change is made on a copy and then published, so the live tag is never edited in
        // place.
        CompoundTag copy = getDataTag().copy();
        change.accept(copy);
        publishData(copy, true, false);
    }

    public void setCutProgress(float atY, int hits) { setCutProgress(atY, 0.0F, hits); }

    public void setCutProgress(float atY, float angle, int hits) {
        mutate(t -> {
            t.putFloat("CutAt", atY);
            // A non-finite angle is stored as 0.
            t.putFloat("CutAngle", Float.isFinite(angle) ? angle : 0.0F);
            t.putInt("CutHits", hits);
        });
    }

    public void stampFelled(long gameTime) {
        CompoundTag copy = getDataTag().copy();
        copy.putLong("FelledAt", gameTime);
        publishData(copy, false, false);
    }

    boolean pollPortablePickup(LivingEntity collector, @Nullable ObjCollisionInstance mesh) {
        CompoundTag data = getDataTag();
        // Pickup applies only to non-procedural tree pieces that are portable drops, and only once
        // they are settled.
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
        tryCollectPortablePiece(player, null);
    }

}
