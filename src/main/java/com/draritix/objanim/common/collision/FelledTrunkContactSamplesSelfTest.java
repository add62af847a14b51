/*
 * Exercises the contact-sample builder of FelledTrunkCollisionMesh.Section against synthetic
 * meshes and throws an AssertionError on the first broken rule. main builds an open cylinder trunk
 * with two detached thin boxes, trims each box with a component fragment interval, and builds the
 * same section twice. It then checks the small hinge sample set, the larger free-body pool, the
 * sweep view of that pool, coverage spread, determinism and that the array getter is isolated from
 * cached state. Three capacity scenarios follow on a stacked-box tree with many detached boxes: a
 * few one-sided cuts, cuts on every component, and a component count whose per-component bark
 * contacts alone exceed the pool. The remaining helpers either inspect a built section or emit raw
 * triangle floats, nine per triangle, for the fixtures.
 */
package com.draritix.objanim.common.collision;

import com.draritix.objanim.common.tree.TreeComponentFragments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * Self-test for the full contact-topology fail-safe admission rule of
 * {@link FelledTrunkCollisionMesh.Section}.
 */
public final class FelledTrunkContactSamplesSelfTest {
    /**
     * Per-axis tolerance used when matching a sample point to a triangle vertex or centroid, and a
     * floor on the section height so the longitudinal binning never divides by zero.
     */
    private static final double EPSILON = 1.0e-8D;

    /**
     * No instances are needed because everything runs from the static main entry point.
     */
    private FelledTrunkContactSamplesSelfTest() {
    }

