/*
 * Provides a settings screen for the sculpt terrain renderer whose widgets write straight into
 * static fields of SmoothChunkMeshBuilder and FarBatchRenderer. Some widgets also persist their
 * value through SmoothTerrainConfigManager. Most widgets then call apply() to drop cached meshes
 * and rebuild chunks, so changes show without a restart. Sliders map their 0..1 position to a
 * radius in 16-block sections, and their labels show that radius in blocks.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.client.ThumbnailManager;
import com.draritix.objanim.client.ThumbnailProgressScreen;
import com.draritix.objanim.client.sculpt.FarBatchRenderer;
import com.draritix.objanim.client.sculpt.SmoothChunkMeshBuilder;
import com.draritix.objanim.client.sculpt.SmoothMeshCache;
import com.draritix.objanim.common.SmoothTerrainConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * LOD- / Performance-Einstellungen fuer das Sculpt-Terrain.
 *
 * Aenderungen wirken SOFORT auf das laufende Spiel:
 * - GREEDY_AGG_START_R: Reichweite, ab der die Fern-Optimierung greift.
 * - GREEDY_AGGRESSIVE: An/aus + Staerke (Parameter via Presets gekoppelt).
 */
public class LodSettingsScreen extends Screen {

    // ---- Revisions-Marker -----------------------------------------------------------------
    private static final String SCREEN_REVISION = "2026-08-13_SURFACE_INCIDENT_CAPTURE_R1";


    /**
     * The screen returned to by onClose, which is also what the "Fertig" button uses.
     */
    private final Screen parent;

    public LodSettingsScreen(Screen parent) {
        super(Component.literal("Terrain LOD / Performance  [" + SCREEN_REVISION + "]"));
        this.parent = parent;
    }

    /** Alle Regler greifen sofort: Mesh-Cache raus, Chunks neu bauen. */
    private static void apply() {
        // Clears every cached smooth mesh first and then marks all chunks changed, so the rebuild
        // cannot reuse meshes built with the old settings. The renderer check skips the rebuild
        // when there is no level renderer.
        Minecraft mc = Minecraft.getInstance();
        SmoothMeshCache.clearAll();
        if (mc.levelRenderer != null) {
            mc.levelRenderer.allChanged();
        }
    }

    /** Staerke (1..3) -> Textur-Aggregations-Parameter. */
    private static void setStrength(int level) {
        float ny, dot, eps;
        // Any level other than 1 or 3 falls through to the middle preset. The three values always
        // change together, because currentStrength infers the level from only one of them.
        switch (level) {
            case 1: ny = 0.85f; dot = 0.99f;  eps = 0.08f; break;  // mild
            case 3: ny = 0.50f; dot = 0.985f; eps = 0.15f; break;  // stark
            default: ny = 0.70f; dot = 0.985f; eps = 0.12f; break; // mittel
        }
        SmoothChunkMeshBuilder.GREEDY_AGG_NY_MIN = ny;
        SmoothChunkMeshBuilder.GREEDY_AGG_NORMAL_DOT_MIN = dot;
        SmoothChunkMeshBuilder.GREEDY_AGG_PLANE_EPS = eps;
    }

    private static int currentStrength() {
        float ny = SmoothChunkMeshBuilder.GREEDY_AGG_NY_MIN;
        // Works as the inverse of setStrength using only the ny value: 0.85 maps to 1, 0.50 maps
        // to 3, and 0.70 maps to 2. Any value set elsewhere, for example 0.6, also reads as 2.
        if (ny >= 0.8f) return 1;
        if (ny <= 0.55f) return 3;
        return 2;
    }

    private static int sliderToR(double v) {
        // For example, a slider value of 0.5 gives round(11.5) = 12 plus 1, which is 13 sections,
        // shown as 208 blocks.
        return 1 + (int) Math.round(v * 23.0); // 1..24
    }

