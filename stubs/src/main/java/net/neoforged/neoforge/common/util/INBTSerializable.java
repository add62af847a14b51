// Stand-in for NeoForge's INBTSerializable (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.common.util;

public interface INBTSerializable<T extends net.minecraft.nbt.Tag> {
}
