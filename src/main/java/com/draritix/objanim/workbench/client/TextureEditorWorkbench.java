/*
 * Runs an in-game texture editor as a single screen that switches between a main menu, a create
 * form, a paint editor, a mesh-apply page and a save page. Each mode has its own init method, and
 * switchState rebuilds the widgets for the new mode. In the paint editor, mouse input is moved
 * into canvas-relative coordinates and passed to DynamicTexture2D paint calls. After each change,
 * a full copy of the texture is pushed onto a bounded undo/redo list. A finished texture goes to
 * the parent through the callback or onto the target mesh, and saves are written under the config
 * directory in objanim/export.
 */
package com.draritix.objanim.workbench.client;

import com.draritix.objanim.workbench.client.texture.DynamicTexture2D;
import com.draritix.objanim.workbench.editor.Mesh;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/**
 * One texture and its file are kept across mode changes, so going from the paint editor to the
 * menu and back keeps the image and its history.
 */
public class TextureEditorWorkbench extends Screen {

    private static final Logger LOGGER = Logger.getLogger(TextureEditorWorkbench.class.getName());

    // States
    enum EditorState {
        /**
         * Each constant selects one init method in init; switchState is the only place the value
         * changes.
         */
        MAIN_MENU,
        CREATE_TEXTURE,
        PAINT_EDITOR,
        UV_APPLIER,
        SAVE_EXPORT
    }

    // Tools
    enum PaintTool {
        /**
         * cycleTool steps through these in declaration order and wraps from the last one back to
         * BRUSH, so the order here is the order the button shows them.
         */
        BRUSH,
        SPRAY,
        BUCKET_FILL,
        ERASER,
        EYEDROPPER,
        RESET
    }

    // Spray modes
    enum SprayMode {
        /**
         * doPaint turns these into DynamicTexture2D.SprayType with valueOf on the name, so each
         * name here must match a SprayType constant exactly or painting with spray throws
         * IllegalArgumentException.
         */
        DENSE,
        MEDIUM,
        LIGHT,
        RING,
        RANDOM
    }

    // ── Fields ──
    private EditorState state = EditorState.MAIN_MENU;
    /**
     * Screen shown again on Cancel, Apply and Export.
     */
    private final Screen parent;
    /**
     * May be null; every call site checks it first, so the editor still works without a callback.
     */
    private final Consumer<DynamicTexture2D> onTextureComplete;
    /**
     * Null when the two-argument constructor is used; the Apply to UV button is then hidden, and
     * the UV applier sends the user back to the menu.
     */
    private final Mesh targetMesh;

    /**
     * Stays null until a texture is created or loaded; the paint, UV and save modes all go back to
     * the main menu while it is null.
     */
    private DynamicTexture2D currentTexture = null;
    /**
     * Set on create before anything is written to disk; it supplies the default name in the save
     * box and the name shown on the menu.
     */
    private File currentFile = null;
    private PaintTool currentTool = PaintTool.BRUSH;
    private SprayMode sprayMode = SprayMode.MEDIUM;
    /**
     * Kept in 1..100 by both the scroll handler and updateBrushSize.
     */
    private int brushSize = 10;
    /**
     * ARGB, with alpha in the top byte; the default is opaque black.
     */
    private int currentColor = 0xFF000000;
    private boolean isDragging = false;

    // Widgets
    private EditBox brushSizeBox;
    private EditBox colorHexBox;
    private Button toolBtn;
    private Button sprayBtn;
    private Button saveBtn;
    private Button applyBtn;

    // Canvas area
    private int canvasX = 20;
    private int canvasY = 60;
    private int canvasW = 400;
    private int canvasH = 400;

    // History
    private final List<DynamicTexture2D> history = new ArrayList<>();
    private int historyIndex = -1;
    /**
     * Caps the list; pushHistory drops the oldest entry once the size goes past this.
     */
    private static final int MAX_HISTORY = 20;

