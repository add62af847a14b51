// Stand-in for Minecraft's NbtAccounter (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

// Counts the uncompressed NBT bytes read and stops decoding past the quota.
public class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }

    public long remaining() { return quota - usage; }
}
