// Stand-in for Minecraft's StringTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag valueOf(String data) { return new StringTag(data); }

    public String getAsString() { return data; }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(java.io.DataOutput out) throws java.io.IOException { out.writeUTF(data); }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag other && data.equals(other.data); }

    @Override
    public int hashCode() { return data.hashCode(); }

    /**
     * This stub quotes without escaping, unlike Minecraft, whose SNBT escapes backslashes and
     * embedded quotes.
     */
    @Override
    public String toString() { return '"' + data + '"'; }
}
