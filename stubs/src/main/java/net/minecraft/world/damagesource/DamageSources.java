// Stand-in for Minecraft's DamageSources (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource playerAttack(Player player) { return new DamageSource(new DamageType("player"), player, player, Set.of()); }

    public DamageSource thrown(Entity projectile, Entity owner) {
        return new DamageSource(new DamageType("thrown"), projectile, owner, Set.of(DamageTypeTags.IS_PROJECTILE));
    }
}
