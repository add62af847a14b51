// Stand-in for Minecraft's DamageTypeTags (Minecraft is not served here): only what objanim calls.
package net.minecraft.tags;

public class DamageTypeTags {
}
