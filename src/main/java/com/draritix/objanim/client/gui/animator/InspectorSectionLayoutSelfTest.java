/*
 * Standalone self-test run through main; the first failed require throws an AssertionError with
 * its message. It packs a small two-section layout and checks the exact positions. It checks that
 * an inspector viewport at a runtime window size scrolls with a bounded thumb, and that five
 * inspector tabs fit in one row inside the inspector at three window sizes. It also checks that
 * the bone and part animators still expose every legacy control id and a set of key ones.
 */
package com.draritix.objanim.client.gui.animator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class InspectorSectionLayoutSelfTest {

    private InspectorSectionLayoutSelfTest() {
    }

    public static void main(String[] args) {
        hiddenRowsCollapseWithoutMovingSharedRowsApart();
        runtimeGuiScaleLayoutScrollsWithVisibleThumb();
        tabsStayClickableAtRuntimeAndSmallLayouts();
        legacyButtonInventoryIsPreserved();
        System.out.println("InspectorSectionLayoutSelfTest: OK");
    }

    private static void hiddenRowsCollapseWithoutMovingSharedRowsApart() {
        InspectorSectionLayout.Result result = InspectorSectionLayout.pack(
                List.of("bone", "vertices"),
                List.of(
                        new InspectorSectionLayout.Control(0, "bone", 0, 16, true),
                        new InspectorSectionLayout.Control(1, "bone", 20, 16, false),
                        new InspectorSectionLayout.Control(2, "bone", 40, 16, true),
                        new InspectorSectionLayout.Control(3, "vertices", 60, 16, true),
                        new InspectorSectionLayout.Control(4, "vertices", 60, 12, true)),
                12, 4, 6);
        // Traced with header 12, row gap 4, section gap 6: bone starts at 0, so its first row is
        // at 12 and is 16 high.
        require(result.controlY().get(0) == 12, "first control below section header");
        require(!result.controlY().containsKey(1), "hidden control must not get a slot");
        // Control 1 is hidden, so the next visible row is at 12+16+4 = 32 rather than one row
        // further down.
        require(result.controlY().get(2) == 32, "hidden row must collapse completely");
        require(result.controlY().get(3).equals(result.controlY().get(4)),
                "shared source row split");
        // Bone ends at 32+16 = 48, and adding the section gap of 6 gives 54; the vertices controls
        // then share y 66.
        require(result.sectionY().get("vertices") == 54, "next section start");
    }

    private static void runtimeGuiScaleLayoutScrollsWithVisibleThumb() {
        AnimatorLayout layout = AnimatorLayout.compute(960, 505);
        int navHeight = 20;
        // The top 20 pixels of the inspector are set aside for the tab strip, and the scrollable
        // viewport is the remainder, at least 1.
        int viewport = Math.max(1, layout.inspector.height() - navHeight);
        InspectorScrollModel scroll = new InspectorScrollModel();
        scroll.configure(viewport, viewport + 320);
        require(scroll.canScroll(), "runtime inspector must expose scrolling");
        int thumb = scroll.thumbHeight(viewport);
        require(thumb >= 12 && thumb < viewport, "visible bounded scrollbar thumb");
        // Scrolling by far more than the content clamps, so the offset must equal maxOffset, which
        // here is 320.
        scroll.scrollBy(10000);
        require(scroll.offset() == scroll.maxOffset(), "quick jump/scroll must clamp to content");
    }

    private static void tabsStayClickableAtRuntimeAndSmallLayouts() {
        // Two small layouts plus the runtime size used above.
        int[][] sizes = {{320, 180}, {854, 480}, {960, 505}};
        for (int[] size : sizes) {
            AnimatorLayout layout = AnimatorLayout.compute(size[0], size[1]);
            List<AnimatorLayout.Rect> tabs = AnimatorLayout.inspectorTabs(layout.inspector, 5);
            require(tabs.size() == 5, "missing inspector tab");
            int previousRight = layout.inspector.x();
            for (AnimatorLayout.Rect tab : tabs) {
                // Each tab must be exactly 16 high, lie left to right without overlap inside the
                // inspector's width, and stay within the 20-pixel strip above the scroll viewport.
                require(tab.width() > 0 && tab.height() == 16, "unclickable inspector tab");
                require(tab.x() >= previousRight && tab.right() <= layout.inspector.right(),
                        "inspector tabs wrapped or escaped horizontally");
                require(tab.y() >= layout.inspector.y()
                                && tab.bottom() <= layout.inspector.y() + 20,
                        "inspector tab overlaps scroll content");
                previousRight = tab.right();
            }
            require(layout.inspector.bottom() <= layout.toolbar.y(),
                    "inspector overlaps transport toolbar");
        }
    }

    private static void legacyButtonInventoryIsPreserved() {
        Set<String> bone = AnimatorControlInventory.sectionedAndPersistent(
                AnimatorControlInventory.boneSections(),
                AnimatorControlInventory.bonePersistentControls());
        Set<String> part = AnimatorControlInventory.sectionedAndPersistent(
                AnimatorControlInventory.partSections(),
                AnimatorControlInventory.partPersistentControls());
        // The failure message names each missing legacy id, computed by difference.
        require(bone.containsAll(AnimatorControlInventory.legacyBoneControls()),
                "BoneAnimator lost legacy controls: "
                        + difference(AnimatorControlInventory.legacyBoneControls(), bone));
        require(part.containsAll(AnimatorControlInventory.legacyPartControls()),
                "OBJPartAnimator lost legacy controls: "
                        + difference(AnimatorControlInventory.legacyPartControls(), part));
        require(bone.containsAll(Set.of("vertices.assign", "vertices.createBone", "weight.paint",
                        "animation.key.add", "preset.select", "preset.apply", "preset.undo")),
                "important BoneAnimator groups are incomplete");
        require(part.containsAll(Set.of("global.edit", "animation.sound", "animation.behavior",
                        "pivot.set", "tool.boneAnimator", "tool.inflow", "preset.select",
                        "preset.apply", "preset.undo")),
                "important OBJPartAnimator groups are incomplete");
    }

    private static java.util.Set<String> difference(java.util.Set<String> expected,
                                                    java.util.Set<String> actual) {
        LinkedHashSet<String> missing = new LinkedHashSet<>(expected);
        missing.removeAll(actual);
        return missing;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
