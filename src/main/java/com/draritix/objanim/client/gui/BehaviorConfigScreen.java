/*
 * Shows a form that edits one model's behavior settings (sleep, lie, eat and drink toggles with an
 * activity selector each, plus hunger, thirst, kill-on-zero, depletion seconds and search radius)
 * and writes them back to the model's stored config. init reads the stored behavior section
 * through loadBehaviorConfig, fills each widget from it or from a default, and then registers
 * tooltips for the widgets it just added. The widget callbacks do nothing, so values are read only
 * when Save runs doSave, which builds a new behavior object, stores it through saveBehaviorConfig
 * and returns to the parent screen. Back returns to the parent without saving.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.common.EditorModeManager;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen for configuring model behaviors (Sleep / Lie / Eat / Drink and Needs)
 * and their activity selectors.
 */
public class BehaviorConfigScreen extends Screen {
    /**
     * Screen shown again after Save or Back.
     */
    private final OBJPartAnimatorScreen parent;
    /**
     * Model path whose last two '/'-separated segments give the category and name used for loading
     * and saving.
     */
    private final String modelPath;
    /**
     * Shared as the value list of all four activity selectors, so each selector offers the same
     * choices.
     */
    private final List<String> activities;
    /**
     * Holds widget-to-text tooltip pairs; it is rebuilt in registerTooltips and updated and drawn
     * each frame in render.
     */
    private final TooltipHelper tooltipHelper = new TooltipHelper();

    // UI widgets
    private CycleButton<Boolean> sleepToggle;
    private CycleButton<String> sleepActivity;

    private CycleButton<Boolean> lieToggle;
    private CycleButton<String> lieActivity;

    private CycleButton<Boolean> eatToggle;
    private CycleButton<String> eatActivity;

    private CycleButton<Boolean> drinkToggle;
    private CycleButton<String> drinkActivity;

    private CycleButton<Boolean> hungerToggle;
    private CycleButton<Boolean> thirstToggle;
    private CycleButton<Boolean> killToggle;
    private EditBox hungerSeconds;
    private EditBox thirstSeconds;
    private EditBox searchRadius;

    /**
     * Opened from the part animator screen with the model path and the activity names the
     * selectors may offer.
     */
    public BehaviorConfigScreen(OBJPartAnimatorScreen parent, String modelPath, List<String> activities) {
        super(Component.literal("Behavior Config"));
        this.parent = parent;
        this.modelPath = modelPath;
        // A null or empty list is replaced with one holding "idle", so that later reads of
        // activities need no null check and every activity selector has a value.
        this.activities = (activities != null && !activities.isEmpty()) ? activities : new ArrayList<>(List.of("idle"));
    }

