package com.draritix.objanim.rendering;

import com.draritix.objanim.common.OBJModel;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Baked model built from an OBJ model's triangles.
 */
public class DynamicOBJBakedModel implements BakedModel {
    private static final Logger LOGGER = LogManager.getLogger("DynamicOBJBakedModel");

    private final OBJModel objModel;
    private final String modelId;
    private final List<BakedQuad> bakedQuads;
    private final TextureAtlasSprite particleSprite;

    // Models registered by id for static lookup
    private static final Map<String, OBJModel> MODEL_REGISTRY = new ConcurrentHashMap<>();

    // Reflection cache for the triangle class' fields
    private static volatile TriFieldCache triFieldCache = null;

    /**
     * Caches the reflected fields of a triangle class.
     */
    private static final class TriFieldCache {
        final Class<?> triClass;
        final Field v1, v2, v3, uv1, uv2, uv3, nx, ny, nz;

        TriFieldCache(Class<?> triClass) throws NoSuchFieldException {
            this.triClass = triClass;
            this.v1 = field(triClass, "v1");
            this.v2 = field(triClass, "v2");
            this.v3 = field(triClass, "v3");
            this.uv1 = field(triClass, "uv1");
            this.uv2 = field(triClass, "uv2");
            this.uv3 = field(triClass, "uv3");
            this.nx = field(triClass, "nx");
            this.ny = field(triClass, "ny");
            this.nz = field(triClass, "nz");
        }

