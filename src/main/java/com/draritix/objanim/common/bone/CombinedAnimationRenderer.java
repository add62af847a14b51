/*
 * Poses a model each frame from two sources chosen by a static mode: baked keyframe animations
 * from AnimationBaker, applied as a global rotation and offset plus per-part transforms, and
 * skeletal clips from BoneAnimationManager, posed onto the rig's skeleton. In COMBINED mode both
 * sources are weighted, collected into per-thread maps of pooled nine-float arrays, then merged by
 * part name and written to the model. transformVerticesWithBones separately samples a compiled
 * pose and moves vertex positions through it. Mode and weights are static fields shared by all
 * callers and threads, while the scratch maps and pool are per thread.
 */
package com.draritix.objanim.common.bone;

import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.animation.runtime.AnimationRuntime;
import com.draritix.objanim.common.animation.runtime.CompiledBoneClip;
import com.draritix.objanim.common.animation.runtime.CompiledRig;
import com.draritix.objanim.common.animation.runtime.PoseBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Комбинированный рендерер анимаций
 * Может использовать как ключевые кадры, так и скелетную анимацию
 */
public class CombinedAnimationRenderer {

    public enum AnimationMode {
        KEYFRAME_ONLY,    // Только ключевые кадры
        BONE_ONLY,        // Только скелетная анимация
        COMBINED          // Комбинированный режим
    }

    /**
     * Process-wide settings read by applyAnimations and applyCombinedAnimation; changing them
     * affects every model at once.
     */
    private static AnimationMode currentMode = AnimationMode.KEYFRAME_ONLY;
    private static float boneBlendWeight = 1.0f;
    private static float keyframeBlendWeight = 1.0f;

    /**
     * Устанавливает режим анимации
     */
    public static void setMode(AnimationMode mode) {
        currentMode = mode;
    }

    /**
     * Возвращает текущий режим
     */
    public static AnimationMode getMode() {
        return currentMode;
    }

    /**
     * Устанавливает вес скелетной анимации (для COMBINED режима)
     */
    public static void setBoneBlendWeight(float weight) {
        // Clamped to [0, 1], e.g. 1.7 becomes 1 and −0.2 becomes 0; only applyCombinedAnimation
        // reads the weights.
        boneBlendWeight = Math.max(0, Math.min(1, weight));
    }

    /**
     * Устанавливает вес ключевых кадров (для COMBINED режима)
     */
    public static void setKeyframeBlendWeight(float weight) {
        keyframeBlendWeight = Math.max(0, Math.min(1, weight));
    }

    /**
     * Применяет анимацию к модели
     */
    public static void applyAnimations(OBJModel model, String modelPath,
                                       String animationName, int frame, float partialTick) {
        // A null model makes the call a no-op in every mode.
        if (model == null) return;

        switch (currentMode) {
            case KEYFRAME_ONLY:
                applyKeyframeAnimation(model, modelPath, animationName, frame, partialTick);
                break;
            case BONE_ONLY:
                applyBoneAnimation(model, modelPath, animationName, frame, partialTick);
                break;
            case COMBINED:
                // Комбинированная анимация: сначала применяем ключевые кадры,
                // затем накладываем скелетную анимацию поверх
                applyCombinedAnimation(model, modelPath, animationName, frame, partialTick);
                break;
        }
    }

    /**
     * Применяет только ключевые кадры
     */
    private static void applyKeyframeAnimation(OBJModel model, String modelPath,
                                               String animationName, int frame, float partialTick) {
        // If either lookup returns null, the model is left untouched.
        AnimationBaker.BakedAnimation anim = AnimationBaker.getBakedAnimation(modelPath, animationName);
        if (anim == null) return;

        AnimationBaker.BakedFrame bakedFrame = anim.getFrameForInterpolation(frame, partialTick);
        if (bakedFrame == null) return;

        // Глобальная трансформация
        OBJModel.Transform globalT = bakedFrame.globalTransform.get("__global__");
        if (globalT != null) {
            model.setRotation(globalT.rx, globalT.ry, globalT.rz);
            model.setOffset(globalT.ox, globalT.oy, globalT.oz);
        }

        // Трансформации частей
        Map<String, OBJModel.Transform> partTransforms =
                bakedFrame.partTransforms.get(animationName);
        if (partTransforms != null) {
            for (Map.Entry<String, OBJModel.Transform> e : partTransforms.entrySet()) {
                OBJModel.Transform t = e.getValue();
                model.setPartTransform(e.getKey(), t.rx, t.ry, t.rz, t.ox, t.oy, t.oz);
                model.setPartScale(e.getKey(), t.sx, t.sy, t.sz);
            }
        }
    }

