/*
 * Saves a drop-motion state as one child NBT compound under a single key of an owner tag, and
 * rebuilds it from there. put writes the eleven state fields, or removes the key when the state is
 * null. read returns null unless that key holds a compound. Otherwise it passes the stored values
 * through the State constructor, which clamps velocity and spin, wraps the angles and bounds the
 * quiet counter.
 */
package com.draritix.objanim.common.tree;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Stores and restores a TreePortableDropMotion.State in an NBT compound. */
final class TreePortableDropStateCodec {
    /**
     * All motion fields sit inside one child compound under this key, so clearing a state removes
     * just this one entry.
     */
    private static final String KEY = "TreePortableMotion";
    private static final String VELOCITY_X = "VelocityX";
    private static final String VELOCITY_Y = "VelocityY";
    private static final String VELOCITY_Z = "VelocityZ";
    private static final String ANGLE_X = "AngleX";
    private static final String ANGLE_Y = "AngleY";
    private static final String ANGLE_Z = "AngleZ";
    private static final String SPIN_X = "SpinX";
    private static final String SPIN_Y = "SpinY";
    private static final String SPIN_Z = "SpinZ";
    private static final String QUIET_TICKS = "QuietTicks";
    private static final String SLEEPING = "Sleeping";

    private TreePortableDropStateCodec() {
    }

    static void put(CompoundTag owner, @Nullable TreePortableDropMotion.State state) {
        if (owner == null) return;
        // A null state removes any stored motion, so a later read returns null instead of an old
        // pose.
        if (state == null) {
            owner.remove(KEY);
            return;
        }
        CompoundTag motion = new CompoundTag();
        motion.putDouble(VELOCITY_X, state.velocityX());
        motion.putDouble(VELOCITY_Y, state.velocityY());
        motion.putDouble(VELOCITY_Z, state.velocityZ());
        motion.putDouble(ANGLE_X, state.angleX());
        motion.putDouble(ANGLE_Y, state.angleY());
        motion.putDouble(ANGLE_Z, state.angleZ());
        motion.putDouble(SPIN_X, state.spinX());
        motion.putDouble(SPIN_Y, state.spinY());
        motion.putDouble(SPIN_Z, state.spinZ());
        motion.putInt(QUIET_TICKS, state.quietTicks());
        motion.putBoolean(SLEEPING, state.sleeping());
        owner.put(KEY, motion);
    }

    @Nullable
    static TreePortableDropMotion.State read(@Nullable CompoundTag owner) {
        // A value of another tag type stored under the key reads as no state.
        if (owner == null || !owner.contains(KEY, Tag.TAG_COMPOUND)) return null;
        CompoundTag motion = owner.getCompound(KEY);
        // Fields that are absent read as zero or false. Values out of range get normalised here: a
        // stored QuietTicks of 20 comes back as SLEEP_TICKS (8), and Sleeping true zeroes velocity
        // and spin.
        return new TreePortableDropMotion.State(
                motion.getDouble(VELOCITY_X),
                motion.getDouble(VELOCITY_Y),
                motion.getDouble(VELOCITY_Z),
                motion.getDouble(ANGLE_X),
                motion.getDouble(ANGLE_Y),
                motion.getDouble(ANGLE_Z),
                motion.getDouble(SPIN_X),
                motion.getDouble(SPIN_Y),
                motion.getDouble(SPIN_Z),
                motion.getInt(QUIET_TICKS),
                motion.getBoolean(SLEEPING));
    }
}
