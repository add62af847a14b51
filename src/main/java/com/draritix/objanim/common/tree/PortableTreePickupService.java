/*
 * Every fourth server tick, checks each living, non-spectator player for portable tree pieces
 * touching a slightly enlarged copy of their hitbox. Each hit is handed to the owning
 * FallingBlockClusterEntity for pickup. A WeakHashMap keeps scan progress per player, so one
 * spatial-index search can span several polls under a fixed visit budget. That progress lives only
 * while the contact bounds stay identical; any change starts a fresh scan.
 */
package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.GAME)
final class PortableTreePickupService {
	private static final int MAX_TOUCHING_PIECES = 64;
	/**
	 * Visit budget handed to the spatial index on each poll of one player.
	 */
	private static final int MAX_HANDLE_VISITS_PER_PLAYER_POLL = 256;

	// Scan progress per player, tied to the exact contact bounds; entries are
	// dropped together with the player object.
	private static final Map<ServerPlayer, PickupProgress> CURSORS =
			new WeakHashMap<>();

	private record PickupEnvelope(
			double minX,
			double minY,
			double minZ,
			double maxX,
			double maxY,
			double maxZ) {
		private static PickupEnvelope of(AABB bounds) {
			return new PickupEnvelope(
					bounds.minX, bounds.minY, bounds.minZ,
					bounds.maxX, bounds.maxY, bounds.maxZ);
		}
	}

	private static final class PickupProgress {
		private final PickupEnvelope envelope;

		// Candidates found so far are kept while a scan is split across polls.
		private final ArrayList<ObjCollisionSpatialIndex.TreeWorkCandidate>
				candidates =
						new ArrayList<>(MAX_TOUCHING_PIECES);

		/**
		 * A fresh scan starts from cursor 0.
		 */
		private ObjCollisionSpatialIndex.TreeWorkScanCursor cursor =
				ObjCollisionSpatialIndex.TreeWorkScanCursor.start(0L);

		private PickupProgress(PickupEnvelope envelope) {
			this.envelope = envelope;
		}
	}

	private PortableTreePickupService() {
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Phase-offset each player so the work is spread across tick phases.
		long tick = event.getServer().getTickCount();
		for (ServerLevel level : event.getServer().getAllLevels()) {
			for (ServerPlayer player : level.players()) {
				if (!player.isAlive() || player.isSpectator()) {
					continue;
				}
				// floorMod keeps the remainder non-negative. With tick 10 and entity id 6, the sum
				// 16 gives 0, so this player is polled now and next at tick 14.
				if (Math.floorMod(tick + player.getId(), 4) != 0L) {
					continue;
				}

				// Grown by 0.15 on every side, so pieces resting against the player count as
				// touching.
				AABB contact = player.getBoundingBox().inflate(0.15);
				PickupEnvelope envelope = PickupEnvelope.of(contact);
				PickupProgress progress = CURSORS.get(player);
				// Record equality compares all six doubles exactly, so even a tiny move discards
				// the stored cursor and candidates.
				if (progress == null || !progress.envelope.equals(envelope)) {
					progress = new PickupProgress(envelope);
					CURSORS.put(player, progress);
				}

				ObjCollisionSpatialIndex.TreeWorkCandidateQuery query =
						ObjCollisionSpatialIndex.queryNearestPortableTreePieces(
								level,
								contact,
								player.position(),
								MAX_TOUCHING_PIECES,
								progress.cursor,
								MAX_HANDLE_VISITS_PER_PLAYER_POLL,
								progress.candidates);
				// The query did not finish, so the candidates gathered so far are kept and the
				// scan resumes from the continuation on this player's next poll.
				if (!query.complete()) {
					progress.cursor = query.continuation();
					continue;
				}

				for (ObjCollisionSpatialIndex.TreeWorkCandidate candidate :
						progress.candidates) {
					if (candidate.kind() ==
									ObjCollisionSpatialIndex.TreeWorkKind.PORTABLE_PIECE &&
							candidate.owner() instanceof
										FallingBlockClusterEntity piece) {
						piece.pollPortablePickup(player, candidate.instance());
					}
				}

				// A truncated result restarts on the next poll, with an emptied list, from
				// query.nextCursor(). Otherwise the finished scan's entry is removed.
				if (query.truncated()) {
					progress.candidates.clear();
					progress.cursor =
							ObjCollisionSpatialIndex.TreeWorkScanCursor.start(
									query.nextCursor());
				} else {
					CURSORS.remove(player);
				}
			}
		}
	}
}
