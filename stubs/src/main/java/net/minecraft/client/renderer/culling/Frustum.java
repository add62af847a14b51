// Stand-in for Minecraft's Frustum (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
