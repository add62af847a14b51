package com.draritix.objanim.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared log for best-effort file and texture work whose failures are not fatal. */
public final class DebugLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger("ObjAnim-Debug");

    private DebugLogger() {}

    public static void log(String message) {
        LOGGER.info(message);
    }

    public static void logEx(Throwable error, String message) {
        LOGGER.warn(message, error);
    }
}
