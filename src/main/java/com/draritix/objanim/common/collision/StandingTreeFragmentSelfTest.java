/*
 * Runs a standalone check, started from main, of splitting one tree component into a standing part
 * and a detached part along the component's axis. Two meshes built from boxes serve as fixtures: a
 * root column with a separate raised branch, and a trunk with a parent branch and a longer child
 * branch beside it. Each split is encoded into a CompoundTag, applied as an interval mask to
 * collision instances, and probed with downward and axial raycasts. A cap-bearing section is then
 * built to show the cut face. A failed check throws IllegalStateException through require, so
 * later checks run only after earlier ones pass.
 */
package com.draritix.objanim.common.collision;

import com.draritix.objanim.common.sculpt.AxeChoppedStateSelfTest;
import com.draritix.objanim.common.tree.TreeComponentFragments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/** Checks that per-component axial intervals split one branch into complementary standing and detached fragments. */
public final class StandingTreeFragmentSelfTest {
    private StandingTreeFragmentSelfTest() {}

    public static void main(String[] args) {
        // The fixture's two boxes do not touch (the root ends at y 1.2 and the branch starts at y
        // 2.0), and the next check expects them to stay two separate components.
        ObjCollisionMesh mesh = new ObjCollisionMesh(syntheticTree(), true);
        require(mesh.componentCount() == 2, "fixture has root and branch bark components");
        ObjMeshComponents.Component branch = null;
        ObjMeshComponents.Component root = null;
        // The branch is the component with the longest axis (its box spans x -4 to 4) and the root
        // is the one with the lowest center. Both comparisons are strict, so on a tie the first
        // component seen is kept.
        for (ObjMeshComponents.Component component : mesh.components.components()) {
            if (branch == null || component.axisLength() > branch.axisLength()) {
                branch = component;
            }
            if (root == null || component.centerY() < root.centerY()) root = component;
        }
        require(branch != null && root != null && branch.id() != root.id(),
                "fixture resolves distinct standing root and non-root cutter");
        // Projection 0 is the component center itself, so the cut falls in the middle of the
        // branch. The cap check later relies on this when it looks for a boundary near 0.
        Vec3 middle = pointAt(branch, 0.0D);
        TreeComponentFragments.Split split = TreeComponentFragments.split(null, branch, root, middle);
        require(split != null, "middle hit produces two valid PCA intervals");
        // The two pieces must cover the full projection range with no gap or overlap. Their
        // touching ends are accepted in either order, since which side is kept depends on the root
        // reference.
        require(close(split.retained().length() + split.detached().length(), branch.projectionMax() - branch.projectionMin()),
                "complementary intervals conserve the authored branch length");
        require(close(split.retained().to(), split.detached().from())
                || close(split.detached().to(), split.retained().from()),
                "standing and child intervals share exactly one quantized cut plane");

        // Each interval goes into a CompoundTag and comes back out as an encoded int array, so the
        // instances below are masked with the same encoding a stored tag carries.
        CompoundTag standingTag = new CompoundTag();
        TreeComponentFragments.put(standingTag, branch.id(), split.retained());
        CompoundTag childTag = new CompoundTag();
        TreeComponentFragments.put(childTag, branch.id(), split.detached());
        int[] standingIntervals = TreeComponentFragments.encoded(standingTag);
        int[] childIntervals = TreeComponentFragments.encoded(childTag);
        // Both instances use the same mesh at the same corner, so only their interval masks
        // differ.
        ObjCollisionInstance standing = ObjCollisionInstance.blockCorner(mesh, 0, 0, 0);
        ObjCollisionInstance child = ObjCollisionInstance.blockCorner(mesh, 0, 0, 0);
        standing.setComponentIntervals(standingIntervals);
        child.setComponentIntervals(childIntervals);
        // Probing at the midpoint of each interval keeps each probe away from the shared cut
        // plane, roughly halfway along each half of the branch.
        double retainedProjection = midpoint(split.retained());
        double detachedProjection = midpoint(split.detached());
        Vec3 retainedPoint = pointAt(branch, retainedProjection);
        Vec3 detachedPoint = pointAt(branch, detachedProjection);
        require(hitFromAbove(standing, retainedPoint), "standing BVH accepts bark in its retained interval");
        require(!hitFromAbove(standing, detachedPoint), "standing BVH rejects bark transferred to the child");
        require(hitFromAbove(child, detachedPoint), "child BVH accepts its detached complementary bark");
        require(!hitFromAbove(child, retainedPoint), "child BVH rejects bark still owned by the standing tree");
        verifyVisibleStandingCap(mesh, root, branch, split.retained(), standingIntervals, standingTag, standing);
        // Excluding the whole branch must hide it even though its retained interval is still set.
        // Setting an empty exclusion list must then bring the masked bark back, which shows the
        // two masks are held separately.
        standing.setExcludedComponents(new int[] {branch.id()});
        require(!hitFromAbove(standing, retainedPoint),
                "whole-component exclusion dominates a stale fragment interval");
        standing.setExcludedComponents(new int[0]);
        require(hitFromAbove(standing, retainedPoint),
                "transactional mask replacement restores the retained interval");
        // This check builds and uses its own three-component fixture.
        verifyDirectParentAttachment();
        AxeChoppedStateSelfTest.run();
        System.out.println("Standing tree fragment self-test passed: component=" + branch.id()
                + ", retained=" + split.retained() + ", detached=" + split.detached());
    }

