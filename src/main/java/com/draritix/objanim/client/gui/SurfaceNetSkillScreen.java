/*
 * Full-screen skill menu for the local player: a framed panel with four stat cards (stamina,
 * sprint, climb, downhill), then one row per skill showing level, training XP progress and an
 * upgrade button. init() creates one button per Skill and stores it in upgradeButtons, placing it
 * with the same skillRowsTop and skillRowHeight helpers that render() uses, so buttons and rows
 * line up. Each frame, render() recomputes the panel geometry from the screen size, and
 * syncUpgradeButtons relabels and enables the buttons from the player's levels and vanilla XP. A
 * button press only sends an upgrade packet for its skill; levels change when the player's stats
 * change. The game keeps running while the screen is open.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats;
import com.draritix.objanim.network.SurfaceNetSkillUpgradePacket;

import java.util.EnumMap;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class SurfaceNetSkillScreen extends Screen {
    /**
     * Colours are ARGB ints, with alpha in the top byte, so an 0xF2 or 0xEE prefix makes the fill
     * slightly translucent.
     */
    private static final int BACKDROP = 0xF2090A0D;
    private static final int PANEL = 0xEE111316;
    private static final int PANEL_INNER = 0xF0181B20;
    private static final int CARD = 0xEA1A1D22;
    private static final int CARD_EDGE = 0xFF353129;
    private static final int PANEL_EDGE = 0xFFE6B957;
    private static final int TEXT = 0xFFEDEDED;
    private static final int MUTED = 0xFFB4B7B0;
    private static final int DIM = 0xFF747A82;
    private static final int GREEN = 0xFF58D68D;
    private static final int BLUE = 0xFF65A9FF;
    private static final int AMBER = 0xFFF3C969;
    private static final int GOLD = 0xFFFFD874;
    private static final int GOLD_DARK = 0xFF8A6326;
    private static final int RED = 0xFFFF8B73;

    /**
     * Holds the buttons from the latest init(); it is cleared there before refilling.
     * syncUpgradeButtons looks buttons up here by skill each frame.
     */
    private final EnumMap<SurfaceNetSkillStats.Skill, Button> upgradeButtons = new EnumMap<>(SurfaceNetSkillStats.Skill.class);

    public SurfaceNetSkillScreen() {
        super(Component.literal("SurfaceNet Skills"));
    }

    @Override
    protected void init() {
        // Panel size is clamped to 360..660 by 352..430, leaving margins of 48 and 36 px. A 500 px
        // wide screen gives 452; a 300 px screen still gives 360, so left becomes -30. render()
        // repeats this exact math and must stay in step with it.
        int panelWidth = Math.min(660, Math.max(360, this.width - 48));
        int panelHeight = Math.min(430, Math.max(352, this.height - 36));
        int left = (this.width - panelWidth) / 2;
        int top = (this.height - panelHeight) / 2;
        int bottom = top + panelHeight;
        // At 600 px or wider, the four stat cards sit in one row and skill rows start higher.
        // Otherwise the cards form a 2x2 grid.
        boolean wide = panelWidth >= 600;
        int rowY = skillRowsTop(top, wide);
        int rowHeight = skillRowHeight(panelHeight, top, bottom, rowY);
        upgradeButtons.clear();
        for (SurfaceNetSkillStats.Skill skill : SurfaceNetSkillStats.Skill.values()) {
            // The button spans from the panel's right edge minus 91 to minus 19, inside the row's
            // right edge at minus 14. The lambda captures this iteration's skill. The "Upgrade"
            // label is replaced by syncUpgradeButtons on the first rendered frame that has a
            // player.
            Button button = new VrrwButton(left + panelWidth - 91, rowY + 5, 72, 18, Component.literal("Upgrade"), ignored -> SurfaceNetSkillUpgradePacket.sendToServer(skill), 0xFF6FE7FF);
            upgradeButtons.put(skill, button);
            this.addRenderableWidget(button);
            rowY += rowHeight;
        }
        // Opens LodSettingsScreen with this screen passed as its parent.
        this.addRenderableWidget(new VrrwButton(left + 12, bottom - 30, 110, 20, Component.literal("Terrain-Grafik"), button -> minecraft.setScreen(new LodSettingsScreen(this)), 0xFF6FE7FF));
        // Setting the screen to null closes the menu.
        this.addRenderableWidget(new VrrwButton(left + panelWidth - 84, bottom - 30, 72, 20, Component.literal("Close"), button -> minecraft.setScreen(null), 0xFF6FE7FF));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty: render() paints its own backdrop.
    }

    protected void renderBlurredBackground(float partialTick) {
        // Intentionally empty: no blur behind this screen.
    }

    protected void renderMenuBackground(GuiGraphics graphics) {
        // Intentionally empty: no default menu background.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters because later fills paint over earlier ones: backdrop, then panel,
        // then text. super.render comes last so the buttons land on top.
        graphics.fill(0, 0, this.width, this.height, BACKDROP);
        drawBackdrop(graphics);
        Player player = Minecraft.getInstance().player;
        int panelWidth = Math.min(660, Math.max(360, this.width - 48));
        int panelHeight = Math.min(430, Math.max(352, this.height - 36));
        int left = (this.width - panelWidth) / 2;
        int top = (this.height - panelHeight) / 2;
        int right = left + panelWidth;
        int bottom = top + panelHeight;
        drawFrame(graphics, left, top, right, bottom);
        // The alpha oscillates with time. Since 0.5 + 0.5*sin lies in 0..1, the result ranges from
        // 0x5C (92) to 0x5C+0x48 (164). The period is 2π/0.0055, about 1.14 s.
        int pulse = 0x5C + Math.round(0x48 * (0.5F + 0.5F * (float) Math.sin(System.currentTimeMillis() * 0.0055D)));
        // Keeps GOLD's RGB and swaps in the pulsing alpha byte.
        int pulseGold = (pulse << 24) | (GOLD & 0x00FFFFFF);
        graphics.fill(left + 16, top + 7, right - 16, top + 9, pulseGold);
        drawCentered(graphics, "SurfaceNet Skills", left, right, top + 16, GOLD);
        drawCentered(graphics, "Movement, stamina, climbing, jumping and sculpt power", left, right, top + 30, MUTED);
        // With no player, buttons are still drawn by super.render but are not synced, so they keep
        // whatever label and active state they last had.
        if (player == null) {
            drawCentered(graphics, "No player loaded", left, right, top + 74, RED);
            super.render(graphics, mouseX, mouseY, partialTick);
            return;
        }

        drawCentered(graphics, "Available XP: " + SurfaceNetSkillStats.vanillaXp(player), left, right, top + 42, AMBER);
        // Runs before super.render so button labels and enabled state match this frame's XP.
        syncUpgradeButtons(player);
        int statsTop = top + 60;
        boolean wide = panelWidth >= 600;
        if (wide) {
            // Four cards with 4 px gaps. At 660 px, cardW is 155, and the last card ends at
            // left+646, mirroring the 14 px left margin.
            int cardW = (panelWidth - 40) / 4;
            int x = left + 14;
            drawStatCard(graphics, "Stamina", String.format(Locale.ROOT, "%.0f%%", SurfaceNetSkillStats.stamina(player)), SurfaceNetSkillStats.stamina(player) / 100.0F, x, statsTop, cardW, GREEN);
            x += cardW + 4;
            // Bars map each multiplier onto 0..1. Sprint covers 1.0..1.8, climb 1.62..2.80 and
            // downhill 1.0..2.15. Sprint 1.4 fills half the bar and reads "+40%"; drawBar clamps
            // values outside the range.
            drawStatCard(graphics, "Sprint", percentBonus(SurfaceNetSkillStats.surfaceSprintSpeedMultiplier(player)), (float) ((SurfaceNetSkillStats.surfaceSprintSpeedMultiplier(player) - 1.0D) / 0.80D), x, statsTop, cardW, AMBER);
            x += cardW + 4;
            drawStatCard(graphics, "Climb", String.format(Locale.ROOT, "%.2f follow", SurfaceNetSkillStats.maxSurfaceClimbStep(player)), (float) ((SurfaceNetSkillStats.maxSurfaceClimbStep(player) - 1.62D) / 1.18D), x, statsTop, cardW, BLUE);
            x += cardW + 4;
            drawStatCard(graphics, "Downhill", percentBonus(SurfaceNetSkillStats.downhillSpeedMultiplier(player, 1.60D)), (float) ((SurfaceNetSkillStats.downhillSpeedMultiplier(player, 1.60D) - 1.0D) / 1.15D), x, statsTop, cardW, 0xFF9BDAFF);
        } else {
            // Two columns with a 6 px gap. At 360 px, cardW is 163, the second card starts at
            // left+183 and ends at left+346. The second card row sits 45 px lower: a 38 px card
            // plus a 7 px gap.
            int cardW = (panelWidth - 34) / 2;
            drawStatCard(graphics, "Stamina", String.format(Locale.ROOT, "%.0f%%", SurfaceNetSkillStats.stamina(player)), SurfaceNetSkillStats.stamina(player) / 100.0F, left + 14, statsTop, cardW, GREEN);
            drawStatCard(graphics, "Sprint", percentBonus(SurfaceNetSkillStats.surfaceSprintSpeedMultiplier(player)), (float) ((SurfaceNetSkillStats.surfaceSprintSpeedMultiplier(player) - 1.0D) / 0.80D), left + 20 + cardW, statsTop, cardW, AMBER);
            drawStatCard(graphics, "Climb", String.format(Locale.ROOT, "%.2f follow", SurfaceNetSkillStats.maxSurfaceClimbStep(player)), (float) ((SurfaceNetSkillStats.maxSurfaceClimbStep(player) - 1.62D) / 1.18D), left + 14, statsTop + 45, cardW, BLUE);
            drawStatCard(graphics, "Downhill", percentBonus(SurfaceNetSkillStats.downhillSpeedMultiplier(player, 1.60D)), (float) ((SurfaceNetSkillStats.downhillSpeedMultiplier(player, 1.60D) - 1.0D) / 1.15D), left + 20 + cardW, statsTop + 45, cardW, 0xFF9BDAFF);
        }

        // Uses the same helpers as init() so each row lines up with its upgrade button.
        int rowY = skillRowsTop(top, wide);
        int rowHeight = skillRowHeight(panelHeight, top, bottom, rowY);
        for (SurfaceNetSkillStats.Skill skill : SurfaceNetSkillStats.Skill.values()) {
            // Passing rowHeight - 4 leaves a 4 px gap between rows.
            drawSkillRow(graphics, player, skill, left + 14, rowY, panelWidth - 28, rowHeight - 4);
            rowY += rowHeight;
        }

        // The hint sits above the footer buttons at bottom-30, and the skill rows end at
        // bottom-45.
        graphics.drawString(this.font, "Hold V for grip climbing. Downhill skill delays tumbles on long steep runs.", left + 14, bottom - 42, DIM, false);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawBackdrop(GuiGraphics graphics) {
        // Faint grid over the whole screen: vertical lines every 28 px and horizontal lines every
        // 24 px, then 2 px tinted bands at the top and bottom.
        for (int x = 0; x < this.width; x += 28) {
            graphics.fill(x, 0, x + 1, this.height, 0x16000000);
        }
        for (int y = 0; y < this.height; y += 24) {
            graphics.fill(0, y, this.width, y + 1, 0x12000000);
        }
        graphics.fill(0, 0, this.width, 2, 0x44351F08);
        graphics.fill(0, this.height - 2, this.width, this.height, 0x44351F08);
    }

    private void drawFrame(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.fill(left, top, right, bottom, PANEL);
        graphics.fill(left + 4, top + 4, right - 4, bottom - 4, PANEL_INNER);
        graphics.fill(left, top, right, top + 1, PANEL_EDGE);
        graphics.fill(left, bottom - 1, right, bottom, PANEL_EDGE);
        graphics.fill(left, top, left + 1, bottom, PANEL_EDGE);
        graphics.fill(right - 1, top, right, bottom, PANEL_EDGE);
        graphics.fill(left + 2, top + 2, right - 2, top + 3, GOLD_DARK);
        graphics.fill(left + 2, bottom - 3, right - 2, bottom - 2, GOLD_DARK);
    }

    private void drawStatCard(GuiGraphics graphics, String label, String value, float progress, int x, int y, int width, int color) {
        graphics.fill(x, y, x + width, y + 38, CARD);
        graphics.fill(x, y, x + width, y + 1, CARD_EDGE);
        graphics.fill(x, y + 37, x + width, y + 38, 0xAA000000);
        graphics.fill(x, y, x + 2, y + 38, GOLD_DARK);
        graphics.drawString(this.font, label, x + 8, y + 7, MUTED, false);
        // The value is right-aligned 8 px from the card edge, using the font's pixel width of the
        // text.
        graphics.drawString(this.font, value, x + width - 8 - this.font.width(value), y + 7, color, false);
        drawBar(graphics, x + 8, y + 24, width - 16, 7, progress, 0xFF252A2D, color);
    }

    /**
     * A null button is skipped, which covers skills with no button in the map. Level 90 is the
     * cap, as in drawSkillRow.
     */
    private void syncUpgradeButtons(Player player) {
        for (SurfaceNetSkillStats.Skill skill : SurfaceNetSkillStats.Skill.values()) {
            Button button = upgradeButtons.get(skill);
            if (button == null) continue;
            int level = SurfaceNetSkillStats.level(player, skill);
            int cost = SurfaceNetSkillStats.upgradeCostForNextLevel(level);
            boolean maxed = level >= 90;
            // An unaffordable level still shows its cost but stays disabled. A maxed skill shows
            // "Max" and is always disabled.
            button.active = !maxed && SurfaceNetSkillStats.canBuyLevelWithVanillaXp(player, skill);
            button.setMessage(Component.literal(maxed ? "Max" : cost + " XP"));
        }
    }

    /**
     * Row tops clear the stat cards. In wide mode the single card row ends at top+98; in narrow
     * mode the second card row ends at top+143.
     */
    private int skillRowsTop(int panelTop, boolean wide) {
        return wide ? panelTop + 118 : panelTop + 162;
    }

    private int skillRowHeight(int panelHeight, int panelTop, int panelBottom, int rowY) {
        // The space between the first row and the footer is shared by all skills, and each row is
        // held to at most 48 px. With a 430 panel in wide mode: 430 - 45 - 118 = 267, and 267 / 6 =
        // 44. With a 352 panel in narrow mode: 145 / 6 = 24, so the rows stay above the footer line
        // and the Close button.
        int available = panelBottom - 45 - rowY;
        return Math.min(48, available / SurfaceNetSkillStats.Skill.values().length);
    }

    private void drawCentered(GuiGraphics graphics, String text, int left, int right, int y, int color) {
        graphics.drawString(this.font, text, (left + right - this.font.width(text)) / 2, y, color, false);
    }

    /**
     * Progress is xp divided by the XP needed for the next level. For example, 30 of 120 fills a
     * quarter of the bar. Math.max(1, next) avoids dividing by zero, and a maxed skill always
     * shows a full bar.
     */
    private void drawSkillRow(GuiGraphics graphics, Player player, SurfaceNetSkillStats.Skill skill, int x, int y, int width, int height) {
        int level = SurfaceNetSkillStats.level(player, skill);
        int xp = SurfaceNetSkillStats.xp(player, skill);
        int next = SurfaceNetSkillStats.xpForNextLevel(level);
        float progress = level >= 90 ? 1.0F : Math.min(1.0F, (float) xp / Math.max(1, next));
        int color = skillColor(skill);
        graphics.fill(x, y, x + width, y + height, CARD);
        graphics.fill(x, y, x + width, y + 1, CARD_EDGE);
        graphics.fill(x, y + height - 1, x + width, y + height, 0x99000000);
        graphics.fill(x, y, x + 3, y + height, color);
        // Keeps right-aligned text clear of the upgrade button, which starts 77 px inside the
        // row's right edge.
        int buttonReserve = 84;
        graphics.drawString(this.font, skill.displayName(), x + 10, y + 5, TEXT, false);
        graphics.drawString(this.font, "Lv " + level + "/90", x + 95, y + 5, AMBER, false);
        String xpText = level >= 90 ? "MAX" : "Need " + next + " train XP";
        graphics.drawString(this.font, xpText, x + width - buttonReserve - 10 - this.font.width(xpText), y + 6, MUTED, false);

        // Rows under 36 px drop the training hint and current XP, keeping only the name line and
        // the bonus/bar line. A narrow 24 px row (20 after the gap) is compact; a wide 44 px row
        // (40) is not.
        boolean compact = height < 36;
        String train = skillTrainingText(skill);
        if (!compact) {
            graphics.drawString(this.font, train, x + 10, y + 17, MUTED, false);
        }
        String bonus = skillBonusText(player, skill);
        graphics.drawString(this.font, bonus, x + 10, y + height - 12, DIM, false);
        // The bar starts at least 152 px in, or a third of the row. On a 632 px row it starts at
        // x+210 and is 632-84-10-210 = 328 px wide, but never less than 40.
        int barX = x + Math.max(152, width / 3);
        String currentXp = level >= 90 ? "trained" : xp + " XP";
        if (!compact) {
            graphics.drawString(this.font, currentXp, barX, y + 17, DIM, false);
        }
        drawBar(graphics, barX, y + height - 12, Math.max(40, x + width - buttonReserve - 10 - barX), 7, progress, 0xFF20262C, color);
    }

    private void drawBar(GuiGraphics graphics, int x, int y, int width, int height, float progress, int backColor, int fillColor) {
        // Progress is clamped to 0..1 so out-of-range stats cannot overfill the bar or draw it
        // backwards. The fill width is rounded to whole pixels.
        float clamped = Math.max(0.0F, Math.min(1.0F, progress));
        graphics.fill(x, y, x + width, y + height, backColor);
        graphics.fill(x, y, x + Math.round(width * clamped), y + height, fillColor);
        // Dark 1 px lines along the top and bottom give the bar a shaded edge.
        graphics.fill(x, y, x + width, y + 1, 0x55000000);
        graphics.fill(x, y + height - 1, x + width, y + height, 0x66000000);
    }

    private int skillColor(SurfaceNetSkillStats.Skill skill) {
        // These switch expressions have no default, so they must cover every Skill constant.
        // Adding a skill means adding a case here and in the two methods below.
        return switch (skill) {
            case ENDURANCE -> GREEN;
            case CLIMBING -> BLUE;
            case DOWNHILL -> 0xFF9BDAFF;
            case BALANCE -> 0xFFFFE08A;
            case JUMP -> 0xFFD7B5FF;
            case DIGGING -> AMBER;
        };
    }

    private String skillBonusText(Player player, SurfaceNetSkillStats.Skill skill) {
        return switch (skill) {
            // The endurance line reads sprintSpeedMultiplier, while the Sprint stat card reads
            // surfaceSprintSpeedMultiplier.
            case ENDURANCE -> "Sprint cap " + percentBonus(SurfaceNetSkillStats.sprintSpeedMultiplier(player));
            case CLIMBING -> String.format(Locale.ROOT, "Run steeper slopes; %.2f continuous surface-follow/climb budget (not a vertical lip step)", SurfaceNetSkillStats.maxSurfaceClimbStep(player));
            // Passes the same 1.60 argument as the Downhill stat card, so both show the same
            // figure.
            case DOWNHILL -> "Downhill speed " + percentBonus(SurfaceNetSkillStats.downhillSpeedMultiplier(player, 1.60D));
            case BALANCE -> "Less tumble risk, steadier grip on broken slopes";
            case JUMP -> "Jump " + percentBonus(SurfaceNetSkillStats.jumpHeightMultiplier(player)) + " height / " + percentBonus(SurfaceNetSkillStats.jumpRangeMultiplier(player)) + " range";
            case DIGGING -> "Sculpt power " + percentBonus(SurfaceNetSkillStats.diggingStrengthMultiplier(player)) + ", radius " + percentBonus(SurfaceNetSkillStats.diggingRadiusMultiplier(player));
        };
    }

    private String skillTrainingText(SurfaceNetSkillStats.Skill skill) {
        return switch (skill) {
            case ENDURANCE -> "Train: sprint on SurfaceNet; consumes stamina";
            case CLIMBING -> "Train: run uphill; grip climb on V";
            case DOWNHILL -> "Train: downhill runs; reduces tumble risk";
            case BALANCE -> "Train: fast uneven slopes; steadies climbing and falls";
            case JUMP -> "Train: jump on slopes; improves range softly";
            case DIGGING -> "Train: sculpt terrain; improves tool impact";
        };
    }

    /**
     * Turns a multiplier into a whole-percent bonus, with anything below 1.0 shown as zero. For
     * example, 1.25 becomes "+25%" and 0.9 becomes "+0%". Locale.ROOT keeps the digits independent
     * of the user's locale.
     */
    private String percentBonus(double multiplier) {
        double bonus = Math.max(0.0D, (multiplier - 1.0D) * 100.0D);
        return String.format(Locale.ROOT, "+%.0f%%", bonus);
    }
}
