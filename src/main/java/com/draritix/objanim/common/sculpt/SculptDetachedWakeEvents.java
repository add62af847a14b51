/*
 * Turns server-side block breaks and explosions into wake requests for detached sculpt terrain
 * near the affected positions. Both handlers run at lowest priority, ignore non-server levels and
 * pass positions to SculptDetachedTerrainService.wakeNearby.
 */
package com.draritix.objanim.common.sculpt;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public final class SculptDetachedWakeEvents {
    private SculptDetachedWakeEvents() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Cancelled breaks and axe permission probes are skipped, so only breaks that are not
        // cancelled by this point wake anything.
        if (event.isCanceled()
                || BlockBreakInterceptor.isAuthoritativeAxePermissionProbe(event)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        SculptDetachedTerrainService.wakeNearby(level, List.of(event.getPos()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Explosions that affect no blocks produce no wake request.
        if (!(event.getLevel() instanceof ServerLevel level)
                || event.getAffectedBlocks().isEmpty()) return;
        // Wake once for the whole affected set instead of once per block.
        SculptDetachedTerrainService.wakeNearby(level, event.getAffectedBlocks());
    }
}
