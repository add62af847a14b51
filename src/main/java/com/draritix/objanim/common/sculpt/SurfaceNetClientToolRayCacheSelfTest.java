/*
 * Checks the client tool ray's cache contract in two ways. It calls test hooks on
 * SurfaceNetCollisionCache and SurfaceNetRaycaster with fixed inputs for section-count bounds, the
 * generation fence and cold-versus-ready selections. It also reads the cache, raycaster and client
 * handler sources and requires certain calls, absences and orderings inside sliced method bodies.
 * Sources are read with Files.readString relative to the working directory, so a missing file
 * throws out of main.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;

/** The client tool ray reads only the collision cache and must not make the client build. */
public final class SurfaceNetClientToolRayCacheSelfTest {
    private SurfaceNetClientToolRayCacheSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        testBoundedSectionEnvelope();
        testGenerationFence();
        testColdIsNotAProvenMiss();
        testClientOnlyRoutingContract();
        System.out.println("SurfaceNetClientToolRayCacheSelfTest: OK");
    }

    private static void testBoundedSectionEnvelope() {
        // Inclusive section bounds give one section per axis, so the count is 1×1×1 = 1.
        require(SurfaceNetCollisionCache.boundedCachedRaySectionCountForTest(4, -2, 9,
                4, -2, 9) == 1, "one-section cache ray was rejected");
        // Here each axis spans −1..0, two sections, so the count is 2×2×2 = 8.
        require(SurfaceNetCollisionCache.boundedCachedRaySectionCountForTest(-1, -1, -1,
                0, 0, 0) == 8, "ordinary two-by-two ray envelope changed");
        // Each axis spans 0..3, so 4×4×4 = 64 sections must still be accepted.
        require(SurfaceNetCollisionCache.boundedCachedRaySectionCountForTest(0, 0, 0,
                3, 3, 3) == 64, "bounded maximum cache ray was rejected");
        // 0..64 on x is 65 sections on one axis alone, and the hook must return a negative count.
        require(SurfaceNetCollisionCache.boundedCachedRaySectionCountForTest(0, 0, 0,
                64, 0, 0) < 0, "oversized public cache request was accepted");
        // A minimum above its maximum must be rejected with a negative result.
        require(SurfaceNetCollisionCache.boundedCachedRaySectionCountForTest(1, 0, 0,
                0, 0, 0) < 0, "inverted cache ray bounds were accepted");
        // The span from Integer.MIN_VALUE to Integer.MAX_VALUE exceeds int range and must yield a
        // negative result rather than a wrapped count.
        require(SurfaceNetCollisionCache.boundedCachedRaySectionCountForTest(
                Integer.MIN_VALUE, 0, 0, Integer.MAX_VALUE, 0, 0) < 0,
                "overflow-scale cache ray bounds were accepted");
    }

    private static void testGenerationFence() {
        // The fence passes only when both flags are true and the captured generation equals the
        // current one; 41 against 42 models an edit landing during the ray.
        require(SurfaceNetCollisionCache.cachedRayGenerationFenceForTest(
                        true, true, 41L, 41L),
                "current immutable cache generation was rejected");
        require(!SurfaceNetCollisionCache.cachedRayGenerationFenceForTest(
                        true, true, 41L, 42L),
                "an edit racing the cache ray was accepted");
        // Either flag false must fail, even with matching generations.
        require(!SurfaceNetCollisionCache.cachedRayGenerationFenceForTest(
                        false, true, 41L, 41L)
                        && !SurfaceNetCollisionCache.cachedRayGenerationFenceForTest(
                                true, false, 41L, 41L),
                "retired or replacement level state passed the cache fence");
    }

    private static void testColdIsNotAProvenMiss() {
        // A cold selection is built with a null tier. It must still expose a non-null tier with no
        // surface hit, and cacheReady must be false, so callers can tell a cold cache from a
        // proven miss.
        SurfaceNetCollisionCache.CachedTierSelection cold =
                new SurfaceNetCollisionCache.CachedTierSelection(false, null);
        require(!cold.cacheReady()
                        && cold.tier() != null
                        && !cold.tier().surfaceHit(),
                "cache-cold state became a proven physical miss or null tier");

        // A ready selection holding a non-hit tier at infinite distance must still allow the
        // legacy fallback.
        SurfaceNetCollisionCache.CachedTierSelection ready =
                new SurfaceNetCollisionCache.CachedTierSelection(true,
                        new SurfaceNetCollisionCache.TierSelection(false,
                                Double.POSITIVE_INFINITY, null));
        require(ready.cacheReady() && SurfaceNetRaycaster.mayUseLegacyFallback(ready.tier()),
                "ready empty tier lost the bounded legacy fallback contract");
    }

    private static void testClientOnlyRoutingContract() throws Exception {
        Path common = Path.of("src/main/java/com/draritix/objanim");
        String cache = Files.readString(common.resolve(
                "common/sculpt/SurfaceNetCollisionCache.java"));
        // The cached-ray slice runs from the cache-only entry point up to the section-count test
        // hook that follows it.
        int cachedStart = cache.indexOf("public static CachedTierSelection raycastNearestCachedTier(");
        int cachedEnd = cache.indexOf("static int boundedCachedRaySectionCountForTest(", cachedStart);
        require(cachedStart >= 0 && cachedEnd > cachedStart, "cache-only ray boundary is missing");
        String cachedRay = cache.substring(cachedStart, cachedEnd);
        // The cached ray must flush pending invalidation, read the cache, return the cold tier and
        // check generations. It must never call a build method, so the client never builds
        // sections inline.
        require(cachedRay.contains("SurfaceNetCollisionInvalidation.flush(level)")
                        && cachedRay.contains("CACHE.get(")
                        && cachedRay.contains("return CACHE_COLD_RAY_TIER")
                        && cachedRay.contains("cachedRayGenerationCurrent(")
                        && !cachedRay.contains("getOrBuild(")
                        && !cachedRay.contains("buildSection("),
                "client cache ray can build inline or lost its all-or-nothing generation fence");
        // The sections array must be declared before the loop over it, so the whole envelope is
        // gathered before any section is traversed.
        require(cachedRay.indexOf("SectionCollision[] sections") >= 0
                        && cachedRay.indexOf("SectionCollision[] sections")
                                < cachedRay.indexOf("for (SectionCollision section : sections)"),
                "client ray traverses a partial cache before proving the whole envelope ready");

        // The blocking ray must appear earlier in the file than the cached one, and its span up to
        // the cached ray must still call getOrBuild.
        int blockingStart = cache.indexOf("public static TierSelection raycastNearestTier(BlockGetter level");
        require(blockingStart >= 0 && blockingStart < cachedStart
                        && cache.substring(blockingStart, cachedStart).contains("getOrBuild("),
                "shared server/physics exact ray no longer owns its blocking build path");

        String raycaster = Files.readString(common.resolve(
                "common/sculpt/SurfaceNetRaycaster.java"));
        int clientStart = raycaster.indexOf(
                "public static SurfaceNetCollisionCache.CachedTierSelection raycastClientToolTier(");
        // The client method slice ends at the next "Machine form" doc comment.
        int clientEnd = raycaster.indexOf("/** Machine form:", clientStart);
        require(clientStart >= 0 && clientEnd > clientStart
                        && raycaster.substring(clientStart, clientEnd)
                                .contains("raycastNearestCachedTier("),
                "client tool selector is not routed through the cache-only API");
        // The server-hit slice must use the blocking toolTier path and must not use the cache-only
        // client method.
        int serverStart = raycaster.indexOf("public static Hit resolveServerHit(");
        int serverEnd = raycaster.indexOf(
                "private static SurfaceNetCollisionCache.TierSelection toolTier(", serverStart);
        String serverHit = raycaster.substring(serverStart, serverEnd);
        require(serverHit.contains("toolTier(") && !serverHit.contains("raycastClientToolTier("),
                "server hint validation was weakened to the cache-only client path");

        String handler = Files.readString(Path.of("src/main/java/com/draritix/objanim/client/sculpt",
                "ContinuousSurfaceSculptHandler.java"));
        int clientCall = handler.indexOf("SurfaceNetRaycaster.raycastClientToolTier(");
        // Both fallback positions are searched from the client call onward, so only calls after it
        // count.
        int serverAuthority = handler.indexOf("SurfaceNetRaycaster.mayRequestServerAuthoritativeCarrierHint(", clientCall);
        int physicalFallback = handler.indexOf("SurfaceNetRaycaster.resolveClientVanillaPhysicalFallback(", clientCall);
        // This marker includes a newline and exact indentation, so reformatting the handler
        // changes whether it matches.
        int meshFallback = handler.indexOf(
                "findSurfaceNetTargetAlongRay(\n                    level, eyePos, lookVec, shovel, reach, false,", clientCall);
        // The 160 characters before the client call, clamped at index 0, must hold the
        // cachedPreciseTier declaration, tying the call to the cold-aware wrapper.
        require(clientCall >= 0 && serverAuthority > clientCall
                        && handler.substring(Math.max(0, clientCall - 160), serverAuthority)
                                .contains("CachedTierSelection cachedPreciseTier"),
                "client handler bypasses the cache-cold wrapper or bounded fallback");
        // The legacy-fallback guard must sit between the client call and the server hint request.
        // A cacheReady check must sit between the hint and the physical fallback.
        require(handler.substring(clientCall, serverAuthority)
                        .contains("!SurfaceNetRaycaster.mayUseLegacyFallback(preciseTier)")
                        && handler.substring(serverAuthority, physicalFallback)
                                .contains("cachedPreciseTier.cacheReady()"),
                "server-authoritative hint can bypass a cache-ready front verdict");
        // Order required: server hint, then vanilla physical fallback, then the legacy mesh scan.
        require(physicalFallback > serverAuthority && meshFallback > physicalFallback,
                "cold carrier/strict physical fallbacks no longer precede the legacy mesh scan");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
