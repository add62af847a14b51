/*
 * Poses an OBJModel for the current frame from an entity's active animation. Two entry points pick
 * where in the loop the entity is. One uses the shared game time, so all entities with the same
 * activity stay in step. The other uses the entity's own animation tick. Both prefer a baked
 * animation from AnimationBaker and otherwise fall back to applyAnimationAtFrame, which
 * interpolates JSON keyframes. That fallback may play a keyframe sound, then sets the model-wide
 * transform and then per-part transforms, each layered on base transforms held in OBJEntityData.
 */
package com.draritix.objanim.client.render;

import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.CustomSoundManager;
import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.OBJModel;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Applies yapılandırılmış (JSON) animasyonları bir {@link OBJModel} örneğine uygular.
 * Lerp (enterpolasyon) ile keyframe'ler arası geçiş hesaplanır.
 * 
 * <p>Seçilen aktivite için <i>baked</i> animasyon (örneklenmiş kareler) bulunursa
 * yalnızca o kare uygulanır; bulunmazsa keyframe tabanlı animasyon kullanılır.</p>
 */
public class OBJEntityAnimator {

    /**
     * Animasyonu entity'nin kendi sayacı yerine oyun zamanına göre uygular; böylece
     * aynı aktivitedeki tüm entity'ler aynı karede olur.
     */
    public static void applyAnimationUsingGlobalTime(OBJEntityData data, OBJModel model, long gameTime, float partialTicks) {
        // Missing data or model means nothing is posed.
        if (data == null || model == null) return;

        String activity = data.getCurrentActivity();
        // With no activity the model is left untouched and keeps whatever pose it last had.
        if (activity == null || activity.isEmpty()) return;

        AnimationBaker.BakedAnimation baked = AnimationBaker.getEntityAnimation(activity);
        if (baked != null && !baked.frames.isEmpty()) {
            // The baked path hands frame selection to frameAt and returns, so keyframe data is
            // never consulted when a non-empty baked animation exists.
            AnimationBaker.applyBakedFrame(model, baked, baked.frameAt(gameTime, partialTicks));
            return;
        }

        // Baked yoksa JSON keyframe tabanlı animasyona geri dön.
        List<Keyframe> globalKeyframes = data.getCurrentKeyframes();
        Map<String, List<Keyframe>> partAnimations = data.getCurrentPartAnimations();

        // The loop length is the longest list among the global and per-part keyframes. For
        // example, 3 global and 5 part keyframes give 5; shorter lists wrap by modulo later.
        int globalSize = globalKeyframes == null ? 0 : globalKeyframes.size();
        int partSize = 0;
        for (Map.Entry<String, List<Keyframe>> e : partAnimations.entrySet()) {
            if (e.getValue() != null) partSize = Math.max(partSize, e.getValue().size());
        }
        int size = Math.max(globalSize, partSize);
        // No keyframes anywhere means there is nothing to animate.
        if (size <= 0) return;

        // Her keyframe 20 tick sürer.
        float ticksPerSecond = 20.0f;
        // One full cycle in ticks, e.g. 5 keyframes give 100 ticks.
        float totalTicks = size * ticksPerSecond;
        // gameTime is reduced modulo the cycle while still a long, before partialTicks is added,
        // so float precision stays good late in a world. The outer modulo keeps the sum inside [0,
        // totalTicks). Example: gameTime 1234, partialTicks 0.5, cycle 100 gives 34.5.
        float tt = (gameTime % (long) totalTicks + partialTicks) % totalTicks;
        // Continuing the example, 34.5 / 20 gives keyframe index 1.
        int a = ((int) (tt / ticksPerSecond)) % size;
        // Continuing, 14.5 / 20 gives t = 0.725 toward the next keyframe.
        float t = (tt % ticksPerSecond) / ticksPerSecond; // 0..1 arası normalize

        // The delegate recomputes the list sizes and chooses the following keyframe itself.
        applyAnimationAtFrame(data, model, a, t);
    }

