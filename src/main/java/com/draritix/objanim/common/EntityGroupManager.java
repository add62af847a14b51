package com.draritix.objanim.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.world.entity.LivingEntity;

/**
 * Entity grouping system for batch animation processing. Groups entities by
 * various criteria for efficient processing and synchronized updates.
 */
public final class EntityGroupManager {
	private static final Logger LOGGER = Logger.getLogger(EntityGroupManager.class.getName());

	private EntityGroupManager() {
	}

	/**
	 * Represents a group of entities with similar characteristics.
	 */
	public static class EntityGroup {
		public String groupId;
		public List<LivingEntity> entities;
		public Set<String> modelPaths; // Models used in this group
		public Set<String> activities; // Activities in this group
		public long lastUpdated;
		public int averageDistance;

		public EntityGroup(String id) {
			this.groupId = id;
			this.entities = new ArrayList<>();
			this.modelPaths = new HashSet<>();
			this.activities = new HashSet<>();
			this.lastUpdated = System.currentTimeMillis();
		}

		public boolean isStale() {
			// Measured from construction. lastUpdated is not refreshed in this class, so a group
			// is stale one second after it is created.
			return System.currentTimeMillis() - lastUpdated > 1000L; // 1 second
		}
	}

	// ---- GROUPING STRATEGIES ----

	/**
	 * Spatial grouping: entities in the same chunk with the same model and
	 * activity.
	 */
	private static final Map<String, EntityGroup> SPATIAL_GROUPS = new ConcurrentHashMap<>();

	/**
	 * Model grouping: entities with same model.
	 */
	private static final Map<String, Set<LivingEntity>> MODEL_GROUPS = new ConcurrentHashMap<>();

	/**
	 * Activity grouping: entities with same activity.
	 */
	private static final Map<String, Set<LivingEntity>> ACTIVITY_GROUPS = new ConcurrentHashMap<>();

	/**
	 * Animation synchronization groups.
	 */
	private static final Map<String, Set<LivingEntity>> ANIMATION_SYNC_GROUPS = new ConcurrentHashMap<>();

	// ---- SPATIAL GROUPING ----

	/**
	 * Get chunk coordinates for entity.
	 */
	private static String getChunkKey(LivingEntity entity) {
		// Shifting right by 4 is floor division by 16, so negative coordinates land in the correct
		// chunk: x = -1 gives -1, x = -17 gives -2, and x = 31 gives 1.
		int chunkX = entity.blockPosition().getX() >> 4;
		int chunkZ = entity.blockPosition().getZ() >> 4;
		return chunkX + "," + chunkZ;
	}

	/**
	 * Get spatial group id for entity.
	 */
	public static String getGroupId(LivingEntity entity) {
		OBJEntityData data = OBJEntityManager.getData(entity);
		// Entities without data share one id. registerEntity returns before calling this, so that
		// id never enters SPATIAL_GROUPS from there.
		if (data == null)
			return "default";

		String chunk = getChunkKey(entity);
		// Null values fall back here, so an entity with no activity joins an "...|idle" spatial
		// group but no activity or sync group. Example id: 3,-2|m|walk.
		String model = data.getCurrentModelKey() != null ? data.getCurrentModelKey() : "unknown";
		String activity = data.getCurrentActivity() != null ? data.getCurrentActivity() : "idle";

		return chunk + "|" + model + "|" + activity;
	}

