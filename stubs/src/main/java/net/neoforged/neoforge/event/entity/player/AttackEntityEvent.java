// Stand-in for NeoForge's AttackEntityEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class AttackEntityEvent extends PlayerEvent implements net.neoforged.bus.api.ICancellableEvent {
    public AttackEntityEvent(Player player, Entity target) {
        super(player);
    }
}
