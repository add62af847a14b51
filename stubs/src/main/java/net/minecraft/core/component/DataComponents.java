// Stand-in for Minecraft's DataComponents (Minecraft is not served here): only what objanim calls.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new Named<>("minecraft:custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = new Named<>("minecraft:custom_name");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = new Named<>("minecraft:dyed_color");
    public static final DataComponentType<Integer> DAMAGE = new Named<>("minecraft:damage");

    /**
     * Only a name: it carries no codec, unlike Minecraft's component types.
     */
    private record Named<T>(String name) implements DataComponentType<T> {
        @Override public String toString() { return name; }
    }
}
