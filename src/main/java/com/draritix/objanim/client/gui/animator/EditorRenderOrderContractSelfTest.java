/*
 * Static source-order check, run from the project root, that each listed editor screen's render
 * method draws its background, then its own content, then its widgets. It also checks that these
 * screens hold their parts in that order. It reads each screen's Java source as text and finds
 * marker strings with successive indexOf searches, each starting where the previous one matched.
 * verify covers screens that draw their own background and widget pass. verifyPostWidgetContent
 * covers drawing that must stay above the widgets. verifySuperOwnedBackground covers a nested
 * screen that leaves the whole pass to Screen.render. Any broken rule throws an AssertionError
 * naming the file; reaching the final print means every check passed.
 */
package com.draritix.objanim.client.gui.animator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Keeps Animator surfaces in a fixed background, content, widgets render order. */
public final class EditorRenderOrderContractSelfTest {

    /**
     * Relative path, so it resolves against the working directory and the test only finds the
     * sources when started from the project root.
     */
    private static final Path SOURCE_ROOT =
            Path.of("src", "main", "java", "com", "draritix", "objanim");
    private static final Path CLIENT_ROOT = SOURCE_ROOT.resolve("client");
    private static final Path GUI_ROOT =
            SOURCE_ROOT.resolve(Path.of("client", "gui"));
    private static final Path WORKBENCH_ROOT =
            SOURCE_ROOT.resolve(Path.of("workbench", "client"));

    private EditorRenderOrderContractSelfTest() {}

    public static void main(String[] args) {
        // Each call pairs a file with the name its render method gives the GuiGraphics parameter
        // and two markers that bracket that screen's own content drawing.
        verify(GUI_ROOT.resolve("OBJPartAnimatorScreen.java"),
                "gg", "layoutInspectorWidgets();", "renderLiveInset(gg, partialTicks);");
        verify(GUI_ROOT.resolve("BoneAnimatorScreen.java"),
                "gg", "layoutInspectorWidgets();", "renderLiveInset(gg);");
        verify(GUI_ROOT.resolve("InflowEditorScreen.java"),
                "graphics", "// Title", "\"Saved Inflows:\"");
        verify(WORKBENCH_ROOT.resolve("ModelEditorScreen.java"),
                "g", "// Green mode label", "steveIntegration.render(g, width, height, partial);");
        // ModelEditorScreen is checked twice without conflict: verify counts super.render calls on
        // the outer "g" parameter, while this call counts those on the nested screen's
        // "guiGraphics" parameter.
        verifySuperOwnedBackground(WORKBENCH_ROOT.resolve("ModelEditorScreen.java"),
                "guiGraphics", "private static class RiggingTargetSelectionScreen",
                "// Draw info text");
        verify(WORKBENCH_ROOT.resolve("TexturePickerScreen.java"),
                "g", "// Title", "// Page indicator");
        verify(WORKBENCH_ROOT.resolve("RiggingTargetSelectionScreen.java"),
                "graphics", "// Title", "graphics.drawString(this.font, subtitle");
        verify(GUI_ROOT.resolve("HelpScreen.java"),
                "graphics", "// Header", "renderContent(graphics, mouseX, mouseY);");
        verify(GUI_ROOT.resolve("BehaviorEditorScreen.java"),
                "graphics", "// BehaviorList is an input child",
                "behaviorList.render(graphics, mouseX, mouseY, partialTick);");
        verifyPostWidgetContent(GUI_ROOT.resolve("BehaviorEditorScreen.java"),
                "graphics", "graphics.drawCenteredString(this.font, this.title",
                "tooltipHelper.render(graphics, mouseX, mouseY);");
        verify(CLIENT_ROOT.resolve("ThumbnailProgressScreen.java"),
                "gg", "int w = this.width;", "gg.drawString(font, sub");
        System.out.println("EditorRenderOrderContractSelfTest: OK");
    }

