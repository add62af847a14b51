/*
 * Plays OGG files from a config subdirectory through OpenAL, with file reading and STBVorbis
 * decoding on one background worker and every OpenAL call on a bound sound executor. A play
 * request either takes a fast path when the file was validated in the last second, or joins a
 * per-file decode batch that the worker checks, decodes and hands to the sound thread. The sound
 * thread uploads PCM into an LRU buffer cache and starts one source per request. A generation
 * counter, advanced by bind, disable, cache clear and shutdown, makes queued work from an older
 * context do nothing.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.sound.CustomSoundPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.minecraft.client.sounds.SoundEngineExecutor;
import net.neoforged.fml.loading.FMLPaths;

import org.lwjgl.openal.AL10;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Runtime-only OGG playback state.
 *
 * <p>Every OpenAL mutation is submitted to Minecraft's dedicated sound executor; only file I/O,
 * STBVorbis CPU decoding, and map lookups run on worker threads.</p>
 */
public final class CustomSoundManager {
    private static final Logger LOGGER = Logger.getLogger("OBJAnim-SoundManager");

    // CONTEXT_LOCK orders binding, generation advancement, submission, and shutdown completely.
    private static final Object CONTEXT_LOCK = new Object();
    // STATE_LOCK protects OpenAL maps and buffer accounting. Decode I/O runs outside it.
    private static final Object STATE_LOCK = new Object();
    /**
     * A published entry validated within this window lets playFromConfigPath skip the worker's
     * size and modification-time check. Older entries go through decodeAndDispatch, which stats
     * the file again and refreshes the stamp.
     */
    private static final long SIGNATURE_RECHECK_NANOS =
            TimeUnit.SECONDS.toNanos(1L);
    /**
     * Longest time the decode worker waits for the sound executor to run an upload or play task.
     * After it, the worker moves on while the submitted task may still run later.
     */
    private static final long SOUND_HANDOFF_TIMEOUT_MILLIS = 5_000L;
    /**
     * An AudioContext whose generation differs from this value is stale. Its queued tasks return
     * early in submitSoundLocked, and its decode batches are discarded or drain empty.
     */
    private static final AtomicLong CONTEXT_GENERATION = new AtomicLong();
    /**
     * Allows at most one queued cleanup task. Every generation change resets it, because the
     * queued task of the old generation is skipped and never reaches its own finally.
     */
    private static final AtomicBoolean CLEANUP_QUEUED = new AtomicBoolean();
    /**
     * Same one-task-at-a-time flag for mixer updates, handed between updateMinecraftMix and
     * drainMinecraftMixOnSoundThread.
     */
    private static final AtomicBoolean MIX_UPDATE_QUEUED = new AtomicBoolean();

    /**
     * Null while unbound, disabled or after shutdown. isCurrent and submitSound compare it by
     * identity with the executor a context captured.
     */
    private static volatile SoundEngineExecutor soundExecutor;
    /**
     * Multiplied into a request's gain when the request is made, so a change affects later plays
     * only, not sources already playing.
     */
    private static volatile float masterVolume = 1.0f;
    /**
     * Latest mixer snapshot. Any thread may write it; the sound thread reads it when applying the
     * mix and when starting a new source.
     */
    private static volatile float desiredMinecraftCategoryGain = 1.0f;
    private static volatile boolean desiredMinecraftPaused;
    /**
     * Set once by shutdown and never cleared. currentContext, isCurrent and submitSound all refuse
     * work once it is true.
     */
    private static volatile boolean shuttingDown;

    // OpenAL object ownership/state is mutated only by the dedicated sound executor.
    // LRU: key = OGG filename, value = cached source-independent OpenAL buffer.
    private static final LinkedHashMap<String, CachedBuffer> BUFFER_CACHE =
            new LinkedHashMap<>(16, 0.75f, true);
    // OpenAL source -> referenced buffer. Source IDs are only touched on the sound executor.
    private static final Map<Integer, ActiveSource> ACTIVE_SOURCES = new HashMap<>();
    /**
     * Buffers removed from the cache while sources still play them. An identity set fits because
     * CachedBuffer has no equals. Members are deleted when their last reference is released, or
     * all at once by clearOnSoundThread.
     */
    private static final Set<CachedBuffer> RETIRED_BUFFERS =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Bytes and count of buffers not yet deleted, retired ones included.
     * makeRoomForBufferOnSoundThread feeds both to the admission plan.
     */
    private static long totalBufferBytes;
    private static int openBufferCount;

    // Worker-only coalescing and publication snapshots. Losing a revision enqueues a fresh decode.
    private static final ConcurrentHashMap<DecodeKey, DecodeBatch> IN_FLIGHT =
            new ConcurrentHashMap<>();
    /**
     * Lets a play bypass the worker. An entry is written only after its buffer is confirmed in the
     * cache, and is removed when that buffer leaves it. A hit is still verified against the cache
     * by playCachedOrRequeueOnSoundThread.
     */
    private static final ConcurrentHashMap<String, PublishedBuffer>
            PUBLISHED_BUFFERS = new ConcurrentHashMap<>();
    /**
     * One worker with a bounded queue and AbortPolicy. Once MAX_PENDING_DECODE_BATCHES batches
     * wait, execute throws and enqueueDecode drops the new batch instead of blocking the caller.
     */
    private static final ThreadPoolExecutor DECODE_EXECUTOR =
            new ThreadPoolExecutor(
                    1, 1, 0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(CustomSoundPolicy.MAX_PENDING_DECODE_BATCHES),
                    new DecodeThreadFactory(),
                    new ThreadPoolExecutor.AbortPolicy());

    private CustomSoundManager() {}

    // ---- Path management ----

    private static Path getCustomSoundDir() {
        // Resolved again on every call, never cached.
        return FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("customsound");
    }

    // ---- Config ----

    public static void load() throws Exception {
        // Nothing is read; loading only makes sure the directory exists.
        ensureCustomSoundDir();
    }

    public static void save() throws Exception {
        // Nothing to persist.
    }

    // ---- Executor binding ----

