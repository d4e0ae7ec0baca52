/*
 * Fetches drive labels from the app server with a GET request. Before the request it adds the
 * stored label sequence number as a parameter. On a successful response it saves the returned
 * sequence and hands the labels to the trip manager. clearSequenceNumber removes the stored
 * sequence.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripLabelsResponse;
import com.talvario.sdk.util.AppServerUtil;

import com.google.gson.reflect.TypeToken;

/**
 * Get drive labels from server.
 */
public class DriveLabelsTask extends AppServerAsyncTask<Void, TripLabelsResponse> {

    public final Model model;
    private static final String TAG = "GetDriveLabelsTask";
    /**
     * Preference key that the start callback reads, the end callback writes and
     * clearSequenceNumber removes.
     */
    public static final String PREF_DRIVE_LABEL_SEQUENCE = "com.talvario.drivewell.DRIVE_LABEL_SEQUENCE";


    public DriveLabelsTask(QueuedNetworkCallback<TripLabelsResponse> networkCallback, Model model) {
        super(HttpMethod.GET, "/mobile/v3/get_drive_labels", null, null,
                new TypeToken<TripLabelsResponse>(){}.getType(),
                networkCallback,
                TAG,
                model);
        // Kept so the end callback can reach the trip manager.
        this.model = model;
    }

    @Override
    public void doInBackgroundStartCallback() {
        long labelSequence = AppServerUtil.getSequenceNumber(PREF_DRIVE_LABEL_SEQUENCE);
        addParameter("label_sequence",""+labelSequence);
        CLog.v(TAG, taskId+" sending "+labelSequence);
    }

    // update sequence number and save drive label config
    @Override
    public void doInBackgroundEndCallback(TripLabelsResponse tripLabelsResponse) {
        CLog.i(TAG, taskId+" doInBackgroundEndCallback start success="+tripLabelsResponse.isSuccess);
        // On failure nothing is stored, so the next request sends the same sequence again.
        if (tripLabelsResponse.isSuccess) {
            setSequenceNumber(PREF_DRIVE_LABEL_SEQUENCE, tripLabelsResponse.labelSequence);
            model.getTripManager().applyDriveLabels(tripLabelsResponse.driveLabels);
        }
        CLog.v(TAG, taskId+" doInBackgroundEndCallback end");
    }

    public static void clearSequenceNumber() {
        AppServerUtil.removeSequenceNumber(PREF_DRIVE_LABEL_SEQUENCE);
    }
}
