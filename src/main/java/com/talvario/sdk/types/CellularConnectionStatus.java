package com.talvario.sdk.types;

/**
 * Immutable cellular snapshot: mobile data switched on, and a cellular network with internet.
 */
public class CellularConnectionStatus {
    public final boolean isEnabled;
    public final boolean isInternetAvailable;

    public CellularConnectionStatus(boolean isEnabled, boolean isInternetAvailable) {
        this.isEnabled = isEnabled;
        this.isInternetAvailable = isInternetAvailable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CellularConnectionStatus)) {
            return false;
        }
        CellularConnectionStatus that = (CellularConnectionStatus) o;
        return isEnabled == that.isEnabled && isInternetAvailable == that.isInternetAvailable;
    }

    @Override
    public int hashCode() {
        return 31 * (isEnabled ? 1 : 0) + (isInternetAvailable ? 1 : 0);
    }

    @Override
    public String toString() {
        return "CellularConnectionStatus{" +
                "isEnabled=" + isEnabled +
                ", isInternetAvailable=" + isInternetAvailable +
                '}';
    }
}
