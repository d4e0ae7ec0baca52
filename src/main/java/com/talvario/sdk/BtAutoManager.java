/*
 * Tracks which bonded car-audio or hands-free Bluetooth device is connected and sends connect and
 * disconnect broadcasts to BgTripReceiver. Bonded devices are read once, lazily, and each is
 * identified by a 16-character shortened hash of its lowercased address. That same ID is used in
 * onVehicleConnection, in the preference keys and in the broadcast extras. A receiver registered
 * in the constructor stamps the connected vehicle's last-seen time in shared preferences on each
 * active-trip ping, and broadcastConnected reads that stamp to decide, in the tag-based detector
 * modes, whether to announce a connection.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.BtAutoEvent;
import com.talvario.sdk.util.StringUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Keeps track of Bluetooth vehicle connections and triggers BT auto events.
 */
public class BtAutoManager {
    private static final String TAG = "BtAutoManager";

    /**
     * Set only by getInstance; the constructor does not assign it, so an object built directly is
     * separate and registers its own trip-ping receiver.
     */
    public static BtAutoManager instance;

    /**
     * Prefix of the preference keys that hold each vehicle's last-seen time.
     */
    public static String vehicleKeyPrefix = "BtAuto_";
    /**
     * Longest gap allowed in the tag-based modes between the last trip ping with a vehicle
     * connected and a new connection: 7 days, or 604,800,000 ms.
     */
    public static long maxSeenAgeMillis = TimeUnit.DAYS.toMillis(7);

    public final CoreEnv env;
    public final TagDependencies adapterProvider;
    /**
     * Hashed ID of the known vehicle whose connect event was last accepted, or null.
     */
    public String connectedVehicle = null;
    /**
     * Null until the first loadKnownVehicles call; after that it holds the hashed IDs of bonded
     * car-audio and hands-free devices, and it is never reloaded.
     */
    public Set<String> knownVehicles = null;

