/*
 * Runs a standalone check of the waterfall publication pipeline. It opens consumers through the
 * public API, compiles panels with a harvester bound to a captured ticket, and publishes them. It
 * then asserts on change notifications, lookups, tombstones, token replacement, chunk eviction,
 * and byte and queue bounds. All tests share global publication state, so order matters: the
 * replacement consumer opened midway invalidates the first, and every later test runs against it.
 * A failed check throws an AssertionError carrying its message; once all pass, the mesh fence
 * self-test runs and OK is printed.
 */
package com.draritix.objanim.client.waterfall;

import com.draritix.objanim.client.api.SurfaceWaterfallApi;
import com.draritix.objanim.client.sculpt.SurfaceWaterfallMeshFenceSelfTest;

import java.util.Arrays;

import net.minecraft.core.SectionPos;

public final class SurfaceWaterfallSelfTest {
   /**
    * Floats per captured vertex; capturedQuadWithAlpha fills offsets 0-3 and 8-10 and leaves the
    * rest zero.
    */
   private static final int STRIDE = 14;

   private SurfaceWaterfallSelfTest() {
   }

   public static void main(String[] args) {
      // Both values are compared exactly, so any change to the ABI version or capability mask
      // fails the run here.
      require(SurfaceWaterfallApi.abiVersion() == 2, "ABI version");
      require(SurfaceWaterfallApi.capabilities() == 7L, "required capabilities");

      // The finally block closes this token even when a check throws before the explicit stale
      // close further down.
      long firstToken = SurfaceWaterfallApi.openConsumer();
      try {
         require(firstToken != 0L, "consumer token must be non-zero");
         long firstDemand = SurfaceWaterfallApi.getDemandEpoch(firstToken);
         require(firstDemand != 0L, "demand epoch must be non-zero");
         // Queried before anything is published, so this checks the empty case rather than a
         // stored payload.
         require(SurfaceWaterfallApi.getSectionWaterfalls(firstToken, 0, 0, 0) != null,
                 "valid empty snapshots are represented by int[0], never null");

         // Captured while the first consumer is current, so the ticket carries its demand epoch;
         // it is reused until the replacement consumer makes it stale.
         WaterfallCompileTicket firstTicket = SurfaceWaterfallPublications.captureTicket();
         // Packs section coordinates (3, 5, -7) into one key; the lookups below pass the same
         // three coordinates, so they must resolve to this key.
         long section = SectionPos.asLong(3, 5, -7);

         // Two compiles from the same inputs must match element for element; verifyPayload then
         // expects one record with the truncation bit clear.
         int[] payloadA = onePanel(firstTicket, section, 0.0f);
         int[] payloadB = onePanel(firstTicket, section, 0.0f);
         require(Arrays.equals(payloadA, payloadB), "identical input must pack byte-identically");
         verifyPayload(payloadA, 1, false);

         require(SurfaceWaterfallPublications.publish(section, firstTicket, payloadA),
                 "current ticket must publish");
         // Recorded here so the equal republish below can be shown to leave the epoch unchanged.
         long normalEpoch = SurfaceWaterfallApi.getChangeEpoch(firstToken);
         require(SurfaceWaterfallApi.pollChangedSectionKey(firstToken) == section,
                 "first publication must queue its exact section");
         require(Arrays.equals(SurfaceWaterfallApi.getSectionWaterfalls(firstToken, 3, 5, -7), payloadA),
                 "published payload lookup");

         require(SurfaceWaterfallPublications.publish(section, firstTicket, payloadB),
                 "equal no-op publication is still a successful current commit");
         // Long.MIN_VALUE is what poll returns when nothing is queued for this token.
         require(SurfaceWaterfallApi.pollChangedSectionKey(firstToken) == Long.MIN_VALUE,
                 "equal publication must not queue a duplicate");
         require(SurfaceWaterfallApi.getChangeEpoch(firstToken) == normalEpoch,
                 "ordinary publication must not advance recovery epoch");

         // Publishing emptyPayload replaces the stored panels; going from non-empty to empty
         // re-queues the section and later lookups return length 0.
         require(SurfaceWaterfallPublications.publish(section, firstTicket, WaterfallPanelCompiler.emptyPayload()),
                 "empty tombstone publish");
         require(SurfaceWaterfallApi.pollChangedSectionKey(firstToken) == section,
                 "non-empty to empty must queue a tombstone");
         require(SurfaceWaterfallApi.getSectionWaterfalls(firstToken, 3, 5, -7).length == 0,
                 "tombstoned section must be empty");

         testCacheNegativeFilter();
         testDeterministicTruncation(firstTicket);

         // Opening a second consumer replaces the first: the old token's epochs then read 0, and a
         // publish carrying the old ticket's demand is refused.
         long replacementToken = SurfaceWaterfallApi.openConsumer();
         require(replacementToken != firstToken, "replacement token must be unique");
         require(SurfaceWaterfallApi.getDemandEpoch(firstToken) == 0L, "old token must be invalid immediately");
         require(SurfaceWaterfallApi.getChangeEpoch(firstToken) == 0L,
                 "old token must not observe the replacement change epoch");
         require(!SurfaceWaterfallPublications.publish(section, firstTicket, payloadA),
                 "old-demand worker must never publish into replacement demand");
         SurfaceWaterfallApi.closeConsumer(firstToken);
         require(SurfaceWaterfallApi.getDemandEpoch(replacementToken) != 0L,
                 "stale close must not close the replacement consumer");

         // Each of these tests captures its own ticket, so they publish under the replacement
         // consumer's demand.
         testChunkEviction(replacementToken);
         testByteBudget(replacementToken);
         testBoundedOverflow(replacementToken);
         SurfaceWaterfallApi.closeConsumer(replacementToken);
         // With the last consumer closed, retained payloads, retained bytes and pending
         // notifications must all drop to zero.
         require(SurfaceWaterfallPublications.retainedPayloadsForTest() == 0,
                 "last close must release every retained payload");
         require(SurfaceWaterfallPublications.retainedPayloadBytesForTest() == 0L,
                 "last close must release retained payload bytes");
         require(SurfaceWaterfallPublications.pendingChangesForTest() == 0,
                 "last close must release every queued notification");
      } finally {
         SurfaceWaterfallApi.closeConsumer(firstToken);
      }
      // Reached only when every check above passed, since any failure throws out of main.
      SurfaceWaterfallMeshFenceSelfTest.run();

      System.out.println("SurfaceWaterfallSelfTest: OK");
   }

