// Stand-in for Mojang's VertexFormat (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum IndexType { SHORT, INT }
    public enum Mode { LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
}
