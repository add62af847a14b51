// Stand-in for NeoForge's PlayerContainerEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class PlayerContainerEvent extends PlayerEvent {
    protected PlayerContainerEvent(Player player, AbstractContainerMenu container) { super(player); }

    public static class Close extends PlayerContainerEvent {
        public Close(Player player, AbstractContainerMenu container) { super(player, container); }
    }
}
