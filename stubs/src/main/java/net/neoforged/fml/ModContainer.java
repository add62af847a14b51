// Stand-in for NeoForge's ModContainer (NeoForge is not served here): only what objanim calls.
package net.neoforged.fml;

public abstract class ModContainer {
}
