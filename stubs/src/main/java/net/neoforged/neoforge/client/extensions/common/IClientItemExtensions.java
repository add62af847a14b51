// Stand-in for NeoForge's IClientItemExtensions (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientItemExtensions {
}
