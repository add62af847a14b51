/*
 * Turns a reviewed four-leg draft into bones and vertex weights on the result of source.copy().
 * resolveTargets first picks a bone name per role: a name the role resolver finds in the source
 * skeleton wins, otherwise the draft's name is used. apply then marks each source vertex with its
 * draft owner and ORs those owners into a bitmask per persisted weight key. Only then does it copy
 * the skeleton, create or move the body and leg bones, and give each key with one resolvable owner
 * full weight on that bone. Keys that no region fully covers keep their previous weights.
 * canFitBoneLimit runs the same name resolution to pre-check the 512-bone cap.
 */
package com.draritix.objanim.client.gui.animator.quickrig;

import com.draritix.objanim.client.gui.animator.BoneAnimatorVertexSnapshot;
import com.draritix.objanim.client.gui.animator.preset.BoneRoleResolver;
import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.Skeleton;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies a completed four-leg draft to a copy of the skeleton and reassigns only the weight keys
 * that resolve to a single role.
 */
public final class QuadrupedQuickRigApplier {
    /**
     * Mask layout per weight key: bit 0 means some source vertex has no owner, bit 1 means body,
     * and bits 2 upward mean one leg each, by LegRole ordinal.
     */
    private static final int UNASSIGNED_BIT = 1;
    private static final int BODY_BIT = 2;
    private static final int FIRST_LEG_BIT = 4;

    /**
     * The compact constructor normalizes nulls and negative counts and stores legBoneNames as an
     * unmodifiable copy.
     */
    public record Result(boolean success, Skeleton skeleton, int assignedWeightKeys, int bodySeamKeys,
                         int ambiguousKeys, String bodyBoneName,
                         Map<QuadrupedQuickRigDetector.LegRole, String> legBoneNames,
                         String message) {
        public Result {
            assignedWeightKeys = Math.max(0, assignedWeightKeys);
            bodySeamKeys = Math.max(0, bodySeamKeys);
            ambiguousKeys = Math.max(0, ambiguousKeys);
            bodyBoneName = bodyBoneName == null ? "" : bodyBoneName;
            EnumMap<QuadrupedQuickRigDetector.LegRole, String> names =
                new EnumMap<>(QuadrupedQuickRigDetector.LegRole.class);
            if (legBoneNames != null) {
                names.putAll(legBoneNames);
            }
            legBoneNames = Map.copyOf(names);
            message = message == null ? "" : message;
        }
    }

    private QuadrupedQuickRigApplier() {
    }

