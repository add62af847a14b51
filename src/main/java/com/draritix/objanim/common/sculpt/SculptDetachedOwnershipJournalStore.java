/*
 * Keeps one compressed NBT file per transaction UUID in a per-dimension directory, holding either
 * an ownership record or a quota receipt, and reports each write as not moved, verified or
 * moved-uncertain. Every write goes through writeAndVerify: check the encoded size, write and
 * fsync a sibling temp file, decode it back and compare, atomically rename it over the target,
 * fsync the target and the directory, then read it again. read and readPath sort a file into
 * missing, valid, corrupt or retryable I/O, and scan walks the whole directory and quarantines on
 * any anomaly. Every non-private method is synchronized on the store instance, so operations on
 * one store never interleave. The injector is called at each named FailurePoint, and an
 * IOException it throws takes the same path a real failure there would take.
 */
package com.draritix.objanim.common.sculpt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.ZipException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.commons.io.output.CloseShieldOutputStream;

/**
 * Instances come only from the static factories, and each holds a normalized absolute directory
 * plus a non-null injector.
 */
final class SculptDetachedOwnershipJournalStore {
    /**
     * New files are refused once this many .wal files exist, and scan quarantines when more than
     * this many are listed.
     */
    static final int MAX_RECORDS = 256;
    /**
     * Serves as the limit on a tag's uncompressed NBT size before writing (1024 * 1024 = 1048576
     * bytes) and as the NbtAccounter quota when decoding.
     */
    static final long MAX_UNCOMPRESSED_BYTES = 1024L * 1024L;
    /**
     * Limit on the compressed size on disk (512 KiB), checked on the temp file after writing and
     * on any file before decoding.
     */
    static final long MAX_COMPRESSED_BYTES = 512L * 1024L;

    /**
     * Files are named "txn-<uuid>.wal" inside this directory, and temps add ".tmp" to that name.
     */
    private static final String DIRECTORY_NAME = "objanim_detached_ownership";
    private static final String PREFIX = "txn-";
    private static final String SUFFIX = ".wal";
    private static final String TEMP_SUFFIX = ".tmp";

    private final Path directory;
    private final FailureInjector failureInjector;

    /**
     * NOT_MOVED means the target is unchanged as far as the code could check, while
     * MOVED_UNCERTAIN means the rename may have happened but could not be confirmed or made
     * durable. moved() is true for both VERIFIED and MOVED_UNCERTAIN.
     */
    enum WriteOutcome {
        NOT_MOVED,
        VERIFIED,
        MOVED_UNCERTAIN;

        boolean moved() {
            return this != NOT_MOVED;
        }
    }

    /**
     * Splits the not-moved case into input that conflicts with what is stored (STRUCTURAL_REJECT)
     * and a failure that may succeed if tried again.
     */
    enum ReceiptWriteOutcome {
        STRUCTURAL_REJECT,
        RETRYABLE_NOT_MOVED,
        VERIFIED,
        MOVED_UNCERTAIN
    }

    enum ReceiptFinishOutcome {
        STRUCTURAL_REJECT,
        RETRYABLE_UNCHANGED,
        VERIFIED,
        MOVED_UNCERTAIN
    }

    enum FailurePoint {
        BEFORE_SCAN_ATTRIBUTES,
        BEFORE_RECEIPT_READ,
        BEFORE_TARGET_ATTRIBUTES,
        BEFORE_TEMP_WRITE,
        AFTER_TEMP_VERIFY,
        AFTER_MOVE_BEFORE_FLAG,
        AFTER_ATOMIC_MOVE,
        AFTER_TARGET_FORCE,
        BEFORE_DELETE
    }

    /**
     * Called with each FailurePoint as execution reaches it; NO_FAILURE does nothing.
     */
    @FunctionalInterface
    interface FailureInjector {
        void after(FailurePoint point) throws IOException;
    }

    private static final FailureInjector NO_FAILURE = point -> {};

    enum ReadStatus {
        MISSING,
        VALID,
        CORRUPT,
        RETRYABLE_IO
    }

