/*
 * Implements a Minecraft client screen for editing an OBJ model's skeleton, vertex weights and
 * bone keyframe animations, with a 3D viewport, a hierarchy list, a scrollable sectioned inspector
 * and a timeline. The constructor copies the skeleton and animations out of BoneAnimationManager
 * into local staged state. Edits stay local until Save, Apply or Export write them through
 * UnifiedConfigManager and push them back with replaceModelData. init builds every widget, tags
 * each inspector widget with a section and packs them into one scrolling column. Both tick and
 * render advance the shared AnimatorEditorSession clock and pose the skeleton at the playback time
 * before anything is drawn. Quick-rig and preset actions keep undo records that stay usable only
 * while the rig or animation revision they recorded is unchanged.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.client.gui.animator.AnimatorControlInventory;
import com.draritix.objanim.client.gui.animator.AnimatorEditorSession;
import com.draritix.objanim.client.gui.animator.AnimatorLayout;
import com.draritix.objanim.client.gui.animator.BoneAnimatorProjection;
import com.draritix.objanim.client.gui.animator.BoneAnimatorVertexSnapshot;
import com.draritix.objanim.client.gui.animator.BoneTrackPruner;
import com.draritix.objanim.client.gui.animator.CachedLivePreviewTarget;
import com.draritix.objanim.client.gui.animator.EditorAnimationEvaluator;
import com.draritix.objanim.client.gui.animator.InspectorScrollModel;
import com.draritix.objanim.client.gui.animator.InspectorSectionLayout;
import com.draritix.objanim.client.gui.animator.TimelineMath;
import com.draritix.objanim.client.gui.animator.ViewportFitScale;
import com.draritix.objanim.client.gui.animator.preset.AnimationPresetLibrary;
import com.draritix.objanim.client.gui.animator.preset.BoneRoleResolver;
import com.draritix.objanim.client.gui.animator.preset.PresetReplaceConfirmation;
import com.draritix.objanim.client.gui.animator.quickrig.QuadrupedQuickRigApplier;
import com.draritix.objanim.client.gui.animator.quickrig.QuadrupedQuickRigDetector;
import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.OBJEntityManager;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.UnifiedConfigManager;
import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.animation.LoadResult;
import com.draritix.objanim.common.animation.SaveResult;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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

import org.joml.Matrix4f;

/**
 * Mouse input is routed in a fixed priority order (inspector scrollbar, timeline, widgets,
 * viewport tools, camera, value sliders), so changing that order changes which gesture wins where
 * regions overlap.
 */
public class BoneAnimatorScreen extends Screen {
    /**
     * Screen restored by finishAndReturn; when it is an OBJPartAnimatorScreen it also supplies the
     * base model transform and the shared session, and is told to accept the bone playback state
     * on exit.
     */
    private final Screen parent;
    /**
     * May be null; preview, vertex tools, bone placement and the live inset all guard on it and
     * draw or do nothing when it is absent.
     */
    private OBJModel model;
    /**
     * Never null after construction (null becomes ""), so string calls such as startsWith and
     * isEmpty on it need no guard.
     */
    private final String modelPath;
    /**
     * Nine floats in the order rotation XYZ, offset XYZ, scale XYZ, as built by
     * captureModelTransform; passed unchanged to every applyPartPose call so the bone preview sits
     * on the same base transform.
     */
    private final float[] modelBaseTransform;

    // Skeleton and animation data
    private Skeleton skeleton;
    /**
     * Animation being edited; when it came from stagedOrNewAnimation it is the very object held in
     * stagedAnimations, so edits write through to the staged entry without a put.
     */
    private BoneAnimationData currentAnimation;
    /**
     * Per-activity copies of the manager's animations, keyed by name in insertion order; this
     * whole map is what Save and Export persist together with the skeleton.
     */
    private final Map<String, BoneAnimationData> stagedAnimations = new LinkedHashMap<>();
    /**
     * Seeds a new session only; the constructor then replaces it with the session's activity, and
     * the name box keeps it in step afterwards.
     */
    private String currentAnimName = "idle";
    /**
     * Shared with the parent part animator when there is one, so playhead, playing flag and
     * activity carry across both screens.
     */
    private final AnimatorEditorSession session;
    private final EditorAnimationEvaluator animationEvaluator = new EditorAnimationEvaluator();
    /**
     * Holds the cached live inset image; it is redrawn only when beginRefresh says so, and closed
     * in removed.
     */
    private final CachedLivePreviewTarget livePreviewTarget = new CachedLivePreviewTarget();
    /**
     * Frame number shown under the inset, captured at the last refresh so the label matches the
     * cached image rather than the live playhead.
     */
    private int insetFrame;
    private String statusMessage = "";
    /**
     * ARGB colour of the status line; set together with statusMessage by both showStatus overloads
     * and by save, load and export.
     */
    private int statusColor = 0xFFCCCCCC;

    // Bone hierarchy list
    private BoneList boneList;
    /**
     * Primary selection; null means nothing selected and matches the "<None>" list entry, whose
     * bone name is null.
     */
    private String selectedBone = null;

    // Preview area (model viewer)
    private int px, py, pw, ph;
    /**
     * Viewport rectangle (px, py, pw, ph, declared above) and timeline rectangle, all in screen
     * pixels, copied from the AnimatorLayout in init.
     */
    private int tlx, tly, tlw, tlh;
    /**
     * Multiplied by 1.1 per scroll notch and clamped to minZoom..maxZoom, then handed to
     * ViewportFitScale as the zoom factor.
     */
    private float previewZoom = 1f; // 1.0 = fit, 2.0 = 2x zoom, 0.5 = half zoom
    private final float minZoom = 0.1f;
    private final float maxZoom = 10f;
    /**
     * Camera angles in degrees; the orbit drag clamps pitch to ±89 and the view buttons set fixed
     * pairs such as (90, 0) for the side view.
     */
    private float viewYaw = 0f, viewPitch = 0f;
    private boolean orbiting = false;
    /**
     * Last mouse position for middle-drag, shared by orbiting and panning so each drag event
     * applies only the movement since the previous one.
     */
    private int orbitLastX, orbitLastY;
    /**
     * Pan in screen pixels, rounded and added to the viewport centre in mainCamera; cleared by Fit
     * and Reset.
     */
    private float panOffsetX = 0f, panOffsetY = 0f;
    private boolean panning = false;

    // Playback
    private int currentFrame = 0;
    /**
     * Fractional frame position from the session; currentFrame is its floor and is the frame
     * keyframe edits act on.
     */
    private float playbackTime = 0f;
    private boolean playing = false;
    private long lastTickTime = 0L;
    /**
     * Set by a left click inside the timeline so later drags keep scrubbing even after the pointer
     * leaves the bar.
     */
    private boolean timelineDragging = false;
    /**
     * True while setBoxText writes a box, so the name responder ignores the programmatic change
     * instead of treating it as user input.
     */
    private boolean syncingWidgets = false;

    // Value editing bar
    private EditBox[] valueBoxes = new EditBox[9]; // RX, RY, RZ, SX, SY, SZ, PX, PY, PZ
    /**
     * The y entry is rewritten by layoutInspectorWidgets whenever the inspector scrolls, so hit
     * tests and drawing follow the boxes.
     */
    private int[][] sliderRects = new int[9][4]; // x, y, w, h for each slider track
    /**
     * Values 100 to 105 mean a bone-settings slider (index minus 100); render and drag code tell
     * the two grids apart by this offset.
     */
    private int activeSlider = -1; // -1: none; otherwise index of slider being dragged
    /**
     * The drag works relative to this start value and start x, so grabbing the track anywhere does
     * not jump the value to the click position.
     */
    private float sliderDragStartVal = 0f;
    private int sliderDragStartX = 0;

    // Weight painting
    private boolean weightPaintMode = false;
    /**
     * Brush radius in model units; getBoneScale converts it to pixels, and Shift+scroll, the +/-
     * buttons and the box all keep it at least 0.01 or 0.05.
     */
    private float brushRadius = 0.5f;
    /**
     * Multiplier on the falloff curve; the box and buttons clamp it to 0.01..1.
     */
    private float brushStrength = 0.5f;
    /**
     * Exponent of the paint falloff; also passed to autoWeightVertices. No control changes it.
     */
    private float brushFalloff = 2.0f;
    private BrushMode brushMode = BrushMode.ADD;
    /**
     * Its label is the brush mode name and is updated by cycleBrushMode.
     */
    private Button brushModeButton;

    /**
     * Paint operations cycled in this order by cycleBrushMode; paintWeightAt gives each its own
     * weight formula.
     */
    public enum BrushMode { ADD, SUBTRACT, SMOOTH, SET }

    // Bone display settings
    private float boneDisplayScale = 1.0f;
    /**
     * Text is parsed into boneDisplayScale, clamped to 0.1..5, which widens or narrows the drawn
     * bone octahedra; enabled only in bone-settings mode.
     */
    private EditBox boneScaleBox;

    // Bone settings panel (6 value boxes: HeadX,HeadY,HeadZ,TailX,TailY,TailZ)
    private boolean boneSettingsMode = false;
    /**
     * Toggles between the nine animation value rows and the six head/tail rows; its label names
     * the mode it switches to.
     */
    private Button boneSettingsButton;
    private Button addKeyframeButton;
    private Button removeKeyframeButton;
    /**
     * Edit the selected bone's rest head and tail, reusing the value-grid rows; only one of the
     * two grids is visible at a time.
     */
    private EditBox[] boneSettingsBoxes = new EditBox[6]; // HeadX,HeadY,HeadZ,TailX,TailY,TailZ
    /**
     * Slider tracks for the six bone-settings rows, kept like sliderRects.
     */
    private int[][] boneSettingsSliderRects = new int[6][4];

    // Dragging bones
    private boolean draggingBone = false;
    /**
     * Bone moved by the current left-drag; lastMouseX/Y hold the previous pointer position, so
     * each drag event moves the bone by one step of motion.
     */
    private String dragBone = null;
    private int lastMouseX = 0, lastMouseY = 0;

    // Vertex bone assignment
    private boolean showVertices = false;
    /**
     * Indices into vertexSnapshot; entries outside the vertex count are dropped whenever a new
     * snapshot is captured.
     */
    private final Set<Integer> selectedVertices = new HashSet<>();
    /**
     * Captured model geometry used for weight keys, vertex positions and the quick-rig mesh; null
     * when the model is missing or capture failed.
     */
    private BoneAnimatorVertexSnapshot vertexSnapshot;
    private BoneAnimatorProjection projection;
    /**
     * Geometry revision the snapshot was taken at; it starts at Long.MIN_VALUE, meaning none yet,
     * and is also stored after a failed capture so it is not retried until the geometry changes.
     */
    private long vertexSnapshotRevision = Long.MIN_VALUE;
    /**
     * Last evaluation produced by renderModelPreview for the main viewport.
     */
    private EditorAnimationEvaluator.Evaluation renderedPreview;
    /**
     * Reused projection buffers; projectBonePointInto writes into the array passed and returns it,
     * so each result stays valid only until that buffer is used again.
     */
    private final float[][] boneShapeProjection = new float[6][3];
    private final float[] boneLabelProjection = new float[3];
    private final float[] boneHitHeadProjection = new float[3];
    private final float[] boneHitTailProjection = new float[3];
    /**
     * Scratch result of screenDeltaToWorld, returned by reference to the bone drag.
     */
    private final float[] rigDragDelta = new float[3];
    /**
     * Chosen from Ctrl and Shift at mouse-down and applied when the selection rectangle is
     * released, so modifier changes during the drag are ignored.
     */
    private BoneAnimatorProjection.SelectionOp vertexSelectionOp = BoneAnimatorProjection.SelectionOp.REPLACE;
    private boolean rectSelecting = false;
    /**
     * Selection rectangle corners in screen pixels; the start is fixed at press and the end
     * follows the drag.
     */
    private int rectStartX, rectStartY, rectEndX, rectEndY;

    // Multi-select for bones
    private Set<String> selectedBones = new HashSet<>();

    // UI Elements
    private Button playButton;
    /**
     * Enabled states are recomputed by updateButtonVisibility from selection, skeleton and
     * snapshot state.
     */
    private Button addBoneButton, deleteBoneButton, autoWeightButton, setParentButton;
    /**
     * When non-null, the next bone picked in the list or the viewport becomes this bone's parent;
     * "<None>" makes it a root.
     */
    private String pendingParentChild;
    private Button weightPaintButton, showVerticesButton;
    private Button assignVertsButton, boneFromVertsButton, clearSelectionButton;
    private Button quickRigDetectButton, quickRigSwapFrontBackButton, quickRigSwapLeftRightButton;
    private Button quickRigApplyButton, quickRigCancelButton, quickRigUndoButton;
    /**
     * Result of the last leg detection; its safeToApply flag gates the apply button.
     */
    private QuadrupedQuickRigDetector.Result quickRigDetection;
    /**
     * Draft leg assignment shown as a preview; the swap buttons replace it with swapped copies and
     * leave the skeleton alone.
     */
    private QuadrupedQuickRigDetector.RigDraft quickRigDraft;
    /**
     * Per source vertex: -1 for no role, 0 for body, 1 to 4 for a leg role's ordinal plus one;
     * renderVertices colours vertices from it.
     */
    private int[] quickRigVertexRoles = new int[0];
    /**
     * Stamp per vertex of the last paint call that touched it; matching paintEpoch marks "already
     * seen this call", so the arrays need no clearing between calls.
     */
    private int[] paintVisitEpoch = new int[0];
    /**
     * Strongest brush influence found for each vertex in the current paint call.
     */
    private float[] paintInfluence = new float[0];
    /**
     * Weight each touched vertex had before this paint call wrote anything.
     */
    private float[] paintExistingWeight = new float[0];
    /**
     * Compact list of the vertices touched this call; only its first touchedCount entries are
     * meaningful.
     */
    private int[] paintTouchedVertices = new int[0];
    /**
     * Incremented per paint call; wrapped back to 1 before reaching Integer.MAX_VALUE.
     */
    private int paintEpoch = 1;
    /**
     * Undo record for the last applied leg rig; it stays valid only while rig and animation
     * revisions still match.
     */
    private QuickRigUndo quickRigUndo;
    private Button clearWeightPaintButton;
    private Button brushRadiusMinusButton, brushRadiusPlusButton;
    private Button brushStrengthMinusButton, brushStrengthPlusButton;
    private EditBox brushRadiusBox;
    private EditBox brushStrengthBox;
    private EditBox animNameBox;
    /**
     * Cycles through AnimationPresetLibrary.list(); changing the value records its id and cancels
     * any armed replace confirmation.
     */
    private CycleButton<AnimationPresetLibrary.PresetInfo> presetSelector;
    private Button presetApplyButton, presetUndoButton;
    /**
     * Kept across init calls; when no preset with this id exists, init falls back to the first
     * listed preset.
     */
    private String selectedPresetId = "objanim:idle_breathe";
    /**
     * Two-click guard: a request is armed on the first click and committed only when the second
     * click repeats exactly the same request.
     */
    private final PresetReplaceConfirmation presetReplaceConfirmation = new PresetReplaceConfirmation();
    /**
     * State captured just before the last preset commit; cleared by undo or once later edits make
     * it stale.
     */
    private BonePresetUndo lastBonePresetUndo;

    // Control coordinates
    private int controlsRightX = 0;
    /**
     * Inspector column x and width, reused by render to place value labels and sliders.
     */
    private int controlsColW = 0;
    /**
     * Screen y of the first row of the active value grid; refreshed from the first box after every
     * inspector layout.
     */
    private int valueGridStartY = 0;
    private int valueFieldH = 14;
    private int valueFieldW = 50;
    private int valueLabelW = 24;
    private int valueSpacing = 2;
    /**
     * Rectangles for every panel, recomputed from the screen size in each init.
     */
    private AnimatorLayout editorLayout;
    private final InspectorScrollModel inspectorScroll = new InspectorScrollModel();
    /**
     * Widgets living in the scrollable inspector column; their indices are the control ids given
     * to InspectorSectionLayout.
     */
    private final List<AbstractWidget> inspectorWidgets = new ArrayList<>();
    /**
     * Identity maps because widgets are keyed by instance; this one holds each widget's y relative
     * to the inspector top as placed by init.
     */
    private final Map<AbstractWidget, Integer> inspectorLogicalY = new IdentityHashMap<>();
    /**
     * What the editor wants shown, kept apart from widget.visible, which layout also clears for
     * widgets scrolled out of view.
     */
    private final Map<AbstractWidget, Boolean> inspectorDesiredVisible = new IdentityHashMap<>();
    /**
     * Section name per widget; untagged widgets default to "bone".
     */
    private final Map<AbstractWidget, String> inspectorSections = new IdentityHashMap<>();
    /**
     * Packed y inside the scrollable content, produced by InspectorSectionLayout.pack.
     */
    private final Map<AbstractWidget, Integer> inspectorPackedY = new IdentityHashMap<>();
    /**
     * Content y where each section header begins; used for drawing headers and for jumping with
     * the tabs.
     */
    private final Map<String, Integer> inspectorSectionStarts = new LinkedHashMap<>();
    private final Map<String, Button> inspectorNavigationButtons = new LinkedHashMap<>();
    /**
     * Tab buttons, excluded from registration so they stay fixed above the scrolled content.
     */
    private final Set<AbstractWidget> inspectorNavigationWidgets = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Total packed height; with the viewport height it decides whether scrolling is possible.
     */
    private int inspectorContentHeight;
    /**
     * Logical y of the value grid relative to the inspector top.
     */
    private int valueGridLogicalY;
    private boolean draggingInspectorScrollbar;
    /**
     * Forces rebuildInspectorPacking to repack on its next call; set whenever desired visibility
     * changes.
     */
    private boolean inspectorLayoutDirty = true;
    /**
     * Section whose tab is disabled; the last tab pressed.
     */
    private String currentInspectorSection = "bone";
    /**
     * Height reserved for the tab row; inspectorContentTop sits this far below the inspector top.
     */
    private static final int INSPECTOR_NAV_HEIGHT = 20;
    private static final int INSPECTOR_HEADER_HEIGHT = 13;
    /**
     * Flow-layout cursor for toolbar buttons, advanced by nextToolbarRect.
     */
    private int toolbarCursorX, toolbarCursorY;
    private int toolbarRowHeight;
    /**
     * Guards finishAndReturn against running twice, for example when setScreen triggers another
     * close callback.
     */
    private boolean finishingEditor;
    /**
     * Tooltips for widgets and screen regions; widget tips are registered in init and region tips
     * each frame.
     */
    private final TooltipHelper tooltipHelper = new TooltipHelper();

    /**
     * Takes the transform and session from an OBJPartAnimatorScreen parent when there is one,
     * otherwise builds its own; then copies the rig and animations from the manager so edits do
     * not reach shared data until saved.
     */
    public BoneAnimatorScreen(Screen parent, OBJModel model, String modelPath) {
        super(Component.literal("Bone Animator"));
        this.parent = parent;
        this.model = model;
        this.modelPath = modelPath != null ? modelPath : "";
        // The part animator's set transform keeps both editors on the same base pose; otherwise
        // the model's own rotation, offset and scale are read once here.
        this.modelBaseTransform = parent instanceof OBJPartAnimatorScreen part
            ? part.getAnimationSetModelTransform()
            : captureModelTransform(model);
        this.session = parent instanceof OBJPartAnimatorScreen sessionParent
            ? sessionParent.getAnimatorSession()
            : new AnimatorEditorSession(this.modelPath, currentAnimName);
        // The session's activity wins over the "idle" default, so reopening the editor continues
        // the activity the part animator was on.
        this.currentAnimName = session.activity();
        this.playing = session.playing();

        // Load or create skeleton
        BoneAnimationManager manager = BoneAnimationManager.getInstance();
        BoneAnimationManager.ModelRigSnapshot snapshot = manager.getModelSnapshot(this.modelPath);
        Skeleton existingSkeleton = snapshot == null ? null : snapshot.skeleton();
        // A copy, so bone and weight edits leave the manager's skeleton untouched until Save,
        // Apply or Export calls replaceModelData.
        this.skeleton = existingSkeleton == null ? new Skeleton(this.modelPath) : existingSkeleton.copy();
        // Each animation is copied too; a missing snapshot yields an empty staged map.
        replaceStagedAnimations(snapshot == null ? Map.of() : snapshot.animations());
        this.currentAnimation = stagedOrNewAnimation(currentAnimName);
        // Places the playhead from the session clock before the first render.
        updatePlaybackFromSession();
    }

    /**
     * A null model gives the identity transform: zero rotations and offsets, unit scales, in the
     * same nine-slot order as modelBaseTransform.
     */
    private static float[] captureModelTransform(OBJModel model) {
        return model == null
            ? new float[] {0F, 0F, 0F, 0F, 0F, 0F, 1F, 1F, 1F}
            : new float[] {
                model.getRotationX(), model.getRotationY(), model.getRotationZ(),
                model.getOffsetX(), model.getOffsetY(), model.getOffsetZ(),
                model.getScaleX(), model.getScaleY(), model.getScaleZ()
            };
    }

