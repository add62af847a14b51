// Stand-in for NeoForge's RenderHandEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike NeoForge's event, this stub carries no buffer source, light or partial tick.
 */
public class RenderHandEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    private final InteractionHand hand;
    private final PoseStack poseStack;
    private final ItemStack stack;

    public RenderHandEvent(InteractionHand hand, PoseStack poseStack, ItemStack stack) {
        this.hand = hand;
        this.poseStack = poseStack;
        this.stack = stack;
    }

    public InteractionHand getHand() { return hand; }
    public PoseStack getPoseStack() { return poseStack; }
    public ItemStack getItemStack() { return stack; }
}
