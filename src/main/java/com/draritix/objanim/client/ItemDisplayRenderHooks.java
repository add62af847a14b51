/*
 * For each first-person hand render with a non-empty stack on the client, works out whether the
 * left or right arm is drawn. It then passes the stack, the event's PoseStack and that side to
 * ItemDisplayAPI.applyForFirstPerson. Any failure is swallowed, so that render simply gets no
 * transform.
 */
package com.draritix.objanim.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/** First-person item display hook using NeoForge RenderHandEvent. */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class ItemDisplayRenderHooks {

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack == null || stack.isEmpty()) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = (mc != null) ? mc.player : null;
            // Defaults to the right hand when no local player exists.
            boolean leftHand = false;
            if (player != null) {
                var mainArm = player.getMainArm();
                InteractionHand hand = event.getHand();
                // The main hand is on the left when the main arm is left. The off hand is on the
                // opposite arm, so it is on the left when the main arm is right.
                if (hand == InteractionHand.MAIN_HAND) {
                    leftHand = (mainArm == HumanoidArm.LEFT);
                } else {
                    leftHand = (mainArm == HumanoidArm.RIGHT);
                }
            }
            // Throwables are caught so a broken config or resolve error cannot interrupt hand
            // rendering.
            ItemDisplayAPI.applyForFirstPerson(stack, event.getPoseStack(), leftHand);
        } catch (Throwable ignored) {}
    }
}
