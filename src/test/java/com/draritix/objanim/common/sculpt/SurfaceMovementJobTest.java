/*
 * Exercises player movement on the smooth surface, with the player surface event handlers on the
 * NeoForge bus for each test. The first test follows one player through a login snap onto the
 * raycast ground, a fall event that leaves it recovering and then downed, a client tick that turns
 * a held forward key into a serverbound rise request, and a skill purchase paid in vanilla XP. The
 * second builds a ServerPlayer subclass at run time that carries the jump mixin's handler, so the
 * server's slope jump hook can be called directly. It then replays three rising move packets
 * through the collision steps and checks that none of them was pulled back to the surface.
 */
package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.util.UUID;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.client.ClientGameEvents;
import com.draritix.objanim.common.collision.ObjPlayerCollision;
import com.draritix.objanim.common.sculpt.SurfaceNetSkillStats.Skill;
import com.draritix.objanim.mixin.SurfaceNetLivingJumpMixin;
import com.draritix.objanim.network.SurfaceNetJumpIntentPacket;
import com.draritix.objanim.network.SurfaceNetRecoverySyncPacket;
import com.draritix.objanim.network.SurfaceNetSkillUpgradePacket;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A player is set on the smooth surface, goes prone after a hard fall, rises at the client's request and buys a skill level. */
class SurfaceMovementJobTest {
    @TempDir
    Path world;

    @BeforeEach
    void join() {
        // Registered before each test and unregistered after it, so these handlers are active only
        // while a test in this class runs.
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
        // The ground height comes from a downward ray of 10 blocks from y 70; the player is then
        // created at 66.5, above it, to show that login snaps it down to that height.
        double ground = SurfaceNetCollisionCache.raycast(level, new Vec3(0.5, 70.0, 0.5), new Vec3(0, -1, 0), 10.0, -1.0)
                .position().y;
        ServerPlayer player = TestHost.player(server, 0.5, 66.5, 0.5);
        assertEquals(ground, player.getY(), 0.01, "the login snap did not set the player on the surface");
        assertTrue(player.onGround());

        // A fall of 6.0 blocks with a damage multiplier of 1.0.
        NeoForge.EVENT_BUS.post(new LivingFallEvent(player, 6.0F, 1.0F));
        assertTrue(SurfaceNetDownhillFallState.isRecovering(player), "a six-block fall did not knock the player down");

        // Down on the server and so on its client (which knows its player by its own id): holding forward asks to rise.
        TestHost.tick(server, 10);
        // Ten ticks after the fall, the recovering player has become downed.
        assertTrue(SurfaceNetDownhillFallState.isDowned(player));
        // The last recovery sync sent by the server carries the downed phase and its tick counts;
        // these are copied into a packet addressed to the client player's entity id and dispatched
        // clientbound.
        SurfaceNetRecoverySyncPacket downed = TestHost.sent(SurfaceNetRecoverySyncPacket.class).getLast();
        Minecraft mc = Minecraft.getInstance();
        // Builds a client world with a LocalPlayer that shares the server player's game profile,
        // so the client tick below has a player to act on.
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, player.getGameProfile());
        mc.level.addFreshEntity(mc.player);
        assertTrue(PayloadRegistrar.dispatch(new SurfaceNetRecoverySyncPacket(mc.player.getId(), downed.phase(),
                downed.remainingTicks(), downed.totalTicks()), TestHost.toClient(mc.player)));
        // The forward key must be held before the client tick, because that tick is what turns it
        // into the rise request.
        mc.options.keyUp.setDown(true);
        ClientGameEvents.onClientTick(new ClientTickEvent.Post());
        // The client's request is itself a SurfaceNetRecoverySyncPacket, and it must be the last
        // packet sent and go in the serverbound direction.
        SurfaceNetRecoverySyncPacket rise = assertInstanceOf(SurfaceNetRecoverySyncPacket.class, TestHost.SENT.getLast().packet());
        assertEquals(PacketFlow.SERVERBOUND, TestHost.SENT.getLast().flow(), "no rise request was sent");
        // Once dispatched from the server player, the request ends the downed phase, but the
        // player is still recovering.
        assertTrue(PayloadRegistrar.dispatch(rise, TestHost.from(player)));
        assertFalse(SurfaceNetDownhillFallState.isDowned(player), "the server player did not rise");
        assertTrue(SurfaceNetDownhillFallState.isRecovering(player));

