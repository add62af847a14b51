// Stand-in for NeoForge's RenderHighlightEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.phys.BlockHitResult;

public abstract class RenderHighlightEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    public static class Block extends RenderHighlightEvent {
        private final BlockHitResult target;

        public Block(BlockHitResult target) { this.target = target; }

        public BlockHitResult getTarget() { return target; }
    }
}
