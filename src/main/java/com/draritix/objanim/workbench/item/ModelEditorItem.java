/*
 * Opens the model editor through ClientModBus only on the logical client; both sides report
 * success without changing the held stack.
 */
package com.draritix.objanim.workbench.item;

import com.draritix.objanim.client.ClientModBus;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Held item of the OBJ workbench: using it opens the model editor on the client.
 */
public class ModelEditorItem extends Item {

    public ModelEditorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide) ClientModBus.openModelEditor();
        // sidedSuccess yields SUCCESS on the client and CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
