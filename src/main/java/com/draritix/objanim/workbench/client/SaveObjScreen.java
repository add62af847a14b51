/*
 * Asks for a file name and hands the caller a .obj path in the config export folder, creating the
 * folder first; the file itself is not written here. Save runs doSave, which returns early on a
 * blank name and otherwise calls the callback and goes back to the parent; Back returns without
 * calling it.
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

public class SaveObjScreen extends Screen {
    private final Screen parent;
    private final Consumer<File> onConfirm;
    private EditBox nameBox;

    public SaveObjScreen(Screen parent, Consumer<File> onConfirm) {
        super(Component.literal("Export OBJ"));
        this.parent = parent;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        int m = 10, h = 20;
        // Box width is capped at 260, e.g. a window width of 300 gives 300 - 20 - 100 = 180.
        int w = Math.min(260, this.width - m * 2 - 100);
        nameBox = new EditBox(this.font, m, m + 14, w, h, Component.literal("File name"));
        nameBox.setMaxLength(128);
        addRenderableWidget(nameBox);

        // The buttons start 6 px below the name box: 10 + 14 + 20 + 6 = 50.
        int y = m + 14 + h + 6;
        addRenderableWidget(new VrrwButton(m, y, 80, h, Component.literal("Save"), b -> doSave(), -9443329));
        addRenderableWidget(new VrrwButton(m + 90, y, 80, h, Component.literal("Back"), b -> minecraft.setScreen(parent), -9443329));
    }

    private void doSave() {
        String name = nameBox != null ? nameBox.getValue() : null;
        if (name == null || name.isBlank()) return;
        name = name.trim();
        // simple sanitize
        name = name.replaceAll("[\\\\/]+", "_");
        File dir;
        try {
            Path cfg = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("export");
            dir = cfg.toFile();
        } catch (Throwable t) {
            dir = new File("config/objanim/export");
        }
        if (!dir.exists()) dir.mkdirs();
        // The check ignores case, so "Model.OBJ" is kept as it is while "model" becomes
        // "model.obj".
        if (!name.toLowerCase(Locale.ROOT).endsWith(".obj")) name = name + ".obj";
        File out = new File(dir, name);
        if (onConfirm != null) onConfirm.accept(out);
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        super.render(gg, mouseX, mouseY, partialTicks);
        gg.drawString(this.font, "Enter file name to save in config/objanim/export:", 10, 10, 0xFFFFFF, false);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