    /** Binds the sound executor, invalidating any earlier asynchronous results. */
    public static void bindSoundExecutor(SoundEngineExecutor executor) {
        Objects.requireNonNull(executor, "executor");
        final long generation;
        synchronized (CONTEXT_LOCK) {
            // Advancing the generation under CONTEXT_LOCK makes every earlier context fail
            // isCurrent, so tasks queued for the previous executor become no-ops.
            generation = CONTEXT_GENERATION.incrementAndGet();
            soundExecutor = executor;
            // Both flags are reset because the tasks that would clear them belong to the old
            // generation and will be skipped.
            CLEANUP_QUEUED.set(false);
            MIX_UPDATE_QUEUED.set(false);
            PUBLISHED_BUFFERS.clear();
            synchronized (STATE_LOCK) {
                // IDs of the previous executor are dropped from bookkeeping only. Deleting them
                // would be an OpenAL call off the sound executor.
                forgetOpenAlIdsWithoutDelete();
            }
        }
        // Runs outside the lock. A dropped batch is sealed, so its worker task drains an empty
        // list and returns.
        discardDecodeBatchesOlderThan(generation);
    }

    /** Disables new work; open OpenAL IDs are forgotten without being deleted. */
    public static void disableSoundExecutor() {
        final long generation;
        synchronized (CONTEXT_LOCK) {
            generation = CONTEXT_GENERATION.incrementAndGet();
            // With no executor, currentContext returns null, so play, tick and mix updates do
            // nothing until the next bind.
            soundExecutor = null;
            CLEANUP_QUEUED.set(false);
            MIX_UPDATE_QUEUED.set(false);
            PUBLISHED_BUFFERS.clear();
            synchronized (STATE_LOCK) {
                forgetOpenAlIdsWithoutDelete();
            }
        }
        discardDecodeBatchesOlderThan(generation);
    }

    // ---- Tick ----

    /** Queues cleanup of finished sources on the sound executor, at most one at a time. */
    public static void tick() {
        final AudioContext context = currentContext();
        // The compareAndSet from false to true lets only one caller queue cleanup. Later callers
        // return until the task's finally clears the flag.
        if (context == null || !CLEANUP_QUEUED.compareAndSet(false, true)) return;
        final boolean submitted = submitSound(context, () -> {
            try {
                cleanupFinishedSourcesOnSoundThread();
            } finally {
                CLEANUP_QUEUED.set(false);
            }
        });
        // A refused submit never runs the task's finally, so the flag is cleared here and the next
        // tick can try again.
        if (!submitted) CLEANUP_QUEUED.set(false);
    }

    /** Sets the configured custom-sound volume (independent of Minecraft's slider). */
    public static void setMasterVolume(float volume) {
        // NaN or infinity means full volume. For example, 1.7 clamps to 1.0 and -0.2 clamps to
        // 0.0.
        masterVolume = Float.isFinite(volume) ? Math.max(0.0f, Math.min(1.0f, volume)) : 1.0f;
    }

    /**
     * Tracks Minecraft's public mixer. The caller publishes only the latest snapshot;
     * {@link #drainMinecraftMixOnSoundThread} applies it to OpenAL sources in execution order.
     */
    public static void updateMinecraftMix(float categoryGain, boolean paused) {
        // The raw gain is normalized by CustomSoundPolicy before comparison, so stored and
        // compared values are the same form the sound thread uses.
        final float mix = CustomSoundPolicy.minecraftCategoryGain(categoryGain);
        final boolean unchanged =
                Float.compare(desiredMinecraftCategoryGain, mix) == 0
                        && desiredMinecraftPaused == paused;
        desiredMinecraftCategoryGain = mix;
        desiredMinecraftPaused = paused;
        // Identical repeated snapshots, for example one per frame, cost no executor submission.
        if (unchanged) return;
        final AudioContext context = currentContext();
        // If a drain is already queued, it will read this snapshot when it runs, so no second task
        // is needed.
        if (context == null || !MIX_UPDATE_QUEUED.compareAndSet(false, true)) return;
        final boolean submitted = submitSound(context, () -> drainMinecraftMixOnSoundThread(context));
        if (!submitted) MIX_UPDATE_QUEUED.set(false);
    }

    /**
     * Applies snapshots until one stays stable. Example: the slider moves from 0.5 to 0.3 while
     * 0.5 is being applied. The flag is cleared, the comparison sees 0.3, the flag is reclaimed
     * and the loop applies 0.3. If another caller set the flag first and queued its own task, the
     * compareAndSet fails and that task finishes the job.
     */
    private static void drainMinecraftMixOnSoundThread(AudioContext context) {
        while (isCurrent(context)) {
            final float mix = desiredMinecraftCategoryGain;
            final boolean paused = desiredMinecraftPaused;
            applyMinecraftMixOnSoundThread(mix, paused);
            MIX_UPDATE_QUEUED.set(false);
            // Collapse every rapid intermediate slider/pause value: only the snapshot now current
            // is audible, without ever blocking the publishing thread to wait for the consumer.
            if (Float.compare(mix, desiredMinecraftCategoryGain) == 0
                    && paused == desiredMinecraftPaused) {
                return;
            }
            if (!MIX_UPDATE_QUEUED.compareAndSet(false, true)) return;
        }
        // Reached only when the context went stale. Clearing the flag lets a later context queue
        // again.
        MIX_UPDATE_QUEUED.set(false);
    }

    /**
     * Gain is computed from each source's stored base gain, not its current AL gain, so repeated
     * updates never compound.
     */
    private static void applyMinecraftMixOnSoundThread(float mix, boolean paused) {
        synchronized (STATE_LOCK) {
            for (Map.Entry<Integer, ActiveSource> entry : ACTIVE_SOURCES.entrySet()) {
                final int source = entry.getKey();
                final ActiveSource active = entry.getValue();
                AL10.alSourcef(source, AL10.AL_GAIN,
                        CustomSoundPolicy.effectiveGain(active.baseGain, mix));
                // The raw AL state is reduced to three cases. pauseDecision gets the desired pause
                // flag, whether this manager paused the source, and that state, and returns an
                // action plus the new flag.
                final int rawState = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
                final CustomSoundPolicy.SourceState state = rawState == AL10.AL_PLAYING
                        ? CustomSoundPolicy.SourceState.PLAYING
                        : rawState == AL10.AL_PAUSED
                        ? CustomSoundPolicy.SourceState.PAUSED
                        : CustomSoundPolicy.SourceState.OTHER;
                final CustomSoundPolicy.PauseDecision decision =
                        CustomSoundPolicy.pauseDecision(paused, active.pausedByManager, state);
                if (decision.action() == CustomSoundPolicy.PauseAction.PAUSE) {
                    AL10.alSourcePause(source);
                } else if (decision.action() == CustomSoundPolicy.PauseAction.RESUME) {
                    AL10.alSourcePlay(source);
                }
                // The stored flag is what the next mixer update passes back to pauseDecision.
                active.pausedByManager = decision.pausedByManagerAfter();
            }
        }
    }

