// Stand-in for NeoForge's ModList (NeoForge is not served here): only what objanim calls.
package net.neoforged.fml;

public class ModList {
}
