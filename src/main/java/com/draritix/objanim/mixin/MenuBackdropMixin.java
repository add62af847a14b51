/*
 * Replaces the background of ordinary menu screens with the VrrwCosmos drawing by hooking the
 * start of Screen.renderBackground. The hook returns early and leaves the vanilla background in
 * three cases: vrrw_trees_and_landscape is loaded, the screen is a container screen, or the screen
 * class lies outside the vanilla, Realms and NeoForge GUI packages. Otherwise it draws and
 * cancels. Whether the other mod is present is looked up through ModList once and cached in a
 * static field.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.gui.VrrwCosmos;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Заменяет фон {@code Screen#renderBackground}: для ванильных, Realms- и NeoForge-экранов вне контейнеров
 * рисует {@link VrrwCosmos} и отменяет исходный фон. Если загружен vrrw, ничего не делает.
 */
@Mixin(Screen.class)
public abstract class MenuBackdropMixin {

    /**
     * Null means not yet known; it becomes true or false only after a ModList lookup that did not
     * throw.
     */
    private static Boolean objanim$deferCache;

    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true)
    private void objanim$cosmicMenuBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (objanim$defer()) {
            return;
        }
        Screen self = (Screen) (Object) this;
        if (self instanceof AbstractContainerScreen) {
            return;
        }
        // The check uses the runtime class name, so a screen subclass declared in another package
        // keeps its vanilla background even if it extends a vanilla screen.
        String name = self.getClass().getName();
        if (!name.startsWith("net.minecraft.client.gui.screens.")
                && !name.startsWith("com.mojang.realmsclient.gui.screens.")
                && !name.startsWith("net.neoforged.neoforge.client.gui.")) {
            return;
        }
        // The cosmos fills the screen's full current width and height.
        VrrwCosmos.draw(graphics, self.width, self.height);
        // Cancelling at HEAD skips the whole vanilla background body.
        ci.cancel();
    }

    private static boolean objanim$defer() {
        Boolean cached = objanim$deferCache;
        if (cached == null) {
            try {
                // If the lookup throws, false is returned without caching, so the next frame tries
                // again.
                ModList list = ModList.get();
                cached = list != null && list.isLoaded("vrrw_trees_and_landscape");
            } catch (Throwable notReady) {
                return false; // не кэшируем, пока ModList не готов
            }
            objanim$deferCache = cached;
        }
        return cached;
    }
}