    /**
     * Screen runs init when the screen is opened and again when it is resized, so every widget,
     * its initial value and the tooltip registrations are rebuilt from stored config each time.
     */
    @Override
    protected void init() {
        // Any failure here is swallowed so the form still opens.
        try { EditorModeManager.enterUI(); } catch (Throwable ignored) {}

        // Layout constants
        final int margin = 10;
        int x = margin;
        int y = margin + 10;
        // Width of one column, a quarter of the screen clamped to 120..200: width 640 gives 160,
        // 400 gives 100 raised to 120, 1000 gives 250 cut to 200.
        int w = Math.max(120, Math.min(200, this.width / 4));
        int h = 18;

        // Load existing config values from persistence
        JsonObject config = loadBehaviorConfig();
        // Each missing key falls back to a default: the first activity, false for toggles, 300
        // seconds for depletion and 16.0 for the search radius.
        String sleepActInit = config.has("sleepActivity") ? config.get("sleepActivity").getAsString() : defaultActivityFallback();
        String lieActInit = config.has("lieActivity") ? config.get("lieActivity").getAsString() : defaultActivityFallback();
        String eatActInit = config.has("eatActivity") ? config.get("eatActivity").getAsString() : defaultActivityFallback();
        String drinkActInit = config.has("drinkActivity") ? config.get("drinkActivity").getAsString() : defaultActivityFallback();
        boolean sleepAtNight = config.has("sleepAtNight") ? config.get("sleepAtNight").getAsBoolean() : false;
        boolean canLie = config.has("canLie") ? config.get("canLie").getAsBoolean() : false;
        boolean canEat = config.has("canEat") ? config.get("canEat").getAsBoolean() : false;
        boolean canDrink = config.has("canDrink") ? config.get("canDrink").getAsBoolean() : false;

        boolean hungerEnabled = config.has("hungerEnabled") ? config.get("hungerEnabled").getAsBoolean() : false;
        boolean thirstEnabled = config.has("thirstEnabled") ? config.get("thirstEnabled").getAsBoolean() : false;
        boolean killOnDeplete = config.has("killOnDeplete") ? config.get("killOnDeplete").getAsBoolean() : false;
        int hungerDepleteSeconds = config.has("hungerDepleteSeconds") ? config.get("hungerDepleteSeconds").getAsInt() : 300;
        int thirstDepleteSeconds = config.has("thirstDepleteSeconds") ? config.get("thirstDepleteSeconds").getAsInt() : 300;
        float searchRadiusVal = config.has("searchRadius") ? config.get("searchRadius").getAsFloat() : 16.0f;

        // Row 1: Sleep at night + Sleep activity
        sleepToggle = this.addRenderableWidget(
                CycleButton.onOffBuilder(sleepAtNight)
                        .create(x, y, w, h, Component.literal("Sleep at night"),
                                (btn, val) -> {}
                        )
        );
        // The second column starts one column width plus an 8-pixel gap to the right of the
        // toggles.
        sleepActivity = this.addRenderableWidget(
                CycleButton.<String>builder(v -> Component.literal(v))
                        .withValues(activities)
                        .displayOnlyValue()
                        .withInitialValue(sleepActInit)
                        .create(x + w + 8, y, w, h, Component.literal("Sleep Anim"),
                                (btn, val) -> {}
                        )
        );

        // Rows advance by the widget height plus 6 pixels, that is 24 pixels at h = 18.
        y += h + 6;

        // Row 2: Can Lie + Lie activity
        lieToggle = this.addRenderableWidget(
                CycleButton.onOffBuilder(canLie)
                        .create(x, y, w, h, Component.literal("Can Lie"),
                                (btn, val) -> {}
                        )
        );
        lieActivity = this.addRenderableWidget(
                CycleButton.<String>builder(v -> Component.literal(v))
                        .withValues(activities)
                        .displayOnlyValue()
                        .withInitialValue(lieActInit)
                        .create(x + w + 8, y, w, h, Component.literal("Lie Anim"),
                                (btn, val) -> {}
                        )
        );

        y += h + 6;

        // Row 3: Can Eat + Eat activity
        eatToggle = this.addRenderableWidget(
                CycleButton.onOffBuilder(canEat)
                        .create(x, y, w, h, Component.literal("Can Eat"),
                                (btn, val) -> {}
                        )
        );
        eatActivity = this.addRenderableWidget(
                CycleButton.<String>builder(v -> Component.literal(v))
                        .withValues(activities)
                        .displayOnlyValue()
                        .withInitialValue(eatActInit)
                        .create(x + w + 8, y, w, h, Component.literal("Eat Anim"),
                                (btn, val) -> {}
                        )
        );

        y += h + 6;

        // Row 4: Can Drink + Drink activity
        drinkToggle = this.addRenderableWidget(
                CycleButton.onOffBuilder(canDrink)
                        .create(x, y, w, h, Component.literal("Can Drink"),
                                (btn, val) -> {}
                        )
        );
        drinkActivity = this.addRenderableWidget(
                CycleButton.<String>builder(v -> Component.literal(v))
                        .withValues(activities)
                        .displayOnlyValue()
                        .withInitialValue(drinkActInit)
                        .create(x + w + 8, y, w, h, Component.literal("Drink Anim"),
                                (btn, val) -> {}
                        )
        );

        // A 10-pixel gap instead of 6 separates the activity rows from the hunger and thirst rows.
        y += h + 10;

        // Row 5: Hunger/Thirst toggles side by side
        hungerToggle = this.addRenderableWidget(
                CycleButton.onOffBuilder(hungerEnabled)
                        .create(x, y, w, h, Component.literal("Hunger"),
                                (btn, val) -> {}
                        )
        );
        thirstToggle = this.addRenderableWidget(
                CycleButton.onOffBuilder(thirstEnabled)
                        .create(x + w + 8, y, w, h, Component.literal("Thirst"),
                                (btn, val) -> {}
                        )
        );

        y += h + 6;

        // Row 6: Kill on deplete (single)
        killToggle = this.addRenderableWidget(
                CycleButton.onOffBuilder(killOnDeplete)
                        .create(x, y, w, h, Component.literal("Kill on 0"),
                                (btn, val) -> {}
                        )
        );

        y += h + 6;

        // Row 7: Depletion seconds side by side
        hungerSeconds = new EditBox(this.font, x, y, w, h, Component.literal("Hunger seconds"));
        // Six characters allow values up to 999999 seconds.
        hungerSeconds.setMaxLength(6);
        // The shown value is raised to at least 1, so a stored 0 or -10 appears as "1".
        hungerSeconds.setValue(Integer.toString(Math.max(1, hungerDepleteSeconds)));
        this.addRenderableWidget(hungerSeconds);

        thirstSeconds = new EditBox(this.font, x + w + 8, y, w, h, Component.literal("Thirst seconds"));
        thirstSeconds.setMaxLength(6);
        thirstSeconds.setValue(Integer.toString(Math.max(1, thirstDepleteSeconds)));
        this.addRenderableWidget(thirstSeconds);

        y += h + 6;

        // Row 8: Search radius (single)
        searchRadius = new EditBox(this.font, x, y, w, h, Component.literal("Search radius"));
        searchRadius.setMaxLength(5);
        // Locale.ROOT keeps '.' as the decimal mark, which Float.parseFloat in doSave accepts; a
        // stored 0.2 is shown as "0.5".
        searchRadius.setValue(String.format(java.util.Locale.ROOT, "%.1f", Math.max(0.5f, searchRadiusVal)));
        this.addRenderableWidget(searchRadius);

        y += h + 10;

        // Buttons: Save / Back
        this.addRenderableWidget(new VrrwButton(x, this.height - margin - 20, 80, 20, Component.literal("Save"), b -> doSave(), 0xFF6FE7FF));
        this.addRenderableWidget(new VrrwButton(x + 88, this.height - margin - 20, 80, 20, Component.literal("Back"), b -> this.minecraft.setScreen(parent), 0xFF6FE7FF));

        // Register tooltips
        registerTooltips();
    }

