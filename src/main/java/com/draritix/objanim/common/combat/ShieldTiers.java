package com.draritix.objanim.common.combat;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * How much of a blocked hit a shield absorbs, per shield class, expressed as
 * a fraction of the incoming damage.
 *
 * <p>A parry is total absorption, and no class blocks more than it parries.
 */
public final class ShieldTiers {
	private ShieldTiers() {}

	public enum ShieldClass {
		/** Absorbs less, wider parry window. */
		LIGHT(-0.15f, 2),
		/**
		 * Resulting melee block fractions: LIGHT 0.70, STANDARD 0.85, HEAVY 0.95.
		 */
		STANDARD(0f, 0),
		/** Absorbs more, narrower timing window. Never 1.0 — see {@link #STANDARD_BLOCK_FRACTION}. */
		HEAVY(+0.10f, -2);

		private final float blockDelta;
		private final int windowBonusTicks;

		ShieldClass(float blockDelta, int windowBonusTicks) {
			this.blockDelta = blockDelta;
			this.windowBonusTicks = windowBonusTicks;
		}

		public float blockFraction() {
			// Clamped to [0, 1], so no delta can push a plain block past a parry.
			return clamp01(STANDARD_BLOCK_FRACTION + blockDelta);
		}

		/** Added to the base window's end, never to its start. */
		public int windowBonusTicks() {
			return windowBonusTicks;
		}
	}

	/** Melee block fraction of a standard shield on a plain block. */
	public static final float STANDARD_BLOCK_FRACTION = 0.85f;
	/** "No class may absorb more than a parry." */
	public static final float PARRY_BLOCK_FRACTION = 1.0f;
	/** Projectiles are always fully blocked. */
	public static final float PROJECTILE_BLOCK_FRACTION = 1.0f;

	/**
	 * @param stack the defender's offhand item
	 * @return the shield class; currently {@link ShieldClass#STANDARD} for
	 *         every stack, including an empty or missing one.
	 */
	public static ShieldClass classOf(ItemStack stack) {
		// A null or empty stack counts as STANDARD.
		if (stack == null || stack.isEmpty()) return ShieldClass.STANDARD;
		if (stack.is(Items.SHIELD)) return ShieldClass.STANDARD;
		return ShieldClass.STANDARD;
	}

	/**
	 * The defender-facing block fraction for one mitigated hit.
	 *
	 * @param projectile true for ranged damage, which is always fully blocked.
	 */
	public static float blockFraction(ShieldClass cls, ParryRules.Outcome outcome, boolean projectile) {
		// The parry case comes first, so a parry ignores both the shield class and the projectile
		// flag.
		if (outcome == ParryRules.Outcome.PARRY) return PARRY_BLOCK_FRACTION;
		if (projectile) return PROJECTILE_BLOCK_FRACTION;
		// A null class is treated as STANDARD.
		return (cls == null ? ShieldClass.STANDARD : cls).blockFraction();
	}

	private static float clamp01(float value) {
		return value < 0f ? 0f : Math.min(value, 1f);
	}
}
