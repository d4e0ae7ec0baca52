package com.talvario.sdk;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;

public class ResponseForwarder implements Observer<String> {
    public final Gson gson;
    public final Type responseType;
    public final Observer observer;
    public final Scheduler scheduler;
    public ResponseForwarder(final PassThruRequester r,
                      final Gson gson,
                      final Type responseType,
                      final Scheduler scheduler,
                      final Observer observer) {
        this.gson = gson;
        this.responseType = responseType;
        this.scheduler = scheduler;
        this.observer = observer;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // empty
    }

    @Override
    public void onNext(final String resp) {
        // Each string starts its own parse and subscribes the observer again. For GET it can
        // therefore see onNext and onComplete twice.
        Observable oObs = Observable.create(new ResponseParser(this, resp));

        // parse on a worker thread, deliver on the chosen scheduler
        oObs.subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(observer);
    }

    @Override
    public void onError(final Throwable e) {
        // Errors pass through the same worker and scheduler, so they arrive where results do.
        Observable oObs = Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter aEm) {
                if (!aEm.isDisposed()) {
                    aEm.onError(e);
                }
            }
        });
        oObs.subscribeOn(Schedulers.io()).observeOn(scheduler).subscribe(observer);
    }

    @Override
    public void onComplete() {
    }
}
