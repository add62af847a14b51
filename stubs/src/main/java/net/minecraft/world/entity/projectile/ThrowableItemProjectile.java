// Stand-in for Minecraft's ThrowableItemProjectile (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends ThrowableProjectile {
    private ItemStack item;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    protected abstract Item getDefaultItem();

    public ItemStack getItem() { return this.item != null ? this.item : new ItemStack(this.getDefaultItem()); }
    /**
     * Keeps the whole count, unlike the game, which stores a one-item copy.
     */
    public void setItem(ItemStack stack) { this.item = stack.copy(); }
}
