/*
 * Drives the entity editor by button label through ScreenDriver to rig a crate model imported
 * while the game runs. The crate's OBJ text is written under the config import folder before the
 * editor opens in entity mode. It is the same text the part animator test uses. The test adds two
 * bones, parents the second to the first, auto-weights and keys it, and saves. It checks the rig
 * snapshot in BoneAnimationManager and the saved JSON file. Then it deletes the bone and loads the
 * saved rig to bring it back.
 */
package com.draritix.objanim.client.gui;

import static com.draritix.objanim.client.gui.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.draritix.objanim.common.EditorModeManager;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneAnimationManager;
import com.draritix.objanim.common.bone.Skeleton;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** For an entity model imported while the game runs, the bone animator adds bones, parents and weights them, keys them, saves and loads the rig. */
class BoneAnimatorJobTest {
    /**
     * The resource path the import folder's crate.obj is indexed under; the saved snapshot is
     * looked up by it.
     */
    private static final String CRATE_PATH = "objanim:import/entity/crate.obj";

    @TempDir Path game;

    @Test
    void bonesParentsWeightsAndKeysAreSavedAndLoadedBack() throws Exception {
        Minecraft mc = client(game);
        Path crate = game.resolve("config/objanim/import/entity/crate.obj");
        Files.createDirectories(crate.getParent());
        Files.writeString(crate, PartAnimatorJobTest.CRATE);
        EditorModeManager.set(EditorModeManager.Mode.ENTITY);
        mc.setScreen(new OBJEntityEditorScreen());
        press("animator");
        press("Bone Animator");

        press("+ Bone");
        pick("<None>");
        press("+ Bone");
        press("Set Parent");
        pick("Bone_1");
        press("Auto Weight");
        press("Anim");
        press("+ Keyframe");
        press("Save");

        BoneAnimationManager.ModelRigSnapshot saved = BoneAnimationManager.getInstance().getModelSnapshot(CRATE_PATH);
        Skeleton rig = saved.skeleton();
        // Bone_2's parent is Bone_1, the bone picked after Set Parent.
        assertEquals("Bone_1", rig.getBone("Bone_2").getParent().getName());
        // Auto Weight gave the second bone at least one vertex weight.
        assertFalse(rig.getBone("Bone_2").getAllVertexWeights().isEmpty());
        BoneAnimationData animation = saved.animations().values().iterator().next();
        assertEquals(1, animation.getKeyframes("Bone_2").size());
        // The save also wrote the rig to the imported entities folder, under a file name built
        // from the import path.
        assertTrue(Files.readString(game.resolve("config/objanim/imported/entities/import_entity_crate.json")).contains("Bone_2"));

        // Deleting the bone is undone by loading the saved rig.
        press("Bone");
        press("- Bone");
        assertFalse(rows().contains("Bone_2"));
        press("Load");
        // Load restores the saved rig, undoing the deletion.
        assertTrue(rows().contains("Bone_2"));
    }
}
