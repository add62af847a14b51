/*
 * Holds the editor's Steve-customization state and turns button presses into edits on one
 * SteveCustomizationData. Activating the mode loads the player's entry from SteveModelManager, or
 * creates one, and may seed its model from the vanilla template. Later edits to body-part
 * visibility and PBR materials act on that object in memory. Save writes the author name and
 * persists it through the manager. Apply validates before saving, and share saves and then
 * broadcasts through SteveNetworkSync. Most operations quietly do nothing until a customization is
 * loaded by activateSteveMode or setCurrentSteve, and render draws panels only while the mode flag
 * is on.
 */
package com.draritix.objanim.workbench.editor.steve;

import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.steve.SteveAnimationMapper;
import com.draritix.objanim.common.steve.SteveCustomizationData;
import com.draritix.objanim.common.steve.SteveModelManager;
import com.draritix.objanim.common.steve.SteveNetworkSync;
import com.draritix.objanim.common.steve.StevePBRMaterial;
import com.draritix.objanim.workbench.client.ModelEditorScreen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;

/**
 * Steve Editor Integration - Special mode for Steve model customization
 */
public class SteveEditorIntegration {
    private static final Logger LOGGER = Logger.getLogger(SteveEditorIntegration.class.getName());

    private final ModelEditorScreen editorScreen;
    /**
     * Set to true only by activateSteveMode, after currentSteve has been assigned.
     */
    private boolean steveMode = false;
    /**
     * The customization being edited. It is null until activation or setCurrentSteve, and
     * deactivation does not clear it, so getters still return it afterwards.
     */
    private SteveCustomizationData currentSteve;
    /**
     * Holds only names that getBodyPart resolved, or null, which hides the material editor.
     */
    private String selectedBodyPart = null;
    /**
     * Turned on by activation and off by deactivation. The toggle flips it whether or not the mode
     * is active.
     */
    private boolean showVanillaTemplate = false;

    // UI State
    private Button steveModeButton;
    private Button saveButton;
    private Button applyButton;
    private Button partSelectorButton;
    private Button materialEditorButton;
    private Button animationPreviewButton;
    private Button templateToggleButton;

    // Animation preview
    private final SteveAnimationMapper animationMapper = new SteveAnimationMapper();
    /**
     * The preview starts as IDLE and changes only through previewAnimation.
     */
    private SteveAnimationMapper.Activity previewAnimation = SteveAnimationMapper.Activity.IDLE;
    /**
     * Counts tickAnimation calls since the last previewAnimation call, which resets it to 0.
     */
    private int animationTick = 0;

    /**
     * Only stores the screen. No customization is loaded until activateSteveMode runs.
     */
    public SteveEditorIntegration(ModelEditorScreen editor) {
        this.editorScreen = editor;
    }

    /**
     * Activate Steve mode
     */
    public void activateSteveMode() {
        // Calling this while already active switches the mode off instead, so it behaves as a
        // toggle just like onSteveModeButtonPressed.
        if (steveMode) {
            deactivateSteveMode();
            return;
        }

        // The client player is dereferenced directly, so this must run while a player exists. Its
        // UUID keys the manager's stored customization.
        UUID playerId = Minecraft.getInstance().player.getUUID();

        // Load or create Steve customization
        SteveModelManager manager = SteveModelManager.getInstance();
        // A null result means the player has no entry yet, so a new one named "Custom_Steve" is
        // created.
        currentSteve = manager.get(playerId);

        if (currentSteve == null) {
            currentSteve = manager.create(playerId, "Custom_Steve");
        }

        // Use the vanilla template as the model, if one is available
        OBJModel template = manager.getVanillaTemplate();
        if (template != null && currentSteve.getCustomModel() == null) {
            // Applied only to a customization without a model, so a stored customization keeps its
            // own model.
            currentSteve.setCustomModel(template);
        }

        // The flag is set only after currentSteve is non-null, which the render path relies on.
        steveMode = true;
        showVanillaTemplate = true;

        LOGGER.info("Steve mode activated for " + playerId);

        // Initialize Steve-specific UI
        initializeSteveUI();
    }