    private static int sliderToNearR(double v) {
        // For example, a slider value of 0.5 gives round(6.5) = 7 plus 3, which is 10 sections,
        // shown as 160 blocks.
        return 3 + (int) Math.round(v * 13.0); // 3..16
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int w = 240;
        int h = 20;
        int gap = 24;
        // With nine 24-pixel steps plus the extra 4 and 8 pixels, the button row lands 120 below
        // the centre. The whole block therefore spans from 158 above to 140 below the centre.
        int y = this.height / 2 - 132;

        // --- Fern-Pass (E.X.P.) ---
        addRenderableWidget(CycleButton.onOffBuilder(SmoothChunkMeshBuilder.FAR_BATCH_ENABLED)
                .create(cx - w / 2, y, w, h,
                        Component.literal("EXP Fern-Pass: kein PBR/Schatten"),
                        (btn, val) -> {
                            SmoothChunkMeshBuilder.FAR_BATCH_ENABLED = val;
                            SmoothTerrainConfigManager.setFarBatch(val,
                                    SmoothChunkMeshBuilder.FAR_BATCH_NEAR_RADIUS);
                            apply();
                        }));
        y += gap;

        // Inverts sliderToNearR to place the slider, and the clamp keeps stored radii outside
        // 3..16 on the slider ends. For example, radius 8 gives 5/13, about 0.38, and radius 20 is
        // clamped to 1.
        double initNear = (SmoothChunkMeshBuilder.FAR_BATCH_NEAR_RADIUS - 3) / 13.0;
        addRenderableWidget(new AbstractSliderButton(cx - w / 2, y, w, h, Component.empty(),
                Math.max(0.0, Math.min(1.0, initNear))) {
            @Override
            protected void updateMessage() {
                int r = sliderToNearR(this.value);
                setMessage(Component.literal("Nah-Bereich (scharf): " + (r * 16) + " Bloecke"));
            }

            @Override
            protected void applyValue() {
                int r = sliderToNearR(this.value);
                SmoothChunkMeshBuilder.FAR_BATCH_NEAR_RADIUS = r;
                SmoothTerrainConfigManager.setFarBatch(
                        SmoothChunkMeshBuilder.FAR_BATCH_ENABLED, r);
                // A manual change to the near radius also switches off auto-tune in the config.
                SmoothTerrainConfigManager.setFarBatchAutoTune(false);
                apply();
            }
        });
        y += gap;

        // Fern-Sichtweite separat steuerbar (8..32 Sektionen).
        double initFar = (SmoothChunkMeshBuilder.FAR_VIEW_SECS - 8) / 24.0;
        addRenderableWidget(new AbstractSliderButton(cx - w / 2, y, w, h, Component.empty(),
                Math.max(0.0, Math.min(1.0, initFar))) {
            @Override
            protected void updateMessage() {
                int r = 8 + (int) Math.round(this.value * 24.0);
                setMessage(Component.literal("Fern-Sichtweite: " + (r * 16) + " Bloecke"));
            }

            @Override
            protected void applyValue() {
                // Maps the slider to 8..32 sections. For example, 0.25 gives 8 + 6 = 14 sections,
                // or 224 blocks. Unlike the near slider, this does not call apply(), so existing
                // chunk meshes are not rebuilt here.
                int r = 8 + (int) Math.round(this.value * 24.0);
                SmoothChunkMeshBuilder.FAR_VIEW_SECS = r;
                SmoothTerrainConfigManager.setFarViewDistance(r);
                SmoothTerrainConfigManager.setFarBatchAutoTune(false);
            }
        });
        y += gap;

        addRenderableWidget(CycleButton.onOffBuilder(FarBatchRenderer.TEXTURED)
                .create(cx - w / 2, y, w, h,
                        Component.literal("Fern-Texturen (aus = max FPS)"),
                        (btn, val) -> {
                            FarBatchRenderer.TEXTURED = val;
                            SmoothTerrainConfigManager.setFarBatchTextured(val);
                            // The texture toggle resets the far-batch regions instead of clearing
                            // the smooth mesh cache.
                            FarBatchRenderer.resetRegions();
                        }));
        y += gap;

        addRenderableWidget(CycleButton.onOffBuilder(SmoothTerrainConfigManager.isFarBatchAutoTune())
                .create(cx - w / 2, y, w, h,
                        Component.literal("Auto-Anpassung an CPU"),
                        (btn, val) -> {
                            // Only stores the flag. No rebuild is triggered.
                            SmoothTerrainConfigManager.setFarBatchAutoTune(val);
                        }));
        y += gap;

        // --- Shader-Blobs ---
        int blobSections = SmoothTerrainConfigManager.getSurfaceBlobRenderDistanceSections();
        // The blob distance cycles through a fixed set of section counts and is saved as soon as
        // it changes.
        addRenderableWidget(CycleButton
                .builder(LodSettingsScreen::blobDistanceLabel)
                .withValues(0, 6, 10, 16, 24, 32)
                .withInitialValue(blobSections)
                .create(cx - w / 2, y, w, h,
                        Component.literal("Shader-Blobs"),
                        (btn, val) -> SmoothTerrainConfigManager.setSurfaceBlobRenderDistanceSections(val)));
        // The extra 4 pixels separate the far-pass group from the greedy-optimisation group.
        y += gap + 4;

        // --- Greedy-Optimierung ---
        addRenderableWidget(CycleButton.onOffBuilder(SmoothChunkMeshBuilder.GREEDY_AGGRESSIVE)
                .create(cx - w / 2, y, w, h,
                        Component.literal("Fern-Optimierung"),
                        (btn, val) -> {
                            SmoothChunkMeshBuilder.GREEDY_AGGRESSIVE = val;
                            apply();
                        }));
        y += gap;

        // Inverts sliderToR. For example, a start radius of 12 gives 11/23, about 0.48.
        double initV = (SmoothChunkMeshBuilder.GREEDY_AGG_START_R - 1) / 23.0;
        addRenderableWidget(new AbstractSliderButton(cx - w / 2, y, w, h, Component.empty(),
                Math.max(0.0, Math.min(1.0, initV))) {
            @Override
            protected void updateMessage() {
                int r = sliderToR(this.value);
                setMessage(Component.literal("Scharf-Reichweite: " + (r * 16) + " Bloecke"));
            }

            @Override
            protected void applyValue() {
                // Unlike the far-pass settings, this value and the three settings below it are
                // written only to the static fields in the code shown, not to
                // SmoothTerrainConfigManager.
                SmoothChunkMeshBuilder.GREEDY_AGG_START_R = sliderToR(this.value);
                apply();
            }
        });
        y += gap;

        addRenderableWidget(CycleButton.builder(
                        (Integer i) -> Component.literal(i == 1 ? "mild" : (i == 3 ? "stark" : "mittel")))
                .withValues(1, 2, 3)
                .withInitialValue(currentStrength())
                .create(cx - w / 2, y, w, h,
                        Component.literal("Reduktions-Staerke"),
                        (btn, val) -> {
                            setStrength(val);
                            apply();
                        }));
        y += gap;

        addRenderableWidget(CycleButton.onOffBuilder(SmoothChunkMeshBuilder.LOD_CHEAP_MATERIAL)
                .create(cx - w / 2, y, w, h,
                        Component.literal("Karo-Fix (einheitl. Textur)"),
                        (btn, val) -> {
                            SmoothChunkMeshBuilder.LOD_CHEAP_MATERIAL = val;
                            apply();
                        }));
        y += gap + 8;

        // --- Fertig / Vorschaubilder einmalig erzeugen ---
        addRenderableWidget(new VrrwButton(cx + 10, y, 120, h,
                Component.literal("Fertig"), b -> onClose(), -9443329));
        // This button runs from cx-180 to cx-10, mirroring "Fertig" at cx+10, so the two buttons
        // leave a 20-pixel gap centred on the screen.
        addRenderableWidget(new VrrwButton(cx - 180, y, 170, h,
                Component.literal("Vorschaubilder erzeugen"),
                b -> {
                    try {
                        // The progress screen opens only when there is something to generate, with
                        // this screen as its parent. Any throwable is swallowed, so a failure
                        // leaves this screen open.
                        int total = ThumbnailManager.beginIncrementalGeneration();
                        if (total > 0 && minecraft != null) {
                            minecraft.setScreen(new ThumbnailProgressScreen(this));
                        }
                    } catch (Throwable ignored) {}
                }, -9443329));
    }

    private static Component blobDistanceLabel(int sections) {
        // A value of 0 or less shows the off label. Any other value shows sections and blocks, for
        // example 10 gives "RD 10 / 160 Bloecke".
        if (sections <= 0) {
            return Component.literal("AUS (0 GPU-Blobfeld)");
        }
        return Component.literal("RD " + sections + " / " + (sections * 16) + " Bloecke");
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // The title sits 158 above centre and the subtitle 144, just above the first widget at
        // 132.
        g.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 158, 0xFFFFFF);
        // This hint is anchored 46 pixels above the bottom edge, while the other two lines are
        // placed relative to the centre.
        g.drawCenteredString(this.font,
                "Vorschaubilder werden einmalig erzeugt und danach zwischengespeichert.",
                this.width / 2, this.height - 46, 0xFF7F92A8);
        g.drawCenteredString(this.font,
                Component.literal("Nah = scharf  |  Fern = gebatcht (wenige Draws)"),
                this.width / 2, this.height / 2 - 144, 0xAAAAAA);
    }

    @Override
    public void onClose() {
        // Does not call super.onClose. It just switches back to the parent, which may be null.
        this.minecraft.setScreen(this.parent);
    }
}
