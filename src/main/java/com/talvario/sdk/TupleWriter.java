/*
 * Serializes SDK records to JSON with Gson and hands them to a filter engine, either appending
 * each record to a list under a key or setting a single value at a key. Most typed push methods
 * return early on null input, and some also check AppConfiguration flags before calling
 * writeTuple. writeTuple shares a static queue: while no engine is available it queues the JSON,
 * and once one is found it flushes the queue in order before the current item. Location records
 * bypass that queue and are dropped while no engine exists, and battery records are skipped when
 * they equal the previous one.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.internal.types.NetworkEnvironment;
import com.talvario.sdk.internal.types.WiFiScanList;
import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.DockedStateTuple;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.NetworkActivityTuple;
import com.talvario.sdk.tuple.RawModeTuple;
import com.talvario.sdk.tuple.ServiceStateTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UITuple;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.tuple.UserActivityTransition;
import com.talvario.sdk.tuple.WiFiInfoTuple;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides methods to record driving-session tuples.
 */
public class TupleWriter {

    /** Tuples written before the filter engine is available. */
    public static final List<PendingWrite> pendingWrites = new ArrayList<>();

    /**
     * Last battery record that differed from its predecessor; pushBattery compares new readings
     * against it with equals.
     */
    public static BatteryTuple lastBattery;

    /**
     * After this reset, the next pushBattery call takes the null branch and is written even if it
     * equals the record seen before the reset.
     */
    public static void clearLastBattery() {
        lastBattery = null;
    }

    /** A tuple waiting for the filter engine. */
    private static class PendingWrite {
        /**
         * True sends the entry through pushJSON to set a value; false sends it through
         * pushJSONListEntry to append a list entry.
         */
        public final boolean single;
        public final String key;
        /**
         * Serialized when the write is queued, so later changes to the original object do not
         * affect what is flushed.
         */
        public final String json;

        public PendingWrite(boolean single, String key, String json) {
            this.single = single;
            this.key = key;
            this.json = json;
        }
    }

    /**
     * Writes config tuple to the driving session
     */
    public static void pushConfigBlock(Context context) {
        ConfigTuple config = buildConfigTuple(context);

        String json = GsonHelper.getGson().toJson(config, new TypeToken<ConfigTuple>() {}.getType());
        FilterEngineIF engine = FilterEngineManager.getFilterEngine(context);
        // Goes straight to the engine with pushJSON rather than through writeTuple, so it is never
        // queued and does not flush pendingWrites.
        engine.pushJSON("config_block", json);
    }

    /**
     * Add item to array at path e.g. location.
     *
     * @param path  - where to add to the block e.g. location
     * @param item  - data to add to array entry
     * @param clazz - the expected type
     */
    public static <T> void push(final String path, final T item, final Type clazz) {
        // False makes writeTuple append a list entry under path.
        writeTuple(false, path, item, clazz);
    }

    /**
     * Set item to path e.g. ui event
     *
     * @param path  - where to add to the block e.g. config_block
     * @param item  - data to set at path
     * @param clazz - the expected type
     */
    public static <T> void pushSingle(final String path, final T item, final Type clazz) {
        // True makes writeTuple set the value at path instead of appending.
        writeTuple(true, path, item, clazz);
    }

    /**
     * Push start/stop records.
     */
    public static void pushStartStop(Context context, final StartStopTuple data) {
        if (data == null) {
            return;
        }
        // With recordTuples off, nothing is written, including the config block and the Wi-Fi
        // snapshot.
        if (AppConfiguration.recordTuples) {
            // Only HIGH writes the config block and tags the snapshot "start"; any other level
            // value tags it "stop".
            if (data.level == RecordingLevel.HIGH) {
                pushConfigBlock(context);
                // push current Wi-Fi state:
                pushWifiSnapshot(context, "start");
            } else {
                pushWifiSnapshot(context, "stop");
            }
            // Written after the snapshot calls, so those entries reach writeTuple first.
            pushSingle("start_stop", data, new TypeToken<StartStopTuple>() {
            }.getType());
        }
    }

