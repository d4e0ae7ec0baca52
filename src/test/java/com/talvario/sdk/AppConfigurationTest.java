package com.talvario.sdk;

import android.app.Application;

import com.talvario.drivewell.testing.Host;
import com.talvario.drivewell.testing.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The SDK configuration: its defaults, and the server configuration (get_config) that overrides them. */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppConfigurationTest {

    /**
     * The SDK's get_config fetch applies the server's values (data/sdk_config.json: uploads through the proxy,
     * the AWS token); a later configuration applies its own values, and a key it no longer holds falls back to
     * its default.
     */
    @Test
    public void serverConfigurationOverridesTheDefaultsWhileItHoldsTheKey() throws Exception {
        Application app = Host.start();
        AppConfiguration configuration = AppConfiguration.getConfiguration(app);
        InternalConfiguration internal = InternalConfiguration.get(app);
        ConfigFetcher fetcher = ConfigFetcher.getInstance(app);

        fetcher.clearCachedConfig();
        fetcher.fetchConfig();
        assertTrue(internal.onlyUploadViaProxy());
        assertEquals("standin", internal.getAwsToken());
        assertEquals(AppConfiguration.MIN_BATTERY_LEVEL_TO_START_TRIP_DEFAULT, configuration.getMinBatteryLevelToStartTrip());

        HashMap<String, String> next = new HashMap<>();
        next.put("min_battery_level_to_start_trip", "30");
        next.put("enable_drive_detection", "false");
        configuration.setServerConfiguration(next);
        assertEquals(30, configuration.getMinBatteryLevelToStartTrip());
        assertFalse(configuration.isDriveDetectionAllowedByServer());
        assertFalse(internal.onlyUploadViaProxy());
        assertEquals("prod", internal.getAwsToken());
    }
}
