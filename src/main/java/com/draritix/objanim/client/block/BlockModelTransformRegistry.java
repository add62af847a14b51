/*
 * Supplies two BakedModel wrappers for blocks, plus static helpers that work from a model key.
 * TransformingBakedModel forwards to a base model, but on each quad request it reads the block's
 * model config and takes the rotation and position of the first idle keyframe of the first model
 * part. It then returns the base quads rotated about the block centre and shifted, caching the
 * result per face. OBJReplacementBakedModel returns no quads and reports a custom renderer while
 * forwarding everything else to its base. The helpers read a block model JSON to find an OBJ path
 * under a neoforge:obj loader, and set a block's render layer to cutout.
 */
package com.draritix.objanim.client.block;

import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.DebugLogger;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Registry for block model transformations.
 * Holds baked model wrappers driven by block model configurations.
 */
public final class BlockModelTransformRegistry {
    private BlockModelTransformRegistry() {
    }

    // modelKey (ModelResourceLocation as stored in registry) -> obj model resource path
    private static final Map<ModelResourceLocation, String> MODEL_TO_OBJ = new HashMap<>();

    public static void processBake(ModelEvent.BakingCompleted e) {
        // Intentionally empty.
    }

    @Nullable
    private static String tryFindObjModelFromJson(ResourceManager rm, ModelResourceLocation modelKey) {
        // Any failure, from parsing the key to reading or parsing the JSON, ends in null, the same
        // result as a model with no OBJ loader.
        try {
            String full = modelKey.toString();
            int hashIdx = full.indexOf('#');
            String base = hashIdx >= 0 ? full.substring(0, hashIdx) : full; // e.g., namespace:block/file
            ResourceLocation baseRL = ResourceLocation.parse(base);
            // Drops the variant after '#' and maps the key to its model file, so
            // ns:block/x#facing=north becomes ns:models/block/x.json.
            ResourceLocation jsonLoc = ResourceLocation.parse(
                            baseRL.getNamespace() + ":models/" + baseRL.getPath() + ".json");
            Optional<Resource> res = rm.getResource(jsonLoc);
            if (res.isEmpty())
                return null;
            try (InputStream in = res.get().open()) {
                try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonElement root = JsonParser.parseReader(reader);
                    if (!root.isJsonObject())
                        return null;
                    // Only an object root is searched. An array or primitive root gives null.
                    return findObjModelRec(root.getAsJsonObject());
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private static String findObjModelRec(JsonObject node) {
        try {
            // Depth-first search: the node's own loader is checked before its children, and the
            // first match found wins.
            if (node.has("loader") && node.get("loader").isJsonPrimitive()) {
                String loader = node.get("loader").getAsString();
                // The loader id is compared ignoring case, and model must be a primitive. A
                // matching loader with a missing or non-primitive model falls through to the
                // children.
                if ("neoforge:obj".equalsIgnoreCase(loader) && node.has("model")
                                && node.get("model").isJsonPrimitive()) {
                    return node.get("model").getAsString();
                }
            }
            if (node.has("children") && node.get("children").isJsonObject()) {
                // Children are visited in the JSON object's entry order, and children that are not
                // objects are skipped.
                for (var e : node.getAsJsonObject("children").entrySet()) {
                    if (e.getValue().isJsonObject()) {
                        String r = findObjModelRec(e.getValue().getAsJsonObject());
                        if (r != null)
                            return r;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Sets the cutout render layer on the block named by a model key, reading the key's path as an
     * optional block/ prefix followed by the block id.
     */
    private static void enforceCutoutForBlock(ModelResourceLocation modelKey) {
        try {
            String full = modelKey.toString();
            int hashIdx = full.indexOf('#');
            String base = hashIdx >= 0 ? full.substring(0, hashIdx) : full; // e.g., namespace:block/file
            ResourceLocation baseRL = ResourceLocation.parse(base);
            // Strip the 'block/' prefix, if present, to get the block id
            String p = baseRL.getPath();
            if (p.startsWith("block/")) p = p.substring("block/".length());
            // For ns:block/x#facing=north the id becomes ns:x. A path without block/ is used as it
            // stands.
            ResourceLocation blockId = ResourceLocation.parse(baseRL.getNamespace() + ":" + p);
            Block block = BuiltInRegistries.BLOCK.get(blockId);
            // Air is skipped, which also covers ids the registry does not know, because the block
            // registry falls back to air.
            if (block != null && block != Blocks.AIR) {
                ItemBlockRenderTypes.setRenderLayer(block, RenderType.cutout());
            }
        } catch (Throwable ignored) {
            // best-effort; ignore failures
        }
    }

    /**
     * BakedModel delegate that rotates and offsets the quads of a base model
     * according to the first idle keyframe of the block's model config.
     */
    static final class TransformingBakedModel implements BakedModel {
        private static final Logger LOGGER = Logger.getLogger(TransformingBakedModel.class.getName());
        private final BakedModel delegate;
        private final String objModelPath;
        /**
         * One transformed quad list per face, with the null key holding quads not tied to a face.
         * Each get and put is synchronized on its own, but the lookup and the later put in
         * getQuads are separate calls.
         */
        private final Map<Direction, Cached> cacheBySide = Collections.synchronizedMap(new HashMap<>());

        /**
         * Transformed quads stored with the rotation and offset they were built from, so a changed
         * keyframe no longer matches the entry.
         */
        private static final class Cached {
                final float rx, ry, rz, ox, oy, oz;
                final List<BakedQuad> quads;

                Cached(float rx, float ry, float rz, float ox, float oy, float oz, List<BakedQuad> quads) {
                        this.rx = rx;
                        this.ry = ry;
                        this.rz = rz;
                        this.ox = ox;
                        this.oy = oy;
                        this.oz = oz;
                        this.quads = quads;
                }

                /**
                 * Compares each component within 1e-6 rather than exactly, so values equal up to
                 * float noise reuse the entry.
                 */
                boolean same(float rx, float ry, float rz, float ox, float oy, float oz) {
                        return Math.abs(this.rx - rx) < 1e-6 && Math.abs(this.ry - ry) < 1e-6
                                        && Math.abs(this.rz - rz) < 1e-6
                                        && Math.abs(this.ox - ox) < 1e-6 && Math.abs(this.oy - oy) < 1e-6
                                        && Math.abs(this.oz - oz) < 1e-6;
                }
        }

        TransformingBakedModel(BakedModel delegate, String objModelPath) {
                this.delegate = delegate;
                this.objModelPath = objModelPath;
        }

        /**
         * A null vector, or one whose absolute components sum to 0.0001 or less, counts as no
         * rotation. For example, (0, 0.00005, 0) is not meaningful.
         */
        private static boolean isMeaningful(UnifiedModelConfig.Vector3f t) {
                if (t == null)
                        return false;
                float sum = Math.abs(t.getX()) + Math.abs(t.getY()) + Math.abs(t.getZ());
                return sum > 0.0001f;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
                // The base quads are fetched first so every early return below can hand them back
                // unchanged.
                List<BakedQuad> quads = delegate.getQuads(state, side, rand);

                // The config id is the OBJ file name without folder or extension, so a/b/name.obj
                // gives name. The config is loaded on every call, and the cache below is checked
                // against the loaded values rather than trusted blindly.
                String modelId = objModelPath.substring(objModelPath.lastIndexOf('/') + 1, objModelPath.lastIndexOf('.'));
                UnifiedModelConfig config = ConfigManager.getInstance().loadModelConfig(modelId, UnifiedModelConfig.ModelType.BLOCK);

                if (config == null || config.getModelParts().isEmpty()) {
                        return quads;
                }

                // Only the first part in the map's iteration order, and only its first idle
                // keyframe, are used. Other parts and keyframes have no effect here.
                var firstPart = config.getModelParts().values().iterator().next();
                var keyframes = firstPart.getKeyframeAnimations().get("idle");

                if (keyframes == null || keyframes.isEmpty()) {
                        return quads;
                }

                UnifiedModelConfig.Vector3f transform = keyframes.get(0).getRotation();
                // The check covers rotation only: a keyframe with an offset but zero rotation
                // returns the base quads without the offset.
                if (!isMeaningful(transform)) {
                        return quads;
                }

                // Debug transform application
                try {
                        DebugLogger.log("[BLOCK] Transform quads obj=" + this.objModelPath
                                        + " side=" + side
                                        + " rx=" + transform.getX()
                                        + " ry=" + transform.getY()
                                        + " rz=" + transform.getZ());
                } catch (Exception e) {
                        LOGGER.fine("Failed to log debug info: " + e.getMessage());
                }

                Direction key = side; // null for general quads
                UnifiedModelConfig.Vector3f position = keyframes.get(0).getPosition();
                // A missing position means no offset on any axis.
                float ox = position != null ? position.getX() : 0f;
                float oy = position != null ? position.getY() : 0f;
                float oz = position != null ? position.getZ() : 0f;

                Cached c = cacheBySide.get(key);
                // A hit needs the same face and the same six values. Otherwise the list is rebuilt
                // and replaces the entry for that face.
                if (c != null && c.same(transform.getX(), transform.getY(), transform.getZ(), ox, oy, oz)) {
                        return c.quads;
                }

                // Builds a new list, so the base model's list is not altered.
                ArrayList<BakedQuad> out = new ArrayList<>(quads.size());
                for (BakedQuad q : quads) {
                        out.add(transformQuad(q, transform.getX(), transform.getY(), transform.getZ(), ox, oy, oz));
                }
                cacheBySide.put(key, new Cached(transform.getX(), transform.getY(), transform.getZ(), ox, oy, oz, out));
                return out;
        }

        private BakedQuad transformQuad(BakedQuad q, float rxDeg, float ryDeg, float rzDeg, float ox, float oy,
                        float oz) {
            // Copies the vertex data so the base quad's array stays unchanged. Only the first
            // three ints of each vertex, the position, are rewritten; the other ints are kept as
            // they were.
            int[] vd = Arrays.copyOf(q.getVertices(), q.getVertices().length);
            // Pivot at block center
            double px = 0.5, py = 0.5, pz = 0.5;
            // Angles are in degrees and are applied about X, then Y, then Z around the block
            // centre. With ry = 90, vertex (1, 0.5, 0.5) becomes (0.5, 0, 0) after the pivot
            // shift, stays so under X, turns into (0, 0, -0.5) under Y, and ends at (0.5, 0.5, 0)
            // after shifting back.
            double rx = Math.toRadians(rxDeg);
            double ry = Math.toRadians(ryDeg);
            double rz = Math.toRadians(rzDeg);
            final double sxX = Math.sin(rx), cxX = Math.cos(rx);
            final double syY = Math.sin(ry), cyY = Math.cos(ry);
            final double szZ = Math.sin(rz), czZ = Math.cos(rz);

            // Each BakedQuad has 4 vertices, 8 ints per vertex
            for (int v = 0; v < 4; v++) {
                int base = v * 8; // stride of 8 ints
                double x = Float.intBitsToFloat(vd[base + 0]);
                double y = Float.intBitsToFloat(vd[base + 1]);
                double z = Float.intBitsToFloat(vd[base + 2]);

                // Translate to pivot
                x -= px;
                y -= py;
                z -= pz;

                // Rotate X
                double y1 = y * cxX - z * sxX;
                double z1 = y * sxX + z * cxX;
                double x1 = x;

                // Rotate Y
                double x2 = x1 * cyY + z1 * syY;
                double z2 = -x1 * syY + z1 * cyY;
                double y2 = y1;

                // Rotate Z
                double x3 = x2 * czZ - y2 * szZ;
                double y3 = x2 * szZ + y2 * czZ;
                double z3 = z2;

                // Translate back + offset
                x3 += px + ox;
                y3 += py + oy;
                z3 += pz + oz;

                vd[base + 0] = Float.floatToRawIntBits((float) x3);
                vd[base + 1] = Float.floatToRawIntBits((float) y3);
                vd[base + 2] = Float.floatToRawIntBits((float) z3);
            }
            // The new quad keeps the original tint index, face direction, sprite and shade flag;
            // only positions differ.
            return new BakedQuad(vd, q.getTintIndex(), q.getDirection(), q.getSprite(), q.isShade());
        }

        @Override
        public boolean useAmbientOcclusion() {
            // This and the remaining methods forward unchanged to the wrapped model.
            return delegate.useAmbientOcclusion();
        }

        @Override
        public boolean isGui3d() {
            return delegate.isGui3d();
        }

        @Override
        public boolean usesBlockLight() {
            return delegate.usesBlockLight();
        }

        @Override
        public boolean isCustomRenderer() {
            return delegate.isCustomRenderer();
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return delegate.getParticleIcon();
        }

        @Override
        public ItemTransforms getTransforms() {
            return delegate.getTransforms();
        }

        @Override
        public ItemOverrides getOverrides() {
            return delegate.getOverrides();
        }
    }

    /**
     * A lightweight BakedModel that suppresses vanilla quad rendering for a block,
     * reports itself as a custom renderer, and keeps the rest of the base model
     * metadata (particles, transforms, etc.) intact.
     */
    public static final class OBJReplacementBakedModel implements BakedModel {
        private final BakedModel base;

        @SuppressWarnings("unused")
        private final String objModelPath;

        public OBJReplacementBakedModel(BakedModel base, String objModelPath) {
            this.base = base;
            this.objModelPath = objModelPath;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
            // Returns an empty list for every side, including null, so the model contributes no
            // geometry. Together with isCustomRenderer returning true, only the metadata below
            // comes from the base model.
            return Collections.emptyList();
        }

        @Override
        public boolean useAmbientOcclusion() {
            return base.useAmbientOcclusion();
        }

        @Override
        public boolean isGui3d() {
            return base.isGui3d();
        }

        @Override
        public boolean usesBlockLight() {
            return base.usesBlockLight();
        }

        @Override
        public boolean isCustomRenderer() {
            return true;
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return base.getParticleIcon();
        }

        @Override
        public ItemTransforms getTransforms() {
            return base.getTransforms();
        }

        @Override
        public ItemOverrides getOverrides() {
            return base.getOverrides();
        }
    }
}
