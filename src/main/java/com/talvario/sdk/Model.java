package com.talvario.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ModelConfiguration;
import com.google.gson.Gson;

/**
 * What the app and the SDK managers see of the SDK: the managers, the configuration, shared
 * helpers, and the life-cycle calls the app forwards from its activities.
 */
public interface Model {
    AccountManager getAccountManager();

    Configuration getConfiguration();

    Context getContext();

    DeviceSettingsManager getDeviceSettingsManager();

    Gson getGson();

    Handler getMainHandler();

    FriendManager getFriendManager();

    LeaderboardManager getLeaderboardManager();

    ModelConfiguration getModelConfig();

    ScoreManager getScoreManager();

    TelematicsServiceManager getServiceManager();

    SupportManager getSupportManager();

    TripManager getTripManager();

    RemoteTaskScheduler getTaskScheduler();

    /**
     * Current time in epoch ms as the SDK knows it.
     */
    long getTime();

    VehicleTagsManager getVehicleTagsManager();

    VehicleTagsManagerV1 getVehicleTagsManagerV1();

    boolean isAuthenticated();

    boolean isForeground();

    boolean isNetworkAvailable();

    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onSaveInstanceState(Bundle outState);

    void onTrimMemory(int level);

    void toast(String tag, String msg, int duration);
}
