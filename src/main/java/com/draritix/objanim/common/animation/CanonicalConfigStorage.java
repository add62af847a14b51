/*
 * Maps a category and model id to two payload files and a hidden marker file, and keeps exactly
 * one of them authoritative. select reads the marker first and falls back to whichever payload
 * exists, without touching disk. Publishing snapshots the target payload and the marker, writes
 * the payload, then the marker, and restores both snapshots if the marker write fails. On success
 * the other store's payload is deleted. Deletion writes a DELETED marker before removing payloads,
 * so a later select reports the item as deleted even if cleanup stops partway.
 */
package com.draritix.objanim.common.animation;

import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Authoritative byte location for one category/modelId document. */
public final class CanonicalConfigStorage {
    /**
     * Names the source a marker can declare; the lower-case name is what writeMarker stores and
     * select parses back.
     */
    public enum Store {
        MODELS,
        IMPORTED,
        /** Explicit deletion/tombstone state. It is valid even when all files are absent. */
        DELETED
    }

    /**
     * Holds already normalized absolute paths; forStore yields null for DELETED because a
     * tombstone has no payload file.
     */
    public record Paths(Path models, Path imported, Path marker) {
        public Path forStore(Store store) {
            return switch (store) {
                case MODELS -> models;
                case IMPORTED -> imported;
                case DELETED -> null;
            };
        }

        /**
         * Any store other than IMPORTED maps to the imported file, so DELETED also yields the
         * imported path.
         */
        public Path counterpart(Store store) {
            return store == Store.IMPORTED ? models : imported;
        }
    }

    /** Result of pure selection. It never creates missing directories or files. */
    public record Selection(Store store, Path path, boolean declared, String error) {
        public boolean deleted() {
            return store == Store.DELETED;
        }

        public boolean valid() {
            return error == null;
        }
    }

    public record PublishResult(SaveResult result, Path inactivePath, IOException cleanupFailure) {
    }

    /**
     * Copies the byte array on construction, so a snapshot kept for rollback is not changed
     * through the caller's array.
     */
    private record FileSnapshot(boolean present, byte[] bytes) {
        private FileSnapshot {
            bytes = bytes == null ? null : bytes.clone();
        }
    }

    @FunctionalInterface
    private interface DocumentWriter {
        SaveResult write(Path target);
    }

    @FunctionalInterface
    interface MarkerWriter {
        SaveResult write(Path marker, Store store);
    }

    public record DeleteResult(boolean success, boolean tombstonePublished, boolean removed,
            List<Path> removedPaths, List<Path> failedPaths, String message, Throwable cause) {
        /**
         * A null list becomes empty and both lists are copied as unmodifiable, so callers can pass
         * mutable working lists.
         */
        public DeleteResult {
            removedPaths = List.copyOf(removedPaths == null ? List.of() : removedPaths);
            failedPaths = List.copyOf(failedPaths == null ? List.of() : failedPaths);
        }
    }

    private CanonicalConfigStorage() {
    }

    /**
     * For root /r, category props and id lamp this gives /r/models/props/lamp.json,
     * /r/imported/props/lamp.json and /r/models/props/.lamp.storage. Blank arguments are rejected,
     * and an id such as ../x that normalizes outside the root throws.
     */
    public static Paths paths(Path objanimRoot, String category, String safeModelId) {
        if (objanimRoot == null || category == null || category.isBlank()
                || safeModelId == null || safeModelId.isBlank())
            throw new IllegalArgumentException("config root, category and safe model id are required");
        Path root = objanimRoot.toAbsolutePath().normalize();
        Path models = root.resolve("models").resolve(category)
                .resolve(safeModelId + ".json").normalize();
        Path imported = root.resolve("imported").resolve(category)
                .resolve(safeModelId + ".json").normalize();
        Path marker = root.resolve("models").resolve(category)
                .resolve("." + safeModelId + ".storage").normalize();
        requireInside(root, models);
        requireInside(root, imported);
        requireInside(root, marker);
        return new Paths(models, imported, marker);
    }

