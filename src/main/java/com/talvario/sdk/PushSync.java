package com.talvario.sdk;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.util.Sp;

/**
 * Base job service that runs a model and a bus subscriber for the duration of the job.
 */
@TargetApi(21) // JobScheduler primarily used for Android versions 5.0+
public abstract class PushSync extends JobService {

    public JobParameters jobParameters;
    public Model model;
    public boolean started;
    public Object busSubscriber;

    /**
     * Returning true keeps the job open after this method returns; endJob must later call
     * jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        CLog.i("PushSync", "on start job: " + params.getJobId());
        Sp.get(this);
        jobParameters = params;
        busSubscriber = createBusSubscriber();
        BusProvider.bus.register(busSubscriber);
        model = createModel();

        // started records that the subscriber is registered, so endJob unregisters it at most
        // once.
        started = true;
        model.onStart();
        return true;
    }

    /**
     * Returning true asks JobScheduler to reschedule the interrupted job.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        CLog.i("PushSync", "on stop job: " + params.getJobId());
        endJob();
        return true;
    }

    /**
     * Repeated calls skip the model and bus teardown. jobFinished is still called each time,
     * without asking for a reschedule.
     */
    public void endJob() {
        CLog.v("PushSync", "endJob");
        if (model != null) {
            model.onStop();
            model = null;
        }
        if (started) {
            BusProvider.bus.unregister(busSubscriber);
            started = false;
        }
        jobFinished(jobParameters, false);
    }

    public abstract Object createBusSubscriber();
    public abstract Model createModel();
}
