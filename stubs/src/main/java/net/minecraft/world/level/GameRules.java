// Stand-in for Minecraft's GameRules (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

public class GameRules {
}
