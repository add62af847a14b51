package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.mixin.ServerLevelEntityManagerAccessor;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Weak bridge from vanilla section publication to ownership recovery. */
public final class SculptDetachedOwnershipSectionLoadBridge {
	/**
	 * Keys are entity managers held weakly and values are weak level references, so a registration
	 * keeps neither alive.
	 */
	private static final WeakHashMap<Object, WeakReference<ServerLevel>> LEVELS =
			new WeakHashMap<>();
	/**
	 * Read without the lock as a fast path; a stale true only costs one locked lookup.
	 */
	private static volatile boolean MAY_HAVE_REGISTRATIONS;

	private SculptDetachedOwnershipSectionLoadBridge() {
	}

	static synchronized boolean register(ServerLevel level) {
		if (level == null || level.isClientSide()) {
			return false;
		}
		try {
			Object manager =
					((ServerLevelEntityManagerAccessor) level)
							.objanim$getEntityManager();
			if (manager == null) {
				return false;
			}
			LEVELS.put(manager, new WeakReference<>(level));
			MAY_HAVE_REGISTRATIONS = true;
			return true;
		} catch (ClassCastException | LinkageError missingMixin) {
			// Without the accessor mixin the level cannot be registered.
			return false;
		}
	}

	static synchronized void unregister(ServerLevel level) {
		if (level == null) {
			return;
		}
		// Also drops entries whose level has been collected.
		LEVELS.entrySet().removeIf(entry -> {
			ServerLevel candidate = entry.getValue().get();
			return candidate == null || candidate == level;
		});
		MAY_HAVE_REGISTRATIONS = !LEVELS.isEmpty();
	}

	/** Called when an entity section of the given entity manager loads. */
	public static void onEntitySectionLoaded(Object manager,
			long packedChunk) {
		// Skip the lock entirely while no level is registered.
		if (!MAY_HAVE_REGISTRATIONS) {
			return;
		}
		ServerLevel level;
		synchronized (SculptDetachedOwnershipSectionLoadBridge.class) {
			WeakReference<ServerLevel> reference = LEVELS.get(manager);
			level = reference == null ? null : reference.get();
			// A key whose level was collected is removed here and the flag is recomputed.
			if (reference != null && level == null) {
				LEVELS.remove(manager);
				MAY_HAVE_REGISTRATIONS =
						!LEVELS.isEmpty();
			}
		}
		// The journal is called outside the lock.
		if (level != null && !level.isClientSide()) {
			SculptDetachedOwnershipJournal.onEntitySectionLoaded(
					level, new ChunkPos(packedChunk));
		}
	}

	/** Registration is needed only while write-ahead records remain. */
	static boolean registrationRequired(int fullWalRecordCount) {
		return fullWalRecordCount > 0;
	}
}
