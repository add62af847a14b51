// Stand-in for NeoForge's OnlyIn (NeoForge is not served here): only what objanim calls.
package net.neoforged.api.distmarker;

public @interface OnlyIn {
}
