package com.draritix.objanim.common.collision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Attachment graph between the bark components of one tree mesh. Two components are neighbours
 * when their bounding boxes overlap or touch; parents and depths come from a breadth-first walk
 * that starts at the mesh's root component, so every component hangs from its direct graph parent.
 */
public final class TreeComponentConnectivity {
    /** Boxes closer than this still touch, so float noise at a shared face keeps the link. */
    private static final float CONTACT_TOLERANCE = 1.0e-4F;

    private TreeComponentConnectivity() {}

    public static Graph forMesh(ObjCollisionMesh mesh) {
        ObjMeshComponents.Layout layout = mesh == null ? null : mesh.components;
        int count = layout == null ? 0 : layout.componentCount();
        int[][] neighbors = new int[count][];
        for (int a = 0; a < count; a++) {
            ObjMeshComponents.Component first = layout.component(a);
            int[] found = new int[count];
            int size = 0;
            for (int b = 0; b < count; b++) {
                if (b != a && touches(first, layout.component(b))) found[size++] = b;
            }
            neighbors[a] = Arrays.copyOf(found, size);
        }
        int root = count == 0 ? -1 : layout.rootComponent();
        int[] parent = new int[count];
        int[] depth = new int[count];
        Arrays.fill(parent, -1);
        Arrays.fill(depth, -1);
        if (root >= 0 && root < count) {
            // Neighbour lists are ascending, so ties between equally deep parents go to the lower id.
            int[] queue = new int[count];
            int read = 0;
            int write = 0;
            depth[root] = 0;
            queue[write++] = root;
            while (read < write) {
                int current = queue[read++];
                for (int next : neighbors[current]) {
                    if (depth[next] >= 0) continue;
                    depth[next] = depth[current] + 1;
                    parent[next] = current;
                    queue[write++] = next;
                }
            }
        }
        return new Graph(root, neighbors, parent, depth,
                mesh == null ? 0L : mesh.componentGeometrySignature());
    }

    private static boolean touches(ObjMeshComponents.Component a, ObjMeshComponents.Component b) {
        return a.minX() <= b.maxX() + CONTACT_TOLERANCE && b.minX() <= a.maxX() + CONTACT_TOLERANCE
                && a.minY() <= b.maxY() + CONTACT_TOLERANCE && b.minY() <= a.maxY() + CONTACT_TOLERANCE
                && a.minZ() <= b.maxZ() + CONTACT_TOLERANCE && b.minZ() <= a.maxZ() + CONTACT_TOLERANCE;
    }

    /** Immutable attachment graph of one mesh. */
    public static final class Graph {
        private final int rootComponent;
        private final int[][] neighbors;
        private final int[] parent;
        private final int[] depth;
        private final long meshSignature;

        private Graph(int rootComponent, int[][] neighbors, int[] parent, int[] depth, long meshSignature) {
            this.rootComponent = rootComponent;
            this.neighbors = neighbors;
            this.parent = parent;
            this.depth = depth;
            this.meshSignature = meshSignature;
        }

        public int componentCount() {
            return neighbors.length;
        }

        public int rootComponent() {
            return rootComponent;
        }

        /** -1 for the root, for components the root cannot reach, and for ids out of range. */
        public int parent(int component) {
            return component >= 0 && component < parent.length ? parent[component] : -1;
        }

        /** Steps from the root; negative when unknown. */
        public int depth(int component) {
            return component >= 0 && component < depth.length ? depth[component] : -1;
        }

        public int[] neighborsOf(int component) {
            return component >= 0 && component < neighbors.length
                    ? neighbors[component].clone() : new int[0];
        }

        public long meshSignature() {
            return meshSignature;
        }

        /**
         * Splits the graph after removing components: what the root still reaches through
         * components that remain stays attached; the rest falls into connected detached groups.
         */
        public Separation separate(BitSet removed) {
            int count = neighbors.length;
            BitSet gone = removed == null ? new BitSet() : removed;
            BitSet attached = new BitSet(count);
            if (rootComponent >= 0 && !gone.get(rootComponent)) {
                attached = reach(rootComponent, gone, new BitSet(count));
            }
            List<ComponentGroup> groups = new ArrayList<>();
            BitSet seen = (BitSet) attached.clone();
            for (int component = 0; component < count; component++) {
                if (gone.get(component) || seen.get(component)) continue;
                BitSet group = reach(component, gone, new BitSet(count));
                seen.or(group);
                groups.add(new ComponentGroup(group));
            }
            return new Separation(attached, List.copyOf(groups));
        }

        private BitSet reach(int start, BitSet removed, BitSet result) {
            int[] queue = new int[neighbors.length];
            int read = 0;
            int write = 0;
            result.set(start);
            queue[write++] = start;
            while (read < write) {
                for (int next : neighbors[queue[read++]]) {
                    if (removed.get(next) || result.get(next)) continue;
                    result.set(next);
                    queue[write++] = next;
                }
            }
            return result;
        }
    }

    /** Result of {@link Graph#separate}. */
    public static final class Separation {
        private final BitSet attached;
        private final List<ComponentGroup> detachedGroups;

        private Separation(BitSet attached, List<ComponentGroup> detachedGroups) {
            this.attached = attached;
            this.detachedGroups = detachedGroups;
        }

        public boolean remainsAttached(int component) {
            return component >= 0 && attached.get(component);
        }

        public List<ComponentGroup> detachedGroups() {
            return detachedGroups;
        }

        public int attachedCount() {
            return attached.cardinality();
        }
    }

    /** One connected set of components that lost its path to the root. */
    public static final class ComponentGroup {
        private final BitSet members;

        private ComponentGroup(BitSet members) {
            this.members = members;
        }

        public boolean contains(int component) {
            return component >= 0 && members.get(component);
        }

        /** Ascending component ids. */
        public int[] components() {
            return members.stream().toArray();
        }
    }
}
