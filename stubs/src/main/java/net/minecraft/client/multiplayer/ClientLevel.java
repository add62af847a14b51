// Stand-in for Minecraft's ClientLevel (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
    public ClientLevel() {
        super(true, OVERWORLD);
    }
}
