// Stand-in for Minecraft's MaceItem (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class MaceItem extends Item {
    public MaceItem(Item.Properties properties) {
        super(properties);
    }

    private static void knockback(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.Entity target) { }
}
