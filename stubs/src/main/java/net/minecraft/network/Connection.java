// Stand-in for Minecraft's Connection (Minecraft is not served here): only what objanim calls.
package net.minecraft.network;

public class Connection {
}
