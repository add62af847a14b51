/*
 * Drives one committed detached-terrain result through a fixed series of stages: a terrain
 * durability checkpoint, binding every dormant debris child to a quota receipt, an entity
 * checkpoint, and then installing the receipt in the ownership journal. Callers invoke advance
 * repeatedly. It returns PENDING while a checkpoint is unsettled, RETRY when a step must be
 * repeated on a later call, and READY or QUARANTINED once it reaches a terminal stage. The record
 * captured at construction is the reference that every later journal lookup must exactly match.
 * The stage, receipt and checkpoint fields carry progress between calls.
 */
package com.draritix.objanim.common.sculpt;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * One resumable quota-receipt publication. advance() only proceeds on the
 * server thread; checkpoints are polled until they settle.
 */
final class SculptDetachedPublicationPreparation {
	enum Outcome { PENDING, READY, RETRY, QUARANTINED }
	enum Stage {
		START, TERRAIN_BARRIER, BIND_RECEIPT, ENTITY_BARRIER,
		INSTALL_RECEIPT, READY, QUARANTINED
	}

	private final ServerLevel level;
	private final SculptDetachedTerrainService.Result detached;
	private final SculptDetachedOwnershipRecord committedRecord;
	/**
	 * READY and QUARANTINED are terminal; every later advance call returns the matching outcome at
	 * once.
	 */
	private Stage stage = Stage.START;
	private SculptDetachedQuotaReceipt receipt;
	/**
	 * Non-null only while a barrier stage is waiting on its checkpoint; it is cleared when the
	 * checkpoint verifies or the preparation quarantines.
	 */
	private SculptDetachedDurabilityCheckpoint.AsyncCheckpoint checkpoint;

	SculptDetachedPublicationPreparation(ServerLevel level,
			SculptDetachedTerrainService.Result detached) {
		this.level = level;
		this.detached = detached;
		// A null result leaves this null, and validEnvelope then quarantines on the first advance.
		this.committedRecord = detached == null ? null
				: detached.ownershipRecord();
	}

	Outcome advance() {
		if (stage == Stage.READY) return Outcome.READY;
		if (stage == Stage.QUARANTINED) return Outcome.QUARANTINED;
		// The envelope is rechecked on every call, so calling off the server thread, or after the
		// reservation or children vanish, quarantines permanently.
		if (!validEnvelope()) return quarantine();
		// Each iteration either returns or moves one stage forward, so a run from START to READY
		// needs at most five iterations. Reaching the bound therefore quarantines.
		for (int transitions = 0; transitions < 8; transitions++) {
			switch (stage) {
				case START -> {
					SculptDetachedOwnershipRecord current =
							currentExactRecord();
					SculptDetachedQuotaReceipt installed =
							SculptDetachedOwnershipJournal.receipt(
									level, committedRecord.transactionId());
					// The exact committed record is gone. That is accepted only if a receipt built
					// from that record is already installed and every child still matches it, as
					// when an earlier run finished installing.
					if (current == null) {
						if (installed != null
								&& installed.sameReceipt(
										SculptDetachedQuotaReceipt
												.fromCommitted(
														committedRecord))
								&& allChildrenMatchReceipt(installed)) {
							receipt = installed;
							detached.quotaReservation()
									.transferToReceipt();
							stage = Stage.READY;
							return Outcome.READY;
						}
						return quarantine();
					}
					// A receipt installed while the committed record is still present is
					// inconsistent.
					if (installed != null) return quarantine();
					checkpoint = SculptDetachedDurabilityCheckpoint
							.beginTerrainCheckpoint(level, current);
					stage = Stage.TERRAIN_BARRIER;
				}
				case TERRAIN_BARRIER -> {
					Outcome outcome = pollCheckpoint(Stage.BIND_RECEIPT);
					// A null outcome means the checkpoint verified and the stage moved on, so the
					// loop continues into the next stage during the same call.
					if (outcome != null) return outcome;
				}
				case BIND_RECEIPT -> {
					SculptDetachedOwnershipRecord current =
							currentExactRecord();
					if (current == null
							|| SculptDetachedOwnershipJournal.receipt(
									level, committedRecord
											.transactionId()) != null) {
						return quarantine();
					}
					receipt = SculptDetachedQuotaReceipt
							.fromCommitted(current);
					// If binding is incomplete, the stage stays BIND_RECEIPT and the receipt is
					// rebuilt from the journal on the next call.
					if (!bindEveryDormantChild(current, receipt)) {
						// Not every child is bound yet; a later call retries.
						return Outcome.RETRY;
					}
					checkpoint = SculptDetachedDurabilityCheckpoint
							.beginReceiptBindingCheckpoint(
									level, current, receipt,
									detached.dormantEntities());
					stage = Stage.ENTITY_BARRIER;
				}
				case ENTITY_BARRIER -> {
					Outcome outcome = pollCheckpoint(Stage.INSTALL_RECEIPT);
					if (outcome != null) return outcome;
				}
				case INSTALL_RECEIPT -> {
					SculptDetachedOwnershipRecord current =
							currentExactRecord();
					// Everything is re-verified right before installation because children or live
					// sources may have changed while the entity checkpoint ran.
					if (current == null || receipt == null
							|| !allChildrenMatchReceipt(receipt)
							|| !SculptDetachedDurabilityCheckpoint
									.liveCommittedSourcesMatch(
											level, current)) {
						return quarantine();
					}
					SculptDetachedOwnershipJournal.ReceiptStatus installed =
							SculptDetachedOwnershipJournal.installReceipt(
									level, receipt);
					if (installed
							== SculptDetachedOwnershipJournal
									.ReceiptStatus.RETRY) {
						return Outcome.RETRY;
					}
					if (installed
							!= SculptDetachedOwnershipJournal
									.ReceiptStatus.VERIFIED) {
						return quarantine();
					}
					// The quota moves to the receipt only after the journal reports VERIFIED.
					detached.quotaReservation().transferToReceipt();
					stage = Stage.READY;
					return Outcome.READY;
				}
				case READY -> { return Outcome.READY; }
				case QUARANTINED -> { return Outcome.QUARANTINED; }
			}
		}
		return quarantine();
	}

