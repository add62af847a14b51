// Stand-in for NeoForge's INBTSerializable (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.HolderLookup;

public interface INBTSerializable<T extends net.minecraft.nbt.Tag> {
    T serializeNBT(HolderLookup.Provider provider);
    void deserializeNBT(HolderLookup.Provider provider, T nbt);
}
