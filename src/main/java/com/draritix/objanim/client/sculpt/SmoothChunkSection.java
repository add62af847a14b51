/*
 * Holds one section's smooth-terrain mesh as a flat float array with its vertex count, together
 * with the VertexBuffer built from it and flags saying when a rebuild or an upload is due.
 * setMeshData stores new data, clears the rebuild flag and raises the upload flag.
 * setBufferUploaded lowers the upload flag again, and markDirty asks for another build. A gap
 * counter limits repeated rebuilds caused by neighbour gaps.
 */
package com.draritix.objanim.client.sculpt;

import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.core.SectionPos;

import org.jetbrains.annotations.Nullable;

/**
 * Mesh-Daten und VertexBuffer einer Smooth-Terrain-Section.
 */
public class SmoothChunkSection {

    /** Maximale Anzahl wiederholter Rebuilds wegen Section-Lücken. */
    private static final int MAX_GAP_REBUILDS = 3;

    public final SectionPos sectionPos;

    /**
     * vertexCount is stored exactly as passed, so keeping it consistent with the array's length is
     * up to the caller.
     */
    private volatile float[] vertexData;
    private volatile int vertexCount;

    /**
     * A new section starts out needing a build and counts as empty until its first mesh arrives.
     */
    private volatile boolean needsRebuild = true;
    private volatile boolean isEmpty = true;

    /** Anzahl bisheriger Rebuilds wegen Lücken. */
    private volatile int gapRebuildCount = 0;

    @Nullable
    private VertexBuffer vertexBuffer;
    private volatile boolean bufferNeedsUpload = false;

    public SmoothChunkSection(SectionPos sectionPos) {
        this.sectionPos = sectionPos;
    }

    /**
     * A count of zero still raises the upload flag, so a section that became empty is uploaded as
     * empty as well.
     */
    public void setMeshData(float[] data, int count) {
        this.vertexData = data;
        this.vertexCount = count;
        this.isEmpty = (count == 0);
        this.bufferNeedsUpload = true;
        this.needsRebuild = false;
    }

    public float[] getVertexData() { return vertexData; }

    public int getVertexCount() { return vertexCount; }

    public boolean isEmpty() { return isEmpty; }

    public boolean needsRebuild() { return needsRebuild; }

    public void markDirty() { this.needsRebuild = true; }

    /** Tracking wiederholter Lücken-Rebuilds. */
    public void incrementGapCount() { this.gapRebuildCount++; }

    /**
     * With the limit at 3, counts 0, 1 and 2 allow another retry, and a count of 3 stops retries
     * until resetGapCount is called.
     */
    public boolean shouldRetryForGaps() { return gapRebuildCount < MAX_GAP_REBUILDS; }

    public void resetGapCount() { this.gapRebuildCount = 0; }

    public int getGapRebuildCount() {
        return gapRebuildCount;
    }

    // === VertexBuffer ===

    public boolean needsBufferUpload() { return bufferNeedsUpload; }

    public void setBufferUploaded() { this.bufferNeedsUpload = false; }

    @Nullable
    public VertexBuffer getVertexBuffer() { return vertexBuffer; }

    /**
     * The section owns its buffer: any previous buffer is closed before it is replaced.
     */
    public void setVertexBuffer(VertexBuffer buffer) {
        if (vertexBuffer != null) vertexBuffer.close();
        vertexBuffer = buffer;
    }

    /**
     * Only the buffer and the vertex data are released; vertexCount and the flags keep their last
     * values.
     */
    public void close() {
        if (vertexBuffer != null) {
            vertexBuffer.close();
            vertexBuffer = null;
        }
        vertexData = null;
    }
}
