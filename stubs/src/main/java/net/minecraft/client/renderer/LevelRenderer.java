// Stand-in for Minecraft's LevelRenderer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.world.level.BlockAndTintGetter;

/** Nothing is rendered and no section is rebuilt here. */
public class LevelRenderer {
    private final Int2ObjectMap<BlockDestructionProgress> destroyingBlocks = new Int2ObjectOpenHashMap<>();
    private ViewArea viewArea;

    /**
     * Does nothing; Minecraft's renderer rebuilds every render section here.
     */
    public void allChanged() { }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) { setSectionDirty(sectionX, sectionY, sectionZ, false); }

    private void setSectionDirty(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread) { }

    private void removeProgress(BlockDestructionProgress progress) { destroyingBlocks.values().remove(progress); }

    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, double minX, double minY, double minZ,
                                     double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) { }

    /** Full sky light and no block light: there is no lighting engine here. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) { return LightTexture.pack(0, 15); }

    /**
     * Ignores its arguments and never fills destroyingBlocks; Minecraft's renderer records or
     * removes each breaker's crack progress here.
     */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) { }

    private void renderHitOutline(PoseStack poseStack, VertexConsumer consumer, net.minecraft.world.entity.Entity entity,
                                  double camX, double camY, double camZ, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { }

    private void compileSections(net.minecraft.client.Camera camera) { }
}