    // ---- Playback ----

    public static void playFromConfigPath(String filename) {
        // Uses unit volume and unit pitch.
        playFromConfigPath(filename, 1.0f, 1.0f);
    }

    /** Enqueue only; OpenAL is touched solely by the bound sound executor. */
    public static void playFromConfigPath(String filename, float volume, float pitch) {
        // Unsafe names are ignored silently before any lookup or queueing.
        if (!isSafeSoundFilename(filename)) return;
        final AudioContext context = currentContext();
        if (context == null) return;
        // Volume clamps to 0..4, then scales by masterVolume. For example, volume 2.5 with master
        // 0.6 gives gain 1.5. A non-finite value becomes 1.
        final float requestedVolume = Float.isFinite(volume)
                ? Math.max(0.0f, Math.min(4.0f, volume))
                : 1.0f;
        final float gain = requestedVolume * masterVolume;
        // Pitch clamps to 0.05..4, so 0 becomes 0.05 and 9 becomes 4.
        final float clampedPitch = Float.isFinite(pitch)
                ? Math.max(0.05f, Math.min(4.0f, pitch))
                : 1.0f;
        final PlayRequest request = new PlayRequest(gain, clampedPitch);
        final PublishedBuffer published = PUBLISHED_BUFFERS.get(filename);
        final long now = System.nanoTime();
        // The fast path needs an entry from this generation stamped no more than one second ago
        // and not in the future. The file is not re-statted here, so a cached version may play for
        // up to that second after the file changes.
        if (published != null && published.generation == context.generation
                && now - published.validatedAtNanos >= 0L
                && now - published.validatedAtNanos <= SIGNATURE_RECHECK_NANOS
                && submitSound(context, () -> playCachedOrRequeueOnSoundThread(
                context, filename, published.signature, List.of(request)))) {
            return;
        }
        // A missing, stale or old entry, or a refused submit, all fall back to the worker.
        enqueueDecode(context, filename, request);
    }

    private static void enqueueDecode(AudioContext context, String filename, PlayRequest request) {
        if (!isCurrent(context) || !isSafeSoundFilename(filename)) return;
        final DecodeKey key = new DecodeKey(context.generation, filename);
        final AtomicReference<DecodeBatch> created = new AtomicReference<>();
        // compute runs atomically per key. A request joins the batch for this generation and file
        // if that batch is unsealed and under MAX_PLAYS_PER_BATCH; otherwise a fresh batch
        // replaces it in the map.
        IN_FLIGHT.compute(key, (ignored, current) -> {
            if (current != null && current.tryAdd(request)) return current;
            final DecodeBatch next = new DecodeBatch();
            // A fresh batch refuses only when MAX_PLAYS_PER_BATCH is zero or less. The map then
            // keeps its old value and nothing is scheduled.
            if (!next.tryAdd(request)) return current;
            created.set(next);
            return next;
        });
        // Only the caller that created a batch schedules it. Callers that joined an existing batch
        // return, since that batch's worker task carries their request.
        final DecodeBatch batch = created.get();
        if (batch == null) return;
        try {
            DECODE_EXECUTOR.execute(() -> decodeAndDispatch(context, key, batch));
        } catch (RejectedExecutionException rejected) {
            // The conditional remove leaves a newer batch for the key in place. drop seals this
            // one so no request joins a batch that no task will run.
            IN_FLIGHT.remove(key, batch);
            batch.drop();
            LOGGER.fine("[CustomSound] Decode queue full; dropped " + filename);
        }
    }

    private static void decodeAndDispatch(AudioContext context, DecodeKey key, DecodeBatch batch) {
        // Stays null until the batch is drained. The finally drops any batch that never reached
        // dispatch.
        List<PlayRequest> requests = null;
        try {
            if (!isCurrent(context)) return;
            final Path filePath = getSoundFilePath(key.filename);
            // NOFOLLOW_LINKS makes a symbolic link fail the regular-file test.
            if (filePath == null
                    || !Files.isRegularFile(filePath, LinkOption.NOFOLLOW_LINKS)) {
                LOGGER.warning("[CustomSound] File not found or not a regular file: " + key.filename);
                return;
            }
            // The size is checked against MAX_OGG_BYTES before anything is read.
            final long encodedBytes = Files.size(filePath);
            if (encodedBytes <= 0
                    || encodedBytes > CustomSoundPolicy.MAX_OGG_BYTES) {
                LOGGER.warning("[CustomSound] Invalid/oversized OGG: " + key.filename);
                return;
            }
            // Size plus modification time in milliseconds identifies one version of the file in
            // the cache and the publish map.
            final FileSignature signature = new FileSignature(
                    encodedBytes,
                    Files.getLastModifiedTime(
                            filePath,
                            LinkOption.NOFOLLOW_LINKS).toMillis());
            final PublishedBuffer published = PUBLISHED_BUFFERS.get(key.filename);
            DecodedAudio decoded = null;
            // If this generation already published the same signature, nothing is decoded. The
            // stamp is refreshed, and replace is conditional so a concurrent update wins.
            if (published != null && published.generation == context.generation
                    && published.signature.equals(signature)) {
                PUBLISHED_BUFFERS.replace(key.filename, published, new PublishedBuffer(
                        context.generation, signature, System.nanoTime()));
            } else {
                decoded = decodeOggFile(key.filename, filePath, signature);
                if (decoded == null) return;
            }
            // Removing the key before sealing makes new requests start a new batch. Any request
            // that joined before the seal is included in the drain.
            IN_FLIGHT.remove(key, batch);
            requests = batch.sealAndDrain();
            // An empty drain means the batch was dropped after a generation change.
            if (requests.isEmpty() || !isCurrent(context)) return;
            final DecodedAudio ready = decoded;
            final List<PlayRequest> readyRequests = requests;
            // No decoded audio means the published path was taken, so the sound thread plays from
            // the cache or requeues.
            if (ready == null) {
                // Waiting keeps the single worker from taking the next batch until this handoff
                // runs or times out. The returned boolean is not used.
                runOnSoundAndWait(context, () -> playCachedOrRequeueOnSoundThread(
                        context, key.filename, signature, readyRequests));
            } else {
                runOnSoundAndWait(context, () -> uploadAndPlayOnSoundThread(
                        context, key.filename, ready, readyRequests));
            }
        } catch (IOException | RuntimeException | LinkageError failure) {
            LOGGER.log(Level.WARNING, "[CustomSound] Decode pipeline failed: " + key.filename, failure);
        } catch (OutOfMemoryError exhausted) {
            // Out-of-memory is logged and the batch is dropped in the finally, so the worker
            // thread keeps running.
            LOGGER.warning("[CustomSound] Decode memory unavailable; dropped " + key.filename);
        } finally {
            // This second removal covers every early return taken before the batch was drained.
            IN_FLIGHT.remove(key, batch);
            if (requests == null) batch.drop();
        }
    }

