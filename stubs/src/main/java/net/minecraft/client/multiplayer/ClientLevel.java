// Stand-in for Minecraft's ClientLevel (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
    public ClientLevel() {
        super(true, OVERWORLD);
    }

    public void setServerVerifiedBlockState(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        this.setBlock(pos, state, flags);
    }

    public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags, int recursionLeft) {
        return this.setBlock(pos, state, flags);
    }
}
