package com.talvario.sdk.types;

/**
 * The device-wide state the SDK watches: the state types that AnomalyListener emits and the bus
 * carries, and whether the SDK runs in a fake (emulated) environment.
 */
public final class Device {

    /**
     * True when the SDK runs without real sensors and radios, e.g. on an emulator.
     */
    public static boolean isFakeEnvironment = false;

    private Device() {
    }

    public static void setIsFakeEnvironment(boolean isFakeEnvironment) {
        Device.isFakeEnvironment = isFakeEnvironment;
    }

    /**
     * A change of one kind of device state.
     */
    public interface DeviceStateChange {
        /**
         * The kind of state that changed, for logs.
         */
        String getDeviceStateType();
    }

    public enum LocationPermissionState implements DeviceStateChange {
        ALWAYS, WHEN_IN_USE, PERMISSION_DENIED, SYSTEM_DISABLED;

        @Override
        public String getDeviceStateType() {
            return "LocationPermission";
        }
    }

    public enum ActivityRecognitionPermissionState implements DeviceStateChange {
        GRANTED, DENIED;

        @Override
        public String getDeviceStateType() {
            return "ActivityRecognitionPermission";
        }
    }

    public enum BluetoothState implements DeviceStateChange {
        ON, OFF;

        @Override
        public String getDeviceStateType() {
            return "Bluetooth";
        }
    }

    public enum GPSProviderChange implements DeviceStateChange {
        ENABLED, DISABLED;

        @Override
        public String getDeviceStateType() {
            return "GPSProvider";
        }
    }

    public enum NetlocProviderChange implements DeviceStateChange {
        ENABLED, DISABLED;

        @Override
        public String getDeviceStateType() {
            return "NetlocProvider";
        }
    }

    public enum NetworkState implements DeviceStateChange {
        CONNECTED, DISCONNECTED;

        @Override
        public String getDeviceStateType() {
            return "Network";
        }
    }

    public enum WiFiState implements DeviceStateChange {
        ON, OFF, UNKNOWN;

        @Override
        public String getDeviceStateType() {
            return "WiFi";
        }
    }
}