    /**
     * Only a VALID result carries a payload, and the factories set at most one of record and
     * receipt.
     */
    record ReadResult(
            ReadStatus status,
            SculptDetachedOwnershipRecord record,
            SculptDetachedQuotaReceipt receipt
    ) {
        static ReadResult missing() {
            return new ReadResult(ReadStatus.MISSING, null, null);
        }

        static ReadResult corrupt() {
            return new ReadResult(ReadStatus.CORRUPT, null, null);
        }

        static ReadResult retryableIo() {
            return new ReadResult(ReadStatus.RETRYABLE_IO, null, null);
        }

        static ReadResult valid(SculptDetachedOwnershipRecord record) {
            return new ReadResult(ReadStatus.VALID, record, null);
        }

        static ReadResult valid(SculptDetachedQuotaReceipt receipt) {
            return new ReadResult(ReadStatus.VALID, null, receipt);
        }

        /**
         * Both checks demand VALID status and exactly one non-null payload, so a result can never
         * be both a record and a receipt.
         */
        boolean isRecord() {
            return status == ReadStatus.VALID && record != null && receipt == null;
        }

        boolean isReceipt() {
            return status == ReadStatus.VALID && receipt != null && record == null;
        }
    }

    enum ScanStatus {
        CLEAN,
        QUARANTINED
    }

    record ScanResult(
            ScanStatus status,
            List<SculptDetachedOwnershipRecord> records,
            List<SculptDetachedQuotaReceipt> receipts
    ) {
        static ScanResult quarantined() {
            return new ScanResult(ScanStatus.QUARANTINED, List.of(), List.of());
        }

        static ScanResult clean(
                List<SculptDetachedOwnershipRecord> records,
                List<SculptDetachedQuotaReceipt> receipts
        ) {
            // The lists are copied, so a clean result is unaffected by later changes to the
            // caller's lists.
            return new ScanResult(ScanStatus.CLEAN, List.copyOf(records), List.copyOf(receipts));
        }
    }

    private SculptDetachedOwnershipJournalStore(Path directory, FailureInjector failureInjector) {
        // Normalizing here keeps path()'s parent comparison between paths in the same form.
        this.directory = directory.toAbsolutePath().normalize();
        this.failureInjector = failureInjector == null ? NO_FAILURE : failureInjector;
    }

    /**
     * Returns null for a null level. The directory is <dimension
     * storage>/data/objanim_detached_ownership and is not created here; writePreparedOutcome
     * creates it on the first prepared write.
     */
    static SculptDetachedOwnershipJournalStore forLevel(ServerLevel level) {
        if (level == null) {
            return null;
        }
        Path worldRoot = level.getServer().getWorldPath(LevelResource.ROOT);
        Path dimension = DimensionType.getStorageFolder(level.dimension(), worldRoot);
        return new SculptDetachedOwnershipJournalStore(
                dimension.resolve("data").resolve(DIRECTORY_NAME),
                NO_FAILURE
        );
    }

    static SculptDetachedOwnershipJournalStore forTest(Path directory) {
        return directory == null ? null : new SculptDetachedOwnershipJournalStore(directory, NO_FAILURE);
    }

    static SculptDetachedOwnershipJournalStore forTest(Path directory, FailureInjector failureInjector) {
        return directory == null ? null : new SculptDetachedOwnershipJournalStore(directory, failureInjector);
    }

    /**
     * MOVED_UNCERTAIN counts as false here, just like NOT_MOVED.
     */
    synchronized boolean writePrepared(SculptDetachedOwnershipRecord record) {
        return writePreparedOutcome(record) == WriteOutcome.VERIFIED;
    }

    /**
     * Accepts only PREPARED records and is idempotent: an identical PREPARED file already present
     * gives VERIFIED, while any other existing state (different content, corrupt, retryable I/O)
     * gives NOT_MOVED and leaves the file alone.
     */
    synchronized WriteOutcome writePreparedOutcome(SculptDetachedOwnershipRecord record) {
        if (record == null || record.phase() != SculptDetachedOwnershipRecord.Phase.PREPARED) {
            return WriteOutcome.NOT_MOVED;
        }
        try {
            Files.createDirectories(directory);
            Path target = path(record.transactionId());
            ReadResult read = read(record.transactionId());
            if (read.status() != ReadStatus.MISSING) {
                return read.isRecord()
                        && read.record().phase() == SculptDetachedOwnershipRecord.Phase.PREPARED
                        && read.record().toTag().equals(record.toTag())
                        ? WriteOutcome.VERIFIED
                        : WriteOutcome.NOT_MOVED;
            }
            // The limit applies only when a new file would be added; replacing an existing file
            // never reaches this check.
            if (countRecords() >= MAX_RECORDS) {
                return WriteOutcome.NOT_MOVED;
            }
            return writeAndVerify(target, record);
        } catch (IOException | RuntimeException failure) {
            return WriteOutcome.NOT_MOVED;
        }
    }

