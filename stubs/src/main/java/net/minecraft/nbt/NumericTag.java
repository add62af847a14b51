// Stand-in for Minecraft's NumericTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public byte getAsByte() { return getAsNumber().byteValue(); }

    public int getAsInt() { return getAsNumber().intValue(); }

    public long getAsLong() { return getAsNumber().longValue(); }

    public float getAsFloat() { return getAsNumber().floatValue(); }

    public double getAsDouble() { return getAsNumber().doubleValue(); }

    @Override
    public Tag copy() { return this; }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getAsNumber().equals(((NumericTag) o).getAsNumber());
    }

    @Override
    public int hashCode() { return getAsNumber().hashCode(); }

    /**
     * This stub prints the bare number, unlike Minecraft, whose SNBT adds a type suffix such as 3L
     * or 1.5f.
     */
    @Override
    public String toString() { return String.valueOf(getAsNumber()); }
}
