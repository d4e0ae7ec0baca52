/*
 * Downloads vehicle tags from the get_vehicles endpoint and records, for each tag MAC address, its
 * primary and secondary session keys with their hashes and its battery level in TagDb. Network
 * errors are ignored.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.VehicleTag;
import com.talvario.sdk.types.VehicleTagList;

import com.google.gson.reflect.TypeToken;

public class AppServerGetTagsTask extends AppServerTask<Void, VehicleTagList> {

    private static final String TAG = "AppServerGetTagsTask";
    public final TagDb tagDb;

    public AppServerGetTagsTask(Context context) {
        super(context, null, null, new TypeToken<VehicleTagList>() { }.getType(), TAG);
        this.tagDb = TagDb.get(context);
    }

    @Override
    public void handleNetworkError(NetworkException networkException) {
    }

    @Override
    public NetworkResultStatus handleResult(VehicleTagList vehicleTagList) {
        // A null list or a null vehicles array stores nothing and still counts as success.
        if (vehicleTagList != null && vehicleTagList.vehicles != null) {
            for (VehicleTag vehicleTag : vehicleTagList.vehicles) {
                // Each tag is stored in its own try, so a failing tag is logged while the rest are
                // still recorded; keys are saved before the battery level, so a failure in
                // saveSessionKeys skips that tag's battery update.
                try {
                    tagDb.saveSessionKeys(vehicleTag.tagMacAddress, new TagSessionKey(vehicleTag.primarySessionKey, vehicleTag.primarySessionKeyHash),
                            new TagSessionKey(vehicleTag.secondarySessionKey, vehicleTag.secondarySessionKeyHash));

                    tagDb.setBattery(vehicleTag.tagMacAddress, vehicleTag.batteryLevel);
                } catch (Exception e) {
                    CLog.e(TAG, "Recording keys to TagDb", e);
                }
            }
        }
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_vehicles";
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
