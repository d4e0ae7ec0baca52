/*
 * Turns the events of one RxJava stream into server responses delivered to an optional
 * QueuedNetworkCallback on the main thread and to the shared event bus. On success the emitted
 * response is marked successful with code 200. On error the response object given to the
 * constructor is filled with an HTTP code taken from the exception and delivered instead.
 */
package com.talvario.sdk;

import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.QueuedNetworkCallback;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * until we get a generic QueuedNetworkCallback onError, use this to convert throwable to aserver exception
 * then push onto the bus and onto the callback
 */
public class BusResponseObserver<T extends AppServerResponse> implements Observer<T> {

    public final QueuedNetworkCallback<T> callback;
    public final String tag;
    /**
     * onError has no emitted value, so this object is filled and delivered in its place.
     */
    public final T response;

    public BusResponseObserver(String tag, T response, QueuedNetworkCallback<T> callback) {
        this.tag = tag;
        this.response = response;
        this.callback = callback;
    }

    @Override
    public void onSubscribe(Disposable d) {
        CLog.v(tag, tag + " onSubscribe");
    }

    @Override
    public void onNext(T response) {
        // Success and 200 are forced onto every emitted value; the callback is handed the value
        // before the bus post.
        response.isSuccess = true;
        response.httpCode = 200;
        postToCallback(response);
        BusProvider.bus.post(response);
        CLog.v(tag, tag + " onNext " + response);

    }

    public void postToCallback(T response) {
        if (callback != null) {
            // Off the main thread the callback is posted to the main looper and runs later, so bus
            // subscribers may see the response first; on the main thread it runs at once. With a
            // null callback only the bus gets it.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.post(response);
                    }
                });
            } else {
                callback.post(response);
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        CLog.v(tag, tag + " onError " + e);
        // Only AppServerResponseException sets errorResult and clears isSuccess; the other two
        // branches change only httpCode.
        if (e instanceof AppServerResponseException) {
            AppServerResponseException are = (AppServerResponseException) e;
            response.httpCode = are.httpCode; // fills in for failre code
            response.errorResult = are;
            response.isSuccess = false;
            postToCallback(response);
        } else if (e instanceof NetworkException) {
            NetworkException ne = (NetworkException) e;
            response.httpCode = ne.httpCode; // fills in for failre code
            postToCallback(response);
        } else {
            // -1 marks failures that carry no HTTP code.
            response.httpCode = -1;
            postToCallback(response);
        }
        // On error the bus always receives the constructor-supplied response, whichever branch
        // ran.
        BusProvider.bus.post(this.response);
    }

    @Override
    public void onComplete() {
        CLog.v(tag, "onComplete");
    }
}