    /**
     * Walks the screen's children after init has added them all and attaches a tooltip by widget
     * kind; any widget that matches no case gets none.
     */
    private void registerTooltips() {
        // Clearing first keeps a repeated init from leaving tooltips registered for the widgets it
        // replaced.
        tooltipHelper.clear();

        for (net.minecraft.client.gui.components.events.GuiEventListener child : this.children()) {
            if (child instanceof net.minecraft.client.gui.components.Button btn) {
                // The plain buttons are told apart by their label text alone, so renaming "Save"
                // or "Back" in init drops their tooltip.
                String msg = btn.getMessage().getString();
                String tip = switch (msg) {
                    case "Save" -> "Save behavior configuration.\nApplies settings to this model.";
                    case "Back" -> "Return without saving.\nDiscards any changes.";
                    default -> null;
                };
                if (tip != null) tooltipHelper.register(btn, tip);
            } else if (child instanceof net.minecraft.client.gui.components.CycleButton<?> cb) {
                // Toggles are matched by a substring test on the button's displayed message and
                // activity selectors by identity, and the first match wins. The order of these
                // checks therefore matters whenever labels change or one label could contain another.
                String label = cb.getMessage().getString();
                // Hunger, Thirst and Kill toggles carry labels no other toggle contains, and they
                // are checked only after all activity selectors have been matched by identity.
                String tip = null;
                if (label.contains("Sleep at night")) {
                    tip = "Enable sleeping at night.\nEntity will play sleep animation.";
                } else if (cb == sleepActivity) {
                    tip = "Select sleep animation.\nPlays when entity sleeps.";
                } else if (label.contains("Can Lie")) {
                    tip = "Enable lying behavior.\nEntity can rest on ground.";
                } else if (cb == lieActivity) {
                    tip = "Select lie animation.\nPlays when entity lies down.";
                } else if (label.contains("Can Eat")) {
                    tip = "Enable eating behavior.\nEntity seeks food when hungry.";
                } else if (cb == eatActivity) {
                    tip = "Select eating animation.\nPlays when entity eats.";
                } else if (label.contains("Can Drink")) {
                    tip = "Enable drinking behavior.\nEntity seeks water when thirsty.";
                } else if (cb == drinkActivity) {
                    tip = "Select drinking animation.\nPlays when entity drinks.";
                } else if (label.contains("Hunger")) {
                    tip = "Enable hunger system.\nEntity loses hunger over time.";
                } else if (label.contains("Thirst")) {
                    tip = "Enable thirst system.\nEntity loses thirst over time.";
                } else if (label.contains("Kill on 0")) {
                    tip = "Kill entity when depleted.\nEntity dies if hunger/thirst reaches 0.";
                }
                if (tip != null) tooltipHelper.register(cb, tip);
            } else if (child instanceof net.minecraft.client.gui.components.EditBox box) {
                String tip = null;
                // Edit boxes have no label in their displayed text, so they are matched by
                // identity with the fields.
                if (box == hungerSeconds) {
                    tip = "Hunger depletion time (seconds).\nHow long until hunger reaches 0.";
                } else if (box == thirstSeconds) {
                    tip = "Thirst depletion time (seconds).\nHow long until thirst reaches 0.";
                } else if (box == searchRadius) {
                    tip = "Search radius (blocks).\nHow far entity searches for food/water.";
                }
                if (tip != null) tooltipHelper.register(box, tip);
            }
        }
    }

