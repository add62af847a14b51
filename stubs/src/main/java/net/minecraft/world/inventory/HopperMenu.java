// Stand-in for Minecraft's HopperMenu (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.inventory;

public class HopperMenu extends AbstractContainerMenu {
}
