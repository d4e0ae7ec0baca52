/*
 * Requests the server configuration, sending the stored config version and the device's model and
 * OS release as query parameters; the returned string map is accepted without being stored by this
 * task.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.helpers.Helpers;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.util.Sp;

import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class AppServerGetConfigTask extends AppServerTask<Void, HashMap<String, String>> {

    private static final String TAG = "AppServerGetConfigTask";

    public AppServerGetConfigTask(Context context) {
        super(context, null, null, new TypeToken<HashMap<String, String>>() { }.getType(), TAG);
    }

    @Override
    public String getParameterString() {
        // Builds the whole query suffix itself; with no stored version it gives
        // ?config_version=1&hardware_model=<encoded model>&os_version=<encoded release>.
        StringBuilder postfix = Helpers.newBuilder("?config_version=");
        SharedPreferences sharedPreferences = Sp.get();
        // Defaults to "1" when nothing has been saved under config_version.
        String configVersion = sharedPreferences.getString("config_version", "1");
        postfix.append(configVersion);
        try {
            // The model and release strings are URL-encoded as UTF-8 so that spaces and symbols
            // survive in the query.
            postfix.append("&hardware_model=" + URLEncoder.encode(Build.MODEL, "utf-8")
                    + "&os_version=" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            CLog.e(TAG, e.getMessage(), null);
            // If encoding fails, only the config_version part is sent.
            return postfix.toString();
        }
        return postfix.toString();
    }

    @Override
    public void handleNetworkError(NetworkException e) {

    }

    @Override
    public NetworkResultStatus handleResult(HashMap<String, String> responseObject) {
        // Reports success without reading the returned map.
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_config";
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