    private static DecodedAudio decodeOggFile(String filename, Path filePath, FileSignature signature) {
        ByteBuffer encoded = null;
        ShortBuffer nativePcm = null;
        long decoder = 0L;
        try {
            final byte[] fileBytes;
            try (InputStream input = Files.newInputStream(filePath)) {
                // Reading at most one byte past the limit detects a file that grew since the size
                // check, without reading an unbounded file.
                fileBytes = input.readNBytes(Math.toIntExact(
                        CustomSoundPolicy.MAX_OGG_BYTES + 1L));
            }
            if (fileBytes.length > CustomSoundPolicy.MAX_OGG_BYTES) {
                LOGGER.warning("[CustomSound] OGG grew beyond encoded-byte budget: " + filename);
                return null;
            }
            // Byte count and modification time must still match the signature. A file rewritten
            // between stat and read is dropped rather than cached under the old signature.
            if (fileBytes.length != signature.encodedBytes
                    || Files.getLastModifiedTime(
                            filePath,
                            LinkOption.NOFOLLOW_LINKS).toMillis()
                    != signature.modifiedMillis) {
                LOGGER.fine("[CustomSound] File changed during decode; dropped " + filename);
                return null;
            }
            // STBVorbis decodes from native memory, so the bytes are copied into a memAlloc buffer
            // that the finally frees.
            encoded = MemoryUtil.memAlloc(fileBytes.length);
            encoded.put(fileBytes).flip();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer error = stack.mallocInt(1);
                // A zero handle means opening failed; the error code is not inspected.
                decoder = STBVorbis.stb_vorbis_open_memory(encoded, error, null);
                if (decoder == 0L) {
                    LOGGER.warning("[CustomSound] Failed to decode OGG: " + filename);
                    return null;
                }
                {
                    final STBVorbisInfo info = STBVorbisInfo.malloc(stack);
                    STBVorbis.stb_vorbis_get_info(decoder, info);
                    final int channels = info.channels();
                    final int sampleRate = info.sample_rate();
                    final int samplesPerChannel =
                            STBVorbis.stb_vorbis_stream_length_in_samples(decoder);
                    // Only mono and stereo map onto the 16-bit AL formats used at upload. Length
                    // is capped at 300 seconds, so 44100 Hz allows at most 13,230,000 samples per
                    // channel.
                    if (channels != 1 && channels != 2 || sampleRate <= 0
                            || sampleRate > CustomSoundPolicy.MAX_SAMPLE_RATE
                            || samplesPerChannel <= 0
                            || samplesPerChannel > sampleRate
                            * 300L) {
                        LOGGER.warning("[CustomSound] Unsupported/oversized stream: " + filename);
                        return null;
                    }
                    // The native buffer is sized from the header's length; dividing by Short.BYTES
                    // turns bytes into a count of shorts.
                    final long reservedBytes = CustomSoundPolicy.checkedPcmBytes(
                            samplesPerChannel, channels);
                    nativePcm = MemoryUtil.memAllocShort(
                            Math.toIntExact(reservedBytes / Short.BYTES));
                    // Returns frames per channel and writes all channels interleaved into
                    // nativePcm.
                    final int decodedFrames = STBVorbis.stb_vorbis_get_samples_short_interleaved(
                            decoder, channels, nativePcm);
                    if (decodedFrames <= 0) {
                        LOGGER.warning("[CustomSound] Empty decoded stream: " + filename);
                        return null;
                    }
                    // For example, 100,000 stereo frames give 200,000 sample values and 400,000
                    // bytes. multiplyExact throws on overflow, which the RuntimeException catch
                    // logs.
                    final int sampleValues = Math.multiplyExact(decodedFrames, channels);
                    final long actualBytes = Math.multiplyExact((long) sampleValues, Short.BYTES);
                    if (actualBytes > reservedBytes
                            || actualBytes > CustomSoundPolicy.MAX_PCM_BYTES_PER_BUFFER) {
                        LOGGER.warning("[CustomSound] Decoder exceeded PCM budget: " + filename);
                        return null;
                    }
                    // PCM is copied into a Java array so the native memory is freed before the
                    // handoff. The sound thread copies it back to native memory for alBufferData.
                    nativePcm.limit(sampleValues).position(0);
                    final short[] pcm = new short[sampleValues];
                    nativePcm.get(pcm);
                    return new DecodedAudio(signature, channels, sampleRate, pcm, actualBytes);
                }
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.log(Level.WARNING, "[CustomSound] Buffer decode failed: " + filename, failure);
            return null;
        } finally {
            // The decoder reads from the encoded buffer, so it is closed before that buffer is
            // freed.
            if (decoder != 0L) STBVorbis.stb_vorbis_close(decoder);
            if (nativePcm != null) MemoryUtil.memFree(nativePcm);
            if (encoded != null) MemoryUtil.memFree(encoded);
        }
    }

