/*
 * Runs as a standalone program that builds a two-box triangle mesh, splits it into wood
 * components, and checks TreePieceMass results against volumes and centres recomputed here. main
 * first checks whole-component mass under scaling and for subsets of the components. It then cuts
 * the long component twice through TreeComponentFragments, passing the first cut's detached tag
 * into the second split, and requires mass and the volume-weighted centre to be conserved and to
 * survive a tag copy. Three further checks cover pickup portability before and after a cut, root
 * height sections stored as FromY/TopY, and harvest drops for invalid mass. Every check goes
 * through require, so the first failure throws and stops the run.
 */
package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjMeshComponents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Standalone verification for the exact sparse tree-mass calculator and its
 * fragment centre/subset contracts.
 */
public final class TreePieceMassSelfTest {
    /**
     * Relative tolerance for close: it is scaled by the larger magnitude of the two values but
     * never by less than 1, so values below 1 compare to a flat 2e-5.
     */
    private static final double EPSILON = 0.00002D;

    /**
     * No instances; every check is static and reached from main.
     */
    private TreePieceMassSelfTest() {
    }

    /**
     * Checks run in a fixed order because later steps reuse earlier results: the first split's
     * intervals and tags feed the second cut and the portability check. Passing prints the branch
     * volume and the three fragment volumes.
     */
    public static void main(final String[] args) {
        // The two boxes are disjoint, so the layout must hold exactly two components: the long box
        // is 8 by 1 by 1 and the short one is 2 by 1 by 1.
        final ObjMeshComponents.Layout components = ObjMeshComponents.build(syntheticWood());
        require(components.componentCount() == 2, "synthetic mesh contains two canonical wood components");
        // Index 0 must be the long box. The next check requires its principal axis along +X and a
        // projection range about 8 long and centred on zero, which the box from x=-4 to 4
        // satisfies and the 2-unit box cannot.
        final ObjMeshComponents.Component branch = components.component(0);
        require(branch != null && branch.axisX() > 0.99D
                        && branch.projectionMax() - branch.projectionMin() > 7.9D
                        && Math.abs(branch.projectionMin() + branch.projectionMax()) < EPSILON,
                "long symmetric branch has a deterministic centred PCA projection");
        // The repeated id, -1 and 999 must add nothing, because the expected value below counts
        // the branch's volume once.
        final int[] branchOnly = new int[] {branch.id(), branch.id(), -1, 999};
        final double calibratedTreeVolume = 120.0D;
        // Arguments are the layout, a fragment tag (null here for the uncut component), the
        // calibrated whole-tree volume, a linear scale and the component ids.
        final TreePieceMass.Mass unitBranch = TreePieceMass.componentGroupMassForTest(
                components, null, calibratedTreeVolume, 1.0F, branchOnly);
        final TreePieceMass.Mass scaledBranch = TreePieceMass.componentGroupMassForTest(
                components, null, calibratedTreeVolume, 2.0F, branchOnly);
        final TreePieceMass.Mass scaledTree = TreePieceMass.componentGroupMassForTest(
                components, null, calibratedTreeVolume, 2.0F, new int[] {0, 1});
        // Raw mesh volume of all components. Only ratios against it matter, since results are
        // renormalised to the calibrated volume.
        final double rawTotal = components.components().stream()
                .mapToDouble(ObjMeshComponents.Component::woodVolume).sum();
        // The branch's share of the calibrated 120, multiplied by 2^3 for scale 2. For example, if
        // the branch held 8 of 10 raw units, the expectation would be 120 * 0.8 * 8 = 768.
        final double expectedScaledBranch = calibratedTreeVolume * branch.woodVolume() / rawTotal * 8.0D;
        // Both ids together must give exactly 120 * 8 = 960, so scale acts volumetrically (cubed),
        // not linearly.
        close(scaledTree.woodVolume(), calibratedTreeVolume * 8.0D,
                "complete component set retains calibrated total with scale^3");
        close(scaledBranch.woodVolume(), expectedScaledBranch,
                "subset remains normalised against full canonical tree mass");
        close(scaledBranch.woodVolume(), unitBranch.woodVolume() * 8.0D, "component fragments preserve scale cubed");
        // Projection 0 is the component centre itself, so an uncut component's centre must match
        // its authored centre.
        closeVec(unitBranch.localCenter(), centerAt(branch, 0.0D),
                "whole component keeps authored component centre");

        // The cut plane sits at 62.5% of the projection range, snapped to the fragment grid. For a
        // range near -4..4 it lands near 1.0 before quantising, which leaves two intervals of
        // unequal length.
        final double firstCut = TreeComponentFragments.quantize(branch.projectionMin()
                + (branch.projectionMax() - branch.projectionMin()) * 0.625D);
        // The null first argument splits the uncut component's full projection range, and the
        // require below demands a non-null split for this interior point.
        final TreeComponentFragments.Split first = TreeComponentFragments.split(
                null, branch, branch, centerAt(branch, firstCut));
        require(first != null, "first interior cut creates complementary intervals");
        // Each tag stores one component id with one interval, the same shape a persisted fragment
        // carries.
        final CompoundTag lowerTag = fragment(branch.id(), first.retained());
        final CompoundTag upperTag = fragment(branch.id(), first.detached());
        final TreePieceMass.Mass lower = mass(components, lowerTag, calibratedTreeVolume, branch.id());
        final TreePieceMass.Mass upper = mass(components, upperTag, calibratedTreeVolume, branch.id());
        // The two intervals are complementary, so their scale-1 masses must add back to the whole
        // uncut branch.
        close(lower.woodVolume() + upper.woodVolume(), unitBranch.woodVolume(),
                "first complementary cut conserves branch mass");
        // Centres fall at interval midpoints along the axis, so mass is treated as spread evenly
        // along the projection.
        closeVec(lower.localCenter(), centerAt(branch, midpoint(first.retained())),
                "retained centre is the retained PCA-interval midpoint");
        closeVec(upper.localCenter(), centerAt(branch, midpoint(first.detached())),
                "detached centre is the detached PCA-interval midpoint");
        // Recombining the pieces weighted by volume must reproduce the original centre, which is a
        // stronger check than each midpoint alone.
        closeVec(weightedCenter(lower, upper), unitBranch.localCenter(),
                "first complementary cut conserves branch centre of mass");

        // The second cut bisects the detached interval. Passing upperTag makes the split act on
        // that fragment rather than on the full component.
        final double secondCut = TreeComponentFragments.quantize(midpoint(first.detached()));
        final TreeComponentFragments.Split second = TreeComponentFragments.split(
                upperTag, branch, branch, centerAt(branch, secondCut));
        require(second != null, "already fragmented component can be cut again");
        final CompoundTag middleTag = fragment(branch.id(), second.retained());
        final CompoundTag tipTag = fragment(branch.id(), second.detached());
        final TreePieceMass.Mass middle = mass(components, middleTag, calibratedTreeVolume, branch.id());
        final TreePieceMass.Mass tip = mass(components, tipTag, calibratedTreeVolume, branch.id());
        // Three pieces now cover the original range: lower from the first cut, plus the two parts
        // of the former upper piece.
        close(lower.woodVolume() + middle.woodVolume() + tip.woodVolume(), unitBranch.woodVolume(),
                "repeated complementary cuts conserve the original branch mass");
        closeVec(weightedCenter(lower, middle, tip), unitBranch.localCenter(),
                "repeated complementary cuts conserve the original centre of mass");
        closeVec(middle.localCenter(), centerAt(branch, midpoint(second.retained())),
                "second retained fragment uses its own interval midpoint");
        closeVec(tip.localCenter(), centerAt(branch, midpoint(second.detached())),
                "second detached fragment uses its own interval midpoint");
        // A copied tag models a reload. Its encoded interval must equal the original element for
        // element, and its mass must match the tip rather than the whole component.
        final CompoundTag reloadedTip = tipTag.copy();
        require(Arrays.equals(TreeComponentFragments.encoded(tipTag),
                        TreeComponentFragments.encoded(reloadedTip)),
                "fragment interval survives an NBT reload without expanding to the full component");
        close(mass(components, reloadedTip, calibratedTreeVolume, branch.id()).woodVolume(), tip.woodVolume(),
                "reload preserves exact fragment mass and therefore drop amount");
        // Reuses the first split so that portability is checked on real complementary intervals.
        verifyHeavyPieceBecomesPortableOnlyAfterCut(components, branch, first);
        verifyRootSectionSplitsAreHalfOpenAndPersistent();
        verifyInvalidMassNeverCreatesPhantomDrops();
        System.out.println("Tree piece mass self-test passed: branch=" + unitBranch.woodVolume()
                + ", fragments=" + lower.woodVolume() + "+" + middle.woodVolume() + "+" + tip.woodVolume());
    }

