/*
 * Registers the /sndebug command tree with Brigadier and gives each branch a small handler that
 * does one of three things: flip a static switch, store a setting through
 * SmoothTerrainConfigManager, or report the current state back to the command source. Most
 * handlers that change a SmoothChunkMeshBuilder switch then call rebuildAllChunks, which queues a
 * mesh-cache clear and a full level-renderer reload onto the client thread. The far-batch texture
 * and flat toggles instead reset FarBatchRenderer regions. The screen handlers first pass
 * ranOnOwnClient, so client-only code runs only for the local player of a client process. The
 * capture handlers build a key=value snapshot of the source entity and pass it to
 * SurfaceDiagnosticApi, which holds the session state, so start has to come before mark and stop.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.client.ClientModBus;
import com.draritix.objanim.client.sculpt.FarBatchRenderer;
import com.draritix.objanim.client.sculpt.SmoothChunkMeshBuilder;
import com.draritix.objanim.client.sculpt.SurfaceNetsDebugger;
import com.draritix.objanim.common.sculpt.SnowSupportScan;
import com.draritix.objanim.common.sculpt.SnowTreadHandler;
import com.draritix.objanim.common.sculpt.SurfaceNetHybridStep;
import com.draritix.objanim.network.TrunkChopPacket;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Debug command for SurfaceNets logging.
 * Most subcommands need no permission - usable by all players for testing.
 * The combat, shockwave, capture and farbatch subcommands need operator rights.
 * <p>
 * Usage:
 * /sndebug start [name]  - Start a debug logging session
 * /sndebug stop          - Stop and save log file
 * /sndebug status        - Check current status
 */
public class SurfaceNetsDebugCommand {