    public static void main(String[] args) {
        // The fixture is a radius-1 cylinder spanning y 0 to 8 plus two thin boxes at x
        // ±2.6..±4.6. The gap from the cylinder surface leaves them as separate components.
        ObjCollisionMesh source = syntheticTree();
        require(source.componentCount() == 3, "fixture retains one trunk and two disconnected thin components");
        int root = source.rootComponent();
        // Sized for exactly the two detached boxes. A third non-root component would overflow this
        // array before the count check below could report it.
        int[] thinComponents = new int[2];
        int thinCount = 0;
        for (int component = 0; component < source.componentCount(); component++) {
            if (component != root) thinComponents[thinCount++] = component;
        }
        require(thinCount == thinComponents.length, "fixture identifies both non-root components");
        CompoundTag fragments = new CompoundTag();
        for (int thin : thinComponents) {
            ObjMeshComponents.Component thinSummary = source.component(thin);
            require(thinSummary != null && thinSummary.axisLength() > 1.0D,
                    "each thin component owns a stable PCA axis");
            // Each box is trimmed by 20 percent of its axis length at both ends. For an axis
            // spanning 2.0 units the margin is 0.4, so the kept interval is [min+0.4, max-0.4] and
            // both ends become cut faces.
            double margin = thinSummary.axisLength() * 0.20D;
            TreeComponentFragments.put(fragments, thin, new TreeComponentFragments.Interval(
                    thinSummary.projectionMin() + margin,
                    thinSummary.projectionMax() - margin));
        }
        // The intervals are encoded once and passed unchanged to both builds, so any difference
        // between the two sections can only come from the builder itself.
        int[] intervals = TreeComponentFragments.encoded(fragments);
        // Building twice from identical inputs sets up the determinism comparison further down. An
        // empty index array and null are passed for the optional inputs.
        FelledTrunkCollisionMesh.Section first = FelledTrunkCollisionMesh.buildSectionForTest(
                source, 1.25F, 6.75F, new int[0], null, intervals);
        FelledTrunkCollisionMesh.Section second = FelledTrunkCollisionMesh.buildSectionForTest(
                source, 1.25F, 6.75F, new int[0], null, intervals);
        require(first != null && second != null && !first.isEmpty(), "clipped fixture builds two deterministic sections");
        require(first.freeBodyContactsComplete() && second.freeBodyContactsComplete(),
                "bounded fixtures publish a complete free-body topology");
        // Checked on the triangle surface tags rather than on the samples. This confirms that the
        // builder emitted the cut geometry before sample coverage of it is tested.
        require(hasSurface(first, FelledTrunkCollisionMesh.Surface.SECTION_LOWER_CAP)
                && hasSurface(first, FelledTrunkCollisionMesh.Surface.SECTION_UPPER_CAP),
                "root clipping emits both section cut end faces");
        require(hasSurface(first, FelledTrunkCollisionMesh.Surface.PCA_LOWER_CAP)
                && hasSurface(first, FelledTrunkCollisionMesh.Surface.PCA_UPPER_CAP),
                "thin retained component emits both PCA cut end faces");
        // The hinge set must be non-empty and no larger than 32 samples, the 4x8 bound named in
        // the message.
        require(first.contactSampleCount() > 0 && first.contactSampleCount() <= 32,
                "legacy hinge hull remains within its unchanged 4x8 bound");
        // Every hinge sample must sit exactly on a bark vertex or bark centroid of its own
        // component, and never at the centroid of a generated cap triangle.
        for (int i = 0; i < first.contactSampleCount(); i++) {
            FelledTrunkCollisionMesh.Section.ContactSample sample = first.contactSample(i);
            require(originatesOnBark(first, sample), "hinge sample must originate on authored bark");
            require(!isGeneratedCapCentroid(first, sample), "hinge sample must not originate in a generated cap interior");
        }
        int freeCount = first.freeBodyContactSampleCount();
        require(freeCount > first.contactSampleCount(), "free-body hull improves on legacy hinge coverage");
        require(freeCount <= 192, "free-body hull obeys the hard 192-sample cap");
        // Indexed by canonical component. Samples whose component falls outside the range are
        // ignored instead of failing here, but any thin component they should have covered will
        // then fail the later check.
        boolean[] componentRepresented = new boolean[source.componentCount()];
        boolean bark = false;
        boolean sectionLower = false;
        boolean sectionUpper = false;
        boolean pcaLower = false;
        boolean pcaUpper = false;
        for (int i = 0; i < freeCount; i++) {
            FelledTrunkCollisionMesh.Section.ContactSample sample = first.freeBodyContactSample(i);
            if (sample.component() >= 0 && sample.component() < componentRepresented.length) {
                componentRepresented[sample.component()] = true;
            }
            // Only the five surface kinds of interest set flags. Any other kind falls into the
            // empty default and is not counted.
            switch (first.freeBodyContactSurface(i)) {
                case BARK -> bark = true;
                case SECTION_LOWER_CAP -> sectionLower = true;
                case SECTION_UPPER_CAP -> sectionUpper = true;
                case PCA_LOWER_CAP -> pcaLower = true;
                case PCA_UPPER_CAP -> pcaUpper = true;
                default -> {
                }
            }
        }
        require(sectionLower && sectionUpper, "free-body hull includes both section cut end faces");
        require(pcaLower && pcaUpper, "free-body hull includes both generated PCA end faces");
        require(bark, "free-body hull retains authored bark support");
        // Each thin box must contribute at least one sample, plus at least one sample on each of
        // its own two PCA caps. A PCA cap sample from another component does not satisfy this.
        for (int thin : thinComponents) {
            require(componentRepresented[thin], "thin disconnected component cannot disappear behind the trunk bins");
            require(hasFreeBodySurface(first, thin, FelledTrunkCollisionMesh.Surface.PCA_LOWER_CAP)
                    && hasFreeBodySurface(first, thin, FelledTrunkCollisionMesh.Surface.PCA_UPPER_CAP),
                    "each retained component reserves both of its PCA cut faces");
        }
        // The sweep must reference the complete contact pool directly, without copying samples.
        require(first.freeBodySweepSampleCount() == freeCount,
                "active rigid sweep retains the complete bounded contact pool");
        // Tracks which pool indices the sweep has used, so a duplicate or out-of-range source
        // index fails on the first repeat.
        boolean[] sweepSeen = new boolean[freeCount];
        boolean[] sweepComponents = new boolean[source.componentCount()];
        boolean sweepSectionLower = false;
        boolean sweepSectionUpper = false;
        boolean sweepPcaLower = false;
        boolean sweepPcaUpper = false;
        for (int i = 0; i < first.freeBodySweepSampleCount(); i++) {
            int sourceIndex = first.freeBodySweepSampleSourceIndex(i);
            require(sourceIndex >= 0 && sourceIndex < freeCount && !sweepSeen[sourceIndex],
                    "active rigid sweep references distinct members of the immutable 192-point pool");
            sweepSeen[sourceIndex] = true;
            int component = first.freeBodySweepSample(i).component();
            if (component >= 0 && component < sweepComponents.length) sweepComponents[component] = true;
            switch (first.freeBodyContactSurface(sourceIndex)) {
                case SECTION_LOWER_CAP -> sweepSectionLower = true;
                case SECTION_UPPER_CAP -> sweepSectionUpper = true;
                case PCA_LOWER_CAP -> sweepPcaLower = true;
                case PCA_UPPER_CAP -> sweepPcaUpper = true;
                default -> {
                }
            }
            // Reference equality, not value equality. The sweep entry must be the very object
            // stored in the pool at its source index.
            require(first.freeBodySweepSample(i) == first.freeBodyContactSample(sourceIndex),
                    "active rigid sweep performs no point copy or tick-time allocation");
        }
        for (int thin : thinComponents) {
            require(sweepComponents[thin], "active rigid sweep cannot discard a reserved thin-component contact");
        }
        require(sweepSectionLower && sweepSectionUpper && sweepPcaLower && sweepPcaUpper,
                "active rigid sweep cannot discard any reserved generated-cap contact");
        // The thresholds 4 and 8 mirror the hinge grid, so the pool must hit more than 4 of the 6
        // height bins and more than 8 of the 10 angle bins.
        int longitudinalCoverage = longitudinalCoverage(first);
        int radialCoverage = radialCoverage(first);
        require(longitudinalCoverage > 4 && radialCoverage > 8,
                "free-body hull improves both longitudinal and azimuthal coverage (longitudinal="
                        + longitudinalCoverage + ", radial=" + radialCoverage + ")");
        require(first.freeBodyContactSampleCount() == second.freeBodyContactSampleCount(),
                "repeated section builds retain the same sample count");
        // Compares every index one by one, so both the order and the values of the pool must match
        // between the two builds.
        for (int i = 0; i < freeCount; i++) assertSameSample(first, second, i);
        FelledTrunkCollisionMesh.Section.ContactSample original = first.freeBodyContactSample(0);
        // Overwriting slot 0 of the returned array must leave the section's own sample at index 0
        // unchanged. The getter therefore has to hand out an array distinct from its cached
        // storage.
        FelledTrunkCollisionMesh.Section.ContactSample[] defensive = first.freeBodyContactSamples();
        defensive[0] = null;
        require(first.freeBodyContactSample(0) == original,
                "optional array getter cannot mutate the cached active-physics topology");
        // The three capacity checks each build a fresh 60- or 193-component fixture and do not
        // depend on the section built above.
        assertExpandedCapacityRetainsLeafCuts();
        assertShippedWorstCaseCapacityIsComplete();
        assertMandatoryOverflowFailsClosed();
        System.out.println("Felled trunk contact-sample self-test passed: hinge="
                + first.contactSampleCount() + ", free=" + freeCount);
    }

