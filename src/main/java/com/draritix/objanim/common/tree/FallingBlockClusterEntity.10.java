package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjMeshComponents;
import com.draritix.objanim.common.collision.TreeComponentConnectivity;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import java.util.Arrays;
import java.util.BitSet;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A felled tree piece. It edits a canonical mesh through data-tag fields for removed components,
 * an optional explicit component subset, fragments, and the active notch.
 */
public class FallingBlockClusterEntity extends Entity {
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(FallingBlockClusterEntity.class,
            EntityDataSerializers.INT);
    private transient TreePortableDropMotion.State portableMotion;
    /**
     * When this is null, non-root hits have no component. validAxePlane then rejects them.
     */
    private transient FelledTrunkCollisionMesh.Section axeCollisionSection;

    /**
     * Axe hit resolved against one mesh component, with its local position, normal and
     * component axis.
     */
    public record CanonicalAxeHit(int componentId, long meshSignature, int rootComponent, Vec3 localPosition,
            Vec3 localNormal, Vec3 componentAxis, Vec3 worldPosition, FelledTrunkCollisionMesh.Surface surface) {}

    /**
     * Result of applying one canonical axe hit. {@code completed} reports whether the chop
     * finished the notch.
     */
    public record AxeOutcome(AxeChoppedBlockEntity.Notch notch, boolean completed) {}

    /** Apply a chop at the hit, continuing the active notch when it lies on the same component. */
    public AxeOutcome applyCanonicalAxeHit(CanonicalAxeHit hit, Direction face) {
        // The hit must name a non-negative component that this piece owns, and it must carry the
        // current mesh signature. Anything else yields an empty outcome and stores nothing.
        if (hit == null || hit.componentId() < 0 || !ownsVrrwComponent(hit.componentId())
                || hit.meshSignature() != getTreeMeshSignature()) {
            return new AxeOutcome(null, false);
        }
        AxeChoppedBlockEntity.Notch notch = getActiveTreeNotch();
        Vec3 axis = unitOr(hit.componentAxis(), new Vec3(0.0, 1.0, 0.0));
        Vec3 normal = unitOr(hit.localNormal(), new Vec3(1.0, 0.0, 0.0));
        ObjMeshComponents.Component component = axeCollisionSection == null ? null
                : axeCollisionSection.component(hit.componentId());
        // A root-section cut is quantized along local Y and bounded by the section range. It
        // applies only to the root when ownership is implicit.
        boolean rootSection = hit.componentId() == hit.rootComponent() && getVrrwIncludedComponents() == null;
        // The stored notch is continued only on the same component and mesh signature, and only
        // while its stored hit still lies on a valid cut plane. Otherwise a fresh notch starts at
        // this hit.
        boolean sameComponent = notch != null
                && notch.componentId == hit.componentId()
                && notch.meshSignature == hit.meshSignature()
                && validAxePlane(notch.localHit(), component, rootSection);
        if (!sameComponent) {
            Direction direction = face == null ? Direction.NORTH : face;
            Vec3 cut = snapAxeHitToPlane(hit.localPosition(), component, rootSection, axis);
            if (!validAxePlane(cut, component, rootSection)) {
                return new AxeOutcome(null, false);
            }
            notch = new AxeChoppedBlockEntity.Notch(direction,
                    cut, normal, axis, hit.componentId(), hit.meshSignature());
        } else {
            // The stored hit is re-snapped using this hit's axis. Only the hit coordinates of the
            // existing notch change.
            Vec3 cut = snapAxeHitToPlane(notch.localHit(), component, rootSection, axis);
            notch.hitX = (float) cut.x;
            notch.hitY = (float) cut.y;
            notch.hitZ = (float) cut.z;
        }
        boolean completed = notch.applyChop();
        // The notch variable is reassigned above, so the lambda needs this single-assignment
        // alias.
        AxeChoppedBlockEntity.Notch accepted = notch;
        mutate(tag -> {
            tag.put("TreeActiveNotch", accepted.toNBT());
            tag.putFloat("CutAt", accepted.hitY);
            // Heading of the cut normal in the XZ plane, in radians. A normal of (0, 0, 1) gives
            // π/2, and (1, 0, 0) gives 0.
            tag.putFloat("CutAngle", (float) Math.atan2(
                    accepted.normalZ, accepted.normalX));
            tag.putInt("CutHits", accepted.ringProgress);
        });
        return new AxeOutcome(copyNotch(notch), completed);
    }

