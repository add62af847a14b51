/*
 * Keeps a server-side index, per level, of the loaded placed model entities and animated block
 * entities, so their collision can be rebuilt from settings in one pass. Register, unregister and
 * the level-unload handler all change one shared map while holding its lock, and ignore null input
 * and client levels. A level's entry is dropped once both of its sets are empty, or when the level
 * unloads. reconfigureLoaded moves itself onto the server thread, prunes stale objects, copies the
 * live ones for that server, and only then calls each one outside the lock.
 */
package com.draritix.objanim.common.collision;

import com.draritix.objanim.common.block.AnimatedObjBlockEntity;
import com.draritix.objanim.common.placement.PlacedModelEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class ObjCollisionLifecycleRegistry {

    /**
     * Keyed by identity, so each Level instance has its own entry whatever its equals does; every
     * read or write synchronizes on this map.
     */
    private static final IdentityHashMap<Level, LoadedObjects> LEVELS = new IdentityHashMap<>();

    private ObjCollisionLifecycleRegistry() {
    }

    public static void register(PlacedModelEntity entity) {
        if (entity == null) {
            return;
        }
        Level level = entity.level();
        if (level == null || level.isClientSide) {
            return;
        }
        synchronized (LEVELS) {
            LEVELS.computeIfAbsent(level, ignored -> new LoadedObjects()).placed.add(entity);
        }
    }

    public static void unregister(PlacedModelEntity entity) {
        if (entity == null) {
            return;
        }
        // Looks up the entity's current level, so if the entity moved since registering, nothing
        // is removed here; reconfigureLoaded prunes it later, or the entry goes when its level
        // unloads.
        remove(entity.level(), entity, null);
    }

    public static void register(AnimatedObjBlockEntity blockEntity) {
        if (blockEntity == null) {
            return;
        }
        Level level = blockEntity.getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        synchronized (LEVELS) {
            LEVELS.computeIfAbsent(level, ignored -> new LoadedObjects()).blocks.add(blockEntity);
        }
    }

    public static void unregister(AnimatedObjBlockEntity blockEntity) {
        if (blockEntity == null) {
            return;
        }
        remove(blockEntity.getLevel(), null, blockEntity);
    }

    /**
     * Each caller passes exactly one of entity and blockEntity; removing an object not in the set
     * changes nothing.
     */
    private static void remove(Level level, PlacedModelEntity entity, AnimatedObjBlockEntity blockEntity) {
        if (level == null || level.isClientSide) {
            return;
        }
        synchronized (LEVELS) {
            LoadedObjects loaded = LEVELS.get(level);
            if (loaded == null) {
                return;
            }
            if (entity != null) {
                loaded.placed.remove(entity);
            }
            if (blockEntity != null) {
                loaded.blocks.remove(blockEntity);
            }
            if (loaded.isEmpty()) {
                LEVELS.remove(level);
            }
        }
    }

    public static void reconfigureLoaded(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Off the server thread the call is queued on it and returns at once, so the
        // reconfiguration happens later, not before this method returns.
        if (!server.isSameThread()) {
            server.execute(() -> reconfigureLoaded(server));
            return;
        }
        ArrayList<PlacedModelEntity> placed = new ArrayList<>();
        ArrayList<AnimatedObjBlockEntity> blocks = new ArrayList<>();
        synchronized (LEVELS) {
            Iterator<Map.Entry<Level, LoadedObjects>> levels = LEVELS.entrySet().iterator();
            while (levels.hasNext()) {
                Map.Entry<Level, LoadedObjects> entry = levels.next();
                Level level = entry.getKey();
                LoadedObjects loaded = entry.getValue();
                // Drops objects that were removed or now report a different level, so dead objects
                // are never reconfigured and their entries can empty out.
                loaded.placed.removeIf(entity -> entity.isRemoved() || entity.level() != level);
                loaded.blocks.removeIf(blockEntity -> blockEntity.isRemoved() || blockEntity.getLevel() != level);
                if (loaded.isEmpty()) {
                    levels.remove();
                    continue;
                }
                // Entries of other servers are still pruned above but are not collected; only
                // levels owned by the given server are reconfigured.
                if (level.getServer() == server) {
                    placed.addAll(loaded.placed);
                    blocks.addAll(loaded.blocks);
                }
            }
        }
        // Iterating copies after leaving the lock means a reconfigure call that registers or
        // unregisters objects does not alter the sets being walked and does not run while holding
        // the lock.
        for (PlacedModelEntity entity : placed) {
            entity.reconfigureCollisionFromSettings();
        }
        for (AnimatedObjBlockEntity blockEntity : blocks) {
            blockEntity.reconfigureCollisionFromSettings();
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // The event's level may be a type other than Level, and client levels are never
        // registered, so both cases return early.
        if (!(event.getLevel() instanceof Level level) || level.isClientSide) {
            return;
        }
        synchronized (LEVELS) {
            LEVELS.remove(level);
        }
    }

    /**
     * Identity-backed sets, so membership depends on object identity rather than equals or
     * hashCode.
     */
    private static final class LoadedObjects {
        final Set<PlacedModelEntity> placed = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<AnimatedObjBlockEntity> blocks = Collections.newSetFromMap(new IdentityHashMap<>());

        boolean isEmpty() {
            return placed.isEmpty() && blocks.isEmpty();
        }
    }
}
