package com.draritix.objanim.client.gui.animator.preset;

import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.Skeleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Resolves usable bone role targets while keeping unknown selected bones secondary. */
public final class BoneRoleResolver {
    public static final int MAX_CANDIDATES = 512;
    public static final int MAX_SELECTED_FALLBACKS = 16;
    private static final int MAX_NAME_LENGTH = 256;

    public enum Role { ROOT, BODY, HEAD, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG,
        FRONT_LEFT_LEG, FRONT_RIGHT_LEG, REAR_LEFT_LEG, REAR_RIGHT_LEG }

    public record Resolution(Map<Role, String> primary, List<String> selectedFallback, int consideredNames) {
        public Resolution {
            EnumMap<Role, String> roles = new EnumMap<>(Role.class);
            if (primary != null) roles.putAll(primary);
            primary = Collections.unmodifiableMap(roles);
            selectedFallback = List.copyOf(selectedFallback == null ? List.of() : selectedFallback);
            consideredNames = Math.max(0, Math.min(MAX_CANDIDATES, consideredNames));
        }

        public String target(Role role) { return role == null ? null : primary.get(role); }
        public boolean hasRecognizedTargets() { return !primary.isEmpty(); }
    }

    private record Candidate(String name, int score, int order) {}

    private BoneRoleResolver() {}

    public static Resolution resolve(Skeleton skeleton, Collection<String> selectedBones) {
        List<String> names = new ArrayList<>();
        if (skeleton != null) for (Bone bone : skeleton.getBonesInOrder()) if (bone != null) names.add(bone.getName());
        return resolve(names, selectedBones);
    }

    public static Resolution resolve(Collection<String> availableNames, Collection<String> selectedNames) {
        List<String> available = boundedNames(availableNames);
        EnumMap<Role, Candidate> best = new EnumMap<>(Role.class);
        for (int order = 0; order < available.size(); order++) {
            String name = available.get(order);
            NameShape shape = NameShape.of(name);
            Role selectedRole = null;
            int selectedScore = 0;
            for (Role role : Role.values()) {
                int score = score(role, shape);
                if (score > selectedScore) { selectedRole = role; selectedScore = score; }
            }
            if (selectedRole != null && selectedScore > 0) {
                Candidate previous = best.get(selectedRole);
                if (previous == null || selectedScore > previous.score) best.put(selectedRole, new Candidate(name, selectedScore, order));
            }
        }
        EnumMap<Role, String> primary = new EnumMap<>(Role.class);
        for (Role role : Role.values()) {
            Candidate candidate = best.get(role);
            if (candidate != null) primary.put(role, candidate.name);
        }

        Map<String, String> exact = new LinkedHashMap<>();
        Map<String, String> insensitive = new HashMap<>();
        for (String name : available) {
            exact.putIfAbsent(name, name);
            insensitive.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
        }
        Set<String> selectedCanonical = new HashSet<>();
        if (selectedNames != null) for (String selected : selectedNames) {
            if (!validName(selected)) continue;
            String resolved = exact.get(selected);
            if (resolved == null) resolved = insensitive.get(selected.toLowerCase(Locale.ROOT));
            if (resolved != null) selectedCanonical.add(resolved);
        }
        List<String> fallback = new ArrayList<>(selectedCanonical);
        fallback.sort((left, right) -> {
            int insensitiveOrder = String.CASE_INSENSITIVE_ORDER.compare(left, right);
            return insensitiveOrder != 0 ? insensitiveOrder : left.compareTo(right);
        });
        if (fallback.size() > MAX_SELECTED_FALLBACKS) fallback = new ArrayList<>(fallback.subList(0, MAX_SELECTED_FALLBACKS));
        return new Resolution(primary, fallback, available.size());
    }

    private static List<String> boundedNames(Collection<String> names) {
        List<String> result = new ArrayList<>();
        if (names == null) return result;
        for (String name : names) {
            if (result.size() >= MAX_CANDIDATES) break;
            if (validName(name) && !result.contains(name)) result.add(name);
        }
        return result;
    }

