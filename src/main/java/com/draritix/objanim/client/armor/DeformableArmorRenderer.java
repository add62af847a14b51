package com.draritix.objanim.client.armor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

/**
 * Renderer de armadura con deformación.
 * Usa mallas deformables en lugar de transformaciones de huesos.
 */
public class DeformableArmorRenderer {
    
    // Mallas precargadas por slot
    private static final Map<EquipmentSlot, DeformableArmorMesh> FRONT_MESHES = new HashMap<>();
    /**
     * The meshes are single shared instances, so each deform overwrites the previous player's
     * vertices. Deforming and rendering have to stay back to back.
     */
    private static final Map<EquipmentSlot, DeformableArmorMesh> BACK_MESHES = new HashMap<>();
    private static final Map<String, ResourceLocation> TEXTURE_CACHE = new HashMap<>();
    
    // Tamaño de un píxel de Minecraft
    private static final float PIXEL = 0.0625f;
    
    static {
        // Inicializar mallas base cuando se carga la clase
        
        // === TORSO ===
        // Frente del torso
        FRONT_MESHES.put(EquipmentSlot.CHEST, new DeformableArmorMesh(
            DeformableArmorMesh.CHEST_GRID_X, DeformableArmorMesh.CHEST_GRID_Y,
            0.5f, 0.75f,  // Ancho x Alto en metros
            0.3125f, 0.625f,  // UV inicio
            0.4375f, 1.0f     // UV fin
        ));
        // The back chest mesh uses the UV strip at 0.5 to 0.625 across, next to the front strip.
        BACK_MESHES.put(EquipmentSlot.CHEST, new DeformableArmorMesh(
            DeformableArmorMesh.CHEST_GRID_X, DeformableArmorMesh.CHEST_GRID_Y,
            0.5f, 0.75f,
            0.5f, 0.625f,  // UV inicio - back layer
            0.625f, 1.0f   // UV fin
        ));
        
        // === PIERNAS/LEGGINGS ===
        // Delanteras
        FRONT_MESHES.put(EquipmentSlot.LEGS, new DeformableArmorMesh(
            DeformableArmorMesh.LEGS_GRID_X, DeformableArmorMesh.LEGS_GRID_Y,
            0.25f, 0.75f,  // Ancho x Alto
            0.0625f, 0.625f, // UV inicio
            0.125f, 1.0f     // UV fin
        ));
        BACK_MESHES.put(EquipmentSlot.LEGS, new DeformableArmorMesh(
            DeformableArmorMesh.LEGS_GRID_X, DeformableArmorMesh.LEGS_GRID_Y,
            0.25f, 0.75f,
            0.1875f, 0.625f, // UV inicio
            0.25f, 1.0f      // UV fin
        ));
        
        // === CASCOS ===
        FRONT_MESHES.put(EquipmentSlot.HEAD, new DeformableArmorMesh(
            DeformableArmorMesh.HELMET_GRID, DeformableArmorMesh.HELMET_GRID,
            0.5f, 0.5f,  // Ancho x Alto
            0.125f, 0.25f, // UV inicio
            0.25f, 0.5f    // UV fin
        ));
        
        // === BOTAS (usan la pierna) ===
        FRONT_MESHES.put(EquipmentSlot.FEET, new DeformableArmorMesh(
            DeformableArmorMesh.BOOTS_GRID - 1, DeformableArmorMesh.BOOTS_GRID,
            0.25f, 0.375f,
            0.0625f, 0.8125f, // UV botas
            0.125f, 1.0f
        ));
    }
    
