package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats.Skill;
import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SurfaceNet skills kept in the player's NBT: saved with the player, copied whole to a clone. */
class SurfaceNetSkillPersistenceTest {
    @TempDir
    Path world;

    private static ServerPlayer player(MinecraftServer server) {
        return new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Tester"));
    }

    private static ServerPlayer climberOfLevelOne(MinecraftServer server) {
        ServerPlayer player = player(server);
        player.giveExperiencePoints(5000);
        assertTrue(SurfaceNetSkillStats.buyLevelWithVanillaXp(player, Skill.CLIMBING));
        return player;
    }

    @Test
    void skillsSurviveASaveAndLoadOfThePlayer() {
        MinecraftServer server = new MinecraftServer(this.world);
        CompoundTag saved = climberOfLevelOne(server).saveWithoutId(new CompoundTag());
        ServerPlayer loaded = player(server);
        loaded.load(saved);
        assertEquals(1, SurfaceNetSkillStats.level(loaded, Skill.CLIMBING));
    }

    @Test
    void aCloneDoesNotShareTheSkillsOfItsSource() {
        MinecraftServer server = new MinecraftServer(this.world);
        ServerPlayer original = climberOfLevelOne(server);
        ServerPlayer clone = player(server);
        SurfaceNetSkillStats.copy(original, clone);
        assertTrue(SurfaceNetSkillStats.buyLevelWithVanillaXp(original, Skill.CLIMBING));
        assertEquals(2, SurfaceNetSkillStats.level(original, Skill.CLIMBING));
        assertEquals(1, SurfaceNetSkillStats.level(clone, Skill.CLIMBING));
    }
}