    /**
     * Deactivate Steve mode
     */
    public void deactivateSteveMode() {
        // Only the UI state is cleared; currentSteve and the animation state remain. The next
        // activation fetches from the manager again, which replaces any object set through
        // setCurrentSteve.
        steveMode = false;
        showVanillaTemplate = false;
        selectedBodyPart = null;

        LOGGER.info("Steve mode deactivated");
    }

    /**
     * Check if Steve mode is active
     */
    public boolean isSteveMode() {
        return steveMode;
    }

    /**
     * Initialize Steve-specific UI elements
     */
    private void initializeSteveUI() {
        LOGGER.fine("Steve UI initialized");
    }

    /**
     * Handle Steve mode button press
     */
    public void onSteveModeButtonPressed() {
        // Either branch leaves the mode opposite to how it was found.
        if (steveMode) {
            deactivateSteveMode();
        } else {
            activateSteveMode();
        }
    }

    /**
     * Handle body part selection
     */
    public void onBodyPartSelected(String partName) {
        selectBodyPart(partName);
    }

    /**
     * Handle body part visibility toggle
     */
    public void onBodyPartVisibilityToggled(String partName) {
        toggleBodyPartVisibility(partName);
    }

    /**
     * Handle animation preview
     */
    public void onAnimationPreviewClicked(SteveAnimationMapper.Activity activity) {
        previewAnimation(activity);
    }

    /**
     * Handle save button
     */
    public void onSaveButtonPressed() {
        saveAsMySteve();
    }

    /**
     * Handle apply button
     */
    public void onApplyButtonPressed() {
        applyToSelf();
    }

    /**
     * Handle share button
     */
    public void onShareButtonPressed() {
        // Sharing saves before broadcasting but, unlike apply, does not validate first.
        shareWithServer();
    }

    /**
     * Handle template toggle
     */
    public void onTemplateTogglePressed() {
        toggleVanillaTemplateOverlay();
    }

    /**
     * Select a body part for editing
     */
    public void selectBodyPart(String partName) {
        // Does nothing when no customization is loaded.
        if (currentSteve == null) {
            return;
        }

        SteveCustomizationData.BodyPartConfig part = currentSteve.getBodyPart(partName);
        // An unknown name is ignored and the previous selection stays in place.
        if (part != null) {
            selectedBodyPart = partName;

            LOGGER.info("Selected body part: " + partName);
        }
    }

    /**
     * Get currently selected body part
     */
    public String getSelectedBodyPart() {
        return selectedBodyPart;
    }

    /**
     * Toggle visibility of a body part
     */
    public void toggleBodyPartVisibility(String partName) {
        if (currentSteve == null) {
            return;
        }

        SteveCustomizationData.BodyPartConfig part = currentSteve.getBodyPart(partName);
        if (part != null) {
            // Flips the flag on the config object that getBodyPart returned, so the change lands
            // in currentSteve without any setter call.
            part.visible = !part.visible;

            LOGGER.info("Toggled visibility for " + partName + ": " + part.visible);
        }
    }

    /**
     * Get available body parts
     */
    public Collection<String> getAvailableBodyParts() {
        if (currentSteve == null) {
            // Without a customization, a fresh empty list is returned.
            return new ArrayList<>();
        }

        // Returns the key set of getBodyParts() as it is, without copying it here.
        return currentSteve.getBodyParts().keySet();
    }

    /**
     * Get material for a body part
     */
    public StevePBRMaterial getMaterialForPart(String partName) {
        if (currentSteve == null) {
            // With no customization this returns a new material named for the part. The adjust
            // methods edit it, and updateMaterial then discards it, so adjustments have no effect
            // until currentSteve is set.
            return new StevePBRMaterial(partName);
        }

        return currentSteve.getMaterial(partName);
    }

    /**
     * Update material for body part
     */
    public void updateMaterial(String partName, StevePBRMaterial material) {
        if (currentSteve == null) {
            return;
        }

        currentSteve.setMaterial(partName, material);
        LOGGER.fine("Updated material for " + partName);
    }

    /**
     * Adjust material color
     */
    public void adjustPartColor(String partName, float r, float g, float b) {
        // Read, mutate, write back: the setMaterial call stores the edited material even if
        // getMaterial returned a copy.
        StevePBRMaterial material = getMaterialForPart(partName);
        material.setBaseColor(r, g, b);
        updateMaterial(partName, material);
    }

