/*
 * Gives a minimal Model backed by the shared configuration, user manager and task scheduler. The
 * manager getters with no backing here, and getModelConfig, return null, so callers must check the
 * result. The constructor binds mainHandler to the main looper and fetches the shared instances
 * once. The lifecycle callbacks mostly just log; onStart and onStop register and unregister this
 * object on the event bus, so they must be called in pairs.
 */
package com.talvario.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorCodeDeserializer;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.ModelConfiguration;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;

import app.helpers.Helpers;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.TimeZone;

public class SimpleModel implements Model {
    public final Context context;
    public final Configuration configuration;
    public final Handler mainHandler;
    public final UserManager userManager;
    public final RemoteTaskScheduler taskScheduler;

    public SimpleModel(final Context context) {
        // Bound to the main looper whatever thread constructs the model, so work posted to it runs
        // on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.configuration = AppConfiguration.getConfiguration(context);
        this.userManager = UserManager.get(context);
        this.taskScheduler = RemoteTaskScheduler.get(context);
    }

    @Override
    public AccountManager getAccountManager() {
        return null;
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
        return null;
    }

    @Override
    public Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        gsonBuilder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return gsonBuilder.create();
    }

    @Override
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public FriendManager getFriendManager() {
        return null;
    }

    @Override
    public LeaderboardManager getLeaderboardManager() {
        return null;
    }

    @Override
    public ModelConfiguration getModelConfig() {
        return null;
    }

    @Override
    public ScoreManager getScoreManager() {
        return null;
    }

    @Override
    public TelematicsServiceManager getServiceManager() {
        return null;
    }

    @Override
    public SupportManager getSupportManager() {
        return null;
    }

    @Override
    public TripManager getTripManager() {
        return null;
    }

    @Override
    public RemoteTaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    @Override
    public long getTime() {
        // Wall-clock milliseconds, so the value can jump if the device clock is changed.
        return System.currentTimeMillis();
    }

    @Override
    public VehicleTagsManagerV1 getVehicleTagsManagerV1() {
        return null;
    }

    @Override
    public VehicleTagsManager getVehicleTagsManager() {
        return null;
    }

    @Override
    public boolean isAuthenticated() {
        return userManager.isAuthenticated();
    }

    @Override
    public boolean isForeground() {
        return false;
    }

    @Override
    public boolean isNetworkAvailable() {
        // True only when an active network exists and reports itself connected; no active network,
        // or one still connecting, gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logs only; nothing is restored from savedInstanceState.
        CLog.i(SimpleModel.class.getSimpleName(), "userID=" + UserManager.get(context).getUserID());
    }

    @Override
    public void onDestroy() {
        CLog.v(SimpleModel.class.getSimpleName(), "onDestroy");
    }

    @Override
    public void onPause() {
        CLog.v(SimpleModel.class.getSimpleName(), "onPause");
    }

    @Override
    public void onResume() {
        CLog.v(SimpleModel.class.getSimpleName(), "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        CLog.v(SimpleModel.class.getSimpleName(), "onSaveInstanceState");
    }

    @Override
    public void onStart() {
        CLog.v(SimpleModel.class.getSimpleName(), "onStart");
        // Registration lets the bus deliver events to this object's subscriber methods until
        // onStop unregisters it.
        BusProvider.bus.register(this);
    }

    @Override
    public void onStop() {
        CLog.v(SimpleModel.class.getSimpleName(), "onStop");
        BusProvider.bus.unregister(this);
    }

    @Override
    public void onTrimMemory(int level) {

    }

    @Override
    public void toast(String caller, String msg, int duration) {
        Helpers.logVerbose("toast: ",msg,caller);
        Toast.makeText(context, msg, duration).show();
    }
}
