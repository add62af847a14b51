// Stand-in for Minecraft's IOWorker (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;

public class IOWorker implements AutoCloseable {
    public CompletableFuture<Void> synchronize(boolean flush) {
        return CompletableFuture.completedFuture(null);
    }

    public void close() { }
}