    private static void assertExpandedCapacityRetainsLeafCuts() {
        // Four one-sided cuts on a sixty-component tree reach 65 mandatory
        // surfaces, which must still yield a complete contact topology.
        ObjCollisionMesh source = syntheticCapacityTree(60);
        // With 60 boxes, component zero is the stacked trunk with its branches, and components 1
        // to 59 sit at z = 2c .. 2c+0.75.
        require(source.componentCount() == 60 && source.rootComponent() == 0,
                "expanded-capacity fixture retains one root and 59 detached components");
        CompoundTag fragments = new CompoundTag();
        int cuts = 0;
        // Stops after four non-root components, so only components 1 to 4 receive an interval.
        for (int component = 0; component < source.componentCount() && cuts < 4; component++) {
            if (component == source.rootComponent()) continue;
            ObjMeshComponents.Component summary = source.component(component);
            double margin = summary.axisLength() * 0.20D;
            // The interval keeps the lower projection end and trims only the upper 20 percent,
            // which makes each cut one-sided.
            TreeComponentFragments.put(fragments, component, new TreeComponentFragments.Interval(
                    summary.projectionMin(), summary.projectionMax() - margin));
            cuts++;
        }
        require(cuts == 4, "leaf-cut fixture owns four one-sided component intervals");
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.buildSectionForTest(
                source, 0.25F, 4.25F, new int[0], null, TreeComponentFragments.encoded(fragments));
        require(section != null && !section.isEmpty() && section.freeBodyContactsComplete(),
                "65 mandatory component/cap contacts must remain collision-authoritative");
        // The message names a 61-to-65 transition. The assertion itself checks only the final
        // count of 65 distinct component/surface pairs.
        require(mandatorySurfaceCount(section) == 65,
                "four leaf cuts no longer reproduce the shipped 61-to-65 mandatory transition");
        // Counting pairs is not enough, so this also requires each pair to own at least one
        // free-body sample.
        assertEveryMandatorySurfaceRepresented(section);
    }

