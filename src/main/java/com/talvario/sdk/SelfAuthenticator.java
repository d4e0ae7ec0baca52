/*
 * Registers the current device with the app server in the background and reports the HTTP result
 * to a SelfAuthCallback. authenticate posts a request message to a lazily started HandlerThread,
 * and the handler runs the registration task on that thread. The result is then delivered on the
 * main thread when runOnMainThread is set. Requests are handled one at a time in the order they
 * were posted, because they share a single looper.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.SelfAuthCallback;

import java.net.HttpURLConnection;

public class SelfAuthenticator {

    public static SelfAuthenticator instance;

    public final CoreEnv env;
    public final boolean runOnMainThread;
    /**
     * Created on first authenticate and then reused, so every request from this instance runs on
     * the same background looper.
     */
    public AuthHandler handler = null;

    private static final int MSG_AUTHENTICATE = 1000;

    private static class AuthRequest {
        public final CoreProfile profile;
        public final SelfAuthCallback callback;

        public AuthRequest(CoreProfile profile, SelfAuthCallback callback) {
            this.profile = profile;
            this.callback = callback;
        }
    }

    /**
     * Constructs a SelfAuthenticator instance.
     * @param env core environment
     * @param runOnMainThread whether the callback thread should be the main thread.
     */
    public SelfAuthenticator(CoreEnv env, boolean runOnMainThread) {
        this.env = env;
        this.runOnMainThread = runOnMainThread;
    }

    /**
     * Retrieves the singleton instance of SelfAuthenticator. The constructor callback thread (the main thread)
     * is the default for this instance.
     *
     * @param context the Android context
     * @return the singleton instance
     */
    public static synchronized SelfAuthenticator get(Context context) {
        if (instance == null) {
            instance = new SelfAuthenticator(new DefaultCoreEnv(context), true); // main thread callbacks
        }
        return instance;
    }

    /**
     * Self authenticates by calling the app server to register.
     * @param callback result callback
     */
    public synchronized void authenticate(SelfAuthCallback callback) {
        authenticate(null, callback);
    }

    /**
     * Called only from the synchronized authenticate, so two callers cannot both see null and
     * start two threads.
     */
    private void ensureHandlerThread() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("SelfAuthenticator");
            handlerThread.start();
            handler = new AuthHandler(handlerThread.getLooper());
        }
    }

    /**
     * Self authenticates by calling the app server to register.
     *
     * @param firstName first name to put in the profile
     * @param callback result callback
     */
    public synchronized void authenticate(String firstName, SelfAuthCallback callback) {
        ensureHandlerThread();

        CoreProfile profile = new CoreProfile();
        // firstName may be null, as it is when the one-argument authenticate is used.
        profile.firstName = firstName;

        Message msg = Message.obtain();
        msg.what = MSG_AUTHENTICATE;
        msg.obj = new AuthRequest(profile, callback);
        handler.sendMessage(msg);
    }

    private class AuthHandler extends Handler {
        public AuthHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_AUTHENTICATE:
                    dispatchAuthenticate(SelfAuthenticator.this, (AuthRequest) msg.obj);
                    break;
            }
        }
    }

    public static void dispatchAuthenticate(SelfAuthenticator parent, AuthRequest req) {
        parent.doSelfAuthenticate(req);
    }

    private void doSelfAuthenticate(AuthRequest req) {
        CLog.i("SelfAuthenticator", "start");
        // An already authenticated user is reported as HTTP 200 without contacting the server.
        if (env.getUserManager().isAuthenticated()) {
            reportResult(req.callback, HttpURLConnection.HTTP_OK);
            return;
        };

        AppServerTask<CoreProfile, RegisterResponse<CoreProfile>> task =
            new AppServerSelfAuthenticateTask(env, req.profile);
        // getCode is read right after makeRequest, so the request is expected to finish within
        // this call on the handler thread.
        task.makeRequest();
        // Read after the request, so the log shows the user id set by the registration, or the
        // earlier value if it failed.
        long shortUserId = env.getUserManager().getUserID();
        int code = task.getCode();
        reportResult(req.callback, code);
        CLog.i("SelfAuthenticator", "end, shortUserId=" + shortUserId);
    }

    private void reportResult(final SelfAuthCallback cb, final int code) {
        // Off the main thread with runOnMainThread set, the call is posted to the main looper and
        // runs again there; that second call passes this check and goes on to deliver.
        if (runOnMainThread && (Looper.myLooper() != Looper.getMainLooper())) {
            new Handler(env.getContext().getMainLooper()).post(() -> SelfAuthenticator.this.reportResult(cb, code));
            return;
        }

        deliverResult(cb, code);
    }

    private void deliverResult(SelfAuthCallback cb, int code) {
        // Only exactly 200 counts as success. On success the configuration-changed broadcast is
        // sent before onSuccess, and any other code, including a failed request's code, goes to
        // onFailure.
        if (code == HttpURLConnection.HTTP_OK) {
            Intent notificationIntent = new Intent("com.talvario.action.CONFIGURATION_CHANGED");
            env.getLocalBroadcastManager().sendBroadcast(notificationIntent);
            cb.onSuccess();
        } else {
            cb.onFailure(code);
        }
    }
}
