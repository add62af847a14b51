// Stand-in for Mojang's Axis (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.math;

public interface Axis {
}