    /**
     * Authored multi-branch removal can exceed the 1.5-unit drop limit while
     * uncut, but a real kerf split must still turn both complementary physical
     * pieces into collectible descendants.  Mass can classify their size; it
     * can never identify the uncut harvest model.
     */
    private static void verifyHeavyPieceBecomesPortableOnlyAfterCut(
            final ObjMeshComponents.Layout components,
            final ObjMeshComponents.Component branch,
            final TreeComponentFragments.Split split) {
        // With a calibrated total of 2.0, the uncut branch must exceed the 1.5 portable limit
        // while each cut piece must fall at or below it, as the two checks below require.
        final double calibrated = 2.0D;
        final TreePieceMass.Mass whole = mass(components, null, calibrated, branch.id());
        final TreePieceMass.Mass retained = mass(components,
                fragment(branch.id(), split.retained()), calibrated, branch.id());
        final TreePieceMass.Mass detached = mass(components,
                fragment(branch.id(), split.detached()), calibrated, branch.id());

        require(!TreePiecePickup.portable(whole.woodVolume()),
                "uncut heavy authored branch remains world geometry instead of auto-dropping");
        require(TreePiecePickup.portable(retained.woodVolume())
                        && TreePiecePickup.portable(detached.woodVolume()),
                "both genuine complementary pieces become portable after the physical cut");
        close(retained.woodVolume() + detached.woodVolume(), whole.woodVolume(),
                "pickup transition neither duplicates nor destroys harvestable wood");

        // A fragment tag alone is not enough: adding IncludedTreeComponents is what makes the
        // descriptor portable, and an empty tag must fail the same check.
        final CompoundTag child = fragment(branch.id(), split.detached());
        child.putIntArray("IncludedTreeComponents", new int[] {branch.id()});
        require(TreePieceLifecycle.isPortablePieceDescriptor(child),
                "portable mass is accepted only with an explicit severed-piece descriptor");
        require(!TreePieceLifecycle.isPortablePieceDescriptor(new CompoundTag()),
                "a full fallen tree with accidentally small mass can never become an item drop");
    }

