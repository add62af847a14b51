// Stand-in for NeoForge's RegisterKeyMappingsEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;

/** Records the key mappings registered, so a host or test can press them. */
public class RegisterKeyMappingsEvent extends net.neoforged.bus.api.Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) { mappings.add(mapping); }

    public List<KeyMapping> getMappings() { return mappings; }
}
