/*
 * Self-test for QuadrupedQuickRigApplier, run through main: five scenario checks run in turn, and
 * require throws AssertionError at the first failed expectation, so the OK line prints only when
 * all pass. Each scenario builds a five-component triangle model with snapshot, a fixed reviewed
 * RigDraft with draft, and sometimes a source Skeleton, then calls apply and inspects both the
 * Result and the source. The scenarios cover exclusive normalized weights, vertices whose
 * coordinates coincide across components, atomic failure that leaves the source untouched, reuse
 * of existing capitalized role bones, and the bone-capacity preflight.
 */
package com.draritix.objanim.client.gui.animator.quickrig;

import com.draritix.objanim.client.gui.animator.BoneAnimatorVertexSnapshot;
import com.draritix.objanim.client.gui.animator.preset.BoneRoleResolver;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.Skeleton;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class QuadrupedQuickRigApplierSelfTest {

    private QuadrupedQuickRigApplierSelfTest() {
    }

    public static void main(String[] arguments) {
        // Each scenario builds its own model and skeleton, so no state carries between them and
        // their order does not matter.
        appliesExclusiveNormalizedWeights();
        bodyLegCoordinateAliasStaysUnassignedToTheLeg();
        differentLegAliasFailsAtomically();
        existingSemanticAliasesAreReusedByPresets();
        boneCapacityPreflightCountsOnlyMissingRoles();
        System.out.println("QuadrupedQuickRigApplierSelfTest OK");
    }

    private static void appliesExclusiveNormalizedWeights() {
        BoneAnimatorVertexSnapshot vertices = snapshot(false, false);
        Skeleton source = legacyWeighted(vertices);
        // Every key in the source already holds 0.4 on the legacy bone, so the result must replace
        // that weight, not add to it.
        QuadrupedQuickRigApplier.Result result = QuadrupedQuickRigApplier.apply(source, vertices, draft());
        require(result.success(), "complete reviewed draft failed: " + result.message());
        // With no coinciding coordinates, each of the 15 snapshot vertices is expected to have its
        // own key, all of which get assigned.
        require(result.assignedWeightKeys() == vertices.vertexCount(), "not every exact key assigned");
        // A surviving legacy weight would show up here: 0.4 plus a QuickRig 1.0 sums to 1.4 with
        // two owners, failing both checks.
        for (int vertex = 0; vertex < vertices.vertexCount(); vertex++) {
            String key = vertices.weightKey(vertex);
            float sum = 0.0f;
            int owners = 0;
            for (Bone bone : result.skeleton().getAllBones()) {
                float weight = bone.getVertexWeight(key);
                sum += weight;
                if (weight > 0.0f) owners++;
            }
            require(close(sum, 1.0f) && owners == 1, "QuickRig key is not exclusively normalized: " + key + " sum=" + sum);
        }
        // The source still has only its legacy bone, so apply must publish its rig on a skeleton
        // other than the one passed in.
        require(source.getBoneCount() == 1 && source.getBone("legacy") != null, "atomic apply mutated source topology");
    }

    private static void bodyLegCoordinateAliasStaysUnassignedToTheLeg() {
        // Component 1's first vertex is moved onto the body's first vertex at (0,4,0), so the two
        // components share that coordinate.
        BoneAnimatorVertexSnapshot vertices = snapshot(true, false);
        QuadrupedQuickRigApplier.Result result = QuadrupedQuickRigApplier.apply(
                new Skeleton("seam"), vertices, draft());
        require(result.success() && result.bodySeamKeys() == 1, "body/leg seam was not diagnosed deterministically");
        // Source vertex 0 is the body's first vertex, so its key is the one shared with the moved
        // leg vertex.
        String seam = vertices.weightKey(vertices.selectionVertexForSource(0));
        require(close(result.skeleton().getBone(result.bodyBoneName()).getVertexWeight(seam), 1.0f),
                "shared seam did not stay on body");
        // The shared key must stay entirely on the body, with zero weight on the FRONT_LEFT leg
        // bone that this test reads.
        String frontLeft = result.legBoneNames().get(QuadrupedQuickRigDetector.LegRole.FRONT_LEFT);
        require(close(result.skeleton().getBone(frontLeft).getVertexWeight(seam), 0.0f),
                "coordinate alias pulled disconnected leg geometry into the leg bone");
    }

    private static void differentLegAliasFailsAtomically() {
        // Component 2's first vertex is moved onto component 1's origin (-2,0,-2), so one
        // coordinate belongs to two different leg drafts.
        BoneAnimatorVertexSnapshot vertices = snapshot(false, true);
        Skeleton source = legacyWeighted(vertices);
        int boneCount = source.getBoneCount();
        // Map.copyOf takes the weights as they stand before apply, giving a fixed baseline for the
        // equality check below.
        Map<String, Float> before = Map.copyOf(source.getBone("legacy").getAllVertexWeights());
        QuadrupedQuickRigApplier.Result result = QuadrupedQuickRigApplier.apply(source, vertices, draft());
        // Failure must publish no skeleton at all, not a partly built one.
        require(!result.success() && result.skeleton() == null, "leg-to-different-leg alias published a partial rig");
        require(source.getBoneCount() == boneCount
                && source.getBone("legacy").getAllVertexWeights().equals(before),
                "failed QuickRig apply mutated its source");
    }

    private static void existingSemanticAliasesAreReusedByPresets() {
        BoneAnimatorVertexSnapshot vertices = snapshot(false, false);
        Skeleton source = new Skeleton("aliases");
        // Capitalized role names are used so the test can tell whether apply reuses them or adds
        // lowercase duplicates.
        source.createBone("Body");
        source.createBone("Front_Left_Leg");
        source.createBone("Front_Right_Leg");
        source.createBone("Rear_Left_Leg");
        source.createBone("Rear_Right_Leg");
        QuadrupedQuickRigApplier.Result result = QuadrupedQuickRigApplier.apply(source, vertices, draft());
        require(result.success(), "semantic aliases were rejected: " + result.message());
        // Five bones means every role matched an existing bone and none was added.
        require(result.skeleton().getBoneCount() == 5,
                "lowercase duplicate semantic bones were created");
        require("Body".equals(result.bodyBoneName()), "existing body alias was not reused");
        // The empty list is passed as the second argument to the resolver.
        BoneRoleResolver.Resolution roles =
                BoneRoleResolver.resolve(result.skeleton(), List.of());
        // The preset resolver and the applier must pick the same bone for the front-left leg.
        require("Front_Left_Leg".equals(
                roles.target(BoneRoleResolver.Role.FRONT_LEFT_LEG))
                && result.legBoneNames().get(
                        QuadrupedQuickRigDetector.LegRole.FRONT_LEFT).equals(
                                roles.target(BoneRoleResolver.Role.FRONT_LEFT_LEG)),
                "preset role and weighted QuickRig bone diverge");
    }

    private static void boneCapacityPreflightCountsOnlyMissingRoles() {
        BoneAnimatorVertexSnapshot vertices = snapshot(false, false);
        // The test treats 512 as the bone cap, which this skeleton fills entirely with unrelated
        // bones.
        int limit = 512;
        Skeleton fullMissingRoles = new Skeleton("full-missing");
        for (int index = 0; index < limit; index++) fullMissingRoles.createBone("filler_" + index);
        // The rig revision catches any mutation, including one that leaves the bone count
        // unchanged.
        long sourceRevision = fullMissingRoles.getRigRevision();
        require(!QuadrupedQuickRigApplier.canFitBoneLimit(fullMissingRoles, draft()),
                "capacity preflight enabled a QuickRig that needs new semantic bones");
        QuadrupedQuickRigApplier.Result rejected =
                QuadrupedQuickRigApplier.apply(fullMissingRoles, vertices, draft());
        require(!rejected.success() && rejected.skeleton() == null
                        && fullMissingRoles.getBoneCount() == limit
                        && fullMissingRoles.getRigRevision() == sourceRevision,
                "over-capacity QuickRig partially mutated or published a skeleton");

        Skeleton fullReusable = new Skeleton("full-reuse");
        fullReusable.createBone("Body");
        fullReusable.createBone("Front_Left_Leg");
        fullReusable.createBone("Front_Right_Leg");
        fullReusable.createBone("Rear_Left_Leg");
        fullReusable.createBone("Rear_Right_Leg");
        // The loop starts at 5, so 5 role bones plus 507 fillers fill the skeleton to exactly 512.
        for (int index = 5; index < limit; index++) fullReusable.createBone("filler_" + index);
        require(QuadrupedQuickRigApplier.canFitBoneLimit(fullReusable, draft()),
                "semantic alias reuse was incorrectly counted as new capacity");
        QuadrupedQuickRigApplier.Result reused =
                QuadrupedQuickRigApplier.apply(fullReusable, vertices, draft());
        // A full skeleton can still be rigged when every role is reused, and its bone count stays
        // at 512.
        require(reused.success() && reused.skeleton().getBoneCount() == limit,
                "full rig could not reuse its existing semantic roles: " + reused.message());
    }

    private static Skeleton legacyWeighted(BoneAnimatorVertexSnapshot vertices) {
        Skeleton skeleton = new Skeleton("legacy");
        Bone legacy = skeleton.createBone("legacy");
        for (int vertex = 0; vertex < vertices.vertexCount(); vertex++)
            legacy.setVertexWeight(vertices.weightKey(vertex), 0.4f);
        return skeleton;
    }

    private static BoneAnimatorVertexSnapshot snapshot(boolean bodyLegAlias,
                                                       boolean differentLegAlias) {
        OBJModel model = new OBJModel();
        // The body sits raised at y=4, and the four legs sit at the corners (±2, 0, ±2).
        float[][] origins = {{0,4,0}, {-2,0,-2}, {2,0,-2}, {-2,0,2}, {2,0,2}};
        float[] bodyFirst = point(origins[0][0], origins[0][1], origins[0][2]);
        for (int component = 0; component < origins.length; component++) {
            float x = origins[component][0];
            float y = origins[component][1];
            float z = origins[component][2];
            // The body keeps the bodyFirst array itself, so only the alias branches below move a
            // first vertex.
            float[] first = component == 0 ? bodyFirst : point(x, y, z);
            // Optionally place a leg's first vertex on the same coordinate as another component's.
            if (component == 1 && bodyLegAlias) {
                first = point(bodyFirst[0], bodyFirst[1], bodyFirst[2]);
            }
            if (component == 2 && differentLegAlias) {
                first = point(origins[1][0], origins[1][1], origins[1][2]);
            }
            // Each component is one triangle: its origin, a point 0.4 along x, and a point 0.8 up
            // and 0.2 along z, grouped as component_<index>.
            model.addTriangle(first, null,
                    point(x + 0.4f, y, z), null,
                    point(x, y + 0.8f, z + 0.2f), null,
                    null, "component_" + component);
        }
        return BoneAnimatorVertexSnapshot.capture(model);
    }

    /**
     * The body owns source vertices 0 to 2, and legs take consecutive triples 3–5, 6–8, 9–11 and
     * 12–14 in LegRole.values() order. Each leg's head x equals its first source index, and the 15
     * passed to RigDraft equals five components times three vertices.
     */
    private static QuadrupedQuickRigDetector.RigDraft draft() {
        QuadrupedQuickRigDetector.BoneDraft body = bone("body", null,
                new int[]{0,1,2}, 0, 4, 0);
        EnumMap<QuadrupedQuickRigDetector.LegRole, QuadrupedQuickRigDetector.BoneDraft> legs =
                new EnumMap<>(QuadrupedQuickRigDetector.LegRole.class);
        int source = 3;
        for (QuadrupedQuickRigDetector.LegRole role :
                QuadrupedQuickRigDetector.LegRole.values()) {
            legs.put(role, bone(role.boneName(), "body",
                    new int[]{source, source + 1, source + 2}, source, 2, 0));
            source += 3;
        }
        return new QuadrupedQuickRigDetector.RigDraft(body, legs, 15);
    }

    private static QuadrupedQuickRigDetector.BoneDraft bone(
            String name, String parent, int[] vertices, float x, float y, float z) {
        // Each tail lies one unit straight below its head.
        return new QuadrupedQuickRigDetector.BoneDraft(name, parent,
                new QuadrupedQuickRigDetector.Vec3(x, y, z),
                new QuadrupedQuickRigDetector.Vec3(x, y - 1, z), 1.0f, vertices);
    }

    private static float[] point(float x, float y, float z) {
        return new float[]{x, y, z};
    }

    private static boolean close(float left, float right) {
        // Uses an absolute tolerance of 1e-5, which is tight enough to reject a 1.4 sum or any
        // leftover nonzero weight.
        return Math.abs(left - right) < 1.0e-5f;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
