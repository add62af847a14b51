/*
 * Checks that a snapshot taken before a full-sync completion and an extra change can be restored
 * exactly, and that a restore with a stale revision fence is refused. The tracker starts at
 * revision 9, one authoritative UP rectangle raises it to 10, and the NORTH change raises it to
 * 11. A restore fenced at 12 must fail and leave the state equal to the intervening snapshot,
 * while a restore fenced at 11 must bring back revision 10, the full-sync flag and the UP
 * rectangle. Any failed check throws AssertionError.
 */
package com.draritix.objanim.common.sculpt;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;

/** Lightweight non-Gradle regression for dirty/full-sync/high-water rollback parity. */
public final class SculptGridChangeTrackerTransactionSelfTest {
	private SculptGridChangeTrackerTransactionSelfTest() {}

	public static void main(String[] args) {
		SculptGridChangeTracker tracker = new SculptGridChangeTracker();
		tracker.setRevision(9L);
		require(tracker.recordSanitizedFaceRegion(Direction.UP, 2, 3, 6, 7, true),
				"initial pending rectangle was rejected");
		tracker.requireFullSync();

		SculptGridChangeTracker.TransactionalSnapshot before = tracker.transactionalSnapshot();
		tracker.fullSyncCompleted();
		require(tracker.recordSanitizedFaceRegion(Direction.NORTH, 1, 1, 1, 1, true),
				"intervening tracker mutation was rejected");
		SculptGridChangeTracker.TransactionalSnapshot intervening = tracker.transactionalSnapshot();

		// intervening.revision() + 1 is 12 while the tracker is at 11, so the fence must reject
		// this restore.
		require(!tracker.restoreTransactional(before, intervening.revision() + 1L),
				"wrong current-revision fence restored tracker metadata");
		require(intervening.sameTransactionState(tracker.transactionalSnapshot()),
				"failed restore changed tracker metadata");
		require(tracker.restoreTransactional(before, intervening.revision()),
				"exact tracker rollback was rejected");

		require(before.sameTransactionState(tracker.transactionalSnapshot()),
				"tracker rollback lost dirty/full-sync/high-water metadata");
		// 10 comes from setRevision(9) plus the single authoritative UP region; the NORTH bump to
		// 11 must be undone.
		require(tracker.fullSyncRequired() && tracker.revision() == 10L,
				"tracker rollback lost full-sync or public revision");
		Map<Direction, float[]> grids = new EnumMap<>(Direction.class);
		for (Direction direction : Direction.values()) grids.put(direction, new float[SculptGridChangeTracker.FACE_CELLS]);
		// Zero-filled grids are supplied so drainPatches has a source for each face; only the
		// restored UP rectangle (2,3)-(6,7) should come out, as 5 by 5.
		SculptGridChangeTracker.Patch[] patches = tracker.drainPatches(grids);
		require(patches.length == 1 && patches[0].face() == Direction.UP
						&& patches[0].minI() == 2 && patches[0].minJ() == 3
						&& patches[0].width() == 5 && patches[0].height() == 5,
				"tracker rollback changed its pending dirty rectangle");

		System.out.println("SculptGridChangeTrackerTransactionSelfTest: OK");
	}

	private static void require(boolean condition, String message) {
		if (!condition) throw new AssertionError(message);
	}
}
