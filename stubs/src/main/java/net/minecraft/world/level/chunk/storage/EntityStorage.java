// Stand-in for Minecraft's EntityStorage (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk.storage;

public class EntityStorage {
}
