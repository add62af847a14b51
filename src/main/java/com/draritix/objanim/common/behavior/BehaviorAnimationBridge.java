/*
 * Chooses a server-side animation for each living entity from the behavior configs of its entity
 * type and passes it on as the entity's activity. Each call first advances the entity's fade
 * counter. Only on every fourth tickCount does it go on to look up the configs, which are cached
 * per type and flushed as a whole after more than 100 game ticks. From those it picks the enabled
 * behavior with the highest priority whose conditions hold. An animation is pushed only when the
 * chosen behavior id changes, and "idle" is set once when none applies. Per-entity state lives in
 * a static map keyed by UUID, which onEntityRemoved trims.
 */
package com.draritix.objanim.common.behavior;

import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.OBJEntityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;

public class BehaviorAnimationBridge {

    private static final Logger LOGGER = Logger.getLogger(BehaviorAnimationBridge.class.getName());

    private static final int UPDATE_INTERVAL_TICKS = 4;

    /**
     * This must equal the interval minus one for the bitwise test to select every fourth tick, so
     * it has to change together with UPDATE_INTERVAL_TICKS.
     */
    private static final int UPDATE_INTERVAL_MASK = 0x3;

    /**
     * A fadeProgress of 1 means no fade is running. lastUpdateTick stops the same tick from being
     * evaluated twice when both the single and the batch update reach an entity.
     */
    private static final class EntityState {
        String activeBehaviorId;
        String lastAnimation;
        float fadeProgress = 1.0f;
        int fadeTicks = 0;
        long lastUpdateTick = 0;
    }

    /**
     * An entry is created on an entity's first update and is removed only through onEntityRemoved.
     */
    private static final Map<UUID, EntityState> ENTITY_STATES = new ConcurrentHashMap<>(256);

    private static final Map<String, List<BehaviorConfig>> BEHAVIOR_CACHE = new ConcurrentHashMap<>(64);
    /**
     * This is the game time of the last flush, and every cached type is dropped at once when it
     * expires.
     */
    private static long BEHAVIOR_CACHE_TICK = 0;
    private static final int BEHAVIOR_CACHE_LIFETIME = 100;

    private static final List<LivingEntity> BATCH_QUEUE = new ArrayList<>(64);
    private static final int BATCH_SIZE = 32;
    private static int batchCounter = 0;

    public static void updateEntityAnimation(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide)
            return;

        UUID entityId = entity.getUUID();
        EntityState state = ENTITY_STATES.computeIfAbsent(entityId, k -> new EntityState());

        // The fade advances before the interval filter, so it moves on every call and not only
        // every fourth tick.
        updateFadeTransitionFast(state);

        int tick = entity.tickCount;
        // For example, tickCount 8 passes this test while 9, 10 and 11 return early.
        if ((tick & UPDATE_INTERVAL_MASK) != 0)
            return;
        if (state.lastUpdateTick == tick)
            return;
        state.lastUpdateTick = tick;

        String entityTypeId = getEntityTypeIdFast(entity);

        List<BehaviorConfig> configs = getCachedBehaviors(entityTypeId, entity);
        if (configs == null || configs.isEmpty())
            return;

        BehaviorConfig activeBehavior = findActiveBehaviorFast(entity, configs);