    private static void verifyVisibleStandingCap(
            ObjCollisionMesh mesh, ObjMeshComponents.Component root, ObjMeshComponents.Component branch,
            TreeComponentFragments.Interval retained, int[] standingIntervals, CompoundTag standingTag,
            ObjCollisionInstance filterOnly) {
        // The boundary is the retained endpoint at projection 0, where the middle cut was made. If
        // neither end matches, the endpoint nearer 0 is used. For example, retained [-4, 0] gives
        // boundary 0 through its to end.
        double boundary = close(retained.to(), 0.0D) ? retained.to()
                : close(retained.from(), 0.0D) ? retained.from()
                : Math.abs(retained.from()) < Math.abs(retained.to()) ? retained.from() : retained.to();
        // A null tag yields the branch's full, uncut interval, which is used to tell which way the
        // retained piece faces.
        TreeComponentFragments.Interval full = TreeComponentFragments.interval((CompoundTag) null, branch);
        boolean upperCap;
        // A retained end touching the opposite end of the full range settles the direction first.
        // Otherwise the cap faces up the axis when the retained piece ends at the boundary.
        if (close(retained.to(), full.from())) upperCap = false;
        else if (close(retained.from(), full.to())) upperCap = true;
        else upperCap = close(retained.to(), boundary);
        Vec3 axis = new Vec3(
                branch.axisX(), branch.axisY(), branch.axisZ()).normalize();
        Vec3 center = pointAt(branch, boundary);
        // The probe runs along the normalized axis from 0.45 outside the cut to 0.45 inside the
        // retained bark. It crosses only the cut plane and runs parallel to the box's side faces.
        Vec3 outside = center.add(axis.scale(upperCap ? 0.45D : -0.45D));
        Vec3 inside = center.add(axis.scale(upperCap ? -0.45D : 0.45D));
        // With only the interval filter there is no face at the cut plane, so this ray must miss.
        // This is the gap the capped section has to fill.
        require(ObjCollisionRaycaster.raycast(filterOnly, outside, inside, true) == null,
                "filter-only standing BVH demonstrates the missing visible cut plane");
        // The section is built from the standing interval array with no removed components. Both
        // it and the tool instance made from it must exist for the raycast that follows.
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.buildSectionForTest(
                mesh, 0.0F, 4.0F, new int[0], null, standingIntervals);
        ObjCollisionInstance capped = ObjCollisionInstance.standingTreeSection(section, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D);
        require(section != null && capped != null,
                "retained standing interval builds one shared cap-bearing tool section");
        ObjCollisionRaycaster.Hit hit = ObjCollisionRaycaster.raycast(capped, outside, inside, true);
        // The hit must land on a generated cap triangle, and that triangle must still map back to
        // the branch's original component id.
        require(hit != null && section.surface(hit.triangle()).isGeneratedCap()
                        && capped.canonicalComponentForTriangle(hit.triangle()) == branch.id(),
                "axial ray hits the visible standing cap and resolves the canonical branch");
        // The position derived from the cap hit must give a non-null split when applied against
        // the already cut standing tag, so a second chop through the cap can proceed.
        Vec3 nextCut = capped.canonicalAxeLocalPosition(hit.triangle(), hit.localPosition());
        require(nextCut != null && TreeComponentFragments.split(standingTag, branch, root, nextCut) != null,
                "cap hit is inset to a valid next split instead of replaying the old boundary");
        // The capped and filter-only instances must report different geometry revision signatures.
        require(capped.geometryRevisionSignature() != filterOnly.geometryRevisionSignature(),
                "cap publication advances the O(1) client/server geometry fence");
    }

