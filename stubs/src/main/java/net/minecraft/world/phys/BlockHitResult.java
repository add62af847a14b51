// Stand-in for Minecraft's BlockHitResult (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
}
