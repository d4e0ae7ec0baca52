/*
 * Background job that sends one impact verification to the server through
 * ImpactManager.updateImpact, using the id, answer and UTC timestamp that verifyImpact put in the
 * input data. A failed request returns retry, so WorkManager runs it again after the exponential
 * backoff set on the request. Once the run limit is passed, the impact is dropped from the
 * processing list and the work fails. On success it outputs the impact id.
 */
package com.talvario.drivewell.api.impact;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;

public class ImpactVerificationWorker extends Worker {

    public static final String IMPACT_ID_ARG = "IMPACT_ID";
    public static final String IMPACT_RESPONSE_ARG = "IMPACT_RESPONSE";
    public static final String IMPACT_RESPONSE_DATE_ARG = "IMPACT_RESPONSE_DATE";

    public static final int MAX_REQUEST_ATTEMPT = 5;

    public ImpactVerificationWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Data keeps the long id as a Long; any other value, or none, yields 0.
        Object objRef = getInputData().getKeyValueMap().get(IMPACT_ID_ARG);
        long impactId = objRef instanceof Long ? (long) objRef : 0;

        Context context = getApplicationContext();
        ImpactManager impactManager = ImpactManager.getInstance(context);

        // Run attempts count from 0, so runs 0 through 5 send a request, six in all, and the
        // seventh run gives up.
        int attemptCount = getRunAttemptCount();
        if (attemptCount > MAX_REQUEST_ATTEMPT) {
            impactManager.removeProcessingImpact(impactId);
            return ListenableWorker.Result.failure();
        }

        // A missing answer defaults to verified.
        boolean isVerified = getInputData().getBoolean(IMPACT_RESPONSE_ARG, true);
        String dateOfVerification = getInputData().getString(IMPACT_RESPONSE_DATE_ARG);
        if (impactManager.updateImpact(context, impactId, isVerified, dateOfVerification)) {
            Map<String, Object> impactMap = new HashMap<>();
            impactMap.put(IMPACT_ID_ARG, impactId);
            Data impactData = new Data.Builder().putAll(impactMap).build();
            impactData.toByteArray();

            return ListenableWorker.Result.success(impactData);
        } else {
            return ListenableWorker.Result.retry(); // This will trigger BACKOFF_POLICY
        }
    }

}