        private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }
    }

    /**
     * Get or initialize the triangle field cache.
     * 
     * @param triClass Triangle class to reflect on
     * @return TriFieldCache with all required fields, or null if a field is missing
     */
    private static TriFieldCache triFields(Class<?> triClass) {
        // The volatile field is read once, so the check and the return use the same instance. Only
        // one class is cached at a time, and a triangle of another class replaces it. A class
        // missing any field is never cached, so its lookup is retried on every call.
        TriFieldCache cache = triFieldCache;
        if (cache == null || cache.triClass != triClass) {
            try {
                cache = new TriFieldCache(triClass);
                triFieldCache = cache;
            } catch (NoSuchFieldException e) {
                return null;
            }
        }
        return cache;
    }

    public DynamicOBJBakedModel(OBJModel objModel, String modelId) {
        this.objModel = objModel;
        this.modelId = modelId;
        // bakedQuads must exist and particleSprite must be set before convertOBJFacesToQuads runs.
        // If no sprite can be found, the model keeps zero quads.
        this.bakedQuads = new ArrayList<>();

        // Register for static lookups
        if (objModel != null) {
            // ConcurrentHashMap rejects null keys and values. A null model is skipped here, but a
            // null modelId with a model throws. A later model with the same id replaces the
            // earlier one.
            MODEL_REGISTRY.put(modelId, objModel);
        }

        // Get particle sprite for texture rendering
        this.particleSprite = getDefaultSprite();

        // Convert OBJ faces to quads for block rendering
        convertOBJFacesToQuads();

        LOGGER.debug("[DynamicOBJBakedModel] Created baked model for: {} ({} quads, custom renderer)", modelId,
                bakedQuads.size());
    }

    /**
     * Static lookup of a registered model by id.
     */
    public static OBJModel getModelById(String modelId) {
        return MODEL_REGISTRY.get(modelId);
    }

    /**
     * Convert OBJ faces to baked quads.
     */
    private void convertOBJFacesToQuads() {
        try {
            if (objModel == null) {
                LOGGER.warn("[DynamicOBJBakedModel] OBJModel is null for {}", modelId);
                return;
            }

            // The face indices only decide whether to go on. The quads themselves are built from
            // the model's private tris list read below.
            @SuppressWarnings("unchecked")
            List<Integer> faceIndices = objModel.getAllFaceIndices();

            if (faceIndices == null || faceIndices.isEmpty()) {
                LOGGER.debug("[DynamicOBJBakedModel] No faces found in OBJ model {}", modelId);
                return;
            }

            // Create quads for each face
            TextureAtlasSprite sprite = particleSprite;
            if (sprite == null) {
                LOGGER.warn("[DynamicOBJBakedModel] No sprite available for {}", modelId);
                return;
            }

            // Access triangles through reflection
            try {
                // Each element of tris is looked up through triFields by its own class. Entries
                // without the triangle fields are skipped rather than failing the loop.
                java.lang.reflect.Field trisField = OBJModel.class.getDeclaredField("tris");
                trisField.setAccessible(true);
                @SuppressWarnings("unchecked")
                List<?> tris = (List<?>) trisField.get(objModel);

                if (tris != null && !tris.isEmpty()) {
                    for (Object tri : tris) {
                        BakedQuad quad = createBakedQuadFromTriangle(tri, sprite);
                        if (quad != null) {
                            bakedQuads.add(quad);
                        }
                    }
                }
            } catch (Exception e) {
                // Quads added before a failure here are kept. Only an error caught by the outer
                // handler clears the whole list.
                LOGGER.debug("[DynamicOBJBakedModel] Could not access triangles via reflection: {}", e.getMessage());
            }

            LOGGER.debug("[DynamicOBJBakedModel] Processed OBJ model {} with {} quads", modelId, bakedQuads.size());

        } catch (Exception e) {
            LOGGER.error("[DynamicOBJBakedModel] Error converting OBJ faces to quads", e);
            bakedQuads.clear();
        }
    }

    /**
     * Create a BakedQuad from a triangle using cached field lookups.
     * 
     * @param triangleData Triangle object with vertex data
     * @param sprite Texture atlas sprite
     * @return BakedQuad or null on error
     */
    private BakedQuad createBakedQuadFromTriangle(Object triangleData, TextureAtlasSprite sprite) {
        try {
            TriFieldCache fields = triFields(triangleData.getClass());
            if (fields == null) {
                return null;
            }

            // Get triangle vertex data
            float[] v1 = (float[]) fields.v1.get(triangleData);
            float[] v2 = (float[]) fields.v2.get(triangleData);
            float[] v3 = (float[]) fields.v3.get(triangleData);
            float[] uv1 = (float[]) fields.uv1.get(triangleData);
            float[] uv2 = (float[]) fields.uv2.get(triangleData);
            float[] uv3 = (float[]) fields.uv3.get(triangleData);
            float nx = fields.nx.getFloat(triangleData);
            float ny = fields.ny.getFloat(triangleData);
            float nz = fields.nz.getFloat(triangleData);

            // Calculate normal direction
            Direction direction = Direction.getNearest(nx, ny, nz);

            // Four vertices of 8 ints each
            int[] vertexData = new int[32];

            // Vertex 1
            packVertex(vertexData, 0, v1, uv1, sprite, nx, ny, nz);
            // Vertex 2
            packVertex(vertexData, 8, v2, uv2, sprite, nx, ny, nz);
            // Vertex 3
            packVertex(vertexData, 16, v3, uv3, sprite, nx, ny, nz);
            // Duplicate v3 for quad (16->24)
            packVertex(vertexData, 24, v3, uv3, sprite, nx, ny, nz);

            // A BakedQuad always holds four vertices. Repeating the third gives a degenerate quad
            // that draws as the triangle v1-v2-v3. The direction is the axis nearest the face
            // normal. Tint index -1 means no tint colour is applied, and the last argument turns
            // on directional shading.
            return new BakedQuad(vertexData, -1, direction, sprite, true);

        } catch (Exception e) {
            // Any failure reading or packing this triangle drops only this triangle.
            return null;
        }
    }

    /**
     * Pack a single vertex into the vertex data buffer.
     * 
     * @param data Vertex data buffer to write into
     * @param offset Offset in buffer where this vertex starts
     * @param pos Position (x, y, z)
     * @param uv Texture coordinates (u, v)
     * @param sprite Texture atlas sprite
     * @param nx, ny, nz Normal vector
     */
    private void packVertex(int[] data, int offset, float[] pos, float[] uv,
                           TextureAtlasSprite sprite, float nx, float ny, float nz) {
        // Position (0-2)
        data[offset] = Float.floatToRawIntBits(pos[0]);
        data[offset + 1] = Float.floatToRawIntBits(pos[1]);
        data[offset + 2] = Float.floatToRawIntBits(pos[2]);

        // Color (3) - white tint
        data[offset + 3] = -1; // 0xFFFFFFFF

        // UV coordinates (4-5)
        float u = sprite.getU(uv[0]);
        // OBJ texture V runs upward, so it is flipped before being mapped into the sprite: uv[1] =
        // 0.25 becomes 0.75.
        float v = sprite.getV(1.0f - uv[1]); // Invert V for OBJ format
        data[offset + 4] = Float.floatToRawIntBits(u);
        data[offset + 5] = Float.floatToRawIntBits(v);

        // Lightmap (6) - max light level
        data[offset + 6] = 15 << 20 | 15 << 4;

        // Normal (7)
        int packedNormal = ((int)(nx * 127.0f) & 0xFF) |
                          (((int)(ny * 127.0f) & 0xFF) << 8) |
                          (((int)(nz * 127.0f) & 0xFF) << 16);
        // Slot 6 above packs block light 15 into the low half (15 << 4 = 240) and sky light 15
        // into the high half (15 << 20), giving 0xF000F0 in all. Each normal component is scaled
        // to a signed byte in its own byte: nx = -1 gives -127, stored as 0x81, and ny = 1 gives
        // 0x7F in bits 8-15. The top byte stays zero.
        data[offset + 7] = packedNormal;
    }

    /**
     * Get default texture sprite for rendering.
     */
    private TextureAtlasSprite getDefaultSprite() {
        try {
            // The white concrete particle sprite is the atlas region every quad's UVs are mapped
            // into. If it cannot be fetched, null is returned and the model bakes no quads.
            return Minecraft.getInstance()
                    .getBlockRenderer()
                    .getBlockModelShaper()
                    .getParticleIcon(Blocks.WHITE_CONCRETE.defaultBlockState());
        } catch (Exception e) {
            LOGGER.warn("[DynamicOBJBakedModel] Failed to get particle sprite", e);
            return null;
        }
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random) {
        // Return quads based on direction
        if (direction == null) {
            // The internal list is returned as is, so callers must not modify it. Quads come back
            // only for the null side, so none are culled against neighbouring blocks.
            return bakedQuads; // All quads for null direction
        }
        // No quads are tied to a cull face
        return Collections.emptyList();
    }

    @Override
    public boolean useAmbientOcclusion() {
        return true;
    }

    @Override
    public boolean isGui3d() {
        return true;
    }

    public boolean isCustomRenderer() {
        return false; // We use standard baked model rendering, not custom BER
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return particleSprite;
    }

    @Override
    public boolean usesBlockLight() {
        return true;
    }

    @Override
    public ItemOverrides getOverrides() {
        return ItemOverrides.EMPTY;
    }

    /**
     * Get the underlying OBJModel.
     */
    public OBJModel getOBJModel() {
        return objModel;
    }

    /**
     * Get model identifier.
     */
    public String getModelId() {
        return modelId;
    }

    /**
     * Get quad count for debugging.
     */
    public int getQuadCount() {
        return bakedQuads.size();
    }

    /**
     * Render the OBJ model directly.
     */
    public void renderDirect(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay) {
        if (objModel != null) {
            objModel.render(poseStack, bufferSource, packedLight, packedOverlay);
        }
    }
}
