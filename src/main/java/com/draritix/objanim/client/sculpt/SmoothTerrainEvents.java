/*
 * Hooks Surface Nets meshing into vanilla section compilation: register() installs the gap repair
 * queue and then this handler on the NeoForge event bus, and each AddSectionGeometryEvent for the
 * client's current level is turned into a deferred renderer. The handler scans the section first;
 * if nothing smoothable is nearby, it only schedules retirement of any lifecycle compile ticket.
 * Otherwise it captures boundary, palette, detail and cache state at setup time and hands it to
 * FencedSurfaceNetRenderer. That renderer builds the mesh later, when the compile runs, and also
 * acts as the fence that decides whether its publication is still current.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.client.api.SurfaceTerrainRevisionApi;
import com.draritix.objanim.client.waterfall.SurfaceWaterfallPublications;
import com.draritix.objanim.client.waterfall.WaterfallCompileTicket;
import com.draritix.objanim.common.PerfCounters;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers Surface Nets geometry into Minecraft's normal chunk geometry pass.
 */
public final class SmoothTerrainEvents {

  private static final Logger LOGGER = LoggerFactory.getLogger("SmoothTerrainEvents");

  /**
   * Guards register() so that repeat calls neither install the gap queue twice nor subscribe the
   * single INSTANCE to the bus again.
   */
  private static boolean registered = false;
  private static final SmoothTerrainEvents INSTANCE = new SmoothTerrainEvents();

  private SmoothTerrainEvents() {
  }

  public static void register() {
    if (registered) return;
    // The gap repair queue is registered before the geometry handler, and the flag is set only
    // after both succeed.
    GapRepairQueue.register();
    NeoForge.EVENT_BUS.register(INSTANCE);
    registered = true;
    LOGGER.debug("[SmoothTerrain] Registered AddSectionGeometryEvent handler");
  }

  @SubscribeEvent
  public void onAddSectionGeometry(AddSectionGeometryEvent event) {
    // Events are ignored outside Surface Nets mode and for any level other than the client's
    // current one, such as a level being left.
    if (!SmoothTerrainManager.isSurfaceNetsMode()) return;

    Level level = event.getLevel();
    if (level != Minecraft.getInstance().level) return;

    // When beginLevel returns true, revision and manager state are cleared before any capture
    // below, so this section's tickets and handle start from the emptied state.
    if (SmoothMeshCache.beginLevel(level)) {
      SurfaceTerrainRevisionApi.clearAll();
      SmoothTerrainManager.get().clear();
    }

    BlockPos origin = event.getSectionOrigin();
    SectionPos sectionPos = SectionPos.of(origin);

    long tScan = PerfCounters.start();
    boolean hasSmoothableBlocks =
        SmoothChunkMeshBuilder.sectionOrNeighborMayHaveSmoothableBlocks(level, sectionPos);
    PerfCounters.end("section_scan", tScan);
    // The lifecycle ticket is captured while this vanilla compile is being set up.
    SmoothTerrainManager.PendingRebuild lifecycleCompileTicket =
        SmoothTerrainManager.get().captureLifecycleCompileTicket(sectionPos);
    // The ticket is captured before this early exit so that sections with nothing to mesh still
    // get their lifecycle ticket retired.
    if (!hasSmoothableBlocks) {
      // Nothing to mesh; only retire the lifecycle ticket once the compile runs in this level.
      if (lifecycleCompileTicket != null) {
        event.addRenderer(context -> {
          // The level is checked again at compile time because the client may have switched levels
          // between setup and compile; in that case the ticket is left unretired.
          if (Minecraft.getInstance().level == level) {
            SmoothTerrainManager.get().retireLifecycleCompileTicket(
                sectionPos, lifecycleCompileTicket);
          }
        });
      }
      return; // No smoothable work, so no Surface handle is acquired.
    }

    SurfaceNetBoundaryPolicy.Snapshot boundaryAvailability =
        SmoothChunkMeshBuilder.captureBoundaryAvailability(level, sectionPos);
    boolean paletteProvesBuried =
        SmoothChunkMeshBuilder.capturePaletteProvesBuried(level, sectionPos);
    // The cache handle is acquired only on the smoothable path, keyed by the packed section
    // position.
    SmoothMeshCache.Handle cacheHandle = SmoothMeshCache.acquire(sectionPos.asLong());
    boolean requiresPerSectionDetail =
        SmoothChunkMeshBuilder.captureRequiresPerSectionDetail(level, sectionPos);
    // The fast path is true only when the toggle is enabled, the handle was attached, and the
    // section does not need per-section detail; if any of the three fails, full coverage work is
    // done.
    boolean fineCoverageProvenEmpty =
        SurfacePerformanceToggles.fineCoverageFastPathEnabled()
            && SmoothMeshCache.wasAttached(cacheHandle)
            && !requiresPerSectionDetail;

    // Every value is captured now, on the setup side, together with the current waterfall
    // publication ticket, so the later render uses one consistent snapshot rather than reading the
    // world again.
    event.addRenderer(
        new FencedSurfaceNetRenderer(
            level,
            sectionPos,
            boundaryAvailability,
            paletteProvesBuried,
            requiresPerSectionDetail,
            fineCoverageProvenEmpty,
            cacheHandle,
            SurfaceWaterfallPublications.captureTicket(),
            lifecycleCompileTicket));
  }

