// Stand-in for Minecraft's SynchedEntityData (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {
    }
}
