// Stand-in for Minecraft's SoundType (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** The sounds a block makes; the same event serves every use where no other is named. */
public class SoundType {
    public static final SoundType STONE = new SoundType(SoundEvents.STONE_BREAK, SoundEvents.STONE_BREAK);
    public static final SoundType WOOD = new SoundType(SoundEvents.WOOD_BREAK, SoundEvents.WOOD_HIT);
    public static final SoundType GRAVEL = new SoundType(SoundEvents.GRAVEL_BREAK, SoundEvents.GRAVEL_BREAK);
    public static final SoundType SNOW = new SoundType(SoundEvents.SNOW_BREAK, SoundEvents.SNOW_STEP);

    private final SoundEvent breakSound;
    private final SoundEvent hitSound;

    public SoundType(SoundEvent breakSound, SoundEvent hitSound) {
        this.breakSound = breakSound;
        this.hitSound = hitSound;
    }

    public SoundEvent getBreakSound() { return breakSound; }

    public SoundEvent getHitSound() { return hitSound; }
}
