/*
 * Forwards client-side terrain changes to a public static onTerrainChanged(BlockPos) method of an
 * optional renderer class, which is found by name at run time. resolve looks the method up once
 * and caches the handle, or null if the lookup fails. onTerrainChanged calls the handle, and on
 * any thrown failure it clears the handle so later calls stop; only the first such failure is
 * logged.
 */
package com.draritix.objanim.client.sculpt;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Invalidation bridge to VRRW's optional tree shadow cache, without a hard dependency. */
final class VrrwTreeShadowCompat {
    private static final Logger LOGGER =
            LoggerFactory.getLogger("OBJAnim/VRRWCompat");
    private static final String TARGET_CLASS =
            "net.mcreator.vrrwtreesandlandscape.client.instancing.render."
                    + "tree.TreeSilhouetteShadowRenderer";
    private static final MethodType TARGET_TYPE =
            MethodType.methodType(void.class, BlockPos.class);

    /**
     * resolved becomes true after the first lookup whatever its outcome, so an absent class is
     * never searched for again.
     */
    private static volatile boolean resolved;
    private static volatile MethodHandle terrainChanged;
    private static volatile boolean invocationFailureLogged;

    private VrrwTreeShadowCompat() {}

    /**
     * Forwards client-level terrain changes to VRRW. The lookup resolves the
     * public static method once and does nothing when the optional mod is absent.
     */
    static void onTerrainChanged(Level level, BlockPos position) {
        if (level == null || !level.isClientSide()) return;
        final MethodHandle target = resolve();
        if (target == null) return;
        // invokeExact needs the argument's static type to be exactly BlockPos with a void result,
        // matching TARGET_TYPE, and immutable() yields a BlockPos the caller can no longer change.
        final BlockPos immutablePosition = position.immutable();
        try {
            target.invokeExact(immutablePosition);
        } catch (Throwable failure) {
            // resolved is already true, so the null handle makes every later call return early and
            // one failure disables the bridge for the rest of the run.
            terrainChanged = null;
            if (!invocationFailureLogged) {
                invocationFailureLogged = true;
                LOGGER.warn("Disabling optional VRRW terrain-shadow invalidation bridge",
                        failure);
            }
        }
    }

    private static MethodHandle resolve() {
        if (resolved) return terrainChanged;
        // Double-checked on the volatile flag so that concurrent first callers perform the lookup
        // only once.
        synchronized (VrrwTreeShadowCompat.class) {
            if (resolved) return terrainChanged;
            try {
                // Loads the class without initialising it; publicLookup can find only a public
                // method.
                final Class<?> targetClass = Class.forName(TARGET_CLASS, false,
                        VrrwTreeShadowCompat.class.getClassLoader());
                terrainChanged = MethodHandles.publicLookup().findStatic(targetClass,
                        "onTerrainChanged", TARGET_TYPE);
            } catch (ClassNotFoundException absent) {
                // The optional integration is not installed; no retry.
            } catch (ReflectiveOperationException | LinkageError failure) {
                LOGGER.warn("VRRW was found but its optional terrain-shadow bridge is incompatible",
                        failure);
            } finally {
                resolved = true;
            }
            return terrainChanged;
        }
    }
}
