/*
 * Exercises tree-chopping state end to end against a synthetic three-box tree mesh, and throws
 * IllegalStateException from require at the first broken expectation. run builds the mesh through
 * a private constructor and resolves root, cutter and crown from the connectivity graph. It then
 * drives an AxeChoppedBlockEntity, created without running its constructor, through identity
 * binding, an eight-hit notch, a split plan and a hand-applied parent snapshot. After that comes a
 * partial opposite-side notch, an NBT save/load and its completion. Helpers reach private entity
 * fields by reflection, and most checks compare NBT or interval arrays before and after an
 * operation to prove nothing changed or was duplicated.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjMeshComponents;
import com.draritix.objanim.common.collision.TreeComponentConnectivity;
import com.draritix.objanim.common.tree.TreeComponentFragments;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import sun.misc.Unsafe;

/**
 * Production-state regression for authored three-stage intervals, repeated
 * opposite-side cuts, NBT reload, and parent/crown ownership transfer.
 */
public final class AxeChoppedStateSelfTest {
    /**
     * Absolute tolerance used by close for interval endpoints and lengths; both values must be
     * finite and differ by at most 1e-7.
     */
    private static final double EPSILON = 1.0E-7;

    private AxeChoppedStateSelfTest() {}

    /**
     * run throws on the first failed requirement, so the success line is printed only when every
     * check holds.
     */
    public static void main(String[] args) {
        run();
        System.out.println("Axe chopped state self-test passed");
    }

