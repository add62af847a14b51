// Stand-in for Minecraft's GameRules (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing", true);

    private final Map<String, Boolean> values = new HashMap<>();

    /**
     * Nothing writes the map, so this always gives the key's default, unlike the game's changeable
     * rules.
     */
    public boolean getBoolean(Key<BooleanValue> key) { return this.values.getOrDefault(key.id, key.defaultValue); }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        private Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }
    }

    public static class BooleanValue {
    }
}