    private static void assertShippedWorstCaseCapacityIsComplete() {
        // Cutting every one of sixty components yields 60 bark, 120 PCA and two
        // section surfaces: 182 mandatory contacts within the 192-contact cap.
        ObjCollisionMesh source = syntheticCapacityTree(60);
        CompoundTag fragments = new CompoundTag();
        // Unlike the leaf-cut case, this loop includes the root, so all 60 components are trimmed
        // at both ends.
        for (int component = 0; component < source.componentCount(); component++) {
            ObjMeshComponents.Component summary = source.component(component);
            double margin = summary.axisLength() * 0.20D;
            TreeComponentFragments.put(fragments, component, new TreeComponentFragments.Interval(
                    summary.projectionMin() + margin, summary.projectionMax() - margin));
        }
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.buildSectionForTest(
                source, 0.25F, 3.75F, new int[0], null, TreeComponentFragments.encoded(fragments));
        require(section != null && !section.isEmpty() && section.freeBodyContactsComplete(),
                "the 182-contact shipped upper bound must build a complete immutable hull");
        int mandatoryCount = mandatorySurfaceCount(section);
        // On failure the message breaks the actual count down per surface kind, so the diagnosis
        // does not need a rerun.
        require(mandatoryCount == 182,
                "worst-case fixture must retain 60 bark, 120 PCA and two section surfaces (actual="
                        + mandatoryCount + ", bark="
                        + mandatorySurfaceCount(section, FelledTrunkCollisionMesh.Surface.BARK)
                        + ", sectionLower="
                        + mandatorySurfaceCount(section, FelledTrunkCollisionMesh.Surface.SECTION_LOWER_CAP)
                        + ", sectionUpper="
                        + mandatorySurfaceCount(section, FelledTrunkCollisionMesh.Surface.SECTION_UPPER_CAP)
                        + ", pcaLower="
                        + mandatorySurfaceCount(section, FelledTrunkCollisionMesh.Surface.PCA_LOWER_CAP)
                        + ", pcaUpper="
                        + mandatorySurfaceCount(section, FelledTrunkCollisionMesh.Surface.PCA_UPPER_CAP) + ")");
        // The pool may hold spare samples beyond the 182 mandatory ones, but never more than 192.
        require(section.freeBodyContactSampleCount() >= 182 && section.freeBodyContactSampleCount() <= 192,
                "worst-case mandatory representatives escaped the [182,192] pool");
        assertEveryMandatorySurfaceRepresented(section);
    }

