/*
 * Groups the valid triangles of a flat float array (nine floats per triangle) into connected
 * components, joining triangles only where they share bit-identical vertex positions. It then
 * measures each component: bounds, area-weighted centroid, principal axis, extent and radial
 * spread along that axis, a closed-surface test and a volume estimate. build runs these as passes
 * in a fixed order, because the covariance needs finished centroids and the axis extents and
 * volume samples need finished axes. The result is an immutable Layout holding a chosen root
 * component, per-component attachment heights, a geometry signature and a bounds tree for
 * nearest-component queries. Component numbering and every tie-break depend only on input order
 * and values, so equal input arrays give equal layouts.
 */
package com.draritix.objanim.common.collision;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Immutable connected-component topology and geometry derived from an OBJ triangle soup. */
public final class ObjMeshComponents {
	/**
	 * Applied to the squared cross-product length, which is four times the squared triangle area;
	 * triangles at or below it are invalid and get no component.
	 */
	private static final double MIN_AREA_SQUARED = 1.0e-30;
	/**
	 * Seed and multiplier for the byte-wise xor-then-multiply hash in hashInt.
	 */
	private static final long FNV_OFFSET = 0xcbf29ce484222325L;
	private static final long FNV_PRIME = 0x100000001b3L;
	/**
	 * Returned for null or too-short input; its signature is 0, which a built layout never has
	 * because build turns a 0 result into 1.
	 */
	private static final Layout EMPTY = new Layout(
			0, 0, new int[0], new Component[0], -1, 0, null, new float[0]);

	private ObjMeshComponents() {
	}

	/**
	 * Floats are read in groups of nine (three xyz vertices), and a trailing remainder shorter
	 * than nine is ignored by the integer division. Invalid triangles still count in
	 * sourceTriangleCount but map to component -1.
	 */
	public static Layout build(float[] barkTriangles) {
		if (barkTriangles == null || barkTriangles.length < 9) {
			return EMPTY;
		}
		int sourceTriangleCount = barkTriangles.length / 9;
		int[] parent = new int[sourceTriangleCount];
		// -1 marks triangles that never pass validation; each valid triangle becomes its own root
		// before any union.
		Arrays.fill(parent, -1);
		boolean[] valid = new boolean[sourceTriangleCount];
		// Maps each exact vertex position to the first valid triangle that used it, so a later
		// triangle touching that position is unioned with it. Near-coincident but unequal
		// positions do not connect.
		Map<VertexKey, Integer> firstTriangleAtPosition =
				new HashMap<>(Math.max(16, sourceTriangleCount * 2));
		int validTriangleCount = 0;
		// The signature covers the source count, then the index and nine coordinate bit patterns
		// of each valid triangle, then the valid count, so moving, reordering or invalidating a
		// triangle changes it.
		long signature = hashInt(FNV_OFFSET, sourceTriangleCount);
		for (int triangle = 0; triangle < sourceTriangleCount; triangle++) {
			int base = triangle * 9;
			if (!validTriangle(barkTriangles, base)) {
				continue;
			}
			valid[triangle] = true;
			parent[triangle] = triangle;
			validTriangleCount++;
			signature = hashInt(signature, triangle);
			for (int component = 0; component < 9; component++) {
				signature = hashInt(signature, normalizedBits(barkTriangles[base + component]));
			}
			for (int vertex = 0; vertex < 3; vertex++) {
				int coordinate = base + vertex * 3;
				VertexKey key = key(barkTriangles, coordinate);
				Integer previous = firstTriangleAtPosition.putIfAbsent(key, triangle);
				if (previous != null) {
					union(parent, triangle, previous);
				}
			}
		}
		// With no valid triangle, every entry maps to -1 and there are no components, root or
		// tree, but the signature still reflects the source count.
		if (validTriangleCount == 0) {
			int[] triangleComponents = new int[sourceTriangleCount];
			Arrays.fill(triangleComponents, -1);
			signature = hashInt(signature, 0);
			return new Layout(sourceTriangleCount, 0, triangleComponents,
					new Component[0], -1, signature == 0 ? 1 : signature, null, new float[0]);
		}
		signature = hashInt(signature, validTriangleCount);
		// Zero is reserved for EMPTY, so any built layout can be told apart from it.
		if (signature == 0) {
			signature = 1;
		}
		// Components are numbered by their lowest valid triangle index. For example, if triangles
		// 0 and 5 share a vertex and triangle 2 stands alone, {0,5} becomes component 0 and {2}
		// becomes component 1.
		Map<Integer, Integer> minimumTriangleByRoot = new HashMap<>();
		for (int triangle = 0; triangle < sourceTriangleCount; triangle++) {
			if (!valid[triangle]) {
				continue;
			}
			int root = find(parent, triangle);
			minimumTriangleByRoot.merge(root, triangle, Math::min);
		}
		Integer[] roots = minimumTriangleByRoot.keySet().toArray(Integer[]::new);
		Arrays.sort(roots, (left, right) -> Integer.compare(
				minimumTriangleByRoot.get(left), minimumTriangleByRoot.get(right)));
		Map<Integer, Integer> componentByRoot = new HashMap<>(roots.length * 2);
		MutableComponent[] mutable = new MutableComponent[roots.length];
		for (int component = 0; component < roots.length; component++) {
			int root = roots[component];
			componentByRoot.put(root, component);
			mutable[component] = new MutableComponent(component, minimumTriangleByRoot.get(root));
		}
		// This pass assigns each valid triangle its component and feeds area, bounds and centroid
		// sums; every centroid must be finished before the covariance pass uses it.
		int[] triangleComponents = new int[sourceTriangleCount];
		Arrays.fill(triangleComponents, -1);
		for (int triangle = 0; triangle < sourceTriangleCount; triangle++) {
			if (!valid[triangle]) {
				continue;
			}
			int component = componentByRoot.get(find(parent, triangle));
			triangleComponents[triangle] = component;
			mutable[component].addGeometry(barkTriangles, triangle * 9);
		}
		for (MutableComponent component : mutable) {
			component.finishCentroid();
		}
		// Covariance is taken about the finished centroids, so this pass cannot be merged with the
		// one above.
		for (int triangle = 0; triangle < sourceTriangleCount; triangle++) {
			int component = triangleComponents[triangle];
			if (component >= 0) {
				mutable[component].addCovariance(barkTriangles, triangle * 9);
			}
		}
		// Axes must be final before addMassSample projects vertices onto them.
		for (MutableComponent component : mutable) {
			component.finishAxis();
		}
		// Each undirected edge is stored once under its sorted endpoint pair. The two triangles of
		// an edge share its vertices and so always lie in the same component, which makes the
		// first adder's component right for both.
		Map<EdgeKey, EdgeUse> edges = new HashMap<>(Math.max(16, validTriangleCount * 4));
		for (int triangle = 0; triangle < sourceTriangleCount; triangle++) {
			int component = triangleComponents[triangle];
			if (component < 0) {
				continue;
			}
			int base = triangle * 9;
			mutable[component].addMassSample(barkTriangles, base);
			VertexKey a = key(barkTriangles, base);
			VertexKey b = key(barkTriangles, base + 3);
			VertexKey c = key(barkTriangles, base + 6);
			addEdge(edges, component, a, b);
			addEdge(edges, component, b, c);
			addEdge(edges, component, c, a);
		}
		// An edge is bad unless exactly two triangles use it in opposite directions. For example,
		// a shared edge walked low-to-high and then high-to-low gives uses 2 and balance 0, while
		// a boundary edge has uses 1.
		for (EdgeUse edge : edges.values()) {
			MutableComponent component = mutable[edge.component];
			component.edgeCount++;
			if (edge.uses != 2 || edge.orientationBalance != 0) {
				component.badEdgeCount++;
			}
		}
		Component[] components = new Component[mutable.length];
		for (int i = 0; i < mutable.length; i++) {
			components[i] = mutable[i].finish();
		}
		// The root must be chosen after components are final, because attachment heights are
		// measured against its bounds.
		int rootComponent = chooseRoot(components);
		BoundsNode nearestRoot = BoundsNode.build(components);
		float[] attachmentY = attachmentHeights(components, rootComponent);
		return new Layout(sourceTriangleCount, validTriangleCount, triangleComponents,
				components, rootComponent, signature, nearestRoot, attachmentY);
	}

