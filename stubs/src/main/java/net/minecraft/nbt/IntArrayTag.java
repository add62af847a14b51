// Stand-in for Minecraft's IntArrayTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] getAsIntArray() { return data; }

    @Override
    public byte getId() { return TAG_INT_ARRAY; }

    @Override
    public Tag copy() { return new IntArrayTag(data.clone()); }

    @Override
    public void write(java.io.DataOutput out) throws java.io.IOException {
        out.writeInt(data.length);
        for (int value : data) out.writeInt(value);
    }

    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag other && java.util.Arrays.equals(data, other.data); }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(data); }

    /**
     * This stub prints "[1, 2, 3]", unlike Minecraft, which prints SNBT such as "[I;1,2,3]".
     */
    @Override
    public String toString() { return java.util.Arrays.toString(data); }
}
