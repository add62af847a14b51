/*
 * Edits the behavior-to-animation mappings that BehaviorRegistry holds for one entity type. init
 * lays out a scrolling list on the left, filled from the registry, and a form on the right.
 * Clicking a row copies that config into the form and keeps it as selectedBehavior, which Delete
 * acts on. Add/Update builds a new BehaviorConfig from the form, hands it to the registry, then
 * reloads the list and resets the form. Validation errors, save results and the animation listing
 * go only to the java.util.logging logger and are never shown on screen.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.common.AnimationSetManager;
import com.draritix.objanim.common.behavior.BehaviorConfig;
import com.draritix.objanim.common.behavior.BehaviorRegistry;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BehaviorEditorScreen extends Screen {

    /**
     * Saves, deletes, validation warnings, parse failures and the animation listing are reported
     * only through this logger.
     */
    private static final Logger LOGGER = Logger.getLogger(BehaviorEditorScreen.class.getName());

    /**
     * Screen the Back button returns to.
     */
    private final Screen parent;
    /**
     * Key for every registry lookup, update and removal made by this screen; it also appears in
     * the title.
     */
    private final String entityTypeId;
    /**
     * Built once per screen; registerTooltips clears it before registering, so each run of init
     * starts from an empty set instead of piling up entries.
     */
    private final TooltipHelper tooltipHelper = new TooltipHelper();

    private BehaviorList behaviorList;
    private EditBox behaviorIdBox;
    private EditBox animationNameBox;
    private EditBox priorityBox;
    private CycleButton<Boolean> enabledToggle;
    private CycleButton<BehaviorConfig.BehaviorType> typeToggle;

    /**
     * Set only by clicking a list row and reset to null by clearForm; Delete uses this, not the ID
     * box, so typing an ID without selecting a row deletes nothing.
     */
    private BehaviorConfig selectedBehavior;

    public BehaviorEditorScreen(Screen parent, String entityTypeId) {
        super(Component.literal("Behavior Editor: " + entityTypeId));
        this.parent = parent;
        this.entityTypeId = entityTypeId;
    }

    @Override
    protected void init() {
        int margin = 10;
        int listWidth = 200;
        // The list starts at y 30 and is height - 60 tall, so it ends at height - 30, where the
        // bottom buttons sit; for a height of 240 it is 180 tall and ends at y 210.
        int listHeight = height - 60;

        // Left: Behavior List
        behaviorList = new BehaviorList(minecraft, listWidth, listHeight, 30, listHeight + 30, 25);
        behaviorList.setX(margin);
        // addWidget only routes input to the list and does not add it to renderables, so render()
        // draws it explicitly.
        addWidget(behaviorList);

        // Must come after behaviorList is assigned, because it clears and refills that list from
        // the registry.
        refreshBehaviorList();

        // Right: Editor Panel
        int detailsX = margin + listWidth + 20;
        // For example, with a width of 480 the form starts at x 230 and its fields are 240 wide.
        int detailsWidth = width - detailsX - margin;
        int y = 40;

        // Behavior ID
        int behaviorIdY = y;
        // Each label lambda captures its own copy of y, because y keeps changing and a lambda
        // needs an effectively final value; the text is drawn 10 px above its box.
        addRenderableOnly((g, mx, my, pt) -> g.drawString(font, "Behavior ID:", detailsX, behaviorIdY - 10, 0xFFFFFF));
        behaviorIdBox = new EditBox(font, detailsX, y, detailsWidth, 18, Component.literal("Behavior ID"));
        behaviorIdBox.setHint(Component.literal("e.g. minecraft:panic"));
        addRenderableWidget(behaviorIdBox);
        y += 30;

        // Animation Name
        int animationNameY = y;
        addRenderableOnly((g, mx, my, pt) -> g.drawString(font, "Animation Name:", detailsX, animationNameY - 10, 0xFFFFFF));
        animationNameBox = new EditBox(font, detailsX, y, detailsWidth, 18, Component.literal("Animation"));
        animationNameBox.setHint(Component.literal("e.g. running"));
        addRenderableWidget(animationNameBox);
        y += 30;

        // Priority
        int priorityY = y;
        addRenderableOnly((g, mx, my, pt) -> g.drawString(font, "Priority:", detailsX, priorityY - 10, 0xFFFFFF));
        priorityBox = new EditBox(font, detailsX, y, 60, 18, Component.literal("Priority"));
        // Same default that clearForm restores; Add/Update parses this text as an int.
        priorityBox.setValue("5");
        addRenderableWidget(priorityBox);
        y += 30;

        // Enabled Toggle
        enabledToggle = CycleButton.booleanBuilder(Component.literal("✓"), Component.literal("✗"))
            .withInitialValue(true)
            .create(detailsX, y, 100, 20, Component.literal("Enabled"));
        addRenderableWidget(enabledToggle);
        y += 30;

        // Type Toggle
        typeToggle = CycleButton.builder((BehaviorConfig.BehaviorType type) -> Component.literal(type.toString()))
            .withValues(BehaviorConfig.BehaviorType.values())
            .withInitialValue(BehaviorConfig.BehaviorType.VANILLA)
            .create(detailsX, y, 100, 20, Component.literal("Type"));
        addRenderableWidget(typeToggle);
        // A larger step than the 30 px between fields leaves a gap before the action buttons.
        y += 40;

        // Buttons
        int btnY = y;
        // Tooltips are matched by this exact button text in registerTooltips, so a renamed label
        // loses its tooltip.
        addRenderableWidget(new VrrwButton(detailsX, btnY, 100, 20,
            Component.literal("Add/Update"), b -> addOrUpdateBehavior(), 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(detailsX + 110, btnY, 80, 20,
            Component.literal("Delete"), b -> deleteBehavior(), 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(detailsX + 200, btnY, 80, 20,
            Component.literal("Clear"), b -> clearForm(), 0xFF6FE7FF));

        // Bottom buttons
        int bottomY = height - 30;
        addRenderableWidget(new VrrwButton(margin, bottomY, 80, 20,
            Component.literal("Back"), b -> minecraft.setScreen(parent), 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(margin + 90, bottomY, 150, 20,
            Component.literal("Available Animations"), b -> showAvailableAnimations(), 0xFF6FE7FF));

        // Must run after every widget is added, because it walks children().
        registerTooltips();
    }

    /**
     * Buttons are matched by their message text, edit boxes by identity against the three fields,
     * and cycle buttons by whether their message contains "Enabled" or "Type". A child that
     * matches nothing gets no tooltip.
     */
    private void registerTooltips() {
        tooltipHelper.clear();
        for (GuiEventListener child : children()) {
            if (child instanceof Button btn) {
                String msg = btn.getMessage().getString();
                String tip = switch (msg) {
                    case "Add/Update" -> "Save behavior mapping.\nLinks behavior ID to animation.";
                    case "Delete" -> "Remove selected behavior.\nDeletes behavior-animation link.";
                    case "Clear" -> "Clear form fields.\nReset all input fields.";
                    case "Back" -> "Return to previous screen.\nNo unsaved changes applied.";
                    case "Available Animations" -> "Show saved animations.\nLists all animation names.";
                    default -> null;
                };
                if (tip != null) tooltipHelper.register(btn, tip);
            } else if (child instanceof EditBox box) {
                String tip = null;
                if (box == behaviorIdBox) {
                    tip = "Behavior ID: e.g. minecraft:panic\nVanilla or custom behavior identifier.";
                } else if (box == animationNameBox) {
                    tip = "Animation name: e.g. running\nAnimation to play for this behavior.";
                } else if (box == priorityBox) {
                    tip = "Priority (1-10).\nHigher = more important behavior.";
                }
                if (tip != null) tooltipHelper.register(box, tip);
            } else if (child instanceof CycleButton<?> cb) {
                String label = cb.getMessage().getString();
                String tip = null;
                if (label.contains("Enabled")) {
                    tip = "Enable/disable this behavior.\nDisabled behaviors are ignored.";
                } else if (label.contains("Type")) {
                    tip = "Behavior type.\nVANILLA = MC behavior, CUSTOM = mod behavior.";
                }
                if (tip != null) tooltipHelper.register(cb, tip);
            }
        }
    }

    /**
     * Rebuilds every row from the registry's current list, so entries hold the config objects the
     * registry returned.
     */
    private void refreshBehaviorList() {
        behaviorList.clearPublic();
        List<BehaviorConfig> behaviors = BehaviorRegistry.getInstance().getBehaviorsForEntityType(entityTypeId);
        for (BehaviorConfig config : behaviors) {
            behaviorList.addBehavior(config);
        }
    }

    /**
     * Always builds a fresh config instead of changing selectedBehavior; whether this adds or
     * replaces is decided by updateBehavior. A priority of "abc" throws NumberFormatException,
     * which is caught and logged as severe, and the form is kept. Any integer text, including
     * "-3", is accepted.
     */
    private void addOrUpdateBehavior() {
        try {
            BehaviorConfig config = new BehaviorConfig();
            config.behaviorId = behaviorIdBox.getValue();
            config.animationName = animationNameBox.getValue();
            config.priority = Integer.parseInt(priorityBox.getValue());
            config.enabled = enabledToggle.getValue();
            config.type = typeToggle.getValue();

            // Runs after the priority parse, so a bad priority is reported before a missing ID or
            // name. On this early return the form stays filled.
            if (config.behaviorId.isEmpty() || config.animationName.isEmpty()) {
                LOGGER.warning("Behavior ID and Animation Name are required!");
                return;
            }

            // After saving, the list is reloaded and then the form and selection are cleared, in
            // that order.
            BehaviorRegistry.getInstance().updateBehavior(entityTypeId, config);
            refreshBehaviorList();
            clearForm();
            LOGGER.info("Behavior saved: " + config);
        } catch (Exception e) {
            LOGGER.severe("Failed to save behavior: " + e.getMessage());
        }
    }

    /**
     * Does nothing without a selected row. It removes by the selected config's ID, so editing the
     * ID box after selecting still deletes the originally selected ID.
     */
    private void deleteBehavior() {
        if (selectedBehavior != null) {
            String behaviorId = selectedBehavior.behaviorId;
            BehaviorRegistry.getInstance().removeBehavior(entityTypeId, behaviorId);
            refreshBehaviorList();
            clearForm();
            LOGGER.info("Behavior deleted: " + behaviorId);
        }
    }

    private void clearForm() {
        behaviorIdBox.setValue("");
        animationNameBox.setValue("");
        priorityBox.setValue("5");
        enabledToggle.setValue(true);
        typeToggle.setValue(BehaviorConfig.BehaviorType.VANILLA);
        selectedBehavior = null;
    }

    private void loadBehaviorToForm(BehaviorConfig config) {
        // Keeps the clicked config object itself, which deleteBehavior later reads the ID from.
        selectedBehavior = config;
        behaviorIdBox.setValue(config.behaviorId);
        animationNameBox.setValue(config.animationName);
        priorityBox.setValue(String.valueOf(config.priority));
        enabledToggle.setValue(config.enabled);
        typeToggle.setValue(config.type);
    }

    /**
     * Only logs the names from AnimationSetManager; nothing appears in the GUI.
     */
    private void showAvailableAnimations() {
        Set<String> animations = AnimationSetManager.listNames();
        StringBuilder sb = new StringBuilder("Available Animations:\n");
        for (String anim : animations) {
            sb.append("- ").append(anim).append("\n");
        }
        LOGGER.info(sb.toString());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        behaviorList.render(graphics, mouseX, mouseY, partialTick);
        renderEditorWidgets(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(font, title, width / 2, 10, 0xFFFFFF);

        // Tooltips
        tooltipHelper.update(mouseX, mouseY);
        tooltipHelper.render(graphics, mouseX, mouseY);
    }

    private void renderEditorWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Depth testing is turned off before every renderable, labels included, is drawn, and this
        // method does not turn it back on.
        RenderSystem.disableDepthTest();
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * A non-static inner class, so its entries can call loadBehaviorToForm and use the screen's
     * font.
     */
    class BehaviorList extends ObjectSelectionList<BehaviorList.Entry> {

        public BehaviorList(Minecraft mc, int width, int height, int y0, int y1, int itemHeight) {
            super(mc, width, height, y0, itemHeight);
        }

        public void clearPublic() { clearEntries(); }

        public void addBehavior(BehaviorConfig config) {
            addEntry(new Entry(config));
        }

        class Entry extends ObjectSelectionList.Entry<Entry> {
            private final BehaviorConfig config;

            public Entry(BehaviorConfig config) {
                this.config = config;
            }

            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                             int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                String text = config.behaviorId + " -> " + config.animationName;
                if (!config.enabled) {
                    // The §7 formatting code greys out the text of disabled behaviors.
                    text = "§7" + text;
                }
                graphics.drawString(BehaviorEditorScreen.this.font, text, left + 5, top + 5, 0xFFFFFF);
            }

            @Override
            public Component getNarration() {
                return Component.literal(config.behaviorId);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Any mouse button on the row loads it into the form; returning true marks the
                // click as handled.
                loadBehaviorToForm(config);
                return true;
            }
        }
    }
}
