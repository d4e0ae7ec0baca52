package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Data structure to handle encapsulating a Drive data link.
 *
 *  <pre>
 *      See link:{@link com.talvario.drivewell.groups.GroupManager}
 *  </pre>
 */
public class DriveLink implements SerializableToJSON {

    public static final String TAG = "DriveLink";
    public static Type SERIALIZABLE_TYPE = new TypeToken<DriveLink>() {
    }.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<DriveLink>>() {
    }.getType();

    public static class Link {
        @SerializedName("detail")
        public String detail;

        @SerializedName("self")
        public String self;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s'}",
                    detail, self);
        }
    }

    /**
     * null is not a compile-time constant, so reads of this final field are not inlined and return
     * whatever Gson writes into it by reflection.
     */
    public final String id = null;

    @SerializedName("_links")
    public final Link links = null;

    public boolean mInProcessP;
    public LinkedBlockingQueue<Drive> mDriveData;
    public Object mTakeSynch;

    /**
     * Check to see if the Drive data is actually available from that link.
     * {@link #onDriveAvailable(Observer)} for observable.
     *
     * @return true if this object is ready with data, false otherwise.
     */
    public boolean driveAvailable() {
        // pullDriveData adds only while the queue is empty and no fetch is running, so the queue
        // holds at most one Drive.
        return mDriveData.size() > 0;
    }

    public Drive getDrive() {
        Drive drive = null;
        if (driveAvailable()) {
            // peek leaves the drive queued, so every later caller gets the same instance.
            drive = mDriveData.peek();
        }
        return drive;
    }

    /**
     * detail is preferred over self. The result is null when links is null or both are null.
     */
    public String getLinkedDriveUrl() {
        String drive = null;
        if (links != null && links.detail != null) {
            drive = links.detail;
        } else if (links != null && links.self != null) {
            drive = links.self;
        }
        return drive;
    }

    public void onDriveAvailable(final Observer<Drive> uiCallBack) {
        if (driveAvailable()) {
            // When the drive is already here it is delivered directly on the calling thread.
            uiCallBack.onNext(mDriveData.peek());
            uiCallBack.onComplete();
        } else {
            Observable.create(new ObservableOnSubscribe<Drive>() {
                @Override
                public void subscribe(ObservableEmitter<Drive> emitter) {
                    try {
                        // Waiters go one at a time. A fetch is started if none is running, then the
                        // waiter waits until the fetch ends and peeks, so the queue still holds the
                        // drive for the next waiter and getDrive. If the fetch fails an error is sent.
                        synchronized (mTakeSynch) {
                            Drive d;
                            synchronized (mDriveData) {
                                pullDriveData();
                                while (mDriveData.isEmpty() && mInProcessP) {
                                    mDriveData.wait();
                                }
                                // Get the known data without removing it
                                d = mDriveData.peek();
                            }

                            // Fire notification
                            if (!emitter.isDisposed()) {
                                if (d != null) {
                                    emitter.onNext(d);
                                    emitter.onComplete();
                                } else {
                                    emitter.onError(new IllegalStateException(
                                            "Drive data unavailable for: " + getLinkedDriveUrl()));
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        // Interrupted while waiting; nothing is emitted
                    }
                }
            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.computation())
                    .subscribe(uiCallBack);
        }
    }


    /**
     * Resolve our links to the actual data.
     * {@link #driveAvailable()} for sync check.
     * {@link #onDriveAvailable(Observer)} for async flow.
     */
    public void pullDriveData() {
        // The check and the flag set happen under one lock, so concurrent calls post at most one
        // fetch.
        synchronized (mDriveData) {
            if (!retrievingDriveData() && mDriveData.size() == 0) {
                // Mark in process so we don't do it again
                mInProcessP = true;

                // What this runnable is supposed to execute
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Drive drive = (Drive) GroupManager.get().getLinkedGroupObject(getLinkedDriveUrl(),
                                    Drive.SERIALIZABLE_TYPE);

                            // Start getting the geo data
                            drive.updateGeoLocation();

                            // Post the data to the queue
                            mDriveData.add(drive);

                        } catch (Exception e) {
                            CLog.e(TAG, "Errors retrieving drive data for: " + getLinkedDriveUrl(), e);
                        } finally {
                            synchronized (mDriveData) {
                                // The flag is cleared after the add. So once retrievingDriveData
                                // is false, the queue already holds the drive, or the fetch failed
                                // and a new pull can retry.
                                mInProcessP = false;
                                mDriveData.notifyAll();
                            }
                        }
                    }
                };
                // Post Work
                GroupManager.get().postWork(runnable);
            }
        }
    }

    /**
     * Are we currently retrieving data?
     *
     * @return true if retrieving, false otherwise.
     */
    public boolean retrievingDriveData() {
        synchronized (mDriveData) {
            return mInProcessP;
        }
    }

    @Override
    public String toJSONString() {
        return GsonHelper.getGson().toJson(this, DriveLink.class);
    }

    @Override
    public String toString() {
        return String.format("{id = '%s', _links = %s}", id, links);
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }



    /**
     * Gson builds DriveLink through this constructor, so parsed instances also get a queue and
     * lock.
     */
    public DriveLink() {
        mDriveData = new LinkedBlockingQueue<>();
        mTakeSynch = new Object();
        mInProcessP = false;
    }
}
