package com.draritix.objanim.common.bone;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Published skeletons and bone animations per model path. Each model is held as one immutable
 * snapshot that is swapped whole, so a reader sees the skeleton and its animations of one
 * generation together.
 */
public final class BoneAnimationManager {
    private static final BoneAnimationManager INSTANCE = new BoneAnimationManager();

    private final Map<String, ModelRigSnapshot> models = new ConcurrentHashMap<>();

    private BoneAnimationManager() {}

    public static BoneAnimationManager getInstance() {
        return INSTANCE;
    }

    /** One generation of a model's rig: its skeleton (may be null) and animations by name. */
    public record ModelRigSnapshot(Skeleton skeleton, Map<String, BoneAnimationData> animations) {
        public ModelRigSnapshot {
            animations = Collections.unmodifiableMap(new LinkedHashMap<>(animations));
        }

        public BoneAnimationData animation(String name) {
            return name == null ? null : animations.get(name);
        }

        /** A blank request means "idle"; a key miss falls back to an animation carrying that name. */
        public BoneAnimationData resolveAnimation(String requested) {
            String name = requested == null || requested.isBlank() ? "idle" : requested;
            BoneAnimationData direct = animations.get(name);
            if (direct != null) return direct;
            for (BoneAnimationData data : animations.values()) {
                if (name.equals(data.getName())) return data;
            }
            return null;
        }
    }

    public ModelRigSnapshot getModelSnapshot(String modelPath) {
        return modelPath == null ? null : models.get(modelPath);
    }

    /**
     * Replaces the model's skeleton and every animation at once with copies of the given data.
     * The whole map is checked first: a blank name or a null animation throws
     * IllegalArgumentException and the published data stays as it was.
     */
    public void replaceModelData(String modelPath, Skeleton skeleton,
                                 Map<String, BoneAnimationData> animations) {
        if (modelPath == null || modelPath.isBlank()) {
            throw new IllegalArgumentException("model path is empty");
        }
        Map<String, BoneAnimationData> staged = new LinkedHashMap<>();
        if (animations != null) {
            for (Map.Entry<String, BoneAnimationData> entry : animations.entrySet()) {
                if (entry.getKey() == null || entry.getKey().isBlank()) {
                    throw new IllegalArgumentException("bone animation name is empty");
                }
                if (entry.getValue() == null) {
                    throw new IllegalArgumentException("bone animation is null: " + entry.getKey());
                }
                staged.put(entry.getKey(), entry.getValue().copy());
            }
        }
        publish(modelPath, skeleton == null ? null : skeleton.copy(), staged);
    }

    public Skeleton getSkeleton(String modelPath) {
        ModelRigSnapshot snapshot = getModelSnapshot(modelPath);
        return snapshot == null ? null : snapshot.skeleton();
    }

    public synchronized void setSkeleton(String modelPath, Skeleton skeleton) {
        ModelRigSnapshot current = models.get(modelPath);
        publish(modelPath, skeleton, current == null ? Map.of() : current.animations());
    }

    public BoneAnimationData getAnimation(String modelPath, String name) {
        ModelRigSnapshot snapshot = getModelSnapshot(modelPath);
        return snapshot == null ? null : snapshot.animation(name);
    }

    public synchronized void setAnimation(String modelPath, String name, BoneAnimationData data) {
        if (name == null || name.isBlank() || data == null) return;
        ModelRigSnapshot current = models.get(modelPath);
        Map<String, BoneAnimationData> next = new LinkedHashMap<>(
                current == null ? Map.of() : current.animations());
        next.put(name, data);
        publish(modelPath, current == null ? null : current.skeleton(), next);
    }

    public synchronized void removeAnimation(String modelPath, String name) {
        ModelRigSnapshot current = models.get(modelPath);
        if (current == null || !current.animations().containsKey(name)) return;
        Map<String, BoneAnimationData> next = new LinkedHashMap<>(current.animations());
        next.remove(name);
        publish(modelPath, current.skeleton(), next);
    }

    public Set<String> getAnimationNames(String modelPath) {
        ModelRigSnapshot snapshot = getModelSnapshot(modelPath);
        return snapshot == null ? Set.of() : snapshot.animations().keySet();
    }

    public synchronized void clearModel(String modelPath) {
        if (modelPath != null) models.remove(modelPath);
    }

    /** An empty generation (no skeleton, no animations) removes the model. */
    private synchronized void publish(String modelPath, Skeleton skeleton,
                                      Map<String, BoneAnimationData> animations) {
        if (skeleton == null && animations.isEmpty()) {
            models.remove(modelPath);
        } else {
            models.put(modelPath, new ModelRigSnapshot(skeleton, animations));
        }
    }
}
