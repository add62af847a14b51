// Stand-in for Minecraft's ModelPart (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.model.geom;

public final class ModelPart {
}
