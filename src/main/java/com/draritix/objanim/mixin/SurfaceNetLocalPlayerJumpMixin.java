/*
 * At the end of each local player AI step, tries a surface-net slope jump on the client when the
 * jump key is newly pressed. The key is sampled every tick, and only the tick where it goes from
 * up to down calls trySurfaceSlopeJump. A jump intent packet goes to the server only when that
 * call reports success.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.common.sculpt.SurfaceNetPlayerCollision;
import com.draritix.objanim.network.SurfaceNetJumpIntentPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class SurfaceNetLocalPlayerJumpMixin {
    /**
     * Jump key state from the previous aiStep, so holding the key fires one attempt per press.
     */
    @Unique
    private boolean objanim$surfaceNetJumpWasDown;

    @Inject(method = "aiStep()V", at = @At("TAIL"))
    private void objanim$surfaceNetJumpFallback(CallbackInfo ci) {
        LocalPlayer player = (LocalPlayer) (Object) this;
        Minecraft minecraft = Minecraft.getInstance();
        // A missing client or options counts as key up, which also clears the edge flag.
        boolean down = minecraft != null && minecraft.options != null && minecraft.options.keyJump.isDown();
        if (!down) {
            objanim$surfaceNetJumpWasDown = false;
            return;
        }
        // Still held from an earlier tick: the attempt already happened for this press.
        if (objanim$surfaceNetJumpWasDown) return;
        objanim$surfaceNetJumpWasDown = true;
        if (SurfaceNetPlayerCollision.trySurfaceSlopeJump(player, true)) {
            SurfaceNetJumpIntentPacket.sendToServer();
        }
    }
}
