/*
 * Exercises the cut-stump block and its block entity outside a running game, failing with an
 * IllegalStateException at the first unmet check. run first checks when
 * CutStumpBlock.suppressesTreePieceSweepProxy hides the stump collider for different sweep
 * contexts, flags and positions. It then binds a stump to one mesh signature, chops a kerf
 * partway, and checks that a different signature changes neither the saved NBT nor the mesh
 * revision. A reloaded copy resumes the kerf, commits its ring, and guards the final-harvest
 * claim. verifyLegacyBindingPolicy then reloads unsigned tags and checks which of them may bind to
 * a topology.
 */
package com.draritix.objanim.common.block;

import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import com.draritix.objanim.common.tree.TreePieceSweepCollisionContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import sun.misc.Unsafe;

public final class CutStumpOwnershipSelfTest {
    /**
     * Component id passed as the root argument to the measure, reconcile and chop calls; the
     * mismatch checks pass 3 instead.
     */
    private static final int ROOT = 1;
    /**
     * Two distinct signatures: the stump is initialized and chopped against the first, and the
     * second stands for a different topology that every call must refuse.
     */
    private static final long ORIGINAL_SIGNATURE = 1393622641672056577L;
    private static final long RELOADED_SIGNATURE = 2623368051347410178L;
    /**
     * Every chop reuses this hit point and normal, and the test expects each hit to raise the same
     * notch's ringProgress rather than open a new notch.
     */
    private static final Vec3 HIT = new Vec3(0.62, 0.50, 0.31);
    private static final Vec3 NORMAL = new Vec3(1.0, 0.0, 0.0);

    private CutStumpOwnershipSelfTest() {
    }

    /**
     * The success line prints only if run returns without throwing.
     */
    public static void main(String[] args) {
        run();
        System.out.println("Cut stump ownership self-test passed");
    }

