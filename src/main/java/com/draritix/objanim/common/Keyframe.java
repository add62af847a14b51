package com.draritix.objanim.common;

/**
 * One pose of a part or of the whole model: rotation in degrees, offset and scale per axis, and
 * an optional sound played when the frame is reached.
 */
public class Keyframe {
    public float rotationX = 0;
    public float rotationY = 0;
    public float rotationZ = 0;

    public float offsetX = 0;
    public float offsetY = 0;
    public float offsetZ = 0;

    public float scaleX = 1;
    public float scaleY = 1;
    public float scaleZ = 1;

    public String soundPath;
    /**
     * Boxed so that an unset chance (null) stays distinct from an explicit 0.
     */
    public Float soundChance;
    public String soundMode;

    public Keyframe() {}
}
