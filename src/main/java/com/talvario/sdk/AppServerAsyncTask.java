/*
 * Runs one JSON request to the app server on an AsyncTask and delivers the result to listeners on
 * the main thread. The constructor picks a Gson, assigns a process-wide task id and validates its
 * arguments. doInBackground serializes any post data, builds the URL from the configured endpoint,
 * the path and the query parameters, then calls executeRequest up to twice. executeRequest sends
 * the request through one shared OkHttp client and reads 200 and 4xx bodies into the result.
 * onPostExecute normalizes the status and handles a not-authorized reply, then notifies the event
 * bus, the callback, the subclass hook and the task scheduler.
 */
package com.talvario.sdk;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.helpers.Helpers;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.SetVehicleTagRequest;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorCodeDeserializer;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.FacebookIdRequest;
import com.talvario.sdk.types.NetworkRequestEvent;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.ProfilePhotoRequest;
import com.talvario.sdk.types.ProfileSerializer;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.google.gson.reflect.TypeToken;
import com.google.gson.GsonBuilder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Cache;
import okhttp3.CacheControl;


import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * S is the post data type and T the response type; T must extend AppServerResponse so the task can
 * set isSuccess, httpCode, errorResult and rawBody on whatever Gson produces.
 */
public abstract class AppServerAsyncTask<S, T extends AppServerResponse> extends AsyncTask<Void, Integer, T> {

    /**
     * Checked before and after doInBackgroundStartCallback and again before onPostExecuteCallback;
     * clearing it makes doInBackground return the empty result without any network I/O, while the
     * bus and callback still receive that result.
     */
    public boolean active = true;
    public final QueuedNetworkCallback<T> callback;
    public final Configuration configuration;
    public final Gson gson;
    public final Model model;
    /**
     * Required whenever postData is non-null, and also compared against the four type tokens below
     * to choose between the alternate Gson and the model's Gson.
     */
    public final Type postDataType;
    /**
     * Gson target both for the empty placeholder result and for a successful body;
     * validateArguments rejects null.
     */
    public final Type responseType;
    public final String path;
    public final HttpMethod httpMethod;
    /**
     * Serialized only for POST tasks; when it is null no body is attached, so OkHttp's default GET
     * verb is used even if httpMethod is POST.
     */
    public S postData;
    /**
     * Created lazily by addParameter and turned into the query string inside doInBackground, so
     * parameters must be added before the task executes.
     */
    public Map<String, String> requestParameters;
    /**
     * Substituted in onPostExecute for an httpCode of 0, which means no HTTP status was recorded;
     * the scheduler treats it as a failed request.
     */
    public static final int NETWORK_ERROR = -1;
    /**
     * Distinct for each task constructed in this process; it tags log lines and paces the cache
     * statistics log in getHttpClient.
     */
    public final int taskId;
    public final String tag;

    /**
     * Gson target for a 4xx body, whose parsed value becomes result.errorResult.
     */
    public final Type errorResponseType = new TypeToken<AppServerResponseException>() {
    }.getType();

    public enum HttpMethod {
        GET,
        POST
    }

    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * These four tokens are compared with postDataType in the constructor, and a match selects the
     * alternate Gson.
     */
    public final Type setVehicleTagRequestType = new TypeToken<SetVehicleTagRequest>() {
    }.getType();
    public final Type profileType = new TypeToken<Profile>() {
    }.getType();
    public final Type profilePhotoRequestType = new TypeToken<ProfilePhotoRequest>() {
    }.getType();
    public final Type facebookIdRequestType = new TypeToken<FacebookIdRequest>() {
    }.getType();
    /**
     * Shared by every task and built on first use in getHttpClient; it is only assigned while
     * null.
     */
    public static OkHttpClient httpClient;
    /**
     * Next id to hand out, starting at 0; allocateTaskId reads and increments it under the class
     * lock.
     */
    public static Integer taskIdCounter = 0;

