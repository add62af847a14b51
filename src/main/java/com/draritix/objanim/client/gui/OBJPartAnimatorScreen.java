/*
 * Runs an in-game editor that gives a loaded OBJ model's parts keyframed rotation, offset and
 * scale values, shown in a 3D viewport, a cached live inset and a frame timeline. init builds the
 * part list, a scrollable inspector of buttons and nine value rows, and a wrapping toolbar. tick
 * and render advance the AnimatorEditorSession clock, evaluate the pose through
 * EditorAnimationEvaluator and draw it. Every keyframe edit goes into the shared
 * OBJEntityManager.GUI_BUFFER at the frame from partEditFrame and is followed by
 * markAnimationDirty. The constructor takes an EditorModeManager lease; finishAndReturn releases
 * it once, commits the values and reopens the parent.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.client.gui.animator.AnimatorControlInventory;
import com.draritix.objanim.client.gui.animator.AnimatorEditorSession;
import com.draritix.objanim.client.gui.animator.AnimatorLayout;
import com.draritix.objanim.client.gui.animator.CachedLivePreviewTarget;
import com.draritix.objanim.client.gui.animator.EditorActivityCatalog;
import com.draritix.objanim.client.gui.animator.EditorAnimationEvaluator;
import com.draritix.objanim.client.gui.animator.EditorPlayheadPolicy;
import com.draritix.objanim.client.gui.animator.InspectorScrollModel;
import com.draritix.objanim.client.gui.animator.InspectorSectionLayout;
import com.draritix.objanim.client.gui.animator.SparseKeyframeTrack;
import com.draritix.objanim.client.gui.animator.TimelineMath;
import com.draritix.objanim.client.gui.animator.preset.AnimationPresetLibrary;
import com.draritix.objanim.client.gui.animator.preset.BoneRoleResolver;
import com.draritix.objanim.client.gui.animator.preset.PresetReplaceConfirmation;
import com.draritix.objanim.client.gui.animator.preset.PresetUndoRevisionGuard;
import com.draritix.objanim.common.BlockDisplayConfigManager;
import com.draritix.objanim.common.CustomSoundManager;
import com.draritix.objanim.common.EditorModeManager;
import com.draritix.objanim.common.ExportSnapshotManager;
import com.draritix.objanim.common.ItemDisplayConfigManager;
import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.OBJEntityManager;
import com.draritix.objanim.common.OBJLoader;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.PreviewConfigManager;
import com.draritix.objanim.common.TextureBindingManager;
import com.draritix.objanim.common.UnifiedConfigManager;
import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.block.AnimatedObjBlockEntity;
import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneAnimationManager;
import com.draritix.objanim.common.bone.BoneKeyframe;
import com.draritix.objanim.common.bone.CombinedAnimationRenderer;
import com.draritix.objanim.common.bone.Skeleton;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.joml.Matrix4f;

/**
 * OBJ part animation editor: part list, 3D preview, per-part keyframe values,
 * animation presets, timeline with play/scrub, and save/load dialogs.
 */
public class OBJPartAnimatorScreen extends Screen {

    private static final Logger LOGGER = Logger.getLogger(OBJPartAnimatorScreen.class.getName());
    private static final boolean LEGACY_VIEWPORT_CONTROLS = false;
    /**
     * Screen reopened by finishAndReturn. When it is an OBJEntityEditorScreen,
     * applyToPreviewForMain also asks it to reload the current model path, so the parent shows the
     * edited model.
     */
    private final Screen parent;
    /**
     * Model under edit. It may be null, and most actions then return early or fall back to empty
     * lists. It is replaced by setLoadedModel, onAnimationSetLoaded and applySnapshot, and
     * reloaded by applySnapshot when material bindings change.
     */
    private OBJModel model;
    /**
     * Read only in ENTITY and STEVE modes. getEffectiveActivity substitutes "idle" when it is
     * blank, and init forces it to "idle" while a display-only mode is active, so switching back
     * starts from idle.
     */
    private String baseActivity; // pure activity without context
    private PartList partList;
    /**
     * An empty string stands for the "<All>" entry, and edits then go to the activity's global
     * keyframe list instead of a part track. Every check treats null the same way as empty.
     */
    private String selectedPart = "";
    /**
     * Model-space vertex picked in Pivot Mode and not yet committed by Set Pivot. pendingPivotPart
     * names the part it came from and is used when no part is selected. Both are cleared when a
     * part is chosen, when Pivot Mode is turned off or when the pivot is committed.
     */
    private float[] pendingPivot = null;
    private String pendingPivotPart = null;
    /**
     * Kept so that render can enable the button only while a target part exists, either a selected
     * part or the source part of a pending pick.
     */
    private Button setPivotButton;

    // Pivot tool: show overlay vertices and allow selecting a vertex to set pivot
    private boolean verticesOnly = false;
    /**
     * Kept so that its label can be rewritten after a toggle. render also rewrites it every frame
     * from verticesOnly, so the label stays right after a rebuild.
     */
    private Button toggleVerticesButton;

    // Toggle whether to render a default platform next to the model for block activities
    private boolean showBlockground = true;
    private Button blockgroundButton;

    /**
     * Copied from editorLayout.viewport in init. Projection, part and vertex picking, scroll zoom,
     * the scissor and the viewport buttons all read these four values, so they must always
     * describe the same rectangle.
     */
    private int px, py, pw, ph; // preview rect (updated during layout)

    // Camera + rotation state
    private float previewZoom = 1.0f; // overall zoom
    /**
     * previewZoom is kept between 0.05 and getMaxZoom() wherever it changes, and every fitted
     * scale multiplies by a value clamped to the same range.
     */
    private final float minZoom = 0.05f;
    private final float normalMaxZoom = 5.0f;
    private final float pivotMaxZoom = 20.0f; // allow deeper zoom in Pivot mode to inspect vertices
    private boolean zoomDragging = false;
    private int zoomDragStartY = 0;
    private float zoomDragStartValue = 1.0f;
    private boolean orbiting = false;
    private int orbitLastX = 0, orbitLastY = 0; // middle-drag orbit state (actual camera)

    // Camera orientation
    private float viewYaw = 0f; // degrees (rotate around Y) - camera yaw
    /**
     * render applies pitch and then yaw, and projectVertexToPreview applies them in the matching
     * order. Orbiting clamps viewPitch to plus or minus 89 degrees, and the Top button uses -89 so
     * it stays inside that range.
     */
    private float viewPitch = 0f; // degrees (rotate around X) - camera pitch

    // Proxy wheel state (no real model sliders)
    private float modelRotationY = 0f; // horizontal wheel (rotate around Y)
    /**
     * Extra model turn applied after the camera rotation in render and in the same place in
     * projectVertexToPreview's point math. resetCamera sets both wheel angles back to zero.
     */
    private float modelRotationX = 0f; // vertical wheel (rotate around X)
    private boolean draggingHorizontalWheel = false;
    private boolean draggingVerticalWheel = false;
    private int wheelDragStartX = 0, wheelDragStartY = 0;
    private float wheelDragStartRotY = 0f, wheelDragStartRotX = 0f;


    // Focus offset — camera shifts to focus on selected part or pivot vertex
    private float focusOffsetX = 0f;
    /**
     * Filled by updateFocusOffset with the distance from the whole model's bounds center to the
     * focused point. render translates by -X and +Y after scaling and before its Y flip, and
     * projectVertexToPreview subtracts X and Y from the rotated point before scaling, so both land
     * at the same place.
     */
    private float focusOffsetY = 0f;
    private float focusOffsetZ = 0f;

    // Horizontal & vertical panning offsets (screen pixels)
    private float panOffsetX = 0f;
    /**
     * Added to the preview center in screen pixels outside the scale, so a pan stays the same size
     * at any zoom. Model loads and frameAll reset it to zero.
     */
    private float panOffsetY = 0f;
    private boolean panning = false;
    private int panLastX = 0;
    private int panLastY = 0;

    // Timeline layout + drag state
    private int tlx, tly, tlw, tlh;
    /**
     * Set only by a left press inside the timeline rectangle. While it is set, mouseDragged keeps
     * scrubbing until the button is released.
     */
    private boolean timelineDragging = false;

    // Keep track of model path for persistence and preview edits
    private String modelPath;
    // Safety: reentrancy guard for widget-sync writes
    private boolean syncingWidgets = false;
    // Snapshot of the transform that shipped with the model for this animation-set editing session.
    private final float[] animationSetModelTransform = {0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f};

    // State
    private final AnimatorEditorSession session;
    /**
     * Evaluates part and bone poses for an activity and time. invalidatePartData is called after
     * every keyframe change through markAnimationDirty, and on model, activity or screen rebuilds,
     * so the evaluator never keeps using part data from before a change.
     */
    private final EditorAnimationEvaluator animationEvaluator = new EditorAnimationEvaluator();
    /**
     * True from construction until finishAndReturn calls EditorModeManager.exitUI, so that call
     * happens at most once per screen.
     */
    private boolean editorLeaseHeld;
    /**
     * Blocks repeated finishAndReturn calls, such as Back followed by Escape, so the commit and
     * the screen switch run only once.
     */
    private boolean finishingEditor;
    /**
     * Parsed from the text after "@" in the constructor's activity or in a snapshot's activity. In
     * ITEM mode it is the key for ItemDisplayConfigManager lookups and saves; BLOCK saves use
     * other keys.
     */
    private String displayContext = "GUI"; // for display transform selection
    /**
     * Makes init load the saved item transform only once per model. A later resize does not
     * overwrite unsaved edits, and a new model load clears the flag.
     */
    private boolean itemDisplayTransformLoaded = false; // one-time load guard for ITEM mode
    /**
     * Activity names used in BLOCK and ITEM modes. getEffectiveActivity returns one of these
     * instead of baseActivity, and the Anim selectors offer only their five fixed names.
     */
    private String currentBlockAnim = "BlockAnim1";
    private String currentItemAnim = "ItemAnim1";
    private Button resetButton; // confirmation button label
    /**
     * Zero means the reset button is not armed. resetCurrentActivity sets it 3 seconds ahead on
     * the first click, and tick restores the "Reset" label once that moment has passed.
     */
    private long resetArmedUntilNanos = 0L;
    private Button backButton;
    private final TooltipHelper tooltipHelper = new TooltipHelper();

    // Value inputs and slider rects per property (9 props):
    // 0-2=Rot, 3-5=Off, 6-8=Scale
    private EditBox[] valueBoxes = new EditBox[9];
    /**
     * The y entry of each slider rectangle is overwritten by layoutInspectorWidgets to follow its
     * scrolled value box, so drawing, hit tests and tooltips all use the current scroll position.
     */
    private int[][] sliderRects = new int[9][4]; // x,y,w,h for each slider line
    /**
     * -1 means no slider is being dragged. mouseClicked sets it, mouseDragged reads it and
     * mouseReleased clears it.
     */
    private int activeSlider = -1; // which slider is being dragged
    private int sliderDragStartX = 0, sliderDragStartY = 0;
    private float sliderDragStartVal = 0f;
    private int hoverControlIndex = -1; // which value row label was last clicked
    // Layout references for 9-value grid
    // Track the X/Width where controls are built so we can rebuild them dynamically
    private int controlsRightX = 0;
    /**
     * Left edge and width of the inspector column from the last init. render draws the row
     * prefixes at controlsRightX, and mouseScrolled builds the Ctrl-scroll hit rectangle from it
     * and the value-row metrics below.
     */
    private int controlsColW = 0;
    /**
     * Top of the first value row. layoutInspectorWidgets resets it to the first box's scrolled y,
     * and each later row is found by adding valueFieldH + valueSpacing per row.
     */
    private int valueGridStartY = 0;
    private int valueFieldH = 16;
    private int valueLabelW = 28;
    private int valueFieldW = 100;
    private int valueSpacing = 4;

    // Animation type selector: KEYFRAME, BONE, or BOTH
    private AnimationType animationType = AnimationType.KEYFRAME;
    /**
     * Chooses which evaluator passes run: previewsParts is false only for BONE and previewsBones
     * is false only for KEYFRAME. init and every cycle push the matching mode to
     * CombinedAnimationRenderer.
     */
    private Button animTypeButton;

    // Play state
    private boolean playing = false;
    /**
     * Copy of session.playing() refreshed in tick, render and after play changes. It decides the
     * play button label "||" or ">".
     */
    private long lastTickTime = 0;
    private Button playButton;
    private CycleButton<AnimationPresetLibrary.PresetInfo> presetSelector;
    private Button presetApplyButton;
    private Button presetUndoButton;
    /**
     * When no preset has this id, init falls back to the first listed preset and stores that
     * preset's id here.
     */
    private String selectedPresetId = "objanim:idle_breathe";
    /**
     * Two-click guard for presets that would replace existing data. It is armed with a request
     * built from the preset id, activity, selected part and session revision, and the second click
     * commits only when an identical request is accepted.
     */
    private final PresetReplaceConfirmation presetReplaceConfirmation = new PresetReplaceConfirmation();
    /**
     * One-level undo for the last preset commit. Undo Preset is enabled only while this is
     * non-null, and each undo or expiry clears it.
     */
    private PartPresetUndo lastPartPresetUndo;
    /**
     * Shown centered at the top of the screen and cut to the screen width. statusColor is a full
     * ARGB value.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFCCCCCC;
    /**
     * Recomputed from the screen size on every init. Most methods read it without a null check,
     * which holds once the first init has run; layoutInspectorWidgets is the exception and returns
     * early.
     */
    private AnimatorLayout editorLayout;
    /**
     * Inspector bookkeeping keyed by widget identity: the init-time y relative to the inspector
     * top, whether the widget should be visible and its packed y after sections are compacted.
     */
    private final InspectorScrollModel inspectorScroll = new InspectorScrollModel();
    private final List<AbstractWidget> inspectorWidgets = new ArrayList<>();
    private final Map<AbstractWidget, Integer> inspectorLogicalY = new IdentityHashMap<>();
    private final Map<AbstractWidget, Boolean> inspectorDesiredVisible = new IdentityHashMap<>();
    private final Map<AbstractWidget, Integer> inspectorPackedY = new IdentityHashMap<>();
    private final Map<String, Integer> inspectorSectionStarts = new LinkedHashMap<>();
    /**
     * Navigation tabs are tracked apart from the other widgets, so tab activation can be toggled
     * by section name and registerInspectorWidgets can leave the tabs out of packing and
     * scrolling.
     */
    private final Map<String, Button> inspectorNavigationButtons = new LinkedHashMap<>();
    private final Set<AbstractWidget> inspectorNavigationWidgets = Collections.newSetFromMap(new IdentityHashMap<>());
    private int inspectorContentHeight;
    private int valueGridLogicalY;
    private boolean draggingInspectorScrollbar;
    /**
     * Forces rebuildInspectorPacking to recompute. Without it, the method keeps the last packing
     * once any widget has a packed y.
     */
    private boolean inspectorLayoutDirty = true;
    /**
     * Tab whose button is disabled. init does not reset it, so the choice survives resizes and
     * rebuildUI.
     */
    private String currentInspectorSection = "mode";
    /**
     * Start of each inspector section, measured from the inspector top at the row where init began
     * that section. partInspectorSection compares a widget's logical y against these from the last
     * section down.
     */
    private int partAnimationLogicalStart;
    private int partTransformLogicalStart;
    private int partPivotLogicalStart;
    private int partToolsLogicalStart;
    /**
     * Height of the tab strip above the scrolled content, and of each section header drawn by
     * renderInspectorChrome.
     */
    private static final int INSPECTOR_NAV_HEIGHT = 20;
    private static final int INSPECTOR_HEADER_HEIGHT = 13;

    /**
     * Swaps in a newly loaded model, captures its transform, points the shared GUI buffer at it
     * and resets the item-transform guard and pan. The part list exists only after init, hence the
     * null check before rebuilding it.
     */
    public void setLoadedModel(OBJModel loadedModel) {
        this.model = loadedModel;
        captureAnimationSetModelTransform();
        OBJEntityManager.GUI_BUFFER.setCurrentModel(loadedModel);
        this.itemDisplayTransformLoaded = false;
        this.didInitialCenter = false;
        this.panOffsetY = 0f;
        this.panOffsetX = 0f;
        if (this.partList != null) this.rebuildParts();
        this.markAnimationDirty();
    }

    /**
     * Pivot Mode allows zoom up to 20 instead of 5 so close vertices can be told apart.
     * previewZoom is not re-clamped when Pivot Mode is turned off, but every scale computation
     * clamps it with this limit.
     */
    private float getMaxZoom() {
        return verticesOnly ? pivotMaxZoom : normalMaxZoom;
    }

    /**
     * Initial centering flag
     */
    private boolean didInitialCenter = false;
    /**
     * Frame number last drawn into the live inset and shown under it. It changes only when the
     * inset cache is refreshed, not on every frame.
     */
    private int insetFrame;
    /**
     * Flow cursor for nextToolbarRect. beginToolbarFlow must reset it before the first call in
     * each init.
     */
    private int toolbarCursorX;
    private int toolbarCursorY;
    private int toolbarRowHeight;
    /**
     * Cached render target for the live inset. beginRefresh decides whether it is redrawn, draw
     * blits it each frame and removed closes it.
     */
    private final CachedLivePreviewTarget livePreviewTarget = new CachedLivePreviewTarget();

    private String getAnimTypeLabel() {
        return switch (animationType) {
            case KEYFRAME -> "Anim: Keyframe";
            case BONE -> "Anim: Bone";
            case BOTH -> "Anim: Both";
        };
    }

    /**
     * Cycles KEYFRAME, then BONE, then BOTH, then back to KEYFRAME. It pushes the matching mode to
     * the shared CombinedAnimationRenderer, and init repeats that so a rebuild keeps the editor's
     * choice.
     */
    private void cycleAnimationType() {
        animationType = switch (animationType) {
            case KEYFRAME -> AnimationType.BONE;
            case BONE -> AnimationType.BOTH;
            case BOTH -> AnimationType.KEYFRAME;
        };
        // Apply renderer mode
        CombinedAnimationRenderer.setMode(switch (animationType) {
            case KEYFRAME -> CombinedAnimationRenderer.AnimationMode.KEYFRAME_ONLY;
            case BONE -> CombinedAnimationRenderer.AnimationMode.BONE_ONLY;
            case BOTH -> CombinedAnimationRenderer.AnimationMode.COMBINED;
        });
        // Mark dirty for re-render
        session.markDirty();
    }

    /**
     * Get the current animation type.
     */
    public AnimationType getAnimationType() {
        return animationType;
    }

