/*
 * Supplies the SVR scan filters: manufacturer data for the active, parked and inactive SVR
 * identifiers, built once in the constructor and returned unchanged.
 */
package com.talvario.sdk;

import android.bluetooth.le.ScanCallback;

import com.talvario.sdk.util.TagUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for BTSS tag scanner.
 */
public class BtSvrScanner extends BtScanner {
    public List<byte[]> manufacturerDataList;

    public BtSvrScanner(CoreEnv env, ScanCallback callback) {
        super(env, BtScanType.SVR, callback);
        // Three entries, so register builds three filters, and a device advertising any of the
        // three states is reported.
        manufacturerDataList = new ArrayList<>();
        manufacturerDataList.add(TagUtils.getManufactureData(TagConstants.SVR_UUID_ACTIVE));
        manufacturerDataList.add(TagUtils.getManufactureData(TagConstants.SVR_UUID_PARKED));
        manufacturerDataList.add(TagUtils.getManufactureData(TagConstants.SVR_UUID_INACTIVE));
    }

    @Override
    public List<byte[]> getManufacturerDataList() {
        return manufacturerDataList;
    }
}
