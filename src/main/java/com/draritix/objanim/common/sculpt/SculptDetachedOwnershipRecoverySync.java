package com.draritix.objanim.common.sculpt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Ownership helpers shared by client sync and recovery journal publication. */
final class SculptDetachedOwnershipRecoverySync {
	/**
	 * Marker key set on forced block-entity update tags; isForcedRecoverySnapshot reads it back on
	 * the receiving side.
	 */
	private static final String FORCE_PRE_ROLLBACK =
			"DetachedOwnershipRecoverySnapshot";

	private SculptDetachedOwnershipRecoverySync() {
	}

	/**
	 * A null tag, a missing key or a key stored as a non-byte type all count as not forced.
	 */
	static boolean isForcedRecoverySnapshot(CompoundTag tag) {
		return tag != null
				&& tag.contains(FORCE_PRE_ROLLBACK, Tag.TAG_BYTE)
				&& tag.getBoolean(FORCE_PRE_ROLLBACK);
	}

	/**
	 * An active client volume rejects a snapshot of the same non-zero epoch
	 * with an older revision; forced recovery snapshots always apply.
	 */
	static boolean acceptsSnapshot(boolean clientSide,
			boolean volumeActive, long currentEpoch,
			long currentRevision, long incomingEpoch,
			long incomingRevision, boolean forcedRecovery) {
		if (!clientSide || !volumeActive || forcedRecovery) {
			return true;
		}
		// Revision order is only compared within one shared non-zero epoch. Example: current epoch
		// 3, revision 10; incoming epoch 3 revision 9 is rejected, revision 10 or 11 is accepted,
		// epoch 4 revision 1 is accepted.
		if (currentEpoch == 0L || incomingEpoch == 0L
				|| incomingEpoch != currentEpoch) {
			return true;
		}
		return incomingRevision >= currentRevision;
	}

	/** Sends each prepared source's block and forced block-entity data to watching players. */
	static void publishPreparedRollback(ServerLevel level,
			SculptDetachedOwnershipRecord record) {
		// Only records in the PREPARED phase are published; null inputs or any other phase send
		// nothing.
		if (level == null || record == null
				|| record.phase()
						!= SculptDetachedOwnershipRecord.Phase.PREPARED) {
			return;
		}
		for (SculptDetachedOwnershipRecord.Source source : record.sources()) {
			try {
				BlockEntity blockEntity =
						level.getBlockEntity(source.pos());
				// Kind 0 needs a SculptedBlockEntity, kind 1 a shovel entity that is not a snow
				// overlay; any other kind is skipped.
				boolean expectedType =
						source.volumeKind() == 0
								? blockEntity
										instanceof
										SculptedBlockEntity
								: source.volumeKind() == 1
										&& blockEntity
												instanceof
												ShovelSculptedBlockEntity
														shovel
										&& !shovel.isSnowOverlay();
				if (!expectedType) {
					continue;
				}
				// The marker is put on a copy, not on the tag getUpdateTag returned.
				CompoundTag update =
						blockEntity.getUpdateTag(
								level.registryAccess()
						).copy();
				update.putBoolean(
						FORCE_PRE_ROLLBACK,
						true
				);
				ClientboundBlockEntityDataPacket packet =
						ClientboundBlockEntityDataPacket.create(
								blockEntity,
								(entity, registry) -> update
						);
				ClientboundBlockUpdatePacket blockPacket =
						new ClientboundBlockUpdatePacket(source.pos(),
								level.getBlockState(source.pos())
						);
				ChunkPos chunk =
						new ChunkPos(
								source.pos());
				// A failure for one observer or source does not stop the rest.
				for (ServerPlayer player
						: level.getChunkSource().chunkMap
								.getPlayers(chunk, false)) {
					try {
						// Block state first, then the forced block-entity data.
						player.connection.send(blockPacket);
						player.connection.send(packet);
					} catch (RuntimeException observerError) {
					}
				}
			} catch (RuntimeException validationError) {
			}
		}
	}
}
