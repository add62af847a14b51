/*
 * Tracks per-player climb grip state: a held flag, the last surface contact and a per-tick water
 * probe result. All three are kept in weak maps behind one lock. Writers set the flag or record or
 * clear a contact. Every contact query goes through contact(player, maxAge), which needs grip
 * held, no water body, the same level and an age inside the window. Contacts that are stale or
 * belong to another level are evicted on read. Windows are 0 ticks for fresh, 2 for attached and 6
 * for the steep normal and tangent.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.fluid.RealisticWaterBlock;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player climb grip state: whether grip is held and the most recently recorded surface
 * contact. Grip never counts as active while the player is in a body of water.
 */
public final class SurfaceNetClimbGripState {
    /**
     * Contacts older than the render limit are discarded; attachment queries need a contact at
     * most two ticks old.
     */
    private static final long ATTACHED_MAX_AGE_TICKS = 2L;
    /**
     * Also the hard eviction bound in contact(); any contact older than this is removed, whatever
     * window the caller asked for.
     */
    private static final long RENDER_CONTACT_MAX_AGE_TICKS = 6L;

    /**
     * One lock guards all three maps, since WeakHashMap itself has no synchronisation.
     */
    private static final Object STATE_LOCK = new Object();
    /** Weak keys must not retain unloaded players/levels. */
    private static final Map<Player, Boolean> ACTIVE = new WeakHashMap<>();
    private static final Map<Player, Contact> CONTACTS = new WeakHashMap<>();
    /**
     * Caches the last water probe per player together with the tick, position and box height it
     * was computed for.
     */
    private static final Map<Player, WaterContact> WATER_CONTACTS = new WeakHashMap<>();

    /**
     * Stores normalised vectors and the level game time at recording, which contact() uses to
     * compute age.
     */
    private record Contact(Level level, Vec3 normal, Vec3 tangent, boolean groundContact, long tick) {
    }

    private record WaterContact(Level level, long tick, double x, double y, double z,
                                double boxHeight, boolean water) {
    }

    /** Immutable contact snapshot with its age in ticks. */
    public record ContactSnapshot(Vec3 normal, Vec3 tangent, boolean groundContact, long ageTicks) {
    }

    private SurfaceNetClimbGripState() {
    }

    /** Marks grip as held or released; releasing also drops the recorded contact. */
    public static void set(Player player, boolean active) {
        if (player == null) {
            return;
        }
        synchronized (STATE_LOCK) {
            if (active) {
                ACTIVE.put(player, Boolean.TRUE);
            } else {
                // Releasing also drops the contact. Otherwise a re-grip within six ticks would see
                // the old contact again.
                ACTIVE.remove(player);
                CONTACTS.remove(player);
            }
        }
    }

    public static boolean isActive(Player player) {
        if (player == null) {
            return false;
        }
        final boolean active;
        synchronized (STATE_LOCK) {
            active = ACTIVE.containsKey(player);
        }
        // The lock is held only for the map lookup. The water probe runs after it, and only when
        // grip is held, because of the short-circuit.
        return active && !isWaterBody(player);
    }

    /** Records a steep contact normal without tangent or ground support. */
    public static void recordSteepContact(Player player, Vec3 normal) {
        recordAttachedContact(player, normal, Vec3.ZERO, false);
    }

    /** Records one attached surface; near-zero normals are ignored. */
    public static void recordAttachedContact(Player player, Vec3 normal, Vec3 tangent,
                                             boolean groundContact) {
        // The threshold is on squared length, so normals of length 1e-4 or less are dropped
        // without touching the stored contact.
        if (player == null || player.level() == null || normal == null
                || normal.lengthSqr() <= 1.0E-8) {
            return;
        }
        final Vec3 stableNormal = normal.normalize();
        // A missing or near-zero tangent is stored as Vec3.ZERO rather than null, so snapshots
        // always carry a vector.
        final Vec3 stableTangent = tangent != null && tangent.lengthSqr() > 1.0E-8
                ? tangent.normalize()
                : Vec3.ZERO;
        synchronized (STATE_LOCK) {
            // Replaces any earlier contact; only the latest one per player is kept.
            CONTACTS.put(player, new Contact(player.level(), stableNormal, stableTangent,
                    groundContact, player.level().getGameTime()));
        }
    }

    /** Drops the recorded contact. */
    public static void clearContact(Player player) {
        if (player != null) {
            synchronized (STATE_LOCK) {
                CONTACTS.remove(player);
            }
        }
    }

    /** The recorded steep contact normal while grip is held and the contact is fresh, or null. */
    public static Vec3 steepContactNormal(Player player) {
        // Uses the six-tick window, so it can return a normal after attachment queries have
        // already expired.
        ContactSnapshot contact = contact(player, RENDER_CONTACT_MAX_AGE_TICKS);
        return contact == null ? null : contact.normal();
    }

    /** Returns the tangent recorded with {@link #steepContactNormal}; null without a contact. */
    public static Vec3 steepContactTangent(Player player) {
        ContactSnapshot contact = contact(player, RENDER_CONTACT_MAX_AGE_TICKS);
        return contact == null ? null : contact.tangent();
    }

    /** Attachment: held grip plus a contact at most two ticks old. */
    public static ContactSnapshot attachedContact(Player player) {
        return contact(player, ATTACHED_MAX_AGE_TICKS);
    }