    private static Vec3 snapAxeHitToPlane(Vec3 hit,
            @Nullable ObjMeshComponents.Component component, boolean rootCut, Vec3 axis) {
        hit = finiteVec(hit, Vec3.ZERO);
        if (rootCut) {
            return new Vec3(hit.x, FelledTrunkCollisionMesh.quantizeCut((float) hit.y), hit.z);
        }
        if (component == null) return hit;
        double projection = TreeComponentFragments.projection(component, hit);
        double snapped = TreeComponentFragments.quantize(projection);
        // A non-finite projection or quantized value leaves the hit where it was.
        if (!Double.isFinite(projection) || !Double.isFinite(snapped)) return hit;
        // The hit moves along the component axis by the difference between the quantized and raw
        // projections. For example, a projection of p that quantizes to q shifts the hit by (q -
        // p) times the axis.
        return hit.add(axis.scale(snapped - projection));
    }

    private boolean validAxePlane(Vec3 hit,
            @Nullable ObjMeshComponents.Component component, boolean rootCut) {
        if (hit == null) return false;
        if (rootCut) {
            double cut = FelledTrunkCollisionMesh.quantizeCut((float) hit.y);
            // The cut must lie strictly between the section start and the top. A cut exactly on
            // either bound is rejected.
            return Double.isFinite(cut) && cut > getSectionFrom() && cut < getTopY();
        }
        if (component == null) return false;
        double cut = TreeComponentFragments.quantize(
                TreeComponentFragments.projection(component, hit));
        var interval = TreeComponentFragments.interval(getDataTag(), component);
        // A cut must lie more than 1/32 inside the component's interval on each side. For an
        // interval of 0 to 1, only cuts strictly between 0.03125 and 0.96875 are accepted.
        double margin = 0.03125;
        return Double.isFinite(cut) && interval.valid()
                && cut > interval.from() + margin && cut < interval.to() - margin;
    }

