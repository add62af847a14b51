// Stand-in for Minecraft's DispenserMenu (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.inventory;

public class DispenserMenu extends AbstractContainerMenu {
}
