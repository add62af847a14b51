// Stand-in for NeoForge's CommonHooks (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.common;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public class CommonHooks {
    /** An item used on a block: the item's own useOn does the placing. */
    public static InteractionResult onPlaceItemIntoWorld(UseOnContext context) {
        return context.getItemInHand().getItem().useOn(context);
    }
}
