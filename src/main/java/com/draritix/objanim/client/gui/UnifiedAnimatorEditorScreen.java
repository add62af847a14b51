/*
 * A full-screen editor that loads one model configuration for each editor mode, lays out five
 * panels between a top and a bottom toolbar, and sends the panels' data to ConfigManager, either
 * for one model or for every model of the current type. init builds the widgets, then the panels,
 * then loads the config for the current mode, and finally attaches tooltips. Mode switches, Apply,
 * Save and Load all work off the shared fields currentMode, currentModelId, currentConfig and
 * isDirty. Apply builds a JsonObject from the panels, while Save writes panel values back into
 * currentConfig and persists that object. Confirmation, help and config selection each replace
 * this screen with another screen that is handed this one, and success or failure is reported only
 * through the logger.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.common.ApplyToAllManager;
import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.draritix.objanim.common.config.UnifiedModelConfig.ModelType;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Unified Animator Editor Screen that supports BLOCK, ITEM, ENTITY, and STEVE models.
 * Features mode switching and a centralized apply system.
 */
public class UnifiedAnimatorEditorScreen extends Screen {
    /**
     * A java.util.logging logger that receives every success and error message of this screen,
     * since showSuccessMessage and showErrorMessage draw nothing.
     */
    private static final Logger LOGGER = Logger.getLogger(UnifiedAnimatorEditorScreen.class.getName());
    
    // UI Constants
    private static final int BUTTON_WIDTH = 80;
    /**
     * Height of every button. The bottom row's y is height - BUTTON_HEIGHT - MARGIN, so on a
     * 240-high screen the action buttons sit at y 210.
     */
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Outer gap used for the left edge, for the header row's y and for the space under the bottom
     * row.
     */
    private static final int MARGIN = 10;
    /**
     * Width of each of the four left and middle panels. The texture panel starts after two of them
     * plus 10-pixel gaps, at x = 10 + 260 * 2 = 530.
     */
    private static final int PANEL_WIDTH = 250;
    
    // Editor modes
    public enum EditorMode {
        /**
         * The four modes map one to one onto ModelType constants in getModelTypeFromMode, and
         * their declaration order is the order cycleModeForward steps through.
         */
        BLOCK("Block Editor"),
        ITEM("Item Editor"),
        ENTITY("Entity Editor"),
        STEVE("Steve/Player Editor");
        
        /**
         * Shown on the cycle button and in the title. Every display name contains "Editor", which
         * is what lets registerTooltips give the cycle button its tooltip through the default
         * branch.
         */
        private final String displayName;
        
