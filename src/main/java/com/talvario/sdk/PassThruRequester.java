/*
 * Sends HTTP requests built from a path, query maps and headers to the configured endpoint through
 * one shared OkHttp client with a disk cache, and returns the body text either as RxJava
 * observables or synchronously. Every request goes through buildRequest, which turns the path and
 * maps into a URL and adds the standard headers, and then through applyRequestMethod, which sets
 * the verb and body. For GET a cache-only lookup runs before the network call, so a caller can
 * receive the stored copy first and the fresh copy later only if it differs. The typed variants
 * pass body strings to a ResponseForwarder, which parses them and delivers them on a chosen
 * scheduler. Each call that gets a response is published as a NetworkRequestEvent to requestEvents
 * subscribers.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorInfo;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.NetworkRequestEvent;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Scheduler;

import io.reactivex.subjects.PublishSubject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import io.reactivex.disposables.Disposable;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okhttp3.Cache;
import okhttp3.CacheControl;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * PassThruRequester is the place where application's API requests
 * are handed over for delivery to the configured endpoint.
 *
 * <p>The Cache-Control header of the response is honored for application
 * GET requests thanks to OkHttp cache.
 *
 * <p>
 * <b>Threading</b>
 * </p>
 * <p>
 * Typed results are delivered on the main thread when the call is made on it
 * and on a worker thread otherwise, unless the caller chooses the scheduler.
 * </p>
 */
public class PassThruRequester {
    final static String LogTag = "PassThru";

    /**
     * HTTP verbs accepted by the request methods, each paired with a success status: 201 for POST,
     * 204 for DELETE and 200 for the others. applyRequestMethod uses this value to decide whether
     * and how a body is attached.
     */
    public enum REQUEST_METHOD {
        GET(200),
        POST(201),
        PUT(200),
        PATCH(200),
        DELETE(204);
        public int successResponse;
        REQUEST_METHOD(int successResponse) {
            this.successResponse = successResponse;
        }
        public int getSuccessHttpResponseCode() {
            return successResponse;
        }
    };

    public final Configuration mConfiguration;
    public final InternalConfiguration mInternalConfiguration;
    public final Context mContext;
    public final int mMaxRetries;
    /**
     * Size of the disk cache in megabytes, read only when the shared client is first built; the
     * shorter constructors set it to 10.
     */
    public final int mCacheSizeMb;
    /**
     * Incremented once at the start of each performRequest and synchronousRequestImpl call.
     */
    public int mRequestCount = 0;
    /**
     * Counts calls to logCacheStats so that statistics are written on every tenth one.
     */
    public int mCacheCallCount = 0;
    /**
     * Content type given to every request body that applyRequestMethod attaches.
     */
    public final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Guards the lazy creation of the static client in getHttpClient, so concurrent first requests
     * build only one client.
     */
    public final static Object cacheLock = new Object();
    /**
     * Static, so all instances in the process share it; the first instance to call getHttpClient
     * decides its cache directory context and cache size.
     */
    public static OkHttpClient client = null;
    /**
     * Receives one NetworkRequestEvent per request that got a response. onNext is called under a
     * lock on this subject because concurrent requests would otherwise call it from several
     * threads at once, which RxJava subjects do not allow.
     */
    public final PublishSubject<NetworkRequestEvent> requestEvents = PublishSubject.create();

    /**
     * Process-wide instance created lazily by get(Context) with the default retry count and cache
     * size.
     */
    public static PassThruRequester instance;

    /**
     * Uses the defaults of 3 for mMaxRetries and 10 MB for the cache, and reads the configuration
     * through AppConfiguration.
     */
    public PassThruRequester(Context ctx) {
        this(ctx, 3, 10);
    }

    public PassThruRequester(Context ctx, int maxRetries, int cacheSizeMb) {
        this(ctx, AppConfiguration.getConfiguration(ctx), maxRetries, cacheSizeMb);
    }

    public PassThruRequester(Context ctx, Configuration configuration) {
        this(ctx, configuration, 3, 10);
    }

