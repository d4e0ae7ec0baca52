/*
 * Immutable snapshot of Wi-Fi state (enabled flag, ssid, bssid and internet reachability) with
 * value equality over all four fields.
 */
package com.talvario.sdk.types;

public class WiFiConnectionStatus {
    public final boolean isEnabled;
    public final boolean isInternetAvailable;
    public final String ssid;
    public final String bssid;

    /**
     * The parameter order differs from the field declaration order: isInternetAvailable comes last
     * here.
     */
    public WiFiConnectionStatus(boolean isEnabled, String ssid, String bssid, boolean isInternetAvailable) {
        this.isEnabled = isEnabled;
        this.ssid = ssid;
        this.bssid = bssid;
        this.isInternetAvailable = isInternetAvailable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Uses instanceof, so a subclass instance can compare equal, and a null o also returns
        // false at this step.
        if (!(o instanceof WiFiConnectionStatus))
            return false;

        WiFiConnectionStatus that = (WiFiConnectionStatus) o;

        if (isEnabled != that.isEnabled)
            return false;
        if (isInternetAvailable != that.isInternetAvailable)
            return false;
        // Null-tolerant: two null ssids match, but a null and a non-null ssid do not.
        if (ssid != null ? !ssid.equals(that.ssid) : that.ssid != null)
            return false;
        return bssid != null ? bssid.equals(that.bssid) : that.bssid == null;

    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals checks, scaling by 31 at each step, with null
        // strings contributing 0, so equal objects always hash equally.
        int result = (isEnabled ? 1 : 0);
        result = 31 * result + (ssid != null ? ssid.hashCode() : 0);
        result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
        result = 31 * result + (isInternetAvailable ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("WiFiConnectionStatus{");
        sb.append("isEnabled=").append(isEnabled);
        sb.append(", ssid='").append(ssid).append('\'');
        sb.append(", bssid='").append(bssid).append('\'');
        sb.append(", isInternetAvailable=").append(isInternetAvailable);
        sb.append('}');
        return sb.toString();
    }
}
