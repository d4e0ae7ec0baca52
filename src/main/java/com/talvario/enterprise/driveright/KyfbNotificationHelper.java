/*
 * Notification helper for this build that names DwApp as the main activity class and inherits
 * everything else from DwNotificationHelper.
 */
package com.talvario.enterprise.driveright;

import android.app.Activity;
import android.content.Context;

import com.talvario.drivewell.app.DwNotificationHelper;

public class KyfbNotificationHelper extends DwNotificationHelper {

    public KyfbNotificationHelper(Context context) {
        super(context);
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return DwApp.class;
    }

}
