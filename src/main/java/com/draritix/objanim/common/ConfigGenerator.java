/*
 * Builds default JSON animation configs for a player model and for several entities, blocks and
 * items, each stored as one pretty-printed UTF-8 file under a category directory from
 * MultiConfigLoader. The public entry point only writes an info log line and builds nothing. Each
 * private generator runs the same steps: resolve and create its category directory, return early
 * if the target file already exists so that file is left as is, fill a JsonObject with modelPath,
 * scope, animations, soundEffect, behavior, partAnimations, textureMapping and description, then
 * pass it to saveConfigFile. Only the player config fills partAnimations, through
 * addPartAnimation; the others write an empty object there.
 */
package com.draritix.objanim.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * Default OBJ animation configurations for the player model and common
 * objects. Automatic generation is currently disabled.
 */
public final class ConfigGenerator {
	/**
	 * Created once per class through java.util.logging; generators log at info when a file is
	 * written and at fine when an existing file is skipped.
	 */
	private static final Logger LOGGER = Logger.getLogger(ConfigGenerator.class.getName());
	/**
	 * One shared Gson with pretty printing, so every written file is indented multi-line JSON;
	 * Gson instances are thread-safe, so this single static instance serves every write.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * The class holds only static members, so the private constructor keeps it from being
	 * instantiated.
	 */
	private ConfigGenerator() {
	}

	/**
	 * Default config generation is disabled - models are only created via the
	 * Editor.
	 */
	public static void generateDefaultConfigs() {
		// Only logs a message; no directory is created and no file is read or written, so callers
		// get no configs from this call.
		LOGGER.info("[ConfigGenerator] \ud83d\udce2 Default config generation is disabled - models created only via Editor");
	}

	/**
	 * Generate Steve player model config.
	 */
	private static void generateSteveModel() throws IOException {
		// The category name picks the subdirectory; createDirectories on the next line succeeds
		// whether or not it already exists and also creates any missing parent directories.
		Path playerDir = MultiConfigLoader.getCategoryDirectory("players");
		Files.createDirectories(playerDir);

		Path file = playerDir.resolve("steve.json");
		// The existence check runs before any JSON is built, so a file already on disk is never
		// replaced by this method, even if its content differs from these defaults.
		if (Files.exists(file)) {
			LOGGER.fine("[ConfigGenerator] steve.json already exists - skipping");
			return;
		}

		// JsonObject keeps insertion order, so the keys appear in the written file in the order
		// they are added below.
		JsonObject config = new JsonObject();

		// Model definition
		config.addProperty("modelPath", "objanim:models/obj/steve.obj");
		config.addProperty("scope", "single");

		// Player state animations
		JsonObject animations = new JsonObject();
		// Maps each player state name to an animation name, for example "walk" to "steve_walk";
		// nine states are listed, more than any other generator here.
		animations.addProperty("idle", "steve_idle");
		animations.addProperty("walk", "steve_walk");
		animations.addProperty("run", "steve_run");
		animations.addProperty("jump", "steve_jump");
		animations.addProperty("fall", "steve_fall");
		animations.addProperty("attack", "steve_attack");
		animations.addProperty("block", "steve_block");
		animations.addProperty("swim", "steve_swim");
		animations.addProperty("climb", "steve_climb");
		config.add("animations", animations);

		config.addProperty("soundEffect", "step.stone");
		config.addProperty("behavior", "player");

		// Per-part animations
		JsonObject partAnimations = new JsonObject();

		// Head: idle, walk, run
		addPartAnimation(partAnimations, "head", new String[] { "idle", "head_idle", "walk", "head_bob", "run",
				"head_bob_fast" });

		// Body: idle, walk, run
		addPartAnimation(partAnimations, "body", new String[] { "idle", "body_idle", "walk", "body_sway", "run",
				"body_run" });

		// Left arm: idle, walk, run
		addPartAnimation(partAnimations, "left_arm",
				new String[] { "idle", "arm_idle", "walk", "arm_swing", "run", "arm_swing_fast" });

		// Right arm: idle, walk, run
		addPartAnimation(partAnimations, "right_arm",
				new String[] { "idle", "arm_idle", "walk", "arm_swing", "run", "arm_swing_fast" });

		// Left leg: idle, walk, run
		addPartAnimation(partAnimations, "left_leg",
				new String[] { "idle", "leg_idle", "walk", "leg_stride", "run", "leg_stride_fast" });

		// Right leg: idle, walk, run
		addPartAnimation(partAnimations, "right_leg",
				new String[] { "idle", "leg_idle", "walk", "leg_stride", "run", "leg_stride_fast" });

		// partAnimations maps a part name to its own state-to-animation object; after the six
		// calls above it holds six parts, for example head becomes {idle: head_idle, walk:
		// head_bob, run: head_bob_fast}.
		config.add("partAnimations", partAnimations);

		// Texture mapping
		JsonObject textureMapping = new JsonObject();
		// Besides "default", this mapping adds a "skin_base" entry; every other generator sets
		// only "default".
		textureMapping.addProperty("default", "objanim:textures/entity/steve.png");
		textureMapping.addProperty("skin_base", "objanim:textures/entity/steve_skin.png");
		config.add("textureMapping", textureMapping);

		config.addProperty("description", "Steve player model with full animations");

		// Write to file
		saveConfigFile(file, config);
		// Reached only after saveConfigFile returns; if the write throws IOException, this log
		// line is skipped and the exception goes to the caller.
		LOGGER.info("[ConfigGenerator] \u2705 Generated steve.json");
	}

