/*
 * Checks the detached sculpt quota rules by calling SculptDetachedQuotaData directly from a plain
 * main method. It covers exact summing and rejection of reservation weights, the aggregate
 * retained-quad cap, the entity-count cap, and how load treats wrongly typed or negative saved
 * counters. Each check goes through require, so the first failed expectation ends the run with its
 * message, and the success line prints only when all four checks pass.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.nbt.CompoundTag;

public final class SculptDetachedQuotaSelfTest {
    private SculptDetachedQuotaSelfTest() {}

    public static void main(String[] args) {
        exactWeightValidation();
        aggregateQuadCapWinsBeforeEntityCap();
        entityCapStillAppliesToTinyMeshes();
        malformedSavedWeightsFailClosed();
        System.out.println("Detached weighted quota self-test passed");
    }

    private static void exactWeightValidation() {
        final int max = 16384;
        // A negative sum marks rejection: {1, 16384} must sum to exactly 16385, while a zero
        // weight, a weight of 16385 and a three-weight array must all come back negative.
        require(SculptDetachedQuotaData.sumWeights(new int[] {1, max}) == max + 1,
                "valid component topology weights were not summed exactly");
        require(SculptDetachedQuotaData.sumWeights(new int[] {0}) < 0
                        && SculptDetachedQuotaData.sumWeights(new int[] {max + 1}) < 0
                        && SculptDetachedQuotaData.sumWeights(new int[] {1, 1, 1}) < 0,
                "malformed or unbounded reservation weights were admitted");
    }

    private static void aggregateQuadCapWinsBeforeEntityCap() {
        int entities = 0;
        int quads = 0;
        final int max = 16384;
        // Reserves one maximum-weight entity at a time until canReserve refuses; the expected stop
        // is 262144 / 16384 = 16 entities holding exactly 262144 quads.
        while (SculptDetachedQuotaData.canReserve(entities, quads, 1, max)) {
            entities++;
            quads += max;
        }
        require(entities == 262144 / max
                        && quads == 262144,
                "aggregate retained-quad cap did not fill exactly");
        // 16 is far below the 256-entity limit, so the quad total, not the entity count, is what
        // stops maximum-size payloads.
        require(!SculptDetachedQuotaData.canReserve(entities, quads, 1, max)
                        && entities < 256,
                "256 maximum-size payloads could exceed the 262144-quad global cap");
    }

    private static void entityCapStillAppliesToTinyMeshes() {
        final int maxEntities = 256;
        // 255 entities with one quad each use only 255 quads, so the 256th one-quad entity must
        // fit and a 257th must be refused by the entity cap alone.
        require(SculptDetachedQuotaData.canReserve(maxEntities - 1, maxEntities - 1, 1, 1),
                "final bounded tiny payload was rejected early");
        require(!SculptDetachedQuotaData.canReserve(maxEntities, maxEntities, 1, 1),
                "entity-count cap admitted an untracked persistent payload");
    }

    private static void malformedSavedWeightsFailClosed() {
        CompoundTag malformedCount = new CompoundTag();
        malformedCount.putString("PersistentEntities", "not-an-int");
        // A count stored as a string must load as a fully saturated quota of 256 entities and
        // 262144 quads.
        SculptDetachedQuotaData saturated = SculptDetachedQuotaData.load(malformedCount);
        require(saturated.storedEntityCount() == 256
                        && saturated.storedSurfaceQuadCount() == 262144,
                "wrong count tag type undercounted persistent detached ownership");

        CompoundTag malformedWeight = new CompoundTag();
        malformedWeight.putInt("PersistentEntities", 2);
        malformedWeight.putString("RetainedSurfaceQuads", "not-an-int");
        // A valid count of 2 with an unreadable quad total loads both entities as legacy
        // unweighted, each charged the maximum weight: 2 * 16384 = 32768 quads.
        SculptDetachedQuotaData migrated = SculptDetachedQuotaData.load(malformedWeight);
        require(migrated.storedLegacyUnweightedCount() == 2
                        && migrated.storedSurfaceQuadCount() == 2 * 16_384,
                "wrong retained-quad tag type bypassed conservative legacy migration");
        CompoundTag negativeCount = new CompoundTag();
        negativeCount.putInt("PersistentEntities", -1);
        // A negative count loads as the same saturated quota as a wrongly typed one.
        SculptDetachedQuotaData negativeCountLoaded = SculptDetachedQuotaData.load(negativeCount);
        require(negativeCountLoaded.storedEntityCount() == 256
                        && negativeCountLoaded.storedSurfaceQuadCount() == 262144,
                "negative persistent count was clamped to an unsafe empty quota");

        CompoundTag negativeQuads = new CompoundTag();
        negativeQuads.putInt("PersistentEntities", 2);
        negativeQuads.putInt("RetainedSurfaceQuads", -1);
        // A negative quad total keeps the valid count of 2 but saturates quads to 262144.
        SculptDetachedQuotaData negativeQuadsLoaded = SculptDetachedQuotaData.load(negativeQuads);
        require(negativeQuadsLoaded.storedEntityCount() == 2
                        && negativeQuadsLoaded.storedSurfaceQuadCount() == 262144,
                "negative retained-quad count undercounted detached ownership");

        CompoundTag underweightedLegacy = new CompoundTag();
        underweightedLegacy.putInt("PersistentEntities", 2);
        underweightedLegacy.putInt("RetainedSurfaceQuads", 2);
        underweightedLegacy.putInt("LegacyUnweightedEntities", 1);
        // Even well-typed counters saturate quads to 262144 when one legacy unweighted entity is
        // recorded beside a total of only 2 quads.
        SculptDetachedQuotaData underweightedLegacyLoaded = SculptDetachedQuotaData.load(underweightedLegacy);
        require(underweightedLegacyLoaded.storedLegacyUnweightedCount() == 1
                        && underweightedLegacyLoaded.storedSurfaceQuadCount()
                        == 262144,
                "well-typed legacy counters underreserved an unknown mesh weight");
    }

    /**
     * Throws AssertionError itself, so the checks run even when the JVM has assertions disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
