/*
 * Holds armor and cape wobble tuning values, one instance per armor material, read from JSON files
 * in the game config directory. On first init, default files are written for several vanilla
 * materials if they are absent, then every *.json file is loaded into a map keyed by file name.
 * Lookups by item or by material name fall back to the default.json entry, or to the field
 * defaults when that file is missing or unreadable. Loading happens once per run, so file edits
 * take effect only after a restart.
 */
package com.draritix.objanim.client.armor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Per-material armor wobble configuration loaded from JSON.
 */
public class ArmorWobbleConfig {

    private static final Logger LOGGER = Logger.getLogger(ArmorWobbleConfig.class.getName());
    /**
     * Pretty printing keeps the written default files readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // --- Armor piece wobble factors ---
    public float helmetFactor = 0.3f;
    public float chestFactor = 0.5f;
    public float legsFactor = 0.6f;
    public float bootsFactor = 0.4f;

    // --- Cape wobble ---
    public float capeFactor = 1.0f;
    public float decaySpeed = 0.92f;          // how fast wobble settles to neutral
    public float stiffness = 0.5f;            // spring stiffness
    public float maxAngle = 5.0f;             // max armor swing in degrees
    public float capeMaxAngle = 20.0f;        // max cape swing in degrees
    public float phaseSpeed = 0.3f;           // base sine cycle speed

    // --- Per-material configs ---
    private static final Map<String, ArmorWobbleConfig> CONFIGS = new HashMap<>();
    /**
     * Set by loadAllConfigs to the default.json entry, or to a field-default instance when none
     * loads; it stays null until init runs.
     */
    private static ArmorWobbleConfig DEFAULT_CONFIG;
    /**
     * The flag is set before any loading begins, so any later call, including one after a failed
     * load, returns at once.
     */
    private static boolean initialized = false;

    /**
     * Loads all armor wobble config JSONs from config/objanim/armor_wobble/
     */
    public static void init() {
        if (initialized) return;
        initialized = true;

        Path configDir = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("armor_wobble");

        try {
            // A failure here is only logged; the default writes and the directory listing then
            // fail and are logged too, which leaves the field-default fallback.
            Files.createDirectories(configDir);
        } catch (IOException e) {
            LOGGER.warning("Failed to create armor_wobble config directory: " + e.getMessage());
        }

        // Create default configs if missing
        createDefaultConfigs(configDir);

        // Load all configs
        loadAllConfigs(configDir);

        LOGGER.info("[ArmorWobble] Loaded " + CONFIGS.size() + " armor wobble configs");
    }

    /**
     * Creates default JSON configs for vanilla materials if they don't exist.
     */
    private static void createDefaultConfigs(Path configDir) {
        // Leather - soft, most flexible
        saveDefaultIfMissing(configDir, "leather",
                createConfig(1.0f, 1.2f, 1.4f, 0.9f, 1.5f, 0.85f, 0.15f, 3.0f, 30.0f));

        // Chainmail - medium
        saveDefaultIfMissing(configDir, "chainmail",
                createConfig(0.6f, 0.8f, 0.9f, 0.5f, 1.2f, 0.90f, 0.35f, 2.0f, 25.0f));

        // Iron - moderate resistance
        saveDefaultIfMissing(configDir, "iron",
                createConfig(0.25f, 0.35f, 0.4f, 0.2f, 1.0f, 0.93f, 0.60f, 1.2f, 18.0f));

        // Gold - moderate
        saveDefaultIfMissing(configDir, "gold",
                createConfig(0.4f, 0.5f, 0.55f, 0.35f, 1.1f, 0.91f, 0.50f, 1.5f, 22.0f));

        // Diamond - minimal wobble, very stiff
        saveDefaultIfMissing(configDir, "diamond",
                createConfig(0.15f, 0.20f, 0.25f, 0.12f, 0.9f, 0.95f, 0.75f, 0.8f, 15.0f));

        // Netherite - absolute minimal, ultra-rigid
        saveDefaultIfMissing(configDir, "netherite",
                createConfig(0.08f, 0.12f, 0.15f, 0.06f, 0.8f, 0.96f, 0.85f, 0.5f, 12.0f));

        // Default fallback
        saveDefaultIfMissing(configDir, "default",
                createConfig(0.50f, 0.60f, 0.70f, 0.40f, 1.2f, 0.90f, 0.40f, 2.0f, 25.0f));
    }

