// Stand-in for Minecraft's ClipContext (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING; }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER; }

    private final Vec3 from, to;

    /**
     * Only the two ends are kept; Minecraft's ClipContext also keeps block, fluid and entity to
     * pick shapes.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) { this.from = from; this.to = to; }
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) { this.from = from; this.to = to; }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
}