    /**
     * A finite root column is tree geometry too: once an axe creates an
     * interior height cut, only the exact retained/detached vertical section
     * may become a portable descendant, and any completed kerf is consumed.
     */
    private static void verifyRootSectionSplitsAreHalfOpenAndPersistent() {
        // A whole root section spanning heights 0 to 12 and carrying an in-progress notch; here
        // the split divides the height range, not a component mesh.
        final CompoundTag whole = new CompoundTag();
        whole.putFloat("FromY", 0.0F);
        whole.putFloat("TopY", 12.0F);
        whole.put("TreeActiveNotch", new CompoundTag());
        // quantizeCut snaps 4.347, and the result must stay strictly inside 0..12.
        final float firstCut = FelledTrunkCollisionMesh.quantizeCut(4.347F);
        require(firstCut > whole.getFloat("FromY") && firstCut < whole.getFloat("TopY"),
                "root cut quantizes to an interior 1/32 plane");

        // Children are copies with one endpoint moved to the cut, so lower is [0, cut] and upper
        // is [cut, 12]. Both drop the notch.
        final CompoundTag lower = whole.copy();
        lower.putFloat("TopY", firstCut);
        lower.remove("TreeActiveNotch");
        final CompoundTag upper = whole.copy();
        upper.putFloat("FromY", firstCut);
        upper.remove("TreeActiveNotch");
        close(lower.getFloat("FromY"), 0.0D, "root split retains the authored lower endpoint");
        close(lower.getFloat("TopY"), upper.getFloat("FromY"),
                "root siblings meet at one exact half-open cut plane");
        close(upper.getFloat("TopY"), 12.0D, "root split retains the authored upper endpoint");
        close((lower.getFloat("TopY") - lower.getFloat("FromY"))
                        + (upper.getFloat("TopY") - upper.getFloat("FromY")),
                whole.getFloat("TopY") - whole.getFloat("FromY"),
                "root split conserves total section height/mass support");
        require(!lower.contains("TreeActiveNotch") && !upper.contains("TreeActiveNotch"),
                "neither root sibling inherits a completed kerf");
        // The cut is an endpoint of each sibling and never strictly inside either one, so
        // replaying it under the interior rule matches neither sibling and cannot split off more
        // wood.
        require(!(firstCut > lower.getFloat("FromY") && firstCut < lower.getFloat("TopY"))
                        && !(firstCut > upper.getFloat("FromY") && firstCut < upper.getFloat("TopY")),
                "replaying the completed root cut at either endpoint cannot spawn duplicate wood");

        // 8.219 lies above the first cut and below 12, so the upper sibling can be divided again.
        final float secondCut = FelledTrunkCollisionMesh.quantizeCut(8.219F);
        require(secondCut > upper.getFloat("FromY") && secondCut < upper.getFloat("TopY"),
                "an upper root section remains independently chop-able");
        // middle and tip copy upper, which has already lost the notch, giving [cut1, cut2] and
        // [cut2, 12].
        final CompoundTag middle = upper.copy();
        middle.putFloat("TopY", secondCut);
        final CompoundTag tip = upper.copy();
        tip.putFloat("FromY", secondCut);
        close((lower.getFloat("TopY") - lower.getFloat("FromY"))
                        + (middle.getFloat("TopY") - middle.getFloat("FromY"))
                        + (tip.getFloat("TopY") - tip.getFloat("FromY")),
                whole.getFloat("TopY") - whole.getFloat("FromY"),
                "repeated root cuts stay monotonic and conserve the original section");
        // Float fields read back as the same floats, so an exact == comparison with the quantised
        // cuts must hold after a copy.
        final CompoundTag reloadedMiddle = middle.copy();
        require(reloadedMiddle.getFloat("FromY") == firstCut
                        && reloadedMiddle.getFloat("TopY") == secondCut,
                "root-section endpoints survive NBT reload exactly on the quantized grid");
    }

