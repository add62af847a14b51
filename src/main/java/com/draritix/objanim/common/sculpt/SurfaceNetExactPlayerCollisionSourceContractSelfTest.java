/*
 * Reads collision-related source files as text and asserts that exact code fragments are present,
 * absent, or in a given order, as a command-line check. main resolves a source root, loads nine
 * files through source(), then runs grouped require checks. Each require throws
 * IllegalStateException carrying its group's message at the first failed group, so later groups
 * are not evaluated. If every group passes, a single OK line is printed.
 */
package com.draritix.objanim.common.sculpt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Checks that the exact player collision sources still contain the expected
 * safeguards.
 */
public final class SurfaceNetExactPlayerCollisionSourceContractSelfTest
{
    private SurfaceNetExactPlayerCollisionSourceContractSelfTest() {}

    public static void main(String[] args) throws IOException
    {
        // With no argument the current working directory is used as the starting point.
        Path supplied = args.length == 0
                ? Path.of("").toAbsolutePath()
                : Path.of(args[0]).toAbsolutePath();
        // Accepts either the project root or the Java source root itself: if src/main/java exists
        // beneath the given path it is used, otherwise the path is taken as-is.
        Path root = Files.isDirectory(supplied.resolve("src/main/java"))
                ? supplied.resolve("src/main/java")
                : supplied;
        String sculpt = "com/draritix/objanim/common/sculpt/";
        String cache = source(root.resolve(sculpt
                + "SurfaceNetCollisionCache.java"));
        String player = source(root.resolve(sculpt
                + "SurfaceNetPlayerCollision.java"));
        String guard = source(root.resolve(sculpt
                + "SurfaceNetSculptCollisionGuard.java"));
        String density = source(root.resolve(sculpt
                + "SurfaceNetDensityField.java"));
        String sculpted = source(root.resolve(sculpt
                + "SculptedBlock.java"));
        String shovel = source(root.resolve(sculpt
                + "ShovelSculptedBlock.java"));
        String mixin = source(root.resolve(
                "com/draritix/objanim/mixin/SurfaceNetCollisionMixin.java"));
        String entityMixin = source(root.resolve(
                "com/draritix/objanim/mixin/"
                        + "SurfaceNetEntityCollisionMixin.java"));
        String packetMixin = source(root.resolve(
                "com/draritix/objanim/mixin/"
                        + "SurfaceNetServerPacketMixin.java"));

        // Matching is by exact substring, so renaming a variable, changing a constant's value or
        // reformatting spacing fails the group even when behavior is unchanged.
        require(cache.contains("EXACT_NODE_STACK = 128")
                        && cache.contains("MAX_EXACT_TRIANGLES = 65_536")
                        && cache.contains("MAX_EXACT_SAT_TESTS = 131_072")
                        && cache.contains("edgeAabbAxes(e0x")
                        && cache.contains("edgeAabbAxes(e1x")
                        && cache.contains("edgeAabbAxes(e2x")
                        && cache.contains("aabbAxis(nx, ny, nz, scratch)")
                        && cache.contains("sampleContinuousCollisionDensity(")
                        && cache.contains("EXACT_CONTAINED")
                        && cache.contains("scratch.startBoundary")
                        && cache.contains("scratch.startOpening")
                        && cache.contains("scratch.startClosing")
                        && cache.contains(
                                "scratch.exit >= -EXACT_TIME_EPSILON")
                        && cache.contains("scratch.startOpening && scratch.exit"
                                + " <= EXACT_TIME_EPSILON")
                        && cache.contains("scratch.startClosing && !"
                                + "scratch.startOpening"),
                "continuous 13-axis SAT or solid containment disappeared");
        require(
                cache.contains("exactSourceChunksLoaded(level,")
                        && cache.contains(
                                "exactSourceChunksLoaded(sweep.level,")
                        && cache.contains("state.regionGeneration == generation")
                        && cache.contains("LEVEL_STATES.get(sweep.level) == "
                                + "sweep.levelState"),
                "loaded/generation/level publication fence is incomplete");
        // The negated check requires that no text copies nodeStack with Arrays.copyOf, on top of
        // the fixed array declarations.
        require(
                cache.contains("private final SectionCollision[] sections")
                        && cache.contains("private final int[] nodeStack")
                        && !cache.contains("Arrays.copyOf(nodeStack")
                        && cache.contains("output.sectionCount = count;"),
                "exact runtime references/scratch are not fixed-capacity or"
                        + " cleanable");
        require(
                cache.contains("remainingSatTests = MAX_EXACT_SAT_TESTS")
                        && cache.contains("budgetOwner.remainingSatTests--")
                        && cache.contains("beginMovementBudget(sweep)"),
                "SAT work is no longer capped over the complete movement");
        // Order checks compare first occurrences via indexOf; the contains checks in the same
        // condition keep the left side from being -1, and a missing right-hand fragment yields -1,
        // making its comparison false.
        require(
                cache.contains("super(null, null, false, false)")
                        && cache.contains("SectionCollision.BUILD_OVERFLOW")
                        && cache.contains("if (built == "
                                + "SectionCollision.BUILD_OVERFLOW) return built;")
                        && cache.contains("if (section == "
                                + "SectionCollision.BUILD_OVERFLOW)")
                        && cache.contains("catch (TriangleBuildOverflow ignored)")
                        && cache.indexOf("if (built == "
                                + "SectionCollision.BUILD_OVERFLOW) return built;")
                        < cache.indexOf("CACHE.put(key, built);")
                        && cache.indexOf("if (section == "
                                + "SectionCollision.BUILD_OVERFLOW)")
                        < cache.indexOf(
                                "output.sections[count++] = section;")
                        && cache.indexOf("catch (TriangleBuildOverflow ignored)")
                        < cache.indexOf("new SectionCollision(triangles)"),
                "pre-BVH triangle cap can publish or materialize a partial"
                        + " section");
        require(
                guard.contains("MAX_EXACT_SECTIONS = 64")
                        && guard.contains("EXACT_ESCAPE_DISTANCE = 1.0")
                        && guard.contains("floor(routeMinX) - 1")
                        && guard.contains("inclusiveMax(routeMaxX) + 1")
                        && guard.contains("SculptVolumeField.CELL_SIZE + QUERY_SKIN")
                        && guard.contains("SweepVolumeState.INDETERMINATE")
                        && guard.contains("minSectionX - 1, maxSectionX + 1")
                        && guard.contains("getChunkNow(chunkX, chunkZ) == null"),
                "FineCoverage ring, section halo or loaded-only cap disappeared");
        require(
                player.contains("EXACT_SCULPT_SWEEP_STATE")
                        && player.contains("exactScope.poisoned = true")
                        && player.contains("exactScope.depth--")
                        && player.contains("clipExactWithStep(")
                        && player.contains("down.y <= downRequest.y + 1.0e-7")
                        && player.contains("coarseClipWithStep(")
                        && player.contains("CONSERVATIVE_SCULPT_FALLBACK")
                        && player.contains("useConservativeSculptFallback(")
                        && player.contains("abortMovement(Entity entity)")
                        && player.contains(
                                "EXACT_SCULPT_VOLUME_SWEEP.remove();")
                        && player.contains("exactSweepStillValid(scope.sweep)"),
                "reentrancy, step-support proof, cleanup or coarse fallback"
                        + " disappeared");
        require(sculpted.contains("useExactSculptCollision(")
                        && sculpted.contains("useConservativeSculptFallback(")
                        && shovel.contains("useExactSculptCollision(")
                        && shovel.contains("useConservativeSculptFallback(")
                        && mixin.contains("useExactSculptCollision(")
                        && mixin.contains("useConservativeSculptFallback(")
                        && mixin.contains("shouldSuppressSnowCollision(level, pos, state)")
                        && mixin.contains("isAirRampBlock(level, pos, state)"),
                "a represented coarse proxy escaped exact-sweep suppression");
        // Cuts the owner-sampling method's text from its header to the next method header, then
        // checks inside that slice that the exact node lookup comes before the shared reducer
        // call, which comes before the neighborhood fallback.
        int ownerSampler = density.indexOf(
                "private static float sampleContinuousDensityWithOwners(");
        int ownerFallback = density.indexOf(
                "private static float sampleUnifiedMeshNodeWithOwner(",
                ownerSampler);
        String ownerBody = density.substring(
                ownerSampler, ownerFallback);
        int exactNode = ownerBody.indexOf(
                "exactUnifiedMeshNodeCoordinate(worldX)");
        int sharedReducer = ownerBody.indexOf("return sharedUnifiedNode(",
                exactNode);
        int neighborhoodFallback = ownerBody.indexOf("sculptNeighborhood(level",
                exactNode);
        // The reducer body is sliced the same way so the ban on sculptNeighborhood applies only
        // within that method, not the whole file.
        int reducerStart = density.indexOf("private static float sharedUnifiedNode(");
        int reducerEnd = density.indexOf(
                "private static float unstoredUnifiedNode(", reducerStart);
        String reducer = density.substring(reducerStart, reducerEnd);
        // The explicit index comparisons make every located fragment required, because any failed
        // lookup breaks its ordering.
        require(ownerSampler >= 0
                        && ownerFallback > ownerSampler
                        && exactNode >= 0
                        && sharedReducer > exactNode
                        && neighborhoodFallback > sharedReducer
                        && reducerStart >= 0
                        && reducerEnd > reducerStart
                        && reducer.contains("sharedNodeAxisCandidateCount(")
                        && reducer.contains("storedCarrierAt(")
                        && reducer.contains(
                                "density < baseline - UNIFIED_NODE_TIE_EPSILON")
                        && reducer.contains("owners.add(BlockPos.asLong(")
                        && !reducer.contains("sculptNeighborhood(")
                        && density.contains("owners.markOverflowed();")
                        && density.contains(
                                "macroDensityReturnsBeforeSculptScan(baseline)")
                        && density.contains("if (macroAlreadyOutside)")
                        && density.indexOf("if (macroAlreadyOutside)")
                        < density.indexOf("SculptNeighborhood neighborhood"),
                "fine collision density lost canonical unified ownership or"
                        + " early-out safety");
        // Checks that the entity move wrapper marks entry and routes both completion and
        // exceptions to the matching cleanup call.
        require(entityMixin.contains("@WrapMethod(")
                        && entityMixin.contains(
                                "Operation<Void> original")
                        && entityMixin.contains(
                                "@Share(\"objanim$surfaceNetMoveEntered\")")
                        && entityMixin.contains("entered.set(true);")
                        && entityMixin.contains(
                                "if (completed) SurfaceNetPlayerCollision"
                                        + ".finishMovement(entity);")
                        && entityMixin.contains(
                                "else SurfaceNetPlayerCollision"
                                        + ".abortMovement(entity);"),
                "Entity.move no longer has success/exception-safe exact-scope"
                        + " cleanup");
        // Two fragments embed a newline followed by eight spaces, so they depend on exact line
        // breaks and indentation; the CRLF normalization in source() keeps them matching on
        // Windows checkouts.
        require(
                player.contains("boolean exactSurfaceProof")
                        && player.contains("packetContext.packetScopeId()")
                        && player.contains("currentPacketOwns(player, result)")
                        && player.contains(
                                "peekExactAuthoritativeServerPacketTarget(")
                        && player.contains("!result.exactSurfaceProof()")
                        && player.contains(
                                "sameAuthoritativeServerPacketTarget(")
                        && player.contains(
                                "SERVER_PACKET_RESULT.remove();\n        long[] sequence")
                        && player.contains(
                                "SERVER_PACKET_RESULT.remove();\n"
                                        + "        SERVER_MOVE_PACKET.remove();"),
                "exact packet target proof is not identity-fenced or"
                        + " exception-cleaned");
        // The null check must come before the first return false in the mixin, so the bypass can
        // only follow a found movement result.
        require(
                packetMixin.contains("@WrapOperation(")
                        && packetMixin.contains(
                                "isPlayerCollidingWithAnythingNew")
                        && packetMixin.contains(
                                "peekExactAuthoritativeServerPacketTarget(")
                        && packetMixin.contains("if (movementResult == null)")
                        && packetMixin.contains("return original.call(listener, level, originalBox,")
                        && packetMixin.contains(
                                "exact_target_new_collision_bypass")
                        && packetMixin.indexOf("if (movementResult == null)")
                        < packetMixin.indexOf("return false;"),
                "Vanilla's new-collision guard is not bypassed only for the"
                        + " proven exact target");

        System.out.println(
                "SurfaceNetExactPlayerCollisionSourceContractSelfTest: OK");
    }

    /**
     * Fails through require when the path is not a regular file; CRLF line endings become LF so
     * multi-line fragments match on any platform.
     */
    private static String source(Path path) throws IOException
    {
        require(Files.isRegularFile(path), "missing source: " + path);
        return Files.readString(path).replace("\r\n", "\n");
    }

    /**
     * All contract failures share one exception type and message prefix, followed by the failing
     * group's description.
     */
    private static void require(boolean condition, String message)
    {
        if (!condition)
        {
            throw new IllegalStateException(
                    "Exact player collision source contract failed: "
                            + message);
        }
    }
}
