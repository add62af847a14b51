// Stand-in for Minecraft's Stats (Minecraft is not served here): only what objanim calls.
package net.minecraft.stats;

public class Stats {
}
