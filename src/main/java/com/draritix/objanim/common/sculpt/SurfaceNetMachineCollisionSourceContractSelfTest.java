/*
 * Reads the collision cache and drill API sources as text under src/main/java, relative to the
 * working directory, and asserts literal fragments plus exact or minimum occurrence counts. Each
 * require joins related checks with && and throws AssertionError with one message at the first
 * failing bundle; OK is printed only after all bundles pass.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;

/** Source proof that production retains physical provenance and fences it correctly. */
public final class SurfaceNetMachineCollisionSourceContractSelfTest {
    private SurfaceNetMachineCollisionSourceContractSelfTest() {}

    public static void main(String[] args) throws Exception {
        Path root = Path.of("src/main/java");
        String cache = Files.readString(root.resolve(
                "com/draritix/objanim/common/sculpt/SurfaceNetCollisionCache.java"));
        String api = Files.readString(root.resolve(
                "com/draritix/objanim/api/SurfaceNetDrillApi.java"));

        require(cache.contains("section.copyMachineTriangles(scratch)")
                        && cache.contains("private void copyMachineTriangles(MachineCollisionScratch scratch)")
                        && cache.contains("sourceCells[triangleCount] = triangle.sourceCell")
                        && cache.contains("double[] triangleData, long[] sourceCells"),
                "primitive BVH snapshot copy disappeared");
        // Exactly one call site for each of the two dense-section build argument lists; a second
        // copy of either fails, as does none.
        require(occurrences(cache, "level, sx, sy, sz, MAX_EXACT_TRIANGLES") == 1
                        && occurrences(cache, "level, sectionX, sectionY, sectionZ, MAX_EXACT_TRIANGLES") == 1
                        && cache.contains("triangleCount >= MAX_MACHINE_COLLISION_TRIANGLES"),
                "dense section build and local machine-copy caps were conflated");
        require(cache.contains("EXACT_BUILD_OVERFLOW_GENERATIONS")
                        && cache.contains("exactBuildOverflowCachedLocked(")
                        && cache.contains("triangleLimit >= MAX_EXACT_TRIANGLES")
                        && cache.contains("state.regionGeneration == regionGeneration")
                        && cache.contains("exactBuildOverflowGenerationMatchesForTest("),
                "hard section overflow is not cached behind its terrain generation fence");
        // Only asks that this identity comparison of the probe array against the triangle output
        // array is written somewhere in the cache.
        require(cache.contains("probeXYZ == triangleData"),
                "probe input may alias the triangle output buffer");
        // At least two loaded-chunk checks are required; each other fragment needs one occurrence.
        require(occurrences(cache, "machineSourceChunksLoaded(level, plan)") >= 2
                        && cache.contains("LEVEL_STATES.get(level) != state")
                        && cache.contains("state.regionGeneration != regionGeneration")
                        && cache.contains("state.machineGeneration != generation")
                        && cache.contains("SurfaceNetCollisionInvalidation.flush(level)"),
                "loaded-halo or generation fence disappeared");
        // Fragments are matched verbatim, including the spacing in the three-term coordinate sum,
        // so reformatting that expression fails here.
        require(cache.contains("long sourceCell = BlockPos.asLong(")
                        && cache.contains("baseX + lx, baseY + ly, baseZ + lz")
                        && cache.contains("emitter.beginCore(worldX, worldY, worldZ)")
                        && cache.contains("sourceCell = BlockPos.asLong(worldX, worldY, worldZ)"),
                "macro/fine physical core source propagation disappeared");
        // The literal MACHINE_API_VERSION = 6 must appear as written, so any other version number
        // fails.
        require(api.contains("MACHINE_API_VERSION = 6")
                        && api.contains("public static CollisionSnapshot copyCollisionSnapshot(")
                        && api.contains("public static boolean isCollisionSnapshotCurrent(")
                        && api.contains("public static boolean isMachineSurfaceCollisionProxy("),
                "public v5 snapshot/current/proxy ABI disappeared");
        // Exact counts pin the excavation hand-offs in the API: one excavate, two
        // excavateToContainer and one clearInteriorCarrierToContainer call; excavate( cannot match
        // inside excavateToContainer(.
        require(occurrences(api, "SurfaceExcavationService.excavate(") == 1
                        && occurrences(api, "SurfaceExcavationService.excavateToContainer(") == 2
                        && occurrences(api, "SurfaceExcavationService.clearInteriorCarrierToContainer(") == 1,
                "v5 read-only addition changed a retained v1-v4 mutation hand-off");
        System.out.println("SurfaceNetMachineCollisionSourceContractSelfTest: OK");
    }

    /**
     * Non-overlapping count: each hit moves the search forward by the needle length.
     */
    private static int occurrences(String text, String needle) {
        int count = 0;
        for (int at = 0; (at = text.indexOf(needle, at)) >= 0; at += needle.length()) {
            count++;
        }
        return count;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
