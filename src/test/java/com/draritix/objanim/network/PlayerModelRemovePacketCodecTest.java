package com.draritix.objanim.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** The player-model tombstone on the wire: its codec over the buffer a payload registrar hands over. */
class PlayerModelRemovePacketCodecTest {
    @Test
    void aRemovalRoundTripsThroughItsCodec() {
        PlayerModelRemovePacket sent = PlayerModelRemovePacket.create(UUID.randomUUID().toString(), 300L);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        PlayerModelRemovePacket.STREAM_CODEC.encode(buffer, sent);
        assertEquals(sent, PlayerModelRemovePacket.STREAM_CODEC.decode(buffer));
        assertFalse(buffer.isReadable());
    }

    @Test
    void aPlayerIdLongerThanItsCapIsRefusedOnDecode() {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeUtf("0".repeat(200));
        buffer.writeVarLong(1L);
        assertThrows(RuntimeException.class, () -> PlayerModelRemovePacket.STREAM_CODEC.decode(buffer));
    }
}
