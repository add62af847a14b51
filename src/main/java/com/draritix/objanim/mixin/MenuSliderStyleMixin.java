/*
 * Restyles slider widgets on menu screens as a pill with a gradient fill up to the current value,
 * a six-pixel knob and a centred label, cancelling vanilla renderWidget at its head. The shadowed
 * value field, expected in 0..1, drives both the fill width and the knob position. Screens from
 * objanim's client.gui package are styled even when vrrw_trees_and_landscape is loaded. Vanilla,
 * Realms and NeoForge screens are styled only while it is absent, with the lookup cached in the
 * same way as the other menu mixins.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.client.gui.VrrwUiKit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Стилизует слайдеры меню (громкость и т.п.): рисует таблетку с заполнением до текущего значения,
 * ручкой и подписью, отменяя ванильный рендер. Не трогает слайдеры в контейнерах.
 *
 * <p>{@code value} берётся через {@code @Shadow}.</p>
 */
@Mixin(AbstractSliderButton.class)
public abstract class MenuSliderStyleMixin {

    /**
     * The slider's position; the fill and knob formulas below both scale by it.
     */
    @Shadow
    protected double value;

    @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true)
    private void objanim$styleVanillaMenuSlider(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                                                CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.screen;
        // Null screens and container screens are rejected before the class-name test, so
        // objanim$styled always receives a non-null name.
        if (screen == null || screen instanceof AbstractContainerScreen
                || !objanim$styled(screen.getClass().getName())) {
            return;
        }
        AbstractSliderButton self = (AbstractSliderButton) (Object) this;
        int x = self.getX();
        int y = self.getY();
        int w = self.getWidth();
        int h = self.getHeight();
        boolean hot = self.active && self.isHovered();
        int body = hot ? 0xDA18253A : 0xB4111A28;
        int accent = 0xFF6FE7FF;
        // The border is the body blended halfway toward opaque black, as for buttons.
        VrrwUiKit.drawPill(graphics, x, y, w, h, body, VrrwUiKit.lerpColor(body, 0xFF000000, 0.5f), false, accent);
        // Заполнение до текущего значения.
        int fill = (int) Math.round((w - 4) * value);
        // At value 0 the fill is 0 and the gradient call is skipped entirely.
        if (fill > 0) {
            VrrwUiKit.drawHorizontalGradient(graphics, x + 2, y + 2, fill, h - 4,
                    VrrwUiKit.lerpColor(accent, 0xFF000000, 0.6f), VrrwUiKit.lerpColor(accent, 0xFF000000, 0.3f));
        }
        // Ручка, перемещается по значению.
        int knobX = x + 1 + (int) Math.round((w - 8) * value);
        // The knob is drawn after the fill so it sits on top. It is white when hovered and pale
        // blue otherwise.
        VrrwUiKit.drawPill(graphics, knobX, y + 1, 6, h - 2, hot ? 0xFFFFFFFF : 0xFFB8C8D8,
                VrrwUiKit.lerpColor(accent, 0xFF000000, 0.3f), false, accent);
        graphics.enableScissor(x, y, x + w, y + h);
        // Unlike buttons, the label colour ignores hover: white when active, grey when disabled.
        graphics.drawCenteredString(minecraft.font, self.getMessage(), x + w / 2, y + (h - 8) / 2,
                self.active ? 0xFFFFFFFF : 0xFF7F92A8);
        graphics.disableScissor();
        ci.cancel();
    }

    /**
     * Собственные меню objanim стилизуются всегда, ванильные/Realms/NeoForge-меню — только пока vrrw
     * не загружен.
     */
    private static boolean objanim$styled(String screenClass) {
        // objanim's own screens skip both the vrrw check and the prefix list.
        if (screenClass.startsWith("com.draritix.objanim.client.gui.")) {
            return true;
        }
        // Screens in the workbench client package match neither test and keep vanilla sliders.
        return objanim$isMenu(screenClass) && !objanim$deferVanilla();
    }

    /**
     * Null until a ModList lookup succeeds; it is then fixed for the rest of the session.
     */
    private static Boolean objanim$deferCache;

    private static boolean objanim$deferVanilla() {
        Boolean cached = objanim$deferCache;
        if (cached == null) {
            try {
                ModList list = ModList.get();
                cached = list != null && list.isLoaded("vrrw_trees_and_landscape");
            } catch (Throwable notReady) {
                return false; // не кэшируем, пока ModList не готов
            }
            objanim$deferCache = cached;
        }
        return cached;
    }

    /**
     * Unlike the button mixin's list, this one has no objanim prefixes; those are handled in
     * objanim$styled.
     */
    private static boolean objanim$isMenu(String name) {
        return name.startsWith("net.minecraft.client.gui.screens.")
                || name.startsWith("com.mojang.realmsclient.gui.screens.")
                || name.startsWith("net.neoforged.neoforge.client.gui.");
    }
}