	/** Topology computed from one triangle array. */
	public static final class Layout {
		private final int sourceTriangleCount;
		private final int validTriangleCount;
		/**
		 * Indexed by source triangle: component id, or -1 for an invalid triangle.
		 */
		private final int[] triangleComponents;
		private final Component[] components;
		/**
		 * Unmodifiable list built once by List.copyOf and returned by components().
		 */
		private final List<Component> componentView;
		private final int rootComponent;
		/**
		 * Nonzero for every built layout; 0 only for EMPTY.
		 */
		private final long geometrySignature;
		/**
		 * Null when there are no components, which makes nearestComponent return -1.
		 */
		private final BoundsNode nearestRoot;
		private final float[] attachmentY;

		private Layout(int sourceTriangleCount, int validTriangleCount, int[] triangleComponents,
				Component[] components, int rootComponent, long geometrySignature,
				BoundsNode nearestRoot, float[] attachmentY) {
			this.sourceTriangleCount = sourceTriangleCount;
			this.validTriangleCount = validTriangleCount;
			this.triangleComponents = triangleComponents;
			this.components = components;
			this.componentView = List.copyOf(Arrays.asList(components));
			this.rootComponent = rootComponent;
			this.geometrySignature = geometrySignature;
			this.nearestRoot = nearestRoot;
			// Cloned on the way in, and attachmentYs clones again on the way out, so neither
			// side's array changes reach the other.
			this.attachmentY = attachmentY.clone();
		}

		public boolean isEmpty() {
			return components.length == 0;
		}

		public int sourceTriangleCount() {
			return sourceTriangleCount;
		}

		public int validTriangleCount() {
			return validTriangleCount;
		}

		public int componentCount() {
			return components.length;
		}

		public int rootComponent() {
			return rootComponent;
		}

		public long geometrySignature() {
			return geometrySignature;
		}

		public List<Component> components() {
			return componentView;
		}

		/**
		 * Returns -1 both for an out-of-range index and for a triangle that failed validation.
		 */
		public int componentOfTriangle(int triangle) {
			return triangle >= 0 && triangle < triangleComponents.length
					? triangleComponents[triangle] : -1;
		}

		/**
		 * Null for an out-of-range id, so root() is null when rootComponent is -1.
		 */
		public Component component(int id) {
			return id >= 0 && id < components.length ? components[id] : null;
		}