    /**
     * Var olan {@link OBJModel} üzerine animasyonu entity'nin animasyon sayacına göre uygular.
     * Baked animasyon varsa yalnızca onun karesini uygular, yoksa keyframe-tabanlı
     * JSON animasyonunu enterpole ederek uygular.
     */
    public static void applyAnimation(OBJEntityData data, OBJModel model, float partialTicks) {
        if (data == null || model == null) return;

        String activity = data.getCurrentActivity();
        if (activity == null || activity.isEmpty()) return;

        // Öncelik verilecek: bakılan (baked) animasyon varsa onu kullan.
        AnimationBaker.BakedAnimation baked = AnimationBaker.getEntityAnimation(activity);
        if (baked != null && !baked.frames.isEmpty()) {
            int f = baked.frames.size();
            // Uses the entity's own counter, so entities run independently; partialTicks smooths
            // motion between ticks.
            float tt = data.getAnimationTick() + partialTicks;
            // A non-positive frame duration is treated as one tick, which keeps the divisions
            // below from being by zero.
            float frameDuration = baked.frameDurationTicks > 0 ? baked.frameDurationTicks : 1.0f;
            float total = f * frameDuration;
            // Example: 4 frames of 2.5 ticks give a cycle of 10. At tt = 23.4, t = 3.4 and the
            // frame index is 1.
            float t = tt % total;
            int fi = ((int) (t / frameDuration)) % f;

            // Baked frames are shown whole, with no blending between neighbouring frames.
            AnimationBaker.applyBakedFrame(model, baked, fi);
            return;
        }

        // Baked yoksa JSON keyframe tabanlı animasyona geri dön.
        List<Keyframe> globalKeyframes = data.getCurrentKeyframes();
        Map<String, List<Keyframe>> partAnimations = data.getCurrentPartAnimations();

        int globalSize = globalKeyframes == null ? 0 : globalKeyframes.size();
        int partSize = 0;
        for (Map.Entry<String, List<Keyframe>> e : partAnimations.entrySet()) {
            if (e.getValue() != null) partSize = Math.max(partSize, e.getValue().size());
        }
        int size = Math.max(globalSize, partSize);
        if (size <= 0) return;

        // Her keyframe 20 tick sürer.
        float ticksPerSecond = 20.0f; // standart döngü ritmi
        // Example: 3 keyframes make a 60-tick cycle. At tick 75 with partialTicks 0.5, tt is 15.5,
        // so a = 0 and t = 0.775.
        float tt = (data.getAnimationTick() + partialTicks) % (size * ticksPerSecond);
        int a = ((int) (tt / ticksPerSecond)) % size;
        int b = (a + 1) % size;
        float t = (tt % ticksPerSecond) / ticksPerSecond; // 0..1 arası normalize

        // Delegiye ilet: eldeki keyframe'lere ve interpolasyon oranına göre uygula
        applyAnimationAtFrame(data, model, a, t);
    }