    private static void assertMandatoryOverflowFailsClosed() {
        // One bark representative per component overflows the 192-sample pool.
        int componentCount = 193;
        ObjCollisionMesh source = syntheticCapacityTree(componentCount);
        require(source.componentCount() == componentCount,
                "overflow fixture owns one mandatory bark representative per component");
        // Uses the overload without fragment intervals, so no PCA caps are requested. Only bark
        // and section surfaces contribute mandatory contacts.
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.buildSectionForTest(
                source, -0.25F, 4.25F, new int[0]);
        // Checks the raw mesh rather than section.isEmpty(), so that the geometry itself is shown
        // to exist independently of the contact outcome.
        require(section != null && !section.mesh().isEmpty(),
                "overflow fixture produces physical section geometry");
        // Overflow must leave the section non-empty but mark the free-body topology incomplete,
        // with zero free-body samples rather than a truncated pool.
        require(!section.isEmpty() && !section.freeBodyContactsComplete()
                        && section.freeBodyContactSampleCount() == 0,
                "mandatory representatives beyond 192 fail closed only for free-body motion");
        // The hinge proxy set is built independently of the free-body pool and must survive the
        // overflow intact.
        require(section.contactSampleCount() > 0 && section.contactSampleCount() <= 32,
                "overflow retains the bounded authored-bark hinge/tool proxy set");
        require(originatesOnBark(section, section.contactSample(0)),
                "overflow retains an exact authored-bark hinge/tool sample");
    }

    /**
     * Counts distinct component/surface pairs, not triangles. A component with 40 bark triangles
     * adds 1.
     */
    private static int mandatorySurfaceCount(FelledTrunkCollisionMesh.Section section) {
        boolean[][] present = mandatorySurfaces(section);
        int count = 0;
        for (boolean[] component : present) {
            for (boolean surface : component) {
                if (surface) count++;
            }
        }
        return count;
    }

    /**
     * Counts the components that have the given surface at least once, using the same table as the
     * total count.
     */
    private static int mandatorySurfaceCount(FelledTrunkCollisionMesh.Section section,
                                             FelledTrunkCollisionMesh.Surface expected) {
        boolean[][] present = mandatorySurfaces(section);
        int count = 0;
        for (boolean[] component : present) {
            if (component[expected.ordinal()]) count++;
        }
        return count;
    }

    /**
     * Visits every Surface value, but only the pairs flagged by mandatorySurfaces are required to
     * appear in the free-body pool.
     */
    private static void assertEveryMandatorySurfaceRepresented(FelledTrunkCollisionMesh.Section section) {
        boolean[][] mandatory = mandatorySurfaces(section);
        for (int component = 0; component < mandatory.length; component++) {
            for (FelledTrunkCollisionMesh.Surface surface
                    : FelledTrunkCollisionMesh.Surface.values()) {
                if (!mandatory[component][surface.ordinal()]) continue;
                require(hasFreeBodySurface(section, component, surface),
                        "mandatory component/surface pair disappeared from the immutable pool: "
                                + component + "/" + surface);
            }
        }
    }

    /**
     * Builds a table of component by Surface ordinal from the section's triangle tags. Only BARK
     * and generated-cap kinds are flagged, and triangles whose canonical component is out of range
     * are skipped.
     */
    private static boolean[][] mandatorySurfaces(FelledTrunkCollisionMesh.Section section) {
        boolean[][] present = new boolean[section.componentCount()][
                FelledTrunkCollisionMesh.Surface.values().length];
        // A single pass over the triangles, so each flag records presence only, whatever the
        // number of matching triangles.
        for (int triangle = 0; triangle < section.mesh().triangleCount(); triangle++) {
            int component = section.canonicalComponent(triangle);
            if (component < 0 || component >= present.length) continue;
            FelledTrunkCollisionMesh.Surface surface = section.surface(triangle);
            if (surface == FelledTrunkCollisionMesh.Surface.BARK || surface.isGeneratedCap()) {
                present[component][surface.ordinal()] = true;
            }
        }
        return present;
    }

    private static boolean hasSurface(FelledTrunkCollisionMesh.Section section,
                                      FelledTrunkCollisionMesh.Surface expected) {
        for (int i = 0; i < section.mesh().triangleCount(); i++) {
            if (section.surface(i) == expected) return true;
        }
        return false;
    }

