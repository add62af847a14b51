package com.draritix.objanim.workbench.client;

import static com.draritix.objanim.client.gui.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.draritix.objanim.client.gui.OBJPartAnimatorScreen;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.OBJEntityManager;
import com.draritix.objanim.workbench.client.render.MeshRenderer;
import com.draritix.objanim.workbench.client.texture.DynamicTexture2D;
import com.draritix.objanim.workbench.editor.Mesh;
import com.draritix.objanim.workbench.editor.operations.MeshOperations;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The OBJ workbench imports, edits and exports an OBJ, creates, paints, saves and loads a texture, and hands the meshes to the animator. */
class WorkbenchJobTest {
    @TempDir Path game;

    @Test
    void theWorkbenchImportsEditsExportsTexturesAndTransfersAModel() throws Exception {
        Minecraft mc = client(game);
        Path config = game.resolve("config/objanim");
        Files.createDirectories(config.resolve("import/custommodels"));
        Files.writeString(config.resolve("import/custommodels/crate.obj"), "o lid\nv 0 1 0\nv 1 1 0\nv 0 1 1\nf 1 2 3\n");
        ModRegistries.MODEL_EDITOR_ITEM.get().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(ModelEditorScreen.class, mc.screen);

        press("Import OBJ");
        pick("crate.obj");
        press("Open");
        assertEquals("Mesh 1 (3v, 1t)", rows().get(0));
        press("+X");
        press("Export OBJ");
        type("File name", "crate_moved");
        press("Save");
        // The step is 0.1, so the vertex at x 0 is exported at x 0.1.
        assertTrue(Files.readAllLines(config.resolve("export/crate_moved.obj")).contains("v 0.1 1.0 0.0"));

        press("Mode: Modelling");
        press("Mode: UV");
        press("Create Texture");
        type("File name", "crate_skin");
        type("Width", "16");
        type("Height", "16");
        press("Create");
        // The red swatch (the third, at the panel's top right), a brush dab in the middle of the texture panel,
        // then Save Texture writes the PNG.
        assertTrue(current().mouseClicked(120 + 830 - 130 + 2 * 16 + 1, 11, 0));
        assertTrue(current().mouseClicked(120 + 415, 10 + 255, 0));
        press("Save Texture");
        BufferedImage skin = ImageIO.read(config.resolve("export/crate_skin.png").toFile());
        assertEquals(0xFFFF0000, skin.getRGB(8, 8));
        // Loaded back with the select tool, the eyedropper picks the dab's red.
        press("Tool: Brush");
        press("Load Texture");
        assertTrue(current().mouseClicked(11, 41, 0));
        press("Load");
        assertInstanceOf(ModelEditorScreen.class, mc.screen);
        assertTrue(current().mouseClicked(120 + 415, 10 + 255, 0));
        assertEquals("#FF0000", ((EditBox) widget(current(), "#RRGGBB")).getValue());

        press("Mode: Texture");
        press("Mode: Steve Mode");
        press("🎬 → Animator");
        press("📋 Item Animation");
        OBJPartAnimatorScreen animator = assertInstanceOf(OBJPartAnimatorScreen.class, mc.screen);
        assertTrue(animator.getModelPath().startsWith("workbench/item_"));
        assertEquals(List.of("part_0"), List.copyOf(OBJEntityManager.GUI_BUFFER.getCurrentModel().getParts()));
        // The model is drawn with the painted texture, saved among the imported textures and registered.
        List<String> drawn = new ArrayList<>();
        OBJEntityManager.GUI_BUFFER.getCurrentModel().render(new PoseStack(),
                type -> { drawn.add(type.toString()); return new MultiBufferSource.BufferSource().getBuffer(type); }, 0, 0);
        String texture = drawn.get(0).substring(drawn.get(0).indexOf('[') + 1, drawn.get(0).length() - 1);
        DynamicTexture painted = (DynamicTexture) mc.getTextureManager().getTexture(ResourceLocation.parse(texture));
        assertEquals(0xFF0000FF, painted.getPixels().getPixelRGBA(8, 8)); // ABGR: red in the low byte
    }

