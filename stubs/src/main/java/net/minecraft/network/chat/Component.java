// Stand-in for Minecraft's Component (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.chat;

public interface Component {
}
