// Stand-in for Minecraft's ServerData (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;
}