    public AppServerAsyncTask(HttpMethod httpMethod, String path, S postData,
                              Type postDataType, Type responseType, QueuedNetworkCallback<T> callback, String tag, Model model) {
        this.httpMethod = httpMethod;
        this.postData = postData;
        this.model = model;
        this.path = path;
        // model must be non-null; its configuration supplies the endpoint and every header value
        // used later.
        this.configuration = this.model.getConfiguration();
        this.postDataType = postDataType;
        this.responseType = responseType;
        this.tag = tag;
        // The id is taken before Gson selection so that the alternate/standard log line can carry
        // it.
        this.taskId = allocateTaskId();
        this.callback = callback;

        // For these four request types the alternate Gson both serializes the request and parses
        // the response; all other tasks use the model's Gson.
        if (profileType.equals(postDataType) || (profilePhotoRequestType.equals(postDataType)) ||
                facebookIdRequestType.equals(postDataType) || setVehicleTagRequestType.equals(postDataType)) { // use alternate gson
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
            gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
            gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
            gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
            gsonBuilder.registerTypeAdapter(Profile.class, new ProfileSerializer());
            gsonBuilder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
            // serializeNulls writes null fields as explicit JSON nulls instead of omitting them,
            // and the naming policy maps a field such as tagMacAddress to tag_mac_address in both
            // directions.
            gsonBuilder.serializeNulls();
            gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            this.gson = gsonBuilder.create();

            CLog.v(tag, taskId + " alternate gson");
        } else {
            // use standard gson

            CLog.v(tag, taskId + " standard gson");
            this.gson = this.model.getGson();
        }

        // Runs last, after gson and taskId are set; a failed check throws IllegalStateException
        // out of the constructor, so no task object is produced.
        validateArguments();
    }

    /**
     * Builds the client once and keeps it for all later tasks. Creation is guarded by the model's
     * monitor, so tasks holding different model instances are not serialized against each other.
     * If the cached setup throws, a pinned client without cache is stored instead and reused from then on.
     */
    private OkHttpClient getHttpClient() {
        synchronized (model) {
            if (httpClient == null) {
                CLog.v("AppServerAsyncTask", tag + " " + taskId + " creating http client");
                try {
                    // Mode 0 is Context.MODE_PRIVATE, so the cache directory belongs to this app
                    // alone.
                    File basePath = model.getContext().getDir("okhttp_cache", 0);
                    // 10 * 1024 * 1024 = 10,485,760 bytes is the disk cap for cached responses.
                    Cache cache = new Cache(basePath, 10 * 1024 * 1024);
                    // initialize() opens the cache now, so a disk problem lands in the catch below
                    // instead of surfacing on the first request.
                    cache.initialize();

                    OkHttpClient defaultHttpClient = new OkHttpClient();
                    OkHttpClient.Builder newBuilder = defaultHttpClient.newBuilder();
                    TrustKitManager.get().addSslSocketFactory(newBuilder);
                    newBuilder.cache(cache);
                    httpClient = newBuilder.build();
                } catch (Exception e) {
                    OkHttpClient.Builder fallbackBuilder = new OkHttpClient().newBuilder();
                    TrustKitManager.get().addSslSocketFactory(fallbackBuilder);
                    httpClient = fallbackBuilder.build();
                    CLog.e("AppServerAsyncTask", "getHttpClient", e);
                }
            } else if (taskId % 20 == 0 && taskId > 0) {
                Cache cache = httpClient.cache();
                if (cache != null) {
                    CLog.i("AppServerAsyncTask", "cache taskCount=" + taskId + " hitCount=" + cache.hitCount() +
                            " requestCount=" + cache.requestCount() + " networkCount=" + cache.networkCount());
                }
            }
            return httpClient;
        }
    }

    private String buildQueryString() {
        // Null or empty parameters yield an empty string, so the URL is the endpoint plus the path
        // alone.
        if (requestParameters == null || requestParameters.size() == 0) {
            return "";
        }
        StringBuilder sb = Helpers.newBuilder("?");
        for (Map.Entry<String, String> entry : requestParameters.entrySet()) {
            // The builder already holds the leading '?', so a length of 1 means no pair has been
            // written yet; a mapped to 1 and b to 2 gives ?a=1&b=2, in HashMap iteration order,
            // with keys and values appended as given.
            if (sb.length() > 1) {
                sb.append("&");
            }
            sb.append(entry.getKey() + "=" + entry.getValue());
        }
        return sb.toString();
    }

    private int allocateTaskId() {
        // the counter is a boxed Integer that is replaced on every increment, so lock on the class
        synchronized (AppServerAsyncTask.class) {
            // The value is returned before the increment, so the first task gets id 0.
            final int ret = taskIdCounter;
            taskIdCounter++;
            return ret;
        }
    }

    private void validateArguments() {
        CLog.v("AppServerAsyncTask", taskId + " init " + tag);

        if (tag == null) {
            throw new IllegalStateException("Caller tag cannot be null");
        }
        // postData may be null, but a non-null body needs a type for Gson to serialize against.
        if (postData != null && postDataType == null) {
            throw new IllegalStateException("Missing post data type");
        }
        if (responseType == null) {
            throw new IllegalStateException("ResponseType can not be null");
        }
    }

