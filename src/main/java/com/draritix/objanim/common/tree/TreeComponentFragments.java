/*
 * Stores and edits, in an item's NBT, the part of each mesh component's axis projection that is
 * still present after hits. The parts are kept as one int array of [componentId, from, to]
 * triples, where from and to are multiples of 1/32 block. Every read goes through
 * normalizeEncoded, which sorts by id, keeps one triple per id and drops malformed triples.
 * interval() decodes a component's stored range and clamps it to the component's full range.
 * split() cuts the current range at a hit point's quantized projection, and put() writes one side
 * back with outward rounding.
 */
package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.collision.ObjMeshComponents;

import java.util.BitSet;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Current connected-component projection intervals encoded as the three-int tuple [componentId, min*32, max*32]. */
public final class TreeComponentFragments {
    /**
     * NBT key of the int array. setEncoded and write remove the key instead of storing an empty
     * array.
     */
    public static final String NBT_INTERVALS = "TreeComponentIntervals";

    /** 1/32-block quantization. */
    public static final double QUANTIZATION = 32.0;
    /**
     * 0.03125 blocks, one grid step. split treats cuts this close to either end as whole-component
     * hits.
     */
    private static final double MIN_FRAGMENT = 1.0 / QUANTIZATION;

    private TreeComponentFragments() {}

    /** Immutable projection interval along a component's axis. */
    public record Interval(double from, double to) {
        /**
         * NaN, infinite or empty ranges are invalid, so length() reports them as 0.
         */
        public boolean valid() {
            return Double.isFinite(from) && Double.isFinite(to) && to > from;
        }

        public double length() {
            return valid() ? to - from : 0.0;
        }
    }

    /** Complementary side intervals produced by one hit. */
    public record Split(Interval retained, Interval detached, double cutProjection) {}

    /** Normalized copy of persisted encoded fragments. */
    public static int[] encoded(@Nullable CompoundTag tag) {
        // A missing key or a tag of another type yields an empty array rather than null.
        return tag != null && tag.contains(NBT_INTERVALS, Tag.TAG_INT_ARRAY)
                ? normalize(tag.getIntArray(NBT_INTERVALS))
                : new int[0];
    }

    /** Current interval of a component, falling back to its whole interval. */
    public static Interval interval(@Nullable CompoundTag tag, ObjMeshComponents.Component component) {
        return interval(encoded(tag), component);
    }

    /**
     * Only the first triple whose id matches and that has to greater than from is used. A null
     * array means no stored range, so the full range is returned.
     */
    public static Interval interval(@Nullable int[] encoded, ObjMeshComponents.Component component) {
        if (component == null) return new Interval(0.0, 0.0);
        double fullFrom = component.projectionMin();
        double fullTo = component.projectionMax();
        // When the component's own projection bounds are unusable, a range of axisLength centred
        // on zero is used, for example [-0.75, 0.75] for a length of 1.5.
        if (!Double.isFinite(fullFrom) || !Double.isFinite(fullTo) || fullTo <= fullFrom) {
            double half = Math.max(0.0, component.axisLength()) * 0.5;
            fullFrom = -half;
            fullTo = half;
        }
        if (encoded != null) {
            for (int at = 0; at + 2 < encoded.length; at += 3) {
                if (encoded[at] == component.id() && encoded[at + 2] > encoded[at + 1]) {
                    // Clamp the stored interval to the component's full projection.
                    double from = Math.max(fullFrom, decode(encoded[at + 1]));
                    double to = Math.min(fullTo, decode(encoded[at + 2]));
                    // A stored range that lies entirely outside the full range clamps to nothing
                    // and returns the invalid (0, 0), not the full range.
                    return to > from ? new Interval(from, to) : new Interval(0.0, 0.0);
                }
            }
        }
        return new Interval(fullFrom, fullTo);
    }

    /** Whether a valid interval is recorded for this component. */
    public static boolean hasInterval(@Nullable int[] encoded, int component) {
        // Scans the raw triples without normalizing them, so a malformed triple with to at or
        // below from does not count.
        if (encoded == null) return false;
        for (int at = 0; at + 2 < encoded.length; at += 3) {
            if (encoded[at] == component && encoded[at + 2] > encoded[at + 1]) return true;
        }
        return false;
    }

