/*
 * Turns a loader model's triangle geometry into index tables for the bone animator.
 * capture(OBJModel) checks the triangle count and passes a bounded geometry snapshot to
 * capture(TriangleGeometrySnapshot). That method walks the source vertices once, merging equal
 * coordinate keys into selection vertices. It then walks the triangles to intern part names and
 * (part, source vertex) occurrences. Source vertices keep their own ids even when their
 * coordinates coincide, so the QuickRigMesh built in the constructor follows loader connectivity
 * while selection ids and weight keys follow position.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.client.gui.animator.quickrig.QuickRigMesh;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.bone.VertexWeightKey;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Immutable vertex data read from a loader model. */
public final class BoneAnimatorVertexSnapshot {
  /**
   * Packed xyz of each distinct coordinate key, three floats per selection vertex, in first-seen
   * order.
   */
  private final float[] selectionPositions;
  private final String[] weightKeys;
  private final float[] sourcePositions;
  /**
   * Maps each source vertex to the selection vertex that shares its coordinate key, so several
   * source ids can point at one selection id.
   */
  private final int[] sourceToSelectionVertex;
  private final int[] triangleSourceVertices;
  /**
   * For each triangle corner, stored at triangle * 3 + corner, the occurrence id of that corner's
   * (part, source vertex) pair.
   */
  private final int[] triangleOccurrences;
  /**
   * The three occurrence tables are parallel: index i gives occurrence i's selection vertex,
   * source vertex and part index.
   */
  private final int[] occurrenceSelectionVertices;
  private final int[] occurrenceSourceVertices;
  private final int[] occurrencePartIndices;
  private final String[] parts;
  /**
   * Number of source vertices whose coordinate key had already been seen; for example, six source
   * vertices with two at the origin give five selection vertices and one alias.
   */
  private final int aliasedSourceVertexCount;
  private final QuickRigMesh quickRigMesh;

  private BoneAnimatorVertexSnapshot(float[] selectionPositions, String[] weightKeys,
      float[] sourcePositions, int[] sourceToSelectionVertex,
      int[] triangleSourceVertices, int[] triangleOccurrences,
      int[] occurrenceSelectionVertices, int[] occurrenceSourceVertices,
      int[] occurrencePartIndices, String[] parts,
      int aliasedSourceVertexCount) {
    this.selectionPositions = selectionPositions; this.weightKeys = weightKeys;
    this.sourcePositions = sourcePositions;
    this.sourceToSelectionVertex = sourceToSelectionVertex;
    this.triangleSourceVertices = triangleSourceVertices;
    this.triangleOccurrences = triangleOccurrences;
    this.occurrenceSelectionVertices = occurrenceSelectionVertices;
    this.occurrenceSourceVertices = occurrenceSourceVertices;
    this.occurrencePartIndices = occurrencePartIndices; this.parts = parts;
    this.aliasedSourceVertexCount = aliasedSourceVertexCount;
    // The mesh is built from source ids rather than selection ids, so two disconnected corners at
    // the same position stay apart in the rig mesh.
    this.quickRigMesh = QuickRigMesh.of(sourcePositions, triangleSourceVertices);
  }

  /** Rejects oversized models before extracting their triangle geometry. */
  public static BoneAnimatorVertexSnapshot capture(OBJModel model) {
    if (model == null) throw new IllegalArgumentException("model is missing");
    // The count is checked on the model before extraction, so an oversized model is rejected
    // without building a geometry snapshot.
    if (model.getTriangleCount() > 200000) {
      throw new IllegalArgumentException("triangle limit exceeded: "
          + model.getTriangleCount());
    }
    // The two arguments cap triangles and source vertices at the same values the snapshot overload
    // enforces.
    return capture(model.captureTriangleGeometry(200000, 100000));
  }