    /**
     * add a query parameter
     * this will be appended to the URL
     * @param key query field name
     * @param value query field value
     */
    public void addParameter(String key, String value) {
        if (requestParameters == null) {
            requestParameters = new HashMap<>();
        }
        // A repeated key replaces the earlier value.
        requestParameters.put(key, value);
    }

    public void setSequenceNumber(String seqNumberKey, long sequenceNumber) {
        SharedPreferences.Editor editor = Sp.get().edit();
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.putLong(seqNumberKey, sequenceNumber);
        editor.apply();
    }

    @Override
    public T doInBackground(Void... params) {
        CLog.v("AppServerAsyncTask", taskId + " doInBackground start isActive=" + active);
        // Parsing {} gives a response object with its default field values, so every early return
        // below still hands onPostExecute a non-null result that carries no HTTP status.
        T result = gson.fromJson("{}", responseType);
        if (!active) {
            result.isSuccess = false;
            return result;
        }
        doInBackgroundStartCallback();
        // Checked again because doInBackgroundStartCallback may have cleared active.
        if (!active) {
            result.isSuccess = false;
            return result;
        }

        String requestJson = null;
        if (httpMethod == HttpMethod.POST) {
            if (postData != null) {
                try {
                    // If serialization fails, the empty result is returned and no request is sent.
                    requestJson = gson.toJson(postData, postDataType);
                } catch (JsonSyntaxException e) {
                    CLog.e("AppServerAsyncTask", taskId + "Could not send valid request to server", null);
                    return result;
                } catch (NullPointerException e) {
                    CLog.e("AppServerAsyncTask", taskId + " Received a null exception", null);
                    return result;
                }
            }
            else {
                CLog.v("AppServerAsyncTask", "post data is null");
            }
        }

        URL urlToCall = null;

        try {
            final String httpPath = configuration.getEndpoint() + path + buildQueryString();
            // Collapses a doubled slash after "com", as happens when an endpoint ending in "com/"
            // is joined to a path starting with "/"; doubled slashes elsewhere stay.
            urlToCall = new URL(httpPath.replace("com//", "com/"));
        } catch (MalformedURLException e) {
            CLog.e("AppServerAsyncTask", taskId + " Somehow put together a malformed url: " + urlToCall, e);
            return result;
        }

        CLog.d("AppServerAsyncTask", taskId + " path=" + urlToCall);

        // Makes at most two attempts. An IOException on the first attempt (counter 2) waits 3000
        // ms and retries, and one on the second (counter 1) breaks out. Any call that returns
        // reaches the break below, and a call that throws does not reassign result.
        for (int hardcodedRetry = 2; hardcodedRetry > 0; --hardcodedRetry) {
            try {
                result = executeRequest(urlToCall, requestJson, result);
            } catch (IOException e) {
                if (e instanceof UnknownHostException) {
                    CLog.d("AppServerAsyncTask", taskId + " IOException " + e.toString() + " tag=" + tag);
                } else {
                    CLog.w("AppServerAsyncTask", taskId + " IOException " + e.toString() + " tag=" + tag);
                }

                // break out of loop if no more retries
                if (0 == (hardcodedRetry - 1)) {
                    break;
                }
                try {
                    CLog.d("AppServerAsyncTask", taskId + " Waiting 3000 before trying network again");
                    Thread.sleep(3000);
                } catch (InterruptedException intEx) {
                    CLog.w("AppServerAsyncTask", taskId + " Exception sleeping in network wait");
                    // Restores the interrupt flag and stops retrying, because the wait was cut
                    // short.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception intEx) {
                    CLog.w("AppServerAsyncTask", taskId + " Exception sleeping in network wait");
                }
                continue;
            }

            break;
        }

        // Runs after the retry loop whatever its outcome, but not on the early returns above.
        doInBackgroundEndCallback(result);
        CLog.v("AppServerAsyncTask", taskId + " doInBackground end");
        return result;
    }

