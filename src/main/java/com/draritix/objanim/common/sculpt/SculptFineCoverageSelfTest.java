/*
 * Builds SculptFineCoverage instances from small ActiveProbe lambdas (one to three active blocks)
 * and MacroLatticeSampler step planes. It then checks their coverage masks, owner lookups,
 * contributor lists and transition outputs against values worked out by hand or by the macro
 * dual-vertex computation. A second group reads the renderer, collision cache and event sources as
 * text, relative to the working directory. Those checks assert that required snippets are present,
 * absent or in a given order. Every check fails through require with an AssertionError, so main
 * stops at the first failure and prints OK only when all checks pass.
 */
package com.draritix.objanim.common.sculpt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Standalone regression checks for FineCoverage's probe contracts and for the source-level
 * contracts of its renderer and collision consumers. Runs from {@code main} without a test
 * framework.
 */
public final class SculptFineCoverageSelfTest {
    /**
     * Absolute tolerance for float comparisons between transition outputs; the null-versus-false
     * check compares raw bits instead and ignores this tolerance.
     */
    private static final float EPSILON = 1.0e-6f;

    /**
     * Private so the class is used only through its static main.
     */
    private SculptFineCoverageSelfTest() {
    }

    /**
     * The three source-text checks read files through relative paths, so this must run with the
     * project root as the working directory. Otherwise they fail with an AssertionError wrapping
     * the IOException.
     */
    public static void main(String[] args) {
        // Requires a null probe and a probe that always returns false to behave identically, down
        // to the raw bits of transition output.
        verifyNullAndNeverActiveProbesAreBitExact();
        verifyPaletteProofHaloBounds();
        verifyCornerOwnership(15, 0, 16);
        verifyCornerOwnership(-1, -16, 0);
        verifyNeighbourTransitionAgreement();
        verifyDeterministicFineOwnerProvenance();
        verifyBoundedContributorProvenance();
        verifyCoverageHeuristicsAreNotMutationAuthority();
        verifyRendererCollisionParityContracts();
        verifyFineCoverageShortcutSourceContract();
        verifyMacroDualVertexTarget();
        verifyOutermostCoveredBlockCollapsesEverywhere();
        System.out.println("SculptFineCoverageSelfTest: OK");
    }

    /**
     * The base is deliberately off-origin, with a negative Y, so the world-coordinate queries
     * below exercise non-zero section offsets.
     */
    private static void verifyNullAndNeverActiveProbesAreBitExact() {
        int baseX = 32;
        int baseY = -16;
        int baseZ = 48;
        SculptFineCoverage nullProbe = SculptFineCoverage.build(baseX, baseY, baseZ, null);
        SculptFineCoverage falseProbe =
                SculptFineCoverage.build(baseX, baseY, baseZ, (x, y, z) -> false);
        require(nullProbe.isEmpty() && falseProbe.isEmpty(),
                "empty FineCoverage probes did not remain empty");
        require(nullProbe.coreCount() == falseProbe.coreCount(),
                "empty FineCoverage probes disagree on core ownership");
        // Scanning local -4..20 on each axis (25^3 = 15625 positions) covers the whole -4..19
        // active-scan range checked in verifyPaletteProofHaloBounds, plus one extra cell.
        int edge = 4;
        for (int y = -edge; y <= 16 + edge; y++) {
            for (int z = -edge; z <= 16 + edge; z++) {
                for (int x = -edge; x <= 16 + edge; x++) {
                    require(nullProbe.coversLocal(x, y, z) == falseProbe.coversLocal(x, y, z),
                            "null and never-active probes disagree on coverage");
                    // Transition provenance is queried in world coordinates, so the local loop
                    // index is shifted by the section base.
                    require(nullProbe.transitionCandidateCountAtWorld(baseX + x, baseY + y, baseZ + z)
                                    == falseProbe.transitionCandidateCountAtWorld(baseX + x, baseY + y, baseZ + z),
                            "null and never-active probes disagree on transition provenance");
                }
            }
        }
        require(nullProbe.nearestActive(baseX, baseY, baseZ)
                        == falseProbe.nearestActive(baseX, baseY, baseZ),
                "empty FineCoverage probes disagree on nearest owner");
        require(nullProbe.activeContributors(baseX, baseY, baseZ)
                        .equals(falseProbe.activeContributors(baseX, baseY, baseZ)),
                "empty FineCoverage probes disagree on contributors");

        // Step plane that samples 1.0 at or below the section's base Y and 0.0 above, which gives
        // transition() a non-trivial lattice to read.
        SculptFineCoverage.MacroLatticeSampler plane = (x, y, z) -> y <= baseY ? 1.0f : 0.0f;
        // The first three components are a world-space position inside block (32,-16,48); the last
        // three are arbitrary values that must pass through identically.
        float[] fromNull = {baseX + 0.37f, baseY + 0.61f, baseZ + 0.23f,
                0.25f, 0.75f, 0.5f};
        // A separate copy is needed because transform writes its result into the array it is
        // given.
        float[] fromFalse = fromNull.clone();
        // Fine coordinates are eight per block, so the base block maps to fine cell
        // (256,-128,384).
        nullProbe.transition(plane).transform(baseX * 8,
                baseY * 8, baseZ * 8,
                fromNull);
        falseProbe.transition(plane).transform(baseX * 8,
                baseY * 8, baseZ * 8,
                fromFalse);
        for (int i = 0; i < fromNull.length; i++) {
            // Raw bits are compared instead of using EPSILON, so a difference even in the sign of
            // zero or in a NaN payload counts as a failure.
            require(Float.floatToRawIntBits(fromNull[i]) == Float.floatToRawIntBits(fromFalse[i]),
                    "null and never-active probes differ in raw transition bit " + i);
        }
    }

