/*
 * Runs the budget policy against fixed cases from main, throws an AssertionError naming the first
 * case that fails, and prints OK when all pass.
 */
package com.draritix.objanim.client.render;

/** Dependency-free assertions for the pure residency rules. */
public final class TreePieceVboBudgetPolicySelfTest {
    private TreePieceVboBudgetPolicySelfTest() {}

    public static void main(String[] args) {
        // 10 triangles × 4 vertices × 24 bytes = 960.
        require(TreePieceVboBudgetPolicy.vertexBytes(10L, 24) == 960L,
                "four static vertices per triangle are counted exactly");
        require(TreePieceVboBudgetPolicy.vertexBytes(Long.MAX_VALUE, 24) == -1L,
                "overflow fails closed before allocation");
        require(TreePieceVboBudgetPolicy.cacheable(64L, 64L, 256L)
                        && !TreePieceVboBudgetPolicy.cacheable(65L, 64L, 256L),
                "oversized individual meshes use the immediate fallback");
        // 120 + 8 = 128 exactly meets the byte limit, so no eviction is needed; in the next case
        // 121 + 8 = 129 exceeds it.
        require(!TreePieceVboBudgetPolicy.mustEvictBeforeInsert(3, 120L, 8L, 8, 128L),
                "an insertion that exactly fills the byte budget is retained");
        require(TreePieceVboBudgetPolicy.mustEvictBeforeInsert(3, 121L, 8L, 8, 128L),
                "byte pressure evicts before upload");
        // Eight resident entries already fill a limit of eight, so the count alone forces
        // eviction.
        require(TreePieceVboBudgetPolicy.mustEvictBeforeInsert(8, 1L, 1L, 8, 128L),
                "entry pressure evicts the access-order eldest");
        // Zero entries returns false before any byte check, so eviction cannot loop on an empty
        // cache.
        require(!TreePieceVboBudgetPolicy.mustEvictBeforeInsert(0, 0L, 128L, 8, 128L),
                "an empty cache accepts one budget-sized entry without a spin loop");
        System.out.println("TreePieceVboBudgetPolicySelfTest: OK");
    }

    private static void require(boolean condition, String label) {
        if (!condition) throw new AssertionError(label);
    }
}
