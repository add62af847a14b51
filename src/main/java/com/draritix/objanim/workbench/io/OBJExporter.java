package com.draritix.objanim.workbench.io;

import com.draritix.objanim.workbench.client.texture.DynamicTexture2D;
import com.draritix.objanim.workbench.editor.Face;
import com.draritix.objanim.workbench.editor.Mesh;
import com.draritix.objanim.workbench.editor.UV;
import com.draritix.objanim.workbench.editor.Vertex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * OBJExporter — writes one or more editor Mesh objects to a single OBJ + MTL pair.
 *
 * - Appends the .obj extension when missing.
 * - Writes UTF-8 text.
 * - Collects a texture from the meshes (if present) and saves it as
 * <basename>_diffuse.png.
 * - Writes an accompanying MTL and references it via mtllib + usemtl so the
 * texture is discoverable by other tools.
 * - Emits vertices + texture coordinates with file-wide indices.
 */
public class OBJExporter {

    /**
     * A null or empty list creates no files at all.
     */
    public static void save(List<Mesh> meshes, File objFile) throws Exception {
        if (meshes == null || meshes.isEmpty())
            return;
        // The check ignores case, so "model.OBJ" is kept as is and "model" becomes "model.obj".
        objFile = ensureObjExtension(objFile);
        String base = stripExtension(objFile.getName());
        // The MTL and PNG sit beside the OBJ and share its base name, so "a.b.obj" gives
        // "a.b.mtl".
        File mtlFile = new File(objFile.getParentFile(), base + ".mtl");
        String texFileName = null;

        // Try to find and export a texture (DynamicTexture2D)
        try {
            // A failed texture export is swallowed; the MTL is still written, just without map_Kd.
            DynamicTexture2D tex = findFirstTexture(meshes);
            if (tex != null && tex.image() != null) {
                File png = new File(objFile.getParentFile(), base + "_diffuse.png");
                tex.image().writeToFile(png);
                texFileName = png.getName();
            }
        } catch (Throwable t) {
            // best-effort texture export only
        }

        // Write MTL (simple single-material)
        try (Writer mw = new OutputStreamWriter(new FileOutputStream(mtlFile), StandardCharsets.UTF_8)) {
            mw.write("# Exported by OBJAnim Workbench\n");
            // One material is shared by every mesh, and the OBJ applies it once to all faces.
            String matName = "material0";
            mw.write("newmtl " + matName + "\n");
            mw.write("Ka 1.000 1.000 1.000\n");
            mw.write("Kd 1.000 1.000 1.000\n");
            mw.write("Ks 0.000 0.000 0.000\n");
            if (texFileName != null) {
                // map_Kd is the diffuse map in MTL
                mw.write("map_Kd " + texFileName + "\n");
            }
        }

        // Prepare OBJ
        try (Writer w = new OutputStreamWriter(new FileOutputStream(objFile), StandardCharsets.UTF_8)) {
            w.write("# Exported by OBJAnim Workbench\n");
            w.write("mtllib " + mtlFile.getName() + "\n");
            w.write("usemtl material0\n");

            int vOffset = 0;
            int tOffset = 0;

            // Write blocks per mesh, but offset indices so references are global/file-unique
            for (Mesh m : meshes) {
                // vertices
                for (Vertex v : m.vertices) {
                    Vector3f p = v.pos;
                    // Float concatenation uses Float.toString, which does not depend on locale but
                    // can produce exponent form such as 1.0E-5.
                    w.write("v " + p.x + " " + p.y + " " + p.z + "\n");
                }
                // UVs (vt)
                for (UV uv : m.uvs) {
                    Vector2f t = uv.uv;
                    w.write("vt " + t.x + " " + t.y + "\n");
                }
                // faces reference vertex/vt with indices offset
                for (Face f : m.faces) {
                    // OBJ indices are 1-based and file-wide; after a first mesh with 8 vertices,
                    // local index 0 becomes 9.
                    int a = vOffset + f.a + 1, b = vOffset + f.b + 1, c = vOffset + f.c + 1;
                    int ua = tOffset + f.ua + 1, ub = tOffset + f.ub + 1, uc = tOffset + f.uc + 1;
                    // OBJ f v/vt can be written as "v/vt"
                    w.write("f " + a + "/" + ua + " " + b + "/" + ub + " " + c + "/" + uc + "\n");
                }
                // Offsets advance only after this mesh's faces are written, so those faces use
                // this mesh's base.
                vOffset += m.vertices.size();
                tOffset += m.uvs.size();
            }
        }
    }

    private static File ensureObjExtension(File f) {
        if (f == null)
            return null;
        String name = f.getName();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".obj")) {
            return new File(f.getParentFile(), name + ".obj");
        }
        return f;
    }

    private static String stripExtension(String name) {
        int i = name.lastIndexOf('.');
        // Only the last dot is cut, so "a.b.obj" becomes "a.b"; a name without a dot is unchanged.
        return i >= 0 ? name.substring(0, i) : name;
    }

    // Attempt to locate the first available DynamicTexture2D in the meshes
    private static DynamicTexture2D findFirstTexture(List<Mesh> meshes) {
        for (Mesh m : meshes) {
            try {
                DynamicTexture2D t = m.getTexture();
                if (t != null)
                    return t;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
