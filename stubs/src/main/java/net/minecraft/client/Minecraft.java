// Stand-in for Minecraft's Minecraft (Minecraft is not served here): only what objanim calls.
package net.minecraft.client;

public class Minecraft {
}
