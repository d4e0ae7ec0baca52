/*
 * Runs one configuration fetch as a WorkManager job and turns its outcome into a work result. It
 * reads from its input data whether it is a repeating job, initializes the SDK, makes sure a
 * configuration exists and then asks the shared ConfigFetcher to fetch. When the fetch reports
 * needsReschedule the job returns retry, so WorkManager runs it again under its backoff policy;
 * any other outcome ends the job as a success.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ConfigFetchWorker extends Worker {

    private final String TAG = "ConfigFetchWorker";
    public Context context;

    public ConfigFetchWorker(Context context,
                             WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public Result doWork() {
        // Defaults to false, so work enqueued without this input key is treated and logged as a
        // single-shot fetch.
        boolean isRepeatingConfigFetch = getInputData().getBoolean("CONFIG_FETCH_IS_REPEATING_KEY", false);
        Sdk.init(context,TAG,"singleShot="+!isRepeatingConfigFetch);
        CLog.i(TAG,"doWork singleshot = "+!isRepeatingConfigFetch + " with Work id = " + getId());
        AppConfiguration.getConfiguration(context); // initializes the configuration with defaults if needed
        ConfigFetcher configFetcher = ConfigFetcher.getInstance(context);
        ConfigFetchResult result = configFetcher.fetchConfig();
        CLog.i(TAG,"Config fetch result: " + result.toString());

        Result workResult = null;
        // A fetch that reports needsReschedule returns Result.retry() instead of Result.success().
        if (result.needsReschedule)
        {
            workResult = Result.retry();
        }
        else
        {
            workResult = Result.success();
        }
        return workResult;
    }

    @Override
    public void onStopped() {
        CLog.i(TAG,"stopped Worker with id = " + getId());
    }
}
