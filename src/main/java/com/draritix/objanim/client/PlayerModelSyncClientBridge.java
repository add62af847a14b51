/*
 * Turns a player-model config received from the server into a client-side OBJ model with part and
 * bone animation runtimes, then registers it in the central registry under a fresh runtime key.
 * publish loads the OBJ strictly and applies textures, pivots and base transforms to it. It
 * compiles part animations and stages bones before installing anything, then installs them,
 * precompiles bone clips and last asks the registry to accept the result. On rejection or failure
 * it tears down what it installed; on success it releases the snapshot the registry replaced.
 * remove refuses off-thread calls, while clear and onResourceReload re-queue themselves onto the
 * render thread.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.client.render.OBJModelVboCache;
import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.CentralModelRegistry;
import com.draritix.objanim.common.OBJLoader;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.UnifiedConfigManager;
import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.animation.LoadResult;
import com.draritix.objanim.common.animation.runtime.AnimationRuntime;
import com.draritix.objanim.common.animation.runtime.CompiledRig;
import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneAnimationManager;
import com.draritix.objanim.common.bone.Skeleton;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.draritix.objanim.network.PlayerModelSyncManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds client-local OBJ instances from accepted server payloads.
 */
public final class PlayerModelSyncClientBridge {

    private static final Logger LOGGER = LogManager.getLogger(PlayerModelSyncClientBridge.class);
    /**
     * Process-wide counter folded into every runtime key, so publishing the same player, revision
     * and hash twice still yields two distinct keys and a new publication never reuses the key of
     * the one it replaces.
     */
    private static final AtomicLong PUBLICATION_SEQUENCE = new AtomicLong();

    private PlayerModelSyncClientBridge() {
    }

    /**
     * Returns true only when the registry accepted the new model. It returns false for off-thread
     * calls, a null config, an unparseable UUID, a registry rejection, or any runtime or linkage
     * failure during the build. Every step that can fail before installation runs first, and the
     * two flags record how far installation got so the catch block unwinds exactly that much.
     */
    public static boolean publish(String canonicalUuid,
                                  long revision,
                                  String hash,
                                  UnifiedModelConfig source) {
        // Unlike clear, an off-render-thread call is rejected here rather than re-queued.
        if (!RenderSystem.isOnRenderThread() || source == null) {
            LOGGER.warn("Rejected off-thread or empty transient player-model publication");
            return false;
        }

        final UUID playerId;
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed string; that case
            // returns false without logging and before any work is done.
            playerId = UUID.fromString(canonicalUuid);
        } catch (IllegalArgumentException failure) {
            return false;
        }

