/*
 * Collects a file name plus a width and height, turns them into a PNG path under the config export
 * folder, and passes that path with the clamped sizes to the caller's callback as a Request. init
 * lays out the three edit boxes and the Create and Back buttons. Create runs doCreate, which reads
 * the boxes, builds the path, makes the folder if it is missing, fires the callback and returns to
 * the parent screen. A blank name leaves the screen open and fires nothing.
 */
package com.draritix.objanim.workbench.client;

import com.draritix.objanim.client.gui.VrrwButton;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Screen for creating a texture file inside config/objanim/export.
 * User enters a file name and desired width/height; on confirm we invoke the callback
 * with the target File and the requested dimensions.
 */
public class CreateTextureScreen extends Screen {
    private final Screen parent;
    private final Consumer<Request> onConfirm;

    private EditBox nameBox;
    private EditBox widthBox;
    private EditBox heightBox;

    /**
     * Value handed to the callback; this screen only prepares the folder, it does not create the
     * PNG file itself.
     */
    public static class Request {
        public final File outFile;
        public final int width;
        public final int height;
        public Request(File outFile, int width, int height) {
            this.outFile = outFile; this.width = width; this.height = height;
        }
    }

    public CreateTextureScreen(Screen parent, Consumer<Request> onConfirm) {
        super(Component.literal("Create Texture"));
        this.parent = parent; this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        int margin = 10;
        int rowH = 20;
        int y = margin + 14;
        // Box width is capped at 260 and shrinks on narrow windows, e.g. a width of 300 gives 300
        // - 20 - 100 = 180.
        int boxW = Math.min(260, this.width - margin * 2 - 100);

        nameBox = new EditBox(this.font, margin, y, boxW, rowH, Component.literal("File name"));
        nameBox.setMaxLength(128);
        addRenderableWidget(nameBox);
        y += rowH + 6;

        widthBox = new EditBox(this.font, margin, y, 80, rowH, Component.literal("Width"));
        widthBox.setValue("256"); // default size
        addRenderableWidget(widthBox);
        heightBox = new EditBox(this.font, margin + 86, y, 80, rowH, Component.literal("Height"));
        heightBox.setValue("256");
        addRenderableWidget(heightBox);
        y += rowH + 6;

        addRenderableWidget(new VrrwButton(margin, y, 80, rowH, Component.literal("Create"), b -> doCreate(), -9443329));
        addRenderableWidget(new VrrwButton(margin + 90, y, 80, rowH, Component.literal("Back"), b -> minecraft.setScreen(parent), -9443329));
    }

    private void doCreate() {
        String name = nameBox != null ? nameBox.getValue() : null;
        if (name == null || name.isBlank()) return; // require name
        // The 256 default applies only when a box is missing or its text is not an integer;
        // numeric text is clamped instead.
        int w = parseDim(widthBox != null ? widthBox.getValue() : null, 256);
        int h = parseDim(heightBox != null ? heightBox.getValue() : null, 256);
        // Trimming comes before sanitizing and the extension check, so "  tex/a  " becomes "tex_a"
        // and then "tex_a.png".
        name = name.trim();
        // sanitize name: collapse path separators
        name = name.replaceAll("[\\\\/]+", "_");
        // Always place in config/objanim/export
        File dir;
        // If the loader's config directory lookup throws, a relative path is used instead.
        try {
            Path cfg = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("export");
            dir = cfg.toFile();
        } catch (Throwable t) {
            dir = new File("config/objanim/export");
        }
        // The folder is made before the callback so the caller can write straight into it.
        if (!dir.exists()) dir.mkdirs();
        // Normalize extension for convenience
        if (!name.toLowerCase(Locale.ROOT).endsWith(".png")) name = name + ".png";
        File out = new File(dir, name);
        if (onConfirm != null) {
            onConfirm.accept(new Request(out, w, h));
        }
        // The parent is restored after the callback returns, so any screen the callback opens is
        // replaced here.
        minecraft.setScreen(parent);
    }

    /**
     * Parses the trimmed text and clamps it to 1..8192, with def for empty or non-numeric text:
     * "0" gives 1, "9000" gives 8192, "abc" gives 256.
     */
    private static int parseDim(String s, int def) {
        try {
            int v = Integer.parseInt(s == null ? "" : s.trim());
            if (v < 1) v = 1;
            if (v > 8192) v = 8192; // sane cap
            return v;
        } catch (Exception ignored) { return def; }
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        super.render(gg, mouseX, mouseY, partialTicks);
        // Drawn after super.render so the prompt sits on top of the background.
        gg.drawString(this.font, "Enter texture name and size to create in config/objanim/export:", 10, 10, 0xFFFFFF, false);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