    public static void run() {
        BlockPos ownRoot = new BlockPos(12, 70, -9);
        // The neighbouring block, used to show that a position-scoped sweep context hides only the
        // stump at its own position.
        BlockPos foreignRoot = ownRoot.east();
        TreePieceSweepCollisionContext ownRootSweep =
            TreePieceSweepCollisionContext.excludingCutStumpAt(ownRoot);
        TreePieceSweepCollisionContext exactOwnRootSweep =
            TreePieceSweepCollisionContext.exactSweep(ownRoot, true, true);
        // With the shared INSTANCE context, suppression happens only when both boolean flags are
        // true; a null context never suppresses.
        require(CutStumpBlock.suppressesTreePieceSweepProxy(
            TreePieceSweepCollisionContext.INSTANCE, ownRoot, true, true),
            "the dedicated rigid-tree sweep hides an authored exact stump safety cube");
        require(!CutStumpBlock.suppressesTreePieceSweepProxy(null, ownRoot, true, true),
            "every non-sweep context retains the stump safety cube");
        require(!CutStumpBlock.suppressesTreePieceSweepProxy(
            TreePieceSweepCollisionContext.INSTANCE, ownRoot, true, false),
            "PROXY or a missing physical BVH retains the stump safety cube");
        require(!CutStumpBlock.suppressesTreePieceSweepProxy(
            TreePieceSweepCollisionContext.INSTANCE, ownRoot, false, true),
            "procedural or non-VRRW stumps never inherit exact-BVH cube suppression");
        // A context scoped to a position suppresses there even with both flags false, but not at
        // the neighbour; the exactSweep context scoped the same way behaves alike.
        require(CutStumpBlock.suppressesTreePieceSweepProxy(
            ownRootSweep, ownRoot, false, false),
            "the complementary stump proxy is omitted even when stump collision is PROXY");
        require(!CutStumpBlock.suppressesTreePieceSweepProxy(
            ownRootSweep, foreignRoot, false, false),
            "a foreign PROXY stump remains a blocking Vanilla collider");
        require(CutStumpBlock.suppressesTreePieceSweepProxy(
                exactOwnRootSweep, ownRoot, false, false)
                && !CutStumpBlock.suppressesTreePieceSweepProxy(
                exactOwnRootSweep, foreignRoot, false, false),
            "exact SurfaceNet/tree flags preserve complementary-stump ownership scope");

        // Removed ids and intervals seeded at init; the reload checks require both arrays back
        // element for element, including the negative interval.
        int[] removed = {4, 7};
        int[] intervals = {1, -12, 17, 5, 2, 19};
        CutStumpBlockEntity stump = newBareStump();
        stump.initVrrwTree(null, 0.75F, "oak", 2, false, 1.15F, 0.37F, 1,
            ORIGINAL_SIGNATURE, removed, intervals);

        AxeChoppedBlockEntity.ChopOutcome partial = null;
        // Three hits with the original signature must give ringProgress 1, 2 and 3 in turn, none
        // completing.
        for (int hit = 1; hit <= 3; hit++) {
            partial = stump.applyVrrwChop(Direction.EAST, HIT, NORMAL, 1, ORIGINAL_SIGNATURE);
            require(partial.notch() != null && partial.notch().ringProgress == hit
                    && !partial.completed(),
                "fixture builds one persisted in-progress stump kerf");
        }
        // Baseline snapshot: later equality checks compare against it, and
        // verifyLegacyBindingPolicy derives its ambiguous tag from it.
        CompoundTag beforeMismatch = save(stump);
        long revisionBeforeMismatch = stump.getMeshRevision();
        // A mismatched id and signature must return false without bumping the mesh revision or
        // altering any saved field.
        require(!stump.reconcileVrrwTopology(3, RELOADED_SIGNATURE),
            "foreign resource topology fails closed");
        require(stump.getMeshRevision() == revisionBeforeMismatch,
            "foreign topology does not publish an ownership revision");
        require(save(stump).equals(beforeMismatch),
            "foreign topology preserves signature, removed ids, intervals and active notch byte-for-byte");
        // A chop under the foreign signature yields a null notch and no completion, and the saved
        // tag must still match the baseline.
        AxeChoppedBlockEntity.ChopOutcome rejected = stump.applyVrrwChop(
            Direction.EAST, HIT, NORMAL, 3, RELOADED_SIGNATURE);
        require(rejected.notch() == null && !rejected.completed(),
            "foreign topology cannot advance or replace the signature-bound kerf");
        require(save(stump).equals(beforeMismatch),
            "rejected axe hit cannot regrow or duplicate stump ownership");

        CutStumpBlockEntity loaded = newBareStump();
        // Loads from a copy so the baseline tag stays intact for the comparisons below and for the
        // legacy checks.
        loaded.loadAdditional(beforeMismatch.copy(), null);
        require(save(loaded).equals(beforeMismatch),
            "NBT roundtrip preserves the complete signature-bound stump transaction");
        require(Arrays.equals(loaded.getRemovedVrrwComponents(), removed),
            "NBT roundtrip preserves already harvested component ids");
        require(Arrays.equals(loaded.getVrrwComponentIntervals(), intervals),
            "NBT roundtrip preserves shortened component intervals");
        require(loaded.getActiveVrrwNotch() != null && loaded.getActiveVrrwNotch().ringProgress == 3,
            "NBT roundtrip preserves active kerf progress");
        // Measuring succeeds only for the original id and signature pair.
        require(loaded.canMeasureVrrwHarvestAgainst(ROOT, ORIGINAL_SIGNATURE)
                && !loaded.canMeasureVrrwHarvestAgainst(3, RELOADED_SIGNATURE),
            "final shovel harvest accepts only the signature-bound bark topology");

        require(loaded.reconcileVrrwTopology(ROOT, ORIGINAL_SIGNATURE),
            "original resource topology becomes usable without migration");
        AxeChoppedBlockEntity.ChopOutcome completion = null;
        // Resumes from progress 3: hits must report 4 through 8, and only after the eighth is
        // completion checked.
        for (int expected = 4; expected <= 8; expected++) {
            completion = loaded.applyVrrwChop(Direction.EAST, HIT, NORMAL, ROOT, ORIGINAL_SIGNATURE);
            require(completion.notch() != null && completion.notch().ringProgress == expected,
                "original topology resumes the persisted kerf instead of restarting it");
        }
        require(completion != null && completion.completed(),
            "resumed kerf completes exactly at the configured segment count");
        // 0.49 is refused and the ring height keeps its initial 0.75; 0.50, the y of HIT, is
        // accepted. floatToIntBits compares exact bit patterns.
        require(!loaded.completeVrrwChop(completion.notch(), 0.49F)
                && Float.floatToIntBits(loaded.getRingY()) == Float.floatToIntBits(0.75F),
            "a completed notch can commit only its own exact separation plane");
        require(loaded.completeVrrwChop(completion.notch(), 0.50F),
            "completed kerf commits its one visible ring");
        // A second commit of the same notch, even at a lower height, returns false and leaves the
        // ring at 0.50.
        require(!loaded.completeVrrwChop(completion.notch(), 0.25F),
            "replayed completion cannot harvest the same ring twice");
        require(Float.floatToIntBits(loaded.getRingY()) == Float.floatToIntBits(0.50F),
            "duplicate completion cannot lower or duplicate stump mass");
        // The claim flips from true to false but must not show up in the saved tag, so it does not
        // persist across saves.
        CompoundTag beforeFinalClaim = save(loaded);
        require(loaded.claimFinalHarvest(), "the removed stump instance grants its final harvest once");
        require(!loaded.claimFinalHarvest(), "a repeated destroy callback cannot pay the same stump twice");
        require(save(loaded).equals(beforeFinalClaim),
            "the callback guard is transient and cannot poison saved live stump ownership");
        // Releasing lets the next claim succeed again; the final release leaves the stump
        // unclaimed.
        loaded.releaseFinalHarvestClaim();
        require(loaded.claimFinalHarvest(), "a rejected all-or-nothing drop can release the claim before stump restoration");
        loaded.releaseFinalHarvestClaim();

        verifyLegacyBindingPolicy(beforeMismatch);
    }

