// Stand-in for Minecraft's FloatTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) { this.data = data; }

    public static FloatTag valueOf(float data) { return new FloatTag(data); }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return TAG_FLOAT; }

    @Override
    public void write(java.io.DataOutput out) throws java.io.IOException { out.writeFloat(data); }
}
