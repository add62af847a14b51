/*
 * Intercepts two player right-click events on the game event bus. A click on the top face of snow
 * while holding an item that supplies snow material is checked with SnowMaterialHandler.canAccept.
 * If it fits, vanilla handling is cancelled on both sides and only the server refills the cell,
 * using up one item when the refill changes something. A right-click with a snowball is replaced
 * by a SurfaceSnowballEntity that only the server spawns.
 */
package com.draritix.objanim.common.snow;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class SnowInteractionHandler {
    private SnowInteractionHandler() {}

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        ItemStack held = player.getItemInHand(event.getHand());
        int material = SnowMaterialHandler.materialEighths(held);
        // Items that supply no material, and clicks on any face but the top, fall through to
        // vanilla handling unchanged.
        if (material <= 0 || event.getHitVec().getDirection() != Direction.UP) {
            return;
        }

        Level level = player.level();
        if (!SnowMaterialHandler.canAccept(level, event.getPos(), Direction.UP, material)) {
            return;
        }

        // Cancelling on both client and server keeps vanilla placement from also running;
        // sidedSuccess gives each side its own success result.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
        // The client stops here, so only the server changes the world and shrinks the held stack.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // The item is used up only when refill reports that material was actually placed, and
        // never in instant-build mode.
        if (SnowMaterialHandler.refill(serverLevel, event.getPos(), event.getHitVec().getLocation(), material)
                && !player.getAbilities().instabuild) {
            held.shrink(1);
        }
    }

    /** A thrown snowball flies as a {@link SurfaceSnowballEntity}, which rolls on snow and settles. */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (!event.getItemStack().is(Items.SNOWBALL)) return;
        // Cancelling before the client-side return stops the vanilla snowball throw on both sides,
        // while only the server spawns the replacement entity.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(player.level().isClientSide));
        if (player.level().isClientSide) return;
        SurfaceSnowballEntity ball = new SurfaceSnowballEntity(player.level());
        ball.launchFrom(player);
        player.level().addFreshEntity(ball);
        if (!player.getAbilities().instabuild) event.getItemStack().shrink(1);
    }
}
