// Stand-in for Minecraft's DoubleTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) { this.data = data; }

    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return TAG_DOUBLE; }

    @Override
    public void write(java.io.DataOutput out) throws java.io.IOException { out.writeDouble(data); }
}
