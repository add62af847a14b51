// Stand-in for NeoForge's FMLEnvironment (NeoForge is not served here): only what objanim calls.
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
