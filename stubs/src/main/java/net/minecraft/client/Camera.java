// Stand-in for Minecraft's Camera (Minecraft is not served here): only what objanim calls.
package net.minecraft.client;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

/** Keeps a position; it does not follow an entity on its own. */
public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Vec3 position = Vec3.ZERO;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private boolean detached;

    protected void setPosition(Vec3 position) { this.position = position; }

    public Vec3 getPosition() { return position; }

    public boolean isInitialized() { return initialized; }

    /** Places the camera at the entity's eyes; no zoom-out or clipping is computed. */
    public void setup(BlockGetter area, net.minecraft.world.entity.Entity entity, boolean thirdPerson, boolean inverseView, float partialTick) {
        this.initialized = true;
        this.level = area;
        this.detached = thirdPerson;
        this.setPosition(entity.getEyePosition(partialTick));
    }

    private float getMaxZoom(float startingDistance) { return startingDistance; }
}
