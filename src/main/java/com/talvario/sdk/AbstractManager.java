/*
 * Base class for managers built from a Model. It keeps the application context and tracks whether
 * the instance is registered on the shared event bus. Its guard methods throw unless called on the
 * main thread or while registered. onStart and onStop register and unregister the bus, tying
 * registration to the app lifecycle. It also stores objects as JSON strings in shared preferences
 * through the model's Gson, deleting stored entries that fail to parse, and delivers callback
 * results on the main thread.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.BusNotRegisteredException;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.NotMainThreadException;
import com.talvario.sdk.util.Sp;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public abstract class AbstractManager {
    public final Model model;
    /**
     * Changed only by registerBus and unregisterBus, which keeps each call idempotent;
     * checkBusRegistered reads it.
     */
    public boolean busRegistered = false;
    public final Context context;

    public AbstractManager(Model model) {
        this.model = model;
        // The application context is kept instead of the model's own context, so the manager never
        // holds a shorter-lived context.
        this.context = model.getContext().getApplicationContext();
    }

    public void checkBusRegistered() {
        if (!busRegistered) {
            CLog.w("AbstractManager", "checkBusRegistered");
            throw new BusNotRegisteredException();
        }
    }

    public void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            CLog.w("AbstractManager", "checkMainThread");
            throw new NotMainThreadException();
        }
    }

    public void checkMainThreadAndBus() {
        // The thread is checked first, so an off-main-thread call throws NotMainThreadException
        // even when the bus is also unregistered.
        checkMainThread();
        checkBusRegistered();
    }

    public void registerBus() {
        // The flag guard makes repeated calls harmless, so the same object is never registered on
        // the bus twice.
        if (!busRegistered) {
            CLog.v("AbstractManager", "registering bus");
            BusProvider.bus.register(this);
            busRegistered = true;
        }
    }

    public void unregisterBus() {
        if (busRegistered) {
            CLog.v("AbstractManager", "unregistering bus");
            BusProvider.bus.unregister(this);
            busRegistered = false;
        }
    }

    /**
     * Called by the model when the app starts: the manager starts receiving bus events. Subclasses
     * that override this call super first.
     */
    public void onStart() {
        registerBus();
    }

    /**
     * Called by the model when the app stops: the manager stops receiving bus events.
     */
    public void onStop() {
        unregisterBus();
    }

    public Model getModel() {
        return model;
    }

    public void saveToJson(String tag, String k, Object v, Type type) {
        SharedPreferences.Editor edit = Sp.get().edit();
        saveToJson(tag, edit, k, v, type);
        // apply() writes to disk asynchronously, so the caller does not block.
        edit.apply();
        CLog.v(tag, "put k=" + k);
    }

    public <T> T loadFromJson(String tag, SharedPreferences sp, String k, Type type) {
        String json = sp.getString(k, null);
        if (json == null) {
            CLog.v(tag, "loadFromJson: no value");
            return null;
        }

        Gson gson = model.getGson();
        try {
            T ret = gson.fromJson(json, type);
            CLog.v(tag, "loadFromJson " + k);
            return ret;
        } catch (JsonSyntaxException e) {
            CLog.e(tag, "Could not parse " + k, null);
            // The corrupt entry is removed so later loads take the missing-value path; callers get
            // null for both missing and unparseable values.
            SharedPreferences.Editor edit = sp.edit();
            edit.remove(k);
            edit.apply();
            CLog.v(tag, "loadFromJson: json error");
            return null;
        }
    }

    /**
     * Writes only into the given editor, so the caller must apply or commit it; this lets several
     * values share one write.
     */
    public void saveToJson(String tag, SharedPreferences.Editor edit, String k, Object v, Type type) {
        Gson gson = model.getGson();

        edit.putString(k, gson.toJson(v, type));

        CLog.v(tag, "put k=" + k);
    }

    public <T> T loadFromJson(String tag, String k, Type type) {
        return loadFromJson(tag, Sp.get(), k, type);
    }

    public <T> void postCallback(final Callback<T> callback, final T result) {
        // A null callback is ignored, and nothing is posted.
        if (callback == null) return;
        // On the main thread the callback runs synchronously before this returns. From any other
        // thread it is queued on the main handler and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.post(result);
        } else {
            getModel().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.post(result);
                }
            });
        }
    }
}
