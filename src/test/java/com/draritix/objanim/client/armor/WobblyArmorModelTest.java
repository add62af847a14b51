/*
 * Renders the wobbly armor's chestplate and leggings into consumers that keep only the lowest and
 * highest Y written. In this model space Y grows downward, so leggings sitting below the
 * chestplate must have both a larger minimum and a larger maximum Y than it.
 */
package com.draritix.objanim.client.armor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import org.junit.jupiter.api.Test;

/** The wobbly leggings, drawn in the body's model space, where Y points down. */
class WobblyArmorModelTest {
    /** Keeps the lowest and highest Y written. */
    private static final class YRange implements VertexConsumer {
        /**
         * Starting at the extreme values means the first vertex sets both bounds.
         */
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            min = Math.min(min, y);
            max = Math.max(max, y);
            return this;
        }

        /**
         * Colour, UV and normal data do not affect the range, so these calls are ignored.
         */
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    @Test
    void theLeggingsSitBelowTheChestplate() {
        WobblyArmorModel model = new WobblyArmorModel();
        model.updateAnimation(0.2f, 0.0f, 0.0f);
        YRange chest = new YRange();
        YRange legs = new YRange();
        model.renderChestplate(new PoseStack(), chest, 0, 0, 0xFFFFFFFF, 0.5f);
        model.renderLeggings(new PoseStack(), legs, 0, 0, 0xFFFFFFFF, 0.5f);

        assertTrue(legs.min > chest.min && legs.max > chest.max, "legs " + legs.min + ".." + legs.max);
    }
}
