/*
 * Registers a bare cow mob type, spawns two cows in a test server's overworld, and hurts one with
 * the other as attacker. With the behaviour handler on the event bus, ticking leaves the hurt cow
 * idle until common setup has run. After setup it switches to running while the unhurt cow stays
 * idle, and it returns to idle once the attacker is forgotten.
 */
package com.draritix.objanim.common.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Set;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.OBJEntityManager;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On entity tick, a cow that panics after a hit switches its animation to "running", and back once it calms. */
class BehaviorAnimationTest {
    /**
     * A plain Mob subclass with no behaviour of its own, enough to back a cow entity type under
     * the default namespace.
     */
    static final class Cow extends Mob {
        Cow(EntityType<Cow> type, Level level) { super(type, level); }
    }

    /**
     * Registered statically under minecraft:cow, so the type exists before any test creates
     * entities from it.
     */
    static final EntityType<Cow> COW = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.withDefaultNamespace("cow"),
            EntityType.Builder.of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F).build("cow"));

    @TempDir
    Path game;

    @Test
    void aHitCowPlaysItsPanicAnimationOnceTheBehaviourSystemRuns() {
        FMLPaths.loadAbsolutePaths(this.game);
        MinecraftServer server = new MinecraftServer(this.game);
        ServerLevel level = server.overworld();
        Cow cow = COW.create(level);
        Cow other = COW.create(level);
        level.addFreshEntity(cow);
        level.addFreshEntity(other);
        OBJEntityData data = OBJEntityManager.getOrCreate(cow);
        OBJEntityData unhurt = OBJEntityManager.getOrCreate(other);
        // The handler class is on the bus for this test only and is unregistered in finally, so a
        // failing assertion does not leave it on the shared bus.
        NeoForge.EVENT_BUS.register(BehaviorEventHandler.class);
        try {
            cow.hurt(new DamageSource(new DamageType("mob"), other, other, Set.of()), 1F);
            TestHost.tick(server, 4);
            assertEquals("idle", data.getCurrentActivity(), "nothing runs before the bootstrap");

            TestHost.commonSetup();
            TestHost.tick(server, 4);
            assertEquals("running", data.getCurrentActivity());
            assertEquals("idle", unhurt.getCurrentActivity());

            // The attacker is forgotten 100 ticks after the hit, and the panic ends.
            TestHost.tick(server, 100);
            // Counting the two earlier batches of four, the hurt cow has now had 108 ticks since
            // the hit.
            assertEquals("idle", data.getCurrentActivity(), "the cow never stops panicking");
        } finally {
            NeoForge.EVENT_BUS.unregister(BehaviorEventHandler.class);
        }
    }
}