    /** Checks whether the bones the draft would add still fit under the 512-bone limit. */
    public static boolean canFitBoneLimit(Skeleton source, QuadrupedQuickRigDetector.RigDraft draft) {
        // Uses the same preconditions and name resolution as apply, so a false here means apply
        // would also fail on those grounds.
        if (source == null || draft == null || !draft.complete() || draft.body() == null) {
            return false;
        }
        try {
            SemanticTargets targets = resolveTargets(source, draft);
            return source.getBoneCount() + targets.missingBones() <= 512;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Validation happens before the skeleton is copied, so every failure returns a Result with
     * success false and a null skeleton.
     */
    public static Result apply(Skeleton source, BoneAnimatorVertexSnapshot vertices,
                               QuadrupedQuickRigDetector.RigDraft draft) {
        if (source == null || vertices == null || draft == null || !draft.complete() || draft.body() == null) {
            return failure("A complete reviewed four-leg draft is required");
        }
        try {
            SemanticTargets targets = resolveTargets(source, draft);
            if (source.getBoneCount() + targets.missingBones() > 512) {
                return failure("Quick-Rig needs " + targets.missingBones()
                    + " new bones but the 512-bone limit is reached");
            }
            // Indexed by source vertex: -1 means no owner, 0 means body, and 1 + ordinal means
            // that leg.
            int[] sourceOwner = new int[vertices.sourceVertexCount()];
            Arrays.fill(sourceOwner, -1);
            // Body is assigned first, so a leg vertex that is also in the body throws from assign
            // and ends as a failure.
            assign(sourceOwner, draft.body().vertexIndices(), 0);
            for (QuadrupedQuickRigDetector.LegRole role : QuadrupedQuickRigDetector.LegRole.values()) {
                QuadrupedQuickRigDetector.BoneDraft leg = draft.legs().get(role);
                if (leg == null) {
                    return failure("Missing leg role " + role);
                }
                assign(sourceOwner, leg.vertexIndices(), 1 + role.ordinal());
            }
            // Several source vertices can share one persisted key, so their owners are combined. A
            // seam split between body and the leg of ordinal 0 gives 2 | 4 = 6.
            int[] masks = new int[vertices.vertexCount()];
            for (int sourceVertex = 0; sourceVertex < sourceOwner.length; sourceVertex++) {
                int selection = vertices.selectionVertexForSource(sourceVertex);
                int owner = sourceOwner[sourceVertex];
                masks[selection] |= owner < 0
                    ? UNASSIGNED_BIT
                    : owner == 0 ? BODY_BIT : FIRST_LEG_BIT << (owner - 1);
            }
            // A key claimed by two different legs aborts the whole apply before anything is
            // changed.
            for (int mask : masks) {
                int legMask = mask & ~(UNASSIGNED_BIT | BODY_BIT);
                if (Integer.bitCount(legMask) > 1) {
                    return failure("A persisted weight key is shared by different detected legs");
                }
            }

            // All bone edits below go to this copy.
            Skeleton result = source.copy();
            Bone body = upsert(result, draft.body(), targets.bodyName());
            // The body becomes a root, and each leg is parented to it below.
            result.setParent(body.getName(), null);
            Bone[] legs = new Bone[QuadrupedQuickRigDetector.LegRole.values().length];
            EnumMap<QuadrupedQuickRigDetector.LegRole, String> legNames =
                new EnumMap<>(QuadrupedQuickRigDetector.LegRole.class);
            for (QuadrupedQuickRigDetector.LegRole role : QuadrupedQuickRigDetector.LegRole.values()) {
                String actualName = targets.legNames().get(role);
                Bone leg = upsert(result, draft.legs().get(role), actualName);
                result.setParent(leg.getName(), body.getName());
                legs[role.ordinal()] = leg;
                legNames.put(role, leg.getName());
            }

            int assigned = 0;
            int bodySeams = 0;
            int ambiguous = 0;
            int[] resolvedOwners = new int[masks.length];
            Arrays.fill(resolvedOwners, -1);
            Set<String> resolvedKeys = new LinkedHashSet<>();
            // A key with any unowned part is left alone, and counts as ambiguous if it also has an
            // owner. A body bit wins over leg bits and counts as a seam. A single leg bit picks
            // that leg.
            for (int vertex = 0; vertex < masks.length; vertex++) {
                int mask = masks[vertex];
                if ((mask & UNASSIGNED_BIT) != 0) {
                    if ((mask & ~UNASSIGNED_BIT) != 0) {
                        ambiguous++;
                    }
                    continue;
                }
                int legMask = mask & ~(UNASSIGNED_BIT | BODY_BIT);
                int owner = -1;
                if ((mask & BODY_BIT) != 0) {
                    owner = 0;
                    if (legMask != 0) {
                        bodySeams++;
                    }
                } else if (Integer.bitCount(legMask) == 1) {
                    // The first leg bit sits at position 2, so leg owners start at 1.
                    owner = 1 + Integer.numberOfTrailingZeros(legMask) - 2;
                } else if (legMask != 0) {
                    ambiguous++;
                }
                if (owner >= 0) {
                    // The LinkedHashSet holds each weight key once even if several selection
                    // vertices share it.
                    resolvedOwners[vertex] = owner;
                    resolvedKeys.add(vertices.weightKey(vertex));
                    assigned++;
                }
            }
            // Nothing would change, so the modified copy is discarded.
            if (assigned == 0) {
                return failure("No unambiguous persisted weight keys were detected");
            }
            // Clear existing weights on the resolved keys before reassigning them.
            for (Bone bone : result.getAllBones()) {
                // Removes resolved keys from every bone, including ones outside the rig roles, so
                // each resolved key ends with weight 1.0 on its role bone only.
                bone.removeVertexWeights(resolvedKeys);
            }
            for (int vertex = 0; vertex < resolvedOwners.length; vertex++) {
                int owner = resolvedOwners[vertex];
                if (owner >= 0) {
                    (owner == 0 ? body : legs[owner - 1])
                        .setVertexWeight(vertices.weightKey(vertex), 1.0F);
                }
            }
            // Recomputed because head and tail positions may have changed in upsert.
            result.computeBindPose();
            String message = "Assigned " + assigned + " exact weight keys";
            if (bodySeams > 0) {
                message += "; " + bodySeams + " shared body seam keys kept on body";
            }
            if (ambiguous > 0) {
                message += "; " + ambiguous + " ambiguous keys preserved";
            }
            return new Result(true, result, assigned, bodySeams, ambiguous,
                body.getName(), legNames, message);
        } catch (IllegalArgumentException invalid) {
            // Also covers the duplicate-name and conflicting-vertex errors thrown by
            // resolveTargets and assign.
            return failure(invalid.getMessage());
        } catch (RuntimeException unexpected) {
            return failure(unexpected.getMessage() == null
                ? unexpected.getClass().getSimpleName() : unexpected.getMessage());
        }
    }

    /**
     * A null list is a no-op, and repeating the same owner is allowed. A different owner, or an
     * index outside sourceOwner, throws IllegalArgumentException.
     */
    private static void assign(int[] sourceOwner, int[] sourceVertices, int owner) {
        if (sourceVertices == null) {
            return;
        }
        for (int sourceVertex : sourceVertices) {
            if (sourceVertex < 0 || sourceVertex >= sourceOwner.length) {
                throw new IllegalArgumentException("Draft source vertex is out of range: " + sourceVertex);
            }
            int previous = sourceOwner[sourceVertex];
            if (previous >= 0 && previous != owner) {
                throw new IllegalArgumentException("Draft assigns one source vertex to multiple roles");
            }
            sourceOwner[sourceVertex] = owner;
        }
    }

    private record SemanticTargets(String bodyName,
                                   EnumMap<QuadrupedQuickRigDetector.LegRole, String> legNames,
                                   int missingBones) {
    }

    /**
     * Blank or duplicate names across the five roles are rejected. missingBones counts role names
     * absent from source; for example, if the body resolves to an existing bone and all four leg
     * names are new, it is 4.
     */
    private static SemanticTargets resolveTargets(Skeleton source, QuadrupedQuickRigDetector.RigDraft draft) {
        BoneRoleResolver.Resolution existing = BoneRoleResolver.resolve(source, List.of());
        String bodyName = existing.target(BoneRoleResolver.Role.BODY);
        if (bodyName == null) {
            bodyName = draft.body().name();
        }
        EnumMap<QuadrupedQuickRigDetector.LegRole, String> legNames =
            new EnumMap<>(QuadrupedQuickRigDetector.LegRole.class);
        Set<String> semanticNames = new LinkedHashSet<>();
        if (bodyName == null || bodyName.isBlank() || !semanticNames.add(bodyName)) {
            throw new IllegalArgumentException("Quick-Rig body role has no unique bone name");
        }
        for (QuadrupedQuickRigDetector.LegRole role : QuadrupedQuickRigDetector.LegRole.values()) {
            QuadrupedQuickRigDetector.BoneDraft leg = draft.legs().get(role);
            if (leg == null) {
                throw new IllegalArgumentException("Missing leg role " + role);
            }
            String actualName = existing.target(presetRole(role));
            if (actualName == null) {
                actualName = leg.name();
            }
            if (actualName == null || actualName.isBlank() || !semanticNames.add(actualName)) {
                throw new IllegalArgumentException("Quick-Rig roles resolve to duplicate bone names");
            }
            legNames.put(role, actualName);
        }
        int missing = 0;
        for (String name : semanticNames) {
            if (source.getBone(name) == null) {
                missing++;
            }
        }
        return new SemanticTargets(bodyName, legNames, missing);
    }

    /**
     * An existing bone keeps its name and weights, but its head and tail are replaced with the
     * draft's.
     */
    private static Bone upsert(Skeleton skeleton, QuadrupedQuickRigDetector.BoneDraft draft, String actualName) {
        Bone bone = skeleton.getBone(actualName);
        if (bone == null) {
            bone = skeleton.createBone(actualName,
                draft.head().x(), draft.head().y(), draft.head().z(),
                draft.tail().x(), draft.tail().y(), draft.tail().z());
        } else {
            bone.setHead(draft.head().x(), draft.head().y(), draft.head().z());
            bone.setTail(draft.tail().x(), draft.tail().y(), draft.tail().z());
        }
        return bone;
    }

    /**
     * The exhaustive switch maps each leg role to its role in the preset resolver.
     */
    private static BoneRoleResolver.Role presetRole(QuadrupedQuickRigDetector.LegRole role) {
        return switch (role) {
            case FRONT_LEFT -> BoneRoleResolver.Role.FRONT_LEFT_LEG;
            case FRONT_RIGHT -> BoneRoleResolver.Role.FRONT_RIGHT_LEG;
            case REAR_LEFT -> BoneRoleResolver.Role.REAR_LEFT_LEG;
            case REAR_RIGHT -> BoneRoleResolver.Role.REAR_RIGHT_LEG;
        };
    }

    /**
     * Failure results carry no skeleton, zero counts and an empty name map.
     */
    private static Result failure(String message) {
        return new Result(false, null, 0, 0, 0, "", Map.of(), message);
    }
}
