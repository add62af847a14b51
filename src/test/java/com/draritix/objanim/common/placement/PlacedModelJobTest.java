/*
 * Covers the placed-model entity on the server and the placement input on the client. The first
 * test places an iron door through PlaceModelPacket and toggles it with interact. It catches the
 * states the renderer draws to check the open door is drawn open. It then breaks the door through
 * PlacedModelBreakPacket messages, each carrying the selection revision the client names. The
 * second test drives ModelPlacementInputHandler with mouse and key events and reads its preview
 * position. The third builds a model from a barrel item and opens and closes its container menu.
 */
package com.draritix.objanim.common.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.client.gui.ScreenDriver;
import com.draritix.objanim.client.placement.ModelPlacementInputHandler;
import com.draritix.objanim.client.render.PlacedModelEntityRenderer;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.network.PlaceModelPacket;
import com.draritix.objanim.network.PlacedModelBreakPacket;
import com.draritix.objanim.network.PlacedModelBreakPacket.Action;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** A placed model from PlaceModelPacket, opened (and drawn open) like a door or a container, broken through PlacedModelBreakPacket. */
class PlacedModelJobTest {
    @TempDir
    Path world;

    private static PlacedModelEntity placed(ServerLevel level) {
        List<PlacedModelEntity> models = level.getEntitiesOfClass(PlacedModelEntity.class, new AABB(-4, 60, -4, 4, 70, 4));
        // Returns the first model in the box, or null when there is none.
        return models.isEmpty() ? null : models.get(0);
    }

    private static void send(ServerPlayer player, PlacedModelEntity model, int revision, Action action) {
        // The message carries the entity's numeric id, its UUID, the selection revision the sender
        // names and the action, and is handled as if the player had sent it.
        PayloadRegistrar.dispatch(new PlacedModelBreakPacket(model.getId(), model.getUUID(), revision, action),
                TestHost.from(player));
    }

