/*
 * Computes the wood volume and the center of mass of a tree piece, reading the tree's identity,
 * scale, removed components and cut fragments from NBT and measuring them against a cached OBJ
 * mesh split into components. Raw mesh volumes are rescaled so that the whole mesh sums to the
 * harvest profile's whole-tree volume, and the result is then multiplied by the cube of the tree's
 * scale. pieceMass chooses between an explicit list of components (componentGroupMass) and a slice
 * between two heights (sectionMass). Both paths shorten cut components to the interval they keep
 * along their axis, and both take the center as the volume-weighted mean of the component centers.
 * When sectionMass has no usable mesh, it uses the profile volume between the two heights instead.
 */
package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionMeshCache;
import com.draritix.objanim.common.collision.ObjCollisionProfile;
import com.draritix.objanim.common.collision.ObjMeshComponents;
import com.draritix.objanim.common.compat.VrrwTreeCompat;

import java.util.BitSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

public final class TreePieceMass {
    /**
     * Long-array bitset in which bit i marks component i as gone; removed() reads it, and the
     * tag-based paths leave those ids out.
     */
    public static final String NBT_REMOVED_COMPONENTS = "RemovedTreeComponents";
    /**
     * Int array of component ids; when present, pieceMass measures exactly these components and
     * ignores the height arguments.
     */
    public static final String NBT_INCLUDED_COMPONENTS = "IncludedTreeComponents";
    public static final String NBT_MESH_SIGNATURE = "TreeMeshSignature";
    public static final String NBT_ROOT_COMPONENT = "TreeRootComponent";

    /**
     * Volume in scaled profile units, with a center in mesh-local coordinates; the center is never
     * multiplied by the scale.
     */
    public record Mass(float woodVolume, Vec3 localCenter) {
        /**
         * Coerces NaN, infinite or negative volume to 0, and a null or non-finite center to the
         * zero vector, so callers can build a Mass from unchecked math.
         */
        public Mass {
            woodVolume = finiteNonNegative(woodVolume);
            localCenter = finite(localCenter) ? localCenter : Vec3.ZERO;
        }
    }

    private TreePieceMass() {}

    /**
     * A null tag gives 0; otherwise the tree's wood, variant, procedural flag and clamped scale
     * are read from the tag and passed to the overload below.
     */
    public static float componentVolume(CompoundTag tree, int component) {
        if (tree == null) {
            return 0.0f;
        }
        return componentVolume(tree.getString("VrrwWood"), tree.getInt("VrrwVariant"),
                tree.getBoolean("VrrwProcedural"), scale(tree), component);
    }

    /**
     * Returns the component's share of the profile volume, scaled by the cube of the tree's scale.
     * For example, a raw volume of 2 out of a mesh total of 10 with a profile of 50 gives 10, and
     * a scale of 2 turns that into 80; a missing mesh or component id gives 0.
     */
    public static float componentVolume(String woodType, int variantId, boolean procedural, float scale, int component) {
        ObjCollisionMesh source = source(woodType, variantId, procedural);
        ObjMeshComponents.Component meshComponent = source == null ? null : source.component(component);
        if (meshComponent == null) {
            return 0.0f;
        }
        double weight = componentWeight(source);
        double value = positive(meshComponent.woodVolume());
        double scale3 = scaleCubed(scale);
        // The harvest volume from height 0 up to Float.MAX_VALUE serves as the whole-tree profile
        // volume.
        double profile = positive(TreeHarvest.volumeBetween(
                woodType, variantId, procedural, 0.0f, Float.MAX_VALUE));
        // Mesh weights only set the component's share of the harvest profile's total volume.
        if (weight > 0.0 && profile > 0.0) {
            value = profile * value / weight;
        }
        // If the mesh total or the profile is 0, the raw mesh volume is used without rescaling.
        return finiteFloat(value * scale3);
    }

    /**
     * Mass of an explicit set of components, ignoring removed components and
     * cut fragments.
     */
    public static Mass componentGroupMass(String woodType, int variantId, boolean procedural,
                                          float scale, int[] componentIds) {
        ObjCollisionMesh source = source(woodType, variantId, procedural);
        double profile = positive(TreeHarvest.volumeBetween(woodType, variantId, procedural, 0.0f, Float.MAX_VALUE));
        // An empty removal set means that no listed id is dropped as removed.
        return componentGroupMass(source == null ? null : source.components, null, new BitSet(), profile, scale, componentIds);
    }

