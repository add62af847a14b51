/*
 * Computes the animator layout for a small and a large window and checks that the part hierarchy
 * list's rows and scrollbar lie inside the hierarchy rectangle. The first violated bound throws an
 * AssertionError.
 */
package com.draritix.objanim.client.gui.animator;

/**
 * Checks that the part hierarchy list rows and scrollbar keep the hierarchy panel's x offset and stay inside it.
 */
public final class PartHierarchyListLayoutSelfTest {
    private PartHierarchyListLayoutSelfTest() {
    }

    public static void main(String[] arguments) {
        assertPartHierarchyFits(854, 480);
        assertPartHierarchyFits(1920, 1009);
        System.out.println("PartHierarchyListLayoutSelfTest: OK");
    }

    private static void assertPartHierarchyFits(int width, int height) {
        final AnimatorLayout layout = AnimatorLayout.compute(width, height);
        final AnimatorLayout.Rect hierarchy = layout.hierarchy;
        final int rowLeft = AnimatorLayout.selectionListRowLeft(hierarchy.x(), hierarchy.width());
        final int rowWidth = AnimatorLayout.selectionListRowWidth(hierarchy.width());
        final int scrollbarX = AnimatorLayout.selectionListScrollbarX(hierarchy.x(), hierarchy.width());
        // A zero x would mean the list positions ignored the panel's own offset.
        require(hierarchy.x() > 0, "part list must retain the hierarchy panel x offset");
        require(rowLeft >= hierarchy.x(), "part row starts left of hierarchy panel");
        // A row may end exactly at right(), but the scrollbar's x must be strictly below it.
        require(rowLeft + rowWidth <= hierarchy.right(), "part row extends beyond hierarchy panel");
        require(scrollbarX >= hierarchy.x() && scrollbarX < hierarchy.right(),
                "part scrollbar lies outside hierarchy panel");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