    public static void run() {
        // Steps depend on order: each later check reads state left by the earlier chops, so
        // reordering blocks changes what is being tested.
        ObjCollisionMesh mesh = collisionMesh(syntheticThreeStageTree());
        TreeComponentConnectivity.Graph graph = TreeComponentConnectivity.forMesh(mesh);
        int root = graph.rootComponent();
        // The cutter is the first child of the root that has a child of its own, and the crown is
        // the cutter's first child. Both lookups return -1 when the graph has no such component,
        // which the following require catches.
        int cutter = directChildWithChild(graph, root); // main -> branch -> small
        int crown = directChild(graph, cutter);

        require(root >= 0 && cutter >= 0 && crown >= 0,
                "fixture resolves root -> cutter -> crown ownership");
        ObjMeshComponents.Component rootComponent = mesh.component(root);
        ObjMeshComponents.Component cutterComponent = mesh.component(cutter);
        require(rootComponent != null && cutterComponent != null,
                "fixture components exist");
        long signature = mesh.componentGeometrySignature();
        require(signature != 0L, "fixture has a stable non-zero topology signature");
        // The unbound-owner cases run on their own fresh owners before the signed owner below is
        // created, so they share no state with the main flow.
        verifyUnboundTopologyPolicy(signature, root, cutter);

        AxeChoppedBlockEntity owner = newBareOwner();
        owner.initVrrwTree(null, Direction.NORTH, 0.5F, "oak", 0, false, 1.0F, 0.37F);
        require(owner.reconcileVrrwMeshIdentity(signature, root),
                "standing owner accepts its canonical mesh identity");

        // A foreign mesh signature or root id must be rejected without changing the saved state.
        CompoundTag beforeForeignReload = save(owner);
        // Derives a signature that differs from the real one: signature + 1, with MAX_VALUE
        // wrapping to 1, and a zero result replaced by 1. For example, -1 would become 0 and is
        // bumped to 1, which is still distinct from -1.
        long foreignSignature = signature == Long.MAX_VALUE ? 1L : signature + 1L;
        if (foreignSignature == 0L) foreignSignature = 1L;
        require(!owner.reconcileVrrwMeshIdentity(foreignSignature, root)
                        && !owner.reconcileVrrwMeshIdentity(signature, root + 1),
                "signed standing owner rejects both foreign bark geometry and a foreign root id");
        // CompoundTag equality compares the whole saved tree, so any field written during the two
        // rejected calls would fail this check.
        require(save(owner).equals(beforeForeignReload),
                "reload mismatch cannot rewrite standing component ownership NBT");

        // Complete a notch at the branch midpoint; the cutter and its crown move to the child.
        Vec3 firstHit = pointAt(cutterComponent, midpoint(
                TreeComponentFragments.interval((CompoundTag) null, cutterComponent)));
        // The hit lies on the cutter's axis at the midpoint of its full authored interval, since
        // the null tag yields the untouched interval. The horizontal normal is a unit vector
        // perpendicular to that axis.
        Vec3 firstNormalHorizontal = perpendicular(cutterComponent);
        AxeChoppedBlockEntity.ChopOutcome firstOutcome = null;
        // Eight hits must each raise ringProgress by exactly one and report completion only on the
        // eighth. publishParentSnapshot uses the same count of 8 to drop finished notches.
        for (int step = 1; step <= 8; step++) {
            firstOutcome = owner.applyVrrwChop(Direction.EAST, firstHit, firstNormalHorizontal,
                    axis(cutterComponent), cutter, signature);
            require(firstOutcome.notch() != null && firstOutcome.notch().ringProgress == step,
                    "standing notch grows monotonically one segment per accepted hit");
            require(firstOutcome.completed() == (step == 8),
                    "standing notch completes exactly once at the configured segment count");
        }
        AxeChoppedBlockEntity.Notch first = firstOutcome.notch();
        // The expected removal set is the cutter and crown ids, deduplicated and ascending, and it
        // is compared exactly against detachedComponents.
        int[] expectedRemoved = sorted(cutter, crown);
        AxeChoppedBlockEntity.VrrwFragmentTransaction splitA = owner.planVrrwFragmentSplit(
                cutterComponent, rootComponent, rootComponent, expectedRemoved, first);
        require(splitA != null, "first standing cut plans a complementary transaction");
        verifyComplementary(cutterComponent, null, splitA.parentIntervals(), splitA.childIntervals(),
                "first standing cut");
        require(Arrays.equals(splitA.detachedComponents(), expectedRemoved),
                "transaction transfers cutter and its disconnected crown exactly once");
        verifyDefensiveCopies(splitA);
        publishParentSnapshot(owner, splitA, crown, first);
        // The revision must be exactly one past the revision the transaction was planned against,
        // matching what publishParentSnapshot wrote.
        require(owner.getVrrwOwnershipRevision() == splitA.expectedRevision() + 1L,
                "published parent advances its optimistic ownership generation");
        require(owner.isVrrwComponentRemoved(crown),
                "whole descendant ownership leaves the parent permanently");
        // Planning again with the same completed notch after publishing must return null, so a
        // repeated completion cannot detach the branch a second time.
        require(owner.planVrrwFragmentSplit(cutterComponent, rootComponent, rootComponent,
                expectedRemoved, first) == null,
                "a replayed completion at the old cut plane cannot duplicate or heal the branch");
        // Repeats the first cut through the fallen-tree NBT descriptors, with the root as the
        // attachment and the crown as the whole component that leaves the parent.
        verifyFirstFullFallenDescriptor(cutterComponent, crown, rootComponent, firstHit, first);

        // The shortened branch is cut again from the opposite side, with a reload part-way.
        TreeComponentFragments.Interval shortened = TreeComponentFragments.interval(
                owner.getVrrwComponentIntervals(), cutterComponent);
        // The second hit targets the midpoint of the shortened interval now stored on the owner,
        // not the authored one, so it lands inside the wood the parent still owns.
        Vec3 secondHit = pointAt(cutterComponent, midpoint(shortened));
        // Negating the first normal places this kerf on the opposite side of the branch.
        Vec3 secondNormalHorizontal = firstNormalHorizontal.scale(-1.0);
        // Only three of the eight hits are applied before saving, so the reload must carry an
        // unfinished notch.
        for (int step = 1; step <= 3; step++) {
            AxeChoppedBlockEntity.ChopOutcome partial = owner.applyVrrwChop(Direction.WEST,
                    secondHit, secondNormalHorizontal, axis(cutterComponent), cutter, signature);
            require(partial.notch() != null && partial.notch().ringProgress == step
                            && !partial.completed(),
                    "opposite-side follow-up cut advances without changing ownership early");
        }

        CompoundTag saved = new CompoundTag();
        owner.saveAdditional(saved, null);
        AxeChoppedBlockEntity loaded = newBareOwner();
        loaded.loadAdditional(saved.copy(), null);
        require(loaded.isVrrwTree() && loaded.getVrrwMeshSignature() == signature
                        && loaded.getVrrwRootComponent() == root,
                "reload preserves canonical tree identity");
        // The parent must list only the crown as removed, because the cutter stays owned through
        // its shortened interval. The interval array must match the pre-save owner element for
        // element.
        require(Arrays.equals(loaded.getRemovedVrrwComponents(), new int[]{crown})
                        && Arrays.equals(loaded.getVrrwComponentIntervals(), owner.getVrrwComponentIntervals()),
                "reload preserves exact parent ownership masks and PCA interval");
        require(loaded.getVrrwOwnershipRevision() == owner.getVrrwOwnershipRevision(),
                "reload preserves optimistic transaction generation");
        // Exactly one notch is expected: publishParentSnapshot dropped the completed first notch,
        // which leaves the three-hit opposite-side one.
        require(loaded.getNotches().size() == 1
                        && loaded.getNotches().get(0).ringProgress == 3,
                "reload preserves the in-progress opposite-side kerf instead of restarting it");

        AxeChoppedBlockEntity.ChopOutcome secondOutcome = null;
        // Continues at step 4 on the reloaded entity, so progress must resume from 3 rather than
        // restart at 1, and the eighth hit completes.
        for (int step = 4; step <= 8; step++) {
            secondOutcome = loaded.applyVrrwChop(Direction.WEST, secondHit, secondNormalHorizontal,
                    axis(cutterComponent), cutter, signature);
            require(secondOutcome.notch() != null && secondOutcome.notch().ringProgress == step,
                    "reloaded notch continues monotonically from its persisted progress");
        }
        require(secondOutcome != null && secondOutcome.completed(),
                "reloaded opposite-side notch completes normally");
        // Only the cutter is detached this time, because the crown already left the parent in the
        // first split.
        AxeChoppedBlockEntity.VrrwFragmentTransaction splitB = loaded.planVrrwFragmentSplit(
                cutterComponent, rootComponent, rootComponent,
                new int[]{cutter}, secondOutcome.notch());
        require(splitB != null, "already shortened component can be severed again");
        // Builds the pre-cut parent descriptor by hand with just the shortened interval, so
        // conservation is measured against the shortened length rather than the authored one.
        CompoundTag shortenedParent = new CompoundTag();
        TreeComponentFragments.put(shortenedParent, cutter, shortened);
        verifyComplementary(cutterComponent, shortenedParent, splitB.parentIntervals(),
                splitB.childIntervals(), "reloaded repeated cut");

        TreeComponentFragments.Interval childB = TreeComponentFragments.interval(
                splitB.parentIntervals(), cutterComponent);
        TreeComponentFragments.Interval grandchildB = TreeComponentFragments.interval(
                splitB.childIntervals(), cutterComponent);
        // Both pieces must be strictly shorter than the shortened branch; for example, a cut at
        // the midpoint of an interval of length L leaves two pieces near L/2.
        require(childB.length() < shortened.length() && grandchildB.length() < shortened.length(),
                "repeated cut only subtracts wood; neither sibling regrows the full authored branch");
    }

