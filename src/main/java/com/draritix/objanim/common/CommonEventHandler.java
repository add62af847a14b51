package com.draritix.objanim.common;

import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Game-bus handlers shared by client and server. OBJAnimMod adds onRegisterCommands to
 * NeoForge.EVENT_BUS; it is the one place the mod's command trees are registered.
 */
public class CommonEventHandler {
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        ModelReplacementCommand.register(event.getDispatcher());
        SurfaceNetsDebugCommand.register(event.getDispatcher());
        SurfaceNetsDebugCommand.registerShockwaveAlias(event.getDispatcher());
    }
}
