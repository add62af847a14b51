// Stand-in for Minecraft's ItemRenderer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Draws nothing; every item shows the missing model. */
public class ItemRenderer {
    /**
     * getModel ignores stack, level, entity and seed here, unlike Minecraft, which resolves the
     * stack's model and overrides.
     */
    private final ModelManager modelManager;

    public ItemRenderer(ModelManager modelManager) { this.modelManager = modelManager; }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) { return modelManager.getMissingModel(); }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers,
                       int packedLight, int packedOverlay, BakedModel model) { }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) { }
}
