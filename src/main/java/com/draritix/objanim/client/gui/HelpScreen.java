/*
 * Builds and draws an in-game help screen: a left sidebar of collapsible chapters, each holding
 * subchapters, and a right pane that prints the selected subchapter's prepared text lines. The
 * constructor fills the chapter list once from the content builder methods and preselects the
 * first chapter and its first subchapter, and init adds the close widget and sizes the sidebar
 * scroll range from the screen height. Each frame, render draws the header, sidebar, content pane
 * and then the registered widgets, and the content pass also recomputes the content scroll limit
 * from the laid-out line heights. Mouse clicks walk the same row layout as the sidebar drawing to
 * find the chapter or subchapter under the cursor. Wheel input moves one of two scroll offsets,
 * chosen by which side of the sidebar edge the cursor is on, and closing returns to the screen
 * that opened this one.
 */
package com.draritix.objanim.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen subclass that keeps all navigation, scroll and selection state in plain fields. The
 * chapter tree is built once in the constructor and never rebuilt. Apart from each chapter's
 * expanded flag and the selection and scroll fields that input handlers change, init and render
 * only read it.
 */
public class HelpScreen extends Screen {

    /**
     * Screen shown again by onClose. It is stored exactly as passed to the constructor, with no
     * check, and handed straight to setScreen.
     */
    private final Screen parentScreen;

    // Layout
    private static final int SIDEBAR_WIDTH = 200;
    /**
     * Height of the top band. The sidebar, content pane and every click and scroll calculation
     * start below this offset, so the header fill in renderHeader and the row origin in
     * mouseClicked must use the same value.
     */
    private static final int HEADER_HEIGHT = 40;
    /**
     * Vertical step of one chapter row. Rows are filled 2 pixels shorter (22 pixels) to leave a
     * visible gap, but mouseClicked tests the full 24, so a click in the gap still selects the row
     * above it.
     */
    private static final int CHAPTER_HEIGHT = 24;
    /**
     * Vertical step of one subchapter row. Like chapter rows, it is filled 2 pixels short (18
     * pixels) but hit-tested over the full 20.
     */
    private static final int SUBCHAPTER_HEIGHT = 20;
    /**
     * Shared margin. It offsets the first sidebar row below the header and places the content pane
     * 10 pixels right of the sidebar, below the header and inside the window's right and bottom
     * edges. The pane's text then sits a further 10 pixels inside the pane.
     */
    private static final int PADDING = 10;
    /**
     * Pixels moved per wheel notch. mouseScrolled multiplies the wheel delta by this and truncates
     * to int, so a delta of 1.0 moves 20 pixels and a delta of 0.5 moves 10.
     */
    private static final int SCROLL_SPEED = 20;

    // Colors
    private static final int COLOR_SIDEBAR_BG = 0xE0202030;
    /**
     * Colour constants are 0xAARRGGBB ints, the format GuiGraphics.fill and drawString take. The
     * leading byte is alpha, so any value below 0xFF there, like this one, blends over whatever
     * was painted before it.
     */
    private static final int COLOR_CONTENT_BG = 0xD0181820;
    /**
     * Alpha 0xFF makes the header band fully opaque. It is drawn before the sidebar and content
     * pane.
     */
    private static final int COLOR_HEADER_BG = 0xFF303050;
    /**
     * Chapter row backgrounds. renderChapter chooses selected first, then hovered, then plain, so
     * the selected row keeps its colour even while the cursor is over it.
     */
    private static final int COLOR_CHAPTER_BG = 0x80404060;
    private static final int COLOR_CHAPTER_HOVER = 0xA0505080;
    private static final int COLOR_CHAPTER_SELECTED = 0xFF6060A0;
    /**
     * Subchapter row backgrounds, chosen with the same selected-then-hovered-then-plain priority
     * as chapter rows.
     */
    private static final int COLOR_SUBCHAPTER_BG = 0x60353550;
    private static final int COLOR_SUBCHAPTER_HOVER = 0x80454570;
    private static final int COLOR_SUBCHAPTER_SELECTED = 0xC05050A0;
    /**
     * Used for the header title, the subchapter title at the top of the pane, the chapter name in
     * the overview fallback, and content lines flagged as header but not as highlight.
     */
    private static final int COLOR_TEXT_TITLE = 0xFFFFD700;
    private static final int COLOR_TEXT_CHAPTER = 0xFFFFFFFF;
    /**
     * Colour of subchapter names that are not selected. The selected one switches to
     * COLOR_TEXT_HIGHLIGHT instead.
     */
    private static final int COLOR_TEXT_SUBCHAPTER = 0xFFCCCCCC;
    private static final int COLOR_TEXT_CONTENT = 0xFFE0E0E0;
    /**
     * Colour of the selected subchapter's name and of every content line with the highlight flag.
     * Highlight takes precedence over the header colour.
     */
    private static final int COLOR_TEXT_HIGHLIGHT = 0xFF80FFFF;
    /**
     * Used for the header underline, chapter icon markers, bullet asterisks and the underline
     * beneath the page title.
     */
    private static final int COLOR_ACCENT = 0xFF7070FF;
    /**
     * Used for the sidebar's right edge, the content pane frame and the small tick in front of
     * each subchapter row.
     */
    private static final int COLOR_BORDER = 0xFF505070;

    // Navigation structure
    private final List<Chapter> chapters = new ArrayList<>();
    /**
     * Chapter drawn as selected. It is set at construction to the first chapter and changed only
     * by clicks in mouseClicked. Drawing compares by identity (==), so two chapters with equal
     * names still highlight separately.
     */
    private Chapter selectedChapter = null;
    /**
     * Subchapter whose lines the content pane prints; null sends renderContent to the chapter
     * overview branch. A chapter click resets it to that chapter's first subchapter, or to null
     * when the chapter has none.
     */
    private SubChapter selectedSubChapter = null;

    // Scroll state
    private int sidebarScrollOffset = 0;
    /**
     * Pixels by which the page title and content lines are shifted upward. It is reset to 0
     * whenever the selection changes, so a newly chosen page starts at its top.
     */
    private int contentScrollOffset = 0;
    /**
     * Upper bound for sidebarScrollOffset, computed in calculateMaxScroll from the expanded rows
     * and the screen height. A value of 0 means every row fits, and it also suppresses the
     * scrollbar.
     */
    private int maxSidebarScroll = 0;
    /**
     * Upper bound for contentScrollOffset. calculateMaxScroll sets it to a placeholder, and
     * renderContentText overwrites it every frame from the real line layout. Between a chapter
     * click and the next frame, a wheel scroll is therefore clamped against the placeholder.
     */
    private int maxContentScroll = 0;

    // Buttons
    private Button closeButton;

    /**
     * Builds the chapter tree here rather than in init, so it exists once per screen instance.
     * Minecraft calls init again on every resize, so selection, expanded flags and scroll offsets
     * persist across a resize.
     */
    public HelpScreen(Screen parent) {
        // Sets the title that Screen itself holds. The visible header text comes from a separate
        // literal in renderHeader, so changing one does not change the other.
        super(Component.literal("OBJAnim Hilfe & Dokumentation"));
        this.parentScreen = parent;
        initializeChapters();
    }

    /**
     * Appends the chapters in sidebar order, each filled with subchapters whose text comes from
     * the content builders below. List order is display order for both renderSidebar and
     * mouseClicked. Icon keys are only looked up by getIconForChapter, and keys without a case
     * there, such as those given to the sound and troubleshooting chapters, show its default
     * marker.
     */
    private void initializeChapters() {
        // === ERSTE SCHRITTE ===
        Chapter gettingStarted = new Chapter("Erste Schritte", "rocket");
        // Each content builder runs once here, and its returned list is stored by reference in the
        // SubChapter. Nothing in this class modifies those lists afterwards.
        gettingStarted.addSubChapter(new SubChapter("Was ist OBJAnim?", getWhatIsObjAnimContent()));
        gettingStarted.addSubChapter(new SubChapter("Installation", getInstallationContent()));
        gettingStarted.addSubChapter(new SubChapter("Schnellstart", getQuickStartContent()));
        chapters.add(gettingStarted);

        // === ANIMATIONEN ===
        Chapter animations = new Chapter("Animationen", "play");
        animations.addSubChapter(new SubChapter("Keyframe Part Animator", getKeyframeAnimatorContent()));
        animations.addSubChapter(new SubChapter("Bone Animator", getBoneAnimatorContent()));
        animations.addSubChapter(new SubChapter("Animation Sets", getAnimationSetsContent()));
        animations.addSubChapter(new SubChapter("Sound Integration", getSoundIntegrationContent()));
        chapters.add(animations);

        // === MODELS ===
        Chapter models = new Chapter("Model Editor", "cube");
        models.addSubChapter(new SubChapter("OBJ Import", getObjImportContent()));
        models.addSubChapter(new SubChapter("Part-Bearbeitung", getPartEditingContent()));
        models.addSubChapter(new SubChapter("UV Mapping", getUvMappingContent()));
        chapters.add(models);

        // === TEXTURES ===
        Chapter textures = new Chapter("Textur-Zuweisung", "image");
        textures.addSubChapter(new SubChapter("Texture Override", getTextureOverrideContent()));
        textures.addSubChapter(new SubChapter("MTL Mapping", getMtlMappingContent()));
        textures.addSubChapter(new SubChapter("PBR Materialien", getPbrContent()));
        chapters.add(textures);

        // === MOD ERSTELLUNG ===
        Chapter modCreation = new Chapter("Mod-Erstellung", "wrench");
        modCreation.addSubChapter(new SubChapter("Workflow Uebersicht", getWorkflowContent()));
        modCreation.addSubChapter(new SubChapter("Konfigurationsdateien", getConfigFilesContent()));
        modCreation.addSubChapter(new SubChapter("Export & Teilen", getExportContent()));
        chapters.add(modCreation);

        // === AUSTAUSCHBARE ELEMENTE ===
        Chapter replaceable = new Chapter("Austauschbare Elemente", "swap");
        replaceable.addSubChapter(new SubChapter("Entities", getEntitiesContent()));
        replaceable.addSubChapter(new SubChapter("Blocks", getBlocksContent()));
        replaceable.addSubChapter(new SubChapter("Items", getItemsContent()));
        replaceable.addSubChapter(new SubChapter("Steve / Player", getSteveContent()));
        chapters.add(replaceable);

        // === BEHAVIOR ===
        Chapter behaviors = new Chapter("Verhaltensweisen", "brain");
        behaviors.addSubChapter(new SubChapter("Behavior System", getBehaviorSystemContent()));
        behaviors.addSubChapter(new SubChapter("Custom Activities", getCustomActivitiesContent()));
        chapters.add(behaviors);

        // === WERKZEUGE ===
        Chapter tools = new Chapter("Werkzeuge & Sculpting", "pickaxe");
        tools.addSubChapter(new SubChapter("Uebersicht", getToolsOverviewContent()));
        tools.addSubChapter(new SubChapter("Spitzhacke - Block Sculpting", getPickaxeSculptContent()));
        tools.addSubChapter(new SubChapter("Schaufel - Terrain Formen", getShovelSculptContent()));
        tools.addSubChapter(new SubChapter("Axt - Baeume Faellen", getAxeChopContent()));
        chapters.add(tools);

        // === TERRAIN ===
        Chapter terrain = new Chapter("Gelaende-Glaettung", "terrain");
        terrain.addSubChapter(new SubChapter("Was ist Surface Nets?", getSurfaceNetsIntroContent()));
        terrain.addSubChapter(new SubChapter("Modi erklaert", getSurfaceNetsModesContent()));
        terrain.addSubChapter(new SubChapter("Kompatible Bloecke", getSurfaceNetsBlocksContent()));
        chapters.add(terrain);

        // === STEUERUNG ===
        Chapter controls = new Chapter("Steuerung", "keyboard");
        controls.addSubChapter(new SubChapter("Tastenbelegung", getKeyBindingsContent()));
        controls.addSubChapter(new SubChapter("Maus-Steuerung", getMouseControlsContent()));
        controls.addSubChapter(new SubChapter("Editor Navigation", getEditorNavigationContent()));
        chapters.add(controls);

        // === TIPPS & TRICKS ===
        Chapter tips = new Chapter("Tipps & Tricks", "star");
        tips.addSubChapter(new SubChapter("Haeufige Fehler", getCommonMistakesContent()));
        tips.addSubChapter(new SubChapter("Performance Tipps", getPerformanceTipsContent()));
        tips.addSubChapter(new SubChapter("Profi-Tipps", getProTipsContent()));
        chapters.add(tips);

        // === SOUND SYSTEM ===
        Chapter sounds = new Chapter("Sound System", "music");
        sounds.addSubChapter(new SubChapter("Grundlagen", getSoundBasicsContent()));
        sounds.addSubChapter(new SubChapter("Custom Sounds hinzufuegen", getCustomSoundsContent()));
        sounds.addSubChapter(new SubChapter("Sound-Trigger", getSoundTriggersContent()));
        sounds.addSubChapter(new SubChapter("Audio Formate", getAudioFormatsContent()));
        chapters.add(sounds);

        // === TROUBLESHOOTING ===
        Chapter troubleshooting = new Chapter("Fehlerbehebung", "warning");
        troubleshooting.addSubChapter(new SubChapter("Haeufige Probleme", getTroubleshootingCommonContent()));
        troubleshooting.addSubChapter(new SubChapter("Crash-Analyse", getCrashAnalysisContent()));
        troubleshooting.addSubChapter(new SubChapter("Log-Dateien", getLogFilesContent()));
        troubleshooting.addSubChapter(new SubChapter("FAQ", getFaqContent()));
        chapters.add(troubleshooting);

        // === FORTGESCHRITTEN ===
        Chapter advanced = new Chapter("Fortgeschritten", "rocket");
        // This chapter reuses the icon key of the first chapter, so both rows show the same
        // marker.
        advanced.addSubChapter(new SubChapter("Komplexe Animationen", getComplexAnimationsContent()));
        advanced.addSubChapter(new SubChapter("Multi-Part Modelle", getMultiPartModelsContent()));
        advanced.addSubChapter(new SubChapter("Echtzeit-Manipulation", getRealtimeManipContent()));
        advanced.addSubChapter(new SubChapter("API fuer Entwickler", getApiContent()));
        chapters.add(advanced);

        // Select first chapter
        if (!chapters.isEmpty()) {
            // Preselects the first chapter but leaves its isExpanded false. On first open, the
            // pane therefore shows that chapter's first subchapter while the sidebar lists only
            // collapsed chapter rows.
            selectedChapter = chapters.get(0);
            // This guard leaves selectedSubChapter null for a chapter without subchapters, which
            // makes renderContent fall back to the chapter overview.
            if (!selectedChapter.subChapters.isEmpty()) {
                selectedSubChapter = selectedChapter.subChapters.get(0);
            }
        }
    }

    @Override
    protected void init() {
        // Minecraft calls init on open and on each resize after clearing the screen's widgets.
        // super.init runs first, and the close button is then rebuilt from the current width.
        super.init();

        // Registered through addRenderableWidget, so it is drawn from the renderables list by
        // renderEditorWidgets and gets clicks from super.mouseClicked before the sidebar hit test.
        // Its 20 by 20 box sits 30 pixels from the right edge and 10 from the top, inside the
        // header band. At a width of 480 it spans x 450 to 470. The lambda routes its press to
        // onClose.
        closeButton = this.addRenderableWidget(new VrrwButton(
            this.width - 30, 10, 20, 20,
            Component.literal("X"),
            button -> onClose(),
            0xFF6FE7FF
        ));

        // Relies on this.height, which is already set when init runs, to size the sidebar scroll
        // range.
        calculateMaxScroll();
    }

