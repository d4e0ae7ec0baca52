/*
 * Push handling built on the SDK service: getTargetView turns a message's view name into a
 * deep-link tag using two resource arrays paired by index, and onMessageReceived starts an
 * immediate server content refresh for TARGET_VIEW_ targets before the base class handles the
 * message.
 */
package com.talvario.drivewell.app;

import android.content.Context;

import com.talvario.drivewell.R;
import com.talvario.sdk.NotificationHelper;
import com.talvario.sdk.PushMessageIntentService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Push message service that maps incoming target views to deep-link tags
 */
public class DwPushMessageIntentService extends PushMessageIntentService {
    @Override
    public String getTargetView(String viewName) {
        Context context = getApplication();
        String[] deepLinkPossibleVals = context.getResources().getStringArray(R.array.deepLinkPossibleVals);
        String[] deepLinkTags = context.getResources().getStringArray(R.array.deepLinkTags);
        Map<String, String> deepLinkMap = new LinkedHashMap<String, String>();  // LinkedHashMap maintains order

        // Arrays are paired by index and extra entries in the longer one are ignored; keys are
        // lowercased so lookups match regardless of case.
        for (int i=0; i < Math.min(deepLinkPossibleVals.length, deepLinkTags.length); i++) {
            deepLinkMap.put(deepLinkPossibleVals[i].toLowerCase(), deepLinkTags[i]);
        }

        // A null name returns null, although the map is already built by this point.
        if (viewName == null) {
            return null;
        }

        boolean isImageValid = viewName != null && viewName.startsWith("TARGET_VIEW_");
        // Names starting with TARGET_VIEW_ are returned unchanged and skip the lookup.
        if (isImageValid) {
            return viewName;
        }

        if (deepLinkMap.containsKey(viewName.toLowerCase())) {
            return deepLinkMap.get(viewName.toLowerCase());
        }

        // Names with no matching entry produce null.
        return null;
    }

    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        return new DwNotificationHelper(context);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The refresh is requested before super runs, and super is always called, so normal push
        // handling happens with or without data.
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            String targetView = data.get("target_view");
            if (targetView != null && targetView.startsWith("TARGET_VIEW_")) {
                // force server content refresh
                ServerContentRefreshService.getInstance().refreshNow(this);
            }
        }
        super.onMessageReceived(remoteMessage);
    }
}