    synchronized boolean writeCommitted(SculptDetachedOwnershipRecord committed) {
        return writeCommittedOutcome(committed) == WriteOutcome.VERIFIED;
    }

    /**
     * A commit needs an existing PREPARED record for the same transaction. Sending the same
     * committed record again after it has been stored gives VERIFIED.
     */
    synchronized WriteOutcome writeCommittedOutcome(SculptDetachedOwnershipRecord committed) {
        if (committed == null || committed.phase() != SculptDetachedOwnershipRecord.Phase.COMMITTED) {
            return WriteOutcome.NOT_MOVED;
        }
        try {
            ReadResult current = read(committed.transactionId());
            if (!current.isRecord()) {
                return WriteOutcome.NOT_MOVED;
            }
            SculptDetachedOwnershipRecord existing = current.record();
            if (existing.phase() == SculptDetachedOwnershipRecord.Phase.COMMITTED) {
                return existing.toTag().equals(committed.toTag())
                        ? WriteOutcome.VERIFIED
                        : WriteOutcome.NOT_MOVED;
            }
            // The committed record must equal what the stored prepared record's committed()
            // produces, so a commit cannot carry content the prepared record did not lead to.
            if (!existing.committed().toTag().equals(committed.toTag())) {
                return WriteOutcome.NOT_MOVED;
            }
            return writeAndVerify(path(committed.transactionId()), committed);
        } catch (IOException | RuntimeException failure) {
            return WriteOutcome.NOT_MOVED;
        }
    }

    /**
     * A receipt either replaces an existing receipt through an allowed transition or replaces a
     * COMMITTED record with the receipt derived from it. Missing, corrupt and PREPARED states are
     * rejected.
     */
    synchronized ReceiptWriteOutcome writeReceiptOutcome(SculptDetachedQuotaReceipt receipt) {
        if (receipt == null) {
            return ReceiptWriteOutcome.STRUCTURAL_REJECT;
        }
        try {
            failureInjector.after(FailurePoint.BEFORE_RECEIPT_READ);
            ReadResult current = read(receipt.transactionId());
            if (current.status() == ReadStatus.RETRYABLE_IO) {
                return ReceiptWriteOutcome.RETRYABLE_NOT_MOVED;
            }
            if (current.isReceipt()) {
                if (current.receipt().sameReceipt(receipt)) {
                    return ReceiptWriteOutcome.VERIFIED;
                }
                if (!current.receipt().canTransitionTo(receipt)) {
                    return ReceiptWriteOutcome.STRUCTURAL_REJECT;
                }
                // The size is checked here so that an oversize receipt becomes STRUCTURAL_REJECT;
                // the same check inside writeAndVerify would return NOT_MOVED, which
                // receiptOutcome maps to retryable.
                if (encodedSize(receipt.toTag()) > MAX_UNCOMPRESSED_BYTES) {
                    return ReceiptWriteOutcome.STRUCTURAL_REJECT;
                }
                return receiptOutcome(writeAndVerify(path(receipt.transactionId()), receipt));
            }
            // The first receipt for a transaction must match
            // SculptDetachedQuotaReceipt.fromCommitted applied to the stored committed record.
            if (!current.isRecord()
                    || current.record().phase() != SculptDetachedOwnershipRecord.Phase.COMMITTED
                    || !SculptDetachedQuotaReceipt.fromCommitted(current.record()).sameReceipt(receipt)) {
                return ReceiptWriteOutcome.STRUCTURAL_REJECT;
            }
            if (encodedSize(receipt.toTag()) > MAX_UNCOMPRESSED_BYTES) {
                return ReceiptWriteOutcome.STRUCTURAL_REJECT;
            }
            return receiptOutcome(writeAndVerify(path(receipt.transactionId()), receipt));
        } catch (IOException | RuntimeException failure) {
            return ReceiptWriteOutcome.RETRYABLE_NOT_MOVED;
        }
    }

