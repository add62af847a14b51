// Stand-in for Minecraft's ThrowableProjectile (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, level);
        this.setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        this.setOwner(shooter);
    }

    @Override
    protected double getDefaultGravity() { return 0.03; }

    /**
     * Flies along its motion; the first pickable entity (never its owner) or block in the way is
     * hit, then the motion slows and falls.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.isRemoved()) return;
        Vec3 from = this.position();
        Vec3 to = from.add(this.getDeltaMovement());
        HitResult hit = this.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
        for (Entity e : this.level().getEntities(this, this.getBoundingBox().expandTowards(this.getDeltaMovement()).inflate(1.0),
                c -> c != this.getOwner() && c.isPickable())) {
            Optional<Vec3> at = e.getBoundingBox().inflate(0.3).clip(from, end);
            if (at.isPresent()) {
                end = at.get();
                hit = new EntityHitResult(e, end);
            }
        }
        if (hit.getType() != HitResult.Type.MISS) {
            this.onHit(hit);
            if (this.isRemoved()) return;
        }
        this.setPos(to.x, to.y, to.z);
        // The air drag of 0.99 applies even in water, where the game slows throwables by 0.8
        // instead.
        Vec3 motion = this.getDeltaMovement().scale(0.99);
        this.setDeltaMovement(motion.x, motion.y - this.getGravity(), motion.z);
    }
}
