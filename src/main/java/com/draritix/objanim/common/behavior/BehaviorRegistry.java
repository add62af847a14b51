/*
 * Serves behavior configs per entity type from one lazily created, shared EntityBehaviorMapping.
 * initialize runs load once. load calls UnifiedConfigManager.load and then rebuilds the mapping
 * from built-in defaults, doing the same rebuild from its catch block if anything throws. Each
 * method that changes the mapping ends by calling save, which logs the behavior count.
 */
package com.draritix.objanim.common.behavior;

import com.draritix.objanim.common.UnifiedConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.logging.Logger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class BehaviorRegistry {

    private static final Logger LOGGER = Logger.getLogger(BehaviorRegistry.class.getName());
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static BehaviorRegistry INSTANCE;

    private EntityBehaviorMapping mapping;
    private boolean loaded = false;

    private BehaviorRegistry() {
        this.mapping = new EntityBehaviorMapping();
    }

    /**
     * The instance is created on the first call, and the synchronized lock keeps concurrent first
     * calls from building two.
     */
    public static synchronized BehaviorRegistry getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BehaviorRegistry();
        }
        return INSTANCE;
    }

    /**
     * The loaded flag guards only this method, and calling load directly still rebuilds the
     * mapping.
     */
    public synchronized void initialize() {
        if (loaded) {
            return;
        }

        LOGGER.info("[BehaviorRegistry] Initializing...");

        load();

        loaded = true;
        LOGGER.info("[BehaviorRegistry] Initialized with " +
                mapping.getTotalBehaviorCount() + " behaviors for " +
                mapping.getConfiguredEntityTypes().size() + " entity types");
    }

    public synchronized void load() {
        try {

            UnifiedConfigManager.load();
            // This replaces the whole mapping, discarding anything added before.
            loadDefaults();

            LOGGER.info("[BehaviorRegistry] Loaded default behaviors");

        } catch (Exception e) {
            LOGGER.severe("[BehaviorRegistry] Failed to load behaviors: " + e.getMessage());
            e.printStackTrace();
            loadDefaults();
        }
    }

    public synchronized void save() {
        try {
            LOGGER.info("[BehaviorRegistry] Saved " + mapping.getTotalBehaviorCount() + " behaviors");

        } catch (Exception e) {
            LOGGER.severe("[BehaviorRegistry] Failed to save behaviors: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A new mapping holds five VANILLA entries. The sheep's eat_block at priority 6 outranks its
     * panic at 3 when both are active.
     */
    private void loadDefaults() {
        LOGGER.info("[BehaviorRegistry] Loading default behaviors...");
        mapping = new EntityBehaviorMapping();

        addDefaultBehavior("minecraft:sheep", "minecraft:panic", "running", 3);

        addDefaultBehavior("minecraft:sheep", "minecraft:eat_block", "eating", 6);

        addDefaultBehavior("minecraft:cow", "minecraft:panic", "running", 3);
        addDefaultBehavior("minecraft:cow", "minecraft:tempt", "walking", 4);

        addDefaultBehavior("minecraft:pig", "minecraft:panic", "running", 3);

        save();
    }

    private void addDefaultBehavior(String entityType, String behaviorId,
            String animationName, int priority) {
        BehaviorConfig config = new BehaviorConfig();
        config.behaviorId = behaviorId;
        config.animationName = animationName;
        config.priority = priority;
        config.enabled = true;
        config.type = BehaviorConfig.BehaviorType.VANILLA;

        mapping.addBehavior(entityType, config);
    }

    /**
     * Resolves the entity's type to its registry key string before the lookup, as
     * getBehaviorsForEntityType expects.
     */
    public List<BehaviorConfig> getBehaviorsForEntity(LivingEntity entity) {
        String entityTypeId = getEntityTypeId(entity);
        return mapping.getBehaviors(entityTypeId);
    }

    public List<BehaviorConfig> getBehaviorsForEntityType(String entityTypeId) {
        return mapping.getBehaviors(entityTypeId);
    }

    /**
     * The change goes into the current mapping, which a later load replaces.
     */
    public void addBehavior(String entityTypeId, BehaviorConfig config) {
        mapping.addBehavior(entityTypeId, config);
        save();
    }

    public void removeBehavior(String entityTypeId, String behaviorId) {
        mapping.removeBehavior(entityTypeId, behaviorId);
        save();
    }

    public void updateBehavior(String entityTypeId, BehaviorConfig config) {
        mapping.updateBehavior(entityTypeId, config);
        save();
    }

    private String getEntityTypeId(LivingEntity entity) {
        EntityType<?> type = entity.getType();
        return BuiltInRegistries.ENTITY_TYPE
                .getKey(type).toString();
    }

    /**
     * Returns the live mapping field itself, so changes made through it affect what lookups see.
     */
    public EntityBehaviorMapping getMapping() {
        return mapping;
    }
}
