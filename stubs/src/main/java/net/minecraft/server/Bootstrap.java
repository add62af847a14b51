// Stand-in for Minecraft's Bootstrap (Minecraft is not served here): only what objanim calls.
package net.minecraft.server;

public class Bootstrap {
}
