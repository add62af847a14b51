// Stand-in for Minecraft's ItemTags (Minecraft is not served here): only what objanim calls.
package net.minecraft.tags;

public class ItemTags {
}
