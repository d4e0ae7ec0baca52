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
     * Returns a_2.b_2 when the phone is not still, leaving the scheduled flag unchanged. Only the
     * still path clears it.
     */
    @Override
    public a_2 doWork() {
        Sdk.init(context, "PhoneIsIdleWorker");
        StillnessDetector stillnessDetector = StillnessDetector.get(context);
        stillnessDetector.setStill();

        boolean isStill = stillnessDetector.isStill();
        CLog.i("PhoneIsIdleWorker", "doWork: isStill=" + isStill + " Work id: " + getId());
        if (!isStill) {
            return new a_2.b_2();
        }

        stillnessDetector.setScheduled(false);
        return a_2.a();
    }

    @Override
    public void onStopped() {
        CLog.w("PhoneIsIdleWorker", "onStopped Work id: " + getId());
    }
}
