// Stand-in for NeoForge's RegisterClientReloadListenersEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Records the listeners registered, so a host or test can run them. */
public class RegisterClientReloadListenersEvent extends net.neoforged.bus.api.Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }

    public List<PreparableReloadListener> getListeners() { return listeners; }
}