    /** Contact recorded in the current tick only. */
    public static ContactSnapshot freshAttachedContact(Player player) {
        // Window 0 accepts only a contact recorded at the current game time.
        return contact(player, 0L);
    }

    public static boolean isFreshlyAttached(Player player) {
        return freshAttachedContact(player) != null;
    }

    public static boolean isAttached(Player player) {
        return attachedContact(player) != null;
    }

    /** True when the attached contact was recorded with ground support. */
    public static boolean isGroundAttached(Player player) {
        ContactSnapshot contact = attachedContact(player);
        return contact != null && contact.groundContact();
    }

    public static boolean isSteepClimbing(Player player) {
        return steepContactNormal(player) != null;
    }

    /**
     * Example: a contact recorded at tick 100 is attached at tick 102 (age 2). At tick 103
     * attached returns null but the steep normal is still returned. At tick 107 (age 7) the
     * contact is evicted.
     */
    private static ContactSnapshot contact(Player player, long maxAgeTicks) {
        if (!isActive(player) || player.level() == null) {
            return null;
        }
        final Contact contact;
        synchronized (STATE_LOCK) {
            contact = CONTACTS.get(player);
            // A contact from a different level than the player's current one is discarded rather
            // than reused.
            if (contact == null || contact.level != player.level()) {
                CONTACTS.remove(player);
                return null;
            }

            final long age = player.level().getGameTime() - contact.tick;
            // A negative age means game time is now earlier than the recording tick; such contacts
            // are evicted like expired ones.
            if (age < 0L || age > RENDER_CONTACT_MAX_AGE_TICKS) {
                CONTACTS.remove(player);
                return null;
            }
            // Old enough to fail this caller's window but still within six ticks, so the contact
            // is kept for wider-window callers.
            if (age > maxAgeTicks) {
                return null;
            }
            return new ContactSnapshot(contact.normal, contact.tangent, contact.groundContact, age);
        }
    }

    /**
     * Water probe cached per tick; a change of position or bounding-box height forces a fresh
     * check.
     */
    public static boolean isWaterBody(Player player) {
        if (player == null) {
            return false;
        }
        final Level level = player.level();
        if (level == null) {
            return false;
        }
        final long tick = level.getGameTime();
        final WaterContact cached;
        synchronized (STATE_LOCK) {
            cached = WATER_CONTACTS.get(player);
        }
        final AABB currentBox = player.getBoundingBox();
        // The cached result is reused only for the same level and tick, with position and box
        // height matching within 1e-6. Moving or changing pose within a tick forces a recompute.
        if (cached != null && cached.level == level && cached.tick == tick
                && Math.abs(cached.x - player.getX()) <= 1.0e-6
                && Math.abs(cached.y - player.getY()) <= 1.0e-6
                && Math.abs(cached.z - player.getZ()) <= 1.0e-6
                && Math.abs(cached.boxHeight - currentBox.getYsize()) <= 1.0e-6) {
            return cached.water;
        }
        // Computed without holding the lock; concurrent callers may each compute, and the last put
        // wins.
        boolean water = computeWaterBody(player, level);
        synchronized (STATE_LOCK) {
            WATER_CONTACTS.put(player, new WaterContact(level, tick, player.getX(), player.getY(),
                    player.getZ(), currentBox.getYsize(), water));
        }
        return water;
    }

    private static boolean computeWaterBody(Player player, Level level) {
        // Vanilla water and eye-in-water checks short-circuit the block scan.
        if (player.isInWater() || player.isEyeInFluid(FluidTags.WATER)) {
            return true;
        }
        // The box is widened by 0.03 horizontally and 0.02 vertically, and the Y block range gets
        // another 0.02 each way, so water just touching the box is caught.
        final AABB box = player.getBoundingBox().inflate(0.03, 0.02, 0.03);
        final int minX = floor(box.minX), maxX = floor(box.maxX);
        final int minY = floor(box.minY - 0.02), maxY = floor(box.maxY + 0.02);
        final int minZ = floor(box.minZ), maxZ = floor(box.maxZ);
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    pos.set(x, y, z);
                    final BlockState state = level.getBlockState(pos);
                    if (RealisticWaterBlock.hasWater(state)) {
                        // Example: box minY 64.5 with a block at y = 64 at level 0.6 gives a top
                        // of 64.6, which is above 64.5, so this counts as water.
                        final double waterTop = y + RealisticWaterBlock.getWaterLevelFloat(state);
                        // The box top must rise more than 0.01 above the block floor, so barely
                        // grazing a water block from above does not count.
                        if (box.minY < waterTop && box.maxY > y + 0.01) {
                            return true;
                        }
                    }
                    // The vanilla fluid state of the same block is tested separately, so either
                    // kind of water counts.
                    final FluidState fluid = state.getFluidState();
                    if (fluid.is(FluidTags.WATER)) {
                        final double fluidTop = y + fluid.getHeight(level, pos);
                        if (box.minY < fluidTop && box.maxY > y + 0.01) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Truncation rounds toward zero, so negative non-integers step down one: −0.5 truncates to 0
     * and returns −1, while 2.0 stays 2.
     */
    private static int floor(double value) {
        final int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }
}
