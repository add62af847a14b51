/*
 * Holds a fixed catalog of keyframed poses for common actions and turns a chosen one into an
 * editable draft, either for a bone skeleton or for a set of model parts. Each preset stores keys
 * per semantic rig role. The preview methods look up the preset, validate the target activity name
 * and refuse to overwrite existing tracks unless replace is set. They then ask BoneRoleResolver
 * which bone or part plays each role and copy the matching keys into a new BoneAnimationData or a
 * map of part keyframe lists. The catalog is built once during static initialization, bounded to
 * the duration and key limits, and shared read-only by every call. Callers check the returned
 * status and use the draft only when ready() is true.
 */
package com.draritix.objanim.client.gui.animator.preset;

import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.animation.PersistedKeyframe;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneKeyframe;
import com.draritix.objanim.common.bone.Skeleton;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.draritix.objanim.common.config.UnifiedModelConfig.InterpolationType;
import com.draritix.objanim.common.config.UnifiedModelConfig.LoopType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Pure preset catalog plus ownership-preserving target resolution and drafting. */
public final class AnimationPresetLibrary {
    /**
     * Ids are registered exactly as written, while definition() lowercases the lookup key, so any
     * new id must be all lowercase or it can never be found.
     */
    public static final String ID_IDLE_BREATHE = "objanim:idle_breathe";
    public static final String ID_WALK = "objanim:walk";
    public static final String ID_RUN = "objanim:run";
    public static final String ID_JUMP = "objanim:jump";
    public static final String ID_LAND = "objanim:land";
    public static final String ID_ATTACK = "objanim:attack";
    public static final String ID_HURT = "objanim:hurt";
    public static final String ID_MINE = "objanim:mine";
    public static final String ID_CHOP = "objanim:chop";
    public static final String ID_DIG = "objanim:dig";
    public static final String ID_SIT = "objanim:sit";
    public static final String ID_STEER = "objanim:steer";
    /**
     * Upper bound for a preset timeline: PresetMetadata clamps durations into 1..240, and
     * boundedTrack drops any key at or beyond the clamped duration.
     */
    public static final int MAX_DURATION_FRAMES = 240;
    /**
     * boundedTrack applies this cap to the frame-sorted keys before its range filter runs, so a
     * track with 20 keys keeps at most its 16 earliest.
     */
    public static final int MAX_KEYS_PER_TRACK = 16;
    /**
     * resolveTargets stops adding role and fallback tracks once its map reaches 32 entries, which
     * caps the tracks in one draft.
     */
    public static final int MAX_OUTPUT_TRACKS = 32;
    /**
     * resolveActivity returns null for longer names, and the preview methods report that null as
     * INVALID_ACTIVITY.
     */
    private static final int MAX_ACTIVITY_LENGTH = 128;

    /**
     * READY is the only status that carries a draft; every other status comes from failure() with
     * a null draft and a user-facing message.
     */
    public enum ApplyStatus { READY, UNKNOWN_PRESET, INVALID_ACTIVITY, REPLACE_REQUIRED, NO_TARGETS }

    public record PresetMetadata(int durationFrames, float fps, float speed, LoopType loopType, int priority, float blendTime) {
        /**
         * Normalizes every field instead of rejecting input. Out-of-range numbers are clamped and
         * non-finite floats fall back to a default, so 500 frames becomes 240, an fps of NaN
         * becomes 20 and a blend time of -1 becomes 0.
         */
        public PresetMetadata {
            durationFrames = Math.max(1, Math.min(MAX_DURATION_FRAMES, durationFrames));
            fps = finiteClamp(fps, 1f, 120f, 20f);
            speed = finiteClamp(speed, 0.01f, 100f, 1f);
            // A missing loop type is treated as looping.
            loopType = loopType == null ? LoopType.LOOP : loopType;
            priority = Math.max(-100, Math.min(100, priority));
            blendTime = finiteClamp(blendTime, 0f, 20f, 0.2f);
        }

        /**
         * Builds a fresh AnimationData carrying this metadata under the given activity name, with
         * a new empty keyframe list for the caller to fill; durationFrames is passed unchanged to
         * setDuration.
         */
        public UnifiedModelConfig.AnimationData toOwnedAnimationData(String activity) {
            UnifiedModelConfig.AnimationData data = new UnifiedModelConfig.AnimationData();
            data.setAnimationName(activity); data.setDuration(durationFrames); data.setLoopType(loopType);
            data.setSpeed(speed); data.setPriority(priority); data.setBlendTime(blendTime);
            data.setKeyframes(new ArrayList<>()); return data;
        }
    }

    public record PresetInfo(String id, String display, String defaultActivity, PresetMetadata metadata) {
        /**
         * Rejects null or blank text and null metadata with IllegalArgumentException; because
         * catalog entries are built during static initialization, a bad descriptor there makes
         * class loading fail.
         */
        public PresetInfo { if (id == null || id.isBlank() || display == null || display.isBlank() || defaultActivity == null || defaultActivity.isBlank() || metadata == null) throw new IllegalArgumentException("invalid preset descriptor"); }
    }

    /**
     * Carries the outcome plus whatever context validation reached. An unknown id leaves preset,
     * activity, metadata and roles null, while REPLACE_REQUIRED has preset, activity and metadata
     * but no roles.
     */
    public record PreviewApplyResult<T>(ApplyStatus status, String message, PresetInfo preset, String targetActivity, PresetMetadata metadata, BoneRoleResolver.Resolution roles, T draft) {
        /**
         * A READY status alone is not enough; the draft must also be present.
         */
        public boolean ready() { return status == ApplyStatus.READY && draft != null; }
    }