    /**
     * Recomputes the sidebar scroll range from collapsed and expanded row heights and clamps the
     * current offset into it, then resets the content limit to a fixed placeholder of 500. It is
     * called from init and after every chapter toggle. Subchapter clicks skip it because they do
     * not change the sidebar's height.
     */
    private void calculateMaxScroll() {
        // Calculate total height for sidebar
        int totalSidebarHeight = 0;
        for (Chapter chapter : chapters) {
            // Every chapter contributes its row whether expanded or not, matching renderSidebar.
            // With all 14 chapters collapsed the total is 14 x 24 = 336 pixels.
            totalSidebarHeight += CHAPTER_HEIGHT;
            if (chapter.isExpanded) {
                // Subchapter rows count only while their chapter is expanded. Expanding a chapter
                // with four subchapters adds 4 x 20 = 80, giving 416 with all others collapsed.
                totalSidebarHeight += chapter.subChapters.size() * SUBCHAPTER_HEIGHT;
            }
        }
        // Subtracts 20 pixels beyond the header. At a window height of 240, the rows get 180
        // pixels of visible space.
        int visibleHeight = this.height - HEADER_HEIGHT - 20;
        // With 336 pixels of rows and 180 visible, the range is 156. When everything fits, the
        // clamp at 0 also disables the scrollbar drawn in renderSidebar.
        maxSidebarScroll = Math.max(0, totalSidebarHeight - visibleHeight);
        // Pulls the offset back after a collapse or a resize that shrinks the range, so the list
        // cannot stay scrolled past its end. In the example above, an offset of 236 becomes 156
        // when the four-subchapter chapter is collapsed again.
        sidebarScrollOffset = Math.min(sidebarScrollOffset, maxSidebarScroll);

        // Initial content scroll limit; refined while rendering the content
        maxContentScroll = 500;
    }

    /**
     * The draw order sets the layering: background, header, sidebar, content pane, then widgets,
     * each painted over the previous ones. super.render is not called, so widgets appear only
     * through renderEditorWidgets.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Draws the standard screen backdrop first, so the translucent sidebar and pane colours
        // blend over it.
        this.renderBackground(graphics, mouseX, mouseY, partialTicks);

        // Header
        renderHeader(graphics);

        // Sidebar with chapters
        renderSidebar(graphics, mouseX, mouseY);

        // Content area
        renderContent(graphics, mouseX, mouseY);

        // Widgets on top
        renderEditorWidgets(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Draws every registered renderable after the panels, so the close button is not covered by
     * the header band it sits in. The depth test is turned off before drawing them.
     */
    private void renderEditorWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Disable depth test so widgets are drawn on top
        RenderSystem.disableDepthTest();
        // Iterates Screen's renderables list, which addRenderableWidget filled in init. Any other
        // renderable registered on this screen would be drawn here too.
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Fills the header band, centres the title string in it, and draws a 1-pixel accent strip two
     * pixels above the band's bottom, inset 10 pixels from each side.
     */
    private void renderHeader(GuiGraphics graphics) {
        // Header background
        graphics.fill(0, 0, this.width, HEADER_HEIGHT, COLOR_HEADER_BG);

        // Title
        String title = "OBJAnim - Hilfe & Dokumentation";
        // Measures the title with the screen font so that (width - titleWidth) / 2 centres it. For
        // example, a 180-pixel title on a 480-wide screen starts at x 150. Integer division rounds
        // odd remainders down.
        int titleWidth = this.font.width(title);
        graphics.drawString(this.font, title, (this.width - titleWidth) / 2, 15, COLOR_TEXT_TITLE);

        // Accent line
        graphics.fill(10, HEADER_HEIGHT - 2, this.width - 10, HEADER_HEIGHT - 1, COLOR_ACCENT);
    }

    /**
     * Lays out rows from top to bottom with one running yPos that starts one PADDING below the
     * header and is shifted up by the scroll offset. Every row advances yPos whether or not it is
     * drawn, which keeps this layout identical to the one mouseClicked replays.
     */
    private void renderSidebar(GuiGraphics graphics, int mouseX, int mouseY) {
        int sidebarX = 0;
        int sidebarY = HEADER_HEIGHT;
        // Full sidebar height below the header, used only for the scrollbar proportions. At a
        // window height of 240 it is 200.
        int sidebarHeight = this.height - HEADER_HEIGHT;

        // Sidebar background
        graphics.fill(sidebarX, sidebarY, SIDEBAR_WIDTH, this.height, COLOR_SIDEBAR_BG);
        // Draws a 1-pixel column at the sidebar's right edge over the background fill as its
        // border.
        graphics.fill(SIDEBAR_WIDTH - 1, sidebarY, SIDEBAR_WIDTH, this.height, COLOR_BORDER);

        // Render chapters and subchapters
        int yPos = sidebarY + PADDING - sidebarScrollOffset;

        // Chapters are visited in list order, and each is followed at once by its subchapters when
        // expanded, which gives a flat outline.
        for (Chapter chapter : chapters) {
            // Chapter header
            if (yPos + CHAPTER_HEIGHT > sidebarY && yPos < this.height) {
                // A row is drawn only if some part of it overlaps the band from the header's
                // bottom to the screen's bottom. Rows entirely outside are skipped but still
                // advance yPos.
                renderChapter(graphics, chapter, sidebarX + PADDING, yPos, mouseX, mouseY);
            }
            // Advances by the full row height, which includes the 2-pixel gap renderChapter leaves
            // unfilled.
            yPos += CHAPTER_HEIGHT;

            // Subchapters (if expanded)
            if (chapter.isExpanded) {
                // Subchapter rows of an expanded chapter are laid out directly under it, indented
                // 15 pixels past the chapter rows, and use the same overlap test.
                for (SubChapter sub : chapter.subChapters) {
                    if (yPos + SUBCHAPTER_HEIGHT > sidebarY && yPos < this.height) {
                        renderSubChapter(graphics, sub, sidebarX + PADDING + 15, yPos, mouseX, mouseY);
                    }
                    yPos += SUBCHAPTER_HEIGHT;
                }
            }
        }

        // Scrollbar
        if (maxSidebarScroll > 0) {
            // Thumb height is the visible share of the total scrollable height, but never less
            // than 20 pixels. With a sidebar height of 200 and a range of 156, it is 200 x 200 /
            // 356 = 112.
            int scrollBarHeight = Math.max(20, sidebarHeight * sidebarHeight / (sidebarHeight + maxSidebarScroll));
            // Thumb travel maps offsets 0 to max onto 0 to (sidebarHeight - thumb). In the
            // example, offset 156 moves it 88 pixels, so its bottom reaches 40 + 88 + 112 = 240,
            // the screen's bottom edge. The enclosing check ensures the divisor is positive.
            int scrollBarY = sidebarY + (sidebarScrollOffset * (sidebarHeight - scrollBarHeight) / maxSidebarScroll);
            // A 3-pixel strip just left of the border column, drawn after the rows so it lies on
            // top of them.
            graphics.fill(SIDEBAR_WIDTH - 5, scrollBarY, SIDEBAR_WIDTH - 2, scrollBarY + scrollBarHeight, 0x80FFFFFF);
        }
    }

    /**
     * Draws one chapter row at (x, y). Hover is derived from the raw mouse position on each call,
     * and no hover state is stored. Selected wins over hovered when choosing the background.
     */
    private void renderChapter(GuiGraphics graphics, Chapter chapter, int x, int y, int mouseX, int mouseY) {
        // Row width is the sidebar width minus a margin on each side: 200 - 20 = 180 pixels,
        // ending at x 190.
        int width = SIDEBAR_WIDTH - PADDING * 2;
        // The vertical bounds are half-open like mouseClicked's test. mouseClicked only checks
        // that x is left of the sidebar edge, so a click in the row's side margins still selects
        // the row even though this hover test does not light it.
        boolean isHovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + CHAPTER_HEIGHT;
        boolean isSelected = chapter == selectedChapter;

        // Background
        int bgColor = isSelected ? COLOR_CHAPTER_SELECTED : (isHovered ? COLOR_CHAPTER_HOVER : COLOR_CHAPTER_BG);
        graphics.fill(x, y, x + width, y + CHAPTER_HEIGHT - 2, bgColor);

        // Expand indicator
        String indicator = chapter.isExpanded ? "v" : ">";
        // The marker reflects isExpanded, not selection, so a selected chapter can show the
        // collapsed marker. Text is placed at fixed offsets of +4, +16 and +30 regardless of how
        // wide each piece is.
        graphics.drawString(this.font, indicator, x + 4, y + 7, COLOR_TEXT_CHAPTER);

        // Icon
        String icon = getIconForChapter(chapter.icon);
        // The icon marker is resolved from the chapter's key on every draw and painted in the
        // accent colour between the expand marker and the name.
        graphics.drawString(this.font, icon, x + 16, y + 7, COLOR_ACCENT);

        // Title
        graphics.drawString(this.font, chapter.name, x + 30, y + 7, COLOR_TEXT_CHAPTER);
    }

    /**
     * Draws one subchapter row. A 1-pixel horizontal tick from x - 10 to x - 2 at mid-row height
     * sits in the indent to the row's left.
     */
    private void renderSubChapter(GuiGraphics graphics, SubChapter sub, int x, int y, int mouseX, int mouseY) {
        // Narrower by the 15-pixel indent, so the row ends at the same right edge as chapter rows:
        // 25 + 165 = 190.
        int width = SIDEBAR_WIDTH - PADDING * 2 - 15;
        boolean isHovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + SUBCHAPTER_HEIGHT;
        // Identity comparison, like chapters. The name switches to the highlight colour while
        // selected, in addition to the background change.
        boolean isSelected = sub == selectedSubChapter;

        // Background
        int bgColor = isSelected ? COLOR_SUBCHAPTER_SELECTED : (isHovered ? COLOR_SUBCHAPTER_HOVER : COLOR_SUBCHAPTER_BG);
        graphics.fill(x, y, x + width, y + SUBCHAPTER_HEIGHT - 2, bgColor);

        // Indent marker
        graphics.fill(x - 10, y + 10, x - 2, y + 11, COLOR_BORDER);

        // Title
        graphics.drawString(this.font, sub.name, x + 4, y + 5, isSelected ? COLOR_TEXT_HIGHLIGHT : COLOR_TEXT_SUBCHAPTER);
    }

    /**
     * Frames the content pane, then prints either the selected subchapter's page or, with no
     * subchapter selected, the chapter name and a prompt line. If neither is selected the pane
     * stays empty.
     */
    private void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
        int contentX = SIDEBAR_WIDTH + PADDING;
        int contentY = HEADER_HEIGHT + PADDING;
        // Width between the sidebar and the right margin. At a width of 480 this is 480 - 200 - 20
        // = 260, and the text gets 240 after its own margins.
        int contentWidth = this.width - SIDEBAR_WIDTH - PADDING * 2;
        // Height below the header minus top and bottom margins. At a height of 240 it is 180,
        // leaving 160 for the text.
        int contentHeight = this.height - HEADER_HEIGHT - PADDING * 2;

        // Content background
        graphics.fill(contentX, contentY, this.width - PADDING, this.height - PADDING, COLOR_CONTENT_BG);
        // The border uses the same exclusive bottom-right corner as the fill, so it paints over
        // the fill's outermost pixels.
        drawBorder(graphics, contentX, contentY, this.width - PADDING, this.height - PADDING, COLOR_BORDER);