   /**
    * Publishes one section at (-11, 2, 9), then evicts chunk (-11, 9), its x and z; the eviction
    * must queue that section as a tombstone and drop its payload.
    */
   private static void testChunkEviction(long token) {
      WaterfallCompileTicket ticket = SurfaceWaterfallPublications.captureTicket();
      long section = SectionPos.asLong(-11, 2, 9);
      require(SurfaceWaterfallPublications.publish(section, ticket, onePanel(ticket, section, 0.25f)),
              "chunk test publish");
      require(SurfaceWaterfallApi.pollChangedSectionKey(token) == section,
              "chunk test publication notification");

      SurfaceWaterfallPublications.evictChunk(-11, 9);
      require(SurfaceWaterfallApi.pollChangedSectionKey(token) == section,
              "chunk eviction must queue a tombstone");
      require(SurfaceWaterfallApi.getSectionWaterfalls(token, -11, 2, 9).length == 0,
              "chunk eviction must drop payload");
   }

   /**
    * Fills the notification FIFO with 8192 single-panel sections along x at (i, 0, 17), panel
    * offset (i & 15) / 32, e.g. i = 17 gives 0.03125. It then checks that tombstones jump ahead of
    * cold insertions, that a full queue admits an urgent tombstone without growing, and that the
    * recovery epoch advances.
    */
   private static void testBoundedOverflow(long token) {
      WaterfallCompileTicket ticket = SurfaceWaterfallPublications.captureTicket();
      long before = SurfaceWaterfallApi.getChangeEpoch(token);
      int count = 8192;
      for (int i = 0; i < count; i++) {
         long section = SectionPos.asLong(i, 0, 17);
         require(SurfaceWaterfallPublications.publish(section, ticket, onePanel(ticket, section, (i & 15) / 32.0f)),
                 "overflow publish " + i);
      }
      require(SurfaceWaterfallPublications.pendingChangesForTest() == count,
              "physical queue must remain hard-bounded");

      // Whichever section the queue exposes first is taken as resident; no specific key is
      // assumed, so secondVisible only needs to differ from it.
      long firstVisible = SurfaceWaterfallApi.pollChangedSectionKey(token);
      require(firstVisible != Long.MIN_VALUE, "priority setup must expose one resident section");
      long secondVisible = SectionPos.asLong(1, 0, 17);
      require(secondVisible != firstVisible, "priority setup uses distinct sections");
      require(SurfaceWaterfallPublications.publish(secondVisible, ticket, WaterfallPanelCompiler.emptyPayload()),
              "queued tombstone promotion");

      // x = 8193 lies beyond the loop's range, so this is a new section; after the earlier poll
      // removed one entry it brings the FIFO back to exactly 8192.
      long firstColdReplacement = SectionPos.asLong(count + 1, 0, 17);
      require(SurfaceWaterfallPublications.publish(firstColdReplacement, ticket,
              onePanel(ticket, firstColdReplacement, 0.5f)), "cold insertion refills bounded FIFO");
      require(SurfaceWaterfallPublications.pendingChangesForTest() == count,
              "cold refill must exactly saturate the FIFO");

      // The FIFO is full here, so admitting this tombstone must leave the pending count at 8192
      // while it still drains ahead of every cold insertion.
      require(SurfaceWaterfallPublications.publish(firstVisible, ticket, WaterfallPanelCompiler.emptyPayload()),
              "saturated visible tombstone must be admitted");
      require(SurfaceWaterfallPublications.pendingChangesForTest() == count,
              "urgent admission must not grow the physical FIFO");
      require(SurfaceWaterfallApi.pollChangedSectionKey(token) == secondVisible,
              "previous queued tombstone drains before cold work");
      require(SurfaceWaterfallApi.pollChangedSectionKey(token) == firstVisible,
              "saturated tombstone drains before every cold insertion");

      // Sections 8194 and 8195 are also new keys; with a tombstone published on (3, 0, 17) between
      // them, the queue must again settle at 8192 entries.
      long replacement = SectionPos.asLong(count + 2, 0, 17);
      require(SurfaceWaterfallPublications.publish(replacement, ticket, onePanel(ticket, replacement, 0.5f)),
              "replacement at section cap");
      long thirdVisible = SectionPos.asLong(3, 0, 17);
      require(SurfaceWaterfallPublications.publish(thirdVisible, ticket, WaterfallPanelCompiler.emptyPayload()),
              "second queued tombstone promotion");
      long finalReplacement = SectionPos.asLong(count + 3, 0, 17);
      require(SurfaceWaterfallPublications.publish(finalReplacement, ticket,
              onePanel(ticket, finalReplacement, 0.625f)), "final bounded refill");

      require(SurfaceWaterfallPublications.pendingChangesForTest() == count,
              "queue remains bounded after urgent drains and refill");
      // Compared with the epoch read before the loop; the urgent admission path is expected to
      // raise it.
      require(SurfaceWaterfallApi.getChangeEpoch(token) > before,
              "urgent cold-token eviction must advance recovery epoch");
      require(SurfaceWaterfallApi.snapshotPublishedSectionKeys(token).length == count,
              "recovery snapshot must contain every authoritative non-empty key");
      // 8 MiB, i.e. 8388608 bytes, the same cap testByteBudget checks.
      require(SurfaceWaterfallPublications.retainedPayloadBytesForTest() <= 8L * 1024L * 1024L,
              "payload bytes must remain hard-bounded");
   }