    /**
     * Keyed by id in registration order and unmodifiable once buildDefinitions returns.
     */
    private static final Map<String, Definition> DEFINITIONS = buildDefinitions();
    /**
     * Must stay declared after DEFINITIONS, because static fields initialize top to bottom and
     * this stream reads the finished map; toList yields an unmodifiable list in catalog order.
     */
    private static final List<PresetInfo> LIST = DEFINITIONS.values().stream().map(Definition::info).toList();

    private AnimationPresetLibrary() {}
    /**
     * Returns the same shared unmodifiable list on every call.
     */
    public static List<PresetInfo> list() { return LIST; }
    /**
     * Uses the same trim-and-lowercase lookup as the preview methods, so find(" OBJANIM:WALK ")
     * returns the walk preset.
     */
    public static Optional<PresetInfo> find(String id) { Definition def = definition(id); return def == null ? Optional.empty() : Optional.of(def.info); }

    /**
     * Validates in a fixed order and returns at the first failure: preset id, activity name,
     * replace guard, quadruped check, then targets. The replace check runs before role resolution,
     * so a REPLACE_REQUIRED result carries no roles.
     */
    public static PreviewApplyResult<BoneAnimationData> previewApplyBones(String presetId, Skeleton skeleton, Collection<String> selectedBones,
            String targetActivity, BoneAnimationData existingTrack, boolean replace) {
        Definition def = definition(presetId);
        if (def == null) return failure(ApplyStatus.UNKNOWN_PRESET, "Unknown animation preset", null, null, null);
        String activity = resolveActivity(targetActivity, def.info.defaultActivity);
        if (activity == null) return failure(ApplyStatus.INVALID_ACTIVITY, "Animation activity is empty or too long", def.info, null, null);
        // Without replace, any existing bone with at least one key blocks the preview; an
        // animation whose key lists are all empty counts as free.
        if (!replace && hasBoneFrames(existingTrack)) return failure(ApplyStatus.REPLACE_REQUIRED, "The target activity already has bone tracks; confirm Replace", def.info, activity, null);
        BoneRoleResolver.Resolution roles = BoneRoleResolver.resolve(skeleton, selectedBones);
        // Walk and run are refused on a rig that resolves some, but not all four, quadruped leg
        // roles, rather than animating a partial gait; a rig with none of those roles, such as a
        // biped, passes.
        if (isLocomotion(def.info.id) && hasAnyQuadrupedLeg(roles) && !hasCompleteQuadruped(roles))
            return failure(ApplyStatus.NO_TARGETS, "Quadruped walk/run requires all four semantic leg roles", def.info, activity, roles);
        // Role tracks and fallback tracks share one map keyed by bone name, in Role enum order
        // followed by fallback selections.
        Map<String, List<PoseKey>> targets = resolveTargets(def, roles);
        if (targets.isEmpty()) return failure(ApplyStatus.NO_TARGETS, "No matching rig roles; select one or more fallback bones", def.info, activity, roles);

        // Each preset key becomes a new BoneKeyframe, so edits to the draft cannot reach the
        // shared immutable catalog keys.
        BoneAnimationData draft = new BoneAnimationData(activity);
        draft.setTotalFrames(def.info.metadata.durationFrames);
        draft.setFps(def.info.metadata.fps);
        // Only LOOP and PING_PONG set loop to true, so ONCE presets such as attack and the HOLD
        // sit preset get loop false.
        draft.setLoop(isRepeating(def.info.metadata.loopType));
        for (var track : targets.entrySet()) {
            for (PoseKey key : track.getValue()) draft.addKeyframe(track.getKey(), toBoneKey(key));
        }
        // Set again after the keys are added, so that the preset duration is the last value
        // written to the draft.
        draft.setTotalFrames(def.info.metadata.durationFrames);
        // The reported count is the number of distinct bone names after role and fallback tracks
        // have been merged.
        return ready(def, activity, roles, draft, "Preset preview is ready for " + targets.size() + " bone track(s)");
    }

    /**
     * Follows the same validation order as previewApplyBones, but has no quadruped gait check. It
     * works on plain part names and returns a map from part name to new PersistedKeyframe lists.
     */
    public static PreviewApplyResult<Map<String, List<Keyframe>>> previewApplyParts(String presetId, Collection<String> availableParts,
            Collection<String> selectedParts, String targetActivity, Map<String, ? extends List<? extends Keyframe>> existingTracks, boolean replace) {
        Definition def = definition(presetId);
        if (def == null) return failure(ApplyStatus.UNKNOWN_PRESET, "Unknown animation preset", null, null, null);
        String activity = resolveActivity(targetActivity, def.info.defaultActivity);
        if (activity == null) return failure(ApplyStatus.INVALID_ACTIVITY, "Animation activity is empty or too long", def.info, null, null);
        // Any part list holding a key blocks the preview unless replace is set; a null map, or one
        // holding only null or empty lists, does not.
        if (!replace && hasPartFrames(existingTracks)) return failure(ApplyStatus.REPLACE_REQUIRED, "The target activity already has part tracks; confirm Replace", def.info, activity, null);
        BoneRoleResolver.Resolution roles = BoneRoleResolver.resolve(availableParts, selectedParts);
        Map<String, List<PoseKey>> targets = resolveTargets(def, roles);
        if (targets.isEmpty()) return failure(ApplyStatus.NO_TARGETS, "No matching part roles; select one or more fallback parts", def.info, activity, roles);

        // LinkedHashMap keeps the role-then-fallback order from resolveTargets in the returned
        // draft.
        Map<String, List<Keyframe>> draft = new LinkedHashMap<>();
        for (var track : targets.entrySet()) {
            List<Keyframe> frames = new ArrayList<>(track.getValue().size());
            for (PoseKey key : track.getValue()) frames.add(toPartKey(key));
            draft.put(track.getKey(), frames);
        }
        return ready(def, activity, roles, draft, "Preset preview is ready for " + draft.size() + " part track(s)");
    }