    /**
     * Pure arithmetic with no call into SculptFineCoverage: scanning local -4..19 must stay within
     * section offsets -1..1. For example, floorDiv(-4,16) = -1 and floorDiv(19,16) = 1, so only
     * the core section and its 26 neighbours are touched.
     */
    private static void verifyPaletteProofHaloBounds() {
        int minimumSectionOffset = Math.floorDiv(-4, 16);
        int maximumSectionOffset = Math.floorDiv(19, 16);
        require(minimumSectionOffset == -1 && maximumSectionOffset == 1,
                "FineCoverage scan escaped the core-plus-26 palette proof halo");
        for (int local = -4; local <= 19; local++) {
            int sectionOffset = Math.floorDiv(local, 16);
            require(sectionOffset >= -1 && sectionOffset <= 1,
                    "FineCoverage active scan escaped a neighbouring palette");
        }
    }

    /**
     * Places one active block on the diagonal just below the corner shared by eight sections. The
     * first call uses active 15 with bases 0 and 16, meeting at world (16,16,16). The second uses
     * -1 with bases -16 and 0, so the corner at the origin exercises negative floor division.
     */
    private static void verifyCornerOwnership(int activeCoordinate, int lowerBase, int upperBase) {
        long source = BlockPos.asLong(activeCoordinate, activeCoordinate, activeCoordinate);
        // Packing the coordinates with BlockPos.asLong makes the probe true at exactly one world
        // block.
        SculptFineCoverage.ActiveProbe probe = (x, y, z) -> BlockPos.asLong(x, y, z) == source;
        Set<Long> ownedWorldAnchors = new HashSet<>();
        int[] bases = {lowerBase, upperBase};
        for (int baseY : bases) {
            for (int baseZ : bases) {
                for (int baseX : bases) {
                    SculptFineCoverage coverage = SculptFineCoverage.build(baseX, baseY, baseZ, probe);
                    for (int i = 0; i < coverage.coreCount(); i++) {
                        // Convert the section-local fine key back to world coordinates before
                        // detecting duplicates; local keys alone would hide a seam duplicate.
                        int packed = coverage.coreAnchor(i);
                        // The packed anchor holds x in bits 0-3, z in bits 4-7 and y in bits 8-11,
                        // each relative to the section base.
                        int worldX = baseX + (packed & 0xf);
                        int worldZ = baseZ + ((packed >>> 4) & 0xf);
                        int worldY = baseY + ((packed >>> 8) & 0xf);
                        // Set.add returns false on a repeat, so an anchor claimed by two of the
                        // eight sections fails here.
                        require(ownedWorldAnchors.add(BlockPos.asLong(worldX, worldY, worldZ)),
                                "section boundary emitted a duplicate fine anchor");
                    }
                }
            }
        }
        // Every world fine anchor in the three-cell neighbourhood must be owned by exactly one of
        // the eight sections, checked both by count and anchor by anchor.
        int ring = 3;
        // With ring 3 this is 7^3 = 343 anchors; together with the uniqueness check, the size test
        // means no anchor outside the patch was emitted.
        int expected = (2 * ring + 1) * (2 * ring + 1) * (2 * ring + 1);
        require(ownedWorldAnchors.size() == expected,
                "three-axis section halo did not preserve the complete ring patch");
        for (int y = activeCoordinate - ring; y <= activeCoordinate + ring; y++) {
            for (int z = activeCoordinate - ring; z <= activeCoordinate + ring; z++) {
                for (int x = activeCoordinate - ring; x <= activeCoordinate + ring; x++) {
                    require(ownedWorldAnchors.contains(BlockPos.asLong(x, y, z)),
                            "section halo left a missing fine anchor at "
                                    + x + "," + y + "," + z);
                }
            }
        }
    }

