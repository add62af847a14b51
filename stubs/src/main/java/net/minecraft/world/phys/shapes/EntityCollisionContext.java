// Stand-in for Minecraft's EntityCollisionContext (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext implements CollisionContext {
}
