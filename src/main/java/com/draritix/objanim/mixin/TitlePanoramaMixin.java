/*
 * Draws the VrrwCosmos backdrop instead of the panorama on any Screen and cancels vanilla
 * renderPanorama. require = 0 lets loading continue if the method is not matched. The mod-presence
 * check runs at most once successfully and is cached in a static field.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.gui.VrrwCosmos;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fallback COSMOS backdrop via {@code Screen#renderPanorama} (screens that render the panorama
 * directly). Skipped when the vrrw_trees_and_landscape mod is loaded.
 */
@Mixin(Screen.class)
public abstract class TitlePanoramaMixin {
    /**
     * Null until a check succeeds. A throwing ModList lookup is not cached, so the lookup retries
     * on the next frame and the cosmos is drawn meanwhile.
     */
    private static Boolean objanim$titleDeferCache;

    @Inject(method = "renderPanorama", at = @At("HEAD"), cancellable = true, require = 0)
    private void objanim$cosmosInsteadOfPanorama(GuiGraphics graphics, float partialTick, CallbackInfo ci) {
        if (objanim$titleDefer()) {
            return;
        }
        Screen self = (Screen) (Object) this;
        VrrwCosmos.draw(graphics, self.width, self.height);
        // Cancelling keeps vanilla's panorama from also being drawn.
        ci.cancel();
    }

    /**
     * Returns true when the named mod is loaded, in which case the screen renders its panorama as
     * usual.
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
