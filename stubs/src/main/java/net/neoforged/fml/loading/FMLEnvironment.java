// Stand-in for NeoForge's FMLEnvironment (NeoForge is not served here): only what objanim calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    // CLIENT unless the system property objanim.dist names DEDICATED_SERVER.
    public static final Dist dist = Dist.valueOf(System.getProperty("objanim.dist", "CLIENT"));
}
