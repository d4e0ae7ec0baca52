/*
 * Shows a long toast on the main thread and can vibrate for 3 seconds; both are gated by the app
 * configuration's canShowToasts flag.
 */
package com.talvario.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Toast;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;

public class DebugUtils {
    public static void toast(final Context ctx, final String tag, final String msg, final boolean vibrate) {
        // Posts to the main looper so the toast can be shown from any calling thread; the work
        // runs later, after toast has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CLog.i(tag, "toast " + msg);
                if (AppConfiguration.getConfiguration(ctx).canShowToasts()) {
                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                    // Vibrates only when the caller asked for it and the VIBRATE permission is
                    // granted.
                    if (vibrate && androidx.core.content.ContextCompat.checkSelfPermission(ctx, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(3000);
                    }
                }
            }
        });
    }
}
