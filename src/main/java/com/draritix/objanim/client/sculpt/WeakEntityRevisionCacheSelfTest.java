/*
 * Exercises WeakEntityRevisionCache with weight-only values and counting disposers. It covers
 * filling the budget exactly, eviction on a revision mismatch, same-weight replacement, rejection
 * past the cap, removal, clearing, and removal by a level predicate. The close counters check the
 * number of disposals after each step, and every failed check throws AssertionError.
 */
package com.draritix.objanim.client.sculpt;

/** Deterministic regressions for the bounded entity revision cache. */
public final class WeakEntityRevisionCacheSelfTest {
    private WeakEntityRevisionCacheSelfTest() {}

    private record WeightedMesh(long bytes) {}

    /**
     * Records compare equal by value, but the cache keys by identity, so oldA and oldB below are
     * two entries even though they share a level.
     */
    private record LevelOwner(Object level) {}

    public static void main(String[] args) {
        // 352 KiB is 360448 bytes; 256 of them make 92274688, so 256 puts fill the budget exactly.
        final long perEntity = 352L * 1024L;
        final long globalBudget = 256L * perEntity;
        // An array cell lets the disposer lambda count closes.
        final int[] closes = {0};
        final WeakEntityRevisionCache<Object, WeightedMesh> cache =
                new WeakEntityRevisionCache<>(
                        globalBudget, WeightedMesh::bytes, ignored -> closes[0]++);
        final Object[] owners = new Object[256];
        final WeightedMesh[] meshes = new WeightedMesh[256];
        for (int i = 0; i < owners.length; i++) {
            owners[i] = new Object();
            meshes[i] = new WeightedMesh(perEntity);
            check(cache.put(owners[i], i, meshes[i]),
                    "admitted global quota was rejected");
        }
        check(cache.size() == 256 && cache.retainedWeight() == globalBudget,
                "live global quota was capped or mis-accounted");

        int rebuilds = 0;
        for (int frame = 0; frame < 2; frame++) {
            for (int i = 0; i < owners.length; i++) {
                if (cache.get(owners[i], i) != meshes[i]) rebuilds++;
            }
        }
        check(rebuilds == 0, "live entities rebuilt on the second frame");

        // Revision 999 differs from the stored 17, so this evicts and disposes the entry, which is
        // the first close.
        check(cache.get(owners[17], 999L) == null,
                "payload revision mismatch reused stale topology");
        check(closes[0] == 1, "revision mismatch did not close its GPU resource");

        final WeightedMesh replacement = new WeightedMesh(perEntity);
        // Owner 17 was just evicted, so 255 entries remain and one more of the same weight fits
        // exactly.
        check(cache.put(owners[17], 999L, replacement),
                "same-weight revision replacement failed");
        check(cache.get(owners[17], 999L) == replacement,
                "replacement revision did not become hot");
        // With the budget full, even weight 1 for a new owner fails, because 92274688 > 92274688 -
        // 1.
        check(!cache.canFit(new Object(), 1L)
                        && !cache.put(new Object(), 1_000L, new WeightedMesh(1L)),
                "257th live mesh escaped the byte budget");

        cache.remove(owners[17]);
        check(closes[0] == 2 && cache.get(owners[17], 999L) == null,
                "entity unload did not close/remove its GPU resource");
        // 255 entries remain after the removal, so clear brings the close count to 2 + 255 = 257.
        cache.clear();
        check(cache.size() == 0, "reload clear retained meshes");
        check(closes[0] == 257, "reload did not close every retained GPU resource");

        // Removing by level deletes only that level's entries; the replacement
        // level's meshes survive.
        final Object oldLevel = new Object();
        final Object replacementLevel = new Object();
        final int[] levelCloses = {0};
        final WeakEntityRevisionCache<LevelOwner, WeightedMesh> levelCache =
                new WeakEntityRevisionCache<>(
                        perEntity * 8L, WeightedMesh::bytes, ignored -> levelCloses[0]++);
        final LevelOwner oldA = new LevelOwner(oldLevel);
        final LevelOwner oldB = new LevelOwner(oldLevel);
        final LevelOwner replacementOwner = new LevelOwner(replacementLevel);
        check(levelCache.put(oldA, 1L, new WeightedMesh(perEntity)), "old A insert");
        check(levelCache.put(oldB, 1L, new WeightedMesh(perEntity)), "old B insert");
        check(levelCache.put(replacementOwner, 1L, new WeightedMesh(perEntity)),
                "new insert");
        // Removes oldA and oldB: two closes, one entry left.
        levelCache.removeIf(owner -> owner.level() == oldLevel);
        check(levelCloses[0] == 2
                        && levelCache.size() == 1
                        && levelCache.get(replacementOwner, 1L) != null,
                "predecessor unload leaked old VBOs or cleared replacement world");

        // Repeated level handovers must not retain any transient level's meshes.
        for (int dimension = 0; dimension < 64; dimension++) {
            final Object transientLevel = new Object();
            final LevelOwner transientOwner = new LevelOwner(transientLevel);
            check(levelCache.put(transientOwner, dimension + 2L,
                            new WeightedMesh(perEntity)),
                    "dimension insert");
            levelCache.removeIf(owner -> owner.level() == transientLevel);
        }
        // The 64 inserts, each removed right away, add 64 closes to the earlier 2, and only the
        // replacement owner remains.
        check(levelCache.size() == 1 && levelCloses[0] == 66,
                "repeated dimension handovers retained resources");
        levelCache.clear();
        System.out.println("WeakEntityRevisionCacheSelfTest OK");
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