		public Component root() {
			return component(rootComponent);
		}

		/** The height of the axis endpoint closest to the root component's bounds. */
		public float attachmentY(int id) {
			// NaN for an out-of-range id keeps it distinct from any real height, since stored
			// values are always finite.
			return id >= 0 && id < attachmentY.length ? attachmentY[id] : Float.NaN;
		}

		public float[] attachmentYs() {
			return attachmentY.clone();
		}

		/**
		 * Picks the component whose bounding box is nearest by squared distance, where a point
		 * inside a box counts as 0. Ties go to the nearer centroid and then the lower id. Returns
		 * -1 for an empty layout or a non-finite coordinate.
		 */
		public int nearestComponent(double x, double y, double z) {
			if (nearestRoot == null || !Double.isFinite(x)
					|| !Double.isFinite(y) || !Double.isFinite(z)) {
				return -1;
			}
			Nearest nearest = new Nearest();
			nearest(nearestRoot, components, x, y, z, nearest);
			return nearest.component;
		}
	}

	/**
	 * Final measurements of one component. id is its index in components(), and firstTriangle is
	 * its lowest source triangle index. The center is the area-weighted centroid, and the axis is
	 * a unit principal direction. projectionMin and projectionMax are the vertex extent along the
	 * axis measured from the center, and axisLength is their difference. meanRadiusSquared is the
	 * area-weighted mean squared distance of vertices from the axis line. signedVolumeAbsolute
	 * holds the enclosed volume only when closed, else 0.
	 */
	public record Component(
			int id,
			int firstTriangle,
			int triangleCount,
			float minX,
			float minY,
			float minZ,
			float maxX,
			float maxY,
			float maxZ,
			double centerX,
			double centerY,
			double centerZ,
			double axisX,
			double axisY,
			double axisZ,
			double axisLength,
			double projectionMin,
			double projectionMax,
			double meanRadiusSquared,
			double surfaceArea,
			boolean closed,
			double signedVolumeAbsolute,
			double woodVolume) {
	}

	/**
	 * Per-component accumulator, filled by build in this order: addGeometry, finishCentroid,
	 * addCovariance, finishAxis, addMassSample, then the edge counts, then finish.
	 */
	private static final class MutableComponent {
		final int id;
		final int firstTriangle;
		int triangleCount;
		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float minZ = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		float maxZ = Float.NEGATIVE_INFINITY;
		double surfaceArea;
		/**
		 * Area-weighted vertex sums; dividing them by centroidWeight gives the centroid.
		 */
		double weightedX;
		double weightedY;
		double weightedZ;
		double centroidWeight;
		/**
		 * Plain vertex sums, used only when the area weight is zero or not finite.
		 */
		double fallbackX;
		double fallbackY;
		double fallbackZ;
		long fallbackPoints;
		double centerX;
		double centerY;
		double centerZ;
		/**
		 * Upper triangle of the symmetric area-weighted covariance matrix about the centroid.
		 */
		double covXX;
		double covXY;
		double covXZ;
		double covYY;
		double covYZ;
		double covZZ;
		double axisX;
		double axisY;
		double axisZ;
		/**
		 * Vertex extent along the axis, measured from the centroid.
		 */
		double minProjection = Double.POSITIVE_INFINITY;
		double maxProjection = Double.NEGATIVE_INFINITY;
		/**
		 * Numerator and denominator of the area-weighted mean squared radial distance.
		 */
		double radiusSquaredWeight;
		double radiusWeight;
		/**
		 * Sum of signed tetrahedron volumes from the centroid to each triangle.
		 */
		double signedVolume;
		/**
		 * Counted once per undirected edge, after all triangles have been sampled.
		 */
		int edgeCount;
		int badEdgeCount;

		MutableComponent(int id, int firstTriangle) {
			this.id = id;
			this.firstTriangle = firstTriangle;
		}

		/**
		 * Each vertex gets a third of the triangle's area as its weight. Bounds and fallback sums
		 * pass through zero(), so a -0.0 coordinate is stored as +0.0.
		 */
		void addGeometry(float[] triangles, int base) {
			triangleCount++;
			double area = triangleArea(triangles, base);
			surfaceArea += area;
			for (int vertex = 0; vertex < 3; vertex++) {
				int offset = base + vertex * 3;
				float x = zero(triangles[offset]);
				float y = zero(triangles[offset + 1]);
				float z = zero(triangles[offset + 2]);
				minX = Math.min(minX, x);
				minY = Math.min(minY, y);
				minZ = Math.min(minZ, z);
				maxX = Math.max(maxX, x);
				maxY = Math.max(maxY, y);
				maxZ = Math.max(maxZ, z);
				fallbackX += x;
				fallbackY += y;
				fallbackZ += z;
				fallbackPoints++;
			}
			double weight = area / 3.0;
			for (int vertex = 0; vertex < 3; vertex++) {
				int offset = base + vertex * 3;
				weightedX += triangles[offset] * weight;
				weightedY += triangles[offset + 1] * weight;
				weightedZ += triangles[offset + 2] * weight;
			}
			centroidWeight += area;
		}

