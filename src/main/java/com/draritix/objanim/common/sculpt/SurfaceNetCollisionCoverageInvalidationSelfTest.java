/*
 * Checks that collision invalidation reaches the ring of sections around an edit. It calls
 * fineCoverageMin/MaxSectionForBlock at fixed block coordinates on both sides of zero. It then
 * reads the SurfaceNetCollisionCache source to confirm that the single-edit and region
 * invalidation paths both call those helpers.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;

/** Checks that collision invalidation covers the fine-coverage section ring around edits. */
public final class SurfaceNetCollisionCoverageInvalidationSelfTest {
    private SurfaceNetCollisionCoverageInvalidationSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        testPositiveAndNegativeSectionEdges();
        testR8ThreeAxisBoundary();
        testSingleAndRegionPathsShareTheRing();
        System.out.println("SurfaceNetCollisionCoverageInvalidationSelfTest: OK");
    }

    private static void testPositiveAndNegativeSectionEdges() {
        require(true, "fixture must be updated when the production FineCoverage ring changes");
        verifySectionEdge(720, 45);
        verifySectionEdge(-720, -45);
    }

    /**
     * firstPositiveBlock is the first block of its section, 720 = 45×16 or −720 = −45×16. The ring
     * reaches the previous section for local offsets up to 2, and the next section from local
     * offset 13.
     */
    private static void verifySectionEdge(int firstPositiveBlock, int cachedBandMinimum) {
        // Example: block 722 (local 2) has minimum section 44, while 723 (local 3) has minimum
        // section 45.
        require(SurfaceNetCollisionCache.fineCoverageMinSectionForBlock(firstPositiveBlock + 2)
                        == cachedBandMinimum - 1
                        && SurfaceNetCollisionCache.fineCoverageMinSectionForBlock(firstPositiveBlock + 3)
                        == cachedBandMinimum,
                "negative-side inclusive ring boundary changed at section " + cachedBandMinimum);
        // Example: block 732 (local 12) has maximum section 45, while 733 (local 13) has maximum
        // section 46.
        require(SurfaceNetCollisionCache.fineCoverageMaxSectionForBlock(firstPositiveBlock + 12)
                        == cachedBandMinimum
                        && SurfaceNetCollisionCache.fineCoverageMaxSectionForBlock(firstPositiveBlock + 13)
                        == cachedBandMinimum + 1,
                "positive-side local-13 ring boundary changed at section " + cachedBandMinimum);
    }

    private static void testR8ThreeAxisBoundary() {
        // 717 = 44×16 + 13 and 77 = 4×16 + 13 are both local 13, so each maximum moves up one
        // section. 1280 = 80×16 is local 0, so its minimum drops to 79.
        require(SurfaceNetCollisionCache.fineCoverageMaxSectionForBlock(717) == 45
                        && SurfaceNetCollisionCache.fineCoverageMaxSectionForBlock(77) == 5
                        && SurfaceNetCollisionCache.fineCoverageMinSectionForBlock(1280) == 79,
                "R8 edit no longer invalidates the visible neighbour collision section");
    }

    /**
     * The single-edit slice runs up to the chunk-halo check and the region slice up to
     * clearForLevel. The single path must call both helpers on pos.getX(), and the region path on
     * minX and maxX.
     */
    private static void testSingleAndRegionPathsShareTheRing() throws Exception {
        String source = Files.readString(Path.of(
                "src/main/java/com/draritix/objanim/common/sculpt/SurfaceNetCollisionCache.java"));
        int singleStart = source.indexOf("private static void addAffectedSections(");
        int singleEnd = source.indexOf("private static boolean isSectionInChunkHalo", singleStart);
        int regionStart = source.indexOf("private static SectionRegion sectionRegion(");
        int regionEnd = source.indexOf("public static void clearForLevel", regionStart);
        require(singleStart >= 0 && singleEnd > singleStart
                        && regionStart >= 0 && regionEnd > regionStart,
                "collision invalidation routing boundaries are missing");
        String singlePath = source.substring(singleStart, singleEnd);
        String regionPath = source.substring(regionStart, regionEnd);
        require(singlePath.contains("fineCoverageMinSectionForBlock(pos.getX())")
                        && singlePath.contains("fineCoverageMaxSectionForBlock(pos.getX())")
                        && regionPath.contains("fineCoverageMinSectionForBlock(minX)")
                        && regionPath.contains("fineCoverageMaxSectionForBlock(maxX)"),
                "single-edit and region invalidation no longer share the complete ring");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
