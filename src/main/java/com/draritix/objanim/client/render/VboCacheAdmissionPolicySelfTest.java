/*
 * Runs the admission-policy scenarios from main, throws AssertionError on the first unmet
 * expectation, and prints OK when every scenario passes. The scenarios model cache state with
 * counters or a LinkedHashMap from key to last-used tick instead of real buffers. They use limits
 * of 512 entries, 256 MiB, 16 bakes per tick and a cold threshold of 40 ticks.
 */
package com.draritix.objanim.client.render;

import java.util.LinkedHashMap;
import java.util.Map;

/** Self-contained regression for the shared probe-admission contract. */
public final class VboCacheAdmissionPolicySelfTest {
    private static final int MAX_ENTRIES = 512;
    private static final long MAX_BYTES = 256L * 1024L * 1024L;
    private static final int MAX_BAKES = 16;
    private static final long COLD_AFTER = 40L;

    private VboCacheAdmissionPolicySelfTest() {}

    public static void main(String[] args) {
        initialPopulationIsRateLimited();
        hotWorkingSetDoesNotThrash();
        bytePressureRejectsOnlyOneProbePerGeneration();
        coldWorkingSetCanRotate();
        System.out.println("VboCacheAdmissionPolicySelfTest: OK");
    }

    /**
     * The cache is never close to full, so the only limit is the tick budget. mayBake admits while
     * bakesThisTick is below 16, and the remaining 984 misses are refused, which gives exactly 16.
     */
    private static void initialPopulationIsRateLimited() {
        int admitted = 0;
        for (int miss = 0; miss < 1_000; miss++) {
            if (VboCacheAdmissionPolicy.mayBake(admitted, admitted * 1_024L,
                    MAX_ENTRIES, MAX_BYTES, false, admitted, MAX_BAKES)) {
                admitted++;
            }
        }
        require(admitted == MAX_BAKES, "initial upload budget was not enforced: " + admitted);
    }

    /**
     * Starts with a full 512-key cache and scans keys 0 to 999 three times. Keys 0 to 511 hit each
     * time, giving 1536 hits, and each hit moves its key to the tail with the current tick.
     */
    private static void hotWorkingSetDoesNotThrash() {
        LinkedHashMap<Integer, Long> cache =
                new LinkedHashMap<>(MAX_ENTRIES, 0.75F, true);
        for (int key = 0; key < MAX_ENTRIES; key++) cache.put(key, 0L);
        int bakes = 0;
        int hits = 0;
        int deferrals = 0;
        for (long tick = 1L; tick <= 3L; tick++) {
            int bakedThisTick = 0;
            for (int key = 0; key < 1_000; key++) {
                if (cache.containsKey(key)) {
                    cache.put(key, tick);
                    hits++;
                    continue;
                }
                // The head of the access-ordered map is the least recently used key. Its tick is
                // at most 2 behind the current one, well under 40, so it is not cold.
                long eldestUse = cache.entrySet().iterator().next().getValue();
                boolean cold = VboCacheAdmissionPolicy.isCold(
                        tick, eldestUse, COLD_AFTER);
                // The map is full and nothing is cold, so each of the 488 misses per tick is
                // refused. That gives 488 × 3 = 1464 deferrals and no bakes.
                if (VboCacheAdmissionPolicy.mayBake(cache.size(), cache.size() * 1_024L,
                        MAX_ENTRIES, MAX_BYTES, cold, bakedThisTick, MAX_BAKES)) {
                    bakes++;
                    bakedThisTick++;
                } else {
                    deferrals++;
                }
            }
        }
        require(hits == MAX_ENTRIES * 3, "hot entries stopped hitting: " + hits);
        require(bakes == 0, "over-capacity hot scan triggered upload churn: " + bakes);
        require(deferrals == 1_464,
                "unexpected fallback count: " + deferrals);
    }