    public static void pushWifiScan(final WiFiScanList wiFiScanList) {
        if (wiFiScanList == null) {
            return;
        }
        // Both recordTuples and recordWifi must be true for the scan list to be appended.
        if (AppConfiguration.recordTuples) {
            if (AppConfiguration.recordWifi) {
                push("wifiscan", wiFiScanList, new TypeToken<WiFiScanList>() {
                }.getType());
            }
        }
    }

    /**
     * Push location data captured by the SDK.
     */
    public static void pushLocation(Location l) {
        if (AppConfiguration.recordTuples) {
            // Unlike writeTuple, nothing is queued here, so locations arriving before an engine
            // exists are lost; l's fields are read without a null check.
            FilterEngineIF engine = FilterEngineManager.peekFilterEngine();
            if (engine != null) {
                // The float cast narrows altitude, and the final argument is true only for
                // GPS-sourced locations.
                engine.pushLoc(l.lat, l.lon, l.sp, l.b, (float) l.alt, l.acc,
                        l.epoch, l.source == LocationSource.GPS);
            } else {
                CLog.i("TupleWriter", "Dropping Location record");
            }
        }
    }

    public static void pushNetworkActivity(final NetworkActivityTuple data) {
        if (data == null) {
            return;
        }
        if (AppConfiguration.recordTuples) {
            push("network_activity", data, new TypeToken<NetworkActivityTuple>() {
            }.getType());
        }
    }

    public static void pushRawMode(final RawModeTuple rawModeTuple) {
        if (rawModeTuple == null) {
            return;
        }
        if (AppConfiguration.recordTuples) {
            push("raw_mode_calculation", rawModeTuple, new TypeToken<RawModeTuple>() {
            }.getType());
        }
    }

    public static void pushUserActivity(final UserActivity activity) {
        if (activity == null) {
            return;
        }
        if (AppConfiguration.recordTuples) {
            push("user_activity", activity, new TypeToken<UserActivity>() {
            }.getType());
        }
    }

    public static void pushUserActivityTransition(final UserActivityTransition transition) {
        if (transition == null) {
            return;
        }
        if (AppConfiguration.recordTuples) {
            push("user_activity_transition", transition, new TypeToken<UserActivityTransition>() {
            }.getType());
        }
    }

    public static void pushWifiInfo(final WiFiInfoTuple wiFiInfo) {
        if (wiFiInfo == null) {
            return;
        }
        if (AppConfiguration.recordTuples) {
            if (AppConfiguration.recordWifi) {
                push("wifiInfo", wiFiInfo, new TypeToken<WiFiInfoTuple>() {
                }.getType());
            }
        }
    }

    /**
     * Push fraud events.
     */
    public static void pushDeviceEvent(final DeviceEventTuple data) {
        if (data == null) {
            return;
        }
        // Unlike the location, battery and Wi-Fi pushes, this one ignores AppConfiguration.recordTuples.
        push("fraud", data, new TypeToken<DeviceEventTuple>() {
        }.getType());
    }

    public static void pushUi(final UITuple data) {
        if (data == null) {
            return;
        }
        push("ui", data, new TypeToken<UITuple>() {
        }.getType());
    }

    public static void pushDockedState(final DockedStateTuple data) {
        if (data == null) {
            return;
        }
        push("docked_state", data, new TypeToken<DockedStateTuple>() {
        }.getType());
    }

    public static void pushServiceState(final ServiceStateTuple data) {
        if (data == null) {
            return;
        }
        push("service_state", data, new TypeToken<ServiceStateTuple>() {
        }.getType());
    }

    public static void pushBattery(final BatteryTuple data) {
        if (data == null) {
            return;
        }
        // For example, pushing A, then a record equal to A, then B writes A and B only; B then
        // becomes lastBattery.
        if (lastBattery == null || !lastBattery.equals(data)) {
            if (AppConfiguration.recordTuples) {
                push("battery", data, new TypeToken<BatteryTuple>() {
                }.getType());
            }
            // Updated even when AppConfiguration.recordTuples is false, so a reading already seen is not
            // pushed once that flag turns on.
            lastBattery = data;
        }
    }