		/**
		 * Tries the area-weighted centroid first, then the plain vertex mean, and finally the
		 * midpoint of the bounds if the result is still not finite.
		 */
		void finishCentroid() {
			if (centroidWeight > 0.0 && Double.isFinite(centroidWeight)) {
				centerX = weightedX / centroidWeight;
				centerY = weightedY / centroidWeight;
				centerZ = weightedZ / centroidWeight;
			} else if (fallbackPoints > 0) {
				centerX = fallbackX / fallbackPoints;
				centerY = fallbackY / fallbackPoints;
				centerZ = fallbackZ / fallbackPoints;
			}
			if (!finite(centerX, centerY, centerZ)) {
				centerX = ((double) minX + maxX) * 0.5;
				centerY = ((double) minY + maxY) * 0.5;
				centerZ = ((double) minZ + maxZ) * 0.5;
			}
		}

		/**
		 * Triangles with zero or non-finite area add nothing, so one bad weight cannot turn the
		 * whole matrix non-finite.
		 */
		void addCovariance(float[] triangles, int base) {
			double weight = triangleArea(triangles, base) / 3.0;
			if (weight <= 0.0 || !Double.isFinite(weight)) {
				return;
			}
			for (int vertex = 0; vertex < 3; vertex++) {
				int offset = base + vertex * 3;
				double x = triangles[offset] - centerX;
				double y = triangles[offset + 1] - centerY;
				double z = triangles[offset + 2] - centerZ;
				covXX += weight * x * x;
				covXY += weight * x * y;
				covXZ += weight * x * z;
				covYY += weight * y * y;
				covYZ += weight * y * z;
				covZZ += weight * z * z;
			}
		}

		void finishAxis() {
			double[] axis = principalAxis(this);
			axisX = axis[0];
			axisY = axis[1];
			axisZ = axis[2];
		}

		/**
		 * For each vertex, adds its signed projection onto the axis and its squared distance from
		 * the axis line, weighted by a third of the area.
		 */
		void addMassSample(float[] triangles, int base) {
			double area = triangleArea(triangles, base);
			double vertexWeight = area / 3.0;
			for (int vertex = 0; vertex < 3; vertex++) {
				int offset = base + vertex * 3;
				double x = triangles[offset] - centerX;
				double y = triangles[offset + 1] - centerY;
				double z = triangles[offset + 2] - centerZ;
				double projection = x * axisX + y * axisY + z * axisZ;
				minProjection = Math.min(minProjection, projection);
				maxProjection = Math.max(maxProjection, projection);
				// Removing the along-axis part leaves the perpendicular offset; this relies on the
				// axis having unit length.
				double radialX = x - axisX * projection;
				double radialY = y - axisY * projection;
				double radialZ = z - axisZ * projection;
				double radius = radialX * radialX + radialY * radialY + radialZ * radialZ;
				if (Double.isFinite(radius) && radius >= 0.0) {
					radiusSquaredWeight += vertexWeight * radius;
					radiusWeight += vertexWeight;
				}
			}
			// A scalar triple product divided by 6 gives the signed volume of the tetrahedron
			// spanned by the centroid and the triangle. Summed over a closed, consistently wound
			// surface, it equals the enclosed volume with a sign set by the winding, which is why
			// finish takes the absolute value.
			double ax = triangles[base] - centerX;
			double ay = triangles[base + 1] - centerY;
			double az = triangles[base + 2] - centerZ;
			double bx = triangles[base + 3] - centerX;
			double by = triangles[base + 4] - centerY;
			double bz = triangles[base + 5] - centerZ;
			double cx = triangles[base + 6] - centerX;
			double cy = triangles[base + 7] - centerY;
			double cz = triangles[base + 8] - centerZ;
			signedVolume += (ax * (by * cz - bz * cy)
					- ay * (bx * cz - bz * cx)
					+ az * (bx * cy - by * cx)) / 6.0;
		}

