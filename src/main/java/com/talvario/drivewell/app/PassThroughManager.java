/*
 * Sends GET and POST calls through a PassThruRequester and hands typed results to callers. Each
 * endpoint path is stored in mRequestHandlerMap under its response class, and the four
 * EndpointSpec entries are registered at construction. A caller names a response class and the map
 * supplies the path. The requester returns an Observable<String>, and a PassThroughObserver parses
 * that body into the response class and replays it to the caller's Observer on the Android main
 * thread. create keeps one instance in a static field, which get returns, and the String-path POST
 * overload skips both the map and the parsing.
 */
package com.talvario.drivewell.app;

import android.content.Context;

import app.helpers.Helpers;

import com.talvario.drivewell.types.RewardBalance;
import com.talvario.drivewell.types.v2.AppServerResponseV2;
import com.talvario.drivewell.types.v2.GetPersonalInsightsResponse;
import com.talvario.drivewell.types.v2.GetScoreHistoryResponse;
import com.talvario.drivewell.types.v2.GetStreaksResponse;
import com.talvario.sdk.Model;
import com.talvario.sdk.PassThruRequester;
import com.google.gson.Gson;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.HashMap;

public class PassThroughManager {

    public static final String TAG = "PassThroughManager";
    /**
     * Holds one endpoint's path and response class, plus optional default query and header maps
     * that stay null when the two-argument constructor is used.
     */
    public static class EndpointConfiguration {

        public HashMap<String, String> _defaultQueryParams;
        public HashMap<String, String> _defaultRequestHeaders;
        public String _endPointPath;
        public Class _responseClass;

        public HashMap<String, String> getDefaultQueryParams() {
            return _defaultQueryParams;
        }

        public HashMap<String, String> getDefaultRequestHeaders() {
            return _defaultRequestHeaders;
        }

        public String getPath() {
            return _endPointPath;
        }

        public Class getResponseClass() {
            return _responseClass;
        }

        public EndpointConfiguration(String endPointPath, Class responseClass) {
            _responseClass = responseClass;
            _endPointPath = endPointPath;
        }

        public EndpointConfiguration(String endPointPath, Class responseClass, HashMap<String, String> queryParams, HashMap<String, String> requestHeaders) {
            _responseClass = responseClass;
            _endPointPath = endPointPath;
            _defaultQueryParams = queryParams;
            _defaultRequestHeaders = requestHeaders;
        }
    }
    /**
     * Built-in endpoints, each mapping a server path to the class its JSON body is parsed into.
     * All four constants use the two-argument constructor, so their default maps are null.
     */
    public enum EndpointSpec {
        STREAKS("/mobile/v3/get_streaks", GetStreaksResponse.class),
        TRENDS("/mobile/v3/get_score_history", GetScoreHistoryResponse.class),
        PERSONALINSIGHTS("/mobile/v3/get_personal_insights_data", GetPersonalInsightsResponse.class),
        REWARDS_BALANCE("/mobile/v3/get_rewards_balance_v2", RewardBalance.class);

        public HashMap<String, String> defaultQueryParams;
        public HashMap<String, String> defaultRequestHeaders;
        public String endpoint;
        public Class responseClass;

        EndpointSpec(String endpoint, Class clazz) {
            this.responseClass = clazz;
            this.endpoint = endpoint;
        }

        EndpointSpec(String endpoint, Class clazz, HashMap<String,String> defaultQueryParams, HashMap<String,String> defaultRequestHeaders) {
            this.responseClass = clazz;
            this.endpoint = endpoint;
            this.defaultQueryParams = defaultQueryParams;
            this.defaultRequestHeaders = defaultRequestHeaders;
        }

        /**
         * Builds a new EndpointConfiguration on every call, passing this constant's map references
         * along without copying them.
         */
        public EndpointConfiguration getConfiguration() {
            return new EndpointConfiguration(this.endpoint, this.responseClass, this.defaultQueryParams, this.defaultRequestHeaders);
        }

        public String getPath() {
            return this.endpoint;
        }

        public Class getResponseClass() {
            return this.responseClass;
        }
    }

    public Context mAppContext;
    public Gson mGson;
    public Model mModel;

    public PassThruRequester mPTRequestor;
    /**
     * Keyed by response class, so a class maps to at most one path; registering another
     * configuration with the same class replaces the earlier entry.
     */
    public HashMap<Class, EndpointConfiguration> mRequestHandlerMap;

    /**
     * Set by create and read by get; get returns null until create has run, and each create call
     * replaces the instance.
     */
    public static PassThroughManager mManager;

    public PassThroughManager(Model model, Context context) {
        mModel = model;
        // The application context is kept rather than the one passed in, so this long-lived object
        // holds no Activity reference.
        mAppContext = context.getApplicationContext();
        mPTRequestor = new PassThruRequester(mAppContext);
        mRequestHandlerMap = new HashMap<>();
        registerDefaultRequestHanders();
        mGson = mModel.getGson();
    }