    /**
     * The tag-based variant honors the removed bits and the fragment cuts stored in the same tag.
     */
    public static Mass componentGroupMass(CompoundTag tree, int[] componentIds) {
        if (tree == null) {
            return new Mass(0.0f, Vec3.ZERO);
        }
        String woodType = tree.getString("VrrwWood");
        int variantId = tree.getInt("VrrwVariant");
        boolean procedural = tree.getBoolean("VrrwProcedural");
        ObjCollisionMesh source = source(woodType, variantId, procedural);
        double profile = positive(TreeHarvest.volumeBetween(
                woodType, variantId, procedural, 0.0f, Float.MAX_VALUE));
        return componentGroupMass(source == null ? null : source.components,
                tree, removed(tree), profile, scale(tree), componentIds);
    }

    /**
     * Shared core of both group paths; the id list may come in any order.
     */
    private static Mass componentGroupMass(ObjMeshComponents.Layout components,
                                           CompoundTag fragments, BitSet removed, double profileVolume,
                                           float scale, int[] componentIds) {
        if (components == null || componentIds == null || componentIds.length == 0) {
            return new Mass(0.0f, Vec3.ZERO);
        }
        // Collecting the ids into a BitSet drops negative, out-of-range and removed ids, and an id
        // listed twice counts only once.
        BitSet selected = new BitSet(components.componentCount());
        for (int componentId : componentIds) {
            if (componentId >= 0 && componentId < components.componentCount()
                    && (removed == null || !removed.get(componentId))) {
                selected.set(componentId);
            }
        }
        if (selected.isEmpty()) {
            return new Mass(0.0f, Vec3.ZERO);
        }
        // The cuts come as triples (id, from, to) in quantized axis units.
        int[] cuts = TreeComponentFragments.encoded(fragments);
        // The total is taken over every component, selected or not, so a group's profile share is
        // relative to the whole tree.
        double rawWeight = componentWeight(components);
        double selectedRawVolume = 0.0;
        double weightedX = 0.0;
        double weightedY = 0.0;
        double weightedZ = 0.0;
        for (int id = selected.nextSetBit(0); id >= 0; id = selected.nextSetBit(id + 1)) {
            ObjMeshComponents.Component component = components.component(id);
            if (component == null) {
                continue;
            }
            double raw = positive(component.woodVolume());
            if (raw <= 0.0) {
                continue;
            }
            double localX = component.centerX();
            double localY = component.centerY();
            double localZ = component.centerZ();
            int cutOffset = intervalOffset(cuts, id);
            // A cut keeps only the overlap between the stored interval and the component's full
            // axis span. For example, a span of -1..1 with a cut of 0..3 keeps 0..1, so the
            // fraction is 0.5 and the center moves 0.5 along the axis.
            if (cutOffset >= 0) {
                double full1 = fullProjectionFrom(component);
                double full2 = fullProjectionTo(component);
                double overlap1 = Math.max(full1, cuts[cutOffset + 1] / TreeComponentFragments.QUANTIZATION);
                double overlap2 = Math.min(full2, cuts[cutOffset + 2] / TreeComponentFragments.QUANTIZATION);
                double fullLength = full2 - full1;
                // The negated comparisons also reject NaN.
                if (!(overlap2 > overlap1) || !(fullLength > 0.0)) {
                    continue;
                }
                double fraction = Math.max(0.0, Math.min(1.0, (overlap2 - overlap1) / fullLength));
                if (!(fraction > 0.0)) {
                    continue;
                }
                raw *= fraction;
                double centerProjection = 0.5 * overlap1 + 0.5 * overlap2;
                localX += component.axisX() * centerProjection;
                localY += component.axisY() * centerProjection;
                localZ += component.axisZ() * centerProjection;
            }
            selectedRawVolume += raw;
            weightedX += localX * raw;
            weightedY += localY * raw;
            weightedZ += localZ * raw;
        }
        if (!(selectedRawVolume > 0.0)) {
            return new Mass(0.0f, Vec3.ZERO);
        }
        // This is the same proportional rescaling as in componentVolume. Without a mesh total or a
        // profile, the raw selected volume is used.
        double scaledProfileVolume = rawWeight > 0.0 && profileVolume > 0.0
                ? profileVolume * selectedRawVolume / rawWeight
                : selectedRawVolume;
        // Dividing by selectedRawVolume is safe here because the check above ensures it is
        // positive.
        Vec3 center = new Vec3(weightedX / selectedRawVolume, weightedY / selectedRawVolume,
                weightedZ / selectedRawVolume);
        return new Mass(finiteFloat(scaledProfileVolume * scaleCubed(scale)), center);
    }

