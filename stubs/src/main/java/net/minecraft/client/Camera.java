// Stand-in for Minecraft's Camera (Minecraft is not served here): only what objanim calls.
package net.minecraft.client;

public class Camera {
}
