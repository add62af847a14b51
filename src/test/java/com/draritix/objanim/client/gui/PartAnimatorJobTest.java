package com.draritix.objanim.client.gui;

import static com.draritix.objanim.client.gui.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.draritix.objanim.common.AnimationSetManager;
import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.EditorModeManager;
import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.LoaderCageManager;
import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.OBJEntityManager;
import com.draritix.objanim.common.TextureBindingManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The part animator keys parts, sets pivots, sounds and the global set, and moves animation sets through files. */
class PartAnimatorJobTest {
    /** Two parts, lid above box: an imported item model. */
    static final String CRATE = "o lid\nv 0 1 0\nv 1 1 0\nv 0 1 1\nf 1 2 3\no box\nv 0 0 0\nv 1 0 0\nv 0 0 1\nf 4 5 6\n";

    @TempDir Path game;

    @Test
    void thePartAnimatorKeysPartsAndSavesLoadsExportsAndImportsSets() throws Exception {
        Minecraft mc = client(game);
        Path config = game.resolve("config/objanim");
        Files.createDirectories(config.resolve("import/item"));
        Files.writeString(config.resolve("import/item/crate.obj"), CRATE);
        Files.createDirectories(config.resolve("customsound"));
        Files.write(config.resolve("customsound/creak.ogg"), new byte[] {'O', 'g', 'g', 'S'});
        Files.write(config.resolve("customsound/bang.ogg"), new byte[] {'O', 'g', 'g', 'S'});
        EditorModeManager.set(EditorModeManager.Mode.ITEM);
        mc.setScreen(new OBJItemEditorScreen(null));
        press("animator");
        OBJEntityData buffer = OBJEntityManager.GUI_BUFFER;

        pick("lid");
        press("Keyframe +");
        press("Set Pivot");
        press("Sound");
        // The picked sound stays picked when the window is resized.
        pick("creak.ogg");
        mc.screen.resize(mc, 800, 450);
        press("Set");
        String activity = buffer.getAllPartAnimations().entrySet().stream()
                .filter(e -> e.getValue().containsKey("lid")).findFirst().orElseThrow().getKey();
        List<Keyframe> lid = buffer.getOrCreatePartKeyframes(activity, "lid");
        assertEquals(1, lid.size());
        assertEquals("creak.ogg", lid.get(0).soundPath);
        // Without a picked vertex the pivot is the middle of the part; it is stored in the model's config.
        float[] pivot = buffer.getCurrentModel().getPartPivotCopy("lid");
        assertNotEquals(0f, pivot[1]);
        assertEquals(pivot[1], ConfigManager.loadConfig("items", "import_item_crate").getModelParts().get("lid").getPivotPoint().y);

        press("Global SET");
        type("RY", "45");
        press("Save Global Set");
        assertEquals(45f, buffer.getGlobalRotationY());
        // Cancel discards what was typed.
        press("Global SET");
        type("RY", "90");
        press("Cancel");
        assertEquals(45f, buffer.getGlobalRotationY());
        press("INFLOW");
        assertInstanceOf(InflowEditorScreen.class, mc.screen);
        press("< Back");

        press("Save");
        type("Animation name", "creak");
        press("Apply");
        assertTrue(AnimationSetManager.listNames().contains("creak"));
        press("Export");
        type("Name", "lid pose");
        press("save");
        assertTrue(Files.readString(config.resolve("export/lid_pose.json")).contains("\"modelPath\": \"objanim:import/item/crate.obj\""));

        press("Keyframe -");
        assertTrue(buffer.getOrCreatePartKeyframes(activity, "lid").isEmpty());
        press("Load");
        pick("creak");
        press("Apply");
        assertEquals("creak.ogg", buffer.getOrCreatePartKeyframes(activity, "lid").get(0).soundPath);

        // Import reads config/objanim/loadercage, where the player puts exported poses (this one given a texture by hand).
        Path cage = LoaderCageManager.copyIntoCage(config.resolve("export/lid_pose.json").toFile()).toPath();
        Files.writeString(cage, Files.readString(cage).replace("{", "{\"texturePath\": \"objanim:textures/item/crate.png\","));
        press("Import");
        pick("lid_pose.json");
        press("Load animation");
        assertInstanceOf(OBJPartAnimatorScreen.class, mc.screen);
        assertEquals("objanim:textures/item/crate.png", TextureBindingManager.get("objanim:import/item/crate.obj"));

        // An entity model dropped into the import folder while the game runs: after the crate's set was loaded,
        // the editor loads the barrel, and its set is saved for the barrel and loads back.
        Files.createDirectories(config.resolve("import/entity"));
        Files.writeString(config.resolve("import/entity/barrel.obj"), CRATE);
        EditorModeManager.set(EditorModeManager.Mode.ENTITY);
        mc.setScreen(new OBJEntityEditorScreen());
        press("animator");
        press("Save");
        type("Animation name", "roll");
        press("Apply");
        assertEquals("objanim:import/entity/barrel.obj", AnimationSetManager.get("roll").modelPath);
        press("Load");
        pick("roll");
        press("Apply");
        assertInstanceOf(OBJPartAnimatorScreen.class, mc.screen);
    }
}
