// Stand-in for Minecraft's FeatureFlagSet (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.flag;

/** The game's enabled feature flags; every item here belongs to the base set, which is always enabled. */
public final class FeatureFlagSet {
}