		Component finish() {
			// A projection range that stayed infinite gives a non-finite difference, which
			// finiteNonNegative turns into 0.
			double length = finiteNonNegative(maxProjection - minProjection);
			double meanRadiusSquared = radiusWeight > 0.0
					? finiteNonNegative(radiusSquaredWeight / radiusWeight)
					: 0.0;
			double boxVolume = finiteNonNegative((double) (maxX - minX)
					* (maxY - minY) * (maxZ - minZ));
			// Cylinder of mean squared radius and axis length (pi r squared L), capped at the box
			// volume.
			double cylinderVolume = finiteNonNegative(
					Math.PI * meanRadiusSquared * length);
			if (boxVolume > 0.0 && cylinderVolume > boxVolume) {
				cylinderVolume = boxVolume;
			}
			// Volume of a sphere with the same surface area, A^1.5 / (6 sqrt pi). For example, A =
			// 4 pi, the area of a unit sphere, gives 4 pi / 3.
			double sphereFromArea = surfaceArea > 0.0
					? finiteNonNegative(Math.pow(surfaceArea, 1.5)
					/ (6.0 * Math.sqrt(Math.PI)))
					: 0.0;
			double surfaceFallback = sphereFromArea;
			// Falls back to the box volume when the sphere estimate is zero or larger than the
			// box.
			if (boxVolume > 0.0 && (surfaceFallback <= 0.0 || surfaceFallback > boxVolume)) {
				surfaceFallback = boxVolume;
			}
			double volume = cylinderVolume > 0.0 ? cylinderVolume : surfaceFallback;
			double closedVolume = finiteNonNegative(Math.abs(signedVolume));
			double scale = Math.max(1.0, boxVolume);
			// Closed requires at least three edges, no bad edge, a volume above a tiny floor
			// scaled by box size, and no more than the box volume plus 0.01% slack.
			boolean closed = edgeCount >= 3
					&& badEdgeCount == 0
					&& closedVolume > scale * 1.0e-12
					&& (boxVolume <= 0.0 || closedVolume <= boxVolume * 1.0001);
			// When closed, the estimate is clamped to between half and twice the enclosed volume.
			// For example, an estimate of 10 with an enclosed volume of 3 gives max(1.5, min(6,
			// 10)) = 6.
			if (!closed) {
				closedVolume = 0.0;
			} else if (volume <= 0.0) {
				volume = closedVolume;
			} else {
				volume = Math.max(closedVolume * 0.5, Math.min(closedVolume * 2.0, volume));
			}
			// The final volume never exceeds a positive box volume.
			if (boxVolume > 0.0) {
				volume = Math.min(volume, boxVolume);
			}
			volume = finiteNonNegative(volume);
			// A non-finite projection bound is replaced by half the length on that side of the
			// center.
			return new Component(id, firstTriangle, triangleCount,
					minX, minY, minZ, maxX, maxY, maxZ, centerX, centerY, centerZ,
					axisX, axisY, axisZ, length,
					Double.isFinite(minProjection) ? minProjection : -length * 0.5,
					Double.isFinite(maxProjection) ? maxProjection : length * 0.5,
					meanRadiusSquared, finiteNonNegative(surfaceArea), closed,
					closedVolume, volume);
		}
	}

	/**
	 * Runs 24 power-iteration steps on the covariance from each seed and keeps the result with the
	 * largest Rayleigh quotient x·Cx.
	 */
	private static double[] principalAxis(MutableComponent component) {
		// Symmetric PSD matrix power iteration. Several deterministic starts avoid
		// a degenerate one-axis seed without consuming nondeterministic random data.
		double[][] seeds = {{0, 1, 0}, {1, 0, 0}, {0, 0, 1}};
		double bestValue = Double.NEGATIVE_INFINITY;
		double[] best = null;
		for (double[] seed : seeds) {
			double x = seed[0];
			double y = seed[1];
			double z = seed[2];
			for (int iteration = 0; iteration < 24; iteration++) {
				double nx = component.covXX * x + component.covXY * y + component.covXZ * z;
				double ny = component.covXY * x + component.covYY * y + component.covYZ * z;
				double nz = component.covXZ * x + component.covYZ * y + component.covZZ * z;
				double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
				// Stops early when the product vanishes or overflows, keeping the last unit
				// vector; a seed that stops at once keeps a quotient near 0.
				if (!(length > 1.0e-20) || !Double.isFinite(length)) {
					break;
				}
				x = nx / length;
				y = ny / length;
				z = nz / length;
			}
			double value = x * (component.covXX * x + component.covXY * y + component.covXZ * z)
					+ y * (component.covXY * x + component.covYY * y + component.covYZ * z)
					+ z * (component.covXZ * x + component.covYZ * y + component.covZZ * z);
			if (Double.isFinite(value) && value > bestValue) {
				bestValue = value;
				best = new double[] {x, y, z};
			}
		}
		// Falls back to the longest bounds span, with ties preferring Y and then X. For example,
		// spans of x=2, y=2, z=1 give (0,1,0).
		if (best == null || !(bestValue > 1.0e-20) || !finite(best[0], best[1], best[2])) {
			double xSpan = (double) component.maxX - component.minX;
			double ySpan = (double) component.maxY - component.minY;
			double zSpan = (double) component.maxZ - component.minZ;
			best = ySpan >= xSpan && ySpan >= zSpan
					? new double[] {0, 1, 0}
					: xSpan >= zSpan ? new double[] {1, 0, 0} : new double[] {0, 0, 1};
		}
		orientDeterministically(best);
		return best;
	}

	/**
	 * Flips the axis so that its largest-magnitude entry is positive; on equal magnitudes Y wins
	 * over X and Z, and X wins over Z. For example, (0.6, -0.8, 0) becomes (-0.6, 0.8, 0).
	 */
	private static void orientDeterministically(double[] axis) {
		int dominant = 1;
		double magnitude = Math.abs(axis[1]);
		if (Math.abs(axis[0]) > magnitude) {
			dominant = 0;
			magnitude = Math.abs(axis[0]);
		}
		if (Math.abs(axis[2]) > magnitude) {
			dominant = 2;
		}
		if (axis[dominant] < 0.0) {
			axis[0] = -axis[0];
			axis[1] = -axis[1];
			axis[2] = -axis[2];
		}
	}

	/**
	 * Chooses among components whose minY exactly equals the global lowest; ties go to more
	 * triangles, then larger area, then lower id. components[root] works because each id equals
	 * its array index.
	 */
	private static int chooseRoot(Component[] components) {
		if (components.length == 0) {
			return -1;
		}
		float globalMinY = Float.POSITIVE_INFINITY;
		for (Component component : components) {
			globalMinY = Math.min(globalMinY, component.minY());
		}
		int root = -1;
		for (Component candidate : components) {
			if (Float.compare(candidate.minY(), globalMinY) != 0) {
				continue;
			}
			if (root < 0) {
				root = candidate.id();
				continue;
			}
			Component current = components[root];
			if (candidate.triangleCount() > current.triangleCount()
					|| candidate.triangleCount() == current.triangleCount()
					&& (candidate.surfaceArea() > current.surfaceArea()
					|| candidate.surfaceArea() == current.surfaceArea()
					&& candidate.id() < current.id())) {
				root = candidate.id();
			}
		}
		return root;
	}

