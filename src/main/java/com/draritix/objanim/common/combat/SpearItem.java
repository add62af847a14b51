/*
 * Implements a charged melee thrust for a tiered item whose main-hand attributes add damage and
 * reach and lower attack speed. Using the item starts a long charge, and releasing it turns the
 * ticks held into a multiplier and a quality through SpearRules. A release that passes those gates
 * and the stamina check plays a sound, sets a cooldown and swings. On the server the thrust sweeps
 * a box along the look ray, keeps targets whose centre lies near the thrust segment, and damages
 * each one. It costs one point of durability when anything is hit and may spawn a ground shockwave
 * after a strong thrust.
 */
package com.draritix.objanim.common.combat;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats;
import com.draritix.objanim.common.shockwave.ServerShockwaveDispatcher;
import com.draritix.objanim.common.shockwave.ShockwaveKind;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * The spear: a charged thrust that hits everything along a short line in
 * front of the player.
 *
 * <p>Its attributes are data-component {@link ItemAttributeModifiers}.
 */
public class SpearItem extends TieredItem {
	/** Half width of the box swept along the thrust. */
	private static final double THRUST_HALF_WIDTH = 0.55;
	/**
	 * Applied after every release that gets past the charge and stamina checks, whether or not
	 * anything was hit.
	 */
	private static final int COOLDOWN_TICKS = 12;

	public SpearItem(Tier tier, Item.Properties properties) {
		super(tier, properties);
	}

	/**
	 * Example: a tier with a damage bonus of 3 gives +5 attack damage; attack speed falls by 2.9
	 * from the player's base of 4.0, and interaction range rises by about 1.2, all only while held
	 * in the main hand.
	 */
	public static ItemAttributeModifiers createAttributes(Tier tier) {
		return ItemAttributeModifiers.builder()
				.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
						tier.getAttackDamageBonus() + 2d, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
				.add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID,
						-2.9d, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
				.add(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(
						ResourceLocation.fromNamespaceAndPath("objanim", "spear_reach"),
						1.2000000000000002d, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
				.build();
	}

	@Override
	public @NotNull UseAnim getUseAnimation(@NotNull ItemStack stack) {
		return UseAnim.SPEAR;
	}

	@Override
	public int getUseDuration(@NotNull ItemStack stack, @NotNull LivingEntity entity) {
		// The very long duration means use ends on release, not by timing out, so held ticks
		// measure the charge.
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
		// Released with 71980 ticks left, the charge is 72000 - 71980 = 20 ticks.
		int held = getUseDuration(stack, entity) - timeLeft;
		double multiplier = SpearRules.thrustMultiplier(held);
		// A non-positive multiplier rejects the release outright: no sound, no stamina and no
		// cooldown.
		if (multiplier <= 0.0) return;
		double quality = SpearRules.chargeQuality(held);
		// A committed thrust costs stamina; a bare scratch does not.
		if (quality > 0.15 && !SurfaceNetSkillStats.trySpendStamina(player, (float) (SpearRules.THRUST_STAMINA_COST * quality))) return;
		level.playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.7f, (float) (1.5 - quality * 0.5));
		// Hit detection and damage run only on the server; the cooldown and swing below run on
		// both sides.
		if (!level.isClientSide) {
			thrust(level, player, stack, held, multiplier, quality);
		}
		player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
		player.swing(player.getUsedItemHand());
	}

	private void thrust(Level level, Player player, ItemStack stack, int heldTicks, double multiplier, double quality) {
		double reach = SpearRules.thrustReach(heldTicks);
		Vec3 eye = player.getEyePosition(1.0f);
		Vec3 look = player.getLookAngle();
		Vec3 end = eye.add(look.scale(reach));
		// The box runs from the eye to the end point, padded by 0.55 on every axis; for a diagonal
		// thrust it is much larger than the line, so it is only a coarse first filter.
		AABB sweep = new AABB(eye, end).inflate(THRUST_HALF_WIDTH);
		List<LivingEntity> hits = level.getEntitiesOfClass(LivingEntity.class, sweep,
				candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator());
		double base = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
		boolean offHand = player.getUsedItemHand() == InteractionHand.OFF_HAND;
		// Example: a main-hand sword adds +6 and the spear adds +5, so an attribute of 7 becomes 7
		// - 6 + 5 = 6. Only additive modifiers are swapped.
		if (offHand) {
			// The attribute carries the main-hand item's damage; swap it for the spear's own.
			base = base - mainHandAttackBonus(player.getMainHandItem()) + mainHandAttackBonus(stack);
		}
		boolean landed = false;
		for (LivingEntity target : hits) {
			// Fine filter: the target's box centre must lie within 0.9 of the eye-to-end segment.
			if (distanceToSegment(target.getBoundingBox().getCenter(), eye, end) > 0.9) continue;
			// Damage is the attribute base times the charge multiplier times the downhill bonus
			// for this attacker and target pair.
			double damage = base * multiplier * SpearRules.downhillBonus(CombatContext.of(player, target));
			target.hurt(level.damageSources().playerAttack(player), (float) damage);
			landed = true;
		}
		if (landed) {
			// Durability drops by one per thrust, however many targets were hit.
			stack.hurtAndBreak(1, player, offHand ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND);
		}
		// A near-full thrust that ends above solid ground sends out a little shock.
		if (quality > 0.75 && level instanceof ServerLevel sl && SmoothTerrainConfigManager.isShockwaveEnabled()) {
			BlockPos below = BlockPos.containing(end.x, end.y, end.z);
			// The block checked is the one directly under the block containing the thrust's end
			// point; air there means no shock.
			if (!level.getBlockState(below.below()).isAir()) {
				// The strength scales with quality, so a full thrust gives 0.35.
				ServerShockwaveDispatcher.spawn(sl, end, ShockwaveKind.MACE_GROUND, (float) (0.35 * quality));
			}
		}
	}

	private static double mainHandAttackBonus(ItemStack stack) {
		// A one-element array lets the lambda add to a running total that a plain local could not
		// hold.
		double[] sum = {0.0};
		stack.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
			if (attribute.equals(Attributes.ATTACK_DAMAGE) && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
				sum[0] += modifier.amount();
			}
		});
		return sum[0];
	}

	private static double distanceToSegment(Vec3 point, Vec3 from, Vec3 to) {
		Vec3 axis = to.subtract(from);
		double lenSq = axis.lengthSqr();
		// A zero-length segment degenerates to a point, so the distance is measured to its start.
		if (lenSq < 1.0E-8) return point.distanceTo(from);
		// Projection onto the axis is clamped to the segment; for a segment from (0,0,0) to
		// (4,0,0), the point (5,1,0) gives t = 5/4, clamped to 1, so the distance is about 1.41
		// and the spear misses.
		double t = Math.max(0.0, Math.min(1.0, point.subtract(from).dot(axis) / lenSq));
		return point.distanceTo(from.add(axis.scale(t)));
	}
}
