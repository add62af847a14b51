// Stand-in for NeoForge's NeoForgeRegistries (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
    public static class Keys {
    }
}
