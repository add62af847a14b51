// Stand-in for Minecraft's EnumProperty (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
}
