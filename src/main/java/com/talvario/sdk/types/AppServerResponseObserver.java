/*
 * Wraps an RxJava observer and forwards each of its four callbacks, choosing the thread for each
 * call. If the shared static flag is false, or the caller is already on the main thread, the
 * callback runs at once. Otherwise it is posted to the main thread through mHandler. Posted
 * callbacks run in the order they were posted, because one Handler queues them.
 */
package com.talvario.sdk.types;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

public class AppServerResponseObserver<T extends AppServerResponse> implements Observer<T> {

	public final Observer<T> responseObserver;
	/**
	 * Bound to the main looper at construction, so posts land on the main thread no matter which
	 * thread built the wrapper.
	 */
	public final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Static and shared by every instance, so changing it affects all wrappers, including ones
	 * already subscribed.
	 */
	public static boolean sShouldDeliverResultsOnMainThread = true;

	public AppServerResponseObserver(Observer<T> responseObserver) {
		this.responseObserver = responseObserver;
	}

	public static void setDeliverResultsOnMainThread(boolean shouldOnMainUUThread) {
		sShouldDeliverResultsOnMainThread = shouldOnMainUUThread;
	}

	@Override
	public void onComplete() {
		if (!sShouldDeliverResultsOnMainThread) {
			responseObserver.onComplete();
		} else if (Looper.myLooper() == Looper.getMainLooper()) {
			responseObserver.onComplete();
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					responseObserver.onComplete();
				}
			});
		}
	}

	@Override
	public void onError(final Throwable ex) {
		if (!sShouldDeliverResultsOnMainThread) {
			responseObserver.onError(ex);
		} else if (Looper.myLooper() == Looper.getMainLooper()) {
			responseObserver.onError(ex);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					responseObserver.onError(ex);
				}
			});
		}
	}

	@Override
	public void onSubscribe(final Disposable subscription) {
		if (!sShouldDeliverResultsOnMainThread) {
			responseObserver.onSubscribe(subscription);
		} else if (Looper.myLooper() == Looper.getMainLooper()) {
			responseObserver.onSubscribe(subscription);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					responseObserver.onSubscribe(subscription);
				}
			});
		}
	}

	@Override
	public void onNext(final T response) {
		if (!sShouldDeliverResultsOnMainThread) {
			responseObserver.onNext(response);
		} else if (Looper.myLooper() == Looper.getMainLooper()) {
			responseObserver.onNext(response);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					responseObserver.onNext(response);
				}
			});
		}
	}
}