        final UnifiedModelConfig config = AnimationDocumentCodec.deepCopy(source);
        // One key is taken per call and shared by the part batch, the bone data, the precompile
        // step and the registry entry, so cleanup can find all of them again by this key.
        final String runtimeKey = runtimeKey(playerId, revision, hash);
        OBJModel model = null;
        AnimationBaker.TransientPlayerAnimationBatch partBatch = null;
        boolean partAnimationsPublished = false;
        boolean boneDataPublished = false;
        try {
            // The strict loader reads import-folder paths itself, which the resource manager never holds.
            final ResourceLocation modelPath = ResourceLocation.tryParse(config.getModelPath());
            // tryParse returns null for a malformed location; turning that into an exception
            // routes it through the same catch block as every other build failure.
            if (modelPath == null) {
                throw new IllegalArgumentException("client resource is missing: " + config.getModelPath());
            }
            // A failed strict load carries its message and cause into the thrown exception, so the
            // warning logged in the catch block shows the loader's reason.
            final LoadResult<OBJModel> loadedModel = OBJLoader.loadStrict(modelPath);
            if (!loadedModel.success()) {
                throw new IllegalArgumentException(
                        "client OBJ resource was rejected: " + loadedModel.message(), loadedModel.cause());
            }
            model = loadedModel.value();
            applyAppearanceAndBasePose(model, config);
            model.ensureOptimized();

            // Compiled and staged only, not yet installed. If stageBones throws here, partBatch is
            // non-null but unpublished, and the catch block invalidates its animations instead of
            // removing them.
            partBatch = AnimationBaker.compileTransientPlayerAnimations(runtimeKey, config);
            final BoneStage boneStage = stageBones(runtimeKey, config);

            // Installation starts here; each flag is set right after its install succeeds, so a
            // throw from the next step still unwinds the previous one.
            AnimationBaker.publishTransientPlayerAnimations(partBatch);
            partAnimationsPublished = true;
            BoneAnimationManager.getInstance()
                    .replaceModelData(runtimeKey, boneStage.skeleton(), boneStage.animations());
            boneDataPublished = true;
            // Reads back the skeleton and clips that replaceModelData just stored under
            // runtimeKey, so it must run after that call.
            precompileInstalledBones(runtimeKey);

            final CentralModelRegistry.TransientPublication publication =
                    CentralModelRegistry.publishTransientPlayerModel(
                            playerId,
                            model,
                            config,
                            runtimeKey,
                            revision,
                            hash);
            // When the registry refuses, everything installed under this runtimeKey is released:
            // part animations, bone data and the model's VBO.
            if (!publication.accepted()) {
                cleanupRuntime(runtimeKey, model);
                return false;
            }
            // previous is null when the player had no earlier model, which cleanupSnapshot
            // ignores. The old runtime is released only after the new one is accepted.
            cleanupSnapshot(publication.previous());
            return true;
        } catch (RuntimeException | LinkageError failure) {
            // Unwind everything installed for this publication so no partial state remains.
            if (boneDataPublished) {
                // Bone data is cleared only if replaceModelData completed; a throw from
                // precompileInstalledBones or the registry still lands here with the flag set.
                clearBoneRuntime(runtimeKey);
            }
            if (partAnimationsPublished) {
                AnimationBaker.removeTransientPlayerAnimations(runtimeKey);
            } else if (partBatch != null) {
                AnimationRuntime.invalidatePartAnimations(runtimeKey,
                        partBatch.animations().values());
            }
            // Once the OBJ has loaded, its VBO invalidation is requested even if the failure came
            // during texturing or ensureOptimized.
            if (model != null) {
                OBJModelVboCache.requestInvalidateModel(model);
            }
            LOGGER.warn("Transient player model was validated but could not be deployed for {}",
                    canonicalUuid, failure);
            return false;
        }
    }

    /**
     * Off-thread calls and malformed UUIDs both return false. Otherwise the call returns true,
     * including when the registry hands back null, because cleanupSnapshot then does nothing. The
     * blocker state is forgotten either way.
     */
    public static boolean remove(String canonicalUuid) {
        if (!RenderSystem.isOnRenderThread()) return false;
        try {
            final UUID playerId = UUID.fromString(canonicalUuid);
            final CentralModelRegistry.TransientPlayerModel removed =
                    CentralModelRegistry.removeTransientPlayerModel(playerId);
            cleanupSnapshot(removed);
            // Reset the blocker state kept for this player.
            PlayerModelBlocker.forgetPlayer(playerId);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Called off the render thread, it re-queues itself and returns immediately. On the render
     * thread it drains every transient model from the registry and releases each one's runtime.
     */
    public static void clear() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(PlayerModelSyncClientBridge::clear);
            return;
        }
        for (CentralModelRegistry.TransientPlayerModel snapshot :
                CentralModelRegistry.drainTransientPlayerModels()) {
            cleanupSnapshot(snapshot);
        }
        // Drop the cached per-player blocker state.
        PlayerModelBlocker.clearPlayerCache();
    }

    public static void onResourceReload() {
        // The receiver expression is evaluated when the method reference is created, so
        // getInstance() runs on the calling thread and only the rebuild itself may be deferred.
        final Runnable rebuild = PlayerModelSyncManager.getInstance()::rebuildClientPublications;
        if (RenderSystem.isOnRenderThread()) {
            rebuild.run();
        } else {
            RenderSystem.recordRenderCall(() -> rebuild.run());
        }
    }

    private static String runtimeKey(UUID playerId, long revision, String hash) {
        final long sequence = PUBLICATION_SEQUENCE.incrementAndGet();
        // With hash "0123456789abcdef", revision 3 and sequence 7, the key ends in
        // "/3/7_0123456789ab". A null hash or one shorter than 12 characters gets the suffix
        // "invalid".
        final String suffix = hash != null && hash.length() >= 12 ? hash.substring(0, 12) : "invalid";
        return "objanim:remote_player/" + playerId + "/" + revision + "/" + sequence + "_" + suffix;
    }

    /**
     * Null sections of the config are skipped and blank texture entries mean no override. A
     * non-blank texture string that fails to parse throws through optionalResource, which aborts
     * the whole publish.
     */
    private static void applyAppearanceAndBasePose(OBJModel model, UnifiedModelConfig config) {
        final UnifiedModelConfig.TextureConfig textures = config.getTextureConfig();
        if (textures != null) {
            final ResourceLocation main = optionalResource(textures.getMainTexture());
            if (main != null) {
                model.setOverrideTexture(main);
            }
            if (textures.getPartTextures() != null) {
                for (Map.Entry<String, String> entry : textures.getPartTextures().entrySet()) {
                    final ResourceLocation texture = optionalResource(entry.getValue());
                    if (texture != null) {
                        model.setOverrideTextureForPart(entry.getKey(), texture);
                    }
                }
            }
        }
        if (config.getMaterialTextures() != null) {
            for (Map.Entry<String, String> entry : config.getMaterialTextures().entrySet()) {
                final ResourceLocation texture = optionalResource(entry.getValue());
                if (texture != null) {
                    model.setOverrideTextureForMaterial(entry.getKey(), texture);
                }
            }
        }

        if (config.getModelParts() != null) {
            for (Map.Entry<String, UnifiedModelConfig.ModelPartConfig> entry :
                    config.getModelParts().entrySet()) {
                final UnifiedModelConfig.ModelPartConfig part = entry.getValue();
                final UnifiedModelConfig.PivotPoint pivot = part == null ? null : part.getPivotPoint();
                if (pivot != null) {
                    model.setPartPivot(entry.getKey(), pivot.x, pivot.y, pivot.z);
                }
            }
        }

        // config.getGlobalBaseTransform() takes precedence, and config.transform is used only when
        // it is null. Within the chosen transform, a missing vector means rotation 0, translation
        // 0 and scale 1 on every axis.
        final UnifiedModelConfig.Transform global = config.getGlobalBaseTransform() != null
                ? config.getGlobalBaseTransform() : config.transform;
        if (global != null) {
            final UnifiedModelConfig.Vector3f rotation = global.rotation;
            final UnifiedModelConfig.Vector3f translation = global.translation;
            final UnifiedModelConfig.Vector3f scale = global.scale;
            model.setRotation(component(rotation, 0, 0f), component(rotation, 1, 0f),
                    component(rotation, 2, 0f));
            model.setOffset(component(translation, 0, 0f), component(translation, 1, 0f),
                    component(translation, 2, 0f));
            model.setScale(component(scale, 0, 1f), component(scale, 1, 1f),
                    component(scale, 2, 1f));
        }

        if (config.getPartGlobalTransforms() != null) {
            for (Map.Entry<String, UnifiedModelConfig.Transform> entry :
                    config.getPartGlobalTransforms().entrySet()) {
                final UnifiedModelConfig.Transform transform = entry.getValue();
                // A null transform leaves that part untouched, while a present transform with null
                // vectors resets the part to zero rotation and offset and unit scale.
                if (transform == null) continue;
                final UnifiedModelConfig.Vector3f rotation = transform.rotation;
                final UnifiedModelConfig.Vector3f translation = transform.translation;
                final UnifiedModelConfig.Vector3f scale = transform.scale;
                model.setPartTransform(entry.getKey(),
                        component(rotation, 0, 0f), component(rotation, 1, 0f), component(rotation, 2, 0f),
                        component(translation, 0, 0f), component(translation, 1, 0f), component(translation, 2, 0f));
                model.setPartScale(entry.getKey(), component(scale, 0, 1f),
                        component(scale, 1, 1f), component(scale, 2, 1f));
            }
        }
    }

    /**
     * Null or blank means "no override" and returns null. Any other string must parse, or an
     * IllegalArgumentException is thrown.
     */
    private static ResourceLocation optionalResource(String value) {
        if (value == null || value.isBlank()) return null;
        final ResourceLocation parsed = ResourceLocation.tryParse(value);
        if (parsed == null) {
            throw new IllegalArgumentException("invalid resource path: " + value);
        }
        return parsed;
    }

    /**
     * axis 0 selects x and 1 selects y; every other value selects z. A null vector yields the
     * fallback for all axes.
     */
    private static float component(UnifiedModelConfig.Vector3f vector, int axis, float fallback) {
        if (vector == null) return fallback;
        return switch (axis) {
            case 0 -> vector.x;
            case 1 -> vector.y;
            default -> vector.z;
        };
    }

    /**
     * A skeleton is built only when the config lists at least one bone; otherwise it stays null
     * and only the animations are staged. All bones are created in a first pass and linked to
     * parents in a second, so a child may appear before its parent. A blank skeleton name falls
     * back to runtimeKey.
     */
    private static BoneStage stageBones(String runtimeKey, UnifiedModelConfig config) {
        Skeleton skeleton = null;
        final UnifiedModelConfig.SkeletonConfig encodedSkeleton = config.getSkeletonConfig();
        if (encodedSkeleton != null && encodedSkeleton.getBones() != null
                && !encodedSkeleton.getBones().isEmpty()) {
            final String name = encodedSkeleton.getName();
            skeleton = new Skeleton(name == null || name.isBlank() ? runtimeKey : name);
            for (UnifiedModelConfig.BoneConfig encoded : encodedSkeleton.getBones()) {
                final UnifiedModelConfig.Vector3f head = encoded.getHead();
                final UnifiedModelConfig.Vector3f tail = encoded.getTail();
                final Bone bone = skeleton.createBone(encoded.getName(),
                        component(head, 0, 0f), component(head, 1, 0f), component(head, 2, 0f),
                        component(tail, 0, 0f), component(tail, 1, 1f), component(tail, 2, 0f));
                if (encoded.getVertexWeights() != null) {
                    encoded.getVertexWeights().forEach(bone::setVertexWeight);
                }
            }
            for (UnifiedModelConfig.BoneConfig encoded : encodedSkeleton.getBones()) {
                final String parent = encoded.getParent();
                if (parent != null && !parent.isBlank()) {
                    skeleton.setParent(encoded.getName(), parent);
                }
            }
            // The bind pose is computed only after every parent link is set.
            skeleton.computeBindPose();
        }

        final Map<String, BoneAnimationData> animations = new LinkedHashMap<>();
        if (config.getBoneAnimations() != null) {
            config.getBoneAnimations().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> animations.put(entry.getKey(),
                            UnifiedConfigManager.decodeBoneAnimationConfig(entry.getKey(), entry.getValue())));
        }
        // Map.copyOf throws NullPointerException if a decoded animation is null, which publish
        // catches as a build failure.
        return new BoneStage(skeleton, Map.copyOf(animations));
    }

    /**
     * Does nothing when no snapshot is stored for the key or its skeleton has zero bones.
     * Otherwise it builds the compiled rig and compiles each clip against it; the results are
     * discarded, so only the side effects inside AnimationRuntime remain.
     */
    private static void precompileInstalledBones(String runtimeKey) {
        final BoneAnimationManager manager = BoneAnimationManager.getInstance();
        final BoneAnimationManager.ModelRigSnapshot snapshot =
                manager.getModelSnapshot(runtimeKey);
        final Skeleton skeleton = snapshot == null ? null : snapshot.skeleton();
        if (skeleton == null || skeleton.getBoneCount() == 0) return;
        final CompiledRig rig = AnimationRuntime.compiledRig(skeleton);
        for (BoneAnimationData animation : snapshot.animations().values()) {
            AnimationRuntime.compiledBoneClip(rig, animation);
        }
    }

    private static void cleanupSnapshot(CentralModelRegistry.TransientPlayerModel snapshot) {
        if (snapshot == null) return;
        cleanupRuntime(snapshot.runtimeModelKey(), snapshot.model());
    }

    /**
     * Each of the three releases has its own try, so a failure in one is logged and the rest still
     * run. Nothing propagates to callers such as the rejection path in publish or the drain loop
     * in clear.
     */
    private static void cleanupRuntime(String runtimeKey, OBJModel model) {
        try {
            AnimationBaker.removeTransientPlayerAnimations(runtimeKey);
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.warn("Unable to release transient part animations for {}",
                    runtimeKey, failure);
        }
        try {
            clearBoneRuntime(runtimeKey);
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.warn("Unable to release transient bone animations for {}",
                    runtimeKey, failure);
        }
        try {
            OBJModelVboCache.requestInvalidateModel(model);
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.warn("Unable to invalidate transient player VBO for {}",
                    runtimeKey, failure);
        }
    }

    /**
     * The snapshot's skeleton and animations are captured before clearModel drops the key. Those
     * captured values are what gets invalidated afterwards. With no snapshot, the skeleton is null
     * and the list is empty.
     */
    private static void clearBoneRuntime(String runtimeKey) {
        final BoneAnimationManager manager = BoneAnimationManager.getInstance();
        final BoneAnimationManager.ModelRigSnapshot snapshot =
                manager.getModelSnapshot(runtimeKey);
        final Skeleton skeleton = snapshot == null ? null : snapshot.skeleton();
        final List<BoneAnimationData> animations = snapshot == null
                ? List.of() : new ArrayList<>(snapshot.animations().values());
        manager.clearModel(runtimeKey);
        AnimationRuntime.invalidateBoneAnimations(skeleton, animations);
    }

    /**
     * Carries staged bone data from stageBones to replaceModelData. The skeleton is null when the
     * config had no bones, and the map is unmodifiable.
     */
    private record BoneStage(Skeleton skeleton, Map<String, BoneAnimationData> animations) {
    }
}
