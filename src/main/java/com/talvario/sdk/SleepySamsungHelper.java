/*
 * Builds intents for the app's system details page and for a battery settings screen. It tries a
 * vendor battery activity first and falls back to platform screens. One instance holding the
 * application context is shared through get.
 */
package com.talvario.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

public class SleepySamsungHelper {

    public static SleepySamsungHelper INSTANCE;
    public final Context context;

    public SleepySamsungHelper(Context context) {
        // Keeping the application context means the static instance never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * True when at least one activity accepts the intent as a default match.
     */
    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    /**
     * The first caller's context creates the instance; contexts passed later are ignored.
     */
    public static synchronized SleepySamsungHelper get(Context context){
        if (INSTANCE == null){
            INSTANCE = new SleepySamsungHelper(context);
        }
        return INSTANCE;
    }

    public Intent getAppSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        return intent;
    }

    public Intent getBatterySettingsIntent() {
        Intent intent = new Intent();

        ComponentName nameFor8 = new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
        intent.setComponent(nameFor8);
        intent.setAction("com.samsung.android.sm.ACTION_BATTERY");
        // The vendor component is used only if it resolves. Otherwise API 21 and up gets the
        // platform battery saver screen, and older releases get the app details page.
        if (canResolveIntent(intent)) {
            return intent;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
        }
        return getAppSettingsIntent();
    }

    public void displayBatterySettings(Activity activity) {
        Intent intent = getBatterySettingsIntent();
        try {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.startActivity(getAppSettingsIntent());
            }
        }
    }
}
