package com.talvario.drivewell.groups;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.CountDownLatch;

/**
 * Turns a result delivered to an {@link Observer} on another thread into a blocking call: a worker
 * reports through {@link #getSimpleResultObserver()}, the caller waits in {@link #get()}.
 */
public class ObserverFuture<T> {

    private final CountDownLatch mDone = new CountDownLatch(1);
    private volatile T mResult;
    private volatile Throwable mError;

    public ObserverFuture() {
    }

    /**
     * The observer to hand to the worker. The last onNext value is the result; onComplete or
     * onError releases the waiting caller.
     */
    public Observer<T> getSimpleResultObserver() {
        return new Observer<T>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(T value) {
                mResult = value;
            }

            @Override
            public void onError(Throwable e) {
                mError = e;
                mDone.countDown();
            }

            @Override
            public void onComplete() {
                mDone.countDown();
            }
        };
    }

    /**
     * Blocks until the worker completes and returns its result. An error reported by the worker
     * is rethrown, wrapped in a RuntimeException unless it is unchecked.
     */
    public T get() throws InterruptedException {
        mDone.await();
        Throwable error = mError;
        if (error != null) {
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
            if (error instanceof Error) {
                throw (Error) error;
            }
            throw new RuntimeException(error);
        }
        return mResult;
    }
}