    /**
     * Returns the first listed activity; the constructor already ensures the list is non-empty.
     */
    private String defaultActivityFallback() {
        return (activities != null && !activities.isEmpty()) ? activities.get(0) : "idle";
    }

    private static boolean nonEmpty(String s) { return s != null && !s.isBlank(); }

    /**
     * Returns the model's behavior section, or an empty object when the path has too few segments
     * or loading throws, so init's has() checks then fall to their defaults.
     */
    private JsonObject loadBehaviorConfig() {
        try {
            String[] parts = extractCategoryAndName(modelPath);
            if (parts != null) {
                JsonObject modelConfig = com.draritix.objanim.common.ConfigManager.loadModel(parts[0], parts[1]);
                return com.draritix.objanim.common.ConfigManager.getBehavior(modelConfig);
            }
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(this.getClass().getName())
                    .warning("Failed to load behavior config: " + e.getMessage());
        }
        return new JsonObject();
    }

    /**
     * Loads the whole model config, sets the behavior section on it and saves the model; a failure
     * is only logged.
     */
    private void saveBehaviorConfig(JsonObject behaviorConfig) {
        try {
            String[] parts = extractCategoryAndName(modelPath);
            if (parts != null) {
                JsonObject modelConfig = com.draritix.objanim.common.ConfigManager.loadModel(parts[0], parts[1]);
                com.draritix.objanim.common.ConfigManager.setBehavior(modelConfig, behaviorConfig);
                com.draritix.objanim.common.ConfigManager.saveModel(parts[0], parts[1], modelConfig);
            }
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(this.getClass().getName())
                    .warning("Failed to save behavior config: " + e.getMessage());
        }
    }

