// Stand-in for Minecraft's DimensionDataStorage (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;

/** The saved data of a level by name, kept in memory. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) this.cache.computeIfAbsent(name, n -> factory.constructor().get());
    }
}
