/*
 * Snapshot of device connectivity: whether a SIM is ready, the cellular data switch, the Wi-Fi
 * switch, and one description per network. getInstance reads these from TelephonyManager,
 * WifiManager and a map from Network to NetworkCapabilities. Each capability set becomes a
 * transport, an MMS flag, link bandwidths and a congestion flag. equals compares all four fields,
 * and the network lists are compared element by element and in order through
 * NetworkDescription.equals, so two snapshots can be checked for a change.
 */
package com.talvario.sdk.internal.types;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.talvario.sdk.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class NetworkEnvironment extends Tuple {
    public final boolean simPresent;
    /**
     * Boxed so it can be null on platforms below API 26.
     */
    public final Boolean cellDataEnabled;
    public final boolean wifiEnabled;
    /**
     * Null, not empty, when the map passed in was null or empty.
     */
    public final List<NetworkDescription> networks;

    public NetworkEnvironment(boolean simPresent, Boolean cellDataEnabled, boolean wifiEnabled, List<NetworkDescription> networks) {
        this.simPresent = simPresent;
        this.cellDataEnabled = cellDataEnabled;
        this.wifiEnabled = wifiEnabled;
        this.networks = networks;
    }

    public static NetworkEnvironment getInstance(TelephonyManager tm, WifiManager wm, Map<Network, NetworkCapabilities> map) {
        // Telephony
        boolean simPresent = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        // TelephonyManager.isDataEnabled exists from API 26 (O), so older devices record null
        // here.
        Boolean cellDataEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.isDataEnabled() : null;

        // Wifi
        boolean wifiEnabled = wm.isWifiEnabled();

        // Networks
        List<NetworkDescription> networks = null;

        // A null map and an empty map both leave networks null.
        if (map != null && map.size() > 0) {
            networks = new ArrayList<>();

            // Keys are ignored, and the list order follows the map's value iteration order, which
            // equals then depends on.
            for (NetworkCapabilities nc : map.values()) {
                List<NetworkCapability> capability = new ArrayList<>();

                // MMS is the only capability recorded, so a network without it gets an empty list.
                if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_MMS)) {
                    capability.add(NetworkCapability.MMS);
                }

                NetworkTransport transport = NetworkTransport.OTHER;

                // Wi-Fi is checked first, so a network reporting both Wi-Fi and cellular is
                // labeled WIFI. Anything with neither transport stays OTHER.
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    transport = NetworkTransport.WIFI;
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    transport = NetworkTransport.CELLULAR;
                }

                // Both values are link bandwidth estimates in kbps, as reported by
                // NetworkCapabilities.
                int up = nc.getLinkUpstreamBandwidthKbps();
                int down = nc.getLinkDownstreamBandwidthKbps();
                // Congested is true whenever the NOT_CONGESTED capability is absent.
                boolean isCongested = !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED);

                networks.add(new NetworkDescription(capability, transport, up, down, isCongested));
            }
        }

        return new NetworkEnvironment(simPresent, cellDataEnabled, wifiEnabled, networks);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || NetworkEnvironment.class != o.getClass()) return false;

        NetworkEnvironment that = (NetworkEnvironment) o;

        // Primitives are compared first, then Objects.equals handles a null cellDataEnabled or a
        // null networks list.
        if (simPresent != that.simPresent) return false;
        if (wifiEnabled != that.wifiEnabled) return false;
        if (!Objects.equals(cellDataEnabled, that.cellDataEnabled))
            return false;
        return Objects.equals(networks, that.networks);
    }

    @Override
    public String toString() {
        return "[simPresent=" + simPresent +
                ", cellDataEnabled=" + cellDataEnabled +
                ", wifiEnabled=" + wifiEnabled +
                ", networks=" + networks +
                ']';
    }

    public enum NetworkTransport {
        CELLULAR,
        WIFI,
        OTHER;
    }

    public enum NetworkCapability {
        MMS;
    }

    /**
     * Private, so outside code sees these entries only through the networks list, equals and
     * toString.
     */
    private static class NetworkDescription {
        public final List<NetworkCapability> capability;
        public final NetworkTransport transport;
        public final int up;
        public final int down;
        public final boolean isCongested;

        public NetworkDescription(List<NetworkCapability> capability, NetworkTransport transport, int up, int down, boolean isCongested) {
            this.capability = capability;
            this.transport = transport;
            this.up = up;
            this.down = down;
            this.isCongested = isCongested;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || NetworkDescription.class != o.getClass()) return false;

            NetworkDescription that = (NetworkDescription) o;

            // All five fields take part, and capability lists must match in order.
            if (up != that.up) return false;
            if (down != that.down) return false;
            if (!Objects.equals(capability, that.capability))
                return false;
            if (transport != that.transport) return false;
            return isCongested == that.isCongested;
        }

        @Override
        public String toString() {
            return "[capability=" + capability +
                    ", transport=" + transport +
                    ", up=" + up +
                    ", down=" + down +
                    ", isCongested=" + isCongested +
                    ']';
        }
    }
}
