// Stand-in for Minecraft's CreativeModeTabs (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class CreativeModeTabs {
}
