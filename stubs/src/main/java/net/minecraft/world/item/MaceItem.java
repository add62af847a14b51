// Stand-in for Minecraft's MaceItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class MaceItem extends Item {
    public MaceItem(Item.Properties properties) {
        super(properties);
    }
}
