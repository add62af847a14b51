// Stand-in for Minecraft's Direction (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;
    public enum Axis { X, Y, Z; }
    public enum AxisDirection { POSITIVE, NEGATIVE; }
    public enum Plane { HORIZONTAL, VERTICAL; }
}
