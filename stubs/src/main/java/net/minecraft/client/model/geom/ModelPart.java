// Stand-in for Minecraft's ModelPart (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

/** A pivot with a rotation; it holds no cubes. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }
}
