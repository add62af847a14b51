/*
 * Brackets each server-side handleMovePlayer with begin and end calls on
 * SurfaceNetPlayerCollision. Begin runs after the thread check and end runs at return. Between
 * them, vanilla's new-collision test is skipped when SurfaceNetPlayerCollision holds an exact
 * target for the player. Each correction teleport then takes that settled result, and a diagnostic
 * event is logged whenever its session id is nonzero. Peek leaves the result in place, so the
 * later teleport can still consume it.
 */
package com.draritix.objanim.mixin;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.common.sculpt.SurfaceNetPlayerCollision;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The server move packet scope: the player's packet move is settled by SurfaceNet, and a target the
 * exact sweep proved is not rejected as a new collision by vanilla's coarse box check.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class SurfaceNetServerPacketMixin {
    /**
     * Bound to the listener's own player field, so every hook acts on the player whose packet is
     * being handled.
     */
    @Shadow
    public ServerPlayer player;

    /** Opens only once the packet runs on the server thread. */
    @Inject(method = "handleMovePlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V",
            shift = At.Shift.AFTER))
    private void objanim$beginMovePacket(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // Rotation-only packets still open the scope, marked as carrying no position.
        SurfaceNetPlayerCollision.beginServerMovePacket(player, packet.hasPosition());
    }

    @WrapOperation(method = "handleMovePlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;isPlayerCollidingWithAnythingNew(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/world/phys/AABB;DDD)Z"))
    private boolean objanim$exactTargetNewCollision(ServerGamePacketListenerImpl listener, LevelReader level,
            AABB originalBox, double x, double y, double z, Operation<Boolean> original) {
        SurfaceNetPlayerCollision.ServerPacketMovementResult movementResult =
                SurfaceNetPlayerCollision.peekExactAuthoritativeServerPacketTarget(player, x, y, z);
        // Null means no exact target was settled for these coordinates, so vanilla's box check
        // decides.
        if (movementResult == null) {
            return original.call(listener, level, originalBox, x, y, z);
        }
        // A session of 0 means no diagnostic session is open, so nothing is logged.
        if (movementResult.diagnosticSession() != 0L) {
            SurfaceDiagnosticApi.eventForSession(movementResult.diagnosticSession(), "player_packet",
                    "exact_target_new_collision_bypass", movementResult.diagnosticCorrelation(),
                    "target=" + x + "," + y + "," + z);
        }
        // False tells vanilla the target causes no new collision, so the move is not rejected on
        // that ground.
        return false;
    }

    /** Every correction teleport consumes the settled result of this packet. */
    @Inject(method = "handleMovePlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;teleport(DDDFF)V"))
    private void objanim$traceServerCorrection(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // Unlike the peek above, this takes the result out, so it is read once per packet.
        SurfaceNetPlayerCollision.ServerPacketMovementResult movementResult =
                SurfaceNetPlayerCollision.consumeAuthoritativeServerPacketTarget(player);
        if (movementResult == null || movementResult.diagnosticSession() == 0L) return;
        SurfaceDiagnosticApi.eventForSession(movementResult.diagnosticSession(), "player_packet",
                "server_correction", movementResult.diagnosticCorrelation(),
                "settled=" + movementResult.position() + ";exact=" + movementResult.exactSurfaceProof());
    }

    /**
     * Fires at each return of handleMovePlayer, including the early return that follows a
     * correction teleport, closing the packet scope.
     */
    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void objanim$endMovePacket(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        SurfaceNetPlayerCollision.endServerMovePacket(player);
    }
}
