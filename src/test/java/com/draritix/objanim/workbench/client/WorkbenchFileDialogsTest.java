/*
 * Drives the texture and OBJ save dialogs in a client rooted at a temp game folder. A texture name
 * containing ../ and a backslash, a width of 0 and a height of 99999 must yield a file directly in
 * config/objanim/export, with the width raised to 1 and the height lowered to 8192; the parent
 * screen must then be restored. A model named ../crate must also land in that folder, with an .obj
 * ending.
 */
package com.draritix.objanim.workbench.client;

import static com.draritix.objanim.client.gui.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The workbench's file dialogs keep what they write inside config/objanim/export, whatever name is typed. */
class WorkbenchFileDialogsTest {
    @TempDir Path game;

    @Test
    void typedNamesCannotLeaveTheExportFolderAndSizesAreBounded() throws Exception {
        Minecraft mc = client(game);
        // The canonical form resolves any .. segments, so comparing parent folders shows whether a
        // typed name escaped.
        File export = game.resolve("config/objanim/export").toFile().getCanonicalFile();
        TitleScreen parent = new TitleScreen();

        List<CreateTextureScreen.Request> textures = new ArrayList<>();
        mc.setScreen(new CreateTextureScreen(parent, textures::add));
        type("File name", "../../skins\\evil");
        type("Width", "0");
        type("Height", "99999");
        press("Create");
        CreateTextureScreen.Request texture = textures.get(0);
        assertEquals(export, texture.outFile.getCanonicalFile().getParentFile());
        assertEquals(1, texture.width);
        assertEquals(8192, texture.height);
        assertSame(parent, mc.screen);

        List<File> models = new ArrayList<>();
        mc.setScreen(new SaveObjScreen(parent, models::add));
        type("File name", "../crate");
        press("Save");
        assertEquals(export, models.get(0).getCanonicalFile().getParentFile());
        assertTrue(models.get(0).getName().endsWith(".obj"));
    }
}