        EditorMode(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    // Editor state
    private EditorMode currentMode = EditorMode.ENTITY;
    /**
     * Non-null after init, because loadCurrentModeConfig replaces a null result from ConfigManager
     * with a fresh default. collectConfigData dereferences it without a check.
     */
    private UnifiedModelConfig currentConfig;
    /**
     * Set only by loadCurrentModeConfig, to a fixed id for each mode. It is used as the target of
     * both apply paths and as the id of a newly created config.
     */
    private String currentModelId;
    /**
     * Set true only when a panel consumes a mouse click. It is cleared by a successful apply, a
     * successful save or a confirmed mode switch, and while it is true, switching modes asks for
     * confirmation first.
     */
    private boolean isDirty = false;
    
    // UI Elements
    private Button applyButton;
    private Button applyToAllButton;
    private Button switchModeButton;
    private Button saveButton;
    private Button loadButton;
    private Button cancelButton;
    private Button helpButton;
    
    // Panels
    private AnimationPanel animationPanel;
    private SoundPanel soundPanel;
    private BehaviorPanel behaviorPanel;
    private TexturePanel texturePanel;
    private KeyframePanel keyframePanel;
    
    private Map<String, Object> tempData = new HashMap<>();
    
    // Tooltip System
    private final TooltipHelper tooltipHelper = new TooltipHelper();
    
    public UnifiedAnimatorEditorScreen(Component title) {
        super(title);
    }
    
    /**
     * Uses a translatable key for the title, so the text shown comes from the language files.
     */
    public UnifiedAnimatorEditorScreen() {
        this(Component.translatable("objanim.gui.unifiedEditor"));
    }
    
    @Override
    protected void init() {
        // Order matters here. The panels must exist before loadCurrentModeConfig, because
        // updatePanelsWithConfig calls into each of them, and tooltips come last because
        // registerTooltips walks the widgets already added.
        super.init();
        
        // Top toolbar - Mode switching and global actions
        int headerY = MARGIN;
        
        // Mode switch button
        switchModeButton = addRenderableWidget(Button.builder(
            Component.literal(currentMode.getDisplayName()),
            button -> cycleModeForward()
        ).pos(MARGIN, headerY).size(120, BUTTON_HEIGHT).build());
        
        // Mode indicator buttons (toggle between modes)
        int modeX = 150;
        // Adds one button per mode, labelled with the enum name and placed 65 pixels apart from x
        // 150. With four modes they span 150 to 405, right of the 120-wide cycle button that ends
        // at 130. Each lambda captures its own loop variable, so each button switches to its own
        // mode.
        for (EditorMode mode : EditorMode.values()) {
            addRenderableWidget(Button.builder(
                Component.literal(mode.name()),
                button -> switchToMode(mode)
            ).pos(modeX, headerY).size(60, BUTTON_HEIGHT).build());
            modeX += 65;
        }
        
        // Help button
        helpButton = addRenderableWidget(Button.builder(
            Component.literal("? Hilfe"),
            button -> openHelpScreen()
        ).pos(width - 80, headerY).size(70, BUTTON_HEIGHT).build());
        
        // Bottom toolbar - Actions
        int actionY = height - BUTTON_HEIGHT - MARGIN;
        
        // Apply button
        applyButton = addRenderableWidget(Button.builder(
            Component.literal("Apply"),
            button -> applyCurrentConfig()
        ).pos(MARGIN, actionY).size(BUTTON_WIDTH, BUTTON_HEIGHT).build());
        
        // Apply to All button
        applyToAllButton = addRenderableWidget(Button.builder(
            Component.literal("Apply to All"),
            button -> applyToAllConfigs()
        ).pos(MARGIN + 85, actionY).size(100, BUTTON_HEIGHT).build());
        
        // Save button
        saveButton = addRenderableWidget(Button.builder(
            Component.literal("Save"),
            button -> saveCurrentConfig()
        ).pos(MARGIN + 190, actionY).size(BUTTON_WIDTH, BUTTON_HEIGHT).build());
        
        // Load button
        loadButton = addRenderableWidget(Button.builder(
            Component.literal("Load"),
            button -> loadConfigDialog()
        ).pos(MARGIN + 275, actionY).size(BUTTON_WIDTH, BUTTON_HEIGHT).build());
        
        // Cancel button
        cancelButton = addRenderableWidget(Button.builder(
            Component.literal("Cancel"),
            button -> onClose()
        ).pos(width - BUTTON_WIDTH - MARGIN, actionY).size(BUTTON_WIDTH, BUTTON_HEIGHT).build());
        
        // Initialize panels
        initializePanels();
        
        // Load initial config for current mode
        loadCurrentModeConfig();
        
        // Register tooltips for all buttons
        registerTooltips();
    }
    
    /**
     * Register tooltips for all UI elements.
     * Uses TooltipHelper.
     */
    private void registerTooltips() {
        // Empties the helper first, so calling this again does not register any button twice.
        tooltipHelper.clear();
        
        // Register button tooltips by matching message text
        for (var child : this.children()) {
            // Tooltips are matched by the button's label text, so changing a label in init without
            // changing the matching case below silently drops its tooltip.
            if (child instanceof net.minecraft.client.gui.components.Button) {
                net.minecraft.client.gui.components.Button btn = (net.minecraft.client.gui.components.Button) child;
                // getString flattens the Component to plain text. For the mode buttons that text
                // is the enum name, such as "BLOCK".
                String message = btn.getMessage().getString();
                
                String tooltip = switch (message) {
                    case "Apply" -> "Apply current configuration.\nSaves changes for this model.";
                    case "Apply to All" -> "Apply to all models of this type.\nMass-apply configuration.";
                    case "Save" -> "Save configuration to file.\nPersists all settings.";
                    case "Load" -> "Load saved configuration.\nRestore previous settings.";
                    case "Cancel" -> "Close editor.\nDiscards unsaved changes.";
                    case "? Hilfe" -> "Open help & documentation.\nLearn about OBJAnim features.";
                    case "BLOCK" -> "Switch to Block mode.\nEdit block model animations.";
                    case "ITEM" -> "Switch to Item mode.\nEdit item model animations.";
                    case "ENTITY" -> "Switch to Entity mode.\nEdit entity animations.";
                    case "STEVE" -> "Switch to Steve mode.\nEdit player model animations.";
                    // Any other label gets a tooltip only if it contains "Editor", which covers
                    // the cycle button under every mode's display name. Labels matching nothing
                    // yield null.
                    default -> message.contains("Editor") ? "Current editor mode.\nClick to cycle modes." : null;
                };
                
                // A null tooltip means no case matched the label, so that button gets no tooltip.
                if (tooltip != null) {
                    tooltipHelper.register(btn, tooltip);
                }
            }
        }
    }
    
    /**
     * Initialize all editor panels
     */
    private void initializePanels() {
        // Panels start 30 pixels below the top margin, under the header row that spans y 10 to 30.
        int panelY = MARGIN + 30;
        // Leaves 40 pixels at the bottom so the panels end above the action row. On a 240-high
        // screen, panelY is 40 and panelHeight is 240 - 40 - 20 - 20 = 160, so the panels end at
        // 200 and the buttons start at 210.
        int panelHeight = height - panelY - BUTTON_HEIGHT - 20;
        
        // Left panels
        animationPanel = new AnimationPanel(MARGIN, panelY, PANEL_WIDTH, panelHeight / 2);
        // The lower left panel starts 5 pixels below the upper one and is 5 pixels shorter. With
        // panelHeight 160, the upper panel spans 40 to 120 and this one spans 125 to 200; integer
        // division drops a pixel when panelHeight is odd.
        keyframePanel = new KeyframePanel(MARGIN, panelY + panelHeight / 2 + 5, 
            PANEL_WIDTH, panelHeight / 2 - 5);
        
        // Middle panels
        soundPanel = new SoundPanel(MARGIN + PANEL_WIDTH + 10, panelY, PANEL_WIDTH, panelHeight / 2);
        // Uses the same vertical split as the left column, shifted to x 270. The texture panel
        // below takes the full height and whatever width remains after x 530 minus the right
        // margin: 314 pixels on an 854-wide screen, and zero or less once the screen is narrower
        // than 540.
        behaviorPanel = new BehaviorPanel(MARGIN + PANEL_WIDTH + 10, panelY + panelHeight / 2 + 5, 
            PANEL_WIDTH, panelHeight / 2 - 5);
        
        // Right panel - Texture
        texturePanel = new TexturePanel(MARGIN + (PANEL_WIDTH + 10) * 2, panelY, 
            width - (MARGIN + (PANEL_WIDTH + 10) * 2) - MARGIN, panelHeight);
    }

    
    /**
     * Cycle to next editor mode
     */
    private void cycleModeForward() {
        // Wraps around with modulo. From STEVE, ordinal 3, the next index is (3 + 1) % 4 = 0,
        // which is BLOCK.
        EditorMode[] modes = EditorMode.values();
        int currentIndex = currentMode.ordinal();
        int nextIndex = (currentIndex + 1) % modes.length;
        // Goes through switchToMode, so cycling is subject to the same unsaved-changes check.
        switchToMode(modes[nextIndex]);
    }
    
    /**
     * Switch to specific editor mode
     */
    private void switchToMode(EditorMode newMode) {
        // Check for unsaved changes
        if (isDirty) {
            // With unsaved changes nothing changes yet. The switch is packed into a Runnable
            // handed to the confirmation dialog, and it runs only if that dialog invokes it.
            showUnsavedChangesDialog(() -> {
                currentMode = newMode;
                // Relabels the cycle button with the new mode's display name.
                switchModeButton.setMessage(Component.literal(currentMode.getDisplayName()));
                loadCurrentModeConfig();
                // Cleared after the reload, since the discarded edits no longer belong to the
                // freshly loaded config.
                isDirty = false;
            });
        } else {
            // isDirty is already false on this branch, so it needs no reset.
            currentMode = newMode;
            switchModeButton.setMessage(Component.literal(currentMode.getDisplayName()));
            loadCurrentModeConfig();
        }
    }
    
    /**
     * Load configuration for current mode
     */
    private void loadCurrentModeConfig() {
        // The singleton manager that the apply and save paths also use.
        ConfigManager manager = ConfigManager.getInstance();
        
        // Get current model ID based on mode
        switch (currentMode) {
            // Each mode loads one fixed model id. Every EditorMode constant has a case, so
            // currentModelId and currentConfig are always reassigned here.
            case BLOCK:
                currentModelId = "example_block";
                currentConfig = manager.loadModelConfig(currentModelId, ModelType.BLOCK);
                break;
            case ITEM:
                currentModelId = "example_item";
                currentConfig = manager.loadModelConfig(currentModelId, ModelType.ITEM);
                break;
            case ENTITY:
                currentModelId = "example_entity";
                currentConfig = manager.loadModelConfig(currentModelId, ModelType.ENTITY);
                break;
            case STEVE:
                currentModelId = "steve_default";
                currentConfig = manager.loadModelConfig(currentModelId, ModelType.STEVE);
                break;
        }
        
        // A missing config is replaced by a default one. createNewConfig reads the currentModelId
        // set just above, so this order must stay.
        if (currentConfig == null) {
            // Create new config if none exists
            currentConfig = createNewConfig();
        }
        
        // Update all panels with current config
        updatePanelsWithConfig();
    }
    
    /**
     * Create a new default configuration
     */
    private UnifiedModelConfig createNewConfig() {
        // Each map and sub-config is created empty instead of left null, so code reading a new
        // config finds empty collections and default sub-objects.
        UnifiedModelConfig config = new UnifiedModelConfig();
        config.setModelId(currentModelId);
        // Depends on currentMode, which loadCurrentModeConfig has already set.
        config.setModelType(getModelTypeFromMode());
        config.setAnimations(new HashMap<>());
        config.setModelParts(new HashMap<>());
        config.setTextureConfig(new UnifiedModelConfig.TextureConfig());
        config.setSoundConfig(new UnifiedModelConfig.SoundConfig());
        config.setBehaviorConfig(new UnifiedModelConfig.BehaviorConfig());
        config.setRenderSettings(new UnifiedModelConfig.RenderSettings());
        return config;
    }
    
    /**
     * Get ModelType from current editor mode
     */
    private ModelType getModelTypeFromMode() {
        // Each of the four modes has its own case. The default branch only matters if a constant
        // is added to EditorMode without a case here.
        switch (currentMode) {
            case BLOCK: return ModelType.BLOCK;
            case ITEM: return ModelType.ITEM;
            case ENTITY: return ModelType.ENTITY;
            case STEVE: return ModelType.STEVE;
            default: return ModelType.ENTITY;
        }
    }
    
    /**
     * Update all panels with current configuration
     */
    private void updatePanelsWithConfig() {
        // Returns early when no config is loaded. The panels themselves must already exist, which
        // init ensures by calling initializePanels first.
        if (currentConfig == null) return;
        
        animationPanel.loadFromConfig(currentConfig);
        keyframePanel.loadFromConfig(currentConfig);
        soundPanel.loadFromConfig(currentConfig);
        behaviorPanel.loadFromConfig(currentConfig);
        texturePanel.loadFromConfig(currentConfig);
    }
    
    /**
     * Apply current configuration to this model only
     */
    private void applyCurrentConfig() {
        // The final false passed to applyModelConfig is what limits this path to currentModelId;
        // applyToAllConfigs passes true.
        LOGGER.info("Applying current configuration for: " + currentModelId);
        
        // Collect data from all panels
        JsonObject configData = collectConfigData();
        
        // Apply via ConfigManager
        ConfigManager manager = ConfigManager.getInstance();
        // The panels' data is sent as JSON built fresh by collectConfigData. Unlike
        // saveCurrentConfig, this path does not update currentConfig from the panels.
        ApplyToAllManager.ApplyResult result = manager.applyModelConfig(
            currentModelId, getModelTypeFromMode(), configData, false
        );
        
        // Only a successful apply clears isDirty. On failure the flag and the panels stay as they
        // were, so the user can retry.
        if (result.success) {
            showSuccessMessage("Configuration applied successfully!");
            isDirty = false;
        } else {
            showErrorMessage("Failed to apply: " + result.message);
        }
    }
    
    /**
     * Apply current configuration to ALL models of this type
     */
    private void applyToAllConfigs() {
        // Logged when the button is pressed, before the confirmation, so this line appears even if
        // the dialog is declined.
        LOGGER.info("Applying to all " + currentMode.name() + " models");
        
        // Show confirmation dialog
        showConfirmationDialog(
            "Apply to All",
            "This will apply the current configuration to ALL " + currentMode.name() + 
            " models. Continue?",
            () -> {
                // The data is collected when the dialog confirms, not when the button was pressed,
                // so it reflects the panels at that moment.
                JsonObject configData = collectConfigData();
                ConfigManager manager = ConfigManager.getInstance();
                ApplyToAllManager.ApplyResult result = manager.applyModelConfig(
                    currentModelId, getModelTypeFromMode(), configData, true
                );
                
                if (result.success) {
                    // Only the size of appliedTo is reported, giving for example "Applied to 12
                    // models!".
                    showSuccessMessage("Applied to " + result.appliedTo.size() + " models!");
                    isDirty = false;
                } else {
                    showErrorMessage("Failed to apply to all: " + result.message);
                }
            }
        );
    }
    
    /**
     * Collect configuration data from all panels into JsonObject
     */
    private JsonObject collectConfigData() {
        // Builds the payload for applyModelConfig. The keys written here are exactly what that
        // call receives, so renaming one changes what ConfigManager sees.
        JsonObject data = new JsonObject();
        
        // Basic info
        data.addProperty("modelId", currentModelId);
        // Locale.ROOT keeps the lowercasing independent of the user's language; under a Turkish
        // default locale, "ENTITY" would get a dotless i. Here ENTITY always becomes "entity".
        data.addProperty("modelType", currentMode.name().toLowerCase(Locale.ROOT));
        // Both paths come from the loaded config rather than from any panel, so apply passes them
        // through unchanged. Gson stores a null value as JSON null rather than omitting the key.
        data.addProperty("modelPath", currentConfig.getModelPath());
        data.addProperty("registryPath", currentConfig.getRegistryPath());
        
        // Player UUID for Steve Mode
        if (currentMode == EditorMode.STEVE && currentConfig.getPlayerUuid() != null) {
            // The player UUID is sent only in STEVE mode and only when one is set.
            data.addProperty("playerUuid", currentConfig.getPlayerUuid());
        }
        
        // Collect from panels
        data.add("animations", animationPanel.collectData());
        data.add("modelParts", keyframePanel.collectData());
        data.add("textureConfig", texturePanel.collectData());
        data.add("soundConfig", soundPanel.collectData());
        data.add("behaviorConfig", behaviorPanel.collectData());
        
        // Render settings
        JsonObject renderSettings = new JsonObject();
        // Without render settings the key is still added, holding an empty object, so the payload
        // always has a renderSettings entry.
        if (currentConfig.getRenderSettings() != null) {
            UnifiedModelConfig.RenderSettings rs = currentConfig.getRenderSettings();
            renderSettings.addProperty("castShadow", rs.isCastShadow());
            renderSettings.addProperty("affectedByLighting", rs.isAffectedByLighting());
            renderSettings.addProperty("transparency", rs.getTransparency());
            renderSettings.addProperty("renderLayer", rs.getRenderLayer());
        }
        data.add("renderSettings", renderSettings);
        
        // Thumbnail (if set)
        if (currentConfig.getThumbnailPath() != null) {
            // Unlike the model paths, the thumbnail key is left out entirely when unset.
            data.addProperty("thumbnailPath", currentConfig.getThumbnailPath());
        }
        
        return data;
    }
    
    /**
     * Save current configuration to file
     */
    private void saveCurrentConfig() {
        // A null currentConfig is reported as an error here, and no save is attempted.
        if (currentConfig == null) {
            showErrorMessage("No configuration to save!");
            return;
        }
        
        // Update config from panels
        updateConfigFromPanels();
        
        // Save via ConfigManager
        ConfigManager manager = ConfigManager.getInstance();
        // On a false result isDirty stays set and the error branch below logs the failure.
        boolean saved = manager.saveModelConfig(currentConfig);
        
        if (saved) {
            showSuccessMessage("Configuration saved successfully!");
            isDirty = false;
        } else {
            showErrorMessage("Failed to save configuration!");
        }
    }
    
    /**
     * Update configuration object from all panels
     */
    private void updateConfigFromPanels() {
        // Mutates currentConfig in place, so the object that loadCurrentModeConfig produced is the
        // one passed to saveModelConfig.
        animationPanel.updateConfig(currentConfig);
        keyframePanel.updateConfig(currentConfig);
        soundPanel.updateConfig(currentConfig);
        behaviorPanel.updateConfig(currentConfig);
        texturePanel.updateConfig(currentConfig);
    }
    
    /**
     * Open config selection dialog
     */
    private void loadConfigDialog() {
        // Show config selector
        minecraft.setScreen(new ConfigSelectionScreen(this, currentMode));
    }
    
    /**
     * Draw order matters: background, title, panels, dirty marker, then the widgets are drawn
     * over the panels, and tooltips come last so they sit on top of everything.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Background
        this.renderBackground(graphics, mouseX, mouseY, partialTicks);
        
        // Render title
        String title = "Unified Model Animator - " + currentMode.getDisplayName();
        // The title is centered on the screen width at y 5 and includes the current mode's display
        // name, so it changes with every switch.
        graphics.drawCenteredString(this.font, title, width / 2, 5, 0xFFFFFF);
        
        // Render panels
        if (animationPanel != null) animationPanel.render(graphics, mouseX, mouseY, partialTicks);
        // The null checks keep render from failing if it runs before initializePanels has built
        // the panels.
        if (keyframePanel != null) keyframePanel.render(graphics, mouseX, mouseY, partialTicks);
        if (soundPanel != null) soundPanel.render(graphics, mouseX, mouseY, partialTicks);
        if (behaviorPanel != null) behaviorPanel.render(graphics, mouseX, mouseY, partialTicks);
        if (texturePanel != null) texturePanel.render(graphics, mouseX, mouseY, partialTicks);
        
        // Render dirty indicator
        if (isDirty) {
            // Drawn near the bottom right, 120 pixels in from the right edge, for as long as
            // isDirty holds.
            graphics.drawString(this.font, "* Unsaved Changes", 
                width - 120, height - 15, 0xFFAA00);
        }
        
        // Widgets are drawn here by walking renderables directly, after the panels, so the buttons
        // appear above the panel backgrounds.
        for (net.minecraft.client.gui.components.Renderable r : this.renderables) r.render(graphics, mouseX, mouseY, partialTicks);
        
        // Render tooltips last (on top of everything)
        tooltipHelper.update(mouseX, mouseY);
        tooltipHelper.render(graphics, mouseX, mouseY);
    }
    
    /**
     * Panels get each click before any widget, in the fixed order animation, keyframe, sound,
     * behavior, texture. The first panel that returns true ends handling and marks the editor
     * dirty.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Forward to panels
        if (animationPanel != null && animationPanel.mouseClicked(mouseX, mouseY, button)) {
            // Any consumed panel click counts as an edit, whether or not it changed a value.
            isDirty = true;
            return true;
        }
        if (keyframePanel != null && keyframePanel.mouseClicked(mouseX, mouseY, button)) {
            isDirty = true;
            return true;
        }
        if (soundPanel != null && soundPanel.mouseClicked(mouseX, mouseY, button)) {
            isDirty = true;
            return true;
        }
        if (behaviorPanel != null && behaviorPanel.mouseClicked(mouseX, mouseY, button)) {
            isDirty = true;
            return true;
        }
        if (texturePanel != null && texturePanel.mouseClicked(mouseX, mouseY, button)) {
            isDirty = true;
            return true;
        }
        
        // Clicks that no panel consumes reach the buttons through the default Screen handling.
        // Panels lie between y panelY and height - 40, clear of both toolbars.
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    /**
     * The shortcuts are checked before super, so they take precedence. Ctrl+Shift+A goes through
     * the same confirmation as the Apply to All button, while plain Ctrl+A applies to this model
     * only.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keyboard shortcuts
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_S && hasControlDown()) { // Ctrl+S
            // Does the same as the Save button, including the null check and the isDirty reset on
            // success.
            saveCurrentConfig();
            return true;
        }
        // Ctrl+O opens the same selection screen as the Load button.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_O && hasControlDown()) { // Ctrl+O
            loadConfigDialog();
            return true;
        }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_A && hasControlDown()) { // Ctrl+A
            if (hasShiftDown()) {
                applyToAllConfigs();
            } else {
                applyCurrentConfig();
            }
            return true;
        }
        // F1 ignores modifiers, so it opens help whether or not Ctrl or Shift is held.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_F1) { // F1
            openHelpScreen();
            return true;
        }
        
        // Keys not handled above, such as Escape, go to the default Screen handling.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    
    // ========== Helper Methods ==========
    
    private void showSuccessMessage(String message) {
        // Success messages only reach the log at INFO level; nothing is shown on the screen.
        LOGGER.info("[Success] " + message);
    }
    
    /**
     * Errors are logged at WARNING level and are likewise not drawn.
     */
    private void showErrorMessage(String message) {
        LOGGER.warning("[Error] " + message);
    }
    
    private void showConfirmationDialog(String title, String message, Runnable onConfirm) {
        // The dialog replaces this screen and receives it along with the callback. Callers pass a
        // mode switch or an apply-to-all as onConfirm.
        minecraft.setScreen(new ConfirmationDialog(this, title, message, onConfirm));
    }
    
    /**
     * The discard action is passed as the confirm callback, so confirming this dialog means
     * discarding the edits.
     */
    private void showUnsavedChangesDialog(Runnable onDiscard) {
        showConfirmationDialog(
            "Unsaved Changes",
            "You have unsaved changes. Discard them?",
            onDiscard
        );
    }
    
    private void openHelpScreen() {
        // Open help/documentation screen
        minecraft.setScreen(new HelpScreen(this));
    }
    
    // ========== Panel Classes (Stubs) ==========
    
    /**
     * Base class for editor panels
     */
    private abstract class EditorPanel {
        /**
         * Panels are inner, non-static classes so they can draw with the enclosing screen's font.
         * Position and size are screen pixels fixed by initializePanels.
         */
        protected int x, y, width, height;
        
        public EditorPanel(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
        
        /**
         * The screen's contract with each panel: render every frame, mouseClicked returning true
         * marks the editor dirty, loadFromConfig after every config load, updateConfig before a
         * save, and collectData when building the apply payload.
         */
        public abstract void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks);
        public abstract boolean mouseClicked(double mouseX, double mouseY, int button);
        public abstract void loadFromConfig(UnifiedModelConfig config);
        public abstract void updateConfig(UnifiedModelConfig config);
        public abstract JsonObject collectData();
    }
    
    /**
     * Animation panel
     */
    private class AnimationPanel extends EditorPanel {
        public AnimationPanel(int x, int y, int width, int height) {
            super(x, y, width, height);
        }
        
        /**
         * Fills the panel rectangle with a translucent dark backdrop and draws the title 5 pixels
         * in from the top-left corner.
         */
        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            // Background
            graphics.fill(x, y, x + width, y + height, 0x44000000);
            // Title
            graphics.drawString(font, "Animations", x + 5, y + 5, 0xFFFFFF);
        }
        
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Returning false passes the click on to the later panels and the widgets, and leaves
            // isDirty untouched.
            return false;
        }
        
