// Stand-in for NeoForge's FakePlayerFactory (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.common.util;

public class FakePlayerFactory {
}
