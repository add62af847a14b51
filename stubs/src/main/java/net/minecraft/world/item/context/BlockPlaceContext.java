// Stand-in for Minecraft's BlockPlaceContext (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/** A block placement: into the clicked block when that one can be replaced, else next to its hit face. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        this.relativePos = context.getClickedPos().relative(context.getClickedFace());
        this.replaceClicked = true;
        this.replaceClicked = context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced(this);
    }

    @Override
    public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }
}