    private static void playCachedOrRequeueOnSoundThread(
            AudioContext context, String filename, FileSignature signature, List<PlayRequest> requests) {
        final boolean found;
        synchronized (STATE_LOCK) {
            final CachedBuffer cached = BUFFER_CACHE.get(filename);
            // Plays only when the cached buffer is undeleted and matches the signature the worker
            // saw. Otherwise the file changed or the buffer was evicted.
            if (cached != null && !cached.deleted && cached.signature.equals(signature)) {
                playRequestsOnSoundThread(cached, requests);
                found = true;
            } else {
                found = false;
            }
        }
        // Requeues only within the same generation. computeIfPresent removes the published entry
        // only if it still names this signature, so the requeued work decodes instead of looping
        // through the fast path.
        if (!found && isCurrent(context)) {
            PUBLISHED_BUFFERS.computeIfPresent(filename, (ignored, published) ->
                    published.generation == context.generation
                            && published.signature.equals(signature)
                            ? null : published);
            // Requests go back one at a time and coalesce into a single new batch for the file.
            for (PlayRequest request : requests) enqueueDecode(context, filename, request);
        }
    }

    private static void uploadAndPlayOnSoundThread(
            AudioContext context, String filename, DecodedAudio decoded, List<PlayRequest> requests) {
        if (!isCurrent(context)) return;
        synchronized (STATE_LOCK) {
            final CachedBuffer cached = BUFFER_CACHE.get(filename);
            // Another batch may already have uploaded this version. The decoded PCM is then
            // discarded and the cached buffer is used.
            if (cached != null && !cached.deleted && cached.signature.equals(decoded.signature)) {
                PUBLISHED_BUFFERS.put(filename, new PublishedBuffer(
                        context.generation, decoded.signature, System.nanoTime()));
                playRequestsOnSoundThread(cached, requests);
                return;
            }
            // An older version leaves the cache. If sources still play it, it stays alive as a
            // retired buffer.
            if (cached != null) retireOrDeleteCurrentBufferOnSoundThread(filename, cached);
            // Admission may evict unreferenced least-recently-used entries. If the buffer still
            // does not fit, the decoded audio and its requests are dropped.
            if (!makeRoomForBufferOnSoundThread(decoded.pcmBytes)) {
                LOGGER.warning("[CustomSound] OpenAL buffer budget full; dropped " + filename);
                return;
            }
            final int buffer = uploadBufferOnSoundThread(decoded);
            // On upload failure nothing is cached or published, so a later play decodes again.
            if (buffer == 0) return;
            final CachedBuffer created = new CachedBuffer(buffer, decoded.signature, decoded.pcmBytes);
            BUFFER_CACHE.put(filename, created);
            // Totals include the new buffer before playback, so the next admission sees it.
            totalBufferBytes = Math.addExact(totalBufferBytes, decoded.pcmBytes);
            openBufferCount++;
            // Published only after the cache entry exists, so a fast-path hit can find it.
            PUBLISHED_BUFFERS.put(filename, new PublishedBuffer(
                    context.generation, decoded.signature, System.nanoTime()));
            playRequestsOnSoundThread(created, requests);
        }
    }

    private static int uploadBufferOnSoundThread(DecodedAudio decoded) {
        ShortBuffer pcm = null;
        int buffer = 0;
        try {
            pcm = MemoryUtil.memAllocShort(decoded.pcm.length);
            pcm.put(decoded.pcm).flip();
            // Clears errors left by earlier calls, so the next alGetError reflects only buffer
            // generation.
            drainAlErrorsOnSoundThread();
            buffer = AL10.alGenBuffers();
            if (buffer == 0 || AL10.alGetError() != AL10.AL_NO_ERROR) return 0;
            final int format = decoded.channels == 1
                    ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
            // The byte length comes from the buffer's remaining count after flip, and sampleRate
            // is passed as the frequency.
            AL10.alBufferData(buffer, format, pcm, decoded.sampleRate);
            if (AL10.alGetError() != AL10.AL_NO_ERROR) {
                AL10.alDeleteBuffers(buffer);
                return 0;
            }
            return buffer;
        } catch (RuntimeException | LinkageError failure) {
            if (buffer != 0) {
                try {
                    AL10.alDeleteBuffers(buffer);
                } catch (RuntimeException ignored) {
                    // Secondary cleanup must not hide the original upload failure.
                }
            }
            LOGGER.log(Level.WARNING, "[CustomSound] OpenAL upload failed", failure);
            return 0;
        } finally {
            // The native copy is freed on every path; alBufferData has already copied the data
            // into OpenAL.
            if (pcm != null) MemoryUtil.memFree(pcm);
        }
    }

    private static void playRequestsOnSoundThread(CachedBuffer buffer, List<PlayRequest> requests) {
        // Stopped sources are reclaimed first, so their slots count toward the limit.
        cleanupFinishedSourcesOnSoundThread();
        for (PlayRequest request : requests) {
            // Requests past MAX_ACTIVE_SOURCES are dropped rather than queued, and the rest of the
            // list is skipped.
            if (ACTIVE_SOURCES.size() >= CustomSoundPolicy.MAX_ACTIVE_SOURCES) return;
            playBufferOnSoundThread(buffer, request);
        }
    }

    private static void playBufferOnSoundThread(CachedBuffer buffer, PlayRequest request) {
        drainAlErrorsOnSoundThread();
        final int source = AL10.alGenSources();
        if (source == 0 || AL10.alGetError() != AL10.AL_NO_ERROR) return;
        try {
            // Reads the current mixer snapshot, so a source started while muted or paused begins
            // in that state.
            final float minecraftMix = desiredMinecraftCategoryGain;
            final boolean minecraftPaused = desiredMinecraftPaused;
            AL10.alSourcei(source, AL10.AL_BUFFER, buffer.buffer);
            AL10.alSourcef(source, AL10.AL_GAIN,
                    CustomSoundPolicy.effectiveGain(request.gain, minecraftMix));
            AL10.alSourcef(source, AL10.AL_PITCH, request.pitch);
            // Relative at the origin puts the source at the listener, so it plays without
            // positional panning or distance falloff.
            AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            AL10.alSource3f(source, AL10.AL_POSITION, 0.0f, 0.0f, 0.0f);
            AL10.alSourcePlay(source);
            boolean pausedByManager = false;
            // During a game pause the source is started and paused at once. It is marked so the
            // mixer update knows this manager paused it.
            if (minecraftPaused) {
                AL10.alSourcePause(source);
                pausedByManager = true;
            }
            // One check after several calls works because earlier errors were drained. Any failure
            // deletes the source.
            if (AL10.alGetError() != AL10.AL_NO_ERROR) {
                AL10.alDeleteSources(source);
                return;
            }
            // The reference is counted only after success, so a failed source never pins its
            // buffer.
            buffer.references++;
            ACTIVE_SOURCES.put(source, new ActiveSource(buffer, request.gain, pausedByManager));
        } catch (RuntimeException | LinkageError failure) {
            try {
                AL10.alDeleteSources(source);
            } catch (RuntimeException ignored) {
                // OpenAL may no longer have a current context during teardown.
            }
            LOGGER.log(Level.FINE, "[CustomSound] OpenAL playback failed", failure);
        }
    }

