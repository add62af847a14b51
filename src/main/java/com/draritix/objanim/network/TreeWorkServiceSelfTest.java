package com.draritix.objanim.network;

/**
 * Small executable check for the server-side permit policy.
 */
public final class TreeWorkServiceSelfTest {
    private TreeWorkServiceSelfTest() {
    }

    /**
     * OK is printed only if runPermitPolicySelfTest returns normally.
     */
    public static void main(String[] args) {
        TreeWorkService.runPermitPolicySelfTest();
        System.out.println("TreeWorkServiceSelfTest: OK");
    }
}