    /** Active cut on this piece, or null when none is stored. */
    public AxeChoppedBlockEntity.Notch getActiveTreeNotch() {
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

    public long getVrrwMeshSignature() {
        CompoundTag tag = getDataTag();
        if (tag == null) return 0L;
        // Falls back to the tree signature when no separate signature is stored.
        return tag.contains("VrrwMeshSignature")
                ? tag.getLong("VrrwMeshSignature") : getTreeMeshSignature();
    }

    /** Persisted root component for this entity's geometry owner, or -1 when none is stored. */
    public int getTreeRootComponent() {
        CompoundTag tag = getDataTag();
        // Returns -1 when no root is stored.
        return tag == null || !tag.contains("TreeRootComponent") ? -1
                : tag.getInt("TreeRootComponent");
    }

    public int getVrrwRootComponent() {
        return getTreeRootComponent();
    }

    /** Ascending component ids removed from the canonical mesh owned by this entity. */
    public int[] getRemovedTreeComponents() {
        CompoundTag tag = getDataTag();
        if (tag == null || !tag.contains("RemovedTreeComponents", Tag.TAG_LONG_ARRAY)) {
            // An empty array is returned rather than null when nothing is stored.
            return new int[0];
        }
        // The stored longs are a bit set, so ids come out ascending. For example, {5} yields [0,
        // 2].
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

    public boolean ownsVrrwComponent(int component) {
        // A removed id is never owned, even if it is still listed in the explicit subset.
        if (component < 0 || isTreeComponentRemoved(component)) return false;
        int[] included = getVrrwIncludedComponents();
        // An explicit subset decides ownership on its own, and attachment height is ignored.
        if (included != null) return Arrays.stream(included).anyMatch(candidate -> candidate == component);
        FelledTrunkCollisionMesh.Canonical c = reconcileCanonicalState();
        if (c == null || c.isEmpty() || component >= c.mesh().componentCount()) return false;
        // Under implicit ownership, the root always belongs to this owner.
        if (component == c.rootComponent()) return true;
        // Without an explicit subset, a component belongs to this section by its attachment height.
        double y = c.mesh().components.attachmentY(component);
        float from = getSectionFrom(), top = getTopY();
        // Ownership by height is half-open. With from 2.0 and top 5.0, a component attached at 2.0
        // is owned and one at 5.0 is not. A non-finite top leaves the range unbounded above.
        return Double.isFinite(y) && y >= from && (!Float.isFinite(top) || y < top);
    }

    /** Removes components from this owner and publishes the reduced mesh. */
    public boolean removeTreeComponents(int... componentIds) {
        return removeTreeComponents(componentIds, false);
    }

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
        // Ids that are out of range, already removed, or not owned are skipped. So are duplicates,
        // because the first copy sets the removed bit. Under implicit ownership the root is never
        // removed.
        for (int component : componentIds) {
            if (component < 0 || component >= count || removed.get(component)
                    || !entitySubset && component == root
                    || !entitySubset && !ownsVrrwComponent(component)
                    || entitySubset && !viewedIntent.get(component)) continue;
            removed.set(component);
            if (entitySubset) viewedIntent.clear(component);
            changed = true;
        }
        if (!changed) return false;
        // Edits go to a copy. If the impact budget is refused, nothing is published.
        CompoundTag tag = getDataTag().copy();
        if (consumeImpactBudget
                && !TreePieceLifecycle.consumeImpactBreakBudgetForTransfer(tag, true)) return false;
        tag.putLongArray("RemovedTreeComponents", removed.toLongArray());
        // An explicit subset is kept in step with the removals.
        if (entitySubset) tag.putIntArray("IncludedTreeComponents", viewedIntent.stream().toArray());
        AxeChoppedBlockEntity.Notch active = getActiveTreeNotch();
        // A notch on a component that is now removed would point at missing geometry, so the
        // active cut is dropped.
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
        // The public overload releases with zero linear velocity and no angular velocity.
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
        // Detaching runs only on the server. An empty or null id list yields null.
        if (level().isClientSide || componentIds == null || componentIds.length == 0) return null;
        // A completed notch on a real component turns the detach into a fragment split of that
        // component.
        if (completedNotch != null && completedNotch.componentId >= 0) {
            return splitVrrwComponentFragment(completedNotch.componentId, componentIds, completedNotch);
        }
        FelledTrunkCollisionMesh.Canonical live = reconcileCanonicalState();
        if (live == null || live.isEmpty()) return null;
        int count = live.mesh().componentCount();
        // Ids are filtered, deduplicated and sorted. binarySearch needs sorted input, and the same
        // array becomes the child's explicit subset.
        int[] normalized = java.util.Arrays.stream(componentIds)
                .filter(id -> id >= 0 && id < count && ownsVrrwComponent(id)).distinct().sorted().toArray();
        if (normalized.length == 0
                // With implicit ownership the root stays with this owner.
                || (getVrrwIncludedComponents() == null
                && java.util.Arrays.binarySearch(normalized, live.rootComponent()) >= 0)) return null;
        CompoundTag parentBase = getDataTag();
        if (parentBase == null) return null;
        CompoundTag originalTag = parentBase.copy();
        CompoundTag childTag = originalTag.copy();
        // The child owns exactly these ids, starts with no removals, and carries the current
        // signature under both keys so both signature getters agree.
        childTag.putIntArray("IncludedTreeComponents", normalized);
        childTag.putLongArray("RemovedTreeComponents", new long[0]);
        childTag.putLong("TreeMeshSignature", live.meshSignature());
        childTag.putLong("VrrwMeshSignature", live.meshSignature());
        childTag.putInt("TreeRootComponent", live.rootComponent());
        beginDetachedLanding(childTag);
        clearActiveCut(childTag);
        classifyPortableDescriptor(childTag, getSectionFrom(), getTopY());
        bumpRevision(childTag, "TreeMeshRevision");
        bumpRevision(childTag, "TreeCollisionRevision");
        FallingBlockClusterEntity child = new FallingBlockClusterEntity(ModRegistries.FALLING_BLOCK_CLUSTER.get(), level());
        child.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        child.init(childTag);
        child.entityData.set(AGE, inheritedPoseAge(childTag));
        armSeparatedRigidPiece(child, releaseLinear, releaseAngular);
        if (!level().addFreshEntity(child)) { child.discard(); return null; }
        // The spawn succeeded, but the spawned child must still hold exactly the tag it was given,
        // and this owner must still be live, registered under its id, and unchanged. Only then are
        // the components removed from this owner. If anything differs, the child is discarded so
        // no component ends up in two pieces.
        if (child.isRemoved() || !childTag.equals(child.getDataTag())
                || isRemoved() || level().getEntity(getId()) != this
                || !originalTag.equals(getDataTag())) { child.discard(); return null; }
        // Removal happens after the child exists. If removal fails, for example because the impact
        // budget is refused, the child is discarded and nothing moves.
        if (!removeTreeComponents(normalized, consumeImpactBudget)) { child.discard(); return null; }
        int[] retaining = getVrrwIncludedComponents();
        // An owner whose explicit subset is now empty holds no geometry and is discarded.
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
        // The notch must be completed and must name the same component that is being split.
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
        int[] groupedInput = moved == null ? new int[0] : java.util.Arrays.stream(moved)
                .filter(id -> id >= 0 && id < count && ownsVrrwComponent(id))
                .distinct().sorted().toArray();
        // The detached group must include the cut component, because the child carries its
        // detached fragment.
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
        int rootedParent = graph.parent(componentId);
        // A component with no graph parent is split against the root component.
        ObjMeshComponents.Component attachment = rootedParent >= 0 ? live.component(rootedParent) : parent;
        TreeComponentFragments.Split split = TreeComponentFragments.split(
                getDataTag(), cutter, attachment, completedNotch.localHit());
        if (split == null) {
            TreeDiagnosticTrace.splitResultFelled(this, null, "felled_component", false, "fragment_split_rejected",
                    componentId, groupedInput);
            return null;
        }
        BitSet parentOwned = new BitSet(count);
        if (haveAuthoredInclusion) {
            parentOwned.or(componentBits(previousIncluded, count));
        } else {
            for (int id = 0; id < count; id++) if (ownsVrrwComponent(id)) parentOwned.set(id);
        }
        for (int id : groupedInput) if (id != componentId) parentOwned.clear(id);
        // The cut component stays owned by both pieces. The remainder keeps the retained fragment
        // and the child keeps the detached one. Only the other grouped ids move whole.
        parentOwned.set(componentId);
        int[] moveWhole = java.util.Arrays.stream(groupedInput)
                .filter(id -> id != componentId).toArray();
        CompoundTag newParentTag = originalTag.copy();
        // With an explicit subset, the remainder's ownership is rewritten. With implicit
        // ownership, whole moved ids are instead added to the removed set and any subset key is
        // dropped.
        if (haveAuthoredInclusion) {
            newParentTag.putIntArray("IncludedTreeComponents", parentOwned.stream().toArray());
        } else {
            BitSet newParentRemoved = componentBits(getRemovedTreeComponents(), count);
            for (int id : moveWhole) newParentRemoved.set(id);
            newParentTag.putLongArray("RemovedTreeComponents", newParentRemoved.toLongArray());
            newParentTag.remove("IncludedTreeComponents");
        }
        // The remainder drops fragment data for wholly moved ids and keeps the retained half of
        // the cut component.
        TreeComponentFragments.remove(newParentTag, moveWhole);
        TreeComponentFragments.put(newParentTag, componentId, split.retained());
        clearActiveCut(newParentTag);
        classifyPortableDescriptor(newParentTag, getSectionFrom(), getTopY());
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
        CompoundTag childTag = originalTag.copy();
        childTag.putIntArray("IncludedTreeComponents", groupedInput);
        childTag.putLongArray("RemovedTreeComponents", new long[0]);
        // The child keeps fragment data only for its own ids. The cut component's entry is then
        // replaced by the detached half.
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
        // A supported remainder is passed as null and constrained as SUPPORTED, so it gets no
        // release motion of its own.
        TreeCutImpulse.PairPlan release = separatedCutReleasePair(childTag, getSectionFrom(),
                getTopY(), parentStillFalls ? newParentTag : null,
                getSectionFrom(), getTopY(), completedNotch, sourcePose,
                parentStillFalls ? TreeCutImpulse.RemainderConstraint.FREE
                        : TreeCutImpulse.RemainderConstraint.SUPPORTED);
        FallingBlockClusterEntity child = new FallingBlockClusterEntity(ModRegistries.FALLING_BLOCK_CLUSTER.get(), level());
        // The child starts at its own rebased anchor rather than the parent's position.
        child.moveTo(childPose.x, childPose.y, childPose.z, getYRot(), getXRot());
        child.init(childTag);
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
        publishData(newParentTag, true, true);
        // The remainder moves to its rebased anchor only after its new data is published.
        setPos(parentPose);
        entityData.set(AGE, inheritedPoseAge(newParentTag));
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
     * Only SUPPORTED keeps a split remainder at rest.
     */
    private enum RetainedSplitSupport { SUPPORTED, UNSUPPORTED, WAITING }

}
