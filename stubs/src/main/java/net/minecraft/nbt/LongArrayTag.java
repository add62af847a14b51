// Stand-in for Minecraft's LongArrayTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsLongArray() { return data; }

    @Override
    public byte getId() { return TAG_LONG_ARRAY; }

    @Override
    public Tag copy() { return new LongArrayTag(data.clone()); }

    @Override
    public void write(java.io.DataOutput out) throws java.io.IOException {
        out.writeInt(data.length);
        for (long value : data) out.writeLong(value);
    }

    @Override
    public boolean equals(Object o) { return o instanceof LongArrayTag other && java.util.Arrays.equals(data, other.data); }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(data); }

    /**
     * This stub prints "[1, 2, 3]", unlike Minecraft, which prints SNBT with an "L;" prefix and an
     * L after each value.
     */
    @Override
    public String toString() { return java.util.Arrays.toString(data); }
}
