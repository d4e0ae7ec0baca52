/*
 * Runs a background check at launch that settles which client UI configuration is active and
 * prepares marketing materials, then either opens the main DwApp activity or shows an error toast
 * and closes. onCreate starts CheckClientConfigTask. Its doInBackground runs
 * setupClientConfiguration and, only if that succeeds, setupMarketingMaterials. onPostExecute then
 * calls launchMainActivity, which finds the target component by probing class names, or finishes.
 * Configuration state lives in the static DwApplication.mClientConfigManager, which the rest of
 * the app shares.
 */
package com.talvario.drivewell.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.configuration.ClientConfiguration;
import com.talvario.drivewell.app.configuration.ConfigType;
import com.talvario.sdk.CLog;

/**
 * Activity which displays for a brief period of time when the application first launches.
 */
public class SplashActivity extends AppCompatActivity {
    public static final String TAG = "SplashActivity";

    /**
     * Reports whether a class with this fully qualified name can be loaded. Only
     * ClassNotFoundException is caught, so other loading errors propagate to the caller.
     */
    private boolean classExists(String className) {
        boolean exists = true;
        try {
            Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            exists = false;
        }
        return exists;
    }

    /**
     * Resolves the DwApp activity, allowing for a ".qa" suffix on the package name.
     */
    private ComponentName getMainActivity() {
        String packageName = getPackageName();
        // The namespace is used only to build class names, while packageName stays unchanged for
        // the ComponentName. Example: "com.talvario.drivewell.qa" drops its three-character ".qa"
        // suffix, giving the namespace "com.talvario.drivewell".
        String namespace = packageName;
        if (packageName.endsWith(".qa")) {
            namespace = packageName.substring(0, packageName.length() - 3);
        }
        // Candidates are probed in this order: namespace.DwApp, then namespace.app.DwApp, then two
        // fixed names. The last branch is returned without checking that its class exists.
        if (classExists(namespace + ".DwApp")) {
            return new ComponentName(packageName, namespace + ".DwApp");
        }
        else if (classExists(namespace + ".app.DwApp")) {
            return new ComponentName(packageName, namespace + ".app.DwApp");
        }
        else if (classExists("com.talvario.drivewell.DwApp")) {
            return new ComponentName(this, "com.talvario.drivewell.DwApp");
        }
        else {
            return new ComponentName(this, "com.talvario.drivewell.app.DwApp");
        }
    }

    private void launchMainActivity() {
        Intent intent = new Intent();
        intent.setComponent(getMainActivity());
        startActivity(intent);
        // finish() removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configuration work runs off the main thread, and the task holds this activity as its
        // context until it completes.
        new CheckClientConfigTask(this).execute();
    }

    private class CheckClientConfigTask extends AsyncTask<Void, Void, Boolean> {

        public final Context context;

        public CheckClientConfigTask(Context context) {
            this.context = context;
        }

        /**
         * Chooses how to obtain the active configuration from two inputs: whether the user is
         * authenticated, and the type of the currently active configuration. Returns true only
         * when a configuration was fetched and set, restored from cache, or a fetch was scheduled.
         * Fetch exceptions are logged and leave the result false.
         */
        private Boolean setupClientConfiguration() {
            CLog.d(TAG, "Splash background task");
            DwApplication app = (DwApplication) getApplication();
            ClientConfiguration currentConfig = DwApplication.mClientConfigManager.getActiveConfiguration();
            boolean success = false;
            // Authenticated: user and remote company configs are replaced synchronously by a
            // freshly fetched user config. An embedded company config stays active and only a
            // fetch is scheduled.
            if (app.getModel().isAuthenticated()) {
                switch (currentConfig.getConfigType()) {
                    case USER_CONFIG:
                    case REMOTE_COMPANY_CONFIG:
                        try {
                            ClientConfiguration userConfig = DwApplication.mClientConfigManager.getProvider(ConfigType.USER_CONFIG).fetchConfiguration();
                            DwApplication.mClientConfigManager.setActiveConfiguration(userConfig);
                                success = true;
                        } catch (Exception e) {
                            CLog.e(TAG, "Failed to obtain user ui configuration", e);
                        }
                        break;
                    case EMBEDDED_COMPANY_CONFIG:
                        DwApplication.mClientConfigManager.scheduleFetch();
                            success = true;
                        break;
                    // Any other config type leaves success false, so the splash shows the error
                    // toast and closes.
                    default:
                        break;
                }
            } else {
                // Not authenticated: for each listed type the cached remote company config is
                // preferred, with a fetch scheduled. Only when no cache is restored is the company
                // config fetched synchronously.
                switch (currentConfig.getConfigType()) {
                    case USER_CONFIG:
                    case REMOTE_COMPANY_CONFIG:
                    case EMBEDDED_COMPANY_CONFIG:
                        // try first to restore the cached company config
                        if (DwApplication.mClientConfigManager.tryRestoreCachedConfigToActive(ConfigType.REMOTE_COMPANY_CONFIG)) {
                            DwApplication.mClientConfigManager.scheduleFetch();
                                success = true;
                            }
                        else {
                            try {
                                ClientConfiguration defaultConfig = DwApplication.mClientConfigManager.getProvider(ConfigType.REMOTE_COMPANY_CONFIG).fetchConfiguration();
                                DwApplication.mClientConfigManager.setActiveConfiguration(defaultConfig);
                                success = true;
                            } catch (Exception e) {
                                CLog.e(TAG, "Failed to obtain user agnostic ui configuration", e);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            return success;
        }

        private Boolean setupMarketingMaterials() {
            // The manager's setup runs on this background thread, and the result is whether the
            // manager reports itself ready afterwards.
            MarketingMaterialsManager.get(context).setupOnBackgroundThread();
            return MarketingMaterialsManager.get(context).isReady();
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            // && short-circuits, so if configuration setup fails, marketing setup is never
            // attempted.
            return setupClientConfiguration()
                && setupMarketingMaterials();
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Runs on the main thread, which is why the activity launch and the toast happen here
            // rather than in doInBackground.
            if (result) {
                launchMainActivity();
            } else {
                Toast.makeText(SplashActivity.this, getString(R.string.config_error_notification), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

}
