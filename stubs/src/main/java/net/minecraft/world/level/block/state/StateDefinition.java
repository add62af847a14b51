// Stand-in for Minecraft's StateDefinition (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state;

public class StateDefinition<O, S> {
    public static class Builder<O, S> {
    }
}
