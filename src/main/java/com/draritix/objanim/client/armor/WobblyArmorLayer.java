package com.draritix.objanim.client.armor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.phys.Vec3;

/**
 * A RenderLayer that renders wobbly physics-based armor pieces on players.
 * 
 * This layer renders the chestplate and leggings using a subdivided grid
 * and sine wave deformations.
 */
public class WobblyArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    // Cache models per player UUID - persists across entity instances
    private static final Map<UUID, WobblyArmorModel> MODEL_CACHE = new WeakHashMap<>();
    
    // Texture cache to avoid rebuilding texture locations
    // Key is "material_layer" (e.g., "iron_1", "diamond_2")
    private static final Map<String, ResourceLocation> TEXTURE_CACHE = new HashMap<>();
    
    // Track player velocity for impact detection
    private static final Map<UUID, Vec3> LAST_VELOCITY = new WeakHashMap<>();
    private static final Map<UUID, Boolean> WAS_ON_GROUND = new WeakHashMap<>();
    
    public WobblyArmorLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }
    
    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, 
                       T entity, float limbSwing, float limbSwingAmount, float partialTick, 
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Non-player entities get nothing, since the cached model and ground state are keyed by
        // player UUID.
        if (!(entity instanceof Player player)) return;
        
        WobblyArmorModel model = MODEL_CACHE.computeIfAbsent(
            player.getUUID(),
            uuid -> new WobblyArmorModel()
        );
        
        // State advances once per render call, before either piece is drawn, so chest and legs
        // share the same phase and intensity.
        updateAnimationState(player, model, partialTick);
        
        // Only render the pieces we have wobble models for
        renderArmorSlot(poseStack, bufferSource, packedLight, player, EquipmentSlot.CHEST, model);
        renderArmorSlot(poseStack, bufferSource, packedLight, player, EquipmentSlot.LEGS, model);
    }
    
    private void updateAnimationState(Player player, WobblyArmorModel model, float partialTick) {
        UUID uuid = player.getUUID();
        Vec3 velocity = player.getDeltaMovement();
        float horizontalVel = (float) velocity.horizontalDistance();
        float verticalVel = (float) velocity.y;
        boolean onGround = player.onGround();
        
        // Landing after a fast fall triggers an impact wobble
        Boolean wasOnGround = WAS_ON_GROUND.get(uuid);
        // The null check skips the first frame seen for a player. The threshold is in blocks per
        // tick, so landing at -1.2 gives an impact of 0.6, and triggerImpact caps it at 2.
        Vec3 lastVelocity = LAST_VELOCITY.get(uuid);
        float fallVel = lastVelocity != null ? (float) lastVelocity.y : verticalVel;
        if (wasOnGround != null && !wasOnGround && onGround && fallVel < -0.5f) {
            model.triggerImpact(Math.abs(fallVel) * 0.5f);
        }
        // Stored after the check so the next call compares against this frame.
        WAS_ON_GROUND.put(uuid, onGround);
        
        ItemStack chestArmor = player.getItemBySlot(EquipmentSlot.CHEST);
        ArmorWobbleConfig.getForItem(chestArmor);
        
        model.updateAnimation(horizontalVel, verticalVel, partialTick / 20f);
        LAST_VELOCITY.put(uuid, velocity);
    }
    
    private void renderArmorSlot(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                  Player player, EquipmentSlot slot, WobblyArmorModel model) {
        ItemStack armorStack = player.getItemBySlot(slot);
        
        // Skip empty slots and non-armor items
        if (armorStack.isEmpty()) return;
        if (!(armorStack.getItem() instanceof ArmorItem armorItem)) return;
        
        // Get texture
        ResourceLocation texture = getArmorTexture(armorItem, slot);
        // Materials with no registry key yield null, and the piece is not drawn.
        if (texture == null) return;
        
        // Get render type and buffer
        RenderType renderType = RenderType.armorCutoutNoCull(texture);
        VertexConsumer buffer = bufferSource.getBuffer(renderType);
        
        // Get color
        int color = getArmorColor(armorStack);
        
        // Get wobble config
        ArmorWobbleConfig config = ArmorWobbleConfig.getForItem(armorStack);
        float stiffness = config.stiffness;
        
        // Apply transformations to match player body position and scale
        poseStack.pushPose();
        
        // Transform into body coordinates
        ModelPart body = this.getParentModel().body;
        // Both pieces are placed in torso space, so the leggings follow the body part, and
        // renderLeggings moves them down from there.
        body.translateAndRotate(poseStack);
        
        // Scale up slightly to prevent z-fighting/clipping
        float armorScale = 1.1f;
        // This scale also multiplies the leg offsets and the wobble offsets applied inside the
        // model.
        poseStack.scale(armorScale, armorScale, armorScale);
        
        switch (slot) {
            case CHEST:
                model.renderChestplate(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, color, stiffness);
                break;
            case LEGS:
                model.renderLeggings(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, color, stiffness);
                break;
        }
        
        poseStack.popPose();
    }
    
    /**
     * Builds the armor texture path from the material's registry key, in its namespace, so iron
     * leggings map to minecraft:textures/models/armor/iron_layer_2.png.
     */
    private ResourceLocation getArmorTexture(ArmorItem armorItem, EquipmentSlot slot) {
        Holder<ArmorMaterial> materialHolder = armorItem.getMaterial();
        if (!materialHolder.unwrapKey().isPresent()) {
            return null;
        }
        
        String materialName = materialHolder.unwrapKey().get().location().getPath();
        String namespace = materialHolder.unwrapKey().get().location().getNamespace();
        // Leggings use the layer 2 texture and every other slot uses layer 1.
        int layer = slot == EquipmentSlot.LEGS ? 2 : 1;
        
        // Check cache
        String key = namespace + ":" + materialName + "_" + layer;
        return TEXTURE_CACHE.computeIfAbsent(key, k ->
            ResourceLocation.fromNamespaceAndPath(namespace,
                "textures/models/armor/" + 
                materialName + "_layer_" + layer + ".png"
            )
        );
    }
    
    private int getArmorColor(ItemStack stack) {
        try {
            // Undyed items return opaque white, which leaves the texture untinted.
            DyedItemColor dyedColor = stack.get(DataComponents.DYED_COLOR);
            if (dyedColor == null) {
                return 0xFFFFFFFF;
            }
            // Force full alpha on the dye color
            return dyedColor.rgb() | 0xFF000000;
        } catch (Exception e) {
            return 0xFFFFFFFF;
        }
    }
    
    /**
     * Clear all cached models and tracked movement state.
     */
    public static void clearCaches() {
        // TEXTURE_CACHE is kept because its entries depend only on material name and layer.
        MODEL_CACHE.clear();
        LAST_VELOCITY.clear();
        WAS_ON_GROUND.clear();
    }
}
