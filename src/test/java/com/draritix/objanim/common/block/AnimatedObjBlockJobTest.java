/*
 * Tests the animated OBJ block in a test server. The first test places the block and sets a model,
 * texture, activity, and whole-model and per-part keyframes. It checks that the collision shape
 * follows the model, including an imported one that lies off the unit cube, then saves the block
 * entity to NBT and loads a fresh one to see every field come back. The second test renders two
 * blocks of one model and records the render types asked for, to show that a block without its own
 * texture is not drawn with the other's.
 */
package com.draritix.objanim.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.client.render.AnimatedObjBlockEntityRenderer;
import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.ModRegistries;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The animated OBJ block keeps its model, texture, activity and keyframes, and collides by its model. */
class AnimatedObjBlockJobTest {
    @TempDir
    Path world;

    /**
     * Every frame has the same lift and sound chance; only the Y rotation and the sound differ, so
     * the round trip below can check each field on the second frame.
     */
    private static Keyframe frame(float rotationY, String sound) {
        Keyframe frame = new Keyframe();
        frame.rotationY = rotationY;
        frame.offsetY = 0.25f;
        frame.soundPath = sound;
        frame.soundChance = 0.5f;
        return frame;
    }

    @Test
    void theBlockEntityStoresModelTextureActivityAndKeyframesAndTheBlockCollidesByTheModel() throws IOException {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        BlockPos pos = new BlockPos(2, 64, 3);
        level.setBlock(pos, ModRegistries.ANIMATED_OBJ_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        // assertInstanceOf also returns the entity already cast to AnimatedObjBlockEntity.
        AnimatedObjBlockEntity block = assertInstanceOf(AnimatedObjBlockEntity.class, level.getBlockEntity(pos));

        // Without a model the block keeps the vanilla cube.
        assertEquals(1.0, level.getBlockState(pos).getCollisionShape(level, pos).bounds().maxY, 1.0E-6);
        block.setModelPath("objanim:models/obj/test_slab_box.obj");
        block.setTexturePath("objanim:textures/entity/cube_front.png");
        block.getData().setActivity("wave");
        block.getData().clearAndAddKeyframes("wave", List.of(frame(0, null), frame(45, "objanim:chime")));
        block.getData().clearAndAddPartKeyframes("wave", "lid", List.of(frame(90, null)));

        // The slab model gives a shape half a block high over the full width: maxY 0.5, maxX 1.0.
        AABB shape = level.getBlockState(pos).getCollisionShape(level, pos).bounds();
        assertEquals(0.5, shape.maxY, 1.0E-6);
        assertEquals(1.0, shape.maxX, 1.0E-6);

        // An imported model is turned about Z, so this one lies outside the 0..1 cube; it is drawn
        // moved to the block centre, and collides there too.
        FMLPaths.loadAbsolutePaths(this.world);
        Path offset = FMLPaths.CONFIGDIR.get().resolve("objanim/import/block/offset_box.obj");
        Files.createDirectories(offset.getParent());
        // The mesh spans x 0..1, y 0..0.5 and z 0..1; the expected box keeps that 1 by 0.5 by 1
        // size but sits at x -0.5..0.5 and z 0.5..1.5.
        Files.writeString(offset, "v 0 0 0\nv 1 0 0\nv 1 0.5 1\nv 0 0.5 1\nf 1 2 3\nf 1 3 4\n");
        block.setModelPath("objanim:import/block/offset_box.obj");
        shape = level.getBlockState(pos).getCollisionShape(level, pos).bounds();
        assertEquals(new AABB(-0.5, 0, 0.5, 0.5, 0.5, 1.5), shape);
        // The slab is set back so the saved NBT below carries the bundled model path.
        block.setModelPath("objanim:models/obj/test_slab_box.obj");

        // A new entity at the same position is filled from the saved tag, so every value read
        // afterwards comes from NBT, not from the object that was edited.
        CompoundTag saved = block.saveWithoutMetadata(level.registryAccess());
        AnimatedObjBlockEntity loaded = new AnimatedObjBlockEntity(pos, level.getBlockState(pos));
        loaded.loadWithComponents(saved, level.registryAccess());
        assertEquals("objanim:models/obj/test_slab_box.obj", loaded.getModelPath());
        assertEquals("objanim:textures/entity/cube_front.png", loaded.getTexturePath());
        assertEquals("wave", loaded.getData().getCurrentActivity());
        // These are the keyframes of the current activity, "wave"; index 1 is the 45 degree frame
        // that carries the sound.
        List<Keyframe> frames = loaded.getData().getCurrentKeyframes();
        assertEquals(2, frames.size());
        assertEquals(45.0f, frames.get(1).rotationY);
        assertEquals(0.25f, frames.get(1).offsetY);
        assertEquals("objanim:chime", frames.get(1).soundPath);
        assertEquals(0.5f, frames.get(1).soundChance);
        Map<String, List<Keyframe>> parts = loaded.getData().getCurrentPartAnimations();
        assertEquals(90.0f, parts.get("lid").get(0).rotationY);
    }

    /** The render types the renderer asks for when it draws the block. */
    private static Set<RenderType> drawn(AnimatedObjBlockEntity block) {
        Set<RenderType> types = new HashSet<>();
        // The buffer source records each RenderType requested and still returns a real buffer so
        // drawing goes on; partial tick, light and overlay are all zero.
        new AnimatedObjBlockEntityRenderer(new BlockEntityRendererProvider.Context()).render(block, 0.0F, new PoseStack(),
                type -> { types.add(type); return Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(type); }, 0, 0);
        return types;
    }

    @Test
    void blocksOfOneModelAreEachDrawnWithTheirOwnTextureOrTheModels() {
        ServerLevel level = TestHost.server(this.world).overworld();
        AnimatedObjBlockEntity[] blocks = new AnimatedObjBlockEntity[2];
        for (int i = 0; i < 2; i++) {
            BlockPos pos = new BlockPos(2 * i, 64, 3);
            level.setBlock(pos, ModRegistries.ANIMATED_OBJ_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
            blocks[i] = (AnimatedObjBlockEntity) level.getBlockEntity(pos);
            blocks[i].setModelPath("objanim:models/obj/test_slab_box.obj");
        }
        String steve = "objanim:textures/entity/steve.png";
        blocks[1].setTexturePath(steve);
        Set<RenderType> own = drawn(blocks[0]);
        // The textured block asks only for the entity cutout no-cull type of its own texture.
        assertEquals(Set.of(RenderType.entityCutoutNoCull(ResourceLocation.parse(steve))), drawn(blocks[1]));
        // blocks[0] is drawn before and after blocks[1], so equal sets show that its render types
        // do not change once the other block has been drawn with a texture.
        assertEquals(own, drawn(blocks[0]), "the block without a texture took the other block's");
    }
}