	/**
	 * Generate zombie mob model config.
	 */
	private static void generateZombieModel() throws IOException {
		// Zombie, slime and sheep all resolve the same "entities" directory, so their configs sit
		// side by side and only the file names keep them apart.
		Path entityDir = MultiConfigLoader.getCategoryDirectory("entities");
		Files.createDirectories(entityDir);

		Path file = entityDir.resolve("minecraft_zombie.json");
		if (Files.exists(file)) {
			LOGGER.fine("[ConfigGenerator] minecraft_zombie.json already exists - skipping");
			return;
		}

		JsonObject config = new JsonObject();

		config.addProperty("modelPath", "objanim:models/obj/zombie.obj");
		config.addProperty("scope", "single");

		JsonObject animations = new JsonObject();
		animations.addProperty("idle", "zombie_idle");
		animations.addProperty("walk", "zombie_walk");
		animations.addProperty("attack", "zombie_attack");
		animations.addProperty("death", "zombie_death");
		config.add("animations", animations);

		config.addProperty("soundEffect", "entity.zombie.step");
		config.addProperty("behavior", "zombie");

		// An empty object is still added, so the written file always has a partAnimations key even
		// when no part has its own animations.
		config.add("partAnimations", new JsonObject());
		JsonObject textureMapping = new JsonObject();
		textureMapping.addProperty("default", "objanim:textures/entity/zombie.png");
		config.add("textureMapping", textureMapping);

		config.addProperty("description", "Zombie with animations");

		saveConfigFile(file, config);
		LOGGER.info("[ConfigGenerator] \u2705 Generated minecraft_zombie.json");
	}

	/**
	 * Generate slime mob model config.
	 */
	private static void generateSlimeModel() throws IOException {
		Path entityDir = MultiConfigLoader.getCategoryDirectory("entities");
		Files.createDirectories(entityDir);

		Path file = entityDir.resolve("minecraft_slime.json");
		if (Files.exists(file)) {
			LOGGER.fine("[ConfigGenerator] minecraft_slime.json already exists - skipping");
			return;
		}

		JsonObject config = new JsonObject();

		config.addProperty("modelPath", "objanim:models/obj/slime.obj");
		config.addProperty("scope", "single");

		JsonObject animations = new JsonObject();
		animations.addProperty("idle", "slime_idle");
		animations.addProperty("move", "slime_move");
		animations.addProperty("jump", "slime_jump");
		animations.addProperty("attack", "slime_attack");
		config.add("animations", animations);

		config.addProperty("soundEffect", "entity.slime.squish");
		config.addProperty("behavior", "slime");

		config.add("partAnimations", new JsonObject());
		JsonObject textureMapping = new JsonObject();
		textureMapping.addProperty("default", "objanim:textures/entity/slime.png");
		config.add("textureMapping", textureMapping);

		config.addProperty("description", "Slime with animations");

		saveConfigFile(file, config);
		LOGGER.info("[ConfigGenerator] \u2705 Generated minecraft_slime.json");
	}

