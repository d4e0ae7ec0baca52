/*
 * Sends the drive labels that the trip manager reports as dirty to the server by POST, then folds
 * the server's reply back into the trip manager. doInBackgroundStartCallback either builds
 * postData or clears active when nothing changed. doInBackgroundEndCallback handles the parsed
 * reply. Both read or write the label sequence number kept under the DRIVE_LABEL_SEQUENCE key.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.TripLabelsRequest;
import com.talvario.sdk.types.TripLabelsResponse;
import com.talvario.sdk.util.AppServerUtil;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * async worker to send changed drive labels to the server
 */
public class SetDriveLabelsTask extends AppServerAsyncTask<TripLabelsRequest, TripLabelsResponse> {
    private static final String TAG = "SetDriveLabelsTask";
    public final Model model4;

    public SetDriveLabelsTask(QueuedNetworkCallback<TripLabelsResponse> callback, Model model4) {
        // The two anonymous TypeToken subclasses capture the full request and response types,
        // which the base task is given for turning postData into the body and parsing the reply.
        super(HttpMethod.POST, "/mobile/v3/set_drive_labels", null,
                new TypeToken<TripLabelsRequest>() {
                }.getType(),
                new TypeToken<TripLabelsResponse>() {
                }.getType(),
                callback, TAG, model4);
        this.model4 = model4;
    }

    @Override
    public void doInBackgroundEndCallback(TripLabelsResponse response) {
        CLog.i(TAG, taskId + " doInBackgroundEndCallback start success=" + response.isSuccess);

        if (response.isSuccess) {
            setSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", response.labelSequence);
            // Dirty flags are cleared only after a successful reply, and only for the labels that
            // were sent, which are taken from postData rather than read again from the trip
            // manager.
            model4.getTripManager().clearChangedDriveLabels(postData.driveLabels);
            model4.getTripManager().applyDriveLabels(response.driveLabels);
        }

        CLog.v(TAG, taskId + " doInBackgroundEndCallback end");
    }

    @Override
    public void doInBackgroundStartCallback() {
        List<TripLabel> driveLabels = model4.getTripManager().getDirtyDriveLabels();
        if (driveLabels.size() == 0) {
            active = false;
            CLog.v(TAG, "skipping because no change");
            return;
        }
        long sequence = AppServerUtil.getSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE");
        TripLabelsRequest tlr = new TripLabelsRequest(sequence, driveLabels);
        postData = tlr;
        CLog.d(TAG, "sending " + postData);
    }
}
