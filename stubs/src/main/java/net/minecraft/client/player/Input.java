// Stand-in for Minecraft's Input (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.player;

/** The movement a host or test presses: impulses between -1 and 1. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
}
