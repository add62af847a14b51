// Stand-in for Minecraft's DeltaTracker (Minecraft is not served here): only what objanim calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = runsNormally -> 0.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
