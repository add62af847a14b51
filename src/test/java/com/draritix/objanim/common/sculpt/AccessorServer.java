/*
 * Subclasses the server so that its level, chunk map, entity section manager, entity storage and
 * item entities implement the mod's accessor interfaces themselves. createLevel returns an
 * AccessorLevel, whose factory overrides build a Chunks and an Entities, the latter wrapping the
 * region storage in a Storage. installItemAccessor swaps the item entity factory. Each accessor
 * method forwards to the protected field or method of the superclass it names.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongFunction;

import com.draritix.objanim.mixin.ChunkMapSaveInvoker;
import com.draritix.objanim.mixin.ChunkStorageWorkerAccessor;
import com.draritix.objanim.mixin.EntityStorageRegionAccessor;
import com.draritix.objanim.mixin.ItemEntityAgeAccessor;
import com.draritix.objanim.mixin.PersistentEntitySectionManagerAccessor;
import com.draritix.objanim.mixin.ServerLevelEntityManagerAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

/**
 * The server the sculpt jobs run on. The mixin accessors the mod casts host objects to cannot be
 * applied here, so the level, chunk storage, entity manager and entity storage are the stand-in's
 * own, each also implementing its accessor over the stand-in member the accessor exposes; items
 * made through their entity type get the same.
 */
final class AccessorServer extends MinecraftServer {
    AccessorServer(Path world) {
        super(world);
    }

    @Override
    protected ServerLevel createLevel(ResourceKey<Level> dimension) {
        // Every dimension this server creates gets an AccessorLevel.
        return new AccessorLevel(this, dimension);
    }

    private static final class AccessorLevel extends ServerLevel implements ServerLevelEntityManagerAccessor {
        AccessorLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(server, dimension); }

        /**
         * Returns the manager that createEntityManager below built as an Entities.
         */
        @Override public PersistentEntitySectionManager<Entity> objanim$getEntityManager() { return this.entityManager; }
        @Override protected ChunkMap createChunkMap(SimpleRegionStorage storage) { return new Chunks(this, storage); }

        @Override
        protected PersistentEntitySectionManager<Entity> createEntityManager(LongFunction<List<Entity>> entitiesInChunk,
                SimpleRegionStorage storage) {
            // The permanent storage is a Storage, so the value objanim$getPermanentStorage returns
            // also implements EntityStorageRegionAccessor.
            return new Entities(entitiesInChunk, new Storage(storage));
        }
    }

    private static final class Chunks extends ChunkMap implements ChunkMapSaveInvoker, ChunkStorageWorkerAccessor {
        Chunks(ServerLevel level, SimpleRegionStorage storage) { super(level, storage); }

        /**
         * Forwards to ChunkMap.save and returns its result unchanged.
         */
        @Override public boolean objanim$saveLoadedChunk(ChunkAccess chunk) { return this.save(chunk); }
        @Override public IOWorker objanim$getWorker() { return this.worker; }
    }

    private static final class Entities extends PersistentEntitySectionManager<Entity>
            implements PersistentEntitySectionManagerAccessor<Entity> {
        Entities(LongFunction<List<Entity>> entitiesInChunk, EntityPersistentStorage<Entity> storage) {
            super(entitiesInChunk, storage);
        }

        @Override public boolean objanim$storeLoadedChunkSections(long chunkPos, Consumer<Entity> output) {
            // Forwards to storeChunkSections with the caller's consumer and returns its result.
            return this.storeChunkSections(chunkPos, output);
        }

        @Override public EntityPersistentStorage<Entity> objanim$getPermanentStorage() { return this.permanentStorage; }
        @Override public Long2ObjectMap<?> objanim$getChunkLoadStatuses() { return this.chunkLoadStatuses; }
    }

    /** Items are made through their type, so loaded and rebuilt items carry the age accessor. */
    static void installItemAccessor() {
        // Changes the shared EntityType.ITEM, so every item entity made through that type
        // afterwards in the same run is an AccessorItem; it must be called before such items are
        // created.
        EntityType.ITEM.setFactory(AccessorItem::new);
    }

    private static final class AccessorItem extends ItemEntity implements ItemEntityAgeAccessor {
        AccessorItem(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

        /**
         * Writes the protected age field directly.
         */
        @Override public void objanim$setAge(int age) { this.age = age; }
    }

    private static final class Storage extends EntityStorage implements EntityStorageRegionAccessor {
        Storage(SimpleRegionStorage storage) { super(storage); }

        /**
         * Returns the region storage that the constructor passed to EntityStorage.
         */
        @Override public SimpleRegionStorage objanim$getSimpleRegionStorage() { return this.simpleRegionStorage; }
    }
}
