// Stand-in for Minecraft's MutableComponent (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
}