    /** Splits must keep the child end attached to its direct graph parent rather than the global root. */
    private static void verifyDirectParentAttachment() {
        // The fixture has a vertical trunk (x -0.45 to 0.45, y 0 to 4) and a parent branch running
        // out along x to 8 that overlaps the trunk. A child branch lies beside the parent (z 0.25
        // to 0.5 against the parent's 0.05 to 0.3) and reaches back past the trunk to x -4 without
        // touching it.
        ObjCollisionMesh mesh = new ObjCollisionMesh(syntheticBentTwoStageTree(), false, true);
        require(mesh.componentCount() == 3, "curved two-stage fixture has root, parent branch and child branch");
        TreeComponentConnectivity.Graph graph = TreeComponentConnectivity.forMesh(mesh);
        int rootId = mesh.rootComponent();
        // Component id 2 is taken as the child. The next check confirms the graph gives it parent
        // 1, whose own parent is root 0.
        int childId = 2;
        int parentId = graph.parent(childId);
        require(rootId == 0 && parentId == 1 && graph.parent(parentId) == rootId,
                "two-stage attachment graph resolves the immediate branch parent");
        ObjMeshComponents.Component root = mesh.component(rootId);
        ObjMeshComponents.Component parent = mesh.component(parentId);
        ObjMeshComponents.Component child = mesh.component(childId);
        // The cut goes at the middle of the child's full interval, near x 2.1. The root column
        // sits near x 0 and the parent's middle near x 4.1, on opposite sides of that cut, so the
        // two references below keep opposite halves.
        double cutProjection = midpoint(TreeComponentFragments.interval((CompoundTag) null, child));
        Vec3 cut = pointAt(child, cutProjection);

        TreeComponentFragments.Split globalRootSplit = TreeComponentFragments.split(null, child, root, cut);
        TreeComponentFragments.Split directParentSplit = TreeComponentFragments.split(null, child, parent, cut);
        require(globalRootSplit != null && directParentSplit != null,
                "both attachment references produce a valid interior split");
        // Against the root, the retained piece ends at the cut; against the direct parent, it
        // starts at the cut. The next check requires the same cut projection with the two halves
        // swapped.
        require(close(globalRootSplit.retained().to(), globalRootSplit.cutProjection()),
                "global root would keep the returning tip at the wrong child endpoint");
        require(close(directParentSplit.retained().from(), directParentSplit.cutProjection()),
                "direct graph parent keeps the physically attached child endpoint");
        require(close(globalRootSplit.detached().from(), directParentSplit.retained().from())
                        && close(globalRootSplit.retained().to(), directParentSplit.detached().to()),
                "parent-aware split swaps ownership without changing the quantized cut plane");

        // Generation two: the detached piece is stored as a fragment tag, read back as its
        // interval, and split again at its midpoint. Its retained part must be the end touching
        // the first cut, even though the parent box lies outside this fragment.
        CompoundTag firstChild = new CompoundTag();
        TreeComponentFragments.put(firstChild, child.id(), directParentSplit.detached());
        TreeComponentFragments.Interval firstInterval = TreeComponentFragments.interval(firstChild, child);
        TreeComponentFragments.Split second = TreeComponentFragments.split(
                firstChild, child, parent, pointAt(child, midpoint(firstInterval)));
        require(second != null && touches(second.retained(), directParentSplit.cutProjection())
                        && !touches(second.detached(), directParentSplit.cutProjection()),
                "generation-two retained bark stays adjacent to its first cut despite absent parent ownership");
        // Generation three repeats the same step from the second detached piece, measured against
        // the second cut.
        CompoundTag secondChild = new CompoundTag();
        TreeComponentFragments.put(secondChild, child.id(), second.detached());
        TreeComponentFragments.Interval secondInterval = TreeComponentFragments.interval(secondChild, child);
        TreeComponentFragments.Split third = TreeComponentFragments.split(
                secondChild, child, parent, pointAt(child, midpoint(secondInterval)));
        require(third != null && touches(third.retained(), second.cutProjection())
                        && !touches(third.detached(), second.cutProjection()),
                "generation-three split preserves the same canonical proximal ownership direction");
    }