    /**
     * The caller's expected survivor must agree with finishReleased() in both presence and
     * content. If a survivor exists it is written as a receipt; otherwise the released receipt's
     * file is deleted.
     */
    synchronized ReceiptFinishOutcome finishReceiptOutcome(
            SculptDetachedQuotaReceipt expectedReleased,
            Optional<SculptDetachedQuotaReceipt> expectedSurvivor
    ) {
        if (expectedReleased == null
                || !expectedReleased.released()
                || expectedSurvivor == null) {
            return ReceiptFinishOutcome.STRUCTURAL_REJECT;
        }
        Optional<SculptDetachedQuotaReceipt> canonical;
        try {
            canonical = expectedReleased.finishReleased();
        } catch (RuntimeException malformed) {
            return ReceiptFinishOutcome.STRUCTURAL_REJECT;
        }
        // For example, if finishReleased() yields a survivor but the caller passed
        // Optional.empty(), the presence check fails and the call is rejected before any disk
        // access.
        if (canonical.isPresent() != expectedSurvivor.isPresent()
                || (canonical.isPresent()
                && !canonical.get().sameReceipt(expectedSurvivor.orElseThrow()))) {
            return ReceiptFinishOutcome.STRUCTURAL_REJECT;
        }
        if (expectedSurvivor.isPresent()) {
            return switch (writeReceiptOutcome(expectedSurvivor.orElseThrow())) {
                case STRUCTURAL_REJECT -> ReceiptFinishOutcome.STRUCTURAL_REJECT;
                case RETRYABLE_NOT_MOVED -> ReceiptFinishOutcome.RETRYABLE_UNCHANGED;
                case VERIFIED -> ReceiptFinishOutcome.VERIFIED;
                case MOVED_UNCERTAIN -> ReceiptFinishOutcome.MOVED_UNCERTAIN;
            };
        }
        UUID transactionId = expectedReleased.transactionId();
        try {
            ReadResult before = read(transactionId);
            // A missing file means the deletion already happened, so a repeated finish is
            // VERIFIED.
            if (before.status() == ReadStatus.MISSING) {
                return ReceiptFinishOutcome.VERIFIED;
            }
            if (before.status() == ReadStatus.RETRYABLE_IO) {
                return ReceiptFinishOutcome.RETRYABLE_UNCHANGED;
            }
            // Only a stored receipt equal to expectedReleased may be deleted; anything else there
            // is a conflict.
            if (!before.isReceipt() || !before.receipt().sameReceipt(expectedReleased)) {
                return ReceiptFinishOutcome.STRUCTURAL_REJECT;
            }
            failureInjector.after(FailurePoint.BEFORE_DELETE);
            Files.delete(path(transactionId));
            // The file is re-read after deleting. If it is missing and the directory fsync
            // succeeds the result is VERIFIED, and if the fsync fails it is MOVED_UNCERTAIN. If
            // the same receipt is still present the state is unchanged, so the call can be
            // retried.
            ReadResult after = read(transactionId);
            if (after.status() == ReadStatus.MISSING) {
                return forceDirectory()
                        ? ReceiptFinishOutcome.VERIFIED
                        : ReceiptFinishOutcome.MOVED_UNCERTAIN;
            }
            return after.isReceipt() && after.receipt().sameReceipt(expectedReleased)
                    ? ReceiptFinishOutcome.RETRYABLE_UNCHANGED
                    : ReceiptFinishOutcome.MOVED_UNCERTAIN;
        } catch (NoSuchFileException alreadyDeleted) {
            return ReceiptFinishOutcome.VERIFIED;
        } catch (IOException | RuntimeException failure) {
            // After a failure the re-read decides. A missing file may be an unsynced delete, so it
            // is uncertain, while an unchanged receipt is safe to retry.
            ReadResult after = read(transactionId);
            if (after.status() == ReadStatus.MISSING) {
                return ReceiptFinishOutcome.MOVED_UNCERTAIN;
            }
            if (after.isReceipt() && after.receipt().sameReceipt(expectedReleased)) {
                return ReceiptFinishOutcome.RETRYABLE_UNCHANGED;
            }
            return ReceiptFinishOutcome.MOVED_UNCERTAIN;
        }
    }

