/*
 * Drives the OBJ editor end to end through ScreenDriver. A simulated key press on a client tick
 * opens the editor, then each labelled button is pressed and the screen it leaves open is checked.
 * The editor mode is set on the shared EditorModeManager before each part, because it decides
 * which buttons show and which editor the toggle leads to. Saved models are checked by parsing the
 * JSON files written under the temporary game folder. The toggle steps depend on order: each one
 * acts on the screen the previous press left open.
 */
package com.draritix.objanim.client.gui;

import static com.draritix.objanim.client.gui.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.draritix.objanim.client.ClientGameEvents;
import com.draritix.objanim.client.ClientModBus;
import com.draritix.objanim.common.EditorModeManager;
import com.draritix.objanim.workbench.client.ModelEditorScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Key O opens the OBJ editor; its buttons open the tools, save models and switch editors. */
class EntityEditorJobTest {
    /**
     * JUnit gives each test a fresh folder; client(game) points the game paths at it, so the
     * models folder starts empty.
     */
    @TempDir Path game;

    @Test
    void keyOOpensTheEditorWhoseButtonsOpenTheToolsAndSaveModels() throws Exception {
        Minecraft mc = client(game);
        Path models = game.resolve("config/objanim/models");
        EditorModeManager.set(EditorModeManager.Mode.ENTITY);
        // Registering the key mappings creates OPEN_EDITOR; holding it down only takes effect when
        // the following client tick polls it.
        ClientModBus.onRegisterKeys(new RegisterKeyMappingsEvent());
        ClientModBus.OPEN_EDITOR.setDown(true);
        ClientGameEvents.onClientTick(new ClientTickEvent.Post());
        OBJEntityEditorScreen editor = assertInstanceOf(OBJEntityEditorScreen.class, current());

        // Keys must equal the button text exactly, since ScreenDriver.widget matches whole labels,
        // including the non-English help label.
        Map<String, Class<?>> opens = Map.of("animator", OBJPartAnimatorScreen.class, "Behaviors", BehaviorEditorScreen.class,
                "? Hilfe", HelpScreen.class, "Load texture", TextureSelectScreen.class, "Model Editor", ModelEditorScreen.class);
        opens.forEach((label, screen) -> {
            // Each press navigates away from the editor, so it is reopened before every entry.
            mc.setScreen(editor);
            press(label);
            assertInstanceOf(screen, mc.screen, label);
        });

        // Save My Model shows in the Steve mode and stores the model under the player's UUID.
        EditorModeManager.set(EditorModeManager.Mode.STEVE);
        mc.setScreen(editor);
        press("Save My Model");
        // The file is named by the random UUID that client() gave the player.
        JsonObject mine = read(models.resolve("players/" + mc.player.getUUID() + ".json"));
        assertEquals("objanim:models/obj/cube.obj", mine.get("model_path").getAsString());

        // Toggle mode walks entity -> item -> block -> entity; apply in the item editor binds the held item.
        EditorModeManager.set(EditorModeManager.Mode.ENTITY);
        mc.setScreen(editor);
        press("Toggle mode");
        assertInstanceOf(OBJItemEditorScreen.class, mc.screen);
        // With an empty hand nothing is bound.
        press("apply");
        // An empty main hand holds air, so the file that would name it must not appear.
        assertFalse(Files.exists(models.resolve("items/minecraft_air.json")));
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND));
        // The field is read before apply, so the check compares against whatever path the item
        // editor shows rather than a fixed one.
        String itemModel = ((EditBox) widget(current(), "OBJ Path")).getValue();
        press("apply");
        assertEquals(itemModel, read(models.resolve("items/minecraft_diamond.json")).get("model_path").getAsString());

        press("Toggle mode");
        assertInstanceOf(OBJBlockEditorScreen.class, mc.screen);
        BlockPos pos = new BlockPos(0, 64, 0);
        // The stone and a hit result aimed at it give Apply to All a target block, and the file
        // checked below is named after it.
        mc.level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        mc.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        String blockModel = ((EditBox) widget(current(), "OBJ Path")).getValue();
        press("Apply to All");
        assertEquals(blockModel, read(models.resolve("blocks/minecraft_stone.json")).get("model_path").getAsString());
        press("Toggle mode");
        assertInstanceOf(OBJEntityEditorScreen.class, mc.screen);
    }

    /**
     * Reads a whole file and parses it as one JSON object.
     */
    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
