/*
 * Turns a block state's baked model into a flat list of textured triangles. extract collects quads
 * for each of the six sides and then the side-less list, with a random source seeded the same way
 * on every call; addQuads decodes each quad's packed vertex ints into position, UV and normal
 * arrays and splits it into two triangles; fixWinding then reorders vertices so each triangle's
 * geometric normal points along its quad's face direction. The cutting variant drops quads whose
 * sprite name contains a leaf substring.
 */
package com.draritix.objanim.client.tree;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class BakedModelMeshExtractor {

    private BakedModelMeshExtractor() {}

    /**
     * Triangle with three vertices: positions are 3 floats each, UVs 2 floats each, and normals,
     * when present, unit-length 3-float arrays taken from the baked data.
     */
    public static final class Tri {
        public final float[] p1, p2, p3;
        public final float[] uv1, uv2, uv3;
        /** Per-vertex normals (null for tris built without normals). */
        public final float[] n1, n2, n3;

        // Constructor without normals
        public Tri(float[] p1, float[] uv1, float[] p2, float[] uv2, float[] p3, float[] uv3) {
            this.p1 = p1; this.uv1 = uv1;
            this.p2 = p2; this.uv2 = uv2;
            this.p3 = p3; this.uv3 = uv3;
            // All three normals are null together; fixWinding tests only n1 to decide which
            // constructor rebuilds the triangle.
            this.n1 = this.n2 = this.n3 = null;
        }

        // Constructor with per-vertex baked normals
        public Tri(float[] p1, float[] uv1, float[] n1,
                   float[] p2, float[] uv2, float[] n2,
                   float[] p3, float[] uv3, float[] n3) {
            this.p1 = p1; this.uv1 = uv1; this.n1 = n1;
            this.p2 = p2; this.uv2 = uv2; this.n2 = n2;
            this.p3 = p3; this.uv3 = uv3; this.n3 = n3;
        }
    }

    /**
     * Matched as substrings of the lowercased sprite name, so any name containing one of them is
     * dropped.
     */
    private static final String[] EXCLUDED_TEXTURES = {"leaf", "leaves", "leav"};

    public static List<Tri> extract(BlockState state) {
        return extract(state, false);
    }

    public static List<Tri> extractForCutting(BlockState state) {
        return extract(state, true);
    }

    public static List<Tri> extract(BlockState state, boolean excludeLeaves) {
        BlockRenderDispatcher brd = Minecraft.getInstance().getBlockRenderer();
        BakedModel model = brd.getBlockModel(state);
        // A fresh source seeded with 0 on each call, so getQuads receives the same random sequence
        // every time for a given state.
        RandomSource rand = RandomSource.create(0L);

        List<Tri> tris = new ArrayList<>();
        for (Direction d : Direction.values()) {
            List<BakedQuad> quads = model.getQuads(state, d, rand);
            addQuads(tris, quads, excludeLeaves);
        }
        // The null side holds quads not bound to a cull face; they are appended after the six
        // sides.
        addQuads(tris, model.getQuads(state, null, rand), excludeLeaves);
        return tris;
    }

    private static void addQuads(List<Tri> out, List<BakedQuad> quads, boolean excludeLeaves) {
        if (quads == null) return;
        for (BakedQuad q : quads) {
            if (excludeLeaves && isExcludedTexture(q)) continue;

            Direction face = q.getDirection();
            int[] vd = q.getVertices();
            // Each vertex in BakedQuad: 8 consecutive ints (32 bytes)
            // x,y,z = int-bits float (0-2), texX,texY = float (4-5), packed normal = int (7)
            float[] pos0 = pos(vd, 0);
            // Each vertex takes 8 ints, so offsets 8, 16 and 24 select vertices 1 to 3; the quad
            // data must hold at least 32 ints.
            float[] pos1 = pos(vd, 8);
            float[] pos2 = pos(vd, 16);
            float[] pos3 = pos(vd, 24);
            float[] uv0  = uv(vd, 0);
            float[] uv1  = uv(vd, 8);
            float[] uv2  = uv(vd, 16);
            float[] uv3  = uv(vd, 24);
            // Extract per-vertex baked normals
            float[] n0 = normal(vd, 0);
            float[] n1 = normal(vd, 8);
            float[] n2 = normal(vd, 16);
            float[] n3 = normal(vd, 24);
            // Split quad into 2 triangles, with winding correction
            out.add(fixWinding(new Tri(pos0, uv0, n0, pos1, uv1, n1, pos2, uv2, n2), face));
            // Triangles (0,1,2) and (0,2,3) share the 0–2 diagonal and together cover the quad.
            out.add(fixWinding(new Tri(pos0, uv0, n0, pos2, uv2, n2, pos3, uv3, n3), face));
        }
    }

    /**
     * Ensures the triangle's actual geometric normal agrees with the expected
     * block-face direction.  If reversed, swaps v2/v3 while keeping positions
     * and normals attached to the right vertices.
     */
    private static Tri fixWinding(Tri t, Direction face) {
        if (face == null) return t; // no face direction to compare against
        float[] fn = faceNormal(face);
        float[] tn = triNormal(t.p1, t.p2, t.p3);
        // Both vectors are unit length, so the dot is the cosine between them: a triangle whose
        // cross product is (0,-1,0) on an UP face gives -1 and is reordered, while an edge-on
        // triangle with dot 0 is kept.
        float dot = tn[0] * fn[0] + tn[1] * fn[1] + tn[2] * fn[2];
        if (dot >= 0f) return t; // winding is fine

        // Swapping v2 and v3 reverses the winding; each UV and normal moves with its position so
        // attributes stay on the same vertex.
        if (t.n1 != null) {
            // Tri with normals: swap v2 ↔ v3 including normals
            return new Tri(t.p1, t.uv1, t.n1,
                    t.p3, t.uv3, t.n3,
                    t.p2, t.uv2, t.n2);
        } else {
            // Tri without normals
            return new Tri(t.p1, t.uv1, t.p3, t.uv3, t.p2, t.uv2);
        }
    }

    private static float[] faceNormal(Direction d) {
        return switch (d) {
            case UP    -> new float[]{ 0f,  1f,  0f};
            case DOWN  -> new float[]{ 0f, -1f,  0f};
            case NORTH -> new float[]{ 0f,  0f, -1f};
            case SOUTH -> new float[]{ 0f,  0f,  1f};
            case WEST  -> new float[]{-1f,  0f,  0f};
            case EAST  -> new float[]{ 1f,  0f,  0f};
        };
    }

    private static float[] triNormal(float[] a, float[] b, float[] c) {
        // cross product of edges (b-a) × (c-a)
        float ux = b[0]-a[0], uy = b[1]-a[1], uz = b[2]-a[2];
        float vx = c[0]-a[0], vy = c[1]-a[1], vz = c[2]-a[2];
        float nx = uy*vz - uz*vy;
        float ny = uz*vx - ux*vz;
        float nz = ux*vy - uy*vx;
        float len = (float) Math.sqrt(nx*nx + ny*ny + nz*nz);
        // Collinear or repeated vertices give a near-zero cross product; the fallback points up,
        // so such a triangle is left as is on UP faces and reordered on DOWN faces.
        if (len < 1e-6f) return new float[]{0f, 1f, 0f};
        return new float[]{nx/len, ny/len, nz/len};
    }

    private static float[] pos(int[] vd, int off) {
        return new float[]{
            Float.intBitsToFloat(vd[off]),
            Float.intBitsToFloat(vd[off + 1]),
            Float.intBitsToFloat(vd[off + 2])
        };
    }

    private static float[] uv(int[] vd, int off) {
        return new float[]{
            Float.intBitsToFloat(vd[off + 4]),
            Float.intBitsToFloat(vd[off + 5])
        };
    }

    /**
     * Decode the packed normal from a baked-quad vertex and normalise it.
     * Layout: x, y, z as signed bytes scaled by 127 in the low three bytes of int 7.
     */
    private static float[] normal(int[] vd, int off) {
        int packed = vd[off + 7];
        // Casting to byte sign-extends each 8-bit field, e.g. 0x81 becomes -127 and then -1.0; the
        // shifts read bytes 0, 1 and 2 and ignore the top byte.
        float nx = (byte)(packed) / 127.0f;
        float ny = (byte)(packed >> 8) / 127.0f;
        float nz = (byte)(packed >> 16) / 127.0f;
        // Renormalising removes the rounding of the 1/127 scale; an all-zero packed normal falls
        // back to straight up.
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-6f) return new float[]{0f, 1f, 0f};
        return new float[]{ nx / len, ny / len, nz / len };
    }

    private static boolean isExcludedTexture(BakedQuad quad) {
        try {
            TextureAtlasSprite sprite = quad.getSprite();
            if (sprite == null) return false;
            // The sprite's resource name in string form, lowercased so the substring test ignores
            // case.
            String spriteName = sprite.contents().name().toString().toLowerCase();
            for (String excluded : EXCLUDED_TEXTURES) {
                if (spriteName.contains(excluded)) return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
