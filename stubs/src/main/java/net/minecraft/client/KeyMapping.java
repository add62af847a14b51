// Stand-in for Minecraft's KeyMapping (Minecraft is not served here): only what objanim calls.
package net.minecraft.client;

public class KeyMapping {
}
