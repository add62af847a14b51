// Stand-in for Minecraft's ItemStack (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.neoforged.neoforge.common.ItemAbility;

/** An item, a count and the data components set on it. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new LinkedHashMap<>());

    private final Item item;
    private int count;
    private int popTime;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) { this(item == null ? null : item.asItem(), count, new LinkedHashMap<>()); }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    /** Removes up to amount from this stack and returns it as a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count, new LinkedHashMap<>(components));
        copy.popTime = popTime;
        return copy;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }

    public int getMaxStackSize() { return getItem().getMaxStackSize(this); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    /** Sets the component (null removes it) and returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    public int getMaxDamage() { return getItem().getMaxDamage(); }

    /** Each of the item's attribute modifiers that applies in the slot. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Modifiers come only from the item's defaults here, not from an attribute-modifier
        // component on the stack as in Minecraft, and a group matches only as ANY, by the slot's
        // name or as HAND, while Minecraft's ARMOR group also matches the armor slots.
        for (ItemAttributeModifiers.Entry entry : getItem().getDefaultAttributeModifiers().modifiers()) {
            EquipmentSlotGroup group = entry.slot();
            if (group == EquipmentSlotGroup.ANY || group.name().equals(slot.name())
                    || (group == EquipmentSlotGroup.HAND && (slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND))) {
                action.accept(entry.attribute(), entry.modifier());
            }
        }
    }

    public boolean isDamageableItem() { return getMaxDamage() > 0; }

    public int getDamageValue() { return Mth.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage()); }

    /**
     * Damage is only floored at zero here; Minecraft also clamps it to the maximum damage.
     */
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, damage)); }

    /** Adds damage; a stack whose damage reaches its maximum breaks and loses one item. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // The entity and slot are ignored here: Minecraft skips creative players, lets
        // enchantments change the amount and plays break effects.
        if (!isDamageableItem() || amount <= 0) return;
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }

    /**
     * Always shrinks here, even for a creative player, whom Minecraft leaves untouched.
     */
    public void consume(int amount, LivingEntity entity) { shrink(amount); }

    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }

    public boolean canPerformAction(ItemAbility ability) { return getItem().canPerformAction(this, ability); }

    /** No stack here carries the adventure-mode break list. */
    public boolean canBreakBlockInAdventureMode(BlockInWorld block) { return false; }

    /**
     * Always true here, whatever the item; Minecraft checks the item against the enabled feature
     * flags.
     */
    public boolean isItemEnabled(FeatureFlagSet enabledFeatures) { return true; }

    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public void setPopTime(int popTime) { this.popTime = popTime; }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** The stack as NBT: its id, count and components. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        // Only custom data, custom name, dyed color and damage are written here; Minecraft's codec
        // writes every changed component, so others are lost on a save and parse round trip.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag saved = new CompoundTag();
        CustomData custom = get(DataComponents.CUSTOM_DATA);
        if (custom != null) saved.put(DataComponents.CUSTOM_DATA.toString(), custom.copyTag());
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name instanceof net.minecraft.network.chat.MutableComponent mutable) saved.put(DataComponents.CUSTOM_NAME.toString(), mutable.toTag());
        else if (name != null) saved.putString(DataComponents.CUSTOM_NAME.toString(), name.getString());
        DyedItemColor dyed = get(DataComponents.DYED_COLOR);
        if (dyed != null) saved.putInt(DataComponents.DYED_COLOR.toString(), dyed.rgb());
        if (has(DataComponents.DAMAGE)) saved.putInt(DataComponents.DAMAGE.toString(), get(DataComponents.DAMAGE));
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    /** The stack read from NBT, or nothing when the tag names no known item. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack stack = new ItemStack(item, compound.contains("count") ? compound.getInt("count") : 1);
        CompoundTag saved = compound.getCompound("components");
        String key = DataComponents.CUSTOM_DATA.toString();
        if (saved.contains(key)) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(saved.getCompound(key)));
        key = DataComponents.CUSTOM_NAME.toString();
        if (saved.contains(key, Tag.TAG_COMPOUND)) stack.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.MutableComponent.fromTag(saved.getCompound(key)));
        else if (saved.contains(key)) stack.set(DataComponents.CUSTOM_NAME, Component.literal(saved.getString(key)));
        key = DataComponents.DYED_COLOR.toString();
        if (saved.contains(key)) stack.set(DataComponents.DYED_COLOR, new DyedItemColor(saved.getInt(key)));
        key = DataComponents.DAMAGE.toString();
        if (saved.contains(key)) stack.setDamageValue(saved.getInt(key));
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
