// Stand-in for Minecraft's MultiPlayerGameMode (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
}
