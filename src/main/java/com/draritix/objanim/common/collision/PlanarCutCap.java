/*
 * Turns the edges that polygon faces leave lying on one cut plane into flat cap triangles. A
 * Collector is built for a plane and fed each face through collect, which toggles every on-plane
 * face edge in a shared boundary set so that edges met an even number of times drop out.
 * appendTriangles then links the remaining edges into closed loops, maps each loop to 2D in-plane
 * coordinates, cleans and checks it, and ear-clips it, sending the triangles to a caller-supplied
 * sink. Loops that are open, branched, self-touching or fail to clip give no triangles.
 */
package com.draritix.objanim.common.collision;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds planar cap triangles from polygon edges that lie on a cut plane.
 *
 * Boundary coordinates are welded by quantization only for loop construction,
 * then emitted as ordinary generated triangles.
 */
final class PlanarCutCap {
    /**
     * Welding scale: coordinates are rounded to multiples of 1e-5, so 0.123456 becomes the integer
     * 12346 and points in the same rounding cell become one Point.
     */
    private static final double POINT_QUANTIZATION = 100_000.0d;
    /**
     * Largest distance from the plane at which a vertex counts as lying on it; because the
     * constructor normalizes both the normal and the offset, this is a true world-space distance.
     */
    private static final double PLANE_EPSILON = 0.00002d;
    /**
     * Tolerance on doubled triangle areas from cross in in-plane coordinates; onSegment also
     * reuses it as a coordinate slack.
     */
    private static final double AREA_EPSILON = 0.00000000001d;

    @FunctionalInterface
    interface TriangleSink {
        /**
         * Receives one cap triangle as world-space corners a, b, c, wound counterclockwise when
         * seen from the side the cut normal points to.
         */
        void add(
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz
        );
    }

    private PlanarCutCap() {
    }

    /**
     * All fields but boundary are fixed in the constructor; collect changes boundary and
     * appendTriangles only reads it, so calling appendTriangles twice emits the same caps twice.
     */
    static final class Collector {
        private final double nx;
        private final double ny;
        private final double nz;
        /**
         * Offset divided by the normal's length, so a point p lies on the plane when n·p equals
         * this value.
         */
        private final double planeDot;
        /**
         * u and v are unit axes spanning the plane, with u × v equal to the unit normal; they give
         * the 2D coordinates for every area and intersection test.
         */
        private final double ux;
        private final double uy;
        private final double uz;
        private final double vx;
        private final double vy;
        private final double vz;
        private final Set<Edge> boundary = new HashSet<>();

        Collector(double normalX, double normalY, double normalZ, double planeDot) {
            double magnitude = Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
            // A NaN magnitude fails isFinite, so it is rejected here even though it would pass the
            // <= test.
            if (magnitude <= 1.0e-12d || !Double.isFinite(magnitude) || !Double.isFinite(planeDot)) {
                throw new IllegalArgumentException("Finite non-zero cut plane required");
            }
            this.nx = normalX / magnitude;
            this.ny = normalY / magnitude;
            this.nz = normalZ / magnitude;
            // Dividing the offset by the same magnitude keeps the plane: normal (0,0,2) with
            // offset 4 becomes (0,0,1) with offset 2, the plane z = 2.
            this.planeDot = planeDot / magnitude;

            // Reference axis along the smallest normal component.
            double rx;
            double ry;
            double rz;
            double ax = Math.abs(this.nx);
            double ay = Math.abs(this.ny);
            double az = Math.abs(this.nz);
            if (ax <= ay && ax <= az) {
                rx = 1.0d;
                ry = 0.0d;
                rz = 0.0d;
            } else if (ay <= az) {
                rx = 0.0d;
                ry = 1.0d;
                rz = 0.0d;
            } else {
                rx = 0.0d;
                ry = 0.0d;
                rz = 1.0d;
            }
            // u = r × n; for a unit normal the smallest component is at most 1/√3, so |r × n| is
            // at least √(2/3) and the division below never nears zero.
            double rawUx = ry * nz - rz * ny;
            double rawUy = rz * nx - rx * nz;
            double rawUz = rx * ny - ry * nx;
            double uLength = Math.sqrt(rawUx * rawUx + rawUy * rawUy + rawUz * rawUz);
            this.ux = rawUx / uLength;
            this.uy = rawUy / uLength;
            this.uz = rawUz / uLength;
            // v = n × u is already unit length since n and u are perpendicular unit vectors, and
            // this order makes u × v point along n, which fixes which winding has positive area.
            this.vx = this.ny * this.uz - this.nz * this.uy;
            this.vy = this.nz * this.ux - this.nx * this.uz;
            this.vz = this.nx * this.uy - this.ny * this.ux;
        }

