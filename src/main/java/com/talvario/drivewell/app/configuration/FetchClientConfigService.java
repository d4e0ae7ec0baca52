/*
 * WorkManager worker that runs one blocking fetch through the provider for the type last passed to
 * setFetchConfigType, reaching the manager through the static DwApplication.mClientConfigManager.
 * The fetch holds a class-wide lock that setFetchConfigType also takes, so a type change waits for
 * a running fetch and fetches within one process never overlap. Success means only that the
 * provider returned a non-null configuration.
 */
package com.talvario.drivewell.app.configuration;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.drivewell.app.DwApplication;
import com.talvario.sdk.CLog;

public class FetchClientConfigService extends Worker {

    public static final String TAG = "FetchClientConfigService";
    public static final String CONFIG_FETCH_IS_REPEAT_KEY = "CONFIG_FETCH_IS_REPEAT_KEY";
    public static final String REPEATING_JOB_NAME = "FetchClientConfigService_REPEATING";
    public static final String ONE_SHORT_JOB_NAME = "FetchClientConfigService_SINGLE" ;

    /**
     * Shared by every worker instance. It starts as the embedded company config and is not
     * persisted, so after a process restart it returns to that default until scheduleFetch sets it
     * again.
     */
    public static ConfigType mRequestedConfigConfiguration = ConfigType.EMBEDDED_COMPANY_CONFIG;
    private static final Object sConfigLock = new Object();
    public final WorkerParameters mWorkParams;

    public FetchClientConfigService(Context ctxt, WorkerParameters params) {
        super(ctxt, params);
        mWorkParams = params;
    }

    public static void setFetchConfigType(ConfigType configType) {
        synchronized(sConfigLock) {
            mRequestedConfigConfiguration = configType;
        }
    }

    @Override
    public ListenableWorker.Result doWork() {

        Data data = mWorkParams.getInputData();
        // A missing flag reads as false, so such runs are logged as immediate refreshes.
        boolean isRepeatJob = data.getBoolean(CONFIG_FETCH_IS_REPEAT_KEY, false);
        if (isRepeatJob) {
            CLog.i(TAG, "Work initiated to fetch client config: periodic refresh");
        } else {
            CLog.i(TAG, "Work initiated to fetch client config: immediate refresh");
        }

        boolean successful = false;
        synchronized(sConfigLock) {

            ConfigType configType = mRequestedConfigConfiguration;
            // A null type, which the public setter allows, skips the fetch and reports failure.
            if (configType != null) {
                ClientConfiguration clientConfiguration = DwApplication.mClientConfigManager
                        .getProvider(configType).fetchConfiguration();
                if (clientConfiguration != null) {
                    successful = true;
                    CLog.i(TAG, "Successfully received configuration");
                } else {
                    CLog.i(TAG, "Unable to get configuration");
                }
            }
        }

        // Returns failure() rather than retry(), so WorkManager applies no backoff retry to this
        // run.
        return successful
            ? ListenableWorker.Result.success()
            : ListenableWorker.Result.failure();
    }
}
