// Stand-in for Minecraft's LongTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) { this.data = data; }

    public static LongTag valueOf(long data) { return new LongTag(data); }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return TAG_LONG; }

    @Override
    public void write(java.io.DataOutput out) throws java.io.IOException { out.writeLong(data); }
}