    /**
     * Renderiza armadura deformada para una pieza específica.
     * 
     * @param poseStack Pila de transformaciones
     * @param bufferSource Buffer de vértices
     * @param packedLight Luz de empaquetado
     * @param player Jugador
     * @param slot Slot de armadura (CHEST, LEGS, etc.)
     * @param model Modelo humanoide del que se toma la parte del cuerpo
     */
    public static boolean renderDeformedArmor(PoseStack poseStack, 
                                             MultiBufferSource bufferSource,
                                             int packedLight,
                                             Player player,
                                             EquipmentSlot slot,
                                             HumanoidModel<?> model) {
        // Verificar que el slot contiene una armadura
        ItemStack stack = player.getItemBySlot(slot);
        if (stack.isEmpty() || !(stack.getItem() instanceof ArmorItem armorItem)) {
            return false;
        }
        
        // Obtener wobble del estado del jugador
        ArmorWobbleState state = ArmorWobbleManager.get(player);
        // false means nothing was drawn for this slot.
        if (state == null) return false;
        
        ArmorWobbleConfig config = ArmorWobbleConfig.getForItem(stack);
        
        // Obtener wobble según el slot
        float wobble = switch (slot) {
            // partialTick is fixed at 1.0, so the current tick value is used with no
            // interpolation.
            case HEAD -> state.getHelmetWobble(1.0f);
            case CHEST -> state.getChestWobble(1.0f);
            case LEGS -> state.getLegsWobble(1.0f);
            case FEET -> state.getBootsWobble(1.0f);
            default -> 0f;
        };
        
        // Obtener textura
        ResourceLocation texture = getArmorTexture(armorItem, slot);
        if (texture == null) {
            return false;
        }
        
        // Iniciar buffer de renderizado
        RenderType renderType = RenderType.armorCutoutNoCull(texture);
        VertexConsumer buffer = bufferSource.getBuffer(renderType);
        
        // Obtener mallas
        DeformableArmorMesh frontMesh = FRONT_MESHES.get(slot);
        // Only CHEST and LEGS have back meshes. HEAD and FEET draw the front only.
        DeformableArmorMesh backMesh = BACK_MESHES.get(slot);
        
        // All four armor slots have a front mesh, so this only returns false for other slots.
        if (frontMesh == null) return false;
        
        // Velocidad para wobble
        float speed = (float) player.getDeltaMovement().horizontalDistance();
        float phase = state.phase;
        float stiffness = config.stiffness;
        
        // Aplicar deformación al mesh frontal
        wobble *= 8f;  // WOBBLE_AMP
        // Wave strength is horizontal speed plus |wobble| * 8, the same factor as
        // ArmorWobbleRenderer. Stiffness is passed as the weight, so a stiffness of 1 flattens the
        // mesh completely.
        frontMesh.applyClothDeformation(speed + Math.abs(wobble), phase, stiffness);
        
        // Si hay back mesh, aplicarle deformación también
        if (backMesh != null) {
            // A 0.5 radian phase offset makes the back wave lag the front.
            backMesh.applyClothDeformation(speed + Math.abs(wobble), phase + 0.5f, stiffness);
        }
        
        // Obtener la parte del modelo correspondiente
        poseStack.pushPose();
        
        // Aplicar transformación del modelo (translate y rotate de la parte)
        ModelPart modelPart = getBodyPart(model, slot);
        if (modelPart != null) {
            modelPart.translateAndRotate(poseStack);
        }
        
        // Offset para que el mesh quede en la pieza correcta
        float yOffset = switch (slot) {
            case HEAD -> 0f;
            // -0.375 is 6 pixels at 0.0625 per pixel. The Z shift of -0.15625 below is 2.5 pixels.
            case CHEST -> -0.375f;
            case LEGS -> -0.375f;
            case FEET -> -0.375f;
            default -> 0f;
        };
        poseStack.translate(0, yOffset, -0.15625f);  // Ligeramente hacia fuera
        
        // Renderizar mesh frontal
        frontMesh.render(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        
        // Renderizar mesh trasero (si existe)
        if (backMesh != null) {
            poseStack.pushPose();
            // 0.3125 is 5 pixels back from the front mesh. Mirroring in Z then makes this mesh
            // face the other way. armorCutoutNoCull disables face culling, so the flipped winding
            // still draws.
            poseStack.translate(0, 0, 0.3125f);   // Offset completo de la parte
            poseStack.scale(1f, 1f, -1f);  // Reflejar en Z
            backMesh.render(poseStack, buffer, packedLight,
                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            poseStack.popPose();
        }
        
        // Balances the pushPose taken before the model part transform. The back mesh has its own
        // push/pop pair.
        poseStack.popPose();
        
        return true;
    }
    
    /**
     * Obtiene la ModelPart correspondiente a un slot de equipo
     */
    private static ModelPart getBodyPart(HumanoidModel<?> model, EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> model.head;
            case CHEST -> model.body;
            case LEGS -> model.body;  // Legging usa body del modelo
            case FEET -> model.rightLeg;  // Boots usan la pierna derecha
            default -> null;
        };
    }
    
    /**
     * Obtiene la textura de armadura para un ArmorItem
     */
    private static ResourceLocation getArmorTexture(ArmorItem armorItem, EquipmentSlot slot) {
        Holder<ArmorMaterial> materialHolder = armorItem.getMaterial();
        
        // A material with no registry key yields no texture, and the render call returns false.
        var key = materialHolder.unwrapKey();
        if (key.isEmpty()) {
            return null;
        }
        
        String materialName = key.get().location().getPath();
        String namespace = key.get().location().getNamespace();
        // Leggings use layer 2 and every other slot uses layer 1, as in the vanilla armor texture
        // names.
        String layer = slot == EquipmentSlot.LEGS ? "2" : "1";
        String textureKey = namespace + ":" + materialName + "_" + layer;
        
        // The cache key is material namespace, path and layer. The texture uses the key's
        // namespace.
        return TEXTURE_CACHE.computeIfAbsent(textureKey, k ->
            ResourceLocation.fromNamespaceAndPath(namespace, "textures/models/armor/" + materialName + "_layer_" + layer + ".png")
        );
    }
    
    /**
     * Verifica si una pieza de armadura debe usar el nuevo renderizado deformable.
     */
    public static boolean shouldUseDeformedRendering(Player player, EquipmentSlot slot) {
        // Verificar que tiene armadura
        if (player == null) return false;
        
        ItemStack stack = player.getItemBySlot(slot);
        if (stack.isEmpty() || !(stack.getItem() instanceof ArmorItem)) {
            return false;
        }
        
        // Verificar que la configuración lo habilita
        ArmorWobbleConfig config = ArmorWobbleConfig.getForItem(stack);
        // A stiffness below 0.8 selects deformable rendering.
        return config.stiffness < 0.8f;  // Si tiene poca rigidez, usar deformación
    }
    
    /**
     * Limpia el cache de texturas
     */
    public static void clearCache() {
        // Only textures are cleared. The static meshes are kept.
        TEXTURE_CACHE.clear();
    }
}
