// Stand-in for Minecraft's AbstractWindCharge (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.projectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractWindCharge extends net.minecraft.world.entity.projectile.Projectile {
    protected AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, Level level) {
        super(type, level);
    }

    @Override
    protected void onHitEntity(net.minecraft.world.phys.EntityHitResult result) { super.onHitEntity(result); }
}
