package com.draritix.objanim.mixin;

import com.draritix.objanim.common.shockwave.ServerShockwaveDispatcher;
import com.draritix.objanim.common.shockwave.ShockwaveKind;
import com.draritix.objanim.common.shockwave.ShockwaveTriggers;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mace smash shockwave: spawns a server-side shockwave at the target whenever
 * {@link MaceItem}'s knockback runs, scaled by the attacker's fall distance.
 */
@Mixin(MaceItem.class)
public abstract class MaceSmashShockwaveMixin {

    /** Fall distance treated as a full-strength smash. */
    private static final float FULL_SMASH_FALL = 12.0f;

    /**
     * require = 0 makes this injection optional, so a missing target method does not fail mixin
     * loading.
     */
    @Inject(method = "knockback", at = @At("HEAD"), require = 0)
    private static void objanim$raiseSmashShockwave(Level level, Player player, Entity target, CallbackInfo ci) {
        // Client-side calls return here, so only the server spawns the shockwave.
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (player == null || target == null) return;
        float fall = Math.max(0.0f, player.fallDistance);
        // Strength grows linearly from 0.55 (no fall) to 1.8 at FULL_SMASH_FALL and above.
        float t = Math.min(1.0f, fall / FULL_SMASH_FALL);
        // Example: a fall of 6 gives t = 0.5 and a strength of 1.175. Any negative fall distance
        // was clamped to 0 above.
        float strength = 0.55f + 1.25f * t;
        Vec3 origin = new Vec3(target.getX(), target.getY(), target.getZ());
        ServerShockwaveDispatcher.spawn(serverLevel, origin,
                ShockwaveKind.MACE_SMASH, ShockwaveTriggers.scaled(strength));
    }
}
