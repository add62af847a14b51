/*
 * Builds and reconciles 9x9x9 density fields, each 729 unsigned bytes indexed z*81 + y*9 + x, for
 * flattening terrain to a horizontal grade. targetDensity gives the grade's desired field, and
 * cutFloor and fillToward move a current field down or up toward it. Fills are capped by a mass
 * budget counted through SculptVolumeField.densityMassUnits. A field at block p covers fine world
 * nodes 8p through 8p+8 on each axis, so it shares its outer layer with its neighbours;
 * reconcileSeedOwnedMinimum and allocateSharedNode keep those shared nodes at one value. Results
 * come back as copies in records whose constructors reject malformed arrays.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Pure flat-grade density geometry over a seam's 9x9x9 density nodes.
 * Every node row gets the alpha of its height relative to the grade plane;
 * {@code 0.5} lies exactly on the plane.
 */
final class FlatGradeDensityPlanner {
    /**
     * reconcileSeedOwnedMinimum rejects a batch with more fields than this before building any
     * node, which also bounds its node map at about 96*729 entries.
     */
    static final int MAX_RECONCILE_FIELDS = 96;

    /**
     * Fixed-point denominator for interpolate. A numerator of 0 reproduces the base field and
     * 65536 reproduces the target exactly, so fillToward searches 65537 steps.
     */
    private static final int INTERPOLATION_SCALE = 65536;

    private FlatGradeDensityPlanner() {}

    /**
     * Rows are 0.125 block apart, and each row's alpha is 0.5 plus its signed distance below the
     * plane in row steps, clamped to 0..1, so only rows within half a step of the plane are
     * partial. For example, with pos.getY() = 10 and planeY = 10.5, row 3 gives 1.5 and clamps to
     * 255, row 4 gives exactly 0.5 which Math.round makes 128, and row 5 gives -0.5 and clamps to
     * 0. Every x and z in a row gets the same alpha. Returns null for a null position or a
     * non-finite plane.
     */
    static byte[] targetDensity(BlockPos pos, double planeY) {
        if (pos == null || !Double.isFinite(planeY)) return null;
        byte[] out = new byte[729];
        int i = 0;
        for (int z = 0; z < 9; z++) {
            for (int row = 0; row < 9; row++) {
                double worldY = pos.getY() + row * 0.125;
                double occupancy = 0.5 + (planeY - worldY) / 0.125;
                int alpha = (int) Math.round(clamp01(occupancy) * 255.0);
                for (int x = 0; x < 9; x++) out[i++] = (byte) alpha;
            }
        }
        return out;
    }

    /**
     * Every node at 255, the value targetDensity gives rows wholly below the plane.
     */
    static byte[] fullDensity() {
        byte[] out = new byte[729];
        Arrays.fill(out, (byte) 0xFF);
        return out;
    }

    /**
     * Every node at 0, as targetDensity gives rows wholly above the plane.
     */
    static byte[] emptyDensity() {
        return new byte[729];
    }

    /**
     * Lowers each node to the smaller of current and target and never raises any, so a field
     * already at or below the grade comes back unchanged. Returns null if either array is not 729
     * long.
     */
    static byte[] cutFloor(byte[] current, byte[] target) {
        if (!valid(current) || !valid(target)) return null;
        byte[] cut = new byte[current.length];
        for (int i = 0; i < cut.length; i++) {
            cut[i] = (byte) Math.min(current[i] & 0xFF, target[i] & 0xFF);
        }
        return cut;
    }

