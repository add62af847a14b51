/*
 * Turns spawn requests into live waves for one server level, sends each new wave once to nearby
 * players, then drives the waves' knockback tick by tick. spawn checks its inputs and the global
 * enable flag, appends the wave to the level's list (evicting the oldest past four) and broadcasts
 * a packet. Each server post-tick ages every wave, drops expired ones, and lets the front push
 * each crossed living entity or item once. The shared LIVE map holds per-level lists that spawn
 * and the tick handler both lock. Lists are removed once empty or when their level unloads.
 */
package com.draritix.objanim.common.shockwave;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.network.ShockwavePacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Spawns server-side shockwaves, broadcasts them to nearby clients and applies their knockback. */
@EventBusSubscriber(modid = "objanim")
public final class ServerShockwaveDispatcher {

    private ServerShockwaveDispatcher() {
    }

    /**
     * Upper bound on concurrent waves per level. When the cap is hit, the oldest wave is dropped.
     */
    private static final int MAX_LIVE_PER_LEVEL = 4;

    /** Slack past the wave's support radius before a client is excluded from the broadcast. */
    private static final double BROADCAST_MARGIN_BLOCKS = 48.0;

    /**
     * Waves per level in spawn order, oldest at index 0; each list is locked on itself because
     * spawn and the tick handler both change it.
     */
    private static final Map<ServerLevel, List<Live>> LIVE = new ConcurrentHashMap<>();

    /**
     * Server-side state of one wave: the wave itself, the UUIDs it has already pushed, and its age
     * in seconds.
     */
    private static final class Live {
        final Shockwave wave;
        /**
         * Stops a wave from pushing the same entity twice, since the front only grows and a
         * crossed entity stays inside it on later ticks.
         */
        final Set<UUID> hit = new HashSet<>();
        float age;

        Live(Shockwave wave) {
            this.wave = wave;
        }
    }

    /** Spawns a sourceless shockwave - visual plus physics, no block damage - on this level. */
    public static void spawn(ServerLevel level, Vec3 origin, ShockwaveKind kind, float strength) {
        if (level == null || origin == null || kind == null) {
            return;
        }
        if (!SmoothTerrainConfigManager.isShockwaveEnabled()) {
            return;
        }
        // The Shockwave constructor clamps strength to [0.15, 3], so a trigger's scaled value can
        // be any float.
        Shockwave wave = new Shockwave(origin.x, origin.y, origin.z, kind, strength, level.getRandom().nextInt());
        List<Live> live = LIVE.computeIfAbsent(level, unused -> new ArrayList<>());
        synchronized (live) {
            // With the cap of 4, a fifth spawn evicts the oldest wave first, so the list never
            // holds more than four.
            while (live.size() >= MAX_LIVE_PER_LEVEL) {
                live.remove(0);
            }
            live.add(new Live(wave));
        }
        // Sent once, outside the lock; this class sends clients no later updates for the wave.
        broadcast(level, wave);
    }

