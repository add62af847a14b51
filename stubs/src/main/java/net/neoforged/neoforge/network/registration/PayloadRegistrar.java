// Stand-in for NeoForge's PayloadRegistrar (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
