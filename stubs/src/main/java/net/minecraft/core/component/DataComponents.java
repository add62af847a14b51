// Stand-in for Minecraft's DataComponents (Minecraft is not served here): only what objanim calls.
package net.minecraft.core.component;

public class DataComponents {
}
