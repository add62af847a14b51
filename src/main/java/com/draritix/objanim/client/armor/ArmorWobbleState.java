package com.draritix.objanim.client.armor;

import net.minecraft.world.phys.Vec3;

/**
 * Almacena el estado actual de wobble para un jugador.
 * Incluye valores para cada pieza de armadura, fase de oscilación y datos de física.
 */
public class ArmorWobbleState {
    // Valores actuales de wobble para cada pieza de armadura
    public float helmetWobble = 0f;
    public float chestWobble = 0f;
    public float legsWobble = 0f;
    public float bootsWobble = 0f;
    
    // Valores para la capa trasera
    public float capeWobbleX = 0f;
    public float capeWobbleZ = 0f;
    
    // Fase de oscilación - controla el timing del wobble
    public float phase = 0f;
    
    // Datos de física para cálculos
    public Vec3 lastVelocity = Vec3.ZERO;
    public double lastY = 0;
    public float impactIntensity = 0f;
    public boolean wasOnGround = true;
    
    // Valores previos para interpolación suave
    public float prevHelmetWobble = 0f;
    public float prevChestWobble = 0f;
    public float prevLegsWobble = 0f;
    public float prevBootsWobble = 0f;
    public float prevCapeWobbleX = 0f;
    public float prevCapeWobbleZ = 0f;
    
    /**
     * Guarda los valores actuales como valores previos para la interpolación
     */
    public void storePrevious() {
        // Must run before the current values are updated each tick, otherwise the getters have no
        // previous value to blend from.
        prevHelmetWobble = helmetWobble;
        prevChestWobble = chestWobble;
        prevLegsWobble = legsWobble;
        prevBootsWobble = bootsWobble;
        prevCapeWobbleX = capeWobbleX;
        prevCapeWobbleZ = capeWobbleZ;
    }
    
    /**
     * Obtiene el wobble interpolado del casco
     * @param partialTick Tick parcial para la interpolación (0.0 a 1.0)
     * @return Valor interpolado del wobble
     */
    public float getHelmetWobble(float partialTick) {
        // A partialTick of 0 returns the previous value and 1 returns the current one. Prev 0.2,
        // current 0.6, partialTick 0.5 gives 0.4. Inputs outside 0..1 are not clamped and
        // extrapolate.
        return prevHelmetWobble + (helmetWobble - prevHelmetWobble) * partialTick;
    }
    
    public float getChestWobble(float partialTick) {
        return prevChestWobble + (chestWobble - prevChestWobble) * partialTick;
    }
    
    public float getLegsWobble(float partialTick) {
        return prevLegsWobble + (legsWobble - prevLegsWobble) * partialTick;
    }
    
    public float getBootsWobble(float partialTick) {
        return prevBootsWobble + (bootsWobble - prevBootsWobble) * partialTick;
    }
    
    public float getCapeWobbleX(float partialTick) {
        return prevCapeWobbleX + (capeWobbleX - prevCapeWobbleX) * partialTick;
    }
    
    public float getCapeWobbleZ(float partialTick) {
        return prevCapeWobbleZ + (capeWobbleZ - prevCapeWobbleZ) * partialTick;
    }
    
    /**
     * Resetea todos los valores de wobble a cero
     */
    public void reset() {
        // lastY and wasOnGround are not touched by reset.
        helmetWobble = chestWobble = legsWobble = bootsWobble = 0f;
        capeWobbleX = capeWobbleZ = 0f;
        // Previous values are cleared too, so every interpolated getter returns 0 right after a
        // reset, whatever the partialTick.
        prevHelmetWobble = prevChestWobble = prevLegsWobble = prevBootsWobble = 0f;
        prevCapeWobbleX = prevCapeWobbleZ = 0f;
        phase = 0f;
        impactIntensity = 0f;
        lastVelocity = Vec3.ZERO;
    }
}
