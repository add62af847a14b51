/*
 * Holds pending Surface Net rebuild requests in six concurrent FIFO lanes and hands out the next
 * ready one by fixed priority. A request's lane is derived from its urgent flag, near priority and
 * kind, both when it is queued and again when it is polled. Requests are checked against the
 * caller's live map, so an entry whose key now maps to another request, or whose lane changed, is
 * dropped lazily at poll time rather than searched for when it changes. The caller owns the live
 * map; clear() empties only the queues.
 */
package com.draritix.objanim.client.sculpt;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Priority lanes for client-only Surface Net section work.
 *
 * <p>Lanes are polled in a fixed order: urgent mutation, near mutation, near maintenance,
 * mutation, gap, lifecycle.
 */
final class SmoothTerrainRebuildScheduler {
  /**
   * Caps how many stale heads one lane may discard in a single poll, so one call stays bounded
   * even if a lane is full of stale entries.
   */
  private static final int MAX_STALE_POLLS_PER_LANE = 256;

  private enum Lane {
    URGENT_MUTATION,
    NEAR_MUTATION,
    MUTATION,
    NEAR_MAINTENANCE,
    GAP,
    LIFECYCLE
  }

  private final ConcurrentLinkedQueue<SmoothTerrainManager.PendingRebuild> urgentMutation =
      new ConcurrentLinkedQueue<>();
  private final ConcurrentLinkedQueue<SmoothTerrainManager.PendingRebuild> nearMutation =
      new ConcurrentLinkedQueue<>();
  private final ConcurrentLinkedQueue<SmoothTerrainManager.PendingRebuild> mutation =
      new ConcurrentLinkedQueue<>();
  private final ConcurrentLinkedQueue<SmoothTerrainManager.PendingRebuild> nearMaintenance =
      new ConcurrentLinkedQueue<>();
  private final ConcurrentLinkedQueue<SmoothTerrainManager.PendingRebuild> gap =
      new ConcurrentLinkedQueue<>();
  private final ConcurrentLinkedQueue<SmoothTerrainManager.PendingRebuild> lifecycle =
      new ConcurrentLinkedQueue<>();

  /**
   * Appends to the tail of the request's current lane. An older copy in another lane is not
   * removed here; pollReady discards it later.
   */
  void enqueue(SmoothTerrainManager.PendingRebuild request) {
    queueFor(laneFor(request)).offer(request);
  }

  /** Re-enqueue a request onto its current lane when promoting it to near priority succeeds. */
  void promoteNear(SmoothTerrainManager.PendingRebuild request) {
    // When promotion moves the request to a different lane, the copy left in the old lane fails
    // the lane check in pollReady and is dropped there.
    if (request.promoteNear()) enqueue(request);
  }

  /**
   * A lane whose head is not ready returns null, and the next lane is tried. For example, if the
   * urgent head was already attempted this tick, a ready near mutation is returned instead.
   */
  SmoothTerrainManager.PendingRebuild pollNext(
      ConcurrentHashMap<Long, SmoothTerrainManager.PendingRebuild> live,
      long now,
      int debounceTicks) {
    SmoothTerrainManager.PendingRebuild request = pollReady(
        urgentMutation, Lane.URGENT_MUTATION, live, now, debounceTicks);
    if (request != null) return request;
    request = pollReady(nearMutation, Lane.NEAR_MUTATION, live, now, debounceTicks);
    if (request != null) return request;
    request = pollReady(nearMaintenance, Lane.NEAR_MAINTENANCE, live, now, debounceTicks);
    if (request != null) return request;
    request = pollReady(mutation, Lane.MUTATION, live, now, debounceTicks);
    if (request != null) return request;
    request = pollReady(gap, Lane.GAP, live, now, debounceTicks);
    if (request != null) return request;
    return pollReady(lifecycle, Lane.LIFECYCLE, live, now, debounceTicks);
  }

  void requeue(SmoothTerrainManager.PendingRebuild request) {
    queueFor(laneFor(request)).offer(request);
  }

  /**
   * The live map is left as it is, so requests still in it are no longer reachable through any
   * lane until they are enqueued again.
   */
  void clear() {
    urgentMutation.clear();
    nearMutation.clear();
    mutation.clear();
    nearMaintenance.clear();
    gap.clear();
    lifecycle.clear();
  }

  // Drops stale heads (no longer live or moved to another lane), up to a bounded number per call;
  // returns null when the head is not yet ready.
  private static SmoothTerrainManager.PendingRebuild pollReady(
      ConcurrentLinkedQueue<SmoothTerrainManager.PendingRebuild> queue,
      Lane lane,
      ConcurrentHashMap<Long, SmoothTerrainManager.PendingRebuild> live,
      long now,
      int debounceTicks) {
    for (int stale = 0; stale < MAX_STALE_POLLS_PER_LANE; stale++) {
      SmoothTerrainManager.PendingRebuild request = queue.peek();
      if (request == null) return null;
      // Identity is compared, not equality, so a request replaced under the same key by a newer
      // one is treated as stale.
      if (live.get(request.key()) != request || laneFor(request) != lane) {
        queue.remove(request);
        continue;
      }
      // A head that is not ready blocks the rest of its lane. Non-urgent requests wait out the
      // debounce: with queuedAt 100 and debounceTicks 4, the head first becomes ready at tick 104.
      if (request.lastAttemptTick() == now
          || (!request.urgent() && now - request.queuedAt() < debounceTicks)) {
        return null;
      }
      // Another poller may have taken the head between the peek and this removal. Such a retry
      // counts against the stale budget.
      if (!queue.remove(request)) continue;
      // The request may have been replaced or moved to another lane between the first check and
      // the removal; if so, it has already left the queue and is not returned.
      if (live.get(request.key()) != request || laneFor(request) != lane) continue;
      return request;
    }
    return null;
  }

  private ConcurrentLinkedQueue<SmoothTerrainManager.PendingRebuild> queueFor(Lane lane) {
    return switch (lane) {
      case URGENT_MUTATION -> urgentMutation;
      case NEAR_MUTATION -> nearMutation;
      case MUTATION -> mutation;
      case NEAR_MAINTENANCE -> nearMaintenance;
      case GAP -> gap;
      case LIFECYCLE -> lifecycle;
    };
  }

  private static Lane laneFor(SmoothTerrainManager.PendingRebuild request) {
    // Urgency gets its own lane only for mutations; an urgent gap or lifecycle request falls
    // through to the near-priority or kind-based lanes.
    if (request.urgent() && request.kind() == SmoothTerrainManager.RebuildKind.MUTATION) {
      return Lane.URGENT_MUTATION;
    }
    if (request.nearPriority()) {
      return request.kind() == SmoothTerrainManager.RebuildKind.MUTATION
          ? Lane.NEAR_MUTATION
          : Lane.NEAR_MAINTENANCE;
    }
    return switch (request.kind()) {
      case MUTATION -> Lane.MUTATION;
      case GAP -> Lane.GAP;
      case LIFECYCLE -> Lane.LIFECYCLE;
    };
  }
}
