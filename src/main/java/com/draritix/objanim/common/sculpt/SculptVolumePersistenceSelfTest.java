/*
 * Checks that a SculptVolumeField saved to a CompoundTag reloads with the same revision, node
 * densities, integrated mass and harvest remainder. A live field is carved and credited with 777
 * harvest units, saved, loaded once as a baseline, then carved again; a second load from the same
 * tag must match the baseline, and a save and load of that copy must match it once more.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.nbt.CompoundTag;

/**
 * Regression coverage for compact-volume persistence.  The live field continues
 * to mutate after save data has been produced; the serialized tag still yields the original
 * density and harvest remainder through both the first load and a later disk-style round trip.
 */
public final class SculptVolumePersistenceSelfTest {
    private SculptVolumePersistenceSelfTest() {
    }

    public static void main(String[] args) {
        SculptVolumeField live = new SculptVolumeField();
        require(live.carve(0.0F, 0.42F, 0.58F, -1.0F, 0.0F, 0.0F,
                0.22F, 0.27F, true).changed(), "save setup bite changed no density");
        // 777 units is the remainder each loaded copy must later yield.
        live.creditHarvestMass(777);
        CompoundTag published = new CompoundTag();
        live.save(published);

        SculptVolumeField baseline = new SculptVolumeField();
        require(baseline.load(published), "current compact-volume NBT did not load");
        // Captured from the first load so the delayed load can be compared against it.
        long publishedRevision = baseline.revision();

        // Editing the live field after saving must leave the already produced tag unchanged.
        require(live.carve(1.0F, 0.63F, 0.37F, 1.0F, 0.0F, 0.0F,
                0.24F, 0.31F, true).changed(), "post-publication mutation changed no density");

        SculptVolumeField delayed = new SculptVolumeField();
        require(delayed.load(published), "delayed compact-volume NBT did not load");
        require(delayed.revision() == publishedRevision,
                "published revision changed after later live edit");
        requireSameNodes(baseline, delayed, "published NBT density changed after later live edit");

        CompoundTag roundTrip = new CompoundTag();
        delayed.save(roundTrip);
        SculptVolumeField reloaded = new SculptVolumeField();
        require(reloaded.load(roundTrip), "second disk-style round trip did not load");
        requireSameNodes(delayed, reloaded, "second disk-style round trip changed density");
        // Each field is drained separately, so every load must carry its own 777 units.
        require(baseline.drainHarvestRemainderUnits() == 777,
                "first load lost the persisted harvest remainder");
        require(delayed.drainHarvestRemainderUnits() == 777,
                "delayed load lost the persisted harvest remainder");
        require(reloaded.drainHarvestRemainderUnits() == 777,
                "second disk-style round trip lost the harvest remainder");

        System.out.println("SculptVolumePersistenceSelfTest: OK");
    }

    /**
     * Compares all 9 x 9 x 9 nodes by getUnsigned and then remainingMassUnits, naming the first
     * differing node in the failure message.
     */
    private static void requireSameNodes(SculptVolumeField expected, SculptVolumeField actual,
                                         String message) {
        for (int z = 0; z < 9; z++) {
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    require(expected.getUnsigned(x, y, z) == actual.getUnsigned(x, y, z),
                            message + " at " + x + "," + y + "," + z);
                }
            }
        }
        require(expected.remainingMassUnits() == actual.remainingMassUnits(),
                message + " (integrated mass differs)");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
