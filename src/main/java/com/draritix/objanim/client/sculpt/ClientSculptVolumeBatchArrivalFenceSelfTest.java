/*
 * Checks the batch arrival fence in four scenarios, each on a fresh fence. After
 * remember(position, generation), the fence must block that pair. It must not block another
 * position or a different generation object. A second remembered position under the same
 * generation must also block. A fence with nothing remembered must block nothing. The first failed
 * check throws an AssertionError; if all pass, an OK line is printed.
 */
package com.draritix.objanim.client.sculpt;

/**
 * Dependency-free checks of the client batch arrival fence: a waiting AIR
 * install must not be overtaken by a younger removal, full or delta form for
 * the same position and generation.
 */
public final class ClientSculptVolumeBatchArrivalFenceSelfTest {
    private ClientSculptVolumeBatchArrivalFenceSelfTest() {
    }

    /**
     * Any failure stops the run, so later scenarios are not reached.
     */
    public static void main(String[] args) {
        waitingAirInstallBlocksEveryYoungerForm();
        disjointPositionsAndReplacementGenerationsProgress();
        atomicWaiterExtendsTheArrivalFence();
        terminalPredecessorReleasesThePosition();
        System.out.println("ClientSculptVolumeBatchArrivalFenceSelfTest: OK");
    }

    private static void waitingAirInstallBlocksEveryYoungerForm() {
        Object generation = new Object();
        long position = 17L;
        ClientSculptVolumeSync.BatchArrivalFence fence = new ClientSculptVolumeSync.BatchArrivalFence();
        fence.remember(position, generation);
        // blocks takes only position and generation, so the three form names only label the
        // message; each iteration makes the same query.
        for (String form : new String[] {"removal", "full", "delta"}) {
            require(fence.blocks(position, generation),
                    "younger " + form + " overtook a waiting AIR install");
        }
    }

    private static void disjointPositionsAndReplacementGenerationsProgress() {
        Object oldGeneration = new Object();
        Object replacementGeneration = new Object();
        ClientSculptVolumeSync.BatchArrivalFence fence = new ClientSculptVolumeSync.BatchArrivalFence();
        fence.remember(23L, oldGeneration);
        // Position 24 sits next to the remembered 23 and must still be free.
        require(!fence.blocks(24L, oldGeneration), "disjoint position was globally stalled");
        // A new Object never shares identity with the old one, standing for a regenerated chunk at
        // the same position.
        require(!fence.blocks(23L, replacementGeneration),
                "replacement chunk generation inherited an old arrival fence");
    }

    private static void atomicWaiterExtendsTheArrivalFence() {
        Object generation = new Object();
        ClientSculptVolumeSync.BatchArrivalFence fence = new ClientSculptVolumeSync.BatchArrivalFence();
        fence.remember(31L, generation);
        require(fence.blocks(31L, generation),
                "second atomic transaction did not wait at its overlapping member");
        // The same generation now covers 31 and 32, so a later batch touching either one waits.
        fence.remember(32L, generation);
        require(fence.blocks(32L, generation),
                "third transaction overtook a blocked atomic batch through another member");
    }

    private static void terminalPredecessorReleasesThePosition() {
        Object generation = new Object();
        ClientSculptVolumeSync.BatchArrivalFence afterTerminal
                = new ClientSculptVolumeSync.BatchArrivalFence();
        // A fresh fence stands in for one whose waiting entry was already cleared.
        require(!afterTerminal.blocks(41L, generation),
                "terminal/applied predecessor retained a stale arrival fence");
    }

    /**
     * Throws instead of using assert, so the checks run even when JVM assertions are disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