    /**
     * Splits on '/' and keeps the last two segments: "models/animals/cow" gives ["animals","cow"],
     * "a/b/" gives ["a","b"] because split drops trailing empty strings, and "cow" gives null.
     */
    private String[] extractCategoryAndName(String path) {
        if (path == null || path.isEmpty()) return null;
        // Category and name are the last two path segments
        String[] parts = path.split("/");
        if (parts.length >= 2) {
            return new String[]{parts[parts.length - 2], parts[parts.length - 1]};
        }
        return null;
    }

    /**
     * Collects every widget value into a new object and saves it, then always returns to the
     * parent screen, even when saving fails.
     */
    private void doSave() {
        try {
            // Built from scratch rather than copied from the loaded config, so it holds only the
            // keys added below.
            JsonObject behaviorConfig = new JsonObject();
            behaviorConfig.addProperty("sleepAtNight", sleepToggle.getValue());
            behaviorConfig.addProperty("sleepActivity", sleepActivity.getValue());

            behaviorConfig.addProperty("canLie", lieToggle.getValue());
            behaviorConfig.addProperty("lieActivity", lieActivity.getValue());

            behaviorConfig.addProperty("canEat", eatToggle.getValue());
            behaviorConfig.addProperty("eatActivity", eatActivity.getValue());

            behaviorConfig.addProperty("canDrink", drinkToggle.getValue());
            behaviorConfig.addProperty("drinkActivity", drinkActivity.getValue());

            behaviorConfig.addProperty("hungerEnabled", hungerToggle.getValue());
            behaviorConfig.addProperty("thirstEnabled", thirstToggle.getValue());
            behaviorConfig.addProperty("killOnDeplete", killToggle.getValue());

            // Parse numeric values with validation
            try {
                // "0" or "-5" is saved as 1, while text that is not an integer (such as "abc" or
                // "") leaves the key out of the saved object.
                int hungerSeconds_val = Integer.parseInt(hungerSeconds.getValue().trim());
                behaviorConfig.addProperty("hungerDepleteSeconds", Math.max(1, hungerSeconds_val));
            } catch (Exception e) { /* ignore invalid input */ }

            try {
                int thirstSeconds_val = Integer.parseInt(thirstSeconds.getValue().trim());
                behaviorConfig.addProperty("thirstDepleteSeconds", Math.max(1, thirstSeconds_val));
            } catch (Exception e) { /* ignore invalid input */ }

            try {
                // Values below 0.5 are raised to 0.5, so "0.2" is saved as 0.5; text that is not a
                // number leaves the key out.
                float searchRadius_val = Float.parseFloat(searchRadius.getValue().trim());
                behaviorConfig.addProperty("searchRadius", Math.max(0.5f, searchRadius_val));
            } catch (Exception e) { /* ignore invalid input */ }

            saveBehaviorConfig(behaviorConfig);
        } catch (Throwable ignored) {}
        // Guarded separately so the screen still tries to close when building or saving the config
        // threw.
        try { this.minecraft.setScreen(parent); } catch (Throwable ignored) {}
    }

    /**
     * The screen does not pause the game while open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        // Widgets draw first; the title at y=4 and the model path at y=16 sit above the first row
        // at y=20.
        super.render(gg, mouseX, mouseY, partialTicks);
        final int margin = 10;
        gg.drawString(this.font, this.title, margin, 4, 0xFFFFFF);
        if (modelPath != null) {
            gg.drawString(this.font, Component.literal("Model: " + modelPath).getString(), margin, 16, 0xAAAAAA);
        }
        // The tooltip is updated and drawn after everything else so it appears on top of the
        // widgets.
        tooltipHelper.update(mouseX, mouseY);
        tooltipHelper.render(gg, mouseX, mouseY);
    }
}
