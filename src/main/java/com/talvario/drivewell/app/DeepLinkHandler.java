/*
 * Builds a case-insensitive lookup from deep-link values to fragment tags out of two parallel
 * string-array resources. Keys are lowercased both when stored and when looked up.
 */
package com.talvario.drivewell.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talvario.drivewell.R;

import java.util.LinkedHashMap;

/**
 * Maps deep link values to fragment tags.
 */

public class DeepLinkHandler {
    public static final String TAG = "DeepLinkHandler";
    public LinkedHashMap<String, String> mDeepLinkMap;
    public Context mContext;

    public DeepLinkHandler(Context context) {

        String[] tabs = context.getResources().getStringArray(R.array.deepLinkPossibleVals);
        String[] fragmentTags = context.getResources().getStringArray(R.array.deepLinkTags);

        mDeepLinkMap = new LinkedHashMap<>();
        // Pairs entries by index and drops the extra entries of the longer array; if two values
        // lowercase to the same key, the later one wins.
        for (int i = 0; i < Math.min(tabs.length, fragmentTags.length); i++) {
            mDeepLinkMap.put(tabs[i].toLowerCase(), fragmentTags[i]);
        }

        mContext = context;
    }

    public boolean containsKey(@NonNull String tab) {
        return mDeepLinkMap.containsKey(tab.toLowerCase());
    }

    @Nullable
    public String getTag(@NonNull String tab) {
        return mDeepLinkMap.get(tab.toLowerCase());
    }

    public boolean isTargetView(@Nullable String deepLink) {
        // This prefix test is case-sensitive, unlike the map lookups.
        return deepLink != null && deepLink.startsWith("TARGET_VIEW_");
    }
}