    /**
     * Requires base to be at or below target at every node, and returns null otherwise or for a
     * negative budget. When the whole mass difference fits the budget, target is returned as is.
     * Otherwise the search keeps the largest numerator whose added mass stays within the budget,
     * starting from numerator 0, which adds nothing and so always fits. complete is true only if
     * the chosen field equals target.
     */
    static PartialFill fillToward(byte[] base, byte[] target, long availableMassUnits) {
        if (!valid(base) || !valid(target) || availableMassUnits < 0) return null;
        for (int i = 0; i < base.length; i++) {
            if ((base[i] & 0xFF) > (target[i] & 0xFF)) return null;
        }
        int baseMass = massUnits(base);
        int targetMass = massUnits(target);
        int remaining = Math.max(0, targetMass - baseMass);
        if (remaining == 0) return new PartialFill(base, 0, true);
        if (availableMassUnits >= remaining) return new PartialFill(target, remaining, true);

        // Binary-search the largest componentwise-linear interpolation whose
        // added mass fits the available budget.
        int low = 0;
        int high = INTERPOLATION_SCALE;
        byte[] best = new byte[base.length];
        byte[] candidate = new byte[base.length];
        while (low < high) {
            // Rounding mid up keeps the loop from stalling when high is low + 1 and mid fits.
            int mid = low + (high - low + 1) / 2;
            interpolate(base, target, mid, candidate);
            long used = (long) massUnits(candidate) - baseMass;
            if (used <= availableMassUnits) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        interpolate(base, target, low, best);
        // The PartialFill constructor rejects a negative used mass, so the difference is floored
        // at zero.
        int used = Math.max(0, massUnits(best) - baseMass);
        return new PartialFill(best, used, Arrays.equals(best, target));
    }

    /** Integer texel mass of a density field. */
    static int massUnits(byte[] density) {
        return SculptVolumeField.densityMassUnits(density);
    }

    /**
     * Makes every fine world node shared by two or more fields agree by taking
     * the minimum of their values. Only nodes touched by a seed field change.
     */
    static boolean reconcileSeedOwnedMinimum(List<SeamField> fields) {
        if (fields == null || fields.isEmpty() || fields.size() > MAX_RECONCILE_FIELDS) {
            return false;
        }
        Set<BlockPos> positions = new HashSet<>(fields.size() * 2);
        java.util.Map<WorldNode, NodeBindings> nodes = new java.util.HashMap<>(
                fields.size() * 729 * 2);
        boolean seedOwned = false;

        // Build all nodes first and mutate only after the complete batch has
        // validated.
        try {
            for (SeamField field : fields) {
                if (field == null || field.pos() == null || !valid(field.density)
                        || !positions.add(field.pos())) {
                    return false;
                }
                seedOwned |= field.seed();
                int local = 0;
                for (int z = 0; z < 9; z++) {
                    for (int y = 0; y < 9; y++) {
                        for (int x = 0; x < 9; x++) {
                            // multiplyExact and addExact throw on coordinates beyond int range,
                            // and the catch turns that into false before any density has been
                            // written.
                            WorldNode node = new WorldNode(
                                    Math.addExact(Math.multiplyExact(field.pos().getX(), 8), x),
                                    Math.addExact(Math.multiplyExact(field.pos().getY(), 8), y),
                                    Math.addExact(Math.multiplyExact(field.pos().getZ(), 8), z));
                            nodes.computeIfAbsent(node, ignored -> new NodeBindings())
                                    .add(field, local, field.seed());
                            // local follows the same z, y, x nesting as targetDensity, so it is
                            // this node's index in the 729-byte array.
                            local++;
                        }
                    }
                }
            }
        } catch (ArithmeticException coordinateOverflow) {
            return false;
        }
        if (!seedOwned) return false;
        for (NodeBindings bindings : nodes.values()) {
            // A node held by only one field has nothing to agree with, and nodes that only
            // non-seed fields touch keep their differing values.
            if (!bindings.seedOwned || bindings.bindings.size() < 2) continue;
            for (NodeBinding binding : bindings.bindings) {
                // For example, a seed field holding 200 and a neighbour holding 90 at one face
                // node both end at 90.
                binding.field.density[binding.index] = (byte) bindings.minimum;
            }
        }
        return true;
    }

    /**
     * The constructor copies density and throws IllegalArgumentException for a null array, a
     * length other than 729 or a negative used mass. The accessor returns a fresh copy on each
     * call, so callers cannot alter a stored result.
     */
    record PartialFill(byte[] density, int usedMassUnits, boolean complete) {
        PartialFill(byte[] density, int usedMassUnits, boolean complete) {
            density = density == null ? null : density.clone();
            if (density == null || density.length != 729
                    || usedMassUnits < 0) {
                throw new IllegalArgumentException("Invalid flat-grade fill result");
            }
            this.density = density;
            this.usedMassUnits = usedMassUnits;
            this.complete = complete;
        }

        @Override
        public byte[] density() {
            return density.clone();
        }
    }

    /** A seam field at a block position, marked when it is a seed field. */
    static final class SeamField {
        private final BlockPos pos;
        private final boolean seed;
        private final byte[] density;

        /**
         * Copies density so that later caller changes to the passed array do not mix with
         * reconcileSeedOwnedMinimum's writes.
         */
        SeamField(BlockPos pos, byte[] density, boolean seed) {
            this.pos = pos == null ? null : pos.immutable();
            this.seed = seed;
            this.density = density == null ? null : density.clone();
        }

        BlockPos pos() {
            return pos;
        }

        boolean seed() {
            return seed;
        }

        byte[] densityCopy() {
            return density == null ? null : density.clone();
        }
    }

    private record WorldNode(int x, int y, int z) {}

    private static final class NodeBindings {
        private final List<NodeBinding> bindings = new ArrayList<>(8);
        private int minimum = 255;
        private boolean seedOwned;

        private void add(SeamField field, int index, boolean seed) {
            bindings.add(new NodeBinding(field, index));
            minimum = Math.min(minimum, field.density[index] & 0xFF);
            seedOwned |= seed;
        }
    }

    private record NodeBinding(SeamField field, int index) {}

    /** One fine world node's value in an adjacent seam field's density. */
    static final class SharedNodeOwner {
        private final byte[] current;
        private final int nodeIndex;
        private final int materialGroup;
        private final boolean fillAllowed;

        /**
         * Copies current, so the owner keeps the field as it was at construction. An owner with
         * fillAllowed false caps the shared value at its own node value. allocateSharedNode
         * accepts materialGroup -1, but such an owner can only keep its current value.
         */
        SharedNodeOwner(byte[] current, int nodeIndex, int materialGroup, boolean fillAllowed) {
            this.current = current == null ? null : current.clone();
            this.nodeIndex = nodeIndex;
            this.materialGroup = materialGroup;
            this.fillAllowed = fillAllowed;
        }
    }

    /** Every touched owner, already at the one accounted shared value. */
    record SharedNodeAllocation(List<byte[]> density,
            int commonValue,
            boolean changed,
            boolean complete,
            java.util.Map<Integer, Long> cutMassByMaterial,
            java.util.Map<Integer, Long> fillMassByMaterial) {
        SharedNodeAllocation(List<byte[]> density,
                int commonValue,
                boolean changed,
                boolean complete,
                java.util.Map<Integer, Long> cutMassByMaterial,
                java.util.Map<Integer, Long> fillMassByMaterial) {
            // Two to eight owners matches the at most eight fields that can hold one fine node.
            // Every density must be 729 long, and both mass maps are copied into immutable maps.
            if (density == null || density.size() < 2 || density.size() > 8
                    || commonValue < 0 || commonValue > 255
                    || cutMassByMaterial == null || fillMassByMaterial == null) {
                throw new IllegalArgumentException("Invalid shared-node allocation");
            }
            List<byte[]> copy = new ArrayList<>(density.size());
            for (byte[] values : density) {
                if (!valid(values)) {
                    throw new IllegalArgumentException("Invalid shared-node density");
                }
                copy.add(values.clone());
            }
            this.density = List.copyOf(copy);
            this.commonValue = commonValue;
            this.changed = changed;
            this.complete = complete;
            this.cutMassByMaterial = java.util.Map.copyOf(cutMassByMaterial);
            this.fillMassByMaterial = java.util.Map.copyOf(fillMassByMaterial);
        }

        @Override public List<byte[]> density() {
            List<byte[]> copy = new ArrayList<>(density.size());
            for (byte[] values : density) copy.add(values.clone());
            return List.copyOf(copy);
        }
    }

    /**
     * Caps the desired value at the current value of every owner that may not
     * be filled. Returns -1 for invalid input.
     */
    static int effectiveSharedTarget(int desiredUnsigned, List<SharedNodeOwner> owners) {
        // Example: desired 200, a fill-disallowed owner at 120 and a fill-allowed owner at 60
        // yield 120. An allowed owner's own value never caps the result.
        if (desiredUnsigned < 0 || desiredUnsigned > 255
                || owners == null || owners.size() < 2 || owners.size() > 8) return -1;
        int target = desiredUnsigned;
        for (SharedNodeOwner owner : owners) {
            if (owner == null || !valid(owner.current)
                    || owner.nodeIndex < 0 || owner.nodeIndex >= 729) {
                return -1;
            }
            if (!owner.fillAllowed) {
                target = Math.min(target, owner.current[owner.nodeIndex] & 0xFF);
            }
        }
        return target;
    }

    /**
     * Moves every duplicated node to the greatest common value between the
     * owners' lowest current value and the effective target whose fill fits the
     * per-material budget plus the mass cut from that material.
     */
    static SharedNodeAllocation allocateSharedNode(List<SharedNodeOwner> owners,
            int desiredUnsigned,
            java.util.Map<Integer, Long> availableMassByMaterial) {
        if (owners == null || owners.size() < 2 || owners.size() > 8
                || desiredUnsigned < 0 || desiredUnsigned > 255
                || availableMassByMaterial == null) return null;
        List<SharedNodeOwner> safeOwners = new ArrayList<>(owners.size());
        int commonFloor = 255;
        for (SharedNodeOwner owner : owners) {
            if (owner == null || !valid(owner.current) || owner.nodeIndex < 0
                    || owner.nodeIndex >= 729
                    || owner.materialGroup < -1) return null;
            SharedNodeOwner safe = new SharedNodeOwner(owner.current, owner.nodeIndex,
                    owner.materialGroup, owner.fillAllowed);
            safeOwners.add(safe);
            int current = safe.current[safe.nodeIndex] & 0xFF;
            commonFloor = Math.min(commonFloor, current);
        }
        int commonCeiling = effectiveSharedTarget(desiredUnsigned, safeOwners);
        if (commonCeiling < 0) return null;
        // If the cap falls below every owner's current value, the floor wins, so the shared value
        // never drops below the lowest owner. For example, with currents 100 and 200 and desired
        // 50, the only candidate is 100. The floor also lies at or below every fill-disallowed
        // owner's value, so such an owner is never raised.
        if (commonCeiling < commonFloor) commonCeiling = commonFloor;
        for (java.util.Map.Entry<Integer, Long> budget : availableMassByMaterial.entrySet()) {
            if (budget.getKey() == null || budget.getKey() < 0
                    || budget.getValue() == null || budget.getValue() < 0L) return null;
        }

        int low = commonFloor;
        int high = commonCeiling;
        // The floor itself must be affordable. If it is not, for example because a group -1 owner
        // would have to change, the whole allocation is null. The search then keeps the highest
        // affordable value, with mid rounded up as in fillToward.
        SharedNodeAccounting best = sharedNodeAccounting(safeOwners, low, availableMassByMaterial);
        if (best == null) return null;
        while (low < high) {
            int mid = low + (high - low + 1) / 2;
            SharedNodeAccounting accounting = sharedNodeAccounting(safeOwners, mid, availableMassByMaterial);
            if (accounting != null) {
                low = mid;
                best = accounting;
            } else {
                high = mid - 1;
            }
        }
        if (best.commonValue != low) {
            best = sharedNodeAccounting(safeOwners, low, availableMassByMaterial);
            if (best == null) return null;
        }
        // complete is false whenever the floor or a budget left the value somewhere other than the
        // desired one.
        return new SharedNodeAllocation(best.density, best.commonValue, best.changed,
                best.commonValue == desiredUnsigned, best.cutMassByMaterial, best.fillMassByMaterial);
    }

    private record SharedNodeAccounting(List<byte[]> density,
            int commonValue,
            boolean changed,
            java.util.Map<Integer, Long> cutMassByMaterial,
            java.util.Map<Integer, Long> fillMassByMaterial) {}

    /**
     * For one candidate value, copies each owner's field with the node set and records the owner's
     * whole-field mass change under its material group, as cut or as fill. A material's fill is
     * affordable up to its budget plus whatever this candidate cuts from the same material, so
     * lowering one owner can pay for raising another in the same group. Example: with currents 100
     * and 200 in one group and candidate 150, the second owner's cut offsets the first owner's
     * fill. Returns null for an unaffordable fill, a needed change to a group -1 owner, or long
     * overflow.
     */
    private static SharedNodeAccounting sharedNodeAccounting(List<SharedNodeOwner> owners,
            int commonValue,
            java.util.Map<Integer, Long> availableMassByMaterial) {
        List<byte[]> density = new ArrayList<>(owners.size());
        java.util.Map<Integer, Long> cut = new java.util.HashMap<>();
        java.util.Map<Integer, Long> fill = new java.util.HashMap<>();
        boolean changed = false;
        try {
            for (SharedNodeOwner owner : owners) {
                byte[] after = owner.current.clone();
                int beforeValue = after[owner.nodeIndex] & 0xFF;
                if (beforeValue != commonValue) {
                    if (owner.materialGroup < 0) return null;
                    after[owner.nodeIndex] = (byte) commonValue;
                    changed = true;
                }
                int beforeMass = massUnits(owner.current);
                int afterMass = massUnits(after);
                if (afterMass < beforeMass) {
                    cut.merge(owner.materialGroup, (long) beforeMass - afterMass, Math::addExact);
                } else if (afterMass > beforeMass) {
                    fill.merge(owner.materialGroup, (long) afterMass - beforeMass, Math::addExact);
                }
                density.add(after);
            }
            for (java.util.Map.Entry<Integer, Long> debit : fill.entrySet()) {
                long spendable = Math.addExact(
                        availableMassByMaterial.getOrDefault(debit.getKey(), 0L),
                        cut.getOrDefault(debit.getKey(), 0L));
                if (debit.getValue() > spendable) return null;
            }
        } catch (ArithmeticException overflow) {
            return null;
        }
        return new SharedNodeAccounting(density, commonValue, changed, cut, fill);
    }

    /**
     * Returns the leftover harvest units only when the final field is entirely empty, and 0
     * otherwise. -1 flags a null or malformed field, or a remainder outside 0 to
     * FRAGMENT_MASS_UNITS - 1.
     */
    static int retirementRemainder(byte[] finalDensity, int harvestRemainderUnits) {
        if (!valid(finalDensity) || harvestRemainderUnits < 0
                || harvestRemainderUnits >= SculptVolumeField.FRAGMENT_MASS_UNITS) return -1;
        return isAll(finalDensity, 0) ? harvestRemainderUnits : 0;
    }

    /**
     * Also false for a malformed array or a value outside 0..255, so those cases look the same to
     * the caller as a mixed field.
     */
    static boolean isAll(byte[] density, int unsignedValue) {
        if (!valid(density) || unsignedValue < 0 || unsignedValue > 255) return false;
        for (byte value : density) if ((value & 0xFF) != unsignedValue) return false;
        return true;
    }

    /**
     * Each node moves numerator/65536 of the way from base to target, and the long product is
     * truncated toward zero, so a partial step never overshoots. For base 0, target 255 and
     * numerator 32768, the node becomes 127.
     */
    private static void interpolate(byte[] base, byte[] target, int numerator, byte[] destination) {
        for (int i = 0; i < destination.length; i++) {
            int from = base[i] & 0xFF;
            int delta = target[i] & 0xFF;
            destination[i] = (byte) (from + (int) ((long) (delta - from) * numerator / INTERPOLATION_SCALE));
        }
    }

    /**
     * Only the length is checked: 729 is nine nodes on each of three axes.
     */
    private static boolean valid(byte[] density) {
        return density != null && density.length == 729;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
