/*
 * Keeps the smooth mesh cache and the related client state in step with chunk and level lifecycle
 * events, on the client's game bus. A chunk load starts a new cache level when needed, which
 * clears revision and manager state, and records which sections may hold smoothable blocks. Only
 * if attachChunk accepts the chunk are volume sync, mesh-builder eviction and the terrain manager
 * notified. Unload mirrors this, except that volume sync is told before the detach check. Level
 * unload clears state only when clearLevel accepts the level, and each client tick forwards the
 * current level to volume sync.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.client.api.SurfaceTerrainRevisionApi;
import com.draritix.objanim.common.sculpt.SculptedBlock;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlock;

import java.util.BitSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class SmoothMeshCacheLifecycleEvents {

    private SmoothMeshCacheLifecycleEvents() {}

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Events from any level other than the client's current one, including server levels, are
        // ignored.
        if (!(event.getLevel() instanceof ClientLevel clientLevel)
                || clientLevel != Minecraft.getInstance().level) return;
        ChunkAccess chunk = event.getChunk();
        ChunkPos pos = chunk.getPos();
        // beginLevel returns true only when the level differs from the one already begun, so
        // revisions and manager state are cleared once per level switch rather than on every chunk
        // load.
        if (SmoothMeshCache.beginLevel(clientLevel)) {
            SurfaceTerrainRevisionApi.clearAll();
            SmoothTerrainManager.get().clear();
        }
        // This is an inclusive section range, and the max build height is exclusive, hence the
        // minus one. For example, min -64 gives section -4 and max 320 gives 319, which is section
        // 19.
        int minSectionY = SectionPos.blockToSectionCoord(clientLevel.getMinBuildHeight());
        int maxSectionY = SectionPos.blockToSectionCoord(clientLevel.getMaxBuildHeight() - 1);
        // The bitset is computed before attaching, even though it is used only if the attach
        // succeeds.
        BitSet smoothableSections =
                captureSmoothableSections(chunk, minSectionY, maxSectionY);
        // A rejected attach stops here, so no other client state is touched for this chunk.
        if (!SmoothMeshCache.attachChunk(clientLevel, pos.x, pos.z, chunk)) return;
        ClientSculptVolumeSync.onChunkAttached(
                clientLevel, pos.x, pos.z, chunk);
        // Evicting after the attach drops runtime state left over from any earlier attachment at
        // these coordinates.
        SmoothChunkMeshBuilder.evictChunkRuntimeState(
                pos.x, pos.z, minSectionY, maxSectionY);
        SmoothTerrainManager.get().onClientChunkAttached(
                clientLevel, pos.x, pos.z, minSectionY, maxSectionY,
                smoothableSections);
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ClientLevel clientLevel)
                || clientLevel != Minecraft.getInstance().level) return;
        ChunkAccess chunk = event.getChunk();
        ChunkPos pos = chunk.getPos();
        int minSectionY = SectionPos.blockToSectionCoord(clientLevel.getMinBuildHeight());
        int maxSectionY = SectionPos.blockToSectionCoord(clientLevel.getMaxBuildHeight() - 1);
        // Read from the unloading chunk's contents, so the manager learns which sections it had
        // been tracking.
        BitSet smoothableSections =
                captureSmoothableSections(chunk, minSectionY, maxSectionY);

        // This runs before the detach check, so volume sync hears about every unload, including a
        // late unload of a chunk that has already been replaced.
        ClientSculptVolumeSync.onChunkUnload(clientLevel, pos.x, pos.z, chunk);
        // detachChunk refuses a chunk object that is no longer the current attachment, and the
        // remaining cleanup is then skipped.
        if (!SmoothMeshCache.detachChunk(clientLevel, pos.x, pos.z, chunk)) return;
        SurfaceTerrainRevisionApi.forgetChunk(pos.x, pos.z);
        SmoothTerrainManager.get().onClientChunkDetached(
                clientLevel, pos.x, pos.z, minSectionY, maxSectionY,
                smoothableSections);
        SmoothChunkMeshBuilder.evictChunkRuntimeState(
                pos.x, pos.z, minSectionY, maxSectionY);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // There is no current-level check here; clearLevel itself decides whether this level is
        // the active one.
        if (!(event.getLevel() instanceof ClientLevel clientLevel)) return;
        ClientSculptVolumeSync.onLevelUnload(clientLevel);
        if (!SmoothMeshCache.clearLevel(clientLevel)) return;
        SurfaceTerrainRevisionApi.clearAll();
        SmoothTerrainManager.get().clear();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientSculptVolumeSync.tick(Minecraft.getInstance().level);
    }

    /**
     * Marks every section within the level's build range that may contain a
     * smoothable or sculpted block state.
     */
    private static BitSet captureSmoothableSections(
            ChunkAccess chunk, int minSectionY, int maxSectionY) {
        // Math.max keeps the BitSet size from going negative if the range were inverted.
        int sectionCount = Math.max(0, maxSectionY - minSectionY + 1);
        BitSet smoothableSections = new BitSet(sectionCount);
        LevelChunkSection[] sections = chunk.getSections();
        int chunkMinSectionY = chunk.getMinSection();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            int sectionY = chunkMinSectionY + sectionIndex;
            // Sections of the chunk that fall outside the level's range are skipped, so bit
            // indices always lie in 0 to sectionCount - 1.
            if (sectionY < minSectionY || sectionY > maxSectionY) continue;
            LevelChunkSection section = sections[sectionIndex];
            // maybeHas is a conservative check, so a set bit means the section may hold such a
            // state rather than that it surely does.
            if (section == null || section.hasOnlyAir()
                    || !section.maybeHas(SmoothMeshCacheLifecycleEvents::isSmoothableState)) {
                continue;
            }
            smoothableSections.set(sectionY - minSectionY);
        }
        return smoothableSections;
    }

    /**
     * Counts as smoothable when the helper says so or when the block is either kind of sculpted
     * block.
     */
    private static boolean isSmoothableState(BlockState state) {
        return SmoothTerrainHelper.isSmoothable(state)
                || state.getBlock() instanceof SculptedBlock
                || state.getBlock() instanceof ShovelSculptedBlock;
    }
}
