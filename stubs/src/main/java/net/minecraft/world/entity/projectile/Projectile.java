// Stand-in for Minecraft's Projectile (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends net.minecraft.world.entity.Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() { return this.owner; }
    public void setOwner(Entity owner) { this.owner = owner; }

    /**
     * The inaccuracy argument is ignored, whereas the game adds a random spread scaled by it, so
     * stub shots fly exactly along the normalised direction.
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        double length = Math.sqrt(x * x + y * y + z * z);
        Vec3 motion = length == 0.0 ? Vec3.ZERO : new Vec3(x / length * velocity, y / length * velocity, z / length * velocity);
        this.setDeltaMovement(motion);
        this.setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        this.setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot), rollR = Math.toRadians(xRot + roll);
        this.shoot(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(rollR), Math.cos(yaw) * Math.cos(pitch), velocity, inaccuracy);
        Vec3 carried = shooter.getDeltaMovement();
        this.setDeltaMovement(this.getDeltaMovement().add(carried.x, shooter.onGround() ? 0.0 : carried.y, carried.z));
    }

    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult entityHit) this.onHitEntity(entityHit);
        else if (result instanceof BlockHitResult blockHit && result.getType() == HitResult.Type.BLOCK) this.onHitBlock(blockHit);
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }
}
