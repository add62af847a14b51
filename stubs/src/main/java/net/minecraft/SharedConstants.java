// Stand-in for Minecraft's SharedConstants (Minecraft is not served here): only what objanim calls.
package net.minecraft;

public class SharedConstants {
}
