// Stand-in for NeoForge's PayloadRegistrar (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Records each payload type with its codec, handler and direction (null for both), so that a
 * host can find a payload's codec and hand a payload to its handler.
 */
public class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow, String version) {
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new LinkedHashMap<>();
    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return this.register(type, codec, handler, PacketFlow.CLIENTBOUND);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return this.register(type, codec, handler, PacketFlow.SERVERBOUND);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return this.register(type, codec, handler, null);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow) {
        synchronized (REGISTERED) {
            if (REGISTERED.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " is already registered");
            REGISTERED.put(type.id(), new Registration<>(type, codec, handler, flow, this.version));
        }
        return this;
    }

    public static Registration<?> registration(ResourceLocation id) {
        synchronized (REGISTERED) {
            return REGISTERED.get(id);
        }
    }

    /** Hands the payload to the handler registered for its type; false if none is, or not for this direction. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean dispatch(T payload, IPayloadContext context) {
        Registration<T> registration = (Registration<T>) registration(payload.type().id());
        if (registration == null || (registration.flow() != null && registration.flow() != context.flow())) return false;
        registration.handler().handle(payload, context);
        return true;
    }
}
