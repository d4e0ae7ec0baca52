/*
 * Tracks whether Wi-Fi and mobile data are switched on and whether an internet-capable network of
 * each kind is present, and publishes each result as a status value on its own BehaviorSubject.
 * Monitoring starts on the first getter or subscribe call. That call reads both statuses once,
 * then registers a network callback for Wi-Fi, one for cellular, and a broadcast receiver for
 * Wi-Fi and connectivity actions, and each of these re-reads the matching status. Each reading
 * builds a fresh status and emits it only when it differs from the subject's last value.
 * Subscribers are called on the Android main thread.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.talvario.sdk.types.CellularConnectionStatus;
import com.talvario.sdk.types.WiFiConnectionStatus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Observer;

public class NetworkConnectionStatusObserver {
    /**
     * Shared instance created by get(Context); the constructor is public, so other instances can
     * exist alongside it.
     */
    public static NetworkConnectionStatusObserver instance;
    public final Context context;
    public final WifiManager wifiManager;
    public final ConnectivityManager connectivityManager;

    /**
     * Stays false until startMonitoring has registered everything, so callbacks and the receiver
     * are registered once per instance.
     */
    public boolean started;

    /**
     * Static entry points let the anonymous callbacks and the receiver reach the private,
     * synchronized update methods.
     */
    public static void pollWifi(NetworkConnectionStatusObserver self) {
        self.updateWifiStatus();
    }

    public static void pollCellular(NetworkConnectionStatusObserver self) {
        self.updateCellularStatus();
    }

    private synchronized void updateCellularStatus() {
        // Fallback status published when any query below throws, because the exception is logged
        // and the comparison still runs.
        CellularConnectionStatus cellularStatus = new CellularConnectionStatus(false, false);
        try {
            boolean isCellConnected = false;
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks.length > 0) {
                // Stops at the first network that is both cellular and internet-capable; networks
                // whose capabilities come back null are skipped.
                for (Network network : networks) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        isCellConnected = true;
                        break;
                    }
                }
            }

            // A missing setting falls back to 1 and counts as enabled; any stored value other than
            // 1, such as 0, counts as disabled.
            boolean isCellEnabled = Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;

            cellularStatus = new CellularConnectionStatus(isCellEnabled, isCellConnected);
        } catch (Exception e) {
            CLog.w("NetObs", "onNextCellular "+e);
        }

        // Compared with cellularStatusSubject.getValue() so that repeated callbacks for an unchanged
        // status do not push a duplicate through onNext.
        if (!cellularStatus.equals(cellularStatusSubject.getValue())) {
            cellularStatusSubject.onNext(cellularStatus);
        }
    }

    private synchronized void updateWifiStatus() {
        boolean isWiFiEnabled = false;
        int state = wifiManager.getWifiState();

        // ENABLING counts as enabled, so a radio that is still switching on already reports true;
        // DISABLING and unknown states report false.
        if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING) {
            isWiFiEnabled = true;
        }

        // Keeps the enabled flag but has null SSID and BSSID and is not connected; it stays in use
        // when getConnectionInfo returns null or anything below throws.
        WiFiConnectionStatus inputStatus = new WiFiConnectionStatus(isWiFiEnabled, null, null, false);
        try {
            boolean isConnected = false;
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks.length > 0) {
                for (Network network : networks) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        isConnected = true;
                        break;
                    }
                }
            }

            // SSID and BSSID come from the connection info, while the connected flag comes from
            // the network scan above.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                String ssid = wifiInfo.getSSID();//can be WifiSsid.UNKNOWN_SSID
                String bssid = wifiInfo.getBSSID();
                inputStatus = new WiFiConnectionStatus(isWiFiEnabled, ssid, bssid, isConnected);
            }

        } catch (Exception e) {
            CLog.w("NetObs", "onNextWiFi "+e);
        }

        // getValue() is null before the first emission, so the first reading is always emitted;
        // later readings are emitted only when equals reports a change.
        if (!inputStatus.equals(wifiStatusSubject.getValue())) {
            wifiStatusSubject.onNext(inputStatus);
        }
    }

    /**
     * Each subject keeps its latest status, so the getters can read it and a new subscriber
     * receives it at once.
     */
    public final BehaviorSubject<WiFiConnectionStatus> wifiStatusSubject = BehaviorSubject.create();
    public final BehaviorSubject<CellularConnectionStatus> cellularStatusSubject = BehaviorSubject.create();

    /**
     * Synchronized on the class, so concurrent first calls create one instance; the application
     * context is stored, and later calls ignore their argument.
     */
    public static synchronized NetworkConnectionStatusObserver get(Context context) {
        if (instance == null) {
            instance = new NetworkConnectionStatusObserver(
                context.getApplicationContext(),
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE),
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)
            );
        }
        return instance;
    }

    /**
     * Does not start monitoring; that waits for the first getter or subscribe call.
     */
    public NetworkConnectionStatusObserver(Context context, WifiManager wifiManager, ConnectivityManager connectivityManager) {
        this.context = context;
        this.wifiManager = wifiManager;
        this.connectivityManager = connectivityManager;
        started = false;
    }

    /**
     * ensureStarted runs the first reading synchronously, so the value returned here has already
     * been set.
     */
    public synchronized CellularConnectionStatus getCellularStatus() {
        ensureStarted();
        return cellularStatusSubject.getValue();
    }

    public synchronized WiFiConnectionStatus getWiFiStatus() {
        ensureStarted();
        return wifiStatusSubject.getValue();
    }

    /**
     * Re-reads both statuses on the caller's thread; subscribers hear only about values that
     * changed.
     */
    public void refresh() {
        updateWifiStatus();
        updateCellularStatus();
    }

    public synchronized void subscribeToCellularChanges(Observer<CellularConnectionStatus> observer) {
        ensureStarted();
        // The subscriber is called on the main thread and receives the current status first,
        // because ensureStarted has already emitted one.
        cellularStatusSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public synchronized void subscribeToWiFiChanges(Observer<WiFiConnectionStatus> observer) {
        ensureStarted();
        wifiStatusSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    private void ensureStarted() {
        if (started) {
            return;
        }

        startMonitoring();
    }

    private void startMonitoring() {
        // Reads both statuses before registering callbacks, so each subject holds a value before
        // any callback fires.
        updateWifiStatus();
        updateCellularStatus();

        // Matches Wi-Fi networks with internet capability; both callbacks ignore the network
        // argument and re-read the whole Wi-Fi status.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                pollWifi(NetworkConnectionStatusObserver.this);
            }

            @Override
            public void onLost(Network network) {
                pollWifi(NetworkConnectionStatusObserver.this);
            }
        });

        // A fresh builder, so the cellular request does not also carry the Wi-Fi transport.
        builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                pollCellular(NetworkConnectionStatusObserver.this);
            }

            @Override
            public void onLost(Network network) {
                pollCellular(NetworkConnectionStatusObserver.this);
            }
        });

        // All three broadcast actions trigger a Wi-Fi re-read only; cellular changes rely on the
        // callback above.
        IntentFilter intentFilter = new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                pollWifi(NetworkConnectionStatusObserver.this);
            }
        }, intentFilter);

        // Set only after every registration has returned, so if one throws, the next call runs
        // startMonitoring again.
        started = true;
    }
}
