/*
 * Checks that SteveServerEvents writes a player's model to disk at logout and reads it back at the
 * next login. FML's paths are pointed at a temporary directory, so the files land under
 * config/objanim/models/players/<uuid> inside it. Neither the save nor the load is assumed to
 * finish at once, so await polls for each result. Before the second login the in-memory model is
 * replaced, so the assertions can pass only if the data came back from the files.
 */
package com.draritix.objanim.common.steve;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player's model, its texture, name and metadata, is written on logout and read back into memory on the next login. */
class PlayerModelPersistenceTest {
    @TempDir
    Path game;

    /**
     * Polls every 25 ms up to 200 times, about five seconds in all, then asserts, so a timeout
     * fails instead of passing silently.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void theTextureSavedOnLogoutIsLoadedOnLogin() throws Exception {
        // Points FML's game paths at the temporary directory so the config folder resolves inside
        // it.
        FMLPaths.loadAbsolutePaths(this.game);
        // Registered just before the try, so the finally block removes it even when an assertion
        // fails.
        NeoForge.EVENT_BUS.register(SteveServerEvents.class);
        try {
            MinecraftServer server = new MinecraftServer(this.game);
            ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Knight"));
            UUID id = player.getUUID();
            SteveModelManager manager = SteveModelManager.getInstance();
            byte[] texture = {1, 2, 3, 4};
            SteveCustomizationData knight = manager.create(id, "knight");
            knight.setTextureData(texture);
            knight.getMetadata().author = "Ser Tester";
            knight.getMetadata().description = "in armour";

            server.getPlayerList().placeNewPlayer(player);
            server.getPlayerList().remove(player);
            // One folder per player UUID, which must hold both metadata.json and texture.png.
            Path saved = this.game.resolve("config/objanim/models/players").resolve(id.toString());
            await(() -> Files.exists(saved.resolve("metadata.json")) && Files.exists(saved.resolve("texture.png")));

            // Replaces the in-memory entry with one under a different name and with no texture, so
            // the checks below prove the login read the saved files.
            manager.create(id, "replaced");
            server.getPlayerList().placeNewPlayer(player);
            // Waits until texture data is present again, which shows the load has filled the
            // entry.
            await(() -> manager.get(id).getTextureData() != null);
            assertArrayEquals(texture, manager.get(id).getTextureData());
            assertEquals("knight", manager.get(id).getCustomModelName());
            assertEquals("Ser Tester", manager.get(id).getMetadata().author);
            assertEquals("in armour", manager.get(id).getMetadata().description);
        } finally {
            NeoForge.EVENT_BUS.unregister(SteveServerEvents.class);
        }
    }
}
