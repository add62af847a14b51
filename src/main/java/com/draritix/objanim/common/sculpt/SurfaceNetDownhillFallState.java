/*
 * Tracks a per-player downhill fall as stumble, then downed, then rising. recordDownhill adds risk
 * from grade and speed, and triggerFall starts a stumble once enough sustained downhill ticks and
 * risk reach a skill-scaled trigger. tick counts down each phase and damps velocity; the server
 * begins the rise after MAX_DOWNED_TICKS or when asked. State sits in a weak map keyed by player
 * and is dropped when the player's level changes. Server phase changes go out through syncPhase,
 * and clients replace their local state in applyAuthoritativePhase; the render and movement
 * queries read that same state.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.network.SurfaceNetRecoverySyncPacket;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-authoritative downhill fall state, synced to tracking clients.
 * Steep, fast downhill movement builds risk; the Downhill and Balance skills
 * scale how much is added and how long stumbling and rising take.
 */
public final class SurfaceNetDownhillFallState
{
    /**
     * Weak keys let an entry vanish once its player object is unreachable; every read and write
     * goes through synchronized blocks in state() and remove().
     */
    private static final Map<Player, State> STATES = new WeakHashMap<>();
    /** Ticks a player stays downed before the server starts the rise. */
    private static final int MAX_DOWNED_TICKS = 400;
    /** Stumble duration before the Balance reduction. */
    private static final int BASE_STUMBLE_TICKS = 9;
    /**
     * Floor for the Balance-reduced stumble: a balance ratio of 1.0 gives 9 - 3 = 6, exactly this
     * value.
     */
    private static final int MIN_STUMBLE_TICKS = 6;
    /** Rise duration before the Downhill and Balance reductions. */
    private static final int BASE_RISE_TICKS = 30;
    /**
     * Floor for the skill-reduced rise: ratios of 1.0 for both skills give 30 - 8 - 4 = 18,
     * exactly this value.
     */
    private static final int MIN_RISE_TICKS = 18;

    private SurfaceNetDownhillFallState() {}

    /**
     * True in any of the stumble, downed or rise phases; these queries never create state, so an
     * untracked player reads as standing.
     */
    public static boolean isRecovering(Player player)
    {
        State state = state(player, false);
        return state != null && state.active();
    }

    public static boolean isDowned(Player player)
    {
        State state = state(player, false);
        return state != null && state.downed;
    }

    public static boolean isStumbling(Player player)
    {
        State state = state(player, false);
        return state != null && state.stumbleTicks > 0;
    }

    /** 0 at the stagger start, 1 when a downhill fall has completed. */
    public static float stumbleProgress(Player player)
    {
        return stumbleProgress(player, 0.0F);
    }

    /** Partial-tick variant for rendering. */
    public static float stumbleProgress(Player player, float partialTick)
    {
        State state = state(player, false);
        if (state == null || state.stumbleTicks <= 0
                || state.stumbleTotal <= 0)
            return 0.0F;
        // Subtracting the partial tick interpolates between game ticks: total 9, 3 ticks left and
        // partial 0.5 give remaining 2.5 and progress 1 - 2.5/9 ≈ 0.72.
        double remaining = Math.max(0.0, state.stumbleTicks
                - clamp01(partialTick));
        return (float)clamp01(1.0 - remaining / state.stumbleTotal);
    }

    /**
     * Recovery progress for both animation and control restriction: 0 while
     * stumbling ends or downed, 1 when not recovering.
     */
    public static float recoveryProgress(Player player)
    {
        return recoveryProgress(player, 0.0F);
    }

    /** Partial-tick variant. */
    public static float recoveryProgress(Player player, float partialTick)
    {
        State state = state(player, false);
        // While stumbling the value falls from 1 toward 0, it stays 0 while downed, and during the
        // rise it climbs back to 1; control scaling in limitRecoveryMove relies on this shape.
        if (state == null || !state.active()) return 1.0F;
        if (state.stumbleTicks > 0)
            return 1.0F - stumbleProgress(player, partialTick);
        if (state.downed || state.riseTotal <= 0) return 0.0F;
        double remaining = Math.max(0.0, state.riseTicks
                - clamp01(partialTick));
        // With riseTotal 24 and 12 ticks left this gives 0.5.
        return (float)clamp01(1.0 - remaining / state.riseTotal);
    }

    /**
     * 1 is the downed pose, 0 is standing. The blend is derived from the
     * gameplay phase itself.
     */
    public static float proneBlend(Player player)
    {
        return proneBlend(player, 0.0F);
    }

