// Stand-in for Minecraft's TieredItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }
}