    @Test
    void theImportListOpensTheFileInThePickedRow() throws Exception {
        Minecraft mc = client(game);
        Path models = Files.createDirectories(game.resolve("config/objanim/import/custommodels"));
        Files.writeString(models.resolve("a.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        Files.writeString(models.resolve("b.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nv 1 1 0\nf 1 2 3\nf 2 4 3\n");
        ModRegistries.MODEL_EDITOR_ITEM.get().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        press("Import OBJ");
        // Rows are 22 high, so the click on the second row picks b.obj.
        pick("b.obj");
        press("Open");
        assertEquals("Mesh 1 (4v, 2t)", rows().get(0));
    }

    @Test
    void theInsertedTemplatesFaceOutward() throws Exception {
        Minecraft mc = client(game);
        ModRegistries.MODEL_EDITOR_ITEM.get().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        for (String template : List.of("Cube", "Sphere", "Cylinder")) {
            press("Insert Template");
            press("Template: " + template);
        }
        press("Export OBJ");
        type("File name", "templates");
        press("Save");
        // Each template is centred on the origin, so a face winding counter-clockwise seen from outside has a
        // normal pointing away from it (the poles' flat triangles give about zero).
        List<Vector3f> v = new ArrayList<>();
        int inward = 0;
        for (String line : Files.readAllLines(game.resolve("config/objanim/export/templates.obj"))) {
            String[] p = line.split("[ /]");
            if (p[0].equals("v")) v.add(new Vector3f(Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3])));
            if (!p[0].equals("f")) continue;
            Vector3f a = v.get(Integer.parseInt(p[1]) - 1), b = v.get(Integer.parseInt(p[3]) - 1), c = v.get(Integer.parseInt(p[5]) - 1);
            if (new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a)).dot(new Vector3f(a).add(b).add(c)) < -1e-6f) inward++;
        }
        assertEquals(3, rows().size());
        assertEquals(0, inward);
    }

    @Test
    void negativeIndicesCountBackFromTheVerticesReadSoFar() throws Exception {
        Minecraft mc = client(game);
        Path config = game.resolve("config/objanim");
        Files.createDirectories(config.resolve("import/custommodels"));
        Files.writeString(config.resolve("import/custommodels/pair.obj"),
                "o a\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf -3 -2 -1\no b\nv 0 0 2\nv 1 0 2\nv 0 1 2\nf -3 -2 -1\n");
        ModRegistries.MODEL_EDITOR_ITEM.get().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        press("Import OBJ");
        pick("pair.obj");
        press("Open");
        press("Export OBJ");
        type("File name", "pair");
        press("Save");
        // The first object's face binds to the first three vertices, not to the file's last three.
        assertTrue(Files.readAllLines(config.resolve("export/pair.obj")).contains("f 1/1 2/2 3/3"));
    }

    @Test
    void theTextureEditorUndoesOneStrokeAtATime() {
        Minecraft mc = client(game);
        AtomicReference<DynamicTexture2D> applied = new AtomicReference<>();
        mc.setScreen(new TextureEditorWorkbench(null, applied::set));
        press("➕ Create New Texture");
        type("Filename", "skin");
        press("Create");
        // A red stroke, then a green one on the same spot; one undo brings the red back.
        type("Color (Hex)", "FFFF0000");
        assertTrue(current().mouseClicked(360, 270, 0));
        type("Color (Hex)", "FF00FF00");
        assertTrue(current().mouseClicked(360, 270, 0));
        press("↶ Undo");
        press("✔ Apply");
        assertEquals(0xFFFF0000, applied.get().getPixelAt(360, 270, 20, 60, 680, 420));
    }

    @Test
    void aUvHandleIsPickedWhereItIsDrawnBesideAnotherMesh() {
        Mesh active = new Mesh(), other = new Mesh();
        active.addUV(new Vector2f(0, 0));
        active.addUV(new Vector2f(1, 1));
        other.addUV(new Vector2f(2, 2));
        MeshRenderer renderer = new MeshRenderer();
        renderer.renderUVAll(0, 0, 110, 110, List.of(active, other), active, Set.of(), Set.of(), null);
        // Both meshes span U and V -0.1..2.1, so the handle at (1, 1) is drawn in the middle.
        assertEquals(1, renderer.pickUV(active, 55, 55, 0, 0, 110, 110, 8f));
    }

    @Test
    void aBevelInsetsOnlyTheFaceOnTheSelectedEdge() {
        Mesh mesh = new Mesh();
        for (int i = 0; i < 5; i++) mesh.addVertex(new Vector3f(i, i % 2, 0));
        mesh.addTri(0, 1, 2, 0, 0, 0);
        mesh.addTri(2, 3, 4, 0, 0, 0);
        MeshOperations.bevelEdges(mesh, Set.of("0-1".hashCode()), 0.1f, 1);
        // Only the first face has the edge 0-1; its inset adds seven faces.
        assertEquals(9, mesh.faces.size());
    }
}