	/**
	 * The root gets its own lowest Y; every other component gets the Y of one axis endpoint. Each
	 * entry is finite because of finiteFloat.
	 */
	private static float[] attachmentHeights(Component[] components, int rootComponent) {
		float[] result = new float[components.length];
		if (rootComponent < 0 || rootComponent >= components.length) {
			return result;
		}
		Component root = components[rootComponent];
		for (int id = 0; id < components.length; id++) {
			Component component = components[id];
			if (id == rootComponent) {
				result[id] = finiteFloat(component.minY(), component.centerY());
				continue;
			}
			// Use the axis endpoint closest to the root's bounds; on a tie take the lower one.
			double maxEndpointX = component.centerX()
					+ component.axisX() * component.projectionMax();
			double maxEndpointY = component.centerY()
					+ component.axisY() * component.projectionMax();
			double maxEndpointZ = component.centerZ()
					+ component.axisZ() * component.projectionMax();
			double minEndpointX = component.centerX()
					+ component.axisX() * component.projectionMin();
			double minEndpointY = component.centerY()
					+ component.axisY() * component.projectionMin();
			double minEndpointZ = component.centerZ()
					+ component.axisZ() * component.projectionMin();
			// The distance is 0 when an endpoint lies inside the root's box, so if both endpoints
			// are inside, the tie rule takes the lower Y.
			double maxDistance = pointBoundsDistanceSquared(
					maxEndpointX, maxEndpointY, maxEndpointZ, root);
			double minDistance = pointBoundsDistanceSquared(
					minEndpointX, minEndpointY, minEndpointZ, root);
			double selectedY;
			if (maxDistance < minDistance) {
				selectedY = maxEndpointY;
			} else if (minDistance < maxDistance) {
				selectedY = minEndpointY;
			} else {
				selectedY = Math.min(maxEndpointY, minEndpointY);
			}
			result[id] = finiteFloat(selectedY, component.centerY());
		}
		return result;
	}

