// Stand-in for Minecraft's Property (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Properties compare by identity here, unlike Minecraft, whose equals matches name and value
 * class; getName(T) defaults to toString.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    private final List<T> values;

    protected Property(String name, Class<T> clazz, List<T> values) {
        this.name = name;
        this.clazz = clazz;
        this.values = List.copyOf(values);
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return clazz; }

    public Collection<T> getPossibleValues() { return values; }

    /** The value's name as written to NBT. */
    public String getName(T value) { return value.toString(); }

    public Optional<T> getValue(String valueName) {
        for (T value : values) if (getName(value).equals(valueName)) return Optional.of(value);
        return Optional.empty();
    }

    @Override
    public String toString() { return "Property{name=" + name + ", clazz=" + clazz + ", values=" + values + "}"; }
}