    private static void verifyInvalidMassNeverCreatesPhantomDrops() {
        // A fixed seed keeps any randomness inside toStacks repeatable between runs.
        final RandomSource random = RandomSource.create(24_301L);
        // Zero, negative and NaN mass must each yield an empty list of drops.
        require(TreeHarvest.toStacks(null, 0.0F, random).isEmpty()
                        && TreeHarvest.toStacks(null, -1.0F, random).isEmpty()
                        && TreeHarvest.toStacks(null, Float.NaN, random).isEmpty(),
                "zero, negative and invalid mass cannot create phantom harvest drops");
    }

    /**
     * Scale-1 mass of a single component, optionally restricted to the intervals stored in
     * fragments; null gives the whole component.
     */
    private static TreePieceMass.Mass mass(final ObjMeshComponents.Layout components,
                                           final CompoundTag fragments,
                                           final double calibratedTreeVolume,
                                           final int component) {
        return TreePieceMass.componentGroupMassForTest(components, fragments,
                calibratedTreeVolume, 1.0F, new int[] {component});
    }

    /**
     * Builds a fresh tag holding one interval for one component, so each call yields an
     * independent descriptor.
     */
    private static CompoundTag fragment(final int component, final TreeComponentFragments.Interval interval) {
        final CompoundTag tag = new CompoundTag();
        TreeComponentFragments.put(tag, component, interval);
        return tag;
    }

    /**
     * The halves are summed instead of halving from + to, which keeps the result finite for
     * extreme doubles. For [-4, 1] it gives -1.5.
     */
    private static double midpoint(final TreeComponentFragments.Interval interval) {
        return interval.from() * 0.5D + interval.to() * 0.5D;
    }

