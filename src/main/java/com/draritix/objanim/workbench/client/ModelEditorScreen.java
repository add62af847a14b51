/*
 * Provides an in-game mesh editor screen. It holds a list of meshes with one active mesh, per-mesh
 * vertex, face and UV selections, and a fallback texture. The editor mode decides which
 * left-column widgets init builds, and the tab decides which panel render draws: the 3D view, the
 * UV layout or the texture. The mouse handlers route clicks, drags and scrolls by tab to picking,
 * gizmo or free vertex dragging, UV dragging, palette picking or painting. Import, export, texture
 * and rigging actions open child screens whose callbacks change this screen's state and call init
 * again.
 */
package com.draritix.objanim.workbench.client;

import com.draritix.objanim.client.gui.VrrwButton;
import com.draritix.objanim.common.FileDialogs;
import com.draritix.objanim.common.steve.SteveAnimationMapper;
import com.draritix.objanim.common.steve.SteveCustomizationData;
import com.draritix.objanim.workbench.client.render.Camera;
import com.draritix.objanim.workbench.client.render.MeshRenderer;
import com.draritix.objanim.workbench.client.texture.DynamicTexture2D;
import com.draritix.objanim.workbench.editor.Face;
import com.draritix.objanim.workbench.editor.GizmoAxis;
import com.draritix.objanim.workbench.editor.Mesh;
import com.draritix.objanim.workbench.editor.ModelingToolsManager;
import com.draritix.objanim.workbench.editor.PrimitiveFactory;
import com.draritix.objanim.workbench.editor.RiggingTransferManager;
import com.draritix.objanim.workbench.editor.Selection;
import com.draritix.objanim.workbench.editor.UV;
import com.draritix.objanim.workbench.editor.Vertex;
import com.draritix.objanim.workbench.editor.steve.SteveEditorIntegration;
import com.draritix.objanim.workbench.io.OBJExporter;
import com.draritix.objanim.workbench.io.OBJImporter;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Main Model Editor Screen providing modeling, texture, and animator entry
 * points.
 */
public class ModelEditorScreen extends Screen {
    /**
     * Failures in dialog callbacks, widget refreshes and rendering helpers are logged here rather
     * than thrown, so an error leaves the editor open.
     */
    private static final Logger LOGGER = Logger.getLogger(ModelEditorScreen.class.getName());

    /**
     * Selects which panel render draws and which branches of the mouse handlers apply. init sets
     * it per editor mode, and toggleBrush and texture creation also change it, so it can differ
     * from editorMode.
     */
    enum Tab {
        VIEW3D, UV, TEXTURE
    }

    /**
     * BRUSH lets clicks and drags on the texture and UV panels paint. SELECT on the texture tab
     * instead samples the clicked pixel into currentColor.
     */
    enum Mode {
        SELECT, BRUSH
    }

    /**
     * Chosen with the Paint button. BUCKET fills the whole texture on a click, while BRUSH and
     * SPRAY paint at the cursor on both click and drag.
     */
    enum PaintTool {
        BRUSH, BUCKET, SPRAY
    }

    /**
     * The first three are built in code by PrimitiveFactory, and the two _ASSET values load OBJ
     * files from resources. The declaration order is the order that cycleTemplateType steps
     * through.
     */
    enum TemplateType {
        CUBE, SPHERE, CYLINDER, PLANE_ASSET, PYRAMID_ASSET
    }

    /**
     * The declaration order is the cycle order of the mode button: a left click steps forward and
     * a right click steps backward, both wrapping around.
     */
    enum EditorMode {
        MODELLING, UV, TEXTURE, STEVE, MODELING_TOOLS
    }

    /**
     * Decides whether a click in the 3D or UV panel toggles a vertex (or UV) or a face. The select
     * button clears the other kind's set when it switches.
     */
    enum SelectMode {
        VERTEX, FACE
    }

    private final Camera camera = new Camera();
    private final MeshRenderer renderer = new MeshRenderer();
    /**
     * The order here is the order of the mesh list rows. Each row stores an index into this list,
     * so the list widget must be refreshed after any add, duplicate or delete.
     */
    private final List<Mesh> meshes = new ArrayList<>();
    /**
     * Null only when meshes is empty. addMesh, duplicateActive, deleteActive and the list rows
     * keep it pointing at an element of meshes.
     */
    private Mesh active;
    /**
     * Holds vertex indices of the active mesh only. The indices mean nothing on another mesh,
     * which is why clearAllSelections runs whenever active changes.
     */
    private final Selection selection = new Selection();
    /**
     * Indices into the active mesh's UV list. In face mode, syncUvSelectionFromFaces rebuilds it
     * from faceSelection after every face click.
     */
    private final LinkedHashSet<Integer> uvSelection = new LinkedHashSet<>();
    /**
     * Face indices of the active mesh. Because a LinkedHashSet rejects duplicates, add returning
     * false signals that a face was already selected, and the click handlers use this to toggle.
     */
    private final LinkedHashSet<Integer> faceSelection = new LinkedHashSet<>();
    /**
     * Used whenever the active mesh has no texture of its own. Create and Load replace it and also
     * attach the new texture to the active mesh.
     */
    private DynamicTexture2D texture = new DynamicTexture2D(256, 256);

    private Tab tab = Tab.VIEW3D;
    private Mode mode = Mode.SELECT;
    private SelectMode selectMode = SelectMode.VERTEX;
    private PaintTool paintTool = PaintTool.BRUSH;
    /**
     * Packed ARGB with the alpha in the top byte. toHex shows only the low 24 bits, and
     * parseHexColor always sets full alpha.
     */
    private int currentColor = 0xFF000000;
    /**
     * Kept at 1 or more by the radius box responder, and clamped again with Math.max when passed
     * to the texture preview.
     */
    private int brushRadius = 3;
    private int lastMx, lastMy;

    /**
     * Gizmo drag state. A left click on a gizmo axis sets both fields, releasing the left button
     * clears both, and mouseDragged uses the axis-constrained drag only while both are set.
     */
    private GizmoAxis activeGizmoAxis = GizmoAxis.NONE;
    private Vector3f dragStartCentroid = null;

    private EditorMode editorMode = EditorMode.MODELLING;

    private TemplateType templateType = TemplateType.CUBE;
    private Button templateBtn;
    private Button toolBtn;
    private Button paintToolBtn;
    private Button modeToggleBtn;
    private Button sprayTypeBtn;
    private Button selectModeBtn;
    private EditBox radiusBox;
    private EditBox colorHexBox;
    private DynamicTexture2D.SprayType sprayType = DynamicTexture2D.SprayType.MEDIUM;
    private MeshList meshList;
    private EditBox translateStepBox;
    /**
     * The raw value parsed from the step box, which may be NaN, infinite or huge. The nudge
     * buttons read it through getStep, which bounds it.
     */
    private float translateStep = 0.1f;
    /**
     * The file that saveTexture writes to. Only creating or loading a texture sets it, so a
     * texture that came with an imported MTL file leaves it unchanged.
     */
    private File currentTextureFile = null;

    private SteveEditorIntegration steveIntegration;
    private Button steveModeBtn;
    private Button saveSteveBtn;
    private Button applySteveBtn;

    private ModelingToolsManager modelingToolsManager;
    private Button modelingToolsBtn;
    private Button booleanOpsBtn;
    private Button uvUnwrapBtn;
    private Button sculptingBtn;
    private Button normalBakeBtn;

    /**
     * The null check matters because only the Modelling and Steve layouts create templateBtn, and
     * init resets it to null for every other layout.
     */
    private void updateTemplateButtonLabel() {
        if (templateBtn != null) {
            templateBtn.setMessage(Component.literal("Template: " + templateTypeName()));
        }
    }

    private String templateTypeName() {
        return switch (templateType) {
            case CUBE -> "Cube";
            case SPHERE -> "Sphere";
            case CYLINDER -> "Cylinder";
            case PLANE_ASSET -> "Plane";
            case PYRAMID_ASSET -> "Pyramid";
        };
    }

    /**
     * Java's % can return a negative value, so stepping backward from the first value wraps by
     * adding the length. For example, CUBE (0) with dir -1 gives -1 % 5 = -1, then 4, which is
     * PYRAMID_ASSET.
     */
    private void cycleTemplateType(int dir) {
        TemplateType[] vals = TemplateType.values();
        int idx = (templateType.ordinal() + dir) % vals.length;
        if (idx < 0)
            idx += vals.length;
        templateType = vals[idx];
    }

    private String editorModeName() {
        return switch (editorMode) {
            case MODELLING -> "Modelling";
            case UV -> "UV";
            case TEXTURE -> "Texture";
            case STEVE -> "Steve Mode";
            case MODELING_TOOLS -> "Modeling Tools";
        };
    }

    /**
     * Steps forward and wraps from MODELING_TOOLS back to MODELLING, then lets
     * checkAndPromptTextureCreation decide whether to rebuild the widgets or open the texture
     * dialog.
     */
    private void toggleEditorMode() {
        EditorMode[] vals = EditorMode.values();
        int idx = (editorMode.ordinal() + 1) % vals.length;
        editorMode = vals[idx];
        checkAndPromptTextureCreation();
    }

    /**
     * Steps backward without using %. MODELLING (0) becomes -1, which wraps to 4, MODELING_TOOLS.
     */
    private void toggleEditorModeBackward() {
        EditorMode[] vals = EditorMode.values();
        int idx = editorMode.ordinal() - 1;
        if (idx < 0)
            idx += vals.length;
        editorMode = vals[idx];
        checkAndPromptTextureCreation();
    }

