/*
 * Builds the app's managers around one Context and passes Activity-style lifecycle calls on to
 * them. The constructor loads configuration, user and scheduler objects, then hands the model
 * itself to each manager. onStart registers on the event bus, subscribes to user-id changes to
 * post auth events, starts every manager and a heartbeat thread, and pokes the syncher; onStop
 * undoes this. The heartbeat runs on its own HandlerThread and reposts itself every ten seconds.
 * heartbeatHandler, guarded by lock, is the shared switch: clearing it stops further reposts.
 */
package com.talvario.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Heartbeat;
import com.talvario.sdk.types.ModelConfiguration;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;

import app.helpers.Helpers;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.Random;

/**
 * This application's model, including business logic
 */
public class AppModel implements Model {

    public final static Random random = new Random();

    public static final String RESULTS_DIR_NAME = "results";

    public static final String PREF_FILE_KEY = "CMT_prefs";

    // objects that the model supports
    public final Configuration configuration;
    public final UserManager userManager;
    public final RemoteTaskScheduler taskScheduler;
    public final ModelConfiguration modelConfig;
    public final Context context;
    public final TelematicsServiceManager serviceManager;
    public final DeviceStateManager deviceStateManager;
    public final TripManager tripManager;
    public final VehicleTagsManager vehicleTagsManager;
    public final VehicleTagsManagerV1 vehicleTagsManagerV1;
    public final AccountManager accountManager;
    public final ScoreManager scoreManager;
    // non-final
    public boolean registered = false;

    // where we run the UI thread things
    public final Handler mainHandler;
    public final FriendManager friendManager;
    public final LeaderboardManager leaderboardManager;
    public final DeviceSettingsManager deviceSettingsManager;
    public final SupportManager supportManager;

    @Override
    public void onTrimMemory(int level) {

    }

    /**
     * Disposable received in subscribeUserId's onSubscribe; onStop disposes it, and the next
     * onStart replaces it.
     */
    public Disposable subscription;

    // Heatbeat stuff
    public final AppModel lock;
    /**
     * Created anew by each onStart and null until the first one.
     */
    public HeartbeatThread heartbeatThread = null;
    /**
     * Set on the heartbeat thread in onLooperPrepared and cleared in onStop, always under lock;
     * null means the heartbeat is stopped or not ready yet.
     */
    public Handler heartbeatHandler;
    /**
     * Volatile because lifecycle calls write it and the heartbeat thread reads it.
     */
    public volatile boolean foreground = false;


    /**
     * construct the model and define the objects that it offers as public interfaces to the user
     */
    public AppModel(Context context, ModelConfiguration modelConfiguration,
                    ServiceConfiguration serviceConfiguration) {
        // lock is the model itself, so the inner classes synchronize on the same monitor as this
        // instance.
        this.lock = this;

        dumpThreadInfo("ctor");

        mainHandler = new Handler(Looper.getMainLooper());
        this.modelConfig = modelConfiguration;
        this.context = context;
        configuration = AppConfiguration.getConfiguration(context);

        userManager = UserManager.get(context);

        // Service settings are applied to the loaded configuration before the scheduler or any
        // manager is created.
        configuration.customizeService(serviceConfiguration);
        taskScheduler = RemoteTaskScheduler.get(context);

        // managers require access to the model
        accountManager = new AccountManager(this);
        scoreManager = new ScoreManager(this);
        tripManager = new TripManager(this);
        // Comes from tripManager rather than being built here, so tripManager must be constructed
        // first.
        vehicleTagsManager = tripManager.getVehicleTagsManager();
        vehicleTagsManagerV1 = new VehicleTagsManagerV1(this);
        serviceManager = new TelematicsServiceManager(this);
        friendManager = new FriendManager(this);
        leaderboardManager = new LeaderboardManager(this);
        deviceSettingsManager = new DeviceSettingsManager(this);
        supportManager = new SupportManager(this);
        deviceStateManager = new DeviceStateManager(this);
    }

    private void subscribeUserId() {
        // Called on every onStart; the Disposable is kept so onStop can end this subscription.
        UserManager.get(context).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                AppModel.this.subscription = d;
            }

