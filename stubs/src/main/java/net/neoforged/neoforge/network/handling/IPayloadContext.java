// Stand-in for NeoForge's IPayloadContext (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

/** What a payload handler is told: the player it came from or goes to, the direction, and where work runs. */
public interface IPayloadContext {
    Player player();
    PacketFlow flow();
    CompletableFuture<Void> enqueueWork(Runnable task);
}