    /**
     * Returns null for a null or unmatched id; trimming and Locale.ROOT lowercasing make the
     * lookup ignore surrounding spaces and case without depending on the default locale.
     */
    private static Definition definition(String id) {
        if (id == null) return null;
        return DEFINITIONS.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * A null or blank request falls back to the preset's default activity; otherwise the request
     * is trimmed. The result is rejected if it is blank, longer than 128 characters or contains a
     * NUL character, so "  attack_2 " yields "attack_2" and a 129-character name yields null.
     */
    private static String resolveActivity(String requested, String fallback) {
        String activity = requested == null || requested.isBlank() ? fallback : requested.trim();
        if (activity == null || activity.isBlank() || activity.length() > MAX_ACTIVITY_LENGTH || activity.indexOf('\0') >= 0) return null;
        return activity;
    }

    /**
     * True when any bone has a non-null, non-empty key list; a null animation or a null key map
     * counts as empty.
     */
    private static boolean hasBoneFrames(BoneAnimationData existing) {
        if (existing == null || existing.getAllKeyframes() == null) return false;
        for (List<BoneKeyframe> list : existing.getAllKeyframes().values()) if (list != null && !list.isEmpty()) return true;
        return false;
    }

    private static boolean hasPartFrames(Map<String, ? extends List<? extends Keyframe>> existing) {
        if (existing == null) return false;
        for (List<? extends Keyframe> list : existing.values()) if (list != null && !list.isEmpty()) return true;
        return false;
    }

    /**
     * Walks every Role in enum order and adds the preset's keys under the name the resolution
     * assigns to that role. If two roles map to the same name, the later role's track stays,
     * because put overwrites. Fallback selections then receive the fallback track through
     * putIfAbsent, so a name already claimed by a role keeps its role track. Both passes stop
     * adding at 32 entries, and the lists stored are the catalog's immutable lists.
     */
    private static Map<String, List<PoseKey>> resolveTargets(Definition def, BoneRoleResolver.Resolution roles) {
        Map<String, List<PoseKey>> targets = new LinkedHashMap<>();
        // A null resolution yields an empty map, which both callers report as NO_TARGETS.
        if (roles == null) return targets;
        for (BoneRoleResolver.Role role : BoneRoleResolver.Role.values()) {
            String target = roles.target(role);
            List<PoseKey> frames = def.tracks.get(role);
            if (target != null && frames != null && !frames.isEmpty() && targets.size() < MAX_OUTPUT_TRACKS) targets.put(target, frames);
        }
        // A preset whose fallback track was bounded to nothing adds no fallback tracks, even when
        // fallback names were selected.
        if (!def.fallbackTrack.isEmpty()) {
            for (String selected : roles.selectedFallback()) {
                if (targets.size() >= MAX_OUTPUT_TRACKS) break;
                targets.putIfAbsent(selected, def.fallbackTrack);
            }
        }
        return targets;
    }

    /**
     * Copies rotation, position, scale and interpolation field by field into a new key, keeping
     * the preset's interpolation value unchanged.
     */
    private static BoneKeyframe toBoneKey(PoseKey key) {
        BoneKeyframe frame = new BoneKeyframe(key.frame, key.rx, key.ry, key.rz);
        frame.positionX = key.px; frame.positionY = key.py; frame.positionZ = key.pz;
        frame.scaleX = key.sx; frame.scaleY = key.sy; frame.scaleZ = key.sz;
        frame.interpolation = key.interpolation;
        return frame;
    }

    /**
     * Part keys store the position values as offsets and use a smaller interpolation set: CONSTANT
     * becomes STEP and all three ease variants collapse to SMOOTH, so an EASE_IN_OUT key is stored
     * as SMOOTH. The switch has no default, so a new BoneKeyframe interpolation constant will not
     * compile here until it is mapped.
     */
    private static PersistedKeyframe toPartKey(PoseKey key) {
        PersistedKeyframe frame = new PersistedKeyframe(key.frame);
        frame.rotationX = key.rx; frame.rotationY = key.ry; frame.rotationZ = key.rz;
        frame.offsetX = key.px; frame.offsetY = key.py; frame.offsetZ = key.pz;
        frame.scaleX = key.sx; frame.scaleY = key.sy; frame.scaleZ = key.sz;
        frame.interpolation = switch (key.interpolation) {
            case LINEAR -> InterpolationType.LINEAR;
            case CONSTANT -> InterpolationType.STEP;
            case BEZIER -> InterpolationType.BEZIER;
            case EASE_IN, EASE_OUT, EASE_IN_OUT -> InterpolationType.SMOOTH;
        };
        return frame;
    }

    /**
     * LOOP and PING_PONG count as repeating; any other loop type, including ONCE and HOLD, does
     * not.
     */
    private static boolean isRepeating(LoopType loop) { return loop == LoopType.LOOP || loop == LoopType.PING_PONG; }
    /**
     * Successful results always carry the preset's metadata alongside the draft.
     */
    private static <T> PreviewApplyResult<T> ready(Definition def, String activity, BoneRoleResolver.Resolution roles, T draft, String message) {
        return new PreviewApplyResult<>(ApplyStatus.READY, message, def.info, activity, def.info.metadata, roles, draft);
    }
    /**
     * Failures never carry a draft; metadata comes from info when the preset is known and is left
     * null otherwise.
     */
    private static <T> PreviewApplyResult<T> failure(ApplyStatus status, String message, PresetInfo info, String activity, BoneRoleResolver.Resolution roles) {
        return new PreviewApplyResult<>(status, message, info, activity, info == null ? null : info.metadata, roles, null);
    }

    /**
     * Registration order here sets the order list() returns, and each builder runs exactly once
     * during class initialization.
     */
    private static Map<String, Definition> buildDefinitions() {
        LinkedHashMap<String, Definition> values = new LinkedHashMap<>();
        register(values, idle()); register(values, walk()); register(values, run()); register(values, jump()); register(values, land());
        register(values, attack()); register(values, hurt()); register(values, mine()); register(values, chop());
        register(values, dig()); register(values, sit()); register(values, steer());
        return Collections.unmodifiableMap(values);
    }
    /**
     * Throws on a second definition with the same id, so a copied builder that keeps an old id
     * fails class loading instead of silently replacing a preset.
     */
    private static void register(Map<String, Definition> values, Definition definition) {
        Definition old = values.put(definition.info.id, definition);
        if (old != null) throw new IllegalStateException("Duplicate preset id: " + definition.info.id);
    }

    /**
     * Per-preset data after bounding: one immutable key list per rig role, plus the track given to
     * user-selected fallback names, which is empty when none of its keys survived bounding.
     */
    private record Definition(PresetInfo info, Map<BoneRoleResolver.Role, List<PoseKey>> tracks, List<PoseKey> fallbackTrack) {}
    /**
     * One preset keyframe: a frame index, rotation, position and scale per axis, and an
     * interpolation mode.
     */
    private record PoseKey(int frame, float rx, float ry, float rz, float px, float py, float pz, float sx, float sy, float sz,
            BoneKeyframe.InterpolationType interpolation) {
        /**
         * boundedTrack drops keys that have a NaN or infinite component, a zero or negative scale
         * on any axis, or no interpolation.
         */
        private boolean finite() {
            return Float.isFinite(rx) && Float.isFinite(ry) && Float.isFinite(rz) && Float.isFinite(px)
                    && Float.isFinite(py) && Float.isFinite(pz) && Float.isFinite(sx) && Float.isFinite(sy)
                    && Float.isFinite(sz) && sx > 0 && sy > 0 && sz > 0 && interpolation != null;
        }
    }

    /**
     * Keys reach only frame 30 of the 40-frame timeline. ROOT rises 0.018 on Y at frames 10 and
     * 30, while BODY scales up slightly at 10 and down at 30. The body track doubles as the
     * fallback.
     */
    private static Definition idle() {
        PresetInfo info = info(ID_IDLE_BREATHE, "Idle / Breathe", "idle", 40, LoopType.LOOP, 0, 0.25f);
        EnumMap<BoneRoleResolver.Role, List<PoseKey>> t = new EnumMap<>(BoneRoleResolver.Role.class);
        t.put(BoneRoleResolver.Role.ROOT, track(move(0,0,0,0,0,0,0), move(10,0,0,0,0,.018f,0), move(20,0,0,0,0,0,0), move(30,0,0,0,0,.018f,0)));
        t.put(BoneRoleResolver.Role.BODY, track(pose(0,0,0,0,0,0,0,1,1,1), pose(10,-1.5f,0,0,0,0,0,1.012f,1.018f,1.012f), pose(20,0,0,0,0,0,0,1,1,1), pose(30,1.2f,0,0,0,0,0,1.006f,.994f,1.006f)));
        t.put(BoneRoleResolver.Role.HEAD, track(rot(0,0,0,0), rot(10,.8f,0,0), rot(20,0,0,0), rot(30,-.6f,0,0)));
        t.put(BoneRoleResolver.Role.LEFT_ARM, track(rot(0,1.5f,0,-2), rot(20,-1.5f,0,-2)));
        t.put(BoneRoleResolver.Role.RIGHT_ARM, track(rot(0,-1.5f,0,2), rot(20,1.5f,0,2)));
        return definition(info, t, t.get(BoneRoleResolver.Role.BODY));
    }

    /**
     * Arms and legs use swing with opposite signs, so each arm moves against the leg on its side.
     * Quadruped legs pair diagonally: front-left with rear-right at +30, and front-right with
     * rear-left at -30. With a 24-frame period, swing keys land at 0, 6, 12 and 18, and the
     * left-leg swing serves as the fallback.
     */
    private static Definition walk() {
        PresetInfo info = info(ID_WALK, "Walk", "walk", 24, LoopType.LOOP, 2, 0.18f);
        EnumMap<BoneRoleResolver.Role, List<PoseKey>> t = new EnumMap<>(BoneRoleResolver.Role.class);
        t.put(BoneRoleResolver.Role.ROOT, track(move(0,0,0,0,0,0,0), move(6,0,0,0,0,.045f,0), move(12,0,0,0,0,0,0), move(18,0,0,0,0,.045f,0)));
        t.put(BoneRoleResolver.Role.BODY, track(rot(0,2,3,0), rot(6,0,0,0), rot(12,2,-3,0), rot(18,0,0,0)));
        t.put(BoneRoleResolver.Role.LEFT_ARM, swing(28, 24)); t.put(BoneRoleResolver.Role.RIGHT_ARM, swing(-28, 24));
        t.put(BoneRoleResolver.Role.LEFT_LEG, swing(-32, 24)); t.put(BoneRoleResolver.Role.RIGHT_LEG, swing(32, 24));
        t.put(BoneRoleResolver.Role.FRONT_LEFT_LEG, swing(30, 24)); t.put(BoneRoleResolver.Role.REAR_RIGHT_LEG, swing(30, 24));
        t.put(BoneRoleResolver.Role.FRONT_RIGHT_LEG, swing(-30, 24)); t.put(BoneRoleResolver.Role.REAR_LEFT_LEG, swing(-30, 24));
        t.put(BoneRoleResolver.Role.HEAD, track(rot(0,-1,-2,0), rot(12,-1,2,0)));
        return definition(info, t, t.get(BoneRoleResolver.Role.LEFT_LEG));
    }

    /**
     * Same layout as walk on a 16-frame period, so swing keys land at 0, 4, 8 and 12, with larger
     * amplitudes and the body pitched at -10 on X throughout.
     */
    private static Definition run() {
        PresetInfo info = info(ID_RUN, "Run", "run", 16, LoopType.LOOP, 3, 0.12f);
        EnumMap<BoneRoleResolver.Role, List<PoseKey>> t = new EnumMap<>(BoneRoleResolver.Role.class);
        t.put(BoneRoleResolver.Role.ROOT, track(move(0,0,0,0,0,0,0), move(4,0,0,0,0,.09f,0), move(8,0,0,0,0,0,0), move(12,0,0,0,0,.09f,0)));
        t.put(BoneRoleResolver.Role.BODY, track(rot(0,-10,4,0), rot(8,-10,-4,0)));
        t.put(BoneRoleResolver.Role.LEFT_ARM, swing(50, 16)); t.put(BoneRoleResolver.Role.RIGHT_ARM, swing(-50, 16));
        t.put(BoneRoleResolver.Role.LEFT_LEG, swing(-58, 16)); t.put(BoneRoleResolver.Role.RIGHT_LEG, swing(58, 16));
        t.put(BoneRoleResolver.Role.FRONT_LEFT_LEG, swing(54, 16)); t.put(BoneRoleResolver.Role.REAR_RIGHT_LEG, swing(54, 16));
        t.put(BoneRoleResolver.Role.FRONT_RIGHT_LEG, swing(-54, 16)); t.put(BoneRoleResolver.Role.REAR_LEFT_LEG, swing(-54, 16));
        t.put(BoneRoleResolver.Role.HEAD, track(rot(0,5,-2,0), rot(8,5,2,0)));
        return definition(info, t, t.get(BoneRoleResolver.Role.LEFT_LEG));
    }
    /**
     * Plays once. Every track starts and ends at zero rotation, on frame 0 and frame 19, the last
     * frame of the 20-frame timeline. The right arm carries the strike and is also the fallback.
     */
    private static Definition attack() {
        PresetInfo info = info(ID_ATTACK, "Attack", "attack", 20, LoopType.ONCE, 8, 0.08f);
        EnumMap<BoneRoleResolver.Role, List<PoseKey>> t = new EnumMap<>(BoneRoleResolver.Role.class);
        t.put(BoneRoleResolver.Role.ROOT, track(rot(0,0,0,0), rot(5,0,-10,0), rot(10,0,18,0), rot(19,0,0,0)));
        t.put(BoneRoleResolver.Role.BODY, track(rot(0,0,0,0), rot(5,-8,-18,0), rot(10,10,30,0), rot(14,4,10,0), rot(19,0,0,0)));
        t.put(BoneRoleResolver.Role.RIGHT_ARM, track(rot(0,0,0,0), rot(5,-85,-18,10), rot(9,68,12,-8), rot(13,28,4,-3), rot(19,0,0,0)));
        t.put(BoneRoleResolver.Role.LEFT_ARM, track(rot(0,0,0,0), rot(5,22,8,-12), rot(10,-20,-8,8), rot(19,0,0,0)));
        t.put(BoneRoleResolver.Role.HEAD, track(rot(0,0,0,0), rot(5,3,12,0), rot(10,-4,-15,0), rot(19,0,0,0)));
        return definition(info, t, t.get(BoneRoleResolver.Role.RIGHT_ARM));
    }

    /**
     * Highest catalog priority at 10. ROOT drops to Y -0.06 at frame 3 and settles to zero by
     * frame 13, the last frame.
     */
    private static Definition hurt() {
        PresetInfo info = info(ID_HURT, "Hurt", "hurt", 14, LoopType.ONCE, 10, 0.05f);
        EnumMap<BoneRoleResolver.Role, List<PoseKey>> t = new EnumMap<>(BoneRoleResolver.Role.class);
        t.put(BoneRoleResolver.Role.ROOT, track(move(0,0,0,0,0,0,0), move(3,12,0,0,0,-.06f,0), move(6,-7,0,0,0,.03f,0), move(13,0,0,0,0,0,0)));
        t.put(BoneRoleResolver.Role.BODY, track(rot(0,0,0,0), rot(3,18,0,7), rot(6,-8,0,-4), rot(13,0,0,0)));
        t.put(BoneRoleResolver.Role.HEAD, track(rot(0,0,0,0), rot(3,-14,0,-6), rot(7,6,0,3), rot(13,0,0,0)));
        t.put(BoneRoleResolver.Role.LEFT_ARM, track(rot(0,0,0,0), rot(3,24,0,-18), rot(13,0,0,0)));
        t.put(BoneRoleResolver.Role.RIGHT_ARM, track(rot(0,0,0,0), rot(3,24,0,18), rot(13,0,0,0)));
        return definition(info, t, t.get(BoneRoleResolver.Role.BODY));
    }

    /**
     * ROOT carries the vertical motion: a crouch to Y -0.12 at frame 4, a peak of 0.65 at frame 13
     * and a -0.08 dip at 19, then back to zero at 23. Because ROOT is the fallback, a fallback
     * bone gets that lift.
     */
    private static Definition jump() {
        PresetInfo info = info(ID_JUMP, "Jump", "jump", 24, LoopType.ONCE, 6, 0.10f);
        EnumMap<BoneRoleResolver.Role, List<PoseKey>> t = new EnumMap<>(BoneRoleResolver.Role.class);
        t.put(BoneRoleResolver.Role.ROOT, track(move(0,0,0,0,0,0,0), move(4,8,0,0,0,-.12f,0), move(9,-6,0,0,0,.45f,0), move(13,-2,0,0,0,.65f,0), move(19,10,0,0,0,-.08f,0), move(23,0,0,0,0,0,0)));
        t.put(BoneRoleResolver.Role.BODY, track(rot(0,0,0,0), rot(4,12,0,0), rot(9,-10,0,0), rot(19,8,0,0), rot(23,0,0,0)));
        t.put(BoneRoleResolver.Role.LEFT_LEG, track(rot(0,0,0,0), rot(4,-28,0,0), rot(9,20,0,0), rot(19,-18,0,0), rot(23,0,0,0)));
        t.put(BoneRoleResolver.Role.RIGHT_LEG, track(rot(0,0,0,0), rot(4,-28,0,0), rot(9,12,0,0), rot(19,-18,0,0), rot(23,0,0,0)));
        t.put(BoneRoleResolver.Role.LEFT_ARM, track(rot(0,0,0,0), rot(4,20,0,-8), rot(9,-38,0,-15), rot(19,18,0,-6), rot(23,0,0,0)));
        t.put(BoneRoleResolver.Role.RIGHT_ARM, track(rot(0,0,0,0), rot(4,20,0,8), rot(9,-38,0,15), rot(19,18,0,6), rot(23,0,0,0)));
        return definition(info, t, t.get(BoneRoleResolver.Role.ROOT));
    }

    /**
     * Starts with ROOT at Y 0.18 and the limbs already angled, compresses to -0.12 at frame 3 and
     * reaches rest by frame 13.
     */
    private static Definition land() {
        PresetInfo info = info(ID_LAND, "Land", "land", 14, LoopType.ONCE, 7, 0.08f);
        EnumMap<BoneRoleResolver.Role, List<PoseKey>> t = new EnumMap<>(BoneRoleResolver.Role.class);
        t.put(BoneRoleResolver.Role.ROOT, track(move(0,0,0,0,0,.18f,0), move(3,13,0,0,0,-.12f,0), move(7,4,0,0,0,-.03f,0), move(13,0,0,0,0,0,0)));
        t.put(BoneRoleResolver.Role.BODY, track(rot(0,-6,0,0), rot(3,18,0,0), rot(7,5,0,0), rot(13,0,0,0)));
        t.put(BoneRoleResolver.Role.LEFT_LEG, track(rot(0,12,0,0), rot(3,-36,0,0), rot(7,-12,0,0), rot(13,0,0,0)));
        t.put(BoneRoleResolver.Role.RIGHT_LEG, track(rot(0,8,0,0), rot(3,-36,0,0), rot(7,-12,0,0), rot(13,0,0,0)));
        t.put(BoneRoleResolver.Role.LEFT_ARM, track(rot(0,-25,0,-10), rot(3,24,0,-18), rot(13,0,0,0)));
        t.put(BoneRoleResolver.Role.RIGHT_ARM, track(rot(0,-25,0,10), rot(3,24,0,18), rot(13,0,0,0)));
        return definition(info, t, t.get(BoneRoleResolver.Role.ROOT));
    }

    /**
     * Loop whose first and last keys match per track. For example, the right arm is at -105 on X
     * at both frame 0 and frame 23, so each cycle ends on its starting pose.
     */
    private static Definition mine() {
        PresetInfo info = info(ID_MINE, "Mine (Pickaxe)", "mine", 24, LoopType.LOOP, 5, 0.10f);
        EnumMap<BoneRoleResolver.Role, List<PoseKey>> t = new EnumMap<>(BoneRoleResolver.Role.class);
        // workRoot(24) places keys at 0, 6, 12, 18 and 23.
        t.put(BoneRoleResolver.Role.ROOT, workRoot(24));
        t.put(BoneRoleResolver.Role.BODY, track(rot(0,-8,-8,0), rot(6,-16,-14,0), rot(11,15,18,0), rot(16,3,7,0), rot(23,-8,-8,0)));
        t.put(BoneRoleResolver.Role.RIGHT_ARM, track(rot(0,-105,-8,12), rot(6,-142,-12,20), rot(11,52,8,-8), rot(16,18,3,-2), rot(23,-105,-8,12)));
        t.put(BoneRoleResolver.Role.LEFT_ARM, track(rot(0,-72,12,-18), rot(6,-108,16,-24), rot(11,36,-10,12), rot(16,12,-4,5), rot(23,-72,12,-18)));
        t.put(BoneRoleResolver.Role.HEAD, track(rot(0,12,4,0), rot(11,-5,-6,0), rot(23,12,4,0)));
        // workStance keys sit at frames 0, 10 and 20 regardless of timeline length, and the yaw
        // sign is mirrored between legs.
        t.put(BoneRoleResolver.Role.LEFT_LEG, workStance(-5)); t.put(BoneRoleResolver.Role.RIGHT_LEG, workStance(5));
        return definition(info, t, t.get(BoneRoleResolver.Role.RIGHT_ARM));
    }

    /**
     * Larger-angle counterpart of mine on a 28-frame timeline; workRoot(28) keys land at 0, 7, 14,
     * 21 and 27, and the swing tracks return to their starting pose at 27.
     */
    private static Definition chop() {
        PresetInfo info = info(ID_CHOP, "Chop (Axe)", "chop", 28, LoopType.LOOP, 5, 0.10f);
        EnumMap<BoneRoleResolver.Role, List<PoseKey>> t = new EnumMap<>(BoneRoleResolver.Role.class);
        t.put(BoneRoleResolver.Role.ROOT, workRoot(28));
        t.put(BoneRoleResolver.Role.BODY, track(rot(0,-12,-14,0), rot(7,-20,-25,0), rot(13,12,28,0), rot(20,2,8,0), rot(27,-12,-14,0)));
        t.put(BoneRoleResolver.Role.RIGHT_ARM, track(rot(0,-118,-20,18), rot(7,-155,-28,25), rot(13,60,16,-12), rot(20,20,4,-3), rot(27,-118,-20,18)));
        t.put(BoneRoleResolver.Role.LEFT_ARM, track(rot(0,-92,18,-24), rot(7,-130,24,-30), rot(13,48,-12,15), rot(20,16,-4,4), rot(27,-92,18,-24)));
        t.put(BoneRoleResolver.Role.HEAD, track(rot(0,8,8,0), rot(13,-4,-10,0), rot(27,8,8,0)));
        t.put(BoneRoleResolver.Role.LEFT_LEG, workStance(-7)); t.put(BoneRoleResolver.Role.RIGHT_LEG, workStance(7));
        return definition(info, t, t.get(BoneRoleResolver.Role.RIGHT_ARM));
    }

    /**
     * Uses its own ROOT track with Z offsets instead of workRoot; keys at frames 0 and 29 match,
     * so the 30-frame loop closes.
     */
    private static Definition dig() {
        PresetInfo info = info(ID_DIG, "Dig (Shovel)", "dig", 30, LoopType.LOOP, 5, 0.12f);
        EnumMap<BoneRoleResolver.Role, List<PoseKey>> t = new EnumMap<>(BoneRoleResolver.Role.class);
        t.put(BoneRoleResolver.Role.ROOT, track(move(0,4,0,0,0,0,0), move(8,18,0,0,0,-.08f,.04f), move(15,-6,10,0,0,.06f,-.08f), move(22,3,-8,0,0,.02f,.05f), move(29,4,0,0,0,0,0)));
        t.put(BoneRoleResolver.Role.BODY, track(rot(0,12,0,0), rot(8,32,-8,0), rot(15,-5,24,0), rot(22,8,-12,0), rot(29,12,0,0)));
        t.put(BoneRoleResolver.Role.RIGHT_ARM, track(rot(0,-58,-10,14), rot(8,34,-12,-6), rot(15,-88,20,18), rot(22,-105,-6,22), rot(29,-58,-10,14)));
        t.put(BoneRoleResolver.Role.LEFT_ARM, track(rot(0,-82,14,-20), rot(8,18,10,8), rot(15,-112,-16,-24), rot(22,-76,8,-18), rot(29,-82,14,-20)));
        t.put(BoneRoleResolver.Role.HEAD, track(rot(0,18,0,0), rot(8,25,4,0), rot(15,4,-12,0), rot(29,18,0,0)));
        t.put(BoneRoleResolver.Role.LEFT_LEG, workStance(-4)); t.put(BoneRoleResolver.Role.RIGHT_LEG, workStance(4));
        return definition(info, t, t.get(BoneRoleResolver.Role.RIGHT_ARM));
    }

    /**
     * HOLD preset with two keys per track, moving from neutral at frame 0 to the seated pose at
     * frame 11; ROOT ends at Y -0.36 and Z 0.08.
     */
    private static Definition sit() {
        PresetInfo info = info(ID_SIT, "Sit", "sit", 12, LoopType.HOLD, 4, 0.18f);
        EnumMap<BoneRoleResolver.Role, List<PoseKey>> t = new EnumMap<>(BoneRoleResolver.Role.class);
        t.put(BoneRoleResolver.Role.ROOT, track(move(0,0,0,0,0,0,0), move(11,0,0,0,0,-.36f,.08f)));
        t.put(BoneRoleResolver.Role.BODY, track(rot(0,0,0,0), rot(11,-5,0,0))); t.put(BoneRoleResolver.Role.LEFT_LEG, track(rot(0,0,0,0), rot(11,-72,-5,0)));
        t.put(BoneRoleResolver.Role.RIGHT_LEG, track(rot(0,0,0,0), rot(11,-72,5,0))); t.put(BoneRoleResolver.Role.LEFT_ARM, track(rot(0,0,0,0), rot(11,-26,-16,-24)));
        t.put(BoneRoleResolver.Role.RIGHT_ARM, track(rot(0,0,0,0), rot(11,-26,16,24))); t.put(BoneRoleResolver.Role.HEAD, track(rot(0,0,0,0), rot(11,-2,0,0)));
        return definition(info, t, t.get(BoneRoleResolver.Role.ROOT));
    }

    /**
     * ROOT starts at the Y -0.36, Z 0.08 offset where sit ends, so steer continues from the seated
     * pose. Arms, body and head alternate over 32 frames with keys every 8.
     */
    private static Definition steer() {
        PresetInfo info = info(ID_STEER, "Sit & Steer", "steer", 32, LoopType.LOOP, 5, 0.16f);
        EnumMap<BoneRoleResolver.Role, List<PoseKey>> t = new EnumMap<>(BoneRoleResolver.Role.class);
        t.put(BoneRoleResolver.Role.ROOT, track(move(0,0,0,0,0,-.36f,.08f), move(16,0,0,0,0,-.355f,.08f)));
        t.put(BoneRoleResolver.Role.BODY, track(rot(0,-5,-3,0), rot(8,-5,5,0), rot(16,-5,3,0), rot(24,-5,-5,0)));
        t.put(BoneRoleResolver.Role.LEFT_ARM, track(rot(0,-54,-18,-28), rot(8,-62,-8,-20), rot(16,-54,-18,-28), rot(24,-45,-28,-35)));
        t.put(BoneRoleResolver.Role.RIGHT_ARM, track(rot(0,-54,18,28), rot(8,-45,28,35), rot(16,-54,18,28), rot(24,-62,8,20)));
        t.put(BoneRoleResolver.Role.LEFT_LEG, track(rot(0,-72,-5,0), rot(16,-70,-5,0)));
        t.put(BoneRoleResolver.Role.RIGHT_LEG, track(rot(0,-72,5,0), rot(16,-70,5,0)));
        t.put(BoneRoleResolver.Role.HEAD, track(rot(0,-2,-4,0), rot(8,-2,7,0), rot(16,-2,4,0), rot(24,-2,-7,0)));
        return definition(info, t, t.get(BoneRoleResolver.Role.LEFT_ARM));
    }

    /**
     * Splits the timeline into quarters with integer division: for 24 frames q is 6, giving keys
     * at 0, 6, 12 and 18, plus a final zero key at 23. A timeline under 4 gives q 0 and repeated
     * frame indices, which boundedTrack collapses to one key per frame.
     */
    private static List<PoseKey> workRoot(int timeline) {
        int q = timeline / 4;
        return track(move(0,0,0,0,0,0,0), move(q,4,0,0,0,-.035f,0), move(q * 2,-3,0,0,0,.02f,0), move(q * 3,1,0,0,0,0,0), move(timeline - 1,0,0,0,0,0,0));
    }

    /**
     * Three keys at fixed frames 0, 10 and 20 dip the pitch from -8 to -11 and back while the yaw
     * stays constant; a timeline of 20 frames or fewer loses the frame-20 key in boundedTrack.
     */
    private static List<PoseKey> workStance(float yaw) {
        return track(rot(0,-8,yaw,0), rot(10,-11,yaw,0), rot(20,-8,yaw,0));
    }

    /**
     * Only walk and run get the quadruped completeness check.
     */
    private static boolean isLocomotion(String id) {
        return ID_WALK.equals(id) || ID_RUN.equals(id);
    }

    /**
     * True if the resolution assigns a target to at least one of the four quadruped leg roles.
     */
    private static boolean hasAnyQuadrupedLeg(BoneRoleResolver.Resolution roles) {
        return roles != null && (roles.target(BoneRoleResolver.Role.FRONT_LEFT_LEG) != null
                || roles.target(BoneRoleResolver.Role.FRONT_RIGHT_LEG) != null
                || roles.target(BoneRoleResolver.Role.REAR_LEFT_LEG) != null
                || roles.target(BoneRoleResolver.Role.REAR_RIGHT_LEG) != null);
    }

    /**
     * True only when all four quadruped leg roles resolve to a target.
     */
    private static boolean hasCompleteQuadruped(BoneRoleResolver.Resolution roles) {
        return roles != null
                && roles.target(BoneRoleResolver.Role.FRONT_LEFT_LEG) != null
                && roles.target(BoneRoleResolver.Role.FRONT_RIGHT_LEG) != null
                && roles.target(BoneRoleResolver.Role.REAR_LEFT_LEG) != null
                && roles.target(BoneRoleResolver.Role.REAR_RIGHT_LEG) != null;
    }

    /**
     * Every catalog preset runs at 20 fps and speed 1; only duration, loop type, priority and
     * blend time vary.
     */
    private static PresetInfo info(String id, String display, String activity, int duration, LoopType loop, int priority, float blend) {
        return new PresetInfo(id, display, activity, new PresetMetadata(duration, 20f, 1f, loop, priority, blend));
    }

    /**
     * Skips null roles and empty lists, bounds each remaining track and the fallback to the
     * preset's duration, and wraps the role map read-only. A null fallback becomes an empty list.
     */
    private static Definition definition(PresetInfo info, Map<BoneRoleResolver.Role, List<PoseKey>> tracks, List<PoseKey> fallback) {
        EnumMap<BoneRoleResolver.Role, List<PoseKey>> bounded = new EnumMap<>(BoneRoleResolver.Role.class);
        if (tracks != null) tracks.forEach((role, keys) -> {
            if (role != null && keys != null && !keys.isEmpty()) bounded.put(role, boundedTrack(keys, info.metadata.durationFrames));
        });
        List<PoseKey> boundedFallback = fallback == null ? List.of() : boundedTrack(fallback, info.metadata.durationFrames);
        return new Definition(info, Collections.unmodifiableMap(bounded), boundedFallback);
    }

    /**
     * Sorts by frame, keeps the first 16 keys in that order, then discards keys outside
     * 0..duration-1 or failing finite(). A repeated frame keeps the later key, because the stable
     * sort preserves input order and put overwrites. For a 20-frame duration, keys at 0, 5, 19 and
     * 20 leave 0, 5 and 19. The returned copy is immutable.
     */
    private static List<PoseKey> boundedTrack(List<PoseKey> keys, int duration) {
        LinkedHashMap<Integer, PoseKey> unique = new LinkedHashMap<>();
        keys.stream().sorted(Comparator.comparingInt(PoseKey::frame)).limit(MAX_KEYS_PER_TRACK).forEach(key -> {
            if (key.frame >= 0 && key.frame < duration && key.finite()) unique.put(key.frame, key);
        });
        return List.copyOf(unique.values());
    }

    /**
     * Places quarter-period keys at the full amount, zero, the negated amount and zero; amount 28
     * with period 24 gives 28 at frame 0, 0 at 6, -28 at 12 and 0 at 18.
     */
    private static List<PoseKey> swing(float amount, int period) {
        int q = period / 4;
        return track(rot(0,amount,0,0), rot(q,0,0,0), rot(q*2,-amount,0,0), rot(q*3,0,0,0));
    }
    /**
     * List.of rejects null keys and returns an immutable list.
     */
    private static List<PoseKey> track(PoseKey... keys) { return List.of(keys); }
    /**
     * Rotation-only key with zero offset and unit scale.
     */
    private static PoseKey rot(int frame, float rx, float ry, float rz) { return pose(frame, rx, ry, rz, 0, 0, 0, 1, 1, 1); }
    /**
     * Rotation plus offset with unit scale. Arguments run frame, rx, ry, rz, px, py, pz, so
     * move(10,0,0,0,0,.018f,0) lifts Y by 0.018 at frame 10.
     */
    private static PoseKey move(int frame, float rx, float ry, float rz, float px, float py, float pz) { return pose(frame, rx, ry, rz, px, py, pz, 1, 1, 1); }
    private static PoseKey pose(int frame, float rx, float ry, float rz, float px, float py, float pz, float sx, float sy, float sz) {
        // Every catalog key uses EASE_IN_OUT, which toPartKey turns into SMOOTH for part drafts.
        return new PoseKey(frame, rx, ry, rz, px, py, pz, sx, sy, sz, BoneKeyframe.InterpolationType.EASE_IN_OUT);
    }
    /**
     * Clamps a finite value into min..max and replaces NaN or infinity with the fallback, which is
     * returned as given.
     */
    private static float finiteClamp(float value, float min, float max, float fallback) { return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback; }
}
