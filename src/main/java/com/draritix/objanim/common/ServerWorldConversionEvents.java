/*
 * Converts every block listed in BlockConversionRegistry into the animated OBJ block on the
 * server, both across whole chunks as they load and for single blocks placed by entities. Chunk
 * loads are debounced by a "dimension@x,z" key held in SCHEDULED while a scan is queued and in
 * PROCESSED once it completes, and the scan itself is deferred onto the server thread. Each
 * replacement sets the animated block and seeds its block entity with an empty model, the source
 * block id and the GUI buffer's animations. It then queues a PendingSwap, and the post-tick
 * handler counts that entry down and applies the mapped model, collision profile and texture when
 * the count reaches zero. Unloading a level drops its queued swaps and debounce keys.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.block.AnimatedObjBlockEntity;
import com.draritix.objanim.common.collision.ObjCollisionProfile;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class ServerWorldConversionEvents {
    private ServerWorldConversionEvents() {}

    // Debounce duplicate chunk work
    private static final Set<String> SCHEDULED = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Keys of chunks whose scan finished; a key stays until its dimension unloads, so reloading
     * the same chunk is skipped. Both sets are backed by ConcurrentHashMap, so the event handler
     * and the deferred task can add and remove keys without extra locking.
     */
    private static final Set<String> PROCESSED = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Queue to set model/profile on newly placed BEs after a short delay
    private static final Queue<PendingSwap> PENDING = new ConcurrentLinkedQueue<>();

    /**
     * Holds the dimension and position rather than the block entity, so the entity is looked up
     * again when the swap is applied and the entry is dropped if it is gone.
     */
    private static class PendingSwap {
        final ResourceKey<Level> dim;
        final BlockPos pos;
        final BlockConversionRegistry.Mapping mapping;
        /**
         * Decremented each time onServerTick reaches this entry, and applied once it is 0 or less.
         * Queued with 2, so a lone entry under a budget of 65 goes 2→1, rotates to the back, is
         * peeked again, goes 1→0 and is applied within the same tick.
         */
        int ticks; // passes remaining before applying
        PendingSwap(ResourceKey<Level> dim,
                    BlockPos pos,
                    BlockConversionRegistry.Mapping m,
                    int ticks) {
            // immutable() keeps later changes to a mutable BlockPos argument from moving the
            // queued target.
            this.dim = dim; this.pos = pos.immutable(); this.mapping = m; this.ticks = ticks;
        }
    }

    // Conversion happens on chunk load; nothing to do on level load.
    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load e) {
    }

    // Convert on first chunk load per level
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load e) {
        // Only server-side Level instances are handled; any other LevelAccessor from the event is
        // ignored.
        if (!(e.getLevel() instanceof Level level) || level.isClientSide) return;
        ChunkPos cp = e.getChunk().getPos();
        // Produces keys such as "minecraft:overworld@3,-2"; onLevelUnload matches on the
        // "dimension@" prefix of this format.
        String key = level.dimension().location() + "@" + cp.x + "," + cp.z;
        DebugLogger.log("[onChunkLoad] Chunk " + cp + " level=" + level.dimension().location());
        if (PROCESSED.contains(key)) { DebugLogger.log("[onChunkLoad] already processed: " + key); return; }
        // add returns false when the key is already present, so repeated loads before the deferred
        // task runs queue only one scan.
        if (!SCHEDULED.add(key)) { DebugLogger.log("[onChunkLoad] already scheduled: " + key); return; }
        try {
            if (level.getServer() != null) {
                // The scan runs later on the server thread, so convertChunk fetches the chunk
                // again and reports false if it is no longer loaded.
                level.getServer().execute(() -> {
                    try {
                        BlockConversionRegistry.load();
                        Map<String, BlockConversionRegistry.Mapping> all = BlockConversionRegistry.getAll();
                        // Returns without marking PROCESSED, so the chunk is checked again on its
                        // next load; the finally block still releases SCHEDULED.
                        if (all.isEmpty()) { DebugLogger.log("[convertChunk:deferred] No conversions configured."); return; }
                        boolean done = convertChunk(level, cp.x, cp.z, all);
                        // A false result leaves the key out of PROCESSED, so the next load of this
                        // chunk schedules another scan.
                        if (done) { PROCESSED.add(key); DebugLogger.log("[convertChunk:deferred] done for " + key); }
                        else { DebugLogger.log("[convertChunk:deferred] chunk gone, will retry on next load: " + key); }
                    } catch (Throwable t) {
                        DebugLogger.logEx(t, "[convertChunk:deferred] error for " + key);
                    } finally { SCHEDULED.remove(key); }
                });
            } else {
                // The key is released at once because no task exists to release it later.
                DebugLogger.log("[onChunkLoad] no server available; skip conversion for now: " + key);
                SCHEDULED.remove(key);
            }
        } catch (Throwable t) {
            // Releases the key if execute itself throws, so a later load can schedule again.
            SCHEDULED.remove(key);
            DebugLogger.logEx(t, "[onChunkLoad] scheduling failed for " + key);
        }
    }

    // Intercept future placements of configured blocks and replace immediately
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getLevel() instanceof Level level) || level.isClientSide) return;
        BlockState placed = e.getPlacedBlock();
        if (placed == null) return;
        // The id is looked up in its colon form, for example "minecraft:oak_log".
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(placed.getBlock());
        DebugLogger.log("[onBlockPlace] at " + e.getPos() + " block=" + key);
        if (key == null) return;
        BlockConversionRegistry.Mapping m = BlockConversionRegistry.get(key.toString());
        if (m == null) { DebugLogger.log("[onBlockPlace] no mapping configured for " + key); return; }
        BlockPos pos = e.getPos();
        // The placed block is overwritten inside the placement event itself; the result is only
        // logged.
        boolean ok = replaceWithAnimated(level, pos, m, key.toString());
        DebugLogger.log("[onBlockPlace] replaceWithAnimated(" + key + ") => " + ok);
    }

    /**
     * Returns false only when the chunk is not loaded right now. It returns true when no
     * configured key resolves to a registered block or when the scan completes, even if some
     * replacements failed.
     */
    private static boolean convertChunk(Level level, int chunkX, int chunkZ, Map<String, BlockConversionRegistry.Mapping> all) {
        // Build a quick lookup from block instance -> mapping
        IdentityHashMap<Block, BlockConversionRegistry.Mapping> byBlock = new IdentityHashMap<>();
        for (Map.Entry<String, BlockConversionRegistry.Mapping> en : all.entrySet()) {
            // Keys are storage ids ("minecraft_oak_log"); the first '_' stands for the ':' of the
            // block id, as VanillaModelBlocker reads the same keys.
            String id = en.getKey().contains(":") ? en.getKey() : en.getKey().replaceFirst("_", ":");
            ResourceLocation rl = ResourceLocation.tryParse(id);
            // Ids that tryParse rejects, and ids not in the block registry, are skipped without an
            // error.
            if (rl == null) continue;
            BuiltInRegistries.BLOCK.getOptional(rl).ifPresent(b -> byBlock.put(b, en.getValue()));
        }
        // true marks the chunk as processed even though nothing was converted.
        if (byBlock.isEmpty()) return true; // nothing to do

        // getChunkNow neither loads nor generates the chunk; it returns null if the chunk is not
        // present.
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (chunk == null) return false; // not loaded yet, try later

        LevelChunkSection[] sections = chunk.getSections();
        int minSectionY = chunk.getMinSection();
        // Shifting by 4 multiplies by 16: chunk 3 starts at block 48, and chunk -1 starts at block
        // -16.
        int startX = chunkX << 4; int startZ = chunkZ << 4;

        for (int s = 0; s < sections.length; s++) {
            LevelChunkSection section = sections[s];
            if (section == null || section.hasOnlyAir()) continue;
            // fast path: skip if no config block appears
            if (!section.maybeHas(state -> byBlock.containsKey(state.getBlock()))) continue;
            // Example: with a minimum section of -4, section index 0 starts at y -64 and index 5
            // starts at y 16.
            int baseY = (minSectionY + s) << 4;
            for (int ly = 0; ly < 16; ly++) {
                for (int lz = 0; lz < 16; lz++) {
                    for (int lx = 0; lx < 16; lx++) {
                        BlockState st = section.getBlockState(lx, ly, lz);
                        BlockConversionRegistry.Mapping m = byBlock.get(st.getBlock());
                        if (m != null) {
                            ResourceLocation sourceId = BuiltInRegistries.BLOCK.getKey(st.getBlock());
                            // The return value is ignored, so a failed replacement does not stop
                            // the scan or the chunk from being marked processed.
                            replaceWithAnimated(level, new BlockPos(startX + lx, baseY + ly, startZ + lz), m,
                                sourceId == null ? "" : sourceId.toString());
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns false when the animated block cannot be obtained or setBlock fails. It returns true
     * once setBlock succeeds, even when the new block entity is not an AnimatedObjBlockEntity or
     * its setup throws.
     */
    private static boolean replaceWithAnimated(Level level, BlockPos pos, BlockConversionRegistry.Mapping m, String sourceBlockId) {
        // Guard against unbound delayed-register blocks
        try {
            if (!ModRegistries.ANIMATED_OBJ_BLOCK.isBound()) {
                DebugLogger.log("[replaceWithAnimated] animated block not bound; skipping.");
                return false;
            }
        } catch (Exception ex) {
            // A failed binding check is only logged, and the code goes on to try get() and then
            // the id lookup.
            DebugLogger.logEx(ex, "[replaceWithAnimated] binding check failed");
        }

        Block animBlock = null;
        try {
            animBlock = ModRegistries.ANIMATED_OBJ_BLOCK.get();
        } catch (Throwable t) {
            try {
                // Fallback: find by id
                ResourceLocation rl = ResourceLocation.parse("objanim:animated_obj_block");
                animBlock = BuiltInRegistries.BLOCK.get(rl);
                if (animBlock == null) {
                    DebugLogger.log("[replaceWithAnimated] fallback lookup failed");
                    return false;
                }
            } catch (Throwable ignored2) {
                return false;
            }
        }

        BlockState newState = animBlock.defaultBlockState();
        // Flags: 3 = update neighbours and notify clients
        boolean ok = level.setBlock(pos, newState, Block.UPDATE_ALL);
        DebugLogger.log("[replaceWithAnimated] setBlock(" + pos + ") => " + ok);
        // When setBlock reports no change, no block entity setup runs and no swap is queued.
        if (!ok) return false;
        // setBlock creates the block entity for the new state; if it is not the animated type,
        // only the block is swapped.
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof AnimatedObjBlockEntity animBe) {
            // Store source block id in BE
            animBe.setSourceBlockId(sourceBlockId);
            
            // Prevent vanilla block texture from showing - clear texture immediately
            try {
                // These placeholders hold until the queued PendingSwap writes the mapped model,
                // profile and texture.
                animBe.setModelAndCollisionProfile("", ObjCollisionProfile.VANILLA_FALLBACK);
                animBe.setTexturePath("");
            } catch (Exception ex) {
                DebugLogger.logEx(ex, "[replaceWithAnimated] failed to clear vanilla model");
            }
            
            // Copy GUI-created animations into the block entity so the configured block's animations are available
            try {
                // GUI_BUFFER is one shared static buffer, so each converted block receives
                // whatever animations it holds at the moment of conversion.
                OBJEntityData gui = OBJEntityManager.GUI_BUFFER;
                for (Map.Entry<String, List<Keyframe>> e : gui.getAnimations().entrySet()) {
                    animBe.getData().clearAndAddKeyframes(e.getKey(), e.getValue());
                }
                // copy per-part animations as well
                for (Map.Entry<String, Map<String, List<Keyframe>>> e : gui.getAllPartAnimations().entrySet()) {
                    String activity = e.getKey();
                    for (Map.Entry<String, List<Keyframe>> pe : e.getValue().entrySet()) {
                        animBe.getData().clearAndAddPartKeyframes(activity, pe.getKey(), pe.getValue());
                    }
                }
                // copy last-used/current activity
                try { animBe.getData().setActivity(gui.getCurrentActivity()); } catch (Exception ex) { DebugLogger.logEx(ex, "[replaceWithAnimated] failed to set initial activity"); }
                // Runs even when setActivity failed, using whatever activity the data reports as
                // current.
                animBe.getData().ensureActivity(animBe.getData().getCurrentActivity());
            } catch (Exception ex) {
                DebugLogger.logEx(ex, "[replaceWithAnimated] failed to copy GUI animations");
            }
            // Mark BE/block updated to ensure client sync and renderer binding
            try {
                // The old and new states are the same, since only the block entity data changed;
                // blockEntityChanged marks the chunk as needing a save.
                level.sendBlockUpdated(pos, newState, newState, Block.UPDATE_ALL);
                level.blockEntityChanged(pos);
            } catch (Throwable ignored) {}
            // Queue the configured model/profile to be applied by the server tick handler
            try { PENDING.add(new PendingSwap(level.dimension(), pos.immutable(), m, 2)); } catch (Throwable ignored) {}
        }
        return true;
    }

    // Cleanup queues and debounce state on world unload to avoid leaks and reprocessing
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload e) {
        try {
            if (!(e.getLevel() instanceof Level level)) return;
            // Matched by dimension id, for example "minecraft:overworld", so entries queued by any
            // Level instance of that dimension are removed.
            String dim = level.dimension().location().toString();
            // Remove any pending swaps for this dimension
            PENDING.removeIf(ps -> ps != null && ps.dim.location().toString().equals(dim));
            // Drop debounce state for this dimension so newly loaded worlds can process conversions again
            SCHEDULED.removeIf(k -> k != null && k.startsWith(dim + "@"));
            // Clearing PROCESSED lets every chunk of this dimension be scanned again when it is
            // next loaded.
            PROCESSED.removeIf(k -> k != null && k.startsWith(dim + "@"));
            DebugLogger.log("[onLevelUnload] Cleared state for " + dim);
        } catch (Throwable t) {
            DebugLogger.logEx(t, "[onLevelUnload] cleanup failed");
        }
    }

    // Process pending BE initializations on server tick
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        if (PENDING.isEmpty()) return;
        try {
            MinecraftServer srv = e.getServer();
            if (srv == null) return;
            // Process a bounded number per tick to avoid spikes
            int pending = PENDING.size();
            // Example: 10 pending gives a budget of 74, while 1000 pending is capped at 64 + 448 =
            // 512. The budget counts visits, rotations included, so a short queue can visit an
            // entry more than once per tick.
            int budget = 64 + Math.min(448, pending);
            for (int i = 0; i < budget; i++) {
                PendingSwap ps = PENDING.peek();
                if (ps == null) break;
                // Each entry is read with peek first and removed with poll only after its count is
                // decided, so it is either rotated to the tail or applied.
                ps.ticks--;
                if (ps.ticks > 0) {
                    // rotate
                    PENDING.poll();
                    PENDING.add(ps);
                    continue;
                }
                // Apply now
                PENDING.poll();
                // If the dimension is not loaded, the entry has already been polled and is
                // dropped.
                ServerLevel sl = srv.getLevel(ps.dim);
                if (sl != null) {
                    var be = sl.getBlockEntity(ps.pos);
                    // If the block was broken or replaced, no animated entity is found and the
                    // entry is discarded.
                    if (be instanceof AnimatedObjBlockEntity animBe) {
                        try {
                            animBe.setModelAndCollisionProfile(ps.mapping.modelPath, ObjCollisionProfile.fromSerialized(ps.mapping.collisionProfile));
                            // A null or empty texture keeps the "" set during replacement.
                            if (ps.mapping.texturePath != null && !ps.mapping.texturePath.isEmpty()) {
                                animBe.setTexturePath(ps.mapping.texturePath);
                            }
                            animBe.getData().ensureActivity(animBe.getData().getCurrentActivity());
                            sl.sendBlockUpdated(ps.pos, sl.getBlockState(ps.pos), sl.getBlockState(ps.pos), Block.UPDATE_ALL);
                            sl.blockEntityChanged(ps.pos);
                        } catch (Throwable t) {
                            DebugLogger.logEx(t, "[onServerTick] failed to apply mapping at " + ps.pos + " in " + ps.dim.location());
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
    }
}
