// Stand-in for Minecraft's Commands (Minecraft is not served here): only what objanim calls.
package net.minecraft.commands;

public class Commands {
}