    /**
     * Linear scan of the pool. A match needs both the sample's component and the surface recorded
     * at the same index.
     */
    private static boolean hasFreeBodySurface(FelledTrunkCollisionMesh.Section section,
                                              int component,
                                              FelledTrunkCollisionMesh.Surface expected) {
        for (int i = 0; i < section.freeBodyContactSampleCount(); i++) {
            if (section.freeBodyContactSample(i).component() == component
                    && section.freeBodyContactSurface(i) == expected) {
                return true;
            }
        }
        return false;
    }

    /**
     * A sample counts as authored bark only if it coincides, within EPSILON on each axis, with a
     * vertex or the centroid of a BARK triangle of the same component.
     */
    private static boolean originatesOnBark(FelledTrunkCollisionMesh.Section section,
                                            FelledTrunkCollisionMesh.Section.ContactSample sample) {
        float[] t = section.mesh().triangles;
        for (int triangle = 0; triangle < section.mesh().triangleCount(); triangle++) {
            if (section.surface(triangle) != FelledTrunkCollisionMesh.Surface.BARK
                    || section.canonicalComponent(triangle) != sample.component()) continue;
            // Triangles are packed as nine floats: x, y, z for each of three vertices in turn.
            int base = triangle * 9;
            for (int vertex = 0; vertex < 3; vertex++) {
                int at = base + vertex * 3;
                if (same(sample.localPoint(), t[at], t[at + 1], t[at + 2])) return true;
            }
            // The centroid is the mean of the three vertices per axis, computed in double from the
            // stored floats.
            if (same(sample.localPoint(), (t[base] + t[base + 3] + t[base + 6]) / 3.0D,
                    (t[base + 1] + t[base + 4] + t[base + 7]) / 3.0D,
                    (t[base + 2] + t[base + 5] + t[base + 8]) / 3.0D)) return true;
        }
        return false;
    }

    /**
     * Matches only cap centroids, not cap vertices. A sample on a cap edge shared with bark is
     * therefore not rejected here.
     */
    private static boolean isGeneratedCapCentroid(FelledTrunkCollisionMesh.Section section,
                                                  FelledTrunkCollisionMesh.Section.ContactSample sample) {
        float[] t = section.mesh().triangles;
        for (int triangle = 0; triangle < section.mesh().triangleCount(); triangle++) {
            if (!section.surface(triangle).isGeneratedCap()
                    || section.canonicalComponent(triangle) != sample.component()) continue;
            int base = triangle * 9;
            if (same(sample.localPoint(), (t[base] + t[base + 3] + t[base + 6]) / 3.0D,
                    (t[base + 1] + t[base + 4] + t[base + 7]) / 3.0D,
                    (t[base + 2] + t[base + 5] + t[base + 8]) / 3.0D)) return true;
        }
        return false;
    }

    /**
     * Splits the section mesh's y range into 6 equal bins and counts how many contain a pool
     * sample. For a 5.5-unit height, a point 2.0 above minY maps to floor(2.0*6/5.5) = 2.
     */
    private static int longitudinalCoverage(FelledTrunkCollisionMesh.Section section) {
        boolean[] bins = new boolean[6];
        double height = Math.max(EPSILON, section.mesh().maxY - section.mesh().minY);
        for (int i = 0; i < section.freeBodyContactSampleCount(); i++) {
            double y = section.freeBodyContactSample(i).localPoint().y;
            // Clamping sends a point at exactly maxY, which would compute to bin 6, into bin 5,
            // and sends anything below minY into bin 0.
            int bin = Math.max(0, Math.min(bins.length - 1,
                    (int) Math.floor((y - section.mesh().minY) * bins.length / height)));
            bins[bin] = true;
        }
        return count(bins);
    }