        /**
         * Visits every edge of the face, including the closing edge from the last vertex back to
         * the first; vertexCount must not exceed the array length and each vertex needs at least
         * three elements.
         */
        void collect(float[][] faceVertices, int vertexCount) {
            if (faceVertices == null || vertexCount < 2) {
                return;
            }
            float[] previous = faceVertices[vertexCount - 1];
            boolean previousOnPlane = this.onPlane(previous);
            for (int index = 0; index < vertexCount; index++) {
                float[] current = faceVertices[index];
                boolean currentOnPlane = this.onPlane(current);
                if (previousOnPlane && currentOnPlane) {
                    Point a = Point.of(previous[0], previous[1], previous[2]);
                    Point b = Point.of(current[0], current[1], current[2]);
                    // On-plane vertices that round to the same Point would give a zero-length
                    // edge, so it is skipped.
                    if (!a.equals(b)) {
                        // Edge sorts its endpoints, so faces that run along a shared side in
                        // opposite directions produce equal keys.
                        Edge edge = new Edge(a, b);
                        // An edge collected twice is shared by two faces and cancels out.
                        if (!this.boundary.add(edge)) {
                            // Toggling works by parity: a third occurrence of the same edge adds
                            // it back.
                            this.boundary.remove(edge);
                        }
                    }
                }
                previous = current;
                previousOnPlane = currentOnPlane;
            }
        }

        /**
         * Triangulates each closed boundary loop and returns the number of
         * triangles emitted to the sink.
         */
        int appendTriangles(TriangleSink sink) {
            if (sink == null || this.boundary.size() < 3) {
                return 0;
            }
            // Undirected adjacency from the remaining edges; each point of a clean loop ends with
            // exactly two neighbors.
            Map<Point, LinkedHashSet<Point>> neighbors = new HashMap<>();
            for (Edge edge : this.boundary) {
                neighbors.computeIfAbsent(edge.a, ignored -> new LinkedHashSet<>()).add(edge.b);
                neighbors.computeIfAbsent(edge.b, ignored -> new LinkedHashSet<>()).add(edge.a);
            }
            HashSet<Point> unvisited = new HashSet<>(neighbors.keySet());
            int emitted = 0;
            while (!unvisited.isEmpty()) {
                // Seeding each component from its smallest point by ORDER makes the order of
                // components independent of HashSet iteration.
                Point seed = unvisited.stream()
                    .min(Point.ORDER)
                    .orElseThrow();
                ArrayList<Point> component = new ArrayList<>();
                ArrayDeque<Point> queue = new ArrayDeque<>();
                queue.add(seed);
                unvisited.remove(seed);
                // Turns false during the breadth-first flood if any point has other than two
                // neighbors, such as the end of an open chain with one or a figure-eight crossing
                // with four.
                boolean closed = true;
                while (!queue.isEmpty()) {
                    Point point = queue.removeFirst();
                    component.add(point);
                    Set<Point> pointNeighbors = neighbors.get(point);
                    if (pointNeighbors == null || pointNeighbors.size() != 2) {
                        closed = false;
                    }
                    if (pointNeighbors == null) {
                        continue;
                    }
                    for (Point next : pointNeighbors) {
                        if (unvisited.remove(next)) {
                            queue.addLast(next);
                        }
                    }
                }
                // Open or branched components are still removed from unvisited but give no
                // triangles and add nothing to the returned count.
                if (!closed || component.size() < 3) {
                    continue;
                }
                List<Vertex> loop = this.orderedLoop(component, neighbors);
                // sanitize can shrink the loop below three vertices, and an empty result from
                // orderedLoop also ends up in the size check below.
                loop = sanitize(loop);
                if (loop.size() < 3 || !isSimple(loop)) {
                    continue;
                }
                emitted += triangulate(loop, sink);
            }
            return emitted;
        }

