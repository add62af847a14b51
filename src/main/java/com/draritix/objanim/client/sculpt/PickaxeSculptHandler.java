/*
 * Declares a final class that cannot be instantiated and has no members.
 */
package com.draritix.objanim.client.sculpt;

public final class PickaxeSculptHandler {

    private PickaxeSculptHandler() {
    }

}