    /**
     * Check if model has bone weights.
     */
    private boolean hasBoneWeightsForModel(Skeleton skeleton) {
        // True as soon as any bone has at least one vertex weight. A null skeleton, or one whose
        // bones all have empty weight maps, gives false.
        if (skeleton == null) return false;
        for (Bone bone : skeleton.getAllBones()) {
            if (!bone.getAllVertexWeights().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Maps the editor mode to the activity key used for every buffer read and write. ENTITY and
     * STEVE use baseActivity, or "idle" when it is blank, BLOCK uses currentBlockAnim, and every
     * other mode, ITEM included, uses currentItemAnim.
     */
    private String getEffectiveActivity() {
        var mode = EditorModeManager.get();
        String act = (baseActivity == null || baseActivity.isEmpty()) ? "idle" : baseActivity;
        if (mode == EditorModeManager.Mode.ENTITY) return act;
        if (mode == EditorModeManager.Mode.STEVE) return act;
        if (mode == EditorModeManager.Mode.BLOCK) return currentBlockAnim;
        return currentItemAnim;
    }

    /**
     * Inverse of getEffectiveActivity: stores a trimmed name in the field the current mode reads,
     * so the next getEffectiveActivity returns it. Null or blank input is ignored, and modes
     * outside the four named ones change nothing.
     */
    private void adoptEffectiveActivity(String activity) {
        if (activity == null || activity.isBlank()) return;
        String normalized = activity.trim();
        switch (EditorModeManager.get()) {
            case BLOCK -> currentBlockAnim = normalized;
            case ITEM -> currentItemAnim = normalized;
            case ENTITY, STEVE -> baseActivity = normalized;
            default -> {
            }
        }
    }

    /**
     * Used by the mode buttons after EditorModeManager.set, because init chooses the selectors and
     * buttons from the current mode. Failures are logged at fine level and swallowed, so a rebuild
     * that fails partway leaves whichever widgets were already added.
     */
    private void rebuildUI() {
        // Clear all widgets and re-init the screen
        try {
            this.clearWidgets();
        } catch (Exception e) {
            LOGGER.fine("Failed to clear widgets: " + e.getMessage());
        }
        try {
            this.init();
        } catch (Exception e) {
            LOGGER.fine("Failed to reinit screen: " + e.getMessage());
        }
    }

    /**
     * Always offered by the ENTITY/STEVE activity picker and the behavior screen's activity list,
     * ahead of names found in the buffer.
     */
    private final String[] defaultActivities = new String[]{"idle", "walk", "attack"};

    /**
     * An activity such as "walk@GROUND" is split at the first "@": the left side becomes
     * baseActivity, or "idle" when empty, and a non-empty right side becomes displayContext. A
     * null modelPath is stored as an empty string. The session is created before any widgets
     * exist, and the editor lease is taken last.
     */
    public OBJPartAnimatorScreen(Screen parent, OBJModel model, String currentActivity, String modelPath) {
        super(Component.literal("OBJ Animation"));
        this.parent = parent;
        this.model = model;
        if (currentActivity != null && currentActivity.contains("@")) {
            String[] parts = currentActivity.split("@", 2);
            this.baseActivity = (parts[0] == null || parts[0].isEmpty()) ? "idle" : parts[0];
            if (parts.length > 1 && parts[1] != null && !parts[1].isEmpty()) {
                this.displayContext = parts[1];
            }
        } else {
            this.baseActivity = (currentActivity == null || currentActivity.isEmpty()) ? "idle" : currentActivity;
        }
        this.modelPath = modelPath != null ? modelPath : "";
        this.session = new AnimatorEditorSession(this.modelPath, getEffectiveActivity());
        captureAnimationSetModelTransform();
        EditorModeManager.enterUI();
        this.editorLeaseHeld = true;
    }

    public String getModelPath() {
        return modelPath;
    }

    /**
     * Returns a copy, so callers cannot change the captured base transform in place.
     */
    float[] getAnimationSetModelTransform() {
        return animationSetModelTransform.clone();
    }

    AnimatorEditorSession getAnimatorSession() {
        return session;
    }

    /**
     * Index layout matches the value rows: rotation in 0 to 2, offset in 3 to 5, scale in 6 to 8.
     * With no model, the previous values remain, which are the identity defaults at first.
     */
    private void captureAnimationSetModelTransform() {
        if (model == null) return;
        animationSetModelTransform[0] = model.getRotationX();
        animationSetModelTransform[1] = model.getRotationY();
        animationSetModelTransform[2] = model.getRotationZ();
        animationSetModelTransform[3] = model.getOffsetX();
        animationSetModelTransform[4] = model.getOffsetY();
        animationSetModelTransform[5] = model.getOffsetZ();
        animationSetModelTransform[6] = model.getScaleX();
        animationSetModelTransform[7] = model.getScaleY();
        animationSetModelTransform[8] = model.getScaleZ();
    }

    /**
     * Animator-owned activation path for a complete animation-set document.
     */
    public void onAnimationSetLoaded(OBJModel loadedModel, String loadedModelPath, String activity) {
        // Unlike setLoadedModel, it keeps the current model when given null and moves the session
        // to the new asset path and activity. It rewinds the clock, then sets the buffer's frame
        // cursor to 0 once the buffer holds the new activity. The view is marked centered and the
        // pan cleared.
        animationEvaluator.invalidatePartData();
        if (loadedModel != null) this.model = loadedModel;
        this.itemDisplayTransformLoaded = false;
        if (loadedModelPath != null && !loadedModelPath.isBlank()) {
            this.modelPath = loadedModelPath;
            session.replaceAsset(loadedModelPath);
        }
        if (activity != null && !activity.isBlank()) {
            adoptEffectiveActivity(activity);
            session.setActivity(getEffectiveActivity());
        }
        // Rewinds the session clock to zero seconds, which is frame 0 at any fps.
        seekFrame(0);

        OBJEntityManager.GUI_BUFFER.setCurrentModel(this.model);
        OBJEntityManager.GUI_BUFFER.ensureActivity(session.activity());
        OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(0);
        this.didInitialCenter = true;
        this.panOffsetY = 0f;
        this.panOffsetX = 0f;
        captureAnimationSetModelTransform();
        if (this.partList != null) this.rebuildParts();
        markAnimationDirty();
    }

    /**
     * Runs on first open and again on every resize or rebuildUI. Widgets are stacked down the
     * inspector column by a row counter, 18 pixels per row from py. Each section's start is stored
     * as that row offset minus the inspector top, and registerInspectorWidgets and
     * layoutInspectorWidgets then repack everything into scrolled sections.
     */
    @Override
    protected void init() {
        // Cached part data is dropped, and any armed preset replace is cancelled because the Apply
        // button is recreated with its default label.
        animationEvaluator.invalidatePartData();
        presetReplaceConfirmation.cancel();
        // The previous init's widgets are gone, so every inspector map is emptied before the new
        // widgets are registered.
        inspectorWidgets.clear();
        inspectorLogicalY.clear();
        inspectorDesiredVisible.clear();
        inspectorPackedY.clear();
        inspectorSectionStarts.clear();
        inspectorNavigationButtons.clear();
        inspectorNavigationWidgets.clear();
        inspectorLayoutDirty = true;
        editorLayout = AnimatorLayout.compute(this.width, this.height);
        int margin = editorLayout.margin;
        int leftPanelW = editorLayout.hierarchy.width();

        // Preview rect
        this.px = editorLayout.viewport.x();
        this.py = editorLayout.viewport.y();
        this.pw = editorLayout.viewport.width();
        this.ph = editorLayout.viewport.height();

        // Timeline rect
        this.tlx = editorLayout.timeline.x();
        this.tly = editorLayout.timeline.y();
        this.tlw = editorLayout.timeline.width();
        this.tlh = editorLayout.timeline.height();

        // Left panel: Part list
        int listTop = editorLayout.hierarchy.y();
        int listBottom = editorLayout.hierarchy.bottom();
        // Row height is 18. PartList finds this screen through Minecraft's current screen, and
        // entry clicks look it up the same way.
        this.partList = new PartList(this.minecraft, editorLayout.hierarchy.x(), leftPanelW, listBottom - listTop, listTop, listBottom, 18);
        addRenderableOnly(this.partList);
        addWidget(this.partList);
        rebuildParts();

        int row = 0;
        int controlsH = 14;
        int controlsPad = 4;
        int rightX = editorLayout.inspector.x();
        int colW = Math.max(60, editorLayout.inspector.width() - 8);
        this.controlsRightX = rightX;
        this.controlsColW = colW;


        // Dropdowns
        // Display transform selector (shown for ITEM and BLOCK modes)
        var modeNow = EditorModeManager.get();

        // ITEM and BLOCK modes get a display-context selector and a fixed five-slot Anim selector.
        // ENTITY and STEVE get an activity picker instead.
        if (modeNow != EditorModeManager.Mode.ENTITY && modeNow != EditorModeManager.Mode.STEVE) {
            List<String> ctx = List.of("GUI", "GROUND", "FIXED", "FIRST_PERSON_LEFT_HAND", "FIRST_PERSON_RIGHT_HAND", "THIRD_PERSON_LEFT_HAND", "THIRD_PERSON_RIGHT_HAND", "HEAD");
            // In ITEM mode, changing the context loads that context's saved rotation and offset
            // onto the model and captures it as the new base transform. In BLOCK mode only the
            // choice is recorded. Lookup errors are logged and ignored.
            this.addRenderableWidget(CycleButton.builder((String v) -> Component.literal(v)).withValues(ctx).displayOnlyValue().withInitialValue(displayContext).create(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("Display"), (btn, val) -> {
                displayContext = val;
                try {
                    if (modeNow == EditorModeManager.Mode.ITEM && model != null) {
                        var t = ItemDisplayConfigManager.get(modelPath, displayContext);
                        if (t != null) {
                            model.setRotation(t.rotationX, t.rotationY, t.rotationZ);
                            model.setOffset(t.offsetX, t.offsetY, t.offsetZ);
                            captureAnimationSetModelTransform();
                        }
                    }
                } catch (Exception e) {
                    LOGGER.fine("Failed to sync item transform: " + e.getMessage());
                }
            }));
            if (modeNow == EditorModeManager.Mode.ITEM) {
                List<String> itemAnims = List.of("ItemAnim1", "ItemAnim2", "ItemAnim3", "ItemAnim4", "ItemAnim5");
                // Switching the slot moves the session to the new activity and makes the GUI
                // buffer create the activity if needed, before anything reads it.
                this.addRenderableWidget(CycleButton.builder((String v) -> Component.literal(v)).withValues(itemAnims).displayOnlyValue().withInitialValue(currentItemAnim).create(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("Anim"), (btn, val) -> {
                    currentItemAnim = val;
                    session.setActivity(getEffectiveActivity());
                    OBJEntityManager.GUI_BUFFER.ensureActivity(getEffectiveActivity());
                }));
            } else {
                List<String> blockAnims = List.of("BlockAnim1", "BlockAnim2", "BlockAnim3", "BlockAnim4", "BlockAnim5");
                this.addRenderableWidget(CycleButton.builder((String v) -> Component.literal(v)).withValues(blockAnims).displayOnlyValue().withInitialValue(currentBlockAnim).create(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("Anim"), (btn, val) -> {
                    currentBlockAnim = val;
                    session.setActivity(getEffectiveActivity());
                    OBJEntityManager.GUI_BUFFER.ensureActivity(getEffectiveActivity());
                }));
            }
            // Force baseActivity to idle for display-only modes
            baseActivity = "idle";
        } else {
            // Entity/Steve activity picker: known defaults, existing animations and bone animations
            List<String> actList = EditorActivityCatalog.collect(
                    List.of(defaultActivities),
                    OBJEntityManager.GUI_BUFFER.getAnimations(),
                    OBJEntityManager.GUI_BUFFER.getAllPartAnimations(),
                    BoneAnimationManager.getInstance().getAnimationNames(modelPath),
                    baseActivity);
            String activityLabel = modeNow == EditorModeManager.Mode.STEVE
                    ? "Steve Activity" : "Activity";
            // Offers names from EditorActivityCatalog.collect, which receives the defaults, the
            // buffer's global and per-part animation names, this model's bone animation names and
            // the current baseActivity. Choosing one retargets the session and the buffer.
            this.addRenderableWidget(CycleButton.builder((String v) -> Component.literal(v)).withValues(actList).displayOnlyValue().withInitialValue(baseActivity).create(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal(activityLabel), (btn, val) -> {
                baseActivity = val;
                session.setActivity(getEffectiveActivity());
                OBJEntityManager.GUI_BUFFER.ensureActivity(getEffectiveActivity());
            }));
        }


        // Mode selection buttons — the current mode's button is disabled
        var currentMode = EditorModeManager.get();
        // Each mode button sets the global EditorModeManager mode and rebuilds the screen. The
        // label given to the constructor is replaced at once by a plain name with an "[active]"
        // suffix, and the current mode's button is disabled so it cannot be chosen again.
        var itemBtn = new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("\uD83C\uDFAE Item" + (currentMode == EditorModeManager.Mode.ITEM ? " \u2713" : "")), b -> {
            EditorModeManager.set(EditorModeManager.Mode.ITEM);
            rebuildUI();
        }, 0xFF6FE7FF);
        itemBtn.setMessage(Component.literal("Item" + (currentMode == EditorModeManager.Mode.ITEM ? " [active]" : "")));
        itemBtn.active = currentMode != EditorModeManager.Mode.ITEM;
        this.addRenderableWidget(itemBtn);

        var blockBtn = new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("\uD83E\uDDF1 Block" + (currentMode == EditorModeManager.Mode.BLOCK ? " \u2713" : "")), b -> {
            EditorModeManager.set(EditorModeManager.Mode.BLOCK);
            rebuildUI();
        }, 0xFF6FE7FF);
        blockBtn.setMessage(Component.literal("Block" + (currentMode == EditorModeManager.Mode.BLOCK ? " [active]" : "")));
        blockBtn.active = currentMode != EditorModeManager.Mode.BLOCK;
        this.addRenderableWidget(blockBtn);

        var entityBtn = new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("\uD83D\uDC7E Entity" + (currentMode == EditorModeManager.Mode.ENTITY ? " \u2713" : "")), b -> {
            EditorModeManager.set(EditorModeManager.Mode.ENTITY);
            rebuildUI();
        }, 0xFF6FE7FF);
        entityBtn.setMessage(Component.literal("Entity" + (currentMode == EditorModeManager.Mode.ENTITY ? " [active]" : "")));
        entityBtn.active = currentMode != EditorModeManager.Mode.ENTITY;
        this.addRenderableWidget(entityBtn);

        var steveBtn = new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("\uD83E\uDDCD Steve" + (currentMode == EditorModeManager.Mode.STEVE ? " \u2713" : "")), b -> {
            EditorModeManager.set(EditorModeManager.Mode.STEVE);
            rebuildUI();
        }, 0xFF6FE7FF);
        steveBtn.setMessage(Component.literal("Steve" + (currentMode == EditorModeManager.Mode.STEVE ? " [active]" : "")));
        steveBtn.active = currentMode != EditorModeManager.Mode.STEVE;
        this.addRenderableWidget(steveBtn);

