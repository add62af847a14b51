// Stand-in for Mojang's DefaultVertexFormat (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
