// Stand-in for Minecraft's Frustum (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;

/** Culls nothing. */
public class Frustum {
    public Frustum(Matrix4f pose, Matrix4f projection) { }

    public boolean isVisible(AABB box) { return true; }
}
