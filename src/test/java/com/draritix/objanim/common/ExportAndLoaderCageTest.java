/*
 * Saves an export snapshot, names a copy of it, copies the save cage file into the loader cage
 * twice, and reads the copies back. Each file is checked by name and by field.
 */
package com.draritix.objanim.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export snapshots under config/objanim/export, copied into and read from the loader cage. */
class ExportAndLoaderCageTest {
    @TempDir
    Path game;

    @Test
    void anExportedSnapshotIsNamedCopiedIntoTheCageAndLoaded() {
        FMLPaths.loadAbsolutePaths(this.game);
        ExportSnapshotManager.Snapshot snapshot = new ExportSnapshotManager.Snapshot();
        snapshot.modelPath = "objanim:models/entity/zombie.obj";
        snapshot.texturePath = "objanim:textures/entity/zombie.png";
        snapshot.rotationY = 90f;
        ExportSnapshotManager.saveCurrent(snapshot);
        // The space in the name becomes an underscore in the file name.
        ExportSnapshotManager.saveAsName("zombie pose");
        assertEquals(List.of("save_cage.json", "zombie_pose.json"), ExportSnapshotManager.listSnapshots());
        assertEquals(90f, ExportSnapshotManager.loadByName("zombie_pose").rotationY);
        // scaleX was never set, yet the loaded snapshot reads 1.
        assertEquals(1f, ExportSnapshotManager.loadByName("zombie_pose").scaleX);

        File cage = ExportSnapshotManager.getSaveCageFile();
        assertEquals("save_cage.json", LoaderCageManager.copyIntoCage(cage).getName());
        // A second copy of the same file takes a numbered suffix rather than overwriting the
        // first.
        assertEquals("save_cage_1.json", LoaderCageManager.copyIntoCage(cage).getName());
        assertEquals(List.of("save_cage.json", "save_cage_1.json"), LoaderCageManager.listFiles());
        LoaderCageManager.LoadedData loaded = LoaderCageManager.load("save_cage_1.json");
        assertEquals(snapshot.texturePath, loaded.texturePath);
        assertEquals(90f, loaded.rotationY);
        // A missing file loads as null.
        assertNull(LoaderCageManager.load("missing.json"));
    }
}
