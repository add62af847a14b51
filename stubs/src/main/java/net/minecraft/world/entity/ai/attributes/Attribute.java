// Stand-in for Minecraft's Attribute (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.ai.attributes;

/** A numeric entity attribute and the value an entity has when nothing modifies it. */
public class Attribute {
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }
}