    /**
     * Adjust material roughness
     */
    public void adjustPartRoughness(String partName, float value) {
        StevePBRMaterial material = getMaterialForPart(partName);
        material.setRoughness(value);
        updateMaterial(partName, material);
    }

    /**
     * Adjust material metallic
     */
    public void adjustPartMetallic(String partName, float value) {
        StevePBRMaterial material = getMaterialForPart(partName);
        material.setMetallic(value);
        updateMaterial(partName, material);
    }

    /**
     * Preview an animation
     */
    public void previewAnimation(SteveAnimationMapper.Activity activity) {
        previewAnimation = activity;
        // Resetting the tick makes the new activity start playing from its first frame.
        animationTick = 0;

        LOGGER.info("Previewing animation: " + activity);
    }

    /**
     * Get current preview animation
     */
    public SteveAnimationMapper.Activity getPreviewAnimation() {
        return previewAnimation;
    }

    /**
     * Get animation mapper for rendering/playback
     */
    public SteveAnimationMapper getAnimationMapper() {
        return animationMapper;
    }

    /**
     * Update animation tick
     */
    public void tickAnimation() {
        // Each call adds one, and nothing here wraps or clamps the value.
        animationTick++;
    }

    /**
     * Get animation tick
     */
    public int getAnimationTick() {
        return animationTick;
    }

    /**
     * Save current Steve customization
     */
    public void saveAsMySteve() {
        if (currentSteve == null) {
            return;
        }

        UUID playerId = Minecraft.getInstance().player.getUUID();

        // Update metadata
        currentSteve.getMetadata().author = Minecraft.getInstance().player.getName().getString();

        // Save to manager
        SteveModelManager manager = SteveModelManager.getInstance();
        // Update must come before save so the manager persists this object and not an older entry.
        manager.update(playerId, currentSteve);

        // Persist
        manager.save(playerId);

        LOGGER.info("Saved custom steve for " + playerId);
    }

    /**
     * Apply Steve customization to self
     */
    public void applyToSelf() {
        if (currentSteve == null) {
            return;
        }

        UUID playerId = Minecraft.getInstance().player.getUUID();

        // Validate before applying
        SteveCustomizationData.ValidationResult validation = currentSteve.validate();
        // An invalid customization logs its summary and each error, then returns without saving.
        if (!validation.isValid()) {
            LOGGER.warning("Steve validation failed: " + validation.getSummary());
            for (String error : validation.errors) {
                LOGGER.warning("  - " + error);
            }
            return;
        }

        // Save
        saveAsMySteve();

        // Once validation passes, applying is the same as saving. Nothing in this method sends the
        // data to other players.
        LOGGER.info("Applied steve to self");
    }

    /**
     * Share Steve with server
     */
    public void shareWithServer() {
        if (currentSteve == null) {
            return;
        }

        // Save first
        saveAsMySteve();

        // Broadcast to server
        UUID playerId = Minecraft.getInstance().player.getUUID();
        // The broadcast follows saveAsMySteve so the manager already holds the current data for
        // this UUID.
        SteveNetworkSync.getInstance().broadcastSteveUpdate(playerId);

        LOGGER.info("Shared steve with server");
    }

    /**
     * Import vanilla Steve template
     */
    public void loadVanillaTemplate() {
        if (currentSteve == null) {
            return;
        }

        OBJModel template = SteveModelManager.getInstance().getVanillaTemplate();
        if (template != null) {
            // Unlike activation, this replaces an existing custom model as well.
            currentSteve.setCustomModel(template);

            LOGGER.info("Loaded vanilla Steve template");
        }
    }

    /**
     * Toggle vanilla template overlay
     */
    public void toggleVanillaTemplateOverlay() {
        // Flips the overlay flag even when Steve mode is off.
        showVanillaTemplate = !showVanillaTemplate;

        LOGGER.info("Vanilla template overlay: " + (showVanillaTemplate ? "ON" : "OFF"));
    }

    /**
     * Check if showing vanilla template overlay
     */
    public boolean isShowingVanillaTemplate() {
        return showVanillaTemplate;
    }

