/*
 * Registry item for every material fragment: it caps stacks that carry a partial-mass payload at
 * one item, and adds tooltip lines only when SurfaceMaterialFragment.inspectCanonical accepts the
 * stack.
 */
package com.draritix.objanim.common.sculpt;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * This item's semantic identity lives in its source {@link net.minecraft.world.level.block.Block},
 * stored in custom data, not in a per-material registry item.
 */
public final class SurfaceMaterialFragmentItem extends Item {
    public SurfaceMaterialFragmentItem(Properties properties) {
        super(properties);
    }

    /**
     * The cap of 1 applies only while the stack holds at most one item; a larger stack gets the
     * inherited limit.
     */
    @Override
    public int getMaxStackSize(ItemStack stack) {
        // Fragments carrying a partial-mass payload stay single-item so integer residuals are not merged.
        if (SurfaceMaterialFragment.carriesPartialPayload(stack)
                && stack.getCount() <= 1) {
            return 1;
        }
        return super.getMaxStackSize(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Non-canonical stacks get no extra tooltip lines at all.
        SurfaceMaterialFragment.inspectCanonical(stack).ifPresent(data -> {
            // A partial fragment shows its units out of FRAGMENT_MASS_UNITS, while a full stack
            // shows its item count.
            Component line = data.partial()
                    ? Component.translatable("tooltip.objanim.surface_material_fragment.partial",
                    data.massUnitsPerItem(), SculptVolumeField.FRAGMENT_MASS_UNITS)
                    : Component.translatable("tooltip.objanim.surface_material_fragment.full", stack.getCount());
            tooltip.add(line.copy().withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable(data.partial()
                            ? "tooltip.objanim.surface_material_fragment.partial_hint"
                            : "tooltip.objanim.surface_material_fragment.manual_bundle")
                    .withStyle(ChatFormatting.DARK_GRAY));
        });
    }
}