    /**
     * The fine vertex sits in block (16,7,8), which lies in the east section and borders the west
     * section's active block at x=15. Both sections must transform it the same way.
     */
    private static void verifyNeighbourTransitionAgreement() {
        // Active x=15 plus the 26-neighbour halo gives the +X section its x=16 ring. Both shared
        // cells must emit the identical seam vertex.
        long source = BlockPos.asLong(15, 7, 8);
        SculptFineCoverage.ActiveProbe probe = (x, y, z) -> BlockPos.asLong(x, y, z) == source;
        SculptFineCoverage west = SculptFineCoverage.build(0, 0, 0, probe);
        SculptFineCoverage east = SculptFineCoverage.build(16, 0, 0, probe);
        require(west.coversWorld(15, 7, 8) && east.coversWorld(16, 7, 8),
                "neighbour section did not inherit the active owner's transition ring");

        // Horizontal step between y=7 and y=8, passing through the active block's level.
        SculptFineCoverage.MacroLatticeSampler plane = (x, y, z) -> y <= 7 ? 1.0f : 0.0f;
        float[] original = {16.65f, 7.72f, 8.23f, 0.3f, 0.8f, 0.1f};
        float[] fromWest = original.clone();
        float[] fromEast = original.clone();
        // Fine cell (130,59,65) is block (16,7,8) at fine offset (2,3,1), because 130 = 16*8+2, 59
        // = 7*8+3 and 65 = 8*8+1.
        int fineX = 130;
        int fineY = 59;
        int fineZ = 65;
        west.transition(plane).transform(fineX, fineY, fineZ, fromWest);
        east.transition(plane).transform(fineX, fineY, fineZ, fromEast);
        boolean changed = false;
        for (int i = 0; i < fromWest.length; i++) {
            // Finiteness is checked first because a NaN would make the difference comparison below
            // false and hide the real cause.
            require(Float.isFinite(fromWest[i]) && Float.isFinite(fromEast[i]),
                    "transition produced a non-finite vertex");
            require(Math.abs(fromWest[i] - fromEast[i]) <= EPSILON,
                    "neighbour sections disagree on their transition vertex");
            // Tracks whether any component moved, so that two unchanged outputs cannot pass as
            // agreement.
            changed |= Math.abs(fromWest[i] - original[i]) > EPSILON;
        }
        require(changed, "transition agreement regression was vacuous");
    }