    public static PassThroughManager create(Model model, Context context) {
        mManager = new PassThroughManager(model, context);
        return mManager;
    }

    public static PassThroughManager get() { return mManager; }
    private <T extends AppServerResponseV2> Observer<String> getPassthroughResultObserver(EndpointConfiguration destination, Observer<T> finalObserver) {
       return new PassThroughObserver(this, destination, finalObserver);
    }

    private void registerDefaultRequestHanders() {
        for(EndpointSpec e : EndpointSpec.values()){
            registerEndpoint(e.getConfiguration());
        }
    }

    public PassThruRequester getPassThruRequester() {
        return mPTRequestor;
    }

    public <T extends AppServerResponseV2> void postAppServerData(Class responseObjectClass, String postBody, HashMap<String, String> queryParams, HashMap<String, String> requestHeaders, Observer<T> finalResultObserver) {
             // A class never registered through registerEndpoint or EndpointSpec throws
             // IllegalArgumentException before any request is made.
             EndpointConfiguration endPointSpec = mRequestHandlerMap.get(responseObjectClass);
            if(endPointSpec == null) {
                throw new IllegalArgumentException("Unregistered pass through response class: "+responseObjectClass.getName());
            }
            // subscribeOn and observeOn both use the io scheduler, so the request and the JSON
            // parsing in PassThroughObserver.onNext run off the main thread; the observer moves
            // results to the main thread itself.
            Observable<String> postObservable = mPTRequestor.post(endPointSpec.getPath(), queryParams, requestHeaders, postBody).observeOn(Schedulers.io()).subscribeOn(Schedulers.io());

            // use the custom observer
            PassThroughObserver observer = new PassThroughObserver(this, endPointSpec, finalResultObserver);
            postObservable.subscribe(observer);

    }

    public void registerEndpoint(EndpointConfiguration endPointSpec) {
        mRequestHandlerMap.put(endPointSpec.getResponseClass(), endPointSpec);
    }

    public <T extends AppServerResponseV2> void requestAppServerData(Class responseObjectClass, Observer<T> finalResultObserver) {
        // Delegates with null query parameter and header maps.
        this.requestAppServerData(responseObjectClass, null, null, finalResultObserver);
    }

    public <T extends AppServerResponseV2> void requestAppServerData(Class responseObjectClass, HashMap<String, String> queryParams, HashMap<String, String> requestHeaders, Observer<T> finalResultObserver) {
            EndpointConfiguration endPointSpec = mRequestHandlerMap.get(responseObjectClass);
            if(endPointSpec == null) {
                throw new IllegalArgumentException("Unregistered pass through response class: "+responseObjectClass.getName());
            }
            // Same threading as the POST path: request and parsing on io, delivery moved to main
            // by PassThroughObserver.
            Observable<String> getObservable = mPTRequestor.get(endPointSpec.getPath(), queryParams, requestHeaders).observeOn(Schedulers.io()).subscribeOn(Schedulers.io());

            // use the custom observer
            PassThroughObserver observer = new PassThroughObserver(this, endPointSpec, finalResultObserver);
            getObservable.subscribe(observer);

    }

    public <T extends AppServerResponseV2, V> void postAppServerData(Class responseObjectClass, V postObject, HashMap<String, String> queryParams, HashMap<String, String> requestHeaders, Observer<T> finalResultObserver) {
        // Serializes with the object's runtime class so fields of a subclass are written; a null
        // postObject throws NullPointerException here.
        Class<?> moz = postObject.getClass();

        String postBody = mGson.toJson(postObject, moz);
        this.postAppServerData(responseObjectClass, postBody, queryParams, requestHeaders, finalResultObserver);
    }

    public <T extends AppServerResponseV2> void requestAppServerData(EndpointSpec endpoint, Observer<T> finalResultObserver) {
        // The enum constant supplies only its response class; the path still comes from the map,
        // so a registerEndpoint call with the same class redirects this request too.
        this.requestAppServerData(endpoint.getResponseClass(), finalResultObserver);
    }
    public void postAppServerData(String endPointPath, String postBody, HashMap<String, String> queryParams, HashMap<String, String> requestHeaders, Observer<String> finalResultObserver) {
        // Raw-path POST with no map lookup and no parsing, so finalResultObserver receives the
        // body string; the request is subscribed on io and handed to Helpers.subscribeOnMain with
        // the caller's observer.
        Observable<String> postObservable = mPTRequestor.post(endPointPath, queryParams, requestHeaders, postBody).subscribeOn(Schedulers.io());
        Helpers.subscribeOnMain(postObservable, finalResultObserver);
    }
}
