/*
 * Checks the section compile fence in two ways. It first calls
 * SurfaceNetSectionCompileFence.firstStale on lists of fake fences that count how often they are
 * queried. It then reads the rebuild mixin, the terrain events, the terrain manager and the mixin
 * config as text and checks them by substring. The text checks cover the injection seam and the
 * release, cancel, retry and return order. They also cover the fail-open and current guards, the
 * level, load and coalescing guards on urgent replacement, and the mixin registration.
 */
package com.draritix.objanim.client.sculpt;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class SurfaceNetSectionCompileFenceSelfTest {
    private SurfaceNetSectionCompileFenceSelfTest() {}

    public static void main(String[] args) throws Exception {
        FakeFence current = new FakeFence(true);
        FakeFence stale = new FakeFence(false);
        // The String entry does not implement the interface, so it is skipped; the current fence
        // reports true, so no entry is stale and the result is null.
        require(SurfaceNetSectionCompileFence.firstStale(List.of("vanilla", current)) == null,
                "unmarked/current renderer was rejected");
        require(current.checks == 1, "current fence was not checked exactly once");
        // The current fence is queried again here, so its count reaches 2, but only the stale
        // fence's single query is asserted.
        require(SurfaceNetSectionCompileFence.firstStale(List.of("vanilla", current, stale)) == stale,
                "stale OBJ renderer was not selected");
        require(stale.checks == 1, "stale fence was not checked exactly once");
        // A null list returns null before any iteration, which the test treats as failing open.
        require(SurfaceNetSectionCompileFence.firstStale(null) == null, "null renderer list did not fail open");

        // An empty path made absolute resolves to the working directory, so this test also has to
        // run from the project root.
        Path root = Path.of("").toAbsolutePath();
        String mixin = Files.readString(
                root.resolve("src/main/java/com/draritix/objanim/mixin/SectionRebuildSurfaceNetFenceMixin.java"),
                StandardCharsets.UTF_8);
        String events = Files.readString(
                root.resolve("src/main/java/com/draritix/objanim/client/sculpt/SmoothTerrainEvents.java"),
                StandardCharsets.UTF_8);
        String manager = Files.readString(
                root.resolve("src/main/java/com/draritix/objanim/client/sculpt/SmoothTerrainManager.java"),
                StandardCharsets.UTF_8);
        String config = Files.readString(root.resolve("src/main/resources/objanim.mixins.json"), StandardCharsets.UTF_8);
        require(mixin.contains("SectionRenderDispatcher$RenderSection$RebuildTask"), "mixin no longer targets the rebuild task");
        require(mixin.contains("updateGlobalBlockEntities(Ljava/util/Collection;)V") && mixin.contains("ordinal = 1"),
                "fence moved away from the post-compile/pre-publication seam");
        // indexOf gives the first occurrence, or -1 when the text is absent; because release must
        // be at least 0 and each later index must be greater, all four must be present and in
        // order.
        int release = mixin.indexOf("results.release();");
        int cancel = mixin.indexOf("this.cancel();");
        int retry = mixin.indexOf("stale.requestUrgentReplacement();");
        int cancelled = mixin.indexOf("cir.setReturnValue(this.doTask(buffers));");
        require(release >= 0 && release < cancel && cancel < retry && retry < cancelled,
                "stale release/cancel/retry/CANCELLED order drifted");
        // indexOf only sees the first match, so this count catches a second release call placed
        // anywhere in the mixin.
        require(count(mixin, "results.release();") == 1, "stale Results release must have exactly one owner");
        require(events.contains("implements AddSectionGeometryEvent.AdditionalSectionRenderer,")
                        && events.contains("SurfaceNetSectionCompileFence")
                        && events.contains("Minecraft.getInstance().level != level")
                        && events.contains("!SmoothMeshCache.wasAttached(cacheHandle)")
                        && events.contains("SmoothMeshCache.isCurrent(cacheHandle)"),
                "renderer no longer carries the exact fail-open/current fence");
        require(manager.contains("requestUrgentCompileReplacement(")
                        && manager.contains("minecraft.level != expectedLevel")
                        && manager.contains("!isSectionLoaded(expectedLevel, section)")
                        && manager.contains("queueCompileReplacement(section);")
                        && manager.contains("pendingRebuilds.putIfAbsent(key, request)")
                        && manager.contains("pendingRebuildScheduler.enqueue(request)"),
                "urgent replacement lost its level/load/coalescing guards");
        require(config.contains("\"SectionRebuildSurfaceNetFenceMixin\""), "rebuild fence mixin is not registered");
        System.out.println("SurfaceNetSectionCompileFenceSelfTest: OK");
    }

    private static int count(String text, String needle) {
        int result = 0;
        // Counts non-overlapping matches by resuming after each whole needle; for example, "aaa"
        // contains "aa" once.
        for (int at = 0; (at = text.indexOf(needle, at)) >= 0; at += needle.length()) result++;
        return result;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Returns a fixed answer and counts each query, so a test can tell whether firstStale asked a
     * fence once, twice or not at all.
     */
    private static final class FakeFence implements SurfaceNetSectionCompileFence {
        private final boolean current;
        private int checks;

        private FakeFence(boolean current) {
            this.current = current;
        }

        @Override public boolean isPublicationCurrent() {
            checks++;
            return current;
        }

        @Override public void requestUrgentReplacement() {}
    }
}
