package com.draritix.objanim.client.sculpt;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import com.draritix.objanim.TestHost;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * The client the smooth terrain jobs run in, set up the way the loader and the client do it: the
 * shared host's binding, the game folder, the smooth terrain's events, a client level with its
 * chunks loaded through the mod's chunk lifecycle handler, and the section compile that runs the
 * renderers the geometry event collected.
 */
final class ClientTerrainWorld {
    private static boolean bound;

    private ClientTerrainWorld() {
    }

    static synchronized void bind(Path game) {
        if (bound) return;
        bound = true;
        TestHost.bind();
        FMLPaths.loadAbsolutePaths(game);
        SmoothTerrainEvents.register();
    }

    /** A client level filled with the state in the box (inclusive), its chunks around the box loaded. */
    static ClientLevel level(Path game, BlockPos from, BlockPos to, BlockState state) {
        bind(game);
        ClientLevel level = new ClientLevel();
        Minecraft.getInstance().level = level;
        TestHost.fill(level, from, to, state);
        for (int cx = (from.getX() >> 4) - 1; cx <= (to.getX() >> 4) + 1; cx++)
            for (int cz = (from.getZ() >> 4) - 1; cz <= (to.getZ() >> 4) + 1; cz++)
                SmoothMeshCacheLifecycleEvents.onChunkLoad(new ChunkEvent.Load(level.getChunk(cx, cz), false));
        return level;
    }

    /** The local player standing at the position, looking straight down. */
    static LocalPlayer player(ClientLevel level, double x, double y, double z) {
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Sculptor"));
        player.moveTo(x, y, z, 0.0F, 90.0F);
        Minecraft.getInstance().player = player;
        return player;
    }

    /** Compiles the section the way the section compiler does: post the event, run its renderers. */
    static RecordingBuffer compile(Level level, BlockPos sectionOrigin) {
        AddSectionGeometryEvent event = new AddSectionGeometryEvent(sectionOrigin, level);
        NeoForge.EVENT_BUS.post(event);
        RecordingBuffer buffer = new RecordingBuffer();
        AddSectionGeometryEvent.SectionRenderingContext context =
                new AddSectionGeometryEvent.SectionRenderingContext(type -> buffer, level, new PoseStack());
        event.getAdditionalRenderers().forEach(renderer -> renderer.render(context));
        return buffer;
    }

    /** Keeps the positions of the vertices written to a section's buffers. */
    static final class RecordingBuffer implements VertexConsumer {
        private float[] xyz = new float[3 * 1024];
        int count;

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            if (3 * count + 3 > xyz.length) xyz = Arrays.copyOf(xyz, xyz.length * 2);
            xyz[3 * count] = x;
            xyz[3 * count + 1] = y;
            xyz[3 * count + 2] = z;
            count++;
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

        float y(int vertex) {
            return xyz[3 * vertex + 1];
        }

        float[] positions() {
            return Arrays.copyOf(xyz, 3 * count);
        }

        /** Sum of the quads' areas projected on the x-z plane. */
        double horizontalArea() {
            double area = 0.0;
            for (int q = 0; q < count; q += 4) {
                double twice = 0.0;
                for (int i = 0; i < 4; i++) {
                    int a = 3 * (q + i);
                    int b = 3 * (q + (i + 1) % 4);
                    twice += (double) xyz[a] * xyz[b + 2] - (double) xyz[b] * xyz[a + 2];
                }
                area += Math.abs(twice) / 2.0;
            }
            return area;
        }
    }
}
