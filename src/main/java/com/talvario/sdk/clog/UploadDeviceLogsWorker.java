/*
 * WorkManager worker that initializes the SDK and runs CLogUploader.uploadWaitingLogs once. It
 * maps the result to a WorkManager outcome: files still pending give Retry, nothing pending gives
 * success, and an exception gives Failure.
 */
package com.talvario.sdk.clog;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.CLog;
import com.talvario.sdk.Sdk;

/**
 * Worker run by WorkManager that uploads pending device logs.
 */
public class UploadDeviceLogsWorker extends Worker {

    private static final String TAG = "UploadDeviceLogsWorker";

    public Context context;

    public UploadDeviceLogsWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
        this.context = ctx;
    }

    // Work manager runs this on background thread so its ok to block
    @Override
    public ListenableWorker.Result doWork() {
        // Sdk.init runs before any logging or uploading in this job.
        Sdk.init(context, TAG);
        CLog.i(TAG, "doWork: Executing WorkManager worker id=" + this.getId());
        try {
            boolean retry = new CLogUploader(context).uploadWaitingLogs();
            if (retry) {
                CLog.i(TAG, "doWork complete: retry=" + retry);
                // Retry lets WorkManager reschedule the job under its backoff policy to send the
                // files left behind.
                return new ListenableWorker.Result.Retry();
            } else {
                CLog.i(TAG, "doWork complete: retry=" + retry);
                return ListenableWorker.Result.success();
            }
        } catch (Exception e) {
            CLog.e("UploadDeviceLogsWorker", e.toString(), e);
            // Failure ends this work without a WorkManager retry; pending files stay on disk for a
            // later run.
            return new ListenableWorker.Result.Failure();
        }
    }

    @Override
    public void onStopped() {
        CLog.w(TAG, "Upload device logs worker stopped.  Work id=" + getId());
    }
}
