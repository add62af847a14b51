/*
 * Sends a jump-intent packet to the server each time the local player jumps from the ground.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.network.SurfaceNetJumpIntentPacket;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class SurfaceNetClientJumpIntentMixin {
    /**
     * Tells the server when the local player jumps from the ground.
     */
    @Inject(method = "jumpFromGround()V", at = @At("HEAD"), require = 1)
    private void objanim$sendRealJumpIntent(CallbackInfo ci) {
        // jumpFromGround runs for every living entity, so only the client's own LocalPlayer sends
        // the packet.
        if ((Object) this instanceof LocalPlayer) {
            SurfaceNetJumpIntentPacket.sendToServer();
        }
    }
}
