// Stand-in for the optional VRRW trees mod's ObjBlockShapes, which objanim reaches by reflection
// (the mod is not served here): only its catalog of OBJ-shaped blocks.
package net.mcreator.vrrwtreesandlandscape.world.shape;

import java.util.Map;

/** One OBJ-shaped block, a stool (a prop, not a plant). */
public final class ObjBlockShapes {
    private ObjBlockShapes() {}

    public static Map<String, Boolean> catalog() {
        return Map.of("vrrwtreesandlandscape:oak_stool", false);
    }
}
