/*
 * Runs as a background WorkManager job that ends one drive left open after an interruption, named
 * by the drive id in its input data. It first checks that this drive is still the open drive
 * DriveDb would resume, and it stops with failure when it is not or when it was resumed and
 * CmtService is in a drive. Otherwise it pushes an interrupted stop tuple into the filter engine,
 * posts the interrupted trip through TickUploader and closes every open pending_drives row. An
 * exception in any step makes WorkManager retry the job.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class EndInterruptedTripWorker extends Worker {
    public Context context;

    public static final String DRIVE_ID_DATA_KEY = "DRIVE_ID_DATA_KEY";

    public EndInterruptedTripWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * Builds a tag such as EndInterruptedTripWorker-abc from the work tag abc.
     */
    public static String getLogTag(String workTag) {
        return String.format("%1$s-%2$s", "EndInterruptedTripWorker", workTag);
    }

    @Override
    public Result doWork() {
        // Done before any DriveDb or uploader call, since the job may run in a fresh process.
        Sdk.init(context, "EndInterruptedTripWorker");
        String driveId = getInputData().getString(DRIVE_ID_DATA_KEY);
        // Also returned after the stop is recorded; replaced with a retry when any step throws.
        Result result = Result.success();

        try {
            CLog.i("EndInterruptedTripWorker", "doWork driveId=" + driveId + " Worker id: "+getId());

            if(driveId == null || driveId.isEmpty()) {
                CLog.e("EndInterruptedTripWorker", "Invalid driveId: " + driveId, null);
                return Result.failure();
            }

            RecordingDrive rd =  DriveDb.get(context).getInterruptedDrive();
            // Failure, not retry: the drive was ended or replaced, so running again would not
            // change anything.
            if ((rd == null) || (!rd.driveId.equals(driveId))) {
                CLog.i("EndInterruptedTripWorker", "driveId=" + driveId + " no longer marked as interrupted");
                return Result.failure();
            }

            TripSummary ts = DriveDb.get(context).getRecordingDriveSummary();
            // The drive counts as resumed only when the open summary is this drive and the service
            // reports a drive in progress; an open row with no active drive still goes on to be
            // ended.
            if ((ts != null) && ts.driveId.equals(driveId) && CmtService.isInDrive()) {
                CLog.i("EndInterruptedTripWorker", "doWork driveId=" + driveId + " was resumed");
                return   Result.failure();
            } else {
                CLog.i("EndInterruptedTripWorker", "doWork driveId=" + driveId + " was not resumed, so ending now");
            }

            Type targetType = new TypeToken<StartStopTuple>() {
            }.getType();

            // The stop tuple goes to the filter engine before the upload is posted and before the
            // rows are closed.
            FilterEngineManager.getFilterEngine(context).pushJSON("start_stop", GsonHelper.getGson().toJson(StartStopTuple.getInterruptedStop(driveId), targetType));
            TickUploader.get(context).postInterruptedTrip(driveId);

            ContentValues cv = new ContentValues();
            cv.put("end_ts", Clock.now());
            // Closes every open row, not only this drive's, matching the first step of
            // DriveDb.cleanPendingTable.
            DriveDb.get(context).getDb().update("pending_drives", cv, "end_ts = 0", null);
        } catch (Exception e) {
            CLog.e("EndInterruptedTripWorker", "doWork driveId=" + driveId, e);
            result = Result.retry();
        }
        return result;
    }

    @Override
    public void onStopped() {
        CLog.w("EndInterruptedTripWorker", "onStopped Worker id: "+getId());
    }
}
