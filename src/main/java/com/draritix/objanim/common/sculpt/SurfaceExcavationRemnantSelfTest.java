/*
 * Runs a standalone check of remnant handling in sculpted terrain: a carrier whose density sits
 * below the ISO threshold, or only just above it, must still be removable, and the removed mass
 * must be counted exactly. Each check builds a 9×9×9 density grid through fieldFromDensity or
 * feeds fixed inputs to static policy methods. It then asserts results with require, which throws
 * AssertionError on the first failing condition. main boots the game registries once before any
 * check runs, and the checks run in a fixed sequence with no shared mutable state between them.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Path;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;

/** Self-test for exact owner remnants and the terminal density retire policy. */
public final class SurfaceExcavationRemnantSelfTest {
    private SurfaceExcavationRemnantSelfTest() {}

    /**
     * Entry point. It must run the four bootstrap steps first, because Blocks.STONE and the
     * Direction/BlockPos helpers used later need initialised registries. It reports OK only if
     * every check returns without throwing.
     */
    public static void main(String[] args) {
        // Points the FML path layer at a scratch directory under build, so loader code that
        // resolves paths has a base outside any real game directory.
        FMLPaths.loadAbsolutePaths(Path.of("build", "selftest", "surface-excavation-remnant"));
        // Installs an empty mod list (no mods, no errors) so loader lookups succeed before
        // Bootstrap runs.
        LoadingModList.of(java.util.List.of(), java.util.List.of(), java.util.List.of(), java.util.List.of(), java.util.Map.of());
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        targetedSubIsoCarrierIsAdmittedForBothToolFamilies();
        exactTailMassMatchesMachinePreviewAndCommit();
        zeroMassCarrierStillOwnsAStateRemoval();
        oneFragmentVisibleFaceIsExactlyRetirable();
        transitionOwnerHitIsClampedToItsCarrierBoundary();
        exactBoundaryUsesPhysicalSolidSideWithoutInwardReanchor();
        physicalSolidSideSelectionIsAxisAndDiagonalInvariant();
        solePhysicalBaselineCandidateIsPromotedAheadOfOrdinaryCandidates();
        transitionOwnerOutsideBrushIsBoundedlyAdmitted();
        transitionProvenanceSelectsToolCompatibleContributor();
        exactRemnantRetirementRequiresUniqueDensityOwner();
        malformedHitDirectionFailsClosed();
        repeatedCurrentFrontHitsReachBuildableVoid();
        topologyPlanningRunsOnlyOnIsoRemoval();
        System.out.println("SurfaceExcavationRemnantSelfTest: OK");
    }

    /**
     * A carrier that is active, shows no visible solid and still holds mass must pass
     * targetedRemnantPolicy. The two negative cases bound it: an inactive empty field, and a
     * visible field one unit above the 2048 threshold.
     */
    private static void targetedSubIsoCarrierIsAdmittedForBothToolFamilies() {
        SculptVolumeField field = frontAlreadyEmptySubIsoTail();
        require(field.isActive() && !field.hasVisibleSolid(), "fixture is not an active sub-ISO remnant");
        require(field.remainingMassUnits() > 0, "fixture lost the scalar mass needed for exact-cargo coverage");
        // Shows that ordinary carving cannot reach this fixture. A 0.04-radius bite at the x=0
        // face, with normal −x, lands where columns 0..2 are all zero, so only the remnant path
        // can remove the 127-valued tail.
        require(!field.wouldCarve(0.0F, 0.5F, 0.5F, -1.0F, 0.0F, 0.0F, 0.04F, 0.04F), "fixture front was still density-carvable");

        // The policy takes no tool argument, so the tool kind enters only the failure message.
        for (SurfaceExcavationService.ToolKind ignored : SurfaceExcavationService.ToolKind.values()) {
            require(SurfaceExcavationService.targetedRemnantPolicy(
                    field.isActive(), field.hasVisibleSolid(), field.remainingMassUnits()
            ), ignored + " rejected the exact physical owner remnant");
        }
        require(!SurfaceExcavationService.targetedRemnantPolicy(false, false, 0), "inactive full-density storage was mistaken for a remnant");
        require(!SurfaceExcavationService.targetedRemnantPolicy(
                true, true, 2049
        ), "ordinary visible density bypassed the bounded remnant threshold");
    }