    /** Partial-tick variant; the gameplay phase remains unchanged. */
    public static float proneBlend(Player player, float partialTick)
    {
        State state = state(player, false);
        if (state == null || !state.active()) return 0.0F;
        if (state.stumbleTicks > 0)
            return smoothStep(stumbleProgress(player, partialTick));
        if (state.downed || state.riseTotal <= 0) return 1.0F;
        float progress = recoveryProgress(player, partialTick);
        /*
         * Stay fully prone for the first quarter of the rise, then ease
         * toward standing.
         */
        float standBlend = progress < 0.25F
                ? 0.0F
                : smoothStep((progress - 0.25F) / 0.75F);
        // Example: progress 0.625 maps to (0.625 - 0.25) / 0.75 = 0.5, smoothStep keeps 0.5, so
        // the pose is half prone.
        return 1.0F - standBlend;
    }

    /**
     * Constrain requested movement while the player is physically stumbling,
     * downed, or standing back up.
     */
    public static Vec3 limitRecoveryMove(Player player, Vec3 move)
    {
        State state = state(player, false);
        if (state == null || !state.active() || move == null) return move;
        if (state.stumbleTicks > 0)
        {
            // Control shrinks from 0.42 toward a 0.04 floor as the stumble advances, e.g. 0.21
            // halfway; vertical input is clamped to zero or less so the player cannot jump out.
            double control = Math.max(0.04, 0.42
                    * (1.0 - stumbleProgress(player)));
            return new Vec3(move.x * control, Math.min(move.y, 0.0),
                    move.z * control);
        }
        if (state.downed)
        {
            return new Vec3(move.x * 0.02, Math.min(move.y, 0.0),
                    move.z * 0.02);
        }
        // While rising, only the client scales the requested movement.
        if (!player.level().isClientSide) return move;

        // Horizontal control returns quadratically with rise progress.
        double progress = recoveryProgress(player);
        // Halfway through the rise this is 0.06 + 0.25 * 0.94 = 0.295 of the requested horizontal
        // move.
        double horizontalScale = 0.06 + progress * progress * 0.94;
        return new Vec3(move.x * horizontalScale,
                Math.min(move.y, 0.0), move.z * horizontalScale);
    }

    /**
     * Runs each tick on both sides; a player with no state returns at once, so only players that
     * recorded a steep sample or were given a fall pay any cost.
     */
    public static void tick(Player player)
    {
        State state = state(player, false);
        if (player == null || state == null) return;
        if (player.isSpectator() || player.getAbilities().flying
                || player.isFallFlying()
                || player.isPassenger()
                || player.isInWater()
                || player.isSwimming())
        {
            // Flying, riding, gliding, water or spectating cancels everything; phase 0 tells
            // observers to drop their copy.
            syncPhase(player, 0, 0, 0);
            remove(player, state);
            return;
        }
        long tick = player.level().getGameTime();
        // lastTick is shared with recordDownhill, so risk decays once per game tick: whichever
        // method runs first that tick applies its own factor (0.88 here, 0.97 there) and the other
        // skips it, including the downhillTicks decrement here.
        if (state.lastTick != tick)
        {
            state.risk *= 0.88;
            if (!state.active() && state.downhillTicks > 0)
                state.downhillTicks--;
            state.lastTick = tick;
        }
        if (state.stumbleTicks > 0)
        {
            state.stumbleTicks--;
            player.setSprinting(false);
            Vec3 velocity = player.getDeltaMovement();
            // Example: total 9 with 3 ticks left gives progress 0.667, damping 0.72 - 0.2 = 0.52
            // and vertical speed at most -0.065.
            double progress = state.stumbleTotal <= 0
                    ? 1.0
                    : 1.0 - (double)state.stumbleTicks / state.stumbleTotal;
            /*
             * Damp horizontal speed harder as the stumble progresses and
             * keep the player moving downward.
             */
            double horizontalDamping = 0.72 - progress * 0.30;
            player.setDeltaMovement(
                    velocity.x * horizontalDamping,
                    Math.min(velocity.y, -0.035 - progress * 0.045),
                    velocity.z * horizontalDamping);
            player.hasImpulse = true;
            // The last stumble tick enters the downed phase, cuts impact velocity to 16%
            // horizontally and broadcasts phase 2.
            if (state.stumbleTicks == 0)
            {
                state.downed = true;
                state.downedTicks = 0;
                Vec3 impact = player.getDeltaMovement();
                player.setDeltaMovement(impact.x * 0.16,
                        Math.min(impact.y, -0.08), impact.z * 0.16);
                syncPhase(player, 2, 0, 0);
            }
            return;
        }
        if (state.downed)
        {
            // Both sides count downed time, but only the server converts it into a rise after 400
            // ticks; clients learn of the rise through the phase 3 sync.
            state.downedTicks++;
            // Nearly freeze horizontal movement and block upward motion
            // while prone.
            player.setSprinting(false);
            Vec3 velocity = player.getDeltaMovement();
            player.setDeltaMovement(velocity.x * 0.05,
                    Math.min(velocity.y, 0.0), velocity.z * 0.05);
            player.hasImpulse = true;
            if (!player.level().isClientSide
                    && state.downedTicks >= MAX_DOWNED_TICKS)
            {
                beginRising(player, state);
            }
            return;
        }
        if (state.riseTicks > 0)
        {
            state.riseTicks--;
            player.setSprinting(false);
            Vec3 velocity = player.getDeltaMovement();
            // With riseTotal 24 and 12 ticks left, progress is exactly 0.5, so the lighter 0.38
            // scale already applies.
            double progress = state.riseTotal <= 0
                    ? 1.0
                    : 1.0 - (double)state.riseTicks / state.riseTotal;
            // Heavy damping for the first half of the rise, lighter after.
            double scale = progress < 0.50 ? 0.10 : 0.38;
            player.setDeltaMovement(velocity.x * scale,
                    Math.min(velocity.y, 0.0), velocity.z * scale);
            player.hasImpulse = true;
            // Ending the rise zeroes risk, so on the next tick the risk check below removes the
            // state.
            if (state.riseTicks == 0)
            {
                state.risk = 0.0;
                syncPhase(player, 0, 0, 0);
            }
            return;
        }
        // An idle state with decayed risk is discarded, keeping the map limited to players near a
        // fall.
        if (state.risk < 0.05) remove(player, state);
    }

