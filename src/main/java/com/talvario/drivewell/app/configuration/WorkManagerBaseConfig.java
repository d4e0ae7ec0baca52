package com.talvario.drivewell.app.configuration;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;

import java.util.concurrent.TimeUnit;

public abstract class WorkManagerBaseConfig {

    /**
     * Sets the backoff delay to set when a work request should be re-attempted in case of failure
     */
    public static final long ONE_TIME_BACKOFF_DELAY_SECONDS = 10;

    /**
     * Used to construct the request for a {@link OneTimeWorkRequest}. The returned builder is
     * pre-configured with a backoff policy for retry attempts and constraints for type of network to use.
     *
     * Provide {@link WorkManagerBaseConfig#getInputData(boolean)} for any data that
     * the worker might need.
     *
     * @param workerClass Class of the {@link Worker} that is used to process this work request
     * @param <T> Type extending a {@link Worker} class
     * @return Builder for OneTimeWorkRequest.
     */
    public <T extends Worker> OneTimeWorkRequest.Builder getOneTimeWorkBuilder(Class<T> workerClass){
        // The builder is returned unbuilt so callers can add more settings before build().
        // Exponential retries start at getBackOffDelay() seconds, e.g. 10, 20, 40. WorkManager
        // raises values below its 10-second minimum.
        return new OneTimeWorkRequest.Builder(workerClass)
                .setInputData(getInputData(false))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, getBackOffDelay(), TimeUnit.SECONDS)
                .setConstraints(getWorkRequestConstraints());
    }

    /**
     * Builds and returns a {@link PeriodicWorkRequest} to be processed by a {@link Worker} class.
     * Also sets {@link #getWorkRequestConstraints()} as constraints to be used by this worker.
     *
     * @param workerClass Class of the {@link Worker} that is used to run the task periodically
     * @param <T> Type extending a {@link Worker} class
     * @param repeatInterval Repeat interval in seconds
     * @return A {@link PeriodicWorkRequest}
     */
    public <T extends Worker> PeriodicWorkRequest getPeriodicWork(Class<T> workerClass, long repeatInterval) {
        // repeatInterval is in seconds. WorkManager raises intervals under its 15-minute minimum,
        // e.g. 60 becomes 900 seconds. No backoff is set here.
        PeriodicWorkRequest.Builder periodicWorkRequest = new PeriodicWorkRequest.Builder(workerClass,
                repeatInterval, TimeUnit.SECONDS)
                .setConstraints(getWorkRequestConstraints())
                .setInputData(getInputData(true));

        return periodicWorkRequest.build();
    }

    /**
     * @return Common work constraint for connected network
     */
    public Constraints getWorkRequestConstraints(){
        Constraints.Builder workBuilder = new Constraints.Builder();
        // Work waits until any network connection is available.
        workBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        return workBuilder.build();
    }

    /**
     * Value is in seconds. Subclasses may override it to change the one-time retry delay.
     */
    public long getBackOffDelay(){
        return ONE_TIME_BACKOFF_DELAY_SECONDS;
    }

    /**
     * Used to collect data that is passed to the worker with the work request
     * Note: InputData can only be used to store a small subset of basic types
     *
     * @return InputData Data to be provided with work request
     */
    public abstract Data getInputData(boolean isPeriodic);
}
