// Stand-in for Minecraft's EntityHitResult (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys;

public class EntityHitResult extends HitResult {
}
