/*
 * Obtains Sodium chunk-mesh vertex consumers and Iris per-block tagging calls through reflection,
 * so that custom block and fluid geometry can be written straight into the chunk being built. A
 * caller stores the current thread's chunk build buffers and translucent geometry collector with
 * capture, asks getFluidBuffer or getBlockBuffer for a consumer, brackets each block's vertices
 * with markBlock and endBlock, and calls clear afterwards. Reflection is resolved lazily by the
 * first buffer request and kept in static fields. When resolution fails, the buffer getters return
 * null so the caller can fall back to its own renderer, and the Iris calls do nothing.
 */
package com.draritix.objanim.client.sculpt;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compatibility layer for Sodium (0.5 and 0.6+ package layouts) and Iris shaders.
 * Uses reflection to handle API changes between Sodium versions safely.
 */
public final class SodiumShadingCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("SodiumShadingCompat");

    /**
     * Thread-local, so each thread that calls capture reads back only its own buffers and
     * collector; the values stay until clear removes them.
     */
    private static final ThreadLocal<Object> CAPTURED_BUFFERS = new ThreadLocal<>();
    private static final ThreadLocal<Object> CAPTURED_COLLECTOR = new ThreadLocal<>();

    /**
     * Filled by initReflection from whichever Sodium package layout loads; FOR_BLOCK_STATE_METHOD
     * may stay null even after a successful initialization.
     */
    private static Method FOR_FLUID_STATE_METHOD;
    private static Method FOR_BLOCK_STATE_METHOD;
    private static Method GET_BUFFER_METHOD;
    private static Method AS_FALLBACK_CONSUMER_METHOD;

    // Iris methods
    private static Method IRIS_GET_BLOCK_STATE_IDS_METHOD;
    /**
     * Static INSTANCE of the Iris settings class, used as the receiver when getBlockStateIds is
     * invoked.
     */
    private static Object IRIS_SETTINGS_INSTANCE;
    private static Method IRIS_BEGIN_BLOCK_METHOD;
    private static Method IRIS_END_BLOCK_METHOD;

    /**
     * reflectionFailed is set only when neither Sodium layout resolves, and it stops
     * initReflection from retrying on every call.
     */
    private static boolean reflectionInitialized = false;
    private static boolean reflectionFailed = false;
    private static boolean irisReflectionInitialized = false;

    private SodiumShadingCompat() {}

    /**
     * Captures Sodium internal context for use during block custom rendering.
     */
    public static void capture(Object buffers, Object collector) {
        // Overwrites whatever this thread captured before, so the latest capture wins.
        CAPTURED_BUFFERS.set(buffers);
        CAPTURED_COLLECTOR.set(collector);
    }

    public static void clear() {
        // Removing the entries matters: without it, later buffer requests on the same thread would
        // still reach the buffers from an earlier capture.
        CAPTURED_BUFFERS.remove();
        CAPTURED_COLLECTOR.remove();
    }

    private static void initReflection() {
        // Iris lookup is reached only after one Sodium layout has resolved. markBlock and endBlock
        // never call this method, so the Iris hooks stay inactive until a buffer getter has run
        // once.
        if (reflectionInitialized || reflectionFailed) return;

        try {
            // Detect Sodium version and package structure
            try {
                // Try Sodium 0.6+ package structure (net.caffeinemc)
                Class<?> defaultMaterialsClass = Class.forName(
                    "net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials");
                FOR_FLUID_STATE_METHOD = defaultMaterialsClass.getMethod("forFluidState", FluidState.class);
                try {
                    // forBlockState may not exist in all versions
                    FOR_BLOCK_STATE_METHOD = defaultMaterialsClass.getMethod("forBlockState", BlockState.class);
                } catch (NoSuchMethodException ignored) {
                    // Not all Sodium versions have this - we'll handle null gracefully
                }

                Class<?> chunkBuildBuffersClass = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers");
                GET_BUFFER_METHOD = chunkBuildBuffersClass.getMethod("get", Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material"));

                Class<?> chunkModelBuilderClass = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkModelBuilder");
                AS_FALLBACK_CONSUMER_METHOD = chunkModelBuilderClass.getMethod("asFallbackVertexConsumer", 
                    Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material"),
                    Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector"));
                
                reflectionInitialized = true;
                LOGGER.info("[SodiumShadingCompat] Reflection initialized successfully for Sodium 0.6+");
            } catch (Exception e) {
                // Fallback to old Sodium 0.5 package structure (me.jellysquid.mods.sodium)
                Class<?> defaultMaterialsClass = Class.forName("me.jellysquid.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials");
                // If this layout is missing too, the ClassNotFoundException from the line above
                // escapes to the outer catch, which marks reflection as failed.
                FOR_FLUID_STATE_METHOD = defaultMaterialsClass.getMethod("forFluidState", FluidState.class);
                try {
                    FOR_BLOCK_STATE_METHOD = defaultMaterialsClass.getMethod("forBlockState", BlockState.class);
                } catch (NoSuchMethodException ignored) {}

                Class<?> chunkBuildBuffersClass = Class.forName("me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers");
                GET_BUFFER_METHOD = chunkBuildBuffersClass.getMethod("get", Class.forName("me.jellysquid.mods.sodium.client.render.chunk.terrain.material.Material"));

                Class<?> chunkModelBuilderClass = Class.forName("me.jellysquid.mods.sodium.client.render.chunk.compile.buffers.ChunkModelBuilder");
                AS_FALLBACK_CONSUMER_METHOD = chunkModelBuilderClass.getMethod("asFallbackVertexConsumer", 
                    Class.forName("me.jellysquid.mods.sodium.client.render.chunk.terrain.material.Material"),
                    Class.forName("me.jellysquid.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector"));
                
                reflectionInitialized = true;
                LOGGER.info("[SodiumShadingCompat] Reflection initialized successfully for Sodium 0.5");
            }

            // Iris Integration
            try {
                // A failure anywhere in this block leaves irisReflectionInitialized false. Buffer
                // lookup keeps working, but block tagging is skipped.
                Class<?> settingsClass = Class.forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
                Field instanceField = settingsClass.getField("INSTANCE");
                IRIS_SETTINGS_INSTANCE = instanceField.get(null);
                IRIS_GET_BLOCK_STATE_IDS_METHOD = settingsClass.getMethod("getBlockStateIds");

                Class<?> blockSensitiveClass = Class.forName("net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder");
                // The parameter types must match exactly: an int id, a byte render type, a byte
                // emission, then three int local coordinates, in the same order as the invoke in
                // markBlock.
                IRIS_BEGIN_BLOCK_METHOD = blockSensitiveClass.getMethod("beginBlock", int.class, byte.class, byte.class, int.class, int.class, int.class);
                IRIS_END_BLOCK_METHOD = blockSensitiveClass.getMethod("endBlock");

                irisReflectionInitialized = true;
                LOGGER.info("[SodiumShadingCompat] Iris reflection initialized successfully");
            } catch (Exception e) {
                LOGGER.warn("[SodiumShadingCompat] Iris not detected or version incompatible - shader features might be limited");
            }

        } catch (Exception e) {
            LOGGER.error("[SodiumShadingCompat] Failed to initialize reflection for Sodium compatibility", e);
            reflectionFailed = true;
        }
    }

    public static VertexConsumer getFluidBuffer(FluidState fluidState) {
        Object buffers = CAPTURED_BUFFERS.get();
        Object collector = CAPTURED_COLLECTOR.get();
        // With nothing captured on this thread there is no chunk to write into, so null is
        // returned before any reflection is touched.
        if (buffers == null) return null;
        
        initReflection();
        if (!reflectionInitialized) return null;

        try {
            // The chain resolves the material for the fluid, takes the mesh builder for that
            // material from the captured buffers, then wraps it as a fallback consumer tied to the
            // material and collector. Any reflective failure returns null instead.
            Object material = FOR_FLUID_STATE_METHOD.invoke(null, fluidState);
            Object meshBuilder = GET_BUFFER_METHOD.invoke(buffers, material);
            return (VertexConsumer) AS_FALLBACK_CONSUMER_METHOD.invoke(meshBuilder, material, collector);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the VertexConsumer for a specific block material.
     * If FOR_BLOCK_STATE_METHOD is null (Sodium version without it), returns null to fallback to default renderer.
     */
    public static VertexConsumer getBlockBuffer(BlockState state) {
        Object buffers = CAPTURED_BUFFERS.get();
        Object collector = CAPTURED_COLLECTOR.get();
        // A null state is rejected here because it would otherwise be passed straight into
        // Sodium's material lookup.
        if (buffers == null || state == null) return null;

        initReflection();
        // Gracefully handle missing method - return null to fallback to default renderer
        if (!reflectionInitialized || FOR_BLOCK_STATE_METHOD == null) return null;

        try {
            Object material = FOR_BLOCK_STATE_METHOD.invoke(null, state);
            Object meshBuilder = GET_BUFFER_METHOD.invoke(buffers, material);
            return (VertexConsumer) AS_FALLBACK_CONSUMER_METHOD.invoke(meshBuilder, material, collector);
        } catch (Exception e) {
            return null;
        }
    }

    public static void markBlock(VertexConsumer buffer, BlockState state, BlockPos pos) {
        // Treats any state that carries a fluid as underwater. For example, a waterlogged block
        // has a non-empty fluid state and gets render type 1.
        markBlock(buffer, state, pos, !state.getFluidState().isEmpty());
    }

    public static void markBlock(VertexConsumer buffer, BlockState state, BlockPos pos, boolean isUnderwater) {
        if (!irisReflectionInitialized || buffer == null) return;
        try {
            @SuppressWarnings("unchecked")
            Map<BlockState, Integer> idMap = (Map<BlockState, Integer>) IRIS_GET_BLOCK_STATE_IDS_METHOD.invoke(IRIS_SETTINGS_INSTANCE);
            // States missing from the map, or a null map, leave the vertices without an Iris block
            // id.
            if (idMap == null) return;

            Integer id = idMap.get(state);
            if (id != null) {
                byte renderType = (byte) (isUnderwater ? 1 : 0);
                // Block light emission lies in 0..15, so the narrowing cast keeps the value
                // intact.
                byte emission = (byte) state.getLightEmission();
                // Section-local coordinates
                int lx = pos.getX() & 15;
                // Masking with 15 keeps the low four bits, giving the position inside a 16-block
                // section, negative coordinates included: x = 37 gives 5 and x = -1 gives 15.
                int ly = pos.getY() & 15;
                int lz = pos.getZ() & 15;
                IRIS_BEGIN_BLOCK_METHOD.invoke(buffer, id, renderType, emission, lx, ly, lz);
            }
        } catch (Exception ignored) {}
    }

    public static void endBlock(VertexConsumer buffer) {
        if (!irisReflectionInitialized || buffer == null) return;
        try {
            // Meant to pair with a preceding markBlock on the same consumer. Failures are
            // swallowed so rendering carries on.
            IRIS_END_BLOCK_METHOD.invoke(buffer);
        } catch (Exception ignored) {}
    }

    public static VertexConsumer getWaterBuffer() {
        // Uses water's default fluid state, so the material comes from plain water whatever state
        // is actually being drawn.
        return getFluidBuffer(Fluids.WATER.defaultFluidState());
    }

    public static VertexConsumer getLavaBuffer() {
        return getFluidBuffer(Fluids.LAVA.defaultFluidState());
    }
}
