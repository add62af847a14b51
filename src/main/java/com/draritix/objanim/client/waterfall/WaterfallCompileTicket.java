/*
 * Immutable pairing of a consumer token and a demand epoch, captured for a compile; it counts as
 * active only when both are non-zero.
 */
package com.draritix.objanim.client.waterfall;

public final class WaterfallCompileTicket {
   /**
    * Shared ticket with both fields zero, so isActive() returns false.
    */
   static final WaterfallCompileTicket INACTIVE = new WaterfallCompileTicket(0L, 0L);

   private final long consumerToken;
   private final long demandEpoch;

   WaterfallCompileTicket(long consumerToken, long demandEpoch) {
      this.consumerToken = consumerToken;
      this.demandEpoch = demandEpoch;
   }

   public boolean isActive() {
      return this.consumerToken != 0L && this.demandEpoch != 0L;
   }

   long consumerToken() {
      return this.consumerToken;
   }

   public long demandEpoch() {
      return this.demandEpoch;
   }
}
