// Stand-in for Minecraft's ItemEntity (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public class ItemEntity extends net.minecraft.world.entity.Entity {
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private ItemStack item = ItemStack.EMPTY;
    protected int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        this.setPos(x, y, z);
        this.setItem(stack);
    }

    public ItemStack getItem() { return this.item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }
    public void setNoPickUpDelay() { this.pickupDelay = 0; }
    public void setNeverPickUp() { this.pickupDelay = INFINITE_PICKUP_DELAY; }
    public boolean hasPickUpDelay() { return this.pickupDelay > 0; }
    public void setUnlimitedLifetime() { this.age = -32768; }
    public boolean isMergable() { return this.isAlive() && this.pickupDelay != INFINITE_PICKUP_DELAY && this.age != -32768; }

    /** Counts the pickup delay down and the age up; an empty item, or one 6000 ticks old, goes. */
    @Override
    public void tick() {
        super.tick();
        if (this.pickupDelay > 0 && this.pickupDelay != INFINITE_PICKUP_DELAY) this.pickupDelay--;
        if (this.age != -32768) this.age++;
        if (this.item.isEmpty() || this.age >= 6000) this.discard();
    }

    /** What fits goes into the player's inventory, then ItemEntityPickupEvent.Post is posted. */
    @Override
    public void playerTouch(Player player) {
        // No ItemEntityPickupEvent.Pre is posted and there is no owner or target check; in
        // NeoForge, the Pre event can veto the pickup.
        if (this.level().isClientSide || this.pickupDelay != 0) return;
        ItemStack original = this.item.copy();
        int before = this.item.getCount();
        player.getInventory().add(this.item);
        if (this.item.getCount() < before) NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, original));
        if (this.item.isEmpty()) this.discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Age and pickup delay are written as ints here; Minecraft writes them as shorts.
        tag.putInt("Age", this.age);
        tag.putInt("PickupDelay", this.pickupDelay);
        if (!this.item.isEmpty()) tag.put("Item", this.item.save(this.level().registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.age = tag.getInt("Age");
        this.pickupDelay = tag.getInt("PickupDelay");
        this.item = tag.contains("Item") ? ItemStack.parseOptional(this.level().registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY;
        if (this.item.isEmpty()) this.discard();
    }
}
