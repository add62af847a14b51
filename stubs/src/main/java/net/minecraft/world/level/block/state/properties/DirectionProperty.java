// Stand-in for Minecraft's DirectionProperty (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, List<Direction> values) {
        super(name, Direction.class, values);
    }

    public static DirectionProperty create(String name, Direction.Plane plane) {
        List<Direction> values = new ArrayList<>();
        for (Direction d : plane) values.add(d);
        return new DirectionProperty(name, values);
    }
}