    /**
     * Measures the angle of each sample in the x/z plane around its own component's center and
     * marks one of 10 bins of 36 degrees each.
     */
    private static int radialCoverage(FelledTrunkCollisionMesh.Section section) {
        boolean[] bins = new boolean[10];
        for (int i = 0; i < section.freeBodyContactSampleCount(); i++) {
            FelledTrunkCollisionMesh.Section.ContactSample sample = section.freeBodyContactSample(i);
            Vec3 point = sample.localPoint();
            ObjMeshComponents.Component component = section.component(sample.component());
            // When the component lookup returns null, the origin is used as the center instead.
            double centerX = component == null ? 0.0D : component.centerX();
            double centerZ = component == null ? 0.0D : component.centerZ();
            double angle = Math.atan2(point.z - centerZ, point.x - centerX);
            // atan2 returns values in [-pi, pi], and adding pi shifts that to [0, 2pi]. A point
            // straight along +x gives pi*10/(2pi) = 5, so bin 5, while an angle of exactly pi
            // gives 10, which floorMod wraps to bin 0.
            int bin = Math.floorMod((int) Math.floor((angle + Math.PI) * bins.length / (Math.PI * 2.0D)), bins.length);
            bins[bin] = true;
        }
        return count(bins);
    }

    private static int count(boolean[] values) {
        int result = 0;
        for (boolean value : values) if (value) result++;
        return result;
    }

    private static void assertSameSample(FelledTrunkCollisionMesh.Section first,
                                         FelledTrunkCollisionMesh.Section second,
                                         int index) {
        FelledTrunkCollisionMesh.Section.ContactSample a = first.freeBodyContactSample(index);
        FelledTrunkCollisionMesh.Section.ContactSample b = second.freeBodyContactSample(index);
        // Coordinates are compared by their bit patterns, so the values must be bit-identical. 0.0
        // and -0.0 count as different, and two identical NaN patterns count as equal.
        require(a.component() == b.component()
                        && Double.doubleToLongBits(a.localPoint().x) == Double.doubleToLongBits(b.localPoint().x)
                        && Double.doubleToLongBits(a.localPoint().y) == Double.doubleToLongBits(b.localPoint().y)
                        && Double.doubleToLongBits(a.localPoint().z) == Double.doubleToLongBits(b.localPoint().z)
                        && first.freeBodyContactSurface(index) == second.freeBodyContactSurface(index),
                "free-body sample order and values are deterministic");
    }

    /**
     * Tolerance is applied on each axis separately, giving a small cube rather than a sphere
     * around the target point.
     */
    private static boolean same(Vec3 point, double x, double y, double z) {
        return Math.abs(point.x - x) <= EPSILON
                && Math.abs(point.y - y) <= EPSILON
                && Math.abs(point.z - z) <= EPSILON;
    }

    private static ObjCollisionMesh syntheticTree() {
        List<Float> triangles = new ArrayList<>();
        // Twelve segments around and eight along y give 96 quads, or 192 triangles, for a cylinder
        // of radius 1. No end caps are emitted, so the tube stays open.
        int radialSegments = 12;
        int longitudinalSegments = 8;
        for (int longitudinal = 0; longitudinal < longitudinalSegments; longitudinal++) {
            float y0 = longitudinal;
            float y1 = longitudinal + 1.0F;
            for (int radial = 0; radial < radialSegments; radial++) {
                double angle0 = Math.PI * 2.0D * radial / radialSegments;
                double angle1 = Math.PI * 2.0D * (radial + 1) / radialSegments;
                float x0 = (float) Math.cos(angle0);
                float z0 = (float) Math.sin(angle0);
                float x1 = (float) Math.cos(angle1);
                float z1 = (float) Math.sin(angle1);
                quad(triangles, x0, y0, z0, x1, y0, z1, x1, y1, z1, x0, y1, z0);
            }
        }
        // Each thin box measures 2.0 by 0.18 by 0.12, so its longest extent runs along x. The two
        // boxes sit on opposite sides at heights 3 and 4.
        box(triangles, 2.6F, 3.0F, -0.06F, 4.6F, 3.18F, 0.06F);
        box(triangles, -4.6F, 4.0F, -0.06F, -2.6F, 4.18F, 0.06F);
        float[] result = new float[triangles.size()];
        for (int i = 0; i < result.length; i++) result[i] = triangles.get(i);
        return new ObjCollisionMesh(result, true, true);
    }

