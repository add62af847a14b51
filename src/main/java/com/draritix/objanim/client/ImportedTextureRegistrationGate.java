/*
 * Keeps at most one ticket per canonical path within the current generation, so exactly one
 * concurrent caller becomes the owner. reserve relies on putIfAbsent and re-reads the generation
 * in a loop, reset advances the generation and empties the map, and isCurrent and cancel refuse
 * tickets that a reset or a replacement has superseded. Tickets from different generations never
 * compare equal, because the generation is one of their record fields.
 */
package com.draritix.objanim.client;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe source-of-truth for one imported texture registration per
 * canonical path and generation. Cleanup removes a ticket only if it is still
 * the registered one, so a failed/stale GPU install cannot remove a replacement.
 */
final class ImportedTextureRegistrationGate {

    /**
     * Record equality covers every field, and cancel depends on that through the map's remove(key,
     * value).
     */
    record Ticket(long generation, Path canonicalPath,
                  String canonicalAlias, String legacyAlias, String runtimeLocation) {}

    record Admission(Ticket ticket, boolean owner) {}

    /**
     * Incremented only by reset. A ticket is current only while its stored generation matches this
     * value.
     */
    private final AtomicLong generation = new AtomicLong();
    private final ConcurrentHashMap<Path, Ticket> byPath = new ConcurrentHashMap<>();

    /**
     * The first caller whose putIfAbsent succeeds and whose generation is unchanged afterwards
     * becomes owner. Later callers in the same generation get the existing ticket with owner
     * false. A leftover ticket from an older generation is removed and the loop retries. If a
     * reset lands between reading the generation and inserting, the candidate is withdrawn and the
     * loop retries with the new generation. For example, a caller observes 3 and inserts, a reset
     * moves to 4 and clears, and the caller's recheck sees 4 and loops.
     */
    Admission reserve(Path canonicalPath, String canonicalAlias,
                      String legacyAlias, String runtimeLocation) {
        while (true) {
            long observedGeneration = generation.get();
            Ticket candidate = new Ticket(observedGeneration, canonicalPath,
                    canonicalAlias, legacyAlias, runtimeLocation);
            Ticket existing = byPath.putIfAbsent(canonicalPath, candidate);
            if (existing != null) {
                if (existing.generation() == observedGeneration) {
                    return new Admission(existing, false);
                }
                byPath.remove(canonicalPath, existing);
                continue;
            }
            if (generation.get() == observedGeneration) {
                return new Admission(candidate, true);
            }
            byPath.remove(canonicalPath, candidate);
        }
    }

    /**
     * Needs both the matching generation and the very same instance in the map, so an equal copy
     * does not count as current.
     */
    boolean isCurrent(Ticket ticket) {
        return ticket != null
            && generation.get() == ticket.generation()
            && byPath.get(ticket.canonicalPath()) == ticket;
    }

    /**
     * Returns false for null, or when the path now maps to a ticket that is not equal, such as one
     * from another generation. In that case a replacement is left untouched.
     */
    boolean cancel(Ticket ticket) {
        return ticket != null && byPath.remove(ticket.canonicalPath(), ticket);
    }

    /**
     * The increment comes before the clear, so a reserve that inserts during the clear fails its
     * generation recheck and retries.
     */
    long reset() {
        long next = generation.incrementAndGet();
        byPath.clear();
        return next;
    }

    int size() {
        return byPath.size();
    }

    /** Category segment of the ticket's canonical alias, or "other" if there is none. */
    static String categoryOf(Ticket ticket) {
        // Example: "objanim:imported_texture/entity/test.png" gives "entity".
        // "objanim:imported_texture/test.png" has no slash after the prefix, so it gives "other",
        // and an empty segment such as ".../imported_texture//x" also gives "other".
        if (ticket == null) return "other";
        String alias = ticket.canonicalAlias();
        String prefix = "objanim:imported_texture/";
        if (!alias.startsWith(prefix)) return "other";
        int end = alias.indexOf('/', prefix.length());
        return end > prefix.length() ? alias.substring(prefix.length(), end) : "other";
    }

    /**
     * Returns an unmodifiable copy, so tickets reserved or cancelled afterwards are not reflected
     * in it.
     */
    List<Ticket> snapshot() {
        return List.copyOf(byPath.values());
    }
}
