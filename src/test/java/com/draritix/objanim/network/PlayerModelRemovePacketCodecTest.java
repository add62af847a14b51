package com.draritix.objanim.network;

import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** The player-model tombstone on the wire: its codec refuses an oversized player id. */
class PlayerModelRemovePacketCodecTest {
    @Test
    void aPlayerIdLongerThanItsCapIsRefusedOnDecode() {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeUtf("0".repeat(200));
        buffer.writeVarLong(1L);
        assertThrows(RuntimeException.class, () -> PlayerModelRemovePacket.STREAM_CODEC.decode(buffer));
    }
}
