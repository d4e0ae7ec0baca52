/*
 * Background job that rebuilds one SVR alert from its input Data (timestamp, mac, beacon type code
 * and JSON location) and posts it to the app server through AppServerSVRTask. The server's answer
 * sets the work result: success ends the job, a 4xx code fails it for good, and anything else asks
 * WorkManager to retry later.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.SvrAlert;
import com.talvario.sdk.internal.types.SvrBeaconType;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Uploads SVRs in the background.
 */

public class SvrUploadWorker extends Worker {

    private static final String TAG = "SvrUploadWorker";

    public Context context;

    public SvrUploadWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        context = appContext;
    }

    @Override
    public ListenableWorker.Result doWork() {
        Sdk.init(context, TAG);

        Data configParams = getInputData();
        String mac = configParams.getString("mac");
        // Read from the raw map, so a missing value or one that isn't a Long yields -1; the beacon
        // code below follows the same rule with Integer.
        Object o = configParams.getKeyValueMap().get("ts");
        long ts = o instanceof Long ? (long) o : -1;
        o = configParams.getKeyValueMap().get("beacon");
        int beaconTypeInt = o instanceof Integer ? (int) o : -1;
        String locationStr = configParams.getString("location");
        Location loc = null;
        // A location that fails to parse is logged and left null, and the alert is still sent.
        if (locationStr != null) {
            try {
                Gson gson = GsonHelper.getGson();
                Type type = (new TypeToken<Location>() {
                }.getType());
                loc = gson.fromJson(locationStr, type);
            } catch (JsonSyntaxException ex) {
                CLog.e(TAG, "Failed to parse location " + locationStr, ex);
            }
        }

        SvrAlert alert = new SvrAlert(ts, mac, loc, SvrBeaconType.getBeaconType(beaconTypeInt));

        CLog.i(TAG, "doWork ts=" + ts + " mac=" + mac + " loc=" + loc + " beaconType=" + SvrBeaconType.getBeaconType(beaconTypeInt) +
                " sending " + alert + ".  Worker started with id: " + getId());

        AppServerSVRTask task = new AppServerSVRTask(context, alert);
        NetworkResultStatus resultStatus = task.makeRequest();
        if (resultStatus == NetworkResultStatus.SUCCESS) {
            return ListenableWorker.Result.success();
        } else if (task.getCode() >= 400 && task.getCode() < 500) {
            CLog.w(TAG, "sent " + alert + " rejected, code=" + task.getCode());
            // data error.  this Worker will never succeed, don't retry
            return new ListenableWorker.Result.Failure();
        } else {
            CLog.i(TAG, "send " + alert + " transient network error, code=" + task.getCode());
            return new ListenableWorker.Result.Retry();
        }
    }

    @Override
    public void onStopped() {
        // Only logs; nothing is cleaned up when WorkManager stops the job.
        CLog.w(TAG, "Worker stopped with id: " + getId());
    }
}
