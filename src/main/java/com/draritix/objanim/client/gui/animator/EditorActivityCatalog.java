package com.draritix.objanim.client.gui.animator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Builds stable activity choices from authored draft data and profile defaults. */
public final class EditorActivityCatalog {
    private EditorActivityCatalog() {}

    /**
     * Defaults come first in their given order, then the other names in sorted order. Null or
     * blank names are dropped and the rest are trimmed. A name that appears in both keeps its
     * defaults position.
     */
    public static List<String> collect(Iterable<String> defaults, Map<String, ?> globalTracks,
                                       Map<String, ?> partTracks, Iterable<String> boneTracks,
                                       String currentActivity) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        // Keep core activities pinned at the top in their canonical order, then append extra authored
        // activities in a stable alphabetical order.
        addValid(result, defaults);
        TreeSet<String> authored = new TreeSet<>();
        if (globalTracks != null) addValid(authored, globalTracks.keySet());
        if (partTracks != null) addValid(authored, partTracks.keySet());
        addValid(authored, boneTracks);
        // The current activity is always listed, even when no track uses it yet.
        addValid(authored, List.of(currentActivity == null ? "" : currentActivity));
        result.addAll(authored);
        return new ArrayList<>(result);
    }

    private static void addValid(Set<String> target, Iterable<String> values) {
        if (values == null) return;
        for (String value : values) {
            if (value != null && !value.isBlank()) target.add(value.trim());
        }
    }
}
