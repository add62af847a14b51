/*
 * Checks Pool by running each scenario from main in turn, each on a fresh pool with plain objects
 * as owners and small integers as keys. A failed condition throws IllegalStateException with its
 * message, which stops the run; otherwise OK is printed. Most scenarios call at one fixed tick so
 * no lease expires, while the lease scenario moves game time from 0 to 5.
 */
package com.draritix.objanim.common.tree;

/** Standalone self-test for the moving budget pool. */
public final class TreeMovingBudgetSelfTest {
    /**
     * Fixed game time; with every call at the same tick no lease expires and renewals do not
     * relink.
     */
    private static final long TICK = 100L;

    private TreeMovingBudgetSelfTest() {}

    public static void main(String[] args) {
        capNeverExceedsEight();
        waitingCapBoundsRetainedEntries();
        acquireAndReleaseAreIdempotent();
        releaseAllowsFairProgress();
        activeAndWaitingLeasesPreventPermanentBlocking();
        collectedActiveOwnerReturnsCapacity();
        collectedWaiterDoesNotBlockQueue();
        System.out.println("TreeMovingBudgetSelfTest: OK");
    }

    /**
     * Capacity 8 with the default 256 waiting places: the first eight are admitted, and keys 8 and
     * 9 are queued rather than dropped, so the waiting count is exactly 2.
     */
    private static void capNeverExceedsEight() {
        TreeMovingBudget.Pool<Integer, Object> pool = new TreeMovingBudget.Pool<>(TreeMovingBudget.MAX_ACTIVE);
        Object[] owners = new Object[TreeMovingBudget.MAX_ACTIVE + 2];
        for (int index = 0; index < owners.length; index++) owners[index] = new Object();

        for (int index = 0; index < TreeMovingBudget.MAX_ACTIVE; index++) {
            require(pool.tryAcquire(index, owners[index], TICK), "one of the first eight owners was denied");
            require(pool.activeCount(TICK) <= TreeMovingBudget.MAX_ACTIVE, "active token count exceeded the server-level cap");
        }

        require(!pool.tryAcquire(TreeMovingBudget.MAX_ACTIVE, owners[TreeMovingBudget.MAX_ACTIVE], TICK)
                && !pool.tryAcquire(TreeMovingBudget.MAX_ACTIVE + 1, owners[TreeMovingBudget.MAX_ACTIVE + 1], TICK),
            "a ninth or tenth concurrent body received a token");
        require(pool.activeCount(TICK) == TreeMovingBudget.MAX_ACTIVE && pool.waitingCount(TICK) == 2,
            "denied bodies were not retained exactly once in the weak retry queue");
    }

    /**
     * Fills 8 active and 256 waiting places, then sends 17 more requests that must be refused
     * without any entry, keeping the total at 264.
     */
    private static void waitingCapBoundsRetainedEntries() {
        int active = TreeMovingBudget.MAX_ACTIVE;
        int waiting = TreeMovingBudget.MAX_WAITING;
        int overflow = 17;
        TreeMovingBudget.Pool<Integer, Object> pool = new TreeMovingBudget.Pool<>(active, waiting);
        Object[] owners = new Object[active + waiting + overflow];
        for (int index = 0; index < owners.length; index++) owners[index] = new Object();

        for (int index = 0; index < active; index++) {
            require(pool.tryAcquire(index, owners[index], TICK), "initial active token was denied");
        }
        for (int index = active; index < owners.length; index++) {
            require(!pool.tryAcquire(index, owners[index], TICK), "a queued or overflow owner was incorrectly marked active");
        }

        require(pool.activeCount(TICK) == active && pool.waitingCount(TICK) == waiting, "waiting queue escaped its hard cap");
        require(pool.totalCount(TICK) == active + waiting, "overflow requests retained UUID/weak-entry objects");
        // Key 264 is the first overflow owner, so retrying it while the queue is full must not add
        // an entry.
        int overflowKey = active + waiting;
        require(!pool.tryAcquire(overflowKey, owners[overflowKey], TICK) && pool.totalCount(TICK) == active + waiting,
            "repeated overflow retry grew the retained-entry set");

        // Releasing key 0 frees one active slot; key 8, the queue head, takes it, leaving 255
        // waiters.
        pool.release(0, owners[0], TICK);
        require(pool.tryAcquire(active, owners[active], TICK), "FIFO head did not consume the released active slot");
        // Key 264 is still refused a lease since all eight are taken; its retry fills the waiting
        // place freed by the promotion, bringing the total back to 8 + 256 = 264.
        require(!pool.tryAcquire(overflowKey, owners[overflowKey], TICK),
            "overflow owner bypassed the still-full waiting queue");
        require(pool.totalCount(TICK) == active + waiting,
            "progress plus overflow retry changed the hard retained-entry bound");
    }

