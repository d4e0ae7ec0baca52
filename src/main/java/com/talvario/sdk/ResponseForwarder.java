package com.talvario.sdk;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.UnicastSubject;

import java.lang.reflect.Type;

public class ResponseForwarder implements Observer<String> {
    public final Gson gson;
    public final Type responseType;
    public final Observer observer;
    public final Scheduler scheduler;
    /**
     * One parse per response string. They run one after another and reach the observer as a
     * single stream, so it is subscribed once and completes once, after the last result.
     */
    public final UnicastSubject<Observable<Object>> parses = UnicastSubject.create();
    public ResponseForwarder(final PassThruRequester r,
                      final Gson gson,
                      final Type responseType,
                      final Scheduler scheduler,
                      final Observer observer) {
        this.gson = gson;
        this.responseType = responseType;
        this.scheduler = scheduler;
        this.observer = observer;
        Observable.concatDelayError(parses).observeOn(scheduler, true).subscribe(observer);
    }

    @Override
    public void onSubscribe(Disposable d) {
        // empty
    }

    @Override
    public void onNext(final String resp) {
        // Each string starts its own parse. For GET the observer can therefore see onNext twice.
        Observable oObs = Observable.create(new ResponseParser(this, resp));

        // parse on a worker thread, deliver on the chosen scheduler
        parses.onNext(oObs.subscribeOn(Schedulers.io()));
    }

    @Override
    public void onError(final Throwable e) {
        // Errors pass through the same scheduler, so they arrive where results do, after them.
        parses.onError(e);
    }

    @Override
    public void onComplete() {
        parses.onComplete();
    }
}
