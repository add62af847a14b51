// Stand-in for NeoForge's ClientHooks (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client;

public class ClientHooks {
    public static float getGuiFarPlane() { return 11000.0F; }
}
