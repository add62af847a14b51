// Stand-in for Minecraft's MultiPlayerGameMode (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.multiplayer;

/** Keeps the local block-breaking state; nothing is sent to a server. */
public class MultiPlayerGameMode {
    private boolean isDestroying;
    private float destroyProgress;
    private int destroyDelay;

    public void stopDestroyBlock() {
        isDestroying = false;
        destroyProgress = 0.0F;
    }

    public boolean startDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        isDestroying = true;
        destroyProgress = 0.0F;
        return true;
    }

    public boolean continueDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) { return isDestroying; }
}