        if (activeBehavior != null) {
            // The animation restarts only when the behavior id changes, so a behavior that stays
            // active does not reset the activity every interval.
            if (!activeBehavior.behaviorId.equals(state.activeBehaviorId)) {
                state.activeBehaviorId = activeBehavior.behaviorId;
                startAnimationFast(entity, activeBehavior, state);
            }
        } else if (state.activeBehaviorId != null) {
            state.activeBehaviorId = null;
            setEntityActivity(entity, "idle");
        }
    }

    /**
     * Runs the same per-entity steps as updateEntityAnimation for each element, skipping null and
     * client-side entities instead of returning.
     */
    public static void updateEntitiesBatch(Collection<LivingEntity> entities) {
        if (entities == null || entities.isEmpty())
            return;

        long currentTick = 0;

        for (LivingEntity entity : entities) {
            if (entity == null || entity.level().isClientSide)
                continue;

            if (currentTick == 0) {
                currentTick = entity.level().getGameTime();
            }

            UUID entityId = entity.getUUID();
            EntityState state = ENTITY_STATES.computeIfAbsent(entityId, k -> new EntityState());

            updateFadeTransitionFast(state);

            int tick = entity.tickCount;
            if ((tick & UPDATE_INTERVAL_MASK) != 0)
                continue;
            if (state.lastUpdateTick == tick)
                continue;
            state.lastUpdateTick = tick;

            String entityTypeId = getEntityTypeIdFast(entity);
            List<BehaviorConfig> configs = getCachedBehaviors(entityTypeId, entity);
            if (configs == null || configs.isEmpty())
                continue;

            BehaviorConfig activeBehavior = findActiveBehaviorFast(entity, configs);

            if (activeBehavior != null) {
                if (!activeBehavior.behaviorId.equals(state.activeBehaviorId)) {
                    state.activeBehaviorId = activeBehavior.behaviorId;
                    startAnimationFast(entity, activeBehavior, state);
                }
            } else if (state.activeBehaviorId != null) {
                state.activeBehaviorId = null;
                setEntityActivity(entity, "idle");
            }

        }
    }

    private static String getEntityTypeIdFast(LivingEntity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }

    /**
     * With the cache tick at 150, game time 250 keeps the cache (a difference of exactly 100) and
     * 251 clears it. If the registry returns null, ConcurrentHashMap.computeIfAbsent stores
     * nothing, so that type is asked again on each call.
     */
    private static List<BehaviorConfig> getCachedBehaviors(String entityTypeId, LivingEntity entity) {
        long currentTick = entity.level().getGameTime();

        if (currentTick - BEHAVIOR_CACHE_TICK > BEHAVIOR_CACHE_LIFETIME) {
            BEHAVIOR_CACHE.clear();
            BEHAVIOR_CACHE_TICK = currentTick;
        }

        return BEHAVIOR_CACHE.computeIfAbsent(entityTypeId,
                k -> BehaviorRegistry.getInstance().getBehaviorsForEntityType(entityTypeId));
    }

    /**
     * The fade takes a fixed five steps: fadeTicks 1 to 5 give progress 0.2, 0.4, 0.6, 0.8 and
     * 1.0, and the counter then resets for the next fade.
     */
    private static void updateFadeTransitionFast(EntityState state) {
        if (state.fadeProgress >= 1.0f)
            return;

        state.fadeTicks++;
        state.fadeProgress = Math.min(1.0f, state.fadeTicks / 5.0f);

        if (state.fadeProgress >= 1.0f) {
            state.fadeTicks = 0;
        }
    }

    /**
     * The comparison is strict and starts at -1, so among equal priorities the earliest config
     * wins and a negative priority is never chosen. Conditions are evaluated only for configs that
     * would beat the current best.
     */
    private static BehaviorConfig findActiveBehaviorFast(LivingEntity entity, List<BehaviorConfig> configs) {
        BehaviorConfig best = null;
        int highestPriority = -1;

        for (int i = 0, size = configs.size(); i < size; i++) {
            BehaviorConfig config = configs.get(i);

            if (config.enabled && config.priority > highestPriority) {
                if (isBehaviorActiveFast(entity, config)) {
                    highestPriority = config.priority;
                    best = config;

                }
            }
        }

        return best;
    }

    /**
     * A behavior that is not VANILLA counts as active as soon as its conditions pass.
     */
    private static boolean isBehaviorActiveFast(LivingEntity entity, BehaviorConfig config) {

        if (!checkConditionsFast(entity, config))
            return false;

        if (config.type == BehaviorConfig.BehaviorType.VANILLA) {
            return isVanillaGoalActiveFast(entity, config.behaviorId);
        }

        return true;
    }

    /**
     * Only these three vanilla ids are recognized, and any other id reports inactive. The hash
     * comparison is a quick filter before equals confirms the match.
     */
    private static boolean isVanillaGoalActiveFast(LivingEntity entity, String behaviorId) {
        if (!(entity instanceof Mob))
            return false;

        int hash = behaviorId.hashCode();

        if (hash == "minecraft:panic".hashCode() && behaviorId.equals("minecraft:panic")) {
            return entity.getLastHurtByMob() != null;
        } else if (hash == "minecraft:breed".hashCode() && behaviorId.equals("minecraft:breed")) {
            return entity instanceof Animal && ((Animal) entity).isInLove();
        } else if (hash == "minecraft:follow_parent".hashCode() && behaviorId.equals("minecraft:follow_parent")) {
            return entity.isBaby();
        }

        return false;
    }

    /**
     * The conditions read here are timeOfDay, health, inWater and onGround, and any other key has
     * no effect.
     */
    private static boolean checkConditionsFast(LivingEntity entity, BehaviorConfig config) {
        Map<String, String> conditions = config.conditions;

        if (conditions.isEmpty())
            return true;

        String timeCondition = conditions.get("timeOfDay");
        if (timeCondition != null && !"ANY".equals(timeCondition)) {
            // Day is the first half of the 24000-tick cycle, so day time 13000 counts as night. A
            // timeOfDay value other than DAY, NIGHT or ANY imposes nothing.
            long dayTime = entity.level().getDayTime() % 24000;
            boolean isDay = dayTime < 12000;
            if ("DAY".equals(timeCondition) && !isDay)
                return false;
            if ("NIGHT".equals(timeCondition) && isDay)
                return false;
        }

        if (conditions.containsKey("health")) {
            // Health is compared as a fraction of max health, so 5 of 20 gives 0.25, which passes
            // a condition such as "<0.5".
            float healthRatio = entity.getHealth() / entity.getMaxHealth();
            if (!config.checkCondition("health", healthRatio))
                return false;
        }

        String inWater = conditions.get("inWater");
        if (inWater != null && !config.checkCondition("inWater", entity.isInWater())) {
            return false;
        }

        String onGround = conditions.get("onGround");
        if (onGround != null && !config.checkCondition("onGround", entity.onGround())) {
            return false;
        }

        return true;
    }

    /**
     * A fade is armed only when smooth transition is on and a different animation played before,
     * so an entity's first animation never fades.
     */
    private static void startAnimationFast(LivingEntity entity, BehaviorConfig config, EntityState state) {

        if (config.smoothTransition &&
                state.lastAnimation != null &&
                !state.lastAnimation.equals(config.animationName)) {
            state.fadeProgress = 0.0f;
            state.fadeTicks = 0;
        }

        setEntityActivity(entity, config.animationName);

        state.lastAnimation = config.animationName;
    }

    /**
     * Nothing happens for an entity that has no OBJEntityData.
     */
    private static void setEntityActivity(LivingEntity entity, String activity) {
        OBJEntityData data = OBJEntityManager.getData(entity);

        if (data != null) {
            data.setActivity(activity);

        }
    }

    public static void onEntityRemoved(UUID entityId) {
        ENTITY_STATES.remove(entityId);
    }

    /**
     * An untracked entity reports 1, meaning no fade in progress.
     */
    public static float getFadeProgress(UUID entityId) {
        EntityState state = ENTITY_STATES.get(entityId);
        return state != null ? state.fadeProgress : 1.0f;
    }

    public static void clearCaches() {
        BEHAVIOR_CACHE.clear();
        BEHAVIOR_CACHE_TICK = 0;

    }

    public static int getTrackedEntityCount() {
        return ENTITY_STATES.size();
    }
}