        int boundaryEdgeCount() {
            return this.boundary.size();
        }

        private boolean onPlane(float[] vertex) {
            return Math.abs(this.nx * vertex[0] + this.ny * vertex[1] + this.nz * vertex[2] - this.planeDot)
                <= PLANE_EPSILON;
        }

        /**
         * Orders a closed component as a cycle starting at its smallest point and heading first to
         * that point's smaller neighbor, so the same loop always comes out in the same order and
         * direction. It returns an empty list if the walk revisits a point other than start, meets
         * a point without exactly two neighbors, or closes without covering the whole component.
         */
        private List<Vertex> orderedLoop(List<Point> component, Map<Point, LinkedHashSet<Point>> neighbors) {
            Point start = component.stream()
                .min(Point.ORDER)
                .orElseThrow();
            ArrayList<Point> starts = new ArrayList<>(neighbors.get(start));
            starts.sort(Point.ORDER);

            Point current = start;
            Point next = starts.getFirst();
            ArrayList<Vertex> loop = new ArrayList<>(component.size());
            HashSet<Point> visited = new HashSet<>();
            while (visited.add(current)) {
                loop.add(this.vertex(current));
                Point before = current;
                current = next;
                if (current.equals(start)) {
                    break;
                }
                Set<Point> currentNeighbors = neighbors.get(current);
                if (currentNeighbors == null || currentNeighbors.size() != 2) {
                    return List.of();
                }
                next = null;
                for (Point candidate : currentNeighbors) {
                    // before is always one of current's two distinct neighbors, so exactly one
                    // candidate passes this test.
                    if (!candidate.equals(before) && (next == null || Point.ORDER.compare(candidate, next) < 0)) {
                        next = candidate;
                    }
                }
                if (next == null) {
                    return List.of();
                }
            }
            return current.equals(start) && loop.size() == component.size() ? loop : List.of();
        }

        /**
         * Undoes quantization and keeps the Point so later steps compare vertices by welded
         * identity.
         */
        private Vertex vertex(Point quantized) {
            double x = quantized.qx / POINT_QUANTIZATION;
            double y = quantized.qy / POINT_QUANTIZATION;
            double z = quantized.qz / POINT_QUANTIZATION;
            // Project canonical boundary coordinates onto the exact normalized
            // cutter plane.
            double signedDistance = this.planeDot - (this.nx * x + this.ny * y + this.nz * z);
            x += this.nx * signedDistance;
            y += this.ny * signedDistance;
            z += this.nz * signedDistance;
            return new Vertex(
                quantized,
                x,
                y,
                z,
                x * this.ux + y * this.uy + z * this.uz,
                x * this.vx + y * this.vy + z * this.vz
            );
        }

        /**
         * Drops repeated consecutive points, including a last point equal to the first, then
         * removes the first vertex whose turn is within AREA_EPSILON, such as the middle of
         * (0,0),(1,0),(2,0) or the tip of a spike that doubles back. Each removal restarts the
         * scan because it changes its neighbors' turns; the loop stops when a pass removes nothing
         * or fewer than three vertices remain.
         */
        private static List<Vertex> sanitize(List<Vertex> loop) {
            if (loop == null || loop.size() < 3) {
                return List.of();
            }
            ArrayList<Vertex> vertices = new ArrayList<>(loop.size());
            for (Vertex vertex : loop) {
                if (!vertices.isEmpty() && vertices.getLast().point.equals(vertex.point)) {
                    continue;
                }
                vertices.add(vertex);
            }
            if (vertices.size() > 1 && vertices.getFirst().point.equals(vertices.getLast().point)) {
                vertices.removeLast();
            }
            boolean changed;
            do {
                changed = false;
                for (int index = 0; vertices.size() >= 3 && index < vertices.size(); index++) {
                    Vertex previous = vertices.get((index + vertices.size() - 1) % vertices.size());
                    Vertex current = vertices.get(index);
                    Vertex next = vertices.get((index + 1) % vertices.size());
                    if (Math.abs(cross(previous, current, next)) <= AREA_EPSILON) {
                        vertices.remove(index);
                        changed = true;
                        break;
                    }
                }
            } while (changed);
            return vertices;
        }