    /**
     * Every other constructor ends here. The internal configuration is always read from the
     * context and cannot be passed in.
     */
    public PassThruRequester(Context ctx, Configuration configuration, int maxRetries, int cacheSizeMb) {
        mContext = ctx;
        mConfiguration = configuration;
        mInternalConfiguration = InternalConfiguration.get(ctx);
        mMaxRetries = maxRetries;
        mCacheSizeMb = cacheSizeMb;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls ignore ctx
     * and return the existing instance.
     */
    public synchronized static PassThruRequester get(Context ctx) {
        if (instance == null) {
            instance = new PassThruRequester(ctx);
        }
        return instance;
    }

    /**
     * Goes through getHttpClient, so this call may build the shared client first. If that client
     * was built without a cache on the fallback path, nothing is evicted.
     */
    public void clearHttpCache() throws IOException {
        Cache c = getHttpClient().cache();
        if (c != null) {
            c.evictAll();
        }
    }

    /**
     * Cold observable: each subscription sends a new POST with the given body string on the
     * subscribing thread. Exceptions go to onError while a subscriber is attached and are only
     * logged once it has disposed.
     */
    public Observable<String> post(final String path, final Map<String, String> queryParams, final Map<String, String> headers,
                               final String body) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> aEm) {
                try {
                    performRequest(REQUEST_METHOD.POST, aEm, path, queryParams, headers, body);
                } catch (Exception e) {
                    if (aEm.isDisposed() == false) {
                        aEm.onError(e);
                    } else {
                        CLog.e(LogTag, "Exceptions from passthrurequester on POST but no active subscriber", e);
                    }
                }
            }
        });
    }

    /**
     * Same as post but for any verb. For GET the stream can carry the cached body before the
     * network body.
     */
    public Observable<String> request(final REQUEST_METHOD method, final String path, final Map<String, String> queryParams, final Map<String, String> headers,
                               final String body) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> aEm) {
                try {
                    performRequest(method, aEm, path, queryParams, headers, body);
                } catch (Exception e) {
                    if (aEm.isDisposed() == false) {
                        aEm.onError(e);
                    } else {
                        CLog.e(LogTag, "Exceptions from passthrurequester from "+method+ " but no active subscriber", e);
                    }
                }
            }
        });
    }

    /**
     * Emits the cached body first when one exists, then the network body if its text differs, then
     * completes; see performRequest.
     */
    public Observable<String> get(final String path, final Map<String, String> queryParams, final Map<String, String> headers) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> aEm) {
                try {
                    performRequest(REQUEST_METHOD.GET, aEm, path, queryParams, headers, null);
                } catch (Exception e) {
                    if (aEm.isDisposed() == false) {
                        aEm.onError(e);
                    } else {
                        CLog.e(LogTag, "Exceptions from passthrurequester on GET but no active subscriber", e);
                    }
                }
            }
        });
    }

    /**
     *
     * @param observer Called once with the result to the call
     * @param <T> The type of the object the server response is parsed to.
     */
    public <T extends AppServerResponse> void get(String path, Type clazz, Observer<T> observer) {
        get(path, null, null, null, clazz, observer, null);
    }

    /**
     * A listener for the completion of each request.
     * @param result observer receiving an event per completed request
     */
    public void subscribeToFutureEvents(Observer<NetworkRequestEvent> result) {
        // The subject is hot, so the observer receives events only for requests that finish after
        // it subscribes.
        requestEvents.subscribe(result);
    }

    /**
     *
     * @param queryParams can be null
     * @param headers can be null
     * @param gson can be null
     * @param scheduleMain true to use the main thread as final scheduler, false to use a worker
     *                     thread. If null, the main thread is used when called on it and a
     *                     worker thread otherwise.
     */
    public <T extends AppServerResponse> void get(final String path, final Map<String, String> queryParams,
                                                  final Map<String, String> headers, Gson gson,
                                                  final Type responseType, Observer<T> observer, Boolean scheduleMain) {
        // Resolved here on the calling thread, before work moves to io threads, because the
        // default depends on the caller's looper.
        Scheduler scheduler = resolveScheduler(scheduleMain);

        get(path, queryParams, headers).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(
                createResponseObserver(path, responseType, gson, observer, scheduler));
    }

    /**
     * Shortcut that uses the default Gson, no query maps and no headers, and picks the scheduler
     * from the calling thread.
     */
    public <S, T extends AppServerResponse> void post(final String path, final S reqObj, Type reqClazz,
                                                  Type responseType, Observer<T> observer) {
        post(path, null, reqObj, reqClazz, null, null, responseType, observer, null);
    }

    /**
     *
     * @param queryParams can be null
     * @param headers can be null
     * @param gson can be null
     * @param scheduleMain true to use the main thread as final scheduler. false to use
     *                     a worker thread. If on the UI thread, defaults to using the UI thread.
     *                     If on a worker thread, defaults to use a worker thread.
     */
    public <S, T extends AppServerResponse> void post(final String path, Gson gson, final S reqObj, Type reqClazz,
                                                  final Map<String, String> queryParams, final Map<String, String> headers,
                                                  final Type responseType, Observer<T> observer, Boolean scheduleMain) {
        // Captured as a final local for the anonymous subscriber below. The same value reaches the
        // response parser through the gson parameter.
        final Gson gsonLocal = gson;
        // Must be resolved on the calling thread. The callbacks below run on io threads, where the
        // looper check would always choose the io scheduler.
        final Scheduler s = resolveScheduler(scheduleMain);

        // First stage: turns reqObj into the JSON body string on an io thread, so serialization
        // never runs on the caller's thread.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> aEm) {
                try {
                    String reqAsString = null;
                    // Serialization needs both the object and its declared type; a null in either
                    // skips Gson entirely.
                    if (reqObj != null && reqClazz != null) {
                        // A String request type is treated as text that is already serialized and
                        // is sent as is, because Gson would otherwise wrap it in quotes.
                        if (reqClazz.equals(String.class)) {
                            reqAsString = (String) reqObj;
                        } else {
                            Gson g = gsonLocal;
                            if (g == null) {
                                g = GsonHelper.getGson();
                            }
                            reqAsString = g.toJson(reqObj, reqClazz);
                        }
                    } else {
                        reqAsString = "{}"; // empty JSON object when there is nothing to send
                    }
                    // Emits exactly one body string, so the onNext below starts exactly one POST.
                    aEm.onNext(reqAsString);
                    aEm.onComplete();
                } catch (Exception e) {
                    if (aEm.isDisposed() == false) {
                        aEm.onError(e);
                    } else {
                        CLog.w(LogTag, "POST but no active subscriber");
                    }
                }
            }
        }).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(new Observer<String>() {
            // The disposable is not kept, so the serialization stage cannot be cancelled from
            // here.
            @Override
            public void onSubscribe(Disposable d) {
                // empty
            }

            @Override
            public void onNext(final String requestBody) {
                // Second stage: the POST runs on an io thread, and its body strings go to a
                // ResponseForwarder, which parses them and calls the observer on scheduler s.
                Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> aEm) {
                        try {
                            performRequest(REQUEST_METHOD.POST, aEm, path, queryParams, headers, requestBody);
                        } catch (Exception e) {
                            if (aEm.isDisposed() == false) {
                                aEm.onError(e);
                            } else {
                                CLog.w(LogTag, "POST but no active subscriber");
                            }
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(createResponseObserver(path, responseType, gson, observer, s));
            }

            @Override
            public void onError(final Throwable e) {
                // A serialization failure never reaches the network. It is re-emitted through a
                // one-shot observable so that the observer still gets onError on scheduler s, like
                // an error from a response.
                Observable.create(new ObservableOnSubscribe<T>() {
                    @Override
                    public void subscribe(ObservableEmitter<T> aEm) {
                        if (!aEm.isDisposed()) {
                            aEm.onError(e);
                        } else {
                            CLog.w(LogTag, "POST to [" + path +"] discarded due to observer disposed ");
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(s).subscribe(observer);
            }

            // Completion of the serialization stage carries no meaning; the observer completes
            // through the response forwarder.
            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Performs the request on the calling thread. For GET the cached copy is read
     * first; it is returned when the network brings no change or cannot be reached.
     * Error responses are thrown as {@link AppServerResponseException} when they can be parsed.
     */
    public SynchronousResponse synchronousRequest(
            REQUEST_METHOD method,
            String path,
            Map<String, String> queryParams,
            Map<String, String> headers,
            String body) {
        return synchronousRequestImpl(method, path, queryParams, headers, body);
    }

    /**
     * Result of parsePath: the path without its leading slash and query part, plus the parameters
     * found in that query part.
     */
    public static class PathSpec {
        public String path;
        public Map<String, String> queryParams;
    }

    /**
     * The forwarder subscribes the observer when it is constructed, so each call wires one
     * observer to the results of one request.
     */
    private <T extends AppServerResponse> Observer<String> createResponseObserver(
            String path,
            Type responseType,
            Gson gson,
            Observer<T> observer,
            Scheduler scheduler) {
        ResponseForwarder onNextHandler = new ResponseForwarder(this, gson, responseType, scheduler, observer);
        return onNextHandler;
    }

    // splits an optional query string following "/?" off the path
    private PathSpec parsePath(String customerPath) {
        PathSpec result = new PathSpec();
        Map<String, String> queryParams = new HashMap<String, String>();
        String path = customerPath;
        // Drops one leading slash so that the first path segment built later is not empty.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // Example: "/items/?a=1&b" becomes the path "items/" with parameters {a: "1", b: ""}. A
        // "?" that is not preceded by a slash stays in the path.
        int i = path.indexOf("/?");
        if (i >= 0) {
            String paramString = path.substring(i + 2);
            String[] pairs = paramString.split("&");
            for (String pair : pairs) {
                // Only the text between the first and second "=" is kept as the value, and pairs
                // with a blank name are skipped. A later duplicate name replaces an earlier one in
                // the map.
                String[] keyvalue = pair.split("=");
                if (keyvalue[0].trim().length() == 0) {
                    continue;
                }
                queryParams.put(keyvalue[0].trim(), keyvalue.length > 1 ? keyvalue[1].trim() : "");
            }
            // Keeps the slash before "?", so the path ends in "/". buildRequest then adds an empty
            // last segment, which gives the URL a trailing slash.
            path = path.substring(0, i + 1);
        }
        result.path = path;
        result.queryParams = queryParams;
        return result;
    }

    /**
     * GET gets no body. DELETE gets one only when body is non-null. PUT, PATCH and POST always
     * wrap body as JSON, and RequestBody.create needs a non-null string for them.
     */
    private void applyRequestMethod(REQUEST_METHOD method, Request.Builder requestBuilder, String body) {
        switch (method) {
            case GET:
                // default GET
                break;
            case DELETE:
                if (body != null) {
                    RequestBody rbody = RequestBody.create(JSON_MEDIA_TYPE, body);
                    requestBuilder.method("DELETE", rbody);
                } else {
                    requestBuilder.delete();
                }
                break;
            case PUT:
                requestBuilder.method("PUT", RequestBody.create(JSON_MEDIA_TYPE, body));
                break;
            case PATCH:
                requestBuilder.method("PATCH", RequestBody.create(JSON_MEDIA_TYPE, body));
                break;
            case POST:
                requestBuilder.method("POST", RequestBody.create(JSON_MEDIA_TYPE, body));
                break;
        }
    }

    /**
     * Blocks the calling thread for up to two HTTP calls. Failures leave unchecked through
     * sneakyThrow, including an IOException when no cached copy exists.
     */
    private SynchronousResponse synchronousRequestImpl(
            REQUEST_METHOD method,
            String path,
            Map<String, String> queryParams,
            Map<String, String> headers,
            String body) {
        try {
            mRequestCount++;
            OkHttpClient client = getHttpClient();
            logCacheStats(client);

            String cachedResponseText = null;
            SynchronousResponse cachedResult = null;
            boolean isOkToReadFromCache = false;
            Response cachedResponse = null;
            Response response = null;

            try {
                try {
                    // version of http request for CACHE (ONLY FOR GET)
                    if (REQUEST_METHOD.GET == method) {
                        // buildRequest runs separately for the cache request and the network
                        // request, so the standard headers, the session id included, are read
                        // twice per GET.
                        Request.Builder requestBuilder = buildRequest(path, queryParams, headers);

                        CacheControl.Builder cacheBuilder = new CacheControl.Builder();
                        cacheBuilder.onlyIfCached(); // only if cached
                        cacheBuilder.maxStale(mMaxRetries, TimeUnit.DAYS);
                        CacheControl cacheControl = cacheBuilder.build();
                        requestBuilder.cacheControl(cacheControl);

                        applyRequestMethod(method, requestBuilder, body);
                        Request request = requestBuilder.build();
                        if (mInternalConfiguration.isFullHttpHeaderLoggingEnabled()) {
                            CLog.i(LogTag, "Making first HTTP request: " + HttpUtils.prettyPrint(request, body, mInternalConfiguration.isFullHttpBodyLoggingEnabled()));
                        }
                        cachedResponse = client.newCall(request).execute();

                        // Only a stored copy reaches this branch. cachedResult is what the later
                        // steps return when the network adds nothing or fails.
                        if (cachedResponse.isSuccessful()) {
                            cachedResponseText = cachedResponse.body().string();
                            if (mInternalConfiguration.isFullHttpBodyLoggingEnabled()) {
                                CLog.i(LogTag, "Receiving first HTTP response: " + HttpUtils.prettyPrint(cachedResponse, cachedResponseText));
                            }
                            cachedResult = SynchronousResponse.create(cachedResponseText, true, cachedResponse.code());
                            isOkToReadFromCache = true;
                        }
                    }

                    // network request
                    Request.Builder requestBuilder = buildRequest(path, queryParams, headers);
                    // The network request is built from a fresh builder so that the cache-only
                    // control set on the first builder does not carry over.
                    applyRequestMethod(method, requestBuilder, body);
                    Request request = requestBuilder.build();
                    if (mInternalConfiguration.isFullHttpHeaderLoggingEnabled()) {
                        CLog.i(LogTag, "Making second HTTP request: " + HttpUtils.prettyPrint(request, body, mInternalConfiguration.isFullHttpBodyLoggingEnabled()));
                    }

                    response = client.newCall(request).execute();
                    // isSuccessfulResponse accepts statuses 200 to 399, so a 304 or a redirect
                    // that reaches here is read as a body rather than as an error.
                    if (isSuccessfulResponse(response)) {
                        String resp = response.body().string();
                        if (mInternalConfiguration.isFullHttpBodyLoggingEnabled()) {
                            CLog.i(LogTag, "Receiving second HTTP response: " + HttpUtils.prettyPrint(response, resp));
                        }
                        // The cached copy, marked as cached, is returned when the server confirms
                        // it with 304 or sends identical text. Otherwise the fresh body is
                        // returned with isCached false.
                        if (isOkToReadFromCache != false && REQUEST_METHOD.GET == method) {
                            if ((response.networkResponse() != null && response.networkResponse().code() == 304) ||
                                    (resp.equals(cachedResponseText))) {
                                // data from web service hasn't changed; the cached copy stands
                                return cachedResult;
                            }
                        }
                        return SynchronousResponse.create(resp, false, response.code());
                    } else {
                        // The error body is read as an AppServerResponseException and thrown when
                        // it carries an errorCode. When it is not JSON or has no errorCode, it is
                        // returned as an ordinary SynchronousResponse with the error status
                        // instead of being thrown.
                        String resp = response.body().string();
                        Exception re = null;
                        AppServerResponseException exception = null;
                        try {
                            exception = GsonHelper.getGson().fromJson(resp, AppServerResponseException.class);
                            // An empty body parses to null, and a body without errorCode parses to
                            // an object whose errorCode is null. Both become a JsonParseException,
                            // so the catch below returns the raw body.
                            if (exception == null || exception.errorCode == null) {
                                throw new JsonParseException(resp);
                            }
                            exception.httpCode = response.code();
                            re = exception;
                        } catch (JsonParseException e) {
                            // we'll just pass up what we have, not truncate the message
                            return SynchronousResponse.create(resp, false, response.code());
                        } catch (Exception wtf) {
                            // Any other failure while parsing is thrown in place of the server
                            // error.
                            re = wtf;
                        }
                        throw re;
                    }
                } catch (IOException e) {
                    // A network failure after a cache hit is logged, and the cached copy is
                    // returned below. Without a cache hit the failure propagates.
                    if (isOkToReadFromCache == false) {
                        throw e;
                    } else {
                        Log.w(LogTag, "ignoring because cache OK " + e.toString());
                    }
                }
                // Reached only after a caught IOException with a cache hit, since every other path
                // inside the try returns or throws.
                return cachedResult;
            } finally {
                // Both bodies are closed here whatever happened, so their connections are released
                // even when a step threw.
                if (cachedResponse != null && cachedResponse.body() != null) {
                    cachedResponse.body().close();
                }
                // One event per call: the network response when there is one, otherwise the cached
                // response. A call that failed before getting either publishes nothing.
                if (response != null) {
                    NetworkRequestEvent evt = new NetworkRequestEvent(response, path);
                    synchronized (requestEvents) { requestEvents.onNext(evt); }
                    if (response.body() != null) {
                        response.body().close();
                    }
                } else if (cachedResponse != null) {
                    NetworkRequestEvent evt = new NetworkRequestEvent(cachedResponse, path);
                    synchronized (requestEvents) { requestEvents.onNext(evt); }
                }
            }
        } catch (Throwable t) {
            // Rethrows checked exceptions unchanged and without wrapping.
            throw sneakyThrow(t);
        }
    }

    /**
     * A null choice picks the main thread only when the current thread runs the main looper. A
     * thread without a looper gets null from myLooper and falls through to the io scheduler.
     */
    private Scheduler resolveScheduler(Boolean scheduleMain) {
        Scheduler s;
        if (scheduleMain == null) {
            Looper looper = Looper.myLooper();
            if (looper == Looper.getMainLooper()) {
                s = AndroidSchedulers.mainThread();
            } else {
                s = Schedulers.io();
            }
        } else {
            if (scheduleMain) {
                s = AndroidSchedulers.mainThread();
            } else {
                s = Schedulers.io();
            }
        }
        return s;
    }

    /**
     * Performs the HTTP request. For GET the cached copy is emitted first and the
     * network response only when it differs from it.
     */
    private void performRequest(REQUEST_METHOD method, ObservableEmitter<String> aEm, String path, Map<String, String> queryParams,
                                Map<String, String> headers, String body) {
        // Results go to aEm instead of being returned: the cached body, then the network body if
        // it differs, then onComplete. Errors are thrown unchecked, and the calling subscribe
        // methods turn them into onError.
        try {
            mRequestCount++;
            OkHttpClient client = getHttpClient();
            logCacheStats(client);

            boolean isOkToReadFromCache = false;
            String cachedResponseString = null;
            Response cachedResponse = null;
            Response response = null;
            try {
                try {
                    // version of http request for CACHE (ONLY FOR GET)
                    if (REQUEST_METHOD.GET == method) {
                        Request.Builder requestBuilder = buildRequest(path, queryParams, headers);

                        CacheControl.Builder cacheBuilder = new CacheControl.Builder();
                        cacheBuilder.onlyIfCached(); // only if cached
                        cacheBuilder.maxStale(mMaxRetries, TimeUnit.DAYS);
                        CacheControl cacheControl = cacheBuilder.build();
                        requestBuilder.cacheControl(cacheControl);

                        applyRequestMethod(method, requestBuilder, body);
                        Request request = requestBuilder.build();
                        if (mInternalConfiguration.isFullHttpHeaderLoggingEnabled()) {
                            CLog.di(LogTag, "request", "Making HTTP request: " + HttpUtils.prettyPrint(request, body, mInternalConfiguration.isFullHttpBodyLoggingEnabled()));
                        }
                        cachedResponse = client.newCall(request).execute();
                        // A cached copy is emitted at once, so the subscriber can use it before
                        // the network answers.
                        if (cachedResponse.isSuccessful()) {
                            if (aEm.isDisposed()) {
                                // Returning here still runs the finally block, which closes the
                                // cached body.
                                return;
                            }
                            cachedResponseString = cachedResponse.body().string();
                            if (mInternalConfiguration.isFullHttpBodyLoggingEnabled()) {
                                CLog.di(LogTag, "response", "Receiving HTTP response: " + HttpUtils.prettyPrint(cachedResponse, cachedResponseString));
                            }
                            aEm.onNext(cachedResponseString);
                            isOkToReadFromCache = true;
                        }
                    }

                    // While the circuit breaker is not closed, no network call is made and a 500
                    // AppServerResponseException is thrown instead, even if a cached copy was
                    // already emitted.
                    if (!CircuitBreaker.get(mInternalConfiguration).isCircuitClosed()) {
                        throw new AppServerResponseException(500, AppServerErrorCode.INTERNAL_ERROR,
                                new AppServerErrorInfo(), "Internal Server Error", "");
                    }

                    // network request
                    Request.Builder requestBuilder = buildRequest(path, queryParams, headers);
                    applyRequestMethod(method, requestBuilder, body);
                    Request request = requestBuilder.build();
                    if (mInternalConfiguration.isFullHttpHeaderLoggingEnabled()) {
                        CLog.di(LogTag, "request", "Making HTTP request: " + HttpUtils.prettyPrint(request, body, mInternalConfiguration.isFullHttpBodyLoggingEnabled()));
                    }
                    response = client.newCall(request).execute();
                    if (isSuccessfulResponse(response)) {
                        if (!aEm.isDisposed()) {
                            String resp = response.body().string();
                            if (mInternalConfiguration.isFullHttpBodyLoggingEnabled()) {
                                CLog.di(LogTag, "response", "Receiving HTTP response: " + HttpUtils.prettyPrint(response, resp));
                            }
                            // equals(null) is false, so without a cache hit the network body is
                            // always emitted. With a cache hit it is emitted only when the text
                            // changed.
                            if (!resp.equals(cachedResponseString)) {
                                aEm.onNext(resp);
                            }
                            aEm.onComplete();
                        }
                        // Runs even when the subscriber has disposed, so the circuit breaker still
                        // learns every successful status.
                        CircuitBreaker.get(mInternalConfiguration).onServerRequestComplete(response.code());
                    } else {
                        NetworkException exception;
                        try {
                            // An empty error body parses to null. The httpCode assignment then
                            // throws, and a plain NetworkException carrying only the status code
                            // is thrown instead.
                            exception = GsonHelper.getGson().fromJson(response.body().string(), AppServerResponseException.class);
                            exception.httpCode = response.code();
                        } catch (Exception e) {
                            exception = new NetworkException(response.code());
                        }
                        // The breaker records the error status before the exception leaves, so
                        // failed calls count toward opening it.
                        CircuitBreaker.get(mInternalConfiguration).onServerRequestComplete(response.code());
                        throw exception;
                    }
                } catch (IOException e) {
                    if (isOkToReadFromCache == false) {
                        throw e;
                    } else {
                        Log.w(LogTag, "ignoring because cache OK " + e.toString());
                    }
                    // After a network failure that follows a cache hit, the stream completes
                    // normally and carries only the cached body.
                    if (!aEm.isDisposed()) {
                        aEm.onComplete();
                    }
                }
            } finally {
                if (cachedResponse != null && cachedResponse.body() != null) {
                    cachedResponse.body().close();
                }
                // Same event and closing rule as in synchronousRequestImpl: the network response
                // is preferred, and the cached response is used only when no network response
                // exists.
                if (response != null) {
                    NetworkRequestEvent evt = new NetworkRequestEvent(response, path);
                    synchronized (requestEvents) { requestEvents.onNext(evt); }
                    if (response.body() != null) {
                        response.body().close();
                    }
                } else if (cachedResponse != null) {
                    NetworkRequestEvent evt = new NetworkRequestEvent(cachedResponse, path);
                    synchronized (requestEvents) { requestEvents.onNext(evt); }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Logs cache statistics on every tenth call
     * @param client target okhttpClient
     */
    private void logCacheStats(OkHttpClient client){
        // NOTE: this requires the cache to be set
        if (++mCacheCallCount % 10 == 0) {
            // Example: over 25 requests, statistics are logged on the 10th and the 20th only. A
            // client built without a cache logs nothing.
            Cache statsCache = client.cache();
            if (statsCache != null) {
                CLog.i(LogTag, "cache taskCount=" + mCacheCallCount + " hitCount=" + statsCache.hitCount() + " requestCount=" + statsCache.requestCount() + " networkCount=" + statsCache.networkCount());
            }
        }
    }

    private boolean isSuccessfulResponse(Response response) {
        // Includes the 3xx range, so statuses such as 304 count as successes on both request
        // paths.
        return response.code() >= 200 && response.code() < 400;
    }

    /**
     * Builds the request for the configured endpoint with the standard headers.
     */
    private Request.Builder buildRequest(String p, Map<String, String> queryParams, Map<String, String> headers) {
        Request.Builder requestBuilder = new Request.Builder();
        HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder();

        // The caller's path may carry its own query part, which parsePath splits off before the
        // URL is built.
        PathSpec pathspec = parsePath(p);

        String path = pathspec.path;
        Map<String, String> finalQueryParams = pathspec.queryParams;
        // combine both possible parameter maps
        if (queryParams != null) {
            // Entries parsed from the path overwrite caller entries with the same key, in a copy
            // of the caller's map.
            Map<String, String> combined = new HashMap<String, String>(queryParams);
            // Example: the caller's map {a: "1", b: "2"} with the path "x/?a=9" gives {a: "9", b:
            // "2"}. Only the copy changes; the caller's map is left as it was.
            combined.putAll(finalQueryParams);
            queryParams = combined;
        } else {
            queryParams = finalQueryParams;
        }

        if (mConfiguration.getEndpoint().startsWith("http://")) {
            String[] hp = mConfiguration.getEndpoint().replace("http://", "").replace("/", "").split(":");
            httpUrlBuilder.scheme("http");
            httpUrlBuilder.host(hp[0]);
            if (hp.length > 1) {
                httpUrlBuilder.port(Integer.parseInt(hp[1]));
            }
        } else {
            httpUrlBuilder.scheme("https");
            httpUrlBuilder.host(mConfiguration.getEndpoint().replace("https://", ""));
            // no port
        }

        // path segments
        if (path == null) {
            throw new NullPointerException("pathSegments == null");
        }
        // Splits on "/" or "\": "a/b" gives the segments "a" and "b", "items/" gives "items" and
        // an empty segment, and "" gives one empty segment. The loop ends once the offset passes
        // the end of the path.
        int offset = 0;
        do {
            int segmentEnd = Util.delimiterOffset(path, offset, path.length(), "/\\");
            httpUrlBuilder.addPathSegment(path.substring(offset, segmentEnd));
            offset = segmentEnd + 1;
        } while (offset <= path.length());

        // add query parameter to complete the URL
        if(queryParams != null) {
            for(Map.Entry<String, String> queryParam : queryParams.entrySet()) {
                String name = queryParam.getKey();
                String value = queryParam.getValue();
                if (name == null) {
                    throw new NullPointerException("name == null");
                }
                // Parameters are added in the map's iteration order, which a HashMap does not
                // define.
                httpUrlBuilder.addQueryParameter(name, value);
            }
        }

        // add the http path to the actual Request.Builder
        requestBuilder.url(httpUrlBuilder.build());

        //
        // automatic headers that are required for REST AppServer message
        //
        
        if (headers == null || headers.containsKey("X-Cmt-Api-Key") == false) {
            // by default X-Cmt-api-key is added
            String apiKey = mConfiguration.getApiKey();
            // The key check is case-sensitive, so a caller header with different capitalisation is
            // sent alongside the configured key.
            requestBuilder.addHeader("X-Cmt-Api-Key", apiKey);
        }
        
        String deviceId = mConfiguration.getDeviceID();
        requestBuilder.addHeader("X-Cmt-Deviceid", deviceId);

        String appVersion = mConfiguration.getAppVersion() + "/android/" + mConfiguration.getSdkVersion();
        requestBuilder.addHeader("X-Cmt-Version", appVersion);

        // Java locale text such as "en_US".
        String locale = Locale.getDefault().toString();
        requestBuilder.addHeader("X-Cmt-Locale", locale);

        // set session header
        String sessionId = UserManager.get(mContext).getSecretsProvider().getSessionId();
        // Without a session id the request is still sent, just without the session header.
        if (sessionId != null) {
            requestBuilder.addHeader("X-Cmt-Session-id", sessionId);
        } else {
            CLog.w(LogTag, "Session id is null -- Request.Builder does not include the required headers");
        }

        // custom headers are added last
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String headerName = header.getKey();
                String headerValue = header.getValue();
                // addHeader appends rather than replaces, so a caller header that shares a name
                // with a standard header other than the API key is sent alongside it.
                requestBuilder.addHeader(headerName, headerValue);
            }
        }
        
        return requestBuilder;
    }

    /**
     * Returns the shared HTTP client, creating it with a disk cache on first use.
     */
    private OkHttpClient getHttpClient() {
        // initialize as needed
        synchronized (cacheLock) {
            // Built once per process. Later calls return the same client whatever this instance's
            // context or cache size.
            if (client == null) {
                try {
                    File cacheLocation = mContext.getDir("react_okhttp_cache", Context.MODE_PRIVATE);
                    // Example: the default of 10 MB gives 10 × 1024 × 1024 = 10,485,760 bytes.
                    int cacheMaxSize = mCacheSizeMb * 1024 * 1024; // in bytes
                    Cache cache = new Cache(cacheLocation, cacheMaxSize);
                    // Opening the cache here means a problem with its directory lands in the catch
                    // below, not in a later request.
                    cache.initialize();
                    OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

                    // enforce TrustKit PublicKeyPinning setup
                    TrustKitManager.get().addSslSocketFactory(builder);

                    // add the cache
                    builder.cache(cache);
                    client = builder.build();
                } catch (Exception e) {
                    // If building the cached client fails, a client with the same socket factory
                    // setup but no cache is used instead. GET cache lookups then always fail.
                    CLog.e(LogTag, "getHttpClient", e);
                    // fall back to a client without cache
                    try {
                        OkHttpClient.Builder fallbackBuilder = new OkHttpClient().newBuilder();
                        TrustKitManager.get().addSslSocketFactory(fallbackBuilder);
                        client = fallbackBuilder.build();
                    } catch (Exception pinningError) {
                        // If even the fallback cannot be configured, the error leaves unchecked
                        // and no client is stored, so the next call tries again.
                        throw sneakyThrow(pinningError);
                    }
                }
            }
            return client;
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as it is. The
        // return type only lets callers write throw sneakyThrow(t); nothing is ever returned.
        throw (T) thrown;
    }

    /**
     * Holds a successful call to the webservice
     */
    public static class SynchronousResponse {
        /**
         * Body text of the call, or of an error response whose body could not be parsed as a
         * server error.
         */
        public final String response;
        /**
         * True only when the body came from the cache-only GET lookup.
         */
        public final boolean isCached;
        /**
         * Status of whichever response supplied the body; a cached copy keeps its stored code.
         */
        public final int httpCode;
        public SynchronousResponse(String response, boolean isCached, int httpCode) {
            this.response = response;
            this.isCached = isCached;
            this.httpCode = httpCode;
        }
        public static SynchronousResponse create(String response, boolean isCached, int httpCode) {
            return new SynchronousResponse(response, isCached, httpCode);
        }
    }
}