    /**
     * Covers four unsigned cases: a pristine stump and a coordinate-only notch may bind; a
     * component-addressed notch and a leftover removed/interval mask may not, and refusal must
     * leave the tag and revision untouched.
     */
    private static void verifyLegacyBindingPolicy(CompoundTag signatureBound) {
        CutStumpBlockEntity pristine = newBareStump();
        // Seven-argument init without signature, removed ids or intervals.
        pristine.initVrrwTree(null, 0.75F, "oak", 0, false, 1.0F, 0.0F);
        require(pristine.canMeasureVrrwHarvestAgainst(ROOT, ORIGINAL_SIGNATURE),
            "pristine unsigned legacy stump has no ambiguous ownership to reinterpret");
        require(pristine.reconcileVrrwTopology(ROOT, ORIGINAL_SIGNATURE)
                && pristine.getVrrwMeshSignature() == ORIGINAL_SIGNATURE,
            "pristine legacy stump can be bound to a provable current topology");

        CutStumpBlockEntity coordinateOnly = newBareStump();
        CompoundTag coordinateOnlyTag = unsignedLegacyTag();
        // The four-argument notch carries no component id; after loading, its componentId reads
        // negative.
        AxeChoppedBlockEntity.Notch legacyNotch =
            new AxeChoppedBlockEntity.Notch(Direction.EAST, 0.42F, 2, 0.10F);
        coordinateOnlyTag.put("TreeActiveNotch", legacyNotch.toNBT());
        coordinateOnly.loadAdditional(coordinateOnlyTag.copy(), null);
        require(coordinateOnly.getActiveVrrwNotch() != null
                && coordinateOnly.getActiveVrrwNotch().componentId < 0,
            "coordinate-only legacy stump kerf survives its NBT roundtrip");
        require(coordinateOnly.canMeasureVrrwHarvestAgainst(ROOT, ORIGINAL_SIGNATURE)
                && coordinateOnly.reconcileVrrwTopology(ROOT, ORIGINAL_SIGNATURE),
            "coordinate-only legacy stump kerf is topology-independent and may bind");

        CompoundTag componentNotchTag = unsignedLegacyTag();
        // This six-argument notch names ROOT and the original signature but sits in a tag with no
        // stump signature, so the stump cannot show which topology assigned the id.
        AxeChoppedBlockEntity.Notch componentNotch = new AxeChoppedBlockEntity.Notch(
            Direction.EAST, HIT, NORMAL, new Vec3(0.0, 1.0, 0.0),
            ROOT, ORIGINAL_SIGNATURE);
        componentNotchTag.put("TreeActiveNotch", componentNotch.toNBT());
        CutStumpBlockEntity componentAddressed = newBareStump();
        componentAddressed.loadAdditional(componentNotchTag.copy(), null);
        CompoundTag componentBefore = save(componentAddressed);
        long componentRevisionBefore = componentAddressed.getMeshRevision();
        require(!componentAddressed.canMeasureVrrwHarvestAgainst(ROOT, ORIGINAL_SIGNATURE),
            "unsigned component notch cannot prove which OBJ topology assigned its id");
        require(!componentAddressed.reconcileVrrwTopology(ROOT, ORIGINAL_SIGNATURE),
            "sig0 component notch always fails the common topology binding policy");
        require(componentAddressed.getMeshRevision() == componentRevisionBefore
                && save(componentAddressed).equals(componentBefore),
            "rejected component-notch binding is byte-for-byte non-mutating");

        // Strips the signature and the notch from the signed snapshot, keeping its removed ids and
        // intervals without the signature they were bound to.
        CompoundTag ambiguousTag = signatureBound.copy();
        ambiguousTag.remove("TreeMeshSignature");
        ambiguousTag.remove("TreeActiveNotch");
        CutStumpBlockEntity ambiguous = newBareStump();
        ambiguous.loadAdditional(ambiguousTag.copy(), null);
        CompoundTag before = save(ambiguous);
        require(!ambiguous.canMeasureVrrwHarvestAgainst(ROOT, RELOADED_SIGNATURE),
            "unsigned removed/fragment ownership cannot be measured against guessed assets");
        require(!ambiguous.reconcileVrrwTopology(ROOT, RELOADED_SIGNATURE),
            "unsigned legacy ownership mask is not guessed against a resource topology");
        require(save(ambiguous).equals(before),
            "ambiguous legacy mask and intervals remain non-destructive and fail closed");
    }

