/*
 * Item for the material bundle whose tooltip adds a gray mass line and a dark-gray reassembly line
 * naming the source block, but only for stacks that pass SurfaceMaterialBundle.inspectCanonical.
 * Any other stack of this item gets no extra lines.
 */
package com.draritix.objanim.common.recipe;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class SurfaceMaterialBundleItem extends Item {
    public SurfaceMaterialBundleItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        SurfaceMaterialBundle.inspectCanonical(stack).ifPresent(data -> {
            tooltip.add(Component.translatable("tooltip.objanim.surface_material_bundle.mass")
                    .withStyle(ChatFormatting.GRAY));
            // The block name comes from the validated Data, not from the stack's custom name.
            tooltip.add(Component.translatable("tooltip.objanim.surface_material_bundle.reassembly",
                    data.sourceBlock().getName()).withStyle(ChatFormatting.DARK_GRAY));
        });
    }
}
