/*
 * Sends one request to the app server and turns the reply into a typed result; subclasses supply
 * the path, the result handling and the error handling. makeRequest checks the network and the
 * circuit breaker, serializes the request (POST when a request object exists, GET otherwise) and
 * builds the URL. It then calls performRequest up to getRequestAttempts times, pausing 5 seconds
 * between tries. performRequest adds identity headers, gzips large bodies and reads the whole
 * reply. It sends a 2xx reply to handleResult and every other reply to handleNetworkError.
 * httpCode, responseBody and response are written during the request and read afterwards, and all
 * tasks share one OkHttpClient.
 */
package com.talvario.sdk;

import android.content.Context;

import app.helpers.Helpers;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.HttpUtils;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Base request/response task for calls to the app server.
 */
public abstract class AppServerTask<S, T> {

    /**
     * Shared by every task and created lazily under the class lock in getHttpClient; if it is
     * assigned before the first request, every task uses that client instead.
     */
    public static OkHttpClient httpClient;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public final String tag;
    public final CoreEnv env;

    public final Type requestType;
    public final Type responseType;

    public S request;

    /**
     * Stays 0 until a reply arrives, or is forced to 500 when the circuit is open; isSuccess
     * treats both as failure.
     */
    public int httpCode = 0;
    /**
     * Set only after a successful reply has been parsed into a model, so it is null for empty,
     * failed or error replies.
     */
    public String responseBody;
    public T response;
    /**
     * Null until addParameter is first called; being a HashMap, the order of pairs in
     * getParameterString is not fixed.
     */
    public Map<String, String> parameters;

    public AppServerTask(android.content.Context context, S request, Type requestType, Type responseType, String taskName) {
        this(new DefaultCoreEnv(context), request, requestType, responseType, taskName);
    }

    public AppServerTask(CoreEnv env, S request, Type requestType, Type responseType, String taskName) {
        this.tag = taskName;
        this.env = env;
        this.request = request;

        // Tasks named in KNOWN_TASK_NAMES log a missing session id as an error, all others only at
        // info level; construction continues in both cases.
        if (Arrays.asList(KNOWN_TASK_NAMES).contains(tag)) {
            if (env.getSecretsProvider().getSessionId() == null) {
                CLog.e(tag, "AppServerTask initialized with a null session id", null);
            }
        } else {
            if (env.getSecretsProvider().getSessionId() == null) {
                CLog.i(tag, "AppServerTask initialized with a null session id");
            }
        }

        this.requestType = requestType;
        this.responseType = responseType;
    }

    public abstract String getPath();

    public abstract NetworkResultStatus handleResult(T result);

    public abstract String getTag();

    public abstract void handleNetworkError(NetworkException error);

    /**
     * A second call with the same key replaces the earlier value; key and value go into the query
     * string exactly as given.
     */
    public void addParameter(String key, String value) {
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        parameters.put(key, value);
    }

    public String getResponseBody() {
        return responseBody;
    }

    public int getCode() {
        return httpCode;
    }

    /**
     * With parameters {a=1, b=2} this yields "?a=1&b=2" (or the pairs reversed); with none it
     * yields "", so the URL gets no "?" at all.
     */
    public String getParameterString() {
        if (parameters == null || parameters.size() == 0) {
            return "";
        }

        StringBuilder params = Helpers.newBuilder("?");

        for (Map.Entry<String, String> pair : parameters.entrySet()) {
            // A length above 1 means at least one pair already follows the "?", so a separator is
            // needed.
            if (params.length() > 1) {
                params.append("&");
            }
            params.append(pair.getKey() + "=" + pair.getValue());
        }

        return params.toString();
    }

    public S getRequest() {
        return request;
    }

    public T getResponse() {
        return response;
    }

    /**
     * Any 2xx or 3xx code counts as success.
     */
    public boolean isSuccess() {
        return httpCode >= 200 && httpCode < 400;
    }

    /**
     * Subclass hook that may rewrite the serialized body; it is called only when a request object
     * exists.
     */
    public String postProcessJson(String json, S jsonObject) {
        return json;
    }

    /**
     * Three tries while the circuit breaker is closed, one otherwise.
     */
    public int getRequestAttempts() {
        return env.getCircuitBreaker().isCircuitClosed() ? 3 : 1;
    }

