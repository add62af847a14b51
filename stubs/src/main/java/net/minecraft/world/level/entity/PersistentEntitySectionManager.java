// Stand-in for Minecraft's PersistentEntitySectionManager (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager<T extends EntityAccess> {
}
