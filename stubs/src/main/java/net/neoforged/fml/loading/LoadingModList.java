// Stand-in for NeoForge's LoadingModList (NeoForge is not served here): only what objanim calls.
package net.neoforged.fml.loading;

public class LoadingModList {
    // No mod files are scanned here; the self tests pass empty lists.
    public static LoadingModList of(java.util.List<?> modFiles, java.util.List<?> sortedMods, java.util.List<?> errors,
                                    java.util.List<?> warnings, java.util.Map<?, ?> dependencies) {
        return new LoadingModList();
    }
}
