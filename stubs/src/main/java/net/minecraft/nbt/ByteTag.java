// Stand-in for Minecraft's ByteTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) { this.data = data; }

    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return TAG_BYTE; }

    @Override
    public void write(java.io.DataOutput out) throws java.io.IOException { out.writeByte(data); }
}