    private static void broadcast(ServerLevel level, Shockwave wave) {
        // MACE_SMASH at strength 1 has support radius 19 + 1.7*3 + 0.85*2 = 25.8, so players
        // within 73.8 blocks of the origin get the packet.
        double reach = wave.supportRadius() + BROADCAST_MARGIN_BLOCKS;
        double reachSq = reach * reach;
        ShockwavePacket packet = ShockwavePacket.of(wave);
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(wave.x(), wave.y(), wave.z()) > reachSq) {
                continue;
            }
            PacketDistributor.sendToPlayer(player, packet);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        List<Live> live = LIVE.get(level);
        if (live == null) {
            return;
        }
        boolean knockback = SmoothTerrainConfigManager.isShockwaveKnockbackEnabled();
        synchronized (live) {
            // An empty list is removed on the tick after it empties; the next spawn recreates it
            // through computeIfAbsent.
            if (live.isEmpty()) {
                LIVE.remove(level);
                return;
            }
            Iterator<Live> it = live.iterator();
            while (it.hasNext()) {
                Live entry = it.next();
                // A fixed 0.05 s per post-tick, so age counts ticks at 20 per second, not wall
                // time.
                entry.age += 1.0F / 20.0F;
                // Expired waves are removed before any push: isAlive fails once age reaches the
                // scaled duration or the front passes the support radius.
                if (!entry.wave.isAlive(entry.age)) {
                    it.remove();
                    continue;
                }
                // Kinds with zero knockback power, such as WIND_CHARGE and PARRY_PULSE, still age
                // and expire but never query entities.
                if (knockback && entry.wave.profile().knockbackPower() > 0.0F) {
                    applyFront(level, entry);
                }
            }
        }
    }

    private static void applyFront(ServerLevel level, Live entry) {
        Shockwave wave = entry.wave;
        float front = wave.frontRadius(entry.age);
        if (front > wave.supportRadius()) {
            return;
        }
        // The box is a prefilter padded one block past the front; the squashed metric distance
        // below decides contact.
        double reach = front + 1.0;
        AABB box = new AABB(wave.x() - reach, wave.y() - reach, wave.z() - reach,
                wave.x() + reach, wave.y() + reach, wave.z() + reach);
        for (Entity entity : level.getEntities((Entity) null, box, ServerShockwaveDispatcher::isPushable)) {
            if (entry.hit.contains(entity.getUUID())) {
                continue;
            }
            double dist = wave.metricDistance(entity.getX(), entity.getY(), entity.getZ());
            // Entities beyond the front are not marked, so the growing front can still reach them
            // on a later tick.
            if (dist > front) {
                continue;
            }
            entry.hit.add(entity.getUUID());
            push(wave, entity, entry.age);
        }
    }

    /**
     * Only living entities and dropped items are pushed; dead entities and spectators are skipped.
     */
    private static boolean isPushable(Entity entity) {
        if (entity == null || !entity.isAlive() || entity.isSpectator()) {
            return false;
        }
        return entity instanceof LivingEntity || entity instanceof ItemEntity;
    }

    private static void push(Shockwave wave, Entity entity, float age) {
        double dx = entity.getX() - wave.x();
        double dy = entity.getY() - wave.y();
        double dz = entity.getZ() - wave.z();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        ShockwaveProfile profile = wave.profile();
        double metric = wave.metricDistance(entity.getX(), entity.getY(), entity.getZ());
        // MACE_SMASH at strength 1 hitting an entity at metric 5: falloff = 19 / 24 ≈ 0.79,
        // dropping toward 0.5 at the max radius.
        double falloff = wave.maxRadius() / Math.max(wave.maxRadius() + metric, 0.001);
        // That entity is reached at tick 5 (age 0.25 s, front 6 blocks); duration 1.15 gives
        // lifeFade ≈ 0.88, so power ≈ 1.6 * 0.79 * 0.88 ≈ 1.11.
        double power = profile.knockbackPower() * wave.strength() * falloff * wave.lifeFade(age);
        // Full knockback resistance (1.0) makes power 0, which the threshold below rejects.
        if (entity instanceof LivingEntity living) {
            power *= 1.0 - living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        }
        if (power <= 0.01) {
            return;
        }
        // Directly above or below the origin there is no horizontal direction, so only the upward
        // part applies.
        double nx = horiz > 0.0001 ? dx / horiz : 0.0;
        double nz = horiz > 0.0001 ? dz / horiz : 0.0;
        // For power 1.11 the impulse is about 0.95 outward and 0.73 up; every applied push lifts
        // by more than 0.12.
        Vec3 impulse = new Vec3(nx * power * 0.85, power * 0.55 + 0.12, nz * power * 0.85);
        entity.push(impulse.x, impulse.y, impulse.z);
        // Marks the entity so the server sends its changed velocity; players also get an explicit
        // motion packet because their client drives their own movement.
        entity.hurtMarked = true;
        if (entity instanceof ServerPlayer player) {
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Dropping the list on unload releases the level key and any waves still running.
        if (event.getLevel() instanceof ServerLevel level) {
            LIVE.remove(level);
        }
    }
}
