package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.tree.BlockNameHelper;
import com.draritix.objanim.network.AxeChopPacket;

import java.util.ArrayDeque;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Server-side: prevents vanilla block breaking when the player is interacting
 * with sculpt/animation targets using the appropriate tool.
 *
 * <ul>
 *   <li>Sculpt carrier blocks other than trodden snow are never broken directly</li>
 *   <li>Pickaxe on a pickaxe surface excavation target</li>
 *   <li>Shovel on a shovel surface excavation target</li>
 *   <li>Axe on tree candidates or choppable blocks</li>
 * </ul>
 */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
public class BlockBreakInterceptor {
    /**
     * Per-thread stack of break events currently inside an authoritative axe permission probe.
     * Entries are matched by object identity, and the deque lets probes nest.
     */
    private static final ThreadLocal<ArrayDeque<Object>> AUTHORITATIVE_AXE_PERMISSION_EVENTS = new ThreadLocal<>();

    /**
     * Runs the action with the given event identity marked as an authoritative
     * axe permission probe, so this interceptor leaves that break event alone.
     * Probes nest per thread; a null identity simply runs the action.
     */
    public static void withAuthoritativeAxePermissionProbe(Object eventIdentity, Runnable action) {
        if (action == null) {
            return;
        }
        if (eventIdentity == null) {
            action.run();
            return;
        }
        ArrayDeque<Object> events = AUTHORITATIVE_AXE_PERMISSION_EVENTS.get();
        if (events == null) {
            events = new ArrayDeque<>(2);
            AUTHORITATIVE_AXE_PERMISSION_EVENTS.set(events);
        }
        // Push before running and pop in finally, so an action that throws never leaves the event
        // marked on this thread.
        events.push(eventIdentity);
        try {
            action.run();
        } finally {
            events.pop();
            // Drop the thread-local once the outermost probe ends, so an idle thread holds no
            // deque.
            if (events.isEmpty()) {
                AUTHORITATIVE_AXE_PERMISSION_EVENTS.remove();
            }
        }
    }

    public static boolean isAuthoritativeAxePermissionProbe(Object eventIdentity) {
        if (eventIdentity == null) {
            return false;
        }
        ArrayDeque<Object> events = AUTHORITATIVE_AXE_PERMISSION_EVENTS.get();
        if (events == null) {
            return false;
        }
        for (Object event : events) {
            // Identity comparison, so only the exact event object that was registered matches,
            // never an equal copy.
            if (event == eventIdentity) {
                return true;
            }
        }
        return false;
    }

    /**
     * HIGHEST priority lets the cancel decision run before listeners at lower priorities.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (isAuthoritativeAxePermissionProbe(event)) {
            // A probe's own event is the permission decision; leave it untouched.
            return;
        }
        Player player = event.getPlayer();
        if (player == null) return;

        // Sculpt carrier blocks are never broken directly; trodden snow breaks through its own
        // block, which gives its snow back.
        BlockState state = event.getState();
        ItemStack heldItem = player.getMainHandItem();
        // Checked before any tool test, so carrier blocks are cancelled whatever the player holds,
        // even an empty hand.
        if (SurfaceExcavationTargets.isSculptCarrierState(state) && !(state.getBlock() instanceof SnowSculptedBlock)) {
            event.setCanceled(true);
            return;
        }

        // Pickaxe on a pickaxe excavation target is handled by sculpting.
        if (heldItem.is(ItemTags.PICKAXES)
                && SurfaceExcavationTargets.canTarget(event.getLevel(), event.getPos(),
                SurfaceExcavationTargets.ToolFamily.PICKAXE)) {
            event.setCanceled(true);
            return;
        }

        // Shovel on a shovel excavation target is handled by sculpting.
        if (heldItem.is(ItemTags.SHOVELS)
                && SurfaceExcavationTargets.canTarget(event.getLevel(), event.getPos(),
                SurfaceExcavationTargets.ToolFamily.SHOVEL)) {
            event.setCanceled(true);
            return;
        }

        // Axe on tree candidates or choppable blocks is handled by the chopping path.
        if (heldItem.is(ItemTags.AXES)) {
            // With an axe, tree candidates and choppable blocks are both cancelled. Any other
            // block breaks normally.
            if (BlockNameHelper.isTreeCandidate(state)) {
                event.setCanceled(true);
                return;
            }
            if (AxeChopPacket.isChoppable(state)) {
                event.setCanceled(true);
                return;
            }
        }
    }
}