    /**
     * Entering TEXTURE with no image opens the create dialog and returns without rebuilding; that
     * dialog's callback sets the mode and calls init itself. In every other case, the mode is
     * mapped to a tab (STEVE and MODELING_TOOLS map to TEXTURE here, but init then sets VIEW3D)
     * and the widgets are rebuilt. clearWidgets must come before init, because init only adds
     * widgets and would otherwise stack a second column on top of the first.
     */
    private void checkAndPromptTextureCreation() {
        if (editorMode == EditorMode.TEXTURE) {
            DynamicTexture2D currentTex = getCurrentTexture();
            if (currentTex == null || currentTex.image() == null) {
                openCreateTextureDialog();
                return;
            }
        }
        tab = editorMode == EditorMode.MODELLING ? Tab.VIEW3D
                : (editorMode == EditorMode.UV ? Tab.UV : Tab.TEXTURE);
        clearWidgets();
        init();
    }

    /**
     * The Steve integration is given this screen as its owner. init creates the integration and
     * the tools manager again if either is null.
     */
    public ModelEditorScreen() {
        super(Component.literal("OBJ Workbench"));
        this.steveIntegration = new SteveEditorIntegration(this);
        this.modelingToolsManager = new ModelingToolsManager();
    }

    
    /**
     * The active mesh's own texture takes priority, and the screen-wide texture is used otherwise.
     * Painting, saving, the eyedropper and the rigging transfer all resolve their target through
     * this method.
     */
    private DynamicTexture2D getCurrentTexture() {
        return (active != null && active.getTexture() != null) ? active.getTexture() : texture;
    }

    
    /**
     * The same geometry as the literal left = 120, top = 10, width - 130 and height - 20 repeated
     * in the mouse handlers, so all of them must change together. For example, an 854x480 screen
     * gives a 724x460 panel at (120, 10).
     */
    private static class PanelLayout {
        final int left, top, width, height;

        PanelLayout(int screenWidth, int screenHeight) {
            this.left = 120;
            this.top = 10;
            this.width = screenWidth - this.left - 10;
            this.height = screenHeight - 20;
        }
    }

    /**
     * Clears all three selection sets together. Every change of active calls this, because the
     * stored indices belong to the previous mesh.
     */
    private void clearAllSelections() {
        selection.clear();
        uvSelection.clear();
        faceSelection.clear();
    }

