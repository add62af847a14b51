// Stand-in for Minecraft's SolidBucketItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;

public class SolidBucketItem extends BlockItem {
    public SolidBucketItem(Block block, SoundEvent placeSound, Item.Properties properties) {
        super(block, properties);
    }
}
