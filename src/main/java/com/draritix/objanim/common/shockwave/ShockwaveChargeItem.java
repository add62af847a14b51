/*
 * Throws a charge projectile when the item is used: it plays the throw sound, spawns and launches
 * the projectile along the player's view on the server only, records the use stat, and takes one
 * item unless the player can instabuild.
 */
package com.draritix.objanim.common.shockwave;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Shockwave Charge: thrown like a snowball as a {@link ShockwaveChargeEntity}, whose impact
 * spawns the wave.
 */
public class ShockwaveChargeItem extends Item {
    /**
     * Launch speed given to shootFromRotation; the inaccuracy of 1.0 adds slight random spread.
     */
    private static final float THROW_POWER = 1.5f;

    public ShockwaveChargeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // With a null player, the server sends the sound to all nearby players, the thrower
        // included.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WIND_CHARGE_THROW, SoundSource.PLAYERS, 0.5f, 0.4f);
        // Only the server spawns the projectile; the stat and consumption run on both sides.
        if (!level.isClientSide) {
            ShockwaveChargeEntity charge = new ShockwaveChargeEntity(level, player);
            // This runs before one item is consumed below, so the projectile receives the stack
            // while it still holds the thrown item.
            charge.setItem(stack);
            charge.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0f, THROW_POWER, 1.0f);
            level.addFreshEntity(charge);
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        if (!player.getAbilities().instabuild) {
            stack.consume(1, player);
        }
        // The client gets SUCCESS, which swings the arm, and the server gets CONSUME.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