	/**
	 * Squared distance from a point to an axis-aligned box, where each axis adds only the gap
	 * outside its range. A non-finite point gives infinity so it loses every comparison.
	 */
	private static double pointBoundsDistanceSquared(double x, double y, double z,
			Component bounds) {
		if (!finite(x, y, z)) {
			return Double.POSITIVE_INFINITY;
		}
		double dx = x < bounds.minX() ? bounds.minX() - x
				: x > bounds.maxX() ? x - bounds.maxX() : 0.0;
		double dy = y < bounds.minY() ? bounds.minY() - y
				: y > bounds.maxY() ? y - bounds.maxY() : 0.0;
		double dz = z < bounds.minZ() ? bounds.minZ() - z
				: z > bounds.maxZ() ? z - bounds.maxZ() : 0.0;
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * The float cast can overflow to infinity; in that case the center height is tried, then 0.
	 */
	private static float finiteFloat(double preferred, double centerFallback) {
		float value = (float) preferred;
		if (Float.isFinite(value)) {
			return value;
		}
		value = (float) centerFallback;
		return Float.isFinite(value) ? value : 0.0f;
	}

	/**
	 * Rejects any triangle with a non-finite coordinate or with collinear or coincident vertices,
	 * using the same cross product as triangleArea, computed in double.
	 */
	private static boolean validTriangle(float[] triangles, int base) {
		for (int i = 0; i < 9; i++) {
			if (!Float.isFinite(triangles[base + i])) {
				return false;
			}
		}
		double abx = (double) triangles[base + 3] - triangles[base];
		double aby = (double) triangles[base + 4] - triangles[base + 1];
		double abz = (double) triangles[base + 5] - triangles[base + 2];
		double acx = (double) triangles[base + 6] - triangles[base];
		double acy = (double) triangles[base + 7] - triangles[base + 1];
		double acz = (double) triangles[base + 8] - triangles[base + 2];
		double nx = aby * acz - abz * acy;
		double ny = abz * acx - abx * acz;
		double nz = abx * acy - aby * acx;
		double squared = nx * nx + ny * ny + nz * nz;
		return Double.isFinite(squared) && squared > MIN_AREA_SQUARED;
	}

	private static double triangleArea(float[] triangles, int base) {
		double abx = (double) triangles[base + 3] - triangles[base];
		double aby = (double) triangles[base + 4] - triangles[base + 1];
		double abz = (double) triangles[base + 5] - triangles[base + 2];
		double acx = (double) triangles[base + 6] - triangles[base];
		double acy = (double) triangles[base + 7] - triangles[base + 1];
		double acz = (double) triangles[base + 8] - triangles[base + 2];
		double nx = aby * acz - abz * acy;
		double ny = abz * acx - abx * acz;
		double nz = abx * acy - aby * acx;
		return 0.5 * Math.sqrt(nx * nx + ny * ny + nz * nz);
	}

	/**
	 * Two passes: the first walks to the root, the second points every node on the path straight
	 * at it. It expects an index whose chain ends at a self-parent, which holds for valid
	 * triangles.
	 */
	private static int find(int[] parent, int value) {
		int root = value;
		while (parent[root] != root) {
			root = parent[root];
		}
		while (parent[value] != value) {
			int next = parent[value];
			parent[value] = root;
			value = next;
		}
		return root;
	}

	/**
	 * The larger root is hung under the smaller one, so each set's root stays its lowest triangle
	 * index.
	 */
	private static void union(int[] parent, int left, int right) {
		int a = find(parent, left);
		int b = find(parent, right);
		if (a == b) {
			return;
		}
		if (a < b) {
			parent[b] = a;
		} else {
			parent[a] = b;
		}
	}

	/**
	 * Endpoints are sorted by VertexKey order so both directions share one key. The balance adds 1
	 * for a low-to-high traversal and subtracts 1 otherwise, and an edge with equal endpoints is
	 * skipped.
	 */
	private static void addEdge(Map<EdgeKey, EdgeUse> edges, int component,
			VertexKey from, VertexKey to) {
		int order = from.compareTo(to);
		if (order == 0) {
			return;
		}
		EdgeKey key = order < 0 ? new EdgeKey(from, to) : new EdgeKey(to, from);
		EdgeUse use = edges.computeIfAbsent(key, ignored -> new EdgeUse(component));
		use.uses++;
		use.orientationBalance += order < 0 ? 1 : -1;
	}

	/**
	 * Uses normalized bits, so -0.0 and +0.0 give the same key while every other value must match
	 * bit for bit.
	 */
	private static VertexKey key(float[] triangles, int offset) {
		return new VertexKey(
				normalizedBits(triangles[offset]),
				normalizedBits(triangles[offset + 1]),
				normalizedBits(triangles[offset + 2]));
	}

	private static int normalizedBits(float value) {
		return value == 0.0f ? 0 : Float.floatToRawIntBits(value);
	}

	private static float zero(float value) {
		return value == 0.0f ? 0.0f : value;
	}

	/**
	 * Folds the int in as four bytes, lowest first, each XORed in and then multiplied by
	 * FNV_PRIME, with the long product wrapping on overflow.
	 */
	private static long hashInt(long hash, int value) {
		hash ^= value & 0xFFL;
		hash *= FNV_PRIME;
		hash ^= (value >>> 8) & 0xFFL;
		hash *= FNV_PRIME;
		hash ^= (value >>> 16) & 0xFFL;
		hash *= FNV_PRIME;
		hash ^= (value >>> 24) & 0xFFL;
		hash *= FNV_PRIME;
		return hash;
	}

	private static boolean finite(double x, double y, double z) {
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
	}

	/**
	 * Turns NaN, infinities, negatives and zero into 0.
	 */
	private static double finiteNonNegative(double value) {
		return Double.isFinite(value) && value > 0.0 ? value : 0.0;
	}

	/**
	 * Lexicographic order on the coordinate bit patterns compared as signed ints; it only orients
	 * edges consistently and is not a geometric order.
	 */
	private record VertexKey(int x, int y, int z) implements Comparable<VertexKey> {
		@Override
		public int compareTo(VertexKey other) {
			int compared = Integer.compare(this.x, other.x);
			if (compared != 0) {
				return compared;
			}
			compared = Integer.compare(this.y, other.y);
			return compared != 0 ? compared : Integer.compare(this.z, other.z);
		}
	}

	private record EdgeKey(VertexKey low, VertexKey high) {
	}

	/**
	 * Number of triangles using one undirected edge, and the net direction in which they walked
	 * it.
	 */
	private static final class EdgeUse {
		final int component;
		int uses;
		int orientationBalance;

		EdgeUse(int component) {
			this.component = component;
		}
	}

	/**
	 * Leaves hold one component's bounds and id; internal nodes hold the union of their children's
	 * bounds and component -1.
	 */
	private static final class BoundsNode {
		final double minX;
		final double minY;
		final double minZ;
		final double maxX;
		final double maxY;
		final double maxZ;
		final BoundsNode left;
		final BoundsNode right;
		final int component;

		private BoundsNode(double minX, double minY, double minZ,
				double maxX, double maxY, double maxZ, BoundsNode left, BoundsNode right,
				int component) {
			this.minX = minX;
			this.minY = minY;
			this.minZ = minZ;
			this.maxX = maxX;
			this.maxY = maxY;
			this.maxZ = maxZ;
			this.left = left;
			this.right = right;
			this.component = component;
		}

		static BoundsNode build(Component[] components) {
			if (components.length == 0) {
				return null;
			}
			int[] ids = new int[components.length];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = i;
			}
			return build(components, ids, 0, ids.length);
		}

		/**
		 * Median split along the axis of widest centroid spread. For example, five components
		 * split as 2 on the left and 3 on the right, since (0+5)>>>1 = 2. Every range reaching
		 * here has at least one id.
		 */
		private static BoundsNode build(Component[] components, int[] ids, int from, int to) {
			if (to - from == 1) {
				Component component = components[ids[from]];
				return new BoundsNode(component.minX(), component.minY(), component.minZ(),
						component.maxX(), component.maxY(), component.maxZ(), null, null,
						component.id());
			}
			double minCenterX = Double.POSITIVE_INFINITY;
			double minCenterY = Double.POSITIVE_INFINITY;
			double minCenterZ = Double.POSITIVE_INFINITY;
			double maxCenterX = Double.NEGATIVE_INFINITY;
			double maxCenterY = Double.NEGATIVE_INFINITY;
			double maxCenterZ = Double.NEGATIVE_INFINITY;
			for (int i = from; i < to; i++) {
				Component component = components[ids[i]];
				minCenterX = Math.min(minCenterX, component.centerX());
				minCenterY = Math.min(minCenterY, component.centerY());
				minCenterZ = Math.min(minCenterZ, component.centerZ());
				maxCenterX = Math.max(maxCenterX, component.centerX());
				maxCenterY = Math.max(maxCenterY, component.centerY());
				maxCenterZ = Math.max(maxCenterZ, component.centerZ());
			}
			double spanX = maxCenterX - minCenterX;
			double spanY = maxCenterY - minCenterY;
			double spanZ = maxCenterZ - minCenterZ;
			// On equal spans X is preferred over Y, and Y over Z.
			int axis = spanX >= spanY && spanX >= spanZ ? 0 : spanY >= spanZ ? 1 : 2;
			sort(ids, from, to - 1, axis, components);
			int middle = (from + to) >>> 1;
			BoundsNode left = build(components, ids, from, middle);
			BoundsNode right = build(components, ids, middle, to);
			return new BoundsNode(
					Math.min(left.minX, right.minX), Math.min(left.minY, right.minY),
					Math.min(left.minZ, right.minZ), Math.max(left.maxX, right.maxX),
					Math.max(left.maxY, right.maxY), Math.max(left.maxZ, right.maxZ),
					left, right, -1);
		}

		/**
		 * Squared distance to this node's box, 0 when the point is inside.
		 */
		double distanceSquared(double x, double y, double z) {
			double dx = x < minX ? minX - x : x > maxX ? x - maxX : 0.0;
			double dy = y < minY ? minY - y : y > maxY ? y - maxY : 0.0;
			double dz = z < minZ ? minZ - z : z > maxZ ? z - maxZ : 0.0;
			return dx * dx + dy * dy + dz * dz;
		}
	}

