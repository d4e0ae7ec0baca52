package com.talvario.sdk;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer for callers that only need the values. Errors are logged; subscription and
 * completion are ignored. Subclasses override onError where they must react to a failure.
 */
public abstract class OnNextObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public abstract void onNext(T t);

    @Override
    public void onError(Throwable e) {
        CLog.e("OnNextObserver", "onError", e);
    }

    @Override
    public void onComplete() {
    }
}
