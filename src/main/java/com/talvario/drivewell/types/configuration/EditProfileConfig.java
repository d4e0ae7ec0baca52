package com.talvario.drivewell.types.configuration;

/**
 * Configuration section of the edit profile screen. Registered with the ClientConfigurationManager
 * like the other sections.
 */
public class EditProfileConfig extends ConfigurableContainer {

    public EditProfileConfig() {
    }
}