    /**
     * Builds the whole tree under one root literal, then registers the alias that redirects to it.
     * The alias looks up the sndebug node from the dispatcher root, so it must be registered after
     * the main tree, or getChild would find nothing to redirect to. Branches with
     * requires(LEVEL_GAMEMASTERS) are refused and hidden for sources below operator level,
     * although the root and most branches are open to every source.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier checks every typed argument's bounds before a handler runs, so handlers can
        // divide or store values without checking them again. For example, percent is limited to
        // 0..200 and radius to 1..24. The bare /sndebug runs showStatus, the same handler as
        // /sndebug status. start without a name uses debug_session, capture start defaults to
        // surface_bug, and capture mark defaults to incident.
        dispatcher.register(Commands.literal("sndebug")
                .requires(source -> source.hasPermission(Commands.LEVEL_ALL))
                .executes(SurfaceNetsDebugCommand::showStatus)
                .then(Commands.literal("start")
                        .executes(ctx -> SurfaceNetsDebugCommand.startSession(ctx, "debug_session"))
                        .then(Commands.argument("name", StringArgumentType.string())
                                .executes(ctx -> SurfaceNetsDebugCommand.startSession(ctx, StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("stop")
                        .executes(SurfaceNetsDebugCommand::stopSession))
                .then(Commands.literal("status")
                        .executes(SurfaceNetsDebugCommand::showStatus))
                .then(Commands.literal("quick")
                        .executes(SurfaceNetsDebugCommand::quickSession))
                .then(Commands.literal("test")
                        .executes(SurfaceNetsDebugCommand::testFileCreation))
                .then(Commands.literal("diag")
                        .executes(SurfaceNetsDebugCommand::showDiagnostics))
                .then(Commands.literal("capture")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(SurfaceNetsDebugCommand::captureStatus)
                        .then(Commands.literal("start")
                                .executes(ctx -> SurfaceNetsDebugCommand.captureStart(ctx, "surface_bug"))
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .executes(ctx -> SurfaceNetsDebugCommand.captureStart(ctx,
                                                StringArgumentType.getString(ctx, "name")))))
                        .then(Commands.literal("mark")
                                .executes(ctx -> SurfaceNetsDebugCommand.captureMark(ctx, "incident"))
                                .then(Commands.argument("label", StringArgumentType.greedyString())
                                        .executes(ctx -> SurfaceNetsDebugCommand.captureMark(ctx,
                                                StringArgumentType.getString(ctx, "label")))))
                        .then(Commands.literal("status")
                                .executes(SurfaceNetsDebugCommand::captureStatus))
                        .then(Commands.literal("stop")
                                .executes(SurfaceNetsDebugCommand::captureStop)))
                .then(Commands.literal("forceon")
                        .executes(SurfaceNetsDebugCommand::forceEnableSurfaceNets))
                // ── Snow trails ──────────────────────────────────────────
                .then(Commands.literal("snowtrails")
                        .then(Commands.literal("players")
                                .then(Commands.literal("on").executes(c -> setSnowTrails(c, true, null)))
                                .then(Commands.literal("off").executes(c -> setSnowTrails(c, false, null))))
                        .then(Commands.literal("mobs")
                                .then(Commands.literal("on").executes(c -> setSnowTrails(c, null, true)))
                                .then(Commands.literal("off").executes(c -> setSnowTrails(c, null, false))))
                        .then(Commands.literal("on").executes(c -> setSnowTrails(c, true, true)))
                        .then(Commands.literal("off").executes(c -> setSnowTrails(c, false, false)))
                        .then(Commands.literal("trace")
                                .then(Commands.literal("on").executes(c -> setSnowTrace(c, true)))
                                .then(Commands.literal("off").executes(c -> setSnowTrace(c, false))))
                        .executes(SurfaceNetsDebugCommand::showSnowTrace))
                // ── Snow surface-net support scan ────────────────────────
                // Reports, around the player, which blocks the built-up snow
                // can rest on. Reads only.
                .then(Commands.literal("snow")
                        .then(Commands.literal("scan")
                                .executes(c -> scanSnowSupport(c, 8))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 24))
                                        .executes(c -> scanSnowSupport(c,
                                                IntegerArgumentType.getInteger(c, "radius"))))))
                // ── Greedy-merge (Full-Detail) ───────────────────────────
                .then(Commands.literal("greedy")
                        .then(Commands.literal("on").executes(c -> setGreedy(c, true)))
                        .then(Commands.literal("off").executes(c -> setGreedy(c, false))))
                // ── Kampf-Boden-Physik ────────────────────────────────────
                // Hangwinkel / Standfestigkeit / Paraden / Schilde.
                .then(Commands.literal("combat")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(SurfaceNetsDebugCommand::showCombatStatus)
                        .then(Commands.literal("on").executes(c -> setCombat(c, true)))
                        .then(Commands.literal("off").executes(c -> setCombat(c, false)))
                        .then(Commands.literal("footing")
                                .then(Commands.literal("on").executes(c -> setCombatFooting(c, true)))
                                .then(Commands.literal("off").executes(c -> setCombatFooting(c, false)))
                                .then(Commands.literal("strength")
                                        .then(Commands.argument("percent", IntegerArgumentType.integer(0, 200))
                                                .executes(SurfaceNetsDebugCommand::setCombatFootingStrength)))
                                .then(Commands.literal("debug")
                                        .then(Commands.literal("on").executes(c -> setCombatFootingDebug(c, true)))
                                        .then(Commands.literal("off").executes(c -> setCombatFootingDebug(c, false)))))
                        .then(Commands.literal("parry")
                                .then(Commands.literal("on").executes(c -> setCombatParry(c, true)))
                                .then(Commands.literal("off").executes(c -> setCombatParry(c, false)))
                                .then(Commands.literal("window")
                                        .executes(SurfaceNetsDebugCommand::showParryWindow)))
                        .then(Commands.literal("shields")
                                .then(Commands.literal("on").executes(c -> setCombatShieldTiers(c, true)))
                                .then(Commands.literal("off").executes(c -> setCombatShieldTiers(c, false))))
                        .then(Commands.literal("clash")
                                .then(Commands.literal("on").executes(c -> setCombatFlag(c, "clash", true)))
                                .then(Commands.literal("off").executes(c -> setCombatFlag(c, "clash", false))))
                        .then(Commands.literal("dodge")
                                .then(Commands.literal("on").executes(c -> setCombatFlag(c, "dodge", true)))
                                .then(Commands.literal("off").executes(c -> setCombatFlag(c, "dodge", false))))
                        .then(Commands.literal("swordblock")
                                .then(Commands.literal("on").executes(c -> setCombatFlag(c, "swordblock", true)))
                                .then(Commands.literal("off").executes(c -> setCombatFlag(c, "swordblock", false))))
                        .then(Commands.literal("grapple")
                                .then(Commands.literal("on").executes(c -> setCombatFlag(c, "grapple", true)))
                                .then(Commands.literal("off").executes(c -> setCombatFlag(c, "grapple", false))))
                        .then(Commands.literal("piercing")
                                .then(Commands.literal("on").executes(c -> setCombatFlag(c, "piercing", true)))
                                .then(Commands.literal("off").executes(c -> setCombatFlag(c, "piercing", false)))
                                .then(Commands.literal("debug")
                                        .then(Commands.literal("on").executes(c -> setPiercingDebug(c, true)))
                                        .then(Commands.literal("off").executes(c -> setPiercingDebug(c, false)))))
                        .then(Commands.literal("probe")
                                .executes(SurfaceNetsDebugCommand::probeFooting)))
                // ── Bodenschockwellen ─────────────────────────────────────
                // Master-Schalter + Staerke + je ein Schalter pro Effekt,
                // `test` zum Ausloesen vor den Fuessen, Beben-Knockback.
                .then(Commands.literal("shockwave")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(SurfaceNetsDebugCommand::showShockwaveStatus)
                        .then(Commands.literal("on").executes(c -> setShockwave(c, true)))
                        .then(Commands.literal("off").executes(c -> setShockwave(c, false)))
                        .then(Commands.literal("intensity")
                                .then(Commands.argument("percent", IntegerArgumentType.integer(0, 200))
                                        .executes(SurfaceNetsDebugCommand::setShockwaveIntensity)))
                        .then(Commands.literal("cracks")
                                .then(Commands.literal("on").executes(c -> setShockwaveCracks(c, true)))
                                .then(Commands.literal("off").executes(c -> setShockwaveCracks(c, false))))
                        .then(Commands.literal("shake")
                                .then(Commands.literal("on").executes(c -> setShockwaveShake(c, true)))
                                .then(Commands.literal("off").executes(c -> setShockwaveShake(c, false))))
                        .then(Commands.literal("particles")
                                .then(Commands.literal("on").executes(c -> setShockwaveParticles(c, true)))
                                .then(Commands.literal("off").executes(c -> setShockwaveParticles(c, false))))
                        .then(Commands.literal("knockback")
                                .then(Commands.literal("on").executes(c -> setShockwaveKnockback(c, true)))
                                .then(Commands.literal("off").executes(c -> setShockwaveKnockback(c, false))))
                        .then(Commands.literal("test")
                                .executes(ctx -> testShockwave(ctx, "mace_smash", 1f))
                                .then(Commands.argument("kind", StringArgumentType.word())
                                        .executes(ctx -> testShockwave(ctx,
                                                StringArgumentType.getString(ctx, "kind"), 1f))
                                        .then(Commands.argument("strength",
                                                        IntegerArgumentType.integer(10, 300))
                                                .executes(ctx -> testShockwave(ctx,
                                                        StringArgumentType.getString(ctx, "kind"),
                                                        IntegerArgumentType.getInteger(ctx, "strength") / 100f))))))
                // ── Stamm-Schneiden Diagnose ──────────────────────────────
                .then(Commands.literal("trunk")
                        .executes(c -> setTrunkDebug(c, !TrunkChopPacket.DEBUG))
                        .then(Commands.literal("on").executes(c -> setTrunkDebug(c, true)))
                        .then(Commands.literal("off").executes(c -> setTrunkDebug(c, false))))
                // ── Nur Diagnose ──────────────────────────────────────────
                .then(Commands.literal("aggressive")
                        .then(Commands.literal("on").executes(c -> setAggressive(c, true)))
                        .then(Commands.literal("off").executes(c -> setAggressive(c, false))))
                .then(Commands.literal("aggstart")
                        .then(Commands.argument("sections", IntegerArgumentType.integer(2, 32))
                                .executes(c -> setAggStart(c, IntegerArgumentType.getInteger(c, "sections")))))
                .then(Commands.literal("aggstrength")
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 3))
                                .executes(c -> setAggStrength(c, IntegerArgumentType.getInteger(c, "level")))))
                .then(Commands.literal("cheapmat")
                        .then(Commands.literal("on").executes(c -> setCheapMat(c, true)))
                        .then(Commands.literal("off").executes(c -> setCheapMat(c, false))))
                // ── Exakte Material-UVs ──────────────────────────────────
                .then(Commands.literal("exactuv")
                        .then(Commands.literal("on").executes(c -> setExactUv(c, true)))
                        .then(Commands.literal("off").executes(c -> setExactUv(c, false))))
                .then(Commands.literal("meshcache")
                        .then(Commands.literal("on").executes(c -> setMeshCache(c, true)))
                        .then(Commands.literal("off").executes(c -> setMeshCache(c, false))))
                // ── Perf-Counter ──────────────────────────────────────────
                .then(Commands.literal("perf")
                        .then(Commands.literal("on").executes(c -> setPerf(c, true)))
                        .then(Commands.literal("off").executes(c -> setPerf(c, false))))
                // ── STUCK-Trace ───────────────────────────────────────────
                .then(Commands.literal("stuck")
                        .then(Commands.literal("on").executes(c -> setStuckTrace(c, true)))
                        .then(Commands.literal("off").executes(c -> setStuckTrace(c, false))))
                // ── Material-FACE Kernel System-Analyse ──────────────────
                .then(Commands.literal("facefast")
                        .then(Commands.literal("on").executes(c -> setFaceFast(c, true)))
                        .then(Commands.literal("off").executes(c -> setFaceFast(c, false))))
                .then(Commands.literal("singlemat")
                        .then(Commands.literal("on").executes(c -> setSingleMat(c, true)))
                        .then(Commands.literal("off").executes(c -> setSingleMat(c, false))))
                .then(Commands.literal("aniso")
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 16))
                                .executes(c -> setAniso(c, IntegerArgumentType.getInteger(c, "level")))))
                // ── Großflächiges Fern-Drawcall-Batching (EXP) ───────────
                .then(Commands.literal("farbatch")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("on").executes(c -> setFarBatch(c, true)))
                        .then(Commands.literal("off").executes(c -> setFarBatch(c, false)))
                        .then(Commands.literal("radius")
                                .then(Commands.argument("sections", IntegerArgumentType.integer(1, 32))
                                        .executes(c -> setFarBatchRadius(c, IntegerArgumentType.getInteger(c, "sections")))))
                        .then(Commands.literal("boxes")
                                .then(Commands.literal("on").executes(c -> setFarBatchBoxes(c, true)))
                                .then(Commands.literal("off").executes(c -> setFarBatchBoxes(c, false))))
                        .then(Commands.literal("status").executes(SurfaceNetsDebugCommand::farBatchStatus))
                        .then(Commands.literal("flat")
                                .then(Commands.literal("on").executes(c -> setFarBatchFlat(c, true)))
                                .then(Commands.literal("off").executes(c -> setFarBatchFlat(c, false))))
                        // Fern-Sichtweite in Sections (8..32).
                        .then(Commands.literal("view")
                                .then(Commands.argument("sections", IntegerArgumentType.integer(8, 32))
                                        .executes(c -> setFarView(c, IntegerArgumentType.getInteger(c, "sections")))))
                        // Textur-Modus: AN -> Atlas (fern automatisch kleinste Mips), AUS -> Flaechenfarben.
                        .then(Commands.literal("tex")
                                .then(Commands.literal("on").executes(c -> setFarBatchTextured(c, true)))
                                .then(Commands.literal("off").executes(c -> setFarBatchTextured(c, false)))))
                .then(Commands.literal("screen").executes(SurfaceNetsDebugCommand::openLodScreen))
                .then(Commands.literal("collision").executes(SurfaceNetsDebugCommand::openCollisionScreen))
                .then(Commands.literal("blobs").executes(SurfaceNetsDebugCommand::openBlobScreen))
                .then(Commands.literal("lodstatus").executes(SurfaceNetsDebugCommand::lodStatus)));

        // Alias /surfacenetsdebug for convenience (also no permission)
        dispatcher.register(Commands.literal("surfacenetsdebug")
                .requires(source -> source.hasPermission(Commands.LEVEL_ALL))
                .redirect(dispatcher.getRoot().getChild("sndebug")));
    }

    /**
     * Each Boolean is tri-state. null leaves that flag unchanged, so the players branch passes
     * (value, null), the mobs branch passes (null, value), and the bare on/off branches pass the
     * same value for both.
     */
    private static int setSnowTrails(CommandContext<CommandSourceStack> c,
            Boolean players, Boolean mobs) {
        if (players != null) SnowTreadHandler.playersLeaveTrails = players;
        if (mobs != null) SnowTreadHandler.mobsLeaveTrails = mobs;
        // The reply reads both static fields after the assignments, so it always shows the full
        // current state, including the flag this call left alone.
        c.getSource().sendSuccess(() -> Component.literal(
                "[SNOW] Spuren: Spieler=" + SnowTreadHandler.playersLeaveTrails
                        + " Mobs=" + SnowTreadHandler.mobsLeaveTrails), false);
        return 1;
    }

