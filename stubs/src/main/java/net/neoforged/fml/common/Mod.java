// Stand-in for NeoForge's Mod (NeoForge is not served here): only what objanim calls.
package net.neoforged.fml.common;

public @interface Mod {
}
