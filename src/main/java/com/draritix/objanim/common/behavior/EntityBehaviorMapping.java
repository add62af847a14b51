package com.draritix.objanim.common.behavior;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages behavior entries for entities.
 * Maps entity type IDs to lists of behavior configurations.
 */
public class EntityBehaviorMapping {
    // Key: entity type ID (ResourceLocation string), 
    // Value: List of BehaviorConfig in order of application
    private Map<String, List<BehaviorConfig>> entityBehaviors = new HashMap<>();
    
    /**
     * Add a behavior config to an entity.
     * @param entityTypeId the entity type ID (e.g., "minecraft:zombie")
     * @param behaviorConfig the behavior configuration to add
     */
    public void addBehavior(String entityTypeId, BehaviorConfig behaviorConfig) {
        // Creates the list on first use, so every stored key maps to a non-null list.
        entityBehaviors.computeIfAbsent(entityTypeId, k -> new ArrayList<>()).add(behaviorConfig);
    }
    
    /**
     * Remove a behavior by its ID.
     * @param entityTypeId the entity type ID
     * @param behaviorId the behavior ID to remove
     */
    public void removeBehavior(String entityTypeId, String behaviorId) {
        List<BehaviorConfig> behaviors = entityBehaviors.get(entityTypeId);
        if (behaviors != null) {
            // Removes every config with this ID. The key stays even if its list becomes empty, so
            // the type is still listed as configured but hasBehaviors reports false.
            behaviors.removeIf(b -> b.behaviorId.equals(behaviorId));
        }
    }
    
    /**
     * Get all behavior configs for an entity.
     * @param entityTypeId the entity type ID
     * @return list of behavior configs, empty list if none found
     */
    public List<BehaviorConfig> getBehaviors(String entityTypeId) {
        // When the type is present this returns the stored list itself, so changes by the caller
        // change the mapping. When it is absent the fresh list is not stored, so additions to it
        // are lost.
        return entityBehaviors.getOrDefault(entityTypeId, new ArrayList<>());
    }
    
    /**
     * Get all configured entity types.
     * @return set of entity type IDs
     */
    public Set<String> getConfiguredEntityTypes() {
        return new HashSet<>(entityBehaviors.keySet());
    }
    
    /**
     * Check if an entity has any behaviors configured.
     * @param entityTypeId the entity type ID
     * @return true if behaviors are configured
     */
    public boolean hasBehaviors(String entityTypeId) {
        List<BehaviorConfig> behaviors = entityBehaviors.get(entityTypeId);
        return behaviors != null && !behaviors.isEmpty();
    }
    
    /**
     * Clear all behaviors for an entity.
     * @param entityTypeId the entity type ID
     */
    public void clearBehaviors(String entityTypeId) {
        // Removing the key, unlike emptying the list, also drops the type from
        // getConfiguredEntityTypes.
        entityBehaviors.remove(entityTypeId);
    }
    
    /**
     * Clear all behavior mappings.
     */
    public void clearAll() {
        entityBehaviors.clear();
    }
    
    /**
     * Get the total number of behavior configs across all entities.
     * @return total count
     */
    public int getTotalBehaviorCount() {
        return entityBehaviors.values().stream()
            .mapToInt(List::size)
            .sum();
    }
    
    /**
     * Find a behavior config by entity type and behavior ID.
     * @param entityTypeId the entity type ID
     * @param behaviorId the behavior ID
     * @return the behavior config, or null if not found
     */
    public BehaviorConfig findBehavior(String entityTypeId, String behaviorId) {
        List<BehaviorConfig> behaviors = entityBehaviors.get(entityTypeId);
        if (behaviors == null) return null;
        
        return behaviors.stream()
            .filter(b -> b.behaviorId.equals(behaviorId))
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Update a behavior config (replace the one with the same ID, or add it).
     * @param entityTypeId the entity type ID
     * @param behaviorConfig the updated behavior config
     */
    public void updateBehavior(String entityTypeId, BehaviorConfig behaviorConfig) {
        List<BehaviorConfig> behaviors = entityBehaviors.get(entityTypeId);
        if (behaviors == null) {
            addBehavior(entityTypeId, behaviorConfig);
            return;
        }
        
        // Find and replace
        for (int i = 0; i < behaviors.size(); i++) {
            // Only the first config with a matching ID is replaced, and any later duplicates stay.
            // Every stored config needs a non-null behaviorId.
            if (behaviors.get(i).behaviorId.equals(behaviorConfig.behaviorId)) {
                behaviors.set(i, behaviorConfig);
                return;
            }
        }
        
        // Not found, add it
        behaviors.add(behaviorConfig);
    }
    
    /**
     * Get behaviors sorted by priority (higher priority first).
     * @param entityTypeId the entity type ID
     * @return sorted list of behavior configs
     */
    public List<BehaviorConfig> getBehaviorsSortedByPriority(String entityTypeId) {
        List<BehaviorConfig> behaviors = new ArrayList<>(getBehaviors(entityTypeId));
        // List.sort is stable, so equal priorities keep insertion order. Priorities [1, 5, 1] come
        // out as [5, 1, 1], with the two 1s in their original order.
        behaviors.sort(Comparator.comparingInt(b -> -b.priority)); // Negative for descending
        return behaviors;
    }
    
    /**
     * Get only enabled behaviors.
     * @param entityTypeId the entity type ID
     * @return list of enabled behavior configs
     */
    public List<BehaviorConfig> getEnabledBehaviors(String entityTypeId) {
        return getBehaviors(entityTypeId).stream()
            .filter(b -> b.enabled)
            .toList();
    }

    // === Persistence Support ===

    /**
     * Get all behavior mappings as a map for serialization.
     * @return map of entity type IDs to their behavior configs
     */
    public Map<String, List<BehaviorConfig>> toMap() {
        // Only the outer map is copied, so the lists are still shared with this mapping.
        return new HashMap<>(entityBehaviors);
    }

    /**
     * Load behaviors from a deserialized map.
     * @param map the loaded behavior map
     */
    public void fromMap(Map<String, List<BehaviorConfig>> map) {
        // Keeps the caller's lists as the live per-type lists.
        this.entityBehaviors = new HashMap<>(map);
    }
}