    private static int setSnowTrace(CommandContext<CommandSourceStack> c, boolean on) {
        SnowTreadHandler.trace = on;
        // The counter map is emptied whether tracing is switched on or off. Turning it on starts
        // the tally from zero, and turning it off throws away what was collected.
        SnowTreadHandler.TRACE.clear();
        c.getSource().sendSuccess(() -> Component.literal(
                "[SNOW] Trace=" + on + " (Zaehler geleert). Jetzt ueber Schnee laufen, dann"
                        + " /sndebug snowtrails"), false);
        return 1;
    }

    private static int showSnowTrace(CommandContext<CommandSourceStack> c) {
        // The live shared map is read directly, not copied, so counters that keep rising while
        // this runs can show slightly different values between the sort and the reply.
        Map<String, AtomicInteger> trace = SnowTreadHandler.TRACE;
        c.getSource().sendSuccess(() -> Component.literal(
                "[SNOW] Spieler=" + SnowTreadHandler.playersLeaveTrails
                        + " Mobs=" + SnowTreadHandler.mobsLeaveTrails
                        + " Trace=" + SnowTreadHandler.trace), false);
        if (trace.isEmpty()) {
            c.getSource().sendSuccess(() -> Component.literal(
                    "[SNOW] Keine Zaehler. Entweder Trace aus, oder der Event feuert gar nicht."), false);
        } else {
            // Entries are ordered by descending count and cut to the 12 largest. With 30 distinct
            // keys, only the 12 most frequent are sent, one chat line each, indented under the
            // header.
            trace.entrySet().stream()
                    .sorted((a, b) -> b.getValue().get() - a.getValue().get())
                    .limit(12)
                    .forEach(e -> c.getSource().sendSuccess(
                            () -> Component.literal("  " + e.getKey() + " = " + e.getValue().get()), false));
        }
        return 1;
    }

    /**
     * The bare trunk literal passes the negation of TrunkChopPacket.DEBUG, read each time the
     * command runs, so repeating /sndebug trunk flips the flag back and forth. The on and off
     * literals set it explicitly.
     */
    private static int setTrunkDebug(CommandContext<CommandSourceStack> c, boolean on) {
        TrunkChopPacket.DEBUG = on;
        c.getSource().sendSuccess(() -> Component.literal(on
                ? "[Stamm] Diagnose an - mit der Axt auf einen liegenden Stamm schlagen"
                : "[Stamm] Diagnose aus"), false);
        return 1;
    }

    /**
     * Toggle das Full-Detail (LOD 0) Greedy-Merge und triggere einen Rebuild,
     * damit der Unterschied sofort sichtbar ist.
     */
    private static int setGreedy(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothChunkMeshBuilder.GREEDY_MERGE_UP = on;
        // rebuildAllChunks only queues work on the client. On a dedicated server it returns at
        // once, so this command changes just the static flag there.
        rebuildAllChunks();
        c.getSource().sendSuccess(() -> Component.literal(
                "[LOD] GREEDY_MERGE_UP=" + on + " (Full-Detail Greedy-Merge). Rebuild..."), false);
        return 1;
    }

