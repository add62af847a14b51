// Stand-in for Minecraft's BlockStateProperties (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
}