    /**
     * Structural checks have already run before this mapping, so NOT_MOVED here can only mean
     * retryable.
     */
    private static ReceiptWriteOutcome receiptOutcome(WriteOutcome outcome) {
        return switch (outcome) {
            case NOT_MOVED -> ReceiptWriteOutcome.RETRYABLE_NOT_MOVED;
            case VERIFIED -> ReceiptWriteOutcome.VERIFIED;
            case MOVED_UNCERTAIN -> ReceiptWriteOutcome.MOVED_UNCERTAIN;
        };
    }

    /**
     * A null id is corrupt. A RuntimeException, such as path()'s IllegalArgumentException, is
     * reported as RETRYABLE_IO.
     */
    synchronized ReadResult read(UUID transactionId) {
        if (transactionId == null) {
            return ReadResult.corrupt();
        }
        try {
            return readPath(path(transactionId), transactionId);
        } catch (RuntimeException inaccessible) {
            return ReadResult.retryableIo();
        }
    }

    /**
     * Scan either returns every record and receipt or quarantines. Every file must be a valid
     * journal file whose name matches its contents, and no record may be in phase LIVE.
     */
    synchronized ScanResult scan() {
        try {
            failureInjector.after(FailurePoint.BEFORE_SCAN_ATTRIBUTES);
            BasicFileAttributes attributes;
            try {
                attributes = Files.readAttributes(
                        directory,
                        BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS
                );
            } catch (NoSuchFileException missing) {
                // With no directory there are no records, so the result is clean and empty.
                return ScanResult.clean(List.of(), List.of());
            }
            // The directory is read with NOFOLLOW_LINKS, so a symlink or a non-directory at this
            // path quarantines.
            if (!attributes.isDirectory() || attributes.isSymbolicLink()) {
                return ScanResult.quarantined();
            }
            // Asking for MAX_RECORDS + 1 entries lets a size above MAX_RECORDS detect overflow
            // without listing the rest.
            List<Path> files = listRecordPaths(MAX_RECORDS + 1);
            List<Path> temps = listTempPaths(MAX_RECORDS + 1);
            if (files.size() > MAX_RECORDS || temps.size() > MAX_RECORDS) {
                return ScanResult.quarantined();
            }
            // Temp files are never read; they are deleted before the journal files are loaded.
            for (Path temp : temps) {
                Files.deleteIfExists(temp);
            }
            List<SculptDetachedOwnershipRecord> records = new ArrayList<>(files.size());
            List<SculptDetachedQuotaReceipt> receipts = new ArrayList<>(files.size());
            for (Path file : files) {
                UUID id = transactionFromName(file.getFileName().toString());
                if (id == null) {
                    return ScanResult.quarantined();
                }
                // read() checks the UUID inside the file against the one parsed from its name, so
                // a file renamed to another id reads as corrupt and quarantines.
                ReadResult record = read(id);
                if (record.status() != ReadStatus.VALID) {
                    return ScanResult.quarantined();
                }
                if (!record.isRecord()) {
                    if (record.isReceipt()) {
                        receipts.add(record.receipt());
                        continue;
                    }
                    return ScanResult.quarantined();
                }
                if (record.record().phase() == SculptDetachedOwnershipRecord.Phase.LIVE) {
                    return ScanResult.quarantined();
                }
                records.add(record.record());
            }
            // Directory stream order is unspecified, so sorting by UUID string makes the output
            // deterministic.
            records.sort(Comparator.comparing(record -> record.transactionId().toString()));
            receipts.sort(Comparator.comparing(receipt -> receipt.transactionId().toString()));
            return ScanResult.clean(records, receipts);
        } catch (IOException | RuntimeException failure) {
            return ScanResult.quarantined();
        }
    }