    /**
     * Saved tag of a stump initialized without a signature, used as a base for legacy notch tags.
     */
    private static CompoundTag unsignedLegacyTag() {
        CutStumpBlockEntity stump = newBareStump();
        stump.initVrrwTree(null, 0.75F, "oak", 0, false, 1.0F, 0.0F);
        return save(stump);
    }

    /**
     * Writes into a fresh tag so each snapshot is independent and can be compared with equals.
     */
    private static CompoundTag save(CutStumpBlockEntity stump) {
        CompoundTag tag = new CompoundTag();
        stump.saveAdditional(tag, null);
        return tag;
    }

    // Allocates the block entity without running its constructor, so no registries are needed,
    // then fills in the fields the tested methods rely on.
    private static CutStumpBlockEntity newBareStump() {
        try {
            // Reads the Unsafe singleton through its private static field; allocateInstance skips
            // constructors and field initializers, so every field the tests touch starts null or
            // zero until set below.
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            CutStumpBlockEntity stump =
                (CutStumpBlockEntity) unsafe.allocateInstance(CutStumpBlockEntity.class);
            set(stump, "removedVrrwComponents", new BitSet());
            set(stump, "vrrwComponentIntervals", new int[0]);
            set(stump, "pieces", new ArrayList<>());
            set(stump, "vrrwWoodType", "oak");
            return stump;
        } catch (ReflectiveOperationException exception) {
            // Any reflective failure is rethrown unchecked so the self-test aborts.
            throw new IllegalStateException("cannot allocate registry-free stump owner", exception);
        }
    }

    private static void set(CutStumpBlockEntity stump, String name, Object value) {
        try {
            // getDeclaredField looks only at fields declared on CutStumpBlockEntity itself; a name
            // declared on a superclass would throw here.
            Field field = CutStumpBlockEntity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(stump, value);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("cannot initialize test field " + name, exception);
        }
    }

    /**
     * Every check goes through here, so the first false condition ends the run with its message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Cut stump ownership self-test failed: " + message);
        }
    }
}
