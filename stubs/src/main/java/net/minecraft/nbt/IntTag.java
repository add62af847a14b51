// Stand-in for Minecraft's IntTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) { this.data = data; }

    public static IntTag valueOf(int data) { return new IntTag(data); }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return TAG_INT; }

    @Override
    public void write(java.io.DataOutput out) throws java.io.IOException { out.writeInt(data); }
}
