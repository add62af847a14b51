package com.draritix.objanim.common.combat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * The grappling hook: each use fires {@link GrappleService#tryGrapple}. Only a shot that latches
 * wears the hook; a miss costs nothing.
 */
public class GrappleItem extends Item {
	public GrappleItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// The anchor is resolved on the server only; the client just swings.
		if (level.isClientSide) return InteractionResultHolder.success(stack);
		if (player instanceof ServerPlayer serverPlayer && GrappleService.tryGrapple(serverPlayer)) {
			stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
			return InteractionResultHolder.success(stack);
		}
		return InteractionResultHolder.fail(stack);
	}
}
