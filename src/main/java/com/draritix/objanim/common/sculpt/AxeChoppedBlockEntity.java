/*
 * Records axe cuts on a log block, either as simple notches on a block-sized cylinder or, for a
 * tree handled through VrrwTreeCompat, as notches bound to components of an OBJ collision mesh.
 * Cutting starts with init or initVrrwTree, which reset all state, and continues with applyChop or
 * applyVrrwChop, which merge each hit into a matching Notch or add a new one and advance its ring
 * progress. For mesh trees, reconcileVrrwMeshIdentity binds a mesh signature and root component,
 * planVrrwFragmentSplit builds a split from a completed cut, and publishVrrwFragmentSplit applies
 * it only if the signature, root, ownership revision, removed set and intervals still match the
 * plan. Changes go through setChangedAndNotify, and the removed components and intervals are
 * mirrored into ObjCollisionProvider's standing-tree registration. The whole state round-trips
 * through NBT, both for saving and for client sync.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionMeshCache;
import com.draritix.objanim.common.collision.ObjCollisionProfile;
import com.draritix.objanim.common.collision.ObjCollisionProvider;
import com.draritix.objanim.common.collision.ObjMeshComponents;
import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.tree.TreeComponentFragments;
import com.draritix.objanim.common.tree.TreeTopologyBindingPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class AxeChoppedBlockEntity extends BlockEntity {

    /**
     * Keys that saveAdditional and loadAdditional share; the mesh signature and root component
     * keys are written as literals in those two methods instead.
     */
    private static final String NBT_ORIG = "OrigState";
    private static final String NBT_NOTCHES = "Notches";
    private static final String NBT_DIAMETER = "Diameter";
    private static final String NBT_VRRW_TREE = "VrrwTree";
    private static final String NBT_VRRW_WOOD = "VrrwWood";
    private static final String NBT_VRRW_VARIANT = "VrrwVariant";
    private static final String NBT_VRRW_PROCEDURAL = "VrrwProcedural";
    private static final String NBT_VRRW_SCALE = "VrrwScale";
    private static final String NBT_VRRW_TREE_YAW = "TreeYaw";
    private static final String NBT_REMOVED_COMPONENTS = "RemovedTreeComponents";
    private static final String NBT_OWNERSHIP_REVISION = "VrrwOwnershipRevision";

    /**
     * Number of chops one notch takes to complete; Notch.applyChop reports completion once
     * ringProgress reaches it.
     */
    public static final int TOTAL_SEGMENTS = 8;
    /**
     * Half-width, in block units, of the band in which a notch adds depth in isCutThrough; a notch
     * at y 0.5 affects samples from 0.47 to 0.53.
     */
    public static final float RING_HALF_HEIGHT = 0.03f;
    /**
     * Depth of a complete notch; each chop adds MAX_DEPTH / TOTAL_SEGMENTS = 0.05.
     */
    public static final float MAX_DEPTH = 0.4f;
    /**
     * Legacy chops on the same face whose heights differ by at most this much deepen the same
     * notch instead of adding one.
     */
    public static final float Y_MERGE_THRESHOLD = 0.1f;

    /**
     * Block state this entity stands in for; it feeds VrrwTreeCompat.rootCollisionShape and is
     * saved under OrigState.
     */
    private BlockState originalState;
    /**
     * Kept in insertion order; the first entry drives getChopFace, getHitY, getRingProgress and
     * getCurrentDepth.
     */
    private final List<Notch> notches = new ArrayList<>();
    /**
     * isCutThrough measures notch depth against half of this value, so a larger diameter needs
     * deeper or more notches.
     */
    private float diameter = 1.0f;
    private boolean vrrwTree;
    /**
     * Wood type and variant pick the OBJ model path in reconcileVrrwCollisionLifecycle.
     */
    private String vrrwWoodType = "oak";
    private int vrrwVariantId;
    private boolean vrrwProcedural;
    private float vrrwScale = 1.0f;
    private float vrrwTreeYawRad;
    /**
     * Indexed by mesh component id; a set bit means that component has left this tree and takes no
     * more chops.
     */
    private final BitSet removedVrrwComponents = new BitSet();
    /**
     * Encoded fragment intervals handled by TreeComponentFragments; an empty array means none are
     * recorded.
     */
    private int[] vrrwComponentIntervals = new int[0];
    /**
     * 0 means no mesh is bound yet; once bound, applyVrrwChop rejects hits carrying any other
     * signature.
     */
    private long vrrwMeshSignature;
    /**
     * -1 means no root is bound; chops on the root component use a horizontal cut plane.
     */
    private int vrrwRootComponent = -1;
    /**
     * Increased by each published split and each removal, so a transaction planned before either
     * no longer matches.
     */
    private long vrrwOwnershipRevision;
    /**
     * The root shape cache and its flag are not saved; init, initVrrwTree and loadAdditional clear
     * them.
     */
    private transient boolean vrrwRootShapeResolved;
    private transient VoxelShape vrrwRootShape;
    /**
     * True while this entity holds a standing-tree registration in ObjCollisionProvider; setting
     * it false forces the next reconcile to register again.
     */
    private transient boolean vrrwCollisionLifecycleRegistered;
    /**
     * Counter bumped on every change and every load and exposed through getMeshRevision; it is not
     * saved.
     */
    private transient long meshRevision;

    public AxeChoppedBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.AXE_CHOPPED_BE.get(), pos, state);
    }

    /**
     * Resets the entity to the plain cylinder mode with exactly one notch at the chopped face and
     * height.
     */
    public void init(BlockState original, Direction face, float hitY) {
        this.originalState = original;
        this.notches.clear();
        this.vrrwTree = false;
        this.vrrwWoodType = "oak";
        this.vrrwVariantId = 0;
        this.vrrwProcedural = false;
        this.vrrwScale = 1.0f;
        this.vrrwTreeYawRad = 0.0f;
        this.removedVrrwComponents.clear();
        this.vrrwComponentIntervals = new int[0];
        this.vrrwMeshSignature = 0L;
        this.vrrwRootComponent = -1;
        this.vrrwOwnershipRevision = 0L;
        this.vrrwRootShapeResolved = false;
        this.vrrwRootShape = null;
        // vrrwTree is already false here, so sanitizeHitY clamps to the legacy range 0.1 to 0.9; a
        // hit at 0.95 becomes 0.9.
        this.notches.add(new Notch(face, sanitizeHitY(hitY)));
        this.diameter = 1.0f;
        // With vrrwTree false this drops any standing-tree registration left from an earlier tree;
        // before the entity has a level it does nothing.
        this.reconcileVrrwCollisionLifecycle();
        setChangedAndNotify();
    }

    /**
     * Same as the full overload with a tree yaw of zero.
     */
    public void initVrrwTree(BlockState original, Direction face, float hitY,
                             String woodType, int variantId, boolean procedural, float scale) {
        initVrrwTree(original, face, hitY, woodType, variantId, procedural, scale, 0.0f);
    }

    /**
     * Switches to mesh-tree mode with no notches; notches arrive later through applyVrrwChop, and
     * the mesh binding through reconcileVrrwMeshIdentity.
     */
    public void initVrrwTree(BlockState original, Direction face, float hitY,
                             String woodType, int variantId, boolean procedural, float scale,
                             float treeYawRad) {
        this.originalState = original;
        this.notches.clear();
        this.vrrwTree = true;
        // A null or blank wood type falls back to oak.
        this.vrrwWoodType = woodType != null && !woodType.isBlank() ? woodType : "oak";
        // floorMod keeps the variant in 0 to 7 even for negative input; -1 becomes 7.
        this.vrrwVariantId = Math.floorMod(variantId, 8);
        this.vrrwProcedural = procedural;
        // A non-finite scale becomes 1, and any finite scale is raised to at least 0.01.
        this.vrrwScale = Float.isFinite(scale) ? Math.max(0.01f, scale) : 1.0f;
        this.vrrwTreeYawRad = Float.isFinite(treeYawRad) ? treeYawRad : 0.0f;
        this.removedVrrwComponents.clear();
        this.vrrwComponentIntervals = new int[0];
        this.vrrwMeshSignature = 0L;
        this.vrrwRootComponent = -1;
        this.vrrwOwnershipRevision = 0L;
        this.vrrwRootShapeResolved = false;
        this.vrrwRootShape = null;
        this.diameter = 1.0f;
        // The signature is still unbound here, so registration depends on the topology policy and
        // on the current model loading.
        this.reconcileVrrwCollisionLifecycle();
        setChangedAndNotify();
    }

    /**
     * Takes the value as given; isCutThrough divides notch depth by half of it.
     */
    public void setDiameter(float d) {
        this.diameter = d;
        setChangedAndNotify();
    }

    public float getDiameter() { return diameter; }

    /**
     * Legacy merge rule: the first notch on the same face within Y_MERGE_THRESHOLD wins. With a
     * NORTH notch at 0.5, a NORTH hit at 0.58 deepens it, while one at 0.62 starts a new notch.
     */
    private Notch findOrCreateNotch(Direction face, float hitY) {
        hitY = sanitizeHitY(hitY);
        for (Notch n : notches) {
            if (n.face == face && Math.abs(n.hitY - hitY) <= Y_MERGE_THRESHOLD) {
                return n;
            }
        }
        Notch newNotch = new Notch(face, hitY);
        notches.add(newNotch);
        return newNotch;
    }

    /**
     * Returns true once the merged notch has all TOTAL_SEGMENTS chops; later chops on it keep
     * returning true and still send an update.
     */
    public boolean applyChop(Direction face, float hitY) {
        Notch notch = findOrCreateNotch(face, hitY);
        boolean full = notch.applyChop();
        setChangedAndNotify();
        return full;
    }

    /**
     * Without a component record the cut plane comes from the plain dot product of the hit with
     * the axis.
     */
    public ChopOutcome applyVrrwChop(Direction face, Vec3 localHit, Vec3 localNormal,
                                     Vec3 componentAxis, int componentId, long meshSignature) {
        return applyVrrwChopInternal(face, localHit, localNormal, componentAxis, componentId,
                meshSignature, null);
    }

    /**
     * A null component yields an outcome with no notch and completed false.
     */
    public ChopOutcome applyVrrwChop(Direction face, Vec3 localHit, Vec3 localNormal,
                                     ObjMeshComponents.Component component, long meshSignature) {
        if (component == null) return new ChopOutcome(null, false);
        return applyVrrwChopInternal(face, localHit, localNormal,
                new Vec3(component.axisX(), component.axisY(), component.axisZ()),
                component.id(), meshSignature, component);
    }

    /**
     * Snaps the hit onto a quantized cut plane, finds the notch already on that plane of the same
     * component, or adds one, then chops it.
     */
    private ChopOutcome applyVrrwChopInternal(Direction face, Vec3 localHit, Vec3 localNormal,
                                              Vec3 componentAxis, int componentId, long meshSignature,
                                              ObjMeshComponents.Component component) {
        // Rejected when not a mesh tree, procedural, no component, zero signature, a signature
        // other than the bound one, or a component already removed. While unbound, any nonzero
        // signature passes.
        if (!vrrwTree || vrrwProcedural || componentId < 0 || meshSignature == 0L
                || (vrrwMeshSignature != 0L && vrrwMeshSignature != meshSignature)
                || removedVrrwComponents.get(componentId)) {
            return new ChopOutcome(null, false);
        }
        // Non-finite input falls back to the block center, the face normal and straight up.
        Vec3 hit = finiteVec(localHit, new Vec3(0.5, 0.5, 0.5));
        Vec3 normal = unitOr(localNormal,
                new Vec3(face.getStepX(), face.getStepY(), face.getStepZ()));
        Vec3 axis = unitOr(componentAxis, new Vec3(0.0, 1.0, 0.0));
        final double cutPlane;
        // The root is cut across world-up y; other components use their projection. quantize snaps
        // nearby hits to one plane, and the hit is moved along the axis by the snapping offset so
        // it lies on that plane.
        if (componentId == vrrwRootComponent) {
            cutPlane = TreeComponentFragments.quantize(hit.y);
            hit = new Vec3(hit.x, cutPlane, hit.z);
        } else if (component != null) {
            double raw = TreeComponentFragments.projection(component, hit);
            cutPlane = TreeComponentFragments.quantize(raw);
            hit = hit.add(axis.scale(cutPlane - raw));
        } else {
            double raw = hit.dot(axis);
            cutPlane = TreeComponentFragments.quantize(raw);
            hit = hit.add(axis.scale(cutPlane - raw));
        }
        // A notch matches only on the same component and signature and a bit-identical quantized
        // plane, so both sides must be computed the same way.
        Notch notch = null;
        for (Notch candidate : notches) {
            if (candidate.componentId != componentId || candidate.meshSignature != meshSignature) continue;
            // The stored hit is projected with the same rule as the new hit so the two planes
            // compare like for like.
            double candidatePlane = componentId == vrrwRootComponent
                    ? TreeComponentFragments.quantize(candidate.localHit().y)
                    : component != null
                    ? TreeComponentFragments.quantize(
                            TreeComponentFragments.projection(component, candidate.localHit()))
                    : TreeComponentFragments.quantize(candidate.localHit().dot(axis));
            if (Double.doubleToLongBits(candidatePlane) == Double.doubleToLongBits(cutPlane)) {
                notch = candidate;
                break;
            }
        }
        // vrrwTree is true here, so sanitizeHitY clamps the new notch's height to 0.05 to 32.
        if (notch == null) {
            notch = new Notch(face, hit, normal, axis, componentId, meshSignature);
            notch.hitY = sanitizeHitY(notch.hitY);
            notches.add(notch);
        }
        // completed is true when this chop brings the notch to TOTAL_SEGMENTS or the notch was
        // already complete.
        boolean completed = notch.applyChop();
        setChangedAndNotify();
        return new ChopOutcome(notch, completed);
    }

    /**
     * Binds the mesh identity once the topology policy accepts it. An existing root binding is
     * never replaced by a different root.
     */
    public boolean reconcileVrrwMeshIdentity(long meshSignature, int rootComponent) {
        // Only a bound-capable mesh tree with a nonzero signature and a real root can bind.
        if (!vrrwTree || vrrwProcedural || meshSignature == 0L || rootComponent < 0) return false;
        // The policy sees the current binding, the offered signature, whether components are
        // removed or intervals exist, the bound root and the first topology-addressed notch.
        if (!TreeTopologyBindingPolicy.accepts(vrrwMeshSignature, meshSignature,
                !removedVrrwComponents.isEmpty(), false, vrrwComponentIntervals.length > 0,
                vrrwRootComponent, topologyAddressedNotch())) return false;
        // Same binding again: nothing changes, but if the provider has no standing tree here the
        // registration is rebuilt.
        if (vrrwMeshSignature == meshSignature && vrrwRootComponent == rootComponent) {
            if (level != null
                    && ObjCollisionProvider.standingTreeInstance(level, worldPosition) == null) {
                vrrwCollisionLifecycleRegistered = false;
                this.reconcileVrrwCollisionLifecycle();
            }
            return true;
        }
        // A bound root is never swapped for another, even after the policy accepted.
        if (vrrwMeshSignature != 0L && vrrwRootComponent >= 0
                && vrrwRootComponent != rootComponent) return false;
        vrrwMeshSignature = meshSignature;
        vrrwRootComponent = rootComponent;
        // Clearing the flag makes the reconcile below register again with the new signature and
        // root.
        vrrwCollisionLifecycleRegistered = false;
        this.reconcileVrrwCollisionLifecycle();
        setChangedAndNotify();
        return true;
    }

    /**
     * Scans notches in order: the first one with a component id returns that id, one with only a
     * signature returns 0, legacy notches are skipped, and -1 means none. For a legacy notch
     * followed by a notch on component 5, it returns 5.
     */
    private int topologyAddressedNotch() {
        for (Notch notch : notches) {
            if (notch.componentId >= 0) return notch.componentId;
            if (notch.meshSignature != 0L) return 0;
        }
        return -1;
    }

    /**
     * Whether the topology policy would accept a first binding given the current, still unbound
     * component state.
     */
    private boolean hasSafeUnboundTopologyState() {
        // Asks the policy about an unbound current signature 0 and an offered signature 1, with
        // the same component-state flags as a real binding, so only that state decides.
        return TreeTopologyBindingPolicy.accepts(0L, 1L,
                !removedVrrwComponents.isEmpty(), false,
                vrrwComponentIntervals.length > 0, vrrwRootComponent, topologyAddressedNotch());
    }

    /**
     * Builds, but does not apply, the parent and child interval sets for a completed cut.
     * Returns null when the cut cannot split the tree.
     */
    public VrrwFragmentTransaction planVrrwFragmentSplit(ObjMeshComponents.Component cutter,
                                                         ObjMeshComponents.Component root,
                                                         ObjMeshComponents.Component attachment,
                                                         int[] detachedComponents,
                                                         Notch completedCut) {
        // Needs a complete cut on the cutter under the bound signature, the bound root, and a
        // cutter that is neither the root nor already removed.
        if (!vrrwTree || vrrwProcedural || cutter == null || root == null || attachment == null
                || completedCut == null || completedCut.ringProgress < TOTAL_SEGMENTS
                || completedCut.componentId != cutter.id() || completedCut.meshSignature == 0L
                || completedCut.meshSignature != vrrwMeshSignature
                || root.id() != vrrwRootComponent || cutter.id() == vrrwRootComponent
                || removedVrrwComponents.get(cutter.id())) return null;
        // Drops negative and already-removed ids, removes duplicates and sorts, which the binary
        // searches below rely on; [7, 3, -1, 3] becomes [3, 7].
        int[] detached = detachedComponents == null ? new int[0]
                : Arrays.stream(detachedComponents)
                        .filter(component -> component >= 0 && !removedVrrwComponents.get(component))
                        .distinct().sorted().toArray();
        // The cutter must be among the detached components and the root must not be.
        if (Arrays.binarySearch(detached, cutter.id()) < 0
                || Arrays.binarySearch(detached, vrrwRootComponent) >= 0) return null;
        CompoundTag currentFragments = fragments(vrrwComponentIntervals);
        // Splits the cutter's intervals at the cut point; null means this cut cannot divide the
        // component.
        TreeComponentFragments.Split split = TreeComponentFragments.split(
                currentFragments, cutter, attachment, completedCut.localHit());
        if (split == null) return null;
        // Snapshots of the removed set and the intervals go into the transaction so publishing can
        // check nothing changed.
        int[] expectedRemoved = getRemovedVrrwComponents();
        // A second tag from the same intervals, so the edits to the parent below leave
        // currentFragments as it was for selecting the child's intervals.
        CompoundTag parent = fragments(vrrwComponentIntervals);
        // Whole detached components other than the cutter leave the parent entirely, and the
        // parent keeps only the retained part of the cutter.
        int[] transferredWhole = Arrays.stream(detached).filter(c -> c != cutter.id()).toArray();
        TreeComponentFragments.remove(parent, transferredWhole);
        TreeComponentFragments.put(parent, cutter.id(), split.retained());
        // The child gets the detached components' current intervals, with the cutter's entry
        // replaced by its detached part.
        CompoundTag child = new CompoundTag();
        TreeComponentFragments.setEncoded(child,
                TreeComponentFragments.select(currentFragments, detached));
        TreeComponentFragments.put(child, cutter.id(), split.detached());
        // The record constructor copies every array, so later changes to vrrwComponentIntervals do
        // not alter the snapshot.
        return new VrrwFragmentTransaction(vrrwMeshSignature, vrrwRootComponent,
                vrrwOwnershipRevision, cutter.id(), expectedRemoved,
                vrrwComponentIntervals, detached,
                TreeComponentFragments.encoded(parent), TreeComponentFragments.encoded(child));
    }

    /**
     * Applies the parent half of a planned split, server side only, if the tree state still
     * matches the state the transaction was planned against.
     */
    public boolean publishVrrwFragmentSplit(VrrwFragmentTransaction transaction) {
        // Server side only, on the entity still at its position, and only while every snapshot
        // field equals the live state; any split, removal or rebinding since planning makes this
        // return false with no change.
        if (transaction == null || level == null || level.isClientSide || !vrrwTree || isRemoved()
                || level.getBlockEntity(worldPosition) != this
                || transaction.meshSignature() != vrrwMeshSignature
                || transaction.rootComponent() != vrrwRootComponent
                || transaction.expectedRevision() != vrrwOwnershipRevision
                || !Arrays.equals(transaction.expectedRemovedComponents(),
                        getRemovedVrrwComponents())
                || !Arrays.equals(transaction.expectedIntervals(), vrrwComponentIntervals)) {
            return false;
        }
        int cutter = transaction.cutterComponent();
        int[] detached = transaction.detachedComponents();
        // binarySearch expects detachedComponents sorted, as planVrrwFragmentSplit builds them.
        if (cutter < 0 || cutter == vrrwRootComponent
                || Arrays.binarySearch(detached, cutter) < 0
                || removedVrrwComponents.get(cutter)) return false;
        // Every detached id is checked before anything is set, so a bad entry leaves the state
        // unchanged.
        for (int component : detached) {
            if (component != cutter && (component < 0 || component == vrrwRootComponent
                    || removedVrrwComponents.get(component))) return false;
        }
        // The cutter is not marked removed; it stays with its retained intervals.
        for (int component : detached) if (component != cutter) removedVrrwComponents.set(component);
        vrrwComponentIntervals = TreeComponentFragments
                .normalizeEncoded(transaction.parentIntervals());
        // Completed notches on the cutter and all notches on removed components are dropped;
        // partial notches on the cutter stay.
        notches.removeIf(notch -> (notch.componentId == cutter
                && notch.meshSignature == vrrwMeshSignature
                && notch.ringProgress >= TOTAL_SEGMENTS)
                || (notch.componentId >= 0 && removedVrrwComponents.get(notch.componentId)));
        // Bumping the revision makes any other transaction planned against the old state fail to
        // publish.
        vrrwOwnershipRevision = nextRevision(vrrwOwnershipRevision);
        // Pushes the new removed set and intervals to the collision provider.
        reconcileVrrwComponentOwnership();
        setChangedAndNotify();
        return true;
    }

    /** Marks the given components removed and drops their intervals and notches. */
    public boolean removeVrrwComponents(int[] components) {
        // Null input, negative ids and ids already removed change nothing.
        boolean changed = false;
        if (components != null) {
            for (int component : components) {
                if (component >= 0 && !removedVrrwComponents.get(component)) {
                    removedVrrwComponents.set(component);
                    changed = true;
                }
            }
        }
        // With nothing new, returns false without touching intervals, notches or the revision.
        if (!changed) return false;
        // Intervals are stripped for every removed component, not only the newly added ones.
        int[] removedNow = removedVrrwComponents.stream().toArray();
        CompoundTag fragments = fragments(vrrwComponentIntervals);
        TreeComponentFragments.remove(fragments, removedNow);
        vrrwComponentIntervals = TreeComponentFragments.encoded(fragments);
        notches.removeIf(notch -> notch.componentId >= 0
                && removedVrrwComponents.get(notch.componentId));
        // A removal also invalidates any split planned before it.
        vrrwOwnershipRevision = nextRevision(vrrwOwnershipRevision);
        reconcileVrrwComponentOwnership();
        setChangedAndNotify();
        return true;
    }

    /**
     * The sign check comes first because BitSet.get throws on a negative index.
     */
    public boolean isVrrwComponentRemoved(int component) {
        return component >= 0 && removedVrrwComponents.get(component);
    }
    /**
     * Removed ids in ascending order, as a new array.
     */
    public int[] getRemovedVrrwComponents() {
        return removedVrrwComponents.stream().toArray();
    }
    /**
     * A copy, so callers cannot alter the stored intervals.
     */
    public int[] getVrrwComponentIntervals() {
        return vrrwComponentIntervals.clone();
    }
    public long getVrrwMeshSignature() { return vrrwMeshSignature; }
    public int getVrrwRootComponent() { return vrrwRootComponent; }
    public long getVrrwOwnershipRevision() { return vrrwOwnershipRevision; }

    /**
     * Samples heights from 0.1 to 0.9 in steps of 0.02 and sums, at each height, every nearby
     * notch's weighted depth over the radius. With diameter 1 a complete notch gives at most 0.4 /
     * 0.5 = 0.8, so one notch alone never cuts through, but two complete notches at the same
     * height give 1.6.
     */
    public boolean isCutThrough() {
        if (notches.isEmpty()) return false;
        for (float y = 0.1f; y <= 0.9f; y += 0.02f) {
            float totalCutRatio = 0.0f;
            for (Notch n : notches) {
                float yDist = Math.abs(n.hitY - y);
                if (yDist > RING_HALF_HEIGHT) continue;
                // The weight falls from 1 at the notch height to 0 at RING_HALF_HEIGHT away; the
                // 0.7 power keeps it higher near the edge than a linear falloff.
                float yFactor = 1.0f - (yDist / RING_HALF_HEIGHT);
                yFactor = (float)Math.pow(yFactor, 0.7);
                float effectiveDepth = n.currentDepth * yFactor;
                float cutRatio = effectiveDepth / (diameter * 0.5f);
                totalCutRatio += cutRatio;
            }
            if (totalCutRatio >= 1.0f) return true;
        }
        return false;
    }

    /**
     * 0.5 when there are no notches.
     */
    public float getLowestNotchY() {
        if (notches.isEmpty()) return 0.5f;
        float minY = Float.POSITIVE_INFINITY;
        for (Notch n : notches) if (n.hitY < minY) minY = n.hitY;
        return minY;
    }

    /**
     * The clamp range follows the current mode, so vrrwTree must be set before calling; non-finite
     * input gives 0.5, which lies inside both ranges.
     */
    private float sanitizeHitY(float hitY) {
        if (!Float.isFinite(hitY)) return 0.5f;
        return vrrwTree ? Math.max(0.05f, Math.min(32.0f, hitY))
                : Math.max(0.1f, Math.min(0.9f, hitY));
    }

    private static Vec3 finiteVec(Vec3 value, Vec3 fallback) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z) ? value : fallback;
    }

    /**
     * Near-zero vectors return the fallback as given; the callers pass unit vectors.
     */
    private static Vec3 unitOr(Vec3 value, Vec3 fallback) {
        Vec3 finite = finiteVec(value, fallback);
        return finite.lengthSqr() > 1.0e-10 ? finite.normalize() : fallback;
    }

    /**
     * True once any notch is complete, or when notches together cut through at some height.
     */
    public boolean isFullyChopped() {
        for (Notch n : notches) if (n.ringProgress >= TOTAL_SEGMENTS) return true;
        return isCutThrough();
    }

    public BlockState getOriginalState() { return originalState; }
    /**
     * Returns the live list, not a copy.
     */
    public List<Notch> getNotches() { return notches; }
    /**
     * These read the first notch, which for a legacy log is the one init created.
     */
    public Direction getChopFace() { return notches.isEmpty() ? Direction.NORTH : notches.get(0).face; }
    public float getHitY() { return notches.isEmpty() ? 0.5f : notches.get(0).hitY; }
    public int getRingProgress() { return notches.isEmpty() ? 0 : notches.get(0).ringProgress; }
    public float getCurrentDepth() { return notches.isEmpty() ? 0.0f : notches.get(0).currentDepth; }
    public boolean isVrrwTree() { return vrrwTree; }
    public String getVrrwWoodType() { return vrrwWoodType; }
    public int getVrrwVariantId() { return vrrwVariantId; }
    public boolean isVrrwProcedural() { return vrrwProcedural; }
    public float getVrrwScale() { return vrrwScale; }
    public float getVrrwTreeYawRad() { return vrrwTreeYawRad; }
    public long getMeshRevision() { return meshRevision; }

    /**
     * Resolved once and cached, a null result included, until init, initVrrwTree or loadAdditional
     * clears the flag; null falls back to the caller's shape.
     */
    public VoxelShape getVrrwRootCollisionShape(VoxelShape fallback) {
        if (!vrrwTree) return fallback;
        if (!vrrwRootShapeResolved) {
            vrrwRootShape = VrrwTreeCompat.rootCollisionShape(originalState);
            vrrwRootShapeResolved = true;
        }
        return vrrwRootShape == null ? fallback : vrrwRootShape;
    }

    /**
     * Keeps the provider's standing-tree registration in step with this entity: registered for a
     * non-procedural mesh tree, removed otherwise. Needs a level, so it does nothing before one is
     * set.
     */
    private void reconcileVrrwCollisionLifecycle() {
        if (level == null) return;
        if (vrrwTree && !vrrwProcedural) {
            // Unbound and the policy would refuse a first binding, so no registration is kept.
            if (vrrwMeshSignature == 0L && !hasSafeUnboundTopologyState()) {
                ObjCollisionProvider.removePersistedStandingTree(level, worldPosition);
                vrrwCollisionLifecycleRegistered = false;
                return;
            }
            // Already registered: the provider keeps the earlier call's data until the flag is
            // cleared.
            if (vrrwCollisionLifecycleRegistered) return;
            String modelPath = VrrwTreeCompat.objModelPath(vrrwWoodType, vrrwVariantId, false);
            // No model for this wood and variant: the registration is removed but the flag is left
            // as it was.
            if (modelPath == null || modelPath.isBlank()) {
                ObjCollisionProvider.removePersistedStandingTree(level, worldPosition);
                return;
            }
            // Signature and root come from the loaded mesh, or 0 and -1 when it is missing or
            // empty.
            ObjCollisionMesh currentMesh = ObjCollisionMeshCache.getOrLoad(modelPath,
                    ObjCollisionProfile.TREE_TRUNK_STATIC);
            long currentSignature = currentMesh != null && !currentMesh.isEmpty()
                    ? currentMesh.componentGeometrySignature() : 0L;
            int currentRoot = currentMesh != null && !currentMesh.isEmpty()
                    ? currentMesh.rootComponent() : -1;
            // The loaded mesh matches when it is valid, the policy accepts it, and, if already
            // bound, its root equals the bound root.
            boolean topologyMatches = currentSignature != 0L && currentRoot >= 0
                    && TreeTopologyBindingPolicy.accepts(vrrwMeshSignature, currentSignature,
                    !removedVrrwComponents.isEmpty(), false,
                    vrrwComponentIntervals.length > 0, vrrwRootComponent, topologyAddressedNotch())
                    && (vrrwMeshSignature == 0L || vrrwRootComponent == currentRoot);
            // A bound signature and root take precedence; when unbound, the loaded mesh's values
            // are expected only if they match, else 0 and -1.
            long expectedSignature = vrrwMeshSignature != 0L ? vrrwMeshSignature
                    : topologyMatches ? currentSignature : 0L;
            int expectedRoot = vrrwMeshSignature != 0L ? vrrwRootComponent
                    : topologyMatches ? currentRoot : -1;
            ObjCollisionProvider.registerPersistedStandingTree(level, worldPosition, modelPath,
                    vrrwScale, vrrwTreeYawRad,
                    false, getRemovedVrrwComponents(), vrrwComponentIntervals,
                    expectedSignature, expectedRoot);
            vrrwCollisionLifecycleRegistered = true;
            // Ownership is pushed only when the loaded mesh matches.
            if (topologyMatches) reconcileVrrwComponentOwnership();
        } else {
            ObjCollisionProvider.removePersistedStandingTree(level, worldPosition);
            vrrwCollisionLifecycleRegistered = false;
        }
    }

    /**
     * Mirrors the removed set and intervals into the provider; a no-op off-level or for a
     * non-tree.
     */
    private void reconcileVrrwComponentOwnership() {
        if (level == null || !vrrwTree) return;
        ObjCollisionProvider.updatePersistedStandingTreeComponents(level, worldPosition,
                getRemovedVrrwComponents(), vrrwComponentIntervals);
    }

    /**
     * Planned fragment split, bound to the mesh, root and ownership revision it was planned
     * against. Arrays are copied on the way in and out.
     */
    public record VrrwFragmentTransaction(long meshSignature, int rootComponent, long expectedRevision,
            int cutterComponent, int[] expectedRemovedComponents, int[] expectedIntervals,
            int[] detachedComponents, int[] parentIntervals, int[] childIntervals) {
        /**
         * Null arrays become empty and all arrays are copied, so the caller's later edits cannot
         * change the plan.
         */
        public VrrwFragmentTransaction {
            expectedRemovedComponents = copy(expectedRemovedComponents);
            expectedIntervals = copy(expectedIntervals); detachedComponents = copy(detachedComponents);
            parentIntervals = copy(parentIntervals); childIntervals = copy(childIntervals);
        }
        /**
         * Accessors hand out copies, so the Arrays.equals checks in publishVrrwFragmentSplit
         * always compare the planned snapshot.
         */
        @Override public int[] expectedRemovedComponents() { return copy(expectedRemovedComponents); }
        @Override public int[] expectedIntervals() { return copy(expectedIntervals); }
        @Override public int[] detachedComponents() { return copy(detachedComponents); }
        @Override public int[] parentIntervals() { return copy(parentIntervals); }
        @Override public int[] childIntervals() { return copy(childIntervals); }
        private static int[] copy(int[] values) { return values == null ? new int[0] : values.clone(); }
    }

    /**
     * Wraps encoded intervals in a fresh tag so TreeComponentFragments can edit them.
     */
    private static CompoundTag fragments(int[] intervals) {
        CompoundTag tag = new CompoundTag();
        TreeComponentFragments.setEncoded(tag, intervals);
        return tag;
    }

    /**
     * Revisions stay positive: 5 becomes 6, a negative value becomes 1, and Long.MAX_VALUE wraps
     * to 1 instead of overflowing.
     */
    private static long nextRevision(long revision) {
        return revision == Long.MAX_VALUE ? 1L : Math.max(0L, revision) + 1L;
    }

    /**
     * The level is set by now, so the flag is cleared to force a fresh registration.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        this.vrrwCollisionLifecycleRegistered = false;
        this.reconcileVrrwCollisionLifecycle();
    }

    /**
     * Drops the provider registration before the entity is removed, both for trees and for any
     * registration left from one.
     */
    @Override
    public void setRemoved() {
        if (level != null && (vrrwTree || vrrwCollisionLifecycleRegistered))
            ObjCollisionProvider.removePersistedStandingTree(level, worldPosition);
        vrrwCollisionLifecycleRegistered = false;
        super.setRemoved();
    }

    /**
     * Each change bumps meshRevision, marks the chunk dirty and sends a block update so clients
     * receive the update packet.
     */
    private void setChangedAndNotify() {
        this.meshRevision++;
        setChanged();
        if (level != null) {
            BlockState st = getBlockState();
            level.sendBlockUpdated(getBlockPos(), st, st, Block.UPDATE_ALL);
        }
    }

    /**
     * Legacy data is always written; tree fields only when vrrwTree is set. The removed set is
     * written only when non-empty, and the intervals go into the tag through setEncoded.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (originalState != null) tag.put(NBT_ORIG, NbtUtils.writeBlockState(originalState));
        ListTag notchList = new ListTag();
        for (Notch n : notches) notchList.add(n.toNBT());
        tag.put(NBT_NOTCHES, notchList);
        tag.putFloat(NBT_DIAMETER, diameter);
        tag.putBoolean(NBT_VRRW_TREE, vrrwTree);
        if (vrrwTree) {
            tag.putString(NBT_VRRW_WOOD, vrrwWoodType);
            tag.putInt(NBT_VRRW_VARIANT, vrrwVariantId);
            tag.putBoolean(NBT_VRRW_PROCEDURAL, vrrwProcedural);
            tag.putFloat(NBT_VRRW_SCALE, vrrwScale);
            tag.putFloat(NBT_VRRW_TREE_YAW, vrrwTreeYawRad);
            if (!removedVrrwComponents.isEmpty())
                tag.putLongArray(NBT_REMOVED_COMPONENTS, removedVrrwComponents.toLongArray());
            TreeComponentFragments.setEncoded(tag, vrrwComponentIntervals);
            if (vrrwMeshSignature != 0L) tag.putLong("TreeMeshSignature", vrrwMeshSignature);
            if (vrrwRootComponent >= 0) tag.putInt("TreeRootComponent", vrrwRootComponent);
            tag.putLong(NBT_OWNERSHIP_REVISION, vrrwOwnershipRevision);
        }
    }

    /**
     * Reads everything back with the same clamps as initVrrwTree, using defaults for missing keys,
     * then bumps meshRevision and re-registers collision.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        vrrwRootShapeResolved = false;
        vrrwRootShape = null;
        // Without an OrigState key the previous originalState is kept.
        if (tag.contains(NBT_ORIG)) originalState = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound(NBT_ORIG));
        // Notches are cleared first so an update packet replaces the list instead of appending to
        // it.
        notches.clear();
        if (tag.contains(NBT_NOTCHES)) {
            // Only compound entries are read.
            ListTag notchList = tag.getList(NBT_NOTCHES, net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < notchList.size(); i++) notches.add(Notch.fromNBT(notchList.getCompound(i)));
        }
        diameter = tag.contains(NBT_DIAMETER) ? tag.getFloat(NBT_DIAMETER) : 1.0f;
        // A missing key reads as false, giving a legacy log.
        vrrwTree = tag.getBoolean(NBT_VRRW_TREE);
        vrrwWoodType = vrrwTree && tag.contains(NBT_VRRW_WOOD) ? tag.getString(NBT_VRRW_WOOD) : "oak";
        vrrwVariantId = vrrwTree ? Math.floorMod(tag.getInt(NBT_VRRW_VARIANT), 8) : 0;
        vrrwProcedural = vrrwTree && tag.getBoolean(NBT_VRRW_PROCEDURAL);
        float loadedScale = vrrwTree && tag.contains(NBT_VRRW_SCALE)
                ? tag.getFloat(NBT_VRRW_SCALE) : 1.0f;
        vrrwScale = Float.isFinite(loadedScale) ? Math.max(0.01f, loadedScale) : 1.0f;
        float loadedTreeYaw = vrrwTree && tag.contains(NBT_VRRW_TREE_YAW)
                ? tag.getFloat(NBT_VRRW_TREE_YAW) : 0.0f;
        vrrwTreeYawRad = Float.isFinite(loadedTreeYaw) ? loadedTreeYaw : 0.0f;
        removedVrrwComponents.clear();
        // The removed set is read only when stored as a long array.
        if (vrrwTree && tag.contains(NBT_REMOVED_COMPONENTS, net.minecraft.nbt.Tag.TAG_LONG_ARRAY))
            removedVrrwComponents.or(BitSet.valueOf(tag.getLongArray(NBT_REMOVED_COMPONENTS)));
        vrrwComponentIntervals = vrrwTree ? TreeComponentFragments.encoded(tag) : new int[0];
        // A missing signature reads as 0, which means unbound.
        vrrwMeshSignature = vrrwTree ? tag.getLong("TreeMeshSignature") : 0L;
        vrrwRootComponent = vrrwTree && tag.contains("TreeRootComponent") ? tag.getInt("TreeRootComponent") : -1;
        // Negative stored revisions are raised to 0.
        vrrwOwnershipRevision = vrrwTree ? Math.max(0L, tag.getLong(NBT_OWNERSHIP_REVISION)) : 0L;
        this.meshRevision++;
        this.vrrwCollisionLifecycleRegistered = false;
        this.reconcileVrrwCollisionLifecycle();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = super.getUpdateTag(provider);
        saveAdditional(tag, provider);
        return tag;
    }
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) { loadAdditional(tag, provider); }
    /**
     * ClientboundBlockEntityDataPacket.create(this) fills the packet from getUpdateTag.
     */
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * A packet without a tag leaves the client state unchanged.
     */
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider provider) { CompoundTag tag = pkt.getTag(); if (tag != null) loadAdditional(tag, provider); }

    /** Result of a chop: the affected notch, or null if none, and whether it completed. */
    public record ChopOutcome(Notch notch, boolean completed) {}

    /**
     * A single notch with public mutable fields; legacy notches use only face, height, progress
     * and depth, and mesh notches add a hit point, normal, axis and component binding.
     */
    public static final class Notch {
        public Direction face;
        /**
         * Block-relative height for legacy notches, clamped to 0.1 to 0.9; for mesh notches the
         * local hit y, clamped to 0.05 to 32.
         */
        public float hitY;
        /**
         * Runs from 0 to TOTAL_SEGMENTS; currentDepth is derived from it in applyChop.
         */
        public int ringProgress;
        public float currentDepth;
        /** Mesh component id, paired with meshSignature; -1 means the legacy cylinder model. */
        public int componentId = -1;
        /**
         * Signature of the mesh the component id belongs to; toNBT writes it only when componentId
         * is set.
         */
        public long meshSignature;
        /**
         * Hit x and z default to the block center for legacy notches.
         */
        public float hitX = 0.5f;
        public float hitZ = 0.5f;
        public float normalX;
        public float normalY;
        public float normalZ;
        /**
         * The axis defaults to straight up.
         */
        public float axisX;
        public float axisY = 1.0f;
        public float axisZ;

        public Notch(Direction face, float hitY) {
            this.face = face; this.hitY = hitY; this.ringProgress = 0; this.currentDepth = 0.0f;
            setLegacyNormal(face);
        }

        /**
         * Used by fromNBT; progress and depth are stored as read, without clamping.
         */
        public Notch(Direction face, float hitY, int ringProgress, float currentDepth) {
            this.face = face; this.hitY = hitY; this.ringProgress = ringProgress; this.currentDepth = currentDepth;
            setLegacyNormal(face);
        }

        /**
         * hitY goes through the two-argument constructor, which also sets the face normal;
         * component ids below -1 become -1.
         */
        public Notch(Direction face, Vec3 localHit, Vec3 localNormal, Vec3 componentAxis,
                     int componentId, long meshSignature) {
            this(face, finite(localHit.y, 0.5f));
            hitX = finite(localHit.x, 0.5f);
            hitZ = finite(localHit.z, 0.5f);
            this.componentId = Math.max(-1, componentId);
            this.meshSignature = meshSignature;
            Vec3 normal = safeUnit(localNormal, legacyNormal(face));
            Vec3 axis = safeUnit(componentAxis, new Vec3(0.0, 1.0, 0.0));
            this.normalX = (float) normal.x; this.normalY = (float) normal.y;
            this.normalZ = (float) normal.z; this.axisX = (float) axis.x;
            this.axisY = (float) axis.y; this.axisZ = (float) axis.z;
        }

        /** @return true when fully severed. */
        public boolean applyChop() {
            // An already complete notch stays complete and reports true without changing.
            if (ringProgress >= TOTAL_SEGMENTS) return true;
            ringProgress++;
            // Depth grows linearly with progress; 3 of 8 chops give 3 / 8 * 0.4 = 0.15.
            currentDepth = (ringProgress / (float)TOTAL_SEGMENTS) * MAX_DEPTH;
            return ringProgress >= TOTAL_SEGMENTS;
        }

        /**
         * The face is stored by ordinal; mesh fields are written only for notches bound to a
         * component.
         */
        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Face", face.ordinal());
            tag.putFloat("HitY", hitY);
            tag.putInt("Progress", ringProgress);
            tag.putFloat("Depth", currentDepth);
            if (componentId >= 0) {
                tag.putInt("Component", componentId);
                tag.putLong("MeshSignature", meshSignature);
                tag.putFloat("HitX", hitX); tag.putFloat("HitZ", hitZ);
                tag.putFloat("NormalX", normalX); tag.putFloat("NormalY", normalY);
                tag.putFloat("NormalZ", normalZ); tag.putFloat("AxisX", axisX);
                tag.putFloat("AxisY", axisY); tag.putFloat("AxisZ", axisZ);
            }
            return tag;
        }

        /**
         * An out-of-range face ordinal falls back to NORTH, and the Component key decides whether
         * mesh fields are read.
         */
        public static Notch fromNBT(CompoundTag tag) {
            int faceOrdinal = tag.getInt("Face");
            Direction[] dirs = Direction.values();
            Direction face = faceOrdinal >= 0 && faceOrdinal < dirs.length ? dirs[faceOrdinal] : Direction.NORTH;
            float hitY = tag.getFloat("HitY");
            int progress = tag.getInt("Progress");
            float depth = tag.getFloat("Depth");
            Notch notch = new Notch(face, hitY, progress, depth);
            if (tag.contains("Component")) {
                notch.componentId = Math.max(-1, tag.getInt("Component"));
                notch.meshSignature = tag.getLong("MeshSignature");
                notch.hitX = finite(tag.getFloat("HitX"), 0.5f);
                notch.hitZ = finite(tag.getFloat("HitZ"), 0.5f);
                // Missing normal keys read as zero, so safeUnit falls back to the face normal; a
                // zero axis falls back to straight up.
                Vec3 normal = safeUnit(new Vec3(tag.getFloat("NormalX"),
                        tag.getFloat("NormalY"), tag.getFloat("NormalZ")), legacyNormal(face));
                Vec3 axis = safeUnit(new Vec3(tag.getFloat("AxisX"),
                        tag.getFloat("AxisY"), tag.getFloat("AxisZ")), new Vec3(0.0, 1.0, 0.0));
                notch.normalX = (float) normal.x; notch.normalY = (float) normal.y;
                notch.normalZ = (float) normal.z; notch.axisX = (float) axis.x;
                notch.axisY = (float) axis.y; notch.axisZ = (float) axis.z;
            }
            return notch;
        }

        /**
         * Vectors are rebuilt from the stored floats on each call.
         */
        public Vec3 localHit() { return new Vec3(hitX, hitY, hitZ); }
        public Vec3 localNormal() { return new Vec3(normalX, normalY, normalZ); }
        public Vec3 componentAxis() { return new Vec3(axisX, axisY, axisZ); }

        private void setLegacyNormal(Direction direction) {
            Vec3 normal = legacyNormal(direction);
            normalX = (float) normal.x; normalY = (float) normal.y; normalZ = (float) normal.z;
        }

        /**
         * A null face is treated as NORTH.
         */
        private static Vec3 legacyNormal(Direction direction) {
            Direction safe = direction == null ? Direction.NORTH : direction;
            return new Vec3(safe.getStepX(), safe.getStepY(), safe.getStepZ());
        }

        /**
         * Like unitOr, but returns the fallback as given for null, non-finite or near-zero input.
         */
        private static Vec3 safeUnit(Vec3 value, Vec3 fallback) {
            if (value == null || !Double.isFinite(value.x) || !Double.isFinite(value.y)
                    || !Double.isFinite(value.z) || value.lengthSqr() < 1.0e-10) return fallback;
            return value.normalize();
        }

        /**
         * Narrows a finite double to float, or returns the fallback for NaN and infinities.
         */
        private static float finite(double value, float fallback) {
            return Double.isFinite(value) ? (float) value : fallback;
        }
    }
}