    /**
     * Removes the same remnant twice, once from a restored snapshot acting as a preview and once
     * from the live field. Both results must agree on exact mass, fragment count and remainder.
     * The mass must also be fully conserved and fully drained from the live field.
     */
    private static void exactTailMassMatchesMachinePreviewAndCommit() {
        SculptVolumeField live = frontAlreadyEmptySubIsoTail();
        int originalMass = live.remainingMassUnits();
        // The snapshot is captured before any removal, so the preview starts from the same bytes
        // and revision as the live field.
        SculptVolumeField.TransactionalSnapshot source = live.transactionalSnapshot();
        SculptVolumeField preview = new SculptVolumeField();
        // The restore is checked against the fresh field's current revision. If the restore fails,
        // the comparison below would be comparing a field against an empty one.
        require(preview.restoreTransactional(source, preview.revision()), "machine preview could not clone the exact carrier transaction state");

        MassAccounting previewMass = removeAndAccount(preview);
        MassAccounting liveMass = removeAndAccount(live);
        // MassAccounting is a record, so equals compares all three counts.
        require(previewMass.equals(liveMass), "machine preview and authoritative remnant commit diverged");
        require(previewMass.exactMassUnits == originalMass, "remnant removal lost or minted scalar mass");
        // In the accounting this test expects, one fragment stands for 2048 mass units. For
        // example, 5000 units must come out as 2 fragments plus a remainder of 904.
        require(previewMass.fragmentCount * 2048 + previewMass.remainderMassUnits == originalMass,
                "fragment cargo does not reconstruct exact removed mass");
        // hasStoredDensity must be false after commit, not merely report zero mass, so no
        // zero-valued bytes stay attached to the owner.
        require(live.remainingMassUnits() == 0 && !live.hasStoredDensity(),
                "authoritative remnant retained scalar bytes after commit");
    }

    /**
     * An all-zero grid is still an active carrier. The policy must admit it so its state can be
     * removed, yet removeAll must report no scalar change because there is no mass to take.
     */
    private static void zeroMassCarrierStillOwnsAStateRemoval() {
        SculptVolumeField field = fieldFromDensity(new byte[729]);
        require(field.isActive() && !field.hasVisibleSolid() && field.remainingMassUnits() == 0, "zero-tail fixture is invalid");
        require(SurfaceExcavationService.targetedRemnantPolicy(true, false, 0), "zero-density transition carrier cannot reach state-removal commit");
        require(!field.removeAll(true).changed(), "zero-density carrier unexpectedly manufactured a scalar mutation");
    }

    /**
     * Exactly 2048 units with visible density is the largest input the remnant path still admits;
     * 2049 must take the normal carving path instead.
     */
    private static void oneFragmentVisibleFaceIsExactlyRetirable() {
        int threshold = 2048;
        require(SurfaceExcavationService.targetedRemnantPolicy(true, true, threshold), "one-fragment visible face cannot reach exact-owner retirement");
        require(!SurfaceExcavationService.targetedRemnantPolicy(true, true, threshold + 1), "large visible carrier bypassed normal carving/detachment");
        // shouldRetireTail is expected to retire only when its first flag is set. With the first
        // flag false and the other two still true, the result must be false.
        require(SurfaceExcavationService.shouldRetireTail(true, true, true), "exact visible remnant was not drained by the common tail transaction");
        require(!SurfaceExcavationService.shouldRetireTail(false, true, true),
                "ordinary visible carrier was retired wholesale");
    }

