package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats.Skill;
import com.draritix.objanim.network.SurfaceNetSkillUpgradePacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: a player is set on the smooth surface, goes prone after a hard fall and buys a skill level. */
class SurfaceMovementJobTest {
    @TempDir
    Path world;

    @BeforeEach
    void join() {
        NeoForge.EVENT_BUS.register(SurfaceNetPlayerSurfaceEvents.class);
    }

    @AfterEach
    void leave() {
        NeoForge.EVENT_BUS.unregister(SurfaceNetPlayerSurfaceEvents.class);
    }

    @Test
    void aPlayerStandsOnTheSurfaceFallsProneAndBuysASkillLevel() {
        MinecraftServer server = SculptTestWorld.server(this.world);
        ServerLevel level = server.overworld();
        TestHost.fill(level, new BlockPos(-8, 56, -8), new BlockPos(8, 63, 8), Blocks.STONE.defaultBlockState());
        double ground = SurfaceNetCollisionCache.raycast(level, new Vec3(0.5, 70.0, 0.5), new Vec3(0, -1, 0), 10.0, -1.0)
                .position().y;
        ServerPlayer player = TestHost.player(server, 0.5, 66.5, 0.5);
        assertEquals(ground, player.getY(), 0.01, "the login snap did not set the player on the surface");
        assertTrue(player.onGround());

        NeoForge.EVENT_BUS.post(new LivingFallEvent(player, 6.0F, 1.0F));
        assertTrue(SurfaceNetDownhillFallState.isRecovering(player), "a six-block fall did not knock the player down");

        player.giveExperiencePoints(100);
        assertTrue(PayloadRegistrar.dispatch(new SurfaceNetSkillUpgradePacket(Skill.CLIMBING.id()), TestHost.from(player)));
        assertEquals(1, SurfaceNetSkillStats.level(player, Skill.CLIMBING));
        assertEquals(10, SurfaceNetSkillStats.vanillaXp(player), "the level costs 90 XP");
    }
}
