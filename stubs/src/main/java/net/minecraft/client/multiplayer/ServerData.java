// Stand-in for Minecraft's ServerData (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
