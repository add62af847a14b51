/*
 * Standalone self-test run through `main` that checks density-provenance rules of the surface-net
 * density field. It calls the field's static helpers with fixed numbers and stub snapshot
 * resolvers to check lattice mapping, early returns and baseline fallbacks. It then reads several
 * source files as text and asserts that the named method bodies contain, or omit, given call
 * fragments in a given order. Every failure throws `AssertionError` with a message naming the
 * broken rule.
 */
package com.draritix.objanim.common.sculpt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class SurfaceNetDensityProvenanceSelfTest {
    private SurfaceNetDensityProvenanceSelfTest() {}

    /**
     * Checks run in this order, and the first failed `require` throws, so the OK line prints only
     * when every check passes.
     */
    public static void main(String[] args) {
        exactFineGridCoordinatesAreCanonical();
        offGridSamplesFailClosed();
        macroOutsideReturnsBeforeProvenanceScan();
        capturedBaselineNeverConsultsLiveWorld();
        missingCapturedBaselineFailsClosed();
        ownerAwareFinePathUsesUnifiedLattice();
        System.out.println("SurfaceNetDensityProvenanceSelfTest: OK");
    }

    private static void exactFineGridCoordinatesAreCanonical() {
        require(SurfaceNetDensityField.exactUnifiedMeshNodeCoordinate(0.0) == 0,
                "origin did not map to the canonical unified node");
        // 0.125 maps to node 1, so the unified lattice has eight nodes per block.
        require(SurfaceNetDensityField.exactUnifiedMeshNodeCoordinate(0.125) == 1,
                "positive fine node lost exact ownership");
        // -0.125 must give -1, which is what flooring produces; truncation toward zero would give
        // 0.
        require(SurfaceNetDensityField.exactUnifiedMeshNodeCoordinate(-0.125) == -1,
                "negative fine node truncated instead of flooring canonically");
        require(SurfaceNetDensityField.exactUnifiedMeshNodeCoordinate(-1.0) == -8,
                "negative block boundary lost its shared canonical node");
        // 3.0E7 × 8 = 240,000,000, well below `Integer.MAX_VALUE`, so a coordinate at the
        // world-border scale still maps exactly.
        require(SurfaceNetDensityField.exactUnifiedMeshNodeCoordinate(3.0E7) == 240_000_000,
                "world-border fine node overflowed unexpectedly");
    }

    private static void offGridSamplesFailClosed() {
        // `Integer.MIN_VALUE` is the sentinel for "no exact node", returned for both an
        // off-lattice value and NaN.
        require(SurfaceNetDensityField.exactUnifiedMeshNodeCoordinate(0.1) == Integer.MIN_VALUE,
                "non-lattice sample invented a destructive node owner");
        require(SurfaceNetDensityField.exactUnifiedMeshNodeCoordinate(Double.NaN) == Integer.MIN_VALUE,
                "non-finite sample invented a destructive node owner");
    }

    private static void macroOutsideReturnsBeforeProvenanceScan() {
        // 0.2 takes the early return, while 0.5 and 0.7 must not, so a density at the isolevel
        // still goes through the provenance scan.
        require(SurfaceNetDensityField.macroDensityReturnsBeforeSculptScan(0.2f),
                "already-outside macro density did not retain its early return");
        require(!SurfaceNetDensityField.macroDensityReturnsBeforeSculptScan(0.5f),
                "isolevel sample incorrectly skipped unified provenance");
        require(!SurfaceNetDensityField.macroDensityReturnsBeforeSculptScan(0.7f),
                "inside macro sample incorrectly skipped unified provenance");
    }

    private static void capturedBaselineNeverConsultsLiveWorld() {
        // A one-element array lets the anonymous resolver bump a counter, since captured locals
        // must be effectively final.
        int[] baselineCalls = {0};
        SurfaceNetDensityField.SculptVolumeSnapshotResolver captured =
                new SurfaceNetDensityField.SculptVolumeSnapshotResolver() {
                    @Override
                    public SculptVolumeField.Snapshot resolve(BlockEntity blockEntity) {
                        // Returning no snapshot pushes sampling onto the captured baseline path.
                        return null;
                    }

                    @Override
                    public float capturedBaselineDensity(double worldX, double worldY, double worldZ) {
                        baselineCalls[0]++;
                        return 0.25f;
                    }
                };
        // Passing a null level means any read of the live world would fail. The result must equal
        // the stub's 0.25 with exactly one baseline call.
        float density = SurfaceNetDensityField.sampleContinuousDensity(
                null, 12.25, -4.5, 9.75, captured);
        require(density == 0.25f && baselineCalls[0] == 1,
                "snapshot-pinned early baseline consulted live terrain");
    }

    private static void missingCapturedBaselineFailsClosed() {
        SurfaceNetDensityField.SculptVolumeSnapshotResolver missing =
                new SurfaceNetDensityField.SculptVolumeSnapshotResolver() {
                    @Override
                    public SculptVolumeField.Snapshot resolve(BlockEntity blockEntity) {
                        return null;
                    }

                    @Override
                    public float capturedBaselineDensity(double worldX, double worldY, double worldZ) {
                        // NaN stands for a missing captured baseline.
                        return Float.NaN;
                    }
                };
        float density = SurfaceNetDensityField.sampleContinuousDensity(
                null, 0.25, 0.25, 0.25, missing);
        // With the baseline missing, the sample must come back as 1.0 rather than anything drawn
        // from the live world.
        require(density == 1.0f, "missing captured baseline fell through to mutable live terrain");
    }

    private static void ownerAwareFinePathUsesUnifiedLattice() {
        // Relative paths resolve against the working directory.
        Path source = Path.of("src", "main", "java", "com", "draritix", "objanim",
                "common", "sculpt", "SurfaceNetDensityField.java");
        // When the file is not readable from the working directory, this text-contract check is
        // skipped without failing.
        if (!Files.isReadable(source)) return;
        try {
            String text = Files.readString(source);
            // Each section is the text from one method's declaration up to the next expected
            // declaration, searched from the first match. A missing or reordered marker fails the
            // start/end check.
            int start = text.indexOf("private static float sampleContinuousDensityWithOwners(");
            int end = text.indexOf("private static float sampleUnifiedMeshNodeWithOwner(", start);
            require(start >= 0 && end > start, "owner-aware fine sampler moved without contract");
            String body = text.substring(start, end);
            int exactNode = body.indexOf("exactUnifiedMeshNodeCoordinate(worldX)");
            // The search starts at the exact-node call, so the shared-reducer return must come
            // after it. The neighborhood fallback must come after that return.
            int sharedReducer = body.indexOf("return sharedUnifiedNode(", exactNode);
            int neighborhoodFallback = body.indexOf("sculptNeighborhood(level", exactNode);
            require(exactNode >= 0 && sharedReducer > exactNode
                            && neighborhoodFallback > sharedReducer
                            && !body.contains("activeMinimum")
                            && !body.contains("legacyMinimum"),
                    "exact fine render/collision node paid the old 27-carrier scan");
            // The reducer must check candidate counts and stored carriers, admit only densities
            // below baseline minus the tie epsilon, record owners, and mark overflow on an
            // incomplete snapshot. It must never fall back to the neighborhood scan.
            int reducerStart = text.indexOf("private static float sharedUnifiedNode(");
            int reducerEnd = text.indexOf("private static float unstoredUnifiedNode(", reducerStart);
            require(reducerStart >= 0 && reducerEnd > reducerStart,
                    "shared unified-node reducer moved without contract");
            String reducer = text.substring(reducerStart, reducerEnd);
            require(reducer.contains("sharedNodeAxisCandidateCount(")
                            && reducer.contains("storedCarrierAt(")
                            && reducer.contains("density < baseline - UNIFIED_NODE_TIE_EPSILON")
                            && reducer.contains("owners.add(BlockPos.asLong(")
                            && reducer.contains("if (incompleteSnapshot) owners.markOverflowed()")
                            && !reducer.contains("sculptNeighborhood("),
                    "shared node stopped reporting only active copies below its baseline");

            // The remaining checks read the client mesh builder without the readability guard, so
            // a missing file surfaces as the `IOException` below.
            Path builder = Path.of("src", "main", "java", "com", "draritix", "objanim",
                    "client", "sculpt", "SmoothChunkMeshBuilder.java");
            String render = Files.readString(builder);

            int macroStart = render.indexOf("float[][][] solidDensityGrid =");
            int macroEnd = render.indexOf("PerfCounters.end(\"mb_density\"", macroStart);
            require(macroStart >= 0 && macroEnd > macroStart, "captured macro-density fill moved without contract");
            String macroFill = render.substring(macroStart, macroEnd);
            // The macro density fill must clear the thread memo and read only captured lattice
            // density, never the live corner or lattice samplers.
            require(macroFill.contains("SurfaceNetDensityField.maybeClearThreadMemo()")
                            && macroFill.contains("materialGrid.capturedSolidLatticeDensity(")
                            && !macroFill.contains("sampleCornerDensity(")
                            && !macroFill.contains("sampleLatticeDensity("),
                    "macro grid mixed captured material state with a live density revision");

            int capturedStart = render.indexOf("float capturedSolidLatticeDensity(");
            int capturedEnd = render.indexOf("private float solidDensityAt(", capturedStart);
            require(capturedStart >= 0 && capturedEnd > capturedStart,
                    "captured lattice sampler moved without contract");
            String captured = render.substring(capturedStart, capturedEnd);
            // The captured sampler must read only frozen snapshots and displacement data, with no
            // call into live block-entity getters.
            require(captured.contains("sculptDensityKind[idx]")
                            && captured.contains("sculptVolumeSnapshots.get(")
                            && captured.contains("legacyCornerSnapshots.get(")
                            && captured.contains("snapshot.getUnsigned(")
                            && captured.contains("maxSculptDisplacement")
                            && !captured.contains("getSculptVolume()")
                            && !captured.contains("getOriginalState()")
                            && !captured.contains("getDisplacements("),
                    "captured lattice sampler regained a live BlockEntity dependency");
            int prepareCaptureStart = render.indexOf("if (rawSculpted) {");
            int prepareCaptureEnd = render.indexOf("boolean visualSnow =", prepareCaptureStart);
            require(prepareCaptureStart >= 0 && prepareCaptureEnd > prepareCaptureStart,
                    "material/volume capture moved without contract");
            String prepareCapture = render.substring(prepareCaptureStart, prepareCaptureEnd);
            // Original state, snow overlay and the volume snapshot must all be read inside one
            // `synchronized (be)` block, so they describe the same moment.
            require(prepareCapture.contains("synchronized (be)")
                            && prepareCapture.contains("getOriginalState()")
                            && prepareCapture.contains("isSnowOverlay()")
                            && prepareCapture.contains("captureFineVolumeSnapshot(be, owner)"),
                    "material metadata and volume no longer share one capture monitor");
            int captureStart = render.indexOf("private SculptVolumeField.Snapshot captureFineVolumeSnapshot(");
            int captureEnd = render.indexOf(
                    "FineCoreFragmentCache.Probe fineCoreFragmentProbe(", captureStart);
            require(captureStart >= 0 && captureEnd > captureStart,
                    "volume/legacy capture moved without contract");
            String capture = render.substring(captureStart, captureEnd);
            // Legacy corners must be computed and stored under the same block-entity monitor as
            // the volume snapshot.
            require(capture.contains("synchronized (blockEntity)")
                            && capture.contains("legacyCorners = computeAggregatedSculptCorners(")
                            && capture.contains("blockEntity, 0.001f")
                            && capture.contains("legacyCornerSnapshots.put(blockEntity, legacyCorners)"),
                    "legacy corner data is no longer frozen beside its inactive volume snapshot");

            String pickaxeOwner = Files.readString(Path.of("src", "main", "java", "com",
                    "draritix", "objanim", "common", "sculpt", "SculptedBlockEntity.java"));
            String shovelOwner = Files.readString(Path.of("src", "main", "java", "com",
                    "draritix", "objanim", "common", "sculpt", "ShovelSculptedBlockEntity.java"));
            // Each writer must be declared `synchronized`, so it takes the same monitor as the
            // render-side capture blocks.
            require(pickaxeOwner.contains("public synchronized HitResult applyHit(")
                            && pickaxeOwner.contains("public synchronized SculptGridChangeTracker.ApplyResult applyServerDelta(")
                            && pickaxeOwner.contains("protected synchronized void loadAdditional(")
                            && pickaxeOwner.contains("public synchronized SculptVolumeField.Change carveVolume("),
                    "pickaxe carrier writers escaped the render-capture monitor");
            require(shovelOwner.contains("public synchronized boolean applyHit(")
                            && shovelOwner.contains("public synchronized SculptGridChangeTracker.ApplyResult applyServerDelta(")
                            && shovelOwner.contains("protected synchronized void loadAdditional(")
                            && shovelOwner.contains("public synchronized boolean relaxTowards("),
                    "shovel carrier writers escaped the render-capture monitor");

            int fineStart = render.indexOf("private static void emitActiveVolumeMeshes(");
            int fineEnd = render.indexOf("private static final class FineMaterialOwnerScratch", fineStart);
            require(fineStart >= 0 && fineEnd > fineStart, "fine render sampler moved without snapshot contract");
            String fine = render.substring(fineStart, fineEnd);
            // The fine mesh path must take its macro lattice from the captured density context,
            // not from the live lattice sampler.
            require(render.contains("final class FineRenderDensityContext")
                            && render.contains("capturedBaselineDensity(")
                            && render.contains("sampleCapturedPreparedDensity(")
                            && fine.contains("FineRenderDensityContext density")
                            && fine.contains("MacroLatticeSampler macroLattice = density")
                            && fine.contains("? density : null")
                            && !fine.contains("SurfaceNetDensityField.sampleLatticeDensity("),
                    "async fine mesh mixed its captured volume with a live macro baseline");
        } catch (IOException error) {
            // Read errors become `AssertionError`, so I/O problems fail the run the same way as a
            // broken contract.
            throw new AssertionError("could not inspect unified owner sampler", error);
        }
    }

    private static void require(boolean condition, String message) {
        // Throws instead of using `assert`, so the checks run even when the JVM starts without
        // `-ea`.
        if (!condition) throw new AssertionError(message);
    }
}
