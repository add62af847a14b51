// Stand-in for Minecraft's ListTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

// A list of tags of one kind; the element type is set by the first element.
public class ListTag extends java.util.AbstractList<Tag> implements Tag {
    private final java.util.List<Tag> list = new java.util.ArrayList<>();
    private byte type;

    public ListTag() {
    }

    ListTag(byte type) {
        this.type = type;
    }

    public byte getElementType() { return type; }

    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public Tag get(int index) { return list.get(index); }

    @Override
    public int size() { return list.size(); }

    @Override
    public Tag set(int index, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.add(index, tag);
    }

    /**
     * An end tag, or a tag of another kind than the list holds, makes this return false and leaves
     * the list as it was; in Minecraft, add(Tag) goes through add(int, Tag) and throws
     * UnsupportedOperationException instead.
     */
    @Override
    public boolean add(Tag tag) {
        if (!accepts(tag)) return false;
        list.add(tag);
        return true;
    }

    @Override
    public Tag remove(int index) {
        Tag removed = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return removed;
    }

    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END || list.isEmpty()) type = tag.getId();
        return type == tag.getId();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public float getFloat(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof FloatTag tag ? tag.getAsFloat() : 0.0F;
    }

    public double getDouble(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag tag ? tag.getAsDouble() : 0.0D;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag(type);
        for (Tag tag : list) copy.list.add(tag.copy());
        return copy;
    }

    @Override
    public void write(java.io.DataOutput out) throws java.io.IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag tag : list) tag.write(out);
    }
}
