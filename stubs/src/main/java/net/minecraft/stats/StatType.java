// Stand-in for Minecraft's StatType (Minecraft is not served here): only what objanim calls.
package net.minecraft.stats;

public class StatType<T> {
    public StatType(String name) { }

    public Stat<T> get(T value) { return new Stat<>(this, value); }
}