    /**
     * Opens the editor with no target mesh, so the UV applier is not offered.
     */
    public TextureEditorWorkbench(Screen parent, Consumer<DynamicTexture2D> onTextureComplete) {
        this(parent, onTextureComplete, null);
    }

    public TextureEditorWorkbench(
            Screen parent,
            Consumer<DynamicTexture2D> onTextureComplete,
            Mesh targetMesh
    ) {
        super(Component.literal("Texture Editor Workbench"));
        this.parent = parent;
        this.onTextureComplete = onTextureComplete;
        this.targetMesh = targetMesh;
    }

    @Override
    protected void init() {
        // Called by the screen framework when the screen opens or resizes, and by switchState;
        // widgets from the previous mode are removed first so the modes never overlap.
        clearWidgets();
        switch (state) {
            case MAIN_MENU -> initMainMenu();
            case CREATE_TEXTURE -> initCreateTexture();
            case PAINT_EDITOR -> initPaintEditor();
            case UV_APPLIER -> initUVApplier();
            case SAVE_EXPORT -> initSaveExport();
        }
    }

    // ════════════ MAIN MENU ════════════

    private void initMainMenu() {
        int y = 40;
        int btnW = 200;
        int btnH = 30;
        // Centres the 200 px button column, e.g. a screen 480 wide gives x = 140, and buttons are
        // spaced 40 px apart from y = 40.
        int x = (width - btnW) / 2;

        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("➕ Create New Texture"),
                                b -> switchState(EditorState.CREATE_TEXTURE)
                        )
                        .bounds(x, y, btnW, btnH)
                        .build()
        );
        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("📂 Load Existing Texture"),
                                b -> openTexturePicker()
                        )
                        .bounds(x, y + 40, btnW, btnH)
                        .build()
        );

        // Edit needs an open texture, and Apply to UV needs both a texture and a mesh.
        if (currentTexture != null) {
            addRenderableWidget(
                    net.minecraft.client.gui.components.Button.builder(
                                    Component.literal("🎨 Edit Current Texture"),
                                    b -> switchState(EditorState.PAINT_EDITOR)
                            )
                            .bounds(x, y + 80, btnW, btnH)
                            .build()
            );
            if (targetMesh != null) {
                addRenderableWidget(
                        net.minecraft.client.gui.components.Button.builder(
                                        Component.literal("📐 Apply to UV"),
                                        b -> switchState(EditorState.UV_APPLIER)
                                )
                                .bounds(x, y + 120, btnW, btnH)
                                .build()
                );
            }
        }

        // Leaves without calling the callback, so nothing painted is handed back.
        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("❌ Cancel"),
                                b -> minecraft.setScreen(parent)
                        )
                        .bounds(x, height - 40, btnW, btnH)
                        .build()
        );
    }

    // ════════════ CREATE TEXTURE ════════════

    private void initCreateTexture() {
        int y = 40;
        int boxW = 150;

        // The three boxes are locals that the Create lambda captures, so their values are read
        // only when Create is clicked.
        EditBox nameBox = new EditBox(font, 20, y, boxW, 20, Component.literal("Filename"));
        nameBox.setMaxLength(128);
        addRenderableWidget(nameBox);

        EditBox widthBox = new EditBox(font, 20, y + 30, 70, 20, Component.literal("Width"));
        // Default size; doCreateTexture later clamps both values to 16..8192.
        widthBox.setValue("512");
        addRenderableWidget(widthBox);

        EditBox heightBox = new EditBox(font, 100, y + 30, 70, 20, Component.literal("Height"));
        heightBox.setValue("512");
        addRenderableWidget(heightBox);

        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("Create"),
                                b -> doCreateTexture(nameBox, widthBox, heightBox)
                        )
                        .bounds(20, y + 60, 80, 20)
                        .build()
        );

        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("Back"),
                                b -> switchState(EditorState.MAIN_MENU)
                        )
                        .bounds(110, y + 60, 80, 20)
                        .build()
        );
    }

    // ════════════ PAINT EDITOR ════════════

    private void initPaintEditor() {
        if (currentTexture == null) {
            switchState(EditorState.MAIN_MENU);
            return;
        }

        canvasX = 20;
        canvasY = 60;
        // The canvas takes the screen minus a 280 px strip on the right for the tools and 60 px
        // above and below; e.g. a 1280x720 screen gives a 1000x600 canvas with the tools starting
        // at x = 1040.
        canvasW = width - 280;
        canvasH = height - 120;

        int toolsX = canvasX + canvasW + 20;
        int toolsY = canvasY;

        // Kept in a field so cycleTool can change its label without rebuilding the widgets.
        toolBtn =
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("Tool: " + toolName()),
                                b -> cycleTool()
                        )
                        .bounds(toolsX, toolsY, 250, 20)
                        .build();
        addRenderableWidget(toolBtn);
        toolsY += 30;

        // The spray button is added only if SPRAY is current when the widgets are built; cycleTool
        // changes only the tool label, so the button appears at the next init.
        if (currentTool == PaintTool.SPRAY) {
            sprayBtn =
                    net.minecraft.client.gui.components.Button.builder(
                                    Component.literal("Spray: " + sprayMode),
                                    b -> cycleSprayMode()
                            )
                            .bounds(toolsX, toolsY, 250, 20)
                            .build();
            addRenderableWidget(sprayBtn);
            toolsY += 30;
        }

        brushSizeBox = new EditBox(font, toolsX, toolsY, 250, 20, Component.literal("Brush Size"));
        // Seeded from the field; updateBrushSize reads the box back before each stroke, so a typed
        // size takes effect on the next stroke.
        brushSizeBox.setValue(String.valueOf(brushSize));
        brushSizeBox.setMaxLength(3);
        addRenderableWidget(brushSizeBox);
        toolsY += 30;

        colorHexBox = new EditBox(font, toolsX, toolsY, 250, 20, Component.literal("Color (Hex)"));
        // Prints the ARGB value as eight uppercase hex digits, e.g. 0xFF000000 becomes FF000000,
        // which fits the 8-character limit.
        colorHexBox.setValue(String.format("%08X", currentColor));
        colorHexBox.setMaxLength(8);
        addRenderableWidget(colorHexBox);
        toolsY += 30;

        // Only focuses the hex box; the colour is typed there and read by updateColor on the next
        // stroke.
        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("Change Color"),
                                b -> openColorPicker()
                        )
                        .bounds(toolsX, toolsY, 250, 20)
                        .build()
        );
        toolsY += 30;

        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("↶ Undo"),
                                b -> undo()
                        )
                        .bounds(toolsX, toolsY, 120, 20)
                        .build()
        );
        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("↷ Redo"),
                                b -> redo()
                        )
                        .bounds(toolsX + 130, toolsY, 120, 20)
                        .build()
        );
        toolsY += 30;

        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("🔄 Clear All"),
                                b -> doClearTexture()
                        )
                        .bounds(toolsX, toolsY, 250, 20)
                        .build()
        );
        toolsY += 30;

        // Goes to the save page rather than writing at once, so the file name can be chosen first.
        saveBtn =
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("💾 Save"),
                                b -> switchState(EditorState.SAVE_EXPORT)
                        )
                        .bounds(toolsX, toolsY, 120, 20)
                        .build();
        addRenderableWidget(saveBtn);

        // Hands the texture to the callback and closes the editor without saving a file.
        applyBtn =
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("✔ Apply"),
                                b -> doApplyTexture()
                        )
                        .bounds(toolsX + 130, toolsY, 120, 20)
                        .build();
        addRenderableWidget(applyBtn);
        toolsY += 30;

        // Returns to the menu with the texture and history kept, so Edit Current Texture resumes
        // where the user left off.
        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("Back"),
                                b -> switchState(EditorState.MAIN_MENU)
                        )
                        .bounds(toolsX, height - 40, 250, 20)
                        .build()
        );
    }

