/*
 * WorkManager job that initialises the SDK, calls setStill on the stillness detector and then lets
 * its isStill answer decide the result; a retry makes WorkManager run the job again later under
 * its backoff policy.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PhoneIsIdleWorker extends Worker {

    public Context context;

    public PhoneIsIdleWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    /**
     * Returns Result.retry() when the phone is not still, leaving the scheduled flag unchanged. Only the
     * still path clears it.
     */
    @Override
    public Result doWork() {
        Sdk.init(context, "PhoneIsIdleWorker");
        StillnessDetector stillnessDetector = StillnessDetector.get(context);
        stillnessDetector.setStill();

        boolean isStill = stillnessDetector.isStill();
        CLog.i("PhoneIsIdleWorker", "doWork: isStill=" + isStill + " Work id: " + getId());
        if (!isStill) {
            return Result.retry();
        }

        stillnessDetector.setScheduled(false);
        return Result.success();
    }

    @Override
    public void onStopped() {
        // Only logs; the detector's scheduled flag is left as it was.
        CLog.w("PhoneIsIdleWorker", "onStopped Work id: " + getId());
    }
}
