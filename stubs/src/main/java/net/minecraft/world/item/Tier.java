// Stand-in for Minecraft's Tier (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public interface Tier {
    int getUses();

    float getAttackDamageBonus();
}