    /**
     * Returns an empty triangle list when count is zero or less. For any positive count the box
     * layout below produces count components.
     */
    private static ObjCollisionMesh syntheticCapacityTree(int count) {
        List<Float> triangles = new ArrayList<>();
        // The two side branches reach x = 8, which is exactly where the detached boxes begin. The
        // detached boxes start at z = 2, clear of the branches' z range of -0.5 to 0.5, so they
        // stay separate.
        if (count > 0) {
            // Three stacked trunk boxes and two side branches form component zero;
            // every further box below is a detached component.
            box(triangles, -0.5F, 0.0F, -0.5F, 0.5F, 1.0F, 0.5F);
            box(triangles, -0.5F, 1.0F, -0.5F, 0.5F, 3.0F, 0.5F);
            box(triangles, -0.5F, 3.0F, -0.5F, 0.5F, 4.0F, 0.5F);
            box(triangles, -8.0F, 1.0F, -0.5F, -0.5F, 3.0F, 0.5F);
            box(triangles, 0.5F, 1.0F, -0.5F, 8.0F, 3.0F, 0.5F);
        }
        for (int component = 1; component < count; component++) {
            // Boxes are spaced 2 units apart in z and each is 0.75 deep, leaving a 1.25-unit gap
            // between neighbours.
            float minZ = component * 2.0F;
            box(triangles, 8.0F, 1.0F, minZ, 9.0F, 3.0F, minZ + 0.75F);
        }
        float[] result = new float[triangles.size()];
        for (int i = 0; i < result.length; i++) result[i] = triangles.get(i);
        return new ObjCollisionMesh(result, true, true);
    }

    /**
     * Emits 12 triangles, 108 floats, from the eight corners. The first triangle of each face pair
     * is wound so that its normal points out of the box.
     */
    private static void box(List<Float> out, float minX, float minY, float minZ,
                            float maxX, float maxY, float maxZ) {
        float[][] vertices = {
                {minX, minY, minZ}, {maxX, minY, minZ}, {maxX, maxY, minZ}, {minX, maxY, minZ},
                {minX, minY, maxZ}, {maxX, minY, maxZ}, {maxX, maxY, maxZ}, {minX, maxY, maxZ}
        };
        int[][] faces = {
                {0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7},
                {0, 1, 5}, {0, 5, 4}, {3, 7, 6}, {3, 6, 2},
                {0, 4, 7}, {0, 7, 3}, {1, 2, 6}, {1, 6, 5}
        };
        for (int[] face : faces) {
            for (int vertex : face) {
                out.add(vertices[vertex][0]);
                out.add(vertices[vertex][1]);
                out.add(vertices[vertex][2]);
            }
        }
    }

    /**
     * Splits the quad a-b-c-d along the a-c diagonal into the triangles a-b-c and a-c-d.
     */
    private static void quad(List<Float> out, float ax, float ay, float az,
                             float bx, float by, float bz,
                             float cx, float cy, float cz,
                             float dx, float dy, float dz) {
        triangle(out, ax, ay, az, bx, by, bz, cx, cy, cz);
        triangle(out, ax, ay, az, cx, cy, cz, dx, dy, dz);
    }

    /**
     * Appends the nine coordinates in vertex order, matching the nine-float stride that the
     * inspection helpers read back.
     */
    private static void triangle(List<Float> out, float ax, float ay, float az,
                                 float bx, float by, float bz,
                                 float cx, float cy, float cz) {
        out.add(ax);
        out.add(ay);
        out.add(az);
        out.add(bx);
        out.add(by);
        out.add(bz);
        out.add(cx);
        out.add(cy);
        out.add(cz);
    }

    /**
     * Throws AssertionError instead of using the assert keyword, so the checks run even when the
     * JVM has assertions disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError("Felled trunk contact-sample self-test failed: " + message);
    }
}
