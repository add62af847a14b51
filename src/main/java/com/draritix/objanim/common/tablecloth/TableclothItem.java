package com.draritix.objanim.common.tablecloth;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * One tablecloth item per dye colour. Using it on a block drops a {@link FallingTableclothEntity}
 * one block above the clicked block, centred on it; the cloth drapes and settles into a tablecloth
 * block.
 */
public class TableclothItem extends Item {
    /** Height of the drop above the top of the clicked block. */
    private static final double DROP_HEIGHT = 1.0;

    private final DyeColor color;

    public TableclothItem(DyeColor color, Item.Properties properties) {
        super(properties);
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Only the server spawns the cloth; the entity reaches clients through tracking.
        if (!level.isClientSide) {
            BlockPos pos = context.getClickedPos();
            level.addFreshEntity(new FallingTableclothEntity(level,
                    pos.getX() + 0.5, pos.getY() + 1.0 + DROP_HEIGHT, pos.getZ() + 0.5, color));
            Player player = context.getPlayer();
            // Creative players keep the stack.
            if (player == null || !player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
