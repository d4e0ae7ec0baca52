/*
 * App-wide section of DWConfig, holding a nullable Bluetooth flag and a string-to-string map of
 * defaults, with a setter that returns the instance for chaining.
 */
package com.talvario.drivewell.types.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class AppConfig extends ConfigurableContainer {

    @SerializedName("forces_bluetooth_on")
    public Boolean    forcesBluetoothOn;
    @SerializedName("app_defaults")
    public HashMap<String, String> appDefaults = new HashMap<>();

    public AppConfig() {
    }

    /**
     * An absent flag (null) counts as false, so a config without "forces_bluetooth_on" never
     * forces Bluetooth on.
     */
    public boolean forcesBluetoothOn() {
        return (forcesBluetoothOn != null && forcesBluetoothOn);
    }

    public HashMap<String, String> getAppDefaults() {
        return appDefaults;
    }

    public AppConfig setForceBluetooth(boolean value) {
        forcesBluetoothOn = value;
        return this;
    }

    @Override
    public String toString() {
        return String.format("{ forces_bluetooth_on:%1$s, app_defaults: %2$s}", forcesBluetoothOn, appDefaults);
    }
}