    /**
     * With a single active block at the origin, a fine vertex two blocks away along X must equal
     * the macro dual vertex that macroDualVertex computes for block (2,0,0).
     */
    private static void verifyMacroDualVertexTarget() {
        SculptFineCoverage coverage = SculptFineCoverage.build(0, 0, 0,
                (x, y, z) -> x == 0 && y == 0 && z == 0);
        SculptFineCoverage.MacroLatticeSampler macroLattice = (x, y, z) -> y <= 0 ? 1.0f : 0.0f;
        int ring = 2;
        int macroX = ring;
        int macroY = 0;
        int macroZ = 0;
        float[] expected = macroDualVertex(macroLattice, macroX, macroY, macroZ);

        // A fine vertex in the block at the ring distance must land on that block's macro dual vertex.
        float[] transitioned = {1.0f + ring, 0.73f, 0.31f, 0.4f, 0.5f, 0.2f};
        // Fine cell (23,3,2) is the last fine unit in X (offset 7) of block (2,0,0).
        coverage.transition(macroLattice).transform(macroX * 8 + 7,
                macroY * 8 + 3, macroZ * 8 + 2,
                transitioned);
        // All six components are compared, including the three that are not positions.
        for (int i = 0; i < transitioned.length; i++) {
            require(Math.abs(transitioned[i] - expected[i]) <= EPSILON,
                    "outer fine transition did not converge to macro dual component " + i);
        }
    }

    /**
     * Unlike verifyMacroDualVertexTarget, which tests one fine unit at a fixed distance, this
     * finds the block where coverage ends along +X and tests all eight fine X units in it.
     */
    private static void verifyOutermostCoveredBlockCollapsesEverywhere() {
        // Every fine unit of the outermost covered block must collapse onto the macro dual vertex
        // of that block; an interpolated unit there would not meet the macro mesh.
        SculptFineCoverage coverage = SculptFineCoverage.build(0, 0, 0,
                (x, y, z) -> x == 0 && y == 0 && z == 0);
        SculptFineCoverage.MacroLatticeSampler macroLattice = (x, y, z) -> y <= 0 ? 1.0f : 0.0f;
        SculptVolumeMesher.CellVertexTransform transition = coverage.transition(macroLattice);
        int macroX = outermostCoveredLocalX(coverage);
        float[] expected = macroDualVertex(macroLattice, macroX, 0, 0);
        boolean probed = false;
        // For each fine unit, the vertex X is the centre of that unit. For example, with macroX =
        // 3, fineX = 0 gives 3.0625 and fineX = 7 gives 3.9375; each must map to the same expected
        // vertex.
        for (int fineX = 0; fineX < 8; fineX++) {
            float insideBlock = macroX + (fineX + 0.5f) / 8.0f;
            float[] transitioned = {insideBlock, 0.73f, 0.31f, 0.4f, 0.5f, 0.2f};
            // Fine Y and Z are fixed at 3 and 2, inside block row y=0, z=0.
            transition.transform(macroX * 8 + fineX, 3, 2, transitioned);
            for (int i = 0; i < transitioned.length; i++) {
                require(Math.abs(transitioned[i] - expected[i]) <= EPSILON,
                        "fine vertex at local x=" + insideBlock
                                + " did not collapse onto the macro dual vertex the macro pass reads for the same cell (component "
                                + i + ": " + transitioned[i] + " vs " + expected[i] + ")");
            }
            // The flag guards against a loop that never runs; with the fixed bound of 8 it is
            // always set.
            probed = true;
        }
        require(probed, "outermost covered block regression was vacuous");
    }

    /**
     * Walks +X along the y=0, z=0 row from local 0 until coversLocal first returns false, and
     * returns the last covered X. Local 0 itself is assumed covered and is not tested.
     */
    private static int outermostCoveredLocalX(SculptFineCoverage coverage) {
        int outermost = 0;
        while (coverage.coversLocal(outermost + 1, 0, 0)) {
            outermost++;
        }
        // A result of 0 or 1 would make the outermost block coincide with, or touch, the active
        // block, so the collapse test would not prove anything about the edge of the blend ring.
        require(outermost > 1,
                "coverage mask is narrower than the blend ring");
        return outermost;
    }

