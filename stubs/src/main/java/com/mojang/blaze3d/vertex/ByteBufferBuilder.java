// Stand-in for Mojang's ByteBufferBuilder (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A growing direct byte buffer in native order. */
public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) { buffer = allocate(Math.max(capacity, 16)); }

    private static ByteBuffer allocate(int capacity) { return ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder()); }

    /** Appends size zero bytes and returns their offset. */
    int reserve(int size) {
        int offset = buffer.position();
        if (buffer.remaining() < size) {
            ByteBuffer grown = allocate(Math.max(buffer.capacity() * 2, offset + size));
            buffer.flip();
            grown.put(buffer);
            buffer = grown;
        }
        buffer.position(offset + size);
        return offset;
    }

    ByteBuffer buffer() { return buffer; }

    /** Hands out the bytes written so far and starts empty again. */
    ByteBuffer take() {
        ByteBuffer out = allocate(buffer.position());
        out.put(buffer.duplicate().flip()).flip();
        buffer.clear();
        return out;
    }

    public void close() { }
}
