/*
 * Two tests check the fence that a section compile leaves among the geometry event's additional
 * renderers, and the lifecycle rebuild tickets of SmoothTerrainManager. In the first, the mesh
 * cache is cleared after the compile, which leaves its fence stale. Its urgent replacement request
 * then queues a rebuild only while the compiled level is the client's current level. In the
 * second, a lifecycle ticket for section (0, 0, 0) is captured before the compile, and after a
 * current compile no ticket is left for it. Both tests share the manager singleton and the
 * client's level field.
 */
package com.draritix.objanim.client.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The compile fence and the lifecycle tickets the section rebuilds rest on. */
class SmoothTerrainFenceTest {
    /**
     * Static, so one game directory serves every test in the class.
     */
    @TempDir
    static Path game;

    @Test
    void aStaleCompileAsksForAnUrgentRebuildOnlyForTheLevelShown() {
        ClientLevel level = ClientTerrainWorld.level(game, new BlockPos(-24, -8, -24), new BlockPos(39, 7, 39),
                Blocks.STONE.defaultBlockState());
        SmoothTerrainManager manager = SmoothTerrainManager.get();
        // Clearing first makes the pending count exactly 0, so the single rebuild asked for below
        // is the only one counted.
        manager.clear();
        AddSectionGeometryEvent event = new AddSectionGeometryEvent(BlockPos.ZERO, level);
        NeoForge.EVENT_BUS.post(event);
        // The cached meshes are dropped (a resource reload) while the compile runs.
        SmoothMeshCache.clearAll();
        // Null here would mean the compile still matched the cache, so the cache clear above must
        // come after the event is posted.
        SurfaceNetSectionCompileFence stale = SurfaceNetSectionCompileFence.firstStale(event.getAdditionalRenderers());
        assertNotNull(stale);

        // A different level is shown, so the request is ignored and the count stays 0.
        Minecraft.getInstance().level = new ClientLevel();
        stale.requestUrgentReplacement();
        assertEquals(0, manager.pendingRebuildCount());
        // With the compiled level restored, the same fence's request queues exactly one rebuild.
        Minecraft.getInstance().level = level;
        stale.requestUrgentReplacement();
        assertEquals(1, manager.pendingRebuildCount());
    }

    @Test
    void aCurrentCompileRetiresTheLifecycleTicketOfItsSection() {
        // Loading the chunks queued lifecycle rebuilds of the smoothable sections around them; the
        // compile set up after it captures the section's ticket and retires it when it is current.
        ClientLevel level = ClientTerrainWorld.level(game, new BlockPos(-24, -8, -24), new BlockPos(39, 7, 39),
                Blocks.STONE.defaultBlockState());
        SmoothTerrainManager manager = SmoothTerrainManager.get();
        SectionPos section = SectionPos.of(0, 0, 0);
        // The ticket is captured before the event is posted, so it exists for the compile below to
        // retire.
        SmoothTerrainManager.PendingRebuild ticket = manager.captureLifecycleCompileTicket(section);
        assertNotNull(ticket);
        assertSame(SmoothTerrainManager.RebuildKind.LIFECYCLE, ticket.kind());

        AddSectionGeometryEvent event = new AddSectionGeometryEvent(BlockPos.ZERO, level);
        NeoForge.EVENT_BUS.post(event);
        // No fence is stale because the cache was left intact this time.
        assertNull(SurfaceNetSectionCompileFence.firstStale(event.getAdditionalRenderers()));
        // A second capture returns null because the compile retired the section's ticket.
        assertNull(manager.captureLifecycleCompileTicket(section));
    }
}
