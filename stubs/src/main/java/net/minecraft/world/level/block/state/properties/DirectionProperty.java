// Stand-in for Minecraft's DirectionProperty (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state.properties;

public class DirectionProperty extends EnumProperty<net.minecraft.core.Direction> {
}