    /**
     * Active blocks at x=4 and x=6 on one row; each must own itself, and the midpoint x=5 tests
     * how ties are broken.
     */
    private static void verifyDeterministicFineOwnerProvenance() {
        SculptFineCoverage coverage = SculptFineCoverage.build(0, 0, 0,
                (x, y, z) -> y == 4 && z == 4 && (x == 4 || x == 6));
        require(new BlockPos(4, 4, 4).equals(coverage.nearestActive(4, 4, 4)),
                "fine patch lost its first active owner provenance");
        require(new BlockPos(6, 4, 4).equals(coverage.nearestActive(6, 4, 4)),
                "fine patch lost its second active owner provenance");
        // X=5 is equidistant from both owners; deterministic scan order owns the tie at X=4.
        require(new BlockPos(4, 4, 4).equals(coverage.nearestActive(5, 4, 4)),
                "fine owner distance tie did not retain deterministic scan order");
    }

    /**
     * Active blocks at x=4, 6 and 9. From x=5 the first two are one cell away and x=9 is four
     * cells away.
     */
    private static void verifyBoundedContributorProvenance() {
        SculptFineCoverage coverage = SculptFineCoverage.build(0, 0, 0,
                (x, y, z) -> y == 4 && z == 4 && (x == 4 || x == 6 || x == 9));
        List<BlockPos> contributors = coverage.activeContributors(5, 4, 4);
        // List equality also fixes the order, so the contributors must appear as x=4 and then x=6.
        require(contributors.equals(List.of(new BlockPos(4, 4, 4), new BlockPos(6, 4, 4))),
                "transition cell did not retain its conservative bounded neighbours");
        require(!contributors.contains(new BlockPos(9, 4, 4)),
                "distant active owner leaked into transition provenance");
        try {
            contributors.add(new BlockPos(5, 4, 4));
            // This AssertionError is thrown inside the try block, but the catch only handles
            // UnsupportedOperationException, so it still propagates and fails the check.
            throw new AssertionError("transition contributor snapshot remained mutable");
        } catch (UnsupportedOperationException expected) {
            // Expected: the contributor list must be immutable.
        }
    }

    /**
     * Reads the collision and renderer sources and requires that neither calls the spatial
     * nearestActive or activeContributors heuristics. Both must instead name the provenance types
     * and helpers listed here.
     */
    private static void verifyCoverageHeuristicsAreNotMutationAuthority() {
        try {
            String collision = Files.readString(Path.of(
                    "src/main/java/com/draritix/objanim/common/sculpt/SurfaceNetCollisionCache.java"));
            String renderer = Files.readString(Path.of(
                    "src/main/java/com/draritix/objanim/client/sculpt/SmoothChunkMeshBuilder.java"));
            require(!collision.contains("fineCoverage.nearestActive(")
                            && !collision.contains("fineCoverage.activeContributors(")
                            && !renderer.contains("coverage.nearestActive(")
                            && !renderer.contains("coverage.activeContributors(")
                            && collision.contains("ProvenanceDensitySampler")
                            && collision.contains("provenance.mask()")
                            && collision.contains("EndpointProvenanceQuadConsumer")
                            && collision.contains("PROVENANCE_BASELINE")
                            && collision.contains("PROVENANCE_UNCERTAIN")
                            && collision.contains("upstreamUncertain")
                            && collision.contains("selectLiveBaselineOwner")
                            && collision.contains("solidFineX")
                            && collision.contains("resolveBaselineAtSolidFineNode")
                            && collision.contains("provenanceKind == PROVENANCE_ACTIVE")
                            && collision.contains("class FineTriangleEmitter")
                            && renderer.contains("ProvenanceDensitySampler")
                            && renderer.contains("owners.owner(0)")
                            && renderer.contains("EndpointProvenanceQuadConsumer")
                            && renderer.contains("resolveBaselineAtSolidFineNode")
                            // The renderer falls back to stone material instead of returning early.
                            && renderer.contains("Blocks.STONE.defaultBlockState()")
                            && !renderer.contains("if (baselineOwner == null) return;")
                            && !renderer.contains("if (sourceState == null) return;")
                            && renderer.contains("class FineMeshEmitter"),
                    "spatial coverage heuristic became triangle mutation/material authority");
        } catch (IOException exception) {
            // The IOException is kept as the cause, so a wrong working directory shows up in the
            // stack trace.
            throw new AssertionError("could not inspect fine provenance consumers", exception);
        }
    }

