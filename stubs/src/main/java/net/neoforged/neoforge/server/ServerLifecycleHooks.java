// Stand-in for NeoForge's ServerLifecycleHooks (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