    /**
     * Package-visible entry point that uses no removal set, with the mesh layout and profile
     * volume supplied directly.
     */
    static Mass componentGroupMassForTest(ObjMeshComponents.Layout components, CompoundTag fragments,
                                          double profileVolume, float scale, int[] componentIds) {
        return componentGroupMass(components, fragments, new BitSet(), profileVolume, scale, componentIds);
    }

    /**
     * A tag with an included-components list always wins; otherwise the piece is the height slice
     * between topY and cutY.
     */
    public static Mass pieceMass(CompoundTag tag, float topY, float cutY) {
        if (tag != null && tag.contains(NBT_INCLUDED_COMPONENTS, Tag.TAG_INT_ARRAY)) {
            return componentGroupMass(tag, tag.getIntArray(NBT_INCLUDED_COMPONENTS));
        }
        return sectionMass(tag, topY, cutY);
    }

    /**
     * Wood volume of the tree section between the two heights.
     */
    public static float sectionVolume(CompoundTag tag, float topY, float cutY) {
        return sectionMass(tag, topY, cutY).woodVolume();
    }

    /**
     * The two heights may come in either order. A NaN height, an empty range or a bottom of minus
     * infinity gives zero, while a top of plus infinity means the slice is open upward.
     */
    public static Mass sectionMass(CompoundTag tag, float startY, float endY) {
        if (tag == null || Float.isNaN(startY) || Float.isNaN(endY)) {
            return new Mass(0.0f, Vec3.ZERO);
        }
        double bottomY = Math.min(startY, endY);
        double topY = Math.max(startY, endY);
        if (!Double.isFinite(bottomY) || topY <= bottomY) {
            return new Mass(0.0f, Vec3.ZERO);
        }
        String woodType = tag.getString("VrrwWood");
        int variantId = tag.getInt("VrrwVariant");
        boolean procedural = tag.getBoolean("VrrwProcedural");
        double scale3 = scaleCubed(scale(tag));

        // Procedural trees never use the mesh here and always take the profile fallback below.
        ObjCollisionMesh source = procedural ? null : source(woodType, variantId, false);
        if (source == null || source.components.isEmpty()) {
            // An infinite top becomes Float.MAX_VALUE because volumeBetween takes float bounds.
            float topBound = Double.isFinite(topY) ? (float) topY : Float.MAX_VALUE;
            double rawVolume = positive(TreeHarvest.volumeBetween(
                    woodType, variantId, procedural, (float) bottomY, topBound));
            // The fallback center lies on the vertical axis only, at the middle of the slice, or
            // at its bottom when the slice is open upward.
            return new Mass(finiteFloat(rawVolume * scale3), new Vec3(0.0, fallbackCenterY(bottomY, topY), 0.0));
        }

        double rawWeight = componentWeight(source);
        // A mesh whose components all have zero volume yields zero, because there is nothing to
        // divide by.
        if (!(rawWeight > 0.0)) {
            return new Mass(0.0f, Vec3.ZERO);
        }
        double wholeProfileVolume = positive(TreeHarvest.volumeBetween(
                woodType, variantId, false, 0.0f, Float.MAX_VALUE));
        // Multiplier that turns raw mesh volume into profile units; it is 1 when the profile is
        // empty.
        double scaleToProfile = wholeProfileVolume > 0.0 ? wholeProfileVolume / rawWeight : 1.0;
        BitSet removed = removed(tag);
        int[] fragments = TreeComponentFragments.encoded(tag);
        // The root component is split by how much of its height overlaps the slice. Every other
        // component goes wholly to the slice that contains its attachment height, so a branch is
        // never counted by two adjacent slices.
        int rootComponent = source.rootComponent();
        double selectedRawVolume = 0.0;
        double weightedX = 0.0;
        double weightedY = 0.0;
        double weightedZ = 0.0;

        for (ObjMeshComponents.Component component : source.components.components()) {
            if (removed.get(component.id())) {
                continue;
            }
            double approximateVolume = positive(component.woodVolume());
            if (!(approximateVolume > 0.0)) {
                continue;
            }
            double xContribution = component.centerX();
            double yContribution;
            double zContribution = component.centerZ();
            if (component.id() == rootComponent) {
                // For example, a root spanning Y 0..4 with a slice of 1..2 keeps 0.25 of its
                // volume, centered at Y 1.5; its X and Z stay at the component center.
                double fraction = overlapFraction(component.minY(), component.maxY(), bottomY, topY);
                if (!(fraction > 0.0)) {
                    continue;
                }
                approximateVolume *= fraction;
                yContribution = overlapCenter(component.minY(), component.maxY(), bottomY, topY);
            } else {
                double attachmentY = source.components.attachmentY(component.id());
                // The range is half-open, so an attachment exactly at a cut height belongs to the
                // upper slice.
                if (!ownsAttachment(attachmentY, bottomY, topY)) {
                    continue;
                }
                yContribution = component.centerY();
                // Fragment cuts shorten non-root components in the same way as in
                // componentGroupMass.
                int cutOffset = intervalOffset(fragments, component.id());
                if (cutOffset >= 0) {
                    double full1 = fullProjectionFrom(component);
                    double full2 = fullProjectionTo(component);
                    double keep1 = Math.max(full1, fragments[cutOffset + 1] / TreeComponentFragments.QUANTIZATION);
                    double keep2 = Math.min(full2, fragments[cutOffset + 2] / TreeComponentFragments.QUANTIZATION);
                    double fullLength = full2 - full1;
                    if (!(keep2 > keep1) || !(fullLength > 0.0)) {
                        continue;
                    }
                    double keptFraction = Math.max(0.0, Math.min(1.0, (keep2 - keep1) / fullLength));
                    if (!(keptFraction > 0.0)) {
                        continue;
                    }
                    approximateVolume *= keptFraction;
                    double centerProjection = 0.5 * keep1 + 0.5 * keep2;
                    xContribution += component.axisX() * centerProjection;
                    yContribution += component.axisY() * centerProjection;
                    zContribution += component.axisZ() * centerProjection;
                }
            }
            selectedRawVolume += approximateVolume;
            weightedX += xContribution * approximateVolume;
            weightedY += yContribution * approximateVolume;
            weightedZ += zContribution * approximateVolume;
        }

        if (!(selectedRawVolume > 0.0)) {
            // The components give this section no wood; the profile slice is not used here.
            return new Mass(0.0f, new Vec3(0.0, fallbackCenterY(bottomY, topY), 0.0));
        }
        Vec3 center = new Vec3(weightedX / selectedRawVolume, weightedY / selectedRawVolume,
                weightedZ / selectedRawVolume);
        // The raw sum is converted to profile units and then scaled by the cube of the tree's
        // scale.
        return new Mass(finiteFloat(selectedRawVolume * scaleToProfile * scale3), center);
    }

