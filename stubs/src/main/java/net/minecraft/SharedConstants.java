// Stand-in for Minecraft's SharedConstants (Minecraft is not served here): only what objanim calls.
package net.minecraft;

public class SharedConstants {
    // The stand-in is one fixed version; there is nothing to detect.
    public static void tryDetectVersion() {
    }
}
