package com.talvario.drivewell.types.configuration;

/**
 * Base of the dynamic configuration sections (parsed from JSON with Gson). The
 * ClientConfigurationManager keeps one subject per subclass, keyed by its class.
 */
public abstract class ConfigurableContainer {

    public ConfigurableContainer() {
    }
}
