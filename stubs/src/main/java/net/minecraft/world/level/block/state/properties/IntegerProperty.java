// Stand-in for Minecraft's IntegerProperty (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends Property<Integer> {
}
