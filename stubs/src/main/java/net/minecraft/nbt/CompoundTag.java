// Stand-in for Minecraft's CompoundTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

// Named tags. Typed getters give 0, "", an empty array, list or compound when the key is
// missing or holds another kind; numeric getters read any numeric kind.
public class CompoundTag implements Tag {
    private final java.util.Map<String, Tag> tags = new java.util.HashMap<>();

    @Override
    public byte getId() { return TAG_COMPOUND; }

    public Tag put(String key, Tag tag) {
        if (tag == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    public void putByte(String key, byte value) { tags.put(key, ByteTag.valueOf(value)); }

    public void putBoolean(String key, boolean value) { putByte(key, (byte) (value ? 1 : 0)); }

    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }

    public void putLong(String key, long value) { tags.put(key, LongTag.valueOf(value)); }

    public void putFloat(String key, float value) { tags.put(key, FloatTag.valueOf(value)); }

    public void putDouble(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); }

    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }

    public void putByteArray(String key, byte[] value) { tags.put(key, new ByteArrayTag(value)); }

    public void putIntArray(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }

    public void putLongArray(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }

    public void putUUID(String key, java.util.UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag tag && tag.getAsIntArray().length == 4;
    }

    public java.util.UUID getUUID(String key) {
        int[] v = getIntArray(key);
        if (v.length != 4) throw new IllegalArgumentException("Could not read UUID from " + key + ": expected 4 ints, got " + v.length);
        return new java.util.UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.getId() == type || type == TAG_ANY_NUMERIC && tag instanceof NumericTag);
    }

    private NumericTag numeric(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag : null;
    }

    public byte getByte(String key) { NumericTag t = numeric(key); return t == null ? 0 : t.getAsByte(); }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public int getInt(String key) { NumericTag t = numeric(key); return t == null ? 0 : t.getAsInt(); }

    public long getLong(String key) { NumericTag t = numeric(key); return t == null ? 0L : t.getAsLong(); }

    public float getFloat(String key) { NumericTag t = numeric(key); return t == null ? 0.0F : t.getAsFloat(); }

    public double getDouble(String key) { NumericTag t = numeric(key); return t == null ? 0.0D : t.getAsDouble(); }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.getAsString() : "";
    }

    public byte[] getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag tag ? tag.getAsByteArray() : new byte[0];
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag tag ? tag.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag tag ? tag.getAsLongArray() : new long[0];
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) return list;
        return new ListTag();
    }

    public java.util.Set<String> getAllKeys() { return tags.keySet(); }

    public void remove(String key) { tags.remove(key); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        for (java.util.Map.Entry<String, Tag> e : tags.entrySet()) copy.tags.put(e.getKey(), e.getValue().copy());
        return copy;
    }

    @Override
    public void write(java.io.DataOutput out) throws java.io.IOException {
        for (java.util.Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) { return o == this || o instanceof CompoundTag other && tags.equals(other.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    /**
     * Prints Java map form, with "=" between key and value, not Minecraft's SNBT form with ":".
     * Key order follows the HashMap.
     */
    @Override
    public String toString() { return tags.toString(); }
}
