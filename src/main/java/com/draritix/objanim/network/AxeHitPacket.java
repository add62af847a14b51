/*
 * Carries one axe strike on a block face from the client to the server and applies it there as a
 * sculpt. The client builds the packet with sendToServer. STREAM_CODEC writes and reads the
 * position, the face and two hit coordinates in a fixed order. handleServer then checks the
 * player, reach, build permission, held axe and target block. A plain block is first replaced by
 * the sculpted block, with its original state stored in the new block entity. The hit is then
 * applied with randomized strength and radius, debris is spawned from the removed region, and the
 * block is checked for collapse.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.sculpt.AxeSculptHelper;
import com.draritix.objanim.common.sculpt.SculptDebrisEntity;
import com.draritix.objanim.common.sculpt.SculptDestructionHelper;
import com.draritix.objanim.common.sculpt.SculptedBlock;
import com.draritix.objanim.common.sculpt.SculptedBlockEntity;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * hitU and hitV are the strike point on the face, handed unchanged to
 * SculptedBlockEntity.applyHit.
 */
public record AxeHitPacket(BlockPos pos, Direction face, float hitU, float hitV) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("objanim", "axe_hit");
    public static final Type<AxeHitPacket> TYPE = new Type<>(ID);
    /**
     * Encode and decode must keep the same field order (position, face, hitU, hitV), or every
     * field after the first mismatch is read wrongly.
     */
    public static final StreamCodec<FriendlyByteBuf, AxeHitPacket> STREAM_CODEC = StreamCodec.ofMember(AxeHitPacket::encode, AxeHitPacket::decode);

    public static void encode(AxeHitPacket pkt, FriendlyByteBuf buf) {
        buf.writeBlockPos(pkt.pos);
        buf.writeEnum(pkt.face);
        buf.writeFloat(pkt.hitU);
        buf.writeFloat(pkt.hitV);
    }

    public static AxeHitPacket decode(FriendlyByteBuf buf) {
        return new AxeHitPacket(
            buf.readBlockPos(),
            buf.readEnum(Direction.class),
            buf.readFloat(),
            buf.readFloat()
        );
    }

    @Override @NotNull public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Client: sends an axe hit on a block face to the server. */
    public static void sendToServer(BlockPos pos, Direction face, float hitU, float hitV) {
        PacketDistributor.sendToServer(new AxeHitPacket(pos, face, hitU, hitV));
    }

    /** Server: called when the packet arrives from the client. */
    public static void handleServer(AxeHitPacket pkt, IPayloadContext ctx) {
        // Each check returns silently, so a rejected hit changes nothing and sends no reply.
        Player player = ctx.player();
        if (player == null) return;
        Level level = player.level();
        BlockPos pos = pkt.pos();
        if (!level.isLoaded(pos)) return;
        // Requires the block to be within the player's interaction reach plus a 1.0 block margin.
        if (!player.canInteractWithBlock(pos, 1.0)) return;
        if (!player.mayBuild() || !level.mayInteract(player, pos)) return;
        ItemStack held = player.getMainHandItem();
        // An item counts as an axe if it is an AxeItem subclass or is tagged as an axe.
        if (!(held.getItem() instanceof AxeItem) && !held.is(ItemTags.AXES)) return;

        BlockState state = level.getBlockState(pos);
        // Already-sculpted blocks pass here, so repeated hits keep carving the same block entity.
        if (!isAxeTarget(state)) return;

            // Promote to SculptedBlock if needed
            BlockEntity be = level.getBlockEntity(pos);
            SculptedBlockEntity sculptedBE;
            if (be instanceof SculptedBlockEntity existing) {
                sculptedBE = existing;
            } else {
                // The state is captured before setBlock replaces it, because afterwards the level
                // only holds the sculpted block.
                BlockState originalState = state;
                level.setBlock(pos, ModRegistries.SCULPTED_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
                be = level.getBlockEntity(pos);
                if (!(be instanceof SculptedBlockEntity)) return;
                sculptedBE = (SculptedBlockEntity) be;
                // The stored original state is what the debris is later built from.
                sculptedBE.setOriginal(originalState);
            }

            // Randomized sculpt parameters
            var rand2 = new Random();
            // nextFloat is in [0,1), so strength falls in [0.08, 0.12) and radius in [0.18, 0.26);
            // for example, 0.5 gives 0.10 and 0.22.
            float strength = 0.08f + rand2.nextFloat() * 0.04f; // 0.08-0.12
            float radius = 0.18f + rand2.nextFloat() * 0.08f;   // 0.18-0.26

            // Apply hit and get removal report
            SculptedBlockEntity.HitResult result = sculptedBE.applyHit(pkt.face(), pkt.hitU(), pkt.hitV(), strength, radius);
            // A null result skips debris, but the collapse check below still runs.
            if (result != null) {
                // Spawn debris entity from the removed region
                spawnDebris(level, pos, sculptedBE.getOriginalState(), pkt.face(), result);
            }

            // Check if block should collapse
            SculptDestructionHelper.checkAndDestroy(level, pos);
    }

    private static void spawnDebris(Level level, BlockPos pos, BlockState originalState, Direction face,
                                     SculptedBlockEntity.HitResult result) {
        // Convert center voxel of the removal region back to hit UV
        float centerU = (result.minI() + result.maxI()) / 2f / 16f;
        // The removal bounds are voxel indices on a 16-per-block grid. For example, minI 4 and
        // maxI 8 give (4+8)/2/16 = 0.375.
        float centerV = (result.minJ() + result.maxJ()) / 2f / 16f;

        // Compute world-space spawn position on the face of the block
        double spawnX = pos.getX() + 0.5 + face.getStepX() * 0.5;
        // The base point is the center of the struck face; for example, UP gives y + 1 and NORTH
        // gives z + 0.
        double spawnY = pos.getY() + 0.5 + face.getStepY() * 0.5;
        double spawnZ = pos.getZ() + 0.5 + face.getStepZ() * 0.5;

        // Offset along the face tangent axes based on removal center
        switch (face) {
            // Each face replaces its two in-plane coordinates with the removal center. The side
            // faces use 1 - centerV, so a larger V gives a lower spawn height.
            case UP, DOWN -> { spawnX = pos.getX() + centerU; spawnZ = pos.getZ() + centerV; }
            case NORTH, SOUTH -> { spawnX = pos.getX() + centerU; spawnY = pos.getY() + (1 - centerV); }
            case EAST, WEST -> { spawnZ = pos.getZ() + centerU; spawnY = pos.getY() + (1 - centerV); }
        }

        SculptDebrisEntity debris = new SculptDebrisEntity(ModRegistries.SCULPT_DEBRIS.get(), level);
        debris.setPos(spawnX, spawnY, spawnZ);
        debris.initFromHit(originalState, face, result);
        level.addFreshEntity(debris);
    }

    /**
     * SculptedBlock is accepted here because AxeSculptHelper rejects it; shovel-sculpted blocks
     * stay rejected.
     */
    public static boolean isAxeTarget(BlockState state) {
        // Always accept our own SculptedBlock
        if (state.getBlock() instanceof SculptedBlock) return true;
        // Otherwise check if it's axe-sculptable
        return AxeSculptHelper.isAxeSculptable(state);
    }
}