            @Override
            public void onNext(Long userID) {
                toast("AppModel", "userid " + userID, Toast.LENGTH_LONG);

                // A positive id means signed in, anything else means signed out; for example 42
                // posts AUTHENTICATED and 0 posts DEREGISTERED.
                AuthStateChange event = userID > 0 ? AuthStateChange.AUTHENTICATED : AuthStateChange.DEREGISTERED;
                BusProvider.bus.post(event);
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged; no new subscription is made until the next onStart.
                CLog.e("AppModel", "userid observer", e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    public void dumpThreadInfo(String prefix) {
        // Logs the calling thread's id and name, which shows which thread runs the constructor and
        // onCreate.
        CLog.v("AppModel", " thread id=" + Thread.currentThread().getId()
                + " name=" + Thread.currentThread().getName());
    }

    @Override
    public AccountManager getAccountManager() {
        return accountManager;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public DeviceSettingsManager getDeviceSettingsManager() {
        return deviceSettingsManager;
    }


    @Override
    public FriendManager getFriendManager() {
        return friendManager;
    }

    @Override
    public Gson getGson() {
        // Returns the helper's Gson instead of holding one in a field.
        return GsonHelper.getGson();
    }

    @Override
    public LeaderboardManager getLeaderboardManager() {
        return leaderboardManager;
    }

    @Override
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public ModelConfiguration getModelConfig() {
        return modelConfig;
    }

    @Override
    public ScoreManager getScoreManager() {
        return scoreManager;
    }

    @Override
    public TelematicsServiceManager getServiceManager() {
        return serviceManager;
    }

    @Override
    public SupportManager getSupportManager() {
        return supportManager;
    }

    @Override
    public RemoteTaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    /**
     * Get the current system time in milliseconds
     */
    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }


    @Override
    public TripManager getTripManager() {
        return tripManager;
    }

    @Override
    public VehicleTagsManager getVehicleTagsManager() {
        return vehicleTagsManager;
    }

    @Override
    public VehicleTagsManagerV1 getVehicleTagsManagerV1() {
        return vehicleTagsManagerV1;
    }

    @Override
    public boolean isAuthenticated() {
        return userManager.isAuthenticated();
    }

    @Override
    public boolean isForeground() {
        return foreground;
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so the method returns false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        dumpThreadInfo("onCreate");

        // Tells the service manager it is idle, then logs the current user id and the default
        // locale.
        serviceManager.onIdle();

        final Locale dLoc = Locale.getDefault();
        CLog.i("AppModel", Helpers.newBuilder("userID=").append(userManager.getUserID()).append(" locale=").append(dLoc.toString()).toString());
    }

    @Override
    public void onDestroy() {
        CLog.v("AppModel", "onDestroy");
        // Interrupts the heartbeat thread created in onStart.
        heartbeatThread.interrupt();
    }

    @Override
    public void onPause() {
        CLog.i("AppModel", "onPause");
        // With foreground false the heartbeat skips its work but keeps rescheduling itself until
        // onStop clears the handler.
        foreground = false;
        serviceManager.onPause();
    }

    @Override
    public void onResume() {
        CLog.i("AppModel", "onResume");
        foreground = true;
        serviceManager.onResume();
        tripManager.onResume();
        friendManager.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        CLog.v("AppModel", "onSaveInstanceState");
    }

    //== =============================================================================================
    //== OVERRIDES
    //== =============================================================================================

    @Override
    public void onStart() {
        CLog.i("AppModel", "onStart");
        // The flag stops repeated onStart calls from registering twice on the bus; onStop clears
        // it after unregistering.
        if (!registered) {
            BusProvider.bus.register(this);
            registered = true;
        }

        // subscribe to user id changes
        subscribeUserId();

        serviceManager.onStart();
        deviceSettingsManager.onStart();
        accountManager.onStart();
        scoreManager.onStart();
        friendManager.onStart();
        leaderboardManager.onStart();
        vehicleTagsManager.onStart();
        vehicleTagsManagerV1.onStart();
        tripManager.onStart();
        supportManager.onStart();
        deviceStateManager.onStart();

        // A fresh HandlerThread each start; its handler only appears once onLooperPrepared runs,
        // so an earlier startHeartbeat does nothing.
        heartbeatThread = new HeartbeatThread();
        heartbeatThread.start();

        // send a poke to the syncher
        Syncher.get(getContext()).poke(new SyncCallback() {
            // The sync result is only logged here; needsReschedule is not acted on.
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i("AppModel", "syncher finished needsReschedule=" + needsReschedule);
            }
        });

    }

    @Override
    public void onStop() {
        CLog.i("AppModel", "onStop");
        if (registered) {
            BusProvider.bus.unregister(this);
            registered = false;
        }
        // Disposes only once, and skips the call when onStart never ran.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        // Stops the managers roughly in reverse of their start order; deviceStateManager starts
        // last and stops first.
        deviceStateManager.onStop();
        serviceManager.onStop();
        accountManager.onStop();
        scoreManager.onStop();
        friendManager.onStop();
        leaderboardManager.onStop();
        vehicleTagsManager.onStop();
        vehicleTagsManagerV1.onStop();
        tripManager.onStop();
        deviceSettingsManager.onStop();
        supportManager.onStop();

        if (heartbeatThread != null) {
            // Quitting ends the looper, so pending heartbeat posts are dropped.
            heartbeatThread.quit();
        }

        // Clearing the handler under the lock means a heartbeat that is already running finds null
        // at its final check and does not repost.
        synchronized (lock) {
            if (heartbeatHandler != null) {
                heartbeatHandler = null;
            }
        }
    }

    @Override
    public void toast(String event, String msg, int duration) {
        Helpers.logVerbose("toast: ", msg, event);
        // The message is always logged, but it is shown only when the configuration allows toasts.
        if (configuration.canShowToasts()) {
            Toast.makeText(getContext(), msg, duration).show();
        }
    }

    /**
     * HeartbeatThread for heartbeat
     */
    class HeartbeatThread extends HandlerThread {

        public HeartbeatThread() {
            // Named "AppModel" at creation; onLooperPrepared renames it from inside the thread.
            super("AppModel");
        }

        @Override
        public void onLooperPrepared() {
            Thread.currentThread().setName("HeartbeatThread");
            synchronized (lock) {
                // The handler is bound to this thread's looper, so heartbeatRunnable runs off the
                // main thread, the first time 500 ms after the looper is ready.
                heartbeatHandler = new Handler(getLooper());
                heartbeatHandler.postDelayed(heartbeatRunnable, 500);
            }
        }
    }

    public void startHeartbeat() {
        synchronized (lock) {
            if (heartbeatHandler != null) {
                // Runs a beat right away; it does nothing while the heartbeat thread is not ready
                // or after onStop.
                heartbeatHandler.post(heartbeatRunnable);
            }
        }
    }

    /**
     * Heartbeat runnable that runs every 10 seconds to notify the heartbeat
     */
    public Runnable heartbeatRunnable = new Runnable() {

        @Override
        public void run() {
            // Bails out without work or a repost once onStop has cleared the handler.
            synchronized (lock) {
                if (heartbeatHandler == null) {
                    return;
                }
            }

            // Runs on every beat, whether or not the app is in the foreground.
            Sdk.init(context, "AppModel", "heartbeat");

            // Managers get onHeartbeat and the bus gets Heartbeat.FOREGROUND only while the app is
            // resumed.
            if (isForeground()) {
                if (serviceManager != null) {
                    serviceManager.onHeartbeat();
                }
                if (tripManager != null) {
                    tripManager.onHeartbeat();
                }

                BusProvider.bus.post(Heartbeat.FOREGROUND);
            }

            synchronized (lock) {
                if (heartbeatHandler != null) {
                    // Removing pending callbacks before reposting keeps at most one beat queued;
                    // for example, an extra startHeartbeat post does not create a second
                    // ten-second chain.
                    heartbeatHandler.removeCallbacks(heartbeatRunnable);
                    heartbeatHandler.postDelayed(heartbeatRunnable, 10 * 1000);
                }
            }
        }
    };

}
