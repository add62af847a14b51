// Stand-in for Minecraft's DiggerItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A tool that is the right one for the blocks of its mineable tag. */
public class DiggerItem extends TieredItem {
    private final TagKey<Block> mineable;

    public DiggerItem(Tier tier, TagKey<Block> mineable, Item.Properties properties) {
        super(tier, properties);
        this.mineable = mineable;
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return state.is(mineable); }
}