  // Emits the Surface Net geometry of one section and acts as its compile fence.
  private static final class FencedSurfaceNetRenderer
      implements AddSectionGeometryEvent.AdditionalSectionRenderer, SurfaceNetSectionCompileFence {
    private final Level level;
    private final SectionPos sectionPos;
    private final SurfaceNetBoundaryPolicy.Snapshot boundaryAvailability;
    private final boolean paletteProvesBuried;
    private final boolean requiresPerSectionDetail;
    private final boolean fineCoverageProvenEmpty;
    private final SmoothMeshCache.Handle cacheHandle;
    private final WaterfallCompileTicket waterfallTicket;
    private final SmoothTerrainManager.PendingRebuild lifecycleCompileTicket;

    private FencedSurfaceNetRenderer(
        Level level,
        SectionPos sectionPos,
        SurfaceNetBoundaryPolicy.Snapshot boundaryAvailability,
        boolean paletteProvesBuried,
        boolean requiresPerSectionDetail,
        boolean fineCoverageProvenEmpty,
        SmoothMeshCache.Handle cacheHandle,
        WaterfallCompileTicket waterfallTicket,
        SmoothTerrainManager.PendingRebuild lifecycleCompileTicket) {
      this.level = level;
      this.sectionPos = sectionPos;
      this.boundaryAvailability = boundaryAvailability;
      this.paletteProvesBuried = paletteProvesBuried;
      this.requiresPerSectionDetail = requiresPerSectionDetail;
      this.fineCoverageProvenEmpty = fineCoverageProvenEmpty;
      this.cacheHandle = cacheHandle;
      this.waterfallTicket = waterfallTicket;
      this.lifecycleCompileTicket = lifecycleCompileTicket;
    }

    @Override
    public void render(AddSectionGeometryEvent.SectionRenderingContext context) {
      // The compile may run after the client left this level; in that case no geometry is emitted
      // and no timing is recorded.
      if (Minecraft.getInstance().level != level) return;
      long tBuild = PerfCounters.start();
      SmoothChunkMeshBuilder.renderIntoContext(
          context,
          sectionPos,
          boundaryAvailability,
          paletteProvesBuried,
          requiresPerSectionDetail,
          fineCoverageProvenEmpty,
          cacheHandle,
          waterfallTicket);
      PerfCounters.end("mesh_build", tBuild);
    }

    @Override
    public boolean isPublicationCurrent() {
      // A publication from a stale level is never current.
      if (Minecraft.getInstance().level != level) return false;
      // A handle that was never attached has no generation to fall behind, so it counts as
      // current; otherwise the cache decides.
      boolean currentSurfaceGeneration =
          !SmoothMeshCache.wasAttached(cacheHandle)
              || SmoothMeshCache.isCurrent(cacheHandle);
      // The lifecycle ticket is retired only when the publication is accepted, so a rejected one
      // leaves the ticket outstanding for a later compile.
      if (currentSurfaceGeneration) {
        SmoothTerrainManager.get()
            .retireLifecycleCompileTicket(sectionPos, lifecycleCompileTicket);
      }
      return currentSurfaceGeneration;
    }

    @Override
    public void requestUrgentReplacement() {
      // Asks the manager for a new urgent compile of this section instead of retrying this
      // renderer.
      SmoothTerrainManager.get().requestUrgentCompileReplacement(level, sectionPos);
    }
  }
}
