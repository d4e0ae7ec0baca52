package com.talvario.sdk.internal.types;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the capped, strongest-first list of non-opted-out scans from raw Android scan results.
 */
public class WiFiScanList {
    public static final String TAG = "WiFiScanList";
    public List<WiFiScan> wifiList = new ArrayList<>();
    public int totalNearbyAp = 0; // total number of available access points

    public WiFiScanList(List<ScanResult> rawWiFiScanResults, WifiInfo connectedInfo, int maxConstantToCollect) {

        // Counts every raw result, including opted-out ones and those past the cap. The list must
        // be non-null.
        totalNearbyAp = rawWiFiScanResults.size();
        // current uptime in microseconds
        final long currentTimeInNanos = SystemClock.elapsedRealtime() * 1000L;
        // Sorts the caller's list in place by descending signal level, so the cap keeps the
        // strongest access points.
        Collections.sort(rawWiFiScanResults, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult wa, ScanResult wb) {
                return wb.level - wa.level;
            }
        });

        for (ScanResult result : rawWiFiScanResults) {
            // Only kept entries count toward the cap, so opted-out networks don't use up slots. A
            // cap of 0 or less yields an empty list.
            if (wifiList.size() < maxConstantToCollect) {

                if (!WiFiScan.isOptOutScan(result.SSID)) {

                    // Compute age of WiFi scan measurement; timestamp comes in microseconds of uptime
                    long ageInSeconds = (currentTimeInNanos - result.timestamp) / 1000000L;  // microseconds / 1000000 converts to seconds

                    // Compute is connected
                    boolean isConnected = false;
                    if (connectedInfo != null) {
                        // Raw BSSIDs are compared here, before WiFiScan hashes them.
                        String connectedSSID = connectedInfo.getBSSID();
                        if ((connectedSSID != null) && (connectedSSID.equals(result.BSSID))) {
                            isConnected = true;
                        }
                    }
                    WiFiScan wiFiScan = new WiFiScan(result.BSSID,
                            result.level, result.SSID, result.frequency, ageInSeconds, isConnected);
                    wifiList.add(wiFiScan);
                }
            }
        }
    }

    @Override
    public String toString() {
        String debugString = "[total_nearby_ap:" + totalNearbyAp + ", ";
        for (WiFiScan item : wifiList) {
            debugString += item.toString();
        }
        debugString += "]";
        return debugString;
    }
}
