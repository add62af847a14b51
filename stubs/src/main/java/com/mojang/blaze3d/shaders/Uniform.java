// Stand-in for Mojang's Uniform (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

/** Accepts values and uploads nothing. */
public class Uniform {
    public Uniform(String name) { }

    public void set(int x) { }
    public void set(int x, int y) { }
    public void set(float x) { }
    public void set(float x, float y, float z) { }
    public void set(float x, float y, float z, float w) { }
    public void set(Matrix4f matrix) { }
    public void setSafe(float x, float y, float z, float w) { }
    public void setSafe(int x, int y, int z, float w) { }
}
