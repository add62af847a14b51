// Stand-in for Minecraft's Player (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {
    private static final EntityType<Player> TYPE = new EntityType<>(null, MobCategory.MISC, 0.6F, 1.8F, "player");

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel, totalExperience;
    public float experienceProgress;

    protected Player(Level level, GameProfile gameProfile) {
        super(TYPE, level);
        this.gameProfile = gameProfile;
        this.setUUID(gameProfile.getId());
        this.inventoryMenu = new InventoryMenu(this.inventory, !level.isClientSide, this);
        this.containerMenu = this.inventoryMenu;
    }

    /** Closes the open menu and goes back to the player's own inventory. */
    public void closeContainer() {
        this.containerMenu.removed(this);
        this.containerMenu = this.inventoryMenu;
    }

    public GameProfile getGameProfile() { return this.gameProfile; }
    @Override public Component getName() { return Component.literal(this.gameProfile.getName()); }
    public Inventory getInventory() { return this.inventory; }
    public Abilities getAbilities() { return this.abilities; }
    public ItemCooldowns getCooldowns() { return this.cooldowns; }
    /**
     * Fixed false here, whereas the game's players answer from their game mode, so both reach
     * ranges below always give the survival values.
     */
    public boolean isCreative() { return false; }
    @Override public boolean isSpectator() { return false; }
    public boolean isLocalPlayer() { return false; }
    /**
     * Always false here; the game checks the fluid at eye height against the tag.
     */
    public boolean isEyeInFluid(TagKey<Fluid> fluid) { return false; }
    public boolean hasInfiniteMaterials() { return this.abilities.instabuild; }
    public boolean mayBuild() { return this.abilities.mayBuild; }
    public void awardStat(Stat<?> stat) {
    }

    /**
     * Fixed standing value; in the game the eyes sit lower when crouching, swimming or sleeping.
     */
    @Override
    public float getEyeHeight() { return 1.62F; }

    /** On the server the player touches the entities near it, which is how items are picked up. */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) return;
        for (Entity e : this.level().getEntities(this, this.getBoundingBox().inflate(1.0, 0.5, 1.0))) e.playerTouch(this);
    }

    /** Prints the message, as the stand-in has no chat or action bar. */
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }

    public void sendSystemMessage(Component message) { this.displayClientMessage(message, false); }

    // ---- items ----
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> this.inventory.getSelected();
            case OFFHAND -> this.inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> this.inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> this.inventory.items.set(this.inventory.selected, stack);
            case OFFHAND -> this.inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> this.inventory.armor.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
            default -> { }
        }
    }

    /** Tool speeds are not modelled: every block breaks at bare-hand speed. */
    public float getDestroySpeed(BlockState state) { return 1.0F; }

    // ---- reach ----
    public double blockInteractionRange() { return this.isCreative() ? 5.0 : 4.5; }
    public double entityInteractionRange() { return this.isCreative() ? 5.0 : 3.0; }

    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double range = this.blockInteractionRange() + extra;
        Vec3 eye = this.getEyePosition();
        double dx = Math.max(0.0, Math.max(pos.getX() - eye.x, eye.x - pos.getX() - 1.0));
        double dy = Math.max(0.0, Math.max(pos.getY() - eye.y, eye.y - pos.getY() - 1.0));
        double dz = Math.max(0.0, Math.max(pos.getZ() - eye.z, eye.z - pos.getZ() - 1.0));
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = this.getEyePosition(partialTick);
        Vec3 end = eye.add(this.getViewVector(partialTick).scale(distance));
        return this.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- experience ----
    public int getXpNeededForNextLevel() {
        if (this.experienceLevel >= 30) return 112 + (this.experienceLevel - 30) * 9;
        return this.experienceLevel >= 15 ? 37 + (this.experienceLevel - 15) * 5 : 7 + this.experienceLevel * 2;
    }

    /**
     * Unlike the game's method, which also drops levels while progress is below zero and raises
     * the score, negative points here can leave experienceProgress negative without lowering
     * experienceLevel.
     */
    public void giveExperiencePoints(int points) {
        this.experienceProgress += (float) points / this.getXpNeededForNextLevel();
        this.totalExperience = Math.max(0, this.totalExperience + points);
        while (this.experienceProgress >= 1.0F) {
            this.experienceProgress = (this.experienceProgress - 1.0F) * this.getXpNeededForNextLevel();
            this.experienceLevel++;
            this.experienceProgress /= this.getXpNeededForNextLevel();
        }
    }
}