    /** Split by a quantized projection. Near-zero or near-full hits return null. */
    @Nullable
    public static Split split(@Nullable CompoundTag tag, ObjMeshComponents.Component component,
                              ObjMeshComponents.Component attachment, Vec3 localHit) {
        if (component == null || attachment == null || localHit == null) return null;
        Interval current = interval(tag, component);
        if (!current.valid()) return null;
        // Rounds to the nearest grid step, for example 0.51 becomes 16.32 steps, then 16, then
        // 0.5.
        double cut = quantize(projection(component, localHit));
        // A residual of at most one grid step counts as a whole-component hit instead of a degenerate fragment.
        if (cut <= current.from + MIN_FRAGMENT || cut >= current.to - MIN_FRAGMENT) return null;
        Interval lower = new Interval(current.from, cut);
        Interval upper = new Interval(cut, current.to);
        // The side touching the attachment is retained. A cut at 0.5 in [-1, 1] with the
        // attachment at the maximum end retains [0.5, 1] and detaches [-1, 0.5].
        return attachmentAtMaximum(component, attachment) ? new Split(upper, lower, cut) : new Split(lower, upper, cut);
    }

    /** Signed projection of a point onto the component axis. */
    public static double projection(ObjMeshComponents.Component component, Vec3 point) {
        // Projects the point's offset from the component centre onto the axis; a null component or
        // point yields NaN.
        if (component == null || point == null) return Double.NaN;
        return (point.x - component.centerX()) * component.axisX()
                + (point.y - component.centerY()) * component.axisY()
                + (point.z - component.centerZ()) * component.axisZ();
    }

    /** Fraction of the component's whole original projection interval that is currently present. */
    public static double fraction(@Nullable CompoundTag tag, ObjMeshComponents.Component component) {
        if (component == null) return 0.0;
        Interval interval = interval(tag, component);
        // The denominator is the full original range, not the current interval, falling back to
        // axisLength when that range is degenerate or non-finite.
        double full = component.projectionMax() - component.projectionMin();
        if (!(full > 1.0e-12) || !Double.isFinite(full)) full = component.axisLength();
        // For example, a present range of [0, 0.5] against a full range of [-1, 1] gives 0.25. The
        // result is clamped to [0, 1], and it is 0 when nothing valid is present.
        return full > 1.0e-12 && interval.valid() ? Math.max(0.0, Math.min(1.0, interval.length() / full)) : 0.0;
    }

    /** Store or replace one component's interval. */
    public static void put(CompoundTag tag, int component, Interval interval) {
        if (tag == null || component < 0 || interval == null || !interval.valid()) return;
        TreeMap<Integer, int[]> entries = entries(encoded(tag));
        // Rounding from down and to up widens the stored range outward to the grid. For example,
        // 0.51 stores 16 as a lower bound but 17 as an upper bound.
        int from = encodeLower(interval.from);
        int to = encodeUpper(interval.to);
        // Saturated encodings can collapse to equal values, and such a range is not stored.
        if (to <= from) return;
        entries.put(component, new int[] {from, to});
        write(tag, entries);
    }

    /** Remove the intervals of the given components. */
    public static void remove(CompoundTag tag, int... components) {
        if (tag == null || components == null || components.length == 0) return;
        BitSet removed = new BitSet();
        // Negative ids are skipped because BitSet.set throws on a negative index.
        for (int component : components) if (component >= 0) removed.set(component);
        TreeMap<Integer, int[]> entries = entries(encoded(tag));
        entries.entrySet().removeIf(entry -> removed.get(entry.getKey()));
        write(tag, entries);
    }

    /** Encoded intervals of the selected components only. */
    public static int[] select(@Nullable CompoundTag tag, int[] components) {
        if (tag == null || components == null || components.length == 0) return new int[0];
        BitSet selected = new BitSet();
        for (int component : components) if (component >= 0) selected.set(component);
        TreeMap<Integer, int[]> entries = entries(encoded(tag));
        // Keeps only the requested ids and returns them flattened and sorted. The tag itself is
        // left unchanged.
        entries.entrySet().removeIf(entry -> !selected.get(entry.getKey()));
        return flatten(entries);
    }

    public static void setEncoded(CompoundTag tag, int[] encoded) {
        if (tag == null) return;
        int[] normalized = normalize(encoded);
        // Input that normalizes to nothing clears the key.
        if (normalized.length == 0) tag.remove(NBT_INTERVALS);
        else tag.putIntArray(NBT_INTERVALS, normalized);
    }

    public static double quantize(double projection) {
        // NaN and infinities pass through unchanged, so callers can still detect them with
        // isFinite or the comparisons in split.
        if (!Double.isFinite(projection)) return projection;
        return Math.rint(projection * QUANTIZATION) / QUANTIZATION;
    }

