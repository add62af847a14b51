/*
 * Runs world-free checks of TreeHarvest's volume-to-unit conversion, portability boundary, unit
 * breakdown and unit-to-volume reconstruction. Each check calls a static TreeHarvest method
 * directly with boundary values and passes the result to require, which throws
 * IllegalStateException at the first failure; "OK" is printed otherwise. exactBreakdown wraps
 * breakdown and includes the actual record in its failure message.
 */
package com.draritix.objanim.common.tree;

import net.minecraft.util.RandomSource;

/** World-free self-test for harvest unit conversion and stored-unit reconstruction. */
public final class TreeHarvestSelfTest {
    private TreeHarvestSelfTest() {}

    public static void main(
            String[] args) {
        // NaN and positive infinity fail the finiteness test, and -1 fails the positivity test, so
        // all three map to zero units.
        require(
                TreeHarvest
                        .toHarvestUnits(
                                Float.NaN) == 0
                        && TreeHarvest
                            .toHarvestUnits(
                                Float.POSITIVE_INFINITY) == 0
                        && TreeHarvest
                            .toHarvestUnits(
                                -1.0f) == 0,
                "invalid volumes must fail closed");
        // The float just below 0.1f divided by 0.1f gives a quotient under 1, which the int cast
        // truncates to 0.
        require(
                TreeHarvest
                        .toHarvestUnits(
                                Math.nextDown(
                                    TreeHarvest.VOLUME_PER_SMALL_ITEM)) == 0,
                "sub-tenth material remains sawdust");
        // 0.1f divided by itself is exactly 1.0, so exactly one unit results.
        require(
                TreeHarvest
                        .toHarvestUnits(
                                TreeHarvest.VOLUME_PER_SMALL_ITEM) == 1,
                "one complete tenth creates one persistent unit");
        // Pins that the float quotient 0.7f / 0.1f does not land just below 7, which the
        // truncating cast would turn into 6.
        require(
                TreeHarvest.toHarvestUnits(
                        0.7f) == 7,
                "common decimal tenths must not lose a unit to float representation");
        // 1f / 0.1f yields 10, matching UNITS_PER_LOG, so one log volume breaks down to exactly
        // one log and no small items.
        require(
                TreeHarvest
                        .toHarvestUnits(
                                TreeHarvest.VOLUME_PER_LOG) == TreeHarvest.UNITS_PER_LOG,
                "one block is exactly one log worth of units");
        // 1.45f / 0.1f is about 14.5; the int cast truncates it to 14 rather than rounding up to
        // 15.
        require(
                TreeHarvest
                        .toHarvestUnits(
                                1.45f) == 14,
                "partial tenths are floored instead of rounded into free wood");
        // The portable limit of 1.5 gives 15 units, which breakdown splits into 1 log and 5 small
        // items.
        require(
                TreeHarvest
                        .toHarvestUnits(
                                TreeHarvest.PORTABLE_LIMIT) == 15,
                "the portable boundary persists as one log plus five small items");
        // isPortable requires a finite value strictly above zero, so all three inputs are
        // rejected.
        require(
                !TreeHarvest
                        .isPortable(
                                Float.NaN)
                        && !TreeHarvest
                            .isPortable(
                                Float.POSITIVE_INFINITY)
                        && !TreeHarvest
                            .isPortable(
                                0f),
                "invalid or empty mass never enters the direct portable path");
        // The bound is inclusive at both ends that matter: the smallest positive float passes, and
        // so does exactly 1.5 because the comparison is <=.
        require(
                TreeHarvest
                        .isPortable(
                                Math.nextUp(
                                    0f))
                        && TreeHarvest
                            .isPortable(
                                TreeHarvest.PORTABLE_LIMIT),
                "all positive mass through the inclusive carry boundary is portable");
        // The next float above 1.5 fails the <= test.
        require(
                !TreeHarvest
                        .isPortable(
                                Math
                                    .nextUp(
                                        TreeHarvest.PORTABLE_LIMIT)),
                "mass above the carry boundary remains a physical tree piece");

        // Cases trace units / 10 and units % 10. For example, 27 gives 2 logs and 7 small items,
        // and 14 gives 1 log and 4 small items.
        exactBreakdown(
                0,
                0,
                0);
        exactBreakdown(
                1,
                0,
                1);
        exactBreakdown(
                9,
                0,
                9);
        exactBreakdown(
                10,
                1,
                0);
        exactBreakdown(
                14,
                1,
                4);
        exactBreakdown(
                15,
                1,
                5);
        exactBreakdown(
                27,
                2,
                7);
        // Negative input is clamped to 0 before division, so it yields 0 logs and 0 small items
        // rather than negative counts.
        exactBreakdown(
                -10,
                0,
                0);

        // 1.45 persists as 14 units, and 14 * 0.1f reconstructs about 1.4. The comparison uses a
        // tolerance because the float product is not exact.
        int persisted = TreeHarvest.toHarvestUnits(1.45f);
        float reconstructed =
                TreeHarvest
                        .volumeFromHarvestUnits(
                                persisted);
        require(
                Math
                        .abs(
                                reconstructed
                                        - 1.4f) <= 1.0e-6f,
                "stored units reconstruct their represented volume without mesh access");
        // With 0 units both breakdown counts are 0, so toStacks returns before it reads wood or
        // the registries; that is why a null wood is accepted here.
        require(
                TreeHarvest
                        .toStacks(
                                null,
                                0,
                                RandomSource
                                    .create(
                                        7L))
                        .isEmpty(),
                "zero persisted units cannot create phantom stacks");
        System.out
                .println(
                        "TreeHarvestSelfTest: OK");
    }

    /**
     * The failure message reports the expected split together with the actual record, so a wrong
     * result is visible directly.
     */
    private static void exactBreakdown(
            int units,
            int logs,
            int smallItems) {
        TreeHarvest.UnitBreakdown result =
                TreeHarvest.breakdown(units);
        require(
                result.logs() == logs
                        && result
                            .smallItems() == smallItems,
                units
                        + " units must yield "
                        + logs
                        + " logs and "
                        + smallItems
                        + " small items, got "
                        + result);
    }

    private static void require(
            boolean condition,
            String message) {
        if (!condition)
            throw new IllegalStateException(
                    "Tree harvest self-test failed: "
                            + message);
    }
}
