package com.draritix.objanim.common.sculpt;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * Per-player auto-compact preference, saved with the player and copied on death. On by default;
 * a missing or mistyped key loads as on.
 */
public final class FragmentAutoCompactState implements INBTSerializable<CompoundTag> {
    private static final String NBT_ENABLED = "Enabled";

    private boolean enabled = true;

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /** Returns true only when the stored flag actually changed. */
    public synchronized boolean setEnabled(boolean enabled) {
        if (this.enabled == enabled) return false;
        this.enabled = enabled;
        return true;
    }

    @Override
    public synchronized CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag root = new CompoundTag();
        root.putBoolean(NBT_ENABLED, enabled);
        return root;
    }

    @Override
    public synchronized void deserializeNBT(HolderLookup.Provider provider, CompoundTag root) {
        enabled = root == null || !root.contains(NBT_ENABLED, Tag.TAG_BYTE) || root.getBoolean(NBT_ENABLED);
    }
}