    public static void recordDownhill(
            Player player,
            double grade,
            double horizontalSpeed,
            boolean sprinting)
    {
        if (player == null || player.isSpectator()
                || player.getAbilities().flying
                || player.isFallFlying()) return;
        // Only grade above 1.19 counts as steep; at or below it the sample is treated as recovery.
        double steepness = Math.max(0.0, grade - 1.19);
        State state = state(player, false);
        // Shallow samples never create state, so ordinary walking allocates nothing.
        if (state == null && steepness <= 0.0) return;
        if (state == null) state = state(player, true);
        // Samples are ignored during an active fall, so risk cannot rebuild until the rise ends.
        if (state.active()) return;
        long tick = player.level().getGameTime();
        if (state.lastTick != tick)
        {
            state.risk *= 0.97;
            state.lastTick = tick;
        }

        // At most one sample per game tick counts; lastRecordTick starts at Long.MIN_VALUE so the
        // first call always passes.
        if (state.lastRecordTick == tick) return;
        state.lastRecordTick = tick;

        // Leaving steep ground cancels 3 sustained ticks per sample and sheds 20% of risk on top
        // of the per-tick decay.
        if (steepness <= 0.0)
        {
            state.downhillTicks = Math.max(0, state.downhillTicks - 3);
            state.risk *= 0.80;
            return;
        }

        double downhillSkill = SurfaceNetSkillStats.levelRatio(
                player, SurfaceNetSkillStats.Skill.DOWNHILL);
        double balanceSkill = SurfaceNetSkillStats.levelRatio(
                player, SurfaceNetSkillStats.Skill.BALANCE);
        double speedStress = Math.max(
                0.0,
                horizontalSpeed - (sprinting ? 0.20 : 0.24));
        // Skill can cut the per-tick risk to no less than 22% of its base.
        double skillControl = Math.max(
                0.22,
                1.0 - downhillSkill * 0.50 - balanceSkill * 0.24);
        double sprintStress = sprinting ? 1.12 : 0.64;

        state.downhillTicks = Math.min(120, state.downhillTicks + 1);
        // Example: grade 2.0, speed 0.30, sprinting, zero skill gives steepness 0.81, speedStress
        // 0.10 and an increase of (0.972 + 0.26) * 1.12 ≈ 1.38 against a trigger of 9.
        state.risk += (steepness * 1.20 + speedStress * 2.60)
                * sprintStress * skillControl;
        // Skill raises the threshold; ratios of 1.0 for both skills give 9 + 14 + 8 = 31.
        double trigger = 9.0 + downhillSkill * 14.0 + balanceSkill * 8.0;
        int minSustainedTicks = sprinting ? 6 : 9;
        // Very steep, fast descents trigger sooner.
        if (grade > 2.50 && horizontalSpeed > 0.17)
        {
            // The steep-fast case lowers the threshold to 78% and sets the sustained minimum to 7,
            // which is shorter than 9 when walking but longer than 6 when sprinting.
            trigger *= 0.78;
            minSustainedTicks = 7;
        }
        // Both conditions are needed, so a single extreme sample cannot trip a fall before the
        // sustained minimum.
        if (state.downhillTicks >= minSustainedTicks && state.risk >= trigger)
            triggerFall(player, state);
    }