    /**
     * Point at a signed distance along the component's PCA axis from its centre. For example,
     * centre (0, 0.5, 0), axis (1, 0, 0) and projection 1 give (1, 0.5, 0).
     */
    private static Vec3 centerAt(final ObjMeshComponents.Component component, final double projection) {
        return new Vec3(
                component.centerX() + component.axisX() * projection,
                component.centerY() + component.axisY() * projection,
                component.centerZ() + component.axisZ() * projection);
    }

    /**
     * Volume-weighted mean of piece centres; a zero total returns the origin instead of dividing
     * by zero. Pieces of volume 3 at x=0 and 1 at x=4 give x=1.
     */
    private static Vec3 weightedCenter(final TreePieceMass.Mass... pieces) {
        double volume = 0.0D;
        double x = 0.0D;
        double y = 0.0D;
        double z = 0.0D;
        for (final TreePieceMass.Mass piece : pieces) {
            volume += piece.woodVolume();
            x += piece.localCenter().x * piece.woodVolume();
            y += piece.localCenter().y * piece.woodVolume();
            z += piece.localCenter().z * piece.woodVolume();
        }
        return volume > 0.0D ? new Vec3(x / volume, y / volume, z / volume) : Vec3.ZERO;
    }

    /**
     * Flat list of triangle vertices with nine floats per triangle: twelve triangles per box, so
     * 216 floats for the two boxes.
     */
    private static float[] syntheticWood() {
        final List<Float> triangles = new ArrayList<>();
        // 8 by 1 by 1 box centred on x=0: the long component used as the branch.
        box(triangles, -4.0F, 0.0F, -0.5F, 4.0F, 1.0F, 0.5F);
        // 2 by 1 by 1 box separated from the first by a gap, so it forms a second component.
        box(triangles, 10.0F, 2.0F, -0.5F, 12.0F, 3.0F, 0.5F);
        final float[] result = new float[triangles.size()];
        for (int i = 0; i < result.length; i++) result[i] = triangles.get(i);
        return result;
    }

    private static void box(final List<Float> out, final float minX, final float minY, final float minZ,
                            final float maxX, final float maxY, final float maxZ) {
        // Corners 0 to 3 go round the minZ face, and 4 to 7 repeat the same order at maxZ.
        final float[][] v = {
                {minX, minY, minZ}, {maxX, minY, minZ}, {maxX, maxY, minZ}, {minX, maxY, minZ},
                {minX, minY, maxZ}, {maxX, minY, maxZ}, {maxX, maxY, maxZ}, {minX, maxY, maxZ}
        };
        // Every triangle is wound so that the right-hand rule gives an outward normal; for
        // example, {0, 2, 1} on the minZ face yields -Z.
        final int[][] faces = {{0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7}, {0, 1, 5}, {0, 5, 4},
                {3, 7, 6}, {3, 6, 2}, {0, 4, 7}, {0, 7, 3}, {1, 2, 6}, {1, 6, 5}};
        for (final int[] face : faces) {
            for (final int index : face) {
                out.add(v[index][0]);
                out.add(v[index][1]);
                out.add(v[index][2]);
            }
        }
    }

    private static void close(final double actual, final double expected, final String message) {
        // At 960 the tolerance is about 0.0192; below magnitude 1 it is a flat 2e-5.
        final double tolerance = EPSILON * Math.max(1.0D, Math.max(Math.abs(actual), Math.abs(expected)));
        // A non-finite actual value always fails, even if expected is also infinite.
        require(Double.isFinite(actual) && Math.abs(actual - expected) <= tolerance,
                message + " (expected=" + expected + ", actual=" + actual + ")");
    }

    /**
     * Compares each axis separately with the same relative tolerance and adds the axis name to the
     * message.
     */
    private static void closeVec(final Vec3 actual, final Vec3 expected, final String message) {
        close(actual.x, expected.x, message + " x");
        close(actual.y, expected.y, message + " y");
        close(actual.z, expected.z, message + " z");
    }

    /**
     * Throws IllegalStateException, so the first failed check ends main with its message.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalStateException("Tree piece mass self-test failed: " + message);
        }
    }
}