	/**
	 * Generate sheep mob model config.
	 */
	private static void generateSheepModel() throws IOException {
		Path entityDir = MultiConfigLoader.getCategoryDirectory("entities");
		Files.createDirectories(entityDir);

		Path file = entityDir.resolve("minecraft_sheep.json");
		if (Files.exists(file)) {
			LOGGER.fine("[ConfigGenerator] minecraft_sheep.json already exists - skipping");
			return;
		}

		JsonObject config = new JsonObject();

		config.addProperty("modelPath", "objanim:models/obj/sheep.obj");
		config.addProperty("scope", "single");

		JsonObject animations = new JsonObject();
		animations.addProperty("idle", "sheep_idle");
		animations.addProperty("walk", "sheep_walk");
		animations.addProperty("eat", "sheep_eat");
		animations.addProperty("shear", "sheep_shear");
		config.add("animations", animations);

		config.addProperty("soundEffect", "entity.sheep.step");
		config.addProperty("behavior", "sheep");

		config.add("partAnimations", new JsonObject());
		JsonObject textureMapping = new JsonObject();
		textureMapping.addProperty("default", "objanim:textures/entity/sheep.png");
		config.add("textureMapping", textureMapping);

		config.addProperty("description", "Sheep with animations");

		saveConfigFile(file, config);
		LOGGER.info("[ConfigGenerator] \u2705 Generated minecraft_sheep.json");
	}

	/**
	 * Generate dirt block model config.
	 */
	private static void generateDirtBlockModel() throws IOException {
		// Block configs use a single "default" animation entry instead of per-state names, and
		// both blocks share the "blocks" directory.
		Path blockDir = MultiConfigLoader.getCategoryDirectory("blocks");
		Files.createDirectories(blockDir);

		Path file = blockDir.resolve("minecraft_dirt.json");
		if (Files.exists(file)) {
			LOGGER.fine("[ConfigGenerator] minecraft_dirt.json already exists - skipping");
			return;
		}

		JsonObject config = new JsonObject();

		config.addProperty("modelPath", "objanim:models/obj/dirt_block.obj");
		config.addProperty("scope", "single");

		JsonObject animations = new JsonObject();
		animations.addProperty("default", "dirt_idle");
		config.add("animations", animations);

		config.addProperty("soundEffect", "block.dirt.step");
		config.addProperty("behavior", "block");

		config.add("partAnimations", new JsonObject());
		JsonObject textureMapping = new JsonObject();
		textureMapping.addProperty("default", "objanim:textures/block/dirt.png");
		config.add("textureMapping", textureMapping);

		config.addProperty("description", "Dirt block with animation");

		saveConfigFile(file, config);
		LOGGER.info("[ConfigGenerator] \u2705 Generated minecraft_dirt.json");
	}

	/**
	 * Generate stone block model config.
	 */
	private static void generateStoneBlockModel() throws IOException {
		Path blockDir = MultiConfigLoader.getCategoryDirectory("blocks");
		Files.createDirectories(blockDir);

		Path file = blockDir.resolve("minecraft_stone.json");
		if (Files.exists(file)) {
			LOGGER.fine("[ConfigGenerator] minecraft_stone.json already exists - skipping");
			return;
		}

		JsonObject config = new JsonObject();

		config.addProperty("modelPath", "objanim:models/obj/stone_block.obj");
		config.addProperty("scope", "single");

		JsonObject animations = new JsonObject();
		animations.addProperty("default", "stone_idle");
		config.add("animations", animations);

		config.addProperty("soundEffect", "block.stone.step");
		config.addProperty("behavior", "block");

		config.add("partAnimations", new JsonObject());
		JsonObject textureMapping = new JsonObject();
		textureMapping.addProperty("default", "objanim:textures/block/stone.png");
		config.add("textureMapping", textureMapping);

		config.addProperty("description", "Stone block with animation");

		saveConfigFile(file, config);
		LOGGER.info("[ConfigGenerator] \u2705 Generated minecraft_stone.json");
	}

