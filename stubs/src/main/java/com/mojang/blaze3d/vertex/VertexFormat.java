// Stand-in for Mojang's VertexFormat (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Elements laid out one after another; a vertex is their byte sizes plus padding. */
public class VertexFormat {
    public enum IndexType {
        SHORT(5123), INT(5125);

        public final int asGLType;

        IndexType(int asGLType) { this.asGLType = asGLType; }
    }
    public enum Mode { LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }

    private final List<VertexFormatElement> elements;
    private final Map<VertexFormatElement, Integer> offsets = new HashMap<>();
    private final int vertexSize;

    private VertexFormat(List<VertexFormatElement> elements, int padding) {
        this.elements = List.copyOf(elements);
        int offset = 0;
        for (VertexFormatElement element : elements) {
            offsets.put(element, offset);
            offset += element.byteSize();
        }
        this.vertexSize = offset + padding;
    }

    public static Builder builder() { return new Builder(); }

    public List<VertexFormatElement> getElements() { return elements; }

    public int getVertexSize() { return vertexSize; }

    public int getOffset(VertexFormatElement element) { return offsets.getOrDefault(element, -1); }

    @Override
    public boolean equals(Object o) {
        return o instanceof VertexFormat other && vertexSize == other.vertexSize && elements.equals(other.elements);
    }

    @Override
    public int hashCode() { return elements.hashCode() * 31 + vertexSize; }

    public static class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private int padding;

        /**
         * The name is dropped in this stub; Minecraft's builder keeps it as the element's
         * attribute name.
         */
        public Builder add(String name, VertexFormatElement element) {
            elements.add(element);
            return this;
        }

        /**
         * Padding always lands at the vertex end in this stub; Minecraft's builder adds it where
         * called, shifting later elements.
         */
        public Builder padding(int bytes) {
            padding += bytes;
            return this;
        }

        public VertexFormat build() { return new VertexFormat(elements, padding); }
    }
}
