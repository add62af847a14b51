/*
 * Connects NeoForge entity events for the objanim mod to the behavior system. The handlers stay
 * inert until initialize has run, which starts the registry once. From then on, each server-side
 * living entity tick drives BehaviorAnimationBridge, and an entity leaving a level drops its
 * tracked state.
 */
package com.draritix.objanim.common.behavior;

import java.util.logging.Logger;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "objanim")
public class BehaviorEventHandler {

    private static final Logger LOGGER = Logger.getLogger(BehaviorEventHandler.class.getName());

    private static boolean initialized = false;

    /**
     * The flag is set only after the registry has initialized, so an early tick never reaches an
     * unloaded registry.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }

        LOGGER.info("[BehaviorSystem] Initializing...");

        BehaviorRegistry.getInstance().initialize();

        initialized = true;
        LOGGER.info("[BehaviorSystem] ✅ Initialized");
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!initialized)
            return;

        if (event.getEntity() instanceof LivingEntity entity) {
            if (entity.level().isClientSide)
                return;

            // Any exception from the update is discarded, so one entity's failure does not disturb
            // the rest of the tick event.
            try {
                BehaviorAnimationBridge.updateEntityAnimation(entity);
            } catch (Exception e) {

            }
        }
    }

    @SubscribeEvent

    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!initialized)
            return;

        if (event.getEntity() instanceof LivingEntity entity) {
            if (!entity.level().isClientSide) {
                LOGGER.fine("[BehaviorSystem] Entity joined: " + entity.getName().getString());
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!initialized)
            return;

        if (event.getEntity() instanceof LivingEntity entity) {
            if (!entity.level().isClientSide) {
                BehaviorAnimationBridge.onEntityRemoved(entity.getUUID());
                LOGGER.fine("[BehaviorSystem] Entity left: " + entity.getName().getString());
            }
        }
    }

}
