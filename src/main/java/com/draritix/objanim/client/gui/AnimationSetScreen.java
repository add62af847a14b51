/*
 * Saves the animation editor's shared working buffer as a named animation set, or lists stored set
 * names so one can be loaded or deleted. The mode chosen at construction decides which widgets
 * init builds. In save mode, doSave gathers animations, metadata, part tracks, texture bindings,
 * transforms, pivots and a bone snapshot from the GUI buffer and the parent editor into one
 * SetData and stores it. In load mode, doLoad picks a stored or legacy source, prepares it, builds
 * and configures a model, and replaces the shared buffer only after validateBuffer returns, then
 * rebinds textures and notifies the parent editor. Each action sets the status text and color that
 * render draws.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.client.gui.animator.AnimationSetEditorBridge;
import com.draritix.objanim.client.gui.animator.AnimationSetLoadSourcePolicy;
import com.draritix.objanim.client.gui.animator.AnimationSetStrictModelLoader;
import com.draritix.objanim.common.AnimationSetManager;
import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.OBJEntityManager;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.TextureBindingManager;
import com.draritix.objanim.common.TypeTemplateManager;
import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.animation.AnimationIdentity;
import com.draritix.objanim.common.animation.AnimationSetRemovalResult;
import com.draritix.objanim.common.animation.SaveResult;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class AnimationSetScreen extends Screen {
    private static final Logger LOGGER = Logger.getLogger(AnimationSetScreen.class.getName());
    /**
     * SAVE shows a name box with Apply and Back; LOAD shows the name list with Apply, Back and
     * Delete.
     */
    public enum Mode { SAVE, LOAD }
    /**
     * parent is where Back, Escape and a successful Apply return to; nameBox exists only in SAVE
     * and list only in LOAD, so each stays null in the other mode.
     */
    private final Screen parent; private final Mode mode; private EditBox nameBox; private NameList list;
    private final TooltipHelper tooltipHelper = new TooltipHelper();
    /**
     * Colors are ARGB: light gray by default, red after showError, green after a success.
     */
    private String statusMessage = ""; private int statusColor = 0xFFCCCCCC;

    public AnimationSetScreen(Screen parent, Mode mode) {
        super(Component.literal(mode == Mode.SAVE ? "Save Animation Set" : "Load Animation Set")); this.parent = parent; this.mode = mode;
    }

    @Override protected void init() {
        // Layout in pixels from a 10 px top-left margin, with every widget 20 px high.
        int left = 10; int top = 10; int h = 20;
        if (mode == Mode.SAVE) {
            // The name box width is the screen width minus both margins, clamped to 40..260; a 200
            // px screen gives 180.
            int w = Math.max(40, Math.min(260, this.width - left * 2)); nameBox = new EditBox(this.font, left, top + 14, w, h, Component.literal("Animation name")); this.addRenderableWidget(nameBox);
            // Two buttons share the row with a 6 px gap, clamped to 24..80 wide; a 200 px screen
            // gives (200-20-6)/2 = 87, capped at 80.
            int bw = Math.max(24, Math.min(80, (this.width - left*2 - 6)/2));
            this.addRenderableWidget(new VrrwButton(left, top + 14 + h + 6, bw, h, Component.literal("Apply"), b -> doSave(), 0xFF6FE7FF));
            this.addRenderableWidget(new VrrwButton(left + bw + 6, top + 14 + h + 6, bw, h, Component.literal("Back"), b -> minecraft.setScreen(parent), 0xFF6FE7FF));
        } else {
            // The list fills the width between the margins and stops above the bottom button row;
            // rebuild fills it right after it is registered.
            list = new NameList(this.minecraft, this.width - left*2, this.height - top*3 - h, top, this.height - top*2 - h, 18);
            this.addRenderableOnly(list); this.addWidget(list); rebuild();
            // Three buttons with two 6 px gaps; a 200 px screen gives (200-20-12)/3 = 56 px each.
            int bw = Math.max(24, Math.min(80, (this.width - left*2 - 12)/3));
            this.addRenderableWidget(new VrrwButton(left, this.height - top - h, bw, h, Component.literal("Apply"), b -> doLoad(), 0xFF6FE7FF));
            this.addRenderableWidget(new VrrwButton(left + bw + 6, this.height - top - h, bw, h, Component.literal("Back"), b -> minecraft.setScreen(parent), 0xFF6FE7FF));
            this.addRenderableWidget(new VrrwButton(left + (bw+6)*2, this.height - top - h, bw, h, Component.literal("Delete"), b -> doDelete(), 0xFF6FE7FF));
        }
        // Runs last because it walks children() and needs every widget already added.
        registerTooltips();
    }

    /**
     * Tooltips are matched by the button's label text, so renaming a label drops its tooltip; the
     * helper is cleared first because init can run again, for example on resize.
     */
    private void registerTooltips() {
        tooltipHelper.clear();
        for (GuiEventListener child : this.children()) {
            if (child instanceof Button btn) {
                String label = btn.getMessage().getString();
                String tip = switch (label) {
                    case "Apply" -> mode == Mode.SAVE
                        ? "Save the complete animation set.\nIncludes sparse part tracks, rig, textures and transforms."
                        : "Load and validate the complete animation set.\nThe editor changes only after validation succeeds.";
                    case "Back" -> "Return to previous screen.\nNo changes will be applied.";
                    case "Delete" -> "Delete selected animation set.\nThis cannot be undone.";
                    default -> null;
                };
                if (tip != null) tooltipHelper.register(btn, tip);
            } else if (child instanceof EditBox eb && eb == nameBox) {
                tooltipHelper.register(eb, "Animation name: Enter unique name.\nUsed to identify saved animation set.");
            }
        }
    }

    /**
     * Merges legacy template names and stored set names into a TreeSet, so a name in both stores
     * is listed once and the list is sorted; a failure in either listing is logged at fine level
     * and skipped so the other source still shows.
     */
    private void rebuild() { if (list == null) return; list.clearPublic(); java.util.TreeSet<String> names = new java.util.TreeSet<>(); try { names.addAll(TypeTemplateManager.listNamed()); } catch (Exception e) { LOGGER.fine("Failed to list template names: " + e.getMessage()); } try { names.addAll(AnimationSetManager.listNames()); } catch (Exception e) { LOGGER.fine("Failed to list animation set names: " + e.getMessage()); } for (String n : names) list.addString(n); }

    private void doSave() {
        String name = nameBox != null ? nameBox.getValue() : null;
        if (name == null || name.isBlank()) { showError("Enter an animation-set name"); return; }
        OBJEntityData buffer = OBJEntityManager.GUI_BUFFER;
        String modelPath = null; OBJModel model = null;
        // A model path comes only from an OBJPartAnimatorScreen parent; any other parent ends in
        // the no-model-path error below.
        if (parent instanceof OBJPartAnimatorScreen s) { modelPath = s.getModelPath(); model = buffer.getCurrentModel(); }
        if (modelPath == null || modelPath.isBlank()) { showError("The editor has no model path"); return; }
        try {
            AnimationSetManager.SetData data = new AnimationSetManager.SetData();
            data.name = name.trim();
            data.modelPath = modelPath;
            data.sourceModelCategory = buffer.getSourceModelCategory();
            data.sourceModelId = buffer.getSourceModelId();
            // With a current model, the model's override texture is saved (null if it has none);
            // without one, the stored binding for the model path is used.
            data.texturePath = model != null
                ? (model.getOverrideTexture() == null ? null : model.getOverrideTexture().toString())
                : TextureBindingManager.get(modelPath);
            data.animations = buffer.getAnimations();
            data.animationMetadata = AnimationDocumentCodec.decodeAnimationMetadata(buffer.getAllAnimationMetadata());
            data.partAnimations = buffer.getAllPartAnimations();
            // Only pairs where both material and texture are non-blank are copied into the set.
            data.materialTextures = new LinkedHashMap<>();
            TextureBindingManager.getAllForModel(modelPath).forEach((material, texture) -> {
                if (material != null && !material.isBlank() && texture != null && !texture.isBlank()) {
                    data.materialTextures.put(material, texture);
                }
            });
            // Transform and pivots are written only when a model is loaded; otherwise they keep
            // whatever SetData starts with.
            if (model != null) {
                // Prefers the editor's own transform array; the fallback builds nine floats in the
                // order rotation, offset, scale, each as x, y, z.
                float[] editorTransform = parent instanceof OBJPartAnimatorScreen screen
                    ? screen.getAnimationSetModelTransform()
                    : new float[] {
                        model.getRotationX(), model.getRotationY(), model.getRotationZ(),
                        model.getOffsetX(), model.getOffsetY(), model.getOffsetZ(),
                        model.getScaleX(), model.getScaleY(), model.getScaleZ()
                    };
                data.transform = AnimationSetEditorBridge.transform(editorTransform);
                for (String part : model.getParts()) {
                    float[] pivot = model.getPartPivotCopy(part);
                    // Pivots shorter than three values are skipped; longer ones are cut to their
                    // first three.
                    if (pivot != null && pivot.length >= 3) {
                        data.partPivots.put(part, new float[] { pivot[0], pivot[1], pivot[2] });
                    }
                }
            }
            data.globalBaseTransform = AnimationSetEditorBridge.transform(
                buffer.getGlobalRotationX(), buffer.getGlobalRotationY(), buffer.getGlobalRotationZ(),
                buffer.getGlobalOffsetX(), buffer.getGlobalOffsetY(), buffer.getGlobalOffsetZ(),
                buffer.getGlobalScaleX(), buffer.getGlobalScaleY(), buffer.getGlobalScaleZ()
            );
            for (Map.Entry<String, float[]> entry : buffer.getAllPartGlobalTransforms().entrySet()) {
                float[] transform = entry.getValue();
                // Part global transforms need at least nine floats; shorter or null entries are
                // left out of the save.
                if (entry.getKey() != null && transform != null && transform.length >= 9) {
                    data.partGlobalTransforms.put(entry.getKey(),
                        AnimationSetEditorBridge.transform(transform));
                }
            }
            // The bone skeleton and its animations are captured for the same model path.
            AnimationSetEditorBridge.BoneSnapshot bones =
                AnimationSetEditorBridge.snapshotBones(modelPath);
            data.skeletonConfig = bones.skeleton();
            data.boneAnimations = bones.animations();
            // Stored under the trimmed name; a failed result keeps this screen open with the
            // message.
            SaveResult result = AnimationSetManager.setResult(data.name, data);
            if (!result.success()) { showError("Save failed: " + result.message()); return; }
            // On success control returns to the parent screen.
            statusMessage = "Saved " + data.name; statusColor = 0xFF66FF99; minecraft.setScreen(parent);
        } catch (RuntimeException e) { showError("Save failed: " + message(e)); }
    }

    private void doLoad() {
        if (list == null || list.getSelected() == null) {
            showError("Select an animation set");
            return;
        }
        String name = list.getSelected().value;
        try {
            // Stored set data is tried first; canonicalStoragePresent is checked only when that
            // lookup returns null, and tells the policy that a canonical record exists, so the
            // legacy conversion, supplied lazily, can be refused.
            AnimationSetManager.SetData rich = AnimationSetManager.get(name);
            boolean canonicalStoragePresent = rich == null
                && ConfigManager.hasConfigStorageRecord("animation_sets",
                    AnimationIdentity.animationSetStorageId(name));
            AnimationSetLoadSourcePolicy.Selection<AnimationSetManager.SetData> selected =
                AnimationSetLoadSourcePolicy.select(rich, canonicalStoragePresent,
                    () -> AnimationSetEditorBridge.fromLegacy(name,
                        TypeTemplateManager.getNamed(name)));
            AnimationSetManager.SetData source = selected.source();
            // canonicalBarrier picks which message is shown: a canonical record that could not be
            // used, or no set at all.
            if (source == null) {
                showError(selected.canonicalBarrier()
                    ? "Canonical animation set is unavailable or invalid: " + name
                    : "Animation set not found: " + name);
                return;
            }

            // The parent editor's model path, when there is one, is passed to prepare as the path
            // to resolve against; otherwise null.
            String resolutionPath = parent instanceof OBJPartAnimatorScreen screen
                ? screen.getModelPath()
                : null;
            AnimationSetEditorBridge.PreparedSet prepared =
                AnimationSetEditorBridge.prepare(source, resolutionPath);
            String targetModelPath = prepared.data().modelPath;

            // ResourceLocation.parse throws a runtime exception on a malformed id, which the catch
            // below turns into a load-failed message.
            ResourceLocation modelLocation = net.minecraft.resources.ResourceLocation.parse(targetModelPath);
            // A null or blank texture path means no primary texture override.
            ResourceLocation primaryOverride = prepared.data().texturePath == null
                || prepared.data().texturePath.isBlank()
                ? null
                : net.minecraft.resources.ResourceLocation.parse(prepared.data().texturePath);
            // Material bindings with a blank key or value are skipped instead of failing the load.
            Map<String, ResourceLocation> materialOverrides = new LinkedHashMap<>();
            for (Map.Entry<String, String> binding : prepared.data().materialTextures.entrySet()) {
                if (binding.getKey() == null || binding.getKey().isBlank()
                        || binding.getValue() == null || binding.getValue().isBlank()) {
                    continue;
                }
                materialOverrides.put(binding.getKey(),
                    net.minecraft.resources.ResourceLocation.parse(binding.getValue()));
            }
            // Every pivot is checked before the model is loaded, so a bad entry aborts the load
            // before anything is changed and before the later loop reads value[0..2].
            for (Map.Entry<String, float[]> pivot : prepared.data().partPivots.entrySet()) {
                float[] value = pivot.getValue();
                if (pivot.getKey() == null || pivot.getKey().isBlank()
                        || value == null || value.length < 3) {
                    throw new IllegalArgumentException("invalid pivot entry");
                }
            }

            // The strict loader may throw IOException, which is handled by the same catch as
            // runtime errors.
            OBJModel model = AnimationSetStrictModelLoader.load(minecraft, modelLocation);
            if (primaryOverride != null) model.setOverrideTexture(primaryOverride);
            materialOverrides.forEach(model::setOverrideTextureForMaterial);
            for (Map.Entry<String, float[]> pivot : prepared.data().partPivots.entrySet()) {
                float[] value = pivot.getValue();
                model.setPartPivot(pivot.getKey(), value[0], value[1], value[2]);
            }
            // The prepared transform is split into rotation, offset and scale triples through the
            // bridge accessors.
            UnifiedModelConfig.Transform transform = prepared.data().transform;
            model.setRotation(AnimationSetEditorBridge.rotationX(transform),
                AnimationSetEditorBridge.rotationY(transform),
                AnimationSetEditorBridge.rotationZ(transform));
            model.setOffset(AnimationSetEditorBridge.translationX(transform),
                AnimationSetEditorBridge.translationY(transform),
                AnimationSetEditorBridge.translationZ(transform));
            model.setScale(AnimationSetEditorBridge.scaleX(transform),
                AnimationSetEditorBridge.scaleY(transform),
                AnimationSetEditorBridge.scaleZ(transform));

            // Validation runs before bones are installed and the buffer replaced, so a throw here
            // leaves both untouched; the new model is set on the buffer only after replaceBuffer.
            AnimationSetEditorBridge.validateBuffer(prepared);
            prepared.bones().install(targetModelPath);
            AnimationSetEditorBridge.replaceBuffer(OBJEntityManager.GUI_BUFFER, prepared);
            OBJEntityManager.GUI_BUFFER.setCurrentModel(model);

            // Texture bindings are persisted after the buffer is replaced; a failure here is only
            // logged, so the load still completes.
            try {
                // An empty string is stored when the set has no primary override.
                TextureBindingManager.set(targetModelPath,
                    primaryOverride == null ? "" : primaryOverride.toString());
                Map<String, String> previous =
                    TextureBindingManager.getAllForModel(targetModelPath);
                // Materials bound before but absent from the loaded set are cleared with an empty
                // string, then the set's own bindings are written.
                for (String materialName : previous.keySet()) {
                    if (!materialOverrides.containsKey(materialName)) {
                        TextureBindingManager.setForMaterial(targetModelPath, materialName, "");
                    }
                }
                for (Map.Entry<String, ResourceLocation> binding : materialOverrides.entrySet()) {
                    TextureBindingManager.setForMaterial(targetModelPath, binding.getKey(),
                        binding.getValue().toString());
                }
            } catch (RuntimeException persistenceFailure) {
                LOGGER.fine("Texture bindings not cached: " + persistenceFailure.getMessage());
            }

            // The parent editor receives the new model, its path and the prepared activity.
            if (parent instanceof OBJPartAnimatorScreen screen) {
                screen.onAnimationSetLoaded(model, targetModelPath, prepared.activity());
            }
            statusMessage = "Loaded " + name;
            statusColor = 0xFF66FF99;
            minecraft.setScreen(parent);
        } catch (IOException | RuntimeException exception) {
            // IOException from the model loader and any runtime error end here and leave the
            // screen open.
            showError("Load failed: " + message(exception));
        }
    }

    private void doDelete() {
        if (list == null || list.getSelected() == null) { showError("Select an animation set"); return; }
        String name = list.getSelected().value;
        boolean richExists = false;
        boolean legacyExists = false;
        try {
            // Existence is checked in each store so only the stores that hold the name are
            // touched.
            richExists = AnimationSetManager.listNames().contains(name);
            legacyExists = TypeTemplateManager.listNamed().contains(name);
            AnimationSetRemovalResult richRemoval = richExists
                ? AnimationSetManager.removeDetailedResult(name)
                : null;
            // A store that did not hold the name counts as removed.
            boolean richAccepted = richRemoval == null || richRemoval.success();
            // Legacy templates are removed under the key with the "__named:" prefix.
            boolean legacyAccepted = !legacyExists
                || TypeTemplateManager.removeTemplateResult("__named:" + name);
            if (richAccepted && legacyAccepted) {
                statusMessage = "Deleted " + name;
                statusColor = 0xFF66FF99;
            } else {
                // The stored-set message is shown when that removal failed; otherwise the legacy
                // store is blamed.
                String detail = !richAccepted && richRemoval != null
                    ? richRemoval.message()
                    : "legacy template removal failed";
                showError("Delete failed for " + name + ": " + detail);
            }
        } catch (RuntimeException exception) {
            showError("Delete failed: " + message(exception));
        }
        // The list is rebuilt whether deletion succeeded or failed, so it always shows what
        // remains; entries are recreated, which drops the selection.
        rebuild();
    }

    private void showError(String nextMessage) {
        // A null or blank message falls back to "Operation failed"; every error is also logged as
        // a warning.
        statusMessage = nextMessage == null || nextMessage.isBlank()
            ? "Operation failed"
            : nextMessage;
        statusColor = 0xFFFF6666;
        LOGGER.warning(statusMessage);
    }

    /**
     * Falls back to the exception's simple class name when it has no message, so a message-less
     * NullPointerException shows "NullPointerException"; a null throwable gives "unknown error".
     */
    private static String message(Throwable throwable) {
        String value = throwable == null ? null : throwable.getMessage();
        return value == null || value.isBlank()
            ? (throwable == null ? "unknown error" : throwable.getClass().getSimpleName())
            : value;
    }

    @Override public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        super.render(gg, mouseX, mouseY, partialTicks);
        if (mode == Mode.SAVE) { gg.drawString(this.font, "Animation name:", 10, 10, 0xFFFFFF, false); }
        if (!statusMessage.isBlank()) {
            // In SAVE the status sits at y 78, below the button row that ends at 70; in LOAD it
            // sits at height minus 42, so a 240 px screen gives 198, above buttons at 210.
            int y = mode == Mode.SAVE ? 78 : Math.max(10, this.height - 42);
            // The text is cut to the screen width minus margins, never less than 1 px.
            gg.drawString(this.font, this.font.plainSubstrByWidth(statusMessage, Math.max(1, this.width - 20)), 10, y, statusColor, false);
        }
        // Tooltips are drawn after the widgets so they appear on top.
        tooltipHelper.update(mouseX, mouseY); tooltipHelper.render(gg, mouseX, mouseY);
    }
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Escape returns to the parent screen rather than closing all screens.
     */
    @Override public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    // Selectable list of saved animation set names
    class NameList extends ObjectSelectionList<NameList.Entry> {
        /**
         * The row height passed in is kept in rowH and also handed to the superclass.
         */
        private final int rowH; public NameList(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) { super(mc, width, height, top, itemHeight); this.rowH = itemHeight; }
        public void clearPublic() { super.clearEntries(); } public void addString(String s) { super.addEntry(new Entry(s)); }
        @Override public int getRowWidth() { return this.width - 8; }
        @Override protected int getScrollbarPosition() { return this.getRowLeft() + this.width - 6; }
        /**
         * Scales with the list height with a 20 px floor; a 200 px tall list gives round(25.0) =
         * 25.
         */
        protected int itemHeight() { return Math.max(20, Math.round(this.height / 8.0f)); }
        public int getItemHeight() { return Math.max(20, Math.round(this.height / 8.0f)); }
        class Entry extends ObjectSelectionList.Entry<Entry> {
            final String value; Entry(String v) { this.value = v; }
            @Override public Component getNarration() { return Component.literal(value); }
            /**
             * Each entry keeps its own last-click time, so a double click must land on the same
             * entry twice.
             */
            private long lastClickMs = 0;
            @Override public void render(GuiGraphics gg, int index, int top, int left, int w, int h, int mouseX, int mouseY, boolean hovered, float pt) {
                int color = hovered ? 0xFFFFFF : 0xA0A0A0;
                // Centers text assuming a 9 px glyph height; an 18 px row gives a 4 px top offset.
                gg.drawString(AnimationSetScreen.this.font, value, left + 4, top + (h - 9) / 2, color, false);
            }
            @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // The entry is selected before the double-click check so doLoad reads this entry;
                // lastClickMs starts at 0, so the first click never loads, and clicks at 1000 and
                // 1200 ms (200 < 350) trigger a load; returning true consumes the click.
                NameList.this.setSelected(this);
                // A second left click within 350 ms loads the entry
                if (button == 0) { long now = System.currentTimeMillis(); if (now - lastClickMs < 350) AnimationSetScreen.this.doLoad(); lastClickMs = now; }
                return true;
            }
        }
    }
}
