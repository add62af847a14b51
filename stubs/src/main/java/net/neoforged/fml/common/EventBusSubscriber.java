// Stand-in for NeoForge's EventBusSubscriber (NeoForge is not served here): only what objanim calls.
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
    public enum Bus { GAME, MOD; }
}