    /**
     * Resolves the unique source state without mutating the filesystem. {@code imported} is used only
     * when no marker declares the current source. A malformed marker is reported, never ignored.
     */
    public static Selection select(Paths paths) {
        if (paths == null)
            return new Selection(null, null, false, "storage paths are null");
        // A present marker always wins over payload presence, even when it names a store whose
        // file is missing.
        if (Files.exists(paths.marker())) {
            try {
                JsonObject document = JsonParser.parseString(Files.readString(paths.marker())).getAsJsonObject();
                if (!document.has("store"))
                    return new Selection(null, null, true, "canonical storage marker has no store");
                // Matching is case-insensitive, so deleted selects DELETED with a null path. An
                // unknown name throws IllegalArgumentException, which the catch turns into an
                // invalid selection.
                Store store = Store.valueOf(document.get("store").getAsString().trim().toUpperCase());
                return new Selection(store, paths.forStore(store), true, null);
            } catch (IOException | RuntimeException exception) {
                return new Selection(null, null, true,
                        "invalid canonical storage marker: " + exception.getMessage());
            }
        }
        // Without a marker, imported outranks models when both files exist.
        if (Files.exists(paths.imported()))
            return new Selection(Store.IMPORTED, paths.imported(), false, null);
        if (Files.exists(paths.models()))
            return new Selection(Store.MODELS, paths.models(), false, null);
        // Nothing on disk yields a valid selection with a null store, which callers can treat as
        // not found.
        return new Selection(null, null, false, null);
    }

    public static PublishResult publish(Paths paths, Store target, UnifiedModelConfig document) {
        if (paths == null || document == null || target == null || target == Store.DELETED)
            return new PublishResult(SaveResult.failure("invalid canonical config publish", null, null), null, null);
        return publishTransaction(paths, target,
                destination -> AnimationDocumentCodec.writeAtomic(destination, document),
                CanonicalConfigStorage::writeMarker);
    }

    public static PublishResult publishJson(Paths paths, Store target, String json) {
        if (paths == null || json == null || target == null || target == Store.DELETED)
            return new PublishResult(SaveResult.failure("invalid canonical JSON publish", null, null), null, null);
        return publishJson(paths, target, json, CanonicalConfigStorage::writeMarker);
    }

    /**
     * Lets a caller supply the marker writer; otherwise it runs the same transaction as the public
     * overload.
     */
    static PublishResult publishJson(Paths paths, Store target, String json, MarkerWriter markerWriter) {
        if (paths == null || json == null || target == null || target == Store.DELETED || markerWriter == null)
            return new PublishResult(SaveResult.failure("invalid canonical JSON publish", null, null), null, null);
        return publishTransaction(paths, target,
                destination -> AnimationDocumentCodec.writeAtomic(destination, json),
                markerWriter);
    }