    /**
     * Each case uses a fresh unbound owner, so one case's mutation cannot leak into another. Only
     * a pristine owner, or one whose sole state is a coordinate-only notch, may bind. Any
     * component-addressed state must be refused and must leave the saved NBT identical.
     */
    private static void verifyUnboundTopologyPolicy(long signature, int root, int cutter) {
        AxeChoppedBlockEntity unbound = unboundOwner();
        require(unbound.reconcileVrrwMeshIdentity(signature, root),
                "pristine unsigned owner may bind to its first proven topology");

        AxeChoppedBlockEntity coordinateOnly = unboundOwner();
        // This notch uses the coordinate constructor, and the check requires its componentId to
        // stay negative after binding.
        coordinateOnly.getNotches().add(new AxeChoppedBlockEntity.Notch(Direction.NORTH, 0.5F,
                3, 0.15F));
        require(coordinateOnly.reconcileVrrwMeshIdentity(signature, root)
                        && coordinateOnly.getNotches().size() == 1
                        && coordinateOnly.getNotches().get(0).componentId < 0,
                "coordinate-only legacy kerf may bind without being rewritten or healed");

        AxeChoppedBlockEntity removed = unboundOwner();
        // field returns the owner's live BitSet, so setting the bit mutates the entity directly.
        field(removed, "removedVrrwComponents", BitSet.class).set(cutter);
        requireUnboundRejection(removed, signature, root, "unsigned removed-component ownership");

        AxeChoppedBlockEntity intervals = unboundOwner();
        // The array is an interval record whose first entry is the cutter id. A clone is stored so
        // this local array stays intact for the comparison after reload.
        int[] ambiguous = new int[]{cutter, -32, 32};
        set(intervals, "vrrwComponentIntervals", ambiguous.clone());
        requireUnboundRejection(intervals, signature, root, "unsigned PCA interval ownership");
        CompoundTag savedIntervals = new CompoundTag();
        intervals.saveAdditional(savedIntervals, null);
        AxeChoppedBlockEntity loadedIntervals = newBareOwner();
        loadedIntervals.loadAdditional(savedIntervals.copy(), null);
        // After a save/load round trip the same array must come back and still be refused, so
        // reload cannot turn rejected state into bindable state.
        require(Arrays.equals(loadedIntervals.getVrrwComponentIntervals(), ambiguous),
                "reload preserves ambiguous unsigned intervals instead of regrowing full branches");
        requireUnboundRejection(loadedIntervals, signature, root,
                "reloaded unsigned PCA interval ownership");

        AxeChoppedBlockEntity rooted = unboundOwner();
        set(rooted, "vrrwRootComponent", root);
        requireUnboundRejection(rooted, signature, root, "unsigned canonical-root ownership");

        AxeChoppedBlockEntity componentNotch = unboundOwner();
        // This notch is built with a component id and a signature, which makes it
        // component-addressed even though the owner is unbound.
        componentNotch.getNotches().add(new AxeChoppedBlockEntity.Notch(Direction.EAST,
                new Vec3(0.4, 0.5, 0.6), new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0),
                cutter, signature));
        requireUnboundRejection(componentNotch, signature, root, "unsigned component-addressed kerf");

