// Stand-in for NeoForge's CommonHooks (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.common;

public class CommonHooks {
}
