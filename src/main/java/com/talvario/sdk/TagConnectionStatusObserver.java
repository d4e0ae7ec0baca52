package com.talvario.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.talvario.sdk.types.TagConnectionStatus;

import app.helpers.Helpers;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Observer;

/**
 * Returns status of the tag connection, allowing other modules to easier discover connection information
 */

public class TagConnectionStatusObserver {
    private static TagConnectionStatusObserver instance = null;
    private TagConnectionStatus status;
    private final BehaviorSubject<TagConnectionStatus> statusSubject = BehaviorSubject.create();
    private final BehaviorSubject<String> macAddressSubject = BehaviorSubject.create();
    private final Handler handler;
    /**
     * 21,000 ms. With no tag activity, CONNECTED drops to POOR_CONNECTION after 21 s, then to
     * DISCONNECTED 21 s later.
     */
    private static final int WATCHDOG_TIMEOUT = 21000;
    private Runnable watchdog = new Runnable() {
        @Override public void run() {
            synchronized (TagConnectionStatusObserver.instance) {
                CLog.w("TagConnectionStatusObserver", "watchdog went off in state " + status);
                TagConnectionStatus newStatus;
                if (status == TagConnectionStatus.POOR_CONNECTION) {
                    newStatus = TagConnectionStatus.DISCONNECTED; // we still haven't got any packets via the tag, presumably the connection has dropped
                } else {
                    newStatus = TagConnectionStatus.POOR_CONNECTION;
                }
                setStatus(newStatus);
            }
        }
    };

    public TagConnectionStatusObserver() {
        // start a separate thread for the watchdog
        HandlerThread handlerThread = new HandlerThread("TagConnectionStatusObserver");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
        // status starts null, so this first call always emits DISCONNECTED.
        setStatus(TagConnectionStatus.DISCONNECTED);
    }

    public static TagConnectionStatusObserver peekInstance() {
        return instance;
    }

    public synchronized static TagConnectionStatusObserver get() {
        if (instance == null) {
            instance = new TagConnectionStatusObserver();
        }
        return instance;
    }

    public void setTagMacAddress(String address) {
        synchronized(this) {
            // Ignored unless disconnected. The address must not be null.
            if (status != TagConnectionStatus.DISCONNECTED) {
                return;
            }
        }

        // if the address changes, then the previous tag is now dead
        if (!address.equals(macAddressSubject.getValue())) {
            macAddressSubject.onNext(address);
        }

        setStatus(TagConnectionStatus.POOR_CONNECTION); // still need to prove the connection
    }

    public void markTagActivity() {
        // Only re-arms the timer in CONNECTED or POOR_CONNECTION. Activity never changes the state
        // itself.
        resetWatchdogIfMatches(TagConnectionStatus.CONNECTED);
        resetWatchdogIfMatches(TagConnectionStatus.POOR_CONNECTION);
    }

    public void markConnected() {
        setStatus(TagConnectionStatus.CONNECTED);
    }

    public void markDisconnected() {
        setStatus(TagConnectionStatus.DISCONNECTED);
    }

    public void markPoorConnection() {
        synchronized(this) {
            // Ignored once disconnected, so a late report cannot revive a dropped connection.
            if (status == TagConnectionStatus.DISCONNECTED) {
                return;
            }
        }
        setStatus(TagConnectionStatus.POOR_CONNECTION);
    }

    public TagConnectionStatus getStatus() {
        // Reads the last emitted value rather than the status field.
        return statusSubject.getValue();
    }

    public String getTagMacAddress() {
        return macAddressSubject.getValue();
    }

    public void subscribe(Observer<TagConnectionStatus> observer) {
        Helpers.subscribeOnMain(statusSubject, observer);
    }

    public void subscribeToTagMacAddress(Observer<String> observer) {
        Helpers.subscribeOnMain(macAddressSubject, observer);
    }

    // return true if the status was the same, and set up any watchdog timer necessary.
    private synchronized boolean resetWatchdogIfMatches(TagConnectionStatus matches) {
        if (matches == status) {
            handler.removeCallbacks(watchdog);
            handler.postDelayed(watchdog, WATCHDOG_TIMEOUT);
            return true;
        }
        return false;
    }

    // Emit the new status if it is different from the previous, and set any watchdog.
    // NB there is always a watchdog, except when at DISCONNECTED we don't bother
    private synchronized void setStatus(TagConnectionStatus newStatus) {
        if (newStatus != status) {
            CLog.i("TagConnectionStatusObserver", "tag_connection_status state_changed " + status + " -> " + newStatus);
            status = newStatus;
            statusSubject.onNext(status);
        }

        // The timer is reset even when the state is unchanged, so repeated calls push the timeout
        // back.
        handler.removeCallbacks(watchdog);
        if (newStatus != TagConnectionStatus.DISCONNECTED) {
            handler.postDelayed(watchdog, WATCHDOG_TIMEOUT);
        }
    }

    public void onConnecting(String address) {
        if (!address.equals(macAddressSubject.getValue())) {
            String was = macAddressSubject.getValue();
            CLog.i("TagConnectionStatusObserver", "onConnecting " + was + "->" + address);
            macAddressSubject.onNext(address);
        }
        // A tag that is already connected keeps CONNECTED and just re-arms the timer; any other
        // state becomes POOR_CONNECTION.
        if (resetWatchdogIfMatches(TagConnectionStatus.CONNECTED)) return;
        setStatus(TagConnectionStatus.POOR_CONNECTION);
    }
}