    /**
     * Throws JsonParseException on bad input, which performRequest turns into LOCAL_FAILURE.
     */
    public T deserializeResponse(String responseBody) {
        return GsonHelper.getGson().fromJson(responseBody, responseType);
    }

    public NetworkResultStatus makeRequest() {

        // No network returns at once without touching httpCode.
        if (!env.getConnectionManager().isAnyNetworkAvailable()) {
            return NetworkResultStatus.NO_NETWORK;
        }

        if (!env.getCircuitBreaker().isCircuitClosed()) {
            // circuit is open, so don't even try
            httpCode = 500;
            return NetworkResultStatus.NETWORK_FAILURE;
        }

        String jsonBody = null;
        String method = "GET";
        if (request != null) {
            method = "POST";
            // A String request is sent verbatim rather than being encoded as a quoted JSON string.
            if (requestType.equals(String.class)) {
                jsonBody = (String)request;
            } else {
                try {
                    jsonBody = GsonHelper.getGson().toJson(request, requestType);
                } catch (JsonSyntaxException je) {
                    CLog.e(tag, "Could not send valid request to server ", je);
                    return NetworkResultStatus.LOCAL_FAILURE;
                }
            }

            // Runs after serialization so the hook sees the final JSON text.
            jsonBody = postProcessJson(jsonBody, request);
        }

        String endpoint = env.getConfiguration().getEndpoint();
        URL url;
        // Joining the endpoint and path can double a slash: an endpoint ending in "com/" plus a
        // path starting "/mobile/v3" gives "com//mobile/v3", and the two replaces reduce it to
        // "com/mobile/v3".
        String fullPath = (endpoint + getPath() + getParameterString()).replace("com//", "com/").replace("//mobile/v3", "/mobile/v3");
        try {
            url = new URL(fullPath);
        } catch (MalformedURLException e) {
            CLog.e(tag,"makeRequest somehow put together a malformed upload url: " + fullPath, e);
            return NetworkResultStatus.LOCAL_FAILURE;
        }

        int attempts = getRequestAttempts();
        NetworkResultStatus result = NetworkResultStatus.NETWORK_FAILURE;

        String exception = null;

        // SUCCESS or CLIENT_ERROR stops the loop. LOCAL_FAILURE, NETWORK_FAILURE or a thrown
        // exception leave attempts to retry. After an exception, result keeps its previous value,
        // NETWORK_FAILURE at first.
        while (attempts > 0) {
            getRequestAttempts();
            --attempts;
            try {
                result = performRequest(method, url, jsonBody);
                if (result == NetworkResultStatus.SUCCESS || result == NetworkResultStatus.CLIENT_ERROR) {
                    env.getCircuitBreaker().onServerRequestComplete(result);
                    break;
                }
            } catch (Exception e) {
                // Only the last exception's text is kept, for the warning logged after the loop.
                exception = e.toString();
            }

            // Every attempt that did not break above is reported to the breaker here, so each
            // attempt is reported exactly once.
            env.getCircuitBreaker().onServerRequestComplete(result);
            if (attempts > 0) {
                try {
                    // The pause happens only between attempts, never after the last. If the
                    // breaker opens during the pause, the remaining attempts are dropped.
                    Thread.sleep(5000L);
                    if (!env.getCircuitBreaker().isCircuitClosed()) {
                        break;
                    }
                } catch (InterruptedException e) {
                    CLog.w(tag, "Exception sleeping in network wait");
                    // Restores the interrupt flag, which the catch cleared, so code further up can
                    // still see it.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Any outcome other than SUCCESS is logged with the status, the last exception text and
        // the full URL.
        if (result != NetworkResultStatus.SUCCESS) {
            CLog.w(tag, result + (exception != null ? Helpers.concatPair(" ", exception) : "") + " " + fullPath);
        }
        return result;
    }

    private void logRawHttp(int httpCode, String method, URL url, String reqBody, String respBody) {
        // Called from the finally block of performRequest, so when enabled it logs every attempt,
        // including ones that threw.
        if (ServiceConfiguration.LOG_RAW_HTTP) {
            Helpers.logInfo(new StringBuilder().append(httpCode).append(" ").append(method).append(" ").append(url.toString())
                    .append(" ").append(reqBody).append(" "), respBody, tag);
        }
    }

    /**
     * One HTTP round trip. IOException from sending or reading propagates to makeRequest, which
     * counts it as a failed attempt. The finally block always logs and closes the reply body.
     */
    private NetworkResultStatus performRequest(final String method, final URL url, final String body) throws IOException {

        OkHttpClient client = getHttpClient();
        final MediaType mediaType = JSON_MEDIA_TYPE; // media type for the request body

        final Configuration configuration = env.getConfiguration();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(url);
        // required headers
        reqBuilder.addHeader("X-Cmt-Api-Key", configuration.getApiKey());
        reqBuilder.addHeader("X-Cmt-Deviceid", configuration.getDeviceID());
        // For app version "4.2" and SDK version "7.1" this header is "4.2/android/7.1".
        reqBuilder.addHeader("X-Cmt-Version", configuration.getAppVersion() + "/android/" + configuration.getSdkVersion());
        reqBuilder.addHeader("X-Cmt-Locale", Locale.getDefault().toString());
        String sessionId = env.getSecretsProvider().getSessionId();

        if (sessionId != null) {
            reqBuilder.addHeader("X-Cmt-Session-id", sessionId);
        } else {
            CLog.i(tag, "Session ID is null so the HttpRequest will lack a session id header");
        }
        Call call = null;
        Response response = null;
        try {
            // A null body leaves the builder at its default GET method.
            if (body != null) {

                // Handle larger payloads via gzip compression
                if (body.length() > 1024) {
                    // Compress payload
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    GZIPOutputStream gos = new GZIPOutputStream(baos);
                    gos.write(body.getBytes("UTF-8"));
                    gos.close();
                    reqBuilder.method("POST", RequestBody.create(mediaType, baos.toByteArray()));
                    reqBuilder.header("Content-Encoding", "gzip");
                } else {
                    reqBuilder.method("POST", RequestBody.create(mediaType, body));
                }
            }

            Request request = reqBuilder.build();
            if (env.getInternalConfiguration().isFullHttpHeaderLoggingEnabled()) {
                boolean fullBodyLogging = env.getInternalConfiguration().isFullHttpBodyLoggingEnabled();
                CLog.di(tag, "doHttpRequest", "Making HTTP request: " + HttpUtils.prettyPrint(request, body, fullBodyLogging));
            }
            // A missing key header is only logged; the request is still sent.
            if (!HttpUtils.checkHttpRequestHasHeader(request, "X-Cmt-Api-Key")) {
                CLog.w(tag,"HTTP Request does not have an API Key Header");
            }

            call = client.newCall(request);

            // Blocks the calling thread until the server answers.
            response = call.execute();
            httpCode = response.code();
            char[] buffer = new char[4096];
            final StringBuilder stringBuilder = new StringBuilder();
            Reader in = response.body().charStream();
            int length;
            // Reads in 4096-character chunks until read returns -1, collecting the whole reply in
            // memory.
            do {
                length = in.read(buffer);
                if (length > 0) {
                    stringBuilder.append(buffer, 0, length);
                }
            } while (length >= 0);
            String responseText = stringBuilder.toString();

            // Measured in characters of the decoded text, not taken from the Content-Length
            // header.
            long contentLength = responseText.length();
            if (response.isSuccessful()) {
                NetworkResultStatus retval;
                updateClockFromResponse(response);

                // A reply of 0 or 1 characters, or a task with no responseType, goes to
                // handleResult(null) and leaves response and responseBody unset.
                if (contentLength > 1 && responseType != null) {
                    try {
                        T model = deserializeResponse(responseText);
                        responseBody = responseText;
                        this.response = model;
                        retval = handleResult(model);
                    } catch (com.google.gson.JsonParseException jpe) {
                        CLog.e(tag, "Json exception parsing result", jpe);
                        // The task is not notified here, and because LOCAL_FAILURE is neither
                        // SUCCESS nor CLIENT_ERROR, makeRequest will retry.
                        return NetworkResultStatus.LOCAL_FAILURE;
                    }
                } else {
                    retval = handleResult(null);
                }

                return retval;
            } else if (httpCode>=400 && httpCode<500) {
                CLog.i(getTag(), "CLIENT_ERROR response " + response.message()
                        + " " + responseText);
                NetworkException err = new NetworkException(httpCode);
                if (contentLength > 1) {
                    try {
                        // A body without errorCode is turned into a parse failure. That failure is
                        // caught by the general catch below, so err stays a plain NetworkException
                        // carrying only the code.
                        AppServerResponseException serverError = GsonHelper.getGson().fromJson(responseText, AppServerResponseException.class);
                        if (serverError == null || serverError.errorCode == null) {
                            throw new com.google.gson.JsonParseException(responseText);
                        }
                        serverError.httpCode = httpCode;
                        err = serverError;

                        // The user is deauthorized only if the session id now stored is still the
                        // one sent or has become null; a newer id means the rejection belongs to
                        // an outdated session.
                        if (serverError.errorCode == AppServerErrorCode.NOT_AUTHORIZED && env.getUserManager().isAuthenticated()) {
                            String latestSessionId = env.getSecretsProvider().getSessionId();
                            if (latestSessionId != null && !latestSessionId.equals(sessionId)){
                                // session id changed while the request was in progress, so the
                                // NOT_AUTHORIZED refers to the old one
                                CLog.w(getTag(),"Received NOT_AUTHORIZED from server but sessionId is stale. We sent " +
                                        StringUtils.getShortenedString(sessionId, 4) +
                                        " but current value " + StringUtils.getShortenedString(latestSessionId, 4));
                            } else {
                                //deauthorize and log
                                CLog.w(getTag(), "Received NOT_AUTHORIZED from server. Deauthorizing user. Session IDs: " +
                                        StringUtils.getShortenedString(sessionId, 4) + " " +
                                        StringUtils.getShortenedString(latestSessionId, 4));
                                env.getUserManager().deauthorizeLocal();

                            }
                        }

                    } catch (com.google.gson.JsonSyntaxException jpe) {
                        CLog.e(tag, "Json exception parsing error message from server", jpe);
                    } catch (Exception e) {
                        CLog.e(tag, "Exception parsing error message from server", e);
                    }
                }
                // Receives the parsed server error when there is one, otherwise a NetworkException
                // with the HTTP code.
                handleNetworkError(err);
                return NetworkResultStatus.CLIENT_ERROR;
            } else {
                // Codes outside 2xx and 4xx, such as 5xx, yield NETWORK_FAILURE, which makeRequest
                // retries.
                handleNetworkError(new NetworkException(httpCode));
                return NetworkResultStatus.NETWORK_FAILURE;
            }
        } finally {
            // This reads the responseBody field, which is null here unless the reply was parsed as
            // a model.
            logRawHttp(httpCode, method, url, body, responseBody);

            // Closing the body releases the connection even when reading or parsing failed.
            if (response != null) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    responseBody.close();
                }
            }
        }
    }

    /**
     * The class lock makes sure only one client is built, even when tasks run on several threads.
     * The shared TrustKitManager adds its SSL socket factory to the builder before the client is
     * built.
     */
    private OkHttpClient getHttpClient() {
        synchronized (AppServerTask.class) {
            if (httpClient == null) {

                OkHttpClient.Builder sslClient = new OkHttpClient().newBuilder();
                TrustKitManager.get().addSslSocketFactory(sslClient);
                httpClient = sslClient.build();
            }
            return httpClient;
        }
    }

    /**
     * Copies the server's timestamp header into Clock and the filter engine; a missing or
     * non-numeric header leaves both untouched.
     */
    private void updateClockFromResponse(Response response) {
        FilterEngineIF filterEngine = env.getFilterEngine();

        // sync the clock with the server timestamp header
        String timestampHeader;
        timestampHeader = response.header("X-Cmt-Timestamp");
        if (timestampHeader == null) {
            return;
        }

        long timestamp;
        try {
            timestamp = Long.parseLong(timestampHeader);
        } catch (NumberFormatException e) {
            CLog.e(tag,"Failed to updateClock "+timestampHeader, null);
            return;
        }
        // The same parsed value goes to both consumers, Clock first.
        Clock.setTimeFromServer(timestamp);
        filterEngine.pushServerTimestamp(timestamp);
    }

    /**
     * Task names whose missing session id is logged as an error by the constructor.
     */
    public static final String[] KNOWN_TASK_NAMES = {
            "AppServerAwsTokensTask",
            "AppServerGetTagsTask",
            "AppServerProfileTask",
            "AppServerGetVehiclesTask",
            "AppServerSendDeviceSettings",
            "AppServerNotifyDataUploadTask"
    };
}
