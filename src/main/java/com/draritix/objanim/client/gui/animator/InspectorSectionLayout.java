/*
 * Stacks inspector controls vertically into named sections and returns each visible control's y,
 * each section's start y and the total content height. pack takes sections in the given order.
 * Each section gets a header band, then rows, where visible controls sharing a rowKey share one y.
 * Gaps separate rows and sections. Hidden controls get no slot, so their rows collapse. Sections
 * that hold visible controls but are not in the order are appended afterwards.
 */
package com.draritix.objanim.client.gui.animator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InspectorSectionLayout {

    /**
     * The section name must be non-blank and the id non-negative; a height below 1 is raised to 1
     * so every row occupies space.
     */
    public record Control(int id, String section, int rowKey, int height, boolean visible) {
        public Control {
            if (id < 0) throw new IllegalArgumentException("id must be non-negative");
            if (section == null || section.isBlank()) {
                throw new IllegalArgumentException("section is required");
            }
            height = Math.max(1, height);
        }
    }

    public record Result(Map<Integer, Integer> controlY,
                         Map<String, Integer> sectionY,
                         int contentHeight) {
        public Result {
            // The maps are copied into LinkedHashMaps before wrapping, so iteration follows layout
            // order and later changes to the caller's maps do not show through.
            controlY = Collections.unmodifiableMap(new LinkedHashMap<>(controlY));
            sectionY = Collections.unmodifiableMap(new LinkedHashMap<>(sectionY));
            contentHeight = Math.max(0, contentHeight);
        }
    }

    private InspectorSectionLayout() {
    }

    public static Result pack(List<String> sectionOrder, List<Control> controls,
                              int headerHeight, int rowGap, int sectionGap) {
        // Null lists act as empty ones; the header is at least 1 pixel and negative gaps count as
        // 0.
        List<String> sections = sectionOrder == null ? List.of() : List.copyOf(sectionOrder);
        List<Control> source = controls == null ? List.of() : List.copyOf(controls);
        int header = Math.max(1, headerHeight);
        int gap = Math.max(0, rowGap);
        int between = Math.max(0, sectionGap);
        Map<Integer, Integer> positions = new LinkedHashMap<>();
        Map<String, Integer> starts = new LinkedHashMap<>();
        int cursor = 0;

        for (String section : sections) {
            // A blank or repeated section name is skipped, so each section is placed once; a
            // listed section with no visible controls still gets its header.
            if (section == null || section.isBlank() || starts.containsKey(section)) continue;
            starts.put(section, cursor);
            cursor += header;

            List<Control> visible = new ArrayList<>();
            for (Control control : source) {
                if (control.visible() && section.equals(control.section())) {
                    visible.add(control);
                }
            }
            // List.sort is stable, so controls with equal rowKey keep their source order within
            // the row.
            visible.sort((left, right) -> Integer.compare(left.rowKey(), right.rowKey()));

            int rowKey = Integer.MIN_VALUE;
            int rowY = cursor;
            int rowHeight = 0;
            boolean hasRow = false;
            for (Control control : visible) {
                if (!hasRow || control.rowKey() != rowKey) {
                    // Moving to a new row puts the cursor below the tallest control of the
                    // previous row plus the row gap.
                    if (hasRow) cursor = rowY + rowHeight + gap;
                    rowKey = control.rowKey();
                    rowY = cursor;
                    rowHeight = 0;
                    hasRow = true;
                }
                // A repeated id overwrites its earlier position.
                positions.put(control.id(), rowY);
                rowHeight = Math.max(rowHeight, control.height());
            }
            if (hasRow) cursor = rowY + rowHeight;
            cursor += between;
        }

        // Visible controls whose section is not in the given order get their own
        // sections appended after the ordered ones, in source order.
        for (Control control : source) {
            if (!control.visible() || starts.containsKey(control.section())) continue;
            String section = control.section();
            starts.put(section, cursor);
            cursor += header;
            int rowKey = Integer.MIN_VALUE;
            int rowY = cursor;
            int rowHeight = 0;
            boolean hasRow = false;
            // Unlike listed sections, these rows are not sorted, so equal rowKeys share a row only
            // when adjacent in the source list.
            for (Control candidate : source) {
                if (!candidate.visible() || !section.equals(candidate.section())) continue;
                if (!hasRow || candidate.rowKey() != rowKey) {
                    if (hasRow) cursor = rowY + rowHeight + gap;
                    rowKey = candidate.rowKey();
                    rowY = cursor;
                    rowHeight = 0;
                    hasRow = true;
                }
                positions.put(candidate.id(), rowY);
                rowHeight = Math.max(rowHeight, candidate.height());
            }
            if (hasRow) cursor = rowY + rowHeight;
            cursor += between;
        }

        // The trailing section gap is dropped; with no sections the cursor is 0 and the height
        // clamps to 0.
        return new Result(positions, starts, Math.max(0, cursor - between));
    }
}
