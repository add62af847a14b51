// Stand-in for Minecraft's Options (Minecraft is not served here): only what objanim calls.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", 0, "key.categories.gameplay");
    public boolean hideGui;

    /**
     * Always first person here; Minecraft returns the view the player has picked.
     */
    public CameraType getCameraType() { return CameraType.FIRST_PERSON; }

    public float getSoundSourceVolume(SoundSource source) { return 1.0F; }

    public int getEffectiveRenderDistance() { return 12; }

    public float getBackgroundOpacity(float defaultOpacity) { return defaultOpacity; }
}
