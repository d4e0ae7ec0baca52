package com.talvario.sdk;

/**
 * Constants:
 * - Tag service UUIDs
 * - iBeacon UUID
 * - BLE manufacturer code
 * - Tag related enums
 */
public final class TagConstants {
    /**
     * Each UUID is 16 raw bytes. ACTIVE, PARKED and INACTIVE differ only in their third byte, and
     * LINKME differs from ACTIVE only in its second byte. INACTIVATE and DRIVEWELL_GENERIC differ
     * only in their last byte. Matching must therefore compare whole arrays.
     */
    public static final byte[] SVR_UUID_ACTIVE = new byte[]{0x37, (byte) 0xe3, (byte) 0xc1, (byte) 0x99, (byte) 0xe7,  // Active drive
            0x44, 0x4f, (byte) 0x8e, (byte) 0xaa, (byte) 0xfc, (byte) 0x9d, 0x12, (byte) 0xe0, 0x39, (byte) 0x8c, (byte) 0x92};

    public static final byte[] SVR_UUID_PARKED = new byte[]{0x37, (byte) 0xe3, (byte) 0xc2, (byte) 0x99, (byte) 0xe7,  // Parked drive
            0x44, 0x4f, (byte) 0x8e, (byte) 0xaa, (byte) 0xfc, (byte) 0x9d, 0x12, (byte) 0xe0, 0x39, (byte) 0x8c, (byte) 0x92};

    public static final byte[] SVR_UUID_INACTIVE = new byte[]{0x37, (byte) 0xe3, (byte) 0xc3, (byte) 0x99, (byte) 0xe7,  // Inactive(Nearby) mode
            0x44, 0x4f, (byte) 0x8e, (byte) 0xaa, (byte) 0xfc, (byte) 0x9d, 0x12, (byte) 0xe0, 0x39, (byte) 0x8c, (byte) 0x92};

    public static final byte[] LINKME_UUID = new byte[]{0x37, (byte) 0xe4, (byte) 0xc1, (byte) 0x99, (byte) 0xe7,  // Link me
            0x44, 0x4f, (byte) 0x8e, (byte) 0xaa, (byte) 0xfc, (byte) 0x9d, 0x12, (byte) 0xe0, 0x39, (byte) 0x8c, (byte) 0x92};

    // Inactivate BLE tag app
    public static final byte[] INACTIVATE_UUID = new byte[]{0x34, 0x00, 0x00, (byte) 0xdd,
            0x35, 0x35, 0x40, 0x76, (byte) 0x9f, (byte) 0x89, 0x25, (byte) 0xd6, 0x22, 0x71, (byte) 0xad, (byte) 0x96};

    // Detachable tag app
    public static final byte[] DRIVEWELL_GENERIC_UUID = new byte[]{0x34, 0x00, 0x00, (byte) 0xdd,
            0x35, 0x35, 0x40, 0x76, (byte) 0x9f, (byte) 0x89, 0x25, (byte) 0xd6, 0x22, 0x71, (byte) 0xad, (byte) 0x97};
    // Detachable tag app
    public static final byte[] DI_UUID = new byte[]{0x33, 0x3e, 0x15, (byte) 0xdd,
            0x35, 0x35, 0x40, 0x76, (byte) 0x9f, (byte) 0x89, 0x25, (byte) 0xd6, 0x22, 0x71, (byte) 0xad, (byte) 0x97};

    // iBeacon UUID
    public static final byte[] XYZ_IBEACON_UUID_b = new byte[]{(byte) 0xb8, (byte) 0xfe, (byte) 0xd8, 0x63,
            (byte) 0x9f, 0x1c, 0x44, 0x7c, (byte) 0x8f, (byte) 0x82, (byte) 0xdf, 0x0c, 0x2e, 0x06, 0x7d, (byte)  0xea};

    // Manufacturer ID *******************
    public static final int MANUFACTURER_CODE = 0x4c;

    public enum Transport {
        WIFI,
        BLUETOOTH
    }

    public enum Camera{
        CABIN
    }

    public enum SourceDevice {
        // source is to indicate if this phone, or some other phone is the key fob
        // DRIVER indicates the phone recording the trip is the one with the key fob
        // RIDER indicates the phone recording the trip has found a key fob, but another
        // phone has the key fob
        // TAG indicates there is an actual tag nearby
        DRIVER, RIDER, TAG
    }

    /**
     * This TAG is a separate constant from SourceDevice.TAG.
     */
    public enum TriggerSource {
        // Whether the trip was triggered by a Bluetooth tag, by button press,
        // or by siri.
        TAG, APP_BUTTON, SIRI
    }
}