    /**
     * A vertical ray from y 5 down to y 1 at the point's x and z, crossing the branch slab between
     * y 2 and 2.8. A hit counts only if its triangle maps to a non-negative component id.
     */
    private static boolean hitFromAbove(ObjCollisionInstance instance, Vec3 point) {
        Vec3 from = new Vec3(point.x, 5.0D, point.z);
        Vec3 to = new Vec3(point.x, 1.0D, point.z);
        ObjCollisionRaycaster.Hit hit = ObjCollisionRaycaster.raycast(instance, from, to, true);
        return hit != null && instance.mesh.componentForTriangle(hit.triangle()) >= 0;
    }

    /**
     * Maps an axial projection to a point as center plus axis times projection, using the axis as
     * given without normalizing it.
     */
    private static Vec3 pointAt(ObjMeshComponents.Component component, double projection) {
        return new Vec3(
                component.centerX() + component.axisX() * projection,
                component.centerY() + component.axisY() * projection,
                component.centerZ() + component.axisZ() * projection);
    }

    private static double midpoint(TreeComponentFragments.Interval interval) {
        // For example, [-4, 0] gives -2.
        return interval.from() * 0.5D + interval.to() * 0.5D;
    }

    /**
     * NaN or infinite values never compare close, so a broken interval fails its check instead of
     * matching.
     */
    private static boolean close(double first, double second) {
        return Double.isFinite(first) && Double.isFinite(second) && Math.abs(first - second) <= 0.0000001D;
    }

    private static boolean touches(TreeComponentFragments.Interval interval, double endpoint) {
        return interval != null && (close(interval.from(), endpoint) || close(interval.to(), endpoint));
    }

    /**
     * Flattens the boxes into nine floats per triangle (three xyz vertices): two boxes of 12
     * triangles give 216 floats.
     */
    private static float[] syntheticTree() {
        List<Float> triangles = new ArrayList<>();
        box(triangles, -0.6F, 0.0F, -0.6F, 0.6F, 1.2F, 0.6F);
        box(triangles, -4.0F, 2.0F, -0.4F, 4.0F, 2.8F, 0.4F);
        float[] result = new float[triangles.size()];
        for (int index = 0; index < result.length; index++) result[index] = triangles.get(index);
        return result;
    }

    /**
     * Three boxes of 12 triangles give 324 floats.
     */
    private static float[] syntheticBentTwoStageTree() {
        List<Float> triangles = new ArrayList<>();
        box(triangles, -0.45F, 0.0F, -0.2F, 0.45F, 4.0F, 0.1F);
        box(triangles, 0.25F, 2.0F, 0.05F, 8.0F, 2.4F, 0.3F);
        box(triangles, -4.0F, 2.05F, 0.25F, 8.2F, 2.35F, 0.5F);
        float[] result = new float[triangles.size()];
        for (int index = 0; index < result.length; index++) result[index] = triangles.get(index);
        return result;
    }

    /**
     * Emits one axis-aligned box as 12 triangles, two per face, built from its eight corners. The
     * first four corners form the min-z face and the last four the max-z face, in the same order.
     */
    private static void box(List<Float> out, float minX, float minY, float minZ,
                            float maxX, float maxY, float maxZ) {
        float[][] vertices = {
                {minX, minY, minZ}, {maxX, minY, minZ}, {maxX, maxY, minZ}, {minX, maxY, minZ},
                {minX, minY, maxZ}, {maxX, minY, maxZ}, {maxX, maxY, maxZ}, {minX, maxY, maxZ}
        };
        int[][] faces = {{0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7}, {0, 1, 5}, {0, 5, 4},
                {3, 7, 6}, {3, 6, 2}, {0, 4, 7}, {0, 7, 3}, {1, 2, 6}, {1, 6, 5}};
        for (int[] face : faces) {
            for (int vertex : face) {
                out.add(vertices[vertex][0]);
                out.add(vertices[vertex][1]);
                out.add(vertices[vertex][2]);
            }
        }
    }

    /**
     * The fixed prefix marks every failure of this check in the thrown message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("Standing tree fragment self-test failed: " + message);
    }
}
