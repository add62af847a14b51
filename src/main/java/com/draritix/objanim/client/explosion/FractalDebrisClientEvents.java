/*
 * On each RenderFrameEvent.Pre on the client game bus, resets the debris render budget through
 * beginFrame, so fragment counts never carry over from the previous frame.
 */
package com.draritix.objanim.client.explosion;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class FractalDebrisClientEvents {
    private FractalDebrisClientEvents() {
    }

    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        FractalDebrisRenderBudget.beginFrame();
    }
}
