package com.talvario.sdk;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The SDK configuration's rules, on their own (a bare Application, so no get_config fetch runs meanwhile;
 * ConfigJobTest fetches it from the server): defaults until the server configuration (get_config's flat map)
 * names a key, its text read as the type the setting has, and a key the next configuration drops back to its
 * default.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConfigurationTest {

    @Test
    public void serverConfigurationOverridesTheDefaultsWhileItHoldsTheKey() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfiguration configuration = AppConfiguration.getConfiguration(app);
        InternalConfiguration internal = InternalConfiguration.get(app);
        assertDefaults(configuration, internal);

        HashMap<String, String> server = new HashMap<>();
        server.put("upload_via_proxy_only", "TRUE");
        server.put("aws_token", "standin");
        server.put("min_battery_level_to_start_trip", "30");
        server.put("enable_drive_detection", "false");
        server.put("valid_countries", "US,CA");
        configuration.setServerConfiguration(server);
        assertTrue(internal.onlyUploadViaProxy());
        assertEquals("standin", internal.getAwsToken());
        assertEquals(30, configuration.getMinBatteryLevelToStartTrip());
        assertFalse(configuration.isDriveDetectionAllowedByServer());
        assertEquals(new HashSet<>(Arrays.asList("US", "CA")), configuration.getValidCountries());

        configuration.setServerConfiguration(new HashMap<>());
        assertDefaults(configuration, internal);
    }

    private static void assertDefaults(AppConfiguration configuration, InternalConfiguration internal) {
        assertFalse(internal.onlyUploadViaProxy());
        assertEquals("prod", internal.getAwsToken());
        assertEquals(AppConfiguration.MIN_BATTERY_LEVEL_TO_START_TRIP_DEFAULT, configuration.getMinBatteryLevelToStartTrip());
        assertTrue(configuration.isDriveDetectionAllowedByServer());
        assertNull(configuration.getValidCountries());
    }
}
