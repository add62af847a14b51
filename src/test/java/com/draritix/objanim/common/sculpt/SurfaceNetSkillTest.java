/*
 * Tests how SurfaceNet skills are kept and paid for, with SurfaceNetSkillEvents on the bus and a
 * fresh server for each test. Players are built directly with random ids, and climberOfLevelOne
 * gives one 5000 XP and buys a single climbing level. The cases are: the skill sync is sent one
 * tick after login rather than during it, the level survives an NBT round trip, a clone gets the
 * value without sharing later changes, and a level the XP cannot pay leaves both XP and level
 * unchanged.
 */
package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats.Skill;
import com.draritix.objanim.network.SurfaceNetSkillSyncPacket;
import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SurfaceNet skills of a player: synced after login, kept in the player's save, copied to a clone, paid in vanilla XP. */
class SurfaceNetSkillTest {
    @TempDir
    Path world;
    private MinecraftServer server;

    @BeforeEach
    void join() {
        NeoForge.EVENT_BUS.register(SurfaceNetSkillEvents.class);
        this.server = TestHost.server(this.world);
    }

    @AfterEach
    void leave() {
        NeoForge.EVENT_BUS.unregister(SurfaceNetSkillEvents.class);
    }

    private ServerPlayer player() {
        return new ServerPlayer(this.server, this.server.overworld(), new GameProfile(UUID.randomUUID(), "Tester"));
    }

    private ServerPlayer climberOfLevelOne() {
        ServerPlayer player = this.player();
        // 5000 XP covers the first level here and the second level that the clone test buys later.
        player.giveExperiencePoints(5000);
        assertTrue(SurfaceNetSkillStats.buyLevelWithVanillaXp(player, Skill.CLIMBING));
        return player;
    }

    @Test
    void aLoggedInPlayerIsSentItsSkillsOnTheNextTick() {
        ServerPlayer player = this.player();
        this.server.getPlayerList().placeNewPlayer(player);
        // Placing the player sends nothing; after a single server tick exactly one clientbound
        // skill sync goes to that player.
        assertTrue(TestHost.SENT.isEmpty());
        this.server.tickServer(() -> true);
        assertEquals(1, TestHost.SENT.size());
        assertEquals(PacketFlow.CLIENTBOUND, TestHost.SENT.get(0).flow());
        assertEquals(player, TestHost.SENT.get(0).player());
        assertTrue(TestHost.SENT.get(0).packet() instanceof SurfaceNetSkillSyncPacket);
    }

    @Test
    void skillsSurviveASaveAndLoadOfThePlayer() {
        // The level is written with saveWithoutId and read into a different, fresh player with
        // load.
        CompoundTag saved = this.climberOfLevelOne().saveWithoutId(new CompoundTag());
        ServerPlayer loaded = this.player();
        loaded.load(saved);
        assertEquals(1, SurfaceNetSkillStats.level(loaded, Skill.CLIMBING));
    }

    @Test
    void aRespawnedCloneDoesNotShareTheSkillsOfItsSource() {
        ServerPlayer original = this.climberOfLevelOne();
        ServerPlayer clone = this.player();
        // The Clone event is posted with wasDeath set to true, as on a respawn.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, original, true));
        assertEquals(1, SurfaceNetSkillStats.level(clone, Skill.CLIMBING));
        // Raising the original to level 2 after cloning leaves the clone at 1, so the two do not
        // share state.
        assertTrue(SurfaceNetSkillStats.buyLevelWithVanillaXp(original, Skill.CLIMBING));
        assertEquals(2, SurfaceNetSkillStats.level(original, Skill.CLIMBING));
        assertEquals(1, SurfaceNetSkillStats.level(clone, Skill.CLIMBING));
    }

    @Test
    void aLevelTheXpCannotPayIsNotBought() {
        ServerPlayer player = this.player();
        // 89 XP is one short of the 90 the first level costs, as SurfaceMovementJobTest shows;
        // neither the level nor the XP may change.
        player.giveExperiencePoints(89);
        assertFalse(SurfaceNetSkillStats.buyLevelWithVanillaXp(player, Skill.CLIMBING));
        assertEquals(0, SurfaceNetSkillStats.level(player, Skill.CLIMBING));
        assertEquals(89, SurfaceNetSkillStats.vanillaXp(player));
    }
}
