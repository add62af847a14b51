/*
 * Converts between a model path and the behavior section of that model's JSON config. getForModel
 * loads the config through ConfigManager, reads each key and supplies a default for any that is
 * absent. setForModel builds a new behavior object from all fourteen fields, stores it in the
 * loaded config and saves it. Both methods take the category and name from the path's last two
 * segments.
 */
package com.draritix.objanim.common;

import com.google.gson.JsonObject;

// Behavior settings are read from and written to the per-model config via ConfigManager
public final class BehaviorConfigManager {
    private BehaviorConfigManager() {}
    /**
     * The body is empty; settings are read from disk on every getForModel call instead.
     */
    public static void load() {}

    /**
     * A directly constructed instance holds plain Java defaults (false, null, 0). These differ
     * from the defaults getForModel applies to missing keys, such as "idle", 300 and 16.0f.
     */
    public static class BehaviorSettings {
        public boolean sleepAtNight;
        public String sleepActivity;
        public boolean canLie;
        public String lieActivity;
        public boolean canEat;
        public String eatActivity;
        public boolean canDrink;
        public String drinkActivity;
        public boolean hungerEnabled;
        public boolean thirstEnabled;
        public boolean killOnDeplete;
        public int hungerDepleteSeconds;
        public int thirstDepleteSeconds;
        public float searchRadius;
    }

    // Category and name are taken from the last two "/"-separated segments of modelPath
    public static BehaviorSettings getForModel(String modelPath) {
        // Any exception thrown while loading or reading the config is swallowed, and the caller
        // gets the blank settings at the end.
        try {
            String[] parts = extractCategoryAndName(modelPath);
            if (parts != null) {
                JsonObject modelConfig = ConfigManager.loadModel(parts[0], parts[1]);
                JsonObject behavior = ConfigManager.getBehavior(modelConfig);

                BehaviorSettings s = new BehaviorSettings();
                // Each key is read only if present; for example, an empty behavior object yields
                // false flags, "idle" activities, 300-second depletion times and a 16.0 search
                // radius.
                s.sleepAtNight = behavior.has("sleepAtNight") ? behavior.get("sleepAtNight").getAsBoolean() : false;
                s.sleepActivity = behavior.has("sleepActivity") ? behavior.get("sleepActivity").getAsString() : "idle";
                s.canLie = behavior.has("canLie") ? behavior.get("canLie").getAsBoolean() : false;
                s.lieActivity = behavior.has("lieActivity") ? behavior.get("lieActivity").getAsString() : "idle";
                s.canEat = behavior.has("canEat") ? behavior.get("canEat").getAsBoolean() : false;
                s.eatActivity = behavior.has("eatActivity") ? behavior.get("eatActivity").getAsString() : "idle";
                s.canDrink = behavior.has("canDrink") ? behavior.get("canDrink").getAsBoolean() : false;
                s.drinkActivity = behavior.has("drinkActivity") ? behavior.get("drinkActivity").getAsString() : "idle";
                s.hungerEnabled = behavior.has("hungerEnabled") ? behavior.get("hungerEnabled").getAsBoolean() : false;
                s.thirstEnabled = behavior.has("thirstEnabled") ? behavior.get("thirstEnabled").getAsBoolean() : false;
                s.killOnDeplete = behavior.has("killOnDeplete") ? behavior.get("killOnDeplete").getAsBoolean() : false;
                s.hungerDepleteSeconds = behavior.has("hungerDepleteSeconds") ? behavior.get("hungerDepleteSeconds").getAsInt() : 300;
                s.thirstDepleteSeconds = behavior.has("thirstDepleteSeconds") ? behavior.get("thirstDepleteSeconds").getAsInt() : 300;
                s.searchRadius = behavior.has("searchRadius") ? behavior.get("searchRadius").getAsFloat() : 16.0f;
                return s;
            }
        } catch (Exception ignored) {}
        // Reached when the path has fewer than two segments or reading failed; all fields hold
        // Java defaults.
        return new BehaviorSettings();
    }

    /**
     * Unlike getForModel, errors from loading or saving propagate to the caller. A path without
     * two segments makes this method do nothing.
     */
    public static void setForModel(String modelPath, BehaviorSettings settings) throws Exception {
        String[] parts = extractCategoryAndName(modelPath);
        if (parts != null) {
            JsonObject modelConfig = ConfigManager.loadModel(parts[0], parts[1]);
            JsonObject behavior = new JsonObject();
            behavior.addProperty("sleepAtNight", settings.sleepAtNight);
            behavior.addProperty("sleepActivity", settings.sleepActivity);
            behavior.addProperty("canLie", settings.canLie);
            behavior.addProperty("lieActivity", settings.lieActivity);
            behavior.addProperty("canEat", settings.canEat);
            behavior.addProperty("eatActivity", settings.eatActivity);
            behavior.addProperty("canDrink", settings.canDrink);
            behavior.addProperty("drinkActivity", settings.drinkActivity);
            behavior.addProperty("hungerEnabled", settings.hungerEnabled);
            behavior.addProperty("thirstEnabled", settings.thirstEnabled);
            behavior.addProperty("killOnDeplete", settings.killOnDeplete);
            behavior.addProperty("hungerDepleteSeconds", settings.hungerDepleteSeconds);
            behavior.addProperty("thirstDepleteSeconds", settings.thirstDepleteSeconds);
            behavior.addProperty("searchRadius", settings.searchRadius);
            // The behavior must be attached to the loaded config before saveModel writes that
            // config back.
            ConfigManager.setBehavior(modelConfig, behavior);
            ConfigManager.saveModel(parts[0], parts[1], modelConfig);
        }
    }

    /**
     * Splits on "/". For example, "models/blue/dino" gives ["blue", "dino"], and "/dino" gives
     * ["", "dino"]. A trailing slash adds nothing, because split drops trailing empty strings, and
     * "dino" alone gives null.
     */
    private static String[] extractCategoryAndName(String modelPath) {
        if (modelPath == null || modelPath.isEmpty()) return null;
        String[] parts = modelPath.split("/");
        if (parts.length >= 2) {
            return new String[]{parts[parts.length - 2], parts[parts.length - 1]};
        }
        return null;
    }
}