    public BtAutoManager(CoreEnv env, TagDependencies adapterProvider){
        this.env = env;
        this.adapterProvider = adapterProvider;
        // record vehicles seen on every trip start - lets us ignore old BT connections at startup

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.ACTIVE_TRIP_PING");
        env.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StartStopTuple startStopTuple = intent.getParcelableExtra("com.talvario.extra.START_STOP_CHANGE");
                // Going through getConnectedVehicle takes the instance lock and loads the known
                // vehicles first.
                String connectedVehicle = getConnectedVehicle();
                CLog.di(TAG,"Received ACTIVE_TRIP_PING",
                        new StringBuilder().append("method=").append(startStopTuple.method).append(" vehicle=").append(connectedVehicle).toString());
                if (connectedVehicle != null) {
                    // Only pings that arrive while a vehicle is connected write a stamp; apply()
                    // saves asynchronously.
                    env.getSp().edit().putLong(vehicleKey(connectedVehicle), Clock.now()).apply();
                }
            }
        }, filter);
    }

    /** return the Settings-stored name mapping to the internal vehicle ID */
    public String vehicleKey(String vehicleDeviceId) {
        // For an ID of ab12cd34ef56ab78 the key is BtAuto_ab12cd34ef56ab78.
        StringBuilder key = new StringBuilder();
        key.append(vehicleKeyPrefix).append(vehicleDeviceId);
        return key.toString();
    }

    private void loadKnownVehicles() {
        // The body runs once per instance; the set is assigned before the adapter check, so a
        // missing adapter leaves it empty for the instance's lifetime.
        if (knownVehicles == null) {
            knownVehicles = new HashSet<>();
            BluetoothAdapter adapter = adapterProvider.getBluetoothAdapter();
            if (adapter == null) {
                CLog.w(TAG, "Could not access BluetoothAdapter");
                return;
            }
            StringBuilder sb = new StringBuilder("[");
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if (devices.size() > 0) {
                for (BluetoothDevice device : devices) {
                    // Same address-to-ID derivation as onVehicleConnection; the two must stay
                    // identical or no connection will match a known vehicle.
                    String hash16 = StringUtils.getShortenedString(StringUtils.hash(device.getAddress().toLowerCase(Locale.US)), 16);
                    int deviceClass = device.getBluetoothClass().getDeviceClass();
                    sb.append("(").append(hash16).append(",").append(deviceClass);
                    // Only these two device classes count as vehicles; every other bonded device
                    // is logged without the star.
                    if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                        knownVehicles.add(hash16);
                        sb.append("*");
                    }
                    sb.append(")");
                }
            }
            CLog.i(TAG, "veh=" + sb.append("]").toString());
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls create one instance; later calls ignore
     * their arguments.
     */
    public static synchronized BtAutoManager getInstance(CoreEnv env, TagDependencies adapterProvider) {
        if (instance == null)
            instance = new BtAutoManager(env, adapterProvider);
        return instance;
    }

    public synchronized String getConnectedVehicle() {
        loadKnownVehicles();
        return connectedVehicle;
    }

    /**
     * Note: we could potentially be more careful and only process events that happen after we check
     * if the vehicle is connected when the service initially starts. However that would miss connect/
     * disconnect events in transit.
     */
    public synchronized void onVehicleConnection(int newState, BluetoothDevice device) {
        // ignore devices not in list of audio-visual devices
        loadKnownVehicles();

        String hash16 = StringUtils.getShortenedString(StringUtils.hash(device.getAddress().toLowerCase(Locale.US)), 16);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (knownVehicles.contains(hash16)) {
                // A repeated connect of the current vehicle is ignored; a connect of another known
                // vehicle replaces it with no disconnect broadcast for the old one.
                if (!hash16.equals(connectedVehicle)) {
                    // Set before broadcasting, so the vehicle counts as connected for trip pings
                    // even when broadcastConnected suppresses the event; this lets a vehicle with
                    // no stamp yet earn one.
                    connectedVehicle = hash16;
                    broadcastConnected(hash16);
                }
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Disconnects of unknown devices, or arriving while nothing is connected, are ignored
            // without logging.
            if (knownVehicles.contains(hash16) && connectedVehicle != null) {
                if (hash16.equals(connectedVehicle)) {
                    // Broadcasts before clearing; unlike connects, disconnect broadcasts are not
                    // filtered by detector mode.
                    broadcastDisconnected(hash16);
                    connectedVehicle = null;
                } else {
                    // will happen if we received an earlier connect event for a different vehicle, or if
                    // our code that reestablishes connections after restart isn't working
                    CLog.w(TAG, "Disconnected from unexpected vehicle " + hash16);
                }
            }
        }
    }

    private void broadcastEvent(BtAutoEvent e){
        // Turns the event into an intent with the BT auto action, addressed to BgTripReceiver like
        // the other broadcasts here.
        Intent tripFilterIntent = e.toIntent("com.talvario.action.ACTION_BT_AUTO");
        tripFilterIntent.setClass(env.getContext(), BgTripReceiver.class);
        env.getContext().sendBroadcast(tripFilterIntent);
    }

    private void broadcastConnected(String vehicle){
        // EXTERNAL_ONLY suppresses every connect broadcast; TAG and EXTERNAL_WITH_TAG require a
        // stored last-seen time no older than maxSeenAgeMillis; any other mode broadcasts with no
        // check.
        switch (env.getConfiguration().getActiveDriveDetector()) {
            case EXTERNAL_ONLY:
                CLog.i(TAG, "Connected to vehicle " + vehicle + ", but ignoring because EXTERNAL_ONLY");
                return;
            case EXTERNAL_WITH_TAG:
            case TAG:
                // -1 means the vehicle was never connected during a trip ping.
                long lastSeenTimestamp = env.getSp().getLong(vehicleKey(vehicle), -1);
                if (lastSeenTimestamp < 0) {
                    CLog.i(TAG, "Connected to vehicle " + vehicle + ", but ignoring because unknown vehicle");
                    return;
                }
                long age = Clock.now() - lastSeenTimestamp;
                // Example: last seen 8 days ago gives an age of 691,200,000 ms, above 604,800,000,
                // so the connection is ignored; at exactly 7 days it still passes.
                if (age > maxSeenAgeMillis) {
                    CLog.i(TAG, "Connected to vehicle " + vehicle + ", but ignoring because too long since vehicle has been seen");
                    return;
                }
        }

        CLog.i(TAG, "Connected to vehicle " + vehicle);
        Intent filterIntent = new Intent("com.talvario.action.ACTION_BT_AUTO");
        filterIntent.putExtra("EXTRA_BT_AUTO_CONNECTED", true);
        filterIntent.putExtra("EXTRA_BT_AUTO_DEVICE", vehicle);
        // Naming BgTripReceiver makes this an explicit broadcast delivered to that component only.
        filterIntent.setClass(env.getContext(), BgTripReceiver.class);
        env.getContext().sendBroadcast(filterIntent);
    }

    private void broadcastDisconnected(String vehicle){
        CLog.i(TAG, "Disconnected from vehicle " + vehicle);
        Intent filterIntent = new Intent("com.talvario.action.ACTION_BT_AUTO");
        filterIntent.putExtra("EXTRA_BT_AUTO_CONNECTED", false);
        filterIntent.putExtra("EXTRA_BT_AUTO_DEVICE", vehicle);
        filterIntent.setClass(env.getContext(), BgTripReceiver.class);
        env.getContext().sendBroadcast(filterIntent);
    }

}
