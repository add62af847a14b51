// Stand-in for Minecraft's Shapes (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
    public interface DoubleLineConsumer { void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ); }
}