    /**
     * All entries were last used at tick 0. At tick 40, 40 − 0 reaches the threshold, so the full
     * cache may evict the eldest key and bake a replacement.
     */
    private static void coldWorkingSetCanRotate() {
        Map<Integer, Long> cache = new LinkedHashMap<>();
        for (int key = 0; key < MAX_ENTRIES; key++) cache.put(key, 0L);
        long now = COLD_AFTER;
        long eldestUse = cache.entrySet().iterator().next().getValue();
        boolean cold = VboCacheAdmissionPolicy.isCold(now, eldestUse, COLD_AFTER);
        require(VboCacheAdmissionPolicy.mayBake(cache.size(), cache.size() * 1_024L,
                MAX_ENTRIES, MAX_BYTES, cold, 0, MAX_BAKES),
                "cold cache could not admit a replacement");
        // A current time of 1 below a last use of 50 counts as a rewind, which isCold treats as
        // cold.
        require(VboCacheAdmissionPolicy.isCold(1L, 50L, COLD_AFTER),
                "world-time rewind did not expire old residency");
    }

    private static void bytePressureRejectsOnlyOneProbePerGeneration() {
        VboCacheAdmissionPolicy.RejectionLedger<Integer> rejected =
                new VboCacheAdmissionPolicy.RejectionLedger<>(8);
        int key = 77;
        long generation = 4L;
        require(VboCacheAdmissionPolicy.memoizeOversize(true, MAX_BYTES + 1L, MAX_BYTES),
                "drawn oversize entry was not marked for cooldown");
        require(!VboCacheAdmissionPolicy.memoizeOversize(false, MAX_BYTES + 1L, MAX_BYTES),
                "failed draw was incorrectly memoized");
        require(!VboCacheAdmissionPolicy.memoizeOversize(true, MAX_BYTES, MAX_BYTES),
                "fitting entry was incorrectly memoized");
        // The first attempt finds an empty ledger and room in the cache, so it probes and records
        // generation 4. The other 999 attempts are deferred because the generation is unchanged
        // and nothing is cold.
        int probes = 0;
        for (int attempt = 0; attempt < 1_000; attempt++) {
            if (!rejected.shouldDefer(key, generation, false)
                    && VboCacheAdmissionPolicy.mayBake(MAX_ENTRIES - 1, MAX_BYTES - 1L,
                    MAX_ENTRIES, MAX_BYTES, false, 0, MAX_BAKES)) {
                probes++;
                rejected.reject(key, generation);
            }
        }
        require(probes == 1, "byte-pressure key was repeatedly probe-baked: " + probes);
        require(rejected.size() == 1, "rejected-key cooldown was not retained");
        // A newer generation releases the cooldown, and shouldDefer also removes the record. The
        // record is then re-added at generation 5 so that cold release can be tested.
        require(!rejected.shouldDefer(key, generation + 1L, false),
                "cache mutation did not release rejected-key cooldown");
        rejected.reject(key, generation + 1L);
        require(!rejected.shouldDefer(key, generation + 1L, true),
                "cold residency did not release rejected-key cooldown");

        VboCacheAdmissionPolicy.RejectionLedger<Integer> oversize =
                new VboCacheAdmissionPolicy.RejectionLedger<>(8);
        // With releaseWhenCold false, a cold cache does not release the key. The counter starts at
        // 1 for the probe that led to this rejection, and it must stay at 1.
        oversize.reject(key, generation, false);
        int oversizeProbes = 1;
        for (int attempt = 0; attempt < 1_000; attempt++) {
            if (!oversize.shouldDefer(key, generation, true)) oversizeProbes++;
        }
        require(oversizeProbes == 1,
                "cold cache repeatedly released a hard-oversize key: " + oversizeProbes);
        require(!oversize.shouldDefer(key, generation + 1L, true),
                "cache mutation did not release a hard-oversize key");

        VboCacheAdmissionPolicy.RejectionLedger<Integer> bounded =
                new VboCacheAdmissionPolicy.RejectionLedger<>(8);
        // Each insert beyond eight evicts the least recently used record, so 1000 rejections leave
        // exactly eight.
        for (int candidate = 0; candidate < 1_000; candidate++) {
            bounded.reject(candidate, generation);
        }
        require(bounded.size() == 8, "rejected-key ledger exceeded its hard bound");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