        /**
         * Checks every pair of edges that share no endpoint, including skipping the pair that
         * wraps from the last edge to the first; a triangle has no such pair and always passes.
         */
        private static boolean isSimple(List<Vertex> vertices) {
            int count = vertices.size();
            for (int firstEdge = 0; firstEdge < count; firstEdge++) {
                Vertex firstStart = vertices.get(firstEdge);
                Vertex firstEnd = vertices.get((firstEdge + 1) % count);
                for (int secondEdge = firstEdge + 1; secondEdge < count; secondEdge++) {
                    if (secondEdge == firstEdge
                        || secondEdge == (firstEdge + 1) % count
                        || firstEdge == (secondEdge + 1) % count) {
                        continue;
                    }
                    Vertex secondStart = vertices.get(secondEdge);
                    Vertex secondEnd = vertices.get((secondEdge + 1) % count);
                    if (segmentsIntersect(firstStart, firstEnd, secondStart, secondEnd)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * First tests a proper crossing, with each segment's ends strictly on opposite sides of
         * the other's line; the fallback catches collinear and touching cases, so a loop that only
         * touches itself also counts as not simple.
         */
        private static boolean segmentsIntersect(Vertex a, Vertex b, Vertex c, Vertex d) {
            double abC = cross(a, b, c);
            double abD = cross(a, b, d);
            double cdA = cross(c, d, a);
            double cdB = cross(c, d, b);
            if (((abC > AREA_EPSILON && abD < -AREA_EPSILON) || (abC < -AREA_EPSILON && abD > AREA_EPSILON))
                && ((cdA > AREA_EPSILON && cdB < -AREA_EPSILON) || (cdA < -AREA_EPSILON && cdB > AREA_EPSILON))) {
                return true;
            }
            return Math.abs(abC) <= AREA_EPSILON && onSegment(a, b, c)
                || Math.abs(abD) <= AREA_EPSILON && onSegment(a, b, d)
                || Math.abs(cdA) <= AREA_EPSILON && onSegment(c, d, a)
                || Math.abs(cdB) <= AREA_EPSILON && onSegment(c, d, b);
        }

        /**
         * Only a bounding-box test, which is enough because each caller first confirms the point
         * is collinear with a and b.
         */
        private static boolean onSegment(Vertex a, Vertex b, Vertex point) {
            return point.u >= Math.min(a.u, b.u) - AREA_EPSILON
                && point.u <= Math.max(a.u, b.u) + AREA_EPSILON
                && point.v >= Math.min(a.v, b.v) - AREA_EPSILON
                && point.v <= Math.max(a.v, b.v) + AREA_EPSILON;
        }

        /**
         * Ear-clips the loop after making it counterclockwise, buffering triangles and sending
         * them to the sink only once the whole polygon split into exactly n - 2 of them; any
         * failure returns 0 and emits nothing. A square of four vertices gives two triangles.
         */
        private static int triangulate(List<Vertex> loop, TriangleSink sink) {
            double signedArea = signedArea(loop);
            if (Math.abs(signedArea) <= AREA_EPSILON) {
                return 0;
            }
            ArrayList<Vertex> polygon = new ArrayList<>(loop);
            if (signedArea < 0.0d) {
                Collections.reverse(polygon);
            }
            ArrayList<Triangle> triangles = new ArrayList<>(polygon.size() - 2);
            // Each pass either clips one vertex or returns, so n - 3 passes suffice; the n² guard
            // is a loose upper bound, and leftover vertices are rejected below.
            int guard = polygon.size() * polygon.size();
            while (polygon.size() > 3 && guard-- > 0) {
                boolean clipped = false;
                for (int index = 0; index < polygon.size(); index++) {
                    Vertex previous = polygon.get((index + polygon.size() - 1) % polygon.size());
                    Vertex current = polygon.get(index);
                    Vertex next = polygon.get((index + 1) % polygon.size());
                    // A corner can be an ear only if it turns left, that is, if it is convex in
                    // the counterclockwise polygon.
                    if (cross(previous, current, next) <= AREA_EPSILON) {
                        continue;
                    }
                    boolean containsPoint = false;
                    for (Vertex candidate : polygon) {
                        // The ear's own corners are excluded by reference; insideTriangle counts
                        // points on the edges as inside, so a vertex touching the ear also blocks
                        // it.
                        if (candidate != previous
                            && candidate != current
                            && candidate != next
                            && insideTriangle(candidate, previous, current, next)) {
                            containsPoint = true;
                            break;
                        }
                    }
                    if (containsPoint) {
                        continue;
                    }
                    triangles.add(new Triangle(previous, current, next));
                    polygon.remove(index);
                    clipped = true;
                    break;
                }
                if (!clipped) {
                    return 0;
                }
            }
            if (polygon.size() != 3 || cross(polygon.get(0), polygon.get(1), polygon.get(2)) <= AREA_EPSILON) {
                return 0;
            }
            triangles.add(new Triangle(polygon.get(0), polygon.get(1), polygon.get(2)));
            // A simple n-gon must split into exactly n - 2 triangles, so any other count rejects
            // the whole loop.
            if (triangles.size() != loop.size() - 2) {
                return 0;
            }
            for (Triangle triangle : triangles) {
                Vertex a = triangle.a;
                Vertex b = triangle.b;
                Vertex c = triangle.c;
                sink.add(
                    (float) a.x, (float) a.y, (float) a.z,
                    (float) b.x, (float) b.y, (float) b.z,
                    (float) c.x, (float) c.y, (float) c.z
                );
            }
            return triangles.size();
        }

        /**
         * True when the point lies left of or on each edge of counterclockwise triangle a, b, c,
         * within AREA_EPSILON.
         */
        private static boolean insideTriangle(Vertex point, Vertex a, Vertex b, Vertex c) {
            return cross(a, b, point) >= -AREA_EPSILON
                && cross(b, c, point) >= -AREA_EPSILON
                && cross(c, a, point) >= -AREA_EPSILON;
        }

        /**
         * Shoelace formula over (u,v), positive for counterclockwise loops: for the unit square
         * (0,0),(1,0),(1,1),(0,1) the terms sum to 2, giving area 1.
         */
        private static double signedArea(List<Vertex> loop) {
            double area = 0.0d;
            for (int index = 0; index < loop.size(); index++) {
                Vertex current = loop.get(index);
                Vertex next = loop.get((index + 1) % loop.size());
                area += current.u * next.v - next.u * current.v;
            }
            return area * 0.5d;
        }

        /**
         * Twice the signed area of a, b, c in the plane, positive when c lies left of the
         * direction a→b; for a(0,0), b(1,0), c(0,1) it is 1.
         */
        private static double cross(Vertex a, Vertex b, Vertex c) {
            return (b.u - a.u) * (c.v - a.v) - (b.v - a.v) * (c.u - a.u);
        }
    }

    /**
     * Record equality and hashing make two points in the same rounding cell the same map and set
     * key.
     */
    private record Point(long qx, long qy, long qz) {
        /**
         * Lexicographic by x, then y, then z; it drives every start and direction choice and
         * Edge's endpoint order.
         */
        private static final Comparator<Point> ORDER = Comparator.comparingLong(Point::qx)
            .thenComparingLong(Point::qy)
            .thenComparingLong(Point::qz);

        static Point of(float x, float y, float z) {
            return new Point(
                Math.round(x * POINT_QUANTIZATION),
                Math.round(y * POINT_QUANTIZATION),
                Math.round(z * POINT_QUANTIZATION)
            );
        }
    }

    private record Edge(Point a, Point b) {
        /**
         * Stores the smaller endpoint first so an edge equals its reverse.
         */
        private Edge {
            if (Point.ORDER.compare(a, b) > 0) {
                Point swap = a;
                a = b;
                b = swap;
            }
        }
    }

    /**
     * Welded Point together with the position projected onto the plane and its in-plane
     * coordinates u, v.
     */
    private record Vertex(Point point, double x, double y, double z, double u, double v) {
    }

    private record Triangle(Vertex a, Vertex b, Vertex c) {
    }
}