    /**
     * Belirli bir keyframe indeksi ve interpolasyon değeriyle transformu uygular.
     */
    public static void applyAnimationAtFrame(OBJEntityData data, OBJModel model, int frameIndex, float t) {
        // data and model are dereferenced without checks here, so callers must pass non-null
        // values.
        List<Keyframe> globalKeyframes = data.getCurrentKeyframes();
        Map<String, List<Keyframe>> partAnimations = data.getCurrentPartAnimations();

        int globalSize = globalKeyframes == null ? 0 : globalKeyframes.size();
        int partSize = 0;
        for (Map.Entry<String, List<Keyframe>> e : partAnimations.entrySet()) {
            if (e.getValue() != null) partSize = Math.max(partSize, e.getValue().size());
        }
        int size = Math.max(globalSize, partSize);
        if (size <= 0) return;

        // floorMod maps any index into range, including negatives: -1 with size 4 becomes 3.
        int a = Math.floorMod(frameIndex, size);
        // b is the next keyframe, and the last one wraps to the first, so the loop blends smoothly
        // back to its start.
        int b = (a + 1) % size;

        // Ses tetiklemeyi yalnızca t küçükken (karenin başlangıcı) kontrol et.
        // Eğer keyframe global veya herhangi bir parça için sesle eşleşiyorsa ve tetikleme koşulu varsa çal.
        try {
            String activity = data.getCurrentActivity();
            // With 20-tick keyframes, t < 0.05 means the first tick of a keyframe. This runs on
            // every call in that window, so whether a sound repeats is up to
            // shouldTriggerSoundFor.
            if (t < 0.05f) {
                if (data.shouldTriggerSoundFor(activity, a)) {
                    String sound = null;
                    Keyframe soundKf = null;
                    // A sound on the global keyframe wins. Otherwise the first part list, in map
                    // iteration order, whose keyframe at this index has a sound is used.
                    if (globalSize > 0) {
                        Keyframe k = globalKeyframes.get(a % globalSize);
                        if (k != null && k.soundPath != null && !k.soundPath.isEmpty()) {
                            sound = k.soundPath;
                            soundKf = k;
                        }
                    }
                    if (sound == null) {
                        for (Map.Entry<String, List<Keyframe>> e : partAnimations.entrySet()) {
                            List<Keyframe> list = e.getValue();
                            if (list != null && !list.isEmpty()) {
                                Keyframe k = list.get(a % list.size());
                                if (k != null && k.soundPath != null && !k.soundPath.isEmpty()) {
                                    sound = k.soundPath;
                                    soundKf = k;
                                    break;
                                }
                            }
                        }
                    }
                    if (sound != null) {
                        // Keyframe şans ve modunu değerlendir (yoksa varsayılan - ANY)
                        float chance = 1.0f;
                        String mode = "ANY";
                        if (soundKf != null) {
                            // Chance is clamped to [0, 1]. r comes from [0, 1), so a chance of 1
                            // always passes and 0.3 passes about 30% of the time.
                            if (soundKf.soundChance != null) chance = Math.max(0f, Math.min(1f, soundKf.soundChance));
                            if (soundKf.soundMode != null && !soundKf.soundMode.isBlank()) mode = soundKf.soundMode;
                        }
                        boolean allowed = checkSoundCondition(mode, data);
                        float r = (float) ThreadLocalRandom.current().nextDouble();
                        if (allowed && r <= chance) {
                            // Any exception from sound lookup or playback is swallowed below, so
                            // posing still continues.
                            CustomSoundManager.playFromConfigPath(sound);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Global katman enterpolasyonu
        float gRx = data.getGlobalRotationX();
        float gRy = data.getGlobalRotationY();
        float gRz = data.getGlobalRotationZ();
        float gOx = data.getGlobalOffsetX();
        float gOy = data.getGlobalOffsetY();
        float gOz = data.getGlobalOffsetZ();
        float gSx = data.getGlobalScaleX();
        float gSy = data.getGlobalScaleY();
        float gSz = data.getGlobalScaleZ();

        if (globalSize > 0) {
            Keyframe ka = globalKeyframes.get(a % globalSize);
            Keyframe kb = globalKeyframes.get(b % globalSize);
            model.setRotation(gRx + lerp(ka.rotationX, kb.rotationX, t), gRy + lerp(ka.rotationY, kb.rotationY, t), gRz + lerp(ka.rotationZ, kb.rotationZ, t));
            model.setOffset(gOx + lerp(ka.offsetX, kb.offsetX, t), gOy + lerp(ka.offsetY, kb.offsetY, t), gOz + lerp(ka.offsetZ, kb.offsetZ, t));
            // Example: base scale 2 with keyframe scales 1 and 1.5 at t = 0.5 gives 2 × 1.25 =
            // 2.5.
            model.setScale(gSx * lerp(ka.scaleX, kb.scaleX, t), gSy * lerp(ka.scaleY, kb.scaleY, t), gSz * lerp(ka.scaleZ, kb.scaleZ, t));
        } else {
            // Without global keyframes the model gets exactly its base transform.
            model.setRotation(gRx, gRy, gRz);
            model.setOffset(gOx, gOy, gOz);
            model.setScale(gSx, gSy, gSz);
        }

        // Parça-parça enterpolasyon — parçanın başlangıç transformuna keyframe değerlerini ekler
        boolean anyPartAnim = false;
        for (Map.Entry<String, List<Keyframe>> e : partAnimations.entrySet()) {
            String part = e.getKey();
            List<Keyframe> list = e.getValue();
            if (list == null || list.isEmpty()) continue;

            anyPartAnim = true;
            // The base array is read as rotation at 0–2, offset at 3–5 and scale at 6–8. A missing
            // or short array falls back to zero rotation and offset with unit scale.
            float[] pgt = data.getPartGlobalTransform(part);
            float pGRx = 0, pGRy = 0, pGRz = 0, pGOx = 0, pGOy = 0, pGOz = 0, pGSx = 1f, pGSy = 1f, pGSz = 1f;
            if (pgt != null && pgt.length >= 9) {
                pGRx = pgt[0]; pGRy = pgt[1]; pGRz = pgt[2];
                pGOx = pgt[3]; pGOy = pgt[4]; pGOz = pgt[5];
                pGSx = pgt[6]; pGSy = pgt[7]; pGSz = pgt[8];
            }

            // Indices wrap per list. A 2-keyframe part in a 5-keyframe cycle at a = 3 uses
            // keyframe 1, and b = 4 maps to keyframe 0.
            Keyframe ka = list.get(a % list.size());
            Keyframe kb = list.get(b % list.size());

            float rx = pGRx + lerp(ka.rotationX, kb.rotationX, t);
            float ry = pGRy + lerp(ka.rotationY, kb.rotationY, t);
            float rz = pGRz + lerp(ka.rotationZ, kb.rotationZ, t);

            float ox = pGOx + lerp(ka.offsetX, kb.offsetX, t);
            float oy = pGOy + lerp(ka.offsetY, kb.offsetY, t);
            float oz = pGOz + lerp(ka.offsetZ, kb.offsetZ, t);

            float sx = pGSx * lerp(ka.scaleX, kb.scaleX, t);
            float sy = pGSy * lerp(ka.scaleY, kb.scaleY, t);
            float sz = pGSz * lerp(ka.scaleZ, kb.scaleZ, t);

            model.setPartTransform(part, rx, ry, rz, ox, oy, oz);
            model.setPartScale(part, sx, sy, sz);
        }

        // Anahtar karesi olmayan parçalara yalnızca parça başlangıç transformunu uygula.
        try {
            // Parts without keyframes get only their base transform. Parts lacking a 9-value base
            // are left as they were.
            for (String pi : model.getParts()) {
                if (partAnimations.containsKey(pi) && partAnimations.get(pi) != null && !partAnimations.get(pi).isEmpty()) continue;
                float[] pgt = data.getPartGlobalTransform(pi);
                if (pgt == null || pgt.length < 9) continue;
                model.setPartTransform(pi, pgt[0], pgt[1], pgt[2], pgt[3], pgt[4], pgt[5]);
                model.setPartScale(pi, pgt[6], pgt[7], pgt[8]);
            }
        } catch (Throwable ignored) {
        }

        int modelParts = 0;
        try {
            // Any failure reading the parts counts as a model with no parts.
            modelParts = model.getParts() != null ? model.getParts().size() : 0;
        } catch (Throwable ignored) {}
        // Edge-case: hiç partAnimation yoksa ama global keyframe var VE model'de
        // en az bir parça varsa, global değerleri parçalara uygula.
        if (!anyPartAnim && modelParts > 0 && globalSize > 0) {
            // Modelin global transformunu tüm parçalara kopyala.
            float rx = model.getRotationX();
            float ry = model.getRotationY();
            float rz = model.getRotationZ();
            float ox = model.getOffsetX();
            float oy = model.getOffsetY();
            float oz = model.getOffsetZ();
            float sx = model.getScaleX();
            float sy = model.getScaleY();
            float sz = model.getScaleZ();

            // Copies the model-wide transform just set onto every part. This overwrites the base
            // part transforms applied by the loop above.
            try {
                for (String pi : model.getParts()) {
                    model.setPartTransform(pi, rx, ry, rz, ox, oy, oz);
                    model.setPartScale(pi, sx, sy, sz);
                }
            } catch (Throwable ignored) {}
        }

        // Eğer global keyframe listesi boş ve model en fazla bir parçalıysa,
        // ilk boş olmayan parça animasyonunu modelin global transformuna kopyala.
        if (globalSize == 0 && anyPartAnim && modelParts <= 1) {
            // The first non-empty part list, in map iteration order, drives the model-wide
            // transform without the base global values. The part transform set earlier is kept as
            // well.
            for (Map.Entry<String, List<Keyframe>> e : partAnimations.entrySet()) {
                List<Keyframe> list = e.getValue();
                if (list == null || list.isEmpty()) continue;
                Keyframe ka = list.get(a % list.size());
                Keyframe kb = list.get(b % list.size());
                model.setRotation(lerp(ka.rotationX, kb.rotationX, t), lerp(ka.rotationY, kb.rotationY, t), lerp(ka.rotationZ, kb.rotationZ, t));
                model.setOffset(lerp(ka.offsetX, kb.offsetX, t), lerp(ka.offsetY, kb.offsetY, t), lerp(ka.offsetZ, kb.offsetZ, t));
                model.setScale(lerp(ka.scaleX, kb.scaleX, t), lerp(ka.scaleY, kb.scaleY, t), lerp(ka.scaleZ, kb.scaleZ, t));
                break;
            }
        }
    }

    /**
     * Basit sesli koşullu değerlendirme. Desteklenen modlar: ANY/ALWAYS/RANDOM, NIGHT ve
     * aktivite adına göre IDLE, RUNNING, ATTACK, ATTACKED, EATING, DRINKING, LYING, SLEEPING.
     * Bilinmeyen mod olursa true döner.
     */
    private static boolean checkSoundCondition(String mode, OBJEntityData data) {
        try {
            // Locale.ROOT keeps upper-casing independent of the user's locale, so " night " still
            // matches NIGHT.
            String m = mode == null ? "ANY" : mode.trim().toUpperCase(Locale.ROOT);
            if (m.isEmpty()) m = "ANY";
            if (m.equals("ANY") || m.equals("ALWAYS") || m.equals("RANDOM")) return true;
            if (m.equals("NIGHT")) {
                try {
                    ClientLevel lvl = Minecraft.getInstance().level;
                    // With no level loaded the sound is allowed.
                    if (lvl == null) return true;
                    // Day time keeps growing across days, so it is reduced to the current day. For
                    // example, 37000 becomes 13000, which counts as night.
                    long day = lvl.getDayTime() % 24000L;
                    // Minecraft'ta gece genellikle ~13000 - 23000 aralığına yakındır
                    return day >= 13000L && day < 23000L;
                } catch (Throwable ignored) {
                    return true;
                }
            }
            // Aktivite tabanlı koşullar: aktivite adında ilgili kelimenin geçip geçmediğine bakar
            String act = null;
            try {
                if (data != null && data.getCurrentActivity() != null) act = data.getCurrentActivity();
            } catch (Throwable ignored) {}
            // Matching is a case-insensitive substring test. For example, the activity "Walk_Slow"
            // satisfies RUNNING.
            String a = act == null ? "" : act.toLowerCase(Locale.ROOT);
            switch (m) {
                case "IDLE": return a.contains("idle");
                case "RUNNING": return a.contains("run") || a.contains("walk") || a.contains("sprint");
                case "ATTACK": return a.contains("attack");
                case "ATTACKED": return a.contains("attack");
                case "EATING": return a.contains("eat") || a.contains("graze");
                case "DRINKING": return a.contains("drink");
                case "LYING": return a.contains("lie") || a.contains("lay");
                case "SLEEPING": return a.contains("sleep");
                // Unrecognised modes allow the sound.
                default:
                    return true;
            }
        } catch (Throwable t) {
            // Any failure while evaluating a mode allows the sound rather than blocking it.
            return true;
        }
    }

    /**
     * Linear blend: t = 0 gives a and t = 1 gives b. For example, lerp(10, 30, 0.25) = 15.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
