/*
 * Runs three checks and prints OK only when every require passes; any failed check throws
 * AssertionError. The first check builds a real SculptVolumeField, carves it and samples it. The
 * other checks read production source files as text. They slice out method bodies between marker
 * signatures and test which calls appear, in what order, and which names are absent. Paths are
 * resolved against the working directory, so it must run from the project root.
 */
package com.draritix.objanim.common.sculpt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Shell fixture: local storage may cap, the fine collision mesh must not clip. */
public final class SurfaceNetCarvedShellSelfTest {
    private SurfaceNetCarvedShellSelfTest() {
    }

    public static void main(String[] args) {
        verifyStoredFieldMayClipButFineMeshDoesNotComposeClippedMinima();
        verifyFineRenderAndCollisionShareUnifiedOwnerSampler();
        verifyExactMeshHitIsNotScalarRecrossed();
        System.out.println("SurfaceNetCarvedShellSelfTest: OK");
    }

    private static void verifyStoredFieldMayClipButFineMeshDoesNotComposeClippedMinima() {
        SculptVolumeField field = new SculptVolumeField();
        // The carve must report a change and leave the field active, otherwise the sample checks
        // below would be testing an untouched field.
        SculptVolumeField.Change changed = field.carve(0.5F, 1.0F, 0.5F,
                0.0F, 1.0F, 0.0F, 0.9F, 0.9F, true);
        require(changed.changed() && field.isActive(), "shell fixture did not activate");
        // A value below 1.0 at the cell centre shows the cut reached inside its own storage cell.
        require(field.sample(0.5F, 0.5F, 0.5F) < 1.0F,
                "fixture cut is not visible inside its storage cell");
        // Just past z = 1 the field must read exactly 1.0, so the stored edit stays confined to
        // the unit cube.
        require(field.sample(0.5F, 0.5F, 1.001F) == 1.0F,
                "storage field unexpectedly stopped being unit-cube local");

        String density = read("SurfaceNetDensityField.java");
        // Only the text between this signature and the next one is searched, so matches elsewhere
        // in the file cannot satisfy the checks.
        int begin = density.indexOf("private static float sampleContinuousDensityWithOwners(");
        int end = density.indexOf("private static float sampleUnifiedMeshNodeWithOwner(", begin);
        require(begin >= 0 && end > begin, "owner-aware density seam moved");
        String scalar = density.substring(begin, end);
        // All three searches start at the active-node call, so the mesh return must follow it and
        // the neighbourhood scan must come after the mesh return.
        int active = scalar.indexOf("exactUnifiedMeshNodeCoordinate(worldX)");
        int mesh = scalar.indexOf("return sharedUnifiedNode(", active);
        int surroundings = scalar.indexOf("sculptNeighborhood(level", active);
        // Besides the order, the per-carrier minimum names must be absent from the slice, and the
        // meshed collision sampler must be absent from the whole file.
        require(active >= 0 && mesh > active && surroundings > mesh
                        && !scalar.contains("activeMinimum")
                        && !scalar.contains("legacyMinimum")
                        && !density.contains("sampleMeshedCollisionDensity("),
                "fine mesh still composes hard-clipped per-carrier minima");
        // A second slice isolates the shared-node reducer, running up to the unstored-node method
        // that follows it.
        int meshBegin = density.indexOf("private static float sharedUnifiedNode(");
        int meshEnd = density.indexOf("private static float unstoredUnifiedNode(", meshBegin);
        require(meshBegin >= 0 && meshEnd > meshBegin,
                "shared unified-node reducer moved without contract");
        String meshReducer = density.substring(meshBegin, meshEnd);
        // The reducer must walk axis candidates and stored carriers and must not fall back to the
        // neighbourhood scan.
        require(meshReducer.contains("sharedNodeAxisCandidateCount(")
                        && meshReducer.contains("storedCarrierAt(")
                        && !meshReducer.contains("sculptNeighborhood("),
                "fine mesh shared-node path restored the 27-carrier neighborhood scan");
    }

    private static void verifyFineRenderAndCollisionShareUnifiedOwnerSampler() {
        String collision = read("SurfaceNetCollisionCache.java");
        String render = readClient("SmoothChunkMeshBuilder.java");
        // The collision cache and the client render builder must both call the owner-aware sampler
        // with the same owners argument.
        require(collision.contains("sampleContinuousCollisionDensity(level, x, y, z, owners)")
                        && render.contains("final class FineRenderDensityContext")
                        && render.contains("SculptVolumeMesher.ProvenanceDensitySampler")
                        && render.contains("region, worldX, worldY, worldZ, this, owners")
                        && render.contains("capturedBaselineDensity("),
                "fine render and collision no longer share the owner-aware density API");

        String surfaceNets = read("SculptVolumeMesher.java");
        // indexOf finds first occurrences, so the first node-index lookup on the solid side must
        // come before the first endpoint consumer call.
        require(surfaceNets.contains("nodeIndex(solidX, solidY, solidZ)")
                        && surfaceNets.indexOf("nodeIndex(solidX, solidY, solidZ)")
                                < surfaceNets.indexOf("endpointConsumer.accept("),
                "endpoint consumer inherited the removed/air-side owner");
    }

    private static void verifyExactMeshHitIsNotScalarRecrossed() {
        String raycaster = read("SurfaceNetRaycaster.java");
        // The raycaster must trust the exact mesh tier directly and must not mention either
        // density recrossing helper.
        require(raycaster.contains("trustExactMeshTier(cached.tier())")
                        && !raycaster.contains("retainProvenDensityCrossing")
                        && !raycaster.contains("sampleMeshedCollisionDensity("),
                "exact crater polygon can still lose repeated-bite authority");
    }

    private static String read(String fileName) {
        return readPath(Path.of("src", "main", "java", "com", "draritix", "objanim",
                "common", "sculpt", fileName));
    }

    private static String readClient(String fileName) {
        return readPath(Path.of("src", "main", "java", "com", "draritix", "objanim",
                "client", "sculpt", fileName));
    }

    /**
     * An unreadable file reads as an empty string, so every marker search in it finds nothing. A
     * read that fails after the readability check becomes an AssertionError carrying the
     * IOException.
     */
    private static String readPath(Path path) {
        if (!Files.isReadable(path)) {
            return "";
        }
        try {
            return Files.readString(path);
        } catch (IOException exception) {
            throw new AssertionError("could not read " + path, exception);
        }
    }

    private static void require(boolean value, String message) {
        if (!value) {
            throw new AssertionError(message);
        }
    }
}
