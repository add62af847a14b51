package com.draritix.objanim.client;

import com.draritix.objanim.client.sculpt.SmoothTerrainEvents;
import com.draritix.objanim.client.sculpt.SmoothTerrainManager;

import java.util.logging.Logger;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only event handler - ONLY registered on CLIENT side.
 * 
 * This properly isolates client-only code so dedicated servers never load it.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ClientEventHandler {
    private static final Logger LOGGER = Logger.getLogger(ClientEventHandler.class.getName());
    
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        LOGGER.info("[ClientEventHandler] Client setup - registering renderers...");
        
        // Run registration on the main thread once setup work is processed
        event.enqueueWork(() -> {
            // One try block covers all three steps, so an exception in an earlier step skips the
            // later ones. The error is logged and client setup carries on.
            try {
                LOGGER.info("[ClientEventHandler] Registering OBJ renderers...");
                registerOBJRenderers();
                
                LOGGER.info("[ClientEventHandler] Registering smooth terrain events...");
                // This runs after the OBJ renderer step and before the brush masks are set up,
                // inside the same enqueued work.
                SmoothTerrainEvents.register();
                
                LOGGER.info("[ClientEventHandler] Initializing terrain brush masks...");
                SmoothTerrainManager.initializeBrushes();
                
                LOGGER.info("[ClientEventHandler] ✅ Client renderers registered successfully");
            } catch (Exception e) {
                LOGGER.severe("[ClientEventHandler] ❌ Failed to register renderers: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    private static void registerOBJRenderers() {
        // Nothing to register up front; OBJ models are rendered at runtime
        LOGGER.info("[ClientEventHandler] OBJ renderers ready for runtime rendering");
    }
}