   /**
    * Clears level state first so the byte gauge starts at zero, then publishes one 256-record
    * payload to 3000 distinct sections. Every publish must still return true while the store sheds
    * sections to stay within 8 MiB.
    */
   private static void testByteBudget(long token) {
      SurfaceWaterfallPublications.clearForLevel();
      WaterfallCompileTicket ticket = SurfaceWaterfallPublications.captureTicket();
      int[] maxPayload = maxPayload(ticket, SectionPos.asLong(0, 0, 23));
      for (int i = 0; i < 3000; i++) {
         long section = SectionPos.asLong(i, 0, 23);
         require(SurfaceWaterfallPublications.publish(section, ticket, maxPayload),
                 "byte-budget publication must be handled");
      }
      require(SurfaceWaterfallPublications.retainedPayloadBytesForTest() <= 8L * 1024L * 1024L,
              "logical retained bytes must never exceed 8 MiB");
      require(SurfaceWaterfallPublications.retainedPayloadsForTest() < 3000,
              "byte budget must shed excess non-empty sections");
      SurfaceWaterfallPublications.clearForLevel();
      require(SurfaceWaterfallPublications.retainedPayloadBytesForTest() == 0,
              "level clear must reset retained-byte gauge");
   }

   /**
    * Rebuilds a truncated payload at (1, 1, 1) under the first ticket; maxPayload already verified
    * it, so this checks that truncation repeats for a fresh compile.
    */
   private static void testDeterministicTruncation(WaterfallCompileTicket ticket) {
      long section = SectionPos.asLong(1, 1, 1);
      int[] payload = maxPayload(ticket, section);
      verifyPayload(payload, 256, true);
   }

