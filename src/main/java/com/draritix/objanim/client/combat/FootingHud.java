package com.draritix.objanim.client.combat;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.combat.CombatContext;
import com.draritix.objanim.common.combat.CombatFooting;
import com.draritix.objanim.common.combat.FootingRules;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * The client monitor for the footing layer: the local smooth ground slope and a live read of the
 * {@link CombatContext} exchange values against whatever the local player is looking at.
 *
 * <p> Debug-style HUD, not gameplay UI: it draws only when the footing monitor is on and the
 * F3 debug overlay is hidden, sits at the top-left, and says so when no SurfaceNet ground is
 * measured under the player.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class FootingHud {

    private FootingHud() {}

    /** One row per line, top-left. */
    private static final int LINE_HEIGHT = 10;

    private static final int MARGIN = 6;

    /**
     * Colours are ARGB with an opaque 0xFF alpha byte.
     */
    private static final int COLOR_NEUTRAL = 0xFFB0B8C0;
    private static final int COLOR_ADVANTAGE = 0xFF7DE08A;
    private static final int COLOR_PENALTY = 0xFFE8896B;
    private static final int COLOR_INERT = 0xFF809090;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!SmoothTerrainConfigManager.isCombatFootingDebugEnabled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // hideGui is the F1 toggle, so the monitor hides along with the rest of the HUD.
        if (mc.player == null || mc.options.hideGui) {
            return;
        }
        // Never stack on the F3 debug screen (shared top-left region).
        if (mc.getDebugOverlay() != null && mc.getDebugOverlay().showDebugScreen()) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int y = MARGIN;

        CombatFooting self = CombatContext.footingOf(mc.player);
        // Without measured ground there is no slope or exchange to show, so only the inert notice
        // is drawn.
        if (!self.measured()) {
            graphics.drawString(mc.font, "Footing: no SurfaceNet ground (layer inert)", MARGIN, y,
                COLOR_INERT, true);
            return;
        }
        // slope() goes through Math.toDegrees, so it is in radians. Locale.ROOT keeps the decimal
        // separator a '.' in every locale.
        graphics.drawString(mc.font,
            String.format(Locale.ROOT, "Footing  slope %.1f\u00b0   stability %.2f",
                Math.toDegrees(self.slope()), self.stability()),
            MARGIN, y, COLOR_NEUTRAL, true);
        y += LINE_HEIGHT;

        Entity looked = mc.crosshairPickEntity;
        if (looked == null) {
            graphics.drawString(mc.font, "  (look at a target for the exchange values)", MARGIN, y,
                COLOR_INERT, true);
            return;
        }

        // Recomputed every frame from the current sprint state and configured strength, so the
        // readout follows both live.
        CombatContext context = CombatContext.of(mc.player, looked);
        double strength = SmoothTerrainConfigManager.getCombatFootingStrength();
        double damage = FootingRules.damageMultiplier(
            context, mc.player.isSprinting(), strength);
        double knockback = FootingRules.knockbackMultiplier(context, strength);
        // The colour follows damage only, so a knockback-only change still shows neutral.
        graphics.drawString(mc.font,
            String.format(Locale.ROOT, "  height %+.2f   damage x%.3f   knockback x%.3f",
                context.heightAdvantage(), damage, knockback),
            MARGIN, y, colorFor(damage), true);
        y += LINE_HEIGHT;

        // Exact comparison. Values inside colorFor's ±0.0005 band get the neutral colour but not
        // this line.
        if (damage == 1.0 && knockback == 1.0) {
            graphics.drawString(mc.font, "  neutral (vanilla-identical)", MARGIN, y,
                COLOR_INERT, true);
        }
    }

    /**
     * Tolerance band around 1.0: 1.0004 is neutral, 1.001 is advantage and 0.999 is penalty.
     */
    private static int colorFor(double multiplier) {
        if (multiplier > 1.0005) {
            return COLOR_ADVANTAGE;
        }
        if (multiplier < 0.9995) {
            return COLOR_PENALTY;
        }
        return COLOR_NEUTRAL;
    }
}
