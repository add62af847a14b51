package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FallingBlockClusterEntity extends Entity {
    private static final EntityDataAccessor<CompoundTag> DATA = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_X = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Y = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Z = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private transient TreePortableDropMotion.State portableMotion;
    private transient boolean movingTreeCollisionInitialized;
    private transient TreeRigidInitializationQueue.Registration movingTreeCollisionRegistration;
    private long movingTreeCollisionRetryAt;
    private int movingTreeCollisionRetryCount;
    private boolean movingTreeCollisionPermanentlyQuarantined;

    // State of the last indexed collision pose.
    private transient float indexedFromY = Float.NaN, indexedTopY = Float.NaN;
    private transient long indexedRevision = -1L;
    private transient double indexedX = Double.NaN, indexedY = Double.NaN, indexedZ = Double.NaN;
    private transient int indexedRoleKey = -1;
    private transient ObjCollisionInstance collisionInstance;
    private transient ObjCollisionInstance pickupCollisionInstance;
    private transient ObjCollisionInstance axeCollisionInstance;
    private transient FelledTrunkCollisionMesh.Section axeCollisionSection;
    private transient TreePieceLifecycle.SettledAxePoseStamp axePoseStamp;

    @Nullable
    private FelledTrunkCollisionMesh.Canonical reconcileCanonicalState() {
        CompoundTag data = getDataTag();
        // Only non-procedural tree data has a canonical mesh to reconcile against.
        if (data == null || !data.getBoolean("VrrwTree") || data.getBoolean("VrrwProcedural")) return null;
        FelledTrunkCollisionMesh.Canonical canonical = FelledTrunkCollisionMesh.canonical(
                data.getString("VrrwWood"), data.getInt("VrrwVariant"), false);
        if (canonical == null || canonical.isEmpty()) return null;
        long stored = data.contains("TreeMeshSignature", net.minecraft.nbt.Tag.TAG_LONG)
                ? data.getLong("TreeMeshSignature") : 0L;
        long compat = data.contains("VrrwMeshSignature", net.minecraft.nbt.Tag.TAG_LONG)
                ? data.getLong("VrrwMeshSignature") : 0L;
        // Two nonzero signatures that disagree cannot be reconciled, so the data is rejected.
        // Otherwise whichever one is present is used.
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
        // The client only checks the binding. Only the server rewrites and publishes the
        // normalized tag.
        if (level().isClientSide) return canonical;

        // The synced tag is edited through a copy, so nothing visible changes until publishData
        // runs.
        CompoundTag copy = data.copy();
        boolean changed = false;
        int[] removed = sanitizedComponents(copy.contains("RemovedTreeComponents", net.minecraft.nbt.Tag.TAG_LONG_ARRAY)
                ? java.util.BitSet.valueOf(copy.getLongArray("RemovedTreeComponents")).stream().toArray() : new int[0], count);
        boolean explicit = copy.contains("IncludedTreeComponents", net.minecraft.nbt.Tag.TAG_INT_ARRAY);
        int[] included = explicit ? sanitizedComponents(copy.getIntArray("IncludedTreeComponents"), count) : null;
        // Without an explicit selection the root component is never kept in the removed set.
        if (!explicit && java.util.Arrays.binarySearch(removed, root) >= 0) {
            removed = java.util.Arrays.stream(removed).filter(component -> component != root).toArray();
            changed = true;
        }
        // The removed set is rewritten when absent or not in its normalized form.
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
            java.util.BitSet removedMask = componentBits(removed, count), includedMask = explicit ? componentBits(included, count) : null;
            // A notch is dropped if its component is out of range. It is also dropped if it was
            // cut against another mesh signature, sits on a removed component, or lies outside an
            // explicit selection. Negative component ids below count are kept.
            if (notch.componentId >= count || (notch.componentId >= 0
                    && (notch.meshSignature != signature || removedMask.get(notch.componentId)
                    || (includedMask != null && !includedMask.get(notch.componentId))))) {
                clearActiveCut(copy);
                changed = true;
            }
        }
        // Publishing bumps both revisions, which also drops every cached collision pose built from
        // the old tag.
        if (changed) publishData(copy, true, true);
        return canonical;
    }

    private long collisionRevision() {
        CompoundTag data = getDataTag();
        // 0 when there is no data, the same value an unpublished tag reads as.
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

    private void invalidateCollisionCaches() {
        // NaN positions and the -1 revision and role key never compare equal to a real pose, so
        // the next index always rebuilds.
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

    private void publishData(CompoundTag data, boolean meshChanged, boolean collisionChanged) {
        // Revisions are bumped before the tag is set, so the synced copy carries the new values.
        // Caches are cleared only after the new tag is in place.
        if (meshChanged) bumpRevision(data, "TreeMeshRevision");
        if (collisionChanged) bumpRevision(data, "TreeCollisionRevision");
        entityData.set(DATA, data);
        if (collisionChanged) invalidateCollisionCaches();
    }

    private static void bumpRevision(CompoundTag data, String key) {
        long current = data.getLong(key);
        // Wraps to 1 instead of overflowing to a negative value, and skips 0. 0 is what getLong
        // returns for an absent key, so it only ever means "never published".
        data.putLong(key, current == Long.MAX_VALUE ? 1L : current + 1L);
    }

    private static void clearActiveCut(CompoundTag data) {
        // The notch and its cut progress keys are always removed together.
        data.remove("TreeActiveNotch"); data.remove("CutAt"); data.remove("CutHits"); data.remove("CutAngle");
    }

    public static void beginDetachedLanding(CompoundTag data) {
        if (data == null) return;
        // Any old landing plan is cleared before free motion starts, so the two cannot both drive
        // the pose.
        clearLandingPlan(data);
        TreePieceLifecycle.beginFreeRigidMotion(data);
    }

    private void armSeparatedRigidPiece(FallingBlockClusterEntity separated, Vec3 velocity) {
        armSeparatedRigidPiece(separated, velocity, null);
    }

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
        // Angles are copied from this entity first, so the piece starts at the parent's
        // orientation. A finite angular velocity always takes the body-velocity path. The
        // UUID-based release is used only for portable drops without one. Non-finite components
        // fall back to 0.
        separated.portableMotion = !finite(angularVelocity) && portable
                ? TreePortableDropMotion.released(separated.getUUID().getLeastSignificantBits(),
                movement.x, movement.y, movement.z, angleX, angleY, angleZ)
                : TreePortableDropMotion.releasedWithBodyAngularVelocity(movement.x, movement.y, movement.z,
                angleX, angleY, angleZ, finite(angularVelocity) ? angularVelocity.x : 0.0,
                finite(angularVelocity) ? angularVelocity.y : 0.0,
                finite(angularVelocity) ? angularVelocity.z : 0.0);
        separated.syncPortableAngles(separated.portableMotion);
        // Indexing runs after the new motion state is stored, so the first pose uses the released
        // angles.
        separated.preindexSeparatedRigidPose();
    }

    private void rearmSeparatedRigidMotion(Vec3 velocity) {
        rearmSeparatedRigidMotion(velocity, null);
    }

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

    boolean requiresMovingTreeCollisionInitialization() {
        CompoundTag data = getDataTag();
        // Only server-side, live, unsettled, non-procedural tree pieces need moving collision.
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
    TreeRigidInitializationQueue.InitializationResult initializeMovingTreeCollisionFromQueue() {
        if (!requiresMovingTreeCollisionInitialization()) {
            return TreeRigidInitializationQueue.InitializationResult.READY;
        }
        CompoundTag data = getDataTag();
        // Missing descriptor, mesh or section cannot improve with time, so these are reported as
        // permanently invalid. Pose and indexing failures are only retried.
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
        if (TreePieceLifecycle.usesFreeRigidMotion(getDataTag()) && !ensurePortablePose()) {
            return TreeRigidInitializationQueue.InitializationResult.RETRY;
        }
        return preindexSeparatedRigidPose(section)
                ? TreeRigidInitializationQueue.InitializationResult.READY
                : TreeRigidInitializationQueue.InitializationResult.RETRY;
    }

    long movingTreeCollisionRetryAt() { return movingTreeCollisionRetryAt; }
    boolean movingTreeCollisionPermanentlyQuarantined() { return movingTreeCollisionPermanentlyQuarantined; }

    AABB movingTreeCollisionQuarantineBounds() {
        AABB bounds = getBoundingBox();
        // The union starts from the entity box. Instances without world bounds are skipped.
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
        // Scale defaults to 1.0 when the tag is absent.
        double scale = data != null && data.contains("VrrwScale", net.minecraft.nbt.Tag.TAG_FLOAT)
                ? data.getFloat("VrrwScale") : 1.0;
        return TreeRigidInitializationQueue.conservativeQuarantineBounds(
                bounds, getX(), getY(), getZ(), scale);
    }

    void scheduleMovingTreeCollisionRetry(long now) {
        // The count is capped at 30. The backoff already stops growing after 7.
        movingTreeCollisionRetryCount = Math.min(30, movingTreeCollisionRetryCount + 1);
        // Backoff doubles from 20 ticks per retry and is capped at 1200: retries 1..7 give 20, 40,
        // 80, 160, 320, 640, then 1200 (20 << 6 = 1280 is clamped). The shift is capped at 6, so a
        // large count never overflows the shift.
        long backoff = Math.min(1200L, 20L << Math.min(6, Math.max(0, movingTreeCollisionRetryCount - 1)));
        // A retry is always at least one tick after now.
        movingTreeCollisionRetryAt = Math.max(now + backoff, now + 1L);
        movingTreeCollisionInitialized = false;
    }

    /**
     * The initialized flag is left as it is. Only the retry schedule and the quarantine are
     * cleared.
     */
    void clearMovingTreeCollisionRetry() {
        movingTreeCollisionRetryAt = 0L;
        movingTreeCollisionRetryCount = 0;
        movingTreeCollisionPermanentlyQuarantined = false;
    }

    void quarantineMovingTreeCollisionPermanently() {
        // The moving budget is released before the collision state is dropped.
        TreeMovingBudget.release(this);
        clearIndexedCollision();
        clearAxeCollision();
        clearPortableSectionCache();
        movingTreeCollisionPermanentlyQuarantined = true;
        // Long.MAX_VALUE is never reached by a tick counter, so no retry time comes due.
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

    private boolean preindexSeparatedRigidPose(
            @org.jetbrains.annotations.Nullable FelledTrunkCollisionMesh.Section canonical,
            boolean poseMutable) {
        CompoundTag data = getDataTag();
        if (!requiresMovingTreeCollisionInitialization()) return false;
        data = getDataTag();
        if (canonical == null || canonical.isEmpty() || data == null) return false;
        ObjCollisionInstance pose = currentMovingTreeCollisionPose(data, canonical);
        if (pose == null) return false;
        // A small inflation keeps the entity box from being exactly flush with the collision
        // bounds.
        setBoundingBox(pose.worldBounds.inflate(1.0e-4));
        enterPortableMovingRole();
        indexMovingCollision(pose, canonical, poseMutable);
        // Initialization counts only if indexing took exactly this pose instance and left the role
        // key at -2. Any other outcome reports failure so the caller retries.
        movingTreeCollisionInitialized = collisionInstance == pose && indexedRoleKey == -2;
        return movingTreeCollisionInitialized;
    }

    private void refreshMovingTreeCollisionPose() {
        if (!requiresMovingTreeCollisionInitialization()) return;
        CompoundTag data = getDataTag();
        FelledTrunkCollisionMesh.Section canonical = portableSection(data);
        // A mutable refresh that fails is handed to the initialization queue instead of being
        // retried here.
        if (!preindexSeparatedRigidPose(canonical, true)) {
            TreeRigidInitializationQueue.request(this);
        }
    }

    @org.jetbrains.annotations.Nullable
    private ObjCollisionInstance currentMovingTreeCollisionPose(CompoundTag data,
                                                                FelledTrunkCollisionMesh.Section canonical) {
        if (TreePieceLifecycle.usesFreeRigidMotion(data)) {
            TreePortableDropMotion.State motion = portableMotion;
            // Live motion angles are preferred. The synced angles are used only when no motion
            // state exists yet, as after loading.
            if (data.getBoolean("TreePortablePoseReady")) {
                double angleX = motion == null ? entityData.get(PORTABLE_ANGLE_X) : motion.angleX();
                double angleY = motion == null ? entityData.get(PORTABLE_ANGLE_Y) : motion.angleY();
                double angleZ = motion == null ? entityData.get(PORTABLE_ANGLE_Z) : motion.angleZ();
                return buildPortableCollisionInstanceAt(data, canonical, getX(), getY(), getZ(),
                        angleX, angleY, angleZ);
            }
        }
        final int age = getAgeTicks();
        // The angle animates during the hinge phase, then holds the fall target.
        double angle = age < hingeMotionTicks(data)
                ? fallAnimationAngle(data, age, 0.0F)
                : fallTargetAngle(data);
        Vec3 rootPosition = position();
        if (hasLandingPlan(data)) {
            int landingStart = data.getInt("DetachedLandingStartAge"),
                    duration = Math.max(1, data.getInt("DetachedLandingDuration"));
            double fraction = Math.max(0.0, Math.min(1.0,
                    (double) (age - landingStart) / duration));
            // Squaring the clamped fraction eases the landing in. With start age 10, duration 20
            // and age 20, the time fraction is 0.5, so the root has covered 0.25 of the way.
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

    private static TreeCutImpulse.PairPlan separatedCutReleasePair(
            CompoundTag separated, float separatedFrom, float separatedTop,
            @Nullable CompoundTag remainder, float remainderFrom, float remainderTop,
            @Nullable com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity.Notch completedCut,
            @Nullable com.draritix.objanim.common.collision.ObjCollisionInstance sourcePose,
            TreeCutImpulse.RemainderConstraint constraint) {
        // Any missing input yields the zero plan rather than a partial impulse.
        if (separated == null || completedCut == null || sourcePose == null || constraint == null) {
            return TreeCutImpulse.PairPlan.ZERO;
        }
        TreeCutImpulse.Body separatedBody = cutImpulseBody(separated, separatedFrom, separatedTop, completedCut);
        // The remainder gets a body only when it is free to move. Otherwise only the separated
        // piece is pushed.
        TreeCutImpulse.Body remainderBody = constraint == TreeCutImpulse.RemainderConstraint.FREE
                ? cutImpulseBody(remainder, remainderFrom, remainderTop, completedCut) : null;
        TreeCutImpulse.PairPlan local = TreeCutImpulse.computePair(
                completedCut.localNormal(), separatedBody, remainderBody, constraint);

        // Impulses are computed in the cut's local frame and then mapped to world space through
        // the source pose.
        return new TreeCutImpulse.PairPlan(
                worldCutRelease(local.separated(), sourcePose),
                worldCutRelease(local.remainder(), sourcePose));
    }
}