   /**
    * Feeds 300 thin quads, x = i / 32 (i = 32 gives 1.0), each 0.02 wide in x and 1 deep in z, and
    * requires the result to hold exactly 256 records with the truncation bit set. The trailing
    * arguments are the same constants onePanel passes, apart from the 1 here against 3 there.
    */
   private static int[] maxPayload(WaterfallCompileTicket ticket, long section) {
      WaterfallPanelCompiler.Harvester harvester = WaterfallPanelCompiler.begin(ticket, section);
      require(harvester != null, "active truncation harvester");
      for (int i = 0; i < 300; i++) {
         float x = i / 32.0f;
         harvester.accept(vertex(x, 2.0f, 0.0f), vertex(x, 0.0f, 0.0f), vertex(x + 0.02f, 0.0f, 1.0f),
                 vertex(x + 0.02f, 2.0f, 1.0f), 1, 8, 3368618);
      }
      int[] payload = harvester.finish();
      verifyPayload(payload, 256, true);
      return payload;
   }

   /**
    * Calls the filter with data, vertex count and stride. Empty input and a flat quad at y = 1
    * must read as negative; a quad spanning y 0 to 2 must read positive under either alpha marker;
    * and a 3-float array that claims 4 vertices must read positive.
    */
   private static void testCacheNegativeFilter() {
      float[] empty = new float[0];
      require(!WaterfallPanelCompiler.cachedFluidMayContainWaterfall(empty, 0, STRIDE),
              "empty capture is a safe negative");

      float[] horizontal = capturedQuad(
              vertex(0.0f, 1.0f, 0.0f), vertex(0.0f, 1.0f, 1.0f),
              vertex(1.0f, 1.0f, 1.0f), vertex(1.0f, 1.0f, 0.0f));
      require(!WaterfallPanelCompiler.cachedFluidMayContainWaterfall(horizontal, 4, STRIDE),
              "horizontal water must be a safe negative");

      float[] vertical = capturedQuad(
              vertex(0.0f, 2.0f, 0.0f), vertex(0.0f, 0.0f, 0.0f),
              vertex(1.0f, 0.0f, 0.0f), vertex(1.0f, 2.0f, 0.0f));
      require(WaterfallPanelCompiler.cachedFluidMayContainWaterfall(vertical, 4, STRIDE),
              "steep marked water must request exact semantic classification");
      float[] classifiedVertical = capturedQuadWithAlpha(250,
              vertex(0.0f, 2.0f, 0.0f), vertex(0.0f, 0.0f, 0.0f),
              vertex(1.0f, 0.0f, 0.0f), vertex(1.0f, 2.0f, 0.0f));
      require(WaterfallPanelCompiler.cachedFluidMayContainWaterfall(classifiedVertical, 4, STRIDE),
              "cached falling-water marker must remain conservative-positive");
      require(WaterfallPanelCompiler.cachedFluidMayContainWaterfall(new float[3], 4, STRIDE),
              "malformed capture must fail conservative-positive");
   }