    /**
     * localHitCoordinate subtracts the block coordinate from the world coordinate. With the owner
     * flag set, it clamps the result to 0..1. Example: 9.75 − 10 = −0.25, which clamps to 0; 11.25
     * − 10 = 1.25, which clamps to 1.
     */
    private static void transitionOwnerHitIsClampedToItsCarrierBoundary() {
        require(SurfaceExcavationService.localHitCoordinate(9.75D, 10, true) == 0.0F, "negative transition-ring hit was not clamped to owner boundary");
        require(SurfaceExcavationService.localHitCoordinate(11.25D, 10, true) == 1.0F, "positive transition-ring hit was not clamped to owner boundary");
        require(SurfaceExcavationService.localHitCoordinate(9.75D, 10, false) == -0.25F,
                "non-owner brush candidate lost its physical world-relative coordinate");
        require(SurfaceExcavationService.localHitCoordinate(10.375D, 10, true) == 0.375F, "interior exact hit was changed by boundary clamping");

        // Fills only the x=0 plane with 255. Index (z*9+y)*9 + 0 covers every y and z at the first
        // x sample, forming a single solid wall on the owner's negative-x boundary.
        byte[] boundary = new byte[729];
        for (int z = 0; z < 9; z++) for (int y = 0; y < 9; y++) {
            boundary[(z * 9 + y) * 9] = (byte) 255;
        }
        SculptVolumeField field = fieldFromDensity(boundary);
        float rawOutside = SurfaceExcavationService.localHitCoordinate(9.75D, 10, false);
        float clampedOwner = SurfaceExcavationService.localHitCoordinate(9.75D, 10, true);
        // The unclamped −0.25 lies outside the grid, so the bite misses the wall. The clamped 0.0
        // lands on the wall and must carve. This pair ties the clamp directly to whether any
        // change happens.
        require(!field.wouldCarve(rawOutside, 0.5F, 0.5F, -1.0F, 0.0F, 0.0F, 0.04F, 0.04F),
                "transition fixture no longer reproduces the outside-owner NO_CHANGE");
        require(field.wouldCarve(clampedOwner, 0.5F, 0.5F, -1.0F, 0.0F, 0.0F, 0.04F, 0.04F),
                "clamped exact-owner hit still cannot carve its boundary triangle");
    }

