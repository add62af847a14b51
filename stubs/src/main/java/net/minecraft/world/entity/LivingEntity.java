// Stand-in for Minecraft's LivingEntity (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<Attribute>, Double> attributes = new HashMap<>();
    private final Set<Holder<MobEffect>> effects = new HashSet<>();
    private float health = 20.0F;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private boolean fallFlying, autoSpinAttack, sleeping, baby;
    public int hurtTime;
    public float yBodyRot, yBodyRotO;
    public float xxa, zza;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private float speed = 0.1F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getHealth() { return this.health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, this.getMaxHealth())); }
    /**
     * Fixed at 20 in this stub; Minecraft reads the max-health attribute.
     */
    public float getMaxHealth() { return 20.0F; }
    public boolean isDeadOrDying() { return this.health <= 0.0F; }
    @Override public boolean isAlive() { return !this.isRemoved() && this.health > 0.0F; }
    public LivingEntity getLastHurtByMob() { return this.lastHurtByMob; }
    @Override public boolean isPickable() { return !this.isRemoved(); }
    public boolean isBaby() { return this.baby; }
    /**
     * Always the right arm here, with no setting that changes it.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public float getSpeed() { return this.speed; }
    @Override public float maxUpStep() { return 0.6F; }
    @Override protected double getDefaultGravity() { return 0.08; }

    /** Damage goes through LivingIncomingDamageEvent, whose handlers may change or cancel it. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.isInvulnerable() || this.isDeadOrDying()) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        this.setHealth(this.health - event.getAmount());
        this.hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) {
            this.lastHurtByMob = attacker;
            this.lastHurtByMobTimestamp = this.tickCount;
        }
        // The entity is removed at once on death; Minecraft keeps it for a death animation first
        // and removes it later.
        if (this.isDeadOrDying()) this.remove(RemovalReason.KILLED);
        return true;
    }

    /** The base value plus the added modifiers of the main-hand item. */
    public double getAttributeValue(Holder<Attribute> attribute) {
        // Modifiers from other slots, armor or effects are ignored, as are the multiplying
        // operations; Minecraft applies every operation from the entity's attribute map.
        Double value = this.attributes.get(attribute);
        double total = value != null ? value : attribute.value().getDefaultValue();
        for (ItemAttributeModifiers.Entry entry : this.getMainHandItem().getItem().getDefaultAttributeModifiers().modifiers()) {
            if (entry.attribute().equals(attribute) && entry.slot() == EquipmentSlotGroup.MAINHAND
                    && entry.modifier().operation() == AttributeModifier.Operation.ADD_VALUE) total += entry.modifier().amount();
        }
        return total;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return this.effects.contains(effect); }

    // ---- held and worn items ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return this.equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { this.equipment.put(slot, stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return this.getItemBySlot(getSlotForHand(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        this.setItemSlot(getSlotForHand(hand), stack);
    }

    public ItemStack getMainHandItem() { return this.getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return this.getItemBySlot(EquipmentSlot.OFFHAND); }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = this.getItemInHand(hand);
        if (stack.isEmpty() || this.isUsingItem()) return;
        this.useItem = stack;
        this.usedItemHand = hand;
        this.useItemRemaining = stack.getUseDuration(this);
    }

    public boolean isUsingItem() { return !this.useItem.isEmpty(); }
    public ItemStack getUseItem() { return this.useItem; }
    public int getUseItemRemainingTicks() { return this.useItemRemaining; }
    public InteractionHand getUsedItemHand() { return this.usedItemHand; }
    /**
     * Blocking, the attack swing and climbing are fixed off in this stub, and swing does nothing;
     * in Minecraft they follow shield use, the arm swing and the block the entity is in.
     */
    public boolean isBlocking() { return false; }
    public float getAttackAnim(float partialTick) { return 0.0F; }
    public void swing(InteractionHand hand) {
    }

    // ---- movement states ----
    public boolean isFallFlying() { return this.fallFlying; }
    public boolean isAutoSpinAttack() { return this.autoSpinAttack; }
    public boolean onClimbable() { return false; }
    public boolean isSleeping() { return this.sleeping; }
    public float getSwimAmount(float partialTick) { return this.isSwimming() ? 1.0F : 0.0F; }
    public static EquipmentSlot getSlotForHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }

    // Hooks the surface-net mixins attach to; no movement physics runs here.
    protected boolean jumping;
    protected void jumpFromGround() { }
    public void knockback(double strength, double x, double z) { }
    public void travel(net.minecraft.world.phys.Vec3 travelVector) { }

    /** The item in use counts its remaining use ticks down, so does hurtTime; an attacker dead or 100 ticks past is forgotten. */
    @Override
    public void tick() {
        super.tick();
        // The count stops at zero and the use never finishes; Minecraft completes the item's use
        // when time runs out.
        if (this.isUsingItem() && this.useItemRemaining > 0) this.useItemRemaining--;
        if (this.hurtTime > 0) this.hurtTime--;
        if (this.lastHurtByMob != null && (!this.lastHurtByMob.isAlive() || this.tickCount - this.lastHurtByMobTimestamp > 100)) this.lastHurtByMob = null;
    }
}
