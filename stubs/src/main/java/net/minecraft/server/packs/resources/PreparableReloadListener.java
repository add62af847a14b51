// Stand-in for Minecraft's PreparableReloadListener (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    public interface PreparationBarrier {
    }
}
