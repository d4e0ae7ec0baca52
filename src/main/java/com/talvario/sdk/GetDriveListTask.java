/*
 * Fetches the server's drive list, sending the last stored processing sequence and saving the new
 * one when the call succeeds. After the response is parsed in the background, the drives go to the
 * trip manager and geocoding is started. A map-data refresh follows when trips changed, when the
 * trip manager reports map data, or when the caller passed Delay.NONE. That refresh runs only once
 * AWS tokens are available, either cached or fetched on the spot by a token task.
 */
package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.types.TripListResponse;
import com.talvario.sdk.util.AppServerUtil;

import com.google.gson.reflect.TypeToken;

public class GetDriveListTask extends AppServerAsyncTask<Void, TripListResponse> {

    public final Model mModel;

    public final Delay delay;

    /**
     * Set only inside doInBackgroundEndCallback on a successful response; it stays false when the
     * request fails.
     */
    public boolean tripsChanged = false;

    /**
     * Holds the trip manager's hasMapData result rather than a count, and is one of the three
     * triggers for the map-data refresh.
     */
    public boolean missingDownloads = false;

    public GetDriveListTask(Delay delay, QueuedNetworkCallback<TripListResponse> callback, Model model) {
        super(HttpMethod.GET, "/mobile/v3/get_drive_list", null, null, new TypeToken<TripListResponse>() {
        }.getType(), callback, "GetDriveListTask", model);
        this.mModel = model;
        this.delay = delay;
    }

    @Override
    public void doInBackgroundStartCallback() {
        // The sequence saved from the previous successful response goes out here, so the two
        // callbacks form a round trip: read at the start, overwritten at the end.
        long seq = AppServerUtil.getSequenceNumber("com.talvario.drivewell.DRIVE_LIST_SEQUENCE");
        addParameter("processing_sequence", "" + seq);
        CLog.v("GetDriveListTask", taskId + " sending " + seq);
    }

    @Override
    public void doInBackgroundEndCallback(final TripListResponse result) {
        CLog.v("GetDriveListTask", taskId + " doInBackgroundEndCallback start success=" + result.isSuccess);
        if (result.isSuccess) {
            // Saved before the drives are recorded, so the next request carries this response's
            // sequence even if a later step throws.
            setSequenceNumber("com.talvario.drivewell.DRIVE_LIST_SEQUENCE", result.processingSequence);
            tripsChanged = mModel.getTripManager().recordDriveList(result.drives, result.processingSequence, "GetDriveListTask");
            missingDownloads = mModel.getTripManager().hasMapData();

            if (tripsChanged) {
                CLog.v("GetDriveListTask", taskId + " recorded changed trips");
                if (mModel.isAuthenticated()) {
                    // Listeners hear about changed metadata only while a user is signed in.
                    BusProvider.bus.post(TripListChange.REMOTE_METADATA);
                }
            }

            if (missingDownloads) {
                CLog.v("GetDriveListTask", taskId + " missing downloads");
            }

            // is this how we want to initiate geocoding?  or should the geocoder check itself the first time.
            mModel.getTripManager().getGeocodeManager().updateGeocodes();

            // Delay.NONE forces a download even when nothing changed
            if (!(tripsChanged || missingDownloads || delay == Delay.NONE)) {
                CLog.v("GetDriveListTask", taskId + " nothing new to download");
            } else {
                CLog.i("GetDriveListTask", taskId + " downloading new results" +
                        " reason=" + (tripsChanged ? " change" : "") +
                        (missingDownloads ? " missingDownloads" : "") +
                        (delay == Delay.NONE ? " Delay.NONE" : ""));
                AppServerTask<Void, AwsTokens> getTokensTask = new AppServerAwsTokensTask(mModel.getContext());
                // Cached tokens skip the extra request; otherwise the token task runs and blocks
                // this background thread, and the refresh is skipped unless it returns SUCCESS.
                if (AwsTokens.get() != null || getTokensTask.makeRequest() == NetworkResultStatus.SUCCESS) {
                    mModel.getTripManager().getDriveMapManager().refresh();
                }
            }
        }
        CLog.v("GetDriveListTask", taskId + " doInBackgroundEndCallback end");
    }

    @Override
    public void onPostExecuteCallback(TripListResponse result) {
        CLog.v("GetDriveListTask", taskId + " onPostExecuteCallback");
    }

}