    /**
     * Source-text checks that the renderer's per-section detail capture and the collision
     * broadphase both cover the same FineCoverage section halo, and that both use the same carrier
     * predicate.
     */
    private static void verifyRendererCollisionParityContracts() {
        try {
            String collision = Files.readString(Path.of(
                    "src/main/java/com/draritix/objanim/common/sculpt/SurfaceNetCollisionCache.java"));
            String renderer = Files.readString(Path.of(
                    "src/main/java/com/draritix/objanim/client/sculpt/SmoothChunkMeshBuilder.java"));
            // Cut the renderer source into the carrier helper and the detail-capture method.
            int detailHelperStart = renderer.indexOf(
                    "private static boolean sectionPaletteMayHaveSculptCarrier");
            // Each marker is searched for after the previous one, so the two slices below follow
            // the order in the source.
            int detailCaptureStart = renderer.indexOf(
                    "public static boolean captureRequiresPerSectionDetail");
            int paletteProofStart = renderer.indexOf(
                    "public static boolean capturePaletteProvesBuried", detailCaptureStart);
            // This must run before substring, because a missing marker gives -1 and substring
            // would throw StringIndexOutOfBoundsException instead of reporting this message.
            require(detailHelperStart >= 0 && detailCaptureStart > detailHelperStart
                            && paletteProofStart > detailCaptureStart,
                    "renderer per-section detail halo contract is missing");
            String detailHelper = renderer.substring(detailHelperStart, detailCaptureStart);
            String detailCapture = renderer.substring(detailCaptureStart, paletteProofStart);
            // The chunk may only be read after the loaded-chunk guard.
            int loadedGuard = detailHelper.indexOf("LoadedChunkAccess.hasFullChunk");
            int chunkRead = detailHelper.indexOf("level.getChunk");
            require(detailHelper.contains("section.y() < level.getMinSection()")
                            && detailHelper.contains("section.y() >= level.getMaxSection()")
                            && loadedGuard >= 0
                            && chunkRead > loadedGuard
                            && detailHelper.contains("instanceof SculptedBlock")
                            && detailHelper.contains("instanceof ShovelSculptedBlock")
                            && detailCapture.contains("SurfaceNetDensityField.isVisualSnowOverlay(state)")
                            && detailCapture.contains("for (int dx = -1; dx <= 1; dx++)")
                            && detailCapture.contains("for (int dy = -1; dy <= 1; dy++)")
                            && detailCapture.contains("for (int dz = -1; dz <= 1; dz++)")
                            && detailCapture.contains("if (dx == 0 && dy == 0 && dz == 0) continue;")
                            && detailCapture.contains("sectionPaletteMayHaveSculptCarrier(level, neighbor)"),
                    "far-batch detail capture no longer covers the loaded FineCoverage section halo");
            // The order check compares first occurrences; contains has already ensured that both
            // names appear, so -1 cannot make it pass.
            require(collision.contains("SculptFineCoverage.ACTIVE_SCAN_MIN")
                            && collision.contains("SculptFineCoverage.ACTIVE_SCAN_MAX")
                            && collision.contains("scanFineCoverage")
                            && collision.contains("scanSectionSources")
                            && collision.indexOf("scanSectionSources") < collision.indexOf("scanFineCoverage"),
                    "collision EMPTY broadphase no longer scans the complete FineCoverage halo");
            require(collision.contains("SurfaceNetDensityField.isFineCoverageCarrier(")
                            && renderer.contains("SurfaceNetDensityField.isFineCoverageCarrier(")
                            && !collision.contains("owner.getSculptVolume().isActive()"),
                    "renderer and collision coverage probes no longer share one carrier predicate");
            // Requires the active-volume branch, a 0.0f return and the structural-carrier test to
            // appear somewhere in the renderer; their positions are not checked.
            require(renderer.contains("owner.getSculptVolume().isActive()")
                            && renderer.contains("return 0.0f;")
                            && renderer.contains("isStructuralCarrierMaterial(origState)"),
                    "active-volume renderer baseline can drift back to legacy face displacement");
        } catch (IOException exception) {
            throw new AssertionError("could not inspect render/collision parity contracts", exception);
        }
    }

