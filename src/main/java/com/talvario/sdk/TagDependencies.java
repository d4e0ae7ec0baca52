package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.util.TagUtils;

/**
 * Provides dependency shortcuts for Bluetooth and tag handling.
 */
public class TagDependencies {
    public final Context context;

    public TagDependencies(Context context) {
        this.context = context;
    }

    public TagController getTagController() {
        return TagController.get(context);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return TagUtils.getAdapter(context);
    }

    public boolean canScanBluetooth() {
        return TagUtils.canBtScan(context);
    }

    public boolean hasScanPermissions() {
        return TagUtils.hasScanPermissions(context);
    }

    public boolean hasBluetoothAdminPermission() {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
    }

    public StillnessDetector getStillnessDetector() {
        return StillnessDetector.get(context);
    }

    public SvrTagHandler getSvrTagHandler() {
        return SvrTagHandler.getInstance(context);
    }

    /**
     * Watches the location and activity permissions and announces changes, so scanning is
     * evaluated again once a missing permission is granted.
     */
    public PassiveManager getPermissionChecker() {
        return PassiveManager.getInstance(context);
    }

}
