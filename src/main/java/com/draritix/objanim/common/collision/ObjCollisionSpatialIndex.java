/*
 * Keeps, for each loaded Level, a spatial index of collision instances filed under every 16-block
 * section their world bounds touch, so that queries only walk the sections an AABB covers. Owners
 * are either live objects keyed by identity (block entities, placed models, falling clusters) or
 * ExternalOwner values keyed by provider id and anchor. Registration computes section keys and
 * creates a Handle carrying role flags and cached candidate records. Queries run either unpaged,
 * skipping already-seen handles with a per-query stamp, or paged, resuming from a cursor that is
 * tied to the index's mutation revision. A separate movement revision validates MovementSnapshot
 * copies, and level or chunk unload events drop entries.
 */
package com.draritix.objanim.common.collision;

import com.draritix.objanim.common.block.AnimatedObjBlockEntity;
import com.draritix.objanim.common.placement.PlacedModelEntity;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class ObjCollisionSpatialIndex {
	/**
	 * Shared by every level. Each Handle takes the next value, so generations are unique and
	 * increasing across all indexes. Because it starts at 1, externalGeneration can use 0 to mean
	 * "not registered". Generations also serve as the stable rank in tree-work ordering.
	 */
	private static final AtomicLong NEXT_HANDLE_GENERATION = new AtomicLong(1L);
	/**
	 * 64 * 64 = 4096 sections. A box spanning 16 x 16 x 16 sections just fits, while 17 x 16 x 16
	 * = 4352 is rejected both as a query range and as an instance's key list.
	 */
	private static final int MAX_SECTIONS_PER_INSTANCE = 64 * 64;
	static final int MAX_QUERY_SECTIONS = MAX_SECTIONS_PER_INSTANCE;
	/**
	 * collectFelledTreePhysicalCandidates clears its output and returns false as soon as a 33rd
	 * candidate would be added.
	 */
	public static final int MAX_FELLED_PHYSICAL_CANDIDATES = 32;
	/**
	 * Upper bound on exact BVH ray tests in one tool-ray call. Caller budgets are clamped to it
	 * with Math.min.
	 */
	private static final int MAX_TREE_TOOL_RAY_CANDIDATES = 128;
	/**
	 * Upper bound on handle and empty-section visits in one paged scan. Every public paged query
	 * clamps the caller's budget to this value.
	 */
	private static final int MAX_TREE_WORK_VISITS = 8192;
	/**
	 * Keyed by Level identity, not equals. Every read and write goes through synchronized
	 * (LEVELS), while each LevelIndex has its own monitor.
	 */
	private static final IdentityHashMap<Level, LevelIndex> LEVELS = new IdentityHashMap<>();

	static {
		// Boolean.getBoolean reads a JVM system property, so the self-test runs only when the
		// process starts with that property set to "true", during class initialisation.
		if (Boolean.getBoolean("objanim.collision.selftest")) ObjCollisionSelfTest.run();
	}

	private ObjCollisionSpatialIndex() {}

	/**
	 * Registration and update paths pass create = true. Queries and removals pass false, so asking
	 * about a level that has never registered anything returns null instead of allocating an empty
	 * index.
	 */
	private static LevelIndex levelIndex(Level level, boolean create) {
		synchronized (LEVELS) {
			return create ? LEVELS.computeIfAbsent(level, ignored -> new LevelIndex())
					: LEVELS.get(level);
		}
	}

	public record ExternalOwner(String providerId, BlockPos anchor) {
		/**
		 * Record equality over providerId and anchor makes this a HashMap key. A null or blank
		 * provider falls back to the default block provider id, and a null anchor becomes the
		 * origin.
		 */
		public ExternalOwner {
			if (providerId == null || providerId.isBlank()) providerId = "objanim:block";
			// immutable() gives the key its own anchor value, so a caller that later moves a
			// mutable BlockPos cannot change the anchor of an owner already stored in the maps.
			anchor = anchor == null ? BlockPos.ZERO : anchor.immutable();
		}
	}

	/**
	 * Default roles are physical and selectable, without tool.
	 */
	public static boolean register(Level level, ExternalOwner owner, ObjCollisionInstance instance) {
		return register(level, owner, instance, true, true);
	}

	public static boolean register(
			Level level,
			ExternalOwner owner,
			ObjCollisionInstance instance,
			boolean physical,
			boolean selectable) {
		return register(level, owner, instance, physical, selectable, false);
	}

	public static boolean register(
			Level level,
			ExternalOwner owner,
			ObjCollisionInstance instance,
			boolean physical,
			boolean selectable,
			boolean tool) {
		// A null level or owner returns false before any LevelIndex is created for the level.
		if (level == null || owner == null) return false;
		// replaceExternal first removes any earlier registration for an equal owner, so a repeated
		// register yields a fresh Handle with a new generation.
		return levelIndex(level, true).replaceExternal(owner, instance, physical, selectable, tool);
	}

	/**
	 * Returns false when the owner is not registered. Passing all three roles false unregisters
	 * the owner and also returns false.
	 */
	public static boolean reconfigureExternalRoles(
			Level level,
			ExternalOwner owner,
			boolean physical,
			boolean selectable,
			boolean tool) {
		if (level == null || owner == null) return false;
		LevelIndex index = levelIndex(level, false);
		return index != null && index.reconfigureExternalRoles(owner, physical, selectable, tool);
	}

	/**
	 * Returns how many owners of the provider were reconfigured, or how many were removed when
	 * every role is false.
	 */
	public static int reconfigureExternalProviderRoles(
			Level level,
			String providerId,
			boolean physical,
			boolean selectable,
			boolean tool) {
		if (level == null || providerId == null) return 0;
		LevelIndex index = levelIndex(level, false);
		return index == null ? 0
				: index.reconfigureExternalProviderRoles(providerId, physical, selectable, tool);
	}

	/**
	 * The BlockPos overloads wrap the position with the default block provider id, so they only
	 * see owners registered under that provider.
	 */
	public static boolean register(Level level, BlockPos ownerPos, ObjCollisionInstance instance) {
		return register(level, new ExternalOwner("objanim:block", ownerPos), instance);
	}

	public static void remove(Level level, ExternalOwner owner) {
		if (level == null || owner == null) return;
		LevelIndex index = levelIndex(level, false);
		if (index != null) index.removeExternal(owner);
	}

	public static void remove(Level level, BlockPos ownerPos) {
		remove(level, new ExternalOwner("objanim:block", ownerPos));
	}

	public static boolean isRegistered(Level level, ExternalOwner owner) {
		if (level == null || owner == null) return false;
		LevelIndex index = levelIndex(level, false);
		return index != null && index.isExternalRegistered(owner, false);
	}

	public static boolean isPhysicalRegistered(Level level, ExternalOwner owner) {
		if (level == null || owner == null) return false;
		LevelIndex index = levelIndex(level, false);
		return index != null && index.isExternalRegistered(owner, true);
	}

	public static boolean isToolRegistered(Level level, ExternalOwner owner) {
		if (level == null || owner == null) return false;
		LevelIndex index = levelIndex(level, false);
		return index != null && index.isExternalToolRegistered(owner);
	}

	static ObjCollisionInstance externalInstance(Level level, ExternalOwner owner) {
		if (level == null || owner == null) return null;
		LevelIndex index = levelIndex(level, false);
		return index == null ? null : index.externalInstance(owner);
	}

	public static long externalGeneration(Level level, ExternalOwner owner) {
		if (level == null || owner == null) return 0L;
		LevelIndex index = levelIndex(level, false);
		return index == null ? 0L : index.externalGeneration(owner);
	}

	public static boolean isRegistered(Level level, BlockPos ownerPos) {
		return isRegistered(level, new ExternalOwner("objanim:block", ownerPos));
	}

	/**
	 * Drops only external owners whose anchor lies in the chunk. Internal owners stay indexed
	 * until they are removed or replaced.
	 */
	public static void removeChunk(Level level, ChunkPos chunkPos) {
		if (level == null || chunkPos == null) return;
		LevelIndex index = levelIndex(level, false);
		if (index != null) index.removeChunk(chunkPos.toLong());
	}

	public static void removeExternalProvider(Level level, String providerId) {
		if (level == null || providerId == null) return;
		LevelIndex index = levelIndex(level, false);
		if (index != null) index.removeExternalProvider(providerId);
	}

	/**
	 * The map entry is removed under the LEVELS lock, but close runs outside it and takes only the
	 * index's own monitor. Afterwards any holder of the old LevelIndex sees it inactive, and a
	 * later lookup creates a new one.
	 */
	public static void removeLevel(Level level) {
		if (level == null) return;
		LevelIndex removed;
		synchronized (LEVELS) {
			removed = LEVELS.remove(level);
		}
		if (removed != null) removed.close();
	}

	/**
	 * A block entity with no level returns false. A null instance removes any existing
	 * registration, because replaceInternal unregisters when no instance or no role is given.
	 */
	public static boolean update(AnimatedObjBlockEntity blockEntity, ObjCollisionInstance instance) {
		Level level = blockEntity.getLevel();
		if (level == null) return false;
		return update(level, blockEntity, instance);
	}

	public static boolean update(PlacedModelEntity entity, ObjCollisionInstance instance) {
		// The cast selects the private (Level, Object, instance) overload instead of calling this
		// method again.
		return update(entity.level(), (Object) entity, instance);
	}

	public static boolean update(
			FallingBlockClusterEntity entity,
			ObjCollisionInstance instance) {
		return update(entity, instance, true, true);
	}

	/**
	 * Falling clusters are registered with the tool role on, and with pickup and movingRigid off.
	 */
	public static boolean update(
			FallingBlockClusterEntity entity,
			ObjCollisionInstance instance,
			boolean physical,
			boolean selectable) {
		return update(
				entity.level(),
				entity,
				instance,
				physical,
				selectable,
				true,
				false,
				false);
	}

	/**
	 * poseMutable is passed as the movingRigid flag. When it is true and the handle is physical or
	 * a tool, the handle joins the moving-rigid lane and leaves paged rigid scans.
	 */
	public static boolean updateMoving(
			FallingBlockClusterEntity entity,
			ObjCollisionInstance instance,
			boolean physical,
			boolean selectable,
			boolean poseMutable) {
		if (entity == null) return false;
		return update(
				entity.level(),
				entity,
				instance,
				physical,
				selectable,
				true,
				false,
				poseMutable);
	}

	/**
	 * Registers pickup as the only role, so the cluster is invisible to collide, select and tool
	 * queries. It shows up in tree-work queries as PORTABLE_PIECE once isSettled() is true.
	 */
	public static boolean updatePortable(
			FallingBlockClusterEntity entity,
			ObjCollisionInstance instance) {
		if (entity == null) return false;
		return update(entity.level(), entity, instance, false, false, false, true, false);
	}

	private static boolean update(Level level, Object owner, ObjCollisionInstance instance) {
		return update(level, owner, instance, true, true);
	}

	private static boolean update(
			Level level,
			Object owner,
			ObjCollisionInstance instance,
			boolean physical,
			boolean selectable) {
		return update(level, owner, instance, physical, selectable, false);
	}

	private static boolean update(
			Level level,
			Object owner,
			ObjCollisionInstance instance,
			boolean physical,
			boolean selectable,
			boolean tool) {
		return update(level, owner, instance, physical, selectable, tool, false);
	}

	private static boolean update(
			Level level,
			Object owner,
			ObjCollisionInstance instance,
			boolean physical,
			boolean selectable,
			boolean tool,
			boolean pickup) {
		return update(level, owner, instance, physical, selectable, tool, pickup, false);
	}

	/**
	 * Every shorter private overload ends here with its missing flags set to false. A null level
	 * or owner returns false without creating an index.
	 */
	private static boolean update(
			Level level,
			Object owner,
			ObjCollisionInstance instance,
			boolean physical,
			boolean selectable,
			boolean tool,
			boolean pickup,
			boolean movingRigid) {
		if (level == null || owner == null) return false;
		return levelIndex(level, true).replaceInternal(
				owner,
				instance,
				physical,
				selectable,
				tool,
				pickup,
				movingRigid);
	}

	public static void remove(AnimatedObjBlockEntity blockEntity) {
		Level level = blockEntity.getLevel();
		if (level != null) remove(level, (Object) blockEntity);
	}

	public static void remove(PlacedModelEntity entity) {
		remove(entity.level(), (Object) entity);
	}

	public static void remove(FallingBlockClusterEntity entity) {
		remove(entity.level(), (Object) entity);
	}

	/**
	 * Internal owners are matched by identity in an IdentityHashMap, so only the same object
	 * removes its own registration.
	 */
	private static void remove(Level level, Object owner) {
		if (level == null || owner == null) return;
		LevelIndex index = levelIndex(level, false);
		if (index != null) index.removeInternal(owner);
	}


	/**
	 * Reports only whether a handle exists, whatever its roles.
	 */
	public static boolean isIndexed(AnimatedObjBlockEntity blockEntity) {
		Level level = blockEntity.getLevel();
		if (level == null) return false;
		LevelIndex index = levelIndex(level, false);
		return index != null && index.isInternalRegistered(blockEntity);
	}
	/**
	 * Physical lane. collectSelection reads the selectable flag instead, and both append to output
	 * without clearing it.
	 */
	static void collect(Level level, AABB query, List<ObjCollisionInstance> output) {
		collect(level, query, output, true);
	}

	static void collectSelection(Level level, AABB query, List<ObjCollisionInstance> output) {
		collect(level, query, output, false);
	}

	/**
	 * Appends settled falling clusters whose tool handle intersects the query. The output is left
	 * as it was when the level has no index.
	 */
	public static void collectFelledTreeToolOwners(
			Level level, AABB query, List<FallingBlockClusterEntity> output) {
		if (level == null || query == null || output == null) return;
		LevelIndex index = levelIndex(level, false);
		if (index != null) index.collectFelledTreeToolOwners(query, output);
	}

	public record FelledTreePhysicalCandidate(
			FallingBlockClusterEntity owner, ObjCollisionInstance instance) {}

	/**
	 * Returns true with output untouched when the level has no index. Returns false on a null
	 * argument, an oversized or non-finite query, or more than 32 matches.
	 */
	public static boolean collectFelledTreePhysicalCandidates(
			Level level,
			AABB query,
			FallingBlockClusterEntity excludedOwner,
			List<FelledTreePhysicalCandidate> output) {
		if (level == null || query == null || output == null) return false;
		LevelIndex index = levelIndex(level, false);
		return index == null
				|| index.collectFelledTreePhysicalCandidates(query, excludedOwner, output);
	}

	/**
	 * Declaration order matters: treeToolTieBefore compares ordinals, so at equal hit distance a
	 * standing tree beats a stump, and a stump beats a felled tree.
	 */
	public enum TreeToolKind { STANDING_TREE, CUT_STUMP, FELLED_TREE }

	public enum TreeWorkKind { STANDING_TREE, FELLED_TREE, PORTABLE_PIECE, CUT_STUMP }

	public record TreeWorkCandidate(
			TreeWorkKind kind, Object owner, ObjCollisionInstance instance) {}

	public record RigidCollisionCandidate(
			TreeToolKind kind, Object owner, ObjCollisionInstance instance) {}

	/**
	 * Owners implementing this are classified as FELLED_TREE for rigid collision. They sit in the
	 * moving-rigid lane while poseMutable() returns true at the moment their handle is synced.
	 */
	interface MovingRigidOwner {
		boolean poseMutable();
	}

	/**
	 * indexRevision is the mutation revision at which the page stopped, sectionOffset is an
	 * ordinal into the query's section range, and handleOffset is an index within that section's
	 * handle list. start() has revision 0, which no live index ever reports.
	 */
	public record RigidCollisionScanCursor(
			long indexRevision, int sectionOffset, int handleOffset) {
		public static RigidCollisionScanCursor start() { return new RigidCollisionScanCursor(0L, 0, 0); }
	}

	/**
	 * restarted is true when the supplied cursor came from another mutation revision or held
	 * offsets outside the current range, so the scan began again from the first section.
	 */
	public record RigidCollisionCandidatePage(
			boolean complete,
			int handleVisits,
			RigidCollisionScanCursor continuation,
			boolean restarted) {}

	public record MovingRigidCollisionPage(boolean complete, int handleVisits) {}

	/**
	 * Frozen copy of the physical instances that intersected a query, taken at one movement
	 * revision. Callers check it later to learn whether those collisions are still exactly what
	 * the index holds. The arrays are parallel and filled only up to count.
	 */
	static final class MovementSnapshot {
		private final Object[] owners;
		private final ObjCollisionInstance[] instances;
		private final long[] generations;
		private final long[] ownershipFilterSignatures;
		private Level level;
		private LevelIndex index;
		private long revision;
		private int count;
		private boolean prepared;

		MovementSnapshot(int maximum) {
			// Capacity is clamped to 1..64. A maximum of 100 gives 64, and 0 or a negative value
			// gives 1.
			int capacity = Math.max(1, Math.min(64, maximum));
			owners = new Object[capacity];
			instances = new ObjCollisionInstance[capacity];
			generations = new long[capacity];
			ownershipFilterSignatures = new long[capacity];
		}

		void clear() {
			// Only slots below count can hold data, because prepare writes slots in order from 0
			// and every prepare starts with clear().
			for (int index = 0; index < count; index++) {
				owners[index] = null;
				instances[index] = null;
				generations[index] = 0L;
				ownershipFilterSignatures[index] = 0L;
			}
			level = null;
			index = null;
			revision = 0L;
			count = 0;
			prepared = false;
		}

		int size() { return count; }

		ObjCollisionInstance instance(int index) {
			return index < 0 || index >= count ? null : instances[index];
		}

		/**
		 * Internal owners match by identity and ExternalOwner values by equals. A match counts
		 * only while the movement revision is unchanged and the instance still reports the
		 * ownership signature that was frozen.
		 */
		boolean owns(Object owner) {
			if (!liveRevision() || owner == null) return false;
			for (int index = 0; index < count; index++) {
				Object frozen = owners[index];
				if (frozen == owner || frozen instanceof ExternalOwner
						&& frozen.equals(owner)) return liveOwnershipFilter(index);
			}
			return false;
		}

		/**
		 * Compares provider id and anchor field by field, so callers need not build an
		 * ExternalOwner.
		 */
		boolean ownsExternal(String providerId, BlockPos anchor) {
			if (!liveRevision() || providerId == null || anchor == null) return false;
			for (int index = 0; index < count; index++) {
				if (!(owners[index] instanceof ExternalOwner external)) continue;
				if (external.providerId().equals(providerId) && external.anchor().equals(anchor)) {
					return liveOwnershipFilter(index);
				}
			}
			return false;
		}

		/**
		 * Reads the volatile movementRevision without taking the index monitor, so this check is
		 * cheap but can race with a concurrent mutation.
		 */
		private boolean liveRevision() {
			return prepared && index != null && index.movementRevision == revision;
		}

		/**
		 * The signature is re-read from the live instance, so a change inside the same instance
		 * object is caught even when the handle was not replaced.
		 */
		private boolean liveOwnershipFilter(int entry) {
			ObjCollisionInstance instance = instances[entry];
			return instance != null
					&& instance.ownershipFilterSignature() == ownershipFilterSignatures[entry];
		}
	}

	/**
	 * Returns -1 for a null snapshot, invalid query or overflow, 0 when nothing physical
	 * intersects or the level has no index, and 1 when the snapshot is prepared. Clearing first
	 * means a failed call never leaves stale entries behind.
	 */
	static int prepareMovementSnapshot(
			Level level,
			AABB query,
			MovementSnapshot output) {
		if (output == null) return -1;
		output.clear();
		if (level == null || query == null || !boundedQuerySectionVolume(query)) return -1;
		LevelIndex index = levelIndex(level, false);
		if (index == null) return 0;
		return index.prepareMovementSnapshot(level, query, output);
	}

	/**
	 * Identity of the LevelIndex is checked first. If the level was removed and re-indexed, the
	 * new index differs and the snapshot is reported stale even if its revision number happens to
	 * match.
	 */
	static boolean movementSnapshotStillValid(MovementSnapshot snapshot) {
		if (snapshot == null || !snapshot.prepared || snapshot.level == null
				|| snapshot.index == null) return false;
		LevelIndex current = levelIndex(snapshot.level, false);
		return current == snapshot.index && current.movementSnapshotStillValid(snapshot);
	}

	/** Collects one continuable page of rigid collision candidates. */
	public static RigidCollisionCandidatePage queryRigidCollisionCandidates(
			Level level,
			AABB query,
			FallingBlockClusterEntity excludedOwner,
			int maximumCandidates,
			RigidCollisionScanCursor continuation,
			int maxHandleVisits,
			List<RigidCollisionCandidate> output) {
		// A null continuation starts from the beginning. Invalid arguments return an incomplete
		// page that echoes the caller's cursor, so a retry with valid arguments resumes in the
		// same place.
		RigidCollisionScanCursor cursor = continuation == null
				? RigidCollisionScanCursor.start() : continuation;
		if (level == null || query == null || output == null || maximumCandidates <= 0
				|| maximumCandidates > 64 || maxHandleVisits <= 0) {
			if (output != null) output.clear();
			return new RigidCollisionCandidatePage(false, 0, cursor, false);
		}
		LevelIndex index = levelIndex(level, false);
		if (index == null) {
			output.clear();
			// No index means nothing can collide, so the page is complete, empty and carries a
			// fresh cursor.
			return new RigidCollisionCandidatePage(true, 0, RigidCollisionScanCursor.start(), false);
		}
		return index.collectRigidCollisionCandidates(
				query,
				excludedOwner,
				maximumCandidates,
				Math.min(MAX_TREE_WORK_VISITS, maxHandleVisits),
				cursor,
				output);
	}

	/** Collects candidates from the moving rigid lane in one bounded pass. */
	public static MovingRigidCollisionPage queryMovingRigidCollisionCandidates(
			Level level,
			AABB query,
			FallingBlockClusterEntity excludedOwner,
			int maximumCandidates,
			int maxHandleVisits,
			List<RigidCollisionCandidate> output) {
		// Output is cleared before validation, so on any return the list holds only this call's
		// results.
		if (output != null) output.clear();
		if (level == null || query == null || output == null
				|| maximumCandidates <= 0 || maximumCandidates > 64 || maxHandleVisits <= 0) {
			return new MovingRigidCollisionPage(false, 0);
		}
		LevelIndex index = levelIndex(level, false);
		return index == null
				? new MovingRigidCollisionPage(true, 0)
				: index.collectMovingRigidCollisionCandidates(
						query,
						excludedOwner,
						maximumCandidates,
						Math.min(MAX_TREE_WORK_VISITS, maxHandleVisits),
						output);
	}

	/** Shares the tree-work mutation revision. */
	public static long rigidCollisionMutationRevision(Level level) {
		// Rigid-collision cursors and tree-work cursors are both validated against the same
		// mutationRevision.
		return treeWorkMutationRevision(level);
	}

	public static long treeWorkMutationRevision(Level level) {
		if (level == null) return 0L;
		LevelIndex index = levelIndex(level, false);
		return index == null ? 0L : index.treeWorkMutationRevision();
	}

	public static boolean collectTreeWorkCandidates(
			Level level, AABB query, int maximum, List<TreeWorkCandidate> output) {
		// The maximum must be 1..64. Returns true with output untouched when the level has no
		// index.
		if (level == null || query == null || output == null || maximum <= 0 || maximum > 64) return false;
		LevelIndex index = levelIndex(level, false);
		return index == null || index.collectTreeWorkCandidates(query, maximum, output);
	}

	/**
	 * Collects only canonical nearest candidates, with deterministic distance and
	 * generation/rank tie ordering. The output array remains small regardless of
	 * how many spatial-section handles the query visits.
	 */
	public static boolean collectNearestTreeWorkCandidates(
			Level level,
			AABB query,
			Vec3 from,
			int maximum,
			List<TreeWorkCandidate> output) {
		// Returns only the completion flag, so a scan cut short by the default visit budget
		// reports false even though output holds partial results.
		return queryNearestTreeWorkCandidates(level, query, from, maximum, output).complete();
	}

	/**
	 * rankCursor is the generation floor of a rotating window. truncated records whether a full
	 * top-K has already rejected or evicted a candidate on an earlier page of the same scan.
	 */
	public record TreeWorkScanCursor(
			long indexRevision, int sectionOffset, int handleOffset, long rankCursor, boolean truncated) {
		public static TreeWorkScanCursor start(long rankCursor) {
			return new TreeWorkScanCursor(0L, 0, 0, rankCursor, false);
		}
	}

	/**
	 * nextCursor is the rankCursor to pass for the following window, and continuation resumes this
	 * scan when complete is false.
	 */
	public record TreeWorkCandidateQuery(
			boolean complete,
			boolean truncated,
			int handleVisits,
			long nextCursor,
			TreeWorkScanCursor continuation,
			boolean restarted) {}

	public static TreeWorkCandidateQuery queryNearestTreeWorkCandidates(
			Level level, AABB query, Vec3 from, int maximum, List<TreeWorkCandidate> output) {
		return queryNearestTreeWorkCandidates(
				level, query, from, maximum, MAX_TREE_WORK_VISITS, output);
	}

	/**
	 * Nearest mode: rotatingWindow is false, so candidates are ordered by squared distance to from
	 * and then by generation.
	 */
	public static TreeWorkCandidateQuery queryNearestTreeWorkCandidates(
			Level level,
			AABB query,
			Vec3 from,
			int maximum,
			int maxHandleVisits,
			List<TreeWorkCandidate> output) {
		if (level == null || query == null || from == null || output == null
				|| maximum <= 0 || maximum > 64 || maxHandleVisits <= 0) {
			return invalidTreeWorkQuery(TreeWorkScanCursor.start(0L));
		}
		LevelIndex index = levelIndex(level, false);
		if (index == null) {
			output.clear();
			return completeEmptyTreeWorkQuery(TreeWorkScanCursor.start(0L));
		}
		return index.collectNearestTreeWorkCandidates(
				query,
				from,
				maximum,
				false,
				false,
				TreeWorkScanCursor.start(0L),
				Math.min(MAX_TREE_WORK_VISITS, maxHandleVisits),
				output);
	}

	/**
	 * Same as the fresh nearest query, but it resumes from continuation. Results of the previous
	 * page already in output are re-validated and merged, not discarded.
	 */
	public static TreeWorkCandidateQuery queryNearestTreeWorkCandidates(
			Level level,
			AABB query,
			Vec3 from,
			int maximum,
			TreeWorkScanCursor continuation,
			int maxHandleVisits,
			List<TreeWorkCandidate> output) {
		TreeWorkScanCursor cursor = continuation == null ? TreeWorkScanCursor.start(0L) : continuation;
		if (level == null || query == null || from == null || output == null
				|| maximum <= 0 || maximum > 64 || maxHandleVisits <= 0) {
			return invalidTreeWorkQuery(cursor);
		}
		LevelIndex index = levelIndex(level, false);
		if (index == null) {
			output.clear();
			return completeEmptyTreeWorkQuery(cursor);
		}
		return index.collectNearestTreeWorkCandidates(
				query, from, maximum, false, false, cursor,
				Math.min(MAX_TREE_WORK_VISITS, maxHandleVisits), output);
	}

	/**
	 * Window mode: distances are forced to 0, so candidates are ordered purely by generation at or
	 * above the cursor. Repeated calls with nextCursor step through all eligible handles a batch
	 * at a time.
	 */
	public static TreeWorkCandidateQuery queryTreeWorkCandidateWindow(
			Level level, AABB query, Vec3 from, int maximum, long cursor, List<TreeWorkCandidate> output) {
		return queryTreeWorkCandidateWindow(
				level, query, from, maximum, cursor, MAX_TREE_WORK_VISITS, output);
	}

	public static TreeWorkCandidateQuery queryTreeWorkCandidateWindow(
			Level level,
			AABB query,
			Vec3 from,
			int maximum,
			long cursor,
			int maxHandleVisits,
			List<TreeWorkCandidate> output) {
		if (level == null || query == null || from == null || output == null
				|| maximum <= 0 || maximum > 64 || maxHandleVisits <= 0) {
			return invalidTreeWorkQuery(TreeWorkScanCursor.start(cursor));
		}
		LevelIndex index = levelIndex(level, false);
		if (index == null) {
			output.clear();
			return completeEmptyTreeWorkQuery(TreeWorkScanCursor.start(cursor));
		}
		return index.collectNearestTreeWorkCandidates(
				query,
				from,
				maximum,
				false,
				true,
				TreeWorkScanCursor.start(cursor),
				Math.min(MAX_TREE_WORK_VISITS, maxHandleVisits),
				output);
	}

	public static TreeWorkCandidateQuery queryTreeWorkCandidateWindow(
			Level level,
			AABB query,
			Vec3 from,
			int maximum,
			TreeWorkScanCursor continuation,
			int maxHandleVisits,
			List<TreeWorkCandidate> output) {
		TreeWorkScanCursor cursor = continuation == null ? TreeWorkScanCursor.start(0L) : continuation;
		if (level == null || query == null || from == null || output == null
				|| maximum <= 0 || maximum > 64 || maxHandleVisits <= 0) {
			return invalidTreeWorkQuery(cursor);
		}
		LevelIndex index = levelIndex(level, false);
		if (index == null) {
			output.clear();
			return completeEmptyTreeWorkQuery(cursor);
		}
		return index.collectNearestTreeWorkCandidates(
				query, from, maximum, false, true, cursor,
				Math.min(MAX_TREE_WORK_VISITS, maxHandleVisits), output);
	}

	/**
	 * Portable pieces with rotating-window ordering, starting from rank cursor 0.
	 */
	public static TreeWorkCandidateQuery queryNearestPortableTreePieces(
			Level level, AABB query, Vec3 from, int maximum, List<TreeWorkCandidate> output) {
		return queryNearestPortableTreePieces(level, query, from, maximum, 0L, output);
	}

	/**
	 * Uses the full MAX_TREE_WORK_VISITS budget, since this overload takes no visit limit.
	 */
	public static TreeWorkCandidateQuery queryNearestPortableTreePieces(
			Level level,
			AABB query,
			Vec3 from,
			int maximum,
			long cursor,
			List<TreeWorkCandidate> output) {
		if (level == null || query == null || from == null || output == null
				|| maximum <= 0 || maximum > 64) {
			return invalidTreeWorkQuery(TreeWorkScanCursor.start(cursor));
		}
		LevelIndex index = levelIndex(level, false);
		if (index == null) {
			output.clear();
			return completeEmptyTreeWorkQuery(TreeWorkScanCursor.start(cursor));
		}
		return index.collectNearestTreeWorkCandidates(
				query,
				from,
				maximum,
				true,
				true,
				TreeWorkScanCursor.start(cursor),
				MAX_TREE_WORK_VISITS,
				output);
	}

	public static TreeWorkCandidateQuery queryNearestPortableTreePieces(
			Level level,
			AABB query,
			Vec3 from,
			int maximum,
			TreeWorkScanCursor continuation,
			List<TreeWorkCandidate> output) {
		return queryNearestPortableTreePieces(
				level, query, from, maximum, continuation, MAX_TREE_WORK_VISITS, output);
	}

	public static TreeWorkCandidateQuery queryNearestPortableTreePieces(
			Level level,
			AABB query,
			Vec3 from,
			int maximum,
			TreeWorkScanCursor continuation,
			int maxHandleVisits,
			List<TreeWorkCandidate> output) {
		TreeWorkScanCursor cursor = continuation == null ? TreeWorkScanCursor.start(0L) : continuation;
		if (level == null || query == null || from == null || output == null
				|| maximum <= 0 || maximum > 64 || maxHandleVisits <= 0) {
			return invalidTreeWorkQuery(cursor);
		}
		LevelIndex index = levelIndex(level, false);
		if (index == null) {
			output.clear();
			return completeEmptyTreeWorkQuery(cursor);
		}
		return index.collectNearestTreeWorkCandidates(
				query, from, maximum, true, true, cursor,
				Math.min(MAX_TREE_WORK_VISITS, maxHandleVisits), output);
	}

	/**
	 * Invalid requests are marked incomplete and echo the caller's cursor and rank cursor
	 * unchanged.
	 */
	private static TreeWorkCandidateQuery invalidTreeWorkQuery(TreeWorkScanCursor cursor) {
		return new TreeWorkCandidateQuery(false, false, 0, cursor.rankCursor(), cursor, false);
	}

	/**
	 * A level with no index counts as a complete, empty scan. The returned continuation resets
	 * section offsets but keeps the caller's rank cursor.
	 */
	private static TreeWorkCandidateQuery completeEmptyTreeWorkQuery(TreeWorkScanCursor cursor) {
		TreeWorkScanCursor next = TreeWorkScanCursor.start(cursor.rankCursor());
		return new TreeWorkCandidateQuery(true, false, 0, cursor.rankCursor(), next, false);
	}

	public record TreeToolRayHit(
			TreeToolKind kind,
			Object owner,
			ObjCollisionInstance instance,
			ObjCollisionRaycaster.Hit hit) {
		/**
		 * Standing trees and stumps are matched by anchor equality. matchesFelled below compares
		 * the cluster entity by identity.
		 */
		public boolean matchesStanding(BlockPos pos) {
			return kind == TreeToolKind.STANDING_TREE
					&& owner instanceof ExternalOwner external
					&& external.anchor().equals(pos);
		}

		public boolean matchesStump(BlockPos pos) {
			return kind == TreeToolKind.CUT_STUMP
					&& owner instanceof ExternalOwner external
					&& external.anchor().equals(pos);
		}

		public boolean matchesFelled(FallingBlockClusterEntity tree) {
			return kind == TreeToolKind.FELLED_TREE && owner == tree;
		}
	}

	/** Opaque resumable position for tool-ray broad-phase work. */
	public record TreeToolScanCursor(
			long indexRevision, int sectionOffset, int handleOffset) {
		public static TreeToolScanCursor start() {
			return new TreeToolScanCursor(0L, 0, 0);
		}
	}

	/**
	 * bvhRays counts exact instance ray tests, spent separately from handleVisits. A non-null hit
	 * with complete false is only the best hit found so far.
	 */
	public record TreeToolRayQuery(
			boolean complete,
			TreeToolRayHit hit,
			int handleVisits,
			int bvhRays,
			TreeToolScanCursor continuation,
			boolean restarted) {}

	/**
	 * Performs a nearest exact ray hit across standing-tree proxies, cut stumps,
	 * and settled felled tree clusters associated with this level.
	 */
	public static TreeToolRayHit nearestTreeToolHit(Level level, Vec3 from, Vec3 to) {
		return queryNearestTreeToolHit(level, from, to).hit();
	}

	/** Scans with the default handle-visit and BVH-ray budgets. */
	public static TreeToolRayQuery queryNearestTreeToolHit(
			Level level, Vec3 from, Vec3 to) {
		return queryNearestTreeToolHit(
				level, from, to, MAX_TREE_WORK_VISITS, MAX_TREE_TOOL_RAY_CANDIDATES);
	}

	/** Scans handles and BVH-tests instances within the supplied, capped budgets. */
	public static TreeToolRayQuery queryNearestTreeToolHit(
			Level level,
			Vec3 from,
			Vec3 to,
			int maxHandleVisits,
			int maxBvhRays) {
		// Null endpoints and non-positive budgets both return an incomplete, hitless result with a
		// fresh cursor.
		if (level == null || from == null || to == null) {
			return new TreeToolRayQuery(false, null, 0, 0, TreeToolScanCursor.start(), false);
		}
		if (maxHandleVisits <= 0 || maxBvhRays <= 0) {
			return new TreeToolRayQuery(false, null, 0, 0, TreeToolScanCursor.start(), false);
		}
		LevelIndex index = levelIndex(level, false);
		return index == null
				? new TreeToolRayQuery(true, null, 0, 0, TreeToolScanCursor.start(), false)
				: index.nearestTreeToolHit(
						from,
						to,
						Math.min(MAX_TREE_WORK_VISITS, maxHandleVisits),
						Math.min(MAX_TREE_TOOL_RAY_CANDIDATES, maxBvhRays));
	}

	/** Resumes a tool ray scan by its bounded broad-phase visit budget. */
	public static TreeToolRayQuery queryNearestTreeToolHit(
			Level level,
			Vec3 from,
			Vec3 to,
			TreeToolScanCursor continuation,
			TreeToolRayHit previousBest,
			int maxHandleVisits,
			int maxBvhRays) {
		// previousBest is trusted only when the cursor resumes the same mutation revision.
		// Otherwise the best hit is recomputed from scratch.
		TreeToolScanCursor cursor = continuation == null ? TreeToolScanCursor.start() : continuation;
		if (level == null || from == null || to == null || maxHandleVisits <= 0 || maxBvhRays <= 0) {
			return new TreeToolRayQuery(false, null, 0, 0, cursor, false);
		}
		LevelIndex index = levelIndex(level, false);
		return index == null
				? new TreeToolRayQuery(true, null, 0, 0, TreeToolScanCursor.start(), false)
				: index.nearestTreeToolHit(
						from,
						to,
						cursor,
						previousBest,
						Math.min(MAX_TREE_WORK_VISITS, maxHandleVisits),
						Math.min(MAX_TREE_TOOL_RAY_CANDIDATES, maxBvhRays));
	}

	public record ExternalToolCandidate(
			ExternalOwner owner, ObjCollisionInstance instance) {}

	public record ExternalCollisionCandidate(
			ExternalOwner owner, ObjCollisionInstance instance) {}

	/**
	 * Appends matching tool candidates of one provider. A null argument or a level with no index
	 * leaves output unchanged.
	 */
	public static void collectExternalToolCandidates(
			Level level,
			AABB query,
			String providerId,
			List<ExternalToolCandidate> output) {
		if (level == null || query == null || providerId == null || output == null) return;
		LevelIndex index = levelIndex(level, false);
		if (index != null) index.collectExternalToolCandidates(query, providerId, output);
	}

	public static void collectExternalPhysicalInstances(
			Level level,
			AABB query,
			String providerId,
			List<ObjCollisionInstance> output) {
		if (level == null || query == null || providerId == null || output == null) return;
		LevelIndex index = levelIndex(level, false);
		if (index != null) index.collectExternalPhysicalInstances(query, providerId, output);
	}

	/**
	 * Delegates with no excluded owner.
	 */
	public static boolean collectExternalPhysicalInstancesBounded(
			Level level,
			AABB query,
			String providerId,
			int maximum,
			List<ObjCollisionInstance> output) {
		return collectExternalPhysicalInstancesBounded(
				level, query, providerId, maximum, null, output);
	}

	public static boolean collectExternalPhysicalInstancesBounded(
			Level level,
			AABB query,
			String providerId,
			int maximum,
			ExternalOwner excludedOwner,
			List<ObjCollisionInstance> output) {
		// A negative maximum is rejected. A maximum of 0 is accepted, but then any single match
		// clears output and returns false.
		if (level == null || query == null || providerId == null
				|| output == null || maximum < 0) return false;
		LevelIndex index = levelIndex(level, false);
		return index == null || index.collectExternalPhysicalInstancesBounded(
				query, providerId, maximum, excludedOwner, output);
	}

	public static boolean collectExternalPhysicalOrToolCandidatesBounded(
			Level level,
			AABB query,
			String providerId,
			int maximum,
			List<ExternalCollisionCandidate> output) {
		if (level == null || query == null || providerId == null
				|| output == null || maximum < 0) return false;
		LevelIndex index = levelIndex(level, false);
		return index == null || index.collectExternalPhysicalOrToolCandidatesBounded(
				query, providerId, maximum, output);
	}

	private static void collect(Level level, AABB query, List<ObjCollisionInstance> output, boolean physical) {
		if (level == null || query == null || output == null) return;
		LevelIndex index = levelIndex(level, false);
		if (index != null) index.collect(query, output, physical);
	}


	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		// getLevel() yields a level accessor. Only a real Level instance has an index to drop, so
		// anything else is ignored.
		if (event.getLevel() instanceof Level level) removeLevel(level);
	}

	@SubscribeEvent
	public static void onChunkUnload(ChunkEvent.Unload event) {
		// Only external owners anchored in the unloading chunk are dropped. Their handles may
		// cover sections in neighbouring chunks, and all of those section entries are removed too.
		if (event.getLevel() instanceof Level level) removeChunk(level, event.getChunk().getPos());
	}

	/**
	 * True when the query is finite and spans at most 4096 sections.
	 */
	static boolean boundedQuerySectionVolume(AABB query) {
		return querySectionRange(query) != null;
	}

	/**
	 * Floors each coordinate and shifts it to a section coordinate. For example, minX -0.5 floors
	 * to -1, which is section -1, and maxX 15.9 floors to 15, which is section 0, giving 2
	 * sections on X. Unlike sectionKeys, no epsilon is applied here.
	 */
	private static SectionRange querySectionRange(AABB query) {
		if (query == null || !Double.isFinite(query.minX) || !Double.isFinite(query.minY)
				|| !Double.isFinite(query.minZ) || !Double.isFinite(query.maxX)
				|| !Double.isFinite(query.maxY) || !Double.isFinite(query.maxZ)) return null;
		int minX = net.minecraft.core.SectionPos.blockToSectionCoord((int) Math.floor(query.minX));
		int minY = net.minecraft.core.SectionPos.blockToSectionCoord((int) Math.floor(query.minY));
		int minZ = net.minecraft.core.SectionPos.blockToSectionCoord((int) Math.floor(query.minZ));
		int maxX = net.minecraft.core.SectionPos.blockToSectionCoord((int) Math.floor(query.maxX));
		int maxY = net.minecraft.core.SectionPos.blockToSectionCoord((int) Math.floor(query.maxY));
		int maxZ = net.minecraft.core.SectionPos.blockToSectionCoord((int) Math.floor(query.maxZ));
		// Counts are computed in long so that saturated int casts of huge coordinates cannot
		// overflow. Each later check divides instead of multiplying, so the product is never
		// formed before it is known to be at most 4096.
		long countX = (long) maxX - minX + 1L;
		long countY = (long) maxY - minY + 1L;
		long countZ = (long) maxZ - minZ + 1L;
		// A box whose maximum section lies below its minimum section gives a count of 0 or less
		// and is rejected along with oversized ones.
		if (countX <= 0L || countY <= 0L || countZ <= 0L
				|| countX > MAX_QUERY_SECTIONS
				|| countY > MAX_QUERY_SECTIONS / countX
				|| countZ > MAX_QUERY_SECTIONS / (countX * countY)) return null;
		return new SectionRange(minX, minY, minZ, maxX, maxY, maxZ);
	}

	private record SectionRange(
			int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}

	/**
	 * Per axis, the gap is the distance to the nearer face when the point is outside and 0 when it
	 * is inside. Point (0,0,0) against a box spanning x 2..3, y -1..1, z 4..5 gives 2² + 0 + 4² =
	 * 20.
	 */
	private static double pointAabbDistanceSqr(Vec3 point, net.minecraft.world.phys.AABB box) {
		double dx = point.x < box.minX ? box.minX - point.x
				: point.x > box.maxX ? point.x - box.maxX : 0.0;
		double dy = point.y < box.minY ? box.minY - point.y
				: point.y > box.maxY ? point.y - box.maxY : 0.0;
		double dz = point.z < box.minZ ? box.minZ - point.z
				: point.z > box.maxZ ? point.z - box.maxZ : 0.0;
		return dx * dx + dy * dy + dz * dz;
	}

	private static TreeToolKind rigidCollisionKindForOwner(Object owner) {
		// Owners that can move always count as FELLED_TREE here. Whether a given handle yields a
		// candidate also depends on its role flags, checked in rigidCollisionKind.
		if (owner instanceof FallingBlockClusterEntity || owner instanceof MovingRigidOwner) {
			return TreeToolKind.FELLED_TREE;
		}
		if (owner instanceof ExternalOwner external) {
			if ("objanim:cut_stump".equals(external.providerId())) return TreeToolKind.CUT_STUMP;
			// Only the cut-stump and standing-tree provider ids map to a kind. Any other external
			// provider yields null, so its handles never carry a RigidCollisionCandidate.
			return "vrrw_trees_and_landscape:standing_tree".equals(external.providerId())
					? TreeToolKind.STANDING_TREE : null;
		}
		return null;
	}

	static final class LevelIndex {
		/**
		 * Maps SectionPos keys to every handle whose padded bounds touch that section. A handle
		 * appears once in each of its sectionKeys lists, and empty lists are removed from the map.
		 */
		final java.util.Map<Long, ArrayList<Handle>> sections = new java.util.HashMap<>();
		final IdentityHashMap<Object, Handle> internalByOwner = new IdentityHashMap<>();
		final java.util.Map<ExternalOwner, Handle> externalByOwner = new java.util.HashMap<>();
		/**
		 * Keyed by the chunk of the owner's anchor, not by its bounds. removeChunk uses this map
		 * to find what to drop.
		 */
		final java.util.Map<Long, java.util.Set<ExternalOwner>> externalOwnersByChunk =
				new java.util.HashMap<>();
		final java.util.Map<String, java.util.Set<ExternalOwner>> externalOwnersByProvider =
				new java.util.HashMap<>();
		/**
		 * Dense lane of moving-rigid handles. Each member's movingRigidIndex equals its position,
		 * which lets swap-removal run in constant time.
		 */
		final ArrayList<Handle> movingRigidHandles = new ArrayList<>(8);
		private boolean active = true;
		/**
		 * querySequence feeds the per-query dedup stamps. mutationRevision changes whenever
		 * membership or roles change and invalidates scan cursors.
		 */
		private long querySequence;
		private long mutationRevision = 1L;
		/**
		 * Volatile because MovementSnapshot.liveRevision reads it without holding this index's
		 * monitor.
		 */
		private volatile long movementRevision = 1L;
		// Fixed-size top-K scratch avoids retaining every visited felled-piece handle.
		private final Handle[] nearestTreeWorkHandles = new Handle[64];
		private final TreeWorkKind[] nearestTreeWorkKinds = new TreeWorkKind[64];
		private final double[] nearestTreeWorkDistances = new double[64];
		private final long[] nearestTreeWorkRanks = new long[64];

		synchronized boolean replaceInternal(Object owner, ObjCollisionInstance instance) {
			return replaceInternal(owner, instance, true, true, false, false, false);
		}

		synchronized boolean replaceInternal(
				Object owner,
				ObjCollisionInstance instance,
				boolean physical,
				boolean selectable) {
			return replaceInternal(
					owner, instance, physical, selectable, false, false, false);
		}

		synchronized boolean replaceInternal(
				Object owner,
				ObjCollisionInstance instance,
				boolean physical,
				boolean selectable,
				boolean tool,
				boolean pickup) {
			return replaceInternal(owner, instance, physical, selectable, tool, pickup, false);
		}

		/**
		 * Fast path: when the owner is already indexed and the new bounds map to exactly the same
		 * section keys, the handle is updated in place and keeps its generation and section lists.
		 * Otherwise the old handle is removed and a new one with a new generation is added. A null
		 * instance or all roles false just unregisters and returns false.
		 */
		synchronized boolean replaceInternal(
				Object owner,
				ObjCollisionInstance instance,
				boolean physical,
				boolean selectable,
				boolean tool,
				boolean pickup,
				boolean movingRigid) {
			if (!active || owner == null) return false;
			Handle existing = internalByOwner.get(owner);
			if (existing != null && instance != null && (physical || selectable || tool || pickup)
					&& sameSectionKeys(existing.sectionKeys, instance.worldBounds)) {
				// Captured before replaceInstance, because syncMovingRigidHandle may move the
				// handle into or out of the lane.
				boolean wasMovingRigid = existing.movingRigidIndex >= 0;
				// A settled falling cluster always bumps the mutation revision on update, so
				// tree-work and tool cursors never resume across its changes.
				boolean treeWorkEligibilityChanged = existing.tool != tool
						|| existing.pickup != pickup
						|| existing.movingRigid != movingRigid
						|| owner instanceof FallingBlockClusterEntity tree && tree.isSettled();
				existing.replaceInstance(
						instance, physical, selectable, tool, pickup, movingRigid);
				// The movement revision changes on every in-place update, so each prepared
				// MovementSnapshot taken before it is invalidated even when only the pose changed.
				touchMovementRevision();
				syncMovingRigidHandle(existing);
				boolean movingLaneChanged = wasMovingRigid != existing.movingRigidIndex >= 0;
				if (treeWorkEligibilityChanged || movingLaneChanged) touchMutationRevision();
				return true;
			}
			// removeHandle accepts null, so an owner that was never indexed simply falls through
			// to the add.
			removeHandle(internalByOwner.remove(owner));
			return instance != null && (physical || selectable || tool || pickup)
					&& addInternalLocked(
							owner, instance, physical, selectable, tool, pickup, movingRigid);
		}

		synchronized boolean addInternal(Object owner, ObjCollisionInstance instance) {
			return active && owner != null && instance != null && addInternalLocked(
					owner, instance, true, true, false, false, false);
		}

		/**
		 * Returns false without registering when sectionKeys rejects the bounds (non-finite,
		 * inverted or wider than 4096 sections). Any earlier handle for the owner is already gone
		 * at that point.
		 */
		private boolean addInternalLocked(
				Object owner,
				ObjCollisionInstance instance,
				boolean physical,
				boolean selectable,
				boolean tool,
				boolean pickup,
				boolean movingRigid) {
			long[] keys = sectionKeys(instance.worldBounds);
			if (keys == null) return false;
			Handle handle = new Handle(
					owner, instance, keys, physical, selectable, tool, pickup);
			// movingRigid is not a constructor argument, so it must be set before
			// syncMovingRigidHandle reads it.
			handle.movingRigid = movingRigid;
			addSections(handle);
			internalByOwner.put(owner, handle);
			syncMovingRigidHandle(handle);
			touchMovementRevision();
			touchMutationRevision();
			return true;
		}

		synchronized boolean replaceExternal(
				ExternalOwner owner,
				ObjCollisionInstance instance,
				boolean physical,
				boolean selectable) {
			return replaceExternal(owner, instance, physical, selectable, false);
		}

		/**
		 * Unlike the internal path there is no in-place update: each accepted call removes and
		 * re-adds, so the external generation changes on every re-registration.
		 */
		synchronized boolean replaceExternal(
				ExternalOwner owner,
				ObjCollisionInstance instance,
				boolean physical,
				boolean selectable,
				boolean tool) {
			if (!active || owner == null) return false;
			removeExternalLocked(owner);
			return instance != null && (physical || selectable || tool)
					&& addExternalLocked(owner, instance, physical, selectable, tool);
		}

		synchronized boolean addExternal(
				ExternalOwner owner,
				ObjCollisionInstance instance,
				boolean physical,
				boolean selectable) {
			return active && owner != null && instance != null && (physical || selectable)
					&& addExternalLocked(owner, instance, physical, selectable, false);
		}

		synchronized boolean addExternal(
				ExternalOwner owner,
				ObjCollisionInstance instance,
				boolean physical,
				boolean selectable,
				boolean tool) {
			return active && owner != null && instance != null
					&& (physical || selectable || tool)
					&& addExternalLocked(owner, instance, physical, selectable, tool);
		}

		/**
		 * Roles change in place and the section lists stay as they are. Clearing every role
		 * unregisters instead.
		 */
		synchronized boolean reconfigureExternalRoles(
				ExternalOwner owner,
				boolean physical,
				boolean selectable,
				boolean tool) {
			if (!active || owner == null) return false;
			Handle handle = externalByOwner.get(owner);
			if (handle == null) return false;
			if (!physical && !selectable && !tool) {
				removeExternalLocked(owner);
				return false;
			}
			handle.setRoles(physical, selectable, tool);
			touchMovementRevision();
			touchMutationRevision();
			return true;
		}

		synchronized int reconfigureExternalProviderRoles(
				String providerId,
				boolean physical,
				boolean selectable,
				boolean tool) {
			if (!active || providerId == null) return 0;
			java.util.Set<ExternalOwner> owners = externalOwnersByProvider.get(providerId);
			if (owners == null || owners.isEmpty()) return 0;
			// The size is read before removeExternalProvider discards the set, so the return value
			// is the number of owners removed.
			if (!physical && !selectable && !tool) {
				int removed = owners.size();
				removeExternalProvider(providerId);
				return removed;
			}
			int changed = 0;
			for (ExternalOwner owner : owners) {
				Handle handle = externalByOwner.get(owner);
				if (handle == null) continue;
				handle.setRoles(physical, selectable, tool);
				// Revisions are bumped once per changed owner, not once per call.
				touchMovementRevision();
				touchMutationRevision();
				changed++;
			}
			return changed;
		}

		/**
		 * Files the handle in the section map, the owner map, the chunk-of-anchor set and the
		 * provider set. removeExternalLocked undoes all four.
		 */
		private boolean addExternalLocked(
				ExternalOwner owner,
				ObjCollisionInstance instance,
				boolean physical,
				boolean selectable,
				boolean tool) {
			long[] keys = sectionKeys(instance.worldBounds);
			if (keys == null) return false;
			Handle handle = new Handle(
					owner, instance, keys, physical, selectable, tool, false);
			addSections(handle);
			externalByOwner.put(owner, handle);
			// blockToSectionCoord is a shift by 4, which matches chunk coordinates on X and Z. An
			// anchor at x = -1 lands in chunk -1, not chunk 0.
			long chunk = ChunkPos.asLong(
					net.minecraft.core.SectionPos.blockToSectionCoord(owner.anchor().getX()),
					net.minecraft.core.SectionPos.blockToSectionCoord(owner.anchor().getZ()));
			externalOwnersByChunk.computeIfAbsent(
					chunk, ignored -> new java.util.HashSet<>()).add(owner);
			externalOwnersByProvider.computeIfAbsent(
					owner.providerId(), ignored -> new java.util.HashSet<>()).add(owner);
			touchMovementRevision();
			touchMutationRevision();
			return true;
		}

		private void addSections(Handle handle) {
			for (long key : handle.sectionKeys) {
				// Lists start small because most sections hold only a few handles.
				sections.computeIfAbsent(key, ignored -> new ArrayList<>(2)).add(handle);
			}
		}

		synchronized void removeInternal(Object owner) {
			if (!active) return;
			removeHandle(internalByOwner.remove(owner));
		}

		synchronized void removeExternal(ExternalOwner owner) {
			if (!active) return;
			removeExternalLocked(owner);
		}

		/**
		 * Drops the chunk and provider sets once they become empty, so both maps only hold
		 * non-empty sets.
		 */
		private void removeExternalLocked(ExternalOwner owner) {
			Handle handle = externalByOwner.remove(owner);
			if (handle == null) return;
			removeHandle(handle);
			long chunk = ChunkPos.asLong(
					net.minecraft.core.SectionPos.blockToSectionCoord(owner.anchor().getX()),
					net.minecraft.core.SectionPos.blockToSectionCoord(owner.anchor().getZ()));
			java.util.Set<ExternalOwner> owners = externalOwnersByChunk.get(chunk);
			if (owners != null) {
				owners.remove(owner);
				if (owners.isEmpty()) externalOwnersByChunk.remove(chunk);
			}
			java.util.Set<ExternalOwner> providerOwners =
					externalOwnersByProvider.get(owner.providerId());
			if (providerOwners != null) {
				providerOwners.remove(owner);
				if (providerOwners.isEmpty()) externalOwnersByProvider.remove(owner.providerId());
			}
		}

		/**
		 * The chunk's set is removed first, so handles are dropped through removeHandle and the
		 * provider cleanup is repeated here, rather than calling removeExternalLocked, which would
		 * look the chunk up again.
		 */
		synchronized void removeChunk(long chunk) {
			if (!active) return;
			java.util.Set<ExternalOwner> owners = externalOwnersByChunk.remove(chunk);
			if (owners == null || owners.isEmpty()) return;
			for (ExternalOwner owner : owners) {
				removeHandle(externalByOwner.remove(owner));
				java.util.Set<ExternalOwner> providerOwners =
						externalOwnersByProvider.get(owner.providerId());
				if (providerOwners != null) {
					providerOwners.remove(owner);
					if (providerOwners.isEmpty()) {
						externalOwnersByProvider.remove(owner.providerId());
					}
				}
			}
		}

		/**
		 * The provider set is removed before the loop and iterated as an array copy.
		 * removeExternalLocked still clears each owner's handle and chunk membership.
		 */
		synchronized void removeExternalProvider(String providerId) {
			if (!active || providerId == null) return;
			java.util.Set<ExternalOwner> matching =
					externalOwnersByProvider.remove(providerId);
			if (matching == null || matching.isEmpty()) return;
			for (ExternalOwner owner : matching.toArray(ExternalOwner[]::new)) {
				removeExternalLocked(owner);
			}
		}

		synchronized boolean isInternalRegistered(Object owner) {
			return active && internalByOwner.containsKey(owner);
		}

		/**
		 * With physicalOnly, an owner registered only for selection or tool use reports false.
		 */
		synchronized boolean isExternalRegistered(
				ExternalOwner owner, boolean physicalOnly) {
			if (!active) return false;
			Handle handle = externalByOwner.get(owner);
			return handle != null && (!physicalOnly || handle.physical);
		}

		synchronized boolean isExternalToolRegistered(ExternalOwner owner) {
			if (!active) return false;
			Handle handle = externalByOwner.get(owner);
			return handle != null && handle.tool;
		}

		/**
		 * A closed index reports 0, the same value as "no index", which no live revision ever
		 * takes because the touch methods skip 0.
		 */
		synchronized long treeWorkMutationRevision() {
			return active ? mutationRevision : 0L;
		}

		synchronized ObjCollisionInstance externalInstance(ExternalOwner owner) {
			if (!active) return null;
			Handle handle = externalByOwner.get(owner);
			return handle == null ? null : handle.instance;
		}

		synchronized long externalGeneration(ExternalOwner owner) {
			if (!active) return 0L;
			Handle handle = externalByOwner.get(owner);
			return handle == null ? 0L : handle.generation;
		}

		/**
		 * Bumping both revisions invalidates every snapshot and cursor taken earlier. active =
		 * false turns every later mutation and query on this object into a no-op or a failure
		 * result.
		 */
		synchronized void close() {
			active = false;
			sections.clear();
			internalByOwner.clear();
			externalByOwner.clear();
			externalOwnersByChunk.clear();
			externalOwnersByProvider.clear();
			movingRigidHandles.clear();
			querySequence = 0L;
			touchMovementRevision();
			touchMutationRevision();
		}

		/**
		 * Leaves the moving lane first, then removes the handle from each section list. Handle
		 * does not override equals, so ArrayList.remove matches by identity. Empty lists are
		 * removed.
		 */
		private void removeHandle(Handle handle) {
			if (handle == null) return;
			removeMovingRigidHandle(handle);
			for (long key : handle.sectionKeys) {
				ArrayList<Handle> handles = sections.get(key);
				if (handles == null) continue;
				handles.remove(handle);
				if (handles.isEmpty()) sections.remove(key);
			}
			touchMovementRevision();
			touchMutationRevision();
		}

		/**
		 * Membership requires an instance, a physical or tool role, and a moving owner. It returns
		 * early when membership already matches, so repeated syncs never add a handle twice.
		 */
		private void syncMovingRigidHandle(Handle handle) {
			boolean moving = handle != null
					&& handle.instance != null
					&& (handle.physical || handle.tool)
					&& isMovingRigidOwner(handle);
			if (moving == (handle != null && handle.movingRigidIndex >= 0)) return;
			if (!moving) {
				removeMovingRigidHandle(handle);
				return;
			}
			// The index is assigned before the append, so it equals the position the handle takes
			// in the list.
			handle.movingRigidIndex = movingRigidHandles.size();
			movingRigidHandles.add(handle);
		}

		/**
		 * Swap-remove. For a lane [A, B, C], removing A takes C off the end, stores it at 0 and
		 * sets C's index to 0. Removing the last element needs no swap.
		 */
		private void removeMovingRigidHandle(Handle handle) {
			if (handle == null || handle.movingRigidIndex < 0) return;
			int removedIndex = handle.movingRigidIndex;
			int lastIndex = movingRigidHandles.size() - 1;
			Handle moved = movingRigidHandles.remove(lastIndex);
			if (removedIndex < lastIndex) {
				movingRigidHandles.set(removedIndex, moved);
				moved.movingRigidIndex = removedIndex;
			}
			handle.movingRigidIndex = -1;
		}

		/**
		 * A MovingRigidOwner is asked for poseMutable() each time its handle is synced. Other
		 * owners need the stored movingRigid flag and must be falling clusters.
		 */
		private static boolean isMovingRigidOwner(Handle handle) {
			if (handle == null) return false;
			if (handle.owner instanceof MovingRigidOwner fixture) {
				return fixture.poseMutable();
			}
			return handle.movingRigid
					&& handle.owner instanceof FallingBlockClusterEntity;
		}

		private void touchMutationRevision() {
			mutationRevision += 1L;
			// Wrapping past Long.MAX_VALUE skips 0, keeping 0 free to mean "no index" or a fresh
			// cursor.
			if (mutationRevision == 0L) mutationRevision = 1L;
		}

		private void touchMovementRevision() {
			movementRevision += 1L;
			if (movementRevision == 0L) movementRevision = 1L;
		}

		/**
		 * Walks every section in range and uses query stamps so a handle spanning several sections
		 * is copied once. The snapshot is stamped with this index and movementRevision only at the
		 * end, so a partial copy is never marked prepared.
		 */
		synchronized int prepareMovementSnapshot(Level level, AABB query, MovementSnapshot output) {
			if (!active || output == null) return -1;
			SectionRange range = querySectionRange(query);
			if (range == null) return -1;
			long queryStamp = nextQueryStamp();
			for (int sx = range.minX; sx <= range.maxX; sx++) {
				for (int sy = range.minY; sy <= range.maxY; sy++) {
					for (int sz = range.minZ; sz <= range.maxZ; sz++) {
						ArrayList<Handle> handles =
								sections.get(net.minecraft.core.SectionPos.asLong(sx, sy, sz));
						if (handles == null) continue;
						for (int index = 0, size = handles.size(); index < size; index++) {
							Handle handle = handles.get(index);
							if (handle.lastQueryStamp == queryStamp) continue;
							handle.lastQueryStamp = queryStamp;
							if (!handle.physical || handle.instance == null) continue;
							if (!handle.instance.worldBounds.intersects(query)) continue;
							// All-or-nothing: when more physical instances intersect than the
							// snapshot holds, it is cleared and -1 is returned instead of keeping
							// a partial set.
							if (output.count >= output.instances.length) {
								output.clear();
								return -1;
							}
							int target = output.count++;
							output.owners[target] = handle.owner;
							output.instances[target] = handle.instance;
							output.generations[target] = handle.generation;
							output.ownershipFilterSignatures[target] =
									handle.instance.ownershipFilterSignature();
						}
					}
				}
			}
			if (output.count == 0) {
				output.clear();
				return 0;
			}
			output.level = level;
			output.index = this;
			output.revision = movementRevision;
			output.prepared = true;
			return 1;
		}

		/**
		 * Besides the revision, each frozen owner must still map to a physical handle with the
		 * same generation, the same instance object and the same ownership signature.
		 */
		synchronized boolean movementSnapshotStillValid(MovementSnapshot snapshot) {
			if (!active || snapshot == null || snapshot.index != this
					|| snapshot.revision != movementRevision || !snapshot.prepared) return false;
			for (int index = 0; index < snapshot.count; index++) {
				Object owner = snapshot.owners[index];
				Handle handle = owner instanceof ExternalOwner external
						? externalByOwner.get(external)
						: internalByOwner.get(owner);
				if (handle == null || !handle.physical
						|| handle.generation != snapshot.generations[index]
						|| handle.instance != snapshot.instances[index]
						|| handle.instance.ownershipFilterSignature()
								!= snapshot.ownershipFilterSignatures[index]) return false;
			}
			return true;
		}

		/**
		 * Unpaged: appends every matching instance once. Output is cleared only when the query
		 * range is rejected.
		 */
		synchronized void collect(AABB query, List<ObjCollisionInstance> output, boolean physical) {
			if (!active) return;
			SectionRange range = querySectionRange(query);
			if (range == null) {
				output.clear();
				return;
			}
			long queryStamp = nextQueryStamp();
			for (int sx = range.minX; sx <= range.maxX; sx++) {
				for (int sy = range.minY; sy <= range.maxY; sy++) {
					for (int sz = range.minZ; sz <= range.maxZ; sz++) {
						ArrayList<Handle> handles = sections.get(net.minecraft.core.SectionPos.asLong(sx, sy, sz));
						if (handles == null) continue;
						for (int i = 0, size = handles.size(); i < size; i++) {
							Handle handle = handles.get(i);
							// A handle filed in several sections of this range is skipped after
							// the first section that reaches it in this query.
							if (handle.lastQueryStamp == queryStamp) continue;
							handle.lastQueryStamp = queryStamp;
							if ((physical ? handle.physical : handle.selectable)
									&& handle.instance.worldBounds.intersects(query)) {
								output.add(handle.instance);
							}
						}
					}
				}
			}
		}

		synchronized void collectFelledTreeToolOwners(
				AABB query, List<FallingBlockClusterEntity> output) {
			if (!active) return;
			SectionRange range = querySectionRange(query);
			if (range == null) { output.clear(); return; }
			long queryStamp = nextQueryStamp();
			for (int sx = range.minX; sx <= range.maxX; sx++) {
				for (int sy = range.minY; sy <= range.maxY; sy++) {
					for (int sz = range.minZ; sz <= range.maxZ; sz++) {
						ArrayList<Handle> handles =
								sections.get(net.minecraft.core.SectionPos.asLong(sx, sy, sz));
						if (handles == null) continue;
						for (int index = 0, size = handles.size(); index < size; index++) {
							Handle handle = handles.get(index);
							if (handle.lastQueryStamp == queryStamp) continue;
							handle.lastQueryStamp = queryStamp;
							if (handle.tool && handle.instance.worldBounds.intersects(query)
									&& handle.owner instanceof FallingBlockClusterEntity tree
									&& tree.isSettled()) {
								output.add(tree);
							}
						}
					}
				}
			}
		}

		/**
		 * All-or-nothing: the size check counts anything already in output. Exceeding maximum
		 * clears the list and returns false. A rejected range also clears the list and returns
		 * false.
		 */
		synchronized boolean collectTreeWorkCandidates(
				AABB query, int maximum, List<TreeWorkCandidate> output) {
			if (!active || maximum <= 0 || maximum > 64) return false;
			SectionRange range = querySectionRange(query);
			if (range == null) { output.clear(); return false; }
			long queryStamp = nextQueryStamp();
			for (int sx = range.minX; sx <= range.maxX; sx++) {
				for (int sy = range.minY; sy <= range.maxY; sy++) {
					for (int sz = range.minZ; sz <= range.maxZ; sz++) {
						ArrayList<Handle> handles =
								sections.get(net.minecraft.core.SectionPos.asLong(sx, sy, sz));
						if (handles == null) continue;
						for (int index = 0, size = handles.size(); index < size; index++) {
							Handle handle = handles.get(index);
							if (handle.lastQueryStamp == queryStamp) continue;
							handle.lastQueryStamp = queryStamp;
							if (handle.instance == null || !handle.instance.worldBounds.intersects(query)) {
								continue;
							}
							TreeWorkKind kind = null;
							// A pickup handle on a settled cluster is reported as PORTABLE_PIECE
							// even when it also has the tool role.
							if (handle.pickup && handle.owner instanceof FallingBlockClusterEntity tree
									&& tree.isSettled()) {
								kind = TreeWorkKind.PORTABLE_PIECE;
							} else if (handle.tool) {
								TreeToolKind toolKind = treeToolKind(handle);
								if (toolKind == TreeToolKind.STANDING_TREE) {
									kind = TreeWorkKind.STANDING_TREE;
								} else if (toolKind == TreeToolKind.FELLED_TREE) {
									kind = TreeWorkKind.FELLED_TREE;
								} else if (toolKind == TreeToolKind.CUT_STUMP) {
									kind = TreeWorkKind.CUT_STUMP;
								}
							}
							if (kind == null) continue;
							if (output.size() >= maximum) {
								output.clear();
								return false;
							}
							output.add(new TreeWorkCandidate(kind, handle.owner, handle.instance));
						}
					}
				}
			}
			return true;
		}

		/**
		 * Paged scan over sections in x-major, then y, then z order. Per-query stamps would not
		 * survive between calls, so each handle is instead counted only in its canonical section.
		 * Empty sections also cost one visit, which keeps the work per call bounded.
		 */
		synchronized RigidCollisionCandidatePage collectRigidCollisionCandidates(
				AABB query,
				FallingBlockClusterEntity excludedOwner,
				int maximumCandidates,
				int visitLimit,
				RigidCollisionScanCursor suppliedCursor,
				List<RigidCollisionCandidate> output) {
			RigidCollisionScanCursor cursor = suppliedCursor == null
					? RigidCollisionScanCursor.start() : suppliedCursor;
			output.clear();
			if (!active || maximumCandidates <= 0 || maximumCandidates > 64 || visitLimit <= 0) {
				return new RigidCollisionCandidatePage(false, 0, cursor, false);
			}
			SectionRange range = querySectionRange(query);
			if (range == null) {
				return new RigidCollisionCandidatePage(false, 0, cursor, false);
			}
			int countY = range.maxY - range.minY + 1;
			int countZ = range.maxZ - range.minZ + 1;
			int sectionCount = (range.maxX - range.minX + 1) * countY * countZ;
			// Resumes only when the cursor carries the current revision and a non-zero offset. A
			// zero-offset cursor or a revision-0 start cursor just begins a fresh scan.
			boolean continuing = cursor.indexRevision() == mutationRevision
					&& (cursor.sectionOffset() > 0 || cursor.handleOffset() > 0);
			boolean restarted = cursor.indexRevision() != 0L
					&& cursor.indexRevision() != mutationRevision;
			int sectionOffset = continuing ? cursor.sectionOffset() : 0;
			int handleOffset = continuing ? cursor.handleOffset() : 0;
			// A completed page's cursor has sectionOffset equal to sectionCount, so passing it
			// back starts over and reports restarted.
			if (sectionOffset < 0 || sectionOffset >= sectionCount || handleOffset < 0) {
				sectionOffset = 0;
				handleOffset = 0;
				restarted = true;
			}
			int visits = 0;
			for (int ordinal = sectionOffset; ordinal < sectionCount; ordinal++) {
				// Decodes the ordinal. With countY = 3 and countZ = 4, ordinal 17 gives sx = minX
				// + 1, remainder 5, sy = minY + 1 and sz = minZ + 1.
				int sx = range.minX + ordinal / (countY * countZ);
				int remainder = ordinal % (countY * countZ);
				int sy = range.minY + remainder / countZ;
				int sz = range.minZ + remainder % countZ;
				ArrayList<Handle> handles =
						sections.get(net.minecraft.core.SectionPos.asLong(sx, sy, sz));
				if (handles == null) {
					if (visits >= visitLimit) {
						return rigidCollisionContinuation(
								false, visits, ordinal, 0, restarted);
					}
					visits++;
					handleOffset = 0;
					continue;
				}
				// Only the first section of a resumed page starts mid-list, clamped to the current
				// list size.
				int start = ordinal == sectionOffset ? Math.min(handleOffset, handles.size()) : 0;
				for (int index = start, size = handles.size(); index < size; index++) {
					if (visits >= visitLimit) {
						return rigidCollisionContinuation(
								false, visits, ordinal, index, restarted);
					}
					visits++;
					Handle handle = handles.get(index);
					if (!isCanonicalTreeWorkSection(handle, range, sx, sy, sz)
							|| handle.instance == null
							|| !handle.instance.worldBounds.intersects(query)) continue;
					// Handles in the moving-rigid lane are skipped here because
					// collectMovingRigidCollisionCandidates reports them.
					if (handle.movingRigidIndex >= 0) continue;
					TreeToolKind kind = rigidCollisionKind(handle, excludedOwner);
					if (kind == null) continue;
					output.add(handle.rigidCollisionCandidate);
					// Reaching the maximum returns incomplete with the cursor on the next handle,
					// even if nothing else would match.
					if (output.size() >= maximumCandidates) {
						return rigidCollisionContinuation(
								false, visits, ordinal, index + 1, restarted);
					}
				}
				handleOffset = 0;
			}
			// The completion cursor records sectionCount as its offset, marking the range as
			// exhausted at this revision.
			return new RigidCollisionCandidatePage(
					true,
					visits,
					new RigidCollisionScanCursor(mutationRevision, sectionCount, 0),
					restarted);
		}

		private RigidCollisionCandidatePage rigidCollisionContinuation(
				boolean complete,
				int visits,
				int sectionOffset,
				int handleOffset,
				boolean restarted) {
			return new RigidCollisionCandidatePage(
					complete,
					visits,
					new RigidCollisionScanCursor(mutationRevision, sectionOffset, handleOffset),
					restarted);
		}

		/**
		 * Scans the whole moving lane in one call without a cursor. Running out of budget or
		 * exceeding maximum clears output and reports incomplete, so callers never act on a
		 * partial list.
		 */
		synchronized MovingRigidCollisionPage collectMovingRigidCollisionCandidates(
				AABB query,
				FallingBlockClusterEntity excludedOwner,
				int maximumCandidates,
				int visitLimit,
				List<RigidCollisionCandidate> output) {
			output.clear();
			if (!active || query == null || maximumCandidates <= 0
					|| maximumCandidates > 64 || visitLimit <= 0) {
				return new MovingRigidCollisionPage(false, 0);
			}
			int visits = 0;
			for (int index = 0, size = movingRigidHandles.size(); index < size; index++) {
				if (visits >= visitLimit) {
					output.clear();
					return new MovingRigidCollisionPage(false, visits);
				}
				visits++;
				Handle handle = movingRigidHandles.get(index);
				// A handle whose stored index disagrees with its position is skipped, so only
				// entries that match the lane's index bookkeeping are reported.
				if (handle == null
						|| handle.movingRigidIndex != index
						|| handle.instance == null
						|| !handle.instance.worldBounds.intersects(query)) continue;
				TreeToolKind kind = rigidCollisionKind(handle, excludedOwner);
				if (kind == null) continue;
				if (output.size() >= maximumCandidates) {
					output.clear();
					return new MovingRigidCollisionPage(false, visits);
				}
				output.add(handle.rigidCollisionCandidate);
			}
			return new MovingRigidCollisionPage(true, visits);
		}

		private static TreeToolKind rigidCollisionKind(
				Handle handle, FallingBlockClusterEntity excludedOwner) {
			// Requires a physical or tool role. A falling cluster is skipped when it is the
			// excluded one or has been removed.
			if (handle == null || (!handle.physical && !handle.tool)) return null;
			if (handle.owner instanceof FallingBlockClusterEntity tree) {
				return tree == excludedOwner || tree.isRemoved()
						? null : TreeToolKind.FELLED_TREE;
			}
			return rigidCollisionKindForOwner(handle.owner);
		}

		/**
		 * Keeps a top-K in the scratch arrays while scanning sections in paged order. The slot
		 * with the largest distance, then the largest unsigned rank, is the one evicted. On a
		 * resumed page, the previous page's output is re-validated into the scratch first. When
		 * the budget runs out, the partial top-K is written to output and a cursor is returned.
		 */
		synchronized TreeWorkCandidateQuery collectNearestTreeWorkCandidates(
				AABB query,
				Vec3 from,
				int maximum,
				boolean portableOnly,
				boolean rotatingWindow,
				TreeWorkScanCursor suppliedCursor,
				int visitLimit,
				List<TreeWorkCandidate> output) {
			TreeWorkScanCursor cursor = suppliedCursor == null
					? TreeWorkScanCursor.start(0L) : suppliedCursor;
			if (!active || maximum <= 0 || maximum > 64) {
				return invalidTreeWorkQuery(cursor);
			}
			SectionRange range = querySectionRange(query);
			if (range == null) {
				output.clear();
				return invalidTreeWorkQuery(cursor);
			}
			int countY = range.maxY - range.minY + 1;
			int countZ = range.maxZ - range.minZ + 1;
			int sectionCount = (range.maxX - range.minX + 1) * countY * countZ;
			boolean continuing = cursor.indexRevision() == mutationRevision
					&& (cursor.sectionOffset() > 0 || cursor.handleOffset() > 0);
			boolean restarted = cursor.indexRevision() != 0L
					&& cursor.indexRevision() != mutationRevision;
			int sectionOffset = continuing ? cursor.sectionOffset() : 0;
			int handleOffset = continuing ? cursor.handleOffset() : 0;
			if (sectionOffset < 0 || sectionOffset >= sectionCount || handleOffset < 0) {
				sectionOffset = 0;
				handleOffset = 0;
				continuing = false;
				restarted = true;
			}
			// A fresh scan must not inherit results, so output is emptied before seeding. Seeding
			// then keeps nothing.
			if (!continuing) output.clear();
			int kept = seedNearestTreeWorkScratch(
					output,
					query,
					from,
					maximum,
					portableOnly,
					rotatingWindow,
					cursor.rankCursor());
			int visits = 0;
			// truncated carries over only on a resumed page. A fresh scan starts untruncated.
			boolean truncated = continuing && cursor.truncated();
			for (int ordinal = sectionOffset; ordinal < sectionCount; ordinal++) {
				int sx = range.minX + ordinal / (countY * countZ);
				int remainder = ordinal % (countY * countZ);
				int sy = range.minY + remainder / countZ;
				int sz = range.minZ + remainder % countZ;
				ArrayList<Handle> handles =
						sections.get(net.minecraft.core.SectionPos.asLong(sx, sy, sz));
				if (handles == null) {
					if (visits >= visitLimit) {
						publishNearestTreeWorkScratch(kept, output);
						clearNearestTreeWorkScratch(kept);
						TreeWorkScanCursor next = new TreeWorkScanCursor(
								mutationRevision, ordinal, 0, cursor.rankCursor(), truncated);
						return new TreeWorkCandidateQuery(
								false, truncated, visits, cursor.rankCursor(), next, restarted);
					}
					visits++;
					handleOffset = 0;
					continue;
				}
				int start = ordinal == sectionOffset ? Math.min(handleOffset, handles.size()) : 0;
				for (int index = start, size = handles.size(); index < size; index++) {
					if (visits >= visitLimit) {
						publishNearestTreeWorkScratch(kept, output);
						clearNearestTreeWorkScratch(kept);
						TreeWorkScanCursor next = new TreeWorkScanCursor(
								mutationRevision, ordinal, index, cursor.rankCursor(), truncated);
						return new TreeWorkCandidateQuery(
								false, truncated, visits, cursor.rankCursor(), next, restarted);
					}
					visits++;
					Handle handle = handles.get(index);
					// Window mode drops handles whose generation is below the rank cursor, using
					// an unsigned comparison. Canonical-section filtering keeps a multi-section
					// handle from entering the top-K twice across pages.
					if (!isCanonicalTreeWorkSection(handle, range, sx, sy, sz)
							|| rotatingWindow
									&& Long.compareUnsigned(handle.generation, cursor.rankCursor()) < 0
							|| handle.instance == null
							|| !handle.instance.worldBounds.intersects(query)) {
						continue;
					}
					TreeWorkKind kind = treeWorkKind(handle);
					if (kind == null || (portableOnly && kind != TreeWorkKind.PORTABLE_PIECE)) {
						continue;
					}
					// Window mode forces distance 0, so ordering falls to rank, which is the
					// generation offset from the cursor.
					double distance = rotatingWindow
							? 0.0 : pointAabbDistanceSqr(from, handle.instance.worldBounds);
					// Nearest mode passes rank cursor 0, so rank equals the generation. In window
					// mode, handles below the cursor were filtered out above, so the unsigned
					// difference does not wrap.
					long rank = handle.generation - cursor.rankCursor();
					int slot;
					if (kept < maximum) {
						slot = kept++;
					} else {
						// Set as soon as a candidate arrives while the top-K is full, even if that
						// candidate is then rejected, because some eligible handle is now missing
						// from the results.
						truncated = true;
						slot = worstNearestTreeWorkSlot(kept);
						double worst = nearestTreeWorkDistances[slot];
						// A candidate replaces the worst slot only when strictly closer, or
						// equally close with a smaller rank.
						if (distance > worst || distance == worst
								&& Long.compareUnsigned(rank, nearestTreeWorkRanks[slot]) >= 0) {
							continue;
						}
					}
					nearestTreeWorkHandles[slot] = handle;
					nearestTreeWorkKinds[slot] = kind;
					nearestTreeWorkDistances[slot] = distance;
					nearestTreeWorkRanks[slot] = rank;
				}
				handleOffset = 0;
			}
			publishNearestTreeWorkScratch(kept, output);
			long nextCursor = cursor.rankCursor();
			// With maximum 2, rank cursor 0 and eligible generations 5, 9 and 12, generations 5
			// and 9 are kept and the scan is truncated, so nextCursor is 10. The next window then
			// returns only 12 and keeps cursor 10.
			if (truncated && kept > 0) {
				int last = worstNearestTreeWorkSlot(kept);
				nextCursor = nearestTreeWorkHandles[last].generation + 1L;
			}
			clearNearestTreeWorkScratch(kept);
			return new TreeWorkCandidateQuery(
					true,
					truncated,
					visits,
					nextCursor,
					TreeWorkScanCursor.start(nextCursor),
					restarted);
		}

		/**
		 * Looks each earlier candidate up again by owner, drops those that are gone, changed kind,
		 * left the query or fell below the cursor, and recomputes distance and rank. Output is
		 * then cleared because publish rewrites it.
		 */
		private int seedNearestTreeWorkScratch(
				List<TreeWorkCandidate> output,
				AABB query,
				Vec3 from,
				int maximum,
				boolean portableOnly,
				boolean rotatingWindow,
				long rankCursor) {
			if (output.isEmpty()) return 0;
			int kept = 0;
			for (TreeWorkCandidate candidate : output) {
				if (kept >= maximum || candidate == null) break;
				Handle handle = handleForTreeWorkCandidate(candidate.owner());
				if (handle == null || handle.instance == null
						|| !handle.instance.worldBounds.intersects(query)) continue;
				TreeWorkKind kind = treeWorkKind(handle);
				if (kind != candidate.kind()
						|| portableOnly && kind != TreeWorkKind.PORTABLE_PIECE
						|| rotatingWindow
								&& Long.compareUnsigned(handle.generation, rankCursor) < 0) {
					continue;
				}
				nearestTreeWorkHandles[kept] = handle;
				nearestTreeWorkKinds[kept] = kind;
				nearestTreeWorkDistances[kept] = rotatingWindow
						? 0.0 : pointAabbDistanceSqr(from, handle.instance.worldBounds);
				nearestTreeWorkRanks[kept] = handle.generation - rankCursor;
				kept++;
			}
			output.clear();
			return kept;
		}

		private Handle handleForTreeWorkCandidate(Object owner) {
			if (owner instanceof ExternalOwner external) return externalByOwner.get(external);
			return internalByOwner.get(owner);
		}

		/**
		 * The canonical section is the handle's first padded section, clipped to the query range.
		 * Bounds minX 32.0 pads to 31.999999, which is section 1. With query minX section 2, the
		 * canonical X is 2. The epsilon matches sectionKeys, so the result always lies within the
		 * handle's own keys.
		 */
		private static boolean isCanonicalTreeWorkSection(
				Handle handle, SectionRange queryRange, int sx, int sy, int sz) {
			ObjCollisionInstance instance = handle.instance;
			if (instance == null || instance.worldBounds == null) return false;
			net.minecraft.world.phys.AABB bounds = instance.worldBounds;
			int firstX = Math.max(queryRange.minX, net.minecraft.core.SectionPos.blockToSectionCoord(
					(int) Math.floor(bounds.minX - 1.0e-6)));
			int firstY = Math.max(queryRange.minY, net.minecraft.core.SectionPos.blockToSectionCoord(
					(int) Math.floor(bounds.minY - 1.0e-6)));
			int firstZ = Math.max(queryRange.minZ, net.minecraft.core.SectionPos.blockToSectionCoord(
					(int) Math.floor(bounds.minZ - 1.0e-6)));
			return sx == firstX && sy == firstY && sz == firstZ;
		}

		/**
		 * Pickup on a settled cluster takes precedence. Otherwise only tool handles of a known
		 * tool kind qualify.
		 */
		private static TreeWorkKind treeWorkKind(Handle handle) {
			if (handle.pickup && handle.owner instanceof FallingBlockClusterEntity tree
					&& tree.isSettled()) return TreeWorkKind.PORTABLE_PIECE;
			if (!handle.tool) return null;
			TreeToolKind toolKind = treeToolKind(handle);
			if (toolKind == TreeToolKind.STANDING_TREE) return TreeWorkKind.STANDING_TREE;
			if (toolKind == TreeToolKind.FELLED_TREE) return TreeWorkKind.FELLED_TREE;
			return toolKind == TreeToolKind.CUT_STUMP ? TreeWorkKind.CUT_STUMP : null;
		}

		/**
		 * Linear scan over at most 64 slots. Ties on distance go to the larger unsigned rank,
		 * which is evicted first.
		 */
		private int worstNearestTreeWorkSlot(int count) {
			int worst = 0;
			for (int index = 1; index < count; index++) {
				if (nearestTreeWorkDistances[index] > nearestTreeWorkDistances[worst]
						|| nearestTreeWorkDistances[index] == nearestTreeWorkDistances[worst]
								&& Long.compareUnsigned(
										nearestTreeWorkRanks[index], nearestTreeWorkRanks[worst]) > 0) {
					worst = index;
				}
			}
			return worst;
		}

		/**
		 * Nulling the slots keeps the shared scratch from holding on to handles and owners between
		 * calls.
		 */
		private void clearNearestTreeWorkScratch(int count) {
			for (int index = 0; index < count; index++) {
				nearestTreeWorkHandles[index] = null;
				nearestTreeWorkKinds[index] = null;
				nearestTreeWorkDistances[index] = 0.0;
				nearestTreeWorkRanks[index] = 0L;
			}
		}

		/**
		 * Rebuilds output from slot order, which is not sorted by distance or rank.
		 */
		private void publishNearestTreeWorkScratch(
				int count, List<TreeWorkCandidate> output) {
			output.clear();
			for (int index = 0; index < count; index++) {
				Handle handle = nearestTreeWorkHandles[index];
				output.add(new TreeWorkCandidate(
						nearestTreeWorkKinds[index], handle.owner, handle.instance));
			}
		}

		/**
		 * A closed index reports true with nothing added. Appends cached candidates, clearing
		 * output and returning false past 32.
		 */
		synchronized boolean collectFelledTreePhysicalCandidates(
				AABB query,
				FallingBlockClusterEntity excludedOwner,
				List<FelledTreePhysicalCandidate> output) {
			if (!active) return true;
			SectionRange range = querySectionRange(query);
			if (range == null) { output.clear(); return false; }
			long queryStamp = nextQueryStamp();
			for (int sx = range.minX; sx <= range.maxX; sx++) {
				for (int sy = range.minY; sy <= range.maxY; sy++) {
					for (int sz = range.minZ; sz <= range.maxZ; sz++) {
						ArrayList<Handle> handles =
								sections.get(net.minecraft.core.SectionPos.asLong(sx, sy, sz));
						if (handles == null) continue;
						for (int index = 0, size = handles.size(); index < size; index++) {
							Handle handle = handles.get(index);
							if (handle.lastQueryStamp == queryStamp) continue;
							handle.lastQueryStamp = queryStamp;
							if (!(handle.physical || handle.tool)
									|| !handle.instance.worldBounds.intersects(query)
									|| !(handle.owner instanceof FallingBlockClusterEntity tree)
									|| tree == excludedOwner || tree.isRemoved()) continue;
							if (output.size() >= MAX_FELLED_PHYSICAL_CANDIDATES) {
								output.clear();
								return false;
							}
							output.add(handle.felledTreePhysicalCandidate);
						}
					}
				}
			}
			return true;
		}

		synchronized TreeToolRayQuery nearestTreeToolHit(Vec3 from, Vec3 to) {
			return nearestTreeToolHit(
					from, to, MAX_TREE_WORK_VISITS, MAX_TREE_TOOL_RAY_CANDIDATES);
		}

		synchronized TreeToolRayQuery nearestTreeToolHit(
				Vec3 from, Vec3 to, int maxHandleVisits, int maxBvhRays) {
			return nearestTreeToolHit(
					from,
					to,
					TreeToolScanCursor.start(),
					null,
					maxHandleVisits,
					maxBvhRays);
		}

		/**
		 * The segment's AABB is inflated slightly, so an axis-aligned ray whose box is flat still
		 * intersects bounds. Each candidate first gets a cheap ray-box entry test against bestT,
		 * and only survivors spend an exact BVH ray from the separate budget.
		 */
		synchronized TreeToolRayQuery nearestTreeToolHit(
				Vec3 from,
				Vec3 to,
				TreeToolScanCursor suppliedCursor,
				TreeToolRayHit previousBest,
				int maxHandleVisits,
				int maxBvhRays) {
			TreeToolScanCursor cursor = suppliedCursor == null
					? TreeToolScanCursor.start() : suppliedCursor;
			if (!active || from == null || to == null) {
				return new TreeToolRayQuery(true, null, 0, 0, TreeToolScanCursor.start(), false);
			}
			AABB query = new AABB(from, to).inflate(1.0e-7);
			SectionRange range = querySectionRange(query);
			if (range == null) {
				return new TreeToolRayQuery(false, null, 0, 0, cursor, false);
			}
			int countY = range.maxY - range.minY + 1;
			int countZ = range.maxZ - range.minZ + 1;
			int sectionCount = (range.maxX - range.minX + 1) * countY * countZ;
			boolean continuing = cursor.indexRevision() == mutationRevision
					&& (cursor.sectionOffset() > 0 || cursor.handleOffset() > 0);
			boolean restarted = cursor.indexRevision() != 0L
					&& cursor.indexRevision() != mutationRevision;
			int sectionOffset = continuing ? cursor.sectionOffset() : 0;
			int handleOffset = continuing ? cursor.handleOffset() : 0;
			if (sectionOffset < 0 || sectionOffset >= sectionCount || handleOffset < 0) {
				sectionOffset = 0;
				handleOffset = 0;
				continuing = false;
				restarted = true;
			}
			int handleVisits = 0;
			int bvhRays = 0;
			double dx = to.x - from.x;
			double dy = to.y - from.y;
			double dz = to.z - from.z;
			// previousBest is reused only when resuming the same revision. A restart discards it
			// along with the offsets.
			TreeToolRayHit best = continuing && !restarted ? previousBest : null;
			double bestT = best == null || best.hit() == null
					? Double.POSITIVE_INFINITY : best.hit().t();
			for (int ordinal = sectionOffset; ordinal < sectionCount; ordinal++) {
				int sx = range.minX + ordinal / (countY * countZ);
				int remainder = ordinal % (countY * countZ);
				int sy = range.minY + remainder / countZ;
				int sz = range.minZ + remainder % countZ;
				ArrayList<Handle> handles =
						sections.get(net.minecraft.core.SectionPos.asLong(sx, sy, sz));
				if (handles == null) {
					if (handleVisits >= maxHandleVisits) {
						return new TreeToolRayQuery(
								false,
								best,
								handleVisits,
								bvhRays,
								new TreeToolScanCursor(mutationRevision, ordinal, 0),
								restarted);
					}
					handleVisits++;
					handleOffset = 0;
					continue;
				}
				int start = ordinal == sectionOffset ? Math.min(handleOffset, handles.size()) : 0;
				for (int index = start, size = handles.size(); index < size; index++) {
					if (handleVisits >= maxHandleVisits) {
						return new TreeToolRayQuery(
								false,
								best,
								handleVisits,
								bvhRays,
								new TreeToolScanCursor(mutationRevision, ordinal, index),
								restarted);
					}
					handleVisits++;
					Handle handle = handles.get(index);
					if (!isCanonicalTreeWorkSection(handle, range, sx, sy, sz)) continue;
					TreeToolKind kind = treeToolKind(handle);
					if (kind == null || handle.instance == null
							|| !handle.instance.worldBounds.intersects(query)) continue;
					double aabbNear = ObjCollisionRaycaster.rayAabb(
							from.x, from.y, from.z, dx, dy, dz,
							handle.instance.worldBounds, 1.0);
					// Handles whose box entry point lies beyond the current best hit cannot
					// improve it, so they cost no BVH ray.
					if (!Double.isFinite(aabbNear) || aabbNear > bestT + 1.0e-10) continue;
					// Stopping here leaves the cursor on this handle, so the resumed call visits
					// and tests it again.
					if (bvhRays >= maxBvhRays) {
						return new TreeToolRayQuery(
								false,
								best,
								handleVisits,
								bvhRays,
								new TreeToolScanCursor(mutationRevision, ordinal, index),
								restarted);
					}
					bvhRays++;
					ObjCollisionRaycaster.Hit hit = ObjCollisionRaycaster.raycast(
							handle.instance, from, to, true);
					if (hit == null || hit.t() > bestT + 1.0e-10) continue;
					// Hits within 1e-10 of the best count as ties and are settled by
					// treeToolTieBefore.
					if (hit.t() < bestT - 1.0e-10
							|| best == null
							|| treeToolTieBefore(kind, handle.owner, best)) {
						bestT = hit.t();
						best = new TreeToolRayHit(
								kind, handle.owner, handle.instance, hit);
					}
				}
				handleOffset = 0;
			}
			return new TreeToolRayQuery(
					true, best, handleVisits, bvhRays, TreeToolScanCursor.start(), restarted);
		}

		/**
		 * Only tool handles qualify. A falling cluster counts only once settled, and external
		 * owners count only under the standing-tree or cut-stump provider ids.
		 */
		private static TreeToolKind treeToolKind(Handle handle) {
			if (handle == null || !handle.tool) return null;
			if (handle.owner instanceof FallingBlockClusterEntity tree) {
				return tree.isSettled() ? TreeToolKind.FELLED_TREE : null;
			}
			if (!(handle.owner instanceof ExternalOwner external)) return null;
			if ("vrrw_trees_and_landscape:standing_tree".equals(external.providerId())) {
				return TreeToolKind.STANDING_TREE;
			}
			return "objanim:cut_stump".equals(external.providerId())
					? TreeToolKind.CUT_STUMP : null;
		}

		/**
		 * Orders by kind ordinal first, then by a string key: the anchor's short string for
		 * external owners and the UUID string for clusters. Comparison is lexicographic, so anchor
		 * "10, 64, 5" sorts before "9, 64, 5".
		 */
		private static boolean treeToolTieBefore(
				TreeToolKind kind, Object owner, TreeToolRayHit current) {
			int kindOrder = Integer.compare(kind.ordinal(), current.kind().ordinal());
			if (kindOrder != 0) return kindOrder < 0;
			String candidateKey = owner instanceof ExternalOwner external
					? external.anchor().toShortString()
					: owner instanceof FallingBlockClusterEntity tree
							? tree.getUUID().toString() : "";
			Object currentOwner = current.owner();
			String currentKey = currentOwner instanceof ExternalOwner external
					? external.anchor().toShortString()
					: currentOwner instanceof FallingBlockClusterEntity tree
							? tree.getUUID().toString() : "";
			return candidateKey.compareTo(currentKey) < 0;
		}

		/**
		 * Uses the handle's cached candidate, which is non-null only for external owners with the
		 * tool role. Appends, without any maximum.
		 */
		synchronized void collectExternalToolCandidates(
				AABB query,
				String providerId,
				List<ExternalToolCandidate> output) {
			if (!active) return;
			SectionRange range = querySectionRange(query);
			if (range == null) { output.clear(); return; }
			long queryStamp = nextQueryStamp();
			for (int sx = range.minX; sx <= range.maxX; sx++) {
				for (int sy = range.minY; sy <= range.maxY; sy++) {
					for (int sz = range.minZ; sz <= range.maxZ; sz++) {
						ArrayList<Handle> handles =
								sections.get(net.minecraft.core.SectionPos.asLong(sx, sy, sz));
						if (handles == null) continue;
						for (int index = 0, size = handles.size(); index < size; index++) {
							Handle handle = handles.get(index);
							if (handle.lastQueryStamp == queryStamp) continue;
							handle.lastQueryStamp = queryStamp;
							ExternalToolCandidate candidate = handle.externalToolCandidate;
							if (candidate == null
									|| !providerId.equals(candidate.owner.providerId())
									|| !handle.instance.worldBounds.intersects(query)) continue;
							output.add(candidate);
						}
					}
				}
			}
		}

		/**
		 * Unbounded form. Integer.MAX_VALUE means no overflow, and the result flag is discarded.
		 */
		synchronized void collectExternalPhysicalInstances(
				AABB query, String providerId, List<ObjCollisionInstance> output) {
			collectExternalPhysicalInstancesBounded(
					query, providerId, Integer.MAX_VALUE, output);
		}

		synchronized boolean collectExternalPhysicalInstancesBounded(
				AABB query,
				String providerId,
				int maximum,
				List<ObjCollisionInstance> output) {
			return collectExternalPhysicalInstancesBounded(
					query, providerId, maximum, null, output);
		}

		/**
		 * An excludedOwner of null excludes nothing, since equals(null) is false. A closed index
		 * returns true without adding anything.
		 */
		synchronized boolean collectExternalPhysicalInstancesBounded(
				AABB query,
				String providerId,
				int maximum,
				ExternalOwner excludedOwner,
				List<ObjCollisionInstance> output) {
			if (!active) return true;
			SectionRange range = querySectionRange(query);
			if (range == null) { output.clear(); return false; }
			long queryStamp = nextQueryStamp();
			for (int sx = range.minX; sx <= range.maxX; sx++) {
				for (int sy = range.minY; sy <= range.maxY; sy++) {
					for (int sz = range.minZ; sz <= range.maxZ; sz++) {
						ArrayList<Handle> handles =
								sections.get(net.minecraft.core.SectionPos.asLong(sx, sy, sz));
						if (handles == null) continue;
						for (int index = 0, size = handles.size(); index < size; index++) {
							Handle handle = handles.get(index);
							if (handle.lastQueryStamp == queryStamp) continue;
							handle.lastQueryStamp = queryStamp;
							if (!handle.physical
									|| !(handle.owner instanceof ExternalOwner external)
									|| !providerId.equals(external.providerId())
									|| external.equals(excludedOwner)
									|| !handle.instance.worldBounds.intersects(query)) continue;
							if (output.size() >= maximum) {
								output.clear();
								return false;
							}
							output.add(handle.instance);
						}
					}
				}
			}
			return true;
		}

		/**
		 * Accepts physical or tool handles of the provider and returns the cached
		 * ExternalCollisionCandidate. Past maximum it clears output and returns false.
		 */
		synchronized boolean collectExternalPhysicalOrToolCandidatesBounded(
				AABB query,
				String providerId,
				int maximum,
				List<ExternalCollisionCandidate> output) {
			if (!active) return true;
			SectionRange range = querySectionRange(query);
			if (range == null) { output.clear(); return false; }
			long queryStamp = nextQueryStamp();
			for (int sx = range.minX; sx <= range.maxX; sx++) {
				for (int sy = range.minY; sy <= range.maxY; sy++) {
					for (int sz = range.minZ; sz <= range.maxZ; sz++) {
						ArrayList<Handle> handles =
								sections.get(net.minecraft.core.SectionPos.asLong(sx, sy, sz));
						if (handles == null) continue;
						for (int index = 0, size = handles.size(); index < size; index++) {
							Handle handle = handles.get(index);
							if (handle.lastQueryStamp == queryStamp) continue;
							handle.lastQueryStamp = queryStamp;
							if (!(handle.physical || handle.tool)
									|| !(handle.owner instanceof ExternalOwner external)
									|| !providerId.equals(external.providerId())
									|| !handle.instance.worldBounds.intersects(query)) continue;
							if (output.size() >= maximum) {
								output.clear();
								return false;
							}
							output.add(handle.externalCollisionCandidate);
						}
					}
				}
			}
			return true;
		}

		/**
		 * Stamps only need to differ from those of earlier queries. On reaching Long.MAX_VALUE,
		 * every handle's stamp is reset to 0 and numbering restarts at 1, so an old stamp can
		 * never match a new query. Callers hold the index monitor.
		 */
		private long nextQueryStamp() {
			if (querySequence == Long.MAX_VALUE) {
				for (ArrayList<Handle> handles : sections.values()) {
					for (int index = 0, size = handles.size(); index < size; index++) {
						handles.get(index).lastQueryStamp = 0L;
					}
				}
				querySequence = 0L;
			}
			return ++querySequence;
		}
	}

	/**
	 * Pads each bound by 1e-6 before flooring, so bounds touching a section face are filed on both
	 * sides. For [0, 16] on X, the min pads to -0.000001, which is section -1, and the max pads to
	 * 16.000001, which is section 1.
	 */
	static long[] sectionKeys(AABB b) {
		if (b == null || !Double.isFinite(b.minX) || !Double.isFinite(b.minY) || !Double.isFinite(b.minZ)
				|| !Double.isFinite(b.maxX) || !Double.isFinite(b.maxY) || !Double.isFinite(b.maxZ)
				|| b.maxX < b.minX || b.maxY < b.minY || b.maxZ < b.minZ) return null;
		int minX = net.minecraft.core.SectionPos.blockToSectionCoord((int) Math.floor(b.minX - 1.0e-6));
		int minY = net.minecraft.core.SectionPos.blockToSectionCoord((int) Math.floor(b.minY - 1.0e-6));
		int minZ = net.minecraft.core.SectionPos.blockToSectionCoord((int) Math.floor(b.minZ - 1.0e-6));
		int maxX = net.minecraft.core.SectionPos.blockToSectionCoord((int) Math.floor(b.maxX + 1.0e-6));
		int maxY = net.minecraft.core.SectionPos.blockToSectionCoord((int) Math.floor(b.maxY + 1.0e-6));
		int maxZ = net.minecraft.core.SectionPos.blockToSectionCoord((int) Math.floor(b.maxZ + 1.0e-6));
		long countX = (long) maxX - minX + 1L;
		long countY = (long) maxY - minY + 1L;
		long countZ = (long) maxZ - minZ + 1L;
		if (countX <= 0L || countY <= 0L || countZ <= 0L
				|| countX > MAX_QUERY_SECTIONS
				|| countY > MAX_QUERY_SECTIONS / countX
				|| countZ > MAX_QUERY_SECTIONS / (countX * countY)) return null;
		long count = countX * countY * countZ;
		// The cast is within int range because count was just proven to be at most 4096.
		long[] keys = new long[(int) count];
		int cursor = 0;
		// Keys are written x-major, then y, then z. sameSectionKeys relies on this exact order.
		for (int sx = minX; sx <= maxX; sx++) {
			for (int sy = minY; sy <= maxY; sy++) {
				for (int sz = minZ; sz <= maxZ; sz++) {
					keys[cursor++] = net.minecraft.core.SectionPos.asLong(sx, sy, sz);
				}
			}
		}
		return keys;
	}

	/**
	 * Recomputes the padded section range of the new bounds and compares it with the stored keys
	 * element by element. Any difference in count or order makes replaceInternal take the slow
	 * path with a new handle.
	 */
	private static boolean sameSectionKeys(long[] keys, AABB bounds) {
		if (keys == null || bounds == null
				|| !Double.isFinite(bounds.minX) || !Double.isFinite(bounds.minY)
				|| !Double.isFinite(bounds.minZ) || !Double.isFinite(bounds.maxX)
				|| !Double.isFinite(bounds.maxY) || !Double.isFinite(bounds.maxZ)
				|| bounds.maxX < bounds.minX || bounds.maxY < bounds.minY
				|| bounds.maxZ < bounds.minZ) return false;
		int minX = net.minecraft.core.SectionPos.blockToSectionCoord(
				(int) Math.floor(bounds.minX - 1.0e-6));
		int minY = net.minecraft.core.SectionPos.blockToSectionCoord(
				(int) Math.floor(bounds.minY - 1.0e-6));
		int minZ = net.minecraft.core.SectionPos.blockToSectionCoord(
				(int) Math.floor(bounds.minZ - 1.0e-6));
		int maxX = net.minecraft.core.SectionPos.blockToSectionCoord(
				(int) Math.floor(bounds.maxX + 1.0e-6));
		int maxY = net.minecraft.core.SectionPos.blockToSectionCoord(
				(int) Math.floor(bounds.maxY + 1.0e-6));
		int maxZ = net.minecraft.core.SectionPos.blockToSectionCoord(
				(int) Math.floor(bounds.maxZ + 1.0e-6));
		long countX = (long) maxX - minX + 1L;
		long countY = (long) maxY - minY + 1L;
		long countZ = (long) maxZ - minZ + 1L;
		if (countX <= 0L || countY <= 0L || countZ <= 0L
				|| countX > MAX_QUERY_SECTIONS
				|| countY > MAX_QUERY_SECTIONS / countX
				|| countZ > MAX_QUERY_SECTIONS / (countX * countY)
				|| countX * countY * countZ != keys.length) return false;
		int cursor = 0;
		for (int sx = minX; sx <= maxX; sx++) {
			for (int sy = minY; sy <= maxY; sy++) {
				for (int sz = minZ; sz <= maxZ; sz++) {
					if (keys[cursor++] != net.minecraft.core.SectionPos.asLong(sx, sy, sz)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * One registration. owner, generation and sectionKeys never change, so bounds that cross into
	 * different sections need a new Handle. Roles, instance and the cached candidate records,
	 * which saves allocating them on every query, can be updated in place.
	 */
	private static final class Handle {
		final Object owner;
		final long generation;
		ObjCollisionInstance instance;
		final long[] sectionKeys;
		boolean physical;
		boolean selectable;
		boolean tool;
		boolean pickup;
		boolean movingRigid;
		ExternalToolCandidate externalToolCandidate;
		ExternalCollisionCandidate externalCollisionCandidate;
		FelledTreePhysicalCandidate felledTreePhysicalCandidate;
		RigidCollisionCandidate rigidCollisionCandidate;
		/**
		 * -1 means not in the moving-rigid lane. Otherwise it is this handle's position in
		 * movingRigidHandles.
		 */
		int movingRigidIndex = -1;
		/**
		 * Stamp of the last unpaged query that visited this handle. 0 never equals a live stamp.
		 */
		long lastQueryStamp;

		Handle(
				Object owner,
				ObjCollisionInstance instance,
				long[] sectionKeys,
				boolean physical,
				boolean selectable,
				boolean tool,
				boolean pickup) {
			this.owner = owner;
			this.generation = NEXT_HANDLE_GENERATION.getAndIncrement();
			this.instance = instance;
			this.sectionKeys = sectionKeys;
			this.physical = physical;
			this.selectable = selectable;
			this.tool = tool;
			this.pickup = pickup;
			externalToolCandidate = tool && owner instanceof ExternalOwner external
					? new ExternalToolCandidate(
							external, instance)
					: null;
			externalCollisionCandidate = owner instanceof ExternalOwner external
					? new ExternalCollisionCandidate(external, instance)
					: null;
			felledTreePhysicalCandidate = owner instanceof FallingBlockClusterEntity tree
					? new FelledTreePhysicalCandidate(tree, instance)
					: null;
			// Computed from the owner type alone, so the cached rigid candidate exists whatever
			// the roles. rigidCollisionKind checks roles at query time.
			TreeToolKind rigidKind = rigidCollisionKindForOwner(owner);
			rigidCollisionCandidate = rigidKind == null
					? null : new RigidCollisionCandidate(rigidKind, owner, instance);
		}

		/**
		 * Rebuilds the cached records so they point at the new instance.
		 * externalCollisionCandidate is left as it was.
		 */
		void replaceInstance(
				ObjCollisionInstance instance,
				boolean physical,
				boolean selectable,
				boolean tool,
				boolean pickup,
				boolean movingRigid) {
			this.instance = instance;
			this.physical = physical;
			this.selectable = selectable;
			this.tool = tool;
			this.pickup = pickup;
			this.movingRigid = movingRigid;
			externalToolCandidate = tool && owner instanceof ExternalOwner external
					? new ExternalToolCandidate(
							external, instance)
					: null;
			felledTreePhysicalCandidate = owner instanceof FallingBlockClusterEntity tree
					? new FelledTreePhysicalCandidate(tree, instance)
					: null;
			TreeToolKind rigidKind = rigidCollisionKindForOwner(owner);
			rigidCollisionCandidate = rigidKind == null
					? null : new RigidCollisionCandidate(rigidKind, owner, instance);
		}

		/**
		 * Cached candidates are rebuilt only when the tool flag flips. pickup, movingRigid,
		 * generation and section lists are untouched.
		 */
		void setRoles(boolean physical, boolean selectable, boolean tool) {
			this.physical = physical;
			this.selectable = selectable;
			if (this.tool == tool) return;
			this.tool = tool;
			externalToolCandidate = tool && owner instanceof ExternalOwner external
					? new ExternalToolCandidate(
							external, instance)
					: null;
			externalCollisionCandidate = owner instanceof ExternalOwner external
					? new ExternalCollisionCandidate(external, instance)
					: null;
		}
	}
}