    /**
     * Применяет только скелетную анимацию (к скелету, не к частям модели)
     */
    private static void applyBoneAnimation(OBJModel model, String modelPath,
                                           String animationName, int frame, float partialTick) {
        // Poses the rig's skeleton only and writes nothing to the model, so the result is visible
        // only to code that later reads the skeleton.
        BoneAnimationManager.ModelRigSnapshot rig =
                BoneAnimationManager.getInstance().getModelSnapshot(modelPath);
        Skeleton skeleton = rig == null ? null : rig.skeleton();

        if (skeleton == null || skeleton.getBoneCount() == 0) return;

        BoneAnimationData animData = rig.animation(animationName);
        if (animData == null) return;

        // Применяем скелетную анимацию
        float frameFloat = frame + partialTick;
        // Frame and partial tick are joined into a fractional frame, e.g. frame 12 with
        // partialTick 0.25 samples at 12.25.
        animData.applyToSkeleton(skeleton, frameFloat);
    }

    /**
     * Per-thread scratch state, so concurrent callers never share maps or arrays; each float[9]
     * holds rotation x/y/z at indices 0–2, offset x/y/z at 3–5 and scale x/y/z at 6–8.
     */
    private static final ThreadLocal<Map<String, float[]>> TL_KEYFRAME_TRANSFORMS = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Map<String, float[]>> TL_BONE_TRANSFORMS = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<List<float[]>> TL_FLOAT9_POOL = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Pops the most recently released array or allocates a new one; callers overwrite all nine
     * entries because a reused array still holds old values.
     */
    private static float[] acquireFloat9() {
        List<float[]> pool = TL_FLOAT9_POOL.get();
        if (!pool.isEmpty()) {
            return pool.remove(pool.size() - 1);
        }
        return new float[9];
    }

    private static void releaseFloat9(float[] arr) {
        TL_FLOAT9_POOL.get().add(arr);
    }

    /**
     * Комбинированная анимация
     * Ключевые кадры + скелетная анимация с весами
     */
    private static void applyCombinedAnimation(OBJModel model, String modelPath,
                                               String animationName, int frame, float partialTick) {
        Map<String, float[]> keyframeTransforms = TL_KEYFRAME_TRANSFORMS.get();
        Map<String, float[]> boneTransforms = TL_BONE_TRANSFORMS.get();

        // Arrays from the previous call go back to the pool before the maps are cleared; clearing
        // first would drop them and force fresh allocations on every call.
        for (float[] arr : keyframeTransforms.values()) releaseFloat9(arr);
        for (float[] arr : boneTransforms.values()) releaseFloat9(arr);
        
        // 1. Собираем трансформации от ключевых кадров
        keyframeTransforms.clear();
        boneTransforms.clear();

        AnimationBaker.BakedAnimation keyframeAnim =
                AnimationBaker.getBakedAnimation(modelPath, animationName);

        // A weight of 0.001 or less skips the keyframe source entirely, which also leaves the
        // model's global rotation and offset as previously set.
        if (keyframeAnim != null && keyframeBlendWeight > 0.001f) {
            AnimationBaker.BakedFrame bakedFrame =
                    keyframeAnim.getFrameForInterpolation(frame, partialTick);

            if (bakedFrame != null) {
                // Глобальная трансформация
                OBJModel.Transform globalT = bakedFrame.globalTransform.get("__global__");
                // Rotation and offset scale toward zero with the weight, e.g. rx 40 at weight 0.5
                // becomes 20.
                if (globalT != null) {
                    model.setRotation(
                            globalT.rx * keyframeBlendWeight,
                            globalT.ry * keyframeBlendWeight,
                            globalT.rz * keyframeBlendWeight
                    );
                    model.setOffset(
                            globalT.ox * keyframeBlendWeight,
                            globalT.oy * keyframeBlendWeight,
                            globalT.oz * keyframeBlendWeight
                    );
                }

                // Сохраняем трансформации частей
                Map<String, OBJModel.Transform> partTransforms =
                        bakedFrame.partTransforms.get(animationName);
                if (partTransforms != null) {
                    for (Map.Entry<String, OBJModel.Transform> e : partTransforms.entrySet()) {
                        OBJModel.Transform t = e.getValue();
                        float[] arr = acquireFloat9();
                        arr[0] = t.rx * keyframeBlendWeight;
                        arr[1] = t.ry * keyframeBlendWeight;
                        arr[2] = t.rz * keyframeBlendWeight;
                        arr[3] = t.ox * keyframeBlendWeight;
                        arr[4] = t.oy * keyframeBlendWeight;
                        arr[5] = t.oz * keyframeBlendWeight;
                        // Scale blends from identity rather than from zero, e.g. sx 2 at weight
                        // 0.5 gives 1 + 1 × 0.5 = 1.5, and weight 0 gives 1.
                        arr[6] = 1.0f + (t.sx - 1.0f) * keyframeBlendWeight;
                        arr[7] = 1.0f + (t.sy - 1.0f) * keyframeBlendWeight;
                        arr[8] = 1.0f + (t.sz - 1.0f) * keyframeBlendWeight;
                        keyframeTransforms.put(e.getKey(), arr);
                    }
                }
            }
        }

        // 2. Собираем трансформации от костей
        BoneAnimationManager.ModelRigSnapshot rig =
                BoneAnimationManager.getInstance().getModelSnapshot(modelPath);
        Skeleton skeleton = rig == null ? null : rig.skeleton();

        if (skeleton != null && skeleton.getBoneCount() > 0 && boneBlendWeight > 0.001f) {
            BoneAnimationData animData = rig.animation(animationName);

            if (animData != null) {
                float frameFloat = frame + partialTick;
                // applyToSkeleton changes the shared skeleton in place, and the weighted values
                // are then read back from each bone.
                animData.applyToSkeleton(skeleton, frameFloat);

                // Сохраняем трансформации костей с весом
                for (Bone bone : skeleton.getAllBones()) {
                    float[] arr = acquireFloat9();
                    arr[0] = bone.getRotationX() * boneBlendWeight;
                    arr[1] = bone.getRotationY() * boneBlendWeight;
                    arr[2] = bone.getRotationZ() * boneBlendWeight;
                    // Bones contribute no offset, so in this mode only rotation and scale come
                    // from the skeleton.
                    arr[3] = 0f; arr[4] = 0f; arr[5] = 0f;
                    arr[6] = 1.0f + (bone.getScaleX() - 1.0f) * boneBlendWeight;
                    arr[7] = 1.0f + (bone.getScaleY() - 1.0f) * boneBlendWeight;
                    arr[8] = 1.0f + (bone.getScaleZ() - 1.0f) * boneBlendWeight;
                    // Bone names are matched against model part names; a later bone with the same
                    // name replaces the earlier map entry.
                    boneTransforms.put(bone.getName(), arr);
                }
            }
        }

        // 3. Комбинируем трансформации
        // Применяем трансформации частей от ключевых кадров и костей
        for (Map.Entry<String, float[]> e : keyframeTransforms.entrySet()) {
            String part = e.getKey();
            float[] kf = e.getValue();
            float[] bn = boneTransforms.get(part);

            float rx = kf[0], ry = kf[1], rz = kf[2];
            float ox = kf[3], oy = kf[4], oz = kf[5];
            float sx = kf[6], sy = kf[7], sz = kf[8];

            // Where both sources name a part, rotations and offsets add while scales multiply,
            // e.g. keyframe rx 20 plus bone rx 10 gives 30, and scale 1.5 × 1.2 gives 1.8.
            if (bn != null) {
                rx += bn[0]; ry += bn[1]; rz += bn[2];
                ox += bn[3]; oy += bn[4]; oz += bn[5];
                sx *= bn[6]; sy *= bn[7]; sz *= bn[8];
            }

            model.setPartTransform(part, rx, ry, rz, ox, oy, oz);
            model.setPartScale(part, sx, sy, sz);
        }

        // 4. Применяем части, которые есть только в костях
        for (Map.Entry<String, float[]> e : boneTransforms.entrySet()) {
            // Parts named only by the skeleton are applied with the bone values alone, so each key
            // of either map reaches the model exactly once.
            if (!keyframeTransforms.containsKey(e.getKey())) {
                float[] bn = e.getValue();
                model.setPartTransform(e.getKey(), bn[0], bn[1], bn[2], bn[3], bn[4], bn[5]);
                model.setPartScale(e.getKey(), bn[6], bn[7], bn[8]);
            }
        }
    }