    /**
     * Reproduces a front where one owner is already empty near the hit. The search must return no
     * hit rather than reanchor inward. It must also choose the neighbouring solid-side owner
     * instead, carve it and keep carving it, without altering the first owner's bytes or revision.
     */
    private static void exactBoundaryUsesPhysicalSolidSideWithoutInwardReanchor() {
        byte[] density = new byte[729];
        for (int z = 0; z <= 3; z++) for (int y = 0; y < 9; y++) for (int x = 0; x < 9; x++) {
            density[(z * 9 + y) * 9 + x] = (byte) 255;
        }
        // 650 = (8*9+0)*9 + 2, so this sets x=2, y=0 on the z=8 plane to 165. That one cell is at
        // or above 128; the plane's other 80 cells stay 0.
        density[650] = (byte) 165;
        int southAir = 0;
        for (int y = 0; y < 9; y++) for (int x = 0; x < 9; x++) {
            // Index (72+y)*9+x equals ((8*9+y)*9+x), so this loop scans only the z=8 plane and
            // counts its cells below 128.
            if ((density[(72 + y) * 9 + x] & 255) < 128) southAir++;
        }
        require(southAir == 80, "problem fixture is not the exact 80/81 air boundary");

        SculptVolumeField owner607 = fieldFromDensity(density);
        SculptVolumeField.TransactionalSnapshot owner607Before = owner607.transactionalSnapshot();
        float rawX = 0.14790095F, rawY = 0.6165409F, rawZ = 1.4462525F;
        float nx = -0.46613184F, ny = 0.6897632F, nz = 0.55402875F;
        float radius = 0.3111F, depth = 0.141075F;
        // The hit, normal, radius and depth are fixed values from the scenario. The result must be
        // null because the bite would start in empty space on this owner.
        require(SurfaceExcavationService.resolveCandidateCarveHit(
                owner607, true, rawX, rawY, rawZ, nx, ny, nz, radius, depth
        ) == null, "no-op front tunneled inward into already-empty owner607");
        // Compares full transaction state, so even a revision bump without byte changes would fail
        // here.
        require(owner607Before.sameTransactionState(owner607.transactionalSnapshot()),
                "owner607 changed before the physical solid-side block was selected");

        BlockPos anchor = new BlockPos(217, 67, 607);
        // Both this test and the axis test expect bit 8192, with the given anchor, to resolve to
        // the block one step ahead of the anchor on each axis. Here 217,67,607 resolves to
        // 218,68,608.
        int owner607Bit = 1024;
        int owner608Bit = 8192;
        BlockPos owner608 = new BlockPos(218, 68, 608);
        BlockPos physical = SurfaceNetCollisionCache.physicalSolidSideOwnerForTest(
                218.14790095D, 68.6165409D, 608.4462525D, net.minecraft.core.Direction.SOUTH, anchor.asLong(), owner607Bit | owner608Bit
        );
        require(owner608.equals(physical), "exact 607/608 front did not select physical stone-side owner608");
        // Without the 8192 bit the lookup must return null rather than fall back to the owner
        // named by bit 1024.
        require(SurfaceNetCollisionCache.physicalSolidSideOwnerForTest(
                218.14790095D, 68.6165409D, 608.4462525D, net.minecraft.core.Direction.SOUTH, anchor.asLong(), owner607Bit
        ) == null, "missing owner608 authority fell back to weighted/legacy owner607");

        require(SurfaceExcavationTargets.isShovelTarget(net.minecraft.world.level.block.Blocks.STONE.defaultBlockState()),
                "stone608 lost shared sculpt geometry authority");
        SculptVolumeField owner608Volume = new SculptVolumeField();
        // A null field is passed. The z coordinate is shifted by one block so the same world point
        // is expressed in owner608's local frame, which lies one block further along z.
        SurfaceExcavationService.LocalCarveHit resolved608 = SurfaceExcavationService.resolveCandidateCarveHit(
                null, true, rawX, rawY, rawZ - 1.0F, nx, ny, nz, radius, depth
        );
        require(resolved608 != null, "physical owner608 front could not form its ordinary local bite");
        // Carves an empty-constructed field with the resolved hit. The first change must both
        // mutate bytes and activate the volume.
        SculptVolumeField.Change change = owner608Volume.carve(
                resolved608.x(), resolved608.y(), resolved608.z(), nx, ny, nz, radius, depth, true
        );
        require(change.changed() && owner608Volume.isActive(), "first physical-side bite did not mutate owner608");
        require(owner607Before.sameTransactionState(owner607.transactionalSnapshot()),
                "mutating owner608 changed one byte/revision of owner607");

        // Steps the hit 0.125 against the surface normal, that is, into the material. This checks
        // that a second bite resolves and changes the field once owner608 already holds density.
        SurfaceExcavationService.LocalCarveHit nextFront = SurfaceExcavationService.resolveCandidateCarveHit(
                owner608Volume, true,
                resolved608.x() - nx * 0.125F, resolved608.y() - ny * 0.125F, resolved608.z() - nz * 0.125F,
                nx, ny, nz, radius, depth
        );
        require(nextFront != null && owner608Volume.carve(
                nextFront.x(), nextFront.y(), nextFront.z(), nx, ny, nz, radius, depth, true
        ).changed(), "front did not continue inward through owner608 after the first bite");
    }