        AxeChoppedBlockEntity corruptNotch = unboundOwner();
        AxeChoppedBlockEntity.Notch corrupt =
                new AxeChoppedBlockEntity.Notch(Direction.WEST, 0.5F, 2, 0.1F);
        corrupt.meshSignature = signature; // Impossible without its component id.
        corruptNotch.getNotches().add(corrupt);
        requireUnboundRejection(corruptNotch, signature, root, "id-less kerf carrying a topology signature");
    }

    /**
     * Uses the same init as the owner in run except that the final float argument is 0.0F instead
     * of 0.37F; the tests treat the result as not yet bound to any mesh.
     */
    private static AxeChoppedBlockEntity unboundOwner() {
        AxeChoppedBlockEntity owner = newBareOwner();
        owner.initVrrwTree(null, Direction.NORTH, 0.5F, "oak", 0, false, 1.0F, 0.0F);
        return owner;
    }

    private static void requireUnboundRejection(AxeChoppedBlockEntity owner, long signature,
            int root, String label) {
        // Saving before and after lets the check compare the complete NBT, not just the boolean
        // returned by reconcile.
        CompoundTag before = save(owner);
        require(!owner.reconcileVrrwMeshIdentity(signature, root),
                label + " fails closed instead of binding to current resources");
        CompoundTag after = save(owner);
        require(after.equals(before), label + " remains byte-for-byte unchanged after rejection");
    }

    private static CompoundTag save(AxeChoppedBlockEntity owner) {
        CompoundTag tag = new CompoundTag();
        owner.saveAdditional(tag, null);
        return tag;
    }

    /**
     * Builds the parent and child NBT descriptors by hand, as a fallen tree would hold them after
     * its first branch cut, and checks both through TreeComponentFragments.
     */
    private static void verifyFirstFullFallenDescriptor(ObjMeshComponents.Component cutter,
            int cutterA, ObjMeshComponents.Component attachmentA, Vec3 localHitA,
            AxeChoppedBlockEntity.Notch completedA) {
        CompoundTag roots = new CompoundTag();
        roots.putBoolean("VrrwTree", true);
        roots.put("TreeActiveNotch", completedA.toNBT());
        require(!roots.contains("IncludedTreeComponents"),
                "fresh fallen root descriptor starts with implicit/full ownership");
        // split receives the descriptor, the cutter, the attachment component and the local hit,
        // and returns retained and detached pieces; null here means no interior split was found.
        TreeComponentFragments.Split split = TreeComponentFragments.split(
                roots, cutter, attachmentA, localHitA);
        require(split != null, "first full-fallen branch hit has an interior split");

        // The parent keeps the retained piece, marks the crown removed and drops the active notch.
        // The child lists exactly the cutter and crown as included, has no removals and takes the
        // detached piece.
        CompoundTag parent = roots.copy();
        BitSet removed = new BitSet();
        removed.set(cutterA);
        parent.putLongArray("RemovedTreeComponents", removed.toLongArray());
        TreeComponentFragments.put(parent, cutter.id(), split.retained());
        parent.remove("TreeActiveNotch");

        CompoundTag child = roots.copy();
        child.putIntArray("IncludedTreeComponents", sorted(cutter.id(), cutterA));
        child.putLongArray("RemovedTreeComponents", new long[0]);
        TreeComponentFragments.put(child, cutter.id(), split.detached());
        child.remove("TreeActiveNotch");

        require(!parent.contains("IncludedTreeComponents"),
                "full fallen parent remains an implicit root section after branch transfer");
        require(BitSet.valueOf(parent.getLongArray("RemovedTreeComponents")).get(cutterA),
                "full fallen parent permanently excludes the transferred whole crown");
        verifyComplementary(cutter, null, TreeComponentFragments.encoded(parent),
                TreeComponentFragments.encoded(child), "first full-fallen cut");
        require(!child.contains("TreeActiveNotch"),
                "detached child cannot inherit the completed kerf and carve its new cap twice");
        require(Arrays.equals(child.getIntArray("IncludedTreeComponents"), sorted(cutter.id(), cutterA)),
                "cut finalization preserves exact positive child ownership");

        CompoundTag loaded = child.copy();
        // The copied child still carries its interval, so reading it back must give the detached
        // length and not the full component length.
        require(close(TreeComponentFragments.interval(loaded, cutter).length(), split.detached().length()),
                "fallen child interval survives NBT reload without becoming a whole component");
        // Replaying the same hit against the parent, whose interval now ends at the cut, must find
        // no interior split.
        require(TreeComponentFragments.split(parent, cutter, attachmentA, localHitA) == null,
                "replaying the first full-fallen hit at its new endpoint is idempotently rejected");
    }

    /**
     * Passing null for beforeParent measures against the full authored interval. For example, with
     * before [0,5], retained [0,3] and detached [3,5], the lengths sum to 5, the pieces meet at 3,
     * and the outer ends are 0 and 5.
     */
    private static void verifyComplementary(ObjMeshComponents.Component component,
            CompoundTag beforeParent, int[] afterParent, int[] child, String label) {
        TreeComponentFragments.Interval before = TreeComponentFragments.interval(
                beforeParent, component);
        TreeComponentFragments.Interval retained = TreeComponentFragments.interval(afterParent, component);
        TreeComponentFragments.Interval detached = TreeComponentFragments.interval(child, component);
        require(retained.valid() && detached.valid(), label + " emits two valid fragments");
        require(close(retained.length() + detached.length(), before.length()),
                label + " conserves the source interval length");
        require(close(retained.to(), detached.from())
                        || close(detached.to(), retained.from()),
                label + " siblings meet at exactly one quantized plane");
        require(close(Math.min(retained.from(), detached.from()), before.from())
                        && close(Math.max(retained.to(), detached.to()), before.to()),
                label + " has neither an overlap nor a missing/healed region");
    }

    private static void verifyDefensiveCopies(AxeChoppedBlockEntity.VrrwFragmentTransaction t) {
        // The clone serves as the reference value. A mutation of the accessor's returned array
        // must not appear in a second call, which it would if the transaction handed out its
        // internal array.
        int[] beforeIntervals = t.childIntervals().clone();
        int[] leaked = t.childIntervals();
        require(leaked.length >= 3, "transaction contains the cutter interval");
        // XOR with a nonzero constant flips bits in the second element, so the leaked array is
        // certain to differ from the clone.
        leaked[1] ^= 0x5a5a;
        require(Arrays.equals(beforeIntervals, t.childIntervals()),
                "transaction arrays are immutable across entity-spawn callbacks");
    }

    /** Applies the parent-side ownership changes of a completed split to the owner. */
    private static void publishParentSnapshot(AxeChoppedBlockEntity owner,
            AxeChoppedBlockEntity.VrrwFragmentTransaction transaction, int wholeRemoved,
            AxeChoppedBlockEntity.Notch expectedNotch) {
        set(owner, "vrrwComponentIntervals", transaction.parentIntervals());
        // Mirrors the parent side of the transaction directly. The interval array is replaced, the
        // whole removed component is flagged in the live BitSet, and the revision is set one past
        // the expected value.
        BitSet removed = field(owner, "removedVrrwComponents", BitSet.class);
        removed.set(wholeRemoved);
        set(owner, "vrrwOwnershipRevision", transaction.expectedRevision() + 1L);
        // Drops the completed notch by identity, or any notch on the same component and signature
        // that reached eight segments, so the finished kerf does not stay on the parent.
        owner.getNotches().removeIf(n -> n == expectedNotch || (n.componentId == expectedNotch.componentId
                && n.meshSignature == expectedNotch.meshSignature
                && n.ringProgress >= 8));
    }

    /**
     * allocateInstance creates the entity without running any constructor, so every field starts
     * null or zero. The four fields set here supply an empty notch list, an empty removal set, an
     * empty interval array and a wood type before any method reads them.
     */
    private static AxeChoppedBlockEntity newBareOwner() {
        try {
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            AxeChoppedBlockEntity owner = (AxeChoppedBlockEntity) unsafe.allocateInstance(
                    AxeChoppedBlockEntity.class);
            set(owner, "notches", new ArrayList<>());
            set(owner, "removedVrrwComponents", new BitSet());
            set(owner, "vrrwComponentIntervals", new int[0]);
            set(owner, "vrrwWoodType", "oak");
            return owner;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot allocate registry-free tree owner", ex);
        }
    }

    private static ObjCollisionMesh collisionMesh(float[] expanded) {
        try {
            // Calls the mesh's private three-argument constructor with the expanded vertex array
            // and the flags false and true; any reflective failure becomes an
            // IllegalStateException.
            Constructor<ObjCollisionMesh> constructor = ObjCollisionMesh.class.getDeclaredConstructor(
                    float[].class, boolean.class, boolean.class);
            constructor.setAccessible(true);
            return constructor.newInstance(expanded, false, true);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot construct synthetic collision mesh", ex);
        }
    }

    private static void set(Object owner, String name, Object value) {
        try {
            // getDeclaredField finds only fields declared on AxeChoppedBlockEntity itself,
            // whatever the runtime type of owner, so a field inherited from a superclass would
            // fail here.
            Field field = AxeChoppedBlockEntity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot set test field " + name, ex);
        }
    }

    private static <T> T field(Object owner, String name, Class<T> type) {
        try {
            Field field = AxeChoppedBlockEntity.class.getDeclaredField(name);
            field.setAccessible(true);
            return type.cast(field.get(owner));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot read test field " + name, ex);
        }
    }

    private static int directChildWithChild(TreeComponentConnectivity.Graph graph, int parent) {
        // Scans ids in ascending order and returns the first child of parent that has a child of
        // its own, or -1 if there is none.
        for (int child = 0; child < graph.componentCount(); child++) {
            if (graph.parent(child) == parent && directChild(graph, child) >= 0) return child;
        }
        return -1;
    }

    private static int directChild(TreeComponentConnectivity.Graph graph, int parent) {
        // Returns the lowest-id component whose parent is the given id, or -1 when there is none.
        for (int child = 0; child < graph.componentCount(); child++) {
            if (graph.parent(child) == parent) return child;
        }
        return -1;
    }

    private static Vec3 perpendicular(ObjMeshComponents.Component component) {
        Vec3 axis = axis(component);
        // Crosses the axis with world up unless the axis is within about 26 degrees of vertical
        // (|y| >= 0.9), in which case it crosses with +X; for example, axis (1,0,0) gives (0,0,1).
        // A near-zero cross product falls back to +Z.
        Vec3 cross = Math.abs(axis.y) < 0.9 ? axis.cross(new Vec3(0.0, 1.0, 0.0))
                : axis.cross(new Vec3(1.0, 0.0, 0.0));
        return cross.lengthSqr() > 1.0e-12 ? cross.normalize() : new Vec3(0.0, 0.0, 1.0);
    }

    private static Vec3 axis(ObjMeshComponents.Component component) {
        return new Vec3(component.axisX(), component.axisY(), component.axisZ());
    }

    private static Vec3 pointAt(ObjMeshComponents.Component component, double projection) {
        // Returns the center plus the axis times projection, so projection is a signed offset
        // along the axis measured in axis units.
        return new Vec3(component.centerX() + component.axisX() * projection,
                component.centerY() + component.axisY() * projection,
                component.centerZ() + component.axisZ() * projection);
    }

    private static double midpoint(TreeComponentFragments.Interval interval) {
        // Average of the two ends; for example, from -2 and to 4 give 1.
        return interval.from() * 0.5 + interval.to() * 0.5;
    }

    private static int[] sorted(int a, int b) {
        // Values are deduplicated and then sorted, so sorted(5, 3) is [3, 5] and sorted(4, 4) is
        // [4].
        return Arrays.stream(new int[]{a, b}).distinct().sorted().toArray();
    }

    private static boolean close(double a, double b) {
        // NaN or infinite inputs always compare false, so a non-finite interval cannot pass a
        // closeness check.
        return Double.isFinite(a) && Double.isFinite(b) && Math.abs(a - b) <= EPSILON;
    }

    /**
     * Three boxes of 12 triangles each give 324 floats in all. The trunk spans x from -0.45 to
     * 0.45 and the branch starts at 0.25 inside it. The crown starts at 7.80, inside the branch's
     * end at 8.00, so each stage overlaps the one before it.
     */
    private static float[] syntheticThreeStageTree() {
        List<Float> out = new ArrayList<>();
        box(out, -0.45F, 0.0F, -0.20F, 0.45F, 4.00F, 0.10F);  // main trunk
        box(out, 0.25F, 2.00F, 0.05F, 8.00F, 2.40F, 0.30F);   // unequal branch
        box(out, 7.80F, 2.05F, 0.25F, 12.00F, 2.35F, 0.50F);  // small crown attached near its end
        // Unboxes the list into the flat float array that the mesh constructor takes.
        float[] result = new float[out.size()];
        for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        return result;
    }

    private static void box(List<Float> out, float minX, float minY, float minZ,
            float maxX, float maxY, float maxZ) {
        // Corners 0 to 3 lie on the minZ face and corners 4 to 7 on the maxZ face, in the same x/y
        // order.
        float[][] v = {
                {minX, minY, minZ}, {maxX, minY, minZ}, {maxX, maxY, minZ}, {minX, maxY, minZ},
                {minX, minY, maxZ}, {maxX, minY, maxZ}, {maxX, maxY, maxZ}, {minX, maxY, maxZ}
        };
        int[][] faces = {
                {0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7},
                {0, 1, 5}, {0, 5, 4}, {3, 7, 6}, {3, 6, 2},
                {0, 4, 7}, {0, 7, 3}, {1, 2, 6}, {1, 6, 5}
        };
        // Each of the 12 triangles writes its three corners as separate x, y and z floats, giving
        // an unindexed list of 108 floats per box.
        for (int[] face : faces) {
            for (int i : face) {
                out.add(v[i][0]);
                out.add(v[i][1]);
                out.add(v[i][2]);
            }
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            // Every failure shares this prefix, so the thrown message names the self-test and the
            // broken expectation.
            throw new IllegalStateException("Axe chopped state self-test failed: " + message);
        }
    }
}