    private static void cleanupFinishedSourcesOnSoundThread() {
        synchronized (STATE_LOCK) {
            final Iterator<Map.Entry<Integer, ActiveSource>> iterator = ACTIVE_SOURCES.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<Integer, ActiveSource> entry = iterator.next();
                final int state = AL10.alGetSourcei(entry.getKey(), AL10.AL_SOURCE_STATE);
                // Only stopped sources are reclaimed; playing, paused and initial ones stay.
                if (state != AL10.AL_STOPPED) continue;
                AL10.alDeleteSources(entry.getKey());
                // Removal goes through the iterator so the map can change during iteration.
                iterator.remove();
                releaseBufferReferenceOnSoundThread(entry.getValue().buffer);
            }
        }
    }

    private static void releaseBufferReferenceOnSoundThread(CachedBuffer buffer) {
        // The guard keeps the count from going negative.
        if (buffer.references > 0) buffer.references--;
        // Only retired buffers are deleted at zero references; a cached one stays for reuse until
        // evicted. The set removal ensures a single delete.
        if (buffer.references == 0 && buffer.retired && RETIRED_BUFFERS.remove(buffer)) {
            deleteBufferOnSoundThread(buffer);
        }
    }

    private static void retireOrDeleteCurrentBufferOnSoundThread(String filename, CachedBuffer buffer) {
        // Taken out of both maps, so neither the fast path nor a cache lookup reaches it again.
        BUFFER_CACHE.remove(filename);
        PUBLISHED_BUFFERS.remove(filename);
        if (buffer.references == 0) {
            deleteBufferOnSoundThread(buffer);
        } else {
            buffer.retired = true;
            RETIRED_BUFFERS.add(buffer);
        }
    }

    private static boolean makeRoomForBufferOnSoundThread(long requestedBytes) {
        // The snapshot is in access order, least recently used first, because BUFFER_CACHE uses
        // access ordering. Plan indices refer to this list.
        final ArrayList<Map.Entry<String, CachedBuffer>> oldest = new ArrayList<>(BUFFER_CACHE.entrySet());
        final ArrayList<CustomSoundPolicy.BufferCandidate> candidates = new ArrayList<>(oldest.size());
        for (Map.Entry<String, CachedBuffer> entry : oldest) {
            candidates.add(new CustomSoundPolicy.BufferCandidate(
                    entry.getValue().pcmBytes, entry.getValue().references));
        }
        // The plan is built from current totals, the requested size, and each candidate's size and
        // reference count.
        final CustomSoundPolicy.AdmissionPlan plan = CustomSoundPolicy.planAdmission(
                totalBufferBytes, openBufferCount, requestedBytes, candidates);
        if (!plan.admitted()) return false;
        for (int index : plan.evictionIndices()) {
            final Map.Entry<String, CachedBuffer> candidate = oldest.get(index);
            final CachedBuffer current = BUFFER_CACHE.get(candidate.getKey());
            // Any mismatch between snapshot and live map aborts admission; deletions already made
            // stay.
            if (current != candidate.getValue() || current.references != 0) return false;
            BUFFER_CACHE.remove(candidate.getKey());
            PUBLISHED_BUFFERS.remove(candidate.getKey());
            deleteBufferOnSoundThread(current);
        }
        // Fit is tested again after the deletions have lowered the totals.
        return CustomSoundPolicy.cacheFits(totalBufferBytes, openBufferCount, requestedBytes);
    }

    private static void deleteBufferOnSoundThread(CachedBuffer buffer) {
        // The deleted flag makes deletion idempotent, so a buffer reached twice is freed and
        // subtracted once.
        if (buffer.deleted) return;
        AL10.alDeleteBuffers(buffer.buffer);
        buffer.deleted = true;
        // Both totals are clamped at zero.
        totalBufferBytes = Math.max(0L, totalBufferBytes - buffer.pcmBytes);
        openBufferCount = Math.max(0, openBufferCount - 1);
    }

    public static void clearSoundCache() {
        final AudioContext context;
        synchronized (CONTEXT_LOCK) {
            // Does nothing after shutdown or while unbound.
            if (shuttingDown || soundExecutor == null) return;
            // Advancing first makes queued plays and decodes stale. The clear task carries the new
            // generation, so it still passes isCurrent.
            final long generation = CONTEXT_GENERATION.incrementAndGet();
            context = new AudioContext(generation, soundExecutor);
            PUBLISHED_BUFFERS.clear();
            CLEANUP_QUEUED.set(false);
            MIX_UPDATE_QUEUED.set(false);
            if (!submitSoundLocked(context, CustomSoundManager::clearOnSoundThread)) {
                LOGGER.warning("[CustomSound] Unable to queue cache clear");
            }
        }
        discardDecodeBatchesOlderThan(context.generation);
    }

    private static void clearOnSoundThread() {
        synchronized (STATE_LOCK) {
            for (Map.Entry<Integer, ActiveSource> entry : ACTIVE_SOURCES.entrySet()) {
                // Sources are stopped and deleted before buffers, since OpenAL will not delete a
                // buffer still attached to a source.
                AL10.alSourceStop(entry.getKey());
                AL10.alDeleteSources(entry.getKey());
                if (entry.getValue().buffer.references > 0) entry.getValue().buffer.references--;
            }
            ACTIVE_SOURCES.clear();
            for (CachedBuffer buffer : BUFFER_CACHE.values()) deleteBufferOnSoundThread(buffer);
            // Retired buffers are freed too, because the sources that held them were just deleted.
            for (CachedBuffer buffer : RETIRED_BUFFERS) deleteBufferOnSoundThread(buffer);
            BUFFER_CACHE.clear();
            RETIRED_BUFFERS.clear();
            // Counters are reset outright after every delete.
            totalBufferBytes = 0L;
            openBufferCount = 0;
            PUBLISHED_BUFFERS.clear();
        }
    }

    public static void shutdown() {
        final CountDownLatch cleanupDone = new CountDownLatch(1);
        AudioContext cleanupContext = null;
        synchronized (CONTEXT_LOCK) {
            if (shuttingDown) return;
            // Set once; a second call returns immediately.
            shuttingDown = true;
            final long generation = CONTEXT_GENERATION.incrementAndGet();
            final SoundEngineExecutor executor = soundExecutor;
            if (executor != null) {
                // The cleanup context carries the new generation, which isCurrentAllowShutdown
                // accepts even though shuttingDown is already set.
                cleanupContext = new AudioContext(generation, executor);
                final AudioContext captured = cleanupContext;
                try {
                    // Calls execute directly, since submitSound refuses work once shuttingDown is
                    // true.
                    executor.execute(() -> {
                        try {
                            if (isCurrentAllowShutdown(captured)) clearOnSoundThread();
                        } finally {
                            cleanupDone.countDown();
                        }
                    });
                } catch (RuntimeException rejected) {
                    cleanupDone.countDown();
                }
            } else {
                cleanupDone.countDown();
            }
        }
        try {
            // Waits outside CONTEXT_LOCK so the sound task can take that lock in its check. Up to
            // two seconds; the result is ignored, so a slow cleanup is abandoned.
            cleanupDone.await(2L, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        synchronized (CONTEXT_LOCK) {
            // A second increment makes the cleanup task stale if it has not started, so it cannot
            // run after the bookkeeping is forgotten.
            CONTEXT_GENERATION.incrementAndGet();
            soundExecutor = null;
            PUBLISHED_BUFFERS.clear();
            synchronized (STATE_LOCK) {
                forgetOpenAlIdsWithoutDelete();
            }
        }
        discardAllDecodeBatches();
        // shutdownNow interrupts the worker. A worker waiting in runOnSoundAndWait then returns
        // false.
        DECODE_EXECUTOR.shutdownNow();
    }

    /**
     * Clears bookkeeping only; callers hold STATE_LOCK.
     */
    private static void forgetOpenAlIdsWithoutDelete() {
        BUFFER_CACHE.clear();
        ACTIVE_SOURCES.clear();
        RETIRED_BUFFERS.clear();
        totalBufferBytes = 0L;
        openBufferCount = 0;
    }

    private static void discardDecodeBatchesOlderThan(long generation) {
        for (Map.Entry<DecodeKey, DecodeBatch> entry : IN_FLIGHT.entrySet()) {
            // Batches at or above the given generation belong to the new context and stay.
            if (entry.getKey().generation >= generation) continue;
            // A batch is dropped only if this thread's conditional removal succeeded.
            if (IN_FLIGHT.remove(entry.getKey(), entry.getValue())) entry.getValue().drop();
        }
    }

    private static void discardAllDecodeBatches() {
        for (Map.Entry<DecodeKey, DecodeBatch> entry : IN_FLIGHT.entrySet()) {
            if (IN_FLIGHT.remove(entry.getKey(), entry.getValue())) entry.getValue().drop();
        }
    }

    /**
     * Generation and executor are captured together under the lock, so a context never pairs one
     * bind's executor with another bind's generation.
     */
    private static AudioContext currentContext() {
        synchronized (CONTEXT_LOCK) {
            if (shuttingDown || soundExecutor == null) return null;
            return new AudioContext(CONTEXT_GENERATION.get(), soundExecutor);
        }
    }

    private static boolean isCurrent(AudioContext context) {
        synchronized (CONTEXT_LOCK) {
            return !shuttingDown && context != null && context.executor == soundExecutor
                    && context.generation == CONTEXT_GENERATION.get();
        }
    }

    /**
     * Same test as isCurrent without the shuttingDown check. Only the shutdown cleanup task uses
     * it.
     */
    private static boolean isCurrentAllowShutdown(AudioContext context) {
        synchronized (CONTEXT_LOCK) {
            return context != null && context.executor == soundExecutor
                    && context.generation == CONTEXT_GENERATION.get();
        }
    }

    private static boolean submitSound(AudioContext context, Runnable action) {
        synchronized (CONTEXT_LOCK) {
            if (shuttingDown || context == null || context.executor != soundExecutor
                    || context.generation != CONTEXT_GENERATION.get()) return false;
            return submitSoundLocked(context, action);
        }
    }

    private static boolean submitSoundLocked(AudioContext context, Runnable action) {
        try {
            context.executor.execute(() -> {
                // Checked again when the task runs, because the generation may change between
                // submit and execution.
                if (!isCurrent(context)) return;
                try {
                    action.run();
                } catch (RuntimeException | LinkageError failure) {
                    LOGGER.log(Level.WARNING, "[CustomSound] Sound-executor task failed", failure);
                }
            });
            return true;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    private static boolean runOnSoundAndWait(AudioContext context, Runnable action) {
        if (!isCurrent(context)) return false;
        // On the sound thread the action runs inline, since waiting for a queued task would block
        // the thread that must run it.
        if (context.executor.isSameThread()) {
            action.run();
            return true;
        }
        final CountDownLatch complete = new CountDownLatch(1);
        if (!submitSound(context, () -> {
            try {
                action.run();
            } finally {
                complete.countDown();
            }
        })) return false;
        try {
            // False on timeout; the submitted task may still run later.
            return complete.await(SOUND_HANDOFF_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static void drainAlErrorsOnSoundThread() {
        // At most eight reads, so a context that keeps reporting errors cannot hold the loop.
        for (int i = 0; i < 8 && AL10.alGetError() != AL10.AL_NO_ERROR; i++) {
            // Drain only errors that accumulated before this audio operation.
        }
    }

    // ---- File management ----

    public static List<String> listOggFiles() {
        final List<String> files = new ArrayList<>();
        try {
            final Path soundDir = getCustomSoundDir();
            // A missing directory yields an empty list. Entries are regular non-link files with
            // policy-approved names, sorted by natural string order.
            if (!Files.exists(soundDir)) return files;
            try (Stream<Path> stream = Files.list(soundDir)) {
                stream
                        .filter(path -> Files.isRegularFile(
                                path,
                                LinkOption.NOFOLLOW_LINKS))
                        .map(path -> path.getFileName().toString())
                        .filter(CustomSoundManager::isSafeSoundFilename)
                        .sorted(Comparator.naturalOrder())
                        .forEach(files::add);
            }
        } catch (IOException failure) {
            LOGGER.warning("Failed to list custom sound files: " + failure.getMessage());
        }
        return files;
    }

    public static void ensureCustomSoundDir() {
        try {
            Files.createDirectories(getCustomSoundDir());
        } catch (IOException failure) {
            LOGGER.warning("Failed to create custom sound directory: " + failure.getMessage());
        }
    }

    /** Resolves one plain basename inside the custom sound directory, or returns null. */
    public static Path getSoundFilePath(String filename) {
        if (!isSafeSoundFilename(filename)) return null;
        final Path relative;
        try {
            // Path.of can throw for names the filesystem rejects; those yield null.
            relative = Path.of(filename);
        } catch (RuntimeException invalidPath) {
            return null;
        }
        // Rejects absolute names, names with more than one element, and names that change when
        // parsed.
        if (relative.isAbsolute() || relative.getNameCount() != 1
                || !relative.getFileName().toString().equals(filename)) return null;
        final Path root = getCustomSoundDir().toAbsolutePath().normalize();
        final Path resolved = root.resolve(relative).normalize();
        // After normalization, startsWith is a final containment check against the directory.
        return resolved.startsWith(root) ? resolved : null;
    }

    static boolean isSafeSoundFilename(String filename) {
        return CustomSoundPolicy.isSafeFilename(filename);
    }

    public static boolean soundFileExists(String filename) {
        final Path filePath = getSoundFilePath(filename);
        // Symbolic links count as missing.
        return filePath != null && Files.isRegularFile(
                filePath, LinkOption.NOFOLLOW_LINKS);
    }

    /** Cheap diagnostics snapshot taken under the state lock. */
    public static AudioStats stats() {
        // Only STATE_LOCK is taken, so the generation, in-flight count and executor flag may be a
        // moment out of step with the buffer counts.
        synchronized (STATE_LOCK) {
            return new AudioStats(
                    CONTEXT_GENERATION.get(),
                    BUFFER_CACHE.size(),
                    RETIRED_BUFFERS.size(),
                    ACTIVE_SOURCES.size(),
                    totalBufferBytes,
                    openBufferCount,
                    IN_FLIGHT.size(),
                    soundExecutor != null && !shuttingDown);
        }
    }

    public record AudioStats(
            long generation,
            int cachedBuffers,
            int retiredBuffers,
            int activeSources,
            long totalBufferBytes,
            int openBufferCount,
            int inFlightDecodes,
            boolean executorBound) {}

    /**
     * Identity of one binding. Both fields must match current state for queued work to proceed.
     */
    private record AudioContext(long generation, SoundEngineExecutor executor) {}

    /**
     * Including the generation keeps batches from different contexts apart even for the same file.
     */
    private record DecodeKey(long generation, String filename) {}

    private record FileSignature(long encodedBytes, long modifiedMillis) {}

    private record PublishedBuffer(
            long generation, FileSignature signature, long validatedAtNanos) {}

    /**
     * gain already includes masterVolume and the request's clamped volume, but not the Minecraft
     * mix.
     */
    private record PlayRequest(float gain, float pitch) {}

    /**
     * pcmBytes is the sample-value count times two, as computed in decodeOggFile.
     */
    private record DecodedAudio(
            FileSignature signature, int channels, int sampleRate, short[] pcm, long pcmBytes) {}

    /**
     * Mutable fields are changed only under STATE_LOCK on the sound executor. references counts
     * live sources, retired marks removal from the cache, and deleted marks a freed AL buffer.
     */
    private static final class CachedBuffer {
        private final int buffer;
        private final FileSignature signature;
        private final long pcmBytes;
        private int references;
        private boolean retired;
        private boolean deleted;

        private CachedBuffer(int buffer, FileSignature signature, long pcmBytes) {
            this.buffer = buffer;
            this.signature = signature;
            this.pcmBytes = pcmBytes;
        }
    }

    private static final class ActiveSource {
        private final CachedBuffer buffer;
        /**
         * Gain before the Minecraft mix, kept so mixer updates can recompute the final gain.
         */
        private final float baseGain;
        private boolean pausedByManager;

        private ActiveSource(CachedBuffer buffer, float baseGain, boolean pausedByManager) {
            this.buffer = buffer;
            this.baseGain = baseGain;
            this.pausedByManager = pausedByManager;
        }
    }

    /**
     * Shared between enqueueDecode callers and the worker, so every method is synchronized. Once
     * sealed it accepts nothing.
     */
    private static final class DecodeBatch {
        private final ArrayList<PlayRequest> requests = new ArrayList<>();
        private boolean sealed;

        /**
         * A refused request makes enqueueDecode start a new batch.
         */
        private synchronized boolean tryAdd(PlayRequest request) {
            if (sealed || requests.size() >= CustomSoundPolicy.MAX_PLAYS_PER_BATCH) return false;
            requests.add(request);
            return true;
        }

        /**
         * A second call returns empty, so a batch is dispatched at most once.
         */
        private synchronized List<PlayRequest> sealAndDrain() {
            if (sealed) return List.of();
            sealed = true;
            final List<PlayRequest> result = List.copyOf(requests);
            requests.clear();
            return result;
        }

        /**
         * Seals the batch so late joiners go to a fresh batch instead of being lost silently in
         * one that will not run.
         */
        private synchronized void drop() {
            sealed = true;
            requests.clear();
        }
    }

    private static final class DecodeThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable task) {
            final Thread thread = new Thread(task, "OBJAnim custom sound decode");
            // A daemon thread does not keep the JVM alive, and the lower priority leaves CPU to
            // game threads.
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }
}