    /**
     * soleBaselinePhysicalIndex returns the position of the one candidate that carries a
     * BaselinePhysicalFence, −1 when none does, and −2 when more than one does. The all-null fence
     * is enough, since only its presence is tested.
     */
    private static void solePhysicalBaselineCandidateIsPromotedAheadOfOrdinaryCandidates() {
        SurfaceExcavationService.LocalCarveHit ordinary = new SurfaceExcavationService.LocalCarveHit(0.5F, 0.5F, 0.5F, null);
        SurfaceExcavationService.BaselinePhysicalFence marker =
                new SurfaceExcavationService.BaselinePhysicalFence(null, null, null, null, null, null);
        SurfaceExcavationService.LocalCarveHit physical = new SurfaceExcavationService.LocalCarveHit(0.5F, 0.5F, 0.5F, marker);

        require(SurfaceExcavationService.soleBaselinePhysicalIndex(java.util.List.of(ordinary, physical, ordinary)) == 1,
                "sole physical baseline candidate was not identified for first-write promotion");
        require(SurfaceExcavationService.soleBaselinePhysicalIndex(java.util.List.of(ordinary, ordinary)) == -1,
                "ordinary brush order was mistaken for physical baseline authority");
        require(SurfaceExcavationService.soleBaselinePhysicalIndex(java.util.List.of(physical, ordinary, physical)) == -2,
                "multiple physical baseline authorities did not fail closed");
    }

    /**
     * Probes each of the six faces of block 10,20,30 exactly on its plane (11.0 and 10.0 on x, and
     * so on). The resolved owner must not change with which face or which coordinate boundary is
     * hit.
     */
    private static void physicalSolidSideSelectionIsAxisAndDiagonalInvariant() {
        BlockPos anchor = new BlockPos(9, 19, 29);
        BlockPos physical = new BlockPos(10, 20, 30);
        int mask = 8192;
        double[][] points = {
                {11.000D, 20.5D, 30.5D}, {10.000D, 20.5D, 30.5D},
                {10.5D, 21.000D, 30.5D}, {10.5D, 20.000D, 30.5D},
                {10.5D, 20.5D, 31.000D}, {10.5D, 20.5D, 30.000D}
        };
        net.minecraft.core.Direction[] directions = {
                net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.WEST,
                net.minecraft.core.Direction.UP, net.minecraft.core.Direction.DOWN,
                net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.NORTH
        };
        for (int axis = 0; axis < points.length; axis++) {
            require(physical.equals(SurfaceNetCollisionCache.physicalSolidSideOwnerForTest(
                    points[axis][0], points[axis][1], points[axis][2], directions[axis], anchor.asLong(), mask
            )), "half-open physical owner changed on axis " + directions[axis]);
        }
        // Two points on either side of the quad's v0–v2 diagonal must resolve to the same owner,
        // so splitting the quad into triangles does not change ownership.
        BlockPos lowerTriangle = SurfaceNetCollisionCache.physicalSolidSideOwnerForTest(10.25D, 20.20D, 30.5D, net.minecraft.core.Direction.SOUTH, anchor.asLong(), mask);
        BlockPos upperTriangle = SurfaceNetCollisionCache.physicalSolidSideOwnerForTest(10.75D, 20.80D, 30.5D, net.minecraft.core.Direction.SOUTH, anchor.asLong(), mask);
        require(physical.equals(lowerTriangle) && physical.equals(upperTriangle), "fixed v0-v2 quad diagonal rotated physical ownership");

        // Four corners all at z=30.5 form a flat quad inside the block's x and y range.
        float[] v0 = {10.10F, 20.10F, 30.50F}, v1 = {10.90F, 20.10F, 30.50F};
        float[] v2 = {10.90F, 20.90F, 30.50F}, v3 = {10.10F, 20.90F, 30.50F};
        require(physical.equals(SurfaceExcavationTargets.singularQuadPhysicalSolidSideOwner(
                v0, v1, v2, v3, net.minecraft.core.Direction.SOUTH, anchor.asLong(), mask
        )), "singular physical quad could not align visible material with tool authority");
        // Moving one corner to z=31.10 takes it past z=31 into the next block along z. A quad
        // whose corners span owners must yield null instead of one owner.
        float[] mixed = {10.10F, 20.90F, 31.10F};
        require(SurfaceExcavationTargets.singularQuadPhysicalSolidSideOwner(
                v0, v1, v2, mixed, net.minecraft.core.Direction.SOUTH, anchor.asLong(), mask
        ) == null, "true mixed seam was flattened to one physical display material");
    }

