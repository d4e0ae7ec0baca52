/*
 * Immutable snapshot of a device's settings and state, built by a single constructor that copies
 * the caller's values and fills a few fields itself. The OS label, the model name, the uptime and
 * the locale are not passed in. They are read when the object is created, so two requests built at
 * different moments differ in uptime even with identical arguments. toString renders the fields as
 * one bracketed line for logging.
 */
package com.talvario.sdk.types;

import android.os.Build;
import android.os.SystemClock;

import com.talvario.sdk.internal.types.NotificationPermissionState;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.DeviceTuple;
import com.talvario.sdk.tuple.SdkConfigTuple;
import com.talvario.sdk.util.StringUtils;

import java.util.List;

public class DeviceSettingsRequest {
    /**
     * Fixed for every instance; no constructor argument can change it.
     */
    public final String deviceOs = "ANDROID";
    public final String pushToken;
    /**
     * Taken from Build.MODEL when the object is created, so it is the device's model string rather
     * than a value the caller supplies.
     */
    public final String deviceNickname = Build.MODEL;
    public final boolean useNotificationsForInvites;
    public final boolean useNotificationsForFriendMessages;
    public final boolean uploadWifiOnly;
    public final boolean useNotificationsForNewResults;
    public final String locale;
    public final String bundleId;
    /**
     * Field initializers run before the constructor body, so this records
     * SystemClock.elapsedRealtime(), in milliseconds since boot, at the moment of construction. A
     * request built early and sent later reports the earlier value.
     */
    public final long uptime = SystemClock.elapsedRealtime();
    public final int waitingTripsCount;
    public final int waitingLogsCount;
    public final DeviceTuple device;
    public final List<NonStartReasons> nonStartReasons;
    public final SdkConfigTuple extraInfo;
    public final List<DeviceEventTuple> deviceEvents;
    public final Device.LocationPermissionState locationPermissionState;
    public final boolean useNotificationsForBadges;
    public final NotificationPermissionState pushNotificationPermissionState;
    public final boolean hasGyro;

    /**
     * Parameters come in a different order from the fields, and several neighbouring parameters
     * are booleans, so a swapped argument still compiles. For example,
     * useNotificationsForNewResults is the second parameter but is declared after uploadWifiOnly.
     * Lists and objects are stored by reference, so later changes to a passed list show up in this
     * request.
     */
    public DeviceSettingsRequest(String pushToken, boolean useNotificationsForNewResults, boolean useNotificationsForInvites, boolean useNotificationsForFriendMessages, boolean useNotificationsForBadges, NotificationPermissionState pushNotificationPermissionState, boolean uploadWifiOnly, boolean hasGyro, String bundleId, int waitingTripsCount, int waitingLogsCount, DeviceTuple device, List<NonStartReasons> nonStartReasons, Device.LocationPermissionState locationPermissionState, SdkConfigTuple extraInfo, List<DeviceEventTuple> deviceEvents) {
        this.pushToken = pushToken;
        this.useNotificationsForInvites = useNotificationsForInvites;
        this.useNotificationsForFriendMessages = useNotificationsForFriendMessages;
        this.useNotificationsForNewResults = useNotificationsForNewResults;
        this.useNotificationsForBadges = useNotificationsForBadges;
        this.pushNotificationPermissionState = pushNotificationPermissionState;
        this.uploadWifiOnly = uploadWifiOnly;
        // Of the fields set in the constructor body, this is the only one not taken from an
        // argument; it comes from StringUtils.getLanguage() at construction time.
        this.locale = StringUtils.getLanguage();
        this.hasGyro = hasGyro;
        this.bundleId = bundleId;
        this.waitingTripsCount = waitingTripsCount;
        this.waitingLogsCount = waitingLogsCount;
        this.device = device;
        this.nonStartReasons = nonStartReasons;
        this.locationPermissionState = locationPermissionState;
        this.extraInfo = extraInfo;
        this.deviceEvents = deviceEvents;
    }

    @Override
    public String toString() {
        // Produces one line of the form DeviceSettingsRequest [deviceOs=ANDROID, pushToken=...,
        // ...]. Null references print as the text null, and nested objects and lists use their own
        // toString.
        return new StringBuilder("DeviceSettingsRequest [deviceOs=")
                .append(deviceOs)
                .append(", pushToken=")
                .append(pushToken)
                .append(", deviceNickname=")
                .append(deviceNickname)
                .append(", useNotificationsForInvites=")
                .append(useNotificationsForInvites)
                .append(", useNotificationsForFriendMessages=")
                .append(useNotificationsForFriendMessages)
                .append(", uploadWifiOnly=")
                .append(uploadWifiOnly)
                .append(", useNotificationsForNewResults=")
                .append(useNotificationsForNewResults)

                .append(", locale=")
                .append(locale)
                .append(", bundleId=")
                .append(bundleId)
                .append(", uptime=")
                .append(uptime)
                .append(", waitingTripsCount=")
                .append(waitingTripsCount)
                .append(", waitingLogsCount=")
                .append(waitingLogsCount)
                .append(", device=")
                .append(device)
                .append(", nonStartReasons=")
                .append(nonStartReasons)
                .append(", locationPermissionState=")
                .append(locationPermissionState)
                .append(", extraInfo=")
                .append(extraInfo)
                .append(", deviceEvents=")
                .append(deviceEvents)
                .append(", pushNotificationPermissionState=")
                .append(pushNotificationPermissionState)
                .append("]")
                .toString();
    }
}
