/*
 * Background WorkManager job that downloads the server's drive list and records it on the device.
 * schedule enqueues one unique one-time request that needs a network connection and backs off
 * exponentially on retry. doWork initialises the SDK and checks authentication. It then calls the
 * drive-list endpoint with the stored sequence number and hands the drives to a new model's
 * TripManager. After that it updates geocodes, fetches AWS tokens if none are stored and refreshes
 * the drive map. Unauthenticated runs and 4xx responses fail the work, while other request
 * failures ask WorkManager to retry.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.TripListResponse;
import com.talvario.sdk.util.AppServerUtil;

import java.util.concurrent.TimeUnit;

public class FetchNewResultsWorker extends Worker {
    public Context context;

    public FetchNewResultsWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    /**
     * With REPLACE, a new call cancels any pending or running work of the same name, so at most
     * one instance is queued. The returned id and Operation let the caller watch it.
     */
    public static EnqueuedWorkRequest schedule(Context context) {
        CLog.i("FetchNewResultsWorker", "schedule");
        final String WORK_NAME = "FetchNewResultsWorker";
        WorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(FetchNewResultsWorker.class);
        // The first retry waits 30 seconds, and each later retry doubles the wait.
        requestBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS);

        androidx.work.Constraints.Builder constraintsBuilder = new androidx.work.Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        androidx.work.Constraints constraints = constraintsBuilder.build();
        requestBuilder.setConstraints(constraints);

        OneTimeWorkRequest workRequest = (OneTimeWorkRequest) requestBuilder.build();
        WorkManager workManager = WorkManager.getInstance(context);
        Operation workOperation = workManager.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, workRequest);
        return new EnqueuedWorkRequest(workRequest.getId(), workOperation);
    }

    @Override
    public ListenableWorker.Result doWork() {
        final String tag = "FetchNewResultsWorker";

        CLog.i(tag, new StringBuilder("doWork with Worker: ").append(getId()).toString());
        Sdk.init(context, tag);
        FetchNewResultsModel model = new FetchNewResultsModel(context);

        // Failing rather than retrying, because later attempts cannot succeed until the user is
        // authenticated.
        if(!UserManager.get(context).isAuthenticated()){
            CLog.w(tag, "onStartJob NOAUTH");
            return ListenableWorker.Result.failure();
        }

        AppServerTask<Void, TripListResponse> getDriveList = new GetDriveListTask(context);
        NetworkResultStatus status = getDriveList.makeRequest();
        if (status != NetworkResultStatus.SUCCESS) {
            int code = getDriveList.getCode();
            // A 4xx code means the server rejected the request, so the work fails; any other code,
            // such as 503 or one from a network failure, makes WorkManager run it again.
            if (code >= 400 && code < 500) {
                CLog.w(tag, new StringBuilder("server rejected code=").append(code).append(" for Worker id: ").append(getId()).toString());
                return ListenableWorker.Result.failure();
            } else {
                CLog.w(tag, new StringBuilder("server error code=").append(code).append(" for Worker id: ").append(getId()).toString());
                return ListenableWorker.Result.retry();
            }
        }
        // Reached only on SUCCESS, and handleResult returns SUCCESS for any parsed response, so
        // the response is used without a null check.
        model.getTripManager().recordDriveList(getDriveList.getResponse().drives, getDriveList.getResponse().processingSequence, tag);
        model.getTripManager().getGeocodeManager().updateGeocodes();

        // fetch AWS tokens only when none are stored
        AppServerTask<Void, AwsTokens> awsTokensTask = new AppServerAwsTokensTask(context);
        // Tokens are requested only when none are stored. A failure retries the whole job, so the
        // drive list is fetched again on the next run.
        if (AwsTokens.get() == null) {
            if (awsTokensTask.makeRequest() != NetworkResultStatus.SUCCESS) {
                CLog.w(tag, "Failed to refresh AWS tokens");
                return ListenableWorker.Result.retry();
            }
        }
        CLog.i(tag, "Downloaded new results response: " + model.getTripManager().getDriveMapManager().refresh());
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        final String tag = "FetchNewResultsWorker";
        CLog.i(tag, new StringBuilder("Work stopped for Worker: ").append(getId()).toString());
    }

    private static class GetDriveListTask extends AppServerTask<Void, TripListResponse> {
        public GetDriveListTask(Context context) {
            super(context, null, null, new com.google.gson.reflect.TypeToken<TripListResponse>() {
            }.getType(), "FetchNewResultsWorker");

            // The sequence number is read once, when the task is built, and sent as a string
            // parameter.
            addParameter("processing_sequence", AppServerUtil.getSequenceNumber("com.talvario.drivewell.DRIVE_LIST_SEQUENCE") + "");
        }

        @Override
        public void handleNetworkError(NetworkException e) {
            CLog.v("FetchNewResultsWorker", "handleNetworkError");
        }

        @Override
        public NetworkResultStatus handleResult(TripListResponse data) {
            CLog.v("FetchNewResultsWorker", "handleResult");
            return NetworkResultStatus.SUCCESS;
        }

        @Override
        public String getPath() {
            return "/mobile/v3/get_drive_list";
        }

        @Override
        public String getTag() {
            return "FetchNewResultsWorker";
        }
    }
}