  /** Builds stable selection and persistent source identities from an immutable snapshot. */
  public static BoneAnimatorVertexSnapshot capture(
      OBJModel.TriangleGeometrySnapshot source) {
    // A null snapshot and a snapshot with zero triangles both fail with the same message, since
    // neither gives anything to select or rig.
    if (source == null || source.triangleCount() == 0) {
      throw new IllegalArgumentException("model has no triangle geometry");
    }
    // The limits are repeated here because this overload also accepts snapshots that did not come
    // from the bounded capture above.
    if (source.triangleCount() > 200000) {
      throw new IllegalArgumentException("triangle limit exceeded: "
          + source.triangleCount());
    }
    if (source.sourceVertexCount() > 100000) {
      throw new IllegalArgumentException("source vertex limit exceeded: "
          + source.sourceVertexCount());
    }

    Map<String, Integer> selections = new LinkedHashMap<>();
    Map<String, Integer> partIds = new LinkedHashMap<>();
    Map<OccurrenceKey, Integer> occurrenceIds = new LinkedHashMap<>();
    // Sized for the worst case, where every source vertex has a distinct key; FloatBuilder raises
    // a tiny capacity to 3.
    FloatBuilder positions = new FloatBuilder(source.sourceVertexCount() * 3);
    StringBuilderList keys = new StringBuilderList();
    IntBuilder occurrenceSelections = new IntBuilder();
    IntBuilder occurrenceSources = new IntBuilder();
    IntBuilder occurrenceParts = new IntBuilder();
    StringBuilderList parts = new StringBuilderList();
    int[] sourceToSelection = new int[source.sourceVertexCount()];
    int aliases = 0;
    float[] sourcePositions = new float[source.sourceVertexCount() * 3];

    // First pass: each source vertex keeps its raw position, and its coordinate key either opens a
    // new selection vertex or counts as an alias of an earlier one.
    for (int sourceVertex = 0; sourceVertex < source.sourceVertexCount();
        sourceVertex++) {
      float x = source.sourceX(sourceVertex);
      float y = source.sourceY(sourceVertex);
      float z = source.sourceZ(sourceVertex);
      sourcePositions[sourceVertex * 3] = x;
      sourcePositions[sourceVertex * 3 + 1] = y;
      sourcePositions[sourceVertex * 3 + 2] = z;
      String key = weightKey(x, y, z);
      Integer selection = selections.get(key);
      if (selection == null) {
        // The next id equals the current map size, which keeps selection ids dense and in
        // first-seen order.
        selection = selections.size();
        selections.put(key, selection);
        positions.add(x); positions.add(y); positions.add(z);
        keys.add(key);
      } else {
        aliases++;
      }
      sourceToSelection[sourceVertex] = selection;
    }

    int[] triangleSources = new int[source.triangleCount() * 3];
    int[] triangleOccurrenceIds = new int[triangleSources.length];
    // Second pass: part names and (part, source vertex) pairs are interned the same way, so a
    // vertex shared by triangles of two parts yields two occurrences, while repeats within one
    // part reuse the first.
    for (int triangle = 0; triangle < source.triangleCount(); triangle++) {
      String part = source.part(triangle);
      Integer partId = partIds.get(part);
      if (partId == null) {
        partId = partIds.size();
        partIds.put(part, partId);
        parts.add(part);
      }
      for (int corner = 0; corner < 3; corner++) {
        // A source id at or above sourceVertexCount fails with an array index exception on the
        // sourceToSelection lookup.
        int sourceVertex = source.sourceVertex(triangle, corner);
        int selection = sourceToSelection[sourceVertex];
        OccurrenceKey occurrenceKey = new OccurrenceKey(partId, sourceVertex);
        Integer occurrence = occurrenceIds.get(occurrenceKey);
        if (occurrence == null) {
          occurrence = occurrenceIds.size();
          occurrenceIds.put(occurrenceKey, occurrence);
          occurrenceSelections.add(selection);
          occurrenceSources.add(sourceVertex);
          occurrenceParts.add(partId);
        }
        int output = triangle * 3 + corner;
        triangleSources[output] = sourceVertex;
        triangleOccurrenceIds[output] = occurrence;
      }
    }
    return new BoneAnimatorVertexSnapshot(positions.toArray(), keys.toArray(),
        sourcePositions, sourceToSelection, triangleSources,
        triangleOccurrenceIds, occurrenceSelections.toArray(),
        occurrenceSources.toArray(), occurrenceParts.toArray(),
        parts.toArray(), aliases);
  }