        // 100 XP covers the level; SurfaceNetSkillTest shows that 89 is not enough.
        player.giveExperiencePoints(100);
        assertTrue(PayloadRegistrar.dispatch(new SurfaceNetSkillUpgradePacket(Skill.CLIMBING.id()), TestHost.from(player)));
        assertEquals(1, SurfaceNetSkillStats.level(player, Skill.CLIMBING));
        assertEquals(10, SurfaceNetSkillStats.vanillaXp(player), "the level costs 90 XP");
    }

    @Test
    void aJumpingPlayersPositionPacketsRiseOverTheSurface() throws Exception {
        MinecraftServer server = SculptTestWorld.server(this.world);
        ServerLevel level = server.overworld();
        TestHost.fill(level, new BlockPos(-8, 56, -8), new BlockPos(8, 63, 8), Blocks.STONE.defaultBlockState());
        ServerPlayer player = jumpHookedPlayer(server);
        player.moveTo(0.5, 66.5, 0.5, 0.0F, 0.0F);
        // moveTo comes before placeNewPlayer so that login starts from 66.5; ground is read after
        // placement, at the height the snap left.
        server.getPlayerList().placeNewPlayer(player);
        double ground = player.getY();

        // The client's jump: its intent packet, then the server's jumpFromGround, which sets the
        // jump velocity and ends in the mixin's hook.
        assertTrue(PayloadRegistrar.dispatch(new SurfaceNetJumpIntentPacket(true), TestHost.from(player)));
        // 0.42 is vanilla's jump velocity, set before the hook runs, the way jumpFromGround sets
        // it before reaching the hook.
        player.setDeltaMovement(0.0, 0.42, 0.0);
        // Called by reflection because the method exists only on the generated subclass; the
        // CallbackInfo is named after jumpFromGround and is not cancellable.
        player.getClass().getMethod("objanim$surfaceNetSlopeJump", CallbackInfo.class)
                .invoke(player, new CallbackInfo("jumpFromGround", false));
        // The rising position packets, each moved as the packet and move mixins move it.
        for (double rise : new double[] {0.42, 0.3332, 0.2481}) {
            // Each packet is bracketed by begin and end, and the movement passes through prepare,
            // the SurfaceNet adjustment, the ObjPlayerCollision adjustment, the position update
            // and finishMovement, in that order.
            SurfaceNetPlayerCollision.beginServerMovePacket(player, true);
            Vec3 prepared = SurfaceNetPlayerCollision.prepareMovement(player, MoverType.PLAYER, new Vec3(0.0, rise, 0.0));
            // The SurfaceNet result is passed to ObjPlayerCollision as its third argument, next to
            // the prepared vector.
            Vec3 moved = ObjPlayerCollision.adjustMovement(player, prepared,
                    SurfaceNetPlayerCollision.adjustMovement(player, prepared, prepared));
            player.setPos(player.getX() + moved.x, player.getY() + moved.y, player.getZ() + moved.z);
            SurfaceNetPlayerCollision.finishMovement(player);
            SurfaceNetPlayerCollision.endServerMovePacket(player);
        }
        // The three rises add up to 1.0013 above the ground; with a tolerance of 1.0E-6, any clamp
        // toward the surface fails the test.
        assertEquals(ground + 0.42 + 0.3332 + 0.2481, player.getY(), 1.0E-6, "the jump's packets did not rise");
    }

    /**
     * A server player with the jump mixin applied, as Mixin would apply it: the hook's handler
     * copied from the mixin class into a ServerPlayer subclass, so that its this is the player.
     */
    private static ServerPlayer jumpHookedPlayer(MinecraftServer server) throws Exception {
        // The mixin's bytes are read as a tree; frames are skipped because the writer below
        // recomputes them.
        ClassNode mixin = new ClassNode();
        try (InputStream in = SurfaceNetLivingJumpMixin.class.getResourceAsStream("SurfaceNetLivingJumpMixin.class")) {
            new ClassReader(in).accept(mixin, ClassReader.SKIP_FRAMES);
        }
        String base = Type.getInternalName(ServerPlayer.class);
        // The descriptor of the ServerPlayer(MinecraftServer, ServerLevel, GameProfile)
        // constructor, used both for the new constructor and for its super call.
        String init = Type.getConstructorDescriptor(
                ServerPlayer.class.getConstructor(MinecraftServer.class, ServerLevel.class, GameProfile.class));
        ClassNode applied = new ClassNode();
        // The new class extends ServerPlayer, keeps the mixin's class version, and is named after
        // the mixin with "Applied" added, so it stays in the mixin's package.
        applied.visit(mixin.version, Opcodes.ACC_PUBLIC, mixin.name + "Applied", null, base, null);
        MethodVisitor constructor = applied.visitMethod(Opcodes.ACC_PUBLIC, "<init>", init, null, null);
        // Slots 0..3 hold this and the three constructor arguments, which are passed straight on
        // to the super constructor.
        for (int slot = 0; slot < 4; slot++) constructor.visitVarInsn(Opcodes.ALOAD, slot);
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, base, "<init>", init, false);
        constructor.visitInsn(Opcodes.RETURN);
        // The zero sizes are placeholders that COMPUTE_MAXS replaces when the class is written.
        constructor.visitMaxs(0, 0);
        // Only the hook handler is copied, and it is made public so that getMethod can find it by
        // reflection.
        for (MethodNode method : mixin.methods) {
            if (!method.name.equals("objanim$surfaceNetSlopeJump")) continue;
            method.access = Opcodes.ACC_PUBLIC;
            applied.methods.add(method);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        applied.accept(writer);
        // Lookup.defineClass only defines classes in the lookup class's package, which is why the
        // lookup is taken on the mixin class and the new name shares its package.
        Class<?> hooked = MethodHandles.privateLookupIn(SurfaceNetLivingJumpMixin.class, MethodHandles.lookup())
                .defineClass(writer.toByteArray());
        return (ServerPlayer) hooked.getConstructor(MinecraftServer.class, ServerLevel.class, GameProfile.class)
                .newInstance(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Jumper"));
    }
}