// ════════════ UV APPLIER ════════════

    private void initUVApplier() {
        // Both a mesh and a texture are needed, because both apply actions call
        // targetMesh.setTexture with currentTexture.
        if (targetMesh == null || currentTexture == null) {
            switchState(EditorState.MAIN_MENU);
            return;
        }

        int y = 40;
        int boxW = 300;
        int x = (width - boxW) / 2;

        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("Apply to All Faces"),
                                b -> doApplyToAllFaces()
                        )
                        .bounds(x, y, boxW, 30)
                        .build()
        );

        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("Apply to Selected Faces"),
                                b -> doApplyToSelectedFaces()
                        )
                        .bounds(x, y + 40, boxW, 30)
                        .build()
        );

        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("Back"),
                                b -> switchState(EditorState.PAINT_EDITOR)
                        )
                        .bounds(x, height - 40, boxW, 30)
                        .build()
        );
    }

    // ════════════ SAVE / EXPORT ════════════

    private void initSaveExport() {
        if (currentTexture == null) {
            switchState(EditorState.MAIN_MENU);
            return;
        }

        int y = 40;
        int boxW = 300;
        int x = (width - boxW) / 2;

        EditBox nameBox = new EditBox(font, x, y, boxW, 20, Component.literal("Filename"));
        // Offers the last created, loaded or saved file name, or texture.png if there is none.
        nameBox.setValue(currentFile != null ? currentFile.getName() : "texture.png");
        nameBox.setMaxLength(128);
        addRenderableWidget(nameBox);

        // Reads the box at click time; doSaveTexture adds .png if it is missing.
        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("💾 Save to Disk"),
                                b -> doSaveTexture(nameBox.getValue())
                        )
                        .bounds(x, y + 40, boxW, 30)
                        .build()
        );

        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("📤 Export to Model"),
                                b -> doExportTexture()
                        )
                        .bounds(x, y + 80, boxW, 30)
                        .build()
        );

        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("Back"),
                                b -> switchState(EditorState.PAINT_EDITOR)
                        )
                        .bounds(x, height - 40, boxW, 30)
                        .build()
        );
    }

    // ════════════ INPUT HANDLING ════════════

    @Override
    public boolean mouseScrolled(
            double mx,
            double my,
            double scrollX,
            double scrollY
    ) {
        if (state == EditorState.PAINT_EDITOR) {
            // Each scroll notch changes the size by 2 and clamps it to 1..100; e.g. 10 with
            // scrollY 1.0 gives 12, and 100 with scrollY 1.0 stays 100. The int cast truncates
            // fractional scroll amounts.
            brushSize = Math.max(
                    1,
                    Math.min(100, (int) (brushSize + scrollY * 2))
            );
            // Keeps the box in step with the field; otherwise the next stroke's updateBrushSize
            // would read the old box value and undo the scroll change.
            if (brushSizeBox != null) {
                brushSizeBox.setValue(String.valueOf(brushSize));
            }
            // In the paint editor the scroll is consumed here, so it never reaches the widgets.
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(
            double mx,
            double my,
            int button,
            double dragX,
            double dragY
    ) {
        // Left drag paints on every drag event, and each call pushes its own history snapshot, so
        // one long drag can fill most of the 20 undo slots.
        if (state == EditorState.PAINT_EDITOR && isMouseInCanvas(mx, my)) {
            if (button == 0) {
                doPaint((int) mx, (int) my);
                isDragging = true;
                return true;
            } else if (button == 1) {
                // Right drag samples a colour continuously and copies it into the hex box.
                currentColor = currentTexture.getPixelAt(
                        (int) mx,
                        (int) my,
                        canvasX,
                        canvasY,
                        canvasW,
                        canvasH
                );
                updateColorHex();
                return true;
            }
        }
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only presses inside the canvas are handled here; presses elsewhere go to the widgets
        // through super.
        if (state == EditorState.PAINT_EDITOR && isMouseInCanvas(mx, my)) {
            if (button == 0) {
                doPaint((int) mx, (int) my);
                isDragging = true;
                return true;
            } else if (button == 1) {
                currentColor = currentTexture.getPixelAt(
                        (int) mx,
                        (int) my,
                        canvasX,
                        canvasY,
                        canvasW,
                        canvasH
                );
                updateColorHex();
                return true;
            } else if (button == 2) {
                // The middle button only selects the eyedropper; the sample is taken on the next
                // left press through doPaint.
                currentTool = PaintTool.EYEDROPPER;
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Cleared on every release, whichever button and wherever it happens.
        isDragging = false;
        return super.mouseReleased(mx, my, button);
    }

    /**
     * Takes screen coordinates and refreshes size and colour from the two text boxes first, so
     * typed edits apply to this stroke. It then passes the offset into the canvas, together with
     * the canvas size, to the texture call for the current tool.
     */
    private void doPaint(int mx, int my) {
        if (currentTexture == null) return;

        updateBrushSize();
        updateColor();

        switch (currentTool) {
            case BRUSH -> {
                currentTexture.paintAtImage(
                        mx - canvasX,
                        my - canvasY,
                        canvasW,
                        canvasH,
                        brushSize,
                        currentColor
                );
            }
            case SPRAY -> {
                // Maps the local spray mode onto the texture's spray type by constant name.
                DynamicTexture2D.SprayType type = DynamicTexture2D.SprayType.valueOf(sprayMode.name());
                currentTexture.paintSprayAtImage(
                        mx - canvasX,
                        my - canvasY,
                        canvasW,
                        canvasH,
                        brushSize,
                        currentColor,
                        type
                );
            }
            case BUCKET_FILL -> {
                currentTexture.bucketFillAtImage(
                        mx - canvasX,
                        my - canvasY,
                        canvasW,
                        canvasH,
                        currentColor
                );
            }
            case ERASER -> {
                // The eraser is the brush painting a fully transparent zero colour.
                currentTexture.paintAtImage(
                        mx - canvasX,
                        my - canvasY,
                        canvasW,
                        canvasH,
                        brushSize,
                        0x00000000
                );
            }
            case EYEDROPPER -> {
                // Unlike the other tools, this writes the sampled value back to currentColor and
                // refreshes the hex box.
                currentColor = currentTexture.getPixelAt(
                        mx - canvasX,
                        my - canvasY,
                        0,
                        0,
                        canvasW,
                        canvasH
                );
                updateColorHex();
            }
            // RESET lands here and changes no pixels, though a snapshot is still pushed below.
            default -> {}
        }

        // The snapshot is taken after the pixels change, so each entry holds the image after its
        // stroke and undo returns to the image as it was before this stroke.
        pushHistory();
    }

    /**
     * Half-open bounds, so the right and bottom edges are outside; e.g. with canvasX 20 and
     * canvasW 400, x must be at least 20 and below 420.
     */
    private boolean isMouseInCanvas(double mx, double my) {
        return (
                mx >= canvasX &&
                        mx < canvasX + canvasW &&
                        my >= canvasY &&
                        my < canvasY + canvasH
        );
    }

    // ════════════ TOOL MANAGEMENT ════════════

    private void cycleTool() {
        PaintTool[] tools = PaintTool.values();
        int idx = currentTool.ordinal();
        // Wraps with modulo; e.g. RESET has ordinal 5 of 6, so (5 + 1) % 6 = 0 selects BRUSH.
        currentTool = tools[(idx + 1) % tools.length];
        if (toolBtn != null) {
            toolBtn.setMessage(Component.literal("Tool: " + toolName()));
        }
    }

    private void cycleSprayMode() {
        SprayMode[] modes = SprayMode.values();
        int idx = sprayMode.ordinal();
        // Same wrap as the tools; RANDOM, the last of five, goes back to DENSE.
        sprayMode = modes[(idx + 1) % modes.length];
        if (sprayBtn != null) {
            sprayBtn.setMessage(Component.literal("Spray: " + sprayMode));
        }
    }

    private String toolName() {
        // The switch expression has no default, so each new PaintTool constant needs a case here
        // or the class will not compile.
        return switch (currentTool) {
            case BRUSH -> "Brush";
            case SPRAY -> "Spray";
            case BUCKET_FILL -> "Bucket";
            case ERASER -> "Eraser";
            case EYEDROPPER -> "Eyedropper";
            case RESET -> "Reset";
        };
    }

    /**
     * Clamps the typed size, e.g. "250" becomes 100 and "0" becomes 1; text that does not parse
     * leaves brushSize unchanged.
     */
    private void updateBrushSize() {
        try {
            if (brushSizeBox != null) {
                brushSize = Math.max(
                        1,
                        Math.min(100, Integer.parseInt(brushSizeBox.getValue()))
                );
            }
        } catch (NumberFormatException e) {
            // Ignore
        }
    }

    private void updateColor() {
        try {
            if (colorHexBox != null) {
                // Strips every non-hex character, so "#FF00AA" becomes FF00AA; lengths other than
                // 6 or 8 leave the colour unchanged.
                String hex = colorHexBox.getValue().replaceAll("[^0-9A-Fa-f]", "");
                if (hex.length() == 8) {
                    // Long.parseLong is used because values such as FF000000 exceed
                    // Integer.MAX_VALUE; the cast keeps the low 32 bits as the ARGB int.
                    currentColor = (int) Long.parseLong(hex, 16);
                } else if (hex.length() == 6) {
                    // Six digits are taken as RGB and made opaque, e.g. 00FF00 becomes 0xFF00FF00.
                    currentColor = (int) Long.parseLong(hex, 16) | 0xFF000000;
                }
            }
        } catch (NumberFormatException e) {
            // Ignore
        }
    }

    /**
     * Used after sampling so the box shows the picked colour; otherwise the next stroke would read
     * the old box text back through updateColor.
     */
    private void updateColorHex() {
        if (colorHexBox != null) {
            colorHexBox.setValue(String.format("%08X", currentColor));
        }
    }

    private void doClearTexture() {
        if (currentTexture != null) {
            // Clearing fills opaque white, the same as a new texture, and the snapshot pushed
            // after it makes it undoable.
            currentTexture.clear(0xFFFFFFFF);
            // Pushed after the clear, so undo returns to the image before it.
            pushHistory();
        }
    }

    private void openColorPicker() {
        if (colorHexBox != null) {
            colorHexBox.setFocused(true);
        }
    }

    // ════════════ CREATE TEXTURE ════════════

    private void doCreateTexture(EditBox nameBox, EditBox widthBox, EditBox heightBox) {
        // A width or height that is not a number ends here, and the previous texture, file and
        // history stay as they were.
        try {
            String name = nameBox.getValue().trim();
            // An empty name cancels creation quietly, leaving the user on the form.
            if (name.isEmpty()) return;

            int w = Integer.parseInt(widthBox.getValue());
            int h = Integer.parseInt(heightBox.getValue());
            // Clamps each side, e.g. 10 becomes 16 and 10000 becomes 8192.
            w = Math.max(16, Math.min(8192, w));
            h = Math.max(16, Math.min(8192, h));

            currentTexture = new DynamicTexture2D(w, h);
            currentTexture.clear(0xFFFFFFFF);
            currentFile = null;

            // Any failure while building the path is swallowed and leaves currentFile null, so the
            // save page then proposes texture.png.
            try {
                File dir = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("export").toFile();
                dir.mkdirs();
                if (!name.endsWith(".png")) name += ".png";
                currentFile = new File(dir, name);
            } catch (Throwable ignored) {}

            // A new texture starts a fresh history holding only its blank state, and undo stops at
            // index 0, so that state cannot be undone past.
            clearHistory();
            pushHistory();
            switchState(EditorState.PAINT_EDITOR);
        } catch (NumberFormatException e) {
            // Invalid numbers
        }
    }

    // ════════════ LOAD TEXTURE ════════════

    private void openTexturePicker() {
        // No client is attached before the screen is opened, so there is nothing to switch to.
        if (minecraft == null) return;
        minecraft.setScreen(
                new TexturePickerScreen(
                        this,
                        file -> {
                            try {
                                // The texture is only assigned after loadFromFile returns, so a
                                // failed load keeps the previous texture, file and history.
                                DynamicTexture2D loaded = new DynamicTexture2D(512, 512);
                                loaded.loadFromFile(file);
                                currentTexture = loaded;
                                currentFile = file;
                                clearHistory();
                                pushHistory();
                                switchState(EditorState.PAINT_EDITOR);
                            } catch (IOException e) {
                                // A failed load is logged and the picker callback returns with the
                                // editor state unchanged.
                                LOGGER.warning("Failed to load texture: " + e.getMessage());
                            }
                        }
                )
        );
    }

    // ════════════ APPLY / UV ════════════

    private void doApplyTexture() {
        if (onTextureComplete != null && currentTexture != null) {
            onTextureComplete.accept(currentTexture);
        }
        // The screen closes whether or not a callback or texture was present.
        minecraft.setScreen(parent);
    }

    /**
     * On success this returns to the paint editor; if setTexture throws, the error is logged and
     * the UV page stays open.
     */
    private void doApplyToAllFaces() {
        if (targetMesh == null || currentTexture == null) return;

        try {
            // Apply texture to all faces
            targetMesh.setTexture(currentTexture);
            LOGGER.info("Applied texture to all faces of mesh");
            switchState(EditorState.PAINT_EDITOR);
        } catch (Exception e) {
            LOGGER.warning("Failed to apply texture to all faces: " + e.getMessage());
        }
    }

    private void doApplyToSelectedFaces() {
        if (targetMesh == null || currentTexture == null) return;

        try {
            // Sets the texture on the whole mesh
            targetMesh.setTexture(currentTexture);
            LOGGER.info("Applied texture to selected faces");
            switchState(EditorState.PAINT_EDITOR);
        } catch (Exception e) {
            LOGGER.warning("Failed to apply texture to selected faces: " + e.getMessage());
        }
    }

    // ════════════ SAVE / EXPORT ════════════

    private void doSaveTexture(String name) {
        // The file is always placed in the export directory, and the directory is created if
        // needed. On success currentFile takes the new file, so later saves and the menu show this
        // name, and the editor returns to painting. On IOException the save page stays open.
        if (currentTexture == null) return;

        try {
            if (!name.endsWith(".png")) name += ".png";
            File dir = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("export").toFile();
            dir.mkdirs();
            File out = new File(dir, name);
            currentTexture.saveToFile(out);
            currentFile = out;
            LOGGER.info("Texture saved to: " + out.getAbsolutePath());
            switchState(EditorState.PAINT_EDITOR);
        } catch (IOException e) {
            LOGGER.warning("Failed to save: " + e.getMessage());
        }
    }

    private void doExportTexture() {
        if (currentTexture == null) return;

        try {
            // doSaveTexture catches its own IOException, so a failed save is only logged and the
            // callback and screen change still run.
            doSaveTexture(currentFile != null ? currentFile.getName() : "texture.png");
            if (onTextureComplete != null) {
                onTextureComplete.accept(currentTexture);
            }
            minecraft.setScreen(parent);
        } catch (Exception e) {
            LOGGER.warning("Export failed: " + e.getMessage());
        }
    }

    // ════════════ UTILITIES ════════════

    private void switchState(EditorState newState) {
        // The state is set before init runs because init dispatches on it; a guard that calls
        // switchState from inside init simply re-enters init, which clears the widgets again.
        state = newState;
        init();
    }

    // History
    private void pushHistory() {
        if (currentTexture == null) return;

        // Moves to the next slot and drops any redo entries past it; e.g. with 5 entries and the
        // index at 2 after two undos, the push moves to 3, removes entries 3 and 4, and adds the
        // copy at 3.
        historyIndex++;
        if (historyIndex < history.size()) {
            history.subList(historyIndex, history.size()).clear();
        }

        // Create a copy of the texture
        try {
            DynamicTexture2D copy = new DynamicTexture2D(
                    currentTexture.getWidth(),
                    currentTexture.getHeight()
            );
            currentTexture.copyTo(copy);
            history.add(copy);

            // On the 21st entry the oldest one is removed and the index is lowered by one, so it
            // still points at the newest copy.
            if (history.size() > MAX_HISTORY) {
                history.remove(0);
                historyIndex--;
            }
        } catch (Exception e) {
            // Ignore copy errors
        }
    }

    private void undo() {
        // Stops at 0, so the entry made at create or load always stays.
        if (historyIndex > 0) {
            historyIndex--;
            restoreHistory();
        }
    }

    private void restoreHistory() {
        // The entry is copied into the texture being edited, so painting never changes a snapshot.
        history.get(historyIndex).copyTo(currentTexture);
    }

    private void redo() {
        // Only possible while entries past the index remain; any new push removes them.
        if (historyIndex < history.size() - 1) {
            historyIndex++;
            restoreHistory();
        }
    }

    private void clearHistory() {
        // Resetting to -1 means the next push fills slot 0.
        history.clear();
        historyIndex = -1;
    }

    // ════════════ RENDERING ════════════

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Drawn first so everything else sits on top of it.
        renderBackground(g, mx, my, partial);

        // The canvas, status text and cursor are drawn before the widgets so the widgets appear
        // on top of them.
        if (state == EditorState.PAINT_EDITOR && currentTexture != null) {
            // Draw canvas background
            g.fill(
                    canvasX - 2,
                    canvasY - 2,
                    canvasX + canvasW + 2,
                    canvasY + canvasH + 2,
                    0xFF333333
            );

            // Draw texture
            currentTexture.draw(g, canvasX, canvasY, canvasW, canvasH);

            // Draw tool preview
            g.drawString(font, "Tool: " + toolName() + " | Size: " + brushSize, canvasX, canvasY - 15, 0xFFFFFF, false);
            // The colour label is drawn in the current colour itself, so it also serves as a
            // swatch.
            g.drawString(font, "Color: " + String.format("%08X", currentColor), canvasX, canvasY - 25, currentColor, false);

            // Draw cursor
            if (isMouseInCanvas(mx, my)) {
                // Draws a 20 px yellow crosshair centred on the mouse while it is over the canvas.
                g.fill(mx - 1, my - 10, mx + 1, my + 10, 0xFFFFFF00);
                g.fill(mx - 10, my - 1, mx + 10, my + 1, 0xFFFFFF00);
            }
        }

        // The widgets are drawn here by walking the renderables list directly, between the canvas
        // and the title.
        for (net.minecraft.client.gui.components.Renderable r : this.renderables) r.render(g, mx, my, partial);

        // Title
        if (state == EditorState.MAIN_MENU) {
            // Drawn after the widgets so the title sits over the widgets.
            g.drawString(font, "Texture Editor Workbench", 10, 15, 0xFFFFFF, true);
            if (currentTexture != null) {
                // Shows the open file name, or Untitled when no file path could be made.
                g.drawString(font, "Current: " + (currentFile != null ? currentFile.getName() : "Untitled"), 10, 25, 0x88FF88, false);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the editor instead of pausing it.
        return false;
    }
}