	/**
	 * Register entity in groups.
	 */
	public static synchronized void registerEntity(LivingEntity entity) {
		if (entity == null)
			return;

		OBJEntityData data = OBJEntityManager.getData(entity);
		if (data == null)
			return;

		// Add to spatial group
		String groupId = getGroupId(entity);
		// The spatial group holds a list, so registering twice stores the entity twice, while the
		// sets below keep one copy.
		SPATIAL_GROUPS.computeIfAbsent(groupId, k -> new EntityGroup(k)).entities.add(entity);

		// Add to model group
		String modelPath = data.getCurrentModelKey();
		if (modelPath != null) {
			// Concurrent key sets let the unsynchronized getters copy a set while a synchronized
			// writer changes it.
			MODEL_GROUPS.computeIfAbsent(modelPath, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(entity);
		}

		// Add to activity group
		String activity = data.getCurrentActivity();
		if (activity != null) {
			ACTIVITY_GROUPS.computeIfAbsent(activity, k -> java.util.concurrent.ConcurrentHashMap.newKeySet())
					.add(entity);
		}

		// Add to animation sync group (keyed by activity)
		String animSet = data.getCurrentActivity();
		if (animSet != null) {
			ANIMATION_SYNC_GROUPS.computeIfAbsent(animSet, k -> java.util.concurrent.ConcurrentHashMap.newKeySet())
					.add(entity);
		}
	}

	/**
	 * Unregister entity from all groups.
	 */
	public static synchronized void unregisterEntity(LivingEntity entity) {
		if (entity == null)
			return;

		// Remove from all groups
		SPATIAL_GROUPS.values().forEach(g -> g.entities.remove(entity));
		MODEL_GROUPS.values().forEach(g -> g.remove(entity));
		ACTIVITY_GROUPS.values().forEach(g -> g.remove(entity));
		ANIMATION_SYNC_GROUPS.values().forEach(g -> g.remove(entity));
	}

	/**
	 * Get entities in same model group.
	 */
	public static List<LivingEntity> getEntityGroupByModel(String modelPath) {
		Set<LivingEntity> group = MODEL_GROUPS.get(modelPath);
		if (group == null)
			return Collections.emptyList();
		return new ArrayList<>(group);
	}

	/**
	 * Get entities in same animation sync group.
	 */
	public static List<LivingEntity> getEntityGroupByAnimation(String animationSetName) {
		Set<LivingEntity> group = ANIMATION_SYNC_GROUPS.get(animationSetName);
		if (group == null)
			return Collections.emptyList();
		return new ArrayList<>(group);
	}

	/**
	 * Get entities in same spatial group.
	 */
	public static synchronized List<LivingEntity> getEntityGroupBySpatial(String groupId) {
		EntityGroup group = SPATIAL_GROUPS.get(groupId);
		if (group == null)
			return Collections.emptyList();
		return new ArrayList<>(group.entities);
	}

	/**
	 * Get entities in same activity group.
	 */
	public static List<LivingEntity> getEntityGroupByActivity(String activity) {
		Set<LivingEntity> group = ACTIVITY_GROUPS.get(activity);
		if (group == null)
			return Collections.emptyList();
		return new ArrayList<>(group);
	}

	// ---- GROUP MANAGEMENT ----

	/**
	 * Update all groups (call periodically).
	 */
	public static synchronized void updateGroups() {
		long startTime = System.nanoTime();

		// Remove dead entities from groups
		SPATIAL_GROUPS.entrySet().removeIf(e -> {
			e.getValue().entities.removeIf(entity -> entity == null || !entity.isAlive());
			return e.getValue().entities.isEmpty();
		});

		MODEL_GROUPS.entrySet().removeIf(e -> {
			e.getValue().removeIf(entity -> entity == null || !entity.isAlive());
			return e.getValue().isEmpty();
		});

		ACTIVITY_GROUPS.entrySet().removeIf(e -> {
			e.getValue().removeIf(entity -> entity == null || !entity.isAlive());
			return e.getValue().isEmpty();
		});

		ANIMATION_SYNC_GROUPS.entrySet().removeIf(e -> {
			e.getValue().removeIf(entity -> entity == null || !entity.isAlive());
			return e.getValue().isEmpty();
		});

		long elapsed = System.nanoTime() - startTime;
		// 10,000,000 ns is 10 ms. The logged value is truncated, so 15.9 ms prints as 15.
		if (elapsed > 10_000_000L) { // 10ms
			LOGGER.fine("Group update took " + (elapsed / 1_000_000L) + "ms");
		}
	}

	/**
	 * Get all non-empty animation sync groups for batch processing.
	 */
	public static List<List<LivingEntity>> getBatchGroups() {
		List<List<LivingEntity>> batches = new ArrayList<>();

		// Group by animation sync groups for batch processing
		ANIMATION_SYNC_GROUPS.values().forEach(group -> {
			// Sets emptied by unregisterEntity remain until updateGroups runs, hence this check.
			if (!group.isEmpty()) {
				batches.add(new ArrayList<>(group));
			}
		});

		return batches;
	}

	/**
	 * Clear all groups.
	 */
	public static synchronized void clearGroups() {
		SPATIAL_GROUPS.clear();
		MODEL_GROUPS.clear();
		ACTIVITY_GROUPS.clear();
		ANIMATION_SYNC_GROUPS.clear();
	}

	/**
	 * Get group statistics.
	 */
	public static synchronized String getStatistics() {
		// Counts list entries, so an entity registered twice is counted twice.
		int totalEntities = SPATIAL_GROUPS.values().stream().mapToInt(g -> g.entities.size()).sum();

		return String.format(
				"Entity Groups: %d spatial groups, %d entities, %d models, %d activities, %d anim sets",
				SPATIAL_GROUPS.size(), totalEntities, MODEL_GROUPS.size(), ACTIVITY_GROUPS.size(),
				ANIMATION_SYNC_GROUPS.size());
	}

	/**
	 * Get average batch size for optimization reports.
	 */
	public static double getAverageBatchSize() {
		List<List<LivingEntity>> batches = getBatchGroups();
		if (batches.isEmpty())
			return 0.0;

		// Mean over the non-empty batches; for example, sizes 3 and 1 give 2.0.
		return batches.stream().mapToInt(List::size).average().orElse(0.0);
	}
}