    private static ArmorWobbleConfig createConfig(float helmet, float chest, float legs, float boots,
                                                    float cape, float decay, float stiff, float maxAng, float capeMaxAng) {
        // phaseSpeed is not a parameter, so every generated default file keeps 0.3.
        ArmorWobbleConfig config = new ArmorWobbleConfig();
        config.helmetFactor = helmet;
        config.chestFactor = chest;
        config.legsFactor = legs;
        config.bootsFactor = boots;
        config.capeFactor = cape;
        config.decaySpeed = decay;
        config.stiffness = stiff;
        config.maxAngle = maxAng;
        config.capeMaxAngle = capeMaxAng;
        return config;
    }

    private static void saveDefaultIfMissing(Path configDir, String material, ArmorWobbleConfig config) {
        Path file = configDir.resolve(material + ".json");
        // Existing files are never overwritten, so user edits survive, and a deleted file is
        // recreated with defaults on the next init.
        if (!Files.exists(file)) {
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(config, writer);
                LOGGER.info("[ArmorWobble] Created default config: " + material + ".json");
            } catch (IOException e) {
                LOGGER.warning("Failed to create default config for " + material + ": " + e.getMessage());
            }
        }
    }

    private static void loadAllConfigs(Path configDir) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(configDir, "*.json")) {
            for (Path file : stream) {
                String fileName = file.getFileName().toString();
                // Keys keep the file name's case while lookups lowercase their input, so only
                // lowercase file names can match; for example, iron.json gives the key iron.
                String material = fileName.replace(".json", "");

                try (Reader reader = Files.newBufferedReader(file)) {
                    // Gson fills only the fields present in the file and builds the object through
                    // the no-arg constructor, so omitted fields keep their declared defaults. An
                    // empty file yields null and is skipped.
                    ArmorWobbleConfig config = GSON.fromJson(reader, ArmorWobbleConfig.class);
                    if (config != null) {
                        CONFIGS.put(material, config);
                        if ("default".equals(material)) {
                            DEFAULT_CONFIG = config;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warning("Failed to load armor wobble config " + fileName + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            LOGGER.warning("Failed to read armor_wobble config directory: " + e.getMessage());
        }

        if (DEFAULT_CONFIG == null) {
            DEFAULT_CONFIG = new ArmorWobbleConfig(); // fallback
        }
    }

    /**
     * Gets the wobble config for a specific armor item.
     * Falls back to default if material not found.
     */
    public static ArmorWobbleConfig getForItem(ItemStack stack) {
        // Empty or non-ArmorItem stacks go through getDefault, which runs init when needed; armor
        // stacks go straight to the map.
        if (stack.isEmpty() || !(stack.getItem() instanceof ArmorItem armorItem)) {
            return getDefault();
        }

        String materialName = getMaterialName(armorItem);
        // Materials without their own file get DEFAULT_CONFIG.
        return CONFIGS.getOrDefault(materialName, DEFAULT_CONFIG);
    }

    /**
     * Extracts material name from an ArmorItem (e.g., "iron", "diamond", "leather").
     */
    private static String getMaterialName(ArmorItem armorItem) {
        Holder<ArmorMaterial> materialHolder = armorItem.getMaterial();
        // ArmorMaterial holder should have a registry key
        if (materialHolder.unwrapKey().isPresent()) {
            ResourceKey<ArmorMaterial> key = materialHolder.unwrapKey().get();
            // The namespace is dropped, so ids with the same path in different namespaces share
            // one config file.
            String path = key.location().getPath();
            return path.toLowerCase();
        }
        // A holder without a registry key maps to the default.json entry when one was loaded.
        return "default";
    }

    public static ArmorWobbleConfig getDefault() {
        if (!initialized) init();
        // While DEFAULT_CONFIG is still null, each call returns a new field-default instance
        // instead of a shared one.
        return DEFAULT_CONFIG != null ? DEFAULT_CONFIG : new ArmorWobbleConfig();
    }

    /**
     * Gets config by material name directly.
     */
    public static ArmorWobbleConfig getByMaterial(String material) {
        if (!initialized) init();
        // material must be non-null; the lookup lowercases it to match lowercase keys.
        return CONFIGS.getOrDefault(material.toLowerCase(), DEFAULT_CONFIG);
    }
}