    /** The block states the renderer draws for the model, caught at the client's block renderer. */
    private static List<BlockState> drawn(PlacedModelEntity model) throws ReflectiveOperationException {
        List<BlockState> drawn = new ArrayList<>();
        // Reflection swaps Minecraft's private blockRenderer for a dispatcher whose
        // renderSingleBlock only records the state, so rendering draws nothing and the list holds
        // every state requested, in order.
        Field blockRenderer = Minecraft.class.getDeclaredField("blockRenderer");
        blockRenderer.setAccessible(true);
        blockRenderer.set(Minecraft.getInstance(), new BlockRenderDispatcher(null) {
            @Override
            public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
                drawn.add(state);
            }
        });
        // One render pass with zeroed float arguments and light; after it returns, drawn holds
        // what the renderer asked for.
        new PlacedModelEntityRenderer(new EntityRendererProvider.Context()).render(model, 0.0F, 0.0F, new PoseStack(),
                Minecraft.getInstance().renderBuffers().bufferSource(), 0);
        return drawn;
    }

    @Test
    void aPlacedDoorOpensAndIsBrokenOnlyThroughItsCurrentSelection() throws ReflectiveOperationException {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        // The player stands 1.7 blocks in front of the placement point, at z -1.2 against z 0.5.
        ServerPlayer player = TestHost.player(server, 0.5, 64, -1.2);
        TestHost.hold(player, new ItemStack(Blocks.IRON_DOOR.asItem()));

        // The held item decides the model, whatever path the client names.
        PayloadRegistrar.dispatch(new PlaceModelPacket(0.5, 64, 0.5, "minecraft:iron_door", 1.0F, 0, 0, 0, true),
                TestHost.from(player));
        PlacedModelEntity door = placed(level);
        assertEquals("minecraft:iron_door", door.getModelPath());
        assertTrue(door.isBlock() && door.isDoor());

        // The first interaction opens the door and reports CONSUME.
        assertEquals(InteractionResult.CONSUME, door.interact(player, InteractionHand.MAIN_HAND));
        assertTrue(door.isOpen());
        List<BlockState> halves = drawn(door);
        // Two states, one for each half of the door.
        assertEquals(2, halves.size());
        assertTrue(halves.stream().allMatch(half -> half.getValue(BlockStateProperties.OPEN)), "the open door was drawn closed");
        // A second interaction closes it again.
        door.interact(player, InteractionHand.MAIN_HAND);
        assertFalse(door.isOpen());

        // An empty hand before breaking.
        TestHost.hold(player, ItemStack.EMPTY);
        // A start aimed at an older selection of the model is dropped.
        send(player, door, door.getSelectionRevision() - 1, Action.START);
        TestHost.tick(server, 3);
        // A PROGRESS on the current revision has nothing to advance, because the only START named
        // an older revision and was dropped.
        send(player, door, door.getSelectionRevision(), Action.PROGRESS);
        TestHost.tick(server, 3);
        assertEquals(0, door.getBreakProgress());

        // Read once, so the START and every PROGRESS in the loop name the same selection.
        int revision = door.getSelectionRevision();
        send(player, door, revision, Action.START);
        // Each tick is followed by one PROGRESS; the 400-tick cap turns a door that never breaks
        // into a failed assertion.
        for (int tick = 0; tick < 400 && !door.isRemoved(); tick++) {
            TestHost.tick(server, 1);
            send(player, door, revision, Action.PROGRESS);
        }
        assertTrue(door.isRemoved(), "the door was never broken");
    }

    @Test
    void snappedPlacementsStackFaceToFace() {
        Minecraft mc = ScreenDriver.client(this.world);
        // Stone at y 64, with the player two blocks above looking straight down at a pitch of 90.
        mc.level.setBlock(new BlockPos(0, 64, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        mc.player.setPos(0.5, 66, 0.5);
        mc.player.setXRot(90);
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.STONE.asItem()));
        // Middle click starts the preview, G snaps it onto the stone's top, middle click places it.
        ModelPlacementInputHandler.onMouseButton(new InputEvent.MouseButton.Pre(2, GLFW.GLFW_PRESS));
        ModelPlacementInputHandler.onKeyInput(new InputEvent.Key(GLFW.GLFW_KEY_G, GLFW.GLFW_PRESS));
        // Snapped onto the top face of the block at y 64, so y 65, centred at x and z 0.5.
        assertEquals(new Vec3(0.5, 65, 0.5), ModelPlacementInputHandler.getPreviewPosition());
        ModelPlacementInputHandler.onMouseButton(new InputEvent.MouseButton.Pre(2, GLFW.GLFW_PRESS));
        // After placing, the preview stands one block higher at y 66, on top of the block just
        // placed.
        assertEquals(new Vec3(0.5, 66, 0.5), ModelPlacementInputHandler.getPreviewPosition());
    }

    @Test
    void aPlacedContainerOpensItsMenu() {
        MinecraftServer server = TestHost.server(this.world);
        ServerLevel level = server.overworld();
        ServerPlayer player = TestHost.player(server, 0.5, 64, -1.2);
        // An unregistered barrel block whose newBlockEntity returns null, so the model gets no
        // block entity from this block.
        Item barrel = new BlockItem(new BarrelBlock(BlockBehaviour.Properties.of().strength(2.5F)) {
            @Override
            public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                return null;
            }
        }, new Item.Properties());
        // Built directly instead of through PlaceModelPacket: set the position, mark it as a
        // block, give it the barrel item, then add it to the level.
        PlacedModelEntity model = new PlacedModelEntity(ModRegistries.PLACED_MODEL.get(), level);
        model.setPos(0.5, 64, 0.5);
        model.setIsBlock(true);
        model.setSourceItem(new ItemStack(barrel));
        level.addFreshEntity(model);

        model.interact(player, InteractionHand.MAIN_HAND);
        assertTrue(model.isOpen());
        // 27 slots, three rows of nine.
        assertEquals(27, model.getContainerSize());
        // Any menu other than the player's own inventory menu counts as opened.
        assertTrue(player.containerMenu != player.inventoryMenu, "no container menu was opened");
        player.closeContainer();
        // Closing the menu must also clear the model's open flag.
        assertFalse(model.isOpen(), "the closed container is still drawn open");
    }
}
