/*
 * Logs the start of the load, then asks ModelConfigurationRegistry to load every configuration and
 * print its statistics; an IOException from the load reaches the caller.
 */
package com.draritix.objanim.common.bootstrap;

import com.draritix.objanim.common.ModelConfigurationRegistry;

import java.io.IOException;
import java.util.logging.Logger;

/** Bootstrap phase that reads every model configuration from disk into the in-memory registry. */
final class ConfigDataBootstrapLoader {
    private static final Logger LOGGER = Logger.getLogger(ConfigDataBootstrapLoader.class.getName());

    private ConfigDataBootstrapLoader() {}

    static void loadAllConfigurations() throws IOException {
        LOGGER.info("📂 Loading model configurations into ModelConfigurationRegistry...");
        // Statistics are printed only after the load returns normally.
        ModelConfigurationRegistry.loadAllConfigurations();
        ModelConfigurationRegistry.printStatistics();
    }
}
