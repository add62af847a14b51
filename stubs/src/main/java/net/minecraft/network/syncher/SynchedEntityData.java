// Stand-in for Minecraft's SynchedEntityData (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values;

    private SynchedEntityData(Entity entity, Map<Integer, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    /** Ids count on from the ids of the class's superclasses, as each class defines its own. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        // There is no upper limit on ids here, whereas Minecraft throws for ids above 254.
        int id = ID_COUNTS.containsKey(owner) ? ID_COUNTS.get(owner) : baseId(owner.getSuperclass());
        ID_COUNTS.put(owner, id + 1);
        return serializer.createAccessor(id);
    }

    private static int baseId(Class<?> c) {
        for (; c != null; c = c.getSuperclass()) if (ID_COUNTS.containsKey(c)) return ID_COUNTS.get(c);
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!this.values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + this.entity.getClass().getSimpleName());
        return (T) this.values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) { this.set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        if (force || !Objects.equals(this.get(key), value)) {
            this.values.put(key.id(), value);
            this.entity.onSyncedDataUpdated(key);
        }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Entity entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (this.values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate data id " + key.id());
            this.values.put(key.id(), value);
            return this;
        }

        /**
         * Builds without checking that each id the class defined got a value; Minecraft's builder
         * throws for a missing one.
         */
        public SynchedEntityData build() { return new SynchedEntityData(this.entity, this.values); }
    }
}
