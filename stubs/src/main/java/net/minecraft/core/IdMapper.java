// Stand-in for Minecraft's IdMapper (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Consecutive int ids for values, as the network uses for block states. */
public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public synchronized void add(T value) {
        if (ids.containsKey(value)) return;
        ids.put(value, byId.size());
        byId.add(value);
    }

    /** The value's id, or -1 when it has none. */
    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public synchronized T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
}
