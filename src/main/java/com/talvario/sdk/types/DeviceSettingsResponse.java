/*
 * Response body holding a list of per-device records, each with an identifier, a nickname, three
 * timestamps and a flag for whether a push token is on file. toString prints the list by
 * delegating to each record's own toString.
 */
package com.talvario.sdk.types;

import java.util.Date;
import java.util.List;

public class DeviceSettingsResponse extends AppServerResponse {

    /**
     * Non-static inner class, so each record belongs to an enclosing DeviceSettingsResponse
     * instance and can only be constructed through one.
     */
    class DeviceSettings {
        public String deviceId;
        public String deviceNickname;
        public Date authorizedDate;
        public Date lastRequestDate;
        public Date lastUploadDate;
        public boolean hasPushToken;

        public DeviceSettings(String deviceId, String deviceNickname, Date authorizedDate, Date lastRequestDate, Date lastUploadDate, boolean hasPushToken) {
            this.deviceId = deviceId;
            this.deviceNickname = deviceNickname;
            this.authorizedDate = authorizedDate;
            this.lastRequestDate = lastRequestDate;
            this.lastUploadDate = lastUploadDate;
            this.hasPushToken = hasPushToken;
        }

        @Override
        public String toString() {
             return new StringBuilder("DeviceSettings [deviceId=")
                    .append(deviceId)
                    .append(", deviceNickname=")
                    .append(deviceNickname)
                    .append(", authorizedDate=")
                    .append(authorizedDate)
                    .append(", lastRequestDate=")
                    .append(lastRequestDate)
                    .append(", lastUploadDate=")
                    .append(lastUploadDate)
                    .append(", hasPushToken=")
                    .append(hasPushToken)
                    .append("]")
                    .toString();
        }

    }

    /**
     * Null until assigned; toString then prints devices=null instead of failing.
     */
    public List<DeviceSettings> devices;
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("DeviceSettingsResponse [devices=");
        return result.append(devices)
        .append("]")
        .toString();
    }

}