    private static PublishResult publishTransaction(Paths paths, Store target, DocumentWriter documentWriter,
            MarkerWriter markerWriter) {
        Path destination = paths.forStore(target);
        Path inactive = paths.counterpart(target);
        // Refuses to publish over a marker that cannot be parsed, so a malformed declaration is
        // never silently overwritten.
        Selection beforeSelection = select(paths);
        if (!beforeSelection.valid())
            return new PublishResult(SaveResult.failure(
                    "cannot publish over invalid canonical storage: " + beforeSelection.error(),
                    paths.marker(), null), inactive, null);
        FileSnapshot beforeDocument;
        FileSnapshot beforeMarker;
        try {
            // Both snapshots are taken before any write, because they are the only record rollback
            // can restore. A directory in either place aborts here before anything changes.
            beforeDocument = snapshot(destination);
            beforeMarker = snapshot(paths.marker());
        } catch (IOException exception) {
            return new PublishResult(SaveResult.failure(
                    "failed to stage canonical config transaction: " + exception.getMessage(),
                    destination, exception), inactive, null);
        }
        SaveResult document = documentWriter.write(destination);
        if (!document.success())
            return new PublishResult(document, inactive, null);
        // The marker is written only after the payload succeeds, so a declared store never points
        // at a half-written document.
        SaveResult marker = markerWriter.write(paths.marker(), target);
        if (!marker.success()) {
            Selection afterSelection = select(paths);
            // If the marker declared this same target both before and after the failed write, the
            // new payload is already the selected source. The publish is then completed rather
            // than rolled back.
            if (beforeSelection.declared()
                    && beforeSelection.store() == target
                    && destination.equals(beforeSelection.path())
                    && afterSelection.valid()
                    && afterSelection.declared()
                    && afterSelection.store() == target
                    && destination.equals(afterSelection.path()))
                return completePublish(paths, target);
            // Restores the payload and marker to their pre-publish bytes, or removes them if they
            // were absent.
            IOException rollbackFailure = rollback(destination, beforeDocument, paths.marker(), beforeMarker);
            Throwable cause = marker.cause();
            // A rollback failure becomes the main cause, with the marker write's cause attached as
            // suppressed, since the disk may now be inconsistent.
            if (rollbackFailure != null) {
                if (cause != null)
                    rollbackFailure.addSuppressed(cause);
                cause = rollbackFailure;
            }
            String suffix = rollbackFailure == null
                    ? "; document was rolled back"
                    : "; rollback also failed: " + rollbackFailure.getMessage();
            return new PublishResult(SaveResult.failure(
                    "canonical marker failed: " + marker.message() + suffix,
                    paths.marker(), cause), inactive, null);
        }
        return completePublish(paths, target);
    }

    /**
     * Removes the other store's payload so select without a marker cannot later prefer a stale
     * copy. A delete failure is reported as cleanupFailure while the result stays a success.
     */
    private static PublishResult completePublish(Paths paths, Store target) {
        Path inactive = paths.counterpart(target);
        IOException cleanup = null;
        try {
            Files.deleteIfExists(inactive);
        } catch (IOException exception) {
            cleanup = exception;
        }
        return new PublishResult(SaveResult.success(paths.forStore(target)), inactive, cleanup);
    }

    /**
     * A missing file is recorded as absent. Anything present but not a regular file throws,
     * because it could not be restored byte for byte.
     */
    private static FileSnapshot snapshot(Path path) throws IOException {
        if (!Files.exists(path))
            return new FileSnapshot(false, null);
        if (!Files.isRegularFile(path))
            throw new IOException("transaction path is not a regular file: " + path);
        return new FileSnapshot(true, Files.readAllBytes(path));
    }

    /**
     * Both paths are restored even when the first fails. The first error is returned with the
     * second suppressed inside it.
     */
    private static IOException rollback(Path document, FileSnapshot beforeDocument,
            Path marker, FileSnapshot beforeMarker) {
        IOException first = restore(document, beforeDocument);
        IOException second = restore(marker, beforeMarker);
        if (first == null)
            return second;
        if (second != null)
            first.addSuppressed(second);
        return first;
    }

    /**
     * Checks for a match first, so an untouched file is not rewritten. It checks again afterwards,
     * so a write or delete that reported success but left different content still fails.
     */
    private static IOException restore(Path path, FileSnapshot snapshot) {
        try {
            if (matches(path, snapshot))
                return null;
            if (!snapshot.present())
                Files.deleteIfExists(path);
            else
                writeBytesAtomic(path, snapshot.bytes());
            if (!matches(path, snapshot))
                throw new IOException("rollback verification failed for " + path);
            return null;
        } catch (IOException | RuntimeException exception) {
            return exception instanceof IOException io
                    ? io : new IOException("rollback failed for " + path, exception);
        }
    }

