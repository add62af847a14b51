/*
 * Logs two FINE-level markers around model reloading. HIGHEST priority makes the first run before
 * other RegisterAdditional handlers, and LOWEST makes the second run after other BakingCompleted
 * handlers, so together they bracket the rebake. Both use java.util.logging, so the messages show
 * only when that logger's level is FINE or lower.
 */
package com.draritix.objanim.client;

import java.util.logging.Logger;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ClientResourceReloadHandler {
    private static final Logger LOGGER = Logger.getLogger(ClientResourceReloadHandler.class.getName());
    private static final String LOG_PREFIX = "[ClientResourceReloadHandler]";
    
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onModelRegisterForReload(ModelEvent.RegisterAdditional event) {
        LOGGER.fine(LOG_PREFIX + " Resource reload detected via RegisterAdditional");
    }
    
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onModelBakingForReload(ModelEvent.BakingCompleted event) {
        LOGGER.fine(LOG_PREFIX + " Models re-baked after resource reload");
    }
}
