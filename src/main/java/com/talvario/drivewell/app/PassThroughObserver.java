/*
 * Bridges a raw String response stream to a caller's typed Observer. onNext parses each body with
 * the manager's Gson into the endpoint's response class and keeps the raw text in rawBody.
 * Results, errors and completion are each re-sent to finalObserver through a fresh Observable
 * subscribed on the Android main thread. _wasErrorP, set when parsing fails, stops later bodies
 * and the completion signal.
 */
package com.talvario.drivewell.app;

import com.talvario.drivewell.app.PassThroughManager.EndpointConfiguration;
import com.talvario.drivewell.types.v2.AppServerResponseV2;
import com.talvario.sdk.CLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

public class PassThroughObserver implements Observer<String> {

    public final PassThroughManager manager;
    public final EndpointConfiguration endpoint;
    public final Observer finalObserver;

    /**
     * Set only by a parse failure in onNext; once true, onNext ignores further bodies and
     * onComplete sends nothing, so the parse error is the caller's last event.
     */
    public boolean _wasErrorP;

    public PassThroughObserver(PassThroughManager manager, EndpointConfiguration endpoint, Observer finalObserver) {
        this.manager = manager;
        this.endpoint = endpoint;
        this.finalObserver = finalObserver;
        this._wasErrorP = false;
    }

    private void onErrorExternal(final Throwable e) {
        // Each delivery subscribes finalObserver anew, so it gets onSubscribe once per event; the
        // emitter counts as disposed only if finalObserver disposes the Disposable from that
        // onSubscribe, and then the event is logged and dropped.
        Observable.create(new ObservableOnSubscribe<AppServerResponseV2>() {
            @Override
            public void subscribe(ObservableEmitter<AppServerResponseV2> emitter) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                } else {
                    CLog.d(PassThroughManager.TAG, "Error from [" + endpoint.getPath() + "] discarded due to observer disposed ");
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(finalObserver);
    }

    private void onNextExternal (final AppServerResponseV2 response) {
        Observable.create(new ObservableOnSubscribe<AppServerResponseV2>() {
            @Override
            public void subscribe(ObservableEmitter<AppServerResponseV2> emitter) {
                if (!emitter.isDisposed()) {
                    emitter.onNext(response);
                } else {
                    CLog.d(PassThroughManager.TAG, "Response to ["+endpoint.getPath()+"] discarded due to observer disposed ");
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(finalObserver);
    }

    public void onComplete() {
        if(!this._wasErrorP) {
            Observable.create(new ObservableOnSubscribe<AppServerResponseV2>() {
                @Override
                public void subscribe(ObservableEmitter<AppServerResponseV2> emitter) {
                    if (!emitter.isDisposed()) {
                        emitter.onComplete();
                    } else {
                        CLog.d(PassThroughManager.TAG, "onComplete from [" + endpoint.getPath() + "] discarded due to observer disposed ");
                    }
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(finalObserver);
        }
    }

    public void onError(Throwable e) {
        // Upstream errors are forwarded whatever _wasErrorP holds.
        this.onErrorExternal(e);
    }

    public void onNext(String s) {
        if(!this._wasErrorP) {
            AppServerResponseV2 response;
            try {
                response = (AppServerResponseV2) manager.mGson.fromJson(s, this.endpoint.getResponseClass());
                // rawBody keeps the unparsed text beside the parsed fields.
                response.rawBody = s;
                CLog.d(PassThroughManager.TAG, "Received: "+s);
                onNextExternal(response);
            } catch (Exception e) {
                this._wasErrorP = true;
                onErrorExternal(new Exception("Failed to parse JSON response: [" + s + "]" + e.toString()));
            }
        }
    }

    public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
    }
}