    /**
     * Capacity 2: the same owner acquiring twice at one tick keeps a single lease, a different
     * object under key 7 can neither acquire nor release it, and a second release finds nothing.
     */
    private static void acquireAndReleaseAreIdempotent() {
        TreeMovingBudget.Pool<Integer, Object> pool = new TreeMovingBudget.Pool<>(2);
        Object owner = new Object();
        Object impostor = new Object();

        require(pool.tryAcquire(7, owner, TICK) && pool.tryAcquire(7, owner, TICK),
            "repeated acquire by the same owner must retain its token");
        require(pool.activeCount(TICK) == 1, "idempotent acquire consumed two tokens");
        require(!pool.tryAcquire(7, impostor, TICK), "a different live owner reused an occupied stable identity");
        pool.release(7, impostor, TICK);
        require(pool.activeCount(TICK) == 1, "an impostor released another owner's token");

        pool.release(7, owner, TICK);
        pool.release(7, owner, TICK);
        require(pool.activeCount(TICK) == 0 && pool.waitingCount(TICK) == 0 && pool.isEmpty(TICK),
            "repeated release did not converge on one empty pool");
    }

    /**
     * Capacity 2 with owners 3 and 4 queued in that order; after each release only the current
     * queue head can take the slot.
     */
    private static void releaseAllowsFairProgress() {
        TreeMovingBudget.Pool<Integer, Object> pool = new TreeMovingBudget.Pool<>(2);
        Object first = new Object();
        Object second = new Object();
        Object third = new Object();
        Object fourth = new Object();

        require(pool.tryAcquire(1, first, TICK) && pool.tryAcquire(2, second, TICK), "initial capacity was unavailable");
        require(!pool.tryAcquire(3, third, TICK) && !pool.tryAcquire(4, fourth, TICK),
            "full pool failed to queue both waiters");

        pool.release(1, first, TICK);
        require(!pool.tryAcquire(4, fourth, TICK), "a later retry jumped ahead of the FIFO head");
        require(pool.tryAcquire(3, third, TICK), "the oldest live waiter made no progress after release");
        pool.release(2, second, TICK);
        require(pool.tryAcquire(4, fourth, TICK), "the second waiter made no progress after the next release");
        require(pool.activeCount(TICK) == 2 && pool.waitingCount(TICK) == 0, "fair promotions lost or duplicated a token");
    }