    /**
     * Returns true only if the file is absent afterwards and the directory fsync succeeds, so
     * deleting an already-missing file also succeeds when the directory syncs.
     */
    synchronized boolean delete(UUID transactionId) {
        if (transactionId == null) {
            return false;
        }
        try {
            failureInjector.after(FailurePoint.BEFORE_DELETE);
            Files.deleteIfExists(path(transactionId));
            return !Files.exists(path(transactionId)) && forceDirectory();
        } catch (IOException | RuntimeException failure) {
            return false;
        }
    }

    private WriteOutcome writeAndVerify(Path target, SculptDetachedOwnershipRecord record) throws IOException {
        return writeAndVerify(target, record.transactionId(), record.toTag());
    }

    private WriteOutcome writeAndVerify(Path target, SculptDetachedQuotaReceipt receipt) throws IOException {
        return writeAndVerify(target, receipt.transactionId(), receipt.toTag());
    }

    /**
     * Gives VERIFIED only after the new file has been renamed into place, synced and read back
     * equal to the tag.
     */
    private WriteOutcome writeAndVerify(Path target, UUID transactionId, CompoundTag tag) throws IOException {
        if (encodedSize(tag) > MAX_UNCOMPRESSED_BYTES) {
            return WriteOutcome.NOT_MOVED;
        }
        // The temp sits beside the target, named "txn-<uuid>.wal.tmp", so the rename never leaves
        // the directory.
        Path temp = target.resolveSibling(target.getFileName().toString() + TEMP_SUFFIX);
        // This snapshot of the target is what later proves a failed rename changed nothing.
        ReadResult before = readPath(target, transactionId);
        if (before.status() == ReadStatus.RETRYABLE_IO) {
            return WriteOutcome.NOT_MOVED;
        }
        // A leftover temp is removed so that CREATE_NEW below can succeed.
        Files.deleteIfExists(temp);
        // Controls the cleanup in finally: once a rename may have happened the temp is left alone.
        boolean moved = false;
        WriteOutcome outcome;
        try {
            failureInjector.after(FailurePoint.BEFORE_TEMP_WRITE);
            try (FileChannel channel = FileChannel.open(
                    temp,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE_NEW
            )) {
                // CloseShieldOutputStream keeps writeCompressed from closing the channel, so
                // force(true) can still run. The try-with-resources closes the channel afterwards.
                NbtIo.writeCompressed(
                        tag,
                        CloseShieldOutputStream.wrap(Channels.newOutputStream(channel))
                );
                channel.force(true);
            }
            // A size of 0 or one above MAX_COMPRESSED_BYTES aborts the write, and finally deletes
            // the temp.
            if (Files.size(temp) <= 0L || Files.size(temp) > MAX_COMPRESSED_BYTES) {
                return WriteOutcome.NOT_MOVED;
            }
            // The temp is decoded back under the same transaction id and compared before it
            // becomes visible under the target name.
            ReadResult tempVerified = readPath(temp, transactionId);
            if (!matchesTag(tempVerified, tag)) {
                return WriteOutcome.NOT_MOVED;
            }
            failureInjector.after(FailurePoint.AFTER_TEMP_VERIFY);
            try {
                // REPLACE_EXISTING with ATOMIC_MOVE means readers see either the old file or the
                // new one, never a partial file.
                Files.move(
                        temp,
                        target,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                );
                // If this hook throws, the rename has already happened, so the catch below finds
                // the new tag and returns MOVED_UNCERTAIN.
                failureInjector.after(FailurePoint.AFTER_MOVE_BEFORE_FLAG);
                moved = true;
            } catch (IOException | RuntimeException moveFailure) {
                // After a failed rename, NOT_MOVED is returned only when the target provably still
                // holds its old state. For example, MISSING before and MISSING after is unmoved,
                // but CORRUPT before and CORRUPT after cannot be compared and gives
                // MOVED_UNCERTAIN.
                ReadResult after = readPath(target, transactionId);
                if (matchesTag(after, tag)) {
                    moved = true;
                    return WriteOutcome.MOVED_UNCERTAIN;
                }
                boolean provedUnmoved = before.status() == ReadStatus.MISSING
                        ? after.status() == ReadStatus.MISSING
                        : before.status() == ReadStatus.VALID
                        && after.status() == ReadStatus.VALID
                        && sameStoredValue(before, after);
                if (provedUnmoved) {
                    return WriteOutcome.NOT_MOVED;
                }
                moved = true;
                return WriteOutcome.MOVED_UNCERTAIN;
            }
            try {
                failureInjector.after(FailurePoint.AFTER_ATOMIC_MOVE);
                // This fsyncs the renamed file's contents under their new name.
                try (FileChannel targetChannel = FileChannel.open(target, StandardOpenOption.WRITE)) {
                    targetChannel.force(true);
                }
                failureInjector.after(FailurePoint.AFTER_TARGET_FORCE);
                // The directory fsync is what makes the rename itself durable; without it the
                // result can only be uncertain.
                if (!forceDirectory()) {
                    return WriteOutcome.MOVED_UNCERTAIN;
                }
                // The final check goes through read(), which resolves the target path again from
                // the transaction id.
                ReadResult verified = read(transactionId);
                outcome = matchesTag(verified, tag)
                        ? WriteOutcome.VERIFIED
                        : WriteOutcome.MOVED_UNCERTAIN;
            } catch (IOException | RuntimeException postMoveFailure) {
                return WriteOutcome.MOVED_UNCERTAIN;
            }
        } finally {
            // The temp is removed only on paths where no rename can have happened.
            if (!moved) {
                Files.deleteIfExists(temp);
            }
        }
        return outcome;
    }

