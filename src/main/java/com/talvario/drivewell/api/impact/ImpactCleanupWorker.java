/*
 * A background job that takes an impact id from its input data and asks the ImpactManager
 * singleton to drop that impact from processing, then always reports success.
 */
package com.talvario.drivewell.api.impact;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ImpactCleanupWorker extends Worker {

    public static final String IMPACT_ID_ARG = "IMPACT_ID";

    public ImpactCleanupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context,  workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Object impactId = getInputData().getKeyValueMap().get(IMPACT_ID_ARG);
        // If the key is absent or holds a non-Integer such as a Long, the id stays 0 and 0 is
        // passed on.
        int impactIdInt = 0;
        if (impactId instanceof Integer) {
            impactIdInt = (int) impactId;
        }
        
        Context context = getApplicationContext();
        ImpactManager.getInstance(context).removeProcessingImpact(impactIdInt);

        return Result.success();
    }
}
