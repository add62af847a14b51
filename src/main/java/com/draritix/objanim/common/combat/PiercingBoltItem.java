package com.draritix.objanim.common.combat;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * The piercing bolt: drawn like a bow, released as a {@link PiercingBoltEntity}.
 */
public class PiercingBoltItem extends Item {
	/** Ticks of draw time to reach full power. */
	public static final int FULL_CHARGE_TICKS = 20;
	/** Below this the draw is treated as a misfire and nothing is spent. */
	private static final int MIN_CHARGE_TICKS = 5;
	private static final int COOLDOWN_TICKS = 30;

	public PiercingBoltItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public @NotNull UseAnim getUseAnimation(@NotNull ItemStack stack) {
		return UseAnim.BOW;
	}

	@Override
	public int getUseDuration(@NotNull ItemStack stack, @NotNull LivingEntity entity) {
		// Effectively unlimited. The charge is measured as this value minus timeLeft.
		return 72000;
	}

	@Override
	public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
		player.startUsingItem(hand);
		return InteractionResultHolder.consume(player.getItemInHand(hand));
	}

	@Override
	public void releaseUsing(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity entity, int timeLeft) {
		if (!(entity instanceof Player player)) return;
		int held = getUseDuration(stack, entity) - timeLeft;
		// Returns before the cooldown, the stat and item consumption, so a misfire spends nothing.
		if (held < MIN_CHARGE_TICKS) return;
		// Charge reaches 1.0 after 20 ticks and is capped there.
		float charge = Math.min(1.0f, (float) held / FULL_CHARGE_TICKS);
		// Quadratic ramp: the first half of the draw buys almost nothing, so
		// releasing early is never a *good* shot, only a *possible* one.
		float power = 0.9f + 1.7f * charge * charge;
		level.playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.8f, 1.1f + charge * 0.4f);
		// Only the server spawns the bolt. The sound, stat, cooldown and consumption run on both
		// sides.
		if (!level.isClientSide) {
			PiercingBoltEntity bolt = new PiercingBoltEntity(level, player);
			bolt.setItem(stack);
			bolt.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0f, power, 0.6f);
			level.addFreshEntity(bolt);
		}
		player.awardStat(Stats.ITEM_USED.get(this));
		player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
		// Creative players keep the stack.
		if (!player.getAbilities().instabuild) {
			stack.consume(1, player);
		}
	}
}
