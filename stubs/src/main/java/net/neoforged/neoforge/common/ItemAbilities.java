// Stand-in for NeoForge's ItemAbilities (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.common;

public class ItemAbilities {
    public static final ItemAbility SHIELD_BLOCK = ItemAbility.get("shield_block");
}
