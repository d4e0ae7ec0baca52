/*
 * Posts an impact alert, built from either a phone alert or a tag alert, to the impact alert path
 * in a single request attempt. The response body is parsed into an org.json object, but
 * handleResult ignores it and reports success, and network errors are ignored. Before sending,
 * postProcessJson can splice the alert's tick list into the serialized request JSON when the ticks
 * reporting mode is on.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.ImpactAlert;
import com.talvario.sdk.internal.types.ImpactAlertPhone;
import com.talvario.sdk.internal.types.ImpactAlertTag;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServerImpactAlertTask extends AppServerTask<ImpactAlert, JSONObject> {
    @Override
    public String getTag() {
        return "AppServerImpactAlertTask";
    }

    @Override
    public int getRequestAttempts() {
        return 1;
    }

    @Override
    public JSONObject getResponse() {
        return response;
    }

    @Override
    public void handleNetworkError(NetworkException ex) {
        // no-op
    }

    @Override
    public NetworkResultStatus handleResult(JSONObject jsonObject) {
        // response isn't used here
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/impact_alert";
    }

    /**
     * Constructor for a phone impact alert.
     */
    public AppServerImpactAlertTask(Context context, ImpactAlertPhone impactAlert) {
        super(context,
                impactAlert,
                new TypeToken<ImpactAlertPhone>() {
                }.getType(),
                JSONObject.class,
                "AppServerImpactAlertTask");
    }

    /**
     * Constructor for a tag impact alert.
     */
    public AppServerImpactAlertTask(Context context, ImpactAlertTag impactAlert) {
        super(context,
                impactAlert,
                new TypeToken<ImpactAlertTag>() {
                }.getType(),
                new TypeToken<JSONObject>() {
                }.getType(),
                "AppServerImpactAlertTask");
    }

    @Override
    public JSONObject deserializeResponse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e){
            // Rethrowing as Gson's JsonParseException means a malformed body surfaces with the
            // same exception type that Gson parsing uses, keeping the JSONException message.
            throw new JsonParseException(e.getMessage());
        }
    }

    @Override
    public String postProcessJson(String json, ImpactAlert alert) {
        // Both conditions must hold: a null ticks field leaves the JSON untouched, and so does the
        // ticks reporting switch being off.
        if (alert.ticks != null && InternalConfiguration.get().getImpactAlertReportTicksMode()) {
            // the tick list is appended as-is before the closing brace
            int dotPos = json.lastIndexOf('}');
            StringBuilder sb = new StringBuilder();
            sb.append(json.substring(0, dotPos));
            sb.append(", \"ticks\": ");
            // Example: with json {"id":5} and ticks whose string form is [3, 4], the result is
            // {"id":5, "ticks": [3, 4] }. The ticks text goes in unescaped, so its string form
            // must itself be valid JSON.
            return sb.append(alert.ticks).append(" }").toString();
        }
        return json;
    }
}