    /**
     * Checks by source text that the event code captures the palette proof after the cache handle
     * and hands it to the worker through a final field. It also checks that the renderer drops the
     * shortcut when active volumes are captured.
     */
    private static void verifyFineCoverageShortcutSourceContract() {
        try {
            String events = Files.readString(Path.of(
                    "src/main/java/com/draritix/objanim/client/sculpt/SmoothTerrainEvents.java"));
            String renderer = Files.readString(Path.of(
                    "src/main/java/com/draritix/objanim/client/sculpt/SmoothChunkMeshBuilder.java"));
            // The palette proof must be captured after the cache handle, and then reach the
            // worker through a final field.
            int handleCapture = events.indexOf("final SmoothMeshCache.Handle cacheHandle =");
            // Searching from handleCapture means a match before the handle line is not found. If
            // the handle line is missing, the search starts at -1, which indexOf treats as 0, and
            // the require below fails on handleCapture >= 0.
            int paletteCapture = events.indexOf(
                    "final boolean requiresPerSectionDetail =", handleCapture);
            int emptyProof = events.indexOf(
                    "final boolean fineCoverageProvenEmpty =", paletteCapture);
            require(handleCapture >= 0 && paletteCapture > handleCapture && emptyProof > paletteCapture,
                    "FineCoverage palette proof is no longer pinned after cache-handle capture");
            require(events.contains("SmoothMeshCache.wasAttached(cacheHandle) && !requiresPerSectionDetail")
                            && events.contains("private final boolean fineCoverageProvenEmpty;")
                            && events.contains("this.fineCoverageProvenEmpty = fineCoverageProvenEmpty;")
                            && events.contains("requiresPerSectionDetail, fineCoverageProvenEmpty,"),
                    "attached FineCoverage proof lost its final-field worker routing");
            // Captured active volumes must invalidate the proof.
            require(renderer.contains("boolean fineCoverageProvenEmpty && !hasActiveVolumeSnapshots")
                            || renderer.contains("fineCoverageProvenEmpty && !hasActiveVolumeSnapshots"),
                    "captured active volumes no longer force the original FineCoverage probe");
            // The second snippet includes a newline and exact indentation, so reformatting that
            // call in the renderer fails this check even if the logic is unchanged.
            require(renderer.contains("skipFineCoverageScan ? null : this::hasActiveVolumeAt")
                            && renderer.contains("stateGrid,\n                fineCoverageProvenEmpty)"),
                    "FineCoverage proof no longer reaches MaterialSampleGrid.prepare exactly");
        } catch (IOException exception) {
            throw new AssertionError("could not inspect FineCoverage shortcut routing", exception);
        }
    }

    /**
     * Computes the expected macro dual vertex for a block: it samples the eight lattice corners
     * (bottom ring, then top ring, in the same order as SculptFineMacroOutsidePreproof) and calls
     * computeSurfaceVertexInto. Only the first three output components are shifted from
     * block-relative to world coordinates; the last three are returned as computed.
     */
    private static float[] macroDualVertex(SculptFineCoverage.MacroLatticeSampler density,
            int x, int y, int z) {
        float[] corners = {
                density.sample(x, y, z), density.sample(x + 1, y, z),
                density.sample(x + 1, y, z + 1), density.sample(x, y, z + 1),
                density.sample(x, y + 1, z), density.sample(x + 1, y + 1, z),
                density.sample(x + 1, y + 1, z + 1), density.sample(x, y + 1, z + 1)
        };
        float[] vertex = new float[6];
        // A false result means the block has no surface crossing. The tests use a step plane
        // through the sampled block, so this should not happen, but it would otherwise leave the
        // expected vertex as zeros.
        require(SurfaceNetDensityField.computeSurfaceVertexInto(corners, vertex),
                "macro target test produced no dual vertex");
        vertex[0] += x;
        vertex[1] += y;
        vertex[2] += z;
        return vertex;
    }

    /**
     * Fails with AssertionError even when the JVM runs without -ea, unlike the assert keyword.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
