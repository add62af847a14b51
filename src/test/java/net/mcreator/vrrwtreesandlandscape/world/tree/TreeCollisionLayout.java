// Stand-in for the optional VRRW trees mod's TreeCollisionLayout, which objanim reaches by
// reflection (the mod is not served here): only the four harvest statics, for one test oak.
package net.mcreator.vrrwtreesandlandscape.world.tree;

/** Every authored tree is the test oak: a one-block trunk four blocks high with one branch. */
public final class TreeCollisionLayout {
    private static final float TRUNK_AREA = 1.0F;
    private static final float TRUNK_HEIGHT = 4.0F;

    private TreeCollisionLayout() {}

    public static String objModelPath(String woodType, int variantId, boolean procedural) {
        return procedural ? null : "objanim:models/obj/test_oak.obj";
    }

    /** The trunk's wood between two local heights. */
    public static float volumeBetween(String woodType, int variantId, boolean procedural, float fromY, float toY) {
        float from = Math.max(0.0F, Math.min(TRUNK_HEIGHT, fromY));
        float to = Math.max(0.0F, Math.min(TRUNK_HEIGHT, toY));
        return Math.max(0.0F, to - from) * TRUNK_AREA;
    }

    public static float[] trunkAxis(String woodType, int variantId, boolean procedural) {
        return new float[] {0.0F, 0.0F};
    }

    public static float[] trunkRadiusProfile(String woodType, int variantId, boolean procedural) {
        return null;
    }
}
