/*
 * Runs as a standalone main method that checks SnowMaterialMath against fixed cases. It throws an
 * AssertionError naming the first failed check and prints OK only after all of them pass.
 */
package com.draritix.objanim.common.snow;

public final class SnowMaterialMathSelfTest {
    private SnowMaterialMathSelfTest() {
    }

    public static void main(String[] args) {
        require(SnowMaterialMath.snowballCountCeil(0) == 0, "empty");
        require(SnowMaterialMath.snowballCountCeil(1) == 1, "half snowball rounds up");
        require(SnowMaterialMath.snowballCountCeil(2) == 1, "one snowball");
        require(SnowMaterialMath.snowballCountCeil(8) == 4, "one full block");
        require(close(SnowMaterialMath.materialVolume(1), 0.125f), "one layer volume");
        require(SnowMaterialMath.radiusForMass(8) > SnowMaterialMath.radiusForMass(2), "growth");
        require(SnowMaterialMath.radiusForMass(10_000) <= 0.58001f, "radius cap");
        require(SnowMaterialMath.breakImpactSpeed(16) > SnowMaterialMath.breakImpactSpeed(2), "heavier ball impact tolerance");
        require(SnowMaterialMath.breakImpactSpeed(10_000) <= 0.48001, "impact threshold cap");

        // Seven layers plus one snowball of two eighths: one eighth tops up the cell and one is
        // left for the cell above.
        SnowMaterialMath.LayerPromotion flatSevenPlusBall = SnowMaterialMath.planLayerPromotion(7, 2, true);
        require(flatSevenPlusBall.promoteCurrentCell() == 1, "7 layers become full");
        require(flatSevenPlusBall.overflowAbove() == 1, "snowball leaves one layer above");

        // With compressionFlat false, the same input promotes nothing and leaves nothing above,
        // whatever the loose amount.
        SnowMaterialMath.LayerPromotion compressedSevenPlusBall = SnowMaterialMath.planLayerPromotion(7, 2, false);
        require(compressedSevenPlusBall.promoteCurrentCell() == 0, "no layer may cover an open footprint");
        require(compressedSevenPlusBall.overflowAbove() == 0, "no hidden upper layer while compressed");

        // A full cell has no room left, so all loose eighths go to overflowAbove.
        SnowMaterialMath.LayerPromotion blockPlusBall = SnowMaterialMath.planLayerPromotion(8, 2, true);
        require(blockPlusBall.promoteCurrentCell() == 0, "full block remains full");
        require(blockPlusBall.overflowAbove() == 2, "full block grows above");
        System.out.println("SnowMaterialMathSelfTest: OK");
    }

    private static boolean close(float a, float b) {
        // Absolute tolerance of one millionth for float comparisons.
        return Math.abs(a - b) < 1.0e-6f;
    }

    private static void require(boolean condition, String label) {
        if (!condition) {
            throw new AssertionError(label);
        }
    }
}
