// Stand-in for NeoForge's FMLPaths (NeoForge is not served here): only what objanim calls.
package net.neoforged.fml.loading;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR, MODSDIR;
}