    /**
     * Each search starts at the previous match, so the positions only increase when the steps
     * appear in the required order. The requires run in the same order, so the first message names
     * the earliest step that is missing or out of place.
     */
    private static void verify(Path path, String graphicsName,
                               String firstContentMarker, String finalContentMarker) {
        String fileName = path.getFileName().toString();
        String source = read(path);
        int render = source.indexOf("public void render(GuiGraphics " + graphicsName);
        // A missing earlier marker gives -1, which indexOf treats as a search from the start, so
        // the require that compares it to its predecessor fails first.
        int background = source.indexOf("this.renderBackground(" + graphicsName + ",", render);
        int content = source.indexOf(firstContentMarker, background);
        int finalContent = source.indexOf(finalContentMarker, content);
        int widgets = source.indexOf("renderEditorWidgets(" + graphicsName + ",", finalContent);
        require(render >= 0, fileName + " render method missing");
        require(background > render, fileName + " does not prepare its background first");
        require(content > background, fileName + " starts content before its background pass");
        require(finalContent > content, fileName + " final custom content marker is missing");
        require(widgets > finalContent, fileName + " widgets are not rendered after editor content");
        // These counts cover the whole file, not just render: a second background call or any
        // super.render call with this parameter name anywhere fails the check.
        require(count(source, "this.renderBackground(" + graphicsName + ",") == 1,
                fileName + " must invoke the Vanilla blur/background exactly once");
        require(count(source, "super.render(" + graphicsName + ",") == 0,
                fileName + " must not invoke Screen.render's late background pass");
        require(source.contains("for (Renderable renderable : this.renderables)"),
                fileName + " does not preserve Screen's complete widget pass");
        // Only requires the depth-test call to occur somewhere after the widget call in the file
        // text.
        require(source.indexOf("disableDepthTest();", widgets) > widgets,
                fileName + " does not isolate widgets from the 3-D depth buffer");
    }

    /**
     * The title draw and the tooltip must both come after the widget pass, with the tooltip last,
     * so both are painted over the widgets.
     */
    private static void verifyPostWidgetContent(Path path, String graphicsName,
                                                String firstPostWidgetMarker, String lastPostWidgetMarker) {
        String fileName = path.getFileName().toString();
        String source = read(path);
        int render = source.indexOf("public void render(GuiGraphics " + graphicsName);
        int widgets = source.indexOf("renderEditorWidgets(" + graphicsName + ",", render);
        int firstPostWidget = source.indexOf(firstPostWidgetMarker, widgets);
        int lastPostWidget = source.indexOf(lastPostWidgetMarker, firstPostWidget);
        require(widgets > render, fileName + " widget pass missing");
        require(firstPostWidget > widgets, fileName + " title must remain above widgets");
        require(lastPostWidget > firstPostWidget, fileName + " tooltip must remain the final overlay");
    }

    private static void verifySuperOwnedBackground(Path path, String graphicsName,
                                                      String screenMarker, String overlayMarker) {
        String fileName = path.getFileName().toString();
        String source = read(path);
        int screen = source.indexOf(screenMarker);
        // The render search starts after the nested class marker, so it finds the nested screen's
        // method rather than the outer one.
        int render = source.indexOf("public void render(GuiGraphics " + graphicsName, screen);
        int vanillaPass = source.indexOf("super.render(" + graphicsName + ",", render);
        int overlay = source.indexOf(overlayMarker, vanillaPass);
        require(screen >= 0 && render > screen, fileName + " nested target screen missing");
        require(vanillaPass > render, fileName + " nested target screen must use Screen's single pass");
        require(overlay > vanillaPass, fileName + " nested target info must remain above its widgets");
        // Counts without the "this." prefix, so either spelling of a background call with this
        // parameter name fails the check.
        require(count(source, "renderBackground(" + graphicsName + ",") == 0,
                fileName + " nested target screen must not pre-render a duplicate background");
        require(count(source, "super.render(" + graphicsName + ",") == 1,
                fileName + " nested target screen must have exactly one effective background pass");
    }

    private static String read(Path path) {
        try {
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new AssertionError("Cannot read " + path, exception);
        }
    }

    /**
     * Counts non-overlapping occurrences: after each match the search resumes past the whole
     * needle, so "aa" occurs once in "aaa".
     */
    private static int count(String value, String needle) {
        int count = 0;
        for (int at = 0; (at = value.indexOf(needle, at)) >= 0; at += needle.length()) {
            count++;
        }
        return count;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
