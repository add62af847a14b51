/*
 * Mod entry point whose constructor runs startup in a fixed order: load the unified,
 * smooth-terrain and FPS configs, decide safe mode, register registries on the mod bus and the
 * command listener on the NeoForge game bus, then, on the client only, hand the mod bus to
 * ClientModBus unless safe mode is on. Each stage appends a marker through earlyLog, so a crash
 * during construction leaves a file showing the last stage reached.
 */
package com.draritix.objanim;

import com.draritix.objanim.client.ClientModBus;
import com.draritix.objanim.common.CommonEventHandler;
import com.draritix.objanim.common.FPSConfigManager;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.UnifiedConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.logging.Logger;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.LoggerFactory;

@Mod(OBJAnimMod.MODID)
public class OBJAnimMod {
    public static final String MODID = "objanim";
    /**
     * java.util.logging logger, used only at FINE for swallowed failures, so those messages stay
     * hidden unless FINE is enabled.
     */
    private static final Logger LOGGER = Logger.getLogger(OBJAnimMod.class.getName());
    /**
     * Logged once at construction together with the running distribution.
     */
    public static final String BUILD_TAG = "2026-08-13_SURFACE_INCIDENT_CAPTURE_R1";

    public OBJAnimMod(IEventBus modBus, ModContainer container) {
        earlyLog("construct:start");
        LoggerFactory.getLogger("ObjAnim").info("[ObjAnim] BUILD {} (Dist={})", BUILD_TAG, FMLEnvironment.dist);
        try {
            // Both loads share one try, so an exception from UnifiedConfigManager also skips
            // SmoothTerrainConfigManager.load and the loaded marker.
            UnifiedConfigManager.load();
            SmoothTerrainConfigManager.load();
            earlyLog("construct:unified_config_loaded");
        } catch (Exception e) { LOGGER.fine("Failed to load configs: " + e.getMessage()); }
        try { FPSConfigManager.load(); } catch (Exception e) { LOGGER.fine("Failed to load FPS config: " + e.getMessage()); }
// Safe mode: system property or env var
        boolean safeMode = false;
        try {
            String p = System.getProperty("objanim.safe");
            if (p != null) safeMode = Boolean.parseBoolean(p);
            // The environment variable is read only when the property did not yield true;
            // parseBoolean accepts only a case-insensitive "true", so a value such as "1" leaves
            // safe mode off.
            if (!safeMode) {
                String e = System.getenv("OBJANIM_SAFE");
                if (e != null) safeMode = Boolean.parseBoolean(e);
            }
        } catch (Exception e) { LOGGER.fine("Failed to determine safe mode: " + e.getMessage()); }
        earlyLog("construct:safe_mode=" + safeMode);
        // Runs outside any try, so a failure here aborts construction, unlike the stages around
        // it.
        ModRegistries.register(modBus);
        earlyLog("construct:registries_registered");
// Register command event handler with NeoForge bus
        try {
            // Throwable is caught, so even a linkage error while adding the listener leaves
            // construction running.
            NeoForge.EVENT_BUS.addListener(CommonEventHandler::onRegisterCommands);
            earlyLog("construct:neoforge_events_registered");
        } catch (Throwable t) {
            earlyLog("construct:neoforge_events_failed:" + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
// Client-only: register listeners on the mod bus unless safe mode is on
        try {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                if (safeMode) {
                    earlyLog("construct:client_register:skipped_due_to_safe_mode");
                } else {
                    earlyLog("construct:client_register:begin");
                    ClientModBus.register(modBus);
                    earlyLog("construct:client_register:done");
                }
            } else {
                earlyLog("construct:server_dist");
            }
        } catch (Throwable t) {
            earlyLog("construct:client_register:fail:" + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
        earlyLog("construct:end");
    }

    /**
     * Appends the current epoch milliseconds and the message to objanim/debug/early_boot.log under
     * the config directory, creating the directory if absent; the stream is opened in append mode
     * and closed on every call, so each marker is written before the next stage runs.
     */
    private static void earlyLog(String msg) {
        File f = null;
        try {
            try {
                Path dir = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("debug");
                File d = dir.toFile();
                if (!d.exists()) d.mkdirs();
                f = new File(d, "early_boot.log");
            } catch (Throwable t) {
                // Config directory not available yet; fall back to a relative path
                File d = new File("config/objanim/debug");
                if (!d.exists()) d.mkdirs();
                f = new File(d, "early_boot.log");
            }
            String line = System.currentTimeMillis() + " " + msg + System.lineSeparator();
            try (FileOutputStream out = new FileOutputStream(f, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) { LOGGER.fine("Failed to write early boot log: " + e.getMessage()); }
    }
}
