package com.draritix.objanim.client.armor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Renderer que aplica las transformaciones de wobble a las piezas de armadura.
 */
public class ArmorWobbleRenderer {
    
    /**
     * Raw per-slot wobble is multiplied by this before the skip test. A raw 0.001 becomes 0.008,
     * which is under 0.01, so nothing is applied.
     */
    private static final float WOBBLE_AMP = 8f;  // Amplitud base del wobble
    private static final float BOUNCE_AMP = 0.02f;  // Amplitud del rebote vertical
    private static final float SQUISH_AMP = 0.03f;  // Cantidad de squish/stretch
    
    /**
     * Aplica transformaciones de wobble a una pieza de armadura.
     * 
     * @param pose PoseStack para aplicar transformaciones
     * @param player El jugador
     * @param slot Slot de la armadura (CHEST, LEGS, FEET, HEAD)
     * @param partialTick Tick parcial para interpolación
     */
    public static void applyWobble(PoseStack pose, Player player, EquipmentSlot slot, float partialTick) {
        if (player == null) return;
        
        ArmorWobbleState state = ArmorWobbleManager.get(player);
        if (state == null) return;
        
        ItemStack armor = player.getItemBySlot(slot);
        ArmorWobbleConfig config = ArmorWobbleConfig.getForItem(armor);
        
        // Obtener el wobble según el slot
        float wobble = switch (slot) {
            case HEAD -> state.getHelmetWobble(partialTick);
            case CHEST -> state.getChestWobble(partialTick);
            case LEGS -> state.getLegsWobble(partialTick);
            case FEET -> state.getBootsWobble(partialTick);
            // Slots other than the four armor slots give 0, so the early return below always fires
            // for them.
            default -> 0f;
        };
        
        // Multiplicar por amplitud base
        wobble *= WOBBLE_AMP;
        
        // Skip si el wobble es muy pequeño
        if (Math.abs(wobble) < 0.01f) return;
        
        // Calcular squish/stretch basado en la intensidad del impacto
        float impact = state.impactIntensity;
        float squishY = 1.0f;
        float squishXZ = 1.0f;
        
        // Squish only kicks in above 0.05 impact. Impact 1.0 gives a Y scale of 0.97 and an XZ
        // scale of 1.015.
        if (impact > 0.05f) {
            // Efecto de squish (comprimido)
            squishY = 1.0f - impact * SQUISH_AMP;
            squishXZ = 1.0f + impact * SQUISH_AMP * 0.5f;
        }
        
        // Calcular bounce vertical
        float bounceY = wobble * BOUNCE_AMP;
        
        // Escalar el bounce según el slot (cada pieza rebota con distinta intensidad)
        bounceY *= switch (slot) {
            // Scaled wobble 2.0 gives a bounce of 0.04 on the chest and 0.048 on the boots.
            case HEAD -> 0.5f;
            case CHEST -> 1.0f;
            case LEGS -> 0.8f;
            case FEET -> 1.2f;
            default -> 1.0f;
        };
        
        // Aplicar transformaciones al PoseStack
        // Translate para simular bounce vertical
        pose.translate(0, bounceY, 0);
        
        // Scale para el efecto de squish/stretch
        if (impact > 0.05f) {
            // Same threshold as above, so the scale only runs when the squish factors were changed
            // from 1.
            pose.scale(squishXZ, squishY, squishXZ);
        }
        
        // Aplicar rotación basada en el wobble
        // Rotación en X (forward/backward tilt)
        float rotX = wobble * config.maxAngle;
        // Rotación en Z (side tilt) con ligera variación
        float rotZ = wobble * config.maxAngle * 0.7f;
        
        // Clamp a límites razonables
        rotX = Mth.clamp(rotX, -25f, 25f);
        // Clamping happens after the config angle is applied. Before clamping, rotZ is always 0.7
        // of rotX, but their limits differ.
        rotZ = Mth.clamp(rotZ, -20f, 20f);
        
        // Aplicar rotaciones
        pose.mulPose(Axis.XP.rotationDegrees(rotX));
        // Rotations come after the translate and scale, so they act in that already shifted and
        // scaled frame.
        pose.mulPose(Axis.ZP.rotationDegrees(rotZ));
    }
    
    /**
     * Aplica wobble a la capa trasera.
     * 
     * @param pose PoseStack para aplicar transformaciones
     * @param player El jugador
     * @param partialTick Tick parcial para interpolación
     */
    public static void applyCapeWobble(PoseStack pose, Player player, float partialTick) {
        // The cape always uses the default config, not one taken from an item.
        if (player == null) return;
        
        ArmorWobbleState state = ArmorWobbleManager.get(player);
        if (state == null) return;
        
        // Usar la configuración por defecto
        ArmorWobbleConfig config = ArmorWobbleConfig.getDefault();
        
        // Obtener valores de wobble de la capa
        float wobbleX = state.getCapeWobbleX(partialTick);
        float wobbleZ = state.getCapeWobbleZ(partialTick);
        
        // Agregar un leve balanceo basado en el movimiento del jugador
        float walkSwing = Mth.sin(player.walkAnimation.position() * 0.6f) * 0.1f;
        // The walk swing adds at most ±0.1 to the X wobble before it is multiplied by
        // capeMaxAngle.
        wobbleX += walkSwing;
        
        // Calcular rotaciones
        float rotX = wobbleX * config.capeMaxAngle;
        float rotY = wobbleZ * config.capeMaxAngle * 0.5f;
        
        // Clamp
        rotX = Mth.clamp(rotX, -45f, 45f);
        // Both values are clamped before the significance test. If both stay under 0.1 degrees,
        // the pose is left untouched.
        rotY = Mth.clamp(rotY, -30f, 30f);
        
        // Solo aplicar si hay rotación significativa
        if (Math.abs(rotX) < 0.1f && Math.abs(rotY) < 0.1f) return;
        
        // Aplicar rotaciones
        pose.mulPose(Axis.XP.rotationDegrees(rotX));
        // Z wobble drives a yaw around Y here, not a roll around Z.
        pose.mulPose(Axis.YP.rotationDegrees(rotY));  // Lateral
    }
    
    /**
     * Verifica si un jugador tiene estado de wobble activo
     */
    public static boolean shouldApplyWobble(Player player) {
        if (player == null) return false;
        // A null player never gets wobble.
        return ArmorWobbleManager.hasState(player);
    }
}
