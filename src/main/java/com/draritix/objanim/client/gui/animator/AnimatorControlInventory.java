/*
 * Defines the control identifiers for bone mode and part mode as named sections plus a set of
 * persistent controls, next to older flat sets. Sections are returned as fresh insertion-ordered
 * maps whose keys follow the matching SECTION_ORDER list. sectionedAndPersistent flattens a
 * section map and a persistent set into one immutable set. For both modes, that union equals the
 * matching legacy set plus the three preset ids.
 */
package com.draritix.objanim.client.gui.animator;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Authoritative stable identifiers and final section composition for each animator mode. */
public final class AnimatorControlInventory {
    /**
     * Same key order as the maps built in boneSections and partSections respectively.
     */
    public static final List<String> BONE_SECTION_ORDER =
            List.of("bone", "vertices", "weight", "animation", "presets");
    public static final List<String> PART_SECTION_ORDER =
            List.of("mode", "animation", "transform", "pivot", "tools");

    /**
     * 34 ids. The bone sections (21 ids) plus the bone persistent controls (16) give 37, which is
     * exactly these ids plus preset.select, preset.apply and preset.undo. Set.of rejects
     * duplicates, so a repeated id here fails class initialization.
     */
    private static final Set<String> LEGACY_BONE = Set.of(
            "bone.add", "bone.delete", "bone.parent", "bone.settings", "bone.size",
            "vertices.toggle", "vertices.assign", "vertices.createBone", "selection.clear",
            "weight.auto", "weight.paint", "weight.mode", "weight.clear", "weight.radius",
            "weight.strength", "animation.key.add", "animation.key.remove", "animation.values",
            "transport.play", "transport.first", "transport.previous", "transport.next",
            "transport.last", "file.apply", "file.save", "file.load", "file.export",
            "tool.inflow", "file.back", "view.fit", "view.front", "view.side", "view.top", "view.reset");

    /**
     * 36 ids. The part sections (22) plus the part persistent controls (17) give 39, which is
     * these ids plus the three preset ids.
     */
    private static final Set<String> LEGACY_PART = Set.of(
            "mode.activityOrDisplay", "mode.animation", "mode.item", "mode.block", "mode.entity", "mode.steve",
            "global.edit", "global.savePosition", "animation.key.add", "animation.key.remove",
            "animation.sound", "animation.behavior", "transform.values", "pivot.set", "pivot.pick",
            "pivot.blockground", "animation.type", "tool.boneAnimator", "tool.inflow",
            "transport.play", "transport.first", "transport.previous", "transport.next",
            "transport.last", "transport.reset", "file.apply", "file.save", "file.import",
            "file.export", "file.load", "file.back", "view.fit", "view.front", "view.side",
            "view.top", "view.reset");

    private AnimatorControlInventory() {
    }

    /**
     * Builds a new mutable map on each call, so callers may reorder or edit it without affecting
     * others; the per-section sets themselves are immutable.
     */
    public static Map<String, Set<String>> boneSections() {
        Map<String, Set<String>> sections = new LinkedHashMap<>();
        sections.put("bone", ordered("bone.add", "bone.delete", "bone.parent", "bone.settings", "bone.size"));
        sections.put("vertices", ordered("vertices.toggle", "vertices.assign", "vertices.createBone", "selection.clear"));
        sections.put("weight", ordered("weight.auto", "weight.paint", "weight.mode", "weight.clear", "weight.radius", "weight.strength"));
        sections.put("animation", ordered("animation.key.add", "animation.key.remove", "animation.values"));
        sections.put("presets", ordered("preset.select", "preset.apply", "preset.undo"));
        return sections;
    }

    public static Map<String, Set<String>> partSections() {
        Map<String, Set<String>> sections = new LinkedHashMap<>();
        sections.put("mode", ordered("mode.activityOrDisplay", "mode.animation", "mode.item", "mode.block", "mode.entity", "mode.steve", "global.edit", "global.savePosition"));
        sections.put("animation", ordered("animation.key.add", "animation.key.remove", "animation.sound", "animation.behavior", "preset.select", "preset.apply", "preset.undo"));
        sections.put("transform", ordered("transform.values"));
        sections.put("pivot", ordered("pivot.set", "pivot.pick", "pivot.blockground"));
        sections.put("tools", ordered("animation.type", "tool.boneAnimator", "tool.inflow"));
        return sections;
    }

    /**
     * Returns the shared immutable set itself rather than a copy.
     */
    public static Set<String> legacyBoneControls() {
        return LEGACY_BONE;
    }

    public static Set<String> legacyPartControls() {
        return LEGACY_PART;
    }

    /**
     * Null arguments count as empty, and an id in several sections or also in the persistent set
     * appears once. A null map value or a null id throws NullPointerException.
     */
    public static Set<String> sectionedAndPersistent(Map<String, Set<String>> sections, Set<String> persistent) {
        Set<String> controls = new LinkedHashSet<>();
        if (sections != null) {
            sections.values().forEach(controls::addAll);
        }
        if (persistent != null) {
            controls.addAll(persistent);
        }
        return Set.copyOf(controls);
    }

    /**
     * Unlike the part set, this one has no transport.reset or file.import.
     */
    public static Set<String> bonePersistentControls() {
        return ordered(
                "transport.play", "transport.first", "transport.previous", "transport.next", "transport.last",
                "file.apply", "file.save", "file.load", "file.export", "tool.inflow", "file.back",
                "view.fit", "view.front", "view.side", "view.top", "view.reset");
    }

    /**
     * tool.inflow is absent here because part mode lists it in its tools section.
     */
    public static Set<String> partPersistentControls() {
        return ordered(
                "transport.play", "transport.first", "transport.previous", "transport.next", "transport.last",
                "transport.reset", "file.apply", "file.save", "file.import", "file.export", "file.load",
                "file.back", "view.fit", "view.front", "view.side", "view.top", "view.reset");
    }

    /**
     * List.of rejects null ids. Repeats collapse in the LinkedHashSet, so unlike the Set.of
     * constants, duplicates here are silently merged.
     */
    private static Set<String> ordered(String... values) {
        return Set.copyOf(new LinkedHashSet<>(List.of(values)));
    }
}
