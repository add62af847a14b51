package com.draritix.objanim.mixin;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Logs once when the Minecraft client is constructed, confirming mixins are applied
@Mixin(Minecraft.class)
public class TestMixin {
    private static final Logger LOGGER = LogManager.getLogger("TestMixin");
    
    // Injects at the end of the Minecraft constructor and logs a test message
    @Inject(method = "<init>", at = @At("RETURN"))
    private void onMinecraftInit(CallbackInfo ci) {
        // Logged at info level, so it appears without debug logging, once per client construction.
        LOGGER.info("\ud83d\udd34\ud83d\udd34\ud83d\udd34 TEST MIXIN CALLED - MIXINS ARE WORKING! \ud83d\udd34\ud83d\udd34\ud83d\udd34");
    }
}
