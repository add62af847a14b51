// Stand-in for Minecraft's MutableComponent (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.chat;

// Text only: a literal or a translation key (shown as the key, no language is loaded), then the
// appended siblings. Styles do nothing.
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final java.util.List<Component> siblings = new java.util.ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : key);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(net.minecraft.ChatFormatting... formats) {
        return this;
    }

    @Override
    public String toString() { return getString(); }

    // Components compare by content, as item components holding names do.
    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent that && java.util.Objects.equals(text, that.text)
                && java.util.Objects.equals(key, that.key) && java.util.Arrays.deepEquals(args, that.args)
                && siblings.equals(that.siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(text, key, java.util.Arrays.deepHashCode(args), siblings);
    }

    /** The component as NBT, so a name saved with an item reads back equal: {text} or {translate, with}, then {extra}. */
    public net.minecraft.nbt.CompoundTag toTag() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        if (text != null) tag.putString("text", text);
        else tag.putString("translate", key);
        net.minecraft.nbt.ListTag with = new net.minecraft.nbt.ListTag();
        for (Object arg : args) with.add(arg instanceof MutableComponent c ? c.toTag() : Component.literal(String.valueOf(arg)).toTag());
        if (!with.isEmpty()) tag.put("with", with);
        net.minecraft.nbt.ListTag extra = new net.minecraft.nbt.ListTag();
        for (Component sibling : siblings) extra.add(((MutableComponent) sibling).toTag());
        if (!extra.isEmpty()) tag.put("extra", extra);
        return tag;
    }

    public static MutableComponent fromTag(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag with = tag.getList("with", net.minecraft.nbt.Tag.TAG_COMPOUND);
        Object[] args = new Object[with.size()];
        for (int i = 0; i < args.length; i++) args[i] = fromTag(with.getCompound(i));
        MutableComponent component = tag.contains("text") ? new MutableComponent(tag.getString("text"), null, args)
                : new MutableComponent(null, tag.getString("translate"), args);
        net.minecraft.nbt.ListTag extra = tag.getList("extra", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < extra.size(); i++) component.append(fromTag(extra.getCompound(i)));
        return component;
    }
}
