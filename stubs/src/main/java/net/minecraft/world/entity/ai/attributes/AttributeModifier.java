// Stand-in for Minecraft's AttributeModifier (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.ai.attributes;

public record AttributeModifier(net.minecraft.resources.ResourceLocation id, double amount, AttributeModifier.Operation operation) {
    public enum Operation { ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL; }
}
