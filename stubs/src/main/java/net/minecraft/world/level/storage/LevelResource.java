// Stand-in for Minecraft's LevelResource (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    private final String id;

    public LevelResource(String id) { this.id = id; }

    public String getId() { return this.id; }
}
