// Stand-in for NeoForge's ModList (NeoForge is not served here): only what objanim calls.
package net.neoforged.fml;

// objanim is the only mod here: no other mod is loaded and no mod file is served.
public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return "objanim".equals(modId); }

    public net.neoforged.neoforgespi.language.IModFileInfo getModFileById(String modId) { return null; }
}
