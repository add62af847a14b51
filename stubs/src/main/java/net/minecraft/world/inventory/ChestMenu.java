// Stand-in for Minecraft's ChestMenu (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
}
