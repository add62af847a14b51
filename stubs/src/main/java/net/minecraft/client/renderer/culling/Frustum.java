// Stand-in for Minecraft's Frustum (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** Culls nothing. */
public class Frustum {
    public boolean isVisible(AABB box) { return true; }
}
