/*
 * Turns Android system broadcasts and in-process permission broadcasts into SDK reactions and
 * observable device state. Values from the user manager control registration: a positive value
 * registers both receivers, anything else unregisters them, and the synchronized registered flag
 * keeps this to once each way. systemReceiver sends each system action to a handler, which,
 * depending on the action, marks the device not still, starts or stops Bluetooth scanning, asks
 * AnomalyChecker for a check, records DeviceEvents or sends ACTION_NOTIFY_LISTENER locally.
 * Network, WiFi, Bluetooth, provider and permission states go into BehaviorSubjects, whose latest
 * values back the getters and the subscribeTo methods.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;
import com.google.android.gms.common.annotation.KeepName;

import app.helpers.Helpers;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Observer;

import java.util.concurrent.TimeUnit;

/**
 * One shared instance comes from get; the public constructor takes a CoreEnv, so a different
 * environment can be supplied directly.
 */
public class AnomalyListener {

    /**
     * Null until get is first called, then reused by every later call to get.
     */
    public static AnomalyListener instance;
    /**
     * True while both receivers are registered; it is read and written only inside the
     * synchronized startListening and stopListening, so a repeated start or stop does nothing.
     */
    public boolean registered = false;

    public final CoreEnv env;
    public final StillnessDetector stillnessDetector;
    /**
     * BSSID seen on the previous connectivity broadcast; a non-null value here followed by null on
     * the next broadcast is what counts as losing WiFi.
     */
    public String lastWifiBssid = null;
    /**
     * elapsedRealtime of the last reported WiFi loss; starting at 0 lets the first loss through
     * once the device has been up for more than two minutes.
     */
    public long lastWifiLostTime = 0;
    public final LocationManager locationManager;
    /**
     * Each subject keeps only its latest value, and getValue returns null until the first
     * emission, so the getters below return null before any matching broadcast.
     */
    public final BehaviorSubject<Device.NetworkState> networkStateSubject = BehaviorSubject.create();
    public final BehaviorSubject<Device.GPSProviderChange> gpsProviderSubject = BehaviorSubject.create();
    public final BehaviorSubject<Device.NetlocProviderChange> netlocProviderSubject = BehaviorSubject.create();
    public final BehaviorSubject<Device.WiFiState> wiFiStateSubject = BehaviorSubject.create();
    public final BehaviorSubject<Device.BluetoothState> bluetoothStateSubject = BehaviorSubject.create();
    public final BehaviorSubject<Device.LocationPermissionState> locationPermissionSubject = BehaviorSubject.create();
    public final BehaviorSubject<Device.ActivityRecognitionPermissionState> activityRecognitionPermissionSubject = BehaviorSubject.create();
    /**
     * Registered with the app Context for system actions; the same receiver object is reused, so
     * its two Boolean fields keep their values across unregister and re-register.
     */
    public final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        // Provider states from the previous pre-Android 10 broadcast; null means no such broadcast
        // has been seen yet.
        public Boolean lastGpsEnabled = null;
        public Boolean lastNetlocEnabled = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            Sdk.init(context, "AnomalyListener", intent);
            // Each case returns right after its handling; an action outside
            // registerSystemReceiver's filter reaches default and is only logged.
            switch (intent.getAction()) {
                case "android.bluetooth.adapter.action.STATE_CHANGED":
                    handleBluetoothStateChanged(intent, context);
                    return;
                case "android.location.PROVIDERS_CHANGED":
                    handleLocationProvidersChanged(intent, context);
                    return;
                case "android.intent.action.ACTION_POWER_CONNECTED":
                    handlePowerConnectionChanged(context, true);
                    return;
                case "android.intent.action.ACTION_POWER_DISCONNECTED":
                    handlePowerConnectionChanged(context, false);
                    return;
                case "android.intent.action.USER_PRESENT":
                    // USER_PRESENT marks the device not still and records a DeviceEvent. The two
                    // screen actions below also mark it not still, and SCREEN_ON additionally
                    // stops any Bluetooth scan.
                    AnomalyListener.this.stillnessDetector.setNotStill(StillnessDetector.Trigger.USER_PRESENT);
                    AnomalyListener.this.env.getEventsManager().record(new DeviceEventTuple(DeviceEvent.USER_PRESENT));
                    return;
                case "android.intent.action.SCREEN_ON":
                    AnomalyListener.this.stillnessDetector.setNotStill(StillnessDetector.Trigger.SCREEN_ON);
                    BtScanBootstraper.get(context).stopScanning();
                    return;
                case "android.intent.action.SCREEN_OFF":
                    AnomalyListener.this.stillnessDetector.setNotStill(StillnessDetector.Trigger.SCREEN_OFF);
                    return;
                case "android.os.action.POWER_SAVE_MODE_CHANGED":
                    handlePowerSaveModeChanged(context);
                    return;
                case "android.net.conn.CONNECTIVITY_CHANGE":
                    handleConnectivityChanged(context, intent);
                    return;
                case "android.intent.action.AIRPLANE_MODE":
                    handleAirplaneModeChanged(context);
                    return;
                case "android.os.action.DEVICE_IDLE_MODE_CHANGED":
                    handleDozeModeChanged(context);
                    return;
                case "android.net.wifi.WIFI_STATE_CHANGED":
                    handleWifiStateChanged(context, intent);
                    return;
                default:
                    CLog.w("AnomalyListener", Helpers.newBuilder("Unknown intent received in AnomalyListener: ").append(intent.getAction()).toString());
                    return;
            }
        }

        // Only STATE_ON (logged as "on") and STATE_OFF (logged as "off") cause any action. The other
        // listed values are ignored silently, and anything else, including the -1 used when the
        // extra is missing, is only logged.
        private void handleBluetoothStateChanged(Intent intent, Context context) {
            int adapterState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
            boolean bluetoothOn = false;
            if (!(adapterState == BluetoothAdapter.STATE_OFF || adapterState == BluetoothAdapter.STATE_ON)) {
                if (!(adapterState == BluetoothAdapter.STATE_CONNECTED || adapterState == BluetoothAdapter.STATE_DISCONNECTED || adapterState == BluetoothAdapter.STATE_CONNECTING || adapterState == BluetoothAdapter.STATE_DISCONNECTING || adapterState == BluetoothAdapter.STATE_TURNING_ON || adapterState == BluetoothAdapter.STATE_TURNING_OFF)) {
                    CLog.i("AnomalyListener", "Unknown Bluetooth state: " + adapterState);
                }
            } else {
                // Example: STATE_ON gives ON and sets bluetoothOn to true. STATE_OFF gives OFF and
                // leaves bluetoothOn false.
                Device.BluetoothState bluetoothState = adapterState == BluetoothAdapter.STATE_ON ? Device.BluetoothState.ON : Device.BluetoothState.OFF;
                CLog.i("AnomalyListener", Helpers.newBuilder("BTLE switched ").append(adapterState == BluetoothAdapter.STATE_ON ? "on" : "off").toString());
                AnomalyChecker.get(context).checkNow("bt");
                AnomalyListener.this.stillnessDetector.setNotStill(StillnessDetector.Trigger.BLUETOOTH);
                BtScanBootstraper.get(context).stopScanning();
                TagController tagController = TagController.get(context);
                if (adapterState == BluetoothAdapter.STATE_ON) {
                    bluetoothOn = true;
                }
                tagController.setBluetoothEnabled(bluetoothOn);
                AnomalyListener.this.sendNotifyListenerBroadcast();
                // Emits only on a change. Before the first emission getBluetoothState returns
                // null, so the first on or off broadcast always emits.
                if (bluetoothState != getBluetoothState()) {
                    AnomalyListener.this.bluetoothStateSubject.onNext(bluetoothState);
                }
            }
        }

        private void handlePowerConnectionChanged(Context context, boolean connected) {
            // Plug and unplug take the same path, including evaluateBatteryOk(true); only the
            // logged word differs.
            Helpers.logInfo(Helpers.newBuilder("Power connection change: "), connected ? "connected" : "disconnected", "AnomalyListener");
            AnomalyListener.this.stillnessDetector.setNotStill(StillnessDetector.Trigger.POWER);
            BgTripReceiver.poke("AnomalyListener", context);
            BatteryMonitor.get(context).evaluateBatteryOk(true);
            AnomalyListener.this.sendNotifyListenerBroadcast();
        }

        private void handleConnectivityChanged(Context context, Intent intent) {
            String wiFiBssid = ConnectionManager.get(context).getWiFiBssid();
            // Only a change from a known BSSID to none counts as a loss. The stored BSSID is
            // cleared even when the report below is suppressed, so a second loss needs a reconnect
            // first.
            if (AnomalyListener.this.lastWifiBssid != null && wiFiBssid == null) {
                AnomalyListener.this.lastWifiBssid = null;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // A lost WiFi connection is reported at most once every two minutes
                if (elapsedRealtime - AnomalyListener.this.lastWifiLostTime > TimeUnit.MINUTES.toMillis(2)) {
                    CLog.i("AnomalyListener", "CONNECTIVITY_ACTION: lost WiFi");
                    BtScanBootstraper.get(context).requestStartIfIdle();
                    AnomalyListener.this.stillnessDetector.setNotStill(StillnessDetector.Trigger.NETWORK);
                    // Explicit broadcast aimed at BgTripReceiver through setClass and sent from
                    // the env context.
                    Intent wifiIntent = new Intent("com.talvario.bgtripdetector.action.ACTION_WIFI");
                    wifiIntent.setClass(AnomalyListener.this.env.getContext(), BgTripReceiver.class);
                    AnomalyListener.this.env.getContext().sendBroadcast(wifiIntent);
                    AnomalyListener.this.lastWifiLostTime = elapsedRealtime;
                }
            } else {
                // Any other case, such as a reconnect, a BSSID change or no WiFi on either side,
                // just stores the current BSSID.
                AnomalyListener.this.lastWifiBssid = wiFiBssid;
            }
            // Emitted on every connectivity broadcast, with no change check; a missing
            // noConnectivity extra reads as CONNECTED.
            AnomalyListener.this.networkStateSubject.onNext(intent.getBooleanExtra("noConnectivity", false) ? Device.NetworkState.DISCONNECTED : Device.NetworkState.CONNECTED);
        }

        private void handleAirplaneModeChanged(Context context) {
            // The airplane state is read again from LocationUtils2 rather than from the intent.
            boolean isAirplaneModeOn = LocationUtils2.getInstance(context).isAirplaneModeOn();
            Helpers.logInfo(Helpers.newBuilder("AirplaneMode is "), isAirplaneModeOn ? "on" : "off", "AnomalyListener");
            AnomalyListener.this.env.getEventsManager().record(isAirplaneModeOn ? DeviceEvent.AIRPLANE_MODE_ON : DeviceEvent.AIRPLANE_MODE_OFF);
            if (isAirplaneModeOn) {
                // Bluetooth scanning is pinged only when airplane mode turns on.
                BtScanBootstraper.get(context).ping();
            }
            AnomalyListener.this.sendNotifyListenerBroadcast();
            AnomalyChecker.get(context).checkNow("ACTION_AIRPLANE_MODE_CHANGED");
        }

        private void handlePowerSaveModeChanged(Context context) {
            AnomalyChecker.get(context).checkNow("power save mode");
            BatteryTuple readBatteryTuple = BatteryMonitor.get(context).readBatteryTuple();
            CLog.i("AnomalyListener", "Received PowerManager.ACTION_POWER_SAVE_MODE_CHANGED tuple=" + readBatteryTuple);
            TupleWriter.pushBattery(readBatteryTuple);
            // handlePowerSaveMode sends ACTION_NOTIFY_LISTENER itself unless the mode is
            // unavailable, so a known mode leads to two such broadcasts here.
            handlePowerSaveMode();
            AnomalyListener.this.sendNotifyListenerBroadcast();
        }

        private void handleWifiStateChanged(Context context, Intent intent) {
            // A missing extra gives -1, which maps to OFF, as does any value other than
            // WIFI_STATE_ENABLED (ON) or WIFI_STATE_UNKNOWN (UNKNOWN).
            int wifiManagerState = intent.getIntExtra("wifi_state", -1);
            Device.WiFiState wiFiState = Device.WiFiState.OFF;
            if (wifiManagerState >= 0) {
                if (wifiManagerState == WifiManager.WIFI_STATE_ENABLED) {
                    wiFiState = Device.WiFiState.ON;
                } else if (wifiManagerState == WifiManager.WIFI_STATE_UNKNOWN) {
                    wiFiState = Device.WiFiState.UNKNOWN;
                }
            }
            // Only a changed value is emitted; the subject starts empty, so the first broadcast
            // always emits.
            if (AnomalyListener.this.getWiFiState() != wiFiState) {
                AnomalyListener.this.wiFiStateSubject.onNext(wiFiState);
            }
        }

        private void handleDozeModeChanged(Context context) {
            // Doze state is read from BatteryOptimizationUtils, not from the intent.
            boolean isInDozeMode = BatteryOptimizationUtils.isInDozeMode(AnomalyListener.this.env.getContext());
            // Scanning is stopped only when leaving doze; entering doze just logs and records the
            // event.
            if (!isInDozeMode) {
                CLog.i("AnomalyListener", "DozeMode is off");
                AnomalyListener.this.env.getEventsManager().record(DeviceEvent.DOZE_MODE_OFF);
                BtScanBootstraper.get(context).stopScanning();
                return;
            }
            CLog.i("AnomalyListener", "DozeMode is on");
            AnomalyListener.this.env.getEventsManager().record(DeviceEvent.DOZE_MODE_ON);
        }

        private void handleLocationProvidersChanged(Intent intent, Context context) {
            CLog.i("AnomalyListener", "Location providers changed");
            // From Android 10 the intent names the changed provider. Earlier versions compare both
            // providers with the last seen states.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String stringExtra = intent.getStringExtra("android.location.extra.PROVIDER_NAME");
                // On this path every broadcast emits for the named provider, with no change check,
                // and any provider name other than gps goes to the netloc subject.
                if (AnomalyListener.this.locationManager.isProviderEnabled(stringExtra)) {
                    if (stringExtra.equals("gps")) {
                        AnomalyListener.this.gpsProviderSubject.onNext(Device.GPSProviderChange.ENABLED);
                    } else {
                        AnomalyListener.this.netlocProviderSubject.onNext(Device.NetlocProviderChange.ENABLED);
                    }
                } else if (stringExtra.equals("gps")) {
                    AnomalyListener.this.gpsProviderSubject.onNext(Device.GPSProviderChange.DISABLED);
                } else {
                    AnomalyListener.this.netlocProviderSubject.onNext(Device.NetlocProviderChange.DISABLED);
                }
            } else {
                boolean gpsEnabled = AnomalyListener.this.locationManager.isProviderEnabled("gps");
                boolean networkEnabled = AnomalyListener.this.locationManager.isProviderEnabled("network");
                // The first pre-Android 10 broadcast seeds and emits both states. The change
                // checks below then find them equal and add nothing, and later broadcasts emit
                // only for a provider whose state flipped.
                if (this.lastGpsEnabled == null) {
                    this.lastGpsEnabled = Boolean.valueOf(gpsEnabled);
                    AnomalyListener.this.gpsProviderSubject.onNext(this.lastGpsEnabled.booleanValue() ? Device.GPSProviderChange.ENABLED : Device.GPSProviderChange.DISABLED);
                }
                if (this.lastNetlocEnabled == null) {
                    this.lastNetlocEnabled = Boolean.valueOf(networkEnabled);
                    AnomalyListener.this.netlocProviderSubject.onNext(this.lastNetlocEnabled.booleanValue() ? Device.NetlocProviderChange.ENABLED : Device.NetlocProviderChange.DISABLED);
                }
                if (this.lastGpsEnabled.booleanValue() != gpsEnabled) {
                    this.lastGpsEnabled = Boolean.valueOf(gpsEnabled);
                    AnomalyListener.this.gpsProviderSubject.onNext(this.lastGpsEnabled.booleanValue() ? Device.GPSProviderChange.ENABLED : Device.GPSProviderChange.DISABLED);
                }
                if (this.lastNetlocEnabled.booleanValue() != networkEnabled) {
                    this.lastNetlocEnabled = Boolean.valueOf(networkEnabled);
                    AnomalyListener.this.netlocProviderSubject.onNext(this.lastNetlocEnabled.booleanValue() ? Device.NetlocProviderChange.ENABLED : Device.NetlocProviderChange.DISABLED);
                }
            }
            // These follow-up steps run on both paths, whichever provider changed.
            AnomalyChecker.get(context).checkNow("location");
            BtScanBootstraper.get(context).stopScanning();
            AnomalyListener.this.stillnessDetector.setNotStill(StillnessDetector.Trigger.LOCATION_PROVIDER);
            BgTripReceiver.bootstrap("AnomalyListener", context);
            AnomalyListener.this.sendNotifyListenerBroadcast();
        }
    };
    /**
     * Registered on the local broadcast manager, so it sees only in-process broadcasts. The three
     * location actions map to fixed states and are emitted even when they repeat.
     */
    public BroadcastReceiver locationPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                    AnomalyListener.this.locationPermissionSubject.onNext(Device.LocationPermissionState.ALWAYS);
                    return;
                case "com.talvario.action.ACTION_BACKGROUND_GPS_PERMISSION_MISSING":
                    AnomalyListener.this.locationPermissionSubject.onNext(Device.LocationPermissionState.WHEN_IN_USE);
                    return;
                case "com.talvario.action.ACTION_GPS_PERMISSIONS_MISSING":
                    AnomalyListener.this.locationPermissionSubject.onNext(Device.LocationPermissionState.PERMISSION_DENIED);
                    return;
                case "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED":
                    // Activity recognition state is worked out again from PermissionUtils rather
                    // than taken from the action.
                    AnomalyListener.this.refreshActivityRecognitionPermissionState();
                    return;
                default:
                    CLog.w("AnomalyListener", Helpers.newBuilder("Local broadcast receiver received unexpected intent: ").append(intent.getAction()).toString());
                    // An unexpected action is logged and also emitted as SYSTEM_DISABLED.
                    AnomalyListener.this.locationPermissionSubject.onNext(Device.LocationPermissionState.SYSTEM_DISABLED);
                    return;
            }
        }
    };

    /**
     * Builds the single instance with a DefaultCoreEnv on the first call; because it is
     * synchronized, concurrent first calls create only one instance. Later calls ignore their
     * Context.
     */
    @KeepName
    public static synchronized AnomalyListener get(Context context) {
        if (instance == null) {
            instance = new AnomalyListener(new DefaultCoreEnv(context));
        }
        return instance;
    }

    public AnomalyListener(CoreEnv coreEnv) {
        this.env = coreEnv;
        // The provider-change handler uses this LocationManager to query the gps and network
        // providers.
        this.locationManager = (LocationManager) coreEnv.getContext().getSystemService("location");
        // Each value from the user manager controls registration: a positive value starts
        // listening, while zero or a negative value stops it. Both calls are idempotent.
        this.env.getUserManager().subscribe(new OnNextObserver<Long>() {
            @Override
            public void onNext(Long l) {
                if (l.longValue() > 0) {
                    AnomalyListener.this.startListening();
                } else {
                    AnomalyListener.this.stopListening();
                }
            }
        });
        this.stillnessDetector = StillnessDetector.get(this.env.getContext());
    }

    private void registerSystemReceiver() {
        // The filter must list every action systemReceiver handles; actions left out never arrive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.location.PROVIDERS_CHANGED");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        intentFilter.addAction("android.intent.action.AIRPLANE_MODE");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.USER_PRESENT");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
        // Before registering, the current power-save, doze and airplane states are recorded once,
        // so the events manager starts from the present state rather than waiting for a broadcast.
        handlePowerSaveMode();
        intentFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        if (BatteryOptimizationUtils.isInDozeMode(this.env.getContext())) {
            CLog.i("AnomalyListener", "DozeMode is on");
            this.env.getEventsManager().record(DeviceEvent.DOZE_MODE_ON);
        } else {
            this.env.getEventsManager().record(DeviceEvent.DOZE_MODE_OFF);
        }
        if (LocationUtils2.getInstance(this.env.getContext()).isAirplaneModeOn()) {
            CLog.i("AnomalyListener", "AirplaneMode is on");
            this.env.getEventsManager().record(DeviceEvent.AIRPLANE_MODE_ON);
        } else {
            this.env.getEventsManager().record(DeviceEvent.AIRPLANE_MODE_OFF);
        }
        // Registration is the last step, after the baseline events are recorded.
        this.env.getContext().registerReceiver(this.systemReceiver, intentFilter);
    }

    private void registerLocationPermissionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
        intentFilter.addAction("com.talvario.action.ACTION_BACKGROUND_GPS_PERMISSION_MISSING");
        intentFilter.addAction("com.talvario.action.ACTION_GPS_PERMISSIONS_MISSING");
        intentFilter.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
        // Unlike systemReceiver, this receiver goes through the local broadcast manager, so
        // stopListening unregisters it there.
        this.env.getLocalBroadcastManager().registerReceiver(this.locationPermissionReceiver, intentFilter);
    }

    private void refreshActivityRecognitionPermissionState() {
        Device.ActivityRecognitionPermissionState activityRecognitionPermissionState = PermissionUtils.getActivityRecognitionPermissionState(this.env.getContext());
        // Emits only when the new state differs from the held one; with an empty subject the first
        // call always emits.
        if (activityRecognitionPermissionState != this.activityRecognitionPermissionSubject.getValue()) {
            this.activityRecognitionPermissionSubject.onNext(activityRecognitionPermissionState);
        }
    }

    /**
     * Called from the user-manager subscription. Registering both receivers and setting the flag
     * happen under the instance lock, so a second call does nothing.
     */
    private synchronized void startListening() {
        if (!this.registered) {
            registerSystemReceiver();
            registerLocationPermissionReceiver();
            this.registered = true;
            CLog.i("AnomalyListener", "Registered AnomalyListener");
        }
    }

    /**
     * Unregisters from the same two places startListening used. It is skipped when nothing is
     * registered, which avoids the IllegalArgumentException that unregisterReceiver throws for an
     * unknown receiver.
     */
    private synchronized void stopListening() {
        if (this.registered) {
            this.env.getContext().unregisterReceiver(this.systemReceiver);
            this.env.getLocalBroadcastManager().unregisterReceiver(this.locationPermissionReceiver);
            this.registered = false;
            CLog.i("AnomalyListener", "Unregistered AnomalyListener");
        }
    }

    /**
     * Used both at registration and on the power-save broadcast. A null mode is logged as an error
     * and nothing else happens: no event, no notification change and no broadcasts.
     */
    private void handlePowerSaveMode() {
        Boolean isPowerSaveMode = BatteryOptimizationUtils.getIsPowerSaveMode(this.env.getContext());
        if (isPowerSaveMode == null) {
            CLog.e("AnomalyListener", "Power Save Mode unavailable", null);
            return;
        }
        BatteryMonitor batteryMonitor = BatteryMonitor.get(this.env.getContext());
        this.env.getEventsManager().record(isPowerSaveMode.booleanValue() ? DeviceEvent.POWER_SAVE_MODE_ON : DeviceEvent.POWER_SAVE_MODE_OFF);
        if (isPowerSaveMode.booleanValue()) {
            CLog.i("AnomalyListener", "Power Save Mode Activated");
            BatteryTuple readBatteryTuple = batteryMonitor.readBatteryTuple();
            // The notification needs a readable tuple, a level of at least 50 and a battery that
            // BatteryMonitor does not report as low. For example, level 80 and not low shows it,
            // while level 40 does not. Turning power save off hides it if it is shown.
            if (readBatteryTuple != null && readBatteryTuple.level >= 50 && !batteryMonitor.isBatteryLow()) {
                CmtNotificationManager.getInstance(this.env.getContext()).display(ServiceNotificationType.SUSPENDED_POWER_SAVE, -1);
            }
        } else {
            CmtNotificationManager.getInstance(this.env.getContext()).hideIfShowing(ServiceNotificationType.SUSPENDED_POWER_SAVE);
        }
        sendNotifyListenerBroadcast();
        batteryMonitor.broadcastBatteryStatus();
    }

    private void sendNotifyListenerBroadcast() {
        // Local-only broadcast with no extras; receivers must read again whatever state they need.
        this.env.getLocalBroadcastManager().sendBroadcast(new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER"));
    }

    public Device.NetworkState getNetworkState() {
        // Latest emitted value, or null before the first connectivity broadcast.
        return this.networkStateSubject.getValue();
    }

    public Device.WiFiState getWiFiState() {
        return this.wiFiStateSubject.getValue();
    }

    public Device.BluetoothState getBluetoothState() {
        return this.bluetoothStateSubject.getValue();
    }

    public Device.LocationPermissionState getGPSPermissionState() {
        return this.locationPermissionSubject.getValue();
    }

    public Device.GPSProviderChange getLastGPSProviderChange() {
        return this.gpsProviderSubject.getValue();
    }

    public Device.NetlocProviderChange getLastNetlocProviderChange() {
        return this.netlocProviderSubject.getValue();
    }

    public Device.ActivityRecognitionPermissionState getActivityRecognitionPermissionState() {
        // Unlike the other getters, this one fills the subject from PermissionUtils on first use,
        // so it returns a value even before any permission broadcast.
        if (this.activityRecognitionPermissionSubject.getValue() == null) {
            refreshActivityRecognitionPermissionState();
        }
        return this.activityRecognitionPermissionSubject.getValue();
    }

    public void subscribeToBluetoothState(Observer<Device.BluetoothState> observer) {
        // Each subscribeTo method hands its subject to Helpers.subscribeOnMain; because the
        // subjects are BehaviorSubjects, a subscriber can get the latest value first.
        Helpers.subscribeOnMain(this.bluetoothStateSubject, observer);
    }

    public void subscribeToGPSProviderChanges(Observer<Device.GPSProviderChange> observer) {
        Helpers.subscribeOnMain(this.gpsProviderSubject, observer);
    }

    public void subscribeToGPSPermissionState(Observer<Device.LocationPermissionState> observer) {
        Helpers.subscribeOnMain(this.locationPermissionSubject, observer);
    }

    public void subscribeToActivityRecognitionPermissionState(Observer<Device.ActivityRecognitionPermissionState> observer) {
        // Seeds the subject before subscribing, so the observer need not wait for a permission
        // broadcast.
        if (this.activityRecognitionPermissionSubject.getValue() == null) {
            refreshActivityRecognitionPermissionState();
        }
        Helpers.subscribeOnMain(this.activityRecognitionPermissionSubject, observer);
    }

    public void subscribeToNetworkState(Observer<Device.NetworkState> observer) {
        Helpers.subscribeOnMain(this.networkStateSubject, observer);
    }

    public void subscribeToNetlocProviderChanges(Observer<Device.NetlocProviderChange> observer) {
        Helpers.subscribeOnMain(this.netlocProviderSubject, observer);
    }

    public void subscribeToWiFiState(Observer<Device.WiFiState> observer) {
        Helpers.subscribeOnMain(this.wiFiStateSubject, observer);
    }
}
