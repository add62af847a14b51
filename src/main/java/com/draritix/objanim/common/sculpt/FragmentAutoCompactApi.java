/*
 * Server-side entry points for a per-player auto-compact setting for fragments. They read and
 * toggle a flag kept in a player attachment, run the inventory compactor and send the flag to the
 * client in a status packet. Every mutating call first requires a non-null server-side player on
 * the server thread and otherwise does nothing. Turning the setting on delivers pending fragments
 * before compacting.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.ModAttachments;
import com.draritix.objanim.network.FragmentAutoCompactStatusPacket;

import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FragmentAutoCompactApi {
    private FragmentAutoCompactApi() {
    }

    public static boolean isEnabled(Player player) {
        return player != null && player.getData(ModAttachments.FRAGMENT_AUTO_COMPACT).isEnabled();
    }

    /**
     * Returns whether the stored flag actually changed; sync runs either way, so the client copy
     * is refreshed even when nothing changed.
     */
    public static boolean setEnabled(ServerPlayer player, boolean enabled) {
        if (!validServerCall(player)) {
            return false;
        }
        FragmentAutoCompactState state = player.getData(ModAttachments.FRAGMENT_AUTO_COMPACT);
        boolean changed = state.setEnabled(enabled);
        if (changed && enabled) {
            PendingFragmentDeliveryService.deliverPending(player);
            compactNow(player);
        }
        sync(player);
        if (changed) {
            // The true argument shows the message in the action bar above the hotbar instead of in
            // chat.
            player.displayClientMessage(Component.translatable(enabled
                    ? "message.objanim.fragment_auto_compact.enabled"
                    : "message.objanim.fragment_auto_compact.disabled"), true);
        }
        return changed;
    }

    public static CompactResult compactNow(ServerPlayer player) {
        if (!validServerCall(player)) {
            return CompactResult.NONE;
        }
        FragmentInventoryCompactor.Result result = FragmentInventoryCompactor.compact(player);
        // The CompactResult constructor requires massCompactedUnits to equal blocksCreated times
        // MASS_UNITS_PER_BLOCK, so a mismatched compactor result throws here.
        return new CompactResult(result.changed(), result.blocksCreated(), result.massCompactedUnits(), result.blocksByMaterial());
    }

    public static CompactResult compactIfEnabled(ServerPlayer player) {
        return isEnabled(player) ? compactNow(player) : CompactResult.NONE;
    }

    public static void sync(ServerPlayer player) {
        if (!validServerCall(player)) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new FragmentAutoCompactStatusPacket(isEnabled(player)));
    }

    public static Optional<MaterialMass> readMass(ItemStack stack) {
        // The per-item mass is widened to long before it is multiplied by the count, so large
        // stacks cannot overflow int.
        return SurfaceMaterialFragment.inspectCanonical(stack)
                .map(data -> new MaterialMass(data.sourceId(), data.sourceBlock(),
                        (long) data.massUnitsPerItem() * stack.getCount(), data.partial()));
    }

    private static boolean validServerCall(ServerPlayer player) {
        return player != null && !player.level().isClientSide()
                && player.getServer() != null && player.getServer().isSameThread();
    }

    public record MaterialMass(ResourceLocation sourceId, Block sourceBlock, long massUnits, boolean containsPartial) {
        public MaterialMass {
            // A stack whose computed mass is zero or less makes this throw.
            if (sourceId == null || sourceBlock == null || massUnits <= 0L) {
                throw new IllegalArgumentException("Invalid material mass");
            }
        }
    }

    public record CompactResult(boolean changed, long blocksCreated, long massCompactedUnits, Map<ResourceLocation, Long> blocksByMaterial) {
        public static final CompactResult NONE = new CompactResult(false, 0L, 0L, Map.of());

        public CompactResult {
            // Copies the map so later caller changes do not reach the record, and a null map
            // becomes empty.
            blocksByMaterial = blocksByMaterial == null ? Map.of() : Map.copyOf(blocksByMaterial);
            if (blocksCreated < 0L || massCompactedUnits < 0L
                    || massCompactedUnits != blocksCreated * SculptVolumeField.MASS_UNITS_PER_BLOCK) {
                throw new IllegalArgumentException("Invalid compact result");
            }
        }
    }
}