    /**
     * Builds the world-space points of the axis at projectionMin and projectionMax. It then
     * measures the squared distance from each point to the attachment's bounding box and reports
     * whether the maximum end is closer.
     */
    private static boolean attachmentAtMaximum(ObjMeshComponents.Component component, ObjMeshComponents.Component attachment) {
        double maximum = component.projectionMax();
        double minimum = component.projectionMin();
        double plusX = component.centerX() + component.axisX() * maximum;
        double plusY = component.centerY() + component.axisY() * maximum;
        double plusZ = component.centerZ() + component.axisZ() * maximum;
        double minusX = component.centerX() + component.axisX() * minimum;
        double minusY = component.centerY() + component.axisY() * minimum;
        double minusZ = component.centerZ() + component.axisZ() * minimum;
        double plusDistance = boundsDistanceSquared(plusX, plusY, plusZ, attachment);
        double minusDistance = boundsDistanceSquared(minusX, minusY, minusZ, attachment);
        if (plusDistance < minusDistance) return true;
        if (minusDistance < plusDistance) return false;
        // On a tie, such as both ends touching the box, the maximum end wins only if it is the
        // lower one in y.
        return plusY < minusY;
    }

    private static double boundsDistanceSquared(double x, double y, double z, ObjMeshComponents.Component bounds) {
        // Each axis contributes only the amount by which the point lies outside the box, so a
        // point inside the box gives 0.
        double dx = x < bounds.minX() ? bounds.minX() - x : x > bounds.maxX() ? x - bounds.maxX() : 0.0;
        double dy = y < bounds.minY() ? bounds.minY() - y : y > bounds.maxY() ? y - bounds.maxY() : 0.0;
        double dz = z < bounds.minZ() ? bounds.minZ() - z : z > bounds.maxZ() ? z - bounds.maxZ() : 0.0;
        return dx * dx + dy * dy + dz * dz;
    }

    private static int encodeLower(double value) {
        return encodeQuantized(Math.floor(value * QUANTIZATION));
    }

    private static int encodeUpper(double value) {
        return encodeQuantized(Math.ceil(value * QUANTIZATION));
    }

    private static int encodeQuantized(double quantized) {
        // Infinite results saturate to the matching int bound. NaN compares false, so it maps to
        // Integer.MIN_VALUE.
        if (!Double.isFinite(quantized)) return quantized > 0.0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, quantized));
    }

    private static double decode(int value) {
        return value / QUANTIZATION;
    }

    /** Sort, drop malformed elements, and retain one interval per component. */
    public static int[] normalizeEncoded(@Nullable int[] raw) {
        // Fewer than three ints cannot hold a triple. Leftover ints after the last full triple are
        // ignored by the loop.
        if (raw == null || raw.length < 3) return new int[0];
        TreeMap<Integer, int[]> entries = new TreeMap<>();
        for (int at = 0; at + 2 < raw.length; at += 3) {
            int component = raw[at];
            int from = raw[at + 1];
            int to = raw[at + 2];
            // Negative ids and empty or reversed ranges are dropped. For a repeated id, the later
            // triple replaces the earlier one.
            if (component >= 0 && to > from) entries.put(component, new int[] {from, to});
        }
        return flatten(entries);
    }

    private static int[] normalize(@Nullable int[] raw) {
        return normalizeEncoded(raw);
    }

    /**
     * Expects already normalized input, one triple per id, and turns it into a sorted id-to-[from,
     * to] map for editing.
     */
    private static TreeMap<Integer, int[]> entries(int[] normalized) {
        TreeMap<Integer, int[]> entries = new TreeMap<>();
        for (int at = 0; at + 2 < normalized.length; at += 3) {
            entries.put(normalized[at], new int[] {normalized[at + 1], normalized[at + 2]});
        }
        return entries;
    }

    /**
     * Writing an empty map removes the key, so a tag with no ranges never keeps an empty array.
     */
    private static void write(CompoundTag tag, Map<Integer, int[]> entries) {
        int[] values = flatten(entries);
        if (values.length == 0) tag.remove(NBT_INTERVALS);
        else tag.putIntArray(NBT_INTERVALS, values);
    }

    private static int[] flatten(Map<Integer, int[]> entries) {
        // The map iterates in key order when it is a TreeMap, which is how every stored array ends
        // up sorted by component id.
        int[] values = new int[entries.size() * 3];
        int at = 0;
        for (Map.Entry<Integer, int[]> entry : entries.entrySet()) {
            values[at++] = entry.getKey();
            values[at++] = entry.getValue()[0];
            values[at++] = entry.getValue()[1];
        }
        return values;
    }
}
