// Stand-in for Minecraft's BlockItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item that places a block; making one records it as the block's item. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    @Override
    public String getDescriptionId() { return block.getDescriptionId(); }
}
