/*
 * Sends each received intent to a service in the app's own package, named by the subclass, and
 * starts it through the wakeful path, which holds a wake lock for the service.
 */
package com.talvario.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public abstract class PushMessageBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly direct the intent to the service named by getServiceName().
        ComponentName comp = new ComponentName(context.getPackageName(), getServiceName());
        // setComponent changes and returns the received intent itself.
        Intent serviceIntent = intent.setComponent(comp);
        startWakefulService(context, serviceIntent);
        setResultCode(Activity.RESULT_OK);
    }

    public abstract String getServiceName();
}
