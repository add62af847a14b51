// Stand-in for NeoForge's DeferredHolder (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.registries;

public class DeferredHolder<R, T extends R> {
}