    /**
     * Compares full tags, so a record and a receipt holding equal data would still match only if
     * their tags are equal.
     */
    private static boolean matchesTag(ReadResult read, CompoundTag expected) {
        if (read == null || expected == null || read.status() != ReadStatus.VALID) {
            return false;
        }
        if (read.isRecord()) {
            return read.record().toTag().equals(expected);
        }
        return read.isReceipt() && read.receipt().toTag().equals(expected);
    }

    /**
     * Records are compared by tag and receipts by sameReceipt; a record paired with a receipt
     * never counts as the same.
     */
    private static boolean sameStoredValue(ReadResult first, ReadResult second) {
        if (first == null
                || second == null
                || first.status() != ReadStatus.VALID
                || second.status() != ReadStatus.VALID) {
            return false;
        }
        if (first.isRecord() && second.isRecord()) {
            return first.record().toTag().equals(second.record().toTag());
        }
        return first.isReceipt()
                && second.isReceipt()
                && first.receipt().sameReceipt(second.receipt());
    }

    /**
     * Order of checks: attributes without following links, file kind, compressed size, bounded
     * decode, then record or receipt with a matching id. An IOException from the injector hook
     * comes out as RETRYABLE_IO.
     */
    private ReadResult readPath(Path target, UUID transactionId) {
        try {
            if (target == null || transactionId == null) {
                return ReadResult.corrupt();
            }
            failureInjector.after(FailurePoint.BEFORE_TARGET_ATTRIBUTES);
            BasicFileAttributes attributes;
            try {
                attributes = Files.readAttributes(
                        target,
                        BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS
                );
            } catch (NoSuchFileException missing) {
                return ReadResult.missing();
            }
            // A symlink, directory or other non-regular entry at the path is treated as corrupt,
            // not followed.
            if (!attributes.isRegularFile() || attributes.isSymbolicLink()) {
                return ReadResult.corrupt();
            }
            long size = attributes.size();
            if (size <= 0L || size > MAX_COMPRESSED_BYTES) {
                return ReadResult.corrupt();
            }
            // The accounter caps the decoded bytes at MAX_UNCOMPRESSED_BYTES, and any runtime
            // exception during decoding falls into the corrupt branch.
            CompoundTag tag = NbtIo.readCompressed(
                    target,
                    NbtAccounter.create(MAX_UNCOMPRESSED_BYTES)
            );
            // A record decode is tried first and a receipt second, and either must carry the
            // expected transaction id.
            Optional<SculptDetachedOwnershipRecord> decoded = SculptDetachedOwnershipRecord.fromTag(tag);
            if (decoded.isPresent() && decoded.get().transactionId().equals(transactionId)) {
                return ReadResult.valid(decoded.get());
            }
            Optional<SculptDetachedQuotaReceipt> receipt = SculptDetachedQuotaReceipt.fromTag(tag);
            return receipt.isPresent() && receipt.get().transactionId().equals(transactionId)
                    ? ReadResult.valid(receipt.get())
                    : ReadResult.corrupt();
        } catch (ZipException | EOFException malformedStream) {
            return ReadResult.corrupt();
        } catch (IOException inaccessible) {
            return ReadResult.retryableIo();
        } catch (RuntimeException malformed) {
            return ReadResult.corrupt();
        }
    }

