// Stand-in for Minecraft's CommandSourceStack (Minecraft is not served here): only what objanim calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
