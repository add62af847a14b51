/*
 * Restyles buttons drawn on menu screens as a dark pill with a cyan left stripe and a centred
 * label, hooking the start of renderWidget and cancelling vanilla drawing. Each call first checks
 * the cached presence of vrrw_trees_and_landscape. It then checks that the current screen is not a
 * container screen and that its class name starts with one of five package prefixes, including
 * objanim's own GUI and workbench packages. Because the vrrw check runs first, objanim's own
 * screens are also left unstyled when that mod is loaded.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.gui.VrrwUiKit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Рисует кнопки меню (ванильные, Realms, NeoForge и собственные экраны objanim) в виде таблетки
 * с акцентной полосой слева, отменяя ванильный рендер. Кнопки в контейнерах не трогает.
 *
 * <p>При установленном vrrw ничего не делает.</p>
 */
@Mixin(AbstractButton.class)
public abstract class MenuButtonStyleMixin {

    /**
     * Cached result of the vrrw lookup; it stays null until ModList answers without throwing.
     */
    private static Boolean objanim$vrrwPresent;

    @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true)
    private void objanim$styleVanillaMenuButton(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                                                CallbackInfo ci) {
        if (objanim$deferToVrrw()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The screen is read from the global client, not from the button, so the test applies to
        // whatever screen is open when the button draws.
        Screen screen = minecraft.screen;
        if (!objanim$isVanillaMenu(screen)) {
            return;
        }
        AbstractButton self = (AbstractButton) (Object) this;
        // Hover highlighting applies only to active buttons, so a hovered disabled button keeps
        // the idle body colour.
        boolean hot = self.active && self.isHovered();
        // ARGB body colours: the hovered one is a brighter blue with higher alpha (0xDA against
        // 0xB4).
        int body = hot ? 0xDA18253A : 0xB4111A28;
        // The border colour is the body blended halfway toward opaque black (t = 0.5).
        VrrwUiKit.drawPill(graphics, self.getX(), self.getY(), self.getWidth(), self.getHeight(),
                body, VrrwUiKit.lerpColor(body, 0xFF000000, 0.5f), false, 0xFF6FE7FF);
        if (self.active) {
            // A two-pixel accent stripe along the left edge, drawn only for active buttons.
            graphics.fill(self.getX(), self.getY(), self.getX() + 2, self.getY() + self.getHeight(), 0xFF6FE7FF);
        }
        // The scissor clips long labels to the button rectangle and must be paired with the
        // disableScissor below.
        graphics.enableScissor(self.getX(), self.getY(), self.getX() + self.getWidth(), self.getY() + self.getHeight());
        // The text Y centres an 8-pixel line, so a height of 20 gives an offset of 6. The label is
        // grey when inactive, white when hovered and pale blue otherwise.
        graphics.drawCenteredString(minecraft.font, self.getMessage(), self.getX() + self.getWidth() / 2,
                self.getY() + (self.getHeight() - 8) / 2, !self.active ? 0xFF7F92A8 : hot ? 0xFFFFFFFF : 0xFFB8C8D8);
        graphics.disableScissor();
        ci.cancel();
    }

    /** true, если загружен vrrw и кнопки оставляются без собственного стиля. */
    private static boolean objanim$deferToVrrw() {
        Boolean cached = objanim$vrrwPresent;
        if (cached == null) {
            try {
                // ModList.get() is called twice here; the null check on the first call guards the
                // second.
                cached = ModList.get() != null && ModList.get().isLoaded("vrrw_trees_and_landscape");
            } catch (Throwable notReady) {
                return false; // не кэшируем, пока ModList не готов
            }
            objanim$vrrwPresent = cached;
        }
        return cached;
    }

    private static boolean objanim$isVanillaMenu(Screen screen) {
        if (screen == null || screen instanceof AbstractContainerScreen) {
            return false;
        }
        return objanim$isMenu(screen.getClass().getName());
    }

    /**
     * This matches by class-name prefix only; container screens are filtered out earlier, in
     * objanim$isVanillaMenu.
     */
    private static boolean objanim$isMenu(String name) {
        return name.startsWith("com.draritix.objanim.client.gui.")
                || name.startsWith("com.draritix.objanim.workbench.client.")
                || name.startsWith("net.minecraft.client.gui.screens.")
                || name.startsWith("com.mojang.realmsclient.gui.screens.")
                || name.startsWith("net.neoforged.neoforge.client.gui.");
    }
}