	/**
	 * Hoare-style quicksort over the inclusive range [low, high]. compare never returns 0 for
	 * distinct ids, so the order is total and repeatable.
	 */
	private static void sort(int[] ids, int low, int high, int axis, Component[] components) {
		int left = low;
		int right = high;
		int pivot = ids[(low + high) >>> 1];
		while (left <= right) {
			while (compare(ids[left], pivot, axis, components) < 0) {
				left++;
			}
			while (compare(ids[right], pivot, axis, components) > 0) {
				right--;
			}
			if (left <= right) {
				int swap = ids[left];
				ids[left] = ids[right];
				ids[right] = swap;
				left++;
				right--;
			}
		}
		if (low < right) {
			sort(ids, low, right, axis, components);
		}
		if (left < high) {
			sort(ids, left, high, axis, components);
		}
	}

	/**
	 * Equal coordinates are ordered by component index, so ties cannot make the order depend on
	 * the sort's path.
	 */
	private static int compare(int left, int right, int axis, Component[] components) {
		Component a = components[left];
		Component b = components[right];
		double av = axis == 0 ? a.centerX() : axis == 1 ? a.centerY() : a.centerZ();
		double bv = axis == 0 ? b.centerX() : axis == 1 ? b.centerY() : b.centerZ();
		int compared = Double.compare(av, bv);
		return compared != 0 ? compared : Integer.compare(left, right);
	}

	/**
	 * Best match so far; with no component and infinite distances, the first leaf reached always
	 * replaces it.
	 */
	private static final class Nearest {
		int component = -1;
		double boundsDistance = Double.POSITIVE_INFINITY;
		double centerDistance = Double.POSITIVE_INFINITY;
	}

	/**
	 * Prunes a node only when it is strictly farther than the best, so leaves at equal distance
	 * are still reached for the tie-break. Visiting the nearer child first tightens that bound
	 * sooner.
	 */
	private static void nearest(BoundsNode node, Component[] components,
			double x, double y, double z, Nearest nearest) {
		double nodeDistance = node.distanceSquared(x, y, z);
		if (nodeDistance > nearest.boundsDistance) {
			return;
		}
		if (node.component >= 0) {
			Component component = components[node.component];
			double dx = component.centerX() - x;
			double dy = component.centerY() - y;
			double dz = component.centerZ() - z;
			double centerDistance = dx * dx + dy * dy + dz * dz;
			if (nodeDistance < nearest.boundsDistance
					|| nodeDistance == nearest.boundsDistance
					&& (centerDistance < nearest.centerDistance
					|| centerDistance == nearest.centerDistance && node.component < nearest.component)) {
				nearest.component = node.component;
				nearest.boundsDistance = nodeDistance;
				nearest.centerDistance = centerDistance;
			}
			return;
		}
		double leftDistance = node.left.distanceSquared(x, y, z);
		double rightDistance = node.right.distanceSquared(x, y, z);
		if (leftDistance <= rightDistance) {
			nearest(node.left, components, x, y, z, nearest);
			nearest(node.right, components, x, y, z, nearest);
		} else {
			nearest(node.right, components, x, y, z, nearest);
			nearest(node.left, components, x, y, z, nearest);
		}
	}
}