    /**
     * Sends one request and returns either the passed result with httpCode set or, for a parsed
     * 200 body, a fresh object from Gson; exceptions from the call or the body read propagate to
     * the retry loop after the body is closed.
     */
    private T executeRequest(URL url, String requestJson, T result) throws IOException {
        String responseJson = null;
        Response response = null;

        final OkHttpClient client = getHttpClient();
        final UserManager userManager = UserManager.get(model.getContext());
        // The user manager's secrets provider is cast to SdkSecretsProvider; it supplies the user
        // id for the log and the session-id header.
        final SdkSecretsProvider secretsProvider = (SdkSecretsProvider) userManager.getSecretsProvider();
        // The API key and device id are shortened before logging.
        CLog.v("AppServerAsyncTask",  taskId + " " + url +
                " apiKey=" + StringUtils.getShortenedString(configuration.getApiKey()) +
                " deviceId=" + StringUtils.getShortenedString(configuration.getDeviceID()) +
                " version=" + configuration.getAppVersion() +
                " userId=" + secretsProvider.getUserID() +
                " locale=" + Locale.getDefault().toString()
        );

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        final String apiKeyRequestHeader = configuration.getApiKey();
        builder.addHeader("X-Cmt-Api-Key", apiKeyRequestHeader);
        final String deviceIdRequestHeader = configuration.getDeviceID();
        builder.addHeader("X-Cmt-Deviceid", deviceIdRequestHeader);
        // The version header joins the app version and the SDK version with "/android/".
        final String appVersionRequestHeader = configuration.getAppVersion() + "/android/" + configuration.getSdkVersion();
        builder.addHeader("X-Cmt-Version", appVersionRequestHeader);
        final String localeHeader = Locale.getDefault().toString();
        builder.addHeader("X-Cmt-Locale", localeHeader);
        // The token header and the session-id header are added only when a value exists, so
        // requests without them omit those headers.
        if (model.getAccountManager() != null) {
            String token = model.getAccountManager().getFacebookToken();
            if (token != null) {
                builder.addHeader("X-Cmt-Facebook-Token", token);
            }
        }
        String sessionId = secretsProvider.getSessionId();
        if (sessionId != null) {
            builder.addHeader("X-Cmt-Session-id", sessionId);
        }

        if (postData != null) {
            // Attaching a body switches the builder to POST; without a body the Request.Builder
            // default of GET stays in effect.
            builder.method("POST", RequestBody.create(jsonMediaType, requestJson));
        }
        int httpCode;
        try {
            // Only GET tasks get a request max-age, which lets OkHttp answer from its disk cache
            // with a stored response up to six hours old.
            if (httpMethod == HttpMethod.GET) {
                CLog.v("AppServerAsyncTask", "Adding cache control");
                CacheControl.Builder cacheBuilder = new CacheControl.Builder();
                // 6 * 60 * 60 = 21,600 seconds; toSeconds leaves the value unchanged and it fits
                // in an int, so it is passed as is.
                long maxAgeSeconds = TimeUnit.SECONDS.toSeconds(6 * 60 * 60);
                cacheBuilder.maxAge(maxAgeSeconds > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) maxAgeSeconds, TimeUnit.SECONDS);
                builder.cacheControl(cacheBuilder.build());
            }
            response = client.newCall(builder.build()).execute();
            // The status is stored on the passed result at once, so it survives even if reading
            // the body then throws.
            result.httpCode = httpCode = response.code();
            CLog.v("AppServerAsyncTask",  taskId + " " + url + " response code=" + result.httpCode + " isSuccessful=" + response.isSuccessful());

            // Status routing: a 5xx keeps only httpCode, a 200 or 4xx has its body read, and any
            // other code, such as 201, 204 or 3xx, is only logged.
            if (500 <= httpCode && httpCode < 600) {
                // server returned a 50x so just treat this a a generic error.
                CLog.v("AppServerAsyncTask", "Network error=" + result.httpCode);
            } else if (httpCode == 200 || (400 <= httpCode && httpCode < 500)) {
                // either a 200 or a 40x means the server processed the request, so lets look at the
                // contents and see what happened.
                char[] buffer = new char[4096];
                StringBuilder out = new StringBuilder();
                Reader in = response.body().charStream();
                int rsz;
                // Reads in 4096-char chunks until read returns -1; a zero-length read appends
                // nothing.
                do {
                    rsz = in.read(buffer);
                    if (rsz > 0) {
                        out.append(buffer, 0, rsz);
                    }
                } while (rsz >= 0);
                responseJson = out.toString();

                // A body of one character or fewer, such as an empty 200, counts as success
                // without parsing; "{}" has length 2 and is parsed.
                long responseContentLength = responseJson.length();
                if (response.isSuccessful()) {
                    // The bus event is posted for every successful response, before its body is
                    // parsed.
                    BusProvider.bus.post(new NetworkRequestEvent(response, url.getPath()));
                    if (responseContentLength > 1 && responseType != null) {
                        try {
                            // Parsing replaces result with a new object, which is why httpCode is
                            // assigned again below; on a parse error the earlier result is kept
                            // with isSuccess unchanged.
                            result = gson.fromJson(responseJson, responseType);
                            result.isSuccess = true;
                            result.rawBody = responseJson;
                            CLog.v("AppServerAsyncTask", taskId + " " + tag + " OK json=" + responseJson);
                        } catch (JsonSyntaxException jse) {
                            CLog.e("AppServerAsyncTask", taskId + " Json parse failure tag=" + tag + " body=" + responseJson, null);
                        }
                    } else {
                        result.isSuccess = true;
                        CLog.v("AppServerAsyncTask", taskId + " " + tag + " OK");
                    }
                } else if (responseContentLength > 1) {
                    try {
                        // For 4xx replies the parsed error is attached to the result, and
                        // onPostExecute reads its errorCode to detect a lost authorization.
                        result.errorResult = gson.fromJson(responseJson, errorResponseType);
                        CLog.v("AppServerAsyncTask", taskId + " set error result=" + result.errorResult);
                    } catch (JsonSyntaxException jsonSyntaxException) {
                        CLog.v("AppServerAsyncTask", taskId + " failed to parse error " + response.body().charStream());
                        result.errorResult = null;
                    }
                }
                result.httpCode = httpCode;
            } else {
                //received something else from server.
                CLog.e("AppServerAsyncTask", "Unexpected error code " + httpCode, null);
            }
        } finally {
            // Closing the body in finally releases the connection on every path, including the
            // exceptions that go back to the retry loop.
            if (response != null) {
                if (response.body() != null) {
                    response.body().close();
                }
            }
        }
        // httpCode always holds a value here, because a failed call throws before reaching this
        // line.
        if (ServiceConfiguration.LOG_RAW_HTTP) {
            CLog.i("AppServerAsyncTask", httpCode + " " +
                    httpMethod + " " + url.toString() + " " +
                    requestJson + " " + responseJson);
        }
        return result;
    }

    public void onPreExecuteCallback() {
    }

    /**
     * Use this method to do any background work at the start of doInBackground()
     */
    public void doInBackgroundStartCallback() {
    }

    /**
     * Use this method to do any background work at the end of doInBackground()
     */
    public void doInBackgroundEndCallback(T result) {
    }

    @Override
    public void onPostExecute(T result) {
        CLog.v("AppServerAsyncTask", taskId + " onPostExecute " + tag + " " + result);
        // Zero means no status was recorded, for example when both attempts threw or the task
        // returned early before sending.
        if (result.httpCode == 0) {
            result.httpCode = NETWORK_ERROR;
        }
        // Local deauthorization needs all three conditions: HTTP 400, a user who is currently
        // authenticated, and an error body whose code is NOT_AUTHORIZED; the callback hears
        // deauthorized before the regular post.
        if (result.httpCode == 400 && UserManager.get(model.getContext()).isAuthenticated() && isNotAuthorized(result)) {
            CLog.i("AppServerAsyncTask", "User deauthorized");
            UserManager.get(model.getContext()).deauthorizeLocal();
            if (callback != null) {
                callback.deauthorized(result);
            }
        }
        // The bus and the callback receive the result even for an inactive task; only
        // onPostExecuteCallback is gated by active.
        BusProvider.bus.post(result);
        if (callback != null) {
            callback.post(result);
        }

        if (active) {
            onPostExecuteCallback(result);
        }
        // Only NETWORK_ERROR counts as a failure for the scheduler; HTTP error statuses do not.
        boolean wifiRequestFailed = result.httpCode == NETWORK_ERROR;
        if (model instanceof AppModel) {
            ((AppModel) model).getTaskScheduler().taskEnded(tag, wifiRequestFailed);
        }
        CLog.v("AppServerAsyncTask", taskId + " onPostExecute end");
    }

    /**
     * Returns false when no error body was parsed, so a 400 without one never deauthorizes.
     */
    private boolean isNotAuthorized(T result) {
        final AppServerResponseException errorResult = result.errorResult;
        if (errorResult == null) {
            return false;
        }
        return errorResult.errorCode == AppServerErrorCode.NOT_AUTHORIZED;
    }

    /**
     * Use this method to do any UI work in onPostExecute() after doInBackground() has finished
     */
    public void onPostExecuteCallback(T result) {
    }
}
