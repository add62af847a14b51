package com.draritix.objanim.common.combat;

import com.draritix.objanim.common.SmoothTerrainConfigManager;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Parries an inbound melee blow with a raised sword: the struck blow is
 * blunted and the defender's blade takes the wear.
 *
 * <p>Runs at {@link EventPriority#HIGH}. A player who is blocking or holds a
 * shield in the offhand is left to the shield.
 */
@EventBusSubscriber(modid = "objanim")
public final class SwordBlockEvents {
    /** Fraction of an incoming blow a sword parry stops; the rest lands. */
    private static final float SWORD_BLOCK_FRACTION = 0.55F;

    /** Durability a parry costs the sword. */
    private static final int DURABILITY_COST = 1;

    private SwordBlockEvents() {
    }

    /**
     * HIGH priority lets this reduce the amount before normal-priority listeners read it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // The config check comes first, so a disabled feature costs nothing per hit.
        if (!SmoothTerrainConfigManager.isCombatSwordBlockEnabled()) {
            return;
        }

        LivingEntity entity = event.getEntity();
        // Only the server applies the cut and the durability loss, so each parry is counted once.
        if (!(entity instanceof Player player) || player.level().isClientSide) {
            return;
        }

        // The same tick feeds both the guard expiry check and the guard-break check.
        long gameTime = player.level().getGameTime();
        // Only a player actually holding guard blocks.
        if (!SwordGuardState.isGuarding(player, gameTime)) {
            return;
        }

        // A sword does not stop arrows, so projectiles land as a normal hit.
        if (event.getSource().is(DamageTypeTags.IS_PROJECTILE)) {
            return;
        }
        // Armour-piercing/unblockable blows are not caught by a blade.
        if (event.getSource().is(DamageTypeTags.BYPASSES_ARMOR)) {
            return;
        }
        // No direct attacker (fall, fire, magic) — nothing to parry.
        if (event.getSource().getDirectEntity() == null) {
            return;
        }
        // Guard broken: the next blow lands free.
        if (ClashState.isGuardBroken(player, gameTime)) {
            return;
        }

        // The sword must be in the main hand when the blow lands. Raising guard and then swapping
        // items is refused here.
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty() || !held.is(ItemTags.SWORDS)) {
            return;
        }

        if (player.isBlocking()) {
            // Already blocking with a shield.
            return;
        }
        if (player.getOffhandItem().canPerformAction(ItemAbilities.SHIELD_BLOCK)) {
            // A shield in the offhand takes the blow instead.
            return;
        }

        // 45% of the blow lands, which is the complement of SWORD_BLOCK_FRACTION. For example, 10
        // damage becomes 4.5.
        event.setAmount(event.getAmount() * 0.45F);
        // The wear is applied after the cut, so a sword that breaks here has still reduced this
        // hit.
        held.hurtAndBreak(DURABILITY_COST, player, EquipmentSlot.MAINHAND);
        // A null player sends the sound to everyone nearby, including the defender.
        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.SHIELD_BLOCK,
                SoundSource.PLAYERS,
                0.55F,
                1.4F);
    }
}