    public static void pushNetworkEnvironment(final NetworkEnvironment data) {
        if (data == null) {
            return;
        }
        // Appended regardless of recordTuples, like the ui, docked_state and service_state pushes.
        push("net_env", data, new TypeToken<NetworkEnvironment>() {
        }.getType());
    }

    public static void pushWifiSnapshot(Context context, final String comment) {
        // Boxed so it stays null when ACCESS_WIFI_STATE is not granted, letting WiFiInfoTuple tell
        // an unknown state from a disabled one.
        Boolean wifiEnabled = null;
        // Read before any permission check, so the connected flag is always supplied.
        boolean wifiConnected = ConnectionManager.get(context).isWiFiConnected();
        if (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiEnabled = wifiManager.isWifiEnabled();

            // Scan results are read only when both the Wi-Fi state permission and this location
            // permission check pass.
            if (PermissionUtils.hasMinimalNetLocPermission(context)) {

                SharedPreferences sp = Sp.get();

                // Upper bound on access points included in the scan list, read from the
                // wifi_max_logger_ap_num preference.
                final int maxWifiPairs = Sp.getPreferenceAsPositiveInteger(sp,
                        5, "wifi_max_logger_ap_num", "5");

                // Skips building a scan list entirely when the limit is not above zero.
                if (maxWifiPairs > 0) {

                    final List<ScanResult> wifiScanResults = wifiManager.getScanResults();
                    final WifiInfo connectedInfo = wifiManager.getConnectionInfo();

                    WiFiScanList wiFiScanList = new WiFiScanList(wifiScanResults, connectedInfo, maxWifiPairs);
                    // Routed through pushWifiScan, so recordTuples and recordWifi still gate the
                    // write.
                    pushWifiScan(wiFiScanList);
                }
            }
        }

        // Reached on every call whatever permissions are granted, so a wifiInfo entry tagged with
        // comment is always attempted.
        pushWifiInfo(new WiFiInfoTuple(comment, wifiConnected, wifiEnabled));
    }

    /**
     * Builds the config tuple from the context and its preferences.
     */
    public static ConfigTuple buildConfigTuple(Context context) {
        return new ConfigTuple(context, Sp.get(context));
    }

    /**
     * Add an item to a tuple array, or replace a top-level item, depending on the flag.
     * Tuples are held back until the filter engine is available.
     */
    public static <T> void writeTuple(boolean single, String path, T item, Type type) {
        // Serialized once before the engine lookup, so a queued write and a direct write carry the
        // same content.
        String json = GsonHelper.getGson().toJson(item, type);
        FilterEngineIF rawData = FilterEngineManager.peekFilterEngine();
        if (rawData != null) {
            int early = 0;
            // The lock keeps other threads from adding to or flushing the queue while it is
            // iterated, so each queued entry is sent once.
            synchronized (pendingWrites) {
                if (pendingWrites.size() > 0) {
                    early = pendingWrites.size();
                    // Entries are replayed in insertion order, each with the single flag it was
                    // queued with.
                    for (PendingWrite write : pendingWrites) {
                        if (write.single) {
                            rawData.pushJSON(write.key, write.json);
                        } else {
                            rawData.pushJSONListEntry(write.key, write.json);
                        }
                    }
                }
                // Cleared while still holding the lock, after every queued entry has been sent.
                pendingWrites.clear();
            }
            if (early > 0) {
                CLog.i("TupleWriter", "Wrote " + early + " early tuples");
            }
            // The current item is written after the flushed ones; for example, three writes made
            // before the engine existed are sent first and logged as "Wrote 3 early tuples".
            if (single) {
                rawData.pushJSON(path, json);
            } else {
                rawData.pushJSONListEntry(path, json);
            }
        } else {
            synchronized (pendingWrites) {
                // No engine yet, so the serialized item waits here until a later call finds one;
                // the queue has no size limit.
                pendingWrites.add(new PendingWrite(single, path, json));
            }
        }
    }
}
