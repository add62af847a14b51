// Stand-in for Mojang's Uniform (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.shaders;

public class Uniform {
}