    /**
     * Runs on first open and again on every resize or return to this screen, rebuilding all
     * widgets from scratch; every inspector map is therefore cleared first, while editing state
     * such as selections and modes lives in fields and survives.
     */
    @Override
    protected void init() {
        // Reset so a rebuilt screen can close again after an earlier Back set the guard.
        finishingEditor = false;
        // Any armed replace confirmation belonged to the old widgets and is dropped, and the apply
        // button is rebuilt with its default label.
        presetReplaceConfirmation.cancel();
        editorLayout = AnimatorLayout.compute(this.width, this.height);
        inspectorWidgets.clear();
        inspectorLogicalY.clear();
        inspectorDesiredVisible.clear();
        inspectorSections.clear();
        inspectorPackedY.clear();
        inspectorSectionStarts.clear();
        inspectorNavigationButtons.clear();
        inspectorNavigationWidgets.clear();
        inspectorContentHeight = 0;
        inspectorLayoutDirty = true;
        // A skeleton copied from the manager may not have its bind pose yet; bone drawing and
        // weight work read it.
        if (skeleton != null && !skeleton.isBindPoseComputed()) {
            skeleton.computeBindPose();
        }
        // Recaptures vertex data only if the model's geometry revision changed since the last
        // capture.
        ensureVertexSnapshot();

        // Layout: viewport and inspector come from the computed editor layout.
        int margin = editorLayout.margin;
        px = editorLayout.viewport.x();
        py = editorLayout.viewport.y();
        pw = editorLayout.viewport.width();
        ph = editorLayout.viewport.height();

        // Controls column
        int rightX = editorLayout.inspector.x();
        // Six pixels are left for the scrollbar strip drawn on the inspector's right edge, and the
        // width never drops below 64.
        int rightW = Math.max(64, editorLayout.inspector.width() - 6);
        controlsRightX = rightX;
        controlsColW = rightW;

        // Timeline
        tlx = editorLayout.timeline.x();
        tly = editorLayout.timeline.y();
        tlw = editorLayout.timeline.width();
        tlh = editorLayout.timeline.height();

        // Hierarchy panel
        int listTop = editorLayout.hierarchy.y();
        int listHeight = editorLayout.hierarchy.height();
        // Row height 18; the list is added as renderable-only plus widget below so it both draws
        // and receives input.
        boneList = new BoneList(this.minecraft, editorLayout.hierarchy.x(), editorLayout.hierarchy.width(), listHeight, listTop, 18);
        addRenderableOnly(boneList);
        addWidget(boneList);

        // Populate bone hierarchy
        rebuildBoneList();

        // Control buttons grouped in the inspector.
        int row = 0;
        // Each inspector row is 16 px high plus a 4 px gap, so row n starts at py + n*20; for
        // example row 3 is at py + 60. These y values are provisional: registration turns them
        // into offsets and the section packer moves the widgets.
        int btnH = 16;
        int btnGap = 4;
        // Every toolbar and inspector button is a VrrwButton taking bounds, label, action and the
        // same colour value.
        addBoneButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal("+ Bone"),
                b -> createNewBone(), 0xFF6FE7FF));
        deleteBoneButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal("- Bone"),
                b -> deleteSelectedBone(), 0xFF6FE7FF));
        setParentButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal("Set Parent"),
                b -> setParentForSelected(), 0xFF6FE7FF));
        autoWeightButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal("Auto Weight"),
                b -> autoWeightAll(), 0xFF6FE7FF));
        quickRigDetectButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH,
                Component.literal("Beine erkennen"), b -> detectQuickRig(), 0xFF6FE7FF));
        quickRigSwapFrontBackButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH,
                Component.literal("Vorn / Hinten tauschen"), b -> swapQuickRigFrontBack(), 0xFF6FE7FF));
        quickRigSwapLeftRightButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH,
                Component.literal("Links / Rechts tauschen"), b -> swapQuickRigLeftRight(), 0xFF6FE7FF));
        quickRigApplyButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH,
                Component.literal("Beine anwenden"), b -> applyQuickRig(), 0xFF6FE7FF));
        quickRigCancelButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH,
                Component.literal("Vorschau abbrechen"), b -> cancelQuickRigPreview(), 0xFF6FE7FF));
        quickRigUndoButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH,
                Component.literal("Rig rückgängig"), b -> undoQuickRig(), 0xFF6FE7FF));
        showVerticesButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal(showVertices ? "Sel Verts: ON" : "Sel Verts: OFF"),
                b -> toggleShowVertices(), 0xFF6FE7FF));

        assignVertsButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal("Assign Verts"),
                b -> assignSelectedVerticesToBone(), 0xFF6FE7FF));
        boneFromVertsButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal("Bone from Verts"),
                b -> createBoneFromSelectedVertices(), 0xFF6FE7FF));

        clearSelectionButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal("Clear Selection"),
                b -> clearEditorSelection(), 0xFF6FE7FF));

        // Weight paint controls
        weightPaintButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal(weightPaintMode ? "Paint: ON" : "Paint: OFF"),
                b -> toggleWeightPaint(), 0xFF6FE7FF));
        brushModeButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal(brushMode.name()),
                b -> cycleBrushMode(), 0xFF6FE7FF));
        clearWeightPaintButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal("Clear Weight"),
                b -> clearWeightPaintForSelected(), 0xFF6FE7FF));
        int btnSmall = 16;
        // Width left for the two number boxes after two 16 px buttons and gaps; for rightW 120
        // that is 120 - 32 - 4 = 84, so each box is 84/2 - 2 = 40 px and the plus button sits at
        // rightX + 18 + 42.
        int fieldMid = rightW - 2*btnSmall - 4;
        brushRadiusMinusButton = addRenderableWidget(new VrrwButton(rightX, py + row*(btnH+btnGap), btnSmall, btnH, Component.literal("-"),
                b -> adjustBrushRadius(-0.01f), 0xFF6FE7FF));
        brushRadiusBox = new EditBox(this.font, rightX + btnSmall + 2, py + row*(btnH+btnGap), fieldMid/2 - 2, btnH, Component.literal("R"));
        brushRadiusBox.setValue(String.format(Locale.ROOT, "%.2f", brushRadius));
        brushRadiusBox.setMaxLength(5);
        // Accepts a comma as decimal separator; text that does not parse leaves the previous
        // radius in place, and parsed values below 0.01 become 0.01.
        brushRadiusBox.setResponder(txt -> { try { brushRadius = Math.max(0.01f, Float.parseFloat(txt.replace(',', '.'))); } catch (Exception ignored) {} });
        addRenderableWidget(brushRadiusBox);
        brushRadiusPlusButton = addRenderableWidget(new VrrwButton(rightX + btnSmall + 2 + fieldMid/2, py + (row++)*(btnH+btnGap), btnSmall, btnH, Component.literal("+"),
                b -> adjustBrushRadius(0.01f), 0xFF6FE7FF));

        brushStrengthMinusButton = addRenderableWidget(new VrrwButton(rightX, py + row*(btnH+btnGap), btnSmall, btnH, Component.literal("-"),
                b -> adjustBrushStrength(-0.01f), 0xFF6FE7FF));
        brushStrengthBox = new EditBox(this.font, rightX + btnSmall + 2, py + row*(btnH+btnGap), fieldMid/2 - 2, btnH, Component.literal("S"));
        brushStrengthBox.setValue(String.format(Locale.ROOT, "%.2f", brushStrength));
        brushStrengthBox.setMaxLength(4);
        // Clamped to 0.01..1; the four-character limit fits values such as "0.50".
        brushStrengthBox.setResponder(txt -> { try { brushStrength = Math.max(0.01f, Math.min(1.0f, Float.parseFloat(txt.replace(',', '.')))); } catch (Exception ignored) {} });
        addRenderableWidget(brushStrengthBox);
        brushStrengthPlusButton = addRenderableWidget(new VrrwButton(rightX + btnSmall + 2 + fieldMid/2, py + (row++)*(btnH+btnGap), btnSmall, btnH, Component.literal("+"),
                b -> adjustBrushStrength(0.01f), 0xFF6FE7FF));
        // Bone scale display control
        boneScaleBox = new EditBox(this.font, rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal("Bone Size"));
        // Two decimals with Locale.ROOT so the text always uses a dot, which the responder parses
        // back.
        boneScaleBox.setValue(String.format(Locale.ROOT, "%.2f", boneDisplayScale));
        boneScaleBox.setMaxLength(5);
        boneScaleBox.setResponder(txt -> {
            try {
                boneDisplayScale = Math.max(0.1f, Math.min(5.0f, Float.parseFloat(txt.replace(',', '.'))));
            } catch (Exception ignored) {}
        });
        addRenderableWidget(boneScaleBox);

        // Bone settings toggle button
        boneSettingsButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal(boneSettingsMode ? "Animation" : "Bone Settings"),
                b -> toggleBoneSettingsMode(), 0xFF6FE7FF));
        // Skipping a row leaves a visual gap; the packer still orders widgets by their original y.
        row++; // Small gap between tools and animation/keyframe actions.
        // "+ Keyframe" takes keyframeRow and "- Keyframe" the next row, keeping them adjacent
        // below the gap.
        int keyframeRow = row;
        row += 1;
        addKeyframeButton = addRenderableWidget(new VrrwButton(rightX, py + keyframeRow*(btnH+btnGap), rightW, btnH, Component.literal("+ Keyframe"),
                b -> addKeyframeForSelected(), 0xFF6FE7FF));
        removeKeyframeButton = addRenderableWidget(new VrrwButton(rightX, py + (row++)*(btnH+btnGap), rightW, btnH, Component.literal("- Keyframe"),
                b -> removeKeyframeForSelected(), 0xFF6FE7FF));

        // Animation value fields
        row++; // Add spacing before the value fields
        // Label order matches the value index used everywhere: 0-2 rotation, 3-5 scale, 6-8
        // position.
        String[] labels = {"RX","RY","RZ","SX","SY","SZ","PX","PY","PZ"};
        // Rows are at least 14 px high (16 with these buttons); boxes are half the column width
        // clamped to 44..56 px, and labels at least 20 px.
        int fieldH = Math.max(14, btnH);
        int fieldW = Math.max(44, Math.min(56, rightW / 2));
        int labelW = Math.max(20, this.font.width("RX") + 6);
        int spacing = 4;
        // The grid starts after all rows placed above it; later layouts refresh this from the
        // first visible grid box.
        valueGridStartY = py + (row)*(btnH+btnGap);
        // Stored relative to the inspector top so it stays meaningful when the inspector scrolls.
        valueGridLogicalY = valueGridStartY - editorLayout.inspector.y();
        valueLabelW = labelW;
        valueFieldH = fieldH;
        valueFieldW = fieldW;
        valueSpacing = spacing;
        for (int i=0;i<9;i++){
            // Row i sits i*(fieldH + spacing) below the grid start; with fieldH 16 and spacing 4,
            // row 2 is 40 px down.
            int y = valueGridStartY + i*(fieldH+spacing);
            final int idx = i;
            valueBoxes[i] = new EditBox(this.font, rightX+labelW+spacing, y, fieldW, fieldH, Component.literal(labels[i]));
            valueBoxes[i].setMaxLength(6);
            // Each keystroke re-parses the box and writes the value into a keyframe at the
            // playhead through onValueChanged.
            valueBoxes[i].setResponder(txt -> { onValueChanged(idx); });
            addRenderableWidget(valueBoxes[i]);
            // Slider track to the right of the box
            int sx = rightX+labelW+spacing+fieldW+spacing;
            // The slider runs from after the box to the screen's right margin and is never
            // narrower than 24 px.
            int sw = Math.max(24, width - margin - sx);
            sliderRects[i][0]=sx; sliderRects[i][1]=y; sliderRects[i][2]=sw; sliderRects[i][3]=fieldH;
        }

        // Bone settings value fields (same layout, repurposed) — hidden by default
        String[] boneLabels = {"HX","HY","HZ","TX","TY","TZ"};
        // These six boxes share the rows of the first six value boxes; updateModeVisibility shows
        // only one set.
        for (int i=0;i<boneSettingsBoxes.length;i++){
            int y = valueGridStartY + i*(fieldH+spacing);
            boneSettingsBoxes[i] = new EditBox(this.font, rightX+labelW+spacing, y, fieldW, fieldH, Component.literal(boneLabels[i]));
            boneSettingsBoxes[i].setMaxLength(6);
            final int idx = i;
            boneSettingsBoxes[i].setResponder(txt -> { onBoneSettingChanged(idx); });
            addRenderableWidget(boneSettingsBoxes[i]);
            int sx = rightX+labelW+spacing+fieldW+spacing;
            int sw = Math.max(24, width - margin - sx);
            boneSettingsSliderRects[i][0]=sx; boneSettingsSliderRects[i][1]=y; boneSettingsSliderRects[i][2]=sw; boneSettingsSliderRects[i][3]=fieldH;
        }

        List<AnimationPresetLibrary.PresetInfo> presets = AnimationPresetLibrary.list();
        // Falls back to the first listed preset when the remembered id is unknown, and the id is
        // then rewritten to match what is shown.
        AnimationPresetLibrary.PresetInfo selectedPreset = AnimationPresetLibrary.find(selectedPresetId).orElse(presets.get(0));
        selectedPresetId = selectedPreset.id();
        // Preset controls start four pixels below the ninth value row.
        int presetY = valueGridStartY + 9 * (fieldH + spacing) + 4;
        presetSelector = addRenderableWidget(CycleButton.<AnimationPresetLibrary.PresetInfo>builder(info -> Component.literal(info.display()))
                .withValues(presets).displayOnlyValue().withInitialValue(selectedPreset)
                .create(rightX, presetY, rightW, btnH, Component.literal("Animation Preset"),
                        (button, value) -> {
                            // Selecting a different preset cancels an armed replacement so the
                            // next click previews the new preset instead of confirming the old
                            // one.
                            selectedPresetId = value.id();
                            cancelPresetReplacement();
                        }));
        presetApplyButton = addRenderableWidget(new VrrwButton(rightX, presetY + btnH + btnGap, rightW, btnH,
                Component.literal("Preview / Apply"), button -> previewOrApplyBonePreset(),
                0xFF6FE7FF));
        presetUndoButton = addRenderableWidget(new VrrwButton(rightX, presetY + 2 * (btnH + btnGap), rightW, btnH,
                Component.literal("Undo Preset"), button -> undoLastBonePreset(),
                0xFF6FE7FF));
        // Enabled only when an undo record survived from before this init.
        presetUndoButton.active = lastBonePresetUndo != null;

        // Order matters: sections are tagged before registration (which only defaults untagged
        // widgets to "bone"), and mode visibility is set before registration so desired states are
        // recorded; tabs are added after registration and packing runs last.
        assignBoneInspectorSections();
        updateModeVisibility(); // Initialize visibility
        registerInspectorWidgets();
        addInspectorNavigation();
        layoutInspectorWidgets();

        // Top bar controls
        beginToolbarFlow();
        // Below 300 px the toolbar uses its narrowest widths and below 420 px medium widths;
        // nextToolbarRect wraps to a new row when a button no longer fits.
        boolean tinyToolbar = width < 300;
        int compactW = tinyToolbar ? 20 : (width < 420 ? 24 : 30);
        AnimatorLayout.Rect br = nextToolbarRect(tinyToolbar ? 30 : (width < 420 ? 36 : 42));
        playButton = addRenderableWidget(new VrrwButton(br.x(), br.y(), br.width(), br.height(), Component.literal(playing?"Pause":"Play"), b -> togglePlay(),
                0xFF6FE7FF));
        br = nextToolbarRect(compactW);
        // Jump-to-start pauses playback first, then seeks frame 0 and refreshes the play label
        // from the session.
        addRenderableWidget(new VrrwButton(br.x(), br.y(), br.width(), br.height(), Component.literal("|<"), b -> { session.setPlaying(false, System.nanoTime()); seekFrame(0); playing = session.playing(); updatePlayButton(); },
                0xFF6FE7FF));
        br = nextToolbarRect(compactW);
        addRenderableWidget(new VrrwButton(br.x(), br.y(), br.width(), br.height(), Component.literal("<"), b -> seekFrame(currentFrame-1),
                0xFF6FE7FF));
        br = nextToolbarRect(compactW);
        addRenderableWidget(new VrrwButton(br.x(), br.y(), br.width(), br.height(), Component.literal(">"), b -> seekFrame(currentFrame+1),
                0xFF6FE7FF));
        br = nextToolbarRect(compactW);
        // Seeks the last frame, or frame 0 when the animation has no frames.
        addRenderableWidget(new VrrwButton(br.x(), br.y(), br.width(), br.height(), Component.literal(">|"), b -> seekFrame(Math.max(0, getTotalFrames()-1)),
                0xFF6FE7FF));

        br = nextToolbarRect(tinyToolbar ? 48 : (width < 420 ? 62 : 90));
        animNameBox = new EditBox(this.font, br.x(), br.y(), br.width(), br.height(), Component.literal("Anim"));
        animNameBox.setValue(currentAnimName);
        animNameBox.setMaxLength(32);
        // Typing a name switches to that activity's staged animation or a fresh one, and the
        // session's activity follows; blank text and programmatic updates are ignored. A fresh
        // animation is not added to stagedAnimations until Save, Export or a preset stores it.
        animNameBox.setResponder(txt -> {
            if (syncingWidgets || txt.isBlank()) return;
            currentAnimName = txt.trim();
            session.setActivity(currentAnimName);
            cancelPresetReplacement();
            currentAnimation = stagedOrNewAnimation(currentAnimName);
            updatePlaybackFromSession();
        });
        addRenderableWidget(animNameBox);

        br = nextToolbarRect(tinyToolbar ? 40 : 48);
        addRenderableWidget(new VrrwButton(br.x(), br.y(), br.width(), br.height(), Component.literal("Apply"), b -> savePositionToMainScreen(),
                0xFF6FE7FF));
        br = nextToolbarRect(tinyToolbar ? 36 : 44);
        addRenderableWidget(new VrrwButton(br.x(), br.y(), br.width(), br.height(), Component.literal("Save"), b -> saveAll(),
                0xFF6FE7FF));
        br = nextToolbarRect(tinyToolbar ? 36 : 44);
        addRenderableWidget(new VrrwButton(br.x(), br.y(), br.width(), br.height(), Component.literal("Load"), b -> loadAll(),
                0xFF6FE7FF));
        br = nextToolbarRect(tinyToolbar ? 42 : 52);
        addRenderableWidget(new VrrwButton(br.x(), br.y(), br.width(), br.height(), Component.literal("Export"), b -> exportBoneConfig(),
                0xFF6FE7FF));
        br = nextToolbarRect(tinyToolbar ? 42 : 50);
        // Opens the INFLOW editor for the same model with this screen as its parent.
        addRenderableWidget(new VrrwButton(br.x(), br.y(), br.width(), br.height(), Component.literal("INFLOW"),
            b -> this.minecraft.setScreen(new InflowEditorScreen(this, model, modelPath)),
            0xFF6FE7FF));
        br = nextToolbarRect(tinyToolbar ? 36 : 44);
        addRenderableWidget(new VrrwButton(br.x(), br.y(), br.width(), br.height(), Component.literal("Back"), b -> finishAndReturn(),
                0xFF6FE7FF));

        // Viewport controls
        addViewportButtons();

        // Re-synchronises session activity, playhead and value boxes after the rebuild; tooltips
        // come last because they scan all children.
        session.setActivity(currentAnimName);
        updatePlaybackFromSession();
        updateValueBoxes();
        registerTooltips();
    }

    /**
     * Looks tips up by each widget's visible label text, so labels act as keys: any widget whose
     * message equals a listed label, edit boxes included, receives that tip.
     */
    private void registerTooltips() {
        tooltipHelper.clear();
        for (GuiEventListener child : children()) {
            if (!(child instanceof AbstractWidget widget)) continue;
            // Labels are read once at registration; a widget whose label changes later, such as
            // Play to Pause, keeps the tip it got here.
            String label = widget.getMessage().getString();
            String tip = switch (label) {
                case "Play", "Pause" -> "Play or pause the current animation. The < and > buttons step one frame.";
                case "|<" -> "Jump to the first animation frame.";
                case "<" -> "Step backward by one animation frame.";
                case ">" -> "Step forward by one animation frame.";
                case ">|" -> "Jump to the last animation frame.";
                case "Beine erkennen" -> "Detect four disconnected legs and preview FL, FR, RL and RR without changing the rig.";
                case "Vorn / Hinten tauschen" -> "Correct the preview if front and rear legs were inferred in reverse.";
                case "Links / Rechts tauschen" -> "Correct the preview if left and right legs were inferred in reverse.";
                case "Beine anwenden" -> "Atomically create or reuse four semantic leg bones and assign only unambiguous vertices.";
                case "Vorschau abbrechen" -> "Discard the leg preview without changing the skeleton or weights.";
                case "Rig rückgängig" -> "Undo the last leg-rig application while no rig or animation content was edited afterward.";
                case "Assign Verts" -> "Give the selected bone exclusive weight 1.0 on the selected vertices.";
                case "Bone from Verts" -> "Create one bone from the selected vertices and assign them exclusively.";
                case "Clear Selection" -> "Clear selected vertices and bones.";
                case "+ Keyframe" -> "Capture rotation, scale and position at the playhead.";
                case "- Keyframe" -> "Remove the selected bone's keyframe at the playhead.";
                case "Preview / Apply", "Confirm Replace" -> "Preview the selected preset in the editor. Existing activity data requires a second confirmation.";
                case "Undo Preset" -> "Restore the editor state from immediately before the last preset. Manual edits are never rolled back.";
                case "Set Parent", "Pick Parent" -> "Choose the selected bone's parent. Cycles are rejected.";
                case "Fit" -> "Fit the model and clear viewport pan.";
                case "Fr" -> "Front view.";
                case "Si" -> "Side view.";
                case "Top" -> "Top view.";
                case "R" -> "Reset viewport camera.";
                case "Apply" -> "Apply this bone animation to the shared live preview.";
                case "Save" -> "Persist skeleton and bone animations.";
                case "Back" -> "Return immediately. Use Apply or Save first to persist changes.";
                case "Bone", "B" -> "Jump to bone and rig controls.";
                case "Verts", "V" -> "Jump to vertex-selection controls.";
                case "Weight", "W" -> "Jump to weight-paint controls.";
                case "Anim", "A" -> "Jump to animation and keyframe controls.";
                case "Preset", "P" -> "Jump to non-destructive animation presets.";
                default -> null;
            };
            // Labels with no entry get no tooltip.
            if (tip != null) tooltipHelper.register(widget, tip);
        }
    }

    /**
     * Starts the button flow at the toolbar's top-left with 18 px rows.
     */
    private void beginToolbarFlow() {
        toolbarCursorX = editorLayout.toolbar.x();
        toolbarCursorY = editorLayout.toolbar.y();
        toolbarRowHeight = 18;
    }

    /**
     * Places the next toolbar button; for a toolbar spanning x 10..200 with the cursor at 180, a
     * 42 px request overflows, so it wraps to x 10 one row down (y + 20) and the cursor moves to
     * 54.
     */
    private AnimatorLayout.Rect nextToolbarRect(int preferredWidth) {
        int w = Math.max(20, preferredWidth);
        // A button at the very start of a row never wraps, so an oversized button stays on its row
        // instead of looping forever.
        if (toolbarCursorX + w > editorLayout.toolbar.right() && toolbarCursorX > editorLayout.toolbar.x()) {
            toolbarCursorX = editorLayout.toolbar.x();
            toolbarCursorY += toolbarRowHeight + 2;
        }
        // The width is trimmed to the space left, but never below 20 px, so a very narrow toolbar
        // can overflow its right edge.
        w = Math.min(w, Math.max(20, editorLayout.toolbar.right() - toolbarCursorX));
        AnimatorLayout.Rect result = new AnimatorLayout.Rect(toolbarCursorX, toolbarCursorY, w, toolbarRowHeight);
        toolbarCursorX += w + 2;
        return result;
    }

    /**
     * Five camera buttons share the viewport's top-left; for pw 300, (300 - 12)/5 = 57 is clamped
     * to 28 px each.
     */
    private void addViewportButtons() {
        int x = px + 4, y = py + 4, h = 15;
        int w = Math.max(18, Math.min(28, (pw - 12) / 5));
        addRenderableWidget(new VrrwButton(x, y, w, h, Component.literal("Fit"), b -> frameAll(), 0xFF6FE7FF));
        x += w + 2;
        addRenderableWidget(new VrrwButton(x, y, w, h, Component.literal("Fr"), b -> setCamera(0F, 0F), 0xFF6FE7FF));
        x += w + 2;
        addRenderableWidget(new VrrwButton(x, y, w, h, Component.literal("Si"), b -> setCamera(90F, 0F), 0xFF6FE7FF));
        x += w + 2;
        addRenderableWidget(new VrrwButton(x, y, w, h, Component.literal("Top"), b -> setCamera(0F, -89F), 0xFF6FE7FF));
        x += w + 2;
        // The reset button is added only when it fits inside the viewport's right edge.
        if (x + w <= px + pw - 2) {
            addRenderableWidget(new VrrwButton(x, y, w, h, Component.literal("R"), b -> resetCamera(), 0xFF6FE7FF));
        }
    }

    /**
     * Zoom 1 means "fit the model"; pan is cleared too, and the session is marked dirty.
     */
    private void frameAll() {
        previewZoom = 1f;
        panOffsetY = 0f;
        panOffsetX = 0f;
        session.markDirty();
    }
    /**
     * Sets absolute angles; (0, -89) gives the top view, just inside the ±89 clamp used by
     * orbiting.
     */
    private void setCamera(float yaw, float pitch) { viewYaw = yaw; viewPitch = pitch; session.markDirty(); }
    /**
     * Fit plus zeroed angles, giving the front view at fit zoom.
     */
    private void resetCamera() { frameAll(); viewPitch = 0; viewYaw = 0; }

    /**
     * Assigns every inspector widget to a section; the value boxes belong to "animation" and the
     * head/tail boxes to "bone".
     */
    private void assignBoneInspectorSections() {
        tagInspectorSection("bone",
                addBoneButton, deleteBoneButton, setParentButton, boneSettingsButton, boneScaleBox);
        tagInspectorSection("vertices",
                quickRigDetectButton, quickRigSwapFrontBackButton, quickRigSwapLeftRightButton,
                quickRigApplyButton, quickRigCancelButton, quickRigUndoButton, showVerticesButton,
                assignVertsButton, boneFromVertsButton, clearSelectionButton);
        tagInspectorSection("weight",
                autoWeightButton, weightPaintButton, brushModeButton, clearWeightPaintButton,
                brushRadiusMinusButton, brushRadiusBox, brushRadiusPlusButton,
                brushStrengthMinusButton, brushStrengthBox, brushStrengthPlusButton);
        tagInspectorSection("animation", addKeyframeButton, removeKeyframeButton);
        tagInspectorSection("animation", valueBoxes);
        tagInspectorSection("bone", boneSettingsBoxes);
        tagInspectorSection("presets",
                presetSelector, presetApplyButton, presetUndoButton);
    }
    /**
     * Skips a null array and null entries; a widget tagged twice keeps the last section.
     */
    private void tagInspectorSection(String section, AbstractWidget... widgets) {
        if (widgets == null) return;
        for (AbstractWidget widget : widgets) {
            if (widget != null) inspectorSections.put(widget, section);
        }
    }
    /**
     * Collects each child widget whose x falls inside the inspector column, except the tabs,
     * recording its y relative to the inspector top; widgets elsewhere, such as toolbar and
     * viewport buttons, are never scrolled.
     */
    private void registerInspectorWidgets() {
        inspectorWidgets.clear();
        inspectorLogicalY.clear();
        inspectorPackedY.clear();
        inspectorSectionStarts.clear();
        inspectorContentHeight = 0;
        for (GuiEventListener child : children()) {
            if (!(child instanceof AbstractWidget widget)) continue;
            if (inspectorNavigationWidgets.contains(widget)) continue;
            if (widget.getX() < editorLayout.inspector.x() || widget.getX() >= editorLayout.inspector.right()) continue;
            int logicalY = widget.getY() - editorLayout.inspector.y();
            inspectorWidgets.add(widget);
            inspectorLogicalY.put(widget, logicalY);
            // putIfAbsent keeps the visibility chosen earlier by updateModeVisibility instead of
            // the widget's current flag.
            inspectorDesiredVisible.putIfAbsent(widget, widget.visible);
            inspectorSections.putIfAbsent(widget, "bone");
        }
        // Forces a repack since the widget set has just changed.
        inspectorLayoutDirty = true;
        rebuildInspectorPacking();
    }
    /**
     * One tab per section in AnimatorControlInventory order; inspectors narrower than 170 px use
     * one-letter labels.
     */
    private void addInspectorNavigation() {
        AnimatorLayout.Rect r = editorLayout.inspector;
        List<String> order = AnimatorControlInventory.BONE_SECTION_ORDER;
        List<AnimatorLayout.Rect> tabs = AnimatorLayout.inspectorTabs(r, order.size());
        boolean compact = r.width() < 170;
        for (int index = 0; index < order.size(); index++) {
            String section = order.get(index);
            String label = compact ? switch (section) {
                case "bone" -> "B";
                case "vertices" -> "V";
                case "weight" -> "W";
                case "animation" -> "A";
                case "presets" -> "P";
                default -> "?";
            } : switch (section) {
                case "bone" -> "Bone";
                case "vertices" -> "Verts";
                case "weight" -> "Weight";
                case "animation" -> "Anim";
                case "presets" -> "Preset";
                default -> section;
            };
            AnimatorLayout.Rect tab = tabs.get(index);
            Button button = addRenderableWidget(new VrrwButton(tab.x(), tab.y(), tab.width(), tab.height(),
                    Component.literal(label), ignored -> jumpToInspectorSection(section),
                    0xFF6FE7FF));
            // The tab of the current section is disabled, marking where the user is.
            button.active = !section.equals(currentInspectorSection);
            inspectorNavigationButtons.put(section, button);
            inspectorNavigationWidgets.add(button);
        }
    }
    /**
     * Leaving bone-settings mode when jumping to "animation" is needed because the animation value
     * rows are hidden in that mode.
     */
    private void jumpToInspectorSection(String section) {
        if ("animation".equals(section) && boneSettingsMode) {
            boneSettingsMode = false;
            boneSettingsButton.setMessage(Component.literal("Bone Settings"));
            updateModeVisibility();
            updateValueBoxes();
        }
        currentInspectorSection = section;
        rebuildInspectorPacking();
        // Scrolls by the difference between the section start and the current offset, which aims
        // the offset at the section's first row.
        Integer target = inspectorSectionStarts.get(section);
        if (target != null) {
            inspectorScroll.scrollBy(target - inspectorScroll.offset());
        }
        // Re-enables every tab except the one just chosen.
        for (Map.Entry<String, Button> entry : inspectorNavigationButtons.entrySet()) {
            entry.getValue().active = !entry.getKey().equals(section);
        }
        layoutInspectorWidgets();
    }
    /**
     * Repacks only when marked dirty or when no packing exists yet, since it runs from every
     * layout call and so every frame.
     */
    private void rebuildInspectorPacking() {
        if (!inspectorLayoutDirty && !inspectorPackedY.isEmpty()) {
            return;
        }
        // Each control passes its list index as id, its section, its original logical y (or its
        // index when missing), its height and its desired visibility.
        List<InspectorSectionLayout.Control> controls = new ArrayList<>(inspectorWidgets.size());
        for (int index = 0; index < inspectorWidgets.size(); index++) {
            AbstractWidget widget = inspectorWidgets.get(index);
            controls.add(new InspectorSectionLayout.Control(index,
                    inspectorSections.getOrDefault(widget, "bone"),
                    inspectorLogicalY.getOrDefault(widget, index), widget.getHeight(),
                    inspectorDesiredVisible.getOrDefault(widget, true)));
        }
        InspectorSectionLayout.Result packed = InspectorSectionLayout.pack(
                AnimatorControlInventory.BONE_SECTION_ORDER, controls, INSPECTOR_HEADER_HEIGHT, 4, 7);
        inspectorPackedY.clear();
        // Result keys are indices into inspectorWidgets; out-of-range keys are ignored rather than
        // trusted.
        for (Map.Entry<Integer, Integer> placement : packed.controlY().entrySet()) {
            if (placement.getKey() >= 0 && placement.getKey() < inspectorWidgets.size()) {
                inspectorPackedY.put(inspectorWidgets.get(placement.getKey()), placement.getValue());
            }
        }
        inspectorSectionStarts.clear();
        inspectorSectionStarts.putAll(packed.sectionY());
        inspectorContentHeight = packed.contentHeight();
        // The scroll model is resized to the new content height so the offset and the thumb stay
        // in range.
        inspectorScroll.configure(inspectorViewportHeight(), inspectorContentHeight);
        inspectorLayoutDirty = false;
    }
    /**
     * Records the wish and applies it now; layout may still hide the widget later if it is
     * scrolled out of view.
     */
    private void setDesiredVisibility(AbstractWidget widget, boolean visible) {
        if (widget != null) {
            inspectorDesiredVisible.put(widget, visible);
            widget.visible = visible;
            inspectorLayoutDirty = true;
        }
    }
    /**
     * Places each packed widget at content top + packed y - scroll offset; for top 120, packed 100
     * and offset 40 it lands at y 180 and is shown only if it fits between the content top and the
     * inspector bottom.
     */
    private void layoutInspectorWidgets() {
        if (editorLayout == null) return;
        rebuildInspectorPacking();
        inspectorScroll.configure(inspectorViewportHeight(), inspectorContentHeight);
        int top = inspectorContentTop();
        int bottom = editorLayout.inspector.bottom();
        int offset = inspectorScroll.offset();
        for (AbstractWidget widget : inspectorWidgets) {
            Integer logical = inspectorPackedY.get(widget);
            boolean desired = inspectorDesiredVisible.getOrDefault(widget, true);
            // Widgets without a packed slot or not wanted are hidden and keep their last y.
            if (logical == null || !desired) {
                widget.visible = false;
                continue;
            }
            int y = top + logical - offset;
            widget.setY(y);
            widget.visible = desired && y >= top && y + widget.getHeight() <= bottom;
        }
        // Takes the grid origin from the active mode's first box so labels and Ctrl+scroll hit
        // rows line up after scrolling.
        EditBox gridStart = boneSettingsMode ? boneSettingsBoxes[0] : valueBoxes[0];
        if (gridStart != null) valueGridStartY = gridStart.getY();
        // Slider rows follow their boxes' new y positions; hidden boxes keep stale values that
        // isValueRowVisible filters out.
        for (int i = 0; i < sliderRects.length; i++) {
            if (valueBoxes[i] != null) sliderRects[i][1] = valueBoxes[i].getY();
        }
        for (int i = 0; i < boneSettingsSliderRects.length; i++) {
            if (boneSettingsBoxes[i] != null) boneSettingsSliderRects[i][1] = boneSettingsBoxes[i].getY();
        }
    }
    /**
     * Draws the inspector backdrop, a separator under the tabs, the section headers at their
     * scrolled positions and a 4 px scrollbar when content overflows.
     */
    private void renderInspectorChrome(GuiGraphics gg) {
        AnimatorLayout.Rect r = editorLayout.inspector;
        gg.fill(r.x() - 1, r.y() - 1, r.right() + 1, r.bottom() + 1, 0x66000000);
        gg.fill(r.x(), inspectorContentTop() - 2, r.right(), inspectorContentTop() - 1, 0xFF447788);
        int offset = inspectorScroll.offset();
        for (var entry : inspectorSectionStarts.entrySet()) {
            int y = inspectorContentTop() + entry.getValue() - offset;
            // Headers lying fully above the content top or below the inspector bottom are skipped.
            if (y + INSPECTOR_HEADER_HEIGHT <= inspectorContentTop() || y >= r.bottom()) continue;
            String label = switch (entry.getKey()) {
                case "bone" -> "BONE / RIG";
                case "vertices" -> "VERTEX SELECTION";
                case "weight" -> "WEIGHT PAINT";
                case "animation" -> "ANIMATION / KEYFRAMES";
                case "presets" -> "ANIMATION PRESETS";
                default -> entry.getKey().toUpperCase(Locale.ROOT);
            };
            gg.drawString(this.font, label, r.x() + 3, y + 2, 0xFF66DDEE, false);
        }
        if (inspectorScroll.canScroll()) {
            int trackY = inspectorContentTop();
            int trackH = inspectorViewportHeight();
            int thumbH = inspectorScroll.thumbHeight(trackH);
            int thumbY = inspectorScroll.thumbY(trackY, trackH);
            gg.fill(r.right() - 4, trackY, r.right(), r.bottom(), 0x66000000);
            gg.fill(r.right() - 4, thumbY, r.right(), thumbY + thumbH, 0xFF66BBDD);
        }
    }
    /**
     * Scrolled content begins just under the tab row.
     */
    private int inspectorContentTop() { return editorLayout.inspector.y() + INSPECTOR_NAV_HEIGHT; }
    /**
     * At least 1 so scrolling and thumb maths never divide by zero on a tiny inspector.
     */
    private int inspectorViewportHeight() { return Math.max(1, editorLayout.inspector.height() - INSPECTOR_NAV_HEIGHT); }
    /**
     * The hit strip is 7 px wide, wider than the 4 px drawn track, so the thumb is easier to grab.
     */
    private boolean overInspectorScrollbar(double mouseX, double mouseY) {
        AnimatorLayout.Rect r = editorLayout.inspector;
        return inspectorScroll.canScroll() && mouseX >= r.right() - 7 && mouseX < r.right()
                && mouseY >= inspectorContentTop() && mouseY < r.bottom();
    }
    /**
     * Turns the pointer y into a scroll offset through the thumb geometry, then lays the widgets
     * out again at once.
     */
    private void updateInspectorScrollbar(double mouseY) {
        AnimatorLayout.Rect r = editorLayout.inspector;
        int trackY = inspectorContentTop();
        int trackH = inspectorViewportHeight();
        inspectorScroll.setFromThumb(mouseY, trackY, trackH, inspectorScroll.thumbHeight(trackH));
        layoutInspectorWidgets();
    }
    /**
     * A row counts as visible only if the active mode's box for that index exists, is shown, and
     * lies fully inside the content area; render, clicks and Ctrl+scroll all use this test.
     */
    private boolean isValueRowVisible(int index) {
        if (index < 0) return false;
        EditBox box = boneSettingsMode ? (index < boneSettingsBoxes.length ? boneSettingsBoxes[index] : null)
                : (index < valueBoxes.length ? valueBoxes[index] : null);
        return box != null && box.visible
                && box.getY() >= inspectorContentTop()
                && box.getY() + box.getHeight() <= editorLayout.inspector.bottom();
    }
    /**
     * Writes only when the text differs, avoiding cursor resets and responder calls; the flag is
     * cleared in finally so an exception cannot leave responders muted.
     */
    private void setBoxText(EditBox box, String value) {
        if (box != null && !value.equals(box.getValue())) {
            syncingWidgets = true;
            try { box.setValue(value); } finally { syncingWidgets = false; }
        }
    }
    /**
     * Null animation means 0 frames and 20 fps; the fps never goes below 1 so session
     * time-to-frame maths never divides by zero.
     */
    private int getTotalFrames() { return currentAnimation == null ? 0 : Math.max(0, currentAnimation.getTotalFrames()); }
    private double getAnimationFps() { return currentAnimation == null ? 20.0D : Math.max(1.0D, currentAnimation.getFps()); }
    /**
     * Reads the playhead from the session clock; for a session frame of 12.7 the fractional
     * playbackTime is 12.7 and currentFrame is 12. The frame is also pushed into the GUI buffer's
     * cursor.
     */
    private void updatePlaybackFromSession() {
        boolean loop = currentAnimation != null && currentAnimation.isLoop();
        playbackTime = (float) session.frameAt(getAnimationFps(), getTotalFrames(), loop);
        // Floor before the max so a negative position maps to frame 0 and not toward zero by
        // truncation.
        currentFrame = Math.max(0, (int) Math.floor(playbackTime));
        OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(currentFrame);
        refreshKeyframeButtonState();
    }
    /**
     * Evaluates the bone pose at the session's time in seconds for the current activity against
     * the live skeleton; main viewport and inset both use it.
     */
    private EditorAnimationEvaluator.Evaluation evaluateBonePreview() {
        return animationEvaluator.evaluate(OBJEntityManager.GUI_BUFFER, currentAnimName, modelPath,
                session.seconds(), false, true, currentAnimation, skeleton);
    }
    /**
     * The session clamps or wraps the request with the fps and frame count, and the playhead is
     * then re-read from it.
     */
    private void seekFrame(int requestedFrame) {
        session.seekFrame(requestedFrame, getAnimationFps(), getTotalFrames());
        updatePlaybackFromSession();
    }
    /**
     * Closes without saving: the parent is told to take over playback state, the player is
     * notified in chat, and the parent screen is restored.
     */
    private void finishAndReturn() {
        if (finishingEditor) return;
        finishingEditor = true;
        if (parent instanceof OBJPartAnimatorScreen part) part.acceptBonePlaybackState();
        if (minecraft != null && minecraft.player != null)
            minecraft.player.displayClientMessage(Component.literal(
                    "Bone Animator geschlossen. Änderungen werden nur mit Apply/Save gespeichert."), false);
        // setScreen may trigger onClose-driven callbacks, which the finishingEditor guard makes
        // harmless.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Rebuilds the list as the "<None>" entry followed by a depth-first walk of every root, so
     * children appear right under their parent.
     */
    private void rebuildBoneList() {
        boneList.clearAll();
        // The "<None>" entry carries a null bone name, which clears the selection or, while
        // picking a parent, makes the child a root.
        boneList.add(new BoneList.Entry("<None>", null, 0));

        for (Bone root : skeleton.getRootBones()) {
            addBoneToList(root, 0);
        }
    }

    /**
     * Depth is the indentation level used by Entry.render.
     */
    private void addBoneToList(Bone bone, int depth) {
        boneList.add(new BoneList.Entry(bone.getName(), bone.getName(), depth));
        for (Bone child : bone.getChildren()) {
            addBoneToList(child, depth + 1);
        }
    }

    /**
     * Adds a bone whose head sits at the centre of the model bounds (or the origin when bounds are
     * missing or invalid) with a tail 0.5 units above, parented to the selected bone if there is
     * one, and selects it.
     */
    private void createNewBone() {
        if (!skeleton.canAddBone()) {
            showStatus("Bone-Limit erreicht; kein weiterer Bone wurde angelegt", 0xFFFF6666);
            updateButtonVisibility();
            return;
        }

        // The skeleton hands out the next free name with the "Bone_" prefix, so names never
        // collide.
        String name = skeleton.nextAvailableBoneName("Bone_");
        float cx = 0f, cy = 0f, cz = 0f;
        if (model != null) {
            OBJModel.Bounds b = model.getOverallBounds();
            if (b != null && b.isValid()) {
                cx = (b.minX + b.maxX) * 0.5f;
                cy = (b.minY + b.maxY) * 0.5f;
                cz = (b.minZ + b.maxZ) * 0.5f;
            }
        }

        // createBone may reject the rest pose; the error is shown and nothing else changes.
        try {
            // Create a bone with default length of 0.5 blocks along Y-axis
            skeleton.createBone(name, cx, cy, cz, cx, cy + 0.5f, cz);
        } catch (RuntimeException invalidRest) {
            showStatus("Bone konnte nicht angelegt werden: " + invalidRest.getMessage(), 0xFFFF6666);
            updateButtonVisibility();
            return;
        }

        // Parenting happens before the bind pose is computed so the new bone's bind pose reflects
        // its parent.
        if (selectedBone != null) skeleton.setParent(name, selectedBone);
        skeleton.computeBindPose();
        rebuildBoneList();
        selectedBone = name;
        boneList.selectByName(name);
        updateValueBoxes();
        session.markDirty();
        updateButtonVisibility();
    }

    /**
     * Removes the selected bone after pruning its tracks from the current and every staged
     * animation, then clears all selection and any pending parent pick.
     */
    private void deleteSelectedBone() {
        if (selectedBone != null) {
            String removedBone = selectedBone;
            // Pruning runs before removal; its count drives the status text, for example "pruned 1
            // animation track" or "pruned 3 animation tracks".
            int prunedAnimations = BoneTrackPruner.removeBoneTracks(removedBone, currentAnimation, stagedAnimations.values());
            skeleton.removeBone(removedBone);
            skeleton.computeBindPose();
            selectedBone = null;
            selectedBones.clear();
            pendingParentChild = null;
            if (setParentButton != null) setParentButton.setMessage(Component.literal("Set Parent"));
            rebuildBoneList();
            boneList.selectByName(null);
            updateValueBoxes();
            showStatus("Deleted " + removedBone + " and pruned " + prunedAnimations
                    + " animation track" + (prunedAnimations == 1 ? "" : "s"));
            session.markDirty();
            updateButtonVisibility();
        }
    }

    /**
     * Works as a toggle: the first click arms parent picking for the selected bone and relabels
     * the button, a second click cancels; the pick itself arrives through tick (list) or
     * handleBoneSelection (viewport).
     */
    private void setParentForSelected() {
        if (pendingParentChild != null) {
            pendingParentChild = null;
            if (setParentButton != null) setParentButton.setMessage(Component.literal("Set Parent"));
        } else if (selectedBone == null) {
            showStatus("Select the child bone first");
        } else {
            pendingParentChild = selectedBone;
            if (setParentButton != null) setParentButton.setMessage(Component.literal("Pick Parent"));
            showStatus("Choose a parent in the hierarchy; <None> makes it a root");
        }
        updateButtonVisibility();
    }

    /**
     * Applies the pending parent pick; null parent makes the child a root. An
     * IllegalArgumentException from setParent becomes an "Invalid parent" status and the child
     * stays selected.
     */
    private void commitParentChoice(String parentName) {
        String childName = pendingParentChild;
        if (childName == null) return;
        try {
            skeleton.setParent(childName, parentName);
            skeleton.computeBindPose();
            selectedBone = childName;
            rebuildBoneList();
            boneList.selectByName(childName);
            session.markDirty();
            showStatus(parentName == null ? childName + " is now a root" : childName + " parent: " + parentName);
        } catch (IllegalArgumentException invalidParent) {
            showStatus("Invalid parent: " + invalidParent.getMessage());
            boneList.selectByName(childName);
            selectedBone = childName;
        } finally {
            // Always disarms parent picking and restores the label, whether the change succeeded
            // or not.
            pendingParentChild = null;
            if (setParentButton != null) setParentButton.setMessage(Component.literal("Set Parent"));
            updateButtonVisibility();
        }
    }

    /**
     * One-argument form also echoes the message to the player's chat; its colour is red only when
     * the text starts with "Invalid", otherwise green.
     */
    private void showStatus(String message) {
        statusMessage = message == null ? "" : message;
        statusColor = statusMessage.startsWith("Invalid") ? 0xFFFF6666 : 0xFF66FF99;
        if (minecraft != null && minecraft.player != null)
            minecraft.player.displayClientMessage(Component.literal(message), false);
    }

    /**
     * Computes automatic weights for every snapshot vertex against all bones, with a radius of
     * twice the brush radius (0.5 gives 1.0) and the brush falloff exponent.
     */
    private void autoWeightAll() {
        if (vertexSnapshot == null) return;
        List<float[]> allVerts = new ArrayList<>(vertexSnapshot.vertexCount());
        for (int vertex = 0; vertex < vertexSnapshot.vertexCount(); vertex++) {
            allVerts.add(new float[] {
                    vertexSnapshot.x(vertex), vertexSnapshot.y(vertex), vertexSnapshot.z(vertex)
            });
        }
        skeleton.autoWeightVertices(allVerts, brushRadius * 2, brushFalloff);
        skeleton.computeBindPose();
        session.markDirty();
        updateButtonVisibility();
    }

    /**
     * Recaptures vertex data only when the model's geometry revision changes, then rebuilds the
     * projection and resizes the role and paint arrays to the new counts.
     */
    private void ensureVertexSnapshot() {
        if (model == null) return;
        long revision = model.getGeometryRevision();
        if (vertexSnapshot != null && vertexSnapshotRevision == revision) return;
        try {
            vertexSnapshot = BoneAnimatorVertexSnapshot.capture(model);
            projection = new BoneAnimatorProjection(vertexSnapshot);
            vertexSnapshotRevision = revision;
            selectedVertices.removeIf(vertex -> vertex < 0 || vertex >= vertexSnapshot.vertexCount());
            // Roles are indexed by source vertex and sized by the source count, while paint arrays
            // are indexed by snapshot vertex; the two counts are read separately.
            quickRigVertexRoles = new int[vertexSnapshot.sourceVertexCount()];
            Arrays.fill(quickRigVertexRoles, -1);
            paintVisitEpoch = new int[vertexSnapshot.vertexCount()];
            paintInfluence = new float[vertexSnapshot.vertexCount()];
            paintExistingWeight = new float[vertexSnapshot.vertexCount()];
            paintTouchedVertices = new int[vertexSnapshot.vertexCount()];
        } catch (IllegalArgumentException invalid) {
            // On a capture failure every vertex tool loses its data and the selection is cleared;
            // storing the revision stops a retry until the geometry changes.
            vertexSnapshot = null;
            projection = null;
            vertexSnapshotRevision = revision;
            selectedVertices.clear();
            showStatus("Vertex tools unavailable: " + invalid.getMessage(), 0xFFFF6666);
        }
    }

    /**
     * Runs leg detection on the snapshot's quick-rig mesh and shows the draft as coloured vertices
     * without touching the skeleton; vertex display is forced on so the preview can be seen.
     */
    private void detectQuickRig() {
        ensureVertexSnapshot();
        if (vertexSnapshot == null) {
            showStatus("Beinerkennung nicht verfügbar: kein gültiges Dreiecksnetz", 0xFFFF6666);
            return;
        }
        QuadrupedQuickRigDetector.Result detected = QuadrupedQuickRigDetector.detect(vertexSnapshot.quickRigMesh());
        quickRigDetection = detected;
        quickRigDraft = detected.draft();
        rebuildQuickRigRolePreview();
        showVertices = true;
        if (showVerticesButton != null) showVerticesButton.setMessage(Component.literal("Sel Verts: ON"));
        updateButtonVisibility();
        // Confidence is shown as a rounded percentage, for example 0.873 becomes 87.
        int confidence = Math.round(detected.confidence() * 100f);
        if (detected.safeToApply()) {
            showStatus("Beine erkannt: FL / FR / RL / RR, " + confidence
                    + "% – Ausrichtung prüfen und dann anwenden", 0xFF66FF99);
            return;
        }
        // When detection is unsafe, the last diagnostic explains why; without diagnostics the
        // status enum name is shown.
        String detail = detected.diagnostics().isEmpty()
                ? detected.status().name()
                : detected.diagnostics().get(detected.diagnostics().size() - 1).message();
        showStatus("Beinerkennung braucht Prüfung: " + detail, 0xFFFFCC66);
    }

    /**
     * Replaces the draft with a front/back-swapped copy and refreshes the role colours; the
     * skeleton stays unchanged.
     */
    private void swapQuickRigFrontBack() {
        if (quickRigDraft == null) return;
        quickRigDraft = quickRigDraft.swapFrontBack();
        rebuildQuickRigRolePreview();
        showStatus("Quick-Rig Vorschau: Vorn / Hinten getauscht", 0xFF66FF99);
    }

    /**
     * Same as the front/back swap but exchanges left and right legs.
     */
    private void swapQuickRigLeftRight() {
        if (quickRigDraft == null) return;
        quickRigDraft = quickRigDraft.swapLeftRight();
        rebuildQuickRigRolePreview();
        showStatus("Quick-Rig Vorschau: Links / Rechts getauscht", 0xFF66FF99);
    }

    /**
     * Applies the previewed leg rig, only after a complete safe detection; the applier returns a
     * new skeleton that replaces the field, and the body bone becomes the sole selection.
     */
    private void applyQuickRig() {
        if (quickRigDraft == null || quickRigDetection == null || !quickRigDetection.safeToApply()
                || vertexSnapshot == null) {
            showStatus("Quick-Rig kann erst nach einer vollständigen Vier-Bein-Vorschau angewendet werden",
                    0xFFFF6666);
            return;
        }
        // Copied before applying so the undo record holds the rig exactly as it was.
        Skeleton before = skeleton.copy();
        String beforePrimary = selectedBone;
        Set<String> beforeSelected = Set.copyOf(selectedBones);
        QuadrupedQuickRigApplier.Result applied = QuadrupedQuickRigApplier.apply(skeleton, vertexSnapshot,
                quickRigDraft);
        if (!applied.success()) {
            showStatus("Quick-Rig nicht angewendet: " + applied.message(), 0xFFFF6666);
            return;
        }
        skeleton = applied.skeleton();
        selectedBone = applied.bodyBoneName();
        selectedBones.clear();
        selectedBones.add(selectedBone);
        rebuildBoneList();
        boneList.selectByName(selectedBone);
        updateValueBoxes();
        session.markDirty();
        // Records the rig revision after applying and the current animation's identity and
        // revision; undo is offered only while all of them still match.
        quickRigUndo = new QuickRigUndo(before, beforePrimary, beforeSelected,
                skeleton.getRigRevision(), currentAnimation, currentAnimation == null ? -1L
                : currentAnimation.getRevision());
        // The preview is discarded once applied so the role colours no longer show.
        clearQuickRigPreview();
        updateButtonVisibility();
        showStatus("Quick-Rig angewendet. " + applied.message(),
                applied.ambiguousKeys() == 0 ? 0xFF66FF99 : 0xFFFFCC66);
    }

    private void cancelQuickRigPreview() {
        if (quickRigDraft == null) return;
        clearQuickRigPreview();
        updateButtonVisibility();
        showStatus("Quick-Rig Vorschau verworfen; Rig blieb unverändert", 0xFF66FF99);
    }

    /**
     * Restores the skeleton from before the last leg-rig application, provided neither the rig nor
     * the current animation changed since.
     */
    private void undoQuickRig() {
        QuickRigUndo undo = quickRigUndo;
        // When the record is stale it is dropped and the button disabled, so a rig with newer
        // edits is never rolled back.
        if (!quickRigUndoAvailable()) {
            quickRigUndo = null;
            updateButtonVisibility();
            showStatus("Quick-Rig Undo ist nach weiteren Rig-Änderungen nicht mehr verfügbar", 0xFFFFCC66);
            return;
        }
        // Restores a copy so the undo record's skeleton is never mutated by later edits.
        skeleton = undo.previous().copy();
        selectedBone = undo.previousPrimary();
        selectedBones.clear();
        selectedBones.addAll(undo.previousSelection());
        // Restored selections may name bones absent from the older rig; those names are dropped.
        if (selectedBone != null && skeleton.getBone(selectedBone) == null) selectedBone = null;
        selectedBones.removeIf(name -> skeleton.getBone(name) == null);
        rebuildBoneList();
        boneList.selectByName(selectedBone);
        updateValueBoxes();
        quickRigUndo = null;
        session.markDirty();
        updateButtonVisibility();
        showStatus("Rig auf den Zustand vor Beine erkennen zurückgesetzt", 0xFF66FF99);
    }

    /**
     * Clears detection and draft and resets every vertex role to -1.
     */
    private void clearQuickRigPreview() {
        quickRigDetection = null;
        quickRigDraft = null;
        Arrays.fill(quickRigVertexRoles, -1);
    }

    /**
     * Fills quickRigVertexRoles from the draft: body vertices get 0 and each leg's vertices its
     * role ordinal plus 1, matching quickRigRoleColor and the legend.
     */
    private void rebuildQuickRigRolePreview() {
        if (vertexSnapshot == null) return;
        // Reallocates when the source vertex count changed since the array was sized.
        if (quickRigVertexRoles.length != vertexSnapshot.sourceVertexCount()) {
            quickRigVertexRoles = new int[vertexSnapshot.sourceVertexCount()];
        }
        Arrays.fill(quickRigVertexRoles, -1);
        if (quickRigDraft == null) return;
        // Body is written first, so a vertex listed under a leg as well ends up with the leg role;
        // indices outside the array are skipped.
        for (int source : quickRigDraft.body().vertexIndices()) {
            if (source >= 0 && source < quickRigVertexRoles.length) quickRigVertexRoles[source] = 0;
        }
        for (QuadrupedQuickRigDetector.LegRole role : QuadrupedQuickRigDetector.LegRole.values()) {
            QuadrupedQuickRigDetector.BoneDraft leg = quickRigDraft.legs().get(role);
            if (leg == null) continue;
            for (int source : leg.vertexIndices()) {
                if (source >= 0 && source < quickRigVertexRoles.length) quickRigVertexRoles[source] = role.ordinal() + 1;
            }
        }
    }

    /**
     * Only flips the flag and label; painting happens in the mouse handlers, and the brush
     * controls enable only while a bone is selected.
     */
    private void toggleWeightPaint() {
        weightPaintMode = !weightPaintMode;
        weightPaintButton.setMessage(Component.literal(weightPaintMode ? "Paint: ON" : "Paint: OFF"));
        updateButtonVisibility();
    }

    /**
     * Cycles ADD, SUBTRACT, SMOOTH, SET and back to ADD.
     */
    private void cycleBrushMode() {
        brushMode = switch (brushMode) {
            case ADD -> BrushMode.SUBTRACT;
            case SUBTRACT -> BrushMode.SMOOTH;
            case SMOOTH -> BrushMode.SET;
            case SET -> BrushMode.ADD;
        };
        if (brushModeButton != null) brushModeButton.setMessage(Component.literal(brushMode.name()));
    }

    /**
     * Removes all weights of the selected bone, then renormalises each vertex that lost a weight
     * so its remaining bones share it.
     */
    private void clearWeightPaintForSelected() {
        if (selectedBone == null) return;
        Bone bone = skeleton.getBone(selectedBone);
        if (bone != null) {
            // The keys are copied first because clearing empties the bone's map, which is read
            // through getAllVertexWeights.
            Set<String> affected = Set.copyOf(bone.getAllVertexWeights().keySet());
            bone.clearVertexWeights();
            for (String key : affected) {
                skeleton.normalizeVertexWeights(key);
            }
            skeleton.computeBindPose();
            session.markDirty();
        }
    }

    /**
     * Setting the box text triggers its responder, which parses the two-decimal text back; 0.5 +
     * 0.01 becomes 0.51.
     */
    private void adjustBrushRadius(float delta) {
        brushRadius = Math.max(0.01f, brushRadius + delta);
        if (brushRadiusBox != null) brushRadiusBox.setValue(String.format(Locale.ROOT, "%.2f", brushRadius));
    }

    /**
     * Clamped to 0.01..1 before being written back to the box, which re-parses it the same way.
     */
    private void adjustBrushStrength(float delta) {
        brushStrength = Math.max(0.01f, Math.min(1.0f, brushStrength + delta));
        if (brushStrengthBox != null) brushStrengthBox.setValue(String.format(Locale.ROOT, "%.2f", brushStrength));
    }

    /**
     * Stages the current animation and persists skeleton and all staged animations; the manager
     * gets the data only if the save succeeded, and any exception becomes a red status.
     */
    private void exportBoneConfig() {
        try {
            String configName = currentAnimName + "_bone";
            BoneAnimationManager manager = BoneAnimationManager.getInstance();
            stagedAnimations.put(currentAnimName, currentAnimation);
            // Uses the same save routine as Save but without the blank-name check.
            SaveResult result = UnifiedConfigManager.saveBoneAnimationDataResult(modelPath, skeleton, stagedAnimations);
            if (!result.success()) {
                statusMessage = "Export failed: " + result.message();
                statusColor = 0xFFFF6666;
                return;
            }
            manager.replaceModelData(modelPath, skeleton, stagedAnimations);
            statusMessage = "Exported " + configName;
            statusColor = 0xFF66FF99;
            if (minecraft != null && minecraft.player != null) minecraft.player.displayClientMessage(Component.literal("Exported bone config: " + configName), false);
        } catch (Exception ex) {
            statusMessage = "Export failed: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            statusColor = 0xFFFF6666;
        }
    }

    /**
     * Two-step preset apply: a preset that would replace existing activity data, or that collides
     * with part or global data for the activity, first arms a confirmation; the identical second
     * click commits.
     */
    private void previewOrApplyBonePreset() {
        // Targets are the multi-selection plus the primary bone, in a stable insertion order, so
        // an identical click yields an identical request.
        LinkedHashSet<String> targets = new LinkedHashSet<>(selectedBones);
        if (selectedBone != null && !selectedBone.isBlank()) {
            targets.add(selectedBone);
        }
        // The request includes the animation revision (-1 when there is none), so any edit between
        // the two clicks makes the confirmation stop matching.
        PresetReplaceConfirmation.Request request = PresetReplaceConfirmation.Request.of(
                selectedPresetId, currentAnimName, targets,
                currentAnimation == null ? -1L : currentAnimation.getRevision());
        // Confirmed only if armed for exactly this request and consumed, so one confirmation
        // commits at most once.
        boolean confirmed = presetReplaceConfirmation.isArmedFor(request)
                && presetReplaceConfirmation.consumeIfExact(request);
        // Any unconfirmed click resets the button label before the new outcome is decided.
        if (!confirmed && presetApplyButton != null) {
            presetApplyButton.setMessage(Component.literal("Preview / Apply"));
        }
        AnimationPresetLibrary.PreviewApplyResult<BoneAnimationData> preview =
                AnimationPresetLibrary.previewApplyBones(selectedPresetId, skeleton, targets,
                        currentAnimName, currentAnimation, confirmed);
        boolean crossDomainConflict = hasPartOrGlobalPresetConflict(currentAnimName);
        // When replacement is needed, a replace-mode preview checks first that the apply would
        // succeed, so the user is never asked to confirm something that then fails.
        if (!confirmed && (preview.status() == AnimationPresetLibrary.ApplyStatus.REPLACE_REQUIRED
                || crossDomainConflict)) {
            if (!preview.ready()) {
                preview = AnimationPresetLibrary.previewApplyBones(selectedPresetId,
                        skeleton, targets, currentAnimName, currentAnimation, true);
            }
            if (!preview.ready()) {
                cancelPresetReplacement();
                showStatus("Preset not applied: " + preview.message() + " "
                        + presetRoleSummary(preview), 0xFFFF6666);
            } else {
                // Arms the exact request and relabels the button; nothing is applied yet.
                presetReplaceConfirmation.arm(request);
                presetApplyButton.setMessage(Component.literal("Confirm Replace"));
                showStatus("Replace? Existing activity data is unchanged. Click again to confirm. "
                        + presetRoleSummary(preview), 0xFFFFCC66);
            }
            return;
        }
        // Failures cancel the pending confirmation and report the reason together with the role
        // summary.
        if (!preview.ready()) {
            cancelPresetReplacement();
            showStatus("Preset not applied: " + preview.message() + " "
                    + presetRoleSummary(preview), 0xFFFF6666);
            return;
        }
        commitBonePreset(preview);
    }

    /**
     * True when the activity already has non-empty global keyframes, any non-empty part track, or
     * animation metadata in the GUI buffer; blank or null names never conflict.
     */
    private boolean hasPartOrGlobalPresetConflict(String activity) {
        if (activity == null || activity.isBlank()) return false;
        List<Keyframe> global = OBJEntityManager.GUI_BUFFER.getAnimations().get(activity);
        if (global != null && !global.isEmpty()) return true;
        Map<String, List<Keyframe>> parts = OBJEntityManager.GUI_BUFFER.getAllPartAnimations().get(activity);
        if (parts != null) {
            for (List<Keyframe> frames : parts.values()) {
                if (frames != null && !frames.isEmpty()) return true;
            }
        }
        return OBJEntityManager.GUI_BUFFER.getAnimationMetadata(activity) != null;
    }
    /**
     * Installs the preset draft as the current and staged animation and writes its metadata, after
     * first snapshotting what the preset overwrites into a BonePresetUndo.
     */
    private void commitBonePreset(AnimationPresetLibrary.PreviewApplyResult<BoneAnimationData> preview) {
        String activity = preview.targetActivity();
        // Previous metadata is copied, so later changes to the buffer cannot alter the undo
        // record.
        UnifiedModelConfig.AnimationData previousMetadata =
            OBJEntityManager.GUI_BUFFER.getAnimationMetadata(activity);
        if (previousMetadata != null) {
            previousMetadata = AnimationDocumentCodec.copyAnimationMetadata(previousMetadata, activity);
        }
        // Records whether the activity had a staged entry, so undo knows to remove an entry the
        // preset created.
        boolean hadStaged = stagedAnimations.containsKey(activity);
        BoneAnimationData previousStaged = hadStaged && stagedAnimations.get(activity) != null
                ? stagedAnimations.get(activity).copy() : null;
        BoneAnimationData previousCurrent = currentAnimation == null ? new BoneAnimationData(activity)
                : currentAnimation.copy();
        currentAnimName = activity;
        currentAnimation = preview.draft();
        // Staging the draft object itself makes later edits to currentAnimation also change the
        // staged entry.
        stagedAnimations.put(activity, currentAnimation);
        OBJEntityManager.GUI_BUFFER.setAnimationMetadata(activity, preview.metadata().toOwnedAnimationData(activity));
        setBoxText(animNameBox, activity);
        session.setActivity(activity);
        seekFrame(0);
        session.markDirty();
        // Stores the applied animation's identity and revision; undo expires once either changes.
        lastBonePresetUndo = new BonePresetUndo(activity, previousCurrent, hadStaged, previousStaged,
                previousMetadata, currentAnimation, currentAnimation.getRevision());
        // Poses the skeleton at frame 0 right away so the value boxes read the new pose.
        currentAnimation.applyToSkeleton(skeleton, 0f);
        updateValueBoxes();
        presetUndoButton.active = true;
        cancelPresetReplacement();
        showStatus("Preset applied to editor draft only. " + presetRoleSummary(preview),
                0xFF66FF99);
    }
    /**
     * Restores the animation and metadata from before the last preset, but only while the applied
     * animation is still current and unedited; otherwise the record is discarded and edits are
     * kept.
     */
    private void undoLastBonePreset() {
        BonePresetUndo undo = lastBonePresetUndo;
        if (undo == null) {
            showStatus("No preset change to restore", 0xFFFFCC66);
            return;
        }
        // Identity and revision are both checked: switching activity replaces the object, and
        // editing it changes the revision.
        if (currentAnimation != undo.appliedAnimation()
                || currentAnimation.getRevision() != undo.appliedAnimationRevision()) {
            lastBonePresetUndo = null;
            presetUndoButton.active = false;
            cancelPresetReplacement();
            showStatus("Preset undo expired; manual edits were preserved", 0xFFFFCC66);
            return;
        }
        // A copy is restored so the undo record itself is never mutated.
        currentAnimName = undo.activity();
        currentAnimation = undo.previousCurrent().copy();
        if (undo.hadStaged()) {
            stagedAnimations.put(undo.activity(), currentAnimation);
        } else {
            stagedAnimations.remove(undo.activity());
        }
        // With no metadata before the preset, the metadata the preset created is removed outright.
        if (undo.previousMetadata() == null) {
            OBJEntityManager.GUI_BUFFER.getAllAnimationMetadata().remove(undo.activity());
        } else {
            OBJEntityManager.GUI_BUFFER.setAnimationMetadata(undo.activity(), undo.previousMetadata());
        }
        setBoxText(animNameBox, undo.activity());
        session.setActivity(undo.activity());
        seekFrame(0);
        session.markDirty();
        currentAnimation.applyToSkeleton(skeleton, 0f);
        updateValueBoxes();
        lastBonePresetUndo = null;
        presetUndoButton.active = false;
        cancelPresetReplacement();
        showStatus("Restored editor state from before the last preset", 0xFF66FF99);
    }

    /**
     * Builds the role-mapping text appended to preset statuses from the resolver's primary map.
     */
    private String presetRoleSummary(AnimationPresetLibrary.PreviewApplyResult<?> preview) {
        BoneRoleResolver.Resolution roles = preview == null ? null : preview.roles();
        if (roles == null) return "Roles: unavailable.";
        // Any mapped leg role switches to the five quadruped roles, otherwise the seven humanoid
        // roles are expected.
        boolean quadruped = roles.target(BoneRoleResolver.Role.FRONT_LEFT_LEG) != null
                || roles.target(BoneRoleResolver.Role.FRONT_RIGHT_LEG) != null
                || roles.target(BoneRoleResolver.Role.REAR_LEFT_LEG) != null
                || roles.target(BoneRoleResolver.Role.REAR_RIGHT_LEG) != null;
        List<BoneRoleResolver.Role> expected = quadruped
                ? List.of(BoneRoleResolver.Role.BODY, BoneRoleResolver.Role.FRONT_LEFT_LEG,
                BoneRoleResolver.Role.FRONT_RIGHT_LEG, BoneRoleResolver.Role.REAR_LEFT_LEG,
                BoneRoleResolver.Role.REAR_RIGHT_LEG)
                : List.of(BoneRoleResolver.Role.ROOT, BoneRoleResolver.Role.BODY,
                BoneRoleResolver.Role.HEAD, BoneRoleResolver.Role.LEFT_ARM,
                BoneRoleResolver.Role.RIGHT_ARM, BoneRoleResolver.Role.LEFT_LEG,
                BoneRoleResolver.Role.RIGHT_LEG);
        // For a humanoid rig mapping root, body and head, this gives "Mapped roles 3/7; missing
        // left_arm,right_arm,left_leg,right_leg."
        List<String> missing = expected.stream()
                .filter(role -> !roles.primary().containsKey(role))
                .map(role -> role.name().toLowerCase(Locale.ROOT)).toList();
        // Names of selected bones the resolver used as fallback targets are appended when present.
        String fallback = roles.selectedFallback().isEmpty() ? ""
                : "; selected fallback " + String.join(",", roles.selectedFallback());
        return "Mapped roles " + (expected.size() - missing.size()) + "/" + expected.size()
                + (missing.isEmpty() ? "" : "; missing " + String.join(",", missing)) + fallback + ".";
    }

    /**
     * Disarms the two-click confirmation and restores the apply label.
     */
    private void cancelPresetReplacement() {
        presetReplaceConfirmation.cancel();
        if (presetApplyButton != null) {
            presetApplyButton.setMessage(Component.literal("Preview / Apply"));
        }
    }

    /**
     * Two-argument form only sets the status line with the given colour and writes nothing to
     * chat.
     */
    private void showStatus(String message, int color) {
        statusMessage = message == null ? "" : message;
        statusColor = color;
    }
    /**
     * Toggles vertex display; while it is on, left clicks in the viewport start rectangle
     * selection instead of bone picking.
     */
    private void toggleShowVertices() {
        showVertices = !showVertices;
        showVerticesButton.setMessage(Component.literal(showVertices?"Sel Verts: ON":"Sel Verts: OFF"));
        updateButtonVisibility();
    }

    /**
     * Recomputes the enabled state of the tool buttons; the listed widgets are always wanted
     * visible here, so only mode switching or scrolling hides them. It ends with a layout pass
     * because setDesiredVisibility marks packing dirty.
     */
    private void updateButtonVisibility() {
        setDesiredVisibility(assignVertsButton, true);
        setDesiredVisibility(boneFromVertsButton, true);
        setDesiredVisibility(clearSelectionButton, true);
        // Vertex actions need both a captured snapshot and at least one selected vertex.
        boolean hasVertices = vertexSnapshot != null && !selectedVertices.isEmpty();
        Bone paintBone = selectedBone == null ? null : skeleton.getBone(selectedBone);
        boolean hasSelectedBone = paintBone != null;
        // Painting requires paint mode and a selected name that still exists in the skeleton.
        boolean canPaint = weightPaintMode && paintBone != null;
        boolean canAddBone = skeleton.canAddBone();
        addBoneButton.active = canAddBone;
        deleteBoneButton.active = hasSelectedBone;
        setParentButton.active = hasSelectedBone || pendingParentChild != null;
        assignVertsButton.active = showVertices && hasVertices && hasSelectedBone;
        boneFromVertsButton.active = showVertices && hasVertices && canAddBone;
        clearSelectionButton.active = hasVertices || selectedBone != null || !selectedBones.isEmpty();
        // Auto weight needs vertex data and at least one bone.
        autoWeightButton.active = vertexSnapshot != null && skeleton.getBoneCount() > 0;
        refreshKeyframeButtonState();
        boolean hasDraft = quickRigDraft != null;
        quickRigDetectButton.active = vertexSnapshot != null;
        quickRigSwapFrontBackButton.active = hasDraft;
        quickRigSwapLeftRightButton.active = hasDraft;
        // Apply also requires that the draft's new bones fit the skeleton's bone limit.
        quickRigApplyButton.active = hasDraft && quickRigDetection != null
            && quickRigDetection.safeToApply()
            && QuadrupedQuickRigApplier.canFitBoneLimit(skeleton, quickRigDraft);
        quickRigCancelButton.active = hasDraft;
        quickRigUndoButton.active = quickRigUndoAvailable();
        setDesiredVisibility(brushModeButton, true);
        setDesiredVisibility(clearWeightPaintButton, true);
        setDesiredVisibility(brushRadiusBox, true);
        setDesiredVisibility(brushStrengthBox, true);
        setDesiredVisibility(brushRadiusMinusButton, true);
        setDesiredVisibility(brushRadiusPlusButton, true);
        setDesiredVisibility(brushStrengthMinusButton, true);
        setDesiredVisibility(brushStrengthPlusButton, true);
        brushModeButton.active = canPaint;
        // Short-circuiting on canPaint keeps paintBone non-null here.
        clearWeightPaintButton.active = canPaint && !paintBone.getAllVertexWeights().isEmpty();
        brushRadiusBox.active = canPaint;
        brushStrengthBox.active = canPaint;
        brushRadiusMinusButton.active = canPaint;
        brushRadiusPlusButton.active = canPaint;
        brushStrengthMinusButton.active = canPaint;
        brushStrengthPlusButton.active = canPaint;
        setDesiredVisibility(boneScaleBox, true);
        boneScaleBox.active = boneSettingsMode;
        layoutInspectorWidgets();
    }

    /**
     * The leg-rig undo is valid only while the rig revision equals the one recorded after applying
     * and the same animation object is current with an unchanged revision.
     */
    private boolean quickRigUndoAvailable() {
        QuickRigUndo undo = quickRigUndo;
        return undo != null && skeleton != null
                && undo.appliedRigRevision() == skeleton.getRigRevision()
                && currentAnimation == undo.appliedAnimation()
                && currentAnimation != null
                && undo.appliedAnimationRevision() == currentAnimation.getRevision();
    }
    /**
     * Keyframe buttons are disabled in bone-settings mode and need an existing selected bone;
     * removal also needs a keyframe at the current frame.
     */
    private void refreshKeyframeButtonState() {
        boolean canEdit = !boneSettingsMode && currentAnimation != null && selectedBone != null
                && skeleton != null && skeleton.getBone(selectedBone) != null;
        if (addKeyframeButton != null) addKeyframeButton.active = canEdit;
        if (removeKeyframeButton != null) {
            removeKeyframeButton.active = canEdit && currentAnimation.hasKeyframeAt(selectedBone, currentFrame);
        }
    }
    /**
     * Clears vertex and bone selection and any pending parent pick, then refreshes boxes and
     * buttons.
     */
    private void clearEditorSelection() {
        selectedVertices.clear();
        selectedBones.clear();
        selectedBone = null;
        pendingParentChild = null;
        if (setParentButton != null) setParentButton.setMessage(Component.literal("Set Parent"));
        if (boneList != null) boneList.selectByName(null);
        updateValueBoxes();
        updateButtonVisibility();
    }

    /**
     * Switches the value grid between animation values and rest head/tail positions and fills the
     * newly shown boxes.
     */
    private void toggleBoneSettingsMode() {
        boneSettingsMode = !boneSettingsMode;
        boneSettingsButton.setMessage(Component.literal(boneSettingsMode ? "Animation" : "Bone Settings"));
        updateModeVisibility();
        if (boneSettingsMode) {
            updateBoneSettingsBoxes();
        } else {
            updateValueBoxes();
        }
    }

    /**
     * Shows exactly one of the two value grids; the keyframe buttons and bone-size box stay
     * visible, and the size box is enabled only in bone-settings mode.
     */
    private void updateModeVisibility() {
        for (int i = 0; i < 9; i++) setDesiredVisibility(valueBoxes[i], !boneSettingsMode);
        for (int i = 0; i < boneSettingsBoxes.length; i++) setDesiredVisibility(boneSettingsBoxes[i], boneSettingsMode);
        setDesiredVisibility(addKeyframeButton, true);
        setDesiredVisibility(removeKeyframeButton, true);
        setDesiredVisibility(boneScaleBox, true);
        boneScaleBox.active = boneSettingsMode;
        updateButtonVisibility();
    }

    /**
     * Two decimals per coordinate; with no selection the boxes are emptied.
     */
    private void updateBoneSettingsBoxes() {
        if (selectedBone != null) {
            Bone bone = skeleton.getBone(selectedBone);
            if (bone != null) {
                setBoxText(boneSettingsBoxes[0], String.format(Locale.ROOT, "%.2f", bone.getHeadX()));
                setBoxText(boneSettingsBoxes[1], String.format(Locale.ROOT, "%.2f", bone.getHeadY()));
                setBoxText(boneSettingsBoxes[2], String.format(Locale.ROOT, "%.2f", bone.getHeadZ()));
                setBoxText(boneSettingsBoxes[3], String.format(Locale.ROOT, "%.2f", bone.getTailX()));
                setBoxText(boneSettingsBoxes[4], String.format(Locale.ROOT, "%.2f", bone.getTailY()));
                setBoxText(boneSettingsBoxes[5], String.format(Locale.ROOT, "%.2f", bone.getTailZ()));
            }
        } else {
            for (EditBox b : boneSettingsBoxes) {
                setBoxText(b, "");
            }
        }
    }

    /**
     * Parses the edited head/tail box; partial text such as "-" fails to parse and is ignored
     * until it becomes a number.
     */
    private void onBoneSettingChanged(int idx) {
        if (syncingWidgets || selectedBone == null) return;
        Bone bone = skeleton.getBone(selectedBone);
        if (bone == null) return;
        try {
            // A comma is accepted as decimal separator.
            float val = Float.parseFloat(boneSettingsBoxes[idx].getValue().replace(',', '.'));
            applyBoneSettingValue(idx, val);
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Changes one coordinate of the selected bone's rest head (0-2) or tail (3-5), then recomputes
     * the bind pose so weights and children follow.
     */
    private void applyBoneSettingValue(int idx, float val) {
        if (selectedBone == null) return;
        Bone bone = skeleton.getBone(selectedBone);
        if (bone == null) return;
        switch (idx) {
            case 0 -> bone.setHead(val, bone.getHeadY(), bone.getHeadZ());
            case 1 -> bone.setHead(bone.getHeadX(), val, bone.getHeadZ());
            case 2 -> bone.setHead(bone.getHeadX(), bone.getHeadY(), val);
            case 3 -> bone.setTail(val, bone.getTailY(), bone.getTailZ());
            case 4 -> bone.setTail(bone.getTailX(), val, bone.getTailZ());
            case 5 -> bone.setTail(bone.getTailX(), bone.getTailY(), val);
        }
        // Must follow every rest change; the skinning and drawing code read the bind pose.
        skeleton.computeBindPose();
        session.markDirty();
    }

    /**
     * Gives the selected bone exclusive weight on each selected vertex through the snapshot's
     * weight key, then recomputes the bind pose.
     */
    private void assignSelectedVerticesToBone() {
        if (vertexSnapshot == null || selectedBone == null || selectedVertices.isEmpty()) return;
        Bone bone = skeleton.getBone(selectedBone);
        if (bone == null) return;

        for (int vertex : selectedVertices) {
            skeleton.assignVertexExclusive(selectedBone, vertexSnapshot.weightKey(vertex));
        }
        skeleton.computeBindPose();
        session.markDirty();
        updateButtonVisibility();
    }

    /**
     * Creates a bone from the selected vertices: head at the average x and z with the lowest y,
     * tail straight above; the selected vertices are assigned to it exclusively.
     */
    private void createBoneFromSelectedVertices() {
        if (vertexSnapshot == null || selectedVertices.isEmpty()) return;
        if (!skeleton.canAddBone()) {
            showStatus("Bone-Limit erreicht; Auswahl blieb unverändert", 0xFFFF6666);
            updateButtonVisibility();
            return;
        }

        // The min and max start at the float extremes so the first vertex replaces them.
        float minX=Float.MAX_VALUE, minY=Float.MAX_VALUE, minZ=Float.MAX_VALUE;
        float maxX=-Float.MAX_VALUE, maxY=-Float.MAX_VALUE, maxZ=-Float.MAX_VALUE;
        float sumX = 0;
        float sumY = 0;
        float sumZ = 0;
        int count = 0;

        for (int vertex : selectedVertices) {
            float vx = vertexSnapshot.x(vertex), vy = vertexSnapshot.y(vertex), vz = vertexSnapshot.z(vertex);
            minX = Math.min(minX, vx); maxX = Math.max(maxX, vx);
            minY = Math.min(minY, vy); maxY = Math.max(maxY, vy);
            minZ = Math.min(minZ, vz); maxZ = Math.max(maxZ, vz);
            sumX += vx; sumY += vy; sumZ += vz; count++;
        }

        if (count == 0) return;

        // Averages give the head's x and z; for vertices at x 0, 2 and 4 the head x is 2.
        float cx = sumX / count;
        float cy = sumY / count;
        float cz = sumZ / count;

        // Create bone along the Y axis if the selection is flat, otherwise follow the selection's height.
        float spanY = maxY - minY;
        // A flat selection gets a fixed 0.2 tail; for y from 1.0 to 1.005 (span 0.005) the tail is
        // at 1.2, otherwise it sits at the highest y.
        float ty = (spanY < 0.01f) ? minY + 0.2f : maxY;
        String name = skeleton.nextAvailableBoneName("Bone_");
        try {
            skeleton.createBone(name, cx, minY, cz, cx, ty, cz);
        } catch (RuntimeException invalidRest) {
            showStatus("Bone konnte nicht angelegt werden: " + invalidRest.getMessage(), 0xFFFF6666);
            updateButtonVisibility();
            return;
        }

        // Assign vertices
        for (int vertex : selectedVertices) {
            // Assignment happens only after createBone succeeded, so a rejected bone leaves all
            // weights untouched.
            skeleton.assignVertexExclusive(name, vertexSnapshot.weightKey(vertex));
        }

        // The previous selection becomes the parent before the new bone takes over the selection.
        if (selectedBone != null) skeleton.setParent(name, selectedBone);
        skeleton.computeBindPose();
        rebuildBoneList();
        selectedBone = name;
        selectedBones.clear(); selectedBones.add(name);
        boneList.selectByName(name);
        updateValueBoxes();
        session.markDirty();
        updateButtonVisibility();
    }

    /**
     * Stores the selected bone's current rotation, scale and offset as a keyframe at the current
     * frame; those values come from the last applyToSkeleton done by tick or render.
     */
    private void addKeyframeForSelected() {
        if (selectedBone != null && currentAnimation != null) {
            Bone bone = skeleton.getBone(selectedBone);
            if (bone != null) {
                BoneKeyframe kf = new BoneKeyframe(currentFrame);
                kf.rotationX = bone.getRotationX();
                kf.rotationY = bone.getRotationY();
                kf.rotationZ = bone.getRotationZ();
                kf.scaleX = bone.getScaleX();
                kf.scaleY = bone.getScaleY();
                kf.scaleZ = bone.getScaleZ();
                kf.positionX = bone.getOffsetX();
                kf.positionY = bone.getOffsetY();
                kf.positionZ = bone.getOffsetZ();
                currentAnimation.addKeyframe(selectedBone, kf);
                session.markDirty();
                updateButtonVisibility();
            }
        }
    }

    /**
     * Removes the selected bone's keyframe at the current frame if one exists and refreshes the
     * keyframe buttons.
     */
    private void removeKeyframeForSelected() {
        if (selectedBone != null && currentAnimation != null
            && currentAnimation.hasKeyframeAt(selectedBone, currentFrame)) {
            currentAnimation.removeKeyframe(selectedBone, currentFrame);
            session.markDirty();
            refreshKeyframeButtonState();
        }
    }

    /**
     * The session owns the playing state; the field and the label are refreshed from it.
     */
    private void togglePlay(){ session.togglePlaying(System.nanoTime()); playing = session.playing(); updatePlayButton(); }
    private void updatePlayButton(){ if (playButton!=null) playButton.setMessage(Component.literal(playing?"Pause":"Play")); }
    /**
     * Persists the skeleton and all staged animations, then hands them to the manager; it returns
     * false on any failure, so Apply can stop before touching the live preview.
     */
    private boolean saveAll(){
        try {
            // Checks the box text; a blank box left currentAnimName unchanged because the
            // responder ignores blank input.
            if (animNameBox != null && animNameBox.getValue().isBlank()) {
                statusMessage = "Animation name cannot be empty";
                statusColor = 0xFFFF6666;
                return false;
            }
            // The current animation is staged first, so a newly created one is saved too.
            stagedAnimations.put(currentAnimName, currentAnimation);
            SaveResult result = UnifiedConfigManager.saveBoneAnimationDataResult(
                    modelPath, skeleton, stagedAnimations);
            if (!result.success()) {
                statusMessage = "Save failed: " + result.message();
                statusColor = 0xFFFF6666;
                return false;
            }
            // The manager is updated only after a successful save.
            BoneAnimationManager.getInstance().replaceModelData(modelPath, skeleton, stagedAnimations);
            statusMessage = "Saved " + currentAnimName;
            statusColor = 0xFF66FF99;
            session.markDirty();
            return true;
        } catch (Exception ex) {
            statusMessage = "Save failed: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            statusColor = 0xFFFF6666;
            return false;
        }
    }

    /**
     * Loads the saved data into the manager, then copies the skeleton and animations back from its
     * snapshot, keeping the current activity name and pruning selections of bones that no longer
     * exist.
     */
    private void loadAll(){
        try {
            LoadResult<UnifiedConfigManager.BoneAnimationLoadSummary> result =
                UnifiedConfigManager.loadBoneAnimationDataResult(modelPath);
            if (!result.success()) {
                statusMessage = "Load failed: " + result.message();
                statusColor = 0xFFFF6666;
                return;
            }

            BoneAnimationManager manager = BoneAnimationManager.getInstance();
            BoneAnimationManager.ModelRigSnapshot snapshot = manager.getModelSnapshot(modelPath);
            Skeleton loadedSkeleton = snapshot == null ? null : snapshot.skeleton();
            // The loaded rig is copied like in the constructor, so the manager's instance stays
            // separate from the editor's.
            skeleton = loadedSkeleton == null ? new Skeleton(modelPath) : loadedSkeleton.copy();
            if (skeleton != null) {
                skeleton.computeBindPose();
            }
            replaceStagedAnimations(snapshot == null ? Map.of() : snapshot.animations());
            currentAnimation = stagedOrNewAnimation(currentAnimName);
            if (selectedBone != null && skeleton.getBone(selectedBone) == null) selectedBone = null;
            selectedBones.removeIf(name -> skeleton.getBone(name) == null);
            pendingParentChild = null;
            // Quick-rig preview and undo refer to the replaced rig and are discarded; a preset
            // undo expires by itself because currentAnimation is now a different object.
            clearQuickRigPreview();
            quickRigUndo = null;
            updatePlaybackFromSession();
            rebuildBoneList();
            boneList.selectByName(selectedBone);
            updateValueBoxes();

            UnifiedConfigManager.BoneAnimationLoadSummary summary = result.value();
            statusMessage = "Loaded " + currentAnimName + " (" + summary.animationCount() + " animations)";
            statusColor = 0xFF66FF99;
            session.markDirty();
            updateButtonVisibility();
        } catch (Exception ex) {
            statusMessage = "Load failed: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            statusColor = 0xFFFF6666;
        }
    }

    /**
     * Replaces the staged map with copies, skipping null or blank names and null animations.
     */
    private void replaceStagedAnimations(Map<String, BoneAnimationData> source) {
        stagedAnimations.clear();
        if (source == null) return;
        source.forEach((name, animation) -> {
            if (name != null && !name.isBlank() && animation != null) {
                stagedAnimations.put(name, animation.copy());
            }
        });
    }

    /**
     * Returns the staged instance itself, not a copy, so edits land in the map; unknown names get
     * a fresh empty animation that is not staged.
     */
    private BoneAnimationData stagedOrNewAnimation(String name) {
        BoneAnimationData staged = stagedAnimations.get(name);
        return staged != null ? staged : new BoneAnimationData(name);
    }

    /**
     * Saves first and only on success points the GUI buffer at this model, ensures the activity
     * exists there and switches the combined renderer to bone-only mode.
     */
    private boolean savePositionToMainScreen(){
        try {
            if (!saveAll()) return false;
            OBJEntityManager.GUI_BUFFER.setCurrentModel(model);
            OBJEntityManager.GUI_BUFFER.ensureActivity(currentAnimName);
            CombinedAnimationRenderer.setMode(CombinedAnimationRenderer.AnimationMode.BONE_ONLY);
            return true;
        } catch (Exception ex) {
            statusMessage = "Apply failed: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            statusColor = 0xFFFF6666;
            return false;
        }
    }

    /**
     * True as soon as any bone holds at least one vertex weight.
     */
    private boolean hasBoneWeights() {
        if (skeleton == null) return false;
        for (Bone b : skeleton.getAllBones()) {
            if (!b.getAllVertexWeights().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Fills the nine value boxes from the interpolated pose at the current frame; rotations show
     * one decimal and the rest two.
     */
    private void updateValueBoxes(){
        if (selectedBone==null) {
            for(EditBox b: valueBoxes) {
                setBoxText(b, "");
            }
            return;
        }
        float[] vals = readCurrentValues();
        for(int i=0;i<9;i++) {
            if (valueBoxes[i]!=null) {
                setBoxText(valueBoxes[i], String.format(Locale.ROOT, i<3?"%.1f":"%.2f", vals[i]));
            }
        }
    }

    /**
     * Parses a value box and applies it as a keyframe edit; programmatic updates and unparsable
     * text are ignored.
     */
    private void onValueChanged(int idx){
        if (syncingWidgets || selectedBone == null) return;
        Bone bone = skeleton.getBone(selectedBone);
        if (bone == null) return;
        try {
            float val = Float.parseFloat(valueBoxes[idx].getValue().replace(',', '.'));
            applyValue(idx, val);
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Returns the nine values of the selected bone at the current frame, interpolated from its
     * keyframes; without a keyframe result, rotations and positions are 0 and scales 1.
     */
    private float[] readCurrentValues(){
        float[] vals = new float[9];
        vals[5]=1f; vals[4]=1f; vals[3]=1f; // Default scales
        if (selectedBone!=null && currentAnimation!=null) {
            BoneKeyframe kf = currentAnimation.interpolate(selectedBone, currentFrame);
            if (kf!=null){
                vals[0]=kf.rotationX; vals[1]=kf.rotationY; vals[2]=kf.rotationZ;
                vals[3]=kf.scaleX; vals[4]=kf.scaleY; vals[5]=kf.scaleZ;
                vals[6]=kf.positionX; vals[7]=kf.positionY; vals[8]=kf.positionZ;
            }
        }
        return vals;
    }

    private float[] readBoneSettingsValues(){
        float[] vals = new float[6];
        if (selectedBone!=null) {
            Bone bone = skeleton.getBone(selectedBone);
            if (bone != null) {
                vals[0]=bone.getHeadX(); vals[1]=bone.getHeadY(); vals[2]=bone.getHeadZ();
                vals[3]=bone.getTailX(); vals[4]=bone.getTailY(); vals[5]=bone.getTailZ();
            }
        }
        return vals;
    }

    /**
     * Writes one value at the current frame: the primary bone gets exactly the typed value, and
     * every other selected bone is shifted by the same delta. For primary rotation X 10, typed 25,
     * another bone at 30 becomes 45.
     */
    private void applyValue(int idx, float val){
        if ((selectedBones.isEmpty() && selectedBone == null) || currentAnimation == null) return;

        // The primary is merged into a copy of the multi-selection, so the shared set is not
        // modified.
        Set<String> bonesToUpdate = new HashSet<>(selectedBones);
        if (selectedBone != null && !bonesToUpdate.contains(selectedBone)) {
            bonesToUpdate.add(selectedBone);
        }

        // Get the primary bone for value reference
        BoneKeyframe primaryKf = selectedBone != null ? getOrCreateKeyframe(selectedBone, currentFrame) : null;
        // Without a primary bone the reference value is 0, so every selected bone is shifted by
        // the typed value itself.
        float primaryVal = 0f;

        if (primaryKf != null) {
            primaryVal = switch (idx) {
                case 0 -> primaryKf.rotationX;
                case 1 -> primaryKf.rotationY;
                case 2 -> primaryKf.rotationZ;
                case 3 -> primaryKf.scaleX;
                case 4 -> primaryKf.scaleY;
                case 5 -> primaryKf.scaleZ;
                case 6 -> primaryKf.positionX;
                case 7 -> primaryKf.positionY;
                case 8 -> primaryKf.positionZ;
                default -> 0f;
            };
        }

        // Calculate delta if we have a primary value
        float delta = val - primaryVal;

        // Apply to all selected bones
        for (String boneName : bonesToUpdate) {
            // The keyframe may be an existing one edited in place or a new one retimed to this
            // frame; addKeyframe stores it either way.
            BoneKeyframe kf = getOrCreateKeyframe(boneName, currentFrame);
            if (kf == null) continue;

            float applyVal;
            // Compared by name, so the primary gets the exact value even when it is also in the
            // multi-selection.
            if (boneName.equals(selectedBone)) {
                // Primary bone gets the exact value
                applyVal = val;
            } else {
                // Other bones get the delta applied
                float currentVal = getKeyframeValue(kf, idx);
                applyVal = currentVal + delta;
            }

            switch (idx) {
                case 0 -> kf.rotationX = applyVal;
                case 1 -> kf.rotationY = applyVal;
                case 2 -> kf.rotationZ = applyVal;
                // Scales are kept at 0.01 or above so a bone never collapses to zero size.
                case 3 -> kf.scaleX = Math.max(0.01f, applyVal);
                case 4 -> kf.scaleY = Math.max(0.01f, applyVal);
                case 5 -> kf.scaleZ = Math.max(0.01f, applyVal);
                case 6 -> kf.positionX = applyVal;
                case 7 -> kf.positionY = applyVal;
                case 8 -> kf.positionZ = applyVal;
            }

            currentAnimation.addKeyframe(boneName, kf);
        }

        // Update the skeleton
        currentAnimation.applyToSkeleton(skeleton, currentFrame);
        // The skeleton is re-posed right after the edit so the viewport reflects it before the
        // next tick.
        session.markDirty();
        refreshKeyframeButtonState();
    }

    /**
     * Returns the bone's keyframe at this exact frame (edited in place when it exists), else the
     * interpolated pose retimed to the frame, else a neutral keyframe with unit scale.
     */
    private BoneKeyframe getOrCreateKeyframe(String boneName, int frame) {
        if (currentAnimation == null) return null;
        for (BoneKeyframe kf : currentAnimation.getKeyframes(boneName)) {
            if (kf.frame == frame) return kf;
        }
        // The interpolated keyframe is treated as a new object and retimed to this frame before it
        // is stored.
        BoneKeyframe interpolated = currentAnimation.interpolate(boneName, frame);
        if (interpolated != null) {
            interpolated.frame = frame;
            return interpolated;
        }
        BoneKeyframe newKf = new BoneKeyframe(frame);
        newKf.scaleX = 1;
        newKf.scaleY = 1;
        newKf.scaleZ = 1;
        return newKf;
    }

    /**
     * Reads slot idx in the same 0-8 order as the value boxes; a null keyframe reads as the
     * neutral value, 1 for scales and 0 otherwise.
     */
    private float getKeyframeValue(BoneKeyframe kf, int idx) {
        if (kf == null) return idx >= 3 && idx <= 5 ? 1f : 0f;
        return switch (idx) {
            case 0 -> kf.rotationX;
            case 1 -> kf.rotationY;
            case 2 -> kf.rotationZ;
            case 3 -> kf.scaleX;
            case 4 -> kf.scaleY;
            case 5 -> kf.scaleZ;
            case 6 -> kf.positionX;
            case 7 -> kf.positionY;
            case 8 -> kf.positionZ;
            default -> 0f;
        };
    }

    /**
     * Each tick advances the session clock, poses the skeleton at the playhead, refreshes undo
     * availability, then syncs the hierarchy list's selection into the editor.
     */
    @Override
    public void tick(){
        super.tick();
        playing = session.playing();
        session.advanceTime(System.nanoTime());
        updatePlaybackFromSession();
        if (currentAnimation != null && skeleton != null) {
            currentAnimation.applyToSkeleton(skeleton, playbackTime);
        }
        // Undo availability is re-checked every tick because edits anywhere can make the records
        // stale.
        if (quickRigUndoButton != null) quickRigUndoButton.active = quickRigUndoAvailable();
        if (presetUndoButton != null && lastBonePresetUndo != null) {
            presetUndoButton.active = currentAnimation == lastBonePresetUndo.appliedAnimation()
                    && currentAnimation.getRevision() == lastBonePresetUndo.appliedAnimationRevision();
        }
        // Sync list selection to screen's primary selectedBone
        if (boneList != null && boneList.getSelected() != null) {
            // The list selection drives the editor: a pending parent pick commits with the chosen
            // entry and returns early, otherwise a changed entry replaces the whole
            // multi-selection.
            String newSel = boneList.getSelected().boneName;
            // Re-selecting the child itself does not count as a parent choice.
            if (pendingParentChild != null && !Objects.equals(newSel, pendingParentChild)) {
                commitParentChoice(newSel);
                return;
            }
            if (!Objects.equals(newSel, selectedBone)) {
                selectedBone = newSel;
                selectedBones.clear();
                if (newSel != null) selectedBones.add(newSel);
                updateValueBoxes();
                updateButtonVisibility();
            }
        }
    }

    /**
     * Every frame advances the clock again and re-poses the skeleton so playback stays smooth
     * between ticks, then draws the inspector, the scissored viewport, timeline, value sliders,
     * overlays, inset, widgets and tooltips.
     */
    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick){
        session.advanceTime(System.nanoTime());
        playing = session.playing();
        updatePlaybackFromSession();
        if (currentAnimation != null && skeleton != null) {
            currentAnimation.applyToSkeleton(skeleton, playbackTime);
        }
        renderBackground(gg, mouseX, mouseY, partialTick);
        // Layout runs every frame so scrolled widgets and slider rows always agree before anything
        // is drawn.
        layoutInspectorWidgets();
        renderInspectorChrome(gg);

        // Viewport frame and model-space scissor.
        gg.fill(px - 2, py - 2, px + pw + 2, py + ph + 2, 0x88000000);
        // Clips model, skeleton and overlays to the viewport plus a 2 px frame; the finally block
        // makes sure the scissor is always released.
        gg.enableScissor(px - 2, py - 2, px + pw + 2, py + ph + 2);
        try {
            renderModelPreview(gg, partialTick);
            renderSkeleton(gg);
            renderWeightVisualization(gg, mouseX, mouseY);
            renderVertices(gg);
            renderQuickRigLegend(gg);
            renderSelectionRect(gg);
        } finally {
            gg.disableScissor();
        }

        // Timeline
        gg.fill(tlx, tly, tlx + tlw, tly + tlh, 0xFF404040);
        // Frame background is filled first, then the playhead, keyframe marks and ticks.
        renderTimeline(gg);

        // Value editing bar
        if (!boneSettingsMode) {
            // Slider ranges: rotations -360..360, scales 0.01..10, positions -5..5, matching the
            // drag and Ctrl+scroll clamps.
            String[] prefixes = {"RX","RY","RZ","SX","SY","SZ","PX","PY","PZ"};
            float[] vals = readCurrentValues();
            float[] min = {-360f,-360f,-360f, 0.01f,0.01f,0.01f, -5f,-5f,-5f};
            float[] max = { 360f, 360f, 360f, 10f,10f,10f,  5f, 5f, 5f};
            int track = 0x55000000;
            int knob = 0xFFBBBBBB;
            for(int i=0;i<9;i++){
                if (!isValueRowVisible(i)) continue;
                // Rows are drawn at the grid origin plus i rows, the same arithmetic the label hit
                // test uses.
                int y = valueGridStartY + i*(valueFieldH + valueSpacing);
                int lx = controlsRightX;
                int ly = y + Math.max(0, (valueFieldH - 9) / 2);
                gg.drawString(this.font, prefixes[i], lx, ly, 0xFFFFFFFF, false);
                // Unfocused boxes are refreshed from the pose every frame (three decimals for
                // non-rotation values) so they follow playback; a focused box is left alone so
                // typing is not overwritten.
                if (valueBoxes[i]!=null && !valueBoxes[i].isFocused()) {
                    String s = String.format(Locale.ROOT, i<3?"%.1f":"%.3f", vals[i]);
                    setBoxText(valueBoxes[i], s);
                }
                // Slider
                int sx = sliderRects[i][0], sy=sliderRects[i][1], sw=sliderRects[i][2], sh=sliderRects[i][3];
                int trackH = Math.max(3, Math.min(6, sh/3));
                int ty0 = sy + (sh - trackH)/2;
                gg.fill(sx, ty0, sx+sw, ty0+trackH, track);
                // Knob position is the value's fraction of its range; rotation 90 gives (90 +
                // 360)/720 = 0.625, so the knob sits 62.5% along the free track.
                float norm = (vals[i]-min[i]) / Math.max(1e-5f, (max[i]-min[i]));
                norm = Math.max(0f, Math.min(1f, norm));
                int kw = Math.max(6, Math.min(12, sw/12));
                int kx = sx + (int)((sw - kw)*norm);
                gg.fill(kx, ty0-2, kx+kw, ty0+trackH+2, knob);
            }
        } else {
            // Bone settings mode - show head/tail values
            String[] prefixes = {"HX","HY","HZ","TX","TY","TZ"};
            // Head and tail coordinates use a fixed -10..10 slider range.
            float[] vals = readBoneSettingsValues();
            float[] min = {-10f,-10f,-10f, -10f,-10f,-10f}; // Broad range for bone positions
            float[] max = { 10f, 10f, 10f,  10f, 10f, 10f}; // Broad range for bone positions
            int track = 0x55000000;
            int knob = 0xFF88AAFF; // Different color for bone settings
            for(int i=0;i<boneSettingsBoxes.length;i++){
                if (!isValueRowVisible(i)) continue;
                int y = valueGridStartY + i*(valueFieldH + valueSpacing);
                int lx = controlsRightX;
                int ly = y + Math.max(0, (valueFieldH - 9) / 2);
                gg.drawString(this.font, prefixes[i], lx, ly, 0xFF88CCFF, false);
                if (boneSettingsBoxes[i]!=null && !boneSettingsBoxes[i].isFocused()) {
                    String s = String.format(Locale.ROOT, "%.2f", vals[i]);
                    setBoxText(boneSettingsBoxes[i], s);
                }
                // Slider
                int sx = boneSettingsSliderRects[i][0], sy=boneSettingsSliderRects[i][1], sw=boneSettingsSliderRects[i][2], sh=boneSettingsSliderRects[i][3];
                int trackH = Math.max(3, Math.min(6, sh/3));
                int ty0 = sy + (sh - trackH)/2;
                gg.fill(sx, ty0, sx+sw, ty0+trackH, track);
                float norm = (vals[i]-min[i]) / Math.max(1e-5f, (max[i]-min[i]));
                norm = Math.max(0f, Math.min(1f, norm));
                int kw = Math.max(6, Math.min(12, sw/12));
                int kx = sx + (int)((sw - kw)*norm);
                gg.fill(kx, ty0-2, kx+kw, ty0+trackH+2, knob);
            }
            // Show Bone Settings mode label
            gg.drawString(this.font, "Bone Settings Mode", controlsRightX, valueGridStartY - 14, 0xFF88CCFF, false);
        }
        // Shows the integer frame over the total frame count below the timeline.
        gg.drawString(this.font, "Frame: " + currentFrame + "/" + getTotalFrames(), tlx, tly+tlh+4, 0xFFFFFFFF, false);

        // Mode indicator
        if (weightPaintMode) {
            // Alpha is forced opaque for the text; the brush colours themselves are
            // semi-transparent.
            int modeColor = getBrushModeColor() | 0xFF000000;
            gg.drawString(this.font, "Paint [" + brushMode.name() + "] R:" + String.format(Locale.ROOT, "%.2f", brushRadius) + " S:" + String.format(Locale.ROOT, "%.2f", brushStrength), px + 4, py + 4, modeColor, false);
            gg.drawString(this.font, "LMB: Paint | Shift+Scroll: brush size", px + 4, py + 16, 0xFFCCCCCC, false);
            renderWeightLegend(gg);
        }

        String title = "Bone Animator - " + (modelPath.isEmpty()?"No Model":modelPath);
        gg.drawCenteredString(this.font, title, width/2, 2, 0xFFFFFF);

        if (!statusMessage.isBlank()) {
            String visibleStatus = this.font.plainSubstrByWidth(statusMessage, Math.max(1, width - 20));
            // The status line is clipped to the screen width and placed just above the timeline,
            // but not above y 14.
            gg.drawCenteredString(this.font, visibleStatus, width / 2, Math.max(14, tly - 9 - 2), statusColor);
        }

        if (selectedBone != null) {
            gg.drawString(this.font, "Selected: " + selectedBone, px + 4, py + ph - 14, 0xFFFFFF00, false);
        }
        if (showVertices) {
            String selInfo = "Verts: " + selectedVertices.size() + " selected";
            gg.drawString(this.font, selInfo, px + 4, py + 28, 0xFF88FF88, false);
            gg.drawString(this.font, "Drag rect to select | Shift: add | Ctrl: remove", px + 4, py + 40, 0xFFCCCCCC, false);
        }
        if (selectedBones.size() > 1) {
            gg.drawString(this.font, "Multi-select: " + selectedBones.size() + " bones (Ctrl+click)", px + 4, py + ph - 26, 0xFF00FFFF, false);
        }

        // Inset and widgets are drawn last so they sit on top of the viewport content.
        renderLiveInset(gg);
        renderEditorWidgets(gg, mouseX, mouseY, partialTick);
        // Region tips are re-registered every frame since rectangles can change with layout.
        tooltipHelper.clearRegions();
        tooltipHelper.registerRegion(px, py, pw, ph,
                "Viewport: middle-drag orbits, Shift+middle-drag pans, wheel zooms.");
        tooltipHelper.registerRegion(tlx, tly, tlw, tlh,
                "Timeline: click or drag to scrub; the last pixel selects the last frame.");
        tooltipHelper.render(gg, mouseX, mouseY);
    }
    /**
     * Draws all renderables directly after turning off depth testing, so widgets are not hidden
     * behind the depth-tested model preview.
     */
    private void renderEditorWidgets(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        RenderSystem.disableDepthTest();
        for (Renderable renderable : this.renderables) {
            renderable.render(gg, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Evaluates the bone pose, applies the part pose to the GUI buffer, updates the vertex
     * projection and draws the model posed, or unposed when there is no bone pose.
     */
    private void renderModelPreview(GuiGraphics gg, float partialTick) {
        if (model == null) return;

        EditorAnimationEvaluator.Evaluation preview = evaluateBonePreview();
        renderedPreview = preview;
        animationEvaluator.applyPartPose(
            OBJEntityManager.GUI_BUFFER, model, preview, modelBaseTransform);

        BoneAnimatorProjection.Camera camera = mainCamera();
        if (projection != null) {
            // Surface visibility data is requested only when a vertex tool, paint, the quick-rig
            // preview or rectangle selection needs it.
            boolean needSurface = showVertices || weightPaintMode
                    || quickRigDraft != null || rectSelecting;
            projection.update(model, null, preview.bonePose(), camera, needSurface);
        }
        PoseStack pose = gg.pose();
        pose.pushPose();
        try {
            BoneAnimatorProjection.applyCamera(pose, camera);
            RenderSystem.enableDepthTest();
            RenderSystem.disableCull();
            MultiBufferSource.BufferSource buffers = gg.bufferSource();
            // A missing bone pose falls back to the plain model render.
            if (preview.bonePose() != null) {
                model.renderWithRuntimePose(pose, buffers,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                        null, preview.bonePose());
            } else {
                model.render(pose, buffers,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            }
            // Flushes the batched geometry while the camera pose is still pushed.
            buffers.endBatch();
        } catch (Exception ignored) {
        } finally {
            // Depth test stays on and culling is restored whether or not drawing threw; render
            // errors are swallowed so the rest of the screen still draws.
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            pose.popPose();
        }
    }

    /**
     * Draws the small live preview; the model is re-rendered into the cached target only when
     * beginRefresh reports a change in size, playing state or session revision, otherwise the
     * cached image is drawn.
     */
    private void renderLiveInset(GuiGraphics gg) {
        if (model == null || editorLayout == null) return;
        AnimatorLayout.Rect r = editorLayout.liveInset();
        gg.fill(r.x() - 2, r.y() - 2, r.right() + 2, r.bottom() + 2, 0xFF66BBDD);
        boolean refresh = livePreviewTarget.beginRefresh(gg, r.width(), r.height(),
                session.playing(), session.revision());
        if (refresh) {
            EditorAnimationEvaluator.Evaluation preview = evaluateBonePreview();
            animationEvaluator.applyPartPose(
                    OBJEntityManager.GUI_BUFFER, model, preview, modelBaseTransform);
            PoseStack pose = gg.pose();
            pose.pushPose();
            try {
                // Missing or invalid bounds give 1-unit spans centred on the origin.
                OBJModel.Bounds b = model.getOverallBounds();
                float spanX = b == null || !b.isValid() ? 1f : Math.max(0.001f, b.maxX - b.minX);
                float spanY = b == null || !b.isValid() ? 1f : Math.max(0.001f, b.maxY - b.minY);
                float spanZ = b == null || !b.isValid() ? 1f : Math.max(0.001f, b.maxZ - b.minZ);
                // Fit scale from the larger spans; for spans X 2, Y 3, Z 1 in a 160x120 inset,
                // 115.2/2.236 = 51.5 and 81.6/3.162 = 25.8, so the smaller 25.8 is used, but never
                // below 2.
                float fit = Math.max(2.0F, Math.min(
                        (r.width() * 0.72F) / (float) Math.hypot(spanX, spanZ),
                        (r.height() * 0.68F) / (float) Math.hypot(spanY, spanZ)));
                float cx = b == null || !b.isValid() ? 0f : (b.minX + b.maxX) * 0.5f;
                float cy = b == null || !b.isValid() ? 0f : (b.minY + b.maxY) * 0.5f;
                float cz = b == null || !b.isValid() ? 0f : (b.minZ + b.maxZ) * 0.5f;
                // The inset camera uses the main view's pitch and yaw but centres on the bounds
                // centre and on its own rectangle, independent of pan and zoom.
                BoneAnimatorProjection.Camera insetCamera = new BoneAnimatorProjection.Camera(
                        r.width() / 2, Math.round(r.height() * 0.55F), 700F, fit,
                        viewPitch, viewYaw, cx, cy, cz, isImportedModel(),
                        0, 0, r.width(), r.height());
                BoneAnimatorProjection.applyCamera(pose, insetCamera);
                RenderSystem.enableDepthTest();
                MultiBufferSource.BufferSource buffers = gg.bufferSource();
                if (preview.bonePose() != null) {
                    model.renderWithRuntimePose(pose, buffers,
                            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                            null, preview.bonePose());
                } else {
                    model.render(pose, buffers,
                            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                }
                buffers.endBatch();
            } catch (Throwable ignored) {
            } finally {
                pose.popPose();
                livePreviewTarget.endRefresh(gg);
                // Updated in finally so the label matches the last refresh attempt.
                insetFrame = currentFrame;
            }
        }
        livePreviewTarget.draw(gg, r);
        // Shows the activity and the frame cached in the image.
        gg.drawString(this.font, currentAnimName + " #" + insetFrame, r.x() + 3,
                r.bottom() - 9 - 2, 0xFFFFFFFF, true);
    }

    /**
     * Main viewport camera: screen centre plus pan, scale from getBoneScale, and pivot at x 0, z 0
     * with y at the bottom of the model bounds (0 when the bounds are missing).
     */
    private BoneAnimatorProjection.Camera mainCamera() {
        OBJModel.Bounds bounds = model == null ? null : model.getOverallBounds();
        float bottom = bounds == null || !bounds.isValid() ? 0f : bounds.minY;
        return new BoneAnimatorProjection.Camera(
                px + pw / 2 + Math.round(panOffsetX),
                py + ph / 2 + Math.round(panOffsetY), 500F, getBoneScale(),
                viewPitch, viewYaw, 0F, bottom, 0F, isImportedModel(),
                px, py, pw, ph);
    }

    /**
     * Imported models are recognised only by their path prefix; the flag goes to both cameras.
     */
    private boolean isImportedModel() {
        return modelPath != null && modelPath.startsWith("objanim:import/");
    }

    /**
     * Draws every bone as an octahedron; the primary bone is orange with yellow outline, other
     * selected bones blue with green outline, and only selected bones are labelled.
     */
    private void renderSkeleton(GuiGraphics gg) {
        if (skeleton == null || skeleton.getBoneCount() == 0) return;

        for (Bone bone : skeleton.getAllBones()) {
            // Bone head and tail positions
            float hx = bone.getHeadX();
            float hy = bone.getHeadY();
            float hz = bone.getHeadZ();
            float tx = bone.getTailX();
            float ty = bone.getTailY();
            float tz = bone.getTailZ();

            // Highlight selected bone
            boolean isMultiSelected = selectedBones.contains(bone.getName());
            // A bone can be both primary and multi-selected; the primary colouring wins.
            boolean isPrimary = bone.getName().equals(selectedBone);

            int fillColor, outlineColor, labelColor;

            if (isPrimary) {
                fillColor = 0xAAFFAA00;      // Semi-transparent orange for selected
                outlineColor = 0xFFFFFF00;   // Yellow outline
                labelColor = 0xFFFFFF00;
            } else if (isMultiSelected) {
                fillColor = 0xAA00AAFF;      // Semi-transparent blue for multi-selected
                outlineColor = 0xFF00FF00;
                labelColor = 0xFF00FF00;
            } else {
                fillColor = 0x66666688;      // Semi-transparent gray for normal bones
                outlineColor = 0xFF888888;
                labelColor = 0xFFFFFFFF;
            }

            drawOctahedralBone(gg, bone, hx, hy, hz, tx, ty, tz, fillColor, outlineColor);

            // Draw bone name label at head
            float[] headScreen = projectBonePointInto(boneLabelProjection, bone, hx, hy, hz);
            // The label is drawn at the projected, posed head, 8 px right and 6 px up.
            if (isPrimary || isMultiSelected) {
                gg.drawString(this.font, bone.getName(), (int)headScreen[0] + 8, (int)headScreen[1] - 6, labelColor, false);
            }
        }
    }

    /**
     * Draws one bone as a double pyramid: head, a four-point ring 15% along the bone and the tail,
     * every point posed through the bone and projected to screen.
     */
    private void drawOctahedralBone(GuiGraphics gg, Bone bone, float hx, float hy, float hz, float tx, float ty, float tz,
                                   int fillColor, int outlineColor) {
        // Calculate bone direction and perpendicular vectors
        float dx = tx - hx;
        float dy = ty - hy;
        float dz = tz - hz;

        // Bones shorter than 0.001 are skipped, since no direction or ring can be built.
        float len = (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
        if (len < 0.001f) return;

        // Centre of the cross-section ring, 15% along the bone
        float midX = hx + dx * 0.15f;
        float midY = hy + dy * 0.15f;
        float midZ = hz + dz * 0.15f;

        // First perpendicular: horizontal, or the X axis for mostly vertical bones
        float perpX, perpY, perpZ;
        // Mostly vertical bones (|dy| above 90% of length) use the X axis as the first ring
        // direction, because the horizontal perpendicular would be near zero.
        if (Math.abs(dy) > 0.9f * len) {
            perpX = 1; perpY = 0; perpZ = 0;
        } else {
            // (-dz, 0, dx) is horizontal and at right angles to the bone; for a bone along +X it
            // is (0, 0, 1).
            perpX = -dz; perpY = 0; perpZ = dx;
            float plen = (float) Math.sqrt(perpX*perpX + perpZ*perpZ);
            if (plen > 0.001f) {
                perpX /= plen; perpZ /= plen;
            }
        }

        // Second perpendicular = cross(bone_dir, first perpendicular)
        float perpX2 = dy * perpZ - dz * perpY;
        // The cross product gives the second ring axis; for the +X bone with first axis (0, 0, 1)
        // it is (0, -1, 0).
        float perpY2 = dz * perpX - dx * perpZ;
        float perpZ2 = dx * perpY - dy * perpX;
        // Normalised only when long enough, avoiding a division by a near-zero length.
        float p2len = (float) Math.sqrt(perpX2*perpX2 + perpY2*perpY2 + perpZ2*perpZ2);
        if (p2len > 0.001f) {
            perpX2 /= p2len; perpY2 /= p2len; perpZ2 /= p2len;
        }

        // Scale the cross-section based on bone length and display scale
        float w = len * 0.08f * boneDisplayScale;

        // Project the six octahedron points into the retained projection buffers.
        float[] p0 = projectBonePointInto(boneShapeProjection[0], bone, hx, hy, hz); // Head
        // Ring radius is 8% of the bone length times the display scale; a 0.5-long bone at scale 1
        // gets 0.04.
        float[] p1 = projectBonePointInto(boneShapeProjection[1], bone,
                midX + perpX * w, midY + perpY * w, midZ + perpZ * w);
        float[] p2 = projectBonePointInto(boneShapeProjection[2], bone,
                midX + perpX2 * w, midY + perpY2 * w, midZ + perpZ2 * w);
        float[] p3 = projectBonePointInto(boneShapeProjection[3], bone,
                midX - perpX * w, midY - perpY * w, midZ - perpZ * w);
        float[] p4 = projectBonePointInto(boneShapeProjection[4], bone,
                midX - perpX2 * w, midY - perpY2 * w, midZ - perpZ2 * w);
        float[] p5 = projectBonePointInto(boneShapeProjection[5], bone, tx, ty, tz);

        // Filled octahedron: 4 faces from head to mid-ring, 4 from mid-ring to tail

        // Front faces (head to middle ring)
        drawTriangle(gg, p0, p1, p2, fillColor);
        // Four faces from the head to the ring and four from the ring to the tail, each with the
        // same fill colour.
        drawTriangle(gg, p0, p2, p3, fillColor);
        drawTriangle(gg, p0, p3, p4, fillColor);
        drawTriangle(gg, p0, p4, p1, fillColor);

        // Back faces (middle ring to tail)
        drawTriangle(gg, p5, p2, p1, fillColor);
        drawTriangle(gg, p5, p3, p2, fillColor);
        drawTriangle(gg, p5, p4, p3, fillColor);
        drawTriangle(gg, p5, p1, p4, fillColor);

        // Draw outline
        // Front structure
        drawLine(gg, (int)p0[0], (int)p0[1], (int)p1[0], (int)p1[1], outlineColor);
        drawLine(gg, (int)p0[0], (int)p0[1], (int)p2[0], (int)p2[1], outlineColor);
        drawLine(gg, (int)p0[0], (int)p0[1], (int)p3[0], (int)p3[1], outlineColor);
        drawLine(gg, (int)p0[0], (int)p0[1], (int)p4[0], (int)p4[1], outlineColor);

        // Middle ring
        drawLine(gg, (int)p1[0], (int)p1[1], (int)p2[0], (int)p2[1], outlineColor);
        drawLine(gg, (int)p2[0], (int)p2[1], (int)p3[0], (int)p3[1], outlineColor);
        drawLine(gg, (int)p3[0], (int)p3[1], (int)p4[0], (int)p4[1], outlineColor);
        drawLine(gg, (int)p4[0], (int)p4[1], (int)p1[0], (int)p1[1], outlineColor);

        // Back structure
        drawLine(gg, (int)p5[0], (int)p5[1], (int)p1[0], (int)p1[1], outlineColor);
        drawLine(gg, (int)p5[0], (int)p5[1], (int)p2[0], (int)p2[1], outlineColor);
        drawLine(gg, (int)p5[0], (int)p5[1], (int)p3[0], (int)p3[1], outlineColor);
        drawLine(gg, (int)p5[0], (int)p5[1], (int)p4[0], (int)p4[1], outlineColor);
    }

    /**
     * Draws one flat-coloured triangle in immediate mode through the current GUI pose matrix at z
     * 0, unpacking the ARGB colour: 0xAAFFAA00 gives alpha 170/255 and red 1, green 0.667, blue 0.
     */
    private void drawTriangle(GuiGraphics gg, float[] p1, float[] p2, float[] p3, int color) {
        float a = ((color >> 24) & 0xFF) / 255.0f;
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;

        // Blending is disabled again in finally so later GUI drawing is not affected.
        RenderSystem.enableBlend();
        try {
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);

            Tesselator tesselator = Tesselator.getInstance();
            BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            Matrix4f matrix = gg.pose().last().pose();
            buffer.addVertex(matrix, p1[0], p1[1], 0).setColor(r, g, b, a);
            buffer.addVertex(matrix, p2[0], p2[1], 0).setColor(r, g, b, a);
            buffer.addVertex(matrix, p3[0], p3[1], 0).setColor(r, g, b, a);

            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            RenderSystem.disableBlend();
        }
    }

    /**
     * Projects a rig-space point into screen space; without a valid projection it collapses to the
     * viewport centre at depth 0.
     */
    private float[] projectRigPointInto(float[] projected, float x, float y, float z) {
        if (projection != null && projection.valid()) {
            projection.projectRigPoint(projected, x, y, z);
        } else {
            projected[0] = px + pw * 0.5f;
            projected[1] = py + ph * 0.5f;
            projected[2] = 0F;
        }
        return projected;
    }

    /**
     * Poses the point through the bone's transform into the buffer, then projects that buffer in
     * place; a null bone projects the unposed point.
     */
    private float[] projectBonePointInto(float[] projected, Bone bone, float x, float y, float z) {
        if (bone == null) return projectRigPointInto(projected, x, y, z);
        bone.transformVertexInto(projected, x, y, z, 1.0F);
        return projectRigPointInto(projected, projected[0], projected[1], projected[2]);
    }

    /**
     * Draws a one-pixel line through the current pose matrix with the same ARGB unpacking as
     * drawTriangle, and resets the shader colour and blending afterwards.
     */
    private void drawLine(GuiGraphics gg, int x1, int y1, int x2, int y2, int color) {
        float a = ((color >> 24) & 0xFF) / 255.0f;
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;

        RenderSystem.enableBlend();
        try {
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);

            Tesselator tesselator = Tesselator.getInstance();
            BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);

            Matrix4f matrix = gg.pose().last().pose();
            buffer.addVertex(matrix, x1, y1, 0).setColor(r, g, b, a);
            buffer.addVertex(matrix, x2, y2, 0).setColor(r, g, b, a);

            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            RenderSystem.disableBlend();
        }
    }

    /**
     * Draws the playhead, red marks for the selected bone's keyframes and tick marks; nothing is
     * drawn for an empty animation.
     */
    private void renderTimeline(GuiGraphics gg){
        int total = getTotalFrames();
        // A positive total implies currentAnimation is non-null, since getTotalFrames returns 0
        // when it is null.
        if (total <= 0) return;

        // Current frame indicator
        int cx = TimelineMath.xForFrame(currentFrame, total, tlx, tlw);
        // Two pixels wide, clipped at the timeline's right edge.
        gg.fill(cx, tly, Math.min(tlx + tlw, cx + 2), tly+tlh, 0xFFFFFF00);

        // Keyframe marks
        if (selectedBone != null) {
            List<BoneKeyframe> kfs = currentAnimation.getKeyframes(selectedBone);
            for (BoneKeyframe kf: kfs) {
                // Keyframes outside 0..total-1 have no position on the bar and are skipped.
                if (kf.frame < 0 || kf.frame >= total) continue;
                int kx = TimelineMath.xForFrame(kf.frame, total, tlx, tlw);
                gg.fill(kx, tly+tlh-6, Math.min(tlx + tlw, kx+3), tly+tlh, 0xFFFF0000);
            }
        }

        // Tick marks
        int tickStep = TimelineMath.tickStep(total, tlw, 6);
        // TimelineMath picks the step so ticks stay apart on narrow bars.
        for (int i = 0; i < total; i += tickStep) {
            int tx = TimelineMath.xForFrame(i, total, tlx, tlw);
            gg.fill(tx, tly, tx+1, tly+4, 0xFFAAAAAA);
        }
    }

    /**
     * Converts the pointer x into a frame and seeks there, so click and drag scrub identically.
     */
    private void scrubTimeline(double mouseX) {
        seekFrame(TimelineMath.frameForX(mouseX, tlx, tlw, getTotalFrames()));
    }

    /**
     * In paint mode, draws every visible vertex coloured by its weight on the selected bone, plus
     * the brush circle at the pointer; nothing is drawn until vertex visibility is complete.
     */
    private void renderWeightVisualization(GuiGraphics gg, int mouseX, int mouseY) {
        if (model == null || projection == null || !projection.visibilityComplete()) return;

        float boneScale = getBoneScale();
        Bone selBone = selectedBone != null ? skeleton.getBone(selectedBone) : null;

        if (weightPaintMode) {
            for (int occurrence = 0; occurrence < projection.occurrenceCount(); occurrence++) {
                if (!projection.visible(occurrence)) continue;
                int vertex = projection.vertexForOccurrence(occurrence);
                float weight = selBone != null ? selBone.getVertexWeight(vertexSnapshot.weightKey(vertex)) : 0f;
                int color = getWeightColor(weight);
                // Squares grow with weight: weight 0.6 gives half-size 3 + (int) 1.2 = 4.
                int size = 3 + (int)(weight * 2);
                int x = Math.round(projection.screenX(occurrence));
                int y = Math.round(projection.screenY(occurrence));
                gg.fill(x - size, y - size, x + size, y + size, color);
            }

            if (mouseX >= px && mouseX < px + pw && mouseY >= py && mouseY < py + ph) {
                // Draw cursor
                float screenRadius = brushRadius * boneScale;
                // The brush outline is a 32-segment polygon whose pixel radius is brushRadius
                // times the viewport scale, the same radius paintWeightAt uses.
                int circleSegments = 32;
                int brushColor = getBrushModeColor();
                for (int i = 0; i < circleSegments; i++) {
                    double a1 = 2 * Math.PI * i / circleSegments;
                    double a2 = 2 * Math.PI * (i+1) / circleSegments;
                    int x1 = mouseX + (int)(Math.cos(a1) * screenRadius);
                    int y1 = mouseY + (int)(Math.sin(a1) * screenRadius);
                    int x2 = mouseX + (int)(Math.cos(a2) * screenRadius);
                    int y2 = mouseY + (int)(Math.sin(a2) * screenRadius);
                    drawLine(gg, x1, y1, x2, y2, brushColor);
                }
                // Center dot
                gg.fill(mouseX-2, mouseY-2, mouseX+2, mouseY+2, brushColor | 0xFF000000);
            }
        }
    }

    /**
     * Maps a weight onto blue, cyan, green, yellow, red in quarter steps; 0.6 lies in the
     * green-to-yellow band with t 0.4, giving red 102, green 255, blue 0, so 0xDD66FF00.
     */
    private int getWeightColor(float weight) {
        // Values outside 0..1 are clamped first.
        weight = Math.max(0f, Math.min(1f, weight));
        // Color gradient: blue (low) -> green (medium) -> red (high)
        int r, g, b;
        if (weight < 0.25f) {
            // Blue to Cyan (0-0.25)
            float t = weight / 0.25f;
            r = 0;
            g = (int)(t * 255);
            b = 255;
        } else if (weight < 0.5f) {
            // Cyan to Green (0.25-0.5)
            float t = (weight - 0.25f) / 0.25f;
            r = 0;
            g = 255;
            b = (int)((1 - t) * 255);
        } else if (weight < 0.75f) {
            // Green to Yellow (0.5-0.75)
            float t = (weight - 0.5f) / 0.25f;
            r = (int)(t * 255);
            g = 255;
            b = 0;
        } else {
            // Yellow to Red (0.75-1.0)
            float t = (weight - 0.75f) / 0.25f;
            r = 255;
            g = (int)((1 - t) * 255);
            b = 0;
        }
        // Alpha 0xDD keeps vertices slightly transparent.
        return 0xDD000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Brush colours carry alpha 0xAA; callers OR in 0xFF000000 where they need opaque text.
     */
    private int getBrushModeColor() {
        return switch (brushMode) {
            case ADD -> 0xAA44FF44;       // Green
            case SUBTRACT -> 0xAAFF4444;  // Red
            case SMOOTH -> 0xAA44AAFF;    // Light blue
            case SET -> 0xAAFFFF44;       // Yellow
        };
    }

    private void renderWeightLegend(GuiGraphics gg) {
        // Draw weight color legend in the top-right of viewport
        int lx = px + pw - 80;
        // A 70 px bar in the viewport's top-right corner with "0" and "1" labels on either side.
        int ly = py + 4;
        int lw = 70;
        int lh = 12;

        // Draw gradient bar
        for (int i = 0; i < lw; i++) {
            // Column i shows weight i/70, so the bar ends just below full weight.
            float w = (float)i / lw;
            int color = getWeightColor(w);
            gg.fill(lx + i, ly, lx + i + 1, ly + lh, color);
        }

        // Labels
        gg.drawString(this.font, "0", lx - 8, ly + 2, 0xFFFFFFFF, false);
        gg.drawString(this.font, "1", lx + lw + 2, ly + 2, 0xFFFFFFFF, false);
    }

    /**
     * Draws projected vertex dots for selection, except in paint mode, where the weight view draws
     * them instead.
     */
    private void renderVertices(GuiGraphics gg) {
        if (weightPaintMode || !showVertices || model == null || projection == null) return;
        // When visibility could not be computed within its budget, selection is paused and a
        // warning is shown instead of dots.
        if (!projection.visibilityComplete()) {
            gg.drawString(this.font, "Vertex depth budget exceeded – Auswahl sicher pausiert",
                    px + 8, py + 45, 0xFFFF6666, true);
            return;
        }

        for (int occurrence = 0; occurrence < projection.occurrenceCount(); occurrence++) {
            if (!projection.visible(occurrence)) continue;
            int vertex = projection.vertexForOccurrence(occurrence);
            boolean isSelected = selectedVertices.contains(vertex);
            // Roles are looked up per source vertex, so every occurrence of a shared vertex takes
            // the same role colour.
            int source = vertexSnapshot.occurrenceSourceVertex(occurrence);
            int role = source >= 0 && source < quickRigVertexRoles.length
                    ? quickRigVertexRoles[source] : -1;
            // A quick-rig role colour overrides the selection colour.
            int color = role >= 0 ? quickRigRoleColor(role)
                    : (isSelected ? 0xFF00FF00 : 0xFFAAAAAA);
            // Selected and leg-role dots are drawn larger; body (role 0) dots keep the normal
            // size.
            int size = isSelected || role > 0 ? 3 : 2;

            int x = Math.round(projection.screenX(occurrence));
            int y = Math.round(projection.screenY(occurrence));

            gg.fill(x - size, y - size, x + size, y + size, color);
        }
    }

    /**
     * Role 0 is body and 1-4 the legs in the order of the legend; any other value uses the normal
     * grey.
     */
    private int quickRigRoleColor(int role) {
        return switch (role) {
            case 0 -> 0xFF808080; // body
            case 1 -> 0xFFFF0000; // front-left
            case 2 -> 0xFFFFA500; // front-right
            case 3 -> 0xFF00FFFF; // rear-left
            case 4 -> 0xFFFF00FF; // rear-right
            default -> 0xFFAAAAAA;
        };
    }

    private void renderQuickRigLegend(GuiGraphics gg) {
        if (quickRigDraft == null) return;
        // Legend rows 0-3 use role colours 1-4, the same values rebuildQuickRigRolePreview writes
        // for the legs.
        String[] labels = {"FL vorn links", "FR vorn rechts", "RL hinten links", "RR hinten rechts"};
        int x = px + 8;
        int y = py + 64;
        for (int index = 0; index < labels.length; index++) {
            int rowY = y + index * 11;
            gg.fill(x, rowY + 1, x + 7, rowY + 8, quickRigRoleColor(index + 1));
            gg.drawString(this.font, labels[index], x + 10, rowY, 0xFFFFFFFF, true);
        }
    }

    /**
     * Normalises the drag corners so the rectangle draws the same in any drag direction.
     */
    private void renderSelectionRect(GuiGraphics gg) {
        if (rectSelecting) {
            int x1 = Math.min(rectStartX, rectEndX);
            int y1 = Math.min(rectStartY, rectEndY);
            int x2 = Math.max(rectStartX, rectEndX);
            int y2 = Math.max(rectStartY, rectEndY);
            // Draw rectangle outline
            drawLine(gg, x1, y1, x2, y1, 0xFF00FF00);
            drawLine(gg, x2, y1, x2, y2, 0xFF00FF00);
            drawLine(gg, x2, y2, x1, y2, 0xFF00FF00);
            drawLine(gg, x1, y2, x1, y1, 0xFF00FF00);
            // Draw semi-transparent fill
            gg.fill(x1, y1, x2, y2, 0x2200FF00);
        }
    }

    /**
     * Handles a press in priority order: inspector scrollbar, timeline, widgets, viewport tools,
     * middle-button camera, then value slider tracks and labels.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button){
        // Recorded so a bone drag measures its first step from the press position.
        lastMouseX = (int)mouseX;
        lastMouseY = (int)mouseY;

        if (button == 0 && overInspectorScrollbar(mouseX, mouseY)) {
            draggingInspectorScrollbar = true;
            updateInspectorScrollbar(mouseY);
            return true;
        }

        // Timeline
        if (button==0 && mouseY>=tly && mouseY<tly+tlh && mouseX>=tlx && mouseX<tlx+tlw){
            // The timeline is checked before widgets, so the press is captured for scrubbing even
            // if a widget overlaps the bar.
            timelineDragging = true;
            scrubTimeline(mouseX);
            return true;
        }

        // Handle widget clicks first (buttons, text fields)
        if (super.mouseClicked(mouseX, mouseY, button)) {
            // Widgets come before viewport tools, so viewport buttons such as Fit work while a
            // tool is active.
            return true;
        }

        // Viewport interactions (after widgets)
        if (button==0 && mouseX>=px && mouseX<px+pw && mouseY>=py && mouseY<py+ph){
            // Weight paint mode
            if (weightPaintMode && selectedBone != null) {
                // Paint mode with a bone selected takes the viewport click before vertex selection
                // or bone picking.
                paintWeightAt((int)mouseX, (int)mouseY);
                return true;
            }

            if (showVertices){
                // Ctrl takes precedence over Shift when both are held.
                vertexSelectionOp = hasControlDown() ? BoneAnimatorProjection.SelectionOp.REMOVE
                        : hasShiftDown() ? BoneAnimatorProjection.SelectionOp.ADD
                        : BoneAnimatorProjection.SelectionOp.REPLACE;
                // Selection is applied on release, not on press.
                rectSelecting = true;
                rectStartX = (int)mouseX; rectStartY = (int)mouseY;
                rectEndX = (int)mouseX; rectEndY = (int)mouseY;
                return true;
            } else {
                String clickedBone = findBoneAtScreen((int)mouseX, (int)mouseY);
                if (clickedBone != null) {
                    // Start dragging the clicked bone
                    draggingBone = true;
                    // Clicking near a bone selects it and starts moving it; empty space falls
                    // through without doing anything.
                    dragBone = clickedBone;
                    handleBoneSelection(clickedBone);
                    return true;
                }
            }
        }

        // Camera orbit / pan with middle-drag
        if (button == 2 && mouseX>=px && mouseX<px+pw && mouseY>=py && mouseY<py+ph){
            // Shift at press time decides pan versus orbit for the whole drag.
            panning = hasShiftDown();
            orbiting = !panning;
            orbitLastX=(int)mouseX; orbitLastY=(int)mouseY;
            return true;
        }

        // Inline value sliders / labels
        if (button == 0) {
            // Slider tracks and labels are hit-tested only on rows currently visible for the
            // active grid.
            if (!boneSettingsMode) {
                // Animation mode - handle 9 value boxes
                for (int i=0;i<9;i++){
                    if (!isValueRowVisible(i)) continue;
                    int sx=sliderRects[i][0], sy=sliderRects[i][1], sw=sliderRects[i][2], sh=sliderRects[i][3];
                    if (mouseX>=sx && mouseX<=sx+sw && mouseY>=sy && mouseY<=sy+sh){
                        // The start x and start value are kept so dragging adjusts relative to
                        // where it began.
                        activeSlider = i;
                        sliderDragStartX = (int)mouseX;
                        float[] vals = readCurrentValues();
                        sliderDragStartVal = vals[i];
                        return true;
                    }
                    // Clicking the label focuses its text box
                    int lx0 = controlsRightX;
                    // Clicking a row label focuses its box.
                    int lx1 = controlsRightX + valueLabelW;
                    int ly0 = valueGridStartY + i*(valueFieldH + valueSpacing);
                    int ly1 = ly0 + valueFieldH;
                    if (mouseX>=lx0 && mouseX<=lx1 && mouseY>=ly0 && mouseY<=ly1){
                        if (valueBoxes[i]!=null) setFocused(valueBoxes[i]);
                        return true;
                    }
                }
            } else {
                // Bone settings mode - handle 6 bone setting boxes
                for (int i=0;i<boneSettingsBoxes.length;i++){
                    if (!isValueRowVisible(i)) continue;
                    int sx=boneSettingsSliderRects[i][0], sy=boneSettingsSliderRects[i][1], sw=boneSettingsSliderRects[i][2], sh=boneSettingsSliderRects[i][3];
                    if (mouseX>=sx && mouseX<=sx+sw && mouseY>=sy && mouseY<=sy+sh){
                        // Offset by 100 so drag handling sends this to the head/tail grid.
                        activeSlider = 100 + i; // Use offset to distinguish from animation values
                        sliderDragStartX = (int)mouseX;
                        float[] vals = readBoneSettingsValues();
                        sliderDragStartVal = vals[i];
                        return true;
                    }
                    // Clicking the label focuses its text box
                    int lx0 = controlsRightX;
                    int lx1 = controlsRightX + valueLabelW;
                    int ly0 = valueGridStartY + i*(valueFieldH + valueSpacing);
                    int ly1 = ly0 + valueFieldH;
                    if (mouseX>=lx0 && mouseX<=lx1 && mouseY>=ly0 && mouseY<=ly1){
                        if (boneSettingsBoxes[i]!=null) boneSettingsBoxes[i].setFocused(true);
                        return true;
                    }
                }
            }
        }

        // Unhandled presses return false.
        return false;
    }

    /**
     * Ends whichever gesture is active in the same priority used for starting them; only one ends
     * per release.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button){
        if (draggingInspectorScrollbar) {
            draggingInspectorScrollbar = false;
            return true;
        }
        if (timelineDragging) {
            timelineDragging = false;
            return true;
        }

        // Selection is computed on release from the final rectangle.
        if (rectSelecting && button == 0) {
            rectSelecting = false;
            selectVerticesInRect();
            return true;
        }

        if (draggingBone) {
            draggingBone = false;
            dragBone = null;
            // Dragging only updated the pose; the bind pose is recomputed once at the end.
            skeleton.computeBindPose();
            return true;
        }

        if (activeSlider>=0){ activeSlider=-1; return true; }
        // Middle release clears orbit and pan but still passes the event on.
        if (button==2){ orbiting=false; panning=false; }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Applies a viewport bone click: a pending parent pick takes priority, Ctrl toggles the bone
     * in the multi-selection, a plain click makes it the only selection.
     */
    private void handleBoneSelection(String boneName) {
        if (pendingParentChild != null) {
            commitParentChoice(boneName);
            return;
        }
        if (hasControlDown()) {
            // Multi-select with Ctrl
            if (selectedBones.contains(boneName)) {
                selectedBones.remove(boneName);
                if (boneName.equals(selectedBone)) {
                    // Removing the primary promotes some remaining bone; HashSet iteration order
                    // decides which.
                    selectedBone = selectedBones.isEmpty() ? null : selectedBones.iterator().next();
                }
            } else {
                selectedBones.add(boneName);
                selectedBone = boneName;
            }
        } else {
            // Single select
            selectedBones.clear();
            selectedBones.add(boneName);
            selectedBone = boneName;
        }
        // The list is synced so tick sees a matching selection and does not overwrite the
        // multi-selection.
        boneList.selectByName(selectedBone);
        updateValueBoxes();
        updateButtonVisibility();
    }

    /**
     * Applies the rectangle selection; a drag under 3 px in both directions counts as a click and
     * picks the single nearest vertex within 9 px of the release point.
     */
    private void selectVerticesInRect() {
        if (model == null || projection == null || !projection.visibilityComplete()) return;

        int x1 = Math.min(rectStartX, rectEndX);
        int y1 = Math.min(rectStartY, rectEndY);
        int x2 = Math.max(rectStartX, rectEndX);
        int y2 = Math.max(rectStartY, rectEndY);

        // Check if it's a single click (small rect)
        boolean isClick = Math.abs(x2 - x1) < 3 && Math.abs(y2 - y1) < 3;

        // REPLACE clears first even when nothing is hit, so clicking empty space clears the vertex
        // selection.
        if (vertexSelectionOp == BoneAnimatorProjection.SelectionOp.REPLACE) {
            selectedVertices.clear();
        }

        if (isClick) {
            int vertex = projection.pickVertex(rectEndX, rectEndY, 9F);
            if (vertex >= 0) applyVertexSelection(vertex, vertexSelectionOp);
        } else {
            for (int occurrence = 0; occurrence < projection.occurrenceCount(); occurrence++) {
                if (!projection.visible(occurrence)) continue;
                float x = projection.screenX(occurrence);
                float y = projection.screenY(occurrence);
                // Rectangle edges are inclusive, and only occurrences that passed the visibility
                // test can be selected.
                if (x >= x1 && x <= x2 && y >= y1 && y <= y2) {
                    applyVertexSelection(projection.vertexForOccurrence(occurrence), vertexSelectionOp);
                }
            }
        }
        updateButtonVisibility();
    }

    /**
     * REMOVE drops the vertex; ADD and REPLACE both add, since REPLACE already cleared.
     */
    private void applyVertexSelection(int vertex, BoneAnimatorProjection.SelectionOp operation) {
        if (operation == BoneAnimatorProjection.SelectionOp.REMOVE) selectedVertices.remove(vertex);
        else selectedVertices.add(vertex);
    }

    /**
     * Continues the active gesture in priority order: inspector scrollbar, timeline, selection
     * rectangle, bone drag, slider drag, orbit, pan, then weight painting.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY){
        if (draggingInspectorScrollbar) {
            updateInspectorScrollbar(mouseY);
            return true;
        }
        if (timelineDragging) {
            scrubTimeline(mouseX);
            return true;
        }

        if (rectSelecting) {
            rectEndX = (int)mouseX;
            rectEndY = (int)mouseY;
            return true;
        }

        // Dragging bones
        if (draggingBone && dragBone != null) {
            // The pointer motion since the last event is unprojected into rig space and added to
            // head and tail alike, so the bone moves without changing length or direction.
            Bone bone = skeleton.getBone(dragBone);
            if (bone != null) {
                float dx = (float)(mouseX - lastMouseX);
                float dy = (float)(mouseY - lastMouseY);

                // Convert screen drag to model space (simplified)
                float[] delta = screenDeltaToWorld(dx, dy);

                // For simplicity, move the whole bone
                bone.setHead(bone.getHeadX() + delta[0], bone.getHeadY() + delta[1], bone.getHeadZ() + delta[2]);
                bone.setTail(bone.getTailX() + delta[0], bone.getTailY() + delta[1], bone.getTailZ() + delta[2]);
                // Only the pose is updated while dragging; the bind pose follows on release.
                skeleton.updatePose();

                session.markDirty();
            }
            // The pointer position is stored even when the bone no longer exists so the next delta
            // stays small.
            lastMouseX = (int)mouseX;
            lastMouseY = (int)mouseY;
            return true;
        }

        // Slider dragging for animation mode (indices 0-8)
        if (activeSlider>=0 && activeSlider<100){
            int i = activeSlider;
            // At least 1 px guards against a zero-width track.
            int sw=Math.max(1, sliderRects[i][2]);
            float dx=(float)(mouseX - sliderDragStartX);
            // Value range per property
            float[] min = {-360f,-360f,-360f, 0.01f,0.01f,0.01f, -5f,-5f,-5f};
            float[] max = { 360f, 360f, 360f, 10f,10f,10f,  5f, 5f, 5f};
            // The whole range maps onto the track width (but not less than 8 px): rotation spans
            // 720, so on a 200 px track a 50 px drag adds 0.25 * 720 = 180 degrees to the start
            // value.
            float range = max[i]-min[i];
            float deltaNorm = dx / Math.max(8f, sw);
            float v = sliderDragStartVal + range*deltaNorm;
            // Clamped to the slider range before applyValue writes a keyframe.
            v = Math.max(min[i], Math.min(max[i], v));
            applyValue(i, v);
            return true;
        }

        // Slider dragging for bone settings mode (indices 100-105)
        if (activeSlider>=100){
            int i = activeSlider-100;
            int sw=Math.max(1, boneSettingsSliderRects[i][2]);
            float dx=(float)(mouseX - sliderDragStartX);
            // Value range per property
            float[] min = {-10f,-10f,-10f, -10f,-10f,-10f}; // Bone position ranges
            float[] max = { 10f, 10f, 10f,  10f, 10f, 10f}; // Bone position ranges
            // Head and tail sliders span 20 units, so dragging half the track moves the coordinate
            // by 10.
            float range = max[i]-min[i];
            float deltaNorm = dx / Math.max(8f, sw);
            float v = sliderDragStartVal + range*deltaNorm;
            v = Math.max(min[i], Math.min(max[i], v));
            applyBoneSettingValue(i, v);
            return true;
        }

        if (orbiting){
            // Half a degree per pixel; pitch is clamped to ±89 so the view never flips over the
            // pole.
            viewYaw += (float)((mouseX - orbitLastX)*0.5);
            viewPitch += (float)((mouseY - orbitLastY)*0.5);
            viewPitch = Math.max(-89.0f, Math.min(89.0f, viewPitch));
            orbitLastX=(int)mouseX; orbitLastY=(int)mouseY;
            session.markDirty();
            return true;
        }
        if (panning){
            // Pan follows the pointer pixel for pixel.
            panOffsetX += (float)(mouseX - orbitLastX);
            panOffsetY += (float)(mouseY - orbitLastY);
            orbitLastX=(int)mouseX; orbitLastY=(int)mouseY;
            session.markDirty();
            return true;
        }

        // Continuous weight painting while dragging
        if (button == 0 && weightPaintMode && selectedBone != null &&
                mouseX>=px && mouseX<px+pw && mouseY>=py && mouseY<py+ph) {
            // Painting continues along the drag, one brush step per event.
            paintWeightAt((int)mouseX, (int)mouseY);
            return true;
        }

        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Scroll wheel: in the viewport Shift+scroll resizes the brush in paint mode and plain scroll
     * zooms; in the inspector Ctrl+scroll steps the value row under the pointer and plain scroll
     * scrolls the column.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY){
        // Horizontal scroll is used only when there is no vertical scroll.
        double d = scrollY != 0 ? scrollY : scrollX;

        if (mouseX>=px && mouseX<px+pw && mouseY>=py && mouseY<py+ph){
            // Shift+Scroll = brush radius
            if (weightPaintMode && hasShiftDown()) {
                // Each notch changes the radius by 0.1, clamped to 0.05..5.
                brushRadius = Math.max(0.05f, Math.min(5.0f, brushRadius + (float)(d * 0.1)));
                if (brushRadiusBox != null) brushRadiusBox.setValue(String.format(Locale.ROOT, "%.2f", brushRadius));
                return true;
            }

            // Normal scroll = zoom
            if (d > 0) {
                // Zoom scales by 1.1 per notch: from 1, one notch up gives 1.1 and two down give
                // 1/1.21 ≈ 0.83.
                previewZoom *= Math.pow(1.1, d);
                previewZoom = Math.min(maxZoom, previewZoom);
            } else if (d < 0) {
                previewZoom /= Math.pow(1.1, -d);
                previewZoom = Math.max(minZoom, previewZoom);
            }
            session.markDirty();
            return true;
        }

        // Ctrl+Scroll steps the value under the cursor; the inspector otherwise scrolls.
        if (editorLayout.inspector.contains(mouseX, mouseY)) {
            if (hasControlDown()) {
                int count = boneSettingsMode ? boneSettingsBoxes.length : valueBoxes.length;
                for (int i = 0; i < count; i++) {
                    if (!isValueRowVisible(i)) continue;
                    // Hit tests the row band under the pointer using the same row arithmetic as
                    // render.
                    int y = valueGridStartY + i*(valueFieldH + valueSpacing);
                    if (mouseY < y || mouseY > y+valueFieldH) continue;
                    // Only the scroll direction matters, not its size.
                    float dir = d > 0 ? 1 : -1;
                    if (boneSettingsMode) {
                        float[] step = {0.1f,0.1f,0.1f,0.1f,0.1f,0.1f};
                        float[] min = {-10f,-10f,-10f,-10f,-10f,-10f};
                        float[] max = { 10f, 10f, 10f, 10f, 10f, 10f};
                        float v = readBoneSettingsValues()[i] + dir*step[i];
                        applyBoneSettingValue(i, Math.max(min[i], Math.min(max[i], v)));
                    } else {
                        // Steps are 1 degree for rotations and 0.1 otherwise, and results are
                        // clamped to the slider ranges.
                        float[] step = {1f,1f,1f,0.1f,0.1f,0.1f,0.1f,0.1f,0.1f};
                        float[] min = {-360f,-360f,-360f,0.01f,0.01f,0.01f,-5f,-5f,-5f};
                        float[] max = {360f,360f,360f,10f,10f,10f,5f,5f,5f};
                        float v = readCurrentValues()[i] + dir*step[i];
                        applyValue(i, Math.max(min[i], Math.min(max[i], v)));
                    }
                    return true;
                }
            } else if (inspectorScroll.canScroll()) {
                // 24 px per notch; scrolling down (negative d) increases the offset.
                inspectorScroll.scrollBy((int)Math.round(-d * 24.0));
                layoutInspectorWidgets();
                return true;
            }
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * One brush step: gathers visible vertices within the screen radius, finds each one's
     * strongest influence, then writes new weights for the selected bone in the current brush
     * mode.
     */
    private void paintWeightAt(int screenX, int screenY) {
        if (model == null || selectedBone == null || projection == null) return;
        // Painting refuses to run on incomplete visibility data so hidden vertices are never
        // painted by mistake.
        if (!projection.visibilityComplete()) {
            showStatus("Weight Paint pausiert: Depth-Budget überschritten", 0xFFFF6666);
            return;
        }
        Bone bone = skeleton.getBone(selectedBone);
        if (bone == null) return;

        float boneScale = getBoneScale();
        // A new epoch per call makes older stamps count as unvisited; at Integer.MAX_VALUE all
        // stamps are reset and counting restarts at 1.
        int epoch = ++paintEpoch;
        if (epoch == Integer.MAX_VALUE) {
            Arrays.fill(paintVisitEpoch, 0);
            epoch = 1;
            paintEpoch = 1;
        }
        // Pixel radius equals the drawn brush circle's radius.
        float screenRadius = brushRadius * boneScale;
        int touchedCount = 0;

        for (int occurrence = 0; occurrence < projection.occurrenceCount(); occurrence++) {
            if (!projection.visible(occurrence)) continue;
            int vertex = projection.vertexForOccurrence(occurrence);
            float dx = screenX - projection.screenX(occurrence);
            float dy = screenY - projection.screenY(occurrence);
            float distanceSquared = dx * dx + dy * dy;
            // Strictly inside the radius, so vertices on the edge get no influence.
            if (distanceSquared >= screenRadius * screenRadius) continue;
            float dist = (float) Math.sqrt(distanceSquared);
            // Falloff is (1 - dist/radius)^exponent; at radius 40, distance 10 and exponent 2 it
            // is 0.75² = 0.5625, and with strength 0.5 the influence is 0.281.
            float falloff = (float) Math.pow(1.0f - dist / screenRadius, brushFalloff);
            float influence = falloff * brushStrength;
            // A vertex seen through several occurrences is listed once and keeps the largest
            // influence.
            if (paintVisitEpoch[vertex] != epoch) {
                paintVisitEpoch[vertex] = epoch;
                paintTouchedVertices[touchedCount++] = vertex;
                paintInfluence[vertex] = influence;
            } else if (influence > paintInfluence[vertex]) {
                paintInfluence[vertex] = influence;
            }
        }

        // All existing weights are read before any write, so the average and each vertex's
        // starting weight reflect the state before this step.
        float average = 0f;
        for (int touched = 0; touched < touchedCount; touched++) {
            int vertex = paintTouchedVertices[touched];
            float existing = bone.getVertexWeight(vertexSnapshot.weightKey(vertex));
            paintExistingWeight[vertex] = existing;
            average += existing;
        }
        // Only SMOOTH uses the average; an empty step leaves it 0 and writes nothing.
        if (touchedCount > 0) average /= touchedCount;

        for (int touched = 0; touched < touchedCount; touched++) {
            int vertex = paintTouchedVertices[touched];
            String vKey = vertexSnapshot.weightKey(vertex);
            float existing = paintExistingWeight[vertex];
            float influence = paintInfluence[vertex];
            float newWeight = existing;

            // ADD and SUBTRACT move by the influence within 0..1, SMOOTH pulls toward the average
            // (0.2 with average 0.6 and influence 0.5 gives 0.4), and SET uses the influence
            // itself.
            switch (brushMode) {
                case ADD -> newWeight = Math.min(1f, existing + influence);
                case SUBTRACT -> newWeight = Math.max(0f, existing - influence);
                case SMOOTH -> newWeight = existing + (average - existing) * influence;
                case SET -> newWeight = influence;
            }

            // SUBTRACT hands the raw influence to the skeleton's normalised subtraction; the other
            // modes set a clamped target weight with normalisation.
            if (brushMode == BrushMode.SUBTRACT) {
                skeleton.subtractVertexWeightNormalized(selectedBone, vKey, influence);
            } else {
                skeleton.setVertexWeightNormalized(selectedBone, vKey, Math.max(0f, Math.min(1f, newWeight)));
            }
        }

        // Dirty marking and the clear button refresh happen only when at least one vertex was
        // touched.
        if (touchedCount > 0) {
            session.markDirty();
            if (clearWeightPaintButton != null) {
                clearWeightPaintButton.active = weightPaintMode && !bone.getAllVertexWeights().isEmpty();
            }
        }
    }

    /**
     * Pixels per model unit for the main viewport, from the viewport size, the model's bounding
     * spans and the zoom; spans are floored at 0.0001 so a flat model never gives a zero span.
     */
    private float getBoneScale() {
        OBJModel.Bounds staticBounds = model != null ? model.getOverallBounds() : null;
        if (staticBounds != null && staticBounds.isValid()) {
            float spanX = Math.max(0.0001f, staticBounds.maxX - staticBounds.minX);
            float spanY = Math.max(0.0001f, staticBounds.maxY - staticBounds.minY);
            float spanZ = Math.max(0.0001f, staticBounds.maxZ - staticBounds.minZ);
            return ViewportFitScale.calculate(pw, ph, spanX, spanY, spanZ, previewZoom, minZoom, maxZoom);
        }
        // Without valid bounds the spans are passed as NaN and ViewportFitScale decides the scale.
        return ViewportFitScale.calculate(pw, ph, Float.NaN, Float.NaN, Float.NaN,
                previewZoom, minZoom, maxZoom);
    }

    /**
     * Picks the bone nearest the pointer: a posed head or tail within 20 px, or the head-tail
     * segment within 8 px, whichever is closest across all bones.
     */
    private String findBoneAtScreen(int screenX, int screenY) {
        if (skeleton == null || projection == null || !projection.valid()) return null;

        String closest = null;
        // The threshold shrinks to each new best distance, so later bones must be strictly closer
        // to win.
        float closestDist = 20f; // Maximum click distance in pixels

        for (Bone bone : skeleton.getAllBones()) {
            float[] headScreen = projectBonePointInto(boneHitHeadProjection, bone,
                    bone.getHeadX(), bone.getHeadY(), bone.getHeadZ());
            float[] tailScreen = projectBonePointInto(boneHitTailProjection, bone,
                    bone.getTailX(), bone.getTailY(), bone.getTailZ());

            // Distance to head
            float dh = (float)Math.sqrt((screenX - headScreen[0]) * (screenX - headScreen[0]) +
                                       (screenY - headScreen[1]) * (screenY - headScreen[1]));
            // Distance to tail
            float dt = (float)Math.sqrt((screenX - tailScreen[0]) * (screenX - tailScreen[0]) +
                                       (screenY - tailScreen[1]) * (screenY - tailScreen[1]));

            // Endpoint distance is checked first; the segment test may then beat it for the same
            // bone.
            float minD = Math.min(dh, dt);
            if (minD < closestDist) {
                closestDist = minD;
                closest = bone.getName();
            }

            // Distance to line segment
            float dl = pointToLineDistance(screenX, screenY, headScreen[0], headScreen[1], tailScreen[0], tailScreen[1]);
            // Segment hits count only under 8 px, tighter than the 20 px endpoint limit.
            if (dl < 8f && dl < closestDist) { // Only check line if close enough
                closestDist = dl;
                closest = bone.getName();
            }
        }

        // Null when nothing was within reach.
        return closest;
    }

    /**
     * Distance from a point to a segment; the parameters px and py hide the viewport fields here.
     * For the segment (0,0)-(10,0) the point (5,3) is 3 away, and (15,4) clamps to the end, giving
     * √41 ≈ 6.4.
     */
    private float pointToLineDistance(float px, float py, float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float len = (float)Math.sqrt(dx*dx + dy*dy);
        // A degenerate segment is measured as a single point.
        if (len < 0.001f) return (float)Math.sqrt((px-x1)*(px-x1) + (py-y1)*(py-y1));

        // t is the projection onto the segment clamped to 0..1, so the nearest point never lies
        // past an end.
        float t = Math.max(0, Math.min(1, ((px-x1)*dx + (py-y1)*dy) / (len*len)));
        float projX = x1 + t*dx;
        float projY = y1 + t*dy;
        return (float)Math.sqrt((px-projX)*(px-projX) + (py-projY)*(py-projY));
    }

    /**
     * Converts a screen drag into a rig-space offset; with no valid projection the offset is zero
     * so the bone stays put.
     */
    private float[] screenDeltaToWorld(float dx, float dy) {
        if (projection != null && projection.valid()) {
            projection.unprojectRigDelta(rigDragDelta, dx, dy);
        } else {
            Arrays.fill(rigDragDelta, 0f);
        }
        // Returns the shared scratch array; callers must read it before the next call.
        return rigDragDelta;
    }

    /**
     * Keyboard: Space plays or pauses, Left/Right step one frame, F or Home fits the view; all
     * keys go to a focused edit box instead.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers){
        // Allow EditBox to handle input when focused
        if (getFocused() instanceof EditBox) {
            // Lets typing spaces and moving the cursor work in text fields without starting
            // playback.
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE){ // Space
            togglePlay();
            return true;
        }
        if (keyCode==org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT){ // Right
            seekFrame(currentFrame+1);
            return true;
        }
        if (keyCode==org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT){ // Left
            seekFrame(currentFrame-1);
            return true;
        }
        if (keyCode==org.lwjgl.glfw.GLFW.GLFW_KEY_F || keyCode==org.lwjgl.glfw.GLFW.GLFW_KEY_HOME){ // F or Home
            frameAll();
            return true;
        }
        // Unhandled keys, Escape included, go to the base screen, which calls onClose for Escape.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Closing the screen, through Escape for example, behaves like Back: no save.
     */
    @Override
    public void onClose() { finishAndReturn(); }

    @Override
    public void removed() {
        // Releases the cached inset render target when the screen is removed.
        livePreviewTarget.close();
        super.removed();
    }

    /**
     * Not a pause screen, so the game keeps ticking while the editor is open.
     */
    @Override
    public boolean isPauseScreen(){ return false; }

    // Simple clickable list for bones
    private static class BoneList extends ObjectSelectionList<BoneList.Entry> {
        /**
         * Positions the list at the hierarchy panel's x after construction, since the base
         * constructor only takes size and top.
         */
        public BoneList(Minecraft mc, int x, int width, int height, int top, int itemHeight){
            super(mc, width, height, top, itemHeight);
            this.setX(x);
        }
        /**
         * Row width and scrollbar position come from AnimatorLayout so the list fits its panel.
         */
        @Override
        public int getRowWidth(){ return AnimatorLayout.selectionListRowWidth(this.width); }
        @Override
        protected int getScrollbarPosition(){
            return AnimatorLayout.selectionListScrollbarX(this.getX(), this.width);
        }
        /**
         * Empties the entries list directly before rebuildBoneList repopulates it.
         */
        public void clearAll(){ this.children().clear(); }
        public void add(Entry entry) { super.addEntry(entry); }
        /**
         * Selects the first entry whose bone name equals the argument; null selects "<None>", and
         * an unknown name leaves the current selection as it was.
         */
        public void selectByName(String name){
            for (Entry e: this.children()){
                if (Objects.equals(e.boneName, name)) { this.setSelected(e); break; }
            }
        }
        public static class Entry extends ObjectSelectionList.Entry<Entry> {
            final String displayName; final String boneName; final int depth;
            /**
             * Display text and bone name differ only for "<None>", whose bone name is null.
             */
            public Entry(String display, String boneName, int depth){
                this.displayName=display; this.boneName=boneName; this.depth=depth;
            }
            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
                // Two spaces per hierarchy level; hovered rows are drawn yellow.
                String indent = "  ".repeat(depth);
                graphics.drawString(Minecraft.getInstance().font, indent + displayName, left+2, top+2, hovered?0xFFFFFF00:0xFFFFFFFF, false);
            }
            @Override
            public Component getNarration() { return Component.literal(displayName); }
        }
    }

    /**
     * Rig before the quick rig, the selection then, the rig revision after applying and the
     * animation identity and revision at that moment; quickRigUndoAvailable compares the last
     * three against the live state.
     */
    private record QuickRigUndo(Skeleton previous, String previousPrimary, Set<String> previousSelection,
            long appliedRigRevision, BoneAnimationData appliedAnimation,
            long appliedAnimationRevision) {}

    /**
     * Everything a preset overwrote (current animation, staged flag and copy, metadata) plus the
     * applied animation's identity and revision that decide whether undo is still allowed.
     */
    private record BonePresetUndo(String activity, BoneAnimationData previousCurrent,
            boolean hadStaged, BoneAnimationData previousStaged,
            UnifiedModelConfig.AnimationData previousMetadata,
            BoneAnimationData appliedAnimation, long appliedAnimationRevision) {}
}
