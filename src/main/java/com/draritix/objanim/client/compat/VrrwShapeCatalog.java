/*
 * Reads a String-to-Boolean shape catalog by reflection, calling a static no-argument catalog()
 * method on a class from another mod. The Method is found once under a double-checked lock. A
 * failed lookup, or a failed call, sets a flag so that every later call returns an empty map
 * without retrying. A result that is not a Map gives an empty map but leaves the flag unset. Map
 * entries are not type-checked.
 */
package com.draritix.objanim.client.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;

/** Reflective bridge to VRRW's OBJ block shape catalog. */
public final class VrrwShapeCatalog {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String SHAPES_CLASS =
            "net.mcreator.vrrwtreesandlandscape.world.shape.ObjBlockShapes";

    /**
     * Volatile, so the unlocked read before the synchronized block sees a Method published by
     * another thread.
     */
    private static volatile Method catalogMethod;
    private static volatile boolean unavailable;

    private VrrwShapeCatalog() {
    }

    public static Map<String, Boolean> get() {
        if (unavailable) {
            return Map.of();
        }
        Method method = catalogMethod;
        if (method == null) {
            synchronized (VrrwShapeCatalog.class) {
                method = catalogMethod;
                if (method == null) {
                    try {
                        method = Class.forName(SHAPES_CLASS).getMethod("catalog");
                        catalogMethod = method;
                    } catch (ReflectiveOperationException | LinkageError absent) {
                        unavailable = true;
                        return Map.of();
                    }
                }
            }
        }
        try {
            Object value = method.invoke(null);
            // The cast is unchecked, so a map of other key or value types surfaces only when its
            // entries are read.
            return value instanceof Map<?, ?> map ? castCatalog(map) : Map.of();
        } catch (ReflectiveOperationException | RuntimeException error) {
            unavailable = true;
            LOGGER.warn("Could not read the VRRW OBJ block catalog", error);
            return Map.of();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Boolean> castCatalog(Map<?, ?> map) {
        return (Map<String, Boolean>) map;
    }
}
