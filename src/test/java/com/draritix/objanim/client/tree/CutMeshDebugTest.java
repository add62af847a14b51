package com.draritix.objanim.client.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/** The cut-mesh debug colours F6 cycles through (the key press itself is in KeyMappingJobTest). */
class CutMeshDebugTest {
    @Test
    void theDebugKeyCyclesOffPartColoursTriangleColours() {
        while (CutMeshDebug.getMode() != 0) CutMeshDebug.toggle();
        assertFalse(CutMeshDebug.isEnabled());

        CutMeshDebug.toggle();
        assertEquals(1, CutMeshDebug.getMode());
        assertEquals(CutMeshDebug.getColor(0, 0), CutMeshDebug.getColor(0, 7), "one colour per part");
        assertNotEquals(CutMeshDebug.getColor(0, 0), CutMeshDebug.getColor(2, 0));

        CutMeshDebug.toggle();
        assertEquals(2, CutMeshDebug.getMode());
        assertNotEquals(CutMeshDebug.getColor(0, 0), CutMeshDebug.getColor(0, 1), "one colour per triangle");

        CutMeshDebug.toggle();
        assertFalse(CutMeshDebug.isEnabled(), "the third press turns it off again");
    }
}
