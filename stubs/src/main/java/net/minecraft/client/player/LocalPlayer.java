// Stand-in for Minecraft's LocalPlayer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
    }
    public Input input = new Input();

    public void aiStep() { }

    @Override
    public boolean isLocalPlayer() { return true; }
}