    /**
     * The brush covers exactly block 10,20,30 with radius 0.25. Owners one step away on any axis,
     * diagonals included, fall inside the halo; two steps away (x=8) do not.
     */
    private static void transitionOwnerOutsideBrushIsBoundedlyAdmitted() {
        SurfaceExcavationService.BrushBounds brush = new SurfaceExcavationService.BrushBounds(Vec3.ZERO, 0.25D, 10, 20, 30, 10, 20, 30);
        require(SurfaceExcavationService.proxyOwnerWithinBrushHalo(brush, new BlockPos(9, 20, 30)), "one-ring transition owner outside brush was not admitted");
        require(SurfaceExcavationService.proxyOwnerWithinBrushHalo(brush, new BlockPos(11, 21, 31)), "diagonal one-ring transition owner was not admitted");
        require(!SurfaceExcavationService.proxyOwnerWithinBrushHalo(brush, new BlockPos(8, 20, 30)), "malformed distant owner could expand the bounded brush scan");
        // Scan bounds grow only enough to take in the admitted owner. Owner x=9 stretches x from
        // 10..10 to 9..10, and y stays 20..20.
        SurfaceExcavationService.CandidateScanBounds scan = SurfaceExcavationService.candidateScanBounds(brush, new BlockPos(9, 20, 30));
        require(scan != null && scan.minX() == 9 && scan.maxX() == 10 && scan.minY() == 20 && scan.maxY() == 20,
                "exact transition owner outside the raw brush was not in the real scan bounds");
        require(SurfaceExcavationService.candidateScanBounds(brush, new BlockPos(8, 20, 30)) == null, "malformed transition owner entered the real scan bounds");
        // The second flag decides admission here: with it false the candidate is rejected, with it
        // true the candidate is accepted.
        require(!SurfaceExcavationService.transitionCandidatePolicy(false, false), "unselected outside-brush contributor could enter the mutation transaction");
        require(SurfaceExcavationService.transitionCandidatePolicy(false, true), "authoritative exact owner was skipped outside the ordinary brush");
        // provenContributor requires the exact position to be in the proven list. A neighbour one
        // step off in z is refused.
        require(SurfaceExcavationService.provenContributor(java.util.List.of(new BlockPos(11, 20, 30)), new BlockPos(11, 20, 30)),
                "proven transition contributor was not recognized");
        require(!SurfaceExcavationService.provenContributor(java.util.List.of(new BlockPos(11, 20, 30)), new BlockPos(11, 20, 31)),
                "unproven active neighbour could enter outside-brush transaction");
    }

    /**
     * selectAcceptedOwner returns the display owner only when the predicate accepts it. If the
     * display owner is rejected, the result is null, even when another listed owner would be
     * accepted.
     */
    private static void transitionProvenanceSelectsToolCompatibleContributor() {
        BlockPos display = new BlockPos(4, 5, 6), shovel = new BlockPos(5, 5, 6);
        BlockPos selected = SurfaceNetCollisionCache.selectAcceptedOwner(display, java.util.List.of(display, shovel), shovel::equals);
        require(selected == null, "ambiguous mixed transition targeted a conservative neighbour contributor");
        BlockPos acceptedNeighbour = new BlockPos(3, 5, 6);
        // The accepted neighbour is listed ahead of the display owner, so list order alone must
        // not decide the choice.
        require(display.equals(SurfaceNetCollisionCache.selectAcceptedOwner(
                display, java.util.List.of(acceptedNeighbour, display), owner -> owner.equals(display) || owner.equals(acceptedNeighbour)
        )), "accepted visible owner was replaced by an arbitrary compatible neighbour");
        require(SurfaceNetCollisionCache.selectAcceptedOwner(display, java.util.List.of(display), shovel::equals) == null,
                "rejected front tier tunneled through to an unrelated farther owner");
    }