    /**
     * Применяет скелетную анимацию к вершинам меша
     * Полезно для skinned mesh
     */
    public static float[][] transformVerticesWithBones(OBJModel model, String modelPath,
                                                       String animationName, float frameFloat,
                                                       float[][] originalVertices) {
        BoneAnimationManager.ModelRigSnapshot rig =
                BoneAnimationManager.getInstance().getModelSnapshot(modelPath);
        Skeleton skeleton = rig == null ? null : rig.skeleton();

        // Without a skeleton or with no bones, the input array itself is returned, not a copy.
        if (skeleton == null || skeleton.getBoneCount() == 0) {
            return originalVertices;
        }

        PoseBuffer pose;
        BoneAnimationData animData = rig.animation(animationName);
        if (animData != null) {
            // The compiled clip is sampled in half-frame buckets: frameFloat 3.7 gives floor(7.4),
            // i.e. bucket 7.
            CompiledRig compiledRig = AnimationRuntime.compiledRig(skeleton);
            CompiledBoneClip clip = AnimationRuntime.compiledBoneClip(compiledRig, animData);
            // Два сэмпла позы на кадр
            pose = clip.poseForBucket((int) Math.floor(frameFloat * 2.0f));
        } else {
            // Without the named clip, the skeleton's current pose is captured and used as is.
            pose = PoseBuffer.capture(skeleton);
        }

        // Трансформируем вершины
        float[][] transformed = new float[originalVertices.length][];
        for (int i = 0; i < originalVertices.length; i++) {
            float[] v = originalVertices[i];
            // Entries that are null or shorter than three floats are passed through by reference.
            if (v == null || v.length < 3) {
                transformed[i] = v;
                continue;
            }

            transformed[i] = new float[v.length];
            // Only the first three floats are treated as a position; anything from index 3 onward
            // is copied unchanged.
            pose.transformPositionInto(transformed[i], v[0], v[1], v[2]);

            // Копируем остальные данные (нормали, UV и т.д.)
            if (v.length > 3) {
                System.arraycopy(v, 3, transformed[i], 3, v.length - 3);
            }
        }

        // Each vertex that has a position comes back as a new array, and this loop does not write
        // to originalVertices.
        return transformed;
    }
}
