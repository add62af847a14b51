// Stand-in for Minecraft's EntityType (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));

    private EntityFactory<T> factory;
    private final float width, height;
    private final String name;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, String name) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), builder.build(id));
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** Replaces how entities of this type are made: the stand-in's way in for a subclass where a mixin would change the class. */
    public void setFactory(EntityFactory<T> factory) { this.factory = factory; }

    public T create(Level level) { return this.factory.create(this, level); }
    public float getWidth() { return this.width; }
    public float getHeight() { return this.height; }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public String getDescriptionId() {
        ResourceLocation key = getKey(this);
        return key == null ? "entity." + this.name : "entity." + key.getNamespace() + "." + key.getPath();
    }

    @Override
    public String toString() { return this.getDescriptionId(); }

    public static Optional<EntityType<?>> by(CompoundTag tag) {
        return Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(tag.getString("id"))));
    }

    /** Makes the entity the tag's "id" names, loads it from the tag and hands it to the function. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> then) {
        // Only the entity in the tag is made here, and any passengers stored in the tag are not
        // loaded; Minecraft also loads the passengers and sets them riding.
        Entity entity = by(tag).map(type -> type.create(level)).orElse(null);
        if (entity == null) return null;
        entity.load(tag);
        return then.apply(entity);
    }

    public static class Builder<T extends Entity> {
        private EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Neither this nor updateInterval or noSave stores anything, so the built type has no
         * tracking range, no update interval and no save flag; Minecraft's builder records all
         * three.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }

        public Builder<T> noSave() { return this; }

        public EntityType<T> build(String name) {
            return new EntityType<>(this.factory, this.category, this.width, this.height, name);
        }
    }
}
