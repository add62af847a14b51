// Stand-in for Minecraft's CollisionContext (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
