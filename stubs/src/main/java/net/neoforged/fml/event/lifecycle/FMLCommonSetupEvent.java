// Stand-in for FML's FMLCommonSetupEvent (FML is not served here): only what objanim calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

public class FMLCommonSetupEvent extends net.neoforged.bus.api.Event {
    /** The loader's main-thread queue: here the work runs at once. */
    public CompletableFuture<Void> enqueueWork(Runnable work) { return CompletableFuture.runAsync(work, Runnable::run); }
}
