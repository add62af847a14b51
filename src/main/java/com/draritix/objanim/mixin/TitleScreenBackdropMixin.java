/*
 * Swaps the title screen's backdrop for VrrwCosmos by cancelling both renderBackground and
 * renderPanorama at their heads. Each hook defers to vanilla when the other landscape mod is
 * loaded. The presence check is the same as in TitlePanoramaMixin but keeps its own static cache,
 * so the two classes look it up separately. require = 0 on both hooks lets loading continue if
 * either method is not matched.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.gui.VrrwCosmos;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Title screen backdrop swap.
 */
@Mixin(TitleScreen.class)
public abstract class TitleScreenBackdropMixin {
    /**
     * Null until a ModList lookup succeeds; a thrown lookup leaves it null and answers false for
     * that frame.
     */
    private static Boolean objanim$titleDeferCache;

    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true, require = 0)
    private void objanim$titleBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (objanim$titleDefer()) {
            return;
        }
        TitleScreen self = (TitleScreen) (Object) this;
        VrrwCosmos.draw(graphics, self.width, self.height);
        ci.cancel();
    }

    /**
     * Also hooks TitleScreen's own renderPanorama, so the cosmos appears whichever of the two
     * methods the screen renders through.
     */
    @Inject(method = "renderPanorama", at = @At("HEAD"), cancellable = true, require = 0)
    private void objanim$titlePanorama(GuiGraphics graphics, float partialTick, CallbackInfo ci) {
        if (objanim$titleDefer()) {
            return;
        }
        TitleScreen self = (TitleScreen) (Object) this;
        VrrwCosmos.draw(graphics, self.width, self.height);
        ci.cancel();
    }

    /**
     * True only when the landscape mod is confirmed loaded; any failure draws the cosmos.
     */
    private static boolean objanim$titleDefer() {
        Boolean cached = objanim$titleDeferCache;
        if (cached == null) {
            try {
                ModList ml = ModList.get();
                cached = ml != null && ml.isLoaded("vrrw_trees_and_landscape");
            } catch (Throwable ignored) {
                return false;
            }
            objanim$titleDeferCache = cached;
        }
        return cached;
    }
}
