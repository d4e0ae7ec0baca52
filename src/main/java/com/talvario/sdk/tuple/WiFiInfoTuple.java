/*
 * Snapshot of Wi-Fi state with a reason string and nullable Boolean connected and on flags, so
 * each state can be unknown. The SerializedName annotations pin the Gson JSON keys for those
 * flags, and toString appends the superclass's string.
 */
package com.talvario.sdk.tuple;

import com.google.gson.annotations.SerializedName;

public class WiFiInfoTuple extends Tuple {
	public final String reason;
	
	@SerializedName("isConnected")
	public final Boolean isConnected;
	@SerializedName("isOn")
	public final Boolean isOn;

	public WiFiInfoTuple(String reason, Boolean isConnected, Boolean isOn) {
		this.reason = reason;
		this.isConnected = isConnected;
		this.isOn = isOn;
	}
    
    @Override
    public String toString() {
        return "WiFiInfoTuple{" +
                "reason='" + reason + '\'' +
                ", isConnected=" + isConnected +
				", isOn=" + isOn +
                "} " + super.toString();
    }
}
