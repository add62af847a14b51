// Stand-in for NeoForge's PlayerInteractEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final Direction face;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, Direction face) {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.face = face;
    }

    public InteractionHand getHand() { return this.hand; }
    public BlockPos getPos() { return this.pos; }
    public Direction getFace() { return this.face; }
    public Level getLevel() { return this.getEntity().level(); }
    public ItemStack getItemStack() { return this.getEntity().getItemInHand(this.hand); }
    /**
     * The stored result has no getter in this stub, while NeoForge's event returns it from
     * getCancellationResult.
     */
    public void setCancellationResult(InteractionResult result) { this.cancellationResult = result; }

    public static class LeftClickBlock extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
        public enum Action { START, STOP, ABORT, CLIENT_HOLD }

        /**
         * The action argument is dropped in this stub; NeoForge's LeftClickBlock keeps it and
         * returns it from getAction.
         */
        public LeftClickBlock(Player player, BlockPos pos, Direction face, Action action) {
            super(player, InteractionHand.MAIN_HAND, pos, face);
        }
    }

    public static class RightClickBlock extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final BlockHitResult hitVec;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
            super(player, hand, pos, hitVec.getDirection());
            this.hitVec = hitVec;
        }

        public BlockHitResult getHitVec() { return this.hitVec; }
    }

    public static class RightClickItem extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
        public RightClickItem(Player player, InteractionHand hand) {
            super(player, hand, player.blockPosition(), null);
        }
    }
}
