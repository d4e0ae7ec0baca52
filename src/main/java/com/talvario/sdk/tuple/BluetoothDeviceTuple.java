package com.talvario.sdk.tuple;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import java.util.Locale;
import java.util.Set;

/**
 * Bluetooth device snapshot. The MAC address is always stored hashed, and the name is hashed
 * depending on a preference.
 */
public class BluetoothDeviceTuple extends Tuple {

    enum BtProfile {
        HEADSET,
        A2DP,
        HEALTH,
        GATT_SERVER,
        GATT,
        UNKNOWN
    }

    enum DeviceClass {
        AUDIO_VIDEO,
        COMPUTER,
        HEALTH,
        IMAGING,
        MISC,
        NETWORKING,
        PERIPHERAL,
        PHONE,
        TOY,
        UNCATEGORIZED,
        WEARABLE,
        UNKNOWN
    }

    public final DeviceClass majorDeviceClass;
    public final int btDeviceClass;
    public final boolean paired;
    public final String mac, name;
    public final BtProfile profile;

    public BluetoothDeviceTuple(final DeviceClass majorDeviceClass,
                                final int btDeviceClass,
                                final boolean paired,
                                final String mac,
                                final String name,
                                final BtProfile profile) {
        this.majorDeviceClass = majorDeviceClass;
        this.btDeviceClass = btDeviceClass;
        this.paired = paired;
        this.mac = mac;
        this.name = name;
        this.profile = profile;
    }

    public static BluetoothDeviceTuple getTuple(BluetoothDevice btDevice, int profileValue, Set<String> bondedDeviceAddresses) {

        DeviceClass majorDeviceClass;
        int btDeviceClass;
        BtProfile profile;
        String deviceName;
        String deviceMac;

        // Any major class not listed below maps to UNKNOWN rather than failing.
        switch (btDevice.getBluetoothClass().getMajorDeviceClass()) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                majorDeviceClass = DeviceClass.AUDIO_VIDEO;
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                majorDeviceClass = DeviceClass.COMPUTER;
                break;
            case BluetoothClass.Device.Major.HEALTH:
                majorDeviceClass = DeviceClass.HEALTH;
                break;
            case BluetoothClass.Device.Major.IMAGING:
                majorDeviceClass = DeviceClass.IMAGING;
                break;
            case BluetoothClass.Device.Major.MISC:
                majorDeviceClass = DeviceClass.MISC;
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                majorDeviceClass = DeviceClass.NETWORKING;
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                majorDeviceClass = DeviceClass.PERIPHERAL;
                break;
            case BluetoothClass.Device.Major.PHONE:
                majorDeviceClass = DeviceClass.PHONE;
                break;
            case BluetoothClass.Device.Major.TOY:
                majorDeviceClass = DeviceClass.TOY;
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                majorDeviceClass = DeviceClass.UNCATEGORIZED;
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                majorDeviceClass = DeviceClass.WEARABLE;
                break;
            default:
                majorDeviceClass = DeviceClass.UNKNOWN;
        }

        // Stores the full device class as the raw integer, unlike the enum-mapped major class.
        btDeviceClass = btDevice.getBluetoothClass().getDeviceClass();

        // Profile codes not listed map to UNKNOWN.
        switch (profileValue) {
            case BluetoothProfile.A2DP:
                profile = BtProfile.A2DP;
                break;
            case BluetoothProfile.GATT:
                profile = BtProfile.GATT;
                break;
            case BluetoothProfile.GATT_SERVER:
                profile = BtProfile.GATT_SERVER;
                break;
            case BluetoothProfile.HEADSET:
                profile = BtProfile.HEADSET;
                break;
            case BluetoothProfile.HEALTH:
                profile = BtProfile.HEALTH;
                break;
            default:
                profile = BtProfile.UNKNOWN;
        }

        deviceName = btDevice.getName();
        // A null name is kept as null and never hashed.
        if (deviceName != null) {

            // Hashing of the name is controlled by the "hash_bluetooth_device_name" preference,
            // with the default taken from AppConfiguration. When on, the name is shortened to 16
            // characters.
            boolean shouldHash = Sp.get().getBoolean("hash_bluetooth_device_name", AppConfiguration.PREF_HASH_BLUETOOTH_DEVICE_NAME_DEFAULT);
            if (shouldHash) {
                deviceName = StringUtils.getShortenedString(StringUtils.hash(deviceName), 16);
            }
        }

        // Lowercased with Locale.US, so bondedDeviceAddresses must hold lowercase addresses for
        // the lookup to match.
        deviceMac = btDevice.getAddress().toLowerCase(Locale.US);
        // Must run before hashing, because the bonded set holds raw addresses.
        boolean paired = bondedDeviceAddresses.contains(deviceMac);
        // The MAC is hashed whatever the name preference says.
        deviceMac = StringUtils.getShortenedString(StringUtils.hash(deviceMac), 16);

        return new BluetoothDeviceTuple(majorDeviceClass,
                btDeviceClass,
                paired,
                deviceMac,
                deviceName,
                profile);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BluetoothDeviceTuple that = (BluetoothDeviceTuple) o;

        if (btDeviceClass != that.btDeviceClass) return false;
        if (paired != that.paired) return false;
        if (majorDeviceClass != that.majorDeviceClass) return false;
        // Compares the hashed mac and name, so equality reflects the stored values, not the raw
        // device data.
        if (mac != null ? !mac.equals(that.mac) : that.mac != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return profile == that.profile;
    }

    @Override
    public int hashCode() {
        int result = majorDeviceClass != null ? majorDeviceClass.hashCode() : 0;
        result = 31 * result + btDeviceClass;
        result = 31 * result + (paired ? 1 : 0);
        result = 31 * result + (mac != null ? mac.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (profile != null ? profile.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BluetoothDeviceTuple{");
        sb.append("majorDeviceClass=").append(majorDeviceClass);
        sb.append(", btDeviceClass=").append(btDeviceClass);
        sb.append(", paired=").append(paired);
        sb.append(", mac='").append(mac).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", profile=").append(profile);
        sb.append('}');
        return sb.toString();
    }
}