    /**
     * The same sub-ISO fixture may be retired only when the first argument is true.
     */
    private static void exactRemnantRetirementRequiresUniqueDensityOwner() {
        SculptVolumeField remnant = frontAlreadyEmptySubIsoTail();
        require(SurfaceExcavationService.permitsExactRemnantRetirement(true, remnant),
                "unique exact density owner could not retire its bounded remnant");
        require(!SurfaceExcavationService.permitsExactRemnantRetirement(false, remnant),
                "tied or baseline face could retire an entire carrier");
    }

    /**
     * normalizedHitNormal must return null when both face and normal are null. When the normal
     * contains NaN but the face is set, it must return the face's unit vector.
     */
    private static void malformedHitDirectionFailsClosed() {
        SurfaceNetRaycaster.Hit malformed = new SurfaceNetRaycaster.Hit(
                BlockPos.ZERO, null, 0.5F, 0.5F, Vec3.ZERO, null, 0.0D, java.util.List.of(BlockPos.ZERO)
        );
        require(SurfaceExcavationService.normalizedHitNormal(malformed) == null,
                "malformed null-face/null-normal hit did not fail closed");
        SurfaceNetRaycaster.Hit faceFallback = new SurfaceNetRaycaster.Hit(
                BlockPos.ZERO, net.minecraft.core.Direction.UP, 0.5F, 0.5F, Vec3.ZERO,
                new Vec3(Double.NaN, 0.0D, 0.0D), 0.0D, java.util.List.of(BlockPos.ZERO)
        );
        require(Vec3.atLowerCornerOf(net.minecraft.core.Direction.UP.getNormal()).equals(
                SurfaceExcavationService.normalizedHitNormal(faceFallback)), "valid face fallback was rejected with malformed normal");
    }

    /**
     * The slab fills y and z 3..5 across every x: 3·3·9 = 81 cells at 255. Each loop iteration
     * bites at the lowest x still at or above 128 and must strictly lower the total mass.
     */
    private static void repeatedCurrentFrontHitsReachBuildableVoid() {
        byte[] density = new byte[729];
        for (int z = 3; z <= 5; z++) for (int y = 3; y <= 5; y++) for (int x = 0; x < 9; x++) {
            density[(z * 9 + y) * 9 + x] = (byte) 255;
        }
        SculptVolumeField field = fieldFromDensity(density);
        int previousMass = field.remainingMassUnits();
        int bites = 0;
        // bites increments only while visible solid remains. If 32 bites are used without
        // clearing, the next check sees bites = 33 and fails the bound below.
        while (field.hasVisibleSolid() && bites++ < 32) {
            int front = firstVisibleX(field);
            require(front >= 0, "visible carrier had no current scalar front");
            // front / 8.0F maps sample index to local coordinate, since 9 samples span 0..1.
            // Sample 4, for example, maps to 0.5.
            SculptVolumeField.Change change = field.carve(
                    front / 8.0F, 0.5F, 0.5F, -1.0F, 0.0F, 0.0F, 0.30F, 0.16F, true
            );
            require(change.changed() && field.remainingMassUnits() < previousMass,
                    "current-front bite became a permanent NO_CHANGE while density stayed visible");
            previousMass = field.remainingMassUnits();
        }
        require(!field.hasVisibleSolid() && bites <= 32, "repeated exact-front bites never reached terminal carrier state");
        // After the visible density is gone, removeAll clears whatever sub-threshold tail is left.
        // Its size may be zero.
        int tail = field.removeAll(true).removedMassUnits();
        require(field.remainingMassUnits() == 0 && !field.hasStoredDensity() && tail >= 0,
                "terminal tail did not become persistent void/AIR ownership");
    }

