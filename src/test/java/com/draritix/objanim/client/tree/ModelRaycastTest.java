package com.draritix.objanim.client.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Job 8: R switches the axe cut mode between the collision box and the model's triangles. */
class ModelRaycastTest {
    @Test
    void theCutModeKeyStartsOnTheCollisionBoxAndSwitchesBackAndForth() {
        assertFalse(ModelRaycast.isModelRaycastEnabled(), "the fast collision-box mode comes first");
        ModelRaycast.toggle();
        assertEquals(true, ModelRaycast.isModelRaycastEnabled());
        ModelRaycast.toggle();
        assertFalse(ModelRaycast.isModelRaycastEnabled());
    }
}