    /**
     * Start the same fall used by steep running from an outside cause. A
     * recovery already in progress is left as-is.
     */
    public static void triggerExternalFall(Player player)
    {
        if (player == null || player.isSpectator()
                || player.getAbilities().flying
                || player.isFallFlying()) return;
        // Creates state if missing so an outside cause can trigger a fall on a player who never
        // recorded downhill.
        State state = state(player, true);
        if (state == null || state.active()) return;
        triggerFall(player, state);
    }

    /**
     * Resets every counter so the fall always starts from a clean stumble, even when called with
     * leftover rise or risk values.
     */
    private static void triggerFall(Player player, State state)
    {
        double balance = SurfaceNetSkillStats.levelRatio(
                player, SurfaceNetSkillStats.Skill.BALANCE);
        // Example: balance 0.5 gives round(7.5) = 8 stumble ticks.
        int stumbleTotal = (int)Math.round(
                BASE_STUMBLE_TICKS - balance * 3.0);
        state.stumbleTotal = Math.max(MIN_STUMBLE_TICKS, stumbleTotal);
        state.stumbleTicks = state.stumbleTotal;
        state.downed = false;
        state.downedTicks = 0;
        state.riseTicks = 0;
        state.riseTotal = 0;
        state.risk = 0.0;
        state.downhillTicks = 0;
        player.setSprinting(false);
        Vec3 velocity = player.getDeltaMovement();
        /* Damp horizontal speed and keep the player moving downward. */
        player.setDeltaMovement(velocity.x * 0.72,
                Math.min(velocity.y, -0.035), velocity.z * 0.72);
        player.hasImpulse = true;
        SurfaceNetSkillStats.award(
                player, SurfaceNetSkillStats.Skill.DOWNHILL, 5);
        syncPhase(player, 1,
                state.stumbleTicks, state.stumbleTotal);
    }

    /**
     * Shared by the server timeout, the server request and the client prediction; it clears the
     * stumble and downed fields so active() is then true only through riseTicks.
     */
    private static void beginRising(Player player, State state)
    {
        double downhillSkill = SurfaceNetSkillStats.levelRatio(
                player, SurfaceNetSkillStats.Skill.DOWNHILL);
        double balanceSkill = SurfaceNetSkillStats.levelRatio(
                player, SurfaceNetSkillStats.Skill.BALANCE);
        // Example: downhill and balance ratios of 0.5 give round(30 - 4 - 2) = 24 rise ticks.
        int total = (int)Math.round(BASE_RISE_TICKS
                - downhillSkill * 8.0 - balanceSkill * 4.0);
        state.downed = false;
        state.stumbleTicks = 0;
        state.stumbleTotal = 0;
        state.downedTicks = 0;
        state.riseTotal = Math.max(MIN_RISE_TICKS, total);
        state.riseTicks = state.riseTotal;
        // Only the local player's own prediction sends a request to the server; syncPhase below
        // then does nothing on the client because the player is not a ServerPlayer.
        if (player.level().isClientSide && player.isLocalPlayer())
            SurfaceNetRecoverySyncPacket.sendRiseRequest();
        syncPhase(player, 3,
                state.riseTicks, state.riseTotal);
    }

    /** Server side: start rising if the player is downed. */
    public static void requestAuthoritativeRise(Player player)
    {
        // The downed check makes repeated requests harmless: a rise already under way is not
        // restarted.
        if (player == null || player.level().isClientSide) return;
        State state = state(player, false);
        if (state == null || !state.downed) return;
        beginRising(player, state);
    }

    /** Client-side prediction of a rise; the server state is authority. */
    public static void requestLocalRise(Player player)
    {
        if (player == null || !player.level().isClientSide) return;
        State state = state(player, false);
        if (state != null && state.downed) beginRising(player, state);
    }

