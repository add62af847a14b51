/*
 * Checks the mixin setup in two ways: the mixin config is compared with the mixin source files on
 * disk, and single mixin handlers are called through reflection with hand-made callback objects
 * instead of being woven into vanilla code. The shockwave test starts a TestHost server, calls the
 * handler, and reads the packet the host recorded. The render test only bootstraps the vanilla
 * registries and inspects the model the handler puts into the callback.
 */
package com.draritix.objanim.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.client.render.EmptySlimeBakedModel;
import com.draritix.objanim.common.shockwave.ShockwaveKind;
import com.draritix.objanim.network.ShockwavePacket;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The mixins: each one the config lists is in the build, and their handlers run the mod's code. */
class MixinJobTest {
    @TempDir
    Path game;

    @Test
    void everyMixinSourceIsListedOnceAndLoads() throws Exception {
        // The config is read from the test classpath, so this checks the same objanim.mixins.json
        // the build ships.
        JsonObject config;
        try (var in = MixinJobTest.class.getClassLoader().getResourceAsStream("objanim.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<String> listed = new ArrayList<>();
        // Names from the common "mixins" array and the "client" array go into one list. A name
        // listed twice stays twice and then cannot match the file list.
        for (String side : List.of("mixins", "client")) {
            for (JsonElement name : config.getAsJsonArray(side)) listed.add(name.getAsString());
        }
        Path sources = Path.of("src/main/java/com/draritix/objanim/mixin");
        List<String> files;
        try (Stream<Path> walk = Files.walk(sources)) {
            files = walk.filter(p -> p.toString().endsWith(".java"))
                    .map(p -> sources.relativize(p).toString().replace('/', '.').replaceAll("\\.java$", "")).sorted().toList();
        }
        // Equal sorted lists mean each source file is listed exactly once and no listed name lacks
        // a source file.
        assertEquals(files, listed.stream().sorted().toList());
        // Class.forName throws for any listed name that cannot be loaded under the config's
        // package.
        for (String name : listed) Class.forName(config.get("package").getAsString() + "." + name);
    }

    @Test
    void aMaceSmashRaisesAShockwaveScaledByTheFall() throws Exception {
        MinecraftServer server = TestHost.server(game);
        ServerPlayer player = TestHost.player(server, 0, 64, 0);
        ServerPlayer target = TestHost.player(server, 2, 64, 0);
        // A fall distance of 6 must give a strength of 0.55 + 1.25 × 0.5 = 1.175.
        player.fallDistance = 6.0f;

        // The handler is looked up by name and made accessible. It is called with a null receiver,
        // which reflection accepts only for a static method.
        Method knockback = MaceSmashShockwaveMixin.class.getDeclaredMethod("objanim$raiseSmashShockwave",
                Level.class, Player.class, Entity.class, CallbackInfo.class);
        knockback.setAccessible(true);
        // The callback is created non-cancellable, under the name of the vanilla method the
        // handler hooks.
        knockback.invoke(null, server.overworld(), player, target, new CallbackInfo("knockback", false));

        ShockwavePacket wave = TestHost.sent(ShockwavePacket.class).get(0);
        assertEquals(ShockwaveKind.MACE_SMASH, wave.toWave().kind());
        assertEquals(0.55f + 1.25f * 0.5f, wave.strength(), 1e-6f);
        // The wave's x is 2.0, the target's position rather than the attacker's at 0.
        assertEquals(2.0, wave.x());
    }

    @Test
    void slimeAndHoneyDrawTheirEmptyModelAndStoneKeepsItsOwn() throws Exception {
        // The vanilla registries must be bootstrapped before block states or Blocks can be used.
        Bootstrap.bootStrap();
        Method swap = SlimeBlockRenderMixin.class.getDeclaredMethod("objanim$replaceSlimeBlockModel",
                BlockState.class, CallbackInfoReturnable.class);
        swap.setAccessible(true);
        // This handler is an instance method, so it needs a plain instance of the mixin class as
        // its receiver.
        SlimeBlockRenderMixin mixin = new SlimeBlockRenderMixin();
        List<BakedModel> results = new ArrayList<>();
        for (BlockState state : List.of(Blocks.SLIME_BLOCK.defaultBlockState(), Blocks.HONEY_BLOCK.defaultBlockState(),
                Blocks.STONE.defaultBlockState())) {
            BakedModel vanilla = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
            // The cancellable callback starts with the vanilla model as its return value. A
            // handler that does nothing therefore leaves that exact object in place.
            CallbackInfoReturnable<BakedModel> cir = new CallbackInfoReturnable<>("getBlockModel", true, vanilla);
            swap.invoke(mixin, state, cir);
            results.add(cir.getReturnValue());
            if (state.is(Blocks.STONE)) assertSame(vanilla, cir.getReturnValue());
        }
        assertInstanceOf(EmptySlimeBakedModel.class, results.get(0));
        assertInstanceOf(EmptySlimeBakedModel.class, results.get(1));
        // Slime and honey must each get their own model instance, not one shared object.
        assertTrue(results.get(0) != results.get(1));
        // The empty model returns no quads for the slime state, for the general side and a seeded
        // random.
        assertTrue(results.get(0).getQuads(Blocks.SLIME_BLOCK.defaultBlockState(), null, RandomSource.create(1L)).isEmpty());
    }
}
