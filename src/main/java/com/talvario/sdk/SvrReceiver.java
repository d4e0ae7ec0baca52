/*
 * Initialises the SDK for this broadcast, then hands the intent to the SVR tag handler's endSvr.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SvrReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Sdk.init(context, "SvrReceiver", intent);
        SvrTagHandler.getInstance(context).endSvr(intent);
    }

}
