// Stand-in for NeoForge's ItemAbility (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.common;

public final class ItemAbility {
}