        // A selected subchapter takes priority. selectedSubChapter is null only when the selected
        // chapter has no subchapters, and that routes drawing to the overview branch.
        if (selectedSubChapter != null) {
            renderContentText(graphics, selectedSubChapter, contentX + PADDING, contentY + PADDING,
                contentWidth - PADDING * 2, contentHeight - PADDING * 2);
        } else if (selectedChapter != null) {
            // Show chapter overview
            graphics.drawString(this.font, selectedChapter.name, contentX + PADDING, contentY + PADDING, COLOR_TEXT_TITLE);
            graphics.drawString(this.font, "Waehle ein Unterkapitel aus der Liste.", contentX + PADDING, contentY + PADDING + 20, COLOR_TEXT_CONTENT);
        }
    }

    /**
     * Prints the subchapter title, an accent underline and each content line, all shifted up by
     * contentScrollOffset, then recomputes maxContentScroll. After the loop, lineY equals y + 20 -
     * offset + 12n + 4h for n lines and h headers, so the limit is 12n + 4h + 70 - height. Adding
     * the offset back makes it independent of the current scroll. For example, 30 lines with 4
     * headers span 376 pixels, which gives 376 + 70 - 160 = 286 for a 160-pixel text area.
     */
    private void renderContentText(GuiGraphics graphics, SubChapter sub, int x, int y, int width, int height) {
        // Title
        graphics.drawString(this.font, sub.name, x, y - contentScrollOffset, COLOR_TEXT_TITLE);
        // The underline lies 12 pixels below the title's top. Neither the title nor the underline
        // goes through the visibility test applied to the content lines below.
        graphics.fill(x, y + 12 - contentScrollOffset, x + width, y + 13 - contentScrollOffset, COLOR_ACCENT);

        // Content lines
        int lineY = y + 20 - contentScrollOffset;
        // Fixed step of 12 pixels. Every line consumes it, blank ones included, so a
        // ContentLine("") is a 12-pixel gap.
        int lineHeight = 12;

        // Lines are laid out strictly in list order, one string per row, with no wrapping.
        for (ContentLine line : sub.content) {
            // Skips lines whose top is 20 or more pixels above the text area, or at or below its
            // bottom. Skipped lines still advance lineY, so later positions stay correct. With an
            // offset of 100, the first line sits at y + 20 - 100 = y - 80 and is skipped.
            if (lineY > y - 20 && lineY < y + height) {
                // Highlight takes precedence over header, so a line flagged as both gets the
                // highlight colour. A line with neither flag uses the body colour.
                int color = line.isHighlight ? COLOR_TEXT_HIGHLIGHT : (line.isHeader ? COLOR_TEXT_TITLE : COLOR_TEXT_CONTENT);

                // Bullet lines draw a fixed asterisk marker in the accent colour and place the
                // text 20 pixels in. Their indent field is not applied.
                if (line.isBullet) {
                    graphics.drawString(this.font, "  *", x, lineY, COLOR_ACCENT);
                    graphics.drawString(this.font, line.text, x + 20, lineY, color);
                } else {
                    // Non-bullet lines move right by 10 pixels per indent level. Indent 2
                    // therefore starts 20 pixels in, level with bullet text.
                    graphics.drawString(this.font, line.text, x + line.indent * 10, lineY, color);
                }
            }
            // Spacing is added after drawing, so a header's extra gap falls below it. n lines
            // containing h headers span 12n + 4h pixels in total.
            lineY += lineHeight;
            if (line.isHeader) lineY += 4; // Extra space for headers
        }

        // Update max content scroll
        maxContentScroll = Math.max(0, lineY - y - height + contentScrollOffset + 50);
    }

    /**
     * Draws a 1-pixel frame inside the rectangle from (x1, y1) to (x2, y2), treating x2 and y2 as
     * exclusive like fill does. The frame therefore overlaps the outermost pixels of a fill with
     * the same corners.
     */
    private void drawBorder(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.fill(x1, y1, x2, y1 + 1, color);
        graphics.fill(x1, y2 - 1, x2, y2, color);
        // Vertical edges span the full height, so each corner pixel is painted twice. With an
        // opaque colour this makes no visible difference.
        graphics.fill(x1, y1, x1 + 1, y2, color);
        graphics.fill(x2 - 1, y1, x2, y2, color);
    }

    /**
     * Maps a chapter's icon key to a short bracketed text marker drawn with the ordinary font. Any
     * key without a case yields the question-mark marker.
     */
    private String getIconForChapter(String icon) {
        // A switch on a String compares with equals, and a null key would throw a
        // NullPointerException here. Every Chapter in this screen is given a literal key.
        return switch (icon) {
            case "rocket" -> "[>]";
            case "play" -> "[|>]";
            case "cube" -> "[#]";
            case "image" -> "[:]";
            case "wrench" -> "[/]";
            case "swap" -> "[<>]";
            case "brain" -> "[@]";
            case "pickaxe" -> "[P]";
            case "terrain" -> "[~]";
            case "keyboard" -> "[K]";
            case "star" -> "[*]";
            default -> "[?]";
        };
    }

    /**
     * Gives registered widgets the first chance at the click, then resolves a sidebar click by
     * replaying renderSidebar's layout from the same scrolled start. This arithmetic must change
     * together with renderSidebar, or clicks will land on the wrong row. Clicks in the content
     * pane are not handled and return false.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // super.mouseClicked offers the click to child widgets first. A hit on the close button
        // returns true here before any row arithmetic.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        // Sidebar click handling
        if (mouseX < SIDEBAR_WIDTH && mouseY > HEADER_HEIGHT) {
            // Same origin as renderSidebar; the check above ignores clicks at or above y = 40.
            // With an offset of 30 and everything collapsed, the first row spans y 20 to 44 and
            // the second 44 to 68, so a click at y 45 hits the second chapter.
            int yPos = HEADER_HEIGHT + PADDING - sidebarScrollOffset;

            for (Chapter chapter : chapters) {
                // Chapter click
                if (mouseY >= yPos && mouseY < yPos + CHAPTER_HEIGHT) {
                    // Only the primary button (0) toggles a chapter. Another button on a chapter
                    // row falls through, and the scan finds nothing further because rows do not
                    // overlap, so the method returns false.
                    if (button == 0) {
                        // Every primary click flips the expanded flag. Clicking the chapter that
                        // is already selected therefore collapses it while keeping it selected.
                        chapter.isExpanded = !chapter.isExpanded;
                        selectedChapter = chapter;
                        if (!chapter.subChapters.isEmpty()) {
                            // Selection jumps to the first subchapter even when this click
                            // collapsed the chapter, so the pane can show a subchapter whose row
                            // is hidden.
                            selectedSubChapter = chapter.subChapters.get(0);
                        } else {
                            selectedSubChapter = null;
                        }
                        // The newly selected page starts at its top.
                        contentScrollOffset = 0;
                        // The row count changed, so the sidebar range is recomputed and the offset
                        // clamped. This also resets maxContentScroll to its placeholder until the
                        // next frame.
                        calculateMaxScroll();
                        return true;
                    }
                }
                // Advances past the chapter row exactly as the draw loop does, before testing that
                // chapter's subchapters.
                yPos += CHAPTER_HEIGHT;

                // Subchapter clicks
                if (chapter.isExpanded) {
                    for (SubChapter sub : chapter.subChapters) {
                        // Unlike chapter rows, subchapter rows react to any mouse button.
                        if (mouseY >= yPos && mouseY < yPos + SUBCHAPTER_HEIGHT) {
                            // Also selects the owning chapter, so the chapter row's highlight
                            // follows the subchapter that was chosen.
                            selectedChapter = chapter;
                            selectedSubChapter = sub;
                            // The content offset resets but maxContentScroll is left as it is. The
                            // next renderContentText call replaces it with the new page's limit.
                            contentScrollOffset = 0;
                            return true;
                        }
                        // Advances past each subchapter row in step with renderSidebar.
                        yPos += SUBCHAPTER_HEIGHT;
                    }
                }
            }
        }

        // Reached for clicks outside the sidebar, in the header band, or below the last row.
        return false;
    }

    /**
     * Routes the wheel by the cursor's x alone: left of the sidebar edge scrolls the chapter list,
     * and anywhere else, header included, scrolls the page. scrollX is ignored. The method always
     * returns true, so the event counts as handled whichever area it hits.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX < SIDEBAR_WIDTH) {
            // Positive scrollY lowers the offset and reveals rows nearer the top. The product is a
            // double truncated toward zero, so 0.5 x 20 moves 10 pixels and 0.04 x 20 = 0.8 moves
            // none.
            sidebarScrollOffset -= (int)(scrollY * SCROLL_SPEED);
            // Keeps the offset within 0 to maxSidebarScroll. When the range is 0, any scroll
            // leaves the offset at 0.
            sidebarScrollOffset = Math.max(0, Math.min(maxSidebarScroll, sidebarScrollOffset));
        } else {
            // Same conversion as the sidebar, applied to the page offset.
            contentScrollOffset -= (int)(scrollY * SCROLL_SPEED);
            // Clamped against the limit from the last rendered frame. A page at least 70 pixels
            // shorter than the text area gets a limit of 0 and does not scroll.
            contentScrollOffset = Math.max(0, Math.min(maxContentScroll, contentScrollOffset));
        }
        return true;
    }

    @Override
    public void onClose() {
        // Reached from the close button and from Screen's escape-key handling, which calls
        // onClose. It replaces this screen with parentScreen instead of simply dismissing it.
        this.minecraft.setScreen(parentScreen);
    }

    // ========== CONTENT CLASSES ==========

    private static class Chapter {
        /**
         * Label drawn in the sidebar row and used as the overview title when no subchapter is
         * selected.
         */
        String name;
        /**
         * Key resolved by getIconForChapter every time the row is drawn.
         */
        String icon;
        /**
         * Starts collapsed and is toggled only by primary clicks in mouseClicked. renderSidebar,
         * calculateMaxScroll and mouseClicked all read it and must agree for the layout to line
         * up.
         */
        boolean isExpanded = false;
        /**
         * Insertion order is display order. The first entry becomes the selection whenever the
         * chapter row is clicked.
         */
        List<SubChapter> subChapters = new ArrayList<>();

        Chapter(String name, String icon) {
            this.name = name;
            this.icon = icon;
        }

        /**
         * Appends with no duplicate check. Adding the same SubChapter twice would give two rows
         * that highlight together, because selection compares by identity.
         */
        void addSubChapter(SubChapter sub) {
            subChapters.add(sub);
        }
    }

    /**
     * Pairs a sidebar label with the prepared lines printed in the content pane.
     */
    private static class SubChapter {
        /**
         * Drawn as the sidebar label and again as the title above the page. Each builder here also
         * opens its list with a header line, so a page shows both this name and that header.
         */
        String name;
        /**
         * Kept by reference exactly as returned by its builder.
         */
        List<ContentLine> content;

        SubChapter(String name, List<ContentLine> content) {
            this.name = name;
            this.content = content;
        }
    }

    /**
     * One unwrapped row of page text plus formatting flags read by renderContentText. Highlight
     * decides the colour before header does, and the bullet flag overrides indent.
     */
    private static class ContentLine {
        String text;
        /**
         * Adds 4 pixels below the row and picks the title colour, unless highlight is also set.
         */
        boolean isHeader;
        /**
         * Prefixes an accent asterisk and fixes the text at 20 pixels in.
         */
        boolean isBullet;
        boolean isHighlight;
        /**
         * Indent level in 10-pixel steps. It is ignored on bullet rows.
         */
        int indent;

        /**
         * Plain body row. With an empty string it produces a 12-pixel blank gap.
         */
        ContentLine(String text) {
            this(text, false, false, false, 0);
        }

        /**
         * Indented body row, used for file listings, snippets and sub-descriptions. An int second
         * argument selects this overload instead of the boolean ones.
         */
        ContentLine(String text, int indent) {
            this(text, false, false, false, indent);
        }

        /**
         * The most common form: (text, true, false) for section headers and (text, false, true)
         * for bullets.
         */
        ContentLine(String text, boolean isHeader, boolean isBullet) {
            this(text, isHeader, isBullet, false, 0);
        }

        /**
         * Adds the highlight flag. Call sites pass (text, false, false, true) for emphasised rows
         * at indent 0.
         */
        ContentLine(String text, boolean isHeader, boolean isBullet, boolean isHighlight) {
            this(text, isHeader, isBullet, isHighlight, 0);
        }

        /**
         * Canonical constructor that the other four delegate to. Nothing prevents header and
         * bullet from being set together; such a row gets the bullet layout with the header colour
         * and extra spacing.
         */
        ContentLine(String text, boolean isHeader, boolean isBullet, boolean isHighlight, int indent) {
            this.text = text;
            this.isHeader = isHeader;
            this.isBullet = isBullet;
            this.isHighlight = isHighlight;
            this.indent = indent;
        }
    }

    // ========== CONTENT DEFINITIONS ==========

    // --- ERSTE SCHRITTE ---

    private List<ContentLine> getWhatIsObjAnimContent() {
        // Builds the page shown when the screen first opens, because initializeChapters preselects
        // it. It has 30 rows, 4 of them headers, so it spans 30 x 12 + 4 x 4 = 376 pixels. With a
        // 160-pixel text area it scrolls by up to 286. Like every builder here, it returns a fresh
        // list and opens with a header and a blank row.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Was ist OBJAnim?", true, false));
        // Blank rows are ordinary unflagged entries, so they take a full 12-pixel step.
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("OBJAnim ist ein umfassendes Modding-Werkzeug fuer Minecraft,"));
        lines.add(new ContentLine("das es ermoeglicht, benutzerdefinierte 3D-Modelle (OBJ-Format)"));
        lines.add(new ContentLine("zu importieren und mit Animationen zu versehen."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Hauptfunktionen:", true, false));
        // Bullet entries pass (false, true). The renderer draws the accent asterisk before them
        // and ignores their indent.
        lines.add(new ContentLine("OBJ-Modell-Import und -Verwaltung", false, true));
        lines.add(new ContentLine("Keyframe-basierte Animationen (Part Animator)", false, true));
        lines.add(new ContentLine("Bone/Skelett-Animationen (hierarchisch)", false, true));
        lines.add(new ContentLine("Texture-Mapping und Override (MTL/PBR)", false, true));
        lines.add(new ContentLine("Entity-, Block-, Item- und Player-Ersetzung", false, true));
        lines.add(new ContentLine("Sound-Integration in Animationen (OGG/WAV)", false, true));
        lines.add(new ContentLine("Verhaltens-System fuer Entities", false, true));
        lines.add(new ContentLine("Axt-Schneidesystem fuer Baeume", false, true));
        lines.add(new ContentLine("Pickaxe-Sculpting fuer Bloecke", false, true));
        lines.add(new ContentLine("Schaufel-Boolean fuer Terrain", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Fuer Spieler:", true, false));
        lines.add(new ContentLine("Vanilla-Modelle werden durch OBJ-Modelle ersetzt", false, true));
        lines.add(new ContentLine("Animationen laufen automatisch je nach Aktivitaet", false, true));
        lines.add(new ContentLine("Keine Konfiguration noetig - einfach spielen!", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Fuer Mod-Ersteller:", true, false));
        lines.add(new ContentLine("Vollstaendiger 3D-Model-Editor mit Blender-Shortcuts", false, true));
        lines.add(new ContentLine("Animation-Timeline mit Keyframe-System", false, true));
        lines.add(new ContentLine("Export/Import fuer Resource-Packs", false, true));
        lines.add(new ContentLine("JSON-basierte Konfiguration fuer Automatisierung", false, true));
        lines.add(new ContentLine(""));
        // The closing row carries only the highlight flag, so it is drawn at indent 0 in the
        // highlight colour with no asterisk.
        lines.add(new ContentLine("Version: 0.2.0 | Minecraft 1.21.1 | NeoForge 21.1.176+", false, false, true));

        return lines;
    }

    /**
     * Installation page. Its numbered steps are plain unflagged rows, so the digits are literal
     * text at indent 0 with no asterisk. The folder and file listings pass indent 1 and start 10
     * pixels in. With 29 rows and 5 headers it spans 29 x 12 + 5 x 4 = 368 pixels.
     */
    private List<ContentLine> getInstallationContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Installation", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Voraussetzungen:", true, false));
        lines.add(new ContentLine("Minecraft 1.21.1", false, true));
        lines.add(new ContentLine("NeoForge 21.1.176 oder hoeher", false, true));
        lines.add(new ContentLine("Java 21 (64-bit empfohlen)", false, true));
        lines.add(new ContentLine("Min. 4GB RAM fuer Minecraft zugewiesen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Installationsschritte:", true, false));
        lines.add(new ContentLine("1. Lade objanim-0.2.0.jar herunter"));
        lines.add(new ContentLine("2. Kopiere die JAR in den mods/ Ordner"));
        lines.add(new ContentLine("3. Starte Minecraft mit NeoForge-Profil"));
        lines.add(new ContentLine("4. Die Konfiguration wird automatisch erstellt"));
        lines.add(new ContentLine("5. Druecke O um den Editor zu oeffnen"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Ordnerstruktur nach Installation:", true, false));
        // Indent 1 places these entries 10 pixels right of plain text and 10 pixels left of bullet
        // text, which starts at 20.
        lines.add(new ContentLine("config/objanim/ - Hauptkonfigurationsordner", 1));
        lines.add(new ContentLine("config/objanim/import/ - Importierte OBJ/MTL Modelle", 1));
        lines.add(new ContentLine("config/objanim/animation_sets/ - Animation-Definitionen", 1));
        lines.add(new ContentLine("config/objanim/models/ - Entity/Block/Item Configs", 1));
        lines.add(new ContentLine("config/objanim/customsound/ - Eigene OGG/WAV Sounds", 1));
        lines.add(new ContentLine("config/objanim/steve/ - Spieler-Model Configs", 1));
        lines.add(new ContentLine("config/objanim/textures/ - Eigene Texturen", 1));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Automatisch erstellte Dateien:", true, false));
        lines.add(new ContentLine("objanim_unified.json - Zentrale Konfiguration", 1));
        lines.add(new ContentLine("behavior.json - Verhaltens-Mappings", 1));
        lines.add(new ContentLine(""));
        // The highlight flag on its own changes only the colour and adds no spacing below the row.
        lines.add(new ContentLine("Erster Start kann 10-30 Sek. dauern (Model-Caching)", false, false, true));

        return lines;
    }

    /**
     * Quick-start page, the longest in its chapter. It has 46 rows including 9 headers, so 46 x 12
     * + 9 x 4 = 588 pixels. With a 160-pixel text area it allows 588 + 70 - 160 = 498 pixels of
     * scroll.
     */
    private List<ContentLine> getQuickStartContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Schnellstart-Anleitung", true, false));
        lines.add(new ContentLine(""));

        // The banner marks are literal header text. The renderer has no separate banner style, so
        // these differ from other headers only by their characters.
        lines.add(new ContentLine("=== FUER SPIELER ===", true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Tastenbelegung (Standard):", true, false));
        lines.add(new ContentLine("O - Haupt-Editor oeffnen", false, true));
        lines.add(new ContentLine("M - Sculpt-Modus umschalten", false, true));
        lines.add(new ContentLine("R - Model-Raycast umschalten", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Spielmechaniken:", true, false));
        lines.add(new ContentLine("Axt + Linksklick auf Baum = Kerben schneiden", false, true));
        lines.add(new ContentLine("Nach ~5 Kerben faellt der Baum", false, true));
        lines.add(new ContentLine("Pickaxe + M-Modus = Block-Sculpting", false, true));
        lines.add(new ContentLine("Schaufel + M-Modus = Terrain-Boolean", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== FUER MOD-ERSTELLER ===", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Schritt 1: Model vorbereiten (Blender)", true, false));
        lines.add(new ContentLine("Exportiere als OBJ mit MTL-Datei", false, true));
        lines.add(new ContentLine("Nutze 'o' oder 'g' Befehle fuer Part-Trennung", false, true));
        lines.add(new ContentLine("Forward: -Z, Up: Y (Blender Standard)", false, true));
        lines.add(new ContentLine("Include: Normals, UVs, Materials", false, true));
        lines.add(new ContentLine("Texturen als PNG (max 2048x2048)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Schritt 2: Model importieren", true, false));
        lines.add(new ContentLine("Druecke O fuer Haupt-Editor", false, true));
        lines.add(new ContentLine("Klicke 'Import OBJ' Button", false, true));
        lines.add(new ContentLine("Waehle deine .obj Datei", false, true));
        lines.add(new ContentLine("MTL/Texturen werden automatisch geladen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Schritt 3: Animation erstellen", true, false));
        lines.add(new ContentLine("Oeffne 'Keyframe Part Animator'", false, true));
        lines.add(new ContentLine("Waehle Part aus der Liste", false, true));
        lines.add(new ContentLine("Definiere Keyframes mit +/- Buttons", false, true));
        lines.add(new ContentLine("Setze Rotation/Offset/Scale pro Frame", false, true));
        lines.add(new ContentLine("Optional: Sound an Keyframe binden", false, true));
        lines.add(new ContentLine("Speichere als Animation Set", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Schritt 4: Entity/Block zuweisen", true, false));
        lines.add(new ContentLine("Oeffne Entity/Block/Item Editor", false, true));
        lines.add(new ContentLine("Waehle Vanilla-Entity (z.B. minecraft:cow)", false, true));
        lines.add(new ContentLine("Waehle importiertes Model", false, true));
        lines.add(new ContentLine("Ordne Aktivitaeten zu Animationen zu", false, true));
        lines.add(new ContentLine("Klicke 'Apply' - fertig!", false, true));
        lines.add(new ContentLine(""));
        // The final tip uses the highlight flag, so it sits flush left in the highlight colour
        // after the bullets above it.
        lines.add(new ContentLine("Tipp: Nutze 'Apply to All' fuer alle Entities!", false, false, true));

        return lines;
    }

    // --- ANIMATIONEN ---

    private List<ContentLine> getKeyframeAnimatorContent() {
        // Keyframe animator page: 42 rows with 7 headers, spanning 42 x 12 + 7 x 4 = 532 pixels.
        // Every parameter entry is a bullet, drawn 20 pixels in after the asterisk as one
        // unwrapped row.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Keyframe Part Animator", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Der Keyframe Part Animator ermoeglicht praezise"));
        lines.add(new ContentLine("Animationen einzelner Model-Teile (Parts)."));
        lines.add(new ContentLine("Jeder Part kann unabhaengig animiert werden."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Grundkonzepte:", true, false));
        lines.add(new ContentLine("Part: Ein benannter Teil des OBJ-Modells (o/g Gruppe)", false, true));
        lines.add(new ContentLine("Keyframe: Transformation zu einem bestimmten Zeitpunkt", false, true));
        lines.add(new ContentLine("Timeline: Abfolge von Keyframes ueber Zeit", false, true));
        lines.add(new ContentLine("Interpolation: Glatter Uebergang zwischen Keyframes", false, true));
        lines.add(new ContentLine("Activity: Zustand der Entity (idle/walking/running/...)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Keyframe-Parameter:", true, false));
        lines.add(new ContentLine("rotationX - Rotation um X-Achse (-360 bis 360 Grad)", false, true));
        lines.add(new ContentLine("rotationY - Rotation um Y-Achse (-360 bis 360 Grad)", false, true));
        lines.add(new ContentLine("rotationZ - Rotation um Z-Achse (-360 bis 360 Grad)", false, true));
        lines.add(new ContentLine("offsetX - Position X (-5.0 bis 5.0 Bloecke)", false, true));
        lines.add(new ContentLine("offsetY - Position Y (-5.0 bis 5.0 Bloecke)", false, true));
        lines.add(new ContentLine("offsetZ - Position Z (-5.0 bis 5.0 Bloecke)", false, true));
        lines.add(new ContentLine("scaleX/Y/Z - Skalierung (0.1 bis 3.0, Standard 1.0)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Sound-Parameter (optional):", true, false));
        lines.add(new ContentLine("soundPath - Pfad zur OGG Datei in customsound/", false, true));
        lines.add(new ContentLine("soundChance - Abspielwahrscheinlichkeit (0.0-1.0)", false, true));
        lines.add(new ContentLine("soundMode - Bedingung: ANY/IDLE/RUNNING/ATTACK/NIGHT", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Editor-Bedienung:", true, false));
        lines.add(new ContentLine("1. Part aus Liste waehlen", false, true));
        lines.add(new ContentLine("2. '+' Button fuer neuen Keyframe", false, true));
        lines.add(new ContentLine("3. Slider/Felder fuer Werte anpassen", false, true));
        lines.add(new ContentLine("4. Play-Button fuer Vorschau", false, true));
        lines.add(new ContentLine("5. 'Save Set' zum Speichern", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Tipps:", true, false));
        lines.add(new ContentLine("Mindestens 2 Keyframes fuer Animation", false, true));
        lines.add(new ContentLine("Letzter Keyframe = erster fuer Loop", false, true));
        lines.add(new ContentLine("20 Ticks = 1 Sekunde Animationszeit", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Performance-Optimierung:", true, false));
        // One sentence split over two highlight rows, because each ContentLine is drawn as a
        // separate unwrapped row. The two rows are 12 pixels apart like any others.
        lines.add(new ContentLine("Animationen werden beim Start 'gebacken'", false, false, true));
        lines.add(new ContentLine("(pre-computed) - 30x schneller als Echtzeit!", false, false, true));

        return lines;
    }

    /**
     * Bone animator page, alternating header sections and bullet groups with blank separators. The
     * numbered setup steps are passed as bullets here, so each gets an asterisk before its literal
     * number.
     */
    private List<ContentLine> getBoneAnimatorContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Bone Animator", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Der Bone Animator nutzt hierarchische Skelett-Strukturen"));
        lines.add(new ContentLine("fuer komplexe, zusammenhaengende Animationen."));
        lines.add(new ContentLine("Ideal fuer realistische Bewegungen (Arme, Beine, etc)."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Skelett-Hierarchie:", true, false));
        lines.add(new ContentLine("Root Bone: Oberster Bone (z.B. 'spine', 'hip')", false, true));
        lines.add(new ContentLine("Child Bones: Untergeordnete Bones (z.B. 'arm_L')", false, true));
        lines.add(new ContentLine("Transformation vererbt sich Parent -> Child", false, true));
        lines.add(new ContentLine("Rotation des Parent rotiert alle Children mit", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Bone-Typen:", true, false));
        lines.add(new ContentLine("ROOT - Wurzel-Bone (nur einer pro Skeleton)", false, true));
        lines.add(new ContentLine("LIMB - Gliedmassen (Arme, Beine)", false, true));
        lines.add(new ContentLine("SPINE - Rueckgrat/Koerper", false, true));
        lines.add(new ContentLine("HEAD - Kopf-Bewegungen", false, true));
        lines.add(new ContentLine("TAIL - Schwanz/Anhang", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Bone-Setup in Blender:", true, false));
        lines.add(new ContentLine("1. Armature erstellen (Shift+A > Armature)", false, true));
        lines.add(new ContentLine("2. Bones mit E (Extrude) erstellen", false, true));
        lines.add(new ContentLine("3. Bones konsistent benennen (z.B. arm_L, arm_R)", false, true));
        lines.add(new ContentLine("4. Mesh mit Armature verknuepfen (Parent)", false, true));
        lines.add(new ContentLine("5. Weight Paint fuer Bone-Einfluss", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("OBJAnim Bone-Setup:", true, false));
        lines.add(new ContentLine("1. OBJ importieren mit benannten Parts", false, true));
        lines.add(new ContentLine("2. Bone Animator oeffnen", false, true));
        lines.add(new ContentLine("3. 'Create Skeleton' klicken", false, true));
        lines.add(new ContentLine("4. Parts zu Bones zuweisen", false, true));
        lines.add(new ContentLine("5. Keyframes pro Bone definieren", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Bone-Keyframe Parameter:", true, false));
        lines.add(new ContentLine("localRotX/Y/Z - Lokale Rotation", false, true));
        lines.add(new ContentLine("localPosX/Y/Z - Lokale Position", false, true));
        lines.add(new ContentLine("inheritRotation - Rotation von Parent erben", false, true));
        lines.add(new ContentLine("inheritScale - Scale von Parent erben", false, true));
        lines.add(new ContentLine(""));

        // Two highlight rows close the page. The first has no header flag, so no extra gap
        // separates them.
        lines.add(new ContentLine("Tipp: Benenne Bones in Blender konsistent!", false, false, true));
        lines.add(new ContentLine("z.B.: spine, chest, neck, head, arm_L, arm_R", false, false, true));

        return lines;
    }

    /**
     * Animation sets page. The activity names are plain bullet strings, and nothing in this class
     * links them to any activity type, so editing them changes only what the page shows.
     */
    private List<ContentLine> getAnimationSetsContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Animation Sets", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Animation Sets gruppieren mehrere Animationen"));
        lines.add(new ContentLine("fuer verschiedene Aktivitaeten einer Entity."));
        lines.add(new ContentLine("Pro Aktivitaet wird eine Animation abgespielt."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Standard-Aktivitaeten:", true, false));
        lines.add(new ContentLine("IDLE - Ruhezustand (Entity steht still)", false, true));
        lines.add(new ContentLine("WALK - Normales Laufen", false, true));
        lines.add(new ContentLine("RUN - Schnelles Rennen", false, true));
        lines.add(new ContentLine("SPRINT - Sprinten (schnellste Bewegung)", false, true));
        lines.add(new ContentLine("JUMP - Springen", false, true));
        lines.add(new ContentLine("ATTACK - Angreifen/Schlagen", false, true));
        lines.add(new ContentLine("ATTACKED - Wenn Entity Schaden nimmt", false, true));
        lines.add(new ContentLine("SWIM - Schwimmen im Wasser", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Zusaetzliche Aktivitaeten:", true, false));
        lines.add(new ContentLine("EATING - Essen/Grasen", false, true));
        lines.add(new ContentLine("DRINKING - Trinken", false, true));
        lines.add(new ContentLine("SLEEPING - Schlafen (Nacht)", false, true));
        lines.add(new ContentLine("LYING - Hinlegen", false, true));
        lines.add(new ContentLine("SITTING - Sitzen", false, true));
        lines.add(new ContentLine("DYING - Sterbeanimation", false, true));
        lines.add(new ContentLine("RIDING - Reiten/Gerittenwerden", false, true));
        lines.add(new ContentLine("SNEAK - Schleichen (nur Player)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Animation Set erstellen:", true, false));
        lines.add(new ContentLine("1. Keyframe Animator oeffnen", false, true));
        lines.add(new ContentLine("2. Animation fuer eine Aktivitaet erstellen", false, true));
        lines.add(new ContentLine("3. 'Save to Set' klicken", false, true));
        lines.add(new ContentLine("4. Set-Namen eingeben (z.B. 'cow_animations')", false, true));
        lines.add(new ContentLine("5. Aktivitaet waehlen (z.B. 'walking')", false, true));
        lines.add(new ContentLine("6. Wiederholen fuer andere Aktivitaeten", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Dateiformat & Speicherort:", true, false));
        lines.add(new ContentLine("JSON-Format in config/objanim/animation_sets/", false, true));
        lines.add(new ContentLine("Ein Set = eine JSON-Datei", false, true));
        lines.add(new ContentLine("Automatisch erkannt und geladen beim Start", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Prioritaet:", true, false));
        // The priority chain and its explanation are highlight-only rows at indent 0. They stand
        // apart from the bullet list above by colour and by starting 20 pixels further left.
        lines.add(new ContentLine("ATTACK > ATTACKED > RUN > WALK > IDLE", false, false, true));
        lines.add(new ContentLine("Hoechste Prioritaet gewinnt bei Konflikten", false, false, true));

        return lines;
    }

    /**
     * Sound integration page. Its eleven soundMode bullets follow one header with no break and
     * occupy 11 x 12 = 132 pixels, so this section alone needs most of a small window's text area.
     */
    private List<ContentLine> getSoundIntegrationContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Sound Integration", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Sounds koennen an Keyframes gebunden werden"));
        lines.add(new ContentLine("fuer synchronisierte Audio-Effekte."));
        lines.add(new ContentLine("Z.B. Schrittgeraeusche beim Gehen."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Unterstuetzte Formate:", true, false));
        lines.add(new ContentLine("OGG Vorbis (.ogg) - empfohlen!", false, true));
        lines.add(new ContentLine("WAV (.wav) - groessere Dateien", false, true));
        lines.add(new ContentLine("Max. empfohlene Laenge: 10 Sekunden", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Sound-Ordner:", true, false));
        lines.add(new ContentLine("config/objanim/customsound/", false, true));
        lines.add(new ContentLine("Wird beim ersten Start automatisch erstellt", false, true));
        lines.add(new ContentLine("OGG/WAV Dateien hier ablegen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Keyframe-Sound-Parameter:", true, false));
        lines.add(new ContentLine("soundPath - Dateiname (z.B. 'footstep.ogg')", false, true));
        lines.add(new ContentLine("soundChance - Wahrscheinlichkeit 0.0-1.0 (1.0 = 100%)", false, true));
        lines.add(new ContentLine("soundMode - Bedingung wann Sound spielt", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Sound-Modi (soundMode):", true, false));
        lines.add(new ContentLine("ANY - Immer abspielen (Standard)", false, true));
        lines.add(new ContentLine("ALWAYS - Immer abspielen", false, true));
        lines.add(new ContentLine("IDLE - Nur bei Ruhezustand", false, true));
        lines.add(new ContentLine("RUNNING - Nur bei Bewegung", false, true));
        lines.add(new ContentLine("ATTACK - Nur bei Angriff", false, true));
        lines.add(new ContentLine("ATTACKED - Nur wenn getroffen", false, true));
        lines.add(new ContentLine("EATING - Nur beim Essen", false, true));
        lines.add(new ContentLine("DRINKING - Nur beim Trinken", false, true));
        lines.add(new ContentLine("SLEEPING - Nur beim Schlafen", false, true));
        lines.add(new ContentLine("LYING - Nur beim Liegen", false, true));
        lines.add(new ContentLine("NIGHT - Nur nachts (18:00-6:00)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Sound im Editor hinzufuegen:", true, false));
        lines.add(new ContentLine("1. Keyframe auswaehlen", false, true));
        lines.add(new ContentLine("2. 'Sound' Button klicken", false, true));
        lines.add(new ContentLine("3. OGG Datei aus Liste waehlen", false, true));
        lines.add(new ContentLine("4. Chance und Mode einstellen", false, true));
        lines.add(new ContentLine("5. Speichern", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Beispiel: Schrittgeraeusche", true, false));
        lines.add(new ContentLine("Walk-Animation mit 4 Keyframes", false, true));
        lines.add(new ContentLine("Keyframe 0: soundPath='step1.ogg', chance=0.8", false, true));
        lines.add(new ContentLine("Keyframe 2: soundPath='step2.ogg', chance=0.8", false, true));
        lines.add(new ContentLine(""));
        // Another sentence split across two highlight rows, since the renderer never joins or
        // wraps rows.
        lines.add(new ContentLine("Sounds werden automatisch bei Entity-Position", false, false, true));
        lines.add(new ContentLine("abgespielt (3D Audio)!", false, false, true));

        return lines;
    }

    // --- MODEL EDITOR ---

    private List<ContentLine> getObjImportContent() {
        // OBJ import page. Each keyword entry is a bullet whose text starts with the keyword, so
        // the keyword and its meaning share one row.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("OBJ Model Import", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("OBJAnim unterstuetzt das Wavefront OBJ Format,"));
        lines.add(new ContentLine("das von allen 3D-Programmen exportiert werden kann."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Unterstuetzte Dateien:", true, false));
        lines.add(new ContentLine(".obj - Geometrie (Vertices, Faces, Normals, UVs)", false, true));
        lines.add(new ContentLine(".mtl - Materialien (Farben, Textur-Referenzen)", false, true));
        lines.add(new ContentLine(".png - Texturen (bevorzugt, mit Alpha)", false, true));
        lines.add(new ContentLine(".jpg - Texturen (ohne Alpha)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("OBJ Struktur:", true, false));
        lines.add(new ContentLine("v - Vertex Position (X Y Z)", false, true));
        lines.add(new ContentLine("vt - Texture Coordinate (U V)", false, true));
        lines.add(new ContentLine("vn - Vertex Normal (X Y Z)", false, true));
        lines.add(new ContentLine("f - Face Definition (v/vt/vn indices)", false, true));
        lines.add(new ContentLine("o/g - Object/Group (Part-Trennung)", false, true));
        lines.add(new ContentLine("mtllib - MTL Datei Referenz", false, true));
        lines.add(new ContentLine("usemtl - Material fuer folgende Faces", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Blender Export-Einstellungen:", true, false));
        lines.add(new ContentLine("Format: OBJ (File > Export > Wavefront)", false, true));
        lines.add(new ContentLine("Forward: -Z Forward, Y Up (Standard)", false, true));
        lines.add(new ContentLine("Objects: Write Normals [x]", false, true));
        lines.add(new ContentLine("Objects: Write UVs [x]", false, true));
        lines.add(new ContentLine("Objects: Write Materials [x]", false, true));
        lines.add(new ContentLine("Objects: Keep Vertex Order [x]", false, true));
        lines.add(new ContentLine("Geometry: Triangulate Faces [ ] (optional)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Part-Benennung (wichtig!):", true, false));
        lines.add(new ContentLine("Nutze 'o partname' oder 'g partname' in OBJ", false, true));
        lines.add(new ContentLine("Jeder Part = separate Mesh-Gruppe", false, true));
        lines.add(new ContentLine("Parts koennen einzeln animiert werden", false, true));
        lines.add(new ContentLine("Beispiel: 'o head', 'o body', 'o leg_L', 'o leg_R'", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Import-Ablauf:", true, false));
        lines.add(new ContentLine("1. Druecke O fuer Editor", false, true));
        lines.add(new ContentLine("2. Klicke 'Import OBJ'", false, true));
        lines.add(new ContentLine("3. Waehle .obj Datei", false, true));
        lines.add(new ContentLine("4. MTL wird automatisch geladen", false, true));
        lines.add(new ContentLine("5. Texturen automatisch aus MTL-Pfaden", false, true));
        lines.add(new ContentLine("6. Model erscheint in der Vorschau", false, true));
        lines.add(new ContentLine(""));
        // The closing pair are two independent highlight rows, each drawn as its own unwrapped
        // line.
        lines.add(new ContentLine("Auto-Discovery findet Models in allen Mods!", false, false, true));
        lines.add(new ContentLine("Modelle werden nach config/objanim/import/ kopiert", false, false, true));

        return lines;
    }

    /**
     * Part editing page. The final pivot note passes (false, false, true), so unlike the bullets
     * above it is a highlight row starting at the left text edge.
     */
    private List<ContentLine> getPartEditingContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Part-Bearbeitung", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Model-Parts sind einzelne Gruppen im OBJ,"));
        lines.add(new ContentLine("die separat animiert und transformiert werden."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Part-Erkennung (im OBJ):", true, false));
        lines.add(new ContentLine("'o partname' - Object Statement (bevorzugt)", false, true));
        lines.add(new ContentLine("'g partname' - Group Statement", false, true));
        lines.add(new ContentLine("Keine Leerzeichen im Namen verwenden!", false, true));
        lines.add(new ContentLine("Underscore fuer Trennung (z.B. arm_left)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Part-Hierarchie erstellen:", true, false));
        lines.add(new ContentLine("In Blender: Objekte sinnvoll benennen", false, true));
        lines.add(new ContentLine("Konvention: body, head, arm_L, arm_R, leg_L, leg_R", false, true));
        lines.add(new ContentLine("Tail, ears, etc. fuer zusaetzliche Teile", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Bearbeitungsmoeglichkeiten pro Part:", true, false));
        lines.add(new ContentLine("Position (X/Y/Z) - Verschiebung relativ", false, true));
        lines.add(new ContentLine("Rotation (X/Y/Z) - Drehung in Grad", false, true));
        lines.add(new ContentLine("Scale (X/Y/Z) - Skalierung (1.0 = 100%)", false, true));
        lines.add(new ContentLine("Pivot Point - Rotationszentrum", false, true));
        lines.add(new ContentLine("Sichtbarkeit - Ein/Ausblenden", false, true));
        lines.add(new ContentLine("Textur Override - Eigene Textur zuweisen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Part-Editor Bedienung:", true, false));
        lines.add(new ContentLine("1. Model im Editor laden", false, true));
        lines.add(new ContentLine("2. Part aus Liste auswaehlen", false, true));
        lines.add(new ContentLine("3. Transform-Gizmo im 3D View nutzen", false, true));
        lines.add(new ContentLine("4. Oder Werte direkt im Panel eingeben", false, true));
        lines.add(new ContentLine("5. 'Apply' um Aenderungen zu speichern", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Pivot Point setzen:", true, false));
        lines.add(new ContentLine("Wichtig fuer korrekte Rotation!", false, true));
        lines.add(new ContentLine("Z.B. Arm-Pivot am Schultergelenk", false, true));
        lines.add(new ContentLine("Bein-Pivot am Hueftgelenk", false, true));
        lines.add(new ContentLine("In Blender: Origin an Gelenkposition setzen", false, false, true));

        return lines;
    }

    /**
     * UV mapping page. Its last entry, the largest texture size, is a highlight row rather than a
     * bullet, so it ends the size list in the highlight colour, 20 pixels left of the sizes above
     * it.
     */
    private List<ContentLine> getUvMappingContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("UV Mapping", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("UV-Koordinaten bestimmen, wie Texturen"));
        lines.add(new ContentLine("auf der 3D-Geometrie platziert werden."));
        lines.add(new ContentLine("U = horizontal (0-1), V = vertikal (0-1)"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("UV-Grundlagen:", true, false));
        lines.add(new ContentLine("Jeder Vertex hat UV-Koordinaten (vt in OBJ)", false, true));
        lines.add(new ContentLine("UV 0,0 = unten links der Textur", false, true));
        lines.add(new ContentLine("UV 1,1 = oben rechts der Textur", false, true));
        lines.add(new ContentLine("UV-Werte ausserhalb 0-1 = Textur wiederholt", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("UV-Editor Features:", true, false));
        lines.add(new ContentLine("Texture-Preview mit UV-Overlay", false, true));
        lines.add(new ContentLine("Vertex-Selektion und -Bearbeitung", false, true));
        lines.add(new ContentLine("Zoom (Scrollrad) und Pan (mittlere Maustaste)", false, true));
        lines.add(new ContentLine("UV Island Selektion und Verschiebung", false, true));
        lines.add(new ContentLine("Scale und Rotation von UV Islands", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("UV Mapping in Blender:", true, false));
        lines.add(new ContentLine("1. Mesh auswaehlen, Edit Mode (Tab)", false, true));
        lines.add(new ContentLine("2. Alle Faces selektieren (A)", false, true));
        lines.add(new ContentLine("3. UV > Smart UV Project oder Unwrap (U)", false, true));
        lines.add(new ContentLine("4. UV Editor oeffnen fuer Anpassungen", false, true));
        lines.add(new ContentLine("5. Textur als Referenz laden", false, true));
        lines.add(new ContentLine("6. UV Islands positionieren", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Best Practices:", true, false));
        lines.add(new ContentLine("UV-Mapping in Blender vorbereiten (nicht in OBJAnim)", false, true));
        lines.add(new ContentLine("Texture Atlas fuer bessere Performance nutzen", false, true));
        lines.add(new ContentLine("Vermeiden von UV-Ueberlappungen", false, true));
        lines.add(new ContentLine("Pixel-genaue UVs fuer scharfe Texturen", false, true));
        lines.add(new ContentLine("Padding zwischen UV Islands (min 2px)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Texturgroessen:", true, false));
        lines.add(new ContentLine("64x64 - Sehr klein, retro Look", false, true));
        lines.add(new ContentLine("128x128 - Klein, Minecraft-typisch", false, true));
        lines.add(new ContentLine("256x256 - Mittel, gute Balance", false, true));
        lines.add(new ContentLine("512x512 - Gross, detailliert", false, true));
        lines.add(new ContentLine("1024x1024 - Sehr gross", false, true));
        lines.add(new ContentLine("2048x2048 - Maximum empfohlen", false, false, true));

        return lines;
    }

    // --- TEXTUREN ---

    private List<ContentLine> getTextureOverrideContent() {
        // Texture override page. The JSON snippet uses indent levels rather than bullets: indent 2
        // puts the outer keys 20 pixels in, level with bullet text. Indent 3 puts the nested entry
        // 30 pixels in, and its two leading spaces push it a little further.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Texture Override", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Texturen koennen zur Laufzeit ersetzt werden,"));
        lines.add(new ContentLine("ohne das urspruengliche Model zu aendern."));
        lines.add(new ContentLine("Ideal fuer Varianten (z.B. verschiedene Farben)."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Override-Moeglichkeiten:", true, false));
        lines.add(new ContentLine("Per-Model: Ersetzt Textur fuer gesamtes Model", false, true));
        lines.add(new ContentLine("Per-Part: Ersetzt Textur nur fuer einen Part", false, true));
        lines.add(new ContentLine("Per-Material: Ersetzt spezifisches MTL Material", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Override im Editor:", true, false));
        lines.add(new ContentLine("1. Model laden", false, true));
        lines.add(new ContentLine("2. Part oder Material auswaehlen", false, true));
        lines.add(new ContentLine("3. 'Texture Override' Button klicken", false, true));
        lines.add(new ContentLine("4. Neue Textur waehlen", false, true));
        lines.add(new ContentLine("5. 'Apply' zum Speichern", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Override per JSON:", true, false));
        lines.add(new ContentLine("In der Model-Config JSON:", false, true));
        // The escaped quotes are part of the displayed string and are drawn verbatim.
        lines.add(new ContentLine("\"textureOverride\": \"textures/custom.png\"", 2));
        lines.add(new ContentLine("\"partOverrides\": {", 2));
        lines.add(new ContentLine("  \"head\": \"textures/head_alt.png\"", 3));
        lines.add(new ContentLine("}", 2));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Pfad-Optionen:", true, false));
        lines.add(new ContentLine("Relativ: 'textures/mymod/cow.png'", false, true));
        lines.add(new ContentLine("Config: 'config/objanim/textures/cow.png'", false, true));
        lines.add(new ContentLine("Absolut: 'C:/Pfad/zur/textur.png'", false, true));
        lines.add(new ContentLine("Mod-Resource: 'modid:textures/entity/cow.png'", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Texture-Formate: PNG (mit Alpha), JPG", false, false, true));
        lines.add(new ContentLine("PNG empfohlen fuer Transparenz!", false, false, true));

        return lines;
    }

    /**
     * MTL mapping page. The example material is three indent-1 rows, drawn 10 pixels in, between
     * plain and bullet text, so it reads as a block apart from the keyword bullets.
     */
    private List<ContentLine> getMtlMappingContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("MTL Material Mapping", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("MTL-Dateien definieren Materialien"));
        lines.add(new ContentLine("mit Farben und Textur-Referenzen."));
        lines.add(new ContentLine("Wird automatisch mit OBJ exportiert."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("MTL Datei-Struktur:", true, false));
        lines.add(new ContentLine("newmtl MaterialName - Neues Material definieren", false, true));
        lines.add(new ContentLine("Kd r g b - Diffuse Farbe (0.0-1.0)", false, true));
        lines.add(new ContentLine("Ks r g b - Specular Farbe", false, true));
        lines.add(new ContentLine("Ka r g b - Ambient Farbe", false, true));
        lines.add(new ContentLine("Ns value - Shininess (0-1000)", false, true));
        lines.add(new ContentLine("d value - Transparenz (0.0-1.0, 1=opak)", false, true));
        lines.add(new ContentLine("illum n - Beleuchtungsmodell (0-10)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Textur-Referenzen:", true, false));
        lines.add(new ContentLine("map_Kd datei.png - Diffuse/Albedo Textur", false, true));
        lines.add(new ContentLine("map_Bump datei.png - Normal/Bump Map", false, true));
        lines.add(new ContentLine("map_Ks datei.png - Specular Map", false, true));
        lines.add(new ContentLine("map_Ka datei.png - Ambient Map", false, true));
        lines.add(new ContentLine("map_d datei.png - Alpha/Opacity Map", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Beispiel MTL-Datei:", true, false));
        lines.add(new ContentLine("newmtl cow_material", 1));
        lines.add(new ContentLine("Kd 0.8 0.8 0.8", 1));
        lines.add(new ContentLine("map_Kd textures/cow.png", 1));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Verwendung im OBJ:", true, false));
        lines.add(new ContentLine("mtllib model.mtl - MTL Datei laden", false, true));
        lines.add(new ContentLine("usemtl MaterialName - Material aktivieren", false, true));
        lines.add(new ContentLine("Alle folgenden Faces nutzen dieses Material", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("OBJAnim parst MTL automatisch und", false, false, true));
        lines.add(new ContentLine("extrahiert alle Textur-Pfade!", false, false, true));

        return lines;
    }

    /**
     * PBR page made of four header sections, each followed by bullets and a blank row, with two
     * highlight rows at the end.
     */
    private List<ContentLine> getPbrContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("PBR Materialien", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Physically Based Rendering fuer"));
        lines.add(new ContentLine("realistische Material-Darstellung."));
        lines.add(new ContentLine("Besonders fuer hochwertige Player-Modelle."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("PBR Textur-Typen:", true, false));
        lines.add(new ContentLine("Albedo/Diffuse - Basis-Farbetextur", false, true));
        lines.add(new ContentLine("Normal Map - Oberflaechendetails (Bump)", false, true));
        lines.add(new ContentLine("Roughness - Rauheit (schwarz=glatt, weiss=rau)", false, true));
        lines.add(new ContentLine("Metalness - Metallisch (schwarz=dielektrisch)", false, true));
        lines.add(new ContentLine("AO - Ambient Occlusion (Schatten in Ecken)", false, true));
        lines.add(new ContentLine("Emissive - Selbstleuchtende Bereiche", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("PBR in Blender erstellen:", true, false));
        lines.add(new ContentLine("1. Principled BSDF Shader verwenden", false, true));
        lines.add(new ContentLine("2. Texturen an entsprechende Inputs", false, true));
        lines.add(new ContentLine("3. 'Bake' fuer kombinierte Texturen", false, true));
        lines.add(new ContentLine("4. Separate Texturen exportieren", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Dateibenennungs-Konvention:", true, false));
        lines.add(new ContentLine("model_albedo.png - Farbetextur", false, true));
        lines.add(new ContentLine("model_normal.png - Normal Map", false, true));
        lines.add(new ContentLine("model_roughness.png - Roughness", false, true));
        lines.add(new ContentLine("model_metalness.png - Metalness", false, true));
        lines.add(new ContentLine("model_ao.png - Ambient Occlusion", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("PBR in OBJAnim zuweisen:", true, false));
        lines.add(new ContentLine("1. Model laden", false, true));
        lines.add(new ContentLine("2. Material auswaehlen", false, true));
        lines.add(new ContentLine("3. PBR-Texturen einzeln zuweisen", false, true));
        lines.add(new ContentLine("4. 'Apply' zum Aktivieren", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Verwendet fuer Steve/Player Modelle", false, false, true));
        lines.add(new ContentLine("und hochwertige Entity-Replacements!", false, false, true));

        return lines;
    }

    // --- MOD ERSTELLUNG ---

    private List<ContentLine> getWorkflowContent() {
        // Workflow page. Each phase opens with a banner header and a blank row. The first five
        // phases add a second header, so their starts take 16 + 12 + 16 = 44 pixels before the
        // first bullet, while the last phase goes straight to bullets after 28.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Workflow Uebersicht", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Der komplette Workflow von der Idee"));
        lines.add(new ContentLine("zum fertigen Mod-Element:"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== PHASE 1: MODELLIERUNG ===", true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Blender/Maya/3DS Max:", true, false));
        lines.add(new ContentLine("3D-Model erstellen (Low-Poly empfohlen)", false, true));
        lines.add(new ContentLine("Parts als separate Objekte (o/g)", false, true));
        lines.add(new ContentLine("Sinnvolle Benennung (body, head, etc)", false, true));
        lines.add(new ContentLine("Origin an Gelenkpunkte setzen (Pivot)", false, true));
        lines.add(new ContentLine("UV-Mapping erstellen", false, true));
        lines.add(new ContentLine("Textur erstellen/zuweisen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== PHASE 2: EXPORT ===", true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("OBJ Export (Blender):", true, false));
        lines.add(new ContentLine("File > Export > Wavefront (.obj)", false, true));
        lines.add(new ContentLine("Include: Normals, UVs, Materials", false, true));
        lines.add(new ContentLine("Forward: -Z, Up: Y", false, true));
        lines.add(new ContentLine("Ergebnis: model.obj + model.mtl", false, true));
        lines.add(new ContentLine("PNG-Texturen im gleichen Ordner", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== PHASE 3: IMPORT ===", true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("In Minecraft (mit OBJAnim):", true, false));
        lines.add(new ContentLine("Druecke O fuer Editor", false, true));
        lines.add(new ContentLine("'Import OBJ' klicken", false, true));
        lines.add(new ContentLine(".obj Datei waehlen", false, true));
        lines.add(new ContentLine("MTL + Texturen werden automatisch geladen", false, true));
        lines.add(new ContentLine("Model-Vorschau pruefen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== PHASE 4: ANIMATION ===", true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Keyframe Animator:", true, false));
        lines.add(new ContentLine("Part auswaehlen", false, true));
        lines.add(new ContentLine("Keyframes hinzufuegen (+)", false, true));
        lines.add(new ContentLine("Rotation/Offset/Scale pro Frame", false, true));
        lines.add(new ContentLine("Optional: Sounds zuweisen", false, true));
        lines.add(new ContentLine("Animation Set speichern", false, true));
        lines.add(new ContentLine("Aktivitaet zuweisen (idle/walk/run/...)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== PHASE 5: ZUWEISUNG ===", true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Entity/Block/Item Editor:", true, false));
        lines.add(new ContentLine("Ziel-Entity waehlen (z.B. minecraft:cow)", false, true));
        lines.add(new ContentLine("Eigenes Model zuweisen", false, true));
        lines.add(new ContentLine("Animation Set verknuepfen", false, true));
        lines.add(new ContentLine("Optional: Behaviors konfigurieren", false, true));
        lines.add(new ContentLine("'Apply' klicken - fertig!", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== PHASE 6: TESTEN & VERTEILEN ===", true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Im Spiel testen (Entity spawnen)", false, true));
        lines.add(new ContentLine("Animationen pruefen", false, true));
        lines.add(new ContentLine("Export als Snapshot fuer Teilen", false, true));
        // The final step is flagged as highlight instead of bullet, so it has no asterisk and
        // starts at the left edge.
        lines.add(new ContentLine("Andere installieren via Import", false, false, true));

        return lines;
    }

    /**
     * Config files page: 15 rows with 2 headers, 15 x 12 + 2 x 4 = 188 pixels. Each path bullet is
     * followed by an indent-2 description whose own leading spaces and arrow place it just right
     * of the bullet text above.
     */
    private List<ContentLine> getConfigFilesContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Konfigurationsdateien", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Alle Einstellungen werden als JSON gespeichert."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Dateistruktur:", true, false));
        lines.add(new ContentLine("objanim_unified.json", false, true));
        lines.add(new ContentLine("  -> Model-Index, Texture-Mappings", 2));
        lines.add(new ContentLine("config/objanim/behavior.json", false, true));
        lines.add(new ContentLine("  -> Verhaltens-Konfiguration", 2));
        lines.add(new ContentLine("config/objanim/animation_sets/*.json", false, true));
        lines.add(new ContentLine("  -> Animation-Definitionen", 2));
        lines.add(new ContentLine("config/objanim/models/entity/*.json", false, true));
        lines.add(new ContentLine("  -> Entity-spezifische Configs", 2));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Configs werden automatisch geladen!", false, false, true));

        return lines;
    }

    /**
     * Export page, one of the shortest: 14 rows and 3 headers give 14 x 12 + 3 x 4 = 180 pixels,
     * so a 160-pixel text area yields a limit of 180 + 70 - 160 = 90. Its numbered steps are plain
     * rows, and it ends without a highlight row.
     */
    private List<ContentLine> getExportContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Export & Teilen", true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Fertige Konfigurationen koennen"));
        lines.add(new ContentLine("exportiert und geteilt werden."));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Export-Optionen:", true, false));
        lines.add(new ContentLine("Einzelnes Model + Animation", false, true));
        lines.add(new ContentLine("Komplettes Animation Set", false, true));
        lines.add(new ContentLine("Alle Einstellungen als Bundle", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Teilen:", true, false));
        lines.add(new ContentLine("1. Exportiere als ZIP"));
        lines.add(new ContentLine("2. Teile mit anderen Spielern"));
        lines.add(new ContentLine("3. Import ueber den Editor"));
        return lines;
    }

    // --- AUSTAUSCHBARE ELEMENTE ---

    private List<ContentLine> getEntitiesContent() {
        // Entity replacement page: 16 rows with 3 headers, 204 pixels. Blank rows come before each
        // section rather than after, but the spacing is the same 12 pixels either way.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Entity-Ersetzung", true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Ersetze Vanilla-Entity-Modelle"));
        lines.add(new ContentLine("durch eigene OBJ-Modelle mit Animationen."));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Unterstuetzte Entities:", true, false));
        lines.add(new ContentLine("Alle lebenden Entities (Tiere, Monster)", false, true));
        lines.add(new ContentLine("Villager und deren Varianten", false, true));
        lines.add(new ContentLine("Passive und aggressive Mobs", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Aktivitaets-Mapping:", true, false));
        lines.add(new ContentLine("Vanilla-Aktivitaet -> Custom Animation", false, true));
        lines.add(new ContentLine("z.B. EntityWalk -> walk_animation", false, true));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Vanilla-Modelle werden sauber ersetzt,", false, false, true));
        lines.add(new ContentLine("keine Render-Konflikte!", false, false, true));
        return lines;
    }

    /**
     * Block replacement page with the same shape as the entity page: 16 rows and 3 headers for 204
     * pixels, ending on one highlight row.
     */
    private List<ContentLine> getBlocksContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Block-Ersetzung", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Ersetze statische Block-Modelle"));
        lines.add(new ContentLine("durch animierte OBJ-Modelle."));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Block-Typen:", true, false));
        lines.add(new ContentLine("Statische Bloecke (Decor)", false, true));
        lines.add(new ContentLine("Animierte Bloecke (Maschinen)", false, true));
        lines.add(new ContentLine("Interaktive Bloecke", false, true));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Animation-Trigger:", true, false));
        lines.add(new ContentLine("Aktivitaetsbasiert (aktiv/inaktiv)", false, true));
        lines.add(new ContentLine("Redstone-Signal", false, true));
        lines.add(new ContentLine("Spieler-Interaktion", false, true));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Collision Box bleibt erhalten!", false, false, true));

        return lines;
    }

    /**
     * Item replacement page: 15 rows and 3 headers, 15 x 12 + 3 x 4 = 192 pixels. It ends on its
     * last bullet with no highlight row.
     */
    private List<ContentLine> getItemsContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Item-Ersetzung", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Ersetze Item-Modelle mit animierten"));
        lines.add(new ContentLine("oder statischen 3D-Modellen."));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Display-Modi:", true, false));
        lines.add(new ContentLine("In Hand (First/Third Person)", false, true));
        lines.add(new ContentLine("Im Inventar (GUI)", false, true));
        lines.add(new ContentLine("Fallen/Ground", false, true));
        lines.add(new ContentLine("Item Frame", false, true));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Animationen:", true, false));
        lines.add(new ContentLine("Idle Animation (kontinuierlich)", false, true));
        lines.add(new ContentLine("Use Animation (bei Benutzung)", false, true));
        lines.add(new ContentLine("Bob & Spin Effekte", false, true));

        return lines;
    }

    /**
     * Player replacement page: 17 rows, 3 headers, 17 x 12 + 3 x 4 = 216 pixels. The activity
     * bullets pack several names into one string per row.
     */
    private List<ContentLine> getSteveContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Steve / Player Ersetzung", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Ersetze das Player-Model durch"));
        lines.add(new ContentLine("komplett eigene Charaktere."));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Features:", true, false));
        lines.add(new ContentLine("Per-Player Customization (UUID)", false, true));
        lines.add(new ContentLine("Multiplayer-Synchronisation", false, true));
        lines.add(new ContentLine("PBR Material Support", false, true));
        lines.add(new ContentLine("Vollstaendiges Animation Mapping", false, true));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Aktivitaeten:", true, false));
        lines.add(new ContentLine("IDLE, WALK, RUN, SPRINT", false, true));
        lines.add(new ContentLine("ATTACK, SWIM, SNEAK", false, true));
        lines.add(new ContentLine("RIDING, DYING, SLEEPING", false, true));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Persistierung: config/objanim/steve/", false, false, true));
        return lines;
    }

    // --- BEHAVIOR ---

    private List<ContentLine> getBehaviorSystemContent() {
        // Behaviour page: 16 rows, 3 headers, 204 pixels. The setting keys listed here are display
        // text only; this screen neither reads nor writes them.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Behavior System", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Additives Verhaltens-System fuer Entities."));
        lines.add(new ContentLine("Vanilla-Behaviors bleiben erhalten!"));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Eingebaute Behaviors:", true, false));
        lines.add(new ContentLine("DrinkBehavior - Wasser suchen & trinken", false, true));
        lines.add(new ContentLine("EatBehavior - Grasen/Essen", false, true));
        lines.add(new ContentLine("SleepBehavior - Nachts schlafen", false, true));
        lines.add(new ContentLine("EmotionBehavior - Emotionale Reaktionen", false, true));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Konfiguration per Model:", true, false));
        lines.add(new ContentLine("sleepAtNight: true/false", false, true));
        lines.add(new ContentLine("canDrink: true/false", false, true));
        lines.add(new ContentLine("canEat: true/false", false, true));
        lines.add(new ContentLine("emotionBehaviorEnabled: true/false", false, true));

        return lines;
    }

    /**
     * Custom activities page. Its numbered steps use the plain constructor, so they appear at
     * indent 0 without asterisks, unlike pages that pass numbered steps as bullets.
     */
    private List<ContentLine> getCustomActivitiesContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Custom Activities", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Definiere eigene Aktivitaeten"));
        lines.add(new ContentLine("und binde sie an Animationen."));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Standard-Aktivitaeten:", true, false));
        lines.add(new ContentLine("idle, walking, running, attacking", false, true));
        lines.add(new ContentLine("attacked, eating, drinking", false, true));
        lines.add(new ContentLine("sleeping, lying, swimming", false, true));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Custom Activity erstellen:", true, false));
        lines.add(new ContentLine("1. Animation Set definieren"));
        lines.add(new ContentLine("2. Activity-Name vergeben"));
        lines.add(new ContentLine("3. Trigger-Bedingung festlegen"));
        lines.add(new ContentLine("4. In Behavior einbinden"));

        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Emotionen:", true, false));
        lines.add(new ContentLine("happy (Health > 90%)", false, true));
        lines.add(new ContentLine("sad (Health < 30%)", false, true));
        lines.add(new ContentLine("curious (20% Zufall)", false, true));
        lines.add(new ContentLine("scared (nach Angriff)", false, true));

        return lines;
    }

    // --- WERKZEUGE & SCULPTING ---

    private List<ContentLine> getToolsOverviewContent() {
        // Tools overview. Each tool has a header naming it, three bullets and a blank row, and two
        // highlight rows close the page. A header that follows a blank row still gets its own 4
        // extra pixels below it.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Werkzeuge Uebersicht", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("OBJAnim erweitert die Vanilla-Werkzeuge"));
        lines.add(new ContentLine("mit realistischen Sculpting-Funktionen."));
        lines.add(new ContentLine("Forme die Welt nach deinen Wuenschen!"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Verfuegbare Werkzeuge:", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("SPITZHACKE (Pickaxe)", true, false));
        lines.add(new ContentLine("Meisselt Ecken und Kanten von Steinbloecken", false, true));
        lines.add(new ContentLine("Erstellt detaillierte Oberflaechen", false, true));
        lines.add(new ContentLine("Ideal fuer Ruinen und verwittertes Gestein", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("SCHAUFEL (Shovel)", true, false));
        lines.add(new ContentLine("Formt Erde, Sand und Kies kugelfoermig", false, true));
        lines.add(new ContentLine("Erstellt sanfte Huegel und Mulden", false, true));
        lines.add(new ContentLine("Perfekt fuer Landschaftsgestaltung", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("AXT (Axe)", true, false));
        lines.add(new ContentLine("Schneidet realistische Kerben in Baeume", false, true));
        lines.add(new ContentLine("Nach genug Kerben faellt der Baum!", false, true));
        lines.add(new ContentLine("Baumstamm bricht physikalisch korrekt", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Wichtig: Sculpt-Modus muss AKTIV sein!", false, false, true));
        lines.add(new ContentLine("Druecke M um den Modus umzuschalten.", false, false, true));

        return lines;
    }

    /**
     * Pickaxe page with a numbered step list passed as bullets, a block list, tips, and a closing
     * sentence split across two highlight rows.
     */
    private List<ContentLine> getPickaxeSculptContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Spitzhacke - Block Sculpting", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Mit der Spitzhacke kannst du Steinbloecke"));
        lines.add(new ContentLine("praezise bearbeiten und formen."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("So funktioniert's:", true, false));
        lines.add(new ContentLine("1. Halte eine Spitzhacke in der Hand", false, true));
        lines.add(new ContentLine("2. Druecke M fuer Sculpt-Modus", false, true));
        lines.add(new ContentLine("3. Linksklick auf einen Steinblock", false, true));
        lines.add(new ContentLine("4. Jeder Klick meisselt Material ab", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Unterstuetzte Bloecke:", true, false));
        lines.add(new ContentLine("Stein (Stone)", false, true));
        lines.add(new ContentLine("Bruchstein (Cobblestone)", false, true));
        lines.add(new ContentLine("Steinziegel (Stone Bricks)", false, true));
        lines.add(new ContentLine("Granit, Diorit, Andesit", false, true));
        lines.add(new ContentLine("Deepslate und Varianten", false, true));
        lines.add(new ContentLine("Sandstein (alle Varianten)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Tipps:", true, false));
        // One sentence split across two bullets. The second row gets its own asterisk because
        // bullet styling is applied per ContentLine.
        lines.add(new ContentLine("Klicke mehrfach auf die gleiche Stelle", false, true));
        lines.add(new ContentLine("fuer tiefere Kerben", false, true));
        lines.add(new ContentLine("Verschiedene Seiten fuer komplexe Formen", false, true));
        lines.add(new ContentLine("Surface Nets glaettet die Kanten!", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Der Block wird nicht komplett zerstoert,", false, false, true));
        lines.add(new ContentLine("sondern nur deformiert. Perfekt fuer Deko!", false, false, true));

        return lines;
    }

    /**
     * Shovel page laid out like the pickaxe page: steps, supported blocks, examples, then two
     * highlight rows.
     */
    private List<ContentLine> getShovelSculptContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Schaufel - Terrain Formen", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Die Schaufel formt Erde und Sand"));
        lines.add(new ContentLine("mit weichen, kugelfoermigen Schnitten."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("So funktioniert's:", true, false));
        lines.add(new ContentLine("1. Halte eine Schaufel in der Hand", false, true));
        lines.add(new ContentLine("2. Druecke M fuer Sculpt-Modus", false, true));
        lines.add(new ContentLine("3. Linksklick auf Erde/Sand/Kies", false, true));
        lines.add(new ContentLine("4. Material wird kugelfoermig entfernt", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Unterstuetzte Bloecke:", true, false));
        lines.add(new ContentLine("Erde (Dirt)", false, true));
        lines.add(new ContentLine("Grasblock (Grass Block)", false, true));
        lines.add(new ContentLine("Sand (alle Varianten)", false, true));
        lines.add(new ContentLine("Kies (Gravel)", false, true));
        lines.add(new ContentLine("Ton (Clay)", false, true));
        lines.add(new ContentLine("Podsol, Myzel", false, true));
        lines.add(new ContentLine("Schnee (Schneebloecke)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Anwendungsbeispiele:", true, false));
        lines.add(new ContentLine("Sanfte Huegel in der Landschaft", false, true));
        lines.add(new ContentLine("Natuerliche Hoehleneingaenge", false, true));
        lines.add(new ContentLine("Flusslaeufe und Teiche", false, true));
        lines.add(new ContentLine("Wege und Pfade", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Kombiniere mit Surface Nets fuer", false, false, true));
        lines.add(new ContentLine("ultraweiche, natuerliche Uebergaenge!", false, false, true));

        return lines;
    }

    /**
     * Axe page with five header sections. Its closing highlight pair forms one sentence split over
     * two rows.
     */
    private List<ContentLine> getAxeChopContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Axt - Baeume Faellen", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Das Axt-System simuliert realistisches"));
        lines.add(new ContentLine("Baumfaellen mit Kerben und Physik."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("So funktioniert's:", true, false));
        lines.add(new ContentLine("1. Halte eine Axt in der Hand", false, true));
        lines.add(new ContentLine("2. Linksklick auf einen Baumstamm", false, true));
        lines.add(new ContentLine("3. Eine Kerbe erscheint im Holz", false, true));
        lines.add(new ContentLine("4. Nach ~5 Kerben faellt der Baum!", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Kerben-System:", true, false));
        lines.add(new ContentLine("Jeder Schlag erzeugt eine Kerbe", false, true));
        lines.add(new ContentLine("Kerben addieren sich auf", false, true));
        lines.add(new ContentLine("Verschiedene Hoehen = verschiedene Kerben", false, true));
        lines.add(new ContentLine("Die Fallrichtung haengt von den Kerben ab", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Baumfall-Physik:", true, false));
        lines.add(new ContentLine("Der Baum kippt realistisch um", false, true));
        lines.add(new ContentLine("Blaetter und Staemme fallen mit", false, true));
        lines.add(new ContentLine("Truemmer verteilen sich natuerlich", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Unterstuetzte Baumarten:", true, false));
        lines.add(new ContentLine("Alle Vanilla-Baumstaemme (Oak, Birch, etc)", false, true));
        lines.add(new ContentLine("Modded Baeume mit Standard-Tags", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Tipp: Druecke R fuer Model-Raycast", false, false, true));
        lines.add(new ContentLine("um praeziser auf Bloecke zu zielen!", false, false, true));

        return lines;
    }

    // --- TERRAIN ---

    private List<ContentLine> getSurfaceNetsIntroContent() {
        // Surface smoothing introduction. Four header sections of bullets are followed by a single
        // highlight row.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Was ist Surface Nets?", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Surface Nets ist ein Algorithmus der"));
        lines.add(new ContentLine("blockige Minecraft-Landschaften glaettet."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Stell dir vor:", true, false));
        lines.add(new ContentLine("Statt harter Wuerfel-Kanten siehst du", false, true));
        lines.add(new ContentLine("weiche, natuerliche Huegel und Kurven.", false, true));
        lines.add(new ContentLine("Wie eine Schneedecke ueber allem!", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Was passiert technisch?", true, false));
        lines.add(new ContentLine("Das Spiel berechnet eine glatte Oberflaeche", false, true));
        lines.add(new ContentLine("die ueber den Bloecken 'schwebt'", false, true));
        lines.add(new ContentLine("Kanten werden abgerundet", false, true));
        lines.add(new ContentLine("Uebergaenge werden weich", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Vorteile:", true, false));
        lines.add(new ContentLine("Natuerlichere Landschaften", false, true));
        lines.add(new ContentLine("Bessere Optik bei Bergen/Huegeln", false, true));
        lines.add(new ContentLine("Sculpting sieht professioneller aus", false, true));
        lines.add(new ContentLine("Funktioniert mit allen Sculpt-Tools", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Aktivierung: Druecke M zum Umschalten!", false, false, true));

        return lines;
    }

    /**
     * Mode page. Each of the three modes opens with a banner header. The mode cycle appears both
     * as a bullet here and as an indent-2 row in getKeyBindingsContent, so the two copies must be
     * edited together to stay in agreement.
     */
    private List<ContentLine> getSurfaceNetsModesContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Surface Nets Modi", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Es gibt drei Darstellungs-Modi:"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== VANILLA ===", true, false));
        lines.add(new ContentLine("Standard Minecraft-Aussehen", false, true));
        lines.add(new ContentLine("Keine Glaettung - alle Bloecke eckig", false, true));
        lines.add(new ContentLine("Beste Performance", false, true));
        lines.add(new ContentLine("Sculpting trotzdem moeglich", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== SURFACE LOW ===", true, false));
        lines.add(new ContentLine("Leichte Glaettung", false, true));
        lines.add(new ContentLine("Kanten werden abgerundet", false, true));
        lines.add(new ContentLine("Gute Performance", false, true));
        lines.add(new ContentLine("Empfohlen fuer die meisten PCs", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== SURFACE HIGH ===", true, false));
        lines.add(new ContentLine("Maximale Glaettung", false, true));
        lines.add(new ContentLine("Ultraweiche Uebergaenge", false, true));
        lines.add(new ContentLine("Hoeherer Rechenaufwand", false, true));
        lines.add(new ContentLine("Fuer leistungsstarke PCs", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Modus wechseln:", true, false));
        lines.add(new ContentLine("Druecke M mehrfach um durchzuschalten", false, true));
        lines.add(new ContentLine("Vanilla -> Surface Low -> Surface High", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Tipp: Starte mit 'Surface Low'", false, false, true));
        lines.add(new ContentLine("und teste deine Performance!", false, false, true));

        return lines;
    }

    /**
     * Compatible blocks page. Four category headers each introduce bullets, and the last category
     * has no trailing blank row, so the page ends right after its final bullet.
     */
    private List<ContentLine> getSurfaceNetsBlocksContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Kompatible Bloecke", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Surface Nets funktioniert mit:"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("NATUERLICHE BLOECKE:", true, false));
        lines.add(new ContentLine("Stein und alle Varianten", false, true));
        lines.add(new ContentLine("Erde, Gras, Podsol", false, true));
        lines.add(new ContentLine("Sand und roter Sand", false, true));
        lines.add(new ContentLine("Kies", false, true));
        lines.add(new ContentLine("Ton", false, true));
        lines.add(new ContentLine("Schnee", false, true));
        lines.add(new ContentLine("Terracotta (alle Farben)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("ERZE:", true, false));
        lines.add(new ContentLine("Kohle, Eisen, Gold", false, true));
        lines.add(new ContentLine("Diamant, Smaragd", false, true));
        lines.add(new ContentLine("Kupfer, Lapislazuli", false, true));
        lines.add(new ContentLine("Redstone", false, true));
        lines.add(new ContentLine("Deepslate-Varianten", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("NETHER/END:", true, false));
        lines.add(new ContentLine("Netherrack", false, true));
        lines.add(new ContentLine("Basalt", false, true));
        lines.add(new ContentLine("Blackstone", false, true));
        lines.add(new ContentLine("End Stone", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("NICHT unterstuetzt:", true, false));
        lines.add(new ContentLine("Holz und Planken", false, true));
        lines.add(new ContentLine("Glas und transparente Bloecke", false, true));
        lines.add(new ContentLine("Redstone-Komponenten", false, true));
        lines.add(new ContentLine("Truhen, Oefen, etc.", false, true));

        return lines;
    }

    // --- STEUERUNG ---

    private List<ContentLine> getKeyBindingsContent() {
        // Key bindings page. Each key is a bullet followed by an indent-2 description whose four
        // leading spaces push it slightly past the bullet text at 20 pixels. The key letters are
        // text only and are not read from any key mapping.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Tastenbelegung", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Alle Tasten koennen in den Optionen"));
        lines.add(new ContentLine("unter 'Steuerung' angepasst werden."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== HAUPTTASTEN ===", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("O - OBJAnim Editor oeffnen", false, true));
        lines.add(new ContentLine("    Hauptmenue fuer alle Einstellungen", 2));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("M - Sculpt-Modus umschalten", false, true));
        lines.add(new ContentLine("    Vanilla -> Surface Low -> Surface High", 2));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("R - Model-Raycast umschalten", false, true));
        lines.add(new ContentLine("    Praeziseres Zielen auf 3D-Modelle", 2));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== IM EDITOR ===", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("ESC - Editor schliessen", false, true));
        lines.add(new ContentLine("Tab - Zwischen Bereichen wechseln", false, true));
        lines.add(new ContentLine("Enter - Auswahl bestaetigen", false, true));
        lines.add(new ContentLine("Pfeiltasten - Navigation in Listen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== ANIMATOR ===", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Space - Animation abspielen/pausieren", false, true));
        lines.add(new ContentLine("+/- - Keyframe hinzufuegen/entfernen", false, true));
        lines.add(new ContentLine("Mausrad - Timeline scrollen", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Tasten koennen in Optionen > Steuerung", false, false, true));
        lines.add(new ContentLine("> OBJAnim angepasst werden!", false, false, true));

        return lines;
    }

    /**
     * Mouse controls page. Three banner sections each start with a header, a blank row and then
     * bullets or sub-headers, and the page has no highlight row.
     */
    private List<ContentLine> getMouseControlsContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Maus-Steuerung", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== IM SPIEL ===", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Linksklick:", true, false));
        lines.add(new ContentLine("Mit Spitzhacke: Block meisseln", false, true));
        lines.add(new ContentLine("Mit Schaufel: Terrain formen", false, true));
        lines.add(new ContentLine("Mit Axt: Baum kerben", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Rechtsklick:", true, false));
        lines.add(new ContentLine("Normales Minecraft-Verhalten", false, true));
        lines.add(new ContentLine("Bloecke platzieren etc.", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== IM EDITOR ===", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Linksklick: Auswaehlen", false, true));
        lines.add(new ContentLine("Rechtsklick: Kontextmenue", false, true));
        lines.add(new ContentLine("Mausrad: Scrollen / Zoom", false, true));
        lines.add(new ContentLine("Mittlere Maustaste: Ansicht drehen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== 3D-VORSCHAU ===", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Linke Maustaste gehalten: Drehen", false, true));
        lines.add(new ContentLine("Rechte Maustaste gehalten: Verschieben", false, true));
        lines.add(new ContentLine("Mausrad: Zoom rein/raus", false, true));

        return lines;
    }

    /**
     * Editor navigation page. Each area is named by a header followed by two or three bullets, and
     * a single highlight row ends it.
     */
    private List<ContentLine> getEditorNavigationContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Editor Navigation", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Der OBJAnim Editor ist in Bereiche"));
        lines.add(new ContentLine("aufgeteilt fuer einfache Bedienung."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Haupt-Bereiche:", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("ENTITY EDITOR", true, false));
        lines.add(new ContentLine("Ersetze Entity-Modelle (Tiere, Monster)", false, true));
        lines.add(new ContentLine("Weise Animationen zu", false, true));
        lines.add(new ContentLine("Konfiguriere Verhaltensweisen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("BLOCK EDITOR", true, false));
        lines.add(new ContentLine("Ersetze Block-Modelle", false, true));
        lines.add(new ContentLine("Erstelle animierte Bloecke", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("ITEM EDITOR", true, false));
        lines.add(new ContentLine("Ersetze Item-Modelle", false, true));
        lines.add(new ContentLine("Konfiguriere Display-Modi", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("ANIMATOR", true, false));
        lines.add(new ContentLine("Erstelle und bearbeite Animationen", false, true));
        lines.add(new ContentLine("Timeline mit Keyframes", false, true));
        lines.add(new ContentLine("Sound-Zuweisung", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("IMPORT/EXPORT", true, false));
        lines.add(new ContentLine("OBJ-Modelle importieren", false, true));
        lines.add(new ContentLine("Konfigurationen exportieren", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Navigation: Klicke auf Tabs oben im Editor", false, false, true));

        return lines;
    }

    // --- TIPPS & TRICKS ---

    private List<ContentLine> getCommonMistakesContent() {
        // Common mistakes page. Each problem is a quoted header, so the quote marks are drawn as
        // text in the title colour, followed by solution bullets.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Haeufige Fehler", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Hier sind die haeufigsten Probleme"));
        lines.add(new ContentLine("und wie du sie loesen kannst:"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("'Sculpting funktioniert nicht'", true, false));
        lines.add(new ContentLine("Loesung: Druecke M fuer Sculpt-Modus!", false, true));
        lines.add(new ContentLine("Der Modus muss aktiv sein.", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("'Model wird nicht angezeigt'", true, false));
        lines.add(new ContentLine("Loesung: Pruefe den Dateipfad", false, true));
        lines.add(new ContentLine("OBJ + MTL muessen im gleichen Ordner sein", false, true));
        lines.add(new ContentLine("Texturen als PNG (nicht JPG)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("'Animation ruckelt'", true, false));
        lines.add(new ContentLine("Loesung: Mindestens 2 Keyframes setzen", false, true));
        lines.add(new ContentLine("Letzter Keyframe = erster (Loop)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("'Baum faellt nicht'", true, false));
        lines.add(new ContentLine("Loesung: Mehr Kerben machen (~5 noetig)", false, true));
        lines.add(new ContentLine("Alle Kerben auf gleicher Hoehe", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("'Texturen fehlen'", true, false));
        lines.add(new ContentLine("Loesung: MTL-Datei pruefen", false, true));
        lines.add(new ContentLine("Textur-Pfade muessen stimmen", false, true));
        lines.add(new ContentLine("PNG-Format verwenden", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("'Performance-Probleme'", true, false));
        lines.add(new ContentLine("Loesung: Surface Nets auf 'Low' stellen", false, true));
        lines.add(new ContentLine("Oder 'Vanilla' fuer beste Performance", false, true));

        return lines;
    }

    /**
     * Performance page. Five upper-case headers each introduce three bullets, separated by blank
     * rows.
     */
    private List<ContentLine> getPerformanceTipsContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Performance Tipps", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("So laeuft OBJAnim fluessig:"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("ALLGEMEIN:", true, false));
        lines.add(new ContentLine("Mindestens 4GB RAM fuer Minecraft", false, true));
        lines.add(new ContentLine("Java 64-bit Version verwenden", false, true));
        lines.add(new ContentLine("Render-Distanz reduzieren (8-12 Chunks)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("SURFACE NETS:", true, false));
        lines.add(new ContentLine("'Vanilla' = beste Performance", false, true));
        lines.add(new ContentLine("'Surface Low' = guter Kompromiss", false, true));
        lines.add(new ContentLine("'Surface High' = fuer starke PCs", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("MODELLE:", true, false));
        lines.add(new ContentLine("Low-Poly Modelle bevorzugen", false, true));
        lines.add(new ContentLine("Max. 5000 Vertices pro Model", false, true));
        lines.add(new ContentLine("Texturen max. 1024x1024 Pixel", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("ANIMATIONEN:", true, false));
        lines.add(new ContentLine("Werden beim Start 'gebacken'", false, true));
        lines.add(new ContentLine("Erster Start kann laenger dauern", false, true));
        lines.add(new ContentLine("Danach 30x schneller!", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("KOMPATIBILITAET:", true, false));
        lines.add(new ContentLine("Sodium/Embeddium wird unterstuetzt", false, true));
        lines.add(new ContentLine("Shader koennen Probleme machen", false, true));
        lines.add(new ContentLine("Optifine nicht empfohlen", false, true));

        return lines;
    }

    /**
     * Tips page. Each banner header is followed directly by bullets with no blank row in between,
     * so its first bullet starts 16 pixels below the banner.
     */
    private List<ContentLine> getProTipsContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Profi-Tipps", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Fortgeschrittene Techniken fuer Experten:"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== MODELLIERUNG ===", true, false));
        lines.add(new ContentLine("Parts sinnvoll benennen (arm_L, arm_R)", false, true));
        lines.add(new ContentLine("Origin/Pivot an Gelenke setzen", false, true));
        lines.add(new ContentLine("Separate Objekte fuer animierte Teile", false, true));
        lines.add(new ContentLine("UV-Inseln kompakt anordnen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== ANIMATIONEN ===", true, false));
        lines.add(new ContentLine("Ease-In/Ease-Out fuer natuerliche Bewegung", false, true));
        lines.add(new ContentLine("Sound-Events an Keyframes binden", false, true));
        lines.add(new ContentLine("Mehrere Animation Sets pro Entity", false, true));
        lines.add(new ContentLine("Activity-basiertes Switching nutzen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== SCULPTING ===", true, false));
        lines.add(new ContentLine("Mit R-Taste praeziser zielen", false, true));
        lines.add(new ContentLine("Surface Nets fuer weiche Kanten", false, true));
        lines.add(new ContentLine("Grosse Strukturen erst grob formen", false, true));
        lines.add(new ContentLine("Details zum Schluss hinzufuegen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== WORKFLOWS ===", true, false));
        lines.add(new ContentLine("Blender -> OBJ -> OBJAnim -> Test", false, true));
        lines.add(new ContentLine("Iterativ arbeiten (kleine Schritte)", false, true));
        lines.add(new ContentLine("Backups der config/ Ordner machen!", false, true));
        lines.add(new ContentLine("Export-Snapshots zum Teilen nutzen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("=== VERSTECKTE FEATURES ===", true, false));
        lines.add(new ContentLine("PBR-Texturen fuer Steve-Model", false, true));
        lines.add(new ContentLine("Per-Player UUID Customization", false, true));
        lines.add(new ContentLine("Behavior-System fuer KI-Verhalten", false, true));
        lines.add(new ContentLine("Custom Sounds in OGG/WAV Format", false, true));

        return lines;
    }

    // --- SOUND SYSTEM ---

    private List<ContentLine> getSoundBasicsContent() {
        // Sound basics page: 16 rows with 3 headers, 204 pixels. With a 160-pixel text area its
        // limit is 204 + 70 - 160 = 114.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Sound System Grundlagen", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("OBJAnim ermoeglicht das Abspielen"));
        lines.add(new ContentLine("eigener Sounds bei Animationen."));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Wie funktioniert es?", true, false));
        lines.add(new ContentLine("Sounds werden an Keyframes gebunden", false, true));
        lines.add(new ContentLine("Bei Erreichen des Keyframes spielt Sound", false, true));
        lines.add(new ContentLine("Wahrscheinlichkeit ist einstellbar", false, true));
        lines.add(new ContentLine("Verschiedene Modi fuer Trigger", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Sound-Ordner:", true, false));
        lines.add(new ContentLine("config/objanim/customsound/", false, true));
        lines.add(new ContentLine("Hier kommen deine .ogg Dateien rein", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Der Ordner wird automatisch erstellt!", false, false, true));

        return lines;
    }

    /**
     * Custom sounds page. Its four steps are numbered header rows rather than bullets, each
     * followed by bullets and a blank row.
     */
    private List<ContentLine> getCustomSoundsContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Custom Sounds hinzufuegen", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Schritt fuer Schritt Anleitung:"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("1. SOUND VORBEREITEN", true, false));
        lines.add(new ContentLine("Konvertiere zu OGG Vorbis Format", false, true));
        lines.add(new ContentLine("Mono oder Stereo moeglich", false, true));
        lines.add(new ContentLine("Empfohlen: 44.1kHz, 128kbps", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("2. DATEI KOPIEREN", true, false));
        lines.add(new ContentLine("Lege .ogg in config/objanim/customsound/", false, true));
        lines.add(new ContentLine("Dateiname ohne Leerzeichen/Umlaute", false, true));
        lines.add(new ContentLine("Beispiel: meow.ogg, sword_swing.ogg", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("3. IM EDITOR ZUWEISEN", true, false));
        lines.add(new ContentLine("Oeffne Animation Editor", false, true));
        lines.add(new ContentLine("Waehle einen Keyframe aus", false, true));
        lines.add(new ContentLine("Klicke Sound Button", false, true));
        lines.add(new ContentLine("Waehle deinen Sound aus der Liste", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("4. OPTIONEN EINSTELLEN", true, false));
        lines.add(new ContentLine("Chance: 0.0 - 1.0 (0% - 100%)", false, true));
        lines.add(new ContentLine("Modus: ANY, IDLE, RUNNING, etc.", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Speichern nicht vergessen!", false, false, true));

        return lines;
    }

    /**
     * Trigger modes page. Each mode is its own header with two bullets under it, and the page ends
     * without a highlight row.
     */
    private List<ContentLine> getSoundTriggersContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Sound-Trigger Modi", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Wann soll der Sound spielen?"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("ANY", true, false));
        lines.add(new ContentLine("Immer wenn Keyframe erreicht wird", false, true));
        lines.add(new ContentLine("Unabhaengig vom Entity-Zustand", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("IDLE", true, false));
        lines.add(new ContentLine("Nur wenn Entity still steht", false, true));
        lines.add(new ContentLine("Gut fuer: Atmen, Schnurren, etc.", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("RUNNING", true, false));
        lines.add(new ContentLine("Nur wenn Entity sich bewegt", false, true));
        lines.add(new ContentLine("Gut fuer: Schritte, Keuchen, etc.", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("ATTACK", true, false));
        lines.add(new ContentLine("Nur bei Angriffsanimation", false, true));
        lines.add(new ContentLine("Gut fuer: Schwertschwung, Knurren", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("NIGHT", true, false));
        lines.add(new ContentLine("Nur nachts (in-game Zeit)", false, true));
        lines.add(new ContentLine("Gut fuer: Wolfsgeheul, Gruseliges", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("DAY", true, false));
        lines.add(new ContentLine("Nur tagsueber", false, true));
        lines.add(new ContentLine("Gut fuer: Vogelzwitschern, etc.", false, true));

        return lines;
    }

    /**
     * Audio formats page: five header sections of bullets, closed by two highlight rows.
     */
    private List<ContentLine> getAudioFormatsContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Audio Formate", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Unterstuetzte Formate:"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("OGG VORBIS (empfohlen)", true, false));
        lines.add(new ContentLine("Beste Kompression bei guter Qualitaet", false, true));
        lines.add(new ContentLine("Natives Minecraft-Format", false, true));
        lines.add(new ContentLine("Kleine Dateigroesse", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Konvertierung mit Audacity:", true, false));
        lines.add(new ContentLine("1. Datei oeffnen (MP3, WAV, etc.)", false, true));
        lines.add(new ContentLine("2. Datei -> Exportieren -> OGG", false, true));
        lines.add(new ContentLine("3. Qualitaet: 5-7 (mittelhoch)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Online-Konverter:", true, false));
        lines.add(new ContentLine("audio.online-convert.com", false, true));
        lines.add(new ContentLine("convertio.co", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Technische Empfehlungen:", true, false));
        lines.add(new ContentLine("Sample Rate: 44100 Hz", false, true));
        lines.add(new ContentLine("Bitrate: 96-128 kbps", false, true));
        lines.add(new ContentLine("Channels: Mono (fuer 3D Sound)", false, true));
        lines.add(new ContentLine("Max. Laenge: 30 Sekunden", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Mono = 3D positioniert im Raum", false, false, true));
        lines.add(new ContentLine("Stereo = feste Links/Rechts Ausgabe", false, false, true));

        return lines;
    }

    // --- TROUBLESHOOTING ---

    private List<ContentLine> getTroubleshootingCommonContent() {
        // Troubleshooting page. Like the mistakes page, each problem is a quoted header followed
        // by checklist bullets.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Haeufige Probleme", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("'Model wird nicht angezeigt'", true, false));
        lines.add(new ContentLine("OBJ-Datei in korrektem Ordner?", false, true));
        lines.add(new ContentLine("config/objanim/models/entities/", false, true));
        lines.add(new ContentLine("Dateiendung .obj (kleingeschrieben)?", false, true));
        lines.add(new ContentLine("MTL-Datei vorhanden?", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("'Texturen sind schwarz/pink'", true, false));
        lines.add(new ContentLine("Texturpfade in MTL pruefen", false, true));
        lines.add(new ContentLine("PNG-Format verwenden", false, true));
        lines.add(new ContentLine("Texturen neben OBJ ablegen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("'Animation spielt nicht'", true, false));
        lines.add(new ContentLine("Mindestens 2 Keyframes noetig", false, true));
        lines.add(new ContentLine("Animation dem Entity zugewiesen?", false, true));
        lines.add(new ContentLine("Richtiger Activity-Typ gewaehlt?", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("'Sound spielt nicht'", true, false));
        lines.add(new ContentLine("OGG-Format korrekt?", false, true));
        lines.add(new ContentLine("Datei in customsound/ Ordner?", false, true));
        lines.add(new ContentLine("Chance > 0 eingestellt?", false, true));
        lines.add(new ContentLine("Minecraft Sound an?", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("'Editor oeffnet sich nicht'", true, false));
        lines.add(new ContentLine("Taste O druecken", false, true));
        lines.add(new ContentLine("Nicht im Menue sondern im Spiel", false, true));
        lines.add(new ContentLine("Keybind-Konflikt pruefen", false, true));

        return lines;
    }

    /**
     * Crash page. Exception names are bullets, and their remedies are indent-2 rows that start
     * with two spaces and an arrow, so each remedy hangs just right of the bullet text it follows.
     */
    private List<ContentLine> getCrashAnalysisContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Crash-Analyse", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Was tun bei einem Crash?"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("1. CRASH-REPORT FINDEN", true, false));
        lines.add(new ContentLine(".minecraft/crash-reports/", false, true));
        lines.add(new ContentLine("Neueste Datei oeffnen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("2. NACH OBJANIM SUCHEN", true, false));
        lines.add(new ContentLine("Strg+F -> 'objanim'", false, true));
        lines.add(new ContentLine("Stack Trace analysieren", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("3. HAEUFIGE CRASH-URSACHEN", true, false));
        lines.add(new ContentLine("OutOfMemoryError:", false, true));
        lines.add(new ContentLine("  -> Mehr RAM zuweisen", 2));
        lines.add(new ContentLine("NullPointerException:", false, true));
        lines.add(new ContentLine("  -> Fehlende Konfiguration", 2));
        lines.add(new ContentLine("FileNotFoundException:", false, true));
        lines.add(new ContentLine("  -> Model/Textur fehlt", 2));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("4. LOESUNG VERSUCHEN", true, false));
        lines.add(new ContentLine("Config-Ordner loeschen (Backup!)", false, true));
        lines.add(new ContentLine("Mod neu installieren", false, true));
        lines.add(new ContentLine("Andere Mods deaktivieren", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Bei anhaltendem Problem:", false, false, true));
        lines.add(new ContentLine("Crash-Report im Forum posten!", false, false, true));

        return lines;
    }

    /**
     * Log page. Sections are upper-case headers. The single indent-2 row under the main log bullet
     * starts level with the bullet text.
     */
    private List<ContentLine> getLogFilesContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Log-Dateien", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("OBJAnim schreibt eigene Logs:"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("SPEICHERORT:", true, false));
        lines.add(new ContentLine("config/objanim/logs/", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("LOG-TYPEN:", true, false));
        lines.add(new ContentLine("objanim.log - Hauptlog", false, true));
        lines.add(new ContentLine("Enthaelt alle Mod-Aktivitaeten", 2));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("WICHTIGE LOG-EINTRAEGE:", true, false));
        lines.add(new ContentLine("[INFO] - Normale Meldungen", false, true));
        lines.add(new ContentLine("[WARN] - Warnungen beachten", false, true));
        lines.add(new ContentLine("[ERROR] - Fehler beheben!", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("WAS SUCHEN?", true, false));
        lines.add(new ContentLine("'Failed to load' -> Ladefehler", false, true));
        lines.add(new ContentLine("'Exception' -> Programmfehler", false, true));
        lines.add(new ContentLine("'Not found' -> Fehlende Datei", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("MINECRAFT LOGS:", true, false));
        lines.add(new ContentLine(".minecraft/logs/latest.log", false, true));
        lines.add(new ContentLine("Auch hier nach 'objanim' suchen", false, true));

        return lines;
    }

    /**
     * FAQ page. Questions are headers and answers are bullets. A continuation of an answer is
     * another bullet without the prefix, so it also gets an asterisk.
     */
    private List<ContentLine> getFaqContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Haeufig gestellte Fragen (FAQ)", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("F: Welche Minecraft-Version?", true, false));
        lines.add(new ContentLine("A: 1.21.x mit NeoForge", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("F: Funktioniert es auf Servern?", true, false));
        lines.add(new ContentLine("A: Ja, aber alle brauchen die Mod", false, true));
        lines.add(new ContentLine("Server UND Client installieren", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("F: Kann ich meine Models teilen?", true, false));
        lines.add(new ContentLine("A: Ja! Exportiere den config/objanim/", false, true));
        lines.add(new ContentLine("Ordner und teile ihn", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("F: Wie viel RAM brauche ich?", true, false));
        lines.add(new ContentLine("A: Mindestens 4GB zugewiesen", false, true));
        lines.add(new ContentLine("Empfohlen: 6-8GB fuer grosse Models", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("F: Gibt es Mod-Kompatibilitaet?", true, false));
        lines.add(new ContentLine("A: Mit den meisten Mods kompatibel", false, true));
        lines.add(new ContentLine("Konflikte moeglich bei anderen", false, true));
        lines.add(new ContentLine("Render/Entity-Mods", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("F: Werden Updates kommen?", true, false));
        lines.add(new ContentLine("A: Ja, aktive Entwicklung!", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("F: Wo kann ich Feedback geben?", true, false));
        lines.add(new ContentLine("A: GitHub Issues oder Discord", false, true));

        return lines;
    }

    // --- FORTGESCHRITTEN ---

    private List<ContentLine> getComplexAnimationsContent() {
        // Advanced animation page. Four header sections list techniques as bullets, and two
        // highlight rows follow.
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Komplexe Animationen", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Fortgeschrittene Animation-Techniken:"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("VERKETTETE ANIMATIONEN", true, false));
        lines.add(new ContentLine("Mehrere Animations-Sets kombinieren", false, true));
        lines.add(new ContentLine("Uebergaenge zwischen Sets", false, true));
        lines.add(new ContentLine("Beispiel: Idle -> Walk -> Run", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("EASING FUNKTIONEN", true, false));
        lines.add(new ContentLine("Linear: Gleichmaessige Bewegung", false, true));
        lines.add(new ContentLine("EaseIn: Langsam starten", false, true));
        lines.add(new ContentLine("EaseOut: Langsam stoppen", false, true));
        lines.add(new ContentLine("EaseInOut: Beides kombiniert", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("LOOP-TYPEN", true, false));
        lines.add(new ContentLine("Loop: Endlos wiederholen", false, true));
        lines.add(new ContentLine("Once: Einmal abspielen", false, true));
        lines.add(new ContentLine("PingPong: Vor und zurueck", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("KEYFRAME-TIMING", true, false));
        lines.add(new ContentLine("Nutze verschiedene Abstände", false, true));
        lines.add(new ContentLine("Eng = schnelle Bewegung", false, true));
        lines.add(new ContentLine("Weit = langsame Bewegung", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Experimentiere mit Timing!", false, false, true));
        lines.add(new ContentLine("Kleine Aenderungen = grosser Effekt", false, false, true));

        return lines;
    }

    /**
     * Multi-part page. The hierarchy uses indent-2 rows under the parent bullet, so each child's
     * leading spaces and arrow place it just right of the parent's text.
     */
    private List<ContentLine> getMultiPartModelsContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Multi-Part Modelle", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Modelle mit beweglichen Teilen:"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("VORBEREITUNG IN BLENDER:", true, false));
        lines.add(new ContentLine("Teile als separate Objekte erstellen", false, true));
        lines.add(new ContentLine("Klare Namensgebung: arm_left, leg_right", false, true));
        lines.add(new ContentLine("Pivot-Punkte korrekt setzen!", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("HIERARCHIE:", true, false));
        lines.add(new ContentLine("body (Hauptkoerper)", false, true));
        lines.add(new ContentLine("  -> head (Kind von body)", 2));
        lines.add(new ContentLine("  -> arm_left (Kind von body)", 2));
        lines.add(new ContentLine("  -> arm_right (Kind von body)", 2));
        lines.add(new ContentLine("  -> leg_left (Kind von body)", 2));
        lines.add(new ContentLine("  -> leg_right (Kind von body)", 2));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("PIVOT-PUNKTE:", true, false));
        lines.add(new ContentLine("Origin = Drehpunkt der Animation", false, true));
        lines.add(new ContentLine("Arm: Origin an der Schulter", false, true));
        lines.add(new ContentLine("Bein: Origin an der Huefte", false, true));
        lines.add(new ContentLine("Kopf: Origin am Hals", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("EXPORT-TIPP:", true, false));
        lines.add(new ContentLine("Blender: Apply All Transforms vor Export", false, true));
        lines.add(new ContentLine("Masstab 1.0, Rotation 0/0/0", false, true));

        return lines;
    }

    /**
     * Runtime manipulation page. Four header sections of three bullets each end with one highlight
     * row.
     */
    private List<ContentLine> getRealtimeManipContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("Echtzeit-Manipulation", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("Dynamische Aenderungen waehrend Spiel:"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("ENTITY-SCALING", true, false));
        lines.add(new ContentLine("Entities koennen skaliert werden", false, true));
        lines.add(new ContentLine("Uniform oder per-Achse (X/Y/Z)", false, true));
        lines.add(new ContentLine("Aendert auch Hitbox!", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("FARB-TINTING", true, false));
        lines.add(new ContentLine("RGB-Farbwerte ueberlegen", false, true));
        lines.add(new ContentLine("Fuer Schadens-Effekte (rot blinken)", false, true));
        lines.add(new ContentLine("Team-Farben", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("TRANSPARENZ", true, false));
        lines.add(new ContentLine("Alpha-Wert einstellbar", false, true));
        lines.add(new ContentLine("Fuer Unsichtbarkeits-Effekte", false, true));
        lines.add(new ContentLine("Fade-In / Fade-Out", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("TEXTUR-WECHSEL", true, false));
        lines.add(new ContentLine("Texturen zur Laufzeit wechseln", false, true));
        lines.add(new ContentLine("Fuer verschiedene Skins", false, true));
        lines.add(new ContentLine("Schadens-Texturen", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Alles ueber Behavior-System steuerbar!", false, false, true));

        return lines;
    }

    /**
     * Developer page. The code samples are bullet rows whose text begins with comment slashes or a
     * call; they are plain strings and nothing here runs them. A plain blank row separates the two
     * samples.
     */
    private List<ContentLine> getApiContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine("API fuer Entwickler", true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("OBJAnim bietet eine API fuer Mod-Devs:"));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("MAVEN DEPENDENCY:", true, false));
        lines.add(new ContentLine("(Siehe GitHub fuer aktuelle Version)", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("HAUPT-KLASSEN:", true, false));
        lines.add(new ContentLine("ModelManager - Model laden/verwalten", false, true));
        lines.add(new ContentLine("AnimationManager - Animationen", false, true));
        lines.add(new ContentLine("BehaviorManager - Verhalten steuern", false, true));
        lines.add(new ContentLine("CustomSoundManager - Sounds abspielen", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("EVENTS:", true, false));
        lines.add(new ContentLine("ModelLoadedEvent - Model wurde geladen", false, true));
        lines.add(new ContentLine("AnimationTickEvent - Animation-Frame", false, true));
        lines.add(new ContentLine("KeyframeReachedEvent - Keyframe erreicht", false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine("BEISPIEL-CODE:", true, false));
        lines.add(new ContentLine("// Model fuer Entity laden", false, true));
        lines.add(new ContentLine("ModelManager.loadModel(entity, path);", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("// Animation abspielen", false, true));
        lines.add(new ContentLine("AnimationManager.play(entity, \"idle\");", false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine("Dokumentation auf GitHub!", false, false, true));

        return lines;
    }
}
