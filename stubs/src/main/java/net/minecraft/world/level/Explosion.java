// Stand-in for Minecraft's Explosion (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Entity source, double x, double y, double z, float radius) {
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Vec3 center() { return this.center; }
    public float radius() { return this.radius; }
    public Entity getDirectSourceEntity() { return this.source; }
    /**
     * Stays empty here, since this stub never runs an explosion to fill it.
     */
    public List<BlockPos> getToBlow() { return this.toBlow; }
}