	/**
	 * Generate diamond sword model config.
	 */
	private static void generateDiamondSwordModel() throws IOException {
		// Item configs go to the "items" directory; each item lists only two animation states,
		// here idle and attack.
		Path itemDir = MultiConfigLoader.getCategoryDirectory("items");
		Files.createDirectories(itemDir);

		Path file = itemDir.resolve("minecraft_diamond_sword.json");
		if (Files.exists(file)) {
			LOGGER.fine("[ConfigGenerator] minecraft_diamond_sword.json already exists - skipping");
			return;
		}

		JsonObject config = new JsonObject();

		config.addProperty("modelPath", "objanim:models/obj/diamond_sword.obj");
		config.addProperty("scope", "single");

		JsonObject animations = new JsonObject();
		animations.addProperty("idle", "sword_idle");
		animations.addProperty("attack", "sword_attack");
		config.add("animations", animations);

		config.addProperty("soundEffect", "item.sword.attack");
		config.addProperty("behavior", "sword");

		config.add("partAnimations", new JsonObject());
		JsonObject textureMapping = new JsonObject();
		textureMapping.addProperty("default", "objanim:textures/item/diamond_sword.png");
		config.add("textureMapping", textureMapping);

		config.addProperty("description", "Diamond sword with animations");

		saveConfigFile(file, config);
		LOGGER.info("[ConfigGenerator] \u2705 Generated minecraft_diamond_sword.json");
	}

	/**
	 * Generate diamond pickaxe model config.
	 */
	private static void generateDiamondPickaxeModel() throws IOException {
		Path itemDir = MultiConfigLoader.getCategoryDirectory("items");
		Files.createDirectories(itemDir);

		Path file = itemDir.resolve("minecraft_diamond_pickaxe.json");
		if (Files.exists(file)) {
			LOGGER.fine("[ConfigGenerator] minecraft_diamond_pickaxe.json already exists - skipping");
			return;
		}

		JsonObject config = new JsonObject();

		config.addProperty("modelPath", "objanim:models/obj/diamond_pickaxe.obj");
		config.addProperty("scope", "single");

		JsonObject animations = new JsonObject();
		animations.addProperty("idle", "pickaxe_idle");
		animations.addProperty("mine", "pickaxe_mine");
		config.add("animations", animations);

		config.addProperty("soundEffect", "item.pickaxe.attack");
		config.addProperty("behavior", "pickaxe");

		config.add("partAnimations", new JsonObject());
		JsonObject textureMapping = new JsonObject();
		textureMapping.addProperty("default", "objanim:textures/item/diamond_pickaxe.png");
		config.add("textureMapping", textureMapping);

		config.addProperty("description", "Diamond pickaxe with animations");

		saveConfigFile(file, config);
		LOGGER.info("[ConfigGenerator] \u2705 Generated minecraft_diamond_pickaxe.json");
	}

	// ==================== HELPER METHODS ====================

	/**
	 * Adds a part entry built from alternating state/animation pairs; a trailing
	 * unpaired key is ignored and empty parts are skipped.
	 */
	private static void addPartAnimation(JsonObject partAnimations, String part, String[] keyValues) {
		// Walks keyValues two at a time, reading index i as the state and i+1 as the animation;
		// for {"idle","a","walk"} (length 3), i=0 adds idle to a, then i=2 fails the i+1 < 3 test,
		// so the lone "walk" is dropped.
		JsonObject partAnim = new JsonObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			if (i + 1 < keyValues.length) {
				// addProperty replaces an existing key, so if a state appears twice in keyValues
				// the later animation name wins.
				partAnim.addProperty(keyValues[i], keyValues[i + 1]);
			}
		}
		// An empty or single-element array leaves partAnim empty, and then no key for that part is
		// added to partAnimations at all.
		if (partAnim.size() > 0) {
			partAnimations.add(part, partAnim);
		}
	}

	/**
	 * Files.newOutputStream with no options creates the file or truncates an existing one, and the
	 * writer encodes explicitly as UTF-8 instead of the platform default.
	 */
	private static void saveConfigFile(Path file, JsonObject config) throws IOException {
		// try-with-resources flushes and closes the writer and the underlying stream even when
		// toJson throws; the IOException still reaches the caller.
		try (Writer writer = new OutputStreamWriter(Files.newOutputStream(file), StandardCharsets.UTF_8)) {
			GSON.toJson(config, writer);
		}
	}
}
