// Stand-in for Minecraft's Abilities (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild;
    public boolean mayBuild = true;
}