    /**
     * Capacity 8, lease 3: eight leases and two waiters start at tick 0. Retries by the live
     * waiter at ticks 1 and 2 refresh its queue lease but cannot promote it behind the stale head.
     * At tick 3 all eight leases and the stale head (last seen at 0) have expired while the live
     * waiter (seen at 2) has not, so it becomes head and is promoted, leaving 1 active and 0
     * waiting.
     */
    private static void activeAndWaitingLeasesPreventPermanentBlocking() {
        TreeMovingBudget.Pool<Integer, Object> pool = new TreeMovingBudget.Pool<>(
            TreeMovingBudget.MAX_ACTIVE, 256, 3);
        Object[] staleActive = new Object[TreeMovingBudget.MAX_ACTIVE];
        for (int index = 0; index < staleActive.length; index++) {
            staleActive[index] = new Object();
            require(pool.tryAcquire(index, staleActive[index], 0L), "initial leased active owner was denied");
        }
        Object staleHead = new Object();
        Object liveWaiter = new Object();
        require(!pool.tryAcquire(TreeMovingBudget.MAX_ACTIVE, staleHead, 0L)
            && !pool.tryAcquire(TreeMovingBudget.MAX_ACTIVE + 1, liveWaiter, 0L),
            "lease regression waiters were not queued");
        require(!pool.tryAcquire(TreeMovingBudget.MAX_ACTIVE + 1, liveWaiter, 1L)
            && !pool.tryAcquire(TreeMovingBudget.MAX_ACTIVE + 1, liveWaiter, 2L),
            "regular waiter bypassed live leases before expiry");
        require(pool.tryAcquire(TreeMovingBudget.MAX_ACTIVE + 1, liveWaiter, 3L),
            "eight stale ACTIVE leases or stale FIFO head blocked later progress");
        require(pool.activeCount(3L) == 1 && pool.waitingCount(3L) == 0,
            "lease cleanup did not retire all stale blockers exactly");
        // Key 0's old entry was retired, so it enters as new and, with an empty queue, is
        // activated at once.
        require(pool.tryAcquire(0, staleActive[0], 3L), "a previously stale body could not resume with a new lease");
        require(pool.activeCount(3L) == 2, "resumed body duplicated or failed to reacquire one token");
        // At tick 5 both leases were last seen at 3, so neither has expired; the renewal moves key
        // 9 to the tail with tick 5.
        require(pool.tryAcquire(TreeMovingBudget.MAX_ACTIVE + 1, liveWaiter, 5L),
            "regular active owner failed to renew its lease");
        Object successor = new Object();
        require(pool.tryAcquire(TreeMovingBudget.MAX_ACTIVE + 2, successor, 5L),
            "free capacity was unavailable after lease renewal");
        require(pool.activeCount(5L) == 3, "renewing a live lease consumed an extra token");
    }

    /**
     * Clearing and enqueuing the only active entry makes the next maintain call remove it, so the
     * single slot is free again even though the local variable still holds the owner.
     */
    private static void collectedActiveOwnerReturnsCapacity() {
        TreeMovingBudget.Pool<Integer, Object> pool = new TreeMovingBudget.Pool<>(1);
        Object active = new Object();
        Object successor = new Object();

        require(pool.tryAcquire(1, active, TICK), "initial owner was not admitted");
        require(pool.clearReferenceForTest(1), "active weak reference was unavailable");
        require(pool.activeCount(TICK) == 0, "collected active owner retained its token");
        require(pool.tryAcquire(2, successor, TICK), "capacity was not reusable after weak active cleanup");
    }

    /**
     * Capacity 1 with two waiters; clearing the first lets the maintain call inside release drop
     * it from the reference queue, so the live waiter is head when it retries and takes the freed
     * slot.
     */
    private static void collectedWaiterDoesNotBlockQueue() {
        TreeMovingBudget.Pool<Integer, Object> pool = new TreeMovingBudget.Pool<>(1);
        Object active = new Object();
        Object staleWaiter = new Object();
        Object liveWaiter = new Object();

        require(pool.tryAcquire(1, active, TICK), "initial owner was not admitted");
        require(!pool.tryAcquire(2, staleWaiter, TICK) && !pool.tryAcquire(3, liveWaiter, TICK),
            "waiters were not queued behind the active owner");
        require(pool.clearReferenceForTest(2), "queued weak reference was unavailable");
        pool.release(1, active, TICK);
        require(pool.tryAcquire(3, liveWaiter, TICK), "a collected FIFO head starved the next live waiter");
        require(pool.activeCount(TICK) == 1 && pool.waitingCount(TICK) == 0,
            "weak waiter cleanup corrupted pool accounting");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("Tree moving-budget self-test failed: " + message);
    }
}
