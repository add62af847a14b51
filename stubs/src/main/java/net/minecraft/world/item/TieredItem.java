// Stand-in for Minecraft's TieredItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class TieredItem extends Item {
    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties);
    }
}