    /**
     * Measures the uncompressed NBT size by writing it to an in-memory buffer that starts at 16
     * KiB.
     */
    private static long encodedSize(CompoundTag tag) throws IOException {
        try (
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(16 * 1024);
                DataOutputStream output = new DataOutputStream(bytes)
        ) {
            NbtIo.write(tag, output);
            return bytes.size();
        }
    }

    /**
     * Returns at most MAX_RECORDS + 1, which is enough for the >= MAX_RECORDS check.
     */
    private int countRecords() throws IOException {
        return listRecordPaths(MAX_RECORDS + 1).size();
    }

    /**
     * The glob matches whole names, so "txn-*.wal" excludes ".wal.tmp" files. Once limit entries
     * are collected, one more is added and the list returns, so a size of limit + 1 signals
     * overflow.
     */
    private List<Path> listRecordPaths(int limit) throws IOException {
        List<Path> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(
                directory,
                PREFIX + "*" + SUFFIX
        )) {
            for (Path path : stream) {
                if (result.size() >= limit) {
                    result.add(path);
                    return result;
                }
                result.add(path);
            }
            return result;
        }
    }

    /**
     * Uses the same overflow rule as listRecordPaths, and also returns early, including that
     * entry, at the first temp whose name without ".tmp" is not a valid journal name.
     */
    private List<Path> listTempPaths(int limit) throws IOException {
        List<Path> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(
                directory,
                PREFIX + "*" + SUFFIX + TEMP_SUFFIX
        )) {
            for (Path path : stream) {
                if (result.size() >= limit) {
                    result.add(path);
                    return result;
                }
                String name = path.getFileName().toString();
                String targetName = name.substring(
                        0,
                        name.length() - TEMP_SUFFIX.length()
                );
                if (transactionFromName(targetName) == null) {
                    result.add(path);
                    return result;
                }
                result.add(path);
            }
            return result;
        }
    }

    /**
     * The name is built from UUID.toString. The normalized result must sit directly in the
     * directory, or an IllegalArgumentException is thrown.
     */
    private Path path(UUID transactionId) {
        Path target = directory.resolve(PREFIX + transactionId + SUFFIX).normalize();
        if (!target.getParent().equals(directory)) {
            throw new IllegalArgumentException("Detached journal path escaped its directory");
        }
        return target;
    }

    /**
     * Returns null for a wrong prefix or suffix, or when the text between them does not parse as a
     * UUID.
     */
    private static UUID transactionFromName(String name) {
        if (name == null || !name.startsWith(PREFIX) || !name.endsWith(SUFFIX)) {
            return null;
        }
        try {
            return UUID.fromString(name.substring(
                    PREFIX.length(),
                    name.length() - SUFFIX.length()
            ));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /**
     * Fsyncs the directory through a READ channel. When the OS refuses a directory handle
     * (AccessDeniedException) or the operation is unsupported, Windows counts as success as long
     * as the directory exists; every other OS gets false. AccessDeniedException is caught before
     * the general IOException.
     */
    private boolean forceDirectory() {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
            return true;
        } catch (AccessDeniedException unsupportedWindowsDirectoryHandle) {
            String os = System.getProperty("os.name", "");
            return os.regionMatches(true, 0, "Windows", 0, "Windows".length())
                    && Files.isDirectory(directory);
        } catch (UnsupportedOperationException unsupported) {
            String os = System.getProperty("os.name", "");
            return os.regionMatches(true, 0, "Windows", 0, "Windows".length())
                    && Files.isDirectory(directory);
        } catch (IOException actualFailure) {
            return false;
        }
    }
}