    /**
     * Render Steve-specific UI elements
     */
    public void render(GuiGraphics guiGraphics, int width, int height, float partialTick) {
        // Outside Steve mode nothing is drawn.
        if (!steveMode) {
            return;
        }

        // Draw info panel
        drawInfoPanel(guiGraphics, 10, 10);

        // Draw body parts list
        drawBodyPartSelector(guiGraphics, width - 210, 10);

        // Draw material editor if part selected
        if (selectedBodyPart != null) {
            // Both right-hand panels start 210 px from the right edge. The editor sits at y 140,
            // below the six-row list, which ends at 10 + 12 + 6 × 12 = 94.
            drawMaterialEditor(guiGraphics, width - 210, 140);
        }
    }

    /**
     * Draw info panel
     */
    private void drawInfoPanel(GuiGraphics guiGraphics, int x, int y) {
        if (currentSteve == null) {
            return;
        }

        guiGraphics.drawString(Minecraft.getInstance().font,
                "Steve Customization Mode", x, y, 0xFFFFFF);
        guiGraphics.drawString(Minecraft.getInstance().font,
                "Name: " + currentSteve.getCustomModelName(), x, y + 12, 0xAAAAAA);

        if (selectedBodyPart != null) {
            guiGraphics.drawString(Minecraft.getInstance().font,
                    "Part: " + selectedBodyPart, x, y + 24, 0x00FF00);
        }
    }

    /**
     * Draw body part selector
     */
    private void drawBodyPartSelector(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.drawString(Minecraft.getInstance().font,
                "Body Parts:", x, y, 0xFFFFFF);

        // Draws a fixed list of six names rather than the keys from getAvailableBodyParts.
        String[] parts = { "head", "body", "leftArm", "rightArm", "leftLeg", "rightLeg" };
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // currentSteve is used without a null check. This relies on render's steveMode guard,
            // because activation sets steveMode only after currentSteve is assigned.
            SteveCustomizationData.BodyPartConfig config = currentSteve.getBodyPart(part);

            // Red for a hidden part overrides green for the selection, but the highlight bar
            // stays. A selected, hidden "head" is drawn as red text on the dark bar.
            int color = 0xAAAAAA;
            if (part.equals(selectedBodyPart)) {
                color = 0x00FF00;
                // Row i spans y + 12 + 12i to y + 24 + 12i; for example, with y = 10 and i = 2 it
                // covers 46 to 58, 200 px wide from x − 2.
                guiGraphics.fill(x - 2, y + 12 + i * 12, x + 198, y + 24 + i * 12, 0xFF1F1F1F);
            }

            if (config != null && !config.visible) {
                color = 0xFF0000;
            }

            guiGraphics.drawString(Minecraft.getInstance().font,
                    "  " + part, x, y + 12 + i * 12, color);
        }
    }

    /**
     * Draw material editor
     */
    private void drawMaterialEditor(GuiGraphics guiGraphics, int x, int y) {
        // render calls this only when selectedBodyPart is non-null.
        StevePBRMaterial material = getMaterialForPart(selectedBodyPart);

        guiGraphics.drawString(Minecraft.getInstance().font,
                "Material: " + selectedBodyPart, x, y, 0xFFFFFF);
        guiGraphics.drawString(Minecraft.getInstance().font,
                "Roughness: " + String.format("%.2f", material.getRoughness()), x, y + 12, 0xAAAAAA);
        guiGraphics.drawString(Minecraft.getInstance().font,
                "Metallic: " + String.format("%.2f", material.getMetallic()), x, y + 24, 0xAAAAAA);
    }

    /**
     * Get current Steve customization data
     */
    public SteveCustomizationData getCurrentSteve() {
        return currentSteve;
    }

    /**
     * Set current Steve customization data
     */
    public void setCurrentSteve(SteveCustomizationData steve) {
        // Replaces the edited object without changing steveMode or the selection. A later
        // activation fetches from the manager again and overwrites it.
        this.currentSteve = steve;
    }

    @Override
    public String toString() {
        return "SteveEditorIntegration{steveMode=" + steveMode +
                ", selectedBodyPart='" + selectedBodyPart + "'}";
    }
}