    /**
     * An absent snapshot matches only a missing path. A present one needs a regular file with
     * identical bytes.
     */
    private static boolean matches(Path path, FileSnapshot snapshot) throws IOException {
        if (!snapshot.present())
            return !Files.exists(path);
        return Files.isRegularFile(path)
                && Arrays.equals(snapshot.bytes(), Files.readAllBytes(path));
    }

    /**
     * The temporary file sits in the destination's own directory so the move can be atomic. It is
     * forced to storage before the rename replaces the destination.
     */
    private static void writeBytesAtomic(Path destination, byte[] bytes) throws IOException {
        Path temporary = null;
        try {
            Path normalized = destination.toAbsolutePath().normalize();
            Path parent = normalized.getParent();
            if (parent == null)
                throw new IOException("target has no parent: " + destination);
            Files.createDirectories(parent);
            // A random UUID suffix together with CREATE_NEW prevents reusing or clobbering a
            // leftover temporary file.
            temporary = parent.resolve(destination.getFileName() + ".rollback-" + UUID.randomUUID());
            try (FileChannel channel = FileChannel.open(temporary,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining())
                    channel.write(buffer);
                channel.force(true);
            }
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists, so this delete only
            // acts when a step before the move threw.
            if (temporary != null)
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // Temporary cleanup is best effort.
                }
        }
    }

    /**
     * Publishes a tombstone first, then removes payload copies. If payload cleanup fails, the
     * operation still fails: the tombstone keeps the item safely deleted and the cleanup can be retried.
     */
    public static DeleteResult delete(Paths paths) {
        if (paths == null)
            return new DeleteResult(false, false, false, List.of(), List.of(), "storage paths are null", null);
        // With none of the three files present there is nothing to tombstone; this reports success
        // without writing a marker.
        boolean existed = Files.exists(paths.models()) || Files.exists(paths.imported())
                || Files.exists(paths.marker());
        if (!existed)
            return new DeleteResult(true, false, false, List.of(), List.of(), "not found", null);
        // The tombstone is written before any payload is removed. A crash in between still leaves
        // select reporting DELETED, not an older store.
        SaveResult marker = writeMarker(paths.marker(), Store.DELETED);
        if (!marker.success())
            return new DeleteResult(false, false, false, List.of(), List.of(paths.marker()),
                    "failed to publish deletion tombstone: " + marker.message(), marker.cause());
        List<Path> removed = new ArrayList<>();
        List<Path> failed = new ArrayList<>();
        Throwable firstFailure = null;
        // Both payloads are attempted even after a failure, and only files that actually existed
        // are counted as removed.
        for (Path candidate : List.of(paths.models(), paths.imported())) {
            try {
                if (Files.deleteIfExists(candidate))
                    removed.add(candidate);
            } catch (IOException | RuntimeException exception) {
                failed.add(candidate);
                if (firstFailure == null)
                    firstFailure = exception;
            }
        }
        // The tombstone is already in place here, so the item reads as deleted; only the listed
        // payload files remain to retry.
        if (!failed.isEmpty())
            return new DeleteResult(false, true, !removed.isEmpty(), removed, failed,
                    "canonical config is tombstoned, but cleanup failed for " + failed, firstFailure);
        return new DeleteResult(true, true, !removed.isEmpty(), removed, List.of(), "deleted", null);
    }

    /**
     * For MODELS this writes {"version":1,"store":"models"} through the codec's atomic writer.
     */
    public static SaveResult writeMarker(Path marker, Store store) {
        JsonObject document = new JsonObject();
        document.addProperty("version", 1);
        document.addProperty("store", store.name().toLowerCase());
        return AnimationDocumentCodec.writeAtomic(marker, document.toString());
    }

    /**
     * Path.startsWith compares whole name elements, so a sibling such as /r2 does not count as
     * inside /r.
     */
    private static void requireInside(Path root, Path candidate) {
        if (!candidate.toAbsolutePath().normalize().startsWith(root))
            throw new IllegalArgumentException("config storage path escapes root");
    }
}
