// Stand-in for NeoForge's IModFile (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforgespi.locating;

public interface IModFile {
    java.nio.file.Path findResource(String... path);
}
