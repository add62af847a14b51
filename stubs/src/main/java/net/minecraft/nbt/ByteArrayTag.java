// Stand-in for Minecraft's ByteArrayTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsByteArray() { return data; }

    @Override
    public byte getId() { return TAG_BYTE_ARRAY; }

    @Override
    public Tag copy() { return new ByteArrayTag(data.clone()); }

    @Override
    public void write(java.io.DataOutput out) throws java.io.IOException {
        out.writeInt(data.length);
        for (byte value : data) out.writeByte(value);
    }

    @Override
    public boolean equals(Object o) { return o instanceof ByteArrayTag other && java.util.Arrays.equals(data, other.data); }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(data); }

    /**
     * Prints plain Java array form such as [1, 2], not Minecraft's SNBT form [B;1B,2B].
     */
    @Override
    public String toString() { return java.util.Arrays.toString(data); }
}
