/*
 * Runs a standalone main-method check of CanonicalConfigStorage's publish, select and delete
 * behavior inside a fresh temporary directory. Each scenario builds paths for its own id under the
 * shared root and seeds files, either directly through AnimationDocumentCodec.writeAtomic or
 * through an earlier publish. It then runs one storage operation and asserts the resulting file
 * bytes and Selection through check, which stops the run at the first false condition. Several
 * scenarios pass publishJson a callback, given a path and store, that reports failure, to exercise
 * rollback and the case where the old store stays authoritative. Order matters:
 * deleteDoesNotReappearAfterRestart reuses the "shared_id" files left behind by
 * importedThenRegularSaveDoesNotReloadStale.
 */
package com.draritix.objanim.common.animation;

import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

public final class CanonicalConfigStorageSelfTest {
    private CanonicalConfigStorageSelfTest() {}

    /**
     * The scenarios run in a fixed sequence because two of them share the "shared_id" paths; the
     * rest use distinct ids so they start from an empty state. The finally block removes the
     * temporary tree whether the checks pass or throw.
     */
    public static void main(String[] args) throws Exception {
        Path root = Files.createTempDirectory("objanim-canonical-storage-");
        try {
            importedThenRegularSaveDoesNotReloadStale(root);
            markerFailureRollsBackFirstPublish(root);
            markerFailureRollsBackMarkerlessSameStorePublish(root);
            markerFailureRollsBackCrossStorePublish(root);
            markerFailureAfterRemovingOldMarkerRollsBack(root);
            markerFailurePublishesWhenSameStoreRemainsAuthoritative(root);
            deleteDoesNotReappearAfterRestart(root);
            markerOnlyDeleteIsAnAuthoritativePublication(root);
            cleanupFailureIsTombstonedAndReported(root);
            System.out.println("CanonicalConfigStorageSelfTest passed");
        } finally {
            // Sorting the walked paths in reverse order puts every child before its parent
            // directory, so each directory is already empty when deleteIfExists reaches it.
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    /**
     * Starts from nothing stored and fails the callback; the publish must then leave no models,
     * imported or marker file, and select must again report a valid, undeclared, empty selection.
     */
    private static void markerFailureRollsBackFirstPublish(Path root) throws Exception {
        CanonicalConfigStorage.Paths paths = CanonicalConfigStorage.paths(root, "entities", "marker_failure_first_publish");
        // Precondition: the fixture id is unused, so an empty selection here proves the later
        // checks measure only this publish.
        check(CanonicalConfigStorage.select(paths).store() == null, "first-publish fixture was not empty");

        CanonicalConfigStorage.PublishResult failed = CanonicalConfigStorage.publishJson(
                paths, CanonicalConfigStorage.Store.MODELS, "{\"revision\":\"new\"}",
                (path, store) -> SaveResult.failure("fixture marker write denied", path, new IOException("denied")));
        check(!failed.result().success(), "markerless first publish was falsely committed");
        check(!Files.exists(paths.models()), "failed first publish did not restore the target's exact absence");
        check(!Files.exists(paths.imported()) && !Files.exists(paths.marker()),
                "failed first publish left storage artifacts");
        CanonicalConfigStorage.Selection selected = CanonicalConfigStorage.select(paths);
        check(selected.valid() && selected.store() == null
                && selected.path() == null && !selected.declared(),
                "failed first publish did not restore the empty selection");
    }

    /**
     * Starts with a models document and no marker, then fails the callback; the storage must
     * report failure and put back the old file byte for byte.
     */
    private static void markerFailureRollsBackMarkerlessSameStorePublish(Path root)
            throws Exception {
        CanonicalConfigStorage.Paths paths = CanonicalConfigStorage.paths(
                root, "entities", "marker_failure_legacy_same_store");
        // Leading spaces and a CRLF ending make the byte comparison below fail if rollback
        // rewrites or reformats the document instead of restoring its raw bytes.
        byte[] oldBytes = "  {\"revision\":\"legacy-old\"}\r\n"
                .getBytes(StandardCharsets.UTF_8);
        check(AnimationDocumentCodec.writeAtomic(paths.models(),
                        new String(oldBytes, StandardCharsets.UTF_8)).success(),
                "markerless same-store seed failed");
        CanonicalConfigStorage.Selection before = CanonicalConfigStorage.select(paths);
        // The store is found from the file alone, so declared is false; this confirms no marker
        // exists before the publish.
        check(before.valid() && before.store() == CanonicalConfigStorage.Store.MODELS
                        && !before.declared(),
                "same-store fixture unexpectedly had a canonical marker");

        CanonicalConfigStorage.PublishResult failed = CanonicalConfigStorage.publishJson(
                paths, CanonicalConfigStorage.Store.MODELS, "{\"revision\":\"new\"}",
                (path, store) -> SaveResult.failure("fixture marker write denied",
                        path, new IOException("denied")));
        check(!failed.result().success(), "markerless same-store replacement was falsely committed");
        check(Arrays.equals(oldBytes, Files.readAllBytes(paths.models())),
                "markerless same-store failure did not restore exact old target bytes");
        check(!Files.exists(paths.marker()), "markerless same-store failure left a marker mutation");
        CanonicalConfigStorage.Selection selected = CanonicalConfigStorage.select(paths);
        check(selected.valid() && selected.store() == CanonicalConfigStorage.Store.MODELS
                        && !selected.declared(),
                "markerless same-store failure changed the old selection");
    }

    /**
     * Seeds both stores without a marker, with imported as the selected document and models as the
     * inactive one, then publishes to MODELS with a failing callback. The models bytes must be
     * restored, no marker may appear, and select must still return IMPORTED with its old text.
     */
    private static void markerFailureRollsBackCrossStorePublish(Path root) throws Exception {
        CanonicalConfigStorage.Paths paths = CanonicalConfigStorage.paths(
                root, "entities", "marker_failure_cross_store");
        String selectedOld = "{\"revision\":\"selected-old\"}";
        byte[] inactiveOld = "  {\"revision\":\"inactive-old\"}\r\n"
                .getBytes(StandardCharsets.UTF_8);
        check(AnimationDocumentCodec.writeAtomic(paths.imported(), selectedOld).success(),
                "selected cross-store seed failed");
        check(AnimationDocumentCodec.writeAtomic(paths.models(),
                        new String(inactiveOld, StandardCharsets.UTF_8)).success(),
                "inactive cross-store seed failed");

        CanonicalConfigStorage.PublishResult failed = CanonicalConfigStorage.publishJson(
                paths, CanonicalConfigStorage.Store.MODELS, "{\"revision\":\"new\"}",
                (path, store) -> SaveResult.failure("fixture marker write denied",
                        path, new IOException("denied")));
        check(!failed.result().success(), "cross-store marker failure was falsely published");
        check(Arrays.equals(inactiveOld, Files.readAllBytes(paths.models())),
                "cross-store marker failure did not restore exact previous target bytes");
        check(!Files.exists(paths.marker()), "cross-store marker failure left a marker mutation");
        CanonicalConfigStorage.Selection selected = CanonicalConfigStorage.select(paths);
        check(selected.valid() && selected.store() == CanonicalConfigStorage.Store.IMPORTED,
                "cross-store marker failure no longer selects the old document");
        check(selectedOld.equals(Files.readString(selected.path())),
                "cross-store marker failure changed the selected old document");
    }

    /**
     * A successful publish first creates a marker; the callback then deletes that marker and
     * reports failure. Rollback must restore both the old document text and the exact old marker
     * bytes, so the selection is declared again.
     */
    private static void markerFailureAfterRemovingOldMarkerRollsBack(Path root) throws Exception {
        CanonicalConfigStorage.Paths paths = CanonicalConfigStorage.paths(
                root, "entities", "marker_failure_removed_old_marker");
        String oldDocument = "{\"revision\":\"old\"}";
        check(CanonicalConfigStorage.publishJson(paths, CanonicalConfigStorage.Store.MODELS,
                oldDocument).result().success(), "removed-marker seed failed");
        // The marker bytes are captured before the failing publish so they can be compared exactly
        // after rollback.
        byte[] oldMarker = Files.readAllBytes(paths.marker());

        CanonicalConfigStorage.PublishResult failed = CanonicalConfigStorage.publishJson(
                paths, CanonicalConfigStorage.Store.MODELS, "{\"revision\":\"new\"}",
                (path, store) -> {
                    try {
                        Files.delete(path);
                    } catch (Exception exception) {
                        return SaveResult.failure("fixture could not remove marker",
                                path, exception);
                    }
                    return SaveResult.failure("fixture marker vanished", path,
                            new IOException("vanished"));
                });
        check(!failed.result().success(),
                "same-store publish without a surviving marker was falsely committed");
        check(oldDocument.equals(Files.readString(paths.models())),
                "removed-marker failure did not restore the old document");
        check(Arrays.equals(oldMarker, Files.readAllBytes(paths.marker())),
                "removed-marker failure did not restore the old marker bytes");
        CanonicalConfigStorage.Selection selected = CanonicalConfigStorage.select(paths);
        check(selected.valid() && selected.declared()
                        && selected.store() == CanonicalConfigStorage.Store.MODELS,
                "removed-marker rollback did not restore authoritative selection");
    }

    /**
     * Unlike the markerless cases, a marker declaring MODELS already exists and is not removed by
     * the failing callback, so the publish must report success and leave the replacement text in
     * the models file.
     */
    private static void markerFailurePublishesWhenSameStoreRemainsAuthoritative(Path root)
            throws Exception {
        CanonicalConfigStorage.Paths paths = CanonicalConfigStorage.paths(
                root, "entities", "marker_failure_same_store");
        check(CanonicalConfigStorage.publishJson(paths, CanonicalConfigStorage.Store.MODELS,
                "{\"revision\":\"old\"}").result().success(), "same-store seed failed");
        String replacement = "{\"revision\":\"new\"}";

        CanonicalConfigStorage.PublishResult published = CanonicalConfigStorage.publishJson(
                paths, CanonicalConfigStorage.Store.MODELS, replacement,
                (path, store) -> SaveResult.failure("fixture marker refresh denied",
                        path, new IOException("denied")));
        check(published.result().success(),
                "same-store replacement remained authoritative but was reported as failed");
        CanonicalConfigStorage.Selection selected = CanonicalConfigStorage.select(paths);
        check(selected.valid() && selected.store() == CanonicalConfigStorage.Store.MODELS,
                "same-store marker failure did not retain the authoritative selection");
        check(replacement.equals(Files.readString(selected.path())),
                "same-store success did not publish replacement bytes");
    }

    /**
     * Seeds a stale imported document, publishes a different config to MODELS, and expects the
     * inactive imported file to be removed. It then recreates the stale file to mimic a leftover
     * at restart; the marker must still make MODELS win.
     */
    private static void importedThenRegularSaveDoesNotReloadStale(Path root) throws Exception {
        CanonicalConfigStorage.Paths paths = CanonicalConfigStorage.paths(root, "entities", "shared_id");
        UnifiedModelConfig stale = config("shared_id", true, "objanim:textures/stale.png");
        check(AnimationDocumentCodec.writeAtomic(paths.imported(), stale).success(), "stale seed failed");

        UnifiedModelConfig canonical = config("shared_id", false, "objanim:textures/canonical.png");
        CanonicalConfigStorage.PublishResult published = CanonicalConfigStorage.publish(
                paths, CanonicalConfigStorage.Store.MODELS, canonical);
        check(published.result().success(), published.result().message());
        check(!Files.exists(paths.imported()), "successful save retained inactive imported config");

        check(AnimationDocumentCodec.writeAtomic(paths.imported(), stale).success(), "stale recreation failed");
        CanonicalConfigStorage.Selection restarted = CanonicalConfigStorage.select(paths);
        check(restarted.valid() && restarted.store() == CanonicalConfigStorage.Store.MODELS,
                "restart selected stale imported document over canonical marker");
        // Loading the selected file and comparing its texture path proves the canonical content is
        // returned, not just the MODELS store.
        LoadResult<UnifiedModelConfig> loaded = AnimationDocumentCodec.fromJson(Files.readString(restarted.path()));
        check(loaded.success() && "objanim:textures/canonical.png".equals(loaded.value().getTexturePath()),
                "canonical content was not restored after restart");
    }

    /**
     * Relies on the previous scenario, which left both a models and an imported file for
     * "shared_id", so removed() is true. After a stale imported file is written again, select must
     * report deleted with a null path instead of reviving it.
     */
    private static void deleteDoesNotReappearAfterRestart(Path root) throws Exception {
        CanonicalConfigStorage.Paths paths = CanonicalConfigStorage.paths(root, "entities", "shared_id");
        CanonicalConfigStorage.DeleteResult deleted = CanonicalConfigStorage.delete(paths);
        check(deleted.success() && deleted.removed(), "both physical documents were not deleted");

        UnifiedModelConfig stale = config("shared_id", true, "objanim:textures/stale.png");
        check(AnimationDocumentCodec.writeAtomic(paths.imported(), stale).success(), "stale restore seed failed");
        CanonicalConfigStorage.Selection restarted = CanonicalConfigStorage.select(paths);
        check(restarted.valid() && restarted.deleted() && restarted.path() == null,
                "deleted config reappeared from a stale imported file after restart");
    }

    /**
     * Only a marker exists, so delete removes no document (removed() false) yet still counts as a
     * success because it publishes a tombstone.
     */
    private static void markerOnlyDeleteIsAnAuthoritativePublication(Path root) throws Exception {
        CanonicalConfigStorage.Paths paths = CanonicalConfigStorage.paths(root, "entities", "marker_only");
        check(CanonicalConfigStorage.writeMarker(paths.marker(), CanonicalConfigStorage.Store.MODELS).success(),
                "marker-only seed failed");
        check(!Files.exists(paths.models()) && !Files.exists(paths.imported()),
                "marker-only fixture unexpectedly contains a document");
        CanonicalConfigStorage.DeleteResult deleted = CanonicalConfigStorage.delete(paths);
        check(deleted.success() && deleted.tombstonePublished() && !deleted.removed(),
                "marker-only deletion was not reported as a logical publication");
        check(CanonicalConfigStorage.select(paths).deleted(),
                "same-process read did not observe marker-only deletion");
        // A models file written after the delete mimics a leftover found at restart; select must
        // keep reporting deleted and ignore it.
        check(AnimationDocumentCodec.writeAtomic(paths.models(),
                config("marker_only", false, "objanim:textures/stale.png")).success(),
                "marker-only stale restart seed failed");
        CanonicalConfigStorage.Selection restarted = CanonicalConfigStorage.select(paths);
        check(restarted.valid() && restarted.deleted() && restarted.path() == null,
                "marker-only deletion reappeared after restart");
    }

    /**
     * Makes the imported path a non-empty directory so that removing it fails. Publish must still
     * succeed, reporting a cleanupFailure, and select must choose MODELS. Delete must then report
     * failure while still having removed the models file, list the imported path as failed, and
     * leave select reporting deleted.
     */
    private static void cleanupFailureIsTombstonedAndReported(Path root) throws Exception {
        CanonicalConfigStorage.Paths paths = CanonicalConfigStorage.paths(root, "players", "partial_id");
        // A directory with a child at the imported path cannot be removed as a single file, which
        // forces the cleanup failure this scenario needs.
        Files.createDirectories(paths.imported());
        Files.writeString(paths.imported().resolve("undeletable-child"), "fixture");
        UnifiedModelConfig canonical = config("partial_id", false, "objanim:textures/player.png");
        CanonicalConfigStorage.PublishResult published = CanonicalConfigStorage.publish(
                paths, CanonicalConfigStorage.Store.MODELS, canonical);
        check(published.result().success() && published.cleanupFailure() != null,
                "marker-backed save did not surface inactive cleanup failure");
        check(CanonicalConfigStorage.select(paths).store() == CanonicalConfigStorage.Store.MODELS,
                "cleanup failure allowed inactive storage to win");

        CanonicalConfigStorage.DeleteResult deleted = CanonicalConfigStorage.delete(paths);
        check(!deleted.success() && deleted.removed() && deleted.failedPaths().contains(paths.imported()),
                "partial delete was falsely reported as complete");
        check(CanonicalConfigStorage.select(paths).deleted(),
                "partial delete did not retain a fail-closed tombstone");
    }

    /**
     * Builds a minimal version-2 entity config; the model path comes from the id, so "shared_id"
     * gives "objanim:models/entity/shared_id.obj", while the texture varies so that tests can tell
     * the documents apart.
     */
    private static UnifiedModelConfig config(String id, boolean imported, String texture) {
        UnifiedModelConfig config = new UnifiedModelConfig();
        config.setVersion(2);
        config.setModelId(id);
        config.setModelType(UnifiedModelConfig.ModelType.ENTITY);
        config.setImportedModel(imported);
        config.setModelPath("objanim:models/entity/" + id + ".obj");
        config.setTexturePath(texture);
        return config;
    }

    /**
     * Throws AssertionError directly instead of using the assert keyword, so the checks run even
     * when the JVM has assertions disabled.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
