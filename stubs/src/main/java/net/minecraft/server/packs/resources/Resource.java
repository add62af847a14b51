// Stand-in for Minecraft's Resource (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
