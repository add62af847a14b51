// Stand-in for NeoForge's ItemEntityPickupEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class ItemEntityPickupEvent extends net.neoforged.bus.api.Event {
    private final Player player;

    /**
     * The item entity is ignored, so unlike NeoForge there is no getItemEntity.
     */
    protected ItemEntityPickupEvent(Player player, ItemEntity itemEntity) { this.player = player; }

    public Player getPlayer() { return this.player; }

    public static class Post extends ItemEntityPickupEvent {
        private final ItemStack originalStack;

        public Post(Player player, ItemEntity itemEntity, ItemStack originalStack) {
            super(player, itemEntity);
            this.originalStack = originalStack;
        }

        public ItemStack getOriginalStack() { return this.originalStack; }
    }
}
