// Stand-in for Minecraft's NbtIo (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

import java.io.*;

// The NBT binary layout: a named root compound (type byte, UTF name, payload), big-endian,
// GZIP-wrapped for the compressed forms.
public class NbtIo {
    private static final int MAX_DEPTH = 512;

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new java.util.zip.GZIPOutputStream(out)))) {
            write(tag, data);
        }
    }

    private static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(type, in, accounter, 0);
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // This stub charges the accounter for every decompressed byte read, unlike Minecraft,
        // where each tag reader charges an estimate of its in-memory size.
        InputStream counted = new FilterInputStream(new BufferedInputStream(new java.util.zip.GZIPInputStream(in))) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) accounter.accountBytes(1);
                return b;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                int n = super.read(buf, off, len);
                if (n > 0) accounter.accountBytes(n);
                return n;
            }
        };
        return read(new DataInputStream(counted), accounter);
    }

    public static CompoundTag readCompressed(java.nio.file.Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = java.nio.file.Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[length(in, accounter, 1)];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[length(in, accounter, 4)];
                for (int i = 0; i < data.length; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[length(in, accounter, 8)];
                for (int i = 0; i < data.length; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = length(in, accounter, 1);
                if (elementType == Tag.TAG_END && size > 0) throw new RuntimeException("Missing type on ListTag");
                ListTag list = new ListTag(elementType);
                for (int i = 0; i < size; i++) list.add(readPayload(elementType, in, accounter, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(t, in, accounter, depth + 1));
                }
                return compound;
            }
            // Short tags fail here because this stub has no case for them, whereas Minecraft reads
            // them.
            default: throw new IOException("Unsupported NBT tag type " + type);
        }
    }

    // Refuses a length whose payload could not fit in what the accounter still allows.
    private static int length(DataInput in, NbtAccounter accounter, int elementBytes) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length " + n);
        if ((long) n * elementBytes > accounter.remaining()) throw new RuntimeException("NBT length " + n + " exceeds the quota");
        return n;
    }
}