	Stage stageForTest() {
		return stage;
	}

	/**
	 * Returns null only on VERIFIED. On RETRY it starts a fresh checkpoint for the current barrier
	 * stage and stays in that stage.
	 */
	private Outcome pollCheckpoint(Stage successStage) {
		if (checkpoint == null) return quarantine();
		SculptDetachedDurabilityCheckpoint.AsyncResult result =
				checkpoint.poll();
		if (result
				== SculptDetachedDurabilityCheckpoint
						.AsyncResult.PENDING) {
			return Outcome.PENDING;
		} else if (result
				== SculptDetachedDurabilityCheckpoint
						.AsyncResult.RETRY) {
			checkpoint = null;
			if (stage == Stage.TERRAIN_BARRIER) {
				SculptDetachedOwnershipRecord current =
						currentExactRecord();
				if (current == null) return quarantine();
				checkpoint = SculptDetachedDurabilityCheckpoint
						.beginTerrainCheckpoint(level, current);
			} else if (stage == Stage.ENTITY_BARRIER) {
				SculptDetachedOwnershipRecord current =
						currentExactRecord();
				if (current == null || receipt == null
						|| !allChildrenMatchReceipt(receipt)) {
					return quarantine();
				}
				checkpoint = SculptDetachedDurabilityCheckpoint
						.beginReceiptBindingCheckpoint(
								level, current, receipt,
								detached.dormantEntities());
			}
			return Outcome.RETRY;
		} else if (result
				!= SculptDetachedDurabilityCheckpoint
						.AsyncResult.VERIFIED) {
			return quarantine();
		}
		checkpoint = null;
		stage = successStage;
		return null;
	}

	/**
	 * Holds only on the server thread, for a committed result whose record is in the COMMITTED
	 * phase, with a reservation and at least one dormant child.
	 */
	private boolean validEnvelope() {
		return level != null && !level.isClientSide()
				&& level.getServer().isSameThread()
				&& detached != null && detached.committed()
				&& committedRecord != null
				&& committedRecord.phase()
						== SculptDetachedOwnershipRecord.Phase.COMMITTED
				&& detached.quotaReservation() != null
				&& !detached.dormantEntities().isEmpty();
	}

	private SculptDetachedOwnershipRecord currentExactRecord() {
		SculptDetachedOwnershipRecord current =
				SculptDetachedOwnershipJournal.record(
						level, committedRecord.transactionId());
		return exactRecord(current, committedRecord) ? current : null;
	}

	/**
	 * Also compares the full serialized tags, so a record with the same id and generation but any
	 * changed content is still rejected.
	 */
	static boolean exactRecord(
			SculptDetachedOwnershipRecord candidate,
			SculptDetachedOwnershipRecord expected) {
		return candidate != null && expected != null
				&& candidate.phase()
						== SculptDetachedOwnershipRecord
								.Phase.COMMITTED
				&& candidate.transactionId()
						.equals(expected.transactionId())
				&& candidate.generation() == expected.generation()
				&& candidate.toTag().equals(expected.toTag());
	}

	private boolean bindEveryDormantChild(
			SculptDetachedOwnershipRecord current,
			SculptDetachedQuotaReceipt expectedReceipt) {
		List<SculptDebrisEntity> children =
				detached.dormantEntities();
		// The dormant list must have exactly as many entries as the record has children.
		if (children.size() != current.children().size()) return false;
		for (SculptDebrisEntity entity : children) {
			if (entity == null || entity.isRemoved()
					|| entity.isVolumetricRenderActive()) {
				return false;
			}
			// A child already carrying the receipt envelope is kept as is;
			// any other child is checkpointed and promoted to the receipt.
			if (!entity.quotaReceiptEnvelopeMatches(
					expectedReceipt)
					&& (!entity
							.markOwnershipCheckpointed(
									current.transactionId(),
									current.generation())
							|| !entity
									.promoteOwnershipToQuotaReceipt(
											expectedReceipt))) {
				return false;
			}
		}
		// The loop only checks the envelope, so a final identity check against the receipt
		// confirms each promotion.
		return allChildrenMatchReceipt(expectedReceipt);
	}

	private boolean allChildrenMatchReceipt(
			SculptDetachedQuotaReceipt expectedReceipt) {
		if (expectedReceipt == null
				|| detached.dormantEntities().size()
						!= expectedReceipt.children().size()) {
			return false;
		}
		for (SculptDebrisEntity entity
				: detached.dormantEntities()) {
			if (entity == null || entity.isRemoved()
					|| entity.isVolumetricRenderActive()
					|| !entity.quotaReceiptIdentityMatches(
							expectedReceipt)) {
				return false;
			}
		}
		return true;
	}

	private Outcome quarantine() {
		// Only stops this preparation; records and entities are left as they are.
		stage = Stage.QUARANTINED;
		checkpoint = null;
		return Outcome.QUARANTINED;
	}
}