    private static boolean validName(String name) {
        return name != null && !name.isBlank() && name.length() <= MAX_NAME_LENGTH && name.indexOf('\u0000') < 0;
    }

    private static int score(Role role, NameShape name) {
        String compact = name.compact;
        return switch (role) {
            case ROOT -> firstMatch(compact, "root", 120, "armature", 110, "master", 105,
                "pelvis", 100, "hips", 98, "hip", 94, "base", 75);
            case BODY -> firstMatch(compact, "body", 120, "torso", 118, "chest", 110,
                "upperbody", 108, "spine", 100, "trunk", 95);
            case HEAD -> firstMatch(compact, "head", 120, "skull", 110, "neck", 82);
            case LEFT_ARM -> limbScore(name, true, true);
            case RIGHT_ARM -> limbScore(name, false, true);
            case LEFT_LEG -> limbScore(name, true, false);
            case RIGHT_LEG -> limbScore(name, false, false);
            case FRONT_LEFT_LEG -> quadrupedLegScore(name, true, true);
            case FRONT_RIGHT_LEG -> quadrupedLegScore(name, false, true);
            case REAR_LEFT_LEG -> quadrupedLegScore(name, true, false);
            case REAR_RIGHT_LEG -> quadrupedLegScore(name, false, false);
        };
    }

    private static int quadrupedLegScore(NameShape name, boolean left, boolean front) {
        if (left ? !name.left : !name.right) return 0;
        String value = name.compact;
        boolean hasLeg = value.contains("leg") || value.contains("limb");
        boolean longitudinal = front
            ? value.contains("front") || value.contains("fore")
            : value.contains("rear") || value.contains("back") || value.contains("hind");
        if (!hasLeg || !longitudinal) return 0;
        int score = 180;
        if (value.equals((front ? "front" : "rear") + (left ? "left" : "right") + "leg")) score += 20;
        return score;
    }

    private static int limbScore(NameShape name, boolean left, boolean arm) {
        if (left ? !name.left : !name.right) return 0;
        String compact = name.compact;
        if (arm) return firstMatch(compact, "upperarm", 120, "arm", 112, "shoulder", 100,
            "forearm", 92, "lowerarm", 90, "hand", 72);
        return firstMatch(compact, "upperleg", 120, "thigh", 118, "leg", 110, "calf", 94,
            "lowerleg", 92, "shin", 88, "foot", 72);
    }

    private static int firstMatch(String value, Object... aliasesAndScores) {
        int best = 0;
        for (int index = 0; index + 1 < aliasesAndScores.length; index += 2) {
            String alias = (String) aliasesAndScores[index];
            int score = (Integer) aliasesAndScores[index + 1];
            if (value.equals(alias)) return score + 20;
            if (value.contains(alias)) best = Math.max(best, score);
        }
        return best;
    }

    private record NameShape(String compact, boolean left, boolean right) {
        private static NameShape of(String raw) {
            String camelSplit = raw.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
            String[] tokens = camelSplit.split("[^a-z0-9]+", -1);
            StringBuilder compact = new StringBuilder(camelSplit.length());
            boolean left = false;
            boolean right = false;
            for (String token : tokens) {
                if (!token.isEmpty()) {
                    compact.append(token);
                    if (token.equals("left") || token.equals("l")) left = true;
                    if (token.equals("right") || token.equals("r")) right = true;
                }
            }
            String value = compact.toString();
            left |= value.startsWith("left") || value.endsWith("left") || value.startsWith("larm")
                || value.startsWith("lleg") || value.endsWith("arml") || value.endsWith("legl");
            right |= value.startsWith("right") || value.endsWith("right") || value.startsWith("rarm")
                || value.startsWith("rleg") || value.endsWith("armr") || value.endsWith("legr");
            if (left && right) { left = false; right = false; }
            return new NameShape(value, left, right);
        }
    }
}
