// Stand-in for Minecraft's Stat (Minecraft is not served here): only what objanim calls.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