    /**
     * removesTopologyNode must be true only when a sample crosses from 128 or above to below 128.
     * Steps such as 255→254 down to 129→128 stay on the solid side, and 12→0 stays below.
     */
    private static void topologyPlanningRunsOnlyOnIsoRemoval() {
        int admitted = 0;
        for (int before = 255; before > 128; before--) {
            if (SculptDetachedTerrainService.removesTopologyNode(before, before - 1)) admitted++;
        }
        require(admitted == 0, "same-side shovel density dabs still trigger full topology capture");
        require(SculptDetachedTerrainService.removesTopologyNode(128, 127)
                        && !SculptDetachedTerrainService.removesTopologyNode(12, 0)
                        && !SculptDetachedTerrainService.removesTopologyNode(255, 254),
                "ISO connectivity work gate no longer matches topology inside predicate");
    }

    /**
     * Returns the smallest x index with an unsigned sample of at least 128, or −1 when the grid
     * has no visible sample.
     */
    private static int firstVisibleX(SculptVolumeField field) {
        int first = Integer.MAX_VALUE;
        for (int z = 0; z < 9; z++) for (int y = 0; y < 9; y++) for (int x = 0; x < 9; x++) {
            if (field.getUnsigned(x, y, z) >= 128) first = Math.min(first, x);
        }
        return first == Integer.MAX_VALUE ? -1 : first;
    }

    /**
     * Builds a field with no visible solid but positive mass.
     */
    private static SculptVolumeField frontAlreadyEmptySubIsoTail() {
        byte[] density = new byte[729];
        int index = 0;
        for (int z = 0; z < 9; z++) {
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    // Columns x 0..2 are empty and the rest hold 127, one below the 128 visibility
                    // level. That gives a tail with mass but no visible surface, whose front (x=0)
                    // is already empty.
                    density[index++] = (byte) (x <= 2 ? 0 : 127);
                }
            }
        }
        return fieldFromDensity(density);
    }

    /**
     * Installs a full 9×9×9 grid as a server snapshot at revision 1. The fixture must report
     * CHANGED, so an all-zero or unchanged grid is accepted only if the field treats the install
     * as a change.
     */
    private static SculptVolumeField fieldFromDensity(byte[] density) {
        SculptVolumeField field = new SculptVolumeField();
        // The patch origin is 0,0,0 with size 9 on each axis, and the array must hold 729 bytes
        // laid out as (z*9+y)*9+x.
        SculptVolumeField.Patch patch = new SculptVolumeField.Patch(0, 0, 0, 9, 9, 9, density);
        require(field.applyServerSnapshot(1L, patch) == SculptVolumeField.ApplyResult.CHANGED,
                "could not install remnant fixture");
        return field;
    }

    /**
     * Removes everything, then credits the removed mass for harvest. It records the fragments
     * credited and the remainder drained, so preview and live runs can be compared field by field.
     */
    private static MassAccounting removeAndAccount(SculptVolumeField field) {
        SculptVolumeField.Change removal = field.removeAll(true);
        int exact = removal.removedMassUnits();
        int fragments = field.creditHarvestMass(exact);
        int remainder = field.drainHarvestRemainderUnits();
        return new MassAccounting(exact, fragments, remainder);
    }

    /**
     * Throws AssertionError directly, so checks run even when JVM assertions are disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Exact removed mass, whole fragments credited, and units left over after the fragments.
     */
    private record MassAccounting(int exactMassUnits, int fragmentCount, int remainderMassUnits) {}
}
