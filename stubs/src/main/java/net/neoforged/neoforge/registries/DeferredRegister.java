// Stand-in for NeoForge's DeferredRegister (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.registries;

public class DeferredRegister<T> {
}