    /**
     * Screen calls this when the screen opens or resizes, and this class calls it after changing
     * mode. It builds the left column from the top down with a y cursor: 16-pixel headers advance
     * it by 18 and 20-pixel buttons by 22. The mesh list and nudge controls are then placed below
     * wherever the current mode's column ended.
     */
    @Override
    protected void init() {
        int y = 10;
        // The button fields are reset first, so the right-click and drag handlers cannot act on a
        // button left over from the previous mode's layout.
        templateBtn = null;
        toolBtn = null;
        paintToolBtn = null;
        sprayTypeBtn = null;
        // These three buttons appear in every mode. The mode button's label is fixed at build
        // time, which is why each mode change goes through init again.
        addRenderableWidget(new VrrwButton(10, y, 100, 16, Component.literal("Import OBJ"), b -> openImportDialog(),
                0xFF6FE7FF));
        y += 18;
        addRenderableWidget(new VrrwButton(10, y, 100, 16, Component.literal("Export OBJ"), b -> openExportDialog(),
                0xFF6FE7FF));
        y += 18;
        modeToggleBtn = addRenderableWidget(new VrrwButton(10, y, 100, 16,
                Component.literal("Mode: " + editorModeName()), b -> toggleEditorMode(), 0xFF6FE7FF));
        y += 18;

        if (editorMode == EditorMode.MODELLING) {
            templateBtn = addRenderableWidget(new VrrwButton(10, y, 100, 20,
                    Component.literal("Template: " + templateTypeName()), b -> {
                        cycleTemplateType(1);
                        updateTemplateButtonLabel();
                    }, 0xFF6FE7FF));
            y += 22;
            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Insert Template"),
                    b -> insertSelectedTemplate(), 0xFF6FE7FF));
            y += 22;
            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Select Linked"),
                    b -> selectConnected(), 0xFF6FE7FF));
            y += 22;
            // Switching to face mode clears the vertex selection, and switching to vertex mode
            // clears the face selection. This way a gizmo or drag never moves a selection the user
            // can no longer see.
            selectModeBtn = addRenderableWidget(new VrrwButton(10, y, 100, 20,
                    Component.literal("Select: " + (selectMode == SelectMode.VERTEX ? "Vertex" : "Face")), b -> {
                        selectMode = selectMode == SelectMode.VERTEX ? SelectMode.FACE : SelectMode.VERTEX;
                        if (selectMode == SelectMode.VERTEX) {
                            faceSelection.clear();
                        } else {
                            selection.clear();
                        }
                        if (selectModeBtn != null) {
                            selectModeBtn.setMessage(
                                    Component.literal("Select: " + (selectMode == SelectMode.VERTEX ? "Vertex" : "Face")));
                        }
                    }, 0xFF6FE7FF));
            y += 22;
            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Duplicate"), b -> duplicateActive(),
                    0xFF6FE7FF));
            y += 22;
            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Delete"), b -> deleteActive(),
                    0xFF6FE7FF));
            y += 22;
            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("🎬 → Animator"),
                    b -> openRiggingTransferMenu(), 0xFF6FE7FF));
            y += 22;
            tab = Tab.VIEW3D;
        } else if (editorMode == EditorMode.UV) {
            if (modelingToolsManager == null) {
                modelingToolsManager = new ModelingToolsManager();
            }
            // Header buttons with empty handlers serve as section labels in the column.
            addRenderableWidget(new VrrwButton(10, y, 100, 16, Component.literal("─ UV Selection ─"), b -> {
            }, 0xFF6FE7FF));
            y += 18;

            // Unlike the 3D layouts, this toggle clears uvSelection rather than the vertex
            // selection when switching to face mode, because UV-panel picks work on UV indices.
            selectModeBtn = addRenderableWidget(new VrrwButton(10, y, 100, 20,
                    Component.literal("Select: " + (selectMode == SelectMode.VERTEX ? "Vertex" : "Face")), b -> {
                        selectMode = selectMode == SelectMode.VERTEX ? SelectMode.FACE : SelectMode.VERTEX;
                        if (selectMode == SelectMode.VERTEX) {
                            faceSelection.clear();
                        } else {
                            uvSelection.clear();
                        }
                        if (selectModeBtn != null) {
                            selectModeBtn.setMessage(
                                    Component.literal("Select: " + (selectMode == SelectMode.VERTEX ? "Vertex" : "Face")));
                        }
                    }, 0xFF6FE7FF));
            y += 22;
            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Select Linked"),
                    b -> selectConnected(), 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 16, Component.literal("─ UV Unwrapping ─"), b -> {
            }, 0xFF6FE7FF));
            y += 18;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Smart Unwrap"),
                    b -> {
                        modelingToolsManager.activateTool(ModelingToolsManager.Tool.UV_UNWRAPPING);
                    }, 0xFF6FE7FF));
            y += 22;
            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Project Unwrap"),
                    b -> {
                        modelingToolsManager.activateTool(ModelingToolsManager.Tool.UV_UNWRAPPING);
                    }, 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 16, Component.literal("─ UV Transform ─"), b -> {
            }, 0xFF6FE7FF));
            y += 18;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Scale UV"),
                    b -> {
                        modelingToolsManager.activateTool(ModelingToolsManager.Tool.UV_UNWRAPPING);
                    }, 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Rotate UV"),
                    b -> {
                    }, 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Move UV"), b -> {
            }, 0xFF6FE7FF));
            y += 22;

            tab = Tab.UV;
        } else if (editorMode == EditorMode.TEXTURE) {
            // toggleBrush changes both the mode and the tab, and the label is then rewritten from
            // the new mode.
            toolBtn = addRenderableWidget(new VrrwButton(10, y, 100, 20,
                    Component.literal("Tool: " + (mode == Mode.BRUSH ? "Brush" : "Select")), b -> {
                        toggleBrush();
                        toolBtn.setMessage(Component.literal("Tool: " + (mode == Mode.BRUSH ? "Brush" : "Select")));
                    }, 0xFF6FE7FF));
            y += 22;

            // cyclePaintTool updates this button's own label, and the handler here also shows the
            // spray button only while SPRAY is the current tool.
            paintToolBtn = addRenderableWidget(new VrrwButton(10, y, 100, 20,
                    Component.literal("Paint: " + paintToolName()), b -> {
                        cyclePaintTool(1);
                        if (sprayTypeBtn != null)
                            sprayTypeBtn.visible = (paintTool == PaintTool.SPRAY);
                    }, 0xFF6FE7FF));
            y += 22;

            sprayTypeBtn = addRenderableWidget(new VrrwButton(10, y, 100, 20,
                    Component.literal("Spray: " + sprayType.name()), b -> cycleSprayType(1), 0xFF6FE7FF));
            y += 22;
            // The spray button keeps its slot in the column even while hidden, so the widgets
            // below it do not move when the tool changes.
            sprayTypeBtn.visible = (paintTool == PaintTool.SPRAY);

            // Text that does not parse leaves the previous radius in place, and values below 1
            // become 1. For example, "0" gives 1 and "abc" leaves the radius unchanged.
            radiusBox = new EditBox(font, 10, y, 100, 20, Component.literal("Radius"));
            radiusBox.setValue(Integer.toString(Math.max(1, brushRadius)));
            radiusBox.setResponder(txt -> {
                try {
                    brushRadius = Math.max(1, Integer.parseInt(txt.trim()));
                } catch (Exception ignored) {
                }
            });
            addRenderableWidget(radiusBox);
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Create Texture"),
                    b -> openCreateTextureDialog(), 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Load Texture"),
                    b -> openTexturePicker(), 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Save Texture"), b -> saveTexture(),
                    0xFF6FE7FF));
            y += 22;

            int left = 120;
            int panelW = this.width - left - 10;

            int top = 10;
            // Placed at the top right of the panel. render moves it under the swatch row on every
            // frame, so its position follows resizes.
            colorHexBox = new EditBox(font, left + panelW - 90, top + 28, 86, 14, Component.literal("#RRGGBB"));
            colorHexBox.setMaxLength(9);
            colorHexBox.setValue(toHex(currentColor));
            // Partial or invalid input leaves the colour unchanged, so while the user types a
            // colour, it applies only once six hex digits are present.
            colorHexBox.setResponder(txt -> {
                Integer c = parseHexColor(txt);
                if (c != null)
                    currentColor = c;
            });
            addRenderableWidget(colorHexBox);

            tab = Tab.TEXTURE;
        } else if (editorMode == EditorMode.STEVE) {
            if (steveIntegration == null) {
                steveIntegration = new SteveEditorIntegration(this);
            }
            if (modelingToolsManager == null) {
                modelingToolsManager = new ModelingToolsManager();
            }

            // The label is read from the integration's state after the press, so it always shows
            // the action the next press will take.
            addRenderableWidget(new VrrwButton(10, y, 100, 20,
                    Component.literal("=" + (steveIntegration.isSteveMode() ? "Exit" : "Enter") + " Steve Mode"),
                    b -> {
                        steveIntegration.onSteveModeButtonPressed();
                        b.setMessage(Component.literal("=" + (steveIntegration.isSteveMode() ? "Exit" : "Enter") + " Steve Mode"));
                        modeToggleBtn.setMessage(Component.literal("Mode: " + editorModeName()));
                    }, 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 16, Component.literal("─ Modeling Tools ─"), b -> {
            }, 0xFF6FE7FF));
            y += 18;

            templateBtn = addRenderableWidget(new VrrwButton(10, y, 100, 20,
                    Component.literal("Template: " + templateTypeName()), b -> {
                        cycleTemplateType(1);
                        updateTemplateButtonLabel();
                    }, 0xFF6FE7FF));
            y += 22;
            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Insert Template"),
                    b -> insertSelectedTemplate(), 0xFF6FE7FF));
            y += 22;
            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Select Linked"),
                    b -> selectConnected(), 0xFF6FE7FF));
            y += 22;

            selectModeBtn = addRenderableWidget(new VrrwButton(10, y, 100, 20,
                    Component.literal("Select: " + (selectMode == SelectMode.VERTEX ? "Vertex" : "Face")), b -> {
                        selectMode = selectMode == SelectMode.VERTEX ? SelectMode.FACE : SelectMode.VERTEX;
                        if (selectMode == SelectMode.VERTEX) {
                            faceSelection.clear();
                        } else {
                            selection.clear();
                        }
                        if (selectModeBtn != null) {
                            selectModeBtn.setMessage(
                                    Component.literal("Select: " + (selectMode == SelectMode.VERTEX ? "Vertex" : "Face")));
                        }
                    }, 0xFF6FE7FF));
            y += 22;
            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Duplicate"), b -> duplicateActive(),
                    0xFF6FE7FF));
            y += 22;
            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Delete"), b -> deleteActive(),
                    0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 16, Component.literal("─ Advanced Tools ─"), b -> {
            }, 0xFF6FE7FF));
            y += 18;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Boolean Operations"),
                    b -> {
                        modelingToolsManager.activateTool(ModelingToolsManager.Tool.BOOLEAN_OPERATIONS);
                    }, 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("UV Unwrapping"),
                    b -> {
                        modelingToolsManager.activateTool(ModelingToolsManager.Tool.UV_UNWRAPPING);
                    }, 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Sculpting"),
                    b -> {
                        modelingToolsManager.activateTool(ModelingToolsManager.Tool.SCULPTING);
                    }, 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Normal Baking"),
                    b -> {
                        modelingToolsManager.activateTool(ModelingToolsManager.Tool.NORMAL_BAKING);
                    }, 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 16, Component.literal("─ Character Export ─"), b -> {
            }, 0xFF6FE7FF));
            y += 18;

            saveSteveBtn = addRenderableWidget(new VrrwButton(10, y, 100, 20,
                    Component.literal("Save as My Steve"), b -> steveIntegration.onSaveButtonPressed(), 0xFF6FE7FF));
            y += 22;

            applySteveBtn = addRenderableWidget(new VrrwButton(10, y, 100, 20,
                    Component.literal("Apply to Self"), b -> steveIntegration.onApplyButtonPressed(), 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Share with Server"),
                    b -> steveIntegration.onShareButtonPressed(), 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("Template Overlay"),
                    b -> steveIntegration.onTemplateTogglePressed(), 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 16, Component.literal("─ Preview Anim ─"), b -> {
            }, 0xFF6FE7FF));
            y += 18;

            // The preview buttons sit in two 48-pixel columns at x = 10 and x = 62, so each pair
            // of buttons shares one 22-pixel row.
            addRenderableWidget(new VrrwButton(10, y, 48, 20, Component.literal("IDLE"),
                    b -> steveIntegration.onAnimationPreviewClicked(SteveAnimationMapper.Activity.IDLE),
                    0xFF6FE7FF));
            addRenderableWidget(new VrrwButton(62, y, 48, 20, Component.literal("WALK"),
                    b -> steveIntegration.onAnimationPreviewClicked(SteveAnimationMapper.Activity.WALK),
                    0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 48, 20, Component.literal("RUN"),
                    b -> steveIntegration.onAnimationPreviewClicked(SteveAnimationMapper.Activity.RUN),
                    0xFF6FE7FF));
            addRenderableWidget(new VrrwButton(62, y, 48, 20, Component.literal("JUMP"),
                    b -> steveIntegration.onAnimationPreviewClicked(SteveAnimationMapper.Activity.JUMP),
                    0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 100, 20, Component.literal("🎬 → Animator"),
                    b -> {
                        openRiggingTransferMenu();
                    }, 0xFF6FE7FF));
            y += 22;

            tab = Tab.VIEW3D;
        } else if (editorMode == EditorMode.MODELING_TOOLS) {
            if (modelingToolsManager == null) {
                modelingToolsManager = new ModelingToolsManager();
            }

            // These 140-pixel buttons reach past x = 120 into the 3D panel. mouseClicked therefore
            // gives widgets the first chance at clicks on the panel.
            addRenderableWidget(new VrrwButton(10, y, 140, 20, Component.literal("Boolean Operations"),
                    b -> {
                        modelingToolsManager.activateTool(ModelingToolsManager.Tool.BOOLEAN_OPERATIONS);
                    }, 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 140, 20, Component.literal("UV Unwrapping"),
                    b -> {
                        modelingToolsManager.activateTool(ModelingToolsManager.Tool.UV_UNWRAPPING);
                    }, 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 140, 20, Component.literal("Sculpting"),
                    b -> {
                        modelingToolsManager.activateTool(ModelingToolsManager.Tool.SCULPTING);
                    }, 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 140, 20, Component.literal("Normal Baking"),
                    b -> {
                        modelingToolsManager.activateTool(ModelingToolsManager.Tool.NORMAL_BAKING);
                    }, 0xFF6FE7FF));
            y += 22;

            addRenderableWidget(new VrrwButton(10, y, 140, 20, Component.literal("🎬 → Animator"),
                    b -> {
                        openRiggingTransferMenu();
                    }, 0xFF6FE7FF));
            y += 22;

            tab = Tab.VIEW3D;
        }

        // The list fills the space from below the column down to height - 96 and is always at
        // least 40 pixels tall. For example, with a height of 480 and y = 300, it spans 306 to
        // 384; if the column ended at y = 400, the bottom is pushed to 446.
        int listTop = y + 6;
        int listBottom = this.height - 96;
        if (listBottom < listTop + 40)
            listBottom = listTop + 40;
        meshList = new MeshList(this.minecraft, 110, this.height, listTop, listBottom, 18);
        addRenderableWidget(meshList);
        // Called once after construction so the new widget lists the current meshes and highlights
        // the active one.
        meshList.refreshFromMeshes();

        y = listBottom + 6;
        translateStepBox = new EditBox(font, 10, y, 100, 14, Component.literal("Step"));
        // Locale.ROOT guarantees a '.' decimal separator, which Float.parseFloat in the responder
        // requires.
        translateStepBox.setValue(String.format(Locale.ROOT, "%.3f", translateStep));
        translateStepBox.setResponder(txt -> {
            try {
                // Float.parseFloat also accepts "NaN" and "Infinity", and getStep handles those
                // values when a button is pressed.
                translateStep = Float.parseFloat(txt.trim());
            } catch (Exception ignored) {
            }
        });
        addRenderableWidget(translateStepBox);
        y += 20;
        // Each nudge button reads getStep when pressed, so edits to the step box take effect
        // without rebuilding the widgets.
        addRenderableWidget(
                new VrrwButton(10, y, 48, 14, Component.literal("-X"), b -> nudge(-getStep(), 0, 0), 0xFF6FE7FF));
        addRenderableWidget(
                new VrrwButton(62, y, 48, 14, Component.literal("+X"), b -> nudge(getStep(), 0, 0), 0xFF6FE7FF));
        y += 16;
        addRenderableWidget(
                new VrrwButton(10, y, 48, 14, Component.literal("-Y"), b -> nudge(0, -getStep(), 0), 0xFF6FE7FF));
        addRenderableWidget(
                new VrrwButton(62, y, 48, 14, Component.literal("+Y"), b -> nudge(0, getStep(), 0), 0xFF6FE7FF));
        y += 16;
        addRenderableWidget(
                new VrrwButton(10, y, 48, 14, Component.literal("-Z"), b -> nudge(0, 0, -getStep()), 0xFF6FE7FF));
        addRenderableWidget(
                new VrrwButton(62, y, 48, 14, Component.literal("+Z"), b -> nudge(0, 0, getStep()), 0xFF6FE7FF));
    }

    
    /**
     * Opens the import screen with this screen as its parent. The callback receives the chosen
     * file, and its errors are only logged.
     */
    private void openImportDialog() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(new ImportObjScreen(this, f -> {
                try {
                    importObjFromSelectedFile(f);
                } catch (Exception e) {
                    LOGGER.severe("Failed to import OBJ file: " + e.getMessage());
                }
            }));
        }
    }

    
    /**
     * Every mesh in the list is exported to the single chosen file, not only the active one.
     */
    private void openExportDialog() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(new SaveObjScreen(this, f -> {
                try {
                    OBJExporter.save(meshes, f);
                } catch (Exception e) {
                    LOGGER.severe("Failed to export OBJ file: " + e.getMessage());
                }
            }));
        }
    }

    
    /**
     * The new blank image is written to the chosen file before anything else, so saveTexture has a
     * path from the start. The texture then replaces the fallback, is attached to the active mesh
     * (which gets default UVs if it has none), and switches the editor into Texture mode with the
     * brush before rebuilding the widgets.
     */
    private void openCreateTextureDialog() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(new CreateTextureScreen(this, req -> {
                try {
                    DynamicTexture2D dt = new DynamicTexture2D(req.width, req.height);
                    dt.image().writeToFile(req.outFile);
                    currentTextureFile = req.outFile;
                    texture = dt;

                    if (active != null) {
                        active.setTexture(dt);
                        ensureUVCoordinates(active);
                    }

                    editorMode = EditorMode.TEXTURE;
                    tab = Tab.TEXTURE;
                    mode = Mode.BRUSH;
                    try {
                        this.init();
                    } catch (Exception initEx) {
                        LOGGER.fine("Failed to rebuild UI after texture creation: " + initEx.getMessage());
                    }
                    LOGGER.info("Created texture in cache: " + req.outFile.getAbsolutePath());
                } catch (Exception e) {
                    LOGGER.severe("Failed to create texture: " + e.getMessage());
                }
            }));
        }
    }

    
    /**
     * Only meshes with no UVs at all are changed. Each vertex is projected onto the XZ plane and
     * scaled into 0..1. For example, with x in [-0.5, 0.5] and z in [0, 2], the vertex (0, y, 1)
     * gets u = 0.5 and v = 0.5. An axis range below 0.001 is replaced by 1 to avoid dividing by
     * zero, so a flat axis maps to 0.
     */
    private void ensureUVCoordinates(Mesh mesh) {
        if (mesh == null)
            return;

        if (mesh.uvs.isEmpty()) {
            LOGGER.info("Generating default UV coordinates for mesh");

            float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
            float minZ = Float.POSITIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;

            for (Vertex v : mesh.vertices) {
                minX = Math.min(minX, v.pos.x);
                maxX = Math.max(maxX, v.pos.x);
                minZ = Math.min(minZ, v.pos.z);
                maxZ = Math.max(maxZ, v.pos.z);
            }

            float rangeX = maxX - minX;
            float rangeZ = maxZ - minZ;

            if (rangeX < 0.001f)
                rangeX = 1.0f;
            if (rangeZ < 0.001f)
                rangeZ = 1.0f;

            for (Vertex v : mesh.vertices) {
                float u = (v.pos.x - minX) / rangeX;
                float vCoord = (v.pos.z - minZ) / rangeZ;
                mesh.addUV(new Vector2f(u, vCoord));
            }

            // One UV is added per vertex in vertex order, so each face's UV indices are simply set
            // to its vertex indices.
            for (Face f : mesh.faces) {
                f.ua = f.a;
                f.ub = f.b;
                f.uc = f.c;
            }
        }
    }

    
    private void openTexturePicker() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(new TexturePickerScreen(this, f -> {
                try {
                    // Created at 16x16, after which loadFromFile reads the chosen file into it.
                    // Setting currentTextureFile means Save writes back to the same file.
                    DynamicTexture2D dt = new DynamicTexture2D(16, 16);
                    dt.loadFromFile(f);
                    texture = dt;
                    currentTextureFile = f;
                    if (active != null) {
                        active.setTexture(dt);
                        ensureUVCoordinates(active);
                    }
                    LOGGER.info("Loaded texture from cache: " + f.getAbsolutePath());
                } catch (Exception e) {
                    LOGGER.severe("Failed to load texture: " + e.getMessage());
                }
            }));
        }
    }

    
    /**
     * A failure to read the OBJ aborts without adding a mesh. A failure in the MTL or texture step
     * is logged at fine level and the mesh is still added, untextured. For example,
     * models/chair.obj looks for models/chair.mtl, and "map_Kd tex/wood.png" in it resolves to
     * models/tex/wood.png.
     */
    private void importObjFromSelectedFile(File f) {
        try {
            Mesh m;
            try (FileInputStream fis = new FileInputStream(f)) {
                m = OBJImporter.load(fis);
            }
            try {
                File mtl = new File(f.getParentFile(), replaceExt(f.getName(), ".mtl"));
                if (mtl.exists()) {
                    String texName = parseFirstMapKd(mtl);
                    if (texName != null) {
                        File texFile = new File(mtl.getParentFile(), texName);
                        if (texFile.exists()) {
                            DynamicTexture2D dt = new DynamicTexture2D(16, 16);
                            dt.loadFromFile(texFile);
                            m.setTexture(dt);
                        }
                    }
                }
            } catch (Exception mtlEx) {
                LOGGER.fine("Failed to load associated MTL texture: " + mtlEx.getMessage());
            }
            addMesh(m);
        } catch (Exception e) {
            LOGGER.severe("Failed to import OBJ from file: " + e.getMessage());
        }
    }

    
    /**
     * The built-in shapes come from PrimitiveFactory with fixed arguments. The plane and pyramid
     * are read from OBJ resources, and nothing happens if a resource is absent. Any exception is
     * logged, and no mesh is added.
     */
    private void insertSelectedTemplate() {
        try {
            switch (templateType) {
                case CUBE -> addMesh(PrimitiveFactory.createCube(1.0f));
                case SPHERE -> addMesh(PrimitiveFactory.createSphere(16, 12, 0.5f));
                case CYLINDER -> addMesh(PrimitiveFactory.createCylinder(16, 0.5f, 1.0f));
                case PLANE_ASSET, PYRAMID_ASSET -> {
                    ResourceLocation rl = templateType == TemplateType.PLANE_ASSET
                            ? ResourceLocation.parse("objworkbench:templates/plane.obj")
                            : ResourceLocation.parse("objworkbench:templates/pyramid.obj");
                    ResourceManager rm = Minecraft.getInstance().getResourceManager();
                    Optional<Resource> res = rm.getResource(rl);
                    if (res.isPresent()) {
                        try (InputStream in = res.get().open()) {
                            Mesh m = OBJImporter.load(in);
                            addMesh(m);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.severe("Failed to insert template: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only the last dot counts. For example, "a.b.obj" becomes "a.b.mtl", and "model" becomes
     * "model.mtl".
     */
    private static String replaceExt(String name, String newExt) {
        int i = name.lastIndexOf('.');
        if (i >= 0)
            return name.substring(0, i) + newExt;
        return name + newExt;
    }

    /**
     * Returns the file name from the first map_Kd line, or null if there is none or reading fails.
     * Option flags begin with "-", so the tokens are scanned from the end for the first one
     * without a dash. For example, "map_Kd -s 1 1 1 wood.png" gives wood.png. The prefix match is
     * case-sensitive and needs a space after the keyword.
     */
    private static String parseFirstMapKd(File mtl) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mtl), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                if (line.startsWith("map_Kd ")) {
                    String rest = line.substring("map_Kd ".length()).trim();
                    String[] parts = rest.split("\\s+");
                    for (int k = parts.length - 1; k >= 0; k--) {
                        if (!parts[k].startsWith("-"))
                            return stripQuotes(parts[k]);
                    }
                    // Reached only when every token begins with "-"; in that case the last token
                    // is returned anyway.
                    if (parts.length > 0)
                        return stripQuotes(parts[parts.length - 1]);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Removes one pair of matching double or single quotes that wrap the whole string. For
     * example, 'wood.png' becomes wood.png, while a name with only an opening quote is returned
     * unchanged.
     */
    private static String stripQuotes(String s) {
        if (s == null)
            return null;
        s = s.trim();
        if ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * The new mesh goes to the end of the list and becomes active, and the list rows are rebuilt.
     * UI errors are swallowed, so the mesh is kept even if the list fails to refresh.
     */
    private void addMesh(Mesh m) {
        meshes.add(m);
        active = m;

        clearAllSelections();

        if (meshList != null) {
            try {
                meshList.refreshFromMeshes();
                meshList.selectActive();
            } catch (Exception uiEx) {
                LOGGER.fine("Failed to refresh mesh list UI: " + uiEx.getMessage());
            }
        }
    }

    
    /**
     * Writes whichever texture getCurrentTexture returns to currentTextureFile. That path comes
     * from the last create or load, regardless of which texture is returned now.
     */
    private void saveTexture() {
        try {
            DynamicTexture2D tex = getCurrentTexture();
            if (tex == null || tex.image() == null) {
                LOGGER.warning("No texture to save - please create a texture first");
                return;
            }

            if (currentTextureFile == null) {
                LOGGER.warning("No texture file path set - please create or load a texture first");
                return;
            }

            tex.image().writeToFile(currentTextureFile);
            LOGGER.info("Texture saved to cache: " + currentTextureFile.getAbsolutePath());
        } catch (Exception e) {
            LOGGER.severe("Failed to save texture: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The tab changes with the mode: BRUSH shows the texture panel and SELECT shows the 3D view.
     */
    private void toggleBrush() {
        mode = (mode == Mode.SELECT) ? Mode.BRUSH : Mode.SELECT;

        if (mode == Mode.BRUSH) {
            tab = Tab.TEXTURE;
        } else {
            tab = Tab.VIEW3D;
        }
    }

    /**
     * The order here is the order of the swatch grid. mouseClicked hit-tests against this array,
     * while render draws from its own copy of the same values, so both must be kept in step.
     */
    private static final int[] PALETTE = new int[] {
            0xFF000000,
            0xFFFFFFFF,
            0xFFFF0000,
            0xFF00FF00,
            0xFF0000FF,
            0xFFFFFF00,
            0xFFFF00FF,
            0xFF00FFFF
    };
    /**
     * Advanced with wrap-around by cycleColor, which also sets currentColor from the palette.
     */
    private int paletteIndex = 0;

    private String paintToolName() {
        return switch (paintTool) {
            case BRUSH -> "Brush";
            case BUCKET -> "Bucket";
            case SPRAY -> "Spray";
        };
    }

    /**
     * Wraps in the same way as cycleTemplateType: BRUSH stepped backward gives SPRAY. The button
     * label is refreshed here, so callers do not need to refresh it.
     */
    private void cyclePaintTool(int dir) {
        PaintTool[] vals = PaintTool.values();
        int idx = (paintTool.ordinal() + dir) % vals.length;
        if (idx < 0)
            idx += vals.length;
        paintTool = vals[idx];
        if (paintToolBtn != null)
            paintToolBtn.setMessage(Component.literal("Paint: " + paintToolName()));
    }

    /**
     * Steps through the spray types in declaration order with wrap-around, and shows the enum name
     * on the button.
     */
    private void cycleSprayType(int dir) {
        DynamicTexture2D.SprayType[] vals = DynamicTexture2D.SprayType.values();
        int idx = (sprayType.ordinal() + dir) % vals.length;
        if (idx < 0)
            idx += vals.length;
        sprayType = vals[idx];
        if (sprayTypeBtn != null)
            sprayTypeBtn.setMessage(Component.literal("Spray: " + sprayType.name()));
    }

    /**
     * The alpha byte is dropped. For example, 0xFF12AB34 becomes "#12AB34", and parsing that back
     * through parseHexColor gives 0xFF12AB34 again.
     */
    private static String toHex(int argb) {
        return String.format(Locale.ROOT, "#%06X", (0xFFFFFF & argb));
    }

    /**
     * Accepts exactly six hex digits, with or without a leading '#', and returns them with full
     * alpha. For example, "#12ab34" gives 0xFF12AB34, while eight digits or non-hex text give
     * null, which the responder ignores.
     */
    private static Integer parseHexColor(String s) {
        if (s == null)
            return null;
        String t = s.trim();
        if (t.startsWith("#"))
            t = t.substring(1);
        if (t.length() == 6) {
            try {
                return 0xFF000000 | Integer.parseInt(t, 16);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    private void cycleColor() {
        paletteIndex = (paletteIndex + 1) % PALETTE.length;
        currentColor = PALETTE[paletteIndex];
        if (colorHexBox != null)
            colorHexBox.setValue(toHex(currentColor));
    }

    /**
     * Grows the vertex selection across the active mesh's connectivity; the work itself is done in
     * Selection.
     */
    private void selectConnected() {
        if (active == null)
            return;
        selection.expandByConnectivity(active);
    }

    /**
     * Rebuilt from scratch on each call. Face indices outside the active mesh are skipped, and a
     * negative UV index means that corner has no UV. For example, faces 3 and 4 sharing UVs 7 and
     * 8 add those two UVs only once.
     */
    private void syncUvSelectionFromFaces() {
        uvSelection.clear();
        if (active == null || faceSelection.isEmpty())
            return;
        for (Integer fidx : faceSelection) {
            if (fidx == null)
                continue;
            int fi = fidx;
            if (fi >= 0 && fi < active.faces.size()) {
                Face f = active.faces.get(fi);
                if (f.ua >= 0)
                    uvSelection.add(f.ua);
                if (f.ub >= 0)
                    uvSelection.add(f.ub);
                if (f.uc >= 0)
                    uvSelection.add(f.uc);
            }
        }
    }

    /**
     * The deep copy is appended at the end and becomes active, and the original stays in the list.
     * Selections are cleared because the copy is a different mesh object.
     */
    private void duplicateActive() {
        if (active == null)
            return;
        try {
            Mesh copy = active.deepCopy();
            meshes.add(copy);
            active = copy;

            clearAllSelections();

            if (meshList != null) {
                try {
                    meshList.refreshFromMeshes();
                    meshList.selectActive();
                } catch (Exception uiEx) {
                    LOGGER.fine("Failed to refresh mesh list UI after duplicate: " + uiEx.getMessage());
                }
            }
        } catch (Exception e) {
            LOGGER.severe("Failed to duplicate mesh: " + e.getMessage());
        }
    }

    /**
     * The mesh that slides into the removed slot becomes active; if the last mesh was removed, the
     * new last one does. For example, deleting index 2 of 4 activates the former index 3, and
     * deleting index 3 of 4 activates index 2. Deleting the only mesh leaves active null.
     */
    private void deleteActive() {
        if (active == null)
            return;
        int idx = meshes.indexOf(active);
        if (idx >= 0) {
            meshes.remove(idx);
            if (meshes.isEmpty()) {
                active = null;
            } else {
                int newIdx = Math.max(0, Math.min(idx, meshes.size() - 1));
                active = meshes.get(newIdx);
            }

            clearAllSelections();

            if (meshList != null) {
                try {
                    meshList.refreshFromMeshes();
                    meshList.selectActive();
                } catch (Exception uiEx) {
                    LOGGER.fine("Failed to refresh mesh list UI after delete: " + uiEx.getMessage());
                }
            }
        }
    }

    /**
     * Writes every mesh to a file chosen through FileDialogs. A null file stops the method without
     * writing anything.
     */
    private void exportOBJ() {
        try {
            File f = FileDialogs.saveOBJToExportFolder();
            if (f == null)
                return;
            OBJExporter.save(meshes, f);
            LOGGER.info("Exported OBJ to: " + f.getAbsolutePath());
        } catch (Exception e) {
            LOGGER.severe("Failed to export OBJ: " + e.getMessage());
        }
    }

    /**
     * A right click on a cycle button steps it backward, the reverse of its press handler. These
     * checks come first so the click is consumed before any panel handling.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 1) {
            if (templateBtn != null && templateBtn.isMouseOver(mx, my)) {
                cycleTemplateType(-1);
                updateTemplateButtonLabel();
                return true;
            }
            if (toolBtn != null && toolBtn.isMouseOver(mx, my)) {
                toggleBrush();
                toolBtn.setMessage(Component.literal("Tool: " + (mode == Mode.BRUSH ? "Brush" : "Select")));
                return true;
            }
            if (paintToolBtn != null && paintToolBtn.isMouseOver(mx, my)) {
                cyclePaintTool(-1);
                return true;
            }
            if (sprayTypeBtn != null && sprayTypeBtn.isMouseOver(mx, my)) {
                cycleSprayType(-1);
                return true;
            }
            if (modeToggleBtn != null && modeToggleBtn.isMouseOver(mx, my)) {
                toggleEditorModeBackward();
                return true;
            }
        }

        // Records the integer click position on every click that gets past the right-click checks.
        lastMx = (int) mx;
        lastMy = (int) my;
        // The same panel bounds as PanelLayout, with inclusive edges.
        int left = 120;
        int panelW = this.width - left - 10;
        int panelH = this.height - 20;
        int top = 10;

        // Left clicks on the 3D panel are always consumed once they get past the widgets, even
        // when the pick hits nothing.
        if (tab == Tab.VIEW3D && button == 0 && active != null && mx >= left && mx <= left + panelW && my >= top
                && my <= top + panelH) {
            // Widgets over the panel, such as the wider Modeling Tools buttons, get the click first.
            if (super.mouseClicked(mx, my, button))
                return true;

            // A gizmo can only be hit while something is selected. A hit starts an axis drag from
            // the selection's centroid and returns early, so the click does not also toggle the
            // selection.
            if (!selection.vertices().isEmpty() || !faceSelection.isEmpty()) {
                GizmoAxis clickedAxis = renderer.pickGizmoAxis(active, camera, selection, faceSelection, (int) mx,
                        (int) my, left, top, panelW, panelH);
                if (clickedAxis != GizmoAxis.NONE) {
                    activeGizmoAxis = clickedAxis;
                    dragStartCentroid = renderer.getSelectionCentroid(active, selection, faceSelection);
                    return true;
                }
            }

            if (selectMode == SelectMode.VERTEX) {
                // Picks the vertex nearest the cursor within an 8-pixel radius and toggles its
                // selection; a miss leaves the selection as it was.
                int i = renderer.pickVertex(active, camera, (int) mx, (int) my, left, top, panelW, panelH, 8f);
                if (i >= 0)
                    selection.toggleVertex(i);
            } else {
                int fidx = renderer.pickFace(active, camera, (int) mx, (int) my, left, top, panelW, panelH, 8f);
                if (fidx >= 0) {
                    if (!faceSelection.add(fidx))
                        faceSelection.remove(fidx);
                    // Keeps the UV panel's highlight matching the faces picked in 3D.
                    syncUvSelectionFromFaces();
                }
            }
            return true;
        } else if (tab == Tab.UV && active != null && mx >= left && mx <= left + panelW && my >= top
                && my <= top + panelH) {
            // Only left clicks pick here; other buttons, and left clicks that hit nothing, fall
            // through to the later checks.
            if (selectMode == SelectMode.FACE) {
                int fidx = renderer.pickUVFace(active, (int) mx, (int) my, left, top, panelW, panelH);
                if (fidx >= 0 && button == 0) {
                    if (!faceSelection.add(fidx))
                        faceSelection.remove(fidx);
                    syncUvSelectionFromFaces();
                    return true;
                }
            } else {
                int uv = renderer.pickUV(active, (int) mx, (int) my, left, top, panelW, panelH, 8f);
                if (uv >= 0 && button == 0) {
                    if (!uvSelection.add(uv))
                        uvSelection.remove(uv);
                    return true;
                }
            }
        }

        // Uses the same grid geometry as render. With 8 columns of 12-pixel swatches and 4 pixels
        // of padding, gridW is 8*16 - 4 = 124, so a 724-pixel panel puts the grid at x = 120 + 724
        // - 124 - 6 = 714. This runs before painting, so a click on a swatch picks a colour rather
        // than painting under it.
        if (editorMode == EditorMode.TEXTURE) {
            int sw = 12, sh = 12, pad = 4, cols = 8;
            int gridW = cols * (sw + pad) - pad;
            int sx0 = left + panelW - gridW - 6;
            int sy0 = 10;
            int mxp = (int) mx, myp = (int) my;
            for (int i = 0; i < PALETTE.length; i++) {
                int cx = sx0 + (i % cols) * (sw + pad);
                int cy = sy0 + (i / cols) * (sh + pad);
                if (mxp >= cx && mxp < cx + sw && myp >= cy && myp < cy + sh) {
                    currentColor = PALETTE[i];
                    if (colorHexBox != null)
                        colorHexBox.setValue(toHex(currentColor));
                    return true;
                }
            }
        }
        // Widgets over the texture panel, such as the hex colour box, get the click first.
        if (tab == Tab.TEXTURE && super.mouseClicked(mx, my, button))
            return true;
        // The bucket fills the entire texture with currentColor, regardless of where in the panel
        // the click lands or which button is used.
        if (tab == Tab.TEXTURE && paintTool == PaintTool.BUCKET && mx >= left && mx <= left + panelW && my >= top
                && my <= top + panelH) {
            DynamicTexture2D texToPaint = getCurrentTexture();
            if (texToPaint != null) {
                texToPaint.fillAll(currentColor);
                return true;
            }
        }

        // Maps the panel position to a pixel by scaling to width - 1. For example, on a
        // 724-pixel-wide panel with a 256-pixel image, sx = 362 gives round(0.5 * 255) = 128.
        // swapRedBlue reorders red and blue between the image's pixel format and the format of
        // currentColor. Any error lets the click fall through.
        if (tab == Tab.TEXTURE && mode == Mode.SELECT && button == 0) {
            int sx = ((int) mx) - left;
            int sy = ((int) my) - top;
            if (sx >= 0 && sy >= 0 && sx < panelW && sy < panelH) {
                DynamicTexture2D texToRead = getCurrentTexture();
                if (texToRead != null && texToRead.image() != null) {
                    int tx = Math.round(((float) sx / (float) panelW) * (texToRead.image().getWidth() - 1));
                    int ty = Math.round(((float) sy / (float) panelH) * (texToRead.image().getHeight() - 1));
                    try {
                        int c = DynamicTexture2D.swapRedBlue(texToRead.image().getPixelRGBA(tx, ty));
                        currentColor = c;
                        if (colorHexBox != null)
                            colorHexBox.setValue(toHex(currentColor));
                        return true;
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        // The panel size is passed along so the texture can map the screen position to image
        // pixels itself.
        if (tab == Tab.TEXTURE && mode == Mode.BRUSH && (paintTool == PaintTool.BRUSH || paintTool == PaintTool.SPRAY)) {
            int sx = (int) mx - left;
            int sy = (int) my - top;
            if (mx >= left && mx <= left + panelW && my >= top && my <= top + panelH) {
                DynamicTexture2D texToPaint = getCurrentTexture();
                if (texToPaint != null) {
                    if (paintTool == PaintTool.BRUSH)
                        texToPaint.paintAtImage(sx, sy, panelW, panelH, brushRadius, currentColor);
                    else
                        texToPaint.paintSprayAtImage(sx, sy, panelW, panelH, brushRadius, currentColor, sprayType);
                    return true;
                }
            }
        }

        // Paints into the texture shown behind the UV layout. Any tool other than brush or spray
        // consumes the click without painting.
        if (tab == Tab.UV && mode == Mode.BRUSH) {
            int sx = (int) mx - left;
            int sy = (int) my - top;
            if (mx >= left && mx <= left + panelW && my >= top && my <= top + panelH) {
                DynamicTexture2D texToPaint = getCurrentTexture();
                if (texToPaint != null) {
                    if (paintTool == PaintTool.BRUSH) {
                        texToPaint.paintAtImage(sx, sy, panelW, panelH, brushRadius, currentColor);
                    } else if (paintTool == PaintTool.SPRAY) {
                        texToPaint.paintSprayAtImage(sx, sy, panelW, panelH, brushRadius, currentColor, sprayType);
                    }
                    return true;
                }
            }
        }

        return super.mouseClicked(mx, my, button);
    }

    /**
     * In the 3D tab, a right drag orbits the camera and a left drag moves the selected vertices.
     * In the UV tab, a drag moves UVs or paints. In the texture tab, a drag paints strokes.
     */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (tab == Tab.VIEW3D) {
            int left = 120;
            int panelW = this.width - left - 10;
            int panelH = this.height - 20;
            int top = 10;
            if (button == 1 && mx >= left && mx <= left + panelW && my >= top && my <= top + panelH) {
                camera.orbit((float) dx, (float) dy);
                return true;
            }
            if (button == 0 && active != null && mx >= left && mx <= left + panelW && my >= top
                    && my <= top + panelH) {
                // The vertex selection takes priority. Otherwise the corners of the selected faces
                // are merged without repeats, so a shared vertex moves once; two triangles sharing
                // an edge give 4 vertices, not 6.
                List<Integer> vertsToDrag = null;
                if (!selection.vertices().isEmpty()) {
                    vertsToDrag = selection.vertices();
                } else if (!faceSelection.isEmpty()) {
                    LinkedHashSet<Integer> vset = new LinkedHashSet<>();
                    for (Integer fidx : faceSelection) {
                        if (fidx == null)
                            continue;
                        int fi = fidx;
                        if (fi >= 0 && fi < active.faces.size()) {
                            Face f = active.faces.get(fi);
                            vset.add(f.a);
                            vset.add(f.b);
                            vset.add(f.c);
                        }
                    }
                    if (!vset.isEmpty())
                        vertsToDrag = new ArrayList<>(vset);
                }
                if (vertsToDrag != null && !vertsToDrag.isEmpty()) {
                    // Holding Shift drags at 0.1 of the pixel delta for fine control, and the
                    // normal speed is 0.5.
                    float scale = hasShiftDown() ? 0.1f : 0.5f;

                    // An axis drag needs the centroid captured at the click; without one, the
                    // vertices are dragged freely in the view.
                    if (activeGizmoAxis != GizmoAxis.NONE && dragStartCentroid != null) {
                        renderer.dragVerticesOnAxis(active, camera, vertsToDrag, activeGizmoAxis, dragStartCentroid,
                                (float) (dx * scale), (float) (dy * scale), left, top, panelW, panelH);
                    } else {
                        renderer.dragVertices(active, camera, vertsToDrag, (float) (dx * scale), (float) (dy * scale),
                                left, top, panelW, panelH);
                    }
                    return true;
                }
            }
        } else if (tab == Tab.UV) {
            int left = 120;
            int panelW = this.width - left - 10;
            int panelH = this.height - 20;
            int top = 10;
            if (button == 0 && active != null && mode != Mode.BRUSH && mx >= left && mx <= left + panelW && my >= top
                    && my <= top + panelH) {
                // Selected UVs take priority. Otherwise the UV corners of the selected faces are
                // used, and the drag only applies outside brush mode.
                Set<Integer> uvToDrag = new LinkedHashSet<>(uvSelection);
                if (uvToDrag.isEmpty() && !faceSelection.isEmpty()) {
                    for (Integer fidx : faceSelection) {
                        if (fidx == null)
                            continue;
                        int fi = fidx;
                        if (fi >= 0 && fi < active.faces.size()) {
                            Face f = active.faces.get(fi);
                            uvToDrag.add(f.ua);
                            uvToDrag.add(f.ub);
                            uvToDrag.add(f.uc);
                        }
                    }
                }
                if (!uvToDrag.isEmpty()) {
                    // The pixel-to-UV scale comes from the bounds of every UV of every mesh, as
                    // renderUVAll draws them, not just the dragged ones. Each axis is padded by 5%
                    // per side. Example: UVs spanning 0..1 give a padded range of 1.1, so a 10 px
                    // drag on a 724 px panel moves du by 10 / 724 * 1.1 ≈ 0.0152.
                    float minU = Float.POSITIVE_INFINITY, minV = Float.POSITIVE_INFINITY;
                    float maxU = Float.NEGATIVE_INFINITY, maxV = Float.NEGATIVE_INFINITY;
                    for (UV uv : meshes.stream().flatMap(m -> m.uvs.stream()).toList()) {
                        float U = uv.uv.x, V = uv.uv.y;
                        if (U < minU)
                            minU = U;
                        if (U > maxU)
                            maxU = U;
                        if (V < minV)
                            minV = V;
                        if (V > maxV)
                            maxV = V;
                    }
                    float rangeU = maxU - minU;
                    // A range of zero would make the scale zero, so it is widened to 1 around the
                    // value. For example, if every U is 0.3, the bounds become -0.2..0.8, and
                    // padding then widens that to 1.1.
                    if (rangeU < 1e-6f) {
                        minU -= 0.5f;
                        maxU += 0.5f;
                        rangeU = 1f;
                    }
                    float rangeV = maxV - minV;
                    if (rangeV < 1e-6f) {
                        minV -= 0.5f;
                        maxV += 0.5f;
                        rangeV = 1f;
                    }
                    float pad = 0.05f;
                    minU -= rangeU * pad;
                    maxU += rangeU * pad;
                    rangeU = maxU - minU;
                    minV -= rangeV * pad;
                    maxV += rangeV * pad;
                    rangeV = maxV - minV;

                    // Holding Shift moves UVs at a quarter of the normal speed.
                    float scale = hasShiftDown() ? 0.25f : 1.0f;
                    float du = ((float) (dx * scale) / (float) panelW) * (rangeU);
                    float dv = ((float) (dy * scale) / (float) panelH) * (rangeV);
                    active.dragUVIndices(uvToDrag, du, dv);
                    return true;
                }
            }
            if (button == 0 && mode == Mode.BRUSH && active != null && mx >= left && mx <= left + panelW && my >= top
                    && my <= top + panelH) {
                // The same lookup as getCurrentTexture, but this branch also requires an active
                // mesh.
                DynamicTexture2D texToPaint = active.getTexture() != null ? active.getTexture() : texture;
                int sx = (int) mx - left;
                int sy = (int) my - top;
                if (texToPaint != null) {
                    if (paintTool == PaintTool.BRUSH)
                        texToPaint.paintAtImage(sx, sy, panelW, panelH, brushRadius, currentColor);
                    else if (paintTool == PaintTool.SPRAY)
                        texToPaint.paintSprayAtImage(sx, sy, panelW, panelH, brushRadius, currentColor, sprayType);
                    return true;
                }
            }
        } else if (tab == Tab.TEXTURE) {
            // Right drags over the cycle buttons are reported as handled and go no further.
            if (button == 1) {
                if (templateBtn != null && templateBtn.isMouseOver(mx, my)) {
                    return true;
                }
                if (toolBtn != null && toolBtn.isMouseOver(mx, my)) {
                    return true;
                }
                if (paintToolBtn != null && paintToolBtn.isMouseOver(mx, my)) {
                    return true;
                }
                if (sprayTypeBtn != null && sprayTypeBtn.visible && sprayTypeBtn.isMouseOver(mx, my)) {
                    return true;
                }
                if (modeToggleBtn != null && modeToggleBtn.isMouseOver(mx, my)) {
                    return true;
                }
            }

            // Each drag event paints once at the cursor, so a continuous drag builds a stroke from
            // those dabs.
            if (mode == Mode.BRUSH) {
                PanelLayout panel = new PanelLayout(this.width, this.height);
                if (mx >= panel.left && mx <= panel.left + panel.width && my >= panel.top
                        && my <= panel.top + panel.height) {
                    int sx = (int) mx - panel.left;
                    int sy = (int) my - panel.top;
                    DynamicTexture2D texToPaint = getCurrentTexture();
                    if (texToPaint != null) {
                        if (paintTool == PaintTool.BRUSH)
                            texToPaint.paintAtImage(sx, sy, panel.width, panel.height,
                                    brushRadius, currentColor);
                        else if (paintTool == PaintTool.SPRAY)
                            texToPaint.paintSprayAtImage(sx, sy, panel.width, panel.height,
                                    brushRadius, currentColor, sprayType);
                        return true;
                    }
                }
            }
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    /**
     * Releasing the left button ends any gizmo drag, so the next drag without a new gizmo hit is a
     * free drag.
     */
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (button == 0) {
            activeGizmoAxis = GizmoAxis.NONE;
            dragStartCentroid = null;
        }
        return super.mouseReleased(mx, my, button);
    }

    /**
     * Scrolling anywhere over the panel zooms the camera, whatever the tab. Outside the panel, the
     * event goes to the widgets, such as the mesh list.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        int left = 120;
        int panelW = this.width - left - 10;
        int panelH = this.height - 20;
        int top = 10;
        if (mouseX >= left && mouseX <= left + panelW && mouseY >= top && mouseY <= top + panelH) {
            camera.zoomBy((float) deltaY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * Draws the background and the mode label, then the panel for the current tab, then any
     * texture-mode palette and Steve overlay, and finally every widget on top of all of that.
     */
    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        this.renderBackground(g, mx, my, partial);
        try {
            g.drawString(font, "Mode: " + editorModeName(), 12, 8, 0x00FF00, false);
        } catch (Exception renderEx) {
            LOGGER.fine("Failed to render mode label: " + renderEx.getMessage());
        }

        PanelLayout panel = new PanelLayout(this.width, this.height);

        // tickAnimation runs once per rendered frame while Steve mode is on, before the 3D view is
        // drawn.
        if (editorMode == EditorMode.STEVE && steveIntegration != null && steveIntegration.isSteveMode()) {
            steveIntegration.tickAnimation();
        }

        switch (tab) {
            case VIEW3D -> {
                renderer.render3D(panel.left, panel.top, panel.width, panel.height, camera, meshes, active, selection,
                        faceSelection);

                if (editorMode == EditorMode.STEVE && steveIntegration != null && steveIntegration.isSteveMode()) {
                    renderStevePreview(g, panel.left + panel.width - 200, panel.top, 190, 150);
                }
            }
            case UV -> {
                DynamicTexture2D texToShow = getCurrentTexture();
                renderer.renderUVAll(panel.left, panel.top, panel.width, panel.height, meshes, active, uvSelection,
                        faceSelection, texToShow);
            }
            case TEXTURE -> {
                // The brush preview at the cursor appears only in Texture mode with the brush
                // active.
                boolean showPrev = (editorMode == EditorMode.TEXTURE) && (mode == Mode.BRUSH);
                DynamicTexture2D texToShow = getCurrentTexture();
                renderer.renderTexture(panel.left, panel.top, panel.width, panel.height, texToShow, mx, my, showPrev,
                        currentColor, Math.max(1, brushRadius));
            }
        }

        if (editorMode == EditorMode.TEXTURE) {
            PanelLayout panel2 = new PanelLayout(this.width, this.height);
            int sw = 12, sh = 12, pad = 4, cols = 8;
            // Must match PALETTE in content and order, because mouseClicked hit-tests clicks
            // against PALETTE using this same grid layout.
            int[] swatches = { 0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFFFF00FF,
                    0xFF00FFFF };
            int gridW = cols * (sw + pad) - pad;
            int sx0 = panel2.left + panel2.width - gridW - 6;
            int sy0 = 10;
            for (int i = 0; i < swatches.length; i++) {
                int cx = sx0 + (i % cols) * (sw + pad);
                int cy = sy0 + (i / cols) * (sh + pad);
                g.fill(cx, cy, cx + sw, cy + sh, swatches[i]);
                // Four fills draw a one-pixel border around each swatch: top, bottom, left and
                // right.
                g.fill(cx - 1, cy - 1, cx + sw + 1, cy, 0xFF000000);
                g.fill(cx - 1, cy + sh, cx + sw + 1, cy + sh + 1, 0xFF000000);
                g.fill(cx - 1, cy, cx, cy + sh, 0xFF000000);
                g.fill(cx + sw, cy, cx + sw + 1, cy + sh, 0xFF000000);
            }
            if (colorHexBox != null) {
                // Moved on every frame so it follows resizes. It is placed under the first swatch
                // row at y = 10 + 12 + 4 + 2 = 28, the same as init's top + 28.
                colorHexBox.setX(panel2.left + panel2.width - 90);
                colorHexBox.setY(sy0 + sh + pad + 2);
                // The box is left alone while focused so typing is not overwritten; otherwise it
                // shows the colour last picked by a swatch or the eyedropper.
                if (!colorHexBox.isFocused())
                    colorHexBox.setValue(toHex(currentColor));
            }
        }
        if (editorMode == EditorMode.STEVE && steveIntegration != null) {
            steveIntegration.render(g, width, height, partial);
        }
        // Replaces super.render so the widgets can be drawn with depth testing turned off.
        renderEditorWidgets(g, mx, my, partial);
    }

    /**
     * Depth testing is turned off first so the widgets draw over the panel whatever depth values
     * were written before. All renderables are then drawn in the order they were added.
     */
    private void renderEditorWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        RenderSystem.disableDepthTest();
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws a framed info box from two nested fills and shows the preview activity name and tick
     * as text. It returns early when Steve mode is off or no Steve data is loaded.
     */
    private void renderStevePreview(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        try {
            if (steveIntegration == null || !steveIntegration.isSteveMode()) {
                return;
            }

            SteveCustomizationData steve = steveIntegration.getCurrentSteve();
            if (steve == null)
                return;

            guiGraphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, 0xFF1F1F1F);
            guiGraphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF3F3F3F);

            guiGraphics.drawString(font, "Preview: " + steveIntegration.getPreviewAnimation().name(),
                    x + 4, y + 4, 0xFFFFFF);

            int tick = steveIntegration.getAnimationTick();
            guiGraphics.drawString(font, "Tick: " + tick, x + 4, y + 16, 0xAAAAAA);

            guiGraphics.drawString(font, "Preview buttons above", x + 4, y + height - 12, 0x888888);

        } catch (Exception e) {
            LOGGER.fine("Failed to render Steve preview: " + e.getMessage());
        }
    }

    /**
     * Returning false keeps a singleplayer world running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * NaN or infinite steps fall back to 0.1, and the value is clamped to ±1000. For example,
     * "1e9" gives 1000. Negative steps are allowed and reverse the direction of each button.
     */
    private float getStep() {
        float s = translateStep;
        if (Float.isNaN(s) || Float.isInfinite(s))
            s = 0.1f;
        if (s < -1000f)
            s = -1000f;
        else if (s > 1000f)
            s = 1000f;
        return s;
    }

    /**
     * Moves the whole active mesh, not just the selection, and does nothing when there is no
     * active mesh.
     */
    private void nudge(float dx, float dy, float dz) {
        if (active != null)
            active.translate(dx, dy, dz);
    }

    /**
     * Needs at least one mesh. The target screen receives the live mesh list and the current
     * texture, with this editor as its parent.
     */
    private void openRiggingTransferMenu() {
        try {
            LOGGER.info("🎬 Opening rigging transfer menu...");

            if (meshes.isEmpty()) {
                LOGGER.warning("No meshes to transfer to animator");
                return;
            }

            DynamicTexture2D currentTexture = getCurrentTexture();

            this.minecraft.setScreen(new RiggingTargetSelectionScreen(this, meshes, currentTexture));

        } catch (Exception e) {
            LOGGER.severe("Failed to open rigging transfer menu: " + e.getMessage());
        }
    }

    /**
     * Skips the target menu and lets RiggingTransferManager choose the target, using the same mesh
     * list and texture as the menu.
     */
    private void quickTransferToAnimator() {
        try {
            if (meshes.isEmpty()) {
                LOGGER.warning("No meshes to transfer");
                return;
            }

            DynamicTexture2D currentTexture = getCurrentTexture();
            RiggingTransferManager.quickTransfer(meshes, currentTexture, this);

        } catch (Exception e) {
            LOGGER.severe("Failed to quick transfer to animator: " + e.getMessage());
        }
    }

    /**
     * Shows one button per transfer target, stacked 35 pixels apart by ordinal, then a
     * quick-transfer button and a cancel button that returns to the editor. Both transfers pass
     * the editor as the parent, and RiggingTransferManager decides which screen shows next.
     */
    private static class RiggingTargetSelectionScreen extends Screen {
        private final Screen parent;
        private final List<Mesh> meshes;
        private final DynamicTexture2D texture;

        public RiggingTargetSelectionScreen(Screen parent, List<Mesh> meshes, DynamicTexture2D texture) {
            super(Component.literal("Select Animation Target"));
            this.parent = parent;
            this.meshes = meshes;
            this.texture = texture;
        }

        @Override
        protected void init() {
            int buttonWidth = 200;
            int buttonHeight = 30;
            int centerX = this.width / 2 - buttonWidth / 2;
            int startY = this.height / 2 - 80;

            // addRenderableOnly draws this title but does not add it as a child, so it receives no
            // clicks.
            addRenderableOnly(new VrrwButton(centerX, startY - 40, buttonWidth, 20,
                    Component.literal("🎬 Transfer Model to Animator"), b -> {
                    }, 0xFF6FE7FF));

            // For example, with three targets the buttons sit at startY, startY + 35 and startY +
            // 70, and the quick button at startY + 3*35 + 10.
            for (RiggingTransferManager.TransferTarget target : RiggingTransferManager.TransferTarget.values()) {
                addRenderableWidget(new VrrwButton(
                        centerX, startY + target.ordinal() * 35,
                        buttonWidth, buttonHeight,
                        Component.literal("📋 " + target.getDisplayName()),
                        b -> transferAndClose(target),
                        0xFF6FE7FF));
            }

            addRenderableWidget(new VrrwButton(
                    centerX,
                    startY + RiggingTransferManager.TransferTarget.values().length * 35 + 10,
                    buttonWidth, buttonHeight,
                    Component.literal("⚡ Quick Transfer (Auto-Detect)"),
                    b -> quickTransferAndClose(),
                    0xFF6FE7FF));

            addRenderableWidget(new VrrwButton(
                    centerX, this.height - 40,
                    buttonWidth, 20,
                    Component.literal("❌ Cancel"),
                    b -> this.minecraft.setScreen(parent),
                    0xFF6FE7FF));
        }

        private void transferAndClose(RiggingTransferManager.TransferTarget target) {
            RiggingTransferManager.transferToAnimator(meshes, texture, target, parent);
        }

        private void quickTransferAndClose() {
            RiggingTransferManager.quickTransfer(meshes, texture, parent);
        }

        @Override
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super.render(guiGraphics, mouseX, mouseY, partialTick);

            // "Default" appears when no texture was passed in.
            String info = "Meshes to transfer: " + meshes.size() +
                    " | Texture: " + (texture != null ? "Yes" : "Default");
            guiGraphics.drawCenteredString(font, info, this.width / 2, this.height - 60, 0xFFFFFFFF);
        }
    }

    /**
     * An inner class, so it reads the screen's meshes and active fields directly. Rows hold
     * indices rather than meshes, which is why every change to the list calls refreshFromMeshes.
     */
    class MeshList extends ObjectSelectionList<MeshList.Entry> {
        private final int rowH;

        public MeshList(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
            super(mc, width, bottom - top, top, itemHeight);
            this.rowH = itemHeight;
        }

        public int getRowWidth() {
            return 100;
        }

        /**
         * 10 + 100 + 6 puts the scrollbar at x = 116, just left of the panel at x = 120.
         */
        protected int getScrollbarPosition() {
            return getRowLeft() + getRowWidth() + 6;
        }

        @Override
        public int getRowLeft() {
            return 10;
        }

        protected int itemHeight() {
            return rowH;
        }

        public int getItemHeight() {
            return rowH;
        }

        /**
         * Rebuilds one row per mesh index and reselects the active mesh. Any error is swallowed so
         * that rendering continues.
         */
        public void refreshFromMeshes() {
            try {
                this.clearEntries();
                for (int i = 0; i < meshes.size(); i++)
                    this.addEntry(new Entry(i));
                selectActive();
            } catch (Throwable ignored) {
            }
        }

        /**
         * The bounds check guards against rows that are out of step with meshes between a change
         * and the next refresh.
         */
        public void selectActive() {
            try {
                // The widget has its own boolean "active" field; the editor's active mesh is meant here.
                int idx = meshes.indexOf(ModelEditorScreen.this.active);
                if (idx >= 0 && idx < this.children().size()) {
                    Entry e = this.children().get(idx);
                    this.setSelected(e);
                    this.ensureVisible(e);
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * The label is built on every render, so the vertex and face counts stay current without a
         * refresh.
         */
        class Entry extends ObjectSelectionList.Entry<Entry> {
            private final int index;

            Entry(int index) {
                this.index = index;
            }

            @Override
            public Component getNarration() {
                return Component.literal(label());
            }

            /**
             * For example, the first mesh with 8 vertices and 12 faces shows "Mesh 1 (8v, 12t)".
             * If the mesh cannot be read, only "Mesh 1" is shown.
             */
            private String label() {
                int n = index + 1;
                String name = "Mesh " + n;
                try {
                    Mesh m = meshes.get(index);
                    int v = (m != null && m.vertices != null) ? m.vertices.size() : 0;
                    int f = (m != null && m.faces != null) ? m.faces.size() : 0;
                    name += " (" + v + "v, " + f + "t)";
                } catch (Throwable ignored) {
                }
                return name;
            }

            @Override
            public void render(GuiGraphics gg, int idx, int top, int left, int rowWidth, int rowHeight, int mouseX,
                    int mouseY, boolean hovered, float partial) {
                int x = getRowLeft() + 2;
                // Treats the text as 9 pixels tall and centres it in the row; an 18-pixel row
                // gives an offset of 4.
                int y = top + (rowHeight - 9) / 2;
                // Compares by identity with the editor's active mesh, so the yellow highlight
                // follows active even where it differs from the widget's own selected row.
                boolean sel = ModelEditorScreen.this.active != null && index >= 0 && index < meshes.size()
                        && ModelEditorScreen.this.active == meshes.get(index);
                int col = sel ? 0xFFFFFF00 : (hovered ? 0xFFFFFFFF : 0xFFA0A0A0);
                gg.drawString(font, label(), x, y, col, false);
            }

            @Override
            public boolean mouseClicked(double mx, double my, int button) {
                // Makes this row's mesh active. Selections are cleared only when active actually
                // changes, so clicking the row that is already active keeps them.
                MeshList.this.setSelected(this);
                try {
                    Mesh prev = ModelEditorScreen.this.active;
                    if (index >= 0 && index < meshes.size())
                        ModelEditorScreen.this.active = meshes.get(index);
                    if (ModelEditorScreen.this.active != prev) {
                        try {
                            clearAllSelections();
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                }
                return true;
            }
        }
    }
}