    /**
     * Resolves the tree's OBJ path and loads it from the cache with the static trunk profile; a
     * blank path or an empty mesh yields null.
     */
    private static ObjCollisionMesh source(String woodType, int variantId, boolean procedural) {
        String path = VrrwTreeCompat.objModelPath(woodType, variantId, procedural);
        if (path == null || path.isBlank()) {
            return null;
        }
        ObjCollisionMesh mesh = ObjCollisionMeshCache.getOrLoad(path, ObjCollisionProfile.TREE_TRUNK_STATIC);
        return mesh == null || mesh.isEmpty() ? null : mesh;
    }

    private static double componentWeight(ObjCollisionMesh source) {
        return source == null ? 0.0 : componentWeight(source.components);
    }

    /**
     * Sums only the positive, finite component volumes, so one bad entry cannot make the total NaN
     * or negative.
     */
    private static double componentWeight(ObjMeshComponents.Layout components) {
        double total = 0.0;
        for (ObjMeshComponents.Component component : components.components()) {
            total += positive(component.woodVolume());
        }
        return total;
    }

    /**
     * Linear scan over triples that returns the offset of the id, with from and to at offset+1 and
     * offset+2. The early exit on a larger id assumes the triples are sorted by ascending id, and
     * a trailing partial triple is ignored.
     */
    private static int intervalOffset(int[] encoded, int component) {
        for (int offset = 0; offset + 2 < encoded.length; offset += 3) {
            int id = encoded[offset];
            if (id == component) {
                return offset;
            }
            if (id > component) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Uses the stored projection range when it is valid; otherwise it takes half the axis length
     * on either side of the center, so a length of 4 gives -2..2.
     */
    private static double fullProjectionFrom(ObjMeshComponents.Component component) {
        double min = component.projectionMin();
        double max = component.projectionMax();
        if (Double.isFinite(min) && Double.isFinite(max) && max > min) {
            return min;
        }
        return -positive(component.axisLength()) * 0.5;
    }

    private static double fullProjectionTo(ObjMeshComponents.Component component) {
        double min = component.projectionMin();
        double max = component.projectionMax();
        if (Double.isFinite(min) && Double.isFinite(max) && max > min) {
            return max;
        }
        return positive(component.axisLength()) * 0.5;
    }

    /**
     * A missing key, or a key of another tag type, means nothing is removed; BitSet.valueOf maps
     * bit i of the long array to component i.
     */
    private static BitSet removed(CompoundTag tag) {
        if (!tag.contains(NBT_REMOVED_COMPONENTS, Tag.TAG_LONG_ARRAY)) {
            return new BitSet();
        }
        return BitSet.valueOf(tag.getLongArray(NBT_REMOVED_COMPONENTS));
    }

    /**
     * A missing scale means 1, a non-finite scale is treated as 1, and smaller values are raised
     * to 0.01.
     */
    private static float scale(CompoundTag tag) {
        float scale = tag.contains("VrrwScale") ? tag.getFloat("VrrwScale") : 1.0f;
        return Float.isFinite(scale) ? Math.max(0.01f, scale) : 1.0f;
    }

    /**
     * Uses the same clamp as scale(), so a scale of 0.5 gives 0.125.
     */
    private static double scaleCubed(float scale) {
        double value = Float.isFinite(scale) ? Math.max(0.01, scale) : 1.0;
        return value * value * value;
    }

    /**
     * Returns the fraction of the component's vertical span that lies inside the slice. A flat
     * span, shorter than 1e-9, counts wholly or not at all, using the same half-open rule as
     * attachments.
     */
    private static double overlapFraction(double componentMinY, double componentMaxY,
                                          double bottomY, double topY) {
        if (!Double.isFinite(componentMinY) || !Double.isFinite(componentMaxY)) {
            return 0.0;
        }
        double low = Math.min(componentMinY, componentMaxY);
        double high = Math.max(componentMinY, componentMaxY);
        double extent = high - low;
        if (extent <= 1.0e-9) {
            return ownsAttachment(low, bottomY, topY) ? 1.0 : 0.0;
        }
        double overlap = Math.min(high, topY) - Math.max(low, bottomY);
        return Math.max(0.0, overlap) / extent;
    }

    private static boolean ownsAttachment(double attachmentY, double bottomY, double topY) {
        return Double.isFinite(attachmentY)
                && attachmentY >= bottomY
                && (!Double.isFinite(topY) || attachmentY < topY);
    }

    /**
     * Returns the middle of the overlapping span. A flat root overlaps with zero length, so its
     * center falls back to the component's own midpoint.
     */
    private static double overlapCenter(double componentMinY, double componentMaxY,
                                        double bottomY, double topY) {
        double low = Math.max(Math.min(componentMinY, componentMaxY), bottomY);
        double high = Math.min(Math.max(componentMinY, componentMaxY), topY);
        return high > low && Double.isFinite(low) && Double.isFinite(high)
                ? 0.5 * low + 0.5 * high : finiteMidpoint(componentMinY, componentMaxY);
    }

    /**
     * An open-ended slice has no midpoint, so the bottom height is used instead.
     */
    private static double fallbackCenterY(double bottomY, double topY) {
        return Double.isFinite(topY) ? finiteMidpoint(bottomY, topY) : bottomY;
    }

    private static double finiteMidpoint(double a, double b) {
        return Double.isFinite(a) && Double.isFinite(b) ? 0.5 * a + 0.5 * b : 0.0;
    }

    private static double positive(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }

    /**
     * Non-positive and non-finite values become 0, and large values are capped at Float.MAX_VALUE
     * so the narrowing cast cannot produce infinity.
     */
    private static float finiteFloat(double value) {
        if (!Double.isFinite(value) || value <= 0.0) {
            return 0.0f;
        }
        return (float) Math.min(Float.MAX_VALUE, value);
    }

    private static float finiteNonNegative(float value) {
        return Float.isFinite(value) && value > 0.0f ? value : 0.0f;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
