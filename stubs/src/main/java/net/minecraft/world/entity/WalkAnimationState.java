// Stand-in for Minecraft's WalkAnimationState (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float position, speed;

    public float position() { return this.position; }
    public float speed() { return this.speed; }
}
