/*
 * Reads the sculpting, snow, raycast and network sources as plain text and fails with
 * IllegalStateException if any expected code fragment is missing. main resolves a source root from
 * the first argument or the working directory, loads each file through source, and then runs one
 * require per file group using substring checks. For the server raycaster it also checks that
 * three validation steps appear in a fixed order. It prints OK only when every check passes.
 */
package com.draritix.objanim.common.sculpt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Source contract for full snow block tread conversion: checks that the
 * involved sources still contain the loaded-only, material-preserving and
 * server revalidation code paths.
 */
public final class FullSnowTreadSourceContractSelfTest {
    private FullSnowTreadSourceContractSelfTest() {}

    public static void main(String[] args) throws IOException {
        // With no argument the working directory is used. Either a project root or the java source
        // root itself is accepted, because src/main/java is appended only when that directory
        // exists.
        Path supplied = args.length == 0
                ? Path.of("").toAbsolutePath() : Path.of(args[0]).toAbsolutePath();
        Path root = Files.isDirectory(supplied.resolve("src/main/java"))
                ? supplied.resolve("src/main/java") : supplied;
        String sculpt = "com/draritix/objanim/common/sculpt/";

        String tread = source(root.resolve(sculpt + "SnowTreadHandler.java"));
        String snowBlock = source(root.resolve(sculpt + "SnowSculptedBlock.java"));
        String targets = source(root.resolve(sculpt + "SurfaceExcavationTargets.java"));
        String client = source(root.resolve(
                "com/draritix/objanim/client/sculpt/ContinuousSurfaceSculptHandler.java"));
        String clientRay = source(root.resolve(
                "com/draritix/objanim/client/sculpt/SurfaceNetsRaycast.java"));
        String serverRay = source(root.resolve(sculpt + "SurfaceNetRaycaster.java"));
        String service = source(root.resolve(sculpt + "SurfaceExcavationService.java"));
        String packet = source(root.resolve(
                "com/draritix/objanim/network/ShovelHitPacket.java"));
        String material = source(root.resolve(
                "com/draritix/objanim/common/snow/SnowMaterialHandler.java"));

        // The substrings must match the sources character for character, including spacing and
        // argument names. Renaming a variable or reformatting a checked line fails the test even
        // if behaviour is unchanged.
        require(tread.contains("LoadedChunkAccess.hasFullChunk(level, x >> 4, z >> 4)")
                        && tread.contains("SnowSculptedBlock.isVanillaSoftSnow(best.topState)")
                        && tread.contains("convertToSculptedSnow(level, mutable, best.topOriginal)")
                        && tread.contains("SNOW_BLOCK_SOURCE and its complete material ledger"),
                "full Snow Block tread conversion is not loaded-only/material-preserving");

        require(snowBlock.contains("return isVanillaSoftSnow(state)")
                        && snowBlock.contains("if (!isSnowBlockSource(state))")
                        && snowBlock.contains("snow.relaxSnowCompression(HEAL_STEP, true)"),
                "full-source footprint persistence/healing contract was weakened");
        require(targets.contains("isStructuralSnowMaterial(")
                        && targets.contains("dedicatedSnowCarrier && snowBlockSource")
                        && targets.contains("validSnowOwner && materialEighths > 0"),
                "converted full-source snow lost strict structural material authority");

        require(clientRay.contains("public static HitResult raycastSnowOverlay(")
                        && clientRay.contains("accumulator.snowOverlay = true")
                        && client.contains("structuralSnowOnly")
                        && client.contains("vanillaHitOwnsSelectedSnow")
                        && client.contains("&& !vanillaHitOwnsSelectedSnow")
                        && client.contains("surfaceTierPrecedes(preciseTier, snowDistance)"),
                "client does not independently arbitrate the rounded snow sheet against terrain");

        // Each indexOf starts at the previous match, so the later checks demand this order in the
        // file: the structural snow branch, then the rounded hint validation, then the vanilla
        // hint supplement. A missing string yields -1, which fails the ordering comparisons below;
        // String.indexOf treats a negative start as 0.
        int commonSnowValidation = serverRay.indexOf("if (structuralSnowMaterial) {");
        int roundedSnowValidation = serverRay.indexOf(
                "Hit rounded = validateRoundedStructuralSnowHint", commonSnowValidation);
        int vanillaSnowSupplement = serverRay.indexOf(
                "? validateFreshStructuralSnowVanillaHint", roundedSnowValidation);
        require(serverRay.contains("SnowSurfaceProbe.findBelow(")
                        && serverRay.contains("hasLoadedSnowProbeEnvelope(level, hintPos)")
                        && serverRay.contains("hintPos.equals(contact.topOwner())")
                        && serverRay.contains("exactNormal.dot(hintNormal) < SERVER_SNOW_NORMAL_DOT")
                        && commonSnowValidation >= 0
                        && roundedSnowValidation > commonSnowValidation
                        && vanillaSnowSupplement > roundedSnowValidation,
                "server does not exactly revalidate the loaded rounded snow contact");

        require(packet.contains("SurfaceExcavationTargets.isStructuralSnowMaterial(")
                        && packet.contains("level, target.pos())")
                        && packet.contains("excavateStructuralSnow("),
                "shovel packet still sends converted full snow into generic 3-D carving");
        require(service.contains("mayExcavate(level, player, pos,")
                        && service.contains("sameSnowTransactionState(")
                        && service.contains("player.getMainHandItem() != tool")
                        && service.contains("SnowMaterialHandler.gatherOneEighth("),
                "native snow removal lacks permission/authority revalidation or exact ledger use");
        require(material.contains("return level.setBlock(pos, Blocks.SNOW.defaultBlockState()")
                        && material.contains("normalizeFlatSnowOwner(level, pos, state, snow)")
                        && material.contains("int removed = snow.removeSnowMaterialEighths(1, false)"),
                "fresh and converted full snow no longer share one-eighth material semantics");

        System.out.println("FullSnowTreadSourceContractSelfTest: OK");
    }

    /**
     * Fails with the path if the file is absent. It then converts Windows line endings to \n, so
     * the text compares the same whatever line endings the checkout uses.
     */
    private static String source(Path path) throws IOException {
        require(Files.isRegularFile(path), "missing source: " + path);
        return Files.readString(path).replace("\r\n", "\n");
    }

    /**
     * Uses IllegalStateException with a fixed prefix, so failures show without assertions enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Full-snow tread contract failed: " + message);
        }
    }
}