  /**
   * vertexCount counts selection vertices (distinct keys) and sourceVertexCount counts loader
   * vertices; their difference equals aliasedSourceVertexCount, because each source vertex either
   * opens a selection vertex or counts as an alias.
   */
  public int vertexCount() { return weightKeys.length; }
  public int sourceVertexCount() { return sourceToSelectionVertex.length; }
  public int occurrenceCount() { return occurrenceSelectionVertices.length; }
  public int triangleCount() { return triangleSourceVertices.length / 3; }
  public int partCount() { return parts.length; }
  public int aliasedSourceVertexCount() { return aliasedSourceVertexCount; }
  public float x(int vertex) { return coordinate(vertex, 0); }
  public float y(int vertex) { return coordinate(vertex, 1); }
  public float z(int vertex) { return coordinate(vertex, 2); }
  public String weightKey(int vertex) { checkVertex(vertex); return weightKeys[vertex]; }
  public float sourceX(int vertex) { return sourceCoordinate(vertex, 0); }
  public float sourceY(int vertex) { return sourceCoordinate(vertex, 1); }
  public float sourceZ(int vertex) { return sourceCoordinate(vertex, 2); }
  public int selectionVertexForSource(int sourceVertex) {
    checkSourceVertex(sourceVertex);
    return sourceToSelectionVertex[sourceVertex];
  }
  public int occurrenceVertex(int occurrence) {
    checkOccurrence(occurrence);
    return occurrenceSelectionVertices[occurrence];
  }
  public int occurrenceSourceVertex(int occurrence) {
    checkOccurrence(occurrence);
    return occurrenceSourceVertices[occurrence];
  }
  public int occurrencePartIndex(int occurrence) {
    checkOccurrence(occurrence);
    return occurrencePartIndices[occurrence];
  }
  public String occurrencePart(int occurrence) {
    return part(occurrencePartIndex(occurrence));
  }
  public String part(int partIndex) {
    if (partIndex < 0 || partIndex >= parts.length) {
      throw new IndexOutOfBoundsException("part " + partIndex);
    }
    return parts[partIndex];
  }
  /**
   * The triangle accessors share triangleOffset, which rejects triangles past triangleCount and
   * corners outside 0..2 before indexing.
   */
  public int triangleSourceVertex(int triangle, int corner) {
    return triangleSourceVertices[triangleOffset(triangle, corner)];
  }
  public int triangleOccurrence(int triangle, int corner) {
    return triangleOccurrences[triangleOffset(triangle, corner)];
  }
  public QuickRigMesh quickRigMesh() { return quickRigMesh; }

  private float coordinate(int vertex, int axis) {
    checkVertex(vertex); return selectionPositions[vertex * 3 + axis];
  }
  private float sourceCoordinate(int vertex, int axis) {
    checkSourceVertex(vertex); return sourcePositions[vertex * 3 + axis];
  }
  private int triangleOffset(int triangle, int corner) {
    if (triangle < 0 || triangle >= triangleCount()) {
      throw new IndexOutOfBoundsException("triangle " + triangle);
    }
    if (corner < 0 || corner > 2) {
      throw new IndexOutOfBoundsException("corner " + corner);
    }
    return triangle * 3 + corner;
  }
  private void checkVertex(int vertex) {
    if (vertex < 0 || vertex >= vertexCount()) {
      throw new IndexOutOfBoundsException("vertex " + vertex);
    }
  }
  private void checkOccurrence(int occurrence) {
    if (occurrence < 0 || occurrence >= occurrenceCount()) {
      throw new IndexOutOfBoundsException("occurrence " + occurrence);
    }
  }
  private void checkSourceVertex(int sourceVertex) {
    if (sourceVertex < 0 || sourceVertex >= sourceVertexCount()) {
      throw new IndexOutOfBoundsException("source vertex " + sourceVertex);
    }
  }
  /**
   * Static, so callers can compute the key for any coordinates and match it against
   * weightKey(vertex).
   */
  public static String weightKey(float x, float y, float z) {
    return VertexWeightKey.of(x, y, z);
  }

  /**
   * Record equality makes the same source vertex in different parts two distinct map keys.
   */
  private record OccurrenceKey(int part, int sourceVertex) { }

  /**
   * Each growth adds half the current size, falling back to one slot; from a capacity of 3 the
   * array grows to 4, then 6, then 9.
   */
  private static final class FloatBuilder {
    private float[] values; private int size;
    private FloatBuilder(int capacity) { values = new float[Math.max(3, capacity)]; }
    private void add(float value) {
      if (size == values.length) {
        values = Arrays.copyOf(values, Math.max(size + 1, size + (size >> 1)));
      }
      values[size++] = value;
    }
    private float[] toArray() { return Arrays.copyOf(values, size); }
  }

  private static final class IntBuilder {
    /**
     * Starts at 256 slots and grows by half, for example from 256 to 384; toArray trims the result
     * to the filled length.
     */
    private int[] values = new int[256]; private int size;
    private void add(int value) {
      if (size == values.length) values = Arrays.copyOf(values, size + (size >> 1));
      values[size++] = value;
    }
    private int[] toArray() { return Arrays.copyOf(values, size); }
  }

  private static final class StringBuilderList {
    private String[] values = new String[256]; private int size;
    private void add(String value) {
      if (size == values.length) values = Arrays.copyOf(values, size + (size >> 1));
      // A null string, such as a missing part name, is stored as an empty string, while the part
      // map still keys on null.
      values[size++] = value == null ? "" : value;
    }
    private String[] toArray() { return Arrays.copyOf(values, size); }
  }
}
