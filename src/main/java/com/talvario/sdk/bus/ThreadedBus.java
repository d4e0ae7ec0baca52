/*
 * Otto event bus whose post always delivers events on the Android main thread; a post from any
 * other thread is handed to a main-looper Handler.
 */
package com.talvario.sdk.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class ThreadedBus extends Bus {

    public final Handler handler = new Handler(Looper.getMainLooper());

    public ThreadedBus() {
        super("default");
    }

    @Override
    public void post(final Object message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(message);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // This runs on the main thread, so the repeated call takes the direct branch.
                    post(message);
                }
            });
        }
    }
}
