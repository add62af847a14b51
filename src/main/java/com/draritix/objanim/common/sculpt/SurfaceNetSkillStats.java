/*
 * Keeps per-player movement skill progress (a level and XP for each Skill) and one stamina pool in
 * the player's persistent NBT, under one root compound, and turns them into gameplay multipliers.
 * The server-side paths (award, awardMovement, trySpendStamina, tickStamina, buyLevelWithVanillaXp
 * and applyServerSnapshot) change the tags and call SurfaceNetSkillSyncManager.markDirty. The
 * client receives values through applySnapshot, which only runs on the client. Every read goes
 * through skillTag or rootTag, which create missing compounds and rewrite out-of-range values, so
 * even the getters write to player data. The multipliers grow linearly with level / MAX_LEVEL and
 * are clamped to fixed bounds.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.network.SurfaceNetSkillSyncManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class SurfaceNetSkillStats {
    /**
     * Compound in persistent data that holds one sub-compound per skill id plus the Stamina float.
     */
    private static final String ROOT_KEY = "ObjAnimSurfaceNetSkills";
    private static final String XP_KEY = "Xp";
    private static final String LEVEL_KEY = "Level";
    private static final String STAMINA_KEY = "Stamina";
    /**
     * Stamina is kept within 0..100, and a missing or non-finite value reads as full.
     */
    private static final float MAX_STAMINA = 100.0F;
    /**
     * Upper bound for every stored level; levelRatio divides by it, so level 90 gives a ratio of
     * 1.0.
     */
    public static final int MAX_LEVEL = 90;

    private SurfaceNetSkillStats() {
    }

    /**
     * The id is the NBT key of the skill's sub-compound, and declaration order sets the array
     * index used by the snapshot methods, so reordering changes the snapshot layout.
     */
    public enum Skill {
        ENDURANCE("endurance", "Ausdauer"),
        CLIMBING("climbing", "Steigung"),
        DOWNHILL("downhill", "Abstieg"),
        BALANCE("balance", "Balance"),
        JUMP("jump", "Sprung"),
        DIGGING("digging", "Graben");

        private final String id;
        private final String displayName;

        Skill(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String id() {
            return this.id;
        }

        public String displayName() {
            return this.displayName;
        }

        /**
         * Case-sensitive linear scan that returns null for a null or unknown id.
         */
        public static Skill byId(String id) {
            if (id == null) {
                return null;
            }
            for (Skill skill : values()) {
                if (skill.id.equals(id)) {
                    return skill;
                }
            }
            return null;
        }
    }

    public static int level(Player player, Skill skill) {
        if (player == null) {
            return 0;
        }
        return clampLevel(skillTag(player, skill).getInt(LEVEL_KEY));
    }

    public static int xp(Player player, Skill skill) {
        if (player == null) {
            return 0;
        }
        return Math.max(0, skillTag(player, skill).getInt(XP_KEY));
    }

    /**
     * Server-only. Adds the amount, then turns XP into levels while xp >= xpForNextLevel(level)
     * and carries the remainder. For example, level 0 with 80 XP plus 20 gives 100; that is at
     * least 90, so the result is level 1 with 10 XP, and level 1 then needs 127. At MAX_LEVEL the
     * loop exits at once, so XP keeps piling up without levelling.
     */
    public static void award(Player player, Skill skill, int amount) {
        if (player == null || skill == null || amount <= 0 || player.level().isClientSide) {
            return;
        }

        CompoundTag tag = skillTag(player, skill);
        int xp = Math.max(0, tag.getInt(XP_KEY));
        int level = clampLevel(tag.getInt(LEVEL_KEY));
        int previousXp = xp;
        int previousLevel = level;

        // Capped at Integer.MAX_VALUE so repeated awards cannot wrap to a negative total.
        xp = safeAdd(xp, amount);

        while (level < MAX_LEVEL) {
            int needed = xpForNextLevel(level);

            if (xp < needed) {
                break;
            }

            xp -= needed;
            level++;
        }

        // Skips the write and the sync when nothing changed, which happens when XP is already
        // capped.
        if (xp != previousXp || level != previousLevel) {
            tag.putInt(XP_KEY, xp);
            tag.putInt(LEVEL_KEY, level);
            SurfaceNetSkillSyncManager.markDirty(player);
        }
    }

    /**
     * The thresholds are per-step height changes, and the branches exclusive: a step with both
     * rise and drop counts only as a climb. For example, rise 0.1 while sprinting gives CLIMBING
     * +2, ENDURANCE +1 and BALANCE +1. Sprinting on flat ground gives ENDURANCE only.
     */
    public static void awardMovement(Player player, double rise, double drop, boolean sprinting) {
        if (player == null || player.level().isClientSide) {
            return;
        }

        if (rise > 0.035D) {
            award(player, Skill.CLIMBING, sprinting ? 2 : 1);
            award(player, Skill.ENDURANCE, 1);

            if (rise > 0.09D || sprinting) {
                award(player, Skill.BALANCE, 1);
            }
        } else if (drop > 0.05D) {
            award(player, Skill.DOWNHILL, 1);

            if (drop > 0.12D || sprinting) {
                award(player, Skill.BALANCE, 1);
            }
        } else if (sprinting) {
            award(player, Skill.ENDURANCE, 1);
        }
    }

    public static double maxSurfaceClimbStep(Player player) {
        return SurfaceNetMovementCapabilities.forPlayer(player).maxSurfaceRise();
    }

    /**
     * Passes the grade and three level ratios, each 0..1, to the slope policy.
     */
    public static double downhillSpeedMultiplier(Player player, double grade) {
        return SurfaceNetSlopePolicy.downhillSpeedMultiplier(
                grade,
                levelRatio(player, Skill.DOWNHILL),
                levelRatio(player, Skill.ENDURANCE),
                levelRatio(player, Skill.BALANCE)
        );
    }

    public static double sprintSpeedMultiplier(Player player) {
        // Ranges from 1.45 at endurance level 0 to 1.75 at MAX_LEVEL.
        return clamp(1.45D + levelRatio(player, Skill.ENDURANCE) * 0.30D, 1.45D, 1.80D);
    }

    /**
     * Scales only the bonus above 1.0 by stamina. The factor is 0.65 + 0.6 * ratio capped at 1, so
     * the full bonus applies from about 58% stamina up. For example, a level multiplier of 1.45
     * with empty stamina gives 1 + 0.45 * 0.65 = 1.2925.
     */
    public static double surfaceSprintSpeedMultiplier(Player player) {
        double ratio = staminaRatio(player);
        double levelMultiplier = sprintSpeedMultiplier(player);
        double staminaFactor = Math.max(0.65D, Math.min(1.0D, 0.65D + ratio * 0.60D));
        return 1.0D + (levelMultiplier - 1.0D) * staminaFactor;
    }

    /**
     * A null player reads as full. Seeds a missing key with 100, replaces NaN or infinite values
     * with 100, clamps, and writes the result back.
     */
    public static float stamina(Player player) {
        if (player == null) {
            return MAX_STAMINA;
        }
        CompoundTag root = rootTag(player);
        if (!root.contains(STAMINA_KEY)) {
            root.putFloat(STAMINA_KEY, MAX_STAMINA);
        }
        float value = root.getFloat(STAMINA_KEY);
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            value = MAX_STAMINA;
        }
        value = (float) clamp(value, 0.0D, MAX_STAMINA);
        root.putFloat(STAMINA_KEY, value);
        return value;
    }

    public static double staminaRatio(Player player) {
        return stamina(player) / MAX_STAMINA;
    }

    /**
     * Returns true without spending for a null player, a non-positive cost, the client, creative
     * or spectator, so callers treat true as permission. When stamina is short it returns false
     * and spends nothing, so there is no partial spend.
     */
    public static boolean trySpendStamina(Player player, float cost) {
        if (player == null || cost <= 0.0F) {
            return true;
        }
        if (player.level().isClientSide || player.isCreative() || player.isSpectator()) {
            return true;
        }

        float current = stamina(player);
        if (current < cost) {
            return false;
        }

        CompoundTag root = rootTag(player);
        root.putFloat(STAMINA_KEY, (float) clamp(current - cost, 0.0D, MAX_STAMINA));
        SurfaceNetSkillSyncManager.markDirty(player);
        return true;
    }

    /**
     * One call drains stamina while sprinting on the surface with stamina left, and regenerates it
     * otherwise. Drain falls from 1.18 to 0.76 as endurance rises; regen rises from 0.42 to 0.76
     * and is scaled by 0.55 off the ground. At endurance ratio 0.5, drain is 0.97 and ground regen
     * is 0.59.
     */
    public static void tickStamina(Player player, boolean sprintingOnSurface) {
        if (player == null || player.isSpectator() || player.getAbilities().flying) {
            return;
        }

        CompoundTag root = rootTag(player);
        // stamina() normalizes the stored key, so the compare below reads a clean value.
        float current = stamina(player);
        double endurance = levelRatio(player, Skill.ENDURANCE);

        if (sprintingOnSurface && current > 0.0F) {
            float drain = (float) (1.18D - endurance * 0.42D);
            current -= drain;
            award(player, Skill.ENDURANCE, 1);
        } else {
            float regen = (float) (0.42D + endurance * 0.34D);
            current += player.onGround() ? regen : regen * 0.55F;
        }

        float updated = (float) clamp(current, 0.0D, MAX_STAMINA);
        // Writes and marks dirty only on change, so a full, idle stamina pool does not sync every
        // tick.
        if (Float.compare(updated, root.getFloat(STAMINA_KEY)) != 0) {
            root.putFloat(STAMINA_KEY, updated);
            SurfaceNetSkillSyncManager.markDirty(player);
        }
    }

    public static double jumpHeightMultiplier(Player player) {
        // Reaches 1.28 only with JUMP and BALANCE both at MAX_LEVEL (1 + 0.24 + 0.04).
        return clamp(1.0D + levelRatio(player, Skill.JUMP) * 0.24D + levelRatio(player, Skill.BALANCE) * 0.04D, 1.0D, 1.28D);
    }

    /**
     * Reaches 1.45 only with all three skills at MAX_LEVEL.
     */
    public static double jumpRangeMultiplier(Player player) {
        return clamp(
                1.0D
                        + levelRatio(player, Skill.JUMP) * 0.30D
                        + levelRatio(player, Skill.ENDURANCE) * 0.10D
                        + levelRatio(player, Skill.BALANCE) * 0.05D,
                1.0D,
                1.45D
        );
    }

    public static double diggingStrengthMultiplier(Player player) {
        return diggingStrengthMultiplier(level(player, Skill.DIGGING));
    }

    public static double diggingRadiusMultiplier(Player player) {
        return diggingRadiusMultiplier(level(player, Skill.DIGGING));
    }

    /**
     * These overloads take a raw level and clamp it, so they work without a player. Level 45 gives
     * strength 1.225 and radius 1.10.
     */
    public static double diggingStrengthMultiplier(int level) {
        return clamp(1.0D + (double) clampLevel(level) / (double) MAX_LEVEL * 0.45D, 1.0D, 1.45D);
    }

    public static double diggingRadiusMultiplier(int level) {
        return clamp(1.0D + (double) clampLevel(level) / (double) MAX_LEVEL * 0.20D, 1.0D, 1.20D);
    }

    /**
     * The cost grows quadratically: level 0 needs 90, level 1 needs 127, level 10 needs 90 + 320 +
     * 500 = 910, and level 89 needs 42543.
     */
    public static int xpForNextLevel(int level) {
        int clamped = clampLevel(level);
        return 90 + clamped * 32 + clamped * clamped * 5;
    }

    public static int upgradeCostForNextLevel(int level) {
        return xpForNextLevel(level);
    }

    /**
     * Converts vanilla level plus progress into total points: the points to reach the level, plus
     * the progress fraction times the points for the next level, rounded. Level 5 contributes 25 +
     * 30 = 55 before progress.
     */
    public static int vanillaXp(Player player) {
        if (player == null) {
            return 0;
        }
        int level = Math.max(0, player.experienceLevel);
        int progress = Math.round(Math.max(0.0F, player.experienceProgress)
                * Math.max(1, player.getXpNeededForNextLevel()));
        return safeAdd(totalXpForLevel(level), progress);
    }

    /**
     * Only reads, so it works on either side. Instabuild skips the cost check.
     */
    public static boolean canBuyLevelWithVanillaXp(Player player, Skill skill) {
        if (player == null || skill == null) {
            return false;
        }
        int level = level(player, skill);
        if (level >= MAX_LEVEL) {
            return false;
        }
        return player.getAbilities().instabuild || vanillaXp(player) >= upgradeCostForNextLevel(level);
    }

    /**
     * Server-only. Deducts the cost by rebuilding vanilla XP, leaves the skill's own XP progress
     * untouched, and raises the level by one.
     */
    public static boolean buyLevelWithVanillaXp(Player player, Skill skill) {
        if (player == null || skill == null || player.level().isClientSide) {
            return false;
        }
        int level = level(player, skill);
        if (level >= MAX_LEVEL) {
            return false;
        }
        int cost = upgradeCostForNextLevel(level);
        if (!player.getAbilities().instabuild) {
            int available = vanillaXp(player);
            if (available < cost) {
                return false;
            }
            setVanillaXp(player, available - cost);
        }
        CompoundTag tag = skillTag(player, skill);
        tag.putInt(LEVEL_KEY, clampLevel(level + 1));
        SurfaceNetSkillSyncManager.markDirty(player);
        return true;
    }

    /**
     * Arrays are indexed by Skill ordinal, and a null player gives all zeros.
     */
    public static int[] snapshotLevels(Player player) {
        Skill[] skills = Skill.values();
        int[] levels = new int[skills.length];
        for (int i = 0; i < skills.length; i++) {
            levels[i] = level(player, skills[i]);
        }
        return levels;
    }

    public static int[] snapshotXp(Player player) {
        Skill[] skills = Skill.values();
        int[] xp = new int[skills.length];
        for (int i = 0; i < skills.length; i++) {
            xp[i] = xp(player, skills[i]);
        }
        return xp;
    }

    /**
     * Client-only and lenient: a null or short array leaves the existing values, out-of-range
     * values are clamped, and non-finite stamina becomes full. It does not mark dirty.
     */
    public static void applySnapshot(Player player, int[] levels, int[] xp, float stamina) {
        if (player == null || !player.level().isClientSide) {
            return;
        }
        Skill[] skills = Skill.values();
        for (int i = 0; i < skills.length; i++) {
            CompoundTag tag = skillTag(player, skills[i]);
            if (levels != null && i < levels.length) {
                tag.putInt(LEVEL_KEY, clampLevel(levels[i]));
            }
            if (xp != null && i < xp.length) {
                tag.putInt(XP_KEY, Math.max(0, xp[i]));
            }
        }
        float safeStamina = Float.isFinite(stamina) ? (float) clamp(stamina, 0.0D, MAX_STAMINA) : MAX_STAMINA;
        rootTag(player).putFloat(STAMINA_KEY, safeStamina);
    }

    /**
     * Strict: rejects the whole snapshot if an array length differs from the skill count, a level
     * is outside 0..MAX_LEVEL, any XP is negative, or stamina is non-finite or out of range. All
     * checks finish before the first write, so a rejected snapshot changes nothing. The copied
     * arrays are what get checked and stored.
     */
    public static boolean applyServerSnapshot(ServerPlayer player, int[] levels, int[] xp, float stamina) {
        Skill[] skills = Skill.values();
        if (player == null
                || player.level().isClientSide
                || levels == null
                || xp == null
                || levels.length != skills.length
                || xp.length != skills.length
                || !Float.isFinite(stamina)
                || stamina < 0.0F
                || stamina > MAX_STAMINA) {
            return false;
        }

        int[] safeLevels = levels.clone();
        int[] safeXp = xp.clone();
        for (int i = 0; i < skills.length; i++) {
            if (safeLevels[i] < 0 || safeLevels[i] > MAX_LEVEL || safeXp[i] < 0) {
                return false;
            }
        }

        for (int i = 0; i < skills.length; i++) {
            CompoundTag tag = skillTag(player, skills[i]);
            tag.putInt(LEVEL_KEY, safeLevels[i]);
            tag.putInt(XP_KEY, safeXp[i]);
        }
        rootTag(player).putFloat(STAMINA_KEY, stamina);
        SurfaceNetSkillSyncManager.markDirty(player);
        SurfaceNetSkillSyncManager.forceSync(player);
        return true;
    }

    /**
     * Returns 0..1, and 0 for a null player.
     */
    public static double levelRatio(Player player, Skill skill) {
        return (double) level(player, skill) / (double) MAX_LEVEL;
    }

    /**
     * Stores a deep copy so later edits on one player do not show on the other. If the source has
     * no data, the target's existing data is kept.
     */
    public static void copy(Player from, Player to) {
        if (from == null || to == null) {
            return;
        }
        CompoundTag fromData = from.getPersistentData();
        if (!fromData.contains(ROOT_KEY, Tag.TAG_COMPOUND)) {
            return;
        }

        to.getPersistentData().put(ROOT_KEY, fromData.getCompound(ROOT_KEY).copy());
    }

    /**
     * Replaces a missing or wrongly typed entry with an empty compound, where missing keys read as
     * 0. Rewrites a stored level outside 0..MAX_LEVEL or a negative XP in place, so callers always
     * get in-range values.
     */
    private static CompoundTag skillTag(Player player, Skill skill) {
        CompoundTag root = rootTag(player);

        if (!root.contains(skill.id(), Tag.TAG_COMPOUND)) {
            root.put(skill.id(), new CompoundTag());
        }

        CompoundTag tag = root.getCompound(skill.id());
        int level = clampLevel(tag.getInt(LEVEL_KEY));
        int xp = Math.max(0, tag.getInt(XP_KEY));

        if (level != tag.getInt(LEVEL_KEY)) {
            tag.putInt(LEVEL_KEY, level);
        }
        if (xp != tag.getInt(XP_KEY)) {
            tag.putInt(XP_KEY, xp);
        }
        return tag;
    }

    /**
     * A value of another type under ROOT_KEY is replaced by an empty compound.
     */
    private static CompoundTag rootTag(Player player) {
        CompoundTag data = player.getPersistentData();

        if (!data.contains(ROOT_KEY, Tag.TAG_COMPOUND)) {
            data.put(ROOT_KEY, new CompoundTag());
        }

        return data.getCompound(ROOT_KEY);
    }

    private static int clampLevel(int level) {
        return Math.max(0, Math.min(MAX_LEVEL, level));
    }

    /**
     * Guards only positive overflow; callers pass non-negative values.
     */
    private static int safeAdd(int value, int amount) {
        long sum = (long) value + (long) amount;
        return sum > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
    }

    /**
     * Clears all three vanilla fields, then gives the points so vanilla works out level and
     * progress from the total. A negative amount becomes 0.
     */
    private static void setVanillaXp(Player player, int amount) {
        player.totalExperience = 0;
        player.experienceLevel = 0;
        player.experienceProgress = 0.0F;
        player.giveExperiencePoints(Math.max(0, amount));
    }

    /**
     * Total points needed to reach a level, in three quadratic pieces: level 16 needs 352, level
     * 17 needs 394, level 31 needs 1507 and level 32 needs 1628.
     */
    private static int totalXpForLevel(int level) {
        if (level <= 16) {
            return level * level + 6 * level;
        }
        if (level <= 31) {
            return (int) Math.floor(2.5D * level * level - 40.5D * level + 360.0D);
        }
        return (int) Math.floor(4.5D * level * level - 162.5D * level + 2220.0D);
    }

    /**
     * NaN passes through unchanged, which is why stamina is checked for finiteness before
     * clamping.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
