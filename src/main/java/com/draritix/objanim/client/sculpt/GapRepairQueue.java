package com.draritix.objanim.client.sculpt;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GapRepairQueue tracks sections with mesh gaps and queues their rebuild,
 * keeping at most MAX_QUEUED_SECTIONS sections pending at once.
 */
public final class GapRepairQueue {
    private static final Logger LOGGER = LoggerFactory.getLogger("GapRepairQueue");
    private static final GapRepairQueue INSTANCE = new GapRepairQueue();
    /**
     * A soft cap: while it is reached, new gap sections are dropped and not remembered.
     */
    private static final int MAX_QUEUED_SECTIONS = 32;

    private final Set<Long> sectionsWithGaps = ConcurrentHashMap.newKeySet();
    private int totalRebuildsQueued = 0;

    private GapRepairQueue() {
    }

    /**
     * Logs initialization of the queue.
     */
    public static void register() {
        LOGGER.debug("[GapRepair] Initialized section rebuild queue");
    }

    /**
     * Queue a rebuild of the section containing the given block position.
     *
     * @param baseX block X coordinate
     * @param baseY block Y coordinate
     * @param baseZ block Z coordinate
     */
    public static void queueSectionRebuild(int baseX, int baseY, int baseZ) {
        // The arithmetic shift floors for negatives, e.g. block -1 maps to section -1.
        SectionPos section = SectionPos.of(baseX >> 4, baseY >> 4, baseZ >> 4);
        queueSectionRebuild(section);
    }

    /**
     * Queue a rebuild of the given section to cover gaps.
     *
     * @param section the section coordinate
     */
    public static void queueSectionRebuild(SectionPos section) {
        long key = section.asLong();

        // Don't queue if already queued or queue is full
        if (INSTANCE.sectionsWithGaps.size() >= MAX_QUEUED_SECTIONS) {
            return;
        }

        if (INSTANCE.sectionsWithGaps.contains(key)) {
            return; // Already queued
        }

        // Marked before the manager call, so repeated gap reports for this section are ignored
        // until it is marked processed.
        INSTANCE.sectionsWithGaps.add(key);

        // Queue the section for rebuild
        SmoothTerrainManager manager = SmoothTerrainManager.get();
        manager.queueRebuildFromGap(section);

        INSTANCE.totalRebuildsQueued++;
        // Logs the first 10 rebuilds, then every 50th.
        if (INSTANCE.totalRebuildsQueued <= 10 || INSTANCE.totalRebuildsQueued % 50 == 0) {
            LOGGER.debug("[GapRepair] Queued section rebuild at {} (total: {})", section, INSTANCE.totalRebuildsQueued);
        }
    }

    /**
     * Mark a section as processed and remove from gap queue.
     */
    public static void markSectionProcessed(SectionPos section) {
        INSTANCE.sectionsWithGaps.remove(section.asLong());
    }

    /**
     * Check if the given section is queued for repair.
     */
    public static boolean hasPendingGaps(SectionPos nearSection) {
        return INSTANCE.sectionsWithGaps.contains(nearSection.asLong());
    }

    /**
     * Get count of sections queued for gap repair.
     */
    public static int getQueueSize() {
        return INSTANCE.sectionsWithGaps.size();
    }

    /**
     * Clear all queued gaps and reset the rebuild counter.
     */
    public static void clearQueue() {
        INSTANCE.sectionsWithGaps.clear();
        INSTANCE.totalRebuildsQueued = 0;
    }
}