        this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("Global SET"), b -> {
            // Opens GlobalSetScreen with this screen as its parent, so it can return here.
            minecraft.setScreen(new GlobalSetScreen(this, model, modelPath));
        }, 0xFF6FE7FF));

        this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("Save Pos"), b -> {
            // Stores the model's current transform for the chosen display context in ITEM mode, or
            // under "PLACED" in BLOCK mode. ENTITY and STEVE modes store nothing, and errors are
            // swallowed.
            try {
                var mode = EditorModeManager.get();
                if (mode == EditorModeManager.Mode.ITEM && model != null) {
                    ItemDisplayConfigManager.setFromModel(modelPath, displayContext, model);
                } else if (mode == EditorModeManager.Mode.BLOCK && model != null) {
                    BlockDisplayConfigManager.setFromModel(modelPath, "PLACED", model);
                }
            } catch (Throwable ignored) {
            }
        }, 0xFF6FE7FF));

        // ── PART ANIMATOR PANEL ──────────────────────────────────────────
        // Keyframe, sound, behavior and preset controls
        partAnimationLogicalStart = py + row * (controlsH + controlsPad) - editorLayout.inspector.y();
        // Both keyframe buttons act at partEditFrame on the selected part's track, or on the
        // global list when "<All>" is selected.
        this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("Keyframe +"), b -> addKeyframeForSelected(), 0xFF6FE7FF));
        this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("Keyframe -"), b -> removeKeyframeForSelected(), 0xFF6FE7FF));
        this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("Sound"), b -> minecraft.setScreen(new CustomSoundSelectScreen(this)), 0xFF6FE7FF));
        if (modeNow == EditorModeManager.Mode.ENTITY || modeNow == EditorModeManager.Mode.STEVE) {
            String behaviorLabel = modeNow == EditorModeManager.Mode.STEVE
                    ? "Steve Behavior" : "Behavior";
            this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal(behaviorLabel), b -> {
                // Builds the activity list from the defaults and then the global keyframe activity
                // names. The LinkedHashSet drops duplicates and keeps that order.
                LinkedHashSet<String> acts = new LinkedHashSet<>();
                try {
                    for (String d : defaultActivities) {
                        acts.add(d);
                    }
                } catch (Throwable ignored) {
                }
                try {
                    acts.addAll(OBJEntityManager.GUI_BUFFER.getAnimations().keySet());
                } catch (Throwable ignored) {
                }

                ArrayList<String> actList = new ArrayList<>(acts);
                minecraft.setScreen(new BehaviorConfigScreen(this, modelPath, actList));
            }, 0xFF6FE7FF));
        }

        // orElse evaluates presets.get(0) eagerly, so the library must list at least one preset
        // even when the stored id is found.
        List<AnimationPresetLibrary.PresetInfo> presets = AnimationPresetLibrary.list();
        AnimationPresetLibrary.PresetInfo selectedPreset = AnimationPresetLibrary.find(selectedPresetId).orElse(presets.get(0));
        selectedPresetId = selectedPreset.id();
        presetSelector = this.addRenderableWidget(CycleButton.builder((AnimationPresetLibrary.PresetInfo info) -> Component.literal(info.display()))
                .withValues(presets).displayOnlyValue().withInitialValue(selectedPreset)
                .create(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH,
                        Component.literal("Animation Preset"), (btn, val) -> {
                            // Picking another preset disarms any pending replace confirmation, so
                            // a second click cannot commit a preset that was never previewed.
                            selectedPresetId = val.id();
                            cancelPresetReplacement();
                        }));
        presetApplyButton = this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH,
                Component.literal("Preview / Apply"), ignored -> previewOrApplyPartPreset(), 0xFF6FE7FF));
        presetUndoButton = this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH,
                Component.literal("Undo Preset"), ignored -> undoLastPartPreset(), 0xFF6FE7FF));
        // Undo stays available across rebuilds as long as an undo record exists.
        presetUndoButton.active = lastPartPresetUndo != null;

        // ── PART TRANSFORM SLIDERS ──────────────────────────────────────────
        partTransformLogicalStart = py + row * (controlsH + controlsPad) - editorLayout.inspector.y();
        int gridStartY = py + row * (controlsH + controlsPad);

        // ── COMPACT VALUES: prefix + value + slider (fits in sidebar) ──
        int fieldH = Math.max(14, controlsH);
        // Each value box is half the column wide, held between 44 and 56 pixels; a 150-pixel
        // column gives 75, which is clamped to 56. labelW fits "RX" plus 6 pixels, and at least
        // 20.
        int fieldW = Math.max(44, Math.min(56, colW / 2));
        int labelW = Math.max(20, font.width("RX") + 6);
        int sliderW = 6; // Minimal gap
        int spacing = 4;
        String[] prefixes = new String[]{"RX", "RY", "RZ", "OX", "OY", "OZ", "SX", "SY", "SZ"};

        this.valueGridStartY = gridStartY;
        this.valueFieldH = fieldH;
        this.valueFieldW = fieldW;
        this.valueLabelW = labelW;
        this.valueSpacing = spacing;

        // Row i sits at gridStartY + i * (fieldH + 4). With fieldH 14 that is 18 pixels per row,
        // the same as the inspector row step, so the nine rows match the row counter's jump of 9.
        for (int i = 0; i < 9; i++) {
            int y = gridStartY + i * (fieldH + spacing);

            // Create field if needed
            if (valueBoxes[i] == null) {
                valueBoxes[i] = new EditBox(font, rightX + labelW + spacing, y, fieldW, fieldH, Component.literal(prefixes[i]));
                // Six characters fit every formatted value: "-360.0" for rotations, "-5.000" for
                // offsets and "10.000" for scale.
                valueBoxes[i].setMaxLength(6);
                final int idx = i;
                valueBoxes[i].setResponder(txt -> onValueBoxChanged(idx));
                this.addRenderableWidget(valueBoxes[i]);
            } else {
                valueBoxes[i].setX(rightX + labelW + spacing);
                valueBoxes[i].setY(y);
                valueBoxes[i].setWidth(fieldW);
                valueBoxes[i].setHeight(fieldH);
                this.addRenderableWidget(valueBoxes[i]);
            }


            // Fast slider: fill remaining width exactly to the right border with small margin
            int sx = rightX + labelW + spacing + fieldW + spacing;
            int sy = y; // Align with value box top (cleaner)
            int sw = Math.max(24, (this.width - margin) - sx);
            int sh = fieldH; // Match box height to avoid overlap

            sliderRects[i] = new int[]{sx, sy, sw, sh};
        }

        row += 9; // 9 rows for compact slider layout (matches applyValue indices 0-8)

        partPivotLogicalStart = py + row * (controlsH + controlsPad) - editorLayout.inspector.y();
        // The target is the selected part, or else the part the pending pick came from. The pivot
        // falls back in this order: picked vertex, part bounds center, the part's first vertex,
        // whole-model bounds center, then the origin.
        this.setPivotButton = this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("Set Pivot"), b -> {
            if (model == null) return;
            // Prefer currently selected part, otherwise fall back to pending pivot's part name
            String targetPart = (selectedPart != null && !selectedPart.isEmpty()) ? selectedPart : pendingPivotPart;
            if (targetPart == null || targetPart.isEmpty()) return;

            float pxv, pyv, pzv;
            if (pendingPivot != null && pendingPivot.length >= 3) {
                pxv = pendingPivot[0];
                pyv = pendingPivot[1];
                pzv = pendingPivot[2];
            } else {
                // Fallback to part bounds center (use convenience accessor)
                OBJModel.Bounds pb = model.getPartBounds(targetPart);
                if (pb != null && pb.isValid()) {
                    pxv = (pb.minX + pb.maxX) * 0.5f;
                    pyv = (pb.minY + pb.maxY) * 0.5f;
                    pzv = (pb.minZ + pb.maxZ) * 0.5f;
                } else {
                    // Try using a vertex list from the model
                    List<float[]> vs = model.getVerticesForPart(targetPart);
                    if (vs != null && !vs.isEmpty()) {
                        pxv = vs.get(0)[0];
                        pyv = vs.get(0)[1];
                        pzv = vs.get(0)[2];
                    } else {
                        // Ultimate fallback: use overall model center so we always pick an in-bounds pivot
                        OBJModel.Bounds ob = model.getOverallBounds();
                        if (ob != null && ob.isValid()) {
                            pxv = (ob.minX + ob.maxX) * 0.5f;
                            pyv = (ob.minY + ob.maxY) * 0.5f;
                            pzv = (ob.minZ + ob.maxZ) * 0.5f;
                        } else {
                            pxv = pyv = pzv = 0f;
                        }
                    }
                }
            }

            // Sets the pivot on the live model, then stores and saves it in the unified config
            // when a model path is known. Afterwards the target part stays selected and the
            // pending pick is cleared.
            model.setPartPivot(targetPart, pxv, pyv, pzv);
            session.markDirty();
            // Persist pivot in unified config so sliders/editors that read the config pick it up
            try {
                if (modelPath != null && !modelPath.isEmpty()) {
                    UnifiedConfigManager.setPivotForPart(modelPath, targetPart, pxv, pyv, pzv);
                    UnifiedConfigManager.save();
                }
            } catch (Throwable ignored) {
            }
            // Keep selection and clear pending
            selectedPart = targetPart;
            if (partList != null) partList.selectByName(selectedPart);
            pendingPivot = null;
            pendingPivotPart = null;

        }, 0xFF6FE7FF));

        // Pivot tools
        this.toggleVerticesButton = this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal(verticesOnly ? "Pivot Mode: On" : "Pivot Mode: Off"), b -> {
            verticesOnly = !verticesOnly;
            if (!verticesOnly) {
                pendingPivot = null;
                pendingPivotPart = null;
            }
            // update button message (safe via stored reference)
            try {
                toggleVerticesButton.setMessage(Component.literal(verticesOnly ? "Pivot Mode: On" : "Pivot Mode: Off"));
            } catch (Throwable ignored) {
            }
        }, 0xFF6FE7FF));

        // Blockground toggle
        this.blockgroundButton = this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal(showBlockground ? "Blockground: On" : "Blockground: Off"), b -> {
            showBlockground = !showBlockground;
            try {
                blockgroundButton.setMessage(Component.literal(showBlockground ? "Blockground: On" : "Blockground: Off"));
            } catch (Throwable ignored) {
            }
        }, 0xFF6FE7FF));

        // ── ANIMATION TYPE SELECTOR ───────────────────────────────────────────
        partToolsLogicalStart = py + row * (controlsH + controlsPad) - editorLayout.inspector.y();
        this.animTypeButton = this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal(getAnimTypeLabel()), b -> {
            cycleAnimationType();
            try {
                animTypeButton.setMessage(Component.literal(getAnimTypeLabel()));
            } catch (Throwable e) {
            }
        }, 0xFF6FE7FF));

        // ── BONE ANIMATOR LINK ───────────────────────────────────────────────────────
        this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("Bone Animator"), b -> {
            minecraft.setScreen(new BoneAnimatorScreen(this, model, modelPath));
        }, 0xFF6FE7FF));

        // ── INFLOW PARSER EDITOR ─────────────────────────────────────────────────────
        this.addRenderableWidget(new VrrwButton(rightX, py + row++ * (controlsH + controlsPad), colW, controlsH, Component.literal("INFLOW"), b -> {
            minecraft.setScreen(new InflowEditorScreen(this, model, modelPath));
        }, 0xFF6FE7FF));
        // Stored relative to the inspector top, like the other logical positions.
        this.valueGridLogicalY = valueGridStartY - editorLayout.inspector.y();
        // Must run after every inspector widget is added and before the tabs are, because it takes
        // each child widget whose x lies in the inspector column.
        registerInspectorWidgets();
        addInspectorNavigation();

        // The toolbar buttons below are laid out by nextToolbarRect, which wraps them into extra
        // rows on narrow screens.
        beginToolbarFlow();
        // ── TIMELINE CONTROLS ──────────────────────────────────────────────────────
        int pbBtnW = this.width < 420 ? 24 : 28;
        int pbBtnH = 18;
        AnimatorLayout.Rect tr = nextToolbarRect(pbBtnW);
        this.playButton = this.addRenderableWidget(new VrrwButton(tr.x(), tr.y(), tr.width(), pbBtnH, Component.literal(playing ? "||" : ">"), b -> togglePlay(), 0xFF6FE7FF));
        tr = nextToolbarRect(pbBtnW);
        // Rewinds to frame 0 and stops playback, then copies the session's play state back and
        // updates the label.
        this.addRenderableWidget(new VrrwButton(tr.x(), tr.y(), tr.width(), pbBtnH, Component.literal("|<"), b -> {
            seekFrame(0); // Force start at frame 0 for keyframes
            session.setPlaying(false, System.nanoTime());
            playing = session.playing();
            updatePlayButton();
        }, 0xFF6FE7FF));
        tr = nextToolbarRect(pbBtnW);
        // Steps one frame from the current timeline frame, and seekFrame stops at 0 at the lower
        // end. The ">|" button jumps to getTotalFramesForPreview minus one.
        this.addRenderableWidget(new VrrwButton(tr.x(), tr.y(), tr.width(), pbBtnH, Component.literal("<"), b -> seekFrame(timelineFrame() - 1), 0xFF6FE7FF));
        tr = nextToolbarRect(pbBtnW);
        this.addRenderableWidget(new VrrwButton(tr.x(), tr.y(), tr.width(), pbBtnH, Component.literal(">"), b -> seekFrame(timelineFrame() + 1), 0xFF6FE7FF));
        tr = nextToolbarRect(pbBtnW);
        this.addRenderableWidget(new VrrwButton(tr.x(), tr.y(), tr.width(), pbBtnH, Component.literal(">|"), b -> seekFrame(Math.max(0, getTotalFramesForPreview() - 1)), 0xFF6FE7FF));
        // Reset Pose button (two-step confirm to avoid accidental resets)
        tr = nextToolbarRect(this.width < 420 ? 42 : 50);
        // The first click only arms a 3-second confirmation; see resetCurrentActivity.
        this.resetButton = this.addRenderableWidget(new VrrwButton(tr.x(), tr.y(), tr.width(), pbBtnH, Component.literal("Reset"), b -> resetCurrentActivity(), 0xFF6FE7FF));


        // ── FILE + UTILITY BUTTONS (Bottom Panel) ───────────────────────────────
        int fileBtnW = this.width < 420 ? 44 : 56;
        int fileBtnH = 18;
        tr = nextToolbarRect(fileBtnW);
        // Commits the current editor state to the preview config and, in BLOCK mode, to the
        // targeted block entity.
        this.addRenderableWidget(new VrrwButton(tr.x(), tr.y(), tr.width(), fileBtnH, Component.literal("Apply"), b -> applyToPreviewForMain(), 0xFF6FE7FF));
        tr = nextToolbarRect(fileBtnW);
        // Commits the values into the preview config first, so the save dialog sees the current
        // data.
        this.addRenderableWidget(new VrrwButton(tr.x(), tr.y(), tr.width(), fileBtnH, Component.literal("Save"), b -> {
            applyToPreviewForMain();
            this.minecraft.setScreen(new AnimationSetScreen(this, AnimationSetScreen.Mode.SAVE));
        }, 0xFF6FE7FF));
        tr = nextToolbarRect(fileBtnW);
        this.addRenderableWidget(new VrrwButton(tr.x(), tr.y(), tr.width(), fileBtnH, Component.literal("Import"), b -> {
            this.minecraft.setScreen(new LoaderCageLoadScreen(this));
        }, 0xFF6FE7FF));
        tr = nextToolbarRect(fileBtnW);
        this.addRenderableWidget(new VrrwButton(tr.x(), tr.y(), tr.width(), fileBtnH, Component.literal("Export"), b -> doExportSnapshot(), 0xFF6FE7FF));
        tr = nextToolbarRect(fileBtnW);
        this.addRenderableWidget(new VrrwButton(tr.x(), tr.y(), tr.width(), fileBtnH, Component.literal("Load"), b -> this.minecraft.setScreen(new AnimationSetScreen(this, AnimationSetScreen.Mode.LOAD)), 0xFF6FE7FF));
        tr = nextToolbarRect(fileBtnW);
        this.backButton = this.addRenderableWidget(new VrrwButton(tr.x(), tr.y(), tr.width(), fileBtnH, Component.literal("Back"), b -> this.finishAndReturn(), 0xFF6FE7FF));


        // Ensure item display transform is loaded only once when entering ITEM mode
        try {
            // The flag is set before the lookup, so a resize cannot load the saved transform over
            // edits. Only a new model load clears it.
            if (!itemDisplayTransformLoaded) {
                var mode = EditorModeManager.get();
                if (mode == EditorModeManager.Mode.ITEM && model != null) {
                    itemDisplayTransformLoaded = true;
                    var t = ItemDisplayConfigManager.get(modelPath, displayContext);
                    if (t != null) {
                        model.setRotation(t.rotationX, t.rotationY, t.rotationZ);
                        model.setOffset(t.offsetX, t.offsetY, t.offsetZ);
                        captureAnimationSetModelTransform();
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Initialize animation state
        session.setActivity(getEffectiveActivity());

        // Apply the editor-owned animation type.
        CombinedAnimationRenderer.setMode(switch (animationType) {
            case KEYFRAME -> CombinedAnimationRenderer.AnimationMode.KEYFRAME_ONLY;
            case BONE -> CombinedAnimationRenderer.AnimationMode.BONE_ONLY;
            case BOTH -> CombinedAnimationRenderer.AnimationMode.COMBINED;
        });

        playing = session.playing();

        // The buffer's frame cursor follows the part edit frame, which may differ from the
        // timeline frame when part tracks have their own frame count.
        OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(partEditFrame());
        try {
            OBJEntityManager.GUI_BUFFER.ensureActivity(getEffectiveActivity());
        } catch (Throwable ignored) {
        }
        // Viewport buttons are added after inspector registration, and registerTooltips comes last
        // because it matches every child by its label.
        addViewportButtons();
        layoutInspectorWidgets();
        registerTooltips(); // Register hover tooltips for touch-friendly controls
    }

    private void beginToolbarFlow() {
        // Row height 18 matches the toolbar button height, and rows are stacked 20 pixels apart.
        this.toolbarCursorX = editorLayout.toolbar.x();
        this.toolbarCursorY = editorLayout.toolbar.y();
        this.toolbarRowHeight = 18;
    }

    private AnimatorLayout.Rect nextToolbarRect(int preferredWidth) {
        // Buttons flow left to right with a 2-pixel gap and wrap to a new row when the next width
        // would pass the right edge, unless the cursor is already at the row start. The width is
        // then cut to the space left but kept at 20 or more. With x 10, right 200, cursor 180 and
        // width 28, the button wraps to x 10.
        int w = Math.max(20, preferredWidth);
        int right = editorLayout.toolbar.right();
        if (toolbarCursorX + w > right && toolbarCursorX > editorLayout.toolbar.x()) {
            toolbarCursorX = editorLayout.toolbar.x();
            toolbarCursorY += toolbarRowHeight + 2;
        }
        int available = Math.max(20, right - toolbarCursorX);
        w = Math.min(w, available);
        AnimatorLayout.Rect result = new AnimatorLayout.Rect(toolbarCursorX, toolbarCursorY, w, toolbarRowHeight);
        toolbarCursorX += w + 2;
        return result;
    }

    private void addViewportButtons() {
        // Five small buttons across the top-left of the viewport, each (pw - 12) / 5 wide held
        // between 18 and 28 pixels; pw 200 gives 37, clamped to 28. The last button is added only
        // if it fits inside the preview.
        int x = px + 4;
        int y = py + 4;
        int h = 15;
        int w = Math.max(18, Math.min(28, (pw - 12) / 5));
        this.addRenderableWidget(new VrrwButton(x, y, w, h, Component.literal("Fit"), b -> frameAll(), 0xFF6FE7FF));
        x += w + 2;
        this.addRenderableWidget(new VrrwButton(x, y, w, h, Component.literal("Fr"), b -> setCamera(0f, 0f), 0xFF6FE7FF));
        x += w + 2;
        this.addRenderableWidget(new VrrwButton(x, y, w, h, Component.literal("Si"), b -> setCamera(90f, 0f), 0xFF6FE7FF));
        x += w + 2;
        // Top uses -89 instead of -90, which matches the pitch clamp used while orbiting.
        this.addRenderableWidget(new VrrwButton(x, y, w, h, Component.literal("Top"), b -> setCamera(0f, -89f), 0xFF6FE7FF));
        x += w + 2;
        if (x + w <= px + pw - 2) {
            this.addRenderableWidget(new VrrwButton(x, y, w, h, Component.literal("R"), b -> resetCamera(), 0xFF6FE7FF));
        }
    }

    private void frameAll() {
        // Resets zoom, pan and part focus but keeps the camera angles and wheel rotation;
        // resetCamera clears those as well.
        previewZoom = 1f;
        panOffsetX = panOffsetY = 0f;
        focusOffsetX = focusOffsetY = focusOffsetZ = 0f;
        session.markDirty();
    }

    private void setCamera(float yaw, float pitch) {
        viewYaw = yaw;
        viewPitch = pitch;
        session.markDirty();
    }

    private void resetCamera() {
        frameAll();
        modelRotationX = modelRotationY = 0f;
        viewYaw = viewPitch = 0f;
    }

    private void registerInspectorWidgets() {
        // Collects each child AbstractWidget whose x lies in the inspector column, except
        // navigation tabs, and records its init-time y relative to the inspector top and whether
        // it is visible. Those positions later decide each widget's section, and the packing is
        // rebuilt.
        inspectorWidgets.clear();
        inspectorLogicalY.clear();
        inspectorDesiredVisible.clear();
        inspectorPackedY.clear();
        inspectorSectionStarts.clear();
        inspectorContentHeight = 0;
        for (GuiEventListener child : this.children()) {
            if (!(child instanceof AbstractWidget widget)) continue;
            if (inspectorNavigationWidgets.contains(widget)) continue;
            if (widget.getX() < editorLayout.inspector.x() || widget.getX() >= editorLayout.inspector.right())
                continue;
            int logicalY = widget.getY() - editorLayout.inspector.y();
            inspectorWidgets.add(widget);
            inspectorLogicalY.put(widget, logicalY);
            inspectorDesiredVisible.put(widget, widget.visible);
        }
        inspectorLayoutDirty = true;
        rebuildInspectorPacking();
    }

    private String partInspectorSection(int logicalY) {
        // Checked from the last section backwards, so a widget belongs to the latest section that
        // starts at or above it. Anything above the animation start is in "mode".
        if (logicalY >= partToolsLogicalStart) return "tools";
        if (logicalY >= partPivotLogicalStart) return "pivot";
        if (logicalY >= partTransformLogicalStart) return "transform";
        if (logicalY >= partAnimationLogicalStart) return "animation";
        return "mode";
    }

    private void addInspectorNavigation() {
        // Adds one tab per section in PART_SECTION_ORDER, with one-letter labels when the
        // inspector is narrower than 170 pixels. The current section's tab is disabled.
        // registerTooltips matches these exact labels.
        var r = editorLayout.inspector;
        List<String> order = AnimatorControlInventory.PART_SECTION_ORDER;
        List<AnimatorLayout.Rect> tabs = AnimatorLayout.inspectorTabs(r, order.size());
        boolean compact = r.width() < 170;
        for (int index = 0; index < order.size(); index++) {
            String section = order.get(index);
            String label = compact ? switch (section) {
                case "mode" -> "M";
                case "animation" -> "A";
                case "transform" -> "X";
                case "pivot" -> "P";
                case "tools" -> "T";
                default -> "?";
            } : switch (section) {
                case "mode" -> "Mode";
                case "animation" -> "Anim";
                case "transform" -> "Xform";
                case "pivot" -> "Pivot";
                case "tools" -> "Tools";
                default -> section;
            };
            var tab = tabs.get(index);
            Button button = this.addRenderableWidget(new VrrwButton(
                    tab.x(), tab.y(), tab.width(), tab.height(), Component.literal(label),
                    ignored -> jumpToInspectorSection(section), 0xFF6FE7FF));
            button.active = !section.equals(currentInspectorSection);
            inspectorNavigationButtons.put(section, button);
            inspectorNavigationWidgets.add(button);
        }
    }

    private void jumpToInspectorSection(String section) {
        // Scrolls by the difference between the section's packed start and the current offset, so
        // the section header comes to the top. Every tab except the chosen one is then enabled.
        currentInspectorSection = section;
        rebuildInspectorPacking();
        Integer target = inspectorSectionStarts.get(section);
        if (target != null) inspectorScroll.scrollBy(target - inspectorScroll.offset());
        for (var entry : inspectorNavigationButtons.entrySet())
            entry.getValue().active = !entry.getKey().equals(section);
        layoutInspectorWidgets();
    }

    private void rebuildInspectorPacking() {
        // Returns early unless the packing is marked dirty or nothing has been packed yet. Each
        // widget becomes a Control with its list index, section, logical y, height and wanted
        // visibility. The index-keyed result is mapped back to widgets, skipping out-of-range
        // indices, and the scroll model is given the new content height.
        if (!inspectorLayoutDirty && !inspectorPackedY.isEmpty()) return;
        List<InspectorSectionLayout.Control> controls = new ArrayList<>(inspectorWidgets.size());
        for (int index = 0; index < inspectorWidgets.size(); index++) {
            AbstractWidget widget = inspectorWidgets.get(index);
            int logicalY = inspectorLogicalY.getOrDefault(widget, index);
            controls.add(new InspectorSectionLayout.Control(
                    index, partInspectorSection(logicalY), logicalY, widget.getHeight(),
                    inspectorDesiredVisible.getOrDefault(widget, true)));
        }

        // Pack every visible inspector control into its section, below a section header.
        InspectorSectionLayout.Result packed = InspectorSectionLayout.pack(
                AnimatorControlInventory.PART_SECTION_ORDER,
                controls,
                INSPECTOR_HEADER_HEIGHT,
                4,
                7);
        inspectorPackedY.clear();
        for (var placement : packed.controlY().entrySet()) {
            if (placement.getKey() >= 0 && placement.getKey() < inspectorWidgets.size())
                inspectorPackedY.put(inspectorWidgets.get(placement.getKey()), placement.getValue());
        }
        inspectorSectionStarts.clear();
        inspectorSectionStarts.putAll(packed.sectionY());
        inspectorContentHeight = packed.contentHeight();
        inspectorScroll.configure(inspectorViewportHeight(), inspectorContentHeight);
        inspectorLayoutDirty = false;
    }

    private void layoutInspectorWidgets() {
        // Places each packed widget at content top plus packed y minus the scroll offset, and
        // shows it only if it fits fully between the content top and the inspector bottom. With
        // top 40, packed y 100 and offset 80, a widget lands at y 60. Widgets with no packed y or
        // not meant to be shown stay hidden.
        if (editorLayout == null) return;
        rebuildInspectorPacking();
        inspectorScroll.configure(inspectorViewportHeight(), inspectorContentHeight);
        int top = inspectorContentTop();
        int bottom = editorLayout.inspector.bottom();
        int offset = inspectorScroll.offset();
        for (var widget : inspectorWidgets) {
            Integer logical = inspectorPackedY.get(widget);
            boolean desired = inspectorDesiredVisible.getOrDefault(widget, true);
            if (logical == null || !desired) {
                widget.visible = false;
                continue;
            }
            int y = top + logical - offset;
            widget.setY(y);
            widget.visible = desired && y >= top && y + widget.getHeight() <= bottom;
        }
        // Copies the scrolled positions back into the value-grid top and each slider's y, so
        // custom drawing and hit tests follow the scroll.
        if (valueBoxes[0] != null) valueGridStartY = valueBoxes[0].getY();
        for (int i = 0; i < sliderRects.length; i++) {
            if (valueBoxes[i] != null) sliderRects[i][1] = valueBoxes[i].getY();
        }
    }

    private void renderInspectorChrome(GuiGraphics gg) {
        // Draws the panel backdrop, a rule under the tabs and one header per section at its
        // scrolled position. Headers fully above the content area or below the panel are skipped,
        // and the scrollbar is drawn only when inspectorScroll reports it can scroll.
        var r = editorLayout.inspector;
        gg.fill(r.x() - 1, r.y() - 1, r.right() + 1, r.bottom() + 1, 0x66000000);
        gg.fill(r.x(), inspectorContentTop() - 2, r.right(), inspectorContentTop() - 1, 0xFF447788);
        int offset = inspectorScroll.offset();
        for (var entry : inspectorSectionStarts.entrySet()) {
            int y = inspectorContentTop() + entry.getValue() - offset;
            if (y + INSPECTOR_HEADER_HEIGHT <= inspectorContentTop() || y >= r.bottom()) continue;
            String label = switch (entry.getKey()) {
                case "mode" -> "MODE / GLOBAL";
                case "animation" -> "KEYFRAMES / SOUND / PRESETS";
                case "transform" -> "PART TRANSFORM";
                case "pivot" -> "PIVOT / VIEW HELPERS";
                case "tools" -> "BONE ANIMATOR / INFLOW";
                default -> entry.getKey().toUpperCase(Locale.ROOT);
            };
            gg.drawString(font, label, r.x() + 3, y + 2, 0xFF66DDEE, false);
        }
        if (!inspectorScroll.canScroll()) return;
        int trackX = r.right() - 4;
        int trackY = inspectorContentTop();
        int trackH = inspectorViewportHeight();
        int thumbH = inspectorScroll.thumbHeight(trackH);
        int thumbY = inspectorScroll.thumbY(trackY, trackH);
        gg.fill(trackX, trackY, r.right(), r.bottom(), 0x66000000);
        gg.fill(trackX, thumbY, r.right(), thumbY + thumbH, 0xFF66BBDD);
    }

    private int inspectorContentTop() {
        // Scrolled content starts below the tab strip, so tab buttons never scroll.
        return editorLayout.inspector.y() + INSPECTOR_NAV_HEIGHT;
    }

    private int inspectorViewportHeight() {
        // Never below 1, even for a very short panel.
        return Math.max(1, editorLayout.inspector.height() - INSPECTOR_NAV_HEIGHT);
    }

    private void setBoxText(EditBox box, String value) {
        // Skips null boxes and unchanged text, so a box is not rewritten every frame. The finally
        // block clears the flag even if setValue throws, and while the flag is set the responder
        // does not turn the change into a keyframe write.
        if (box == null || value.equals(box.getValue())) return;
        syncingWidgets = true;
        try {
            box.setValue(value);
        } finally {
            syncingWidgets = false;
        }
    }

    private void renderLiveInset(GuiGraphics gg, float partialTicks) {
        // Re-renders the model into the cached target only when beginRefresh asks for it, given
        // the inset size, play state and session revision; otherwise the previous image is drawn
        // again. The model is scaled so its X-Z diagonal fills 72% of the width and its Y-Z
        // diagonal 68% of the height, never below 2, and seen at a fixed tilt and turn.
        if (model == null || editorLayout == null) return;
        var r = editorLayout.liveInset();
        gg.fill(r.x() - 2, r.y() - 2, r.right() + 2, r.bottom() + 2, 0xFF66BBDD);
        boolean refresh = livePreviewTarget.beginRefresh(
                gg, r.width(), r.height(), session.playing(), session.revision());
        if (refresh) {
            EditorAnimationEvaluator.Evaluation preview = evaluatePreview();
            animationEvaluator.applyPartPose(
                    OBJEntityManager.GUI_BUFFER, model, preview, animationSetModelTransform);
            var pose = gg.pose();
            pose.pushPose();
            try {
                OBJModel.Bounds b = model.getOverallBounds();
                float spanX = b != null && b.isValid() ? Math.max(0.001f, b.maxX - b.minX) : 1f;
                float spanY = b != null && b.isValid() ? Math.max(0.001f, b.maxY - b.minY) : 1f;
                float spanZ = b != null && b.isValid() ? Math.max(0.001f, b.maxZ - b.minZ) : 1f;
                // For a 100 by 80 inset and a 1 by 2 by 1 model, fit is min(72 / 1.414, 54.4 /
                // 2.236) = min(50.9, 24.3) = 24.3.
                float fit = Math.max(2f, Math.min(
                        (r.width() * 0.72f) / (float) Math.hypot(spanX, spanZ),
                        (r.height() * 0.68f) / (float) Math.hypot(spanY, spanZ)));
                float cx = b != null && b.isValid() ? (b.minX + b.maxX) * 0.5f : 0f;
                float cy = b != null && b.isValid() ? (b.minY + b.maxY) * 0.5f : 0f;
                float cz = b != null && b.isValid() ? (b.minZ + b.maxZ) * 0.5f : 0f;
                pose.translate(r.width() * 0.5f, r.height() * 0.55f, 700f);
                // The negative Y scale turns model Y upward in GUI space, where y grows downward.
                pose.scale(fit, -fit, fit);
                pose.mulPose(Axis.XP.rotationDegrees(-12f));
                pose.mulPose(Axis.YP.rotationDegrees(28f));
                // Same import mirroring as the main preview and projectVertexToPreview, applied
                // after centring.
                if (modelPath != null && modelPath.startsWith("objanim:import/")) pose.scale(-1f, -1f, -1f);
                // Centering comes last in the pose, so the fixed rotations turn the model around
                // its bounds center.
                pose.translate(-cx, -cy, -cz);
                RenderSystem.enableDepthTest();
                MultiBufferSource.BufferSource buffers = gg.bufferSource();
                // A bone pose from the evaluator makes the model draw with runtime bone
                // transforms; otherwise the part pose applied above is drawn.
                if (preview.bonePose() != null) {
                    model.renderWithRuntimePose(pose, buffers, LightTexture.FULL_BRIGHT,
                            OverlayTexture.NO_OVERLAY, null, preview.bonePose());
                } else {
                    model.render(pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                }
                buffers.endBatch();
            } catch (Throwable e) {
                LOGGER.fine("Failed to render live inset: " + e.getMessage());
            } finally {
                // The finally block always pops the pose and ends the refresh, so a failed draw
                // cannot leave the target bound or the pose stack unbalanced.
                pose.popPose();
                livePreviewTarget.endRefresh(gg);
                this.insetFrame = timelineFrame();
            }
        }
        livePreviewTarget.draw(gg, r);
        gg.drawString(this.font, getEffectiveActivity() + " #" + insetFrame, r.x() + 3, r.bottom() - this.font.lineHeight - 2, 0xFFFFFFFF, true);
    }

    private boolean overInspectorScrollbar(double mouseX, double mouseY) {
        // The hit strip is the rightmost 7 pixels of the scrolled area, a little wider than the
        // 4-pixel track drawn there.
        var r = editorLayout.inspector;
        return inspectorScroll.canScroll()
                && mouseX >= r.right() - 7 && mouseX < r.right()
                && mouseY >= inspectorContentTop() && mouseY < r.bottom();
    }

    private void updateInspectorScrollbar(double mouseY) {
        // Moves the scroll so the thumb follows the mouse y, then relays out the widgets right
        // away so the drag updates at once.
        var r = editorLayout.inspector;
        int trackY = inspectorContentTop();
        int trackH = inspectorViewportHeight();
        inspectorScroll.setFromThumb(mouseY, trackY, trackH, inspectorScroll.thumbHeight(trackH));
        layoutInspectorWidgets();
    }

    private boolean isValueRowVisible(int index) {
        // A row counts only when its box exists, is visible and lies fully inside the scrolled
        // content area. Drawing, tooltips, clicks and Ctrl-scroll all skip rows that fail, so a
        // hidden row cannot be dragged.
        if (index < 0 || index >= valueBoxes.length) return false;
        EditBox box = valueBoxes[index];
        return box != null && box.visible
                && box.getY() >= inspectorContentTop()
                && box.getY() + box.getHeight() <= editorLayout.inspector.bottom();
    }

    private boolean previewsParts() {
        // KEYFRAME and BOTH preview part keyframes; BONE and BOTH preview bones.
        return animationType != AnimationType.BONE;
    }

    private boolean previewsBones() {
        return animationType != AnimationType.KEYFRAME;
    }

    private EditorAnimationEvaluator.TimelineProfile timelineProfile() {
        return animationEvaluator.profile(OBJEntityManager.GUI_BUFFER, getEffectiveActivity(),
                modelPath, previewsParts(), previewsBones());
    }

    private int timelineFrame() {
        // With authored frames, the frame at the session time is bounded to that count by
        // EditorPlayheadPolicy. With none, the time is mapped through the profile's fps and mode
        // with a zero frame count.
        EditorAnimationEvaluator.TimelineProfile profile = timelineProfile();
        if (profile.totalFrames() > 0) {
            return EditorPlayheadPolicy.boundedFrame(
                    profile.frameAt(session.seconds()), profile.totalFrames());
        }
        return EditorPlayheadPolicy.mappedFrame(
                session.seconds(), profile.fps(), 0, profile.mode());
    }

    private int partEditFrame() {
        // Edits land on this frame. Its profile looks at part keyframes only, with bones off. It
        // prefers the part track's own frame count, then the combined timeline frame, then a plain
        // time-to-frame mapping at the part fps. Every path that sets the buffer's frame cursor
        // uses this value.
        EditorAnimationEvaluator.TimelineProfile profile = animationEvaluator.profile(
                OBJEntityManager.GUI_BUFFER, getEffectiveActivity(), modelPath, true, false);
        if (profile.partFrames() > 0) {
            return EditorPlayheadPolicy.boundedFrame(
                    profile.partFrameAt(session.seconds()), profile.partFrames());
        }
        if (profile.totalFrames() > 0) return timelineFrame();
        return EditorPlayheadPolicy.mappedFrame(
                session.seconds(), profile.partFps(), 0, profile.partMode());
    }

    private EditorAnimationEvaluator.Evaluation evaluatePreview() {
        // The pose drawn by both the main preview and the inset, at the session time and with the
        // animation type's part and bone switches.
        return animationEvaluator.evaluate(OBJEntityManager.GUI_BUFFER, getEffectiveActivity(), modelPath, session.seconds(),
                previewsParts(), previewsBones());
    }

    private void markAnimationDirty() {
        // Both steps are needed: the evaluator must drop part data built from the old keyframes,
        // and the session must be marked dirty for the views that watch it.
        animationEvaluator.invalidatePartData();
        session.markDirty();
    }

    private static void syncPartFrameNumbers(String activity, String part, List<Keyframe> frames) {
        // Recomputes the buffer's frame-number list for one part track from its keyframes. Blank
        // activity or part names are ignored. Every edit to a part track calls this afterwards.
        if (activity == null || activity.isBlank() || part == null || part.isBlank()) return;
        OBJEntityManager.GUI_BUFFER.setFrameNumbersForPart(
                activity, part, SparseKeyframeTrack.frameNumbers(frames));
    }

    private static void rebuildPartFrameNumbers() {
        // Clears and rebuilds the frame numbers for every activity and part, after whole tracks
        // are replaced, restored or emptied.
        OBJEntityManager.GUI_BUFFER.clearAllPartFrameNumbers();
        OBJEntityManager.GUI_BUFFER.getAllPartAnimations().forEach((activity, parts) -> {
            if (parts == null) return;
            parts.forEach((part, frames) -> syncPartFrameNumbers(activity, part, frames));
        });
    }

    private void previewOrApplyPartPreset() {
        // The first click arms a confirmation instead of applying when the activity already has
        // part data or a global, metadata or bone conflict, and the button then reads "Confirm
        // Replace". A second click with the same preset, activity, part selection and session
        // revision commits. Previews that are not ready cancel the confirmation and report why.
        String activity = getEffectiveActivity();
        List<String> selected = selectedPart == null || selectedPart.isBlank()
                ? List.of() : List.of(selectedPart);
        Collection<String> available = model == null ? List.of() : model.getParts();
        Map<String, List<Keyframe>> existing = OBJEntityManager.GUI_BUFFER.getAllPartAnimations()
                .getOrDefault(activity, Map.of());
        PresetReplaceConfirmation.Request request = PresetReplaceConfirmation.Request.of(
                selectedPresetId, activity, selected, session.revision());
        // Short-circuit evaluation means consumeIfExact runs only when isArmedFor matches. A
        // different revision, part or preset makes the request differ, so the click is treated as
        // a first click.
        boolean confirmed = presetReplaceConfirmation.isArmedFor(request)
                && presetReplaceConfirmation.consumeIfExact(request);
        if (!confirmed && presetApplyButton != null) {
            presetApplyButton.setMessage(Component.literal("Preview / Apply"));
        }
        AnimationPresetLibrary.PreviewApplyResult<Map<String, List<Keyframe>>> preview = AnimationPresetLibrary.previewApplyParts(
                selectedPresetId, available, selected, activity, existing, confirmed);
        boolean crossDomainConflict = hasGlobalOrBonePresetConflict(activity);
        if (!confirmed && (preview.status() == AnimationPresetLibrary.ApplyStatus.REPLACE_REQUIRED || crossDomainConflict)) {
            // When a replace is needed, the preview is re-run in forced mode only to check that it
            // could apply, before the confirmation is armed.
            if (!preview.ready()) {
                preview = AnimationPresetLibrary.previewApplyParts(
                        selectedPresetId, available, selected, activity, existing, true);
            }
            if (!preview.ready()) {
                cancelPresetReplacement();
                showPresetStatus("Preset not applied: " + preview.message() + " " + presetRoleSummary(preview), 0xFFFF6666);
                return;
            }
            presetReplaceConfirmation.arm(request);
            presetApplyButton.setMessage(Component.literal("Confirm Replace"));
            showPresetStatus("Replace? Existing activity data is unchanged. Click again to confirm. "
                    + presetRoleSummary(preview), 0xFFFFCC66);
            return;
        }
        if (!preview.ready()) {
            cancelPresetReplacement();
            showPresetStatus("Preset not applied: " + preview.message() + " " + presetRoleSummary(preview), 0xFFFF6666);
            return;
        }
        commitPartPreset(preview);
    }

    private boolean hasGlobalOrBonePresetConflict(String activity) {
        // True if the activity already has a non-empty global keyframe list, any animation
        // metadata, or a bone animation for this model with at least one non-empty keyframe list.
        // Existing part tracks are passed to previewApplyParts separately.
        if (activity == null || activity.isBlank()) return false;
        List<Keyframe> global = OBJEntityManager.GUI_BUFFER.getAnimations().get(activity);
        if (global != null && !global.isEmpty()) return true;
        if (OBJEntityManager.GUI_BUFFER.getAnimationMetadata(activity) != null) return true;
        BoneAnimationManager.ModelRigSnapshot snapshot = BoneAnimationManager.getInstance().getModelSnapshot(modelPath);
        BoneAnimationData bone = snapshot == null ? null : snapshot.animation(activity);
        if (bone == null || bone.getAllKeyframes() == null) return false;
        for (List<BoneKeyframe> frames : bone.getAllKeyframes().values()) {
            if (frames != null && !frames.isEmpty()) return true;
        }
        return false;
    }

    private void commitPartPreset(AnimationPresetLibrary.PreviewApplyResult<Map<String, List<Keyframe>>> preview) {
        // Deep-copies the previous part tracks and copies the metadata before overwriting, since
        // the buffer maps are changed in place. The draft is copied too, then frame numbers are
        // rebuilt and the playhead rewound. The undo token captures the revision after all of
        // this, and canRestore later compares it with the current one.
        String activity = preview.targetActivity();
        Map<String, Map<String, List<Keyframe>>> all = OBJEntityManager.GUI_BUFFER.getAllPartAnimations();
        boolean hadTracks = all.containsKey(activity);
        Map<String, List<Keyframe>> previous = deepCopyPartTracks(all.get(activity));
        UnifiedModelConfig.AnimationData previousMetadata =
                OBJEntityManager.GUI_BUFFER.getAnimationMetadata(activity);
        if (previousMetadata != null) {
            previousMetadata = AnimationDocumentCodec.copyAnimationMetadata(previousMetadata, activity);
        }
        all.put(activity, deepCopyPartTracks(preview.draft()));
        OBJEntityManager.GUI_BUFFER.setAnimationMetadata(
                activity, preview.metadata().toOwnedAnimationData(activity));
        rebuildPartFrameNumbers();
        session.setActivity(activity);
        seekFrame(0);
        markAnimationDirty();
        lastPartPresetUndo = new PartPresetUndo(
                activity, hadTracks, previous, previousMetadata, PresetUndoRevisionGuard.capture(session.revision()));
        presetUndoButton.active = true;
        cancelPresetReplacement();
        showPresetStatus("Preset applied to editor draft only. " + presetRoleSummary(preview), 0xFF66FF99);
    }

    private void undoLastPartPreset() {
        // Restores only when PresetUndoRevisionGuard accepts the stored token against the current
        // revision; otherwise the record is dropped and the current state kept. An activity with
        // no part map before the preset is restored by removing it, and missing metadata by
        // removing its entry. Each record can be used only once.
        PartPresetUndo undo = lastPartPresetUndo;
        if (undo == null) {
            showPresetStatus("No preset change to restore", 0xFFFFCC66);
            return;
        }
        if (!PresetUndoRevisionGuard.canRestore(undo.revisionToken(), session.revision())) {
            lastPartPresetUndo = null;
            presetUndoButton.active = false;
            cancelPresetReplacement();
            showPresetStatus("Preset undo expired; manual edits were preserved", 0xFFFFCC66);
            return;
        }
        Map<String, Map<String, List<Keyframe>>> all = OBJEntityManager.GUI_BUFFER.getAllPartAnimations();
        if (undo.hadTracks()) all.put(undo.activity(), deepCopyPartTracks(undo.previousTracks()));
        else all.remove(undo.activity());
        if (undo.previousMetadata() == null) {
            OBJEntityManager.GUI_BUFFER.getAllAnimationMetadata().remove(undo.activity());
        } else {
            OBJEntityManager.GUI_BUFFER.setAnimationMetadata(undo.activity(), undo.previousMetadata());
        }
        rebuildPartFrameNumbers();
        session.setActivity(undo.activity());
        seekFrame(0);
        markAnimationDirty();
        lastPartPresetUndo = null;
        presetUndoButton.active = false;
        cancelPresetReplacement();
        showPresetStatus("Restored editor state from before the last preset", 0xFF66FF99);
    }

    private static Map<String, List<Keyframe>> deepCopyPartTracks(Map<String, ? extends List<? extends Keyframe>> source) {
        // Each copy gets the frame that SparseKeyframeTrack.frameOf returns for the keyframe at
        // its list index, so the copies keep their place on the timeline. Null parts or lists are
        // dropped, and part order is kept.
        Map<String, List<Keyframe>> copy = new LinkedHashMap<>();
        if (source == null) return copy;
        source.forEach((part, frames) -> {
            if (part == null || frames == null) return;
            List<Keyframe> owned = new ArrayList<>(frames.size());
            for (int index = 0; index < frames.size(); index++) {
                Keyframe frame = frames.get(index);
                owned.add(SparseKeyframeTrack.copy(frame, SparseKeyframeTrack.frameOf(frame, index)));
            }
            copy.put(part, owned);
        });
        return copy;
    }

    private String presetRoleSummary(AnimationPresetLibrary.PreviewApplyResult<?> preview) {
        // Reports how many BoneRoleResolver roles have a primary mapping out of all roles, the
        // lowercase names of the unmapped ones and any selected-part fallbacks. A missing preview
        // or role set gives "Roles: unavailable.".
        BoneRoleResolver.Resolution roles = preview == null ? null : preview.roles();
        if (roles == null) return "Roles: unavailable.";
        List<String> missing = Arrays.stream(BoneRoleResolver.Role.values())
                .filter(role -> !roles.primary().containsKey(role))
                .map(role -> role.name().toLowerCase(Locale.ROOT))
                .toList();
        String fallback = roles.selectedFallback().isEmpty()
                ? "" : "; selected fallback " + String.join(",", roles.selectedFallback());
        return "Mapped roles " + roles.primary().size() + "/" + BoneRoleResolver.Role.values().length
                + (missing.isEmpty() ? "" : "; missing " + String.join(",", missing)) + fallback + ".";
    }

    private void cancelPresetReplacement() {
        // Disarms the confirmation and restores the default button label.
        presetReplaceConfirmation.cancel();
        if (presetApplyButton != null) presetApplyButton.setMessage(Component.literal("Preview / Apply"));
    }

    private void showPresetStatus(String message, int color) {
        statusMessage = message == null ? "" : message;
        statusColor = color;
    }

    private void seekFrame(int requestedFrame) {
        // Clamps the request to 0 through 1,000,000 and converts it to seconds at the timeline
        // fps, dividing by at least 1. Frame 30 at 24 fps gives 1.25 s, and frame -1 gives 0. The
        // buffer cursor then follows partEditFrame.
        EditorAnimationEvaluator.TimelineProfile profile = timelineProfile();
        int target = Math.max(0, Math.min(1000000, requestedFrame));
        session.seekSeconds(target / Math.max(1.0d, profile.fps()));
        OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(partEditFrame());
    }

    /** Applies the authoritative timeline after the Bone Animator changes playback. */
    void acceptBonePlaybackState() {
        // Moves the session's activity into the field the current mode reads, so
        // getEffectiveActivity agrees with it, then refreshes the play state, the buffer cursor
        // and the play label.
        adoptEffectiveActivity(session.activity());
        playing = session.playing();
        OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(partEditFrame());
        updatePlayButton();
    }

    private void finishAndReturn() {
        // Playback stops first, so the parent sees a settled frame. The lease is released before
        // the commit, and applyToPreviewForMain still runs after that.
        if (finishingEditor) return;
        finishingEditor = true;

        // Stop playback and release the editor UI lease before returning.
        session.setPlaying(false, System.nanoTime());
        if (editorLeaseHeld) {
            editorLeaseHeld = false;
            EditorModeManager.exitUI();
        }

        // Commit every editor-owned value into the shared preview buffer before the parent reads it.
        applyToPreviewForMain();

        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }


    private void registerTooltips() {
        // Matches each button by its label at the time of the call. The "Block" branch excludes
        // "Blockground" so the platform toggle keeps its own tip, and value boxes are matched by
        // identity to their row index.
        tooltipHelper.clear();

        for (GuiEventListener child : this.children()) {
            if (child instanceof Button btn) {
                String msg = btn.getMessage().getString();
                String tip = switch (msg) {
                    case "Global SET" -> "Open global transform editor.\nSet position, rotation & scale for entire model.";
                    case "Save Pos" -> "Save current position/rotation.\nStores display transform for Item/Block mode.";
                    case "Keyframe +" -> "Add keyframe at current frame.\nCaptures current part transforms.";
                    case "Keyframe -" -> "Remove keyframe at current frame.\nDeletes selected part's keyframe.";
                    case "Sound" -> "Assign sound to current frame.\nPlays when animation reaches this frame.";
                    case "Behavior", "Steve Behavior" -> "Configure AI behaviors.\nSet activities, triggers & transitions.";
                    case "Set Pivot" -> "Set rotation pivot point.\nEnable Pivot Mode and click a vertex first.";
                    case "Save" -> "Save animation to file.\nExports all keyframes & settings.";
                    case "Import" -> "Import OBJ model from file.\nLoads external 3D model.";
                    case "Export" -> "Export animation snapshot.\nSaves current state to config folder.";
                    case "Load" -> "Load saved animation.\nRestores keyframes from file.";
                    case "Back" -> "Return to previous screen.\nChanges are kept in memory.";
                    case "Preview / Apply", "Confirm Replace" ->
                            "Preview the selected preset in the editor.\nExisting activity data requires a second confirmation.";
                    case "Undo Preset" ->
                            "Restore the state immediately before the last preset.\nManual edits are never rolled back.";
                    case "Mode", "M" -> "Jump to mode, activity and global controls.";
                    case "Anim", "A" -> "Jump to keyframes, sound, behavior and presets.";
                    case "Xform", "X" -> "Jump to part transform controls.";
                    case "Pivot", "P" -> "Jump to pivot and view-helper controls.";
                    case "Tools", "T" -> "Jump to Bone Animator and INFLOW tools.";
                    default -> msg.contains("Item")
                            ? "Switch to Item animation mode.\nEdit how items display in hand/ground."
                            : msg.contains("Block") && !msg.contains("Blockground")
                            ? "Switch to Block animation mode.\nEdit placed block animations."
                            : msg.contains("Entity")
                            ? "Switch to Entity animation mode.\nEdit mob/creature animations."
                            : msg.contains("Steve")
                            ? "Switch to Steve animation mode.\nEdit player model animations."
                            : msg.contains("Pivot Mode")
                            ? "Toggle pivot selection mode.\nWhen ON, click vertices to pick pivot point."
                            : msg.contains("Blockground")
                            ? "Toggle block platform.\nShow/hide ground blocks in preview."
                            : msg.contains("Reset")
                            ? "Reset current activity.\nClears all keyframes for this animation." : null;
                };
                if (tip != null) {
                    tooltipHelper.register(btn, tip);
                }
            } else if (child instanceof EditBox box) {
                // Check if it's one of our value boxes
                for (int i = 0; i < 9; i++) {
                    if (valueBoxes[i] == box) {
                        String[] tips = {"Rotation X: Tilt forward/backward.\nEnter degrees (-360 to 360).", "Rotation Y: Turn left/right.\nEnter degrees (-360 to 360).", "Rotation Z: Roll sideways.\nEnter degrees (-360 to 360).", "Offset X: Move left/right.\nEnter units (-10 to 10).", "Offset Y: Move up/down.\nEnter units (-10 to 10).", "Offset Z: Move forward/backward.\nEnter units (-10 to 10).", "Scale X: Width multiplier.\nEnter value (0.01 to 20).", "Scale Y: Height multiplier.\nEnter value (0.01 to 20).", "Scale Z: Depth multiplier.\nEnter value (0.01 to 20)."};
                        tooltipHelper.register(box, tips[i]);
                        break;
                    }
                }
            }
        }
    }

    // Entity under the crosshair, if any
    @SuppressWarnings("unused")
    private Entity getLookedAtEntity() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.hitResult instanceof EntityHitResult ehr) return ehr.getEntity();
        return null;
    }

    // Apply current GUI animations/props to preview and persist them
    private void applyToPreviewForMain() {
        // Pushes the model and activity into the session and GUI buffer, then writes the path,
        // activity and both keyframe maps into PreviewConfigManager. In ITEM mode it saves the
        // display transform. In BLOCK mode it saves the transform under the activity name without
        // any "@" suffix and updates a targeted AnimatedObjBlockEntity. Each stage swallows its
        // own errors.
        if (model == null) return;
        session.replaceAsset(modelPath);
        session.setActivity(getEffectiveActivity());
        // Update GUI ModelBuffer so preview uses latest model
        OBJEntityManager.GUI_BUFFER.setCurrentModel(model);
        // Persist to unified config via PreviewConfigManager
        try {
            var data = PreviewConfigManager.get();
            data.modelPath = modelPath;
            data.currentActivity = getEffectiveActivity();
            data.animations = OBJEntityManager.GUI_BUFFER.getAnimations();
            data.partAnimations = OBJEntityManager.GUI_BUFFER.getAllPartAnimations();
            PreviewConfigManager.set(data);
        } catch (Throwable ignored) {
        }
        // Save per-display transform for ITEM/BLOCK mode
        try {
            var mode = EditorModeManager.get();
            if (mode == EditorModeManager.Mode.ITEM && model != null) {
                ItemDisplayConfigManager.setFromModel(modelPath, displayContext, model);
            } else if (mode == EditorModeManager.Mode.BLOCK && model != null) {
                BlockDisplayConfigManager.setFromModel(modelPath, getEffectiveActivity().contains("@") ? getEffectiveActivity().split("@", 2)[0] : getEffectiveActivity(), model);
                // Apply to currently targeted block entity if available
                Minecraft mc = Minecraft.getInstance();
                // Only a block entity under the crosshair is updated: its model path, bound
                // texture and every global and part keyframe list are replaced from the buffer.
                if (mc != null && mc.level != null && mc.hitResult instanceof BlockHitResult bhr) {
                    BlockEntity be = mc.level.getBlockEntity(bhr.getBlockPos());
                    if (be instanceof AnimatedObjBlockEntity animBe) {
                        animBe.setModelPath(modelPath);
                        // Apply per-model texture if available
                        try {
                            String bound = TextureBindingManager.get(modelPath);
                            if (bound != null && !bound.isEmpty()) animBe.setTexturePath(bound);
                        } catch (Throwable ignored) {
                        }
                        // Push keyframes into blockentity's SharedModelData for runtime playback
                        for (var animationEntry : OBJEntityManager.GUI_BUFFER.getAnimations().entrySet()) {
                            animBe.getData().clearAndAddKeyframes(animationEntry.getKey(), animationEntry.getValue());
                        }
                        for (var partAnimationEntry : OBJEntityManager.GUI_BUFFER.getAllPartAnimations().entrySet()) {
                            String activity = partAnimationEntry.getKey();
                            for (var partEntry : partAnimationEntry.getValue().entrySet()) {
                                animBe.getData().clearAndAddPartKeyframes(activity, partEntry.getKey(), partEntry.getValue());
                            }
                        }
                        // Make sure the current activity exists on the block entity
                        animBe.getData().ensureActivity(getEffectiveActivity());
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Update parent entity editor preview if applicable
        if (parent instanceof OBJEntityEditorScreen editor) {
            // trigger a reload of the preview model into the editor page
            if (modelPath != null && !modelPath.isEmpty()) {
                editor.setObjPathAndLoad(modelPath);
            }
        }
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal("Animator applied: " + getEffectiveActivity()), true);
        }
    }

    // Rebuild part list
    private void rebuildParts() {
        // The first entry, "<All>", has an empty value, and choosing it clears selectedPart. Blank
        // part names are skipped, and the previous selection is chosen again by value, with null
        // treated as "<All>".
        partList.clearPublic();
        partList.addPublic(new PartList.Entry("<All>", ""));
        if (model != null) {
            try {
                for (String p : model.getParts()) {
                    if (p == null || p.isEmpty()) continue;
                    partList.addPublic(new PartList.Entry(p, p));
                }
            } catch (Exception ignored) {
            }
        }
        partList.selectByName(selectedPart == null ? "" : selectedPart);
    }

    // Nudge the selected part's (or global) transform at the current frame
    @SuppressWarnings("unused")
    private void nudgePart(float rx, float ry, float rz, float ox, float oy, float oz) {
        // Adds the deltas to the keyframe at the edit frame. A missing keyframe is first created
        // from the currently evaluated values, so a nudge on an empty frame starts from what is on
        // screen.
        if (model == null) return;
        OBJEntityManager.GUI_BUFFER.ensureActivity(getEffectiveActivity());
        int cursor = partEditFrame();
        Keyframe seed = keyframeFromValues(readCurrentValues());
        if (selectedPart != null && !selectedPart.isEmpty()) {
            List<Keyframe> list = OBJEntityManager.GUI_BUFFER.getOrCreatePartKeyframes(getEffectiveActivity(), selectedPart);
            Keyframe k = SparseKeyframeTrack.getOrCreate(list, cursor, seed);
            k.rotationX += rx;
            k.rotationY += ry;
            k.rotationZ += rz;
            k.offsetX += ox;
            k.offsetY += oy;
            k.offsetZ += oz;
            syncPartFrameNumbers(getEffectiveActivity(), selectedPart, list);
        } else {
            List<Keyframe> list = OBJEntityManager.GUI_BUFFER.getOrCreateKeyframes(getEffectiveActivity());
            Keyframe k = SparseKeyframeTrack.getOrCreate(list, cursor, seed);
            k.rotationX += rx;
            k.rotationY += ry;
            k.rotationZ += rz;
            k.offsetX += ox;
            k.offsetY += oy;
            k.offsetZ += oz;
        }
        OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(cursor);
        markAnimationDirty();
    }

    private void addKeyframeForSelected() {
        // Snapshots the evaluated values at the edit frame and stores them there with
        // SparseKeyframeTrack.put, into the selected part's track or, with "<All>", the activity's
        // global list. Only part tracks have their frame numbers resynced.
        OBJEntityManager.GUI_BUFFER.ensureActivity(getEffectiveActivity());
        int cursor = partEditFrame();
        Keyframe snapshot = keyframeFromValues(readCurrentValues());
        if (selectedPart != null && !selectedPart.isEmpty()) {
            List<Keyframe> list = OBJEntityManager.GUI_BUFFER.getOrCreatePartKeyframes(getEffectiveActivity(), selectedPart);
            SparseKeyframeTrack.put(list, cursor, snapshot);
            syncPartFrameNumbers(getEffectiveActivity(), selectedPart, list);
        } else {
            List<Keyframe> list = OBJEntityManager.GUI_BUFFER.getOrCreateKeyframes(getEffectiveActivity());
            SparseKeyframeTrack.put(list, cursor, snapshot);
        }
        OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(cursor);
        markAnimationDirty();
    }

    private void removeKeyframeForSelected() {
        // Marks the animation dirty only when a keyframe was removed at the edit frame.
        try {
            OBJEntityManager.GUI_BUFFER.ensureActivity(getEffectiveActivity());
        } catch (Throwable ignored) {
        }
        int cursor = partEditFrame();
        boolean removed;
        if (selectedPart != null && !selectedPart.isEmpty()) {
            List<Keyframe> list = OBJEntityManager.GUI_BUFFER.getOrCreatePartKeyframes(getEffectiveActivity(), selectedPart);
            removed = SparseKeyframeTrack.remove(list, cursor);
            syncPartFrameNumbers(getEffectiveActivity(), selectedPart, list);
        } else {
            List<Keyframe> list = OBJEntityManager.GUI_BUFFER.getOrCreateKeyframes(getEffectiveActivity());
            removed = SparseKeyframeTrack.remove(list, cursor);
        }
        if (removed) markAnimationDirty();
    }

    /**
     * Assign selected custom sound to current frame for selected part or ALL.
     */
    public void onCustomSoundSelected(String filename) {
        // Uses a chance of 1.0 and the mode "ANY".
        onCustomSoundSelected(filename, 1.0f, "ANY");
    }

    /**
     * Assign a custom sound with advanced options (chance/mode). Does NOT rebuild widgets;
     * callers should refresh UI if needed.
     */
    public void onCustomSoundSelected(String filename, Float chance, String mode) {
        // Attaches the sound to the keyframe at the edit frame, creating one from the current
        // values if needed, so adding a sound does not reset the pose there. A null chance becomes
        // 1.0 and a blank mode "ANY". The state is written to PreviewConfigManager and the sound
        // played as feedback, and errors in either step are ignored.
        if (filename == null) return;
        try {
            OBJEntityManager.GUI_BUFFER.ensureActivity(getEffectiveActivity());
        } catch (Throwable ignored) {
        }
        int cursor = partEditFrame();
        Keyframe seed = keyframeFromValues(readCurrentValues());
        if (selectedPart != null && !selectedPart.isEmpty()) {
            List<Keyframe> list = OBJEntityManager.GUI_BUFFER.getOrCreatePartKeyframes(getEffectiveActivity(), selectedPart);
            Keyframe kf = SparseKeyframeTrack.getOrCreate(list, cursor, seed);
            kf.soundPath = filename;
            kf.soundChance = chance != null ? chance : 1.0f;
            kf.soundMode = (mode == null || mode.isBlank()) ? "ANY" : mode;
            syncPartFrameNumbers(getEffectiveActivity(), selectedPart, list);
        } else {
            List<Keyframe> list = OBJEntityManager.GUI_BUFFER.getOrCreateKeyframes(getEffectiveActivity());
            Keyframe kf = SparseKeyframeTrack.getOrCreate(list, cursor, seed);
            kf.soundPath = filename;
            kf.soundChance = chance != null ? chance : 1.0f;
            kf.soundMode = (mode == null || mode.isBlank()) ? "ANY" : mode;
        }
        OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(cursor);
        markAnimationDirty();
        // Persist current state to unified config so it's not lost and can apply at runtime
        try {
            var data = PreviewConfigManager.get();
            data.modelPath = modelPath;
            data.currentActivity = getEffectiveActivity();
            data.animations = OBJEntityManager.GUI_BUFFER.getAnimations();
            data.partAnimations = OBJEntityManager.GUI_BUFFER.getAllPartAnimations();
            PreviewConfigManager.set(data);
        } catch (Throwable ignored) {
        }
        // Play the selected sound immediately as feedback
        try {
            CustomSoundManager.playFromConfigPath(filename);
        } catch (Throwable ignored) {
        }
    }

    private int getTotalFramesForPreview() {
        // While playing, the authored length is used. While paused, the count grows to include the
        // playhead, so with no authored frames and the playhead at frame 7 the timeline shows 8
        // frames.
        int authored = timelineProfile().totalFrames();
        return session.playing() ? authored : Math.max(authored, timelineFrame() + 1);
    }

    private void togglePlay() {
        // On pause, the buffer cursor moves to the edit frame, so edits land where playback
        // stopped.
        session.togglePlaying(System.nanoTime());
        playing = session.playing();
        if (!playing) {
            OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(partEditFrame());
        }
        updatePlayButton();
    }

    private void updatePlayButton() {
        if (playButton != null) playButton.setMessage(Component.literal(playing ? "||" : ">"));
    }

    /**
     * Each tick ends an expired reset confirmation, keeps the session on the current activity,
     * advances its clock to now and copies the play state and edit frame out. render advances the
     * clock the same way, so the playhead also moves between ticks.
     */
    @Override
    public void tick() {
        super.tick();
        long now = System.nanoTime();
        if (resetArmedUntilNanos != 0L && now > resetArmedUntilNanos) {
            resetArmedUntilNanos = 0L;
            if (resetButton != null) resetButton.setMessage(Component.literal("Reset"));
        }
        session.setActivity(getEffectiveActivity());
        session.advanceTime(now);
        playing = session.playing();
        OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(partEditFrame());
    }

    /**
     * Builds the 8 corners of the given bounds, shrunk slightly towards the center.
     */
    private float[][] buildBoundsCorners(OBJModel.Bounds b) {
        // Returns the 8 box corners, first the four at minZ from (minX, minY) around, then the
        // four at maxZ. Each half-extent is scaled by 0.95 around the center, so X from 0 to 2
        // gives corners at 0.05 and 1.95. Null or invalid bounds give null.
        if (b == null || !b.isValid()) return null;

        float inset = 0.05f; // 5% inset so bounds visually match the rendered vertices more closely
        float cx = (b.minX + b.maxX) * 0.5f;
        float cy = (b.minY + b.maxY) * 0.5f;
        float cz = (b.minZ + b.maxZ) * 0.5f;
        float hx = (b.maxX - b.minX) * 0.5f * (1f - inset);
        float hy = (b.maxY - b.minY) * 0.5f * (1f - inset);
        float hz = (b.maxZ - b.minZ) * 0.5f * (1f - inset);

        float minX = cx - hx, maxX = cx + hx;
        float minY = cy - hy, maxY = cy + hy;
        float minZ = cz - hz, maxZ = cz + hz;

        return new float[][]{{minX, minY, minZ}, {maxX, minY, minZ}, {maxX, maxY, minZ}, {minX, maxY, minZ}, {minX, minY, maxZ}, {maxX, minY, maxZ}, {maxX, maxY, maxZ}, {minX, maxY, maxZ}};
    }

    /**
     * Applies the part rotation and offset to the provided 8 corners.
     */
    private float[][] transformCornersForPart(String part, float[][] corners) {
        // Rotates each corner about the origin, not the part pivot, in X, then Y, then Z order,
        // then adds the part offset. Scale is not applied. With no model or part transform, the
        // corners come back as unrotated copies.
        if (corners == null) return null;
        OBJModel.Transform tf = (model != null ? model.getPartTransformCopy(part) : null);
        float rx = 0, ry = 0, rz = 0, ox = 0, oy = 0, oz = 0;
        if (tf != null) {
            rx = tf.rx;
            ry = tf.ry;
            rz = tf.rz;
            ox = tf.ox;
            oy = tf.oy;
            oz = tf.oz;
        }

        double sx = Math.sin(Math.toRadians(rx));
        double cx = Math.cos(Math.toRadians(rx));
        double sy = Math.sin(Math.toRadians(ry));
        double cy = Math.cos(Math.toRadians(ry));
        double sz = Math.sin(Math.toRadians(rz));
        double cz = Math.cos(Math.toRadians(rz));

        float[][] out = new float[8][3];
        for (int i = 0; i < 8; i++) {
            double x = corners[i][0];
            double y = corners[i][1];
            double z = corners[i][2];
            // Rotate X
            double y1 = y * cx - z * sx;
            double z1 = y * sx + z * cx;
            double x1 = x;
            // Rotate Y
            double x2 = x1 * cy + z1 * sy;
            double z2 = -x1 * sy + z1 * cy;
            double y2 = y1;
            // Rotate Z
            double x3 = x2 * cz - y2 * sz;
            double y3 = x2 * sz + y2 * cz;
            double z3 = z2;
            out[i][0] = (float) (x3 + ox);
            out[i][1] = (float) (y3 + oy);
            out[i][2] = (float) (z3 + oz);
        }
        return out;
    }

    /**
     * Computes transformed overall bounds by aggregating corners of transformed part bounds.
     */
    private OBJModel.Bounds computeTransformedOverallBounds() {
        // Builds one Bounds from the transformed, slightly shrunk corners of every valid part.
        // With no model or no valid parts it returns a fresh Bounds that includes nothing.
        OBJModel.Bounds agg = new OBJModel.Bounds();
        if (model == null) return agg;
        for (var e : model.getAllPartBounds().entrySet()) {
            String p = e.getKey();
            OBJModel.Bounds b = e.getValue();
            if (b == null || !b.isValid()) continue;
            float[][] base = buildBoundsCorners(b);
            float[][] t = transformCornersForPart(p, base);
            if (t == null) continue;
            for (int i = 0; i < 8; i++)
                agg.include(t[i]);
        }
        return agg;
    }

    // Project arbitrary corner points and return rectangle [minx,miny,maxx,maxy]
    private int[] projectRect(float[][] corners, float scale) {
        // A flat projection with no camera, zoom or pan: x goes right from the preview center and
        // y is flipped upward. Null corners give an all-zero rectangle.
        if (corners == null) return new int[]{0, 0, 0, 0};
        int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
        for (int i = 0; i < 8; i++) {
            int sx = Math.round(px + pw / 2f + corners[i][0] * scale);
            int sy = Math.round(py + ph / 2f - corners[i][1] * scale);
            if (sx < minx) minx = sx;
            if (sx > maxx) maxx = sx;
            if (sy < miny) miny = sy;
            if (sy > maxy) maxy = sy;
        }
        return new int[]{minx, miny, maxx, maxy};
    }

    /**
     * Projects a single model-space vertex of a part to preview screen coordinates, applying
     * the part transform, the model transform and the preview camera.
     */
    private int[] projectVertexToPreview(String part, float vx, float vy, float vz) {
        // Must follow render's transform chain step by step, since vertex markers, pivot markers,
        // part picking and vertex picking all rely on it instead of the drawn mesh. Any change to
        // render's scale, focus, camera, wheel, lift or import handling needs the same change
        // here.
        if (model == null) return new int[]{px + pw / 2, py + ph / 2};
        // The fitted scale is the same as in render and mouseClicked. For a 200 by 150 preview and
        // a 1 by 2 by 1 model it is min(170 / 1.414, 127.5 / 2.236) = 57.0, within 10 to 120, then
        // 11.4 after the 0.2 shrink at zoom 1.
        float scale = 40f;
        OBJModel.Bounds staticBounds = model.getOverallBounds();
        if (staticBounds != null && staticBounds.isValid()) {
            float spanX = Math.max(0.0001f, staticBounds.maxX - staticBounds.minX);
            float spanY = Math.max(0.0001f, staticBounds.maxY - staticBounds.minY);
            float spanZ = Math.max(0.0001f, staticBounds.maxZ - staticBounds.minZ);
            float projW = (float) Math.hypot(spanX, spanZ);
            float projH = (float) Math.hypot(spanY, spanZ);
            float fitX = (pw * 0.85f) / projW;
            float fitY = (ph * 0.85f) / projH;
            scale = Math.max(10f, Math.min(120f, Math.min(fitX, fitY)));
        } else {
            scale = Math.max(20f, Math.min(60f, Math.min(pw, ph) * 0.12f));
        }
        scale *= 0.2f;
        final float finalScale = scale * Math.max(0.05f, Math.min(getMaxZoom(), previewZoom));

        float cx = 0f, cy = 0f, cz = 0f, minY = 0f, minZ = 0f, maxZ = 0f;
        if (staticBounds != null && staticBounds.isValid()) {
            cx = (staticBounds.minX + staticBounds.maxX) * 0.5f;
            cy = (staticBounds.minY + staticBounds.maxY) * 0.5f;
            cz = (staticBounds.minZ + staticBounds.maxZ) * 0.5f;
            minY = staticBounds.minY;
            minZ = staticBounds.minZ;
            maxZ = staticBounds.maxZ;
        }
        float spanZ = Math.max(0.0001f, (maxZ - minZ));
        // zBias is twice the model's Z span and is added to Z just before the camera pitch
        // rotation.
        float zBias = spanZ > 0 ? (spanZ * 2f) : 2f;

        // Part transform sequence:
        // 1) translate relative to pivot
        // 2) apply part rotation in X, Y, Z order
        // 3) apply non-uniform scale if present
        // 4) translate back and add part offsets
        // 5) then apply model-level rotation and offset
        double x = vx, y = vy, z = vz;
        // The pivot is the part's stored pivot, else its bounds center, else the origin. When the
        // part has no transform, the part stage is skipped and only the model transform and camera
        // apply.
        OBJModel.Transform pt = (part != null && !part.isEmpty() ? model.getPartTransformCopy(part) : null);
        float[] pivot = (part != null && !part.isEmpty() ? model.getPartPivotCopy(part) : null);
        float pxv, pyv, pzv;
        if (pivot != null && pivot.length >= 3) {
            pxv = pivot[0];
            pyv = pivot[1];
            pzv = pivot[2];
        } else {
            OBJModel.Bounds pb = model.getPartBounds(part);
            if (pb != null && pb.isValid()) {
                pxv = (pb.minX + pb.maxX) * 0.5f;
                pyv = (pb.minY + pb.maxY) * 0.5f;
                pzv = (pb.minZ + pb.maxZ) * 0.5f;
            } else {
                pxv = pyv = pzv = 0f;
            }
        }

        if (pt != null) {
            // translate into part pivot space
            x -= pxv;
            y -= pyv;
            z -= pzv;
            // rotate: rx then ry then rz
            double rx = Math.toRadians(pt.rx);
            double ry = Math.toRadians(pt.ry);
            double rz = Math.toRadians(pt.rz);
            double sxX = Math.sin(rx), cxX = Math.cos(rx);
            double syY = Math.sin(ry), cyY = Math.cos(ry);
            double szZ = Math.sin(rz), czZ = Math.cos(rz);
            // Rotate X
            double y1 = y * cxX - z * sxX;
            double z1 = y * sxX + z * cxX;
            double x1 = x;
            // Rotate Y
            double x2 = x1 * cyY + z1 * syY;
            double z2 = -x1 * syY + z1 * cyY;
            double y2 = y1;
            // Rotate Z
            double x3 = x2 * czZ - y2 * szZ;
            double y3 = x2 * szZ + y2 * czZ;
            double z3 = z2;
            // scale
            if (Math.abs(pt.sx - 1.0f) > 1e-6 || Math.abs(pt.sy - 1.0f) > 1e-6 || Math.abs(pt.sz - 1.0f) > 1e-6) {
                x3 *= pt.sx;
                y3 *= pt.sy;
                z3 *= pt.sz;
            }
            // translate back and apply part offset
            x = x3 + pxv + pt.ox;
            y = y3 + pyv + pt.oy;
            z = z3 + pzv + pt.oz;
        }

        // Apply model-level rotation (global) and offset
        double grx = Math.toRadians(model.getRotationX());
        double gry = Math.toRadians(model.getRotationY());
        double grz = Math.toRadians(model.getRotationZ());
        double gsx = Math.sin(grx), gcx = Math.cos(grx);
        double gsy = Math.sin(gry), gcy = Math.cos(gry);
        double gsz = Math.sin(grz), gcz = Math.cos(grz);
        double gy1 = y * gcx - z * gsx;
        double gz1 = y * gsx + z * gcx;
        double gx1 = x;
        double gx2 = gx1 * gcy + gz1 * gsy;
        double gz2 = -gx1 * gsy + gz1 * gcy;
        double gy2 = gy1;
        double gx3 = gx2 * gcz - gy2 * gsz;
        double gy3 = gx2 * gsz + gy2 * gcz;
        double gz3 = gz2;
        gx3 += model.getOffsetX();
        gy3 += model.getOffsetY();
        gz3 += model.getOffsetZ();
        // Imported models are mirrored on X and Z and turned upright here, in the main preview and
        // in the inset. All three must agree, or vertex markers and part picks drift away from the
        // drawn mesh. They are loaded with Y negated, so their bottom is the negated maxY.
        if (modelPath != null && modelPath.startsWith("objanim:import/")) {
            gx3 = -gx3;
            gy3 = -gy3;
            gz3 = -gz3;
            minY = staticBounds != null && staticBounds.isValid() ? -staticBounds.maxY : 0f;
        }

        // Lift to the platform, wheel rotation, camera view, focus and projection
        double X = gx3;
        // Subtracting the model bottom matches render's translate by -modelBottomY, so the lowest
        // point sits at y 0 on top of the platform.
        double Y = gy3 - minY;
        double Z = gz3;

        // Wheel rotation, X first and then Y, comes before the camera pitch and yaw, in the same
        // place as in render's chain.
        double smX = Math.sin(Math.toRadians(modelRotationX)), cmX = Math.cos(Math.toRadians(modelRotationX));
        double smY = Math.sin(Math.toRadians(modelRotationY)), cmY = Math.cos(Math.toRadians(modelRotationY));

        double wx1 = X;
        double wy1 = Y * cmX - Z * smX;
        double wz1 = Y * smX + Z * cmX;
        double wx2 = wx1 * cmY + wz1 * smY;
        double wy2 = wy1;
        double wz2 = -wx1 * smY + wz1 * cmY;

        double sxX = Math.sin(Math.toRadians(viewPitch)), cxX = Math.cos(Math.toRadians(viewPitch));
        double syY = Math.sin(Math.toRadians(viewYaw)), cyY = Math.cos(Math.toRadians(viewYaw));

        double x1v = wx2, y1v = wy2 * cxX - (wz2 + zBias) * sxX, z1v = wy2 * sxX + (wz2 + zBias) * cxX;
        double x2v = x1v * cyY + z1v * syY, y2v = y1v, z2v = -x1v * syY + z1v * cyY;

        // Screen y subtracts because model Y points up while screen y grows downward. Focus is
        // removed before scaling and pan added after it, as in render.
        int sx = (int) Math.round(px + pw / 2f + panOffsetX + (x2v - focusOffsetX) * finalScale);
        int sy = (int) Math.round(py + ph / 2f + panOffsetY - (y2v - focusOffsetY) * finalScale);
        return new int[]{sx, sy};
    }

    /**
     * Recompute focus offsets so the camera centers on the selected part or pendingPivot.
     */
    private void updateFocusOffset() {
        // In Pivot Mode with a picked vertex, focus goes to that vertex. Outside Pivot Mode it
        // goes to the selected part's bounds center, and any other case clears it. Offsets are
        // measured from the whole model's bounds center, so a model center (0, 1, 0) and part
        // center (0.5, 1.5, 0) give (0.5, 0.5, 0).
        if (model == null) {
            focusOffsetX = focusOffsetY = focusOffsetZ = 0f;
            return;
        }
        OBJModel.Bounds staticBounds = model.getOverallBounds();
        float modelCx = 0f, modelCy = 0f, modelCz = 0f;
        if (staticBounds != null && staticBounds.isValid()) {
            modelCx = (staticBounds.minX + staticBounds.maxX) * 0.5f;
            modelCy = (staticBounds.minY + staticBounds.maxY) * 0.5f;
            modelCz = (staticBounds.minZ + staticBounds.maxZ) * 0.5f;
        }
        if (verticesOnly && pendingPivot != null) {
            focusOffsetX = pendingPivot[0] - modelCx;
            focusOffsetY = pendingPivot[1] - modelCy;
            focusOffsetZ = pendingPivot[2] - modelCz;
        } else if (!verticesOnly && selectedPart != null && !selectedPart.isEmpty()) {
            OBJModel.Bounds partBounds = model.getPartBounds(selectedPart);
            if (partBounds != null && partBounds.isValid()) {
                float partCx = (partBounds.minX + partBounds.maxX) * 0.5f;
                float partCy = (partBounds.minY + partBounds.maxY) * 0.5f;
                float partCz = (partBounds.minZ + partBounds.maxZ) * 0.5f;
                focusOffsetX = partCx - modelCx;
                focusOffsetY = partCy - modelCy;
                focusOffsetZ = partCz - modelCz;
            } else {
                focusOffsetX = focusOffsetY = focusOffsetZ = 0f;
            }
        } else {
            focusOffsetX = focusOffsetY = focusOffsetZ = 0f;
        }
    }

    private float[] readCurrentValues() {
        // Evaluates part keyframes only, bones off, at the session time, and returns the selected
        // part's nine values or the global pose for "<All>". Defaults are zero rotation and offset
        // with scale 1. When the part has no pose entry, the scale slots are set back to 1.
        float[] vals = new float[]{0, 0, 0, 0, 0, 0, 1, 1, 1};
        EditorAnimationEvaluator.Evaluation sample = animationEvaluator.evaluate(
                OBJEntityManager.GUI_BUFFER, getEffectiveActivity(), modelPath, session.seconds(), true, false);
        if (sample.partPose() == null) return vals;
        if (selectedPart == null || selectedPart.isEmpty()) {
            sample.partPose().writeGlobal(vals);
        } else if (!sample.partPose().writePart(selectedPart, vals)) {
            vals[6] = vals[7] = vals[8] = 1f;
        }
        return vals;
    }

    private static Keyframe keyframeFromValues(float[] values) {
        Keyframe keyframe = new Keyframe();
        // A null or short array yields a default Keyframe.
        if (values == null || values.length < 9) return keyframe;
        keyframe.rotationX = values[0];
        keyframe.rotationY = values[1];
        keyframe.rotationZ = values[2];
        keyframe.offsetX = values[3];
        keyframe.offsetY = values[4];
        keyframe.offsetZ = values[5];
        keyframe.scaleX = values[6];
        keyframe.scaleY = values[7];
        keyframe.scaleZ = values[8];
        return keyframe;
    }

    /**
     * Writes one of the 9 transform values into the keyframe at the current editor frame.
     */
    private void applyValue(int idx, float v) {
        // getOrCreate is seeded with the current evaluated values, so setting one value on a frame
        // without a keyframe keeps the other eight as shown. Indexes outside 0 to 8 still create
        // the keyframe and mark the animation dirty but change no value.
        if (model == null) return;
        try {
            OBJEntityManager.GUI_BUFFER.ensureActivity(getEffectiveActivity());
        } catch (Throwable ignored) {}
        int cursor = partEditFrame();
        Keyframe seed = keyframeFromValues(readCurrentValues());
        if (selectedPart != null && !selectedPart.isEmpty()) {
            List<Keyframe> list = OBJEntityManager.GUI_BUFFER.getOrCreatePartKeyframes(getEffectiveActivity(), selectedPart);
            Keyframe k = SparseKeyframeTrack.getOrCreate(list, cursor, seed);
            if (idx == 0) k.rotationX = v;
            else if (idx == 1) k.rotationY = v;
            else if (idx == 2) k.rotationZ = v;
            else if (idx == 3) k.offsetX = v;
            else if (idx == 4) k.offsetY = v;
            else if (idx == 5) k.offsetZ = v;
            else if (idx == 6) k.scaleX = v;
            else if (idx == 7) k.scaleY = v;
            else if (idx == 8) k.scaleZ = v;
            syncPartFrameNumbers(getEffectiveActivity(), selectedPart, list);
        } else {
            List<Keyframe> list = OBJEntityManager.GUI_BUFFER.getOrCreateKeyframes(getEffectiveActivity());
            Keyframe k = SparseKeyframeTrack.getOrCreate(list, cursor, seed);
            if (idx == 0) k.rotationX = v;
            else if (idx == 1) k.rotationY = v;
            else if (idx == 2) k.rotationZ = v;
            else if (idx == 3) k.offsetX = v;
            else if (idx == 4) k.offsetY = v;
            else if (idx == 5) k.offsetZ = v;
            else if (idx == 6) k.scaleX = v;
            else if (idx == 7) k.scaleY = v;
            else if (idx == 8) k.scaleZ = v;
        }
        OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(cursor);
        markAnimationDirty();
    }

    private void onValueBoxChanged(int idx) {
        // Ignores changes made by setBoxText, empty text and text that does not parse; the parse
        // exception is swallowed, so a lone "-" while typing changes nothing. A comma counts as a
        // decimal point, and values are clamped per row, so "12,5" in an offset row becomes 5.
        if (syncingWidgets) return;
        try {
            if (idx < 0 || idx >= 9 || valueBoxes[idx] == null) return;
            String txt = valueBoxes[idx].getValue();
            if (txt == null) return;
            txt = txt.trim();
            if (txt.isEmpty()) return;
            txt = txt.replace(',', '.');
            float v = Float.parseFloat(txt);
            float[] min = new float[]{-360, -360, -360, -5, -5, -5, 0.01f, 0.01f, 0.01f};
            float[] max = new float[]{360, 360, 360, 5, 5, 5, 10f, 10f, 10f};
            v = Math.max(min[idx], Math.min(max[idx], v));
            applyValue(idx, v);
        } catch (Exception ignored) {
        }
    }

    /**
     * Order matters here: the clock advances and the cursor is set before evaluating, the
     * inspector is laid out before its chrome and value rows are drawn, and widgets are drawn last
     * on top. Tooltip regions are cleared and registered again every frame from the current scroll
     * positions.
     */
    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        session.advanceTime(System.nanoTime());
        playing = session.playing();
        OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(partEditFrame());
        EditorAnimationEvaluator.Evaluation previewEvaluation = evaluatePreview();
        // 1. Background
        this.renderBackground(gg, mouseX, mouseY, partialTicks);
        // Keep the value controls and scrollbar fixed in the inspector.
        layoutInspectorWidgets();
        renderInspectorChrome(gg);
        this.didInitialCenter = true;

        // 2. Preview (centered with pan offsets)
        gg.fill(px - 2, py - 2, px + pw + 2, py + ph + 2, 0x88000000);
        // Clip to preview rect to avoid spill outside of preview
        gg.enableScissor(px - 2, py - 2, px + pw + 2, py + ph + 2);
        // The scissor covers the 2-pixel frame, so model, markers and crosses never spill onto the
        // panels; the outer finally always disables it.
        try {

            // Render the model 3D preview directly (do not draw bounds fallback)
            PoseStack pose = gg.pose();
            pose.pushPose();
            try {
                // Keep content centered inside preview rect, shifted by the pan offsets
                float centerX = px + pw / 2f + panOffsetX;
                float centerY = py + ph / 2f + panOffsetY;
                // The preview origin is the viewport center plus pan, at GUI depth 500.
                pose.translate(centerX, centerY, 500f);

                // Auto-scale so model fits in view; then apply user zoom
                float scale = 40f; // base scale when the model has no bounds
                // Without bounds, the base scale is 12% of the smaller viewport side within 20 to
                // 60, matching projectVertexToPreview and part picking.
                OBJModel.Bounds staticBounds = null;
                if (model != null) {
                    staticBounds = model.getOverallBounds();
                    if (staticBounds != null && staticBounds.isValid()) {
                        float spanX = Math.max(0.0001f, staticBounds.maxX - staticBounds.minX);
                        float spanY = Math.max(0.0001f, staticBounds.maxY - staticBounds.minY);
                        float spanZ = Math.max(0.0001f, staticBounds.maxZ - staticBounds.minZ);
                        // Target projected sizes (horizontal uses depth+X, vertical uses depth+Y)
                        float projW = (float) Math.hypot(spanX, spanZ);
                        float projH = (float) Math.hypot(spanY, spanZ);
                        // Allow using up to ~85% of available pixels for a visually stronger initial fit
                        float fitX = (pw * 0.85f) / projW;
                        float fitY = (ph * 0.85f) / projH;
                        scale = Math.max(10f, Math.min(120f, Math.min(fitX, fitY)));
                    } else {
                        scale = Math.max(20f, Math.min(60f, Math.min(pw, ph) * 0.12f));
                    }
                }
                // Shrink the fitted scale
                scale *= 0.2f;
                // finalScale is the fitted scale after the 0.2 shrink times the clamped zoom, the
                // same value the projection uses.
                final float finalScale = scale * Math.max(0.05f, Math.min(getMaxZoom(), previewZoom));
                // In Pivot Mode the mesh, platform and part pose are not drawn, so only the vertex
                // markers appear.
                if (model != null) {
                    // Draw the model (vertices only if requested)
                    if (!verticesOnly) {
                        // Writes the evaluated part pose onto the model on top of the captured
                        // base transform, just as the inset does, so both views show the same
                        // frame.
                        animationEvaluator.applyPartPose(
                                OBJEntityManager.GUI_BUFFER, model, previewEvaluation, animationSetModelTransform);
                        float platformScale = finalScale;
                        pose.scale(platformScale, platformScale, platformScale);
                        // Shift by the focus offset, matching projectVertexToPreview
                        pose.translate(-focusOffsetX, focusOffsetY, 0f);

                        // apply camera rotation (yaw, pitch)
                        try {
                            pose.mulPose(Axis.XP.rotationDegrees(viewPitch));
                            pose.mulPose(Axis.YP.rotationDegrees(viewYaw));
                        } catch (Throwable ignored) {
                        }

                        // Apply model-level rotation emulated by the proxy wheels (horizontal=Y, vertical=X)
                        try {
                            pose.mulPose(Axis.XP.rotationDegrees(modelRotationX));
                            pose.mulPose(Axis.YP.rotationDegrees(modelRotationY));
                        } catch (Throwable ignored) {
                        }

                        // Depth testing is on and culling off for the platform and model. The
                        // outer finally turns culling back on and leaves depth testing on.
                        RenderSystem.enableDepthTest();
                        RenderSystem.disableCull();

                        // Flip Y for the platform and the model (GUI space has Y pointing down)
                        pose.scale(1f, -1f, 1f);

                        // Now, after flipping Y, add a blockground (green top + brown sides) under the model
                        if (showBlockground) {
                            // Drawn after the Y flip, so its cubes span y from -1 to 0 and their
                            // tops meet the model's lifted bottom at 0.
                            renderBlockPlatform(gg, pose);
                        }

                        // Use overall bounds minY to find the bottom of the model; imported
                        // models are loaded with Y negated, so theirs is the negated maxY
                        boolean imported = modelPath != null && modelPath.startsWith("objanim:import/");
                        OBJModel.Bounds bounds = model.getOverallBounds();
                        float modelBottomY = 0f;
                        if (bounds != null && bounds.isValid()) {
                            modelBottomY = imported ? -bounds.maxY : bounds.minY;
                        }

                        // The inner push keeps the model's lift to the platform and the import
                        // mirroring from leaking into the outer pose.
                        pose.pushPose();
                        try {
                            // Translate so model's bottom is at feet level
                            pose.translate(0f, -modelBottomY, 0f);
                            // The mirror comes after the lift, inside the inner push, so it does
                            // not leak into the outer pose or the platform.
                            if (imported) {
                                pose.scale(-1f, -1f, -1f);
                            }
                            MultiBufferSource.BufferSource buffers = gg.bufferSource();
                            if (previewEvaluation.bonePose() != null) {
                                model.renderWithRuntimePose(
                                    pose,
                                    buffers,
                                    LightTexture.FULL_BRIGHT,
                                    OverlayTexture.NO_OVERLAY,
                                    null,
                                    previewEvaluation.bonePose());
                            } else {
                                model.render(pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                            }
                            buffers.endBatch();
                        } catch (Exception e) {
                            LOGGER.fine("Failed to render model: " + e.getMessage());
                        } finally {
                            pose.popPose();
                        }
                    }
                }
            } finally {
                // Restore depth/cull state
                RenderSystem.enableCull();
                RenderSystem.enableDepthTest();
                pose.popPose();
            }

            // Draw vertices overlay when in vertices/pivot picking mode so users can see clickable vertices of the selected part
            if (model != null && verticesOnly) {
                // Draws 3 by 3 cyan markers for the selected part's vertices, or for every part's
                // vertices when none is selected. Each point goes through projectVertexToPreview,
                // so the markers follow pan, zoom, camera, focus and part pose.
                int markerCol = 0xFF00FFFF; // cyan markers for all vertices
                if (verticesOnly && selectedPart != null && !selectedPart.isEmpty()) {
                    // show vertices of selected part (these represent pivot candidates)
                    List<float[]> vs = model.getVerticesForPart(selectedPart);
                    for (float[] v : vs) {
                        int[] sp = projectVertexToPreview(selectedPart, v[0], v[1], v[2]);
                        int sx = sp[0];
                        int sy = sp[1];
                        gg.fill(sx - 1, sy - 1, sx + 2, sy + 2, markerCol);
                    }
                } else {
                    // show all vertices to indicate clickable pivots
                    try {
                        for (String p : model.getParts()) {
                            List<float[]> vs = model.getVerticesForPart(p);
                            for (float[] v : vs) {
                                int[] sp = projectVertexToPreview(p, v[0], v[1], v[2]);
                                int sx = sp[0];
                                int sy = sp[1];
                                gg.fill(sx - 1, sy - 1, sx + 2, sy + 2, markerCol);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }

            // When pivot mode is active, always show the current part pivot as a small sign
            if (verticesOnly && model != null) {
                // Shows the part's stored pivot as a red cross of radius 5 and any uncommitted
                // pick as an orange cross of radius 4. The pick is projected with the selected
                // part's transform when a part is selected, else with its source part.
                String partForPivot = (selectedPart != null && !selectedPart.isEmpty()) ? selectedPart : null;
                if (partForPivot != null) {
                    try {
                        float[] sv = model.getPartPivotCopy(partForPivot);
                        if (sv != null && sv.length >= 3) {
                            int[] spv = projectVertexToPreview(partForPivot, sv[0], sv[1], sv[2]);
                            int pxr = spv[0];
                            int pyr = spv[1];
                            int rr = 5;
                            int red = 0xFFFF0000;
                            // horizontal line
                            gg.fill(pxr - rr, pyr, pxr + rr + 1, pyr + 1, red);
                            // vertical line
                            gg.fill(pxr, pyr - rr, pxr + 1, pyr + rr + 1, red);
                        }
                    } catch (Throwable ignored) {
                    }
                }

                if (pendingPivot != null) {
                    int[] sp = projectVertexToPreview((selectedPart != null && !selectedPart.isEmpty()) ? selectedPart : pendingPivotPart, pendingPivot[0], pendingPivot[1], pendingPivot[2]);
                    int cxp = sp[0];
                    int cyp = sp[1];
                    int r = 4;
                    int col = 0xFFFFAA00;
                    gg.fill(cxp - r, cyp, cxp + r + 1, cyp + 1, col);
                    gg.fill(cxp, cyp - r, cxp + 1, cyp + r + 1, col);
                }
            }
        } finally {
            gg.disableScissor();
        }

        // Overlay live inset with current part/global pose, active activity, and frame number.
        renderLiveInset(gg, partialTicks);

        // Small XYZ orientation gizmo in the bottom-left of the viewport rect
        int gizmoSize = Math.max(20, Math.min(40, Math.min(pw, ph) / 6));
        // The gizmo is a sixth of the smaller preview side, within 20 to 40 pixels. It is drawn
        // fixed to the screen and does not turn with the camera; Z is a 45-degree line of single
        // pixels.
        int gx = px + 12;
        int gy = py + ph - 12;
        // X axis (right)
        gg.fill(gx, gy - 1, gx + gizmoSize, gy + 1, 0xFFFF4040);
        gg.drawString(this.font, "X", gx + gizmoSize + 2, gy - this.font.lineHeight / 2, 0xFFFF4040, false);
        // Y axis (up)
        gg.fill(gx - 1, gy - gizmoSize, gx + 1, gy, 0xFF40FF40);
        gg.drawString(this.font, "Y", gx - this.font.width("Y") / 2, gy - gizmoSize - this.font.lineHeight, 0xFF40FF40, false);
        // Z axis (diagonal)
        for (int axisStep = 0; axisStep < gizmoSize; axisStep++) {
            gg.fill(gx + axisStep, gy - axisStep, gx + axisStep + 1, gy - axisStep + 1, 0xFF4080FF);
        }
        gg.drawString(this.font, "Z", gx + gizmoSize / 2, gy - gizmoSize - this.font.lineHeight / 2, 0xFF4080FF, false);

        // 3. Compact values and horizontal sliders (fit to sidebar)
        String[] prefixes = new String[]{"RX", "RY", "RZ", "OX", "OY", "OZ", "SX", "SY", "SZ"};
        // Boxes are refreshed from the evaluated values only while they are not focused, so typing
        // is not overwritten. The knob sits at the value's fraction of its row range, so a
        // rotation of 90 gives (90 + 360) / 720 = 0.625 of the track.
        float[] vals = readCurrentValues();
        float[] min = new float[]{-360, -360, -360, -5, -5, -5, 0.01f, 0.01f, 0.01f};
        float[] max = new float[]{360, 360, 360, 5, 5, 5, 10f, 10f, 10f};
        int track = 0x55000000;
        int knob = 0xFFBBBBBB;
        for (int valueRow = 0; valueRow < 9; valueRow++) {
            if (!isValueRowVisible(valueRow)) continue;
            int y = valueGridStartY + valueRow * (valueFieldH + valueSpacing);
            int lx = controlsRightX;
            gg.drawString(this.font, prefixes[valueRow], lx, y + Math.max(0, (valueFieldH - this.font.lineHeight) / 2), 0xFFFFFFFF, false);
            if (valueBoxes[valueRow] != null && !valueBoxes[valueRow].isFocused()) {
                String s = String.format(Locale.ROOT, valueRow < 3 ? "%.1f" : "%.3f", vals[valueRow]);
                setBoxText(valueBoxes[valueRow], s);
            }
            int sx = sliderRects[valueRow][0];
            int sy = sliderRects[valueRow][1];
            int sw = sliderRects[valueRow][2];
            int sh = sliderRects[valueRow][3];
            int trackH = Math.max(3, Math.min(6, sh / 3));
            int ty0 = sy + (sh - trackH) / 2;
            gg.fill(sx, ty0, sx + sw, ty0 + trackH, track);
            float norm = (vals[valueRow] - min[valueRow]) / Math.max(1e-5f, (max[valueRow] - min[valueRow]));
            norm = Math.max(0, Math.min(1, norm));
            int kw = Math.max(6, Math.min(12, sw / 12));
            int kx = sx + (int) ((sw - kw) * norm);
            gg.fill(kx, ty0 - 2, kx + kw, ty0 + trackH + 2, knob);
        }

        // 4. Mode indicator: show active editor (Block/Item/Entity) on the status line
        int modeColor;
        // Mode colors are RGB without alpha; the status line adds full alpha when it draws them.
        try {
            var m = EditorModeManager.get();
            if (m == EditorModeManager.Mode.BLOCK) modeColor = 0x3399FF;
            else if (m == EditorModeManager.Mode.ITEM) modeColor = 0xFFFF00;
            else modeColor = 0xFF5555; // ENTITY/STEVE default color
        } catch (Throwable ignored) {
            modeColor = 0xFFFFFF;
        }
        // The denominator is the last frame index, never negative.
        String modeLabelText = "Editing: " + getEffectiveActivity() + " | " + EditorModeManager.getLabel() + " | Frame " + timelineFrame() + "/" + Math.max(0, getTotalFramesForPreview() - 1);

        gg.drawString(this.font, modeLabelText, px + 4, py + ph - 12, 0xFF000000 | modeColor, false);

        // 5. Timeline
        gg.fill(tlx, tly, tlx + tlw, tly + tlh, 0x66000000);
        // Ticks appear every TimelineMath.tickStep frames and are full height on multiples of
        // max(5, 5 * step), half height otherwise. The visible track's keyframes show as red
        // marks, with none in BONE mode and marks past the end skipped. The orange playhead is
        // clamped to the timeline.
        int totalFrames = getTotalFramesForPreview();
        if (totalFrames > 0) {
            int frameStep = TimelineMath.tickStep(totalFrames, tlw, 6);
            for (int frameTick = 0; frameTick < totalFrames; frameTick += frameStep) {
                int x = TimelineMath.xForFrame(frameTick, totalFrames, tlx, tlw);
                int h = frameTick % Math.max(5, frameStep * 5) == 0 ? tlh : Math.max(2, tlh / 2);
                gg.fill(x, tly + tlh - h, x + 1, tly + tlh, 0x99FFFFFF);
            }
            List<Keyframe> visibleKeys = !previewsParts() ? List.of()
                    : selectedPart != null && !selectedPart.isEmpty()
                            ? OBJEntityManager.GUI_BUFFER.getPartKeyframes(getEffectiveActivity(), selectedPart)
                            : OBJEntityManager.GUI_BUFFER.getCurrentKeyframes();
            if (visibleKeys != null) {
                for (int keyIndex = 0; keyIndex < visibleKeys.size(); keyIndex++) {
                    Keyframe keyframe = visibleKeys.get(keyIndex);
                    if (keyframe == null) continue;
                    int authoredFrame = SparseKeyframeTrack.frameOf(keyframe, keyIndex);
                    if (authoredFrame >= totalFrames) continue;
                    int x = TimelineMath.xForFrame(authoredFrame, totalFrames, tlx, tlw);
                    gg.fill(x, tly + tlh - 5, Math.min(tlx + tlw, x + 3), tly + tlh, 0xFFFF5555);
                }
            }

            // Playhead
            int cx = TimelineMath.xForFrame(timelineFrame(), totalFrames, tlx, tlw);
            gg.fill(Math.max(tlx, cx - 1), tly, Math.min(tlx + tlw, cx + 1), tly + tlh, 0xFFFFA000);
        }

        // Set Pivot is enabled only when there is a target part
        if (setPivotButton != null) {
            // Set Pivot needs a model and a target part, either the selected part or the source of
            // a pending pick.
            boolean hasTargetPart = (selectedPart != null && !selectedPart.isEmpty()) || (pendingPivotPart != null && !pendingPivotPart.isEmpty());
            boolean active = (model != null && hasTargetPart);
            setPivotButton.active = active;
        }

        // Keep Pivot Mode toggle message in sync so it's visible when enabled no matter where it's positioned
        if (toggleVerticesButton != null) {
            // Rewritten every frame, so the label matches verticesOnly after any rebuild.
            try {
                toggleVerticesButton.setMessage(Component.literal(verticesOnly ? "Pivot Mode: On" : "Pivot Mode: Off"));
            } catch (Throwable ignored) {
            }
        }

        // Status text is cut to the screen width less 20 pixels and centered at the top.
        if (!statusMessage.isBlank()) {
            String visibleStatus = this.font.plainSubstrByWidth(statusMessage, Math.max(1, this.width - 20));
            gg.drawCenteredString(this.font, visibleStatus, this.width / 2, 2, statusColor);
        }

        // 6. Widgets (buttons, sliders, edit boxes) - draw last so they're always on top
        renderEditorWidgets(gg, mouseX, mouseY, partialTicks);

        // Register tooltip regions for hover help
        tooltipHelper.clearRegions();

        // Timeline tooltip
        tooltipHelper.registerRegion(tlx, tly, tlw, tlh, "Timeline: Click to set frame position.\nDrag to scrub through animation.");

        // Preview area tooltip
        tooltipHelper.registerRegion(px, py, pw, ph, "Preview: Middle-mouse drag to orbit.\nScroll to zoom. Arrow keys to pan.");

        // Value box tooltips
        String[] names = {"Rotation X", "Rotation Y", "Rotation Z", "Offset X", "Offset Y", "Offset Z", "Scale X", "Scale Y", "Scale Z"};
        // Slider regions are registered only for visible rows, so hidden rows show no tooltip.
        for (int regionRow = 0; regionRow < 9; regionRow++) {
            if (!isValueRowVisible(regionRow)) continue;
            int[] sr = sliderRects[regionRow];
            tooltipHelper.registerRegion(sr[0], sr[1], sr[2], sr[3], names[regionRow] + ": Drag to adjust value.\nCtrl+scroll for fine control.");
        }

        // Update and render tooltips
        tooltipHelper.update(mouseX, mouseY);
        tooltipHelper.render(gg, mouseX, mouseY);
    }

    private void renderEditorWidgets(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        // Draws every renderable with depth testing off, so depth left by the 3D preview cannot
        // hide widgets. render calls this instead of super.render, so the background is drawn only
        // once.
        RenderSystem.disableDepthTest();
        for (Renderable renderable : this.renderables) {
            renderable.render(gg, mouseX, mouseY, partialTicks);
        }
    }

    /**
     * Priority order: inspector scrollbar, timeline, widgets, value sliders and row labels,
     * viewport picking, then middle-button orbit or pan. Any button on the timeline scrubs, but
     * only the left button starts a drag. The inspector is laid out first so hit tests see the
     * current scroll.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        layoutInspectorWidgets();
        if (button == 0 && overInspectorScrollbar(mouseX, mouseY)) {
            draggingInspectorScrollbar = true;
            updateInspectorScrollbar(mouseY);
            return true;
        }

        // Timeline
        if (mouseX >= tlx && mouseX <= tlx + tlw && mouseY >= tly && mouseY <= tly + tlh) {
            timelineDragging = (button == 0);
            scrubTimeline(mouseX);
            return true;
        }

        // Let widgets (buttons/sliders/textboxes) handle the click first
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        // Value sliders and row labels (left click)
        if (button == 0) {
            int sliderW = 8;
            int sliderH = Math.max(40, Math.min(120, ph - 20));
            int sliderX = px + pw - sliderW - 4;
            int sliderY = py + 8;
            int wheelRadius = 18;
            int wheelSpacing = 8;
            int wheelX1 = px + pw - wheelRadius - 8;
            int wheelY1 = py + ph - wheelRadius - 8;
            int wheelX2 = wheelX1 - (wheelRadius * 2) - wheelSpacing;
            int wheelY2 = wheelY1;
            double distToWheel1 = Math.sqrt((mouseX - wheelX1) * (mouseX - wheelX1) + (mouseY - wheelY1) * (mouseY - wheelY1));
            double distToWheel2 = Math.sqrt((mouseX - wheelX2) * (mouseX - wheelX2) + (mouseY - wheelY2) * (mouseY - wheelY2));
            // A press on a slider starts a drag relative to the current evaluated value instead of
            // jumping to the click. A press on a row label focuses that row's value box.
            for (int i = 0; i < 9; i++) {
                if (!isValueRowVisible(i)) continue;
                int sx = sliderRects[i][0];
                int sy = sliderRects[i][1];
                int sw = sliderRects[i][2];
                int sh = sliderRects[i][3];
                if (mouseX >= sx && mouseX <= sx + sw && mouseY >= sy && mouseY <= sy + sh) {
                    activeSlider = i;
                    sliderDragStartX = (int) mouseX;
                    float[] vals = readCurrentValues();
                    sliderDragStartVal = vals[i];
                    return true;
                }
                // Clicking a row label focuses its value box
                int lx0 = controlsRightX;
                int lx1 = controlsRightX + valueLabelW;
                int ly0 = valueGridStartY + i * (valueFieldH + valueSpacing);
                int ly1 = ly0 + valueFieldH;
                if (mouseX >= lx0 && mouseX <= lx1 && mouseY >= ly0 && mouseY <= ly1) {
                    if (valueBoxes[i] != null) {
                        valueBoxes[i].setFocused(true);
                    }
                    hoverControlIndex = i;
                    return true;
                }
            }
        }

        // Preview interaction
        if (mouseX >= px && mouseX <= px + pw && mouseY >= py && mouseY <= py + ph && button == 0 && model != null) {
            // Picks the part whose projected corner box contains the click and has the smallest
            // screen area, so small parts inside or in front of large ones stay selectable. A miss
            // clears the selection back to "<All>". Both cases drop any pending pick and refocus
            // the camera.
            OBJModel m = model;
            if (m != null) {
                if (!verticesOnly) {
                    // part selection
                    float scale = 40f;
                    OBJModel.Bounds b = m.getOverallBounds();
                    if (b != null && b.isValid()) {
                        float spanX = Math.max(0.0001f, b.maxX - b.minX);
                        float spanY = Math.max(0.0001f, b.maxY - b.minY);
                        float spanZ = Math.max(0.0001f, b.maxZ - b.minZ);
                        float projW = (float) Math.hypot(spanX, spanZ);
                        float projH = (float) Math.hypot(spanY, spanZ);
                        float fitX = (pw * 0.85f) / projW;
                        float fitY = (ph * 0.85f) / projH;
                        scale = Math.max(10f, Math.min(120f, Math.min(fitX, fitY)));
                    } else {
                        scale = Math.max(20f, Math.min(60f, Math.min(pw, ph) * 0.12f));
                    }
                    scale *= 0.2f;
                    final float finalScale = scale * Math.max(0.05f, Math.min(getMaxZoom(), previewZoom));
                    String bestPart = null;
                    long bestArea = Long.MAX_VALUE;
                    for (var e : m.getAllPartBounds().entrySet()) {
                        String pName = e.getKey();
                        OBJModel.Bounds pb = e.getValue();
                        if (pb == null || !pb.isValid()) continue;
                        float[][] base = buildBoundsCorners(pb);
                        if (base == null) continue;
                        int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
                        for (float[] corner : base) {
                            int[] point = projectVertexToPreview(pName, corner[0], corner[1], corner[2]);
                            minx = Math.min(minx, point[0]);
                            miny = Math.min(miny, point[1]);
                            maxx = Math.max(maxx, point[0]);
                            maxy = Math.max(maxy, point[1]);
                        }
                        if (mouseX >= minx && mouseX <= maxx && mouseY >= miny && mouseY <= maxy) {
                            // The area is computed as a long with each side at least 1, so huge
                            // boxes cannot overflow and flat boxes still compare.
                            long area = (long) Math.max(1, maxx - minx) * (long) Math.max(1, maxy - miny);
                            if (area < bestArea) {
                                bestArea = area;
                                bestPart = pName;
                            }
                        }
                    }
                    if (bestPart != null) {
                        selectedPart = bestPart;
                        pendingPivot = null;
                        pendingPivotPart = null;
                        updateFocusOffset();
                        if (partList != null) partList.selectByName(bestPart);
                        return true;
                    } else {
                        selectedPart = "";
                        pendingPivot = null;
                        pendingPivotPart = null;
                        updateFocusOffset();
                        if (partList != null) partList.selectByName("<All>");
                        return true;
                    }
                } else {
                    // Pivot Mode: first priority is the currently selected part.
                    if (selectedPart != null && !selectedPart.isEmpty()) {
                        // Looks for the selected part's vertex whose projection is within 12
                        // pixels on both axes, choosing the smallest Manhattan distance. If none
                        // is that close, the nearest vertex at any distance is taken, so a click
                        // always picks something while the part has vertices.
                        List<float[]> verts = model.getVerticesForPart(selectedPart);
                        // prefer the closest projected match within a small pixel threshold
                        int bestDx = Integer.MAX_VALUE / 2, bestDy = Integer.MAX_VALUE / 2;
                        float[] bestV = null;
                        int threshold = 12; // pixels
                        for (float[] v : verts) {
                            int[] sp = projectVertexToPreview(selectedPart, v[0], v[1], v[2]);
                            int dx = (int) Math.abs(sp[0] - mouseX);
                            int dy = (int) Math.abs(sp[1] - mouseY);
                            int manhattan = dx + dy;
                            if (dx <= threshold && dy <= threshold && manhattan < (bestDx + bestDy)) {
                                bestDx = dx;
                                bestDy = dy;
                                bestV = v;
                            }
                        }
                        if (bestV != null) {
                            pendingPivot = new float[]{bestV[0], bestV[1], bestV[2]};
                            pendingPivotPart = selectedPart;
                            updateFocusOffset();
                            return true;
                        }
                        // fallback: choose nearest projected vertex even if threshold not met
                        if (verts != null && !verts.isEmpty()) {
                            int bestMan = Integer.MAX_VALUE;
                            float[] nearest = null;
                            for (float[] v : verts) {
                                int[] sp = projectVertexToPreview(selectedPart, v[0], v[1], v[2]);
                                int dx = (int) Math.abs(sp[0] - mouseX);
                                int dy = (int) Math.abs(sp[1] - mouseY);
                                int manhattan = dx + dy;
                                if (manhattan < bestMan) {
                                    bestMan = manhattan;
                                    nearest = v;
                                }
                            }
                            if (nearest != null) {
                                pendingPivot = new float[]{nearest[0], nearest[1], nearest[2]};
                                pendingPivotPart = selectedPart;
                                updateFocusOffset();
                                return true;
                            }
                        }
                    }

                    // If no part is selected, search across all parts for a nearby vertex and select the closest one.
                    if (selectedPart == null || selectedPart.isEmpty()) {
                        // With no part selected, the same two-stage search runs over every part,
                        // and the winning vertex's part becomes pendingPivotPart.
                        String bestPartName = null;
                        float[] bestVert = null;
                        int bestScore = Integer.MAX_VALUE;
                        int threshold = 12;
                        try {
                            for (String pName : m.getParts()) {
                                List<float[]> vs = m.getVerticesForPart(pName);
                                for (float[] v : vs) {
                                    int[] sp = projectVertexToPreview(pName, v[0], v[1], v[2]);
                                    int dx = (int) Math.abs(sp[0] - mouseX);
                                    int dy = (int) Math.abs(sp[1] - mouseY);
                                    int manhattan = dx + dy;
                                    if (dx <= threshold && dy <= threshold && manhattan < bestScore) {
                                        bestScore = manhattan;
                                        bestVert = v;
                                        bestPartName = pName;
                                    }
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                        if (bestVert != null && bestPartName != null) {
                            pendingPivot = new float[]{bestVert[0], bestVert[1], bestVert[2]};
                            pendingPivotPart = bestPartName;
                            updateFocusOffset();
                            return true;
                        }

                        // Threshold failed — pick the overall nearest vertex regardless of part
                        String nearestPart = null;
                        float[] nearestV = null;
                        int bestManAll = Integer.MAX_VALUE;
                        try {
                            for (String pName : m.getParts()) {
                                List<float[]> vs = m.getVerticesForPart(pName);
                                for (float[] v : vs) {
                                    int[] sp = projectVertexToPreview(pName, v[0], v[1], v[2]);
                                    int dx = (int) Math.abs(sp[0] - mouseX);
                                    int dy = (int) Math.abs(sp[1] - mouseY);
                                    int manhattan = dx + dy;
                                    if (manhattan < bestManAll) {
                                        bestManAll = manhattan;
                                        nearestV = v;
                                        nearestPart = pName;
                                    }
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                        if (nearestV != null && nearestPart != null) {
                            pendingPivot = new float[]{nearestV[0], nearestV[1], nearestV[2]};
                            pendingPivotPart = nearestPart;
                            updateFocusOffset();
                            return true;
                        }
                    }
                }
            }
        }

        // Middle-drag orbit - shift+middle = pan (update both X and Y offsets)
        if (button == 2 && mouseX >= px && mouseX <= px + pw && mouseY >= py && mouseY <= py + ph) {
            // Shift with the middle button pans, and the middle button alone orbits; both keep the
            // last cursor position for relative deltas.
            if (hasShiftDown()) {
                panning = true;
                panLastX = (int) mouseX;
                panLastY = (int) mouseY;
            } else {
                orbiting = true;
                orbitLastX = (int) mouseX;
                orbitLastY = (int) mouseY;
            }
            return true;
        }

        return false;
    }

    /**
     * Only one drag mode acts per event. The order matches mouseReleased, so a drag started by one
     * press always ends with the matching release.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingInspectorScrollbar) {
            updateInspectorScrollbar(mouseY);
            return true;
        }
        if (timelineDragging && button == 0) {
            scrubTimeline(mouseX);
            return true;
        }
        // Vertical zoom slider dragging
        if (zoomDragging) {
            int sliderH = Math.max(40, Math.min(120, ph - 20));
            float dy = (float) (mouseY - zoomDragStartY);
            float normDelta = -dy / sliderH;
            float z = zoomDragStartValue + (getMaxZoom() - 0.05f) * normDelta;
            previewZoom = Math.max(0.05f, Math.min(getMaxZoom(), z));
            updateFocusOffset();
            return true;
        }
        // Slider dragging
        if (activeSlider >= 0) {
            // A drag across the slider's full width, at least 8 pixels, spans the whole range: a
            // 100-pixel rotation slider dragged 25 pixels right adds 0.25 * 720 = 180 degrees,
            // clamped to 360. Each drag event writes a keyframe through applyValue.
            int i = activeSlider;
            int sw = Math.max(1, sliderRects[i][2]);
            float dx = (float) (mouseX - sliderDragStartX);
            float[] min = new float[]{-360, -360, -360, -5, -5, -5, 0.01f, 0.01f, 0.01f};
            float[] max = new float[]{360, 360, 360, 5, 5, 5, 10f, 10f, 10f};
            float range = max[i] - min[i];
            float deltaNorm = dx / Math.max(8.0f, sw);
            float v = sliderDragStartVal + range * deltaNorm;
            v = Math.max(min[i], Math.min(max[i], v));
            applyValue(i, v);
            return true;
        }
        // Wheel proxy dragging (updates emulated model rotation)
        if (draggingHorizontalWheel) {
            float dx = (float) (mouseX - wheelDragStartX);
            // 1.5 degrees per pixel
            modelRotationY = wheelDragStartRotY + dx * 1.5f;
            // keep within 0..360
            while (modelRotationY >= 360f) modelRotationY -= 360f;
            while (modelRotationY < 0) modelRotationY += 360f;
            return true;
        }
        if (draggingVerticalWheel) {
            float dy = (float) (mouseY - wheelDragStartY);
            modelRotationX = wheelDragStartRotX - dy * 1.5f;
            while (modelRotationX >= 360f) modelRotationX -= 360f;
            while (modelRotationX < 0) modelRotationX += 360f;
            return true;
        }
        // Middle-drag orbit
        if (orbiting) {
            // Each pixel turns 0.35 degrees, and pitch is clamped to 89 in either direction so the
            // view never flips over.
            int dx = (int) mouseX - orbitLastX;
            int dy = (int) mouseY - orbitLastY;
            orbitLastX = (int) mouseX;
            orbitLastY = (int) mouseY;
            float rotSpeed = 0.35f;
            viewYaw += dx * rotSpeed;
            viewPitch += -dy * rotSpeed;
            if (viewPitch > 89f) viewPitch = 89f;
            else if (viewPitch < -89f) viewPitch = -89f;
            session.markDirty();
            return true;
        }
        // Shift+middle-drag pan: panOffset follows the drag delta directly (screen pixels)
        if (panning) {
            // The pan follows the drag delta in screen pixels, one for one.
            panOffsetX += (float) mouseX - panLastX;
            panOffsetY += (float) mouseY - panLastY;
            panLastX = (int) mouseX;
            panLastY = (int) mouseY;
            session.markDirty();
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Ends whichever drag is active, one per release, without checking which button was released.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (draggingInspectorScrollbar) {
            draggingInspectorScrollbar = false;
            return true;
        }
        if (timelineDragging) {
            timelineDragging = false;
            return true;
        }
        if (zoomDragging) {
            zoomDragging = false;
            return true;
        }
        if (activeSlider >= 0) {
            activeSlider = -1;
            return true;
        }
        if (draggingHorizontalWheel) {
            draggingHorizontalWheel = false;
            return true;
        }
        if (draggingVerticalWheel) {
            draggingVerticalWheel = false;
            return true;
        }
        if (orbiting) {
            orbiting = false;
            return true;
        }
        if (panning) {
            panning = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Vertical scroll is used, or horizontal when there is none. Over the preview, zoom multiplies
     * by 1.1 per step, so 3 steps from 1 give 1.331, capped by getMaxZoom. Over the inspector,
     * Ctrl nudges a value row; otherwise the inspector scrolls 24 pixels per step.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double d = scrollY != 0 ? scrollY : scrollX;

        // Preview zoom — always active
        if (mouseX >= px && mouseX <= px + pw && mouseY >= py && mouseY <= py + ph) {
            if (d > 0) {
                previewZoom = Math.min(getMaxZoom(), (float) (previewZoom * Math.pow(1.1, d)));
            } else if (d < 0) {
                previewZoom = Math.max(0.05f, (float) (previewZoom / Math.pow(1.1, -d)));
            }
            updateFocusOffset();
            session.markDirty();
            return true;
        }

        // Hover control scroll — only with Ctrl held (fine adjustment)
        if (editorLayout.inspector.contains(mouseX, mouseY) && hasControlDown()) {
            // A Ctrl-scroll step adds or subtracts 1 degree for rotations or 0.1 for offsets and
            // scale, clamped like typed values, whatever the scroll amount.
            for (int i = 0; i < 9; i++) {
                if (!isValueRowVisible(i)) continue;
                int lx0 = controlsRightX;
                int lx1 = controlsRightX + valueLabelW + valueFieldW + valueSpacing + sliderRects[i][2];
                int ly0 = valueGridStartY + i * (valueFieldH + valueSpacing);
                int ly1 = ly0 + valueFieldH;
                if (mouseX >= lx0 && mouseX <= lx1 && mouseY >= ly0 && mouseY <= ly1) {
                    float[] step = new float[]{1, 1, 1, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f};
                    float[] min = new float[]{-360, -360, -360, -5, -5, -5, 0.01f, 0.01f, 0.01f};
                    float[] max = new float[]{360, 360, 360, 5, 5, 5, 10f, 10f, 10f};
                    float dir = d > 0 ? 1 : -1;
                    float[] vals = readCurrentValues();
                    float v = vals[i] + dir * step[i];
                    v = Math.max(min[i], Math.min(max[i], v));
                    applyValue(i, v);
                    return true;
                }
            }
        }

        if (editorLayout.inspector.contains(mouseX, mouseY)) {
            inspectorScroll.scrollBy(-d * 24.0);
            layoutInspectorWidgets();
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void scrubTimeline(double mouseX) {
        // Maps the mouse x to a frame over the current preview length and seeks there.
        int total = getTotalFramesForPreview();
        seekFrame(TimelineMath.frameForX(mouseX, tlx, tlw, total));
    }

    /**
     * A focused edit box gets every key first, so typing a space or F never plays or frames the
     * view.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // If a textbox is focused, let it handle typing; don't intercept keys
        if (getFocused() instanceof EditBox) return super.keyPressed(keyCode, scanCode, modifiers);
        // Space toggles play/pause
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE) {
            togglePlay();
            return true;
        }
        // Left/Right step backward/forward
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT) {
            seekFrame(timelineFrame() + 1);
            return true;
        }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT) {
            seekFrame(timelineFrame() - 1);
            return true;
        }
        // 'F' frames all; Home frames all as well
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_F || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_HOME) {
            frameAll();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }


    /**
     * Keeps the game running beneath the editor instead of pausing it.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Escape takes the same path as Back: stop, release the lease, commit and return to the
     * parent.
     */
    @Override
    public void onClose() {
        finishAndReturn();
    }

    /**
     * Releases the cached inset target whenever the screen is removed, including when it opens a
     * child screen.
     */
    @Override
    public void removed() {
        livePreviewTarget.close();
        super.removed();
    }

    /**
     * Two clicks within 3 seconds are needed. The reset replaces only this activity's global list
     * and part map with empty ones, then rebuilds the frame numbers and rewinds. Metadata and bone
     * animations are left unchanged, and errors are swallowed.
     */
    private void resetCurrentActivity() {
        long now = System.nanoTime();
        if (now > resetArmedUntilNanos) {
            // First click: arm confirmation
            resetArmedUntilNanos = now + 3_000_000_000L; // 3 seconds
            if (resetButton != null) resetButton.setMessage(Component.literal("Confirm"));
            return;
        }
        // Second click within window: proceed with actual reset
        resetArmedUntilNanos = 0L;
        if (resetButton != null) resetButton.setMessage(Component.literal("Reset"));
        try {
            OBJEntityManager.GUI_BUFFER.ensureActivity(getEffectiveActivity());
            OBJEntityManager.GUI_BUFFER.getAnimations().put(getEffectiveActivity(), new ArrayList<>());
            OBJEntityManager.GUI_BUFFER.getAllPartAnimations().put(getEffectiveActivity(), new HashMap<>());
            rebuildPartFrameNumbers();
            OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(0);
            session.seekSeconds(0.0);
            markAnimationDirty();
        } catch (Throwable ignored) {
        }
    }

    private void doExportSnapshot() {
        // Saves the model path, texture choice, activity and full model transform as the current
        // snapshot, then opens the naming screen.
        ExportSnapshotManager.Snapshot snapshot = new ExportSnapshotManager.Snapshot();
        snapshot.modelPath = modelPath;
        // Capture texture selection
        try {
            // The bound texture comes first, then the model's override texture. Material bindings
            // are stored only when non-empty.
            String bound = TextureBindingManager.get(modelPath);
            if (bound != null && !bound.isEmpty()) snapshot.texturePath = bound;
            else if (model != null && model.getOverrideTexture() != null)
                snapshot.texturePath = model.getOverrideTexture().toString();
            // Capture per-material texture bindings so MTL-resolved meshes are preserved
            snapshot.materialTextures = TextureBindingManager.getAllForModel(modelPath);
            if (snapshot.materialTextures != null && snapshot.materialTextures.isEmpty())
                snapshot.materialTextures = null;
        } catch (Throwable ignored) {
        }

        snapshot.activity = getEffectiveActivity();
        // Copy current model transform values
        if (model != null) {
            snapshot.rotationX = model.getRotationX();
            snapshot.rotationY = model.getRotationY();
            snapshot.rotationZ = model.getRotationZ();
            snapshot.offsetX = model.getOffsetX();
            snapshot.offsetY = model.getOffsetY();
            snapshot.offsetZ = model.getOffsetZ();
            snapshot.scaleX = model.getScaleX();
            snapshot.scaleY = model.getScaleY();
            snapshot.scaleZ = model.getScaleZ();
        }
        ExportSnapshotManager.saveCurrent(snapshot);
        // Open name input dialog
        this.minecraft.setScreen(new ExportNameScreen(this));
    }

    // Called by ExportNameScreen to apply a saved snapshot into the current editor
    public void applySnapshot(ExportSnapshotManager.Snapshot snapshot) {
        // Loads a different model only when the path differs and loading succeeds, then applies
        // the texture, the material bindings and the transform. The model is reloaded after
        // material bindings so it picks them up. The activity is split at "@" like the
        // constructor, and the view is reset with frameAll.
        if (snapshot == null) return;
        // Model reload if differs
        if (snapshot.modelPath != null && !snapshot.modelPath.isEmpty() && !snapshot.modelPath.equals(this.modelPath)) {
            try {
                ResourceLocation location = ResourceLocation.parse(snapshot.modelPath);
                OBJModel loaded = OBJLoader.loadWithMTLOrFallback(location);
                if (loaded != null) {
                    this.model = loaded;
                    this.modelPath = snapshot.modelPath;
                    session.replaceAsset(snapshot.modelPath);
                    OBJEntityManager.GUI_BUFFER.setCurrentModel(loaded);
                }
            } catch (Exception ignored) {
            }
        }
        // Apply texture selection
        if (snapshot.texturePath != null && !snapshot.texturePath.isEmpty()) {
            try {
                TextureBindingManager.set(this.modelPath, snapshot.texturePath);
                if (model != null) model.setOverrideTexture(ResourceLocation.parse(snapshot.texturePath));
            } catch (Exception ignored) {
            }
        }
        // Apply per-material bindings and reload the model
        if (snapshot.materialTextures != null && !snapshot.materialTextures.isEmpty()) {
            try {
                for (var materialEntry : snapshot.materialTextures.entrySet()) {
                    if (materialEntry.getKey() != null && materialEntry.getValue() != null && !materialEntry.getValue().isEmpty()) {
                        TextureBindingManager.setForMaterial(this.modelPath, materialEntry.getKey(), materialEntry.getValue());
                    }
                }
                // Reload the model so it resolves the right textures for newly set materials
                if (snapshot.modelPath != null && !snapshot.modelPath.isEmpty()) {
                    ResourceLocation reloadLocation = ResourceLocation.parse(snapshot.modelPath);
                    OBJModel reloaded = OBJLoader.loadWithMTLOrFallback(reloadLocation);
                    if (reloaded != null) {
                        this.model = reloaded;
                        OBJEntityManager.GUI_BUFFER.setCurrentModel(reloaded);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Apply transform values
        if (model != null) {
            model.setRotation(snapshot.rotationX, snapshot.rotationY, snapshot.rotationZ);
            model.setOffset(snapshot.offsetX, snapshot.offsetY, snapshot.offsetZ);
            model.setScale(snapshot.scaleX, snapshot.scaleY, snapshot.scaleZ);
            captureAnimationSetModelTransform();
        }
        // Apply activity if specified
        if (snapshot.activity != null && !snapshot.activity.isEmpty()) {
            if (snapshot.activity.contains("@")) {
                String[] parts = snapshot.activity.split("@", 2);
                adoptEffectiveActivity(parts[0] != null && !parts[0].isEmpty() ? parts[0] : "idle");
                if (parts.length > 1 && parts[1] != null && !parts[1].isEmpty()) {
                    this.displayContext = parts[1];
                }
            } else {
                adoptEffectiveActivity(snapshot.activity);
            }
            OBJEntityManager.GUI_BUFFER.ensureActivity(getEffectiveActivity());
            session.setActivity(getEffectiveActivity());
        }
        if (partList != null) this.rebuildParts();
        frameAll();
        session.markDirty();
    }

    // Render a simple block platform - only a thin layer of blockground tiles
    private void renderBlockPlatform(GuiGraphics gg, PoseStack pose) {
        // Thin platform: 1 block tall, 9x9 grid
        int gridSize = 9;
        // Draws a 9 by 9 grid of unit cubes from -4 to 4 on X and Z, one layer from y -1 to 0, in
        // one QUADS batch with the position-color shader and the current pose.
        int halfGrid = gridSize / 2;

        // Grass-like green top
        int greenTop = 0xFF4CAF50;
        // Dirt-like brown sides
        int brownSide = 0xFF8B5A2B;

        // Render thin platform tiles (grass top + dirt sides only)
        Tesselator tesselator = Tesselator.getInstance();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = tesselator.begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        Matrix4f matrix = pose.last().pose();

        // Draw 9x9 grid platform (grass only on top, dirt on sides)
        for (int x = -halfGrid; x <= halfGrid; x++) {
            for (int z = -halfGrid; z <= halfGrid; z++) {
                renderBlockCube(buffer, matrix, x, -1f, z, greenTop, brownSide);
            }
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private void renderBlockCube(BufferBuilder buffer, Matrix4f matrix,
                                 float x, float y, float z, int topColor, int sideColor) {
        // Cube corners (1x1 block)
        float x0 = x, x1 = x + 1f;
        // Each cube has five faces of four vertices; no bottom face is emitted. Top, front and
        // back are fully opaque, and left and right use alpha 230.
        float y0 = y, y1 = y + 1f;
        float z0 = z, z1 = z + 1f;

        // Extract color components
        int tr = (topColor >> 16) & 0xFF, tg = (topColor >> 8) & 0xFF, tb = topColor & 0xFF;
        // Colors are split from ARGB ints into RGB bytes, and their alpha is replaced by the face
        // alpha.
        int sr = (sideColor >> 16) & 0xFF, sg = (sideColor >> 8) & 0xFF, sb = sideColor & 0xFF;

        // Top face (grass block)
        buffer.addVertex(matrix, x0, y1, z0).setColor(tr, tg, tb, 255);
        buffer.addVertex(matrix, x0, y1, z1).setColor(tr, tg, tb, 255);
        buffer.addVertex(matrix, x1, y1, z1).setColor(tr, tg, tb, 255);
        buffer.addVertex(matrix, x1, y1, z0).setColor(tr, tg, tb, 255);

        // Front face (dirt)
        buffer.addVertex(matrix, x0, y0, z1).setColor(sr, sg, sb, 255);
        buffer.addVertex(matrix, x0, y1, z1).setColor(sr, sg, sb, 255);
        buffer.addVertex(matrix, x1, y1, z1).setColor(sr, sg, sb, 255);
        buffer.addVertex(matrix, x1, y0, z1).setColor(sr, sg, sb, 255);

        // Back face (dirt)
        buffer.addVertex(matrix, x1, y0, z0).setColor(sr, sg, sb, 255);
        buffer.addVertex(matrix, x1, y1, z0).setColor(sr, sg, sb, 255);
        buffer.addVertex(matrix, x0, y1, z0).setColor(sr, sg, sb, 255);
        buffer.addVertex(matrix, x0, y0, z0).setColor(sr, sg, sb, 255);

        // Right face (dirt)
        buffer.addVertex(matrix, x1, y0, z0).setColor(sr, sg, sb, 230);
        buffer.addVertex(matrix, x1, y0, z1).setColor(sr, sg, sb, 230);
        buffer.addVertex(matrix, x1, y1, z1).setColor(sr, sg, sb, 230);
        buffer.addVertex(matrix, x1, y1, z0).setColor(sr, sg, sb, 230);

        // Left face (dirt)
        buffer.addVertex(matrix, x0, y1, z0).setColor(sr, sg, sb, 230);
        buffer.addVertex(matrix, x0, y1, z1).setColor(sr, sg, sb, 230);
        buffer.addVertex(matrix, x0, y0, z1).setColor(sr, sg, sb, 230);
        buffer.addVertex(matrix, x0, y0, z0).setColor(sr, sg, sb, 230);
    }

    /**
     * KEYFRAME previews part keyframes only, BONE previews bones only and BOTH previews both.
     */
    public enum AnimationType {KEYFRAME, BONE, BOTH}

    /**
     * hadTracks separates an activity that had no part map, restored by removal, from one that had
     * an empty map.
     */
    private record PartPresetUndo(String activity, boolean hadTracks,
                                  Map<String, List<Keyframe>> previousTracks,
                                  UnifiedModelConfig.AnimationData previousMetadata,
                                  PresetUndoRevisionGuard.Token revisionToken) {
    }

    // Inner class for the part selection list (supports mouse scroll)
    static class PartList extends ObjectSelectionList<PartList.Entry> {
        /**
         * Taken from Minecraft's current screen when the list is built, and null if that is not
         * this editor.
         */
        private final OBJPartAnimatorScreen parentScreen;

        public PartList(Minecraft mc, int x, int width, int height, int top, int bottom, int itemHeight) {
            // The list is placed at the hierarchy rectangle's x; height, top and row height come
            // from init.
            super(mc, width, height, top, itemHeight);
            this.setX(x);
            this.parentScreen = mc.screen instanceof OBJPartAnimatorScreen ? (OBJPartAnimatorScreen) mc.screen : null;
        }

        @Override
        public int getRowWidth() {
            return AnimatorLayout.selectionListRowWidth(this.width);
        }

        @Override
        protected int getScrollbarPosition() {
            return AnimatorLayout.selectionListScrollbarX(getX(), width);
        }

        public void clearPublic() {
            this.clearEntries();
        }

        public void addPublic(PartList.Entry e) {
            this.addEntry(e);
        }

        /**
         * Matches on entry values, so an empty name picks the "<All>" entry. The second pass
         * handles "<All>" given as a label, since the first pass compares values, and selects the
         * first entry whose value is empty.
         */
        public void selectByName(String name) {
            for (int i = 0; i < this.getItemCount(); i++) {
                PartList.Entry e = this.getEntry(i);
                if (e.value.equals(name) || (name.isEmpty() && e.value.isEmpty())) {
                    this.setSelected(e);
                    return;
                }
            }
            // fallback: if selecting '<All>' choose first entry with empty value
            if ("<All>".equals(name) || (name != null && name.isEmpty())) {
                for (int i = 0; i < this.getItemCount(); i++) {
                    PartList.Entry e = this.getEntry(i);
                    if (e.value.isEmpty()) {
                        this.setSelected(e);
                        return;
                    }
                }
            }
        }

        static class Entry extends ObjectSelectionList.Entry<PartList.Entry> {
            final String label;
            final String value;

            public Entry(String label, String value) {
                this.label = label;
                this.value = value;
            }

            @Override
            public Component getNarration() {
                return Component.literal(label);
            }

            /**
             * Hovered rows are drawn white, the others grey.
             */
            @Override
            public void render(GuiGraphics gg, int idx, int top, int left, int w, int h, int mX, int mY, boolean hov, float pt) {
                int color = hov ? 0xFFFFFF : 0xA0A0A0;
                gg.drawString(Minecraft.getInstance().font, label, left + 4, top + 2, color);
            }

            /**
             * Sets the editor's selection directly, clears any pending pivot and refocuses the
             * camera on the part, or clears focus for "<All>". Returns true so the click is
             * consumed.
             */
            @Override
            public boolean mouseClicked(double mx, double my, int btn) {
                if (Minecraft.getInstance().screen instanceof OBJPartAnimatorScreen screen) {
                    // Select part and refocus the camera on it
                    screen.selectedPart = this.value;
                    screen.pendingPivot = null;
                    screen.pendingPivotPart = null;
                    screen.updateFocusOffset();
                }
                return true;
            }
        }
    }


}