        /**
         * Loading a config leaves this panel as it was.
         */
        @Override
        public void loadFromConfig(UnifiedModelConfig config) {
        }
        
        @Override
        public void updateConfig(UnifiedModelConfig config) {
        }
        
        @Override
        public JsonObject collectData() {
            // Its object becomes the animations entry of the apply payload, an empty object here.
            return new JsonObject();
        }
    }
    
    /**
     * Keyframe editor panel
     */
    private class KeyframePanel extends EditorPanel {
        public KeyframePanel(int x, int y, int width, int height) {
            super(x, y, width, height);
        }
        
        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            // Uses the same backdrop as the other panels, in the lower half of the left column.
            graphics.fill(x, y, x + width, y + height, 0x44000000);
            graphics.drawString(font, "Keyframes & Pivots", x + 5, y + 5, 0xFFFFFF);
        }
        
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // No click is consumed, so clicks here never mark the editor dirty.
            return false;
        }
        
        @Override
        public void loadFromConfig(UnifiedModelConfig config) {
        }
        
        @Override
        public void updateConfig(UnifiedModelConfig config) {
        }
        
        @Override
        public JsonObject collectData() {
            // Its object becomes modelParts in the apply payload, an empty object here.
            return new JsonObject();
        }
    }
    
    /**
     * Sound editor panel
     */
    private class SoundPanel extends EditorPanel {
        public SoundPanel(int x, int y, int width, int height) {
            super(x, y, width, height);
        }
        
        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            // Occupies the upper half of the middle column.
            graphics.fill(x, y, x + width, y + height, 0x44000000);
            graphics.drawString(font, "Sounds", x + 5, y + 5, 0xFFFFFF);
        }
        
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Clicks pass through to the behavior and texture panels and then the widgets.
            return false;
        }
        
        @Override
        public void loadFromConfig(UnifiedModelConfig config) {}
        
        @Override
        public void updateConfig(UnifiedModelConfig config) {}
        
        @Override
        public JsonObject collectData() {
            // Its object becomes soundConfig in the payload, an empty object here.
            return new JsonObject();
        }
    }
    
    /**
     * Behavior editor panel
     */
    private class BehaviorPanel extends EditorPanel {
        public BehaviorPanel(int x, int y, int width, int height) {
            super(x, y, width, height);
        }
        
        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            // Occupies the lower half of the middle column.
            graphics.fill(x, y, x + width, y + height, 0x44000000);
            graphics.drawString(font, "Behaviors", x + 5, y + 5, 0xFFFFFF);
        }
        
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Clicks pass through to the texture panel and then the widgets.
            return false;
        }
        
        @Override
        public void loadFromConfig(UnifiedModelConfig config) {}
        
        @Override
        public void updateConfig(UnifiedModelConfig config) {}
        
        @Override
        public JsonObject collectData() {
            // Its object becomes behaviorConfig in the payload, an empty object here.
            return new JsonObject();
        }
    }
    
    /**
     * Texture editor panel
     */
    private class TexturePanel extends EditorPanel {
        public TexturePanel(int x, int y, int width, int height) {
            super(x, y, width, height);
        }
        
        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            // Fills the full-height right column, whose width was derived from the remaining
            // screen width.
            graphics.fill(x, y, x + width, y + height, 0x44000000);
            graphics.drawString(font, "Textures", x + 5, y + 5, 0xFFFFFF);
        }
        
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // As the last panel checked, returning false hands the click straight to
            // super.mouseClicked.
            return false;
        }
        
        @Override
        public void loadFromConfig(UnifiedModelConfig config) {}
        
        @Override
        public void updateConfig(UnifiedModelConfig config) {}
        
        @Override
        public JsonObject collectData() {
            // Its object becomes textureConfig in the payload, an empty object here.
            return new JsonObject();
        }
    }
    
}
