/*
 * Draws the downed and recovery feedback below the crosshair after the GUI renders. It runs only
 * for a present local player whose recovering check passes while the GUI is shown. From there it
 * draws nothing during stumbling, a pulsing key hint with a label while downed, and otherwise a
 * 60-pixel progress bar filled by the recovery progress.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.sculpt.SurfaceNetDownhillFallState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** HUD feedback below the crosshair while the player is downed or recovering. */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class SurfaceNetDownedOverlay {
    private static final int GOLD = 0xFFFFD874;
    private static final int MUTED = 0xFFB4B7B0;
    private static final int BAR_BACK = 0xAA20262C;

    private SurfaceNetDownedOverlay() {}

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.options.hideGui || !SurfaceNetDownhillFallState.isRecovering(player)) return;
        GuiGraphics graphics = event.getGuiGraphics();
        int cx = graphics.guiWidth() / 2;
        // Everything is anchored 28 pixels below the screen center.
        int y = graphics.guiHeight() / 2 + 28;

        // Stumbling shows nothing; only the downed and recovery states are drawn.
        if (SurfaceNetDownhillFallState.isStumbling(player)) return;

        if (SurfaceNetDownhillFallState.isDowned(player)) {
            // Adding the partial tick animates the pulse smoothly between ticks. The pulse swings
            // between 0.1 and 1.0, which puts the alpha between 150 and 240.
            float pulse = 0.55F + 0.45F * Mth.sin((player.tickCount + event.getPartialTick().getGameTimeDeltaPartialTick(false)) * 0.25F);
            // The alpha is shifted into the top byte and ORed onto the RGB of the one-pixel accent
            // line at the top of the pill.
            int alpha = (int)(140.0F + 100.0F * pulse) << 24;
            String key = "W";
            String label = "Aufstehen";
            int keyWidth = mc.font.width(key);
            // The pill is the key's text width plus 5 pixels of padding on each side.
            int pillHalf = keyWidth / 2 + 5;
            graphics.fill(cx - pillHalf, y - 4, cx + pillHalf, y + 11, BAR_BACK);
            graphics.fill(cx - pillHalf, y - 4, cx + pillHalf, y - 3, alpha | 0xFFD874);
            graphics.drawString(mc.font, key, cx - keyWidth / 2, y, GOLD);
            graphics.drawString(mc.font, label, cx - mc.font.width(label) / 2, y + 14, MUTED);
            return;
        }

        // Progress is clamped so the bar never overdraws its background. For example, 0.5 fills 30
        // of the 60 pixels.
        float progress = Mth.clamp(SurfaceNetDownhillFallState.recoveryProgress(player), 0.0F, 1.0F);
        int width = 60;
        int left = cx - width / 2;
        graphics.fill(left, y, left + width, y + 3, BAR_BACK);
        graphics.fill(left, y, left + Math.round(width * progress), y + 3, GOLD);
    }
}
