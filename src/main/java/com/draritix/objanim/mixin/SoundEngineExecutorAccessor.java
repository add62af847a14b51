/*
 * Accessor that exposes the private executor field of SoundEngine, so other code can reach its
 * SoundEngineExecutor through the prefixed getter.
 */
package com.draritix.objanim.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accésseur pour obtenir l'exécuteur de SoundEngine.
 */
@Mixin(SoundEngine.class)
public interface SoundEngineExecutorAccessor {
    @Accessor("executor")
    SoundEngineExecutor objanim$getExecutor();
}
