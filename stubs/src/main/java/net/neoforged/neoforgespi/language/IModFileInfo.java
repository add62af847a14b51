// Stand-in for NeoForge's IModFileInfo (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforgespi.language;

public interface IModFileInfo {
    net.neoforged.neoforgespi.locating.IModFile getFile();
}
