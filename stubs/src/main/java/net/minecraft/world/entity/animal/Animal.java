// Stand-in for Minecraft's Animal (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class Animal extends Mob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** No animal of the stand-in is ever fed for breeding. */
    public boolean isInLove() { return false; }
}
