package com.talvario.sdk.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.helpers.Helpers;

import com.talvario.sdk.TagConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class TagUtils {
    public static final String TAG = "TagUtils";

    public static boolean isDiscoveryInsureApp(Context context) {
        final String packageName = context.getPackageName();
        return "za.co.discovery.insure.drivingapp".equals(packageName);
    }
    /**
     * btle and permissions
     */
    public static BluetoothManager getManager(Context ctx) {
        // Without the BLUETOOTH permission this returns null. That makes getAdapter return null
        // and isBtEnabled return false.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public static BluetoothAdapter getAdapter(Context ctx) {
        final BluetoothManager manager = getManager(ctx);
        if (manager == null) {
            return null;
        }
        return manager.getAdapter();
    }

    // Returns BTLE CID or -1 if not found
    public static short getCompanyId(byte[] data) {
        short result = -1;
        // Toss out ibeacon prefix and parse CID
        if (data != null && data.length >= 12) {
            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(data[10]);
            buffer.put(data[11]);
            result = buffer.getShort(0);
        }
        return result;
    }

    // Uuid format is 16 bytes. Company id 0 returns the generic uuid, other ids are written
    // into bytes 1 and 2 (low byte first) of a copy of it.
    public static byte[] getCompanyUuid(short cid) {
        if (cid < 0) {
            throw new RuntimeException(
                    Helpers.concatInt("getCompanyUuid: cannot be negative ", cid));
        } else if (cid == 0) {
            // For 0 the shared constant array itself is returned, so callers must not modify it.
            // Other ids get a copy, which keeps the constant unchanged.
            return TagConstants.DRIVEWELL_GENERIC_UUID;
        }

        byte[] uuid = Arrays.copyOf(TagConstants.DRIVEWELL_GENERIC_UUID,
                TagConstants.DRIVEWELL_GENERIC_UUID.length);
        // Example: cid 0x1234 sets uuid[1] to 0x34 and uuid[2] to 0x12.
        uuid[1] = (byte) (cid & 0xFF);
        uuid[2] = (byte) ((cid >> 8) & 0xFF);
        return uuid;
    }

    /**
     * Scanning needs the scan permissions and an enabled bluetooth adapter.
     */
    public static boolean canBtScan(Context ctx) {
        if (hasScanPermissions(ctx)) {
            return isBtEnabled(ctx);
        }
        return false;
    }

    // Answers whether device supports BTLE profile with minimal Android permissions
    public static boolean deviceSupportsBTLE(Context ctx) {
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        // Below API 23 no permission is checked and only the hardware feature decides.
        if (useBt5Apis()) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat
                    .checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasScanPermissions(Context context) {
        // The GPS permission check applies on every API level. The Bluetooth permissions are
        // checked only from API 23 on.
        if (!PermissionUtils.hasMinimalGpsPermission(context)) {
            return false;
        }
        if (useBt5Apis()) {
            return ((ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED));
        }
        // before Android 6
        return true;
    }

    // Display strings are of format: "CA:FE:AB:BA:EE:EE"
    public static String getHexString(byte[] bytes) {
        return StringUtils.getHex(bytes, ":");
    }

    // return true if bt adapter is turned on
    public static boolean isBtEnabled(Context ctx) {
        BluetoothAdapter adapter = getAdapter(ctx);
        if (adapter == null) {
            return false;
        }
        return adapter.isEnabled();
    }

    // 6 bytes with mac-like encoding (6 bytes, decimal 76, decimal 184, two bytes lsb for major, lsb for minor)
    public static byte[] getMacFromMajorMinor(short major, short minor) {
        final ByteBuffer buf = ByteBuffer.allocate(6);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        byte b1 = 76;
        byte b2 = (byte) 184;   // 0xB8

        // The low byte of each value is placed first explicitly: major 0x1234 gives 0x34 then
        // 0x12. The buffer's byte order does not affect single-byte puts.
        byte b3 = (byte) (major & 0xFF);
        byte b4 = (byte) ((major & 0xFF00) >> 8);

        byte b5 = (byte) (minor & 0xFF);
        byte b6 = (byte) ((minor & 0xFF00) >> 8);

        buf.put(b1);
        buf.put(b2);
        buf.put(b3);
        buf.put(b4);
        buf.put(b5);
        buf.put(b6);

        return buf.array();
    }

    public static boolean useBt5Apis() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // Prefixes the data with the two bytes 0x02 0x15
    public static byte[] getManufactureData(byte[] data) {
        if (data == null) {
            return null;
        }
        // The result is two bytes longer: {0xAA} becomes {0x02, 0x15, 0xAA}.
        byte[] fullData = new byte[data.length + 2];
        fullData[0] = (byte) 0x02;
        fullData[1] = (byte) 0x15;
        for (int i = 0; i < data.length; i++) {
            fullData[i + 2] = data[i];
        }
        return fullData;
    }

}
