// Stand-in for Minecraft's EntityRenderDispatcher (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

/** Measures from the main camera; renders nothing. */
public class EntityRenderDispatcher {
    private final Camera camera;

    public EntityRenderDispatcher(Camera camera) { this.camera = camera; }

    public Quaternionf cameraOrientation() { return new Quaternionf(); }

    public double distanceToSqr(Entity entity) { return entity.position().distanceToSqr(camera.getPosition()); }
}