    /** Bring a newly-tracking observer to the player's current shared phase. */
    public static void syncActivePhaseTo(
            ServerPlayer tracker,
            Player target)
    {
        // Sends only to the new tracker; with no active phase nothing is sent, which leaves that
        // client in the standing state.
        if (tracker == null || target == null || target.level().isClientSide)
            return;
        State state = state(target, false);
        if (state == null || !state.active()) return;
        final int phase;
        final int remaining;
        final int total;
        if (state.stumbleTicks > 0)
        {
            phase = 1;
            remaining = state.stumbleTicks;
            total = state.stumbleTotal;
        }
        else if (state.downed)
        {
            // The downed phase has no countdown on clients, so both counts are sent as zero.
            phase = 2;
            remaining = 0;
            total = 0;
        }
        else
        {
            phase = 3;
            remaining = state.riseTicks;
            total = state.riseTotal;
        }
        PacketDistributor.sendToPlayer(
                tracker,
                new SurfaceNetRecoverySyncPacket(
                        target.getId(), phase, remaining, total));
    }

    public static void applyAuthoritativePhase(
            Player player,
            int phase,
            int remaining,
            int total)
    {
        // Client only; phase 0 removes the state outright instead of leaving a zeroed entry.
        if (player == null || !player.level().isClientSide) return;
        if (phase == 0)
        {
            State existing = state(player, false);
            if (existing != null) remove(player, existing);
            return;
        }
        // The state is rebuilt from scratch so any local prediction is fully replaced by the
        // server's phase.
        State state = state(player, true);
        state.risk = 0.0;
        state.downhillTicks = 0;
        state.lastTick = player.level().getGameTime();
        state.stumbleTicks = 0;
        state.stumbleTotal = 0;
        state.downed = false;
        state.downedTicks = 0;
        state.riseTicks = 0;
        state.riseTotal = 0;
        if (phase == 1)
        {
            // Counts are clamped so the phase stays active: remaining 0 with total 9 still yields
            // one stumble tick left; unknown phase numbers leave a state with no active phase.
            state.stumbleTotal = Math.max(1, total);
            state.stumbleTicks = Math.max(
                    1, Math.min(state.stumbleTotal, remaining));
        }
        else if (phase == 2)
        {
            state.downed = true;
        }
        else if (phase == 3)
        {
            state.riseTotal = Math.max(1, total);
            state.riseTicks = Math.max(
                    1, Math.min(state.riseTotal, remaining));
        }
    }

    /** Phases: 0 standing, 1 stumbling, 2 downed, 3 rising. */
    private static void syncPhase(
            Player player,
            int phase,
            int remaining,
            int total)
    {
        // Non-server players send nothing, so client-side calls from tick and beginRising have no
        // network effect.
        if (player instanceof ServerPlayer)
        {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    player,
                    new SurfaceNetRecoverySyncPacket(
                            player.getId(), phase, remaining, total));
        }
    }

    private static State state(Player player, boolean create)
    {
        if (player == null) return null;
        synchronized (STATES)
        {
            State state = STATES.get(player);
            // Level identity is compared, so a dimension change discards the old state instead of
            // carrying a fall across.
            if (state != null && state.level != player.level())
            {
                STATES.remove(player);
                state = null;
            }
            if (state == null && create)
            {
                state = new State(player.level());
                STATES.put(player, state);
            }
            return state;
        }
    }

    private static void remove(Player player, State expected)
    {
        synchronized (STATES)
        {
            // Removes only if the entry is still the same object, so a state replaced in between
            // is not discarded.
            if (STATES.get(player) == expected) STATES.remove(player);
        }
    }

    private static float smoothStep(float value)
    {
        float x = (float)clamp01(value);
        // 3x² - 2x³ on the clamped input: 0 and 1 stay fixed and 0.5 maps to 0.5, with zero slope
        // at both ends.
        return x * x * (3.0F - 2.0F * x);
    }

    private static double clamp01(double value)
    {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Mutable per-player record; a phase is active when stumbleTicks or riseTicks is positive or
     * downed is set, and lastTick and lastRecordTick gate per-tick decay and sampling.
     */
    private static final class State
    {
        final Level level;
        /** Accumulated grade and speed exposure. */
        double risk;
        /** Recent sustained-downhill time, required before a fall triggers. */
        int downhillTicks;
        /** Short control loss at the moment the player starts falling. */
        int stumbleTicks;
        int stumbleTotal;
        /** Prone phase. */
        boolean downed;
        int downedTicks;
        int riseTicks;
        int riseTotal;
        long lastTick;
        long lastRecordTick = Long.MIN_VALUE;

        State(Level level)
        {
            this.level = level;
        }

        boolean active()
        {
            return stumbleTicks > 0 || downed || riseTicks > 0;
        }
    }
}