    /**
     * Scans the support surface around the command position and reports which
     * blocks the built-up snow layers can rest on. Read-only.
     */
    private static int scanSnowSupport(CommandContext<CommandSourceStack> c, int radius) {
        CommandSourceStack src = c.getSource();
        // The pattern check both guards against a non-server level and binds the ServerLevel the
        // scan needs. Without it, the scan could not be given a typed level.
        if (!(src.getLevel() instanceof ServerLevel level)) {
            src.sendFailure(Component.literal("[SnowScan] no server level"));
            return 0;
        }
        // The scan centre is the block containing the source's exact position. For a player
        // standing at x=10.7, y=64.0, z=-3.2 that is block 10, 64, -4.
        BlockPos at = BlockPos.containing(src.getPosition());
        // The radius comes from the argument (1..24, default 8). The last argument is passed as 8
        // every time, whatever the radius.
        SnowSupportScan.Result result = SnowSupportScan.scan(level, at, radius, 8);
        String text = SnowSupportScan.describe(result);
        // Multi-line report: send it line by line.
        for (String line : text.split("\n")) {
            // Chat shows each message as its own line, so a report with four newline-separated
            // lines becomes four separate messages with no prefix added.
            src.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    /**
     * Aktuellen Kampf-Schalterstand ausgeben (nicht nur Hangwinkel).
     */
    private static int showCombatStatus(CommandContext<CommandSourceStack> c) {
        // Footing strength is stored as a fraction and shown as a rounded percentage. For example,
        // 0.755 gives Math.round(75.5f) = 76, shown as 76%.
        String msg = "[Combat] enabled=" + SmoothTerrainConfigManager.isCombatEnabled()
                + " footing=" + SmoothTerrainConfigManager.isCombatFootingEnabled()
                + " strength=" + Math.round(SmoothTerrainConfigManager.getCombatFootingStrength() * 100f) + "%"
                + " parry=" + SmoothTerrainConfigManager.isCombatParryEnabled()
                + " shieldTiers=" + SmoothTerrainConfigManager.isCombatShieldTiersEnabled()
                + " dodge=" + SmoothTerrainConfigManager.isCombatDodgeEnabled()
                + " swordBlock=" + SmoothTerrainConfigManager.isCombatSwordBlockEnabled()
                + " clash=" + SmoothTerrainConfigManager.isCombatClashEnabled()
                + " grapple=" + SmoothTerrainConfigManager.isCombatGrappleEnabled()
                + " piercing=" + SmoothTerrainConfigManager.isCombatTerrainPiercingEnabled()
                + " debug=" + SmoothTerrainConfigManager.isCombatFootingDebugEnabled();
        // The message is built once before sending, so every value in it comes from the same call
        // rather than from later reads.
        c.getSource().sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    private static int setCombat(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothTerrainConfigManager.setCombatEnabled(on);
        // The combat cache is cleared after the master switch here and after the footing switch
        // below, so values cached under the old setting are discarded. The parry, shield, strength
        // and per-flag setters do not clear it.
        com.draritix.objanim.common.combat.CombatContext.clearCache();
        c.getSource().sendSuccess(() -> Component.literal(
                "[Combat] enabled=" + on + (on ? "" : " (damage pipeline is now bit-for-bit vanilla)")), false);
        return 1;
    }

    private static int setCombatFooting(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothTerrainConfigManager.setCombatFootingEnabled(on);
        com.draritix.objanim.common.combat.CombatContext.clearCache();
        c.getSource().sendSuccess(() -> Component.literal("[Combat] footing=" + on), false);
        return 1;
    }

    /** percent 0 = footing measured but inert. */
    private static int setCombatFootingStrength(CommandContext<CommandSourceStack> c) {
        // The argument range 0..200 keeps the stored fraction in 0.0..2.0. For example, 150 stores
        // 1.5f, and 0 stores 0.0f, which the reply marks as measured but inert.
        int percent = IntegerArgumentType.getInteger(c, "percent");
        SmoothTerrainConfigManager.setCombatFootingStrength(percent / 100f);
        c.getSource().sendSuccess(() -> Component.literal("[Combat] footing strength=" + percent + "%"
                + (percent == 0 ? " (measured but inert)" : "")), false);
        return 1;
    }

    private static int setCombatFootingDebug(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothTerrainConfigManager.setCombatFootingDebugEnabled(on);
        c.getSource().sendSuccess(() -> Component.literal("[Combat] footing debug overlay=" + on), false);
        return 1;
    }

    /** Toggle one of the terrain-combat layers by flag name. */
    private static int setCombatFlag(CommandContext<CommandSourceStack> c, String flag, boolean on) {
        // label has no initial value. The compiler accepts its use after the switch only because
        // the default branch returns, so every path that reaches the reply has assigned it.
        String label;
        switch (flag) {
            case "clash" -> {
                SmoothTerrainConfigManager.setCombatClashEnabled(on);
                label = "blade clash + shield bash (key C)";
            }
            case "dodge" -> {
                SmoothTerrainConfigManager.setCombatDodgeEnabled(on);
                label = "dodge roll (key R)";
            }
            case "swordblock" -> {
                SmoothTerrainConfigManager.setCombatSwordBlockEnabled(on);
                label = "sword blocking";
            }
            case "grapple" -> {
                SmoothTerrainConfigManager.setCombatGrappleEnabled(on);
                label = "grappling hook";
            }
            case "piercing" -> {
                SmoothTerrainConfigManager.setCombatTerrainPiercingEnabled(on);
                label = "piercing bolt terrain boring"
                        + (on ? "" : " (bolt still flies and damages, just does not dig)");
            }
            // The command tree passes only the five fixed names above, so this branch is reached
            // only by a caller that passes some other string.
            default -> {
                c.getSource().sendFailure(Component.literal("[Combat] unknown flag '" + flag + "'"));
                return 0;
            }
        }
        // One reply format serves all five flags: the human-readable label, then the new value,
        // for example "[Combat] dodge roll (key R)=true".
        c.getSource().sendSuccess(() -> Component.literal("[Combat] " + label + "=" + on), false);
        return 1;
    }

    private static int setPiercingDebug(CommandContext<CommandSourceStack> c, boolean on) {
        // Unlike the combat setters above, this writes a static field directly and goes through no
        // config manager.
        com.draritix.objanim.common.combat.TerrainPiercer.DEBUG = on;
        c.getSource().sendSuccess(() -> Component.literal("[Combat] piercing bolt trace=" + on
                + (on ? " — fire one and read latest.log for [Pierce] lines" : "")), false);
        return 1;
    }

    private static int setCombatParry(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothTerrainConfigManager.setCombatParryEnabled(on);
        c.getSource().sendSuccess(() -> Component.literal("[Combat] parry=" + on), false);
        return 1;
    }

    private static int setCombatShieldTiers(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothTerrainConfigManager.setCombatShieldTiersEnabled(on);
        // Only the reply text depends on on. The stored setting is the single call above.
        c.getSource().sendSuccess(() -> Component.literal(
                "[Combat] partial shield absorption=" + on
                        + (on ? " (85% melee, 100% on parry/projectile)" : " (vanilla 100% blocking restored)")), false);
        return 1;
    }

    /**
     * Reports the parry window in ticks and the latency correction the
     * commanding player's current ping grants.
     */
    private static int showParryWindow(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        // Ping defaults to 0, so a console or command-block source still gets the base window,
        // with whatever correction latencyCorrectionTicks gives for 0 ms.
        int pingMs = 0;
        try {
            net.minecraft.server.level.ServerPlayer player = src.getPlayerOrException();
            if (player.connection != null) {
                // The latency is clamped at 0 before conversion, so a negative reading is treated
                // as no ping rather than passed on.
                pingMs = Math.max(0, player.connection.latency());
            }
        } catch (Exception ignored) {
            // source is console/command-block, not a player — report the base window
        }
        // The tick correction depends only on the measured ping. It is reported next to the base
        // window, not added into the tick range shown.
        int forgiveness = com.draritix.objanim.common.combat.ParryRules.latencyCorrectionTicks(pingMs);
        // The window opens at tick 5 after raising, and closeTicks is exclusive, so the printed
        // range is ticks 5 to 8. At 50 ms per tick, that prints 250-400 ms.
        int gateTicks = 5;
        int closeTicks = gateTicks + 4;
        // pingMs is reassigned inside the try, so it is not effectively final. The lambda needs
        // this copy to capture.
        int finalPingMs = pingMs;
        src.sendSuccess(() -> Component.literal(String.format(java.util.Locale.ROOT,
                "[Combat] parry window ticks %d-%d after raising (%.0f-%.0f ms); ping %d ms grants +%d tick(s); holding longer = ordinary block",
                gateTicks, closeTicks - 1,
                gateTicks * 50.0, (closeTicks - 1) * 50.0,
                finalPingMs, forgiveness)), false);
        return 1;
    }

    /** Probe the ground under the commanding entity and print raw footing data. */
    private static int probeFooting(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        // getEntity returns null for console and command-block sources, which have no body to
        // probe the ground under.
        Entity self = src.getEntity();
        if (self == null) {
            src.sendFailure(Component.literal("[Combat] no entity to probe from"));
            return 0;
        }
        com.draritix.objanim.common.combat.CombatFooting f =
                com.draritix.objanim.common.combat.CombatFooting.measure(self);
        // slope comes back in radians and is converted to degrees for display. If measured() is
        // false, only the inert notice is sent and none of the footing fields are read.
        String line = f.measured()
                ? String.format(java.util.Locale.ROOT,
                "[Combat] slope=%.1f deg  stability=%.2f  groundY=%.2f  normal=(%.2f, %.2f, %.2f)",
                Math.toDegrees(f.slope()), f.stability(), f.groundY(),
                f.normal().x, f.normal().y, f.normal().z)
                : "[Combat] no SurfaceNet ground here — terrain layer is inert at this spot";
        src.sendSuccess(() -> Component.literal(line), false);
        return 1;
    }

    private static int showShockwaveStatus(CommandContext<CommandSourceStack> c) {
        // Like the combat status, intensity is a stored fraction printed as a rounded percentage.
        // 0.5 prints as 50%.
        String msg = "[Shockwave] enabled=" + SmoothTerrainConfigManager.isShockwaveEnabled()
                + " intensity=" + Math.round(SmoothTerrainConfigManager.getShockwaveIntensity() * 100f) + "%"
                + " cracks=" + SmoothTerrainConfigManager.areShockwaveCracksEnabled()
                + " shake=" + SmoothTerrainConfigManager.isShockwaveCameraShakeEnabled()
                + " particles=" + SmoothTerrainConfigManager.areShockwaveParticlesEnabled()
                + " knockback=" + SmoothTerrainConfigManager.isShockwaveKnockbackEnabled()
                + " explosions=" + SmoothTerrainConfigManager.isShockwaveFromExplosionsEnabled();
        c.getSource().sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /** Registers the player-facing `/shockwave` shortcut. */
    public static void registerShockwaveAlias(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Mirrors the shockwave test branch of /sndebug, but as its own root with LEVEL_ALL, so
        // any player can raise a ring without operator level. Bare /shockwave raises mace_smash at
        // strength 1. An integer strength of 10..300 is divided by 100 into 0.1..3.0, so 150 gives
        // 1.5f.
        dispatcher.register(Commands.literal("shockwave")
                .requires(source -> source.hasPermission(Commands.LEVEL_ALL))
                .executes(ctx -> testShockwave(ctx, "mace_smash", 1f))
                .then(Commands.argument("kind", StringArgumentType.word())
                        .executes(ctx -> testShockwave(ctx,
                                StringArgumentType.getString(ctx, "kind"), 1f))
                        .then(Commands.argument("strength", IntegerArgumentType.integer(10, 300))
                                .executes(ctx -> testShockwave(ctx,
                                        StringArgumentType.getString(ctx, "kind"),
                                        IntegerArgumentType.getInteger(ctx, "strength") / 100f)))));
    }

    private static int setShockwave(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothTerrainConfigManager.setShockwaveEnabled(on);
        c.getSource().sendSuccess(() -> Component.literal("[Shockwave] enabled=" + on), false);
        return 1;
    }

    private static int setShockwaveIntensity(CommandContext<CommandSourceStack> c) {
        int percent = IntegerArgumentType.getInteger(c, "percent");
        // The argument range 0..200 keeps the stored intensity in 0.0..2.0. For example, 40 stores
        // 0.4f, and the reply echoes the integer percent, not the stored fraction.
        SmoothTerrainConfigManager.setShockwaveIntensity(percent / 100f);
        c.getSource().sendSuccess(() -> Component.literal("[Shockwave] intensity=" + percent + "%"), false);
        return 1;
    }

    private static int setShockwaveCracks(CommandContext<CommandSourceStack> c, boolean on) {
        // Only the per-pixel crack toggle changes here. The reply notes that the ring geometry is
        // kept when it is off.
        SmoothTerrainConfigManager.setShockwaveCracksEnabled(on);
        c.getSource().sendSuccess(() -> Component.literal(
                "[Shockwave] per-pixel crack veins=" + on + (on ? "" : " (ring geometry unchanged)")), false);
        return 1;
    }

    private static int setShockwaveShake(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothTerrainConfigManager.setShockwaveCameraShakeEnabled(on);
        c.getSource().sendSuccess(() -> Component.literal("[Shockwave] camera shake=" + on), false);
        return 1;
    }

    private static int setShockwaveParticles(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothTerrainConfigManager.setShockwaveParticlesEnabled(on);
        c.getSource().sendSuccess(() -> Component.literal("[Shockwave] dust ring + rumble=" + on), false);
        return 1;
    }

    private static int setShockwaveKnockback(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothTerrainConfigManager.setShockwaveKnockbackEnabled(on);
        c.getSource().sendSuccess(() -> Component.literal("[Shockwave] travelling knockback=" + on), false);
        return 1;
    }

    /** Raises a ring at the command position. `kind` as ShockwaveKind name. */
    private static int testShockwave(CommandContext<CommandSourceStack> c, String kindName, float strength) {
        CommandSourceStack src = c.getSource();
        // A ServerLevel is required because the dispatcher spawns the ring in a server world.
        // Other levels get a failure and 0.
        if (!(src.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) {
            src.sendFailure(Component.literal("[Shockwave] no server level"));
            return 0;
        }
        com.draritix.objanim.common.shockwave.ShockwaveKind kind;
        try {
            // Matching ignores case: the name is upper-cased with Locale.ROOT, so mace_smash and
            // MACE_SMASH resolve to the same constant, and no locale-specific casing changes the
            // letters.
            kind = com.draritix.objanim.common.shockwave.ShockwaveKind
                    .valueOf(kindName.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for any name with no matching constant. The
            // list of known kinds in this reply is written out by hand, not read from the enum.
            src.sendFailure(Component.literal("[Shockwave] unknown kind '" + kindName
                    + "'. Known: mace_smash, mace_ground, wind_charge, blast"));
            return 0;
        }
        // The ring is spawned at the exact source position, not a block position, using the
        // strength the caller already converted from percent to a fraction.
        com.draritix.objanim.common.shockwave.ServerShockwaveDispatcher
                .spawn(level, src.getPosition(), kind, strength);
        com.draritix.objanim.common.shockwave.ShockwaveKind finalKind = kind;
        // The reply rounds the fraction back to a percent, so strength 1.5f is shown as 150%.
        src.sendSuccess(() -> Component.literal("[Shockwave] raised " + finalKind
                + " at strength " + Math.round(strength * 100f) + "%"), false);
        return 1;
    }

    /**
     * Greedy-Merge mit Hänge-Erhalt (BOUNDARY_PRESERVE) ein/aus.
     */
    private static int setAggressive(CommandContext<CommandSourceStack> c, boolean on) {
        // This only switches the mode. Where decimation starts and how hard it cuts come from
        // GREEDY_AGG_START_R and the three thresholds that aggstart and aggstrength set.
        SmoothChunkMeshBuilder.GREEDY_AGGRESSIVE = on;
        rebuildAllChunks();
        c.getSource().sendSuccess(() -> Component.literal(
                "[LOD] GREEDY_AGGRESSIVE=" + on + " (boundary-preserving Centroid-Fan, Haenge+Decimation). Rebuild..."), false);
        return 1;
    }

    /** Schwelle ab Section r, hinter der die Decimation greift. */
    private static int setAggStart(CommandContext<CommandSourceStack> c, int r) {
        // The argument limits r to 2..32 sections, and the value is stored as given, without
        // clamping or scaling.
        SmoothChunkMeshBuilder.GREEDY_AGG_START_R = r;
        rebuildAllChunks();
        c.getSource().sendSuccess(() -> Component.literal(
                "[LOD] GREEDY_AGG_START_R=" + r + " Sections (ab hier aggressiv dezimiert). Rebuild..."), false);
        return 1;
    }

    /** Vorgaben fuer die drei Schaerfegrade der Decimation unter dem Hang-Filter. */
    private static int setAggStrength(CommandContext<CommandSourceStack> c, int level) {
        // The argument is limited to 1..3, so the default branch serves level 2. From level 1 to
        // level 3, the ny and dot minimums fall (0.85 to 0.50 and 0.97 to 0.92) and eps rises
        // (0.30 to 0.60).
        float ny;
        float dot;
        float eps;
        switch (level) {
            case 1: ny = 0.85f; dot = 0.97f; eps = 0.30f; break; // Klippe/Kante behalten
            case 3: ny = 0.50f; dot = 0.92f; eps = 0.60f; break; // max, Kippen kostet
            default: ny = 0.70f; dot = 0.95f; eps = 0.45f; break; // Standard
        }
        // All three thresholds are written before the single rebuild, so the queued rebuild sees
        // one consistent set rather than a mix of old and new values.
        SmoothChunkMeshBuilder.GREEDY_AGG_NY_MIN = ny;
        SmoothChunkMeshBuilder.GREEDY_AGG_NORMAL_DOT_MIN = dot;
        SmoothChunkMeshBuilder.GREEDY_AGG_PLANE_EPS = eps;
        rebuildAllChunks();
        c.getSource().sendSuccess(() -> Component.literal(
                "[LOD] Aggressiv-Staerke " + level + " (ny=" + ny + " dot=" + dot + " eps=" + eps + "). Rebuild..."), false);
        return 1;
    }

    /** Material-Kernel im generischen LOD ueberspringen? on = dezimierte Reste billiger. */
    private static int setCheapMat(CommandContext<CommandSourceStack> c, boolean on) {
        // Like the other mesh switches, the flag is set before the rebuild is queued, so the
        // rebuilt chunks see the new value.
        SmoothChunkMeshBuilder.LOD_CHEAP_MATERIAL = on;
        rebuildAllChunks();
        c.getSource().sendSuccess(() -> Component.literal(
                "[LOD] LOD_CHEAP_MATERIAL=" + on + " (ferne Sections ueberspringen den Material-Varianten-Kernel). Rebuild..."), false);
        return 1;
    }

    private static int setFarBatch(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothChunkMeshBuilder.FAR_BATCH_ENABLED = on;
        // setFarBatch persists the enabled flag together with the current near radius, so toggling
        // on or off keeps whichever radius was last set.
        SmoothTerrainConfigManager.setFarBatch(on, SmoothChunkMeshBuilder.FAR_BATCH_NEAR_RADIUS);
        // The rebuild follows both the static write and the persisted write, so the new state is
        // in place before any chunk is rebuilt.
        rebuildAllChunks();
        c.getSource().sendSuccess(() -> Component.literal(
                "[FarBatch EXP] FAR_BATCH_ENABLED=" + on + " (separater Fern-Pass jenseits "
                + SmoothChunkMeshBuilder.FAR_BATCH_NEAR_RADIUS + " Sec; ohne VRRW-PBR/Schatten). "
                + "Gespeichert (smooth_terrain.json). Rebuild..."), false);
        return 1;
    }

    /** Nah-Radius: Abstand in Sections, ab dem gebacktes Smooth-Terrain durch den Far-Batch
     *  ersetzt wird. <b>Persistent</b> gespeichert. */
    private static int setFarBatchRadius(CommandContext<CommandSourceStack> c, int sections) {
        // The static field and the persisted radius are set to the same value. The persisted call
        // reuses the current enabled flag, so changing the radius never toggles the batch on or
        // off.
        SmoothChunkMeshBuilder.FAR_BATCH_NEAR_RADIUS = sections;
        SmoothTerrainConfigManager.setFarBatch(SmoothChunkMeshBuilder.FAR_BATCH_ENABLED, sections);
        SmoothTerrainConfigManager.setFarBatchAutoTune(false); // manueller Wert gewinnt
        rebuildAllChunks();
        // The reply converts sections to blocks at 16 per section, so a radius of 8 reports 128
        // blocks.
        c.getSource().sendSuccess(() -> Component.literal(
                "[FarBatch] Nah-Radius=" + sections + " Sec (=" + (sections * 16)
                + " Bloecke scharf, danach Far-Batch). Gespeichert (smooth_terrain.json). Rebuild..."), false);
        return 1;
    }

    private static int farBatchStatus(CommandContext<CommandSourceStack> c) {
        // The three atomic counters are read with get(), not reset, so repeated status calls show
        // running totals. The far-batch fields and the renderer status line are read at the same
        // moment.
        String msg = "[FarBatch EXP/separater Pass ohne VRRW-PBR/Schatten; BUILD 2026-08-13_SURFACE_INCIDENT_CAPTURE_R1]"
                + " exactUvPrimFallback=" + SmoothChunkMeshBuilder.EXACTUV_PRIMARY_FALLBACKS.get()
                + " exactUvSlotOverflow=" + SmoothChunkMeshBuilder.EXACTUV_SLOT_OVERFLOWS.get()
                + " facefastHits=" + SmoothChunkMeshBuilder.FACEFAST_HITS.get()
                + " | enabled=" + SmoothChunkMeshBuilder.FAR_BATCH_ENABLED
                + " radius=" + SmoothChunkMeshBuilder.FAR_BATCH_NEAR_RADIUS
                + " camValid=" + SmoothChunkMeshBuilder.isLodCamValid()
                + " | " + FarBatchRenderer.statusLine();
        // All of it goes into a single chat line, which keeps counters and switches together in
        // one message.
        c.getSource().sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /**
     * STUCK-Trace ein/aus. Beim Einschalten wird das Profil zurueckgesetzt.
     */
    private static int setStuckTrace(CommandContext<CommandSourceStack> c, boolean on) {
        // The profile is reset only when switching on. Switching off leaves the counters as they
        // were.
        SurfaceNetHybridStep.STUCK_TRACE = on;
        if (on) SurfaceNetHybridStep.resetProfile(); // frischer Zaehlerstand fuer die naechste Iteration
        c.getSource().sendSuccess(() -> Component.literal(
                "[Stuck] Trace=" + on + " — '[OBJAnim] STUCK <Grund>' Zeilen erscheinen im Log/Konsole"), false);
        return 1;
    }

    /** Perf-Counter an/aus: zaehlt + loggt die schweren Pfade. */
    private static int setPerf(CommandContext<CommandSourceStack> c, boolean on) {
        com.draritix.objanim.common.PerfCounters.ENABLED = on;
        SmoothChunkMeshBuilder.HOT_KERNEL_COUNTERS = on; // gleiches Flag fuer die Mesh-Hot-Pfade
        c.getSource().sendSuccess(() -> Component.literal(
                "[Perf] PerfCounters=" + on + " — Tabelle alle ~5s im Log unter 'ObjanimPerf'"), false);
        return 1;
    }

    /** Face-Kernel Fast-Path an/aus: billiger Skip fuer vollstaendig uniforme Nachbarschaft. */
    private static int setFaceFast(CommandContext<CommandSourceStack> c, boolean on) {
        // The switch is written before the rebuild, so the rebuilt chunks see the new setting.
        SmoothChunkMeshBuilder.FACE_KERNEL_FASTPATH = on;
        rebuildAllChunks();
        c.getSource().sendSuccess(() -> Component.literal(
                "[Mesh] FACE_KERNEL_FASTPATH=" + on + " (uniforme Nachbarschaft ohne Gauss-Schleife). Rebuild..."), false);
        return 1;
    }

    /** Atlas-Textur-Anisotropie setzen; wirkt ohne Rebuild. */
    private static int setAniso(CommandContext<CommandSourceStack> c, int level) {
        com.draritix.objanim.client.sculpt.SurfaceBlobShaderTable.setAtlasAniso(level);
        c.getSource().sendSuccess(() -> Component.literal(
                "[Diag] Atlas-Anisotropie=" + level + " (1=aus). Schimmern auf Eis/Dripstone weniger? "
                + "-> Grazing-Aliasing. KEIN Rebuild noetig, wirkt sofort."), false);
        return 1;
    }

    /** Forced-Single-Material: nur sprite0, kein Blend/Blob. */
    private static int setSingleMat(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothChunkMeshBuilder.FORCE_SINGLE_MATERIAL = on;
        rebuildAllChunks();
        c.getSource().sendSuccess(() -> Component.literal(
                "[Diag] FORCE_SINGLE_MATERIAL=" + on + " (nur sprite0, kein Blend/Blob). "
                + "Schimmern WEG -> Material-System; BLEIBT -> Geometrie/Z-Fighting. Rebuild..."), false);
        return 1;
    }

    /**
     * Fern-Sichtweite (in Sections) fuer den Far-Batch; persistiert.
     */
    private static int setFarView(CommandContext<CommandSourceStack> c, int sections) {
        // Unlike the near radius, this changes no chunk meshes and queues no rebuild. The 8..32
        // range gives 128..512 blocks in the reply.
        SmoothChunkMeshBuilder.FAR_VIEW_SECS = sections;
        SmoothTerrainConfigManager.setFarViewDistance(sections);
        SmoothTerrainConfigManager.setFarBatchAutoTune(false); // manueller Wert gewinnt
        c.getSource().sendSuccess(() -> Component.literal(
                "[FarBatch] Fern-Sichtweite=" + sections + " Sec (=" + (sections * 16) + " Bloecke, auch "
                + "jenseits der MC-RD). Gespeichert."), false);
        return 1;
    }

    /** Globaler Textur/Color-Modus an/aus (Atlas vs. Flaechenfarben); persistiert. */
    private static int setFarBatchTextured(CommandContext<CommandSourceStack> c, boolean on) {
        // The static field, the persisted setting and a region reset change together. Only
        // FarBatchRenderer's regions are reset, and no full chunk rebuild is queued.
        FarBatchRenderer.TEXTURED = on;
        SmoothTerrainConfigManager.setFarBatchTextured(on);
        FarBatchRenderer.resetRegions();
        c.getSource().sendSuccess(() -> Component.literal(
                "[FarBatch] Textur-Modus=" + (on ? "AN (Atlas, fern automatisch kleinste Mips)" : "AUS (Flaechenfarben = max Performance)")
                + ". Gespeichert. Regionen bauen neu..."), false);
        return 1;
    }

    /** v1-Diagnosepfad (flat/fullbright/ohne Lightmap) an/aus. */
    private static int setFarBatchFlat(CommandContext<CommandSourceStack> c, boolean on) {
        // Unlike the texture mode, this is not persisted. Only the static field changes and the
        // regions are reset.
        FarBatchRenderer.FLAT_DEBUG = on;
        FarBatchRenderer.resetRegions();
        c.getSource().sendSuccess(() -> Component.literal(
                "[FarBatch] flat=" + on + " (v1-Diagnosepfad: position_color, fullbright, ohne Lightmap/Fog). "
                + "Regionen bauen neu..."), false);
        return 1;
    }

    /** Debug-Boxen (Plumbing-Test) an/aus; fuer FPS-Messungen immer aus. */
    private static int setFarBatchBoxes(CommandContext<CommandSourceStack> c, boolean on) {
        // This is neither persisted nor followed by a region reset or chunk rebuild. Only the
        // static field changes.
        FarBatchRenderer.DEBUG_BOXES = on;
        c.getSource().sendSuccess(() -> Component.literal(
                "[FarBatch] Debug-Boxen=" + on + " (Plumbing-Test; fuer FPS-Messung AUS lassen)."), false);
        return 1;
    }

    /** SmoothMeshCache an/aus; leert den Cache und baut neu. */
    private static int setMeshCache(CommandContext<CommandSourceStack> c, boolean on) {
        com.draritix.objanim.client.sculpt.SmoothMeshCache.ENABLED = on;
        // The cache is cleared here in the calling thread, and again inside the client task that
        // rebuildAllChunks queues.
        com.draritix.objanim.client.sculpt.SmoothMeshCache.clearAll();
        rebuildAllChunks();
        c.getSource().sendSuccess(() -> Component.literal(
                "[MeshCache] SmoothMeshCache=" + on + " (Pflanzen/Deko-Abbau ohne Smooth-Rebuild). Rebuild..."), false);
        return 1;
    }

    /**
     * Nur Info: {@code EXACT_MATERIAL_RECTS} ist fest aktiviert und nicht abschaltbar.
     */
    private static int setExactUv(CommandContext<CommandSourceStack> c, boolean on) {
        c.getSource().sendSuccess(() -> Component.literal(
                "[UV] EXACT_MATERIAL_RECTS ist fest aktiviert (nicht abschaltbar — ohne exakte Rects kaputte UVs)."), false);
        return 1;
    }

    /**
     * Material-FACE Kernel auf Center-Werte beschraenken (billiger).
     */
    private static int setFaceCenter(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothChunkMeshBuilder.MATERIAL_FACE_CENTER_ONLY = on;
        rebuildAllChunks();
        c.getSource().sendSuccess(() -> Component.literal(
                "[LOD] MATERIAL_FACE_CENTER_ONLY=" + on + " (Face-Kernel nur Center -> ~5x billiger). Rebuild..."), false);
        return 1;
    }

    /**
     * full-res Stitch-Wand am Coarse-Uebergang an/aus.
     */
    private static int setStitch(CommandContext<CommandSourceStack> c, boolean on) {
        SmoothChunkMeshBuilder.COARSE_STITCH = on;
        rebuildAllChunks();
        c.getSource().sendSuccess(() -> Component.literal(
                "[LOD] COARSE_STITCH=" + on + " (full-res Stitch-Wand am Coarse-Uebergang). Rebuild..."), false);
        return 1;
    }

    private static int openBlobScreen(CommandContext<CommandSourceStack> c) {
        // The three screen handlers all check ranOnOwnClient first, so the client code below runs
        // only when the command came from this process's own player.
        if (!ranOnOwnClient(c.getSource())) {
            c.getSource().sendFailure(Component.literal("[Blobs] Groessen-Editor nur am eigenen Client verfuegbar."));
            return 0;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // mc.execute hands the screen opening to the client thread's queue, because the command
        // handler runs on the server thread.
        if (mc != null) mc.execute(ClientModBus::openBlobSettings);
        c.getSource().sendSuccess(() -> Component.literal("[Blobs] Groessen-Editor geoeffnet."), false);
        return 1;
    }

    private static int openCollisionScreen(CommandContext<CommandSourceStack> c) {
        if (!ranOnOwnClient(c.getSource())) {
            c.getSource().sendFailure(Component.literal("[Kollision] Einstellungs-Screen nur am eigenen Client verfuegbar."));
            return 0;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Same pattern as the blob screen: the client-side guard passed, then the open call is
        // queued onto the client thread.
        if (mc != null) mc.execute(ClientModBus::openCollisionSettings);
        c.getSource().sendSuccess(() -> Component.literal("[Kollision] Einstellungs-Screen geoeffnet."), false);
        return 1;
    }

    private static int openLodScreen(CommandContext<CommandSourceStack> c) {
        if (!ranOnOwnClient(c.getSource())) {
            c.getSource().sendFailure(Component.literal("[LOD] Einstellungs-Screen nur am eigenen Client verfuegbar."));
            return 0;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Same pattern for the LOD settings screen. The success reply is sent right away, before
        // the queued call has run.
        if (mc != null) mc.execute(ClientModBus::openLodSettings);
        c.getSource().sendSuccess(() -> Component.literal("[LOD] Einstellungs-Screen geoeffnet."), false);
        return 1;
    }

    /**
     * The screens open on this process's client, so only on the client dist and only for its own
     * player; a dedicated server has no client, and a LAN guest's command runs on the host.
     */
    private static boolean ranOnOwnClient(CommandSourceStack source) {
        // The dist check comes first, so on a dedicated server this returns false before the
        // client Minecraft class is reached.
        if (FMLEnvironment.dist != Dist.CLIENT) return false;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        Entity entity = source.getEntity();
        // A LAN guest's command also runs in the host's process, but the guest's entity UUID
        // differs from mc.player's, so it gets false. A console source has no entity and also gets
        // false.
        return mc != null && mc.player != null && entity != null && mc.player.getUUID().equals(entity.getUUID());
    }

    private static int lodStatus(CommandContext<CommandSourceStack> c) {
        c.getSource().sendSuccess(() -> Component.literal(
                "[LOD] coarse=disabled(unwired)"
                        + " greedy=" + SmoothChunkMeshBuilder.GREEDY_MERGE_UP
                        + " aggressive=" + SmoothChunkMeshBuilder.GREEDY_AGGRESSIVE
                        + " aggStartR=" + SmoothChunkMeshBuilder.GREEDY_AGG_START_R), false);
        return 1;
    }

    /**
     * Start a new debug session.
     */
    private static int startSession(CommandContext<CommandSourceStack> ctx, String sessionName) {
        try {
            // Always enable the debugger when starting a session
            SurfaceNetsDebugger.setEnabled(true);
            // setEnabled(true) comes first, so a session started after a stop, or before any
            // enabling, begins with logging on.
            SurfaceNetsDebugger.startSession(sessionName);

            // The path is read after startSession, so the reply shows the output location for the
            // session just opened.
            String outputPath = SurfaceNetsDebugger.getOutputPath();
            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Session '" + sessionName + "' started!"), false);
            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Output: " + outputPath), false);
            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Move around to trigger chunk rebuilds..."), false);
            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Use /sndebug stop when done."), false);
            return 1;
        } catch (Exception e) {
            // Any exception from the debugger becomes a failure message with its text, which reads
            // "null" for an exception without a message.
            ctx.getSource().sendFailure(Component.literal("[SurfaceNets Debug] Failed to start: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Stop the current debug session.
     */
    private static int stopSession(CommandContext<CommandSourceStack> ctx) {
        try {
            // The path is read before endSession, so the reply shows the output location as it was
            // while the session was open.
            String outputPath = SurfaceNetsDebugger.getOutputPath();
            SurfaceNetsDebugger.endSession();
            // The debugger is disabled after the session ends, the reverse of startSession's
            // order.
            SurfaceNetsDebugger.setEnabled(false);

            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Session stopped!"), false);
            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Output: " + outputPath), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("[SurfaceNets Debug] Failed to stop: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Show current session status.
     */
    private static int showStatus(CommandContext<CommandSourceStack> ctx) {
        // The status comes from isEnabled alone. A debugger that is enabled by some other means
        // also reports ACTIVE.
        boolean enabled = SurfaceNetsDebugger.isEnabled();

        if (enabled) {
            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Status: ACTIVE (logging in progress)"), false);
            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Use /sndebug stop to end and save."), false);
        } else {
            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Status: INACTIVE"), false);
            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Use /sndebug start [name] to begin."), false);
        }
        return 1;
    }

    /**
     * Quick start with default session name.
     */
    private static int quickSession(CommandContext<CommandSourceStack> ctx) {
        try {
            // Unlike startSession, this does not call setEnabled here. Any enabling is left to
            // quickStart inside SurfaceNetsDebugger.
            SurfaceNetsDebugger.quickStart();

            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Quick session started!"), false);
            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Use /sndebug stop when done."), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("[SurfaceNets Debug] Failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Test file creation to diagnose issues.
     */
    private static int testFileCreation(CommandContext<CommandSourceStack> ctx) {
        try {
            // The result text is passed straight into the chat reply, and exceptions become a
            // failure message with their text.
            String result = SurfaceNetsDebugger.testFileCreation();
            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Test result: " + result), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("[SurfaceNets Debug] Test failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Show diagnostic information about the debug system.
     */
    private static int showDiagnostics(CommandContext<CommandSourceStack> ctx) {
        try {
            String diag = SurfaceNetsDebugger.getDiagnostics();
            // Each newline-separated line of the report becomes its own message with the [Diag]
            // prefix. A report without newlines gives one message.
            for (String line : diag.split("\n")) {
                String finalLine = line;
                ctx.getSource().sendSuccess(() -> Component.literal("[Diag] " + finalLine), false);
            }
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("[SurfaceNets Debug] Diagnostics failed: " + e.getMessage()));
            return 0;
        }
    }

    private static int captureStart(CommandContext<CommandSourceStack> ctx, String name) {
        try {
            CommandSourceStack source = ctx.getSource();
            Entity entity = source.getEntity();
            // Non-player sources, such as the console, command blocks or non-player entities, pass
            // a null UUID to the diagnostic API.
            UUID playerUuid = entity instanceof Player player ? player.getUUID() : null;
            // The snapshot is taken when the session starts, so the recording opens with the
            // starter's position and state. The returned text is echoed as it is.
            String output = SurfaceDiagnosticApi.startSession(playerUuid, name, captureSnapshot(source));
            source.sendSuccess(() -> Component.literal("[CAPTURE] Aufnahme aktiv: " + output), false);
            source.sendSuccess(() -> Component.literal(
                    "[CAPTURE] An jeder Problemstelle: /sndebug capture mark <kurzer Name>"), false);
            source.sendSuccess(() -> Component.literal("[CAPTURE] Danach: /sndebug capture stop"), false);
            return 1;
        } catch (Exception failure) {
            // Any failure in the diagnostic API becomes a failure reply and return 0, so no
            // partial success message is sent.
            ctx.getSource().sendFailure(Component.literal("[CAPTURE] Start fehlgeschlagen: " + failure.getMessage()));
            return 0;
        }
    }

    private static int captureMark(CommandContext<CommandSourceStack> ctx, String label) {
        CommandSourceStack source = ctx.getSource();
        Entity entity = source.getEntity();
        UUID playerUuid = entity instanceof Player player ? player.getUUID() : null;
        // Marks are refused here, with a hint to start first, unless the API reports an active
        // session, so a mark never reaches the API without one.
        if (!SurfaceDiagnosticApi.isActive()) {
            source.sendFailure(Component.literal("[CAPTURE] Keine Aufnahme aktiv. Erst /sndebug capture start"));
            return 0;
        }
        // label comes from a greedy string argument, so it may contain spaces, and it defaults to
        // incident when omitted. Each mark carries its own fresh snapshot.
        SurfaceDiagnosticApi.mark(playerUuid, label, captureSnapshot(source));
        // Write each mark out right away.
        SurfaceDiagnosticApi.flush();
        // The reply echoes the label after flush has returned, so it is sent only once the write
        // call has finished.
        source.sendSuccess(() -> Component.literal("[CAPTURE] Markiert: " + label), false);
        return 1;
    }

    private static int captureStatus(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.literal("[CAPTURE] " + SurfaceDiagnosticApi.status()), false);
        return 1;
    }

    private static int captureStop(CommandContext<CommandSourceStack> ctx) {
        // command_stop is passed as the reason for ending the session. The returned text names the
        // export output and is echoed to the source.
        String output = SurfaceDiagnosticApi.stopSession("command_stop");
        ctx.getSource().sendSuccess(() -> Component.literal(
                "[CAPTURE] Aufnahme beendet; Export läuft im Hintergrund: " + output), false);
        ctx.getSource().sendSuccess(() -> Component.literal(
                "[CAPTURE] Mit /sndebug capture status prüfen, bis INACTIVE erscheint."), false);
        return 1;
    }

    private static String captureSnapshot(CommandSourceStack source) {
        // Builds one line of semicolon-separated key=value pairs. A console source gives for
        // example "dimension=minecraft:overworld;tick=1200;source=console". The 512 is only the
        // builder's starting capacity.
        StringBuilder details = new StringBuilder(512);
        // Dimension and game time come from the source's level, so they are recorded for every
        // source, including the console.
        details.append("dimension=").append(source.getLevel().dimension().location())
                .append(";tick=").append(source.getLevel().getGameTime());
        Entity entity = source.getEntity();
        // A source without an entity stops here, since there are no entity fields to record.
        if (entity == null) return details.append(";source=console").toString();
        var look = entity.getLookAngle();
        var velocity = entity.getDeltaMovement();
        AABB box = entity.getBoundingBox();
        // Vectors and the bounding box are written as comma-joined numbers inside one value.
        // Commas never separate pairs; only semicolons do. The box lists min x, y, z and then max
        // x, y, z.
        details.append(";entity=").append(entity.getType())
                .append(";uuid=").append(entity.getUUID())
                .append(";pos=").append(entity.getX()).append(',').append(entity.getY()).append(',').append(entity.getZ())
                .append(";look=").append(look.x).append(',').append(look.y).append(',').append(look.z)
                .append(";velocity=").append(velocity.x).append(',').append(velocity.y).append(',').append(velocity.z)
                .append(";box=").append(box.minX).append(',').append(box.minY).append(',').append(box.minZ)
                .append(',').append(box.maxX).append(',').append(box.maxY).append(',').append(box.maxZ)
                .append(";onGround=").append(entity.onGround())
                .append(";noPhysics=").append(entity.noPhysics)
                .append(";chunk=").append(entity.chunkPosition().x).append(',').append(entity.chunkPosition().z);
        // Pose, sprint state, fall distance and held item exist only on living entities, so other
        // entities leave out these four keys.
        if (entity instanceof LivingEntity living) {
            details.append(";pose=").append(living.getPose())
                    .append(";sprinting=").append(living.isSprinting())
                    .append(";fallDistance=").append(living.fallDistance)
                    .append(";held=").append(living.getMainHandItem().getItem());
        }
        return details.toString();
    }

    /**
     * Client plumbing: force a rebuild of every loaded chunk so SurfaceNets (re)renders.
     * Uses {@code allChanged()}, a full reload of the level renderer.
     */
    private static void rebuildAllChunks() {
        net.minecraft.client.Minecraft mc;
        try {
            // On a dedicated server the client Minecraft class is absent, so touching it fails
            // with a LinkageError rather than returning null. Catching it makes the rebuild a
            // no-op there.
            mc = net.minecraft.client.Minecraft.getInstance();
        } catch (LinkageError noClient) {
            return; // dedicated server: no client renderer to rebuild
        }
        if (mc == null) return;
        // Both steps run in one task on the client thread, in this order: the mesh cache is
        // emptied first, then the renderer reloads.
        mc.execute(() -> {
            // Alten Mesh-Cache invalidieren, damit der Rebuild den neuen Stand zeigt.
            com.draritix.objanim.client.sculpt.SmoothMeshCache.clearAll();
            // If levelRenderer is null, only the cache clear happens and no chunk reload is
            // started.
            if (mc.levelRenderer != null) {
                mc.levelRenderer.allChanged();
            }
        });
    }

    /**
     * Force enable Surface Nets regardless of config.
     */
    private static int forceEnableSurfaceNets(CommandContext<CommandSourceStack> ctx) {
        try {
            // No rebuild is queued here. The replies tell the player to move or edit blocks so
            // that chunks rebuild through normal play.
            SurfaceNetsDebugger.forceEnableSurfaceNets();

            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] FORCED Surface Nets mode ON!"), false);
            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Chunks will rebuild with smooth terrain."), false);
            ctx.getSource().sendSuccess(() -> Component.literal("[SurfaceNets Debug] Move around or place/break blocks to trigger rebuilds."), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("[SurfaceNets Debug] Force enable failed: " + e.getMessage()));
            return 0;
        }
    }
}
