/*
 * Registers the mod's custom payloads, pairing each payload's type id and stream codec with the
 * handler that runs when it arrives. NeoForge fires the registration event on the mod bus during
 * loading, and the single method here adds every payload to one registrar under a shared version
 * string. Each handler defers its work through enqueueWork onto the receiving side's main game
 * thread, then calls a static handler method on the payload. Payloads registered in both
 * directions check the context's flow to pick a side, and several of them act only on serverbound
 * arrivals.
 */
package com.draritix.objanim.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the mod's packets on the mod bus.
 */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.MOD)
public final class NetworkRegistry {

    /**
     * Private and empty so the class is never instantiated; its only member is the static event
     * method.
     */
    private NetworkRegistry() {
    }

    /**
     * Found through the class-level subscriber annotation on the mod bus, so it runs during mod
     * loading without manual registration; every payload must be added here before any connection
     * can use it.
     */
    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below shares this registrar's version string, which NeoForge compares
        // across the connection, so client and server must register the same value for these
        // payloads to be accepted.
        PayloadRegistrar registrar = event.registrar("10.0.0");

        // Server → Clients: collision settings sync.
        registrar.playToClient(
                CollisionSettingsSyncPacket.TYPE,
                CollisionSettingsSyncPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> CollisionSettingsSyncPacket.handleClient(packet)));

        // Client → Server: set fragment auto-compact.
        registrar.playToServer(
                FragmentAutoCompactSetPacket.TYPE,
                FragmentAutoCompactSetPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> FragmentAutoCompactSetPacket.handleServer(packet, context)));

        // Server → Client: auto-compact status.
        registrar.playToClient(
                FragmentAutoCompactStatusPacket.TYPE,
                FragmentAutoCompactStatusPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> FragmentAutoCompactStatusPacket.handleClient(packet)));

        // Bidirectional: handled on both sides.
        registrar.playBidirectional(
                PlayerModelSyncPacket.TYPE,
                PlayerModelSyncPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    // A bidirectional handler receives both directions, so the flow decides which
                    // side's code runs: clientbound means this side is a client receiving from the
                    // server.
                    if (context.flow().isClientbound()) {
                        // Client handlers here take only the packet, without the context.
                        PlayerModelSyncPacket.handleClient(packet);
                    } else {
                        // Serverbound arrival: the context, which identifies the sending
                        // connection, is passed on here but not to the client handler above.
                        PlayerModelSyncPacket.handleServer(packet, context);
                    }
                }));

        // Server → Clients: remove a player model.
        registrar.playToClient(
                PlayerModelRemovePacket.TYPE,
                PlayerModelRemovePacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> PlayerModelRemovePacket.handleClient(packet)));

        // Server → Clients: shockwave VFX.
        registrar.playToClient(
                ShockwavePacket.TYPE,
                ShockwavePacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> ShockwavePacket.handleClient(packet)));

        // Server → Clients: parry VFX at the parry point.
        registrar.playToClient(
                ParryResultPacket.TYPE,
                ParryResultPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> ParryResultPacket.handleClient(packet)));

        // Server → Clients: piercing bolt VFX.
        registrar.playToClient(
                PiercingBoltPacket.TYPE,
                PiercingBoltPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> PiercingBoltPacket.handleClient(packet)));

        // Client → Server: blade clash, resolved server-side.
        registrar.playToServer(
                BladeClashPacket.TYPE,
                BladeClashPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> BladeClashPacket.handleServer(packet, context)));

        // Server → Clients: clash result VFX.
        registrar.playToClient(
                ClashResultPacket.TYPE,
                ClashResultPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> ClashResultPacket.handleClient(packet)));

        // Client → Server: a dodge-roll press.
        registrar.playToServer(
                DodgeRollPacket.TYPE,
                DodgeRollPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> DodgeRollPacket.handleServer(packet, context)));

        // Client → Server: a sculpt hit on the model.
        registrar.playToServer(
                SculptHitPacket.TYPE,
                SculptHitPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> SculptHitPacket.handleServer(packet, context)));

        // Client → Server: a shovel hit.
        registrar.playToServer(
                ShovelHitPacket.TYPE,
                ShovelHitPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> ShovelHitPacket.handle(packet, context)));

        // Server → Clients: sculpt grid delta.
        registrar.playToClient(
                SculptGridDeltaPacket.TYPE,
                SculptGridDeltaPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> SculptGridDeltaPacket.handleClient(packet, context)));

        // Server → Clients: sculpt volume delta.
        registrar.playToClient(
                SculptVolumeDeltaPacket.TYPE,
                SculptVolumeDeltaPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> SculptVolumeDeltaPacket.handleClient(packet, context)));

        // Server → Clients: sculpt volume batch, handled on the client with the context, like the
        // volume delta above.
        registrar.playToClient(
                SculptVolumeBatchPacket.TYPE,
                SculptVolumeBatchPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> SculptVolumeBatchPacket.handleClient(packet, context)));

        // Client → Server: sculpt volume resync request; the server handler receives the context
        // of the requesting connection.
        registrar.playToServer(
                SculptVolumeResyncRequestPacket.TYPE,
                SculptVolumeResyncRequestPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> SculptVolumeResyncRequestPacket.handleServer(packet, context)));

        // Bidirectional: only the serverbound direction is handled here.
        registrar.playBidirectional(
                SurfaceNetClimbGripPacket.TYPE,
                SurfaceNetClimbGripPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    // Clientbound copies of this payload also reach this handler but are dropped
                    // with no work done; the check runs inside the queued task, so such an arrival
                    // still queues an empty task.
                    if (!context.flow().isClientbound()) {
                        SurfaceNetClimbGripPacket.handleServer(packet, context);
                    }
                }));

        // Client → Server: surface-net jump intent.
        registrar.playToServer(
                SurfaceNetJumpIntentPacket.TYPE,
                SurfaceNetJumpIntentPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> SurfaceNetJumpIntentPacket.handleServer(packet, context)));

        // Client → Server: skill upgrade request.
        registrar.playToServer(
                SurfaceNetSkillUpgradePacket.TYPE,
                SurfaceNetSkillUpgradePacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> SurfaceNetSkillUpgradePacket.handleServer(packet, context)));

        // Server → Client: skill sync.
        registrar.playToClient(
                SurfaceNetSkillSyncPacket.TYPE,
                SurfaceNetSkillSyncPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> SurfaceNetSkillSyncPacket.handleClient(packet, context)));

        // Bidirectional: recovery sync, handled on both sides.
        registrar.playBidirectional(
                SurfaceNetRecoverySyncPacket.TYPE,
                SurfaceNetRecoverySyncPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    // Unlike the climb grip handler above, both directions are acted on here, and
                    // each side's handler receives the context.
                    if (context.flow().isClientbound()) {
                        SurfaceNetRecoverySyncPacket.handleClient(packet, context);
                    } else {
                        SurfaceNetRecoverySyncPacket.handleServer(packet, context);
                    }
                }));

        // Bidirectional: only the serverbound direction is handled here.
        registrar.playBidirectional(
                AxeChopPacket.TYPE,
                AxeChopPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    // Same drop-clientbound pattern as the climb grip handler: a clientbound
                    // arrival queues a task that does nothing.
                    if (!context.flow().isClientbound()) {
                        AxeChopPacket.handleServer(packet, context);
                    }
                }));

        // Bidirectional: only the serverbound direction is handled here.
        registrar.playBidirectional(
                StumpChopPacket.TYPE,
                StumpChopPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    if (!context.flow().isClientbound()) {
                        StumpChopPacket.handleServer(packet, context);
                    }
                }));

        // Bidirectional: only the serverbound direction is handled here.
        registrar.playBidirectional(
                TrunkChopPacket.TYPE,
                TrunkChopPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    if (!context.flow().isClientbound()) {
                        TrunkChopPacket.handleServer(packet, context);
                    }
                }));

        // Client → Server: the legacy tree cut (kept for registration) and the axe sculpt hit.
        registrar.playToServer(
                ForeignTreeCutPacket.TYPE,
                ForeignTreeCutPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> ForeignTreeCutPacket.handleServer(packet, context)));
        // Server handler for the axe sculpt hit; like the other client-to-server payloads, it
        // receives the sender's context.
        registrar.playToServer(
                AxeHitPacket.TYPE,
                AxeHitPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> AxeHitPacket.handleServer(packet, context)));

        // Bidirectional: only the serverbound direction is handled here.
        registrar.playBidirectional(
                PlaceModelPacket.TYPE,
                PlaceModelPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    // Clientbound arrivals fall through this check and nothing runs.
                    if (!context.flow().isClientbound()) {
                        PlaceModelPacket.handleServer(packet, context);
                    }
                }));

        // Bidirectional: only the serverbound direction is handled here.
        registrar.playBidirectional(
                PlacedModelBreakPacket.TYPE,
                PlacedModelBreakPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    // Same pattern as above: only a serverbound arrival reaches the server
                    // handler.
                    if (!context.flow().isClientbound()) {
                        PlacedModelBreakPacket.handleServer(packet, context);
                    }
                }));
    }
}