   /**
    * Uses alpha 248, the marker for plain captured water; the classified variant passes 250.
    */
   private static float[] capturedQuad(float[]... vertices) {
      return capturedQuadWithAlpha(248, vertices);
   }

   private static float[] capturedQuadWithAlpha(int alpha, float[]... vertices) {
      float[] data = new float[4 * STRIDE];
      for (int i = 0; i < 4; i++) {
         int offset = i * STRIDE;
         data[offset] = vertices[i][0];
         data[offset + 1] = vertices[i][1];
         data[offset + 2] = vertices[i][2];
         // Alpha goes in the top byte over white RGB, stored as raw float bits: 248 gives
         // 0xF8FFFFFF and 250 gives 0xFAFFFFFF.
         data[offset + 3] = Float.intBitsToFloat((alpha << 24) | 0xFFFFFF);
         // Vertex elements 3 to 5 land at offsets 8 to 10; element 6, the light value, is not
         // copied into the capture.
         data[offset + 8] = vertices[i][3];
         data[offset + 9] = vertices[i][4];
         data[offset + 10] = vertices[i][5];
      }
      return data;
   }

   /**
    * Compiles one quad in the z = 0 plane, x to x + 1 wide and 0 to 2 tall. A null harvester means
    * the ticket no longer matches current demand, which fails the check.
    */
   private static int[] onePanel(WaterfallCompileTicket ticket, long section, float x) {
      WaterfallPanelCompiler.Harvester harvester = WaterfallPanelCompiler.begin(ticket, section);
      require(harvester != null, "current demand must create a harvester");
      harvester.accept(vertex(x, 2.0f, 0.0f), vertex(x, 0.0f, 0.0f),
              vertex(x + 1.0f, 0.0f, 0.0f), vertex(x + 1.0f, 2.0f, 0.0f), 3, 8, 3368618);
      return harvester.finish();
   }

   private static float[] vertex(float x, float y, float z) {
      // Last element is the packed light value 0xF000F0 stored as a float.
      return new float[]{x, y, z, 0.0f, 0.0f, 1.0f, (float) 0xF000F0};
   }

   /**
    * A payload holds 4 header ints (magic, count, hash, flags) plus 8 ints per record, so 1 record
    * gives 12 ints and 256 give 2052. The hash is recomputed with hashRecords, and bit 0 of the
    * flags marks truncation. Only the first record's flag byte, bits 8 to 15 of int 10, is tested
    * for 0x40.
    */
   private static void verifyPayload(int[] payload, int count, boolean truncated) {
      require(payload.length == 4 + count * 8, "payload length");
      require(payload[0] == 0x57463101, "payload magic");
      require(payload[1] == count, "payload count");
      require(payload[2] == SurfaceWaterfallPublications.hashRecords(payload), "payload hash");
      require(((payload[3] & 1) != 0) == truncated, "truncation flag");
      if (count > 0) {
         int flags = (payload[10] >>> 8) & 0xff;
         require((flags & 0x40) != 0, "every hot-path panel carries FALLING");
      }
   }

   /**
    * Throws directly rather than using assert, so checks run whether or not assertions are
    * enabled.
    */
   private static void require(boolean condition, String message) {
      if (!condition) {
         throw new AssertionError(message);
      }
   }
}
