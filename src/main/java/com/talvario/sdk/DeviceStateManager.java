/*
 * Relays device state changes to the app: network, GPS and network-location providers, Wi-Fi,
 * Bluetooth and location permission. Each event arrives on an AnomalyListener stream and is shown
 * as a long toast, logged, and posted on the shared bus. onStart creates one observer per stream
 * and subscribes it, and onStop disposes each subscription. onStop has to come after onStart,
 * because the observer fields stay null until then.
 */
package com.talvario.sdk;

import android.widget.Toast;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Device;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class DeviceStateManager extends AbstractManager {
    /**
     * Keeps the Disposable received in onSubscribe so that dispose can cancel the stream. dispose
     * relies on onSubscribe having already run.
     */
    private class DeviceStateObserver<T extends Device.DeviceStateChange> implements Observer<T> {
        public Disposable subscription;

        public DeviceStateObserver() {
            subscription = null;
        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onError(Throwable e) {
            CLog.e(TAG, "device state observer", e);
        }

        @Override
        public void onNext(T event) {
            // The toast, the log line and the bus post run in that order for every event, on
            // whatever thread the stream delivers on.
            model.toast(TAG, event.toString(), Toast.LENGTH_LONG);
            CLog.i(TAG, "Received " + event.getDeviceStateType() + " change: " + event.toString());
            BusProvider.bus.post(event);
        }

        @Override
        public void onSubscribe(Disposable d) {
            this.subscription = d;
        }

        public void dispose() {
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }
        }
    }

    private static final String TAG = "DeviceStateManager";
    public DeviceStateObserver<Device.NetworkState> networkStateObserver = null;
    public DeviceStateObserver<Device.GPSProviderChange> gpsProviderObserver = null ;
    public DeviceStateObserver<Device.NetlocProviderChange> netlocProviderObserver = null;
    public DeviceStateObserver<Device.WiFiState> wifiStateObserver = null;
    public DeviceStateObserver<Device.BluetoothState> bluetoothStateObserver = null;
    public DeviceStateObserver<Device.LocationPermissionState> gpsPermissionObserver = null;

    public DeviceStateManager(Model model) {
        super(model);
    }

    @Override
    public void onStart(){
        // Each call creates a new set of six observers and assigns them to the fields before
        // subscribing.
        super.onStart();
        networkStateObserver = new DeviceStateObserver<>();
        gpsProviderObserver = new DeviceStateObserver<>();
        netlocProviderObserver = new DeviceStateObserver<>();
        wifiStateObserver = new DeviceStateObserver<>();
        bluetoothStateObserver = new DeviceStateObserver<>();
        gpsPermissionObserver = new DeviceStateObserver<>();


        AnomalyListener.get(context).subscribeToNetworkState(networkStateObserver);
        AnomalyListener.get(context).subscribeToGPSProviderChanges(gpsProviderObserver);
        AnomalyListener.get(context).subscribeToNetlocProviderChanges(netlocProviderObserver);
        AnomalyListener.get(context).subscribeToWiFiState(wifiStateObserver);
        AnomalyListener.get(context).subscribeToBluetoothState(bluetoothStateObserver);
        AnomalyListener.get(context).subscribeToGPSPermissionState(gpsPermissionObserver);
    }

    @Override
    public void onStop(){
        // The isDisposed check inside each observer's dispose makes a repeated onStop harmless.
        super.onStop();
        networkStateObserver.dispose();
        gpsProviderObserver.dispose();
        netlocProviderObserver.dispose();
        wifiStateObserver.dispose();
        bluetoothStateObserver.dispose();
        gpsPermissionObserver.dispose();
    }
}
